/*
 * Drives widget screens inside the app harness on a Robolectric xhdpi phone and checks their
 * layout, their primitives' keys and the widget actions. Each test writes screen XML into the
 * internal files dir, pushes a widget controller built from it, and draws the window so that
 * labels measure their text. Assertions read frames from layout params in points, keys from the
 * screen's element maps, and private paint state by reflection. Actions go through AppHarness.run
 * as a name plus a '::'-separated parameter string. Their effects land on later looper passes or
 * animations, so most checks wait with waitFor, and the @After method closes the activity
 * controller.
 */
package com.minevel.GenericViews;

import static com.minevel.AppHarness.waitFor;
import static com.minevel.Utilities.UtilitiesClass.iPhoneXToAndroid;
import static com.minevel.Utilities.UtilitiesClass.iPhoneYToAndroid;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevel.AppHarness;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Main.GlobalSettings;
import com.minevel.Views.HorizontalScrollViewWidget;
import com.minevel.Views.PageControl;
import com.minevel.Views.ScrollViewWidget;
import com.minevel.WidgetPrimitives.ImagePrimitive;
import com.minevel.WidgetPrimitives.LabelPrimitive;
import com.minevel.WidgetPrimitives.PaginationPrimitive;
import com.minevel.WidgetPrimitives.TextFieldPrimitive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/* Widget screens, their primitives' keys and the widget actions, on an xhdpi phone (640x940 px) */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetScreenTest {

	// phone (portrait, l) and tablet (pad, padl) frames; the image sits 5 pt below the label, whose height follows its text
	static final String SCREEN = "<s><cfg avi='lay' pg='yes'/>"
			+ "<e type='label' avi='t' n='Hi' ah='yes' x='10' y='10' w='50%' h='20' lx='20' ly='10' lw='25%' lh='20' padx='30' pady='40' padw='50%' padh='30' padlx='40' padly='20' padlw='25%' padlh='30'/>"
			+ "<e type='image' ahy='yes' yof='5' lyof='5' padyof='5' padlyof='5' x='10' w='25%' h='10%' lx='200' lw='100' lh='50' padx='30' padw='100' padh='100' padlx='600' padlw='100' padlh='100'/>"
			+ "<e type='textfield' x='10' y='200' w='300' h='30'/>"
			+ "<e type='pagination' parent='lay' bc='333333' border='yes' borders='2' cr='4' x='0' y='240' w='320' h='20'/>"
			+ "<e type='mediaslider' bc='ff0000' x='0' y='270' w='320' h='30'/>"
			+ "<e vt='widget' px='w3inner.xml' x='0' y='300' w='320' h='100' lx='0' ly='100' lw='480' lh='100'/>"
			+ "<e type='label' n='2' x='330' y='0' w='100' h='20' lx='490' ly='0' lw='100' lh='20'/></s>";

	/**
	 * The activity launched by show; push and draw use it, so show must run first in every test.
	 */
	MainActivity main;
	/**
	 * The screen under test; child and key read its bucket and element maps.
	 */
	WidgetViewController view;

	/**
	 * Starts a fresh activity and writes w3inner.xml before pushing, because SCREEN's nested
	 * widget element loads that file while push draws.
	 */
	WidgetViewController show(String xml) throws Exception {
		main = AppHarness.launch();
		write("w3inner.xml", "<s><cfg/><e type='label' x='0' y='0' w='50' h='20' n='Inner'/></s>");
		return view = push("w3.xml", xml);
	}

	/**
	 * The name is appended straight to the files dir, so names are paths relative to it.
	 */
	static void write(String name, String xml) throws Exception {
		Files.write(new File(CoreGlobalSettings.getIntFilesDir() + name).toPath(), xml.getBytes());
	}

	/**
	 * Builds a controller of type widget that reads the file named by paramXml, pushes it, and
	 * draws so its children are laid out before it is returned.
	 */
	WidgetViewController push(String name, String xml) throws Exception {
		write(name, xml);
		WidgetViewController screen = (WidgetViewController) UtilitiesClass.getViewControllerOfType(main, "widget", new Intent().putExtra("paramXml", name));
		main.pushView(screen);
		draw();
		return screen;
	}

	// lays out and draws the window, as the screen would (labels measure their text when drawn)
	Bitmap draw() {
		// Idling before drawing runs pending layout posts, and idling again after applies work
		// posted during the draw, such as label measurements.
		shadowOf(Looper.getMainLooper()).idle();
		View root = main.getWindow().getDecorView();
		// The bitmap matches the decor view's size, so window coordinates from getLocationInWindow
		// index it directly.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		shadowOf(Looper.getMainLooper()).idle();
		return shot;
	}

	/**
	 * Adding the land qualifier alone changes nothing on screen; configurationChange delivers it
	 * to the activity, and draw lays the screen out again.
	 */
	void rotate() {
		RuntimeEnvironment.setQualifiers("+land");
		AppHarness.controller.configurationChange();
		draw();
	}

	/**
	 * The action name goes under key a and its parameters under pr.
	 */
	void run(Object target, String action, String params) {
		AppHarness.run(target, "a", action, "pr", params);
	}

	/**
	 * Bucket children follow the order of the screen's elements, which the tests rely on when they
	 * pair child(i) with key(i, ...).
	 */
	View child(int i) {
		return view.bucket.getChildAt(i);
	}

	/**
	 * Reads an integer key from element i's map through getVarValueInteger, passing -1 as the
	 * fallback.
	 */
	int key(int element, String key) {
		return GenericViewController.getVarValueInteger(view.elements.get(element), null, key, -1);
	}

	// the layout params of the view are the frame in points
	static void at(View view, int x, int y, int w, int h) {
		// Point values are converted as the app converts them, and all four are compared as one
		// list so a failure shows the whole frame; at 320 pt to 640 px, at(v, 10, 10, 160, h)
		// expects leftMargin 20 and width 320.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(asList(iPhoneXToAndroid(x), iPhoneYToAndroid(y, true), iPhoneXToAndroid(w), iPhoneYToAndroid(h, true)),
				asList(p.leftMargin, p.topMargin, p.width, p.height));
	}

	// the view's animation has run and left it at the frame
	void ends(View view, int x, int y, int w, int h) throws Exception {
		// Each poll redraws so the animation advances, and the check passes once the view has no
		// animation or it has ended.
		waitFor(() -> { draw(); return view.getAnimation() == null || view.getAnimation().hasEnded(); });
		at(view, x, y, w, h);
	}

	// rotations reach the windows still attached, so this test's window leaves with it
	@After
	public void close() {
		// Closing the controller detaches this test's window so a later rotation cannot reach it.
		AppHarness.controller.close();
	}

	@Test
	public void phoneLayoutInBothOrientations() throws Exception {
		// On the phone, w='50%' of 320 pt gives the label 160, and the image's 25% and 10% of 320
		// by 480 give 80 by 48.
		show(SCREEN);
		assertEquals(asList(640, 940), asList(iPhoneXToAndroid(320), iPhoneYToAndroid(480, true)));
		int h = key(0, "h");
		at(child(0), 10, 10, 160, h);
		// The image has no y, so it sits at the label's y plus its measured height plus yof 5.
		at(child(1), 10, 10 + h + 5, 80, 48);
		at(child(2), 10, 200, 300, 30);
		at(child(3), 0, 240, 320, 20);
		at(child(4), 0, 270, 320, 30);
		at(child(5), 0, 300, 320, 100);
		at(child(6), 330, 0, 100, 20);
		// two pages of the screen's width, counted by the dots
		assertEquals(640, (int) view.hScrollView.featureWidth);
		// There are two pages because the last label at x 330 lies past the first 320-pt page.
		assertEquals(2, view.hScrollView.getNoPages());
		PaginationPrimitive dots = (PaginationPrimitive) child(3);
		// The pagination's last child is the PageControl, with one dot per page.
		assertEquals(2, ((PageControl) dots.getChildAt(dots.getChildCount() - 1)).getChildCount());
		GradientDrawable box = (GradientDrawable) dots.getBackground();
		// With no borderc the stroke is white, while the fill comes from bc and the width from
		// borders.
		assertEquals(asList(0xFF333333, 2, 0xFFFFFFFF, 10f), asList(box.getColor().getDefaultColor(), shadowOf(box).getStrokeWidth(), shadowOf(box).getStrokeColor(), box.getCornerRadii()[0]));
		assertEquals(0xFFFF0000, ((ColorDrawable) child(4).getBackground()).getColor());

		// a longer text makes the label taller and moves the image below it
		run(view, "rps:", "t::A text long enough for three lines of this label::n");
		// The new height only exists after a draw, so each poll draws and compares it against the
		// height captured before the text changed.
		waitFor(() -> { draw(); return key(0, "h") > h; });
		at(child(1), 10, 10 + key(0, "h") + 5, 80, 48);

		rotate();
		assertEquals(asList(940, 640), asList(iPhoneXToAndroid(480), iPhoneYToAndroid(320, true)));
		// In landscape the label uses lx, ly and lw, and lw 25% of 480 gives 120.
		int lh = key(0, "lh");
		at(child(0), 20, 10, 120, lh);
		// The image takes its landscape frame lx 200, lw 100 and lh 50, and still hangs lyof 5
		// below the label's landscape height.
		at(child(1), 200, 10 + lh + 5, 100, 50);
		at(child(5), 0, 100, 480, 100);
		// The page width follows the landscape width of 940 px, and the label at lx 490 still
		// makes a second page past 480.
		assertEquals(940, (int) view.hScrollView.featureWidth);
		assertEquals(2, view.hScrollView.getNoPages());
	}

	@Test
	@Config(qualifiers = "sw600dp-w600dp-h900dp")
	public void tabletLayoutInBothOrientations() throws Exception {
		show(SCREEN);
		assertEquals(main.holder.getWidth(), iPhoneXToAndroid(768));
		// On the tablet the pad keys apply, and padw 50% of a 768-pt screen gives 384.
		int h = key(0, "padh");
		at(child(0), 30, 40, 384, h);
		at(child(1), 30, 40 + h + 5, 100, 100);
		rotate();
		assertEquals(main.holder.getWidth(), iPhoneXToAndroid(1024));
		// After rotation the padl keys apply, and padlw 25% of 1024 gives 256.
		h = key(0, "padlh");
		at(child(0), 40, 20, 256, h);
		at(child(1), 600, 20 + h + 5, 100, 100);
	}

	/**
	 * Walks up from the runtime class until a class declares the field, makes it accessible and
	 * returns its value; a lookup failure moves on to the superclass.
	 */
	static Object field(Object o, String name) {
		for (Class<?> c = o.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (ReflectiveOperationException e) {
			}
	}

	/**
	 * The colour of a private Paint field, found by name.
	 */
	static int color(Object o, String paint) {
		return ((Paint) field(o, paint)).getColor();
	}

	// a finger moving dx, dy px within 100 ms: a drag, or a fling to a swipe listener
	static void drag(View view, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		// All four events share the down time t, and the moves at half and full distance 50 ms
		// apart give the velocity a fling detector needs; coordinates are px offsets from where
		// the finger went down.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, dx / 2, dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, dx, dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, dx, dy, 0));
	}

	// elements 1 and 2 of a primitive's test screen: one dragged and snapped, one swiped left
	static String dragAndSwipe(String type) {
		// The dragged element snaps to x 0, 100 or 200 and y 50, and the swiped one runs ref: on
		// its own avi s, moving it to x 5.
		return "<e type='" + type + "' drag='yes' snapx='0::100::200' snapy='50' snapd='0.2' x='0' y='300' w='50' h='30'/>"
				+ "<e type='" + type + "' avi='s' swipe='yes' swla='ref:' swlpr='s::5::400::50::30' x='100' y='400' w='50' h='30'/>";
	}

	void dragsAndSwipes() throws Exception {
		View dragged = child(1);
		// From (0, 300), a drag of 130 pt right and 240 pt up drops it at (130, 60), which snaps
		// to the nearest x, 100, and to y 50.
		drag(dragged, iPhoneXToAndroid(130), iPhoneYToAndroid(-240, true));
		ends(dragged, 100, 50, 50, 30);
		// snapped sideways only, it stays at the height it is dropped at
		view.elements.get(1).remove("snapy");
		// From (100, 50), moving 90 right and 100 down drops it at (190, 150); x snaps to 200 and
		// y stays at 150.
		drag(dragged, iPhoneXToAndroid(90), iPhoneYToAndroid(100, true));
		ends(dragged, 200, 150, 50, 30);
		// A 300 px move left within 100 ms is a fling, which the swipe listener turns into its
		// action.
		drag(child(2), -300, 0);
		// Key x of element 2 becomes 5 only when the swipe's ref: action has run.
		waitFor(() -> key(2, "x") == 5);
	}

	@Test
	public void imageKeys() throws Exception {
		show("<s><cfg/><e type='image' avi='a' bc='ff0000' abc='00ff00' border='yes' borders='2' borderc='0000ff' cr='5' i='logo.png' ai='splash.png' a='ref:' pr='a::20::same::same::same' x='10' y='10' w='100' h='50'/>" + dragAndSwipe("image")
				+ "<e type='image' mp='pd' x='0' y='0' w='10' h='10'/></s>");
		ImagePrimitive image = (ImagePrimitive) child(0);
		// paintCorner carries the border colour and width, and cr is read raw from the primitive.
		assertEquals(asList(0xFFFF0000, 0xFF0000FF, 2f, 10f), asList(color(image, "paintBackground"), color(image, "paintCorner"), ((Paint) field(image, "paintCorner")).getStrokeWidth(), field(image, "cr")));
		// the border is drawn around the frame
		at(image, 10, 10, 104, 54);
		// imgsToLoad holds each primitive's pending image load; a tap swaps its url to the ai
		// image.
		assertEquals("logo.png", view.imgsToLoad.get(image).url);
		// a tap runs the action and shows the other colour and image
		image.performClick();
		// The tap's action pr moves element a to x 20.
		waitFor(() -> key(0, "x") == 20);
		assertEquals(0xFF00FF00, color(image, "paintBackground"));
		assertEquals("splash.png", view.imgsToLoad.get(image).url);
		dragsAndSwipes();
		// an image following the player stops listening when its screen goes
		Object player = field(child(3), "mediaPlaybackStateChanged");
		// LocalBroadcastManager keeps its registered receivers in the private map mReceivers, so
		// popping the screen must remove the image's player receiver from it.
		HashMap<?, ?> receivers = (HashMap<?, ?>) field(LocalBroadcastManager.getInstance(main), "mReceivers");
		assertTrue(receivers.containsKey(player));
		main.popView();
		assertFalse(receivers.containsKey(player));
	}

	@Test
	public void labelKeys() throws Exception {
		show("<s><cfg/><e type='label' avi='a' n='Off' an='On' nc='00ff00' bc='ff0000' abc='0000ff' border='yes' borders='3' borderc='ffffff' cr='6' i='logo.png' ai='splash.png' a='ref:' pr='a::20::same::same::same' x='10' y='10' w='100' h='50'/>" + dragAndSwipe("label")
				+ "<e type='label' n='Hi' ah='yes' ahe='4' border='yes' bc='00ff00' nc='ff0000' x='0' y='100' w='100' h='10'/><e type='label' n='Hi' aw='yes' border='yes' bc='00ff00' nc='ff0000' x='0' y='150' w='10' h='30'/></s>");
		LabelPrimitive label = (LabelPrimitive) child(0);
		// A label keeps its text in textLabel, its colour in the inner TextView, and its corner
		// radius in cornerRadius.
		assertEquals(asList("Off", 0xFF00FF00, 0xFFFF0000, 0xFFFFFFFF, 3f, 6), asList(field(label, "textLabel"), ((TextView) field(label, "textView")).getCurrentTextColor(),
				color(label, "paintBackground"), color(label, "paintCorner"), ((Paint) field(label, "paintCorner")).getStrokeWidth(), field(label, "cornerRadius")));
		// The 3-pt border widens the 100 by 50 frame on each side to 106 by 56.
		at(label, 10, 10, 106, 56);
		label.performClick();
		waitFor(() -> key(0, "x") == 20);
		// After the tap, the label shows its an text, abc background and ai image.
		assertEquals(asList("On", 0xFF0000FF, "splash.png"), asList(field(label, "textLabel"), color(label, "paintBackground"), view.imgsToLoad.get(label).url));
		// bordered labels sized by their text show it, in the frame of their text and border
		showsBackgroundAndText(child(3));
		showsBackgroundAndText(child(4));
		// With no borders key the border is 1 pt, so the text-sized label grows by 2 in width and
		// height.
		at(child(3), 0, 100, 102, key(3, "h") + 2);
		dragsAndSwipes();
	}

	// the field as drawn in the window, inside its border: mostly its green background, and some red text
	void showsBackgroundAndText(View field) {
		Bitmap shot = draw();
		int[] at = new int[2];
		field.getLocationInWindow(at);
		int filled = 0, text = 0;
		// Stepping 4 px in from every edge skips the border and the rounded corners.
		for (int x = at[0] + 4; x < at[0] + field.getWidth() - 4; x++)
			for (int y = at[1] + 4; y < at[1] + field.getHeight() - 4; y++) {
				int c = shot.getPixel(x, y);
				// Only exact green counts as background; any reddish pixel with little green
				// counts as text, which also covers antialiased edges.
				if (c == 0xFF00FF00)
					filled++;
				else if (Color.red(c) > 0x80 && Color.green(c) < 0x80)
					text++;
			}
		// The message includes scrollX, so a failure shows whether the text scrolled out of the
		// field.
		assertTrue(field.getScrollX() + ": " + filled + " " + text, filled > text && text > 0);
	}

	@Test
	public void textFieldKeys() throws Exception {
		show("<s><cfg/><e type='textfield' dv='Hello' gid='w3' gkey='name' plh='Name' nc='ff0000' bc='00ff00' border='yes' borderc='0000ff' cr='4' na='r' x='10' y='10' w='200' h='30'/>" + dragAndSwipe("textfield")
				+ "<e type='textfield' kt='ea' bc='00ff00' nc='ff0000' x='10' y='100' w='100' h='30'/></s>");
		TextFieldPrimitive field = (TextFieldPrimitive) child(0), typed = (TextFieldPrimitive) child(3);
		showsBackgroundAndText(field);
		// A text longer than the field, with the cursor at its end, scrolls it; the check then
		// proves the text is still drawn inside the frame.
		typed.setText("A typed text longer than its field");
		typed.setSelection(typed.length());
		showsBackgroundAndText(typed);
		// kt='ea' gives the text class with the email address variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, typed.getInputType());
		assertEquals(asList("Hello", "Name", 0xFFFF0000, Gravity.RIGHT | Gravity.CENTER_VERTICAL), asList(field.getText().toString(), field.getHint().toString(), field.getCurrentTextColor(), field.getGravity()));
		// With no borders key the stroke width is 1, and the frame grows to 202 by 32.
		assertEquals(asList(0xFF00FF00, 0xFF0000FF, 1f, 4f), asList(color(field, "paintBackground"), color(field, "paintCorner"), ((Paint) field(field, "paintCorner")).getStrokeWidth(), field(field, "cr")));
		at(field, 10, 10, 202, 32);
		dragsAndSwipes();
	}

	@Test
	public void layoutActions() throws Exception {
		show("<s><cfg/><e type='label' avi='a' key='k' n='A' x='0' y='0' w='100' h='20'/><e type='label' key='z::k' n='B' x='0' y='30' w='100' h='20'/>"
				+ "<e type='image' avi='c' x='0' y='60' w='50' h='50'/></s>");
		View a = child(0), b = child(1), c = child(2);
		// ref: takes an avi, then x, y, w and h.
		run(view, "ref:", "a::10::5::100::20");
		waitFor(() -> key(0, "x") == 10);
		at(a, 10, 5, 100, 20);
		// relative and kept values, over 0.3 s
		run(view, "refk:", "k::rel+40::same::120::same::0.3");
		waitFor(() -> key(1, "w") == 120);
		// Both labels carry key k, since b's key z::k lists two keys, so x moves 40 from each
		// start (10 to 50, 0 to 40) and the width becomes 120.
		ends(a, 50, 5, 120, 20);
		ends(b, 40, 30, 120, 20);
		// with the landscape frame
		run(view, "refa:", "2::1::2::3::4::5::6::7::8::0");
		// refa: addresses element 2 by index; its first four values are the portrait frame and the
		// next four the landscape keys, so lx becomes 5.
		waitFor(() -> key(2, "lx") == 5);
		at(c, 1, 2, 3, 4);

		run(view, "rea:", "a::0::same::same::same");
		// Alpha 0 hides the view altogether, and reak: at 0.5 shows a again at half alpha,
		// together with b.
		waitFor(() -> a.getVisibility() == View.GONE);
		run(view, "reak:", "k::0.5::same::same::same");
		waitFor(() -> ((LabelPrimitive) a).alpha == 0.5f && ((LabelPrimitive) b).alpha == 0.5f && a.getVisibility() == View.VISIBLE);
		run(view, "reaa:", "2::0::1::1::1::0.2");
		waitFor(() -> c.getVisibility() == View.GONE);

		// toggle goes to the second value and back to the first
		run(view, "toggle:", "c::x::1::40");
		waitFor(() -> key(2, "x") == 40);
		at(c, 40, 2, 3, 4);
		run(view, "toggle:", "c::x::1::40");
		waitFor(() -> key(2, "x") == 1);
		at(c, 1, 2, 3, 4);
		// With a fifth value, toggle animates the change, so ends waits for the animation before
		// checking the frame.
		run(view, "toggle:", "c::w::3::30::0.2");
		waitFor(() -> key(2, "w") == 30);
		ends(c, 1, 2, 30, 4);
		run(view, "toggle:", "c::w::3::30::0.2");
		waitFor(() -> key(2, "w") == 3);
		ends(c, 1, 2, 3, 4);

		// a removed widget leaves the screen's lists, an unknown one changes nothing
		view.removeWidget("none");
		view.removeWidget("a");
		// Once a is removed, the image is element 1, so the wait reads key(1, "x").
		run(view, "ref:", "c::7::2::3::4");
		waitFor(() -> key(1, "x") == 7);
		at(c, 7, 2, 3, 4);
	}

	@Test
	public void contentActions() throws Exception {
		show("<s><cfg/><e type='image' avi='i' key='k' i='logo.png' ai='splash.png' x='0' y='0' w='50' h='50'/>"
				+ "<e type='label' avi='l' key='k' n='Off' an='On' x='0' y='60' w='100' h='20'/><e type='image' avi='j' bc='ff0000' abc='00ff00' x='60' y='0' w='50' h='50'/></s>");
		ImagePrimitive image = (ImagePrimitive) child(0);
		LabelPrimitive label = (LabelPrimitive) child(1);
		run(view, "tws:", "i");
		// tws: on an image with ai swaps the image it loads.
		waitFor(() -> "splash.png".equals(view.imgsToLoad.get(image).url));
		// a label without images shows its other text at once, and an image its other colour
		run(view, "tws:", "l");
		// A label with no images flips backgroundToggled and takes its an text at once.
		waitFor(() -> (Boolean) field(label, "backgroundToggled"));
		assertEquals("On", field(label, "textLabel"));
		run(view, "tws:", "j");
		waitFor(() -> color(child(2), "paintBackground") == 0xFF00FF00);
		run(view, "refreshl:", "l");
		// refreshl: keeps the toggled text.
		waitFor(() -> "On".equals(field(label, "textLabel")));
		run(view, "rpsk:", "k::ff0000::bc");
		// rpsk: sets bc on every element with key k, here the image and the label.
		waitFor(() -> color(image, "paintBackground") == 0xFFFF0000 && color(label, "paintBackground") == 0xFFFF0000);
		run(view, "rpa:", "1::New::an::00ff00::nc");
		// rpa: on element 1 sets an to New and nc to green.
		waitFor(() -> "New".equals(field(label, "textLabel")));
		assertEquals(0xFF00FF00, ((TextView) field(label, "textView")).getCurrentTextColor());
	}

	@Test
	public void scrollActions() throws Exception {
		WidgetViewController list = show("<s><cfg hvs='yes'/><e type='label' n='Top' x='0' y='0' w='100' h='20'/><e type='label' n='End' x='0' y='1000' w='100' h='20'/></s>");
		ScrollViewWidget scroller = list.scrollView;
		// With hvs the vertical scroll bar is off.
		assertFalse(scroller.isVerticalScrollBarEnabled());
		// scrollx:y: scrolls to absolute points, scrollrx:ry: adds to the current scroll (100 + 50
		// = 150 pt), and scrollpx:py: scrolls by a fraction of the content.
		run(list, "scrollx:y:", "0::100");
		waitFor(() -> scroller.getScrollY() == GenericViewController.getIntegerRatio(100));
		run(list, "scrollrx:ry:", "0::50");
		waitFor(() -> scroller.getScrollY() == GenericViewController.getIntegerRatio(150));
		run(list, "scrollpx:py:", "0::0.5");
		waitFor(() -> scroller.getScrollY() != GenericViewController.getIntegerRatio(150));
		// The fraction 0.5 of the content lands at half the bucket's height.
		assertEquals(list.bucket.getHeight() / 2, scroller.getScrollY());

		// three pages and a cover flow that follows them
		write("w3cf.xml", "<s><cfg cw='100' ch='100'/>" + "<e i='logo.png'/>".repeat(5) + "</s>");
		// Labels at x 0, 320 and 640 make three pages, and syncx='cf' makes the cover flow follow
		// the pager's scroll.
		WidgetViewController pages = push("w3pages.xml", "<s><cfg avi='pages' pg='yes' syncx='cf'/><e type='label' n='1' x='0' y='0' w='100' h='20'/><e type='label' n='2' x='320' y='0' w='100' h='20'/>"
				+ "<e type='label' n='3' x='640' y='0' w='320' h='20'/><e vt='coverflow' px='w3cf.xml' avi='cf' x='0' y='100' w='320' h='150'/></s>");
		HorizontalScrollViewWidget pager = pages.hScrollView;
		View flow = GlobalSettings.activeViews.get("cf").childView;
		// One page is one screen width in px.
		int page = UtilitiesClass.getWidth();
		assertEquals(3, pager.getNoPages());
		run(pages, "scrollx:y:", "320::0");
		waitFor(() -> pager.getScrollX() == page && flow.getScrollX() == page);
		assertEquals(1, pager.mActiveFeature);
		// Each step is an action, its parameters and the page it reaches; prevp from page 0 wraps
		// to page 2, and nextp from page 2 wraps to page 0.
		for (String[] step : new String[][] { { "scrollx:y:", "0::0", "0" }, { "prevp", "", "2" }, { "nextp", "", "0" }, { "nextp", "", "1" }, { "prevp", "", "0" }, { "gotop:", "1", "1" } }) {
			run(pages, step[0], step[1]);
			// Each poll draws so the smooth scroll advances.
			waitFor(() -> { draw(); return pager.getScrollX() == Integer.parseInt(step[2]) * page; });
			assertEquals(Integer.parseInt(step[2]), pager.mActiveFeature);
		}
		// no such page
		run(pages, "gotop:", "3");
		run(pages, "gotop:", "9");
		// There is no state to wait for when nothing changes, so a fixed pause gives the
		// out-of-range gotop: calls time to act before the checks show page 1 held.
		Thread.sleep(300);
		draw();
		assertEquals(asList(1, page), asList(pager.mActiveFeature, pager.getScrollX()));
	}

	// nested and answered screens of this type note when they stop
	public static class Counted extends WidgetViewController {
		static final ArrayList<String> stops = new ArrayList<String>();

		public Counted(MainActivity main, Intent intent) {
			super(main, intent);
		}

		@Override
		public void onStop() {
			stops.add(avi);
			super.onStop();
		}
	}

	// a snapshot of the view sent to the server, which answers a screen shown in the view's place (nt push or replace)
	GenericViewController navigate(GenericViewController from, String avi, String nt) throws Exception {
		// The served screen names Counted as its class and the given nt, with one label carrying
		// its avi.
		AppHarness.serve(avi + ".xml", "<s><cfg avi='" + avi + "' vt='WidgetScreenTest$Counted' nt='" + nt + "'/><e type='label' n='" + avi + "' x='0' y='0' w='50' h='20'/></s>");
		run(from, "snapto:", CoreGlobalSettings.getXUrl().replace("d.php", avi + ".xml"));
		// The answer stands in the place of the view that sent the snapshot, so it becomes bucket
		// child 1 once it is registered.
		waitFor(() -> GlobalSettings.activeViews.get(avi) != null && child(1) == GlobalSettings.activeViews.get(avi));
		return GlobalSettings.activeViews.get(avi);
	}

	@Test
	public void backstack() throws Exception {
		Counted.stops.clear();
		// The label carries back zone zone and the nested Counted view navz zone, so the nested
		// view's back button drives that label.
		show("<s><cfg/><e type='label' n='Title' bz='zone' x='0' y='0' w='100' h='20'/><e vt='WidgetScreenTest$Counted' px='w3inner.xml' avi='inner' navz='zone' x='0' y='40' w='320' h='200'/></s>");
		GenericViewController inner = GlobalSettings.activeViews.get("inner");
		// the label of the back zone fades in or out with the zone's back button, over half a second
		View title = child(0);
		ArrayList<Animation> fades = new ArrayList<Animation>();
		// Records the title's animation when the zone broadcast arrives.
		BroadcastReceiver zone = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				fades.add(title.getAnimation());
			}
		};
		LocalBroadcastManager.getInstance(main).registerReceiver(zone, new IntentFilter("primitiveEnableBackButtonZone"));
		GenericViewController p1 = navigate(inner, "p1", "push");
		// Unregistering here keeps later navigations from adding fades.
		LocalBroadcastManager.getInstance(main).unregisterReceiver(zone);
		assertEquals(500, fades.get(0).getDuration());
		GenericViewController p2 = navigate(p1, "p2", "push");
		// popt: to p1 stops only p2, which lay above it.
		run(p2, "popt:", "p1");
		waitFor(() -> child(1) == p1);
		assertEquals(asList("p2"), Counted.stops);
		GenericViewController p3 = navigate(p1, "p3", "push");
		// poptr returns to the root inner view, stopping p1 and then p3.
		run(p3, "poptr", null);
		waitFor(() -> child(1) == inner);
		assertEquals(asList("p2", "p1", "p3"), Counted.stops);

		// the answer to a view under the top one replaces it and the views above it
		GenericViewController q1 = navigate(inner, "q1", "push");
		navigate(q1, "q2", "push");
		// Answering q1 while q2 is on top replaces both, stopping q2 and then q1.
		GenericViewController r = navigate(q1, "r", "replace");
		assertEquals(asList("p2", "p1", "p3", "q2", "q1"), Counted.stops);
		run(r, "pop", null);
		// Popping r stops it, as the sixth entry, and brings inner back as the only nested view.
		waitFor(() -> child(1) == inner && Counted.stops.size() == 6);
		assertEquals(2, view.bucket.getChildCount());
		// a view pushed with a code of no transition (anim 3) stops when it is popped
		run(navigate(inner, "n", "push' anim='3"), "pop", null);
		waitFor(() -> Counted.stops.contains("n"));
	}
}
