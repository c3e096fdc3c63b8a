/*
 * Resolves the package's launch intent, loads the activity class it names by reflection and drives
 * it through Robolectric's setup. TestHost is started first and stopped in a finally block, so the
 * screenshot or a failed launch still shuts it down. The decor view is measured and laid out at a
 * fixed 480 by 800 pixels before drawing, because a view that was never laid out has zero size and
 * draws nothing. printTexts then walks that same tree depth first, so texts print in layout order.
 */
package cc.ralnero.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): runs the app in Robolectric, its host, beside the stand-ins. It opens
 * the launcher activity named in the manifest, saves a screenshot under target/ and prints the
 * texts the page shows. Not a test: the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		TestHost.start();
		try {
			// getLaunchIntentForPackage reads the manifest's launcher entry and returns null when
			// none is declared, in which case getComponent on the next line throws.
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(page, launch).setup().get();
			View root = activity.getWindow().getDecorView();
			// EXACTLY specs force 480 by 800 whatever the layout asks for; layout must use the
			// same bounds so that draw fills the whole bitmap.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// Named after the activity class, for example target/LoginPage.png; mkdirs creates
			// target/ when it does not exist yet.
			File out = new File("target", page.getSimpleName() + ".png");
			out.getParentFile().mkdirs();
			try (OutputStream os = new FileOutputStream(out)) {
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("Started " + page.getName() + ", screenshot " + out.getAbsolutePath());
			printTexts(root);
		} finally {
			TestHost.stop();
		}
	}

	private static void printTexts(View view) {
		// A hidden or gone view ends the walk for its whole subtree, so texts inside it are never
		// printed even if the children themselves are visible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Text wins over hint: an empty field with a hint prints the hint in parentheses, and
			// a field with neither is skipped by the check below.
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (!shown.isEmpty()) {
				System.out.println("  " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
