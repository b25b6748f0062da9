/*
 * Shows the static about page and sends the user back to the home screen when the return button is
 * released. The robot callbacks from CoordinationController are all left empty, because this page
 * sends nothing to the robot. The whole page is shown only in landscape.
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

/**
 * About screen: the about text and the return button.
 */
public class AboutViewController extends CoordinationController {
    private static final String TAG = AboutViewController.class.getSimpleName();

    /**
     * Root of the page content, whose visibility onConfigurationChanged switches.
     */
    private RelativeLayout mAboutAll;
    private ImageView mReturn;

    /**
     * Pressed-state tint, which subtracts 100 from R, G and B and leaves alpha unchanged.
     */
    ColorMatrixColorFilter mColorMatrixColorFilter = new ColorMatrixColorFilter(new float[]{
            1, 0, 0, 0, -100,
            0, 1, 0, 0, -100,
            0, 0, 1, 0, -100,
            0, 0, 0, 1, 0
    });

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
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        // Set before any view work, so the base class's delegateContext refers to this screen from
        // the start.
        delegateContext = this;
        setContentView(R.layout.about_view);

        mReturn = (ImageView) findViewById(R.id.aboutReturn);
        // Returning true for every event keeps the gesture with this view, so after ACTION_DOWN it
        // also receives the ACTION_UP that triggers navigation; other actions such as a cancel
        // leave the tint on.
        mReturn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    // Home is started before this activity finishes, so the back stack never
                    // becomes empty in between.
                    Intent intent = new Intent(AboutViewController.this, HomeViewController.class);
                    startActivity(intent);
                    finish();
                    setFinishOnChangeView();
                }
                return true;
            }
        });
        mAboutAll = (RelativeLayout) findViewById(R.id.aboutAll);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait hides the content and landscape shows it again; any other orientation value
        // leaves the visibility unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mAboutAll.setVisibility(View.INVISIBLE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mAboutAll.setVisibility(View.VISIBLE);
        }
    }
}
