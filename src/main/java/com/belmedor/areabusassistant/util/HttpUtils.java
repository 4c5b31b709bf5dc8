/*
 * Wraps afinal's FinalHttp in a lazily created singleton so callers can send GET and POST requests
 * and receive results through ResultCallBack. Each GET or POST first calls onStart. When caching
 * is requested, it tries an ACache entry keyed by URL, params and method, and answers from it
 * without using the network. Otherwise it sends the request, passes a non-empty reply to the
 * callback, and caches it unless the reply trims to "[]". POST replies from the bus-waiting URL
 * are AES-decrypted before delivery. Separate helpers check connectivity and read a server's Date
 * header to get the network time.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class HttpUtils {
	private ACache aCache;
	private Context context;
	/**
	 * This instance is created on the first request and then shared by every get and post, so
	 * anything added to it stays for later calls.
	 */
	private FinalHttp finalHttp;
	// 密钥库密码
	private static final String KEY_STORE_PASSWORD = "";
	private static final String KEY_STORE_TRUST_PASSWORD = "";

	/** 客户端证书密钥库类型 */
	private static final String KEY_STORE_TYPE_P12 = "PKCS12";
	/** 客户端证书密钥库类型 */
	private static final String KEY_STORE_TYPE_BKS = "";
	/** 客户端证书密钥库路径 */
	private static final String KEY_STORE_CLIENT_PATH = "client.p12";
	private static final String KEY_STORE_TRUST_PATH = "client.truststore";
	private static KeyStore keyStore, trustStore;
	private static final String SCHEME_HTTPS = "https";
	private static final int HTTPS_PORT = 443;

	private static HttpUtils httpUtils; // 工具类实例(单例)

	private HttpUtils(Context context) {
		aCache = ACache.get(context);
		this.context = context;
	}

	/**
	 * The first call stores an instance built from the application context, so the singleton does
	 * not hold an Activity. Later calls return that instance and ignore their argument.
	 */
	public static HttpUtils getSington(Context context) {

		if (httpUtils == null) {
			httpUtils = new HttpUtils(context.getApplicationContext());
		}

		return httpUtils;
	}

	// 加密token
	public static String convertToken() {
		// Takes the current epoch milliseconds as decimal digits and XORs each character with 'u'
		// (0x75). For example, '1' (0x31) becomes 'D' (0x44) and '0' (0x30) becomes 'E' (0x45), so
		// "1700" turns into "DBEE". XORing again restores the digits.
		String inStr = "" + new Date().getTime();
		char[] a = inStr.toCharArray();
		for (int i = 0; i < a.length; i++) {
			a[i] = (char) (a[i] ^ 'u');
		}
		return new String(a);

	}

	/**
	 * 回调接口
	 */
	public interface ResultCallBack {

		/**
		 * Called synchronously before anything else, including before a cache hit is delivered.
		 */
		public void onStart();

		/**
		 * Receives the cached String, the object passed back by FinalHttp, or the decrypted text
		 * for the bus-waiting URL.
		 */
		public void onSuccess(Object object);

		/**
		 * Failures raised inside this class always pass 0 as errorNo.
		 */
		public void onFailure(Throwable throwable, int errorNo, String strMsg);
	}

	/**
	 * 启动线程执行post请求(非缓存)
	 * 
	 * @param url
	 * @param params
	 * @param resultCallBack
	 */
	public void post(String url, AjaxParams params, ResultCallBack resultCallBack) {
		post(url, params, false, resultCallBack);
	}

	/**
	 * 启动线程执行post请求(是否需要缓存)
	 * 
	 * @param url
	 * @param params
	 * @param isCache是否需要缓存
	 * @param resultCallBack
	 */
	public void post(final String url, final AjaxParams params, final boolean isCache, final ResultCallBack resultCallBack) {
		resultCallBack.onStart();
		// The cache is checked before connectivity, so a cached reply is still served while
		// offline.
		if (isCache) {
			String valueString = aCache.getAsString(getLabel(url, params, "post"));
			if (!TextUtils.isEmpty(valueString)) {
				resultCallBack.onSuccess(valueString);
				return;
			}
		}
		// With no network, the caller gets onFailure with errorNo 0 and no request is sent.
		if (!isNetworkConnected(context)) {
			resultCallBack.onFailure(new Exception(""), 0, "");
		} else {
			if (finalHttp == null) {
				finalHttp = new FinalHttp();
			}
			// The header goes onto the shared FinalHttp instance, not just onto this one request.
			if (url.startsWith(ServerURL.IP_CUSTOMBUS)) {
				finalHttp.addHeader("User-Agent", "BusXing/Android");
			}

			finalHttp.post(url, params, new AjaxCallBack<Object>() {
				public void onSuccess(Object t) {
					super.onSuccess(t);
					// An empty reply triggers neither onSuccess nor onFailure, so the caller sees
					// only onStart.
					if (!TextUtils.isEmpty(t.toString())) {
						// This is an exact string match, so the URL must equal url_getBusWaiting
						// with nothing appended.
						if (ServerURL.url_getBusWaiting.equals(url)) {
							try {
								// If decryption fails, the failure is reported through onFailure
								// and nothing is cached.
								t = AESOperator.getInstance().decrypt(t.toString());
							} catch (Exception e) {
								e.printStackTrace();
								resultCallBack.onFailure(e, 0, e.getMessage());
								return;
							}
						}
						// The callback runs before the cache write, and the cache stores the
						// decrypted text.
						resultCallBack.onSuccess(t);
						if (isCache) {
							// A reply that trims to "[]" is not cached, so an empty-list result is
							// fetched again the next time.
							if (!TextUtils.isEmpty(t.toString()) && !t.toString().trim().equals("[]")) {
								// The value 300 is passed to ACache as the entry's lifetime
								// argument. The key uses "post", so it never collides with a GET
								// cache entry for the same URL.
								aCache.put(getLabel(url, params, "post"), t.toString(), 300);
							}
						}
					}
				}

				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					resultCallBack.onFailure(t, errorNo, strMsg);
				}
			});
		}

	}

	/**
	 * 启动线程执行get请求(非缓存)
	 * 
	 * @param url
	 * @param params
	 * @param resultCallBack
	 */
	public void get(String url, AjaxParams params, ResultCallBack resultCallBack) {
		get(url, params, false, resultCallBack);
	}

	/**
	 * 启动线程执行get请求
	 * 
	 * @param url
	 * @param isCache
	 * @param resultCallBack
	 */
	public void get(String url, boolean isCache, ResultCallBack resultCallBack) {
		get(url, null, isCache, resultCallBack);
	}

	/**
	 * 启动线程执行get请求(非缓存)
	 * 
	 * @param url
	 * @param resultCallBack
	 */
	public void get(String url, ResultCallBack resultCallBack) {

		get(url, null, false, resultCallBack);

	}

	/**
	 * All three public get overloads end here, and params may be null. Unlike post, this method
	 * makes no isNetworkConnected check before sending.
	 */
	private void get(final String url, final AjaxParams params, final boolean isCache, final ResultCallBack resultCallBack) {
		resultCallBack.onStart();
		if (isCache) {
			String valueString = aCache.getAsString(getLabel(url, params, "get"));
			if (!TextUtils.isEmpty(valueString)) {
				resultCallBack.onSuccess(valueString);
				return;
			}
		}
		if (finalHttp == null) {
			finalHttp = new FinalHttp();
		}
		if (url.startsWith(ServerURL.IP_CUSTOMBUS)) {
			finalHttp.addHeader("User-Agent", "BusXing/Android");
		}
		finalHttp.get(url, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// As in post, an empty reply produces no callback after onStart.
				if (!TextUtils.isEmpty(t.toString())) {

					resultCallBack.onSuccess(t);
					if (isCache) {
						if (!TextUtils.isEmpty(t.toString()) && !t.toString().trim().equals("[]")) {

							aCache.put(getLabel(url, params, "get"), t.toString(), 300);
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				resultCallBack.onFailure(t, errorNo, strMsg);
			}

		});
	}

	/**
	 * 
	 * @param url
	 * @param params
	 * @param requestType请求类型
	 *            get或post
	 * @return
	 */
	private String getLabel(String url, AjaxParams params, String requestType) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(url);
		if (params != null) {
			buffer.append(params.toString());
		}
		buffer.append(requestType);
		return buffer.toString();
	}

	/**
	 * 检查网络
	 * 
	 * @param context
	 * @return
	 */
	public boolean isNetworkConnected(Context context) {
		// A null context, or no active network, yields false. Otherwise the result is the active
		// network's isAvailable().
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 获取百度时间,format是时间格式,为空则返回毫秒数
	 * 
	 * @param format
	 * @param callback
	 */
	public void getBaiduDatetime(String format, ResultCallBack callback) {
		getNetDatetime("http://www.baidu.com", format, callback);
	}

	/**
	 * 获取网络时间,format是时间格式,为空则返回毫秒数
	 * 
	 * @param webUrl
	 *            网络地址
	 * @param format
	 * @param callback
	 */
	public void getNetDatetime(String webUrl, String format, ResultCallBack callback) {
		// Connects synchronously on the caller's thread, so the callback runs before this method
		// returns.
		try {
			URL url = new URL(webUrl);

			HttpURLConnection uc = (HttpURLConnection) url.openConnection();// 生成连接对象
			uc.connect(); // 发出连接
			long ld = uc.getDate(); // 取得网站日期时间
			uc.disconnect();
			// getDate() returns 0 when the response has no Date header, and in that case the
			// device clock is used instead.
			if (ld == 0) {
				ld = new Date().getTime();
			}
			Date date = new Date(ld); // 转换为标准时间对象
			// With a non-empty pattern, the callback gets a String formatted with Locale.CHINA.
			// Otherwise it gets the millisecond value as a Long.
			if (!TextUtils.isEmpty(format)) {
				SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
				callback.onSuccess(sdf.format(date.getTime()));
			} else {
				callback.onSuccess(date.getTime());
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Both exception types are reported with errorNo 0 and the exception's message.
			callback.onFailure(e, 0, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			callback.onFailure(e, 0, e.getMessage());
		}

	}

}
