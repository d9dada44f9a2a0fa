/*
 * A touch menu control that lays its items out left to right and wraps to a new row of LINE_HEIGHT
 * when the next item would pass width minus wCloseButton. Items are kept in parallel arrays
 * indexed 0..nMax-1, built either from a slash-terminated string or from a bare count. adjustWidth
 * then sizes each item by the layout type, counts rows and may switch on scroll mode. OnPaint,
 * getHotItem, move2Row, ensureVisible and adjustWidth each repeat the same wrap walk, so a change
 * to one must be mirrored in the others. A press selects the hot item and anchors dragging, a drag
 * updates the pushed look, and a release calls OnSelChange.
 */
package velnerel.lib;

import android.graphics.RectF;

public class CtrlMenu extends CtrlBase
{
    /**
     * Layout types live in the low four bits of a create type and display types in bits 4 to 7, so
     * one int can carry both, e.g. TYPE_BUTTON|FIXED_HLIST = 18.
     */
    public static final int FIXED_VLIST=1;
    public static final int FIXED_HLIST=2;
    public static final int FIXED_ICON=3;
    public static final int ONE_ROW=4;
    public static final int ONE_COLUMN=5;
    public static final int FIXED_GOLDEN=6; // 황금비례
        
    public static final int TYPE_TEXT=0;
    public static final int TYPE_BUTTON=16;	
    public static final int TYPE_ICON=32;
    public static final int TYPE_TEXTICON=16+32;

    public static final int VARIABLE_TEXT_WIDTH = 0;

    /**
     * Each array holds one entry per item and is recreated only by _setMenu, so they always share
     * the length nMax.
     */
    Image iMenu[];	// menu icon image set
    String strMenu[];
    public boolean bEnabled[];
    public String strHelpOnDisabled = null;
    /**
     * Parse cursor for getNextMenu, pointing just past the last '/' consumed.
     */
    protected int _pos;
    public int nMax=0;
    /**
     * Pixel width of each item; the wrap walks add these up to decide where rows break.
     */
    public float wMenu[];
    
    /**
     * Number of rows, counted only for the layouts that adjustWidth measures; otherwise left at 1.
     */
    int nMaxLine;
    /**
     * X offset of the first row in OnPaint and getHotItem only; the other walks start rows at 0.
     */
    int LeftMargin=0;
    
    int fDisplayType=0;
    int fAlignType=0;
    float LINE_HEIGHT=14;
    /**
     * Index of the first item drawn, set by ensureVisible so that the selected row comes first.
     */
    int iScroll=0;
    /**
     * Width kept free at the right edge of every row.
     */
    int wCloseButton=0;
    boolean bScrollMode=false;
    /**
     * True while a finger is down on the selected item, which draws it as pressed.
     */
    boolean bPushed=false;
    
    /**
      *@param fCreateType TYPE_TEXT/TYPE_BUTTON/TYPE_ICON and FIXED_VLIST/FIXED_HLIST/VARIABLE_TEXT_WIDTH/ONE_ROW/ONE_COLUMN
      *@param x,y,width,height standard children member.
      */
    public CtrlMenu(int fCreateType,int x,int y, int width, int height)
    {
        // Example: 18 gives fDisplayType 16 (button) and fAlignType 2 (FIXED_HLIST); the arrays
        // are not created here, so a menu must be set before items can be drawn or have icons.
        fDisplayType = fCreateType & 0xf0;
        fAlignType = fCreateType & 0xf;
        setBounds(x,y,width,height);
    }

    public CtrlMenu(String strMenu, int nDefaultSelect, int x,int y, int width, int height)
    {
        // No type is set here, so display and layout stay 0: text items of variable width.
        setBounds(x,y,width,height);
        setMenu(strMenu, nDefaultSelect);
    }

    public CtrlMenu(String strMenu, int nDefaultSelect, int fCreateType, int x,int y, int width, int height)
    {
        setBounds(x,y,width,height);
        setType(fCreateType);
        setMenu(strMenu, nDefaultSelect);
    }

    public void setType(int fCreateType) {
    	fDisplayType = fCreateType & 0xf0;
        fAlignType = fCreateType & 0xf;
    }
    
    public void registerIcons(int iMSR, int iFirst)
    {
        // Icon resources must be numbered consecutively from iFirst, one per item, and the arrays
        // must already exist from a setMenu call.
        for(int i=0; i < nMax; i++)
            iMenu[i] = png.prepareImages(iMSR, iFirst + i);
    }
    public Image registerIcon(int nIndex, int iMSR, int nIcon)
	{
		iMenu[nIndex] = png.prepareImages(iMSR, nIcon);
		return iMenu[nIndex];
	}
    public Image registerIcon(int nIndex, Image img)
	{
		iMenu[nIndex] = img;
		return img;
	}
    public void EnableIcon(int nIndex, boolean bEnable)
	{
		bEnabled[nIndex] = bEnable;
	}
    public CtrlMenu setMenu(int nMaxMenu, int nDefaultSelect)
    {
        	
        // Text entries are left null here, and wMenu stays zero unless the layout type sets it, so
        // the caller fills strMenu, iMenu and widths afterwards.
        _setMenu(nMaxMenu, nDefaultSelect);
        adjustWidth();

        return this;
    }
    
    public void _setMenu(int nMaxMenu, int nDefaultSelect)
    {
        // Clears every item array and the scroll state so no trace of the previous menu survives;
        // fDisplayType and fAlignType are kept.
        strMenu = null;
        wMenu = null;
        iMenu = null;
        bEnabled = null;
        iScroll = 0;
        LeftMargin = 0;
        bScrollMode = false;
        nSelect = nDefaultSelect;
        nMax = nMaxMenu;
        _pos = 0;
        strMenu = new String[nMax];
        wMenu = new float[nMax];
        iMenu = new Image[nMax];
        bEnabled = new boolean[nMax];
        // Every item starts enabled.
        for(int i=0 ; i < nMax ; i++) {
            bEnabled[i] = true;
        }
        
        // initialize dimensions
        switch(fDisplayType) {
            case TYPE_TEXT:
                LINE_HEIGHT = (float)14;
                break;
            case TYPE_BUTTON:
                LINE_HEIGHT = 34;   // vert. 1-pixel 여백 필요
                break;
            case TYPE_ICON:
            // Text-with-icon items get the icon row height here, though OnPaint draws them as
            // buttons.
            case TYPE_TEXTICON:
                LINE_HEIGHT = 38+4+GameView.FNT_HEIGHT;
                break;
        }
        invalidate();
    }
        
    public CtrlMenu setMenu(String strMenuRSC, int nDefaultSelect)
    {
    	int i=0;
            
        _pos = 0;
        i = 0;
        // First pass only counts items so the arrays can be sized; the second pass re-reads from
        // _pos 0 to copy the text. Example "A/BB/": '/' at 1 gives "A" and _pos 2, '/' at 4 gives
        // "BB" and _pos 5, then no more '/' stops at two items.
        while(getNextMenu(strMenuRSC))
            i++;
        
        _setMenu(i, nDefaultSelect);
        
        _pos = 0;
        i = 0;
        while(true) {
            int lPos = _pos;
            if(getNextMenu(strMenuRSC) == false)
                break;
            // _pos-1 is the index of the '/' just found, so the terminator is left out of the
            // text.
            strMenu[i] = strMenuRSC.substring(lPos, _pos-1);
            // Text width plus 3 pixels of padding on each side, truncated to a whole pixel.
            wMenu[i] = (int)GameView.mGameCanvas.getStringPixelLength(strMenu[i]) + 3+3;
            i++;
        }
        
        adjustWidth();
        return this;
    }
    
    private void adjustWidth() {
        nMaxLine = 1;
        switch(fAlignType) {
            case FIXED_ICON:
                for(int i=0 ; i < wMenu.length ; i++)
                    wMenu[i] = 50;
                break;
                
            case FIXED_HLIST:
                // Items share the row evenly, e.g. 300 pixels over 4 items gives 75 each.
                for(int i=0 ; i < wMenu.length ; i++)
                    wMenu[i] = (width-wCloseButton) / wMenu.length;
                break;
            case FIXED_VLIST:
                for(int i=0 ; i < wMenu.length ; i++)
                    wMenu[i] = (width-wCloseButton);
                nMaxLine = wMenu.length;
                break;
            case ONE_ROW:
                for(int i=0 ; i < wMenu.length ; i++)
                    wMenu[i] = (width-wCloseButton)/wMenu.length;
                // One row that takes the full control height.
                LINE_HEIGHT = height;
                break;
            case ONE_COLUMN:
                for(int i=0 ; i < wMenu.length ; i++)
                    wMenu[i] = width-wCloseButton-1;
                nMaxLine = wMenu.length;
                break;
            case FIXED_GOLDEN:	// 황금비례 *4/3
                for(int i=0 ; i < wMenu.length ; i++)
                  wMenu[i] = LINE_HEIGHT * 4/3;	/* 너비는 높이의 4/3 */
                break;
        }
        
        finalize();
        
        // Only variable-width and icon layouts are measured here; the rest keep the row count set
        // above.
        int dx = 0, dy = 0;
        
		// count wrapped rows (the wrap rule of OnPaint) and switch to scroll mode when they
		// overflow the height
		if (fAlignType == VARIABLE_TEXT_WIDTH || fAlignType == FIXED_ICON) {
			for (int i = 0; i < wMenu.length; i++) {
				if (dx != 0 && dx + wMenu[i] > width - wCloseButton) {
					// next row
					dy += LINE_HEIGHT;
					nMaxLine++;
					dx = 0;
					// Scroll mode starts once a row would begin below height minus one row, e.g.
					// with height 100 and rows of 14 the eighth row (dy 98 > 86) switches it on,
					// matching OnPaint, which can fit only seven.
					if (dy > height - LINE_HEIGHT) {
						bScrollMode = true;
						break;
					}
				}
				dx += wMenu[i];
			}
		}
        ensureVisible();
    }
    // GetTotalHeight	/* 리스트전체의 픽셀 높이를 리턴한다. */
    public float getActualHeight() {
        // Example: 3 rows of 34-pixel buttons give 102.
        return nMaxLine*LINE_HEIGHT;
    }
    public String getSelectedMenuText() {
        return strMenu[nSelect];
    }
    
    public int getMenuCount() { return nMax; }
    
    /*내부 함수*/
    boolean getNextMenu(String strMenu)
    {
        // An empty item ("//") or a missing '/' ends parsing, so any text after an empty item or
        // without a final '/' is dropped.
        int p = strMenu.indexOf('/',_pos);
        if(p < 0 || p == _pos)
            return false;
        _pos = p+1;
        return true;
    }
    
    public boolean move2Row(boolean bNext) {
    	
    	// With a single row there is nowhere to move, and the selection is left as it is.
    	if(nMaxLine == 1)
    		return false;
    	
        invalidate();
        
        int _dx=0;
        
        //현재 메뉴가 몇행몇열인지 계산
        int hSelect = 0, vSelect = 0;
        // First pass finds the selected item's row vSelect and its position hSelect counted in
        // items, not pixels.
        for(int i=0 ; i < nMax ; i++) {
            if(_dx != 0 && _dx + wMenu[i] > width - wCloseButton) {
                _dx = 0;
                hSelect = 0;
                vSelect++;
            }
            if(nSelect == i) break;
            _dx += wMenu[i];
            hSelect++;
        }
        
        // 아래나 위로 행을 움직여 같은 열 찾기
        int h=0;
        int v=0;
        int i=0;
        for(_dx = 0, i=0 ; i < nMax ; i++) {
            if(_dx != 0 && _dx + wMenu[i] > width - wCloseButton) {
                _dx = 0;
                h = 0;
                v++;
            }
            // Row arithmetic wraps, so Next from the last row goes to row 0 and Previous from row
            // 0 goes to the last row.
            if(bNext && v == (vSelect+1)%nMaxLine || !bNext && v == (vSelect-1+nMaxLine)%nMaxLine) {
                // nSelect follows every item of the target row as it is passed, so if that row has
                // fewer items than hSelect the selection ends on its last item and false is
                // returned without ensureVisible.
                nSelect = i;
                if(hSelect == h) {
                    ensureVisible();
                    return true;
                }
            }
            h++;
            _dx += wMenu[i];
        }
        return false;
    }
    
    public void OnPaint(Graphics g)
    {
        int _dx=LeftMargin, _dy=0;
        for(int i=iScroll ; i < nMax ; i++) {
            // The wrap is skipped when the row is still empty, so an item wider than the row still
            // gets a row of its own.
            if(_dx != 0 && _dx + wMenu[i] > width - wCloseButton) {
                _dx = 0;
                _dy += LINE_HEIGHT;
                // Drawing stops at the first row that no longer fits fully in the height.
                if(height - _dy < LINE_HEIGHT)
                    break;
            }
            
            switch(fDisplayType) {
                case TYPE_TEXT:
                    g.drawString(strMenu[i], _dx, _dy, 20);
                    
                    if(nSelect == i)
                        g.drawHFlow(_dx, _dy+g.FNT_HEIGHT, wMenu[i] - 5, 0, 0, 0xffff00);
                    else {
                        g.setColor(g.getFontBgColor());
                        g.fillRect(_dx, _dy+g.FNT_HEIGHT, wMenu[i] - 5, 1);
                    }
                    break;
                case TYPE_BUTTON:
                case TYPE_TEXTICON:	//같은 버튼 처리
            		int bkColor_ = 0;	// 배경색
            		// A '!' anywhere in the text gives the button its own background, but the
            		// selection colour takes priority over it.
            		if (strMenu[i].indexOf('!')>=0)	// marked with '!'
                    	bkColor_ = 0x80419d;
                	CtrlButton.drawButton(g,
                            strMenu[i], _dx, _dy,
                                wMenu[i]-1, LINE_HEIGHT-1, 
                                nSelect==i ? 0xff942b : bkColor_ , 
                                bPushed && nSelect==i, 
                                bDisabled || !bEnabled[i]);
                    break;
                case TYPE_ICON:
                    if(iMenu[i] != null) {
                        // Unselected icons are drawn through a filter, one for enabled items and a
                        // grey one for disabled items; the selected icon is drawn unfiltered.
                        if(nSelect != i)
                            g.setImageColorFilter(
                                    bEnabled[i] ? 0x80000000 : 0xffa0a0a0);
                        // The offset of 19 is half of the 38-pixel cell that the fallback square
                        // below fills.
                        g.drawImage(iMenu[i], _dx+19, _dy+19, 3);
                        g.resetImageColorFilter();
                        
                        
                        g.setFontColor(0xffffff, 0xffffffff);
                        if(strMenu[i] != null)
                        	g.drawString(strMenu[i], _dx+19, _dy+LINE_HEIGHT, 33);
                    }
                    else {
                        // item without icon
                        g.setColor(nSelect==i?0xffd900:0);
                        g.fillRect(_dx, _dy, 38, 38);
                        g.setFontColor(nSelect==i?0:0xffffff, 0xffffffff);
                        g.drawString(strMenu[i], _dx + 24, _dy + 24, 3);
                    }
                    break;
            }
            
            _dx += wMenu[i];
        }
    }
    
    /**
     * Wraps greedily by growing the line one character at a time, and ends a line when it reaches
     * w (dropping the last character), at the end of the text, or after a newline, which stays in
     * that line. Each line moves 16 pixels down and the total height is returned; empty text draws
     * nothing and returns 0.
     */
    int drawTextBox(Graphics g, String strText, int x, int y, int w) {
        int nStart=0, nEnd=1, dy=0;
        int nLen = strText.length();
        while(nLen != nStart) {
            String strLine = strText.substring(nStart, nEnd);
            float width = g.getStringPixelLength(strLine);
            if(width >= w || nEnd == nLen || strText.charAt(nEnd-1) == '\n') {
                if(width >= w)
                    --nEnd;

                g.drawString(strText.substring(nStart, nEnd), x, y+dy, 20);
                nStart = nEnd;
                dy += 16;
            }
            ++nEnd;
        }
        return dy;
    }
    
    public void ensureVisible() {
        // An out-of-range selection, including -1 or any index in an empty menu, resets to item 0.
        if(nSelect < 0 || nSelect >= nMax)
            nSelect = 0;
        
        if(bScrollMode) {
            int dx = 0;
            iScroll=0;
            // The walk starts at item 0, not at the current iScroll, so iScroll becomes the first
            // item of the row that holds the selection.
            for(int i=0 ; i <= nSelect ; i++) {
                if(dx != 0 && dx + wMenu[i] > width - wCloseButton) {
                    dx = 0;
                    iScroll = i;
                }
                dx += wMenu[i];
            }
        }
    }
    
    /**
     * Walks the visible rows exactly as OnPaint does and returns the enabled item whose rectangle
     * overlaps the finger square most, or -1 if none does. A disabled item that overlaps more than
     * the best so far shows the help message when bHelp is set, but it does not raise fMax, so a
     * later enabled item can still win.
     */
    int getHotItem(int px,int py, boolean bHelp)
    {
        int key=-1;
        // The first row starts at LeftMargin, as OnPaint draws it.
        float _dx=LeftMargin,_y=0;
        float fMax=0;
        
        for(int i=iScroll ; i < nMax ; i++) {
            if(_dx != 0 && _dx + wMenu[i] > width - wCloseButton) {
                _dx = 0;
                _y += LINE_HEIGHT;
                if(height-_y < LINE_HEIGHT)
                    break;
            }
            float fArea = CtrlMenu.inFingerRect(_dx,_y, wMenu[i], LINE_HEIGHT, px, py);
            if(fArea>fMax) {
                if(bEnabled[i]) {
                    key = i;
                    fMax = fArea;
                }
                else if(bHelp && strHelpOnDisabled!=null) {
                    GameView.showBriefMsg(strHelpOnDisabled);
                }
            }
            _dx += wMenu[i];
        }
        return key;
    }
    
    /* 항목 사각형과 손가락 영역이 겹치는 넓이를 리턴한다 */
    public static float inFingerRect(float x, float y, float w, float h,
                                 int px, int py)
    {
        // setIntersect leaves rc as the overlap and returns false when the rectangles do not meet;
        // for example a 50×14 item fully covered by the finger square returns 700.
        RectF rc = new RectF(x, y, x+w, y+h);
        if(rc.setIntersect(rc, new RectF(
        		px-defkey.FINGER_POINT_SIZE,
        		py-defkey.FINGER_POINT_SIZE, 
        		px+defkey.FINGER_POINT_SIZE, 
        		py+defkey.FINGER_POINT_SIZE)))
            return rc.width() * rc.height();
        else
            return 0;
    }
    //PointerUI--------------------------------------------------------------
    public boolean pointerPressed(int px, int py) {
	  	//버튼 영역이면 true를 return
    	if(!inRect(px,py)) return false;
    	// The help message for disabled items is shown only on press, not while dragging or on
    	// release.
    	int n = getHotItem(px,py,true);
    	if(n>=0){
    		// Becoming the drag anchor is what lets pointerDragged and pointerReleased act later;
    		// the selection changes at once, before the finger lifts.
    		GameView.setDraggingAnchor(this);
    		nSelect =n;
    		bPushed = true;
    		invalidate();
    		return true ;
    	}
    	return false;
	}
	public boolean pointerDragged(int px, int py) {
	  	//drag 처리: 선택된 항목 위에 있을 때만 눌린 상태로 표시
    	if(GameView.IsDragging(this)){
    		int n;
    		n = getHotItem(px,py,false);
    		// The pressed look stays only while the finger is over the selected item.
    		bPushed = n==nSelect;
    		invalidate();
    	}
		// Always false, even while this control handles the drag.
		return false;
	}
	public boolean pointerReleased(int px, int py) {
	  	//드래그모드가 아니면 무조건 false
    	if(!GameView.IsDragging(this)) return false;
    	
    	//버튼 영역일 경우 OnSelChange함수를 부른다.
    	GameView.setDraggingAnchor(null);
    	int n = getHotItem(px,py,false);

    	bPushed = false;
		invalidate();
		// Released over any enabled item, not only the one pressed, that item goes to OnSelChange;
		// the return value of OnSelChange is ignored.
		if(n>=0)
    			OnSelChange(n);
		
		return true;
	}
	/**
	 * Subclasses override this to accept or refuse a change; here it always takes the new index.
	 */
	public boolean OnSelChange(int nNewSelect){//바꿀수 있으면 바꾸는 true return
		nSelect = nNewSelect;
		return true;
	}
}
