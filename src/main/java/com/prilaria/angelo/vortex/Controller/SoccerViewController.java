/*
 * Activity screen that drives a connected robot as a soccer player through touch pads. An up/down
 * pad sets the forward/back axis (currentLeftState) and a left/right pad sets the turn axis
 * (currentRightState). Each change runs one of six axis methods that merges both axes into one of
 * nine MoveState values and calls changeMove, which sends a command through mMsgHandle only when
 * the result differs from the last one sent. A shoot button starts a timed kick chain through
 * mHandler, and isFire blocks driving until the chain ends. onService applies the stored role's
 * look and speed, and onStop sends a full stop and clears all state.
 */
package com.prilaria.angelo.vortex.Controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilaria.angelo.vortex.R;
import com.prilaria.angelo.vortex.VortexHelper.Helper.RoleHelper;

public class SoccerViewController extends CoordinationController {
    private static final String TAG = SoccerViewController.class.getSimpleName();

    RelativeLayout mHelpConnect;
    ImageView mHelpConnectClose;

    /**
     * Subtracts 100 from the red, green and blue channels and leaves alpha unchanged, so a pressed
     * button looks darker; a channel value of 200 becomes 100, and anything at or below 100
     * becomes 0.
     */
    ColorMatrixColorFilter mColorMatrixColorFilter = new ColorMatrixColorFilter(new float[]{
            1, 0, 0, 0, -100,
            0, 1, 0, 0, -100,
            0, 0, 1, 0, -100,
            0, 0, 0, 1, 0});
    /**
     * mHandler and the two Runnables carry out the delayed steps of shoot(); they are created in
     * onCreate, so shoot() must not run before then.
     */
    Handler mHandler;
    Runnable mFire_Forward;
    Runnable mFire_Stop;

    /**
     * Read once in onCreate from RoleHelper, then used by reset() for colours and face.
     */
    RoleHelper.Role role;
    RoleHelper mRole;

    private ImageView mShoot;

    private ImageView mUpDown;
    /**
     * Remembers which half of the up/down pad is active, so ACTION_MOVE sends a new direction only
     * when the finger crosses to the other half.
     */
    boolean isUp;

    private ImageView mLeftRight;
    boolean isLeft;

    private ImageView mReturn;

    private RelativeLayout mSoccerAll;

    @Override
    protected void onService() {
        // reset() sends LED, face and PID commands, so it runs here rather than in onCreate.
        reset();
    }

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onDisconnected() {

    }

    @Override
    protected void onReceivedSwitch(byte theByte) {

    }

    @Override
    protected void onReceivedIR(byte theByte) {

    }

    /**
     * While true, changeMove sends nothing and shoot() ignores new presses; fire_Stop and didQuit
     * clear it.
     */
    boolean isFire = false;
    /**
     * currentMoveState is the wanted motion and state is the last one sent; changeMove compares
     * the two to avoid resending.
     */
    MoveState currentMoveState = MoveState.stop;
    leftState currentLeftState = leftState.stop;
    rightState currentRightState = rightState.stop;
    MoveState state = MoveState.stop;
    /**
     * currentSpeed stays 0 until reset() picks speedMin or speedMax. It is ORed with 0x80 as a
     * direction bit, so a speed above 127 would spill into that bit.
     */
    int speedMax = 127;
    int speedMin = 60;
    int currentSpeed = 0;
    enum MoveState {
        foward,
        back,
        left,
        right,
        fowardLeft,
        fowardRight,
        backLeft,
        backRight,
        stop,
    }

    /**
     * Despite its name, this enum holds the forward/back axis.
     */
    enum leftState {
        foward,
        back,
        stop
    }

    /**
     * Despite its name, this enum holds the turn axis.
     */
    enum rightState {
        left,
        right,
        stop
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        delegateContext = this;
        setContentView(R.layout.soccer_view);

        mHelpConnect = (RelativeLayout)findViewById(R.id.soccerHelpConnect);
        mHelpConnectClose = (ImageView)findViewById(R.id.soccerHelpConnectClose);
        mHelpConnectClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes ACTION_DOWN, so the later ACTION_UP of the same gesture
                // reaches this listener and hides the overlay.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView)v).clearColorFilter();
                    mHelpConnect.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });

        mFire_Forward = new Runnable() {
            @Override
            public void run() {
                fire_Forward();
            }
        };
        mFire_Stop = new Runnable() {
            @Override
            public void run() {
                fire_Stop();
            }
        };

        mShoot = (ImageView)findViewById(R.id.soccerShoot);
        mShoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While disconnected, every touch shows the connect-help overlay and sends no
                // command; the same check guards both pads.
                if (!isConnected()) {
                    mHelpConnect.setVisibility(View.VISIBLE);
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                        if (isConnected()) {
                            shoot();
                            // Gives 300 ms of haptic feedback for each accepted press, including
                            // presses ignored by shoot() while a shot is still running.
                            Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                            vibrator.vibrate(300);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((ImageView)v).clearColorFilter();
                    }
                }
                return true;
            }
        });
        mHandler = new Handler();

        mRole = new RoleHelper(this);
        role = mRole.readLastRole(mRole.get_currentRole());

        mReturn = (ImageView)findViewById(R.id.soccerReturn);
        mReturn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView)v).clearColorFilter();
                    // Opens the home screen and finishes this one; onStop then runs didQuit, so
                    // the robot is halted on the way out.
                    Intent intent = new Intent(SoccerViewController.this, HomeViewController.class);
                    SoccerViewController.this.startActivity(intent);
                    SoccerViewController.this.finish();
                    setFinishOnChangeView();
                }
                return true;
            }
        });

        mUpDown = (ImageView)findViewById(R.id.soccerUpDown);
        mUpDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected()) {
                    mHelpConnect.setVisibility(View.VISIBLE);
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                        if (isConnected()) {
                            // The press point picks the direction: with a pad 200 px tall, y below
                            // 100 drives forward and y at 100 or more drives back.
                            if (event.getY() < v.getHeight()/2) {
                                isUp = true;
                                forward();
                            } else {
                                isUp = false;
                                back();
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageView) v).clearColorFilter();
                        // Release or cancel stops only this axis; a turn held on the other pad
                        // keeps running through stopForwardBack().
                        stopForwardBack();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // A 10 px band around the middle stops jitter from flooding commands: with
                        // height 200, forward switches to back only past y 110, and back returns
                        // to forward only below y 90.
                        if (isUp && event.getY() > (v.getHeight()/2+10)) {
                            isUp = false;
                            back();
                        } else if ((!isUp) && event.getY() < (v.getHeight()/2-10)) {
                            isUp = true;
                            forward();
                        }
                    }
                }
                return true;
            }
        });

        mLeftRight = (ImageView)findViewById(R.id.soccerLeftRight);
        mLeftRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected()) {
                    mHelpConnect.setVisibility(View.VISIBLE);
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                        if (isConnected()) {
                            // Left half of the pad turns left and right half turns right, using
                            // the same halves rule as the up/down pad.
                            if (event.getX() < v.getWidth()/2) {
                                isLeft = true;
                                left();
                            } else {
                                isLeft = false;
                                right();
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageView) v).clearColorFilter();
                        // Clears only the turn axis, so any held forward or back motion carries on
                        // straight.
                        stopLeftRight();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Same 10 px band as the up/down pad, measured on x against half the
                        // width.
                        if (isLeft && event.getX() > (v.getWidth()/2+10)) {
                            isLeft = false;
                            right();
                        } else if ((!isLeft) && event.getX() < (v.getWidth()/2-10)) {
                            isLeft = true;
                            left();
                        }
                    }
                }
                return true;
            }
        });

        mSoccerAll = (RelativeLayout)findViewById(R.id.soccerAll);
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait hides all controls and landscape shows them; any other orientation value leaves
        // visibility as it is.
        if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
            mSoccerAll.setVisibility(View.INVISIBLE);
        } else if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
            mSoccerAll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop: ");
        super.onStop();
        // Runs after super.onStop so that leaving or covering the screen sends a stop and clears
        // movement and firing state.
        didQuit();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        super.onDestroy();
    }

    /**
     * Turns the wanted MoveState into two values whose bit 7 marks the direction (0x80 forward,
     * 0x00 back) and whose low 7 bits hold the speed. Curved moves use a quarter speed on one
     * side: at speed 127 fowardLeft sends 0x9F and 0xFF, and at novice speed 60 it sends 0x8F and
     * 0xBC.
     */
    void changeMove() {
        if (state != currentMoveState) {
            // During a shot, state is not updated, so a move chosen mid-shot is held back until
            // the next axis change after fire_Stop.
            if (!isFire) {
                state = currentMoveState;
                // PID is set to 1 only for straight forward and back, and to 0 for turns, curves
                // and stop.
                if (currentMoveState == MoveState.foward || currentMoveState == MoveState.back) {
                    mMsgHandle.setPID(1);
                } else {
                    mMsgHandle.setPID(0);
                }
                switch (state) {
                    case foward:
                        mMsgHandle.setMove(0x80 | currentSpeed, 0x80 | currentSpeed, 0);
                        break;
                    case back:
                        mMsgHandle.setMove(0x00 | currentSpeed, 0x00 | currentSpeed, 0);
                        break;
                    case left:
                        mMsgHandle.setMove(0x00, 0x80 | currentSpeed, 0);
                        break;
                    case right:
                        mMsgHandle.setMove(0x80 | currentSpeed, 0x00, 0);
                        break;
                    case fowardLeft:
                        mMsgHandle.setMove(0x80 | (currentSpeed/4), 0x80 | currentSpeed, 0);
                        break;
                    case fowardRight:
                        mMsgHandle.setMove(0x80 | currentSpeed, 0x80 | (currentSpeed/4), 0);
                        break;
                    case backLeft:
                        mMsgHandle.setMove(0x00 | currentSpeed, 0x00 | (currentSpeed/4), 0);
                        break;
                    case backRight:
                        mMsgHandle.setMove(0x00 | (currentSpeed/4), 0x00 | currentSpeed, 0);
                        break;
                    case stop:
                        mMsgHandle.setMove(0x00, 0x00, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    void reset() {
        // Colours, face and brightness are sent before the speed is set; brightness comes from
        // mMsgHandle.mBr, not from the role.
        mMsgHandle.setLedAll_V(role.topColor, role.skirtColor, role.VColor, mMsgHandle.mBr);
        mMsgHandle.setFace(role.eyeNumber, role.eyeColor);
        mMsgHandle.setPID(0);
        // Novice mode limits driving to speed 60; otherwise full speed 127 is used.
        if (mRole.get_noviceMode()) {
            currentSpeed = speedMin;
        } else {
            currentSpeed = speedMax;
        }
    }

    void didQuit() {
        // Sends a zero move and PID 0 whatever the current state, then resets both axes and both
        // move fields, so the next press counts as a change.
        mMsgHandle.setMove(0, 0, 0);
        mMsgHandle.setPID(0);
        isFire = false;
        currentMoveState = MoveState.stop;
        state = MoveState.stop;
        currentLeftState = leftState.stop;
        currentRightState = rightState.stop;
    }

    /**
     * The shot runs as a timed sequence. Moves are sent at once, then after 300 ms fire_Forward()
     * sends 0xFF to both sides, and 500 ms after that fire_Stop() stops.
     */
    void shoot() {
        // Ignores presses until the shot chain ends, so only one chain of delayed runnables is
        // pending at a time.
        if (!isFire) {
            isFire = true;
            mMsgHandle.setMove(0, 0, 0);
            mMsgHandle.setMove(127, 127, 0);
            // Third argument 0x0F is sent only here; every other move command passes 0.
            mMsgHandle.setMove(0, 0, 0x0F);
            mHandler.postDelayed(mFire_Forward, 300);
            // Setting both fields to stop means the robot counts as stopped after the shot, so the
            // next pad press sends its move again.
            currentMoveState = MoveState.stop;
            state = MoveState.stop;
        }
    }

    void fire_Forward() {
        if (isFire) {
            // 0xFF means forward direction at speed 127 on both sides.
            mMsgHandle.setMove(0xFF, 0xFF, 0);
            mHandler.postDelayed(mFire_Stop, 500);
        }
    }

    void fire_Stop() {
        // If didQuit cleared isFire while this was queued, the step sends nothing, so a shot left
        // pending after onStop does not move the robot again.
        if (isFire) {
            mMsgHandle.setMove(0, 0, 0);
            isFire = false;
        }
    }

    /**
     * Keeps any active turn: with a left turn held, pressing forward gives fowardLeft instead of
     * foward.
     */
    void forward() {
        currentLeftState = leftState.foward;
        switch (currentRightState) {
            case left:
                currentMoveState = MoveState.fowardLeft;
                break;
            case right:
                currentMoveState = MoveState.fowardRight;
                break;
            case stop:
                currentMoveState = MoveState.foward;
                break;
            default:
                break;
        }
        changeMove();
    }

    void back() {
        currentLeftState = leftState.back;
        switch (currentRightState) {
            case left:
                currentMoveState = MoveState.backLeft;
                break;
            case right:
                currentMoveState = MoveState.backRight;
                break;
            case stop:
                currentMoveState = MoveState.back;
                break;
            default:
                break;
        }
        changeMove();
    }

    /**
     * Falls back to a pure turn when one is held; with no turn, the robot stops.
     */
    void stopForwardBack() {
        currentLeftState = leftState.stop;
        switch (currentRightState) {
            case left:
                currentMoveState = MoveState.left;
                break;
            case right:
                currentMoveState = MoveState.right;
                break;
            case stop:
                currentMoveState = MoveState.stop;
                break;
            default:
                break;
        }
        changeMove();
    }

    /**
     * Merges with the forward/back axis: while back is held, turning left gives backLeft.
     */
    void left() {
        currentRightState = rightState.left;
        switch (currentLeftState) {
            case foward:
                currentMoveState = MoveState.fowardLeft;
                break;
            case back:
                currentMoveState = MoveState.backLeft;
                break;
            case stop:
                currentMoveState = MoveState.left;
                break;
            default:
                break;
        }
        changeMove();
    }

    void right() {
        currentRightState = rightState.right;
        switch (currentLeftState) {
            case foward:
                currentMoveState = MoveState.fowardRight;
                break;
            case back:
                currentMoveState = MoveState.backRight;
                break;
            case stop:
                currentMoveState = MoveState.right;
                break;
            default:
                break;
        }
        changeMove();
    }

    /**
     * Returns to straight motion on the held forward/back axis, or to stop when none is held.
     */
    void stopLeftRight() {
        currentRightState = rightState.stop;
        switch (currentLeftState) {
            case foward:
                currentMoveState = MoveState.foward;
                break;
            case back:
                currentMoveState = MoveState.back;
                break;
            case stop:
                currentMoveState = MoveState.stop;
                break;
            default:
                break;
        }
        changeMove();
    }
}
