/*
 * Robolectric tests of the home screen ActMain against the backend held in server, whose JSON
 * store server.negozio several tests edit and then restore in a finally block so later tests see
 * the original data. Each test builds the activity with setup() and then waits, through aspetta,
 * for the asynchronous load before it checks views, dialogs or started intents. The message-centre
 * test switches the shadow network info off and on and stops the backend, and it restarts the
 * backend with avviaBackend whatever the outcome.
 */
package com.evvitia.andrello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The home built from get.data.php, the message centre offline or failing, and the blocked answer. */
public class HomeTest extends ConBackend {

	/**
	 * Sets the three DET_COLOR fields on the first entry and turns btn_video and btn_my_garage
	 * off, then checks the list rows, their colours, the promo tiles, the header, the slideshow
	 * and the partners flipper.
	 */
	@Test
	public void homeBuiltFromGetData() {
		// deepCopy is needed because the code below changes the same JsonObjects in place, so
		// keeping a plain reference would also keep the edits.
		JsonArray prima = server.negozio.getAsJsonArray("data").deepCopy();
		try {
			JsonArray data = server.negozio.getAsJsonArray("data");
			JsonObject azienda = data.get(0).getAsJsonObject();
			azienda.addProperty("DET_COLOR1", "#41a85f");
			azienda.addProperty("DET_COLOR2", "#2969b0");
			azienda.addProperty("DET_COLOR3", "#d55401");
			for (int i = 0; i < data.size(); i++) {
				String id = data.get(i).getAsJsonObject().get("identifier").getAsString();
				// Setting btn_active to "0" removes these two tiles: btn_my_garage is expected
				// GONE below, and no video row appears in the asserted titles.
				if (id.equals("btn_video") || id.equals("btn_my_garage")) data.get(i).getAsJsonObject().addProperty("btn_active", "0");
			}

			ActMain home = Robolectric.buildActivity(ActMain.class).setup().get();
			ViewGroup righe = home.findViewById(R.id.content_buttons);
			// content_buttons is filled only after the data request answers, so the test waits for
			// its first child before it reads the list.
			aspetta(() -> righe.getChildCount() > 0);
			ViewGroup lista = home.findViewById(R.id.listViewHomeButtons);

			// template 1: a row for each active entry but the two fixed tiles, in the data's order
			List<String> testi = new ArrayList<String>();
			for (int i = 0; i < lista.getChildCount(); i++) {
				testi.add(((TextView) lista.getChildAt(i).findViewById(R.id.text_main)).getText().toString());
			}
			assertEquals(List.of("CHI SIAMO", "NOVITÀ", "CENTRO MESSAGGI", "RICHIEDI UN PREVENTIVO", "LE NOSTRE SEDI", "CONTATTACI",
					"EMERGENZE", "CONVENZIONI", "FOTO", "FACEBOOK"), testi);
			View novita = lista.getChildAt(1);
			// 0xffd55401 is DET_COLOR3 with an opaque alpha byte, so the row icon takes the third
			// colour, while the badge and the offers tile take DET_COLOR2, which is 0xff2969b0.
			assertEquals(0xffd55401, ((ColorDrawable) novita.findViewById(R.id.icon_main).getBackground()).getColor());
			// the server has unread news: the row's badge shows
			assertEquals(View.VISIBLE, novita.findViewById(R.id.new_main).getVisibility());
			assertEquals(0xff2969b0, ((ColorDrawable) novita.findViewById(R.id.new_main).getBackground()).getColor());
			// The first row has no unread items, so its badge must be GONE, not just INVISIBLE.
			assertEquals(View.GONE, lista.getChildAt(0).findViewById(R.id.new_main).getVisibility());

			View offerte = home.findViewById(R.id.btn_offerte);
			assertEquals(View.VISIBLE, home.findViewById(R.id.content_buttons_promo_my).getVisibility());
			assertEquals(0xff2969b0, ((ColorDrawable) offerte.getBackground()).getColor());
			assertEquals("OFFERTE", ((TextView) home.findViewById(R.id.text_btn_offerte)).getText().toString());
			assertEquals(View.GONE, home.findViewById(R.id.btn_my_garage).getVisibility());
			// The menu icon is checked by the resource id it was created from,
			// R.drawable.settings_verde, not by comparing bitmaps.
			assertEquals(R.drawable.settings_verde, shadowOf(home.menuItem.getIcon()).getCreatedFromResId());

			// header: title, subtitle and the logo of the upload folder
			assertEquals("Carrozzeria Rossi", ((TextView) home.findViewById(R.id.titolo)).getText().toString());
			assertEquals("Carrozzeria, meccanica e soccorso stradale", ((TextView) home.findViewById(R.id.sottotitolo)).getText().toString());
			ImageView logo = home.findViewById(R.id.img_logo_main);
			// The logo arrives asynchronously, and immagine returns null until a BitmapDrawable is
			// set, so the test waits before reading the width.
			aspetta(() -> immagine(logo) != null);
			assertEquals(240, immagine(logo).getWidth());

			// slideshow: one page per DET_FADE image, opening on the first, whose tap opens its page
			ViewFlipper fade = home.findViewById(R.id.flipper_fade);
			// The test waits for all three DET_FADE pages, because reading the current view
			// earlier could race the slideshow loader.
			aspetta(() -> fade.getChildCount() == 3);
			ViewGroup pagina = (ViewGroup) fade.getCurrentView();
			ImageView foto = (ImageView) pagina.getChildAt(0);
			assertEquals("La nostra officina", ((TextView) ((ViewGroup) pagina.getChildAt(1)).getChildAt(0)).getText().toString());
			assertEquals(640, immagine(foto).getWidth());
			assertEquals(View.VISIBLE, home.findViewById(R.id.slide_left).getVisibility());
			// A tap on the current page's photo must start ActWeb with that page's link in the
			// "url" extra.
			foto.performClick();
			Intent web = shadowOf(home).getNextStartedActivity();
			assertEquals(ActWeb.class.getName(), web.getComponent().getClassName());
			assertEquals("http://www.carrozzeriarossi.example/officina", web.getStringExtra("url"));

			// partners: one page, two rows (two images, then one)
			ViewFlipper convenzioni = home.findViewById(R.id.flipper_convenzioni);
			// Three partner images fill one page as rows of at most two, so there is one full row
			// and a second row holding a single image.
			assertEquals(1, convenzioni.getChildCount());
			ViewGroup righeConv = (ViewGroup) convenzioni.getChildAt(0);
			assertEquals(2, righeConv.getChildCount());
			assertEquals(1, ((ViewGroup) righeConv.getChildAt(1)).getChildCount());
			assertEquals(200, immagine((ImageView) ((ViewGroup) righeConv.getChildAt(1)).getChildAt(0)).getWidth());
		} finally {
			// Putting the copy back under "data" replaces the edited array before the next test.
			server.negozio.add("data", prima);
		}
	}

	/** The grid templates open at the home's top; template 2 shows every tile's whole label. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gridTemplatesOpenAtTopWithEveryLabel() {
		JsonArray prima = server.negozio.getAsJsonArray("data").deepCopy();
		try {
			// Each pass sets DET_TEMPLATE on the first entry and builds a fresh activity, and the
			// chosen id picks the grid: circles for 2, squares for 3.
			for (int template : new int[] { 2, 3 }) {
				server.negozio.getAsJsonArray("data").get(0).getAsJsonObject().addProperty("DET_TEMPLATE", template);
				ActMain home = Robolectric.buildActivity(ActMain.class).setup().get();
				int id = template == 2 ? R.id.gridViewHomeButtonsCircle : R.id.gridViewHomeButtonsSquare;
				// Both the grid and the slideshow must have children before the scroll position of
				// act_main's parent is read, which must still be 0.
				aspetta(() -> home.findViewById(id) != null && ((ViewGroup) home.findViewById(id)).getChildCount() > 0
						&& ((ViewGroup) home.findViewById(R.id.flipper_fade)).getChildCount() > 0);
				assertEquals(0, ((View) home.findViewById(R.id.act_main).getParent()).getScrollY());
				ViewGroup griglia = home.findViewById(id);
				// a tile the grid hands back for another position shows and opens that position's item
				View riciclata = ((GridView) griglia).getAdapter().getView(1, griglia.getChildAt(0), griglia);
				TextView secondo = riciclata.findViewById(R.id.btn_item_main);
				assertEquals(testo(griglia.getChildAt(1), R.id.btn_item_main), secondo.getText().toString());
				assertEquals(griglia.getChildAt(1).getTag(), secondo.getTag());
				// Runs only for template 2: each tile must lie inside the grid, and its label's
				// laid-out text height plus the top and bottom compound padding must fit the
				// TextView, so no line is cut. The NATIVE graphics mode gives this check a real
				// text layout.
				for (int i = 0; template == 2 && i < griglia.getChildCount(); i++) {
					TextView etichetta = griglia.getChildAt(i).findViewById(R.id.btn_item_main);
					assertTrue(etichetta.getText().toString(), griglia.getChildAt(i).getBottom() <= griglia.getHeight()
							&& etichetta.getCompoundPaddingTop() + etichetta.getLayout().getHeight() + etichetta.getCompoundPaddingBottom() <= etichetta.getHeight());
				}
			}
		} finally {
			server.negozio.add("data", prima);
		}
	}

	/** The message centre offline, from the home and opened, and with its request failing. */
	@Test
	public void messageCentreOfflineOrFailing() throws IOException {
		ActMain home = Robolectric.buildActivity(ActMain.class).setup().get();
		// The message-centre row must exist before the network is removed, so that the click
		// reaches a real row.
		aspetta(() -> riga(home, "btn_centro_messaggi") != null);
		ConnectivityManager rete = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored before the backend-failure case.
		NetworkInfo connessa = rete.getActiveNetworkInfo();
		// A null active network is the offline state that the click and the message centre must
		// detect.
		shadowOf(rete).setActiveNetworkInfo(null);
		// the warnings show on the screen's own window
		riga(home, "btn_centro_messaggi").performClick();
		AlertDialog avviso = ShadowAlertDialog.getLatestAlertDialog();
		// Equal window tokens show that the alert is attached to this activity's window.
		assertEquals(home.getWindow().getAttributes().token, avviso.getWindow().getAttributes().token);
		assertEquals(app().getString(R.string.nessuna_connessione), shadowOf(avviso).getMessage().toString());

		Activity centro = Robolectric.buildActivity(ActCentroMessaggi.class).setup().get();
		avviso = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(centro.getWindow().getAttributes().token, avviso.getWindow().getAttributes().token);
		// Confirming the offline alert in the message centre must lead to ActMain, and idle runs
		// the posted work first.
		avviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		avviata(ActMain.class);

		shadowOf(rete).setActiveNetworkInfo(connessa);
		// With the network back but the server stopped, the request itself fails, which is a
		// different path from the offline check.
		server.stop();
		try {
			Activity fallito = Robolectric.buildActivity(ActCentroMessaggi.class).setup().get();
			aspetta(fallito::isFinishing);
			avviata(ActConnessione.class);
		} finally {
			// Restarting in finally keeps the backend up for later tests even when an assertion
			// fails.
			avviaBackend();
		}
	}

	/**
	 * A "bloccato" value of 1 makes the home show messaggio_blocco instead of building buttons,
	 * and confirming clears the saved card and starts ActLogin.
	 */
	@Test
	public void bloccatoClearsCardAndOpensLogin() {
		// commit writes synchronously, so the card is stored before the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("card", "CARD-77").commit();
		server.negozio.addProperty("bloccato", 1);
		try {
			ActMain home = Robolectric.buildActivity(ActMain.class).setup().get();
			aspetta(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog avviso = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(server.negozio.get("messaggio_blocco").getAsString(), shadowOf(avviso).getMessage().toString());
			// No button is built while the account is blocked.
			assertEquals(0, ((ViewGroup) home.findViewById(R.id.content_buttons)).getChildCount());

			avviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The card is overwritten with an empty string, not removed, because a removed key
			// would read back as null here.
			assertEquals("", PreferenceManager.getDefaultSharedPreferences(app()).getString("card", null));
			Intent login = shadowOf(home).getNextStartedActivity();
			assertEquals(ActLogin.class.getName(), login.getComponent().getClassName());
		} finally {
			// Resetting the flag to 0 lets later tests load the home normally.
			server.negozio.addProperty("bloccato", 0);
		}
	}

	/**
	 * Returns null both when there is no drawable yet and when a drawable of another type is set,
	 * so callers can poll until a bitmap appears.
	 */
	private static Bitmap immagine(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}
}

