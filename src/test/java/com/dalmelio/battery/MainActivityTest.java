/*
 * Robolectric tests that drive MainActivity through battery broadcasts and check what it shows. A
 * sticky ACTION_BATTERY_CHANGED sent before launch gives the first state, and later broadcasts go
 * through update, which lets main-looper time pass so the level animation finishes before anything
 * is read. start stores the built activity in the shared activity field, so it must run before
 * text, drawWave or checkCodes, which all read that field. The tests cover the window flags, date,
 * icons and text fields, the colour bands and wave pixels, the ad dialog on taps, key handling,
 * and receiver and animator cleanup on close.
 */
package com.dalmelio.battery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * Builds a complete broadcast: present, Li-ion, AC, good health, charging, 4200 mV and a
     * temperature extra of 287, which the assertions expect to show as 28°C; battery(45, 50) shows
     * as 45 * 100 / 50 = 90.
     */
    private static Intent battery(int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 287);
    }

    /** Sends the sticky battery state, then starts the activity that the launcher starts. */
    private ActivityController<MainActivity> start(Intent sticky) {
        // Sent before the activity is built, so the receiver it registers gets this state at once;
        // startShowsTheStickyBatteryStateAndTheDate reads "90" with no update in between.
        app.sendStickyBroadcast(sticky);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Ties the tests to the launcher's activity: if the launch intent named another class,
        // every test would fail here.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its receiver is
        // registered and its views are laid out.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        return controller;
    }

    /** A later battery broadcast, with the level animation's time let pass. */
    private void update(Intent intent) {
        app.sendBroadcast(intent);
        // Five seconds of main-looper time let the animators started by the broadcast run to their
        // end, so text and pixel checks see final values.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Bitmap drawWave() {
        WaveView wave = activity.findViewById(R.id.wave);
        // The bitmap takes the wave view's laid-out size, so this needs a started, laid-out
        // activity.
        Bitmap bitmap = Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void startShowsTheStickyBatteryStateAndTheDate() {
        start(battery(45, 50));
        // Masking with the expected flags makes the check ignore any other window flags the
        // activity or platform sets.
        int flags = LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_DISMISS_KEYGUARD
                | LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertEquals(new SimpleDateFormat("E d MMMM", Locale.US).format(new Date()), text(R.id.activity_main_tvDate));
        int[][] icons = {{R.id.activity_main_ivBatteryHealth, R.drawable.vector_battery},
                {R.id.activity_main_ivTech, R.drawable.vector_chemistry}, {R.id.activity_main_ivPlugged, R.drawable.vector_plug},
                {R.id.activity_main_ivBatteryTemp, R.drawable.vector_temprature},
                {R.id.activity_main_ivVoltage, R.drawable.vector_flash}};
        for (int[] icon : icons) {
            ImageView view = activity.findViewById(icon[0]);
            // Checks that each icon's drawable was inflated from that resource, not just that some
            // drawable is set.
            assertEquals(icon[1], shadowOf(view.getDrawable()).getCreatedFromResId());
        }
        assertEquals("90", text(R.id.activity_main_tvBatteryPercent));
    }

    @Test
    public void batteryUpdateFillsEveryFieldAndNoBatteryOnlyTheDetails() {
        start(battery(10, 100));
        // Going from 10% to 90% shows that an update rewrites every field, not just the first
        // state.
        update(battery(45, 50));
        assertEquals(" Battery Level: 90%\n Technology: Li-ion\n Plugged: AC\n Health: Good\n Status: Charging\n"
                + " Voltage: 4200 mV\n Temperature: 28°C", text(R.id.activity_main_tvDetails));
        int[] ids = {R.id.activity_main_tvBatteryPercent, R.id.activity_main_tvTech, R.id.activity_main_tvPlugged,
                R.id.activity_main_tvBatteryTemp, R.id.activity_main_tvVoltage, R.id.activity_main_tvBatteryHealth,
                R.id.activity_main_tvBatteryState};
        String[] shown = {"90", " Tech: Li-ion", " Plugged: AC", " Temp: 28°C", " Voltage: 4200 mV", "Health: Good", "Charging"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(ids[i]));
        }

        // A broadcast without a battery, with health 4, replaces only the details text; the loop
        // below proves the other fields keep the values from the previous update.
        update(battery(5, 100).putExtra(BatteryManager.EXTRA_PRESENT, false).putExtra(BatteryManager.EXTRA_HEALTH, 4));
        assertEquals("Battery not present!!!", text(R.id.activity_main_tvDetails));
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(ids[i]));
        }
    }

    @Test
    public void levelIsRoundedDownAndZeroWithoutLevelOrScale() {
        start(battery(7, 9));
        // 7 of 9 is 77.7%, and the expected "77" shows the percentage is rounded down.
        assertEquals("77", text(R.id.activity_main_tvBatteryPercent));
        // A zero scale, a missing scale and a missing level each must give 0.
        Intent[] unreadable = {battery(45, 0), battery(45, 50), battery(45, 50)};
        unreadable[1].removeExtra(BatteryManager.EXTRA_SCALE);
        unreadable[2].removeExtra(BatteryManager.EXTRA_LEVEL);
        for (Intent intent : unreadable) {
            // A normal 90% update between cases makes each "0" a change caused by that intent, not
            // a leftover of the case before.
            update(battery(45, 50));
            update(intent);
            assertEquals("0", text(R.id.activity_main_tvBatteryPercent));
        }
    }

    @Test
    public void waveIsDrawnUpToTheLevelInsideACircle() {
        start(battery(10, 100));
        update(battery(30, 100));
        Bitmap wave = drawWave();
        int size = wave.getHeight();
        // At 30% the surface is near 70% of the height, so 7/8 of the height is under water and
        // shows the front wave's colour, the one the band table gives for level 21.
        assertEquals(0xFFFC4A1A, wave.getPixel(size / 2, size * 7 / 8));
        // The centre is above the 30% surface, so nothing is drawn there.
        assertEquals(0, wave.getPixel(size / 2, size / 2));
        // The bottom-left corner is below the water but outside the circle clip, so it stays
        // transparent.
        assertEquals(0, wave.getPixel(2, size - 2));
    }

    @Test
    public void levelBandsPickTheTopGradientAndTheWaveColours() {
        start(battery(50, 100));
        // {level, top gradient, wave behind and in front}; above 100 the top keeps its last colours.
        int[][] bands = {{96, 0xFFFF5252, 0xFFF4511E, 0xFF87D37C, 0xFF1CAF58},
                {85, 0xFFFF5252, 0xFFF4511E, 0xFFC5E1A5, 0xFF1CAF58}, {84, 0xFFFF9068, 0xFFFC4A1A, 0xFF4A9DF3, 0xFF135AC4},
                {31, 0xFFFF5252, 0xFFF4511E, 0xFF4A9DF3, 0xFF6C68F5}, {21, 0xFF4A9DF3, 0xFF135AC4, 0xFFFF9068, 0xFFFC4A1A},
                {20, 0xFF4A9DF3, 0xFF135AC4, 0xFFFF5252, 0xFFF4511E}, {9, 0xFF87D37C, 0xFF1CAF58, 0xFFFF4B1F, 0xFFBF1414},
                {101, 0xFF87D37C, 0xFF1CAF58, 0xFF616261, 0xFF131313}};
        WaveView waveView = activity.findViewById(R.id.wave);
        for (int[] band : bands) {
            update(battery(band[0], 100));
            GradientDrawable top = (GradientDrawable) activity.findViewById(R.id.activity_main_tvTopBackground).getBackground();
            assertArrayEquals(new int[]{band[1], band[2]}, top.getColors());
            // Half full, unshifted: mid-width the wave behind crests above the front one's surface.
            waveView.setWaterLevelRatio(0.5f);
            // Fixing the ratios after the update overrides the animated values, so the pixels
            // below depend only on each band's colours.
            waveView.setWaveShiftRatio(0f);
            waveView.setAmplitudeRatio(0.05f);
            Bitmap wave = drawWave();
            int size = wave.getHeight();
            // With amplitude 0.05 of the height, at mid-width the behind wave's phase of a quarter
            // turn gives sin(3π/2) = -1, so its crest is at size/2 - size/20 while the front
            // surface is at size/2; size/40 above the middle lies between them and shows only the
            // behind colour.
            assertEquals(band[3], wave.getPixel(size / 2, size / 2 - size / 40));
            // Three quarters down is below both surfaces, and the front wave is drawn last, so its
            // colour covers the behind one.
            assertEquals(band[4], wave.getPixel(size / 2, size * 3 / 4));
        }
    }

    /** Sends each code of the extra and checks its text, and its icon's tint where tints are given. */
    private void checkCodes(String extra, int[] codes, int textId, String[] texts, int iconId, int[] tints) {
        for (int i = 0; i < codes.length; i++) {
            // Each code is laid over the same 45/50 broadcast, so only the extra under test
            // changes between steps.
            update(battery(45, 50).putExtra(extra, codes[i]));
            assertEquals(texts[i], text(textId));
            // A null tints array skips the icon check; the plug codes pass 0 and null, as they
            // have no tinted icon here.
            if (tints != null) {
                ImageView icon = activity.findViewById(iconId);
                // PorterDuffColorFilter equality compares both colour and mode, so a tint set with
                // another mode would fail.
                assertEquals(new PorterDuffColorFilter(tints[i], PorterDuff.Mode.SRC_IN), icon.getColorFilter());
            }
        }
    }

    @Test
    public void healthStatusAndPlugCodesGiveTheirLabelsAndTints() {
        start(battery(45, 50));
        // An unknown code (health COLD, status UNKNOWN) keeps the tint of the code before it.
        checkCodes(BatteryManager.EXTRA_HEALTH, new int[]{2, 3, 4, 5, 6, 7}, R.id.activity_main_tvBatteryHealth,
                new String[]{"Health: Good", "Health: Over Heat", "Health: Dead", "Health: Over Voltage",
                        "Health: Failure", "Health: Unknown"}, R.id.activity_main_ivBatteryHealth,
                new int[]{0xFF1CAF58, 0xFFF22613, 0xFF292929, 0xFFE87E04, 0xFFA1887F, 0xFFA1887F});
        // Status code 1, unknown, comes last and keeps the 0xFF1976D2 tint of code 4 before it.
        checkCodes(BatteryManager.EXTRA_STATUS, new int[]{2, 5, 3, 4, 1}, R.id.activity_main_tvBatteryState,
                new String[]{"Charging", "Full", "Discharging", "Not Charging", "Unknown"}, R.id.activity_main_ivBatteryState,
                new int[]{0xFFFFEA00, 0xFFFFEA00, 0xFFE57373, 0xFF1976D2, 0xFF1976D2});
        // -1 lands in getPlugTypeString's default branch and shows "Unknown".
        checkCodes(BatteryManager.EXTRA_PLUGGED, new int[]{1, 2, 4, 0, -1}, R.id.activity_main_tvPlugged, new String[]{
                " Plugged: AC", " Plugged: USB", " Plugged: Wireless", " Plugged: None", " Plugged: Unknown"}, 0, null);
    }

    @Test
    public void tapOnTheWaveOrTheItemsShowsTheLoadedInterstitialOnce() {
        Dialog shown = null;
        for (int id : new int[]{R.id.activity_main_rlWaveHolder, R.id.activity_main_llItemHolder}) {
            // A fresh activity for each id gives a freshly loaded interstitial, since the previous
            // one was spent.
            start(battery(45, 50));
            activity.findViewById(id).performClick();
            Dialog ad = ShadowDialog.getLatestDialog();
            // The second tap target must put up a new dialog, not find the first loop's one.
            assertNotSame(shown, ad);
            assertTrue(ad.isShowing());
            ad.dismiss();
            // Shown once, the ad is spent: with none loaded, a tap does nothing.
            activity.findViewById(id).performClick();
            // The latest dialog is still the dismissed one, so the second tap showed nothing.
            assertSame(ad, ShadowDialog.getLatestDialog());
            shown = ad;
        }
    }

    @Test
    public void backKeyClosesTheScreenAndHomeKeyDoesNot() {
        start(battery(45, 50));
        // HOME must be ignored; only BACK finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheScreenUnregistersTheBatteryReceiver() {
        ActivityController<MainActivity> controller = start(battery(45, 50));
        Intent batteryChanged = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Exactly one receiver listens for battery changes while the screen is open.
        assertEquals(1, shadowOf(app).getReceiversForIntent(batteryChanged).size());
        // Two updates at once leave both level animations but only the last wave's endless ones,
        // and closing ends those too.
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(batteryChanged).get(0);
        // Calling onReceive directly, with no looper time between the two calls, leaves the first
        // update's animations running when the second starts.
        receiver.onReceive(activity, battery(30, 100));
        receiver.onReceive(activity, battery(60, 100));
        assertEquals(3, ValueAnimator.getCurrentAnimationsCount());
        // Runs the full teardown in order, which is where the activity unregisters its receiver.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(batteryChanged).size());
        // The two animations left match the two level animations, which closing does not end.
        assertEquals(2, ValueAnimator.getCurrentAnimationsCount());
    }
}
