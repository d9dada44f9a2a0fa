/*
 * A popup frame that tells GameView the window is empty when its paint reports no update.
 * testPaint instead renders each child into its own texture, recreating it when missing or when
 * its size differs from the child's. It then draws each child's Render() result at the child's
 * position and always returns false.
 */
package velnerel.lib;

public class CtrlMainFrame extends CtrlPopup {
	@Override
	public boolean paint(Graphics g) {
		
		boolean bIsNeed2Updated = super.paint(g);
		if(!bIsNeed2Updated)GameView.SetWindowEmpty();
		return bIsNeed2Updated;
	}
	
	boolean testPaint(Graphics g){
		if(!isVisible()){ 
			rcInvalid.setEmpty();
			return false;
		}
		GLGraphics gl = (GLGraphics)g;
		CtrlBase b = child;
		
		while(b!=null){
			// recreate the child's render texture when missing or resized
			if(b.imgRender==null ||	
		   	    b.imgRender.width != b.width || 
		   	    b.imgRender.height != b.height){
				if(b.imgRender!=null){
					b.imgRender.bmp.recycle();
					if(b.imgRender.getTextureID()!=-1)
						GLGraphics.releaseTexture(b.imgRender.getTextureID());
				}
				// The bitmap is allocated at the child's size scaled by tRX and tRY, while
				// forceSize keeps the image's reported size equal to the child's size.
				b.imgRender = Image.createImage(b.width*gl.tRX, b.height*gl.tRY);
				b.imgRender.bmp.eraseColor(0);
				b.imgRender.forceSize(b.width, b.height);
				GLGraphics.addTexture(b.imgRender);
				b.gRender = b.imgRender.getGraphics();
				b.gRender.scale2Screen(1.0f/GameView.rX, 1.0f/GameView.rY);
				b.invalidate();
			}
			gl.setGLAlpha(1.0f);
	 		gl.drawImageGLDirect(b.imgRender, b.x, b.y, 
	 				20, b.Render());
			b=b.next;
		} 
		GameView.SetWindowEmpty();
		return false;
	} 
}
