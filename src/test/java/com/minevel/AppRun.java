/*
 * A single test that starts the StandInServer on fixed port 8089 and launches StartActivity, then
 * MainActivity from the intent StartActivity starts. It waits until MainActivity's holder has one
 * child. It then prints the view tree with each view's avi, bounds and text, draws the whole
 * window into target/screen.png, prints the server's request log and stops the server.
 */
package com.minevel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.MainActivity;
import com.minevel.Main.StartActivity;
import com.minevel.stubs.server.StandInServer;
import com.minevel.WidgetPrimitives.ImagePrimitive;
import com.minevel.WidgetPrimitives.LabelPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/* The start command of the README: the shipped app under Robolectric, against the server stand-in on the port main.xml names */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void run() throws Exception {
		// A fixed folder shared by every run, unlike AppHarness's per-process one; only its log is
		// cleared before starting.
		File data = new File("target/server-data");
		data.mkdirs();
		new File(data, "log.txt").delete();
		StandInServer server = StandInServer.start(8089, data);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity()).setup().get();
		// Waits until holder has exactly one child, then runs one more second of looper time so
		// delayed work can finish before printing.
		AppHarness.waitFor(() -> main.holder.getChildCount() == 1);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		print(main.holder, "");

		View root = main.getWindow().getDecorView();
		// Sized from the decor view's laid-out size; a zero width or height would make
		// createBitmap throw IllegalArgumentException.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Robolectric runs the splash's fade without drawing it, so the removed splash still waits to be drawn out
		main.holder.clearDisappearingChildren();
		root.draw(new Canvas(screen));
		screen.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
		System.out.println("Saved target/screen.png\nServer log:\n" + new String(Files.readAllBytes(new File(data, "log.txt").toPath())));
		server.stop();
	}

	private static void print(View view, String indent) {
		// Only these three view types carry an avi field; any other view prints without one.
		String avi = view instanceof GenericViewController ? ((GenericViewController) view).avi : view instanceof LabelPrimitive ? ((LabelPrimitive) view).avi : view instanceof ImagePrimitive ? ((ImagePrimitive) view).avi : null;
		System.out.println(indent + view.getClass().getSimpleName() + (avi != null ? " avi=" + avi : "") + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]"
				+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		// Recurses depth first, adding two spaces of indent per level.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
