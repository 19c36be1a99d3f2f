/*
 * Asks the server to email a forgotten password for the entered address. getClick checks the email
 * format, then calls the forgot-password API on a worker thread through UtilHelper.getHttpJson. It
 * posts the outcome to the UI thread as an alert. On success the alert's OK button closes the
 * screen; on failure it only dismisses the dialog.
 */
package com.zallania.northamerica;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallania.helper.UtilHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginForgotActivity extends Activity {

	UtilHelper util;
	Button button;
	TextView email;
	/**
	 * Set by showAlert and read by the OK listener; true only after the server reports success.
	 */
	Boolean doFinish;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot);
		util = new UtilHelper(this);
		button = (Button)findViewById(R.id.button_getpw);
		email = (TextView)findViewById(R.id.email_forgot);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setLogo(R.drawable.logo);
		return super.onCreateOptionsMenu(menu);
	}
	
	public void getClick(View view) {
		setButtons(false);
		final String emailStr = email.getText().toString();
		// Only checks that "@" and "." appear somewhere in the address.
		if (emailStr.indexOf("@") == -1 || emailStr.indexOf(".") == -1) {
			showAlert("Please enter a valid email.", false);
		} else {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						String apiUrl = "http://www.guideapps.example/cityguide/api/forgotpw.php?email=" + URLEncoder.encode(emailStr, "utf-8");
						JSONObject json = util.getHttpJson(apiUrl);
						// success must equal 1; any other reply shows the fixed error text below,
						// not the server's message.
						if (json != null && json.getInt("success") == 1) {
							runOnUiThread(new Runnable() {
								public void run() {
									// The message echoes the address exactly as typed.
									showAlert("Your password has been sent to " + emailStr + ". Please check your spam or junk folders.", true);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									showAlert("There was an error sending your password. Please try again.", false);
								}
							});
						}
					} catch (Exception e) {
						Log.v("debug", e.toString());
						runOnUiThread(new Runnable() {
							public void run() {
								showAlert("There was an error sending your password. Please try again.", false);
							}
						});
					}
				}
			});
			thread.start();
		}
	}

	public void showAlert(String message, Boolean fin) {
		doFinish = fin;
		// Enabling the button again lets the user retry after dismissing the alert.
		setButtons(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			      if (doFinish) { finish(); } else { dialog.cancel(); }
			}
		});
		builder.show();
	}
	
	public void setButtons(Boolean enabled) {
		button.setEnabled(enabled);
	}
	
}
