/*
 * Walks the app's start-up under Robolectric: it starts the replacement server, builds the
 * launcher activity, then repeatedly records the current screen. When a screen shows a tutorial
 * pager it is tapped through, and when a screen finishes the activity it started is built next.
 * The loop ends at Main, or at a screen that stays open or starts nothing. show prints each
 * screen's visible texts, collected by texts, and saves a PNG of its decor view; the server is
 * stopped however the run ends.
 */
package com.wellalin.lezhi.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellalin.lezhi.activity.CoverStoryActivity;
import com.wellalin.lezhi.activity.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.ReplacementServer;

/**
 * The app's start (README): the replacement server, then the launcher activity as Android starts it,
 * and each screen it leads to (the tutorial is tapped through as a user would) until Main. Prints what
 * each screen shows and writes its screenshot to target/start-N.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		// Started before any activity so the app's first requests have somewhere to go; the
		// finally below stops it even if a screen throws.
		ReplacementServer server = Host.startServer();
		try {
			Activity screen = Robolectric.buildActivity(CoverStoryActivity.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
			// n numbers the screens and screenshots from 1; the loop ends when screen becomes null
			// below.
			for (int n = 1; screen != null; n++) {
				show(screen, n);
				// A final copy for the lambdas, since screen itself is reassigned at the end of
				// each pass.
				final Activity current = screen;
				if (current.findViewById(R.id.tutorial_view_pager) != null) {
					ViewPager pager = (ViewPager) current.findViewById(R.id.tutorial_view_pager);
					// Each pass moves to the next page without animation and clicks the pager's
					// first child; it runs until a click finishes the tutorial activity.
					for (int page = 0; !current.isFinishing(); page++) {
						pager.setCurrentItem(page, false);
						Host.waitFor(() -> true);
						pager.getChildAt(0).performClick();
					}
				}
				// The wait also ends when the screen is Main; a Main still open yields null below,
				// which stops the loop.
				Host.waitFor(() -> current.isFinishing() || current.getClass().getSimpleName().equals("Main"));
				Intent next = shadowOf(current).getNextStartedActivity();
				// Only a finished screen that started something leads on; the next class is loaded
				// by its component name and built with that same intent, so its extras reach it.
				screen = current.isFinishing() && next != null
						? Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get()
						: null;
			}
		} finally {
			server.stop();
		}
	}

	private static void show(Activity screen, int n) throws Exception {
		Host.waitFor(() -> true);
		View root = screen.getWindow().getDecorView();
		System.out.println("== screen " + n + ": " + screen.getClass().getSimpleName());
		StringBuilder text = new StringBuilder();
		texts(root, text);
		System.out.println(text);
		// The bitmap takes the decor view's laid-out size, which depends on the w360dp-h640dp
		// qualifiers set on the class.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path, so the target directory must exist in the working directory; a file
		// with the same n is overwritten.
		File file = new File("target/start-" + n + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Depth-first in child order; a view that is not VISIBLE is skipped along with its whole
	 * subtree, and TextViews with empty text print nothing.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
