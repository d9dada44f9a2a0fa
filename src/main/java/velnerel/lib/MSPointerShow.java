/*
 * Draws a small triangle that spins at the last touch point, with one colour per corner, and fades
 * it out after a delay set by touch pressure. setParam records the point and restarts the
 * countdown. setVertex fills the geometry once, and draw runs each frame. Both draw and setParam
 * need vw and vh to hold the view size.
 */
package velnerel.lib;

import android.os.SystemClock;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class MSPointerShow extends MSGLObject{

    FloatBuffer mColorBuffer;
    float tx = 0.0f;
    float ty = 0.0f;
    float pressure = 0.0f;
	float vw=0,vh=0;
	int nAlpha = 0;
	
	int tick=100;
	
	/**
	 * Corners are scaled by 0.1, so the triangle is 0.1 units wide in a view whose width is 1. The
	 * index buffer lists 0 to VERTS-1, and both buffers are rewound so GL reads them from the
	 * start.
	 */
	@Override
	public void setVertex()
	{
		int i, j;
        
        setBufferSize(3);
        
        float verts[] = {
        		-0.5f, -0.25f, 0,
        		 0.5f, -0.25f, 0,
        		0.0f,  0.559016994f, 0};
        		
        for (i = 0; i < VERTS; i++)
             for (j = 0; j < 3; j++)
            	 ((MSGLObject)this).mFVertexBuffer.put(verts[i*3+j]*0.1f);
        
        for (i = 0; i < VERTS; i++)
           ((MSGLObject)this).mIndexBuffer.put((short) i);
        
        float colors[] = {
                0, 0, 1,  1,
                0, 1, 0,  1,
                1, 0, 0,  1
            };
       
               
        mColorBuffer = getFloatBuffer(colors);
        mFVertexBuffer.position(0);
        mIndexBuffer.position(0);
	}
	
	public void draw(GL10 gl)
	{
		// tick rises by 15 each frame. Once it passes 60, nAlpha halves each frame and drawing
		// stops at zero; 255 reaches 0 after eight halvings.
		if( tick > 60 )
		{
			if( nAlpha == 0 )
				return;
			nAlpha/=2;
		}
		tick += 15;
	    // Makes one full turn per second: 0.36 × (0..999 ms) gives 0 to about 359.6 degrees.
	    float angle = 0.36f * ((int) (SystemClock.uptimeMillis() % 1000L));

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Width is normalised to 1, so x is tx/vw, and the screen's downward y is flipped to vh -
		// ty, also divided by vw.
		gl.glOrthof(0, 1.0f, 0,vh/vw,  -1, 1);
		gl.glTranslatef(tx/vw,(vh-ty)/vw, 0);
	    gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glVertexPointer(3,GL10.GL_FLOAT, 0, mFVertexBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
        
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, VERTS, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
    	gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glPopMatrix();
	}
	
	public boolean setParam( float tx, float ty, float pressure )
	{
		//Return True if its new position!
		
		if ( vw==0 || vh==0 )
			return false;
		
		boolean bNew = false;
		if( Math.abs(tx- this.tx) > 1 || Math.abs(ty-this.ty)>1 )
			bNew = true;

			
		this.tx = tx;
		this.ty = ty;
		this.pressure = pressure;

		this.nAlpha = 255;
		
		// Harder presses start tick lower, so the pointer stays longer. Pressure 1.0 gives -30,
		// which passes 60 after seven frames; tick never starts below -100.
		tick = Math.max(-100, -(int)(pressure*30));

		return bNew;
	}
	
}
