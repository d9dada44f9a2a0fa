/*
 * Drawing helpers shared by the game screens: window and popup frames, title bars, frame buttons,
 * scrolling and wrapped text, framed images, animated clouds and tiled fills. initMisc must run
 * first, because the instance helpers read App, and the static png is needed by clear.
 * drawWindowFrame records the content area in vx/vy/vw/vh. addCloseButton (when it is not placed
 * on the title) and addOnFrame then use that area to place their buttons, so they depend on the
 * most recent frame drawn.
 */
package velnerel.game.wjc4e.Google;

import android.graphics.BitmapShader;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Random;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MMF;
import velnerel.lib.defkey;

public class Misc {

	CCC4 App;
	static PNGList png;
	static Random rnd = new Random();
	MMF mmfTmp;

	void initMisc(CCC4 App) {
		png = App.png;
		this.App = App;
	}
	int vx; //valid area
	int vy;
	int vw;
	int vh;
	/**
	 * Draws a window frame with a title bar.
	 * nCmds reserves room for command buttons on the right of the title bar.
	 */
	 void drawWindowFrame(Graphics g, int x,int y,int w,int h,String strTitle, int nCmds) {
		 drawWindowFrame(g, x,y,w,h,strTitle,nCmds,false);
	}

	 /**
	  * The margin m is 4, or 1 when transparent. The title bar is 30 high and is shortened by 32
	  * pixels for each command slot. The content area lies below it, so with m=4 and w=200 we get
	  * vw=192 and vh=h-42.
	  */
	 void drawWindowFrame(Graphics g, int x,int y,int w,int h,String strTitle,int nCmds,boolean bTransparent) {
		 int m =4;
		if (bTransparent) {
			g.setReplaceMode();
			g.setColorA(defkey.TRANSPARENT_BACKGROUND_COLOR);
			g.fillRoundRect(x, y, w, h);
			g.setAlpha(255);
			g.resetMode();
			m = 1;
		} else {
			_drawPopupFrame1(g,x,y,w,h,true,def.MAIN_RGB,0);
		}

		g.setColor(def.MAIN_RGB);
		g.drawRoundRect(x+m, y+m, w-m*2-1-nCmds*32,30, 3,3);
		g.setFontSize(defkey.FONT_SIZE);
		g.setFontColor(def.MAIN_RGB, -1);
		g.drawString(strTitle, x+m*2, y + m+15, 6);
		vx =x+m;
		vy =y+m+30+2;
		vw =w-m*2;
		vh =h-(m*2+30+2);
	}


	 boolean drawPopupFrame(Graphics g,int x,int y,int w,int h) {
		return drawPopupFrame(g, x,y,w,h, App.nAniTicker, 0);
	}
	 /**
	  * The popup grows over ticks: n is capped at 4 and nR=101-2^(4-n), giving 85, 93, 97, 99 and
	  * then 100 percent of w and h, centred on the box. The sound plays only on tick 0. It returns
	  * true once full size is reached.
	  */
	 boolean drawPopupFrame(Graphics g,int x,int y,int w,int h, int n/*nAniTicker*/, int nType) {
		 
		int nR;
		
		if (n>4) {
			nR=4;
		} else {
			nR=n;
		}
		
		if (nR==0) {
			App.playEffect(R.raw.fx01);
		}
		
		final int cx = x + w/2;
		final int cy = y + h/2;
		nR=101-(1<<(4-nR));
		_drawPopupFrame1(g,cx-w*nR/200,cy-h*nR/200,w*nR/100,h*nR/100,nType==0);
		
		return nR==100;
	}
	 void _drawPopupFrame0(Graphics g,int x,int y,int w,int h) {
         g.setColor(16777215);
         g.fillRect(x, y ,w, h);

         g.setColor(0);
         g.drawRect(x, y ,w-1, h-1);
 		 g.drawRect(x +1, y+1 ,w-3, h-3);
	}
	 void _drawPopupFrame1(Graphics g,float x,float y,float w,float h,boolean bSolid) {
		 _drawPopupFrame1(g,x,y,w,h,bSolid,def.MAIN_RGB, 0);
	}
	 void _drawPopupFrame1(Graphics g,float x,float y,float w,float h,boolean bSolid,int rgb1, int rgb2) {

		// Only the fill is made translucent; the outline is always drawn opaque.
		g.setAlpha(bSolid?255:64);
									g.setColor(rgb2);
					 				g.fillRoundRect(x +1, y+1 ,w-3, h-3,5,5);
		g.setAlpha(255);
 				 					g.setColor(rgb1);
 				 					g.drawRoundRect(x +1, y+1 ,w-3, h-3,5,5);
	}

	public static void drawEmbedFrame(Graphics g,RectF rc, int color) {
		float r = 3;
		g.line_paint.setStrokeWidth(1);
		// First draws a pale outline shifted by rX/rY as a highlight, then the coloured outline at
		// the original spot. The offset is undone so the caller's rect comes back unchanged.
		rc.offset(g.rX, g.rY);
			g.line_paint.setColor(0x40FFFFFF);
		g.drawRoundRect(rc,r,r,g.line_paint);
			g.line_paint.setColor(color);
		rc.offset(-g.rX, -g.rY);
		g.drawRoundRect(rc,r,r,g.line_paint);
		g.line_paint.setStrokeWidth(g.defStroke);
	}
	/**
	 * Draws a title bar across the top of the screen.
	 */
	void drawTitle(Graphics g, String strTitle) {
		_drawPopupFrame1(g,10,10,GameView.ASW -20,40,true);
		g.setFontColor(16777215, -1);
		g.setFontSize(defkey.FONT_SIZE);
		g.drawString(strTitle, 20, 30, 6 );
	}
	void addCloseButton(CtrlBase dlg,boolean OnTitle) {
		int x,y,r;
		if (OnTitle) {
			x=GameView.ASW -47;
			y=5;
			r=33;
		} else {
			x=vx +vw -31;
			y=vy-32;
			r=30;
		}
		// Clicking sends key 28 to App rather than handling the close here.
		dlg.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_revert), GameView.getString(android.R.string.cancel),false)
				.registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public void onClick(CtrlBase ctrl) {
						App.keyPressed(28);
					}
				}))
		.setBounds(x,y,r,r)
		.setID(999);
	}
	public void addOnFrame(CtrlBase dlg, CtrlBase ctrl,int nOrderFromRight) {
		int x,y,r;
		// Slots step 31 pixels left from the frame's right edge; order 0 shares the position of
		// the off-title close button.
		x=vx +vw -nOrderFromRight *31 -31;
		y=vy-32;
		r=30;
		dlg.addChild(ctrl)
		.setBounds(x,y,r,r);
	}

	 /**
		* @return 한줄을 넘어서는 길이인지 여부
		*
	  * Draw String with scrolling.
	  */
	public static boolean drawScrollString(Graphics g, String strText, float x,float y, float w) {
		float nW = g.getStringPixelLength(strText);
		if (nW > w) {
			final float nTW = nW + w;
			// Runs in whole pixels, one every 20 ms, over nW+w pixels, so the text enters at the
			// right edge x+w and leaves to the left; for example nW=300 and w=200 give a 10 s
			// cycle.
			final float nP=(System.currentTimeMillis() % (((int)nTW)*20))/20;
			g.drawString(strText, x + w-nP, y, 6);
		} else {
			g.drawString(strText, x, y, 6);
		}
		return nW>w;
	}
	/**
	 * Draws an image clipped to a rounded frame with a small title.
	 *
	 */
	 public static void drawFramedImage(Graphics g,velnerel.lib.Image imgSrc,String strTitle,int x,int y,int w,int h) {
		//Clip
		Path clip = new Path();
		clip.addRoundRect(new RectF(x+1,y+1,x+w-3,y+h-3),5,5,Path.Direction.CW);
		g.reserveClip();
		g.clipPath(clip);
		//Draw
		if (imgSrc!=null) {
			// The image is forced to the frame size before drawing.
			imgSrc.forceSize(w, h);
			g.drawImage(imgSrc, x, y, 20);
		} else {
			g.setColor(0);
			g.fillRect(x,y,w,h);
		}
		//Recover
		g.recoverClip();
		g.setColor(def.MAIN_RGB);
		g.drawRoundRect(x+1, y+1, w-3,h-3, 5,5);
		g.setFontSize(8);
		g.drawString(strTitle, x+5, y+5, 20);
		g.setFontSize(defkey.FONT_SIZE);
	}
	 /**
	  * draw boxed multi line text.
	  */
	 public static int drawBoxedMsg(Graphics g,String str,int x,int y,int w) {
			int s =0;
			int dy = 0;
			if (str != null) {
				do {
					int e=s;
					int lspc=s;
					int pos = str.indexOf('\n',s+1);
					if (pos==-1) pos=str.length();
					float d=0; float dspc=0;
					while(e<pos) {
						if (str.charAt(e)==' ') { lspc = e; dspc=d; } //gather space
						e++;
						d=g.getStringPixelLength(str.substring(s, e));
						if (d > w) {
							if (dspc>w*0.8f)  e = lspc; //if space is near to left
							else e--; //not exist space: one text.
							break;
						}
					} //~while
					// trim drops the space or newline left at the start of a line after a break.
					g.drawString(str.substring(s, e).trim(),x,y+dy,20);
					dy += g.FNT_HEIGHT+3;
					s = e;
				} while(s < str.length());
				return dy;
			} else {
				return 0; //do nothing.
			}
	}
	
	public static void drawCloud(Graphics g, int nMaxAlpha, float x,float y, float w, float h ,int rgbCenter, int rgbEdge) {
		// Reseeding with a fixed seed keeps puff positions, sizes and alphas the same every frame;
		// only the time-based wobble of up to 5 pixels moves them. A 300x150 area gives
		// max(3,50)=50 puffs.
		rnd.setSeed(defkey.RandomSeed);
		final double pi = 3.141592/180;
		double nH = System.currentTimeMillis()*pi/16;
		int nD = (int)Math.max(3,w*h/900);
		float centerY= y + h/2;
		float centerX= x + w/2;
		for(int i=0;i<nD;i++ ) {
			int r = rnd.nextInt(20)+10;
			// The alpha falls between nMaxAlpha/2 and nMaxAlpha and is placed in the top byte
			// before being ORed into rgbCenter.
			int c = (int)((rnd.nextFloat()+1)*nMaxAlpha/2)<<24;
			float d;
			d = (rnd.nextFloat() - 0.5f);
			float dy = (float)((float)(d * Math.cos(d * 3.141592)) * h + centerY + 5*Math.cos(i+nH));
			d = (rnd.nextFloat() - 0.5f);
			float dx = (float)((float)(d * Math.cos(d * 3.141592 / 2)) * w + centerX + 5*Math.sin(i+nH));
			g.default_paint.setShader(new RadialGradient(dx,dy, r, rgbCenter|c, rgbEdge, Shader.TileMode.CLAMP));
			g.fillArc(dx,dy,r);
		}
		g.default_paint.setShader(null);
		g.default_paint.setColor(0xFF000000);
	}
	static void clear(Graphics g,int nPattern, RectF rc, boolean bEmboss) {
		 final Image img = png.prepareImages(0,nPattern);
		 Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 paint.setStyle(Paint.Style.FILL);
		 paint.setShader(new BitmapShader(img.bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		if (bEmboss) {
			EmbossMaskFilter eb = new EmbossMaskFilter(new float[]{1,0.8f,1}, .3f, 6, 3.5f);
			paint.setMaskFilter(eb);
		}
		 // rc is changed in place to unscaled coordinates, then the canvas is scaled by rX/rY and
		 // restored after drawing, so the tiled pattern is scaled along with the rect.
		 rc.left/=g.rX;
		 rc.top/=g.rY;
		 rc.right/=g.rX;
		 rc.bottom/=g.rY;
		g.scale(g.rX, g.rY);
		 g.drawRect(rc, paint);
		g.scale(1f/g.rX,1f/g.rY);
		 if (bEmboss) 
			 paint.setMaskFilter(null);
		 paint.setShader(null);
	}
}
