package com.garneno.gpsfind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garneno.gpsfind.ui.DiskActivity;
import com.garneno.gpsfind.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** The launcher screen, as the app starts. */
    public static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Picks a map provider (BAIDU, GAODE, GOOGLE) in the login screen's top-right menu. */
    public static void chooseMap(LoginActivity login, String mapType) {
        login.findViewById(R.id.txtRight).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        int row = mapType.equals("GAODE") ? R.id.ll_popmenu_book
                : mapType.equals("GOOGLE") ? R.id.ll_popmenu_search : R.id.ll_popmenu_record;
        menu.getContentView().findViewById(row).performClick();
        menu.dismiss();
    }

    /** Types the fields, ticks account (radio2) or device (radio1) login and presses sign in. */
    public static void submit(LoginActivity login, String user, String pwd, boolean account) {
        ((EditText) login.findViewById(R.id.edtUser)).setText(user);
        ((EditText) login.findViewById(R.id.edtPwd)).setText(pwd);
        login.findViewById(account ? R.id.radio2 : R.id.radio1).performClick();
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Signs in from the launcher and opens the home screen once its title shows the device. */
    public static DiskActivity signIn(String user, String pwd, boolean account, String mapType) {
        LoginActivity login = login();
        chooseMap(login, mapType);
        submit(login, user, pwd, account);
        DiskActivity disk = next(login, 5000);
        until(() -> !DiskActivity.gpsName.isEmpty(), 5000);
        return disk;
    }

    /** Builds the activity the given one started (waiting for it), as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, long ms) {
        // Robolectric lists permission requests among the started activities, newest on top; one
        // that an earlier screen left is not the screen this one opens.
        until(() -> {
            Intent top = shadowOf(from).peekNextStartedActivity();
            return top != null && top.getComponent() != null;
        }, ms);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return (T) Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the home tile with this label and opens the screen it starts. */
    public static <T extends Activity> T openTile(DiskActivity disk, int label) {
        tapTile(disk, label);
        return next(disk, 5000);
    }

    public static void tapTile(DiskActivity disk, int label) {
        GridView grid = disk.findViewById(R.id.gridview);
        String text = disk.getString(label);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (text.equals(((java.util.Map<?, ?>) grid.getAdapter().getItem(i)).get("text"))) {
                grid.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no tile " + text);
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

    /** The texts of every visible TextView under the view, in tree order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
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
        // the in-app broadcast receivers earlier screens registered
        set("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null);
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
