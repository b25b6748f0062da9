/*
 * Runs a bumping game on a connected robot: holding the start button drives it forward, releasing
 * it makes it turn randomly left or right, bump-switch reports score points, and IR reports end
 * the round. Sensor bytes arrive through onReceivedSwitch and onReceivedIR, and touches through
 * the listeners set up in onCreate. All reactions share the isRun, isForward, isAnger and
 * isCollide flags, plus score and tempScore. Timed phases (collision light, anger, death light)
 * are Runnables posted on mHandler, and each is cancelled before it is reposted so at most one of
 * each is pending; until reset() runs via onService, both current speeds stay 0.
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
import android.widget.TextView;

import com.prilaria.angelo.vortex.R;
import com.prilaria.angelo.vortex.VortexHelper.Helper.RoleHelper;

import java.util.Random;

/**
 * Expects the parent to supply mMsgHandle, isConnected() and the connection and sensor callbacks
 * overridden below.
 */
public class BumpingViewController extends CoordinationController {
    private static final String TAG = BumpingViewController.class.getSimpleName();
    private RelativeLayout mBumpingAll;
    // 动作名称
    enum ActionName {
        /**
         * Each constant selects one lighting pattern in setLed; sel selects none.
         */
        sel, att, spe, die, bac, cra, win, stb
    }

    RelativeLayout mHelpConnect;
    ImageView mHelpConnectClose;
    RelativeLayout mHelpDetail;
    ImageView mHelpDetailClose;
    ImageView mHelp;

    /**
     * Android 4x5 colour matrix that keeps alpha and each channel but subtracts 100 from red,
     * green and blue, darkening a pressed button; e.g. a channel of 200 becomes 100 and one of 50
     * clamps to 0.
     */
    ColorMatrixColorFilter mColorMatrixColorFilter = new ColorMatrixColorFilter(new float[]{
            1, 0, 0, 0, -100, 0, 1, 0, 0, -100, 0, 0, 1, 0, -100, 0, 0, 0, 1, 0});
    private ImageView mReturn;
    private ImageView mStart;
    private ImageView mStop;
    private TextView mScore;

    /**
     * Only decides the start button image: the first release shows the move image, and
     * stopAndResetGame restores the start image.
     */
    boolean isStarted = false; //开始标志。

    boolean isRun = false; // 游戏开始运行状态
    boolean isAnger = false; // 游戏愤怒状态
    boolean isForward = false; // 游戏前进状态
    boolean isSpurt = false; // 游戏按下快速加速的状态
    /**
     * Normal hits needed for anger: with 4, the fourth hit made without anger calls startAnger.
     */
    int angerThreshold = 4; //愤怒阈值。

    int score = 0; //分数。
    /**
     * Counts normal hits toward anger and also drives the power icon in updateScore, so it stays
     * within 0 to 4; start, reset and stopAnger zero it.
     */
    int tempScore = 0; //临时分数，用于判断是否进入愤怒状态。

    int angerTimeThreshold = 15; //愤怒状态持续时间（秒）。
    RoleHelper.Role role;
    /**
     * Sent to the robot by setIR in reset.
     */
    int irThreshold = 100; //边界检测的临界值。
    int musicVolume = 20; //设置音量

    RoleHelper mRole;
    Handler mHandler;
    boolean isCollide = false; //碰撞状态，碰撞后设置为true，并启动mHandler计时。
    boolean needStop = false; //是否需要停止动作。
    boolean canStop = false;
    /**
     * Multiplied by 1000 to give the postDelayed delay in milliseconds for collideMusicMetro.
     */
    int collideMusicTime = 1; //碰撞状态的持续时间（秒）。

    boolean lightOpen = false;
    Runnable collideMusicMetro;
    Runnable dieTime;
    Runnable angerTime;
    Runnable delayTime;
    Runnable lightTime;
    /**
     * The max pair is used outside novice mode and the min pair in it; 127 is the largest value
     * that fits below the 0x80 bit that setMove arguments are ORed with.
     */
    int speedRotationMax = 70;
    int speedAttackMax = 127;
    int speedRotationMin = 45;
    int speedAttackMin = 80;
    /**
     * Chosen by reset; both stay 0 until it runs.
     */
    int speedRotationCurrent = 0;
    int speedAttackCurrent = 0;
    private ImageView mPower;


    @Override
    protected void onConnected() {
        mHelpConnect.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDisconnected() {
        mHelpConnect.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onService() {
        reset();
    }

    @Override
    protected void onReceivedIR(byte theByte) {
        if (theByte > 0) {
            didOutBounds();
        }
    }

    @Override
    protected void onReceivedSwitch(byte theByte) {
        if (theByte > 0) {
            didCollide();
        }
    }

    /**
     * Stops a running round and restores the idle start image, the hidden power icon and a zero
     * score text; unlike reset it leaves speeds and sensor settings untouched.
     */
    void stopAndResetGame() {
        gameStop();
        isStarted = false;
        mStart.setImageResource(R.drawable.bumping_start_unselected);
        mPower.setVisibility(View.INVISIBLE);
        mScore.setText("0");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        delegateContext = this;
        setContentView(R.layout.bumping_view);
        mHelpDetail = (RelativeLayout)findViewById(R.id.bumpingHelpDetail);
        mHelpDetailClose = (ImageView)findViewById(R.id.bumpingHelpDetailClose);
        // Each button listener darkens its image on down and clears it on up, acting on up;
        // returning true claims the gesture so that the up event is delivered.
        mHelpDetailClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView)v).clearColorFilter();
                    mHelpDetail.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });
        mHelp = (ImageView)findViewById(R.id.bumpingHelp);
        mHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView)v).clearColorFilter();
                    mHelpDetail.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        mHelpConnect = (RelativeLayout)findViewById(R.id.bumpingHelpConnect);
        mHelpConnectClose = (ImageView)findViewById(R.id.bumpingHelpConnectClose);
        mHelpConnectClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView)v).clearColorFilter();
                    mHelpConnect.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });
        mScore = (TextView)findViewById(R.id.bumpingScore);
        mPower = (ImageView)findViewById(R.id.bumpingPower);

        // Created on the UI thread, so every posted Runnable runs on that thread's looper.
        mHandler = new Handler();
        collideMusicMetro = new Runnable() {
            @Override
            public void run() {
                stopCollide();
            }
        };
        dieTime = new Runnable() {
            @Override
            public void run() {
                stopDie();
            }
        };
        angerTime = new Runnable() {
            @Override
            public void run() {
                stopAnger();
            }
        };
        mRole = new RoleHelper(this);
        // Loads the stored role whose colours, eye settings and music are read by setLed, forward
        // and the other actions.
        role = mRole.readLastRole(mRole.get_currentRole());

        mReturn = (ImageView)findViewById(R.id.bumpingReturn);
        mReturn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView)v).clearColorFilter();
                    // Goes back to the home screen and finishes this activity, which in turn leads
                    // to onStop and its didQuit.
                    Intent intent = new Intent(BumpingViewController.this, HomeViewController.class);
                    startActivity(intent);
                    finish();
                    setFinishOnChangeView();
                }
                return true;
            }
        });
        mStart = (ImageView)findViewById(R.id.bumpingStart);
        mStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without a connection every touch only shows the connect help, so no game state
                // changes.
                if (!isConnected()) {
                    mHelpConnect.setVisibility(View.VISIBLE);
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                        // A press starts a round if none is running and drives forward.
                        didBtnDown();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageView)v).clearColorFilter();
                        // Cancel is handled like up so that an interrupted gesture still ends the
                        // forward drive.
                        didBtnUp();
                        // Flips the image once; later presses leave it as is.
                        if (!isStarted) {
                            mStart.setImageResource(R.drawable.bumping_move_unselected);
                            isStarted = true;
                        }
                    }
                }
                return true;
            }
        });
        mStop = (ImageView)findViewById(R.id.bumpingStop);
        mStop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected()) {
                    mHelpConnect.setVisibility(View.VISIBLE);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView)v).clearColorFilter();
                    if (isConnected()) {
                        stopAndResetGame();
                    }
                }
                return true;
            }
        });
        mBumpingAll = (RelativeLayout)findViewById(R.id.bumpingAll);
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
        // Hides the whole game layout in portrait and shows it in landscape; any other orientation
        // leaves it as is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mBumpingAll.setVisibility(View.INVISIBLE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mBumpingAll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop: ");
        super.onStop();
        // Halts motion and music and turns off automatic sensor reporting whenever the screen
        // stops being visible.
        didQuit();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        super.onDestroy();
        // Drops pending timers so that none of them fires after destruction.
        mHandler.removeCallbacks(collideMusicMetro);
        mHandler.removeCallbacks(angerTime);
        mHandler.removeCallbacks(dieTime);
    }

    /**
     * 根据动作设置灯光效果
     *
     * @param action 判断角色动作的枚举
     */
    void setLed(ActionName action) {
        // Sets the skirt and face LEDs for an action; cra and die are identical, win only changes
        // the face, and stb restores the role's full colour scheme through setLedAll_V.
        switch (action) {
            case cra:
                mMsgHandle.setSkirtLedAll(0.0, mMsgHandle.mBr);
                mMsgHandle.setFace(role.eyeNumber, 0.0);
                break;
            case spe:
                mMsgHandle.setSkirtLedAll(0.0, mMsgHandle.mBr);
                mMsgHandle.setFace(14, 0.0);
                break;
            case win:
                mMsgHandle.setFace(6, 0.0);
                break;
            case stb:
                mMsgHandle.setLedAll_V(role.topColor, role.skirtColor, role.VColor, mMsgHandle.mBr);
                mMsgHandle.setFace(role.eyeNumber, role.eyeColor);
                break;
            case bac:
                mMsgHandle.setSkirtLedAll(role.skirtColor, mMsgHandle.mBr);
                mMsgHandle.setFace(role.eyeNumber, role.eyeColor);
                break;
            case att:
                mMsgHandle.setSkirtLedAll(role.skirtColor, mMsgHandle.mBr);
                mMsgHandle.setFace(14, 0.0);
                break;
            case sel:
                break;
            case die:
                mMsgHandle.setSkirtLedAll(0.0, mMsgHandle.mBr);
                mMsgHandle.setFace(role.eyeNumber, 0.0);
                break;
            default:
                break;
        }

    }

    /**
     * 随机向左或者向右旋转
     */
    void arcDicMove() {
        Random arc = new Random();
        // A value of 0 or 1, with equal chance, picks which setMove argument carries the 0x80 bit,
        // so the two sides get different values and the rotation direction flips.
        int direction = arc.nextInt(2);
        // PID is set to 0 here, as in stop, while forward uses 1.
        mMsgHandle.setPID(0);
        switch (direction) {
            case 0:
                mMsgHandle.setMove(0x80 | speedRotationCurrent, 0x00 | speedRotationCurrent, 0);
                break;
            case 1:
                mMsgHandle.setMove(0x00 | speedRotationCurrent, 0x80 | speedRotationCurrent, 0);
                break;
            default:
                break;
        }
    }

    /**
     * 更新分数
     *
     * @param power 能量
     * @param score 分数
     */
    void updateScore(int power, int score) {
        mScore.setText(String.valueOf(score));

        // power is tempScore: 0 hides the icon, 1 to 4 show the matching image, and any other
        // value leaves the icon unchanged.
        switch (power){
            case 0:
                mPower.setVisibility(View.INVISIBLE);
                break;
            case 1:
                mPower.setVisibility(View.VISIBLE);
                mPower.setImageResource(R.drawable.bumping_power_1);
                break;
            case 2:
                mPower.setVisibility(View.VISIBLE);
                mPower.setImageResource(R.drawable.bumping_power_2);
                break;
            case 3:
                mPower.setVisibility(View.VISIBLE);
                mPower.setImageResource(R.drawable.bumping_power_3);
                break;
            case 4:
                mPower.setVisibility(View.VISIBLE);
                mPower.setImageResource(R.drawable.bumping_power_4);
                break;
        }
    }

    /**
     * 游戏结束时动作
     */
     void didDie() {
        // Only stops the round; didOutBounds then shows the death light and plays the music
        // itself.
        gameStop();
    }

    /**
     * 游戏停止时的功能代码。
     */
    void stop() {
        // Clears every play flag and timer, then silences and halts the robot and restores standby
        // lights.
        isRun = false;
        isAnger = false;
        isForward = false;
        isCollide = false;
        mHandler.removeCallbacks(collideMusicMetro);
        mHandler.removeCallbacks(angerTime);
        // score is not zeroed, so the last result stays on screen until start, reset or
        // stopAndResetGame.
        updateScore(tempScore, score);
        mMsgHandle.stopMusic();
        mMsgHandle.setPID(0);
        mMsgHandle.setMove(0, 0, 0);
        setLed(ActionName.stb);
        mHandler.removeCallbacks(dieTime);
    }

    /**
     * 游戏开始时动作
     */
     void start() {
        // Begins a round from zero and cancels dieTime so that a death timer from the previous
        // round cannot reset the lights mid-round; isForward is left to forward(), which
        // didBtnDown calls right after.
        isRun = true;
        isAnger = false;
        score = 0;
        tempScore = 0;
        updateScore(tempScore, score);
        mHandler.removeCallbacks(dieTime);
    }

    /**
     * 前进，点击开始时执行的动作
     */
    void forward() {
        // Does nothing unless a round is running. With normal speed 127 both arguments are
        // 0x80|127 = 0xFF, the same as anger, while the novice speed of 80 gives 0xD0.
        if (isRun) {
            isForward = true;
            mMsgHandle.setPID(1);
            if (isAnger) {
                mMsgHandle.setMove(0xFF, 0xFF, 0);
                setLed(ActionName.spe);
                mMsgHandle.startMusic(role.speMusic(), 1);
            } else {
                mMsgHandle.setMove(0x80 | speedAttackCurrent, 0x80 | speedAttackCurrent, 0);
                setLed(ActionName.att);
                mMsgHandle.startMusic(role.attMusic(), 1);
            }
        }
    }

    /**
     * 按钮弹起时停止的动作。
     */
    void stopForward() {
        // The random turn, bac music and anger-matched light happen only if the robot was driving
        // forward.
        if (isForward) {
            isForward = false;
            arcDicMove();
            mMsgHandle.startMusic(role.bacMusic(), 1);
            if (isAnger) {
                setLed(ActionName.cra);
            } else {
                setLed(ActionName.bac);
            }
        }
        // Always ends the collision phase and cancels its timer, even when not driving forward.
        isCollide = false;
        mHandler.removeCallbacks(collideMusicMetro);
    }

    /**
     * 碰撞到障碍物执行的动作
     */
    void didCollide() {
        // Hits count only while driving forward. With threshold 4: three hits give score 3 and
        // tempScore 3; the fourth gives 4 and 4 and starts anger; a hit during anger adds 2 to
        // score (6) and leaves tempScore at 4.
        if (isForward) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(500);
            mHandler.removeCallbacks(collideMusicMetro);
            // Restarts the one-second collision window, so rapid hits leave a single pending
            // stopCollide.
            mHandler.postDelayed(collideMusicMetro, collideMusicTime * 1000);
            isCollide = true;
            if (isAnger) {
                setLed(ActionName.win);
                score = score + 2;
            } else {
                setLed(ActionName.win);
                score = score + 1;
                tempScore = tempScore + 1;
                if (tempScore >= angerThreshold) {
                    startAnger();
                }
        }
            // Refreshes the score text and power icon after either branch.
            updateScore(tempScore, score);
        }
    }

    /**
     * 碰撞动作执行完毕后的动作
     */
    void stopCollide() {
        // Ends the win face after the collision window and, if still driving, returns to the spe
        // or att light for the current anger state.
        isCollide = false;
        mHandler.removeCallbacks(collideMusicMetro);
        if (isForward) {
            if (isAnger) {
                setLed(ActionName.spe);
            } else {
                setLed(ActionName.att);
            }
        }
    }

    /**
     * 传感器检测到边界时的动作
     */
    void didOutBounds() {
        // Ignored when no round runs, so repeated IR reports after death do nothing.
        if (isRun) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(500);
            // didDie runs stop(), which sets standby lights, silences music and removes dieTime;
            // the die light, die music and the new dieTime post must come after it or stop() would
            // undo them.
            didDie();
            isRun = false;
            isAnger = false;
            isForward = false;
            isCollide = false;
            mHandler.removeCallbacks(collideMusicMetro);
            mHandler.removeCallbacks(angerTime);
            mMsgHandle.setMove(0, 0, 0);
            setLed(ActionName.die);
            mMsgHandle.startMusic(role.dieMusic(), 0);
            mHandler.removeCallbacks(dieTime);
            // After 1.5 seconds stopDie returns the lights to standby.
            mHandler.postDelayed(dieTime, 1500);
        }
    }

    /**
     * 出界后恢复待机灯光
     */
    void stopDie() {
        setLed(ActionName.stb);
    }

    /**
     * 开始生气的状态
     */
    void startAnger() {
        // Anger lasts angerTimeThreshold seconds, 15 by default, before stopAnger runs; if already
        // driving, speed, light and music switch at once rather than on the next press.
        isAnger = true;
        mHandler.removeCallbacks(angerTime);
        mHandler.postDelayed(angerTime, angerTimeThreshold * 1000);
        if (isForward) {
            mMsgHandle.setMove(0xff, 0xff,0);
            setLed(ActionName.spe);
            mMsgHandle.startMusic(role.speMusic(), 1);
        }
    }

    /**
     * 停止生气后的动作
     */
    void stopAnger() {
        // Zeroing tempScore hides the power icon and restarts the count toward the next anger.
        tempScore = 0;
        updateScore(tempScore, score);
        mHandler.removeCallbacks(angerTime);
        isAnger = false;
        // Drops from full speed back to attack speed if still driving; otherwise only the light
        // changes.
        if (isForward) {
            mMsgHandle.startMusic(role.attMusic(), 1);
            mMsgHandle.setMove(0x80 | speedAttackCurrent, 0x80 | speedAttackCurrent, 0);
            setLed(ActionName.att);
        } else {
            setLed(ActionName.bac);
        }
    }

    /**
     * 对一些变量进行初始化
     */
    void reset() {
        // Runs on each onService call, clearing game state and reconfiguring the robot.
        isRun = false;
        isAnger = false;
        isForward = false;
        isSpurt = false;
        score = 0;
        tempScore = 0;
        isCollide = false;
        updateScore(tempScore, score);
        // Novice mode uses the slower min speeds, rotation 45 and attack 80, instead of 70 and
        // 127.
        if(mRole.get_noviceMode() == false) {
            speedRotationCurrent = speedRotationMax;
            speedAttackCurrent = speedAttackMax;
        }
        else{
            speedRotationCurrent = speedRotationMin;
            speedAttackCurrent = speedAttackMin;
        }

        // Re-enables the automatic IR and switch reporting that didQuit turns off.
        mMsgHandle.setAutoIR(1);
        mMsgHandle.setAutoSwitch(1);
        mMsgHandle.setIR(irThreshold);
        mHandler.removeCallbacks(collideMusicMetro);
        mHandler.removeCallbacks(angerTime);
        mHandler.removeCallbacks(dieTime);
        setLed(ActionName.stb);
        mMsgHandle.setMusicVolume(musicVolume);
    }

    /**
     * 退出游戏时关闭所有动作显示和传感器动作
     */
    void didQuit() {
        // Undoes the robot setup from reset: lights go to standby, music and motion stop, and
        // automatic IR and switch reporting is disabled; game flags are left as they are.
        setLed(ActionName.stb);
        mMsgHandle.stopMusic();
        mMsgHandle.setMove(0, 0, 0);
        mMsgHandle.setPID(0);
        mMsgHandle.setAutoIR(0);
        mMsgHandle.setAutoSwitch(0);
    }

    /**
     * 游戏运行中时停止游戏
     */
    void gameStop() {
        // Does nothing when no round runs, so stop()'s light, music and display updates are
        // skipped.
        if (isRun) {
            isRun = false;
            stop();
        }
    }

    /**
     * 按下开始按钮时的动作。
     */
    void didBtnDown() {
        // A press during a running round skips start() and keeps score and tempScore.
        if (!isRun) {
            isRun = true;
            start();
        }
        // Runs on every press, so each press drives forward again.
        forward();
    }

    /**
     * 按钮弹起的动作
     */
    void didBtnUp() {
        // Release ends the forward drive through stopForward.
        stopForward();
    }
}
