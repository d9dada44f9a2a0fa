/*
 * Holds a text buffer, loaded from assets or a stream or set directly, and a cursor nFilePos that
 * the parsing methods read and move. The text is split into scenes. Each begins with '<', a number
 * and optional '+' parameters, as in "<12+3+-5>", followed by lines up to the next '<'. readScene
 * finds a scene and leaves the cursor on its first text line, with the parameters in arg.
 * readNextLine, readWholeSceneText and doAutoLineFeed then work forward from the cursor. create or
 * a read must run before any method that touches strText.
 */
package velnerel.lib;

import android.graphics.Paint;
import android.util.Log;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class MSTextFile{
	public static final int TYPE_DLG=0;//txtDlg/
	public static final int TYPE_MISC=1;//txtMisc/
	public static final int TYPE_TALK=2;//txtTalk/
	public static final int TYPE_HELP=3;//txtHelp/
	
	/**
	 * Folder prefixes, indexed by the TYPE_ constants.
	 */
	static String [] strType = {"txtDlg/","txtMisc/","txtTalk/","txtHelp/"};

	public StringBuffer strText;
	int nFilePos;
	public int nTotalChar; 
	/**
	 * Holds the current scene's parameters, up to 30. findScene also uses it as scratch space for
	 * the positions of matching scenes.
	 */
	private long[] arg = new long[30];
	public int nParamCount; 
	/**
	 * When true, findScene takes the first matching scene; otherwise it picks a random one among
	 * all matches.
	 */
	boolean bQuickSearch = true;
	
	public MSTextFile()
	{
		strText = null;
	}
	
    public void create()
    {
    	strText = new StringBuffer();
    	nTotalChar=0;
        nFilePos = 0;
    }
    
    /**
     * Loads a whole asset as UTF-8, drops the carriage return of each CRLF and makes sure the text
     * ends with a newline. Returns false if the asset can't be read.
     */
    private boolean read( String strFileName)
    {
        try { 
           	InputStream is = GameView.mContext.getAssets().open(strFileName);
           	int nLen = is.available();
           	byte [] buffer = new byte[nLen];
           	is.read(buffer);
           	is.close();

           	strText = new StringBuffer(new String(buffer,0,nLen,"utf-8"));

           	Dos2Unix();
        }
        catch ( Exception e )
        { 
        	Log.d("TextFile", "Error openning file " + strFileName);
        	return false;
        }
        getTextInfo();
        nFilePos = 0;
        return true;
	}
    
    private void Dos2Unix()
    {
    	int pos=0; 
    	while(true){
           	pos = strText.indexOf( "\r\n", pos);
           	if ( pos < 0 ) return;
    		strText.deleteCharAt(pos);
    		// Steps past the '\n' that was kept after the '\r' was deleted.
    		pos++;
    	}
    }
	
	/**
	 * TYPE_TALK with 5 gives "txtTalk/5.txt", tried under the language folder, then under "en/",
	 * then at the asset root.
	 */
	public boolean read(int nType, int fn)
	{
        String strLocale=Locale.getDefault().getLanguage();
        String strFileName = strType[nType]+fn+".txt";
		boolean rtn=read(strLocale+"/"+strFileName);
		if ( !rtn )
			if ( !read("en/"+strFileName) )
				if ( !read(strFileName) )
					return false;
		return true;
	}
	
	/**
	 * Reads up to nToRead bytes and decodes only the bytes that arrived. Returns true even after a
	 * short read.
	 */
	public boolean read( InputStream is, int nToRead, boolean bFilter )
	{
		byte [] buffer = new byte[nToRead];
		int count=0,pos=0;
		while ( nToRead > 0 )
		{
			try{
			  count = is.read( buffer, pos, nToRead);
			}
			catch ( Exception e )
			{ 
				break; 
			}
			// End of stream before all bytes arrived
			if ( count < 0 )
				break;
			pos += count; 
			nToRead -= count;
		}
		
		try
		{
			String strHttp = new String( buffer, 0, pos, "utf-8");
			if ( bFilter )
			{
				// Filter CRLF
				strHttp = strHttp.replace("\r\n", "");
				// Semicolon marks a line break
				strHttp = strHttp.replace(";", "\n");
					// To avoid above replacement,
					// all the valid semicolon in text should be escaped as &#59&
				strHttp = strHttp.replace("&#47&", "/");
				strHttp = strHttp.replace("&#59&", ";");
					// All the valid semicolon should be escaped as &#59&
				strHttp = strHttp.replace("&#60&", "<");
			}			
			strText = new StringBuffer(strHttp);
		}
		catch ( Exception e )
		{
		}
        nFilePos = 0;
        getTextInfo();
        return true;
	}

	public void clear()
	{
		nTotalChar = 0;
		nFilePos = 0;
		strText.setLength(0);
	}

	/**
	 * Inserts at the cursor. After clear(), the new text replaces everything; otherwise it lands
	 * wherever the cursor stands.
	 */
	public void setText( String strAdd, boolean bAdd )
	{
		if ( !bAdd ) clear();

		strText.insert(nFilePos, strAdd);
		nTotalChar = strText.length();

    	getTextInfo();
	}

	public void refresh()
	{
		nFilePos = 0;
	}
	
	/**
	 * Keeps nTotalChar in step and ends non-empty text with '\n'; empty text stays empty.
	 */
	public void getTextInfo()
	{
		nTotalChar=strText.length();
		if ( nTotalChar > 0 && strText.lastIndexOf("\n") != nTotalChar-1 )
		{
			strText.append('\n');
			nTotalChar++;
		}
	}
	public int getIntArg(int nIndex)
	{
		return (int)arg[nIndex];
	}
	
	public long getLongArg(int nIndex)
	{
		return arg[nIndex];
	}
	
	/**
	 * Skips non-digits, treats a '-' anywhere as a minus sign, and stops at '+', '\n', '>' or '&',
	 * leaving the cursor on that stop; "-5>" gives -5. If no stop character is found, the cursor
	 * stays where it was.
	 */
	public long getLong(int nPos)
	{
		long nValue=0;
		boolean bNegative = false;
		for( int i = nPos; i < nTotalChar; i++ )
		{
			char c = strText.charAt(i);
			if ( c == '+' || c=='\n' || c=='>' || c=='&' )
			{
				nFilePos = i;
				break;
			}
			if ( c == '-') bNegative = true;
			if ( c >= '0' && c <= '9' )
			{
				nValue *= 10;
				nValue += c-'0';
			}
		}
		if ( bNegative ) nValue=-nValue;
		return nValue;
	}	

	/**
	 * Reads only the leading digits, with no sign: "25x" gives 25, and no digits give 0.
	 */
	public int getParam(int nPos)
	{
		int nValue=0;
		for( int i = nPos; i < nTotalChar; i++ )
		{
			char c = strText.charAt(i);
			if ( c < '0' || c > '9' )
				break;
			nValue *= 10;
			nValue += c-'0';
		}
		return nValue;
	}	
	
	/**
	 * Searches only the current line. On reaching a newline, the cursor is left on the character
	 * before it, so a repeat call stops at the same newline.
	 */
	boolean moveTo( char cKey )
	{
		int i;
		for( i = nFilePos; i < nTotalChar; i++ )
		{
			char c = strText.charAt(i);		
			if ( c == '\n' )
			{
				nFilePos = i-1;
				return false;
			}			
			
			if ( c == cKey )
			{
				nFilePos = i+1;
				return true;
			}
		}
		nFilePos = i;
		return false;
	}
	
	/**
	 * For -1, only the next '<' after the cursor is checked, and its position is returned only if
	 * its number is 0. For other values, the search runs from the start for a '<' whose number
	 * equals nScene. Returns the position of that '<', or -1; getLong moves the cursor as a side
	 * effect. Values below -1 and empty text give 0.
	 */
	public int findScene(int nScene)
	{
		if ( nScene < -1 )
			return 0;
		
		if ( strText.length() == 0 )
			return 0;
		
		int pos;
		
		if ( nScene == -1 )
		{
			pos = nFilePos;
		}
		else
			pos = 0;
		
		int nMaxRand = 0;
		while(true)
		{
			pos = strText.indexOf("<", pos);
			if ( pos < 0 ) 
			{
				if ( nMaxRand > 0 )
				{
	               	Random rnd = new Random();
	            	rnd.setSeed(Calendar.getInstance().getTime().getTime());
	            	// Picks randomly among the collected matches, seeded from the clock.
	            	pos = (int)arg[Math.abs(rnd.nextInt()%nMaxRand)];
				}
				else pos = -1;
				return pos;
			}
			pos++;
			long nNextScene = getLong(pos);
			if ( nScene == -1 ) 
			{
				if ( nNextScene == 0 ) return pos-1;
				return -1;
			}
			if ( nNextScene == nScene )
			{
				if ( bQuickSearch )
					return pos-1;
				else
					arg[nMaxRand++] = pos-1;
			}
		}
	}
	
	/**
	 * Moves the cursor just past the nLine-th newline ahead of it; if there are fewer newlines,
	 * the cursor stays.
	 */
	private void locate( int nLine)
	{
		int count=0;
		int pos;
		
		pos=nFilePos;
		while(true)
		{
			pos = strText.indexOf("\n", pos);
			if ( pos < 0 ) return;
			count++;	
			pos++;
			if ( nLine <= count ) break;
		}
		nFilePos = pos;
	}
	
	/**
	 * Counts newlines up to the next '<' or the end of the text.
	 */
	public int countLine( int posFrom )
	{
		int nLine=0;
		for ( int i = posFrom; i < nTotalChar; i++ )
		{
			char c = strText.charAt(i);
			if ( c == '\n' ) nLine++;
			if ( c == '<' )  break;
		}
		return nLine;
	}
	
    /**
     * "a\nb\n" with nLine 1 becomes "\nb\n": the text before the nLine-th newline is deleted and
     * the newline itself is kept. The cursor is not adjusted.
     */
    public void removeLine(int nLine)
    {
    	int pos=0;
    	while(true){
           	pos = strText.indexOf( "\n", pos);
           	if ( pos < 0 ) return;
           	pos ++;
           	nLine--;
           	if ( nLine <= 0 )
           	{
           		strText.delete(0,pos-1);
           		nTotalChar = strText.length();
           		return;
           	}
        }    	
    }
    
	public boolean readNextScene()
    {
    	return readScene(-1);
    }
    
	/**
	 * Trace on "<12+3+-5>\nHi": the cursor starts at '<'. Each moveTo passes a '+', and getLong
	 * reads 3, then -5, stopping on '+' and then '>'. The last moveTo stops at the newline, and
	 * locate(1) lands on "Hi". nParamCount ends at 2, and the scene number itself is not stored.
	 * Below -1, the cursor just resets to 0.
	 */
	public boolean readScene( int nScene )
	{
		nParamCount=0;
		if ( nScene < -1  )
		{
			nFilePos = 0;
		}
		else
		{
			nFilePos = findScene(nScene);
			if ( nFilePos != -1 )
			{
				// arg is cleared here because findScene may have filled it with scene positions.
				for( int i = 0; i < arg.length; i++ )
					arg[i] = 0;
				
				while(moveTo('+'))
				{
					arg[nParamCount++] = getLong(nFilePos);
					// Move cursor beyond valid value
				}
				
				locate(1);
				return true;
			}
			else
				nFilePos = 0;
		}
		return false;
	}
	
	public boolean insertLineFeed( int nPos )
	{
		strText.insert(nPos, '\n');
		nTotalChar++;
		return true;
	}
	
	public boolean insertDash( int nPos )
	{
		strText.insert(nPos, '-');
		nTotalChar++;
		return true;
	}

	/**
	 * Walks the scene text from the cursor to the next '<', measuring each character with fnt, and
	 * returns the number of line ends: real newlines plus wraps. With bInsertLF set, wraps become
	 * '\n' characters in the text; otherwise they are only counted. A line wraps once its width
	 * passes nLimitWidth minus 10, less any horizontal indent.
	 */
	public int doAutoLineFeed( Paint fnt, int nLimitWidth, 
							   int nLineHeight, int height,
							   boolean bInsertLF, boolean bAmperEscape )
	{
		int posSmart=0;
		float dx=0,dxRight=0;
		boolean bEscaped = false;
		int nLine=0;
		boolean bURL = false;
		int xIndent = 0;
		int yIndent = 0;
		char [] charBuf = new char[1];
		String strPostDelimeter = " ;.,)]}”";
		String strPostInvalid = ")]}”";
		String strPreDelimeter = "“([{";
		int i = nLimitWidth-10; 
		for ( int index=nFilePos; index < nTotalChar; index++ )
		{
			char c = strText.charAt(index);
			
			if ( c == '<' )
			{
				break;
			}
			
			if ( c == '\n' )
			{
				dx = 0;
				posSmart=0;
				nLine++;
				// Each line uses up nLineHeight of the vertical indent; once that runs out, the
				// horizontal indent ends.
				yIndent-=nLineHeight;
				if ( yIndent <= 0 )
					xIndent=0;
			}	            	
			else if ( bURL )
			{
				if ( c == '\"' )
					bURL=false;
			}
			else
			{
				if ( bAmperEscape )
				{
					if ( c == '&' )
					{
						// '&' toggles escape mode. The code letter right after an opening '&' is
						// acted on, and everything up to the closing '&' is skipped; "&h20&" sets
						// xIndent to 20.
						if ( bEscaped ) bEscaped=false;
						else bEscaped=true;

		            	if ( bEscaped )
		            	{
		            		switch( strText.charAt(index+1) )
		            		{
		            		case 'n' :
		            			{
		        					// Removes the three characters starting at '&'. Outside an
		        					// indent, a line feed goes in their place, and index-- makes
		        					// the loop revisit that position so the new '\n' is counted.
		        					strText.delete( index, index+3 );
		        					nTotalChar-=3;
		        					bEscaped = false;

		        					// Inside a vertical indent, the break instead fills the
		        					// remaining indented lines and then clears both indents;
		        					// yIndent 40 with a line height of 20 adds two lines.
		        					if ( yIndent > 0 )
		        					{
		        						while( yIndent > 0 )
		        						{
		                					if ( bInsertLF )
		                						insertLineFeed(index++);
		                			    	yIndent-=nLineHeight;
		        							nLine++;
		                				}        						
		        						dx=0;
		        						xIndent=0;
		    							yIndent = 0;
		    							posSmart = 0;
		        					}
		        					else
		        					{
		                				insertLineFeed(index);
		        					}
		                			index--;
		            			}
		        				break;
		            			
		            		case 't' :
		            			dx=0;
		        				break;
		            		case 'h' :
		            			xIndent = getParam(index+2);
		            			dx=0;
		        				break;
		            			
		            		// 'V' also shifts the text 4 to the right, then falls through to set
		            		// the vertical indent as 'v' does.
		            		case 'V' :
		            			xIndent+=4;
		            		case 'v' :
		        				yIndent = getParam(index+2);
		        				break;
		            		case 's' :
		            			dx += (float)getParam(index+2);
		        				break;
		            		// '.', ',' and '&' add the width of '>', '<' and '&' respectively.
		            		case '.':
		            			charBuf[0] = '>';
		            			dx += fnt.measureText( charBuf,0,1 );
		            			break;
		            		case ',':
		            			charBuf[0] = '<';
		            			dx += fnt.measureText( charBuf,0,1 );
		            			break;
		            		case '&':
		            			charBuf[0] = '&';
		            			dx += fnt.measureText( charBuf,0,1 );
		            			break;
		            		}
		            	}
		            	continue;
					}
				}
            	if ( bEscaped )
            		continue;
            	
            	// 한국어가 아니라면!? bSmartWordBreak 변수가 있어야 하지 않을까?? 	            			
            	if ( strPostDelimeter.indexOf(c) >= 0 )
            	{
            		if ( index >= nTotalChar-1 || strPostInvalid.indexOf(strText.charAt(index+1)) < 0 )
                		posSmart = index+1;
            	}
            	if ( strPreDelimeter.indexOf(c) >= 0 )
            	{
            		posSmart = index;
            	}
            	
				charBuf[0] = c;
				dx += fnt.measureText( charBuf,0,1 );

            	if ( xIndent + dx > i - dxRight )
				{
            		// Word break.. If there was a break point within last 8 chars, 
            		// word break there
            		if ( posSmart > 0 )
            		{
            			// Breaks at the last delimiter if it lies within 8 characters; otherwise a
            			// dash is inserted to end this line, when line feeds go into the text.
            			if ( index - posSmart <= 8 )
            				index = posSmart;
            			else if ( bInsertLF )
            				insertDash(index++);
            		}
            		
            		// Word break algorithm ends here..
            		
					posSmart=0;
            	    // Inserting '\n' and stepping back lets the newline branch count the line.
            	    // Without insertion, the line is counted here, and index-- re-measures the
            	    // current character at the start of the new line.
            	    if ( bInsertLF )
            	    {
            	    	insertLineFeed( index );
            	    	index--;
            	    }
            	    else
            	    {
            	    	dx = 0;
    					nLine++;
    					yIndent-=nLineHeight;
    					if ( yIndent <= 0 )
    						xIndent=0;
            	    	index--;
            	    }
	        	}
			}
        }
		return nLine;
	}
	
	/**
	 * Returns the text from the cursor to the next '<' or the end, or null if there is none, and
	 * leaves the cursor on that '<'.
	 */
	public String readWholeSceneText()
	{
		String strRtn=null;

		int i = nFilePos;
		i = strText.indexOf( "<", i);
		if ( i < 0 ) i = strText.length();
		if ( nFilePos < i )
		{
			strRtn = strText.substring(nFilePos,i);
		}
		nFilePos = i;
		return strRtn;
	}

	public void replace( String txtScene, int fromPos, int endPos )
	{
    	strText.replace(fromPos, endPos, txtScene);
    	getTextInfo();
	}
	
	/**
	 * Returns the line at the cursor without its '\n' and moves past it. Gives null at the end, on
	 * a '<', or when a '<' comes before the line's newline; in those cases the cursor does not
	 * move.
	 */
	public String readNextLine()
	{
		String line=null;
		int startPos = nFilePos;
		if ( nFilePos < nTotalChar )
		{
			if ( strText.charAt(startPos) == '<' )
				return null;
			int nNewScenePos = strText.indexOf("<",nFilePos);
			int nLFPos = strText.indexOf("\n", nFilePos );
			if (nLFPos >= 0 )
			{
				if ( nNewScenePos < 0 || nNewScenePos >= nLFPos )
				{
					nFilePos = nLFPos+1;
					line= strText.substring(startPos, nLFPos);
				}
				else
				{
					return null;
				}
			}
			else
			{
				nFilePos = nTotalChar;
				line = strText.substring(startPos);
			}
		}
		return line;
	}


	public String toString() {
	    return strText.toString();
	}
}
