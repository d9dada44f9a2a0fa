package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Janggi rules as two players on one device play them (Cho: 9 K, 0xb cannon, 0xf soldier). */
@RunWith(RobolectricTestRunner.class)
public class JanggiRulesTest {
	@Test
	public void theCannonNeedsAScreenAndTheKingStaysInThePalace() {
		Play p = Play.start(1302);
		p.ready();
		// With no piece between to jump, the cannon cannot move: it stays on (1, 7).
		p.move(1, 7, 1, 5);
		assertEquals(0xb, p.type(1, 7));
		// Cho's soldier steps aside to (1, 6) to be the screen.
		p.move(2, 6, 1, 6);
		// Han's move keeps the turns alternating.
		p.move(0, 3, 0, 4);
		// Over the screen at (1, 6) the cannon lands on (1, 4).
		p.move(1, 7, 1, 4);
		assertEquals(0xb, p.type(1, 4));
		p.move(8, 3, 8, 4);
		p.move(4, 8, 3, 7); // along the palace's diagonal
		assertEquals(9, p.type(3, 7));
		p.move(8, 4, 8, 5);
		p.move(3, 7, 2, 7); // out of the palace
		// The move out of the palace is refused: the king stays on (3, 7) and (2, 7) is empty.
		assertEquals(9, p.type(3, 7));
		assertEquals(0, p.type(2, 7));
	}

	@Test
	public void aMateFoundSevenMovesAheadIsAnnouncedInKorean() {
		Play p = Play.start(1302);
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.KOREA);
		try {
			p.board().doMateWarning(7, false); // the count the engine gives for a mate 14 plies ahead
			assertEquals("7 수 안에 외통입니다.", p.board().ctrlBoard.strMsg);
		} finally {
			java.util.Locale.setDefault(locale);
		}
	}
}
