/*
 * Stand-in for the afinal HTTP client's callback (the library is not served by any registry
 * reached here). FinalHttp calls it on the main looper.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
