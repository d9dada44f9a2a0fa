/*
 * Builds direct buffers in native byte order for GL10 pointer calls to read. A subclass sets their
 * size, fills them in setVertex and passes them to GL in draw; MSGLWait builds its buffers on its
 * first draw.
 */
package velnerel.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the objects drawn straight with OpenGL ES: native vertex, normal, texture and index
 * buffers sized by setBufferSize, filled by setVertex.
 */
public abstract class MSGLObject {
	protected int VERTS;
	protected FloatBuffer mFVertexBuffer;
	protected FloatBuffer mFNormalBuffer;
	protected FloatBuffer mTexBuffer;
	protected ShortBuffer mIndexBuffer;

	public void setBufferSize(int nSize) {
		VERTS = nSize;
		// Each vertex takes three four-byte floats: 16 vertices need 192 bytes.
		mFVertexBuffer = allocate(VERTS * 3 * 4).asFloatBuffer();
		mFNormalBuffer = allocate(VERTS * 3 * 4).asFloatBuffer();
		mTexBuffer = allocate(VERTS * 2 * 4).asFloatBuffer();
		// One two-byte short index per vertex.
		mIndexBuffer = allocate(VERTS * 2).asShortBuffer();
	}

	public static FloatBuffer getFloatBuffer(float[] values) {
		FloatBuffer fb = allocate(values.length * 4).asFloatBuffer();
		fb.put(values);
		// Rewinds the buffer so that GL reads it from the first value.
		fb.position(0);
		return fb;
	}

	private static ByteBuffer allocate(int nBytes) {
		ByteBuffer bb = ByteBuffer.allocateDirect(nBytes);
		bb.order(ByteOrder.nativeOrder());
		return bb;
	}

	public abstract void setVertex();

	public abstract void draw(GL10 gl);
}
