/*
 * Keeps a scroll offset that follows a dragged pointer, keeps moving with a decaying velocity
 * after release, and snaps back or to a grid by animating toward a target. A caller calls
 * hold(true) on press, setScrollPosMotion on each move and hold(false) on release, then reads
 * getScrollPosMotion each frame, which advances the fling or the snap. Most state changes happen
 * under the object's lock. It also draws a thin bar along the parent's right or bottom edge that
 * fades in while moving and fades out afterwards.
 */
package velnerel.lib;

import android.os.SystemClock;

public class CtrlScrollBar extends CtrlBase{
	
	int _py; 		// point of last hold
	int pyHold; 	// point of first hold
	float fMoved;
	/**
	 * Time in ms of the current velocity anchor; reset to zero on release.
	 */
	long tGrabed;
	float hDocument;
	float hPage;
	float yScrollHold;
	private float yScrollPos;	// position offset for scrolling
	private float vH = 0;
	/**
	 * Grid step for snapping; 0 means no grid.
	 */
	private float yInterval = 0;
	private float yAutoTobe = 0;
	private float fAutoRate = 1.0f;
	boolean bHold = false;
	boolean bVertical = true;
	boolean bAutoMode = false;
	
	public int rgbBase = 0x404040;
	int nAlpha = 0;
	
	public CtrlScrollBar(boolean bVertical, int rgbBase){
		this.bVertical = bVertical;
		this.rgbBase = rgbBase;
		bVisible = false;
		bTransparent = true;
	}
	
	public synchronized CtrlScrollBar setScrollInfo(float hPage, float hDocument, float hInterval){
		this.hPage = hPage;
		if(hDocument<=hPage)
			yScrollPos = 0;	// reset when the document fits in the page
		// The document is never treated as shorter than the page, so the range hDocument - hPage
		// is never negative.
		this.hDocument = Math.max(hDocument, hPage);
		yInterval = hInterval;
		setVisible(true);
		return this;
	}
	
	public boolean isScrollNeed(){
		return hDocument>hPage;
	}
	
	@Override
	public void setVisible(boolean bVisible) {
		// The argument is ignored: the bar is shown only when the document is longer than the
		// page.
		super.setVisible(hDocument>0 && hPage<hDocument);
	}

	@Override
	public void recalcLayout() {
		if(parent==null)
			return;
		int d = 4;
		if(bVertical)
			setBounds(parent.width - d, 0, d, parent.height);
		else
			setBounds(0, parent.height - d, parent.width, d);
	}

	public CtrlScrollBar setScrollPos(float pos){
		synchronized(this){
			yScrollPos = pos;
			invalidate();
		}
		return this;
	}
	
	public void stop(){
		vH = 0;
		fMoved = 0;
		bAutoMode = false;
		yScrollHold = yScrollPos;
	}

	public synchronized boolean hold(boolean bHold, int py){
		this.bHold = bHold;
		if(bHold){
			vH = 0;
			fMoved = 0;
			bAutoMode = false;			
			_py = py;
			pyHold = py;
			yScrollHold = yScrollPos;
			tGrabed = SystemClock.elapsedRealtime();
		}
		doLocomotion();
		if(!bHold)
			tGrabed = 0;
		return isHolding();
	}
	
	public boolean isHolding(){
		// Counts as a tap while the pointer has travelled at most 10 pixels in total since the
		// grab.
		return fMoved <= 10;
	}
	
	public synchronized void setScrollPosMotion(int py){
		long dt = SystemClock.elapsedRealtime();
		// Moving the pointer toward smaller coordinates scrolls forward, so the offset is the hold
		// point minus the pointer.
		float yScroll = pyHold - py;
		bAutoMode = false;
		if(dt - tGrabed > 0)
			vH = (yScrollPos - yScrollHold)/(dt - tGrabed);
		fMoved += Math.abs(py - _py);
		yScrollPos = yScrollHold + yScroll; 
		// A step of 3 pixels or less re-anchors here, so pausing before release leaves a low
		// velocity and little fling.
		if(Math.abs(py - _py) <= 3){
			yScrollHold = yScrollPos;
			pyHold = py;
			tGrabed = dt;
		}
		_py = py;
		invalidate();
	}

	public void AutoScrollTo(float pos){
		AutoScrollTo(pos, 1.0f);
	}
	
	public void AutoScrollTo(float pos, float fSpeed){
		bAutoMode = true;
		fAutoRate = fSpeed;
		// Rounding to the grid applies only strictly inside the range; step 25 and target 37 give
		// 25. The target is then clamped to 0..hDocument-hPage.
		yAutoTobe = (yInterval > 0 && pos>0 && pos<hDocument-hPage) ? Math.round(pos/yInterval) * yInterval : pos;
		if(yAutoTobe < 0)
			yAutoTobe = 0;
		if(yAutoTobe > hDocument-hPage)
			yAutoTobe = hDocument - hPage;
		if(yScrollPos!=yAutoTobe)
			parentInvalidate();
	}

	private void parentInvalidate(){
		if(parent!=null)
			parent.invalidate();
		else
			invalidate();		
	}
	
	public synchronized float getScrollPosMotion(){
		if(!bHold){
			if(bAutoMode){
				yScrollPos = MathExt.approach(yScrollPos, yAutoTobe, fAutoRate, 1.0f);
				if(yScrollPos==yAutoTobe)
					bAutoMode = false;
				else
					parentInvalidate();
				return yScrollPos;
			}
			
			doLocomotion();
			// After release the offset moves by 30 times the decayed velocity on each call.
			float ds = vH * 30;
			yScrollPos += ds;
			// Past either end the velocity is dropped and a slightly faster snap pulls the offset
			// back, since AutoScrollTo clamps the target.
			if(yScrollPos <0 || yScrollPos > hDocument-hPage){
				vH = 0;
				AutoScrollTo(yScrollPos, 1.2f);
			}
			else if(Math.abs(ds) <= 1 + yInterval * 0.125f){
				vH = 0;
				if(yInterval > 0)
					AutoScrollTo(Math.round(yScrollPos/yInterval) * yInterval);
				else
					AutoScrollTo(yScrollPos);
			}
		}
		return yScrollPos;
	}
	
	public synchronized boolean isMoving(){
		return bHold || vH!=0 || bAutoMode;
	}
	
	public synchronized void doLocomotion(){
		// Velocity shrinks by the factor 1.054 per call, and the parent repaints while it is
		// nonzero.
		vH /= 1.054f;
		if(vH!=0)
			parentInvalidate();
	}
	
	public synchronized float getScrollPos(){
		return yScrollPos;
	}
	
	public synchronized boolean inPage(int row){
		return row >= yScrollPos && row < yScrollPos + hPage;
	}
	
	@Override
	public void OnPaint(Graphics g) {
		// While moving or dragged, alpha closes a quarter of its gap to 255 on each paint (0, 64,
		// 112); otherwise it loses a quarter (112, 84, 63). The bar keeps repainting until alpha
		// reaches 0, and rgbBase fills the low 24 bits.
		if(vH!=0 || GameView.IsDragging(parent))
			nAlpha = 255 - (int)((255-nAlpha) * 0.75f);
		else
			nAlpha *= 0.75f;
		if(nAlpha>0){
			g.default_paint.setColor((nAlpha<<24)|rgbBase);
			drawScrollToken(g, bVertical?height:width);
			g.default_paint.setColor(0xFF000000);
			invalidate();
		}
	}

	public void drawScrollToken(Graphics g, float nScrollViewSize){
		// Bar length is the page's share of the view, at least 5; view 200, page 100 and document
		// 400 give 50, and offset 150 of 300 puts it at 75.
		float sizeBar = (hPage * nScrollViewSize/hDocument);
		if(sizeBar > nScrollViewSize)
			sizeBar = nScrollViewSize; 
		if(sizeBar < 5)
			sizeBar = 5;
		
		float posBar = (nScrollViewSize - sizeBar) * yScrollPos/(hDocument - hPage);
		// Beyond either end the bar shrinks by the overshoot, down to 5 pixels, instead of leaving
		// the view.
		if(posBar < 0){
			sizeBar = Math.max(5, sizeBar + posBar);
			posBar = 0;
		}
		if(posBar > nScrollViewSize - sizeBar){
			sizeBar = Math.max(5, nScrollViewSize - posBar);
			posBar = nScrollViewSize - sizeBar;
		}
		
		if(bVertical)
			g.fillRoundRect(0, posBar, width, sizeBar, 2, 2);
		else
			g.fillRoundRect(posBar, 0, sizeBar, height, 2, 2);
	}
	
}
