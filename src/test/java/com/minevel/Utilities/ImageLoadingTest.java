/*
 * Robolectric tests of image loading through primitives on widget screens. Test images are written
 * as solid or patterned PNGs, either into the folder ignite finds (local files) or under
 * AppHarness.DATA (served over the harness's HTTP). show writes a screen file, builds the widget
 * controller and pushes it. A view counts as done once ImageManager has set its imageProcessed
 * tag. The tests check variant choice (@2x on xhdpi, @ipad on tablets), sampling, content modes,
 * the disk cache and reflection, pausing by screen avi, cap-stretched slices, and the helper
 * arithmetic of ImageUtilities.
 */
package com.minevel.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.makeramen.RoundedImageView;
import com.minevel.AppHarness;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.DiskCache.DiskLruImageCache;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.BaseActivity;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.WidgetPrimitives.PaginationPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Future;

/* Image sources and drawing through primitives on widget screens of the launcher-built app */
@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {

	/**
	 * Opaque ARGB colours, so pixel reads can be compared with equals.
	 */
	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
	static final String[] MODES = { "t", "b", "l", "r", "tl", "tr", "bl", "br" };
	/**
	 * For each content mode in MODES, the fraction of the free width and height the image is moved
	 * by. For example, "b" is centred across (.5) and pushed to the bottom (1).
	 */
	static final float[][] SHIFT = { { .5f, 0 }, { .5f, 1 }, { 0, .5f }, { 1, .5f }, { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } };

	static void png(File file, int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		png(file, b);
	}

	static void png(File file, Bitmap b) throws Exception {
		// Parent folders are created first, because the IgniteImages folder and img/ may not exist
		// yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// The IgniteImages folder ImageUtilities fixed when it loaded (getIgniteImage leaves the full path in the request)
	static File ignite() {
		// getIgniteImage writes the full path into the request's url, so the file's parent is the
		// folder used for local images.
		ImageManager.ImageRequest probe = new ImageManager.ImageRequest("x");
		ImageUtilities.getIgniteImage(probe);
		return new File(probe.url).getParentFile();
	}

	static String e(String attrs) {
		// Every image element is 40 x 30 at the origin; callers add the source and mode
		// attributes.
		return "<e type=\"image\" x=\"0\" y=\"0\" w=\"40\" h=\"30\" " + attrs + "/>";
	}

	static WidgetViewController show(MainActivity main, String avi, String elements) throws Exception {
		// The screen's avi doubles as its file name and is written into cfg, so the pushed screen
		// registers under that avi.
		File file = new File(CoreGlobalSettings.getIntFilesDir(), avi + ".xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<s><cfg avi=\"" + avi + "\"/>" + elements + "</s>").getBytes("UTF-8"));
		WidgetViewController screen = (WidgetViewController) UtilitiesClass.getViewControllerOfType(main, "widget", new Intent().putExtra("paramXml", avi + ".xml"));
		main.pushView(screen);
		return screen;
	}

	static RoundedImageView view(WidgetViewController screen, int i) {
		return (RoundedImageView) screen.bucket.getChildAt(i);
	}

	static Bitmap bitmap(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	static boolean done(WidgetViewController screen, int count) {
		// True only when every one of the first count children carries the tag; a "0" tag counts
		// too, which lets a missing image finish.
		for (int i = 0; i < count; i++)
			if (view(screen, i).getTag(R.id.imageProcessed) == null)
				return false;
		return true;
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void localImagesOnALargePhone() throws Exception {
		MainActivity main = AppHarness.launch();
		File ignite = ignite();
		png(new File(ignite, "il.png"), 8, 8, RED);
		png(new File(ignite, "il.png@2x"), 16, 16, GREEN);
		png(new File(ignite, "il-big.png"), 400, 300, BLUE);
		StringBuilder modes = new StringBuilder();
		for (String mode : MODES)
			modes.append(e("i=\"il.png\" icm=\"" + mode + "\""));
		// The child order is: 0 plain, 1 asset logo, 2 missing, 3 large, 4 to 6 the aft, afl and c
		// modes, and 7 to 14 the eight matrix modes, 15 in all.
		WidgetViewController s = show(main, "imgLocal", e("i=\"il.png\"") + e("i=\"logo.png\"") + e("i=\"il-none.png\"")
				+ e("i=\"il-big.png\"") + e("i=\"il.png\" icm=\"aft\"") + e("i=\"il.png\" icm=\"afl\"") + e("i=\"il.png\" icm=\"c\"") + modes);
		AppHarness.waitFor(() -> done(s, 15));

		// the @2x variant of the files dir's image
		assertEquals(GREEN, bitmap(view(s, 0)).getPixel(0, 0));
		assertEquals(16, bitmap(view(s, 0)).getWidth());
		assertEquals(ScaleType.FIT_XY, view(s, 0).getScaleType());
		// assets
		assertEquals(32, bitmap(view(s, 1)).getWidth());
		// missing
		assertEquals("0", view(s, 2).getTag(R.id.imageProcessed));
		assertNull(bitmap(view(s, 2)));
		// sampled down toward the frame (80 x 59 px) but not below it
		Bitmap big = bitmap(view(s, 3));
		assertTrue(big.getWidth() < 400 && (big.getWidth() >= 80 || big.getHeight() >= 59));
		// content modes
		assertEquals(ScaleType.FIT_CENTER, view(s, 4).getScaleType());
		assertEquals(ScaleType.CENTER_CROP, view(s, 5).getScaleType());
		assertEquals(ScaleType.CENTER, view(s, 6).getScaleType());
		// The matrix modes place the 16 px @2x image inside the frame. With a frame 80 px wide,
		// for example, "b" moves it by 0.5 × (80 − 16) = 32 across and by the whole free height
		// down.
		for (int i = 0; i < MODES.length; i++) {
			RoundedImageView m = view(s, 7 + i);
			float[] values = new float[9];
			m.getImageMatrix().getValues(values);
			assertEquals(MODES[i], ScaleType.MATRIX, m.getScaleType());
			assertEquals(MODES[i], SHIFT[i][0] * (m.getLayoutParams().width - 16), values[Matrix.MTRANS_X], 0.01);
			assertEquals(MODES[i], SHIFT[i][1] * (m.getLayoutParams().height - 16), values[Matrix.MTRANS_Y], 0.01);
		}
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletTakesTheIpadVariant() throws Exception {
		MainActivity main = AppHarness.launch();
		File ignite = ignite();
		// All three variants share a size, so only the colour shows that the @ipad file beat @2x
		// and the plain file.
		png(new File(ignite, "it.png"), 8, 8, RED);
		png(new File(ignite, "it.png@2x"), 8, 8, GREEN);
		png(new File(ignite, "it.png@ipad"), 8, 8, BLUE);
		WidgetViewController s = show(main, "imgTablet", e("i=\"it.png\""));
		AppHarness.waitFor(() -> done(s, 1));
		assertTrue(GlobalSettings.deviceIsTablet);
		assertEquals(BLUE, bitmap(view(s, 0)).getPixel(0, 0));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void networkImageIsDownloadedOnceIntoTheDiskCache() throws Exception {
		MainActivity main = AppHarness.launch();
		// Files under AppHarness.DATA are served by the harness. The url swaps d.php in the server
		// address for the image path.
		File plain = new File(AppHarness.DATA, "img/in.png"), retina = new File(AppHarness.DATA, "img/in.png@2x");
		png(plain, 8, 8, RED);
		png(retina, 16, 16, GREEN);
		String url = CoreGlobalSettings.getXUrl().replace("d.php", "img/in.png");
		WidgetViewController s = show(main, "imgNet", e("i=\"" + url + "\" cr=\"10\""));
		RoundedImageView v = view(s, 0);
		// While the download runs, the view shows an eight-frame AnimationDrawable.
		assertEquals(8, ((AnimationDrawable) v.getDrawable()).getNumberOfFrames());
		AppHarness.waitFor(() -> done(s, 1) && v.getWidth() > 0);
		assertEquals(GREEN, bitmap(v).getPixel(0, 0));
		assertTrue(DiskLruImageCache.getInstance().containsBitmap(url));
		// clipped to the corner radius (the primitive's onDraw leaves a layer open, so restore it)
		Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		v.draw(canvas);
		canvas.restoreToCount(1);
		assertEquals(0, shot.getPixel(0, 0));
		assertEquals(GREEN, shot.getPixel(v.getWidth() / 2, v.getHeight() / 2));

		// With the files deleted, the second screen can only get the image from the cache. It
		// shows no spinner, and the count of pieces split on "in.png" stays the same, so no new
		// request was logged.
		plain.delete();
		retina.delete();
		int requests = AppHarness.log().split("in.png").length;
		WidgetViewController again = show(main, "imgNet2", e("i=\"" + url + "\""));
		assertFalse(view(again, 0).getDrawable() instanceof AnimationDrawable);
		AppHarness.waitFor(() -> done(again, 1));
		assertEquals(GREEN, bitmap(view(again, 0)).getPixel(0, 0));
		assertEquals(requests, AppHarness.log().split("in.png").length);

		// from the cache: the image with its reflection, under an overlay image
		RoundedImageView r = view(again, 0);
		ImageManager.ImageRequest request = new ImageManager.ImageRequest(url, r);
		request.reflection = true;
		request.overlayurl = "logo.png";
		// The tag is cleared so the wait below sees this request finish and not the earlier one.
		r.setTag(R.id.imageProcessed, null);
		ImageManager.getInstance().getImage(request);
		AppHarness.waitFor(() -> r.getTag(R.id.imageProcessed) != null);
		// The background holds the image with its reflection below it: 24 rows in all, with rows 0
		// to 15 the 16 px image and row 16 faded but not clear. The logo overlay widens the main
		// bitmap to 32.
		Bitmap reflected = ((BitmapDrawable) r.getBackground()).getBitmap();
		assertEquals(24, reflected.getHeight());
		assertEquals(GREEN, reflected.getPixel(8, 15));
		assertTrue(reflected.getPixel(8, 16) != GREEN && reflected.getPixel(8, 16) != 0);
		assertEquals(32, bitmap(r).getWidth());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pausedScreenWaitsAndSlicesAreDrawnThroughTheTable() throws Exception {
		MainActivity main = AppHarness.launch();
		String base = CoreGlobalSettings.getXUrl().replace("d.php", "img/");
		png(new File(AppHarness.DATA, "img/ip.png"), 8, 8, GREEN);
		png(new File(AppHarness.DATA, "img/ip-slices.png"), 60, 40, BLUE);
		AppHarness.serve("ip.xml", "<s><cfg avi=\"ipNested\"/>" + e("i=\"" + base + "ip.png\"")
				+ "<e type=\"pagination\" x=\"0\" y=\"40\" w=\"100\" h=\"50\" bi=\"" + base + "ip-slices.png\" ilc=\"10\" itc=\"8\"/></s>");
		// post="no" is set on the nested widget. Pushing imgCover on top pauses imgPaused, so for
		// 1.5 s after the nested screen arrives none of its images are requested.
		show(main, "imgPaused", "<e vt=\"widget\" px=\"ip.xml\" avi=\"ipNested\" post=\"no\" x=\"0\" y=\"0\" w=\"320\" h=\"200\"/>");
		show(main, "imgCover", "");
		// the nested screen arrives from the server while its screen is paused: nothing is fetched
		AppHarness.waitFor(() -> GlobalSettings.activeViews.containsKey("ipNested"));
		WidgetViewController nested = (WidgetViewController) GlobalSettings.activeViews.get("ipNested");
		PaginationPrimitive pages = (PaginationPrimitive) nested.bucket.getChildAt(1);
		long until = System.currentTimeMillis() + 1500;
		AppHarness.waitFor(() -> System.currentTimeMillis() > until);
		assertFalse(AppHarness.log(), AppHarness.log().contains("/img/ip"));

		// Popping the cover resumes the screen, and both the image and the pagination's slices
		// load.
		main.popView();
		AppHarness.waitFor(() -> done(nested, 1) && pages.getTag(R.id.imageProcessed) != null);
		assertEquals(GREEN, bitmap(view(nested, 0)).getPixel(0, 0));
		// 60 x 40 with caps 10 x 8, doubled on this screen: corners 20 x 16, centre 20 x 8
		TableLayout table = (TableLayout) pages.getChildAt(0);
		RoundedImageView corner = (RoundedImageView) ((TableRow) table.getChildAt(0)).getChildAt(0);
		RoundedImageView centre = (RoundedImageView) ((TableRow) table.getChildAt(1)).getChildAt(1);
		assertEquals(20, bitmap(corner).getWidth());
		assertEquals(16, bitmap(corner).getHeight());
		assertEquals(20, bitmap(centre).getWidth());
		assertEquals(8, bitmap(centre).getHeight());
		// the table fills the pagination: the doubled caps at the edges, the centre stretched between them
		AppHarness.waitFor(() -> table.getHeight() > 0);
		// The centre cell is stretched to the pagination's size minus both doubled caps: 2 × 20 =
		// 40 across and 2 × 16 = 32 down.
		assertEquals(pages.getWidth() - 40, centre.getWidth());
		assertEquals(pages.getHeight() - 32, centre.getHeight());
		assertEquals(pages.getHeight(), table.getHeight());
		assertEquals(pages.getWidth(), table.getWidth());
		// and its stretched slices cover it all (the page dot above aside)
		Bitmap shot = Bitmap.createBitmap(pages.getWidth(), pages.getHeight(), Bitmap.Config.ARGB_8888);
		table.draw(new Canvas(shot));
		// Every pixel of the drawn table must be opaque and strongly blue, so the slices leave no
		// gaps.
		int[] covered = new int[shot.getWidth() * shot.getHeight()];
		shot.getPixels(covered, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
		for (int c : covered)
			assertTrue(Integer.toHexString(c), Color.alpha(c) == 255 && Color.blue(c) > 200);

		// an earlier job that finishes after a newer request cleared the view or waits paused draws nothing
		RoundedImageView v = view(nested, 0);
		// Stopping the imgLater queue pauses requests tagged with that avi. The view's tag holds
		// the running job's Future, which is waited out before the newer request is made.
		ImageManager.getInstance().stopProcessingQueue("imgLater");
		for (String url : new String[] { null, base + "ip-later.png" }) {
			ImageManager.getInstance().getImage(new ImageManager.ImageRequest("logo.png", v));
			Future<?> job = (Future<?>) v.getTag();
			while (!job.isDone())
				Thread.sleep(10);
			ImageManager.ImageRequest newer = new ImageManager.ImageRequest(url, v);
			newer.aviOfView = "imgLater";
			ImageManager.getInstance().getImage(newer);
			shadowOf(Looper.getMainLooper()).idle();
			// Whether the newer request clears the view (null url) or waits on the paused queue,
			// the finished logo job must leave no bitmap.
			assertNull(url, bitmap(v));
		}
	}

	@Test
	@Config(qualifiers = "xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void capStretchedImagesFillTheirElements() throws Exception {
		MainActivity main = AppHarness.launch();
		// 60 x 40, blue with red corners of the caps 10 x 8 (doubled on this screen)
		Bitmap art = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		art.eraseColor(BLUE);
		// Red where x < 20 or x ≥ 40 and y < 16 or y ≥ 24, so each corner is a red 20 x 16 block,
		// the doubled 10 x 8 cap, and the rest is blue.
		for (int x = 0; x < 60; x++)
			for (int y = 0; y < 40; y++)
				if ((x < 20 || x >= 40) && (y < 16 || y >= 24))
					art.setPixel(x, y, RED);
		png(new File(ignite(), "cap.png"), art);
		png(new File(AppHarness.DATA, "img/capnet.png"), art);
		// as wide as its two doubled caps: no middle column
		png(new File(ignite(), "cap0.png"), 40, 40, RED);
		String caps = " ilc=\"10\" itc=\"8\"";
		WidgetViewController s = show(main, "imgCaps", e("i=\"cap.png\"" + caps)
				+ e("i=\"" + CoreGlobalSettings.getXUrl().replace("d.php", "img/capnet.png") + "\"" + caps)
				+ "<e type=\"label\" x=\"0\" y=\"40\" w=\"100\" h=\"50\" i=\"cap.png\"" + caps + "/>"
				+ "<e type=\"textfield\" x=\"0\" y=\"100\" w=\"100\" h=\"50\" i=\"cap.png\"" + caps + "/>" + e("i=\"cap0.png\"" + caps));
		// The network copy shows the spinner until its download finishes.
		assertTrue(view(s, 1).getDrawable() instanceof AnimationDrawable);
		// Children 0 to 2 get their bitmap, the textfield at 3 gets its background, and the cap0
		// image at 4 must finish with tag "1".
		AppHarness.waitFor(() -> done(s, 3) && s.bucket.getChildAt(3).getBackground() instanceof BitmapDrawable && "1".equals(view(s, 4).getTag(R.id.imageProcessed)));
		for (int i = 0; i < 4; i++) {
			android.view.View v = s.bucket.getChildAt(i);
			Bitmap shown = i < 3 ? bitmap(view(s, i)) : ((BitmapDrawable) v.getBackground()).getBitmap();
			int w = v.getLayoutParams().width, h = v.getLayoutParams().height;
			// The stretched bitmap must match the element's layout size exactly, so the pixel
			// checks below are in element coordinates.
			assertEquals(w + "x" + h, w, shown.getWidth());
			assertEquals(h, shown.getHeight());
			if (i < 3)
				assertEquals("1", v.getTag(R.id.imageProcessed));
			// corners kept at 20 x 16, the rest stretched
			assertEquals(RED, shown.getPixel(19, 15));
			assertEquals(BLUE, shown.getPixel(20, 15));
			assertEquals(BLUE, shown.getPixel(19, 16));
			assertEquals(RED, shown.getPixel(w - 20, h - 16));
			assertEquals(BLUE, shown.getPixel(w - 21, h - 16));
			assertEquals(BLUE, shown.getPixel(w / 2, h / 2));
		}
	}

	@Test
	public void coverFlowFromTheServerShowsItsCovers() throws Exception {
		MainActivity main = AppHarness.launch();
		// A cover flow screen from the server with 40 x 40 covers, both using the logo asset. The
		// test waits for imgsToLoad to fill, then for each cover to be processed.
		AppHarness.serve("cfnet.xml", "<s><cfg cw='40' ch='40'/><e i='logo.png'/><e i='logo.png'/></s>");
		show(main, "imgFlow", "<e vt=\"coverflow\" px=\"cfnet.xml\" avi=\"cfNet\" x=\"0\" y=\"0\" w=\"320\" h=\"100\"/>");
		AppHarness.waitFor(() -> GlobalSettings.activeViews.containsKey("cfNet") && !GlobalSettings.activeViews.get("cfNet").imgsToLoad.isEmpty());
		for (RoundedImageView cover : GlobalSettings.activeViews.get("cfNet").imgsToLoad.keySet())
			AppHarness.waitFor(() -> "1".equals(cover.getTag(R.id.imageProcessed)));
	}

	@Test
	public void cacheKeyAndSampleSizes() throws Exception {
		AppHarness.launch();
		// cache keys are SHA-1 in lower-case hex, valid DiskLruCache keys
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DiskLruImageCache.convertToSHA("abc"));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = 2000;
		o.outHeight = 1500;
		assertEquals(4, ImageUtilities.calculateInSampleSize(o, 500, 500));
		assertEquals(1, ImageUtilities.calculateInSampleSize(o, 2000, 2000));
		// screen ratio: the reference side (320 phone, 480 its long side, 768 tablet) over the screen's
		GlobalSettings.mainWidth = 160;
		GlobalSettings.mainHeight = 240;
		GlobalSettings.deviceIsTablet = false;
		assertEquals(2, ImageUtilities.calculateInSampleRatio(o));
		o.outWidth = 600;
		assertEquals(2, ImageUtilities.calculateInSampleRatio(o));
		GlobalSettings.deviceIsTablet = true;
		GlobalSettings.mainWidth = 256;
		GlobalSettings.mainHeight = 340;
		assertEquals(3, ImageUtilities.calculateInSampleRatio(o));
		o.outWidth = o.outHeight = 0;
		assertEquals(1, ImageUtilities.calculateInSampleRatio(o));
		// Reads the screen into GlobalSettings again after the overwrites above.
		BaseActivity.readScreen(ACoreServices.getContext());
	}
}
