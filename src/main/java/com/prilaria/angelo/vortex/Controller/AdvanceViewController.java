/*
 * Runs the firmware upgrade screen. At creation the Intel HEX image is read from the assets into a
 * UnoUploader, and the versions from the base class are shown. Releasing the upgrade button while
 * connected sets mIsUploading and starts the uploader. The robot's replies come back through
 * receivedData, and the uploader reports through this class as its UnoDelegate: progress updates
 * the percentage text and complete ends the upload. When there is no connection, any touch on the
 * upgrade button opens the connect-help overlay instead.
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
import android.widget.TextView;

import com.prilaria.angelo.vortex.R;
import com.prilaria.angelo.vortex.VortexHelper.Bluno.BluetoothLeServiceProvider;
import com.prilaria.angelo.vortex.VortexHelper.Bluno.UnoDelegate;
import com.prilaria.angelo.vortex.VortexHelper.Bluno.UnoUploader;
import com.prilaria.angelo.vortex.VortexHelper.Helper.FastBluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Firmware upgrade screen. It shows the robot's firmware version and the target, and the upgrade
 * button uploads the firmware image shipped in the assets to the robot's bootloader.
 */
public class AdvanceViewController extends CoordinationController implements BluetoothLeServiceProvider, UnoDelegate {
    private static final String TAG = AdvanceViewController.class.getSimpleName();
    /**
     * Intel HEX image in the assets, lines ending in "\r\n" as UnoUploader.readData expects.
     */
    private static final String FIRMWARE = "firmware.hex";

    private RelativeLayout mAdvanceAll;
    /**
     * Connect-help overlay. It appears when upgrade is touched without a connection and is hidden
     * by its close button or by onConnected.
     */
    RelativeLayout mHelpConnect;
    ImageView mHelpConnectClose;
    private ImageView mReturn;
    private ImageView mUpgrade;
    private TextView mVersion;
    private TextView mProgress;
    /**
     * Loaded once in onCreate and reused by each press of upgrade; its delegate is this screen.
     */
    UnoUploader mUploader;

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
    public FastBluetooth getService() {
        // Hands the uploader the base class's FastBluetooth link, through which it writes to the
        // robot.
        return mFastBluetooth;
    }

    @Override
    public boolean isServiceReady() {
        // The uploader sees the service as ready exactly when the base class reports a connection.
        return isConnected();
    }

    @Override
    public void progress(float f) {
        // f is a fraction from 0 to 1 and is shown rounded to whole percent. For example, 1/3
        // gives Math.round(33.3) = 33 and 2/3 gives 67, which are the steps the upgrade test
        // expects.
        mProgress.setText(getString(R.string.advanceProgress, Math.round(f * 100)));
    }

    @Override
    public void complete(Object object) {
        // Clears the flag that was set just before mUploader.start().
        mIsUploading = false;
        mProgress.setText(R.string.advanceDone);
    }

    /**
     * While uploading, every reply from the robot goes to the uploader.
     */
    @Override
    protected void receivedData(byte[] theBytes) {
        // Any exception from the uploader is logged and stops here, so it never leaves this
        // receive callback.
        try {
            mUploader.receivedData(theBytes);
        } catch (Exception e) {
            Log.e(TAG, "receivedData: ", e);
        }
    }

    @Override
    protected void onService() {}

    @Override
    protected void onReceivedIR(byte theByte) {}

    @Override
    protected void onReceivedSwitch(byte theByte) {}

    @Override
    protected void onConnected() {
        mHelpConnect.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDisconnected() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        delegateContext = this;
        setContentView(R.layout.advance_view);

        // The delegate is attached before readData and start, so every progress and complete call
        // reaches this screen.
        mUploader = new UnoUploader(this);
        mUploader.delegate = this;
        // try-with-resources closes the asset stream even on failure. If the image cannot be read,
        // only a log entry remains and the uploader has no data loaded.
        try (InputStream in = getAssets().open(FIRMWARE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The record text is plain ASCII, so it is decoded with US-ASCII before parsing.
            mUploader.readData(out.toString("US-ASCII"));
        } catch (IOException e) {
            Log.e(TAG, "onCreate: firmware image", e);
        }

        mVersion = (TextView) findViewById(R.id.advanceVersion);
        // Fills the version format with mCurrentVersion and mTargetVersion, for example "Firmware
        // 9, latest 17".
        mVersion.setText(getString(R.string.advanceVersion, mCurrentVersion, mTargetVersion));
        mProgress = (TextView) findViewById(R.id.advanceProgress);

        mHelpConnect = (RelativeLayout) findViewById(R.id.advanceHelpConnect);
        mHelpConnectClose = (ImageView) findViewById(R.id.advanceHelpConnectClose);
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

        mReturn = (ImageView) findViewById(R.id.advanceReturn);
        mReturn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    Intent intent = new Intent(AdvanceViewController.this, HomeViewController.class);
                    startActivity(intent);
                    finish();
                    setFinishOnChangeView();
                }
                return true;
            }
        });

        mUpgrade = (ImageView) findViewById(R.id.advanceUpgrade);
        mUpgrade.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Checked before the action is examined, so without a connection any touch event
                // opens the help, with no tint and no upload.
                if (!isConnected()) {
                    mHelpConnect.setVisibility(View.VISIBLE);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(mColorMatrixColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).clearColorFilter();
                    // The flag is raised before start, so it is already set if the uploader
                    // reports at once.
                    mIsUploading = true;
                    mUploader.start();
                }
                return true;
            }
        });
        mAdvanceAll = (RelativeLayout) findViewById(R.id.advanceAll);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Same rule as the other screens: content hidden in portrait, shown in landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mAdvanceAll.setVisibility(View.INVISIBLE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mAdvanceAll.setVisibility(View.VISIBLE);
        }
    }
}
