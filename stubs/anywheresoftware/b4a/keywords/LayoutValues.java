// Replaces B4A's LayoutValues: the size, in dips, that a layout was designed for.
package anywheresoftware.b4a.keywords;

public class LayoutValues {
	public final int Width, Height;

	public LayoutValues(int width, int height) {
		Width = width;
		Height = height;
	}
}
