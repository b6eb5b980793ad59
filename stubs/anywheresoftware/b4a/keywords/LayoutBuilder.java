// Replaces B4A's LayoutBuilder, which designer scripts call to scale a loaded layout to the screen.
package anywheresoftware.b4a.keywords;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.util.Map;

public class LayoutBuilder {
	/** The screen's diagonal over the design size's diagonal, both in dips; set by LoadLayout before the script runs. */
	public static double screenRatio = 1;
	private static double scale = 1;

	public static class ViewWrapperAndAnchor {
		public final View view;

		public ViewWrapperAndAnchor(View view) {
			this.view = view;
		}
	}

	/** A rate of 0 keeps the designed sizes, 1 scales them fully with the screen. */
	public static void setScaleRate(double rate) {
		scale = 1 + rate * (screenRatio - 1);
	}

	public static void scaleAll(Map<String, ViewWrapperAndAnchor> views) {
		for (ViewWrapperAndAnchor v : views.values()) {
			ViewGroup.LayoutParams lp = v.view.getLayoutParams();
			if (lp instanceof AbsoluteLayout.LayoutParams) {
				((AbsoluteLayout.LayoutParams) lp).x *= scale;
				((AbsoluteLayout.LayoutParams) lp).y *= scale;
			}
			if (lp.width > 0)
				lp.width *= scale;
			if (lp.height > 0)
				lp.height *= scale;
			if (v.view instanceof TextView)
				((TextView) v.view).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (((TextView) v.view).getTextSize() * scale));
			v.view.setLayoutParams(lp);
		}
	}
}
