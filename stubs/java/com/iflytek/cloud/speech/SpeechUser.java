// Stand-in for the cloud speech service's login, which can't be had here: the login completes at once.
package com.iflytek.cloud.speech;

import android.content.Context;

public class SpeechUser {
	private static final SpeechUser user = new SpeechUser();

	public static SpeechUser getUser() {
		return user;
	}

	public boolean login(Context context, String userName, String password, String params, SpeechListener listener) {
		listener.onCompleted(null);
		return true;
	}
}
