// Stand-in for the cloud speech service's error type, which can't be had here.
package com.iflytek.cloud.speech;

public class SpeechError extends Exception {
}
