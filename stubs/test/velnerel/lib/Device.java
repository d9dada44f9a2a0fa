/*
 * Device stand-in: plays the phone's part under Robolectric and no more. It starts MainActivity,
 * puts what a phone always has (an ANDROID_ID, a media service), hands the game view's renderer a
 * GL stand-in and an 800x480 surface, and runs one frame every 40 ms of clock. Commands come from
 * a script (one a line): frames N, tap X Y, drag X1 Y1 X2 Y2, key CODE, back, type TEXT, sleep MS,
 * shot NAME; while a dialog shows, taps and back go to it. Toasts, dialogs, started activities
 * (whole addresses) and the game state are printed as they happen.
 * Run a script: mvn -q test -Dtest=Device -Ddevice.script=FILE
 */
package velnerel.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import velnerel.game.wjc4e.Google.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Device {
	public static final int WIDTH = 800, HEIGHT = 480, FRAME_MS = 40;

	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public GameView view;
	/** Everything printed, for tests to read. */
	public final StringBuilder log = new StringBuilder();
	public final List<Intent> started = new ArrayList<Intent>();
	public final List<String> toasts = new ArrayList<String>();

	private GL10 gl;
	private int nToasts = 0;
	private Dialog lastDialog = null;

	/** Starts the app on the stand-in phone; the first frame is not drawn yet. */
	public static Device start() {
		Device d = new Device();
		d.boot();
		return d;
	}

	void boot() {
		Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		Settings.System.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// an hour a sound: no script reaches its end, so looping music never restarts
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		gl = (GL10) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class<?>[] {GL10.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class},
				(proxy, m, args) -> {
					if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
					if (m.getName().equals("equals")) return proxy == args[0];
					if (m.getName().equals("toString")) return "GL stand-in";
					Class<?> t = m.getReturnType();
					if (t == boolean.class) return false;
					if (t == int.class) return 0;
					if (t == float.class) return 0f;
					return null;
				});
		// a start is a new process: nothing is left of an earlier run's text box widget
		CtrlEdit.keyboard = null;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// removeDialog dismisses the dialog on a phone; the activity shadow only forgets it
		org.robolectric.util.ReflectionHelpers.setField(shadowOf(activity), "dialogForId", new java.util.HashMap<Integer, Dialog>() {
			@Override
			public Dialog remove(Object id) {
				Dialog g = super.remove(id);
				if (g != null)
					g.dismiss();
				return g;
			}
		});
		view = ArmActivity.mGameView;
		view.renderer.onSurfaceCreated(gl, null);
		view.renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
		report("start");
	}

	/** Runs n frames, each 40 ms of clock. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			view.renderer.onDrawFrame(gl);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
			collect();
		}
	}

	/** Runs frames until the game state is s, at most n frames; true when it got there. */
	public boolean until(int s, int n) {
		while (n-- > 0 && view.nGameState != s) frames(1);
		return view.nGameState == s;
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		View w = dialogWindow();
		if (w != null) { // a showing dialog's window takes the touches, where shot() draws it
			e.offsetLocation(-w.getLeft(), -w.getTop());
			w.dispatchTouchEvent(e);
		} else
			view.onTouchEvent(e);
		e.recycle();
		frames(1);
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	/** Taps the middle of a view of the showing dialog. */
	public void tap(View v) {
		View w = dialogWindow();
		float x = w.getLeft() + v.getWidth() / 2f, y = w.getTop() + v.getHeight() / 2f;
		for (View p = v; p != w; p = (View) p.getParent()) {
			x += p.getLeft();
			y += p.getTop();
		}
		tap(x, y);
	}

	public void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 5; i++) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
		touch(MotionEvent.ACTION_UP, x2, y2);
		frames(2);
	}

	public void key(int code) {
		view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(2);
	}

	public void back() {
		if (dialogShows())
			lastDialog.onBackPressed();
		else
			activity.onBackPressed();
		frames(2);
	}

	/** Types into the focused text box and presses done. */
	public void type(String text) {
		View v = dialogShows() ? lastDialog.getCurrentFocus() : activity.getCurrentFocus();
		if (!(v instanceof EditText)) v = activity.getWindow().getDecorView().findFocus();
		if (!(v instanceof EditText)) throw new IllegalStateException("no text box has the focus: " + v);
		((EditText) v).setText(text);
		((TextView) v).onEditorAction(EditorInfo.IME_ACTION_DONE);
		frames(2);
	}

	public void sleep(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += FRAME_MS) { // frames go on while other threads work in real time
			Thread.sleep(FRAME_MS);
			frames(1);
		}
	}

	/** The visible part of the back buffer. */
	public Bitmap screen() {
		return Bitmap.createBitmap(GLGraphics.bmp, 0, 0, WIDTH, HEIGHT);
	}

	public File shot(String name) throws Exception {
		File f = new File("target/device/" + name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap b = screen().copy(Bitmap.Config.ARGB_8888, true);
			View v = dialogWindow();
			if (v != null) { // a dialog is a window over the game: drawn dimmed over it, centred
				Canvas c = new Canvas(b);
				c.drawColor(0xa0000000);
				c.translate(v.getLeft(), v.getTop());
				v.draw(c);
			}
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private boolean dialogShows() {
		return lastDialog != null && lastDialog.isShowing();
	}

	/** The showing dialog's window laid out centred over the screen, or null when none shows. */
	private View dialogWindow() {
		if (!dialogShows())
			return null;
		View v = lastDialog.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.AT_MOST));
		int left = (WIDTH - v.getMeasuredWidth()) / 2, top = (HEIGHT - v.getMeasuredHeight()) / 2;
		v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
		return v;
	}

	/** Colour of a surface pixel as 0xRRGGBB. */
	public int pixel(int x, int y) {
		return GLGraphics.bmp.getPixel(x, y) & 0xffffff;
	}

	private void print(String s) {
		log.append(s).append('\n');
		System.out.println(s);
	}

	private void collect() {
		List<android.widget.Toast> shown = shadowOf(activity.getApplication()).getShownToasts();
		for (; nToasts < shown.size(); nToasts++) { // every toast, even several in one frame
			try {
				java.lang.reflect.Field text = ShadowToast.class.getDeclaredField("text");
				text.setAccessible(true);
				toasts.add((String) text.get(org.robolectric.shadow.api.Shadow.extract(shown.get(nToasts))));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			print("toast: " + toasts.get(toasts.size() - 1));
		}
		Dialog dlg = ShadowDialog.getLatestDialog();
		if (dlg != null && dlg != lastDialog && dlg.isShowing()) {
			lastDialog = dlg;
			String msg = "";
			if (dlg instanceof android.app.AlertDialog) {
				CharSequence m = shadowOf((android.app.AlertDialog) dlg).getMessage();
				if (m != null) msg = ": " + m;
			}
			print("dialog: " + dlg.getClass().getSimpleName() + msg);
		}
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
			started.add(i);
			Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT); // a chooser's
			print("intent: " + i.toUri(0) + (inner != null ? " " + inner.toUri(0) : ""));
			if (Intent.ACTION_GET_CONTENT.equals(i.getAction()))
				pick(i);
		}
	}

	/** The gallery's answer to a request for a picture: a placeholder image. */
	private void pick(Intent request) {
		Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff40a0ff);
		File f = new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
	}

	private void report(String cmd) {
		collect();
		print(cmd + " -> state " + view.nGameState + (activity.isFinishing() ? ", finishing" : ""));
	}

	/** Runs one script line. */
	public void command(String line) throws Exception {
		String[] a = line.trim().split("\\s+", 2);
		String[] p = a.length > 1 ? a[1].split("\\s+") : new String[0];
		switch (a[0]) {
		case "frames": frames(Integer.parseInt(p[0])); break;
		case "tap": tap(Float.parseFloat(p[0]), Float.parseFloat(p[1])); break;
		case "drag": drag(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3])); break;
		case "key": key(Integer.parseInt(p[0])); break;
		case "back": back(); break;
		case "type": type(a.length > 1 ? a[1] : ""); break;
		case "sleep": sleep(Long.parseLong(p[0])); break;
		case "shot": print("shot: " + shot(p[0]).getAbsolutePath()); break;
		default: throw new IllegalArgumentException("unknown command: " + line);
		}
		report(line.trim());
	}

	/** The README's start command: runs the script named by -Ddevice.script. */
	@Test
	public void script() throws Exception {
		boot();
		String file = System.getProperty("device.script", "");
		if (file.isEmpty()) return;
		for (String line : Files.readAllLines(Paths.get(file)))
			if (!line.trim().isEmpty() && !line.trim().startsWith("#")) command(line);
	}
}
