/*
 * Drives the account screens against the stub service: the login form's own checks, then the
 * service's answers, the password reset and change screens, and backup and restore of favorites
 * and notes. Each test starts the stub and installs the guide first, then reaches LoginActivity
 * from the guide's backup menu item. loggedIn builds on login by submitting good credentials and
 * following on to BackupActivity. press ties each button to the alert it causes, so the tests can
 * read the messages in order.
 */
package com.zallania.northamerica;

import static com.zallania.northamerica.GuideSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	ActivityController<GuideActivity> guide;

	@Before
	public void openGuide() throws Exception {
		// The stub must be running, with the proxy pointed at it, before any screen calls the
		// service, so this comes before installing the guide.
		startStub();
		guide = installed();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Presses the button and waits for the alert that the screen shows, from the service or its checks. */
	static String press(Activity activity, int id) throws Exception {
		// The latest alert is remembered so that the wait below ends only on a new one; otherwise
		// two presses that give the same message would pass before the second answer arrives.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(id).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return dialogMessage();
	}

	Child<LoginActivity> login() {
		menu(guide.get(), R.id.backup);
		return open(guide, LoginActivity.class);
	}

	Child<BackupActivity> loggedIn() throws Exception {
		Child<LoginActivity> login = login();
		type(login.get(), R.id.email, "traveler@example.com");
		type(login.get(), R.id.password, "northstar");
		login.get().findViewById(R.id.button_login).performClick();
		// The reply arrives on a worker thread and json is set once it is read; the short idle
		// then lets the login screen start the backup screen that open picks up.
		waitFor(() -> login.get().json != null);
		idleFor(100);
		return open(login.controller, BackupActivity.class);
	}

	@Test
	public void loginChecksTheFormThenTheServiceAndOpensBackup() throws Exception {
		LoginActivity login = login().get();
		// "traveler" has no domain, so the form rejects it before any request; "nort" is four
		// letters and fails the length check next.
		type(login, R.id.email, "traveler");
		assertEquals("Please enter a valid email.", press(login, R.id.button_login));
		type(login, R.id.email, "traveler@example.com");
		type(login, R.id.password, "nort");
		assertEquals("Please enter a longer password.", press(login, R.id.button_login));
		type(login, R.id.password, "southstar");
		// "southstar" passes the form's checks but the stub refuses it, and the login button must
		// be usable again afterwards.
		assertEquals("That email and password combination is invalid.", press(login, R.id.button_login));
		assertTrue(login.findViewById(R.id.button_login).isEnabled());
		assertTrue(loggedIn().get().token.length() > 0);
	}

	@Test
	public void forgottenAndChangedPasswordsGoToTheService() throws Exception {
		Child<LoginActivity> login = login();
		login.get().findViewById(R.id.button_forgot).performClick();
		LoginForgotActivity forgot = open(login.controller, LoginForgotActivity.class).get();
		type(forgot, R.id.email_forgot, "traveler@example.com");
		assertTrue(press(forgot, R.id.button_getpw).startsWith("Your password has been sent to traveler@example.com."));
		login.get().findViewById(R.id.button_change).performClick();
		LoginChangeActivity change = open(login.controller, LoginChangeActivity.class).get();
		type(change, R.id.email_change, "traveler@example.com");
		// The old password is the wrong one at first, so the service's refusal is checked before
		// the accepted change.
		type(change, R.id.oldpw, "southstar");
		type(change, R.id.newpw, "northstar");
		assertEquals("That email and old password combination is invalid.", press(change, R.id.button_changepw));
		type(change, R.id.oldpw, "northstar");
		assertEquals("Your password has been updated.", press(change, R.id.button_changepw));
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(change.isFinishing());
	}

	@Test
	public void backupThenRestoreMergesWithTheDevice() throws Exception {
		tap(guide.get().browser, "file:///Toronto");
		tap(guide.get().browser, "favorite://#");
		BackupActivity backup = loggedIn().get();
		assertEquals("Backup has been completed.", press(backup, R.id.button_backup));
		// Toronto, page id 3, was starred above and is in the backup; the device list is then set
		// to "4" alone, and the restore keeps the device's entry and appends the backed-up one,
		// giving "4,3".
		backup.util.writeFile("favorties", "4");
		assertEquals("You data has been restored.", press(backup, R.id.button_restore)); // no notes in it
		assertEquals("4,3", backup.util.readFile("favorties"));
		backup.util.writeFile("notes2", "Ferry at 9[[[[[n]]]]]Coat");
		assertEquals("Backup has been completed.", press(backup, R.id.button_backup));
		// With the note now backed up, the device gets a different note; the restore keeps it
		// first, adds two [[[[[n]]]]] markers and then the backed-up note.
		backup.util.writeFile("notes2", "Old note");
		assertEquals("You data has been restored.", press(backup, R.id.button_restore));
		assertEquals("Old note[[[[[n]]]]][[[[[n]]]]]Ferry at 9[[[[[n]]]]]Coat", backup.util.readFile("notes2"));
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(backup.isFinishing());
	}
}
