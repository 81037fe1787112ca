/*
 * Shows a battery status screen that can appear over the lock screen, driven by a battery-changed
 * broadcast receiver registered in onCreate. Each broadcast reads the intent extras, computes a
 * percentage, fills the text views and calls setBackground. setBackground picks gradient colours
 * by level band and replaces the running WaveHelper. WaveHelper reads the activity's waveHeight
 * and minWaveHeight, so setWaveHeight must run before each helper is built, and each helper moves
 * the water from the previous level to the new one. Taps on the wave or the item holder show an
 * interstitial ad once it has loaded, and onDestroy unregisters the receiver and ends the
 * animators.
 */
package com.dalmelio.battery;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelio.battery.util.UtilMethods;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click listener for the wave holder and the item holder registered at the
 * end of onCreate.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private View main_layout, rlWaveHolder, cvItemHolder;
    private TextView tvBatteryInfo = null;
    private TextView tvBatteryPercent;
    private TextView tvBatteryHealth;
    private TextView tvBatteryState;
    private TextView tvTech;
    private TextView tvPlugged;
    private TextView tvTemp;
    private TextView tvVoltage;

    private ImageView ivBatteryState;
    private ImageView ivTech;
    private ImageView ivPlugged;
    private ImageView ivTemp;
    private ImageView ivVoltage;
    private ImageView ivBatteryHealth;

    /**
     * Holds the current top gradient; setBackground reassigns it to one of the battery_ arrays by
     * reference, and keeps its previous value when no level band matches.
     */
    int[] background = {0xFFFDB701, 0xFFFDB701};
    /**
     * Each battery_ array is a start and end ARGB pair, and setBackground uses the same arrays
     * both as wave colours and as background gradients for different bands.
     */
    int[] battery_10 = new int[]{0xFFFF4B1F, 0xFFBF1414};
    int[] battery_20 = new int[]{0xFFFF5252, 0xFFF4511E};
    int[] battery_30 = new int[]{0xFFFF9068, 0xFFFC4A1A};
    int[] battery_50 = new int[]{0xFF4A9DF3, 0xFF6C68F5};
    int[] battery_70 = new int[]{0xFF4A9DF3, 0xFF135AC4};
    int[] battery_90 = new int[]{0xFFC5E1A5, 0xFF1CAF58};
    int[] battery_100 =new int[]{0xFF87D37C, 0xFF1CAF58};

    private long mLastClickTime = 0;

    /**
     * Target water level as a fraction from 0 to 1, set from level / 100 and read by WaveHelper
     * when it builds its animation.
     */
    private float waveHeight;
    private WaveView waveView;
    private WaveHelper mWaveHelper;
    /**
     * Start point of the next water-level animation; it begins at 0, so the first animation rises
     * from empty, and initAnimation moves it to each new target.
     */
    private float minWaveHeight = 0;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyguard dialog window type and these flags let the screen appear above the lock
        // screen, full screen, with the display kept on while it is visible.
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);


        // Ads are initialised before the banner and interstitial requests below are made.
        MobileAds.initialize(this, getString(R.string.App_ID));

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Prepare an interstitial ad
        mInterstitialAd = new InterstitialAd(this);
        // The interstitial is requested once here, and onClick shows it only after it reports
        // loaded.
        mInterstitialAd.setAdUnitId(getString(R.string.Interstitial_Ad_ID));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        main_layout = findViewById(R.id.activity_main_tvTopBackground);
        rlWaveHolder = findViewById(R.id.activity_main_rlWaveHolder);
        cvItemHolder = findViewById(R.id.activity_main_llItemHolder);
        tvBatteryInfo = findViewById(R.id.activity_main_tvDetails);
        tvBatteryPercent = findViewById(R.id.activity_main_tvBatteryPercent);
        tvBatteryHealth = findViewById(R.id.activity_main_tvBatteryHealth);
        tvBatteryState = findViewById(R.id.activity_main_tvBatteryState);
        tvTech = findViewById(R.id.activity_main_tvTech);
        tvPlugged = findViewById(R.id.activity_main_tvPlugged);
        tvTemp = findViewById(R.id.activity_main_tvBatteryTemp);
        tvVoltage = findViewById(R.id.activity_main_tvVoltage);

        ivBatteryState = findViewById(R.id.activity_main_ivBatteryState);
        ivTech = findViewById(R.id.activity_main_ivTech);
        ivPlugged = findViewById(R.id.activity_main_ivPlugged);
        ivTemp = findViewById(R.id.activity_main_ivBatteryTemp);
        ivVoltage = findViewById(R.id.activity_main_ivVoltage);
        ivBatteryHealth = findViewById(R.id.activity_main_ivBatteryHealth);

        ivBatteryHealth.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vector_battery));
        ivTech.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vector_chemistry));
        ivPlugged.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vector_plug));
        ivTemp.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vector_temprature));
        ivVoltage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vector_flash));

        // The circle shape is set before any colour or level is applied from the first battery
        // broadcast.
        waveView = findViewById(R.id.wave);
        waveView.setShapeType(WaveView.ShapeType.CIRCLE);

        setDateTime();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once and the views fill without waiting for a change.
        registerBatteryLevelReceiver();
        rlWaveHolder.setOnClickListener(this);
        cvItemHolder.setOnClickListener(this);
    }

    /**
     * The pattern gives abbreviated weekday, day number and full month name; Locale.US keeps the
     * names in English whatever the device locale, and the receiver calls this again on every
     * broadcast so the date stays current.
     */
    private void setDateTime() {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("E d MMMM", Locale.US);
        TextView tvDate = findViewById(R.id.activity_main_tvDate);
        tvDate.setText(dateFormat.format(date));
    }

    /**
     * Picks wave and background colours by band: for level 60 the 51 to 84 band gives wave
     * battery_70 and background battery_30, and waveHeight becomes 0.6. A negative level falls
     * into the band for 9 and below.
     */
    private void setBackground(int battery_level) {
        tvBatteryPercent.setText(String.valueOf(battery_level));
        // This grey pair is used only when no band matches, which happens for levels above 100.
        int[] wave_color = new int[]{0xFF616261, 0xFF131313};

        if (battery_level <= 100 && battery_level >= 96) {
            wave_color = battery_100;
            background = battery_20;
        } else if (battery_level >= 85 && battery_level <=95) {
            wave_color = battery_90;
            background = battery_20;
        } else if (battery_level >= 51 && battery_level <=84) {
            wave_color = battery_70;
            background = battery_30;
        } else if (battery_level >= 31 && battery_level <=50) {
            wave_color = battery_50;
            background = battery_20;
        } else if (battery_level >= 21 && battery_level <=30) {
            wave_color = battery_30;
            background = battery_70;
        } else if (battery_level >= 10 && battery_level <=20) {
            wave_color = battery_20;
            background = battery_70;
        } else if (battery_level <=9) {
            wave_color = battery_10;
            background = battery_100;
        }

        // The gradient runs top to bottom from background[0] to background[1].
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                background);
        bg.setCornerRadius(0f);
        main_layout.setBackground(bg);
        // Must precede the new WaveHelper, because its constructor reads getWaveHeight as the
        // animation's target.
        setWaveHeight((float) battery_level / 100);
        waveView.setWaveColor(wave_color[0], wave_color[1]);
        // The last helper's endless animators would otherwise keep running beside the new ones.
        if (mWaveHelper != null) {
            mWaveHelper.cancel();
        }
        // A fresh helper is built on every update so its water animation runs from the last level
        // to this one.
        mWaveHelper = new WaveHelper(waveView);
        mWaveHelper.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity directly; the method returns false for every key, so the event
        // is reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_HOME)
            Log.i("Home Button", "Clicked");
        if (keyCode == KeyEvent.KEYCODE_BACK)
            finish();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the receiver, like the wave's animators, does not
        // outlive the activity.
        unregisterReceiver(battery_receiver);
        if (mWaveHelper != null) {
            mWaveHelper.cancel();
        }
    }

    /**
     * Receives every battery change for as long as the activity is registered and rebuilds both
     * the summary text and the individual views from the extras.
     */
    private BroadcastReceiver battery_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
                              Intent intent) {

            boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Level and scale default to -1 so that a missing extra fails the range check below
            // instead of dividing by zero.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // Stays 0 when the level or scale extra is missing or invalid, which drains the wave
            // to empty.
            int level = 0;

            if (present == true) {
                String info;
                if (rawlevel >= 0 && scale > 0) {
                    // Integer percentage, truncated: rawlevel 37 with scale 40 gives 3700 / 40 =
                    // 92.
                    level = (rawlevel * 100) / scale;
                }

                info = " Battery Level: " + level + "%\n";
                info += " Technology: " + technology + "\n";
                info += " Plugged: " + UtilMethods.getPlugTypeString(plugged) + "\n";
                // getHealthString and getStatusString also set the health and state views and tint
                // their icons, so building this string is what updates those views.
                info += " Health: " + getHealthString(health) + "\n";
                info += " Status: " + getStatusString(status) + "\n";
                info += " Voltage: " + (voltage) + " mV\n";
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius; integer division truncates,
                // so 287 shows as 28.
                info += " Temperature: " + temperature / 10 + "°C";

                tvTech.setText(" Tech: " + (technology));
                tvPlugged.setText(" Plugged: " + UtilMethods.getPlugTypeString(plugged));
                tvTemp.setText(" Temp: " + temperature / 10 + "°C");
                tvVoltage.setText(" Voltage: " + (voltage) + " mV");

                setBackground(level);
                setBatteryLevelText(info);
            } else {
                // Without a battery only the summary text changes; the wave, colours and other
                // views keep their earlier values.
                setBatteryLevelText("Battery not present!!!");
            }

            setDateTime();
        }
    };

    /**
     * Maps the health constant to a label and tints the health icon; any other value, such as cold
     * or unknown, leaves the label "Unknown" and the icon tint from an earlier call.
     */
    private String getHealthString(int health) {
        String healthString = "Unknown";

        switch (health) {
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthString = "Dead";
                ivBatteryHealth.setColorFilter(0xFF292929, PorterDuff.Mode.SRC_IN);
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthString = "Good";
                ivBatteryHealth.setColorFilter(0xFF1CAF58, PorterDuff.Mode.SRC_IN);
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthString = "Over Heat";
                ivBatteryHealth.setColorFilter(0xFFF22613, PorterDuff.Mode.SRC_IN);
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthString = "Over Voltage";
                ivBatteryHealth.setColorFilter(0xFFE87E04, PorterDuff.Mode.SRC_IN);
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthString = "Failure";
                ivBatteryHealth.setColorFilter(0xFFA1887F, PorterDuff.Mode.SRC_IN);
                break;
            default:
                break;
        }

        tvBatteryHealth.setText("Health: " + healthString);
        return healthString;
    }

    /**
     * Same pattern as getHealthString for the state icon; charging and full share the same yellow
     * tint, and unlisted values leave the label "Unknown" with the tint unchanged.
     */
    private String getStatusString(int status) {
        String statusString = "Unknown";

        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                statusString = "Charging";
                ivBatteryState.setColorFilter(0xFFFFEA00, PorterDuff.Mode.SRC_IN);
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                statusString = "Discharging";
                ivBatteryState.setColorFilter(0xFFE57373, PorterDuff.Mode.SRC_IN);
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                statusString = "Full";
                ivBatteryState.setColorFilter(0xFFFFEA00, PorterDuff.Mode.SRC_IN);
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                statusString = "Not Charging";
                ivBatteryState.setColorFilter(0xFF1976D2, PorterDuff.Mode.SRC_IN);
                break;
            default:
                break;
        }
        tvBatteryState.setText(statusString);
        return statusString;
    }

    private void setBatteryLevelText(String text) {
        tvBatteryInfo.setText(text);
    }

    /**
     * Registered once from onCreate and unregistered in onDestroy.
     */
    private void registerBatteryLevelReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(battery_receiver, filter);
    }

    @Override
    public void onClick(View v) {
        // Both views do the same thing: show the interstitial only if it has finished loading,
        // otherwise the tap does nothing.
        switch (v.getId()) {

            case R.id.activity_main_rlWaveHolder: {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
            break;
            case R.id.activity_main_llItemHolder: {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
            break;
        }
    }

    /**
     * A non-static inner class, so its animation setup reads and updates the enclosing activity's
     * waveHeight and minWaveHeight.
     */
    public class WaveHelper {
        private WaveView mWaveView;
        private AnimatorSet mAnimatorSet;

        public WaveHelper(WaveView waveView) {
            mWaveView = waveView;
            initAnimation();
        }

        /**
         * Starts only the looping shift and amplitude set; the water-level animator was already
         * started during construction.
         */
        public void start() {
            mWaveView.setShowWave(true);
            if (mAnimatorSet != null) {
                mAnimatorSet.start();
            }
        }

        private void initAnimation() {
            List<Animator> animators = new ArrayList<>();

            // horizontal animation.
            // wave waves infinitely.
            ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(
                    mWaveView, "waveShiftRatio", 0f, 1f);
            waveShiftAnim.setRepeatCount(ObjectAnimator.INFINITE);
            waveShiftAnim.setDuration(1000);
            waveShiftAnim.setInterpolator(new LinearInterpolator());
            animators.add(waveShiftAnim);

            // vertical animation.
            // water level moves from the previous level to the current one, started on its own
            ObjectAnimator waterLevelAnim = ObjectAnimator.ofFloat(
                    mWaveView, "waterLevelRatio", minWaveHeight, MainActivity.this.getWaveHeight());

            Log.e("LOH", String.valueOf(MainActivity.this.getWaveHeight()));
            waterLevelAnim.setDuration(5000);
            waterLevelAnim.setInterpolator(new DecelerateInterpolator());
            waterLevelAnim.start();

            // Records this target as the next helper's start: going from 0.6 to 0.58 makes the
            // next animation run from 0.6 down to 0.58.
            minWaveHeight = MainActivity.this.getWaveHeight();

            // amplitude animation.
            // wave grows big then grows small, repeatedly
            ObjectAnimator amplitudeAnim = ObjectAnimator.ofFloat(
                    mWaveView, "amplitudeRatio", 0.0001f, 0.07f);
            amplitudeAnim.setRepeatCount(ObjectAnimator.INFINITE);
            amplitudeAnim.setRepeatMode(ObjectAnimator.REVERSE);
            amplitudeAnim.setDuration(5000);
            amplitudeAnim.setInterpolator(new LinearInterpolator());
            animators.add(amplitudeAnim);

            // The set holds only the two endless animators so that start and cancel drive them
            // together.
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(animators);
        }

        /**
         * Ends the shift and amplitude animators so a replaced or destroyed helper stops updating
         * the shared WaveView.
         */
        public void cancel() {
            if (mAnimatorSet != null) {
                mAnimatorSet.end();
            }
        }
    }

    public float getWaveHeight() {
        return waveHeight;
    }

    /**
     * Only stores the target; the view moves when the next WaveHelper builds its animation from
     * this value.
     */
    public void setWaveHeight(float waveHeight) {
        this.waveHeight = waveHeight;
    }

}
