/*
 * A file browser list for saving and loading game files, rooted in a directory inside the app's
 * internal or external files area. Names on disk are the hex digits of the display name's bytes,
 * and each row shows the entry's modified time and decoded name. Navigation, folder creation,
 * saving and deleting all end in seekPath, which sorts the directory, rebuilds the rows and sets
 * curPath. The selected row draws a delete button in save mode, or a load button on files in load
 * mode. The actual load, save, delete, error and long-click work is left to subclasses through the
 * abstract handlers.
 */
package velnerel.lib;

import android.content.res.AssetManager;
import android.graphics.RectF;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;

import velnerel.game.wjc4e.Google.Misc;
import velnerel.game.wjc4e.Google.R;

public abstract class CtrlSaveLoad extends CtrlList{

	/**
	 * Hex alphabet shared by encoding and decoding; a digit's index here is its nibble value.
	 */
	final static String HEX = "0123456789ABCDEF";
	
	/**
	 * Both flags are set by updateExternalStorageState and read by openPath.
	 */
	static boolean mExternalStorageAvailable = false;
	static boolean mExternalStorageWriteable = false;
	/**
	 * When true, openPath uses the external files directory instead of the internal one.
	 */
	public static boolean bUsingSDCard = false;

	
	/**
	 * Stays null when external storage cannot serve the requested mode; seekPath then rejects it
	 * and curPath stays unset.
	 */
	File root = null;
	File curPath;

	/**
	 * Captured at construction, so getTimeString compares each entry's year against the year this
	 * control was built.
	 */
	Calendar nowCal = Calendar.getInstance();
	boolean bSave;
	String strAdditionalPath;
	
	Image imgFile, imgFolder;
	CtrlButton btnDelete, btnLoad;

	
	/**
	 * Only one of btnDelete and btnLoad is created, chosen by _bSave; _paintLine branches on bSave
	 * the same way. Both start hidden because they are drawn embedded in the selected row.
	 * openRoot runs after bSave and strAdditionalPath are set, since it reads both.
	 */
	public CtrlSaveLoad(boolean _bSave, String _strAddtionalPath) {
		super(30, 30);
		bSave = _bSave;
		strAdditionalPath = _strAddtionalPath;
		imgFile = png.prepareImages("imgCommon", 17).zoom(0.5f, 0.5f);
		imgFolder = png.prepareImages("imgCommon", 18).zoom(0.5f, 0.5f);
		nowCal.setTimeInMillis(System.currentTimeMillis());
		
		if(bSave) {
			btnDelete = new CtrlButton(
					GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_delete), 
					null, false);
			btnDelete.registerClickHandler(new CtrlButton.ClickHandler() { @Override public void onClick(CtrlBase ctrl) { OnDeleteFile(); } })
					.setBounds(0, 0, 24, 24);
			
			btnDelete.bVisible = false;
			addChild(btnDelete);
		}
		else {
			btnLoad = new CtrlButton(
					GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_save), 
					GameView.getString(R.string.Load), false);
			btnLoad.registerClickHandler(new CtrlButton.ClickHandler() { @Override public void onClick(CtrlBase ctrl) { load(); } })
					.setBounds(0, 0, 72, 24);
			
			btnLoad.bVisible = false;
			addChild(btnLoad);
		}
		
		openRoot();
	}
	
	
	/**
	 * The year prefix is added only when it differs from nowCal's year; MONTH is zero-based, hence
	 * the +1.
	 */
	String getTimeString(long dt) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dt);
		
		String strTime = "";
		{
			int year = cal.get(Calendar.YEAR); 
			if(year != nowCal.get(Calendar.YEAR)) {
				strTime += Integer.toString(year)+"-";
			}
		}
		
		strTime += Graphics.FLString(cal.get(Calendar.MONTH)+1, 2)+"-";
		strTime += Graphics.FLString(cal.get(Calendar.DATE), 2)+" ";
		strTime += Graphics.FLString(cal.get(Calendar.HOUR_OF_DAY), 2)+":";
		strTime += Graphics.FLString(cal.get(Calendar.MINUTE), 2);

		return strTime;
	}
	

	/**
	 * Returns true only for a read-write mount; a read-only mount leaves Available true but
	 * Writeable false.
	 */
	public static boolean updateExternalStorageState() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        mExternalStorageWriteable = mExternalStorageAvailable = false;
	    }
	    
	    return mExternalStorageAvailable && mExternalStorageWriteable;
	}
	
	
	/**
	 * With the SD card, loading accepts a read-only mount but saving needs a writable one;
	 * otherwise null is returned. A missing target directory is made with mkdir.
	 */
	public static File openPath(String strPath, boolean bSave) {
		File pathRoot = null;
		String _strPath;
		
		if(bUsingSDCard) {
			updateExternalStorageState();
			if(mExternalStorageAvailable && (mExternalStorageWriteable || !bSave)){
				_strPath = GameView.mContext.getExternalFilesDir(null).getAbsolutePath();
			}	
			else {
				return pathRoot;
			}
		}
		else {
			_strPath = GameView.mContext.getFilesDir().getAbsolutePath();
		}
		
		_strPath += File.separator+strPath;
		pathRoot = new File(_strPath);
		if(!pathRoot.exists()) {
			pathRoot.mkdir();
		}
		
		return pathRoot;
	}


    boolean openRoot() {
		root = openPath(strAdditionalPath, bSave);
		
		seekPath(root);
		return true;
	}
	    
    
    /**
     * Goes up one level without stopping at root; at a filesystem root the parent is null and
     * seekPath ignores it.
     */
    public void back() {
    	seekPath(curPath.getParentFile());
	}
    
    
    /**
     * Compares path names, not the files they point to.
     */
    public boolean isRoot() {
    	return root.compareTo(curPath) == 0;
    }

    
    /**
     * The folder name is hex-encoded like file names so the listing decodes it; relisting makes it
     * appear.
     */
    public void createPath(String newPath) {
    	File file = getEncodedFile(curPath, newPath);
		file.mkdir();
		
		seekPath(curPath);
	}

    
    /**
     * Reads each pair of hex digits as one byte, high nibble first, so "4142" becomes bytes 0x41,
     * 0x42 and then "AB". Any exception, such as the array overrun an odd-length name causes,
     * falls back to the raw name.
     */
    public static String getDecodedFileName(File file) {
    	String strFile = file.getName(), strDecoded;
    	
    	try {
    		byte[] bytes = new byte[strFile.length()/2];
    		int i = 0;
    		
    		
    		while(i < strFile.length()) {
    			bytes[i/2]  =(byte)(HEX.indexOf(strFile.charAt(i++)) << 4);
    			bytes[i/2] |=(byte)HEX.indexOf(strFile.charAt(i++));
    		}
    		
    		strDecoded = new String(bytes);
    	}
    	catch(Exception e) {
    		strDecoded = strFile;
    	}
    	
    	return strDecoded;
    }
    
    
    /**
     * Each byte is masked to 0..255 so non-ASCII bytes do not go negative, then written as two
     * uppercase digits; "AB" gives "4142".
     */
    public static File getEncodedFile(File dir, String strFile) {
    	String strEncoded = "";
    	byte[] szChar = strFile.getBytes();
    	
    	for(int i=0; i<szChar.length; i++) {
    		int c = szChar[i] & 0xFF;
    		strEncoded += HEX.charAt(c >> 4);
    		strEncoded += HEX.charAt(c & 0xF);
    	}
    	
    	return new File(dir, strEncoded);
    }
    
    
    /**
     * Writes data from offset zero into strFile in the external files directory; any exception is
     * discarded.
     */
    public static void _debugFile(byte[] data, String strFile) {
		String _strPath = GameView.mContext.getExternalFilesDir(null).getAbsolutePath();
		_strPath += File.separator+strFile;
		
		File dst = new File(_strPath);
		
		try {
			RandomAccessFile sf = new RandomAccessFile(dst, "rw");
			sf.write(data);
			sf.close();

		} catch (Exception e) {}
    }
    
    
    
    /**
     * setLength(0) truncates first so no tail of an older, longer file remains. Reads loop until
     * -1 and zero-length reads write nothing. The stream is left open for the caller, while the
     * file is closed in finally.
     */
    public static void copyInputstream2File(InputStream is, File file) throws Exception {
		RandomAccessFile sf = new RandomAccessFile(file, "rw");
		byte[] buffer = new byte[4096];
		int nRead;
		
		try {
			sf.setLength(0);
			do {
				nRead = is.read(buffer);
				if(nRead > 0) sf.write(buffer, 0, nRead);
			} while(nRead != -1);
		} finally {
			sf.close();
		}
    }
    
    
    /**
     * Recursively copies the asset tree under strPath into root, which defaults to the internal
     * files directory. An empty strPath lists the top asset level.
     */
    public static void copyAssetFiles2System(String strPath, File root) throws Exception {
		if(root == null) {
			root = new File(GameView.mContext.getFilesDir().getAbsolutePath());
			
		}
		
		if(!root.exists()) {
			root.mkdir();
		}
	
		AssetManager asset = GameView.mContext.getAssets();
		String[] paths = asset.list(strPath);
		for(int i=0; i<paths.length; i++) {
			String path;
			
			if(strPath.length() > 0) path = strPath+File.separator+paths[i];
			else path = paths[i];
			
			InputStream is;
			try {
				is = asset.open(path);
			}
			catch(FileNotFoundException e) {
				// not a file: treat as a sub directory
				copyAssetFiles2System(path, new File(root, paths[i]));
				continue;
			}
			
			// Files whose stream reports no available bytes are skipped, and copy failures are
			// ignored.
			int nSize = is.available();
			if(nSize > 0) {
				try {
					copyInputstream2File(is, new File(root, paths[i]));
				} catch(Exception e) {}
			}
	    	
			is.close();
		}
    }
    

    
    
    /**
     * Returns true when file1 belongs after file2. Directories come before files, then newer
     * entries before older at minute resolution, then names ascending. Files saved 30 seconds
     * apart in the same minute therefore sort by name.
     */
    boolean _comparator(File file1, File file2) {
    	if(file1.isDirectory() && file2.isFile()) return false;
    	if(file2.isDirectory() && file1.isFile()) return true;
    	
    	long t1 = file1.lastModified() / 60000, t2 = file2.lastModified() / 60000;
    	if(t1 > t2) return false;
    	if(t1 < t2) return true;
	    
	    if(file1.getName().compareTo(file2.getName()) > 0) return true;
	    return false;
    }
    

   
    /**
     * Partitions in place against the middle element. Entries _comparator puts after the pivot
     * stay above uhi, others are swapped down past ulo, then both sides are sorted recursively. A
     * range with ilo >= ihi returns at once, so an empty listing's call with 0, -1 does nothing.
     */
    void qksort(File[] _array, int ilo, int ihi) { 
    	if (ilo < ihi) { 
    		File pivot = _array[(ilo + ihi)/2]; 
    		int ulo = ilo;
    		int uhi = ihi;
    		
    		int ieq = ilo;
    		
    		while (ulo <= uhi) {
    			if(_comparator(_array[uhi], pivot)) { 
    				uhi--; 
    			}
    			else {
    				File tempEntry;
    				
    				{ // exchange the element pointed to by ulo with the one pointed to by uhi.
	    				tempEntry = _array[ulo];
	    				_array[ulo] = _array[uhi];
	    				_array[uhi] = tempEntry;
	    				
	    				if (!_comparator(_array[ulo], pivot)) {
	    					// Swap entries into the correct sections.
	    					tempEntry = _array[ieq];
	    					_array[ieq] = _array[ulo];
	    					_array[ulo] = tempEntry;
	    					ieq++; 
	    				} 
    				}
    				
    				ulo++;
    			}
    		}
    		
    		qksort(_array, ilo, ieq-1);
    		qksort(_array, uhi+1, ihi);
    	}
    }
	
	
    boolean seekPath(File dir) {
    	// A null or non-directory argument changes neither the rows nor curPath.
    	if(dir == null || !dir.isDirectory()) return false;
    	
    	// listFiles returns null on an I/O error; the list is then emptied but curPath still
    	// moves.
    	File[] files = dir.listFiles();
    	if(files != null) qksort(files, 0, files.length-1);
    	
    	synchronized(line) {
	    	removeAll();
	    	if(files != null) {
		    	for(int i=0; i<files.length; i++) {
		    		// Time and name are joined by a newline, which _paintLine splits on; the row
		    		// keeps the File as its object.
		    		String strFile = 
		    			getTimeString(files[i].lastModified())+"\n" + 
		    			getDecodedFileName(files[i]);
	    		
		    		addLine(i, null, strFile, files[i]);
		    	}
	    	}
    	}
    	

    	curPath = dir;
    	OnDirectoryOpen(curPath);
    	invalidate();
    	return true;
    }
	

	/**
	 * Draws a rounded frame, then clipped text. Multi-line text returns the height from
	 * drawBoxedMsg; single-line text scrolls, returns 0 and repaints while Misc.drawScrollString
	 * returns true.
	 */
	int drawBox(Graphics g, String str, RectF rc, int argb, boolean bMultiLine) {
		g.line_paint.setStrokeWidth(1f);
		g.line_paint.setColor(argb);
		g.drawRoundRect(rc, 3, 3, g.line_paint);
		g.line_paint.setStrokeWidth(g.defStroke);

		int h = 0;
		g.reserveClip();
			g.clipRect(rc);
			
			if(bMultiLine) {
				h = drawBoxedMsg(g, str, rc.left+5, rc.top+5, rc.width()-5);
			}
			else {
				if(Misc.drawScrollString(g, str, rc.left+5, rc.centerY()-1, rc.width()-5)) {
					invalidate();
				}
			}
		g.recoverClip();
		return h;
	}
	
	
	/**
	 * Breaks at each newline and wraps where the summed character widths would exceed w. Each line
	 * adds FNT_HEIGHT+3, so "03-05 10:30\nsave1" in a wide box returns 2*(FNT_HEIGHT+3). If the
	 * first character alone is wider than w, e equals s and that character is skipped so the loop
	 * still advances.
	 */
	public int drawBoxedMsg(Graphics g, String str, float x, float y, float w) {
		int s = 0;
		int dy = 0;
		int e;
		do {
			int pos = str.indexOf('\n', s);
			if(pos == -1) pos = str.length();
			
			float dx = 0;
			for(e=s; e<pos; e++) {
				float d = g.getCharPixelLength(str.charAt(e));
				if(dx + d > w) break;
				dx += d;
			}
			
			g.drawString(str.substring(s,e), x, dy+y, 20);
			s = (e < pos && e > s) ? e : e + 1; // a wrap point's character starts the next line
			dy += g.FNT_HEIGHT+3;
		} while(e < str.length());
	
		return dy;
	}

	
	@Override
	protected void _paintLine(Graphics g, CtrlList.RowElement row, int i, int x1, int y1) {
		// The selected row has a brighter text colour.
		final int cTxt = (i == nSelect)?(0xFFFF942B):(0xFFA04F00);
		int _h = 0;
		g.setFontColor(cTxt, 0xFFFFFFFF);
		File file = (File)row.obj;
		
		if(row.str != null) {
			int nPosName = row.str.indexOf('\n');
			
			int dt = 0; // x offset
			if(file.isDirectory()) {
				dt = 30;
				g.drawImage(imgFolder, x1+15, y1+15, 3);
			}
			
			// An unselected row puts the time in a 72-pixel box at the right and the name to its
			// left. The selected row shows both lines wrapped, and their height sets the row's
			// target height.
			if(i != nSelect) {
				drawBox(g, row.str.substring(0, nPosName), 
						new RectF(x1+row._width-74, y1+4, x1+row._width-2, y1+row._height-4), cTxt, false);
				drawBox(g, row.str.substring(nPosName+1), 
						new RectF(x1+1+dt, y1+4, x1+row._width-77, y1+row._height-4), cTxt, false);
			}
			else {
				_h = drawBox(g, row.str, 
						new RectF(x1+1+dt, y1+4, x1+row._width-4, y1+row._height-4), cTxt, true);
			}
		}

		// The embedded button is drawn from the row's right edge. The row's width then eases
		// toward width minus the button width, repainting until it gets there.
		int dx = 0;
		int right = (int)(x1+row._width-1);
		if(i == nSelect) {
			if(bSave) {
				btnDelete.OnEmbededDraw(g, right+dx, y1+3);
				dx += btnDelete.width + 1;
			}
			else 
			if(file.isFile()) {
				btnLoad.OnEmbededDraw(g, right+dx, y1+3);
				dx += btnLoad.width + 1;
			}
		}
		
		float wTobe = (i == nSelect)?(width - dx):width;
		if(wTobe != row._width) invalidate();
		row._width = MathExt.approach(row._width, wTobe, 1f, 1f);
		
		// An unselected row eases back to nCellHeight, and a height change asks for a layout
		// recalculation.
		float hTobe = (i == nSelect)?(_h + 15):nCellHeight;
		if(hTobe != row._height) bRecalcLayout = true;
		row._height = MathExt.approach(row._height, hTobe, 1f, 1f);
	}

	
	@Override
	public void OnPaint(Graphics g) {
		// The list is drawn at font size 12 on a black fill, and the caller's size is restored
		// afterwards.
		float _fs = g.getFontSize();
		if(_fs != 12) g.setFontSize(12);
		
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		super.OnPaint(g);
		
		if(_fs != 12) g.setFontSize(_fs);
		g.setFontBgColor(0xFFFFFFFF);
	}



	@Override
	public boolean OnSelChange(int nNewSelect) {
		// The old index is read before super updates nSelect. Picking the already selected row
		// again opens it when it is a directory.
		int oldSelect = nSelect;
		
		super.OnSelChange(nNewSelect);
		
		CtrlList.RowElement r = getAt(nSelect);
		File file = (File)r.obj;
		
		// selecting an already selected directory opens it
		if(oldSelect == nNewSelect) {
			if(file != null && file.isDirectory()) {
				seekPath(file);
			}
		}
		
		invalidate();
		return true;
	}
    
    
	/**
	 * Passes the selected row's File to OnLoad; a row without a File is ignored.
	 */
	void load() {
		CtrlList.RowElement r = getAt(nSelect);
		File file = (File)r.obj;

		if(file != null) {
			OnLoad(file);	
		}
    }
    
    /**
     * Encodes the name into curPath, tells OnSave whether that file already exists, then relists.
     */
    public void OnSaveAs(String strFileName) {
    	File file = getEncodedFile(curPath, strFileName);
		OnSave(file, file.exists());
		
		seekPath(curPath);
    }
    

	/**
	 * Only forwards the selected File to OnDelete; the removal itself is done in deleteFile.
	 */
	void OnDeleteFile() {
		CtrlList.RowElement r = getAt(nSelect);
		File file = (File)r.obj;
		if(file != null) {
			OnDelete(file);
		}
	}
	
	
    /**
     * File.delete fails on a non-empty directory, which is reported through OnError. On success
     * the listing is rebuilt and the same index is selected again.
     */
    void deleteFile(File file) {
    	if(!file.delete()) {
    		OnError(GameView.getString(R.string.ms_msg_delete));
    	}
    	else {
    		seekPath(curPath);
    		setSelect(nSelect);
    	}
	}
	
	
	
	abstract public void OnLoad(File file);
	abstract public void OnLongClick(File file);
	abstract public void OnDelete(File file);
	abstract public void OnError(String msg);
	
	abstract public void OnSave(File file, boolean bExists);
	/**
	 * Hook called by seekPath after curPath has been updated; empty by default.
	 */
	void OnDirectoryOpen(File file) {}

	
	
	/**
	 * Any press inside the control is consumed. When scroll.hold accepts it, the row under the
	 * finger is selected before OnLongClick, so a long press on an already selected folder also
	 * opens it.
	 */
	@Override
	protected boolean pointerLongPressed(int x, int y) {
		if(!inRect(x, y)) return false;

		GameView.setDraggingAnchor(null);
		if(scroll.hold(false, y)) {
			int n = getHotItem(x, y);
			if(n >= 0) {
				OnSelChange(n);
				CtrlList.RowElement row = getAt(n);
				if(row != null) {
					OnLongClick((File)row.obj);
				}
			}
		}
		
		invalidate();
		return true;
	}


}
