/*
 * Drives a landscape screen for customising the role of a connected device: the user picks one of
 * five characters, one of four music tracks, one of 33 faces, a hard-mode toggle, and hues for
 * four body parts. Each touch goes through a per-view listener into RoleHelper, which stores the
 * choice. The cached role is then reread and the values are sent to the device through mMsgHandle.
 * Editing a colour, face or music switches the current role to index 4. Most controls show a
 * connection-help overlay instead of acting when no device is connected, and the hue bar is drawn
 * only once the bar has a measured size.
 */
package com.prilaria.angelo.vortex.Controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.prilaria.angelo.vortex.R;
import com.prilaria.angelo.vortex.VortexHelper.Helper.RoleHelper;

import java.util.ArrayList;

public class PersonalizeViewController extends CoordinationController
{
    /**
     * The log tag is taken from HomeViewController, so this screen's log lines appear under that
     * class's name.
     */
    private static final String TAG = HomeViewController.class.getSimpleName();

    private RelativeLayout mPersonalize;        /** 个性化 */
    ImageView mAdvance;                 /** 按键：高级 */
    private ImageView mReturn;          /** 按键：返回 */
    private ImageView mHard;            /** 按键：硬点模式 */
    private ImageView mMusic1;
    private ImageView mMusic2;
    private ImageView mMusic3;
    private ImageView mMusic4;
    private ScrollView mEmotionAll;     /** 表情选择列表 */
    private ImageView emotion;          /** 按键：默认表情 */
    private LinearLayout mColorAll;
    private ImageView mColorBar;        /** 按键：颜色条 */
    private ImageView mColorPointer;    /** 按键：颜色条指针 */
    private ImageView mColorHead;       /** 按键：头部颜色 */
    private ImageView mColorV;          /** 按键：V领颜色 */
    private ImageView mColorEye;        /** 按键：眼睛颜色 */
    private ImageView mColorFoot;       /** 按键：裙边颜色 */
    private ImageView mCharacterGirl;   /** 按键：女孩 */
    private ImageView mCharacterCowBoy; /** 按键：牛仔 */
    private ImageView mCharacterElf;    /** 按键：精灵 */
    private ImageView mCharacterRobot;  /** 按键：机器人 */
    private ImageView mCharacterCustom; /** 按键：自定义 */
    RelativeLayout mHelpConnect;        /** 连接帮助 */
    ImageView mHelpConnectClose;        /** 连接帮助关闭按钮 */
    /**
     * Colour matrix that subtracts 100 from each of the red, green and blue channels and keeps
     * alpha, with results clamped at 0. A pixel of 200, 150, 50 shows as 100, 50, 0. Buttons get
     * it on ACTION_DOWN to look pressed and lose it on ACTION_UP.
     */
    ColorMatrixColorFilter mColorMatrixColorFilter = new ColorMatrixColorFilter(new float[]{
        1,0,0,0,-100,
        0,1,0,0,-100,
        0,0,1,0,-100,
        0,0,0,1,0
    });
    /**
     * Backing bitmap and canvas for the hue bar, both created in onWindowFocusChanged once the bar
     * has been measured.
     */
    Bitmap mBitmap;
    Canvas mCanvas;
    /**
     * Layout ids of the 33 face buttons. A button's position in this array, and in emotionHolder
     * built from it, is the eye number stored in the role and sent to the device, so reordering
     * the ids changes which face each button selects.
     */
    int[] emotionIDHolder;
    private ArrayList<ImageView> emotionHolder;
    /**
     * Bar size in pixels, read in onWindowFocusChanged. A width of 0 means not yet measured, and
     * it is what makes that method build the bar.
     */
    int mColorBarHeight;
    int mColorBarWidth;
    /**
     * Pointer position and size as first laid out, captured before any drag. mColorPointerX also
     * serves as the left edge of the bar in the hue mapping of the colour area listener.
     */
    int mColorPointerX;
    int mColorPointerY;
    int mColorPointerWidth;
    int mColorPointerHeight;
    /**
     * Hue from 0 to 360 set by the latest ACTION_DOWN or ACTION_MOVE on the colour area; it
     * reaches the device only on ACTION_UP.
     */
    int degree;
    /**
     * mRole stores and reads role settings. role is a snapshot of the current role, reread after
     * every change so the values sent to the device match what was just stored.
     */
    RoleHelper mRole;
    RoleHelper.Role role;

    /**
     * Press feedback listener that darkens an ImageView on touch down and restores it on release.
     */
    public View.OnTouchListener TouchDark = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                ((ImageView) v).clearColorFilter();
            }
            // Returning true consumes the down event, which Android requires for the view to go on
            // receiving the later events of the same gesture, including ACTION_UP.
            return true;
        }
    };

    /**
     * The connection callbacks inherited from CoordinationController do nothing here. This screen
     * instead calls isConnected() on each touch.
     */
    @Override
    protected void onService() {}

    @Override
    protected void onReceivedIR(byte theByte) {}

    @Override
    protected void onReceivedSwitch(byte theByte) {}

    @Override
    protected void onConnected() {}

    @Override
    protected void onDisconnected() {}

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Views have no size until they are laid out, so the bar is measured here rather than in
        // onCreate. Because the width check only passes while the width is still 0, later focus
        // changes do not rebuild the bitmap once a real width has been read.
        super.onWindowFocusChanged(hasFocus);
        if (mColorBarWidth == 0)
        {
            mColorBarWidth = mColorBar.getWidth();
            mColorBarHeight = mColorBar.getHeight();
            // ARGB_8888 uses 4 bytes per pixel, so a 720 by 60 bar takes 172,800 bytes.
            mBitmap = Bitmap.createBitmap(mColorBarWidth, mColorBarHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);

            Paint myPaint = new Paint();
            // Only hue varies. Saturation and value stay at 1, giving fully saturated,
            // full-brightness colours.
            float[] myHSV = new float[]{0.0f, 1.0f, 1.0f};
            // Draws 360 vertical strips, one per whole degree of hue. Strip i spans i*W/360 to
            // (i+1)*W/360 in float arithmetic, so neighbouring strips share an edge and leave no
            // gaps. With W = 720, strip 10 covers x from 20 to 22 in hue 10.
            for (float i = 0; i < 360; ++i)
            {
                myHSV[0] = i;
                myPaint.setColor(Color.HSVToColor(myHSV));
                myPaint.setStrokeWidth(0f);
                mCanvas.drawRect(i * mColorBarWidth/360, 0, (i + 1) * mColorBarWidth/360, mColorBarHeight, myPaint);
            }
            // The drawn bitmap replaces whatever image the bar had in the layout.
            mColorBar.setImageBitmap(mBitmap);

            mColorPointerWidth = mColorPointer.getWidth();
            mColorPointerHeight = mColorPointer.getHeight();
            // The pointer's starting position is kept so that drags can place it relative to where
            // the layout first put it.
            mColorPointerX = (int) mColorPointer.getX();
            mColorPointerY = (int) mColorPointer.getY();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        // Sets the delegateContext field inherited from CoordinationController to this activity
        // before the layout is inflated.
        delegateContext = this;
        setContentView(R.layout.personalize_view);

        mAdvance = (ImageView) findViewById(R.id.personalizeAdvance);
        // Advance button. On release it saves, opens AdvanceViewController and finishes this
        // screen, and unlike most controls it does not need a connection.
        mAdvance.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    // The save command is sent before navigation. The Return button does the same,
                    // so leaving by either button saves.
                    saveSetting();
                    Intent intent = new Intent(PersonalizeViewController.this, AdvanceViewController.class);
                    PersonalizeViewController.this.startActivity(intent);
                    PersonalizeViewController.this.finish();
                    PersonalizeViewController.this.setFinishOnChangeView();
                }
                return true;
            }
        });

        /** init view of help connect */
        mHelpConnect = (RelativeLayout) findViewById(R.id.personalizeHelpConnect);
        // Connection-help overlay that most controls make visible when no device is connected. Its
        // close button hides it again on release and needs no connection.
        mHelpConnectClose = (ImageView) findViewById(R.id.personalizeHelpConnectClose);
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

        /** init view of hard mode */
        mHard = (ImageView) findViewById(R.id.personalizeHardMode);
        // Hard-mode toggle. When the device is not connected, every touch event, down included,
        // only shows the help overlay and returns, so the button never darkens.
        mHard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    ((ImageView) v).clearColorFilter();
                    // Connection is checked again on release because it can change between the
                    // down and up events.
                    if (isConnected())
                    {
                        // Hard mode is the inverse of novice mode: the selected image means novice
                        // mode is off, and each release flips the stored flag and the image
                        // together.
                        if (mRole.get_noviceMode())
                        {
                            mHard.setImageResource(R.drawable.personalized_hardmode_selected_3x);
                            mRole.set_noviceMode(false);
                        }
                        else
                        {
                            mHard.setImageResource(R.drawable.personalized_hardmode_unselected_3x);
                            mRole.set_noviceMode(true);
                        }
                    }
                }
                return true;
            }
        });

        /** init view of emotion */
        mEmotionAll = (ScrollView) findViewById(R.id.personalizeEmotionAll);
        // The main face button shows the current face. Releasing it opens the scrollable list of
        // 33 faces, and choosing a face closes the list again.
        emotion = (ImageView) findViewById(R.id.personalizeEmotion);
        emotion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected())
                    {
                        mEmotionAll.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
        });
        emotionIDHolder = new int[]{
                R.id.personalizeEmotion1, R.id.personalizeEmotion2, R.id.personalizeEmotion3, R.id.personalizeEmotion4,
                R.id.personalizeEmotion5, R.id.personalizeEmotion6, R.id.personalizeEmotion7, R.id.personalizeEmotion8,
                R.id.personalizeEmotion9, R.id.personalizeEmotion10, R.id.personalizeEmotion11, R.id.personalizeEmotion12,
                R.id.personalizeEmotion13, R.id.personalizeEmotion14, R.id.personalizeEmotion15, R.id.personalizeEmotion16,
                R.id.personalizeEmotion17, R.id.personalizeEmotion18, R.id.personalizeEmotion19, R.id.personalizeEmotion20,
                R.id.personalizeEmotion21, R.id.personalizeEmotion22, R.id.personalizeEmotion23, R.id.personalizeEmotion24,
                R.id.personalizeEmotion25, R.id.personalizeEmotion26, R.id.personalizeEmotion27, R.id.personalizeEmotion28,
                R.id.personalizeEmotion29, R.id.personalizeEmotion30, R.id.personalizeEmotion31, R.id.personalizeEmotion32,
                R.id.personalizeEmotion33,
        };
        emotionHolder = new ArrayList<ImageView>();
        // Looks up each face button and gives it a listener. add(i, ...) appends here because the
        // list holds exactly i entries at that point, so list index equals array index.
        for(int i = 0; i < emotionIDHolder.length; i++)
        {
            emotionHolder.add(i, (ImageView) findViewById(emotionIDHolder[i]));
            emotionHolder.get(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!isConnected())
                    {
                        mHelpConnect.setVisibility(View.VISIBLE);
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        ((ImageView) v).clearColorFilter();
                        if (isConnected())
                        {
                            // Copies the tapped face's drawable into the main face button and
                            // closes the list before sending the face's index.
                            emotion.setImageDrawable(((ImageView) v).getDrawable());
                            mEmotionAll.setVisibility(View.INVISIBLE);
                            if (emotionHolder.contains(v))
                            {
                                // indexOf finds the button's position in the list, which is its
                                // position in emotionIDHolder. Tapping the button with id
                                // personalizeEmotion5 sends eye number 4. Each of these listeners
                                // is attached to a list member, so v is found.
                                customRoleEyeNumber(emotionHolder.indexOf(v));
                            }
                        }
                    }
                    return true;
                }
            });
        }

        /** init view of music */
        mMusic1 = (ImageView) findViewById(R.id.personalizeMusic1);
        // The four music buttons act as one radio group. On release the pressed button gets its
        // selected image, the other three get unselected images, and customRoleMusic receives 0 to
        // 3 for buttons 1 to 4.
        mMusic1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mMusic1.setImageResource(R.drawable.personalized_music01_selected_3x);
                        mMusic2.setImageResource(R.drawable.personalized_music02_unselected_3x);
                        mMusic3.setImageResource(R.drawable.personalized_music03_unselected_3x);
                        mMusic4.setImageResource(R.drawable.personalized_music04_unselected_3x);
                        customRoleMusic(0);
                    }
                }
                return true;
            }
        });
        mMusic2 = (ImageView) findViewById(R.id.personalizeMusic2);
        mMusic2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mMusic1.setImageResource(R.drawable.personalized_music01_unselected_3x);
                        mMusic2.setImageResource(R.drawable.personalized_music02_selected_3x);
                        mMusic3.setImageResource(R.drawable.personalized_music03_unselected_3x);
                        mMusic4.setImageResource(R.drawable.personalized_music04_unselected_3x);
                        customRoleMusic(1);
                    }
                }
                return true;
            }
        });
        mMusic3 = (ImageView) findViewById(R.id.personalizeMusic3);
        mMusic3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mMusic1.setImageResource(R.drawable.personalized_music01_unselected_3x);
                        mMusic2.setImageResource(R.drawable.personalized_music02_unselected_3x);
                        mMusic3.setImageResource(R.drawable.personalized_music03_selected_3x);
                        mMusic4.setImageResource(R.drawable.personalized_music04_unselected_3x);
                        customRoleMusic(2);
                    }
                }
                return true;
            }
        });
        mMusic4 = (ImageView) findViewById(R.id.personalizeMusic4);
        mMusic4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mMusic1.setImageResource(R.drawable.personalized_music01_unselected_3x);
                        mMusic2.setImageResource(R.drawable.personalized_music02_unselected_3x);
                        mMusic3.setImageResource(R.drawable.personalized_music03_unselected_3x);
                        mMusic4.setImageResource(R.drawable.personalized_music04_selected_3x);
                        customRoleMusic(3);
                    }
                }
                return true;
            }
        });

        // Root layout, hidden in portrait and shown in landscape by onConfigurationChanged.
        mPersonalize = (RelativeLayout) findViewById(R.id.personalizeAll);
        /** init view of color */
        mColorPointer = (ImageView) findViewById(R.id.personalizeColorPointer);
        mColorBar = (ImageView) findViewById(R.id.personalizeColorBar);
        mColorAll = (LinearLayout) findViewById(R.id.personalizeColorAll);
        // Colour area listener. Any down or move updates the hue and moves the pointer, and
        // release applies the hue to the body part chosen by colorType. The area itself gets no
        // press darkening.
        mColorAll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    if (isConnected())
                    {
                        // Touch x is mapped to hue with the bar starting at mColorPointerX. Left
                        // of the start clamps to 0, and past the start plus the bar width clamps
                        // to 360. In between, degree = (x - start) * 360 / width, truncated to
                        // int. With start 40, width 720 and x 400, degree = 360 * 360 / 720 = 180.
                        if (event.getX() < mColorPointerX)
                        {
                            degree = 0;
                            // layout() moves the pointer directly without changing its layout
                            // params, so a later layout pass would place it back where the layout
                            // puts it. Here the pointer sits at the bar's left edge.
                            mColorPointer.layout(mColorPointerX, mColorPointerY, mColorPointerX + mColorPointerWidth, mColorPointerY + mColorPointerHeight);
                        }
                        else if (event.getX() > mColorPointerX + mColorBarWidth)
                        {
                            degree = 360;
                            // At the right clamp the pointer's left edge is placed at the start
                            // plus the full bar width.
                            mColorPointer.layout(mColorPointerX + mColorBarWidth, mColorPointerY, mColorPointerX + mColorPointerWidth + mColorBarWidth, mColorPointerY + mColorPointerHeight);
                        }
                        else
                        {
                            degree = (int) ((event.getX() - mColorPointerX) * 360/mColorBarWidth);
                            // The pointer's left edge follows the touch, truncated to whole
                            // pixels. With start 40 and x 400.7, the left edge is 40 + 360 = 400.
                            mColorPointer.layout(mColorPointerX + (int)(event.getX() - mColorPointerX), mColorPointerY, mColorPointerX + mColorPointerWidth + (int)(event.getX() - mColorPointerX), mColorPointerY + mColorPointerHeight);
                        }
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (isConnected())
                    {
                        // colorType 0 is the head, sent as top colour; 1 is the V collar; 2 is the
                        // eyes; 3 is the foot, sent as skirt colour. Any other value sends
                        // nothing.
                        switch (colorType)
                        {
                            case 0:
                                customRoleTopColor(degree);
                                break;
                            case 1:
                                customRoleVColor(degree);
                                break;
                            case 2:
                                customRoleEyeColor(degree);
                                break;
                            case 3:
                                customRoleSkirtColor(degree);
                                break;
                            default:
                                break;
                        }
                    }
                }
                return true;
            }
        });
        // Part buttons. Each release highlights one of the four and sets colorType, which decides
        // where the next hue release goes. Nothing is sent to the device at this point.
        mColorHead = (ImageView) findViewById(R.id.personalizeColorHead);
        mColorHead.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mColorHead.setImageResource(R.drawable.personalized_color_head_selected_3x);
                        mColorV.setImageResource(R.drawable.personalized_color_v_unselected_3x);
                        mColorEye.setImageResource(R.drawable.personalized_color_eyes_unselected_3x);
                        mColorFoot.setImageResource(R.drawable.personalized_color_foot_unselected_3x);
                        colorType = 0;
                    }
                }
                return true;
            }
        });
        mColorV = (ImageView) findViewById(R.id.personalizeColorV);
        mColorV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mColorHead.setImageResource(R.drawable.personalized_color_head_unselected_3x);
                        mColorV.setImageResource(R.drawable.personalized_color_v_selected_3x);
                        mColorEye.setImageResource(R.drawable.personalized_color_eyes_unselected_3x);
                        mColorFoot.setImageResource(R.drawable.personalized_color_foot_unselected_3x);
                        colorType = 1;
                    }
                }
                return true;
            }
        });
        mColorEye = (ImageView) findViewById(R.id.personalizeColorEye);
        mColorEye.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mColorHead.setImageResource(R.drawable.personalized_color_head_unselected_3x);
                        mColorV.setImageResource(R.drawable.personalized_color_v_unselected_3x);
                        mColorEye.setImageResource(R.drawable.personalized_color_eyes_selected_3x);
                        mColorFoot.setImageResource(R.drawable.personalized_color_foot_unselected_3x);
                        colorType = 2;
                    }
                }
                return true;
            }
        });
        mColorFoot = (ImageView) findViewById(R.id.personalizeColorFoot);
        mColorFoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mColorHead.setImageResource(R.drawable.personalized_color_head_unselected_3x);
                        mColorV.setImageResource(R.drawable.personalized_color_v_unselected_3x);
                        mColorEye.setImageResource(R.drawable.personalized_color_eyes_unselected_3x);
                        mColorFoot.setImageResource(R.drawable.personalized_color_foot_selected_3x);
                        colorType = 3;
                    }
                }
                return true;
            }
        });

        /** 按键：返回 */
        mReturn = (ImageView) findViewById(R.id.personalizeReturn);
        // Return button. It saves, opens HomeViewController and finishes this screen, and like
        // Advance it works without a connection.
        mReturn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    ((ImageView) v).clearColorFilter();
                    saveSetting();
                    Intent intent = new Intent(PersonalizeViewController.this, HomeViewController.class);
                    PersonalizeViewController.this.startActivity(intent);
                    PersonalizeViewController.this.finish();
                    PersonalizeViewController.this.setFinishOnChangeView();
                }
                return true;
            }
        });

        /** init view of character */
        mCharacterGirl = (ImageView) findViewById(R.id.personalizeCharacterGirl);
        // The character buttons form a five-way radio group passing indices 0 to 4 to selectRole.
        // Index 4 is also the role that colour, face and music edits switch to, so choosing it
        // reloads the stored custom settings.
        mCharacterGirl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mCharacterGirl.setImageResource(R.drawable.personalized_character_girl_selected_3x);
                        mCharacterCowBoy.setImageResource(R.drawable.personalized_character_cowboy_unselected_3x);
                        mCharacterElf.setImageResource(R.drawable.personalized_character_elf_unselected_3x);
                        mCharacterRobot.setImageResource(R.drawable.personalized_character_robot_unselected_3x);
                        mCharacterCustom.setImageResource(R.drawable.personalized_character_custom_unselected_3x);
                        selectRole(0);
                    }
                }
                return true;
            }
        });
        mCharacterCowBoy = (ImageView) findViewById(R.id.personalizeCharacterCowBoy);
        mCharacterCowBoy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mCharacterGirl.setImageResource(R.drawable.personalized_character_girl_unselected_3x);
                        mCharacterCowBoy.setImageResource(R.drawable.personalized_character_cowboy_selected_3x);
                        mCharacterElf.setImageResource(R.drawable.personalized_character_elf_unselected_3x);
                        mCharacterRobot.setImageResource(R.drawable.personalized_character_robot_unselected_3x);
                        mCharacterCustom.setImageResource(R.drawable.personalized_character_custom_unselected_3x);
                        selectRole(1);
                    }
                }
                return true;
            }
        });
        mCharacterElf = (ImageView) findViewById(R.id.personalizeCharacterElf);
        mCharacterElf.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mCharacterGirl.setImageResource(R.drawable.personalized_character_girl_unselected_3x);
                        mCharacterCowBoy.setImageResource(R.drawable.personalized_character_cowboy_unselected_3x);
                        mCharacterElf.setImageResource(R.drawable.personalized_character_elf_selected_3x);
                        mCharacterRobot.setImageResource(R.drawable.personalized_character_robot_unselected_3x);
                        mCharacterCustom.setImageResource(R.drawable.personalized_character_custom_unselected_3x);
                        selectRole(2);
                    }
                }
                return true;
            }
        });
        mCharacterRobot = (ImageView) findViewById(R.id.personalizeCharacterRobot);
        mCharacterRobot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mCharacterGirl.setImageResource(R.drawable.personalized_character_girl_unselected_3x);
                        mCharacterCowBoy.setImageResource(R.drawable.personalized_character_cowboy_unselected_3x);
                        mCharacterElf.setImageResource(R.drawable.personalized_character_elf_unselected_3x);
                        mCharacterRobot.setImageResource(R.drawable.personalized_character_robot_selected_3x);
                        mCharacterCustom.setImageResource(R.drawable.personalized_character_custom_unselected_3x);
                        selectRole(3);
                    }
                }
                return true;
            }
        });
        mCharacterCustom = (ImageView) findViewById(R.id.personalizeCharacterCustom);
        mCharacterCustom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected())
                {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    if (isConnected()) {
                        mCharacterGirl.setImageResource(R.drawable.personalized_character_girl_unselected_3x);
                        mCharacterCowBoy.setImageResource(R.drawable.personalized_character_cowboy_unselected_3x);
                        mCharacterElf.setImageResource(R.drawable.personalized_character_elf_unselected_3x);
                        mCharacterRobot.setImageResource(R.drawable.personalized_character_robot_unselected_3x);
                        mCharacterCustom.setImageResource(R.drawable.personalized_character_custom_selected_3x);
                        selectRole(4);
                    }
                }
                return true;
            }
        });


        // RoleHelper is created only after the listeners above are attached. They use it only when
        // touched, and touches are delivered after onCreate has returned.
        mRole = new RoleHelper(PersonalizeViewController.this);
        // Loads the stored settings of the current role. The blocks below then mark its character,
        // music, hard mode and face. Only the selected buttons get an image set here; the others
        // keep what the layout gave them.
        role = mRole.readLastRole(mRole.get_currentRole());

        /** init role */
        switch (mRole.get_currentRole())
        {
            case 0:
                mCharacterGirl.setImageResource(R.drawable.personalized_character_girl_selected_3x);
                break;
            case 1:
                mCharacterCowBoy.setImageResource(R.drawable.personalized_character_cowboy_selected_3x);
                break;
            case 2:
                mCharacterElf.setImageResource(R.drawable.personalized_character_elf_selected_3x);
                break;
            case 3:
                mCharacterRobot.setImageResource(R.drawable.personalized_character_robot_selected_3x);
                break;
            case 4:
                mCharacterCustom.setImageResource(R.drawable.personalized_character_custom_selected_3x);
                break;
            default:
                break;
        }

        /** init music */
        switch (role.music)
        {
            // role.music values 0 to 3 map to buttons 1 to 4. Any other value leaves all four
            // buttons as laid out.
            case 0:
                mMusic1.setImageResource(R.drawable.personalized_music01_selected_3x);
                break;
            case 1:
                mMusic2.setImageResource(R.drawable.personalized_music02_selected_3x);
                break;
            case 2:
                mMusic3.setImageResource(R.drawable.personalized_music03_selected_3x);
                break;
            case 3:
                mMusic4.setImageResource(R.drawable.personalized_music04_selected_3x);
                break;
            default:
                break;
        }

        /** init hard mode */
        if (mRole.get_noviceMode())
        {
            // Novice mode on shows hard mode as unselected, matching the toggle's listener.
            mHard.setImageResource(R.drawable.personalized_hardmode_unselected_3x);
        }
        else
        {
            mHard.setImageResource(R.drawable.personalized_hardmode_selected_3x);
        }

        /** init emotion */
        emotion.setImageDrawable(emotionHolder.get(role.eyeNumber).getDrawable());
    }

    @Override
    protected void onResume()
    {
        // The lifecycle overrides below only log and call through to the base class.
        Log.i(TAG, "onResume: ");
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Log.i(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Shows the screen only in landscape. Android calls this method instead of recreating the
        // activity only when the activity declares that it handles orientation changes.
        // Orientation values other than portrait and landscape leave visibility unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mPersonalize.setVisibility(View.INVISIBLE);
        }

        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mPersonalize.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop()
    {
        Log.i(TAG, "onStop: ");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy: ");
        super.onDestroy();
    }

    /**
     * Rereads the current role and sends its whole state to the device. This covers the music
     * volume held by RoleHelper, LED colours for top, skirt and V collar at the handler's current
     * brightness mBr, the face number with eye colour, and a start of the role's music. Callers
     * set the current role first, as selectRole and customRoleMusic do.
     */
    public void updateLastRole()
    {
        role = mRole.readLastRole(mRole.get_currentRole());
        mMsgHandle.setMusicVolume(mRole.musicVolume);
        mMsgHandle.setLedAll_V(
                role.topColor,
                role.skirtColor,
                role.VColor,
                mMsgHandle.mBr
        );
        mMsgHandle.setFace(
                role.eyeNumber,
                role.eyeColor
        );
        mMsgHandle.startMusic(role.selMusic(), 0);
    }
    /**
     * Stores the chosen role as current first, so that updateLastRole reads and sends that role's
     * settings. The face and music buttons then show that role's choices.
     */
    void selectRole(int number)
    {
        // The current role is set before updateLastRole so that the reread and every command sent
        // use the new role.
        mRole.set_currentRole(number);
        updateLastRole();
        // role.eyeNumber is used as an index into emotionHolder, so it has to lie within 0 to 32.
        emotion.setImageDrawable(emotionHolder.get(role.eyeNumber).getDrawable());
        // Exactly one music button is highlighted when role.music is 0 to 3. Any other value
        // leaves all four unselected.
        mMusic1.setImageResource(role.music == 0 ? R.drawable.personalized_music01_selected_3x : R.drawable.personalized_music01_unselected_3x);
        mMusic2.setImageResource(role.music == 1 ? R.drawable.personalized_music02_selected_3x : R.drawable.personalized_music02_unselected_3x);
        mMusic3.setImageResource(role.music == 2 ? R.drawable.personalized_music03_selected_3x : R.drawable.personalized_music03_unselected_3x);
        mMusic4.setImageResource(role.music == 3 ? R.drawable.personalized_music04_selected_3x : R.drawable.personalized_music04_unselected_3x);
    }
    /**
     * Body part for the next hue release, with 0 to 3 as in the colour area listener. It starts at
     * 0, so a hue chosen before any part button is pressed goes to the top colour.
     */
    private int colorType = 0;
    /**
     * Any colour, face or music edit moves the user onto role 4 and highlights only its button.
     * The hue is stored first and the role is reread after, so the LED command carries the new top
     * colour along with the stored skirt and V colours at brightness mBr.
     */
    void customRoleTopColor(int data)
    {
        mRole.set_currentRole(4);
        mCharacterGirl.setImageResource(R.drawable.personalized_character_girl_unselected_3x);
        mCharacterCowBoy.setImageResource(R.drawable.personalized_character_cowboy_unselected_3x);
        mCharacterElf.setImageResource(R.drawable.personalized_character_elf_unselected_3x);
        mCharacterRobot.setImageResource(R.drawable.personalized_character_robot_unselected_3x);
        mCharacterCustom.setImageResource(R.drawable.personalized_character_custom_selected_3x);
        mRole.set_role_User_topColor(data);
        role = mRole.readLastRole(mRole.get_currentRole());
        mMsgHandle.setLedAll_V(role.topColor, role.skirtColor, role.VColor, mMsgHandle.mBr);
    }
    /**
     * Same sequence as customRoleTopColor, storing the hue as the skirt colour.
     */
    void customRoleSkirtColor(int data)
    {

        mRole.set_currentRole(4);
        mCharacterGirl.setImageResource(R.drawable.personalized_character_girl_unselected_3x);
        mCharacterCowBoy.setImageResource(R.drawable.personalized_character_cowboy_unselected_3x);
        mCharacterElf.setImageResource(R.drawable.personalized_character_elf_unselected_3x);
        mCharacterRobot.setImageResource(R.drawable.personalized_character_robot_unselected_3x);
        mCharacterCustom.setImageResource(R.drawable.personalized_character_custom_selected_3x);
        mRole.set_role_User_skirtColor(data);
        role = mRole.readLastRole(mRole.get_currentRole());
        mMsgHandle.setLedAll_V(role.topColor, role.skirtColor, role.VColor, mMsgHandle.mBr);
    }
    /**
     * Same sequence again, storing the hue as the V-collar colour.
     */
    void customRoleVColor(int data)
    {
        mRole.set_currentRole(4);
        mCharacterGirl.setImageResource(R.drawable.personalized_character_girl_unselected_3x);
        mCharacterCowBoy.setImageResource(R.drawable.personalized_character_cowboy_unselected_3x);
        mCharacterElf.setImageResource(R.drawable.personalized_character_elf_unselected_3x);
        mCharacterRobot.setImageResource(R.drawable.personalized_character_robot_unselected_3x);
        mCharacterCustom.setImageResource(R.drawable.personalized_character_custom_selected_3x);
        mRole.set_role_User_vColor(data);
        role = mRole.readLastRole(mRole.get_currentRole());
        mMsgHandle.setLedAll_V(role.topColor, role.skirtColor, role.VColor, mMsgHandle.mBr);
    }
    /**
     * Stores the hue as eye colour and sends a face command, which carries eye number and eye
     * colour, instead of an LED command.
     */
    void customRoleEyeColor(int data)
    {
        mRole.set_currentRole(4);
        mCharacterGirl.setImageResource(R.drawable.personalized_character_girl_unselected_3x);
        mCharacterCowBoy.setImageResource(R.drawable.personalized_character_cowboy_unselected_3x);
        mCharacterElf.setImageResource(R.drawable.personalized_character_elf_unselected_3x);
        mCharacterRobot.setImageResource(R.drawable.personalized_character_robot_unselected_3x);
        mCharacterCustom.setImageResource(R.drawable.personalized_character_custom_selected_3x);
        mRole.set_role_User_eyeColor(data);
        role = mRole.readLastRole(mRole.get_currentRole());
        mMsgHandle.setFace(role.eyeNumber, role.eyeColor);
    }
    /**
     * Stores the face index, 0 to 32 from the face list, and sends it together with the stored eye
     * colour.
     */
    void customRoleEyeNumber(int data)
    {
        mRole.set_currentRole(4);
        mCharacterGirl.setImageResource(R.drawable.personalized_character_girl_unselected_3x);
        mCharacterCowBoy.setImageResource(R.drawable.personalized_character_cowboy_unselected_3x);
        mCharacterElf.setImageResource(R.drawable.personalized_character_elf_unselected_3x);
        mCharacterRobot.setImageResource(R.drawable.personalized_character_robot_unselected_3x);
        mCharacterCustom.setImageResource(R.drawable.personalized_character_custom_selected_3x);
        mRole.set_role_User_eyeNumber(data);
        role = mRole.readLastRole(mRole.get_currentRole());
        mMsgHandle.setFace(role.eyeNumber, role.eyeColor);
    }
    /**
     * Unlike the other edits, this switches to role 4 after updating the images. It then sends the
     * role's full state through updateLastRole rather than a single command, which starts music
     * with the new track.
     */
    void customRoleMusic(int data)
    {
        mCharacterGirl.setImageResource(R.drawable.personalized_character_girl_unselected_3x);
        mCharacterCowBoy.setImageResource(R.drawable.personalized_character_cowboy_unselected_3x);
        mCharacterElf.setImageResource(R.drawable.personalized_character_elf_unselected_3x);
        mCharacterRobot.setImageResource(R.drawable.personalized_character_robot_unselected_3x);
        mCharacterCustom.setImageResource(R.drawable.personalized_character_custom_selected_3x);
        mRole.set_currentRole(4);
        mRole.set_role_User_music(data);
        updateLastRole();
    }
    /**
     * Asks the message handler to save. In this screen it runs only when leaving through the
     * Advance or Return button.
     */
    void saveSetting()
    {
        mMsgHandle.setSave();
    }
}
