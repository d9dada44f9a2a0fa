/*
 * Keeps a game's move record as a scrollable list whose rows each hold up to two moves, a
 * title-and-comment text and an optional record_ carrying a long value and a 32-int board
 * snapshot, and saves and loads that list in a binary file layout. nRecordPosition is the ply
 * cursor shared by the queries: getMove maps a ply to the row whose nImgIndex covers it, so adding
 * moves, truncating after the cursor, painting unplayed moves and the flag scans all use the same
 * lookup. Painting animates each row's height and embeds one edit box in the selected row so its
 * comment is edited in place.
 */
package velnerel.game.wjc4e.Google;

import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Iterator;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlSaveLoad;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MathExt;

public class CtrlRecordList extends CtrlList{
	int nLastSelect=-1;
	/**
	 * Ply cursor: moves at ply indices below it count as played; addRecord and getNextValidMove
	 * advance it. A row covers plies nImgIndex and nImgIndex+1, so position 3 falls in the row
	 * whose nImgIndex is 2.
	 */
	int nRecordPosition=0;
    State state;
	/**
	 * Set to the file last loaded or saved with the title update requested; the temp and auto-save
	 * paths leave it unchanged.
	 */
	File fileDefault = null;
	/**
	 * True only while OnLoad runs, including when the load fails.
	 */
	boolean bOnLoadOperation = false;
	CtrlEdit btnEdit;
	/**********************************************
	 * purpose : one row of recorded moves
	 */
	public class record_
	{
		/**
		 * Row 0 uses it for the value kept with the temp record; on the last row closeGame stores
		 * the row count in it.
		 */
		long lparam;
		public String strMove[] = new String[2]; 
		/**
		 * Ply moves for this row, first side then second; 0 marks an empty slot, and addRecord
		 * puts 0xffff with the text ... in the first slot when a row begins with the second side.
		 */
		public int oneMove[] = new int[2];
		/**
		 * Optional board snapshot of exactly 32 ints; null when none was stored.
		 */
		int U[] = null;
	}
	
	public CtrlRecordList(int nCellHeight, int nInitialSize, State state){
		super(nCellHeight, nInitialSize);
        this.state=state;
        bTransparent = true;
        // Single edit box shared by all rows: _paintLine draws it inside the selected row, and
        // both live typing and edit completion write the text into that row's comment through
        // setComment, keeping the title line.
        btnEdit = new CtrlEdit(null,255){
			public boolean onEditDone(String strNew){
				super.onEditDone(strNew);
				CtrlRecordList.this.setComment(nSelect, strNew);
				return (false);
			}
			public void onEditing(String strNew){
				CtrlRecordList.this.setComment(nSelect, strNew);
			}
			// Declines the release; the list's own pointerReleased starts editing when the
			// selected row is tapped.
			protected boolean pointerReleased(int px, int py){
				return (false);
			}
		};
		btnEdit.bMultiLine = true;
		btnEdit.setFontSize(12);
		btnEdit.strHint = GameView.getString(R.string.crl_msg_help);
		btnEdit.setBounds(0, 0, 30, 30);
		btnEdit.bVisible = false;
		btnEdit.bDisabled = true;
		btnEdit.bTransparent = false;	// solid background
		addChild(btnEdit);
		nRecordPosition = 0;
	}	
		
    /**********************************************
	 * function: load temporary record;
	 */
	public long loadTempRecord(){
    	// Returns the long value of row 0 and takes row 0's title as the list title; returns 0
    	// when the file is absent or fails to load.
    	long l = 0;
		try{
			File file = GameView.mContext.getFileStreamPath("_temp_.tour");
			if(file.exists() && OnLoad(file, false)){
	        	strTitle = getTitle(0);
	        	l = getlparam(0);
			}
		}catch(Exception e){
			Log.e("CtrlRecordList", "loadTempRecord error-"+e.toString());
			// On an exception the list is emptied and reset so no partial rows remain.
			strTitle = "";
			line.clear();
			nSelect = 0;
            updateScrollInfo();
		}
        return l;
    }
	public void saveTempRecord(long lparam){
		try{ 
			// Writes to a separate .bak file and renames it over _temp_.tour only after a
			// successful save, so a failed write leaves the previous temp record in place.
			File file = GameView.mContext.getFileStreamPath("_temp_.bak");
			// Stores the value in row 0; with no rows nothing is stored.
			setlparam(0, lparam);
			File orgFile = GameView.mContext.getFileStreamPath("_temp_.tour");
			if (OnSave(file, false))
				file.renameTo(orgFile);
		}catch(Exception e){
			Log.e("wjc3", "saveTempRecord error-"+e.toString());
		}
	}
	public static void deleteTempRecord(){
		File file = GameView.mContext.getFileStreamPath("_temp_.tour");
		file.delete();
	}
    
	/**********************************************
	 * function:  load a file
	 */
    boolean OnLoad(File file, boolean bUpdateRecordTitle){
    	// Reset after the try block so the flag clears even when loading throws.
    	bOnLoadOperation = true;
    	boolean bResult = false;
    	try{
    		// The file is closed even if load throws; the exception is then logged and false
    		// returned.
    		RandomAccessFile sf = new RandomAccessFile(file, "r");
    		try { bResult = load(sf); } finally { sf.close(); }
    		
    		// Only a successful load with bUpdateRecordTitle renames row 0's title and remembers
    		// the file.
    		if(bResult && bUpdateRecordTitle){
            	strTitle = CtrlSaveLoad.getDecodedFileName(file);
            	UpdateRecordTitle(0,strTitle);
            	fileDefault = file;
        	}
    	}catch(Exception e){
    		Log.d("WJC3", "File load error:"+e.toString());
    	}
    	bOnLoadOperation = false;
        return(bResult);
    }
    boolean load(RandomAccessFile file)throws Exception{
		CtrlList.RowElement r;
		synchronized(this.line){
			line.clear();
			file.seek(0);
			// Layout, matching save: a flag that must equal state.HEIGHT==7, the row count, then
			// per row nImgIndex, the text length in chars and those chars, and a flag for a record
			// with two move ints, a long and a flag for 32 board ints.
			boolean bChess = file.readBoolean();
			// A flag mismatch returns false with the list already cleared.
			if(bChess == (state.HEIGHT==7)){	
				int nTotalRow = file.readInt();
			    for(;nTotalRow-->0; ){
			    	r = new CtrlList.RowElement();
			        r.nImgIndex = file.readInt();
			        int tlen = file.readInt();
			    	if(tlen > 0){
			    		// Length 0 leaves r.str null, so an empty string and a missing text both
			    		// load as null.
			    		StringBuffer msg = new StringBuffer(tlen);
			    		for(; tlen-- > 0;)
			    			msg.append(file.readChar());
			    		r.str = msg.toString();
			    	}
			    		
			    	if(file.readBoolean()){
			    		record_ rec = new record_();
			    		for(int i=0; i<2; ++i){
			        		rec.oneMove[i] = file.readInt();		// record data
			        		// Only nonzero moves get display text; empty slots keep a null string.
			        		if(rec.oneMove[i] != 0)
			        			rec.strMove[i] = state.MoveToString(rec.oneMove[i]);
			    		}
			    		rec.lparam = file.readLong();
			    		boolean bHasBoard = file.readBoolean();
			    		if(bHasBoard){	
			    			rec.U = new int[32];
			    			for(int i=0; i<32; ++i){
			    				rec.U[i] = file.readInt();
			    			}
			    		}
			    		r.obj = rec;
			        }
			        line.add(r);
			    }
			    // Selection passes through row 0 and then ends on the last row.
			    nSelect = 0;
	            updateScrollInfo();
	            OnSelChange(0);
	            OnSelChange(line.size()-1);
	            return(true);
			}
		return(false);
		}
	}
    /**********************************************
	 * function: auto save into the autosave folder under an unused name
	 */
    void doAutoSave(){
    	// Saves under the title in an auto-save folder inside the CB or JB path chosen by
    	// state.HEIGHT==7; if that name exists it tries title[1], title[2] and so on, so with Game
    	// and Game[1] present it writes Game[2].
    	String strFile = strTitle;
        int i = 0;
    	File dir = CtrlSaveLoad.getEncodedFile(CtrlSaveLoad.openPath((state.HEIGHT==7)?"CB":"JB", true), GameView.getString(R.string.board_autoSave));
    	dir.mkdir();
        for( ;;){
        	if(i > 0)strFile = strTitle+"["+i+"]";
        	File file = CtrlSaveLoad.getEncodedFile(dir, strFile);
        	if(file.exists()){
        		i++;
        		continue;
            }
    		OnSave(file, false);
    		break;
        }
    }
    /**********************************************
	 * function:  save to a file
	 */
    boolean OnSave(File file, boolean bUpdateRecordTitle){
    	boolean bResult = false;
    	try{
    		RandomAccessFile sf = new RandomAccessFile(file, "rw");
    		try { bResult = save(sf); } finally { sf.close(); }
    		
    		if(bResult && bUpdateRecordTitle){
            	strTitle = CtrlSaveLoad.getDecodedFileName(file);
            	UpdateRecordTitle(0,strTitle);
            	fileDefault = file;
        	}
    	}catch(Exception e){
    		Log.d("CtrlRecordList", "File save error:"+e.toString());
    	}
        return(bResult);
    }
    boolean save(RandomAccessFile file)throws Exception{    	
       	// Writes from offset 0 in the layout load reads; rows without text store length 0 and rows
       	// without a record store a single false flag.
       	file.seek(0);
    	file.writeBoolean(state.HEIGHT==7);			// chess board flag
       	file.writeInt(line.size());					// total rows
        for(CtrlList.RowElement r : line){
        	file.writeInt(r.nImgIndex);
        	if(r.str != null){
        		// Length counts chars; writeChars stores each as two bytes, which load reads back
        		// with readChar.
        		file.writeInt(r.str.length());
                file.writeChars(r.str);
        	}else file.writeInt(0);
        	record_ rec = (record_)r.obj;
        	if(rec != null){
        		file.writeBoolean(true);
        		file.writeInt(rec.oneMove[0]);
        		file.writeInt(rec.oneMove[1]);
        		file.writeLong(rec.lparam);
        		if(rec.U != null){
        			file.writeBoolean(true);
        			for(int i=0; i<32; ++i){
        				file.writeInt(rec.U[i]);
        			}
        		}else file.writeBoolean(false);
        	}else file.writeBoolean(false);
        }
    	return(true);
    }
    
	/**********************************************
	 * function: setBounds
	 */
    public CtrlBase setBounds(float x, float y, float w, float h){
		// The edit box keeps a 27-pixel height and spans the list width less 12; addRecord uses
		// the same 27 as a row's extra expanded height.
		this.btnEdit.setBounds(0,0,w-12, 27);
		return (super.setBounds(x,y,w,h));
    }
    /**********************************************
	 * function: updateScrollInfo
	 */
    public void updateScrollInfo(){
    	// getActualHeight is called first and its result dropped; height and yTotal then set the
    	// scroll range.
    	getActualHeight();
    	this.scroll.setScrollInfo(this.height, this.yTotal, 0);
		invalidate();
    }
    
    /**********************************************
	 * function:  count number of valid move record
	 */
    public synchronized int countValidMoveRecord(){
    	// Counts move slots greater than 0 over every row; the 0xffff first-slot value counts too,
    	// so rows [a,b], [a,0] and [0xffff,c] give 5.
    	int n = 0;
		synchronized(this.line){
    		for(CtrlList.RowElement r : line) {
        		if(r.obj != null){
        			for(int i=0; i<2; ++i)
        				if(((record_)r.obj).oneMove[i] > 0)		
        					n++;
        		}
    		}
    		return(n);
		}
	}
    /**********************************************
	 * function:  validMoveRecord
	 */
    public boolean isValidPosition(int nPos){
    	// True when some row covers ply nPos and holds a nonzero move there.
    	return(getMove(nPos) != 0);			
    }
    /**********************************************
	 * function:  getMove
	 */
    private int getMove(int pos){
    	synchronized(this.line){
    		for(CtrlList.RowElement cr : line){
    			// Slot is pos & 1: with nImgIndex 4, ply 4 reads slot 0 and ply 5 slot 1. Rows
    			// without a record are skipped and 0 is returned when no row covers pos.
    			if(cr.obj != null && cr.nImgIndex <= pos && cr.nImgIndex+2 > pos)
    				return(((record_)cr.obj).oneMove[pos & 1]);
    		}
    		return(0);
    	}
    }
    /**********************************************
	 * function:  getPrevMove
	 */
    public int getPrevMove(int nPrev){	// nPrev : negative number offset
    	// With nPrev -1 this returns the last played move, the one just before the cursor.
    	return(getMove(nRecordPosition+nPrev));
    }
    /**********************************************
	 * function:  moveTo pos then return current move
	 */
    public int getNextValidMove(){																													
	    // Returns the move at the cursor and then advances it by one; once the cursor reaches the
	    // count of valid moves it returns 0 and stays put.
	    return(nRecordPosition<countValidMoveRecord()?getMove(nRecordPosition++):0);
    }	    
   /**********************************************
	 * function:  invalidateMoveAfter
   * 			invalidated remain part
	 */
    public void invalidateMoveAfter(){
    	// Counts every row passed, records or not, so it holds the list index of the first row
    	// past the cursor.
    	int nDeletePos=0;
		for(CtrlList.RowElement cr : line){
			if(cr.obj != null){
				record_ rec = (record_)cr.obj;
				// An odd cursor lies in the second slot of its row: at position 3 the row at
				// nImgIndex 2 keeps its first move and loses the second.
				if((nRecordPosition&1) == 1 && cr.nImgIndex <= nRecordPosition && cr.nImgIndex+2 > nRecordPosition){
					rec.oneMove[1] = 0;		// clear 2nd field
					rec.strMove[1] = null;
				}
				// The first record row starting beyond the cursor and all rows after it are
				// removed; if none exists nothing is removed and the scroll info is left as is.
				if(cr.nImgIndex > nRecordPosition){
					for(; nDeletePos<line.size(); ){
						line.remove(nDeletePos);
					}
					updateScrollInfo();
					return;
				}
			}
			nDeletePos++;
		}
    }
    /**********************************************
	 * function: smartInsert
	 */
    private synchronized CtrlList.RowElement smartInsert(){
    	// Reuses the row already covering the cursor when its first slot is filled: later moves
    	// are truncated and its text cleared, but its record object is kept. Otherwise a new row
    	// is added with the current valid-move count as its first argument.
    	for(Iterator<CtrlList.RowElement> it =  this.line.iterator(); it.hasNext(); ){
    		CtrlList.RowElement cr = it.next();
			if(cr.obj != null && cr.nImgIndex <= nRecordPosition && cr.nImgIndex+2 > nRecordPosition){
				record_ rec = (record_)cr.obj;
				if(rec.oneMove[0] != 0){
					invalidateMoveAfter();
					cr.str = null;		//Remove message, but, not Remove the image and board
					return(cr);
				}
			}
    	}
		return(addLine(this.countValidMoveRecord(), null, null,null));
    }
    /**********************************************
	 * function: add move Record
	 */
    synchronized CtrlList.RowElement addRecord(boolean bSide, int oneMove, String strOneMove){
    	CtrlList.RowElement r;
        record_ rec;
    	// bSide true fills slot 0, false fills slot 1.
    	int nMoveIndex = (bSide?0:1);
    	if(bSide){
    		rec = new record_();
    		r = smartInsert();
            // A fresh record replaces the row's object, so a reused row loses its previous second
            // move, long value and board snapshot.
            r.obj = rec;	// replace the oneMove
            // Row collapses to its minimum height and may expand by 27 when selected; the cursor
            // moves to this row's second slot.
            r._height = r.nMinHeight;
            r.nMaxHeight = r.nMinHeight+27;
        	this.nRecordPosition = r.nImgIndex+1;
    	}else{
            // For example, cursor 1 with row 0 holding only a first move: smartInsert clears slot
            // 1 and returns that row, the move goes in slot 1 and the cursor becomes 2.
            r = smartInsert();
            // A row without a record means the second side moves first in it, so slot 0 gets
            // 0xffff and the text ... before the move is stored.
            if(r.obj == null){
            	rec = new record_();
            	rec.oneMove[0] = 0xffff;
            	rec.strMove[0] = "...";
            	r.obj = rec;
            }
            else rec = (record_)r.obj;
            // Cursor moves past the row: nImgIndex 2 gives position 4.
            this.nRecordPosition = r.nImgIndex+2;
    	}
        rec.oneMove[nMoveIndex] = oneMove;
        rec.strMove[nMoveIndex] = strOneMove;
        this.invalidate();
        return(r);
    }
    void addMessage(String strMsg, boolean bNew){
    	CtrlList.RowElement r;
    	// The first message on an empty list also becomes the list title.
    	if(line.size() == 0){
    		strTitle=strMsg;
    	}
    	if(bNew){
    		// A new row gets the message as its title line with an empty comment and opens at full
    		// height; its first argument is the valid-move count minus 2.
    		r = this.addLine(countValidMoveRecord()-2, null, null,null);
    		r.str = strMsg+"\n";
    		r._height = r.nMaxHeight = r.nMinHeight+27;
        }else{
        	// Otherwise the last row's title is replaced, keeping its comment.
        	UpdateRecordTitle(line.size()-1, strMsg);
        }
        invalidate();
    }
    boolean hasMsg(int nIndex){
    	CtrlList.RowElement r = getAt(nIndex);
    	// True only when the text has a nonempty title before its first newline.
    	return(r != null && r.str != null && r.str.indexOf('\n') > 0);
    }
    String getMsg(int nIndex){
    	String s = null;
    	CtrlList.RowElement r = getAt(nIndex);
    	if(r != null && r.str != null){
    		int pos = r.str.indexOf('\n');
    		// Returns the text after the first newline only when the title is nonempty and
    		// something follows: title T with comment abc gives abc, and a text starting with a
    		// newline gives null.
    		if(pos > 0 && pos+1 < r.str.length()){
    			s = r.str.substring(pos+1);
    		}
    	}
    	return(s);
    }
    String getTitle(int nIndex){
    	String s = null;
    	CtrlList.RowElement r = getAt(nIndex);
    	if(r != null && r.str != null){
    		// Returns the part before the first newline, which may be empty; text without a
    		// newline gives null.
    		int LF = r.str.indexOf('\n');
    		if(LF >= 0){
    			s = r.str.substring(0, LF);
    		}
    	}
    	return(s);
    }
    void UpdateRecordTitle(int nIndex, String str){
    	CtrlList.RowElement r = getAt(nIndex);
    	if(r != null){
    		if(r.str != null){
    			// Keeps the newline and comment and swaps the title; null text becomes the title
    			// plus a newline, while text without a newline is left unchanged.
    			int LF = r.str.indexOf('\n');
    			if(LF >= 0){
    				r.str = str + r.str.substring(LF);
    			}
    		}else r.str = str + "\n";
    		invalidate();
    	}
    }
    boolean setComment(int nIndex, String strComment){
    	boolean bResult = false;
    	CtrlList.RowElement r = getAt(nIndex);
    	if(r != null){
    		if(r.str != null){
    			// Cuts the text back to the title and its newline, then appends the comment; null
    			// text starts as a bare newline, and a null comment leaves only the title.
    			int LF = r.str.indexOf('\n');
    			if(LF >= 0)
    				r.str = r.str.substring(0, LF+1);
    		}else r.str = "\n";
    		if(strComment != null)
	    		r.str+=strComment;
   			invalidate();
   			bResult = true;
    	}
    	return(bResult);
    }
    long getlparam(int nIndex){
    	long l = 0;
    	CtrlList.RowElement r = getAt(nIndex);
    	if(r != null){
    		record_ rec = (record_)r.obj;
    		if(rec != null)l = rec.lparam;
    	}
    	return(l);
    }
    void setlparam(int nIndex, long lparam){
    	CtrlList.RowElement r = getAt(nIndex);
    	if(r != null){
    		record_ rec = (record_)r.obj;
    		// Creates a record when the row has none, so the value is kept even on a text-only
    		// row.
    		if(rec == null){
    			rec = new record_();
    			r.obj = rec;
    		}
    		rec.lparam = lparam;
    	}
    }
    boolean storeBoard(int nIndex, int U[]){
    	CtrlList.RowElement r = getAt(nIndex);
    	boolean bResult = false;
    	if(r != null){
    		record_ rec = (record_)r.obj;
    		if(rec == null){
    			rec = new record_();
    		}
    		// Copies the first 32 ints of U into a new array, so U needs at least 32 entries and
    		// later changes to U do not touch the stored snapshot.
    		rec.U = new int[32];
    		for(int i=0; i<32; ++i){
    			rec.U[i] = U[i];
    		} 
    		r.obj = rec;
    		bResult = true;
    	}
    	return(bResult);
    }
    boolean restoreBoard(int nIndex, int U[]){
    	boolean bResult = false;
    	CtrlList.RowElement r = getAt(nIndex);
    	if(r != null){
    		record_ rec = (record_)r.obj;
    		// Writes the snapshot into the caller's array, which needs at least 32 entries; false
    		// when the row has no snapshot.
    		if(rec != null && rec.U != null){
    			for(int i=0; i<32; ++i){
    				U[i] = rec.U[i];
    			} 
    			bResult = true;
    		}
    	}
    	return(bResult);
    }
	/**********************************************
	 * function:  paint Line
	 */
	protected void _paintLine(Graphics g, CtrlList.RowElement r, int nRow, int x1, int y1){
		record_ rec = (record_)r.obj;
		
		// Heights move toward their target a step each paint and bRecalcLayout stays set until the
		// row arrives: the selected row grows toward nMaxHeight, the others shrink to nMinHeight.
		if(nRow != nSelect){
			r._height = MathExt.approach(r._height, r.nMinHeight, 1, 1);
			if(r._height != r.nMinHeight)
				this.bRecalcLayout = true;
		}else{
			r._height = MathExt.approach(r._height, r.nMaxHeight, 1, 1);
			if(r._height != r.nMaxHeight)
				this.bRecalcLayout = true;
		}
		int dy = 5;
		int yBox = 0;
		int xText = x1+8;
		g.save();
		RectF	rc = new RectF(x1+4, y1+4, x1+this.width-4, y1+r._height-4); 
		// Selected row gets an orange frame, others black; drawing is then clipped to the frame.
		Misc.drawEmbedFrame(g, rc, (nRow==this.nSelect)?0xFFFF942B:0xFF000000);
		g.setFontFgColor(0xFFFFFF);
		g.clipRect(rc);
		
		if(rec != null && rec.oneMove[0] != 0){
			// Move number is nImgIndex/2+1, so the row at nImgIndex 4 reads 3.; moves at or after
			// the cursor are wrapped in the markup codes that drawColorString interprets.
			String str = Integer.toString(r.nImgIndex/2+1)+". ";
			if(r.nImgIndex >= nRecordPosition)
				str += "&B-3&"+rec.strMove[0]+"&B16&";
			else str += rec.strMove[0];
			if(rec.oneMove[1] != 0){
				if(r.nImgIndex+1 >= nRecordPosition)
					str +=" &B-3&"+rec.strMove[1] +"&B16&";
				else str +=" "+rec.strMove[1];
			}
			CtrlRichTextBox.drawColorString(g, str, xText, y1+dy);
			dy+=g.FNT_HEIGHT+3;
		}
		String strHeader = null, strBody = null;
		if(r.str != null){
			// Text splits at the first newline into a title before it and a trimmed comment after;
			// a leading newline yields only a comment, and no newline makes the whole text the
			// title.
			int nLF = r.str.indexOf('\n');
			if(nLF > 0){
				strHeader = r.str.substring(0, nLF);
				if(nLF < r.str.length()-1){
					strBody = r.str.substring(nLF+1);
					strBody = strBody.trim();
				}
			}else if(nLF == 0){
				strBody = r.str.substring(1);
			}else strHeader = r.str;
		}
		if(strHeader != null){
			if(Misc.drawScrollString(g, strHeader.trim(), xText, y1+dy+g.FNT_HEIGHT/2+3, width))
				invalidate();
			dy+=g.FNT_HEIGHT+3;
		}
		if(nRow == nSelect){
			// The edit text is reloaded only when the selection changes, so ongoing edits are not
			// overwritten each frame; the box is drawn under the title and its height becomes the
			// row's extra height.
			if(btnEdit.nSelect != nSelect)
				btnEdit.setText(strBody);
			btnEdit.nSelect = nSelect;
			btnEdit.OnEmbededDraw(g, xText, y1+dy+6);
			btnEdit.height = btnEdit.fTextHeight+8;
			yBox = (int)btnEdit.height;
		}
		
		// Minimum height is the drawn content plus 10 but never below nCellHeight; a changed value
		// requests a layout pass.
		dy = Math.max(dy+10, nCellHeight);
		if(r.nMinHeight != dy){
			this.bRecalcLayout = true;
			r.nMinHeight = dy;
		}
		// nMaxHeight is nMinHeight plus the edit box height for the selected row and equals
		// nMinHeight for others; only the selected row's change forces a layout pass.
		if(r.nMaxHeight != r.nMinHeight + yBox){
			this.bRecalcLayout |= (nRow==this.nSelect);
			r.nMaxHeight = r.nMinHeight+yBox;
		}
		g.restore();
	}
    /**********************************************
	 * function: OnPaint
	 */
    public void OnPaint(Graphics g){
    	// Rows are painted at font size 12 and the caller's size is restored afterwards.
    	float oldFontSize = g.getFontSize();
    	if(oldFontSize != 12.f)
    		g.setFontSize(12.f);
		super.OnPaint(g);
		// The edit box is hidden and disabled after every paint; while it is active the list keeps
		// repainting.
		btnEdit.bVisible = false;
		btnEdit.bDisabled = true;
		if(oldFontSize != 12.f)
			g.setFontSize(oldFontSize);
		g.setFontBgColor(-1);
		if(btnEdit.bActivated)
			invalidate();
    }
    /**********************************************
	 * function: isCheckMated
	 * parameter : bEntireGame : search the whole game instead of up to the current position
	 */
    boolean isCheckMated(boolean bEntireGame){
    	int oneMove;
		boolean bResult = false;
    	// Scans backward from the last valid move (bEntireGame) or from just before the cursor for
    	// a move with both bits of 0x30000000 set.
    	int nSize = bEntireGame?countValidMoveRecord():nRecordPosition;
		for (int i = nSize - 1; i >= 0; --i){
	    	oneMove = getMove(i);
			if((oneMove & 0x30000000) == 0x30000000){
				bResult = true;
				break;
			}
		}
		return(bResult);
	}
    void closeGame(){
		// Marks the game closed by storing the row count in the last row's long value; with 12
		// rows that value is 12, and adding a row moves the check to the new last row.
		setlparam(line.size()-1, line.size());
    }
    boolean isGameClosed(){
    	return(line.size() > 0 && getlparam(line.size()-1) == line.size());
    }
    /**********************************************
	 * function: wasCheck
	 */
    boolean wasChecked(){
    	// Tests bit 0x10000000 of the move just before the cursor.
    	return((getMove(nRecordPosition-1) & 0x10000000) == 0x10000000);
    }
    /**********************************************
	 * function:  select the row holding the current position
	 */
    boolean setSelectAsPosition(){
    	boolean bFound = true;
    	// nSelect counts rows until one covers the cursor; when none does it is left at the row
    	// count and false is returned.
    	nSelect = 0;
		for(CtrlList.RowElement cr : line){
			if(cr.obj != null && cr.nImgIndex <= nRecordPosition && cr.nImgIndex+2 > nRecordPosition){
				ensureVisible(nSelect, true);
	    		return(bFound);
			}
			nSelect++;
		}
		bFound = false;
		return(bFound);
    }
    /**********************************************
	 * function: is Stalemate
	 */
    boolean isStalemate(){
    	boolean bResult = false;
    	int nSize = nRecordPosition;
    	int oneMove;
    	// Needs at least 30 plies, and returns false when the last move has bit 0x10000000.
    	if(nSize >= 30){
    		oneMove = this.getMove(nRecordPosition-1);
    		if((oneMove & 0x10000000) == 0x10000000)
    			return(bResult);
        	int nIdle = 0;
    		for (int i = nSize - 1; i >= 0; --i){
    			oneMove = getMove(i);
    			if((oneMove & 0x100000) == 0x100000)
    				break;
    			// Walking back from the cursor, 32 consecutive moves without bit 0x100000 give
    			// true, so a cursor of 30 or 31 never can.
    			if(nIdle++ > 30){
    				bResult = true;
    				break;
    			}
    		}
    	}
    	return(bResult);
    }
	public boolean pointerReleased(int px, int py){
		boolean bHandled = true;
		// Only a release that ends a drag of this list is handled, and the drag anchor is cleared.
		if(GameView.IsDragging(this)){
			GameView.setDraggingAnchor(null);
			invalidate();
		  	// A true result from scroll.hold is treated as a tap: tapping the selected row starts
		  	// editing at the point relative to the edit box, tapping another row selects it.
		  	if(scroll.hold(false, py)){/* OnClick */
		  		int n = getHotItem(px, py);		
	            if(n == nSelect){
	            	btnEdit.beginEdit((int)(px-btnEdit.x), (int)(py-btnEdit.y));
	            }
	            else if(n >= 0)
	            	this.OnSelChange(n);
		  	}
		}
		else bHandled = false;
		return(bHandled);
	}
}
