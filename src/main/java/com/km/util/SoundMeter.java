/*
 * Reads the microphone as 8 kHz mono 16-bit PCM and reports the loudest sample of each read,
 * divided by SCALE. start must run before getAmplitude or stop, because those methods use the
 * recorder and buffer that start creates.
 */
package com.km.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class SoundMeter {
	private static final int RATE = 8000;

	// Peak sample value that reads as 1; a blow drives the mic above 5 on this scale.
	private static final double SCALE = 2700.0;

	private AudioRecord recorder;

	private short[] buffer;

	public void start() {
		int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		// getMinBufferSize counts bytes, and each 16-bit sample takes two of them, so halving
		// gives the number of shorts.
		buffer = new short[size / 2];
		recorder.startRecording();
	}

	public void stop() {
		recorder.stop();
		recorder.release();
	}

	public double getAmplitude() {
		int read = recorder.read(buffer, 0, buffer.length);
		int peak = 0;
		for (int i = 0; i < read; i++) {
			peak = Math.max(peak, Math.abs(buffer[i]));
		}
		return peak / SCALE;
	}
}
