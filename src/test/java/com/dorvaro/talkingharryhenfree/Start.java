/*
 * Runs the app for five seconds with native graphics and writes what the screen shows to a PNG.
 * The activity's window is drawn first, then any dialog that is still showing is drawn on the same
 * canvas, so the dialog ends up over the main screen. Both windows are drawn from the canvas's
 * top-left corner.
 */
package com.dorvaro.talkingharryhenfree;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host (README: mvn -q test -Dtest=Start): MainActivity
 * runs a few seconds, a picture of the screen goes to target/screen.png, then it stops.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Robolectric's log goes to standard output, so the app's Log calls, such as the analytics
		// hits, print during the run.
		ShadowLog.stream = System.out;
		Host.install();
		ActivityController<MainActivity> controller = Host.start();
		Host.run(5000);

		View decor = controller.get().getWindow().getDecorView();
		// The bitmap takes the activity window's size; any part of a dialog beyond it is cut off.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.getWindow().getDecorView().draw(canvas);
		}
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file);

		controller.pause().stop().destroy();
	}
}
