/*
 * Builds a textured sphere of radius 1.5 in direct native-order buffers and draws it with OpenGL
 * ES 1.x, spinning about its Y axis. setTextureID creates the geometry on its first call, and draw
 * does nothing until then. nMode picks the camera distance, the spin period and which of two
 * texture slots is bound.
 */
package velnerel.game.wjc4e.Google;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

import velnerel.lib.GameView;
import velnerel.lib.MSGLObject;

public class MSSphere extends MSGLObject {
	/**
	 * Texture ids per slot, -1 until set, indexed by nMode % 2.
	 */
	int idTexture[] = {-1, -1};
	public void setMode(int mode) //GLごとに
	{
		nMode = mode;
	}
	
	/**
	 * nSize is the vertex count. It allocates 3 floats of 4 bytes each for positions and normals,
	 * 2 floats for texture coordinates, and nSize*6 indices of 2 bytes each. GL reads these
	 * buffers directly, which is why they use native byte order.
	 */
	public void setBufferSize(int nSize)
    {
    	VERTS = nSize;
    	// Allocate native buffers for holding 3D vertices.
    	// a float has 4 bytes so we allocate for each coordinate 4 bytes
        ByteBuffer vbb = ByteBuffer.allocateDirect(VERTS * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        mFVertexBuffer = vbb.asFloatBuffer();

        vbb = ByteBuffer.allocateDirect(VERTS * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        mFNormalBuffer = vbb.asFloatBuffer();

        vbb = ByteBuffer.allocateDirect(VERTS * 2 * 4);
        vbb.order(ByteOrder.nativeOrder());
        mTexBuffer = vbb.asFloatBuffer();
        
        //Setup index buffer
        mIndexCount = nSize * 6;

        vbb = ByteBuffer.allocateDirect(mIndexCount * 2);
        vbb.order(ByteOrder.nativeOrder());
        mIndexBuffer = vbb.asShortBuffer();
    }

	public void setVertex()
	{
	    //A sphere of radius 1.5
	    float r = 1.5f, stack, slice, x0, y0, z0, x1, y1, z1, theta1, theta3;

	    float TWOPI = (float)(Math.PI * 2), PIDIV2 = (float)(Math.PI / 2);
	    // Rings run only from 0 to NUM_STACKS/2 because each ring step is 2π/NUM_STACKS, so half
	    // the steps cover the range from pole to pole. At 48, this gives 49*25=1225 vertices; at
	    // 16, it gives 17*9=153.
	    int NUM_STACKS = GameView.bLowBatteryUseOnBoot ? 16 : 48;
	    int NUM_SLICES = NUM_STACKS;
	    

        setBufferSize((NUM_STACKS+1) * (NUM_STACKS/2+1));
        
        // Vertices per ring. Slice runs up to NUM_SLICES inclusive, so the seam vertex is
        // repeated, letting texture u reach its end value.
        int w = NUM_STACKS + 1;
        for (stack = 0; stack <= NUM_STACKS / 2; stack++) //南極から北極まで
        {
        	// Latitude runs from -π/2 at stack 0 to +π/2 at the last ring; longitude theta3 runs
        	// from 0 to 2π.
        	theta1 = stack *TWOPI/NUM_STACKS - PIDIV2;
            for (slice = 0; slice <= NUM_SLICES; slice++) 
            {
            	theta3 = slice *TWOPI/NUM_STACKS;
            	x0 = (float)(Math.cos(theta1) * Math.cos(theta3));
            	y0 = (float)Math.sin(theta1);
            	z0 = (float)(Math.cos(theta1) * Math.sin(theta3));

                // Positions are scaled to the radius, while the unscaled unit vector is kept as
                // the normal.
                x1 = x0 * r;
                y1 = y0 * r;
                z1 = z0 * r;

                mFVertexBuffer.put(x1);
                mFVertexBuffer.put(y1);
                mFVertexBuffer.put(z1);

                mFNormalBuffer.put(x0);
                mFNormalBuffer.put(y0);
                mFNormalBuffer.put(z0);
                
                // stack and slice are floats, so these divisions are not truncated. For example,
                // with 16 stacks, slice 4 gives u=-0.25 and stack 2 gives v=-0.25; both reach -1
                // at their last value.
                mTexBuffer.put(-slice/NUM_STACKS);
                mTexBuffer.put(-2 * stack/NUM_STACKS);

            	// Each cell between this ring and the next becomes two triangles. With w=17, stack
            	// 0 and slice 0 give (0,17,1) and (1,17,18). The largest index, 1224, fits in a
            	// short.
            	if (stack < NUM_STACKS/2 && slice < NUM_STACKS)
            	{
                    int n1 = (int)(stack * w + slice);
                    int n2 = (int)(stack * w + (1 + slice) % (w));

                    mIndexBuffer.put((short) n1);
                    mIndexBuffer.put((short) (n1 + w));
                    mIndexBuffer.put((short) n2);
                    
                    mIndexBuffer.put((short) n2);
                    mIndexBuffer.put((short) (n1 + w));
                    mIndexBuffer.put((short) (n2 + w));
            	}
            }
        }
        ((Buffer) mFVertexBuffer).position(0);
        ((Buffer) mTexBuffer).position(0);
        ((Buffer) mIndexBuffer).position(0);
	}

    void
    setupLights(GL10 gl) {
        //Start up OpenGL lighting, define some basic lights, and crank up the ambient a bit.
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_LIGHT0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, getFloatBuffer(new float[]{ 1, 1, 1, 1 }));
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, getFloatBuffer(new float[]{ 1, 1, 1, 1 }));
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, getFloatBuffer(new float[]{ 1, 1, 1, 1 }));
        // With w=1, this is a positional light placed at (1,1,0).
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, getFloatBuffer(new float[]{ 1, 1, 0, 1 }));
        
        gl.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, getFloatBuffer(new float[]{ 1, 1, 1, 1 }));
    }
    
	public int getTextureID()
	{
		return idTexture[nMode % 2];
	}
	
	public void setTextureID(int nWorkingMode, int id) //GLごとに
	{
		// The first texture assignment also builds the geometry; later calls only store the id.
		if (mFVertexBuffer == null) setVertex();
		idTexture[nWorkingMode % 2] = id;
	}


	/*
	 * Modes
	 * nMode < 2 … distant view, faster rotation
	 * otherwise … close view, slower rotation
	 * nMode % 2 selects the texture
	 */
	int nMode = 0;

	
	void doMotion(GL10 gl)
	{
        // One full turn every 20 s when distant or 100 s when close. For example, in mode 0 at
        // 5000 ms into the period, the angle is 0.018*5000=90 degrees. Using the wall clock keeps
        // the speed independent of frame rate.
        long lPeroid = (nMode < 2) ? 20000 : 100000; 
        long time = System.currentTimeMillis() % lPeroid; //lPeroid ミリ秒で一回転する。
        float angle = (360f/lPeroid) * ((int)time);
        gl.glRotatef(angle, 0, 1, 0);
	}
	
	/**
	 * geo_y is the X-axis tilt in draw: 38 degrees in the distant view, 3 in the close view.
	 */
	float geo_x = 127, geo_y = 38;
    int	mIndexCount;

    /**
     * Push and pop keep these transforms from leaking into other drawing, and loading identity
     * ignores whatever modelview was current. The last rotation issued, the spin in doMotion, is
     * the first one applied to the vertices.
     */
    public void draw(GL10 gl) {
        if (mFVertexBuffer != null)
        {
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glPushMatrix();
            gl.glLoadIdentity();

            if (nMode < 2)
            {
            	gl.glTranslatef(-1.5f, 0, -7); // 后退
            	gl.glRotatef(-23.5f, 0, 0, 1); // 黄道傾斜分を記録
            	gl.glRotatef(geo_y, 1, 0, 0); // カメラが上からは見ていることを表現する。
            } else
            {
            	gl.glTranslatef(0, -1, -3); // 后退
            	gl.glRotatef(-23.5f, 0, 0, 1); // 黄道傾斜分を記録
            	gl.glRotatef(geo_y-35, 1, 0, 0); // カメラが上からは見ていることを表現する。
            }
        	doMotion(gl);

            // binding the texture of map to the matrix
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, getTextureID());

            // Front faces are defined as clockwise and then culled, so only triangles that appear
            // counter-clockwise on screen are drawn.
            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glCullFace(GL10.GL_FRONT);
            gl.glFrontFace(GL10.GL_CW);

            gl.glEnable(GL10.GL_DEPTH_TEST);
            // Enable the vertex and texture state
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
            // Draws mIndexCount unsigned-short indices starting from the buffer's rewound
            // position.
            gl.glDrawElements(GL10.GL_TRIANGLES, mIndexCount, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);

            // Disable the vertices buffer.
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            
            // Disable face culling.
            gl.glDisable(GL10.GL_CULL_FACE);
            gl.glPopMatrix();
        }
    }
}
