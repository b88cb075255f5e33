package com.evvitia.andrello.Receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evvitia.andrello.ActMain;

import utils.LocalNotification;

/**
 * The push receiver that GCM calls: each message (show_notification 1 for an offer, 2 for a
 * news, with title, message and the item's id) becomes a notification whose tap opens ActMain
 * with those extras, and ActMain offers to open the item.
 */
public class ReceiverNotifiche extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String title = extras.getString("title");
		String message = extras.getString("message");

		// GCM hands every field as a string; ActMain reads show_notification as an int.
		Intent main = new Intent(context, ActMain.class);
		main.putExtra("show_notification", Integer.parseInt(extras.getString("show_notification", "0")));
		main.putExtra("title", title);
		main.putExtra("message", message);
		main.putExtra("id", extras.getString("id"));
		main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Each message gets its own id, so a later one neither replaces it nor its extras.
		int id = (int) System.currentTimeMillis();
		PendingIntent pIntent = PendingIntent.getActivity(context, id, main, PendingIntent.FLAG_UPDATE_CURRENT);
		new LocalNotification().add(id, title, message, System.currentTimeMillis(), pIntent, context);
	}
}
