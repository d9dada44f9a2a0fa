/*
 * Runs the game's screens as a per-frame state machine. OnDraw is called every frame: it advances
 * nAniTicker, resets nScene and clears the root frame dlg whenever nGameState changes, then hands
 * the frame to the painter for that state, or to Board or BattleNet. Each painter uses nScene as
 * its sub-step: scene 0 builds controls into dlg, scene 1 paints them, and other values close the
 * screen, usually through returnState. keyPressed and onBackPressed steer input by the same state
 * and scene values. LoadConfiguration and SaveConfiguration keep settings in the "CCC4cfg" file,
 * and LoadLicense and SaveLicense keep license entries in the static itemDRMs list.
 */
package velnerel.game.wjc4e.Google;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Stack;

import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlDragBar;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlMainFrame;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlSaveLoad;
import velnerel.lib.CtrlSaveLoadDlg;
import velnerel.lib.CtrlSlideShow;
import velnerel.lib.CtrlStatic;
import velnerel.lib.CtrlTab;
import velnerel.lib.GLGraphics;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.IntroVelnerel;
import velnerel.lib.MSDRMFile;
import velnerel.lib.MSEventHandler;
import velnerel.lib.MSTextFile;
import velnerel.lib.defkey;

/**
 * 주 프로그램
 *
 * 장기판 및 체스판에 대한 모든 처리, 환경 설정, 네트워킹 등을 통합하여 묶어둠.
 * 단, 각 엔진은 Board.java 참조.
 */

public class CCC4 extends GameView {
	/**
	 * Text table reader shared by the question window, help list and help detail. Each of them
	 * calls txt.read before reading scenes, because they share this one reader.
	 */
	MSTextFile txt = new MSTextFile();

	/**
	 * Root frame for every screen except board and network play. OnDraw removes its children on
	 * each state change, so painters re-add controls in their scene 0.
	 */
	CtrlMainFrame dlg = new CtrlMainFrame() {
		// 메인프레임
		protected boolean pointerPressed(int px, int py) {
			// A press lands here with the frame empty. It pushes the current painter to scene 2,
			// which is its close or select step. When children exist, false is returned.
			boolean bResult = false;
			if (!hasChild()) {
				nScene = 2;
				bResult = true;
			}
			return bResult;
		}
	};

	/**
	 * Helper that draws frames and close buttons. Its vx/vy/vw/vh are the content area left by the
	 * last drawWindowFrame, and the help, option and list screens place their controls there.
	 */
	Misc misc = new Misc();
	Random rnd = new Random();
	Board board = null;
	BattleNet net = null;

	CtrlWMMenu mvMenu = null;

	/**
	 * Sphere drawn by drawEarth. initialize sets geo_x/geo_y from the device location when one is
	 * available.
	 */
	MSSphere glEarth = new MSSphere();
	// 지구본 정보
	String strCC = "KR";
	// 국가코드 (초기값 KR : 대한민국)

	public static NetItemInfoList itemDRMs = new NetItemInfoList();
	// 현재 라이센스 정보

	// 시스템 환경 정보 (SystemConfig)
	public static boolean bLowBatteryUse = false;
	// 저전력모드 대응

	int nPieceType[] = {0,-1};
	// : 장기, 체스에서 사용하는 기물 번호
	int nTutorType[] = {0,0};
	// : 각종 튜터링
	int nTimeLimit = 3;
	// : 초기 데이터 복사 여부 (2 이상이면 완료)
	int nPattern;
	// : 패턴 선택 정보
	int nTrainAILevel;
	// : 장기/체스의 AI 레벨
	public static boolean bDoFirst;
	// : 장기/체스에서 선공/후공 여부
	public static boolean bTalk;
	// : 장기/체스에서 지도문구 나오는지 여부
	int nZoomLevel;
	/**
	 * Result of the current dialog. The question window passes it to iHandler, the save/load
	 * dialog leaves 0 on success and 1 on cancel, and 1 chooses the table for the help list.
	 */
	int nParam;

	CtrlSaveLoadDlg ctrlSaveLoadDlg;
	CtrlRecordList ctrlRecord;
	/**
	 * -1 means the question window never closes on its own. LoadHelp sets a deadline 3000 ms
	 * ahead, and GameQWindow's paint step checks it.
	 */
	long _tmAutoClose = -1;

	/**
	 * Dialog size worked out in GameQWindow scene 0 and reused while the popup frame animates on
	 * later frames.
	 */
	int _DialogHeight = 0;
	int _DialogWidth = 0;
	int nDialogFrameType = 0;
	/**
	 * Taken when the option screen opens so that updateOptionData can tell a changed setting and
	 * react to it once.
	 */
	boolean bLastLowBatteryUse, bLastText2Speech;
	int nLastVolFX;

	CtrlTab ctrlTab;
	/**
	 * Values substituted into rich text by setNewText. strRData is emptied after each question
	 * window closes.
	 */
	int[] nRData = new int[10];
	String[] strRData = new String[10];

	/**
	 * Screen snapshot taken when a question window opens and drawn as the backdrop while its frame
	 * animates. Scene 2 pops it and recycles the bitmap, so nested windows stack.
	 */
	Stack<Image> imgStack = new Stack<Image>();


	/**
	 * Time mark shared by the intro, where it holds the end of the 3000 ms wait, and GameFront3,
	 * where it holds the start of the current fade phase.
	 */
	long nTimeSeq = 0;

	MSEventHandler iHandler;
	/**
	 * LoadQuestion resets both defaults to -1. A value of 0 or more overrides the text's default
	 * selection or plays that effect.
	 */
	int nQScene, nDefaultSelect, nDefaultMusic;

	int nOptionTab = 0;
	/**
	 * Background index for the main menu. initialize picks it at random in 0..7 only while it is
	 * still -1, so it lasts across visits to the menu.
	 */
	public int idBG = -1;

	/**
	 * Starts in GAME_FRONT1 scene 0, so the first OnDraw runs GameFront1, which calls initialize.
	 */
	public CCC4(Context context, Handler handler) {
		super(context, handler);
		nGameState = def.GAME_FRONT1;
		nScene = 0;
	}

	void clear(Graphics g, int RGB) {
		g.setColor(RGB);
		g.fillRect(0, 0, ASW, ASH);
	}

	/**
	 * Reads the fields in exactly the order SaveConfiguration writes them. Any exception, such as
	 * a file shorter than expected, makes every field fall back to defaults (values already read
	 * are overwritten) and returns false, so initialize then writes a fresh file.
	 */
	public boolean LoadConfiguration() {
		boolean bResult = false;	// true :읽기 성공, false :새로 업데이트 => 초기값 설정됨
		// 이 정보는 내부 SystemConfig임
		MSDRMFile rms = new MSDRMFile();
		if (rms.open("CCC4cfg", false)) {
			bResult = true;
			try {
				volMusic = rms.readInt();
				volFX = rms.readInt();
				bText2Speech = rms.readBool();
				CtrlSaveLoad.bUsingSDCard = rms.readBool();
				nZoomLevel = rms.readInt();			// 반드시 fMaxZoomRate 와 같이 변경할 것..
				nTrainAILevel = rms.readInt();
				bDoFirst = rms.readBool();
				bTalk = rms.readBool();
				nPattern = rms.readInt();
				rms.readIntArray(nPieceType);
				rms.readIntArray(nTutorType);
				nTimeLimit = rms.readInt();
				bLowBatteryUse = rms.readBool();
			}
			catch(Exception e) { bResult = false;}
			rms.close();
		}
		if (!bResult){
			volMusic = 50;
			volFX = 50;
			bText2Speech = true;
			CtrlSaveLoad.bUsingSDCard = false;
			nZoomLevel = 1;
			nTrainAILevel = 0;
			bDoFirst = true;
			bTalk = true;
			nPattern = 0;
			nPieceType[0] = 0;
			nPieceType[1] = -1;
			nTutorType[0] = 0;
			nTutorType[1] = 0;
			bLowBatteryUse = false;
			nTimeLimit = 0;
		}
		// nTimeLimit also records the copying of asset files. Below 2 on client version 1, the
		// "dataSaveAs" assets are copied and it becomes 2, which persists at the next save. If the
		// copy throws, it stays low and is tried again on the next load.
		if (nTimeLimit < 2 && def.nClientVersion == 1){
			try {
				String strPath = "dataSaveAs";
				CtrlSaveLoad.copyAssetFiles2System(strPath, null);
				nTimeLimit = 2;
			} catch(Exception e){}
		}
		// nZoomLevel indexes fZoomRate, so it must stay within 0..4.
		fMaxZoomRate = fZoomRate[nZoomLevel];
		// initialize and drawEarth read the boot copy, so a low-battery change made in options
		// takes effect only after the next LoadConfiguration.
		bLowBatteryUseOnBoot = bLowBatteryUse;

		return bResult;
	}

	/**
	 * The write order must match the read order in LoadConfiguration field for field. If open
	 * fails, nothing is written.
	 */
	public void SaveConfiguration() {
		MSDRMFile rms = new MSDRMFile();
		if (rms.open("CCC4cfg", true)) {
			rms.writeInt(volMusic);
			rms.writeInt(volFX);
			rms.writeBool(bText2Speech);

			rms.writeBool(CtrlSaveLoad.bUsingSDCard);
			rms.writeInt(nZoomLevel);

			rms.writeInt(nTrainAILevel);
			rms.writeBool(bDoFirst);
			rms.writeBool(bTalk);
			rms.writeInt(nPattern);
			rms.writeIntArray(nPieceType);
			rms.writeIntArray(nTutorType);
			rms.writeInt(nTimeLimit);

			rms.writeBool(bLowBatteryUse);

			rms.close();
		}
	}

	/**
	 * Maximum zoom for each zoom level chosen in options. For example, level 1 gives fMaxZoomRate
	 * 1.5.
	 */
	static final float[] fZoomRate = {1.0f, 1.5f, 1.8f, 2.0f, 3.0f};

	/**
	 * Rebuilds itemDRMs from scratch with two built-in piece sets first, then adds one NetItemInfo
	 * per stored record until end of file. When no file opens, only the built-in entries remain.
	 */
	private void LoadLicense() {
		// 기본 라이센스를 생성한 뒤, 파일에 저장된 라이센스를 추가
		MSDRMFile rms = new MSDRMFile();
		itemDRMs.clear();
		GenerateDefaultLicense();
		if (rms.open("License", false)) {
			while(!rms.eof()){
				itemDRMs.add(NetItemInfo.create(rms));
			}
			rms.close();
		}
	}

	/**
	 * Updates the matching entry in the shared list, then rewrites the whole license file.
	 */
	public static void SaveLicense(NetItemInfo itemPurchased) {
		itemDRMs.modify(itemPurchased);
		SaveLicense();
	}

	/**
	 * Writes every entry in list order with NetItemInfo.write, which NetItemInfo.create(rms) reads
	 * back in LoadLicense. Nothing is written if the file fails to open.
	 */
	public static void SaveLicense() {
		MSDRMFile rms = new MSDRMFile();
		if (rms.open("License", true)) {
			for(Iterator<NetItemInfo> iter = itemDRMs.iterator();iter.hasNext();){
				NetItemInfo e = iter.next();
				e.write(rms);
			}
			rms.close();
		}
	}

	/**
	 * True when the ByCode lookup for "adfree" returns any entry.
	 */
	public static boolean isAdFree(){
		// adfree 라이센스가 있으면 true
		return !itemDRMs.ByCode("adfree", true).isEmpty();
	}

	/**
	 * The ids 0 and -1 match the default nPieceType values {0,-1}, so the default piece settings
	 * always point at these entries.
	 */
	private void GenerateDefaultLicense() {
		itemDRMs.add(NetItemInfo.create(0, "image/chess", "imgC0", png.prepareImages(8, 0)));
		itemDRMs.add(NetItemInfo.create(-1, "image/janggi", "imgJ0", png.prepareImages(8, 1)));
	}

	/**
	 * Called once from GameFront1 scene 0. Board and BattleNet are built before settings load.
	 * CtrlBase.png is set before any control is made. A failed configuration read writes defaults
	 * back, and licenses load before the option screen can list them.
	 */
	public void initialize(){
		if (bLowBatteryUseOnBoot) killBackgroundProcess();
		dlg.setBounds(0, 0, ASW, ASH);
		board = new Board(this);
		net = new BattleNet(this);
		nGameState = def.GAME_FRONT1;
		randomize();
		misc.initMisc(this);
		CtrlBase.png = png;
		initVoiceEngine();

		// Configuration에는 무조건 저장되었다가 읽히는 시스템 정보를 저장함
		if (! LoadConfiguration()) SaveConfiguration();
		if (bLowBatteryUseOnBoot) showBriefMsg(R.string.cfg_rule_battery_mode);

		// License 처리
		LoadLicense();

		// 국가코드 구함
		Location loc = getLocation();
		// With no location, strCC keeps "KR" and the sphere keeps its old coordinates.
		if (loc != null){
			glEarth.geo_x = (float) loc.getLongitude();
			glEarth.geo_y = (float) loc.getLatitude();
			strCC = GameView.getCountryCode(glEarth.geo_x, glEarth.geo_y);
		}

		if (idBG == -1){
			Random rnd = new Random();
			rnd.setSeed(Calendar.getInstance().getTime().getTime());
			idBG = rnd.nextInt(8);
		}

	}

	public CCC4 getApp(){
		return this;
	}

	/**
	 * Reseeds the shared generator that getRnd uses.
	 */
	public void randomize() {
		rnd.setSeed(System.currentTimeMillis());
	}

	/**
	 * Returns 0..nWidth-1 for a positive nWidth. For example, nextInt -7 with width 5 gives
	 * remainder -2, which becomes 2. A width of 0 throws ArithmeticException.
	 */
	public int getRnd(int nWidth){
		return Math.abs(rnd.nextInt() % nWidth);
	}

	/**
	 * Reports score and win/loss counts only when BattleNet.my is set. The network link always
	 * disconnects, but sendDIS goes out only when connected with error code 0 and bOnPurpose set.
	 * Settings are saved before the base class shuts down.
	 */
	public void OnDestroy(){
		// 종료시 게임센터에 성적을 전달함
		if (BattleNet.my != null){
			ArmActivity.GameCenterData m = new ArmActivity.GameCenterData();
			m.nScore = (int) BattleNet.my.nRankPoint;
			m.nWin = BattleNet.my.Win;
			m.nLose = BattleNet.my.Lose;
			updateGameCenter(m);
		}

        if (BattleNet.NL != null){
            if (BattleNet.NL.isConnected()){
				// 오류가 없고 의도된 종료(bOnPurpose)인 경우에만 DIS 전송
				if (BattleNet.NL.nErrorCode == 0 && bOnPurpose) BattleNet.NL.sendDIS();
			}
			BattleNet.NL.disconnect(true);
        }

		// 종료시 반드시 저장해야 하는 정보를 저장시킴
		SaveConfiguration();

		super.OnDestroy();
	}

	public void resetClip(Graphics g){
		g.setClip(0, 0, ASW, ASH);
	}

	/**
	 * Opens question scene nQScene with no result handler.
	 */
	void LoadQuestion(int nQScene) {
		LoadQuestion(nQScene, null);
	}

	/**
	 * Loads text table 0, records the handler that receives nParam when the window closes, and
	 * enters GAME_QWINDOW. Auto-close and both defaults are cleared, since GameQWindow scene 0
	 * reads them.
	 */
	void LoadQuestion(int nQScene, MSEventHandler iHandler) {
		this.iHandler = iHandler;
		txt.read(0, 0);
		this.nQScene = nQScene;
		callState(def.GAME_QWINDOW);
		// 자동 클로징 타이머
		_tmAutoClose = -1;
		nDefaultSelect = -1;
		nDefaultMusic = -1;
	}

	/**
	 * Like LoadQuestion but reads with second argument 100 and has no handler, and the window
	 * closes by itself 3000 ms after opening.
	 */
	void LoadHelp(int nHScene){
		iHandler = null;
		txt.read(0, 100);
		nQScene = nHScene;
		callState(def.GAME_QWINDOW);

		// 자동 클로징 타이머
		_tmAutoClose = System.currentTimeMillis() + 3000;
	}

	/**
	 * Scene 0 on its first frame (nAniTicker 0) builds the text box, adds a menu when the scene
	 * has a following line, fits the dialog to the text and snapshots the screen. Later frames
	 * redraw the snapshot until drawPopupFrame returns true. Scene 1 paints and checks auto-close,
	 * and scene 2 closes.
	 */
	void GameQWindow(Graphics g) {
		switch (nScene) {
		case 0:
			if (nAniTicker == 0) {
				g.setFontColor(0xffffff, -1);

				CtrlMenu ctrlMenu = null;
				int hMenu = 0;

				_DialogWidth = 320;
				_DialogHeight = 200;

				CtrlRichTextBox ctrl = new CtrlRichTextBox(cx - _DialogWidth / 2 + 5, cy - _DialogHeight / 2
						+ 12, _DialogWidth - 10, _DialogHeight - 24, true) {
					public boolean OnSelChange(int nNewSelect) {
						super.OnSelChange(nNewSelect);
						nParam = nSelect;
						nScene = 2;
						return true;
					}
				};
				// A missing scene in the text table is treated as fatal.
				if (!txt.readScene(nQScene)) {
					throw new RuntimeException("LoadQuestion : Not found scene(" + nQScene + ")");
				}
				if (txt.readNextScene()) {
					hMenu = 32;
					ctrlMenu = (CtrlMenu) new CtrlMenu(txt.readNextLine(), 0, 18, 0, 0, 310, hMenu) {
						public boolean OnSelChange(int nNewSelect) {
							super.OnSelChange(nNewSelect);
							nParam = nNewSelect;
							nScene = 2;
							return true;
						}
					};
					dlg.addChild(ctrlMenu);
				}
				ctrl.setNewText(txt, nQScene, nRData, strRData);
				dlg.addChild(ctrl);
				if (nDefaultSelect >= 0) {
					ctrl.nSelect = nDefaultSelect;
				} else {
					// Text argument 0 gives the initial selection, and argument 2 gives the frame
					// style used below. A style other than 0 or 1 draws no frame and goes straight
					// on.
					ctrl.nSelect = txt.getIntArg(0);
				}

				nDialogFrameType = txt.getIntArg(2);
				if (txt.getIntArg(1) > 0 || nDefaultMusic >= 0) {
					if (nDefaultMusic >= 0) {
						playEffect(nDefaultMusic);
					}
					nAniTicker++;
				}

				// Shrinks the dialog to the text. For example, with text height 100 and a 32-pixel
				// menu, the box gets height 105 at y = cy - 68, and the dialog becomes 152 high
				// with the menu aligned under the text.
				if (ctrl.getActualHeight() < ASH) {
					_DialogHeight = (int) Math.ceil(ctrl.getActualHeight() + 5);
					ctrl.setBounds(ctrl.x, cy - (_DialogHeight + hMenu) / 2, ctrl.width, _DialogHeight);
					_DialogHeight += hMenu + 15;

					if (ctrlMenu != null) {
						ctrlMenu.align(ctrl.x, ctrl.y + ctrl.height, 20);
					}
				}
				imgStack.push(g.getImage(0, 0, ASW, ASH));
			} else {
				if (!imgStack.isEmpty()) {
					g.drawImageDC(imgStack.peek(), 0, 0, 20);
				}
			}

			nAniTicker = 4;
			switch (nDialogFrameType) {
			case 0:
				if (!misc.drawPopupFrame(g, cx - _DialogWidth / 2, cy - _DialogHeight / 2, _DialogWidth,
						_DialogHeight, nAniTicker, 0)) {
					return;
				}
				break;
			case 1:
				g.setFontColor(0xffffff, 0);
				if (!misc.drawPopupFrame(g, cx - _DialogWidth / 2, cy - _DialogHeight / 2, _DialogWidth,
						_DialogHeight, nAniTicker, 1)) {
					return;
				}
				break;
			}
			nScene++;
			break;
		// Restores the screen under the window and frees the snapshot's bitmap before the handler
		// runs and the previous state returns.
		case 2:
			if (!imgStack.isEmpty()) {
				Image img = imgStack.pop();
				g.drawImageDC(img, 0, 0, 20);
				img.bmp.recycle();
				System.gc();
			}
			if (iHandler != null) iHandler.onResult(nParam);
			returnState();
			for (int i = 0; i < strRData.length; i++) {
				strRData[i] = null;
			}
			break;
		// Scene 1 and any other value land here. Each frame forces the value back to 1 and moves
		// to 2 once the auto-close deadline has passed.
		default:
			nScene = 1;
			g.setFontColor(0xffffff, 0);
			dlg.paint(g);
			if (_tmAutoClose != -1 && System.currentTimeMillis() > _tmAutoClose) {
				nScene = 2;
			}
			break;
		}

	}

	IntroVelnerel im = null;

	/**
	 * Scene 0 initializes the app and starts the intro. OnDraw zeroes nAniTicker on the first
	 * frame of scene 1, which sets the 3000 ms deadline. After that, build type 5 goes to
	 * GAME_FRONT3, and any other build starts menu music and goes to GAME_MENU.
	 */
	public void GameFront1(Graphics g) {
		switch (nScene) {
		case 0:
			initialize();
			g.setFontSize(defkey.FONT_SIZE);

			playMMFRaw(R.raw.misc00, false);
			im = new IntroVelnerel();
			im.setBounds(0, 0, ASW, ASH);
			im.reset();

			nScene = 1;
			break;
		case 1:
			if (nAniTicker == 0) {
				nTimeSeq = SystemClock.uptimeMillis() + 3000;
			}
			im.paint(g);
			if (nTimeSeq < SystemClock.uptimeMillis()) {
				nScene++;
			}
			break;
		default:
			g.setFontSize(defkey.FONT_SIZE);
			if (def.nBuildType == 5) nGameState = def.GAME_FRONT3;
			else {
				playMMFRaw(R.raw.misc15, true);
				nGameState = def.GAME_MENU;
			}
			im = null;
		}

	}

	/**
	 * Fade length in ms for the current GameFront3 phase.
	 */
	long tElapse = 300;
	/**
	 * fr is the share of the phase elapsed, clamped to 1. For example, 250 ms into a 500 ms phase
	 * gives 0.5. Scene 1 fades the splash in from white, scene 3 holds for 1000 ms, scene 4 fades
	 * to black, then the image is released and the menu starts. Scene 2 is skipped.
	 */
	public void GameFront3(Graphics g){
		long tNew = System.currentTimeMillis();
		float fr = Math.min((float) (tNew - nTimeSeq) / tElapse, 1);
		switch(nScene){
		case 0:
			nScene++;
			nTimeSeq = tNew;
			png.prepareImages(2, 23).forceSize(ASW, ASH);
			tElapse = 500;
			break;
		case 1:
			g.drawImage(png.prepareImages(2,23), 0, 0, 20);
			// The white overlay shrinks as fr grows: 0.5 gives alpha 255 - 127 = 128.
			g.setAlpha(255 - (int)(255 * fr));
			g.setColor(0xffffff);
			g.fillRect(0, 0, ASW, ASH);
			g.setAlpha(255);
			if (fr == 1){
				nScene = 3;
				nTimeSeq = tNew;
				tElapse = 1000;
			}
			break;
		case 3:
			if (fr == 1){
				nScene++;
				nTimeSeq = tNew;
				tElapse = 500;
			}
			break;
		case 4:
			g.drawImage(png.prepareImages(2,23), 0, 0, 20);
			g.setAlpha((int)(255 * fr));
			g.setColor(0x000000);
			g.fillRect(0, 0, ASW, ASH);
			g.setAlpha(255);
			if (fr == 1){
				nScene++;
			}
			break;
		default:
			png.releaseImage(2,23);
			g.setAlpha(255);
			nGameState = def.GAME_MENU;
			break;
		}
	}

	/**
	 * The menu control is created once and kept, but dlg is emptied on each state change, so scene
	 * 0 re-adds the background, menu, version text, logo and a Korean-locale badge, then falls
	 * through to paint. Scene 999 from back or key input resets to 1 and runs doAction(4,0) on the
	 * menu.
	 */
	void GameMenu(Graphics g) {
		switch (nScene) {
		case 0:
			if (mvMenu == null) {
				mvMenu = new CtrlWMMenu(mHandler, 0, 3);
				mvMenu.setProperty(true, true);
				mvMenu.setBounds(ASW * 0.381f, ASH * 0.5f, ASW * 0.618f, ASH * 0.5f);
			}
			mvMenu.doAction(5, 1000);
			board.clearMemory();
			mHandler.onPostOpen(mvMenu, 1000);

			dlg.addChild(new CtrlStatic(16, idBG)).setBounds(0, 0, ASW, ASH);
			dlg.addChild(mvMenu);

			dlg.addChild(new CtrlStatic(null, "Version " + getVersionName() + "," + "Build " + getVersionCode() + "\n(c)2016 GameStudio,Inc.")
					.setProperty(0xffffff, 0xffffffff, 10)
					.setProperty(true, true)
					.setBounds(0, ASH - 36, ASW * 0.35f, 36));

			Image img = png.prepareImages(4, 0).forceWidth(ASW * 0.381f);
			dlg.addChild(new CtrlStatic(img, null))
					.setProperty(true, true)
					.setBounds(ASW * 0.60f, mvMenu.y / 2.0f - img.height / 2.0f, img.width, img.height);

			if (Locale.getDefault().getLanguage().equals("ko")){
				img = png.prepareImages(4, 1).forceWidth(60f);
				dlg.addChild(new CtrlStatic(png.prepareImages(4,1), null))
						.setProperty(true, true)
						.setBounds(10f, 10f, img.width, img.height);
			}

			endTransition();
			nScene++;
		case 1:
			dlg.paint(g);
			break;
		default:
			nScene = 1;
			mvMenu.doAction(4, 0);
			break;
		}
	}

	/**
	 * onPreOpen returns true only for keys 1010, 1020 and 1070. Every other key is acted on here
	 * and returns false. Keys 1300-1303 set board mode and clear player2, myTour and netgame
	 * before entering GAME_BOARD and resetting the board.
	 */
	CtrlWMMenu.MenuHandler mHandler = new CtrlWMMenu.MenuHandler() {

		@Override
		public boolean onPreOpen(CtrlWMMenu ctrl, int nKeyScene) {
			boolean bResult = true;
			switch (nKeyScene) {
			case 9999: // 이전 상태로
				returnState();
				break;
			case 1010:
			case 1020:
			case 1070:
				return bResult;
			case 1011:
				net.EnterBattleNet(1);
				break;
			case 1012:
				net.EnterBattleNet(2);
				break;
			case 1030: // 도움말 목록
				nParam = 1;
				callState(def.GAME_HELPLIST);
				break;
			case 1040: // 환경설정
				callState(def.GAME_OPTION);
				break;
			case 1050: // 도움말 상세 (버전 정보)
				nHelpDetail = 90;
				callState(def.GAME_HELPDETAIL);
				break;
			case 1060:
				net.doCommand(778);
				break;
			case 1100: // ShareMePlease
				MainActivity.theMainActivity.Share();
				break;
			case 1300: // 장기U
			case 1301: // 체스U
				board.bChess = nKeyScene == 1301;
				board.bTrainMode = true;
				board.bVSMode = false;
				board.player2 = null;
				board.myTour = null;
				board.netgame = null;
				callState(def.GAME_BOARD);
				board.resetState(0);
				break;
			case 1302: // 장기U - VS
			case 1303: // 체스U - VS
				board.bChess = nKeyScene == 1303;
				board.bTrainMode = true;
				board.bVSMode = true;
				board.player2 = null;
				board.myTour = null;
				board.netgame = null;
				callState(def.GAME_BOARD);
				board.resetState(0);
				break;
			case 1400:
				goURL("http://m.social.example/gamestudio/photo");
				break;
			case 1401:
				goURL("http://blog.example/gamestudio");
				break;
			case 1402:
				kakaoLink(getString(R.string.kakao_link));
				break;
			}
			return false;
		}

		// Key 1000 starts looping menu music, and GameMenu calls this directly after opening the
		// root menu.
		@Override
		public void onPostOpen(CtrlWMMenu ctrl, int nKeyScene) {
			switch (nKeyScene) {
			case 1000: // Menu
				playMMFRaw(R.raw.misc15, true);
				break;
			}
		}

	};

	CtrlList helplist = null;

	/**
	 * Scene 0 reads the table chosen by nParam and builds the list once, caching it in helplist.
	 * Each line becomes "i+1.text" with argument i as its image index, so the third line reads
	 * "3.text". Scene 2 acts on the selection, and any other scene drops the cache and returns.
	 */
	void GameHelpList(Graphics g) {
		switch (nScene) {
		case 0:
			txt.read(1, nParam);
			misc.drawWindowFrame(g, cx - 160, cy - 120, 320, 240, txt.readNextLine(), 1);
			if (helplist == null) {
				helplist = new CtrlList(40, 3) {
					@Override
					public void eraseBackground(Graphics g, float w, float h) {
						g.setColor(0xffffff);
						g.fillRect(0, 0, w, h);
					}

					@Override
					public boolean OnSelChange(int nNewSelect) {
						nScene = 2;
						return super.OnSelChange(nNewSelect);
					}

				};

				helplist.setBounds(misc.vx, misc.vy, misc.vw, misc.vh);
				txt.readScene(0);
				for (int i = 0;; i++) {
					String strLine = txt.readNextLine();
					if (strLine == null)
						break;
					helplist.addLine(txt.getIntArg(i), (i + 1) + "." + strLine);
				}
			}
			dlg.addChild(helplist);
			misc.addCloseButton(dlg, false);
			nScene++;
		case 1:
			dlg.paint(g);
			break;
		case 2:
			nScene = 1;
			// The image index chooses the action: 999 closes, 0 or more opens that help page, and
			// a negative value stays on the list.
			nHelpDetail = helplist.getImageIndex(helplist.nSelect);
			if (nHelpDetail == 999) returnState();
			else {
				nRData[0] = 0;
				if (nHelpDetail >= 0) callState(def.GAME_HELPDETAIL);
			}
			break;
		default:
			helplist = null;
			returnState();
			break;
		}
	}

	// 각종 도움말
	int nHelpDetail;

	/**
	 * Scene nHelpDetail supplies the title and scene nHelpDetail+1 the body. Page 90 also fills
	 * strRData with version name and build code before the text is laid out. Scene 0 falls through
	 * to paint, and other scenes return.
	 */
	void GameHelpDetail(Graphics g) {
		switch (nScene) {
		case 0:
			txt.read(1, 1);
			txt.readScene(nHelpDetail);
			misc.drawWindowFrame(g, cx - 160, cy - 120, 320, 240, txt.readNextLine(), 1);

			CtrlRichTextBox ctrl = new CtrlRichTextBox(misc.vx, misc.vy, misc.vw, misc.vh, true);
			if (nHelpDetail == 90) {
				strRData[0] = "v " + getVersionName() + def.strCV[def.nClientVersion];
				strRData[1] = "Build " + getVersionCode();
			}
			ctrl.setNewText(txt, nHelpDetail + 1, nRData, strRData);
			dlg.addChild(ctrl);
			misc.addCloseButton(dlg, false);
			nScene++;
		case 1:
			g.setFontColor(0xffffff, 0);
			dlg.paint(g);
			break;
		default:
			returnState();
			break;
		}
	}

	/**
	 * GAME_SAVE and GAME_LOAD choose save or load; GameSaveLoad reads which one from nGameState.
	 */
	void doRecordSaveLoad(boolean bSave, CtrlRecordList record){
		ctrlRecord = record;
		callState(bSave ? def.GAME_SAVE : def.GAME_LOAD);
	}

	/**
	 * The dialog's callbacks set nScene 999 only when the record's save or load succeeds, so a
	 * failed attempt leaves the dialog open. nParam starts at 1 (cancel) and becomes 0 on success.
	 * Board height 7 selects the chess labels and the "CB" tag, and any other height uses janggi
	 * and "JB".
	 */
	void GameSaveLoad(Graphics g){
		switch(nScene){
		case 0:
			dimmScreen();

			boolean bSave = (nGameState == def.GAME_SAVE);
			ctrlSaveLoadDlg = new CtrlSaveLoadDlg(bSave, ctrlRecord.strTitle, ctrlRecord.state.HEIGHT == 7? "CB" : "JB"){

				@Override
				public void OnLoad(File file) {
					if (ctrlRecord.OnLoad(file, true)){
						nParam = 0;
						nScene = 999;
					}
				}

				@Override
				public void OnSave(File file) {
					if (ctrlRecord.OnSave(file, true)){
						nParam = 0;
						nScene = 999;
					}
				}

				@Override
				public void OnCancel() {
					nParam = 1;
					nScene = 999;
				}
			};
			ctrlSaveLoadDlg.setText("[" + (ctrlRecord.state.HEIGHT == 7? getString(R.string.Chess) : getString(R.string.Janggi)) + "]"
					+ (bSave? getString(R.string.Store) : getString(R.string.Load)));
			dlg.addChild(ctrlSaveLoadDlg);
			ctrlSaveLoadDlg.setBounds(cx - 160, cy - 120, 320, 240);
			ctrlSaveLoadDlg.recalcLayout();

			if (bSave){
				g.setFontColor(0xffffff, -2);
				g.setFontSize(10);
				g.drawString(getString(R.string.Store_help), cx, ASH - 30, 3);
				g.setFontSize(defkey.FONT_SIZE);
			}

			nParam = 1;
			nScene++;
			break;
		case 1:
			dlg.paint(g);
			break;
		case 2:
			nScene = 1;
			break;
		case 999:
			ctrlSaveLoadDlg = null;
			returnState();
			break;
		}
	}

	/**
	 * Scene 0 builds the five tabs and records the volume, speech and low-battery values. Scene 1
	 * paints and applies the visible tab's controls every frame. Any other scene applies once
	 * more, saves the settings, drops the tab control and returns.
	 */
	void GameOption(Graphics g) {
		switch (nScene) {
		case 0:
			misc.drawWindowFrame(g, cx - 160, cy - 120, 320, 240, getString(R.string.Configuration), 1);
			ctrlTab = new CtrlTab();
			ctrlTab.setBounds(misc.vx + 1, misc.vy + 1, misc.vw - 2, misc.vh - 2);
			for (int i = 0; i < 5; i++){
				setOptionCtrl(g, i);
			}
			misc.addCloseButton(dlg, false);
			nLastVolFX = volFX;
			bLastText2Speech = bText2Speech;
			bLastLowBatteryUse = bLowBatteryUse;
			dlg.addChild(ctrlTab);
			nScene = 1;
			break;
		case 1:
			g.setFontColor(0xffffff, 0);
			dlg.paint(g);
			updateOptionData();
			break;
		default:
			updateOptionData();
			SaveConfiguration();
			ctrlTab = null;
			returnState();
			break;
		}
	}

	/**
	 * Only the selected tab is read. Child indices follow setOptionCtrl's add order of label then
	 * control, so controls sit at odd indices. In the menus, selection 0 means on.
	 */
	void updateOptionData(){
		CtrlBase ctrlPage = ctrlTab.getTab(ctrlTab.nSelect);
		switch (ctrlTab.nSelect) {
		case 0:
			bText2Speech = ((CtrlMenu) ctrlPage.getChildByIndex(5)).nSelect == 0;
			// On a change, the speech-on phrase is spoken once, with a warning if the locale
			// cannot be spoken. When the setting is unchanged, stopSpeech is called instead.
			if (bLastText2Speech != bText2Speech){
				doSpeech(getString(R.string.cfg_SpeechOn), true);
				bLastText2Speech = bText2Speech;
				if (!canSpeakLocale() && bLastText2Speech) showBriefMsg(R.string.cfg_SpeechUnavail);
			} else {
				stopSpeech();
			}
			break;
		case 1:
			nPieceType[0] = getIDDB(1,1);
			nPieceType[1] = getIDDB(1,3);
			nPattern = ctrlPage.getChildByIndex(5).nSelect;
			break;
		case 2:
			nTutorType[0] = getIDDB(2,1);
			nTutorType[1] = getIDDB(2,3);
			break;
		case 3:
			nTrainAILevel = ((CtrlMenu) ctrlPage.getChildByIndex(1)).nSelect;
			bDoFirst = ((CtrlMenu) ctrlPage.getChildByIndex(3)).nSelect == 0;
			break;
		case 4:
			bTalk = ((CtrlMenu) ctrlPage.getChildByIndex(1)).nSelect == 0;
			CtrlSaveLoad.bUsingSDCard = ((CtrlMenu) ctrlPage.getChildByIndex(3)).nSelect == 0;
			nZoomLevel = ((CtrlMenu) ctrlPage.getChildByIndex(5)).nSelect;
			fMaxZoomRate = fZoomRate[nZoomLevel];
			bLowBatteryUse = ((CtrlMenu) ctrlPage.getChildByIndex(7)).nSelect == 0;
			if (bLastLowBatteryUse != bLowBatteryUse){
				showBriefMsg(R.string.cfg_rule_battery_info);
				bLastLowBatteryUse = bLowBatteryUse;
			}
			break;
		}
	}

	/**
	 * Returns idDB of the NetItemInfo selected in the slide show at nIndex on tab nTab, or 0 when
	 * nothing is selected.
	 */
	private int getIDDB(int nTab, int nIndex) {
		CtrlBase ctrlPage = ctrlTab.getTab(nTab);
		NetItemInfo e = (NetItemInfo) ((CtrlSlideShow) ctrlPage.getChildByIndex(nIndex)).getSelected();
		return e != null? e.idDB : 0;
	}

	/**
	 * Builds option page nTab. The order of addChild calls fixes the child indices that
	 * updateOptionData and getIDDB read, so moving or adding a control means updating those
	 * indices too.
	 */
	void setOptionCtrl(Graphics g, int nTab) {
		final int vx = 5;
		int vy = 45;
		int vw = misc.vw - 10;
		CtrlBase tab = ctrlTab.addTab(getStringArray(R.array.cfg_tabs)[nTab]);
		switch(nTab){
		case 0:
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_Music)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE))
			.setBounds(vx, 50, 80, 30);
			// Music volume applies immediately on every drag.
			tab.addChild(new CtrlDragBar(0, 100, 10, volMusic) {

				@Override
				public void OnSelChange(int nNewSelect) {
					super.OnSelChange(nNewSelect);
					volMusic = nNewSelect;
					setVolume(volMusic);
				}
			}).setBounds(85, 49, vw - 100, 36);

			vy += 45;
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_FX)).setProperty(0xFFFFFF, 0,defkey.FONT_SIZE))
			.setBounds(vx, vy, 80, 40);
			// The sample effect plays only when the value actually changes, before the base class
			// records it.
			tab.addChild(new CtrlDragBar(0, 100, 10, volFX) {
				public void OnSelChange(int nNewSelect) {
					if (nNewSelect != nSelect){
						volFX = nNewSelect;
						playEffect(R.raw.fx12);
					}
					super.OnSelChange(nNewSelect);
				}
			}).setBounds(85, 94, vw - 100, 36);

			vy += 50;
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_Voice)).setProperty(0xFFFFFF, 0,defkey.FONT_SIZE))
			.setBounds(vx, vy, 80, 40);
			tab.addChild(new CtrlMenu(20, 85, vy, 80, 40)
			.setMenu(getString(R.string.cfg_menu_OnOff), (bText2Speech) ? 0 : 1));

			break;

		case 1:	// 그래픽 UI 설정을 위한
			tab.addChild(new CtrlStatic(null, getString(R.string.Chess)).setProperty(0xffffff, 0,defkey.FONT_SIZE))
				.setBounds(vx, 50, 80, 30);
			final CtrlSlideShow<NetItemInfo> chessGraphic = new CtrlSlideShow<NetItemInfo>(false, itemDRMs.ByCode("image/chess", false)){
				@Override
				public void paintCell(Graphics g, NetItemInfo e, int w, int h) {
					e.imgThumb.forceSize(w, h);
					g.drawImage(e.imgThumb, 0, 0, 20);
				}
			};
			chessGraphic.setBounds(85, vy, vw - 80, 40); // 체스기물
			chessGraphic.setPageSize(64, 36);
			// getSafeIndex turns the stored id into a list position, so ids from unlicensed or
			// removed items still give a usable selection.
			chessGraphic.nSelect = ((NetItemInfoList) chessGraphic.objs).getSafeIndex(nPieceType[0]);
			tab.addChild(chessGraphic);
			vy += 45;
			tab.addChild(new CtrlStatic(null, getString(R.string.Janggi)).setProperty(0xffffff, 0,defkey.FONT_SIZE))
				.setBounds(vx, 95, 80, 30);
			final CtrlSlideShow<NetItemInfo> janggiGraphic = new CtrlSlideShow<NetItemInfo>(false, itemDRMs.ByCode("image/janggi", false)){
				@Override
				public void paintCell(Graphics g, NetItemInfo e, int w, int h) {
					e.imgThumb.forceSize(w, h);
					g.drawImage(e.imgThumb, 0, 0, 20);
				}
			};
			janggiGraphic.setBounds(85, vy, vw - 80, 40); // 장기기물
			janggiGraphic.setPageSize(64, 36);
			janggiGraphic.nSelect = ((NetItemInfoList) janggiGraphic.objs).getSafeIndex(nPieceType[1]);
			tab.addChild(janggiGraphic);
			vy += 45;

			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_g_Background)).setProperty(0xffffff, 0,defkey.FONT_SIZE))
				.setBounds(vx, 140, 80, 30);
			final CtrlSlideShow<Image> bgGraphic = new CtrlSlideShow<Image>(false){
				@Override
				public void paintCell(Graphics g, Image e, int w, int h) {
					e.forceSize(w, -1);
					g.drawImage(e, 0, 0, 20);
				}
			};
			bgGraphic.setBounds(85, vy, vw - 80, 40);
			bgGraphic.setPageSize(64, 36);
			bgGraphic.nSelect = nPattern;
			// Background pattern images 0..24, so nPattern is a direct position in this list.
			for (int i = 0;i < 25;i++){
				bgGraphic.objs.add(png.prepareImages(0, i));
			}
			bgGraphic.recalcLayout();
			tab.addChild(bgGraphic);
			break;
		case 2:
			tab.addChild(new CtrlStatic(null, getString(R.string.Chess)).setProperty(0xffffff, 0,defkey.FONT_SIZE))
					.setBounds(vx, 50, 80, 30);
			final CtrlSlideShow<NetItemInfo> chessTutor = new CtrlSlideShow<NetItemInfo>(false, itemDRMs.ByCode("tutor/chess", true)){
				@Override
				public void paintCell(Graphics g, NetItemInfo e, int w, int h) {
					e.imgThumb.forceSize(w, h);
					g.drawImage(e.imgThumb, 0, 0, 20);
					e.drawExpire(g, w * 0.75f, h, false);
				};

				@Override
				public void paintSelectedForeground(Graphics g, NetItemInfo e,int w, int h) {
				};

				@Override
				public void paintSelectedBackground(Graphics g, NetItemInfo e,int w, int h) {
				};

			};
			chessTutor.setBounds(85, vy, vw - 80, 60);
			chessTutor.setPageSize(112, 56);
			chessTutor.nSelect = ((NetItemInfoList) chessTutor.objs).getSafeIndex(nTutorType[0]);
			tab.addChild(chessTutor);
			vy += 59;
			tab.addChild(new CtrlStatic(null, getString(R.string.Janggi)).setProperty(0xffffff, 0,defkey.FONT_SIZE))
					.setBounds(vx, 109, 80, 30);
			final CtrlSlideShow<NetItemInfo> janggiTutor = new CtrlSlideShow<NetItemInfo>(false, itemDRMs.ByCode("tutor/janggi", true)){
				@Override
				public void paintCell(Graphics g, NetItemInfo e, int w, int h) {
					e.imgThumb.forceSize(w, h);
					g.drawImage(e.imgThumb, 0, 0, 20);
					e.drawExpire(g, w * 0.75f, h, false);
				};

				@Override
				public void paintSelectedForeground(Graphics g, NetItemInfo e,int w, int h) {
				};

				@Override
				public void paintSelectedBackground(Graphics g, NetItemInfo e,int w, int h) {
				};

			};
			janggiTutor.setBounds(85, vy, vw - 80, 60);
			janggiTutor.setPageSize(112, 56);
			janggiTutor.nSelect = ((NetItemInfoList) janggiTutor.objs).getSafeIndex(nTutorType[1]);
			tab.addChild(janggiTutor);
			vy += 59;
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_m_Info)).setProperty(0xA0A0A0, 0,12))
					.setBounds(vx, 168, vw, 26);
			break;
		case 3:
			vy += 10;
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_ai_level)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE))
					.setBounds(vx, vy, 80, 40);
			final CtrlMenu ctrlAI = new CtrlMenu(16, 85, vy, vw - 80, 80)
					.setMenu(getString(R.string.cfg_ai_level_menu), nTrainAILevel);
			tab.addChild(ctrlAI);

			vy += 80;
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_ai_order)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE))
					.setBounds(vx, vy, 80, 40);
			tab.addChild(new CtrlMenu(20, 85, vy, vw - 80, 40)
						.setMenu(getString(R.string.cfg_ai_order_menu), (bDoFirst) ? 0 : 1));
			break;
		case 4:
			vy += 10;
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_rule_talk)).setProperty(0xFFFFFF, 0,defkey.FONT_SIZE))
				.setBounds(vx, vy, 80, 40);
			tab.addChild(new CtrlMenu(20, 85, vy, 88, 40)
				.setMenu(getString(R.string.cfg_menu_OnOff), (bTalk) ? 0 : 1));

			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_rule_fileroot)).setProperty(0xFFFFFF, 0,defkey.FONT_SIZE))
				.setBounds(88 + 85, vy, 40, 40);
			tab.addChild(new CtrlMenu(20, 85 + 132, vy, 88, 40)
			.setMenu(getString(R.string.cfg_rule_fileroot_menu), (CtrlSaveLoad.bUsingSDCard) ? 0 : 1));

			// Without external storage, the first storage choice is disabled and the setting is
			// forced to its second choice.
			if (!CtrlSaveLoad.updateExternalStorageState()) {
				((CtrlMenu)tab.getChildByIndex(3)).bEnabled[0] = false;
				((CtrlMenu)tab.getChildByIndex(3)).nSelect = 1;
				CtrlSaveLoad.bUsingSDCard = false;
			}

			// 다이얼로그 확대
			vy += 50;
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_rule_zoom)).setProperty(0xFFFFFF, 0,defkey.FONT_SIZE))
			.setBounds(vx, vy, 80, 40);
			tab.addChild(new CtrlMenu(20, 85, vy, vw - 80, 40)
			.setMenu(getString(R.string.cfg_rule_zoom_menu), nZoomLevel));

			// 저전력
			vy += 50;
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_rule_battery)).setProperty(0xFFFFFF, 0,defkey.FONT_SIZE))
			.setBounds(vx, vy, 80, 40);
			tab.addChild(new CtrlMenu(20, 85, vy, 88, 40)
			.setMenu(getString(R.string.cfg_menu_OnOff), bLowBatteryUse ? 0 : 1));
		}
		tab.setBounds(0, 0, misc.vw, misc.vh);
	}

	// 지구본을 그려줌
	public void drawEarth(int i) {
		if (glEarth.getTextureID() == -1) {
			// 저전력 모드에서는 다른 텍스처를 사용, 실패시 대체 텍스처
			Image img = png.loadImageAsTexture(7, bLowBatteryUseOnBoot ? 2 : 0);
			if (img == null) img = png.loadImageAsTexture(7, 2);

			if (img != null) glEarth.setTextureID(1, img.getTextureID());
			img = png.loadImageAsTexture(7, 1);
			if (img != null) glEarth.setTextureID(0, img.getTextureID());
		}

		glEarth.setMode(i);
		glEarth.draw(GLGraphics.gl);
	}

	/**
	 * nAniTicker is incremented before the change checks, so the first frame of any new state or
	 * scene sees 0, which GameFront1 and GameQWindow rely on. A new state also restarts nScene at
	 * 0, and states not listed draw nothing.
	 */
	public void OnDraw(Graphics g) {
		// 전체를 호출하는 관리자
		nAniTicker++; // 애니메이션 시간은 여기서 체크한다.
		if (nGameState != nLastGameState) {
			nAniTicker = 0;
			nScene = 0;
			nLastScene = 0;
			nLastGameState = nGameState;
			dlg.removeChildren();
		} else if (nScene != nLastScene) {
			nAniTicker = 0;
			nLastScene = nScene;
		}
		switch (nGameState) {
		case def.GAME_FRONT1:
			GameFront1(g);
			break;
		case def.GAME_FRONT3:
			GameFront3(g);
			break;
		case def.GAME_MENU:
			GameMenu(g);
			break;
		case def.GAME_OPTION:
			GameOption(g);
			break;
		case def.GAME_HELPLIST:
			GameHelpList(g);
			break;
		case def.GAME_HELPDETAIL:
			GameHelpDetail(g);
			break;
		case def.GAME_QWINDOW:
			GameQWindow(g);
			break;
		case def.GAME_BOARD:
			board.dispatch(g);
			break;
		case def.GAME_BATTLENET:
			net.dispatch(g);
			break;
		case def.GAME_SAVE:
		case def.GAME_LOAD:
			GameSaveLoad(g);
			break;
		}
	}

	/**
	 * Board and network play take raw keys. Elsewhere, keys reach dlg only in scene 1, and key 28
	 * sets scene 999, which the painters treat as their close step.
	 */
	public void keyPressed(int nKey) {
		switch (nGameState) {
		case def.GAME_BOARD:
			board.OnInput(nKey);
			break;
		case def.GAME_BATTLENET:
			net.OnInput(nKey);
			break;
		default:
			if (nScene == 1) {
				dlg.onInput(nKey);
				if (nKey == 28)
					nScene = 999;
			}
			break;
		}
	}

	/**
	 * Returns true when the back press was consumed. On a root menu, or before the menu exists,
	 * false lets the caller handle it. A non-root menu gets scene 999, which steps the menu back
	 * through doAction(4,0).
	 */
	public boolean onBackPressed() {
		boolean bResult = true;
		switch(nGameState){
        case def.GAME_MENU:
        	if (mvMenu == null || mvMenu.isRoot()) bResult = false;
        	else {
        		if (nScene == 1) nScene = 999;
        	}
        	break;
        case def.GAME_BATTLENET:
        	if (net != null && net.nScene == 1) {
        		if (net.nState != BattleNet.BN_NETMENU || net.mvMenu.isRoot()) bResult = false;
        		else net.nScene = 999;
        	}
        	break;
        default:
        	bResult = false;
		}
		return bResult;
	}


	/**
	 * Marks each dialog for redraw after resume. board and net stay null until initialize runs.
	 */
	@Override
	public void OnResume()
	{
		super.OnResume();

		dlg.invalidate();
		if (board != null) board.dlg.invalidate();
		if (net != null) net.dlg.invalidate();
	}

}
