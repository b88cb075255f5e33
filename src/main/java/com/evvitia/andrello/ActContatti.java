/*
 * Fills the contacts screen from the locally stored "btn_contatti" data and, when the
 * "btn_azienda" data names a logo, shows the company title, subtitle and logo in the header.
 * onCreate opens the disk cache and stores the application context and logo view in static fields
 * before setLogoTitoloSottotitolo starts AsyncFix, because the static handler reads those fields.
 * AsyncFix downloads the logo into the disk cache off the main thread when the device is online
 * and the logo is not cached yet, then posts the cache key to the handler. The handler reads the
 * bitmap back from the cache and sets it on the logo view.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import utils.DiskLruImageCache;
import utils.Helper;
import utils.ImageDownloader;

/**
 * Builds one block per entry of DET_CONTATTI: name, address, phone, fax and a button that opens
 * ActRichiediInfo. A separator goes between blocks, never after the last one.
 */
public class ActContatti extends AppCompatActivity {
	private static Helper helper = new Helper();
	/**
	 * Static so the static handler, which holds no activity reference, can reach the context and
	 * logo view; both are set in onCreate before AsyncFix can run.
	 */
	static Context context;
	static ImageView img_logo;
	/**
	 * Reassigned on every onCreate, so the handler and AsyncFix read whichever cache instance was
	 * created last; keys are logo file names without their extension.
	 */
	public static DiskLruImageCache disc_cache;
	/**
	 * Button size in pixels; the height is also the side of the square arrow icon.
	 */
	int px_height_button,px_width_button;
	
	JsonObject local_data;
	JsonObject local_data_azienda;
	
	@Override 
	public void onStart() {
		    super.onStart();
		    EasyTracker.getInstance(getApplicationContext()).activityStart(this); 
	}
	
	@Override
	public void onStop() {
		   super.onStop();
		   EasyTracker.getInstance(this.getApplicationContext()).activityStop(this); 
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened first, before setLogoTitoloSottotitolo can start AsyncFix, which reads and fills
		// this cache; the numbers are the size limit, format and quality passed to
		// DiskLruImageCache.
		disc_cache = new DiskLruImageCache(getApplicationContext(),"PersonalCache" , 4 * 1024 * 1024, Bitmap.CompressFormat.PNG ,70);
		
		// applyDimension scales dp by screen density: 40dp at density 2.0 gives 80px, then the
		// cast drops any fraction.
		px_height_button = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP ,40, getResources().getDisplayMetrics());
		px_width_button = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP ,200, getResources().getDisplayMetrics());	
		setContentView(R.layout.activity_act_contatti);
		// Must follow setContentView, since it looks up the toolbar in the inflated layout.
		setColoriPagina();				
		context = this.getApplicationContext();
		img_logo = (ImageView) findViewById(R.id.img_logo);		
		
		local_data = helper.getDataByIdentifier("btn_contatti", getApplicationContext());	
		local_data_azienda = helper.getDataByIdentifier("btn_azienda", getApplicationContext());
		
		setTitle(local_data.get("btn_text").getAsString());
		
		// An empty DET_LOGO skips the header entirely, so no title, subtitle or download is set
		// up.
		if(!local_data_azienda.get("DET_LOGO").getAsString().equals("")) setLogoTitoloSottotitolo();
		
		// Final so each button's click listener can keep its own entry from the array.
		final JsonArray data_contatti = local_data.get("DET_CONTATTI").getAsJsonArray();		
		for(int i = 0; i < data_contatti.size(); i++){

			// Entry layout: 0 is shown as the name, 1 after "Tel: ", 2 as the address, 3 after
			// "Fax: ", and 8 is the position sent to ActRichiediInfo. Indexes 0 to 3 are read while building
			// the block; index 8 is read on click.
			final JsonArray sede = data_contatti.get(i).getAsJsonArray();
			
			ViewGroup layout = (ViewGroup) findViewById(R.id.view_contatti);
			
			TextView nome = new TextView(this);
			nome.setText(sede.get(0).getAsString());
			nome.setTypeface(null, Typeface.BOLD);

			TextView indirizzo = new TextView(this);
			indirizzo.setText(sede.get(2).getAsString());			
			
			TextView tel = new TextView(this);
			tel.setText("Tel: "+sede.get(1).getAsString());			
			
			TextView fax = new TextView(this);
			fax.setText("Fax: "+sede.get(3).getAsString());
			
			Button maggiori_info = new Button(this);
			Drawable img_freccia_pulsante  = getApplicationContext().getResources().getDrawable(R.drawable.freccia_pulsante);
			// Square bounds equal to the button height, so the icon fills the button's full height
			// on its left side.
			img_freccia_pulsante.setBounds(0, 0, px_height_button, px_height_button);
			maggiori_info.setCompoundDrawables(img_freccia_pulsante, null, null, null);
			maggiori_info.setGravity(Gravity.CENTER);	  			
			maggiori_info.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)this.getApplication()).getColors(2)));
			maggiori_info.setText(getResources().getString(R.string.maggiori_info));
			maggiori_info.setTextColor(Color.WHITE);
			maggiori_info.setTextSize(12);
			maggiori_info.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					Intent myIntent = new Intent(view.getContext(), ActRichiediInfo.class);
					// NEW_TASK is needed because the activity is started from the application
					// context, not from this activity.
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle extras = new Bundle();
					// Index 8 is read on tap, not while building, so an entry without it only
					// fails when its button is pressed.
					extras.putInt("id_sede", sede.get(8).getAsInt());	
					myIntent.putExtras(extras);
					getApplicationContext().startActivity(myIntent);
				}
			});
			LinearLayout.LayoutParams params_eme = new LinearLayout.LayoutParams(px_width_button, px_height_button);			
			// Margins are raw pixels, not dp, unlike the button size.
			params_eme.setMargins(0,20,0,20);
			maggiori_info.setLayoutParams(params_eme);	
			maggiori_info.setPadding(0, 0, 0, 0);
			
			layout.addView(nome);
			layout.addView(indirizzo);
			layout.addView(tel);
			layout.addView(fax);	
			layout.addView(maggiori_info);
			
			if(i < data_contatti.size()-1) {	
				//linea separatrice
				View separator = new View(this);
				LinearLayout.LayoutParams param_separator = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
				param_separator.setMargins(0, 10, 0, 10);
				separator.setLayoutParams(param_separator);
				separator.setBackgroundColor(Color.WHITE);
				
				layout.addView(separator);	
			}

		}
	}

	@SuppressLint("NewApi")
	private void setColoriPagina(){
		// Index 2 of the application's colours is also the button background, so toolbar and
		// buttons match.
		String color = ((PersonalAutoBodyShop)this.getApplication()).getColors(2);

		RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.tbar_contatti);
		toolbar.setBackgroundColor(Color.parseColor(color));
	}
	
	private void setLogoTitoloSottotitolo(){
		// Re-reads btn_azienda into the field that AsyncFix reads DET_LOGO from.
		local_data_azienda = helper.getDataByIdentifier("btn_azienda", getApplicationContext());
		
		TextView titolo = ((TextView)findViewById(R.id.titolo));
		TextView sottotitolo = ((TextView)findViewById(R.id.sottotitolo));

		JsonArray data = helper.getLocalData(getApplicationContext());
		// With no local data the title and subtitle stay unset and the logo is never fetched.
		if (data.size() == 0) return;

		titolo.setText(data.get(0).getAsJsonObject().get("DET_NOME").getAsString());
		sottotitolo.setText(data.get(0).getAsJsonObject().get("DET_TITOLO").getAsString());
		new AsyncFix(this, handler).execute();
	}
	
	/**
	 * Receives only the cache key under "data" and reads the bitmap from disc_cache itself, so the
	 * message stays small.
	 */
	private static final Handler handler = new Handler() {
		public void handleMessage(Message message) {
			Bundle bundle = message.getData(); 	
			String img_name = bundle.getString("data");	
		    BitmapDrawable bm = new BitmapDrawable(context.getResources(),disc_cache.getBitmap(img_name));				    
			img_logo.setImageDrawable(bm);
		}
	};
	
	/**
	 * Reads local_data_azienda and the application from the enclosing activity; the Activity
	 * argument is not kept.
	 */
	private class AsyncFix extends AsyncTask<String, Void, String> {
		 	private Handler handler;
		 	
		    public AsyncFix(Activity a, Handler h) {
		       handler = h;
		    }
	
	        @Override
	        protected void onPreExecute() {

	        }
	
	        @Override
	        protected String doInBackground(String... args) {
	        	String img_name_cache = local_data_azienda.get("DET_LOGO").getAsString();
	        	String url_logo = ((PersonalAutoBodyShop)getApplication()).getRemoteUrlLogo()+local_data_azienda.get("DET_LOGO").getAsString();
				// The cache key is the file name up to its first dot: "logo.v2.png" gives "logo";
				// a name without a dot is kept whole.
				img_name_cache = img_name_cache.split("\\.")[0];
				
				// When offline or already cached nothing is downloaded, yet the key is still
				// returned so the handler shows any copy already in the cache.
				if(helper.isOnline(context)){
			        if(!disc_cache.containsKey(img_name_cache)){	        		
			        	Bitmap bmimg = ImageDownloader.getBitmapFromURL(url_logo);
			        	disc_cache.put(img_name_cache, bmimg );
			        }	
				}
		        return img_name_cache;   
	        }	
	        
	        @Override
	        protected void onPostExecute(String img_name_cache) {
				// Runs on the main thread after doInBackground and forwards the key to the
				// handler.
				Message message = handler.obtainMessage();
				Bundle bundle = new Bundle(); 
			    bundle.putString("data", img_name_cache);
			    message.setData(bundle);
			    handler.sendMessage(message);
	        }
	}
}
