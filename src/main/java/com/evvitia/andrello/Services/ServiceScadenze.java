/*
 * Schedules wake-up alarms for car deadlines stored as JSON in the default SharedPreferences under
 * "array_auto". For each car and each of six deadline types, it builds a payload if the entry has
 * a non-empty "data" and "attiva" equal to 1. The payload holds an id, texts, the date and the
 * reminder offset, and it schedules an RTC_WAKEUP alarm that broadcasts to ReceiverScadenze. When
 * that alarm fires, the receiver sets the entry's "attiva" to 0, so later runs skip it. The static
 * mThis points to the live instance between onCreate and onDestroy or onLowMemory.
 */
package com.evvitia.andrello.Services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvitia.andrello.R;
import com.evvitia.andrello.Receivers.ReceiverScadenze;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceScadenze extends Service {
    /**
     * Set in onCreate and reset to null by resetServiceData, so it is null whenever no instance
     * has been created or after one is destroyed.
     */
    public static ServiceScadenze mThis;
    /**
     * Assigned at the start of each onStartCommand. createAlarm relies on this having happened
     * before it calls set.
     */
    private AlarmManager alarm_manager = null;

    public ServiceScadenze() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThis = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must run before any createAlarm call below, since createAlarm uses alarm_manager
        // directly.
        alarm_manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Each stored car holds "marca", "modello" and a "scadenze" object keyed by deadline type.
        // Each entry in that object has "data", "attiva", "notifica" and "tempo".
        String jsonArray = prefs.getString("array_auto", "");
        JSONArray array_auto = new JSONArray();
        JSONObject auto = new JSONObject();
        JSONObject scadenze = new JSONObject();

        if (jsonArray != "") {
            try {
                array_auto = new JSONArray(jsonArray);

                // The index i serves as the base of the alarm ids and as the "id_auto" value that
                // the receiver uses to find this car again.
                for (int i = 0; i < array_auto.length(); i++) {
                    auto = array_auto.getJSONObject(i);
                    scadenze = auto.getJSONObject("scadenze");
                    // One payload object is reused for all six types of a car. Each block
                    // overwrites every key, and createAlarm copies it to a string, so alarms
                    // already scheduled keep their own values.
                    JSONObject scadenza = new JSONObject();

                    // getJSONObject throws if "garanzia" is absent. That jumps to the catch and
                    // skips this car and every car after it.
                    Log.i("attiva! ", scadenze.getJSONObject("garanzia").getString("tempo") + " fffff");

                    int push = 0;
                    int tempo = 0;
                    String operation_data = "";

                    // Each car gets six alarm ids: car index * 6 + deadline type
                    if ((!scadenze.getJSONObject("garanzia").getString("data").equals("")) && (scadenze.getJSONObject("garanzia").getInt("attiva") == 1)) {
                        // For the car at index 2, this gives id 12, and the assicurazione block
                        // below gives 17. No two cars share an id.
                        int id = 0 + (i * 6);

                        operation_data = scadenze.getJSONObject("garanzia").getString("data");
                        scadenza.put("id", id);
                        scadenza.put("object", "garanzia");
                        scadenza.put("id_auto", i);
                        scadenza.put("titolo", getResources().getString(R.string.app_name));
                        // "marca" is 1-based, so marca 1 selects element 0 of the marche_array
                        // resource.
                        scadenza.put("testo", "La tua garanzia sta per scadere. Auto: " + getApplicationContext().getResources().getStringArray(R.array.marche_array)[auto.getInt("marca") - 1] + " " + auto.getString("modello"));
                        scadenza.put("execution_time", operation_data);
                        // When reminders are off, push and tempo are 0, so createAlarm keeps the
                        // deadline day with no offset.
                        if (scadenze.getJSONObject("garanzia").getInt("notifica") == 1) {
                            push = 1;
                            tempo = scadenze.getJSONObject("garanzia").getInt("tempo");
                        } else {
                            push = 0;
                            tempo = 0;
                        }
                        scadenza.put("notifica", push);
                        scadenza.put("tempo", tempo);
                        // The id doubles as the PendingIntent request code. Running the service
                        // again therefore replaces this car and type's earlier alarm instead of
                        // adding a second one.
                        createAlarm(scadenza, id);

                    }
                    // Same steps as the block above, for the revisione type at offset 1.
                    if ((!scadenze.getJSONObject("revisione").getString("data").equals("")) && (scadenze.getJSONObject("revisione").getInt("attiva") == 1)) {
                        int id = 1 + (i * 6);

                        operation_data = scadenze.getJSONObject("revisione").getString("data");
                        scadenza.put("id", id);
                        scadenza.put("object", "revisione");
                        scadenza.put("id_auto", i);
                        scadenza.put("titolo", getResources().getString(R.string.app_name));
                        scadenza.put("testo", "La tua revisione sta per scadere. Auto: " + getApplicationContext().getResources().getStringArray(R.array.marche_array)[auto.getInt("marca") - 1] + " " + auto.getString("modello"));
                        scadenza.put("execution_time", operation_data);
                        if (scadenze.getJSONObject("revisione").getInt("notifica") == 1) {
                            push = 1;
                            tempo = scadenze.getJSONObject("revisione").getInt("tempo");
                        } else {
                            push = 0;
                            tempo = 0;
                        }
                        scadenza.put("notifica", push);
                        scadenza.put("tempo", tempo);
                        createAlarm(scadenza, id);

                    }
                    // Same steps, for the tassa_circolazione type at offset 2.
                    if ((!scadenze.getJSONObject("tassa_circolazione").getString("data").equals("")) && (scadenze.getJSONObject("tassa_circolazione").getInt("attiva") == 1)) {
                        int id = 2 + (i * 6);

                        operation_data = scadenze.getJSONObject("tassa_circolazione").getString("data");
                        scadenza.put("id", id);
                        scadenza.put("object", "tassa_circolazione");
                        scadenza.put("id_auto", i);
                        scadenza.put("titolo", getResources().getString(R.string.app_name));
                        scadenza.put("testo", "La tua tassa di circolazione sta per scadere. Auto: " + getApplicationContext().getResources().getStringArray(R.array.marche_array)[auto.getInt("marca") - 1] + " " + auto.getString("modello"));
                        scadenza.put("execution_time", operation_data);
                        if (scadenze.getJSONObject("tassa_circolazione").getInt("notifica") == 1) {
                            push = 1;
                            tempo = scadenze.getJSONObject("tassa_circolazione").getInt("tempo");
                        } else {
                            push = 0;
                            tempo = 0;
                        }
                        scadenza.put("notifica", push);
                        scadenza.put("tempo", tempo);
                        createAlarm(scadenza, id);

                    }
                    // Same steps, for the cambio_gomme type at offset 3.
                    if ((!scadenze.getJSONObject("cambio_gomme").getString("data").equals("")) && (scadenze.getJSONObject("cambio_gomme").getInt("attiva") == 1)) {
                        int id = 3 + (i * 6);

                        operation_data = scadenze.getJSONObject("cambio_gomme").getString("data");
                        scadenza.put("id", id);
                        scadenza.put("object", "cambio_gomme");
                        scadenza.put("id_auto", i);
                        scadenza.put("titolo", getResources().getString(R.string.app_name));
                        scadenza.put("testo", "Sta per arrivare il giorno del cambio gomme. Auto: " + getApplicationContext().getResources().getStringArray(R.array.marche_array)[auto.getInt("marca") - 1] + " " + auto.getString("modello"));
                        scadenza.put("execution_time", operation_data);
                        if (scadenze.getJSONObject("cambio_gomme").getInt("notifica") == 1) {
                            push = 1;
                            tempo = scadenze.getJSONObject("cambio_gomme").getInt("tempo");
                        } else {
                            push = 0;
                            tempo = 0;
                        }
                        scadenza.put("notifica", push);
                        scadenza.put("tempo", tempo);
                        createAlarm(scadenza, id);

                    }
                    // Same steps, for the manutenzione type at offset 4.
                    if ((!scadenze.getJSONObject("manutenzione").getString("data").equals("")) && (scadenze.getJSONObject("manutenzione").getInt("attiva") == 1)) {
                        int id = 4 + (i * 6);

                        operation_data = scadenze.getJSONObject("manutenzione").getString("data");
                        scadenza.put("id", id);
                        scadenza.put("object", "manutenzione");
                        scadenza.put("id_auto", i);
                        scadenza.put("titolo", getResources().getString(R.string.app_name));
                        scadenza.put("testo", "Sta per arrivare il giorno della manutenzione. Auto: " + getApplicationContext().getResources().getStringArray(R.array.marche_array)[auto.getInt("marca") - 1] + " " + auto.getString("modello"));
                        scadenza.put("execution_time", operation_data);
                        if (scadenze.getJSONObject("manutenzione").getInt("notifica") == 1) {
                            push = 1;
                            tempo = scadenze.getJSONObject("manutenzione").getInt("tempo");
                        } else {
                            push = 0;
                            tempo = 0;
                        }
                        scadenza.put("notifica", push);
                        scadenza.put("tempo", tempo);
                        createAlarm(scadenza, id);

                    }
                    // Same steps, for the assicurazione type at offset 5.
                    if ((!scadenze.getJSONObject("assicurazione").getString("data").equals("")) && (scadenze.getJSONObject("assicurazione").getInt("attiva") == 1)) {
                        int id = 5 + (i * 6);

                        operation_data = scadenze.getJSONObject("assicurazione").getString("data");
                        scadenza.put("id", id);
                        scadenza.put("object", "assicurazione");
                        scadenza.put("id_auto", i);
                        scadenza.put("titolo", getResources().getString(R.string.app_name));
                        scadenza.put("testo", "La tua assicurazione sta per scadere. Auto: " + getApplicationContext().getResources().getStringArray(R.array.marche_array)[auto.getInt("marca") - 1] + " " + auto.getString("modello"));
                        scadenza.put("execution_time", operation_data);
                        if (scadenze.getJSONObject("assicurazione").getInt("notifica") == 1) {
                            push = 1;
                            tempo = scadenze.getJSONObject("assicurazione").getInt("tempo");
                        } else {
                            push = 0;
                            tempo = 0;
                        }
                        scadenza.put("notifica", push);
                        scadenza.put("tempo", tempo);
                        createAlarm(scadenza, id);

                    }


                }
            } catch (JSONException e) {
                // A JSON error stops the loop here, so cars after the failing one get no alarms on
                // this run.
                e.printStackTrace();
            }
        }
        // setupNextRecurrences returns true, so the service keeps running after scheduling rather
        // than stopping itself.
        if (!setupNextRecurrences()) {
            stopSelf();
        }

        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // argument is never read, so a null intent on restart changes nothing here.
        return Service.START_STICKY;
    }

    /**
     * Turns one payload into one alarm. It parses "execution_time", moves the time to the reminder
     * moment and registers a broadcast PendingIntent keyed by id. It throws JSONException if
     * "notifica" or "tempo" is missing.
     */
    private void createAlarm(JSONObject data, int id) throws JSONException {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date mDate = null;

        try {
            mDate = formatter.parse(data.getString("execution_time"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // An unparseable date schedules nothing, and the method returns quietly.
        if (mDate == null) {
            return;
        }

        // The explicit component sends the broadcast only to ReceiverScadenze. The action is what
        // the receiver checks before it acts.
        Intent intent = new Intent(this, ReceiverScadenze.class);
        intent.setAction("intent.action.ACTION_SCADENZE");
        intent.putExtra("data", data.toString());
        // Using id as the request code keeps each car and type's PendingIntent distinct.
        // FLAG_UPDATE_CURRENT refreshes the payload extras of an existing one.
        PendingIntent pintent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        calendar.set(Calendar.HOUR, 9);
        calendar.set(Calendar.MINUTE, 0);

        // "tempo" selects how many days before the deadline the alarm fires
        if (data.getInt("notifica") == 1) {
            // The tempo codes 0 to 5 mean 0, 1, 7, 14, 30 and 60 days early, and any other value
            // adds no offset. For example, tempo 3 on a deadline on the 20th fires on the 6th.
            switch (data.getInt("tempo")) {
                case 0:
                    calendar.add(Calendar.DAY_OF_MONTH, 0);
                    break;
                case 1:
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    break;
                case 2:
                    calendar.add(Calendar.DAY_OF_MONTH, -7);
                    break;
                case 3:
                    calendar.add(Calendar.DAY_OF_MONTH, -14);
                    break;
                case 4:
                    calendar.add(Calendar.DAY_OF_MONTH, -30);
                    break;
                case 5:
                    calendar.add(Calendar.DAY_OF_MONTH, -60);
                    break;
            }
        }
        Log.e("operations notificaaaaaaa", "operations notificaaaaaaa" + data.toString());
        // Used only to format the log line below.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String alarmDateAndTime = sdf.format(calendar.getTime());

        Log.e("tempo notificaaaaaaa", "tempo notificaaaaaaa" + alarmDateAndTime);

        // RTC_WAKEUP uses wall-clock time and wakes the device. A trigger time already in the past
        // fires almost at once.
        alarm_manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
        calendar.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference so it never points to a destroyed instance.
        resetServiceData();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Clears mThis as well, so callers that read the static field see null afterwards.
        resetServiceData();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and only runs as a started service.
        return null;
    }

    private void resetServiceData() {
        mThis = null;
    }

    private boolean setupNextRecurrences() {
        return true;
    }

}
