package mx.gob.tallelix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mx.gob.tallelix.R;
import mx.gob.tallelix.adapter.model.CardDataItem;
import mx.gob.tallelix.util.AppConstants;
import mx.gob.tallelix.util.UtilApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private static View card(MainActivity activity, int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void showsTheCardsWithTheirBadgesSchedulesTheServiceAndOpensADetail() {
        prefs.edit().putInt("alertCounter:gulf:wind", 2).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        assertEquals(6, recyclerView.getAdapter().getItemCount());
        for (int position = 0; position < 6; position++) {
            View badge = card(activity, position).findViewById(R.id.frameAlertCounter);
            assertEquals(position == 1 ? View.VISIBLE : View.GONE, badge.getVisibility());
        }
        assertEquals("2", ((TextView) card(activity, 1).findViewById(R.id.txtAlertCounter)).getText().toString());
        assertTrue(UtilApp.isJobServiceOn(context, AppConstants.JOB_ID_MQTT));

        card(activity, 1).performClick();

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeteorologyDetailActivity.class.getName(), detail.getComponent().getClassName());
        CardDataItem item = detail.getParcelableExtra(CardDataItem.class.getName());
        assertEquals("wind", item.getIdMetereology());
        assertEquals(2, item.getAlarmCounter());
        assertEquals("Golfo de México", detail.getStringExtra(AppConstants.OCEAN_DESCRIPTION_KEY));
    }

    @Test
    public void reloadsOnAnAlertAndOnTheDetailsReturnAndFollowsTheConnection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        TextView connection = activity.findViewById(R.id.tvConnection);
        assertEquals(activity.getString(R.string.connection_mqtt_off), connection.getText().toString());

        broadcasts.sendBroadcast(new Intent(AppConstants.CONNECTION_MQTT_ACTION).putExtra("status", true));
        prefs.edit().putInt("alertCounter:gulf:swell", 1).commit();
        broadcasts.sendBroadcast(new Intent(AppConstants.MESSAGE_ARRIVED_ACTION));
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.connection_mqtt_on), connection.getText().toString());
        assertEquals(View.VISIBLE, card(activity, 2).findViewById(R.id.frameAlertCounter).getVisibility());

        card(activity, 2).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        prefs.edit().putInt("alertCounter:gulf:swell", 0).commit();
        shadowOf(activity).receiveResult(detail, Activity.RESULT_OK, new Intent());
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(View.GONE, card(activity, 2).findViewById(R.id.frameAlertCounter).getVisibility());
    }

    @Test
    public void startedFromAnAlertShowsItsOcean() {
        Intent intent = new Intent(context, MainActivity.class).putExtra(AppConstants.OCEAN_KEY, "pacific");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("Océano Pacífico", ((Spinner) activity.findViewById(R.id.spinnerOcean)).getSelectedItem());
    }
}
