/*
 * Turns phone shakes into robot dances. Pressing start while connected registers an accelerometer
 * listener. For each sample the listener computes the acceleration magnitude, detects a peak above
 * a threshold, sends one random dance, and then stays quiet until the motion settles. stopPlay
 * unregisters the listener and halts the robot; it runs on stop, on disconnect, and when the
 * button toggles off. onService pushes the stored role's LEDs, face and volume to the robot
 * through reset.
 */
package com.prilaria.angelo.vortex.Controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ColorMatrixColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilaria.angelo.vortex.R;
import com.prilaria.angelo.vortex.VortexHelper.Helper.RoleHelper;

import java.util.List;
import java.util.Random;

/**
 * Shake screen. While started, each shake of the phone, read from the accelerometer, makes the
 * robot play one of its four dances.
 */
public class ShakingViewController extends CoordinationController {
    private static final String TAG = ShakingViewController.class.getSimpleName();

    private RelativeLayout mShakingAll;
    RelativeLayout mHelpConnect;
    ImageView mHelpConnectClose;
    private ImageView mReturn;
    private ImageView mStart;
    /**
     * Chooses whether the next release of the start button calls startPlay or stopPlay, and
     * follows which image the button shows.
     */
    boolean isStarted = false;
    SensorManager sensorManager;
    /**
     * False when the device has no accelerometer. Start and stop still toggle, but no shake is
     * ever detected.
     */
    boolean accelerometerPresent;
    Sensor accelerometerSensor;
    RoleHelper mRole;
    RoleHelper.Role role;
    /**
     * Volume sent to the robot on each reset.
     */
    int musicVolume = 20;
    /**
     * Magnitude of the previous sample, or -1 from a detected peak until the magnitude falls back
     * to 3 or below, so that one shake makes one dance.
     */
    double lastPower;

    /**
     * Pressed-state tint, which subtracts 100 from R, G and B and leaves alpha unchanged.
     */
    ColorMatrixColorFilter mColorMatrixColorFilter = new ColorMatrixColorFilter(new float[]{
            1, 0, 0, 0, -100,
            0, 1, 0, 0, -100,
            0, 0, 1, 0, -100,
            0, 0, 0, 1, 0
    });

    /**
     * A shake is the same peak as a golf swing: the magnitude in m/s² over 10 has risen above 3
     * and the next sample is lower.
     */
    private SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only accelerometer events are used; the listener is registered for nothing else.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                double power = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]
                        + event.values[2] * event.values[2]) / 10.0;
                // Example: samples 1.0, 3.5, 3.2. At 3.5 the else branch stores 3.5. At 3.2 the
                // value falls from above 3, so a dance starts and lastPower becomes -1. A later
                // 3.4 matches neither branch and keeps -1. A sample of 2.9 stores 2.9 and re-arms
                // detection.
                if (power < lastPower && lastPower > 3) {
                    // Dances are numbered 1 to 4.
                    mMsgHandle.startDance(new Random().nextInt(4) + 1);
                    lastPower = -1;
                } else if (lastPower >= 0 || power <= 3) {
                    lastPower = power;
                }
            }
        }
    };

    @Override
    protected void onConnected() {
    }

    @Override
    protected void onDisconnected() {
        // Losing the link also ends play, so the listener stops and the button returns to start.
        stopPlay();
    }

    @Override
    protected void onService() {
        // Reapplies the current role to the robot whenever the base class reports the service.
        reset();
    }

    @Override
    protected void onReceivedIR(byte theByte) {
    }

    @Override
    protected void onReceivedSwitch(byte theByte) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        delegateContext = this;
        setContentView(R.layout.shaking_view);

        mHelpConnect = (RelativeLayout) findViewById(R.id.shakingHelpConnect);
        mHelpConnectClose = (ImageView) findViewById(R.id.shakingHelpConnectClose);
        mHelpConnectClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    mHelpConnect.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });

        mRole = new RoleHelper(this);
        // Loads the role saved for the helper's current role; reset uses its colours and face.
        role = mRole.readLastRole(mRole.get_currentRole());
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // The first accelerometer in the list is the one used.
        accelerometerPresent = sensors.size() > 0;
        if (accelerometerPresent) {
            accelerometerSensor = sensors.get(0);
        }

        mReturn = (ImageView) findViewById(R.id.shakingReturn);
        mReturn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    Intent intent = new Intent(ShakingViewController.this, HomeViewController.class);
                    startActivity(intent);
                    finish();
                    setFinishOnChangeView();
                }
                return true;
            }
        });

        mStart = (ImageView) findViewById(R.id.shakingStart);
        mStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without a connection any touch opens the connect help and the toggle is skipped.
                if (!isConnected()) {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isStarted) {
                        stopPlay();
                    } else {
                        startPlay();
                    }
                }
                return true;
            }
        });
        mShakingAll = (RelativeLayout) findViewById(R.id.shakingAll);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mShakingAll.setVisibility(View.INVISIBLE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mShakingAll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop: ");
        super.onStop();
        // Leaving the screen unregisters the sensor and halts the robot, so dances stop when the
        // screen is gone.
        stopPlay();
    }

    void startPlay() {
        // Clears any -1 or stale peak left from an earlier run. With 0 the first sample only
        // stores its magnitude and cannot start a dance.
        lastPower = 0;
        if (accelerometerPresent) {
            // SENSOR_DELAY_GAME gives a sample rate fast enough to catch the short peak of a
            // shake.
            sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        mStart.setImageResource(R.drawable.shaking_stop_3x);
        isStarted = true;
    }

    /**
     * Unregisters the sensor and halts the robot: music off, no move, PID 0.
     */
    void stopPlay() {
        if (accelerometerPresent) {
            sensorManager.unregisterListener(accelerometerListener);
        }
        // Runs whether or not play was started, because onStop and onDisconnected call it in any
        // state.
        mMsgHandle.stopMusic();
        mMsgHandle.setMove(0, 0, 0);
        mMsgHandle.setPID(0);
        mStart.setImageResource(R.drawable.shaking_start_3x);
        isStarted = false;
    }

    /**
     * Shows the current role on the robot: its LEDs, face and the volume.
     */
    void reset() {
        // The role's three LED colours go out with mMsgHandle's current mBr.
        mMsgHandle.setLedAll_V(role.topColor, role.skirtColor, role.VColor, mMsgHandle.mBr);
        mMsgHandle.setFace(role.eyeNumber, role.eyeColor);
        mMsgHandle.setMusicVolume(musicVolume);
    }
}
