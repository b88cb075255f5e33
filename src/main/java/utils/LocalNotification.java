/*
 * Posts and cancels status-bar notifications through the system NotificationManager, keyed by an
 * int id. Posting with an id already in use replaces that notification, and remove cancels it by
 * id. addSticky builds an ongoing notification that opens ActMain when tapped. add posts a timed
 * alert that opens the caller's PendingIntent and adds sound, a light and vibration.
 */
package utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.evvitia.andrello.ActMain;
import com.evvitia.andrello.R;

public class LocalNotification {

	public void addSticky(int id, String title, String description, Context context) {
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    int icon = R.drawable.ic_launcher; 
	    
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
	    // Request code 0 with flags 0 means an existing matching PendingIntent for ActMain is
	    // reused rather than duplicated.
	    PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context, ActMain.class), 0);
	    // setOngoing(true) keeps the notification from being swiped away, so calling remove with
	    // the same id is how it gets cleared.
	    NotificationCompat.Builder builder = mBuilder.setContentIntent(pIntent)
	    								.setSmallIcon(icon)
	    								.setTicker(title)
	    								.setWhen(0)
	    								.setContentTitle(title)
	    								.setContentText(description)
	    								.setAutoCancel(true)
	    								.setOngoing(true);
	    Notification notify = builder.build();     	
	    
	    mNotificationManager.notify(id, notify); // unique id       
	}
	
	public void remove(int id, Context context) {
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    
		mNotificationManager.cancel(id);
	}
	
	public void add(int id, String title, String description, long time, PendingIntent pIntent, Context context) {
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
	    Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);	    		    	
	    // The later setWhen(time) overrides setWhen(0), so the shown timestamp is time in epoch
	    // milliseconds; the light blinks green for 300 ms on and 3000 ms off.
	    NotificationCompat.Builder builder = mBuilder.setContentIntent(pIntent)
	    								.setSmallIcon(R.drawable.ic_launcher)
	    								.setTicker(title)
	    								.setWhen(0)
	    								.setContentTitle(title)
	    								.setContentText(description)
	    								.setAutoCancel(true)
	    								.setWhen(time)
	    								.setSound(alert)
	    								.setLights(Color.GREEN, 300, 3000);
	    Notification notify = builder.build();
	    
	    // The vibrate default is OR-ed into defaults after build, which adds vibration to the
	    // explicitly set sound and lights.
	    notify.defaults |= Notification.DEFAULT_VIBRATE;	    		    		    	
	    	    	
	    mNotificationManager.notify(id, notify); // unique id
	}
	
}
