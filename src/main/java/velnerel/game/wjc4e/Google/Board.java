/*
 * Runs one board game session, chess when bChess is set and janggi otherwise, as a two-level state
 * machine. _dispatch is called every frame and picks Prepare, Gogogo, EOG, SubMenu or AfterTalk
 * from nState; each of these switches on nScene and moves it forward. Input comes from the board
 * control's eventHandler, the action and menu buttons, and the network callbacks such as onUpdated
 * and onGiveup. These either set nScene directly or push a scene number onto stkNetScene, and
 * Gogogo's idle scene 1 pops one per frame. thinkingPlayer and waitingPlayer are swapped by
 * endTurn after each move; the AI search runs on workThread through run() and its result is
 * applied by scene 502 on the frame loop.
 */
package velnerel.game.wjc4e.Google;

import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlPopup;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlStatic;
import velnerel.lib.CtrlTab;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MSEventHandler;
import velnerel.lib.MSNetwork;
import velnerel.lib.MSR;
import velnerel.lib.MSTextFile;
import velnerel.lib.defkey;

public class Board extends MainBase implements Runnable {
	/**
	 * Values for nState. The same constants are also added to scene numbers elsewhere, e.g.
	 * BOARD_PREPARE + 3 is scene 3 and BOARD_GOGOGO + 51 is scene 52.
	 */
	static final int BOARD_PREPARE = 0, BOARD_GOGOGO = 1, BOARD_EOG = 2,
			BOARD_SUBMENU = 3, BOARD_AFTERTALK = 4;
	/**
	 * Milliseconds the tutor overlay stays up at least. It is also the grace period after a remote
	 * player's clock runs out before scene 1 claims the timeout win.
	 */
	public static final long MIN_THINKING_TIME = 3000L;
	static final int TAB_INFO = 0, TAB_RECORD = 1, TAB_TALK = 2, TAB_PEOPLE = 3;
	/**
	 * AI strength per training level, indexed by App.nTrainAILevel. run() splits it as value/25
	 * for the average depth and value%25 for the extra depth, e.g. 65 gives 2 and 15, and case 2
	 * turns 15 into 15/5+2 = 5.
	 */
	static final int[] RatedAI = { 0, 10, 40, 65, 85 };
	/**
	 * Indexed by the stopGame result code: 0 when side true wins, 1 for a draw, 2 when side false
	 * wins.
	 */
	static final String[] strEndMsg = { "1-0", "1/2-1/2", "0-1" };
	/**
	 * Static handle of the running AI search. Scene 500 starts a new search only while it is null,
	 * run() clears it as its last step, and CheckHelpAvailable refuses tutor advice while it is
	 * set.
	 */
	static Thread workThread = null;
	/**
	 * Version sent through SetVersion. When the waiting opponent reports at least this value,
	 * endTurn sends getUsedSec instead of the value returned by startThinking, and scene 1 resends
	 * unacknowledged updates only to opponents with a nonzero version.
	 */
	public static final int WJC3_CLIENT_VERSION = 4;
	State mainState = null;
	Ai mainAI = null;
	Ai tutorAI;
	State tutorState;
	CCC4 App;
	CtrlBoard ctrlBoard = null;
	CtrlTab ctrlTab = null;
	/**
	 * thinkingPlayer is the panel whose side moves now and waitingPlayer is the other one. After
	 * _prepare both always refer to playerinfo1 or playerinfo2, and they are swapped only in
	 * endTurn and in the record list's selection handler.
	 */
	CtrlPlayerInfo playerinfo1 = null,playerinfo2 = null, thinkingPlayer = null,
			waitingPlayer = null;
	CtrlRecordList ctrlRecord = null;

	s_player player1 = null, player2 = null;
	NetTourInfo myTour = null;
	BoardHelper netgame = null;

	RectF rcScreen = null;

	/**
	 * Display names of network onlookers, keyed by idDB. parseChat adds senders who are not
	 * players, and onQuitPlayer removes them. The map is static, so _prepare clears it at the
	 * start of each game.
	 */
	static HashMap<Integer, String> mapNetName = new HashMap<Integer, String>();
	boolean bChess = false, bMySide = true, bTrainMode = true, bVSMode = false,
			bReplayMode = false, bEvenlyStalemated = false, bGGNotified = false,
			bDrawProposed = false, bMusicFade = true;
	/**
	 * Time in ms after which scene 1 may end a net game by timeout of the remote player. Values of
	 * 0 or below disable the check, and onUpdated sets it to -1 whenever a move arrives.
	 */
	long tForcedTimeoutWin = 0L;
	int nTalkSequence = 0, nCheckMateRate = 0, nNextScore = 0, nTalkBan = 0,
			nLastCS = 0, nDrawTry = 0;
	PNGList png;
	MSTextFile txt;
	/**
	 * nextMove is the AI's chosen move with its high rate bits stripped. NetNextMove holds a
	 * received remote move until scene 61 plays it. nCheckMateWarning is the search's distance to
	 * mate, or -1 when no mate is near.
	 */
	int rgbOpponent, nextMove, nCheckMateWarning, nSaveLoadSlot, NetNextMove;
	/**
	 * Scene requests queued by callbacks and buttons. Scene 1 pops one per frame, so the most
	 * recently pushed request runs first and only while play is idle; isNotStacked keeps scenes 31
	 * and 61 from being queued twice.
	 */
	Stack<Integer> stkNetScene = new Stack<Integer>();
	/**
	 * Winner and loser of the finished game. They must be set before stopGame(s_player),
	 * EOG_ByTimeout or scene 984 run, because those read the names and ids from them.
	 */
	s_player _winner, _loser;

	/**
	 * Background strip that holds the buttons resetActionMenu builds.
	 */
	CtrlBase cmdBar = new CtrlBase() {
		@Override
		public void OnPaint(Graphics g) {
			Misc.clear(g, App.nPattern, new RectF(0, 0, width, height), true);
		}
	};
	/**
	 * Popup that shows a talker's face and chat line; PopupTalk fills and sizes it.
	 */
	CtrlPopup dlgTalk = new CtrlPopup() {
		@Override
		public void OnPaint(Graphics g) {
			Misc.clear(g, 15, new RectF(0, 0, width, height), true);
		}
	};
	/**
	 * Overlay shown while the tutor search runs. It draws the tutor thumbnail, a caption bar and
	 * an animated thinking text, and holds a cancel button.
	 */
	CtrlPopup dlgAdvice = new CtrlPopup() {
		@Override
		public void OnPaint(Graphics g) {
			g.setAlpha(128);
			g.setColor(0x000000);
			g.fillRoundRect(0, 0, width, height);
			g.setAlpha(255);

			tutor.imgThumb.ensureSize(width, 80);
			g.drawImage(tutor.imgThumb, width / 2, height - 32 - 40, 33);
			g.setColor(0x00a0ff);
			g.fillRoundRect(5, height - 28 - 40, width - 10, 24);
			g.setFontSize(defkey.FONT_SIZE);
			g.setFontColor(0xffffff, -1);
			String strThinking = GameView.getString(R.string.board_Thinking);
			// n cycles 0 to 3 once per second. The substring drops the string's last three
			// characters and adds n of them back, so the trailing part grows and resets; this
			// needs a string of at least three characters.
			int n = (int) ((System.currentTimeMillis() / 1000) % 4);
			g.drawString(strThinking.substring(0, strThinking.length() - 3 + n), width / 2,
					height - 28 + 12 - 40, 3);
		}
	};
	/**
	 * Move update last handled by onUpdated, used to ignore repeated deliveries of the same
	 * update. _init resets both to -1.
	 */
	private int nLastMoveParam = -1, fLastMoveSeen = -1;
	/**
	 * tTurnUsed is the start time of the tutor search; setting it to 0 on cancel or on failure
	 * ends the minimum-time wait at once. tDrawn is when showTutor last forced a repaint.
	 */
	long tTurnUsed = 0, tDrawn = 0;
	NetItemInfo tutor = null;
	CtrlBoard.EventHandler eventHandler = new CtrlBoard.EventHandler() {

		@Override
		public void OnMoveDone() {
			// BOARD_EOG is 2 and is used here as a scene number: Gogogo scene 2 ends the turn and
			// then waits in scene 7 for the board to settle.
			nScene = Board.BOARD_EOG;
			CtrlPlayerInfo.bPaused = false;
		}

		@Override
		public void OnUpdatePlayerInfo() {
			dlg.invalidate();
			// In edit mode every change is stored as record entry 0, so the edited position
			// becomes the starting board.
			if (ctrlBoard.isEdit())
				ctrlRecord.storeBoard(0, mainState.U);
		}

		@Override
		public void OnPawnUpgrade() {
			// Gogogo scene 300 asks which piece the pawn becomes, and scene 301 applies the
			// answer.
			nScene = 300;
		}

		@Override
		public void OnCancelKingMove() {
			// Queued instead of set so that scene 9 runs from the idle loop. It refuses to pass
			// while the record shows check, and otherwise asks question 12 before the turn is
			// passed.
			stkNetScene.add(9);
		}

		@Override
		public void OnTimeExpired(CtrlPlayerInfo playerInfo) {
			if (netgame != null) {
				// The expired clock is stopped first. A local player who ran out gives up and is
				// recorded as losing on time. For a remote player the win is claimed only after
				// MIN_THINKING_TIME, and scene 1 checks isTimeouted again before doing so.
				playerInfo.startThinking(false);
				if (playerInfo.player.isNetLocal()) {
					netgame.Giveup(true);
					onTimeout(playerInfo.player.idDB);
				}
				else {
					tForcedTimeoutWin = System.currentTimeMillis()
							+ MIN_THINKING_TIME;
				}
			}
			else {
				// Offline timeout: scene 997 makes the waiting player the winner.
				nScene = 997;
			}
		}

		@Override
		public void OnSetup() {
			nScene = 7;
			// The setup right is used once; the turn then passes to the other side, and scene 7
			// waits for the board to settle.
			thinkingPlayer.player.bSetupAvailable = false;
			endTurn();
		}

		@Override
		public void OnModeChanged() {
			resetActionMenu();
		}
	};

	Board(CCC4 App) {
		super();
		this.App = App;
		png = App.png;
		txt = App.txt;

		dlg.setBounds(0, 0, GameView.ASW, GameView.ASH);
		dlgTalk.setBounds(GameView.cx - 160, GameView.cy - 80, 320, 160);
		dlgTalk.setVisible(false);
		dlgAdvice.setBounds(80, 110, 160, 160);
		dlgAdvice.setVisible(false);

		dlgAdvice.addChild(new CtrlButton(png.loadImageAsDrawable(2, 21),
				GameView.getString(R.string.bn_Inv_Cancel), false)
				.registerClickHandler(new CtrlButton.ClickHandler() {

					@Override
					public void onClick(CtrlBase ctrl) {
						if (!dlgAdvice.isVisible() || tutorAI == null)
							return;
						tTurnUsed = 0;
						tutorAI.stop();
					}
				})).setBounds(5, 124, dlgAdvice.width - 10, 32);
		rcScreen = new RectF(0, 0, GameView.ASW, GameView.ASH);
	}

	/**
	 * Linear lookup by database id. Returns null when neither player matches, for example for
	 * onlookers.
	 */
	s_player getplayer(int idDB) {
		if (player1 != null && idDB == player1.idDB)
			return player1;
		if (player2 != null && idDB == player2.idDB)
			return player2;
		return null;
	}

	CtrlPlayerInfo getplayerInfo(int idDB) {
		if (playerinfo1 != null && idDB == playerinfo1.player.idDB)
			return playerinfo1;
		if (playerinfo2 != null && idDB == playerinfo2.player.idDB)
			return playerinfo2;
		return null;
	}

	/**
	 * Odd move numbers belong to side true and even ones to side false; e.g. move 3 maps to the
	 * panel whose bSide is true.
	 */
	CtrlPlayerInfo getMovedPlayerInfo(int nMoved) {
		boolean bMovedSide = (nMoved & 1) == 1;
		return playerinfo1.bSide == bMovedSide ? playerinfo1 : playerinfo2;
	}

	private boolean isNotStacked(int i) {
		for (Integer n : stkNetScene)
			if (n == i)
				return false;
		return true;
	}

	synchronized void onUpdated(int nMoveParam, int fLastMove) {
		if (nLastMoveParam != nMoveParam || fLastMoveSeen != fLastMove) {

			nLastMoveParam = nMoveParam;
			fLastMoveSeen = fLastMove;

			// low 16 bits: move number, high 16 bits: seconds used
			int nMove = (nMoveParam & 0xFFFF), nUsedSec = (nMoveParam & 0xFFFF0000) >>> 16;
			tForcedTimeoutWin = -1;
			// Only the move directly after the last recorded one is applied. With 11 valid moves
			// recorded only move 12 is accepted; repeats and gaps are dropped.
			if (nMove == ctrlRecord.countValidMoveRecord() + 1) {
				// Pops any app states opened on top of the board, such as dialogs or options, so
				// the move is shown on the board.
				if (App.nGameState != def.GAME_BOARD)
					while (App.nGameState != def.GAME_BOARD)
						App.returnState();
				returnState(Board.BOARD_GOGOGO);
				// Syncs the mover's clock to the seconds reported by the sender.
				getMovedPlayerInfo(nMove).netTimeSync(nUsedSec * 1000);
				// While still preparing, for example when joining as an onlooker, the move goes
				// straight into the record and scene 31 replays the record later. During play the
				// move is kept in NetNextMove, and scene 61 plays it on the board.
				if (nState == Board.BOARD_PREPARE) {
					addRecord((nMove & 1) == 1, fLastMove);
					if (isNotStacked(31))
						stkNetScene.add(31);
				}
				else {
					NetNextMove = fLastMove;
					if (isNotStacked(61))
						stkNetScene.add(61);
				}
				// The local player is the receiver here, because the swap happens later in
				// endTurn. The receipt is acknowledged, the mover's clock is stopped and the local
				// clock is started.
				if (waitingPlayer != null && waitingPlayer.player.isNetLocal()) {
					netgame.AckUpdate(nMoveParam);
					CtrlPlayerInfo.bPaused = false;
					if (thinkingPlayer.bElapse) {
						thinkingPlayer.startThinking(false);
					}
					if (!waitingPlayer.bElapse) {
						waitingPlayer.startThinking(true);
						waitingPlayer.elapsed();
					}
				}
			}
		}
	}

	/**
	 * The opponent confirmed our update. For opponents that report a version, endTurn does not
	 * start the next clock itself and leaves it to this handler.
	 */
	void onAckUpdated(int idDB, int nMove) {
		if (idDB == thinkingPlayer.player.idDB) {
			thinkingPlayer.startThinking(true);
		}
	}

	/**
	 * Records the chosen opening. A missing player aborts with scene 90. Once both openings are
	 * set (op is not -1), only the client that owns player1 moves on to scene 30 to request the
	 * game start.
	 */
	void onSetOpening(int idDB, int fOpening) {
		if (nState != Board.BOARD_GOGOGO) {
			s_player p = getplayer(idDB);
			if (p != null)
				p.op = fOpening;
			if (player1 == null || player2 == null) {
				nScene = 90;
			}
			else if (!(player1.op == -1 || player2.op == -1)) {
				if (player1.isNetLocal())
					nScene = 30;
			}
		}
	}

	void onPlayerDisconnected(int idDB, int nAction) {
		CtrlPlayerInfo info = getplayerInfo(idDB);
		if (info != null) {
			// nAction 0 shows the disconnect message and any other value the reconnect message.
			GameView.showBriefMsg(GameView.getString((nAction == 0) ? R.string.board_fmt_disconnect
					: R.string.board_fmt_reconnect, info.player.strName));
		}
	}

	void onVersion(int idDB, int nVersion) {
		CtrlPlayerInfo info = getplayerInfo(idDB);
		if (info != null) {
			// Read by endTurn, which decides which elapsed time to send, and by scene 1, which
			// decides whether to resend.
			info.nClientVersion = nVersion;
		}
	}

	/**
	 * The other player becomes the winner. Scene 984 is queued so the announcement and stopGame
	 * run on the frame loop. Nothing happens when idDB matches neither panel.
	 */
	void onGiveup(int idDB) {
		CtrlPlayerInfo pi = getplayerInfo(idDB);
		if (pi != null) {
			_loser = _winner = null;
			if (playerinfo1.player.idDB == idDB) {
				_winner = playerinfo2.player;
				_loser = playerinfo1.player;
			}
			if (playerinfo2.player.idDB == idDB) {
				_winner = playerinfo1.player;
				_loser = playerinfo2.player;
			}
			if (_loser != null) {
				stkNetScene.add(984);
			}
		}
	}

	void onRestartGame() {
		if (player1 != null && player2 != null)
			player1.op = player2.op = -1;
		_loser = _winner = null;
		nDrawTry = 0;
		stkNetScene.clear();
		resetState(BOARD_PREPARE);
	}

	void onRequestNewGame(int idDB) {
		s_player p = getplayer(idDB);
		if (p != null) {
			ctrlBoard.setBoardMessage(GameView
					.getString(R.string.board_requestNewGame, p.strName), true);
			// Only the client that owns player1 is asked to answer, through scene 988.
			if (player1 != null && player1.isNetLocal())
				stkNetScene.add(988);
		}
	}

	void onDeclineNewGame(int idDB) {
		s_player p = getplayer(idDB);
		if (p != null) {
			ctrlBoard.setBoardMessage(GameView
					.getString(R.string.board_declineNewGame, p.strName), true);
		}
	}

	void onRequestDraw(int idDB) {
		s_player p = getplayer(idDB);
		if (p != null) {
			ctrlBoard.setBoardMessage(GameView.getString(
					R.string.board_requestDrawGame, p.strName), true);
			// Only the client that owns player1 answers, through scene 990.
			if (player1 != null && player1.isNetLocal()) {
				stkNetScene.add(990);
			}
		}
	}

	void onReplyDraw(int idDB, boolean bAccept) {
		s_player p = getplayer(idDB);
		if (p != null) {
			ctrlBoard.setBoardMessage(GameView.getString(bAccept ? R.string.board_acceptDrawGame
					: R.string.board_declineDrawGame, p.strName), true);
			// An accepted draw queues scene 985, which ends the game with result 1.
			if (bAccept)
				stkNetScene.add(985);
		}
	}

	void onQuitPlayer(int idDB) {
		s_player player = getplayer(idDB);
		if (player != null) {
			// Leaving during play counts as giving up.
			if (ctrlBoard.isNormal())
				onGiveup(idDB);
			addTalk("&F12&"
					+ GameView.getString(R.string.board_quit, player.strName)
					+ "&F16&");
			ctrlBoard.setBoardMessage(GameView.getString(R.string.board_quit,
					player.strName), false);
			player.nPosition = 8;
			// If the quitting player had not chosen an opening, opening 0 is filled in so
			// onSetOpening can still see both choices.
			if (netgame != null) {
				if (player.op == -1)
					onSetOpening(idDB, 0);
				netgame.doWait(false);
			}
		}
		else {
			// Not a player: an onlooker left, so their name is removed and the onlooker count is
			// redrawn.
			String strName = mapNetName.get(idDB);
			if (strName != null) {
				addTalk(GameView.getString(R.string.board_quit, strName) + "&F16&");
				mapNetName.remove(idDB);
				updateNetWatcher(mapNetName.size());
			}
		}
	}

	void onTimeout(int idDB) {
		CtrlPlayerInfo pi = getplayerInfo(idDB);
		if (pi != null) {
			// The clock is zeroed and the winner is assigned as in onGiveup, but the result is
			// announced at once rather than queued.
			pi.setTimeParam(0, 0);
			if (playerinfo1.player.idDB == idDB) {
				_winner = playerinfo2.player;
				_loser = playerinfo1.player;
			}
			if (playerinfo2.player.idDB == idDB) {
				_winner = playerinfo1.player;
				_loser = playerinfo2.player;
			}
			EOG_ByTimeout();
		}
	}

	/**
	 * Drops the game objects. _prepare creates a new ctrlBoard and ctrlTab because both are left
	 * null here. Elapse is cleared first so the old panels stop counting.
	 */
	void clearMemory() {
		closePopupTalk();
		releaseImage();
		mainState = null;
		mainAI = null;
		player1 = player2 = null;
		ctrlBoard = null;
		ctrlTab = null;
		if (playerinfo1 != null)
			playerinfo1.bElapse = false;
		if (playerinfo2 != null)
			playerinfo2.bElapse = false;
		playerinfo1 = playerinfo2 = null;
		myTour = null;
		netgame = null;
		png.releaseAllImage();
	}

	void releaseImage() {
		if (mainState != null)
			mainState.releaseMemory();
	}

	void loadImage() {
		// Uses the piece set configured for this game type and falls back to the built-in set (id
		// 0 for chess, -1 otherwise) when the configured one is missing or neither valid nor
		// saved. The same file supplies the board images and the state's piece images.
		NetItemInfo DRM = CCC4.itemDRMs.getByIDDB(App.nPieceType[bChess ? 0
				: 1]);
		if (DRM == null || (!DRM.isValidDRM() && !DRM.isSavedWell()))
			DRM = CCC4.itemDRMs.getByIDDB(bChess ? 0 : -1);
		ctrlBoard.setBoard(png.prepareImages(DRM.strFileName, 0).forceHeight(
				300));
		MSR msr = new MSR();
		msr.openChunkFile(DRM.strFileName);
		mainState.prepareImage(msr);
	}

	void configureScreen() {
		// The right column starts after the 310-wide board, and its width is capped at 212 and
		// centred in the space left. Example with ASW 800: w = 490 is capped to 212 and x =
		// (800+310)/2 - 106 = 449.
		int x = 310, y = 5, w = GameView.ASW
				- x;
		if (w > 212) {
			w = 212;
			x = (GameView.ASW + 310) / 2
					- 106;
		}
		cmdBar.setBounds(x, y, w, 52);
		y += 50;
		ctrlTab.setBounds(x, y, w, GameView.ASH - 60);
		nAniTicker = -1;
	}

	void addPlayerTab() {
		// Reuses the info tab if it exists and refills it with playerinfo2 on top and playerinfo1
		// below.
		CtrlBase tab = ctrlTab.getTab(TAB_INFO);
		if (tab == null)
			tab = ctrlTab.addTab("\u24D8");
		else
			tab.removeChildren();
		float w = tab.width;
		playerinfo2.setBounds(3, 0, w - 6, 104);
		playerinfo1.setBounds(3, 106, w - 6, 104);
		tab.addChild(playerinfo2);
		tab.addChild(playerinfo1);
	}

	void addChatTab() {
		// Built only once per tab set. Child ids matter: 3 is the onlooker header read by
		// updateNetWatcher, index 0 of the box is read by addTalk, and 4 is the input line.
		CtrlBase tab = ctrlTab.getTab(TAB_TALK);
		if (tab == null) {
			tab = ctrlTab.addTab(GameView.getString(R.string.board_tab_talk));
			float w = tab.width - 6, h = tab.height - 35, y = 0;

			if (netgame != null) {
				tab.addChild(
						new CtrlStatic(
								null,
								GameView.getString(
										R.string.board_fmt_Onlooker, 0)))
						.setBounds(3, 0, w, 30).setID(3);
				y = 30;
				h -= 30;
			}
			CtrlRichTextBox box = new CtrlRichTextBox(true);
			box.setDefaultColor(0xFFFFFF, -1);
			box.setFontSize(10);
			box.bTransparent = true;
			tab.addChild(box, true).setBounds(3, y, w, h);
			y += h;
			CtrlEdit edit = new CtrlEdit(null, 80) {
				@Override
				public boolean onEditDone(String strNew) {
					if (strNew != null) {
						// Net games send the line to everyone, and incoming lines are shown by the
						// handler registered below. Offline games add the line locally.
						if (netgame != null) {
							netgame.getNL().ReqTalkAll(strChatName + strNew);
						}
						else {
							addTalk(strChatName + ":" + strNew);
						}
					}
					return true;
				}
			};
			edit.setFontSize(12);
			edit.strHint = GameView.getString(R.string.board_help_inputDialog);

			if (netgame != null)
				netgame.getNL().registerAckTalkAllHandler(
						new MSNetwork.AckTalkAllHandler() {
							@Override
							public void on(int nMember, String strReceived) {
								// nMember counts everyone in the channel, and each connected
								// player is subtracted so that only onlookers are shown; e.g. 5
								// members with both players connected shows 3.
								if (!player1.isNetLost())
									nMember--;
								if (!player2.isNetLost())
									nMember--;
								updateNetWatcher(nMember);
								if (strReceived != null && strReceived.length() > 0) {
									parseChat(strReceived);
								}
							}
						});
			tab.addChild(edit).setBounds(3, y + 4, w, 27).setID(4);
		}
	}

	public String strChatName;

	void parseChat(String strReceived) {
		// The message format uses character 8 as a separator: idDB, guild id, name, then the text.
		// Without a separator after position 0 the whole string is treated as text and idDB stays
		// 0. The colour code f is 4 for idDB 1, 13 for the local user, 10 for the same nonzero
		// guild, and 15 otherwise.
		int f = 0x0f, idDB = 0, idGuild = 0, e;
		String strName = null, strTitle = "";
		e = strReceived.indexOf(8);
		if (e > 0) {
			idDB = CtrlRichTextBox.pickNumber(strReceived, 0);
			idGuild = CtrlRichTextBox.pickNumber(strReceived, e + 1);
			e = strReceived.indexOf(8, e + 1);
			int n = strReceived.indexOf(8, e + 1);
			if (n < 0) {
				strName = strReceived.substring(e + 1);
				strReceived = "";
			}
			else {
				strName = strReceived.substring(e + 1, n);
				strReceived = strReceived.substring(n + 1);
			}
		}
		if (idDB == 1) {
			f = 4;
			strTitle = "[GM]";
		}
		else if (idDB == BattleNet.my.idDB)
			f = 13;
		else if (!(idGuild == 0 || idGuild != BattleNet.my.idGuild)) {
			f = 10;
			strTitle = "[Guild]";
		}
		// An empty text means someone joined, so the joining notice is shown instead of a chat
		// line.
		if (strReceived.length() == 0)
			addTalk("&F" + f + "&" + strTitle + GameView.getString(
					R.string.board_fmt_NewWatcher, strName) + "&F16&");
		else
			addTalk("&F" + f + "&" + strName + ":" + strReceived + "&F16&");
		// Senders who are not players are remembered for onQuitPlayer. Lines from the remote
		// player also pop up over the board.
		s_player player = getplayer(idDB);
		if (player == null)
			mapNetName.put(idDB, "&F" + f + "&" + strTitle + strName);
		else if (player.isNetRemote())
			PopupTalk(player, "&F" + f + "&" + strReceived + "&F16&");
	}

	void updateNetWatcher(int nMember) {
		if (ctrlTab != null) {
			CtrlBase tab = ctrlTab.getTab(TAB_TALK);
			if (tab != null) {
				CtrlBase ctrl = tab.getChildByID(3);
				// The header's nSelect caches the last count shown, so the text is rebuilt only
				// when the count changes.
				if (ctrl.nSelect != nMember) {
					ctrl.setText(GameView.getString(
							R.string.board_fmt_Onlooker, nMember));
					ctrl.nSelect = nMember;
				}
				tab.invalidate();
			}
		}
	}

	/**
	 * Restores the setup rights saved with a record row: bit 32 of lparam belongs to side true and
	 * bit 33 to side false, the same layout resetRecord writes.
	 */
	void updateSetupFromRecord(int nIndex) {
		CtrlList.RowElement r = ctrlRecord.getAt(nIndex);
		if (r == null || r.obj == null)
			return;
		s_player W, B;
		long sp = ((CtrlRecordList.record_) r.obj).lparam;
		if (thinkingPlayer.bSide) {
			W = thinkingPlayer.player;
			B = waitingPlayer.player;
		}
		else {
			B = thinkingPlayer.player;
			W = waitingPlayer.player;
		}
		W.bSetupAvailable = (0x100000000l & sp) != 0;
		B.bSetupAvailable = (0x200000000l & sp) != 0;
	}

	/**
	 * Rebuilds the record tab and replaces ctrlRecord each time. The rewind, step and fast-forward
	 * buttons appear only outside tournaments, and the list is 40 shorter to make room for them.
	 */
	void addRecordTab() {
		if (ctrlTab != null) {
			CtrlBase tab = ctrlTab.getTab(TAB_RECORD);
			if (tab == null) {
				tab = ctrlTab.addTab(GameView.getString(R.string.board_tab_Record));
			}
			tab.removeChildren();
			float x = 7, w = tab.width - 6, h = tab.height;

			boolean bAvail = (myTour == null);

			if (bAvail)
				h -= 40;
			ctrlRecord = new CtrlRecordList(31, 30, mainState) {
				@Override
				public boolean OnSelChange(int nNewSelect) {
					boolean bAvail = (myTour == null);
					// In tournaments browsing is blocked, except for the replay that scene 31 runs
					// with bOnLoadOperation set.
					if (!bAvail && !bOnLoadOperation)
						return false;
					super.OnSelChange(nNewSelect);
					final CtrlList.RowElement r = line.get(nSelect);

					updateSetupFromRecord(nSelect);

					// Target record position, two more than the row's image index.
					int nPos = r.nImgIndex + 2;
					// Makes side true the thinking side before the position is restored.
					if (waitingPlayer.bSide) {
						thinkingPlayer.startThinking(false);
						ctrlBoard.enableSide(thinkingPlayer.bSide, false);
						CtrlPlayerInfo tmp = waitingPlayer;
						waitingPlayer = thinkingPlayer;
						thinkingPlayer = tmp;
						thinkingPlayer.startThinking(true);
					}
					// If the row has a stored board, the AI and the board reload from it.
					// Otherwise the moves are stepped one by one with goMovePosition.
					if (restoreBoard(nSelect, mainState.U)) {
						mainAI.getState();
						mainAI.reset();
						mainState.resetInfo();
						ctrlBoard.UpdatePosition(true);
						ctrlRecord.nRecordPosition = nPos;
						// Scene 51 is a load in progress and keeps its own next step; otherwise
						// play resumes at scene 3.
						if (nScene != 51)
							nScene = BOARD_PREPARE + 3;
					}
					else
						goMovePosition(nPos);
					// Stops the AI from replying on its own to a position the user browsed to.
					pauseAIControl();
					return true;
				}
			};
			tab.addChild(ctrlRecord, true).setBounds(3, 0, w, h);
			if (bAvail) {
				tab.addChild(new CtrlButton(GameView.mContext.getResources()
						.getDrawable(
								android.R.drawable.ic_media_previous),
						GameView.getString(R.string.board_record_rw), false)
						.registerClickHandler(new CtrlButton.ClickHandler() {

							@Override
							public void onClick(CtrlBase ctrl) {
								ctrlRecord.OnSelChange(0);
								ctrlRecord.ensureVisible(0, true);
							}
						})).setBounds(x, h + 5, 30, 30);
				x += 32;
				tab.addChild(new CtrlButton(GameView.mContext.getResources()
						.getDrawable(
								android.R.drawable.ic_media_play),
						GameView.getString(R.string.board_record_next), false)
						.registerClickHandler(new CtrlButton.ClickHandler() {

							@Override
							public void onClick(CtrlBase ctrl) {
								// BOARD_GOGOGO + 51 is scene 52, which plays the next recorded
								// move.
								nScene = BOARD_GOGOGO + 51;
							}
						})).setBounds(x, h + 5, w - x - 32, 30);
				x = w - 30;
				tab.addChild(new CtrlButton(GameView.mContext.getResources()
						.getDrawable(
								android.R.drawable.ic_media_next),
						GameView.getString(R.string.board_record_ff), false)
						.registerClickHandler(new CtrlButton.ClickHandler() {

							@Override
							public void onClick(CtrlBase ctrl) {
								ctrlRecord.OnSelChange(ctrlRecord.getSize() - 1);
								ctrlRecord.ensureVisible(ctrlRecord.getSize() - 1,
										true);
							}
						})).setBounds(x, h + 5, 30, 30);
				x += 32;
			}
		}
	}

	/**
	 * Pauses the AI's side after the user changes the position. It is skipped in tournaments and
	 * while already paused; a panel's onResume clears the pause and goes back to scene 3.
	 */
	void pauseAIControl() {
		if (myTour != null || CtrlPlayerInfo.bPaused)
			return;
		if (thinkingPlayer.player.isAI()
				&& !thinkingPlayer.player.bSetupAvailable) {
			ctrlBoard.enableSide(thinkingPlayer.bSide, false);
			GameView.showBriefMsg(R.string.board_ai_paused);
			CtrlPlayerInfo.bPaused = true;
		}
	}

	/**
	 * Creates the offline players when missing. player1 uses id -100, a second human -101 and the
	 * AI -48; each id gets a face image stored under it.
	 */
	void initVariables(int player1_op) {
		if (player1 != null)
			player1.op = player1_op;
		else {
			player1 = new s_player();
			player1.init();
			player1.idDB = -100;
			player1.strName = "player";
			if (bVSMode)
				player1.strName += "1";
			BattleNet.imgFaces.storeImage(-100,
					png.prepareImages(5, 4));
			player1.op = player1_op;
			if (bChess)
				player1.op = App.getRnd(4);
		}
		if (player2 != null) {
			rgbOpponent = player2.getColor();
			// In two-player mode the second opening comes from the state, otherwise it is random.
			player2.op = bVSMode ? mainState.nWhiteOpenType : App.getRnd(4);
		}
		else {
			player2 = new s_player();
			player2.init();
			player2.idDB = bVSMode ? -101 : -48;
			player2.strName = bVSMode ? "player2"
					: GameView.getStringArray(R.array.ai_level)[App.nTrainAILevel];
			BattleNet.imgFaces.storeImage(-101,
					png.prepareImages(5, 4));
			BattleNet.imgFaces.storeImage(-48,
					png.prepareImages(5, 6));
			// Strength comes from the training level, and these values feed mainAI.set_ai_param in
			// run().
			player2.ai = RatedAI[App.nTrainAILevel];
			player2.at = player2.df = player2.mt = 100;
			player2.er = 0;
			player2.op = bVSMode ? mainState.nWhiteOpenType : App.getRnd(4);
		}
		if (netgame == null)
			strChatName = player1.strName;
		initBoard();
	}

	void initBoard() {
		// Both branches reset the board the same way; only the reverse mode differs, so the board
		// is flipped when the user plays the other side.
		if (bMySide) {
			mainState.reset(0, 0);
			mainState.setReverseMode(false);
		}
		else {
			mainState.reset(0, 0);
			mainState.setReverseMode(true);
		}
		_init();
	}

	/**
	 * Per-game reset. mainAI.st must point at the current state before any search, and loadTP uses
	 * the same value/25 index as the search depth.
	 */
	void _init() {
		mainAI.st = mainState;
		tResend = 0L;
		_nMove = -1;
		nDrawTry = nextMove = nCheckMateRate = nLastCS = 0;
		nTalkBan = 1;
		bMusicFade = bGGNotified = bEvenlyStalemated = false;
		App.MidiStop();
		_loser = _winner = null;
		fLastMoveSeen = nLastMoveParam = -1;
		mainAI.loadTP(player2.ai / 25);
	}

	void resetActionMenu() {
		// Rebuilds the buttons from right to left, starting at cmdBar's right edge. nSize is at
		// most the bar height minus 6 and at most a fifth of the bar width minus 6; e.g. a 212x52
		// bar gives min(46, 41.2), truncated to 41. Which buttons appear depends on the selected
		// tab, training mode and the board mode.
		int nSelect = -1;
		float right = cmdBar.width - 3, top = 3;
		float vSize = cmdBar.height - 6;
		float nSize = (int) Math.min(vSize, (cmdBar.width - 6) / 5f);

		cmdBar.removeChildren();
		if (ctrlTab != null)
			nSelect = ctrlTab.nSelect;
		cmdBar.addChild(
				new CtrlWMButton(png.prepareImages(9, 12),
						null)
						.registerClickHandler(new CtrlButton.ClickHandler() {

							@Override
							public void onClick(CtrlBase ctrl) {
								stkNetScene.add(999);
							}
						}).setBounds(0, 0, nSize - 5, vSize)).align(right, top, 24);
		// The menu button is 5 narrower than the others, so the next right edge moves left by
		// nSize - 4 instead of nSize + 1.
		right -= nSize + 1 - 5;

		if (bTrainMode && nSelect == TAB_INFO) {
			cmdBar.addChild(
					new CtrlWMButton(png.prepareImages(9,
							ctrlBoard.isEdit() ? 14 : 13),
							GameView.getString(ctrlBoard.isEdit() ? R.string.board_btn_endEdit
									: R.string.board_btn_beginEdit))
							.registerClickHandler(new CtrlButton.ClickHandler() {

								@Override
								public void onClick(CtrlBase ctrl) {
									stkNetScene.add(8);
								}
							}).setBounds(0, 0, nSize, vSize)).align(right, top, 24);
			right -= nSize + 1;
		}
		if (nSelect == TAB_RECORD) {
			cmdBar.addChild(new CtrlWMButton(png.prepareImages(
					9, 2), GameView.getString(R.string.Store))
					.registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							stkNetScene.add(4);
						}
					}).setBounds(0, 0, nSize, vSize)).align(right, top, 24);
			right -= nSize + 1;
		}
		if (nSelect == TAB_INFO && ctrlBoard.isEdit()) {
			cmdBar.addChild(new CtrlWMButton(png.prepareImages(9,
					11), GameView.getString(R.string.board_btn_resetEdit))
					.registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							stkNetScene.add(42);
						}
					}).setBounds(0, 0, nSize, vSize)).align(right, top, 24);
			right -= nSize + 1;
		}
		if (bTrainMode && !ctrlBoard.isEdit() && nSelect == TAB_RECORD) {
			cmdBar.addChild(new CtrlWMButton(png.prepareImages(
					9, 3), GameView.getString(R.string.Load))
					.registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							stkNetScene.add(5);
						}
					}).setBounds(0, 0, nSize, vSize)).align(right, top, 24);
			right -= nSize + 1;
		}
		if (bTrainMode && ctrlBoard.isNormal() && nSelect == TAB_INFO) {
			cmdBar.addChild(new CtrlWMButton(png.prepareImages(9,
					1), GameView.getString(R.string.board_btn_dispose))
					.registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							// Takes back two half-moves, the player's own move and the reply.
							goMovePosition(ctrlRecord.nRecordPosition - 2);
						}
					}).setBounds(0, 0, nSize, vSize)).align(right, top, 24);
			right -= nSize + 1;
		}
		if (nSelect == TAB_INFO && ctrlBoard.isNormal()
				&& (bTrainMode || player1.isNetLocal())) {
			cmdBar.addChild(new CtrlWMButton(png.prepareImages(9,
					10), GameView.getString(R.string.board_btn_Advice))
					.registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							doAIHelp();
						}
					}).setBounds(0, 0, nSize, vSize)).align(right, top, 24);
			right -= nSize + 1;
		}
		if (nSelect == TAB_INFO) {
			// Label: regame after a draw, otherwise quit. In a net game of local against remote it
			// reads give up during play and regame-or-quit afterwards.
			String strQuit = GameView.getString(ctrlBoard.isDrawed() ? R.string.board_btn_regame
					: R.string.board_btn_quit);
			if (player1 != null && netgame != null) {
				if (player1.isNetLocal() && player2.isNetRemote())
					strQuit = GameView
							.getString(ctrlBoard.isNormal() ? R.string.board_btn_giveup
									: R.string.board_btn_regame_or_quit);
				else
					strQuit = GameView.getString(R.string.board_btn_quit);
			}
			cmdBar.addChild(new CtrlWMButton(png.prepareImages(9,
					6), strQuit)
					.registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							// Outside training, net games choose among scenes 987, 995 and 986 and
							// stop here. Offline games show question 33 or 32 unless drawn, and
							// then queue scene 980 like training mode.
							if (!bTrainMode) {
								if (myTour != null)
									App.strRData[0] = myTour.strTour;
								else
									App.strRData[0] = GameView.getString(R.string.board_sm_Workout);
								if (netgame != null) {
									if (player1.isNetLocal()
											&& player2.isNetRemote()) {
										if (!ctrlBoard.isPlaying())
											stkNetScene.add(987);
										else
											stkNetScene.add(995);
									}
									else
										stkNetScene.add(986);
									return;
								}
								if (!ctrlBoard.isDrawed())
									App.LoadQuestion(ctrlBoard.isPaused() ? 33
											: 32);
							}
							App.nParam = 0;
							stkNetScene.add(980);
						}
					}).setBounds(0, 0, right-3, vSize)).align(right, top, 24);
		}
		cmdBar.invalidate();
	}

	@Override
	void dispatch(Graphics g) {
		// Net games hold the network object's lock while a frame runs; _dispatch itself is
		// synchronized on the board, like onUpdated and Gogogo.
		if (netgame == null)
			_dispatch(g);
		else
			synchronized (netgame.getNL()) {
				_dispatch(g);
			}
	}

	synchronized void _dispatch(Graphics g) {
		super.dispatch(g);
		// While the network layer is waiting, no state handler runs and only the popups are drawn.
		if (netgame == null || !netgame.isWaiting())
			switch (nState) {
			case BOARD_PREPARE:
				Prepare(g);
				break;
			case BOARD_GOGOGO:
				Gogogo(g);
				break;
			case BOARD_EOG:
				EOG(g);
				break;
			case BOARD_SUBMENU:
				SubMenu(g);
				break;
			case BOARD_AFTERTALK:
				AfterTalk(g);
				break;
			}
		if (dlgTalk.isVisible()) {
			dlgTalk.invalidate();
			dlgTalk.paint(g);
		}
		if (dlgAdvice.isVisible()) {
			showTutor(g);
		}
	}

	/**
	 * Stores the starting board as record entry 0. For janggi it also stores the setup rights in
	 * its lparam, bit 32 for side true and bit 33 for side false, for updateSetupFromRecord.
	 */
	void resetRecord() {
		ctrlRecord.storeBoard(0, mainState.U);
		if (!bChess) {
			s_player W, B;
			long sp = 0;
			if (thinkingPlayer.bSide) {
				W = thinkingPlayer.player;
				B = waitingPlayer.player;
			}
			else {
				B = thinkingPlayer.player;
				W = waitingPlayer.player;
			}
			if (W.bSetupAvailable)
				sp |= 0x100000000l;
			if (B.bSetupAvailable)
				sp |= 0x200000000l;
			ctrlRecord.setlparam(0, sp);
		}
	}

	void Prepare(Graphics g) {
		// Any scene not listed leaves the board. Scene 0 builds the game, 5 and 6 start offline
		// play, 10, 11 and 19 start net play, 30 asks the server to start, and 90 and 99 report
		// errors.
		switch (nScene) {
		default:
			clearMemory();
			App.returnState();
			MainActivity.theMainActivity.ShowInterstitial();
			break;
		case 0:
			_prepare(g);
			break;
		case 1:
			break;
		case 5:
			if (App.nParam == -1)
				App.nParam = 0;
			nScene = 6;
			break;
		case 6:
			initVariables(0);
			ctrlBoard.UpdatePosition(true);
			resetRecord();
			nState = BOARD_GOGOGO;
			break;
		case 10:
			nScene = 20;
			// Local players announce opening 0 and wait in scene 20 until onSetOpening moves on.
			netgame.SetOpening(0);
			break;
		case 11:
			nScene = 20;
			netgame.SetOpening(0);
			break;
		case 19:
			nScene = 20;
			// An onlooker asks for the game record, and the data handler moves to scene 31, which
			// replays it.
			preGogogo();
			netgame.getNL().registerAckDataHandler(
					new MSNetwork.AckStreamHandler() {

						@Override
						public void on(DataInputStream dis, int nLen)
								throws IOException {
							nScene = BOARD_PREPARE + 31;
						}
					});
			netgame.RequestRecord();
			break;
		case 20:
			GameView.showWaitCursor(true);
			break;
		case 30:
			// Sent only while nAniTicker is 0. The handler unregisters itself and maps the result:
			// 0 starts play through scene 80, -2 leaves through the default branch, and -1, -3 and
			// -4 show a message and go to scene 99.
			if (nAniTicker == 0 && player1.isNetLocal()) {
				netgame.getNL().registerAckUpdateDataHandler(
						new MSNetwork.AckResult() {
							@Override
							public void on(int nResult) {
								netgame.getNL().registerAckUpdateDataHandler(
										null);
								switch (nResult) {
								case -2:
									nScene = 999;
									break;
								case -3:
									App.strRData[0] = GameView
											.getString(R.string.board_rdy_notReady);
									nScene = 99;
									break;
								case -4:
									App.strRData[0] = GameView
											.getString(R.string.board_rdy_notmatchLC);
									nScene = 99;
									break;
								case -1:
									App.strRData[0] = GameView
											.getString(R.string.board_rdy_opponentGone);
									nScene = 99;
									break;
								case 0:
									nScene = BOARD_PREPARE + 80;
									break;
								}
							}
						});
				netgame.getNL().ReqUpdateData(MSNetwork.TYPE_GAMESTART, 0, 0, null);
			}
			break;
		case 31:
			// A winner already set means the game ended before it was joined.
			if (_winner != null) {
				App.strRData[0] = GameView.getString(R.string.board_rdy_nogame);
				nScene = 99;
				break;
			}
			nState = BOARD_GOGOGO;
			break;
		case 80:
		case 81:
			preGogogo();
			nState = BOARD_GOGOGO;
			break;
		case 90:
			App.strRData[0] = GameView.getString(R.string.board_err_GameStop);
			nScene = 99;
			break;
		case 99:
			clearMemory();
			App.returnState();
			App.LoadQuestion(1004);
			break;
		}
	}

	long tResend = 0;
	int _nMove = 0, _fLastMove = 0;

	/**
	 * Fresh board, record and clock for the side to move. An onlooker sends its chat prefix with
	 * no text, which parseChat shows as a new onlooker. The owner of player1 sends its version.
	 */
	void preGogogo() {
		initBoard();
		ctrlBoard.UpdatePosition(true);
		resetRecord();

		thinkingPlayer.startThinking(true);
		if (player1.isNetRemote())
			netgame.getNL().ReqTalkAll(strChatName);
		if (player1.isNetLocal()) {
			playerinfo1.nClientVersion = WJC3_CLIENT_VERSION;
			netgame.SetVersion(WJC3_CLIENT_VERSION);
		}
	}

	/**
	 * Returns a talk sequence base: 0 when the opponent has won more than 1.5 times its losses, 6
	 * when it lost more than 1.5 times its wins or our rank is over 1.5 times its rank, and
	 * otherwise 2 with no games and 4 with some. Example: 7 wins and 4 losses gives 4*3/2 = 6 < 7,
	 * so the result is 0.
	 */
	int getHelloType(s_player op, s_player my) {
		if (op.vsWin > op.vsLose * 3 / 2)
			return 0;
		if (op.vsLose > op.vsWin * 3 / 2 || my.nRankPoint > op.nRankPoint * 3f / 2)
			return 6;
		return op.vsWin + op.vsLose == 0 ? 2 : 4;
	}

	void PopupTalk(s_player talker, String strText) {
		if (!CCC4.bTalk)
			return;
		// Children are created on first use with ids 100 for the face, 101 for the text and 102
		// for a dialog-sized button that closes the popup. The height follows the text and is at
		// least 50.
		CtrlBase ctrl = dlgTalk.getChildByID(100);
		Image imgTalker = BattleNet.imgFaces.loadCachedImage(talker.idDB);
		if (ctrl != null)
			((CtrlStatic) ctrl).imgStatic = imgTalker;
		else
			dlgTalk.addChild(new CtrlStatic(imgTalker, null), true)
					.setProperty(true, true).setBounds(5, 5, 40, 40)
					.setID(100).bDisabled = true;
		CtrlRichTextBox ctrlPopup = (CtrlRichTextBox) dlgTalk
				.getChildByID(101);
		if (ctrlPopup == null) {
			ctrlPopup = new CtrlRichTextBox(true, 238);
			dlgTalk.addChild(ctrlPopup, true).setBounds(50, 5, 265, 40)
					.setID(101).bDisabled = true;
			ctrlPopup.setText(strText);
			ctrlPopup.setDefaultColor(0xFFFFFF, -1);
		}
		else
			ctrlPopup.setText(strText);
		ctrlPopup.AutoExpandHeight();

		CtrlBase ctrl1 = dlgTalk.getChildByID(102);
		if (ctrl1 == null) {
			ctrl1 = new CtrlButton(0, 0, 320, 50)
					.registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							dlgTalk.setVisible(false);
							dlg.invalidate();
						}
					}).setID(102);
			dlgTalk.addChild(ctrl1);
		}
		dlgTalk.height = Math.max(50, ctrlPopup.y + ctrlPopup.height + 5);
		ctrl1.setBounds(0, 0, dlgTalk.width, dlgTalk.height);
		dlgTalk.align(GameView.cx, GameView.cy, 3);

		dlgTalk.setVisible(true);
	}

	void closePopupTalk() {
		if (dlgTalk != null)
			dlgTalk.setVisible(false);
	}

	void EOG(Graphics g) {
		// Scene 0 stops both sides and clocks. Scene 10 asks the training question or leaves.
		// Scene 11 acts on the answer: 0 starts a new game, 1 leaves, and anything else returns to
		// play.
		switch (nScene) {
		case 0:
			ctrlBoard.enableSide(true, false);
			ctrlBoard.enableSide(false, false);
			thinkingPlayer.startThinking(false);
			waitingPlayer.startThinking(false);
			nScene = 10;
			closePopupTalk();
			break;
		case 10:
			if (bTrainMode) {
				App.strRData[0] = player2.strName;
				App.strRData[1] = "";
				// The record tab's nSelect counts unsaved changes: addRecord sets it to -1 and a
				// save sets it to 0, so any nonzero value marks the game as modified.
				if (ctrlTab.getTab(TAB_RECORD).nSelect != 0)
					App.strRData[1] = GameView.getString(R.string.board_modified);
				App.LoadQuestion(10);
				nScene = 11;
			}
			else
				resetState(BOARD_AFTERTALK);
			break;
		case 11:
			switch (App.nParam) {
			case 0:
				clearMemory();
				nState = BOARD_PREPARE;
				break;
			case 1:
				resetState(BOARD_AFTERTALK);
				break;
			default:
				nState = BOARD_GOGOGO;
				break;
			}
			MainActivity.theMainActivity.ShowInterstitial();
			break;
		case 999:
			resetState(BOARD_AFTERTALK);
			break;
		}
	}

	void AfterTalk(Graphics g) {
		App.MidiStop();
		clearMemory();
		App.returnState();
		MainActivity.theMainActivity.ShowInterstitial();
	}

	void _prepare(Graphics g) {
		// Builds a new state, AI and UI for one game. It runs once as Prepare scene 0 and finishes
		// by choosing the next Prepare scene.
		App.nParam = 0;
		GameView.ResetWindow();

		mapNetName.clear();
		MainActivity.theMainActivity.prepareNextInterstitialAds();
		CtrlPlayerInfo.bPaused = false;
		png.releaseAllImage();
		if (bChess) {
			mainState = new State_C();
			mainAI = new Ai_c();
		}
		else {
			mainState = new State_J();
			mainAI = new Ai_j();
		}
		mainAI.st = mainState;
		if (ctrlBoard == null) {
			ctrlBoard = new CtrlBoard(eventHandler);
			ctrlBoard.setBounds(0, 0, 310, 320);
		}
		ctrlBoard.bChess = bChess;
		ctrlBoard.setState(mainState);
		ctrlBoard.setAi(mainAI);
		ctrlBoard.setBoardState(0);

		loadImage();
		// Offline, two-player mode always starts as side true and training follows the first-move
		// option. In net games player1 gets side true when the opponent has more rank points, and
		// a tie is broken by the lower idDB.
		if (bTrainMode || player2 == null || player1 == null) {
			if (bVSMode)
				bMySide = true;
			else
				bMySide = CCC4.bDoFirst;
		}
		else if (player2.nRankPoint == player1.nRankPoint)
			bMySide = player2.idDB < player1.idDB;
		else
			bMySide = player2.nRankPoint > player1.nRankPoint;
		if (netgame == null)
			initVariables(0);
		playerinfo1 = new CtrlPlayerInfo(player1, ctrlBoard, bMySide) {
			@Override
			void onResume() {
				// Resuming a paused panel goes back to scene 3, which re-enables the side to move.
				super.onResume();
				nScene = BOARD_PREPARE + 3;
				CtrlPlayerInfo.bPaused = false;
			}
		};
		playerinfo2 = new CtrlPlayerInfo(player2, ctrlBoard, !bMySide) {
			@Override
			void onResume() {
				super.onResume();
				nScene = BOARD_PREPARE + 3;
				CtrlPlayerInfo.bPaused = false;
			}
		};
		playerinfo2.bTourMode = playerinfo1.bTourMode = !bTrainMode;
		// Side true moves first.
		if (playerinfo1.bSide) {
			thinkingPlayer = playerinfo1;
			waitingPlayer = playerinfo2;
		}
		else {
			thinkingPlayer = playerinfo2;
			waitingPlayer = playerinfo1;
		}
		if (ctrlTab == null) {
			ctrlTab = new CtrlTab() {
				@Override
				public boolean OnSelChange(int nNewSelect) {
					// Selecting a tab clears its unread counter, except on the record tab, whose
					// nSelect holds the unsaved-change count. The menu is then rebuilt for the new
					// tab.
					if (super.OnSelChange(nNewSelect)) {
						if (nSelect != 1)
							getTab(nSelect).nSelect = 0;
					}
					resetActionMenu();
					return true;
				}
			};
			ctrlTab.setBounds(320, 60, GameView.ASW - 330,
					GameView.ASH - 65);
			ctrlTab.imgBasePattern = png.prepareImages(0, 19);
			if (myTour != null) {
				addTalk(GameView.getString(R.string.board_fmt_incomming,
						player1.strName));
				addTalk(GameView.getString(R.string.board_fmt_incomming,
						player2.strName));
			}
		}
		configureScreen();
		addPlayerTab();
		addRecordTab();
		addChatTab();
		ctrlBoard.setRecord(ctrlRecord);
		resetActionMenu();

		if (myTour != null) {
			playerinfo1.setTimeParam(myTour.nTourLimitTime, myTour.nTourMaxExtend);
			playerinfo2.setTimeParam(myTour.nTourLimitTime, myTour.nTourMaxExtend);

			GameView.AddHelpMessage(GameView.getString(R.string.bn_fmt_TimeLimit,
					myTour.nTourLimitTime / 1000 / 60));
			GameView.AddHelpMessage(GameView.getString(R.string.bn_fmt_30sec,
					myTour.nTourMaxExtend));

			String strMsg = player1.strName + "(" + (int) player1.nRankPoint + ")"
					+ " vs " + player2.strName + "(" + (int) player2.nRankPoint
					+ ")";
			addRecord(strMsg, true);
			addTalk(GameView.getString(R.string.board_nfy_GameInfo, strMsg,
					myTour.nTourLimitTime / 1000 / 60, myTour.nTourMaxExtend));
			App.nParam = 0;
			CtrlPlayerInfo.bPaused = false;
		}
		else
			addRecord(player1.strName + " vs " + player2.strName, true);
		if (!bChess)
			player1.bSetupAvailable = player2.bSetupAvailable = true;
		App.beginTransition();
		Misc.clear(g, App.nPattern, new RectF(0, 0, GameView.ASW, GameView.ASH), false);
		dlg.removeChildren();
		ctrlBoard.redrawBoard();
		ctrlTab.redrawTab();
		dlg.addChild(ctrlBoard);
		dlg.addChild(cmdBar);
		dlg.addChild(ctrlTab);
		dlg.paint(g);
		App.endTransition();
		// Picks the first scene: 10 if the local player moves first, 11 if the local player waits,
		// 19 for an onlooker, and 5 for an offline game.
		if (thinkingPlayer.player.isNetLocal())
			nScene = 10;
		else if (waitingPlayer.player.isNetLocal())
			nScene = 11;
		else if (thinkingPlayer.player.isNetRemote())
			nScene = 19;
		else
			nScene = 5;
		// Drops requests queued during the previous game.
		stkNetScene.clear();
	}

	/**
	 * Help needs no running search, a local player to move and that side enabled. It uses the
	 * configured tutor or, failing that, the first valid tutor in the list.
	 */
	boolean CheckHelpAvailable() {
		boolean bResult = false;

		if (workThread != null)
			GameView.showBriefMsg(R.string.board_Thinking);
		else if (!thinkingPlayer.player.isNetLocal()
				&& !thinkingPlayer.player.isLocal())
			GameView.showBriefMsg(R.string.board_OnlyYourTurn);
		else if (!ctrlBoard.isEnabled(thinkingPlayer.bSide))
			GameView.showBriefMsg(R.string.board_rdy_nogame);
		else {
			NetItemInfoList tutors = CCC4.itemDRMs.ByCode(
					bChess ? "tutor/chess" : "tutor/janggi", true);
			int idTutor = App.nTutorType[bChess ? 0 : 1];
			tutor = tutors.getByIDDB(idTutor);
			if (tutor == null || !tutor.isValidDRM()) {
				for (NetItemInfo e : tutors)
					if (e.isValidDRM()) {
						tutor = e;
						bResult = true;
						break;
					}
				if (!bResult)
					GameView.showBriefMsg(R.string.board_NoMentor);
			}
			else
				bResult = true;
		}
		return bResult;
	}

	public void doAIHelp() {
		if (!CheckHelpAvailable())
			return;

		// The tutor searches copies of the AI and state, so the live game is not touched.
		ctrlBoard.nAIHelpedTurn = ctrlBoard.nAIRecommendMove = -1;
		tutorAI = mainAI.getCopy();
		tutorAI.loadTP(tutor.idDB);

		tutorState = mainState.getCopy();
		tutorAI.st = tutorState;
		tDrawn = 0;
		dlgAdvice.setVisible(true);
		new Thread(this) {
			@Override
			public void run() {
				tutorAI.AI_PARAM_LEVEL = tutor.getParam(0);
				tutorAI.AI_PARAM_AT = tutor.getParam(1);
				tutorAI.AI_PARAM_DF = tutor.getParam(2);
				int ai_max_bonus = tutor.getParam(3) / 50;
				tutorAI.AI_PARAM_MT = ai_max_bonus;
				tutorAI.AI_PARAM_ER = 0;
				tutorAI.ui = null;
				tTurnUsed = System.currentTimeMillis();

				// A tutor level of 0 is treated as 65; the depth is then derived the same way as
				// in run().
				int playerAI = tutorAI.AI_PARAM_LEVEL;
				if (playerAI == 0)
					tutorAI.AI_PARAM_LEVEL = playerAI = 65;
				int ai_avg = playerAI / 25, ai_max = playerAI % 25;
				int score = 0;

				switch (ai_avg) {
				case 0:
					ai_max = ai_max / 5;
					break;
				case 1:
					ai_max = ai_max / 5 + 1;
					break;
				case 2:
					ai_max = ai_max / 5 + 2;
					break;
				case 3:
					ai_max = ai_max / 5 + 4;
					break;
				case 4:
					ai_max = 8;
					break;
				}
				ai_max += ai_max_bonus;
				try {
					score = tutorAI.findBestMove(thinkingPlayer.bSide, ai_avg, ai_max);
				} catch (RuntimeException e) {
					tTurnUsed = 0L;
				}
				// Busy-waits so the overlay stays up at least MIN_THINKING_TIME after the search
				// started.
				while ((System.currentTimeMillis() - tTurnUsed) < MIN_THINKING_TIME)
					Thread.yield();

				// The cancel button stops the tutor, which sets bThreadStop; the advice is applied
				// only if the search was not stopped, and is tied to the current record position.
				if (tutorAI.bThreadStop == false) {
					ctrlBoard.nAIHelpedTurn = ctrlRecord.nRecordPosition;
					ctrlBoard.nAIRecommendMove = tutorAI.selectOneMove();
					tutorAI.saveTP();
					if (ctrlBoard.nAIRecommendMove == Ai.NULL_MOVE)
						GameView.showBriefMsg(R.string.board_NoMove);
					// A score within 20 of AI_MAX means a forced mate, and half of the remaining
					// distance is reported; e.g. AI_MAX - 6 reports 3.
					if (score > Ai.AI_MAX - 20)
						doMateWarning((Ai.AI_MAX - score) / 2, true);
				}
				ctrlBoard.invalidate();
				dlgAdvice.setVisible(false);
			}
		}.start();
	}

	/**
	 * Paints the overlay every frame and forces a repaint of it and the board every 250 ms so the
	 * caption keeps moving.
	 */
	void showTutor(Graphics g) {
		long tNow = System.currentTimeMillis();
		if (ctrlBoard.isInvalidated())
			dlgAdvice.invalidate();
		dlgAdvice.paint(g);
		if (tNow > tDrawn + 250) {
			dlgAdvice.invalidate();
			ctrlBoard.invalidate();
			tDrawn = tNow;
		}
	}

	@Override
	public void run() {
		int playerAI = player2.ai;
		int ai_avg = 0, ai_max = 0;
		int ai_max_bonus = 0;
		mainAI.set_ai_param(player2);
		mainAI.loadTP(player2.ai / 25);
		mainAI.ui = this;
		tTurnUsed = 0L;
		if (!bTrainMode && playerinfo2.getTimeLeft() < 60000)
			playerAI = playerAI * 4 / 5;
		ai_avg = playerAI / 25;
		ai_max = playerAI % 25;
		switch (ai_avg) {
		case 0:
			ai_max = ai_max / 5;
			break;
		case 1:
			ai_max = ai_max / 5 + 1;
			break;
		case 2:
			ai_max = ai_max / 5 + 2;
			break;
		case 3:
			ai_max = ai_max / 5 + 4;
			break;
		case 4:
			ai_max = 8;
			break;
		}
		mainAI.nProgress = 0;
		mainAI.nProgressTotal = 100;
		ai_max += ai_max_bonus;
		nNextScore = mainAI.findBestMove(thinkingPlayer.bSide, ai_avg, ai_max);
		mainAI.ui = null;
		// Scene 502 applies the result on the frame loop. workThread is cleared last so scene 500
		// cannot start a second search first.
		nScene = 502;
		thinkingPlayer.startThinking(false);
		mainAI.saveTP();
		mainAI.nProgress = 100;
		mainAI.nProgressTotal = 100;
		workThread = null;
	}

	void addRecord(String strMsg, boolean bNew) {
		CtrlRecordList list = (CtrlRecordList) ctrlTab.getTab(TAB_RECORD)
				.getChildByIndex(0);
		list.addMessage(strMsg, bNew);
		list.setSelect(-1);
	}

	/**
	 * Adds a move row and marks the record as unsaved. For janggi, a move for which
	 * mainState.reset returns true replaces the board; the board is redrawn, the mover loses its
	 * setup right and the new position is stored on that row for later browsing.
	 */
	void addRecord(boolean bSide, int oneMove) {
		String strMove = mainState.MoveToString(oneMove);
		CtrlRecordList list = (CtrlRecordList) ctrlTab.getTab(TAB_RECORD)
				.getChildByIndex(0);
		ctrlTab.getTab(TAB_RECORD).nSelect = -1;
		list.addRecord(bSide, oneMove, strMove);
		list.setSelect(-1);

		if (!bChess && mainState.reset(oneMove)) {
			ctrlBoard.setBoardState(0);
			ctrlBoard.UpdatePosition(false);
			if (waitingPlayer.bSide == bSide)
				waitingPlayer.player.bSetupAvailable = false;
			else
				thinkingPlayer.player.bSetupAvailable = false;
			list.storeBoard(list.nSelect, mainState.U);
		}
	}

	/**
	 * Steps half-moves forward by replaying recorded moves or backward by popping AI moves, and
	 * sets batch mode for jumps of more than 2. Example: from 4 to 1, d = -3 pops three moves.
	 */
	void goMovePosition(int nMoveRecordPosition) {
		int d = nMoveRecordPosition - ctrlRecord.nRecordPosition;
		if (Math.abs(d) > 2)
			ctrlBoard.bBatchMode = true;
		while (d != 0) {
			if (d > 0) {
				int move = ctrlRecord.getNextValidMove();
				if (move != 0) {
					if (!bChess && mainState.reset(move))
						mainAI.getState();
					mainAI.doMoveExt(move);
				}
				d--;
			}
			if (d < 0) {
				if (mainAI.popMove())
					ctrlRecord.nRecordPosition--;
				d++;
			}
			// Setup rights are read from the row for position/2; e.g. position 5 reads row 2.
			updateSetupFromRecord(ctrlRecord.nRecordPosition / 2);
		}
		ctrlBoard.UpdatePosition(ctrlBoard.bBatchMode);
		if (nScene != 51)
			nScene = BOARD_PREPARE + 3;
	}

	/**
	 * When another tab is showing, the talk tab's nSelect counts unread lines.
	 */
	void addTalk(String strMsg) {
		if (ctrlTab == null)
			return;
		CtrlBase tab = ctrlTab.getTab(TAB_TALK);
		if (tab == null)
			return;
		CtrlRichTextBox box = (CtrlRichTextBox) tab.getChildByIndex(0);
		if (ctrlTab.nSelect != TAB_TALK) {
			ctrlTab.getTab(TAB_TALK).nSelect++;
			ctrlTab.invalidate();
		}
		box.addString(strMsg);
		box.move2End();
	}

	synchronized void Gogogo(Graphics g) {
		// Frame handler during play. Scene 1 idles and takes queued requests, 3 starts a turn, 7
		// waits for the board to settle, 99 decides who acts, 500 to 502 run the AI, and scenes
		// from 980 up handle game-end dialogs.
		boolean bSideEnd;
		switch (nScene) {
		default:
			break;
		case 0:
			if (!bTrainMode && ((player1.nPosition & 0xf0) >> 4) >= 2)
				App.playMMFRaw(bChess ? R.raw.misc04 : R.raw.misc03, true);
			else
				App.playMMFRaw(bChess ? R.raw.misc02 : R.raw.misc01, true);

			dlg.removeChildren();
			dlg.addChild(ctrlBoard);
			dlg.addChild(cmdBar);
			dlg.addChild(ctrlTab);
			ctrlBoard.redrawBoard();
			ctrlTab.redrawTab();
			ctrlTab.selectTab(TAB_INFO);
			Misc.clear(g, App.nPattern, new RectF(0, 0, GameView.ASW, GameView.ASH), false);
			dlg.invalidate();
			dlg.paint(g);
			nScene = BOARD_PREPARE + 3;
			break;
		case 1:
			if (!stkNetScene.isEmpty())
				nScene = stkNetScene.pop();
			else {
				if (netgame != null && nScene == 1) {
					// Claims a timeout win once the grace time has passed, but only if the
					// thinking player's clock really has run out.
					if (tForcedTimeoutWin > 0
							&& tForcedTimeoutWin < System.currentTimeMillis()) {
						tForcedTimeoutWin = -1;
						if (thinkingPlayer.isTimeouted()) {
							nScene = 983;
							_loser = thinkingPlayer.player;
							_winner = waitingPlayer.player;
						}
					}
					else if (thinkingPlayer.nClientVersion > 0
							&& thinkingPlayer.player.isNetRemote()
							&& waitingPlayer.player.isNetLocal() && _nMove != -1) {
						// While the remote opponent has not acknowledged (its clock is not
						// running), the last update is resent every second.
						if (!thinkingPlayer.bElapse
								&& tResend < System.currentTimeMillis()) {
							tResend = System.currentTimeMillis() + 1000;
							netgame.Update(_nMove, _fLastMove);
						}
					}
				}
				dlg.paint(g);
			}
			break;
		case 2:
			endTurn();
			nScene = 7;
			break;
		case 3:
			nScene = 7;
			ctrlBoard.strMsg = null;
			ctrlBoard.fLastMove = 0;

			// Only a local or net-local side gets input.
			ctrlBoard.enableSide(thinkingPlayer.bSide, thinkingPlayer.player.isLocal()
					|| thinkingPlayer.player.isNetLocal());
			ctrlBoard.enableSide(!thinkingPlayer.bSide, false);

			// Record position parity tells who moved last: odd means side true. If that equals the
			// thinking side, it has already moved and the turn passes; e.g. position 3 with side
			// true thinking calls endTurn.
			int _pos = Math.max(0, ctrlRecord.nRecordPosition);
			bSideEnd = ((_pos & 1) == 1);

			if (bSideEnd == thinkingPlayer.bSide)
				endTurn();
			break;
		case 4:
			nScene = BOARD_PREPARE + 41;
			App.doRecordSaveLoad(true, ctrlRecord);
			break;
		case 5:
			nScene = BOARD_PREPARE + 51;
			App.doRecordSaveLoad(false, ctrlRecord);
			break;
		case 6:
			nScene = 7;
			// With no move from the AI, chess ends in a draw (question 29) and janggi passes the
			// turn (question 13).
			if (nextMove == 0 || nextMove == Ai.NULL_MOVE) {
				if (bChess) {
					ctrlBoard.fLastMove = Ai.NULL_MOVE;
					stopGame(1);
					App.LoadQuestion(29);
					nScene = 1;
				}
				else {
					ctrlBoard.fLastMove = Ai.NULL_MOVE;
					App.strRData[0] = thinkingPlayer.player.strName;
					App.LoadQuestion(13);
					nScene = 2;
				}
				break;
			}
			ctrlBoard.registerAutomatedMove(nextMove, false);
			break;
		case 7:
			dlg.paint(g);
			if (ctrlBoard.bPositionUpdated) {
				// In offline two-player mode the board is flipped to face the side about to move.
				if (bVSMode && netgame == null) {
					mainState.setReverseMode(bSideEnd = !thinkingPlayer.bSide);
					ctrlBoard.UpdatePosition(true);
					ctrlBoard.redrawBoard();
				}
				nScene = 99;
			}
			break;
		case 8:
			// Toggles edit mode. Training asks question 40 first when there are unsaved changes,
			// and scene 800 acts on the answer.
			if (!bTrainMode)
				nScene = 99;
			else {
				if (ctrlTab.getTab(TAB_RECORD).nSelect != 0
						&& !ctrlBoard.isEdit())
					App.LoadQuestion(40);
				else
					App.nParam = 0;
				nScene = 800;
			}
			break;
		case 9:
			// Passing is refused while the record shows check.
			if (ctrlRecord.wasChecked()) {
				doSpeech(GameView.getString(R.string.board_nfy_quitmate), Locale
						.getDefault(), true);
				nScene = 7;
				break;
			}
			App.LoadQuestion(12);
			nScene = 91;
			break;
		case 31:
			nScene = 99;
			// Replays the received record to its end; the flag lets selection through even in
			// tournaments.
			ctrlRecord.bOnLoadOperation = true;
			ctrlRecord.nRecordPosition = 0;
			ctrlRecord.OnSelChange(ctrlRecord.line.size() - 1);
			ctrlRecord.bOnLoadOperation = false;
			break;
		case 41:
			nScene = 99;
			if (App.nParam == 0)
				ctrlTab.getTab(TAB_RECORD).nSelect = 0;
			break;
		case 42:
			mainState.reset(0, 0);
			for (int i = 0; i < 31; ++i)
				mainState._getUnit(i);
			mainState.revive(15);
			ctrlBoard.UpdatePosition(true);
			nScene = 99;
			break;
		case 51:
			// After a load, clocks are removed, the record tab is marked as modified and the board
			// jumps to the last row.
			if (App.nParam == 0) {
				ctrlTab.selectTab(TAB_RECORD);
				ctrlTab.getTab(TAB_RECORD).nSelect = 10;
				ctrlTab.invalidate();
				ctrlBoard.nAIHelpedTurn = -1;
				playerinfo1.setTimeParam(0, 0);
				playerinfo2.setTimeParam(0, 0);
				ctrlRecord.OnSelChange(ctrlRecord.getSize() - 1);
				ctrlRecord.ensureVisible(ctrlRecord.getSize() - 1, true);
			}
			nScene = App.nParam == 0 ? BOARD_PREPARE + 3 : 99;
			break;
		case 52:
			// With no valid next move, stepping forward does nothing.
			if (!ctrlRecord.isValidPosition(ctrlRecord.nRecordPosition)) {
				nScene = 1;
				break;
			}
			ctrlRecord.setSelectAsPosition();
			goMovePosition(ctrlRecord.nRecordPosition + 1);

			_pos = Math.max(0, ctrlRecord.nRecordPosition);
			bSideEnd = ((_pos & 1) == 1);

			if (bSideEnd == thinkingPlayer.bSide)
				endTurn();
			pauseAIControl();
			nScene = BOARD_PREPARE + 3;
			break;
		case 61:
			ctrlBoard.fLastMove = NetNextMove;
			if (NetNextMove != Ai.NULL_MOVE) {
				ctrlBoard.registerAutomatedMove(NetNextMove, true);
				nScene = 7;
			}
			else {
				ctrlBoard.setBoardMessage(GameView.getString(
						R.string.board_fmt_turnover, thinkingPlayer.player.strName),
						true);
				nScene = 2;
			}
			break;
		case 91:
			nScene = 7;
			// Answer 0 to question 12 passes the turn with a null move.
			if (App.nParam == 0) {
				ctrlBoard.fLastMove = Ai.NULL_MOVE;
				endTurn();
			}
			break;
		case 99:
			dlg.invalidate();
			dlg.paint(g);
			// isThereEvent handles mate, passes and draws, and both clocks stop while its dialog
			// is up.
			if (isThereEvent()) {
				playerinfo1.startThinking(false);
				playerinfo2.startThinking(false);
				return;
			}
			if (thinkingPlayer != null
					&& (ctrlBoard.isNormal() || ctrlBoard.isPositioning())) {
				switch (thinkingPlayer.player.getPlayerType()) {
				case 0:
				case 2:
					ctrlBoard.enableSide(thinkingPlayer.bSide, true);
					if (thinkingPlayer.player.bSetupAvailable) {
						ctrlBoard.setBoardState(4);
						resetActionMenu();
					}
					else if (!ctrlBoard.isNormal())
						ctrlBoard.setBoardState(0);
					break;
				// An AI side in setup phase gets board state 4 and waits in scene 1. A paused AI
				// keeps its side disabled while its clock runs. Otherwise scene 500 starts the
				// search.
				case 1:
					if (thinkingPlayer.player.bSetupAvailable) {
						ctrlBoard.enableSide(thinkingPlayer.bSide, true);
						ctrlBoard.setBoardState(4);
						resetActionMenu();
						nScene = 1;
						return;
					}
					else if (CtrlPlayerInfo.bPaused) {
						ctrlBoard.enableSide(thinkingPlayer.bSide, false);
						thinkingPlayer.startThinking(true);
					}
					else {
						nScene = 500;
						return;
					}
					break;
				case 3:
					if (thinkingPlayer.player.bSetupAvailable) {
						ctrlBoard.setBoardState(4);
						resetActionMenu();
					}
					break;
				}
			}
			nScene = 1;
			break;
		case 300:
			App.LoadQuestion(22);
			nScene = 301;
			break;
		case 301:
			nScene = BOARD_EOG;
			// Clears the 0x70000 bits of the last move, sets MV_PROMOTE and stores the chosen
			// piece from upgradeLastPawn shifted left by 8, then refreshes the move lists.
			ctrlBoard.fLastMove = (ctrlBoard.fLastMove & ~0x70000 | State.MV_PROMOTE)
					| (((Ai_c) mainAI).upgradeLastPawn(App.nParam) << 8);
			mainAI.recalcMove(bMySide);
			mainState.updateInfo();
			ctrlBoard.UpdatePosition(false);
			break;
		case 500:
			ctrlBoard.paint(g);
			// The search starts only after the board has settled and no search is running;
			// two-player mode never starts one.
			if (ctrlBoard.bPositionUpdated && workThread == null && !bVSMode) {
				workThread = new Thread(this);
				nScene = 501;
				workThread.setPriority(Thread.MAX_PRIORITY);
				workThread.start();
			}
			break;
		case 501:
			if (thinkingPlayer != null && thinkingPlayer.elapsed())
				dlg.paint(g);
			break;
		case 502:
			mainAI.nProgressTotal = 0;
			mainAI.ui = null;
			mainAI.saveTP();
			// A score at or below -AI_MAX means the AI is lost. It passes; if its king is then
			// safe it resigns through question 26 and scene 996, otherwise it is mated and the
			// game ends.
			if (nNextScore <= -Ai.AI_MAX) {
				mainAI.doMove(Ai.NULL_MOVE);
				if (mainAI.isKingSafe(bSideEnd = thinkingPlayer.bSide)) {
					App.strRData[0] = thinkingPlayer.player.strName;
					App.LoadQuestion(26);
					nScene = 996;
				}
				else {
					App.strRData[0] = waitingPlayer.player.strName;
					_winner = waitingPlayer.player;
					_loser = thinkingPlayer.player;
					nState = BOARD_EOG;
				}
				break;
			}
			nextMove = mainAI.selectOneMove();
			// The high 16 bits of the move carry a rate and the low 16 bits the move itself.
			nCheckMateRate = (nextMove >> 16);
			if (nNextScore > Ai.AI_MAX - 20) {
				nCheckMateWarning = Ai.AI_MAX - nNextScore;
				nCheckMateRate = 100;
			}
			else
				nCheckMateWarning = -1;
			nextMove &= 0xffff;
			mainAI.set_ai_param(null);
			// Offline rated games only: when both sides can still win, the expected score trails,
			// the AI is at least a third of BASESCORE behind and 40 or more moves are played, it
			// resigns if App.getRnd exceeds player2.mt. The range is 50 when it has more wins than
			// losses against this player, otherwise 100.
			if (!bTrainMode && mainAI.canWin(bMySide)
					&& mainAI.canWin(!bMySide)
					&& mainAI.nExpectedScore < mainState.getScore(!bMySide)
					&& ctrlBoard.calcScore(bSideEnd = !bMySide) <= ctrlBoard
							.calcScore(bMySide) - mainState.BASESCORE / 3
					&& mainAI.getTotalMoves() >= 40) {
				if (App.getRnd(player2.vsWin > player2.vsLose ? 50 : 100) > player2.mt) {
					nScene = 996;
					break;
				}
			}
			nScene = 6;
			break;
		case 800:
			// Leaving edit mode stores the board as entry 0 and reloads the AI before scene 3.
			// Entering it clears the record, enables both sides, stops the clocks and sets board
			// state 1.
			if (App.nParam != 0)
				nScene = 99;
			else if (ctrlBoard.isEdit()) {
				nScene = 3;
				ctrlBoard.setBoardState(0);
				ctrlRecord.storeBoard(0, mainState.U);
				mainAI.getState();
				mainAI.reset();
			}
			else {
				mainAI.reset();
				ctrlRecord.removeAll();
				ctrlRecord.addMessage(
						GameView.getString(R.string.board_Edited), true);
				ctrlRecord.ensureVisible(0, true);
				ctrlBoard.enableSide(true, true);
				ctrlBoard.enableSide(false, true);
				playerinfo1.startThinking(false);
				playerinfo2.startThinking(false);
				ctrlBoard.setBoardState(1);
				nScene = 99;
			}
			resetActionMenu();
			break;
		case 980:
			nScene = 1;
			App.strRData[0] = player2.strName;
			App.strRData[1] = "";
			if (ctrlTab.getTab(TAB_RECORD).nSelect != 0)
				App.strRData[1] = GameView.getString(R.string.board_modified);
			App.LoadQuestion(10, new MSEventHandler() {
				@Override
				public void onResult(int nResult) {
					// Answer 0 starts a new game and 1 leaves the board.
					switch (nResult) {
					case 0:
						clearMemory();
						nState = BOARD_PREPARE;
						MainActivity.theMainActivity.ShowInterstitial();
						break;
					case 1:
						clearMemory();
						App.returnState();
						MainActivity.theMainActivity.ShowInterstitial();
						break;
					}
				}
			});
			break;
		case 983:
			nScene = 99;
			EOG_ByTimeout();
			break;
		case 984:
			nScene = 99;
			ctrlBoard.setBoardMessage(
					GameView.getString(R.string.board_fmt_giveup, _loser.strName),
					true);
			addTalk("&F12&&h34&&v38&&g222&"
					+ GameView.getString(R.string.board_fmt_giveup, _loser.strName)
					+ "&F16&&n&");
			stopGame(_winner);
			resetActionMenu();
			break;
		case 985:
			nScene = 99;
			stopGame(1);
			resetActionMenu();
			break;
		case 986:
			nScene = 99;
			App.LoadQuestion(42, new MSEventHandler() {
				@Override
				public void onResult(int nResult) {
					if (nResult != 0)
						return;
					clearMemory();
					App.returnState();
					MainActivity.theMainActivity.ShowInterstitial();
				}
			});
			break;
		case 987:
			nScene = 99;
			App.LoadQuestion(11, new MSEventHandler() {
				@Override
				public void onResult(int nResult) {
					if (netgame == null)
						return;
					// The conditions are checked again in the callback because the game may have
					// changed while the dialog was open.
					if (ctrlBoard.isNormal())
						return;
					if (player1 == null || !player1.isNetLocal())
						return;
					if (player2 == null || !player2.isNetRemote())
						return;
					switch (nResult) {
					case 0:
						netgame.RequestNewGame();
						break;
					case 1:
						clearMemory();
						App.returnState();
						MainActivity.theMainActivity.ShowInterstitial();
						break;
					}
				}
			});
			break;
		case 988:
			nScene = 99;
			if (netgame == null)
				break;
			if (ctrlBoard.isNormal())
				break;
			if (player1 == null || !player1.isNetLocal())
				break;
			if (player2 == null || !player2.isNetRemote())
				break;
			App.strRData[0] = player2.strName;
			App.LoadQuestion(37, new MSEventHandler() {
				@Override
				public void onResult(int nResult) {
					if (netgame == null)
						return;
					if (ctrlBoard.isNormal())
						return;
					if (player1 == null || !player1.isNetLocal())
						return;
					if (player2 == null || !player2.isNetRemote())
						return;
					switch (nResult) {
					case 0:
						netgame.RestartGame(player1.idDB, player2.idDB);
						MainActivity.theMainActivity.ShowInterstitial();
						break;
					case 1:
					case 2:
						netgame.DeclineNewGame();
						if (nResult == 2) {
							clearMemory();
							App.returnState();
							MainActivity.theMainActivity.ShowInterstitial();
						}
						break;
					}
				}
			});
			nScene = 989;
			break;
		case 989:
			nScene = 99;
			break;
		case 990:
			nScene = 99;
			if (netgame == null)
				break;
			if (!ctrlBoard.isNormal())
				break;
			if (player1 == null || !player1.isNetLocal())
				break;
			if (player2 == null || !player2.isNetRemote())
				break;

			App.strRData[0] = player2.strName;
			App.LoadQuestion(27, new MSEventHandler() {
				@Override
				public void onResult(int nResult) {
					if (netgame == null)
						return;
					if (!ctrlBoard.isNormal())
						return;
					if (player1 == null || !player1.isNetLocal())
						return;
					if (player2 == null || !player2.isNetRemote())
						return;
					netgame.ReplyDraw(nResult == 0);
				}
			});
			break;
		case 992:
			nScene = 99;
			// After more than two draw requests only question 39 is shown and no request is sent.
			if (nDrawTry > 2)
				App.LoadQuestion(39);
			else {
				App.LoadQuestion(38, new MSEventHandler() {
					@Override
					public void onResult(int nResult) {
						if (nResult != 0)
							return;
						if (netgame == null)
							return;
						if (!ctrlBoard.isNormal())
							return;
						if (player1 == null || !player1.isNetLocal())
							return;
						if (player2 == null || !player2.isNetRemote())
							return;
						netgame.RequestDraw();
						nDrawTry++;
					}
				});
			}
			break;
		case 994:
			if (App.nParam == 0) {
				nScene = 998;
				break;
			}
			nScene = 99;
			break;
		case 995:
			nScene = 99;
			App.LoadQuestion(32, new MSEventHandler() {
				@Override
				public void onResult(int nResult) {
					if (nResult != 0)
						return;
					if (netgame == null)
						return;
					if (!ctrlBoard.isPlaying())
						return;
					if (player1 == null || !player1.isNetLocal())
						return;
					if (player2 == null || !player2.isNetRemote())
						return;
					netgame.Giveup(false);
				}
			});
			break;
		case 996:
			// The side to move loses, by resignation or by its own timeout, as chosen by the
			// caller.
			_winner = waitingPlayer.player;
			_loser = thinkingPlayer.player;
			stopGame(waitingPlayer.bSide ? 0 : 2);
			App.strRData[0] = thinkingPlayer.player.strName;
			App.LoadQuestion(26);
			nScene = 1;
			break;
		case 997:
			_winner = waitingPlayer.player;
			_loser = thinkingPlayer.player;
			stopGame(waitingPlayer.bSide ? 0 : 2);
			reserveTourGame();
			App.strRData[0] = thinkingPlayer.player.strName;
			App.LoadQuestion(24);
			nScene = 1;
			break;
		case 998:
			// Confirmed give-up. If no winner is set yet, the owner of player1 loses and notifies
			// the server; otherwise the side to move loses.
			if (App.nParam == 0) {
				if (_winner == null) {
					if (player1.isNetLocal()) {
						_winner = player2;
						_loser = player1;
						if (netgame != null)
							netgame.Giveup(false);
					}
					else {
						_winner = waitingPlayer.player;
						_loser = thinkingPlayer.player;
					}
				}
				nState = BOARD_EOG;
				break;
			}
			nScene = 1;
			break;
		case 999:
			callState(BOARD_SUBMENU);
			break;
		}
	}

	/**
	 * Stops the mover's clock, swaps the panels, adds the check flags and the record row for the
	 * move, sends it in net games and saves tournament clocks. The next clock starts here only for
	 * opponents with no reported version, otherwise onAckUpdated starts it.
	 */
	void endTurn() {
		int tElapsedSec = thinkingPlayer.startThinking(false);
		if (waitingPlayer.nClientVersion >= WJC3_CLIENT_VERSION)
			tElapsedSec = thinkingPlayer.getUsedSec();
		ctrlBoard.enableSide(thinkingPlayer.bSide, false);
		CtrlPlayerInfo tmp = thinkingPlayer;
		thinkingPlayer = waitingPlayer;
		waitingPlayer = tmp;

		if (ctrlBoard.fLastMove != 0) {
			ctrlBoard.fLastMove |= getCheckParam();
			performSpeechOnMove(ctrlBoard.fLastMove);
			addRecord(waitingPlayer.bSide, ctrlBoard.fLastMove);
			if (waitingPlayer.player.isNetLocal() && netgame != null) {
				// Packs seconds into the high 16 bits and the record position into the low 16, the
				// layout onUpdated unpacks; e.g. 12 seconds at position 7 gives 0x000C0007.
				int nMove = ((tElapsedSec & 0xffff) << 16)
						| (ctrlRecord.nRecordPosition & 0xffff);
				netgame.Update(nMove, ctrlBoard.fLastMove);
				_nMove = nMove;
				_fLastMove = ctrlBoard.fLastMove;
				// The first resend from scene 1 comes one second after the initial send.
				tResend = System.currentTimeMillis() + 1000;
			}
			reserveTourGame();
		}
		if (thinkingPlayer.nClientVersion == 0)
			thinkingPlayer.startThinking(true);
	}

	/**
	 * Saves both clocks for offline tournament games. Each half packs the extension count shifted
	 * left by 24 with the milliseconds left, with playerinfo2 in the high 32 bits; e.g. 2 and
	 * 90000 give 0x02015F90, a layout that holds while the time left is below 2^24 ms.
	 */
	void reserveTourGame() {
		if (myTour == null || netgame != null)
			return;
		long nExtend = (playerinfo1.nExtendLeft << 24) | Math.max(0, playerinfo1.getTimeLeft());
		long Linfo = nExtend;
		nExtend = (playerinfo2.nExtendLeft << 24) | Math.max(0, playerinfo2.getTimeLeft());
		Linfo |= (nExtend << 32);
		ctrlRecord.saveTempRecord(Linfo);
	}

	/**
	 * Does nothing once the game is closed; _loser and _winner must already be set.
	 */
	void EOG_ByTimeout() {
		if (ctrlRecord.isGameClosed())
			return;
		ctrlBoard.setBoardMessage(
				GameView.getString(R.string.board_fmt_timeout, _loser.strName),
				true);
		addTalk("&F12&&h34&&v38&&g222&"
				+ GameView.getString(R.string.board_fmt_timeout, _loser.strName)
				+ "&F16&&n&");
		stopGame(_winner);
		resetActionMenu();
	}

	/**
	 * Maps a winner to a result code by that panel's side; null means a draw.
	 */
	void stopGame(s_player winner) {
		if (winner == null)
			stopGame(1);
		else if (winner == playerinfo1.player)
			stopGame(playerinfo1.bSide ? 0 : 2);
		else
			stopGame(playerinfo2.bSide ? 0 : 2);
	}

	/**
	 * Runs only once per game because of isGameClosed. Net games auto-save when there are unsaved
	 * changes, and tournaments set board state 3 for a draw or 2 otherwise.
	 */
	void stopGame(int fResult) {
		if (ctrlRecord.isGameClosed())
			return;
		if (netgame != null && ctrlTab.getTab(TAB_RECORD).nSelect != 0)
			ctrlRecord.doAutoSave();
		ctrlBoard.enableSide(true, false);
		ctrlBoard.enableSide(false, false);
		playerinfo1.startThinking(false);
		playerinfo2.startThinking(false);
		if (myTour != null) {
			ctrlBoard.setBoardState(fResult == 1 ? 3 : 2);
			resetActionMenu();
		}
		String strMsg = "";
		int winnerID = 0;
		if (_winner != null)
			winnerID = _winner.idDB;
		switch (fResult) {
		case 0:
			strMsg = GameView.getString(R.string.board_fmt_Victory,
					mainState.getSideName(true));
			break;
		case 1:
			strMsg = GameView.getString(R.string.board_btn_Draw);
			winnerID = 0;
			break;
		case 2:
			strMsg = GameView.getString(R.string.board_fmt_Victory,
					mainState.getSideName(false));
			break;
		}
		strMsg = doSpeech(strMsg, Locale.getDefault(), false);
		ctrlRecord.closeGame();
		addRecord(strEndMsg[fResult] + " " + strMsg, false);
		if (netgame != null) {
			addTalk("&F12&&h34&&v38&&g222&" + strMsg + "&F16&&n&");
			if (player1.isNetLocal())
				netgame.UpdateResult(winnerID);
		}
		else if (!bTrainMode && fResult != 1) {
			// Offline rated games pick an after-game talk: the 0 and 6 bases swap when player1
			// won, then 10 is added.
			nTalkSequence = getHelloType(player2, player1);
			if (_winner == player1) {
				if (nTalkSequence == 0)
					nTalkSequence = 6;
				else if (nTalkSequence == 6)
					nTalkSequence = 0;
			}
			nTalkSequence += 10;
		}
	}

	/**
	 * nMove counts moves to mate. Chess uses English, and 1 reads as next. Janggi skips values
	 * below 1 and, in a Korean locale, uses the word list for 1 to 6 and digits above.
	 */
	void doMateWarning(int nMove, boolean bMentor) {
		String strNumber[] = { "다음 수", "두", "세", "네", "다섯", "여섯" };
		String strMsg;
		if (bChess)
			strMsg = doSpeech("Checkmate in "
					+ (nMove == 1 ? "next" : Integer.toString(nMove)) + " moves",
					Locale.US, false);
		else {
			if (nMove <= 0)
				return;
			if (Locale.getDefault().getLanguage().equals("ko"))
				strMsg = doSpeech((nMove <= strNumber.length ? strNumber[nMove - 1] : Integer.toString(nMove))
						+ (nMove > 1 ? " 수 안" : "") + "에 외통입니다.", Locale.KOREA,
						false);
			else
				strMsg = doSpeech("Wai-Tong in "
						+ (nMove == 1 ? "next" : Integer.toString(nMove))
						+ " moves", Locale.US, false);
		}
		addTalk(GameView
				.getString(bMentor ? R.string.board_fmt_mentor_notify
						: R.string.board_fmt_ai_notify, strMsg));
	}

	void performSpeechOnMove(int oneMove) {
		boolean bKorean = Locale.getDefault().getLanguage().equals("ko");
		// The mate test comes first because its value contains both the check bit and the
		// answered-check bit. Castling and en passant are read from the 0xf00000 field only when
		// no check bit is set.
		if ((oneMove & 0x30000000) == 0x30000000) {
			if (bChess)
				doSpeech("Checkmate", Locale.US, true);
			else if (bKorean)
				doSpeech("외통", Locale.KOREA, true);
			else
				doSpeech("Wai-Tong", Locale.US, true);
		}
		else if ((oneMove & 0x10000000) == 0x10000000) {
			if (bChess)
				doSpeech("Check", Locale.US, true);
			else if (bKorean)
				doSpeech("장군", Locale.KOREA, true);
			else
				doSpeech("Jang-Gun", Locale.US, true);
		}
		else if ((oneMove & 0x20000000) == 0x20000000) {
			if (!bChess) {
				if (bKorean)
					doSpeech("멍군", Locale.KOREA, true);
				else
					doSpeech("Mung-Gun", Locale.US, true);
			}
		}
		else
			switch (oneMove & 0xf00000) {
			case State.MV_KINGCASTLE:
				doSpeech("King Side Castling", Locale.US, true);
				break;
			case State.MV_QUEENCASTLE:
				doSpeech("Queen Side Castling", Locale.US, true);
				break;
			case State.MV_ENPASSANT:
				doSpeech("EnPassant", Locale.US, true);
				break;
			}
	}

	String doSpeech(String strSpeech, Locale loc, boolean bFlush) {
		ctrlBoard.setBoardMessage(strSpeech, bFlush);
		GameView.doSpeech(strSpeech, loc, bFlush);
		return strSpeech;
	}

	/**
	 * Evaluated after endTurn's swap, so it checks the side that is now to move. 0x20000000 is
	 * used for janggi when the record shows check was given and the king is now safe.
	 */
	int getCheckParam() {
		mainAI.recalcMove(thinkingPlayer.bSide);
		return mainAI.isCheckMated(thinkingPlayer.bSide) ? 0x30000000
				: (!mainAI.isKingSafe(thinkingPlayer.bSide) ? 0x10000000
						: (!bChess && ctrlRecord.wasChecked() ? 0x20000000
								: 0));
	}

	/**
	 * Returns true when it handled a forced situation and set the scene or ended the game, and
	 * false for normal play. Checks run in order: mate, no legal move, the side that just moved
	 * left in check, chess stalemate, more than 50 history entries since the last mark, and
	 * finally mate warnings and draws when neither side can win.
	 */
	boolean isThereEvent() {
		if (!ctrlBoard.isNormal() || thinkingPlayer == null || waitingPlayer == null)
			return false;
		mainAI.recalcMove(thinkingPlayer.bSide);
		if (mainAI.isCheckMated(thinkingPlayer.bSide)) {
			if (ctrlRecord.isGameClosed())
				nScene = 1;
			else {
				_winner = waitingPlayer.player;
				_loser = thinkingPlayer.player;
				stopGame(waitingPlayer.bSide ? 0 : 2);
			}
		}
		else if (mainAI.selectOneMove() == Ai.NULL_MOVE) {
			if (bChess) {
				if (!ctrlRecord.isGameClosed()) {
					stopGame(1);
					App.LoadQuestion(29);
				}
				nScene = 1;
			}
			else {
				ctrlBoard.fLastMove = Ai.NULL_MOVE;
				mainAI.doMove(Ai.NULL_MOVE);
				if (thinkingPlayer.player.isAI()) {
					App.strRData[0] = thinkingPlayer.player.strName;
					App.LoadQuestion(13);
				}
				else if (!thinkingPlayer.player.isNetRemote())
					App.LoadQuestion(14);
				nScene = 2;
			}
		}
		else if (!mainAI.isKingSafe(waitingPlayer.bSide)) {
			// With both kings in check, question 41 is asked and scene 8 follows; otherwise the
			// turn is passed with a null move.
			if (!mainAI.isKingSafe(!waitingPlayer.bSide)) {
				App.LoadQuestion(41);
				nScene = 8;
			}
			else if (ctrlRecord.isGameClosed())
				nScene = 1;
			else {
				ctrlBoard.fLastMove = Ai.NULL_MOVE;
				mainAI.doMove(Ai.NULL_MOVE);
				nScene = 2;
			}
		}
		else if (bChess && mainAI.isStalemated()) {
			if (ctrlRecord.isGameClosed())
				nScene = 1;
			else {
				GameView.doSpeech("stale-mate", Locale.US, true);
				stopGame(1);
				App.LoadQuestion(30);
				nScene = 1;
			}
		}
		else if (mainAI.history.getMarked() < mainAI.history.nSize - 50) {
			if (ctrlRecord.isGameClosed())
				nScene = 1;
			else {
				GameView.doSpeech("stale-mate", Locale.US, true);
				stopGame(1);
				App.LoadQuestion(34);
				nScene = 1;
			}
		}
		else {
			if (myTour == null && nCheckMateWarning > 0) {
				doMateWarning(nCheckMateWarning / 2, false);
				nCheckMateWarning = 0;
			}
			if (!bTrainMode && !mainAI.canWin(waitingPlayer.bSide)
					&& !mainAI.canWin(thinkingPlayer.bSide)
					&& mainAI.getMaxDamage(waitingPlayer.bSide) == 0) {
				if (ctrlRecord.isGameClosed())
					nScene = 1;
				else {
					GameView.doSpeech("stale-mate", Locale.US, true);
					stopGame(1);
					App.LoadQuestion(43);
				}
			}
			else
				return false;
		}
		return true;
	}

	/**
	 * Decides the game on points, giving side false a bonus of 0.5 in chess and 1.5 in janggi.
	 * Example janggi: 72 against 70 + 1.5 = 71.5, so side true wins. The message lists the higher
	 * side first.
	 */
	void refereeDecision() {
		float ws, bs;
		ws = ctrlBoard.calcScore(true);
		bs = ctrlBoard.calcScore(false);
		bs += bChess ? 0.5f : 1.5f;
		if ((ws > bs) == playerinfo1.bSide) {
			_winner = playerinfo1.player;
			_loser = playerinfo2.player;
		} else {
			_winner = playerinfo2.player;
			_loser = playerinfo1.player;
		}
		stopGame((ws > bs) ? 0 : 2);

		if (bChess) {
			String strBlack = GameView.getString(R.string.board_c_Black);
			String strWhite = GameView.getString(R.string.board_c_White);
			App.strRData[0] = GameView
					.getString(R.string.board_fmt_ChessRefWin, bs, ws);
			App.strRData[0] += "&c&"
					+ (bs > ws ? strBlack : strWhite) + " > "
					+ (bs <= ws ? strBlack : strWhite);
		} else {
			App.strRData[0] = GameView
					.getString(R.string.board_fmt_JanggiRefWin, bs, ws);
			App.strRData[0] += "&c&" + (bs > ws ? "&F11&漢&F16&" : "&F10&楚&F16&")
					+ " > " + (bs <= ws ? "&F11&漢&F16&" : "&F10&楚&F16&");
		}
	}

	void drawSubMenuFrame(Graphics g) {
		String strInfo;
		if (myTour != null)
			strInfo = myTour.strTour;
		else
			strInfo = GameView.getString(bVSMode ? R.string.board_sm_2player
					: R.string.board_sm_Workout);
		App.misc.drawWindowFrame(g, GameView.cx - 160, GameView.cy - 120, 320,
				240, strInfo, 1);
	}

	/**
	 * Scene 0 builds the menu as a 2x2 grid, placing button i at column i%2 and row i/2; the draw
	 * button, when shown, takes the first cell.
	 */
	void SubMenu(Graphics g) {
		int i, vx, vy, w, h;
		switch (nScene) {
		case 0:
			App.dimmScreen();
			drawSubMenuFrame(g);
			App.misc.addCloseButton(dlg, false);
			vx = App.misc.vx;
			vy = App.misc.vy;
			i = 0;
			w = App.misc.vw / 2;
			h = App.misc.vh / 2;

			if (!bTrainMode && ctrlBoard.isNormal() && netgame != null
					&& player1.isNetLocal())
			{
				dlg.addChild(
						new CtrlWMButton(
								png.prepareImages(9, 9),
								GameView.getString(R.string.board_btn_Draw))
								.registerClickHandler(new CtrlButton.ClickHandler() {
									@Override
									public void onClick(CtrlBase ctrl) {
										nScene = 999;
										stkNetScene.add(992);
									}
								}).setBounds(0, 0, w - 1, h)).align(
										w * 0 + vx, h * 0 + vy,
										20);
				++i;
			}
			dlg.addChild(
					new CtrlWMButton(
							png.prepareImages(3, 5),
							GameView.getString(R.string.board_sm_Help))
							.registerClickHandler(new CtrlButton.ClickHandler() {
								@Override
								public void onClick(CtrlBase ctrl) {
									nScene = 99;
									App.nParam = 1;
									App.callState(def.GAME_HELPLIST);
								}
							})
					.setBounds(0, 0, w - 1, h)).align(w * (i % 2) + vx, h * (i / 2) + vy, 20);
			++i;
			dlg.addChild(
					new CtrlWMButton(png.prepareImages(3, 4),
									GameView.getString(R.string.Configuration))
									.registerClickHandler(new CtrlButton.ClickHandler() {
								@Override
								public void onClick(CtrlBase ctrl) {
									nScene = 5;
									App.callState(def.GAME_OPTION);
								}
							}).setBounds(0, 0, w - 1, h)).align(w * (i % 2) + vx, h * (i / 2) + vy, 20);
			++i;
			if (ctrlBoard.isNormal() && (bTrainMode && !bVSMode || netgame != null
					&& player1.isNetRemote() && player2.isNetRemote())) {
				dlg.addChild(
						new CtrlWMButton(png.prepareImages(9, 4),
										GameView.getString(netgame == null ? 
												R.string.board_sm_xchangeSide
												: R.string.board_sm_Upsidedown))
										.registerClickHandler(new CtrlButton.ClickHandler() {
									@Override
									public void onClick(CtrlBase ctrl) {
										nScene = BOARD_PREPARE + 6;
									}
								}).setBounds(0, 0, w - 1, h)).align(w * (i % 2) + vx, h * (i / 2) + vy,
								20);
				++i;
			}
			if (bTrainMode && thinkingPlayer.player.isLocal()) {
				dlg.addChild(
						new CtrlWMButton(
								png.prepareImages(9, 0),
								GameView.getString(R.string.board_sm_turnover))
								.registerClickHandler(new CtrlButton.ClickHandler() {
									@Override
									public void onClick(CtrlBase ctrl) {
										nScene = 7;
									}
								}).setBounds(0, 0, w - 1, h)).align(w * (i % 2) + vx, h * (i / 2) + vy,
								20);
			}
		// Scene 0 falls through into 99 and 1, so the menu is painted in the frame it is built.
		case 99:
			drawSubMenuFrame(g);
			dlg.invalidate();
			nScene = 1;
		case 1:
			g.setFontColor(0xffffff, -1);
			dlg.paint(g);
			break;
		case 3:
			// Answer 0 leaves the board; anything else redraws the menu.
			if (App.nParam == 0) {
				clearMemory();
				App.returnState();
				MainActivity.theMainActivity.ShowInterstitial();
				App.beginTransition();
				break;
			}
			nScene = 99;
			break;
		case 5:
			nScene = 99;
			// After the options screen the AI name and strength are refreshed from the training
			// level, and the piece images are reloaded.
			if (bTrainMode && !bVSMode) {
				player2.strName = GameView.getStringArray(R.array.ai_level)[App.nTrainAILevel];
				int ai = Board.RatedAI[App.nTrainAILevel];
				player2.ai = ai;
				mainAI.loadTP(player2.ai / 25);
			}
			releaseImage();
			loadImage();
			break;
		case 6:
			// Offline games swap the panels' sides; net games only flip the view.
			if (netgame == null) {
				playerinfo1.bSide = !playerinfo1.bSide;
				playerinfo2.bSide = !playerinfo2.bSide;
				mainState.setReverseMode(!playerinfo1.bSide);
			}
			else
				mainState.setReverseMode(!mainState.getReverseMode());
			ctrlBoard.UpdatePosition(false);
			nScene = 999;
			break;
		// Passes the turn with a null move and clears the AI pause.
		case 7:
			CtrlPlayerInfo.bPaused = false;
			ctrlBoard.fLastMove = Ai.NULL_MOVE;
			mainAI.doMove(Ai.NULL_MOVE);
			endTurn();
			nScene = 999;
			break;
		// Repaints all board parts and returns to the state that was active before the menu.
		case 999:
			cmdBar.invalidate();
			ctrlBoard.invalidate();
			ctrlTab.invalidate();
			returnState();
			break;
		}
	}

	@Override
	public void OnRedrawBackground(Graphics g) {
		if (nState == BOARD_GOGOGO)
			Misc.clear(g, App.nPattern, rcScreen, false);
	}

	@Override
	void OnInput(int nKey) {
		// The advice overlay takes all input; the talk popup is next, and the rest goes to the
		// base handler.
		if (dlgAdvice.isVisible())
			dlgAdvice.onInput(nKey);
		else if (!(dlgTalk.isVisible() && dlgTalk.onInput(nKey)))
			super.OnInput(nKey);
	}
}
