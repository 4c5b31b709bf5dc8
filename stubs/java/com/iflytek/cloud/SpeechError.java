/*
 * Stand-in for the iFlytek speech engine's error (a device-like service that is not rebuilt here).
 * The stand-in never fails, so nothing creates one.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
	private static final long serialVersionUID = 1L;
}
