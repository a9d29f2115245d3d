/*
 * Plays back a device's track history, running every job on the Baidu screen and then on the AMap
 * screen, each pass from a fresh server and sign-in. shown reads what the map currently draws into
 * a Shown snapshot (car markers, stop markers with their texts, segment ends and colours, the info
 * window), so the checks do not depend on the map library. check compares that snapshot with point
 * i of the expected list taken from the server's history, rebuilding segment colours and the
 * mileage from the same float-stored mapped coordinates the app holds. Time moves only when the
 * main looper is idled, and the speed bar sets the delay between ticks.
 */
package com.garneno.gpsfind.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garneno.gpsfind.AppTestCase;
import com.garneno.gpsfind.Harness;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.utils.PositionUtil;
import com.garneno.gpsfind.view.date.WheelView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import trackerserver.TrackerServer;
import trackerserver.TrackerState;

/** History playback on the Baidu screen and the AMap screen, each job run on both from sign-in. */
public class HistoryPlaybackTest extends AppTestCase {
    /**
     * Map types given to sign-in; open asserts that BAIDU opens the Baidu history screen and any
     * other the AMap one.
     */
    private static final String[] MAPS = {"BAIDU", "GAODE"};
    /**
     * The demo account's device whose history is played.
     */
    private static final String IMEI = "868120300000011";

    @Test
    public void playTodayTickByTickWithPauseAndResume() throws Exception {
        for (String map : MAPS) {
            Activity h = open(map);
            // With the options left as they start, only points whose islac is 2 are played, so the
            // expected list filters the same way.
            List<TrackerState.Point> want = points(LocalDate.now(), 0, 23, true);
            // A 100 ms delay per tick, matching the idle(100) steps below.
            speed(h, 100);
            View play = h.findViewById(R.id.btnPlay);
            play.performClick();
            // The button's tag holds its current drawable: psua while playing, play while stopped.
            assertEquals(R.drawable.psua, play.getTag());
            Harness.until(() -> shown(h).info != null, 5000);
            // The play bar's maximum is the number of points.
            assertEquals(want.size(), ((SeekBar) h.findViewById(R.id.seekBar_play)).getMax());
            // Point 0 shows a mileage of 0.0 km, which becomes the floor for the next check.
            double mil = check(h, want, 0, 0, true);
            for (int i = 1; i < want.size(); i++) {
                // Every sixth tick, pause for 2 s and check playback stayed on the previous point,
                // then resume; idle(0) shows that resuming moves on to point i at once.
                if (i % 6 == 0) {
                    play.performClick();
                    assertEquals(map, R.drawable.play, play.getTag());
                    idle(2000);
                    check(h, want, i - 1, mil, true);
                    play.performClick();
                    assertEquals(map, R.drawable.psua, play.getTag());
                    idle(0);
                } else {
                    idle(100);
                }
                // Mileage must never fall from one point to the next.
                mil = check(h, want, i, mil, true);
            }
            assertTrue(mil > 0);
            idle(100);
            // One tick after the last point, playback ends: the button shows play again and the
            // bar sits at the point count, one past the last index.
            assertEquals(map, R.drawable.play, play.getTag());
            assertEquals(want.size(), ((SeekBar) h.findViewById(R.id.seekBar_play)).getProgress());
            // At the end only the car marker is left on the map.
            assertEquals(1, shown(h).markers.size());
            // Pressing play after the end restarts from point 0.
            play.performClick();
            idle(0);
            check(h, want, 0, 0, true);
            idle(100);
            // Pause and resume right after the restart's first tick: point 1 after 100 ms, then
            // point 2 on resume.
            play.performClick();
            play.performClick();
            idle(0);
            check(h, want, 2, 0, true);
            // Stops playback before the next map's pass.
            play.performClick();
        }
    }

    @Test
    public void rangePopupPresetsWheelPickerAndErrors() throws Exception {
        for (String map : MAPS) {
            Activity h = open(map);
            speed(h, 100);
            h.findViewById(R.id.btnPlay).performClick();
            // Waits until several segments are drawn, so the range is changed mid-playback.
            Harness.until(() -> shown(h).lines.size() > 3, 5000);
            h.findViewById(R.id.txtTime).performClick();
            PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            View v = pop.getContentView();
            EditText from = v.findViewById(R.id.edtStartDate), to = v.findViewById(R.id.edtEndDate);
            // previousOrSame gives this week's Monday, or today when today is a Monday.
            LocalDate today = LocalDate.now(), monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            // The presets, in order, are expected to fill last week, this week, yesterday and
            // today, from 00:00:00 to 23:59:59.
            int[] presets = {R.id.sz, R.id.bz, R.id.yestoday, R.id.today};
            LocalDate[][] days = {{monday.minusWeeks(1), monday.minusDays(1)}, {monday, monday.plusDays(6)},
                    {today.minusDays(1), today.minusDays(1)}, {today, today}};
            for (int i = 0; i < presets.length; i++) {
                v.findViewById(presets[i]).performClick();
                assertEquals(days[i][0] + " 00:00:00", from.getText().toString());
                assertEquals(days[i][1] + " 23:59:59", to.getText().toString());
            }
            // A blank end date is refused with the data_error toast, and the popup stays open.
            to.setText("");
            v.findViewById(R.id.btnOK).performClick();
            assertEquals(h.getString(R.string.data_error), ShadowToast.getTextOfLatestToast());
            assertTrue(pop.isShowing());
            v.findViewById(R.id.today).performClick();
            // The hour wheel sets 13:00:00 on the start field and 13:59:59 on the end field.
            pickHour(from, 13);
            pickHour(to, 13);
            assertEquals(today + " 13:00:00", from.getText().toString());
            assertEquals(today + " 13:59:59", to.getText().toString());
            v.findViewById(R.id.btnOK).performClick();
            assertFalse(pop.isShowing());
            List<TrackerState.Point> want = points(today, 13, 13, true);
            // The reload for the new range is done when the bar's maximum matches its point count.
            Harness.until(() -> ((SeekBar) h.findViewById(R.id.seekBar_play)).getMax() == want.size(), 5000);
            check(h, want, 0, 0, true);
            idle(100);
            check(h, want, 1, 0, true);

            h.findViewById(R.id.txtTime).performClick();
            pickHour(from, 3);
            pickHour(to, 3);
            // Clears earlier toasts, so the wait below needs a new one.
            ShadowToast.reset();
            v.findViewById(R.id.btnOK).performClick();
            // The 3 o'clock range brings back the data_error toast and leaves playback stopped.
            Harness.until(() -> ShadowToast.getLatestToast() != null, 5000);
            assertEquals(h.getString(R.string.data_error), ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.play, h.findViewById(R.id.btnPlay).getTag());
        }
    }

    @Test
    public void optionsFilterPointsAndMarkStops() throws Exception {
        for (String map : MAPS) {
            Activity h = open(map);
            // A zero delay makes playback run to the end without waiting.
            speed(h, 0);
            AlertDialog d = options(h);
            // The cblbs box starts checked; unchecking it plays every point, not only islac 2
            // ones.
            assertTrue(((CheckBox) d.findViewById(R.id.cblbs)).isChecked());
            ((CheckBox) d.findViewById(R.id.cblbs)).setChecked(false);
            ((CheckBox) d.findViewById(R.id.cbstop)).setChecked(true);
            ((CheckBox) d.findViewById(R.id.cbmarker)).setChecked(true);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            View play = h.findViewById(R.id.btnPlay);
            play.performClick();
            // Playback has run through once the tag is back to play.
            Harness.until(() -> play.getTag().equals(R.drawable.play), 5000);
            List<TrackerState.Point> all = points(LocalDate.now(), 0, 23, false);
            assertEquals(all.size(), ((SeekBar) h.findViewById(R.id.seekBar_play)).getMax());
            Shown s = shown(h);
            // With per-point markers on, every point gets a car marker, and the stop markers come
            // on top of those.
            assertEquals(map, all.size(), s.markers.size() - s.stops.size());
            assertEquals(List.of("2min", "5h23min"), s.stops);
            // Stop markers sit on the 1st and 17th car markers, in the order the map returns them.
            assertEquals(List.of(s.cars.get(0), s.cars.get(16)), s.stopAt);
            // A range that ends standing still, then another: each load detects its stops afresh.
            for (int hour : new int[]{8, 13}) {
                h.findViewById(R.id.txtTime).performClick();
                View range = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
                range.findViewById(R.id.today).performClick();
                pickHour(range.findViewById(R.id.edtStartDate), hour);
                pickHour(range.findViewById(R.id.edtEndDate), hour);
                range.findViewById(R.id.btnOK).performClick();
                int n = points(LocalDate.now(), hour, hour, false).size();
                // With no delay, a load has finished when the bar reaches that hour's point count
                // and the button shows play.
                assertTrue(Harness.until(() -> ((SeekBar) h.findViewById(R.id.seekBar_play)).getProgress() == n
                        && play.getTag().equals(R.drawable.play), 5000));
            }
            s = shown(h);
            // The 13 o'clock range has one stop, and none from the earlier loads remain.
            assertEquals(List.of("1min"), s.stops);
            assertEquals(List.of(s.cars.get(0)), s.stopAt);

            d = options(h);
            ((CheckBox) d.findViewById(R.id.cbpy)).setChecked(true);
            ((CheckBox) d.findViewById(R.id.cbstop)).setChecked(false);
            ((CheckBox) d.findViewById(R.id.cbmarker)).setChecked(false);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            h.findViewById(R.id.txtTime).performClick();
            View range = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            range.findViewById(R.id.today).performClick();
            range.findViewById(R.id.btnOK).performClick();
            Harness.until(() -> play.getTag().equals(R.drawable.play), 5000);
            int moving = 0;
            for (TrackerState.Point p : all) {
                moving += p.speed > 2 ? 1 : 0;
            }
            assertEquals(moving, ((SeekBar) h.findViewById(R.id.seekBar_play)).getMax());
            s = shown(h);
            assertEquals(1, s.markers.size());
            // One segment joins each pair of consecutive kept points, so n points give n - 1
            // lines.
            assertEquals(moving - 1, s.lines.size());
        }
    }

    @Test
    public void draggingThePlayBarMovesPlayback() throws Exception {
        for (String map : MAPS) {
            Activity h = open(map);
            SeekBar bar = h.findViewById(R.id.seekBar_play);
            // Before any history is loaded, dragging shows not_data and the bar stays at 0.
            drag(bar, 0.5f);
            assertEquals(h.getString(R.string.not_data), ShadowToast.getTextOfLatestToast());
            assertEquals(0, bar.getProgress());
            List<TrackerState.Point> want = points(LocalDate.now(), 0, 23, true);
            speed(h, 100);
            h.findViewById(R.id.btnPlay).performClick();
            Harness.until(() -> shown(h).info != null, 5000);
            idle(100);
            drag(bar, 0.75f);
            // Where the drag landed; at three quarters of the width it must sit well inside the
            // track.
            int to = bar.getProgress();
            assertTrue(map + " " + to, to > 10 && to < want.size() - 1);
            idle(100);
            // whole is false because after a jump the colours and mileage no longer add up from
            // point 0; only the floor of 0 is checked.
            check(h, want, to, 0, false);
            idle(100);
            check(h, want, to + 1, 0, false);
            h.findViewById(R.id.btnPlay).performClick();
        }
    }

    @Test
    public void leavingDuringPlaybackStopsIt() throws Exception {
        for (String map : MAPS) {
            Activity h = open(map);
            speed(h, 100);
            h.findViewById(R.id.btnPlay).performClick();
            Harness.until(() -> shown(h).info != null, 5000);
            h.findViewById(R.id.back).performClick();
            // Destroys the finished screen, so its stop-on-leave handling runs.
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(h);
            int at = ((SeekBar) h.findViewById(R.id.seekBar_play)).getProgress();
            idle(500);
            // The bar has not moved after 500 ms, so no ticks ran after leaving.
            assertEquals(map, at, ((SeekBar) h.findViewById(R.id.seekBar_play)).getProgress());
        }
    }

    // ---- helpers ----

    private static Activity open(String map) throws Exception {
        // Statics, server and toasts are reset on each pass, so the two map types share no state.
        Harness.resetStatics();
        Harness.startServer();
        ShadowToast.reset();
        DiskActivity disk = Harness.signIn("demo", "123456", true, map);
        Activity h = Harness.openTile(disk, R.string.icon_history);
        assertEquals(map.equals("BAIDU") ? BdMapHistoryActivity.class : GdHistoryActivity.class, h.getClass());
        return h;
    }

    /** The device's points between the hours of the day, in time order, GPS only or all. */
    private static List<TrackerState.Point> points(LocalDate day, int fromHour, int toHour, boolean gpsOnly) {
        // Hours are in the system time zone; the end is 59:59 inclusive, e.g. hour 13 covers
        // 13:00:00 to 13:59:59.
        long from = day.atTime(fromHour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long to = day.atTime(toHour, 59, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        List<TrackerState.Point> out = new ArrayList<>();
        for (TrackerState.Point p : Harness.server.state().history.get(IMEI)) {
            if (p.time >= from && p.time <= to && (!gpsOnly || p.islac == 2)) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Checks the screen shows point i as the current one: info window, play bar, the segments so far
     * coloured by the earlier point's speed, the marker at the end of the last one; returns the
     * mileage shown, which must not be below min.
     */
    private static double check(Activity h, List<TrackerState.Point> want, int i, double min, boolean whole) {
        Shown s = shown(h);
        TrackerState.Point p = want.get(i);
        assertEquals(h.getString(R.string.gpstime) + ":" + TrackerState.format(p.time), text(s.info, R.id.tvgpstime));
        assertEquals(h.getString(R.string.speed) + ":" + (float) p.speed + "km/h", text(s.info, R.id.tvspeed));
        assertTrue(text(s.info, R.id.tvdir).startsWith(h.getString(R.string.dir) + ":"));
        assertEquals(i, ((SeekBar) h.findViewById(R.id.seekBar_play)).getProgress());
        List<Integer> colors = new ArrayList<>();
        double metres = 0;
        // Segment j runs from point j-1 to point j, measured on the mapped float coordinates, as
        // the app measures it.
        for (int j = 1; j <= i; j++) {
            TrackerState.Point a = want.get(j - 1), b = want.get(j);
            double[] from = onMap(h, a), to = onMap(h, b);
            metres += PositionUtil.getInstance().getDistanceFloat(from[0], from[1], to[0], to[1]);
            // A step that does not move draws no line, so it adds no expected colour.
            if (a.lat != b.lat || a.lon != b.lon) {
                // The colour goes by the earlier point's speed: 130 km/h gives ind_red, 100 gives
                // colorAccent, 50 gives colorPrimary.
                colors.add(h.getColor(a.speed > 120 ? R.color.ind_red
                        : a.speed > 80 && a.speed < 120 ? R.color.colorAccent : R.color.colorPrimary));
            }
        }
        if (whole) {
            assertEquals(colors, s.colors);
        }
        // The marker is checked only when the last step moved, since a zero-length step adds no
        // segment.
        if (!s.lines.isEmpty() && i > 0 && (want.get(i - 1).lat != p.lat || want.get(i - 1).lon != p.lon)) {
            double[] end = s.lines.get(s.lines.size() - 1);
            assertEquals(end[0], s.markers.get(s.markers.size() - 1)[0], 1e-9);
            assertEquals(end[1], s.markers.get(s.markers.size() - 1)[1], 1e-9);
        }
        String mil = text(s.info, R.id.tvitvtime);
        assertTrue(mil, mil.startsWith(h.getString(R.string.mil) + ":") && mil.endsWith("km"));
        // Takes the number between ':' and "km", e.g. 12.3 from a label ending ":12.3km".
        double km = Double.parseDouble(mil.substring(mil.indexOf(':') + 1, mil.length() - 2));
        assertTrue(mil + " < " + min, km >= min);
        if (i == 0) {
            assertEquals(h.getString(R.string.mil) + ":0.0km", mil);
        }
        if (whole) {
            // The mileage up to the point shown.
            assertEquals(h.getString(R.string.mil) + ":" + new DecimalFormat("0.0").format(metres / 1000) + "km", mil);
        }
        return km;
    }

    /** The point as the app holds it on this map: as the server hands it over, stored as floats. */
    private static double[] onMap(Activity h, TrackerState.Point p) {
        // The server's own conversion for the map type; casting each value to float matches how
        // the app stores it.
        double[] ll = TrackerServer.mapped(p.lat, p.lon, h instanceof BdMapHistoryActivity ? "BAIDU" : "GAODE");
        return new double[]{(float) ll[0], (float) ll[1]};
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What either map shows: marker positions, stop marker texts and positions, segment ends and colours, the info window. */
    private static class Shown {
        /**
         * Positions are kept as lists of Double so that equality compares values, which double
         * arrays do not.
         */
        final List<List<Double>> cars = new ArrayList<>(), stopAt = new ArrayList<>();
        final List<double[]> markers = new ArrayList<>(), lines = new ArrayList<>();
        final List<String> stops = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        View info;

        void marker(double lat, double lon, View icon) {
            markers.add(new double[]{lat, lon});
            // A marker whose icon has a view is a stop marker with a title; one without is a car
            // marker.
            if (icon != null) {
                stops.add(text(icon, R.id.mk_title));
                stopAt.add(List.of(lat, lon));
            } else {
                cars.add(List.of(lat, lon));
            }
        }
    }

    private static Shown shown(Activity h) {
        Shown s = new Shown();
        View view = h.findViewById(R.id.mapView);
        if (view instanceof com.baidu.mapapi.map.MapView) {
            com.baidu.mapapi.map.BaiduMap map = ((com.baidu.mapapi.map.MapView) view).getMap();
            for (com.baidu.mapapi.map.Overlay o : map.getOverlays()) {
                if (o instanceof com.baidu.mapapi.map.Marker) {
                    com.baidu.mapapi.map.Marker m = (com.baidu.mapapi.map.Marker) o;
                    s.marker(m.getPosition().latitude, m.getPosition().longitude, m.getIcon().getView());
                } else if (o instanceof com.baidu.mapapi.map.Polyline) {
                    com.baidu.mapapi.map.Polyline l = (com.baidu.mapapi.map.Polyline) o;
                    com.baidu.mapapi.model.LatLng e = l.getPoints().get(l.getPoints().size() - 1);
                    s.lines.add(new double[]{e.latitude, e.longitude});
                    s.colors.add(l.getColor());
                }
            }
            // On Baidu, the info window is one shown window on the map itself.
            s.info = map.getShownInfoWindow() == null ? null : map.getShownInfoWindow().getView();
        } else {
            com.amap.api.maps.AMap map = ((com.amap.api.maps.MapView) view).getMap();
            for (com.amap.api.maps.model.Marker m : map.getMarkers()) {
                s.marker(m.getPosition().latitude, m.getPosition().longitude, m.getIcon().getView());
                // On AMap, the info window belongs to a marker, so the shown one is found per
                // marker.
                if (m.isInfoWindowShown()) {
                    s.info = m.getInfoWindowView();
                }
            }
            for (com.amap.api.maps.model.Polyline l : map.getPolylines()) {
                com.amap.api.maps.model.LatLng e = l.getPoints().get(l.getPoints().size() - 1);
                s.lines.add(new double[]{e.latitude, e.longitude});
                s.colors.add(l.getColor());
            }
        }
        return s;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that come due; idle(0) runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Moves the speed bar, whose value is the delay between ticks. */
    private static void speed(Activity h, int ms) {
        ((SeekBar) h.findViewById(R.id.seekBar_speed)).setProgress(ms);
    }

    private static AlertDialog options(Activity h) {
        h.findViewById(R.id.txtRight).performClick();
        // The right title button opens the options dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the field's wheel picker, turns the hour wheel to the hour by dragging it, and presses OK. */
    private static void pickHour(EditText field, int hour) {
        field.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        WheelView wheel = d.findViewById(R.id.hour);
        // Each wheel item is taken as textSize * 2 px tall, and dragging up moves forward, e.g.
        // from item 0 to 13 with textSize 20 is 520 px up.
        float step = (hour - wheel.getCurrentItem()) * wheel.textSize * 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, 10, 400);
        touch(wheel, MotionEvent.ACTION_MOVE, 10, 400 - step);
        touch(wheel, MotionEvent.ACTION_UP, 10, 400 - step);
        assertEquals(hour, wheel.getCurrentItem());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the OK press posted, so the field holds the new time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the bar's thumb to the fraction of its width. */
    private static void drag(SeekBar bar, float fraction) {
        // Maps the fraction onto the track between the paddings, e.g. width 500 with 20 px padding
        // on each side and 0.5 gives x 250.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool once dispatched.
        e.recycle();
    }
}
