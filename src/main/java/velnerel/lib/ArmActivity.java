/*
 * Hosts the game screen, passing each lifecycle callback on to the static mGameView, and runs
 * requests on the UI thread through handler, keyed by msg.what codes. Those requests cover toasts,
 * dialogs, billing, store pages, the soft keyboard, gallery or camera images, URLs and KakaoTalk
 * links. A dialog's text travels through resMsg, which is set before showDialog so that
 * onCreateDialog and onPrepareDialog can read it. imgReceiver is stored when a gallery or camera
 * activity is launched and is cleared in onActivityResult once the result arrives.
 */
package velnerel.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import velnerel.game.closing.QuitDialogWithIcons;
import velnerel.game.wjc4e.Google.R;

public class ArmActivity extends BillingActivity
{
	/**
	 * Static and shared; each lifecycle override below calls it with no null check, so it must be
	 * assigned before the activity starts receiving callbacks.
	 */
	public static GameView mGameView;

	/**
	 * Codes for msg.what in handler. They live in a separate space from the MSDLG_ dialog ids
	 * below, which overlap them numerically.
	 */
	public static final int SHOW_SIMPLEDIALOG	= 0,
			SHOW_PURCHASEDIALOG	= 1,
			SHOW_WAITDIALOG		= 2;

	public static final int ADD_WIDGET		= 101, REMOVE_WIDGET	= 102;
	public static final int SHOW_KEYBOARD = 103;
	public static final int OPEN_GALLERY = 104;
	public static final int TAKE_PICTURE  	= 105;
	public static final int GO_URL      	= 106;
	public static final int SHOW_DIALOG  = 107;
	public static final int KAKAO_LINK   = 108;
	public static final int CALL  		= 100;
	public static final int GO_SEARCH    = 3;
	public static final int GO_DOWNLOAD  = 4;
	public static final int UPDATE_GAMECENTER  = 5;

	public static class GameCenterData
	{
		public int nRank,nScore,nWin,nLose; 
		public String strParam;
	}
	
	/**
	 * Ids passed to showDialog and removeDialog, then dispatched in onCreateDialog and
	 * onPrepareDialog.
	 */
	public static final int  MSDLG_onERROR = 0,
			MSDLG_onQUIT  = 1,
			MSDLG_onWAIT  = 2,
			MSDLG_onEvent = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Keeps the display from sleeping while this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Sensor landscape exists only from API level 9, so older devices get a fixed landscape
		// orientation.
		if (Build.VERSION.SDK_INT < 9)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		GameView.bRunLock = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Resumes the view again when focus returns, for example after a dialog closes, so
		// OnResume can run after onResume as well.
		if( hasFocus ) mGameView.OnResume();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mGameView.OnDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		mGameView.OnRestart();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		mGameView.OnStart();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		mGameView.OnResume();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		mGameView.OnPause();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		mGameView.OnStop();
	}

	public static boolean isIntentAvailable(Context context, Intent intent)
	{
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity can handle the intent with the default category.
		return list.size() > 0;
	}

	/**
	 * Empty here, so UPDATE_GAMECENTER messages have no effect unless a subclass overrides it.
	 */
	public void UpdateGameCenter(Object obj)
	{
	}

	@Override
	public void onBackPressed()
	{
		// The game view handles Back first; the quit dialog appears only when it returns false.
		if( ! mGameView.onBackPressed() )
			new QuitDialogWithIcons(this).show();
	}

	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, even when the dialog is cached, so the current resMsg is
		// applied here. onCreateDialog runs only the first time for each id.
		super.onPrepareDialog(id, dialog);
		AlertDialog a;
		switch(id)
		{
		case MSDLG_onWAIT:
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage( null == resMsg ? GameView.getString(R.string.ms_msg_Loading) : resMsg);
			break;
		case MSDLG_onQUIT:
			break;
		case MSDLG_onEvent:
			a = (AlertDialog) dialog;
			a.setMessage(resMsg);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		ProgressDialog a;
	
		switch(id)
		{
		case MSDLG_onERROR:
			// The only button finishes the activity, so this dialog is used for errors the game
			// cannot continue from.
			dialog = new AlertDialog.Builder(this )
			.setTitle("System Alert")
			.setMessage(resMsg)
			.setPositiveButton("Quit", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					ArmActivity.this.finish();
				}
			})
			.create();		
			break;
		case MSDLG_onQUIT:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setMessage(GameView.getString(R.string.ms_msg_ConfirmQuit))
			.setPositiveButton(GameView.getString(android.R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton)
				{
					ArmActivity.this.finish();
					// Set after finish is requested; GameView reads the flag to tell a chosen quit
					// apart from other shutdowns.
					GameView.bOnPurpose = true;
				}
			})
			.setNegativeButton(GameView.getString(android.R.string.cancel), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					// Cancelling calls onResume directly, which resumes mGameView again.
					ArmActivity.this.onResume(); 
				}
			})
			.create();
			break;
		case MSDLG_onWAIT:
			a = new ProgressDialog(this);
			dialog = a;
			a.setMessage(null == resMsg ? GameView.getString(R.string.ms_msg_Loading) : resMsg);
			a.setIndeterminate(true);
			a.setCancelable(false);
			break;
		case MSDLG_onEvent:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(GameView.getString(android.R.string.dialog_alert_title))
			.setMessage(resMsg)
			.setPositiveButton(GameView.getString(android.R.string.ok), null)
			.create();
			break;
		default:
			// Ids not listed here fall through to the superclass, which may return null.
			dialog = super.onCreateDialog(id);
		}
	
		return dialog;
	}
	
	/**
	 * Opens the product page for strParam in the store chosen by defkey.TargetMarket. Each branch
	 * catches any failure and shows a toast. A market value with no case does nothing.
	 */
	private void linkApps(String strParam)
	{
		Intent intent = new Intent();
		switch (defkey.TargetMarket)
		{
		case defkey.BT_TStore:	// T store
			// T store expects the product id followed by "/0", and the whole view URI is passed as
			// bytes.
			final String strPID = strParam+"/0";
			try
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);   
				intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
				intent.setAction("COLLAB_ACTION");
				intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW" + "/" + strPID).getBytes());
				intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
				startActivity(intent);
			}
			catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), "TStore용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
			}
			break;
		case defkey.BT_OZStore: case defkey.BT_LGSmart:case defkey.BT_LGSmartN:	// OZ store
			try
			{
				// Targets whichever of the two store package names is installed, trying the first
				// one first.
				if (GameView.isInstalledPackage("android.lgt.appstore"))
					intent.setClassName("android.lgt.appstore", "android.lgt.appstore.Store");
				else
					intent.setClassName("com.lguplus.appstore", "com.lguplus.appstore.Store");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("payload", "PID=" + strParam);
				startActivity(intent);
			}
			catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), "OZ Store용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
			}
			break;
		case defkey.BT_OlleMarket:	// olleh store
			try
			{
				intent.setAction("android.intent.action.VIEW");
				intent.setType("vnd.kt.olleh.storefront/detail.kt.olleh.storefront");
				intent.putExtra("CONTENT_TYPE",  "APPLICATION");
				intent.putExtra("P_TYPE", "c");
				intent.putExtra("P_ID", strParam);
				intent.putExtra("N_ID", "A001006");
				startActivity(intent);
			}
			catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), "Olle Store용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
			}
			break;
		case defkey.BT_GooglePlay:	// Google market
        	try
        	{
        		intent.setAction(Intent.ACTION_VIEW);
        		intent.setData(Uri.parse("market://details?id=" + strParam));
        		startActivity(intent);
        	}
        	catch (Exception anfe)
        	{
        		Toast.makeText(getApplicationContext(), "Reinstall Google market,please.", Toast.LENGTH_LONG).show();
        	}
			break;
		case defkey.BT_SamSungApps:	// Samsung Apps
        	try
        	{
        		intent.setData(Uri.parse("samsungapps://ProductDetail/" +strParam));
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);        		
				startActivity(intent);        		
        	}
        	catch (Exception e)
        	{
        		Toast.makeText(getApplicationContext(), "Reinstall Samsung Apps,please.", Toast.LENGTH_LONG).show();	
        	}
			break;
			 
		}
	}
	
	/**
	 * Opens a search in the store for defkey.TargetMarket. Unlike linkApps, the LG smart variants
	 * go to a market search URI here instead of the OZ store branch.
	 */
	private void searchMarket()
	{
		Intent intent = new Intent();
		switch (defkey.TargetMarket)
		{
		case defkey.BT_TStore:	// T store
			try
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);   
				intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
				intent.setAction("COLLAB_ACTION");
				intent.putExtra("com.skt.skaf.COL.URI", ("SEARCH_ACTION" + "/" + "0" + "/" + "마나스톤").getBytes());
				intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
				startActivity(intent);
			}
			catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), "TStore용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
			}
			break;
		case defkey.BT_OZStore:	// OZ store
			try
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (GameView.isInstalledPackage("android.lgt.appstore"))
					intent.setClassName("android.lgt.appstore", "android.lgt.appstore.SearchResultList");
				else
					intent.setClassName("com.lguplus.appstore", "com.lguplus.appstore.SearchResultList");
				intent.putExtra("Recognition", true);
				intent.putExtra("SearchWord", "마나스톤");
				startActivity(intent);	
			}
			catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), "OZ Store용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
			}
			break;
		case defkey.BT_LGSmart:case defkey.BT_LGSmartN:
			try
			{
				intent.setAction("android.intent.action.VIEW");
				intent.setData(Uri.parse("market://search?q=pub:VELNEREL"));
				startActivity(intent);
			}
			catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), "Reinstall Google market,please.", Toast.LENGTH_LONG).show();
			} 
			break;
		case defkey.BT_OlleMarket:	// olleh store
			try
			{
				intent.setAction("android.intent.action.VIEW");
				intent.setType("vnd.kt.olleh.storefront/search.kt.olleh.storefront");
				intent.putExtra("N_ID", "A");
				intent.putExtra("KEYWORD", "마나스톤게임");
				startActivity(intent);
			}
			catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), "Olle Store용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
			}
			break;
		case defkey.BT_GooglePlay:	// Google market
			try
			{
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://search?q=pub:VELNEREL"));
				startActivity(intent);
			}
			catch (Exception anfe)
			{
				Toast.makeText(getApplicationContext(), "Reinstall Google market,please.", Toast.LENGTH_LONG).show();
			}
			break;
		case defkey.BT_SamSungApps:	// Samsung Apps
			try
			{
				intent.setData(Uri.parse("samsungapps://MainPage/"));
				
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), "Reinstall Samsung Apps,please.", Toast.LENGTH_LONG).show();
			}
			break;
		}

	}
			
	InputMethodManager mImm;
	static EditText _edit;
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * activity. Other threads post messages here so that dialogs, toasts and activity launches run
	 * on that thread.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case CALL:
				//전화걸기.
				try
				{
					// msg.obj is the number to dial. Any exception from launching the call, such
					// as a missing permission, ends in a toast.
					String url = "tel:" + (String)msg.obj;
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(callIntent);
				}
				catch (Exception e)
				{
					Toast.makeText(getApplicationContext(), "전화를 걸 수 없습니다.", Toast.LENGTH_LONG).show();
				}
				break;
			case SHOW_SIMPLEDIALOG:
				String strMsg = (String) msg.obj;
				// A message containing a line break stays on screen longer than a single-line one.
				int time =   strMsg.indexOf('\n') == -1 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(getApplicationContext(), strMsg, time);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
				break;
			case SHOW_PURCHASEDIALOG:
				runBillService(msg.obj);
				break;
				
			case SHOW_WAITDIALOG:
				// arg1 == 1 shows the wait dialog; any other value removes it. Removing discards
				// the cached dialog, so the next show builds it again.
				resMsg = (String) msg.obj;
				if(msg.arg1 == 1)   showDialog(MSDLG_onWAIT);   
				else removeDialog(MSDLG_onWAIT);
				break;
			case SHOW_DIALOG:
				resMsg = (String) msg.obj;
				showDialog(MSDLG_onEvent);
				break;
				
			case GO_SEARCH: 	searchMarket();	break;
			case GO_DOWNLOAD:	linkApps( (String)msg.obj);	break;
			case KAKAO_LINK:
				kakaoLink((String)msg.obj);	break;
			case UPDATE_GAMECENTER: UpdateGameCenter((GameCenterData) msg.obj); break;
				
			case ADD_WIDGET:
				MSWidgetLayout msw = (MSWidgetLayout) msg.obj;
				// The same MSWidgetLayout object supplies the new view and serves as its layout
				// params. OnCreate runs after the view has been attached.
				addContentView(msw.getNewInstance(getApplicationContext()), msw);
				msw.OnCreate();
				break;
			case REMOVE_WIDGET:
				MSWidgetLayout md = (MSWidgetLayout) msg.obj;
				// arg1 carries a View visibility value; nothing happens if the widget was never
				// created.
				if(null != md.widget) md.widget.setVisibility(msg.arg1);
				break;
			case SHOW_KEYBOARD:
				mImm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				mImm.getInputMethodList();
				if(mImm != null)
				{	
					// Forces the keyboard open for mGameView; the ResultReceiver taken from
					// msg.obj is notified with the outcome.
					boolean result = mImm.showSoftInput(mGameView, InputMethodManager.SHOW_FORCED, (ResultReceiver) msg.obj);
					Log.d("Velnerel.lib","imm.showSoftInput result=" + result);
				}
				break;
			case OPEN_GALLERY:
				// The receiver is held until onActivityResult. A second image request before the
				// result arrives replaces it, and only the latest receiver is called.
				imgReceiver = (MSUriReciever) msg.obj;
				Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, OPEN_GALLERY);
		    	break;
			case TAKE_PICTURE:
				imgReceiver = (MSUriReciever) msg.obj;
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				 // The camera writes its picture to a fixed file in public DCIM named after the
				 // package, and onActivityResult reads that same path back.
				 camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPublicDCIMFile(getPackageName()+"_tmp.jpg")));
				 startActivityForResult(camera, TAKE_PICTURE);
				break;
			case GO_URL:
				Uri uri = Uri.parse( (String) msg.obj);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException e) {
					// If no app can open the URL, it is only logged and the user sees nothing.
					Log.d("Velnerel.lib", "No app takes " + uri);
				}
				break;	
			default:
				break;
			}
		}
	};
	
	MSUriReciever imgReceiver = null;
	
	private File getPublicDCIMFile(String strFileName) {
		// mkdirs creates the DCIM folder if it is missing; its result is ignored, and the File is
		// returned either way.
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		path.mkdirs();
		return new File(path , strFileName);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch( requestCode )
		{
		case OPEN_GALLERY:
			// Handled here only while a receiver is pending; otherwise the result goes to the
			// superclass. A cancelled gallery pick does not call the receiver at all, while a
			// cancelled photo calls it with null.
			if (imgReceiver != null)
			{
				if( resultCode == RESULT_OK )
				{
					Uri uriImage = data.getData();
					imgReceiver.onReceive(uriImage);
				}
				imgReceiver = null;
				return;
			}
			break;
		case TAKE_PICTURE:
			if(imgReceiver != null)
			{
				if( resultCode == RESULT_OK )
				{
					File file = getPublicDCIMFile(getPackageName()+"_tmp.jpg");
					imgReceiver.onReceive( Uri.fromFile(file));
					// The file is deleted as soon as onReceive returns, so the receiver must read
					// the image before returning rather than keep the Uri for later.
					file.delete();	// 대강 가져가고 부셔 버려
				}
				else
				{
					imgReceiver.onReceive( null );
				}
				imgReceiver = null;
				return;
			}
			break;
		}
		super.onActivityResult(requestCode,resultCode, data);
	}
	
	/**
	 * Sends a KakaoTalk link that reopens this app through the VELNEREL scheme, with a market
	 * install link as fallback.
	 */
	public void kakaoLink(String strMesssage)
	{
		// The link reopens this app through the VELNEREL scheme plus the package name. installurl
		// points to the market page for PID when the app is absent.
		String strExecuteURL = "VELNEREL://" + getPackageName();
		ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();
		
		Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
		metaInfoAndroid.put("os", "android");
		metaInfoAndroid.put("devicetype", "phone");
		metaInfoAndroid.put("installurl", "market://details?id=" + PID);
		metaInfoAndroid.put("executeurl", strExecuteURL);

	    metaInfoArray.add(metaInfoAndroid);

		//카카오톡 설치 여부 확인
		KakaoLink kakaoLink = KakaoLink.getLink(getApplicationContext());
		// If KakaoTalk cannot take the intent, the message is shown in the event dialog and
		// nothing is sent.
		if(!kakaoLink.isAvailableIntent()) {
			resMsg = "Not installed KakaoTalk.";
			showDialog(MSDLG_onEvent);
			return;
		}

		//카카오링크를 보낸다.
		try {
			// The version name comes from the package manager. If the lookup fails, the exception
			// is swallowed and no link is sent.
			kakaoLink.openKakaoAppLink(this, strExecuteURL, strMesssage, getPackageName(), getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
					getString(R.string.app_name), "UTF-8", metaInfoArray);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
}
