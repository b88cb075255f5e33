package com.evvitia.andrello;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import utils.Helper;
import utils.ImageDownloader;

/**
 * The shop's page: logo, name and subtitle in the header, then the description of "btn_azienda".
 */
public class ActAzienda extends AppCompatActivity {
	private Helper helper = new Helper();
	JsonObject local_data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_azienda);
		local_data = helper.getDataByIdentifier("btn_azienda", getApplicationContext());

		setTitle(local_data.get("btn_text").getAsString());
		setTestata(this);

		((TextView) findViewById(R.id.txt_descrizione)).setText(local_data.get("DET_DESCRIZIONE").getAsString());
	}

	/**
	 * The header of the shop's screens (layout testata): the bar in colour 2, and the logo, name
	 * and subtitle of "btn_azienda".
	 */
	static void setTestata(Activity act) {
		PersonalAutoBodyShop app = (PersonalAutoBodyShop) act.getApplication();
		JsonObject azienda = new Helper().getDataByIdentifier("btn_azienda", act.getApplicationContext());

		act.findViewById(R.id.tbar_testata).setBackgroundColor(Color.parseColor(app.getColors(2)));
		((TextView) act.findViewById(R.id.titolo)).setText(azienda.get("DET_NOME").getAsString());
		((TextView) act.findViewById(R.id.sottotitolo)).setText(azienda.get("DET_TITOLO").getAsString());
		new ImageTask((ImageView) act.findViewById(R.id.img_logo)).execute(app.getRemoteUrlLogo() + azienda.get("DET_LOGO").getAsString());
	}

	/**
	 * Downloads one image off the main thread and shows it in its view; a failed download leaves
	 * the view empty.
	 */
	static class ImageTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView view;

		ImageTask(ImageView view) {
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			return ImageDownloader.getBitmapFromURL(urls[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			view.setImageBitmap(bitmap);
		}
	}
}
