/*
 * Signs the user in with an email and password, then opens the backup screen. loginClick checks
 * the input and runs the login request on a worker thread through UtilHelper.getHttpJson. The
 * reply is kept in the json field, and on success showBackup, on the UI thread, reads userid and
 * token from it to start BackupActivity. Every failure goes through showAlert, which enables the
 * buttons again. The forgot and change buttons open their own screens, and returning from the
 * backup screen closes this one.
 */
package com.zallania.northamerica;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallania.helper.UtilHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	UtilHelper util;

	Button loginButton;
	Button forgotButton;
	Button changeButton;
	
	TextView email;
	TextView password;
	
	/**
	 * Request codes; only ACTIVITY_BACKUP is checked in onActivityResult, so coming back from the
	 * forgot or change screen leaves this screen open.
	 */
	public static int ACTIVITY_FORGOT = 0;
	public static int ACTIVITY_CHANGE = 1;
	public static int ACTIVITY_BACKUP = 2;
	
	/**
	 * Written by the worker thread and read later by showBackup on the UI thread; holds the last
	 * login reply.
	 */
	JSONObject json;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		util = new UtilHelper(this);

		loginButton = (Button) findViewById(R.id.button_login);
		forgotButton = (Button) findViewById(R.id.button_forgot);
		changeButton = (Button) findViewById(R.id.button_change);
		email = (TextView) findViewById(R.id.email);
		password = (TextView) findViewById(R.id.password);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setLogo(R.drawable.logo);
		return super.onCreateOptionsMenu(menu);
	}

	public void loginClick(View view) {
		// Buttons are disabled first so repeated taps cannot start a second request; showAlert
		// enables them again, while on success they stay disabled until the screen closes.
		setButtons(false);
		final String emailStr = email.getText().toString();
		final String passStr = password.getText().toString();
		// Only checks that "@" and "." appear somewhere, so "a.b@c" passes.
		if (emailStr.indexOf("@") == -1 || emailStr.indexOf(".") == -1) {
			showAlert("Please enter a valid email.");
		} else if (passStr.length() < 5) {
			showAlert("Please enter a longer password.");
		} else {
			// The network call runs off the main thread, and each outcome is posted back with
			// runOnUiThread because dialogs must be shown on the UI thread.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						String apiUrl = "http://www.guideapps.example/cityguide/api/login.php?email=" + URLEncoder.encode(emailStr, "utf-8") + "&password=" + URLEncoder.encode(passStr, "utf-8");
						json = util.getHttpJson(apiUrl);
						// success must be exactly 1; any other value shows the server's "message"
						// text.
						if (json != null && json.getInt("success") == 1) {
							runOnUiThread(new Runnable() {
								public void run() {
									showBackup();
								}
							});
						} else {
							final String msg = json.getString("message"); 
							runOnUiThread(new Runnable() {
								public void run() {
									showAlert(msg);
								}
							});
						}
					} catch (Exception e) {
						Log.v("debug", e.toString());
						runOnUiThread(new Runnable() {
							public void run() {
								showAlert("That email and passowrd combination is invalid. Please try again.");
							}
						});
					}
				}
			});
			thread.start();
		}
	}
	
	public void forgotClick(View view) {
		Intent forgotIntent = new Intent(this, LoginForgotActivity.class);
		startActivityForResult(forgotIntent, ACTIVITY_FORGOT);
	}
	
	public void changeClick(View view) {
		Intent changeIntent = new Intent(this, LoginChangeActivity.class);
		startActivityForResult(changeIntent, ACTIVITY_CHANGE);
	}
	
	public void showBackup() {
		try {
			Intent backupIntent = new Intent(this, BackupActivity.class);
			Bundle backupBundle = new Bundle();
			// Both userid and token must be present; a missing key throws a JSONException, caught
			// below.
			backupBundle.putInt("userid", json.getInt("userid"));
			backupBundle.putString("token", json.getString("token"));
			backupIntent.putExtras(backupBundle);
			startActivityForResult(backupIntent, ACTIVITY_BACKUP);
		} catch (Exception e) {
			Log.v("debug", e.toString());
			showAlert("The app has encountered an error. Please try again.");
		}
	}

	public void showAlert(String message) {
		// Enabling the buttons before the dialog lets the user retry after dismissing it.
		setButtons(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			      dialog.cancel();
			}
		});
		builder.show();
	}

	public void setButtons(Boolean enabled) {
		loginButton.setEnabled(enabled);
		forgotButton.setEnabled(enabled);
		changeButton.setEnabled(enabled);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the backup screen closes the login screen.
		if (requestCode == ACTIVITY_BACKUP) {
			finish();
		}
	}
	
}
