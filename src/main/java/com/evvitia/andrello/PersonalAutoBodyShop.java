/*
 * Holds application-wide settings for the activities and adapters, which reach them by casting
 * getApplication() or getApplicationContext(). Server URLs and the request timeout are fixed when
 * the instance is built. The three theme colours live both in fields and in the default
 * SharedPreferences, and stored values win. Background and logo URLs are kept only in memory. It
 * also sets up Firebase Analytics on create and provides a press-back-twice exit.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PersonalAutoBodyShop extends Application {

	// The backend's host; a run or a test points the app elsewhere with -Dandrello.server=http://HOST:PORT
	private String SERVER = System.getProperty("andrello.server", "http://www.appstudio.example");
	/**
	 * Each URL is joined to SERVER at construction, so all of them follow the system property.
	 */
	private String REMOTE_URL = SERVER + "/app/mobile/";
	private String REMOTE_URL_GALLERY = SERVER + "/app/upload/gallery/";
	private String REMOTE_URL_LOGO = SERVER + "/app/upload/";
	private String REMOTE_URL_BACKGROUND = SERVER + "/app/upload/impostazioni/";
	private String REMOTE_URL_CONVENZIONI = SERVER + "/app/upload/img_convenzioni/";
	private String REMOTE_URL_FADE = SERVER + "/app/upload/fade_testata/";
	private int TIMEOUT_IN_MILLISEC = 20000;
	private int ID = 1005;
	private String myColor1 = "#a63125";
	private String myColor2 = "#c1392b";
	private String myColor3 = "#e84c3d";
	private String backgroundUrl, logoUrl;
	private boolean doubleBackToExitPressedOnce;
	private String APP_LANGUAGE = "it";
	public static FirebaseAnalytics mFirebaseAnalytics;

	public String getRemoteUrl() {
		return REMOTE_URL;
	}

	public String getRemoteUrlGallery() {
		return REMOTE_URL_GALLERY;
	}

	public String getRemoteUrlLogo() {
		return REMOTE_URL_LOGO;
	}

	public String getRemoteUrlBackground() {
		return REMOTE_URL_BACKGROUND;
	}

	public String getRemoteUrlConvenzioni() {
		return REMOTE_URL_CONVENZIONI;
	}

	public String getRemoteUrlFade() {
		return REMOTE_URL_FADE;
	}

	public int getTimeoutInMillisec() {
		return TIMEOUT_IN_MILLISEC;
	}

	public String getLanguage() {
		return APP_LANGUAGE;
	}

	public void onCreate() {
		super.onCreate();
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

	}

	public int getID() {

		// If ID is -1, fall back to the value stored in the Prefs
		if (ID == -1) {
			// With the field at its initial 1005 this branch is skipped. Once a stored ID is found
			// it is kept in the field; if none is stored, -1 is returned.
			if (PreferenceManager.getDefaultSharedPreferences(this).getInt("ID", -1) != -1) {
				ID = PreferenceManager.getDefaultSharedPreferences(this).getInt("ID", -1);
			}

		}

		return ID;
	}

	public void setColors(String color1, String color2, String color3) {

		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

		// An empty argument leaves that colour unchanged; apply() writes the edited keys in the
		// background.
		if (!color1.equals("")) {
			myColor1 = color1;
			edit.putString("color1", color1);
		}
		if (!color2.equals("")) {
			myColor2 = color2;
			edit.putString("color2", color2);
		}
		if (!color3.equals("")) {
			myColor3 = color3;
			edit.putString("color3", color3);
		}
		edit.apply();

	}

	@SuppressLint("Override")
	public String getColors(int nColor) {

		// A stored "color" + nColor overrides the field, so getColors(3) with nothing stored
		// returns "#e84c3d". Numbers other than 1–3 give "" unless such a key was stored.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getString("color" + nColor, "").equals("")) {
			return PreferenceManager.getDefaultSharedPreferences(this).getString("color" + nColor, "");
		}

		switch (nColor) {
		case 1:
			return myColor1;
		case 2:
			return myColor2;
		case 3:
			return myColor3;
		default:
			return "";
		}

	}

	public void close() {

		// A second call within two seconds of the first sends the user to the home screen. The
		// new-task flag is needed to start an activity from the application context.
		if (doubleBackToExitPressedOnce) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, getResources().getString(R.string.indietro_nuovamente), Toast.LENGTH_SHORT).show();

		// The handler binds to the calling thread's looper, so close() must be called from a
		// thread that has one, such as the main thread.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);

	}

	public String getName(Context context) {

		return context.getString(context.getApplicationInfo().labelRes);
	}

	public void setBackGround(String background) {
		backgroundUrl = background;
	}

	public String getBackGround() {
		return backgroundUrl;
	}

	public void setLogo(String logo) {
		logoUrl = logo;
	}

	public String getlogo() {
		return logoUrl;
	}

}
