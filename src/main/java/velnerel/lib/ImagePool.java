/*
 * Caches decoded Images under int keys that put a file identifier (an index into strMSR or a path
 * hash) in the upper 16 bits and the image index in the lower 16. Misses are loaded from chunk
 * files through the shared MSR. Entries sit in a growable array: lookups scan it linearly below 8
 * entries and otherwise binary-search it after a lazy descending sort flagged by bSortRequired.
 * getImage counts uses, and releaseSomeImage evicts the least-used entry and recycles its bitmap.
 * The prepare and draw methods return or draw the cached Image, loading and storing it on a miss,
 * while loadImageAsDrawable reads without storing.
 */
package velnerel.lib;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/* 
 * ImagePool class
 * 画像用キャッシュ管理
 * 複数の異なるリソースファイルの画像をメモリ上にキャッシュする
 */
public class ImagePool {
    /**
     * Cache entry. nUsed rises only through getImage, so storing an image or reading the img field
     * directly does not count as a use.
     */
    class _img {
        private Image img;
        public int dwKey;
        int nUsed;
         _img(int dwKey, Image img) {
            this.img = img;
            this.dwKey = dwKey;
            nUsed = 0;
        }
        Image getImage() {
            nUsed++;
            return  img;
        }
    }

    /**
     * Starting capacity; addElement then grows the array by 50 slots at a time.
     */
    static int INITIAL_SIZE = 50;
    _img[] imgCache = new _img[INITIAL_SIZE];
    int nCacheSize = 0;
    public MSR msr;
    public String[]	strMSR;
    /**
     * Set when a new key is appended or loaded. Search clears it only after sorting, which happens
     * only once there are 8 or more entries.
     */
    boolean bSortRequired = false;
    
    public ImagePool(MSR msr) {
        super();
        this.msr = msr;
    }

    public ImagePool() {
        super();
        msr = new MSR();
    }

    // Vector.addElement()の相当品
    void addElement(_img obj) {
        // Grows when one slot remains, so the array is never completely full. For example, at 49
        // of 50 it becomes 99 slots and the new entry goes at index 49.
        if (nCacheSize == imgCache.length - 1) {
            _img[] tmp = new _img[nCacheSize + 50];
            System.arraycopy(imgCache, 0, tmp , 0, nCacheSize);
            imgCache = tmp;
        }
        imgCache[nCacheSize++] = obj;
    }    

    public void releaseImage(int nType, int nImageID) {
        release(nType << 16 | nImageID);
    }

    // Vector.removeElement()の相当品
    void removeElementAt(int nIndex) {
        // Recycles the evicted bitmap, so any Image handed out earlier for this key can no longer
        // be drawn. The prepare methods check isRecycled for that reason.
        imgCache[nIndex].img.bmp.recycle();
        // Shifts the whole tail of the array left by one, then clears the last used slot.
        System.arraycopy(imgCache, nIndex + 1, imgCache, nIndex, (imgCache.length - nIndex - 1));
        imgCache[--nCacheSize] = null; // Let gc do its work
    }
    
    // キーの降順に並べる3分割クイックソート
    private void qksort(int ilo, int ihi)
	{
        int   ulo, uhi, icmp, ieq;
		_img tempEntry;

        if (ilo < ihi) {
            // The middle entry's key is the pivot. After the loop, keys greater than the pivot
            // occupy [ilo, ieq), keys equal to it [ieq, uhi], and smaller keys (uhi, ihi]. Only
            // the outer two ranges recurse.
            icmp = imgCache[(ilo + ihi) >> 1].dwKey;	/* 区切り値を設定 */
            ieq = ulo = ilo;
            uhi = ihi;
            while (ulo <= uhi) {
                /* 区切り値より小さいものは後ろに残す */
                if (imgCache[uhi].dwKey < icmp) {
                    uhi--;
                    continue;
                }
                tempEntry = imgCache[ulo];
                imgCache[ulo] = imgCache[uhi];
                imgCache[uhi] = tempEntry;
                /* 区切り値より大きいものは先頭側へ */
                if (imgCache[ulo].dwKey > icmp) {
                    tempEntry = imgCache[ieq];
                    imgCache[ieq] = imgCache[ulo];
                    imgCache[ulo] = tempEntry;
                    ieq++;
                }
                ulo++;
            }
            qksort(ilo, ieq - 1);
            qksort(uhi + 1, ihi);
        }
	}

    public int Search(int dwKey) {
        // Below 8 entries the scan needs no order, so bSortRequired stays set until the cache
        // grows.
        if (nCacheSize < 8) {
            for (int i = 0; i < nCacheSize; i++) {
                if (imgCache[i].dwKey == dwKey) {
                    return  i;
                }
            }

            return  -1;
        }

        if (bSortRequired) {
        	qksort(0, nCacheSize - 1);
            bSortRequired = false;
        }

        // Binary search over descending keys. For example, with keys [9, 7, 4, 2] and a search for
        // 4, ieq = 1 holds 7 > 4, so ilo becomes 2, and ieq = 2 then matches.
        int ieq, ilo = 0, ihi = nCacheSize - 1;
        do {
            ieq = (ilo + ihi) >> 1;     // ilo + (ihi - ilo) / 2
            int	cmp = imgCache[ieq].dwKey;
            if (cmp == dwKey) {
                return  ieq;
            } else if (cmp < dwKey) {
                // 降順なので探すキーは前半にある
                ihi = ieq - 1;
            } else {
                // 降順なので探すキーは後半にある
                ilo = ieq + 1;
            }
            if (ilo > ihi) {
                break;
            }
        } while (true);
        return  -1;
    }    

    //キャッシュの状況見る
    void memoryControl() {
    	
    	//空きメモリが一定以下になったら使用回数の少ない画像から破棄
        while (nCacheSize > 1 && Runtime.getRuntime().freeMemory() < 152400) {
            releaseSomeImage();
        }
    }

    boolean releaseSomeImage() {
        // Starts above any use count, so some entry is always chosen.
        int nMin = Integer.MAX_VALUE;
        int nIndex = -1;

        if (nCacheSize == 0) {
            return  false;
        }

        for (int i = 0; i < nCacheSize; i++) {
            _img img = imgCache[i];

            // The strict comparison makes ties go to the earliest index.
            if (nMin > img.nUsed) {
                nIndex = i;
                nMin = img.nUsed;
            }
        }

        if (nIndex >= 0) {
            removeElementAt(nIndex);
            System.gc();
        }

        return  true;
    }

    protected Image loadImage(MSR msr, int nIndex, int dwKey)
    {
        Image img = msr.loadChunkImage(nIndex);
        // Stored before returning, so the next lookup of dwKey hits the cache.
        storeImage(dwKey, img);
        bSortRequired = true;

        return  img;
    }

    /**
     * Reads an image of a chunk file and caches it. The open and the read are one step on the
     * shared MSR, which the render and the network thread both use.
     */
    private Image loadImage(String strFile, int nIndex, int dwKey) {
        synchronized (msr) {
            msr.openChunkFile(strFile);
            return loadImage(msr, nIndex, dwKey);
        }
    }

    /** Reads an image of a chunk file without caching it, open and read as one step. */
    protected Image readImage(String strFile, int nIndex) {
        synchronized (msr) {
            msr.openChunkFile(strFile);
            return msr.loadChunkImage(nIndex);
        }
    }

    /**
     * Holds the pool's own monitor, which is a different lock from the msr monitor used while
     * loading.
     */
    public synchronized void storeImage(int dwKey, Image img) {
        int nIndex = Search(dwKey);

        if (nIndex < 0) {
            addElement(new _img(dwKey, img));
            bSortRequired = true;
        } else {
            // For an existing key the image is replaced, the use count is kept, and the previous
            // bitmap is not recycled.
            imgCache[nIndex].img = img;
        }
    }

    public void release(int dwKey) {
        int nIndex = Search(dwKey);

        if (nIndex >= 0) {
            removeElementAt(nIndex);
        }
    }

    public void releaseAllImage(){
        // Drops the references without recycling the bitmaps, unlike removeElementAt, and closes
        // the current chunk file.
        for (int i = 0; i < nCacheSize; i++)
            imgCache[i] = null;
        nCacheSize = 0;
        msr.closeChunkFile();
    	System.gc();
    }

    boolean drawCachedImage(Graphics g, int dwKey, float x, float y, int anchor) {
        int nIndex = Search(dwKey);
        boolean bRet = false;

        if (nIndex >= 0) {
            g.drawImage(imgCache[nIndex].getImage(), x, y, anchor);
            bRet = true;
        }

        return bRet;
    }

	boolean drawCachedImage(Graphics g, int dwKey, float x, float y, float forcedWidth, float forcedHeight, int anchor)	{
        int nIndex = Search(dwKey);
        boolean bRet = false;

        if (nIndex >= 0) {
            Image img = imgCache[nIndex].getImage();
            // forceSize changes the cached Image itself, so the forced size persists for later
            // draws of the same key that do not force a size.
            img.forceSize(forcedWidth, forcedHeight);
            g.drawImage(img, x, y, anchor);
            bRet = true;
        }

        return bRet;
	}

    public Image loadCachedImage(int dwKey) {
        int nIndex = Search(dwKey);

        // Search returns only indices below nCacheSize, so the null test guards only against an
        // empty slot.
        if (nIndex < 0 || imgCache[nIndex] == null) {
            return  null;
        }

        return  imgCache[nIndex].getImage();
    }

    public Image getCache(int nIndex) {

        // nIndex is a position in the array, and that order changes with sorting and removals.
        // Reading through here also counts a use.
        if (nIndex < 0 || imgCache[nIndex] == null) {
            return  null;
        }

        return  imgCache[nIndex].getImage();
    }

    public Image prepareImages(int nType, int nImageID)
	{
		Image img = null;
        int dwKey = nType << 16 | nImageID;

		// An Image whose bitmap has been recycled while its entry remained is reloaded from
		// strMSR[nType], and storeImage replaces the entry.
		if ((img = loadCachedImage(dwKey)) == null || img.bmp.isRecycled()) {
            img = loadImage(strMSR[nType], nImageID, dwKey);
		}

		return img;
	}

    public Image prepareImages(String strMSR, int nImageID) {
		Image img = null;
        // The shift keeps only the low 16 bits of the path hash, in the upper half of the key.
        // nImageID must fit in 16 bits so it does not overlap those bits.
        int dwKey = strMSR.hashCode() << 16 | nImageID;

		if ((img = loadCachedImage(dwKey)) == null || img.bmp.isRecycled()) {
            img = loadImage(strMSR, nImageID, dwKey);
		}

		return img;
	}

    /**
     * イメージをドロワブルとして取得（本メソッドは本クラスでキャッシュに載せない）
     *
     * @param  nMSR    イメージリソースチャンクがあるファイルの番号（strMSRリストから参照）
     * @param  nIndex   ImageIDリソース内の位置を示すインデックス
     * @return 生成したDrawable
     */
    public Drawable loadImageAsDrawable(int nMSR, int nIndex) {
        Image img = null;
        int dwKey = nMSR << 16 | nIndex;

        // A cached hit counts as a use, but a miss is read with readImage and is not stored.
        if ((img = loadCachedImage(dwKey)) == null || img.bmp.isRecycled()) {
            img = readImage(strMSR[nMSR], nIndex);
        }
        
        return  new BitmapDrawable(img.bmp);
    }

    /**
     * イメージをドロワブルとして取得（本メソッドは本クラスでキャッシュに載せない）
     *
     * @param  strMSR    イメージリソースチャンクがあるファイルのパス
     * @param  nIndex   ImageIDリソース内の位置を示すインデックス
     * @return 生成したDrawable
     */
    public Drawable loadImageAsDrawable(String strMSR, int nIndex) {
        Image img = null;
        int dwKey = strMSR.hashCode()  << 16 | nIndex;

        if ((img = loadCachedImage(dwKey)) == null || img.bmp.isRecycled()) {
            img = readImage(strMSR, nIndex);
        }

        return  new BitmapDrawable(img.bmp);
    }

    public void drawGeneralImage(Graphics g, int nType, int nImageID, float x, float y, int anchor) {
        int dwKey = nType << 16 | nImageID;
        if (!drawCachedImage(g, dwKey, x, y, anchor)) {
            // On a miss the image is loaded, stored and then drawn.
            g.drawImage(loadImage(strMSR[nType], nImageID, dwKey), x, y, anchor);
        }
    }

    public void drawGeneralImage(Graphics g, int nType, int nImageID, float x, float y, float forcedWidth, float forcedHeight, int anchor)
	{
        int dwKey = nType << 16 | nImageID;
		if (!drawCachedImage(g, dwKey, x, y, forcedWidth, forcedHeight, anchor))
		{
            Image img = loadImage(strMSR[nType], nImageID, dwKey);
            // The forced size is set on the newly cached Image and stays with it for later draws.
            img.forceSize(forcedWidth, forcedHeight);
            g.drawImage(img, x, y, anchor);
		}
	}

    public void drawGeneralImage(Graphics g, String strMSR, int nImageID, float x, float y, int anchor) {
        int dwKey = strMSR.hashCode() << 16 | nImageID;
        if (!drawCachedImage(g, dwKey, x, y, anchor)) {
            g.drawImage(loadImage(strMSR, nImageID, dwKey), x, y, anchor);
        }
    }

    public void drawGeneralImage(Graphics g, String strMSR, int nImageID, float x, float y, float forcedWidth, float forcedHeight, int anchor)
    {
        int dwKey = strMSR.hashCode() << 16 | nImageID;
        if (!drawCachedImage(g, dwKey, x, y, forcedWidth, forcedHeight, anchor))
        {
            // Same path as the int-keyed version, but the key comes from the path hash.
            Image img = loadImage(strMSR, nImageID, dwKey);
            img.forceSize(forcedWidth, forcedHeight);
            g.drawImage(img, x, y, anchor);
        }
    }
}
