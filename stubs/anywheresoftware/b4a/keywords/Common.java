// Replaces B4A's Common keywords: logging, conversions, toasts, dialogs, resumable subs and module calls.
package anywheresoftware.b4a.keywords;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.Toast;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.constants.DialogResponse;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;
import anywheresoftware.b4a.objects.streams.File;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Common {
	public static float Density = 1;
	public static final Object Null = null;

	public static void LogImpl(String id, String message, int color) {
		Log.i("B4A", message);
	}

	public static Exception LastException(BA ba) {
		return ba.getLastException();
	}

	public static CanvasWrapper.BitmapWrapper LoadBitmap(String dir, String fileName) throws Exception {
		CanvasWrapper.BitmapWrapper b = new CanvasWrapper.BitmapWrapper();
		try (InputStream in = File.OpenInput(dir, fileName)) {
			b.setObject(BitmapFactory.decodeStream(in));
		}
		return b;
	}

	public static int DipToCurrent(int dip) {
		return (int) (dip * Density);
	}

	public static List ArrayToList(Object[] array) {
		List l = new List();
		l.setObject(Arrays.asList(array));
		return l;
	}

	public static void ToastMessageShow(CharSequence message, boolean longDuration) {
		Toast.makeText(BA.applicationContext, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/** Shows the dialog and returns it; a click raises complete(DialogResponse) with the dialog as sender. */
	public static Object Msgbox2Async(CharSequence message, CharSequence title, String positive, String cancel, String negative,
			CanvasWrapper.BitmapWrapper icon, BA ba, boolean cancelable) {
		Context context = ba.currentContext();
		DialogInterface.OnClickListener click = (d, which) -> ba.raiseEvent2(d, true, "complete", false, which);
		AlertDialog.Builder b = new AlertDialog.Builder(context).setMessage(message).setTitle(title).setCancelable(cancelable);
		if (positive.length() > 0)
			b.setPositiveButton(positive, click);
		if (cancel.length() > 0)
			b.setNeutralButton(cancel, click);
		if (negative.length() > 0)
			b.setNegativeButton(negative, click);
		if (icon.IsInitialized())
			b.setIcon(new BitmapDrawable(context.getResources(), icon.getObject()));
		AlertDialog dialog = b.create();
		dialog.setOnCancelListener(d -> ba.raiseEvent2(d, true, "complete", false, DialogResponse.CANCEL));
		dialog.show();
		Msgbox.current = dialog;
		return dialog;
	}

	public static void WaitFor(String event, BA ba, BA.ResumableSub rs, Object sender) {
		ba.waitFor(event, rs, sender);
	}

	public static void Sleep(BA ba, BA.ResumableSub rs, int milliseconds) {
		BA.handler.postDelayed(() -> ba.resume(rs, null), milliseconds);
	}

	/** A service is paused while it is not running, an activity while it is not in front. */
	public static boolean IsPaused(BA ba, Object module) {
		Class<?> c = (Class<?>) module;
		BA target = BA.forModule(c);
		return target == null || (Service.class.isAssignableFrom(c) ? target.service == null : target.isActivityPaused());
	}

	public static void StartService(BA ba, Object module) {
		BA.applicationContext.startService(new Intent(BA.applicationContext, (Class<?>) module));
	}

	public static void StopService(BA ba, Object module) {
		BA.applicationContext.stopService(new Intent(BA.applicationContext, (Class<?>) module));
	}

	public static void CallSubDelayed(BA ba, Object module, String sub) {
		callSubDelayed(ba, (Class<?>) module, sub);
	}

	public static void CallSubDelayed2(BA ba, Object module, String sub, Object argument) {
		callSubDelayed(ba, (Class<?>) module, sub, argument);
	}

	/** Runs the sub on the next message; a paused module gets it once it runs again, a service that is not running is started. */
	private static void callSubDelayed(BA ba, Class<?> module, String sub, Object... args) {
		Runnable call = () -> BA.forModule(module).raiseEvent2(null, true, sub, false, args);
		// A paused activity only has the call queued here; B4A's CallSubDelayed also brings that
		// activity to the front so that the sub runs.
		if (IsPaused(ba, module)) {
			BA.delayed.computeIfAbsent(module.getName(), k -> new ArrayList<>()).add(call);
			if (Service.class.isAssignableFrom(module))
				StartService(ba, module);
		} else
			BA.handler.post(call);
	}

	public static void StartActivity(BA ba, Object activity) {
		Context context = ba.currentContext();
		Intent i = activity instanceof Intent ? (Intent) activity : new Intent(context, (Class<?>) activity);
		if (!(context instanceof Activity))
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	public static boolean Not(boolean value) {
		return !value;
	}

	/** With an empty format a number is written as NumberToString writes it, anything else as its text. */
	public static String SmartStringFormatter(String format, Object value) {
		// The format is ignored for every value here; B4A applies it, so "1.2" would act as
		// NumberFormat(value, 1, 2), writing 3.14159 as 3.14.
		return value instanceof Number ? BA.NumberToString(((Number) value).doubleValue()) : String.valueOf(value);
	}

	public static double Sin(double radians) {
		return Math.sin(radians);
	}

	public static double Cos(double radians) {
		return Math.cos(radians);
	}

	public static double Sqrt(double value) {
		return Math.sqrt(value);
	}

	public static double ATan2(double y, double x) {
		return Math.atan2(y, x);
	}

	public static String NumberFormat(double number, int minimumIntegers, int maximumFractions) {
		java.text.NumberFormat f = java.text.NumberFormat.getInstance(Locale.US);
		// Grouping is off here, whereas B4A's NumberFormat groups thousands: 12345.678 with 0 and
		// 2 gives 12345.68 here, not 12,345.68.
		f.setGroupingUsed(false);
		f.setMinimumIntegerDigits(minimumIntegers);
		f.setMaximumFractionDigits(maximumFractions);
		return f.format(number);
	}
}
