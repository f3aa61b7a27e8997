package com.rendario.tyjfjy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs the app as the system would for the tests: starts the launcher and the screen tapped in
 * it, binds the bound services, hands each started service its intents (an IntentService gets a
 * fresh instance per intent, as after the system stops it when its queue is empty) and runs
 * background tasks in order. Also holds the local stand-in servers a test starts.
 */
final class AppDriver {
    static final int WEB_PORT = 18080;
    static final int STREAM_PORT = 18000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    AudioCacheService cache;
    private ServiceController<AudioCacheService> cacheController;
    final List<Object> servers = new ArrayList<Object>();
    private final Map<Class<?>, ServiceController<? extends Service>> running =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    ActivityController<? extends Activity> screen;

    AppDriver() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(
                android.os.Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create().get();
        bindCache();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** A fresh cache service, as after the system ended the last one, bound to the screens. */
    void bindCache() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Ends the cache service, as the system does once no screen is bound to it. */
    void endCache() {
        cacheController.destroy();
        settle();
    }

    /**
     * Starts a server on the web port that takes one request and answers it with body only once
     * duringRequest has run (on another thread), so that a test can act while a fetch waits.
     */
    void serveSlowly(final String contentType, final byte[] body, final Runnable duringRequest)
            throws Exception {
        final java.net.ServerSocket server = new java.net.ServerSocket(WEB_PORT, 5,
                java.net.InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (java.net.Socket client = server.accept()) {
                server.close();
                StandInWebServer.requestPath(client.getInputStream());
                duringRequest.run();
                client.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType +
                        "\r\n\r\n").getBytes());
                client.getOutputStream().write(body);
            } catch (java.io.IOException e) {
                // The test fails on what it checks next.
            } finally {
                try {
                    server.close();
                } catch (java.io.IOException e) {
                    // Already closed.
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** The active network: a ConnectivityManager type, or -1 for none. */
    void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    StandInWebServer startWebServer(int port) throws Exception {
        StandInWebServer server = new StandInWebServer(new File("stubs/www"), port);
        servers.add(server);
        return server;
    }

    StandInStreamServer startStreamServer() throws Exception {
        StandInStreamServer server = new StandInStreamServer(new byte[] {0, 1, 2, 3}, STREAM_PORT,
                32, 128, "Hourly tone");
        servers.add(server);
        return server;
    }

    void stopServers() throws Exception {
        for (Object server : servers) {
            if (server instanceof StandInWebServer) {
                ((StandInWebServer) server).stop();
            } else {
                ((StandInStreamServer) server).stop();
            }
        }
        servers.clear();
    }

    /** Starts the launcher, taps the entry titled as the screen and returns the screen opened. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(String title) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        try {
            screen = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
                    intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        settle();
        return (T) screen.get();
    }

    /** Leaves the screen for good, as the back button does, and lets its last work finish. */
    void close() {
        screen.pause().stop().destroy();
        settle();
    }

    /** Runs the main thread and the started services until nothing is left to do. */
    void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("The app did not settle");
    }

    /**
     * Hands one started intent to its service, as the system would. Robolectric lists the
     * screens' bind intents (no action, or START) among the started ones; they start nothing.
     */
    void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        boolean bound = name.equals(AudioService.class.getName()) ||
                name.equals(AudioCacheService.class.getName());
        if (bound && (intent.getAction() == null || intent.getAction().endsWith("audio.action.START"))) {
            return;
        }
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
            return;
        }
        if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
            return;
        }
        try {
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            if (intent.getAction() != null && intent.getAction().endsWith(".CANCEL")) {
                if (running.containsKey(type)) {
                    running.get(type).get().onStartCommand(intent, 0, 1);
                }
                return;
            }
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(type, intent).create();
            running.put(type, controller);
            if (controller.get() instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
            } else {
                controller.startCommand(0, 1);
            }
            controller.destroy();
            running.remove(type);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    RecyclerView list() {
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    /** The titles of the rows laid out on screen. */
    List<String> rowTitles() {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1))
                    .getText().toString());
        }
        return titles;
    }

    /** Taps the row at position, as a finger would. */
    void tapRow(int position) {
        rowTitles();
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    void pickFromRowMenu(int position, String entry) {
        rowTitles();
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        android.view.ContextMenu menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (entry.equals(menu.getItem(i).getTitle().toString())) {
                screen.get().onContextItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("No entry " + entry + " in the row menu");
    }

    /** The context menu a long press on the row offers. */
    android.view.ContextMenu contextMenu(View row) {
        android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(app);
        row.createContextMenu(menu);
        return menu;
    }

    /** Picks an item of the screen's options menu. */
    void pickOption(int id) {
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(id);
        screen.get().onOptionsItemSelected(item);
        settle();
    }

    /** Lets time pass on the main thread, and the player play. */
    void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
        settle();
    }

    String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.get().findViewById(id).performClick();
        settle();
    }
}
