// Stand-in for the Android support library's LocalBroadcastManager, which no reachable registry
// serves: only the members this app calls. Broadcasts stay inside the process and are delivered
// on the main thread to each receiver whose IntentFilter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Registrations live in one locked list, and a broadcast is matched against it at send time and
 * delivered later in one main-thread post.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // Unlike the support library, which keeps its first instance for the whole process, this
        // stub makes a new instance whenever the given application context differs, and that new
        // instance starts without the old one's receivers.
        if (instance == null || instance.appContext != context.getApplicationContext())
            instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).receiver == receiver) registrations.remove(i);
            }
        }
    }

    /** Queues the intent for every matching receiver; false when none matches. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> receivers = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
                    receivers.add(registration.receiver);
            }
        }
        if (receivers.isEmpty()) return false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : receivers) {
                    // A receiver unregistered meanwhile no longer gets it.
                    if (isRegistered(receiver)) receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }

    private boolean isRegistered(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.receiver == receiver) return true;
            }
            return false;
        }
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
