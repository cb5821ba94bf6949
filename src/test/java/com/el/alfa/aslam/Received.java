package com.el.alfa.aslam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Records the local broadcasts of the given actions, as a component of the app receives them.
 */
final class Received extends BroadcastReceiver {
    final List<Intent> intents = new ArrayList<Intent>();

    Received(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    /** The first broadcast of the action, or null. */
    Intent first(String action) {
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
