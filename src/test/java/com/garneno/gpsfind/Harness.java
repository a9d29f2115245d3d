package com.garneno.gpsfind;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import trackerserver.TrackerServer;

/** What the tests share: the replacement server, the app's static state, waiting and reading views. */
public final class Harness {
    public static TrackerServer server;

    private Harness() {
    }

    /** Starts a fresh replacement server from the seed and points the app at it. */
    public static TrackerServer startServer() {
        stopServer();
        server = TrackerServer.start(0);
        System.setProperty("gpsfind.server", server.url());
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until the condition holds or the time is out; the replies come on other threads. */
    public static boolean until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The texts of every TextView under the view, in tree order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * The app keeps singletons, contexts and the current device in static fields, which outlive a
     * test in Robolectric's shared class loader: put them back as a fresh start has them.
     */
    public static void resetStatics() throws Exception {
        File root = new File("target/classes/com/garneno/gpsfind");
        for (File file : listClasses(root, new ArrayList<>())) {
            String name = file.getPath().substring("target/classes/".length()).replace('/', '.').replace(".class", "");
            if (name.endsWith(".R") || name.contains(".R$")) {
                continue;
            }
            Class<?> type = Class.forName(name, false, Harness.class.getClassLoader());
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> ft = field.getType();
                if (Collection.class.isAssignableFrom(ft)) {
                    Collection<?> c = (Collection<?>) field.get(null);
                    if (c != null) {
                        c.clear();
                    }
                } else if (ft == String.class) {
                    if (name.endsWith("ui.DiskActivity")) {
                        field.set(null, "");
                    }
                } else if (!ft.isPrimitive() && !name.endsWith("utils.HttpUtil")) {
                    field.set(null, null);
                }
            }
        }
        set("com.garneno.gpsfind.ui.DiskActivity", "lastfragment", 0);
        set("com.garneno.gpsfind.ui.DiskActivity", "isNodw", true);
        set("com.garneno.gpsfind.ui.DiskActivity", "isForeground", false);
        set("com.garneno.gpsfind.view.DummyContent", "pageindex", 1);
        set("com.garneno.gpsfind.view.DummyContent", "TOTALPAGE", 1);
        set("com.garneno.gpsfind.imple.CommendImple", "TOTALPAGE", 1);
        set("com.garneno.gpsfind.imple.DeviceMessageImple", "TOTALPAGE", 0);
        set("com.garneno.gpsfind.gps.MyLocationMap", "mapType", "BAIDU");
    }

    private static void set(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className, false, Harness.class.getClassLoader()).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static List<File> listClasses(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    listClasses(file, out);
                } else if (file.getName().endsWith(".class")) {
                    out.add(file);
                }
            }
        }
        return out;
    }
}
