/*
 * Draws into a bitmap through an Android Canvas using a J2ME-style API: anchor bit flags place
 * images and text, and a fixed set of paints (fill, stroke, text, text effects, bitmap copy)
 * carries the current color, alpha, filters and modes from one call to the next. scale2Screen
 * scales the canvas and stores the inverse factors in rX/rY, which image drawing uses to cancel
 * that scale for the draw and which text effects use as one-device-pixel offsets. Text placement
 * depends on font metrics that loadFontInfo caches, and setFontSize refreshes them when the size
 * changes. Static helpers blend RGB values, and the "flow" and flag methods read
 * SystemClock.uptimeMillis, so their colors shift between calls.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextPaint;

import java.util.Stack;

import velnerel.game.closing.R;

public class Graphics extends Canvas
{
	/**
	 * Anchor bits are combined with |. Drawing methods test RIGHT before HCENTER and BOTTOM before
	 * VCENTER, so RIGHT|HCENTER acts as RIGHT, and a value with neither bit leaves that axis at
	 * the given left or top edge.
	 */
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;
	
	public static final int LEFT = 4;
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int RIGHT = 8;
	
	// same as TOP|LEFT
	public static final int LEFT_TOP = 20;
	
	/**
	 * HCENTER|VCENTER, i.e. 1|2.
	 */
	public static final int CENTER = 3;
	public static final int MEASURE = 128;
	
	/**
	 * default_paint fills shapes and takes the blur and transfer modes; sfx_paint draws the
	 * layered text styles in drawString.
	 */
	public Paint default_paint = null;
	public Paint sfx_paint = null;
	
	/**
	 * rX/rY hold the inverse of the last scale2Screen factors and stay 1 when it was never called.
	 */
	public float defStroke = 1f; 
	public float rX = 1f, rY = 1f;
	
	/**
	 * Current alpha shifted into the top byte of an ARGB int, kept in step by setAlpha; drawString
	 * ORs it into the FLOAT style's colors. Starts opaque.
	 */
	int alpha = 0xff000000;

	// palette setting ---------------------------------
	Stack<_fntColor> _fontColorStack = new Stack<_fntColor>();
	/**
	 * Snapshot of the foreground and background font codes. saveFontColor pushes one and
	 * restoreFontColor pops and reapplies it through setFontColor, so restores must match earlier
	 * saves; popping an empty Stack throws EmptyStackException.
	 */
	class _fntColor {
		int fg, bg;
		_fntColor(Graphics g) {
			fg = g.nfntColor; bg = g.nfntBgColor;
		}
		void set(Graphics g) {
			g.setFontColor(fg, bg);
		}
	}

	// -------------------------------------------------
	public Paint fnt_paint; // 폰트
	public Paint line_paint; // 선
	public Paint copy_paint; // 그림
	
	/**
	 * Built once with SRC_ATOP so setRedImageColorFilter can install the same filter without
	 * allocating.
	 */
	PorterDuffColorFilter redFilter = new PorterDuffColorFilter(-R.attr.metaButtonBarStyle, PorterDuff.Mode.SRC_ATOP);
	/**
	 * Shared destination rectangle that each image method overwrites before drawing, so no RectF
	 * is allocated per draw.
	 */
	RectF rcParam = new RectF();
	/**
	 * Sets up the paints, then calls loadFontInfo last, because the metrics it caches are read
	 * from fnt_paint after its text size is set.
	 */
	public Graphics( Bitmap bitmap )
	{
		super( bitmap );
		_bmp = bitmap;
        
		default_paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		default_paint.setStyle( Paint.Style.FILL );
		
		// 폰트
		fnt_paint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
		fnt_paint.setStyle( Paint.Style.FILL );
		fnt_paint.setSubpixelText(true);
		fnt_paint.setLinearText(true);
		fnt_paint.setTextSize( defkey.FONT_SIZE);		// default value
		fnt_paint.setStrokeWidth(defStroke);

		sfx_paint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
		sfx_paint.setSubpixelText(true);
		sfx_paint.setLinearText(true);
		sfx_paint.setStyle(Paint.Style.FILL);
		sfx_paint.setTextSize( defkey.FONT_SIZE);
		
		line_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		line_paint.setStrokeWidth(defStroke);
		line_paint.setStyle(Paint.Style.STROKE);
		
		copy_paint = new Paint(Paint.FILTER_BITMAP_FLAG
				| Paint.DITHER_FLAG); 	// filtered, dithered paint for bitmaps
		loadFontInfo();
	}
	
	/**
	 * Kept so clear and clearA can erase the pixels directly; setBitmap updates it together with
	 * the canvas target so both point at the same bitmap.
	 */
	public Bitmap _bmp;
	public void setBitmap(Bitmap bitmap) {
		_bmp = bitmap;
		super.setBitmap(bitmap);
	}
	
	/**
	 * Restores the full-area clip and opaque alpha on every paint.
	 */
	public void reset()
	{
		resetClip();
		setAlpha( 255 );
	}
	
	public Image getImage( float x, float y, float w, float h )
	{
		return Image.createImage( this, x, y, w, h );
	}
	
	/**
	 * Canvas scales multiply with earlier ones, but rX/rY keep only the inverse of this call's
	 * factors; scale2Screen(2, 2) gives rX = rY = 0.5.
	 */
	public void scale2Screen( float sx, float sy )
	{
		scale( sx, sy );
		rX = 1f / sx;
		rY = 1f / sy;
	}
	
	/**
	 * rgb is expected as 0x00RRGGBB and its top byte is ORed with default_paint's current alpha:
	 * alpha 128 and 0x336699 give 0x80336699. setColorA below takes a full ARGB value and so
	 * replaces the alpha on the fill and stroke paints.
	 */
	public void setColor( int rgb )
	{
		int i = rgb | (default_paint.getAlpha() << 24);
		default_paint.setColor( i );
		line_paint.setColor( i );
	}
	
	public void setColorA( int rgb )
	{
		default_paint.setColor( rgb );
		line_paint.setColor( rgb );
	}
	
	/**
	 * Clamps to 0..255 and applies the value to all five paints. A later setColor or setColorA on
	 * a paint replaces that paint's alpha again.
	 */
	public void setAlpha( int alpha )
	{
		if( alpha > 0xff ) alpha = 255;
		if( alpha < 0 ) alpha = 0;
		default_paint.setAlpha( alpha );
		copy_paint.setAlpha( alpha );
		line_paint.setAlpha( alpha );
		fnt_paint.setAlpha( alpha );
		sfx_paint.setAlpha( alpha );
		this.alpha = alpha << 24;
	}
	
	public void setClip(float x, float y, float w, float h )
	{
		// Region.Op.REPLACE makes the rectangle the new clip instead of intersecting it with the
		// current one.
		clipRect( x, y, x + w, y + h, Region.Op.REPLACE );
	}
	
	public void resetClip()
	{
		// GameView.ASW x GameView.ASH is taken as the full drawable area.
		clipRect(0, 0, GameView.ASW, GameView.ASH, Region.Op.REPLACE);
	}
	
	/**
	 * reserveClip and recoverClip wrap Canvas save and restore, so they must be called in pairs
	 * around setClip changes.
	 */
	public void reserveClip()
	{
		save( 2 );	// clip save flag
	}
	
	public void recoverClip()
	{
		restore();	
	}

	public void saveFontColor() {
		_fontColorStack.push( new _fntColor(this) );
	}
	
	public void restoreFontColor() {
		_fntColor fnt = _fontColorStack.pop();
		fnt.set(this);
	}
	
	/**
	 * This has the same signature as Canvas.clipRect(left, top, right, bottom) and overrides it,
	 * so any four-float clipRect call on this object treats the last two values as width and
	 * height. super.clipRect is needed to avoid calling itself. The five-argument calls in setClip
	 * and resetClip go to a different overload.
	 */
	public boolean clipRect(float left, float top, float width, float height)
	{
		return super.clipRect( left, top, left + width, top + height );
	}
	
	/**
	 * Filters on copy_paint tint every image drawn with copy_paint until resetImageColorFilter;
	 * SRC_ATOP colors only where the image has alpha, keeping its transparency.
	 * setImageColorFilter allocates a new filter on each call.
	 */
	public void setRedImageColorFilter()
	{
		copy_paint.setColorFilter( redFilter );
	}
	
	public void setImageColorFilter( int argb )
	{
		copy_paint.setColorFilter( new PorterDuffColorFilter( argb,  PorterDuff.Mode.SRC_ATOP) );
	}
	
	public void resetImageColorFilter()
	{
		copy_paint.setColorFilter( null );
	}
	
	public void setBlurDrawFilter(float rate)
	{
		// The mask filter stays on default_paint, affecting every shape fill, until
		// resetBlurFilter.
		BlurMaskFilter blur = new BlurMaskFilter( rate, BlurMaskFilter.Blur.NORMAL );
		default_paint.setMaskFilter( blur );
	}
	
	public void setInnerBlurDrawFilter(float rate)
	{
		BlurMaskFilter blur = new BlurMaskFilter( rate, BlurMaskFilter.Blur.INNER );
		default_paint.setMaskFilter( blur );
	}
	
	public void resetBlurFilter()
	{
		default_paint.setMaskFilter( null );
	}
	
	public void setClearMode()
	{
		// CLEAR makes default_paint fills erase to transparent and SRC copies the paint color,
		// alpha included, without blending; resetMode returns to normal blending. drawImageDC
		// relies on CLEAR.
		default_paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR) );
	}
	
	public void setReplaceMode()
	{
		default_paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC) );
	}
	
	public void resetMode()
	{
		default_paint.setXfermode( null );
	}

	/**
	 * Adjusts the top-left from the anchor, then, when shadow is nonzero, draws the image's alpha
	 * mask as a blurred black silhouette moved |shadow| to the right and shadow down, and the
	 * image on top. For shadow 10, blur radius is 2.5 and silhouette alpha is 160 / (0.5 + 1) =
	 * 106. This method does not cancel the rX/rY scale, and restoring the saved ARGB color also
	 * restores default_paint's alpha after setARGB.
	 */
	public void drawShadow( Image i, float X, float Y, float shadow, int anchor )
	{
		int oc = default_paint.getColor();
		float w = i.width;
		float h = i.height;
		if( (anchor & 8) == RIGHT )
			X -= w;
		else if( (anchor & HCENTER) == HCENTER )
			X -= w / 2;
		
		if( ( anchor & 32 ) == BOTTOM )
			Y -= h;
		else if( (anchor & 2) == VCENTER )
			Y -= h / 2;
		
		float xx;
		float yy;
	
		if( shadow != 0 )
		{
			float depth = Math.abs( shadow );
			setBlurDrawFilter( depth * 0.25f );
			xx = X + depth;
			int a = (int)(160 / ((depth * 0.05f) + 1f));
			default_paint.setARGB( a, 0, 0, 0 );
			rcParam.set( xx, Y + shadow, xx + w, Y + h + shadow );
			drawBitmap( i.extractAlpha(), null, rcParam, default_paint );
		}
		xx = X;
		yy = Y;
		rcParam.set( xx, yy, xx + w, yy + h );
		drawBitmap( i.bmp, null, rcParam, copy_paint );
		resetBlurFilter();
		default_paint.setColor( oc );
	}
	
	/**
	 * Silently ignores a null or recycled image. The canvas is scaled by rX/rY and position and
	 * size are divided by them, so the image lands in the same place at the same size. With
	 * scale2Screen(2, 2), rX is 0.5, and X 10 and width 30 become 20 and 60 under net scale 1, the
	 * same device pixels. The closing scale puts the matrix back, so the two scale calls must stay
	 * paired.
	 */
	public void drawImage( Image img, float X, float Y, int anchor )
	{
		if( img == null || img.bmp == null || img.bmp.isRecycled() ) {
			return;
		}
		
		super.scale( rX, rY );
		X /= rX;
		Y /= rY;
		
		float w = img.width / rX;
		float h = img.height / rY;
		
		if( ( anchor & 8 ) == RIGHT )
		{
			X -= w;
		}
		else if( (anchor & HCENTER) == HCENTER )
		{
			X -= ( w / 2 );
		}
		
		if( ( anchor & 32 ) == BOTTOM )
			Y -= h;
		else if( ( anchor & 2) == VCENTER )
			Y -= ( h / 2);
		
		rcParam.set(X, Y, X + w, Y + h );
		drawBitmap( img.bmp, null, rcParam, copy_paint );
		super.scale( 1f / rX, 1f / rY);
	}
	
	/**
	 * Same placement as drawImage, but it first erases the destination rectangle with CLEAR and
	 * then draws with default_paint, so the image replaces what was there instead of blending, and
	 * copy_paint's alpha and color filter do not apply.
	 */
	public void drawImageDC( Image img, float X, float Y, int anchor )
	{
		super.scale( rX, rY );
		X /= rX;
		Y /= rY;
		
		float w = img.width / rX;
		float h = img.height / rY;
		
		if( ( anchor & 8 ) == RIGHT )
			X -= w;
		else if( (anchor & HCENTER) == HCENTER )
			X -= ( w / 2 );
		
		if( ( anchor & 32 ) == BOTTOM )
			Y -= h;
		else if( ( anchor & 2) == VCENTER )
			Y -= ( h / 2);
		
		rcParam.set(X, Y, X + w, Y + h );
		setClearMode();
		fillRect( X, Y, w, h );
		resetMode();
		drawBitmap( img.bmp, null, rcParam, default_paint );
		super.scale( 1f/rX, 1f/rY );
	}
	
	/**
	 * Always throws.
	 */
	public void drawImageGL( Image img, float X, float Y, int anchor )
	{
		throw new RuntimeException("OpenGL drawing is not ready.");
	}

	public void drawImageGLRotate( Image img, float X, float Y, float xoffset, float yoffset, float angle )
	{
		throw new RuntimeException("OpenGL drawing is not ready.");
	}
	
	/**
	 * Like drawImage with both sides multiplied by rate. It returns the drawn width in the
	 * caller's coordinates: width 40 at rate 0.5 returns 20, whatever the anchor.
	 */
	public float drawImageR( Image img, float X, float Y, float rate, int anchor)
	{
		super.scale( rX, rY );
		
		X /= rX;
		Y /= rY;
		
		float w = img.width * rate / rX;
		float h = img.height * rate / rY;
		
		if( (anchor & RIGHT) == RIGHT )
			X -= w;
		else if( (anchor & HCENTER) == HCENTER )
			X -= ( w / 2);
		
		if( (anchor & BOTTOM) == BOTTOM )
			Y -= h;
		else if( (anchor & VCENTER) == VCENTER )
			Y -= ( h / 2);
		
		rcParam.set(X, Y, X + w, Y + h );
		drawBitmap( img.bmp, null, rcParam, copy_paint );
		super.scale( 1f / rX, 1f / rY );
		return img.width * rate;
	}
	
	/**
	 * Copies a w x h region starting at (clipX, clipY) in bitmap pixels to (X, Y) at the same size
	 * under the current matrix, without the rX/rY correction.
	 */
	public void drawClippedImageAt( Image img, int X, int Y, int clipX, int clipY, int w, int h )
	{
		drawBitmap( img.bmp, new Rect( clipX, clipY, clipX + w, clipY + h ), new RectF( X, Y, X + w, Y + h ), copy_paint );
	}
	
	// FONT
	
	public void setFontSize( float fontSize )
	{
		// lastFontSize starts at -1, so the first call always reloads metrics; later calls with
		// the same size skip loadFontInfo. Both text paints get the size so effect layers line up
		// with plain text.
		if( lastFontSize != fontSize )
		{
			fnt_paint.setTextSize( fontSize );
			sfx_paint.setTextSize( fontSize );
			loadFontInfo();
		}
		lastFontSize = fontSize;
	}
	
	public float getFontSize()
	{
		return fnt_paint.getTextSize();
	}

	/**
	 * Background codes are negative so they cannot equal an RGB value. drawString switches on
	 * them, and any other value, FNTBG_TRANSPARENT included, draws plain text with fnt_paint.
	 */
	public static final int FNTBG_TRANSPARENT = -1;
	public static final int FNTBG_DECOSTYLE = -2;
	public static final int FNTBG_DISABLED = -3;
	public static final int FNTBG_SCAR = -4;
	public static final int FNTBG_BOLD = -5;
	public static final int FNTBG_DEEPSCAR = -6;
	public static final int FNTBG_FLOAT = -7;
	
	public void setFontColor(int fg,int bg) {
		setFontFgColor(fg);
		setFontBgColor(bg);
	}
	
	public int getFontFgColor() {
		return nfntColor;
	}
	
	/**
	 * The alpha comes from default_paint, not fnt_paint. nfntColor keeps the bare RGB, which the
	 * effect styles combine with their own alpha.
	 */
	public void setFontFgColor(int fg) {
		fnt_paint.setColor(
				default_paint.getAlpha() << 24 | fg
				);
		nfntColor = fg;
		
	}
	
	public int getFontBgColor() {
		return nfntBgColor;
	}
	/**
	 * Only stored; drawString reads it when drawing.
	 */
	public void setFontBgColor(int bg) {
		nfntBgColor = bg;
	}
	
	private int nfntColor = 0xffffff;
	private int nfntBgColor = FNTBG_TRANSPARENT; // Transparent bg

	// string drawing
	public int HANFONT_WIDTH = 11;
	public int ENGFONT_WIDTH = 6;
	public int FNT_HEIGHT;
	public int FNT_ASCENT;
	
	private float lastFontSize = -1f;
	char[] _szChar = new char[1];
	
	/**
	 * The cast applies to the measured width before the integer division: a 10-character sample
	 * measuring 115.6 gives 115 / 10 = 11. ascent() is negative, so FNT_HEIGHT is descent minus
	 * ascent and FNT_ASCENT stays negative, for example -15.
	 */
	public void loadFontInfo()
	{
		HANFONT_WIDTH = (int) fnt_paint.measureText( "가나다라마바사아자차" ) / 10;
		FNT_HEIGHT = (int) (-fnt_paint.ascent() + fnt_paint.descent() );
		FNT_ASCENT = (int) fnt_paint.ascent();
		ENGFONT_WIDTH = (int) fnt_paint.measureText( "ABCDEFGHIJ" ) / 10;	
	}
	
	public float getCharPixelLength(char ch)
	{
		// Reuses a one-element array to measure one char without building a String.
		_szChar[0] = ch;
		return fnt_paint.measureText( _szChar, 0, 1 );
	}
	
	public float getStringPixelLength(String strText)
	{
		return fnt_paint.measureText( strText );
	}
	
	public void drawChar(char c, int x, int y, int anchor )
	{
		// Builds a one-char String and defers to drawString for anchoring and style.
		String str = "";
		str += c;
		drawString(str, x, y, anchor );
	}
	
	RectF rc = new RectF();
	
	// anchor가 LEFT_TOP이면 문자열 길이 계산을 생략하고 0을 리턴합니다. 그 외에는 그린 문자열의 폭을 리턴합니다.
	public float drawString(String strText, float x, float y, int anchor ) {
		if( strText == null || strText.length() == 0 )
			return 0;
		
		float span = 0f;
		y -= FNT_ASCENT;
		if( anchor != LEFT_TOP ) {
			span = fnt_paint.measureText( strText );
			// horizontal alignment
			if( (anchor & RIGHT ) == RIGHT)
					x -= span;
			else if( (anchor & HCENTER ) == HCENTER)
					x -= span/2; // mid align
			
			// vertical alignment
			if( (anchor & BOTTOM ) == BOTTOM )
					y -= FNT_HEIGHT;
			else if( (anchor & VCENTER ) == VCENTER)
					y -= (FNT_HEIGHT/2); // mid align
		}
		
		// Effect styles draw with sfx_paint and offset layers by rX/rY, which after scale2Screen
		// is one device pixel. Their fixed layer colors and the 0xff000000 ORed onto nfntColor
		// ignore the current alpha.
		switch (nfntBgColor) {
			// The shadow uses the current alpha with black RGB, offset 2 down and right with
			// radius 2, and is cleared afterwards so later styles draw without it.
			case FNTBG_FLOAT:
				sfx_paint.setStrokeWidth(1f);
				sfx_paint.setStyle(Paint.Style.FILL);
				sfx_paint.setShadowLayer(2f, +2f, +2f, alpha);
				sfx_paint.setColor(alpha | nfntColor);
				drawText(strText, x, y, sfx_paint);
				sfx_paint.clearShadowLayer();
				break;

			// A faint light copy down-right and a darker copy up-left, both filled and stroked,
			// then the opaque foreground filled on top.
			case FNTBG_DEEPSCAR:
				sfx_paint.setStrokeWidth(1f);
				sfx_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				
				sfx_paint.setColor(0x50ffffff);
				drawText(strText, x+rX, y+rY, sfx_paint);
				sfx_paint.setColor(0xa0000000);
				drawText(strText, x-rX, y-rY, sfx_paint);

				sfx_paint.setStyle(Paint.Style.FILL);
				sfx_paint.setColor(0xff000000 | nfntColor);
				drawText(strText, x, y, sfx_paint);
				break;
			// Leaves sfx_paint in FILL_AND_STROKE after drawing.
			case FNTBG_BOLD:
				sfx_paint.setStrokeWidth(1f);
				sfx_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				sfx_paint.setColor(0xff000000 | nfntColor);
				drawText(strText, x, y, sfx_paint);
				break;
			case FNTBG_SCAR:
				sfx_paint.setStrokeWidth(1f);
				sfx_paint.setStyle(Paint.Style.FILL);
				sfx_paint.setColor( 0x50ffffff ); // white
				drawText(strText, x+rX, y+rY, sfx_paint);
				sfx_paint.setColor( 0xa0000000); // black
				drawText(strText, x-rX, y-rY, sfx_paint);
				sfx_paint.setColor(0xff000000 | nfntColor);
				drawText(strText, x, y, sfx_paint);
				break;
			// Sets no style, so it draws with whatever style sfx_paint was left in by an earlier
			// call.
			case FNTBG_DISABLED:
				sfx_paint.setStrokeWidth(0f);
				sfx_paint.setColor( 0x50ffffff ); // white
				drawText(strText, x, y+rY, sfx_paint);
				sfx_paint.setColor( 0x80404040 ); // dark gray
				drawText(strText, x, y, sfx_paint);
				break;
			// An outlined black copy whose alpha is sfx_paint's current alpha goes under the
			// normal text drawn with fnt_paint, giving an outline.
			case FNTBG_DECOSTYLE:
				sfx_paint.setColor(sfx_paint.getAlpha() << 24);
				sfx_paint.setStrokeWidth(1f);
				sfx_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				drawText(strText, x, y, sfx_paint);
				drawText(strText, x, y, fnt_paint);
				break;
			default:
				drawText(strText, x, y, fnt_paint);
				break;
		}
		// Width in pixels from measureText, or 0 for LEFT_TOP.
		return span;
	} // end of drawString()
	
	public void clear( int rgb )
	{
		// Writes straight into the bitmap, so clip and matrix do not apply. clear forces full
		// opacity; clearA below keeps the given alpha.
		_bmp.eraseColor( 0xff000000 | rgb );
	}
	
	public void clearA( int rgb )
	{
		_bmp.eraseColor( rgb );
	}

	/**
	 * Takes width and height and outlines with line_paint; fillRect fills with default_paint, so
	 * mode and blur apply.
	 */
	public void drawRect( int X, int Y, int w, int h )
	{		
		drawRect( X, Y, X + w, Y + h, line_paint );
	}
	
	public void fillRect(float X, float Y, float w, float h)
	{
		drawRect( X, Y, X + w, Y + h, default_paint);
	}
	
	public void drawArc(float cx, float cy, float Radius)
	{
		// useCenter is true, so a partial sweep also draws the two radii, closing a wedge; at 360
		// degrees this is the full outline.
		rc.set(cx-Radius, cy-Radius, cx+Radius, cy+Radius );
		drawArc(rc, 0, 360f, true, line_paint);
	}
	
	public void drawArc(float x, float y, float w, float h, int startAngle, int sweepAngle)
	{
		rc.set(x, y, x+w, y+h );
		drawArc(rc, startAngle, sweepAngle, true, line_paint);
	}
	
	public void fillArc(float x, float y, float w, float h, int startAngle, int sweepAngle)
	{
		rc.set(x, y, x+w, y+h );
		drawArc(rc, startAngle, sweepAngle, true, default_paint);		
	}
	
	public void fillArc(float cx, float cy, float Radius)
	{
		rc.set(cx-Radius, cy-Radius, cx+Radius, cy+Radius );
		drawArc(rc, 0, 360f, true, default_paint);
	}
	
	/**
	 * Ellipse with separate radii; ea is passed as the sweep, not as an end angle.
	 */
	public void fillArcA(float cx, float cy, float hRadius, float vRadius, int sa, int ea)
	{
		rc.set(cx-hRadius, cy-vRadius, cx+hRadius, cy+vRadius );
		drawArc(rc, sa, ea, true, default_paint);
	}
	
	public void drawPoly(float x1, float y1, float x2, float y2, float x3, float y3)
	{
		// Closed triangle filled with default_paint.
		Path poly = new Path();
		poly.moveTo(x1, y1);
		poly.lineTo(x2, y2);
		poly.lineTo(x3, y3);
		poly.lineTo(x1, y1);
		drawPath(poly, default_paint);
	}
	
	public void setPixel(int X, int Y)
	{
		drawPoint( X, Y, line_paint );
	}

	/**
	 * A vertical or horizontal line is lengthened by one unit at its end: (3, 0)-(3, 10) becomes
	 * (3, 0)-(3, 11). A single point (5, 5)-(5, 5) gets both fixes and becomes (5, 5)-(6, 6).
	 */
	public void drawLine( float x1, float y1, float x2, float y2 )
	{
		if( x1 == x2 )
			y2 += 1;
		
		if( y1 == y2 )
			x2 += 1;
		
		drawLine( x1, y1, x2, y2, line_paint );
	}
	
	public void drawLineGL( float x1, float y1, float x2, float y2 )
	{
		throw new RuntimeException("OpenGL drawing is not ready.");
	}

	public void drawRoundRect(float x, float y, float w, float h)
	{
		// Fixed 3-unit corner radius, outline only.
		rc.set(x, y, x + w, y + h );
		drawRoundRect( rc, 3f, 3f, line_paint );
	}
	
	public void drawRoundRect(float x, float y, float w, float h, float rx, float ry)
	{
		rc.set(x, y, x + w, y + h );
		drawRoundRect( rc, rx, ry, line_paint );
	}
	
	public void drawRoundRect(int x, int y, int w, int h, int rx, int ry)
	{
		rc.set(x, y, x + w, y + h );
		drawRoundRect( rc, rx, ry, line_paint );
	}

	public void fillRectGL(float X, float Y, float width, float height)
	{
		throw new RuntimeException("OpenGL drawing is not ready.");
	}
	
	public void fillRoundRect(float x, float y, float w, float h)
	{
		rc.set(x, y, x + w, y + h );
		drawRoundRect( rc, 3f, 3f, default_paint );
	}
	
	public void fillRoundRect(RectF rc, int rw, int rh)
	{
		drawRoundRect( rc, rw, rh, default_paint );
	}
	
	public void fillRoundRect(float x, float y, float w, float h, float rx, float ry)
	{
		rc.set(x, y, x + w, y + h );
		drawRoundRect( rc, rx, ry, default_paint );
	}
	
	public void fillColorRect(float x, float y, float w, float h, int rgba)
	{
		// After drawing, only default_paint's alpha returns to 255; its RGB stays the rgba color,
		// and the stored alpha field and other paints are untouched.
		default_paint.setColor( rgba );
		default_paint.setStyle( Paint.Style.FILL );
		drawRect( x, y, x + w, y + h, default_paint );   
		default_paint.setAlpha( 255 );
	}
	
	public void fillColorRoundRect(float x, float y, float w, float h, int rgba)
	{
		default_paint.setColor( rgba );
		default_paint.setStyle( Paint.Style.FILL );
		rc.set(x, y, x + w, y + h );
		drawRoundRect( rc, 3f, 3f, default_paint );
		default_paint.setAlpha( 255 );
	}
	public void drawSubFrame( Image img, int i, int x, int y, int w, int h )
	{
		// Frame i of a horizontal strip of w-wide frames: i 2 and w 16 start at source x 32. A new
		// Image is created on each call.
		Image clipped = Image.createImage(img, i*w, 0, w, h);
		drawImage(clipped,x,y,Graphics.LEFT_TOP);
	}
	
	
	/**
	 * Draws a vCord-high window of the image starting at source row off, resized to vCord * max /
	 * val rows. When max equals val it is a clipped direct draw. Otherwise each output row c gets
	 * a one-row clip showing source row c * val / max + off: vCord 40, max 1, val 2 give 20 rows
	 * showing rows 0, 2, 4 and so on past off. Returns the height drawn. The clip is saved and
	 * restored around all of it.
	 */
	int _drawShortenImage( Image i, int X, int Y, int off, int vCord, int max, int val )
	{
		int w = (int)i.getWidth();
		int h = vCord;
		
		reserveClip();
		if( max == val ) 
		{
			setClip( X, Y, w, h );
			drawImage( i, X, Y - off, LEFT_TOP );
		}
		else
		{
			h = (h * max) / val;
			for( int c=0; c<h; c++ )
			{
				int drawY = Y + c;
				int drawX = X;
				setClip( drawX, drawY, w, 1 );
				drawImage( i, drawX, drawY - (c * val / max + off), LEFT_TOP );
			}
		}
		recoverClip();

		return h;
	}
	
	/**
	 * Draws onto g, not this. Row i gets alpha i * 255 / h, so the rows go from transparent toward
	 * nearly opaque white, reversed when inv is set; g is left at alpha 255.
	 */
	public void doEdge( Graphics g, int x, int y, int w, int h, boolean inv ) {
		g.setColor( 0xffffff );
		for( int i=0; i<h; i++) {
			int nA = (i*255)/h;
			if( inv ) nA = 255 - nA;
			g.setAlpha( nA );
			g.drawLine(x, y+i, x+w, y+i);
		}
		g.setAlpha(255);
	}

	/**
	 * Three-stop gradient from bottom to top: rgbMid halfway toward black, rgbMid, then halfway
	 * toward white. The +1 on the bounds includes the right and bottom edges after truncation to
	 * int.
	 */
	public void fillTitleRect( float x, float y, float w, float h, int rgbMid )
	{
		int rgbs[] = {
				getRGB(50, 0x000000, rgbMid) | 0xff000000, // lower bg
				rgbMid | 0xff000000, // center bg
				getRGB(50, 0xffffff, rgbMid) | 0xff000000, // upper bg
		};
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, rgbs);
		grad.setCornerRadius( 5f );
		grad.setDither(true);
		grad.setBounds( (int)x, (int)y, (int)( x + w + 1), (int)( y + h + 1) );
		grad.draw(this);
	}
	
	/**
	 * 
	 * @param nRate [0,100]
	 * @param  RGB1, RGB2 : int type
	 * @return interpolated color value
	 */
	public static int getRGB(int nRate, int RGB1, int RGB2) {
		// Integer division truncates toward zero: nRate 50 from 255 to 0 gives -127 + 255 = 128,
		// while from 0 to 255 it gives 127.
		if( nRate < 0 ) nRate = 0; if( nRate > 100) nRate = 100;
		int r1 = (RGB1 & 0x00ff0000) >> 16;
		int g1 = (RGB1 & 0x0000ff00) >> 8;
		int b1 = (RGB1 & 0x000000ff);
		
		int r2 = (RGB2 & 0x00ff0000) >> 16;
		int g2 = (RGB2 & 0x0000ff00) >> 8;
		int b2 = (RGB2 & 0x000000ff);
		
		int mr, mg, mb;
		mr = (r2 - r1) * nRate/100 + r1;
		mg = (g2 - g1) * nRate/100 + g1;
		mb = (b2 - b1) * nRate/100 + b1;
		
		return ((mr << 16) | (mg << 8) | mb) & 0x00ffffff;
	}
	
	/**
	 * 
	 * @param nV numerator
	 * @param nD denominator
	 * @param RGB1, RGB2 : int type
	 * @return interpolated color value
	 */
	public static int getRGB2(int nV,int nD,  int RGB1, int RGB2) {
		// There is no clamp: with nV between 0 and nD each channel stays between the two inputs,
		// and nD of zero throws ArithmeticException.
		int r1 = (RGB1 & 0x00ff0000) >> 16;
		int g1 = (RGB1 & 0x0000ff00) >> 8;
		int b1 = (RGB1 & 0x000000ff);
		
		int r2 = (RGB2 & 0x00ff0000) >> 16;
		int g2 = (RGB2 & 0x0000ff00) >> 8;
		int b2 = (RGB2 & 0x000000ff);
		
		int mr, mg, mb;
		mr = (r2 - r1) * nV/nD + r1;
		mg = (g2 - g1) * nV/nD + g1;
		mb = (b2 - b1) * nV/nD + b1;
		
		return ((mr << 16) | (mg << 8) | mb) & 0x00ffffff;
	}
	
	public static int getFlowRGB(int RGB1, int RGB2) {
		// Time steps every 32 ms. The index runs from -16 to 15, so |index| sweeps 16..0..15 over
		// about one second, a triangle wave used as nV over 16.
		long curTime = SystemClock.uptimeMillis() >> 5;
		int gInd = (int)(curTime & 31) - (16);
		// |gInd| 0 gives RGB1 and 16 gives RGB2.
		return getRGB2(Math.abs(gInd), 16, RGB1, RGB2);
	}

	/**
	 * Draws onto g, with alpha nLevel * 32 clamped by setAlpha: levels 0 to 7 give 0 to 224, and 8
	 * or more give 255. g is left opaque.
	 */
	public void whitenRect(Graphics g, int x, int y, int w, int h, int nLevel)
	{
		g.setColor( 0xffffff );
		g.setAlpha( nLevel*32 );
		g.fillRect(x, y, w, h);
		g.setAlpha( 0xff );
	}
	
	/**
	 * Colors change from top to bottom: edge, center, edge.
	 */
	public void drawGradientHLine( int x, int y, int w, int h, int cColor, int eColor ) {
		int[] rgbs = new int[3];
		rgbs[0] = 0xff000000 | eColor;
		rgbs[1] = 0xff000000 | cColor;
		rgbs[2] = rgbs[0];
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, rgbs);
		grad.setBounds( x, y, x + w + 1, y + h + 1 );
		grad.draw(this);
	}
	
	/**
	 * fPart 1 runs from center color at the top to edge color at the bottom; any other value
	 * reverses it.
	 */
	public void drawGradientHLine( int x, int y, int w, int h, int cColor, int eColor, int fPart ) {
		int[] rgbs = new int[2];
		if( fPart == 1 ) {
			rgbs[0] = 0xff000000 | cColor;
			rgbs[1] = 0xff000000 | eColor;
		}
		else {
			rgbs[0] = 0xff000000 | eColor;
			rgbs[1] = 0xff000000 | cColor;
		}
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, rgbs);
		grad.setBounds( x, y, x + w + 1, y + h + 1 );
		grad.draw(this);
	}
	
	/**
	 * Colors change from left to right: edge, center, edge.
	 */
	public void drawGradientVLine( float x, float y, float w, float h, int cColor, int eColor ) {
		int[] rgbs = new int[3];
		rgbs[0] = 0xff000000 | eColor;
		rgbs[1] = 0xff000000 | cColor;
		rgbs[2] = rgbs[0];
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, rgbs);
		grad.setBounds( (int)x, (int)y, (int)( x + w + 1), (int)( y + h + 1) );
		grad.draw(this);
	}
	
	/**
	 * fPart 1 goes center, 50% blend, edge; fPart 2 goes edge, blend, center; other values keep
	 * the edge, center, edge stops.
	 */
	public void drawGradientVLine( float x, float y, float w, float h, int cColor, int eColor, int fPart ) {
		int[] rgbs = new int[3];
		rgbs[0] = 0xff000000 | eColor;
		rgbs[1] = 0xff000000 | cColor;
		rgbs[2] = rgbs[0];
		switch (fPart) {
			case 1:
				rgbs[0] = rgbs[1];
				rgbs[1] = getRGB(50, eColor, cColor);
				break;
			case 2:
				rgbs[2] = rgbs[1];
				rgbs[1] = getRGB(50, eColor, cColor);
				break;	
		}
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, rgbs);
		grad.setBounds( (int)x, (int)y, (int)( x + w + 1), (int)( y + h + 1) );
		grad.draw(this);
	}
	
	/**
	 * rgbs[1] stays 0, fully transparent, so each strip fades from opaque black to nothing: right
	 * side, bottom side, then the corner. setColor(0) turns the fill and stroke paints black at
	 * their current alpha.
	 */
	public void drawPopupBox( int x, int y, int w, int h ) {
		int[] rgbs = new int[2];
		
		// edge rect
		rgbs[0] = 0xff000000;
		setColor(0);
		drawRect(x, y, w, h);
		
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, rgbs);
		grad.setBounds(x+w, y+3, x+w+3, y+h);
		grad.draw(this);
		
		grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, rgbs);
		grad.setBounds(x+3, y+h, x+w, y+h+3);
		grad.draw(this);
		
		grad = new GradientDrawable(GradientDrawable.Orientation.TL_BR, rgbs);
		grad.setBounds(x+w, y+h, x+w+2, y+h+2);
		grad.draw(this);
	}
	
	/**
	 * New closed triangle with vertices (0, 0), (6, -3) and (6, 3).
	 */
	public Path makePathDash() {
		Path p = new Path();
		p.moveTo(0, 0);
		p.lineTo(6, -3);
		p.lineTo(6, 3);
		p.lineTo(0, 0);
		return p;
	}
	
	int phase = 0;
	/**
	 * Outlines a rectangle inset by 3 on each side with a 4-wide stroke. Its color steps every 32
	 * ms through 16 values: (time >> 5) & 15 gives 0..15 over 15, reaching RGB2 at 15 and jumping
	 * back to RGB1. Afterwards line_paint is left at width 1 with no path effect, and its color
	 * stays changed.
	 */
	public void drawRectFlow( int x, int y, int w, int h, int RGB1, int RGB2 ) {
		int _x = x+3;
		int _y = y+3;
		int _w = w-6;
		int _h = h-6;
		Path p = new Path();
		p.moveTo(_x, _y);
		p.lineTo(_x+_w, _y);
		p.lineTo(_x+_w, _y+_h);
		p.lineTo(_x, _y+_h);
		p.lineTo(_x, _y);
		p.close();
		line_paint.setStrokeWidth(4f);
		line_paint.setColor(
				Graphics.getRGB2( (int)Math.abs(SystemClock.uptimeMillis()>>5) & 15, 15, RGB1, RGB2 ) | 0xff000000
				);
		drawPath(p, line_paint);
		line_paint.setPathEffect(null);
		line_paint.setStrokeWidth(1f);
		phase++;
	}
	
	/**
	 * nFlag indexes _rgbHeroFlag, so values outside 0..7 throw ArrayIndexOutOfBoundsException. Per
	 * column, d cycles 0..15 and dc rises 0..8 and falls back, darkening by dc / 32: for 0xBF
	 * (191) at dc 8, 191 - (1528 >> 5) = 144. Columns in half of each 16-column period are lowered
	 * one pixel. The pattern shifts every 16 ms, and fDirection false draws the columns leftward
	 * from x + w.
	 */
	public void drawFlag( int x, int y, int w, int h, int nFlag, boolean fDirection ) {
		int cLight = _rgbHeroFlag[nFlag];
		
		int r = (cLight & 0xff0000)>>16;
		int g = (cLight & 0x00ff00)>>8;
		int b = (cLight & 0x0000ff);
		
		int d = 16 - Math.abs( (int)SystemClock.uptimeMillis()>>4 & 15);
		
		for(int i=0; i<w; i++) {
			int df;
			d &= 0xf;
			int dc = (d & 0x8) != 0 ? 16-d : d;
			df = (d & 0x8) != 0 ? 0:1;
			int mr, mg, mb;
			mr = r-((r*dc)>>5);
			mg = g-((g*dc)>>5);
			mb = b-((b*dc)>>5);
			this.setColor( (mr << 16) | (mg << 8) | mb );
			d++;
			if( fDirection ) {
				drawLine( x+i, y+df, x+i, y+df+h );
			}
			else {
				drawLine( x+w-i, y+df, x+w-i, y+df+h );
			}
		}
	}
	
	/**
	 * Each column blends cLight toward cDark by dc / 8, with dc going 0..8..1 over 16 columns, so
	 * dc 8 is pure cDark. For red 200 to 40 at dc 4: 200 + (-640 >> 3) = 120. The pattern shifts
	 * every 32 ms.
	 */
	public void drawHFlow( float x, float y, float w, float h, int cDark, int cLight )
	{
		int r = (cLight & 0xff0000)>>16;
		int g = (cLight & 0x00ff00)>>8;
		int b = (cLight & 0x0000ff);
		
		int r2 = (cDark & 0xff0000)>>16;
		int g2 = (cDark & 0x00ff00)>>8;
		int b2 = (cDark & 0x0000ff);
		
		int d = 16 - Math.abs((int)SystemClock.uptimeMillis()>>5 & 0xf);
		
		for(int i=0; i<w; i++) {
			d &= 0xf;
			int dc = (d & 0x8) != 0 ? 16-d : d;
			int mr, mg, mb;
			mr = r+((r2-r)*dc>>3);
			mg = g+((g2-g)*dc>>3);
			mb = b+((b2-b)*dc>>3);
			this.setColor( (mr << 16) | (mg << 8) | mb );
			d++;
			drawLine( i+x, y, i+x, y+h );
		}
	}
	
	/**
	 * Same blending as drawHFlow, per row. A negative h is flipped so rows cover y + h up to y.
	 */
	public void drawVFlow( int x, int y, int w, int h, int cDark, int cLight )
	{
		int r = (cLight & 0xff0000)>>16;
		int g = (cLight & 0x00ff00)>>8;
		int b = (cLight & 0x0000ff);
		
		int r2 = (cDark & 0xff0000)>>16;
		int g2 = (cDark & 0x00ff00)>>8;
		int b2 = (cDark & 0x0000ff);
		
		int d = 16 - Math.abs((int)SystemClock.uptimeMillis()>>5 & 0xf);
		
		if( h < 0 ) {
			y += h;
			h = -h;
		}
		
		for(int i=0; i<h; i++) {
			d &= 0xf;
			int dc = (d & 0x8) != 0 ? 16-d : d;
			int mr, mg, mb;
			mr = r+((r2-r)*dc>>3);
			mg = g+((g2-g)*dc>>3);
			mb = b+((b2-b)*dc>>3);
			this.setColor( (mr << 16) | (mg << 8) | mb );
			d++;
			drawLine( x, y+i, x+w, y+i );
		}
	}
	
	public void drawArcFlow( int x, int y, int w, int h, int cColor, int eColor ) {
		// d counts 45-degree steps, advancing every 64 ms.
		int d = (int)(SystemClock.uptimeMillis()>>6 & 63) * 45;
		
		int r = (cColor & 0x00ff0000) >> 16;
		int g = (cColor & 0x0000ff00) >> 8;
		int b = (cColor & 0x000000ff);
		int r2 = (eColor & 0x00ff0000) >> 16;
		int g2 = (eColor & 0x0000ff00) >> 8;
		int b2 = (eColor & 0x000000ff);
		
		int mr, mg, mb;
		int nP = 8;
		// Eight 45-degree wedges fill the whole ellipse. Wedge j gets color j / 8 of the way
		// toward eColor, so the last stops at 7/8, and its start is 360 - (d + j * 45) % 360: with
		// d 45, wedge 0 starts at 315. setColor keeps the current alpha.
		for( int j=0; j<nP; j++ ) {
			mr = r + (r2 - r)*j/nP;
			mg = g + (g2 - g)*j/nP;
			mb = b + (b2 - b)*j/nP;
			
			setColor((mr<<16) + (mg<<8) + mb);
			this.fillArc( x, y, w, h, 360-Math.abs((d+j*45)%360), 45 );
		}
	}
	
	public Image pause( Graphics g, int xOrg, int yOrg, int w, int h ) 
	{
		// Snapshot of g's region through getImage.
		return g.getImage( xOrg, yOrg, w, h );
	}
	
	/**
	 * Eight base colors for drawFlag, with a zero top byte because setColor supplies the alpha.
	 */
	int _rgbHeroFlag[] = {
	 0x00BF0000, 0x0000BF00, 0x000000BF, 0x00BFBF00, 
	 0x00FF961B, 0x00BF00BF, 0x00BFBFBF, 0x004F4F4F
	};
	
	/**
	 * Pads on the left with zeros up to FL characters: 7 with FL 3 gives "007". Strings already FL
	 * characters or longer come back unchanged.
	 */
	public static String FLString(int n, int FL)
	{
		String strN = Integer.toString(n);
		int nL = strN.length(); 
		if( nL < FL ) {
			for( int i=0, end=FL - nL; i < end; i++)
				strN =  "0" + strN;
		}
		return new String(strN);
	}
}
