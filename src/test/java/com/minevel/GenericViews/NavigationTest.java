package com.minevel.GenericViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.LinearLayout;

import com.minevel.AppHarness;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Test
	public void snapshotsAndServerScreens() throws Exception {
		MainActivity main = AppHarness.launch();
		Files.write(new File(CoreGlobalSettings.getIntFilesDir() + "outer.xml").toPath(), ("<s><cfg avi='outer'/><e vt='widget' px='inner.xml' avi='inner' nav='yes' x='0' y='0' w='320' h='200'/>"
				+ "<e vt='camera' px='inner.xml' avi='cam' x='0' y='300' w='50' h='50'/></s>").getBytes());
		Files.write(new File(CoreGlobalSettings.getIntFilesDir() + "inner.xml").toPath(), "<s><cfg title='Inner'/><e type='label' x='0' y='0' w='50' h='20' n='Inner'/></s>".getBytes());
		WidgetViewController outer = (WidgetViewController) UtilitiesClass.getViewControllerOfType(main, "widget", new Intent().putExtra("paramXml", "outer.xml"));
		main.pushView(outer);

		// a photo of the screen goes to Pictures (through the camera view, which has no camera here)
		AppHarness.run(outer, "a", "snap:", "pr", "Saved!");
		AppHarness.waitFor(() -> "Saved!".equals(ShadowToast.getTextOfLatestToast()));
		File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
		assertTrue(pictures.list()[0].endsWith(".png"));

		// sent to the server, whose answer is shown in the widget's backstack
		AppHarness.serve("answer.xml", "<s><cfg avi='answer'/><e type='label' x='0' y='0' w='50' h='20' n='Answer'/></s>");
		GenericViewController inner = GlobalSettings.activeViews.get("inner");
		AppHarness.run(inner, "a", "snapto:", "pr", CoreGlobalSettings.getXUrl().replace("d.php", "answer.xml"));
		AppHarness.waitFor(() -> GlobalSettings.activeViews.get("answer") != null && outer.bucket.indexOfChild(GlobalSettings.activeViews.get("answer")) == 0);
		assertTrue(AppHarness.log().contains("POST /answer.xml image=@"));
		GenericViewController answer = GlobalSettings.activeViews.get("answer");
		// its back button, titled after the screen below, pops it
		LinearLayout bar = (LinearLayout) answer.navigationBarLayout;
		bar.getChildAt(0).performClick();
		AppHarness.waitFor(() -> outer.bucket.indexOfChild(inner) == 0 && inner.activeView);
		assertEquals(null, GlobalSettings.activeViews.get("answer"));

		// at top level the answer goes on the activity's stack, and back returns
		AppHarness.run(outer, "a", "snapto:", "pr", CoreGlobalSettings.getXUrl().replace("d.php", "answer.xml"));
		AppHarness.waitFor(() -> main.viewStack.size() == 3);
		main.onBackPressed();
		assertEquals(outer, main.viewStack.get(1));
		assertTrue(outer.activeView);
	}
}
