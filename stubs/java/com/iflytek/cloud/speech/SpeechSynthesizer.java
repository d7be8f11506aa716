// Stand-in for the cloud speech synthesizer, which can't be had here: it prints the text and its voice
// parameters to standard output instead of speaking them.
package com.iflytek.cloud.speech;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

public class SpeechSynthesizer {
	private final Map<String, String> params = new TreeMap<String, String>();

	public static SpeechSynthesizer createSynthesizer(Context context) {
		return new SpeechSynthesizer();
	}

	public boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	public void startSpeaking(String text, SynthesizerListener listener) {
		System.out.println("[speech " + params + "] " + text);
		listener.onSpeakBegin();
		listener.onCompleted(null);
	}
}
