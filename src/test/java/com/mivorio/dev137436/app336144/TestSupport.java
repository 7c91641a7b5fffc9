package com.mivorio.dev137436.app336144;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the tests share: the app, its local broadcasts, its started services and a loopback HTTP server. */
final class TestSupport {
    static final String PREFIX = "com.mivorio.dev137436.app336144.";

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Creates each service that was started since the last call and hands it its intent, as Android would. */
    static List<Service> runStartedServices() throws Exception {
        final List<Service> services = new ArrayList<>();
        idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            final Service service = Robolectric.buildService(type, intent).create().get();
            services.add(service);
            if (service instanceof IntentService) {
                // The worker thread's call, made here so that the test sees its end.
                final Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
        return services;
    }

    /** An HTTP server on 127.0.0.1 that answers path with the body and 404 elsewhere. */
    static HttpServer serve(String path, String contentType, byte[] body) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Records the local broadcasts of the given actions (prefix left off), in order. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> intents = new CopyOnWriteArrayList<>();

        Broadcasts(String... actions) {
            final IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(PREFIX + action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        /** The actions so far, each as its last word: "DOWNLOADED". */
        List<String> names() {
            final List<String> names = new ArrayList<>();
            for (Intent intent : intents) names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            return names;
        }

        Intent last() {
            return intents.get(intents.size() - 1);
        }
    }
}
