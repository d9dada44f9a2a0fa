package velnerel.lib;

import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

/**
 * The wait cursor: a fan of eight bars turning in the middle of the screen, one step every
 * 100 ms, drawn over the game while GameView.bDrawWaitCursor is set.
 */
public class MSGLWait extends MSGLObject {
	static final int BARS = 8;

	@Override
	public void setVertex() {
		// Two vertices per bar, inner end at radius 0.04 and outer end at 0.1, so 8 bars need 16.
		setBufferSize(BARS * 2);
		for (int i = 0; i < BARS; i++) {
			double a = Math.PI * 2 * i / BARS;
			float c = (float) Math.cos(a), s = (float) Math.sin(a);
			mFVertexBuffer.put(new float[] {c * 0.04f, s * 0.04f, 0, c * 0.1f, s * 0.1f, 0});
		}
		for (int i = 0; i < VERTS; i++)
			mIndexBuffer.put((short) i);
		// Rewound after the puts, or GL would start reading at the end of the data.
		mFVertexBuffer.position(0);
		mIndexBuffer.position(0);
	}

	public void draw(GL10 gl) {
		// The buffers are built on the first draw.
		if (mFVertexBuffer == null) setVertex();
		// One 45° step every 100 ms: at 250 ms the step is 2, so the angle is 90°.
		float angle = 360f / BARS * (int) (SystemClock.uptimeMillis() / 100 % BARS);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Spans -0.5 to 0.5 on both axes, so the bars reach a tenth of the viewport's width and
		// height from its centre.
		gl.glOrthof(-0.5f, 0.5f, -0.5f, 0.5f, -1, 1);
		gl.glRotatef(angle, 0, 0, 1);
		// Plain white lines: texturing is off for them and turned back on afterwards.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);
		gl.glDrawElements(GL10.GL_LINES, VERTS, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glPopMatrix();
	}
}
