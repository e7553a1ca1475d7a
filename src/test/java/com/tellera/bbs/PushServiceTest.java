package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.http.bbs.CommToolkit;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushServiceTest extends BbsTestCase {

	@Test
	public void publishedMessageShowsNotification() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "i6device");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Intent start = startedService(app);
		assertEquals("i6device", app.getSharedPreferences("DemoPushService", Context.MODE_PRIVATE)
				.getString("deviceID", null));
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class, start).create()
				.startCommand(0, 1);
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE));
		// 保留的消息在服务订阅时送到
		MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "i6sender", new MemoryPersistence());
		client.connect();
		try {
			client.publish("tellera/i6device", "小明回复了你的帖子".getBytes("UTF-8"), 1, true);
			waitFor(new Condition() {
				public boolean done() {
					return notifications.size() == 1;
				}
			});
			client.publish("tellera/i6device", "小红关注了你".getBytes("UTF-8"), 1, false);
			waitFor(new Condition() {
				public boolean done() {
					return notifications.size() == 2;
				}
			});
			assertEquals("小明回复了你的帖子", text(notifications.getNotification(1)));
			assertEquals("小红关注了你", text(notifications.getNotification(2)));

			// 同一设备号的连接把服务的连接顶掉：服务重新连接、订阅，保留的消息又送到一次
			new MqttClient("tcp://127.0.0.1:1883", "i6device", new MemoryPersistence()).connect();
			controller.withIntent(startedService(app)).startCommand(0, 2);
			waitFor(new Condition() {
				public boolean done() {
					return notifications.size() == 3;
				}
			});
			assertEquals("小明回复了你的帖子", text(notifications.getNotification(3)));

			activity.stopPush();
			controller.withIntent(startedService(app)).startCommand(0, 3);
			assertTrue(shadowOf(controller.get()).isStoppedBySelf());
			Thread.sleep(500);
			client.publish("tellera/i6device", "停止之后".getBytes("UTF-8"), 1, false);
			Thread.sleep(500);
			assertEquals(3, notifications.size());
		} finally {
			client.publish("tellera/i6device", new byte[0], 1, true);
			client.disconnect();
		}
	}

	@Test
	public void givesUpAfterTryConnectIntTries() throws Exception {
		final ServerSocket socket = new ServerSocket(1883, 50, InetAddress.getByName("127.0.0.2"));
		final AtomicInteger tries = new AtomicInteger();
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						socket.accept().close();
						tries.incrementAndGet();
					}
				} catch (Exception e) {
				}
			}
		}).start();
		String address = CommToolkit.ADDRESS_IP;
		CommToolkit.ADDRESS_IP = "http://127.0.0.2:" + server.address().replaceAll(".*:", "");
		PushService.tryConnectInt = 3;
		try {
			Application app = RuntimeEnvironment.getApplication();
			app.getSharedPreferences("DemoPushService", Context.MODE_PRIVATE).edit().putString("deviceID", "i6device")
					.commit();
			PushService.actionStart(app);
			final PushService service = Robolectric.buildService(PushService.class, startedService(app)).create()
					.startCommand(0, 1).get();
			waitFor(new Condition() {
				public boolean done() {
					return shadowOf(service).isStoppedBySelf();
				}
			});
			// Paho连接一次先试MQTT 3.1.1，再试3.1
			assertEquals(2 * 3, tries.get());
		} finally {
			CommToolkit.ADDRESS_IP = address;
			PushService.tryConnectInt = 5;
			socket.close();
		}
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static Intent startedService(final Application app) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Condition() {
			public boolean done() {
				started[0] = shadowOf(app).getNextStartedService();
				return started[0] != null;
			}
		});
		return started[0];
	}
}
