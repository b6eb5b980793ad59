/*
 * Runs the one screen of a GPS tracking client: login by form or QR code, a location service that
 * is started and fed a terminal key and user id, a log console, language choice, an embedded map
 * and a subscription purchase. The Android lifecycle callbacks at the top pass events to
 * processBA, which raises named subs such as activity_create, activity_resume and
 * activity_permissionresult; the static underscore methods below are those subs. Creation waits
 * for the first layout pass, builds activityBA, runs process globals once, then activity globals,
 * then activity_create, which loads the layout, requests permissions and restores
 * configuracion.dat. HTTP replies come back through JobDone, billing replies through the billing_
 * subs, and a one-second timer repaints two status labels from the static flags these handlers
 * set.
 */
package ar.com.velvitor.gps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.B4AApplication;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.constants.Colors;
import anywheresoftware.b4a.keywords.constants.DialogResponse;
import anywheresoftware.b4a.keywords.constants.TypefaceWrapper;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.B4XViewWrapper;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.CompoundButtonWrapper;
import anywheresoftware.b4a.objects.EditTextWrapper;
import anywheresoftware.b4a.objects.ImageViewWrapper;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.ListViewWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.RuntimePermissions;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.ViewWrapper;
import anywheresoftware.b4a.objects.WebViewWrapper;
import anywheresoftware.b4a.objects.collections.JSONParser;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;
import anywheresoftware.b4a.objects.drawable.ColorDrawable;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import qrcodereaderviewwrapper.qrCodeReaderViewWrapper;

import uk.co.martinpearman.b4a.webviewextras.WebViewExtras;

/**
 * Static handlers reach the widgets through mostCurrent, so they assume an instance has finished
 * afterFirstLayout; the process-level state in static fields outlives each instance.
 */
public class main extends Activity implements B4AActivity {
	/**
	 * The instance in front: set in onCreate and onResume, cleared in onPause unless dontPause is
	 * set.
	 */
	public static main mostCurrent;
	/**
	 * False from each onCreate until WaitForLayout has measured a non-zero width; it stops a stale
	 * poll from running afterFirstLayout twice.
	 */
	static boolean afterFirstLayout;
	/**
	 * Stays true until the first activity_create of the process has been raised, and is passed to
	 * it as the first-time flag.
	 */
	static boolean isFirst = true;
	/**
	 * Guards initializeProcessGlobals so the process-wide subs run once per process, not once per
	 * activity instance.
	 */
	private static boolean processGlobalsRun;
	BALayout layout;
	/**
	 * Process-wide event hub, created on the first onCreate only and kept across activity
	 * recreation.
	 */
	public static BA processBA;
	/**
	 * Per-instance hub bound to this layout; null until afterFirstLayout, which onResume uses to
	 * tell creation from a real resume.
	 */
	BA activityBA;
	ActivityWrapper _activity;
	/**
	 * Filled through addMenuItem, normally while activity_create runs, and read by
	 * onCreateOptionsMenu; null means no items were added.
	 */
	ArrayList<B4AMenuItem> menuItems;
	public static final boolean fullScreen = true;
	public static final boolean includeTitle = true;
	/**
	 * Set in onPause when the instance is not finishing, so the next onCreate can finish it;
	 * onDestroy clears it.
	 */
	public static WeakReference<Activity> previousOne;
	/**
	 * When true, onPause still raises activity_pause but leaves mostCurrent and the paused flag
	 * untouched.
	 */
	public static boolean dontPause;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mostCurrent = this;
		// Only the very first creation builds processBA, loads the sub table for this class and
		// records the display density used for layout scaling.
		if (processBA == null) {
			processBA = new BA(this.getApplicationContext(), null, null, "ar.com.velvitor.gps", "ar.com.velvitor.gps.main");
			processBA.loadHtSubs(this.getClass());
			float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
			BALayout.setDeviceScale(deviceScale);
		}
		else if (previousOne != null) {
			Activity p = previousOne.get();
			if (p != null && p != this) {
				BA.LogInfo("Killing previous instance (main).");
				p.finish();
			}
		}
		// Events stay marked as paused until afterFirstLayout has raised activity_create and
		// turned the flag back off.
		processBA.setActivityPaused(true);
		processBA.runHook("oncreate", this, null);
		if (fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Drops the shared reference to the previous activityBA; afterFirstLayout stores the new
		// one.
		processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		afterFirstLayout = false;
		// WaitForLayout is handed to the starter helper, and is polled from here only when the
		// helper returns true.
		WaitForLayout wl = new WaitForLayout();
		if (ServiceHelper.StarterHelper.startFromActivity(this, processBA, wl, true))
			BA.handler.postDelayed(wl, 5);
	}

	/**
	 * Polls every 5 ms until the layout has a width, then runs afterFirstLayout once; a recreated
	 * or paused activity simply ends the poll.
	 */
	static class WaitForLayout implements Runnable {
		@Override
		public void run() {
			if (afterFirstLayout)
				return;
			if (mostCurrent == null)
				return;

			// Width 0 means the first layout pass has not happened yet, so the same runnable is
			// posted again.
			if (mostCurrent.layout.getWidth() == 0) {
				BA.handler.postDelayed(this, 5);
				return;
			}
			// Copies the measured pixel size into the layout params so the root keeps exactly
			// these dimensions from now on.
			mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
			mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
			afterFirstLayout = true;
			mostCurrent.afterFirstLayout();
		}
	}

	private void afterFirstLayout() {
		// An instance replaced while it was waiting for layout must not raise events for the newer
		// one.
		if (this != mostCurrent)
			return;
		activityBA = new BA(this, layout, processBA, "ar.com.velvitor.gps", "ar.com.velvitor.gps.main");

		// Other parts of the process reach this activity's hub only through this weak reference,
		// so a dead instance is not kept in memory.
		processBA.sharedProcessBA.activityBA = new WeakReference<BA>(activityBA);
		// View ids restart from zero for each new layout.
		ViewWrapper.lastId = 0;
		_activity = new ActivityWrapper(activityBA, "activity");
		Msgbox.isDismissing = false;
		if (BA.isShellModeRuntimeCheck(processBA)) {
			if (isFirst)
				processBA.raiseEvent2(null, true, "SHELL", false);
			// In shell mode the CREATE event carries the hubs, the wrapper and the density, and
			// the wrapper is then re-bound.
			processBA.raiseEvent2(null, true, "CREATE", true, "ar.com.velvitor.gps.main", processBA, activityBA, _activity, Common.Density, mostCurrent);
			_activity.reinitializeForShell(activityBA, "activity");
		}
		// Order matters: the process globals create _statustimer, _qrcrv and _billingclient, and
		// _globals creates the widget wrappers, all before activity_create uses them.
		initializeProcessGlobals();
		initializeGlobals();

		BA.LogInfo("** Activity (main) Create " + (isFirst ? "(first time)" : "") + " **");
		// isFirst is passed as FirstTime and cleared right after, so only the first instance of
		// the process sees true.
		processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		// activity_create may have let another instance become current; then no resume is raised
		// for this one.
		if (this != mostCurrent)
			return;
		processBA.setActivityPaused(false);
		BA.LogInfo("** Activity (main) Resume **");
		processBA.raiseEvent(null, "activity_resume");
		// The menu is rebuilt through reflection because items added during activity_create are
		// only shown when the options menu is created again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Activity.class.getMethod("invalidateOptionsMenu").invoke(this, (Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void addMenuItem(B4AMenuItem item) {
		// The list is created on the first add, so a screen without menu items keeps it null.
		if (menuItems == null)
			menuItems = new ArrayList<B4AMenuItem>();
		menuItems.add(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			// The action bar home button is enabled only when an activity_actionbarhomeclick sub
			// exists; the calls go through reflection.
			if (processBA.subExists("activity_actionbarhomeclick")) {
				Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
					getClass().getMethod("getActionBar").invoke(this), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A hook that returns true has built the menu itself, so the item list is skipped.
		if (processBA.runHook("oncreateoptionsmenu", this, new Object[] {menu}))
			return true;
		// Returning false tells Android to show no menu.
		if (menuItems == null)
			return false;
		for (B4AMenuItem bmi : menuItems) {
			MenuItem mi = menu.add(bmi.title);
			if (bmi.drawable != null)
				mi.setIcon(bmi.drawable);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					if (bmi.addToBar) {
						// Items flagged addToBar appear in the action bar when there is room.
						MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The event name is lowercased with the framework culture so the raised name, such as
			// save_click, matches the sub lookup.
			mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button raises activity_actionbarhomeclick; every other item is left to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			processBA.raiseEvent(null, "activity_actionbarhomeclick");
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		processBA.runHook("onprepareoptionsmenu", this, new Object[] {menu});
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		processBA.runHook("onstart", this, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		processBA.runHook("onstop", this, null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The focus event is raised only when a handler sub exists.
		if (processBA.subExists("activity_windowfocuschanged"))
			processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
	}

	/**
	 * Raises "<eventName>_click" for one menu item, with the item title as sender.
	 */
	private class B4AMenuItemsClickListener implements MenuItem.OnMenuItemClickListener {
		private final String eventName;
		public B4AMenuItemsClickListener(String eventName) {
			this.eventName = eventName;
		}
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			processBA.raiseEventFromUI(item.getTitle(), eventName + "_click");
			return true;
		}
	}

	/**
	 * The class object is passed to HTTP jobs and billing calls as the target on which their
	 * result subs are raised.
	 */
	public static Class<?> getObject() {
		return main.class;
	}

	/**
	 * Null means the sub table has not been checked yet; the answer is cached per instance after
	 * the first key event.
	 */
	private Boolean onKeySubExist = null;
	private Boolean onKeyUpSubExist = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A hook returning true consumes the key before activity_keypress is considered.
		if (processBA.runHook("onkeydown", this, new Object[] {keyCode, event}))
			return true;
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
			// On API 18 and up the back key is reported as consumed at once and activity_keypress
			// runs from the handler, after this callback has returned.
			if (keyCode == KeyEvent.KEYCODE_BACK &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.kc = keyCode;
				BA.handler.post(hk);
				return true;
			}
			else {
				// Other keys are handled synchronously so the return value can decide whether the
				// superclass still sees the key.
				boolean res = new HandleKeyDelayed().runDirectly(keyCode);
				if (res)
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private class HandleKeyDelayed implements Runnable {
		int kc;
		@Override
		public void run() {
			runDirectly(kc);
		}
		/**
		 * The sub returning true, or nothing, consumes the key; returning false for the back key
		 * closes the activity here; any other key returns false. For example, false for back calls
		 * finish and still reports true.
		 */
		public boolean runDirectly(int keyCode) {
			Boolean res = (Boolean) processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
			if (res == null || res == true) {
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
			return false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
			return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			// Same rule as activity_keypress: a null or true result consumes the key, false lets
			// the superclass handle it.
			Boolean res = (Boolean) processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
			if (res == null || res == true)
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest one.
		this.setIntent(intent);
		processBA.runHook("onnewintent", this, new Object[] {intent});
	}

	@Override
	public void onPause() {
		super.onPause();
		// A null wrapper means afterFirstLayout never ran, so there is nothing to pause.
		if (_activity == null)
			return;
		// A replaced instance pausing late must not raise pause events for the current one.
		if (this != mostCurrent)
			return;
		// Open message boxes are dismissed before the pause event.
		Msgbox.dismiss(true);
		if (!dontPause)
			BA.LogInfo("** Activity (main) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
		else
			BA.LogInfo("** Activity (main) Pause event (activity is not paused). **");
		if (mostCurrent != null)
			processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());
		// Only a real pause marks events as paused and clears mostCurrent; isAnyActivityVisible
		// then returns false.
		if (!dontPause) {
			processBA.setActivityPaused(true);
			mostCurrent = null;
		}

		// A pause without finishing leaves this instance alive, so it is remembered for the next
		// onCreate to finish.
		if (!activityBA.activity.isFinishing())
			previousOne = new WeakReference<Activity>(this);
		Msgbox.isDismissing = false;
		processBA.runHook("onpause", this, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		previousOne = null;
		processBA.runHook("ondestroy", this, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		mostCurrent = this;
		Msgbox.isDismissing = false;
		// The resume event is posted rather than raised here, so it runs after onResume returns.
		if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
			ResumeMessage rm = new ResumeMessage(mostCurrent);
			BA.handler.post(rm);
		}
		processBA.runHook("onresume", this, null);
	}

	/**
	 * Raises activity_resume only if the posted instance is still mostCurrent when the message
	 * runs; the weak reference lets a destroyed instance be collected.
	 */
	private static class ResumeMessage implements Runnable {
		private final WeakReference<Activity> activity;
		public ResumeMessage(Activity activity) {
			this.activity = new WeakReference<Activity>(activity);
		}
		@Override
		public void run() {
			main current = mostCurrent;
			if (current == null || current != activity.get())
				return;
			processBA.setActivityPaused(false);
			BA.LogInfo("** Activity (main) Resume **");
			// Checked again because the log call runs between the first test and the event.
			if (current != mostCurrent)
				return;
			processBA.raiseEvent(current._activity, "activity_resume", (Object[]) null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Forwards the result to processBA first, then runs the hook with the codes only.
		processBA.onActivityResult(requestCode, resultCode, data);
		processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
	}

	private static void initializeGlobals() {
		// Raises the "globals" sub, which is _globals below.
		processBA.raiseEvent2(null, true, "globals", false, (Object[]) null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Raises one activity_permissionresult per requested permission, with a granted flag; the
		// resumable subs that Wait For this event receive these values. A request for two
		// permissions thus produces two events.
		for (int i = 0; i < permissions.length; i++) {
			Object[] o = new Object[] {permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED};
			processBA.raiseEventFromDifferentThread(null, null, 0, "activity_permissionresult", true, o);
		}
	}

	/**
	 * True between onCreate or onResume and a real pause of the current instance.
	 */
	public static boolean isAnyActivityVisible() {
		return mostCurrent != null;
	}

	public Common __c = null;
	/**
	 * Static fields below last for the process; the instance fields are the widgets bound by the
	 * layout and are rebuilt by _globals for each instance.
	 */
	public static B4XViewWrapper.XUI _xui = null;
	/**
	 * User id from the login reply or from configuracion.dat; sent to the GPS service and used in
	 * billing and token posts.
	 */
	public static int _userid = 0;
	/**
	 * Terminal key from the login form, the direct-login reply or configuracion.dat; sent to the
	 * GPS service and encrypted for the map URL.
	 */
	public static String _keyterm = "";
	/**
	 * Raises TimerStatus_Tick every 1000 ms once activity_create has started it.
	 */
	public static Timer _statustimer = null;
	/**
	 * Set through _actualizarestadoseguimiento and the GPS checkbox; the timer shows red while it
	 * is false.
	 */
	public static boolean _trackingactive = false;
	/**
	 * While tracking, true makes the status label blink yellow instead of green.
	 */
	public static boolean _gpswaiting = false;
	/**
	 * Blink phases flipped on each timer tick.
	 */
	public static boolean _blinkinternet = false;
	public static boolean _blinkstatus = false;
	public EditTextWrapper _editusuario = null;
	public EditTextWrapper _editpassword = null;
	public EditTextWrapper _editkey = null;
	public CompoundButtonWrapper.CheckBoxWrapper _checkinicioautomatico = null;
	public CompoundButtonWrapper.CheckBoxWrapper _checkgpsactivado = null;
	public ButtonWrapper _btnguardar = null;
	public LabelWrapper _lblstatus = null;
	public LabelWrapper _lblinternet = null;
	/**
	 * Decides whether btnGuardar logs in or out and whether the two checkboxes may change.
	 */
	public static boolean _loggedin = false;
	/**
	 * True once the billing client reports a successful connection; only then does activity_resume
	 * query purchases.
	 */
	public static boolean _billingready = false;
	public ImageViewWrapper _imglogo = null;
	public ImageViewWrapper _btnocultar = null;
	public ImageViewWrapper _btnqr = null;
	public ImageViewWrapper _btncerrar = null;
	public PanelWrapper _pnlqr = null;
	public static qrCodeReaderViewWrapper _qrcrv = null;
	/**
	 * Set when a scanned code is being validated, so further scan results are ignored until it is
	 * cleared.
	 */
	public static boolean _qrbusy = false;
	public ImageViewWrapper _imglogo2 = null;
	public ListViewWrapper _listview1 = null;
	public ImageViewWrapper _btnconsola = null;
	public ImageViewWrapper _btnweb = null;
	public CompoundButtonWrapper.RadioButtonWrapper _rbes = null;
	public CompoundButtonWrapper.RadioButtonWrapper _rben = null;
	public CompoundButtonWrapper.RadioButtonWrapper _rbfr = null;
	public CompoundButtonWrapper.RadioButtonWrapper _rbde = null;
	public CompoundButtonWrapper.RadioButtonWrapper _rbit = null;
	public CompoundButtonWrapper.RadioButtonWrapper _rbpt = null;
	public CompoundButtonWrapper.RadioButtonWrapper _rbzh = null;
	public CompoundButtonWrapper.RadioButtonWrapper _rbja = null;
	public CompoundButtonWrapper.RadioButtonWrapper _rbru = null;
	public CompoundButtonWrapper.RadioButtonWrapper _rbar = null;
	public ImageViewWrapper _btnidioma = null;
	public ImageViewWrapper _btnmapa = null;
	public PanelWrapper _pnlidioma = null;
	public LabelWrapper _lbltitulol = null;
	public ImageViewWrapper _imglang = null;
	public LabelWrapper _lblqr = null;
	public WebViewWrapper _webmapat = null;
	public PanelWrapper _pnlmapat = null;
	public ImageViewWrapper _btnmapat = null;
	public ImageViewWrapper _btncerrari = null;
	/**
	 * Set by _processpurchase; decides whether the subscription button offers cancellation or a
	 * purchase.
	 */
	public static boolean _subscriptionactive = false;
	/**
	 * Billing client built by _initbilling; until then it is an empty wrapper made in
	 * _process_globals.
	 */
	public static JavaObject _billingclient = null;
	/**
	 * First product returned by the product query; stays uninitialized until that query succeeds.
	 */
	public JavaObject _productdetails = null;
	public ImageViewWrapper _btnsuscripcion = null;
	public servicegps _gpsservice = null;
	public logsmanager _logs = null;
	public traductor _translator = null;
	public gpssync _gpssync = null;
	public httputils2service _httputils = null;

	public static void initializeProcessGlobals() {
		// The flag is set before the calls, so a failure in one of them is not retried on the next
		// activity creation; checked exceptions are rethrown unchecked.
		if (processGlobalsRun == false) {
			processGlobalsRun = true;
			try {
				_process_globals();
				servicegps._process_globals();
				logsmanager._process_globals();
				traductor._process_globals();
				gpssync._process_globals();
				httputils2service._process_globals();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	// XOR-decodes the bytes in place with keys built from the package name, version and the given offset
	public static String decryptString(byte[] _b, final int _addl) throws Exception {
		// The work sits in the initializer block of an anonymous Runnable that is never run, so it
		// executes once per call and the object is discarded.
		new Runnable() {
			{
				// _addl enters only through integer division by 6, so offsets 0 to 5 give the same
				// last key.
				int k = _addl / 6 + 148227;
				// The first three keys depend only on the installed package and are cached in bb
				// for the process; only bb[3] is rebuilt per call.
				if (bb == null) {
					bb = new byte[4][];
					bb[0] = BA.packageName.getBytes("UTF8");
					bb[1] = BA.applicationContext.getPackageManager().getPackageInfo(BA.packageName, 0).versionName.getBytes("UTF8");
					if (bb[1].length == 0)
						bb[1] = "".getBytes("UTF8");
					// Only the low 8 bits of the version code are kept; a version code of 300
					// becomes the byte 44.
					bb[2] = new byte[] {(byte) BA.applicationContext.getPackageManager().getPackageInfo(BA.packageName, 0).versionCode};
				}
				// The four bytes of k, most significant first.
				bb[3] = new byte[] {(byte) (k >>> 24), (byte) (k >>> 16), (byte) (k >>> 8), (byte) k};
				// The four keys are applied in turn, each repeated cyclically over the input: with
				// a 3-byte key, byte 4 uses key byte 1. The input array itself is changed.
				for (int i = 0; i < 4; i++) {
					try {
						for (int j = 0; j < _b.length; j++) {
							_b[j] ^= bb[i][j % bb[i].length];
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}

			@Override
			public void run() {
			}
		};
		// Decodes the transformed bytes as UTF-8.
		return new String(_b, "UTF8");
	}

	/**
	 * Key material cached by decryptString: package name, version name, version code byte and the
	 * per-call offset key.
	 */
	private static byte[][] bb;

	public static void _activity_create(boolean _firsttime) throws Exception {
		// The resumable sub runs synchronously until its first wait, then continues when the
		// awaited event or sleep resumes it.
		ResumableSub_Activity_Create rsub = new ResumableSub_Activity_Create(null, _firsttime);
		rsub.resume(processBA, null);
	}

	/**
	 * State machine for activity_create: each case sets the next state and then either breaks to
	 * continue or returns to wait; state -1 ends it. Only the layout load is covered by a catch
	 * state; an exception anywhere else is rethrown.
	 */
	public static class ResumableSub_Activity_Create extends BA.ResumableSub {
		public ResumableSub_Activity_Create(main parent, boolean _firsttime) {
			this.parent = parent;
			this._firsttime = _firsttime;
		}
		main parent;
		boolean _firsttime;
		TypefaceWrapper _fuente = null;
		ColorDrawable _cd = null;
		RuntimePermissions _rp = null;
		List _permisos = null;
		String _permiso = "";
		String _permission = "";
		boolean _result = false;
		Map _config = null;
		/**
		 * Iteration state of the loop over the permission list, kept in fields so it survives the
		 * waits.
		 */
		BA.IterableList group51;
		int index51;
		int groupLen51;

		@Override
		public void resume(BA ba, Object[] result) throws Exception {
			while (true) {
				try {
					switch (state) {
						case -1:
							return;

						case 0:
							this.state = 1;
							break;

						case 1:
							this.state = 6;
							// Enters the try block: a failure loading "Layout" jumps to state 5
							// instead of ending the sub.
							this.catchState = 5;
							this.state = 3;
							break;

						case 3:
							// try
							this.state = 6;
							this.catchState = 5;
							mostCurrent._activity.LoadLayout("Layout", mostCurrent.activityBA);
							break;

						case 5:
							// catch
							this.state = 6;
							this.catchState = 0;
							// A failed layout load is only logged; setup continues at state 6 with
							// widgets that may not be bound.
							Common.LogImpl("", "Error en Activity_Create: " + Common.LastException(mostCurrent.activityBA).getMessage(), 0);
							break;

						case 6:
							this.state = 9;
							this.catchState = 0;
							// Billing is set up only on the first creation in the process, because
							// _billingclient is static.
							if (_firsttime) {
								this.state = 8;
							}
							break;

						case 8:
							this.state = 9;
							_initbilling();
							break;

						case 9:
							this.state = 10;
							// Strings are loaded before the saved language is read, and both
							// before _applytranslations at state 13.
							mostCurrent._translator._loadstrings(mostCurrent.activityBA);
							mostCurrent._translator._language = mostCurrent._translator._getlanguage(mostCurrent.activityBA);
							break;

						case 10:
							this.state = 13;
							if (mostCurrent._translator._language.equals("")) {
								this.state = 12;
							}
							break;

						case 12:
							this.state = 13;
							mostCurrent._translator._language = "";
							break;

						case 13:
							this.state = 14;
							// Translations are applied first, since _applytranslations clears the
							// console and writes the waiting line.
							_applytranslations();
							mostCurrent._imglang.setBitmap(Common.LoadBitmap(File.getDirAssets(), "icon.png").getObject());
							mostCurrent._imglogo.setBitmap(Common.LoadBitmap(File.getDirAssets(), "icon.png").getObject());
							mostCurrent._imglogo2.setBitmap(Common.LoadBitmap(File.getDirAssets(), "icon.png").getObject());
							mostCurrent._btnconsola.setBitmap(Common.LoadBitmap(File.getDirAssets(), "html.gif").getObject());
							mostCurrent._btnweb.setBitmap(Common.LoadBitmap(File.getDirAssets(), "navegador.gif").getObject());
							mostCurrent._btnidioma.setBitmap(Common.LoadBitmap(File.getDirAssets(), "traducir.gif").getObject());
							mostCurrent._btnmapa.setBitmap(Common.LoadBitmap(File.getDirAssets(), "alrededor-del-mundo.gif").getObject());
							mostCurrent._btnsuscripcion.setBitmap(Common.LoadBitmap(File.getDirAssets(), "pagar.gif").getObject());
							mostCurrent._btnocultar.setBitmap(Common.LoadBitmap(File.getDirAssets(), "minimizar.gif").getObject());
							mostCurrent._btnmapat.setBitmap(Common.LoadBitmap(File.getDirAssets(), "cerrar_sesion.gif").getObject());
							mostCurrent._btncerrari.setBitmap(Common.LoadBitmap(File.getDirAssets(), "cerrar_sesion.gif").getObject());
							mostCurrent._btncerrar.setBitmap(Common.LoadBitmap(File.getDirAssets(), "cerrar_sesion.gif").getObject());
							// The console list uses green monospace text at size 10 on black with
							// 13 dip rows.
							mostCurrent._listview1.getSingleLineLayout().Label.setTextColor(Colors.Green);
							mostCurrent._listview1.getSingleLineLayout().Label.setColor(Colors.Black);
							mostCurrent._listview1.setColor(Colors.Black);
							_fuente = (TypefaceWrapper) AbsObjectWrapper.ConvertToWrapper(new TypefaceWrapper(), TypefaceWrapper.MONOSPACE);
							mostCurrent._listview1.getSingleLineLayout().Label.setTypeface(_fuente.getObject());
							mostCurrent._listview1.getSingleLineLayout().Label.setTextSize(10);
							mostCurrent._listview1.getSingleLineLayout().setItemHeight(Common.DipToCurrent(13));
							mostCurrent._btnqr.setBitmap(Common.LoadBitmap(File.getDirAssets(), "codigo-qr.gif").getObject());
							mostCurrent._activity.setColor(Colors.RGB(255, 255, 255));
							mostCurrent._activity.SetBackgroundImageNew(Common.LoadBitmap(File.getDirAssets(), "fondo.jpg").getObject());
							mostCurrent._pnlqr.setVisible(false);
							_cd = new ColorDrawable();
							// One rounded white drawable, radius 8 dip, is shared by the three
							// edit fields.
							_cd.Initialize(Colors.White, Common.DipToCurrent(8));
							mostCurrent._editusuario.setBackground(_cd.getObject());
							mostCurrent._editpassword.setBackground(_cd.getObject());
							mostCurrent._editkey.setBackground(_cd.getObject());
							_setbuttonstyle(mostCurrent._btnguardar, "verde");
							_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "console_waiting"));
							// The timer is initialized with processBA, so its ticks reach
							// _timerstatus_tick while the process lives.
							_statustimer.Initialize(processBA, "TimerStatus", 1000);
							_statustimer.setEnabled(true);
							_rp = new RuntimePermissions();
							_permisos = new List();
							// These four permissions are requested one at a time in the loop that
							// follows.
							_permisos.Initialize2(Common.ArrayToList(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.FOREGROUND_SERVICE_LOCATION", "android.permission.POST_NOTIFICATIONS"}));
							break;

						case 14:
							// for each permission
							this.state = 21;
							group51 = _permisos;
							index51 = 0;
							groupLen51 = group51.getSize();
							// State 39 tests the index, 16 requests, 41 takes the result, 17
							// checks it, 40 advances.
							this.state = 39;
							break;

						case 16:
							this.state = 17;
							_rp.CheckAndRequest(processBA, _permiso);
							// Waits for the activity_permissionresult event raised from
							// onRequestPermissionsResult, resuming at state 41.
							Common.WaitFor("activity_permissionresult", processBA, this, null);
							this.state = 41;
							return;

						case 17:
							this.state = 20;
							// A refused permission ends setup here: nothing later in the list is
							// requested and configuracion.dat is not read.
							if (!_result) {
								this.state = 19;
							}
							break;

						case 19:
							this.state = 20;
							_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "permissions_required"));
							Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "permissions_required")), true);
							// Returns without registering a wait, so the sub never resumes.
							return;

						case 20:
							this.state = 40;
							break;

						case 21:
							this.state = 38;
							// With a saved config the fields are restored; without one the button
							// is set up for a first login.
							if (File.Exists(File.getDirInternal(), "configuracion.dat")) {
								this.state = 23;
							} else {
								this.state = 37;
							}
							break;

						case 23:
							this.state = 24;
							// The saved map carries usuario, password, KeyTerminal, idusuario, the
							// two checkbox states and sesion_iniciada, as written by JobDone.
							_config = File.ReadMap(File.getDirInternal(), "configuracion.dat");
							mostCurrent._editusuario.setText(BA.ObjectToCharSequence(_config.Get("usuario")));
							mostCurrent._editpassword.setText(BA.ObjectToCharSequence(_config.Get("password")));
							mostCurrent._editkey.setText(BA.ObjectToCharSequence(_config.Get("KeyTerminal")));
							mostCurrent._checkinicioautomatico.setChecked(BA.ObjectToBoolean(_config.Get("inicio_automatico")));
							mostCurrent._checkgpsactivado.setChecked(BA.ObjectToBoolean(_config.Get("gps_activado")));
							_keyterm = BA.ObjectToString(_config.Get("KeyTerminal"));
							// idusuario is read back as a number and truncated to int.
							_userid = (int) (BA.ObjectToNumber(_config.Get("idusuario")));
							break;

						case 24:
							this.state = 35;
							// Only a saved sesion_iniciada of true restores the logged-in view;
							// after _logout it is false and the fields stay editable.
							if (_config.Get("sesion_iniciada").equals(true)) {
								this.state = 26;
							}
							break;

						case 26:
							this.state = 27;
							_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "session_started"));
							_loggedin = true;
							mostCurrent._editusuario.setEnabled(false);
							mostCurrent._editpassword.setEnabled(false);
							mostCurrent._editkey.setEnabled(false);
							mostCurrent._btnguardar.setText(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "logout")));
							_setbuttonstyle(mostCurrent._btnguardar, "naranja");
							break;

						case 27:
							this.state = 34;
							// Tracking resumes automatically only when the saved GPS checkbox is
							// checked.
							if (mostCurrent._checkgpsactivado.getChecked()) {
								this.state = 29;
							}
							break;

						case 29:
							this.state = 30;
							break;

						case 30:
							this.state = 33;
							// The service is started only when it is not already running; the 500
							// ms sleep gives it time to start before the values are sent.
							if (Common.IsPaused(processBA, mostCurrent._gpsservice.getObject())) {
								this.state = 32;
							}
							break;

						case 32:
							this.state = 33;
							Common.LogImpl("", "🚀 Iniciando ServiceGPS antes de asignar variables...", 0);
							Common.StartService(processBA, mostCurrent._gpsservice.getObject());
							Common.Sleep(mostCurrent.activityBA, this, 500);
							this.state = 42;
							return;

						case 33:
							this.state = 34;
							Common.LogImpl("", "📡 Enviando keyTerm e idUsuario a ServiceGPS", 0);
							// CallSubDelayed2 delivers the key and then the user id to the
							// service.
							Common.CallSubDelayed2(processBA, mostCurrent._gpsservice.getObject(), "SetKeyTerm", _keyterm);
							Common.CallSubDelayed2(processBA, mostCurrent._gpsservice.getObject(), "SetidUsuario", _userid);
							_actualizarestadoseguimiento(true);
							break;

						case 34:
							this.state = 35;
							break;

						case 35:
							this.state = 38;
							break;

						case 37:
							this.state = 38;
							mostCurrent._btnguardar.setText(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "login_title")));
							_setbuttonstyle(mostCurrent._btnguardar, "verde");
							break;

						case 38:
							this.state = -1;
							break;

						case 39:
							this.state = 21;
							// Past the last permission the loop exits to state 21.
							if (index51 < groupLen51) {
								this.state = 16;
								_permiso = BA.ObjectToString(group51.Get(index51));
							}
							break;

						case 40:
							this.state = 39;
							index51++;
							break;

						case 41:
							this.state = 17;
							// The event arguments are the permission name and the granted flag, in
							// that order.
							_permission = (String) result[0];
							_result = (Boolean) result[1];
							break;

						case 42:
							this.state = 33;
							break;

						default:
							break;
					}
				} catch (Exception e) {
					if (this.catchState == 0)
						throw e;
					this.state = this.catchState;
					processBA.setLastException(e);
				}
			}
		}
	}

	public static String _activity_pause(boolean _userclosed) throws Exception {
		return "";
	}

	public static void _activity_permissionresult(String _permission, boolean _result) throws Exception {
	}

	/**
	 * Each return to the screen refreshes the subscription state, but only after the billing
	 * client has connected.
	 */
	public static String _activity_resume() throws Exception {
		if (_billingready) {
			_querypurchases();
		}
		return "";
	}

	public static String _actualizarestadoesperandogps(boolean _esperando) throws Exception {
		// Read by _timerstatus_tick to choose yellow or green blinking.
		_gpswaiting = _esperando;
		return "";
	}

	public static String _actualizarestadoseguimiento(boolean _activo) throws Exception {
		// Only the flag changes here; the service itself is started or stopped by the callers.
		_trackingactive = _activo;
		return "";
	}

	/**
	 * Sets every translated hint and label, hides the language panel and shows btnGuardar again.
	 * The console is cleared, so earlier log lines are lost on each language change.
	 */
	public static String _applytranslations() throws Exception {
		mostCurrent._editusuario.setHint(mostCurrent._translator._translate(mostCurrent.activityBA, "enter_user"));
		mostCurrent._editpassword.setHint(mostCurrent._translator._translate(mostCurrent.activityBA, "enter_password"));
		mostCurrent._editkey.setHint(mostCurrent._translator._translate(mostCurrent.activityBA, "enter_terminal_key"));
		mostCurrent._checkinicioautomatico.setText(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "auto_start")));
		mostCurrent._checkgpsactivado.setText(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "gps_enabled")));
		// The button always shows the login title here, even when a session is open.
		mostCurrent._btnguardar.setText(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "login_title")));
		mostCurrent._lbltitulol.setText(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "language")));
		mostCurrent._lblqr.setText(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "qr_reader")));
		mostCurrent._pnlidioma.setVisible(false);
		mostCurrent._btnguardar.setVisible(true);
		mostCurrent._listview1.Clear();
		_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "console_waiting"));
		// The radio button at the position of the matching value is checked; a language that
		// matches none leaves all radio buttons unchanged.
		switch (BA.switchObjectToInt(mostCurrent._translator._language, "", "", "", "", "", "", "", "", "", "")) {
			case 0:
				mostCurrent._rbes.setChecked(true);
				break;
			case 1:
				mostCurrent._rben.setChecked(true);
				break;
			case 2:
				mostCurrent._rbfr.setChecked(true);
				break;
			case 3:
				mostCurrent._rbde.setChecked(true);
				break;
			case 4:
				mostCurrent._rbit.setChecked(true);
				break;
			case 5:
				mostCurrent._rbpt.setChecked(true);
				break;
			case 6:
				mostCurrent._rbzh.setChecked(true);
				break;
			case 7:
				mostCurrent._rbja.setChecked(true);
				break;
			case 8:
				mostCurrent._rbru.setChecked(true);
				break;
			case 9:
				mostCurrent._rbar.setChecked(true);
				break;
			default:
				break;
		}
		return "";
	}

	/**
	 * Each line is prefixed with the current time and " - ".
	 */
	public static String _agregarlog(String _mensaje) throws Exception {
		mostCurrent._listview1.AddSingleLine(BA.ObjectToCharSequence(DateTime.Time(DateTime.getNow()) + " - " + _mensaje));
		// The console keeps at most 200 lines: adding the 201st removes the oldest.
		if (mostCurrent._listview1.getSize() > 200) {
			mostCurrent._listview1.RemoveAt(0);
		}
		// Scrolls to the newest line.
		if (mostCurrent._listview1.getSize() > 0) {
			mostCurrent._listview1.SetSelection(mostCurrent._listview1.getSize() - 1);
		}
		return "";
	}

	/**
	 * Result sub of queryPurchasesAsync; code 0 is success. Each purchase goes through
	 * _processpurchase in list order, and every call sets _subscriptionactive, so the last
	 * purchase decides. For example, an active purchase followed by a pending one ends with the
	 * flag false; an empty list changes nothing.
	 */
	public static String _billing_comprasprocesadas(JavaObject _purchasesresult, int _responsecode) throws Exception {
		if (_responsecode == 0) {
			List _purchases = (List) AbsObjectWrapper.ConvertToWrapper(new List(), _purchasesresult.RunMethod("getPurchasesList", (Object[]) (Common.Null)));
			JavaObject _jo;
			int _size = _purchases.getSize();
			for (int _i = 0; _i < _size; _i++) {
				_jo = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _purchases.Get(_i));
				_processpurchase(_jo);
			}
		} else {
			Common.LogImpl("", "Error al obtener compras: " + BA.NumberToString(_responsecode), 0);
		}
		return "";
	}

	/**
	 * Result sub of startConnection; on code 0 the client is marked ready and products and
	 * purchases are queried.
	 */
	public static String _billing_estadoconexion(JavaObject _billingResult) throws Exception {
		int _responsecode = (int) (BA.ObjectToNumber(_billingResult.RunMethod("getResponseCode", (Object[]) (Common.Null))));
		if (_responsecode == 0) {
			_billingready = true;
			Common.LogImpl("", "✅ Conexión exitosa", 0);
			_queryproductdetails();
			_querypurchases();
		} else {
			Common.LogImpl("", "❌ Error al conectar BillingClient: " + BA.NumberToString(_responsecode), 0);
		}
		return "";
	}

	/**
	 * Only the first product of a successful query is kept; an empty list counts as a failure and
	 * leaves _productdetails as it was.
	 */
	public static String _billing_resultadoconsulta(int _responsecode, List _productdetailslist) throws Exception {
		if (_responsecode == 0 && _productdetailslist.getSize() > 0) {
			mostCurrent._productdetails = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _productdetailslist.Get(0));
			Common.LogImpl("", "✅ Producto cargado correctamente", 0);
		} else {
			Common.LogImpl("", "❌ No se pudo cargar producto: " + BA.NumberToString(_responsecode), 0);
		}
		return "";
	}

	public static void _btncerrar_click() throws Exception {
		ResumableSub_btnCerrar_Click rsub = new ResumableSub_btnCerrar_Click(null);
		rsub.resume(processBA, null);
	}

	public static class ResumableSub_btnCerrar_Click extends BA.ResumableSub {
		public ResumableSub_btnCerrar_Click(main parent) {
			this.parent = parent;
		}
		main parent;

		@Override
		public void resume(BA ba, Object[] result) throws Exception {
			while (true) {
				switch (state) {
					case -1:
						return;

					case 0:
						this.state = -1;
						_qrcrv.stopScan();
						Common.Sleep(mostCurrent.activityBA, this, 0);
						this.state = 1;
						return;

					case 1:
						this.state = -1;
						mostCurrent._pnlqr.setVisible(false);
						mostCurrent._btnguardar.setVisible(true);
						mostCurrent._btnocultar.setVisible(true);
						break;

					default:
						break;
				}
			}
		}
	}

	public static String _btncerrari_click() throws Exception {
		mostCurrent._pnlidioma.setVisible(false);
		mostCurrent._btnguardar.setVisible(true);
		return "";
	}

	public static String _btnconsola_click() throws Exception {
		// Toggles the console list.
		if (mostCurrent._listview1.getVisible()) {
			mostCurrent._listview1.setVisible(false);
		} else {
			mostCurrent._listview1.setVisible(true);
		}
		return "";
	}

	public static String _btnguardar_click() throws Exception {
		// The same button logs in or out, according to _loggedin.
		if (_loggedin == false) {
			_login();
		} else {
			_logout();
		}
		return "";
	}

	public static String _btnidioma_click() throws Exception {
		mostCurrent._pnlidioma.setVisible(true);
		mostCurrent._btnguardar.setVisible(false);
		return "";
	}

	public static String _btnmapa_click() throws Exception {
		// The map is loaded before its panel is shown, and btnGuardar is hidden while the panel is
		// open.
		_loadmap();
		mostCurrent._pnlmapat.setVisible(true);
		mostCurrent._btnguardar.setVisible(false);
		return "";
	}

	public static String _btnmapat_click() throws Exception {
		// Loading about:blank drops the map page when the panel closes; _btnmapa_click loads it
		// again next time.
		mostCurrent._webmapat.StopLoading();
		mostCurrent._webmapat.LoadUrl("about:blank");
		mostCurrent._pnlmapat.setVisible(false);
		mostCurrent._btnguardar.setVisible(true);
		return "";
	}

	public static String _btnocultar_click() throws Exception {
		// Both hide buttons share _hideapp.
		_hideapp();
		return "";
	}

	public static String _btnocultarg_click() throws Exception {
		_hideapp();
		return "";
	}

	public static void _btnqr_click() throws Exception {
		ResumableSub_btnQr_Click rsub = new ResumableSub_btnQr_Click(null);
		rsub.resume(processBA, null);
	}

	/**
	 * Asks for the camera permission, waits for the result, and on a grant opens the QR panel and
	 * starts scanning.
	 */
	public static class ResumableSub_btnQr_Click extends BA.ResumableSub {
		public ResumableSub_btnQr_Click(main parent) {
			this.parent = parent;
		}
		main parent;
		RuntimePermissions _rp = null;
		String _permission = "";
		boolean _result = false;

		@Override
		public void resume(BA ba, Object[] result) throws Exception {
			while (true) {
				switch (state) {
					case -1:
						return;

					case 0:
						this.state = 1;
						_rp = new RuntimePermissions();
						_rp.CheckAndRequest(processBA, "android.permission.CAMERA");
						// Resumes at state 7 with the permission name and granted flag.
						Common.WaitFor("activity_permissionresult", processBA, this, null);
						this.state = 7;
						return;

					case 7:
						this.state = 1;
						_permission = (String) result[0];
						_result = (Boolean) result[1];
						// Clears the busy flag so a new scan can be accepted.
						_qrbusy = false;
						break;

					case 1:
						this.state = 6;
						if (!_result) {
							this.state = 3;
						} else {
							this.state = 5;
						}
						break;

					case 3:
						this.state = 6;
						_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "camera_permission_request"));
						Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "camera_permission_required")), true);
						// Ends here without scanning when the camera is refused.
						return;

					case 5:
						this.state = 6;
						_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "qr_login_waiting"));
						mostCurrent._pnlqr.setVisible(true);
						mostCurrent._btnguardar.setVisible(false);
						mostCurrent._btnocultar.setVisible(false);
						mostCurrent._listview1.setVisible(false);
						// Sleep(0) yields once so the panel is shown before the scanner starts.
						Common.Sleep(mostCurrent.activityBA, this, 0);
						this.state = 8;
						return;

					case 8:
						this.state = 6;
						_qrcrv.startScan();
						break;

					case 6:
						this.state = -1;
						break;

					default:
						break;
				}
			}
		}
	}

	public static void _btnsuscripcion_click() throws Exception {
		ResumableSub_btnSuscripcion_Click rsub = new ResumableSub_btnSuscripcion_Click(null);
		rsub.resume(processBA, null);
	}

	/**
	 * With an active subscription the user is asked to confirm and then sent to subscription
	 * management; otherwise a purchase starts when a product is loaded, or a message says there
	 * are no offers.
	 */
	public static class ResumableSub_btnSuscripcion_Click extends BA.ResumableSub {
		public ResumableSub_btnSuscripcion_Click(main parent) {
			this.parent = parent;
		}
		main parent;
		int _r = 0;

		@Override
		public void resume(BA ba, Object[] result) throws Exception {
			while (true) {
				switch (state) {
					case -1:
						return;

					case 0:
						this.state = 1;
						break;

					case 1:
						this.state = 16;
						if (_subscriptionactive) {
							this.state = 3;
						} else {
							this.state = 9;
						}
						break;

					case 3:
						this.state = 4;
						// Waits for the dialog's complete event, which returns the pressed button
						// as an int at state 17.
						Common.WaitFor("complete", processBA, this, Common.Msgbox2Async(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "confirmar_cancelar")), BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "titulo_cancelar")), mostCurrent._translator._translate(mostCurrent.activityBA, "btn_si"), "", mostCurrent._translator._translate(mostCurrent.activityBA, "btn_no"), (CanvasWrapper.BitmapWrapper) (AbsObjectWrapper.ConvertToWrapper(new CanvasWrapper.BitmapWrapper(), Common.Null)), processBA, false));
						this.state = 17;
						return;

					case 17:
						this.state = 4;
						_r = (Integer) result[0];
						break;

					case 4:
						this.state = 7;
						// Only the positive button opens subscription management; any other answer
						// ends the sub.
						if (_r == DialogResponse.POSITIVE) {
							this.state = 6;
						}
						break;

					case 6:
						this.state = 7;
						_opensubscriptions();
						break;

					case 7:
						this.state = 16;
						break;

					case 9:
						this.state = 10;
						break;

					case 10:
						this.state = 15;
						// _productdetails is initialized only after _billing_resultadoconsulta
						// stored a product.
						if (mostCurrent._productdetails.IsInitialized()) {
							this.state = 12;
						} else {
							this.state = 14;
						}
						break;

					case 12:
						this.state = 15;
						_iniciarsuscripcion(mostCurrent._productdetails);
						break;

					case 14:
						this.state = 15;
						Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "no_ofertas_disponibles")), false);
						_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "no_ofertas_disponibles"));
						break;

					case 15:
						this.state = 16;
						break;

					case 16:
						this.state = -1;
						break;

					default:
						break;
				}
			}
		}
	}

	public static String _btnweb_click() throws Exception {
		// The web login page is opened in a browser with the current language as a query value.
		String _url = "https://www.tracker.example/gps/auth/login.php?set_lang=" + mostCurrent._translator._language;
		IntentWrapper _in = new IntentWrapper();
		_in.Initialize("android.intent.action.VIEW", _url);
		Common.StartActivity(processBA, _in.getObject());
		return "";
	}

	public static String _checkgpsactivado_checkedchange(boolean _checked) throws Exception {
		// Without a session the change is undone; setting the box back to false raises this sub
		// again with false.
		if (_loggedin == false) {
			_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "gps_start_cancelled"));
			_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "login_requested"));
			Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "must_login_first")), true);
			mostCurrent._checkgpsactivado.setChecked(false);
			return "";
		}
		// Checked: the key and user id are queued to the service before GPS_Iniciar, so the
		// service has them when it starts.
		if (_checked) {
			_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "gps_start_approved"));
			Common.CallSubDelayed2(processBA, mostCurrent._gpsservice.getObject(), "SetKeyTerm", _keyterm);
			Common.CallSubDelayed2(processBA, mostCurrent._gpsservice.getObject(), "SetidUsuario", _userid);
			Common.CallSubDelayed(processBA, mostCurrent._gpsservice.getObject(), "GPS_Iniciar");
			_trackingactive = true;
		} else {
			// Unchecked: the service is told to stop.
			_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "gps_start_approved"));
			Common.CallSubDelayed(processBA, mostCurrent._gpsservice.getObject(), "DetenerServicio");
			// The checked state is not saved here; configuracion.dat gets it only when a login
			// writes the whole map.
			_trackingactive = false;
		}
		return "";
	}

	public static String _checkinicioautomatico_checkedchange(boolean _checked) throws Exception {
		// Without a session the auto-start change is undone and not saved.
		if (_loggedin == false) {
			_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "auto_start_cancelled"));
			_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "must_login_first"));
			Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "must_login_first")), true);
			mostCurrent._checkinicioautomatico.setChecked(false);
			return "";
		}
		// With a session the choice is written to configuracion.dat at once.
		_savesetting("inicio_automatico", _checked);
		return "";
	}

	/**
	 * Empty target for the dialog's complete event; the value reaches the Wait For in the
	 * subscription sub.
	 */
	public static void _complete(int _r) throws Exception {
	}

	/**
	 * Creates fresh widget wrappers for the new instance before the layout load binds them, and
	 * resets the per-screen flags.
	 */
	public static String _globals() throws Exception {
		mostCurrent._editusuario = new EditTextWrapper();
		mostCurrent._editpassword = new EditTextWrapper();
		mostCurrent._editkey = new EditTextWrapper();
		mostCurrent._checkinicioautomatico = new CompoundButtonWrapper.CheckBoxWrapper();
		mostCurrent._checkgpsactivado = new CompoundButtonWrapper.CheckBoxWrapper();
		mostCurrent._btnguardar = new ButtonWrapper();
		mostCurrent._lblstatus = new LabelWrapper();
		mostCurrent._lblinternet = new LabelWrapper();
		_trackingactive = false;
		_blinkstatus = false;
		_blinkinternet = false;
		// Tracking starts in the waiting state, so the status label blinks yellow until the flag
		// is cleared.
		_gpswaiting = true;
		_loggedin = false;
		mostCurrent._imglogo = new ImageViewWrapper();
		mostCurrent._btnocultar = new ImageViewWrapper();
		mostCurrent._btnqr = new ImageViewWrapper();
		mostCurrent._btncerrar = new ImageViewWrapper();
		mostCurrent._pnlqr = new PanelWrapper();
		mostCurrent._imglogo2 = new ImageViewWrapper();
		mostCurrent._listview1 = new ListViewWrapper();
		mostCurrent._btnconsola = new ImageViewWrapper();
		mostCurrent._btnweb = new ImageViewWrapper();
		mostCurrent._rbes = new CompoundButtonWrapper.RadioButtonWrapper();
		mostCurrent._rben = new CompoundButtonWrapper.RadioButtonWrapper();
		mostCurrent._rbfr = new CompoundButtonWrapper.RadioButtonWrapper();
		mostCurrent._rbde = new CompoundButtonWrapper.RadioButtonWrapper();
		mostCurrent._rbit = new CompoundButtonWrapper.RadioButtonWrapper();
		mostCurrent._rbpt = new CompoundButtonWrapper.RadioButtonWrapper();
		mostCurrent._rbzh = new CompoundButtonWrapper.RadioButtonWrapper();
		mostCurrent._rbja = new CompoundButtonWrapper.RadioButtonWrapper();
		mostCurrent._rbru = new CompoundButtonWrapper.RadioButtonWrapper();
		mostCurrent._rbar = new CompoundButtonWrapper.RadioButtonWrapper();
		mostCurrent._btnidioma = new ImageViewWrapper();
		mostCurrent._btnmapa = new ImageViewWrapper();
		mostCurrent._pnlidioma = new PanelWrapper();
		mostCurrent._lbltitulol = new LabelWrapper();
		mostCurrent._imglang = new ImageViewWrapper();
		mostCurrent._lblqr = new LabelWrapper();
		mostCurrent._webmapat = new WebViewWrapper();
		mostCurrent._pnlmapat = new PanelWrapper();
		mostCurrent._btnmapat = new ImageViewWrapper();
		mostCurrent._btncerrari = new ImageViewWrapper();
		mostCurrent._productdetails = new JavaObject();
		mostCurrent._btnsuscripcion = new ImageViewWrapper();
		_subscriptionactive = false;
		return "";
	}

	/**
	 * Sends the whole task to the background through moveTaskToBack(true) on the context; a
	 * failure is only logged to the console and the log.
	 */
	public static String _hideapp() throws Exception {
		try {
			JavaObject _jo = new JavaObject();
			_jo.InitializeContext(processBA);
			_jo.RunMethod("moveTaskToBack", new Object[]{true});
		} catch (Exception e) {
			processBA.setLastException(e);
			_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "hide_app_error") + " " + Common.LastException(mostCurrent.activityBA).getMessage());
			Common.LogImpl("", mostCurrent._translator._translate(mostCurrent.activityBA, "hide_app_error") + " " + Common.LastException(mostCurrent.activityBA).getMessage(), 0);
		}
		return "";
	}

	/**
	 * Builds a billing flow for one product and starts it from the current activity; every failure
	 * is logged and swallowed.
	 */
	public static String _iniciarsuscripcion(JavaObject _productdetails) throws Exception {
		try {
			if (!_productdetails.IsInitialized()) {
				Common.LogImpl("", "❌ Producto no cargado", 0);
				return "";
			}
			List _offerdetailslist = (List) AbsObjectWrapper.ConvertToWrapper(new List(), _productdetails.RunMethod("getSubscriptionOfferDetails", (Object[]) (Common.Null)));
			// An uninitialized or empty offer list stops the purchase with a toast.
			if (!_offerdetailslist.IsInitialized() || _offerdetailslist.getSize() == 0) {
				Common.LogImpl("", "❌ No hay ofertas disponibles para este producto.", 0);
				Common.ToastMessageShow(BA.ObjectToCharSequence("❌ No hay ofertas disponibles para este producto."), true);
				return "";
			}
			// the first offer is used
			String _offertoken = BA.ObjectToString(((JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _offerdetailslist.Get(0))).RunMethod("getOfferToken", (Object[]) (Common.Null)));
			// The product parameters carry the product details and the offer token chosen above.
			JavaObject _staticproductparams = new JavaObject().InitializeStatic("com.android.billingclient.api.BillingFlowParams$ProductDetailsParams");
			JavaObject _productparamsbuilder = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _staticproductparams.RunMethod("newBuilder", (Object[]) (Common.Null)));
			_productparamsbuilder.RunMethod("setProductDetails", new Object[]{_productdetails.getObject()});
			_productparamsbuilder.RunMethod("setOfferToken", new Object[]{_offertoken});
			JavaObject _productparams = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _productparamsbuilder.RunMethod("build", (Object[]) (Common.Null)));
			List _productparamslist = new List();
			_productparamslist.Initialize();
			_productparamslist.Add(_productparams.getObject());
			JavaObject _staticbillingflowapi = new JavaObject().InitializeStatic("com.android.billingclient.api.BillingFlowParams");
			JavaObject _builder = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _staticbillingflowapi.RunMethod("newBuilder", (Object[]) (Common.Null)));
			_builder.RunMethod("setProductDetailsParamsList", new Object[]{_productparamslist.getObject()});
			// The account id sent with the purchase is "user_" plus the user id; with id 42 it is
			// "user_42".
			_builder.RunMethod("setObfuscatedAccountId", new Object[]{"user_" + BA.NumberToString(_userid)});
			JavaObject _flow = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _builder.RunMethod("build", (Object[]) (Common.Null)));
			// A non-zero response from launchBillingFlow is only logged.
			int _response = (int) (BA.ObjectToNumber(_billingclient.RunMethod("launchBillingFlow", new Object[]{mostCurrent._activity.getObject(), _flow.getObject()})));
			if (_response != 0) {
				Common.LogImpl("", "Error al iniciar suscripción: " + BA.NumberToString(_response), 0);
			}
		} catch (Exception e) {
			processBA.setLastException(e);
			Common.LogImpl("", "❌ Error en IniciarSuscripcion: " + Common.LastException(mostCurrent.activityBA).getMessage(), 0);
		}
		return "";
	}

	/**
	 * Builds the billing client with pending purchases enabled and starts the connection; the
	 * event name passed corresponds to _billing_estadoconexion. Errors are logged, leaving
	 * _billingclient as it was.
	 */
	public static String _initbilling() throws Exception {
		try {
			JavaObject _billingclientbuilder = new JavaObject();
			JavaObject _context = new JavaObject();
			_context.InitializeContext(processBA);
			_billingclientbuilder.InitializeNewInstance("com.android.billingclient.api.BillingClient$Builder", new Object[]{_context.getObject()});
			_billingclientbuilder.RunMethod("enablePendingPurchases", (Object[]) (Common.Null));
			_billingclient = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _billingclientbuilder.RunMethod("build", (Object[]) (Common.Null)));
			_billingclient.RunMethod("startConnection", new Object[]{getObject(), "billing_EstadoConexion"});
		} catch (Exception e) {
			processBA.setLastException(e);
			Common.LogImpl("", "Error al inicializar BillingClient: " + Common.LastException(mostCurrent.activityBA).getMessage(), 0);
		}
		return "";
	}

	public static void _jobdone(httpjob _job) throws Exception {
		ResumableSub_JobDone rsub = new ResumableSub_JobDone(null, _job);
		rsub.resume(processBA, null);
	}

	/**
	 * Handles every HTTP job finished with this class as target. A failed job logs its error; a
	 * successful one is parsed as a JSON object and routed by job name; the job is released at the
	 * end in all cases.
	 */
	public static class ResumableSub_JobDone extends BA.ResumableSub {
		public ResumableSub_JobDone(main parent, httpjob _job) {
			this.parent = parent;
			this._job = _job;
		}
		main parent;
		httpjob _job;
		JSONParser _parser = null;
		Map _res = null;
		Map _config = null;

		@Override
		public void resume(BA ba, Object[] result) throws Exception {
			while (true) {
				switch (state) {
					case -1:
						return;

					case 0:
						this.state = 1;
						break;

					case 1:
						this.state = 52;
						if (_job._success) {
							this.state = 3;
						} else {
							this.state = 51;
						}
						break;

					case 3:
						this.state = 4;
						_parser = new JSONParser();
						_parser.Initialize(_job._getstring());
						// The reply must be a JSON object; the branches read estado, mensaje,
						// id_usuario and usuario from it.
						_res = _parser.NextObject();
						break;

					case 4:
						this.state = 49;
						// The second test uses the literal that _validateqr also passes as job
						// name; jobs with other names, such as enviar from _savepurchasetoken,
						// match no branch and are only released.
						if (_job._jobname.equals("login")) {
							this.state = 6;
						} else if (_job._jobname.equals("")) {
							this.state = 24;
						} else if (_job._jobname.equals("login_directo")) {
							this.state = 32;
						}
						break;

					case 6:
						this.state = 7;
						break;

					case 7:
						this.state = 22;
						// The first branch of this estado test is the successful login.
						if (_res.Get("estado").equals("")) {
							this.state = 9;
						} else {
							this.state = 21;
						}
						break;

					case 9:
						this.state = 10;
						_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "login_success") + " " + mostCurrent._editusuario.getText());
						Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "login_success_short")), false);
						// The user id comes from the reply, the terminal key from the form field.
						_loggedin = true;
						_userid = (int) (BA.ObjectToNumber(_res.Get("id_usuario")));
						_keyterm = mostCurrent._editkey.getText();
						_config = new Map();
						_config.Initialize();
						_config.Put("usuario", mostCurrent._editusuario.getText());
						_config.Put("idusuario", _userid);
						_config.Put("password", mostCurrent._editpassword.getText());
						_config.Put("KeyTerminal", _keyterm);
						_config.Put("inicio_automatico", mostCurrent._checkinicioautomatico.getChecked());
						_config.Put("gps_activado", mostCurrent._checkgpsactivado.getChecked());
						_config.Put("sesion_iniciada", true);
						// The whole config is rewritten, including the password as typed, with
						// sesion_iniciada true so the next start restores the session.
						File.WriteMap(File.getDirInternal(), "configuracion.dat", _config);
						mostCurrent._editkey.setText(BA.ObjectToCharSequence(_keyterm));
						mostCurrent._editusuario.setEnabled(false);
						mostCurrent._editpassword.setEnabled(false);
						mostCurrent._editkey.setEnabled(false);
						mostCurrent._btnguardar.setText(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "logout")));
						_setbuttonstyle(mostCurrent._btnguardar, "naranja");
						break;

					case 10:
						this.state = 19;
						// Tracking starts after login only when the GPS box was checked
						// beforehand.
						if (mostCurrent._checkgpsactivado.getChecked()) {
							this.state = 12;
						} else {
							this.state = 18;
						}
						break;

					case 12:
						this.state = 13;
						break;

					case 13:
						this.state = 16;
						// Same start-then-send sequence as in activity_create: start if not
						// running, sleep 500 ms, then send key and id.
						if (Common.IsPaused(processBA, mostCurrent._gpsservice.getObject())) {
							this.state = 15;
						}
						break;

					case 15:
						this.state = 16;
						Common.LogImpl("", "🚀 Iniciando ServiceGPS antes de asignar variables...", 0);
						Common.StartService(processBA, mostCurrent._gpsservice.getObject());
						Common.Sleep(mostCurrent.activityBA, this, 500);
						this.state = 53;
						return;

					case 53:
						this.state = 16;
						break;

					case 16:
						this.state = 19;
						Common.LogImpl("", "📡 Enviando keyTerm e idUsuario a ServiceGPS", 0);
						Common.CallSubDelayed2(processBA, mostCurrent._gpsservice.getObject(), "SetKeyTerm", _keyterm);
						Common.CallSubDelayed2(processBA, mostCurrent._gpsservice.getObject(), "SetidUsuario", _userid);
						_actualizarestadoseguimiento(true);
						break;

					case 18:
						this.state = 19;
						_actualizarestadoseguimiento(false);
						break;

					case 19:
						this.state = 22;
						break;

					case 21:
						this.state = 22;
						// A refused login shows the server's mensaje in the console and a toast.
						_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "login_error") + " " + BA.ObjectToString(_res.Get("mensaje")));
						Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "login_error_short") + " " + BA.ObjectToString(_res.Get("mensaje"))), true);
						break;

					case 22:
						this.state = 49;
						break;

					case 24:
						this.state = 25;
						break;

					case 25:
						this.state = 30;
						if (_res.Get("estado").equals("")) {
							this.state = 27;
						} else {
							this.state = 29;
						}
						break;

					case 27:
						this.state = 30;
						_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "qr_valid_user") + " " + BA.ObjectToString(_res.Get("usuario")));
						Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "qr_valid_user") + " " + BA.ObjectToString(_res.Get("usuario"))), false);
						// A valid code leads to the direct login, with the user id and a second
						// value from the reply.
						_verifyqrlogin((int) (BA.ObjectToNumber(_res.Get("id_usuario"))), BA.ObjectToString(_res.Get("")));
						break;

					case 29:
						this.state = 30;
						// An invalid code clears the busy flag so the next scan result is
						// accepted.
						_qrbusy = false;
						_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "qr_invalid_user") + " " + BA.ObjectToString(_res.Get("usuario")));
						Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "qr_invalid_short") + " " + BA.ObjectToString(_res.Get("mensaje"))), true);
						break;

					case 30:
						this.state = 49;
						break;

					case 32:
						this.state = 33;
						break;

					case 33:
						this.state = 48;
						if (_res.Get("estado").equals("")) {
							this.state = 35;
						} else {
							this.state = 47;
						}
						break;

					case 35:
						this.state = 36;
						// _logout runs first: it clears the console, stops the service and marks
						// the saved session closed before the new session is written below.
						_logout();
						_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "direct_login_success"));
						Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "direct_login_success")), false);
						_qrcrv.stopScan();
						// The scanner is stopped and Sleep(0) yields once before the QR panel is
						// hidden, as in _btncerrar_click.
						Common.Sleep(mostCurrent.activityBA, this, 0);
						this.state = 54;
						return;

					case 54:
						this.state = 36;
						mostCurrent._pnlqr.setVisible(false);
						mostCurrent._btnguardar.setVisible(true);
						mostCurrent._btnocultar.setVisible(true);
						_loggedin = true;
						_userid = (int) (BA.ObjectToNumber(_res.Get("id_usuario")));
						// The terminal key comes from the reply here, not from the form.
						_keyterm = BA.ObjectToString(_res.Get(""));
						_config = new Map();
						_config.Initialize();
						// User and password are written as fixed literals, not from the edit
						// fields.
						_config.Put("usuario", "");
						_config.Put("idusuario", _userid);
						_config.Put("password", "");
						_config.Put("KeyTerminal", _keyterm);
						_config.Put("inicio_automatico", mostCurrent._checkinicioautomatico.getChecked());
						_config.Put("gps_activado", mostCurrent._checkgpsactivado.getChecked());
						_config.Put("sesion_iniciada", true);
						File.WriteMap(File.getDirInternal(), "configuracion.dat", _config);
						mostCurrent._editkey.setText(BA.ObjectToCharSequence(_keyterm));
						mostCurrent._editusuario.setEnabled(false);
						mostCurrent._editpassword.setEnabled(false);
						mostCurrent._editkey.setEnabled(false);
						mostCurrent._btnguardar.setText(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "logout")));
						_setbuttonstyle(mostCurrent._btnguardar, "naranja");
						break;

					case 36:
						this.state = 45;
						// Tracking then follows the GPS checkbox, with the same sequence as after
						// a form login.
						if (mostCurrent._checkgpsactivado.getChecked()) {
							this.state = 38;
						} else {
							this.state = 44;
						}
						break;

					case 38:
						this.state = 39;
						break;

					case 39:
						this.state = 42;
						if (Common.IsPaused(processBA, mostCurrent._gpsservice.getObject())) {
							this.state = 41;
						}
						break;

					case 41:
						this.state = 42;
						Common.LogImpl("", "🚀 Iniciando ServiceGPS antes de asignar variables...", 0);
						Common.StartService(processBA, mostCurrent._gpsservice.getObject());
						Common.Sleep(mostCurrent.activityBA, this, 500);
						this.state = 55;
						return;

					case 55:
						this.state = 42;
						break;

					case 42:
						this.state = 45;
						Common.LogImpl("", "📡 Enviando keyTerm e idUsuario a ServiceGPS", 0);
						Common.CallSubDelayed2(processBA, mostCurrent._gpsservice.getObject(), "SetKeyTerm", _keyterm);
						Common.CallSubDelayed2(processBA, mostCurrent._gpsservice.getObject(), "SetidUsuario", _userid);
						_actualizarestadoseguimiento(true);
						break;

					case 44:
						this.state = 45;
						_actualizarestadoseguimiento(false);
						break;

					case 45:
						this.state = 48;
						break;

					case 47:
						this.state = 48;
						_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "direct_login_error") + " " + BA.ObjectToString(_res.Get("mensaje")));
						Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "direct_login_error") + " " + BA.ObjectToString(_res.Get("mensaje"))), true);
						break;

					case 48:
						this.state = 49;
						break;

					case 49:
						this.state = 52;
						break;

					case 51:
						this.state = 52;
						// A failed request shows the job's error message in the console and a
						// toast.
						_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "connection_error") + " " + _job._errormessage);
						Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "connection_error") + " " + _job._errormessage), true);
						break;

					case 52:
						this.state = -1;
						// Release runs on every path that reaches the end.
						_job._release();
						break;

					default:
						break;
				}
			}
		}
	}

	public static String _loadmap() throws Exception {
		// The terminal key is passed to gpssync for encryption before it goes into the map URL.
		String _encryptedkey = mostCurrent._gpssync._encryptkey(mostCurrent.activityBA, _keyterm);
		// The chrome client raises events with the webMapaT prefix, handled by the _webmapat_ subs
		// below.
		WebViewExtras.addWebChromeClient(mostCurrent.activityBA, mostCurrent._webmapat.getObject(), "webMapaT");
		// JavaScript is enabled before the URL is loaded.
		mostCurrent._webmapat.setJavaScriptEnabled(true);
		String _url = "https://tracker.example/gps/mapa/mapsfree_movil.php?set_lang=" + mostCurrent._translator._language + "&ter_key_cifrado=" + _encryptedkey;
		Common.LogImpl("", _url, 0);
		mostCurrent._webmapat.LoadUrl(_url);
		return "";
	}

	public static String _login() throws Exception {
		httpjob _job1 = new httpjob();
		// The job is named "login", so its reply is handled by the first branch in JobDone.
		_job1._initialize(processBA, "login", getObject());
		// form fields are URL-encoded so characters like '&' or '+' reach the server intact
		_job1._poststring("https://tracker.example/gps/webservice/webservice.php", "accion=login&usuario=" + URLEncoder.encode(mostCurrent._editusuario.getText(), "UTF-8") + "&password=" + URLEncoder.encode(mostCurrent._editpassword.getText(), "UTF-8") + "" + URLEncoder.encode(mostCurrent._editkey.getText(), "UTF-8"));
		return "";
	}

	/**
	 * Returns the screen to the logged-out state, stops tracking, and in the saved config sets
	 * only sesion_iniciada to false, so user, key and checkboxes are still filled in on the next
	 * start.
	 */
	public static String _logout() throws Exception {
		Map _config = null;
		mostCurrent._listview1.Clear();
		_loggedin = false;
		mostCurrent._editusuario.setEnabled(true);
		mostCurrent._editpassword.setEnabled(true);
		mostCurrent._editkey.setEnabled(true);
		mostCurrent._btnguardar.setText(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "login_title")));
		_setbuttonstyle(mostCurrent._btnguardar, "verde");
		Common.CallSubDelayed(processBA, mostCurrent._gpsservice.getObject(), "DetenerServicio");
		_actualizarestadoseguimiento(false);
		// Without a saved config there is nothing to mark.
		if (File.Exists(File.getDirInternal(), "configuracion.dat")) {
			_config = File.ReadMap(File.getDirInternal(), "configuracion.dat");
			_config.Put("sesion_iniciada", false);
			File.WriteMap(File.getDirInternal(), "configuracion.dat", _config);
		}
		_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "session_closed"));
		Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "session_closed")), false);
		return "";
	}

	public static String _querypurchases() throws Exception {
		// Asks for subscription purchases; the result arrives in _billing_comprasprocesadas.
		// Callers run it only after the connection succeeded.
		_billingclient.RunMethod("queryPurchasesAsync", new Object[]{"subs", getObject(), "billing_ComprasProcesadas"});
		return "";
	}

	/**
	 * Queries the details of one subscription product; the result arrives in
	 * _billing_resultadoconsulta, which keeps the first product.
	 */
	public static String _queryproductdetails() throws Exception {
		List _productids = new List();
		_productids.Initialize();
		_productids.Add("suscripcion_mensual");
		JavaObject _paramsbuilder = new JavaObject();
		_paramsbuilder.InitializeNewInstance("com.android.billingclient.api.QueryProductDetailsParams$Builder", (Object[]) (Common.Null));
		List _productlist = new List();
		_productlist.Initialize();
		int _size = _productids.getSize();
		// Each id becomes a Product of type subs; the list holds one entry here.
		for (int _i = 0; _i < _size; _i++) {
			String _productid = BA.ObjectToString(_productids.Get(_i));
			JavaObject _productbuilder = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), new JavaObject().InitializeStatic("com.android.billingclient.api.QueryProductDetailsParams$Product").RunMethod("newBuilder", (Object[]) (Common.Null)));
			_productbuilder.RunMethod("setProductId", new Object[]{_productid});
			_productbuilder.RunMethod("setProductType", new Object[]{"subs"});
			_productlist.Add(((JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _productbuilder.RunMethod("build", (Object[]) (Common.Null)))).getObject());
		}
		// setProductList returns the builder, which is then built.
		JavaObject _builderwithlist = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _paramsbuilder.RunMethod("setProductList", new Object[]{_productlist.getObject()}));
		JavaObject _params = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _builderwithlist.RunMethod("build", (Object[]) (Common.Null)));
		_billingclient.RunMethod("queryProductDetailsAsync", new Object[]{_params.getObject(), getObject(), "billing_ResultadoConsulta"});
		return "";
	}

	/**
	 * Reads the saved map, or starts an empty one when the file is missing, sets one key and
	 * writes the whole map back, leaving other keys as they were.
	 */
	public static String _savesetting(String _key, Object _value) throws Exception {
		Map _config = null;
		_config = new Map();
		if (File.Exists(File.getDirInternal(), "configuracion.dat")) {
			_config = File.ReadMap(File.getDirInternal(), "configuracion.dat");
		} else {
			_config.Initialize();
		}
		_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "auto_start_approved"));
		_config.Put(_key, _value);
		File.WriteMap(File.getDirInternal(), "configuracion.dat", _config);
		return "";
	}

	public static String _setbuttonstyle(ButtonWrapper _btn, String _style) throws Exception {
		ColorDrawable _cd = null;
		_cd = new ColorDrawable();
		// The style name is lowercased and trimmed, so " Naranja " selects case 1; any unknown
		// name gives a transparent background with black text.
		switch (BA.switchObjectToInt(_style.toLowerCase().trim(), "verde", "naranja", "rojo", "gris")) {
			case 0: {
				// All styles use 12 dip rounded corners; the colored ones use white text, grey
				// uses black.
				_cd.Initialize(Colors.RGB(0, 191, 255), Common.DipToCurrent(12));
				_btn.setTextColor(Colors.White);
				break;
			}
			case 1: {
				_cd.Initialize(Colors.RGB(255, 173, 51), Common.DipToCurrent(12));
				_btn.setTextColor(Colors.White);
				break;
			}
			case 2: {
				_cd.Initialize(Colors.Red, Common.DipToCurrent(12));
				_btn.setTextColor(Colors.White);
				break;
			}
			case 3: {
				_cd.Initialize(Colors.LightGray, Common.DipToCurrent(12));
				_btn.setTextColor(Colors.Black);
				break;
			}
			default: {
				_cd.Initialize(Colors.Transparent, Common.DipToCurrent(12));
				_btn.setTextColor(Colors.Black);
				break;
			}
		}
		// The drawable replaces the button's whole background.
		_btn.setBackground(_cd.getObject());
		return "";
	}

	public static String _timerstatus_tick() throws Exception {
		// Runs every second: with tracking on, the status label alternates between a color and
		// transparent, a two-second cycle; with tracking off it stays red.
		if (_trackingactive) {
			// blinking yellow while waiting for a GPS fix, blinking green once tracking
			if (_gpswaiting) {
				if (_blinkstatus) {
					mostCurrent._lblstatus.setColor(Colors.Yellow);
				} else {
					mostCurrent._lblstatus.setColor(Colors.Transparent);
				}
			} else {
				if (_blinkstatus) {
					mostCurrent._lblstatus.setColor(Colors.Green);
				} else {
					mostCurrent._lblstatus.setColor(Colors.Transparent);
				}
			}
			// The phase flips only while tracking, so it keeps its value across stops and
			// restarts.
			_blinkstatus = Common.Not(_blinkstatus);
		} else {
			mostCurrent._lblstatus.setColor(Colors.Red);
		}
		// The internet label alternates green and an opaque darker green while online, and stays
		// red while offline.
		if (mostCurrent._gpssync._hasinternet(mostCurrent.activityBA)) {
			if (_blinkinternet) {
				mostCurrent._lblinternet.setColor(Colors.Green);
			} else {
				mostCurrent._lblinternet.setColor(0xFF006400);
			}
			_blinkinternet = Common.Not(_blinkinternet);
		} else {
			mostCurrent._lblinternet.setColor(Colors.Red);
		}
		return "";
	}

	/**
	 * Decides the subscription state from one purchase. Only a purchased, auto-renewing one sets
	 * _subscriptionactive and shows the cancel icon; a purchased but non-renewing one, a pending
	 * one and any other state reset the flag and the pay icon.
	 */
	public static String _processpurchase(JavaObject _purchase) throws Exception {
		boolean _autorenewing = BA.ObjectToBoolean(_purchase.RunMethod("isAutoRenewing", (Object[]) (Common.Null)));
		int _purchasestate = (int) (BA.ObjectToNumber(_purchase.RunMethod("getPurchaseState", (Object[]) (Common.Null))));
		if (_purchasestate == 1) {
			// 1 = PURCHASED
			String _purchasetoken = BA.ObjectToString(_purchase.RunMethod("getPurchaseToken", (Object[]) (Common.Null)));
			// The token is posted to the server each time a purchased item is processed, including
			// on every resume.
			_savepurchasetoken(_purchasetoken);
			if (_autorenewing) {
				Common.LogImpl("", "✅ Suscripción ACTIVA y renovándose", 0);
				_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "suscripcion_activa"));
				Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "suscripcion_activa")), false);
				_subscriptionactive = true;
				mostCurrent._btnsuscripcion.setBitmap(Common.LoadBitmap(File.getDirAssets(), "cancelar_pago.gif").getObject());
				// The early return skips the reset at the end.
				return "";
			} else {
				Common.LogImpl("", "⚠️ Suscripción ACTIVA pero NO se renovará", 0);
				_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "suscripcion_no_renueva"));
				Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "suscripcion_no_renueva")), false);
			}
		} else if (_purchasestate == 2) {
			// 2 = PENDING
			Common.LogImpl("", "🕒 Suscripción pendiente", 0);
			_agregarlog(mostCurrent._translator._translate(mostCurrent.activityBA, "suscripcion_pendiente"));
			Common.ToastMessageShow(BA.ObjectToCharSequence(mostCurrent._translator._translate(mostCurrent.activityBA, "suscripcion_pendiente")), false);
		}
		_subscriptionactive = false;
		mostCurrent._btnsuscripcion.setBitmap(Common.LoadBitmap(File.getDirAssets(), "pagar.gif").getObject());
		return "";
	}

	/**
	 * Posts the user id and purchase token; the job name enviar matches no branch in JobDone, so
	 * the reply is only released.
	 */
	public static String _savepurchasetoken(String _token) throws Exception {
		httpjob _job = new httpjob();
		_job._initialize(processBA, "enviar", getObject());
		_job._poststring("https://tracker.example/gps/guardar_token_google.php", "user_id=" + Common.SmartStringFormatter("", _userid) + "&purchase_token=" + Common.SmartStringFormatter("", _token));
		return "";
	}

	/**
	 * Opens subscription management for this package and product in a viewer through a VIEW
	 * intent.
	 */
	public static String _opensubscriptions() throws Exception {
		String _url = "";
		IntentWrapper _in = null;
		_url = "https://play.google.com/store/account/subscriptions?package=" + Common.SmartStringFormatter("", B4AApplication.getPackageName()) + "" + Common.SmartStringFormatter("", "suscripcion_mensual");
		_in = new IntentWrapper();
		_in.Initialize(_in.ACTION_VIEW, _url);
		Common.StartActivity(processBA, _in.getObject());
		return "";
	}

	/**
	 * Creates the process-level objects; called once through initializeProcessGlobals, so the
	 * timer, scanner and billing wrapper survive activity recreation.
	 */
	public static String _process_globals() throws Exception {
		_xui = new B4XViewWrapper.XUI();
		_statustimer = new Timer();
		_keyterm = "";
		_userid = 0;
		_qrcrv = new qrCodeReaderViewWrapper();
		_qrbusy = false;
		_billingclient = new JavaObject();
		_billingready = false;
		return "";
	}

	public static String _qrcrv_result_found(String _succes) throws Exception {
		// ignore further results while a scan is being validated
		if (_qrbusy) {
			return "";
		}
		Common.LogImpl("", "Escaneado: " + _succes, 0);
		// The flag is set before stopping the scanner, so a result delivered meanwhile is dropped.
		_qrbusy = true;
		_qrcrv.stopScan();
		// The scanned text goes to the server; JobDone handles the reply and clears the flag on an
		// invalid code.
		_validateqr(_succes);
		return "";
	}

	/**
	 * Each language radio button follows the same pattern: when it becomes checked it sets the
	 * language, saves it through the translator and reapplies all texts; the event of the button
	 * being unchecked does nothing.
	 */
	public static String _rbar_checkedchange(boolean _checked) throws Exception {
		if (_checked) {
			mostCurrent._translator._language = "";
			mostCurrent._translator._savelanguage(mostCurrent.activityBA, mostCurrent._translator._language);
			_applytranslations();
		}
		return "";
	}

	public static String _rbde_checkedchange(boolean _checked) throws Exception {
		if (_checked) {
			mostCurrent._translator._language = "";
			mostCurrent._translator._savelanguage(mostCurrent.activityBA, mostCurrent._translator._language);
			_applytranslations();
		}
		return "";
	}

	public static String _rben_checkedchange(boolean _checked) throws Exception {
		if (_checked) {
			mostCurrent._translator._language = "";
			mostCurrent._translator._savelanguage(mostCurrent.activityBA, mostCurrent._translator._language);
			_applytranslations();
		}
		return "";
	}

	public static String _rbes_checkedchange(boolean _checked) throws Exception {
		if (_checked) {
			mostCurrent._translator._language = "";
			mostCurrent._translator._savelanguage(mostCurrent.activityBA, mostCurrent._translator._language);
			_applytranslations();
		}
		return "";
	}

	public static String _rbfr_checkedchange(boolean _checked) throws Exception {
		if (_checked) {
			mostCurrent._translator._language = "";
			mostCurrent._translator._savelanguage(mostCurrent.activityBA, mostCurrent._translator._language);
			_applytranslations();
		}
		return "";
	}

	public static String _rbit_checkedchange(boolean _checked) throws Exception {
		if (_checked) {
			mostCurrent._translator._language = "";
			mostCurrent._translator._savelanguage(mostCurrent.activityBA, mostCurrent._translator._language);
			_applytranslations();
		}
		return "";
	}

	public static String _rbja_checkedchange(boolean _checked) throws Exception {
		if (_checked) {
			mostCurrent._translator._language = "";
			mostCurrent._translator._savelanguage(mostCurrent.activityBA, mostCurrent._translator._language);
			_applytranslations();
		}
		return "";
	}

	public static String _rbpt_checkedchange(boolean _checked) throws Exception {
		if (_checked) {
			mostCurrent._translator._language = "";
			mostCurrent._translator._savelanguage(mostCurrent.activityBA, mostCurrent._translator._language);
			_applytranslations();
		}
		return "";
	}

	public static String _rbru_checkedchange(boolean _checked) throws Exception {
		if (_checked) {
			mostCurrent._translator._language = "";
			mostCurrent._translator._savelanguage(mostCurrent.activityBA, mostCurrent._translator._language);
			_applytranslations();
		}
		return "";
	}

	public static String _rbzh_checkedchange(boolean _checked) throws Exception {
		if (_checked) {
			mostCurrent._translator._language = "";
			mostCurrent._translator._savelanguage(mostCurrent.activityBA, mostCurrent._translator._language);
			_applytranslations();
		}
		return "";
	}

	/**
	 * Posts the scanned text as the request body; the reply is routed in JobDone by this job's
	 * name.
	 */
	public static String _validateqr(String _qrdata) throws Exception {
		httpjob _job = new httpjob();
		_job._initialize(processBA, "", getObject());
		_job._poststring("https://tracker.example/gps/webservice/validar_qr.php", "" + _qrdata);
		// The content type is set on the job's request after _poststring has prepared it.
		_job._getrequest().SetContentType("application/x-www-form-urlencoded");
		return "";
	}

	public static String _verifyqrlogin(int _userid2, String _keyterm2) throws Exception {
		httpjob _job = new httpjob();
		// The job is named login_directo, so the reply goes to the direct-login branch of JobDone.
		_job._initialize(processBA, "login_directo", getObject());
		_job._poststring("https://tracker.example/gps/webservice/webservice.php", "accion=login_directo&id_usuario=" + BA.NumberToString(_userid2) + "" + _keyterm2);
		_agregarlog("🔍 Verificación Inicio de Sesión QR Esperando ...");
		return "";
	}

	public static String _webmapat_consolemessage(String _message, int _linenumber, String _sourceid) throws Exception {
		// JavaScript console output from the map page is copied to the log.
		Common.LogImpl("", "" + _message, 0);
		return "";
	}

	public static boolean _webmapat_overrideurl(String _url) throws Exception {
		Common.LogImpl("", "🌐 Navegando a: " + _url, 0);
		// false lets the WebView load the URL itself
		return false;
	}

	public static String _webmapat_pagefinished(String _url) throws Exception {
		// Only logs that a page finished loading.
		Common.LogImpl("", "✅ Página terminada: " + _url, 0);
		return "";
	}
}
