/*
 * Runs a swing-to-shoot game on a connected device: the accelerometer turns a swing of the phone
 * into a move command, and an IR report from the device ends the round. The Start button toggles
 * between startPlay and stopPlay. These pair the device-side round (gameStart/start and
 * gameStop/stop, guarded by isRun) with sensor listening (motionStart/motionStop). Each shot
 * clears canCatapult and shootEnd and stops listening, then a delayed mStopCatapult re-arms both
 * and registers the listener again, so only one shot is pending at a time. Score, LED scene and
 * music change alongside each step through mMsgHandle.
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
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilaria.angelo.vortex.R;
import com.prilaria.angelo.vortex.VortexHelper.Helper.RoleHelper;

import java.util.List;
import java.util.Random;

public class GolfController extends CoordinationController {

    private static final String TAG = GolfController.class.getSimpleName();

    private RelativeLayout mGolfAll;
    ImageView mHelp;
    ImageView mHelpDetailClose;
    RelativeLayout mHelpDetail;
    /**
     * Darkens a pressed button: the matrix keeps each channel and subtracts 100 from red, green
     * and blue, leaving alpha unchanged. The touch handlers set it on ACTION_DOWN and clear it on
     * ACTION_UP.
     */
    ColorMatrixColorFilter mColorMatrixColorFilter = new ColorMatrixColorFilter(new float[] {
                    1, 0, 0, 0, -100,
                    0, 1, 0, 0, -100,
                    0, 0, 1, 0, -100,
                    0, 0, 0, 1, 0
            });

    RelativeLayout mHelpConnect;
    ImageView mHelpConnectClose;

    Handler mHandler;
    Runnable mStopCatapult;
    Runnable intoTime;

    Sensor accelerometerSensor;
    SensorManager sensorManager;
    /**
     * Set once in onCreate; when false, motionStart, motionStop and didQuit skip the sensor calls,
     * so a round can run but no swing is ever detected.
     */
    boolean accelerometerPresent;

    private ImageView mReturn;
    private ImageView mStart;
    boolean isStarted = false;

    TextView mScore;

    /**
     * Gate read by the accelerometer listener: true only while a swing is awaited. startPlay and
     * didShootEnd set it; a detected swing and stopPlay clear it.
     */
    boolean shootEnd;

    RoleHelper mRole;
    RoleHelper.Role role;
    /**
     * Peak detector for swings. power is the acceleration magnitude divided by 10, so a phone at
     * rest reads about 0.98. While readings rise, lastPower follows them; the first falling
     * reading after a peak above 3 counts as a swing.
     */
    private SensorEventListener accelerometerListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override

        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                double power;

                power = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values
                        [2]) / 10.0;

                // A swing is detected when the acceleration peak has passed
                if (power < lastPower && lastPower > 3)
                {
                    if (shootEnd)
                    {
                        Log.i(TAG, "onSensorChanged: power:"+power);
                        // Maps the peak to a strength between 0.15 and 1.0. A peak of 4 gives 0.6
                        // - 0.3 = 0.3, and any peak of 10 or more is capped at 1.3 - 0.3 = 1.0.
                        shooting(Math.min(1.3, lastPower * 0.15) - 0.3);
                        shootEnd = false;
                        // Listening stays off until stopCatapult calls didShootEnd, so the shake
                        // after a swing cannot fire a second shot.
                        motionStop();
                    }

                    // Reset whether or not a shot was taken, so the next reading starts a fresh
                    // peak.
                    lastPower = 0;

                }
                else {
                    lastPower = power;
                }
            }
        }
    };
    /**
     * Scene keys for setLed; each picks an LED and face combination built from the current role.
     */
    enum ActionName
    {
        sel,
        att,
        spe,
        die,
        bac,
        cra,
        win,
        stb,
    }
    int score = 0;
    boolean isRun = false;
    /**
     * Passed to setIR each time a round starts.
     */
    int irThreshold = 100;
    /**
     * Lets shooting act. Each shot, intoHole and stop clear it; start and stopCatapult set it
     * again, the latter only while isRun holds.
     */
    boolean canCatapult = false;
    int musicVolume = 20;
    double lastPower;
    /**
     * Records which arcDicMove branch ran last: 1 for the first, 2 for the second.
     */
    int lOrR = 1;
    int speedMax = 80;
    int speedMin = 45;
    /**
     * Speed used by arcDicMove; stays 0 until reset picks speedMin or speedMax.
     */
    int currentSpeed = 0;

    /**
     * Safe to call with no round running, because gameStop only calls stop while isRun holds.
     */
    void stopPlay()
    {
        gameStop();
        motionStop();
        shootEnd = false;
        mStart.setImageResource(R.drawable.golf_start_3x);
        isStarted = false;
    }

    void startPlay()
    {
        gameStart();
        motionStart();
        shootEnd = true;
    }

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onDisconnected() {

        // A lost connection ends play, so the button and the sensor go back to their idle state.
        stopPlay();
    }

    @Override
    protected void onService() {

        // Once the service is available, reset picks the speed from the novice-mode setting and
        // shows standby LEDs.
        reset();

    }

    @Override
    protected void onReceivedIR(byte theByte) {
        // theByte is signed, so only 1 to 127 count; 0 and bytes with the top bit set, read as
        // negative, are ignored.
        if (theByte > 0) {
            intoHole();
        }
    }

    @Override
    protected void onReceivedSwitch(byte theByte) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        delegateContext = this;
        setContentView(R.layout.golf_view);
        mHelpDetail = (RelativeLayout) findViewById(R.id.golfHelpDetail);

        mHelpDetailClose = (ImageView) findViewById(R.id.golfHelpDetailClose);
        mHelpDetailClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    ((ImageView)v).clearColorFilter();
                    mHelpDetail.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });
        mHelp = (ImageView) findViewById(R.id.golfHelp);
        mHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    ((ImageView)v).clearColorFilter();
                    mHelpDetail.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        mHelpConnect = (RelativeLayout)findViewById(R.id.golfHelpConnect);
        mHelpConnectClose = (ImageView)findViewById(R.id.golfHelpConnectClose);
        mHelpConnectClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    ((ImageView)v).clearColorFilter();
                    mHelpConnect.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });


        // Created in onCreate, so it posts the delayed mStopCatapult and intoTime callbacks to the
        // thread that runs onCreate.
        mHandler = new Handler();
        mStopCatapult = new Runnable() {
            @Override
            public void run() {
                stopCatapult();
            }
        };

        intoTime = new Runnable() {
            @Override
            public void run() {
                stopInto();
            }
        };
        mScore = (TextView)findViewById(R.id.golfSore);

        mGolfAll = (RelativeLayout) findViewById(R.id.drivingAll);
        mRole = new RoleHelper(this);

        // role supplies the colours, eye settings and music that setLed and the music calls read.
        role = mRole.readLastRole(mRole.get_currentRole());
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // The first accelerometer found is used; with none, the screen still works but no swing is
        // detected.
        if (sensors.size() > 0) {
            accelerometerPresent = true;
            accelerometerSensor = sensors.get(0);

            String strSensor = "Name: " + accelerometerSensor.getName() +
                    "\nVersion: " + String.valueOf(accelerometerSensor.getVersion()) +
                    "\nVendor: " + accelerometerSensor.getVendor() +
                    "\nType: " + String.valueOf(accelerometerSensor.getType()) +
                    "\nMax: " + String.valueOf(accelerometerSensor.getMaximumRange()) +
                    "\nResolution: " + String.valueOf(accelerometerSensor.getResolution()) +
                    "\nPower: " + String.valueOf(accelerometerSensor.getPower()) +
                    "\nClass: " + accelerometerSensor.getClass().toString();
            Log.i(TAG, "onCreate: Sensor:"+strSensor);
        } else {
            accelerometerPresent = false;
        }

        mReturn = (ImageView) findViewById(R.id.golfReturn);
        mReturn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    ((ImageView)v).clearColorFilter();
                    Intent intent = new Intent(GolfController.this, HomeViewController.class);
                    startActivity(intent);
                    finish();
                    setFinishOnChangeView();


                }
                return true;
            }
        });
        mStart = (ImageView) findViewById(R.id.golfStart);
        mStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no connection, every touch, ACTION_DOWN included, only shows the
                // connect-help overlay and is consumed without darkening.
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    ((ImageView)v).clearColorFilter();
                    if (isConnected())
                    {
                        // Toggles between startPlay and stopPlay and swaps the button image to
                        // match isStarted.
                        if(isStarted)
                        {
                            stopPlay();
                            mStart.setImageResource(R.drawable.golf_start_3x);
                            isStarted = false;
                        }
                        else
                        {
                            startPlay();
                            mStart.setImageResource(R.drawable.golf_stop_3x);
                            isStarted = true;

                        }
                    }

                }
                return true;
            }
        });







    }
    void updateScore(int score)
    {
        mScore.setText(String.valueOf(score));

    }
    /**
     * Reached from intoHole. With isStarted true, as it is during a started round, this goes
     * through stopPlay and resets the button; if play had not been started, it starts play
     * instead.
     */
    void didWin()
    {
        if(isStarted)
        {
            stopPlay();
            mStart.setImageResource(R.drawable.golf_start_3x);
            isStarted = false;
        }
        else
        {
            startPlay();
            mStart.setImageResource(R.drawable.golf_stop_3x);
            isStarted = true;

        }
    }
    /**
     * Called from stopCatapult once a shot's delay ends, so the next swing is read.
     */
    void didShootEnd()
    {
        shootEnd = true;
        motionStart();
    }
    void motionStart()
    {
        if (accelerometerPresent)
        {
            sensorManager.registerListener (accelerometerListener,accelerometerSensor,
                    SensorManager.SENSOR_DELAY_GAME);
        }

    }
    void motionStop()
    {
        if (accelerometerPresent)
        {
            sensorManager.unregisterListener(accelerometerListener);
        }

    }

    @Override
    protected void onResume() {

        Log.i(TAG, "onResume: ");
        super.onResume();

    }

    @Override
    protected void onPause() {

        Log.i(TAG, "onPause: ");
        super.onPause();
    }

    /**
     * Content shows only in landscape; in portrait the root layout is hidden instead of laid out
     * again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mGolfAll.setVisibility(View.INVISIBLE);
        }
        else  if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            mGolfAll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {

        Log.i(TAG, "onStop: ");
        super.onStop();
        // didQuit stops the sensor and sends stop, standby and reporting-off commands whenever the
        // screen leaves view.
        didQuit();
    }

    @Override
    protected void onDestroy() {

        Log.i(TAG, "onDestroy: ");
        super.onDestroy();
        mHandler.removeCallbacks(mStopCatapult);
    }

    /**
     * att, bac and stb send all three role colours; spe and cra send 0 for skirtColor; die sends 0
     * for all but VColor and for the brightness argument. sel sends nothing and win changes only
     * the face.
     */
    void setLed(ActionName action) {
        switch (action) {
            case sel:
                break;
            case att:
                mMsgHandle.setLedAll_V(role.topColor, role.skirtColor, role.VColor, mMsgHandle.mBr);
                mMsgHandle.setFace(14, 0);


                break;
            case spe:
                mMsgHandle.setLedAll_V(role.topColor, 0, role.VColor, mMsgHandle.mBr);
                mMsgHandle.setFace(14, 0);
                break;
            case die:
                mMsgHandle.setLedAll_V(0, 0, role.VColor, 0);
                mMsgHandle.setFace(role.eyeNumber, 0);
                break;
            case bac:
                mMsgHandle.setLedAll_V(role.topColor, role.skirtColor, role.VColor, mMsgHandle.mBr);
                mMsgHandle.setFace(role.eyeNumber, role.eyeColor);
                break;
            case cra:
                mMsgHandle.setLedAll_V(role.topColor, 0, role.VColor, mMsgHandle.mBr);
                mMsgHandle.setFace(role.eyeNumber, 0);
                break;
            case win:
                mMsgHandle.setFace(6, 0);

                break;
            case stb:
                mMsgHandle.setLedAll_V(role.topColor, role.skirtColor, role.VColor, mMsgHandle.mBr);
                mMsgHandle.setFace(role.eyeNumber, role.eyeColor);
                break;
        }
    }

    /**
     * Picks one of two moves at random by setting the 0x80 bit on either the first or the second
     * speed argument. With currentSpeed 45 the arguments are 173 and 45, or 45 and 173.
     */
    void arcDicMove() {
        Random rand = new Random();
        mMsgHandle.setPID(0);
        int arc = rand.nextInt(2);
        switch (arc) {
            case 0:
                mMsgHandle.setMove(0x80 | currentSpeed, 0 | currentSpeed, 0);
                lOrR = 1;
                break;

            case 1:
                mMsgHandle.setMove(0 | currentSpeed, 0x80 | currentSpeed, 0);
                lOrR = 2;
                break;
        }
    }

    /**
     * Begins a round: clears the score, starts a random arcDicMove, background music and bac LEDs,
     * then sends setAutoIR(1) and setIR(irThreshold) ahead of the IR reports that end the round.
     * Dropping a pending intoTime keeps an earlier round's standby switch from overwriting the bac
     * LEDs.
     */
    void start() {
        isRun = true;
        canCatapult = true;
        score = 0;
        updateScore(score);

        arcDicMove();

        mMsgHandle.setMusicVolume(musicVolume);
        mMsgHandle.startMusic(role.bacMusic(), 1);

        setLed(ActionName.bac);
        mMsgHandle.setAutoIR(1);
        mMsgHandle.setIR(irThreshold);

        mHandler.removeCallbacks(intoTime);

    }
    /**
     * Removing mStopCatapult first keeps a pending shot delay from running after the round has
     * ended.
     */
    void stop() {
        canCatapult = false;
        mHandler.removeCallbacks(mStopCatapult);
        mMsgHandle.setPID(0);
        mMsgHandle.setMove(0,0,0);
        mMsgHandle.stopMusic();
        isRun = false;
        setLed(ActionName.stb);
        mMsgHandle.stopMusic();
        mMsgHandle.setAutoIR(0);

        mHandler.removeCallbacks(intoTime);

    }
    /**
     * Only the first IR report in a round acts, because isRun is cleared here. Movement stops, the
     * win music plays and die LEDs show for 1500 ms until intoTime switches to standby, then
     * didWin resets the play button.
     */
    void intoHole()
    {

        if (isRun) {
            canCatapult = false;
            mMsgHandle.setMove(0, 0, 0);
            mMsgHandle.setAutoIR(0);
            mMsgHandle.startMusic(role.winMusic(), 0);
            isRun = false;
            mHandler.removeCallbacks(intoTime);
            // Removing before posting leaves exactly one intoTime pending.
            mHandler.postDelayed(intoTime,1500);
            setLed(ActionName.die);
            mHandler.removeCallbacks(mStopCatapult);
            didWin();
        }
    }
    void stopInto()
    {
        setLed(ActionName.stb);
        mHandler.removeCallbacks(intoTime);

    }
    /**
     * Runs when a shot's delay ends. If the round is still on, it re-arms canCatapult, starts a
     * new random move with music and bac LEDs, and calls didShootEnd so the next swing is read.
     */
    void stopCatapult()
    {

        if(isRun)
        {
            canCatapult = true;
            arcDicMove();

            mMsgHandle.startMusic(role.bacMusic(), 1);
            setLed(ActionName.bac);
            mHandler.removeCallbacks(mStopCatapult);
            didShootEnd();
        }
    }
    /**
     * Sends three stop moves, setPID(1), then two moves, the last carrying time. time = power ×
     * 150, truncated: 0.3 gives 45 and 1.0 gives 150. shooting multiplies the result by 20 to get
     * its delay in ms.
     */
    int setMove(double power)
    {
        int time = (int)(power * 150);
        for (int i = 0; i < 3 ; i++) {
            mMsgHandle.setMove(0,0,0);
        }
        mMsgHandle.setPID(1);
        mMsgHandle.setMove(0XFF,0XFF,0);
        mMsgHandle.setMove(0x9E,0x9E,time);

            return time;
    }

    /**
     * Speed comes from novice mode: 45 when it is on, 80 otherwise.
     */
    void reset()
    {
        isRun = false;
        score = 0;
        updateScore(score);
        if(mRole.get_noviceMode())
        {
            currentSpeed = speedMin;


        }
        else {
            currentSpeed = speedMax;

        }
        setLed(ActionName.stb);


    }
    void didQuit()
    {
        if (accelerometerPresent)
        {
            sensorManager.unregisterListener(accelerometerListener);
        }
        setLed(ActionName.stb);
        mMsgHandle.stopMusic();
        mMsgHandle.setMove(0,0,0);
        mMsgHandle.setPID(0);
        mMsgHandle.setAutoIR(0);
        mMsgHandle.setAutoSwitch(0);
    }
    void gameStart()
    {
        if(!isRun)
        {
            start();
        }
    }
    /**
     * Calling it twice is harmless, because stop runs only while isRun holds.
     */
    void gameStop()
    {
        mHandler.removeCallbacks(mStopCatapult);

        if(isRun)
        {
            stop();
        }
    }
    /**
     * canCatapult is cleared on the first accepted shot and set again only in stopCatapult. Each
     * accepted shot adds 1 to the score.
     */
    void shooting(double power)
    {
        // isRun means a round is active and canCatapult that no shot is pending. Power 0.3 gives
        // setMove time 45, so mStopCatapult runs after 900 ms; power 1.0 waits 3000 ms.
        if (isRun && canCatapult) {
            canCatapult = false;
            int length = setMove(power) *20;

            setLed(ActionName.att);
            mMsgHandle.startMusic(role.attMusic(), 1);
            score ++;
            updateScore(score);
            mHandler.postDelayed(mStopCatapult,length);
        }
    }
}
