/*
 * A tappable control drawn in one of several styles, chosen by what the constructor supplied: a
 * flat plain bar, an Android Drawable with an optional title, an Image with a glow while held, a
 * circle or rectangle highlight, or a captioned rounded box drawn by the static drawButton. The
 * pointer methods keep bPushed in step with where the finger is and fire the click handler on
 * release. OnPaint reads bPushed, bTransparent and bDisabled to pick colors and filters. setBounds
 * and setDrawable both re-run setDrawableSize, so the drawable's bounds follow the control's size.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CtrlButton extends CtrlBase
{
	protected	ClickHandler onClickListener;
	protected	PressHandler onPressListener;
	
	/**
	 * Base color that OnPaint hands to drawButton for a captioned button with no drawable or
	 * image; drawButton's switch picks the caption color from it.
	 */
	public		int 		rgbFocus = 0xFF942B;                        
	public		int			nDefaultKey = Integer.MIN_VALUE;
	/**
	 * Set when a press lands inside the control, updated while dragging, and cleared on release;
	 * OnPaint's highlight and the press handler both depend on it.
	 */
	protected	boolean		bPushed = false;
	protected	boolean		bCircle = false;
	protected	boolean		bPlain = false;
	
	protected	Drawable	drSrc;
	/**
	 * Color-filter value applied with SRC_ATOP to a transparent drawable button that is neither
	 * disabled nor pushed.
	 */
	int	rgbaDrawable = -1;
	int st[] = new int[3];

	public interface ClickHandler {
	    void onClick(CtrlBase ctrl);
	}
	
	public interface PressHandler {
	    void onPress(CtrlBase ctrl);
	}

	public CtrlButton()
	{
	}
	/**
	 * Circle button: the bounds are the square around the centre, so cx=50, cy=50, r=20 gives
	 * x=30, y=30, 40 by 40.
	 */
	public CtrlButton(int cx, int cy, int r)
	{
		setBounds(cx - r, cy - r, r + r, r + r);
		strTitle = null;
		bCircle = true;
	}

	public CtrlButton(int x, int y, int w, int h)
	{
		setBounds(x, y, w, h);
		strTitle = null;
	}
	
	/**
	 * Same as the five-argument form with a fixed height of 30.
	 */
	public CtrlButton(int x, int y, String strText, int w)
	{
		createButton(x, y, strText, w, 30);
	}
	public CtrlButton(int x, int y, String strText, int w, int h)
	{
		createButton(x, y, strText, w, h);
	}
	
	protected Image imgSrc;
	int rgbFlow1, rgbFlow2;
	
	public CtrlButton(int x, int y, Image imgSrc)
	{
		this.imgSrc = imgSrc;
	    if(imgSrc != null)
	    	setBounds(x, y, (int)imgSrc.getWidth(), (int)imgSrc.getHeight());
	    rgbFlow1 = 0x200000;
	    rgbFlow2 = 0xFFFF00;
	}
	public CtrlButton(int x, int y, Image imgSrc, int rgbFlow1, int rgbFlow2)
	{
		this.imgSrc = imgSrc;
	    if(imgSrc != null)
	    	setBounds(x, y, (int)imgSrc.getWidth(), (int)imgSrc.getHeight());
	    this.rgbFlow1 = rgbFlow1;
	    this.rgbFlow2 = rgbFlow2;
	}

	/**
	 * No bounds are set here; a later setBounds call sizes the control and, through
	 * setDrawableSize, the drawable.
	 */
	public CtrlButton(Drawable drSrc, String strCmd, boolean bTransparent)
	{
		this.drSrc = drSrc;
		this.bTransparent = bTransparent;
		strTitle = strCmd;
	}

	public CtrlButton(Drawable drSrc, boolean bTransparent)
	{
		this.drSrc = drSrc;
		this.bTransparent = bTransparent;
	}

	private void createButton(int x, int y, String strText, int w, int h)
	{
		// A width of zero sizes the button to its text plus 16 pixels of padding.
		if(w == 0)
			w = (int)GameView.mGameCanvas.getStringPixelLength(strText) + 16;
		strTitle = strText;
		setBounds(x, y, w, h);
		rgbFlow1 = 0x80FF;
		rgbFlow2 = 0x000000;
	}
	
	public CtrlButton registerClickHandler(ClickHandler handler) {
	    onClickListener = handler;
	    return this;
	}
	public CtrlButton registerPressHandler(PressHandler handler) {
	    onPressListener = handler;
	    return this;
	}
	public CtrlButton setDrawableColor(int rgba) {
	    rgbaDrawable = rgba;
	    return this;
	}
	public void setKey(int key)
	{
		nDefaultKey = key;
	}
	
	public static void drawButton(Graphics g, String strCmd, int x, int y, int w, int h, 
			boolean bFocused, boolean bPushed)
	{
		// A focused button is drawn on the same base color as rgbFocus's default, an unfocused one
		// on 0, which the switch below gives its own caption color.
		drawButton(g, strCmd, x, y, w, h, bFocused ? 0xFF942B : 0, bPushed, false);
	}
	public static void drawButton(Graphics g, String strCmd, int x, int y, int w, int h, 
			int rgbBase, boolean bPushed)
	{
		drawButton(g, strCmd, x, y, w, h, rgbBase, bPushed, false);
	}
	public static void drawButton(Graphics g, String strCmd, float x, float y, float w, float h, 
			int rgbBase, boolean bPushed, boolean bDisabled)
	{
		g.save();
		
		g.setColor(rgbBase);
		int	frgb = 0x000000;
		// The caption background value changes when disabled or on the 0x80419D base; only the
		// 0x000000 and 0x80419D bases get a caption color other than the 0x000000 default.
		int	brgb = bDisabled ? 0xFFFFFFFD : 0xFFFFFFFF;
		
	    switch(rgbBase)
	    {
		case 0x000000:
			frgb = 0xFF942B;
			break;
		case 0x80419D:
			frgb = 0xFFFFFF;
			if(!bDisabled)
				brgb = 0xFFFFFFF9;
			break;
	    }

	    // A pushed button is filled one pixel further in than the normal title fill; a disabled
	    // button never shows as pushed and uses a grey fill.
	    if (bPushed && !bDisabled)
			g.fillRoundRect(x+2, y+2, w-3, h-3);
	    else
	    	g.fillTitleRect(x+1, y+1, w-3, h-3, bDisabled ? 0x808080 : rgbBase);

	    if(strCmd != null)
		{
			g.setFontColor(frgb, brgb);
			g.setFontSize(defkey.FONT_SIZE);

			int pos = strCmd.indexOf('\n');
			if(pos >= 0)
			{
				// multi-line caption: count the lines, then draw them centered vertically
				int nLine = 1;
				int opos = 0;
				float _y = y + h/2;
				while(pos >= 0)
				{
					++nLine;
					pos = strCmd.indexOf('\n', pos+1);
				}
				// Lift the first line so the block is centred on h/2: for "A\nB", nLine is 2 and
				// _y starts one font height above the middle.
				_y -= nLine * g.FNT_HEIGHT / 2;
				do {
					// The counting loop left pos at -1, so this first search starts at index 0 and
					// finds the first newline.
					pos = strCmd.indexOf('\n', pos+1);
					if(pos == -1)
						g.drawString(strCmd.substring(opos), w/2+x, _y, 17);
					else
						g.drawString(strCmd.substring(opos, pos), w/2+x, _y, 17);
					// opos becomes the index just after the newline, the start of the next line;
					// on the last pass the loop then ends because pos is -1.
					opos ^= opos;
					opos += pos + 1;
					_y += g.FNT_HEIGHT;
				} while(pos >= 0);
			}
			else
				g.drawString(strCmd, w/2+x, h/2+y, 3);
		}
	    
	    g.restore();
	    
		g.setColor(0x000000);
		g.drawRoundRect(x+1, y+1, w - 2, h - 2);
	}

	void setDrawableSize()
	{
		if(drSrc != null)
		{
			// Wide buttons (more than twice as wide as tall) get a font-sized square icon at the
			// left edge; otherwise the drawable fills the button and leaves 10 pixels at the
			// bottom for the title. Bounds are in the button's own coordinates.
			if(width > height * 2)
			{
				// Example: a 100 by 40 button with a font size of 16 gives my=12 and icon bounds
				// (0, 12, 16, 28).
				float size = defkey.FONT_SIZE;
				float mx = 0;
				float my = (height - size) / 2;
				drSrc.setBounds((int)mx, (int)my, (int)(mx + size), (int)(my + size));
			}
			else
			{
				// Example: a 60 by 60 button with a title gets drawable bounds (0, 0, 60, 50).
				int h = (int)height;
				if(strTitle != null)
					h -= 10;

				drSrc.setBounds(0, 0, (int)width, h);
			}
		}
	}
	public void setDrawable(Drawable drNew)
	{
		drSrc = drNew;
		setDrawableSize();
		invalidate();
	}
	@Override public CtrlBase setBounds(float x, float y, float width, float height) {
		super.setBounds(x, y, width, height);
		setDrawableSize();
		return this;
	}
	@Override
	public void OnPaint(Graphics g)
	{
	    // The press handler runs on every paint while pushed, not once per press.
	    if(bPushed && onPressListener != null) {
            onPressListener.onPress(this);
        }

        if(bPlain)
		{
			g.setColor(bPushed ? 0xA04F00 : 0xFF942B);
			g.fillRect(0, 0, width, height - 1);
			g.saveFontColor();
			g.setFontColor(0x000000,0xFFFFFFFF);
			g.drawString(strTitle, width/2, height/2, 3);
			g.restoreFontColor();
		}
		else
		{
			g.saveFontColor();
			if(drSrc != null)
			{
				// Transparent drawable buttons show state only through a color filter: grey when
				// disabled, green while pushed (repainting again), else rgbaDrawable.
				if(bTransparent){
                    if(bDisabled)
                        drSrc.setColorFilter(0x80808080, PorterDuff.Mode.SRC_ATOP);
                    else if(bPushed){
                        drSrc.setColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP);
                        invalidate();
                    } else
                        drSrc.setColorFilter(rgbaDrawable,
                                PorterDuff.Mode.SRC_ATOP);
                    drSrc.setAlpha(255);
                }
                else{
                    if(bDisabled){
                        drSrc.setColorFilter(0x40808080, PorterDuff.Mode.SRC_ATOP);
                        g.setColor(0xC0C0C0);
                    }else{
                        drSrc.clearColorFilter();
                        g.setColor(bPushed ? 0xA04F00 : 0xFF942B);
                    }
                    g.fillRoundRect(0, 0, width, height, 3, 3);
                }

				if(strTitle != null)
				{
					float lfs = g.getFontSize();
					
					if(width > height * 2) // wide: icon left of the title
					{
						// draw tab title
						if(bDisabled)
							g.setFontColor(0xC0C0C0, 0xFFFFFFFD);
						else if(bTransparent)
							g.setFontColor(0xFFFFFF, 0xFFFFFFF9);
						else
							g.setFontColor(0x000000, 0xFFFFFFFF);
						g.setFontSize(12);
						// w centres the 16-pixel icon plus the text: width 120 and a 60-pixel
						// title give w=22, icon at 22..38, text from 38; these bounds replace
						// those from setDrawableSize.
						float w = (width - g.getStringPixelLength(strTitle) - 16) / 2;
						g.drawString(strTitle, w+16, height/2, 6);
						float my = (height - 16) / 2;
						drSrc.setBounds((int)w, (int)my, (int)(w + 16), (int)(my + 16));
						drSrc.draw(g);
					}
					else
					{
						drSrc.draw(g);
						// draw tab title
						g.setFontSize(10);
						if(bDisabled)
							g.setFontColor(0x808080, 0xFFFFFFFD);
						else
							g.setFontColor(0x000000, 0xFFFFFFFF);
						// Title sits at the bottom edge, in the 10 pixels setDrawableSize left
						// below the drawable.
						g.drawString(strTitle, width/2, height-2, 33);
					}

					g.setFontSize(lfs);
				}
				else
					drSrc.draw(g);
			}
			else
			{
				if(strTitle == null)
				{
					// With no title or drawable, only an Image or a pushed highlight is drawn; an
					// unpushed button without an image paints nothing.
					if(imgSrc != null)
					{
						g.drawImage(imgSrc, 0, 0, 20);
						if(bPushed)
							drawAura(g, imgSrc, 0, 0);
					}
					else if(bPushed)
					{
						if(bCircle)
						{
							// Radial fade from the centre to the edge of the circle; the shader is
							// cleared afterwards so later fills on the shared paint are
							// unaffected.
							g.default_paint.setShader(new RadialGradient(width/2, height/2, width/2,
										0xFFFFFFFF, 0xFFFFFF, Shader.TileMode.CLAMP));
							g.fillArc(width/2, height/2, width/2);
							g.default_paint.setShader(null);
						}
						else
						{
							g.setAlpha(128);
							g.setColor(0xFF942B);
							g.fillRoundRect(0, 0, width, height, 5, 5);
							g.setAlpha(255);
						}
						invalidate();
					}
				}
				else
					drawButton(g, strTitle, 0, 0, width, height, rgbFocus, bPushed, bDisabled);
			}
			g.restoreFontColor();
		}
	}

	public void drawAura(Graphics g, Image img, float x, float y)
	{
	    // The image's alpha mask is blurred and drawn in translucent white over the same rectangle
	    // to make a glow.
	    Bitmap simg = img.extractAlpha();
	    float w = img.width, h = img.height;

	    g.setBlurDrawFilter(3);
	    g.default_paint.setColor(0x60FFFFFF);
	    g.drawBitmap(simg, null, new RectF(x, y, x+w, y+h),
	                 g.default_paint);
	    g.resetBlurFilter();
	}

    @Override public boolean pointerPressed(int px, int py)
    {
    	if(inRect(px, py))
    	{
    		bPushed = true;
    		invalidate();
    		// Opaque buttons claim the drag and consume the event; transparent ones mark
    		// themselves pushed but return false so the press also reaches what lies beneath.
    		if(!bTransparent)
    		{
        		GameView.setDraggingAnchor(this);
        		return true;
    		}
    	}
    	return false;
    }
    @Override
    public boolean pointerDragged(int px, int py)
    {
    	boolean bOld = bPushed;
    	boolean rval = false;
    	// A transparent button drops its pushed state once isActualDragging reports true, so a
    	// drag that starts on it does not end in a click.
    	if(bTransparent){
            if(bPushed)
                bPushed = !isActualDragging();
        }
    	if(GameView.IsDragging(this))
    	{
    		// While this button owns the drag, it counts as pushed only while the finger is inside
    		// it.
    		bPushed = inRect(px, py);
    		if(bOld != bPushed)
    			invalidate();
    		if(!bTransparent)
    			rval = true;
    	}
    	else if(bOld != bPushed)
			invalidate();
    	return rval;
    }
    @Override public boolean pointerReleased(int px, int py)
    {
    	boolean rval = false;
    	if(bPushed)
    	{
        	if(GameView.IsDragging(this))
        		GameView.setDraggingAnchor(null);
    		bPushed = false;
    		// The click fires only when the release is inside the bounds; releasing elsewhere
    		// cancels it.
    		if(inRect(px, py) && onClickListener != null)
    			onClickListener.onClick(this);
    		invalidate();
    		if(!bTransparent)
    			rval = true;
    	}
    	return rval;
    }
}
