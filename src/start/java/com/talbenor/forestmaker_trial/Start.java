package com.talbenor.forestmaker_trial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import gameserver.GameServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game as a device would, with Robolectric as the Android host: the launcher activity
 * that the manifest names, on the landscape screen set in robolectric.properties. It waits out
 * the splash and writes what the screen shows to target/screen.png. The stand-in for the game's
 * server (stubs/) answers the upload that the launch makes. Run it with:
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** Robolectric's MediaPlayer plays nothing until it is told the length of the media. */
	static void giveMediaInfo() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
	}

	static void screenshot(Activity activity, String file) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Runs the main looper until the app's upload has its answer, for at most five seconds. */
	static void awaitUpload(App app) throws InterruptedException {
		for (int i = 0; i < 100 && !app.asyncDone; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	@Test
	public void start() throws Exception {
		GameServer server = GameServer.start(80);
		try {
			run();
		} finally {
			server.stop();
		}
	}

	private void run() throws Exception {
		giveMediaInfo();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
		screenshot(activity, "target/screen.png");
		App app = (App) activity.getApplication();
		awaitUpload(app);
		System.out.println("Started " + launcher.getSimpleName() + ", screen " + app.getScreen()
				+ ", " + app.getNbLevel() + " levels; picture in target/screen.png");
		System.out.println("Progress upload: id " + app.WR_id + ", rank " + app.WR_rank + ", "
				+ (app.asyncMsg.isEmpty() ? "stored" : app.asyncMsg));
	}
}
