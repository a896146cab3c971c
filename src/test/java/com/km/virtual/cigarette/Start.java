package com.km.virtual.cigarette;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.km.virtual.cigarette.ui.Player;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric is the Android host. It launches the app's launcher activity, with
 * Player.type from -Dtype, and is its microphone, playing the raw 16-bit little-endian mono PCM
 * file -Dmic and silence after it. It prints the toast and each frame shown, and writes the
 * screen to target/screen.png. Run: mvn -q test -Dtest=Start -Dtype=2 -Dmic=blow.raw
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		Player.type = Integer.parseInt(System.getProperty("type", "1"));
		ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(Paths.get(System.getProperty("mic"))))
				.order(ByteOrder.LITTLE_ENDIAN);
		AtomicInteger silentReads = new AtomicInteger();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Counts reads that start with under two bytes left. The loop below stops at the
				// first one, so by then the whole file has been fed in.
				if (pcm.remaining() < 2) {
					silentReads.incrementAndGet();
				}
				for (int i = 0; i < size; i++) {
					// A trailing odd byte is never read. It and everything after the file play as
					// zero samples.
					data[offset + i] = pcm.remaining() < 2 ? 0 : pcm.getShort();
				}
				// Always reports a full read, so the app never sees a short or failed one.
				return size;
			}
		});

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> cls =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).create();
		Activity activity = controller.get();
		// The toast is printed right after create, before start and resume.
		System.out.println(ShadowToast.getTextOfLatestToast());
		ImageView view = activity.findViewById(R.id.bottomRightView);
		// Resource ids are never 0, so the first frame is always printed.
		int shown = printChange(view, 0);
		controller.start().postCreate(null).resume().visible();
		while (silentReads.get() < 1) {
			shadowOf(Looper.getMainLooper()).idle();
			shown = printChange(view, shown);
			Thread.sleep(10);
		}
		// One more idle runs the work posted after the silent read, so the last frame change
		// shows.
		shadowOf(Looper.getMainLooper()).idle();
		printChange(view, shown);

		View screen = activity.getWindow().getDecorView();
		// createBitmap throws if the decor view has not been laid out and its size is 0.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		Files.createDirectories(Paths.get("target"));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		controller.pause().stop().destroy();
		// Clears the source so later tests in the same JVM do not read this file.
		ShadowAudioRecord.clearSource();
	}

	/** Prints the name of the frame that the view shows when it is not the one shown before. */
	private static int printChange(ImageView view, int shown) {
		int frame = shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
		if (frame != shown) {
			System.out.println(view.getResources().getResourceEntryName(frame));
		}
		return frame;
	}
}
