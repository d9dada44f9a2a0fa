package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.CtrlEdit;
import velnerel.lib.Device;
import velnerel.lib.MSNetwork;
import velnerel.server.GameServer;

/** Online play against gameserver.example, which the tests' hosts file points at this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
	/**
	 * LOBBY is the room the peers enter; ROOMMATE is the kind of message sent when someone leaves
	 * a room.
	 */
	static final int LOBBY = 0x30000000, ROOMMATE = 65536;
	GameServer server;

	@After
	public void stop() throws Exception {
		if (server != null) {
			BattleNet.NL.disconnect(true); // no network thread outlives its test
			server.close();
		}
	}

	static BattleNet net(Device d) {
		return ((CCC4) d.view).net;
	}

	/** Runs frames in real time until the condition holds, at most 5 s: the network has its own threads. */
	static boolean until(Device d, java.util.function.BooleanSupplier c) throws InterruptedException {
		// 125 waits of 40 ms make the 5 s. The condition is tested once more after the last wait.
		for (int i = 0; i < 125 && !c.getAsBoolean(); i++)
			d.sleep(40);
		return c.getAsBoolean();
	}

	/** Runs frames in real time until the net screen is in this state. */
	static boolean await(Device d, int state) throws InterruptedException {
		return until(d, () -> net(d).nState == state);
	}

	/** Starts the stand-in and logs in from the main menu: x 428 janggi, 675 chess. */
	Device login(int x) throws Exception {
		// Made once per test, so a second login in the same test reuses the server.
		if (server == null)
			server = new GameServer(GameServer.PORT);
		Device d = StartTest.menu();
		StartTest.open(d, 1);
		d.tap(x, 300);
		assertTrue(await(d, BattleNet.BN_NETMENU));
		d.sleep(400); // the menu's own requests
		return d;
	}

	/** A league's lobby from the net menu: 0-2 the leagues (3 the Battle Royale page). */
	static void league(Device d, int i) throws InterruptedException {
		// Opens the leagues page.
		d.tap(365, 300);
		d.frames(30);
		// 0 gives (428, 300), 1 gives (675, 300), 2 gives (428, 420) and 3 gives (675, 420).
		d.tap(i % 2 == 0 ? 428 : 675, i < 2 ? 300 : 420);
		d.sleep(600);
	}

	@Test
	public void withNoServerTheConnectionErrorShowsAndTheMenuComesBack() throws InterruptedException {
		Device d = StartTest.menu();
		StartTest.open(d, 1);
		d.tap(428, 300); // online janggi
		// 250 waits of 40 ms, 10 s, more than until allows.
		for (int i = 0; i < 250 && d.view.nGameState != 8192; i++)
			d.sleep(40); // the connection fails on the network thread, in real time
		assertEquals(8192, d.view.nGameState);
		// Question 1302 is the connection error.
		assertEquals(1302, ((CCC4) d.view).nQScene);
		new Play(d).answer(0);
		assertEquals(512, d.view.nGameState);
	}

	@Test
	public void logInShowsTheServersRecordAndLeavingDisconnects() throws Exception {
		Device d = login(428);
		// Janggi logs in to game 1 and chess to game 2.
		assertEquals(1, MSNetwork.nGameID);
		assertEquals(BattleNet.idDB, BattleNet.my.idDB);
		assertEquals("Player" + BattleNet.idDB, BattleNet.my.strName);
		// A new player starts with 1000 rank points and 100 mana.
		assertEquals(1000, (int) BattleNet.my.nRankPoint);
		assertEquals(100, BattleNet.my.nMana());
		assertEquals(1, server.online());
		// the game's banner asks to leave
		d.tap(640, 120);
		d.frames(10);
		assertEquals(999, ((CCC4) d.view).nQScene);
		new Play(d).answer(0);
		assertEquals(512, d.view.nGameState);
		// The server sees the logout on its own thread, so this waits for it.
		for (int i = 0; i < 50 && server.online() > 0; i++)
			d.sleep(40);
		assertEquals(0, server.online());
		// chess logs in the same player, to the chess game
		StartTest.open(d, 1);
		d.tap(675, 300);
		assertTrue(await(d, BattleNet.BN_NETMENU));
		assertEquals(2, MSNetwork.nGameID);
	}

	@Test
	public void aMenuPageShowsWhatTheServerSentAndClosesBackToTheMenu() throws Exception {
		Device d = login(428);
		d.tap(488, 300); // Ranking
		d.frames(30);
		d.tap(428, 360); // Player ranking
		// The ranking page and My page both use the state BN_PAGE + 100.
		assertTrue(await(d, BattleNet.BN_PAGE + 100));
		assertTrue(net(d).src.strText.toString().contains(BattleNet.my.strName + " 1000"));
		d.tap(190, 155); // the page's Close
		assertTrue(await(d, BattleNet.BN_NETMENU));
		d.tap(611, 417); // My page
		assertTrue(await(d, BattleNet.BN_PAGE + 100));
		d.tap(608, 88); // the title's close
		assertTrue(await(d, BattleNet.BN_NETMENU));
	}

	@Test
	public void theLobbyListsWhoComesAndGoesAndTheGameRooms() throws Exception {
		Device d = login(428);
		league(d, 0);
		assertEquals(BattleNet.BN_LOBBY, net(d).nState);
		Peer a = new Peer("0101", 1), b = new Peer("0102", 1);
		a.enter(1, LOBBY);
		b.enter(1, LOBBY);
		assertTrue(until(d, () -> net(d).ctrlPlayerList.netseekobj(a.id) != null));
		assertTrue(until(d, () -> net(d).ctrlPlayerList.netseekobj(b.id) != null));
		// the two start a game: its room is listed, and they leave the lobby's list
		a.update(8, b.id, 0);
		// Field 1 of the answer (48) is 0 when the game begins.
		assertEquals(0, a.await(48, null)[1]);
		assertTrue(until(d, () -> net(d).ctrlRoomList.getSize() == 1));
		// Players in a game leave the lobby's list.
		assertNull(net(d).ctrlPlayerList.netseekobj(a.id));
		m_room room = (m_room) net(d).ctrlRoomList.getObject(0);
		assertEquals(a.id, room.player1.idDB);
		assertEquals(b.id, room.player2.idDB);
	}

	@Test
	public void chatInTheBattleRoyaleLobbyReachesEveryoneInIt() throws Exception {
		Device d = login(428);
		Peer a = new Peer("0101", 1);
		// The peer enters first, so it is in the room when the device arrives.
		a.enter(1, BattleNet.ID_BATTLE_ROYALE);
		league(d, 3); // the Battle Royale page
		assertTrue(await(d, BattleNet.BN_PAGE + 201));
		d.tap(185, 155); // Enter
		assertTrue(await(d, BattleNet.BN_LOBBY));
		d.sleep(200);
		Play p = new Play(d);
		p.tap(Play.find(net(d).dlg, CtrlEdit.class));
		d.type("hello all");
		assertTrue(until(d, () -> !a.chats.isEmpty()));
		// A chat line's fields are split by \b, and the text comes last.
		assertTrue(a.chats.get(0).endsWith("\bhello all"));
		a.talkAll(a.id + "\b0\bPlayer" + a.id + "\bhi there");
		// The chat box's text is private, so reflection reads it.
		java.lang.reflect.Field txt = velnerel.lib.CtrlRichTextBox.class.getDeclaredField("txt");
		txt.setAccessible(true);
		assertTrue(until(d, () -> {
			try {
				return ((velnerel.lib.MSTextFile) txt.get(BattleNet.ctrlChatTarget)).strText.toString().contains("hi there");
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}));
	}

	@Test
	public void aServerThatClosesInTheMiddleOfAPacketEndsTheConnectionWithAnError() throws Exception {
		// Listens on the game server's port on loopback only, so the client connects here.
		try (java.net.ServerSocket s = new java.net.ServerSocket(GameServer.PORT, 1, java.net.InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (java.net.Socket c = s.accept()) {
					c.setSoTimeout(500);
					try {
						// Reads until 500 ms pass with no data, then answers.
						while (c.getInputStream().read(new byte[256]) > 0) // the login page's request
							;
					} catch (java.net.SocketTimeoutException e) {
					}
					c.getOutputStream().write(new byte[] {1, 0}); // two bytes of its answer's header, then the end
					c.shutdownOutput();
					// Holds the socket open so the client meets the end of stream in the middle of
					// the header.
					Thread.sleep(3000);
				} catch (Exception e) {
				}
			}).start();
			Device d = StartTest.menu();
			StartTest.open(d, 1);
			d.tap(428, 300);
			assertTrue(until(d, () -> d.view.nGameState == 8192));
			assertEquals(1302, ((CCC4) d.view).nQScene); // the connection error
			// No GameServer runs here, so stop() does not disconnect; this test does it itself.
			BattleNet.NL.disconnect(true);
		}
	}

	@Test
	public void aServerMessageShowsAndAForcedQuitEndsTheSession() throws Exception {
		Device d = login(675);
		server.notice("Maintenance at noon", 1, 0);
		assertTrue(until(d, () -> d.log.toString().contains("Maintenance at noon")));
		// This notice forces the quit, and question 1299 comes up.
		server.notice("", 0, 1);
		assertTrue(until(d, () -> d.view.nGameState == 8192));
		assertEquals(1299, ((CCC4) d.view).nQScene);
	}
}
