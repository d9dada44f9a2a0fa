/*
 * Renders a scene of an MSTextFile as a scrollable, styled text view whose inline &-delimited tags
 * switch colors, move the pen, draw images, boxes and lines, embed child controls and lay out
 * clickable menu buttons. setScene loads the scene, counts or rewraps its lines, sizes the
 * CtrlScrollBar child and rebuilds one CtrlButton child per menu tag. _paint then replays the
 * scene from _FilePos on every repaint, offset by the scroll position. Pointer events drag the
 * scroll bar, and a button click records its menu index in nSelect.
 */
package velnerel.lib;

import android.graphics.Paint;
import android.text.TextPaint;

import java.util.Calendar;

public class CtrlRichTextBox extends CtrlBase
{
	boolean bMenuRotate = true, bPageScroll = true;
	public boolean bAnyKeyAsFire = false;
	int nFntSize = defkey.FONT_SIZE;
	public int rgbBackground = 0xff000000;
	private Paint fnt_paint = null;
	/**
	 * Recomputed by setFontSize as font size plus 3, e.g. size 12 gives 15; every vertical
	 * position and scroll step is a multiple of it.
	 */
	public int LINE_HEIGHT = 13;
	/**
	 * Vertical scroll bar; its content size is nTotalLine * LINE_HEIGHT pixels and its position is
	 * subtracted from the first line's y in OnPaint.
	 */
	public CtrlScrollBar scroll = new CtrlScrollBar (true, 0xff942b);
	int nFGColor = 0xffffff;
	int nBGColor = 0;
	/**
	 * Shared by every menu button; subtracting BTN_ID turns a button ID back into its menu index,
	 * e.g. ID 0x1000002 selects menu 2.
	 */
	CtrlButton.ClickHandler eventHandler = new CtrlButton.ClickHandler()
	{
		@Override
		public void onClick (CtrlBase ctrl)
		{
			OnSelChange(ctrl.id - BTN_ID);
		}
	};	
	
	/**
	 * Menu buttons get IDs BTN_ID + n and &X<n>& embedded controls are looked up as CTRL_ID + n,
	 * so both kinds of child can be found by index.
	 */
	public static final int BTN_ID = 0x1000000;
	public static final int CTRL_ID = 0x2000000;
	// palette used by the &F<n>& and &B<n>& tags
	static final int[] registerdColor = new int[] {0,  0x7f,     0x7f00,   0x7f0000, 0xff8000, 0x007f7f, 0x7f007f, 0x3f3f3f,
	                                               0xa0a0a0, 0x0000ff, 0x2aba60, 0xff0000, 0xffff00, 0xa0f3, 0xff00ff,0xffffff,
	                                               };
	/**
	 * nMaxMenu is the highest menu index built by countMenu, -1 when the scene has none; hideMenus
	 * walks 0..nMaxMenu inclusive.
	 */
	int nLastSelect = 0, nMaxMenu = -1;
	int nLinePerPage;
	public CtrlRichTextBox (int x, int y, int w, int h, boolean bAutoLineFeed)
	{
		addChild(scroll);
		setFontSize (defkey.FONT_SIZE);
		txt = new MSTextFile();
		txt.create();
		this.bAutoLineFeed = bAutoLineFeed;
		// nLinePerPage is computed again after setBounds because setFontSize ran before the bounds
		// were set.
		setBounds (x, y, w, h);
		nLinePerPage = h / LINE_HEIGHT;
	}
	MSTextFile txt;
	public CtrlRichTextBox (MSTextFile txt, int nScene, int x, int y, int w, int h, boolean bAutoLineFeed)
	{
		addChild(scroll);
		setFontSize (defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		// Bounds are set before setNewText so the line wrapping done in setScene uses the final
		// width and height.
		setBounds (x, y, w, h);
		setNewText (txt, nScene);
	}
	public CtrlRichTextBox (boolean bAutoLineFeed)
	{
		addChild(scroll);
		setFontSize (defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		txt = new MSTextFile();
		txt.create();
	}
	public CtrlRichTextBox (boolean bAutoLineFeed, int nDefaultWidth)
	{
		addChild(scroll);
		setFontSize (defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		txt = new MSTextFile();
		txt.create();
		// Sets width directly instead of calling setBounds, so no layout pass runs here.
		width = nDefaultWidth;		
	}
	/**
	 * With text present, the scene is reread and rewrapped because line count and wrapping depend
	 * on the new LINE_HEIGHT and glyph widths.
	 */
	public CtrlRichTextBox setFontSize (int nFntSize)
	{
		this.nFntSize = nFntSize;
		if (fnt_paint == null) {
			fnt_paint = new TextPaint (Paint.ANTI_ALIAS_FLAG);
		}
		fnt_paint.setStyle(Paint.Style.FILL);
		fnt_paint.setSubpixelText(true);
		fnt_paint.setTextSize (nFntSize);
		fnt_paint.setStrokeWidth(1);
		LINE_HEIGHT = nFntSize + 3;
		nLinePerPage = (int) Math.ceil(height / LINE_HEIGHT);
		if (txt != null)
		{
			setScene (nScene, true);
			recalcLayout();
		}
		return this;
	}
	public CtrlRichTextBox setDefaultColor (int f, int b)
	{
		nFGColor = f;
		nBGColor = b;
		return this;
	}
	
	public CtrlBase setBounds (int x, int y, int w, int h)
	{
		// Integer division drops a partial line, e.g. h 100 with LINE_HEIGHT 15 gives 6.
		nLinePerPage = h / LINE_HEIGHT;
		super.setBounds (x, y, w, h);
		recalcLayout();
		return this;
	}
	@Override
	public float getActualHeight()
	{
		// Full content height, e.g. 20 lines at 15 px give 300.
		return nTotalLine * LINE_HEIGHT;
	}
	/**
	 * Grows the view to fit every line plus a 4 px margin, so view and content sizes match and
	 * nothing scrolls; e.g. 10 lines at 15 px give 154.
	 */
	public void AutoExpandHeight()
	{
		height = nTotalLine * LINE_HEIGHT + 4;
		nLinePerPage = (int) Math.ceil(height / LINE_HEIGHT);
		scroll.height = height;
		scroll.setScrollInfo (height, height, LINE_HEIGHT);
	}
	public void setNewText (MSTextFile txt, int nScene)
	{
		this.txt = txt;		
		setScene (nScene, true);
	}
	public void return2Top()
	{
		scroll.AutoScrollTo(0);
		// Also moves the selection back to the first menu button.
		nSelect = 0;
	}
	public void move2End()
	{
		scroll.AutoScrollTo(nTotalLine * LINE_HEIGHT);
	}
	int nScene, nTotalLine;
	boolean bAutoLineFeed;
	/**
	 * Passing -1 with bReSeek is how addString redisplays appended text.
	 */
	public synchronized void setScene (int nScene, boolean bReSeek)
	{
		this.nScene = nScene;		
		if (bReSeek)
			txt.readScene(nScene);
		// Counting and wrapping may move txt.nFilePos; the scene start is saved here and restored
		// below so painting and menu scans begin there.
		_FilePos = txt.nFilePos;
		nTotalLine = txt.countLine(txt.nFilePos);
		if (bAutoLineFeed)	
			nTotalLine = txt.doAutoLineFeed(fnt_paint, (int)width, LINE_HEIGHT, (int) height, true, true);			
		txt.nFilePos = _FilePos;
		scroll.setScrollInfo (height, nTotalLine * LINE_HEIGHT, LINE_HEIGHT);
		scroll.setScrollPos (0);
		nSelect = 0;
		scroll.next = null;
		// Rebuilds the menu buttons for the new scene; it must follow the _FilePos update because
		// countMenu scans from it.
		nMaxMenu = countMenu();
		invalidate();		
	}
	@Override
	public String toString()
	{
		// Removes each &...& pair, e.g. "&F3&Hi&F99&" becomes "Hi"; an unmatched trailing '&'
		// stays.
		StringBuffer sb = new StringBuffer (txt.readWholeSceneText());		
		int pos, npos;
		while ((pos = sb.indexOf("&")) >= 0)
		{
			npos = sb.indexOf("&", pos + 1);
			if (npos < 0)
				break;
			sb.delete(pos, npos + 1);
		}
		return sb.toString();
	}
	/**
	 * Replaces the scene's raw text range fromPos..endPos with its %-expanded form, then calls
	 * setScene without reseeking so the positions stay on the replaced text.
	 */
	public synchronized void setNewText (MSTextFile txt, int nScene, int argc[], String args[])
	{
		this.txt = txt;
		txt.readScene (nScene);
		int fromPos = txt.nFilePos, endPos;
		_FilePos = fromPos;
		String strScene = txt.readWholeSceneText();
		endPos = txt.nFilePos;
		
		txt.replace (makeString(strScene, argc, args), fromPos, endPos);
		txt.nFilePos = fromPos;
		setScene (nScene, false);
	}
	public synchronized void addString (String strAdd)
	{
		// Moving the read position to the end of the text makes the new string go after the
		// existing text.
		txt.nFilePos = txt.nTotalChar;
		addString(strAdd, 0);
	}
	@Override
	public CtrlBase setText (String strTitle)
	{
		clear();
		addString(strTitle, 0);
		return this;
	}
	public synchronized void addString (String strAdd, int nLimitLine)
	{
		txt.setText(strAdd, true);
		// Drops the oldest lines once over the limit, e.g. 105 lines with a limit of 100 removes
		// 5.
		if (nLimitLine > 0)
		{
			int nLine = txt.countLine(0);
			if (nLine > nLimitLine)
			{
				txt.removeLine(nLine - nLimitLine);
			}
		}
		setScene (-1, true);
	}
	public void clear()
	{
		txt.clear();
		// Painting and menu scans restart from the start of the text.
		_FilePos = 0;
	}
	/**
	 * Turns '<' and '>' into the &,& and &.& escapes that _paint draws back as '<' and '>',
	 * because a raw '<' ends the scans in countMenu and getNextXControlID; e.g. "a<b" becomes
	 * "a&,&b". '&' passes through unchanged.
	 */
	static public String makeSafeString (String strLine)
	{
		int nLen = strLine.length();
		String strRtn = "";
		
		for (int i = 0; i < nLen; i++) {
			char c = strLine.charAt(i);
			switch (c)
			{
				case '&': default:
					strRtn += c; break;
				case '<':
					strRtn += "&,&"; break;
				case '>':
					strRtn += "&.&"; break;
			}
		}
		return strRtn;
	}
	/**
	 * Expands %-tags: %d<n>% inserts argc[n], %s<n>% inserts args[n], %% gives '%', %E picks one
	 * of two characters, %T inserts the time. E.g. "HP %d0%" with argc {42} gives "HP 42"; an
	 * index out of range inserts nothing.
	 */
	static public String makeString (String strLine, int argc[], String args[])
	{
		int nLen = strLine.length();
		char c;
		String strRtn = "";
		
		for (int i = 0; i < nLen; i++) {
			c = strLine.charAt (i);
			if (c == '%') {
				// A lone '%' (also one at the end) is copied and the loop continues at the next
				// character; the other cases jump to the next '%' after the tag, so "%d3%" consumes
				// the whole tag up to its closing '%'.
				switch (i + 1 < nLen ? strLine.charAt(i+1) : 0) {
					default:
						strRtn += '%'; continue;
					case '%':
						strRtn += '%'; break;
					case 'd':
						int j = pickNumber (strLine, i + 2);
						if (argc != null && argc.length > j)
							strRtn += argc[j];
						break;
					case 's': 
						j = pickNumber(strLine, i + 2);
						if (args != null && args.length > j && args[j] != null)
							strRtn += args[j];
						break;
					case 'E':
						// pick the particle depending on whether the last Hangul syllable has a final consonant
						if ((strRtn.charAt(strRtn.length() - 1) - 0xac00) % 28 > 0)
						{
							// With a final consonant the character right after 'E' is used,
							// otherwise the one after it, unless that is the closing '%'.
							strRtn += strLine.charAt(i + 2);
						}
						else
						if ((c = strLine.charAt (i+3)) != '%')
							strRtn += c;
						break;
					case 'T':
						Calendar cal = Calendar.getInstance();
						// 12-hour clock with Korean AM/PM words and zero-padded fields, e.g. 9:05
						// gives "09:05"; Calendar.HOUR gives 0 at twelve, so that hour shows as
						// "00".
						strRtn += ((cal.get (Calendar.AM_PM) == Calendar.AM) ? "오전" : "오후") + " ";
						int hour = cal.get(Calendar.HOUR);
						strRtn += (hour < 10) ? "0" + hour + ":" : hour + ":";
						int min = cal.get(Calendar.MINUTE);
						strRtn += (min < 10) ? "0" + min : min;
						break;
				}
				i = strLine.indexOf('%', i + 1);				
			}
			else
				strRtn += c;
		}
		return strRtn;
	}
	/**
	 * Reads decimal digits from nPos up to the first non-digit or the end of the string, which the
	 * caught exception handles. A '-' read before any nonzero digit negates the result, e.g.
	 * "-12&" gives -12, "3a" gives 3 and no digits give 0.
	 */
	public static int pickNumber (String strText, int nPos)
	{
		char c;
		int nNumber = 0;
		int plus = 1;
		try
		{
			do {
				c = strText.charAt (nPos++);
				if (nNumber == 0 && c == '-') {
					plus = -1;
					continue;
				}
				if (c < '0' || c > '9')					
					break;
				nNumber *= 10;
				nNumber += (c - '0');
			} while (true);
		}
		catch (IndexOutOfBoundsException e) {			
		}
		return nNumber * plus;
		
	}
	/**
	 * Parses hex from nPos up to the next '&', e.g. "ff8000&" gives 0xff8000; with no '&' the
	 * substring call throws and 0 is returned.
	 */
	public static int pickHexNumber (String strText, int nPos)
	{
		int i = 0;
		int nEPos = strText.indexOf('&', nPos);
		try
		{
			i = Integer.parseInt(strText.substring(nPos, nEPos), 16);
		}
		catch (IndexOutOfBoundsException e) {			
		}
		return i;
	}
	/**
	 * Returns the trimmed text from pos up to the next '&' or newline or the end, e.g. " ab&"
	 * gives "ab".
	 */
	public static String pickString (String sz, int pos)
	{		
		int s = pos, e = sz.length();
		char ch;		
		do {
			ch = sz.charAt (pos);
			if (ch == '&' || ch == '\n')
				break;
			if (++pos >= e)
				break;
		} while (true);
		return sz.substring(s, pos).trim();
	}
	/**
	 * Measures only the text before the first '&', '<' or newline; used to size menu button
	 * titles.
	 */
	float _getPixelWidth (String str)
	{
		int i;
		char c;
		i = 0;				
		for (; i < str.length(); i++) {
			c = str.charAt (i);
			if (c == '&' || c == '<' || c == '\n')
				break;
		}
		return GameView.mGameCanvas.getStringPixelLength(str.substring (0, i));
	}
	public static float getLinePixelWidth (String str, int pos, boolean bEscaped)
	{
		return getLinePixelWidth (GameView.mGameCanvas, str, pos, str.length(), bEscaped);
	}
	/**
	 * Each '&' toggles between text and tag. Tags that reposition the pen (e, t, C, S, c) end the
	 * measurement; the escapes &&, &,& and &.& add the width of one '&'; &|& adds the 2 px _paint
	 * advances; &s<n>& adds n. Text stops at a newline. Callers starting just inside a tag pass
	 * bEscaped true so its closing '&' switches back to text, e.g. "&C&Title" measured from after
	 * "C" counts "Title".
	 */
	public static float getLinePixelWidth (Graphics g, String str, int pos1, int pos2, boolean bEscaped)
	{
		float dx = 0;
		char ch;		
		for (int i = pos1; i < pos2; i++) {
			if ((ch = str.charAt (i)) == '&') {
				bEscaped = !bEscaped;
				if (bEscaped)
				{					
					switch (str.charAt (i + 1)) {
						default:
							break;
						case 'e': case 't':  case 'C': case 'S':  case 'c':
							return dx;
						case '&': case ',': case '.':
							dx += g.getCharPixelLength (ch);
							break;
						case '|':
							dx += 2;
							break;
						case 's':
							dx += pickNumber(str, i + 2);
							break;
					}
				}				
			}
			else
			if (!bEscaped)
			{
				if (ch == '\n')
					return dx;
				dx += g.getCharPixelLength (ch);				
			}
		}
		return dx;
	}
	/**
	 * Enabled bars use imgCommon frames t, t+1 and t+2 for left end, tiled middle (every 10 px
	 * inside a clip) and right end; selection shifts t by 3. Disabled bars are a grey rounded
	 * rectangle, outlined black when selected.
	 */
	static public void drawBar (Graphics g, int x, int y, int w, boolean bSelect, boolean bEnable)
	{
		int d;
		if (bEnable) {
			int t = bSelect ? 3 : 0;
			png.drawGeneralImage(g, "imgCommon", t, x, y, 20);
			png.drawGeneralImage(g, "imgCommon", t + 2, x + w, y, 24);			
			
			g.reserveClip();
			g.clipRect (x + 4, y, w - 10, 22);
			for (d = 4; d < w - 6; d += 10)
			{
				png.drawGeneralImage(g, "imgCommon", t + 1, x + d, y, 20);			
			}
			g.recoverClip();
		}
		else {
			g.setColor(0x00D0D0D0);
			g.fillRoundRect (x, y, w - 2, 20);
			g.setColor (bSelect ? 0 : 0x00a0a0a0);
			g.drawRoundRect (x, y, w - 2, 20);
			g.setColor (0x00D0D0D0);
		}		
	}
	/**
	 * Leaves the current color set to the fill color, 0xff942b when selected and 0 otherwise.
	 */
	static public void drawiBar (Graphics g, int x, int y, int w, int h, boolean bSelect)
	{
		int i = bSelect ? 0xff942b : 0; 
		g.fillTitleRect (x + 2, y + 1, w - 4,  h - 2, i);
		g.setColor (0);
		g.drawRoundRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor (i);
	}
	/**
	 * Draws one line handling only the color tags and the && escape, and returns the total advance
	 * in pixels; colors changed by tags are not reset afterwards.
	 */
	static public float drawColorString (Graphics g, String strLine, float x, float y)
	{
		int e = 0, nNext;
		int s = 0;
		int nC;
		float dx = 0;
		char c;
		int nLastFGColor = g.getFontFgColor();
		int nLastBGColor = g.getFontBgColor();
		
		do {
			if ((s = strLine.indexOf('&', s)) == -1) {
				if (e == 0)
					dx += g.drawString(strLine, x + dx, y + 10, 134);
				else
					dx += g.drawString(strLine.substring (e), x + dx, y + 10, 134);
				break;
			}
			if (s > 0)
				dx += g.drawString(strLine.substring (e, s), x + dx, y + 10, 134);
			c = strLine.charAt (s + 1);
			switch (c) {
				case 'F':
				{
					nC = pickNumber (strLine, s + 2);
					// Indexes above 15 restore the color that was current on entry.
					if (nC > 15)
						g.setFontFgColor(nLastFGColor);
					else
						g.setFontFgColor(registerdColor[nC]);
					break;
				}
				case 'B':
				{
					nC = pickNumber (strLine, s + 2);
					if (nC > 15)
						g.setFontBgColor(nLastBGColor);
					else
					if (nC < 0)
						g.setFontBgColor(nC);
					else
						g.setFontBgColor(registerdColor[nC]);			
					break;
				}
				case 'f':
				{
					nC = pickHexNumber(strLine, s + 2);
					g.setFontFgColor(nC);
					break;
				}
				case 'b':
				{
					nC = pickHexNumber(strLine, s + 2);
					g.setFontBgColor(nC);			
					break;
				}
				case '&':
					dx += g.drawString("&", x + dx, y + 10, 6);
					break;
				default:
					break;
			}
			// Jumps to the tag's closing '&'; without one, scanning resumes just after the opening
			// '&'.
			if ((nNext = strLine.indexOf('&', s + 1)) == -1) {
				nNext = s;
			}
			s = nNext + 1;			
			e = s;
		} while (true);
		return dx;
	}
	int _FilePos;
	@Override
	public void OnPaint (Graphics g)
	{
		float _fs = g.getFontSize();
		if (_fs != nFntSize)
			g.setFontSize(nFntSize);
		g.setFontColor(nFGColor, nBGColor);
		// Content is drawn from y equal to minus the scroll offset, so scrolling shifts every line
		// up.
		_paint (g, (int) -scroll.getScrollPosMotion());
		if (_fs != nFntSize)
			g.setFontSize(_fs);
	}
	/**
	 * Draws lines from _FilePos until y passes the view height or the text ends. dx is the pen
	 * offset inside the current line, xIndent/yIndent describe a left block (from &h&, &v&, &V& or
	 * an image) that text flows beside, and nMenu counts menu tags in the same order countMenu
	 * used to create buttons.
	 */
	public void _paint (Graphics g, int y1)
	{
		int s = 0, e = 0;
		float dx = 0;
		int nNext, xIndent, nC, nLastFGColor, nLastBGColor, nMenu, dh, yIndent;
		char c;
		int nMenuType = 0;
		Image imgTest;
		String strLine;
		if (nSelect == -1) nSelect = 0;
		nLastFGColor = g.getFontFgColor();
		nLastBGColor = g.getFontBgColor();
		
		// Every button is hidden first; only menu tags reached in this pass draw theirs again.
		hideMenus();		
		
		if (nBGColor >= 0) {
			g.setReplaceMode();
			g.setColorA (rgbBackground);
			g.fillRect (0, 0, width, height);
			g.resetMode();
			g.setAlpha(255);
		}
		txt.nFilePos = _FilePos;
		nMenu = 0;
		xIndent = yIndent = 0;
		dh = LINE_HEIGHT / 2;
		while (y1 < height)
		{
			s = e = 0; dx = 0;
			dh = LINE_HEIGHT / 2;
			strLine = txt.readNextLine();						
			if (strLine == null)
				break;
			
			// Each line uses up LINE_HEIGHT of the block; once less than a line remains, text
			// returns to the left margin, e.g. yIndent 40 at 15 px goes 25, 10, then resets.
			if (yIndent <= LINE_HEIGHT)
				xIndent = yIndent = 0;
			else
				yIndent -= LINE_HEIGHT;
			
			// each &tag& switches drawing state; text between tags is drawn as is
			do {
				if ((s = strLine.indexOf('&', s)) == -1) {
					if (e == 0)
						g.drawString(strLine, xIndent + dx, y1 + dh, 6);
					else
						g.drawString(strLine.substring (e), xIndent + dx, y1 + dh, 6);					
					y1 += LINE_HEIGHT;
					break;
				}
				if (s > 0) {
					// Text runs lying wholly above the view are skipped.
					if (e < s && y1 > -LINE_HEIGHT)
						dx += g.drawString(strLine.substring (e, s), xIndent + dx, y1 + dh, 6);
				}
				switch ((c = strLine.charAt (s + 1))) {
					case 'F':
					{						
						nC = pickNumber (strLine, s + 2);
						if (nC > 15)
							g.setFontFgColor(nLastFGColor);
						else
							g.setFontFgColor(registerdColor[nC]);						
						break;
					}
					case 'B':
					{
						nC = pickNumber (strLine, s + 2);
						if (nC > 15)
							g.setFontBgColor(nLastBGColor);
						else
						if (nC < 0)
							g.setFontBgColor(nC);
						else
							g.setFontBgColor(registerdColor[nC]);			
						break;
					}
					case 'f':
					{
						nC = pickHexNumber(strLine, s + 2);
						g.setFontFgColor(nC);
						break;
					}
					case 'b':
					{
						nC = pickHexNumber(strLine, s + 2);
						g.setFontBgColor(nC);			
						break;
					}
					case 'S':
					{
						nC = pickNumber (strLine, s + 2);
						// &S<n>& moves the pen to absolute x n; the indent is subtracted because
						// it is added back on drawing.
						dx = nC - xIndent;
						break;
					}
					case 'C':
					{
						float fC = getLinePixelWidth (strLine, s + 2, true);
						// &C& centers the rest of the line in the view; &c<n>& below centers it
						// around x n.
						dx = (width - fC) / 2 - xIndent;
						break;
					}
					case 'c':
					{
						nC = pickNumber (strLine, s + 2);
						dx = (float) nC - getLinePixelWidth (strLine, s + 2, true) / 2.0f - xIndent;
						break;
					}
					case 'E':
						// Right-aligns n full-width characters against the right edge.
						dx = width - pickNumber (strLine, s + 2) * g.HANFONT_WIDTH - xIndent;
						break;
					case 'L':
						nC = pickNumber (strLine, s + 2);
						g.setColor(g.getFontBgColor());
						// Zero or negative width fills to the view width.
						g.fillRect((int)dx + xIndent, y1, nC <= 0 ? width : nC, LINE_HEIGHT);
						break;
					case '_':
						nC = pickNumber (strLine, s + 2);
						g.setColor (g.getFontFgColor());
						// Underline at the bottom of the line, n characters long or the view width
						// when n is 0 or less.
						g.drawLine((int)dx + xIndent, LINE_HEIGHT + y1, nC <= 0 ? width : g.HANFONT_WIDTH * nC, LINE_HEIGHT + y1);
						break;
					case '|':						
						g.setColor (g.getFontFgColor());
						g.drawLine((int)dx + xIndent, y1, (int)dx + xIndent, LINE_HEIGHT + y1 - 1);
						// Matches the 2 px that getLinePixelWidth counts for &|&.
						dx += 2;
						break;
					case 'X':
						nC = pickNumber (strLine, s + 2);
						CtrlBase ctrl = getChildByID(CTRL_ID + nC);
						
						if (ctrl != null) {
							if (ctrl.width == 0)
							{
								// A control with no width yet is stretched over the remaining line
								// width.
								ctrl.setBounds(0, 0, width - (int)dx - xIndent, ctrl.height);
							}
							ctrl.bVisible = ctrl.OnEmbededDraw(g, (int) dx + xIndent, y1);
						}
						break;
					case 'g':
						nC = pickNumber (strLine, s + 2);
						// The tag number is split into two parts, e.g. 312 calls prepareImages(3,
						// 12).
						imgTest = png.prepareImages (nC / 100, nC % 100);							
						imgTest.ensureSize(xIndent, yIndent);
						if (y1 > -yIndent && xIndent > 0)
							g.drawImage(imgTest, xIndent / 2 + dx, yIndent / 2 + y1, 3);
						break;

					case 'G': case 'Z':
						nC = pickNumber (strLine, s + 2);
						
						imgTest = png.prepareImages (nC / 100, nC % 100);
						
						if (c == 'Z')
							imgTest.zoom(0.5f, 0.5f);
						// Images lying wholly above the view are skipped.
						if (y1 > -imgTest.getHeight())
							g.drawImage(imgTest, xIndent + dx, y1, 20);
						break;
					case '&':
						dx += g.drawString("&", xIndent + dx, y1 + dh, 6);
						break;
					case '.':
						dx += g.drawString(">", xIndent + dx, y1 + dh, 6);
						break;
					case ',':
						dx += g.drawString("<", xIndent + dx, y1 + dh, 6);
						break;
					// menu tags share one layout; nMenuType tells them apart by how far they fell through
					case 'P':
						nMenuType++;
					case 'A':
						nMenuType++;
					case 'a':
						nMenuType++;
					case 'M':
						nMenuType++;
					case 'm':
						CtrlButton btn = (CtrlButton) getChildByID (BTN_ID + nMenu);
						// The tag's number becomes the button's default key; the title is the text
						// from the tag's closing '&' to the next '&' or the line end.
						btn.nDefaultKey = pickNumber(strLine, s + 2);
						s = strLine.indexOf('&', s + 1) + 1;
						e = strLine.indexOf('&', s);
						if (e < 0) e = strLine.length();							
						int bx = (int)dx + xIndent - 4, by = y1 - (int) ((float) LINE_HEIGHT * 0.25f);
						btn.height = (int) ((float) LINE_HEIGHT * 1.5f);
						btn.strTitle = strLine.substring(s, e);
						btn.width = (int) (_getPixelWidth (btn.strTitle) + 8.0f);
						switch (nMenuType)
						{
							// Type 2 widens the button by that number and pulls the pen back so
							// the title is then drawn as ordinary text under the button; the later
							// advance cancels the move.
							case 2:
								btn.width += btn.nDefaultKey;
								dx -= btn.width - 8;
								e = s;
								break;
							case 4:
								// Type 4 is a plain button that lowers the text baseline, then
								// shares type 3's two-line height spanning the rest of the line.
								btn.bPlain = true;
								dh = LINE_HEIGHT;
							case 3:
								btn.height = LINE_HEIGHT * 2;
								bx += 4;
								by = y1;
									btn.width = width - ((int)dx + xIndent);
								break;
						}
						// Plain buttons draw their title as normal text; others skip the title and
						// advance the pen past the button.
						if (btn.bPlain) {
							btn.strTitle = null;
							e = s;
						}
						else
							dx += btn.width - 8;
						
						s = e;
						btn.OnEmbededDraw (g, bx, by);
						nMenuType = 0;
						nMenu++;						
						// s already points past the title, so the common jump to the closing '&'
						// below must be skipped.
						continue;
					case 'Q':
						nC = Math.max(1, pickNumber (strLine, s + 2));
						// Below 10 the number is a height in lines at full remaining width;
						// otherwise tens give the width and the last digit the lines, e.g. 2003
						// gives a 200 px, 3-line box.
						if (nC < 10)
							g.drawPopupBox ((int) dx + xIndent, y1, (int) width - (int) dx - xIndent - 4, LINE_HEIGHT * nC - 1);
						else
							g.drawPopupBox ((int) dx + xIndent, y1, nC / 10, LINE_HEIGHT * (nC % 10)  - 1);
						break;
					case 'o':
						nC = Math.max(1, pickNumber (strLine, s + 2));
						g.setColor (g.getFontBgColor());
						if (nC < 10)
							g.fillRoundRect ((int) dx + xIndent, y1, width - xIndent - (int) dx, LINE_HEIGHT * nC - 1);
						else
							g.fillRoundRect ((int) dx + xIndent, y1, nC / 10, LINE_HEIGHT * (nC % 10)  - 1);
						break;
					case 'H':
						nC = pickNumber(strLine, s + 2);
						if (nC <= 0)
						{							
							nC = (int) (width - dx - xIndent);
							g.drawGradientHLine((int) dx + xIndent, y1, nC, 3, 0, 0xffffff, 1);						
						}
						else
							g.drawGradientHLine((int) dx + xIndent, y1, nC, 3, 0, 0xffffff, 1);
						break;
					case 'l':
						g.drawGradientVLine(0, LINE_HEIGHT / 2 + y1, width, 0, 0, 0xffffff);					
						break;
					case '-':
						g.drawGradientVLine((int) dx + xIndent, LINE_HEIGHT / 2 + y1, width - ((int) dx + xIndent), 0, 0, 0xffffff, 1);					
						break;
					case 's':

						nC = pickNumber (strLine, s + 2);
						// Zero jumps the pen to the right edge; otherwise it advances by n pixels.
						if (nC == 0)
							dx = width - 1 - xIndent;
						else
							dx += nC;						
						break;
					case 'e':
						nC = pickNumber (strLine, s + 2);
						// Places the pen n pixels left of the right edge.
						dx = width - nC - xIndent;
						break;
					case 'v':
						yIndent = pickNumber(strLine, s + 2);
						break;
					case 'h':
						xIndent = pickNumber(strLine, s + 2);
						break;
					case 'V':
						yIndent = pickNumber(strLine, s + 2);
						// Without a horizontal indent only a 4 px vertical line of height yIndent
						// is drawn; with one a box is drawn and text starts 4 px past it.
						if (xIndent == 0)
							g.drawGradientVLine((int) dx, y1, 4, yIndent, 0, 0xffffff, 1);						
						else
						{
							g.drawPopupBox ((int) dx, y1, xIndent, yIndent);
							xIndent += 4;
						}
						break;
					case 't':
						if (strLine.charAt(s + 2) == '&')
						{
							// &t& advances to the next tab stop every 4 full-width characters,
							// e.g. with width 12 and dx 30 the pen moves to 48; &t<n>& moves to
							// column n.
							dx = ((int) (dx / (4 * g.HANFONT_WIDTH)) + 1) * 4 * g.HANFONT_WIDTH;
						}
						else 
						{
							nC = pickNumber (strLine, s + 2);
							dx = g.HANFONT_WIDTH * nC;
						}
						break;					
				}
				if ((nNext = strLine.indexOf('&', s + 1)) == -1) {
					nNext = s;
				}
				s = nNext + 1;			
				e = s;
			} while (true);			
		}
		// Colors changed by tags are restored so the next paint starts from the same state.
		g.setFontColor(nLastFGColor, nLastBGColor);
	}
	private void hideMenus()
	{
		// Relies on countMenu having created buttons 0..nMaxMenu.
		for (int i= 0; i <= nMaxMenu; i++)
		{
			getChildByID(BTN_ID + i).bVisible = false;
		}
	}
	/**
	 * Replaces the previous buttons with n + 1 new ones whose IDs line up with the menu order
	 * _paint uses.
	 */
	private int countMenu()
	{
		int n = countMenu(txt.nTotalChar);
		removeChildren(BTN_ID, BTN_ID);
		for (int i = 0; i <= n; i++)
		{
			((CtrlButton)addChild(new CtrlButton())).registerClickHandler(eventHandler).setID(BTN_ID + i).setProperty(false, true);
		}
		return n;
	}	
	/**
	 * Scans from the scene start; '<' ends the scene. Each tag m, M, a, A or P counts, and the
	 * scan jumps to the tag's closing '&' so its body is not read as text. E.g. "&m1&Yes &m2&No<"
	 * returns 1, meaning two buttons.
	 */
	private int countMenu (int nEndPos)
	{
		int nMenu = -1, i;
		char ch;
		for (i = _FilePos; i < nEndPos; i++)
		{
			ch = txt.strText.charAt(i);
			switch (ch)
			{
				default:
					break;
				case '<':
					return nMenu;
				case '&':
					ch = txt.strText.charAt(i + 1);
					if (ch == 'm' || ch == 'M' || ch == 'a' || ch == 'A' || ch == 'P')
						nMenu++;
					if ((i = txt.strText.indexOf("&", i + 1)) < 0)
						return nMenu;
					break;
			}
		}
		return nMenu;
	}
	/**
	 * Resets the scan to the scene start; call getNextXControlID repeatedly afterwards until it
	 * returns 0.
	 */
	public int getFirstXControlID()
	{
		_xFP = _FilePos;
		return getNextXControlID();
	}
	int _xFP;
	/**
	 * Continues from _xFP and returns the number of the next &X<n>& tag, stopping with 0 at '<',
	 * at an unclosed tag or at the text end.
	 */
	public int getNextXControlID()
	{
		char ch;		
		int nID = 0, i = 0;
		
		while (_xFP < txt.nTotalChar) {
			switch (ch = txt.strText.charAt (_xFP))
			{
				case '&':
					if (txt.strText.charAt(_xFP + 1) == 'X')
						nID = pickNumber(txt.strText.toString(), _xFP + 2); 
					if ((_xFP = txt.strText.indexOf("&", _xFP + 1)) >= 0) {
						if (nID != 0)
						{
							_xFP++;
							return nID;
						}
					} 
					else
						return i;
					break;
				case '<':
					return i;
				default:
					break;
			}
			_xFP++;
		}
		return i;
	}
	public void enableMenu (int nIndex, boolean bEnable)
	{
		getChildByID(BTN_ID + nIndex).bDisabled = !bEnable;
	}
	public boolean OnSelChange (int nNewSelect)
	{
		nSelect = nNewSelect;
		invalidate();		
		return true;
	}
	@Override
	public boolean pointerPressed (int px, int py)
	{
		boolean consumed = true;
		
		// A touch inside the view makes it the drag anchor and grabs the scroll bar when the
		// content is taller than the view.
		if (inRect(px, py)) {
			GameView.setDraggingAnchor(this);
			if (scroll.isScrollNeed())
				scroll.hold(true, py);
			invalidate();
		}
		else consumed = false;
		
		return consumed;
	}
	@Override
	public boolean pointerDragged (int px, int py)
	{
		boolean consumed;
		
		// Only the control that took the press scrolls while dragging.
		if (GameView.IsDragging(this))
		{			
			if (scroll.isScrollNeed())
				scroll.setScrollPosMotion(py);
			invalidate();
			consumed = true;
		}
		else
			consumed = false;
		
		return consumed;
	}
	@Override
	public boolean pointerReleased (int px, int py)
	{
		boolean consumed = false;
		if (GameView.IsDragging(this))
		{
			// Releasing the anchor ends the drag.
			GameView.setDraggingAnchor(null);
			if (scroll.isScrollNeed())
				scroll.hold(false, py);
			invalidate();
			consumed = true;
		}
		return consumed;
	}
}
