/*
 * Holds the app's shared constants: broadcast action names, keys for incoming message maps and
 * stored preferences, and the ocean and meteorology ids that UtilApp joins into preference keys
 * and image paths. It also holds the notification channel and group ids and the scheduler job id.
 */
package mx.gob.tallelix.util;

public final class AppConstants {
    public static final String GROUP_KEY_ALERTS = "mx.gob.tallelix.digaohm.alerts";
    public static final String CONNECTION_MQTT_ACTION = "mx.gob.tallelix.connection.mqtt";
    public static final String MESSAGE_ARRIVED_ACTION = "mx.gob.tallelix.message.arrived";

    /**
     * UtilApp uses this as the prefix of per-item counter keys shaped
     * alertCounter:<ocean>:<metereology>, for example alertCounter:gulf:wind.
     */
    public static final String ALERT_COUNTER_KEY = "alertCounter";
    public static final String LAST_INDEX_OCEAN_SPINNER = "lastIndexOceanSpinner";

    public static final String CONNECTION_MQTT_STATUS_KEY = "status";
    public static final String MQTT_BROKER_URL_KEY = "brokerUrl";

    public static final String TOPIC_DIGAOHM_EVENTS = "digaohm-events";
    /**
     * Host of the alerts web server; the Java system property "alerts.server" points it elsewhere,
     * for example at the stand-in under stubs/ on this machine.
     */
    private static final String ALERTS_SERVER = System.getProperty("alerts.server", "https://alerts-server.example");
    /**
     * Image URLs are built from this as <base>/<ocean>/<metereology>.jpg, so the ocean and
     * meteorology ids below double as path segments.
     */
    public static final String BASE_IMAGE_URL = ALERTS_SERVER + "/alertas/img";
    public static final String CONFIG_FILE_URL = ALERTS_SERVER + "/alertas/config/config.txt";

    public static final String OCEAN_KEY = "ocean";
    public static final String METEREOLOGY_KEY = "metereology";
    /**
     * Serves both as a key in incoming message maps and as a preference key prefix; its message
     * value must parse as a long.
     */
    public static final String PUBLISHED_DATE_KEY = "publishedDate";
    public static final String TITLE_KEY = "title";
    public static final String BODY_KEY = "body";
    public static final String OCEAN_DESCRIPTION_KEY = "ocean_description";

    public static final String NOTIFICATION_CHANNEL_ID = "CHANNEL_ID_01";

    public static final int JOB_ID_MQTT = 1000;

    /**
     * An alert for this id is fanned out to every ocean in the ocean_array_values resource, and
     * general:<metereology> is flagged in preferences.
     */
    public static final String OCEAN_GLOBAL = "general";
    public static final String OCEAN_GULF = "gulf";
    public static final String OCEAN_CARIBEAN = "caribean";
    public static final String OCEAN_PACIFIC = "pacific";

    public static final String METEREOLOGY_SYNOPTIC = "synoptic";
    public static final String METEREOLOGY_WIND = "wind";
    public static final String METEREOLOGY_SWELL = "swell";
    public static final String METEREOLOGY_CYCLONE = "cyclone";
    public static final String METEREOLOGY_SATELLITE = "satellite";
    public static final String METEREOLOGY_ALERT = "alert";

    public static final String CRYPTO_KEY = "CHANGE_ME_KEY_16";
}
