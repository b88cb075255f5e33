/*
 * Groups Android helpers: a small JSON store in the default shared preferences, view-tree
 * utilities, keyboard and email helpers, a loading dialog, date reformatting, and image and file
 * operations. The stored list of entries lives as one JSON string under the "data" key.
 * getLocalData parses it, getDataByIdentifier and setBtnNotifications search it by each entry's
 * "identifier" field, and setBtnNotifications writes the whole array back through saveLocalData.
 * The profile object under "profile" is likewise saved as a string and parsed on read. Most
 * methods are instance methods that hold no state, so any Helper instance gives the same results.
 */
package utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.ParseException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("NewApi") public class Helper {
	private static final String DISK_CACHE_SUBDIR = "thumbnails";
	
	/**
	 * True only when an active network exists and reports connected or connecting; with no active
	 * network, getActiveNetworkInfo returns null and the result is false.
	 */
	public static boolean isOnline(Context c) {
	    ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	/**
	 * commit writes synchronously, so the value is stored when the method returns; "card" and
	 * "card_old" are separate keys, so saving one never overwrites the other.
	 */
	public void saveLocalCard(String card, Context context) {
	    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    edit.putString("card", card);
        edit.commit();	
	}
	
	public void saveOldLocalCard(String card, Context context) {
	    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    edit.putString("card_old", card);
        edit.commit();	
	}
	
	/**
	 * Returns an empty string when nothing has been saved under "card_old".
	 */
	public String getOldLocalCard(Context context){
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getString("card_old","");
	}
	
	/**
	 * The whole array is serialized and replaces the previous "data" string, so callers must pass
	 * the complete list, not only the changed entries.
	 */
	public void saveLocalData(JsonArray data, Context context) {
		String input = data.toString();
		
		Log.i("data", "data1" + input);
		
	    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    edit.putString("data", input);
        edit.commit();	
    }	
	
	public JsonArray getLocalData(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    String input = prefs.getString("data","");
	    
	    Log.i("data", "data2" + input);
	    
		// An absent key yields "", which is replaced by an empty JSON array so that callers get a
		// JsonArray rather than a parse error.
		if (input.equals("")) {
			input = "[]";
		}
		
		JsonParser parser = new JsonParser();
		//conversione da stringa a elemento - cast array
		return parser.parse(input).getAsJsonArray();
	}
	
	//restituisce un dato conoscendo l'id
	public JsonObject getDataByIdentifier(String identifier, Context context) {
		// Every entry must be a JSON object with a string "identifier" field; otherwise the cast
		// or the lookup throws.
		JsonArray my_data = getLocalData(context);
		JsonObject result = null;
			
		// The loop does not stop at a match, so if several entries share the identifier the last
		// one is returned; null means no entry matched.
		for (int i = 0; i < my_data.size(); i++) {
			JsonObject obj = my_data.get(i).getAsJsonObject();
				
			if (obj.get("identifier").getAsString().equals(identifier)) {
		    	result = obj;
		    }
		}
			
		return result;
	}
	
	public void saveProfile(JsonObject profile, Context context) {        
	    String profileString = profile.toString();
			
	    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    edit.putString("profile", profileString);
        edit.commit();
	}	
		
	public JsonObject getProfile(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String profileString = prefs.getString("profile","");
		
		// Follows the same empty-to-default rule as getLocalData: with no saved profile, an empty
		// JsonObject is returned.
		if (profileString.equals("")) {
			profileString = "{}";
		}
	        
	    JsonParser parser = new JsonParser();
		return parser.parse(profileString).getAsJsonObject();
	}

	
	/**
	 * Searches depth-first in child order and returns the first leaf view whose visible rectangle
	 * on screen contains (x, y). A view group is never returned itself, only its descendants, and
	 * null means nothing is at that point. x and y must be in the global coordinates that
	 * getGlobalVisibleRect uses.
	 */
	public View findViewAtPosition(View view, int x, int y) {
	    if (view instanceof ViewGroup) {
	        ViewGroup vg = (ViewGroup) view;
	        for (int i = 0; i < vg.getChildCount(); i++) {
	            View found = findViewAtPosition(vg.getChildAt(i), x, y);
	            if (found != null) {
	                return found;
	            }                
	        }
	    } else {
	        Rect r = new Rect();
	        view.getGlobalVisibleRect(r);
	        if (r.contains(x, y)) {
	            return view;
	        }
	    }
	    return null;
	}	
	
	/**
	 * Replaces any focus listener already set on each field.
	 */
	public void setOnFocusChangeListener(EditText[] txtFields, final InputMethodManager imm) {
		for (final EditText field : txtFields) {
			field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
				        // Posting defers the keyboard request to a later pass of the UI message
				        // queue, after the focus change itself has been handled.
				        field.post(new Runnable() {
				            @Override
				            public void run() {
				                imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
				            }
				        });                            
				    }
				}
			});
		}
	}

	public boolean isEmailValid(CharSequence email) {
		boolean isValid = false;

		// android.util.Patterns exists from API level 8 (FROYO). Older devices fall back to the
		// hand-written pattern, which requires a final dot-separated part of at least two letters
		// after the domain.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			isValid = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}
		else {
			String emailPattern = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"; 
			isValid = Pattern.compile(emailPattern).matcher(email).matches();
		}
	
		return isValid;
	}	
	    
	@SuppressWarnings("deprecation")
	public static String UUID(Context c) {
		return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
	}   
	
	/**
	 * The dialog is built but not shown, so the caller must call show(). Touching outside does not
	 * dismiss it, but any cancel, such as the back key, finishes the parent activity.
	 */
	public static ProgressDialog loading(final Activity parent_act, String title, String message) {
		final ProgressDialog loading = new ProgressDialog(parent_act);
		loading.setMessage(message);
		loading.setCanceledOnTouchOutside(false);
		loading.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {	
				parent_act.finish();
			}
		});   
		
		return loading;
	}
	

	// Converts a date string from inputPattern to outputPattern; returns "" if parsing fails
	public String dateIta(String inputPattern, String outputPattern, String dateString) {
		SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.getDefault());
		SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.getDefault());

		Date date = null;
		String str = "";

		// Two exception types are caught: the runtime android.net.ParseException and the checked
		// java.text.ParseException that SimpleDateFormat.parse declares; in either case str stays
		// empty.
		try {
			date = inputFormat.parse(dateString);
			str = outputFormat.format(date);
		} catch (ParseException e) {
			Log.i("error", "ParseException - dateFormat");
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		return str;
	}	        
	
	
	/**
	 * Clears each background drawable's callback and recurses into the children before removing
	 * them, so after the call every ViewGroup in the tree is empty.
	 */
	public void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}	
	
	
	public void resizeImage(File src, File des, int maxWidth, int quality) {
		Bitmap image = BitmapFactory.decodeFile(src.getAbsolutePath());
		
		int original_width = image.getWidth(); 
		int real_height = image.getHeight();
		
		Log.i("aaa", "aaa qui " + original_width);
		Log.i("aaa", "aaa qui " + maxWidth);
		
		// For example, width 1600, height 1200 and maxWidth 800 give a height of 1200 * 800 / 1600
		// = 600; multiplying before dividing keeps integer precision. Images no wider than
		// maxWidth keep their size and are never enlarged.
		if (original_width > maxWidth) {
			// keep the aspect ratio when scaling down to maxWidth
			real_height = real_height * maxWidth / original_width;
		} else {
			maxWidth = original_width;
		}
		
		Bitmap resized = Bitmap.createScaledBitmap(image, maxWidth, real_height, false);
		// The image is re-encoded as JPEG at the given quality (0 to 100) whatever the source
		// format. The bytes are buffered in memory and then written to des, replacing its
		// contents.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		//compress(CompressFormat format, int quality, OutputStream stream)
		resized.compress(Bitmap.CompressFormat.JPEG, quality, bytes);		
		
		try {
			des.createNewFile();
			// closed even when the write fails
			try (FileOutputStream fo = new FileOutputStream(des)) {
				fo.write(bytes.toByteArray());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// per le miniature 
	public Bitmap getThumbnailBitmap(String filePath, int thumbnailSize) {
		// The first decode, with inJustDecodeBounds, only reads the dimensions into options and
		// allocates no pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int originalSize = (options.outHeight > options.outWidth) ? options.outHeight
				: options.outWidth;
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		// The sample factor is the longer side divided by thumbnailSize: a 1000-pixel side with
		// thumbnailSize 250 gives 4, which decodes at a quarter of the size. A factor of 0 or 1
		// decodes at full size.
		decodeOptions.inSampleSize = originalSize / thumbnailSize;
		return BitmapFactory.decodeFile(filePath, decodeOptions);
	}	
	
	
	/**
	 * 
	 * Riceve l'identificativo del download, ricerca la sua posizione nel JSON
	 * 
	 * @param identifier
	 * @param has_notifications
	 * @param context
	 */
	public void setBtnNotifications(String identifier, boolean has_notifications, Context context) {
		// Sets has_notifications to the number 1 or 0 on every entry with the matching identifier,
		// then saves the whole array back even if no entry matched.
		JsonArray my_data = getLocalData(context);
		
		for (int i = 0; i < my_data.size(); i++) {
			JsonObject obj = my_data.get(i).getAsJsonObject();
				
			if (obj.get("identifier").getAsString().equals(identifier)) {				
				if (has_notifications) {
					my_data.get(i).getAsJsonObject().addProperty("has_notifications", 1);
				} else {
					my_data.get(i).getAsJsonObject().addProperty("has_notifications", 0);
				}
		    }
		}		
		
		saveLocalData(my_data, context);
	}
	
		
	//------------------------------------------ REMOVE DIRECTORY ------------------------------------------
	public void removeDirectory(File dir) {
	    // Children are deleted first because File.delete fails on a non-empty directory; a plain
	    // file skips the loop and is deleted directly.
	    if (dir.isDirectory()) {
	        File[] files = dir.listFiles();
	        for (File file : files) {
	            removeDirectory(file);
	        }
	    }
	    dir.delete();
	}
		
}
