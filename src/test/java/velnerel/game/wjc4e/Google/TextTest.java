package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.Device;
import velnerel.lib.GLGraphics;
import velnerel.lib.GameView;

/** The colours and the colour and scene tags of the game's text. */
@RunWith(RobolectricTestRunner.class)
public class TextTest {
	@Test
	public void aBackgroundTagIsUndoneAndATrailingPercentIsKept() {
		Device.start();
		GLGraphics g = GameView.mGameCanvas;
		// A transparent background first, so the check below shows the closing tag restored it.
		g.setFontColor(0xffffff, GLGraphics.FNTBG_TRANSPARENT);
		CtrlRichTextBox.drawColorString(g, "1. &B-3&e2e4&B16&", 0, 0); // a record row's move ahead
		assertEquals(GLGraphics.FNTBG_TRANSPARENT, g.getFontBgColor());
		// A percent sign at the end, with no tag after it, comes back unchanged.
		assertEquals("Won 100%", CtrlRichTextBox.makeString("Won 100%", null, null));
	}

	@Test
	public void aFlowingColourReachesItsEndAndNoFurther() {
		Device.start();
		long t = android.os.SystemClock.uptimeMillis();
		// on to the 32 ms step that starts the flow's second: its far end
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1024 - t % 1024));
		assertEquals(0xf0f0f0, velnerel.lib.Graphics.getFlowRGB(0x000000, 0xf0f0f0));
	}
}
