/*
 * A horizontal slider selecting an integer between nMin and nMax in steps of nUnit. OnPaint draws
 * a track, a filled part and a thumb at the position of nSelect. Pressing inside claims the drag;
 * each press, drag and release maps the x coordinate through getHotItem to OnSelChange.
 */
package velnerel.lib;

public class CtrlDragBar extends CtrlBase
{
    static final int BAR_HEIGHT      = 32;
    static final int BAR_WIDTH       = 12;
    static final int BAR_MARGIN   = 6;

	int nMin, nMax, nUnit;

    public CtrlDragBar(int nMin, int nMax, int nUnit, int nDefaultSelect)
    {
    	this.nMin = nMin;
    	this.nMax = nMax;
    	this.nUnit = nUnit;
    	nSelect = nDefaultSelect;
    	bTransparent = true;
    }
    
	@Override
	public void OnPaint(Graphics g)
	{
		g.setColor(0x404040);
		float cy = height / 2; 
		g.fillTitleRect(0, cy - BAR_HEIGHT / 4, width, BAR_HEIGHT / 2, 0x404040);
		// Maps nSelect into the track between the margins: width 218, nMin 0, nMax 100 and nSelect
		// 50 give 50*194/100+12 = 109, and the thumb spans 103..115.
		float cx = ((nSelect - nMin) * (width - BAR_WIDTH-BAR_MARGIN-BAR_MARGIN) / (nMax - nMin))
					+ BAR_MARGIN+BAR_MARGIN;

		g.setColor(0x77B204);
		g.fillTitleRect(0, cy - BAR_HEIGHT / 4, (int)cx, BAR_HEIGHT / 2, 0x77B204);
		g.setColor(0xFFFFFF);
		g.fillRoundRect(cx - BAR_MARGIN, cy - BAR_HEIGHT / 2, BAR_WIDTH, BAR_HEIGHT);
	}
	public void OnSelChange(int nNewSelect)
	{
		nSelect = nNewSelect;
	}
	int getHotItem(int px, int py)
	{
		// Positions within 18 pixels of either end snap to the limits, and a zero width always
		// gives nMin.
		if(px <= BAR_WIDTH*3/2 || width == 0)
			return nMin;
		else if(px >= width - BAR_WIDTH-BAR_MARGIN) {
            return nMax;
        }else {
            // snap the position to the nearest multiple of nUnit
            int n = Math.round((px - BAR_MARGIN - BAR_MARGIN) * (nMax - nMin)
                    / (width - BAR_WIDTH - BAR_MARGIN - BAR_MARGIN) / nUnit);
            // Example: width 218, px 109, range 0..100, nUnit 10 gives (97*100/194)/10 = 5, so 50
            // is returned.
            return n * nUnit + nMin;
        }
	}
    @Override public boolean pointerPressed(int px, int py) {
    	if(inRect(px, py))
    	{
    		OnSelChange(getHotItem(px, py));
    		GameView.setDraggingAnchor(this);
    		invalidate();
    		return true;
    	}
    	return false;
    }
    @Override public boolean pointerDragged(int px, int py) {
    	if(GameView.IsDragging(this))
    	{
    		OnSelChange(getHotItem(px, py));
    		invalidate();
    		return true;
    	}
    	return false;
    }
    @Override public boolean pointerReleased(int px, int py) {
    	// The final position is applied before OnSelChange on release, after the drag is released.
    	if(GameView.IsDragging(this))
    	{
    		GameView.setDraggingAnchor(null);
    		OnSelChange(getHotItem(px, py));
    		invalidate();
    		return true;
    	}
    	return false;
    }
}
