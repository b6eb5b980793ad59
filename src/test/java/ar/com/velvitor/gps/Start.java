package ar.com.velvitor.gps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command: main starts as the launcher starts it, with its permissions granted and the server stand-in running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		main m = AppHost.start(true);
		System.out.println("tracker stand-in on http://127.0.0.1:" + AppHost.server.port());
		AppHost.run(3000);
		for (String line : AppHost.console())
			System.out.println("console: " + line);
		View root = m.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size, so the PNG matches the window as
		// measured.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}

	/**
	 * Walks the view tree depth first. A view that is not shown ends its whole branch, because its
	 * children cannot be shown either.
	 */
	private static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && v.getId() != View.NO_ID) {
			TextView t = (TextView) v;
			// An empty EditText prints its hint in parentheses, so the field's purpose still
			// appears in the output.
			String text = t.getText().length() == 0 && t instanceof EditText ? "(" + t.getHint() + ")" : t.getText().toString();
			System.out.println("view " + v.getResources().getResourceEntryName(v.getId()) + ": " + text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
