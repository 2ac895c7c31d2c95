package com.mivorio.dev380672.app439200;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Records the app's local broadcasts whose actions start with a prefix, in order. Make it before
 * the services under test: it starts a new LocalBroadcastManager, so that receivers left by
 * earlier tests in the same sandbox hear nothing.
 */
final class BroadcastRecorder extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();
    private final String prefix;

    BroadcastRecorder(String prefix, String... actions) {
        this.prefix = prefix;
        // Dropping the singleton makes getInstance build a new manager, so only receivers
        // registered from here on are called.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        // Intents carrying CATEGORY_DEFAULT match too. Intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Waits, running the main looper, until a broadcast of the given kind arrives, and returns it. */
    Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms. The looper is idled first so that posted deliveries reach
        // onReceive. The earliest match is returned, so clear received before awaiting a second
        // broadcast of the same kind.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(prefix + action)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " among " + actions());
    }

    /** The actions received so far, without the prefix. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(prefix.length()));
        }
        return actions;
    }
}
