/*
 * Shows the sign-in form and, on a click, sends the username, password and app key to the login
 * web service from a background task, then fetches the membership card image. login() checks the
 * fields, builds the signed request URL and disables the button. LoginTask runs both requests off
 * the main thread and hands a User, or null, to onLoginResult on the main thread. There the button
 * is enabled again and the result leads to one of three outcomes: a loading error, a refused
 * sign-in, or storing the member in CLApplication and opening the main screen.
 */
package com.galrevia.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galrevia.main.base.CLApplication;
import com.galrevia.main.base.CLMainActivity;
import com.galrevia.main.lib.CLUtil;
import com.galrevia.main.lib.User;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LoginActivity extends Activity {
	private CLApplication mApplication;
	private EditText etUsername;
	private EditText etPassword;
	private Button btnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mApplication = (CLApplication) getApplication();
		etUsername = (EditText) findViewById(R.id.etUsername);
		etPassword = (EditText) findViewById(R.id.etPassword);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		// The username is trimmed but the password is not, so spaces around the password count as
		// part of it.
		String username = etUsername.getText().toString().trim();
		String password = etPassword.getText().toString();
		if (username.length() == 0 || password.length() == 0) {
			Toast.makeText(this, "Please enter your username and password.", Toast.LENGTH_SHORT).show();
			return;
		}
		String mobileAppKey = mApplication.getMobileAppKey();
		String loginUrl = mApplication.getWsUrl("login");
		// hashstring is the MD5 of key, username and password joined with no separator, so for key
		// k, username u and password p the service gets md5("kup").
		String url = String.format("%s?mobile_app_key=%s&username=%s&password=%s&hashstring=%s",
				loginUrl, mobileAppKey, username, password, CLUtil.md5(mobileAppKey + username + password));
		// Only the service address is logged, without the query and its fields.
		Log.d("CLWS", "Login Request: " + loginUrl);
		// The button stays disabled until onLoginResult, so a second click can't start a second
		// task while one is running.
		btnLogin.setEnabled(false);
		// The first argument is the signed login URL; the second is the membership card URL, which
		// doInBackground reads only after a successful sign-in.
		new LoginTask(this, username, password).execute(url, mApplication.getWsUrl("membershipcard"));
	}

	/**
	 * Runs on the main thread from onPostExecute. A null user means the request or the parsing
	 * failed, and a user without a name means the service did not answer yes.
	 */
	void onLoginResult(User user) {
		btnLogin.setEnabled(true);
		if (user == null) {
			Toast.makeText(this, getResources().getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
		} else if (user.name == null) {
			Toast.makeText(this, "Invalid username or password.", Toast.LENGTH_SHORT).show();
		} else {
			mApplication.login(user);
			startActivity(new Intent(mApplication.getApplicationContext(), CLMainActivity.class));
			// finish() removes the sign-in screen, so Back from the main screen does not return to
			// it.
			finish();
		}
	}

	/**
	 * Signs in; gives the member (with no name for status no), or null when the request fails.
	 */
	static class LoginTask extends AsyncTask<String, String, User> {
		private LoginActivity mActivity;
		/**
		 * Holds the typed username and password from the start, so the refused case still returns
		 * a User with only those two fields set.
		 */
		private User mUser = new User();

		public LoginTask(LoginActivity activity, String username, String password) {
			mActivity = activity;
			mUser.username = username;
			mUser.password = password;
		}

		@Override
		protected void onPostExecute(User user) {
			mActivity.onLoginResult(user);
		}

		@Override
		protected User doInBackground(String... uri) {
			try {
				// Reads the reply's first element under the root and takes its children by fixed
				// index: 3 for the status, then 7, 11, 15, 19 and 23 for id, name, card number,
				// expiry and unread count. An index past the end gives null, and the exception
				// that follows is caught below.
				HttpURLConnection connection = (HttpURLConnection) new URL(uri[0]).openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept", "application/xml");
				InputStream xml = connection.getInputStream();
				Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
				NodeList items = dom.getDocumentElement().getFirstChild().getChildNodes();
				connection.disconnect();
				// Any status other than yes, compared without regard to case, returns the member
				// with name still null, which onLoginResult reports as a wrong username or
				// password.
				if (!items.item(3).getTextContent().equalsIgnoreCase("yes")) {
					return mUser;
				}
				mUser.id = Integer.parseInt(items.item(7).getTextContent());
				mUser.name = items.item(11).getTextContent();
				mUser.cardNumber = items.item(15).getTextContent();
				mUser.expDate = items.item(19).getTextContent();
				mUser.unreadNotifications = Integer.parseInt(items.item(23).getTextContent());

				// Fetch the card image
				URLConnection conn = new URL(uri[1]).openConnection();
				// The card image is fetched only after a yes, and a failure here also returns
				// null, so a valid sign-in with an unreachable card image is shown as a loading
				// error.
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				Bitmap bm = BitmapFactory.decodeStream(bis);
				bis.close();
				// Stored through the outer activity's application. decodeStream gives null when
				// the bytes are not an image, and that null is stored as it is.
				mActivity.mApplication.setCardBitmap(bm);
				return mUser;
			} catch (Exception e) {
				// Every failure, whether network, XML or number parsing, ends here as null.
				return null;
			}
		}
	}
}
