// Replaces the B4A core runtime class BA: a module's process or activity context, its subs by name and the raising of its events.
package anywheresoftware.b4a;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BA {
	public static final Handler handler = new Handler(Looper.getMainLooper());
	public static final Locale cul = Locale.US;
	public static String packageName;
	public static Context applicationContext;
	/** Calls waiting for a module that is not running or not in front, by module class name. */
	public static final HashMap<String, ArrayList<Runnable>> delayed = new HashMap<>();

	public final Context context;
	public final Activity activity;
	public Service service;
	public final BALayout vg;
	public final String className;
	public final SharedProcessBA sharedProcessBA;
	public HashMap<String, Method> htSubs;

	public static class SharedProcessBA {
		public WeakReference<BA> activityBA;
		boolean paused;
		Exception lastException;
		final HashMap<String, ArrayList<Object[]>> waiting = new HashMap<>();
	}

	public abstract static class ResumableSub {
		public int state;
		public int catchState;
		public abstract void resume(BA ba, Object[] result) throws Exception;
	}

	public interface IterableList {
		int getSize();
		Object Get(int index);
	}

	public BA(Context context, BALayout vg, BA processBA, String packageName, String className) {
		this.context = context;
		this.activity = context instanceof Activity ? (Activity) context : null;
		this.vg = vg;
		this.className = className;
		BA.packageName = packageName;
		applicationContext = context.getApplicationContext();
		sharedProcessBA = processBA == null ? new SharedProcessBA() : processBA.sharedProcessBA;
		htSubs = processBA == null ? new HashMap<>() : processBA.htSubs;
	}

	/** The process BA of a module, read from its static field processBA; null while the module has none. */
	public static BA forModule(Class<?> module) {
		try {
			return (BA) module.getField("processBA").get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public void loadHtSubs(Class<?> cls) {
		for (Method m : cls.getDeclaredMethods())
			if (m.getName().startsWith("_") && Modifier.isStatic(m.getModifiers()))
				htSubs.put(m.getName().substring(1), m);
	}

	/** The module's activity when it has one, else its service, else its own context. */
	public Context currentContext() {
		BA a = sharedProcessBA.activityBA == null ? null : sharedProcessBA.activityBA.get();
		if (a != null)
			return a.activity;
		return activity != null ? activity : service != null ? service : context;
	}

	/**
	 * Always false in this stub, so generated code takes its normal compiled path. The B4A runtime
	 * returns true when the app runs under its debugger shell.
	 */
	public static boolean isShellModeRuntimeCheck(BA ba) {
		return false;
	}

	public static void LogInfo(String msg) {
		Log.i("B4A", msg);
	}

	public void setActivityPaused(boolean value) {
		sharedProcessBA.paused = value;
		ArrayList<Runnable> calls = value ? null : delayed.remove(className);
		if (calls != null)
			for (Runnable r : calls)
				handler.post(r);
	}

	public boolean isActivityPaused() {
		return sharedProcessBA.paused;
	}

	/** No hooks are registered in this runtime. */
	public boolean runHook(String name, Object target, Object[] args) {
		return false;
	}

	/** No StartActivityForResult call waits for a result in this runtime. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogInfo("onActivityResult " + requestCode + " " + resultCode);
	}

	public void setLastException(Exception e) {
		sharedProcessBA.lastException = e;
	}

	public Exception getLastException() {
		return sharedProcessBA.lastException;
	}

	public boolean subExists(String sub) {
		return htSubs.containsKey(sub.toLowerCase(cul));
	}

	public Object raiseEvent(Object sender, String event, Object... params) {
		return raiseEvent2(sender, false, event, false, params);
	}

	public void raiseEventFromUI(final Object sender, final String event, final Object... params) {
		handler.post(() -> raiseEvent2(sender, false, event, false, params));
	}

	public void raiseEventFromDifferentThread(Object sender, Object container, int taskId, String event, boolean throwErrorIfMissing, Object[] params) {
		handler.post(() -> raiseEvent2(sender, true, event, throwErrorIfMissing, params));
	}

	/** A resumable sub waiting for the event gets it; otherwise the sub of that name runs, its wrapper parameters wrapping the raw objects. */
	public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissing, Object... params) {
		event = event.toLowerCase(cul);
		if (params == null)
			params = new Object[0];
		if (!allowDuringPause && sharedProcessBA.paused) {
			LogInfo("ignoring event: " + event);
			return null;
		}
		ArrayList<Object[]> waiters = sharedProcessBA.waiting.get(event);
		if (waiters != null)
			for (Object[] w : waiters)
				if (w[1] == null || w[1] == sender) {
					waiters.remove(w);
					resume((ResumableSub) w[0], params);
					return null;
				}
		Method m = htSubs.get(event);
		if (m == null) {
			if (throwErrorIfMissing)
				throw new RuntimeException("Sub " + event + " was not found.");
			return null;
		}
		try {
			Class<?>[] types = m.getParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0; i < args.length; i++)
				args[i] = AbsObjectWrapper.class.isAssignableFrom(types[i]) && !types[i].isInstance(params[i])
						? AbsObjectWrapper.ConvertToWrapper((AbsObjectWrapper) types[i].getDeclaredConstructor().newInstance(), params[i]) : params[i];
			return m.invoke(null, args);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public void waitFor(String event, ResumableSub rs, Object sender) {
		sharedProcessBA.waiting.computeIfAbsent(event.toLowerCase(cul), k -> new ArrayList<>()).add(new Object[] {rs, sender});
	}

	public void resume(ResumableSub rs, Object[] result) {
		try {
			rs.resume(this, result);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String ObjectToString(Object o) {
		return String.valueOf(o);
	}

	public static CharSequence ObjectToCharSequence(Object o) {
		return o instanceof CharSequence ? (CharSequence) o : String.valueOf(o);
	}

	public static boolean ObjectToBoolean(Object o) {
		return o instanceof Boolean ? (Boolean) o : Boolean.parseBoolean(String.valueOf(o));
	}

	public static double ObjectToNumber(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o));
	}

	public static String NumberToString(double d) {
		return d == (long) d ? Long.toString((long) d) : Double.toString(d);
	}

	public static String NumberToString(float f) {
		return f == (long) f ? Long.toString((long) f) : Float.toString(f);
	}

	public static String NumberToString(int i) {
		return Integer.toString(i);
	}

	public static int switchObjectToInt(Object test, Object... values) {
		for (int i = 0; i < values.length; i++)
			if (values[i].equals(test))
				return i;
		return -1;
	}
}
