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
		// Codes 1300 to 1303 give i 0 to 3: an even i is the left column (x 428), an odd i the
		// right (x 675); i below 2 is the upper row (y 300). E.g. 1303 taps (675, 420).
		int i = code - 1300;
		d.tap(i % 2 == 0 ? 428 : 675, i < 2 ? 300 : 420);
		assertTrue(d.until(65536, 10));
		d.frames(40);
		return new Play(d);
	}

	/** Janggi: both sides confirm the formation shown (the Ready button in the board's middle). */
	void ready() {
		for (int i = 0; i < 2; i++) {
			d.tap(238, 240);
			d.frames(20);
		}
	}

	/** A button of the bar above the tabs, counted from the left. */
	void button(int i) {
		// Buttons stand 61 pixels apart from x 511, so button 3 is at x 694.
		d.tap(511 + 61 * i, 38);
		d.frames(10);
	}

	/** Taps button i of the question shown (its buttons stand in one row). */
	void answer(int i) {
		d.frames(5); // the question is built on its first frame
		velnerel.lib.CtrlBase m = null;
		// Keeps the last CtrlMenu among the dialog's children. A question without one throws a
		// NullPointerException below.
		for (int k = 0; app().dlg.getChildByIndex(k) != null; k++)
			if (app().dlg.getChildByIndex(k) instanceof velnerel.lib.CtrlMenu) m = app().dlg.getChildByIndex(k);
		int n = ((velnerel.lib.CtrlMenu) m).nMax;
		// Control coordinates are in GameView.ASW units and are scaled to surface pixels. Button
		// i's middle lies (i + 0.5) / n along the menu; with n = 5, button 0 is at a tenth of its
		// width.
		d.tap((m.x + (i + 0.5f) * m.width / n) * scale(), (m.y + m.height / 2) * scale());
		d.frames(20);
	}

	/** Taps the middle of a control. */
	void tap(velnerel.lib.CtrlBase c) {
		tap(c, c.height / 2);
	}

	/** Taps a control in the middle of its width, y pixels from its top. */
	void tap(velnerel.lib.CtrlBase c, float y) {
		d.tap(c.getScreenX(c.width / 2) * scale(), c.getScreenY(y) * scale());
		d.frames(10);
	}

	/** The Record tab's save (516) or load (517) dialog. */
	void openRecords(boolean save) {
		d.tap(575, 120); // the Record tab
		d.frames(10);
		button(save ? 3 : 2);
		assertTrue(d.until(save ? 516 : 517, 20));
		d.frames(10);
	}

	/** The first control of the given class under the screen's dialog, searched depth-first. */
	<T> T find(Class<T> cls) {
		return find(app().dlg, cls);
	}

	static <T> T find(velnerel.lib.CtrlBase c, Class<T> cls) {
		if (cls.isInstance(c)) return cls.cast(c);
		for (int i = 0; c.getChildByIndex(i) != null; i++) {
			T t = find(c.getChildByIndex(i), cls);
			if (t != null) return t;
		}
		return null;
	}

	/** The child control with this title. */
	velnerel.lib.CtrlBase titled(velnerel.lib.CtrlBase c, String title) {
		for (int i = 0; c.getChildByIndex(i) != null; i++)
			if (title.equals(c.getChildByIndex(i).strTitle)) return c.getChildByIndex(i);
		return null;
	}

	/**
	 * Surface pixels per design unit, Device.WIDTH / GameView.ASW.
	 */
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
		// Frames between the taps let the touch of the piece be handled before the square's.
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
		// File letter to ix (a = 0) and rank to iy counted from the top (rank 8 = 0). E.g. "e2" is
		// (4, 6).
		for (String m : moves.trim().split("\\s+"))
			move(m.charAt(0) - 'a', '8' - m.charAt(1), m.charAt(2) - 'a', '8' - m.charAt(3));
	}

	/** White's h-pawn takes its way to g8 and becomes the piece chosen in the question (0 Q, 1 R, 2 B, 3 N, 4 P). */
	void promoteOnG8(int choice) {
		// The h-pawn takes on g5, then h6, steps to h7 and takes the knight on g8. Black's a-pawn
		// moves only fill Black's turns. The promotion question shows as state 8192.
		chess("h2h4 g7g5 h4g5 h7h6 g5h6 a7a6 h6h7 a6a5 h7g8");
		d.frames(10);
		assertTrue(d.view.nGameState == 8192);
		answer(choice);
		d.frames(20);
	}

	int type(String square) {
		return type(square.charAt(0) - 'a', '8' - square.charAt(1));
	}

	/** Piece type on the square (0 when empty). */
	int type(int ix, int iy) {
		// The square index has ix in the high nibble and iy in the low one: e2 is (4 << 4) | 6 =
		// 0x46.
		return board().mainState._getType((ix << 4) | iy);
	}

	/** Runs frames until the AI has answered and it is a person's turn on a quiet board. */
	boolean awaitTurn() {
		// At most 1000 rounds of one frame and 5 ms each; false when the board never settles.
		for (int n = 0; n < 1000; n++) {
			Board b = board();
			if (b.workThread == null && b.nScene == 1 && !b.thinkingPlayer.player.isAI() && d.view.nGameState == 65536) {
				d.frames(5);
				return true;
			}
			d.frames(1);
			try {
				Thread.sleep(5); // the AI thinks on its own thread, in real time
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return false;
	}

	int plies() {
		return board().mainAI.getTotalMoves();
	}

}
