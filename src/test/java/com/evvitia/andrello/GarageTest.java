/*
 * Each test starts from the shop data as the backend would leave it and a fresh My Garage, then
 * drives the real activities through Robolectric. The add/edit form is built from the intent My
 * Garage started, and after each save the garage is paused and resumed so its list is rebuilt from
 * storage. Alarms are read through ShadowAlarmManager and fired by hand, and ServiceScadenze is
 * built directly from its intent or from none. Helpers at the end write car and deadline JSON for
 * preferences.
 */
package com.evvitia.andrello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.evvitia.andrello.Receivers.ReceiverScadenze;
import com.evvitia.andrello.Services.ServiceScadenze;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import utils.Helper;

/**
 * My Garage as its user drives it: cars added, edited and deleted, a deadline with its reminder
 * scheduled by ServiceScadenze and posted by ReceiverScadenze, and the profile.
 */
public class GarageTest extends ConBackend {
	/**
	 * Positions in the brand spinner as setSelection takes them; the rows are asserted to read
	 * "BMW …" and "Fiat …", which ties these positions to those brands.
	 */
	private static final int BMW = 3;
	private static final int FIAT = 6;

	/**
	 * A controller, not the activity, so tests can pause and resume the garage to make it reload
	 * its list.
	 */
	private ActivityController<ActMyGarage> garage;

	@Before
	public void apriGarage() throws Exception {
		salvaDati();
		// setup runs create, start and resume, so the list exists before any click.
		garage = Robolectric.buildActivity(ActMyGarage.class).setup();
	}

	@Test
	public void aggiungeModificaEliminaUnAuto() {
		aggiungiAuto("AB123CD", BMW, "Serie 1", "15000", false);
		assertEquals(1, righe().getChildCount());
		assertEquals("BMW Serie 1", testo(riga(0), R.id.nome_auto));
		// The subtitle joins plate and kilometres in one text, so one check covers both.
		assertEquals("Targa: AB123CD Km: 15000", testo(riga(0), R.id.targa_km_auto));

		ActAggiungiAuto modifica = apriRiga(0);
		assertEquals("AB123CD", testo(modifica.getWindow().getDecorView(), R.id.txt_targa));
		assertEquals(BMW, ((Spinner) modifica.findViewById(R.id.marca_spinner)).getSelectedItemPosition());
		modifica.findViewById(R.id.tbar_add_auto).performClick();
		((EditText) modifica.findViewById(R.id.txt_modello)).setText("Serie 3");
		modifica.findViewById(R.id.btn_aggiungi_auto).performClick();
		assertTrue(modifica.isFinishing());
		// The edit form finishes without notifying the garage; after the reload there must still
		// be one row, now showing the new model, not a second car.
		garage.pause().resume();
		assertEquals(1, righe().getChildCount());
		assertEquals("BMW Serie 3", testo(riga(0), R.id.nome_auto));

		elimina(0);
		assertEquals(0, righe().getChildCount());
	}

	@Test
	public void lAutoPrincipaleInTestaRestaLegataAllaSuaPosizione() {
		aggiungiAuto("AB123CD", BMW, "Serie 1", "15000", false);
		aggiungiAuto("EF456GH", FIAT, "Panda", "80000", true);
		assertEquals("Fiat Panda", testo(riga(0), R.id.nome_auto));
		assertEquals("BMW Serie 1", testo(riga(1), R.id.nome_auto));
		assertEquals("EF456GH", testo(apriRiga(0).getWindow().getDecorView(), R.id.txt_targa));

		// Row 1 shows the BMW, which was stored first; deleting it must leave the Fiat, not remove
		// the car stored second.
		elimina(1);
		assertEquals(1, righe().getChildCount());
		assertEquals("Fiat Panda", testo(riga(0), R.id.nome_auto));
	}

	@Test
	public void scadenzaConPromemoriaNotificataAllaData() throws Exception {
		aggiungiAuto("AB123CD", BMW, "Serie 1", "15000", false);
		ActAggiungiAuto modifica = apriRiga(0);
		Calendar scadenza = Calendar.getInstance();
		// Forty days ahead, so a reminder a week early still falls in the future.
		scadenza.add(Calendar.DAY_OF_MONTH, 40);

		// Deadline rows are found by tag, which matches the deadline's key in the stored scadenze
		// object.
		modifica.getWindow().getDecorView().findViewWithTag("revisione").performClick();
		Dialog data = ShadowDialog.getLatestDialog();
		((DatePicker) data.findViewById(R.id.date_picker_scad)).updateDate(scadenza.get(Calendar.YEAR), scadenza.get(Calendar.MONTH), scadenza.get(Calendar.DAY_OF_MONTH));
		// The checkbox turns the reminder on; seek position 2 must then give 7 days early at
		// 09:00, as alle9(scadenza, -7) expects below.
		data.findViewById(R.id.ckb_notifica).performClick();
		((SeekBar) data.findViewById(R.id.seek_notifica)).setProgress(2);
		data.findViewById(R.id.btn_salva_auto).performClick();
		assertEquals(View.VISIBLE, modifica.findViewById(R.id.img_status_revisione).getVisibility());
		// The day is shown zero-padded, e.g. 5 as "05".
		assertEquals(String.format("%02d", scadenza.get(Calendar.DAY_OF_MONTH)), testo(modifica.getWindow().getDecorView(), R.id.giorno_revisione));

		// Robolectric records started services without running them, so the test takes the intent
		// and runs ServiceScadenze itself.
		Intent servizio = shadowOf((Application) app()).getNextStartedService();
		assertEquals(ServiceScadenze.class.getName(), servizio.getComponent().getClassName());
		// Flags 0, start id 1.
		Robolectric.buildService(ServiceScadenze.class, servizio).create().startCommand(0, 1);
		List<ShadowAlarmManager.ScheduledAlarm> allarmi = allarmi().getScheduledAlarms();
		assertEquals(1, allarmi.size());
		Calendar atteso = alle9(scadenza, -7);
		assertEquals(atteso.getTimeInMillis(), allarmi.get(0).triggerAtTime);
		Intent trasmesso = shadowOf(allarmi.get(0).operation).getSavedIntent();
		assertEquals(ReceiverScadenze.class.getName(), trasmesso.getComponent().getClassName());
		// The alarm's PendingIntent must name ReceiverScadenze explicitly and carry this action.
		assertEquals("intent.action.ACTION_SCADENZE", trasmesso.getAction());

		// Firing sends the stored broadcast; idling the main looper lets the receiver post its
		// notification.
		allarmi().fireAlarm(allarmi.get(0));
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> notifiche = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, notifiche.size());
		// The text names the deadline kind and the car as brand plus model.
		assertEquals("La tua revisione sta per scadere. Auto: BMW Serie 1", notifiche.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tocco = shadowOf(notifiche.get(0).contentIntent).getSavedIntent();
		assertEquals(ActMyGarage.class.getName(), tocco.getComponent().getClassName());

		// Once notified, the deadline is no longer scheduled when the service runs again.
		Robolectric.buildService(ServiceScadenze.class, servizio).create().startCommand(0, 2);
		assertTrue(allarmi().getScheduledAlarms().isEmpty());
	}

	@Test
	public void soloLeScadenzeAttiveConDataSonoProgrammate() {
		// Empty date, inactive, no reminder: used for every slot that must not schedule.
		String vuota = scadenza("", 0, 0, 0);
		// Cars written straight into preferences, skipping the form, to cover each case: the first
		// car has garanzia active without date, revisione dated but inactive, and tassa dated and
		// active without reminder. The second car has assicurazione dated and active with reminder
		// tempo 5. commit is synchronous, so the service reads them.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("array_auto", "["
				+ auto(FIAT + 1, "garanzia", scadenza("", 1, 1, 0), "revisione", scadenza("2099-3-1", 0, 1, 1),
						"tassa_circolazione", scadenza("2099-3-1", 1, 0, -1), "assicurazione", vuota) + ","
				+ auto(BMW + 1, "garanzia", vuota, "revisione", vuota,
						"tassa_circolazione", vuota, "assicurazione", scadenza("2099-3-1", 1, 1, 5))
				+ "]").commit();
		// Run without an intent, as a restart would.
		Robolectric.buildService(ServiceScadenze.class).create().startCommand(0, 1);

		List<ShadowAlarmManager.ScheduledAlarm> allarmi = allarmi().getScheduledAlarms();
		// Only the first car's tax and the second car's insurance qualify, so exactly two alarms.
		assertEquals(2, allarmi.size());
		Calendar primoMarzo = Calendar.getInstance();
		// A far-off year keeps the dates in the future whenever the test runs; only the date is
		// used, since alle9 resets the time.
		primoMarzo.set(2099, Calendar.MARCH, 1);
		for (ShadowAlarmManager.ScheduledAlarm a : allarmi) {
			// The alarms are told apart by request code: 2 is expected for the first car's tax,
			// and 11 (written 5 + 6) for the second car's insurance.
			int codice = shadowOf(a.operation).getRequestCode();
			if (codice == 2) {
				assertEquals("tassa, senza promemoria: il giorno stesso", alle9(primoMarzo, 0).getTimeInMillis(), a.triggerAtTime);
			} else {
				assertEquals("assicurazione della seconda auto", 5 + 6, codice);
				// tempo 5 must give 60 days early, while tempo -1 without reminder must give the
				// day itself.
				assertEquals("due mesi prima", alle9(primoMarzo, -60).getTimeInMillis(), a.triggerAtTime);
			}
		}
	}

	@Test
	public void profiloSalvatoEMailMalformataRifiutata() {
		ActProfilo profilo = Robolectric.buildActivity(ActProfilo.class).setup().get();
		// The name has leading and trailing spaces, which must be trimmed on save.
		compilaProfilo(profilo, " Anna Bianchi ", "anna@posta.example", "333 555 0101");
		assertTrue(profilo.isFinishing());
		JsonObject salvato = new Helper().getProfile(app());
		assertEquals("Anna Bianchi", salvato.get("nominativo").getAsString());
		assertEquals("anna@posta.example", salvato.get("mail").getAsString());
		assertEquals("333 555 0101", salvato.get("telefono").getAsString());

		profilo = Robolectric.buildActivity(ActProfilo.class).setup().get();
		// A new profile screen must load the saved values into its fields.
		assertEquals("Anna Bianchi", testo(profilo.getWindow().getDecorView(), R.id.edt_nominativo));
		// "anna@" has no domain, so saving must be refused with the mail-format message and the
		// screen stays open.
		compilaProfilo(profilo, "Anna Rossi", "anna@", "");
		assertFalse(profilo.isFinishing());
		assertEquals(profilo.getString(R.string.correttezza_mail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The refused save must leave the stored profile untouched.
		assertEquals(salvato, new Helper().getProfile(app()));
	}

	/** From My Garage's "aggiungi auto" through the form back to the list. */
	private void aggiungiAuto(String targa, int marca, String modello, String km, boolean principale) {
		garage.get().findViewById(R.id.btn_aggiungi_auto).performClick();
		// The click only records the started intent; the test builds the form from it.
		Intent intent = shadowOf((Application) app()).getNextStartedActivity();
		assertEquals(ActAggiungiAuto.class.getName(), intent.getComponent().getClassName());
		ActAggiungiAuto form = Robolectric.buildActivity(ActAggiungiAuto.class, intent).setup().get();
		((EditText) form.findViewById(R.id.txt_targa)).setText(targa);
		((Spinner) form.findViewById(R.id.marca_spinner)).setSelection(marca);
		((EditText) form.findViewById(R.id.txt_modello)).setText(modello);
		((EditText) form.findViewById(R.id.txt_km_attuali)).setText(km);
		((CheckBox) form.findViewById(R.id.ckb_auto_principale)).setChecked(principale);
		form.findViewById(R.id.btn_aggiungi_auto).performClick();
		// Finishing shows the form accepted the input.
		assertTrue(form.isFinishing());
		// Reload so the new car appears in the list.
		garage.pause().resume();
	}

	private ActAggiungiAuto apriRiga(int posizione) {
		// Tapping a row opens the form prefilled with that car for editing.
		riga(posizione).performClick();
		Intent intent = shadowOf((Application) app()).getNextStartedActivity();
		return Robolectric.buildActivity(ActAggiungiAuto.class, intent).setup().get();
	}

	private void elimina(int posizione) {
		// Deletion is offered on long press behind a confirmation; the message check makes sure
		// the right dialog is answered.
		riga(posizione).performLongClick();
		AlertDialog conferma = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(garage.get().getString(R.string.eliminare_auto), shadowOf(conferma).getMessage().toString());
		conferma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets any work posted by the button run before the caller counts rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ViewGroup righe() {
		// The rows are the direct children of this layout, in displayed order.
		return (ViewGroup) garage.get().findViewById(R.id.view_my_garage);
	}

	private View riga(int posizione) {
		return righe().getChildAt(posizione);
	}

	private static void compilaProfilo(ActProfilo profilo, String nome, String mail, String telefono) {
		((EditText) profilo.findViewById(R.id.edt_nominativo)).setText(nome);
		((EditText) profilo.findViewById(R.id.edt_mail)).setText(mail);
		((EditText) profilo.findViewById(R.id.edt_telefono)).setText(telefono);
		profilo.findViewById(R.id.btn_salva_profilo).performClick();
	}

	private static ShadowAlarmManager allarmi() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The day at 09:00, moved by the given days, as the reminder is expected. */
	private static Calendar alle9(Calendar giorno, int giorni) {
		Calendar c = Calendar.getInstance();
		// Clearing zeroes seconds and milliseconds, so the value equals an alarm set at exactly
		// 09:00.
		c.clear();
		c.set(giorno.get(Calendar.YEAR), giorno.get(Calendar.MONTH), giorno.get(Calendar.DAY_OF_MONTH), 9, 0);
		// Adding after setting rolls month and year, e.g. 1 March 2099 with -60 gives 31 December
		// 2098 at 09:00, since February 2099 has 28 days.
		c.add(Calendar.DAY_OF_MONTH, giorni);
		return c;
	}

	private static String scadenza(String data, int attiva, int notifica, int tempo) {
		// attiva, notifica and tempo are written as JSON numbers, data as a string, e.g.
		// ("2099-3-1", 1, 0, -1) gives {"data":"2099-3-1","attiva":1,"notifica":0,"tempo":-1}.
		return "{\"data\":\"" + data + "\",\"attiva\":" + attiva + ",\"notifica\":" + notifica + ",\"tempo\":" + tempo + "}";
	}

	/** A car as ActAggiungiAuto stores it; the two deadlines not named stay empty. */
	private static String auto(int marca, String... scadenze) {
		StringBuilder s = new StringBuilder("{\"marca\":" + marca + ",\"modello\":\"X\",\"scadenze\":{");
		// scadenze holds key and value in turns, so it is read in pairs.
		for (int i = 0; i < scadenze.length; i += 2) {
			s.append('"').append(scadenze[i]).append("\":").append(scadenze[i + 1]).append(',');
		}
		String vuota = scadenza("", 0, 0, 0);
		// The comma left after the last pair is consumed by these two fixed slots, which close the
		// object.
		return s.append("\"cambio_gomme\":").append(vuota).append(",\"manutenzione\":").append(vuota).append("}}").toString();
	}
}
