/*
 * Button that paints an orange or translucent face with an image and/or title plus a small count
 * badge, and can slide its bounds between two rectangles; setRect fixes the endpoints and repeated
 * step calls apply them.
 */
package velnerel.game.wjc4e.Google;

import velnerel.lib.CtrlButton;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.defkey;

public class CtrlWMButton extends CtrlButton{
	String strHelp=null;
	/**
	 * Rows are start, end and current bounds as x, y, width, height.
	 */
	float [][] mRect = new float[3][4];
	public boolean bSeeThrough=false;
	static final float MOTION_TIME= (500.f);
	
	CtrlWMButton(Image img, String strTitle){
		imgSrc = img;
		this.strTitle = strTitle;
	}
	public void setRect(boolean bFrom, float sx, float sy, float sw, float sh){
		// bFrom true makes the given rectangle the start and the current bounds the end; false
		// animates from the current bounds to the given one. The current row starts at the end.
		int i0 = (bFrom?1:0);
		int i1 = (bFrom?0:1);
		mRect[i0][0] = x;
		mRect[i0][1] = y;
		mRect[i0][2] = width;
		mRect[i0][3] = height;
		mRect[i1][0] = sx;
		mRect[i1][1] = sy;
		mRect[i1][2] = sw;
		mRect[i1][3] = sh;
		for(int i=0; i<4; ++i)
			mRect[2][i] = mRect[1][i];
	}
	public float step(long dt){
		// d is elapsed time over 500 ms, capped at 1, and bounds follow d squared: at 250 ms d is
		// 0.5 and a quarter of the way is covered. Returns d, which is 1 once the motion is done.
		float d = ((dt>=MOTION_TIME)?1:(dt/MOTION_TIME));
		for(int i=0; i<4; ++i){
			float s = (mRect[1][i]-mRect[0][i]);
			mRect[2][i] = mRect[0][i]+s*d*d;
		}
		x = mRect[2][0];
		y = mRect[2][1];
		width = mRect[2][2];
		height = mRect[2][3];
		return(d);
	} 
    public void OnPaint(Graphics g){
    	if(bSeeThrough){
    		g.setColorA((bPushed?0x80FF942B:defkey.TRANSPARENT_BACKGROUND_COLOR));
	    	g.fillRect(0, 0, width, height-1);
			g.setAlpha(255);
    	}else{
    		g.setColor(bPushed?0xA04F00:0xFF942B);	//设置RGB
	    	g.fillRect(0,0,width,height-1);
    	}
    	if(imgSrc != null){		
    		imgSrc.ensureSize(0.5f*width, 0.5f*height);
    		if(strTitle == null){
        		g.drawImage(imgSrc, width/2, height/2, 3);
    		}
    		else{
    			g.drawImage(imgSrc, width/2, height*0.381f, 3);
        		g.setFontSize(10);
            	g.setFontColor(0xffffff, ~6);
        		g.drawString(strTitle, width/2, height*0.800f, 3);
    		}
    	}
    	else{
    		g.setFontSize(12);
        	g.setFontColor(0xffffff, ~6);
        	g.drawString(strTitle, width/2, height/2, 3);
    	}
    	// A positive nSelect draws a badge near the top right showing the number, or ! from 10 on.
    	if(nSelect > 0){
    		float dx = width*0.831f, dy = height*0.165f;
    		g.setColor(0xffffff);
    		g.drawArc(dx, dy, 8);
    		g.setColor(0xea4c06);
    		g.fillArc(dx, dy, (8.2f));
    		g.setFontSize(12);
    		g.setFontColor(0xffffff, ~0);
    		g.drawString(nSelect<10?Integer.toString(nSelect):"!", dx, dy-1, 3);
    	}
    }
}
