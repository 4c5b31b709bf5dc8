/*
 * Stores strings as files in a subdirectory of the app cache directory. On read, a file with no
 * newline, or whose expiry time has passed, is deleted and null is returned. Reading never
 * refreshes the expiry.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 文件缓存:每个key一个文件(文件名为key的散列),首行为过期时刻(毫秒),其后为内容
 */
public class ACache {
	private final File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	/**
	 * 保存字符串,saveTime秒后过期
	 */
	public void put(String key, String value, int saveTime) {
		cacheDir.mkdirs();
		// saveTime is in seconds and is widened to long before the multiply. For example, saveTime
		// 60 at time T gives deadline T + 60000.
		long deadline = System.currentTimeMillis() + saveTime * 1000L;
		try (FileOutputStream out = new FileOutputStream(file(key))) {
			out.write((deadline + "\n" + value).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取字符串,不存在或已过期返回null
	 */
	public String getAsString(String key) {
		File file = file(key);
		if (!file.exists()) {
			return null;
		}
		String text;
		try (FileInputStream in = new FileInputStream(file)) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		int newline = text.indexOf('\n');
		if (newline < 0 || System.currentTimeMillis() > Long.parseLong(text.substring(0, newline))) {
			file.delete();
			return null;
		}
		return text.substring(newline + 1);
	}

	private File file(String key) {
		// Keys with the same hashCode map to the same file.
		return new File(cacheDir, String.valueOf(key.hashCode()));
	}
}
