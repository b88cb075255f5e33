/*
 * Looks up the stored gallery entry, titles the screen and fills the shared header, then turns
 * each DET_GALLERY record into a full-width image view in the vertical list. Each view gets its
 * own ImageTask on the gallery base url plus the record's nome_immagine, so an empty array leaves
 * the list empty.
 */
package com.evvitia.andrello;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import utils.Helper;

/**
 * The shop's photos: one image per DET_GALLERY entry of "btn_gallery", downloaded from the
 * gallery upload folder.
 */
public class ActGallery extends AppCompatActivity {
	private Helper helper = new Helper();
	JsonObject local_data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_gallery);
		local_data = helper.getDataByIdentifier("btn_gallery", getApplicationContext());

		setTitle(local_data.get("btn_text").getAsString());
		ActAzienda.setTestata(this);

		LinearLayout view_gallery = (LinearLayout) findViewById(R.id.view_gallery);
		JsonArray foto = local_data.get("DET_GALLERY").getAsJsonArray();
		for (int i = 0; i < foto.size(); i++) {
			ImageView img = new ImageView(this);
			// Keeping the aspect ratio lets a full-width, wrap-content view take the height its
			// bitmap needs once it arrives.
			img.setAdjustViewBounds(true);
			// Ten raw pixels (not dp) above and below each photo keep neighbouring photos apart.
			img.setPadding(0, 10, 0, 10);
			view_gallery.addView(img, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			String url = ((PersonalAutoBodyShop) getApplication()).getRemoteUrlGallery() + foto.get(i).getAsJsonObject().get("nome_immagine").getAsString();
			// Each task writes only to the view made in this pass of the loop, so a photo lands in
			// its own slot whichever download ends first.
			new ActAzienda.ImageTask(img).execute(url);
		}
	}
}
