/*
 * Drives two-player chess games (code 1303) through Play and checks the game records they produce.
 * Saved files land in a "CB" folder, under the app's files directory or external storage when the
 * SD card flag is set. Load and browse results are checked by reading piece types off squares,
 * where e2 and h2 hold 0xe at the start and g8 holds 0xa after a queen promotion. The last tests
 * go below the dialogs, calling the record list's OnSave and OnLoad directly and comparing rows
 * through rows().
 */
package velnerel.game.wjc4e.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlSaveLoad;
import velnerel.lib.CtrlSaveLoadDlg;

/** Game records: save, load, browse. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	/**
	 * Surface pixel positions of the Info and Record tabs.
	 */
	static final int TAB_INFO_X = 500, TAB_RECORD_X = 575, TAB_Y = 120;

	@Test
	public void aSavedGameLoadsBack() {
		Play p = Play.start(1303);
		p.chess("e2e4 e7e5 g1f3");
		p.openRecords(true);
		CtrlSaveLoadDlg dlg = p.find(CtrlSaveLoadDlg.class);
		p.tap(p.find(CtrlEdit.class));
		p.d.type("Opening");
		p.tap(dlg.getChildByID(4)); // save
		p.d.frames(20);
		assertEquals(65536, p.d.view.nGameState);
		// Only the encoded file name is taken from getEncodedFile; the folder comes from the files
		// directory plus "CB".
		File saved = new File(p.d.activity.getFilesDir(), "CB/" + CtrlSaveLoad.getEncodedFile(new File("."), "Opening").getName());
		assertTrue(saved.getPath(), saved.isFile());

		// a new game, then the record comes back with its board
		p.d.tap(TAB_INFO_X, TAB_Y);
		p.d.frames(10);
		p.button(0);
		p.answer(0);
		p.d.frames(40);
		assertEquals(0xe, p.type("e2"));
		p.openRecords(false);
		CtrlSaveLoad list = p.find(CtrlSaveLoad.class);
		// y = 15 lies in the first row, which selects the record and shows its Load button.
		p.tap(list, 15);
		p.d.frames(10);
		p.tap(p.titled(list, p.d.activity.getString(R.string.Load))); // the selected row's button
		p.d.frames(30);
		assertEquals(65536, p.d.view.nGameState);
		// e2e4, e7e5 and g1f3 make three plies.
		assertEquals(3, p.plies());
		assertEquals(0xd, p.type("f3"));
		assertEquals(6, p.type("e5"));
		// Black moves next, then White
		p.chess("b8c6 f1c4");
		assertEquals(5, p.type("c6"));
		assertEquals(0xc, p.type("c4"));
	}

	@Test
	public void browsingGoesToTheFirstAndTheLastPositionAndKeepsAPromotion() {
		Play p = Play.start(1303);
		p.promoteOnG8(0); // queen
		p.d.tap(TAB_RECORD_X, TAB_Y);
		p.d.frames(10);
		p.d.tap(508, 440); // first
		p.d.frames(30);
		assertEquals(0xe, p.type("h2"));
		// In the first position g8 still holds the knight that the pawn later takes.
		assertEquals(5, p.type("g8"));
		p.d.tap(756, 440); // last
		p.d.frames(30);
		assertEquals(0xa, p.type("g8"));
		assertEquals(0, p.type("h2"));
		// The last position keeps the queen on g8 and Black's pawn from a7a6 a6a5 on a5.
		assertEquals(6, p.type("a5"));
	}

	@Test
	public void recordsGoToTheSdCardWhenChosenAndTheDialogSurvivesItsAbsence() {
		Play p = Play.start(1303);
		CtrlSaveLoad.bUsingSDCard = true;
		// With the SD card chosen but removed, the save dialog still opens (516) and shows a
		// message, which OK closes back to the board.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		p.openRecords(true);
		assertEquals(516, p.d.view.nGameState);
		p.tap(p.titled(p.find(velnerel.lib.CtrlMessageDlg.class), p.d.activity.getString(android.R.string.ok)));
		p.d.frames(20);
		assertEquals(65536, p.d.view.nGameState);

		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		p.openRecords(true);
		p.tap(p.find(CtrlSaveLoadDlg.class).getChildByID(4)); // save under the title
		p.d.frames(20);
		File dir = new File(p.d.activity.getExternalFilesDir(null), "CB");
		// Once storage is mounted, saving under the title writes one file in the external "CB"
		// folder.
		assertEquals(1, dir.list().length);
	}

	@Test
	public void theSaveDialogAsksBeforeOverwritingAndMakesAndDeletesFolders() {
		Play p = Play.start(1303);
		p.openRecords(true);
		CtrlSaveLoadDlg dlg = p.find(CtrlSaveLoadDlg.class);
		String ok = p.d.activity.getString(android.R.string.ok);
		File root = new File(p.d.activity.getFilesDir(), "CB");
		// the title is offered as the name; saving it twice asks first
		p.tap(dlg.getChildByID(4));
		// Only one entry yet, so the second save under the same name must ask before overwriting.
		assertEquals(1, root.list().length);
		p.openRecords(true);
		dlg = p.find(CtrlSaveLoadDlg.class);
		p.tap(dlg.getChildByID(4));
		p.tap(p.titled(p.find(velnerel.lib.CtrlMessageDlg.class), ok));
		assertEquals(65536, p.d.view.nGameState);
		// an empty name is refused
		p.openRecords(true);
		dlg = p.find(CtrlSaveLoadDlg.class);
		p.tap(p.find(CtrlEdit.class));
		// An empty name leaves the dialog open with a toast.
		p.d.type("");
		p.tap(dlg.getChildByID(4));
		assertTrue(p.d.toasts.contains(p.d.activity.getString(R.string.ms_msg_EnterFileName)));
		// a new folder
		p.tap(dlg.getChildByID(5));
		velnerel.lib.CtrlMessageDlg ask = p.find(velnerel.lib.CtrlMessageDlg.class);
		// The new-folder question has its own edit field, found inside that message dialog.
		p.tap(p.find(ask, CtrlEdit.class));
		p.d.type("Games");
		p.tap(p.titled(ask, ok));
		assertTrue(CtrlSaveLoad.getEncodedFile(root, "Games").isDirectory());
		// a file is deleted after the question
		p.tap(dlg.getChildByID(1));
		p.d.frames(10);
		p.openRecords(true);
		CtrlSaveLoad list = p.find(CtrlSaveLoad.class);
		// The folder sorts first, so the second row, below it, starts at the first row's height;
		// 15 more lands in it.
		p.tap(list, list.line.get(0)._height + 15); // the file, below the folder
		p.d.frames(5);
		CtrlBase delete = p.find(list, velnerel.lib.CtrlButton.class); // drawn in the selected row
		p.tap(delete); // the selected row's delete button
		p.tap(p.titled(p.find(velnerel.lib.CtrlMessageDlg.class), ok));
		// The file is gone and only the folder is left.
		assertEquals(1, root.list().length);
		assertTrue(CtrlSaveLoad.getEncodedFile(root, "Games").isDirectory());
	}

	@Test
	public void aChessRecordIsNotLoadedIntoJanggi() throws Exception {
		Play p = Play.start(1303);
		p.chess("e2e4");
		p.openRecords(true);
		p.tap(p.find(CtrlSaveLoadDlg.class).getChildByID(4));
		File chess = new File(p.d.activity.getFilesDir(), "CB").listFiles()[0];
		File janggi = new File(p.d.activity.getFilesDir(), "JB");
		janggi.mkdir();
		// The copy keeps the chess file's name, so it appears in the janggi game's "JB" list.
		java.nio.file.Files.copy(chess.toPath(), new File(janggi, chess.getName()).toPath());

		p = Play.start(1302);
		// Janggi needs both formations confirmed before the Record tab can be used.
		p.ready();
		p.openRecords(false);
		CtrlSaveLoad list = p.find(CtrlSaveLoad.class);
		p.tap(list, 15);
		p.d.frames(10);
		p.tap(p.titled(list, p.d.activity.getString(R.string.Load)));
		p.d.frames(20);
		// The load is refused: the dialog stays open (517) and the board has no plies.
		assertEquals(517, p.d.view.nGameState);
		assertEquals(0, p.plies());
	}

	@Test
	public void aTappedRowShowsItsPositionAndTakesAComment() {
		Play p = Play.start(1303);
		p.chess("e2e4 e7e5 g1f3 b8c6");
		p.d.tap(TAB_RECORD_X, TAB_Y);
		p.d.frames(10);
		CtrlRecordList list = p.board().ctrlRecord;
		// Middle of the second row: row 0's full height plus half of row 1's.
		float y = list.line.get(0)._height + list.line.get(1)._height / 2;
		p.tap(list, y);
		p.d.frames(20);
		assertEquals(6, p.type("e5"));
		// The position after e2e4 and e7e5: Black's pawn on e5, White's knight still on g1.
		assertEquals(0xd, p.type("g1"));
		// one ply on
		p.d.tap(632, 434);
		p.d.frames(20);
		assertEquals(0xd, p.type("f3"));
		// the row again, then once more while selected: its comment is typed and kept
		p.tap(list, y);
		p.d.frames(30);
		p.tap(list, y);
		p.d.frames(10);
		p.d.type("Open game");
		assertTrue(list.line.get(1).str.contains("Open game"));
	}

	@Test
	public void theRecordFileGivesBackMovesCommentsAndBoard() {
		Play p = Play.start(1303);
		p.chess("e2e4 e7e5 g1f3");
		CtrlRecordList list = p.board().ctrlRecord;
		list.line.get(1).str = "Open game";
		// Row 0 stores a snapshot of the current board so its U can be compared after loading.
		list.storeBoard(0, p.board().mainState.U);
		int[] board = p.board().mainState.U.clone();
		java.util.List<String> before = rows(list);
		File f = new File(p.d.activity.getFilesDir(), "roundtrip");
		assertTrue(list.OnSave(f, false));
		// Cleared so that OnLoad has to rebuild every row from the file.
		list.line.clear();
		assertTrue(list.OnLoad(f, false));
		assertEquals(before, rows(list));
		assertTrue(java.util.Arrays.equals(board, ((CtrlRecordList.record_) list.line.get(0).obj).U));
	}

	/**
	 * One string per row, "image|text" plus "|move0,move1,lparam" when it has a record: image 2,
	 * text "e4", moves {12, 28}, lparam 0 give "2|e4|12,28,0".
	 */
	static java.util.List<String> rows(CtrlRecordList list) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (velnerel.lib.CtrlList.RowElement r : list.line) {
			CtrlRecordList.record_ rec = (CtrlRecordList.record_) r.obj;
			out.add(r.nImgIndex + "|" + r.str + (rec == null ? "" : "|" + rec.oneMove[0] + "," + rec.oneMove[1] + "," + rec.lparam));
		}
		return out;
	}
}
