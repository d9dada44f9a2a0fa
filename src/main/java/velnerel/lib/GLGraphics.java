/*
 * Implements the Graphics drawing calls with OpenGL ES 1.x through a static GL handle shared by
 * all instances, which setGL10 must set before any texture or draw call. Bitmaps become textures
 * lazily through addTexture; every generated ID is kept in bufferTextureIDs so releaseTexture and
 * releaseAllTexture can delete it. Image draws use either the OES draw-texture call with a crop
 * rectangle, or vertex arrays under a temporary orthographic projection that is pushed and popped.
 * Canvas y, which grows downward, is flipped against the static height to GL's upward y, and clip
 * changes are mirrored into the GL scissor test.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

////////////////////////////////////////////////////////////////
public class GLGraphics extends Graphics {
	public float rX = 1.0f, rY = 1.0f;
	/**
	 * Scale factors recorded by scale2Screen; they multiply image sizes, pivots and the positions
	 * in drawImageGLDirect, and stay 1 until that call.
	 */
	public float tRX = 1.0f, tRY = 1.0f;

	public GLGraphics(Bitmap bmp) {
		super(bmp);
		// The static field is shared by every instance, so this replaces the bitmap kept by any
		// earlier instance or by setTextureBuffer.
		GLGraphics.bmp = bmp;
	}

	static Bitmap bmp;
	static int nMainTexture;
	/**
	 * Uploads the back-buffer bitmap into a newly generated texture and keeps its ID in
	 * nMainTexture for updateCanvas; nothing happens while gl is still null.
	 */
	static public void setTextureBuffer(Bitmap bmp) {
		if (gl != null) {
			nMainTexture = getTextureID();
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, nMainTexture);

			// Nearest filtering when shrinking and linear when enlarging, unlike addTexture, which
			// uses linear for both.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			int nWidth = _getPower(bmp.getWidth());
			int nHeight = _getPower(bmp.getHeight());
			// A size that is not a power of two gets a padded texture, and the bitmap is copied
			// into its corner; for example a 480x320 bitmap gets a 512x512 texture.
			if (nWidth != bmp.getWidth() || nHeight != bmp.getHeight()) {
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(bmp), _getPower(bmp.getWidth()),
						_getPower(bmp.getHeight()), 0, GLUtils.getInternalFormat(bmp), GLUtils.getType(bmp), null);
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bmp);
			} else
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

			GLGraphics.bmp = bmp;
		}
	}

	/**
	 * At 1.0 the texture replaces the fragment colour unblended; below 1.0 it is multiplied by a
	 * grey whose four components all equal fAlpha, which fades colour and alpha together. The
	 * blend function is not set here, so whatever was last set applies.
	 */
	public void setGLAlpha(float fAlpha) {
		if (fAlpha == 1.0f) {
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
			gl.glDisable(GL10.GL_BLEND);
		} else {
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			gl.glEnable(GL10.GL_BLEND);
		}
		// fAlpha in here is 0-1.0f
		gl.glColor4f(fAlpha, fAlpha, fAlpha, fAlpha);
	}

	static public GL10 gl = null;
	static public GL11 gl11 = null;
	static public GL11ExtensionPack glEP = null;
	/**
	 * The casts throw ClassCastException unless the context also implements GL11 and
	 * GL11ExtensionPack. It then resets the modelview matrix, clears to transparent black and
	 * leaves a white colour with texture replace mode and no dithering, lighting or depth test.
	 */
	static public void setGL10(GL10 gl10) {
		gl = gl10;
		gl11 = (GL11) gl10;
		glEP = (GL11ExtensionPack) gl10;
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glColor4f(1f, 1f, 1f, 1f);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_DEPTH_TEST);
	}

	/**
	 * Every texture name ever generated, so that releaseAllTexture can delete them all.
	 */
	static Vector<Integer> bufferTextureIDs = new Vector<Integer>();
	/**
	 * One-slot scratch array; getTextureID is synchronized because every call writes to it.
	 */
	static int[] s_textures = new int[1];
	@Override
	public void scale2Screen(float rRx, float rRy) {
		tRX = rRx;
		tRY = rRy;
		super.scale2Screen(rRx, rRy);
	}
	
	/**
	 * Modulate mode multiplies textures by the current glColor, so setColor or setGLAlpha then
	 * tint or fade images; replace mode ignores that colour.
	 */
	public void EnableImageBlend(boolean bEnable) {
		int nMode = GL10.GL_REPLACE;
		if (bEnable)
			nMode = GL10.GL_MODULATE;
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, nMode);
	}

	/**
	 * Generates one texture name and records it before returning it; the log line is the only
	 * check for a missing gl.
	 */
	public synchronized static int getTextureID() {
		if (gl == null) {
			Log.e("velnerel.lib", "GLGraphics not initialized.");
		}
		gl.glGenTextures(1, s_textures, 0);
		bufferTextureIDs.add(s_textures[0]);
		return s_textures[0];
	}

	/**
	 * The ID is stored on the image before upload, so on a GL error the method deletes the
	 * texture, sets the ID back to -1 and returns false. Callers test for -1 to decide whether to
	 * retry.
	 */
	static public boolean addTexture(Image img) {
		int nTextureID = getTextureID();
		img.setTextureID(nTextureID);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, nTextureID);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		int nWidth = _getPower(img.bmp.getWidth());
		int nHeight = _getPower(img.bmp.getHeight());
		if (nWidth != img.bmp.getWidth() || nHeight != img.bmp.getHeight()) {
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(img.bmp), nWidth, nHeight, 0,
					GLUtils.getInternalFormat(img.bmp), GLUtils.getType(img.bmp), null);
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, img.bmp);
			// mmX and mmY are the fraction of the padded texture that the image fills, used as the
			// far texture coordinates. A 100-pixel-wide image in a 128 texture gives 100/128 =
			// 0.78125.
			img.mmX = img.bmpWidth / (float) _getPower((int) img.bmpWidth);
			img.mmY = img.bmpHeight / (float) _getPower((int) img.bmpHeight);
		} else
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, img.bmp, 0);

		// glGetError reports the oldest recorded error, which may come from a GL call made before
		// this method.
		int error = gl.glGetError();
		if (error != 0) {
			releaseTexture(nTextureID);
			img.setTextureID(-1);
			return false;
		}

		return true;
	}

	/**
	 * Smallest power of two not below d, worked out with logarithms: 300 gives log2 of about 8.23,
	 * ceil 9, result 512. d of 1 gives 1 and d of 0 gives 0.
	 */
	static int _getPower(int d) {
		return (int) Math.pow(2, Math.ceil((Math.log(d) / Math.log(2))));
	}

	/**
	 * Deletes each tracked name one at a time and empties the list. Image objects keep their IDs;
	 * this method does not reset them.
	 */
	static public void releaseAllTexture() {
		int[] arTexture = new int[1];
		if (bufferTextureIDs.size() > 0) {
			for (Integer nTexture : bufferTextureIDs) {
				arTexture[0] = nTexture;
				gl.glDeleteTextures(1, arTexture, 0);
			}

			bufferTextureIDs.removeAllElements();
		}
	}

	/**
	 * Deletes the texture in GL, then drops the first matching entry from the list; Integer is
	 * unboxed here, so values are compared.
	 */
	static public void releaseTexture(int nTexture) {
		int[] arTexture = new int[1];
		arTexture[0] = nTexture;

		gl.glDeleteTextures(1, arTexture, 0);
		for (int ix = 0; ix < bufferTextureIDs.size(); ix++) {
			if (bufferTextureIDs.get(ix) == nTexture) {
				bufferTextureIDs.remove(ix);
				break;
			}
		}
	}

	/**
	 * Both are used to flip y to GL's bottom origin and, in updateTexture and fillRectGL, to
	 * normalize coordinates to 0..1.
	 */
	static public int width; // screen width
	static public int height; // screen height
	
	static int[] uc_mTextureIV = new int[4];
	/**
	 * Draws part of the back-buffer texture to the screen with the draw-texture call. The crop
	 * rectangle starts at the source's bottom row and has a negative height because bitmap rows
	 * are stored top first: rcSrc (0,0,480,320) gives {0,320,480,-320}. GL_ONE as the source
	 * factor treats colours as premultiplied by alpha.
	 */
	static public void updateCanvas(Bitmap backBuffer, Rect rcSrc, Rect rcDst, boolean bNeedRefresh) {
		if (backBuffer != null) {
			uc_mTextureIV[0] = rcSrc.left;
			uc_mTextureIV[1] = rcSrc.bottom; // image bottom left
			uc_mTextureIV[2] = rcSrc.width();
			uc_mTextureIV[3] = - rcSrc.height();
			
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, nMainTexture);

			// Re-uploads the whole bitmap at the texture origin, so backBuffer must fit inside the
			// texture made by setTextureBuffer.
			if (bNeedRefresh) {
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, backBuffer);
			}
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, uc_mTextureIV, 0);
			((GL11Ext) gl).glDrawTexfOES(rcDst.left, height - rcDst.bottom, 0, rcDst.width(), rcDst.height());
		}
	}

	/**
	 * Draws img as a textured quad over a pixel rectangle at depth fViewPortZ. It ignores the
	 * current matrix and works in 0..1 units.
	 */
	static public void updateTexture(Image img, float fViewPortX, float fViewPortY, float fViewPortZ, float fWidth,
			float fHeight) {
		// Corners go in triangle-strip order: top-left, bottom-left, top-right, bottom-right.
		float[] pt = { fViewPortX, fViewPortY, fViewPortX, fViewPortY + fHeight, fViewPortX + fWidth, fViewPortY,
				fViewPortX + fWidth, fViewPortY + fHeight };

		float[] pt2 = { 0, 0, 0, img.mmY, img.mmX, 0, img.mmX, img.mmY, };

		// 4 vertices times 3 floats times 4 bytes each; a direct buffer in native order is what
		// the GL pointer calls read.
		FloatBuffer q = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (int i = 0; i < 4; i++) {
			q.put(pt[i * 2] / width);
			// With width 480 and height 320, the point (240,80) becomes (0.5, 0.75), since GL's y
			// grows upward.
			q.put(1 - pt[i * 2 + 1] / height);
			q.put(fViewPortZ);
		}
		q.position(0);
		FloatBuffer t2d0 = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		t2d0.put(pt2);
		t2d0.position(0);

		// set up matrices
		gl.glMatrixMode(GL10.GL_PROJECTION);
		// The projection is pushed so the unit ortho view lasts only for this draw; the matrix
		// mode is left on PROJECTION afterwards.
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0, 1, 0, 1, -1, 1);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, q);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, t2d0);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, img.getTextureID());

		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glPopMatrix();
	}

	@Override
	public void drawImageGL(Image img, float fDestX, float fDestY, int nflgAnchor) {
		// An image is uploaded on first draw; if that upload fails nothing is drawn.
		if (img.getTextureID() == -1 && !addTexture(img))
			return;

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, img.getTextureID());

		int[] mGlCropV = new int[4];
		int w = (int) img.bmpWidth;
		int h = (int) img.bmpHeight;
		mGlCropV[0] = 0;
		// Crop starts at the bottom row with a negative height so the top-first bitmap rows come
		// out upright.
		mGlCropV[1] = h; // imge bottom left
		mGlCropV[2] = w; // imge width
		mGlCropV[3] = -h; // image height
		
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mGlCropV, 0);

		float[] aPos = { fDestX, fDestY };

		// Only the destination point goes through the current matrix; the drawn size comes from
		// the image size times tRX and tRY.
		getMatrix().mapPoints(aPos);

		float fDx = aPos[0];
		float fDy = height - aPos[1]; // World horizon to up is (+) so height
										// -y
		float aw = img.width * tRX;
		float ah = img.height * tRY;

		// Without horizontal bits the point is the left edge; bit 8 makes it the right edge and
		// bit 1 the centre, and 8 is checked before 1.
		if ((nflgAnchor & 8) == 8) {
			fDx -= aw;
		} else if ((nflgAnchor & 1) == 1) {
			fDx -= aw / 2;
		}

		// The draw-texture call extends upward from fDy, so with no vertical bits the point is the
		// image's bottom edge on screen; bit 16 makes it the top edge and bit 2 the centre.
		if ((nflgAnchor & 16) == 16) {
			fDy -= ah;
		} else if ((nflgAnchor & 2) == 2) {
			fDy -= ah / 2;
		}

		// The depth test is off, so the z of 0 passed to the draw below has no effect.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		if (img.bHasAlpha) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			gl.glDisable(GL10.GL_BLEND);
		}
		((GL11Ext) gl).glDrawTexfOES(fDx, fDy, 0, aw, ah);
	}

	/**
	 * Crop rectangle reused on each call to drawImageGLDirect on this instance.
	 */
	int[] mGLDTextureIV = new int[4];

	/**
	 * Like drawImageGL, but the current matrix is skipped and the point is only scaled by tRX and
	 * tRY. With bRedraw the bitmap is uploaded again, so img.bmp must not have been recycled.
	 */
	public void drawImageGLDirect(Image img, float fDestX, float fDestY, int nflgAnchor, boolean bRedraw) {
		if (img.getTextureID() == -1 && !addTexture(img))
			return;

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, img.getTextureID());

		if (bRedraw) {
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, img.bmp);
		}

		int w = (int) img.bmpWidth;
		int h = (int) img.bmpHeight;
		mGLDTextureIV[0] = 0;
		mGLDTextureIV[1] = h; // imge bottom left
		mGLDTextureIV[2] = w; // imge width
		mGLDTextureIV[3] = -h; // image height
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mGLDTextureIV, 0);

		float fDx = fDestX * tRX;
		float fDy = height - fDestY * tRY;
		float aw = img.width* tRX;
		float ah = img.height * tRY;

		if ((nflgAnchor & 8) == 8) {
			fDx -= aw;
		} else if ((nflgAnchor & 1) == 1) {
			fDx -= aw / 2;
		}

		if ((nflgAnchor & 16) == 16) {
			fDy -= ah;
		} else if ((nflgAnchor & 2) == 2) {
			fDy -= ah / 2;
		}
		// The depth test is enabled so the z of -0.1 below takes part in depth testing.
		gl.glEnable(GL10.GL_DEPTH_TEST); // to use z value
		// The scissor is turned off so the clip is ignored; it stays off until the next clip
		// change calls updateScissor.
		gl.glDisable(GL10.GL_SCISSOR_TEST);

		if (img.bHasAlpha) {
			gl.glEnable(GL10.GL_BLEND);
			// GL_ONE as the source factor expects premultiplied colours, unlike drawImageGL, which
			// uses GL_SRC_ALPHA.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			gl.glDisable(GL10.GL_BLEND);
		}
		((GL11Ext) gl).glDrawTexfOES(fDx, fDy, -0.1f, aw, ah);
	}

	@Override
	public void drawImageGLRotate(Image img, float fCx, float fCy, float fPivotX, float fPivotY, float fRotAngle) {
		if (img.getTextureID() != -1 || addTexture(img)) {
			float[] fPt = { 0, 0, 0, -img.height, img.width, 0, img.width, -img.height, };
			 
			// Texture t grows down the bitmap, so the vertices at -height take mmY and the image
			// stays upright.
			float[] pt2 = { 0, 0, 0, img.mmY, img.mmX, 0, img.mmX, img.mmY, };

			getMatrix().mapPoints(fPt);

			FloatBuffer q = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			for (int i = 0; i < 4; i++) {
				q.put(fPt[i * 2] - fPivotX * tRX);
				q.put(fPt[i * 2 + 1] + fPivotY * tRY);
				q.put(0);
			}
			q.position(0);

			FloatBuffer t2d0 = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			t2d0.put(pt2);
			t2d0.position(0);

			// set up matrices
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// Pixel units this time, with a depth range of plus or minus the screen width.
			gl.glOrthof(0, width, 0, height, -width, width);

			// rotation centre in screen coordinates
			float[] aPos = { fCx, fCy };
			getMatrix().mapPoints(aPos);

			float fDx = aPos[0];
			float fDy = height - aPos[1];

			gl.glTranslatef(fDx, fDy, 0);
			gl.glRotatef(fRotAngle, 0, 0, 1);

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, q);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, t2d0);

			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, img.getTextureID());

			if (img.bHasAlpha) {
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			} else {
				gl.glDisable(GL10.GL_BLEND);
			}
			
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glPopMatrix();
		}
	}

	@Override
	public void fillRectGL(float fDestX, float fDestY, float fWidth, float fHeight) {
		float[] pt = { fDestX, fDestY, fDestX, fDestY + fHeight, fDestX + fWidth, fDestY,
				fDestX + fWidth, fDestY + fHeight };

		getMatrix().mapPoints(pt);

		FloatBuffer q = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (int i = 0; i < 4; i++) {
			q.put(pt[i * 2] / width);
			q.put(1 - pt[i * 2 + 1] / height);
			q.put(0);
		}
		q.position(0);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0, 1, 0, 1, -1, 1);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, q);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		// setColor applies the paint colour and may turn on blending; the blend is turned off
		// again after the draw.
		setColor(default_paint.getColor());

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glDisable(GL10.GL_BLEND);
		gl.glPopMatrix();
	}

	@Override
	public void drawLineGL(float fX1, float fY1, float fX2, float fY2) {
		float[] pt = { fX1, fY1, fX2, fY2 };
		getMatrix().mapPoints(pt);

		// Two vertices times 3 floats times 4 bytes each.
		FloatBuffer q = ByteBuffer.allocateDirect(4 * 3 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (int i = 0; i < 2; i++) {
			q.put(pt[i * 2]);
			q.put(height - pt[i * 2 + 1]);
			q.put(0);
		}
		q.position(0);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0, width, 0, height, -1, 1);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, q);
		gl.glDisable(GL10.GL_TEXTURE_2D);

		setColor(default_paint.getColor());
		gl.glLineWidth(default_paint.getStrokeWidth());
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 2);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_BLEND);
		gl.glPopMatrix();
	}

	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
		setColor(default_paint.getColor());
	}

	@Override
	public void setColor(int nRgbColor) {
		super.setColor(nRgbColor);

		float r = (nRgbColor >> 16) & 0xff;
		float g = (nRgbColor >> 8) & 0xff;
		float b = (nRgbColor >> 0) & 0xff;
		float alpha = (float) default_paint.getAlpha();
		if (this.alpha == 255) {
			gl.glDisable(GL10.GL_BLEND);
		} else {
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}

		gl.glColor4f(r / 255.0f, g / 255.0f, b / 255.0f, alpha / 255f);
	}

	/**
	 * Reused rectangle for the clip mapped into screen space.
	 */
	RectF rcMatClip = new RectF(getClipBounds());

	/**
	 * Maps the current clip through the matrix into rcMatClip. A clip that covers the whole screen
	 * turns scissoring off. Otherwise the scissor y is flipped to GL's bottom origin.
	 */
	private void updateScissor() {
		rcMatClip.set(getClipBounds());
		getMatrix().mapRect(rcMatClip);

		// With a 480x320 screen, a mapped clip of (0,0,480,320) covers everything, so scissoring
		// is turned off.
		if (rcMatClip.left <= 0 && rcMatClip.top <= 0 && rcMatClip.width() >= width && rcMatClip.height() >= height)
			gl.glDisable(GL10.GL_SCISSOR_TEST);
		else {
			gl.glEnable(GL10.GL_SCISSOR_TEST);
			// On a 320-high screen, a clip of (10,20,110,70) becomes scissor x 10, y 250, width
			// 100, height 50.
			gl.glScissor((int) rcMatClip.left, (int) (height - rcMatClip.bottom), (int) (rcMatClip.width()),
					(int) rcMatClip.height());
		}
	}

	@Override
	public void setClip(float x, float y, float width, float height) {
		super.setClip(x, y, width, height);
		updateScissor();
	}

	@Override
	public boolean clipRect(float x, float y, float width, float height) {
		boolean bIsNotEmpty = super.clipRect(x, y, width, height);
		updateScissor();

		return bIsNotEmpty;
	}

	@Override
	public void resetClip() {
		super.resetClip();
		// After a reset the clip is not mapped again; scissoring is simply turned off.
		gl.glDisable(GL10.GL_SCISSOR_TEST);
	}

	@Override
	public void recoverClip() {
		super.recoverClip();
		updateScissor();
	}

	@Override
	public void restoreToCount(int nCount) {
		super.restoreToCount(nCount);
		updateScissor();
	}

	@Override
	public void restore() {
		super.restore();
		updateScissor();
	}

	static final public int FNTBG_TRANSPARENT = -1;
	static final public int FNTBG_DECOSTYLE = -2;
	static final public int FNTBG_DISABLED = -3;
	static final public int FNTBG_SCAR = -4;
	static final public int FNTBG_BOLD = -5;
	static final public int FNTBG_DEEPSCAR = -6;
	static final public int FNTBG_FLOAT = -7;
}
