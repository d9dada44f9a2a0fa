/*
 * Shows a list of items as a horizontal carousel: item i sits dPage pixels after item i-1, the
 * horizontal CtrlScrollBar child holds the scroll offset, and each item is drawn through a
 * perspective Matrix that tilts it more the farther it is from the centre. Pointer presses, drags
 * and releases feed hScroll, and each paint reads hScroll's animated position, so flings and snaps
 * advance by repainting. The item within half a step of the centre becomes nSelect. Items come
 * from the subclass's paintCell, drawn directly or into images cached in recalcLayout when caching
 * is on.
 */
package velnerel.lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;

public abstract class CtrlSlideShow<E> extends CtrlBase
{
	public ArrayList<E> objs = null;
	/**
	 * Largest tilt in radians, about π/3, reached by items a full step or more from the centre.
	 */
	public float fMaxAngle = 1.0471983f;
	
	int dPage = 25;
	private int wPage, hPage;
	
	private float[] srcPts;
	private float[] dstPts;
	private ArrayList<Image> cache = new ArrayList<Image>();
	private float hSkew;
	private Matrix mMatrix = new Matrix();
	CtrlScrollBar hScroll = new CtrlScrollBar(false, 0xFF942B);
	public	boolean			bRecalced = false;
	boolean bImageCaching;
	
	public CtrlSlideShow(boolean bImageCaching)
	{
		addChild(hScroll);
		this.bImageCaching = bImageCaching;
		objs = new ArrayList<E>();
	}
	
	public CtrlSlideShow(boolean bImageCaching, ArrayList<E> list)
	{
		addChild(hScroll);
		this.bImageCaching = bImageCaching;
		this.objs = list;
	}

	public E getSelected(){
		return nSelect>=0 && nSelect < objs.size() ? objs.get(nSelect):null;
	}
	
	/**
	 * Sets a default page of a fifth of the width and half the height; setPageSize must still run
	 * before painting, because it creates the point arrays that rotateH fills.
	 */
	public CtrlBase setBounds(float x, float y, float width, float height){
		wPage = (int) (width/5);
		hPage = (int)(height/2);
		super.setBounds(x, y, width, height);
		return this;
	}
	
	public void setPageSize(int width, int height){
		wPage = width;
		hPage = height;
		hSkew = wPage/10;
		// Neighbouring items are half a page apart, and the skew is a tenth of the page width.
		dPage = wPage/2;
		srcPts = new float[]{0,0,width,0,width,height,0,height};
		dstPts = new float[]{ 0,0, width,0, width,height, 0,height, 0,0 };
	}
	
	public void recalcLayout(){
		Graphics g;
		if(!bRecalced){
			if(bImageCaching){
				cache.clear();
				for(int i=0;i<objs.size();i++){
					// Each bitmap is sized in device pixels but reports the logical page size, and
					// drawing is scaled back so paintCell works in logical units.
					Image img = Image.createImage(Math.round(wPage/GameView.rX), Math.round(hPage/GameView.rY));
					img.forceSize(wPage, hPage);
					img.bmp.eraseColor(0);
					g = img.getGraphics();
					g.scale2Screen(1/GameView.rX, 1/GameView.rY);
					paintCell(g, objs.get(i), wPage, hPage);
					cache.add(img);
				}
			}
		}
		// A page of width and a document of (n-1)*dPage + width make the scroll range exactly item
		// index times dPage; 5 items with dPage 40 give 0 to 160. A single item leaves the bar
		// hidden at 0.
		hScroll.setScrollInfo(width, (objs.size()-1) * dPage + width, 0);
		hScroll.setScrollPos(nSelect * dPage);
		invalidate();
		bRecalced = true;
		super.recalcLayout();
	}
	
	public boolean updateElement(int i){
		// An index outside the cache (caching off or a new item) asks for a full rebuild on the
		// next paint and returns false.
		if(i >= cache.size()){
			bRecalced = false;
			invalidate();
			return false;
		}
		Image img = cache.get(i);
		img.bmp.eraseColor(0);
		Graphics g;
		g = img.getGraphics();
		g.scale2Screen(1/GameView.rX, 1/GameView.rY);
		paintCell(g, objs.get(i), wPage, hPage);
		invalidate();
		return true;
	}
	
	public boolean updateElement(E e){
		int i = objs.indexOf(e);
		return (i >= 0) ? updateElement(i) : false;
	}
	
	void scroll2Select(){
		hScroll.AutoScrollTo(nSelect * dPage, 1.0f);
	}
	
	boolean recalcMetric(int nIndex){
		// ox is the item's distance from the centre. Within half a step the item lies flat;
		// between half and a full step ox is stretched to 0..dPage, so dPage 40 and ox 30 give 20
		// and half the largest tilt.
		float ox =  hScroll.getScrollPos()-dPage * nIndex;
		if(Math.abs(ox) < dPage / 2)
			ox = 0;
		else if(Math.abs(ox) < dPage){
			if(ox>0)
				ox = (ox - dPage / 2) * 2;
			else
				ox = (ox + dPage / 2) * 2;
		}
		float deg = (fMaxAngle * (ox/dPage));
		if(deg > fMaxAngle) deg = fMaxAngle;
		if(deg < -fMaxAngle) deg = -fMaxAngle;
		rotateH(deg);
		return ox==0;
	}
	
	void rotateH(float fR){
		// The face narrows by the cosine of the angle, and the edge on the tilted side (right for
		// positive angles, left for negative) is raised and shortened by ar. At angle 0 the result
		// is the flat rectangle from -wPage/2 to wPage/2, with corners in the same order as
		// srcPts.
		float x = (float) (wPage/2 * Math.cos(fR));
		float y = (float) (hSkew * Math.sin(fR));
		float ar = (hPage/(hPage + Math.abs(y)*2));
		x *= ar;
		dstPts[0] = -x;
		dstPts[2] = +x;
		dstPts[4] = +x;
		dstPts[6] = -x;
		if(y>=0){
			dstPts[1] = 0;
			dstPts[3] = 2 * y;
			dstPts[5] = hPage * ar;
			dstPts[7] = hPage;
		}
		else{
			dstPts[1] = -2 * y;
			dstPts[3] = 0;
			dstPts[5] = hPage;
			dstPts[7] = hPage * ar;
		}
	}
	
	@Override
	public void OnPaint(Graphics g)
	{
		if(!bRecalced)
			recalcLayout();
		
		// Read once per paint, which advances any fling or snap.
		float hPos = hScroll.getScrollPosMotion();
		if(!bTransparent && !restoreBackground(g)){
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}
		int i;
		// Items right of centre are drawn from the far right inward; the second loop then draws
		// from the far left up to the centre item. Nearer items thus overlap farther ones, and the
		// centre item is drawn last.
		for(i=(int)Math.min((width/2 + hPos)/dPage + 1,objs.size()-1);i>=0;i--){
			if(dPage * i  - hPos > dPage/2)
				draw(g, i, hPos);
			else
				break;
		}
		for(i=(int)Math.max((hPos-width/2)/dPage,0);i < objs.size();i++){
			if(hPos - dPage * i < -dPage/2)
				break;
			draw(g, i, hPos);
		}
	}
	private void draw(Graphics g, int nIndex, float hScrollPos){
		
		g.save();
		// The origin moves to the item's on-screen centre, matching dstPts, which are centred on x
		// 0.
		g.translate(dPage * nIndex - hScrollPos + width/2, 2);
		// Selection follows whichever item is drawn flat, as a side effect of painting.
		if(recalcMetric(nIndex))
			nSelect = nIndex;
		mMatrix.setPolyToPoly(srcPts, 0, dstPts, 0, 4);
		g.concat(mMatrix);
		// Items mapped wholly outside the clip are skipped.
		if(!g.quickReject(0, 0, wPage, hPage, Canvas.EdgeType.AA)){
			if(nSelect == nIndex)
				paintSelectedBackground(g, objs.get(nIndex), wPage, hPage);
			if(cache.size() > nIndex && cache.get(nIndex) != null)
				g.drawImage(cache.get(nIndex), 0, 0, Graphics.LEFT | Graphics.TOP);
			else
				paintCell(g, objs.get(nIndex), wPage, hPage);
			if(nSelect == nIndex)
				paintSelectedForeground(g, objs.get(nIndex), wPage, hPage);
		}
		g.restore();		
	}
	public void paintSelectedForeground(Graphics g, E o, final int w, final int h){
		g.setColor(0xFFFFFF);
		g.drawRoundRect(0, 0, w, h);
	}
	public void paintSelectedBackground(Graphics g, E o, final int w, final int h){
	}
	public abstract void paintCell(Graphics g, E o, final int w, final int h);
	
	@Override
	public boolean pointerPressed(int px, int py)
	{
		if(inRect(px, py)){
			// Only the x coordinate drives the horizontal bar.
			hScroll.hold(true, px);
			GameView.setDraggingAnchor(this);
			invalidate();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean pointerDragged(int px, int py)
	{
		if(GameView.IsDragging(this)){
			hScroll.setScrollPosMotion(px);
			invalidate();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean pointerReleased(int px, int py)
	{
		if(GameView.IsDragging(this)){
			GameView.setDraggingAnchor(null);
			if(hScroll.hold(false, px))
				hScroll.AutoScrollTo(Math.round((px - width/2 + hScroll.getScrollPos())/dPage) * dPage, 0.35f);
			invalidate();
			return true;
		}
		return false;
	}
	
}
