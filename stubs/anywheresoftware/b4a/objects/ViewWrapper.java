// Replaces B4A's ViewWrapper: a view of a loaded layout, whose events are raised through the message queue.
package anywheresoftware.b4a.objects;

import android.graphics.drawable.Drawable;
import android.view.View;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

public class ViewWrapper<T extends View> extends AbsObjectWrapper<T> {
	public static int lastId;

	/** Called by LoadLayout: wraps the view and raises its events as eventName_Click and the like. */
	@SuppressWarnings("unchecked")
	public void bind(BA ba, View view, String eventName) {
		setObject((T) view);
		view.setOnClickListener(v -> ba.raiseEventFromUI(this, eventName + "_click"));
	}

	public void setVisible(boolean visible) {
		getObject().setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean getVisible() {
		return getObject().getVisibility() == View.VISIBLE;
	}

	public void setEnabled(boolean enabled) {
		getObject().setEnabled(enabled);
	}

	public void setBackground(Drawable drawable) {
		getObject().setBackground(drawable);
	}

	public void setColor(int color) {
		getObject().setBackgroundColor(color);
	}
}
