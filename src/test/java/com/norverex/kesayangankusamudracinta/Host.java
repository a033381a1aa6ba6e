/*
 * Acts as the Android system for Robolectric tests: it resets the app's static state, serves files
 * from stubs/ over HTTP, keeps one instance per Service class and delivers the start and stop
 * requests the app makes. Tests build a Host, call serveTracks and usually bindCacheService in
 * setup, then call settle after each action so all queued work has run before they assert;
 * stopServer in teardown frees the port.
 */
package com.norverex.kesayangankusamudracinta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the host's part for the app under Robolectric, which records startService, stopService
 * and bindService without running them: it runs each started service (one instance per class,
 * as Android keeps one), destroys a stopped one, hands AudioCacheService's binder to the clients
 * that bind it, and serves the tracks of stubs/ (the stand-in track server).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * settle removes an entry when the app stops that service, so a later start creates a fresh
     * instance.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    HttpServer server;
    /**
     * Counts up across every start this Host delivers, giving onStartCommand the ids 1, 2, 3 and
     * so on.
     */
    private int startId;

    Host() throws Exception {
        // Each run starts as a new process of the app would.
        Object[][] statics = {{LocalBroadcastManager.class, "mInstance"}, {AudioCacheService.class, "cache_maps"},
                {Audioplayer_1591409395_fd66b50a80_PlaylistManager.class, "loadedPlaylist"},
                {Audioplayer_1585465492_ec718c50ff_PlaylistManager.class, "currentPlaylist"},
                {AudioService.class, "currentPlaylist"}, {AudioService.class, "playing"}};
        // Writes null into each static through reflection; setAccessible allows non-public fields,
        // and a name the class doesn't declare makes getDeclaredField throw NoSuchFieldException.
        for (Object[] field : statics) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Android makes the app's cache folder the temporary folder.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
    }

    /**
     * Serves the files of stubs/ on the host and port of the track URLs: audio/wav, or 404.
     */
    HttpServer serveTracks() throws IOException {
        URL url = new URL(app.getResources().getStringArray(R.array.track_files)[0]);
        // Binds exactly the host and port of the first track URL, so the app's own URLs reach this
        // server; a backlog of 0 leaves the queue size to the system.
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The request path is resolved under stubs/ in the working directory, so
                // /track1.wav serves stubs/track1.wav.
                File file = new File("stubs", exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                } else {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    void stopServer() {
        // server is null when serveTracks was never called; stop(0) closes at once without waiting
        // for open exchanges.
        if (null != server) {
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Created through Robolectric with onCreate already called; the unchecked cast holds
        // because each entry is stored under its own class.
        Service service = services.get(serviceClass);
        if (null == service) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    AudioCacheService bindCacheService() {
        AudioCacheService service = service(AudioCacheService.class);
        // Registers the service's binder so that a bindService for AudioCacheService in the app is
        // handed it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adding CATEGORY_DEFAULT lets intents that carry that category match, as well as ones
        // with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Never unregistered; the next Host clears the LocalBroadcastManager instance, so later
        // tests register on a new one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs started and stopped services, the app's worker threads and the main thread until none
     * has anything left to do.
     */
    void settle() throws Exception {
        boolean busy = true;
        // Repeats whole passes until one finds no started service, no pool work and an idle main
        // looper, since each step can queue work for the others.
        while (busy) {
            busy = false;
            Intent intent;
            while (null != (intent = shadowOf(app).getNextStartedService())) {
                if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                    continue; // Robolectric lists the player's bind as a start too
                }
                busy = true;
                // Routes the intent to the service of its component class, creating it on first
                // use; Class.forName throws for a class name it can't find.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
            while (null != (intent = shadowOf(app).getNextStoppedService())) {
                // A stopped service is destroyed and forgotten; a stop alone doesn't request
                // another pass.
                Service stopped = services.remove(Class.forName(intent.getComponent().getClassName()));
                if (null != stopped) {
                    stopped.onDestroy();
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Polls every 5 ms until the AsyncTask pool has no running or queued task; having
            // waited marks the pass busy, so what those tasks posted is handled in another pass.
            while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                busy = true;
                Thread.sleep(5);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
