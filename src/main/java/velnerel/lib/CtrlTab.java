/*
 * Implements a tab container whose pages are CtrlPopup controls held in tabs; only the selected
 * page is linked as child, with its parent set back to this control. A 40-pixel header strip
 * carries the tab outlines. Both _drawTab and getHotItem lay the headers out left to right using
 * getTabWidth plus a 5-pixel gap, so painting and hit-testing agree. A press in the strip goes
 * through getHotItem to selectTab, which checks the index through OnSelChange before swapping the
 * child.
 */
package velnerel.lib;

import android.graphics.BitmapShader;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;

public class CtrlTab extends CtrlBase {
	public ArrayList<CtrlBase> tabs = new ArrayList<> ();
	public Image imgBasePattern = null;
	boolean bOnFirstDraw = false;

	public CtrlTab() { super(); rgbBase = 0x00000000;}
	/**
	 * Drops the cached strip, so the next paint stores the result of Image.createImage over the
	 * 40-pixel strip, and later paints draw that image instead of a black fill.
	 */
	public void redrawTab() { imgBackground = null; bOnFirstDraw=true; invalidate(); }

	@Override
	public void OnPaint(Graphics g) 
	{
		int cTabheight = 40;
		if ( bOnFirstDraw )
		{
			imgBackground = Image.createImage(g, 0, 0, width, cTabheight);
			bOnFirstDraw = false;
		}
		else if ( imgBackground != null )
		{
			g.drawBitmap(imgBackground.bmp, null,  new RectF(0, 0, width, cTabheight), null);
		}
		else
		{
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}
		drawTab(g);
	}
	public CtrlBase addTab(String str)
	{
		CtrlBase nu_ctrl = new CtrlPopup();
		nu_ctrl.bTransparent = true;
		nu_ctrl.strTitle = str;
		// Pages sit 45 pixels down, below the header, so width and height must be set before
		// adding tabs. Only a tab added while no child exists is selected automatically.
		nu_ctrl.setBounds(2, 43+2, width-4, height-50);
		tabs.add(nu_ctrl);
		if ( child == null )
			selectTab(tabs.size()-1);
		return nu_ctrl;
	}
	public void removeTabs()
	{
		tabs.clear();
		if ( child != null )
			child.parent = null;
		child = null;
		nSelect = 0;
		invalidate();
	}
	public CtrlBase getTab(int index)
	{
		return tabs.size() > index ? tabs.get(index) : null;
	}
	public synchronized CtrlBase selectTab(int index)
	{
		CtrlBase sel = null;
		// An index outside tabs leaves nSelect and child unchanged and returns null; this is how a
		// press on empty header space (index -1) is ignored.
		if ( OnSelChange(index) )
		{
			// if exists close popup first
			if ( child != null )
			{
				child.parent = null;
			}
			child = tabs.get(nSelect);
			child.parent = this;
			invalidate();
			sel = child;
		}
		return sel;
	}
	public boolean OnSelChange(int select)
	{
		if ( select >= 0 && select < tabs.size() )
		{
			nSelect = select;
			invalidate();
			return true;
		}
		return false;
	}
	void drawTab(Graphics g) 
	{	
		Paint smooth_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		smooth_paint.setStrokeWidth(g.defStroke);
		smooth_paint.setStyle(Paint.Style.STROKE);
		smooth_paint.setPathEffect(new CornerPathEffect(3));
		g.setFontSize(defkey.FONT_SIZE);

		// the selected tab is drawn last so it stays on top
		for ( int i = 0; i < tabs.size(); i++ )
			if ( i != nSelect ) _drawTab(g, i, smooth_paint);
		_drawTab(g, nSelect, smooth_paint);
	}
	/**
	 * A tab header is as wide as its title plus 10, and at least 32.
	 */
	static float getTabWidth(Graphics g, CtrlBase tab)
	{
		return Math.max(g.getStringPixelLength(tab.strTitle) + 10, 32);
	}
	public int getHotItem(int x, int y)
	{
		if ( inRect(x, y) && y <= 40 )
		{
			float dx = 0;
			for ( int i = 0; i < tabs.size(); i++ )
			{
				CtrlBase tab = tabs.get(i);
				// The same width as _drawTab, or clicks land on the wrong tab.
				float dw = getTabWidth(GameView.mGameCanvas, tab);
				if ( x >= dx && x < dx + dw + 5 )
					return i;
				dx += dw + 5;
			}
		}
		return -1;
	}
	/**
	 * Skips ahead through the widths of the earlier tabs to find this tab's left edge, then
	 * strokes only this tab's outline.
	 */
	void _drawTab(Graphics g, int nIndex, Paint smooth_paint) 
	{
		Path p = new Path();
		float dx = 0;
		float dw;
		float tx;
		float tabHeight = 28;
		
		int rgb;
		int margin = 2;
		if ( imgBasePattern != null )
		{
			rgb = (nIndex == nSelect) ? 0xffffffff : 0xff000000;
		}
		else
		{
			rgb = 0xff000000|(nIndex == nSelect ? 0xff942b : 0xa04f00);
			margin = 1;
		}
		
		for ( int i = 0; i < tabs.size(); i++ )
		{
			CtrlBase tab = tabs.get(i);
			dw = getTabWidth(g, tab);
			if ( i != nIndex )
			{
				dx += 5 + dw;
				continue;
			}
			p.reset();
			// On a reset path, lineTo starts from the origin, so the selected outline runs from
			// the strip's left edge up around the header, then encloses the page body and closes.
			// Unselected headers stay open at the bottom.
			if ( i == nSelect ) p.lineTo(dx, 0);
			else p.moveTo(dx, i == 0 ? 1 : -1);
			p.lineTo(dx, -tabHeight);
			tx = dx + dw / 2;
			dx += dw;
			p.lineTo(dx, -tabHeight);
			p.lineTo(dx, (i == nSelect) ? 0 : 2);
			dx += 5;
			if ( i == nSelect )
			{
				p.lineTo(width  - margin*2, 0);
				p.lineTo(width  - margin*2, 0 + height - 40 - margin);
				p.lineTo(0, 0 + height - 40 - margin);
				p.close();
			}
			// Moves the outline from a baseline at y=0 down to the strip's bottom edge at y=40,
			// inset by margin.
			p.offset(margin, 0 + 40);

			if ( imgBasePattern != null )
			{
				smooth_paint.setColor(0xffa0a0a0);
				g.drawPath(p, smooth_paint);
				// With a pattern, a light stroke and a dark one are drawn a pixel apart, and the
				// half-step back places the patterned fill between them.
				p.offset(1, 1);
				smooth_paint.setColor(0xff000000);
				g.drawPath(p, smooth_paint);
				p.offset(-0.5f, -0.5f);
				clear(g, imgBasePattern, p);
			}
			else
			{
				smooth_paint.setColor(rgb);
				g.drawPath(p, smooth_paint);
			}
			g.setFontColor(rgb, -4);
			g.drawString(tab.strTitle, 0+2+tx, 25, 3);
			// A positive nSelect on the page itself is shown as a numbered badge near the header's
			// right edge, with 10 or more shown as "!". A negative one draws a "*" marker instead.
			if ( tab.nSelect > 0 )
			{
				g.setColor(0xffffff);
				g.drawArc(dx-10, 10, 8);
				g.setColor(0xea4c06);
				g.fillArc(dx-10, 10, 8.2f);
				g.setFontColor(0xffffff, -1);
				g.drawString(tab.nSelect < 10 ? Integer.toString(tab.nSelect) : "!", dx-10, 10, 3);
			}
			if ( tab.nSelect < 0 )
			{
				g.setFontColor(0xffffff, -7);
				g.drawString("*", tx-16, 16, 3);
				g.setFontColor(0xffffff, -1);
			}
		}
	}
	static void clear(Graphics g, Image img, Rect rc)
	{
		Paint paintClear = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintClear.setStyle(Paint.Style.FILL);
		paintClear.setShader(new BitmapShader(img.bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		// Dividing by rX and rY, then scaling the canvas by the same factors, keeps the shape
		// where it was while the repeated bitmap is drawn scaled. The caller's Rect is changed in
		// place.
		rc.left /= g.rX;
		rc.top /= g.rY;
		rc.right /= g.rX;
		rc.bottom /= g.rY;
		g.save();
		g.scale(g.rX, g.rY);
		g.drawRect(rc, paintClear);
		paintClear.setShader(null);
		g.restore();
	}
	static void clear(Graphics g, Image img, Path pc)
	{
		Paint paintClear = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintClear.setStyle(Paint.Style.FILL);
		paintClear.setShader(new BitmapShader(img.bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		Matrix m = new Matrix();
		// The caller's Path is transformed in place, and the corner radius is divided by rY so it
		// comes out as 3 after scaling.
		m.postScale(1.0f/g.rX, 1.0f/g.rY);
		pc.transform(m);

		g.save();
		g.scale(g.rX, g.rY);
		paintClear.setPathEffect(new CornerPathEffect(3.0f/g.rY));
		g.drawPath(pc, paintClear);
		paintClear.setShader(null);
		paintClear.setPathEffect(null);
		g.restore();
	}
	@Override
	protected boolean pointerPressed(int x, int y) 
	{
		boolean bPressed = false;
		if ( inRect(x, y) )
		{
			selectTab(getHotItem(x, y));
			bPressed = true;
		}
		return bPressed;
	}
}
