/*
 * A scrollable list control keeps its rows in the shared `line` vector. Each row holds an optional
 * image, an image-list index, text and an attached object. Adding, inserting or removing rows sums
 * the row heights in getActualHeight and passes the total to the child scroll bar. OnPaint uses
 * that scroll position to draw only rows that overlap the visible height. A press marks the row
 * under the pointer and takes the drag anchor, a drag moves the scroll bar, and a release selects
 * the row under the pointer when the scroll bar's hold(false) returns true.
 */
package velnerel.lib;

import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class CtrlList extends CtrlBase {
	/**
	 * Rows are inner instances, so every constructor reads the control's current nCellHeight and
	 * width. A row's _height, minimum and maximum are fixed at creation, and a later setCellHeight
	 * does not change existing rows.
	 */
	public class RowElement{
		public RowElement() {
			nMinHeight = nMaxHeight = (int)(_height = nCellHeight);
			_width = width;
		}
		public float	_width;
		public float	_height;
		public int nMinHeight;
		public int nMaxHeight;
		public String str;
		public Image img;
		public int nImgIndex;
		public Object obj;
		RowElement(Image img, String str){
			this.img = img;
			this.str = str;
			nMinHeight = nMaxHeight = (int)(_height = nCellHeight);
			_width = width;
			// An index of -1 keeps this row from drawing an image-list frame, because painting and
			// width measurement check for nImgIndex >= 0.
			nImgIndex = -1; 
		}
		RowElement(int nImageIndex, String str){
			this.img = null;
			this.nImgIndex = nImageIndex;
			this.str = str;
			nMinHeight = nMaxHeight = (int)(_height = nCellHeight);
			_width = width;
		}
		RowElement(int nImageIndex, Image img, String str, Object obj) {
			this.img = img;
			this.nImgIndex = nImageIndex;
			this.str = str;
			this.obj = obj;
			nMinHeight = nMaxHeight = (int)(_height = nCellHeight);
			_width = width;
		}
	}
	int _FilePos;
	int RGB_HIGHLIGHT 		= 0xBBBCCF;
	int RGB_SHADOW 			= 0x000000;
	int RGB_FOCUSED 		= 0x4E4F6C;
	int RGB_FONT_FOCUSED 	= 0xFFFFFF;
	int RGB_UNFOCUSED		= 0xFFFFFF;
	int RGB_FONT_UNFOCUSED		= 0x000000;
	public int RGB_HEADER	= 0x835D31;
	/**
	 * While this is set, OnPaint refreshes the scroll info on every frame. Once the scroll bar
	 * stops moving, it clears the flag and scrolls the selection into view.
	 */
	protected boolean bRecalcLayout = false;
	protected int nCellHeight = 20;
	protected int nLineHeight = 20;
	protected int nFocused = 0;
	private Comparator<RowElement> comp = null;
	public List<RowElement> line;
	boolean bNumSelectEnabled;
	protected CtrlScrollBar scroll; 
	Image imgLinked; 
	int nWidthImage;
	public void setCellHeight(int nCellHeight){
		this.nCellHeight = nCellHeight;
	}
	/**
	 * Only nMaxHeight is changed; the layout total that updateScrollInfo recomputes comes from
	 * each row's _height.
	 */
	public void setCellMaxHeight(int nIndex, int nCellHeight){
		line.get(nIndex).nMaxHeight = nCellHeight;
		updateScrollInfo();
	}
	public int getCellHeight(){
		return nCellHeight;
	}
	public float getCellHeight(int nIndex){
		return line.get(nIndex)._height;
	}
	/**
	 * nInitialSize is only the vector's starting capacity. A cell height of -3 becomes 3 * 20 = 60
	 * pixels.
	 */
	public CtrlList(int nCellHeight, int nInitialSize) {
		nLineHeight=20;
		// a negative cell height is a count of text lines
		if(nCellHeight<0)
			this.nCellHeight = -nCellHeight*nLineHeight;
		else
			this.nCellHeight = nCellHeight;
		line = new Vector<RowElement>(nInitialSize);
		
		nSelect = 0;
		bNumSelectEnabled = true;
		
		scroll = new CtrlScrollBar(true, 0xFF942B);
		addChild(scroll);
	}
	@Override
	public CtrlBase setBounds(float x, float y, float width, float height) {
		super.setBounds(x, y, width, height);
		recalcLayout();
		updateScrollInfo();			
		// Row widths follow the new bounds; the earlier updateScrollInfo reads only heights, so
		// this order does not affect the scroll range.
		for (RowElement r: line) r._width=width;
		return this;
	}
	public void setImageList(Image imgLinked, int width){
		this.imgLinked = imgLinked;
		nWidthImage = width;
	}
	public int getImageIndex(int nIndex){
		return (nIndex>=0 && nIndex < getSize()) ? line.get(nIndex).nImgIndex : -1; 
	}
	public String getText(int nIndex){
		return (nIndex>=0 && nIndex < getSize()) ? line.get(nIndex).str : null; 
	}
	public synchronized void removeLine(int nIndex){
		if(nIndex<0 || nIndex >= getSize()) return;		
		line.remove(nIndex);
		updateScrollInfo();
	}
	public synchronized void moveTo(int nIndex, int nDstIndex){
		// The row is removed before it is reinserted, so nDstIndex counts positions in the list
		// without the moved row. Scroll info is not refreshed because the total height is
		// unchanged.
		line.add(nDstIndex, line.remove(nIndex));
	}
	public synchronized RowElement addLine(Image img, String str){
		RowElement r=new RowElement(img, str); 
		line.add(r);		
		updateScrollInfo();
		return r;
	}
	public synchronized RowElement addLine(int nImgIndex, String str){
		RowElement r=new RowElement(nImgIndex, str); 
		line.add(r);		
		updateScrollInfo();
		return r;
	}
	public synchronized RowElement addLine(int nImgIndex, Image img, String str, Object obj){
		RowElement r=new RowElement(nImgIndex, img, str, obj);
		line.add(r);		
		updateScrollInfo();
		return r;
	}
	public synchronized  RowElement insertAt(int nIndex, int nImgIndex, Image img, String str, Object obj){
		RowElement r = new RowElement(nImgIndex, img, str, obj);
		line.add(nIndex, r);		
		updateScrollInfo();
		return r;
	}
	public synchronized RowElement getAt(int nIndex){
		return (nIndex>=0 && nIndex < getSize()) ? line.get(nIndex) : null;		
	}
	public synchronized Object getObject(int nIndex){
		return (nIndex>=0 && nIndex < getSize()) ? line.get(nIndex).obj : null;		
	}
	public synchronized void sort(Comparator<RowElement> comp){
		this.comp = comp;
		// An empty list calls qksort(0, -1), which returns at once.
		qksort(0, line.size()-1);
	}
	/**
	 * Partitions the range into rows the comparator ranks above the pivot [ilo, ieq), rows equal
	 * to it, and rows below it (uhi, ihi], then recurses on the outer two parts. The result is in
	 * descending order: with integer rows, [1,3,2] becomes [3,2,1].
	 */
	private void qksort(int ilo, int ihi) {
		if (ilo < ihi) {
			// Pick pivot as the middle element
			int pivot = (ilo+ihi)>>1;
			RowElement _pivot = line.get(pivot);
			int ulo = ilo, ieq = ilo, uhi = ihi;
			while (ulo <= uhi) {
				if (comp.compare(_pivot, line.get(uhi)) > 0) {
					uhi--;
					continue;
				}
				// swap values at uhi and ulo
				RowElement tempEntry = line.get(ulo);
				line.set(ulo, line.get(uhi));
				line.set(uhi, tempEntry);
				// check if swapped value < pivot, swap ulo, ieq if true
				if (comp.compare(_pivot, line.get(ulo)) < 0) {
					RowElement swapEntry = line.get(ieq);
					line.set(ieq, line.get(ulo));
					line.set(ulo, swapEntry);
					ieq++;
				}
				ulo++;
			}
			qksort(ilo, ieq - 1);
			qksort(uhi + 1, ihi);
		}
	}    
	public void setObject(int nIndex, Object obj){
		line.get(nIndex).obj = obj;		
	}
	public int getSize(){
		return line.size();
	}
	/**
	 * py is measured from the control's top, and row tops start at minus the scroll position. With
	 * a scroll of 30 and 20-pixel rows, py = 15 falls in row 2, which spans [10, 30). The method
	 * returns -1 outside the rect or below the last row.
	 */
	public synchronized int getHotItem(int px, int py){
			if(inRect(px, py)){
				float y=-scroll.getScrollPos();
				int i=0;
				for (RowElement r: line){ 
					if(py>=y && py < y+r._height) return i;
					y+=r._height;
					i++;
				}
			} 		
		return -1; 
	}
	public boolean OnSelChange(int nNewSelect){
		if(nNewSelect<0) nNewSelect=0;
		// Clamps into [0, size-1]; on an empty list nSelect becomes -1.
		nSelect = (nNewSelect >= line.size()) ? line.size()-1 : nNewSelect;
		return true;
	}
	// format: "imageIndex/text/imageIndex/text/..."
	public synchronized void addLines(String strFormatList){
		int s=0;
		for(;;){
			int e=strFormatList.indexOf('/', s);
			if(e==-1) break;
			int i =  (s!=e) ? Integer.parseInt(strFormatList.substring(s,e)) : -1;
			s=e+1; 
			// When the text's closing '/' is absent, the text runs to the end of the list.
			e=strFormatList.indexOf('/', s);
			if(e==-1) e=strFormatList.length();
			line.add(new RowElement(i, (s!=e) ? strFormatList.substring(s,e) : ""));
			s=e+1; 
		}
		updateScrollInfo();
	}
	public synchronized void setLineImage(int nIndex, int nImageIndex){
		line.get(nIndex).nImgIndex = nImageIndex;
	}
	public synchronized void setLineImage(int nIndex, Image img){
		line.get(nIndex).img = img;
	}
	public synchronized void setLineText(int nIndex, String str){
		line.get(nIndex).str = str;
	}
	public synchronized void removeAll(){
		line.clear();
		scroll.stop();
		updateScrollInfo();
		nSelect = 0; 
	}
		
	public void updateScrollInfo(){	
		// Called for its side effect of refreshing yTotal, which becomes the scroll range against
		// the visible height.
		getActualHeight();
		scroll.setScrollInfo(height, yTotal, 0);
		invalidate();
	}
	protected int yTotal;
	@Override
	public synchronized float getActualHeight(){		
		yTotal=0;
		for (RowElement r: line){ yTotal+=r._height; }
		return (float)yTotal;
	}
	/**
	 * An image-list frame width replaces a direct image's width instead of adding to it. Six
	 * pixels of margin are added, so an empty list gives 6.
	 */
	public synchronized int getMaxTextWidth(){
		int max=0;
		for(RowElement row:line){
			int dx=0;
			if(row.img!=null) dx=(int)row.img.getWidth();
			if(imgLinked!=null && row.nImgIndex>=0) dx=nWidthImage;
			if(row.str!=null) dx+=(int)GameView.mGameCanvas.getStringPixelLength(row.str);
			if(dx>max) max=dx;
		}
		return max+6;
	}
	/**
	 * Paints row i using line.get(i), not the row argument. The background, separator and clip use
	 * nCellHeight rather than the row's own _height. cur.str must be non-null.
	 */
	protected void  _paintLine(Graphics g, RowElement row, int i, int x1, int y1){
		float dx=0, dy=0;
		if (i<0 || i>=line.size()) return;
		float w1 = width;
		RowElement cur = line.get(i);
		// draw line
			g.setColor(0xffffff);
			g.fillRect(x1, y1, w1, nCellHeight);
			g.setColor(0xa0a0a0);
			g.line_paint.setStrokeWidth(1);
			g.drawLine(x1, y1 + nCellHeight - 1, x1 + w1, y1 + nCellHeight - 1);
			g.line_paint.setStrokeWidth(g.defStroke);
			if (cur.img != null) {
				g.drawImage(cur.img,x1, y1+nCellHeight/2,6);
				dx = (int) cur.img.getWidth();
			}
			int yInner = y1+1;
                 
			if(imgLinked!=null && cur.nImgIndex>=0){
				g.drawSubFrame(imgLinked,cur.nImgIndex,x1,yInner,nWidthImage, nCellHeight);
				dx = nWidthImage;
			}
			// The saved clip limits the highlight and text to the area right of the image, and it
			// is restored at the end.
			g.reserveClip();
			int s=0;
			float nMaxWidth = 0;
                         
			g.clipRect(x1+dx, yInner-1, w1-dx, nCellHeight+1);
                
                  
			if (i == nFocused && GameView.IsDragging(this)) {
				g.setColor(0xFF942B);
				g.fillRoundRect(x1+dx, yInner, w1-dx, nCellHeight-4);
			} else	if(i==nSelect){
				g.setColor(0xC0C0C0);
				g.fillRoundRect(x1+dx, yInner, w1-dx, nCellHeight-4);
			}
			g.setFontColor(0, -1);
			dx += 2;
			// Single-line text is centred at nCellHeight/2. For "A\nB", "A" is drawn at yInner + 9
			// and "B" at yInner + 29, because each newline adds 20 to dy.
			for(;;){
				int e = cur.str.indexOf('\n', s);
				if(e==-1){
					if(s==0) nMaxWidth = g.drawString(cur.str, x1+dx, yInner+dy+nCellHeight/2-1, 134);
					else nMaxWidth = g.drawString(cur.str.substring(s), x1+dx, yInner+dy+10-1, 134);
					break;
				}
				float n = g.drawString(cur.str.substring(s,e), x1+dx, yInner+dy+10-1, 134);
				if(n> nMaxWidth) nMaxWidth=n;
				s=e+1;
				dy+=20;				
			}
			g.recoverClip();	
	}
	public void eraseBackground(Graphics g, float width, float height){
	}   
	@Override
	public synchronized void OnPaint(Graphics g){
		float width = this.width;
		float height = this.height;
		if(nSelect<0 || nSelect>=line.size()) nSelect=0;
		// The motion position follows an active drag. Rows are drawn only where they overlap [0,
		// height), and the loop stops once past the bottom.
		int yScrollPos = (int)scroll.getScrollPosMotion();
		
		eraseBackground(g, width, height);

		g.setFontColor(0, 0xffffff);
		int dy = -yScrollPos;
		int i=0;
		synchronized (line){

			for(RowElement r: line){
				if(dy+r._height > 0 && dy<height) _paintLine(g, r, i, 0, dy);
				if(dy>height) break;
				dy+=r._height;i++;
			}
		}

			if(bRecalcLayout){
				updateScrollInfo();
				if(!scroll.isMoving()){ 
					bRecalcLayout=false;
					ensureVisible(nSelect, false);
				}
			}
      }
	public void setSelect(int nSelect){
		// Out-of-range values wrap: with 5 rows, -1 selects row 4 and 5 selects row 0.
		if(nSelect<0) nSelect = line.size()-1;
		if(nSelect>=line.size()) nSelect=0;
		this.nSelect = nSelect;
		ensureVisible(nSelect, true);
	}
	/**
	 * Finds the row's top dy and height h. When not forced, it returns if the row lies wholly
	 * above or below the view. With 20-pixel rows, a height of 100, scroll 0 and row 5, dy is 100,
	 * so the view scrolls to 20.
	 */
	public synchronized void ensureVisible(int nSelect, boolean bForce){
		if(nSelect<0 || nSelect>=line.size()) nSelect=0;  
		float yScrollPos;
		synchronized (scroll){ yScrollPos = scroll.getScrollPos(); }
		int dy = 0;
		int i=0;
		float h = nCellHeight;  
		for (RowElement r : line){
			h = r._height;
			if(i==nSelect) break;
			dy+=h;
			i++;
		}
		if(!bForce && (dy + h < yScrollPos || dy > height+yScrollPos)) return;
		if(dy < yScrollPos) scroll.AutoScrollTo(dy);
		if(dy+h >height+yScrollPos) scroll.AutoScrollTo(dy+h-height);
		invalidate(); 
	}
	@Override
	public boolean pointerPressed(int px, int py){
        // Any press inside the rect is consumed, even when it hits no row. hold(true, py) begins
        // scroll tracking from the press point.
        if(!inRect(px, py)) return false;
		int n = getHotItem(px, py);
		if(n>=0){
			nFocused=n;
			GameView.setDraggingAnchor(this);
			scroll.hold(true, py);
		}
		invalidate();
		return true;
   }
	@Override 
	public boolean pointerDragged(int px, int py){
		if(!GameView.IsDragging(this)) return false;
		scroll.setScrollPosMotion(py);
		invalidate();
		return true;
   }
	@Override
	public boolean pointerReleased(int px, int py){
		if(!GameView.IsDragging(this)) return false;			
		GameView.setDraggingAnchor(null);
		// The selection changes only when hold(false) returns true.
		boolean b = scroll.hold(false, py);
		if(b){
			int n = getHotItem(px, py);
			if(n>=0) OnSelChange(n);					
		}
		invalidate();
		return true;
	}	
};
