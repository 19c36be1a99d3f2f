package com.zallania.northamerica;

import static com.zallania.northamerica.GuideSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the stub service up, the expansion file where Google Play puts it, the app
 * launched from its launcher intent through the first-run unzip, and the text of the page it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		startStub();
		String html = page(installed().get());
		String text = html.replaceAll("(?s)<style.*?</style>", "").replaceAll("</(div|p|h1)>", "\n").replaceAll("<[^>]*>", "")
				.replaceAll("\n\\s*\n+", "\n").trim();
		System.out.println(text);
	}
}
