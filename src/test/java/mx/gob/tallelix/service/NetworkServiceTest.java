/*
 * Runs the network service against a local in-memory MQTT broker and, in two tests, a local HTTP
 * server that serves the broker URL. Each test starts the service as a job and waits until it
 * marks the MQTT connection as up in shared preferences. It then publishes encrypted alerts and
 * waits for the service's local broadcast before checking counters, stored dates and
 * notifications. The receiver registered in setup and the arrived counter are the handshake
 * between publishing and the assertions. Teardown destroys the service before stopping the
 * servers.
 */
package mx.gob.tallelix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import mx.gob.tallelix.R;
import mx.gob.tallelix.activity.MainActivity;
import mx.gob.tallelix.util.AppConstants;

import static mx.gob.tallelix.AlertMessageTest.alertJson;
import static mx.gob.tallelix.AlertMessageTest.encrypt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NetworkService against a broker and a config server on this machine. surefire sets
 * alerts.server to http://127.0.0.1:18080, where the config server below listens.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

    /**
     * Must match the host and port given to the broker in startBroker, and it is also the first
     * line of the served config.
     */
    private static final String BROKER_URL = "tcp://127.0.0.1:18883";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Counts MESSAGE_ARRIVED_ACTION broadcasts, and publish compares it with its earlier value to
     * know that the service handled a message.
     */
    private final AtomicInteger arrived = new AtomicInteger();
    private Server broker;
    private HttpServer configServer;
    private ServiceController<NetworkService> service;

    @Before
    public void startBroker() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", "18883");
        // With persistence off, the broker stays entirely in memory, so each test's broker starts
        // empty.
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        // The receiver only counts broadcasts; which alert arrived is checked through preferences
        // and notifications.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                arrived.incrementAndGet();
            }
        }, new IntentFilter(AppConstants.MESSAGE_ARRIVED_ACTION));
    }

    @After
    public void stopAll() {
        // service is still null when a test fails before startJob, and configServer is null in the
        // test that relies on a stored broker URL.
        if (service != null) {
            service.destroy();
        }
        if (configServer != null) {
            // A zero delay releases the port at once, so the next test can bind it again.
            configServer.stop(0);
        }
        broker.stopServer();
    }

    private void serveConfig() throws Exception {
        configServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        configServer.createContext("/alertas/config/config.txt", exchange -> {
            // The first line carries the broker URL, which the first test expects stored as is
            // under MQTT_BROKER_URL_KEY; the trailing line must not end up in that value.
            byte[] body = (BROKER_URL + "\nignored\n").getBytes("UTF-8");
            // The length is the byte count of the UTF-8 body, not the string length, so the
            // fixed-length response matches what is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        configServer.start();
    }

    /** Created and started as the JobScheduler does, then told that the network is up. */
    private void startJob() {
        service = Robolectric.buildService(NetworkService.class).create();
        service.get().onStartJob(null);
        // This broadcast tells the service the network is up. The wait below then needs the
        // service to set the MQTT status flag, or the test fails after ten seconds.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> prefs.getBoolean(AppConstants.CONNECTION_MQTT_STATUS_KEY, false));
    }

    private void waitFor(BooleanSupplier condition) {
        // The budget is ten seconds. Each round advances the main looper by 50 ms so that posted
        // work and receivers run, then sleeps 50 ms so the MQTT client threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test instead of looping forever once the deadline passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void publish(String ocean, String metereology, String title, boolean routine) throws Exception {
        // Read before publishing, so a broadcast left over from an earlier publish cannot satisfy
        // the wait.
        int before = arrived.get();
        MqttClient publisher = new MqttClient(BROKER_URL, "test-publisher", new MemoryPersistence());
        publisher.connect();
        // QoS 1 and not retained: the message goes at least once to the subscribed service and is
        // not replayed to later subscribers.
        publisher.publish(AppConstants.TOPIC_DIGAOHM_EVENTS,
                encrypt(AppConstants.CRYPTO_KEY, alertJson(ocean, metereology, title, routine)).getBytes("UTF-8"), 1, false);
        publisher.disconnect();
        publisher.close();
        waitFor(() -> arrived.get() > before);
    }

    /**
     * Lists the notifications posted and not cancelled, as Robolectric's shadow records them.
     */
    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void anAlertIsCountedBroadcastAndNotified() throws Exception {
        serveConfig();
        startJob();

        publish("gulf", "wind", "Viento fuerte", false);

        assertEquals(BROKER_URL, prefs.getString(AppConstants.MQTT_BROKER_URL_KEY, null));
        // Counters and dates are kept per ocean and meteorology pair, under keys of the form
        // name:ocean:kind.
        assertEquals(1, prefs.getInt("alertCounter:gulf:wind", 0));
        assertEquals(1797071400000L, prefs.getLong("publishedDate:gulf:wind", 0));
        Notification notification = notifications().get(0);
        assertEquals("Viento fuerte", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rachas de 60 km/h", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification opens MainActivity, and the intent carries the alert's ocean.
        assertEquals("gulf", tap.getStringExtra(AppConstants.OCEAN_KEY));
    }

    @Test
    public void onlyNewAlertsOfChosenOceansAreNotifiedAndGeneralOnesAlways() throws Exception {
        serveConfig();
        startJob();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A routine alert is still counted but posts no notification.
        publish("gulf", "swell", "Rutina", true);
        assertEquals(1, prefs.getInt("alertCounter:gulf:swell", 0));
        assertTrue(notifications().isEmpty());

        // commit writes synchronously, so the new set is in place before the next alert arrives.
        prefs.edit().putStringSet(context.getString(R.string.pref_key_notifications_ocean),
                new HashSet<>(Arrays.asList("caribean", "pacific"))).commit();
        // The gulf is no longer among the chosen oceans, so this alert raises no notification.
        publish("gulf", "wind", "Golfo no elegido", false);
        assertTrue(notifications().isEmpty());

        // A general alert is notified even though no chosen ocean names it. It is counted once for
        // each of the three oceans, as the loop checks.
        publish("general", "cyclone", "General", false);
        assertEquals("General", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        for (String ocean : new String[] {"gulf", "caribean", "pacific"}) {
            assertEquals(1, prefs.getInt("alertCounter:" + ocean + ":cyclone", 0));
        }

        // Clearing the earlier notifications makes the emptiness check below depend only on the
        // next alert.
        manager.cancelAll();
        // With the new-message switch off, even an alert for a chosen ocean (pacific) posts no
        // notification.
        prefs.edit().putBoolean(context.getString(R.string.pref_key_notifications_new_message), false).commit();
        publish("pacific", "wind", "Apagadas", false);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void withoutTheConfigFileItConnectsToTheBrokerStoredBefore() {
        // Nothing serves the config file in this test, so the connection has to come from the URL
        // stored here.
        prefs.edit().putString(AppConstants.MQTT_BROKER_URL_KEY, BROKER_URL).commit();

        startJob();

        // startJob has already waited for this flag, so the assertion states the outcome that the
        // test checks.
        assertTrue(prefs.getBoolean(AppConstants.CONNECTION_MQTT_STATUS_KEY, false));
    }
}
