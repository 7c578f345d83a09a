/*
 * Resolves the app's launcher activity through the PackageManager, builds it under Robolectric,
 * and follows each activity it starts. The chain stops when nothing more is started, when the next
 * target lies outside the package, or after ten builds. The last activity's decor view is then
 * drawn into a bitmap, and its visible texts are printed by a recursive walk. start and
 * ownActivity share the same lookup, so an entry declared as an activity-alias is built as its
 * target class.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app the way Android's launcher does (not a test: run it with -Dtest=Launch), follows the activities it starts
 * to the one that shows, writes target/screenshot.png and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's own activities, so another app's launcher
		// entry is never picked.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
		assertFalse("no MAIN/LAUNCHER activity in " + context.getPackageName(), found.isEmpty());
		// When several entries match, the first in the PackageManager's order is used.
		ActivityInfo entry = found.get(0).activityInfo;
		System.out.println("Launcher entry: " + entry.name);
		// A launcher starts its activity into a new task, so the flag is added to match that
		// start.
		intent.setClassName(entry.packageName, entry.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Activity activity = null;
		// At most ten activities are built, so activities that keep starting one another cannot
		// loop forever. activity always holds the last one built, and that one is shown.
		for (int i = 0; intent != null && i < 10; i++) {
			activity = start(context, intent);
			// Work posted from the lifecycle callbacks runs here, so starts it makes are recorded
			// before getNextStartedActivity reads them.
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(activity).getNextStartedActivity();
			// An intent that resolves outside the package, such as a system screen, ends the chain
			// and keeps the current activity as the one shown.
			if (intent != null && ownActivity(context, intent) == null) {
				System.out.println("Started outside the app: " + intent);
				intent = null;
			}
		}
		// Runs whatever the last activity posted, so the screen is captured after that work.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Showing: " + activity.getClass().getName());

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size. At xhdpi, two pixels per dp make the 360dp-wide
		// screen 720 pixels wide.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the process's working directory, and FileOutputStream throws if
		// target/ does not exist there.
		try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screenshot.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "), texts on screen:");
		printTexts(decor);
	}

	/** The activity class of an intent for this app, through the PackageManager (an activity-alias names its target). */
	private static ActivityInfo ownActivity(Context context, Intent intent) {
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		// Returns null for an intent that nothing resolves or that resolves to another package.
		// For an alias, the returned info carries targetActivity, which start reads.
		return info == null || !context.getPackageName().equals(info.activityInfo.packageName) ? null : info.activityInfo;
	}

	private static Activity start(Context context, Intent intent) throws ClassNotFoundException {
		ActivityInfo info = ownActivity(context, intent);
		// An alias name is not a class, so for an alias the target activity's class is built
		// instead.
		String name = info.targetActivity != null ? info.targetActivity : info.name;
		System.out.println("Starting " + name);
		// setup() runs create, start, postCreate, resume and visible in order, so the activity is
		// laid out as if it were on screen.
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
	}

	private static void printTexts(View view) {
		// A view that is invisible or gone hides its whole subtree, so the walk stops there.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// getGlobalVisibleRect returns false for a view that is fully clipped or off screen, so
		// only texts that can be seen are printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		// Robolectric lays out and draws no web content: print the text of the HTML a WebView was given instead.
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null) {
			String html = shadowOf((WebView) view).getLastLoadData().data;
			// Html.fromHtml drops the tags. Runs of whitespace are then collapsed to single
			// spaces, so the text prints on one line.
			System.out.println("  WebView: " + Html.fromHtml(html).toString().replaceAll("\\s+", " ").trim());
		}
		// Children are visited depth-first in child order, so texts print in drawing order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
