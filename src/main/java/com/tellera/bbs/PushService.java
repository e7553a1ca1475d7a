/*
 * Keeps one MQTT connection to port 1883 on the host of CommToolkit.ADDRESS_IP, using the deviceID
 * from the DemoPushService preferences as the client id. It subscribes to tellera/ plus that id
 * and shows each message payload as a notification. Start and stop requests both arrive through
 * startService, and onStartCommand runs connect or disconnect on a new thread. Both methods are
 * synchronized on the service, so they take turns. mClient is the shared state: null means not
 * connected, and a lost connection clears it and sends a fresh start request.
 */
package com.tellera.bbs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.http.bbs.CommToolkit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 推送服务：以设备号连接论坛服务器上的MQTT代理，订阅本设备的主题，收到的消息显示为通知
 */
public class PushService extends Service {

	// 连接失败时的尝试次数
	public static int tryConnectInt = 5;

	private static final String ACTION_START = "com.tellera.bbs.PushService.START";
	private static final String ACTION_STOP = "com.tellera.bbs.PushService.STOP";
	private static final int MQTT_PORT = 1883;
	private static final String TOPIC_PREFIX = "tellera/";

	/**
	 * Volatile because it is written on worker threads and in the MQTT callback but read in
	 * onStartCommand on the main thread.
	 */
	private volatile MqttClient mClient;
	/**
	 * Incremented before each notify, so messages get ids 1, 2, 3 and so on, and no notification
	 * replaces an earlier one.
	 */
	private int notifyId = 0;

	public static void actionStart(Context ctx) {
		Intent it = new Intent(ctx, PushService.class);
		it.setAction(ACTION_START);
		ctx.startService(it);
	}

	/**
	 * Stopping also goes through startService, so onStartCommand, not the caller, starts the
	 * disconnect.
	 */
	public static void actionStop(Context ctx) {
		Intent it = new Intent(ctx, PushService.class);
		it.setAction(ACTION_STOP);
		ctx.startService(it);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			// 连接中的重试占着锁，断开放到后台，不阻塞主线程
			new Thread(new Runnable() {
				@Override
				public void run() {
					disconnect();
				}
			}).start();
			// stopSelf runs at once, while the disconnect thread may still be waiting for the lock
			// held by a connect that is retrying.
			stopSelf();
		} else if (mClient == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			}).start();
		}
		// START_STICKY asks the system to restart the service after it is killed. Such a restart
		// can bring a null intent, which takes the connect branch.
		return START_STICKY;
	}

	private synchronized void connect() {
		if (mClient != null) {
			return;
		}
		String deviceID = getSharedPreferences("DemoPushService", MODE_PRIVATE).getString("deviceID", null);
		// Only the host of ADDRESS_IP is kept; the scheme and port become tcp and 1883.
		String broker = "tcp://" + Uri.parse(CommToolkit.ADDRESS_IP).getHost() + ":" + MQTT_PORT;
		// Tries up to tryConnectInt times back to back with no pause. If every attempt fails, the
		// service stops itself.
		for (int i = 0; i < tryConnectInt; i++) {
			try {
				MqttClient client = new MqttClient(broker, deviceID, new MemoryPersistence());
				client.setCallback(new MqttCallback() {
					@Override
					public void connectionLost(Throwable cause) {
						Log.e("push", "连接断开");
						// 连接断开后重新连接
						mClient = null;
						actionStart(PushService.this);
					}

					@Override
					public void messageArrived(String topic, MqttMessage message) throws Exception {
						showNotification(new String(message.getPayload(), "UTF-8"));
					}

					@Override
					public void deliveryComplete(IMqttDeliveryToken token) {
					}
				});
				client.connect();
				// With QoS 1 a message is delivered at least once, so a repeated delivery shows as
				// a second notification.
				client.subscribe(TOPIC_PREFIX + deviceID, 1);
				// Stored only after both connect and subscribe succeed, so a client that failed
				// midway is never kept.
				mClient = client;
				return;
			} catch (Exception e) {
				Log.e("push", "连接推送服务器失败(" + (i + 1) + "/" + tryConnectInt + "): " + e);
			}
		}
		stopSelf();
	}

	private synchronized void disconnect() {
		if (mClient != null) {
			try {
				mClient.disconnect();
			} catch (MqttException e) {
				e.printStackTrace();
			}
			// Cleared even when disconnect throws, so a later start builds a new client.
			mClient = null;
		}
	}

	private void showNotification(String text) {
		Intent it = new Intent(this, MainActivity.class);
		// Request code 0 and no flags, so every notification opens MainActivity through the same
		// plain intent.
		PendingIntent pi = PendingIntent.getActivity(this, 0, it, 0);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.logo_bg)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(++notifyId, notification);
	}
}
