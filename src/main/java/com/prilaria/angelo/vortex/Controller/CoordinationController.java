/*
 * Base Bluetooth activity for the app's screens: it binds the FastBluetooth service, listens for
 * its connected, disconnected and data broadcasts, and turns incoming bytes into sensor callbacks
 * that subclasses implement. The order is onCreate binding the service, then onServiceConnected
 * calling onService, scheduling an auto scan and registering the receiver. A connected broadcast
 * calls onConnected and, two seconds later, runs versionTimeOut. That check compares the firmware
 * version stored in the "SP" preferences with a target and opens AdvanceViewController when the
 * firmware is older. onResume and onPause start and stop scanning and hold the wake lock, and
 * onPause closes the link unless the activity is leaving for another view.
 */
package com.prilaria.angelo.vortex.Controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.prilaria.angelo.vortex.R;
import com.prilaria.angelo.vortex.VortexHelper.Helper.FastBluetooth;
import com.prilaria.angelo.vortex.VortexHelper.Helper.MsgHandle;

public abstract class CoordinationController extends Activity {
    private final static String TAG = CoordinationController.class.getSimpleName();
    protected Context delegateContext;
    private String mNetworkVersion;
    protected String mHardwareVersion;
    protected int mCurrentVersion;
    protected int mTargetVersion;
    private boolean isBroadCast;

    // after connecting, switch to AdvanceViewController when the stored firmware version is older than the target
    Runnable versionTimeOut = new Runnable() {
        @Override
        public void run() {
            // The target depends on the stored hardware number: 1 gives 4, and any other value,
            // including a missing entry read as 0, gives 17.
            if(getSharedPreferences("SP", MODE_PRIVATE).getInt("hardwareVersionNumber",0)==1){
                mTargetVersion =4;
            }
            else mTargetVersion=17;
            SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Saved so that onCreate can load the same target on the next launch.
            editor.putInt("targetversion", mTargetVersion);
            editor.commit();
            // The receiver stores this value when a version message (tag 113) arrives. If none has
            // arrived it reads as 0, so any positive target triggers the switch. For example,
            // hardware 1 and stored version 3 give 4 > 3.
            mCurrentVersion = getSharedPreferences("SP", MODE_PRIVATE).getInt("version", 0);
            if(mTargetVersion>mCurrentVersion){
                // The flag is cleared after unregistering so that onDestroy does not unregister
                // the receiver a second time, which would throw IllegalArgumentException.
                if(isBroadCast)
                {unregisterReceiver(mGattUpdateReceiver);
                isBroadCast=false;}
                System.out.println("Target Version:"+String.valueOf(mTargetVersion)+" |Current Version:"+String.valueOf(mCurrentVersion));
                Intent intent = new Intent(delegateContext, AdvanceViewController.class);
                startActivity(intent);
                finish();
                // This runs on the main thread before onPause, so onPause sees the flag and keeps
                // the connection open for the next view.
                setFinishOnChangeView();
            }
        }

    };


    /**
     * The request code passed with the enable-Bluetooth request and checked in
     * onActivityResultProcess.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * When true, the receiver passes every pending byte to receivedData instead of parsing sensor
     * messages.
     */
    protected boolean mIsUploading = false;

    public FastBluetooth mFastBluetooth;
    protected Handler mHandler;


    protected PowerManager.WakeLock mWakeLock;

    MsgHandle mMsgHandle;

    /**
     * This is the same Runnable object as versionTimeOut, so removing either one cancels the same
     * pending post.
     */
    Runnable mCheckTimeOut = versionTimeOut;


    protected boolean isConnected() {
        return mFastBluetooth != null && mFastBluetooth.isConnected();
    }

    /**
     * Returns true whenever the service is bound; it does not report whether a link is actually
     * made.
     */
    protected boolean reConnect() {
        if (mFastBluetooth != null) {
            mFastBluetooth.unlockConnected();
            return true;
        }
        return false;
    }

    /**
     * Returns -1 and 0 when no service is bound, so the parsing loop in the receiver stops at
     * once.
     */
    protected int read() {
        return mFastBluetooth != null ? mFastBluetooth.read() : -1;
    }

    protected int available() {
        return mFastBluetooth != null ? mFastBluetooth.available() : 0;
    }

    /**
     * An empty hook that subclasses override to get the raw bytes collected in upload mode.
     */
    protected void receivedData(byte[] theBytes) {

    }

    protected abstract void onReceivedIR(byte value);

    protected abstract void onReceivedSwitch(byte value);

    private Runnable startAutoScanRunnable;

    /**
     * The time of the last back press. Starting at 0 means the first press always shows the toast.
     */
    private long exitTime = 0;
    //press twice to exit
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // If the second press comes within 2000 ms of the first, the activity finishes and
            // System.exit ends the whole process. Otherwise the toast is shown and the timer
            // restarts.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), R.string.exit,
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();

                System.exit(0);
            }
            return true;
        }

        return super.onKeyDown(keyCode , event);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context , Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                onDisconnected();
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                onConnected();
                // Removing the pending check first keeps only one check queued, so it runs 2000 ms
                // after the latest connected broadcast.
                mHandler.removeCallbacks(versionTimeOut);
                mHandler.postDelayed(versionTimeOut, 2000);
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                if (mIsUploading) {
                    if (available() != 0) {
                        // The byte count is taken once here, and the array is filled with exactly
                        // that many reads.
                        byte[] theBytes = new byte[available()];
                        for (int i = 0; i<theBytes.length;i++){
                            theBytes[i] = (byte)read();
                        }

                        receivedData(theBytes);
                    }
                } else {
                    // At least two bytes are needed so that a tag and its value are read together.
                    // A lone byte is left for the next broadcast.
                    while (available() >= 2) {
                        // The tags 65, 49 and 113 are below 128, so the byte cast compares them
                        // unchanged.
                        byte theByte = (byte)read();

                        // sensor messages are two bytes; other messages carry a trailing byte that is skipped below
                        switch (theByte) {
                            case 65: // switch status
                                onReceivedSwitch((byte)read());
                                System.out.println("approach sensor");
                                // continue skips the extra read below, so switch and sensor
                                // messages take exactly two bytes.
                                continue;

                            case 49: // grey sensor status
                                onReceivedIR((byte)read());
                                System.out.println("grey sensor");

                                continue;

                            case 113: // firmware version
                                System.out.println("version:");
                                SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                // For example, the bytes 113, 5, x store version 5, and the read
                                // after the switch discards x.
                                int version = read();


                                editor.putInt("version",version);
                                editor.commit();

                                System.out.println(version);
                                break;


                        }
                        // Reached only for the version tag and for unknown tags, so an unknown tag
                        // and its following byte are both dropped.
                        read();
                    }
                    // The string extra is only logged and does not drive any callback.
                    final String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                    System.out.println("displayData " + data);
                }
            }
        }

    };

    /**
     * Lists the same three actions that mGattUpdateReceiver checks.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");

        return intentFilter;
    }

    public void onActivityResultProcess(int requestCode , int resultCode , Intent data) {
        // If the user refuses to turn Bluetooth on, the activity closes.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode , int resultCode , Intent data) {
        super.onActivityResult(requestCode , resultCode , data);
        onActivityResultProcess(requestCode , resultCode , data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Devices below API 18 lack Bluetooth Low Energy. The dialog's OK button closes the
        // activity, while Cancel lets it carry on.
        if(Build.VERSION.SDK_INT < 18){
            dialog(getString(R.string.versionCheck) + Build.VERSION.RELEASE);
        }

        PowerManager pm = (PowerManager)this.getSystemService(POWER_SERVICE);
        // Acquired in onResume and released in onPause, so the screen stays bright only while the
        // activity is in the foreground.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"SoundRecorder");

        mCurrentVersion = getSharedPreferences("SP", MODE_PRIVATE).getInt("version",0);
        // Both values default to 0 when nothing has been saved yet.
        mTargetVersion = getSharedPreferences("SP", MODE_PRIVATE).getInt("targetversion", 0);
        System.out.println("mCurrentVersion:"+mCurrentVersion);
        System.out.println("mTargetVersion:"+mTargetVersion);

        // Writes are dropped silently while no service is bound.
        mMsgHandle = new MsgHandle() {
            @Override
            public void write(byte[] theByte) {
                if (mFastBluetooth != null) {
                    mFastBluetooth.write(theByte , theByte.length);
                }
            }
        };
        // Created here on the main thread. The receiver, onResume and onPause all use it, so it
        // must exist before any of them run.
        mHandler = new Handler();

        startAutoScanRunnable = new Runnable() {
            @Override
            public void run() {

                // The null check is needed because this can run before the asynchronous binding
                // completes.
                if (mFastBluetooth!=null){
                    mFastBluetooth.startAutoScan();

                }
            }

        };



        Intent gattServiceIntent = new Intent(this , FastBluetooth.class);
        // Binding is asynchronous, and mFastBluetooth stays null until onServiceConnected runs.
        // BIND_AUTO_CREATE starts the service if needed.
        bindService(gattServiceIntent , mServiceConnection , BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName , IBinder service) {
            Log.i(TAG,"onServiceConnected: ");
            mFastBluetooth = ((FastBluetooth.LocalBinder) service).getService();
            if (mFastBluetooth == null) {
                Log.e(TAG, "Unable to connect Bluetooth service");
                finish();
            }

            // The user's answer comes back through onActivityResult as REQUEST_ENABLE_BT.
            if (!mFastBluetooth.mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent , REQUEST_ENABLE_BT);
            }


    // The subclass hook runs first. Scanning is then scheduled after 1 s, and the receiver is
    // registered and flagged so that it is unregistered only once.
    onService();
            mHandler.postDelayed(startAutoScanRunnable, 1000);
            registerReceiver(mGattUpdateReceiver , makeGattUpdateIntentFilter());
            isBroadCast = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG,"onServiceDisconnected: ");
            // Once this is null, read, available, isConnected and the write handler fall back to
            // their no-service results.
            mFastBluetooth = null;
        }
    };

    protected abstract void onConnected();

    protected abstract void onDisconnected();

    protected abstract void onService();

    /**
     * The OK button finishes the activity, while Cancel only dismisses the dialog.
     */
    protected void dialog(String theString){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(theString);

        builder.setTitle(R.string.Warning);

        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        CoordinationController.this.finish();
                    }
                });
        builder.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWakeLock!=null){
            mWakeLock.acquire();}


        // A scan is scheduled on every resume, so it restarts after returning from the background.
        // onPause removes any pending post.
        mHandler.postDelayed(startAutoScanRunnable , 1000);
    }

    final static int PERMISSION_REQUEST_COARSE_LOCATION = 123456;


    protected boolean finishOnChangeView = false;
    //set when switching to another view, so onPause keeps the Bluetooth connection open

    void setFinishOnChangeView(){

        finishOnChangeView= true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending scan so it cannot start while the activity is paused.
        mHandler.removeCallbacks(startAutoScanRunnable);
        if (mFastBluetooth!=null){
            mFastBluetooth.stopAutoScan();
            // When not switching views, the link is torn down. The disconnected action goes to
            // broadcastUpdate, the state is set to disconnected, the service is closed, and a
            // pending version check is cancelled so it cannot open another screen.
            if (!finishOnChangeView){
                mFastBluetooth.stopAutoScan();
                mFastBluetooth.isDisconnectForReconnect=false;
                mFastBluetooth.broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                mFastBluetooth.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                mFastBluetooth.close();

                mHandler.removeCallbacks(mCheckTimeOut);
            }
        }

        // Releases the lock taken in onResume, keeping each acquire matched by one release.
        if (mWakeLock!=null)
        mWakeLock.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is checked because versionTimeOut may already have unregistered the receiver.
        if (isBroadCast){isBroadCast=false;

            unregisterReceiver(mGattUpdateReceiver);

        }

        // Matches the bindService call in onCreate.
        unbindService(mServiceConnection);

    }

}
