/*
 * Home screen activity: each resume draws the button area from stored data once a previous fetch
 * has been processed, then asks the server for fresh data, stores it and redraws. AsyncTasks fill
 * a disk image cache and post to static handlers, which set the logo and rebuild the banner
 * flipper and the partner flipper. The views, arrays and cache those handlers read are static
 * fields that resumeMainActivity must set first. Two runnables on handler_timer slide the partner
 * pages. The activity also registers for GCM, shows notification dialogs from intent extras and
 * routes home buttons by tag.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import utils.DiskLruImageCache;
import utils.ExpandableHeightGridView;
import utils.Helper;
import utils.ImageDownloader;

public class ActMain extends AppCompatActivity {

	/**
	 * Base URLs for partner and banner images, copied from the application in onCreate.
	 */
	static String remote_url_convenzioni;
	static String remote_url_fade;

	//VIEWFLIPPER CON ANIMAZIONE CONVENZIONI
	static ViewFlipper flipper_convenzioni;
	/**
	 * Banner flipper, rebuilt by handler_convenzioni with one page per DET_FADE entry; the partner
	 * flipper above gets pages of up to four partner images.
	 */
	private static ViewFlipper flipper_fade;
	/**
	 * Parsed DET_CONVENZIONI and DET_FADE arrays. AsyncFixConvenzioni reassigns them on its worker
	 * thread and then posts to handler_convenzioni, which reads them on the main thread.
	 */
	static JsonArray array_convenzioni;
	static JsonArray array_fade;

	//PER GESTIRE AUTO SLIDE CONVENZIONI
	private static Helper helper = new Helper();
	static Timer timer = new Timer();
	/**
	 * Runs the slide runnables; a Handler built with no arguments binds to the looper of the
	 * thread that first loads this class.
	 */
	static Handler handler_timer = new Handler();

	static TimerTask doNextPaginaConvenzioni;
	/**
	 * runnable and runnableWait are rebuilt on each resumeMainActivity and post each other in
	 * turn. Every caller removes both before posting either, so at most one of them is pending at
	 * any time.
	 */
	static Runnable runnable;
	static Runnable runnableWait;

	/**
	 * Views of the most recent list row built by templateCreator1; each new row overwrites them.
	 */
	public ImageView icon_button;
	public TextView title_button;
	public LinearLayout list_button;
	public ImageView enter_button;

	/**
	 * Section objects returned by helper.getDataByIdentifier for the company and partner buttons,
	 * refreshed on each redraw.
	 */
	public JsonObject local_data_azienda;
	public JsonObject local_data_convenzioni;
	public JsonObject local_data_contattaci;

	/**
	 * Press feedback on home buttons, fading a pressed view from full to 80% opacity.
	 */
	private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);
	/**
	 * Built anew on every resume, and dismissed when the remote request succeeds, fails or returns
	 * a body that cannot be parsed.
	 */
	public ProgressDialog loading;

	/**
	 * One HTTP client per activity instance; onPause cancels its requests by the application
	 * context they were started with.
	 */
	AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Static so the static handlers and openUrl can reach the activity and the application
	 * context. Both are set in resumeMainActivity and stay null until the first resume.
	 */
	static ActMain mThis;
	static Context context;

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels in-flight requests for this context and stops the partners' auto-slide. Each
		// onResume issues a fresh request through checkForRemoteData, and the partners it
		// rebuilds start the slide again.
		client.cancelRequests(getApplicationContext(), true);
		handler_timer.removeCallbacks(runnable);
		handler_timer.removeCallbacks(runnableWait);
	}

	/**
	 * Analytics activity tracking: activityStart here pairs with activityStop in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		//google analytics
		EasyTracker.getInstance(getApplicationContext()).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		//google analytics
		EasyTracker.getInstance(getApplicationContext()).activityStop(this);
	}

	/**
	 * Only resolves the partner flipper and the image base URLs. The rest of the screen, the
	 * banner flipper included, is wired in resumeMainActivity on every resume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Reports this screen and logs a select-content event with fixed item values on every
		// creation.
		mFirebaseAnalytics.setCurrentScreen(this, "Home Screen", "Class1");

		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "123");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "aaa");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

		// Must run before any findViewById, which otherwise finds nothing and returns null.
		setContentView(R.layout.activity_act_main);

		flipper_convenzioni = (ViewFlipper) findViewById(R.id.flipper_convenzioni);

		remote_url_convenzioni = ((PersonalAutoBodyShop) this.getApplication()).getRemoteUrlConvenzioni();
		remote_url_fade = ((PersonalAutoBodyShop) this.getApplication()).getRemoteUrlFade();

	}

	/**
	 * Disk cache of bitmaps keyed by image file name up to its first dot. resumeMainActivity
	 * replaces it on every resume with a 4 MiB (1024 * 1024 * 4 = 4,194,304 bytes) PNG cache at
	 * quality 70.
	 */
	public static DiskLruImageCache disc_cache;

	private FirebaseAnalytics mFirebaseAnalytics;

    /*
	 * LEFT MENU
     */
	private String[] menuItems;
	/**
	 * Drawer toggle; each of its uses checks it for null first.
	 */
	private CustomActionBarDrawerToggle mDrawerToggle;

	private Menu menu;

	private void _initMenu() {
		try {
			getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Syncs the drawer indicator once restored state is applied, when a toggle exists.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) mDrawerToggle.syncState();
	}

	/**
	 * Forwards configuration changes to the toggle, when present, so its indicator follows them.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Keeps the settings item in menuItem so updateColorMenu, also called from showButtons, can
	 * recolor its icon. Until this runs menuItem is null and updateColorMenu does nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("dbfjsadbsafdjbhdfsbj", "sdhvksduadfhkskfd");
		invalidateOptionsMenu();

		getMenuInflater().inflate(R.menu.activity_act_main, menu);

		menuItem = menu.findItem(R.id.action_settings_right);

		updateColorMenu();

		return super.onCreateOptionsMenu(menu);
	}

	public MenuItem menuItem = null;

	@SuppressLint("NewApi")
	private void updateColorMenu() {
		if(menuItem != null){
			if(((PersonalAutoBodyShop) this.getApplication()).getColors(1).equals("#a63125")){
				Log.i("disjasdnkjasas", "ndsswniadsnadsnkj " + ((PersonalAutoBodyShop) this.getApplication()).getColors(1));
				menuItem.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.settings_rosso));
			} else if(((PersonalAutoBodyShop) this.getApplication()).getColors(1).equals("#2969b0")){
				menuItem.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.settings_blu));
			} else if(((PersonalAutoBodyShop) this.getApplication()).getColors(1).equals("#d55401")){
				menuItem.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.settings_arancione));
			} else if(((PersonalAutoBodyShop) this.getApplication()).getColors(1).equals("#41a85f")){
				menuItem.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.settings_verde));
			}
		}
	}

	/**
	 * The settings item opens ActImpostazioni. Other items go to the drawer toggle, and the method
	 * returns false, meaning not handled, when no toggle exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if (item.getItemId() == R.id.action_settings_right) {
			Intent intent = new Intent(this.getApplicationContext(), ActImpostazioni.class);
			startActivity(intent);
			return true;
		}
		if (mDrawerToggle == null) return false;
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Drawer toggle that closes the options menu whenever the drawer finishes opening or closing.
	 */
	private class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {

		public CustomActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout){
			super(activity, drawerLayout, R.drawable.ic_drawer, R.string.ns_menu_open, R.string.ns_menu_close);
		}

		@Override
		public void onDrawerClosed(View view){
			closeOptionsMenu();
		}

		@Override
		public void onDrawerOpened(View drawerView){
			closeOptionsMenu();
		}
	}

	/*
	 * FINE LEFT MENU
     */
	@Override
	protected void onResume() {
		super.onResume();
		// All setup lives in resumeMainActivity, so coming back to this screen reloads cached
		// data, restarts the fetch and reshows any pending notification dialog.
		resumeMainActivity();
	}

	/**
	 * Order matters: context, disc_cache, the runnables, the banner flipper, the arrows and
	 * img_logo must be set before showButtons and AsyncFixConvenzioni run, because the static
	 * handlers read them. With cached data (first_access == 1) the screen is drawn from disk at
	 * once and redrawn when the server answers; on a first launch nothing is drawn until that
	 * answer.
	 */
	public void resumeMainActivity() {
		// Used to get app context in classes that don't have it
		context = getApplicationContext();

		// Initialize disk cache wrapper class
		disc_cache = new DiskLruImageCache(getApplicationContext(), "PersonalCache", 1024 * 1024 * 4, Bitmap.CompressFormat.PNG, 70);

		//definisco runnable da eseguire
		runnable = new Runnable() {
			// Moves the partner flipper one page and schedules runnableWait 500 ms later, which
			// schedules this again 5000 ms after that, so a page changes about every 5.5 s.
			// showNext wraps from the last page to the first. Exceptions are swallowed so a failed
			// step never stops the app.
			public void run() {
				try {
					handler_timer.removeCallbacks(runnable);
					handler_timer.removeCallbacks(runnableWait);
					handler_timer.postDelayed(runnableWait, 500);
					// With one page or none there is nowhere to move, but the cycle keeps running.
					if (flipper_convenzioni.getChildCount() > 1) {
						flipper_convenzioni.setInAnimation(context, R.anim.in_from_right);
						flipper_convenzioni.setOutAnimation(context, R.anim.out_to_left);
						flipper_convenzioni.showNext();
					}
				} catch (Exception e) {
				}
			}
		};
		runnableWait = new Runnable() {
			// Schedules the next page change 5000 ms out, after clearing anything still pending.
			public void run() {
				try {
					handler_timer.removeCallbacks(runnable);
					handler_timer.removeCallbacks(runnableWait);
					handler_timer.postDelayed(runnable, 5000);
				} catch (Exception e) {
				}
			}
		};
		// Stops a cycle left from a previous resume; it starts again only when handler_convenzioni
		// has built the pages.
		handler_timer.removeCallbacks(runnable);
		handler_timer.removeCallbacks(runnableWait);
		//fine definisco runnable da eseguire

		//creo dialog loading
		loading = helper.loading(this, this.getResources().getString(R.string.caricamento), this.getResources().getString(R.string.caricamento_corso));

		//verifico se ho gia' dati salvati
		SharedPreferences settings;
		// first_access becomes 1 only after checkForRemoteData has processed a server answer; -1
		// means nothing stored yet.
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (settings.getInt("first_access", -1) == 1) {
			//setto variabili locali utente
			local_data_azienda = helper.getDataByIdentifier("btn_azienda", getApplicationContext());
			local_data_convenzioni = helper.getDataByIdentifier("btn_convenzioni", getApplicationContext());
			// Requires the stored partner section to hold DET_CONVENZIONI, otherwise get returns
			// null and getAsJsonArray throws.
			array_convenzioni = local_data_convenzioni.get("DET_CONVENZIONI").getAsJsonArray();
			Log.i("data azienda", "local azienda:   " + local_data_azienda);
		}

		flipper_fade = (ViewFlipper) findViewById(R.id.flipper_fade);

		img_slide_left = (ImageView) findViewById(R.id.slide_left);
		// Pages are added in reverse array order, so showNext steps back one array entry. Example
		// with 3 banners: children hold entries 2, 1, 0, display starts on child 2 (entry 0), and
		// this arrow wraps to child 0, i.e. entry 2.
		img_slide_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flipper_fade.setInAnimation(ActMain.this.getApplicationContext(), R.anim.in_from_left);
				flipper_fade.setOutAnimation(ActMain.this.getApplicationContext(), R.anim.out_to_right);
				flipper_fade.showNext();
			}
		});

		img_slide_right = (ImageView) findViewById(R.id.slide_right);
		// showPrevious steps forward through the array: in the three-banner example from child 2
		// (entry 0) to child 1 (entry 1), wrapping from child 0 to the last child.
		img_slide_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flipper_fade.setInAnimation(ActMain.this.getApplicationContext(), R.anim.in_from_right);
				flipper_fade.setOutAnimation(ActMain.this.getApplicationContext(), R.anim.out_to_left);
				flipper_fade.showPrevious();
			}
		});

		// Static so the static logo handler can set the downloaded bitmap on it.
		img_logo = (ImageView) findViewById(R.id.img_logo_main);

		mThis = this;

		// Check device for Play Services APK.
		if (checkPlayServices()) {
			// The token lives under notifications_token in the default preferences; an empty
			// string means no token stored, and only then does RegisterBackground run.
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);
			Log.i("uuu", "uuu regId: " + regid);

			if (regid.equals("")) {
				new RegisterBackground().execute();

			}
		}


		// Issued before the cached redraw below. The request is asynchronous, so its success
		// handler normally fires after showButtons has drawn the cached data.
		checkForRemoteData();

		// With cached data, buttons and images are built now from disk; onSuccess runs the same
		// pair again once the server answers.
		if (settings.getInt("first_access", -1) == 1) {
			//configuro parametri bottoni
			showButtons();
			new AsyncFixConvenzioni(mThis, handler_convenzioni).execute();
		}

		// show_notification 1 offers the offer detail, 2 the news detail; any other value,
		// including the default 0, shows nothing.
		int show_notification = getIntent().getIntExtra("show_notification", 0);
		if (show_notification == 1) {
			// Not cancelable: the user must pick Sì or No.
			AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
			builder.setTitle(getIntent().getStringExtra("title"));
			builder.setMessage(getIntent().getStringExtra("message"))
					.setCancelable(false)
					.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							try {
								// The parsed value replaces the onClick id parameter, which is
								// then sent as id_offerta. A missing or non-numeric extra throws
								// NumberFormatException here, so the parameter's own value, the
								// clicked button's identifier, is sent instead.
								String strValue = getIntent().getStringExtra("id"); //id offerta
								id = Integer.parseInt(strValue);
							} catch (NumberFormatException ex) {
								System.out.println("Could not parse " + ex);
							}

							Intent intent = new Intent(mThis, ActOffertaDettaglio.class);
							Bundle bundle = new Bundle();
							bundle.putInt("id_offerta", id); //id effettivo della offerta
							intent.putExtras(bundle);
							startActivity(intent);
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else if (show_notification == 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
			builder.setTitle(getIntent().getStringExtra("title"));
			builder.setMessage(getIntent().getStringExtra("message"))
					.setCancelable(false)
					.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							try {
								// Same parsing as the offer branch; the result goes out as
								// id_news.
								String strValue = getIntent().getStringExtra("id"); //id news
								id = Integer.parseInt(strValue);
							} catch (NumberFormatException ex) {
								System.out.println("Could not parse " + ex);
							}

							Intent intent = new Intent(mThis, ActNewsDettaglio.class);
							Bundle bundle = new Bundle();
							bundle.putInt("id_news", id); //id effettivo della news
							intent.putExtras(bundle);
							startActivity(intent);
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		// Removing the flag keeps a later resume with the same intent from asking again.
		getIntent().removeExtra("show_notification");
	}

	//scarico i dati dal server remoto e li salvo in locale
	private void checkForRemoteData() {
		String device_type_extra = isTablet(context) ? "tablet" : "phone";

		// Missing profile fields are sent as empty strings and present ones trimmed, e.g. " x " is
		// sent as "x".
		JsonObject profile = helper.getProfile(this);
		String nominativo = profile.get("nominativo") != null ? profile.get("nominativo").getAsString().trim() : "";
		String mail = profile.get("mail") != null ? profile.get("mail").getAsString().trim() : "";
		String telefono = profile.get("telefono") != null ? profile.get("telefono").getAsString().trim() : "";

		Log.i("versiooooon", "hhhh " + ((PersonalAutoBodyShop) this.getApplication()).getID());

		// All fields go as GET query parameters. notification_token is read now, so a token that
		// RegisterBackground stores after this point is sent only on a later resume.
		RequestParams params = new RequestParams();
		params.put("ID", String.valueOf(((PersonalAutoBodyShop) this.getApplication()).getID()));
		params.put("language", ((PersonalAutoBodyShop) this.getApplication()).getLanguage());
		params.put("id_device", Helper.UUID(getApplicationContext()));
		params.put("device_version", Build.VERSION.RELEASE);
		params.put("android_version_sdk", String.valueOf(Build.VERSION.SDK_INT));
		params.put("device_type", "android");
		params.put("notification_token", getRegistrationId(context));
		params.put("app_name", ((PersonalAutoBodyShop) this.getApplication()).getName(context));
		params.put("device_type_extra", device_type_extra);
		params.put("nominativo", nominativo);
		params.put("email", mail);
		params.put("telefono", telefono);
		// If the own package is not found the app_version parameter is left out.
		try {
			params.put("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		client.setTimeout(((PersonalAutoBodyShop) this.getApplication()).getTimeoutInMillisec());
		// The endpoint is the application's remote URL plus get.data.php; the application context
		// passed here is the key onPause cancels by.
		client.get(getApplicationContext(), ((PersonalAutoBodyShop) this.getApplication()).getRemoteUrl() + "get.data.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				final JsonObject json_object;
				try {
					// A body that is not valid JSON, or not an object, goes to onFailure, which
					// only dismisses the loading dialog and leaves stored data and screen
					// unchanged.
					json_object = new JsonParser().parse(response).getAsJsonObject();
				} catch (JsonParseException | IllegalStateException e) {
					onFailure(e);
					return;
				}

				//utente bloccato
				if (json_object.get("error_blocked") != null && json_object.get("error_blocked").getAsInt() == 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ActMain.this);
					builder.setTitle(ActMain.this.getResources().getString(R.string.attenzione));
					builder.setMessage(json_object.get("message").getAsString())
							.setCancelable(false)
							.setPositiveButton(ActMain.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									helper.saveLocalCard("", ActMain.this.getApplicationContext());
									helper.saveLocalData(json_object.get("data").getAsJsonArray(), ActMain.this.getApplicationContext());
									Intent intent = new Intent(ActMain.this, ActLogin.class);
									ActMain.this.startActivity(intent);
								}
							});
					builder.create().show();
					return;
				}

				JsonArray data = json_object.getAsJsonArray("data");
				// The cache is replaced when there is no error key, or when there is one but data
				// is non-empty. Example: {"error":1,"data":[]} saves nothing and keeps the old
				// cache, while {"data":[]} stores an empty array, after which showButtons returns
				// early.
				if (!json_object.has("error") || data.size() > 0) {
					helper.saveLocalData(data, ActMain.this.getApplicationContext());
				}

				// commit writes synchronously, so the flag is on disk before the redraw and any
				// later resume.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActMain.this.getApplicationContext()).edit();
				editor.putInt("first_access", 1);
				editor.commit();

				// Redraws from the freshly stored data and starts image downloads, whose
				// completion rebuilds both flippers.
				showButtons();
				new AsyncFixConvenzioni(mThis, handler_convenzioni).execute();
				loading.dismiss();
			}

			@Override
			public void onFailure(Throwable e) {
				// Network errors, timeouts and unparseable bodies end here; the screen keeps
				// whatever was drawn from cache.
				loading.dismiss();
			}
		});
	}

	/********************************************************************************************
	 * LOGO, IMMAGINI, BOTTONI
	 ********************************************************************************************/

	static ImageView img_logo;
	/**
	 * Static handler fed by AsyncFix: the message's "data" string is the cache key, and the bitmap
	 * stored under it is set on img_logo.
	 */
	private static final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String nome_file = msg.getData().getString("data");
			BitmapDrawable bd = new BitmapDrawable(context.getResources(), disc_cache.getBitmap(nome_file));
			img_logo.setImageDrawable(bd);
		}
	};

	/**
	 * Fills title and subtitle from the first stored entry and starts the logo download.
	 * local_data_azienda is refreshed first for AsyncFix; with no stored entries the method stops
	 * before the texts and download. showButtons calls it only when DET_LOGO is non-empty.
	 */
	private void setLogoTitoloSottotitolo() {
		TextView titolo = (TextView) findViewById(R.id.titolo);
		TextView sottotitolo = (TextView) findViewById(R.id.sottotitolo);
		JsonArray data = helper.getLocalData(getApplicationContext());
		local_data_azienda = helper.getDataByIdentifier("btn_azienda", getApplicationContext());

		if (data.size() == 0)
			return;

		titolo.setText(data.get(0).getAsJsonObject().get("DET_NOME").getAsString());
		sottotitolo.setText(data.get(0).getAsJsonObject().get("DET_TITOLO").getAsString());

		new AsyncFix(this, handler).execute();
	}

	/**
	 * Static so partner image listeners built in the static handler can call it. Starting from the
	 * application context requires FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Downloads the company logo off the main thread, then passes its cache key to the logo
	 * handler.
	 */
	private class AsyncFix extends AsyncTask<String, Void, String> {

		private Handler handler;

		public AsyncFix(Activity activity, Handler handler) {
			this.handler = handler;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {
			// The key is the file name before its first dot: "logo.png" gives "logo",
			// "my.logo.png" gives "my", so names sharing that prefix share one entry. It downloads
			// only when online and the key is absent, so a cached logo is never fetched again.
			String nome_file = local_data_azienda.get("DET_LOGO").getAsString();

			String url = ((PersonalAutoBodyShop) ActMain.this.getApplication()).getRemoteUrlLogo() + local_data_azienda.get("DET_LOGO").getAsString();

			String[] nome_file_split = nome_file.split("\\.");

			//salvo immagine in disco
			if (helper.isOnline(context) && !disc_cache.containsKey(nome_file_split[0])) {
				Bitmap bitmap = ImageDownloader.getBitmapFromURL(url);
				disc_cache.put(nome_file_split[0], bitmap);
			}

			return nome_file_split[0];
		}

		@Override
		protected void onPostExecute(String nome_file) {
			//richiamo l'handler passandogli il nome dell'immagine scaricata
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("data", nome_file);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	/*****************
	 *
	 * SCARICO IMMAGINI
	 *
	 *********************/
	private static final Handler handler_convenzioni = new Handler() {
		// Rebuilds both flippers on the main thread from the static arrays, using bitmaps
		// AsyncFixConvenzioni has put in disc_cache, then restarts the partner auto-slide.
		@Override
		public void handleMessage(Message msg) {

			// Clearing first keeps repeated rebuilds, one per resume and one per server answer,
			// from stacking duplicate pages.
			flipper_fade.removeAllViews();
			Log.i("url immagine fade", "fadearra " + array_fade);
			// Runs backwards, so array entry 0 becomes the last child, the one setDisplayedChild
			// shows below.
			for (int i = array_fade.size() - 1; i >= 0; i--) {
				final JsonObject fade = array_fade.get(i).getAsJsonObject();
				RelativeLayout rl = new RelativeLayout(context);
				rl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				rl.setGravity(Gravity.BOTTOM);

				ImageView imgitem = new ImageView(context);
				imgitem.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// FIT_XY stretches the bitmap to fill the page, ignoring its aspect ratio.
				imgitem.setScaleType(ScaleType.FIT_XY);

				String[] nome_file = fade.get("nome_immagine").getAsString().split("\\.");
				// Same key rule as AsyncFix: file name up to its first dot.
				BitmapDrawable bd = new BitmapDrawable(context.getResources(), disc_cache.getBitmap(nome_file[0]));
				imgitem.setImageDrawable(bd);

				// Only banners with a non-empty url_immagine are clickable; they open ActWeb with
				// that URL and the description as title. NEW_TASK is needed because the start uses
				// the application context.
				if (!fade.get("url_immagine").getAsString().equals("")) {
					imgitem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, ActWeb.class);
							Bundle new_bundle = new Bundle();
							new_bundle.putString("url", fade.get("url_immagine").getAsString());
							new_bundle.putString("title", fade.get("descrizione_immagine").getAsString());

							intent.putExtras(new_bundle);

							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
				}

				//scrivo testo in pagina
				RelativeLayout rellay = new RelativeLayout(context);
				// A 40 dp caption bar, e.g. 80 px at density 2.0, pinned to the bottom over a
				// half-transparent black background.
				float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
				LayoutParams lp = new LayoutParams(
						LayoutParams.MATCH_PARENT, (int) pixels);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				rellay.setLayoutParams(lp);
				rellay.setBackgroundColor(Color.parseColor("#80000000"));

				TextView tv = new TextView(context);
				tv.setText(fade.get("descrizione_immagine").getAsString());
				tv.setTextColor(Color.WHITE);
				tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(18);
				//descrizione vuota: nascondo la barra del testo
				if (fade.get("descrizione_immagine").getAsString().equals("")) {
					// A zero-length animation with fillAfter holds alpha at 0, so the bar keeps
					// its layout space but is invisible.
					AlphaAnimation hide = new AlphaAnimation(0.0f, 0.0f);
					hide.setDuration(0);
					hide.setFillAfter(true);
					rellay.startAnimation(hide);
				}

				rellay.addView(tv);

				rl.addView(rellay);
				// The image is added after the bar and would be drawn over it, hence the
				// bringToFront that follows.
				rl.addView(imgitem);
				//bring view to front
				rellay.bringToFront();

				//fine testo
				flipper_fade.addView(rl);
			}

			// Shows the child built from array entry 0.
			flipper_fade.setDisplayedChild(array_fade.size() - 1);

			// Arrows hide for one banner and show for more; with no banners neither branch runs
			// and they keep their earlier visibility.
			if (array_fade.size() == 1) {
				img_slide_left.setVisibility(View.GONE);
				img_slide_right.setVisibility(View.GONE);
			}

			if (array_fade.size() > 1) {
				img_slide_left.setVisibility(View.VISIBLE);
				img_slide_right.setVisibility(View.VISIBLE);
			}

			flipper_convenzioni.removeAllViews();
			LinearLayout lin = null;
			LinearLayout lin_child = null;
			// Page break every 4 items, row break every 2. With 5 partners, items 0-3 make page
			// one as two rows and item 4 opens page two, whose single row holds one image.
			for (int i = 0; i < array_convenzioni.size(); i++) {
				final JsonObject convenzione = array_convenzioni.get(i).getAsJsonObject();
				// 4 immagini per pagina, 2 per riga
				int count1 = i % 4;
				if (count1 == 0) {
					lin = new LinearLayout(context);
					lin.setOrientation(LinearLayout.VERTICAL);
					lin.setWeightSum(2.0f);
					lin.setGravity(Gravity.CENTER_VERTICAL);
				}
				int count2 = i % 2;
				if (count2 == 0) {
					lin_child = new LinearLayout(context);
					lin_child.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
					lin_child.setOrientation(LinearLayout.HORIZONTAL);
					lin_child.setWeightSum(2.0f);
					lin_child.setGravity(Gravity.CENTER_HORIZONTAL);
				}

				ImageView imgitem = new ImageView(context);
				// Width 0 with weight 1 against the row's weight sum of 2 gives each image half
				// the row, even in a row with only one image.
				imgitem.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
				imgitem.setPadding(10, 5, 10, 5);

				String[] nome_file = convenzione.get("nome_immagine").getAsString().split("\\.");
				BitmapDrawable bd = new BitmapDrawable(context.getResources(), disc_cache.getBitmap(nome_file[0]));
				imgitem.setImageDrawable(bd);

				// Each partner image gets a listener, but it opens a browser only when
				// url_immagine is non-empty.
				imgitem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!convenzione.get("url_immagine").getAsString().equals(""))
							openUrl(convenzione.get("url_immagine").getAsString());
					}
				});

				lin_child.addView(imgitem);

				// A row is attached at its second image or at the last item, a page at its fourth
				// item or at the last item, so a partial row or page is never dropped.
				if (count2 == 1 || i == array_convenzioni.size() - 1) {
					lin.addView(lin_child);
				}

				if (count1 == 3 || i == array_convenzioni.size() - 1) {
					flipper_convenzioni.addView(lin);
				}
			}

			// Replaced on every rebuild. A touch stops the auto-slide; lifting restarts it 5000 ms
			// out and turns horizontal movement into one page change.
			flipper_convenzioni.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent touchevent) {
					Log.i("evento", "evento " + flipper_convenzioni.getDisplayedChild());
					switch (touchevent.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							handler_timer.removeCallbacks(runnable);
							handler_timer.removeCallbacks(runnableWait);

							// set x so that it doesn't move
							lastX = touchevent.getX();
							// Returning true claims the gesture; without it the matching ACTION_UP
							// would not reach this listener.
							return true;
						}
						case MotionEvent.ACTION_UP: {
							handler_timer.removeCallbacks(runnable);
							handler_timer.removeCallbacks(runnableWait);
							handler_timer.postDelayed(runnable, 5000);

							// Any x difference counts as a swipe, however small, and equal x
							// changes nothing. Unlike the auto-slide, swipes stop at the ends: a
							// rightward swipe on the first page or a leftward one on the last
							// breaks out and returns false.
							float currentX = touchevent.getX();
							// Handling left to right screen swap.
							if (lastX < currentX) {
								if (flipper_convenzioni.getDisplayedChild() == 0) {
									break;
								}
								flipper_convenzioni.setInAnimation(context, R.anim.in_from_left);
								flipper_convenzioni.setOutAnimation(context, R.anim.out_to_right);
								flipper_convenzioni.showPrevious();
							}
							// Handling right to left screen swap.
							if (lastX > currentX) {
								if (flipper_convenzioni.getDisplayedChild() == flipper_convenzioni.getChildCount() - 1) {
									break;
								}
								flipper_convenzioni.setInAnimation(context, R.anim.in_from_right);
								flipper_convenzioni.setOutAnimation(context, R.anim.out_to_left);
								flipper_convenzioni.showNext();
							}
							return true;
						}
					}
					return false;
				}
			});

			//richiamo timer e set auto-slide
			handler_timer.removeCallbacks(runnable);
			handler_timer.removeCallbacks(runnableWait);
			// The first automatic page change comes 5000 ms after the rebuild.
			handler_timer.postDelayed(runnable, 5000);
		}
	};

	/**
	 * x of the last ACTION_DOWN, read on the matching ACTION_UP.
	 */
	static private float lastX;

	//img slide
	static ImageView img_slide_left;
	/**
	 * Banner arrows, static so handler_convenzioni can toggle their visibility.
	 */
	static ImageView img_slide_right;

	/**
	 * Reloads the partner section from storage, downloads banner and partner images missing from
	 * disc_cache, then posts to handler_convenzioni to rebuild the flippers.
	 */
	private class AsyncFixConvenzioni extends AsyncTask<String, Void, Boolean> {

		private Handler handler_convenzioni;

		public AsyncFixConvenzioni(Activity activity, Handler handler_convenzioni) {
			this.handler_convenzioni = handler_convenzioni;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			// Runs off the main thread and reassigns the static arrays that the handler and the
			// slide read; the stored section must hold both DET_CONVENZIONI and DET_FADE.
			local_data_convenzioni = helper.getDataByIdentifier("btn_convenzioni", getApplicationContext());
			array_convenzioni = local_data_convenzioni.get("DET_CONVENZIONI").getAsJsonArray();

			array_fade = local_data_convenzioni.get("DET_FADE").getAsJsonArray();

			// Banners first, then partners. Each image is fetched only when online and its key is
			// missing, so one already cached is not refreshed even if the server file changed
			// under the same name.
			for (int i = 0; i < array_fade.size(); i++) {
				String file_name_fade = array_fade.get(i).getAsJsonObject().get("nome_immagine").getAsString();
				String url_fade = ((PersonalAutoBodyShop) ActMain.this.getApplication()).getRemoteUrlFade() + file_name_fade;
				String[] nome_file_fade = file_name_fade.split("\\.");
				Log.i("nome_file ", "nome_file " + nome_file_fade[0]);
				if (helper.isOnline(context) && !disc_cache.containsKey(nome_file_fade[0])) {
					Bitmap bitmap_fade = ImageDownloader.getBitmapFromURL(url_fade);
					disc_cache.put(nome_file_fade[0], bitmap_fade);
				}
			}

			for (int i = 0; i < array_convenzioni.size(); i++) {
				String file_name_images = array_convenzioni.get(i).getAsJsonObject().get("nome_immagine").getAsString();
				String url_images = ((PersonalAutoBodyShop) ActMain.this.getApplication()).getRemoteUrlConvenzioni() + file_name_images;
				String[] nome_file = file_name_images.split("\\.");
				//salvo immagine in disco
				if (helper.isOnline(context) && !disc_cache.containsKey(nome_file[0])) {
					Bitmap bitmap = ImageDownloader.getBitmapFromURL(url_images);
					disc_cache.put(nome_file[0], bitmap);
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			//richiamo l'handler
			Message msg = handler_convenzioni.obtainMessage();
			Bundle data = new Bundle();
			data.putBoolean("data", result);
			msg.setData(data);
			handler_convenzioni.sendMessage(msg);
		}
	}


	/**
	 * Draws the button area from stored data: the first entry's DET_NOME becomes the window title,
	 * DET_TEMPLATE picks the layout and DET_COLOR1-3 become the app colors. With no stored entries
	 * it returns before touching anything.
	 */
	public void showButtons() {
		Log.i("showbutt", "showButtons");
		JsonArray data = helper.getLocalData(getApplicationContext());

		//se mi ritorna 0
		if (data.size() == 0)
			return;

		setTitle(data.get(0).getAsJsonObject().get("DET_NOME").getAsString());

		int template = data.get(0).getAsJsonObject().get("DET_TEMPLATE").getAsInt();

		((PersonalAutoBodyShop) this.getApplication()).setColors(data.get(0).getAsJsonObject().get("DET_COLOR1").getAsString(),
				data.get(0).getAsJsonObject().get("DET_COLOR2").getAsString(),
				data.get(0).getAsJsonObject().get("DET_COLOR3").getAsString()
		);

		// Colors are set first so the settings icon follows the new first color.
		updateColorMenu();

		local_data_azienda = helper.getDataByIdentifier("btn_azienda", getApplicationContext());

		// Logo, title and subtitle are refreshed only when the company section names a logo;
		// otherwise they keep their previous content.
		if (!local_data_azienda.get("DET_LOGO").getAsString().equals("")){
			setLogoTitoloSottotitolo();
		}

		// Templates 1 to 3 pick a layout; any other number falls back to 1.
		switch (template) {
			case 1:
				templateCreator1(data);
				break;
			case 2:
				templateCreator2(data);
				break;
			case 3:
				templateCreator3(data);
				break;
			default:
				templateCreator1(data);
				break;
		}
	}

	@SuppressLint("NewApi")
	private void templateCreator1(JsonArray data) {
		LinearLayout linearLayoutPromoMenu = (LinearLayout) findViewById(R.id.content_buttons_promo_my);
		linearLayoutPromoMenu.setVisibility(View.VISIBLE);

		//setto background
		setBackground();

		ViewGroup mainLayout = (ViewGroup) findViewById(R.id.content_buttons);
		mainLayout.removeAllViews();
		View templateLayout = getLayoutInflater().inflate(R.layout.structure_template1, mainLayout, false);
		mainLayout.addView(templateLayout);

		ViewGroup listContentButtonHome = (ViewGroup) findViewById(R.id.listViewHomeButtons);
		listContentButtonHome.removeAllViews();

		for (JsonElement entry : data) {
			String btn_active = entry.getAsJsonObject().get("btn_active").getAsString();
			String identifier = entry.getAsJsonObject().get("identifier").getAsString();
			String text = entry.getAsJsonObject().get("btn_text").getAsString();

			Log.i("btn ", "button: " + entry.getAsJsonObject().get("btn_text").getAsString() + " " + btn_active);

			// These two reuse views already in the layout, looked up by name: identifier
			// btn_offerte resolves the view btn_offerte and its label text_btn_offerte.
			if ((identifier.equals("btn_offerte") || identifier.equals("btn_my_garage"))){
				RelativeLayout button = (RelativeLayout) findViewById(getResources().getIdentifier(identifier, "id", getPackageName()));

				// Offers take the second theme color, garage the third.
				if (identifier.equals("btn_offerte"))
					button.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) ActMain.this.getApplication()).getColors(2)));
				else
					button.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) ActMain.this.getApplication()).getColors(3)));

				TextView text_menu = (TextView) findViewById(getResources().getIdentifier("text_" + identifier, "id", getPackageName()));

				// An absent has_notifications counts as 0, which hides the badge.
				int has_notifications = 0;
				if(entry.getAsJsonObject().get("has_notifications") != null){
					has_notifications = entry.getAsJsonObject().get("has_notifications").getAsInt();
				}

				if(has_notifications == 1){
					ImageView new_image = (ImageView) button.findViewById(R.id.new_main);
					new_image.setVisibility(View.VISIBLE);
				} else {
					ImageView new_image = (ImageView) button.findViewById(R.id.new_main);
					new_image.setVisibility(View.GONE);
				}

				// btn_active "0" hides the button and "1" shows it with its upper-cased label; any
				// other value leaves its visibility as the layout set it.
				if (btn_active.equals("0")) {
					button.setVisibility(View.GONE);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.startAnimation(buttonClick);
						}
					});
				} else if (btn_active.equals("1")) {

					button.setVisibility(View.VISIBLE);

					text_menu.setText(text.toUpperCase());
					text_menu.setTextSize(16);
				}

			} else {
				// Other buttons get a list row only when active; inactive ones are not added.
				if (btn_active.equals("1")) {
					Log.i("fin qua!!!", "fin qua!");
					View inflatedLayout = getLayoutInflater().inflate(R.layout.item_main_list_template1, mainLayout, false);

					list_button = (LinearLayout) inflatedLayout.findViewById(R.id.btn_item_main);
					title_button = (TextView) inflatedLayout.findViewById(R.id.text_main);
					icon_button = (ImageView) inflatedLayout.findViewById(R.id.icon_main);
					enter_button = (ImageView) inflatedLayout.findViewById(R.id.enter_main);

					title_button.setText(text.toUpperCase());
					title_button.setTextSize(15);

					int has_notifications = 0;
					if(entry.getAsJsonObject().get("has_notifications") != null){
						has_notifications = entry.getAsJsonObject().get("has_notifications").getAsInt();
					}

					// The icon is the drawable named after the identifier. getIdentifier returns 0
					// when none exists and getDrawable(0) then throws Resources.NotFoundException,
					// so each active identifier needs a drawable of that name.
					int icon_image_id = getResources().getIdentifier(identifier, "drawable", getPackageName());
					if(has_notifications == 1){
						ImageView new_image = (ImageView) inflatedLayout.findViewById(R.id.new_main);
						new_image.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) this.getApplication()).getColors(2)));
						new_image.setVisibility(View.VISIBLE);
					} else {
						ImageView new_image = (ImageView) inflatedLayout.findViewById(R.id.new_main);
						new_image.setBackgroundColor(Color.parseColor("#00000000"));
						new_image.setVisibility(View.GONE);
					}

					Drawable iconImg = getResources().getDrawable(icon_image_id);
					icon_button.setImageDrawable(iconImg);
					icon_button.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) ActMain.this.getApplication()).getColors(3)));

					// The tag carries the identifier homeButtonPressed dispatches on.
					list_button.setTag(identifier);

					list_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.startAnimation(buttonClick);
							homeButtonPressed(v, ActMain.this);
						}
					});

					listContentButtonHome.addView(inflatedLayout);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void templateCreator2(JsonArray data) {
		LinearLayout linearLayoutPromoMenu = (LinearLayout) findViewById(R.id.content_buttons_promo_my);
		linearLayoutPromoMenu.setVisibility(View.GONE);

		//rimuovo background
		removeBackground();

		ViewGroup mainLayout = (ViewGroup) findViewById(R.id.content_buttons);
		mainLayout.removeAllViews();
		View templateLayout = getLayoutInflater().inflate(R.layout.structure_template2, mainLayout, false);
		mainLayout.addView(templateLayout);

		ViewGroup listContentButtonHome = (ViewGroup) findViewById(R.id.gridViewHomeButtonsCircle);

		// Fresh array, so the adapter receives only entries whose btn_active is "1", in stored
		// order.
		JsonArray data_loaded_template2 = new JsonParser().parse("[]").getAsJsonArray();

		for (JsonElement entry : data) {
			String btn_active = entry.getAsJsonObject().get("btn_active").getAsString();

			if (btn_active.equals("1")) {
				data_loaded_template2.add(entry);
			}
		}

		if (data_loaded_template2.size() > 0){
			ExpandableHeightGridView gridViewHome = (ExpandableHeightGridView) findViewById(R.id.gridViewHomeButtonsCircle);
			MainButtonAdapterTamplate2 adapterHome = new MainButtonAdapterTamplate2(this, data_loaded_template2);
			gridViewHome.setAdapter(adapterHome);

			gridViewHome.setExpanded(true);

			Display display = getWindowManager().getDefaultDisplay();

			Point size = new Point();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
				size.set(display.getWidth(), display.getHeight());
			} else {
				display.getSize(size);
			}

			// Width of the default display in pixels.
			int screenSize = size.x;

			float px_number = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
			float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			int margin_left = 0;

			// spazio che avanza dopo l'ultimo bottone che entra in una riga
			for (int i = 0; i < data_loaded_template2.size(); i++){
				// Finds the first count i+1 of 75 dp buttons with 10 dp gaps that overflows the
				// width, then keeps what is left after the i that fit. At density 2 on 720 px:
				// buttons 150 px, gaps 20 px; i = 4 gives 750 + 80 = 830 > 720, so margin_left =
				// 720 - (600 + 60) = 60. With 4 or fewer buttons nothing overflows and it stays 0.
				if (screenSize < (i + 1) * px_number + i * padding) {
					Log.i("margindsas", i + "ee");
					margin_left = (int) (screenSize - (i * px_number + (i - 1) * padding));
					break;
				}
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Half the leftover goes on each side, e.g. 30 px each for 60; the 60 top and bottom
			// margins are raw pixels, not dp.
			params.setMargins(margin_left / 2, 60, margin_left / 2, 60);
			Log.i("margin", margin_left + "ee");
			gridViewHome.setLayoutParams(params);
		}
	}

	@SuppressLint("NewApi")
	private void templateCreator3(JsonArray data) {
		LinearLayout linearLayoutPromoMenu = (LinearLayout) findViewById(R.id.content_buttons_promo_my);
		linearLayoutPromoMenu.setVisibility(View.GONE);

		//rimuovo background
		removeBackground();

		ViewGroup mainLayout = (ViewGroup) findViewById(R.id.content_buttons);
		mainLayout.removeAllViews();
		View templateLayout = getLayoutInflater().inflate(R.layout.structure_template3, mainLayout, false);
		mainLayout.addView(templateLayout);

		ViewGroup listContentButtonHome = (ViewGroup) findViewById(R.id.gridViewHomeButtonsSquare);

		JsonArray data_loaded_template3 = new JsonParser().parse("[]").getAsJsonArray();

		for (JsonElement entry : data) {
			String btn_active = entry.getAsJsonObject().get("btn_active").getAsString();

			if (btn_active.equals("1")) {
				data_loaded_template3.add(entry);
			}
		}

		if (data_loaded_template3.size() > 0){
			ExpandableHeightGridView gridViewHome = (ExpandableHeightGridView) findViewById(R.id.gridViewHomeButtonsSquare);
			MainButtonAdapterTamplate3 adapterHome = new MainButtonAdapterTamplate3(this, data_loaded_template3);
			gridViewHome.setAdapter(adapterHome);

			gridViewHome.setExpanded(true);

			Display display = getWindowManager().getDefaultDisplay();

			Point size = new Point();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
				size.set(display.getWidth(), display.getHeight());
			} else {
				display.getSize(size);
			}

			int screenSize = size.x;

			float px_number = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
			float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			int margin_left = 0;

			// spazio che avanza dopo l'ultimo bottone che entra in una riga
			for (int i = 0; i < data_loaded_template3.size(); i++){
				// At density 2 on a 720 px screen: buttons 200 px, gaps 20 px; i = 3 gives 800 +
				// 60 = 860 > 720, so margin_left = 720 - (600 + 40) = 80, i.e. 40 px per side.
				if (screenSize < (i + 1) * px_number + i * padding) {
					Log.i("margindsas", i + "ee");
					margin_left = (int) (screenSize - (i * px_number + (i - 1) * padding));
					break;
				}
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(margin_left / 2, 60, margin_left / 2, 60);
			Log.i("margin", margin_left + "ee");
			gridViewHome.setLayoutParams(params);
		}
	}

	/********************************************************************************************
	 * fine LOGO, IMMAGINI, BOTTONI
	 ********************************************************************************************/

	public void homeButtonPressed(View v, Context con) {

		//gestione bottone azienda
		if (v.getTag().equals("btn_azienda")) {
			// Dispatch is by the tag templateCreator1 sets to the identifier, and at most one
			// branch matches. con is the home activity, on whose window the warnings show. From
			// the message center on, buttons check connectivity first and only warn when offline.
			Intent intent = new Intent(v.getContext(), ActAzienda.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);
		}

		if (v.getTag().equals("btn_contatti")) {
			Intent intent = new Intent(v.getContext(), ActContatti.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);
		}

		if (v.getTag().equals("btn_contattaci")) {
			Intent intent = new Intent(v.getContext(), ActContattaci.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);
		}

		if (v.getTag().equals("btn_convenzioni")) {
			Intent intent = new Intent(v.getContext(), ActConvenzioni.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);
		}

		if (v.getTag().equals("btn_my_garage")) {
			Intent intent = new Intent(v.getContext(), ActMyGarage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);
		}

		if (v.getTag().equals("btn_emergenze")) {
			Intent intent = new Intent(v.getContext(), ActEmergenze.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);
		}
		
		if (v.getTag().equals("btn_form_assistenza")) {
			Intent intent = new Intent(v.getContext(), ActPreventivo.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);
		}

		if (v.getTag().equals("btn_centro_messaggi")) {

			// The warning is non-cancelable and its OK only dismisses it; the return keeps the
			// target screen from opening.
			if (!Helper.isOnline(con)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(con);
				builder.setTitle(con.getResources().getString(R.string.avviso));
				builder.setIcon(R.drawable.warning);
				builder.setMessage(con.getResources().getString(R.string.nessuna_connessione))
						.setCancelable(false)
						.setPositiveButton(con.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return;
			}

			Intent intent = new Intent(v.getContext(), ActCentroMessaggi.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);

		}

		//gestione bottone offerte
		if (v.getTag().equals("btn_offerte")) {

			if (!Helper.isOnline(con)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(con);
				builder.setTitle(con.getResources().getString(R.string.avviso));
				builder.setIcon(R.drawable.warning);
				builder.setMessage(con.getResources().getString(R.string.nessuna_connessione))
						.setCancelable(false)
						.setPositiveButton(con.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return;
			}

			Intent intent = new Intent(v.getContext(), ActOfferte.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);

		}

		//gestione bottone novita
		if (v.getTag().equals("btn_novita")) {

			if (!Helper.isOnline(con)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(con);
				builder.setTitle(con.getResources().getString(R.string.avviso));
				builder.setIcon(R.drawable.warning);
				builder.setMessage(con.getResources().getString(R.string.nessuna_connessione))
						.setCancelable(false)
						.setPositiveButton(con.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return;
			}

			Intent intent = new Intent(v.getContext(), ActNews.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);

		}

		//gestione bottone foto
		if (v.getTag().equals("btn_gallery")) {

			if (!Helper.isOnline(con)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(con);
				builder.setTitle(con.getResources().getString(R.string.avviso));
				builder.setIcon(R.drawable.warning);
				builder.setMessage(con.getResources().getString(R.string.nessuna_connessione))
						.setCancelable(false)
						.setPositiveButton(con.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return;
			}

			Intent intent = new Intent(v.getContext(), ActGallery.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);

		}

		//gestione bottone video
		if (v.getTag().equals("btn_video")) {
			helper.getDataByIdentifier("btn_video", con);

			if (!Helper.isOnline(con)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(con);
				builder.setTitle(con.getResources().getString(R.string.avviso));
				builder.setIcon(R.drawable.warning);
				builder.setMessage(con.getResources().getString(R.string.nessuna_connessione))
						.setCancelable(false)
						.setPositiveButton(con.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return;
			}

			Intent intent = new Intent(v.getContext(), ActVideo.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);
		}

		if (v.getTag().equals("btn_facebook")) {
			helper.getDataByIdentifier("btn_facebook", con);
			if (!Helper.isOnline(con)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(con);
				builder.setTitle(con.getResources().getString(R.string.avviso));
				builder.setIcon(R.drawable.warning);
				builder.setMessage(con.getResources().getString(R.string.nessuna_connessione))
						.setCancelable(false)
						.setPositiveButton(con.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return;
			}


			Intent intent = new Intent(v.getContext(), ActFacebook.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			con.startActivity(intent);
		}
	}


	/**
	 * Grey background for template 1; removeBackground makes it fully transparent for templates 2
	 * and 3.
	 */
	public void setBackground() {
		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.act_main);
		parentLayout.setBackgroundColor(Color.parseColor("#666666"));
	}

	public void removeBackground() {
		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.act_main);
		parentLayout.setBackgroundColor(Color.parseColor("#00000000"));
	}

	/**
	 * super is not called, so Back does not finish this activity by itself; the application's
	 * close() decides what happens.
	 */
	@Override
	public void onBackPressed() {
		((PersonalAutoBodyShop) this.getApplication()).close();
	}

    /*
	 * Implementing Google GCM
     */

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Sender ID (project number) used to register with GCM.
	 */
	GoogleCloudMessaging gcm;
	/**
	 * Passed to gcm.register in RegisterBackground.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "GCMDemo";

	/**
	 * Token read in resumeMainActivity and overwritten by RegisterBackground on its worker thread.
	 */
	String regid;

	/**
	 * Registers with GCM off the main thread and stores the token. On IOException nothing is
	 * stored, so the token stays empty and the next resume tries again; either outcome is only
	 * logged.
	 */
	class RegisterBackground extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String msg = "";
			try {
				Log.i("uuu", "uuu " + regid);
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				Log.i("uuu", "uuu" + SENDER_ID);
				// A blocking network call, which is why it runs in doInBackground.
				regid = gcm.register(SENDER_ID);
				Log.i("uuu", "uuu " + regid);


				msg = "Dvice registered, registration ID=" + regid;

				Log.i("uuu", "uuu" + msg);

				// Persist the regID - no need to register again.
				Log.i("uuu", "uuu");
				// Stored under notifications_token in the default preferences, the key
				// getRegistrationId reads.
				storeRegistrationId(context, regid);
			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			Log.i(TAG, "GCMDemo " + msg + "\n");
		}

		private void sendRegistrationIdToBackend() {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("regid", regid));

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"http://backend.example/getdevice.php");

			try {

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				httpclient.execute(httppost);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(ActMain.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	private boolean checkPlayServices() {
		// Returns true only for SUCCESS. Any other code returns false without showing a resolution
		// dialog; codes that are not user-recoverable are also logged.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		Log.i("uuu", "uuu" + resultCode + " - 0");
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 * registration ID.
	 */
	private String getRegistrationId(Context context) {
		// Reads the default preferences of the application context, not the context argument;
		// returns "" when no token was stored.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		return prefs.getString("notifications_token", "");
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// Throws RuntimeException if the app's own package cannot be found.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Stores the registration ID in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId   registration ID
	 */
	public void storeRegistrationId(Context context, String regId) {
		// commit writes synchronously; called from RegisterBackground, it blocks that worker
		// thread, not the main thread.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("notifications_token", regId);
		editor.commit();
	}

    /**
     * Same offline guard as homeButtonPressed, but started from this activity without
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public void btn_offerte_pressed(View v) {

		if (!Helper.isOnline(ActMain.this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActMain.this);
			builder.setTitle(getResources().getString(R.string.avviso));
			builder.setIcon(R.drawable.warning);
			builder.setMessage(getResources().getString(R.string.nessuna_connessione))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			return;
		}

		startActivity(new Intent(ActMain.this, ActOfferte.class));
    }

	/**
	 * Opens the garage with no connectivity check, unlike the offers button.
	 */
	public void btn_my_garage_pressed(View v) {
		startActivity(new Intent(ActMain.this, ActMyGarage.class));
	}

    /**
     * Masking with SCREENLAYOUT_SIZE_MASK keeps only the size class, so other screenLayout bits
     * cannot change the result.
     */
    public boolean isTablet(Context ctx){
		/* Verifico se il dispositivo è un tablet */
        int screenSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large or xlarge counts as a tablet, sent as device_type_extra.
        boolean xlarge = ((screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) );
        boolean large = ((screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE));
        return xlarge || large;
    }




}
