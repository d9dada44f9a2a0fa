/*
 * Moves pieces through Play in the two-player chess game started with 1303, then checks each rule
 * by the type code left on the squares.
 */
package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chess rules as two players on one device play them (types: 1 K 2 Q 3 R 4 B 5 N 6 P, white +8). */
@RunWith(RobolectricTestRunner.class)
public class ChessRulesTest {
	@Test
	public void illegalSquaresAreRefusedAndCastlingMovesTheRook() {
		Play p = Play.start(1303);
		p.chess("e2e5");
		// e2e5 is refused, so the white pawn (6 + 8 = 0xe) is still on e2.
		assertEquals(0xe, p.type("e2"));
		p.chess("e2e4 e7e5 g1f3 b8c6 f1c4 f8c5 e1g1");
		// After castling short, the white king (9) stands on g1 and the rook (0xb) on f1.
		assertEquals(0x9, p.type("g1"));
		assertEquals(0xb, p.type("f1"));
		assertEquals(0, p.type("h1"));
	}

	@Test
	public void enPassantTakesThePawnThatPassed() {
		Play p = Play.start(1303);
		p.chess("e2e4 a7a6 e4e5 d7d5 e5d6");
		assertEquals(0xe, p.type("d6"));
		// The pawn that passed is taken from d5, not from the square the capture lands on.
		assertEquals(0, p.type("d5"));
	}

	@Test
	public void aPawnOnTheLastRankIsPromotedAsChosen() {
		Play p = Play.start(1303);
		p.promoteOnG8(1); // rook
		assertEquals(0xb, p.type("g8"));
	}

	@Test
	public void checkmateEndsTheGame() {
		Play p = Play.start(1303);
		p.chess("f2f3 e7e5 g2g4 d8h4");
		// The frames let the mate be found and the result row written to the record.
		p.d.frames(20);
		assertTrue(p.board().ctrlRecord.isGameClosed());
		java.util.List<velnerel.lib.CtrlList.RowElement> rows = p.board().ctrlRecord.line;
		assertTrue(rows.get(rows.size() - 1).str.startsWith("0-1 Black wins."));
	}
}
