/*
 * Adds a car to, or edits one in, a list of cars stored as a JSON array string under the
 * "array_auto" key of the default shared preferences. Without an "id_auto" extra it shows an empty
 * form, and saving appends a new car with six empty deadlines. With that extra it fills the form
 * from that array index, draws each deadline's day, month and status icon, and collapses the form
 * under a toolbar that toggles it open and shut. Tapping a deadline opens a date-and-reminder
 * dialog whose save writes only that deadline, starts ServiceScadenze and redraws the page through
 * createAggiungiAuto. A photo from the camera or the gallery is resized into one fixed file, and
 * its thumbnail is put in the static disk cache under a random key that the car record keeps as
 * "key_image".
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonObject;
import com.evvitia.andrello.Services.ServiceScadenze;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.DiskLruImageCache;
import utils.Helper;

@SuppressLint("NewApi") public class ActAggiungiAuto extends AppCompatActivity 
{
	/**
	 * Used for the page data lookup, for resizing picked photos and for building their thumbnails.
	 */
	private Helper helper = new Helper();
	/**
	 * Kept as a field so the edit load can find the stored month by comparing its label text with
	 * each entry.
	 */
	ArrayAdapter<CharSequence> adapter_mesi;
	/**
	 * Position 0 holds the "Anno immatricolazione" placeholder, and positions 1 onward hold the
	 * years from the current one down to 1990.
	 */
	ArrayAdapter<String> adapter_anni;
	/**
	 * -1 means a new car. Any other value is the car's index in the stored array, and
	 * inserisciAuto and saveAuto both write at that index.
	 */
	int id_auto;
	/**
	 * Disk-cache key of the current photo's thumbnail, or "" when there is none. inserisciAuto
	 * copies it into the record as "key_image".
	 */
	String key_image;
	/**
	 * Page data for "btn_my_garage". Its "btn_text" becomes the activity title.
	 */
	JsonObject local_data;
	JsonObject local_data_azienda;
	/**
	 * Name of the deadline the open dialog edits, such as "revisione". setScadenza sets it from
	 * the view tag, and saveAuto uses it as the key to replace inside "scadenze".
	 */
	String scadenza_to_modify;
	/**
	 * The edited car's "scadenze" object. It is set only while an existing car is loaded, and
	 * setScadenza reads the current deadline values from it.
	 */
	JSONObject scadenze_to_modify;
	/**
	 * A new instance replaces this static cache on every createAggiungiAuto run, sized 4 * 1024 *
	 * 1024 = 4,194,304 bytes and storing PNG. onActivityResult writes thumbnails into it, and the
	 * edit load reads them back.
	 */
	public static DiskLruImageCache disc_cache;
	
    @Override
    public void onResume() 
    {
		super.onResume();
    }
	@Override
	public void onStart()
	{
		super.onStart();
		// Analytics session tracking. It is paired with activityStop in onStop so each visible
		// period of the screen is counted once.
		EasyTracker.getInstance(getApplicationContext()).activityStart(this);
	}
	@Override
	public void onStop()
	{
		super.onStop();
		// Closes the analytics period opened in onStart.
		EasyTracker.getInstance(getApplicationContext()).activityStop(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// All setup lives in createAggiungiAuto so saveAuto can call it again to redraw the whole
		// page from stored data.
		createAggiungiAuto();
	}

	public void createAggiungiAuto()
	{
		// These fields are reset on every run because saveAuto reruns this method. key_image is
		// then reloaded below only if the stored record has a cached photo.
		id_auto = -1;
		key_image = "";
		scadenza_to_modify = "";
		//Crea CACHE
		disc_cache = new DiskLruImageCache(this.getApplicationContext() /*context*/,
		        "PersonalCache" /*uniqueName*/, 4 * 1024 * 1024 /*cacheSize in bytes*/,
		        Bitmap.CompressFormat.PNG /*compressFormat*/, 70 /*quality*/);	
		
		// Temporary title. It is overwritten below with the page's "btn_text" once the layout is
		// set.
		setTitle("My Garage");
		
		local_data = helper.getDataByIdentifier("btn_my_garage", getApplicationContext());
		local_data_azienda = helper.getDataByIdentifier("btn_azienda", getApplicationContext());
		
		// The extra switches the screen to edit mode. Without it id_auto stays -1 and the form
		// stays empty.
		if(getIntent().hasExtra("id_auto"))
			id_auto = getIntent().getExtras().getInt("id_auto");		
		
		// The layout must be set before setColoriPagina and every findViewById call below, since
		// they all look up views in it.
		setContentView(R.layout.activity_act_aggiungi_auto);
		
		setColoriPagina();
		
		setTitle(local_data.get("btn_text").getAsString());
		
		//CARICA MARCHE NELLO SPINNER
		Spinner spinner = (Spinner) findViewById(R.id.marca_spinner);
		// Spinner positions line up one-to-one with R.array.marche_id, which is how inserisciAuto
		// turns a position into a brand id.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.marche_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		//CARICA ANNO IMMATRICOLAZIONE
		int year_finale = 1990;
		Spinner spinner_anni = (Spinner) findViewById(R.id.anno_immatricolazione);
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		adapter_anni = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter_anni.add("Anno immatricolazione");
		// Counts down from the current year. The adapter then holds thisYear - 1990 + 2 entries:
		// the placeholder plus one per year.
		for (int i = thisYear; i >= year_finale; i--)
		{
			adapter_anni.add(i + "");
		}
		adapter_anni.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_anni.setAdapter(adapter_anni);
		
		//CARICA MESE IMMATRICOLAZIONE
		Spinner spinner_mesi = (Spinner) findViewById(R.id.mese_immatricolazione);
		adapter_mesi = ArrayAdapter.createFromResource(this, R.array.mesi_array, android.R.layout.simple_spinner_item);
		adapter_mesi.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_mesi.setAdapter(adapter_mesi);
		
		//add auto
		Button btn_agg_auto = (Button)findViewById(R.id.btn_aggiungi_auto);
		// Saving writes the record and closes the screen. A JSONException is only printed, and the
		// activity stays open.
		btn_agg_auto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	try
            	{
            		inserisciAuto(id_auto);
            	} 
            	catch (JSONException e)
            	{
            		e.printStackTrace();
            	}
            }
        });
		
		
		
		// Edit mode: fill the form from the stored record, add the deadline panel and collapse the
		// form.
		if(id_auto != -1)
		{
			Log.i("auto_to_modify", id_auto+"");
			
			// An empty string comes back when nothing has been stored yet. Parsing it throws,
			// which the catch below only prints.
			String stringJson = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("array_auto", "");
			JSONObject auto = null;
			JSONArray jsonarray = null;
			try
			{
				jsonarray = new JSONArray(stringJson);
				// getJSONObject throws JSONException when id_auto is outside the array. The
				// exception is caught and printed.
				auto = jsonarray.getJSONObject(id_auto);
			} 
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			
			EditText txt_targa = (EditText) findViewById(R.id.txt_targa);
			EditText txt_colore = (EditText) findViewById(R.id.txt_colore);
			EditText txt_telaio = (EditText) findViewById(R.id.txt_telaio);
			EditText txt_modello = (EditText) findViewById(R.id.txt_modello);
			EditText txt_versione = (EditText) findViewById(R.id.txt_versione);
			EditText txt_compagnia_assicurativa = (EditText) findViewById(R.id.txt_compagnia_assicurativa);
			EditText txt_misura_gomme_invernali = (EditText) findViewById(R.id.txt_misura_gomme_invernali);
			EditText txt_misura_gomme_estive = (EditText) findViewById(R.id.txt_misura_gomme_estive);
			EditText txt_km_attuali = (EditText) findViewById(R.id.txt_km_attuali);
			EditText txt_km_medio_annuo = (EditText) findViewById(R.id.txt_km_medio_annuo);
			EditText txt_codice_radio = (EditText) findViewById(R.id.txt_codice_radio);
			EditText txt_numero_polizza = (EditText) findViewById(R.id.txt_numero_polizza_assicurativa);
			CheckBox ckb_auto_principale = (CheckBox)findViewById(R.id.ckb_auto_principale);
			ImageButton btn_foto_auto =  (ImageButton)findViewById(R.id.btn_foto_auto);
			ImageButton btn_remove_foto_auto =  (ImageButton)findViewById(R.id.btn_remove_foto_auto);
			
			try
			{
				txt_targa.setText(auto.getString("targa"));
				txt_colore.setText(auto.getString("colore"));
				txt_telaio.setText(auto.getString("telaio"));
				
				// The record stores the brand id, not the spinner position. The loop searches
				// marche_id for it, and if nothing matches the spinner keeps its first item.
				int marca_new = auto.getInt("marca");
				int[] marche_arr = getResources().getIntArray(R.array.marche_id);
				
				for(int m=0; m<marche_arr.length; m++)
				{
					if(marca_new == marche_arr[m])
						spinner.setSelection(m);
				}
				txt_modello.setText(auto.getString("modello"));
				txt_versione.setText(auto.getString("versione"));
				txt_compagnia_assicurativa.setText(auto.getString("compagnia_assicurativa"));
				txt_misura_gomme_invernali.setText(auto.getString("misura_invernali"));
				txt_misura_gomme_estive.setText(auto.getString("misura_estive"));
				
				// Year and month are matched by label text. If the stored value is the placeholder
				// label, position 0 is selected again.
				for(int l=0; l<adapter_anni.getCount(); l++)
				{
					if(adapter_anni.getItem(l).toString().equals(auto.getString("anno_immatricolazione")))
					{
						spinner_anni.setSelection(l);
					}
				}
				for(int h=0; h<adapter_mesi.getCount(); h++)
				{
					if(adapter_mesi.getItem(h).toString().equals(auto.getString("mese_immatricolazione")))
					{
						spinner_mesi.setSelection(h);
					}
				}
				txt_km_attuali.setText(auto.getString("km_attuali"));
				txt_km_medio_annuo.setText(auto.getString("km_medio_annuo"));
				txt_codice_radio.setText(auto.getString("codice_radio"));
				txt_numero_polizza.setText(auto.getString("numero_polizza"));
				
				// The photo is shown only when the stored key is non-empty and the disk cache
				// still holds that key. Otherwise the button keeps its layout image and key_image
				// stays "".
				if(
					(!auto.getString("key_image").equals(""))
					&&
  					(!auto.getString("key_image").equals(null))
					&&
					disc_cache.containsKey(auto.getString("key_image"))
				)
				{
					btn_foto_auto.setImageBitmap(disc_cache.getBitmap(auto.getString("key_image")));
					key_image = auto.getString("key_image");
					btn_remove_foto_auto.setVisibility(View.VISIBLE);
				}
					
				// "auto_preferita" is 1 for the main car and 0 for all others.
				if(auto.getInt("auto_preferita") == 1)
					ckb_auto_principale.setChecked(true);
				
				//AGGIUNGI LAYOUT SCADENZE
				//add view
				LinearLayout views_add_auto = (LinearLayout) findViewById(R.id.view_auto);
				// The deadline panel is inflated only in edit mode, so the deadline views, and
				// setScadenza's entry points, exist only for a saved car.
				View add_auto = getLayoutInflater().inflate(R.layout.item_scadenze, null);
				views_add_auto.addView(add_auto);

				// These views belong to the item_scadenze layout just added. They are found
				// through the activity because the panel is now part of its view tree.
				TextView giorno_garanzia = (TextView)findViewById(R.id.giorno_garanzia);
				TextView giorno_revisione = (TextView)findViewById(R.id.giorno_revisione);
				TextView giorno_tassa = (TextView)findViewById(R.id.giorno_tassa_circolazione);
				TextView giorno_gomme = (TextView)findViewById(R.id.giorno_cambio_gomme);
				TextView giorno_assicurazione = (TextView)findViewById(R.id.giorno_assicurazione);
				TextView giorno_manutenzione = (TextView)findViewById(R.id.giorno_manutenzione);
				
				//colora giorno
				giorno_garanzia.setTextColor(Color.parseColor(((PersonalAutoBodyShop)this.getApplication()).getColors(2)));
				giorno_revisione.setTextColor(Color.parseColor(((PersonalAutoBodyShop)this.getApplication()).getColors(2)));
				giorno_tassa.setTextColor(Color.parseColor(((PersonalAutoBodyShop)this.getApplication()).getColors(2)));
				giorno_gomme.setTextColor(Color.parseColor(((PersonalAutoBodyShop)this.getApplication()).getColors(2)));
				giorno_assicurazione.setTextColor(Color.parseColor(((PersonalAutoBodyShop)this.getApplication()).getColors(2)));
				giorno_manutenzione.setTextColor(Color.parseColor(((PersonalAutoBodyShop)this.getApplication()).getColors(2)));
				
				// Kept in a field so setScadenza can read the current values of the deadline it
				// opens.
				scadenze_to_modify = auto.getJSONObject("scadenze");
				
				//CARICA DATE E IMPOSTA FORMATO
				Log.e("date_scadenza", scadenze_to_modify+"");
				// Each deadline has "data", "attiva", "notifica" and "tempo". "data" stays ""
				// until the deadline is first set in the dialog.
				String data_garanzia = (scadenze_to_modify.getJSONObject("garanzia").getString("data"));
				String data_revisione = (scadenze_to_modify.getJSONObject("revisione").getString("data"));
				String data_tassa = (scadenze_to_modify.getJSONObject("tassa_circolazione").getString("data"));
				String data_gomme = (scadenze_to_modify.getJSONObject("cambio_gomme").getString("data"));
				String data_manutenzione = (scadenze_to_modify.getJSONObject("manutenzione").getString("data"));
				String data_assicurazione = (scadenze_to_modify.getJSONObject("assicurazione").getString("data"));
				
				int notifica_nuova_garanzia = scadenze_to_modify.getJSONObject("garanzia").getInt("notifica");
				int notifica_nuova_revisione = scadenze_to_modify.getJSONObject("revisione").getInt("notifica");
				int notifica_nuova_tassa = (scadenze_to_modify.getJSONObject("tassa_circolazione").getInt("notifica"));
				int notifica_nuova_gomme = (scadenze_to_modify.getJSONObject("cambio_gomme").getInt("notifica"));
				int notifica_nuova_assicurazione = (scadenze_to_modify.getJSONObject("assicurazione").getInt("notifica"));
				int notifica_nuova_manutenzione = (scadenze_to_modify.getJSONObject("manutenzione").getInt("notifica"));
				
				// Matches the unpadded format saveAuto writes. For example, picker month 2 and day
				// 5 in year Y are stored as "Y-3-5", then shown as the locale's short month name
				// with Y, and as day "05".
				SimpleDateFormat fmt_to_ext = new SimpleDateFormat("yyyy-M-d");
				SimpleDateFormat mFormat = new SimpleDateFormat("MMM yyyy");
				SimpleDateFormat mFormat_day = new SimpleDateFormat("dd");
				
				//imposta le View
				if(!data_garanzia.equals(""))
				{
					// A deadline with an empty date keeps the layout's default texts and status
					// icon.
					TextView month_garanzia = (TextView)findViewById(R.id.mese_anno_garanzia);
					Date my_date = fmt_to_ext.parse(data_garanzia);
					month_garanzia.setText(mFormat.format(my_date));
					giorno_garanzia.setText(mFormat_day.format(my_date));
					// The day text is enlarged only once a real date replaces the layout default.
					giorno_garanzia.setTextSize(27);
					
					//status
					ImageView status = (ImageView)findViewById(R.id.img_status_garanzia);
						
					Date date_today = new Date();
					// The parsed date is midnight at the start of the due day, so from that moment
					// on the deadline counts as past and shows the alert icon. Before that, a bell
					// shows if the reminder is on; otherwise the icon is hidden.
					if(date_today.after(my_date))
					{
						status.setImageDrawable(getResources().getDrawable(R.drawable.alert));
						status.setVisibility(View.VISIBLE);
					}else if(notifica_nuova_garanzia == 1){
						status.setImageDrawable(getResources().getDrawable(R.drawable.campanello));
						status.setVisibility(View.VISIBLE);
					}
					else
					{
						status.setVisibility(View.GONE);
					}
				}
				// The same display and status steps repeat for revisione, tassa_circolazione,
				// cambio_gomme, manutenzione and assicurazione, each with its own views.
				if(!data_revisione.equals(""))
				{
					TextView month_revisione = (TextView)findViewById(R.id.mese_anno_revisione);
					Date my_date = fmt_to_ext.parse(data_revisione);
					month_revisione.setText(mFormat.format(my_date));
					giorno_revisione.setText(mFormat_day.format(my_date));
					giorno_revisione.setTextSize(27);
					//status
					ImageView status = (ImageView)findViewById(R.id.img_status_revisione);
					
					Date date_today = new Date();
					if(date_today.after(my_date))
					{
						status.setImageDrawable(getResources().getDrawable(R.drawable.alert));
						status.setVisibility(View.VISIBLE);
					}else if(notifica_nuova_revisione == 1){
						status.setImageDrawable(getResources().getDrawable(R.drawable.campanello));
						status.setVisibility(View.VISIBLE);
					}
					else
					{
						status.setVisibility(View.GONE);
					}
				}
				if(!data_tassa.equals(""))
				{
					TextView month_tassa = (TextView)findViewById(R.id.mese_anno_tassa_circolazione);
					Date my_date = fmt_to_ext.parse(data_tassa);
					month_tassa.setText(mFormat.format(my_date));
					giorno_tassa.setText(mFormat_day.format(my_date));
					giorno_tassa.setTextSize(27);
					//status
					ImageView status = (ImageView)findViewById(R.id.img_status_tassa_circolazione);
					
					Date date_today = new Date();
					if(date_today.after(my_date))
					{
						status.setImageDrawable(getResources().getDrawable(R.drawable.alert));
						status.setVisibility(View.VISIBLE);
					}else if(notifica_nuova_tassa == 1){
						status.setImageDrawable(getResources().getDrawable(R.drawable.campanello));
						status.setVisibility(View.VISIBLE);
					}
					else
					{
						status.setVisibility(View.GONE);
					}
				}
				if(!data_gomme.equals(""))
				{
					TextView month_cambio_gomme = (TextView)findViewById(R.id.mese_anno_cambio_gomme);
					Date my_date = fmt_to_ext.parse(data_gomme);
					month_cambio_gomme.setText(mFormat.format(my_date));
					giorno_gomme.setText(mFormat_day.format(my_date));
					giorno_gomme.setTextSize(27);
					//status
					ImageView status = (ImageView)findViewById(R.id.img_status_cambio_gomme);
					
					Date date_today = new Date();
					if(date_today.after(my_date))
					{
						status.setImageDrawable(getResources().getDrawable(R.drawable.alert));
						status.setVisibility(View.VISIBLE);
					}else if(notifica_nuova_gomme == 1){
						status.setImageDrawable(getResources().getDrawable(R.drawable.campanello));
						status.setVisibility(View.VISIBLE);
					}
					else
					{
						status.setVisibility(View.GONE);
					}
				}
				if(!data_manutenzione.equals(""))
				{
					TextView month_manutenzione = (TextView)findViewById(R.id.mese_anno_manutenzione);
					Date my_date = fmt_to_ext.parse(data_manutenzione);
					month_manutenzione.setText(mFormat.format(my_date));
					giorno_manutenzione.setText(mFormat_day.format(my_date));
					giorno_manutenzione.setTextSize(27);
					//status
					ImageView status = (ImageView)findViewById(R.id.img_status_manutenzione);
					
					Date date_today = new Date();
					if(date_today.after(my_date))
					{
						status.setImageDrawable(getResources().getDrawable(R.drawable.alert));
						status.setVisibility(View.VISIBLE);
					}else if(notifica_nuova_manutenzione == 1){
						status.setImageDrawable(getResources().getDrawable(R.drawable.campanello));
						status.setVisibility(View.VISIBLE);
					}
					else
					{
						status.setVisibility(View.GONE);
					}
				}
				if(!data_assicurazione.equals(""))
				{
					TextView month_assicurazione = (TextView)findViewById(R.id.mese_anno_assicurazione);
					Date my_date = fmt_to_ext.parse(data_assicurazione);
					month_assicurazione.setText(mFormat.format(my_date));
					giorno_assicurazione.setText(mFormat_day.format(my_date));
					giorno_assicurazione.setTextSize(27);
					//status
					ImageView status = (ImageView)findViewById(R.id.img_status_assicurazione);
					
					Date date_today = new Date();
					if(date_today.after(my_date))
					{
						status.setImageDrawable(getResources().getDrawable(R.drawable.alert));
						status.setVisibility(View.VISIBLE);
					}else if(notifica_nuova_assicurazione == 1){
						status.setImageDrawable(getResources().getDrawable(R.drawable.campanello));
						status.setVisibility(View.VISIBLE);
					}
					else
					{
						status.setVisibility(View.GONE);
					}
				}
				
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}catch (ParseException e) {
				// A date that fails to parse stops the filling here. Deadlines handled before it
				// keep their values, and later ones keep the layout defaults.
				Log.e("errore!!!", e.getMessage());
				e.printStackTrace();
			}
			
			// In edit mode the form starts collapsed, with the expand icon showing. A tap on the
			// toolbar calls espandiAuto.
			LinearLayout ll_aggiungi_auto = (LinearLayout)findViewById(R.id.view_aggiungi_auto);
			ll_aggiungi_auto.setVisibility(View.GONE);
			
			final ImageView corner_tbar = (ImageView)findViewById(R.id.image_corner_tbar);
			corner_tbar.setImageDrawable(getResources().getDrawable(R.drawable.piu_espandi));
		
			RelativeLayout comprimi_espandi = (RelativeLayout)findViewById(R.id.tbar_add_auto);
			comprimi_espandi.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					espandiAuto();
				}
			});
		}
	}
	
	
	//colora
	private void setColoriPagina() {
	
		((RelativeLayout)findViewById(R.id.tbar_add_auto)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)this.getApplication()).getColors(2)));
		((ImageButton)findViewById(R.id.btn_foto_auto)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)this.getApplication()).getColors(2)));
		((Button)findViewById(R.id.btn_aggiungi_auto)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)this.getApplication()).getColors(2)));
		
	}
	
	/**
	 * Shows the form and switches the icon to collapse. It then replaces the toolbar listener so
	 * the next tap calls comprimiAuto, and together the two methods form a toggle.
	 */
	protected void espandiAuto()
	{
		LinearLayout ll_aggiungi_auto = (LinearLayout)findViewById(R.id.view_aggiungi_auto);
		ll_aggiungi_auto.setVisibility(View.VISIBLE);
		final ImageView corner_tbar = (ImageView)findViewById(R.id.image_corner_tbar);
		corner_tbar.setImageDrawable(getResources().getDrawable(R.drawable.meno_comprimi));
		
		RelativeLayout comprimi_espandi = (RelativeLayout)findViewById(R.id.tbar_add_auto);
		comprimi_espandi.setOnClickListener(null);
		comprimi_espandi.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				comprimiAuto();
			}
		});
	}
	/**
	 * Mirror of espandiAuto: hides the form, restores the expand icon and sets the next tap to
	 * expand.
	 */
	protected void comprimiAuto()
	{
		LinearLayout ll_aggiungi_auto = (LinearLayout)findViewById(R.id.view_aggiungi_auto);
		ll_aggiungi_auto.setVisibility(View.GONE);
		
		final ImageView corner_tbar = (ImageView)findViewById(R.id.image_corner_tbar);
		corner_tbar.setImageDrawable(getResources().getDrawable(R.drawable.piu_espandi));
		
		RelativeLayout comprimi_espandi = (RelativeLayout)findViewById(R.id.tbar_add_auto);
		comprimi_espandi.setOnClickListener(null);
		comprimi_espandi.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				espandiAuto();
			}
		});
	}
	
	/**
	 * Builds a record from the form and merges it into the stored array, appending when id_auto is
	 * -1 and replacing otherwise. It then commits and closes the activity.
	 */
	public void inserisciAuto(int id_auto) throws JSONException
	{
		EditText txt_targa = (EditText) findViewById(R.id.txt_targa);
		EditText txt_colore = (EditText) findViewById(R.id.txt_colore);
		EditText txt_telaio = (EditText) findViewById(R.id.txt_telaio);
		Spinner spn_marca = (Spinner) findViewById(R.id.marca_spinner);
		EditText txt_modello = (EditText) findViewById(R.id.txt_modello);
		EditText txt_versione = (EditText) findViewById(R.id.txt_versione);
		EditText txt_compagnia_assicurativa = (EditText) findViewById(R.id.txt_compagnia_assicurativa);
		EditText txt_misura_gomme_invernali = (EditText) findViewById(R.id.txt_misura_gomme_invernali);
		EditText txt_misura_gomme_estive = (EditText) findViewById(R.id.txt_misura_gomme_estive);
		Spinner spn_anno_immatricolazione = (Spinner) findViewById(R.id.anno_immatricolazione);
		Spinner spn_mese_immatricolazione = (Spinner) findViewById(R.id.mese_immatricolazione);
		EditText txt_km_attuali = (EditText) findViewById(R.id.txt_km_attuali);
		EditText txt_km_medio_annuo = (EditText) findViewById(R.id.txt_km_medio_annuo);
		EditText txt_codice_radio = (EditText) findViewById(R.id.txt_codice_radio);
		EditText txt_numero_polizza_assicurativa = (EditText) findViewById(R.id.txt_numero_polizza_assicurativa);
		CheckBox ckb_auto_principale = (CheckBox)findViewById(R.id.ckb_auto_principale);
		
		//RECUPERA DATI
		String targa = txt_targa.getText().toString().trim();
		String colore = txt_colore.getText().toString().trim();
		String telaio = txt_telaio.getText().toString().trim();
		
		int pos = spn_marca.getSelectedItemPosition();
		int[] marche_int = getResources().getIntArray(R.array.marche_id);
		
		// Maps the spinner position to the brand id. For example, position 3 stores marche_id[3].
		int id_marca = marche_int[pos];
		
		String modello = txt_modello.getText().toString().trim();
		String versione = txt_versione.getText().toString().trim();
		String compagnia_assicurativa = txt_compagnia_assicurativa.getText().toString().trim();
		String misura_invernali = txt_misura_gomme_invernali.getText().toString().trim();
		String misura_estive = txt_misura_gomme_estive.getText().toString().trim();
		// Stores the selected label as text. If no year was chosen, the placeholder "Anno
		// immatricolazione" is saved.
		String anno_immatricolazione = spn_anno_immatricolazione.getSelectedItem().toString().trim();
		String mese_immatricolazione = spn_mese_immatricolazione.getSelectedItem().toString().trim();
		String km_attuali = txt_km_attuali.getText().toString().trim();
		String km_medio_annuo = txt_km_medio_annuo.getText().toString().trim();
		String codice_radio = txt_codice_radio.getText().toString().trim();
		String numero_polizza = txt_numero_polizza_assicurativa.getText().toString().trim();
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("targa", targa);
		jsonObject.put("colore", colore);
		jsonObject.put("telaio", telaio);
		jsonObject.put("marca", id_marca);
		jsonObject.put("modello", modello);
		jsonObject.put("versione", versione);
		jsonObject.put("compagnia_assicurativa", compagnia_assicurativa);
		jsonObject.put("misura_invernali", misura_invernali);
		jsonObject.put("misura_estive", misura_estive);
		jsonObject.put("anno_immatricolazione", anno_immatricolazione);
		jsonObject.put("mese_immatricolazione", mese_immatricolazione);
		jsonObject.put("km_attuali", km_attuali);
		jsonObject.put("km_medio_annuo", km_medio_annuo);
		jsonObject.put("codice_radio", codice_radio);
		jsonObject.put("numero_polizza", numero_polizza);
		// Holds "" when no photo was taken or the photo was removed, so the edit load then shows
		// no photo.
		jsonObject.put("key_image", key_image);
		Log.i("ppppppppppp", "ppppppppppppp "+jsonObject);
		JSONObject js_scadenza = new JSONObject();
		
		String stringJson = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("array_auto", "");
		JSONArray jsonarray = new JSONArray();
		// When nothing has been stored yet, the empty array created above is kept.
		if(stringJson != "")
		{
			jsonarray = new JSONArray(stringJson);
		}
		
		if(ckb_auto_principale.isChecked())
		{
			// Keeps the main-car flag exclusive by clearing it on every stored car, including the
			// one being edited, which is replaced below anyway.
			for(int y=0; y<jsonarray.length(); y++)
			{
				jsonarray.put(y, jsonarray.getJSONObject(y).put("auto_preferita", 0));
			}
			jsonObject.put("auto_preferita", 1);
		}else{
			jsonObject.put("auto_preferita", 0);
		}
		
		// A new car gets all six deadlines, each with an empty date and 0 flags. The edit load
		// reads every one of these keys and throws if any is missing.
		if(id_auto == -1)
		{
			JSONObject scadenza_garanzia = new JSONObject();
			scadenza_garanzia.put("data", "");
			scadenza_garanzia.put("attiva", 0);
			scadenza_garanzia.put("notifica", 0);
			scadenza_garanzia.put("tempo", 0);
			js_scadenza.put("garanzia", scadenza_garanzia);
			
			JSONObject scadenza_revisione = new JSONObject();
			scadenza_revisione.put("data", "");
			scadenza_revisione.put("attiva", 0);
			scadenza_revisione.put("notifica", 0);
			scadenza_revisione.put("tempo", 0);
			js_scadenza.put("revisione", scadenza_revisione);
			
			JSONObject scadenza_tassa = new JSONObject();
			scadenza_tassa.put("data", "");
			scadenza_tassa.put("attiva", 0);
			scadenza_tassa.put("notifica", 0);
			scadenza_tassa.put("tempo", 0);
			js_scadenza.put("tassa_circolazione", scadenza_tassa);
			
			JSONObject scadenza_cambio_gomme = new JSONObject();
			scadenza_cambio_gomme.put("data", "");
			scadenza_cambio_gomme.put("attiva", 0);
			scadenza_cambio_gomme.put("notifica", 0);
			scadenza_cambio_gomme.put("tempo", 0);
			js_scadenza.put("cambio_gomme", scadenza_cambio_gomme);
			
			JSONObject scadenza_manutenzione = new JSONObject();
			scadenza_manutenzione.put("data", "");
			scadenza_manutenzione.put("attiva", 0);
			scadenza_manutenzione.put("notifica", 0);
			scadenza_manutenzione.put("tempo", 0);
			js_scadenza.put("manutenzione", scadenza_manutenzione);
			
			JSONObject scadenza_assicurazione = new JSONObject();
			scadenza_assicurazione.put("data", "");
			scadenza_assicurazione.put("attiva", 0);
			scadenza_assicurazione.put("notifica", 0);
			scadenza_assicurazione.put("tempo", 0);
			js_scadenza.put("assicurazione", scadenza_assicurazione);
			
			jsonObject.put("scadenze", js_scadenza);
			// The new car is appended, so its index equals the array's previous length.
			jsonarray.put(jsonObject);
		}else{
			// Editing keeps the stored deadlines, because the form has no deadline fields and
			// saveAuto writes deadlines separately.
			js_scadenza = jsonarray.getJSONObject(id_auto).getJSONObject("scadenze");
			jsonObject.put("scadenze", js_scadenza);
			jsonarray.put(id_auto, jsonObject);
		}
		
		String arrayString = jsonarray.toString();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putString("array_auto",arrayString );
		
		// commit writes synchronously, so the data is saved before finish closes the screen.
		editor.commit();
		finish();
	}

	/**
	 * The clicked view's tag is the deadline key, for example "garanzia". It needs
	 * scadenze_to_modify, which is set only when an existing car was loaded.
	 */
	public void setScadenza(View view) throws JSONException
	{
		String tag = view.getTag().toString();
		scadenza_to_modify = tag;
		JSONObject js_scadenza = scadenze_to_modify.getJSONObject(tag);
		
		final Dialog mDialog = new Dialog(ActAggiungiAuto.this);
		mDialog.setContentView(R.layout.dialog_date);
		mDialog.setTitle(getResources().getString(R.string.seleziona_data));
		final CheckBox ckb_notifica = (CheckBox)mDialog.findViewById(R.id.ckb_notifica);
		final SeekBar seek_notifica = (SeekBar)mDialog.findViewById(R.id.seek_notifica);
		final TextView txt_notifica = (TextView)mDialog.findViewById(R.id.txt_notifica);
		Button btn_salva = (Button)mDialog.findViewById(R.id.btn_salva_auto);
		Button btn_annulla = (Button)mDialog.findViewById(R.id.btn_annulla_auto);
		
		btn_salva.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)ActAggiungiAuto.this.getApplication()).getColors(2)));
		btn_annulla.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)ActAggiungiAuto.this.getApplication()).getColors(2)));
		
		final DatePicker d_picker = (DatePicker)mDialog.findViewById(R.id.date_picker_scad);
		
		txt_notifica.setText("0 Giorni prima");
		
		// Prefills the picker when a date exists, subtracting 1 because DatePicker months are
		// zero-based. For example, "Y-3-5" becomes updateDate(Y, 2, 5); with no date the picker
		// keeps its default.
		if(!js_scadenza.getString("data").equals(""))
		{
			String[] data_start_arr = js_scadenza.getString("data").split("-");
			
			Calendar calendar = Calendar.getInstance();		
			
			d_picker.updateDate(Integer.valueOf(data_start_arr[0]), Integer.valueOf(data_start_arr[1])-1, Integer.valueOf(data_start_arr[2]));
		}
		
		//NOTIFICA
		if(js_scadenza.getInt("notifica") == 1)
		{
			// With the reminder on, the slider position 0–5 is restored from "tempo" and the label
			// is shown.
			ckb_notifica.setChecked(true);
			seek_notifica.setProgress(js_scadenza.getInt("tempo"));
			seek_notifica.setVisibility(View.VISIBLE);
			txt_notifica.setVisibility(View.VISIBLE);
			// Slider steps 0 to 5 mean 0 days, 1 day, 1 week, 2 weeks, 1 month and 2 months before
			// the date. Any other value leaves the label at "0 Giorni prima".
			switch (js_scadenza.getInt("tempo")) 
			{
				case 0:
					txt_notifica.setText("0 Giorni prima");
				break;
				
				case 1:
					txt_notifica.setText("1 Giorno prima");
				break;
				
				case 2:
					txt_notifica.setText("1Settimana prima");
				break;
				
				case 3:
					txt_notifica.setText("2 Settimane prima");
				break;
				
				case 4:
					txt_notifica.setText("1 Mese prima");
				break;
				
				case 5:
					txt_notifica.setText("2 Mesi prima");
				break;

				default:
				break;
			}
			
		}else{
			// With the reminder off, the slider and label keep whatever visibility the dialog
			// layout gives them.
			ckb_notifica.setChecked(false);
		}
		
		// The checkbox shows or hides the slider and its label.
		ckb_notifica.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(((CheckBox)v).isChecked())
				{
					seek_notifica.setVisibility(View.VISIBLE);
					txt_notifica.setVisibility(View.VISIBLE);
				}else{
					seek_notifica.setVisibility(View.GONE);
					txt_notifica.setVisibility(View.GONE);
				}
			}
		});
		
		// Keeps the label in step with the slider, using the same six-step mapping as above.
		seek_notifica.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				switch (progress) 
				{
				case 0:
					txt_notifica.setText("0 Giorni prima");
				break;
				
				case 1:
					txt_notifica.setText("1 Giorno prima");
				break;
				
				case 2:
					txt_notifica.setText("1Settimana prima");
				break;
				
				case 3:
					txt_notifica.setText("2 Settimane prima");
				break;
				
				case 4:
					txt_notifica.setText("1 Mese prima");
				break;
				
				case 5:
					txt_notifica.setText("2 Mesi prima");
				break;

				default:
				break;
			}
			}
		});
		
		//SALVA
		btn_salva.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int notifica;
				// Stays -1 when the reminder is off, and is stored that way as "tempo".
				int tempo = -1;
				if(ckb_notifica.isChecked())
				{
					notifica = 1;
					tempo = seek_notifica.getProgress();
				}else{
					notifica = 0;
				}
				
				// The zero-based month is passed through unchanged; saveAuto adds 1 before
				// storing.
				saveAuto(d_picker, d_picker.getYear(), d_picker.getMonth(), d_picker.getDayOfMonth(), notifica, tempo);
				
				// saveAuto has already redrawn the page by the time this closes the dialog.
				mDialog.cancel();
			}
		});
		
		//ANNULLA
		btn_annulla.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDialog.cancel();
			}
		});
		mDialog.show();
	}

	public void chooseFotoAuto(View view) 
	{
		// Built on the clicked view's context, with three choices: camera, gallery or cancel.
		// setCancelable(false) stops back and outside taps from dismissing it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
		alertDialogBuilder.setTitle(getResources().getString(R.string.selezione_foto));
		alertDialogBuilder
				.setMessage(getResources().getString(R.string.acquisire_foto))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.scatta_foto),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes to one fixed path, so each new capture overwrites the
						// previous file.
						String fileIMG = Environment.getExternalStorageDirectory() + File.separator + "PersonalApp" + File.separator + "MyGarage" + File.separator + "image_auto" + ".jpg";
						String folderIMG1 = Environment.getExternalStorageDirectory() + File.separator + "PersonalApp";
						File carptella = new File(folderIMG1);
				 		// Creates the folder chain before the camera app needs to write into it.
				 		if (!carptella.exists())
				 		{
				 			carptella.mkdirs();
				 		}

				 		String folderIMG2 = Environment.getExternalStorageDirectory() + File.separator + "PersonalApp" + File.separator + "MyGarage";
						File carptella1 = new File(folderIMG2);
						if (!carptella1.exists()) 
						{
							carptella1.mkdirs();
						}

						File toSave = new File(fileIMG);
						captureTime = System.currentTimeMillis();
						intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(toSave));
						// The result comes back to onActivityResult with request code 1777.
						startActivityForResult(intent, CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE);
					}
				})
				.setNeutralButton(getResources().getString(R.string.galleria),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
						//FILE MANAGER
						Intent imageChooserIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						// Request code RESULT_LOAD_IMAGE (1) marks the result as a gallery pick in
						// onActivityResult.
						startActivityForResult(imageChooserIntent, RESULT_LOAD_IMAGE);
						dialog.cancel();
					}
				})
				.setNegativeButton(getResources().getString(R.string.annulla),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
		
	private int SELECT_PICTURE = 1;
	long captureTime;
	/**
	 * Request code for the full-size camera capture started by chooseFotoAuto.
	 */
	public static final int CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE = 1777;
	/**
	 * Photo button and remove button, looked up again on each activity result.
	 */
	private ImageView CHOOSEN_FOTO_IMAGEVIEW = null;
	private ImageView CHOOSEN_REMOVE_FOTO_BUTTON = null;
	/**
	 * Set only after a camera capture, to the fixed file path.
	 */
	private String path_foto_auto = "";
	/**
	 * Request code for the gallery pick.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	private static final int CAMERA_REQUEST = 1888;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		
		//SE CANCELLA RIPORTA INDIETRO
		if(resultCode == RESULT_CANCELED)
		{
			// A cancelled camera capture or gallery pick leaves the current photo and key_image
			// unchanged.
			return;
		}
		
		CHOOSEN_FOTO_IMAGEVIEW = (ImageView)findViewById(R.id.btn_foto_auto);
		CHOOSEN_REMOVE_FOTO_BUTTON = (ImageView)findViewById(R.id.btn_remove_foto_auto);
		//SCATTA
		if(requestCode == CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE)
		{
			//scala
			String ini = Environment.getExternalStorageDirectory() + File.separator + "PersonalApp" + File.separator + "MyGarage" + File.separator + "image_auto" + ".jpg";
			
			File inputFile = new File(ini);
			// Resizes the file in place, since input and output are the same file, passing 1024
			// and 70 to the helper.
			helper.resizeImage(inputFile, inputFile, 1024, 70);
			path_foto_auto = ini;
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// The thumbnail side is a quarter of the screen width minus 24 px. For example, a 1080
			// px wide screen gives (1080 - 24) / 4 = 264.
			int width = (displaymetrics.widthPixels - 24) / 4;
			Bitmap thumbnail = helper.getThumbnailBitmap(ini, width);
			// Each new photo gets a new key, so inserisciAuto saves a reference to this thumbnail.
			key_image = random();
			disc_cache.put(key_image, thumbnail);
			
			CHOOSEN_FOTO_IMAGEVIEW.setImageBitmap(thumbnail);
			// Sizes the button as a square matching the thumbnail.
			CHOOSEN_FOTO_IMAGEVIEW.getLayoutParams().width = width;
			CHOOSEN_FOTO_IMAGEVIEW.getLayoutParams().height = width;
			
			CHOOSEN_REMOVE_FOTO_BUTTON.setVisibility(View.VISIBLE);
		}
		//galleria
		if (requestCode == RESULT_LOAD_IMAGE && imageReturnedIntent != null)
		{
			// Turns the gallery URI into a file path through the MediaStore DATA column.
			Uri selectedImage = imageReturnedIntent.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
			// No answer, no row or no file on the device (a picture the gallery keeps online
			// only): the photo stays as it was, as after a cancel.
			if (cursor == null) return;
			boolean trovata = cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// A missing row or column yields null, and the method then returns without changing
			// the photo.
			String original_save_path = trovata && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();
			if (original_save_path == null) return;
			Log.i("aaa", "aaa original="+original_save_path);
			
			String resized_save_path = Environment.getExternalStorageDirectory() + File.separator + "PersonalApp" + File.separator + "MyGarage" + File.separator + "image_auto" + ".jpg";
			
			String folderIMG = Environment.getExternalStorageDirectory() + File.separator	+ "PersonalApp";
			File carptella = new File(folderIMG);
			if (!carptella.exists()) 
			{
				carptella.mkdirs();
			}
			
			String folderIMG2 = Environment.getExternalStorageDirectory() + File.separator	+ "PersonalApp" + File.separator + "MyGarage";
			File carptella2 = new File(folderIMG2);
			if (!carptella2.exists()) 
			{
				carptella2.mkdirs();
			}
			
			
			File original_file = new File(original_save_path);
			File resized_file = new File(resized_save_path);
			
			// Writes a resized copy into the same fixed file the camera uses. The gallery original
			// is only read.
			helper.resizeImage(original_file, resized_file , 1024, 70);
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int width = (displaymetrics.widthPixels - 24) / 4;
			Bitmap thumbnail = helper.getThumbnailBitmap(resized_save_path, width);
			
			key_image = random();
			disc_cache.put(key_image, thumbnail);
			
			CHOOSEN_FOTO_IMAGEVIEW.setImageBitmap(thumbnail);
			CHOOSEN_FOTO_IMAGEVIEW.getLayoutParams().width = width;
			CHOOSEN_FOTO_IMAGEVIEW.getLayoutParams().height = width;
			
			CHOOSEN_REMOVE_FOTO_BUTTON.setVisibility(View.VISIBLE);
			
		}
	}
	
	/**
	 * Writes the deadline from the dialog into car id_auto under the name in scadenza_to_modify,
	 * commits, starts ServiceScadenze and redraws the page.
	 */
	public void saveAuto(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDay, int add_notifica, int progress)
	{
	    // Converts the zero-based picker month to the 1–12 value stored in "data".
	    selectedMonth = selectedMonth + 1;
	    String arrayToShare = "";
	    String stringJson = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("array_auto", "");
	    JSONArray jsonarray = new JSONArray();
	    JSONObject js_old_scadenze = new JSONObject();
	    JSONObject js_scadenza_singola = new JSONObject();
	    try
	    {
	    	jsonarray = new JSONArray(stringJson);
	    	JSONObject auto = jsonarray.getJSONObject(id_auto);
	    	js_old_scadenze = auto.getJSONObject("scadenze");
	    	
	    	// Saving a date always sets "attiva" to 1. The date is unpadded, for example "Y-3-5".
	    	js_scadenza_singola.put("data", selectedYear+"-"+selectedMonth+"-"+selectedDay);
	    	js_scadenza_singola.put("attiva", 1);
	    	js_scadenza_singola.put("notifica", add_notifica);
	    	js_scadenza_singola.put("tempo", progress);
	    	
	    	// Replaces only this deadline and leaves the other five untouched.
	    	js_old_scadenze.put(scadenza_to_modify, js_scadenza_singola);
	    	auto.put("scadenze", js_old_scadenze);
	    	jsonarray.put(id_auto, auto);
	    
	    	arrayToShare = jsonarray.toString();
	    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
	    	editor.putString("array_auto", arrayToShare);
	    	editor.commit();
	    
	    	//attiva notifica
	    	Context context = getApplicationContext();
	    	Intent startServiceIntent = new Intent(context, ServiceScadenze.class);
	    	// The service is started with no extras after each commit.
	    	context.startService(startServiceIntent);
	    
	    	// Rebuilds the whole page from the stored data so the new date and status icon appear.
	    	// This sets the content view again and re-reads every field.
	    	createAggiungiAuto();
	    } 
	    catch (JSONException e)
	    {
		    // A JSONException here is thrown before the commit, so stored data and the page stay
		    // unchanged.
		    e.printStackTrace();
	    }
	}
	

	//RIMUOVI FOTO
	public void removeFotoPreventivo(View v)
	{
		// With the key cleared, the next save stores "" and the edit load shows the camera icon
		// again.
		key_image = "";
		ImageButton btn_foto = (ImageButton)findViewById(R.id.btn_foto_auto);
		btn_foto.setImageResource(R.drawable.camera);
		// INVISIBLE keeps the button's space in the layout, whereas GONE would collapse it.
		v.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Draws each character independently from a new Random, giving 36^10, about 3.7 × 10^15,
	 * possible keys.
	 */
	public static String random()
	{
		char[] chars = "abcdefghijklmnopqrstuvwxyz1234567890".toCharArray();
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		// The key has 10 characters, each from the 36 lowercase letters and digits, so two photos
		// do not draw the same key and one car's thumbnail never replaces another's.
		for(int i = 0, max = 10; i < max; i ++)
		{
	        char c = chars[random.nextInt(chars.length)];
	        sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Decodes a content URI into a bitmap, downsampled when larger than 100 px on a side and
	 * turned upright by the MediaStore orientation. It is then re-encoded and decoded once more
	 * for the result.
	 */
	public static Bitmap scaleImage(Context context, Uri photoUri) throws IOException
	{
		InputStream is = context.getContentResolver().openInputStream(photoUri);
		BitmapFactory.Options dbo = new BitmapFactory.Options();
		// The first pass reads only the dimensions. The stream is consumed by it, so it is
		// reopened below for the real decode.
		dbo.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, dbo);
		is.close();
		int rotatedWidth, rotatedHeight;
		int orientation = getOrientation(context, photoUri);
		// For 90 and 270 degrees the width and height are swapped, so the ratios below are taken
		// on the upright image.
		if(orientation == 90 || orientation == 270)
		{
			rotatedWidth = dbo.outHeight;
			rotatedHeight = dbo.outWidth;
		}
		else
		{
			rotatedWidth = dbo.outWidth;
			rotatedHeight = dbo.outHeight;
		}
		Bitmap srcBitmap;
			is = context.getContentResolver().openInputStream(photoUri);
			if(rotatedWidth > 100 || rotatedHeight > 100)
			{
				// Example: 1000 × 800 gives ratios 10 and 8, so inSampleSize is 10. BitmapFactory
				// rounds that down to the power of two 8, which yields 125 × 100.
				float widthRatio = ((float)rotatedWidth) / 100;
				float heightRatio = ((float)rotatedHeight) / 100;
				float maxRatio = Math.max(widthRatio, heightRatio);
	
				// Create the bitmap from file
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = (int)maxRatio;
				srcBitmap = BitmapFactory.decodeStream(is, null, options);
			}
			else
			{
				srcBitmap = BitmapFactory.decodeStream(is);
			}
			is.close();
		/*
		*  if the orientation is not 0 (or -1, which means we don't know), we
		*  have to do a rotation.
		*/
		if(orientation > 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// Builds a rotated copy with filtering. srcBitmap then points to the copy.
			srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
		}
		// The URI's MIME type chooses PNG or JPEG, both at quality 100, for the re-encode.
		String type = context.getContentResolver().getType(photoUri);
		ByteArrayOutputStream ostr=new ByteArrayOutputStream();
	    if(type.equals("image/png"))
	    {
	        srcBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostr);
	    }
	    else if(type.equals("image/jpg") || type.equals("image/jpeg"))
	    {
	        srcBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostr);
	    }
	    byte[] bytes = ostr.toByteArray();
	    ostr.close();
		// Decoding the encoded bytes produces the bitmap that is returned.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
	
	/**
	 * Reads the ORIENTATION column for the URI. It returns -1 unless the query yields exactly one
	 * row, and otherwise returns that row's degrees.
	 */
	public static int getOrientation(Context context, Uri photoUri)
	{
		Cursor cursor = context.getContentResolver().query(photoUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
		if(cursor.getCount() != 1)
		{
			cursor.close();
			return -1;
		}
		cursor.moveToFirst();
		int orientation = cursor.getInt(0);
		cursor.close();
		return orientation;
	}
	
}
