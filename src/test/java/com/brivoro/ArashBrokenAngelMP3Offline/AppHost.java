package com.brivoro.ArashBrokenAngelMP3Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The app's host on this machine, left out of the default test run: starts the app's services
 * with the intents given on the command line as Android does, runs every service that the app
 * itself starts, and prints every broadcast that the app sends. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    static final Class<?>[] SERVICES = {AudioCacheService.class, Audioplayer_1617161332_b0e4866b7f_PlaylistManager.class,
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class};

    /** Started services that are not IntentServices keep running between intents. */
    private static final Map<String, Service> running = new HashMap<>();

    @Test
    public void host() throws Exception {
        List<String> actions = new ArrayList<>();
        for (Class<?> service : SERVICES) {
            for (String value : constants(service)) {
                if (value.contains(".broadcast.")) {
                    actions.add(value);
                }
            }
        }
        List<Intent> broadcasts = record(actions.toArray(new String[0]));
        running.clear();
        for (String spec : System.getProperty("intents", "").split(";")) {
            if (!spec.trim().isEmpty()) {
                System.out.println("start " + spec.trim());
                handle(parse(RuntimeEnvironment.getApplication(), spec.trim().split("\\s+")));
                drain();
                for (Intent intent : broadcasts) {
                    System.out.println("broadcast " + intent.getAction());
                    for (String key : intent.getExtras().keySet()) {
                        System.out.println("    " + key + " = " + intent.getExtras().get(key));
                    }
                }
                broadcasts.clear();
            }
        }
    }

    /**
     * Records the local broadcasts with these actions (category DEFAULT, as the app sends them).
     * Call it first: it gives the app a new LocalBroadcastManager, free of earlier receivers.
     */
    static List<Intent> record(String... actions) throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /**
     * "Service ACTION NAME=VALUE ...": Service is the class's name or its end (PlaylistManager); ACTION and NAME may be short (START for the service's
     * constant that ends in .action.START, FILENAME for one that ends in .extra.FILENAME);
     * true/false give a boolean, digits a long and @array/NAME a resource id.
     */
    private static Intent parse(Context app, String[] words) throws Exception {
        Class<?> service = null;
        for (Class<?> type : SERVICES) {
            if (type.getSimpleName().endsWith(words[0])) {
                service = type;
            }
        }
        Intent intent = new Intent(app, service).setAction(expand(service, words[1], ".action."));
        for (int i = 2; i < words.length; i++) {
            String name = expand(service, words[i].substring(0, words[i].indexOf('=')), ".extra.");
            String value = words[i].substring(words[i].indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else if (value.matches("\\d+")) {
                intent.putExtra(name, Long.parseLong(value));
            } else if (value.startsWith("@array/")) {
                intent.putExtra(name, app.getResources().getIdentifier(value.substring(7), "array", app.getPackageName()));
            } else {
                intent.putExtra(name, value);
            }
        }
        return intent;
    }

    private static String expand(Class<?> service, String name, String kind) throws Exception {
        for (String value : constants(service)) {
            if (value.endsWith(kind + name)) {
                return value;
            }
        }
        return name;
    }

    private static Iterable<String> constants(Class<?> type) throws Exception {
        List<String> values = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                field.setAccessible(true);
                values.add((String) field.get(null));
            }
        }
        return values;
    }

    /**
     * Runs one intent as Android would: an IntentService is made for it and handles it on its
     * own; any other service is created once, then handles every intent in onStartCommand.
     */
    @SuppressWarnings("unchecked")
    static void handle(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        Class<?> type = Class.forName(component.getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
        } else {
            Service service = running.get(type.getName());
            if (service == null) {
                service = Robolectric.buildService((Class<Service>) type, intent).create().get();
                running.put(type.getName(), service);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Runs every service that the app started, in turn, until none is left, letting background
     * tasks end and the main looper idle between steps.
     */
    static void drain() throws Exception {
        for (Intent next = settle(); next != null; next = settle()) {
            handle(next);
        }
    }

    private static Intent settle() throws Exception {
        // The executor is serial: this task ends after those queued before it (the FileDeleters).
        FutureTask<Object> background = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(background);
        background.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }
}
