package com.evvitia.andrello;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.BackendServer;
import utils.Helper;

/**
 * The tests' start: the backend stand-in of stubs/ on a free port of 127.0.0.1, and the app's
 * server setting pointed at it before the application is made.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConBackend {
	static BackendServer server;

	@BeforeClass
	public static void avviaBackend() throws IOException {
		server = BackendServer.start(0);
		System.setProperty("andrello.server", "http://127.0.0.1:" + server.porta());
	}

	@AfterClass
	public static void fermaBackend() {
		server.stop();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Saves the shop's data as get.data.php leaves it: the data array of the backend's file. */
	static void salvaDati() throws IOException {
		String file = new String(Files.readAllBytes(Paths.get(BackendServer.DATI)), StandardCharsets.UTF_8);
		new Helper().saveLocalData(JsonParser.parseString(file).getAsJsonObject().getAsJsonArray("data"), app());
	}

	/** Runs the main looper until the condition holds: the app's HTTP callbacks are posted to it. */
	static void aspetta(BooleanSupplier fatto) {
		long fine = System.currentTimeMillis() + 15000;
		while (!fatto.getAsBoolean()) {
			if (System.currentTimeMillis() > fine) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void scrivi(Activity a, int id, String testo) {
		((EditText) a.findViewById(id)).setText(testo);
	}

	static String testo(View radice, int id) {
		return ((TextView) radice.findViewById(id)).getText().toString();
	}

	static String testo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The home row of that button, once the home has built it. */
	static View riga(ActMain home, String identifier) {
		ViewGroup righe = home.findViewById(R.id.listViewHomeButtons);
		return righe == null ? null : righe.findViewWithTag(identifier);
	}

	/** The next activity the app started, which must be that screen. */
	static Intent avviata(Class<?> schermata) {
		Intent i = shadowOf((Application) app()).getNextStartedActivity();
		assertEquals(schermata.getName(), i == null ? null : i.getComponent().getClassName());
		return i;
	}

	/**
	 * Picks "scatta foto" for that photo button and answers as the camera: a picture of that size
	 * where asked.
	 */
	static void scatta(Activity a, int bottone, int larghezza, int altezza) throws IOException {
		Robolectric.setupContentProvider(MediaStoreFinto.class, MediaStore.AUTHORITY);
		a.findViewById(bottone).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		File foto = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(larghezza, altezza, BufferedImage.TYPE_INT_RGB), "jpg", foto);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/**
	 * The device's media store, which Robolectric lacks: Android hands it the file:// camera
	 * output of an app that targets SDK 22 to scan, and it answers the same Uri.
	 */
	public static class MediaStoreFinto extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String metodo, String percorso, Bundle extra) {
			Bundle uri = new Bundle();
			uri.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(percorso)));
			return uri;
		}
		/** A gallery pick: the picture's row, whose file is the Uri's path; none where no such file is on the device. */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor riga = new MatrixCursor(p);
			riga.addRow(new Object[] { new File(u.getPath()).exists() ? u.getPath() : null });
			return riga;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
