package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Local games: janggi and chess against the AI, two players on one device, the in-game buttons. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	// janggi types: Han 1 K, 2 chariot, 3 cannon, 4 horse, 5 elephant, 6 guard, 7 soldier; Cho +8
	@Test
	public void janggiAgainstTheAi() {
		Play p = Play.start(1300);
		// the formation: a swap button exchanges horse and elephant on one wing
		int before = p.type(1, 9);
		// The offset from the square's point hits the swap button drawn beside the piece.
		p.d.tap(p.at(1, 9)[0] + 25, p.at(1, 9)[1] + 30);
		p.d.frames(10);
		assertNotEquals(before, p.type(1, 9));
		p.ready();
		// an illegal square is refused, a tap and a drag move
		p.move(0, 6, 0, 4);
		// A soldier moves one step, so the two-step move is refused and Cho's soldier (0xf) stays.
		assertEquals(0xf, p.type(0, 6));
		p.move(0, 6, 0, 5);
		assertTrue(p.awaitTurn()); // the AI searches in the board's own state: read it after
		assertEquals(0xf, p.type(0, 5));
		// The player's move and the AI's answer.
		assertEquals(2, p.plies());
		p.drag(8, 6, 8, 5);
		assertTrue(p.awaitTurn());
		assertEquals(0xf, p.type(8, 5));
		assertEquals(4, p.plies());
		// releasing the king where it stands offers a pass
		p.tap(4, 8);
		p.d.frames(3);
		p.tap(4, 8);
		p.d.frames(20);
		assertEquals(12, p.app().nQScene);
		// Accepting the pass gives the turn to the AI.
		p.answer(0);
		assertTrue(p.board().thinkingPlayer.player.isAI());
		assertTrue(p.awaitTurn());
		assertEquals(5, p.plies()); // a pass is no ply
		// quit: the end question starts a new game, or goes back to the menu
		p.button(0);
		// 8192 is the state with a question up, which nQScene names.
		assertTrue(p.d.until(8192, 50));
		assertEquals(10, p.app().nQScene);
		p.answer(0);
		p.d.frames(40);
		// Back on the board (65536), and the new game's record holds only its first line.
		assertEquals(65536, p.d.view.nGameState);
		assertEquals(1, p.board().ctrlRecord.line.size());
		p.button(0);
		p.answer(1);
		p.d.frames(20);
		// 512 is the main menu.
		assertEquals(512, p.d.view.nGameState);
	}

	@Test
	public void chessAgainstTheAi() {
		Play p = Play.start(1301);
		p.chess("e2e4");
		assertTrue(p.awaitTurn());
		assertEquals(0xe, p.type("e4"));
		assertEquals(2, p.plies());
	}

	@Test
	public void twoPlayersTakeTurnsAndTheBoardTurnsToTheSideToMove() {
		Play p = Play.start(1302);
		p.ready();
		assertFalse(p.board().mainState.bReverseMode);
		p.move(0, 6, 0, 5);
		p.d.frames(20);
		// After White's move the board turns to Black, the side to move.
		assertTrue(p.board().mainState.bReverseMode);
		// No search thread runs when both sides are people.
		assertNull(p.board().workThread);
		p.move(0, 3, 0, 4);
		p.d.frames(20);
		// Han's soldier (7) has moved.
		assertEquals(7, p.type(0, 4));
		assertFalse(p.board().mainState.bReverseMode);
	}

	@Test
	public void undoAdviceAndTheSubmenu() {
		Play p = Play.start(1301);
		p.chess("d2d4");
		assertTrue(p.awaitTurn());
		assertEquals(2, p.plies());
		p.d.frames(20);
		// advice needs a licensed tutor: none is there
		p.button(1);
		assertTrue(p.d.toasts.contains(p.d.activity.getString(R.string.board_NoMentor)));
		// undo takes back the AI's answer and the move
		p.button(2);
		p.d.frames(20);
		assertEquals(0xe, p.type("d2"));
		assertEquals(0, p.type("d4"));
		// the submenu: pass the turn (the AI answers), then exchange sides
		p.button(4);
		p.d.tap(516, 337);
		assertTrue(p.awaitTurn());
		assertEquals(2, p.plies()); // the pass and the answer
		boolean side = p.board().playerinfo1.bSide;
		p.button(4);
		// The submenu's other button exchanges sides.
		p.d.tap(280, 337);
		p.d.frames(20);
		assertNotEquals(side, p.board().playerinfo1.bSide);
		assertTrue(p.board().mainState.bReverseMode);
	}

	@Test
	public void theNextGameTakesTheAiLevelAndTheFirstMoveFromTheOptions() {
		velnerel.lib.Device d = StartTest.menu();
		StartTest.open(d, 3);
		d.tap(457, 153); // the AI tab
		d.tap(490, 222); // Normal
		d.tap(543, 348); // the AI moves first
		d.tap(608, 88); // close
		d.frames(30);
		StartTest.open(d, 0);
		d.tap(675, 300); // chess vs AI
		d.frames(40);
		Play p = new Play(d);
		assertEquals("Normal AI", p.board().player2.strName);
		assertTrue(p.awaitTurn());
		// One ply before the player's first turn: the AI's opening move.
		assertEquals(1, p.plies());
		assertFalse(p.board().playerinfo1.bSide);
	}
}
