/*
 * Starts the app under Robolectric and follows it from the intro (257) to the main menu (512). It
 * checks menu scenes (root 1000, submenus 1020 and 1070), the intents the share, link and
 * messenger items start, and the quit dialog. menu() and open() are also used by the other tests
 * to reach the menu and tap its tiles.
 */
package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import velnerel.lib.CtrlBase;
import velnerel.lib.Device;
import velnerel.lib.GameView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	// tiles of a 3x2 menu page, in surface pixels
	static final int[][] TILE = {{389, 300}, {551, 300}, {713, 300}, {389, 417}, {551, 417}, {713, 417}};

	static Device menu() {
		Device d = Device.start();
		// Waits for the menu state, then runs 20 frames so the menu settles before any tap.
		assertTrue(d.until(512, 100));
		d.frames(20);
		return d;
	}

	static CCC4 app(Device d) {
		return (CCC4) d.view;
	}

	static void open(Device d, int tile) {
		d.tap(TILE[tile][0], TILE[tile][1]);
		// 30 frames let the scene change finish before the caller checks it.
		d.frames(30);
	}

	@Test
	public void mainActivityBuildsItsViewFromTheCompiledResources() {
		Device d = Device.start();
		// The view the activity builds is the one held in the static CtrlBase.mGameView.
		assertSame(d.view, CtrlBase.mGameView);
		assertEquals("Janggi and Chess", d.activity.getString(R.string.app_name));
	}

	@Test
	public void introShowsForThreeSecondsThenTheMenuWithItsMusic() throws Exception {
		Device d = Device.start();
		// 70 frames in, the intro (257) still shows; the menu follows within 10 more.
		d.frames(70);
		assertEquals(257, d.view.nGameState);
		assertTrue(d.until(512, 10));
		d.frames(20);
		// the title image (imgIntro 0) stands right of the menu
		assertEquals(0x90, (d.pixel(640, 120) >> 16) & 0xf0);
		// ridLast is private, so it is read by reflection; it holds the raw resource last started.
		java.lang.reflect.Field rid = GameView.class.getDeclaredField("ridLast");
		rid.setAccessible(true);
		assertEquals(R.raw.misc15, rid.get(d.view));
	}

	@Test
	public void musicThatCannotBePreparedIsLeftOut() throws Exception {
		Device d = Device.start();
		// The provider gives null for every source, so no sound can be prepared and ridLast ends
		// as -1.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> null); // no sound can be prepared
		assertTrue(d.until(512, 100));
		d.frames(20);
		java.lang.reflect.Field rid = GameView.class.getDeclaredField("ridLast");
		rid.setAccessible(true);
		assertEquals(-1, rid.get(d.view));
		open(d, 0); // the menu answers
		assertEquals(1020, app(d).mvMenu.KEY_SCENE);
	}

	@Test
	public void aTileOpensItsSubmenuAndBackOrTheBackgroundGoesUp() {
		Device d = menu();
		open(d, 0);
		assertEquals(1020, app(d).mvMenu.KEY_SCENE);
		d.back();
		d.frames(30);
		assertEquals(1000, app(d).mvMenu.KEY_SCENE);
		open(d, 4);
		assertEquals(1070, app(d).mvMenu.KEY_SCENE);
		// A tap away from the tiles brings the root scene back.
		d.tap(100, 100);
		d.frames(30);
		assertEquals(1000, app(d).mvMenu.KEY_SCENE);
		assertEquals(512, d.view.nGameState);
	}

	@Test
	public void handOffItemsStartTheirIntents() {
		Device d = menu();
		open(d, 4);
		open(d, 2);
		// Each started intent is removed so the next check sees only its own.
		Intent share = d.started.remove(0);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("Janggi and Chess", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
		open(d, 3);
		assertEquals("http://m.social.example/gamestudio/photo", d.started.remove(0).getDataString());
		open(d, 4);
		assertEquals("http://blog.example/gamestudio", d.started.remove(0).getDataString());
		open(d, 1);
		assertEquals("market://search?q=pub:VELNEREL", d.started.remove(0).getDataString());
		// the messenger: not installed, then installed
		open(d, 5);
		assertTrue(d.log.toString().contains("Not installed KakaoTalk."));
		Dialog notice = ShadowDialog.getLatestDialog();
		// Without the messenger a notice shows; its positive button closes it and starts nothing.
		d.tap(((android.app.AlertDialog) notice).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		assertFalse(notice.isShowing());
		assertTrue(d.started.isEmpty());
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "messenger";
		ri.activityInfo.name = "Link";
		// Registering an activity for the view intent makes the messenger count as installed.
		shadowOf(d.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("kakaolink://sendurl")), ri);
		open(d, 5);
		Intent link = d.started.remove(0);
		assertTrue(link.getDataString().startsWith("kakaolink://sendurl?msg=Play%20janggi"));
		// with no app that takes a web address, Photos goes nowhere and the menu stays
		shadowOf(d.activity.getApplication()).checkActivities(true);
		open(d, 3);
		assertTrue(d.started.isEmpty());
		assertEquals(1070, app(d).mvMenu.KEY_SCENE);
	}

	@Test
	public void backAtTheRootAsksToQuit() {
		Device d = menu();
		d.back();
		Dialog quit = ShadowDialog.getLatestDialog();
		assertTrue(quit.isShowing());
		// Every icon from app1 to app9 in the quit dialog must have a drawable.
		for (int id = velnerel.game.closing.R.id.app1; id <= velnerel.game.closing.R.id.app9; id++)
			assertNotNull(((ImageView) quit.findViewById(id)).getDrawable());
		d.tap(quit.findViewById(velnerel.game.closing.R.id.Cancel)); // Resume
		assertFalse(quit.isShowing());
		assertFalse(d.activity.isFinishing());
		open(d, 0); // the menu answers again
		assertEquals(1020, app(d).mvMenu.KEY_SCENE);
		d.back();
		d.frames(30);

		d.back();
		quit = ShadowDialog.getLatestDialog();
		// A back press while the dialog shows closes it and leaves the root scene.
		d.back(); // the dialog takes back
		assertFalse(quit.isShowing());
		assertEquals(1000, app(d).mvMenu.KEY_SCENE);

		d.back();
		quit = ShadowDialog.getLatestDialog();
		// The icon's tag holds a package name; tapping it opens that package's store page and
		// finishes the activity.
		String pkg = (String) quit.findViewById(velnerel.game.closing.R.id.app1).getTag();
		d.tap(quit.findViewById(velnerel.game.closing.R.id.app1));
		assertEquals("market://details?id=" + pkg, d.started.remove(0).getDataString());
		assertTrue(d.activity.isFinishing());
	}

	@Test
	public void okInTheQuitDialogFinishesTheGame() {
		Device d = menu();
		d.back();
		d.tap(ShadowDialog.getLatestDialog().findViewById(velnerel.game.closing.R.id.OK));
		assertTrue(d.activity.isFinishing());
	}
}
