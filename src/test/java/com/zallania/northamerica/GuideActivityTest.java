package com.zallania.northamerica;

import static com.zallania.northamerica.GuideSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	@Test
	public void startWithNothingInstalledSaysSoAndOkCloses() {
		// No expansion file is placed, so the guide has nothing to show and says the data is
		// incomplete; the negative button closes it.
		GuideActivity guide = launcher().setup().get();
		assertTrue(dialogMessage().startsWith("The data did not fully download."));
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void firstRunUnzipsTheExpansionAndShowsTheHomePage() throws Exception {
		String html = page(installed().get());
		assertTrue(html.contains("<h1>North America</h1>"));
		assertTrue(html.contains("World Travel Guide"));
		assertTrue(html.contains("class='credit'"));
		assertTrue(html.contains("rate://#"));
		assertTrue(html.contains("body{font-size:16pt;}"));
		assertTrue(html.contains("../shared/star_off.png"));
	}

	@Test
	public void linksOpenPagesAndBackWalksTheHistoryToTheExitQuestion() throws Exception {
		GuideActivity guide = installed().get();
		tap(guide.browser, "file:///Toronto");
		assertTrue(page(guide).contains("<h1>Toronto</h1>"));
		// Opening Toronto stores its page id, 3, and sets the screen's latitude from the page's
		// place.
		assertEquals(3, guide.getSharedPreferences(GuideActivity.PREFS, 0).getInt("pageid", 0));
		assertEquals(43.6532, guide.lat, 0.0001);
		// A missing page shows a not-found message but is not added to the history: back from
		// Mexico City lands straight on Toronto.
		tap(guide.browser, "file:///Atlantis");
		assertTrue(page(guide).contains("That page cannot be found."));
		tap(guide.browser, "file:///Mexico_City");
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(page(guide).contains("<h1>Toronto</h1>"));
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(page(guide).contains("<h1>North America</h1>"));
		// With only the home page left, back asks before leaving instead of going further.
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("Do you want to exit this app?", dialogMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void homeClearsTheHistoryAndReloadRedrawsThePage() throws Exception {
		GuideActivity guide = installed().get();
		tap(guide.browser, "file:///Toronto");
		tap(guide.browser, "file:///New_York_City");
		menu(guide, R.id.reload);
		assertTrue(page(guide).contains("<h1>New York City</h1>"));
		// Reload redraws without adding an entry: home, Toronto and New York City make three.
		assertEquals(3, guide.history.size());
		menu(guide, android.R.id.home);
		assertTrue(page(guide).contains("<h1>North America</h1>"));
		assertEquals(1, guide.history.size());
	}

	@Test
	public void historyKeepsTheLatestHundredPages() throws Exception {
		GuideActivity guide = installed().get();
		// The 120 loads alternate between two pages, the last (i = 119) being Mexico City; only
		// the newest 100 stay.
		for (int i = 0; i < 120; i++) {
			guide.loadFile(i % 2 == 0 ? "Toronto" : "Mexico_City", true);
		}
		assertEquals(100, guide.history.size());
		assertEquals("Mexico_City", guide.history.get(99));
	}

	@Test
	public void outsideLinksAskThenOpenTheStoreOrTheWeb() throws Exception {
		GuideActivity guide = installed().get();
		// Each outside link asks first, and the intent is started only after the positive button.
		tap(guide.browser, "rate://#");
		assertEquals("Do you want to exit this app and open that link?", dialogMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(guide).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.zallania.northamerica", store.getDataString());
		tap(guide.browser, "worldguide://#");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.zallania.worldguide", shadowOf(guide).getNextStartedActivity().getDataString());
		// A plain web link asks the same question; the negative button starts nothing.
		tap(guide.browser, "http://example.org/");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(guide).getNextStartedActivity());
	}

	@Test
	public void aNoteWrittenOnTheNotesScreenShowsOnThePage() throws Exception {
		ActivityController<GuideActivity> guide = installed();
		tap(guide.get().browser, "file:///New_York_City");
		menu(guide.get(), R.id.notes);
		Child<NoteActivity> notes = open(guide, NoteActivity.class);
		((EditText) notes.get().findViewById(R.id.notestext)).append("Ferry at 9\nBring a coat ");
		// The note is left through the screen's back key, then the guide comes to the front and
		// redraws.
		notes.get().onBackPressed();
		notes.back();
		assertTrue(page(guide.get()).contains("<h1>New York City</h1><div class='usernote'>Ferry at 9<br/>\nBring a coat</div>"));
	}

	@Test
	public void aNoteGoesAtTheNoteMarkerAndTheBottomLinkAtItsMarkerEveryTwelfthHomeView() throws Exception {
		GuideActivity guide = installed().get();
		// notes3 holds the note for Toronto, page id 3; its markup must show escaped on the page.
		guide.util.writeFile("notes3", "Go <up> the tower");
		guide.loadFile("Toronto", true);
		String html = page(guide);
		assertTrue(html.contains("<h1>Toronto</h1>\n<p><img"));
		assertTrue(html.contains("<div class='usernote'>Go &lt;up&gt; the tower</div>"));
		assertTrue(html.indexOf("rate://") > html.indexOf("class='credit'"));
		// At 11 home views the next home load is the twelfth, which moves the rate link above the
		// credit; on other loads it follows the credit.
		guide.getSharedPreferences(GuideActivity.PREFS, 0).edit().putInt("homeviews", 11).commit();
		guide.loadFile("", true);
		html = page(guide);
		assertTrue(html.indexOf("rate://") < html.indexOf("class='credit'"));
	}

	@Test
	public void settingsFontSizeRedrawsTheGuide() throws Exception {
		ActivityController<GuideActivity> guide = installed();
		menu(guide.get(), R.id.settings);
		Child<Settings> settings = open(guide, Settings.class);
		((ListPreference) settings.get().findPreference("fontsize")).setValue("22");
		settings.get().finish();
		settings.back();
		assertTrue(page(guide.get()).contains("body{font-size:22pt;}"));
	}

	@Test
	public void helpShowsTheHelpPageInTheTemplate() throws Exception {
		ActivityController<GuideActivity> guide = installed();
		menu(guide.get(), R.id.help);
		HelpActivity help = open(guide, HelpActivity.class).get();
		String html = shadowOf(help.browser).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h1>Help</h1>"));
		assertTrue(html.contains("favorite://#"));
		// The help text fills the template's content marker, which must not be left in the page.
		assertFalse(html.contains("[[[CONTENT]]]"));
	}
}
