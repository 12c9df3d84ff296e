/*
 * Tests of form data: text and image fields bound by gid and gkey, the image picker screen,
 * editing an image to upload or share it, and scanning. Each test launches the app, writes a
 * screen XML into the app's internal files folder and pushes a view controller built from it. It
 * then drives actions through AppHarness.run and answers, via the activity shadow, the activities
 * the app starts for a result. Saved values are read back with UtilitiesClass.dataForForm. gallery
 * installs a content provider and an input stream for one 200x100 PNG so picked URIs resolve.
 */
package com.minevel.GenericViews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aviary.android.feather.FeatherActivity;
import com.minevel.AppHarness;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.facebook.Request;
import com.facebook.Session;
import com.minevel.Utilities.UtilitiesClass;

import org.junit.Before;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {

	/**
	 * Six elements in bucket order: bound text fields name, city (dv Paris) and note (dv and res)
	 * at 0 to 2, a bound image at 3, and two unbound text fields at 4 and 5.
	 */
	static final String FORM = "<screen><cfg avi=\"form\" sca=\"alert:\"/>"
			+ "<e type=\"textfield\" x=\"10\" y=\"10\" w=\"200\" h=\"30\" gid=\"f\" gkey=\"name\"/>"
			+ "<e type=\"textfield\" x=\"10\" y=\"50\" w=\"200\" h=\"30\" gid=\"f\" gkey=\"city\" dv=\"Paris\"/>"
			+ "<e type=\"textfield\" x=\"10\" y=\"90\" w=\"200\" h=\"30\" gid=\"f\" gkey=\"note\" dv=\"-\" res=\"yes\"/>"
			+ "<e type=\"image\" x=\"10\" y=\"130\" w=\"100\" h=\"100\" gid=\"f\" gkey=\"photo\"/>"
			+ "<e type=\"textfield\" x=\"10\" y=\"240\" w=\"200\" h=\"30\"/><e type=\"textfield\" x=\"10\" y=\"280\" w=\"200\" h=\"30\" dv=\"Two\"/></screen>";

	MainActivity main;

	@Before
	public void launch() throws Exception {
		main = AppHarness.launch();
		// Drains result requests left over from launch so started() sees only this test's.
		while (shadowOf(main).getNextStartedActivityForResult() != null)
			;
	}

	// A gallery of one image: the MediaStore DATA column gives its path
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric makes the provider instance; gallery() sets it before any
		 * query can run.
		 */
		static File image;
		public boolean onCreate() { return true; }
		/**
		 * Ignores every query argument and always returns one row holding the image's path.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { image.getPath() });
			return cursor;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static final Uri PICKED = Uri.parse("content://gallery/1");

	void gallery() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// 200 wide and 100 high, so scaling to width 50 gives height 25, and to width 60 gives
		// height 30.
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Gallery.image = File.createTempFile("picked", ".png");
		Files.write(Gallery.image.toPath(), png.toByteArray());
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		// The picked URI opens as the same PNG bytes the file holds, whether the app reads the
		// stream or the path.
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(PICKED, () -> new ByteArrayInputStream(png.toByteArray()));
	}

	GenericViewController open(String type, String xml) throws Exception {
		// The path is joined by plain concatenation, so this relies on getIntFilesDir ending with
		// a separator.
		Files.write(new File(CoreGlobalSettings.getIntFilesDir() + "forms.xml").toPath(), xml.getBytes("UTF-8"));
		// The same file name every time, so opening again rereads whatever was written last.
		GenericViewController view = UtilitiesClass.getViewControllerOfType(main, type, new Intent().putExtra("paramXml", "forms.xml"));
		main.pushView(view);
		return view;
	}

	void run(GenericViewController view, String action, String params) {
		AppHarness.run(view, "a", action, "pr", params);
	}

	ShadowActivity.IntentForResult started() throws Exception {
		// Polls because the request may only come after looper work.
		AppHarness.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		return shadowOf(main).getNextStartedActivityForResult();
	}

	void answer(ShadowActivity.IntentForResult request, int code, Intent data) {
		// Delivers the result to MainActivity's onActivityResult for that intent.
		shadowOf(main).receiveResult(request.intent, code, data);
	}

	// The app's editor request runs the editor stand-in, whose result goes back to the app
	ShadowActivity.IntentForResult editor() throws Exception {
		ShadowActivity.IntentForResult request = started();
		assertEquals(FeatherActivity.class.getName(), request.intent.getComponent().getClassName());
		// The editor activity is only created; the result it sets in onCreate is passed back as
		// the app's answer.
		ShadowActivity feather = shadowOf(Robolectric.buildActivity(FeatherActivity.class, request.intent).create().get());
		answer(request, feather.getResultCode(), feather.getResultIntent());
		return request;
	}

	static Bitmap bitmap(Object bytes) {
		// Expects the byte[] of an encoded image, which is what dataForForm holds for image keys.
		return BitmapFactory.decodeByteArray((byte[]) bytes, 0, ((byte[]) bytes).length);
	}

	// The height of the image a view shows, 0 for none
	static int shown(ImageView view) {
		Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
		return bitmap != null ? bitmap.getHeight() : 0;
	}

	@Test
	public void textFieldsKeepTheirValuesPerGid() throws Exception {
		WidgetViewController form = (WidgetViewController) open("widget", FORM);
		// Child 1 is the city field, showing its dv.
		assertEquals("Paris", ((EditText) form.bucket.getChildAt(1)).getText().toString());
		for (int i = 0; i < 3; i++)
			((EditText) form.bucket.getChildAt(i)).setText("v" + i);
		// unbound fields keep nothing
		((EditText) form.bucket.getChildAt(4)).setText("One");
		// The value is stored while typing, before the screen closes.
		assertEquals("v0", UtilitiesClass.dataForForm("f").get("name"));
		main.popView();

		// Reopening fills bound fields from the gid's saved values.
		form = (WidgetViewController) open("widget", FORM);
		assertEquals("v0", ((EditText) form.bucket.getChildAt(0)).getText().toString());
		assertEquals("v1", ((EditText) form.bucket.getChildAt(1)).getText().toString());
		// note shows its dv "-" again although "v2" was typed into it; it is the field with
		// res="yes".
		assertEquals("-", ((EditText) form.bucket.getChildAt(2)).getText().toString());
		// Unbound fields start empty again or show their own dv.
		assertEquals("", ((EditText) form.bucket.getChildAt(4)).getText().toString());
		assertEquals("Two", ((EditText) form.bucket.getChildAt(5)).getText().toString());
	}

	@Test
	public void pickedAndCapturedImagesAreSavedAndShownCancelSavesNothing() throws Exception {
		gallery();
		WidgetViewController form = (WidgetViewController) open("widget", FORM);
		ImageView photo = (ImageView) form.bucket.getChildAt(3);
		// Params are gid::key::width; the 200x100 pick scaled to width 50 is stored 50 wide and
		// shown 25 high.
		run(form, "pickimage:", "f::photo::50");
		answer(started(), Activity.RESULT_OK, new Intent().setData(PICKED));
		assertEquals(50, bitmap(UtilitiesClass.dataForForm("f").get("photo")).getWidth());
		AppHarness.waitFor(() -> shown(photo) == 25);

		// The 80x40 capture scaled to width 40 is shown 20 high.
		run(form, "captureimage:", "f::photo::40");
		answer(started(), Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888)));
		AppHarness.waitFor(() -> shown(photo) == 20);

		// A cancelled pick stores nothing under other and clears the picker settings.
		run(form, "pickimage:", "f::other::50");
		answer(started(), Activity.RESULT_CANCELED, null);
		assertNull(GlobalSettings.imagePickerControllerSettings);
		assertNull(UtilitiesClass.dataForForm("f").get("other"));
	}

	@Test
	public void imagePickerCellsSaveThroughGalleryEditorAndCamera() throws Exception {
		gallery();
		// Three cells: a has ir 60 and an alert action, b has ie, soi, irw 30, irh 20 and two
		// filters, and c has cam, soi and ir 40.
		GenericViewController picker = open("imagepicker", "<screen><cfg avi=\"pick\"/>"
				+ "<e gid=\"p\" key=\"a\" ir=\"60\" a=\"alert:\" pr=\"Saved\"/>"
				+ "<e gid=\"p\" key=\"b\" ie=\"yes\" soi=\"yes\" irw=\"30\" irh=\"20\" filters=\"crop::draw\"/>"
				+ "<e gid=\"p\" key=\"c\" cam=\"yes\" soi=\"yes\" ir=\"40\"/></screen>");
		GridView grid = (GridView) picker.childView;
		AppHarness.waitFor(() -> grid.getChildCount() == 3);

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		answer(started(), Activity.RESULT_OK, new Intent().setData(PICKED));
		AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// With ir 60 the 200x100 pick becomes 60x30, so the first cell's image is 30 high.
		AppHarness.waitFor(() -> shown((ImageView) ((LinearLayout) grid.getChildAt(0)).getChildAt(0)) == 30);

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		answer(started(), Activity.RESULT_OK, new Intent().setData(PICKED));
		// filters split on "::" become the editor request's tools-list extra.
		assertArrayEquals(new String[] { "crop", "draw" }, editor().intent.getStringArrayExtra("tools-list"));
		HashMap<String, Object> saved = UtilitiesClass.dataForForm("p");
		// b is stored at width 30 from irw, while b-original keeps the full 200-wide pick.
		assertEquals(30, bitmap(saved.get("b")).getWidth());
		assertEquals(200, bitmap(saved.get("b-original")).getWidth());

		grid.performItemClick(grid.getChildAt(2), 2, 2);
		ShadowActivity.IntentForResult camera = started();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		answer(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888)));
		// The 80x40 capture at ir 40 is stored 20 high.
		assertEquals(20, bitmap(UtilitiesClass.dataForForm("p").get("c")).getHeight());
	}

	@Test
	public void editAndSendPostsTheEditedImageAndShowsTheAnswer() throws Exception {
		// The server answers act=edited with this screen, whose avi is sent.
		AppHarness.serve("xaction/edited.xml", "<screen><cfg avi=\"sent\"/></screen>");
		GenericViewController form = open("widget", FORM);
		// Three "::"-separated params: the asset to edit, the URL to post it to, and a message.
		run(form, "editsend:", "logo.png::" + CoreGlobalSettings.getXUrl() + "?act=edited::Sending");
		editor();
		AppHarness.waitFor(() -> GlobalSettings.activeViews.get("sent") != null);
		// The answer screen must be on top of MainActivity's view stack.
		assertEquals(GlobalSettings.activeViews.get("sent"), main.viewStack.get(main.viewStack.size() - 1));
		// The server's log names the stored upload after image=@.
		Matcher upload = Pattern.compile("POST act=edited image=@(\\S+)").matcher(AppHarness.log());
		assertTrue(upload.find());
		Bitmap logo = BitmapFactory.decodeStream(main.getAssets().open("logo.png"));
		// Only the width is compared: the uploaded file matches the asset as it came back through
		// the editor.
		assertEquals(logo.getWidth(), BitmapFactory.decodeFile(new File(AppHarness.DATA, "uploads/" + upload.group(1)).getPath()).getWidth());
	}

	@Test
	public void editAndShareReachesTheUserManagersShare() throws Exception {
		// Clears the active session and sets the user the Session class hands out.
		Session.setActiveSession(null);
		Session.setStandInUser(new JSONObject("{\"id\":\"7\",\"first_name\":\"Ann\"}"));
		// Empties the recorded posts so the first one is this test's share.
		Request.posts.clear();
		run(open("widget", FORM), "editshare:", "logo.png::fid");
		editor();
		AppHarness.waitFor(() -> !Request.posts.isEmpty());
		// The shared picture is the editor's temporary file.
		assertEquals("aviarytemp.tmp", Request.posts.get(0).properties.optString("picture"));
		// Cleared so later tests get no user.
		Session.setStandInUser(null);
	}

	@Test
	public void scanResultRunsTheScreensAction() throws Exception {
		// scan takes no params.
		run(open("widget", FORM), "scan", null);
		ShadowActivity.IntentForResult scan = started();
		// The scan request is started with request code 0.
		assertEquals(0, scan.requestCode);
		// The scanned text is handed to the screen's sca action, alert:, which shows it in a
		// dialog.
		answer(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ABC-123"));
		AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("ABC-123", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
