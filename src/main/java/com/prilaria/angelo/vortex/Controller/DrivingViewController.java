/*
 * Drives a robot by tilting the phone. After Start is pressed, each orientation-sensor reading is
 * reduced to one of five car actions. Each change of action becomes a move command sent through
 * the inherited mMsgHandle. The screen also draws a hue bar when the window first gains focus: a
 * drag on it picks a hue that is sent to the LEDs and face on release, and four music buttons and
 * switch input play tunes. Two fields keep commands from repeating: currentAction filters sensor
 * readings and currentState filters move commands. reset applies the role's colours and a speed on
 * service, and didQuit halts everything on stop.
 */
package com.prilaria.angelo.vortex.Controller;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prilaria.angelo.vortex.R;
import com.prilaria.angelo.vortex.VortexHelper.Helper.RoleHelper;

import java.util.List;
import java.util.Random;

public class DrivingViewController extends CoordinationController
{
    private static final String TAG = DrivingViewController.class.getSimpleName();

    RelativeLayout mHelpDetail;
    ImageView mHelpDetailClose;
    ImageView mHelp;
    ImageView mColorCover;
    ImageView mColor;
    RelativeLayout mColorAllBG;
    /**
     * Stays zero until onWindowFocusChanged first reads the measured bar, so a zero value means
     * the hue bitmap has not been built yet.
     */
    int mColorBarWidth;
    int mColorBarHeight;
    int mColorPointerWidth;
    int mColorPointerHeight;
    /**
     * Pointer position captured once, at first focus; the hue mapping uses it as the left edge of
     * the bar, even after layout() has moved the pointer.
     */
    int mColorPointerX;
    int mColorPointerY;
    Bitmap mBitmap;
    Canvas mCanvas;
    /**
     * Last hue picked on the bar, 0 to 360; it is sent to the device only on ACTION_UP.
     */
    int degree;
    private ImageView mColorPointer;
    private ImageView mColorBar;

    private LinearLayout mColorAll;
    RelativeLayout mHelpConnect;
    ImageView mHelpConnectClose;
    private ImageView mReturn;
    private ImageView mStart;
    //        Music Linear Layout
    ImageView music1;
    ImageView music2;
    ImageView music3;
    ImageView music4;

    SensorManager sensorManager;
    /**
     * Stays false when the device has no orientation sensor; startPlay and stopPlay then skip
     * registering and unregistering.
     */
    boolean orientationPresent;
    Sensor orientationSensor;


    RoleHelper mRole;
    RoleHelper.Role role;

    /**
     * Tracks the Start/Stop button state; stopPlay also clears it, so a disconnect resets the
     * button.
     */
    boolean isStarted = false;

    /**
     * Registered only between startPlay and stopPlay, at SENSOR_DELAY_UI rate.
     */
    private SensorEventListener orientationListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            CarAction carAction = CarAction.Idle;

            // Orientation values arrive in degrees, so both are negated and converted to radians;
            // values[2] is taken as roll and values[1] as pitch.
            double roll = -event.values[2] * Math.PI / 180;
            double pitch = -event.values[1] * Math.PI / 180;

            Log.i(TAG, "onSensorChanged: roll:" + String.valueOf((int)(roll * 100)) + "pitch:" + String.valueOf((int)(pitch * 100)));
            // 0.4 rad is about 22.9 degrees. Example: values[2]=10 gives roll -0.17, which passes
            // this test; values[1]=-30 gives pitch 0.52, which is at least 0.4, so the action is
            // TurnRight.
            if(roll > -0.4){ //-22度
                if(pitch >= 0.4){ //22度
                    carAction = CarAction.TurnRight;
                }else if(pitch <= -0.4){
                    carAction = CarAction.TurnLeft;
                }else {
                    carAction = CarAction.Forward;
                }
            }else if(roll < -1.2){
                carAction = CarAction.Backward;
            }else {
                // In the middle roll band, -1.2 to -0.4 rad, turns use a finer 0.2 rad (about 11.5
                // degrees) threshold, and a level pitch gives Idle instead of Forward.
                if(pitch >= 0.2){
                    carAction = CarAction.TurnRight;
                }else if(pitch <= -0.2){
                    carAction = CarAction.TurnLeft;
                }else
                    carAction = CarAction.Idle;
                // A pitch of 2 rad or more either way (about 114.6 degrees) overrides any turn in
                // this band with Backward.
                if(pitch >= 2 || pitch <= -2.0){
                    carAction = CarAction.Backward;
                }

            }
            // Commands go out only when the action changes, so a steady tilt reported many times a
            // second sends one command.
            if(currentAction != carAction){
                currentAction = carAction;
                switch (currentAction){
                    case TurnLeft:
                        left();
                        break;
                    case TurnRight:
                        right();
                        break;
                    case Forward:
                        forward();
                        break;
                    case Backward:
                        back();
                        break;
                    case Idle:
                        stop();
                        break;
                }
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    /**
     * Last action derived from the sensor. startPlay resets it to Idle, so the first non-Idle
     * reading after Start always sends a command.
     */
    private CarAction currentAction = CarAction.Idle;

    enum CarAction{
        TurnLeft, TurnRight, Forward,Backward, Idle
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The hue bitmap is built once, the first time the window gains focus with the bar width
        // still zero; it relies on the bar already having a nonzero size then.
        if(mColorBarWidth == 0){
            mColorBarWidth = mColorBar.getWidth();
            mColorBarHeight = mColorBar.getHeight();

            mBitmap = Bitmap.createBitmap(mColorBarWidth, mColorBarHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            Paint myPaint = new Paint();

            float[] myHSV = new float[]{0f, 1f, 1f};
            // Paints 360 strips, one per hue degree at full saturation and value. Example: with a
            // 720 px bar, strip i covers x 2i to 2i+2.
            for (float i = 0; i < 360; i++) {
                myHSV[0] = i;
                myPaint.setColor(Color.HSVToColor(myHSV));
                myPaint.setStrokeWidth(0f);
                mCanvas.drawRect(mColorBarWidth * i / 360f, 0, mColorBarWidth * (i + 1) / 360f, mColorBarHeight, myPaint);
            }
            mColorBar.setImageBitmap(mBitmap);

            mColorPointerWidth = mColorPointer.getWidth();
            mColorPointerHeight = mColorPointer.getHeight();

            // These positions must be read before any drag, because the touch handler moves the
            // pointer with layout() and treats these values as the bar's origin.
            mColorPointerX = (int)mColorPointer.getX();
            mColorPointerY = (int)mColorPointer.getY();
        }
    }


    protected void onConnected()
    {
    }

    /**
     * A lost link stops sensor driving and resets the Start button.
     */
    protected void onDisconnected()
    {
        stopPlay();
    }

    /**
     * reset pushes speed, colours, face and volume to the device each time this callback runs.
     */
    protected void onService()
    {
        reset();
    }

    protected void onReceivedIR(byte theByte)
    {

    }

    protected void onReceivedSwitch(byte theByte)
    {
        // Any positive switch byte plays tune 10 or tune 15; nextInt(2) yields 0 or 1 with equal
        // chance.
        if (theByte > 0) {
            if(new Random().nextInt(2) % 2 == 1){
                mMsgHandle.startMusic(10,0);
            }
            else{
                mMsgHandle.startMusic(15,0);
            }
        }

    }

    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        delegateContext = this;

        setContentView(R.layout.driving_view);
        mHelpDetail = (RelativeLayout) findViewById(R.id.drivingHelpDetail);
        mHelpDetailClose = (ImageView) findViewById(R.id.drivingHelpDetailClose);
        mHelpDetailClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN darkens the button with mColorMatrixColorFilter as press feedback;
                // ACTION_UP restores it and performs the action. Returning true consumes the event
                // so UP is delivered.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    mHelpDetail.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });
        mHelp = (ImageView) findViewById(R.id.drivingHelp);
        mHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    mHelpDetail.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        mColorCover = (ImageView) findViewById(R.id.drivingColorCover);
        mColorCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While not connected, every touch on this control only shows the connect help and
                // is consumed.
                if(!isConnected()){
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Releasing on the colour cover opens the full hue-picker panel.
                    mColorAllBG.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        mColor = (ImageView) findViewById(R.id.drivingColor);

        mColorAllBG = (RelativeLayout) findViewById(R.id.drivingColorAllBG);
        mColorAllBG.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!isConnected()){
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touching the panel's background closes it again.
                    mColorAllBG.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });
        mColorPointer = (ImageView) findViewById(R.id.drivingColorPointer);

        mColorBar = (ImageView) findViewById(R.id.drivingColorBar);

        mColorAll = (LinearLayout) findViewById(R.id.drivingColorAll);
        mColorAll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!isConnected()){
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                // Maps touch x to a hue and moves the pointer with it. Example: pointer X 40, bar
                // width 720, touch x 220 gives degree (220-40)*360/720 = 90, and the pointer's
                // left edge moves to 220. Touches past either end clamp to 0 or 360.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    if(isConnected()){
                        if(event.getX() < mColorPointerX){
                            degree = 0;
                            mColorPointer.layout(mColorPointerX, mColorPointerY, mColorPointerX+mColorPointerWidth, mColorPointerY+mColorPointerHeight);
                        } else if(event.getX() > mColorPointerX + mColorBarWidth){
                            degree = 360;
                            mColorPointer.layout(mColorPointerX+mColorBarWidth, mColorPointerY, mColorPointerX+mColorPointerWidth+mColorBarWidth, mColorPointerY+mColorPointerHeight);
                        } else {
                            degree = (int)((event.getX()-mColorPointerX)*360f/mColorBarWidth);
                            mColorPointer.layout(mColorPointerX+(int)((event.getX()-mColorPointerX)), mColorPointerY, mColorPointerX+mColorPointerWidth+(int)((event.getX()-mColorPointerX)), mColorPointerY+mColorPointerHeight);
                        }
                        // The cover previews the hue during the drag; the robot's colour changes
                        // only on release.
                        mColorCover.setBackgroundColor(Color.HSVToColor(new float[]{degree, 1, 1}));
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(isConnected()){
                        // Sends the last degree reached during the drag.
                        changeColor(degree);
                    }
                }
                return true;
            }
        });
        mHelpConnect = (RelativeLayout) findViewById(R.id.drivingHelpConnect);
        mHelpConnectClose = (ImageView) findViewById(R.id.drivingHelpConnectClose);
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
        music1 = (ImageView) findViewById(R.id.drivingMusic1);
        music2 = (ImageView) findViewById(R.id.drivingMusic2);
        music3 = (ImageView) findViewById(R.id.drivingMusic3);
        music4 = (ImageView) findViewById(R.id.drivingMusic4);
        music1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!isConnected()){
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    // Button index 0 to 3 is mapped to a tune number in setMusic.
                    setMusic(0);
                }
                return true;
            }
        });
        music2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!isConnected()){
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    setMusic(1);
                }
                return true;
            }
        });
        music3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!isConnected()){
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    setMusic(2);
                }
                return true;
            }
        });
        music4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!isConnected()){
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    setMusic(3);
                }
                return true;
            }
        });
        
        // Takes the first TYPE_ORIENTATION sensor; its details are only logged.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if (list.size() > 0) {
            orientationPresent = true;
            orientationSensor = list.get(0);

            String details = "Name: " + orientationSensor.getName() + "\n"
                    + "Version: " + String.valueOf(orientationSensor.getVersion()) + "\n"
                    + "Vendor: " + String.valueOf(orientationSensor.getVendor()) + "\n"
                    + "Type: " + String.valueOf(orientationSensor.getType()) + "\n"
                    + "Max: " + String.valueOf(orientationSensor.getMaximumRange()) + "\n"
                    + "Resolution: " + String.valueOf(orientationSensor.getResolution()) + "\n"
                    + "Power: " + String.valueOf(orientationSensor.getPower()) + "\n"
                    + "Class: " + String.valueOf(orientationSensor.getClass());

            Log.i(TAG, "onCreate: Sensor:" + details);

        } else {
            orientationPresent = false;
        }


        // The role is read once here; reset and changeColor use its colours and eye number.
        mRole = new RoleHelper(this);
        role = mRole.readLastRole(mRole.get_currentRole());

        mReturn = (ImageView) findViewById(R.id.drivingReturn);
        mReturn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    // Opens the home screen and finishes this one; onStop then runs didQuit, which
                    // halts the robot.
                    Intent intent = new Intent(DrivingViewController.this, HomeViewController.class);
                    startActivity(intent);
                    DrivingViewController.this.finish();
                    setFinishOnChangeView();
                }

                return true;
            }
        });

        mStart = (ImageView) findViewById(R.id.drivingStart);
        mStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!isConnected()){
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    // Toggles between driving and idle and swaps the icon to match. startPlay does
                    // not set the icon itself, so it is set here.
                    if(isConnected()){
                        if(isStarted){
                            stopPlay();
                            mStart.setImageResource(R.drawable.driving_start_3x);
                            isStarted = false;
                        }else  {
                            startPlay();
                            mStart.setImageResource(R.drawable.driving_stop_3x);
                            isStarted = true;
                        }
                    }
                }
                return true;
            }
        });
        // mDrivingAll is hidden or shown by onConfigurationChanged.
        mDrivingAll = (RelativeLayout) findViewById(R.id.drivingAll);




    }

    

    protected void onResume()
    {
        Log.i(TAG, "onResume: ");
        super.onResume();
    }

    protected void onPause()
    {
        Log.i(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Controls are hidden in portrait and shown in landscape. The platform calls this only for
        // configuration changes the activity handles itself.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mDrivingAll.setVisibility(View.INVISIBLE);
        } else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            mDrivingAll.setVisibility(View.VISIBLE);
        }
    }

    protected void onStop() {
        Log.i(TAG, "onStop: ");
        super.onStop();


        // Every onStop halts motion, music and automatic modes, so leaving the screen never leaves
        // the robot moving.
        didQuit();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        super.onDestroy();


    }

    /**
     * Resetting currentAction means a first reading of Idle sends nothing, because currentState is
     * already stop.
     */
    private void startPlay(){
        currentAction = CarAction.Idle;
        if(orientationPresent){
            sensorManager.registerListener(orientationListener, orientationSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }
    
    /**
     * Unregisters first so no later reading can issue a move, then sends a halt if one is needed,
     * and resets the button.
     */
    private void stopPlay(){
        if(orientationPresent){
            sensorManager.unregisterListener(orientationListener);
        }
        stop();
        mStart.setImageResource(R.drawable.driving_start_3x);
        isStarted = false;
    }

    //    For Coordination
    
    void reset(){
        // Novice mode gives speed 70 and rotation speed 63 (70*0.9). Otherwise speed is 127 and
        // rotation speed 76 (127*0.6 = 76.2, truncated).
        if(mRole.get_noviceMode() == true){
            currentSpeed = speedMin;
            currentRotationSpeed = (int)(currentSpeed * 0.9);
        } else {
            currentSpeed = speedMax;
            currentRotationSpeed = (int)(currentSpeed * 0.6);
        }
        mMsgHandle.setAutoSwitch(1);
        mMsgHandle.setLedAll_V(role.topColor, role.skirtColor, role.VColor, mBr);
        mMsgHandle.setFace(role.eyeNumber, role.eyeColor);
        // The state is set to stop without sending a command, so stop() stays silent until another
        // move has been sent.
        currentState = State.stop;
        
        mMsgHandle.setMusicVolume(musicVolume);
    }

    void didQuit()
    {
        // Also sends setMove(0, 0, 0) directly, because stop() sends nothing when the state is
        // already stop.
        stopPlay();
        mMsgHandle.stopMusic();
        mMsgHandle.setPID(0);
        mMsgHandle.setMove(0, 0, 0);
        mMsgHandle.setAutoIR(0);
        mMsgHandle.setAutoSwitch(0);
    }
    
    /**
     * Index 0 plays tune 11, 1 plays 16, 2 plays 12 and 3 plays 18; any other index is ignored.
     */
    void setMusic(int data){
        switch (data) {
            case 0:
                mMsgHandle.startMusic(11,0);
                break;
            case 1:
                mMsgHandle.startMusic(16,0);
                break;
            case 2:
                mMsgHandle.startMusic(12,0);
                break;
            case 3:
                mMsgHandle.startMusic(18,0);
                break;
            default:
                break;
        }
    }

    enum State {
        foward, back, left, right, stop,
    }

    /**
     * Each move method sends only when the state changes. Forward sets 0x80 on both speed
     * arguments, so speed 127 is sent as 255 and speed 70 as 198. Straight moves use setPID(1);
     * turns and stop use setPID(0).
     */
    void forward(){
        if(currentState != State.foward){
            mMsgHandle.setPID(1);
            currentState = State.foward;
            mMsgHandle.setMove(currentSpeed | 0x80, currentSpeed | 0x80, 0);
        }
    }

    /**
     * Backward sends the plain speed on both arguments, without the 0x80 bit that forward adds.
     */
    void back(){
        if(currentState != State.back){
            mMsgHandle.setPID(1);
            currentState = State.back;
            mMsgHandle.setMove(currentSpeed, currentSpeed, 0);
        }
    }

    void stop(){
        if(currentState != State.stop){
            mMsgHandle.setPID(0);
            currentState = State.stop;
            mMsgHandle.setMove(0, 0, 0);
        }
    }

    /**
     * A left turn drives only the second speed argument with rotation speed | 0x80; right uses the
     * first.
     */
    void left(){
        if(currentState != State.left){
            mMsgHandle.setPID(0);
            currentState = State.left;
            mMsgHandle.setMove(0, currentRotationSpeed | 0x80, 0);
        }
    }

    void right(){
        if(currentState != State.right){
            mMsgHandle.setPID(0);
            currentState = State.right;
            mMsgHandle.setMove(currentRotationSpeed | 0x80, 0, 0);
        }
    }


    /**
     * The hue goes to the first two LED arguments, and hue plus 180 goes to the third LED argument
     * and the face. Example: 90 sends 90, 90, 270; 300 sends 480, with no wrap below 360.
     */
    void changeColor(double color){
        mMsgHandle.setLedAll_V(color, color, color + 180, mBr);
        mMsgHandle.setFace(role.eyeNumber, color + 180);
    }

    /**
     * Starts at stop so the first stop() call sends nothing.
     */
    State currentState = State.stop;
    /**
     * reset picks between these two values according to novice mode.
     */
    int speedMax = 127;
    int speedMin = 70;
    int currentSpeed = 0;
    int currentRotationSpeed = 0;
    int musicVolume = 20;
    /**
     * Passed as the last argument of every setLedAll_V call.
     */
    double mBr = 0.5;
    

    private RelativeLayout mDrivingAll;
    /**
     * Subtracts 100 from each RGB channel and keeps alpha, which darkens a button while it is
     * pressed.
     */
    ColorMatrixColorFilter mColorMatrixColorFilter = new ColorMatrixColorFilter(new float[]
            {
                    1,0,0,0,-100,
                    0,1,0,0,-100,
                    0,0,1,0,-100,
                    0,0,0,1,0
            }
    );
}
