package com.evvitia.andrello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

/**
 * The app's start as its users see it (the README's start command): the launcher entry of the
 * manifest, the splash, then the home built from the backend's answer, saved as a screenshot in
 * target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvvioTest extends ConBackend {

	@Test
	public void launcherOpensHomeFromBackend() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals(SplashScreen.class.getName(), found.get(0).activityInfo.name);

		Activity splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActMain.class.getName(), next.getComponent().getClassName());

		final ActMain home = Robolectric.buildActivity(ActMain.class, next).setup().get();
		// The home is done once its rows and the header slideshow's images are in.
		aspetta(() -> home.findViewById(R.id.listViewHomeButtons) != null
				&& ((ViewGroup) home.findViewById(R.id.listViewHomeButtons)).getChildCount() > 0
				&& ((ViewGroup) home.findViewById(R.id.flipper_fade)).getChildCount() > 0);
		assertEquals("Carrozzeria Rossi", ((TextView) home.findViewById(R.id.titolo)).getText().toString());

		View root = home.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(new File("target", "home.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(new File("target", "home.png").length() > 0);
	}

	/** A blocked user goes from the splash to the login, and a late blocked answer leaves the closed splash alone. */
	@Test
	public void bloccatoAtStartOpensLoginNotHome() throws Exception {
		server.negozio.addProperty("bloccato", 1);
		try {
			SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			aspetta(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertNull(shadowOf(splash).getNextStartedActivity());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(ActLogin.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
			assertTrue(splash.isFinishing());

			ShadowAlertDialog.reset();
			ShadowLog.clear();
			// a request the backend is still reading holds the splash's answer until the timer has run
			try (Socket lenta = new Socket("127.0.0.1", server.porta())) {
				lenta.getOutputStream().write("POST /app/mobile/get.data.php HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 1\r\n\r\n".getBytes());
				splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
				assertTrue(splash.isFinishing());
			}
			// the splash logs its answer in two lines as it comes
			aspetta(() -> ShadowLog.getLogsForTag("asddadassda").size() == 2);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			server.negozio.addProperty("bloccato", 0);
		}
	}
}
