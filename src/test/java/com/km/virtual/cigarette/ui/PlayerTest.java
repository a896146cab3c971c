/*
 * Runs the Player activity under Robolectric with a fake microphone that returns either full-scale
 * loud reads or silence, and checks which drawable the bottom image shows. A test launches the
 * activity, sets loud to queue loud reads, and then calls poll, which idles the main looper until
 * enough microphone reads have happened. tearDown destroys every activity that was launched,
 * clears the microphone source and resets Player.type.
 */
package com.km.virtual.cigarette.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.km.virtual.cigarette.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private final List<ActivityController<Player>> controllers = new ArrayList<>();

	/** Loud reads still to come; every other read of the microphone is silence. */
	private final AtomicInteger loud = new AtomicInteger();

	private final AtomicInteger reads = new AtomicInteger();

	@Before
	public void feedMicrophone() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				reads.incrementAndGet();
				// getAndDecrement goes below zero, so only as many reads as were last set come
				// back loud. For example, loud.set(2) gives two reads filled with 20000, and every
				// read after that is zero.
				short level = (short) (loud.getAndDecrement() > 0 ? 20000 : 0);
				for (int i = 0; i < size; i++) {
					data[offset + i] = level;
				}
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		for (ActivityController<Player> controller : controllers) {
			controller.pause().stop().destroy();
		}
		ShadowAudioRecord.clearSource();
		// Player.type is static, so it is reset here to keep a test's choice from carrying into
		// the next test.
		Player.type = 1;
	}

	private Player launch(int type) {
		Player.type = type;
		// setup runs create, start, postCreate, resume and visible, so the microphone can be
		// polled right away.
		ActivityController<Player> controller = Robolectric.buildActivity(Player.class).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Lets the frames load and the given number of polls read the microphone, then one more. */
	private void poll(int count) throws InterruptedException {
		// The loop waits for one read past count, so the poll after the last counted one has
		// begun. For example, with reads at 5 and count 2, it waits for read 8.
		int until = reads.get() + count + 1;
		// The deadline allows one second for each outstanding read, plus five more. Three
		// outstanding reads give eight seconds before the assertion fails.
		long deadline = System.currentTimeMillis() + 1000L * (until - reads.get()) + 5000;
		while (reads.get() < until) {
			assertTrue("the microphone is not polled", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap shown(Player player) {
		return ((BitmapDrawable) player.bottomImgView.getDrawable()).getBitmap();
	}

	private static int frame(Player player) {
		return shadowOf(shown(player)).getCreatedFromResId();
	}

	@Test
	public void launchShowsFirstFrameOfChosenSetAndAsksForABlow() {
		assertEquals(R.drawable.smoking1, frame(launch(1)));
		assertEquals("Blow into phone to smoke cigarette.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.cigar1, frame(launch(2)));
		assertEquals(R.drawable.ccigar1, frame(launch(3)));
	}

	@Test
	public void backFinishes() {
		Player player = launch(1);
		((ViewGroup) player.bottomImgView.getParent()).getChildAt(1).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void blowStepsOneFrameAndWrapsAfterTheLast() throws InterruptedException {
		Player player = launch(1);
		// Two silent polls must leave the first frame in place.
		poll(2);
		assertEquals(R.drawable.smoking1, frame(player));

		loud.set(1);
		poll(1);
		assertEquals(R.drawable.smoking2, frame(player));

		// Nine more loud reads take the view from smoking2 back to smoking1, so this set wraps
		// after ten frames.
		loud.set(9);
		poll(9);
		assertEquals(R.drawable.smoking1, frame(player));
	}

	@Test
	public void blowStepsAgainAfterComingBack() throws InterruptedException {
		ActivityController<Player> controller = Robolectric.buildActivity(Player.class).setup();
		controllers.add(controller);
		loud.set(1);
		poll(1);
		// Pausing, stopping and then resuming must keep the current frame and its bitmap, and must
		// restart polling.
		controller.pause().stop().restart().resume();

		poll(1);
		assertEquals(R.drawable.smoking2, frame(controller.get()));
		assertFalse(shown(controller.get()).isRecycled());

		loud.set(1);
		poll(1);
		assertEquals(R.drawable.smoking3, frame(controller.get()));
	}
}
