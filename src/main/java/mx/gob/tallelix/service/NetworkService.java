/*
 * A scheduled job service that, while its job runs, listens for connectivity changes and keeps one
 * MQTT subscription alive. When the network is up and no client is connected, it downloads a
 * config file whose first line is the broker URL, stores that in default preferences, then
 * connects and subscribes; a failed download falls back to the last stored URL. After each connect
 * attempt, on connection loss and on stop, the status is written to preferences and sent as a
 * local broadcast. Incoming payloads are decrypted, parsed, saved as the latest keys and
 * announced, and non-routine alerts for a chosen ocean also raise a notification.
 */
package mx.gob.tallelix.service;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mx.gob.tallelix.R;
import mx.gob.tallelix.crypto.AesCrypto;
import mx.gob.tallelix.model.ParseJson;
import mx.gob.tallelix.model.json.MessageAlert;
import mx.gob.tallelix.util.AppConstants;
import mx.gob.tallelix.util.UtilApp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class NetworkService extends JobService implements NetworkReceiver.NetworkReceiverListener {

    private static final String TAG = "NetworkService";
    private JobParameters jobParameters;
    private NetworkReceiver mNetworkReceiver;
    /**
     * Volatile because connectMqttServer replaces it on OkHttp's callback thread or Paho's
     * callback thread while other threads read it, so each sees the latest instance.
     */
    private volatile IMqttAsyncClient mqttClient;
    /**
     * Used as the MQTT client id; with clean session off, the broker keeps this id's subscription
     * and queued messages across reconnects.
     */
    private String deviceId;
    /**
     * Static so isRunning() can answer without an instance; set in onCreate and cleared in
     * onStopJob and onDestroy.
     */
    private static boolean isRunning;

    public NetworkService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate:");

        deviceId = UtilApp.generateClientId(this);
        Log.i(TAG, "onCreate(deviceId):" + deviceId);

        // Created here but registered only in onStartJob, so connectivity events arrive only while
        // a job is running.
        mNetworkReceiver = new NetworkReceiver(this);
        isRunning = true;
    }

    /**
     * Writes the status to default preferences, where it outlasts the broadcast, then sends it in
     * a local broadcast under the same extra key; callers pass false on teardown or loss and the
     * result of connectMqttServer otherwise.
     */
    private void sendBroadcastConnectionMqtt(boolean status) {
        //save data preferences
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(NetworkService.this);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putBoolean(AppConstants.CONNECTION_MQTT_STATUS_KEY, status);
        editor.apply();

        //send local broadcast
        Intent intent = new Intent(AppConstants.CONNECTION_MQTT_ACTION);
        intent.putExtra(AppConstants.CONNECTION_MQTT_STATUS_KEY, status);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(NetworkService.this);
        localBroadcastManager.sendBroadcast(intent);
        Log.i(TAG, "sendBroadcastConnectionMqtt(status): " + status);
    }

    private void sendBroadcastMessageArrived() {
        //send local broadcast
        Intent intent = new Intent(AppConstants.MESSAGE_ARRIVED_ACTION);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(NetworkService.this);
        localBroadcastManager.sendBroadcast(intent);
        Log.i(TAG, "sendBroadcastMessageArrived()");
    }

    /**
     * Disconnects only a connected client, waiting up to 5 seconds, then closes it; errors are
     * logged and swallowed so the callers' teardown or reconnect steps still run. The field keeps
     * the closed instance rather than being set to null.
     */
    private void closeConnectionMqttServer() {
        if (mqttClient != null) {
            try {
                //Disconnect
                if (mqttClient.isConnected()) {
                    Log.i(TAG, "disconnecting MqttServer...");
                    IMqttToken disconectToken = mqttClient.disconnect();
                    disconectToken.waitForCompletion(5000);
                    Log.i(TAG, "disconnected MqttServer");
                }

                //close
                Log.i(TAG, "closing MqttServer...");
                mqttClient.close();
                Log.i(TAG, "closed MqttServer");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand:");
        // Asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "onStartJob:");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, intentFilter);
        jobParameters = params;
        // Returning true keeps the job alive after this method returns, so the receiver stays
        // registered until onStopJob.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "onStopJob:");
        closeConnectionMqttServer();
        sendBroadcastConnectionMqtt(false);

        try {
            if (mNetworkReceiver != null) {
                unregisterReceiver(mNetworkReceiver);
            }
        } catch (Exception e) {

        }
        isRunning = false;
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved:");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy:");
        // onDestroy can follow onStopJob, so each step must tolerate a second run; close swallows
        // its errors and unregistering sits in a try.
        closeConnectionMqttServer();
        sendBroadcastConnectionMqtt(false);

        try {
            if (mNetworkReceiver != null) {
                unregisterReceiver(mNetworkReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        boolean isClientConneted = mqttClient != null && mqttClient.isConnected();
        Log.i(TAG, String.format("onNetworkConnectionChanged:{connected:%s,mqttClient(null):%s,mqttClient(status):%s}", isConnected, mqttClient == null, isClientConneted));

        // Reconnects only when the network is up and no client is connected. Losing the network
        // while the client still reports connected only broadcasts false and leaves the client
        // open.
        if (isConnected && (mqttClient == null || !mqttClient.isConnected())) {
            // Fetch the broker URL before connecting
            final OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(AppConstants.CONFIG_FILE_URL).build();
            final Call call = client.newCall(request);
            // enqueue runs the callbacks on OkHttp's background threads, so the blocking waits
            // inside connectMqttServer stay off the main thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Falls back to the broker URL saved by an earlier successful fetch; if none
                    // was ever saved, connectMqttServer returns false.
                    sendBroadcastConnectionMqtt(connectMqttServer());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    boolean connectionStatus = false;
                    try {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                String bodyStr = body.string();
                                Log.d(TAG, "onResponse: " + bodyStr);
                                // Splits on LF or CRLF and uses only the first line, so a body
                                // with lines A and B stores A. split never returns null or an
                                // empty array here: an empty body gives one empty line, which is
                                // stored as the URL.
                                String[] brokerUrls = bodyStr.split("\\r?\\n");
                                if (brokerUrls != null && brokerUrls.length > 0) {
                                    //first
                                    String brokerUrl = brokerUrls[0];

                                    //save data preferences
                                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                                    editor.putString(AppConstants.MQTT_BROKER_URL_KEY, brokerUrl);
                                    // apply updates the in-memory preferences at once, so the read
                                    // inside connectMqttServer on the next line already sees the
                                    // new URL even though the disk write is asynchronous.
                                    editor.apply();

                                    connectionStatus = connectMqttServer();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    } finally {
                        // Closing in finally releases the HTTP connection even when reading,
                        // saving or connecting throws.
                        response.close();
                    }

                    // Stays false when the response is unsuccessful, the body is null or an
                    // exception was caught.
                    sendBroadcastConnectionMqtt(connectionStatus);
                }
            });
        } else if (!isConnected && mqttClient != null && mqttClient.isConnected()) {
            sendBroadcastConnectionMqtt(false);
        }
    }

    /**
     * True from onCreate until onStopJob or onDestroy of the latest instance.
     */
    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Reads the stored broker URL, closes any previous client, builds a new one, connects and
     * subscribes to the events topic, waiting up to 5 seconds for each step; a wait that runs out
     * surfaces as REASON_CODE_CLIENT_TIMEOUT. Returns true only when both steps complete. It
     * blocks the calling thread, so callers run it on background threads.
     */
    private boolean connectMqttServer() {
        boolean status = false;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String brokerUrl = defaultSharedPreferences.getString(AppConstants.MQTT_BROKER_URL_KEY, null);
        Log.i(TAG, "connectMqttServer: " + brokerUrl);

        if (brokerUrl != null) {
            try {
                closeConnectionMqttServer();
                // MemoryPersistence keeps in-flight QoS 1 state only for the life of the process.
                mqttClient = new MqttAsyncClient(brokerUrl, deviceId, new MemoryPersistence());
                mqttClient.setCallback(new MqttEventCallback());
                ((MqttAsyncClient) mqttClient).setBufferOpts(getDisconnectedBufferOptions());

                IMqttToken conectToken = mqttClient.connect(getMqttConnectionOption());
                conectToken.waitForCompletion(5000);

                // QoS 1 means at-least-once delivery, so the same alert can arrive more than once.
                IMqttToken subscribeToken = mqttClient.subscribe(AppConstants.TOPIC_DIGAOHM_EVENTS, 1);
                subscribeToken.waitForCompletion(5000);

                status = true;
            } catch (MqttSecurityException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            } catch (MqttException e) {
                // The reason code only selects the log prefix; status stays false in every branch.
                switch (e.getReasonCode()) {
                    case MqttException.REASON_CODE_BROKER_UNAVAILABLE:
                    case MqttException.REASON_CODE_CLIENT_TIMEOUT:
                    case MqttException.REASON_CODE_SERVER_CONNECT_ERROR:
                    case MqttException.REASON_CODE_CONNECTION_LOST:
                        Log.e(TAG, "c" + e.getMessage());
                        e.printStackTrace();
                        break;
                    case MqttException.REASON_CODE_FAILED_AUTHENTICATION:
                        Log.e(TAG, "b" + e.getMessage());
                        e.printStackTrace();
                        break;
                    default:
                        Log.e(TAG, "a" + e.getMessage());
                        e.printStackTrace();
                        break;

                }
            }
        }

        Log.i(TAG, String.format("connectMqttServer:%s", status));
        return status;
    }

    @NonNull
    private DisconnectedBufferOptions getDisconnectedBufferOptions() {
        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
        disconnectedBufferOptions.setBufferEnabled(true);
        disconnectedBufferOptions.setBufferSize(100);
        disconnectedBufferOptions.setPersistBuffer(false);
        disconnectedBufferOptions.setDeleteOldestMessages(false);
        return disconnectedBufferOptions;
    }

    @NonNull
    private MqttConnectOptions getMqttConnectionOption() {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // With clean session off, the broker keeps the subscription and queues QoS 1 messages for
        // this client id while it is offline, so alerts published during a drop arrive after
        // reconnecting.
        mqttConnectOptions.setCleanSession(false);
        return mqttConnectOptions;
    }

    private class MqttEventCallback implements MqttCallback {

        @Override
        public void connectionLost(Throwable cause) {
            // Runs on Paho's callback thread, so the blocking reconnect is allowed here; it
            // reports false first, then the result of one reconnect attempt with no retry.
            Log.i(TAG, "MqttEventCallback connectionLost():Trying to reconnect...");
            sendBroadcastConnectionMqtt(false);
            sendBroadcastConnectionMqtt(connectMqttServer());
        }

        @Override
        @SuppressLint("NewApi")
        public void messageArrived(final String topic, final MqttMessage mqttMessage) throws Exception {
            // The logged payload is still the encrypted text.
            Log.i(TAG, String.format("Message arrived with content: %s", new String(mqttMessage.getPayload())));
            // The work is posted to the main looper, so decryption, preference access and the
            // notification happen on the main thread and messageArrived itself returns at once.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The payload must use the ciphertext:iv layout that AesCrypto expects; it is
                    // decoded with the default charset and decrypted with the constant key.
                    MessageAlert messageAlert = ParseJson.jsonToMessageAlert(AesCrypto.decrypt(AppConstants.CRYPTO_KEY, new String(mqttMessage.getPayload())));
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // The new-message switch defaults to true when the user has never set it.
                    boolean newMessageSwitch = defaultSharedPreferences.getBoolean(getApplicationContext().getString(R.string.pref_key_notifications_new_message), true);
                    if (messageAlert != null &&
                            messageAlert.getData() != null &&
                            messageAlert.getData().getOcean() != null &&
                            messageAlert.getData().getMetereology() != null &&
                            messageAlert.getData().getPublishedDate() != null) {
                        Map<String, String> keys = new HashMap<>();
                        keys.put(AppConstants.OCEAN_KEY, messageAlert.getData().getOcean());
                        keys.put(AppConstants.METEREOLOGY_KEY, messageAlert.getData().getMetereology());
                        keys.put(AppConstants.TITLE_KEY, messageAlert.getData().getTitle());
                        keys.put(AppConstants.BODY_KEY, messageAlert.getData().getBody());
                        // The date is stored as epoch milliseconds in string form.
                        keys.put(AppConstants.PUBLISHED_DATE_KEY, String.valueOf(messageAlert.getData().getPublishedDate().getTime()));

                        // Keys are saved and broadcast for routine messages too; only the
                        // notification is filtered below.
                        UtilApp.updateMetereologyKeys(getApplicationContext(), keys);
                        sendBroadcastMessageArrived();

                        boolean isRoutine = messageAlert.getData().isRoutine();
                        String[] oceans = getResources().getStringArray(R.array.ocean_array_values);
                        // The default set is every value in the ocean array, so until the user
                        // chooses, every ocean notifies.
                        Set<String> notificationOceans = defaultSharedPreferences.getStringSet(getApplicationContext().getString(R.string.pref_key_notifications_ocean), new HashSet<>(Arrays.asList(oceans)));

                        if (newMessageSwitch && !isRoutine && notificationOceans != null && notificationOceans.size() > 0) {
                            // For example, with the switch on, a non-routine message and a chosen
                            // set of only A, a message for ocean B notifies only if B equals
                            // OCEAN_GLOBAL.
                            if (notificationOceans.contains(messageAlert.getData().getOcean()) || messageAlert.getData().getOcean().equals(AppConstants.OCEAN_GLOBAL)) {
                                UtilApp.showNotification(getApplicationContext(), keys);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            // Only logs; nothing in this class publishes messages.
            Log.i(TAG, "MqttEventCallback deliveryComplete():");
        }
    }
}
