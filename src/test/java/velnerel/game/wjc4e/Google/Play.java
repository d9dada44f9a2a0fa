package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertTrue;

import velnerel.lib.Device;
import velnerel.lib.GameView;

/** Drives a board through the device stand-in: menu entries, squares in board coordinates. */
class Play {
	final Device d;

	Play(Device d) {
		this.d = d;
	}

	CCC4 app() {
		return (CCC4) d.view;
	}

	Board board() {
		return app().board;
	}

	/** Starts a local game from the main menu: 1300 janggi vs AI, 1301 chess vs AI, 1302/1303 two players. */
	static Play start(int code) {
		Device d = StartTest.menu();
		StartTest.open(d, 0);
		int i = code - 1300;
		d.tap(i % 2 == 0 ? 428 : 675, i < 2 ? 300 : 420);
		assertTrue(d.until(65536, 10));
		d.frames(40);
		return new Play(d);
	}

	float scale() {
		return (float) Device.WIDTH / GameView.ASW;
	}

	/** Surface pixel of square (ix, iy) as the board shows it now. */
	float[] at(int ix, int iy) {
		CtrlBoard b = board().ctrlBoard;
		State s = board().mainState;
		return new float[] {(b.x + 10 + s.getRealX(ix)) * scale(), (b.y + 20 + s.getRealY(iy)) * scale()};
	}

	void tap(int ix, int iy) {
		float[] p = at(ix, iy);
		d.tap(p[0], p[1]);
	}

	/** Touch the piece, then the square. */
	void move(int x1, int y1, int x2, int y2) {
		tap(x1, y1);
		d.frames(3);
		tap(x2, y2);
		d.frames(20);
	}

	void drag(int x1, int y1, int x2, int y2) {
		float[] a = at(x1, y1), b = at(x2, y2);
		d.drag(a[0], a[1], b[0], b[1]);
		d.frames(20);
	}

	/** Moves given as "e2e4 e7e5 ...", chess squares. */
	void chess(String moves) {
		for (String m : moves.trim().split("\\s+"))
			move(m.charAt(0) - 'a', '8' - m.charAt(1), m.charAt(2) - 'a', '8' - m.charAt(3));
	}

	int type(String square) {
		return type(square.charAt(0) - 'a', '8' - square.charAt(1));
	}

	/** Piece type on the square (0 when empty). */
	int type(int ix, int iy) {
		return board().mainState._getType((ix << 4) | iy);
	}

	/** Runs frames until the AI has answered: the record grows by one row. */
	boolean awaitRecord(int rows, int frames) {
		while (frames-- > 0 && board().ctrlRecord.line.size() < rows) {
			d.frames(1);
			try {
				Thread.sleep(5); // the AI thinks on its own thread, in real time
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return board().ctrlRecord.line.size() >= rows;
	}
}
