/*
 * Renders and drives an interactive board control that plays either chess (bChess) or a variant
 * whose labels describe 9 columns by 10 rows. Slots 0–31 of the piece array mirror the packed
 * words in state.U and are refreshed by UpdatePosition, while slots 32–63 hold temporary move
 * previews that findMove builds from the Ai move list. Touch handlers pick a piece with
 * getHotItem, drag it, and commit through findSuitablePlace, which calls the Ai or State and then
 * reports to the EventHandler. Scripted moves take the same path one frame at a time in
 * doAutomatedMove. OnPaint redraws each frame, easing pieces toward their targets and asking for
 * another frame while anything still moves.
 */
package velnerel.game.wjc4e.Google;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MathExt;
import velnerel.lib.defkey;

/**
 * Piece coordinates are relative to the board origin: drawing adds x+10, y+20 and the pointer
 * handlers subtract 10 and 20, so both work in the same frame.
 */
public class CtrlBoard extends CtrlBase
{
	/**
	 * Tags stored in Piece.info. drawInfo prints CB_Info at index info - 1, so 0 means no tag.
	 */
	static final int	INFO_CASTLING	= 1;
	static final int	INFO_ENPASSANT	= 2;
	static final int	INFO_PASSTURN	= 3;
	static final int	INFO_BANMOVE	= 4;
	static final int	INFO_STALEMATE	= 5;
	
	/**
	 * Fade budget for a captured piece. drawPieces takes 30 off per frame, so a fade lasts 20
	 * frames, with alpha tLife*255/600.
	 */
	static final int	FADEOUT_TIME = 600;

    /**
     * Drawing-side copy of one piece. x/y/z ease toward nx/ny/nz each frame, and nType keeps only
     * bits 8–15 of the packed state word.
     */
    class Piece
    {
        public float nx, ny, nz;				// 목적지좌표
        public float x, y, z;				// 현재좌표
        
        public int nIndex;				// 배렬에서의 기물위치
        public int nState;				// Active, Inactive,...
        
        public int nType = 0;			// Type, Owner
        
        public int info;				// 추가 정보 표시 (INFO_*)
        public int tLife;				// 소멸 애니메이션 잔여시간, 이동후보에서는 해당 수

        public Piece(int nIndex)
        {
            this.nIndex = nIndex;
        }
    }
    /**
     * While true, the next drawBoard paints the board image and labels and stores them as the
     * background. redrawBoard raises it again.
     */
    boolean bOnFirstDraw = true;
	public Ai ai;											// Ai Engine
	private State state;
	private CtrlRecordList	ctrlRecord;
	
	/**
	 * Set by finishSetup and from Ai.doMove results. In findSuitablePlace a value of -1 marks a
	 * rejected move.
	 */
	public int fLastMove;						// 마지막 수
	
	/**
	 * When set, pieces are drawn through drawShadow instead of an aura plus a plain image.
	 */
	static boolean bDrawShadow = false;
	boolean bChess = false;
	
	long tMsgAlive;							// 메시지 소멸 시각
	/**
	 * Lines separated by '\n'. drawCenterMsg draws each one on its own row.
	 */
	public String strMsg = null;
    float fMsgAlpha = 0;             		// 화면위 메시지
	
	/**
	 * Callbacks to the owner. OnMoveDone follows each committed or automated move, and
	 * OnPawnUpgrade takes its place when the Ai flags a promotion after a user move.
	 */
	public interface EventHandler
	{
		void OnSetup();
        void OnUpdatePlayerInfo();
        void OnMoveDone();
        void OnPawnUpgrade();
        void OnCancelKingMove();
        void OnTimeExpired(CtrlPlayerInfo info);
		void OnModeChanged();
	}
	
	// Which sides may be moved by the user
	private boolean bWhiteMove = true;
	/**
	 * Slots 16–31 are gated by bWhiteMove and slots 0–15 by bBlackMove, as the skip rules in
	 * getHotItem show.
	 */
	private boolean bBlackMove = true;
	/**
	 * Suppresses the capture sound. OnPaint clears it on the first frame that has no animation or
	 * pending scripted move.
	 */
	public  boolean bBatchMode = false;
	
	/**
	 * Hint move, with the source cell in bits 8–15 and the target cell in 0–7. It is drawn only
	 * while nAIHelpedTurn equals the record position, so -1 hides it.
	 */
	int nAIRecommendMove = -1, nAIHelpedTurn = -1;

    public void setAi(Ai ai)
    {
    	this.ai = ai;
    }
    public void setRecord(CtrlRecordList ctrlRecord)
    {
    	this.ctrlRecord = ctrlRecord;
    }
    /**
     * Replacing the state drops any hint, since the hint refers to the old position.
     */
    public void setState(State state)
    {
    	nAIRecommendMove = -1;
    	nAIHelpedTurn = -1;
    	this.state = state;
    }
    public State getState()
    {
    	return state;
    }
    
    /**
     * Matches the whole type byte, so the owner bit 0x800 must match too. Only slots 0–31 are
     * counted, never the previews.
     */
    public int countType(int nType)
    {
		int i, nAlive = 0;
		
		for (i = 0; i < 32; i++)
		{
			// A state of UT_DEAD (bit 27) marks a captured piece. Captured pieces are left
			// out of the count.
			if ((piece[i].nType == nType) && (piece[i].nState != State.UT_DEAD)) { nAlive++; }
		}
		
		return nAlive;
    }
    
    /**
     * Sums getPriority of bits 8–10 over the live slots among the 15 that start at 16 (bSide true)
     * or at 0. Slot 31 or 15 is left out; edit mode refuses to remove those two. Example: with
     * bSide false the loop scans slots 0–14.
     */
    public int calcScore(boolean bSide)
    {
		int i, nScore = 0;
		int s = bSide ? 16 : 0;
		
		for (i = 0; i < 15; i++, s++)
		{
			if (piece[s].nState != State.UT_DEAD)
			{
				nScore += state.getPriority((piece[s].nType >> 8) & 7);
			}
		}
		
		return nScore;
    }
    
    public void finalize() 
    {
	}
    
    /**
     * All 64 Piece objects are created here and reused. Other code only rewrites their fields and
     * never replaces them.
     */
    public CtrlBoard(EventHandler eventHandler)
    {
        for (int i = 0; i < 64; i++)
        {
        	piece[i] = new Piece(i);
        }
        this.eventHandler = eventHandler;
    }

    private Image imgBoard;
    public void setBoard(Image img)
    {
    	imgBoard = img;
    	redrawBoard();
    }
    /**
     * Dropping the cached background and raising bOnFirstDraw makes the next OnPaint repaint the
     * board image and labels and capture them again.
     */
    public void redrawBoard()
    {
    	imgBackground = null;
        bOnFirstDraw = true;
        invalidate();
    }
    
    private int nMode = 0;
	static final int MODE_NORMAL = 0;
    static final int MODE_EDIT = 1;
    static final int MODE_PAUSED = 2;
    static final int MODE_DRAW = 3;
    static final int MODE_POSITION = 4;
    /**
     * Clears the message and the child buttons first, then rebuilds. Positioning with a side
     * enabled adds the opening buttons. Positioning with neither side enabled falls into the
     * default branch and, like edit, paused and draw, shows that mode's help line from CB_Modehelp
     * indexed by nMode.
     */
    public void setBoardState(int nMode)
    {
    	this.nMode = nMode;
    	
    	eventHandler.OnModeChanged();
    	
    	strMsg = null;
    	fMsgAlpha = 0;
    	
    	removeChildren();
    	
    	switch (nMode)
    	{
    	case MODE_NORMAL:
    		break;
    		 
    	case MODE_POSITION:		// 포석 선택 버튼 표시
    		if (bWhiteMove || bBlackMove)
    		{
    			EnableOpenning(bWhiteMove);
    			break;
    		}
    	// Also reached by fall-through when neither side may move during positioning.
    	default:
    		setBoardMessage(GameView.getStringArray(R.array.CB_Modehelp)[nMode], true);
    		break;
    	}
    }
    
    public EventHandler eventHandler = null;

	/**
	 * Shows the text at full opacity for 5 seconds before it fades. bFlush replaces the text;
	 * otherwise the new text is appended as another line. sizeMsg restarts at 10×2, so the cloud
	 * grows to fit over the following frames.
	 */
	public synchronized void setBoardMessage(String strMessage, boolean bFlush)
	{
		fMsgAlpha = 255;
		tMsgAlive = System.currentTimeMillis() + 5000;
		
		if (bFlush || strMsg == null)
			strMsg = strMessage;
		else strMsg += "\n" + strMessage;
		
		defkey.RandomSeed++;
		sizeMsg.x = 10; sizeMsg.y = 2;
		
		invalidate();
	}
    
    public int getBoardState()		{ return nMode; }
    public boolean isNormal() 		{ return (nMode == MODE_NORMAL);	}
    public boolean isEdit() 		{ return (nMode == MODE_EDIT);	}
    public boolean isPaused() 		{ return (nMode == MODE_PAUSED);	}
    public boolean isDrawed() 		{ return (nMode == MODE_DRAW);	}
    public boolean isPositioning()	{ return (nMode == MODE_POSITION);	}
    public boolean isPlaying()		{ return (nMode == MODE_NORMAL || nMode == MODE_POSITION); }
    
    public void enableSide(boolean bSide, boolean bEnable)
    {
    	if (bSide)
    	{
    		bWhiteMove = bEnable;
    	} else bBlackMove = bEnable;
    }
    
    public boolean isEnabled(boolean bSide)
    {
    	return bSide ? bWhiteMove : bBlackMove;
    }
    
    /**
     * + binds tighter than |, so the shifted open type plus 8388608 is ORed with the mask.
     * Example: nWhiteOpenType 1 gives 0x100000 + 0x800000 = 0x900000, and 0x900000 | 0x9ffff =
     * 0x99ffff. In either branch the low 16 bits end up 0xFFFF.
     */
    void finishSetup()
	{
		if (bWhiteMove)
		{
			fLastMove = 0x9ffff | (state.nWhiteOpenType << 20) + 8388608;
		}
		else
		{
			fLastMove = 0xffff | (state.nBlackOpenType << 20) + 8388608;
		}
		eventHandler.OnSetup();

		setBoardState(MODE_NORMAL);
	}
  
    /**
     * Adds a centered button that calls finishSetup, and two toggle buttons placed between piece
     * pairs of the side being set up: slots i+7/i+9 and i+8/i+10, where i is 16 when bWhiteMove.
     * Each toggle flips one bit of that side's open type, resets the state and lets the pieces
     * slide to the new layout. The bit order is swapped between sides: 1 then 2 for the bWhiteMove
     * side, 2 then 1 for the other.
     */
    private void EnableOpenning(boolean bSide)
    {
        addChild(
    		new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_play), GameView.getString(R.string.board_btn_endPosition), false)
    		.registerClickHandler(new CtrlButton.ClickHandler() 
    		{
    			@Override
    			public void onClick(CtrlBase ctrl)
    			{
    				finishSetup();
    			}
    		})
    	).setBounds(0, 0, 180, 32).setID(1).align(width/2, height/2, 3);
    	
    	int i = bWhiteMove? 16 : 0;

        float xB = (piece[i + 7].x + piece[i + 9].x) / 2 + 10;
        float yB = piece[i + 7].y + 20;
        addChild(
    		new CtrlButton(png.loadImageAsDrawable(9, 4), null, false)
    		.registerClickHandler(new CtrlButton.ClickHandler() 
    		{
    			@Override
    			public void onClick(CtrlBase ctrl)
    			{
    				if (bWhiteMove)
    		        {
    					state.nWhiteOpenType ^= 1;
    		        }
    		        else
    		        {
    		        	state.nBlackOpenType ^= 2;
    		        }
    		        state.reset();
    		        UpdatePosition(false);
    			}
    		})
    		.setDrawableColor(0xFFFF942B)
    	).setBounds(0, 0, 48, 48)
    	.setProperty(true, true).align(xB, yB, 3);

        xB = (piece[i + 8].x + piece[i + 10].x) / 2 + 10;
        yB = piece[i + 8].y + 20;
        addChild(
    		new CtrlButton(png.loadImageAsDrawable(9, 4), null, false)
    		.registerClickHandler(new CtrlButton.ClickHandler() 
    		{
    			@Override
    			public void onClick(CtrlBase ctrl)
    			{
    				if (bWhiteMove)
    		        {
    					state.nWhiteOpenType ^= 2;
    		        }
    		        else
    		        {
    		        	state.nBlackOpenType ^= 1;
    		        }
    		        state.reset();
    		        UpdatePosition(false);
    			}
    		})
    		.setDrawableColor(0xFFFF942B)
    	).setBounds(0, 0, 48, 48)
    	.setProperty(true, true).align(xB, yB, 3);
    }
    
    /**
     * Refreshes slots 0–31 from state.U after laydownAll. Pass true after a reset so pieces jump
     * to their cells instead of sliding. Otherwise only a piece that has just become UT_DEAD
     * starts its fade, so a piece that was already dead does not fade again. Preview slots 32–63
     * are cleared because they describe the previous position.
     */
    public void UpdatePosition(boolean bFirstPosition)
    {
		int i, nOldState;
		
		state.laydownAll();
		
		for (i = 0; i < 32; i ++)
		{
			nOldState = piece[i].nState;

			UpdatePosition(i);
			
			if (bFirstPosition)			// on reset, make them stand still as they came on first position
			{
				piece[i].x = piece[i].nx;
				piece[i].y = piece[i].ny;
				piece[i].tLife = 0;				
			}
			else if ((nOldState != State.UT_DEAD) && (piece[i].nState == State.UT_DEAD))
			{
				piece[i].tLife = FADEOUT_TIME;
			}
		}

	    for (i = 32; i < 64; i++)
	    {
	        piece[i].nType = 0;
	    }

		invalidate();
    }
    
    /**
     * Unpacks state.U[i]: bits 0–3 give the row, 4–7 the column, 8–15 the type, and the top byte
     * the state flags; bits 16–23 are dropped. Only the targets nx/ny change, so drawPieces
     * animates the move.
     */
    public void UpdatePosition(int i)
    {    	
		int t = state.U[i];

		piece[i].nType = t & 0xff00;
		piece[i].nState = t & ~0xffffff;

		piece[i].nx = state.getRealX((t >> 4) & 0xf);
		piece[i].ny = state.getRealY(t & 0xf);
    }
    
    /**
     * Cleared during a frame by anything that is still animating or waiting. OnPaint ends batch
     * mode only if it stays true.
     */
    boolean bPositionUpdated = true;
    /**
     * Chooses ai.doMoveExt over ai.doMove for the pending scripted move.
     */
    boolean bMoveExt = false;
    /**
     * Pending scripted move (0 when none) and the time its piece was picked up.
     */
    int Auto_oneMove = 0; long Auto_t = 0;

	/**
	 * Order matters. The cached background is restored before the board layer, which is captured
	 * only on the first draw. Pieces come after the optional edit crosses, and the message cloud
	 * comes last so it stays on top.
	 */
	@Override
    public void OnPaint(Graphics g)
    {
    	bPositionUpdated = true;
    	
    	restoreBackground(g);

		if (imgBackground != null) g.drawImage(imgBackground, 0, 0, 20);

    	drawBoard(g);
    
    	if (isEdit())
    	{
    		drawCanPlace(g);
    	}
    	drawPieces(g);

	   	if (strMsg != null && fMsgAlpha > 0)
	   	{
	   		float tx = (width + 10) / 2,
	   			  ty = (height + 20) / 2;
	   		
	   		Misc.drawCloud(g, (int)fMsgAlpha, 
							tx - sizeMsg.x / 2 - 5, 
	   						ty - sizeMsg.y / 2 - 5, 
	   						sizeMsg.x + 10, 
	   						sizeMsg.y + 10, 0, 0);
	   		g.setAlpha((int)fMsgAlpha);
	    	drawCenterMsg(g, strMsg, tx, ty);
	    	g.setAlpha(255);
	    	
	    	// The message fades only after its deadline. invalidate keeps frames coming while
	    	// alpha stays above zero.
	    	if (tMsgAlive < System.currentTimeMillis())
	    	{
	    		fMsgAlpha = MathExt.approach(fMsgAlpha, 0, 0.2f, 10);
	    	}
	   			
	    	invalidate();
	    }
	   	
	   	// Runs after drawing, so bPositionUpdated reflects both the animation and any pending
	   	// scripted move.
	   	doAutomatedMove();
	   	
	   	if (bPositionUpdated) bBatchMode = false;

	   	if (isPositioning()) invalidate();
    }
    
    /**
     * Resetting _hIndex makes doAutomatedMove start with the pick-up step. The hint is hidden
     * because the position is about to change.
     */
    public void registerAutomatedMove(int oneMove, boolean bMoveExt)
    {
    	_hIndex = -1;
    	
    	nAIHelpedTurn = -1;	// hide AI hint
    	Auto_oneMove = oneMove;
    	this.bMoveExt = bMoveExt;
    	invalidate();
    }
    
    /**
     * Advances one step per frame. A pass (low 16 bits 0xFFFF) finishes at once. Otherwise the
     * first frame finds the piece on the source cell, and the move is applied on the first frame
     * more than 100 ms later.
     */
    private void doAutomatedMove()
    {
    	if (Auto_oneMove != 0)
    	{
    		bPositionUpdated = false;

		    long tNow = System.currentTimeMillis();

	    	if ((Auto_oneMove & 0xffff) == 0xFFFF)
	    	{
	    		Auto_oneMove = 0;
	    		bMoveExt = false;
	    		ai.bLastMovedPawnUpgrade = false;
				eventHandler.OnMoveDone();
	    		invalidate();
	    	}
	    	else if (_hIndex == -1)
	    	{
	    		Auto_t = tNow;

	    		// Source column is in bits 12–15 and source row in bits 8–11. Example: 0x4634
	    		// picks column 4, row 6, with target 0x34.
	    		int ix = (Auto_oneMove >> 12) & 0x0f;
	    		int iy = (Auto_oneMove >> 8) & 0x0f;

	    		// bAutoMove true bypasses the side gates, so a scripted move works even for a side
	    		// the user may not move. getHotItem also selects and lifts the piece.
	    		_hIndex = getHotItem((int)state.getRealX(ix), (int)state.getRealY(iy), true);
	        	invalidate();
	    		
	    		if (_hIndex == -1)	// Drop invalid move if there is no such piece on place.
	    		{
	    			Auto_oneMove = 0;
	    		}
	    	}
	    	else 
	    	{
		    	if ((tNow - Auto_t) > 100)
		    	{
		    		piece[_hIndex].nz = 0;

		    		if (bMoveExt)
		    		{
		    			ai.doMoveExt(Auto_oneMove);
		    		}
		    		else
		    		{
		    			fLastMove = ai.doMove(Auto_oneMove);
		    		}
		    		
					// State info is updated first, then the slots are refreshed from state.U, then
					// OnDeselect clears previews and selection before the listener runs.
					state.updateInfo();
					UpdatePosition(false);
					OnDeselect();

		    		ai.bLastMovedPawnUpgrade = false;
					eventHandler.OnMoveDone();
		        	
		    		bMoveExt = false;
		    		Auto_oneMove = 0;
		    	}
				invalidate();
	    	}
    	}
    }
    
    float _hx, _hy, _ox, _oy, _oz;       // 클릭했을때의 상대위치
    int _hIndex = -1;					// 클릭한 말의 Id
    
    boolean bDragged = false;
    
    PointF offset = new PointF();
    
    Point sizeMsg = new Point();

    Piece[] piece = new Piece[64];		// Contains real fight pieces
    Piece[] tmp = new Piece[64];		// Container for drawing-pieces
    
    /**
     * Copies references under the piece lock, then sorts the prefix that ends at the first slot
     * with nType 0. Previews are filled contiguously from 32, so they are included. Slots past
     * that point keep array order.
     */
    void SortByVertical()
    {
    	int i;
    	
    	synchronized(piece)
    	{
	    	for (i = 0; i < 64; i++)		// to z-order
	    	{
	    		tmp[i] = piece[i];
	    	}
    	}

	    for (i = 0; i < 64; i++)		// 종류가 있는 기물까지만 출력개수로 정함
	    {
	        if (tmp[i].nType == 0) break;
	    }

	    qksort(tmp, 0, i - 1);

    }

	/**
	 * Sorts by ascending y, so pieces higher on screen are drawn first and lower ones overlap
	 * them. It uses a three-way partition: [ilo, ieq) holds y below the pivot, [ieq, ulo) equal,
	 * and (uhi, ihi] above. Only the two outer ranges recurse, so runs of equal y, such as pieces
	 * sharing a row, finish quickly.
	 */
	void qksort(Piece[] _array, int ilo, int ihi)
	{
        int ulo, uhi;
        float pivot;
        Piece tempEntry;

        if (ilo < ihi)
        {
            ulo = ilo;
            uhi = ihi;
            int ieq = ilo;
            pivot = _array[(ilo + ihi) >>1].y;

            while (ulo <= uhi)
            {
                if (_array[uhi].y > pivot)
                {
                    uhi--;
                    continue;
                }
                
                // The element swapped into uhi has not been examined yet. uhi is kept, so the next
                // pass tests it.
                tempEntry = _array[ulo];
                _array[ulo] = _array[uhi];
                _array[uhi] = tempEntry;

                if (_array[ulo].y < pivot)
                {
                    tempEntry = _array[ieq];
                    _array[ieq] = _array[ulo];
                    _array[ulo] = tempEntry;
                    ieq++;
                }

                ulo++;
            }

            qksort(_array, ilo, ieq - 1);
            qksort(_array, uhi + 1, ihi);
        }
    }

	/**
	 * Moves 30% of the remaining distance per call and snaps once within 1 pixel. Example: from 0
	 * toward 100 it gives 30, 51, 65.7, and so on, reaching 100 on the 13th call.
	 */
	float _approach(float src, float dst)
	{
		float c = (7 * src + 3 * dst) / 10f;
		return (Math.abs(c - dst) <= 1) ? dst : c;
	}

    // 마지막 수의 출발/도착 칸 표시. 표시할 수가 없으면 false
    boolean drawTrail(Graphics g, int nHistoryPos)
    {
    	boolean bState = true;
    	
    	// A pass (0xFFFF) retries one history position lower, so a run of passes is skipped until
    	// a real move or 0 (none) turns up.
    	int oneMove = ctrlRecord.getPrevMove(nHistoryPos);
    	
    	if (oneMove == 0)
    	{
    		bState = false;
    	}
    	else if (oneMove == 0xFFFF)		// Traling empty move
    	{
    		bState = drawTrail(g, nHistoryPos - 1);
    	}
    	else
		{
		    g.setColor(0xff942b);
		    // Bits 8–15 give the source cell and bits 0–7 the target, both in the column<<4|row
		    // form that drawRectOnPos expects.
		    drawRectOnPos(g, (oneMove >> 8) & 0xff, true);
		    drawRectOnPos(g, oneMove & 0xff, true);
		}

		return bState;
    }

   	// 기물과 이동가능위치 표시.
    void drawPieces(Graphics g)
    {
		int i, nDrawState;
		
		Piece p;
		float ox, oy, tx, ty;
		
		// Drawing walks tmp in y order, not slot order, so lower pieces overlap the ones above
		// them.
		SortByVertical();
		
		// Trail and hint outlines go down before any piece, so pieces cover them.
		drawTrail(g, -1);
		if (nAIHelpedTurn == ctrlRecord.nRecordPosition)
		{
		    g.setColor(0x56cb0f);
		    drawRectOnPos(g, (nAIRecommendMove >> 8) & 0xff, true);
		    drawRectOnPos(g, nAIRecommendMove & 0xff, true);
		}
		
    	for (i = 0; i < 64; i++)
    	{
    		p = tmp[i];
    		
			// A dead piece is drawn only while fade time remains. Empty preview slots have nType 0
			// and are skipped.
			if (p != null && p.nType > 0 && (p.nState != State.UT_DEAD || p.tLife > 0))
			{
				// tx/ty mark the cell point in control coordinates. ox/oy is that point moved by
				// the offset the image reports from getPoint(0).
				ox = tx = p.x + x + 10;
				oy = ty = p.y + y + 20;
				nDrawState = p.nState;
				
				// During positioning, pieces whose kind is 4 or 5 on the side not being set up are
				// dimmed, on both sides while neither is set up here.
				if (!bChess && isPositioning()
					&& (bWhiteMove && (p.nType & 0x800) == 0 
					|| !bWhiteMove && (!bBlackMove || (p.nType & 0x800) != 0)))
				{
					switch (p.nType & 0x700)
					{
					case State_J.UT_KNIGHT:
					case State_J.UT_ELEPHANT:
						nDrawState = State.UT_HIDE;
						break;
					default:
						break;
					}
				}
				
	
		        Image img = state.getImage(p.nType);
		        
		        img.getPoint(0, offset);
		
				ox -= offset.x;
				oy -= offset.y;
				
				// The switch relies on fall-through. Bobbing capture targets continue into the
				// dead case, which acts only when the piece itself is dead, and both then reach
				// the normal drawing and easing code.
				switch (nDrawState)
				{
				case State.UT_STAKE:			// 앙파상으로 잡히는 기물
				case State.UT_CANGO | State.UT_STAKE:			// 잡을 수 있는 기물
					int fr = 500;
					float rt = System.currentTimeMillis() % fr;
					// A parabola over each 500 ms: z starts at 0, peaks at 0.15*(250-125) = 18.75
					// px at 250 ms, and returns near 0, so targets bob.
					p.z = Math.abs(.15f * (rt - rt*rt / fr));
				
					invalidate();
				case State.UT_DEAD:			// 잡힌 기물 (사라지는 중)
					if (p.nState == State.UT_DEAD)
					{
						if (p.tLife <= 0) break;
						// With 30 taken off per frame, the fade hits 480 on its fifth frame. The
						// capture sound plays then unless batch mode is on.
						if (p.tLife == (FADEOUT_TIME - 120) && !bBatchMode)
						{
							mGameView.playEffect(R.raw.fx13);
						}
						g.setAlpha(p.tLife * 255 / FADEOUT_TIME);
						p.tLife -= 30;
						bPositionUpdated = false;
						invalidate();
					}
					
				case State.UT_NORMAL:			// 평상태
				case State.UT_SELECT:			// 선택된 기물
		        	if (bDrawShadow)
		        	{
		        		drawShadow(g, img, ox, oy, p.z, 20);
		        	}
		        	else
		        	{
		        		if (p.nState == State.UT_SELECT)
		        		{
		        			drawAura(g, img, ox, oy - p.z);
		        		}
		        		g.drawImage(img, ox, oy - p.z, 20);
		        	}
		
		            // An axis still off target keeps frames coming and marks the position as
		            // unsettled.
		            if (p.x != p.nx || p.y != p.ny || p.z != p.nz)
		            {
		                p.x = _approach(p.x, p.nx);
		                p.y = _approach(p.y, p.ny);
		                p.z = _approach(p.z, p.nz);

		                bPositionUpdated = false;
						invalidate();
		            }
		            
		            g.setAlpha(255);
					break;
				// Half-transparent preview at the target cell. It does not ease, because findMove
				// sets x and y directly.
				case State.UT_CANGO:			// 이동 후보
		        	g.setAlpha(128);
		        	g.drawImage(img, ox, oy, 20);
					g.setAlpha(255);
					break;
				// A rejected preview shows a red cross in place of the piece.
				case State.UT_CANTGO:			// 둘 수 없는 수
					g.setColor(0xff0000);
		            g.drawLine(tx - 5, ty - 5, tx + 5, ty + 5);
		            g.drawLine(tx + 5, ty - 5, tx - 5, ty + 5);
					break;
				case State.UT_HIDE:		// 포석 중 흐리게 표시
		        	g.setAlpha(64);
		        	g.drawImage(img, ox, oy, 20);
					g.setAlpha(255);
					break;
				// UT_HIDE | UT_CANGO previews on occupied cells land here and draw nothing,
				// leaving the bobbing piece underneath visible. Their info tag is still drawn
				// below.
				default:
					break;
				}

				if (p.info > 0)
				{
					drawInfo(g, p, tx, ty);
				}
			}
		}
	}    
    
    /**
     * Draws a blurred orange silhouette of the image's alpha, 2 px larger on each side, under the
     * sprite the caller draws next.
     */
    public void drawAura(Graphics g, Image img, float x, float y)
    {
    	Bitmap simg = img.extractAlpha();
    	float w = img.width, h = img.height;

    	g.setBlurDrawFilter(3);
    	g.default_paint.setColor(0xFFFF942B);
    	g.drawBitmap(simg, null, new RectF(x - 2, y - 2, x + w + 2, y + h + 2), g.default_paint);
    	
    	g.resetBlurFilter();
    }
    
    /**
     * Anchor bit 8 subtracts the full width, otherwise bit 1 subtracts half; bit 32 subtracts the
     * full height, otherwise bit 2 subtracts half. The shadow gets more blur as z rises (z 18.75
     * gives 1 + 4.69). The sprite is raised by z and grown 0.15·z px on each side. default_paint's
     * color is saved and restored because drawAura also sets it.
     */
    public void drawShadow(Graphics g, Image img, float x, float y, float z, int anchor)
    {
		final int oc = g.default_paint.getColor();
        float w = img.width, h = img.height;
        
        if ((anchor & 8) == 8) x -= w;
        else if ((anchor & 1) == 1) x -= w/2;
        if ((anchor & 32) == 32) y -= h;
        else if ((anchor & 2) == 2) y -= h/2;

        g.setBlurDrawFilter(1 + 0.25f * z);
    	g.default_paint.setARGB(128, 0, 0, 0);
    	
    	// The rect extends upward from the translated origin, which sits at the sprite's
    	// bottom-left, so the skew pivots on the base.
    	RectF nrc = new RectF(0, -h, w, 0);
    	
    	// draw shadow
    	g.save();
    	g.translate(x, y + h);
    	g.skew(-0.21f, -0.15f);
    	g.drawBitmap(img.extractAlpha(), null, nrc, g.default_paint);
    	g.restore();
    	
    	// draw yourself
    	y -= z;
    	float f = -z * 0.15f;
    	RectF rc = new RectF(x, y, x + w, y + h);
    	// A negative inset enlarges the rect. At z 5 it grows by 0.75 px on each side.
    	rc.inset(f, f);
    	g.drawBitmap(img.bmp, null, rc, g.copy_paint);
    	g.resetBlurFilter();
    	
    	g.default_paint.setColor(oc);
    }

    /**
     * The pass-turn tag shows only while the piece still sits on the cell it was picked up from
     * (_ox/_oy), so dragging it away hides the tag.
     */
    void drawInfo(Graphics g, Piece p, float x, float y)
    {
    	if (p.info == INFO_PASSTURN)
    	{
    		int ix = state.getIX(p.x), iy = state.getIY(p.y);

    		if  (state.getIX(_ox) != ix
    		  || state.getIY(_oy) != iy)
    		{
    			return;
    		}
    	}
    	
    	g.setFontSize(8);
		g.setFontColor(0xFF942B, -2);
		// CB_Info is indexed from 0 while tags start at 1.
		g.drawString(GameView.getStringArray(R.array.CB_Info)[p.info - 1], x, y, 3);
		g.setFontSize(defkey.FONT_SIZE);
    }
    
    /**
     * While a piece is held, crosses every cell, bounds inclusive, where canPlace rejects that
     * piece.
     */
    void drawCanPlace(Graphics g)
    {
    	if (_hIndex >= 0)
    	{
	    	g.setColor(0xff0000);
	    	float x, y;
	    	for (int ix = 0; ix <= state.WIDTH; ix++)
	    		for (int iy = 0; iy <= state.HEIGHT; iy++)
	    		{
	    			if (!state.canPlace(_hIndex, ix, iy))
	    			{
	    	            x = state.getRealX(ix) + 10;
	    	            y = state.getRealY(iy) + 20;
	    	
	    	            g.drawLine(x - 5, y - 5, x + 5, y + 5);
	    	            g.drawLine(x + 5, y - 5, x - 5, y + 5);
	    			}
	    		}
    	}
    }
    
    /**
     * Does work only on the first draw after redrawBoard. The result is stored with
     * saveBackground, and later frames restore it in OnPaint.
     */
    void drawBoard(Graphics g)
    {
        if (bOnFirstDraw)
        {
            bOnFirstDraw = false;

            g.drawImage(imgBoard, x + 10, y + 20, 20);
            
            final char[] chMark = new char[] {'A', 'B' , 'C', 'D' , 'E', 'F', 'G', 'H' };
            
            if (bChess)
            {
		        g.setFontSize(8);
		        g.setFontColor(0xFFFFFF, -2);
    	        for (int i = 0; i < 8; i++)
		        {
		        	int k;
		        	
		            k = state.getReverseMode() ? 8 - 1 - i : i;
		        	// Chess labels: files A–H along the bottom and ranks 8 down to 1 on the left,
		        	// both reversed in reverse mode. 36.0625 is the label spacing.
		        	g.drawString("" + chMark[k], x + 10 + i * 36.0625f + 27, y + height - 5, 3);
		        	g.drawString(Integer.toString(8 - k), x + 15, y + 20 + 21 + i * 36.0625f, 3);
		        }	
		        g.setFontSize(defkey.FONT_SIZE);
            }
            else
            {
		        g.setFontSize(8);
		        g.setFontColor(0xFFFFFF, -2);
    	        for (int i = 0; i < 9; i++)
		        {
		        	int k;
		        	
		            k = state.getReverseMode() ? 9 - 1 - i : i;
		        	g.drawString(Integer.toString(k + 1), x + 10 + i * 33.25f + 16, y + height - 5, 3);
		        }	
    	        for (int i = 0; i < 10; i++)
		        {
		        	int k;
		        	
		            k = state.getReverseMode() ? (10 - 1 - i) : i;
		        	// Row labels run 1–9 then 0 through (k + 1) % 10. In reverse mode the first
		        	// row drawn has k = 9 and label 0.
		        	g.drawString(Integer.toString((k + 1) % 10), x + 5, y + 20 + 15 + i * 27.94f, 3);
		        }
		        g.setFontSize(defkey.FONT_SIZE);
            }

            saveBackground(g);
        }
    }

    /**
     * pos packs the column in bits 4–7 and the row in bits 0–3. The rect is one cell wide and
     * high, centered on that cell's point. bTrail gives an outline; otherwise the rect is filled.
     */
    void drawRectOnPos(Graphics g, int pos, boolean bTrail)
    {
        float ox = x + 10 + state.getRealX(pos >> 4),
              oy = y + 20 + state.getRealY(pos & 0xf),
              ow = state.getCellWidth(),
              oh = state.getCellHeight();
        
        if (bTrail)
            g.drawRoundRect(ox - ow / 2, oy - oh / 2, ow, oh);
        else g.fillRoundRect(ox - ow / 2, oy - oh / 2, ow, oh);
    }
    
    /**
     * Takes the cell of that slot from the low byte of state.U and fills it.
     */
    void drawCursor(Graphics g, int nIndex)
    {
        if (nIndex >= 0)
        {
            int pos = state.U[nIndex] & 0xff;
            
            g.setColor(0xff942b);
            drawRectOnPos(g, pos, false);
        }
    }

   	// 화면 중앙에 여러 줄 메시지 출력.
	void drawCenterMsg(Graphics g, String str, float cx, float cy)
    {
		int s=0, pos, dy = 0, w=0;

		g.setFontSize(10);
		g.setFontColor(0xFFFFFF, -2);
		
		// Text starts half the current cloud height above the center, so it stays centered while
		// sizeMsg eases.
		float f = cy - sizeMsg.y / 2;

		// The loop stops once the newline found is the last character or the end is reached, so a
		// trailing '\n' adds no empty line. Example "A\nB": "A" is drawn, then "B" with pos 3; 3 <
		// 2 fails, leaving dy at two line heights.
		do
		{
			pos = str.indexOf('\n', s);
            if (pos == -1)
            	pos = str.length();
            
            w = (int)Math.max(w, g.drawString(str.substring(s, pos), cx, dy + f, 17));
		       
            dy += g.FNT_HEIGHT + 3;
            
            s = pos + 1;
		}
		while (pos < str.length() - 1);

        g.setFontSize(defkey.FONT_SIZE);
        
        // sizeMsg eases toward the measured block, and OnPaint sizes the cloud from it on the next
        // frame.
        sizeMsg.y = (int)MathExt.approach(sizeMsg.y, dy, 1, 1);
        sizeMsg.x = (int)MathExt.approach(sizeMsg.x, w, 1, 1);
    }
    
    /* move list와 관련된 처리 */
    void OnSelect(int nIndex)
    {
    	// Deselecting first clears previews and states left by an earlier selection. In edit mode
    	// no move list is built.
    	OnDeselect();

        if (nMode != MODE_EDIT)
        {
            findMove(nIndex);   
        }
        
        // Set after findMove, because findMove resets every live piece to normal.
        piece[nIndex].nState = State.UT_SELECT;
		mGameView.playEffect(R.raw.fx11);
		invalidate();
     }

    /**
     * Resets every live piece to normal and lowered, clears tags and previews, and plays the
     * release sound only when a piece was held.
     */
    void OnDeselect()
    {
		for (int i = 0; i < 64; i++)
        {
            piece[i].info = 0;
            if (piece[i].nState != State.UT_DEAD)
            {
                piece[i].nState = State.UT_NORMAL;
                piece[i].nz = 0;
            }
            if (i >= 32) piece[i].nType = 0;
        }
		if (_hIndex >= 0)
		{
			mGameView.playEffect(R.raw.fx12);
		}
		invalidate();
        _hIndex = -1;
    }

    /**
     * Builds previews in slots 32 and up from the list that findMoveList leaves in ai.move. The
     * list is then filtered, and previews whose move is missing from the filtered list are marked
     * as not allowed. Each preview keeps its move word in tLife so the two lists can be matched.
     */
    void findMove(int nIndex)
    {
    	Piece org = piece[nIndex];
    	ai.errorMask = -1;
        ai.findMoveList(nIndex, true);

        for (int i = 0; i < 64; i++)
        {
            piece[i].info = 0;
            
            if (piece[i].nState != State.UT_DEAD)
            {
                piece[i].nState = State.UT_NORMAL;
            }
            if (i >= 32) piece[i].nType = 0;
        }
        
        if (!bChess)
        {
        	// Outside chess, a held piece of kind State_J.UT_KING gets the pass-turn tag, which
        	// drawInfo shows while it stays on its cell.
        	if ((org.nType & 0x700) == State_J.UT_KING)
        	{
        		org.info = INFO_PASSTURN;
        	}
        }
        
        int nInsertIndex = 32;
        
        for (int i = 0; i < ai.nCount; i++)
        {
        	// A move word holds the target column in bits 4–7 and the row in bits 0–3. A negative
        	// _getIndex result is treated as an empty target cell.
        	int ix = (ai.move[i] >> 4) & 0xf,
        	    iy = ai.move[i] & 0xf,
        	    pos = ai.move[i] & 0xff,
        	    ti = state._getIndex(pos);
        	
        	if (ti >= 0 && piece[ti].nState != State.UT_DEAD)
        	{
    	        piece[ti].nState = State.UT_CANGO | State.UT_STAKE;		// 잡을 수 있는 기물
        	}
        	
        	// Chess only. A kind-1536 move that changes column onto an empty cell checks the cell
        	// at the target column on the source row; a kind-1536 piece there is marked UT_STAKE
        	// and the preview is tagged en passant. A kind-256 move of more than one column is
        	// tagged castling.
        	if (bChess)
        	{
	        	if ((org.nType & 0x700) == 1536)
	        	{
	        		int srcpos = (ai.move[i] >> 8) & 0xff;
	        		if ((srcpos & 0xf0) != (pos & 0xf0))
	        		{
	        			if (state._getIndex(pos) < 0)
	        			{
	        				// Example: source 0x44 and target 0x55 give 0x54, which is column 5 on
	        				// source row 4.
	        				int vexpos = (srcpos & 0xf) | (pos & 0xf0);
	        				ti = state._getIndex(vexpos);

	        				if (ti >= 0 && (piece[ti].nType & 0x700) == 1536)
	        				{
	        					piece[ti].nState = State.UT_STAKE;
	        					piece[nInsertIndex].info = INFO_ENPASSANT;
	        				}
	        			}
	        		}
	            }
	        	if ((org.nType & 0x700) == 256)
	        	{
	        		if (Math.abs(((ai.move[i] >> 12) & 0xF) - ix) > 1)
	        			piece[nInsertIndex].info = INFO_CASTLING;
	        	}
        	}
            piece[nInsertIndex].nType = org.nType;
            piece[nInsertIndex].x = state.getRealX(ix);
            piece[nInsertIndex].y = state.getRealY(iy);
            piece[nInsertIndex].z = 0;
            piece[nInsertIndex].tLife = ai.move[i];
            piece[nInsertIndex].nState = State.UT_CANGO;		// 이동 후보 미리보기
            
            if (ai.isStalematingMove(ai.move[i]))
            	piece[nInsertIndex].info = bChess ? INFO_STALEMATE : INFO_BANMOVE;
            
            nInsertIndex++;
        }

        boolean MySide;
        
        // Side is decided by slot: slots 16–31 pass true.
        if (nIndex >= 16) MySide = true; else MySide = false;
        
		ai.nDepth = 0;
		
		boolean bAttacking = ai.isKingSafe(MySide); 
		
        // When isKingSafe returns true the list is reduced by heuristic, otherwise by saveKing.
        // nCount is overwritten, so ai.move now holds the filtered list.
        if (bAttacking)
        {
        	ai.nCount = ai.heuristic(MySide, ai.move, ai.nCount, 0);
        }
        else
        {
        	ai.nCount = ai.saveKing(MySide, ai.move, ai.nCount, true);
        }
        
        for (int j = 32; j < nInsertIndex; j++)
        {
        	boolean bFound = false;
        	
	        for (int i = 0; i < ai.nCount; i++)
	        {
	        	// The low 16 bits of the filtered word are compared with the original move word
	        	// saved in the preview.
	        	if ((ai.move[i] & 0xffff) == piece[j].tLife)
	        	{
	        		bFound = true;
	        		break;
	        	}
	        }
	        
        	int pos = piece[j].tLife & 0xff;
    	    int ti = state._getIndex(pos);

	        if (!bFound)
	        {
	            piece[j].nState = State.UT_CANTGO;
	            // Lowering y slightly gives the preview a smaller sort key than anything on the
	            // same row, so it is drawn first.
	            piece[j].y = piece[j].y - .01f;
	        }
        	else
    	    {
	        	// A banned-move tag marks the move as not allowed when isKingSafe returned true;
	        	// when it returned false the tag is simply dropped.
	        	if (piece[j].info == INFO_BANMOVE)
        		{
		        	if (bAttacking)
		        	{
				        piece[j].nState = State.UT_CANTGO;
		        	}
		        	else
		        	{
		        		piece[j].info = 0;
		        	}
        		}

	        	// A legal preview on an occupied cell becomes UT_HIDE | UT_CANGO. drawPieces draws
	        	// nothing for it, but getHotItem still accepts it as a target.
	        	if (ti >= 0 && piece[ti].nState != State.UT_DEAD)
	        	{
	        		piece[j].nState = State.UT_HIDE | State.UT_CANGO;
	        	}
    	    }
        }
    }
    
    // hot-item과 관련한 함수들
    // 現操作の Object Handle を返す。
    synchronized int getHotItem(int px, int py, boolean bAutoMove)
    {
        // Hit test on the cell under the touch: a slot counts when its current x,y lies inside
        // that cell's rectangle. Slots are scanned from 63 down, so previews win over the piece
        // beneath them. Returns the picked slot, or -1 when a move was committed or nothing usable
        // was hit.
        int ix = state.getIX(px),
            iy = state.getIY(py),
            i;
        Piece p;
        
        // 이동가능위치가 아니면 모두 -1
        float cx = state.getRealX(ix),
              cy = state.getRealY(iy);
        
        float dx, dy;
        
        RectF rcHit = new RectF(cx - state.getCellWidth() / 2, 
        				 cy - state.getCellHeight() / 2,
        				 cx + state.getCellWidth() / 2,
        				 cy + state.getCellHeight() / 2);

        for (i = 63; i >= 0; i--)
        {
        	p = piece[i];
        	// Side gates apply only to real pieces moved by the user in play. Capturable pieces
        	// (UT_CANGO | UT_STAKE) pass, so tapping one takes it.
        	if (nMode != MODE_EDIT && !bAutoMove && i < 32 && p.nState != (State.UT_CANGO | State.UT_STAKE)) 
        	{
            	if (!bWhiteMove && (i >= 16)) continue;
            	if (!bBlackMove && (i < 16)) continue;
        	}
        	
        	if (p == null
        		|| p.nType <= 0 
        		|| p.nState == State.UT_DEAD 
        		|| p.nState == State.UT_CANTGO)
        	{
        		continue;
        	}

	        // Offset from the piece to the touch, kept in _hx/_hy so the piece does not jump when
	        // dragging starts.
	        dx = px - p.x; dy = py - p.y;
	
	        if (rcHit.contains(p.x, p.y))
	        {
	            switch (p.nState)
	            {
	            // A fresh piece is selected and lifted. _oz 5 keeps it lifted and selected if the
	            // drag is cancelled.
	            case State.UT_NORMAL:
	            	OnSelect(i);
		            p.nz = 5;
		            _oz = 5;
	                break;
	            // Tapping the selected piece again sets _oz 0, so a release without a move lowers
	            // and deselects it.
	            case State.UT_SELECT:
	                _oz = 0;
	                p.nz = 5;
	                break;
	            case State.UT_CANGO:
	            case State.UT_CANGO | State.UT_STAKE:
	            case State.UT_HIDE | State.UT_CANGO:
	            	// A move target commits through findSuitablePlace and returns -1, so no drag
	            	// begins.
	            	findSuitablePlace(i);
	            	return -1;
	            default:
	                break;
	            }
	            _hx = dx;
	            _hy = dy;
	            _ox = p.x;
	            _oy = p.y;
	            return i;
	        }
        }
        // A touch on no usable piece clears any selection.
        OnDeselect();
        return -1;
    }

    /**
     * Commits the held piece at the cell under slot i's current position. Returns false, leaving
     * the caller to put the piece back, when a tap did not leave the origin cell, the cell is off
     * the grid, edit placement is refused, or the Ai rejects the move.
     */
    boolean findSuitablePlace(int i)
    {
    	Piece p = piece[i];

        int ix = state.getIX(p.x),
            iy = state.getIY(p.y);

        if (!bDragged
          && state.getIX(_ox) == ix
          && state.getIY(_oy) == iy)
        {
        	return false;
        }

        // Set before the bounds check, so a drop outside the grid keeps the piece lifted and
        // selected.
        _oz = 5;
		
        if (ix < 0 || ix > state.WIDTH
            || iy < 0 || iy > state.HEIGHT)
        {
        	return false;
        }

        if (nMode == MODE_EDIT)
        {
        	mGameView.registerDragImage(null);
        	if (!state.canPlace(_hIndex, ix, iy))
        	{
        		return false;
        	}
        	    
    		// Edit mode writes the cell directly (column << 4 | row) and revives the slot. This is
    		// how captured pieces dragged in enter the board.
    		state.updateMove(i, ix << 4 | iy, true);			    		
    		state.revive(i);
	
			state.updateInfo();
			UpdatePosition(false);
	        eventHandler.OnUpdatePlayerInfo();
        }
        else
        {
	    	// Clears the promotion state so doMove can report a new one through
	    	// bLastMovedPawnUpgrade.
	    	ai.typePromote = 0;
	    	ai.bLastMovedPawnUpgrade = false;
	    	// fLastMove receives -1 on a rejected move as well.
	    	if ((fLastMove = ai.doMove(ix,iy)) == -1) // 잘못된 move였다면
	    	{
	    		return false;
	    	}
		
    		state.updateInfo();
			UpdatePosition(false);
	        if (ai.bLastMovedPawnUpgrade)
	        {
				eventHandler.OnPawnUpgrade();
	        }
	        else
	        {
				eventHandler.OnMoveDone();
	        }
        }
        
		// Targets are set after UpdatePosition, so the held slot ends on the center of the cell it
		// was dropped on.
		p.nx = state.getRealX(ix);
		p.ny = state.getRealY(iy);
		p.nz = 0;

		OnDeselect();
		
		return true;
    }

    /**
     * Makes the same choice as importDrag without side effects. Kind 256 is never addable.
     * Otherwise it needs a dead slot of the exact type, or, in chess for kinds other than 1536, a
     * dead kind-1536 piece with the same 0x800 bit, which importDrag can convert.
     */
    public boolean canAdd(int nType)
    {
		int i;

		if ((nType & 0x700) != 256)
		{
			for (i = 0; i < 32; i++)
			{
				if((piece[i].nType == nType && piece[i].nState == State.UT_DEAD))
				{
					return true;
				}
			}
			
			return (bChess  && (nType & 0x700) != 1536) 
				&& canAdd((nType & 0x800) | 0x600);
		}
		
		return false;
    }
    
    // 가능하면 수행하고 true, 아니면 false 되돌려준다.
    public boolean importDrag(float scx, float scy, int nType)
    {
		int i;
		
		// Kind 256 can never be imported.
		if ((nType & 0x700) != 256)
		{
			for (i = 0; i < 32; i++)
			{
				if((piece[i].nType == nType && piece[i].nState == State.UT_DEAD))
				{
					bDragged = true;
					_hIndex = i;
					
					// _ox/_oy hold the drag's start converted by getWindowX/Y. When that point is
					// outside the board area, pointerDragged follows the pointer even off the
					// board, and a cancelled drop sends the piece back there.
					_ox = getWindowX(scx); _oy = getWindowY(scy);
					_hx = 0; _hy = 0;

					GameView.setDraggingAnchor(this);
			        eventHandler.OnUpdatePlayerInfo();
					mGameView.registerDragImage(state.getImage(nType));
					mGameView.ZoomEnable(true);
					mGameView.playEffect(R.raw.fx11);
					return true;
				}
			}
			
			// 남은 기물이 없으면 잡힌 폰을 해당 기물로 바꿔 배치
			if (bChess && (nType & 0x700) != 1536)
			{
				// The recursion finds a dead kind-1536 piece of the same owner and starts its
				// drag. The slot and its packed word then take the requested type. If the drop is
				// cancelled, the slot is still dead, so pointerReleased restores its type with
				// resetType.
				if (importDrag(scx, scy, (nType & 0x800) | 0x600))
				{
					piece[_hIndex].nType = nType;
					state.U[_hIndex] = state.U[_hIndex] & ~0xff00 | nType;
					mGameView.registerDragImage(state.getImage(nType));
					return true;
				}
			}
		}

		return false;
    }
    /**
     * The board area excludes the 10 px left and 20 px top margins used by the drawing offsets.
     */
    @Override
    public boolean inRect(float px, float py)
    {
    	return px >= 10 && px < width && py >= 20 && py < height;
    }
	/**
	 * In paused, draw or positioning modes (nMode >= MODE_PAUSED), a press on the board only shows
	 * the mode message again for 3 seconds and is consumed.
	 */
	@Override
	protected synchronized boolean pointerPressed(int px, int py)
	{
		if (inRect(px, py))
		{
			if (nMode >= MODE_PAUSED) 
			{
				fMsgAlpha = 255;
				tMsgAlive = System.currentTimeMillis() + 3000;
				invalidate();
				return true;
			}
		}

		if (!GameView.IsDragging(this))
		{
    		// Shifts by the 10/20 margins into piece coordinates.
    		_hIndex = getHotItem(px - 10, py - 20, false);
    		bDragged = false;
    		if (_hIndex >= 0) 	// 기물을 잡았으면 드래그 시작
    		{
	    		GameView.setDraggingAnchor(this);
	    		mGameView.ZoomEnable(true);
	    		invalidate();
	    		return true;
    		}
		}
		else _hIndex = -1;
		
		return false;
	}

	/**
	 * Follows the pointer while it is on the board, or always when the drag began off the board.
	 * When the piece otherwise leaves the board in edit mode, it is removed, except slots 15 and
	 * 31, which show a warning instead. In play it returns to its origin, and _oz 0 makes the
	 * later release deselect it.
	 */
	@Override
	protected synchronized boolean pointerDragged(int px, int py)
	{
		if (GameView.IsDragging(this))
		{
	        if (_hIndex >= 0)
	        {
	        	synchronized(piece)
	        	{
		        	if (inRect(px, py) || !inRect(_ox + 10, _oy + 20))
		        	{
		        		piece[_hIndex].nx = piece[_hIndex].x = px - 10 - _hx;
		        		piece[_hIndex].ny = piece[_hIndex].y = py - 20 - _hy;
		               
		        		bDragged = isActualDragging();
		        	}
		        	else
		        	{
		    			if (nMode == MODE_EDIT)
		    			{
		    				if (_hIndex == 15 || _hIndex == 31)
		    				{
		    					GameView.showBriefMsg(R.string.board_NoKingWarn);
		    				}
		    				else
		    				{
					    		state.resetType(_hIndex);
					    		piece[_hIndex].nType = (state.U[_hIndex] & 0xff00);
					    		
					    		piece[_hIndex].nState = State.UT_DEAD;
					    		// Keeps the cell and type bits (0–23) and replaces the state byte
					    		// with the dead bit alone.
					    		state.U[_hIndex] = state.U[_hIndex] & 0xffffff | 0x8000000;
					    		
					    		state.updateInfo();
		                        eventHandler.OnUpdatePlayerInfo();
					    		
					    		mGameView.playEffect(R.raw.fx13);
		    				}

		    				// 원위치로 복귀
		    	    		piece[_hIndex].nx = _ox;
		    	    		piece[_hIndex].ny = _oy;
		    	        	_hIndex = -1;
		        			OnDeselect();
		    			}
		    			else
		    			{
		    				piece[_hIndex].nx = _ox;
		    				piece[_hIndex].ny = _oy;
		    				_oz = 0;
                    	}
		        	}
	        	}
	        }
			invalidate();
			return true;
		}
		return false;
	}

	/**
	 * A release on the board tries to commit the move. Otherwise, or when that fails, the piece
	 * returns to its origin. A cancelled import is still dead, so its type is reset. With _oz 0
	 * the piece is also deselected, and outside chess and edit mode a kind-256 piece fires
	 * OnCancelKingMove.
	 */
	@Override
	protected synchronized boolean pointerReleased(int px, int py)
    {
		if (GameView.IsDragging(this))
		{
	        GameView.setDraggingAnchor(null);
	        if (_hIndex >= 0)
	        {
	        	synchronized(piece)
	        	{
					boolean bCancelMove = true;
					
		        	if (inRect(px, py))
		        	{
		        		piece[_hIndex].nx = piece[_hIndex].x = px - 10 - _hx;
		        		piece[_hIndex].ny = piece[_hIndex].y = py - 20 - _hy;
		        		
		        		if (findSuitablePlace(_hIndex))
		        		{
		        			bCancelMove = false;
		        		}
		        	}
		        	if (bCancelMove)
		        	{
		        		piece[_hIndex].nx = _ox;
		        		piece[_hIndex].ny = _oy;
		        		
		        		if (piece[_hIndex].nState == State.UT_DEAD)
		        		{
				    		state.resetType(_hIndex);
				    		piece[_hIndex].nType = (state.U[_hIndex] & 0xff00);
		                    eventHandler.OnUpdatePlayerInfo();
		        		}
		        		piece[_hIndex].nz = _oz;
		        		if (_oz == 0)
		        		{
		    	    		if (!isEdit() 
		    	    		  && !bChess
		    	    		  && (piece[_hIndex].nType & 0x700) == 256)
		    	    		{
		    	                eventHandler.OnCancelKingMove();
		    	            }
			        		OnDeselect();
		        		}
		        		mGameView.registerDragImage(null);   
		        	}
	        	}
	        }
	        
			invalidate();
			return true;
		}
		return false;
    }

}
