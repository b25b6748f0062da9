/*
 * Main menu screen: releasing any of the seven menu icons opens the matching screen and finishes
 * this one. The connection icon shows the link state. onConnected and onDisconnected update it as
 * the link changes, and onService sets it once the service is ready. Tapping that icon calls
 * reConnect and shows a connect-help overlay when it returns true; the overlay hides on connect or
 * through its close icon. Only the connection icon and the close icon darken while pressed,
 * because the menu icons leave ACTION_DOWN empty.
 */
package com.prilaria.angelo.vortex.Controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilaria.angelo.vortex.R;

public class HomeViewController extends CoordinationController {

    private static final String TAG = HomeViewController.class.getSimpleName();

    private RelativeLayout mHomeAll;
    private ImageView mPersonalize;
    private ImageView mAbout;
    private ImageView mDriving;
    private ImageView mBumping;
    private ImageView mShaking;
    private ImageView mSoccer;
    private ImageView mGolf;
    private ImageView mConnection;
    private RelativeLayout mHelpConnect;
    private ImageView mHelpConnectClose;

    /**
     * Same darkening filter as GolfController: subtracts 100 from red, green and blue while a
     * button is held.
     */
    ColorMatrixColorFilter mColorMatrixColorFilter = new ColorMatrixColorFilter(new float[] {
            1, 0, 0, 0, -100,
            0, 1, 0, 0, -100,
            0, 0, 1, 0, -100,
            0, 0, 0, 1, 0
    });

    @Override
    protected void onConnected() {
        mConnection.setImageResource(R.drawable.menu_connected_unselected);
        // A successful connection closes any connect-help overlay left open by a reconnect
        // attempt.
        mHelpConnect.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDisconnected() {
        mConnection.setImageResource(R.drawable.menu_disconnected_unselected_3x);

    }

    @Override
    protected void onService() {

        // Sets the icon from the current state, which covers any link made before this screen got
        // connect or disconnect callbacks.
        if (isConnected())
        {
            mConnection.setImageResource(R.drawable.menu_connected_unselected);
        }
        else{
            mConnection.setImageResource(R.drawable.menu_disconnected_unselected_3x);
        }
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


        setContentView(R.layout.home_view);

        mPersonalize = (ImageView) findViewById(R.id.homePersonalized);
        // Acts only on ACTION_UP. Returning true claims the gesture so the later ACTION_UP reaches
        // this listener; each menu icon below follows the same pattern.
        mPersonalize.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    Intent intent = new Intent(HomeViewController.this, PersonalizeViewController.class);
                    startActivity(intent);
                    finish();
                    // finish removes this menu after the next screen starts, so leaving a screen
                    // returns here only by starting the menu again, as GolfController's return
                    // button does.
                    setFinishOnChangeView();

                }
                return true;
            }
        });


        mAbout = (ImageView) findViewById(R.id.homeAbout);
        mAbout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    Intent intent = new Intent(HomeViewController.this, AboutViewController.class);
                    startActivity(intent);
                    finish();
                    setFinishOnChangeView();


                }
                return true;
            }
        });


        mDriving = (ImageView) findViewById(R.id.homeDrivingCar);
        mDriving.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    Intent intent = new Intent(HomeViewController.this, DrivingViewController.class);
                    startActivity(intent);
                    finish();
                    setFinishOnChangeView();


                }
                return true;
            }
        });

        mBumping = (ImageView) findViewById(R.id.homeBumpingCar);
        mBumping.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    Intent intent = new Intent(HomeViewController.this, BumpingViewController.class);
                    startActivity(intent);
                    finish();
                    setFinishOnChangeView();


                }
                return true;
            }
        });

        mShaking = (ImageView) findViewById(R.id.homeShake);
        mShaking.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    Intent intent = new Intent(HomeViewController.this, ShakingViewController.class);
                    startActivity(intent);
                    finish();
                    setFinishOnChangeView();


                }
                return true;
            }
        });

        mSoccer = (ImageView) findViewById(R.id.homeSoccer);
        mSoccer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    Intent intent = new Intent(HomeViewController.this, SoccerViewController.class);
                    startActivity(intent);
                    finish();
                    setFinishOnChangeView();


                }
                return true;
            }
        });

        mGolf = (ImageView) findViewById(R.id.homeGolf);
        mGolf.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    // Opens GolfController, whose own return button comes back to this screen the
                    // same way.
                    Intent intent = new Intent(HomeViewController.this, GolfController.class);
                    startActivity(intent);
                    finish();
                    setFinishOnChangeView();


                }
                return true;
            }
        });


        // Overlay shown after a reconnect attempt; onConnected and its close icon hide it.
        mHelpConnect = (RelativeLayout) findViewById(R.id.homeHelpConnect);

        mConnection = (ImageView) findViewById(R.id.homeConnect);
        mConnection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    ((ImageView)v).clearColorFilter();
                    // The overlay appears only when reConnect returns true; with false nothing
                    // changes on screen.
                    if (reConnect()) {
                        mHelpConnect.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
        });
        mHelpConnectClose = (ImageView) findViewById(R.id.homeHelpConnectClose);
        mHelpConnectClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    // Hides the overlay without touching the connection or the connection icon.
                    mHelpConnect.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });
        mHomeAll = (RelativeLayout) findViewById(R.id.homeAll);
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
     * Shows the menu only in landscape; portrait hides the root layout, and other orientation
     * values leave it unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mHomeAll.setVisibility(View.INVISIBLE);
        }
        else  if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            mHomeAll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {

        Log.i(TAG, "onStop: ");
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        Log.i(TAG, "onDestroy: ");
        super.onDestroy();
    }



    /**
     * Press-darkening listener on its own: darkens on ACTION_DOWN, clears on ACTION_UP and does
     * nothing else. It casts the view to ImageView, so attaching it to any other view type throws
     * ClassCastException on the first touch.
     */
    public  View.OnTouchListener TouchDark = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                ((ImageView)v).setColorFilter(mColorMatrixColorFilter);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP){
                ((ImageView)v).clearColorFilter();
            }
            return true;
        }
    };


}
