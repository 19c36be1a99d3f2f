package com.zallania.northamerica;

import static com.zallania.northamerica.GuideSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	@Test
	public void startWithNothingInstalledSaysSoAndOkCloses() {
		GuideActivity guide = launcher().setup().get();
		assertTrue(dialogMessage().startsWith("The data did not fully download."));
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void firstRunUnzipsTheExpansionAndShowsTheHomePage() throws Exception {
		ActivityController<GuideActivity> guide = installed();
		String html = page(guide.get());
		assertTrue(html.contains("<h1>North America</h1>"));
		assertTrue(html.contains("World Travel Guide"));
		assertTrue(html.contains("class='credit'"));
		assertTrue(html.contains("rate://#"));
		assertTrue(html.contains("body{font-size:16pt;}"));
		assertTrue(html.contains("../shared/star_off.png"));
	}
}
