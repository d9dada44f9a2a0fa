/*
 * Paints a panel in one of four modes, chosen by which of idMSR, imgStatic and strTitle are set.
 * With none of them set, it draws a half-transparent black overlay. With idMSR set, it draws an
 * indexed resource image stretched over the bounds. With only imgStatic set, it draws that image
 * forced to the bounds. With a title, it draws centred text, shifted right of imgStatic when one
 * is present.
 */
package velnerel.lib;

public class CtrlStatic extends CtrlBase 
{
	public int rgbBase = 0;
	public int rgbFont = 0xffffff;
	public int nFntSize = defkey.FONT_SIZE;
	private int idMSR = 0;
	private int nImageIndex = 0;
	public Image imgStatic;
	public CtrlStatic() 
	{
	}
	public CtrlStatic(int id, int index)
	{
		idMSR = id;
		nImageIndex = index;
	}
	public CtrlStatic(Image img, String str)
	{
		imgStatic = img;
		strTitle = str;
	}
	public CtrlStatic setProperty(int fnt, int base, int size)
	{
		rgbFont = fnt;
		rgbBase = base;
		nFntSize = size;
		
		return this;
	}
	@Override
	public boolean onInput(int key, int x, int y) {
		// A panel with nothing to show returns true itself instead of passing the event on to the
		// base class.
		return (idMSR == 0 && imgStatic == null && strTitle == null) ? true : super.onInput(key, x, y);
	}
	@Override
	public void OnPaint(Graphics g) 
	{
		int nFntBG = -1;
		if ( idMSR == 0 && imgStatic == null && strTitle == null)
		{
			g.setColorA(0x80000000);
			g.fillRect(0, 0, width, height);
			g.setAlpha(0xff);	
			return;
		}
		if ( !bTransparent )
		{
			// An all-ones base colour selects clear mode, so the rectangle is erased rather than
			// filled with a rounded shape in rgbBase.
			if ( rgbBase == 0xffffffff )
			{
				g.setClearMode();
				g.fillRect(0, 0, width, height);
				g.resetMode();
			}
			else
			{
				g.setColor(rgbBase);
				g.fillRoundRect(0, 0, width, height);
			}
		}
		else
		{
			// nFntBG stays -1 for opaque panels and becomes -7 for transparent ones; a disabled
			// panel uses -3 instead of either.
			nFntBG = -7;
		}
		if ( idMSR != 0 )
		{
			png.drawGeneralImage(g, idMSR, nImageIndex, 0, 0, width, height, 20);
		}
		else if (strTitle == null)
		{
			if (imgStatic != null)
			{
				imgStatic.forceSize(width, height);
				g.drawImage(imgStatic, 0, 0, 20);
			}
		}
		else
		{
			float nw = width;
			float sx = 0;
			if ( imgStatic != null )
			{
				imgStatic.ensureSize(width, height);
				g.drawImage(imgStatic, 0, 0, 20);
				sx = imgStatic.width;
				nw -= sx;
			}
			g.setFontSize(nFntSize);
			g.setFontColor(rgbFont, bDisabled ? -3 : nFntBG);
			int pos = strTitle.indexOf('\n');
			if ( pos >= 0 )
			{
				int opos = 0;
				float _y = height / 2;
				
				// This loop counts the lines and leaves pos at -1, so the do loop below restarts
				// its search at index 0. For "a\nb" it finds 2 lines, draws "a" half the text
				// block above centre, then draws "b" one FNT_HEIGHT lower.
				int nLine = 1;
				while ( pos >= 0 )
				{
					pos = strTitle.indexOf('\n', pos+1);
					nLine++;
				}
				
				_y -= (float)((g.FNT_HEIGHT * (nLine)) / 2);
				do 
				{
					pos = strTitle.indexOf('\n', pos+1);
					if( pos == -1 ) 
						g.drawString(strTitle.substring(opos), nw/2 + sx, _y, 17);
					else
						g.drawString(strTitle.substring(opos, pos), nw/2 + sx, _y, 17);
					opos = pos + 1;
					_y += (float)g.FNT_HEIGHT;
				} while ( pos >= 0);
			}
			else
				g.drawString(strTitle, nw/2 + sx, height/2, 3);
			// Puts the default size back so later drawing does not keep this panel's nFntSize.
			g.setFontSize(defkey.FONT_SIZE);
		}
	}
}
