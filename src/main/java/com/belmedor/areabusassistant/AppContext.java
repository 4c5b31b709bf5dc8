/*
 * Creates the shared speech synthesizer when the process starts, then starts location tracking and
 * requests the table that maps line names to line numbers.
 */
package com.belmedor.areabusassistant;

import android.app.Application;

import com.iflytek.cloud.SpeechSynthesizer;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.util.LocationUtil;

public class AppContext extends Application {
	public SpeechSynthesizer mTts;// 语音合成

	@Override
	public void onCreate() {
		super.onCreate();
		mTts = SpeechSynthesizer.createSynthesizer(this, null);
		LocationUtil.start(this);
		AllLineInfo.getAllLines(this);
	}
}
