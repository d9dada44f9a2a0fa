package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import google.billing.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.Device;
import velnerel.lib.GameView;
import velnerel.server.GameServer;
import velnerel.server.VerifyServer;

/** The shop, purchases and licences, against the game server and purchase-verify stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	/**
	 * idDB values of the server's shop items.
	 */
	static final int CHESS_PIECES = 11, CHESS_TUTOR = 13, NO_ADS = 15;
	final NetTest net = new NetTest();
	VerifyServer verify;
	Device d;

	@After
	public void stop() throws Exception {
		net.stop();
		if (verify != null)
			verify.close();
		IabHelper.answerPaid(false);
		VerifyServer.answerTrue = false;
		GameServer.confirmCharges = false;
	}

	/** Logs in to chess and opens the shop: ad-free, the chess tutor and the chess pieces show. */
	BattleNet shop() throws Exception {
		verify = new VerifyServer(VerifyServer.PORT);
		d = net.login(675);
		d.tap(488, 417); // Shop
		BattleNet bn = NetTest.net(d);
		// Waits for all 5 items with their names loaded; "Loading..." marks a name not yet
		// received.
		assertTrue(NetTest.until(d, () -> bn.itemShop.size() == 5
				&& bn.itemShop.stream().noneMatch(e -> "Loading...".equals(e.strItemName))));
		return bn;
	}

	/**
	 * Brings an item of the shown list to the middle and buys it (a mana price is confirmed first),
	 * until the toast that ends the purchase shows (when one is given).
	 */
	void buy(int id, java.util.function.Predicate<String> end) throws Exception {
		BattleNet bn = NetTest.net(d);
		d.frames(10); // the list settles after the last purchase
		int at = 0;
		// An id missing from the shown list runs past its end and throws.
		while (bn.ctrlItemList.objs.get(at).idDB != id)
			at++;
		Play p = new Play(d);
		velnerel.lib.CtrlSlideShow<NetItemInfo> list = bn.ctrlItemList;
		// At most 10 taps, 600 ms apart; each one brings a card one step (85) toward the wanted
		// one.
		for (int i = 0; i < 10 && list.nSelect != at; i++) {
			float dx = at > list.nSelect ? 85 : -85; // a tap one card step (85) off the middle brings that card there
			d.tap(list.getScreenX(list.width / 2 + dx) * p.scale(), list.getScreenY(list.height / 2) * p.scale());
			d.sleep(600);
		}
		// Matching toasts are counted first, so an earlier identical toast cannot end the wait.
		long ends = end == null ? 0 : d.toasts.stream().filter(end).count();
		p.tap(bn.dlg.getChildByID(0x3002)); // Buy
		// A mana price asks first (state 8192); answer 0 confirms it.
		if (((CCC4) d.view).nGameState == 8192)
			p.answer(0);
		if (end != null)
			assertTrue(d.toasts.toString(), NetTest.until(d, () -> d.toasts.stream().filter(end).count() > ends));
	}

	static java.util.function.Predicate<String> toast(int rid) {
		return t -> t.equals(GameView.getString(rid));
	}

	boolean toasted(int rid) {
		return d.toasts.contains(GameView.getString(rid));
	}

	@Test
	public void theShopListsTheServersItemsWithTheirDetailsAndFilters() throws Exception {
		BattleNet bn = shop();
		assertEquals(5, bn.itemShop.size());
		// Of the 5 items, 3 show: this game's two and ad-free.
		assertEquals(3, bn.ctrlItemList.objs.size()); // this game's items and ad-free
		NetItemInfo pieces = bn.itemShop.getByIDDB(CHESS_PIECES);
		assertEquals("Chess pieces", pieces.strItemName);
		// The pieces cost 50 mana.
		assertEquals(-50, pieces.nManaResult());
		assertEquals(30, pieces.nValidDay);
		assertEquals("0.99 $", bn.itemShop.getByIDDB(NO_ADS).getPriceString().replace('\u00a0', ' '));
		Play p = new Play(d);
		p.tap(p.titled(bn.dlg, "Pieces"));
		d.frames(5);
		assertEquals(java.util.Arrays.asList(NO_ADS, CHESS_TUTOR), bn.ctrlItemList.objs.stream().map(e -> e.idDB).collect(java.util.stream.Collectors.toList()));
	}

	@Test
	public void unpaidPurchasesGrantNothing() throws Exception {
		shop();
		buy(CHESS_PIECES, t -> t.startsWith("Not charged")); // with mana: the server refuses the charge
		buy(NO_ADS, toast(velnerel.game.closing.R.string.InAppResult1)); // with cash: the billing flow ends unpaid
		assertNull(CCC4.itemDRMs.getByIDDB(CHESS_PIECES));
		assertFalse(CCC4.isAdFree());
		assertEquals(100, BattleNet.my.nMana());
		// length() is 0 both when the file is missing and when it is empty.
		assertEquals(0, new File(d.activity.getFilesDir(), "License").length()); // no licence in it
	}

	@Test
	public void paidItemsAreReceivedKeptAndUsed() throws Exception {
		IabHelper.answerPaid(true); // the tests' own calls: every stand-in answers paid
		VerifyServer.answerTrue = true;
		GameServer.confirmCharges = true;
		shop();
		new Play(d).tap(NetTest.net(d).dlg.getChildByID(0x3006)); // owned items stay in the list
		buy(NO_ADS, toast(R.string.bn_msg_ItemReceived));
		assertTrue(toasted(velnerel.game.closing.R.string.InAppResult0));
		assertTrue(CCC4.isAdFree());
		buy(CHESS_PIECES, toast(R.string.bn_msg_ItemReceived));
		buy(CHESS_TUTOR, toast(R.string.bn_msg_ItemReceived));
		// 100 mana minus 50 for the pieces minus the tutor's price leaves 10; ad-free was paid in
		// cash.
		assertEquals(10, BattleNet.my.nMana());
		assertTrue(new File(d.activity.getFilesDir(), "License").exists());

		// out of the shop and the net, a chess game draws the bought pieces and the tutor advises
		d.tap(754, 30);
		assertTrue(NetTest.await(d, BattleNet.BN_NETMENU));
		d.tap(640, 120);
		new Play(d).answer(0);
		StartTest.open(d, 0);
		d.tap(675, 300);
		assertTrue(d.until(65536, 10));
		d.frames(40);
		Play p = new Play(d);
		float[] e2 = p.at(4, 6);
		int pawn = d.pixel((int) e2[0], (int) e2[1]);
		// Blue (low byte) under 0x40 and red (bits 16 to 23) over 0xc0 at e2's pixel.
		assertTrue(Integer.toHexString(pawn), (pawn & 0xff) < 0x40 && (pawn >> 16 & 0xff) > 0xc0); // the bought set's gold
		p.button(1); // advice
		assertTrue(p.board().dlgAdvice.isVisible());
		// Waits at most 100 x 40 ms for the advice dialog to close.
		for (int i = 0; i < 100 && p.board().dlgAdvice.isVisible(); i++)
			d.sleep(40);
		assertTrue(p.board().ctrlBoard.nAIRecommendMove > 0);
		// the next start reads the licences back; the options list the pieces
		d = OptionsTest.options();
		assertTrue(CCC4.isAdFree());
		assertTrue(CCC4.itemDRMs.getByIDDB(CHESS_TUTOR).isValidDRM());
		d.tap(297, 153); // the pieces tab
		d.frames(5);
		assertTrue(Play.find(((CCC4) d.view).dlg, velnerel.lib.CtrlSlideShow.class).objs
				.contains(CCC4.itemDRMs.getByIDDB(CHESS_PIECES)));
		// no interstitial is even prepared
		d.activity.ShowInterstitial();
		d.frames(2);
		java.lang.reflect.Field ad = MainActivity.class.getDeclaredField("interstitialAdmob");
		ad.setAccessible(true);
		assertNull(ad.get(d.activity));
		// an expired licence is not valid
		NetItemInfo pieces = CCC4.itemDRMs.getByIDDB(CHESS_PIECES);
		// One below the current small date-time makes the licence just expired.
		pieces.tExpire = NetItemInfo.getSmallDateTime() - 1;
		assertFalse(pieces.isValidDRM());
	}

	@Test
	public void aDownloadWhoseFileCannotBeMadeGrantsNothingAndTheShopGoesOn() throws Exception {
		GameServer.confirmCharges = true;
		BattleNet bn = shop();
		// A folder stands where the pack's file must be written, so the file cannot be made.
		velnerel.lib.MSR.getMSRFile(bn.itemShop.getByIDDB(CHESS_PIECES).strFileName).mkdirs(); // a folder where the pack goes
		buy(CHESS_PIECES, null); // bought with mana; its content comes after
		// No toast ends this purchase, so a fixed 1.5 s is given for the content to arrive or
		// fail.
		d.sleep(1500);
		assertFalse(toasted(R.string.bn_msg_ItemReceived));
		assertFalse(CCC4.itemDRMs.getByIDDB(CHESS_PIECES) != null && CCC4.itemDRMs.getByIDDB(CHESS_PIECES).isValidDRM());
		buy(CHESS_TUTOR, toast(R.string.bn_msg_ItemReceived)); // the connection goes on
	}

	@Test
	public void aPickedPictureIsUploadedAsTheFaceForMana() throws Exception {
		d = net.login(428);
		d.tap(611, 417); // My page
		assertTrue(NetTest.await(d, BattleNet.BN_PAGE + 100));
		d.tap(230, 263); // Pick a picture: the gallery answers
		// The picture picker is the only intent started.
		assertTrue(NetTest.until(d, () -> d.started.size() == 1));
		d.tap(340, 263); // Upload
		assertTrue(NetTest.await(d, BattleNet.BN_NETMENU));
		assertEquals(50, BattleNet.my.nMana()); // the server's answer
		assertNotNull(BattleNet.imgFaces.loadCachedImage(BattleNet.idDB));
	}
}
