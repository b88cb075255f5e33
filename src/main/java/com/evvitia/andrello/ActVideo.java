/*
 * Looks up the stored video entry, titles the screen and fills the shared header. It then adds one
 * button per DET_VIDEO record to the list, labelled with the record's titolo. A tap hands the
 * record's url to whatever app handles an ACTION_VIEW of it.
 */
package com.evvitia.andrello;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import utils.Helper;

/**
 * The shop's videos: one button per DET_VIDEO entry of "btn_video"; a tap opens the video's url.
 */
public class ActVideo extends AppCompatActivity {
	private Helper helper = new Helper();
	JsonObject local_data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_video);
		local_data = helper.getDataByIdentifier("btn_video", getApplicationContext());

		setTitle(local_data.get("btn_text").getAsString());
		ActAzienda.setTestata(this);

		LinearLayout view_video = (LinearLayout) findViewById(R.id.view_video);
		JsonArray video = local_data.get("DET_VIDEO").getAsJsonArray();
		for (int i = 0; i < video.size(); i++) {
			// Final so the anonymous listener can capture it; each button keeps its own record
			// rather than the last one of the loop.
			final JsonObject item = video.get(i).getAsJsonObject();
			Button btn = new Button(this);
			btn.setText(item.get("titolo").getAsString());
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An implicit ACTION_VIEW intent leaves the choice of app to the system, by
					// the url's scheme.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.get("url").getAsString())));
				}
			});
			view_video.addView(btn);
		}
	}
}
