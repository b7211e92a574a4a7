package mx.gob.tallelix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import mx.gob.tallelix.activity.MainActivity;
import mx.gob.tallelix.activity.MeteorologyDetailActivity;
import mx.gob.tallelix.activity.SettingsActivity;
import mx.gob.tallelix.adapter.model.CardDataItem;
import mx.gob.tallelix.util.AppConstants;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: this class plays the phone. It launches MainActivity, starts the
 * job that MainActivity scheduled as the system would, shows the alerts that arrive, opens the
 * cards' details and the settings, and prints what the app's views show. Run it, with stubs/start
 * running, as: mvn test -Dtest=AppRun -Dalerts.server=http://127.0.0.1:8000 [-Dwait=30] [-Dopen=wind]
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    private MainActivity main;
    private boolean alertArrived;

    @Test
    public void run() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        printScreen();

        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alertArrived = true;
            }
        }, new IntentFilter(AppConstants.MESSAGE_ARRIVED_ACTION));
        TextView connection = main.findViewById(R.id.tvConnection);
        String connectionBefore = connection.getText().toString();
        JobInfo job = ((JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(AppConstants.JOB_ID_MQTT);
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        service.onStartJob(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        turnLooperUntil(() -> !connection.getText().toString().equals(connectionBefore), 15);
        System.out.println("Conexión: " + connection.getText());

        int seconds = Integer.parseInt(System.getProperty("wait", "30"));
        System.out.println("Esperando alertas " + seconds + " s...");
        NotificationManager notificationManager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification lastShown = null;
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            turnLooper();
            List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
            if (!notifications.isEmpty() && notifications.get(0) != lastShown) {
                lastShown = notifications.get(0);
                System.out.println("Notificación: " + lastShown.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + lastShown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            if (alertArrived) {
                alertArrived = false;
                turnLooper();
                printCards();
            }
        }

        String open = System.getProperty("open");
        RecyclerView recyclerView = main.findViewById(R.id.recyclerView);
        for (int position = 0; position < recyclerView.getAdapter().getItemCount(); position++) {
            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            CardDataItem card = intent.getParcelableExtra(CardDataItem.class.getName());
            if (open == null ? card.getAlarmCounter() > 0 : open.equals(card.getIdMetereology())) {
                openDetail(intent);
            }
        }

        ShadowActivity shadowMain = shadowOf(main);
        shadowMain.clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowMain.getNextStartedActivity()).setup().get();
        System.out.println("== " + settings.getString(R.string.action_settings));
        PreferenceScreen screen = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsContainer)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            String state = preference instanceof TwoStatePreference ? (((TwoStatePreference) preference).isChecked() ? " [sí]" : " [no]") : "";
            System.out.println(preference.getTitle() + state + (preference.getSummary() != null ? ": " + preference.getSummary() : ""));
        }
    }

    private void openDetail(Intent intent) {
        ActivityController<MeteorologyDetailActivity> controller = Robolectric.buildActivity(MeteorologyDetailActivity.class, intent).setup();
        MeteorologyDetailActivity detail = controller.get();
        View progressBar = detail.findViewById(R.id.progressBar);
        turnLooperUntil(() -> progressBar.getVisibility() == View.GONE, 15);
        System.out.println("== " + detail.getSupportActionBar().getTitle());
        System.out.println(((TextView) detail.findViewById(R.id.tvDescription)).getText());
        System.out.println("Imagen: " + (((ImageView) detail.findViewById(R.id.ivImage)).getDrawable() != null ? "mostrada" : "ninguna"));

        detail.onBackPressed();
        ShadowActivity shadowDetail = shadowOf(detail);
        shadowOf(main).receiveResult(intent, shadowDetail.getResultCode(), shadowDetail.getResultIntent());
        controller.pause().stop().destroy();
        turnLooper();
        printCards();
    }

    private void printScreen() {
        System.out.println("== " + ((Spinner) main.findViewById(R.id.spinnerOcean)).getSelectedItem());
        System.out.println("Conexión: " + ((TextView) main.findViewById(R.id.tvConnection)).getText());
        printCards();
    }

    private void printCards() {
        RecyclerView recyclerView = main.findViewById(R.id.recyclerView);
        for (int position = 0; position < recyclerView.getAdapter().getItemCount(); position++) {
            View card = recyclerView.findViewHolderForAdapterPosition(position).itemView;
            boolean hasBadge = card.findViewById(R.id.frameAlertCounter).getVisibility() == View.VISIBLE;
            System.out.println("  " + ((TextView) card.findViewById(R.id.textView)).getText()
                    + (hasBadge ? " (" + ((TextView) card.findViewById(R.id.txtAlertCounter)).getText() + ")" : ""));
        }
    }

    private void turnLooper() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void turnLooperUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            turnLooper();
        }
    }
}
