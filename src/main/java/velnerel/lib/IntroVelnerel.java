package velnerel.lib;

import android.os.SystemClock;

/**
 * The publisher's intro: its name fades in on black over one second and stays. The caller times
 * the intro and plays its sound; this control only draws, repainting itself every frame.
 */
public class IntroVelnerel extends CtrlBase {
	static final long FADE_TIME = 1000;
	long tStart;

	public void reset() {
		tStart = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	public void OnPaint(Graphics g) {
		// 0 at reset, 0.5 after 500 ms, then held at 1 from FADE_TIME on.
		float fr = Math.min((float) (SystemClock.uptimeMillis() - tStart) / FADE_TIME, 1);
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setFontColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
		g.setAlpha((int) (255 * fr));
		g.drawString("VELNEREL", width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		// Restored so whatever draws next is opaque.
		g.setAlpha(255);
		// Repaints on every frame, also after the fade has ended.
		invalidate();
	}
}
