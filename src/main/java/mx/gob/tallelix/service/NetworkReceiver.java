package mx.gob.tallelix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mx.gob.tallelix.util.UtilApp;

/**
 * Tells its listener, on each connectivity broadcast, whether the device is online.
 */
public class NetworkReceiver extends BroadcastReceiver {

    private final NetworkReceiverListener listener;

    public NetworkReceiver(NetworkReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onNetworkConnectionChanged(UtilApp.isConnectedInternet(context));
    }

    public interface NetworkReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
