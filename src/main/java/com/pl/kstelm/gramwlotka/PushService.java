/*
 * Runs a sticky background service that keeps an MQTT-over-TLS connection to a push broker and
 * turns arriving messages into stored and shown notifications. Bound clients send Messenger
 * commands to ClientHandler: command 0 sets a service class or intent name, and commands 1 and 2
 * are copied on to MsgHandler to subscribe and publish. Each of these commands gets a reply
 * carrying a "status" boolean. MsgHandler is built on the thread that creates the service and
 * handles commands 3 (disconnect), 4 (connect) and 5 (reset backoff). Its blocking connect and
 * disconnect calls are posted to the service's own HandlerThread. The static connection and
 * running flag are shared by all of these, so onCreate must run before any command reaches
 * getConnection().
 */
package com.pl.kstelm.gramwlotka;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.pl.kstelm.gramwlotka.object.PushMessage;
import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.NotificationHelper;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class PushService extends Service {
	public static final String logTag = "PushService";

	// this is how we interact with the client:
	public final Messenger messenger = new Messenger(new ClientHandler());

	// the thread this service will run on:
	public static final String threadName = "MqttService[" + logTag + "]";
	public Handler handler;

	public static MQTTConnection connection = null;

	// this is how the service knows it is running
	public static boolean running = false;

	/**
	 * Returns the previous value of the flag and sets it, so only the first call after the flag is
	 * cleared sees false; being synchronized, two concurrent starts can't both see false.
	 */
	public static synchronized boolean markStarted() {
		if ( ! running) {
			running = true;
			return false;
		}
		else {
			// already running
			return true;
		}
	}

	public static MQTTConnection getConnection() {
		return connection;
	}
	// use this for sending reply messages back to the client:
	public static void replyStatus(Messenger replyTo, int what, boolean status) {
		sendStatus(replyTo, what, status);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// create and start the thread this service
		// will use:

		HandlerThread thread = new HandlerThread(threadName);
		thread.start();
		// Blocking MQTT connect and disconnect work is posted to this looper, so it stays off the
		// thread that runs MsgHandler.
		handler = new Handler(thread.getLooper());

		// Must come after the handler setup, because the connection's MsgHandler later posts work
		// to handler.
		connection = new MQTTConnection();
	}
	@Override
	public void onDestroy() {
		// call the clean-up methods:
		connection.disconnect();
		// The disconnect is only queued as command 3, so the flag is cleared before the client is
		// actually closed, and a new start can mark the service as running again.
		running = false;
		super.onDestroy();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start while already running skips the foreground notice and the connection
		// start, but still returns START_STICKY so the system recreates the service if it is
		// killed.
		if (markStarted()) {
			return Service.START_STICKY;
		}

		// forward this method call to the super class:
		super.onStartCommand(intent, flags, startId);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API 26 on, the service runs in the foreground under notification id 2, which
			// stopForeground removes in onDestroy.
			startForeground(2, new NotificationHelper(this).buildNotification(getString(R.string.notification_title_foreground), getString(R.string.notification_text_foreground)).build());
		}

		connection.start();

		return Service.START_STICKY;
	}

	private enum CONNECT_STATE {
		DISCONNECTED, CONNECTING, CONNECTED
	}

	public static SSLContext getSslContext(PushService pushService) {
		return pushService.createSslContext();
	}

	/**
	 * Builds a TLS context that trusts only the CA certificate bundled as a raw resource. Returns
	 * null if the resource stream can't be opened or if any certificate, keystore or TLS step
	 * fails. Such failures also call resetSettings, which switches push off.
	 */
	public final SSLContext createSslContext() {
		SSLContext ssl_context = null;
		try {
			X509Certificate ca_cert = null;
			Context app_context = getApplicationContext();
			Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
					app_context.getPackageName() +
					"/" + R.raw.new_ca);
			if (uri == null)
				return null;

			InputStream is = app_context.getContentResolver().openInputStream(uri);
			if (is != null) {
				try {
					BufferedInputStream bis = new BufferedInputStream(is);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					ca_cert = (X509Certificate) cf.generateCertificate(bis);

					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					// Loading with null gives an empty keystore, so the bundled CA becomes its
					// only trusted entry.
					keyStore.load(null);
					keyStore.setCertificateEntry("caCert", ca_cert);
					tmf.init(keyStore);
					ssl_context = SSLContext.getInstance("TLS");
					ssl_context.init(null, tmf.getTrustManagers(), null);
				} finally {
					// Closed in finally so that a parse or keystore failure still releases the
					// resource stream.
					is.close();
				}
			}
		} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException e) {
			Log.e(logTag, "Blad: " + e.getLocalizedMessage());
			resetSettings();
		}
		return ssl_context;
	}

	// receive messages from the associated Client object:
	@SuppressLint("HandlerLeak")
	private static class ClientHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Success is true if a service class or a non-blank intent name was supplied;
			// supplying neither leaves the connection unchanged and replies false.
			case 0: {
				// create the pre-requisites for this service:

				// used for passing the status back
				// to the client:
				boolean success = false;

				// obey the messages:

				Bundle data = msg.getData();
				if (data != null) {
					Serializable obj = data.getSerializable("classname");
					if (obj != null) {
						success = true;
						// The cast assumes the sender put a Class under this key; any other
						// Serializable throws ClassCastException here.
						getConnection().setServiceClass((Class<?>) obj);
					}

					CharSequence intentname = data.getCharSequence("intentname");
					if (intentname != null) {
						String strIntentName = intentname.toString().trim();
						if ( ! "".equals(strIntentName)) {
							success = true;
							getConnection().setIntentName(strIntentName);
						}
					}
				}

				replyStatus(msg.replyTo, msg.what, success);
				break;
			}

			case 1:	// subscribe
			case 2: {	// publish
				// Forwarded as a copy, because the original Message is recycled once this handler
				// returns.
				getConnection().dispatch(msg);
				break;
			}

			default:
				// unknown message; ignored
				break;
			}
		}
	}

	public static Handler getHandler(PushService pushService) {
		return pushService.handler;
	}

	private class MQTTConnection extends Thread {
		public Class<?> serviceClass = null;
		public void setServiceClass(Class<?> serviceClass) {
			this.serviceClass = serviceClass;
		}

		public String intentName = null;

		public void setIntentName(String strIntentName) {
			this.intentName = strIntentName;
		}

		/**
		 * Set on the service's HandlerThread after a connect and on the MQTT callback thread after
		 * a loss; command 4 reads it to skip connecting when already connected.
		 */
		public CONNECT_STATE state = CONNECT_STATE.DISCONNECTED;

		public MsgHandler msgHandler = null;

		public MQTTConnection() {
			super();
			msgHandler = new MsgHandler();
			// A connection starts right away only if the push preference is on; otherwise nothing
			// connects until a later command 4.
			if ( CommonUtilities.isSettingEnabled(getApplicationContext(), "prefs.list.powiadom_wlasny_push")) {
				msgHandler.sendMessage(Message.obtain(null, 4));
			}
		}

		// asks the message handler to disconnect the client
		public void disconnect() {
			msgHandler.sendMessage(Message.obtain(null, 3));
		}

		// passes a copy of a client message on to the message handler
		public void dispatch(Message msg) {
			msgHandler.sendMessage(Message.obtain(msg));
		}

		// the bare-bones MQTT implementation
		private class MsgHandler extends Handler implements MqttCallback {

			// retry interval for connection reattempts:
			public int retry_dt = 2000;

			public MqttClient client = null;
			public final MqttConnectOptions conn_opts = new MqttConnectOptions();

			/**
			 * Topics to subscribe after each successful connect. The list starts with the MQTT
			 * wildcard "#", and each successful subscribe appends its topic, so a repeated topic
			 * appears more than once.
			 */
			public final Vector<String> pendingTopics = new Vector<>();

			public MsgHandler() {
				String deviceId = CommonUtilities.getStoredDeviceId(getApplicationContext());
				// A non-clean session asks the broker to keep this client's subscriptions and
				// queued messages across reconnects; the session is keyed by the device id used as
				// the client id.
				conn_opts.setCleanSession(false);
				conn_opts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
				// Credentials default to the stored device id and the MD5 hex of the stored
				// account. They are kept in shared static fields, so later handlers reuse the same
				// values.
				if (TextUtils.isEmpty(CommonVariables.pushUserName)) {
					CommonVariables.pushUserName = deviceId;
				}

				if (TextUtils.isEmpty(CommonVariables.pushPassword)) {
					CommonVariables.pushPassword = CommonUtilities.md5Hex(CommonUtilities.getStoredAccount(getApplicationContext()));
				}

				conn_opts.setUserName(CommonVariables.pushUserName);
				conn_opts.setPassword(CommonVariables.pushPassword.toCharArray());
				conn_opts.setSocketFactory(getSslContext(PushService.this).getSocketFactory()); //SSL

				pendingTopics.add("#");
				try {
					// create the client object:
					client = new MqttClient("ssl://push.server.example:8883", deviceId, null);
					client.setCallback(this);
				} catch (MqttException e) {
					Log.e(getLogTag(), e.getLocalizedMessage());
					// If the client can't be created, resetSettings switches the push preference
					// off.
					resetSettingsOf(PushService.this);
				}
			}

			@Override
			public void connectionLost(Throwable cause) {
				// Called on the MQTT library's thread. Marking the state DISCONNECTED lets the
				// delayed command 4 pass its state check after the current retry_dt.
				Log.d(getLogTag(), "connectionLost");
				// receives "lost connection" events from MQTT callback:
				state = CONNECT_STATE.DISCONNECTED;
				sendMessageDelayed(Message.obtain(null, 4), retry_dt);
			}

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case 5:
					// reset the retry interval:
					retry_dt = 2000;
					break;

				case 3:
					// stop receiving messages:
					client.setCallback(null);
					// The disconnect is posted to the service thread only while connected. The
					// looper quit below is posted after it, so the looper stops only once that
					// disconnect has run.
					if (client.isConnected()) {
						// switch to the handler thread of the parent service:
						getHandler(PushService.this).post(new Runnable() {
							@Override
							public void run() {
								// disconnect the client:
								try {
									client.disconnect();
									client.close();
									Log.d(getLogTag(), "Disconnected");
								} catch (MqttException e) {
									Log.e(getLogTag(), e.getLocalizedMessage());
								}
							}
						});
					}
					getHandler(PushService.this).post(new Runnable() {
						@Override
						public void run() {
							getHandler(PushService.this).getLooper().quit();
						}
					});
					break;

				// Subscribes immediately. The call fails while the client is not connected, and a
				// failed topic is not remembered for later connects.
				case 1: {
					// subscribe to MQTT channels:
					boolean success = false;

					// obey the message:

					Bundle data = msg.getData();
					if (data != null) {
						CharSequence topic = data.getCharSequence("topic");
						if (topic != null) {
							String strTopic = topic.toString().trim();
							if ( ! "".equals(strTopic)) {
								success = subscribe(strTopic);
								if (success) {
									pendingTopics.add(strTopic);
								}
							}
						}
					}

					// reply to the Client object:
					replyStatus(msg.replyTo, msg.what, success);
					break;
				}

				// Topic and message are trimmed; a missing or blank one replies false without
				// publishing.
				case 2: {
					// publish a message:
					boolean success = false;

					// obey the message:

					Bundle data = msg.getData();
					if (data != null) {
						CharSequence cs_topic = data.getCharSequence("topic");
						if (cs_topic != null) {
							String topic = cs_topic.toString().trim();
							if ( ! "".equals(topic)) {
								CharSequence cs_message = data.getCharSequence("message");
								if (cs_message != null) {
									String message = cs_message.toString().trim();
									if ( ! "".equals(message)) {
										success = publish(topic, message);
									}
								}
							}
						}
					}

					// reply to the Client object:
					replyStatus(msg.replyTo, msg.what, success);
					break;
				}

				// Does nothing once connected or while the push preference is off, which is what
				// ends the retry loop after resetSettings.
				case 4: {
					// connect to the broker:
					if ((state != CONNECT_STATE.CONNECTED) && CommonUtilities.isSettingEnabled(getApplicationContext(), "prefs.list.powiadom_wlasny_push")) {

						if ( ! NetworkUtil.isNetworkAvailable(getApplicationContext()))
						{
							Log.d(getLogTag(), "No connection to Internet");
							// While offline, the delay backs off and the attempt is retried later
							// without touching the client.
							if (retry_dt < 32000) {
								retry_dt *= 2;
							}
							sendMessageDelayed(Message.obtain(null, 4), retry_dt);
						}
						else {
							// switch to the parent's service handler thread:
							getHandler(PushService.this).post(new Runnable() {
								@Override
								public void run() {
									// connect the client:
									try {
										client.connect(conn_opts);
										state = CONNECT_STATE.CONNECTED;
										Log.d(getLogTag(), "Connected");
										retry_dt = 2000;
									} catch (MqttSecurityException e) {
										if (Log.isLoggable(getLogTag(), Log.DEBUG)) {
											Log.d(getLogTag(), "MqttSecurityException: Connection attemp failed with reason code = " + e.getReasonCode() + ", caused by: " + e.getCause());
										}
										// we can't authenticate:
										if (e.getReasonCode() == 4) {
											// No retry is scheduled, and resetSettings turns the
											// preference off, so any later command 4 also does
											// nothing.
											resetSettingsOf(PushService.this);
											return;
										}
										if (retry_dt < 32000) {
											retry_dt *= 2;
										}
										sendMessageDelayed(Message.obtain(null, 4), retry_dt);
										return;
									} catch (MqttException e) {
										if (Log.isLoggable(getLogTag(), Log.DEBUG)) {
											Log.d(getLogTag(), "MqttException: Connection attemp failed with reason code = " + e.getReasonCode() + ", caused by: " + e.getCause());
										}
										// some type of connection failure:
										if (retry_dt < 32000) {
											retry_dt *= 2;
										}
										sendMessageDelayed(Message.obtain(null, 4), retry_dt);
										return;
									}
									// subscribe to any channels that were added
									// prior to the connection:
									for (String topic : pendingTopics) {
										subscribeTo(topic);
									}
								}
							});
						}
					}
					break;
				}

				default: {
					break;
				}
				}	// switch
			}

			private boolean subscribeTo(String topic) {
				return subscribe(topic);
			}
			/**
			 * Returns false instead of throwing when the client rejects the subscription, for
			 * example while it is disconnected.
			 */
			public final boolean subscribe(String topic) {
				boolean success = false;
				try {
					client.subscribe(topic);
					success = true;
				} catch (MqttException e) {
					if (Log.isLoggable(getLogTag(), Log.DEBUG)) {
						Log.d(getLogTag(), "Subscribe failed with reason code = " + e.getReasonCode());
					}
					Log.e(getLogTag(), "Subscribe failed, reason: " + e.getLocalizedMessage());
				}
				return success;
			}

			public final boolean publish(String topic, String message) {
				boolean success = false;
				try {
					MqttMessage mqttMessage = new MqttMessage();
					// The payload is encoded with the platform default charset, and a new
					// MqttMessage uses the library's default QoS and retain flag; a failure is
					// logged only at debug level.
					mqttMessage.setPayload(message.getBytes());
					client.publish(topic, mqttMessage);
					success = true;
				} catch (MqttException e) {
					if (Log.isLoggable(getLogTag(), Log.DEBUG)) {
						Log.d(getLogTag(), "Publish failed with reason code = " + e.getReasonCode());
					}
				}
				return success;
			}

			/*
			 * receiver for MQTT messages:
			 */
			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {

				// Builds a PushMessage from the payload and fills in a missing title. It then acts
				// on coded payloads, stores and shows the text once per external id, and
				// acknowledges the id to the server.
				if (Log.isLoggable(getLogTag(), Log.DEBUG)) {
					Log.d(getLogTag(), "Message: T:" + topic + ", M:" + message.toString());
				}
				PushMessage notificationObject = new PushMessage();

				// Topics starting with "json" carry a JSON payload that is parsed into the fields;
				// any other payload becomes the message text as is.
				if (topic != null && topic.startsWith("json"))
				{
					notificationObject.parseJson(message.toString());
				}
				else{
					notificationObject.message = message.toString();
				}

				if (topic != null && TextUtils.isEmpty(notificationObject.title))
				{
					// The default title is the last topic level, so topic "a/b/news" gives the
					// title "news".
					String[] topicList = TextUtils.split(topic, "/");
					if (topicList.length > 0) {
						notificationObject.title = topicList[topicList.length - 1];
					}
				}

				Context context = getBaseContext();
				boolean isOnline = NetworkUtil.isNetworkAvailable(context);

				// Concatenating with "" turns a null message into the text "null", so the matcher
				// never receives null. On a match, group 1 selects the action, group 2 holds
				// pipe-separated parameters and group 3 becomes the text that is finally shown.
				Matcher compiledPattern = CommonVariables.messagePattern.matcher("" + notificationObject.message);
				if (compiledPattern.matches())
				{
					if ("WN".equals(compiledPattern.group(1)) ||
							"WG".equals(compiledPattern.group(1))) {
						String[] parametry = compiledPattern.group(2).split("\\|");
						try {
							// The fetch is skipped when results for parameter 0 are already
							// stored. A non-numeric parameter 0 or a missing parameter 1 is caught
							// below and only logged. Offline, the pair is stored through
							// insertMessage as "p0;p1" under the GetWynikAsyncTask name.
							if (!GlobalDAO.hasWygrane(context.getContentResolver(), Integer.valueOf(parametry[0]))) {
								if (isOnline) {
									String response = new ServerUtilities().fetchResult(context, parametry[0], parametry[1], null, null);
									if (!TextUtils.isEmpty(response)) {
										// The last argument is true only for "WN", so the two
										// codes are parsed differently.
										LongSparseArray<Wynik> wyniki = GlobalDAO.parseWynikiResponse(context, response, null, null, "WN".equals(compiledPattern.group(1)));
										if (wyniki.size() > 0)
										{
											GlobalDAO.checkWynikiForWins(context, PushService.this.getContentResolver(), wyniki, null);
										}
									}
								}
								else {
									GlobalDAO.insertMessage(context,"GetWynikAsyncTask", parametry[0] + ";" + parametry[1]);
								}
							}
						} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
							Log.w(getLogTag(), e.getLocalizedMessage());
						}
					}
					else if ("KM".equals(compiledPattern.group(1))) {
						String[] parametry = compiledPattern.group(2).split("\\|");

						// Fewer than four parameters skip the update silently. Parameter 0 is
						// parsed as an int, parameters 1 and 2 as longs, and parameter 3 is passed
						// as text.
						if (parametry.length >= 4) {
							try {
								GlobalDAO.updateKumulacja(context, Integer.valueOf(parametry[0]), parametry[3], Long.valueOf(parametry[1]), Long.valueOf(parametry[2]));
							} catch (NumberFormatException e) {
								Log.w(getLogTag(), e.getLocalizedMessage());
							}
						}
					}
					// Runs for every matching code, including codes other than WN, WG and KM, so
					// only group 3 is ever shown for a matching payload.
					notificationObject.message = compiledPattern.group(3);
				}

				// Id 0 means the message has no external id. A non-zero id that is already stored
				// is neither saved nor shown again, so a redelivered message appears only once.
				if ( ! TextUtils.isEmpty(notificationObject.message) &&
						(notificationObject.id == 0 ||
								GlobalDAO.getKomunikatByExternalId(getContentResolver(), notificationObject.id) == null)) {

					CommonUtilities.saveNotification(context, notificationObject.title, notificationObject.message, notificationObject.id != 0 ? "" + notificationObject.id : null);


					CommonUtilities.showNotification(context, notificationObject.title, notificationObject.message, notificationObject.link, notificationObject.id, true, true, null);
				}

				if (notificationObject.id != 0 && isOnline)
				{
					// A non-zero id is reported with status "1" whenever the device is online,
					// even for a duplicate that was not shown.
					new ServerUtilities().updateStoredMessageStatus(getApplicationContext(), "" + notificationObject.id, "1", null);
				}
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
				/*nothing*/
			}
		}	// end class MsgHandler
	}

	// use this for resetting settings
	public final void resetSettings() {
		// Turning the push preference off makes command 4 stop connecting; a notification saved
		// next tells the user, and the unread badge is refreshed.
		CommonUtilities.putBooleanSetting(getApplicationContext(),"prefs.list.powiadom_wlasny_push",false);
		CommonUtilities.saveNotification(getApplicationContext(),getString(R.string.misc_title),getString(R.string.misc_msg_flefibszp), null);
		GlobalDAO.updateUnreadBadge(getApplicationContext());
	}
	public static void resetSettingsOf(PushService pushService) {
		pushService.resetSettings();
	}

	// used for sending status back to the Client
	public static void sendStatus(Messenger replyTo, int callingCommand, boolean status) {
		// A null replyTo means the client asked for no reply, so nothing is sent. Otherwise the
		// reply's what equals the command it answers, with the result under "status".
		if (replyTo != null) {
			// create the message:

			// the status of the command:
			Bundle data = new Bundle();
			data.putBoolean("status", status);

			// this is the message:
			Message msg = Message.obtain(null, callingCommand);

			msg.setData(data);
			try {
				// send the message to the Client:
				replyTo.send(msg);
			} catch (RemoteException e) {
				// A client whose process has gone away only produces a log entry.
				Log.e(getLogTag(), e.getLocalizedMessage());
			}
		}
	}

	public static String getLogTag() {
		return logTag;
	}
}
