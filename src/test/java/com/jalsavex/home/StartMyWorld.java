/*
 * Drives the installed app through one Robolectric run and saves what each screen shows. It
 * resolves the package's launcher intent, builds that activity, clicks Deals and then SOS on it,
 * and turns each intent the home screen recorded into a live activity with open. show runs the
 * main looper for half a second, then draws the window's decor view into target/screens as a PNG.
 * If drawing fails in any way, it writes tree's indented text listing instead. Deals is saved only
 * after its progress bar is hidden, and SOS is started from the same home activity afterwards.
 */
package com.jalsavex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see the README): launches the manifest's launcher activity against the server at
 * "myworld.server", opens SOS and Deals from it, and writes what each screen shows to
 * target/screens, as a PNG, or as the view tree in text where the PNG can't be drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMyWorld {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Reading TestSupport.SERVER here also runs its static setup, so the server address and
		// the Facebook and twitter4j properties are set before any activity starts.
		System.out.println("My World against " + TestSupport.SERVER + ": launching " + launch.getComponent().getClassName());
		Activity home = show(open(launch));
		// Under Robolectric a click that starts an activity only records the intent on the shadow;
		// getNextStartedActivity takes it off the list and open builds it by hand.
		home.findViewById(R.id.deals).performClick();
		final Activity deals = open(shadowOf(home).getNextStartedActivity());
		// The deals arrive asynchronously, so the screenshot waits for the progress bar to go
		// away; until gives up after about ten seconds.
		TestSupport.until(() -> !deals.findViewById(R.id.progress_bar).isShown());
		show(deals);
		// home is still resumed, so a second click records a fresh intent, and the next
		// getNextStartedActivity returns it.
		home.findViewById(R.id.sos).performClick();
		show(open(shadowOf(home).getNextStartedActivity()));
	}

	/**
	 * Loads the intent's component class by name, narrows it to Activity (a ClassCastException if
	 * it is not one), and runs setup so the activity is created, started and resumed with that
	 * intent.
	 */
	private static Activity open(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	private static Activity show(Activity activity) throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		String name = activity.getClass().getSimpleName();
		// Moves the looper clock forward 500 ms and runs the tasks that fall due in that time, so
		// delayed UI work is on screen before the capture.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, and native drawing can throw Errors
		// as well as exceptions; catching Throwable sends every such case to the text dump.
		try {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("wrote target/screens/" + name + ".png");
		} catch (Throwable cannotDraw) {
			FileWriter out = new FileWriter(new File(dir, name + ".txt"));
			tree(root, "", out);
			out.close();
			System.out.println("wrote target/screens/" + name + ".txt");
		}
		return activity;
	}

	/**
	 * Writes one line per shown view: its class, then its resource entry name if it has an id,
	 * then its quoted text if it is a TextView, with children indented two more spaces. For
	 * example, a LinearLayout holding a TextView "title" that shows Hi gives "LinearLayout" and
	 * then "  TextView title \"Hi\"". A hidden view is skipped along with its whole subtree.
	 */
	private static void tree(View view, String indent, FileWriter out) throws Exception {
		if (!view.isShown())
			return;
		// Only positive ids are looked up, because View.NO_ID is -1 and getResourceEntryName needs
		// a real resource id.
		String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
		out.write(indent + view.getClass().getSimpleName() + id
				+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "") + "\n");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				tree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
	}
}
