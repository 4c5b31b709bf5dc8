/*
 * Stand-in for the iFlytek speech engine's init callback (a device-like service that is not
 * rebuilt here).
 */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
