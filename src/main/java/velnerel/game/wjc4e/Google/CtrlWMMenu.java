/*
 * Builds a tree of menu levels from a scene text file and shows one level at a time as a grid of
 * buttons, fading between levels. The constructor loads the whole tree with loadTree, starting at
 * scene key 1000. loadInfo turns the children of one tree node into CtrlWMButton children. OnPaint
 * runs a state machine held in nAction: a button click calls doAction(MENU_CHANGE), menuchange
 * asks the handler, then a fade-out loads the new level and a fade-in ends in idle. A press on the
 * menu background requests MENU_RETURN, which fades out to the parent level. doAction zeroes nStep
 * at every phase change, and step uses that to record the phase start time.
 */
package velnerel.game.wjc4e.Google;

import android.os.SystemClock;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.Graphics;
import velnerel.lib.MSTextFile;

public class CtrlWMMenu extends CtrlBase
{
	/**
	 * onPreOpen returning false cancels the change and puts the menu back to idle; onPostOpen runs
	 * at the end of loadInfo, after the new buttons exist.
	 */
	public interface MenuHandler
	{
		boolean onPreOpen(CtrlWMMenu menu, int nKeyScene);
		void    onPostOpen(CtrlWMMenu menu, int nKeyScene);
	}
	protected MenuHandler		Handler = null;
	/**
	 * Scene key now on screen, set by loadInfo and -1 before the first load; menuchange compares
	 * it with the requested key to skip reopening the same level.
	 */
	int KEY_SCENE = -1;
	/* animation phases */
	final static int MENU_IDLE 		= 0x00;
	final static int MENU_FI       	= 0x01;
	final static int MENU_FO       	= 0x02;
	final static int MENU_CHANGE    = 0x03;
	final static int MENU_RETURN    = 0x04;
	/**
	 * OnPaint handles it by loading nParam at once and going idle with no fade. MENU_RETURN never
	 * reaches OnPaint, because doAction rewrites it to MENU_FO.
	 */
	final static int MENU_SET		= 0x05;	// Not a actual action.
						
	/* Addition */
	final static int MENU_MARGIN	= 5;

	// 各MENUバーの状態を記述するクラス。
	private static class MenuItem extends CtrlBase
	{
		/**
		 * Tree node only: it reuses CtrlBase's id as the scene key, width and height as column and
		 * row counts, its children as sub-entries, plus imgBackground and the title text.
		 */
		public MenuItem(){}

		//MENUバーの位置を計算しない(LAYOUT)
		public void OnPaint(Graphics g){}
	}

	/**
	 * The root gets id 1000 from loadTree; posTree is replaced in loadInfo by the node whose id
	 * matches the requested scene.
	 */
	private MenuItem	Tree = new MenuItem(); // 根节点
	private MenuItem	posTree = null; // 显示位置
	// コンストラクタ
	//	init() クラスのローディングのための初期化。(cursor,Tree...)
	CtrlWMMenu(MenuHandler Handler, int idMenuFile, int idPNGFile)
	{
		this.Handler = Handler;
		
		//Load PNG file
		png = mGameView.png;
		//Load Menu file
		MSTextFile txt = new MSTextFile();
		txt.read(1, idMenuFile);
		
		//Loading Tree
		loadTree(1000, Tree, txt, idPNGFile);
		
		//Default
		posTree = Tree;
	}
	
	// 読み込み
	void	loadTree(int nKeyScene, MenuItem root, MSTextFile txt, int idPNGFile)
	{
		MenuItem	branch;
		int			nIndex;
		
		// The id is set before readScene, so a node with no scene of its own still keeps its key
		// and just has no children.
		root.id = nKeyScene;
		if (txt.readScene(nKeyScene))
		{
			// These are grid counts, not pixels; loadInfo divides the menu area by them, so a
			// scene must give nonzero values.
			root.width  = txt.getIntArg(0); //横方向の数
			root.height = txt.getIntArg(1); //縦方向の数
			//枝を読み込む
			while (txt.readNextScene())
			{
				// Each following entry yields one child: image index from arg 1, the title from
				// the next line, and the child's own scene key from arg 0.
				branch = new MenuItem();
				// 项目の背景を取り込む
				root.addChild(branch);
				branch.imgBackground = png.prepareImages(idPNGFile, txt.getIntArg(1));
				branch.setText(txt.readNextLine());
				branch.id = txt.getIntArg(0);
			}
			//枝を辿る。
			nIndex = -1;
			// Sub-levels are loaded in a second pass, so the recursive readScene calls start only
			// after this scene's readNextScene loop is done.
			while (true)
			{
				nIndex ++;
				branch = (MenuItem)root.getChildByIndex( nIndex);
				if (branch == null) break; //枝は全部読み出して終わった
				loadTree(branch.id, branch, txt, idPNGFile);
			}
		}
	}

	/** Render States*/
	int 	nAction;
	/**
	 * Target scene key for MENU_CHANGE and MENU_FO; a value of 0 means the fade-out just ends in
	 * idle.
	 */
	int 	nParam;
	/**
	 * Zeroed by doAction, so the first frame of every phase sees 0.
	 */
	int 	nStep;				// How many frame has passed in this effect?
	long 	tOld;				// Timer Recorder

	/**
	 * With bTransparent set, the area is not cleared and whatever lies underneath shows through.
	 */
	void clear(Graphics g)
	{
		if (bTransparent == false) 
		{
			//背景をきれいにする。
			g.clearA(0);
		}
	}
	
	public boolean isRoot()
	{
		// True only while idle on a node with no parent, so it is false during any fade even at
		// the top level.
		return (nAction == MENU_IDLE && posTree.getParent() == null);
	}
	
	public void OnPaint(Graphics g)
	{
		// MENU_IDLE returns before invalidate(), so an idle menu does not keep repainting itself.
		// Every other phase invalidates so that animation frames keep coming.
		switch (nAction)
		{
		case MENU_IDLE:
			clear(g);
			menuidle(g);
		return;
		case MENU_FI:
			clear(g);
			menuFI(g);
		break;
		case MENU_FO:
			clear(g);
			menuFO(g);
		break;
		case MENU_CHANGE:
			menuchange(g);
		break;
		case MENU_SET:
			loadInfo(nParam);
			doAction(MENU_IDLE, 0);
		break;
		}
		invalidate();
	}

	void	menuidle(Graphics g)
	{
		CtrlWMButton child;

		nStep ++;
		for (child = (CtrlWMButton)this.child; child != null; child = (CtrlWMButton)child.getNext())
		{
			child.invalidate();
		}
	}

	/**
	 * Advances every button by the ms elapsed since the phase began and sets the alpha from the
	 * last button's progress d. With n buttons, fade-in alpha runs from 255/n up to 255, and
	 * fade-out runs from 255 down to 255/n. For example, n=4 and d=0.5 give
	 * (int)(63.75+191.25*0.5)=159. Returns true while under 500 ms have passed.
	 */
	boolean	step(Graphics g, boolean bFadeIn)
	{
		CtrlWMButton child;
		long	tNew = SystemClock.uptimeMillis();
		float	d = 0, n = 0;
		if (nStep == 0) tOld  = tNew;
		//Step to next position
		child = (CtrlWMButton)this.child; // 获得第一个子项
		while (child != null)
		{
			n += 1.0f;
			d = child.step(tNew - tOld);
			child = (CtrlWMButton)child.getNext();
		}

		//Alpha 値を設定
		if (bFadeIn)
		{
			g.setAlpha((int)(255 / n + (255 - 255 / n) * d)) ;
		}
		else
		{
			g.setAlpha((int)(255 - (255 - 255 / n) * d)) ;
		}

		nStep ++;
		return (tNew - tOld < 500);
	}

	void	menuFI(Graphics g)
	{
		if (step(g, true))
		{
			;
		}
		else
		{
			// Restores full opacity so the idle frames that follow are not drawn faded.
			g.setAlpha(255);
			doAction(MENU_IDLE, 0);
		}
	}

	void	menuFO(Graphics g)
	{
		CtrlWMButton child;
		
		// On the first fade-out frame, each button gets setRect with the flag opposite to the one
		// loadInfo used.
		if (nStep == 0)
		{
			//Reset children
			child = (CtrlWMButton)this.child;
			while (child != null)
			{
				child.setRect(false, 0, 0, width, height);
				child = (CtrlWMButton)child.getNext();
			}
		}

		//Origin position is 0, 0
		if (step(g, false))
		{
			//This is intended for update screen between FO + FI
		}
		else
		{
			// loadInfo swaps in the new buttons, and doAction zeroes nStep so the fade-in restarts
			// its timer. Calling menuFI in the same frame draws the new level at once instead of a
			// blank frame.
			if (nParam > 0) // 如果这是个Menu的切换操作，在这儿修改。
			{
				/* 读入要展示的Menu !*/
				loadInfo(nParam);
				/* 并且告之，需要进入FI阶段。*/
				doAction(MENU_FI, 0);
				menuFI(g); //あとは、FIに任せる
			}
			else //Just this
			{
				doAction(MENU_IDLE, 0);
			}
		}
	}

	void	menuchange(Graphics g)
	{
		if (Handler != null)
		{
			if (Handler.onPreOpen(this, nParam) == false)
			{
				// Fail to change Menu. Return to IDLE;
				doAction(MENU_IDLE, 0); return;
			}
		}
		// The handler is consulted before this check, so it still sees a request for the level
		// already open.
		if (KEY_SCENE > 0 && KEY_SCENE == nParam)
		{
			// This is same menu
			doAction(MENU_IDLE, 0); return;
		}
		else
		{
			//CHANGE -> FO -> FI.
			doAction(MENU_FO, nParam);
			return;
		}
	}

	/**
	 * Each call restarts the frame count and stores the phase. Idle re-enables input. A change
	 * disables input, plays a sound and stops speech. A return from the root just goes idle. Any
	 * other return disables input and becomes a fade-out whose target is the parent's key.
	 */
	void	doAction(int nAction, int nParam)
	{
		nStep = 0;
		this.nAction = nAction;
		this.nParam = nParam;

		switch (nAction)
		{
		default:
		break;
		case MENU_IDLE:
			//change to idle state
			setEnable(true);
		break;
		case MENU_RETURN:
			if (posTree.getParent() == null) { doAction(MENU_IDLE, 0); return; }
			setEnable(false);
			mGameView.playEffect(R.raw.fx14);
			mGameView.stopSpeech();
			this.nAction = MENU_FO;
			this.nParam = (posTree.getParent() != null) ? posTree.getParent().id : 1000;
		break;
		case MENU_CHANGE:
			setEnable(false);
			mGameView.playEffect(R.raw.fx01);
			mGameView.stopSpeech();
		break;
		case MENU_FI:
		break;
		case MENU_FO:
		break;
		}
		invalidate();
	}
	
	/** Getting DATA **/
	void	loadInfo(int nKeyScene)
	{
		int nIndex; //取得回数
		int xB=0, yB=0; //最初の値
		int xD, yD;
		MenuItem e;
		CtrlWMButton	child;
		// Every call rebuilds the button set from scratch. It depends on seekChildByID finding a
		// node; posTree is used right after.
		posTree = (MenuItem)Tree.seekChildByID(nKeyScene); //現在位置を読み出す
		KEY_SCENE = nKeyScene;
		//ParentはNULLポイントを許可するので、ここでの確認は要しない。

		//抹去子成员
		removeChildren();

		//Width size (reset every time)
		xD   = (int)posTree.width;  //横方向の数
		yD   = (int)posTree.height; //縦方向の数
		nIndex = -1;
		while (true)
		{
			nIndex ++;
			e = (MenuItem)posTree.getChildByIndex(nIndex);

			if (e == null) break; //No children
			child = new CtrlWMButton(e.imgBackground, e.strTitle);
			//Build exist scene from Tree
			addChild(child); //add as child
			//Basic setting
			child.setID(e.id); //Set ID
			child.bSeeThrough = bTransparent;// 如果背景非透明， 所有项目均为不透明状态。
			child.registerClickHandler(defaultClickHandler); //点击反应

			//Location
			child.setBounds (0, 0, (width - MENU_MARGIN) / xD - MENU_MARGIN,(height - MENU_MARGIN) / yD - MENU_MARGIN);
			child.align(xB*(width - MENU_MARGIN) / xD + MENU_MARGIN, yB* (height - MENU_MARGIN) / yD + MENU_MARGIN, 20);
			child.setRect(true, 0, 0, width, height);

			// 修正坐标 往下移一位
			xB ++;
			// Buttons fill the grid row by row, wrapping to the next row after xD columns.
			if (xB == xD)
			{
				xB = 0;
				yB ++;
			}
		}
		if (Handler != null) Handler.onPostOpen(this, nKeyScene);
	}
	
	@Override
	protected boolean pointerPressed(int px, int py)
	{
		// Any press on the menu itself starts a return to the parent level; at the root, doAction
		// turns this into plain idle.
		doAction(MENU_RETURN, 0);
		return false;
	}
	@Override
	protected boolean pointerDragged(int px, int py)
	{
		return false;
	}
	@Override
	protected boolean pointerReleased(int px, int py)
	{
		return true;
	}

	/** 下一级Menu的打开响应。*/
	CtrlButton.ClickHandler defaultClickHandler = new CtrlButton.ClickHandler() 
	{
		@Override
		public void onClick(CtrlBase ctrl) {	
			// The clicked button's id is the scene key that loadInfo set with setID, so it names
			// the level to open.
			doAction(MENU_CHANGE, ctrl.id);		
		}
	};
}
