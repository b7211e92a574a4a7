/*
 * Static helpers around incoming alerts. updateMetereologyKeys with a message map raises
 * per-ocean, per-meteorology counters and stores last-published dates in the default
 * SharedPreferences; resetAlertCounter zeroes those counters; the list overload reads them back
 * into fresh CardDataItem copies with image URLs from buildImageUrl. showNotification posts a
 * notification that reopens MainActivity with the message's ocean, meteorology and date. The
 * remaining methods cover a persisted client id, connectivity, date formatting, pending-job lookup
 * and a summary string for multi-select preferences.
 */
package mx.gob.tallelix.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import mx.gob.tallelix.R;
import mx.gob.tallelix.activity.MainActivity;
import mx.gob.tallelix.adapter.model.CardDataItem;

import static mx.gob.tallelix.util.AppConstants.ALERT_COUNTER_KEY;
import static mx.gob.tallelix.util.AppConstants.BASE_IMAGE_URL;
import static mx.gob.tallelix.util.AppConstants.BODY_KEY;
import static mx.gob.tallelix.util.AppConstants.GROUP_KEY_ALERTS;
import static mx.gob.tallelix.util.AppConstants.METEREOLOGY_KEY;
import static mx.gob.tallelix.util.AppConstants.NOTIFICATION_CHANNEL_ID;
import static mx.gob.tallelix.util.AppConstants.OCEAN_GLOBAL;
import static mx.gob.tallelix.util.AppConstants.OCEAN_KEY;
import static mx.gob.tallelix.util.AppConstants.PUBLISHED_DATE_KEY;
import static mx.gob.tallelix.util.AppConstants.TITLE_KEY;

public class UtilApp {
    /**
     * Returns new items and leaves listItems as they are; each copy gets the counter and last date
     * stored under the given ocean (0 and 0L when absent). If general:<id> is set, only the ocean
     * id and image URL switch to general, and the counter is still read for the given ocean.
     * Example: ocean gulf, id wind, flag set gives idOcean general and a URL ending
     * /general/wind.jpg, with the count from alertCounter:gulf:wind.
     */
    public static List<CardDataItem> updateMetereologyKeys(Context context, String ocean, final List<CardDataItem> listItems) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        List<CardDataItem> listUpdate = new ArrayList<>();

        for (CardDataItem item : listItems) {
            String keyCounter = String.format("%s:%s:%s", ALERT_COUNTER_KEY, ocean, item.getIdMetereology());
            int total = prefs.getInt(keyCounter, 0);

            String keyDate = String.format("%s:%s:%s", PUBLISHED_DATE_KEY, ocean, item.getIdMetereology());
            long lastPublishDate = prefs.getLong(keyDate, 0L);
            String keyGeneral = String.format("%s:%s", OCEAN_GLOBAL, item.getIdMetereology());
            String idOcean = ocean;

            boolean isGeneralOcean = prefs.getBoolean(keyGeneral, false);
            if (isGeneralOcean) {
                idOcean = OCEAN_GLOBAL;
            }

            CardDataItem resultItem = new CardDataItem(item.getIdMetereology(), item.getText(), item.getDrawable(), item.getColor());
            resultItem.setIdOcean(idOcean);
            resultItem.setAlarmCounter(total);
            resultItem.setLastPublishedDate(lastPublishDate);
            String url = buildImageUrl(idOcean, item.getIdMetereology());
            resultItem.setUrl(url);
            listUpdate.add(resultItem);
        }

        return listUpdate;
    }

    /**
     * Records one arrived alert. Nothing is written unless ocean, metereology and publishedDate
     * are all present and non-empty; a publishedDate that is not a whole number makes
     * Long.parseLong throw before apply, so no key is saved.
     */
    public static void updateMetereologyKeys(Context context, final Map<String, String> data) {
        if (data.containsKey(OCEAN_KEY) && data.containsKey(METEREOLOGY_KEY) && data.containsKey(PUBLISHED_DATE_KEY)) {
            int total;
            String keyCounter;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String ocean = data.get(OCEAN_KEY);
            String metereology = data.get(METEREOLOGY_KEY);
            String publishedDate = data.get(PUBLISHED_DATE_KEY);

            if (!ocean.isEmpty() && !metereology.isEmpty() && !publishedDate.isEmpty()) {
                SharedPreferences.Editor editorPrefs = prefs.edit();

                // A single ocean raises only its own counter, for example
                // alertCounter:pacific:cyclone from 2 to 3, and overwrites its stored date.
                if (!ocean.equals(OCEAN_GLOBAL)) {
                    keyCounter = String.format("%s:%s:%s", ALERT_COUNTER_KEY, ocean, metereology);
                    total = prefs.getInt(keyCounter, 0) + 1;

                    String keyDate = String.format("%s:%s:%s", PUBLISHED_DATE_KEY, ocean, metereology);

                    editorPrefs.putInt(keyCounter, total);
                    editorPrefs.putLong(keyDate, Long.parseLong(publishedDate));
                } else {
                    // The general ocean raises the counter and date of every ocean in the resource
                    // array, then marks general:<metereology> so the list overload shows the
                    // general image.
                    String[] listOceans = context.getResources().getStringArray(R.array.ocean_array_values);
                    String keyGeneral = String.format("%s:%s", OCEAN_GLOBAL, metereology);

                    for (String ocean_elem : listOceans) {
                        keyCounter = String.format("%s:%s:%s", ALERT_COUNTER_KEY, ocean_elem, metereology);
                        total = prefs.getInt(keyCounter, 0) + 1;

                        String keyDate = String.format("%s:%s:%s", PUBLISHED_DATE_KEY, ocean_elem, metereology);

                        editorPrefs.putInt(keyCounter, total);
                        editorPrefs.putLong(keyDate, Long.parseLong(publishedDate));
                    }
                    editorPrefs.putBoolean(keyGeneral, true);
                }
                // apply writes all edits from this call as one asynchronous commit.
                editorPrefs.apply();
            }
        }
    }

    /**
     * Mirrors the write path: general zeroes the counter of every ocean in the resource array, and
     * any other id zeroes only its own; stored dates and the general flag stay as they are.
     */
    public static void resetAlertCounter(Context context, String ocean, String metereology) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editorPrefs = prefs.edit();

        if (!ocean.equals(OCEAN_GLOBAL)) {
            String key = String.format("%s:%s:%s", ALERT_COUNTER_KEY, ocean, metereology);
            editorPrefs.putInt(key, 0);
        } else {
            String[] data = context.getResources().getStringArray(R.array.ocean_array_values);
            for (String item: data) {
                String key = String.format("%s:%s:%s", ALERT_COUNTER_KEY, item, metereology);
                editorPrefs.putInt(key, 0);
            }
        }
        editorPrefs.apply();
    }

    /**
     * Joins base, ocean and meteorology into <base>/<ocean>/<metereology>.jpg; if the URL
     * constructor rejects the result, the exception is swallowed and an empty string is returned.
     */
    public static String buildImageUrl(String ocean, String metereology) {
        URL url;
        String tempUrl = "";

        try {
            url = new URL(String.format("%s/%s/%s.jpg", BASE_IMAGE_URL, ocean, metereology));
            tempUrl = url.toString();
        } catch (Exception ignored) {}

        return tempUrl;
    }

    public static void showNotification(Context context, final Map<String, String> data) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(OCEAN_KEY, data.get(OCEAN_KEY));
        intent.putExtra(METEREOLOGY_KEY, data.get(METEREOLOGY_KEY));
        intent.putExtra(PUBLISHED_DATE_KEY, data.get(PUBLISHED_DATE_KEY));
        // The request code comes from the current time cast to int, so pending intents from
        // separate calls differ in request code and carry their own extras; FLAG_ONE_SHOT lets
        // each be used once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A stored ringtone preference overrides the default notification sound; vibration is on
        // unless the preference is false.
        String ringtone = prefs.getString(context.getString(R.string.pref_key_notifications_new_message_ringtone), null);
        boolean vibrate = prefs.getBoolean(context.getString(R.string.pref_key_notifications_new_message_vibrate), true);
        Uri finalSound = (ringtone != null) ? Uri.parse(ringtone) : defaultSoundUri;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(data.get(TITLE_KEY))
                .setContentText(data.get(BODY_KEY))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(finalSound)
                .setGroup(GROUP_KEY_ALERTS)
                .setGroupSummary(true)
                .setContentIntent(pendingIntent);

        if (vibrate) {
            // The pattern alternates off and on durations in milliseconds, starting with a 500 ms
            // delay.
            notificationBuilder.setVibrate(new long[] { 500, 500, 500, 500, 500 });
        }
        // Both branches set the same icon; only Lollipop and later also get the red accent color.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_stat_report);
            notificationBuilder.setColor(context.getResources().getColor(R.color.colorRed));
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_stat_report);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8 and later the channel must exist before notify; creating a channel again
        // with the same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, notificationManager);
        }

        // The fixed id 0 means each new alert replaces the previous notification instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Registers the high-importance channel under NOTIFICATION_CHANNEL_ID, with name and
     * description from resources and blue lights; it is called only on API 26 and later.
     */
    @TargetApi(26)
    private static void createNotificationChannel(Context context, NotificationManager notificationManager) {
        CharSequence name = context.getString(R.string.channel_name);
        String description = context.getString(R.string.channel_description);

        NotificationChannel mChannel = new NotificationChannel(AppConstants.NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);

        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Returns the stored client id and creates it on first use from the current GMT time as day,
     * month, year, hours, minutes, seconds and milliseconds, followed by the SDK level. On SDK 28,
     * for example, the id ends in 28. The id is saved so later calls return the same value.
     */
    public static String generateClientId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String clientId = prefs.getString(context.getString(R.string.pref_key_client_id), null);

        if (clientId == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmssS");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            clientId = String.format("%s%d", sdf.format(new Date()), Build.VERSION.SDK_INT);
            SharedPreferences.Editor editorPrefs = prefs.edit();
            editorPrefs.putString(context.getString(R.string.pref_key_client_id), clientId);
            editorPrefs.apply();
        }

        return clientId;
    }

    /**
     * True only when an active network exists and is connected or still connecting; no active
     * network gives false.
     */
    public static boolean isConnectedInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Formats epoch milliseconds with the given pattern in the device's default time zone; a new
     * formatter per call keeps SimpleDateFormat from being shared across threads.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);

        return formatter.format(calendar.getTime());
    }

    /**
     * Scans the scheduler's pending jobs and reports whether any has jobId, such as JOB_ID_MQTT; a
     * job that is no longer pending counts as off.
     */
    public static boolean isJobServiceOn(Context context, int jobId) {
        boolean hasBeenScheduled = false;

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == jobId) {
                hasBeenScheduled = true;
                break;
            }
        }

        return hasBeenScheduled;
    }

    /**
     * Walks entries and entryValues as parallel arrays, so entryValues must be at least as long as
     * entries, and joins the labels whose values are in the set, in array order. Example: values
     * {gulf}, entries [Gulf, Pacific], entryValues [gulf, pacific] gives "Gulf"; no match gives an
     * empty string.
     */
    public static String concatSelectedEntries(Set<String> values, CharSequence[] entries, CharSequence[] entryValues) {
        List<String> selectedValues = new ArrayList<>();

        for (int i=0; i<entries.length; i++) {
            if (values.contains(entryValues[i]))
                selectedValues.add(entries[i].toString());
        }

        return selectedValues.size() > 0 ? TextUtils.join(", ", selectedValues) : "";
    }
}
