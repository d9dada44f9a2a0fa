/*
 * Abstract base for a game drawn with OpenGL ES 1.x, plus static helpers for sound, speech,
 * messages, location and package queries. On each frame MSRenderer has the subclass's OnDraw paint
 * into a bitmap-backed GLGraphics canvas, sends that bitmap to the screen through
 * GLGraphics.updateCanvas, then drains touch input that onTouchEvent queued as packed ints in
 * keyRing. rX/rY, actRect and rcDirty are static and shared by all instances; they map logical
 * coordinates (ASW x ASH) to screen pixels. The constructor must run before any static helper,
 * since they use mContext and mHandler, and setMetrics must run before ResetWindow or
 * recalcLayout, which read actRect and mGameCanvas.
 */
package velnerel.lib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import velnerel.game.wjc4e.Google.PNGList;
import velnerel.game.wjc4e.Google.R;

/**
 * Subclasses must implement onBackPressed and normally override OnDraw and keyPressed, which the
 * render thread calls each frame.
 */
public abstract class GameView extends GLSurfaceView implements SurfaceHolder.Callback {

	static final long SPF = 40;

	public static Context mContext;
	public static Handler mHandler;
	public static SurfaceHolder mSurfaceHolder;
	public static GLGraphics mGameCanvas;
	/**
	 * Logical screen size that game code draws in; recalcLayout may widen or narrow ASW to match
	 * the display's aspect ratio, while ASH stays fixed.
	 */
	public static int ASW = 546, ASH = 320;
	public static int FNT_HEIGHT = 0, HANFONT_WIDTH = 11, ENGFONT_WIDTH = 6;
	/**
	 * rX and rY are logical units per screen pixel, so a screen coordinate times rX gives a
	 * logical one; cx and cy are the logical centre.
	 */
	public static float rX = 1.0f, rY = 1.0f; public static int cx, cy;
	static Rect actRect = null;
	/**
	 * Starts true, so onDrawFrame draws nothing and handles no input until it is set to false.
	 */
	public static boolean bRunLock = true;
	public static boolean bLowBatteryUseOnBoot = false;
	public static boolean bOnPurpose = false;

	public PNGList png = new PNGList();
	public CtrlPopup dlg = new CtrlPopup();
	public MSTextFile txt = new MSTextFile();
	public MSPointerShow ptShow = new MSPointerShow();
	public MSGLWait glWait = new MSGLWait();

	private static TextToSpeech mTts = null;
	protected static boolean bText2Speech = true;
	static String strSpeaking = null;
	/**
	 * Used first-in first-out: ShowHelpMessage takes from index 0, despite the Stack type.
	 */
	static Stack<String> stkStrHelp = new Stack<String>();
	static Geocoder m_Geocoder = null;

	public static boolean bDrawWaitCursor = false;

	public RectF orgRect = null;
	/**
	 * Held in screen pixels, not logical units; an empty rectangle is passed to updateCanvas as a
	 * false flag.
	 */
	static Rect rcDirty = new Rect();

	public static CtrlBase DraggingAnchor = null;
	private Image imgDragging = null;

	public long tLastTime = 0; private long _dt;
	public long fps = 0;

	KeyguardManager km = null;

	/**
	 * Runs on the GLSurfaceView render thread, so OnDraw, keyPressed and onLongClick all run there
	 * too.
	 */
	class MSRenderer implements GLSurfaceView.Renderer {
		int _width = 0, _height = 0;
		
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			
			GLGraphics.setGL10(gl);
			
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			gl.glClearColor(0, 0, 0, 1);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// ptShow gets the raw view size so it can work in screen pixels, while touch events
			// are scaled by rX and rY separately.
			ptShow.vw = GLGraphics.width = _width = width;
			ptShow.vh = GLGraphics.height = _height = height;
			gl.glViewport(0, 0, width, height);

			setMetrics(width, height);

			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			float ratio = (float) width / height;

			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();

			// A 25 degree field of view with near 0.1 and far 100 is used for the projection; the
			// ratio keeps it undistorted for the current surface.
			GLU.gluPerspective(gl, 25, ratio, 0.1f, 100);

			gl.glShadeModel(GL10.GL_FLAT);

		}

		public void onDrawFrame(GL10 gl) {
			
			// Skipping here also leaves keyRing untouched, so queued touches wait until rendering
			// is unlocked.
			if (bRunLock)
				return;

			GLGraphics.setGL10(gl);
			
			fps++;
			// Drawing happens before input is handled, so a touch takes effect on the frame after
			// the one in which it is drained.
			mGameCanvas.reset();
			ResetWindow();

			ShowHelpMessage();
			OnDraw(mGameCanvas);
			tLastTime = SystemClock.uptimeMillis();
 
			// Keys are drained unless the long-press deadline has passed; then onLongClick runs
			// once instead, and queued keys wait for the next frame. Example: press at 5000 ms
			// sets a 6000 deadline; a frame at 6010 with no release fires the long click.
			if (tLongClicked == 0 || tLongClicked >= tLastTime) {
				int kparam;
				while (!keyRing.isEmpty()) {
					kparam = keyRing.remove(0);
					// A dragging control gets each key first, and keyPressed sees it only when the
					// control returns false.
					if (DraggingAnchor == null || DraggingAnchor.onInput(kparam) == false) {
						keyPressed(kparam);
					}
					if (bZoomEnabled) {
						doZoomService(kparam);
					}
				}
			} else {
				tLongClicked = 0;
				onLongClick();
			}

			mGameCanvas.reset();
			// When zooming, only rcWindow is sampled from the back buffer and stretched over
			// actRect.
			GLGraphics.updateCanvas(mBackBuffer, isZooming() ? rcWindow : actRect, actRect, !rcDirty.isEmpty());

			drawDragging(mGameCanvas);

			if (bDrawWaitCursor) {
				glWait.draw(gl);
			}
		}
	}

	float fLastFPS = 0;
	long tTick = 0;
	long oFPS = 0;

	/**
	 * Updates fLastFPS about once a second; the Graphics argument is not used. Example: 30 frames
	 * counted over 1200 ms gives 30 * 1000 / 1200 = 25.
	 */
	void drawFPS(Graphics g) {
		long newTick = SystemClock.uptimeMillis();
		if (newTick > tTick + 1000) {
			fLastFPS = (fps - oFPS) * 1000f / (newTick - tTick);
			oFPS = fps;
			tTick = newTick;
		}
	}

	private Bitmap mBackBuffer;
	void setMetrics(int width, int height) {
		if (height > width) {
			// Swaps width and height so the buffer is always landscape: with 320 x 546, width
			// becomes 546 + 320 - 320 = 546 and height becomes 320.
			width = height + (height = width) - height;
		}
		if(mBackBuffer != null) {
			// When the buffer already matches the size, nothing is rebuilt, so a surface change
			// back to the same landscape size keeps the canvas and layout.
			if (actRect != null && actRect.width() == width && actRect.height() == height) {
				return;
			}
		}

		// The bitmap is rounded up to power-of-two sides for use as a texture: 546 x 320 gives
		// 1024 x 512, and only actRect's part is shown.
		mBackBuffer = Bitmap.createBitmap(_getPower(width), _getPower(height), Bitmap.Config.RGB_565);

		GLGraphics.setTextureBuffer(mBackBuffer);
		
		mGameCanvas = new GLGraphics(mBackBuffer);
		mGameCanvas.drawRGB(0, 0, 0);
		mGameCanvas.setFontSize(defkey.FONT_SIZE);
		HANFONT_WIDTH = mGameCanvas.HANFONT_WIDTH;
		ENGFONT_WIDTH = mGameCanvas.ENGFONT_WIDTH;

		actRect = new Rect(0, 0, width, height);
		ResetWindow();

		recalcLayout(true);

		return;
	}

	/**
	 * Next power of two at or above n, via ceil(log2 n): 546 gives 9.09, rounded to 10, so 1024.
	 */
	int _getPower(int n) {
		return (int) Math.pow(2, Math.ceil(Math.log(n) / Math.log(2)));
	}

	public void recalcLayout(boolean bFixedRatio) {

		float width = actRect.width(), height = actRect.height();
		if (bFixedRatio) {
			// When width/height is below 1024/600, ASW follows the screen's aspect ratio. Example:
			// 800 x 480 gives 480000 < 491520, so ASW = 320 * 800 / 480 = 533; at 1280 x 720 the
			// test fails and ASW keeps its old value.
			if (600f * width < 1024f * height)
				ASW = (int) (ASH * width / height);
		}

		orgRect = new RectF(0, 0, ASW, ASH);
		mGameCanvas.scale2Screen(width / ASW, height / ASH);
		HANFONT_WIDTH = mGameCanvas.HANFONT_WIDTH;
		ENGFONT_WIDTH = mGameCanvas.ENGFONT_WIDTH;
		FNT_HEIGHT = mGameCanvas.FNT_HEIGHT;

		// Example: ASW 533 on an 800 pixel width gives rX of about 0.666, the same as rY = 320 /
		// 480.
		rX = (float) ASW / width;
		rY = (float) ASH / height;
		cx = ASW / 2; cy = ASH / 2;

		return;
	}

	public GameView(Context context, Handler handler) {
		super(context);
		// set GL Renderer
		setEGLConfigChooser(false);
		renderer = new MSRenderer();
		// GLSurfaceView starts its render thread here, so the renderer's fields must be ready
		// before this call.
		setRenderer(renderer);

		mContext = context;
		mHandler = handler;
		mSurfaceHolder = getHolder();
		km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);

		mSurfaceHolder.addCallback(this);
	}

	public void OnPause() {
		MidiPause(true);
	}

	public void OnResume() {
		km = (KeyguardManager) this.getContext().getSystemService(Context.KEYGUARD_SERVICE);
		// Music resumes only when the lock screen is not restricting input; otherwise it stays
		// paused until a later resume.
		if (km == null || km.inKeyguardRestrictedInputMode() == false) {
			MidiPause(false);
		}
	}

	public void OnRestart() {
	}

	public void OnStart() {
	}

	public void OnStop() {
	}

	public void OnDestroy() {
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}
	}

	public long getDT() {
		return _dt;
	}

	public synchronized void OnDraw(Graphics g) {
	}

	/**
	 * Asks the system to kill background processes for every package of every running process;
	 * this needs the KILL_BACKGROUND_PROCESSES permission.
	 */
	public static void killBackgroundProcess() {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> listRAP = am.getRunningAppProcesses();

		if (listRAP == null)
			return;

		for (ActivityManager.RunningAppProcessInfo e : listRAP) {
			for (String pkgname : e.pkgList) {
				am.killBackgroundProcesses(pkgname);
			}
		}
	}

	public void playEffect(int RID) {

		// No sound effect plays while the keyguard is in restricted input mode.
		if (km != null && km.inKeyguardRestrictedInputMode())
			return;

		// Players that finished since the last call were collected by fxEndListener; they are
		// released here, before the next effect is created.
		synchronized (playedMP) {
			if (playedMP.size() > 0) {
				for (MediaPlayer e : playedMP) {
					e.release();
				}
				playedMP.clear();
			}
		}

		MediaPlayer fx;
		try {
			fx = MediaPlayer.create(mContext, RID);
		} catch (Exception e) {
			return;
		}

		// volFX is a percentage, so 50 becomes 0.5 for both channels.
		final float Volume = (float) volFX / 100;
		if (fx != null) {
			try {
				fx.setVolume(Volume, Volume);
				fx.start();
				fx.setOnCompletionListener(fxEndListener);
			} catch (Exception e) {
				fx.release();
			}
		}
	}

	public void playMMFRaw(int RID, boolean bLoop) {

		if (km != null && km.inKeyguardRestrictedInputMode())
			return;

		// Asking again for the looping track that is already playing does nothing, so it does not
		// restart.
		if (bLoop && ridLast == RID && mp != null) {
			if (mp.isPlaying())
				return;
		}

		if (mp != null) {
			/* stop previous music */
			MidiStop();
		}

		try {
			mp = MediaPlayer.create(mContext, RID); // null when the track cannot be prepared
		} catch (Exception e) {
		}
		if (mp == null) {
			ridLast = -1;
			return;
		}

		ridLast = RID;
		mp.setLooping(bLoop);
		if (!bLoop) {
			// Only tracks that do not loop advance through mmfseq when they end.
			mp.setOnCompletionListener(onMMFCompleted);
		}

		setVolume(volMusic);
		try {
			mp.start();
		} catch (Exception e) {
			// If start fails, the completion handler is called directly so the queued sequence
			// still moves on.
			if (!bLoop)
				onMMFCompleted.onCompletion(mp);
		}
	}

	Stack<Integer> mmfseq = new Stack<Integer>();
	int ridLast = -1; 
	
	public void AddMMFSeq(int RID) {
		// Tracks are popped from the end, so they play in reverse order: after AddMMFSeq(A) and
		// AddMMFSeq(B), B plays first, then A.
		mmfseq.add(RID);
	}

	MediaPlayer.OnCompletionListener onMMFCompleted = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			if (!mmfseq.isEmpty())
				playMMFRaw(mmfseq.pop(), false);
		}
	};

	MediaPlayer mp = null;

	/**
	 * Pauses or resumes the current track; errors from the player state are swallowed, and nothing
	 * happens when no track is loaded.
	 */
	public void MidiPause(boolean bPause) {
		MediaPlayer mp = this.mp;
		try {
			if(mp != null)
				if (bPause)
					this.mp.pause();
				else
					this.mp.start();
		} catch (Exception e) {

		}
	}

	public void MidiStop() {
		// release and clearing mp run even when stop throws, so the old player is always given up.
		if (mp != null) {
			try {
				mp.stop();
			} catch (Exception e) {

			}
			mp.release();
			mp = null;
		}
	}

	public void setVolume(float nRate) {
		if (mp != null) {
			// nRate is a percentage: 50 becomes 0.5 per channel.
			mp.setVolume(nRate / 100, nRate / 100);
		}
	}

	public int getVolume(boolean bMusic) {
		return bMusic ? volMusic : volFX;
	}

	MediaPlayer.OnCompletionListener fxEndListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			synchronized (playedMP) {
				// Finished players are not released here; they are released on the next playEffect
				// call.
				playedMP.add(mp);
			}
		}
	};
	ArrayList<MediaPlayer> playedMP = new ArrayList<MediaPlayer>();
	AudioManager am = null;
	Bitmap bmpOrg = null;

	public void initVoiceEngine() {
		if (mTts == null) {
			try {
				mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
					public void onInit(int status) {
						// On a failed start the engine is shut down and mTts cleared, so later
						// speech calls do nothing until initVoiceEngine is called again.
						if (status != TextToSpeech.SUCCESS) {
							mTts.stop();
							mTts.shutdown();
							mTts = null;
						}
					}
				});
			} catch (Exception e) {
				Log.e("velnerel.lib", "TTS initialization failed." + e.toString());
			}
		}
	}

	public boolean canSpeakLocale() {
		boolean bOK = false;
		if (mTts != null) {
			// This also sets the engine's language to the default locale as a side effect.
			int nResult = mTts.setLanguage(Locale.getDefault());
			if (nResult != TextToSpeech.LANG_MISSING_DATA && nResult != TextToSpeech.LANG_NOT_SUPPORTED)
				bOK = true;
		}
		return bOK;
	}

	public static String doSpeech(String szMsg, boolean bFlush) {
		return doSpeech(szMsg, Locale.getDefault(), bFlush);
	}

	public void stopSpeech() {
		if (mTts != null && bText2Speech) {
			mTts.stop();
		}
	}

	public static boolean isSpeaking() {
		return (mTts != null && mTts.isSpeaking());
	}

	public static void AddHelpMessage(String szMsg) {
		stkStrHelp.add(szMsg);
	}

	public static void AddHelpMessage(int rid) {
		stkStrHelp.add(getString(rid));
	}

	static void ShowHelpMessage() {
		// At most one help message is shown per frame, and only while nothing is being spoken, so
		// queued messages are spoken one after another.
		if (!stkStrHelp.isEmpty() && !isSpeaking()) {
			showBriefMsg(stkStrHelp.remove(0));
		}
	}

	public static String doSpeech(String szMsg, Locale loc, boolean bFlush) {
		try {
			if (mTts != null && bText2Speech) {
				int nResult = 0;
				// Locales are compared by reference here; when the language cannot be set, the
				// message is returned without speaking.
				if (loc != mTts.getLanguage()) {
					nResult = mTts.setLanguage(loc);
					if (nResult == TextToSpeech.LANG_MISSING_DATA || nResult == TextToSpeech.LANG_NOT_SUPPORTED)
						return szMsg;
				}
				// The same text is not repeated while it is still being spoken; new text, or any
				// text after speech ends, is spoken.
				if (!mTts.isSpeaking() || !szMsg.equals(strSpeaking)) {
					mTts.speak(szMsg, bFlush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
					strSpeaking = szMsg;
				}
			}
		} catch (Exception e) {
			Log.d("velnerel.lib", "TTS failed." + e.toString());
		}
		// The input is always returned unchanged so callers can speak and use the string in one
		// expression.
		return szMsg;
	}

	public static String getVersionName() {
		String s = "not Found";
		PackageInfo pi = null;
		try {
			pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return s;
		}
		s = pi.versionName;
		return s;
	}

	public static String getVersionCode() {
		String s = "not Found";
		PackageInfo pi = null;
		try {
			pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return s;
		}
		s = Integer.toString(pi.versionCode);
		return s;
	}

	public static String getString(int rid) {
		return mContext.getResources().getString(rid);
	}

	public static String getString(int rid, Object... args) {
		return mContext.getResources().getString(rid, args);
	}

	public static String[] getStringArray(int rid) {
		return mContext.getResources().getStringArray(rid);
	}

	public static boolean isInstalledPackage(String strPackageName) {
		boolean bResult = false;

		try {
			mContext.getPackageManager().getPackageInfo(strPackageName, 0);
			bResult = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return bResult;
	}

	public static boolean isNamedProcessRunning(String processName) {
		if (processName == null)
			return false;

		// Matching ignores case and accepts any running process whose name contains the given
		// text, not just an exact name.
		String uPN = processName.toUpperCase(Locale.ENGLISH);
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo process : processes) {
			String uRPN = process.processName.toUpperCase(Locale.ENGLISH);
			if (uPN.equals(uRPN) || uRPN.contains(uPN)) {
				return true;
			}
		}
		return false;
	}

	public static void doVibration(int tMili) {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(tMili);
	}

	public static Location getLocation() {
		LocationManager locationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);
		String bestProvider = locationMgr.getBestProvider(criteria, true);

		if (bestProvider == null)
			return null;
		else
			return locationMgr.getLastKnownLocation(bestProvider);
	}

	@SuppressLint("NewApi")
	public static String getAddress(double x, double y) {
		String s = "";
		// The Geocoder presence check needs API level 9, so older systems get an empty string.
		if (Build.VERSION.SDK_INT < 9) {
			return "";
		}
		try {
			if (!Geocoder.isPresent())
				return s;
			if (m_Geocoder == null)
				m_Geocoder = new Geocoder(mContext, Locale.getDefault());
			// x is the longitude and y the latitude; getFromLocation takes latitude first, and one
			// result is asked for.
			List<Address> address = m_Geocoder.getFromLocation(y, x, 1);
			if (address != null && address.size() > 0) {
				Address addr = address.get(0);
				String strCoutry = addr.getCountryName();
				addr.getLocality();
				if (strCoutry != null) {
					s = strCoutry;
				}
			}
		} catch (Exception e) {
			Log.e("velnerel.lib", "getAddress error:" + e.toString());
		}
		return s;
	}

	@SuppressLint("NewApi")
	public static String getCountryCode(double x, double y) {
		// "KR" is returned whenever no lookup can be made or it fails.
		String s = "KR";
		if (Build.VERSION.SDK_INT < 9) {
			return s;
		}
		try {
			if (!Geocoder.isPresent())
				return s;
			if (m_Geocoder == null)
				m_Geocoder = new Geocoder(mContext, Locale.getDefault());
			List<Address> address = m_Geocoder.getFromLocation(y, x, 1);
			if (address != null && address.size() > 0) {
				Address addr = address.get(0);
				s = addr.getCountryCode();
			}
		} catch (Exception e) {
			Log.e("velnerel.lib", "getAddress error:" + e.toString());
		}
		return s;
	}

	public static void showWaitDialog(boolean bShow) {
		showWaitDialog(bShow, getString(R.string.ms_msg_Loading));
	}

	public static void showWaitDialog(boolean bShow, CharSequence szMsg) {
		// Each request is posted to the Handler passed to the constructor; the what code, here 2,
		// selects the action there, and arg1 carries show as 1 or 0.
		mHandler.sendMessage(Message.obtain(mHandler, 2, bShow ? 1 : 0, 0, szMsg));
	}

	public static void showBriefMsg(CharSequence szMsg) {
		mHandler.sendMessage(Message.obtain(mHandler, 0, szMsg));
		// Each brief message is also spoken, flushing any speech in progress.
		doSpeech((String) szMsg, true);
	}

	public static void showBriefMsg(int RID) {
		showBriefMsg(getString(RID));
	}

	public static void showMessageBox(CharSequence szMsg) {
		mHandler.sendMessage(Message.obtain(mHandler, 107, szMsg));
	}

	public static void showPurchaseDialog(Object obj) {
		mHandler.sendMessage(Message.obtain(mHandler, 1, obj));
	}

	public static void goSearch() {
		mHandler.sendMessage(Message.obtain(mHandler, 3));
	}

	public static void goDownload(String strPackageName) {
		mHandler.sendMessage(Message.obtain(mHandler, 4, strPackageName));
	}

	public static void updateGameCenter(ArmActivity.GameCenterData m) {
		mHandler.sendMessage(Message.obtain(mHandler, 5, m));
	}

	public static void callPhone(String strPhoneNumber) {
		mHandler.sendMessage(Message.obtain(mHandler, 100, strPhoneNumber));
	}

	public static void showKeyboard(ResultReceiver rcv) {
		mHandler.sendMessage(Message.obtain(mHandler, 103, rcv));
	}

	public static void openGallery(MSUriReciever rcv) {
		mHandler.sendMessage(Message.obtain(mHandler, 104, rcv));
	}

	public static void takePicture(MSUriReciever rcv) {
		mHandler.sendMessage(Message.obtain(mHandler, 105, rcv));
	}

	public static void goURL(String strURL) {
		mHandler.sendMessage(Message.obtain(mHandler, 106, strURL));
	}

	public static void kakaoLink(String strMessage) {
		mHandler.sendMessage(Message.obtain(mHandler, 108, strMessage));
	}

	public static void showWaitCursor(boolean bShow) {
		bDrawWaitCursor = bShow;
	}

	public void dimmScreen() {
		mGameCanvas.drawColor(0x80000000);
	}

	public static void ResetWindow() {
		// Marks the whole screen dirty; it runs every frame before OnDraw.
		rcDirty.set(actRect);
	}

	public static void SetWindowEmpty() {
		rcDirty.setEmpty();
	}

	public static void SetWindow(RectF rc) {
		// Logical coordinates are divided by rX and rY to turn them into the dirty rectangle.
		rcDirty.set((int) (rc.left / rX), (int) (rc.top / rY), (int) (rc.right / rX), (int) (rc.bottom / rY));
	}

	public static void SetWindow(int l, int t, int w, int h) {
		// Converts a logical rectangle to screen pixels: with rX and rY of 0.5, l 10 and w 20 give
		// 20 to 60.
		rcDirty.set((int) (l / rX), (int) (t / rY), (int) ((l + w) / rX), (int) ((t + h) / rY));
	}

	public int nLastGameState = -1;
	public int nGameState;
	public int nAniTicker = 0;
	public int nScene = 0, nLastScene = -1;
	public int nSelect = 0;
	public int volMusic = 50, volFX = 50;
	public int[] nUpperGameState = new int[9];
	public int nStateStackPos = 0;
	boolean bHoldDispatch = false;
	float fTransition = 1.0f;
	MSRenderer renderer = null;

	Vector<Integer> keyRing = new Vector<Integer>();
	long tLongClicked = 0;

	public static void setDraggingAnchor(CtrlBase Anchor) {
		DraggingAnchor = Anchor;
	}

	public static boolean IsDragging(CtrlBase Anchor) {
		return Anchor == DraggingAnchor;
	}

	public abstract boolean onBackPressed();

	public void keyPressed(int nKey) {
	}

	public void keyReleased(int nKey) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyPressed(keyCode);
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		keyRepeated(keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyReleased(keyCode);
		return true;
	}

	public void keyRepeated(int nKey) {
	}

	public synchronized void registerDragImage(Image img) {
		this.imgDragging = img;
	}

	public boolean onTouchEvent(MotionEvent event) {

		
		// Touch positions are turned into logical coordinates before they are packed into a key
		// value.
		int x = (int) (event.getX() * rX), y = (int) (event.getY() * rY);
		int kparam = 0;

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			ptShow.setParam(event.getX(), event.getY(), event.getPressure());
			// x fills the low 12 bits and y is shifted above them, combined with the event flag: x
			// 100 and y 50 give 50 << 12 | 100 = 204900 plus the flag bits.
			kparam = defkey.POINTER_PRESSED | (y << 12) | x;
			// A long press fires if the finger stays down 1000 ms without this deadline being
			// pushed back.
			tLongClicked = SystemClock.uptimeMillis() + 1000;
			break;

		case MotionEvent.ACTION_MOVE:
			// The deadline moves forward only when setParam reports a change, so small moves may
			// still end in a long press.
			if (ptShow.setParam(event.getX(), event.getY(), event.getPressure()))
				tLongClicked = SystemClock.uptimeMillis() + 1000;
			kparam = defkey.POINTER_DRAGGED | (y << 12) | x;
			break;

		case MotionEvent.ACTION_UP:
			kparam = defkey.POINTER_RELEASED | (y << 12) | x;
			ptShow.setParam(event.getX(), event.getY(), 0);
			// Releasing or cancelling clears the deadline, so no long press fires afterwards.
			tLongClicked = 0;
			break;

		case MotionEvent.ACTION_CANCEL:
			tLongClicked = 0;
			break;
		}

		// touch events are dispatched on the render thread
		if (kparam != 0)
			keyRing.add(kparam);
		return true;
	}

	public boolean onLongClick() {
		// Uses the last pointer position that ptShow recorded, in screen pixels, turned into
		// logical units.
		int x = (int) (ptShow.tx * rX), y = (int) (ptShow.ty * rY);
		int kparam = defkey.POINTER_LONGCLICK | (y << 12) | x;

		if (DraggingAnchor == null || DraggingAnchor.onInput(kparam) == false) {
			keyPressed(kparam);
		}

		return true;
	}

	boolean bZoom = false, bZoomEnabled = false;
	float fZoom = 1.0f, fZoomCenterX = 0, fZoomCenterY = 0;
	public float fMaxZoomRate = 2;
	long tZoomApproved = 0;

	public void ZoomEnable(boolean bZoomEnabled) {
		this.bZoomEnabled = bZoomEnabled;
		tZoomApproved = SystemClock.uptimeMillis() + 100;
	}

	Rect rcWindow = new Rect();

	private boolean isZooming() {
		// Zoom starts 100 ms after ZoomEnable, measured against the last frame time, so a quick
		// tap ends it before it begins.
		if (tZoomApproved != 0 && tLastTime > tZoomApproved) {
			bZoom = true;
		}

		if (fZoom == 1.0f && !bZoom) {
			rcWindow.set(actRect);
			return false;
		}

		// fZoom eases toward fMaxZoomRate while zooming and back to 1 after release; the window
		// stays active until it is back at exactly 1.
		fZoom = MathExt.approach(fZoom, bZoom ? fMaxZoomRate : 1, 1, 0.1f);
		// The window keeps the zoom centre fixed on screen: centre 400, zoom 2 and width 800 give
		// left 200 and right 600.
		rcWindow.left = (int) (fZoomCenterX - fZoomCenterX / fZoom);
		rcWindow.top = (int) (fZoomCenterY - fZoomCenterY / fZoom);
		rcWindow.right = (int) (rcWindow.left + actRect.width() / fZoom);
		rcWindow.bottom = (int) (rcWindow.top + actRect.height() / fZoom);

		return true;
	}

	private void doZoomService(int kparam) {
		// Zoom tracks every key taken from keyRing, even those a dragging control has already
		// used.
		switch (defkey.POINTER_PARAM(kparam)) {
		case defkey.POINTER_PRESSED:
		case defkey.POINTER_DRAGGED:
			// Packed logical coordinates are turned back into screen pixels, the units rcWindow
			// uses.
			fZoomCenterX = defkey.POINTER_X(kparam) / rX;
			fZoomCenterY = defkey.POINTER_Y(kparam) / rY;
			break;
		case defkey.POINTER_RELEASED:
			// Release ends zoom and requires a new ZoomEnable call before zoom can start again.
			tZoomApproved = 0;
			bZoom = false;
			bZoomEnabled = false;
			break;
		}
	}

	PointF ptDrag = new PointF();
	void drawDragging(Graphics g) {

		g.reset();

		// A local copy is taken because registerDragImage may replace the field from another
		// thread during drawing.
		Image imgDragging = this.imgDragging;
		if (imgDragging != null) {
			imgDragging.getPoint(0, ptDrag);
			float oldWidth = imgDragging.width, oldHeight = imgDragging.height;
			// The image is scaled by the current zoom just for this draw, and its size is restored
			// after.
			imgDragging.width *= fZoom;
			imgDragging.height *= fZoom;
			// Draws the image so its anchor point sits under the finger, in logical coordinates.
			g.drawImageGL(imgDragging, ptShow.tx * rX - ptDrag.x * fZoom, ptShow.ty * rY - ptDrag.y * fZoom, 20);
			imgDragging.width = oldWidth;
			imgDragging.height = oldHeight;
		}
	}

	public void callState(int nNewGameState) {
		// The state stack has nine slots; a tenth nested callState without returnState throws
		// ArrayIndexOutOfBoundsException.
		nUpperGameState[nStateStackPos++] = nGameState;
		nGameState = nNewGameState;
		return;
	}

	public void resetState(int nNewGameState) {
		nStateStackPos = 0;
		nGameState = nNewGameState;
	}

	public void resetStateStack() {
		nStateStackPos = 0;
		return;
	}

	public void returnState() {
		if (nStateStackPos > 0) {
			// With an empty stack the state falls back to 0x200.
			nGameState = nUpperGameState[--nStateStackPos];
		} else {
			nGameState = 0x200;
		}
		return;
	}

	public void jumpState(int nNewGameState, boolean bReset) {
		nGameState = nNewGameState;
		// Without reset, the stack is kept, so a later returnState goes back to the state before
		// the last callState.
		if (bReset) {
			nStateStackPos = 0;
		}
		return;
	}

	public void beginTransition() {
		bHoldDispatch = true;
	}

	public void endTransition() {
		// fTransition is reset to 0 only when beginTransition came first, so a lone endTransition
		// has no effect.
		if (bHoldDispatch) {
			bHoldDispatch = false;
			fTransition = 0.f;
		}
		return;
	}
}
