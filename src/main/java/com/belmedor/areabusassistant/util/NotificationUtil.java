/*
 * Posts and clears status-bar notifications through the system NotificationManager.
 * addNotificaction builds a notification from the given title and text, sets vibration and sound
 * on the built object, and posts it under a random id. cancel removes all of this app's
 * notifications.
 */
package com.belmedor.areabusassistant.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.belmedor.areabusassistant.yuzhou.R;

import java.util.Random;

/**
 * 显示通知栏图标
 */
public class NotificationUtil {

	/**
	 * 显示通知栏信息
	 * 
	 * @param context
	 * @param titile
	 * @param content
	 */
	@SuppressLint("NewApi")
	public static void addNotificaction(Context context, String titile, String content) {
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(titile); // 设置通知栏标题
		builder.setContentText(content); // 设置通知栏显示内容
		builder.setTicker(""); // 通知首次出现在通知栏，带上升动画效果的
		builder.setOngoing(false); // ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = builder.build();
		// The array alternates off and on durations in milliseconds: no initial delay, vibrate
		// 100, pause 200, vibrate 300.
		notification.vibrate = new long[] { 0, 100, 200, 300 }; // 设置手机震动 数值代表震动时间 振动的模式 pause wait pause wait length
		notification.sound = Uri.parse("android.resource://" + context.getPackageName() + ""); // 设置特定提醒声音
		// A random id makes each call post a new notification rather than replace the previous
		// one, unless two ids happen to collide.
		manager.notify(new Random().nextInt(), notification);
	}
	
	/**
	 * 取消通知
	 * @param context
	 */
	public static void cancel(Context context){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

}
