/*
 * Stands in for the Android runtime in Robolectric tests. Started services are popped from the
 * shadow application and, when they are IntentServices, created and run one at a time on the test
 * thread, with the main looper idled between them. The audio cache's binder is registered before
 * the launcher activity is set up. One loopback HTTP server and the last Accept header it saw are
 * static state shared by all tests.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part under Robolectric: runs the services the app starts, binds the audio
 * cache, and serves HTTP on this machine.
 */
final class Host {
    static final String EXTRA = "com.lanmerix.Shatunovmp3.qoshiqlar.extra.";

    static final String CACHE = "com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.";

    private static HttpServer server;

    // Accept header of the last request served
    static String accept;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the broadcast manager of an earlier test's application, with its receivers
     */
    private static void newProcess() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
        instance.setAccessible(true);
        context.setAccessible(true);
        // When the singleton was built for another application it is cleared, so the next
        // getInstance binds to this test's application.
        if (instance.get(null) != null && context.get(instance.get(null)) != app()) {
            instance.set(null, null);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each started IntentService's work, and what that starts in turn, as Android would
     */
    static void runStartedServices() throws Exception {
        idle();
        // Idling after each service delivers what it broadcasts and queues what it starts before
        // the next pop.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            @SuppressWarnings("unchecked")
            Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(type)) {
                continue; // a bound service, which runs already
            }
            ServiceController<IntentService> controller = Robolectric.buildService(type, intent).create();
            // getDeclaredMethod finds only a method the class itself declares, so an inherited
            // onHandleIntent makes this throw NoSuchMethodException.
            Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            work.invoke(controller.get(), intent);
            controller.destroy();
        }
    }

    /**
     * Binds a new audio cache service; the maps of an earlier test's process are dropped
     */
    static AudioCacheService bindAudioCache() throws Exception {
        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        newProcess();
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any later bindService for this component receives this service's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), service.onBind(null));
        return service;
    }

    /**
     * Starts the app from its launcher activity, the audio cache bound to it
     */
    static Audio519660 startApp() throws Exception {
        // Binding first registers the binder before the activity is created and binds.
        bindAudioCache();
        Audio519660 activity = Robolectric.buildActivity(Audio519660.class).setup().get();
        // Services the activity started while being set up are then run to completion.
        runStartedServices();
        return activity;
    }

    /**
     * @return The intents broadcast from now on with an action that starts with prefix
     */
    static List<Intent> record(String prefix, String... events) throws Exception {
        // Clearing a stale manager first makes this receiver hear the current application's
        // broadcasts.
        newProcess();
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String event : events) {
            filter.addAction(prefix + event);
        }
        // Intents without categories always match, and this also admits intents that carry the
        // default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    static Intent last(List<Intent> intents, String action) {
        // Searches newest first, by action suffix: with PLAYLIST_SAVED then ERROR recorded, asking
        // for ERROR returns the second, and null comes back when nothing matches.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (intents.get(i).getAction().endsWith(action)) {
                return intents.get(i);
            }
        }
        return null;
    }

    /**
     * @return The URL at which the server on this machine answers path with status, type and body
     */
    static String serve(String path, int status, String type, byte[] body) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free loopback port.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        try {
            // Throws IllegalArgumentException when path has no handler, so serving a path again
            // replaces its handler.
            server.removeContext(path);
        } catch (IllegalArgumentException notServed) {
            // first time
        }
        server.createContext(path, exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // For HttpServer a length of 0 means chunked, so an empty body is sent chunked.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
