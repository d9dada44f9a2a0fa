/*
 * Runs the online play mode as a per-frame state machine. Each frame, dispatch switches on nState
 * and calls the handler for connecting, the network menu, the lobby, the shop or a server-scripted
 * page. Script pages are fetched with linkPage into src and turned into a page state by
 * parseScript, which also pushes them on stkPage so they can be navigated back through. Server
 * notifications come through OnNotified, which updates the shared static caches (my, champion,
 * playerCache, imgFaces, imgGuild) and the on-screen lists, and forwards game moves to App.board.
 * The expected order is EnterBattleNet, then Connect, which loads the login script; a script
 * command -2 then loads the user info and record before the network menu opens. Invitations pass
 * NTF_INVITED codes between the Lobby scenes and OnInvited until startGame hands both players to
 * the board.
 */
package velnerel.game.wjc4e.Google;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Stack;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlCheckButton;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlSlideShow;
import velnerel.lib.CtrlStatic;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.ImagePool;
import velnerel.lib.MSEventHandler;
import velnerel.lib.MSNetwork;
import velnerel.lib.MSStoreProxy;
import velnerel.lib.MSTextFile;
import velnerel.lib.MSUriReciever;
import velnerel.lib.defkey;

public class BattleNet extends MainBase {

	/**
	 * Own database id, taken from the first long argument of script page 101. It is sent as the
	 * caller's id in most requests and compared with player ids to recognise oneself.
	 */
	public static int idDB;

	/**
	 * Shared network link, created in init. The static image pools and request helpers below use
	 * it as well.
	 */
	public static MSNetwork NL;
	/**
	 * Holds the current script. Scenes are read from it by number, so each parse or page build
	 * moves its read position.
	 */
	MSTextFile src = new MSTextFile();
	MSTextFile tmpBuffer = new MSTextFile();

	/**
	 * Shop item list. addShop replaces it with the built-in DRM store's list, and OnShop fills or
	 * updates it from server data.
	 */
	NetItemInfoList itemShop = new NetItemInfoList();
	Misc misc;
	PNGList png;
	CCC4 App;
	BoardHelper mGameHandler;
	/**
	 * Text box that receives lobby chat lines; while it is null, incoming chat is dropped.
	 */
	public static CtrlRichTextBox ctrlChatTarget = null;

	/**
	 * Own player record. It stays null until rcvUsrInfo runs, and most menu, lobby and shop code
	 * dereferences it without a check.
	 */
	public static m_player my = null;
	/**
	 * Current champion. NTF_PLAYERINFO_CHANGE with nParam2 equal to 1 sets it, or clears it when
	 * the id is 0.
	 */
	public static m_player champion = null;

	public static NetTourInfo myTour = new NetTourInfo();
	public static ImagePool imgFaces = new ImagePool();
	public static ImagePool imgGuild = new ImagePool();
	/**
	 * Player cache shared by all lists. Connect empties it, including the own record.
	 */
	public static NetPlayerList playerCache = new NetPlayerList(30, 10);

	public NetPlayerList ctrlPlayerList = null;
	public NetRoomList ctrlRoomList = null;

	/**
	 * Lobby room ids are ID_LOBBY plus the league index. Because setLeagueInfo clamps the index to
	 * 0..3, index 3 gives ID_BATTLE_ROYALE.
	 */
	public static final int ID_LOBBY = 0x30000000;
	public static final int ID_BATTLE_ROYALE = 0x30000003;

	public static final int ID_ROOM_GAME = 0x20000000;
	public static final int ID_GUILD_ROOM = 0x10000000;

	/**
	 * State used while the connection is being set up; doCommand(1) returns to it for a reconnect.
	 */
	public static final int BN_CONNECTING = -1;

	/**
	 * Number of roommates or rooms requested per page.
	 */
	static final int nFetchSize = 10;

	/**
	 * Top-level states. Any state at or above BN_PAGE is a script page whose number is nState -
	 * BN_PAGE.
	 */
	public static final int BN_ROOT = 0;
	public static final int BN_NETMENU = 0x1000;
	public static final int BN_LOBBY = 0x2000;
	public static final int BN_SHOP = 0x3000;
	public static final int BN_PAGE_RETURN = 999;
	public static final int BN_PAGE = 0x10000;

	// server notification types
	public static final int NTF_ROOMMATE = 65536;
	/**
	 * NTF_ codes arrive as the first header word of a notification and are switched on in
	 * OnNotified; NTF_INVITED is also the code passed to ReqTalkTo and to the timeout for
	 * invitations.
	 */
	public static final int NTF_INVITED = 65537;
	public static final int NTF_SESSIONINFO = 65538;
	public static final int NTF_NEWGAMEROOM = 65539;
	public static final int NTF_PLAYERINFO_CHANGE = 65540;
	public static final int NTF_GAMEROOMCHANGE = 65541;
	public static final int NTF_GAMEROOMINFO = 65542;
	public static final int NTF_IMAGE = 65543;
	public static final int NTF_SHOP = 65544;
	public static final int NTF_MMINFO = 65545;
	public static final int NTF_FRIEND = 65546;
	public static final int NTF_TAP = 65547;
	public static final int NTF_SERVERMSG = 629144;
	public static final int NTF_SERVERDOWN = 629145;

	CtrlWMMenu mvMenu = null;

	/**
	 * Time of the next own mail and balance poll in the network menu; 0 forces a poll on the first
	 * frame.
	 */
	long tNextPoll;
	static String[] strLeague = null;

	NetPlayerList ctrlFriendsList = null;
	NetPlayerInfo _player = null;
	/**
	 * Champion card, built once when the object is created. Its person field is swapped when the
	 * champion changes.
	 */
	NetPlayerInfo ctrlChampion = new NetPlayerInfo(this, champion);

	/**
	 * nPageKey is the number of the script page being shown. nCurMatePage counts roommate pages
	 * that have been requested, so the next page request is one higher.
	 */
	int nPageKey, nCurMatePage = 0;
	/**
	 * bMyInvitation is true when this side started the invitation. bPeerConnected is true while
	 * the peer has acknowledged it, so leaving must tell the peer.
	 */
	boolean bMyInvitation = false;
	boolean bPeerConnected = false;
	public static int nNewMail;
	/**
	 * Opponent shown in the VS dialog, and room chosen for watching.
	 */
	m_player tmpOpponent;
	m_room tmpRoom;

	/**
	 * Back-navigation entry: the page URL and the selection to restore when it is reloaded.
	 */
	class Page {
		String strURL;
		int nLastSelect;

		Page() {
			strURL = null;
			nLastSelect = 0;
		}

		Page(String url, int n) {
			strURL = url;
			nLastSelect = n;
		}
	}

	/**
	 * Pages visited. After parseScript the current page is on top.
	 */
	Stack<Page> stkPage = new Stack<Page>();
	/**
	 * Four long arguments from scene 1 of the latest script, taken from argument positions 1 to 4.
	 */
	long[] argc = new long[4];
	/**
	 * Selection and URL for the page being loaded; parseScript pushes both when the reply arrives.
	 */
	int nNextPageDefaultSelect = 0;
	String strNextURL = null;
	/**
	 * Whether the current page draws full screen. Scene 2 of each script resets it.
	 */
	boolean bBNFullScreen = false;
	/**
	 * Command run when a page's scene reaches the default branch. 999 goes back one page.
	 */
	int nQuitAction = 999;
	int nPageSelect = 0;

	/**
	 * Needs App.misc and App.png to be ready. init creates NL before the dialog is sized.
	 */
	BattleNet(CCC4 App) {
		this.App = App;
		misc = App.misc;
		png = App.png;
		init();
		dlg.setBounds(0, 0, GameView.ASW, GameView.ASH);
		strLeague = GameView.getStringArray(R.array.League_level);
	}

	// league rules: time limit (minutes), max extensions, rank point cut-offs
	final static int[][] _LT = { { 3, 5, 8, 10 }, { 3, 5, 8, 10 } };
	final static int[][] _ME = { { 2, 3, 5, 5 }, { 2, 3, 5, 5 } };
	final static int[][] _CO = { { 0, 501, 1201, 1801, 3001 },
			{ 0, 501, 1201, 1801, 3001 } };

	/**
	 * Index rows of the league tables by nGameID - 1, so the game id must be 1 or 2. _CO has one
	 * more column than the others because the license level reads entry n + 1. Script page 101 can
	 * overwrite all three tables.
	 */
	void setLeagueInfo(int n) {

		if (n < 0) {
			n = 0;
		}
		if (n > 3) {
			n = 3;
		}
		myTour.nTourIndex = n;
		// Worked example for game 1 with n = 1: the time limit is 5 * 60 * 1000 = 300000 ms, the
		// maximum number of extensions is 3, the cut-off is 501 - 100 = 401 and the license level
		// is 1201.
		myTour.nTourLimitTime = _LT[MSNetwork.nGameID - 1][n] * 60 * 1000;
		myTour.nTourMaxExtend = _ME[MSNetwork.nGameID - 1][n];
		myTour.strTour = strLeague[n] + GameView.getString(R.string.bn_tag_league);
		myTour.nTourCutOff = _CO[MSNetwork.nGameID - 1][n] - 100;
		myTour.nTourLicense = _CO[MSNetwork.nGameID - 1][n + 1];
		myTour.nTourBonus = 2;
		// The bonus is 1 only for rank points in the range [cut-off, license); with the example
		// values, 401 through 1200 give 1 and anything else keeps 2.
		if (my.nRankPoint >= myTour.nTourCutOff
				&& my.nRankPoint < myTour.nTourLicense) {
			myTour.nTourBonus = 1;
		}
	}

	/**
	 * Plays the alert sound and then shows a short message.
	 */
	void alert(String strMsg) {
		App.playEffect(R.raw.fx01);
		GameView.showBriefMsg(strMsg);
	}

	/**
	 * Builds the network link and its handlers. Script replies are read into src and parsed at
	 * once, notifications go to OnNotified and timeouts go to OnTimeout.
	 */
	void init() {
		NL = new MSNetwork("wjc4", def.strCodeCashItem, def.nPriceCashItem);
		NL.registerAckReqURLHandler(new MSNetwork.AckStreamHandler() {
			@Override
			public void on(DataInputStream dis, int nLen) {
				src.read(dis, nLen, true);
				parseScript();
			}
		});

		NL.registerNTFHandler(OnNotified);
		NL.registerTimeOutHandler(OnTimeout);
		MSNetwork.nClientVersion = def.nClientVersion;
		// The menu is built once and kept across re-entries.
		if (mvMenu == null) {
			mvMenu = new CtrlWMMenu(mHandler, 4, 3);
			mvMenu.setBounds(200, GameView.ASH * 0.5f, GameView.ASW - 200,
					GameView.ASH * 0.5f);
			mvMenu.setProperty(true, true);
			mvMenu.doAction(5, 1000);
		}

		// default tour settings until a league is selected
		myTour.strTour = GameView.getString(R.string.bn_network);
		myTour.nTourIndex = 1;
		myTour.nTourLimitTime = 10 * 60 * 1000;
		myTour.nTourMaxExtend = 1;

		// Game moves during a network match are handled by this helper on the same link.
		mGameHandler = new BoardHelper(NL, this);
	}

	/**
	 * On a network error during a live game (state GAME_BOARD) that is not yet closed, the user is
	 * asked whether to reconnect. Answer 0 reconnects; any other answer drops the connection.
	 * Outside a game the connection is always dropped and the error is shown.
	 */
	void OnError(Exception e) {
		if (App.nGameState == def.GAME_BOARD && !App.board.ctrlRecord.isGameClosed()) {
			// The error text fills the question's placeholder before the question is shown.
			App.strRData[0] = NL.strError;
			App.LoadQuestion(1300, new MSEventHandler() {
				@Override
				public void onResult(int nResult) {
					if (nResult == 0) {
						// Answer 0 restarts communication in reconnect mode, and the game state is
						// kept.
						NL.initComm(true);
					} else {
						if (NL.isConnected()) {
							NL.disconnect(false);
						}
						App.resetState(def.GAME_MENU);
					}
				}
			});
		} else {
			if (NL.isConnected()) {
				NL.disconnect(false);
			}
			App.resetState(def.GAME_MENU);
			GameView.showWaitCursor(false);
			App.strRData[0] = NL.strError;
			App.LoadQuestion(MSNetwork.bLocal ? 1301 : 1302);
			// Clearing the error stops dispatch from calling OnError again on the next frame.
			NL.resetError();
		}
	}

	@Override
	void dispatch(Graphics g) {
		// Any non-zero error code sends the whole frame to OnError instead of drawing the state.
		if (NL.nErrorCode != 0) {
			OnError(null);
		} else {
			_dispatch(g);
		}
	}

	void _dispatch(Graphics g) {
		// While a reply is pending the frame ends here, before super.dispatch runs, so no scene
		// advances until the data has arrived.
		if (NL.isWaiting4Data()) {
			Thread.yield();
			GameView.SetWindowEmpty();
			return;
		}
		super.dispatch(g);
		try {
			switch (nState) {
			case BN_CONNECTING:
				Connect(g);
				break;

			// Leaves this state and reloads the page below the current one.
			case BN_PAGE_RETURN:
				returnState();
				linkUpperPage(1);
				break;

			case BN_NETMENU:// detailed main menu
				NetMenu(g);
				break;

			case BN_LOBBY:// with one fixed league
				Lobby(g);
				break;
			case BN_SHOP:
				Shop(g);
				break;
			default:
				// A script page state sets nPageKey; for example, nState BN_PAGE + 200 gives
				// nPageKey 200, the message-command page.
				if (nState >= BN_PAGE) {
					nPageKey = nState - BN_PAGE;
					BNPage(g);
				}
				break;
			}
		} catch (IOException e) {
			NL.strError = NL.strError + "EOD";
			NL.OnError(MSNetwork.ERROR_GENERAL);
			OnError(e);
		}
	}

	/**
	 * Interprets a script that has just been loaded into src. Scene 1 gives the page number and
	 * arguments, page 101 also carries the id and league tables, scene 2 the full-screen flag,
	 * scene 4 a command to run at once and scene 9 the quit command. Afterwards the state switches
	 * to the page and the URL is pushed for back navigation.
	 */
	void parseScript() {
		boolean bLastFS = bBNFullScreen;
		src.readScene(1);
		int nBNPage = src.getIntArg(0);
		int i;

		for (i = 0; i < 4; i++) {
			argc[i] = src.getLongArg(i + 1);
		}
		switch (nBNPage) {
		case 101:
		{
			idDB = (int) argc[0];
			src.readScene(2);
			int nT;
			// League tables for game type 0 come from scenes 20–22 and for game type 1 from scenes
			// 30–32; a scene that is missing leaves that table as it was.
			for (int nGameType = 0; nGameType < 2; nGameType++) {
				nT = 20 + nGameType * 10;

				if (src.readScene(nT)) {
					for (i = 0; i < 4; i++) {
						_LT[nGameType][i] = src.getIntArg(i);
					}
				}

				if (src.readScene(nT + 1)) {
					for (i = 0; i < 4; i++) {
						_ME[nGameType][i] = src.getIntArg(i);
					}
				}

				if (src.readScene(nT + 2)) {
					for (i = 0; i < 5; i++) {
						_CO[nGameType][i] = src.getIntArg(i);
					}
				}
			}
			break;
		}
		}
		// Defaults are restored first, so a script without scene 2 or scene 9 does not inherit the
		// previous page's settings.
		bBNFullScreen = false;
		nQuitAction = 999;
		if (src.readScene(2)) {
			bBNFullScreen = (src.getIntArg(0) == 1);
		}

		if (src.readScene(4)) {
			// The scene-4 command runs before the state switch below, while the script is still
			// positioned for reading.
			doCommand(src.getIntArg(0));
		}

		if (src.readScene(9)) { // custom quit command
			nQuitAction = src.getIntArg(0);
		}

		// Coming from a non-page state goes through callState. When already on a page, the state
		// is replaced in place, and nLastState -1 with nScene 0 make the new page build from
		// scratch.
		if (nState < BN_PAGE) {
			if (!bBNFullScreen) {
				App.dimmScreen();
			}
			callState(BN_PAGE + nBNPage);
		} else {
			// The screen is dimmed only when moving from a full-screen page to a windowed one.
			if (!bBNFullScreen && bLastFS) {
				App.dimmScreen();
			}
			nLastState = -1;
			nScene = 0;
			nState = BN_PAGE + nBNPage;
		}
		// A null or login URL starts a new stack, so the login page becomes the base entry.
		if (strNextURL == null || strNextURL.startsWith("Login.asp"))
			stkPage.removeAllElements();
		stkPage.push(new Page(strNextURL, nNextPageDefaultSelect));
	}

	/**
	 * Pops nDepth entries and then one more, and reloads that last one. Since the current page is
	 * on top, a depth of 1 means the previous page: with [A,B,C] it pops C, then B, and loads B,
	 * which parseScript pushes again, giving [A,B].
	 */
	void linkUpperPage(int nDepth) {
		Page page;
		try {
			while (nDepth-- > 0) {
				stkPage.pop();
			}
			// If the stack runs out, this pop throws and the catch below leaves the page states.
			page = stkPage.pop();
		} catch (Exception e) {
			// If no earlier state can be returned to, or the connect state is active, the link is
			// closed and the app leaves the network mode.
			if (!returnState() || nState == BN_CONNECTING) {
				NL.disconnect(true);
				App.returnState();
			}
			return;
		}
		// The selection saved with the page is applied when that page is built again.
		nNextPageDefaultSelect = page.nLastSelect;
		linkPage(page.strURL);
	}

	void clearStackURL() {
		stkPage.removeAllElements();
	}

	/**
	 * Returns true when a local script was parsed or a network request was sent; the reply to a
	 * network request is parsed later by the ack handler.
	 */
	boolean linkPage(String strURL) {
		if (strURL == null) {
			// A null URL means the login page, which carries the build type, app version and game
			// id.
			strURL = "Login.asp?CV=" + def.nBuildType + "&CT=WJC4&VN="
					+ GameView.getVersionName() + "&T=" + MSNetwork.nGameID;
		}
		strNextURL = strURL;
		// A URL of the form //N loads local script resource N and parses it immediately, with no
		// network round trip.
		if (strURL.indexOf("//") == 0) {
			if (src.read(1, Integer.parseInt(strURL.substring(2)))) {
				parseScript();
				NL.resetTimeout();
				return true;
			}
		} else {
			// Languages found in the string "ko,en" use their own folder prefix; all others use
			// the en-utf8 folder.
			if ("ko,en".contains(Locale.getDefault().getLanguage())) {
				strURL = Locale.getDefault().getLanguage() + "-utf8\\" + strURL;
			} else {
				strURL = "en-utf8\\" + strURL;
			}
			try {
				NL.getURL(strURL);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Pops the current page and reloads its URL with one parameter set to nValue. If the stack is
	 * empty, the URL stays null, replaceParam returns null and linkPage falls back to the login
	 * page.
	 */
	void reloadPageWith(String strTitle, int nValue) {
		String strURL = null;
		try {
			Page page = stkPage.pop();
			strURL = page.strURL;
		} catch (Exception e) {
		}
		strURL = replaceParam(strURL, strTitle, nValue);
		linkPage(strURL);
	}

	// strParam = keyword, nValue = new value
	String replaceParam(String strURL, String strParam, int nValue) {
		try {
			int nPos = strURL.indexOf(strParam);
			if (nPos != -1) {
				// The cut keeps the keyword plus one character, which is the separator before the
				// old value.
				String strTmp = strURL.substring(0, nPos + strParam.length()
						+ 1) + nValue;
				int e = strURL.indexOf('&', nPos);
				if (e != -1) {
					strTmp += strURL.substring(e);
				}
				strURL = strTmp;
			} else {
				// When the parameter is absent it is appended, starting with "&" if a query
				// already exists and "?" otherwise.
				strURL += strURL.indexOf("?") >= 0 ? "&" : "?";
				strURL += strParam + "=" + nValue;
			}
		} catch (Exception e) {
		}
		return strURL;
	}

	/**
	 * Starts the purchase of an item and returns true only if a purchase flow was started or
	 * finished.
	 */
	boolean makeMoney(NetItemInfo item) {
		// Client version 2 shows local script 22 instead of buying.
		if (def.nClientVersion == 2) {
			linkPage("//22");
		} else {
			if (item.bInsufficientDiskSpace) {
				GameView.showMessageBox(GameView
						.getString(R.string.not_enough_disk_space));
			} else if (item.isValidDRM() && item.nValidDay >= 3650 * 10) {
				GameView.showMessageBox(GameView
						.getString(R.string.not_expired));
			} else if (item.nPrice() == 0
					&& my.nMana() + item.nManaResult() < 0) {
				GameView.showMessageBox(GameView
						.getString(R.string.not_enough_velnerel));
			} else {
				// The item's completion handler must be registered before the proxy can report
				// completion.
				item.registerPurchaseCompletedHandler(NL);

				MSStoreProxy proxy = new MSStoreProxy();
				proxy.NL = NL;
				proxy.nType = item.getPriceType();
				proxy.nPrice = def.nPriceCashItem[proxy.nType];
				proxy.strPID = def.strCodeCashItem[proxy.nType];
				proxy.strItemName = item.strItemName;

				// A free item the balance can cover completes immediately, with no store dialog.
				if (item.nPrice() == 0
						&& my.nMana() + item.nManaResult() >= 0) {
					proxy.onItemPurchaseComplete();
				} else {
					GameView.showPurchaseDialog(proxy);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the page title as the first line after scene 1's header and draws either a full-screen
	 * frame or a 320 by 240 frame centred on screen.
	 */
	void preBNPage(Graphics g) {
		src.readScene(1); // Command __header
		if (bBNFullScreen) {
			misc.drawWindowFrame(g, 0, 0, GameView.ASW, GameView.ASH,
					src.readNextLine(), 1, true);
		} else {
			misc.drawWindowFrame(g, GameView.cx - 160, GameView.cy
					- 120, 320, 240, src.readNextLine(), 1);
		}
	}

	/**
	 * Scene 0 builds the page controls and falls through to scene 1 to paint them. Selecting a
	 * line in the text box moves to scene 20, and selecting a menu entry moves to scene 30.
	 */
	void BNPage(Graphics g) throws IOException {
		int hMenu = 0;
		switch (nScene) {
		case 0:
			preBNPage(g);
			misc.addCloseButton(dlg, false);
			hMenu = 0;

			// The optional bottom menu comes from scene 11; when present, it takes 32 pixels from
			// the text box height.
			if (src.readScene(11)) {
				hMenu = 32;
				dlg.addChild(new CtrlMenu(src.readNextLine(), 0, 18, misc.vx,
						misc.vy + misc.vh - hMenu,
						misc.vw, hMenu) {
					@Override
					public boolean OnSelChange(int nNewSelect) {
						super.OnSelChange(nNewSelect);
						nPageSelect = nNewSelect;
						nScene = 30;
						return true;
					}
				});
			}
			// The page body comes from scene 10. ID 1 is how doCommand, makeParam and the upload
			// methods find this box.
			CtrlRichTextBox ctrl = new CtrlRichTextBox(src, 10, misc.vx,
					misc.vy, misc.vw, misc.vh - hMenu, true) {
				@Override
				public boolean OnSelChange(int nNewSelect) {
					super.OnSelChange(nNewSelect);
					nPageSelect = nNewSelect;
					nScene = 20;
					return true;
				}
			};
			ctrl.setDefaultColor(0xFFFFFF, 0);
			ctrl.rgbBackground = bBNFullScreen ? defkey.TRANSPARENT_BACKGROUND_COLOR
					: 0xFF000000;
			ctrl.setID(1);
			dlg.addChild(ctrl);
			prepareAddtionalControl(ctrl);
			// There is no break, so scene 0 continues into scene 1 and paints on the same frame.
			nScene++;

		case 1:
			dlg.paint(g);
			break;
		// Scene 10 is re-read because the line commands take their arguments from it.
		case 20: // process message command;
			nScene = 1;
			src.readScene(10);
			doMessageCommand(nPageSelect);
			break;

		// The menu entry's command is the scene-11 argument at the selected position.
		case 30: // submenu selection execute
			nScene = 1;
			src.readScene(11);
			doCommand(src.getIntArg(nPageSelect));
			break;
		case 40: // CCC VS
			addVSDialog(g, true);
			nScene = 1;
			break;

		case 50:
			break;

		// Used after an invitation timeout: it redraws the frame and its contents once.
		case 99: // notice and re-render
			preBNPage(g);
			dlg.paint(g);
			nScene = 1;
			break;
		// Any other scene, such as 999 set by command 0, runs the page's quit command.
		default:
			doCommand(nQuitAction);
			break;
		}
	}

	/**
	 * Handles a line selected on the current script page, depending on the page number.
	 */
	void doMessageCommand(int nSelect) throws IOException {
		switch (nPageKey) {
		case 200: // message command.
			// Page 200 picks a scene number from the scene-10 arguments, taking the selection
			// modulo the argument count; for example, selection 5 with 3 arguments uses argument
			// 2.
			if (src.readScene(src.getIntArg(nSelect % src.nParamCount))) {
				String strURL = src.readNextLine();
				// An empty URL line means the entry only shows a message, and that message is the
				// first line of the next scene.
				if (strURL.length() == 0) {
					if (src.readNextScene()) {
						alert(src.readNextLine());
					}
					break;
				}
				CtrlRichTextBox cbox = (CtrlRichTextBox) dlg.getChildByID(1);
				strURL = makeListParam(cbox, nSelect, strURL);
				linkPage(strURL);
			}
			break;

		case 201: // command execute
			doCommand(src.getIntArg(nSelect % src.nParamCount));
			break;

		// Page 900 reloads itself with Type set to the selection plus one.
		case 900:
			reloadPageWith("Type", nSelect + 1);
			break;

		case 117: // Mail List Poll
			break;

		default:
			doCommand(src.getIntArg(nPageSelect));
			break;
		}
	}

	/**
	 * Runs a numbered command. Negative numbers navigate or leave, small positive numbers and the
	 * 99x and 7xx values are fixed actions, and any other value of 1000 or more is a script scene
	 * holding a URL.
	 */
	void doCommand(int nCmd) {
		switch (nCmd) {
		case -1000:
			break;

		case -999:
			nScene = 0;
			break;

		// Switches to the battle royale league (index 3). BN_PAGE_RETURN is entered just before
		// the lobby, so when the lobby returns to it the page below is reloaded.
		case -8:
			returnState();
			callState(BN_PAGE_RETURN);
			setLeagueInfo(3);
			callState(BN_LOBBY);
			break;

		// A depth of 2 skips the previous page and loads the one before it.
		case -5: // Link to upper page command
			linkUpperPage(2);
			break;
		// With a stack of size s, s - 1 pops plus the final pop reach the base; for example,
		// [A,B,C] loads A.
		case -4: // Link to Base page command
			linkUpperPage(stkPage.size() - 1);
			break;
		case -3: // Close BNMenu Dlg
			returnState();
			stkPage.clear();
			break;
		case -2: // RESET stkPage to empty status.
			stkPage.clear();
			rcvUsrInfo();
			break;
		// Sends a disconnect notice before closing the link and leaving the network mode.
		case -1: // FULL QUIT command.
			NL.sendDIS();
			NL.disconnect(true);
			App.returnState();
			break;
		// Scene 999 falls into BNPage's default branch, which runs nQuitAction.
		case 0: // End of current command
			nScene = 999;
			break;

		case 1:// reconnection
			resetState(BN_CONNECTING);
			break;
		case 2:
			throw new RuntimeException("Cmd 2 is obsoleted");

		// Uploads the cached own face; the reply handler removes itself and advances the scene by
		// one.
		case 3:
			NL.registerAckUpdateDataHandler(new MSNetwork.AckResult() {
				public void on(int nResult) {
					NL.registerAckUpdateDataHandler(null);
					nScene++;
				}
			});
			try {
				NL.ReqUpdateObj(MSNetwork.TYPE_Face, idDB, 0,
						imgFaces.loadCachedImage(my.idDB));
			} catch (Exception e) {
				NL.strError = NL.strError + "EOCUF";
				NL.OnError(MSNetwork.ERROR_GENERAL);
			}
			break;
		case 4:
			NL.ReqDataNoWait(MSNetwork.TYPE_NOTIFY_RELOADED, 0, idDB);
			break;

		case 997: // close dlg
			App.callState(def.GAME_OPTION);
			dlg.invalidate();
			break;

		case 998:
			linkPage(null);
			break;

		case 999:
			linkUpperPage(1);
			break;

		case 996: // <- BNShop
			callState(BN_PAGE_RETURN);
			callState(BN_SHOP);
			break;

		case 100:
			CtrlRichTextBox cbox = (CtrlRichTextBox) dlg.getChildByID(1);
			// Buttons in the text box start at child index 1, so selection n maps to child n + 1;
			// that button's key is the player id.
			int idSeek = ((CtrlButton) (cbox.getChildByIndex(nPageSelect + 1))).nDefaultKey;
			tmpOpponent = playerCache.netcreate(idSeek);
			NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
				@Override
				public void on(DataInputStream dis, int nLen) throws IOException {
					NL.registerAckDataHandler(null);
					tmpOpponent.store(dis, nLen, false);
					nScene = 40;
				}
			});
			NL.ReqData(MSNetwork.TYPE_RecordInfoEx, tmpOpponent.idDB, MSNetwork.nGameID);
			break;

		case 103: // upload user face image
			UploadFaceImage(999);
			break;
		case 102: // upload guild image
			UploadGuildImage(999);
			break;
		case 101:
			// Command 101 picks an image from the gallery and shows it in the page's image
			// control, ready for command 102 or 103 to upload.
			GameView.openGallery(new MSUriReciever() {
				@Override
				public void onReceive(Uri uri) {
					try {
						CtrlRichTextBox box = (CtrlRichTextBox) dlg
								.getChildByID(1);
						CtrlStatic ctrlImg = null;
						Image img;
						int nMaxWidth, nMaxHeight;
						// 133554432 is 0x02000000 plus the guild base 100000000 used by
						// prepareAddtionalControl; when there is no guild control, the face
						// control at 0x02000000 plus 200000000 is used.
						ctrlImg = (CtrlStatic) box
								.getChildByID(133554432 + my.idGuild);
						if (ctrlImg == null) {
							ctrlImg = (CtrlStatic) box
									.getChildByID(233554432 + my.idDB);
							// Faces are scaled to fit 64 by 64 and guild images to fit 120 by 80,
							// the same sizes prepareAddtionalControl gives those controls.
							nMaxWidth = 64;
							nMaxHeight = 64;
						} else {
							nMaxWidth = 120;
							nMaxHeight = 80;
						}

						img = Image.createImage(uri, nMaxWidth, nMaxHeight);
						ctrlImg.imgStatic = img;
						ctrlImg.nSelect++;
						ctrlImg.invalidate();
					} catch (Exception e) {
					}
				}
			});
			break;

		case 777:
			GameView.goDownload(MainActivity.PID);
			break;
		case 778:
			GameView.goSearch();
			break;
		case 888:
			throw new RuntimeException("Cmd 888 is obsoleted");
		case 889:
			CCC4.itemDRMs.clearEverything();
			CCC4.SaveLicense();
			break;

		// For a script scene, placeholders are first filled with an empty check. If a field is
		// empty and a next scene exists, its first line is shown as an alert; otherwise the URL is
		// rebuilt with empty values allowed.
		default:
			// script commands: URL from the script scene with control parameters
			if (nCmd >= 1000 && src.readScene(nCmd)) {
				String strURL = src.readNextLine();
				String strOrgURL = strURL;
				strURL = makeParam((CtrlRichTextBox) dlg.getChildByID(1),
						strURL, true);
				if (strURL == null || strURL.length() == 0) {
					if (src.readNextScene()) {
						alert(src.readNextLine());
						break;
					}
					strURL = makeParam((CtrlRichTextBox) dlg.getChildByID(1),
							strOrgURL, false);
				}
				linkPage(strURL);
			}
			break;
		}
	}

	/**
	 * Uploads the picked guild image. The server answers with the new velnerel balance, or with a
	 * negative value on failure; only a success updates the local cache. The guild id is sent as
	 * its absolute value.
	 */
	void UploadGuildImage(final int nNextScene) {
		CtrlRichTextBox box = (CtrlRichTextBox) dlg.getChildByID(1);
		CtrlStatic ctrlImg = (CtrlStatic) box.getChildByID(133554432
				+ my.idGuild);
		// nSelect stays 0 until command 101 has put a picked image into this control.
		if (ctrlImg.nSelect == 0) {
			alert(GameView.getString(R.string.bn_error_upload));
		} else {
			NL.registerAckUpdateDataHandler(new MSNetwork.AckResult() {
				public void on(int nResult) {
					NL.registerAckUpdateDataHandler(null);
					// Any negative reply leaves the cached guild image unchanged, but the scene
					// still moves on.
					if (nResult >= 0) {
						my.nMana(nResult);
						CtrlRichTextBox box = (CtrlRichTextBox) dlg
								.getChildByID(1);
						CtrlStatic ctrlImg = (CtrlStatic) box
								.getChildByID(133554432 + my.idGuild);
						imgGuild.storeImage(Math.abs(my.idGuild),
								ctrlImg.imgStatic);
					}
					nScene = nNextScene;
				}
			});
			try {
				NL.ReqUpdateObj(MSNetwork.TYPE_GuildImage,
						Math.abs(my.idGuild), 100,
						ctrlImg.imgStatic);
			} catch (Exception e) {
				NL.strError = NL.strError + "EOUG";
				NL.OnError(MSNetwork.ERROR_GENERAL);
			}
		}
	}

	/**
	 * Uploads the picked face image. A non-negative reply is the new velnerel balance, and only
	 * then is the cached face replaced.
	 */
	void UploadFaceImage(final int nNextScene) {
		CtrlRichTextBox box = (CtrlRichTextBox) dlg.getChildByID(1);
		CtrlStatic ctrlImg = (CtrlStatic) box.getChildByID(233554432
				+ my.idDB);
		// As with the guild upload, a control whose nSelect is still 0 holds no newly picked
		// image.
		if (ctrlImg.nSelect == 0) {
			alert(GameView.getString(R.string.bn_error_upload));
		} else {
			NL.registerAckUpdateDataHandler(new MSNetwork.AckResult() {
				public void on(int nResult) {
					NL.registerAckUpdateDataHandler(null);
					if (nResult >= 0) {
						my.nMana(nResult);
						CtrlRichTextBox box = (CtrlRichTextBox) dlg
								.getChildByID(1);
						CtrlStatic ctrlImg = (CtrlStatic) box
								.getChildByID(233554432 + my.idDB);
						imgFaces.storeImage(my.idDB, ctrlImg.imgStatic);
					}
					nScene = nNextScene;
				}
			});
			try {
				NL.ReqUpdateObj(MSNetwork.TYPE_Face, my.idDB,
						50, ctrlImg.imgStatic);
			} catch (Exception e) {
				NL.strError = NL.strError + "EOUF";
				NL.OnError(MSNetwork.ERROR_GENERAL);
			}
		}
	}

	/**
	 * Replaces %LKEY% with the key of the button for the selected row (child nIndex + 1) and
	 * %LINDEX% with the row index. replaceAll reads these patterns as regular expressions, which
	 * is safe here because they contain no special characters.
	 */
	private String makeListParam(CtrlRichTextBox box, int nIndex, String strURL) {
		if (strURL.contains("%LKEY%")) {
			strURL = strURL.replaceAll("%LKEY%", Integer.toString(((CtrlButton) box
					.getChildByIndex(nIndex + 1)).nDefaultKey));
		}
		if (strURL.contains("%LINDEX%")) {
			return strURL.replaceAll("%LINDEX%", Integer.toString(nIndex));
		}
		return strURL;
	}

	/**
	 * Fills each %id% placeholder with the hex-encoded text of the control whose ID is 0x02000000
	 * + id. With bEmptyCheck set, the first empty field makes the result null.
	 */
	private String makeParam(CtrlRichTextBox box, String strURL,
			boolean bEmptyCheck) {
		String strParam;
		if (box != null) {
			for (int id = box.getFirstXControlID(); id != 0; id = box
					.getNextXControlID()) {
				// The control IDs match those assigned in prepareAddtionalControl, so the same id
				// yields both the placeholder and the control.
				strParam = box.getChildByID(0x02000000 + id)
						.toString();
				if (strParam == null || strParam.length() == 0) {
					if (bEmptyCheck) {
						return null;
					}
					strParam = "";
				}
				strURL = strURL.replaceAll("%" + id + "%",
						MSNetwork.HexEncode(strParam));
			}
		}
		return strURL;
	}

	/**
	 * Creates the input and image controls named by the box's extra control ids. An id encodes its
	 * kind as id / 1000000, the maximum length as (id / 100) % 1000 and the line count as id %
	 * 100; for example, 10032001 is a single-line edit of up to 320 characters.
	 */
	public void prepareAddtionalControl(CtrlRichTextBox box) {
		int id, nMax = 0, width = 0, height = 0;
		CtrlBase ctrl = null;
		String strDefault;
		for (id = box.getFirstXControlID(); id != 0; id = box
				.getNextXControlID()) {
			width = 0;
			ctrl = null;
			// Edit height is the number of lines times the box line height.
			nMax = (id / 100) % 1000;
			height = box.LINE_HEIGHT * (id % 100);
			strDefault = "";
			if (src.readScene(id)) {
				strDefault = src.readWholeSceneText().trim();
			}
			// Kinds 10 and 11 are single-line edits, with 11 using mode 2, and kind 12 is a
			// multi-line edit.
			switch (id / 1000000) {
			case 10:// User Edit
				ctrl = new CtrlEdit(strDefault, nMax);
				break;

			case 11:// User Edit
				ctrl = new CtrlEdit(strDefault, nMax, 2);
				break;

			case 12:// multi-line User Edit
				ctrl = new CtrlEdit(strDefault, nMax);
				((CtrlEdit) ctrl).bMultiLine = true;
				break;

			default:
				// Face ids are checked before guild ids because any face id above 200000000 is
				// also above 100000000.
				if (id > 200000000) {
					// face image from the cache
					height = width = 64;
					ctrl = new CtrlStatic(imgFaces.loadCachedImage(id
							- 200000000), null);
				} else if (id > 100000000) {
					// guild image from the cache
					height = 80;
					width = 120;
					ctrl = new CtrlStatic(imgGuild.loadCachedImage(id
							- 100000000), null);
				}
				break;
			}
			// Ids that create no control are skipped; the others are tagged 0x02000000 + id so
			// makeParam and the upload commands can find them.
			if (ctrl != null) {
				box.addChild(ctrl);
				ctrl.setID(0x02000000 + id);
				ctrl.setBounds(0, 0, width, height);
				ctrl.bTransparent = true;
			}
		}
	}

	/**
	 * Starts a session for the given game id, which must be 1 or 2 because it indexes the league
	 * tables. It clears old errors and timeouts and begins the connect sequence at scene 0.
	 */
	public void EnterBattleNet(int nGameID) {
		NL.resetError();
		NL.resetTimeout();
		MSNetwork.nGameID = nGameID;
		App.callState(def.GAME_BATTLENET);
		resetState(BN_CONNECTING);
		nScene = 0;
	}

	/**
	 * Scene 0 starts communication and clears the page stack, friend list and player cache. Scene
	 * 10 waits, one frame at a time, for the link. Scene 11 idles until the login script reply
	 * changes the state. Any other scene performs a full quit.
	 */
	void Connect(Graphics g) throws IOException {
		switch (nScene) {
		case 0: // Connect
			NL.initComm(false);
			stkPage.clear();
			if (ctrlFriendsList != null) {
				ctrlFriendsList.removeAll();
			}
			playerCache.removeAll(); // clear player cache (including me)
			nScene = 10;
			break;

		case 10:
			Thread.yield();
			GameView.showWaitCursor(true);
			if (NL.isConnected()) {
				nScene = 11;
				GameView.showWaitDialog(false);
				// Once connected, the client sends its game tag, its language (restricted to those
				// in "ko,en", with en otherwise) and its location as raw float bits, then loads
				// the login page.
				NL.sendCmdString((byte) 9, "wjc4");
				String strLocale = Locale.getDefault().getLanguage();
				if (!"ko,en".contains(strLocale)) {
					strLocale = "en";
				}
				NL.sendCmdString((byte) 10, strLocale);
				NL.ReqUpdateDataNoWait(MSNetwork.TYPE_LOCATION, 
						Float.floatToIntBits(App.glEarth.geo_x),
						Float.floatToIntBits(App.glEarth.geo_y), null);
				NL.ReqDataNoWait(15, 8, 0);
				linkPage(null);
			}
			break;

		case 11:
			GameView.SetWindowEmpty();
			break;

		default:
			doCommand(-1);
			break;
		}
	}

	/**
	 * Loads the own user info, then chains to rcvRecordInfoEx, which enters room 0 and opens the
	 * network menu. Each handler unregisters itself first, so later replies are not routed into
	 * this chain.
	 */
	void rcvUsrInfo() {
		NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
			public void on(DataInputStream dis, int nLen) throws IOException {
				NL.registerAckDataHandler(null);
				my = new m_player();
				my.idDB = idDB;
				my.storeUserInfo(dis, nLen);
				playerCache.netadd(my);
				rcvRecordInfoEx();
			}
		});
		NL.ReqData(MSNetwork.TYPE_UserInfo, idDB, 1);
	}

	void rcvRecordInfoEx() {
		NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
			public void on(DataInputStream dis, int nLen) throws IOException {
				NL.registerAckDataHandler(null);
				my.store(dis, nLen, false);
				NL.EnterRoom(MSNetwork.nGameID, 0);
				resetState(BN_NETMENU);
			}
		});
		NL.ReqData(MSNetwork.TYPE_RecordInfoEx, idDB, MSNetwork.nGameID);
	}

	/**
	 * On the first request for an id, a null placeholder is stored so repeated calls do not send
	 * the request again. The call returns null until NTF_IMAGE stores the real image.
	 */
	public static Image requestFaceImage(int idDB) {
		Image image = null;
		int nIndex = imgFaces.Search(idDB);
		if (nIndex == -1) {
			imgFaces.storeImage(idDB, null);
			NL.ReqDataNoWait(MSNetwork.TYPE_Face, idDB, 1);
		} else {
			image = imgFaces.getCache(nIndex);
		}
		return image;
	}

	public static Image requestGuildImage(int idGuild) {
		Image image = null;
		int nIndex = imgGuild.Search(idGuild);
		if (nIndex == -1) {
			imgGuild.storeImage(idGuild, null);
			NL.ReqDataNoWait(MSNetwork.TYPE_GuildImage, idGuild, 1);
		} else {
			image = imgGuild.getCache(nIndex);
		}
		return image;
	}

	/**
	 * Scene 0 builds the menu screen: the background, a game title that asks whether to quit when
	 * tapped at the menu root, the own card (ID 0x1000), the champion card (0x1001), the balance
	 * label (0x3001), the reused friend list and the menu. It then requests friends,
	 * notifications, the champion and own stats before falling into scene 1.
	 */
	void NetMenu(Graphics g) throws IOException {
		CtrlBase ctrl;
		switch (nScene) {
		case 0:
			if (mvMenu.nAction == 0) {
				mvMenu.doAction(0, 0);
			}
			ctrl = dlg.addChild(new CtrlStatic(16,
					App.idBG));
			ctrl.setBounds(0, 0, GameView.ASW, GameView.ASH);
			ctrl = dlg.addChild(new CtrlStatic(5,
					MSNetwork.nGameID) {
				@Override
				protected boolean pointerPressed(int px, int py) {
					if (inRect(px, py) && mvMenu.isRoot()) {
						App.LoadQuestion(999, new MSEventHandler() {
							@Override
							public void onResult(int nResult) {
								if (nResult == 0) {
									doCommand(-1);
								}
							}
						});
					}
					return super.pointerPressed(px, py);
				}
			});
			ctrl.setBounds(205 + 0, 5 + 0, GameView.ASW - (205 + 5), GameView.ASH / 2 - 5);

			// Tapping the own card opens the VS dialog with oneself as the opponent, which shows a
			// single card.
			ctrl = dlg.addChild(new NetPlayerInfo(this, my) {
				@Override
				protected boolean pointerPressed(int px, int py) {
					if (inRect(px, py)) {
						tmpOpponent = my;
						nScene = 20;
						return true;
					}
					return super.pointerPressed(px, py);
				}
			});
			
			ctrl.setBounds(0 + 5, 0 + 5, 195, 88);
			ctrl.setProperty(true, true);
			ctrl.setID(0x1000);

			ctrl = dlg.addChild(ctrlChampion);
			ctrl.setBounds(205, 5, 120, GameView.ASH / 2 - 5);
			ctrl.setProperty(true, true);
			ctrl.setID(0x1001);
			ctrl.setText("Champion");

			ctrl = dlg.addChild(new CtrlStatic(png.prepareImages(
					5, 0), Integer.toString(my.nMana()))
					.setProperty(0xFFFFFF, -1,
							defkey.FONT_SIZE));
			ctrl.setBounds(0, 0, 77, 24);
			ctrl.setProperty(true, true);
			ctrl.setID(0x3001);
			ctrl.align(GameView.ASW - 5, GameView.ASH / 2, 40);

			// The friend list is created once and kept; selecting a friend opens the VS dialog
			// through scene 20.
			if (ctrlFriendsList == null) {
				ctrlFriendsList = new NetPlayerList(48, 3) {
					public boolean OnSelChange(int nNewSelect) {
						if (super.OnSelChange(nNewSelect)) {
							tmpOpponent = (m_player) getObject(nNewSelect);
							nScene = 20;
							return true;
						}
						return false;
					}
				};

				ctrlFriendsList.setBounds(5, 95, 195, GameView.ASH - 100);
				ctrlFriendsList.setProperty(true, true);
				ctrlFriendsList.bEnforceFaceLoad = true;
				ctrlFriendsList.strHelp = GameView
						.getString(R.string.bn_msg_ConnectedFriendList);
			}

			dlg.addChild(ctrlFriendsList);
			dlg.addChild(mvMenu);

			ctrl = dlg.addChild(new CtrlButton(GameView.mContext
					.getResources().getDrawable(
							android.R.drawable.ic_menu_revert), null, false));
			ctrl.setBounds(GameView.ASW - 48 - 5, 5, 48, 48);
			ctrl.setProperty(true, true);
			ctrl.setEnable(false);
			// These requests are sent without waiting; their answers come back later as
			// notifications.
			NL.ReqDataNoWait(MSNetwork.TYPE_FRIEND, 0, 0);
			NL.ReqDataNoWait(MSNetwork.TYPE_NOTIFY_RELOADED, 0, idDB);
			NL.ReqDataNoWait(MSNetwork.TYPE_NOTIFY_CHAMPION, MSNetwork.nGameID, 0);
			NetPlayerInfo.RequestUpdateTAP(my);
			
			MainActivity.theMainActivity.prepareNextInterstitialAds();
			dlg.invalidate();
			tNextPoll = 0;

		// Scene 1 paints every frame and repeats the mail and balance poll every 30 seconds;
		// tNextPoll set to 0 in scene 0 makes the first frame poll at once.
		case 1:
			nScene = 1;
			dlg.paint(g);

			// poll own status every 30 seconds
			if (tNextPoll < System.currentTimeMillis()) {
				tNextPoll = System.currentTimeMillis() + 30 * 1000;
				NL.ReqDataNoWait(MSNetwork.TYPE_MAIL_VELNEREL, idDB, MSNetwork.nGameID);
			}
			break;

		case 20: // One Player Selected
			addVSDialog(g, true);
			nScene = 1;
			break;
		case 99:
			nScene = 1;
			break;
		// Any other scene is a back action. At the menu root (key scene 1000) it quits; elsewhere
		// the menu steps back one level.
		default:
			if (mvMenu.KEY_SCENE == 1000){
				doCommand(-1);
			}else{
				nScene = 1;
				mvMenu.doAction(4, 0);
			}
			break;
		}
	}

	/**
	 * Stores the new balance and unread mail count, repaints the mail badge (ID 1050) only when
	 * the count changed, and refreshes the own card and the balance label.
	 */
	void UpdateMailAndVelneRel(int nMana, int nMail) {
		CtrlBase ctrl;
		nNewMail = nMail;
		my.nMana(nMana);
		if (mvMenu != null) {
			ctrl = mvMenu.getChildByID(1050);
			if (ctrl != null && ctrl.nSelect != nNewMail) {
				ctrl.nSelect = nNewMail;// mail ntf
				ctrl.invalidate();
			}
			ctrl = dlg.getChildByID(0x1000);
			if (ctrl != null) {
				ctrl.invalidate();
			}
			ctrl = dlg.getChildByID(0x3001);
			if (ctrl != null) {
				ctrl.setText(Integer.toString(my.nMana()));// velnerel ntf
			}
		}
	}

	/**
	 * Every notification starts with three ints converted with htonl (type and two parameters),
	 * followed by nLen bytes of payload. Each branch reads or skips that payload itself.
	 */
	MSNetwork.AckStreamHandler OnNotified = new MSNetwork.AckStreamHandler() {
		@Override
		public void on(DataInputStream dis, int nLen) throws IOException {
			int nType = MSNetwork.htonl(dis.readInt());
			int nParam1 = MSNetwork.htonl(dis.readInt());
			int nParam2 = MSNetwork.htonl(dis.readInt());

			NL.nLastSubCommand = nType;
			switch (nType) {
			// Roommate updates: parameter 1 means add, 0 remove, 4 clear, and 2 with a non-zero
			// value asks for the next page.
			case NTF_ROOMMATE:
				if (ctrlPlayerList != null) {
					switch (nParam1) {
					case 1:
						ctrlPlayerList.netadd(playerCache.netadd(dis, nLen,
								nParam2));
						ctrlPlayerList.invalidate();
						break;
					case 0:
						ctrlPlayerList.netdelete(nParam2);
						ctrlPlayerList.invalidate();
						break;
					case 4:
						ctrlPlayerList.removeAll();
						break;
					case 2:
						if (nParam2 != 0) {
							NL.ReqDataNoWait(MSNetwork.TYPE_ROOMMATE, ++nCurMatePage,
									nFetchSize);
						}
						break;
					}
				} else {
					dis.skip(nLen);
				}
				// A removal is also passed to the board, even when no player list exists.
				if (nParam1 == 0) { 
					App.board.onQuitPlayer(nParam2);
				}
				break;

			// Friend updates use the same add, remove and clear codes as roommates, but have no
			// paging.
			case NTF_FRIEND:
				if (ctrlFriendsList != null) {
					switch (nParam1) {
					case 1:
						ctrlFriendsList.netadd(playerCache.netadd(dis, nLen,
								nParam2));
						ctrlFriendsList.invalidate();
						break;
					case 0:
						ctrlFriendsList.netdelete(nParam2);
						ctrlFriendsList.invalidate();
						break;
					case 4:
						ctrlFriendsList.removeAll();
						break;
					}
				} else {
					dis.skip(nLen);
				}
				break;

			// Stats update for a cached player; players not in the cache have their payload
			// skipped.
			case NTF_TAP:
				m_player p = getPlayer(nParam2, true);
				if (p != null) {
					p.storeTAP(dis, nLen);
				} else {
					dis.skip(nLen);
				}
				break;

			case NTF_MMINFO:
				UpdateMailAndVelneRel(nParam1, nParam2);
				break;

			// The room created for the current opponent moves the lobby to scene 33, which starts
			// the game.
			case NTF_NEWGAMEROOM:
				if (tmpOpponent != null && nParam1 == tmpOpponent.idDB) {
					nScene = 33;
					NL.resetTimeout();
				}
				break;

			case NTF_SESSIONINFO:
				m_player p1 = getPlayer(nParam1, true);
				if (p1 != null) {
					p1.fSession = nParam2;
				}
				break;

			// nParam2 equal to 1 marks a champion change; with an id of 0 the champion is cleared
			// and the payload skipped.
			case NTF_PLAYERINFO_CHANGE:
				if (nParam2 == 1) {
					if (nParam1 == 0) {
						ctrlChampion.person = champion = null;
						ctrlChampion.invalidate();
						dis.skip(nLen);
						break;
					} else {
						ctrlChampion.person = champion = playerCache
								.netcreate(nParam1);
					}
				}
				m_player p2 = getPlayer(nParam1, true);
				if (p2 != null) {
					p2.store(dis, nLen, false);
				} else {
					dis.skip(nLen);
				}
				break;

			case NTF_GAMEROOMINFO:
				if (ctrlRoomList != null) {
					switch (nParam1) {
					case 1:
						ctrlRoomList.netadd(dis, nLen, nParam2);
						break;
					case 0:
						ctrlRoomList.netdelete(nParam2);
						break;
					case 2:
						if (nParam2 != 0) {
							NL.ReqDataNoWait(MSNetwork.TYPE_GAMEROOMINFO,
									ctrlRoomList.netgetLastRoomID(),
									nFetchSize);
						}
						break;
					}
				} else {
					dis.skip(nLen);
				}
				break;

			case NTF_GAMEROOMCHANGE:
				if (ctrlRoomList != null) {
					m_room r = ctrlRoomList.netseekRoom(nParam1);
					if (r != null) {
						r.nAudience = nParam2;
						ctrlRoomList.invalidate();
					}
				}
				break;

			// Parameter 1 means a guild image and 0 a face. When decoding fails, a built-in
			// placeholder image is stored instead, so later requests find a cached entry.
			case NTF_IMAGE:
				Image img = Image.createImage(dis, nLen);
				switch (nParam1) {
				case 1:
					if (img == null) {
						img = png.prepareImages(3, 22);
					}
					imgGuild.storeImage(nParam2, img);
					break;
				case 0:
					if (img == null) {
						img = png.prepareImages(5, 4);
					}
					imgFaces.storeImage(nParam2, img);
					break;
				}
				break;

			case NTF_SHOP:
				OnShop(dis, nParam1, nParam2, nLen);
				break;
				
			// Parameter 1 equal to 0 means an immediate restart, and the session is closed;
			// otherwise only a warning is shown. Each parameter is divided by 60 for display.
			case NTF_SERVERDOWN: // server shutdown notice
				if(nParam1==0){
					alert(GameView.getString(R.string.bn_fmt_ServerRestart, nParam2/60));
					NL.disconnect(false);
					App.board.closePopupTalk();
					App.resetState(def.GAME_MENU);
				}else{
					alert(GameView.getString(R.string.bn_fmt_ServerDown, nParam1/60, nParam2/60));
				}
				break;
				
			// Parameter 1 equal to 0 shows the text briefly and any other value shows a message
			// box. Parameter 2 equal to 1 then forces a quit, with a stock question shown only
			// when no text came with it.
			case NTF_SERVERMSG: // server message
				if(nLen>0){
					String strParam = MSNetwork.getString(dis, nLen);
					if(nParam1==0){
						alert(strParam);
					}else{
						GameView.showMessageBox(strParam);
					}
				}
				switch(nParam2){
				case 1: // forced quit
					NL.disconnect(false);
					App.board.closePopupTalk();
					App.resetState(def.GAME_MENU);
					if(nLen==0){
						App.LoadQuestion(1299);
					}
					break;
				}
				break;
				
			case NTF_INVITED:
				OnInvited(nParam1, nParam2);
				break;
			
			// The notifications below are game events on the board and are passed on unchanged.
			case BoardHelper.NTF_GAME_RESTART:
			{	
				App.board.onRestartGame();
			}
			break;
			
			case BoardHelper.NTF_GAME_OPEN:
			{
				App.board.onSetOpening(nParam1, nParam2);
			}
			break;

			case BoardHelper.NTF_GAME_NEXTMOVE:
			{
				App.board.onUpdated(nParam1, nParam2);
				NL.resetTimeout();
			}
			break;

			case BoardHelper.NTF_GAME_ACKNEXTMOVE:
			{
				App.board.onAckUpdated(nParam1, nParam2);
			}
			break;

			// Query codes in nParam2: 1 give up, 2 request a new game, 3 decline it, 4 request a
			// draw, 5 refuse the draw, 6 accept it and 7 timeout.
			case BoardHelper.NTF_GAME_QUERY:
			{
				switch(nParam2){
				case 1:
					App.board.onGiveup(nParam1);
					break;
				case 2:
					App.board.onRequestNewGame(nParam1);
					break;
				case 3:
					App.board.onDeclineNewGame(nParam1);
					break;
				case 4:
					App.board.onRequestDraw(nParam1); 
					break;
				case 5:
					App.board.onReplyDraw(nParam1, false);
					break;
				case 6:
					App.board.onReplyDraw(nParam1,true);
					break;
				case 7:
					App.board.onTimeout(nParam1);
					break;
				}
			}
			break;

			case BoardHelper.NTF_GAME_VERSION:
			{
				App.board.onVersion(nParam1, nParam2);
			}
			break;
			
			case BoardHelper.NTF_PLAYER_DISCONNECT:
			{
				App.board.onPlayerDisconnected(nParam1, nParam2);
			}
			break;
			}
		}
	};

	/**
	 * Only the invitation timeout, armed in the lobby, is handled. It alerts and sets scene 99,
	 * which in the lobby cleans up the invitation.
	 */
	MSNetwork.AckResult OnTimeout = new MSNetwork.AckResult() {
		@Override
		public void on(int nResult) {
			switch (nResult) {
			case NTF_INVITED:
				alert(GameView.getString(R.string.bn_Inv_NotResponding));
				nScene = 99; // notice and re-render
				break;
			}
		}
	};

	/**
	 * Menu callbacks: onPostOpen decorates a menu level after it opens, and onPreOpen decides
	 * whether the chosen key opens a submenu or runs an action.
	 */
	CtrlWMMenu.MenuHandler mHandler = new CtrlWMMenu.MenuHandler() {
		@Override
		public void onPostOpen(CtrlWMMenu ctrl, int nKeyScene) {
			CtrlBase ctrlMail;
			switch (nKeyScene) {
			case 1000:
				ctrlMail = ctrl.getChildByID(1050);
				if (ctrlMail != null && ctrlMail.nSelect != nNewMail) {
					ctrlMail.nSelect = nNewMail;// mail ntf
					ctrlMail.invalidate();
				}
				break;
			case 1010:
				// After 30 or more finished games the battle royale entry gets a join
				// recommendation.
				if (my.Win + my.Lose + my.Draw >= 30) {
					ctrl.seekChildByID(1014).strTitle += GameView
							.getString(R.string.bn_msg_RecommandToJoin);
				}
				// The first three league entries get their time limit in minutes from _LT.
				for (int i = 0; i < 3; i++) {
					CtrlBase base = ctrl.seekChildByID(1011 + i);
					base.strTitle += "("
							+ GameView.getString(R.string.bn_fmt_TimeLimit, 
							_LT[MSNetwork.nGameID-1][i])+ ")";
				}
				break;
			}
		}

		// Returns true for the four submenu keys so they open. Action keys navigate and return
		// false.
		@Override
		public boolean onPreOpen(CtrlWMMenu ctrl, int nextKeyScene) {
			switch (nextKeyScene) {
			case 1010:// league sub menu
			case 1020:// ranking sub menu
			case 1030:// guild sub menu
			case 1040:// board sub menu
				return true;

			case 1011:
			case 1012:
			case 1013:
				// Keys 1011 to 1013 select leagues 0 to 2.
				setLeagueInfo(nextKeyScene - 1011);
				callState(BN_LOBBY);
				break;
			case 1014:
				linkPage("BR_list.asp?T=" + MSNetwork.nGameID);
				break;
			case 1021:
				linkPage("Player_rank.asp?T=" + MSNetwork.nGameID);
				break;
			case 1022:
				linkPage("Player_list.asp?T=" + MSNetwork.nGameID);
				break;
			case 1031:
				linkPage("Guild_list.asp?T=" + MSNetwork.nGameID);
				break;
			case 1032:// My Guild
				if (my.idGuild <= 0) {
					alert(GameView.getString(R.string.bn_err_NoGuild));
				} else {
					linkPage("GB_root.asp?T=" + my.idGuild);
				}
				break;
			case 1033:
				linkPage("Guild_root.asp?T=" + MSNetwork.nGameID);
				break;
			case 1041:
			case 1042:
			case 1043:
				// Keys 1041 to 1043 open board types 0 to 2.
				linkPage("BBS_root.asp?T=" + (nextKeyScene - 1041));
				break;
			case 1044:
				linkPage("CCP_root.asp");
				break;
			case 1050:
				linkPage("Mail_root.asp");
				break;
			case 1060: // BNShop
				callState(BN_SHOP);
				break;
			case 1070:
				linkPage("My_root.asp?T=" + MSNetwork.nGameID);
				break;
			case 1080:
				linkPage("Friend_list.asp?T=" + MSNetwork.nGameID);
				break;
			}
			return false;
		}
	};

	CtrlCheckButton checkShow[] = new CtrlCheckButton[4];
	CtrlSlideShow<NetItemInfo> ctrlItemList;

	/**
	 * Enters the lobby room and requests the first page of roommates and rooms. nCurMatePage is
	 * reset so later roommate page requests count up from 1.
	 */
	void dispatchLobby(int nRoomID) throws IOException {
		NL.EnterRoom(MSNetwork.nGameID, nRoomID);
		nCurMatePage = 0;
		NL.ReqDataNoWait(MSNetwork.TYPE_ROOMMATE, nCurMatePage, nFetchSize);
		NL.ReqDataNoWait(MSNetwork.TYPE_GAMEROOMINFO, nCurMatePage, nFetchSize);
	}

	/**
	 * True only for league index 3, because ID_LOBBY + 3 equals ID_BATTLE_ROYALE.
	 */
	static boolean isBattleRoyal() {
		return ID_LOBBY + myTour.nTourIndex == ID_BATTLE_ROYALE;
	}

	/**
	 * Lobby scenes: 0 builds, 1 idles, 10 rejoins after a game, 98 resets after a game, 99 and 100
	 * clean up an invitation, 18 to 23 run the invitation dialog, 30 to 32 handle watching, 33
	 * starts a game and any other scene leaves.
	 */
	void Lobby(Graphics g) throws IOException {
		switch (nScene) {
		case 0:
			// The room id is set before the controls are built, because scene 1 checks it for the
			// battle royale license.
			MSNetwork.nRoomID = ID_LOBBY + myTour.nTourIndex;
			dlg.addChild(new CtrlStatic(16, App.idBG))
					.setBounds(0, 0, GameView.ASW, GameView.ASH);
			misc.addCloseButton(dlg, true);

			// The left third holds the player list. The right two thirds hold the room list, split
			// with the chat area in battle royale.
			float x = 5, y = 5, w = GameView.ASW / 3, h = GameView.ASH - 9;
			addConnectionList((int) x, (int) y, (int) w, (int) h, true);
			x += w;
			y = 5 + 40;
			h = GameView.ASH - 40 - 9;
			if (isBattleRoyal()) {
				addRoomList((int) x, (int) y, (int) w * 2 - 2, GameView.ASH / 2 - 49);
				addChatControls((int) x, GameView.ASH / 2 + 5,
						(int) w * 2 - 2 - 5, GameView.ASH / 2 - 10);
			} else {
				addRoomList((int) x, (int) y, (int) w * 2 - 2, (int) h);
			}
			// The own player is invitable on entry, matching the check button that starts checked.
			my.setInvitable(true);
			CtrlBase ctrlBase = dlg.addChild(new CtrlCheckButton(
					GameView.getString(R.string.bn_btn_Invitable), true) {
				@Override
				public void onStateChanged(boolean bNewState) {
					my.setInvitable(bNewState);
					if (ctrlPlayerList != null) {
						ctrlPlayerList.invalidate();
					}
				}
			}).setID(8196);
			ctrlBase.setBounds(0, 0, 100, 33);
			ctrlBase.setEnable(!isBattleRoyal());
			ctrlBase.align(GameView.ASW - 48, 5, 24);// top right
			ctrlBase = dlg.addChild(new CtrlButton(GameView.mContext
					.getResources().getDrawable(
							android.R.drawable.star_big_on), GameView
					.getString(R.string.bn_btn_QuickGame), false)
					.registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							// Quick game picks a match from the list for the own id; if none is
							// found, it alerts instead of opening the dialog.
							tmpOpponent = ctrlPlayerList.netseekmatch(my.idDB);
							if (tmpOpponent == null) {
								alert(GameView
										.getString(R.string.bn_err_Player));
							} else {
								bMyInvitation = true;
								nScene = 20;
							}
						}
					}));
			ctrlBase.setID(8197).setBounds(0, 0, 100, 33);
			ctrlBase.align(GameView.ASW - 48 - 101, 5, 24);
			dispatchLobby(ID_LOBBY + myTour.nTourIndex);
			nScene++;
		// There is no break after scene 0, so the first frame also paints.
		case 1:
			// A battle royale player with a license of 0 is sent to scene 999, which leaves the
			// lobby, and sees a help message.
			if (MSNetwork.nRoomID == ID_BATTLE_ROYALE && my.nLC == 0) {
				nScene = 999;
				GameView.AddHelpMessage(R.string.bn_msg_LC0);
			} else {
				setInputScene(1);
				dlg.paint(g);
			}
			break;

		// Rejoining after a game enters the room again and plays the lobby music.
		case 10:
			dispatchLobby(ID_LOBBY + myTour.nTourIndex);
			App.playMMFRaw(R.raw.misc15, true);
			nScene = 1;
			break;
		// Scene 98 is set by startGame, so returning from the board resets the positions, lists
		// and chat before rejoining in scene 10.
		case 98:
			my.setInvitable(true);
			my.nPosition = 0;
			if (tmpOpponent != null) {
				tmpOpponent.nPosition = 0;
			}
			resetConnectionList();
			resetRoomList();
			bPeerConnected = false;
			nScene = 10;
			if (ctrlChatTarget != null) {
				ctrlChatTarget.move2End();
			}
			dlg.invalidate();
			setChatTarget((CtrlRichTextBox) dlg.getChildByID(0x2002));
			break;

		// Scene 99 first clears the session info, then falls into 100's cleanup.
		case 99:
			NL.ReqUpdateDataNoWait(MSNetwork.TYPE_SESSIONINFO, idDB, my.fSession, null);
		case 100:
			// If the peer had acknowledged, it is told: -2 if this side invited, -1 if this side
			// was invited.
			if (bPeerConnected) {
				NL.ReqTalkTo(tmpOpponent.idDB, NTF_INVITED,
						bMyInvitation ? -2 : -1, idDB, null);
				bPeerConnected = false;
			}
			if (ctrlChatTarget != null) {
				ctrlChatTarget.move2End();
			}
			setChatTarget((CtrlRichTextBox) dlg.getChildByID(0x2002));
			// Scene 100 rebuilds the dialog for a new inviter by replaying the invitation from
			// scene 1.
			if (nScene == 100) {
				nScene = 1;
				dlg.paint(g);
				OnInvited(0, tmpOpponent.idDB);
			} else {
				nScene = 1;
			}
			break;

		// The unknown inviter's info is fetched once, when the animation ticker is 0; the reply
		// moves on to the VS dialog.
		case 18: // dialog & connecting
			if (nAniTicker == 0) { 
				NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
					public void on(DataInputStream dis, int nLen) throws IOException {
						NL.registerAckDataHandler(null);
						tmpOpponent.store(dis, nLen, false);
						nScene = 20;
					}
				});
				NL.ReqData(MSNetwork.TYPE_MATEINFO, tmpOpponent.idDB, 1);
			}
			break;

		// Scene 19 (known inviter) and scene 20 (chosen player) both build the dialog and then
		// stay in scene 21.
		case 19: // dialog & ready
		case 20: // CCC VS
			addVSDialog(g, bMyInvitation);
			setInputScene(21);
			nScene = 21;
		case 21:
			dlg.paint(g);
			break;

		// Sends code 0 if this side invites, or 2 if it accepts, and arms the invitation timeout.
		// A missing opponent goes to cleanup instead.
		case 22:
			if (tmpOpponent == null) {
				nScene = 99;
			} else {
				NL.setTimeout(NTF_INVITED);
				NL.ReqUpdateDataNoWait(MSNetwork.TYPE_SESSIONINFO, idDB, 0, null);
				NL.ReqTalkTo(tmpOpponent.idDB, NTF_INVITED,
						bMyInvitation ? 0 : 2, idDB, null);
				nScene = 21; // invite with wait for timer.
			}
			break;

		// Asks the server for a game room with the opponent; its notification NTF_NEWGAMEROOM
		// moves to scene 33.
		case 23: // accept start game
			if (nAniTicker <= 0) {
				my.setInvitable(false);
				NL.setTimeout(NTF_INVITED);
				NL.ReqUpdateData(MSNetwork.TYPE_NEWGAMEROOM, tmpOpponent.idDB, my.fSession, null);
			}
			break;

		// Watching uses the chosen room's two players.
		case 31:
		case 32: // Watch OR Accept Game
			startGame(tmpRoom.player1.idDB, tmpRoom.player2.idDB);
			break;

		// Reads the answer to question 6: 0 means watch, anything else means cancel.
		case 30:
			if (App.nParam == 0) {// 0=watching,1=cancel
				NL.EnterRoom(MSNetwork.nGameID, tmpRoom.idRoom);
				nScene = 32;
			} else {
				dlg.invalidate();
				nScene = 1;
			}
			break;

		case 33: // Start Game
			startGame(idDB, tmpOpponent.idDB);
			break;

		// Leaving stops chat delivery and returns to room 0.
		default:// leave the lobby
			NL.registerAckTalkAllHandler(null);
			NL.EnterRoom(MSNetwork.nGameID, 0);
			returnState();
			break;
		}
	}

	/**
	 * Builds the chat box (ID 0x2002) and the input line (ID 0x2003) below it. A message is sent
	 * as id, guild, name and text separated by \b, the layout enColorNetChat parses.
	 */
	void addChatControls(int x, int y, int w, int h) {
		CtrlRichTextBox box = new CtrlRichTextBox(x, y, w, h - 35, true);
		box.setDefaultColor(0xFFFFFF, 0);
		box.setFontSize(defkey.FONT_SIZE);
		box.setID(0x2002);
		// 1 << 30 is 0x40000000, so the background has a low alpha value.
		box.rgbBackground = 1 << 30; // semi-transparent
		dlg.addChild(box);
		setChatTarget((CtrlRichTextBox) dlg.getChildByID(0x2002));
		CtrlEdit ctrl = new CtrlEdit(null, 100) {
			@Override
			public boolean onEditDone(String strNew) {
				if (strNew != null) {
					NL.ReqTalkAll(Integer.toString(my.idDB) + "\b"
							+ Integer.toString(my.idGuild) + "\b" 
							+ my.strName + "\b" + strNew);
				}
				return true;
			}
		};
		ctrl.setBounds(x, y + h - 30, w, 30); // bottom
		ctrl.setID(0x2003);
		ctrl.setFontSize(18);
		ctrl.bShadow = false;
		ctrl.strHint = GameView.getString(R.string.bn_hint_Dialog);
		dlg.addChild(ctrl);
	}

	void setChatTarget(CtrlRichTextBox ctrl) {
		ctrlChatTarget = ctrl;
		registerChatListener();
	}

	/**
	 * Splits the four \b-separated fields and wraps the line in colour codes. For example,
	 * "42\b5\bAB\bhi" with own id 42 gives "&F13&AB:hi&F16&".
	 */
	public String enColorNetChat(String strReceived) {
		// strReceived={UserIdx}\b{GuildIdx}\b{UserName}\b{ChatMessage}
		int nFC, e, n, idDB, idGuild;
		String strName;
		nFC = 15;
		idDB = idGuild = 0;
		strName = null;
		e = strReceived.indexOf('\b');
		if (e > 0) {
			idDB = CtrlRichTextBox.pickNumber(strReceived, 0);
			idGuild = CtrlRichTextBox.pickNumber(strReceived, e + 1);
			e = strReceived.indexOf('\b', e + 1);
			n = strReceived.indexOf('\b', e + 1);
			strName = strReceived.substring(e + 1, n);
			strReceived = strReceived.substring(n + 1);
		}
		// Id 1 gets colour 4, the own id 13, the same non-zero guild 10 and anyone else 15.
		if (idDB == 1) {// System
			nFC = 4;
		} else if (idDB == my.idDB)// Personal
		{
			nFC = 13;
		} else if (idGuild != 0 && idGuild == my.idGuild) {
			nFC = 10;
		}
		return "&F" + nFC + "&" + strName + ":" + strReceived + "&F16&";
	}

	/**
	 * Each chat line is formatted, added to the current target box and scrolled into view.
	 */
	void registerChatListener() {
		NL.registerAckTalkAllHandler(new MSNetwork.AckTalkAllHandler() {
			@Override
			public void on(int nMember, String strReceived) {
				if (ctrlChatTarget != null) {
					ctrlChatTarget.addString(enColorNetChat(strReceived), 800);
					ctrlChatTarget.move2End();
				}
			}
		});
	}

	/**
	 * Optionally adds two sort buttons (IDs 0x2006 and 0x2007) above the list, then adds the
	 * reused player list (ID 0x2001). The first button sorts by license in battle royale and by
	 * rank points elsewhere.
	 */
	void addConnectionList(int x, int y, int w, int h, boolean bSort) {
		if (bSort) {
			String strHeader;
			if (isBattleRoyal()) {
				strHeader = "LC";
			} else {
				strHeader = "RP";
			}
			dlg.addChild(
					new CtrlButton(null, strHeader + "\u25BC", false)
							.registerClickHandler(new CtrlButton.ClickHandler() {
								@Override
								public void onClick(CtrlBase ctrl) {
									ctrlPlayerList
											.sortByRP(ctrl.nSelect == 1);
									// Each click flips nSelect between 0 and 1, sets the arrow to
									// match and resets the other button's label.
									ctrl.nSelect = 1 - ctrl.nSelect; // Inverse
																		// Sort
																		// Status.
									ctrl.setText(strHeader
											+ (ctrl.nSelect == 1 ? "\u25B2"
													: "\u25BC"));
									dlg.getChildByID(0x2007).setText(
											GameView.getString(R.string.bn_btn_Name));
									dlg.invalidate();
								}
							})).setBounds(x, y, w / 2 - 6, 33).setID(0x2006);
			dlg.addChild(
					new CtrlButton(null, GameView.getString(R.string.bn_btn_Name), false)
							.registerClickHandler(new CtrlButton.ClickHandler() {
								@Override
								public void onClick(CtrlBase ctrl) {
									ctrlPlayerList
											.sortByName(ctrl.nSelect == 1);
									ctrl.nSelect = 1 - ctrl.nSelect; // Inverse
																		// Sort
																		// Status.
									ctrl.setText(GameView.getString(R.string.bn_btn_Name)
											+ (ctrl.nSelect == 1 ? "\u25B2"
													: "\u25BC"));
									dlg.getChildByID(0x2006).setText(strHeader);
									dlg.invalidate();
								}
							})).setBounds(x + w / 2, y, w / 2 - 7, 33)
					.setID(0x2007);
			y += 40;
			h -= 40;
		}

		// The list is created once and only emptied afterwards, so its selection handler persists.
		if (ctrlPlayerList != null) {
			ctrlPlayerList.removeAll();
		} else {
			ctrlPlayerList = new NetPlayerList(48, 3) {
				@Override
				public boolean OnSelChange(int nNewSelect) {
					if (super.OnSelChange(nNewSelect)) {
						bMyInvitation = true;
						tmpOpponent = (m_player) getObject(nNewSelect);
						boolean bSameUser = false;
						boolean bEnable = true;
						String strMsg = "";
						// Selecting oneself opens the dialog with one card and no invitation.
						if (tmpOpponent.idDB == my.idDB) {
							bSameUser = true;
							nScene = 20;
						} else if (bEnable && !tmpOpponent.isInvitable()) {
							if (isBattleRoyal() && tmpOpponent.nLC != my.nLC) {
								strMsg = GameView.getString(R.string.
										bn_fmt_NotPermitLC,
										tmpOpponent.strName);
							} else {
								strMsg = GameView.getString(R.string.
										bn_fmt_NotPermit, tmpOpponent.strName);
							}
							bEnable = false;
						}
						if (!bSameUser) {
							if (bEnable) {
								nScene = 20;
							} else {
								alert(strMsg);
							}
						}
						return bEnable;
					}
					return false;
				}
			};
		}
		// Lobby lists do not force face images to load.
		ctrlPlayerList.bEnforceFaceLoad = false; // no face image loading
		dlg.addChild(ctrlPlayerList).setBounds(x, y, w - 5, h)
				.setProperty(true, true).setID(0x2001);
	}

	void resetConnectionList() {
		if (ctrlPlayerList != null) {
			ctrlPlayerList.removeAll();
		}
	}

	/**
	 * Adds the reused room list. Selecting a room fills question 6 with "name(points) vs
	 * name(points)" and waits for the answer in scene 30.
	 */
	void addRoomList(int x, int y, int w, int h) {
		if (ctrlRoomList != null) {
			ctrlRoomList.removeAll();
		} else {
			ctrlRoomList = new NetRoomList(48, 3) {
				@Override
				public boolean OnSelChange(int nNewSelect) {
					if (super.OnSelChange(nNewSelect)) {
						tmpRoom = (m_room) getObject(nNewSelect);
						App.strRData[0] = tmpRoom.player1.strName + "("
								+ (int) tmpRoom.player1.nRankPoint + ") vs "
								+ tmpRoom.player2.strName + "("
								+ (int) tmpRoom.player2.nRankPoint + ")";
						App.LoadQuestion(6);
						nScene = 30;
						return true;
					}
					return false;
				}
			};
		}

		dlg.addChild(ctrlRoomList).setBounds(x, y, w - 5, h)
				.setProperty(true, true);
	}

	void resetRoomList() {
		if (ctrlRoomList != null) {
			ctrlRoomList.removeAll();
		}
	}

	/**
	 * Adds a full-screen dimmer and a cancel button (ID 8203) that removes the dimmer's sibling
	 * controls. A two-card dialog with an OK button (ID 8202) is shown only in the lobby against
	 * another player whose license matches in battle royale; otherwise one card is centred.
	 */
	void addVSDialog(Graphics g, boolean bActive) {
		final CtrlBase ctrlDimm = dlg.addChild(new CtrlStatic());
		ctrlDimm.setBounds(0, 0, GameView.ASW, GameView.ASH);
		ctrlDimm.setProperty(true, false);
		dlg.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(
				android.R.drawable.ic_menu_revert), 
			GameView.getString(bActive ? R.string.bn_btn_Cancel 
				: R.string.bn_btn_Decline), false)
				.registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public void onClick(CtrlBase ctrl) {
						ctrlDimm.removeSiblings();
					}
				})).setBounds(GameView.cx + 195 - 30, 240, 30, 30).setID(8203);
		g.default_paint.setColor(0xFF000000);

		if (my.idDB != tmpOpponent.idDB && nState == BN_LOBBY
			&&(!isBattleRoyal() || my.nLC==tmpOpponent.nLC)) {
			NetPlayerInfo.RequestUpdateTAP(my);
			NetPlayerInfo.RequestUpdateTAP(tmpOpponent);
			CtrlBase ctrlInfo = dlg.addChild(new NetPlayerInfo(this,my));
			ctrlInfo.setBounds(GameView.cx - 195, 59, 195, 180);
			
			dlg.addChild(new NetPlayerInfo(this,tmpOpponent)).setBounds(GameView.cx + 1, 59, 195, 180);
			
			final CtrlButton ctrlOK = (CtrlButton)dlg.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(
							android.R.drawable.ic_media_play), GameView
							.getString(bActive ? R.string.bn_Inv_Invite :
								R.string.bn_Inv_Accept1), false)
			.registerClickHandler(new CtrlButton.ClickHandler() {
				@Override
				public void onClick(CtrlBase ctrl) {
					// Disabling OK both blocks a second click and marks, for OnInvited, that this
					// side has sent its invitation.
					ctrl.bDisabled = true;
					nScene = 22;
				}
			}));
			ctrlOK.setBounds(GameView.cx - 195, 240, 356+2, 30).setID(8202);
		} else {
			dlg.addChild(new NetPlayerInfo(this,tmpOpponent)).setBounds(GameView.cx - 195/2, 59, 195, 180);
			dlg.getChildByID(8203).setBounds(GameView.cx - 195/2, 240, 195, 30);
			NetPlayerInfo.RequestUpdateTAP(tmpOpponent);
		}
	}

	/**
	 * Prepares the board for a network game and switches to it. nScene 98 makes the lobby reset
	 * itself when the board returns.
	 */
	void startGame(int nParam1, int nParam2) {
		App.board.clearMemory();
		App.board.bChess = (MSNetwork.nGameID == 2);
		App.board.bTrainMode = false;
		App.board.bVSMode = true;
		
		// If the own id is one of the two, the game is played; otherwise it is watched, using the
		// players from the room list.
		if (nParam1 == idDB || nParam2 == idDB) {
			App.board.player1 = my;
			App.board.player2 = tmpOpponent;
		} else if (ctrlRoomList != null) {
			App.board.player1 = ctrlRoomList.netfindID(nParam1);
			App.board.player2 = ctrlRoomList.netfindID(nParam2);
		}

		App.board.player1.nPosition = 0;
		App.board.player2.nPosition = 0;
		App.board.myTour = myTour;

		App.board.strChatName = Integer.toString(my.idDB)
				+ "\b" + Integer.toString(my.idGuild)
				+ "\b" + my.strName + "\b";
		App.board.netgame = mGameHandler;
		App.board.onRestartGame();
		App.callState(def.GAME_BOARD);
		nScene = 98;
	}

	/**
	 * Looks in the lobby player list, then in the room list. Both lists must already exist.
	 */
	m_player findPlayer(int idDB) {
		m_player m = ctrlPlayerList.netseekobj(idDB);
		if (m == null) {
			m = ctrlRoomList.netfindID(idDB);
		}
		return m;
	}

	/**
	 * Returns the cached player, or null. When bModified is set, it also repaints whichever
	 * controls show that player: the player list, the own card or the champion card.
	 */
	m_player getPlayer(int idDB, boolean bModified) {
		m_player m = playerCache.netseekobj(idDB);
		CtrlBase ctrl;
		if (bModified) {
			if (ctrlPlayerList != null && ctrlPlayerList.netseekobj(idDB) != null) {
				ctrlPlayerList.invalidate();
			}
			if (idDB == BattleNet.idDB) {
				ctrl = dlg.getChildByID(0x1000);
				if (ctrl != null) {
					ctrl.invalidate();
				}
			}

			if (champion != null && champion.idDB == idDB) {
				ctrl = dlg.getChildByID(0x1001);
				if (ctrl != null) {
					ctrl.invalidate();
				}
			}
		}
		return m;
	}

	/**
	 * Handles an NTF_INVITED code from another player. Codes seen here: 0 invite, 1 acknowledged,
	 * 2 accepted, -1 declined, -2 cancelled, -3 busy, -4 not allowed and -5 already invited.
	 * Returns true when the code was handled in the list or dialog scenes.
	 */
	boolean OnInvited(int nParam1, int idOpponent) throws IOException {
		boolean bRet = false;
		CtrlCheckButton chkAcceptable = (CtrlCheckButton) dlg
				.getChildByID(8196);
		switch (nScene) {
		case 1: // player list
			// The invitable check box (ID 8196) decides: when it is unchecked or missing, the
			// reply is -4.
			if (chkAcceptable == null || !chkAcceptable.isChecked()) {
				NL.ReqTalkTo(idOpponent, NTF_INVITED,
						-4, idDB, null);
				bRet = true;
			} else if (nParam1 == 0 && ctrlPlayerList != null) {
				bMyInvitation = false;
				bPeerConnected = true;
				tmpOpponent = ctrlPlayerList.netseekobj(idOpponent);
				if (tmpOpponent == null) {
					tmpOpponent = playerCache.netcreate(idOpponent);
					nScene = 18;

				} else {
					nScene = 19;
				}

				NL.ReqTalkTo(idOpponent, NTF_INVITED,
						1, idDB, null);
				bRet = true;
			} else {
				NL.ReqTalkTo(idOpponent, NTF_INVITED,
						-3, idDB, null);
				bRet = true;
			}
			break;

		// In the dialog, a code from the shown opponent updates the buttons; codes from anyone
		// else are invitations from a third player.
		case 21: // VS dialog open
			if (idOpponent == tmpOpponent.idDB) {
				int nResult = nParam1;
				String btnOK, btnCancel;
				btnOK = "debug:" + nResult;
				btnCancel = GameView.getString(R.string.bn_btn_Cancel);
				CtrlButton ctrlOK = (CtrlButton)dlg.getChildByID(8202);
				CtrlButton ctrlCancel = (CtrlButton)dlg.getChildByID(8203);
				// Any non-negative code counts as the peer being connected, and each reply clears
				// the pending invitation timeout.
				bPeerConnected = (nResult>=0);
				NL.resetTimeout();
				switch (nResult) {
				case -5:
					if (ctrlOK != null) {
						ctrlOK.bDisabled = true;
					}
					btnOK = GameView.getString(R.string.bn_Inv_Already);
					break;

				case -4:
					if (ctrlOK != null) {
						ctrlOK.bDisabled = true;
					}
					btnOK = GameView.getString(R.string.bn_Inv_NotAllowed);
					break;

				case -3:
					if (ctrlOK != null) {
						ctrlOK.bDisabled = true;
					}
					btnOK = GameView.getString(R.string.bn_Inv_Busy);
					break;

				case -2:
					if (ctrlOK != null) {
						ctrlOK.bDisabled = true;
					}
					btnOK = GameView.getString(R.string.bn_Inv_Canceled);
					break;

				case -1:
					if (ctrlOK != null) {
						ctrlOK.bDisabled = true;
					}
					bMyInvitation = false;
					btnOK = GameView.getString(R.string.bn_Inv_Declined);
					break;

				// If both sides invited each other (our OK already disabled), only the lower id
				// creates the room. For ids 10 and 20, side 10 goes to scene 23 and side 20 waits
				// for NTF_NEWGAMEROOM.
				case 0: 
					if (bMyInvitation && ctrlOK != null && ctrlOK.bDisabled) {
						bMyInvitation = idDB<idOpponent;// ConflictGuard
						ctrlOK.bDisabled = true;
						btnOK = GameView.getString(R.string.bn_Inv_StartGame);
						if (bMyInvitation) {
							nScene = 23;
						}
						break;
					} else {
						if (ctrlOK != null) {
							ctrlOK.bDisabled = false; // now activate.
						}								
						btnOK = GameView.getString(bMyInvitation ? R.string.bn_Inv_Accept2 : R.string.bn_Inv_Accept1);
						bMyInvitation = false;
						btnCancel = GameView.getString(R.string.bn_btn_Decline);
						NL.ReqTalkTo(idOpponent,
								NTF_INVITED,
								1, idDB, null);
						break;
					}

				// Code 1 means the peer has the dialog open and this side waits.
				case 1:
					btnOK = GameView.getString(R.string.bn_Inv_Waiting);
					btnCancel = GameView.getString(R.string.bn_Inv_Cancel);
					break;

				// Code 2 means the peer accepted, so this side creates the room in scene 23.
				case 2:
					btnOK = GameView
							.getString(R.string.bn_Inv_StartGame);
					nScene = 23;
					break;

				default:
					break;
				}
				if (ctrlOK != null) {
					ctrlOK.setText(btnOK);
				}
				if (ctrlCancel != null) {
					ctrlCancel.setText(btnCancel);
				}
			} else // invitation from another player
			{
				// A third player's invitation replaces a dialog that only shows oneself; otherwise
				// the reply is -3 if this side invited and -5 if not.
				if (nParam1 == 0) {
					if (tmpOpponent.idDB == my.idDB) {
						tmpOpponent = ctrlPlayerList.netseekobj(idOpponent);
						if (tmpOpponent == null) {
							tmpOpponent = playerCache.netcreate(idOpponent);
						}
						nScene = 100; // rebuild popup dialog
					} else {
						NL.ReqTalkTo(idOpponent,
								NTF_INVITED,
								bMyInvitation ? -3 : -5, idDB, null);
					}
				}
			}
			bRet = true;
			break;
		// In any other scene a new invitation is answered as busy.
		default:
			if (nParam1 == 0) {
				NL.ReqTalkTo(idOpponent, NTF_INVITED, -3, idDB, null);
			}
			break;
		}
		return bRet;
	}

	/**
	 * Shop notifications: parameter 0 lists nParam2 items, 1 or 2 brings item details, 3 or 4
	 * brings a data chunk, and 8 brings the server time. Unknown codes are logged and their
	 * payload skipped.
	 */
	void OnShop(DataInputStream dis, int nParam1, int nParam2, int nLen)
			throws IOException {
		NetItemInfo e;
		switch (nParam1) {
		// Each list entry is an id and a code. The matching item is created or updated, and its
		// details are requested: mode 2 if its preview expired, 1 otherwise.
		case 0: // item list
			while (nParam2-- > 0) {
				int idDB = MSNetwork.htonl(dis.readInt());
				String strItemCode = MSNetwork.getVarString(dis);
				
				e = itemShop.getByIDDB(idDB);
				if (e == null) {
					itemShop.add(e=new NetItemInfo(idDB, strItemCode));					
				} else {
					e.strItemCode = strItemCode;
				}
				// After the list ends, scene 99 applies the filter and shows the items.
				NL.ReqDataNoWait(15, e.isPreviewExpired() ? 2 : 1, idDB);
			}
			nScene = 99;
			break;

		case 1:
		case 2:
			e = itemShop.getByIDDB(nParam2);
			if(e!=null){
				e.store(dis, nLen);
				ctrlItemList.updateElement(e);
				// Data (request mode 4) is fetched only for an unexpired item that is not saved
				// correctly or not yet in the DRM store.
				if (!e.isExpired() && (!e.isSavedWell() || !CCC4.itemDRMs.contains(e))) {
					NL.ReqDataNoWait(15, 4, e.idDB);
				}
			}else{
				dis.skip(nLen);
			}
			break;
			
		case 3:
		case 4:
			e = itemShop.getByIDDB(nParam2);
			if(e!=null){
				e.onNextChunk(nParam1, dis,nLen);
				ctrlItemList.updateElement(e);
			}else{
				dis.skip(nLen);
			}
			break;
			
		// The server time is stored with the local elapsed clock at receipt, so later code can
		// tell how much time has passed, and the license is saved.
		case 8:// nParam2 = server time
			NetItemInfo.tServerTime = nParam2;
			NetItemInfo.tServerTimeReceived = SystemClock.elapsedRealtime();
			CCC4.SaveLicense();
			break;
			
		default:
			Log.e("OnShop", "unknown param1=" + nParam1 + ":param2=" + nParam2 + ":nLen=" + nLen);
			dis.skip(nLen);
			break;
		}
	}

	/**
	 * Scene 0 builds the shop: background, item list, filter buttons, balance label (0x3001) and
	 * buy button (0x3002). It then loads item info, which sets scene 1 or, when the list has to be
	 * fetched first, scene 10. Scene 20 buys the selected item.
	 */
	public void Shop(Graphics g) throws IOException {
		switch (nScene) {
		case 0:
			dlg.addChild(new CtrlStatic(16, App.idBG))
					.setBounds(0, 0, GameView.ASW, GameView.ASH);
			misc.addCloseButton(dlg, true);

			addShop();

			addShopFilter(90, 5, GameView.ASW - 90 - 50, 33);
			CtrlBase ctrl = dlg.addChild(new CtrlStatic(png.prepareImages(
					5, 0), Integer.toString(my.nMana()))
					.setProperty(0xFFFFFF, -1,
							defkey.FONT_SIZE));
			ctrl.setProperty(true, true);
			ctrl.setBounds(5, 5, 80, 30);
			ctrl.setID(0x3001);
			
			dlg.addChild(
					new CtrlButton(null, GameView.getString(R.string.buy_button), false)
							.registerClickHandler(
									new CtrlButton.ClickHandler() {
										@Override
										public void onClick(CtrlBase ctrl) {
											nScene = 20;
										}
									}), false)
					.setBounds(0, 0, 120, 48)
					.setID(0x3002)
					.align(GameView.ASW / 2, GameView.ASH - 10, 33);

			dlg.paint(g);
			checkAndItemInfoLoad();
			break;
		// Scene 99 runs after the list arrives or a filter changes: it refilters, repaints and
		// falls into scene 1.
		case 99:
			GameView.showWaitCursor(false);
			updateFilter(false);
			ctrlItemList.invalidate();
			ctrlItemList.bRecalced = false;
			nScene = 1;
		case 1:
			dlg.paint(g);
			break;
		case 10:
			GameView.SetWindowEmpty();
			break;
		// The selection is range-checked before use because the filtered list can shrink.
		case 20: // purchase of item
			nScene = 1;
			if (ctrlItemList.nSelect >= 0 && ctrlItemList.nSelect<ctrlItemList.objs.size()) {
				NetItemInfo info = ctrlItemList.objs.get(ctrlItemList.nSelect);
				App.strRData[0] = info.strItemName;
				// An item that costs balance first asks question 1303 with the amount, and only
				// answer 0 buys.
				if (info.nManaResult() < 0) {
					int nQ = 1303;
					App.nRData[0] = -info.nManaResult();
					App.LoadQuestion(nQ, new MSEventHandler() {
						@Override
						public void onResult(int nResult) {
							switch (nResult) {
							case 0:
								makeMoney(ctrlItemList.objs.get(ctrlItemList.nSelect));
								break;
							}
						}
					});
				} else {
					makeMoney(ctrlItemList.objs.get(ctrlItemList.nSelect));
				}
			}
			break;

		default:
			returnState();
			break;
		}
	}

	/**
	 * When the list must be fetched, scene 10 shows nothing until OnShop ends the list with scene
	 * 99.
	 */
	void checkAndItemInfoLoad() {
		// More than 5 velnerel items means the list is already known. Only their details are
		// refreshed, with no wait for a full list.
		if (itemShop.ByCode("velnerel", false).size() > 5) {
			updateFilter(false);
			for (NetItemInfo e : itemShop) {
				NL.ReqDataNoWait(15, e.isPreviewExpired() ? 2 : 1, e.idDB);
			}
			nScene = 1;
		} else {
			// The wait cursor also blocks input through OnInput until scene 99 hides it.
			nScene = 10;
			GameView.showWaitCursor(true);
			NL.ReqDataNoWait(15, 0, 0);
		}
	}

	/**
	 * With bOnPurchase set, the current view is only trimmed after a purchase. Otherwise the list
	 * is rebuilt from the filters: 0 balance items, 1 tutors, 2 piece images and 3 hides items
	 * that are not built in.
	 */
	void updateFilter(boolean bOnPurchase) {
		if (bOnPurchase) {
			if (checkShow[3].isChecked()) {
				ctrlItemList.objs.removeAll(itemShop.NotBuiltIn());
			}
			// reset sort flag - re-sorted on next paint
			ctrlItemList.bRecalced = false;
			ctrlItemList.invalidate(); // RePaint
		} else {
			// Tutor and image codes are restricted to the current game through the /chess or
			// /janggi suffix.
			NetItemInfoList dst = new NetItemInfoList();

			String isStandard = (MSNetwork.nGameID == 2) ? "/chess"
					: "/janggi";

			// ad-free items are always shown
			dst.addAll(itemShop.ByCode("adfree", false)); 
	
			if (checkShow[0].isChecked()) {
				dst.addAll(itemShop.ByCode("velnerel", false)); 
			}

			if (checkShow[1].isChecked()) {
				dst.addAll(itemShop.ByCode("tutor" + isStandard, false).sortByCode());
			}

			if (checkShow[2].isChecked()) {
				dst.addAll(itemShop.ByCode("image" + isStandard, false));
			}
			
			if (checkShow[3].isChecked()) {
				dst.removeAll(itemShop.NotBuiltIn());
			}

			// When an item's DRM completes, the matching piece or tutor type is selected (index 0
			// for chess, 1 for janggi), the view is refiltered and a message is shown.
			dst.registerHandler(new NetItemInfo.onDRMCompletedHandler() {
				@Override
				public void done(boolean bRecovery, int idDB, String strCode) {
					if(strCode.startsWith("image/chess")){
						App.nPieceType[0] = idDB;
					}
					if(strCode.startsWith("image/janggi")){
						App.nPieceType[1] = idDB;
					}
					if(strCode.startsWith("tutor/chess")){
						App.nTutorType[0] = idDB;
					}
					if (strCode.startsWith("tutor/janggi")){
						App.nTutorType[1] = idDB;
					}
					updateFilter(true);
					App.playEffect(R.raw.fx00);
					GameView.showBriefMsg(bRecovery ? R.string.bn_msg_ItemRecovered
							: R.string.bn_msg_ItemReceived);
				}
			});
			ctrlItemList.objs = dst;
			// reset sort flag - re-sorted on next paint
			ctrlItemList.bRecalced = false;
		}
	}

	/**
	 * The list control is created once, starting from the DRM store's items that are not built in;
	 * later calls only add it again.
	 */
	void addShop() {
		if (ctrlItemList == null) {
			itemShop = CCC4.itemDRMs.NotBuiltIn();
			ctrlItemList = new CtrlSlideShow<NetItemInfo>(true, itemShop) {
				@Override
				public void paintCell(Graphics g, NetItemInfo e, int w, int h) {
					e.width = w; e.height = h;
					e.OnEmbededDraw(g, 0,0);
				}
				@Override
				protected boolean restoreBackground(Graphics g) {
					// Clears to transparent so the shop background behind it shows through.
					g.setClearMode();
					g.fillRect(0, 0, this.width, this.height);
					g.resetMode();
					return true; // already background rendered
				}
				@Override
				public void paintSelectedForeground(Graphics g, NetItemInfo e,int w, int h) {
					// do nothing
				}
			};
			ctrlItemList.setProperty(true, true);
			ctrlItemList.setBounds(0, 50, GameView.ASW, GameView.ASH - 110);
			ctrlItemList.setPageSize(170, 200);
			ctrlItemList.nSelect = 0;
			ctrlItemList.setID(0x3000);
		}
		dlg.addChild(ctrlItemList);
	}

	/**
	 * Creates four filter check buttons once, each a quarter of w wide, with IDs 0x3003 to 0x3006.
	 * Changing any of them sets scene 99 to refilter.
	 */
	void addShopFilter(float x, float y, float w, float h) {
		float wSize = w / 4;

		for (int i = 0; i < 4; i++) {
			if (checkShow[i] == null) {
				final CtrlCheckButton chk = new CtrlCheckButton(GameView
						.getStringArray(R.array.bn_msg_ItemFilter)[i], true) {
					@Override
					public void onStateChanged(boolean bNewState) {
						nScene = 99;
					}
				};
				checkShow[i] = chk;
			}
			dlg.addChild(checkShow[i]).setBounds(x, y, wSize - 1, h)
					.setID(0x3003 + i);
			x += wSize;
		}
	}

	/**
	 * Input is ignored while the wait cursor is showing.
	 */
	@Override
	void OnInput(int nKey) {
		if (!GameView.bDrawWaitCursor) {
			super.OnInput(nKey);
		}
	}
}
