package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.CtrlBase;
import velnerel.lib.Device;
import velnerel.lib.GameView;

/** Chess over the game server stand-in: the device against a peer that speaks the protocol. */
@RunWith(RobolectricTestRunner.class)
public class NetGameTest {
	/**
	 * Message kinds the peer awaits or sends.
	 */
	static final int INVITED = 65537, RESTART = 0x20000, OPEN = 0x20001, NEXTMOVE = 0x20002, QUERY = 0x20003,
			ACK = 0x20005;
	/**
	 * One server per test, closed by stop.
	 */
	final NetTest net = new NetTest();
	Device d;
	Play p;
	Peer a;

	@After
	public void stop() throws Exception {
		net.stop();
	}

	/** The device in the chess Rookie lobby, and an invitable peer there. */
	void lobby() throws Exception {
		// 675 picks chess on the main menu.
		d = net.login(675);
		NetTest.league(d, 0);
		p = new Play(d);
		a = peer("0101");
	}

	Peer peer(String phone) throws Exception {
		Peer peer = new Peer(phone, 2);
		peer.update(7, peer.id, 1); // invitable
		peer.enter(2, NetTest.LOBBY);
		peer.device = d;
		// Waits until the device lists the peer as invitable, or the Invite tap would find nothing
		// to invite.
		assertTrue(NetTest.until(d, () -> {
			m_player m = NetTest.net(d).ctrlPlayerList.netseekobj(peer.id);
			return m != null && m.isInvitable();
		}));
		return peer;
	}

	/** Taps a row of one of the lobby's lists. */
	void pick(velnerel.lib.CtrlList list, int i) throws InterruptedException {
		// Rows are 48 pixels high, and 24 hits a row's middle: row 2 is at y 120.
		p.tap(list, 24 + 48 * i);
		d.sleep(200);
	}

	/** Taps the peer's row in the lobby's player list. */
	void pick(Peer peer) throws InterruptedException {
		velnerel.lib.CtrlList list = NetTest.net(d).ctrlPlayerList;
		int i = 0;
		// No bound: the peer must already be listed, which peer() made sure of.
		while (((m_player) list.getObject(i)).idDB != peer.id)
			i++;
		pick(list, i);
	}

	CtrlBase control(int id) {
		return NetTest.net(d).dlg.getChildByID(id);
	}

	/** Runs frames in real time until the board is in this state. */
	boolean boardAt(int state) throws InterruptedException {
		// 100 waits of 40 ms, about 4 s. The game state must also be 65536, or nState belongs to a
		// board that is not shown.
		for (int i = 0; i < 100 && (d.view.nGameState != 65536 || p.board().nState != state); i++)
			d.sleep(40);
		return p.board().nState == state;
	}

	/** The device invites the peer, which accepts: both boards open, the peer plays white. */
	void game() throws Exception {
		lobby();
		pick(a);
		p.tap(control(8202)); // Invite
		// Field 2 of the invitation is the inviter. The peer's answer 2 accepts it; -1 declines, 0
		// invites and 1 says seen.
		a.talkTo(a.await(INVITED, 0)[2], INVITED, 2, a.id);
		open();
		assertTrue(boardAt(Board.BOARD_GOGOGO));
	}

	/** The peer opens when the device has opened its board. */
	void open() throws Exception {
		assertNotNull(a.await(OPEN, BattleNet.idDB));
		a.talkTo(-3, OPEN, a.id, 0);
	}

	static int move(String m) {
		// 4 bits per value, files counted from a and ranks from 8 down: "e2e4" gives 4 << 12 | 6
		// << 8 | 4 << 4 | 4 = 0x4644.
		return (m.charAt(0) - 'a') << 12 | ('8' - m.charAt(1)) << 8 | (m.charAt(2) - 'a') << 4 | ('8' - m.charAt(3));
	}

	void peerMoves(Peer peer, int ply, String m) throws Exception {
		// The ply number goes in the low 16 bits.
		peer.talkTo(-2, NEXTMOVE, 1 << 16 | ply, move(m));
		// Scene 1 with the record at this ply means the move has been shown and the board waits
		// for the next one.
		for (int i = 0; i < 100 && !(p.board().nScene == 1 && p.board().ctrlRecord.nRecordPosition == ply); i++)
			d.sleep(40); // the move shows, then the board waits for the next
	}

	/** The device's move as the peer receives it (and acknowledges). */
	int[] deviceMoves(String m) throws Exception {
		p.chess(m);
		int[] n = a.await(NEXTMOVE, null);
		// The acknowledgement repeats field 1 of the move it answers.
		a.talkTo(0, ACK, a.id, n[1]);
		return n;
	}

	/** The device's record as the server keeps it: rank points, wins, losses, draws. */
	int[] record() throws Exception {
		a.data = null;
		// A record query (49) for the device's player; the reply is little-endian.
		a.send(49, Peer.ints(2, BattleNet.idDB, 2).array());
		assertTrue(NetTest.until(d, () -> a.data != null));
		ByteBuffer b = ByteBuffer.wrap(a.data).order(ByteOrder.LITTLE_ENDIAN);
		// Offsets 12, 16, 20 and 24 hold rank points, wins, losses and draws.
		return new int[] {b.getInt(12), b.getInt(16), b.getInt(20), b.getInt(24)};
	}

	void tapTitled(CtrlBase parent, int rid) throws InterruptedException {
		p.tap(p.titled(parent, GameView.getString(rid)));
		d.sleep(200);
	}

	@Test
	public void aDeclinedInvitationShowsAndAnAcceptedOneOpensBothBoards() throws Exception {
		lobby();
		pick(a);
		p.tap(control(8202)); // Invite
		int[] n = a.await(INVITED, 0);
		assertEquals(BattleNet.idDB, n[2]);
		a.talkTo(BattleNet.idDB, INVITED, -1, a.id);
		assertTrue(NetTest.until(d, () -> GameView.getString(R.string.bn_Inv_Declined).equals(control(8202).strTitle)));
		// the peer invites in turn: the device sees it (the peer hears "seen") and accepts
		a.talkTo(BattleNet.idDB, INVITED, 0, a.id);
		assertNotNull(a.await(INVITED, 1));
		p.tap(control(8202));
		assertNotNull(a.await(INVITED, 2));
		a.update(8, BattleNet.idDB, 0);
		assertEquals(0, a.await(48, null)[1]);
		open();
		assertTrue(boardAt(Board.BOARD_GOGOGO));
		assertEquals(a.id, p.board().player2.idDB);
	}

	@Test
	public void movesGoBothWaysOnTheLeaguesClockAndMateIsKeptOnTheServer() throws Exception {
		game();
		long left = p.board().playerinfo2.getTimeLeft();
		assertTrue(left > 170000 && left <= 180000); // the Rookie league gives 3 minutes
		peerMoves(a, 1, "f2f3");
		assertEquals(0xe, p.type("f3"));
		// The low 16 bits of field 2 carry the move.
		assertEquals(move("e7e5"), deviceMoves("e7e5")[2] & 0xffff);
		peerMoves(a, 3, "g2g4");
		deviceMoves("d8h4");
		assertTrue(NetTest.until(d, () -> p.board().ctrlRecord.isGameClosed()));
		int[] r = record();
		// Rank points started at 1000; the mate by Black, the device's side, won 10 and counts one
		// win.
		assertEquals(1010, r[0]);
		assertEquals(1, r[1]);
	}

	@Test
	public void drawOffersAreDeclinedOrAcceptedAndARematchStartsAgain() throws Exception {
		game();
		peerMoves(a, 1, "e2e4");
		p.button(4); // the submenu
		tapTitled(p.board().dlg, R.string.board_btn_Draw);
		p.answer(0);
		assertNotNull(a.await(QUERY, BattleNet.idDB));
		a.talkTo(-1, QUERY, a.id, 5); // declined
		String declined = GameView.getString(R.string.board_declineDrawGame, p.board().player2.strName);
		assertTrue(NetTest.until(d, () -> declined.equals(p.board().ctrlBoard.strMsg)));
		assertFalse(p.board().ctrlRecord.isGameClosed());
		a.talkTo(0, QUERY, a.id, 4); // the peer offers a draw: accepted
		// Question 27 asks whether to accept the peer's draw.
		assertTrue(NetTest.until(d, () -> p.app().nQScene == 27 && d.view.nGameState == 8192));
		p.answer(0);
		assertTrue(NetTest.until(d, () -> p.board().ctrlRecord.isGameClosed()));
		// The draw is counted on the server.
		assertEquals(1, record()[3]);
		a.talkTo(0, QUERY, a.id, 2); // a rematch
		assertTrue(NetTest.until(d, () -> p.app().nQScene == 37 && d.view.nGameState == 8192));
		p.answer(0);
		assertNotNull(a.await(RESTART, null));
		open();
		assertTrue(boardAt(Board.BOARD_GOGOGO));
		assertFalse(p.board().ctrlRecord.isGameClosed());
	}

	@Test
	public void resigningLosesAndLeavingTheRoomIsToldToIt() throws Exception {
		game();
		peerMoves(a, 1, "e2e4");
		tapTitled(p.board().cmdBar, R.string.board_btn_giveup);
		p.answer(0);
		assertTrue(NetTest.until(d, () -> p.board().ctrlRecord.isGameClosed()));
		// The resignation counts one loss.
		assertEquals(1, record()[2]);
		tapTitled(p.board().cmdBar, R.string.board_btn_regame_or_quit);
		p.answer(1);
		// The peer is told that the device left the room.
		assertNotNull(a.await(NetTest.ROOMMATE, 0));
		assertEquals(BattleNet.BN_LOBBY, NetTest.net(d).nState);
	}

	@Test
	public void aThirdPlayerWatchesARunningGame() throws Exception {
		lobby();
		Peer b = peer("0102");
		// a and b start a game, so a room appears in the device's list.
		a.update(8, b.id, 0);
		assertTrue(NetTest.until(d, () -> NetTest.net(d).ctrlRoomList.getSize() == 1));
		pick(NetTest.net(d).ctrlRoomList, 0);
		// Question 6 asks whether to watch.
		assertEquals(6, p.app().nQScene);
		p.answer(0); // watch
		assertTrue(boardAt(Board.BOARD_GOGOGO));
		peerMoves(b, 1, "d2d4");
		assertEquals(0xe, p.type("d4"));
	}

	@Test
	public void aLostConnectionAsksToReconnectAndTheGameGoesOn() throws Exception {
		game();
		// The server cuts the device's connection.
		net.server.drop(BattleNet.idDB);
		for (int i = 0; i < 400 && d.view.nGameState != 8192; i++)
			d.sleep(40); // the loss shows when the next write (at the latest the keep-alive) fails
		// Question 1300 asks to reconnect.
		assertEquals(1300, p.app().nQScene);
		p.answer(0);
		// The device and the peer are both online again.
		assertTrue(NetTest.until(d, () -> net.server.online() == 2)); // back in the game's room
		peerMoves(a, 1, "c2c4");
		assertEquals(0xe, p.type("c4"));
		assertEquals(move("e7e5"), deviceMoves("e7e5")[2] & 0xffff); // the wait dialog has gone: taps reach the board
	}
}
