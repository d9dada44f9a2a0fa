/*
 * Describes one downloadable shop item: its listing data, download progress, local license and the
 * card that draws it. store() fills the listing from a server reply, and onNextChunk() then
 * streams the file into mFile and finishes through onEnd(). onEnd() builds the license key, saves
 * it and calls the onDRM handler. write() and create(MSDRMFile) persist the license record and
 * read it back in the same field order. Time is counted in minutes by getSmallDateTime(), which
 * the static server-time fields shared by all instances feed once they are set.
 */
package velnerel.game.wjc4e.Google;

import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import velnerel.lib.CtrlBase;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MSDRMFile;
import velnerel.lib.MSNetwork;
import velnerel.lib.MSR;

/**
 * Prices are kept multiplied by OBSFUCATOR and are read back only through nPrice() and
 * nManaResult().
 */
public class NetItemInfo extends CtrlBase
{
	int idDB=0;
	int nOrder=0;
	int nRequiredDiskSpace=0;
	int nValidDay=0;
	private double xPrice=0;
	private double xManaResult=0;
	String strItemCode=null;
	String strFileName=null;
	String strItemName=null;
	String strInfo=null;
	int tExpire=0;
	long nFileSize=0;
	boolean bInsufficientDiskSpace=false;
	String keyDRM=null;
	RandomAccessFile mFile=null;
	Image imgThumb;
	protected onDRMCompletedHandler onDRM=null;

	static int tServerTime=0; // server time in minutes at the last sync
	static long tServerTimeReceived=0; // elapsedRealtime when the server time was received

	static final double OBSFUCATOR=871096342;
	static final int rgbGrade[]=new int[] {
			0x808080, // gray
			0xffd900, // gold
			0x56cb0f, // green
			0x00a0ff, // blue
			0xd441ef, // purple
	};

	/**
	 * Shared by all instances so that items with identical thumbnails hold one bitmap.
	 */
	private static ArrayList<Image> thumbCache=new ArrayList<Image>();

	/**
	 * If a cached image has the same signature, the new bitmap is recycled and the cached one is
	 * used instead; otherwise the new image joins the cache.
	 */
	private void controlImgThumb()
	{
		if (imgThumb!=null)
		{
			long hashid=imgThumb.getSignature();
			for (Image im : thumbCache)
				if (im.getSignature()==hashid)
				{
					imgThumb.bmp.recycle();
					imgThumb=im;
					return;
				}
			thumbCache.add(imgThumb);
		}
	}

	public void clearCache()
	{
		keyDRM=null;
		MSR.remove(idDB+".pv");
		MSR.remove(strFileName);
		nFileSize=0;
		tExpire=0;
	}

	/**
	 * Reads fields in exactly the order write() emits them, and the file size is present only when
	 * a file name was written. Returns null at end of file, when the preview image is missing, or
	 * when the license is absent, expired or for another device.
	 */
	public static NetItemInfo create(MSDRMFile rms)
	{
		NetItemInfo ni=null;
		if (!rms.eof())
		{
			ni=new NetItemInfo(rms.readInt(),rms.readVarString());
			ni.tExpire=rms.readInt();
			ni.strFileName=rms.readVarString();
			if (ni.strFileName!=null)
				ni.nFileSize=rms.readLong();
			ni.keyDRM=rms.readVarString();
			if (ni.imgThumb==null || !ni.isValidDRM())
				ni=null;
		}
		return ni;
	}

	/**
	 * Builds a local entry with a zero or negative id, so that it cannot collide with positive
	 * server ids; a positive id throws.
	 */
	public static NetItemInfo create(int id,String strCode,String strFileName,Image img)
	{
		if (id>0) throw new RuntimeException("idDB must be negative.");
		NetItemInfo ni=new NetItemInfo();
		ni.idDB=id;
		ni.strItemCode=strCode;
		ni.strFileName=strFileName;
		ni.imgThumb=img;
		return ni;
	}

	public boolean write(MSDRMFile rms)
	{
		// A record with an invalid license is not written, and its downloaded file is deleted.
		if (!isValidDRM())
		{
			if (strFileName!=null)
				MSR.remove(strFileName);
			return false;
		}
		rms.writeInt(idDB);
		rms.writeVarString(strItemCode);
		rms.writeInt(tExpire);
		rms.writeVarString(strFileName);
		if (strFileName!=null)
			rms.writeLong(nFileSize);
		rms.writeVarString(keyDRM);
		return true;
	}

	public boolean isValidDRM()
	{
		// The key must equal the device's ANDROID_ID followed by idDB in hex, so a record copied
		// from another device or another item fails.
		if (keyDRM==null || isExpired())
			return false;
		String strDRM=Settings.System.getString(GameView.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		strDRM+=Integer.toHexString(idDB);
		return keyDRM.equals(strDRM);
	}

	private void genDRM(int flag)
	{
		if (nValidDay>0)
		{
			// With flag 3 the validity is extended from whichever is later, now or the old expiry.
			// Example: an expired item with nValidDay 7 gets tExpire = now + 10080 minutes.
			if (flag==3)
			{
				if (tExpire<getSmallDateTime())
					tExpire=getSmallDateTime();
				tExpire+=nValidDay*24*60;
			}
			String strDRM=Settings.System.getString(GameView.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			strDRM+=Integer.toHexString(idDB);
			keyDRM=strDRM;
		}
	}

	public static int getSmallDateTime() // returns in minute
	{
		// Before any server sync, wall-clock minutes are used. After it, the server minute is
		// advanced by the monotonic elapsed time, clamped at zero, so changing the device clock
		// has no effect.
		if (tServerTimeReceived==0)
			return (int)(System.currentTimeMillis()/60/1000);
		return tServerTime+Math.max(0, (int)((SystemClock.elapsedRealtime()-tServerTimeReceived)/60/1000));
	}

	public boolean isPreviewExpired()
	{
		long tLastModified=MSR.getModified(idDB+".pv");
		// The preview counts as stale three days after its file was last modified.
		return System.currentTimeMillis()>tLastModified+(60*60*24*3)*1000l;
	}

	public boolean isExpired()
	{
		return getSmallDateTime()>tExpire;
	}

	public boolean isSavedWell()
	{
		// Only server items (positive id) with a file are checked: they need a thumbnail, a
		// recorded size equal to the required size, and the file present at that size.
		if (idDB>0 && strFileName!=null)
		{
			if (imgThumb==null)
				return false;
			return nFileSize==nRequiredDiskSpace && MSR.isExist(strFileName,nRequiredDiskSpace);
		}
		return true;
	}

	/**
	 * Opens the target file for writing and restarts the byte count that drives the progress bar.
	 */
	public void onStart()
	{
		File handle = MSR.getMSRFile(strFileName);

		{
			try {
				mFile = new RandomAccessFile(handle, "rw");
				nFileSize=0;
			}
			catch(FileNotFoundException e)
			{
				Log.e("NetItem", "Creation failed.");
			}
		}
	}

	/**
	 * A chunk shorter than the 16384-byte buffer is taken as the last one. For example, chunks of
	 * 16384 and then 500 bytes end after the second. An item without a file name ends at once.
	 */
	public void onNextChunk(final int flag, final DataInputStream dis, int nLen)
	{
		boolean eof=false;
		if (mFile==null)
		{
			if (strFileName==null)
			{
				onEnd(flag);
				return;
			}
			onStart();
			if (mFile==null) // no file could be made: the chunk is read past and nothing ends
			{
				try { dis.skipBytes(nLen); } catch (IOException e) {}
				return;
			}
		}
		byte[] innerBuf=new byte[16384];
		if (nLen<innerBuf.length)
			eof=true;
		while(nLen>0)
		{
			int d=nLen>innerBuf.length ? d=innerBuf.length : nLen;
			try
			{
				d=dis.read(innerBuf, 0, d);
				if (d<0)
					break;
				if (d>0)
				{
					mFile.write(innerBuf, 0, d);
					nLen-=d;
					nFileSize+=d;
				}
			}
			catch (IOException e) { break; }
		}
		// A chunk cut short by the stream or the file does not end the download.
		if (eof && nLen==0)
			onEnd(flag);
	}

	/**
	 * Closes the download file, and for timed items generates and saves the license before
	 * reporting to the handler; only flag 4 is reported as success. If close throws, the license
	 * and handler steps are skipped.
	 */
	public void onEnd(int flag)
	{
		try
		{
			if (mFile!=null)
			{
				mFile.close();
				mFile=null;
			}
			if (nValidDay>0)
			{
				genDRM(flag);
				CCC4.SaveLicense(this);
			}
			if (onDRM!=null)
				onDRM.done(flag==4, idDB, strItemCode);
		}
		catch(IOException e) {}
	}

	int nPrice()
	{
		// Throws unless the stored value divides back to a whole number.
		double xVal=xPrice/OBSFUCATOR;
		if ((int)xVal!=xVal)
			throw new RuntimeException("NAN");
		return (int)xVal;
	}

	int nManaResult()
	{
		double xVal=xManaResult/OBSFUCATOR;
		if ((int)xVal!=xVal)
			throw new RuntimeException("NAN");
		return (int)xVal;
	}

	public int getPriceType()
	{
		// Returns the first tier in def.nPriceCashItem whose value reaches nPrice()*1000, or 0 if
		// none does.
		for (int i=0;i<def.nPriceCashItem.length;i++)
			if (def.nPriceCashItem[i]>=nPrice()*1000)
				return i;
		return 0;
	}

	/**
	 * Reads the idx-th comma-separated field after the first field as an integer, skipping
	 * non-digits, and negates it if a '-' appears. Example: for "abc,12,-3", idx 0 gives 12 and
	 * idx 1 gives -3. A missing field gives 0.
	 */
	public int getParam(int idx)
	{
		int pos=strItemCode.indexOf(',');
		pos++;
		while (pos>0 && idx>0)
		{
			pos=strItemCode.indexOf(',', pos)+1;
			idx--;
		}
		if (idx==0 && pos>0)
		{
			int i=pos;
			int val=0;
			boolean neg=false;
			while (i<strItemCode.length())
			{
				char ch=strItemCode.charAt(i);
				if (ch==',')
					break;
				else if (idx==0)
				{
					if (ch=='-')
						neg=true;
					if (ch>='0' && ch<='9')
					{
						val*=10;
						val+=ch-'0';
					}
				}
				i++;
			}
			if (neg)
				val=-val;
			return val;
		}
		return 0;
	}

	public NetItemInfo()
	{

	}

	public NetItemInfo(int idDB,String strItemCode)
	{
		this.idDB=idDB;
		this.strItemCode=strItemCode;
		strItemName="Loading...";
		imgThumb=Image.createImage(idDB+".pv");
		controlImgThumb();
	}

	public void registerPurchaseCompletedHandler(final MSNetwork NL)
	{
		NL.registerRcvChargedHandler(new MSNetwork.AckResult(){
			@Override
			public void on (int fResult)
			{
				NL.resetTimeout();
				if (fResult==0)
				{
					// Resets progress before the file is requested again, so the bar starts empty.
					if (nValidDay>0 && strFileName!=null && nRequiredDiskSpace>0)
						nFileSize=0;
					NL.ReqDataNoWait(15, 3, idDB);
				}
			}
		});
	}

	String getPriceString()
	{
		// The Korean locale shows nPrice()*1100 as a whole amount. Other locales show a dollar
		// price one cent under the whole value, so 5 becomes "4.99 $".
		if (Locale.getDefault().equals(Locale.KOREA))
			return ""+(nPrice()*1100)+" \uc6d0";
		float xPrice=nPrice();
		if (xPrice>=1)
			xPrice-=0.01f;
		return String.format("%.2f %s", xPrice, Currency.getInstance(Locale.US).getSymbol());
	}

	@Override
	public synchronized void OnPaint(Graphics g)
	{
		int y=0;
		g.setReplaceMode();
		g.fillColorRoundRect(0, 0, width, height, 0x80000000);
		g.resetMode();
		// Title

		y+=10;
		int grade=0;
		// A negative mana result adds to the cost used for the grade. Example: price 4 and mana
		// -2000 give 6000, which is grade 2.
		int cost=nPrice()*1000-Math.min(0, nManaResult());
		if(cost>=3000)grade=1;
		if(cost>=5000)grade=2;
		if(cost>=20000)grade=3;
		if(cost>=30000)grade=4;

		g.setColor(0x808080);
		g.fillTitleRect(3,2,width-6,16, rgbGrade[grade]);
		g.setFontSize(11);
		g.drawString(strItemName, 4, y, Graphics.LEFT | Graphics.VCENTER);
		y+=(12);

		if (imgThumb!=null)
		{
			imgThumb.ensureSize(width-2, height*0.4f);
			g.drawImage(imgThumb, width/2.0f, y+height*0.2f, Graphics.HCENTER|Graphics.VCENTER);
			y+=5+imgThumb.height;
		}
		g.setFontColor(0xffffff,-7);
		g.drawString("DL "+nOrder, width-4, y-5, Graphics.RIGHT|Graphics.BOTTOM);
		g.setFontColor(0xffffff,-1);
		// The progress bar is shown while a file is open, or while a partial size is recorded;
		// otherwise the price is drawn.
		if ((mFile!=null && nRequiredDiskSpace>0) || nFileSize!=0 && nFileSize<nRequiredDiskSpace)
		{
			g.fillTitleRect(3, y, width-6, 20, 0x404040);
			g.fillTitleRect(3, y, (width-6)*nFileSize/nRequiredDiskSpace, 20, 0x77b204);
		}
		else
		{
			g.drawRoundRect(3, y, width-6, 20);
			g.drawString(getPriceString(), width-6, y+10, Graphics.RIGHT|Graphics.VCENTER);
			if (nManaResult()<0)
			{
				g.drawString(Integer.toString(-nManaResult()), width/2.0f-20, y+10, Graphics.RIGHT|Graphics.VCENTER);
				png.drawGeneralImage(g, 5, 0, width/2.0f, y+1, 18, 18, Graphics.RIGHT|Graphics.TOP);
			}
		}
		y+=24;
		if (!isExpired())
		{
			drawExpire(g, 6, height-3, true);
			g.drawRoundRect(3, y, width-6, height-y-3-16);
		}
		else
			g.drawRoundRect(3, y, width-6, height-y-3);
		Misc.drawBoxedMsg(g, strInfo, 6, y+3, (int)width-9);
	}

	public void drawExpire(Graphics g,float x,float y,boolean full)
	{
		// Remaining minutes are shown as permanent above a year, as days from ten hours up (2880
		// gives "2.0"), as hours from one hour up, and as minutes below that.
		int mos=tExpire-getSmallDateTime();
		String str;
		if (mos>525600) // 365 days
			str=GameView.getString(R.string.bn_msg_Permanent);
		else if (mos>=600) // ten hours
			str=String.format("%.1f%s", (float)mos/1440, GameView.getString(R.string.bn_msg_Day));
		else if (mos>=60) // one hour
			str=String.format("%.1f%s", (float)mos/60, GameView.getString(R.string.bn_msg_Hour));
		else
			str=String.format("%d%s", mos, GameView.getString(R.string.bn_msg_Minute));

		if (full)
			g.drawString(GameView.getString(R.string.bn_msg_ValidBefore)+str, x, y, Graphics.LEFT|Graphics.BOTTOM);
		else
		{
			g.setFontSize(11);
			float cx=g.getStringPixelLength(str)+6;
			// Under ten hours remaining, the badge text is red.
			g.setFontColor(mos<600?0xff0000:0x00ff00,-4);
			g.fillColorRoundRect(x-cx/2,y-13,cx,14,-1);
			g.drawString(str, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * The reply starts with six ints (24 bytes), then three strings each prefixed by a 2-byte
	 * length, and the rest of nLen is the thumbnail. nLen is reduced by each part, so the leftover
	 * is the image size. Returns false for an empty reply, for a rejected file name, or when the
	 * preview cannot be saved or free space does not exceed the required size plus 200.
	 */
	public synchronized boolean store(DataInputStream dis,int nLen) throws IOException
	{
		if (nLen==0)
			return false;
		nOrder=MSNetwork.htonl(dis.readInt());
		xPrice=MSNetwork.htonl(dis.readInt())*OBSFUCATOR;
		xManaResult=MSNetwork.htonl(dis.readInt())*OBSFUCATOR;
		nValidDay=MSNetwork.htonl(dis.readInt());
		nRequiredDiskSpace=MSNetwork.htonl(dis.readInt());
		tExpire=MSNetwork.htonl(dis.readInt());
		int len=MSNetwork.htonl(dis.readShort());
		nLen-=24+2;
		strFileName=MSNetwork.getString(dis, len);
		nLen-=len;
		boolean bValidFileName=isRelativeFileName(strFileName);
		if (!bValidFileName)
			strFileName=null;
		len=MSNetwork.htonl(dis.readShort());
		nLen-=2;
		strItemName=MSNetwork.getString(dis, len);
		nLen-=len;
		len=MSNetwork.htonl(dis.readShort());
		nLen-=2;
		strInfo=MSNetwork.getString(dis, len);
		nLen-=len;
		if (nLen>0) // imgThumb
		{
			imgThumb=Image.createImage(dis, nLen);
			if (imgThumb!=null)
			{
				if (!imgThumb.write2File(idDB+".pv") || nRequiredDiskSpace+200>MSR.getAvailableDiskSpace())
				{
					bInsufficientDiskSpace=true;
					return false;
				}
				bInsufficientDiskSpace=false;
			}
			controlImgThumb();
		}
		return bValidFileName;
	}

	/**
	 * A null name is accepted; absolute paths, leading slashes and any ".." segment are rejected.
	 */
	private static boolean isRelativeFileName(String name)
	{
		if (name==null)
			return true;
		if (new File(name).isAbsolute() || name.startsWith("/") || name.startsWith("\\"))
			return false;
		for (String part : name.split("[/\\\\]"))
			if (part.equals(".."))
				return false;
		return true;
	}

	public void registerHandler(onDRMCompletedHandler cb)
	{
		onDRM=cb;
	}

	public interface onDRMCompletedHandler
	{
		public void done(boolean bSuccess,int idDB,String strCode);
	}
}
