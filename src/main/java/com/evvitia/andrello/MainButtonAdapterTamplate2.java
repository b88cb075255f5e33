/*
 * Turns a JSON array of button descriptions into grid cells. Each element's "identifier",
 * "btn_text" and optional "has_notifications" choose a drawable, a caption and an image variant.
 * getView inflates the item layout, styles the button and sends its clicks to
 * ActMain.homeButtonPressed. Cells are tagged with the identifier, so a recycled view is reused
 * only for the same item. The context must be an Activity whose application is
 * PersonalAutoBodyShop, because getView casts to both.
 */
package com.evvitia.andrello;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;

public class MainButtonAdapterTamplate2 extends BaseAdapter {

	private Context mContext;
	public String[] fName = new String[] { "File 1", "File 2", "Roflcopters" };
	private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);
	private JsonArray data;
	/**
	 * Taken once from data.size() in the constructor; getCount reports this figure.
	 */
	private int n_buttons;

	public MainButtonAdapterTamplate2(Context c, JsonArray data) {
		mContext = c;
		this.data = data;
		n_buttons = this.data.size();

	}

	public int getCount() {
		return n_buttons;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {

		View grid;
		RelativeLayout layout;
		String idString = "";

		String btn_text = "";
		int finalImageResource = 0;
		int has_notifications = 0;

	
		idString = data.get(position).getAsJsonObject().get("identifier").getAsString();
		btn_text = data.get(position).getAsJsonObject().get("btn_text").getAsString();
		// A missing "has_notifications" key leaves the flag at 0, which gives the plain image;
		// only the value 1 selects the "_new" variant.
		if (data.get(position).getAsJsonObject().get("has_notifications") != null) {
				has_notifications = data.get(position).getAsJsonObject().get("has_notifications").getAsInt();
		}

		
		// A recycled view that shows another item is built again for this one
		if (convertView == null || !idString.equals(convertView.getTag())) {

			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			grid = inflater.inflate(R.layout.item_main_grid_template2, parent, false);

			Button button1 = (Button) grid.findViewById(R.id.btn_item_main);
			View belowView = grid.findViewById(R.id.below_button);

			layout = (RelativeLayout) grid.findViewById(R.id.content_button);
			
			button1.setTextColor(Color.parseColor("#ffffff"));
			button1.setTextSize(10f);

			// The drawable is looked up by name, so identifier "news" gives "news_v2".
			// getIdentifier returns 0 when no such drawable exists, and getDrawable then throws.
			finalImageResource = mContext.getResources().getIdentifier(idString + "_v2", "drawable", mContext.getPackageName());

			// Use the "_new" image when the item has notifications
			if (has_notifications == 1) {
				finalImageResource = mContext.getResources().getIdentifier(idString + "_v2_new", "drawable", mContext.getPackageName());
			}
				
			belowView.setBackgroundColor(Color.parseColor(((PersonalAutoBodyShop) mContext.getApplicationContext()).getColors(3)));
			button1.setBackgroundColor(Color.TRANSPARENT);

			// Resize the image
			Drawable image = mContext.getApplicationContext().getResources().getDrawable(finalImageResource);
			// 75 dp converted to pixels and rounded: at density 2.0 this is 150.5, cast to 150; at
			// 1.5 it is 113.
			int sizeImage = (int) (75 * mContext.getResources().getDisplayMetrics().density + 0.5f);
			image.setBounds(0, 0, sizeImage, sizeImage);

			// setCompoundDrawables uses the bounds set above, so the icon sits above the text at
			// that size instead of its intrinsic one.
			button1.setCompoundDrawables(null, image, null, null);
			button1.setText(btn_text.toUpperCase());
			// The clicked view is what homeButtonPressed receives, so the button carries the
			// item's identifier as well.
			button1.setTag(idString);

			button1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					v.startAnimation(buttonClick);
					ActMain act = new ActMain();
					act.homeButtonPressed(v, mContext);

				}
			});

		} else {

			layout = (RelativeLayout) convertView;

		}

		// The reuse check above compares against this tag on the next call.
		layout.setTag(idString);

		return layout;

	}

}
