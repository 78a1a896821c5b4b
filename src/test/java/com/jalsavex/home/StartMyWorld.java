package com.jalsavex.home;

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
		String server = TestSupport.SERVER;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		System.out.println("My World against " + server + ": launching " + launch.getComponent().getClassName());
		Activity home = show(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get());
		home.findViewById(R.id.deals).performClick();
		Intent deals = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
		final Activity dealsHome = Robolectric.buildActivity(Class.forName(deals.getComponent().getClassName()).asSubclass(Activity.class), deals).setup().get();
		TestSupport.until(() -> !dealsHome.findViewById(R.id.progress_bar).isShown());
		show(dealsHome);
		home.findViewById(R.id.sos).performClick();
		show(Robolectric.buildActivity(SosHomeActivity.class, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity()).setup().get());
	}

	private static Activity show(Activity activity) throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		String name = activity.getClass().getSimpleName();
		org.robolectric.Shadows.shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		View root = activity.getWindow().getDecorView();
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

	private static void tree(View view, String indent, FileWriter out) throws Exception {
		if (!view.isShown())
			return;
		String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
		out.write(indent + view.getClass().getSimpleName() + id
				+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "") + "\n");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				tree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
	}
}
