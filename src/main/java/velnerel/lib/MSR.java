/*
 * Reads numbered chunks from an archive whose header holds a count followed by count+1 byte
 * offsets, so chunk n spans offset[n] to offset[n+1]. openChunkFile must run first. It finds the
 * archive among the app assets or in the app's files directory, and keeps either a forward-only
 * asset stream or a random-access file. The load methods size a buffer from the offsets and call
 * loadChunk, which reads from whichever source is open. The static helpers work on plain files in
 * the app's files directory.
 */
package velnerel.lib;

import android.annotation.TargetApi;
import android.graphics.Movie;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

public class MSR 
{    
    InputStream is = null;
    RandomAccessFile sf = null;
    /**
     * Byte positions from the start of the archive; the last entry marks the end of the last
     * chunk.
     */
    int[] offset = null;
    /**
     * Where the asset stream currently sits, so loadChunk can skip forward instead of reopening
     * the asset.
     */
    int lPos=0;
    int nSize=0;
    /**
     * Holds the name exactly as passed to openChunkFile, before ".msr" is appended. A repeat call
     * with the same name keeps the archive that is already open.
     */
    String strChunkFile = "";
    String strFilePath="";
    int LastRID = -1;
    
    /**
     * Returns the header count, so valid chunk indexes run from 0 to getSize()-1.
     */
    public synchronized int getSize(){ return nSize-1; }
    
    public synchronized boolean openChunkFile( String fn )
    {
        // filename.msr, filename 돌아옴
        if ( fn.equals( strChunkFile ) )
            return true;
        
        boolean bRtn;
        
        if ( is != null )
            closeChunkFile();
        
        if ( sf != null )
        {
            try{ sf.close(); }
            catch( IOException e ){}
            sf = null;
        }
        
        strChunkFile = fn;
        if( !fn.endsWith(".msr") )
        	fn += ".msr";
        
        String strLocale=Locale.getDefault().getLanguage();
        // With language "ko", "foo" is tried as the assets "ko/foo.msr", "en/foo.msr" and
        // "foo.msr", then as "foo.msr" in the files directory.
        if ( _open(strLocale+"/"+fn ) )
        	 bRtn = true;
        else if( _open("en/"+fn) )
        	bRtn = true;
        else if( _open(fn) )
            bRtn = true;
        else if( _openLocal(fn) )
        	bRtn = true;
        else
        	bRtn = false;
        
        // lPos starts at offset[0], on the assumption that the stream sits at the first chunk once
        // the header has been read.
        if( bRtn )
            lPos = offset[0];
        else
            strChunkFile = "";
        return bRtn;
    }
    
    public boolean _open( String strAssetPath )
    {
        try
        {
            is = GameView.mContext.getAssets().open(strAssetPath);
            // Header ints from assets are read little-endian through readInt().
            nSize = readInt() + 1;
            offset = new int[nSize];
            for( int i = 0; i < nSize; i++ )
                offset[i] = readInt();
            strFilePath = strAssetPath;
        }
        catch( Exception e ){      
            return false;
        }

        sf = null;
        return true;
    }
    
    public boolean _openLocal( String strFileName )
    {
        // Clearing is makes loadChunk take the random-access path.
        is=null;
        File sfKey = getMSRFile(strFileName);
        if (sfKey.exists()) {
        	try {
				sf = new RandomAccessFile(sfKey, "r");
	            nSize = MSNetwork.htonl(sf.readInt()) + 1;
	            offset = new int[nSize];
	            for( int i = 0; i < nSize; i++ )
	                offset[i] = MSNetwork.htonl(sf.readInt());
	            return true;
	        }
	        catch( Exception e ){
	        	Log.d("velnerel.lib","File load error:"+e.toString());
	        }
        }
        return false;
    }
    
    public synchronized void loadChunk(int nIndex, byte[] buffer)
    {
        
        if ( is != null )
        {
            try
            {
               // An asset stream only moves forward. A later chunk is reached by skipping the gap;
               // an earlier one means reopening and skipping from the start. With lPos at 500 and
               // a target of 300, the asset is reopened and 300 bytes are skipped.
               if ( lPos <= offset[nIndex] )
               {
                  if ( lPos < offset[nIndex] )
                     is.skip(offset[nIndex] - lPos );
               }
               else
               {
                  is.close();
                  is = null;
                  is = GameView.mContext.getAssets().open(strFilePath);
                  is.skip(offset[nIndex] );
               }
               new java.io.DataInputStream(is).readFully(buffer);
               // The stream now sits at the end of this chunk.
               lPos = offset[nIndex+1];            
            }
            catch( Exception e ){}
        }        
        else if ( sf != null )
        {
            try{ 
                sf.seek(offset[nIndex]);
                sf.readFully(buffer);
                lPos = offset[nIndex+1];
            }
            catch( IOException e ){
            	Log.d("velnerel.lib","MSR error in RA file");
            	}
        }
        
    }
    
    public synchronized Movie loadChunkMovie(int nIndex)
    {
    	// Returns null for indexes at or past the chunk count. The chunk length is the gap between
    	// neighbouring offsets.
    	if ( nIndex >= getSize() ) return null;
    	
    	int lSize = offset[nIndex+1] - offset[nIndex];
    	
    	byte [] buffer = new byte[lSize];
    	
        loadChunk(nIndex, buffer);
        
    	return Movie.decodeByteArray(buffer, 0, buffer.length);
    }
    
    public synchronized Image loadChunkImage(int nIndex)
    {
    	if ( nIndex >= getSize() ) return null;
    	
    	int lSize = offset[nIndex+1] - offset[nIndex];
    	
    	byte [] buffer = new byte[lSize];
    	
        loadChunk(nIndex, buffer);
        Image rtnImage = null;
    	try
    	{
    		rtnImage = Image.createImage(buffer, 0, buffer.length);
    		// When rX is 1.5 or more, the image is scaled by 1/rX. Running out of memory gives
    		// null.
    		if( GameView.rX >= 1.5f )
    			rtnImage.transformImage(1.0f/GameView.rX);
    	}
    	catch(OutOfMemoryError ex){}
        return rtnImage;
    }
    
    public synchronized byte[] loadData(int nIndex)
    {
    	if ( nIndex >= getSize() ) return null;
    	
    	int lSize = offset[nIndex+1] - offset[nIndex];
    	
    	byte [] buffer = new byte[lSize];
    	
        loadChunk(nIndex, buffer);
        
        return buffer;
    }
    
    /**
     * Big-endian: the bytes 0x00 0x00 0x01 0x02 give 258. writeInt stores bytes in the same order.
     */
    public int readInt(byte[] buffer, int pos)
    {
        int nW = (((int)buffer[(pos)+0] & 0xff) << 24);
        nW+=(((int)buffer[(pos)+1] & 0xff) << 16);
        nW+=(((int)buffer[(pos)+2] & 0xff) << 8);
        nW+=((int)buffer[(pos)+3] & 0xff);
        return nW;
    }
    
    public void writeInt(byte[] buffer, int pos, int nValue)
    {
        buffer[pos+3] = (byte) (nValue & 0xff);
        buffer[pos+2] = (byte) ((nValue >> 8) & 0xff);
        buffer[pos+1] = (byte) ((nValue >> 16) & 0xff);
        buffer[pos+0] = (byte) ((nValue >> 24) & 0xff);
    }
    
    /**
     * Little-endian, lowest byte first, which is the reverse of readInt(byte[], int).
     */
    public synchronized int readInt() throws Exception
    {
        int nW = is.read();
        nW |= is.read() << 8;
        nW |= is.read() << 16;
        nW |= is.read() << 24;

        return nW;
    }

    
    /**
     * Clearing strChunkFile makes the next openChunkFile reopen the archive, even for the same
     * name.
     */
    public synchronized void closeChunkFile()
    {
        offset = null;
        try{
            if ( is != null )
                is.close();
            if ( sf != null )
                sf.close();
        }catch(Exception e){}
        is = null;
        sf = null;
        strChunkFile = null;        
    }
    
//////////////////////////////////////// PV File

    public static boolean isExist(String strFileName)
    {
    	if (strFileName == null) return false;
        File sf = getMSRFile(strFileName);
		return sf.exists();
    }

    public static boolean isExist(String strFileName, int nFileSize)
    {
    	if (strFileName == null) return false;
        File sf = getMSRFile(strFileName);
		// True only when the file's length equals nFileSize exactly.
		if (sf.length()	== nFileSize)
    		return true;
    	return false;
    }

    public static boolean remove(String strFileName)
    {
    	// A null name counts as already removed.
    	if (strFileName == null) return true;
        File sf = getMSRFile(strFileName);
    	return sf.delete();
    }

    public static File getMSRFile(String strFileName)
    {
    	// Every name resolves inside the app's files directory; null resolves to the directory
    	// itself.
    	if (strFileName == null) strFileName = "";
    	return new File(GameView.mContext.getFilesDir().getAbsolutePath(),strFileName);
	}

    // Get usable disk space
    @TargetApi(9)
	public static long getAvailableDiskSpace()
    {
    	// Below API 9, getUsableSpace is unavailable and Integer.MAX_VALUE is returned. Otherwise
    	// the "pv" folder is created if needed, and the usable bytes on its volume are reported.
    	if (Build.VERSION.SDK_INT < 9)
    	{
            return Integer.MAX_VALUE;
    	}
        
        File intFile = getMSRFile("pv");
        intFile.mkdir();
     
        return intFile.getUsableSpace();
    }

    public static long getModified(String strFileName)
    {
    	// Missing files and null names both give 0.
    	if (strFileName == null) return 0;
        File sf = getMSRFile(strFileName);
    	if (sf.exists())	
    	    return sf.lastModified();
    	else
    		return 0;
    }

}
