package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The board editor on the (i) tab. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	@Test
	public void editThePositionThenPlayOnFromIt() {
		Play p = Play.start(1303);
		// the (i) tab is hit across the whole width it is drawn with, as short as its title is
		velnerel.lib.CtrlTab tabs = p.board().ctrlTab;
		// The Record tab is chosen first so the tap on (i) below is seen as a change of tab.
		p.d.tap(575, 120); // the Record tab
		p.d.frames(10);
		// Control coordinates are scaled to device pixels.
		p.d.tap(tabs.getScreenX(33) * p.scale(), tabs.getScreenY(20) * p.scale());
		p.d.frames(10);
		// Index 0 is the (i) tab.
		assertEquals(0, tabs.nSelect);
		p.button(3); // begin edit
		p.d.frames(10);
		assertTrue(p.board().ctrlBoard.isEdit());
		// The white knight: 5 + 8 = 0xd.
		p.drag(6, 7, 5, 5); // the white knight from g1 to f3
		assertEquals(0xd, p.type("f3"));
		float[] a = p.at(0, 6);
		// A drag 520 pixels to the right ends off the board, which removes the piece.
		p.d.drag(a[0], a[1], a[0] + 520, a[1]); // a pawn off the board
		p.d.frames(20);
		assertEquals(0, p.type("a2"));
		float[] k = p.at(4, 7);
		p.d.drag(k[0], k[1], k[0] + 520, k[1]); // the king is refused
		p.d.frames(20);
		// The white king (9) stays on e1: the editor keeps both kings.
		assertEquals(9, p.type("e1"));
		// the taken pawn goes back from the player's panel
		float[] b = p.at(0, 6);
		// 754, 430 is where the panel shows the taken pawn.
		p.d.drag(754, 430, b[0], b[1]);
		p.d.frames(20);
		assertEquals(0xe, p.type("a2"));
		// the panel's icons are drawn scaled down to fit: the pawn is taken by its upper left too
		float[] h = p.at(7, 6);
		p.d.drag(h[0], h[1], h[0] + 520, h[1]);
		p.d.frames(20);
		p.d.drag(752, 419, h[0], h[1]);
		p.d.frames(20);
		assertEquals(0xe, p.type("h2"));
		// clear leaves the kings
		p.button(2);
		p.d.frames(20);
		int pieces = 0;
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				if (p.type(x, y) != 0) pieces++;
		assertEquals(2, pieces);
		// end edit: play goes on from here
		p.button(3);
		p.d.frames(30);
		assertTrue(p.board().ctrlBoard.isNormal());
		p.chess("e1e2");
		assertEquals(9, p.type("e2"));
		// One ply: play goes on from the edited position with a fresh count.
		assertEquals(1, p.plies());
	}
}
