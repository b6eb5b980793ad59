// Replaces B4A's Colors constants.
package anywheresoftware.b4a.keywords.constants;

import android.graphics.Color;

public class Colors {
	public static final int Green = Color.GREEN, Black = Color.BLACK, White = Color.WHITE, Red = Color.RED,
			LightGray = Color.LTGRAY, Transparent = Color.TRANSPARENT, Yellow = Color.YELLOW;

	public static int RGB(int r, int g, int b) {
		return Color.rgb(r, g, b);
	}
}
