/*
 * Checks local content sources that fill a widget screen: favourites, resource files filtered by
 * extension, a user profile from served XML, and downloads of files with thumbnails. Each test
 * writes screen XML into the files dir, pushes it on MainActivity and sends actions through
 * AppHarness.run. Content arrives asynchronously, so tests wait until the screen with avi lc is
 * registered in GlobalSettings.activeViews and has elements. ROW is the template repeated once per
 * item, with its bracketed fields filled from that item.
 */
package com.minevel.LocalContentSources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.minevel.AppHarness;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.WidgetPrimitives.LabelPrimitive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LocalContentTest {

	/**
	 * Row k is placed at y k*40 by script, and takes n and i from the item's fields.
	 */
	private static final String ROW = "<e type=\"label\" x=\"0\" y=\"javascript:[k]*40\" w=\"320\" h=\"40\" n=\"[n]\" i=\"[i]\"/>";
	private MainActivity main;
	private String files;

	@Before
	public void launch() throws Exception {
		// Each test starts a fresh activity, and the files dir is read after launch.
		main = AppHarness.launch();
		files = CoreGlobalSettings.getIntFilesDir();
	}

	private void write(String name, String content) throws Exception {
		// Parent folders are created so names such as docs/a.pdf can be written.
		new File(files + name).getParentFile().mkdirs();
		Files.write(new File(files + name).toPath(), content.getBytes("UTF-8"));
	}

	// Pushes a screen written to the files dir
	private WidgetViewController open(String cfg, String templates) throws Exception {
		write("lc.xml", "<s><cfg avi=\"lc\" " + cfg + "/>" + templates + "</s>");
		main.pushView(UtilitiesClass.getViewControllerOfType(main, "widget", new Intent().putExtra("paramXml", "lc.xml")));
		// The screen may not hold its content yet, so tests that read elements call shown or wait
		// themselves.
		return (WidgetViewController) GlobalSettings.activeViews.get("lc");
	}

	// The screen lc once its local content is there
	private WidgetViewController shown() throws Exception {
		AppHarness.waitFor(() -> GlobalSettings.activeViews.get("lc") != null && GlobalSettings.activeViews.get("lc").elements.size() > 0);
		return (WidgetViewController) GlobalSettings.activeViews.get("lc");
	}

	private void run(GenericViewController view, String name, String params) {
		AppHarness.run(view, "a", name, "pr", params);
	}

	@Test
	public void favouriteAddedIsListedUnderItsCategory() throws Exception {
		// The favourites action shows the screen named under alfvpx, here lc.xml.
		GlobalSettings.shareParams.put("alfvpx", "lc.xml");
		write("hdr.xml", "<s><cfg avi=\"hdr\"/><e type=\"label\" x=\"0\" y=\"0\" w=\"320\" h=\"40\" n=\"News\"/></s>");
		// The catheader_news element is the header for category news and loads hdr.xml as a nested
		// widget; ROW lays out the items.
		write("lc.xml", "<s><cfg avi=\"lc\" lcs=\"favourites\" lcsp=\"news\"/><e type=\"catheader_news\" vt=\"widget\" px=\"hdr.xml\" x=\"0\" y=\"0\" w=\"320\" h=\"40\"/>" + ROW + "</s>");
		run(main.viewStack.get(0), "afav:", "news::42::::label::n=Story 42");
		// The favourite is stored in shared preferences under appc_favsnews, and listing starts
		// only once it is there.
		AppHarness.waitFor(() -> ACoreServices.getFromSharedPreferences("appc_favsnews", null) != null);
		run(main.viewStack.get(0), "sfavourites", "");
		WidgetViewController favourites = shown();

		assertEquals("hdr.xml", favourites.elements.get(0).get("px"));
		assertTrue(favourites.bucket.getChildAt(0) instanceof WidgetViewController);
		assertEquals("Story 42", favourites.elements.get(1).get("n"));
		// The item sits one row down, at 40, below the header.
		assertEquals(40, ((LabelPrimitive) favourites.bucket.getChildAt(1)).y);
	}

	@Test
	public void resourcesListFilteredFilesWithThumbnailsInScriptPlacedRows() throws Exception {
		// Only pdf and txt files are listed, so a.pdf and b.txt make two rows, while the _THUMB
		// and png files are left out.
		for (String name : new String[] { "a.pdf", "a.pdf_THUMB", "b.txt", "c.png" })
			write("docs/" + name, name);
		open("lcs=\"resources\" lcsp=\"docs::pdf::txt\"", ROW);
		WidgetViewController screen = shown();

		assertEquals(2, screen.bucket.getChildCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(i * 40, ((LabelPrimitive) screen.bucket.getChildAt(i)).y);
			HashMap<String, Object> row = screen.elements.get(i);
			// Only a.pdf has a name_THUMB file beside it, so only its row gets an image, and b's
			// stays null.
			assertEquals(row.get("n").equals("a") ? files + "docs/a.pdf_THUMB" : null, row.get("i"));
		}
	}

	@Test
	public void userProfileScreenShowsServersProfile() throws Exception {
		AppHarness.serve("xml/user/42", "<u><cfg usrn=\"Ann Lee\" usri=\"ann.png\" fid=\"https://dolphin.example/ann\"/><e n=\"Swam 5 km\"/><e n=\"Liked Reef\"/></u>");
		// dyn:42 makes the source fetch xml/user/42 from the served content.
		open("lcs=\"user\" lcsp=\"dyn:42\"", ROW);
		WidgetViewController screen = shown();

		// The profile gives the user, each activity, and then a link element built from the fid
		// value.
		String[] names = { "Ann Lee", "Swam 5 km", "Liked Reef", "User Facebook profile" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], screen.elements.get(i).get("n"));
		assertEquals("ann.png", screen.elements.get(0).get("i"));
	}

	@Test
	public void userProfileTheServerLacksIsEmpty() throws Exception {
		// Nothing is served for 404, so the screen gets one element with no text and stays on the
		// stack above the root.
		WidgetViewController screen = open("lcs=\"user\" lcsp=\"dyn:404\"", ROW);
		AppHarness.waitFor(() -> screen.elements.size() == 1);

		assertEquals(null, screen.elements.get(0).get("n"));
		assertEquals(screen, main.viewStack.get(1));
	}

	// The user element and the activities each get their own section (utilities.md 9 A5)
	@Test
	public void userProfileSectionsCountTheirElements() throws Exception {
		AppHarness.serve("xml/user/43", "<u><cfg usrn=\"Bo\"/><e n=\"a\"/><e n=\"b\"/></u>");
		final ArrayList<ArrayList<HashMap<String, Object>>> got = new ArrayList<ArrayList<HashMap<String, Object>>>();
		// The source is called directly, with a delegate that captures the sections it hands back.
		LCSUserProfile profile = new LCSUserProfile();
		profile.delegate = new GenericViewController(main) {
			public void setElementsAndContinue(ArrayList<HashMap<String, Object>> elements, ArrayList<HashMap<String, Object>> sections) {
				got.add(sections);
			}
		};
		profile.source = "user";
		profile.params = "43";
		profile.retrieve();

		// The user element and the activities are separate sections, and their counts arrive as
		// strings.
		assertEquals(2, got.get(0).size());
		assertEquals("1", got.get(0).get(0).get("elementsCount"));
		assertEquals("2", got.get(0).get(1).get("elementsCount"));
	}

	@Test
	public void downloadWritesFilesAndThumbnailsRefusesDotDotAndReloads() throws Exception {
		for (String name : new String[] { "a.pdf", "a.png", "b.txt", "b.png" })
			AppHarness.serve("dl/" + name, name);
		String url = CoreGlobalSettings.getXUrl() + "?type=xaction&act=getfile&path=dl/";
		WidgetViewController screen = open("lcs=\"resources\" lcsp=\"docs::pdf::txt\"", ROW);
		// Parameters come in groups of four: file url, folder, file name and thumbnail url; the
		// third group's name climbs out of docs with ../.. and must not be written.
		run(screen, "dlres:", url + "a.pdf::docs::a.pdf::" + url + "a.png::" + url + "b.txt::docs::b.txt::" + url + "b.png::" + url + "a.pdf::docs::../../x.pdf::");
		// After downloading, the list reloads to show a.pdf and b.txt.
		AppHarness.waitFor(() -> screen.elements.size() == 2);

		// Each thumbnail is saved beside its file under the file name plus _THUMB.
		assertEquals("b.png", new String(Files.readAllBytes(new File(files + "docs/b.txt_THUMB").toPath())));
		assertEquals("a.pdf", new String(Files.readAllBytes(new File(files + "docs/a.pdf").toPath())));
		assertTrue(new File(files + "docs/a.pdf_THUMB").isFile());
		assertFalse(new File(files + "../x.pdf").exists());
	}

	@Test
	public void downloadedDocumentOpensInTheSystemViewer() throws Exception {
		AppHarness.serve("dl/r.pdf", "%PDF");
		AppHarness.serve("dl/r.png", "thumb");
		String url = CoreGlobalSettings.getXUrl() + "?type=xaction&act=getfile&path=dl/r.";
		// dldoc: takes file url, folder, name and thumbnail url, then starts a viewer for the
		// saved file.
		run(main.viewStack.get(0), "dldoc:", url + "pdf::docs::r.pdf::" + url + "png");
		AppHarness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent view = shadowOf(main).getNextStartedActivity();

		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertEquals("application/pdf", view.getType());
		// The viewer gets a content URI with read permission granted, and reading it through the
		// resolver returns the downloaded bytes.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = main.getContentResolver().openInputStream(view.getData())) {
			assertEquals("%PDF", new String(in.readAllBytes()));
		}
	}
}
