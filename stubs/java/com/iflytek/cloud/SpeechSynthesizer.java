/*
 * Plain stand-in for the iFlytek speech synthesizer (a device-like service that is not rebuilt
 * here). startSpeaking writes the text to the log instead of speaking it, then calls onSpeakBegin
 * and, after the time the text would take (SPEAK_MILLIS_PER_CHAR a character), onCompleted(null),
 * both on the main looper; isSpeaking is true in between.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SpeechSynthesizer {
	private static final long SPEAK_MILLIS_PER_CHAR = 200;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable pending;
	private boolean speaking;

	private SpeechSynthesizer() {
	}

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		SpeechSynthesizer synthesizer = new SpeechSynthesizer();
		if (listener != null) {
			listener.onInit(0);
		}
		return synthesizer;
	}

	public int startSpeaking(String text, final SynthesizerListener listener) {
		stopSpeaking();
		Log.i("SpeechSynthesizer", text);
		speaking = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (speaking) {
					listener.onSpeakBegin();
				}
			}
		});
		pending = new Runnable() {
			@Override
			public void run() {
				speaking = false;
				pending = null;
				listener.onCompleted(null);
			}
		};
		handler.postDelayed(pending, text.length() * SPEAK_MILLIS_PER_CHAR);
		return 0;
	}

	public boolean isSpeaking() {
		return speaking;
	}

	public void stopSpeaking() {
		if (pending != null) {
			handler.removeCallbacks(pending);
			pending = null;
		}
		speaking = false;
	}

	public boolean destroy() {
		stopSpeaking();
		return true;
	}
}
