// Replaces B4A's Activity object: loads a layout, binding each of its views to the activity's field "_" + its name, then runs the layout's designer script.
package anywheresoftware.b4a.objects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.LayoutBuilder;
import anywheresoftware.b4a.keywords.LayoutValues;

import java.util.HashMap;
import java.util.Map;

public class ActivityWrapper extends AbsObjectWrapper<Activity> {
	private BA ba;

	public ActivityWrapper(BA ba, String name) {
		reinitializeForShell(ba, name);
	}

	public void reinitializeForShell(BA ba, String name) {
		this.ba = ba;
		setObject(ba.activity);
	}

	public void LoadLayout(String layoutFile, BA ba) throws Exception {
		String name = layoutFile.toLowerCase(BA.cul);
		// Inflates the Android XML layout resource with that lower-case name, where B4A reads a
		// designer .bal file from the assets.
		View root = LayoutInflater.from(ba.context).inflate(ba.context.getResources().getIdentifier(name, "layout", BA.packageName), ba.vg, false);
		ba.vg.addView(root);
		HashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views = new HashMap<>();
		bind(ba, root, views);
		int width = ba.vg.getWidth(), height = ba.vg.getHeight();
		// The design size is always 320 x 480 dips here; B4A takes the size of the layout variant
		// that best matches the screen.
		LayoutValues design = new LayoutValues(320, 480);
		LayoutBuilder.screenRatio = Math.hypot(width, height) / Common.Density / Math.hypot(design.Width, design.Height);
		String pkg = ba.className.substring(0, ba.className.lastIndexOf('.'));
		Class.forName(pkg + ".designerscripts.LS_" + name)
				.getMethod("LS_general", BA.class, View.class, LayoutValues.class, Map.class, Map.class, int.class, int.class, float.class)
				.invoke(null, ba, root, design, new HashMap<>(), views, width, height, Common.Density);
	}

	private void bind(BA ba, View view, Map<String, LayoutBuilder.ViewWrapperAndAnchor> views) throws Exception {
		if (view.getId() != View.NO_ID) {
			String name = view.getResources().getResourceEntryName(view.getId()).toLowerCase(BA.cul);
			views.put(name, new LayoutBuilder.ViewWrapperAndAnchor(view));
			ViewWrapper<?> wrapper;
			try {
				wrapper = (ViewWrapper<?>) ba.activity.getClass().getField("_" + name).get(ba.activity);
			} catch (NoSuchFieldException e) {
				wrapper = new ViewWrapper<>();
			}
			wrapper.bind(ba, view, name);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				bind(ba, ((ViewGroup) view).getChildAt(i), views);
	}

	public void setColor(int color) {
		ba.vg.setBackgroundColor(color);
	}

	public void SetBackgroundImageNew(Bitmap bitmap) {
		ba.vg.setBackground(new BitmapDrawable(ba.context.getResources(), bitmap));
	}
}
