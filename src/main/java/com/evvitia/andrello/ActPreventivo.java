/*
 * An Android activity that shows a vehicle request form, checks its input and posts it with up to
 * four photos as a multipart request to "upload.preventivo.php" under the application's remote
 * URL. onCreate reads cached JSON through Helper, fills the spinners and builds one checkbox per
 * service, and it also starts a background load of the company logo that reaches the static
 * ImageView through a static Handler. chooseFotoPreventivo records which photo slot was tapped and
 * starts the camera or the gallery. onActivityResult then writes a resized copy of the image into
 * that slot's fixed file and records its path. removeFotoPreventivo clears the slot, and
 * uploadPreventivo validates the fields and sends everything.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

import utils.DiskLruImageCache;
import utils.Helper;
import utils.ImageDownloader;
import info.hoang8f.android.segmented.SegmentedGroup;

public class ActPreventivo extends AppCompatActivity {
	
	private int SELECT_PICTURE = 1;	
	/**
	 * Set from the tapped slot in chooseFotoPreventivo and read back in onActivityResult. The slot
	 * number ("1" to "4") is the only state linking the picker intent to its result, so a second
	 * pick before the first result returns would retarget it.
	 */
	private ImageView CHOOSEN_FOTO_IMAGEVIEW = null;
	private ImageView CHOOSEN_REMOVE_FOTO_BUTTON = null;
	private String CHOOSEN_BUTTON_NUMBER = "";
	
	/**
	 * Request code for the gallery pick. onActivityResult compares requestCode against this value
	 * to choose the gallery branch.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	private static final int CAMERA_REQUEST = 1888; 
	
	/**
	 * Path of the resized image for each slot. It stays empty until a photo is processed and is
	 * cleared again by removeFotoPreventivo; uploadPreventivo attaches a slot only when a file
	 * exists at this path.
	 */
	private String path_foto_1 = "";
	private String path_foto_2 = "";
	private String path_foto_3 = "";
	private String path_foto_4 = "";
	
	static Helper helper = new Helper();
	
	/* loading img da cache */
	static Context context;
	/**
	 * Static so that the static handler and AsyncFix can reach the same cache instance that
	 * onCreate builds.
	 */
	public static DiskLruImageCache disc_cache;	
	static ImageView img_logo ;
	
	/* upload foto fullsize */
	public static final int CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE = 1777;

	// cached json objects
	JsonObject local_data_contatti;
	JsonObject local_data_azienda;
	JsonObject local_data_form_assistenza;
	JsonObject local_data;
	JsonArray array_servizi;
	JsonArray array_sedi;
	/**
	 * One flag per entry of array_servizi at the same index, 1 when its checkbox is checked and 0
	 * otherwise; uploadPreventivo turns the flags into the tipi_richiesta list.
	 */
	int[] servizi_attivi;
		
	/**
	 * Runs on the thread that loaded the class, normally the main thread. It receives the cache
	 * key that AsyncFix.onPostExecute sends, reads that bitmap from disc_cache and shows it in
	 * img_logo, so context, disc_cache and img_logo must already be set.
	 */
	private static final Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        // The key is the logo file name up to its first dot, as returned by doInBackground.
	        String bitmapKey = msg.getData().getString("data");
	          
	        BitmapDrawable pd = new BitmapDrawable(context.getResources(),
	        				disc_cache.getBitmap(bitmapKey));

	        img_logo.setImageDrawable(pd);
	    }
	};
	
	@Override
	public void onStart() {
	    super.onStart();
		// activityStart here and activityStop in onStop are paired so the tracker sees each
		// visible period of the activity.
		EasyTracker.getInstance(getApplicationContext()).activityStart(this); 
	}

	@Override
	public void onStop() {
	    super.onStop();
		EasyTracker.getInstance(getApplicationContext()).activityStop(this); 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Disk cache for the logo, capped at 4 * 1024 * 1024 = 4194304 bytes, storing PNG with
		// quality 70.
		disc_cache = new DiskLruImageCache(getApplicationContext() , "PersonalCache", 4 * 1024 * 1024,
                Bitmap.CompressFormat.PNG, 70);
		
		setContentView(R.layout.activity_act_preventivo);
		// Must follow setContentView, because it looks up the views it colors.
		setColoriPagina();
		
		/* loading img cache */
		context = getApplicationContext();
		// These statics are assigned before setLogoTitoloSottotitolo starts the logo task, because
		// the handler uses them when the task ends.
		img_logo = ((ImageView) findViewById(R.id.img_logo));
		
		InputMethodManager  imm = (InputMethodManager)this.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				
		// cached json objects
		local_data = helper.getDataByIdentifier("btn_form_assistenza", this.getApplicationContext());
		local_data_contatti = helper.getDataByIdentifier("btn_contatti", this.getApplicationContext());	
		local_data_azienda = helper.getDataByIdentifier("btn_azienda", this.getApplicationContext());
		local_data_form_assistenza = helper.getDataByIdentifier("btn_form_assistenza", this.getApplicationContext());		
		
		// Each service entry is a JSON array: element 0 is the checkbox label and element 1 is the
		// code sent in tipi_richiesta.
		array_servizi = local_data_form_assistenza.get("DET_SERVIZI_ASSISTENZA").getAsJsonArray();
		servizi_attivi = new int[array_servizi.size()];
		
		// The title, subtitle and logo are loaded only when the company data names a logo file.
		if(!local_data_azienda.get("DET_LOGO").getAsString().equals("")){
			setLogoTitoloSottotitolo();
		}
		setTitle(local_data.get("btn_text").getAsString());
		
		((ScrollView)findViewById(R.id.act_preventivo)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				View focus = getCurrentFocus();
				if(focus != null){
		        	imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				}
				// Returning false leaves the touch unconsumed, so the ScrollView still scrolls
				// after the keyboard has been hidden.
				return false;
			}
		});
		
		final EditText edt_nominativo = ((EditText)findViewById(R.id.edt_nominativo));
		final EditText edt_mail = ((EditText)findViewById(R.id.edt_mail));
		final EditText edt_telefono = ((EditText)findViewById(R.id.edt_telefono));
		final EditText edt_data_appuntamento = ((EditText)findViewById(R.id.edt_data_appuntamento));
		final EditText edt_ora_appuntamento = ((EditText)findViewById(R.id.edt_ora_appuntamento));
		final EditText edt_data_riconsegna = ((EditText)findViewById(R.id.edt_data_riconsegna));
		final EditText edt_ora_riconsegna = ((EditText)findViewById(R.id.edt_ora_riconsegna));
		
		/* spinner marche */
		Spinner spinner_marche = (Spinner) findViewById(R.id.marca_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.marche_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_marche.setAdapter(adapter);
		
		/* spinner anni imm */
		Spinner spinner_anni = (Spinner) findViewById(R.id.anno_immatricolazione);
		Calendar now = Calendar.getInstance();
		int currentYear = now.get(Calendar.YEAR);
		ArrayAdapter<String> adapter_years = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		// Position 0 is a placeholder; uploadPreventivo skips anno_immatricolazione when it is
		// selected.
		adapter_years.add("Anno immatricolazione");
		// Lists years from the current year down to 1990, newest first, which gives currentYear -
		// 1989 year entries after the placeholder.
		for (int k=currentYear;k>=1990;k--){
			adapter_years.add(""+k);
		}
		adapter_years.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_anni.setAdapter(adapter_years);
		
		/* spinner mesi immatricolazione */
		Spinner spinner_mesi = (Spinner) findViewById(R.id.mese_immatricolazione);
		ArrayAdapter<CharSequence> adapter_mesi = ArrayAdapter.createFromResource(this,
		        R.array.mesi_array, android.R.layout.simple_spinner_item);
		adapter_mesi.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_mesi.setAdapter(adapter_mesi);
		
		/* check servizi */
		LinearLayout ll = (LinearLayout)findViewById(R.id.view_form_assistenza);
		// Builds one checkbox per service and resets its flag to 0.
		for(int i=0;i<array_servizi.size();i++){
			servizi_attivi[i] = 0;
			JsonArray servizio = array_servizi.get(i).getAsJsonArray();
			
			final CheckBox ckb_servizio = new CheckBox(this);
			ckb_servizio.setText(servizio.get(0).getAsString());
			// The tag carries the service index, so the click listener updates the right flag
			// whatever the checkbox's position in the layout.
			ckb_servizio.setTag(i);
						
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(15, 10, 10, 10);
			ckb_servizio.setLayoutParams(params);
			
			ckb_servizio.setOnClickListener(new View.OnClickListener() {
			     @Override
			     public void onClick(View v) {
			          if(ckb_servizio.isChecked()){
			
			        	  	// Reads the checked state after the click has toggled it, so the flag
			        	  	// always matches what the user sees.
			        	  	servizi_attivi[(Integer) v.getTag()] = 1;
			          }else{
			        	  	servizi_attivi[(Integer) v.getTag()] = 0;
			          }
			     }
			});
			
			// Each checkbox is inserted at child index 14 and pushes the earlier ones down, so the
			// services appear in reverse array order below the first 14 children.
			ll.addView(ckb_servizio,14);
		}

		
		/* spinner sede preferita */
		Spinner spinner_sedi = (Spinner) findViewById(R.id.sede_spinner);		
		
		// Each contact entry is a JSON array: element 0 is the spinner label and element 7 is the
		// value sent as sede_preferita.
		array_sedi = local_data_contatti.get("DET_CONTATTI").getAsJsonArray();
		
		ArrayAdapter<String> adapter_sedi = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		// Placeholder at position 0, so contact j appears at spinner position j + 1;
		// uploadPreventivo subtracts 1 to map back.
		adapter_sedi.add("Sede preferita");
		for(int j=0;j<array_sedi.size();j++){
			JsonArray contatto = array_sedi.get(j).getAsJsonArray();
			adapter_sedi.add(contatto.get(0).getAsString());
		}
		adapter_sedi.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_sedi.setAdapter(adapter_sedi);
		
		/* autoriempimento nome e cognome */
		EditText[] array_edittext = {edt_nominativo, edt_mail, edt_telefono};
		JsonObject profile = helper.getProfile(getApplicationContext());
		// Pre-fills only the fields whose key exists in the stored profile, leaving the others
		// empty.
		if(profile.get("nominativo")!=null){
			edt_nominativo.setText(profile.get("nominativo").getAsString());
		}
		if(profile.get("telefono")!=null){
			edt_telefono.setText(profile.get("telefono").getAsString());
		}
		if(profile.get("mail")!=null){
			edt_mail.setText(profile.get("mail").getAsString());
		}
		
		helper.setOnFocusChangeListener(array_edittext,imm);
		
		edt_data_appuntamento.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();				
                // Opens on today's date; setChoosenDateAppuntamento formats the chosen date into
                // the field.
                DatePickerDialog dialog =  new DatePickerDialog( ActPreventivo.this, setChoosenDateAppuntamento,
                		cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dialog.setTitle(getResources().getString(R.string.seleziona_data));
                dialog.show();
			}
				
		});
		
		edt_ora_appuntamento.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
				
				TimePickerDialog dialog = new TimePickerDialog(ActPreventivo.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        String hora = Integer.toString(selectedHour);
               		 	String minuti = Integer.toString(selectedMinute);             		 	
               		 	
               		 	// Zero-pads hours and minutes, so 9 and 5 become "09:05" in 24-hour form.
               		 	if(selectedHour<10){
               		 		hora = "0"+Integer.toString(selectedHour);
               		 	}
               		 	if(selectedMinute<10){
               		 		minuti = "0"+Integer.toString(selectedMinute);             		 			
               		 	}
               		 	EditText ora_appuntamento = (EditText)findViewById(R.id.edt_ora_appuntamento);
               		 	ora_appuntamento.setText(hora + ":" + minuti);
                    }
                }, hour, minute, true);//Yes 24 hour time
                dialog.setTitle(getResources().getString(R.string.seleziona_ora));
                dialog.show();	
			}
		});
		
		edt_data_riconsegna.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();				
                DatePickerDialog dialog =  new DatePickerDialog( ActPreventivo.this, setChoosenDateRiconsegna,
                		cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dialog.setTitle(getResources().getString(R.string.seleziona_data));
                dialog.show();
			}
				
		});
		
		edt_ora_riconsegna.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
				
				TimePickerDialog dialog = new TimePickerDialog(ActPreventivo.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        String hora = Integer.toString(selectedHour);
               		 	String minuti = Integer.toString(selectedMinute);             		 	
               		 	
               		 	if(selectedHour<10){
               		 		hora = "0"+Integer.toString(selectedHour);
               		 	}
               		 	if(selectedMinute<10){
               		 		minuti = "0"+Integer.toString(selectedMinute);             		 			
               		 	}
               		 	EditText ora_riconsegna = (EditText)findViewById(R.id.edt_ora_riconsegna);
               		 	ora_riconsegna.setText(hora + ":" + minuti);
                    }
                }, hour, minute, true);//Yes 24 hour time
                dialog.setTitle(getResources().getString(R.string.seleziona_ora));
                dialog.show();	
			}
		});
		
	}
	
	/**
	 * Colors the toolbar, segmented group, send button and the four photo buttons with the
	 * application's color for index 2. Color.parseColor throws IllegalArgumentException if that
	 * string is not a color it recognizes.
	 */
	@SuppressLint("NewApi")
	private void setColoriPagina() {
		((RelativeLayout)findViewById(R.id.tbar_form_assistenza)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)getApplication()).getColors(2)));
		((SegmentedGroup)findViewById(R.id.segmented2)).setTintColor(Color.parseColor(((PersonalAutoBodyShop)getApplication()).getColors(2)));
		((Button)findViewById(R.id.btn_invia_preventivo)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)getApplication()).getColors(2)));
		((ImageButton)findViewById(R.id.btn_foto_preventivo_1)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)getApplication()).getColors(2)));
		((ImageButton)findViewById(R.id.btn_foto_preventivo_2)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)getApplication()).getColors(2)));
		((ImageButton)findViewById(R.id.btn_foto_preventivo_3)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)getApplication()).getColors(2)));
		((ImageButton)findViewById(R.id.btn_foto_preventivo_4)).setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop)getApplication()).getColors(2)));
		
	}

	/**
	 * Send-button handler. Checks run in order (connectivity, name and preferred contact, mail
	 * format, plate, reason), and each one that fails shows a dialog and returns before anything
	 * is sent.
	 */
	public void uploadPreventivo(View view)
	{
		// Created here but shown only just before the post, so the early returns never display it.
		final ProgressDialog loading = Helper.loading(this, getResources().getString(R.string.caricamento),getResources().getString(R.string.invio_richiesta));
		final EditText edt_nominativo =  (EditText)findViewById(R.id.edt_nominativo);
		final EditText edt_mail = (EditText)findViewById(R.id.edt_mail);
		final EditText edt_telefono = (EditText)findViewById(R.id.edt_telefono);
		final EditText edt_targa = (EditText)findViewById(R.id.edt_targa);
		final Spinner marca_spinner = (Spinner)findViewById(R.id.marca_spinner);
		final EditText edt_modello = (EditText)findViewById(R.id.edt_modello);
		final Spinner anno_immatricolazione = (Spinner)findViewById(R.id.anno_immatricolazione);	
		final Spinner mese_immatricolazione = (Spinner)findViewById(R.id.mese_immatricolazione);
		final EditText edt_km_attuali = (EditText)findViewById(R.id.edt_km_attuali);		
		final EditText edt_data_appuntamento =  (EditText)findViewById(R.id.edt_data_appuntamento);
		final EditText edt_ora_appuntamento =  (EditText)findViewById(R.id.edt_ora_appuntamento);
		final EditText edt_data_riconsegna =  (EditText)findViewById(R.id.edt_data_riconsegna);
		final EditText edt_ora_riconsegna = (EditText)findViewById(R.id.edt_ora_riconsegna);
		final EditText edt_note = (EditText)findViewById(R.id.note_preventivo);		
		final CheckBox swc_auto_cortesia = (CheckBox)findViewById(R.id.swc_auto_cortesia);		
		final Spinner sede_spinner = (Spinner)findViewById(R.id.sede_spinner);
		RadioButton radioButtontel = (RadioButton) findViewById(R.id.radio_telefono);
		RadioButton radioButtonmail = (RadioButton) findViewById(R.id.radio_mail);
		int contatto_preferito =0;
		// 1 means the phone radio is checked and 0 means any other choice; this decides below
		// whether phone or mail is required.
		if(radioButtontel.isChecked()) contatto_preferito = 1;
		
		if(!helper.isOnline(view.getContext())){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
 
    		alertDialog.setTitle(getResources().getString(R.string.avviso));
    		alertDialog.setIcon(R.drawable.warning);
    		alertDialog.setMessage(getResources().getString(R.string.nessuna_connessione)).setCancelable(false)
    		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    		@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// if this button is clicked, just close
    				// the dialog box and do nothing
    				dialog.cancel();
				}
			});

			// create alert dialog
			AlertDialog alertDialogAndroid = alertDialog.create();

			// show alert
			alertDialogAndroid.show();
			return;
		}
		
		// The name is always required; the phone is required when contatto_preferito is 1, and the
		// mail is required otherwise.
		if(edt_nominativo.getText().toString().trim().equals("")||( edt_telefono.getText().toString().trim().equals("") && contatto_preferito==1) || (contatto_preferito==0 && edt_mail.getText().toString().trim().equals("") ))
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
			alertDialog.setTitle(getResources().getString(R.string.avviso));
			alertDialog.setMessage(getResources().getString(R.string.compilare_campi)).setCancelable(false)
    		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    		@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// if this button is clicked, just close
    				// the dialog box and do nothing
    				dialog.cancel();
				}
			});

			// create alert dialog
			AlertDialog alertDialogAndroid = alertDialog.create();

			// show alert
			alertDialogAndroid.show();
			return;
		}
		
		// The mail format is checked whenever a mail is typed, even when phone is the preferred
		// contact.
		if(!edt_mail.getText().toString().equals("") && !helper.isEmailValid(edt_mail.getText().toString().trim())){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
			alertDialog.setTitle(getResources().getString(R.string.avviso));
			alertDialog.setMessage(getResources().getString(R.string.correttezza_mail)).setCancelable(false)
    		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    		@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// if this button is clicked, just close
    				// the dialog box and do nothing
    				dialog.cancel();
				}
			});

			// create alert dialog
			AlertDialog alertDialogAndroid = alertDialog.create();

			// show alert
			alertDialogAndroid.show();
          	return;
		}
		
		// The plate is compared untrimmed, so a field holding only spaces passes this check but is
		// sent empty after trim.
		if(edt_targa.getText().toString().equals("")){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
			alertDialog.setTitle(getResources().getString(R.string.avviso));
			alertDialog.setMessage(getResources().getString(R.string.compilare_targa)).setCancelable(false)
    		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    		@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// if this button is clicked, just close
    				// the dialog box and do nothing
    				dialog.cancel();
				}
			});

			// create alert dialog
			AlertDialog alertDialogAndroid = alertDialog.create();

			// show alert
			alertDialogAndroid.show();
          	return;
		}

        RequestParams params = new RequestParams();
        params.put("ID", Integer.toString(((PersonalAutoBodyShop)getApplication()).getID()));
        params.put("telefono",edt_telefono.getText().toString().trim());
        params.put("nominativo", edt_nominativo.getText().toString().trim());
        params.put("mail", edt_mail.getText().toString().trim());
        params.put("contatto_preferito", String.valueOf(contatto_preferito));

        params.put("targa", edt_targa.getText().toString().trim());  
        params.put("id_device", Helper.UUID(getApplicationContext()));
        // Position 0 of each spinner is treated as "no choice", and the field is left out of the
        // request.
        if(marca_spinner.getSelectedItemPosition()!=0)params.put("marca", marca_spinner.getSelectedItem().toString().trim());
        params.put("modello", edt_modello.getText().toString().trim());
        if(anno_immatricolazione.getSelectedItemPosition()!=0)params.put("anno_immatricolazione", anno_immatricolazione.getSelectedItem().toString().trim());
        if(mese_immatricolazione.getSelectedItemPosition()!=0)params.put("mese_immatricolazione", mese_immatricolazione.getSelectedItem().toString().trim());
        params.put("km_attuali", edt_km_attuali.getText().toString().trim()); 
        params.put("note", edt_note.getText().toString().trim());
        // Date and time are joined with one space. If both fields are empty the value is a single
        // space, not empty.
        params.put("data_ora_appuntamento", edt_data_appuntamento.getText().toString().trim()+" "+edt_ora_appuntamento.getText().toString().trim());
        params.put("data_ora_riconsegna", edt_data_riconsegna.getText().toString().trim()+" "+edt_ora_riconsegna.getText().toString().trim());
        params.put("auto_cortesia", swc_auto_cortesia.isChecked()? "1":"0");   
        String request_type = "";
        
        // Joins the codes of the checked services with commas and no leading comma; for example,
        // checked services at indexes 1 and 3 with codes a and b give "a,b".
        for(int k=0;k<servizi_attivi.length;k++){
        	if(servizi_attivi[k]==1){
        		JsonArray servizio = array_servizi.get(k).getAsJsonArray();
        		if(k==0 || request_type=="")
        			request_type +=servizio.get(1).getAsString();
        		else 
        			request_type +=","+servizio.get(1).getAsString();
        	}
        }
        // The request needs a reason: a note or at least one checked service.
        if(edt_note.getText().toString().equals("") && request_type.equals("")){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
			alertDialog.setTitle(getResources().getString(R.string.avviso));
			alertDialog.setMessage(getResources().getString(R.string.motivo_appuntamento)).setCancelable(false)
    		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    		@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// if this button is clicked, just close
    				// the dialog box and do nothing
    				dialog.cancel();
				}
			});

			// create alert dialog
			AlertDialog alertDialogAndroid = alertDialog.create();

			// show alert
			alertDialogAndroid.show();
			return;
        }
        
        params.put("tipi_richiesta", request_type);
        if(sede_spinner.getSelectedItemPosition()!=0){
            // Maps the spinner position back to array_sedi by removing the placeholder offset:
            // position 2 reads entry 1.
            JsonArray contatto = array_sedi.get(sede_spinner.getSelectedItemPosition()-1).getAsJsonArray();
            params.put("sede_preferita", contatto.get(7).getAsString());
        }

        // A slot is attached only if a file exists at its path, so empty or removed slots add no
        // image part.
        File myFile = new File(path_foto_1);         
        try {
			if(myFile.exists())params.put("image_1", myFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        myFile = new File(path_foto_2);
        try {
        	if(myFile.exists())params.put("image_2", myFile);
		} catch (FileNotFoundException e) {}
        myFile = new File(path_foto_3);
        try {
        	if(myFile.exists())params.put("image_3", myFile);
		} catch (FileNotFoundException e) {}
        myFile = new File(path_foto_4);
        try {
        	if(myFile.exists())params.put("image_4", myFile);
		} catch (FileNotFoundException e) {}
        
        AsyncHttpClient client = new AsyncHttpClient();
        loading.show();
        // Allows up to 60000 ms, that is 60 seconds, for the multipart upload.
        client.setTimeout(60000);
        client.post(((PersonalAutoBodyShop)getApplication()).getRemoteUrl()+"upload.preventivo.php", params ,new AsyncHttpResponseHandler() {
        	
	        @Override
	        public void onSuccess(String response) {
	        	// Both callbacks dismiss the progress dialog before showing their own dialog.
	        	loading.dismiss();
	        	String msg = getResources().getString(R.string.richiesta_inviata);
	        	AlertDialog.Builder builder = new AlertDialog.Builder(ActPreventivo.this);
	        	builder.setMessage(msg)
		        		.setCancelable(false)
		        		.setTitle(getResources().getString(R.string.avviso))
		        		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dialog, int id) {
		        				dialog.cancel();
		        				// Closes the form only after the user confirms the success
		        				// message.
		        				finish();
		        			}});
	        	builder.create().show();
			}
	        
	        @Override
	        public void onFailure(Throwable error) {
	            loading.dismiss();
	            // On failure the form stays filled, so the user can send it again.
	            Log.i("eee","message error: "+error.getMessage());
	            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActPreventivo.this);
			    // Setting Dialog Title
			    alertDialog.setTitle(getResources().getString(R.string.avviso));
			    // Setting Dialog Message
			    alertDialog.setMessage(getResources().getString(R.string.errore_richiesta)).setCancelable(false)
	    		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	    		@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				// if this button is clicked, just close
	    				// the dialog box and do nothing
	    				dialog.cancel();
					}
				});
	
				// create alert dialog
				AlertDialog alertDialogAndroid = alertDialog.create();
	
				// show alert
				alertDialogAndroid.show();
	        }
        });
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled camera or gallery leaves the slot as it was.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        
        
        // Resolves the slot's photo button and remove button by name; for slot "3" these are
        // btn_foto_preventivo_3 and btn_remove_foto_3.
        String nome_bottone_foto = "btn_foto_preventivo_"+CHOOSEN_BUTTON_NUMBER;
        CHOOSEN_FOTO_IMAGEVIEW = (ImageView)findViewById( getApplicationContext().getResources().getIdentifier(nome_bottone_foto, "id",
                getApplicationContext().getPackageName()));
        
        String nome_bottone_rimuovi_foto = "btn_remove_foto_"+CHOOSEN_BUTTON_NUMBER;
        CHOOSEN_REMOVE_FOTO_BUTTON = (ImageView)findViewById( getApplicationContext().getResources().getIdentifier(nome_bottone_rimuovi_foto, "id",
                getApplicationContext().getPackageName()));
        
        // The camera wrote straight to the slot's file through EXTRA_OUTPUT, so data is not read
        // in this branch.
        if (requestCode == CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE) {           

		    String picture_path = Environment.getExternalStorageDirectory()
		              + File.separator + "AppCarr" + File.separator + "Preventivo" + File.separator + "image_"+CHOOSEN_BUTTON_NUMBER+".jpg";
		    	
		    File imageFile = new File(picture_path);
		    // Resizes the camera file in place, passing 1024 and 70 to Helper.resizeImage.
		    helper.resizeImage(imageFile, imageFile, 1024, 70);
		    if(CHOOSEN_BUTTON_NUMBER.equals("1")) path_foto_1 = picture_path;
	        if(CHOOSEN_BUTTON_NUMBER.equals("2")) path_foto_2 = picture_path; 
	        if(CHOOSEN_BUTTON_NUMBER.equals("3")) path_foto_3 = picture_path; 
	        if(CHOOSEN_BUTTON_NUMBER.equals("4")) path_foto_4 = picture_path; 
		      
	        DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // A thumbnail is a quarter of the screen width after 24 pixels are taken off; on a
            // 1080-pixel-wide screen, (1080 - 24) / 4 = 264, and it is sized square.
            int larghezza_img = (metrics.widthPixels-24)/4;
            Bitmap bmNew = helper.getThumbnailBitmap(picture_path, larghezza_img);
            CHOOSEN_FOTO_IMAGEVIEW.setImageBitmap(bmNew);            
            CHOOSEN_FOTO_IMAGEVIEW.getLayoutParams().width = larghezza_img;
            CHOOSEN_FOTO_IMAGEVIEW.getLayoutParams().height = larghezza_img;

	        CHOOSEN_REMOVE_FOTO_BUTTON.setVisibility(View.VISIBLE);
        }
       
        // Gallery result: the picked content URI is resolved to a file path through the MediaStore
        // DATA column.
        if (requestCode == RESULT_LOAD_IMAGE && null != data) {    
        	Uri selectedImage = data.getData();
        	
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
            // No answer, no row or no file on the device (a picture the gallery keeps online
            // only): the slot stays as it was, as after a cancel.
            if (cursor == null) return;
            boolean trovata = cursor.moveToFirst();
            Log.i("aaa","aaa "+CHOOSEN_BUTTON_NUMBER);

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            
            // A missing row or an absent column gives null, which ends the method below.
            String picturePath = trovata && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();
            if (picturePath == null) return;
            
            Log.i("aaa","aaa original="+picturePath);
            
            // The resized copy goes into the same per-slot file the camera uses, so a later pick
            // for the slot overwrites it; the folders are created first because they may not exist
            // yet.
            String picture_path = Environment.getExternalStorageDirectory()
		              + File.separator + "AppCarr" + File.separator + "Preventivo" + File.separator + "image_"+CHOOSEN_BUTTON_NUMBER+".jpg";
		    	
		    String folder = Environment.getExternalStorageDirectory() + File.separator+ "AppCarr";
			File folder_file = new File(folder);
			if(!folder_file.exists()){
					folder_file.mkdirs();
			}
			folder = Environment.getExternalStorageDirectory() + File.separator+ "AppCarr"+ File.separator + "Preventivo";
			folder_file = new File(folder);
			if(!folder_file.exists()){
					folder_file.mkdirs();
			}
			 Log.i("aaa","aaa "+CHOOSEN_BUTTON_NUMBER);
		    // Reads the gallery original and writes a resized copy, leaving the original
		    // untouched.
		    helper.resizeImage(new File(picturePath), new File(picture_path), 1024, 70);
		    
		    Log.i("aaa","aaa "+CHOOSEN_BUTTON_NUMBER);
	        if(CHOOSEN_BUTTON_NUMBER.equals("1")) path_foto_1 = picture_path;
	        if(CHOOSEN_BUTTON_NUMBER.equals("2")) path_foto_2 = picture_path; 
	        if(CHOOSEN_BUTTON_NUMBER.equals("3")) path_foto_3 = picture_path; 
	        if(CHOOSEN_BUTTON_NUMBER.equals("4")) path_foto_4 = picture_path;
	        
	        Log.i("aaa","aaa "+CHOOSEN_BUTTON_NUMBER+" picture_path"+picture_path);
	        
	        DisplayMetrics metrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        final int larghezza_img = (metrics.widthPixels-24)/4;
	        Bitmap bmNew = helper.getThumbnailBitmap(picture_path, larghezza_img);
	        CHOOSEN_FOTO_IMAGEVIEW.setImageBitmap(bmNew);  
            CHOOSEN_FOTO_IMAGEVIEW.getLayoutParams().width = larghezza_img;
            CHOOSEN_FOTO_IMAGEVIEW.getLayoutParams().height = larghezza_img;
            
	        CHOOSEN_REMOVE_FOTO_BUTTON.setVisibility(View.VISIBLE);
        }
		
	}
	
	/**
	 * Decodes a file scaled down toward reqWidth by reqHeight. The first decode reads only the
	 * dimensions; the second one decodes the pixels with the computed sample size.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String imageFile, int reqWidth,
            int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 8;

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.decodeFile(imageFile, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        
        // RGB_565 uses 2 bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        
        // Calculate inSampleSize
        int inSampleSize = 1;
        // The sample size comes from the height first; if the width would still be too large, it
        // is recomputed from the width. A 4000x3000 image with a 800x600 request gives round(5) =
        // 5 and a width of 800, so it stays 5. A 1000x3000 image with a 100x600 request gives 5,
        // then a width of 200 > 100, so it becomes round(10) = 10.
        if (imageHeight > reqHeight) {
        	inSampleSize =  Math.round((float)imageHeight / (float)reqHeight);
        }
        int expectedWidth = imageWidth / inSampleSize;

        if (expectedWidth > reqWidth) {
                inSampleSize = Math.round((float)imageWidth / (float)reqWidth);
        }
        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imageFile, options);
        
    }
	
	/**
	 * v is a remove button whose id name ends in its slot number; the photo and its path are
	 * cleared only if the user confirms.
	 */
	public void removeFotoPreventivo(final View v){		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
		    
		    // Setting Dialog Title
		    alertDialog.setTitle(getResources().getString(R.string.immagine_rimossa));
		    alertDialog.setIcon(R.drawable.warning);
		    
		    // Setting Dialog Message
		    alertDialog.setMessage(getResources().getString(R.string.procedere_rimozione)).setCancelable(false)
    		.setPositiveButton(getResources().getString(R.string.rimuovi), new DialogInterface.OnClickListener() {
    		@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Takes the text after the last underscore of the resource name; an id named
    				// btn_remove_foto_2 yields "2".
    				String nome = v.getResources().getResourceName(v.getId());
    				String[] data = nome.split("_");
    				String numero = data[data.length-1];
    				String nome_bottone_foto = "btn_foto_preventivo_"+numero;
    		        int id_btn_foto = v.getContext().getResources().getIdentifier(nome_bottone_foto, "id",
    		                v.getContext().getPackageName());
    		        ImageView btn_foto = (ImageView)findViewById(id_btn_foto);
    				btn_foto.setImageResource(R.drawable.camera);
    				
    				// the removed photo must not be uploaded
    				if(numero.equals("1")) path_foto_1 = "";
    				if(numero.equals("2")) path_foto_2 = "";
    				if(numero.equals("3")) path_foto_3 = "";
    				if(numero.equals("4")) path_foto_4 = "";
    				
    				// GONE hides the remove button and frees its layout space until
    				// onActivityResult shows it again for a new photo.
    				v.setVisibility(View.GONE);
				}
			}).setNegativeButton(getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
		    		@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				// if this button is clicked, just close
		    				// the dialog box and do nothing
		    			dialog.cancel();
				}
			});		 
		    // create alert dialog
		    AlertDialog alertDialogAndroid = alertDialog.create();		 
		    // show alert
		    alertDialogAndroid.show();
			
	}
	
	private DatePickerDialog.OnDateSetListener setChoosenDateAppuntamento = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
        	
        	// DatePicker months count from 0, so 1 is added; 3 February becomes day 3 and month 2,
        	// written as "03/02/" followed by the year.
        	monthOfYear = monthOfYear+1;
        	
        	String giorno = Integer.toString(dayOfMonth);
        	String mese = Integer.toString(monthOfYear);
        	
        	if(dayOfMonth<10){
        		giorno="0"+Integer.toString(dayOfMonth);
        	}
        	if(monthOfYear<10){
        		mese="0"+Integer.toString(monthOfYear);
        	}
        	
        	String selected_date = giorno + "/" + mese
                    + "/" + year;
        	
        	Log.i("id_picker", "id_picker "+view.getId());
        	EditText edt_data_appuntamento =  (EditText)findViewById(R.id.edt_data_appuntamento);
        	edt_data_appuntamento.setText(selected_date);
        }
    };
    
    private DatePickerDialog.OnDateSetListener setChoosenDateRiconsegna = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
        	
        	monthOfYear = monthOfYear+1;
        	
        	String giorno = Integer.toString(dayOfMonth);
        	String mese = Integer.toString(monthOfYear);
        	
        	if(dayOfMonth<10){
        		giorno="0"+Integer.toString(dayOfMonth);
        	}
        	if(monthOfYear<10){
        		mese="0"+Integer.toString(monthOfYear);
        	}
        	
        	String selected_date = giorno + "/" + mese
                    + "/" + year;
        	
        	Log.i("id_picker", "id_picker "+view.getId());
        	EditText edt_data_riconsegna =  (EditText)findViewById(R.id.edt_data_riconsegna);
        	edt_data_riconsegna.setText(selected_date);
        }
    };
		
	/**
	 * Turns "dd/mm/yyyy" plus "HH:mm" into "yyyy-mm-dd HH:mm:00", so "25/12/Y" and "09:05" give
	 * "Y-12-25 09:05:00". A date with fewer than two slashes throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String dateTimeFormatter(String date,String time){
		String[] data_ = date.split("/");
		return data_[2]+"-"+data_[1]+"-"+data_[0]+" "+time+":00";
	}
	
	/**
	 * Inserts the bitmap into the MediaStore image collection with the title "Title" and returns
	 * the URI string it produced, parsed.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		  inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		  String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		  return Uri.parse(path);
	}
	
	public String getRealPathFromURI(Context context, Uri uri) {
		Cursor cursor = null;
		try { 
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri,  proj, null, null, null);
			// getColumnIndexOrThrow throws IllegalArgumentException if the provider has no DATA
			// column; the finally block closes the cursor on every path.
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public void chooseFotoPreventivo(View view){
		String nome = view.getResources().getResourceName(view.getId());
		String[] data = nome.split("_");
		// Stores the slot number taken from the tapped button's id name, for example "4" from
		// btn_foto_preventivo_4, before either intent is started.
		CHOOSEN_BUTTON_NUMBER = data[data.length-1];
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());

	    // Setting Dialog Title
	    alertDialog.setTitle(getResources().getString(R.string.selezione_foto));
	    // Setting Dialog Message
	    alertDialog.setMessage(getResources().getString(R.string.acquisire_foto)).setCancelable(false)
		    		.setPositiveButton(getResources().getString(R.string.scatta_foto), new DialogInterface.OnClickListener() {
				@Override
	    			public void onClick(DialogInterface dialog, int which) {
		    		    		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						    String picture_path = Environment.getExternalStorageDirectory()
						              + File.separator + "AppCarr" + File.separator + "Preventivo" + File.separator + "image_"+CHOOSEN_BUTTON_NUMBER+".jpg";
						    	
						    String folder = Environment.getExternalStorageDirectory() + File.separator+ "AppCarr";
							File folder_file = new File(folder);
							if(!folder_file.exists()){
									folder_file.mkdirs();
							}
							folder = Environment.getExternalStorageDirectory() + File.separator+ "AppCarr"+ File.separator + "Preventivo";
							folder_file = new File(folder);
							if(!folder_file.exists()){
									folder_file.mkdirs();
							}
						    // The camera app writes the full-size photo to this slot's file; the
						    // folders are created first so that the file can be written.
						    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picture_path)));
						    	
						    	startActivityForResult( intent, ActPreventivo.CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE);
					}
		    	}).setNeutralButton(getResources().getString(R.string.galleria), new DialogInterface.OnClickListener() {
		    		@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				Intent i = new Intent(
		    		                Intent.ACTION_PICK,
		    		                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
		    		        // The gallery result comes back with RESULT_LOAD_IMAGE as its request
		    		        // code.
		    		        startActivityForResult(i, RESULT_LOAD_IMAGE);
					        dialog.cancel();
		    			}
	    		}).setNegativeButton(getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
		    		@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				// if this button is clicked, just close
		    				// the dialog box and do nothing
		    			dialog.cancel();
				}
			});

			// create alert dialog
			AlertDialog alertDialogAndroid = alertDialog.create();

			// show alert
			alertDialogAndroid.show();
	}
	
	
	/**
	 * Re-reads the company data, fills the title and subtitle from the first local data object,
	 * then starts the logo task.
	 */
	private void setLogoTitoloSottotitolo(){
		local_data_azienda = helper.getDataByIdentifier("btn_azienda", this.getApplicationContext());
		final TextView titolo = (TextView)findViewById(R.id.titolo);
		final TextView sottotitolo = (TextView)findViewById(R.id.sottotitolo);
		
		JsonArray local_data_array = helper.getLocalData(this.getApplicationContext());
		// With no local data the method returns before touching the text views, and the logo is
		// not loaded.
		if(local_data_array.size()==0){return;}
		titolo.setText(local_data_array.get(0).getAsJsonObject().get("DET_NOME").getAsString());
		sottotitolo.setText(local_data_array.get(0).getAsJsonObject().get("DET_TITOLO").getAsString());
		
		// Passes the static handler, which shows the logo once the task finishes.
		new AsyncFix(this,handler).execute();
	}
	
	/**
	 * Loads the company logo into disc_cache off the main thread and hands its cache key to the
	 * handler; the activity argument is not kept.
	 */
	private class AsyncFix extends AsyncTask<String, Void, String> {
		private Handler handler;
		
	    public AsyncFix(Activity activity, Handler handler){
	        this.handler = handler;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	 
	    }

	    @Override
	    protected String doInBackground(String... params) {

	    	Bitmap bitmap = null;
			
	    	String nome_logo = local_data_azienda.get("DET_LOGO").getAsString();
	    	String url_logo = ((PersonalAutoBodyShop)getApplication()).getRemoteUrlLogo()+local_data_azienda.get("DET_LOGO").getAsString();
	    	
	    	// The cache key is the part of the logo name before its first dot, so "logo.png" is
	    	// stored as "logo".
	    	final String[] nome_icona_array = nome_logo.split("\\.");
	    	
			// Downloads only when the device is online and the key is not cached yet; otherwise
			// the cached copy, if any, is reused.
			if(helper.isOnline(context)&& !disc_cache.containsKey(nome_icona_array[0])){
				bitmap = ImageDownloader.getBitmapFromURL(url_logo);
				
				disc_cache.put(nome_icona_array[0], bitmap);	
			}
			
			// The key is returned even when nothing was downloaded, so the handler always looks it
			// up.
			return nome_icona_array[0];
		}

	    @Override
	    protected void onPostExecute(String result) {
	        // Sends the key in a Bundle under "data", the name the handler reads.
	        Message msg = handler.obtainMessage();
	        Bundle bundle = new Bundle();
	        bundle.putString("data", result);
	        msg.setData(bundle);
	        handler.sendMessage(msg);
	    }
	    
	}
}
