/*
 * Shows the splash layout for three seconds, then opens ActMain and finishes. In parallel, a GET
 * to get.data.php sends the app and device details. A JSON reply is stored through
 * Helper.saveLocalData. A reply flagged "error_blocked" instead cancels the pending timer and
 * shows a dialog whose OK button clears the local card, stores the reply's data and opens
 * ActLogin. Failed or non-JSON replies leave the timer to open the home as usual.
 */
package com.evvitia.andrello;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import utils.Helper;

public class SplashScreen extends Activity {
	/**
	 * Delay in milliseconds before the home activity opens; it does not wait for the request.
	 */
	private static int SPLASH_TIME_OUT = 3000;
	Helper helper = new Helper();

	AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Holds the only pending callback, so removeCallbacksAndMessages(null) in the blocked branch
	 * stops the move to ActMain.
	 */
	Handler timer = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_splash);

		// The request starts before the timer is posted; the two then run independently.
		checkForRemoteData();

		timer.postDelayed(new Runnable() {

			/*
			 * Showing splash screen with a timer.
			 */

			@Override
			public void run() {
				// This method will be executed once the timer is over
				// Start your app main activity
				Intent i = new Intent(SplashScreen.this, ActMain.class);
				startActivity(i);

				// close this activity
				finish();
			}
		}, SPLASH_TIME_OUT);
	}

	private void checkForRemoteData() {

		RequestParams params = new RequestParams();
		params.put("ID", String.valueOf(((PersonalAutoBodyShop) getApplication()).getID()));
		params.put("language", ((PersonalAutoBodyShop) getApplication()).getLanguage());
		params.put("id_device", Helper.UUID(getApplicationContext()));
		params.put("device_version", Build.VERSION.RELEASE);
		params.put("android_version_sdk", String.valueOf(Build.VERSION.SDK_INT));
		params.put("device_type", "android");
		params.put("app_name", ((PersonalAutoBodyShop) getApplication()).getName(this));

		Log.i("sssssssssssssss", "aaa " + params.toString());
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Log.i("versiooooon", "aaa " + pInfo.versionName);
			params.put("app_version", pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The application's timeout, 20000 ms, is applied to the client before the request is
		// sent.
		client.setTimeout(((PersonalAutoBodyShop) getApplication()).getTimeoutInMillisec());
		client.get(this.getApplicationContext(), ((PersonalAutoBodyShop) getApplication()).getRemoteUrl() + "get.data.php",
						params, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String response) {

								Log.i("asddadassda", "aaa "
												+ ((PersonalAutoBodyShop) getApplication())
										.getRemoteUrl() + "get.data.php");
								Log.i("asddadassda", "aaa " + response);
								JsonObject jsonObject;
								try {
									jsonObject = new JsonParser().parse(response).getAsJsonObject();
								} catch (JsonParseException | IllegalStateException e) {
									// not JSON, such as an error page: the timer opens the home all the same
									return;
								}

								// An "error_blocked" value other than 1, or no such key, falls
								// through to the normal data path.
								if (jsonObject.get("error_blocked") != null && jsonObject.get("error_blocked").getAsInt() == 1) {
									// closed by the timer: the home, open by now, shows the same warning
									if (isFinishing()) return;
									// a blocked user goes to the login, not to the home
									timer.removeCallbacksAndMessages(null);
									// show alert to login again and clean user
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashScreen.this);
									// set title
									alertDialogBuilder.setTitle(getResources().getString(R.string.attenzione));
									// The reply must carry a string "message" here and a "data"
									// array for the OK handler. The dialog can't be cancelled, so
									// OK is the only way out.
									alertDialogBuilder
													.setMessage(jsonObject.get("message").getAsString())
													.setCancelable(false)
													.setPositiveButton(getResources().getString(R.string.ok),
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int id) {
																			dialog.cancel();

																			// The local card is overwritten with an empty
																			// string, and the reply's data is stored before the
																			// login opens.
																			helper.saveLocalCard(
																							"",
																							getApplicationContext()
																			);
																			helper.saveLocalData(
																							jsonObject
																											.get(
																															"data"
																											).getAsJsonArray(),
																							getApplicationContext()
																			);
																			// and open the login form

																			Intent i = new Intent(SplashScreen.this, ActLogin.class);
																			startActivity(i);
																			finish();

																		}
																	});
									AlertDialog alertDialog = alertDialogBuilder.create();
									alertDialog.show();
								} else {
									JsonArray array = jsonObject.getAsJsonArray("data");

									// An "error" key together with an empty data array leaves the
									// stored data untouched. In every other case the data is
									// saved, even when an "error" key is present.
									if (jsonObject.has("error") && array.size() <= 0) {

									} else {
										helper.saveLocalData(array, getApplicationContext());
									}

								}

							}

							@Override
							public void onFailure(Throwable error) {
							}
						}
		);
	}
}
