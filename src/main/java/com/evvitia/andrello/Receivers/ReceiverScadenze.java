/*
 * Handles the deadline broadcasts that ServiceScadenze schedules. The extra "data" carries a JSON
 * string that describes one deadline of one car. The receiver parses that string and hands a
 * notification to LocalNotification for the deadline day, with a tap that opens ActMyGarage. It
 * then rewrites the "array_auto" preference so that this car's deadline entry has "attiva" set to
 * 0. The next run of the service then no longer schedules that deadline.
 */
package com.evvitia.andrello.Receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvitia.andrello.ActMyGarage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.LocalNotification;

public class ReceiverScadenze extends BroadcastReceiver {

    public ReceiverScadenze() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This pattern matches the date format that ServiceScadenze parses before it stores the
        // string under "execution_time".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String data_str = intent.getStringExtra("data");
        JSONObject data = null;
        try {
            // If parsing fails, the stack trace is printed and data stays null.
            data = new JSONObject(data_str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data_str == "") return;
        String action = intent.getAction();
        // The same action string is set on the intent in ServiceScadenze.createAlarm.
        if (action.equals("intent.action.ACTION_SCADENZE")) {
            try {
                // The id is the car index times 6 plus the deadline type. The id_auto is the car's
                // position in the stored "array_auto" array.
                int id = data.getInt("id");
                String titolo = data.getString("titolo");
                String testo = data.getString("testo");
                String execution_data = data.getString("execution_time");
                String oggetto = data.getString("object");
                int id_auto = data.getInt("id_auto");

                // The parsed Date falls at midnight local time on the deadline day, so getTime
                // gives that day's start in milliseconds.
                Date execution_time = formatter.parse(execution_data);
                // Every notification from this receiver shares request code 597. With
                // FLAG_UPDATE_CURRENT, a matching PendingIntent is reused rather than duplicated.
                PendingIntent intent_notifica = PendingIntent.getActivity(context, 597,
                        new Intent(context, ActMyGarage.class), PendingIntent.FLAG_UPDATE_CURRENT);


                LocalNotification notification = new LocalNotification();
                notification.add(id, titolo, testo, execution_time.getTime(), intent_notifica, context);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String jsonArray = prefs.getString("array_auto", "");
                JSONArray array_auto = new JSONArray();
                JSONObject auto = new JSONObject();
                JSONObject scadenze = new JSONObject();
                JSONObject scadenza = new JSONObject();

                // Mark the fired deadline as no longer active for this car
                if (jsonArray != "") {
                    array_auto = new JSONArray(jsonArray);
                    // The car is found by index, so its position in the array must be the same as
                    // when the alarm was scheduled.
                    auto = array_auto.getJSONObject(id_auto);
                    scadenze = auto.getJSONObject("scadenze");
                    scadenza = scadenze.getJSONObject(oggetto);
                    scadenza.put("attiva", 0);
                    scadenze.put(oggetto, scadenza);
                    auto.put("scadenze", scadenze);
                    array_auto.put(id_auto, auto);

                    jsonArray = array_auto.toString();
                    Log.i("dsadasas", jsonArray + "kkkkkkk");
                    SharedPreferences shrd = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor edtr = shrd.edit();
                    edtr.putString("array_auto", jsonArray);
                    // commit writes synchronously, so the flag is saved before onReceive returns.
                    edtr.commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }


}
