package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.Device;

/** The options (state 1024), kept in "CCC4cfg"; help and the version page. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	static CCC4 app(Device d) {
		return (CCC4) d.view;
	}

	/**
	 * Opens the fourth tile (index 3) of the main menu and fails at once unless the options state
	 * 1024 is showing.
	 */
	static Device options() {
		Device d = StartTest.menu();
		StartTest.open(d, 3);
		assertEquals(1024, d.view.nGameState);
		return d;
	}

	@Test
	public void optionsAreSavedOnCloseAndReadAtTheNextStart() throws Exception {
		Device d = options();
		d.drag(446, 216, 560, 216); // music louder
		int music = d.view.volMusic;
		assertTrue(music > 50);
		d.tap(383, 354); // voice off
		// Voice is switched off first so that this tap turns it on and tries to speak; no locale
		// can be spoken here, so the unavailable toast must follow.
		d.tap(323, 354); // voice on: this machine's locale cannot be spoken
		assertTrue(d.toasts.contains(d.activity.getString(R.string.cfg_SpeechUnavail)));
		d.tap(297, 153); // the pieces tab: another background
		d.drag(560, 350, 440, 350);
		d.frames(20);
		assertNotEquals(0, app(d).nPattern);
		d.tap(387, 153); // the tutors tab: none without a licence
		d.frames(5);
		assertEquals(0, app(d).nTutorType[0]);
		d.tap(524, 153); // the rules tab
		d.tap(392, 227); // talk pop-ups off
		d.tap(524, 302); // zoom x2
		d.tap(326, 377); // low battery mode on
		assertTrue(d.toasts.contains(d.activity.getString(R.string.cfg_rule_battery_info)));
		d.tap(608, 88); // close
		d.frames(20);
		assertEquals(512, d.view.nGameState);
		File cfg = new File(d.activity.getFilesDir(), "CCC4cfg");
		assertTrue(cfg.isFile());

		// A new start reads "CCC4cfg" back, so every value below comes from the file written on
		// close.
		d = StartTest.menu();
		assertEquals(music, d.view.volMusic);
		assertFalse(CCC4.bTalk);
		// The zoom x2 choice is stored as level 3; the defaults give level 1.
		assertEquals(3, app(d).nZoomLevel);
		assertTrue(CCC4.bLowBatteryUse);
		assertTrue(d.toasts.contains(d.activity.getString(R.string.cfg_rule_battery_mode)));

		// a short file falls back to the defaults
		try (FileOutputStream out = new FileOutputStream(cfg)) {
			out.write(new byte[] {0, 0, 0});
		}
		d = StartTest.menu();
		assertEquals(50, d.view.volMusic);
		assertTrue(CCC4.bTalk);
		assertEquals(1, app(d).nZoomLevel);
		assertFalse(CCC4.bLowBatteryUse);
	}

	@Test
	public void helpListsItsPagesAndClosesByItsLastEntry() {
		Device d = StartTest.menu();
		StartTest.open(d, 2);
		assertEquals(2048, d.view.nGameState);
		d.tap(400, 205); // "2.Playing on the board"
		d.frames(10);
		assertEquals(2049, d.view.nGameState);
		assertEquals(20, app(d).nHelpDetail);
		d.tap(608, 88); // close the page
		d.frames(10);
		assertEquals(2048, d.view.nGameState);
		d.drag(400, 380, 400, 120); // scroll to the end
		d.frames(20);
		// After scrolling to the end, the last entry sits at y 384 on the surface.
		d.tap(400, 384); // "7.Close"
		d.frames(20);
		assertEquals(512, d.view.nGameState);
	}

	@Test
	public void theVersionPageShowsTheManifestsVersion() {
		Device d = StartTest.menu();
		StartTest.open(d, 4);
		// The version page is the first entry of the fourth tile's submenu. It shows in the help
		// page state 2049 with detail 90.
		StartTest.open(d, 0);
		assertEquals(2049, d.view.nGameState);
		assertEquals(90, app(d).nHelpDetail);
		assertEquals("v 1.0", app(d).strRData[0]);
		assertEquals("Build 1", app(d).strRData[1]);
	}
}
