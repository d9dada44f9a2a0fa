/*
 * Wraps an Android Bitmap with a display size (width, height) that can differ from the recorded
 * bitmap size (bmpWidth, bmpHeight), plus optional origin points read from a custom header. The
 * static factories build an Image from bytes, resources, streams, URIs, private files, a region of
 * another Image or a region of a Graphics target, and each factory sets both size pairs. zoom,
 * forceSize, forceWidth, forceHeight and ensureSize change only the display size. getPoint and
 * hitTest map display coordinates back to bitmap pixels by the ratio between the two sizes. Output
 * goes out as JPEG through write2Stream, which send and getSignature also use.
 */
package velnerel.lib;

import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/*
 * Image class
 * Android用イメージクラス
 */

public class Image implements MSNetwork.Transmittable{
    /**
     * JPEG quality passed to Bitmap.compress by send and getSignature, on the 0-100 scale.
     */
    static final	int	DEAFULT_QUALITY		= 90;

    /**
     * Display size. Drawing-related code and hitTest treat it as the image's extent, and zoom,
     * forceSize or createSmartImage can make it differ from the pixel size.
     */
    public float width;
    public float height;
    /**
     * Size recorded at creation. Most factories store the pixel size here, but
     * createImage(Graphics, ...) stores pixels times g.rX/g.rY, and createImage(Uri, int, int)
     * stores the requested size, which is half the pixel size.
     */
    public float bmpWidth;
    public float bmpHeight;

    public float mmX;                               // モバイルマジック用拡縮係数
    public float mmY;
    public boolean bHasAlpha;                       // Bitmapにアルファ値を含めるかどうか

    /**
     * Origin offsets in bitmap pixels, one x/y pair per origin, nOriginCount entries. They stay
     * null when the data carried no origin header.
     */
    private int[] xOff = null;
    private int[] yOff = null;
    private int nOriginCount = 0;

    /**
     * 0 means getSignature has not computed a value yet.
     */
    private int signature;
    /**
     * -1 until setTextureID is called.
     */
    private int idTexture;

    public Bitmap bmp;
    public Bitmap shadowBmp;

    /**
     * コンストラクター
     */
    public Image() {
        signature = 0;
        mmX = 1;
        mmY = 1;
        bHasAlpha = false;
        idTexture = -1;
        width = 0;
        height = 0;
        bmpWidth = 0;
        bmpHeight = 0;
        bmp = null;
        shadowBmp = null;
    }


    /**
     * イメージの生成
     * 画像データからビットマップを作成しImageとして返す
     * @param	 imagedata               画像データ
     * @param	 imageoffset             データまでのオフセット（バイト）
     * @param	 imagelength             データの長さ（バイト）
     * @return	 生成したImageクラス（ビットマップと属性を保持）
     */
    public static Image createImage(byte[] imagedata, int imageoffset, int imagelength) {

        int i;
        Image ximg = new Image();
        try {
            // Header layout: a 4-byte tag, a 4-byte little-endian origin count, then one 4-byte
            // entry per origin holding two little-endian shorts (x, then y). The encoded image
            // follows the header.
            if (is_pngx(imagedata, imageoffset))  {            // PNG＋において
                // 原点情報を読み取る
                ximg.nOriginCount = readIntC(imagedata, imageoffset + 4);
                if (ximg.nOriginCount > 0) {
                    ximg.xOff = new int[ximg.nOriginCount];
                    ximg.yOff = new int[ximg.nOriginCount];

                    for (i = 0; i < ximg.nOriginCount; i++) {

                        ximg.xOff[i] = readShortC(imagedata, imageoffset + 8 + i * 4);
                        ximg.yOff[i] = readShortC(imagedata, imageoffset + 10 + i * 4);
                    }
                }
                // Skips the header before decoding. With 2 origins the header is 8 + 2*4 = 16
                // bytes, so decoding starts 16 bytes later and the length shrinks by 16.
                imageoffset += 8 + ximg.nOriginCount * 4;
                imagelength -= 8 + ximg.nOriginCount * 4;
            }
            ximg.bmp        = BitmapFactory.decodeByteArray(imagedata, imageoffset, imagelength);
        } catch (Exception e) {}

        if (ximg.bmp == null) {
            // Only a hash of the whole buffer is logged, so failing inputs can be told apart
            // without dumping their bytes.
            Log.e("velnerel.lib", "Image decode error:hash=" + Arrays.hashCode(imagedata));
            ximg = null;
        } else {
            ximg.bmpWidth = ximg.width = (float)ximg.bmp.getWidth();
            ximg.bmpHeight = ximg.height = (float)ximg.bmp.getHeight();

            ximg.bHasAlpha  = ximg.bmp.hasAlpha();
        }

        return  ximg;
    }

    /**
     * リソースからイメージの生成
     * @param	 RID     リソースID
     * @return   生成したImageクラス（ビットマップと属性を保持）
     */
    public static Image createImage(int RID) {
        Image   img = new Image();

        // Needs GameView.mContext to be set. If decodeResource yields null, the next line throws.
        img.bmp  = BitmapFactory.decodeResource(GameView.mContext.getResources(), RID);

        img.bmpWidth = img.width = (float)img.bmp.getWidth();
        img.bmpHeight = img.height = (float)img.bmp.getHeight();
        img.bHasAlpha  = img.bmp.hasAlpha();

        return  img;
    }
    /**
     * イメージの生成
     * streamから画像データを読み込みImageとして返す
     * @param  in       画像データ
     * @param  nLen     データの長さ（バイト）
     * @return 生成したImageクラス
     * @throws IOException 読み込み失敗
     */
    public static Image createImage(InputStream in, int nLen) throws IOException {
        Image img = null;
        if (nLen > 0) {

            byte[]  buf = new byte[nLen];
            int r, offset;
            // read may return fewer bytes than asked for, so the loop continues until nLen bytes
            // are filled. A -1 before that means the stream ended early. When nLen <= 0, nothing
            // is read and null is returned.
            for (offset = 0; offset <nLen; offset += r) {
                r = in.read(buf, offset, nLen - offset);
                if (r < 0) {
                    throw new IOException("Image creation failed");
                }
            }
            img = createImage(buf, 0, nLen);
        }
        return  img;
    	}

    /**
     * イメージの生成
     * uriから画像データを読み込みImageとして返す
     * @param  uri     画像uri
     * @return 生成したImageクラス
     * @throws IOException 読み込み失敗
     */
    public static Image createImage(Uri uri) throws IOException {
        AssetFileDescriptor thePhoto =
            GameView.mContext.getContentResolver().openAssetFileDescriptor(uri, "r");
        Image   ximg = new Image();
        try {
            // Decoder exceptions are swallowed here, so the descriptor below is still closed and a
            // failed decode returns null. An exception from openAssetFileDescriptor itself
            // propagates to the caller.
            ximg.bmp        = BitmapFactory.decodeStream(thePhoto.createInputStream());
        } catch (Exception e) {}
        thePhoto.close();
        if (ximg.bmp == null) {
            Log.e("velnerel.lib", "Image decode decodeStream");
            return null;
        }
        ximg.bmpWidth = ximg.width = (float)ximg.bmp.getWidth();
        ximg.bmpHeight = ximg.height = (float)ximg.bmp.getHeight();

        ximg.bHasAlpha  = ximg.bmp.hasAlpha();

        return ximg;
}
    
    /**
     * イメージの生成
     * uriから画像データを読み込み、指定サイズの中央に描いたImageとして返す
     * @param  uri     画像uri
     * @return 生成したImageクラス
     * @throws IOException 読み込み失敗
     */
    public static Image createImage(Uri uri, int width, int height) throws IOException {
    	Image img = createImage(uri);
    	if (img == null)
    		throw new IOException("not an image: " + uri);
    	// Sizes the decoded photo to twice the target: landscape to height 2*height, portrait to
    	// width 2*width, the other side keeping the aspect. For example, a 400x300 photo with
    	// target 100x50 gets height 100 and width 133.3.
    	if (img.width >= img.height) {
    		img.forceSize(-1, height * 2);
    	} else {
    		img.forceSize(width * 2, -1);
    	}
    	
    	Image imgS = createImage((float)width * 2, (float)height * 2);
    	Graphics g = imgS.getGraphics();
    	// Anchor 3 puts the photo's center at (width, height), the middle of the 2*width by
    	// 2*height canvas.
    	g.drawImage(img, width, height, 3);     // 3: 上下左右とも中央揃え
    	// The canvas holds twice as many pixels per side as the size recorded here, so the result
    	// carries double resolution for its display size.
    	imgS.bmpWidth = imgS.width = (float)width;
    	imgS.bmpHeight = imgS.height = (float)height;
        imgS.bHasAlpha  = imgS.bmp.hasAlpha();
    	return imgS;
    }
    /**
     * イメージの生成
     * 新しいビットマップを作成しImageとして返す
     * @param  w   作成するビットマップの横幅
     * @param  h   作成するビットマップの高さ
     * @return 生成したImageクラス（ビットマップと属性を保持）
     */
    public static Image createImage(float w, float h) {
        Image   img = new Image();

        // Fractional sizes are truncated for the bitmap but kept as the display size. For example,
        // w = 10.7 gives a 10-pixel-wide bitmap shown 10.7 wide.
        int width = (int)w;
        int height = (int)h;
        img.bmp = Bitmap.createBitmap(width, height , Bitmap.Config.ARGB_8888);
        img.bmpWidth = width;
        img.width = w;
        img.bmpHeight = height;
        img.height = h;
        img.bHasAlpha  = img.bmp.hasAlpha();
        return  img;
    }

    /**
     * イメージの生成
     * 元イメージのビットマップを複製し、表示サイズだけ指定したImageとして返す
     * @param  src   元イメージ
     * @param  width   表示上の横幅
     * @param  height   表示上の高さ
     * @return 生成したImageクラス（ビットマップと属性を保持）
     */
    public static Image createSmartImage(Image src, float width, float height) {
        Image   img = new Image();

        img.bmp = Bitmap.createBitmap(src.bmp);
        // The recorded size comes from src, while the display size is set independently from the
        // arguments.
        img.bmpWidth = src.bmpWidth;
        img.width = width;
        img.bmpHeight = src.bmpHeight;
        img.height = height;
        img.bHasAlpha  = img.bmp.hasAlpha();
        
        return  img;
    }
    
    /**
     * イメージの生成
     * Imageの一部分を切り抜きImageとして返す
     * @param  src   元イメージ
     * @param  offsetX 切り抜くオフセットx
     * @param  offsetY 切り抜くオフセットy
     * @param  width   作成するビットマップの横幅
     * @param  height   作成するビットマップの高さ（元画像の高さまで）
     * @return 生成したImageクラス（ビットマップと属性を保持）
     */
    public static Image createImage(Image src, int offsetX, int offsetY, int width, int height) {
        Image   img = new Image();

        int h;
        h = height;
        // Only the height is clamped to the source. The offsets and the width must lie inside src,
        // or Bitmap.createBitmap throws.
        h =	Math.min(h, src.bmp.getHeight());
        img.bmp = Bitmap.createBitmap(src.bmp, offsetX, offsetY, width, h);
        img.bmpWidth = img.width = (float)width;
        img.bmpHeight = img.height = (float)h;
        img.bHasAlpha  = img.bmp.hasAlpha();
        
        return  img;
    }

    /**
     * イメージの生成
     * アクティブなグラフィックスの内容から新しいビットマップを作成しImageとして返す
     * @param   g      現在のグラフィックス
     * @param   x      グラフィックス上のビットマップを取る位置x
     * @param   y      グラフィックス上のビットマップを取る位置y
     * @param   width  ビットマップの横幅
     * @param   height ビットマップの高さ
     * @return 生成したImageクラス（範囲外ならnull）
     */
    public static Image createImage(Graphics g, float x, float y, float width, float height) {

        Image   img = new Image();
        Matrix  m = g.getMatrix();
        float[] values = new float[9];

        m.getValues(values);

        // Converts the request from logical units to pixels of g._bmp: divide by the scale, then
        // add the matrix translation. For example, with rX = 2, x = 100 and translation 10, x
        // becomes 60, and a width of 40 spans 20 pixels, 60 to 80.
        x /= g.rX;
        y /= g.rY;
        x += values[Matrix.MTRANS_X];
        y += values[Matrix.MTRANS_Y];

        Rect wrc = new Rect(Math.round(x), Math.round(y), 
        		Math.round(x + (width/g.rX)), Math.round(y + (height/g.rY)));

        // Rect.intersect clips the rectangle to the target bitmap and returns false when there is
        // no overlap. That case returns null.
        if (wrc.intersect(new Rect(0,0,g._bmp.getWidth(), g._bmp.getHeight()))) {
        	  img.bmp = Bitmap.createBitmap(g._bmp, wrc.left, wrc.top, wrc.width(), wrc.height());

        	  // Multiplying the pixel size back by rX/rY gives sizes in logical units. bHasAlpha
        	  // keeps its default false on this path.
        	  img.bmpWidth = img.width = img.bmp.getWidth() * g.rX;
              img.bmpHeight = img.height = img.bmp.getHeight() * g.rY;
        } else {
        	img = null;
        }

        return  img;
    }

    /**
     * アプリ専用領域のファイルからイメージの生成
     * @param  strPrivatePath  ファイル名
     * @return 生成したImageクラス（失敗ならnull）
     */
    public static Image createImage(String strPrivatePath) {
        ContextWrapper cw = new ContextWrapper(GameView.mContext);
        Image img;
        try {
            // A missing file, or a decode yielding null (which makes getWidth throw), is caught
            // and turns into a null return.
            FileInputStream fin = cw.openFileInput(strPrivatePath);
            img = new Image();
            img.bmp = BitmapFactory.decodeStream(fin);
            fin.close();
            img.bmpWidth = img.width = (float)img.bmp.getWidth();
            img.bmpHeight = img.height = (float)img.bmp.getHeight();
        } catch (Exception e) {
            img = null;
        }
        return  img;
    }

    /**
     * アプリ専用領域のファイルへPNGとして書き出す
     * @param  strPrivatePath  ファイル名
     * @return 成功ならtrue,失敗ならfalse
     */
    public boolean write2File(String strPrivatePath) {
        boolean ret = false;

        if (bmp != null) {
            ContextWrapper wrapper = new ContextWrapper(GameView.mContext);
            try {
                FileOutputStream fout = wrapper.openFileOutput(strPrivatePath, 0);   // 0: プライベートモード
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.flush();
                fout.close();
                ret = true;
            } catch (Exception e) {
                Log.e("Image", "write2File error:" + e.toString());
            }
        }

        return  ret;
    }

    /**
     * 画像の拡大縮小
     * 本イメージのビットマップを拡大縮小し、原点情報も合わせる
     * @param  fScale  拡大率
     * @return 本イメージ
     */
    public Image transformImage(float fScale) {
		Matrix matrix = new Matrix();

		matrix.setScale(fScale, fScale);
		Bitmap tmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
		// The previous bitmap is recycled, so any other reference to it becomes unusable. The
		// display size resets to the new pixel size, which discards any earlier zoom or forceSize.
		bmp.recycle();
		bmp = tmp;
		bmpWidth = width = bmp.getWidth();
		bmpHeight = height = bmp.getHeight();

        for (int i = 0; i < nOriginCount; i++) {
        	// Origins are scaled with the bitmap and truncated toward zero. For example, offset 7
        	// at scale 0.5 becomes 3.
        	xOff[i] = (int) (xOff[i] * fScale);
        	yOff[i] = (int) (yOff[i] * fScale);
        }

		return this;
    }


    /**
     * ストリームにビットマップをJPEGで書き出す
     * nQualityによってどのくらい劣化させるかを指定できる
     * @param  out     出力先ストリーム
     * @param  nQuality  画像の品質（0-100：100に近づけば近づくほど劣化しない）
     * @return 成功ならtrue,失敗ならfalse
     */
    public boolean write2Stream(OutputStream out, int nQuality) {

        boolean ret = false;

        if (bmp != null) {
            try {
                // The stream is flushed but not closed; the caller keeps ownership. Failures are
                // logged and return false.
                bmp.compress(Bitmap.CompressFormat.JPEG, nQuality, out);
                out.flush();
                ret = true;
            } catch (Exception e) {
                Log.d("velnerel.lib", "write2Stream error:" + e.toString());
            }
        }

        return  ret;
    }

    /**
     * ストリームからの読み込み（未対応、常にfalse）
     * MSNetwork.Transmittableのオーバーライド
     * @param  in      入力ストリーム
     * @param  nLen    ストリームの長さ（バイト）
     * @return 常にfalse
     */
    @Override
    public boolean receive(InputStream in, int nLen) throws IOException {
        // Receiving is not supported: nothing is read from the stream.
        return  false;
    }

    /**
     * ストリームに画像を書き出す
     * MSNetwork.Transmittableのオーバーライド
     * @param  out     出力先ストリーム
     */
    @Override
    public void send(OutputStream out) throws IOException {
        write2Stream(out, DEAFULT_QUALITY);
    }

    /**
     * 画像の署名
     * JPEG圧縮結果のハッシュ値を署名として返す（初回のみ計算）
     * @return  32bit整数値の署名
     */
    public int getSignature() {
        // Computed once from the JPEG bytes at DEAFULT_QUALITY and then cached, so later drawing
        // into bmp does not change the returned value.
        if (signature == 0) {
            ByteArrayOutputStream _out = new ByteArrayOutputStream();
            write2Stream(_out, DEAFULT_QUALITY);
            signature = Arrays.hashCode(_out.toByteArray());
        }

        return  signature;
    }

    /**
     * イメージのグラフィックスを取得
     * @return  本イメージへのグラフィックス
     */
    public Graphics getGraphics() {
        // Each call creates a new Graphics over the same bitmap.
        return  new Graphics(bmp);
    }

    /**
     * テクスチャIDの取得
     * @return  テクスチャID
     */
    public int getTextureID() {
        return  idTexture;
    }

    public void setTextureID(int id) {
        idTexture = id;
    }

    /**
     * Scales from the pixel size, not the current display size, so repeated calls do not
     * accumulate. For example, a 200x100 bitmap with zoom(0.5, 2) shows at 100x200.
     */
    public Image zoom(float rX, float rY) {
        width = bmp.getWidth() * rX;
        height = bmp.getHeight() * rY;
        return  this;
    }

    public Image forceSize(float w, float h) {
        // The reset to pixel size makes forceWidth and forceHeight below derive the aspect from
        // the bitmap, not from an earlier zoom. A value <= 0 means "keep the aspect"; for example,
        // 200x100 with forceSize(-1, 50) gives 100x50. If both values are <= 0, the pixel size is
        // kept.
        width = bmp.getWidth();
        height = bmp.getHeight();
        if (w <= 0.0f && h <= 0.0f) {
            return  this;
        } else if (w <= 0.0f) {
            return  forceHeight(h);
        } else if (h <= 0.0f) {
            return  forceWidth(w);
        }
        width = w;
        height = h;

        return  this;
    }

    public Image forceWidth(float w) {
        // Keeps the current display aspect; called directly after zoom, it keeps the zoomed
        // aspect. For example, 200x100 with forceWidth(50) gives height 25.
        height = w / width * height;
        width = w;
        return  this;
    }

    public Image forceHeight(float h) {
        width = h / height * width;
        height = h;
        return  this;
    }

    /**
     * イメージのサイズを保証（アス比を保持して）
     * @return  本イメージ
     */
    public Image ensureSize(float w, float h) {
        float rX = w / bmp.getWidth();   // 拡縮率 X
        float rY = h / bmp.getHeight();  // 拡縮率 Y

        // The smaller ratio makes the whole image fit inside w x h. For example, 200x100 into
        // 100x100 gives rX 0.5 and rY 1, so zoom(0.5, 0.5) shows it at 100x50.
        if (rX > rY) {
            return  zoom(rY, rY);
        } else {
            return  zoom(rX, rX);
        }
    }

    public float getWidth() {
        return  width;
    }

    public float getHeight() {
        return  height;
    }

    public void getPoint(int nIndex, PointF pt) {
        // An index past the origin count, including when there are no origins, yields the center
        // of the display size. Otherwise the pixel offset is scaled by display/pixel size; for
        // example, offset 40 in a 200-pixel bitmap shown 100 wide gives 20.
        if (nIndex >= nOriginCount) {
        	pt.set(width / 2, height / 2);
        } else {
        	pt.x = (float)xOff[nIndex] * width / bmp.getWidth();
            pt.y = (float)yOff[nIndex] * height / bmp.getHeight();
        }
    }
    public Bitmap extractAlpha() {
        // Extracted once and cached, so later changes to bmp are not reflected.
        if (bmp != null && shadowBmp == null) {
            shadowBmp = bmp.extractAlpha();
        }
        return  shadowBmp;
    }

    public boolean hitTest(float dx, float dy, int anchor) {
        boolean bHit = false;

        // dx/dy are relative to the anchor point, and the anchor bits shift them to top-left-based
        // coordinates. For example, with width 100, anchor 1 and dx = -10, the result is 40.
        if ((anchor & 8) == 8) {                // 右揃え
            dx += width;
        } else if ((anchor & 1) == 1) {         // 水平中央
            dx += width / 2;
        }

        if ((anchor & 32) == 32) {              // 下揃え
            dy += height;
        } else if ((anchor & 2) == 2) {         // 垂直中央
            dy += height / 2;
        }

        if (dx >= 0 && dx < width && dy >= 0 && dy < height) {
            // Maps display coordinates to pixels before sampling.
            dx = bmp.getWidth() * dx / width;
            dy = bmp.getHeight() * dy / height;

            // Only a pixel value of 0 (fully transparent black) misses. Opaque black 0xFF000000
            // counts as a hit.
            if (bmp.getPixel((int)dx, (int)dy) != 0) {
                bHit = true;
            }
        }

        return  bHit;
    }

    static private boolean is_pngx(byte[] imagedata, int imageoffset) {
        // 先頭4バイトが "pngx"（リトルエンディアン）
        return readIntC(imagedata, imageoffset) == 0x78676E70;
    }

    static private int readIntC(byte[] imagedata, int imageoffset) {
        int nW;
        // Assembles a little-endian 32-bit int, least significant byte first.
        nW  = (imagedata[imageoffset+3] & 0xff) << 24;
        nW |= (imagedata[imageoffset+2] & 0xff) << 16;
        nW |= (imagedata[imageoffset+1] & 0xff) << 8;
        nW |= imagedata[imageoffset] & 0xff;
        return  nW;
    }

    static private short readShortC(byte[] imagedata, int imageoffset) {
        short sW;
        // Little-endian signed 16-bit value. For example, bytes FF FF give -1, so origin offsets
        // can be negative.
        sW  = (short)((imagedata[imageoffset+1] & 0xff) << 8);
        sW |= (short)(imagedata[imageoffset] & 0xff);
        return  sW;
    }
}
