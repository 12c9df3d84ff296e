package com.minevel.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minevel.AppHarness;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.WidgetPrimitives.ImagePrimitive;
import com.minevel.WidgetPrimitives.LabelPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensHomeScreenAndSplashFades() throws Exception {
		MainActivity main = AppHarness.launch();
		WidgetViewController home = (WidgetViewController) main.viewStack.get(0);
		AppHarness.waitFor(() -> main.holder.getChildCount() == 1 && AppHarness.log().contains("act=launchdone"));

		assertEquals(home, GlobalSettings.activeViews.get("home"));
		assertTrue(home.activeView);
		assertTrue(home.bucket.getChildAt(0) instanceof LabelPrimitive);
		assertTrue(home.bucket.getChildAt(1) instanceof ImagePrimitive);
	}
}
