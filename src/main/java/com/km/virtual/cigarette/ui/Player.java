package com.km.virtual.cigarette.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.km.common.AudioClip;
import com.km.util.SoundMeter;
import com.km.virtual.cigarette.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Player extends Activity {
	private SoundMeter sensor;
	private static final String TAG = "KM";

	public static int type = 1;

	ImageView bottomImgView;

	Timer soundPoler;

	ImageLoaderTask loader;

	int[] type1 = new int[] { R.drawable.smoking1, R.drawable.smoking2, R.drawable.smoking3,
			R.drawable.smoking4, R.drawable.smoking5, R.drawable.smoking6,
			R.drawable.smoking7, R.drawable.smoking8, R.drawable.smoking9, R.drawable.smoking10 };
	int[] type2 = new int[] { R.drawable.cigar1, R.drawable.cigar2, R.drawable.cigar3,
			R.drawable.cigar4, R.drawable.cigar5, R.drawable.cigar6,
			R.drawable.cigar7, R.drawable.cigar8, R.drawable.cigar9, R.drawable.cigar10 };
	int[] type3 = new int[] { R.drawable.ccigar1, R.drawable.ccigar2, R.drawable.ccigar3,
			R.drawable.ccigar4, R.drawable.ccigar5, R.drawable.ccigar6,
			R.drawable.ccigar7, R.drawable.ccigar8, R.drawable.ccigar9, R.drawable.ccigar10 };
	
	Bitmap[] images = new Bitmap[type1.length];							

	int currentBottom = 0;



	Handler handler = null;

	boolean loading = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.player);
		currentBottom = 0;

		bottomImgView = findViewById(R.id.bottomRightView);
		
		// type picks both the first frame and the frame list loaded in onStart; any value other
		// than 1 or 2 falls back to the ccigar set.
		if(type == 1){
			bottomImgView.setImageResource(R.drawable.smoking1);
		}else if(type == 2){
			bottomImgView.setImageResource(R.drawable.cigar1);
		}else{
			bottomImgView.setImageResource(R.drawable.ccigar1);
		}
		
		bottomImgView.invalidate();

		sensor = new SoundMeter();

		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Each message is one blow; currentBottom is stepped and wrapped only here, on the UI
				// thread, so the index stays in range when it is read.
				if (++currentBottom >= images.length)
					currentBottom = 0;

				bottomImgView.setImageBitmap(images[currentBottom]);
				bottomImgView.invalidate();

			}
		};
		
		Toast.makeText(this, "Blow into phone to smoke cigarette.", Toast.LENGTH_LONG).show();

	}

	// called on button click
	public void onBack(View v) {
		// stop the currently running activity
		finish();
	}

	protected AudioClip getAudioClip(int id) {

		return new AudioClip(this, id);
	}

	@Override
	public void onStart() {
		super.onStart();
		loading = true;

		soundPoler = new Timer();
		// Polling starts at once, and each onStart makes a new Timer because onStop cancels the
		// old one.
		soundPoler.schedule(new SoundCheck(), new Date(), 500);

		sensor.start();

		loader = new ImageLoaderTask();
		loader.execute();
	}

	@Override
	public void onStop() {
		super.onStop();

		try {
			soundPoler.cancel();
		} catch (Throwable e) {
		}

		try {
			sensor.stop();
		} catch (Throwable e) {
		}

		// An unfinished load must not end the loading of the set that the next onStart decodes.
		loader.cancel(false);
		bottomImgView.setImageBitmap(null);

		try {
			// Bitmaps are recycled on stop because onStart decodes a fresh set each time, and the
			// view lets go of its frame first; a null slot from an unfinished load throws and ends
			// the loop, which the catch swallows.
			for (int i = 0; i < images.length; i++) {
				images[i].recycle();
				images[i] = null;
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class ImageLoaderTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {

			int[] frames;
			
			if(type == 1){
				frames = type1;
			}else if(type == 2){
				frames = type2;
			}else{
				frames = type3;
			}
			
			// The array is replaced, not filled in place, because its length must match the chosen
			// frame list; type is read here rather than in onCreate.
			images = new Bitmap[frames.length];

			for (int i = 0; i < frames.length; i++) {
				images[i] = BitmapFactory.decodeResource(getResources(), frames[i]);
			}
			Log.i(TAG, "Loaded images");
			return null;

		}

		protected void onPostExecute(String result) {

			loading = false;
			bottomImgView.setImageBitmap(images[currentBottom]);

		}
	}

	private class SoundCheck extends TimerTask {
		@Override
		public void run() {
			// Polls are ignored until ImageLoaderTask finishes, so no frame is shown before the
			// bitmaps for the current type are decoded.
			if (!loading) {

				Log.v(TAG, "Checking sound ");

				double amp = sensor.getAmplitude();
				Log.v(TAG, "Checking sound amp=" + amp);
				// An amplitude above 5 counts as a blow and advances one frame; a poll runs every
				// 500 ms, so steady blowing steps about two frames a second.
				if (amp > 5) {
					handler.sendMessage(handler.obtainMessage());
				}
			}
		}
	}

}
