/*
 * Runs a bound service that keeps a BLE link to one serial-port peripheral. It scans, pools scan
 * results by address with their best signal, picks a device and connects, then checks the
 * discovered characteristics and sends a setup sequence. Two handler tasks drive the cycle:
 * interval re-runs reload() every 5000 ms while disconnected, and timeOut forces a reset if a
 * connection attempt does not reach readyToCommunicate in time. These paths share
 * mConnectionState, the isAutoScanning and mScanning flags, the deviceArray pool and the stored
 * identifier of the last chosen device. isDisconnectForReconnect must be set before
 * didDisconnectDevice is called for it to close the link and restart auto scanning.
 */
package com.prilaria.angelo.vortex.VortexHelper.Helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.prilaria.angelo.vortex.VortexHelper.Bluno.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class FastBluetooth extends BluetoothLeService implements DFBlunoDelegate
{

    private static final String 		TAG 										= FastBluetooth.class.getSimpleName();
    /**
     * Characteristic UUIDs, matched as lowercase strings against getUuid().toString() in
     * getGattServices and broadcastUpdate; all three must be found for a connection to be
     * accepted.
     */
    public static final String 			ModelNumberStringUUID 						= "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String 			SerialPortUUID 								= "0000dfb1-0000-1000-8000-00805f9b34fb";
    public static final String 			CommandUUID 								= "0000dfb2-0000-1000-8000-00805f9b34fb";
    private final ScheduledExecutorService scheduler 								= Executors.newScheduledThreadPool(1);
    /**
     * Guards startAutoScan so that a second call while a cycle is running does not start another
     * one; only stopAutoScan clears it.
     */
    boolean 							isAutoScanning 								= false;
    /**
     * Rebuilt on each service discovery, with one list of characteristics per service.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> 	mGattCharacteristics;
    private String 						localAddress;
    /**
     * One scan result per address; rssi is raised by later, stronger readings (see
     * didDiscoverDevice).
     */
    private class DeviceAddressRSSIPool
    {
        String 	address;
        int rssi;
        DeviceAddressRSSIPool(String theAddress,int theRssi)
        {
            this.address=theAddress;
            this.rssi=theRssi;
        }
    }
    /**
     * Set to "reading" just before the version query is sent; broadcastUpdate then takes the next
     * non-command notification as the reply and replaces this value with that text.
     */
    public String hardwareVersion="";
    private final IBinder 				mBinder 									= new LocalBinder();
    /**
     * Pool emptied each time scan() is called and read by tryConnect.
     */
    private ArrayList<DeviceAddressRSSIPool> 	deviceArray 								= new ArrayList<DeviceAddressRSSIPool>();
    /**
     * Set and cleared inside posted tasks rather than at call time, so scan() and stop() test its
     * value before their own task has run.
     */
    private boolean 					mScanning 									= false;
    /**
     * Each scan result goes to didDiscoverDevice; the scan record is not used.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
        {
            Log.d(TAG, "onLeScan: "+"Address:"+device.getAddress()+"  Rssi:"+String.valueOf(rssi));
            FastBluetooth.this.didDiscoverDevice(device.getAddress(),rssi);
        }
    };
    /**
     * One-shot flag: didDisconnectDevice acts on it and then clears it, so each arming yields one
     * close-and-rescan. Starts true.
     */
    public boolean isDisconnectForReconnect=true;
    /**
     * Polling loop of the auto-scan cycle. begin() starts it after 500 ms, and it reposts itself
     * every 5000 ms while the link is disconnected. It ends auto scanning as soon as the state is
     * anything else, including connecting.
     */
    Runnable interval=new Runnable()
    {
        @Override
        public void run()
        {
            if(mConnectionState!=BluetoothProfile.STATE_DISCONNECTED)
            {
                stopAutoScan();
            }
            else
            {
                // reload() uses what the pool gathered since the last scan() and, if nothing fits,
                // clears the pool and scans again.
                reload();
                mHandler.postDelayed(interval, 5000);
            }
        }
    };

    /**
     * Armed for 4000 ms by connectToDevice and for 6000 ms by getGattServices; readyToCommunicate
     * and the connected and disconnected updates in broadcastUpdate cancel it.
     */
    Runnable timeOut=new Runnable()
    {
        @Override
        public void run()
        {
            Log.i(TAG, "timeOut: ");
            // A link that is still not disconnected when the timer fires is torn down through the
            // reconnect path: arming the flag first lets didDisconnectDevice close and restart
            // auto scanning, and the intent tells listeners.
            if(mConnectionState!=BluetoothProfile.STATE_DISCONNECTED)
            {
                isDisconnectForReconnect=true;
                didDisconnectDevice("");
                final Intent intent = new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                sendBroadcast(intent);
            }
            else
            {
                // stopAutoScan comes first so that the isAutoScanning check in startAutoScan
                // passes.
                stopAutoScan();
                startAutoScan();
            }

        }
    };

    /**
     * Removing interval ends the polling loop; stop() only takes effect if a scan is running.
     */
    public void stopAutoScan()
    {
        mHandler.removeCallbacks(interval);
        isAutoScanning =false;
        stop();
    }

    /**
     * Does nothing while auto scanning or while the link is not disconnected, so repeated calls do
     * not stack interval tasks.
     */
    public void startAutoScan()
    {
        if(!isAutoScanning && mConnectionState==BluetoothProfile.STATE_DISCONNECTED)
        {
            isAutoScanning =true;
            begin();
        }
    }


    /**
     * Returned by onBind so that a binding component can call this service's public methods
     * directly.
     */
    public class LocalBinder extends Binder
    {
        public FastBluetooth getService()
        {
            return FastBluetooth.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    /**
     * Address of the device last chosen by signal strength; unlockConnected and a failed
     * characteristic check overwrite it with an empty string.
     */
    private String 						getIdentifier()
    {
        SharedPreferences sp = this.getSharedPreferences("", MODE_PRIVATE);
        Log.i(TAG, "getIdentifier: "+sp.getString("identifier", ""));
        return sp.getString("identifier", "");
    }

    /**
     * commit() writes synchronously, so the next getIdentifier sees the new value.
     */
    private void 						setIdentifier(String theIdentifier)
    {
        SharedPreferences sp = this.getSharedPreferences("", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("identifier", theIdentifier);
        editor.commit();
        Log.i(TAG, "setIdentifier: "+theIdentifier);
    }

    /**
     * Clears the pool on every call, even when a scan is already running. The scan itself starts
     * 500 ms later, and only if mScanning is still false at that point.
     */
    void scan()
    {
        deviceArray.clear();
        if (!mScanning && mBluetoothAdapter != null)
        {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    if (!mScanning) {
                        mScanning = true;
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                    }
                }
            }, 500);
        }
    }

    /**
     * Posts the stop with no delay instead of running it inline; mScanning stays true until that
     * task runs.
     */
    void stop()
    {
        if (mScanning && mBluetoothAdapter!=null)
        {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mScanning) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        mScanning = false;
                    }
                }
            }, 0);
        }
    }

    void sendMessage(byte[] theByte)
    {
        write(theByte,theByte.length);
    }

    /**
     * Chooses a device from the pool, calls connectToDevice and returns whether one was chosen.
     * Readings from -55 to 0 dBm count as near; if any exist, the strongest reading is connected
     * and stored as the identifier. Otherwise the stored identifier is used only if it is in the
     * pool, and it is not stored again.
     */
    boolean tryConnect()
    {
        ArrayList<DeviceAddressRSSIPool> deviceArray_ = new ArrayList<DeviceAddressRSSIPool>();
        for (DeviceAddressRSSIPool dev : deviceArray)
        {

            if(dev.rssi>=-55 && dev.rssi<=0)
            {
                deviceArray_.add(dev);
            }
            Log.d(TAG, "tryConnect: rssi:"+String.valueOf(dev.rssi));
        }

        if(deviceArray_.size()==0 )
        {
            if(!getIdentifier().equals(""))
            {
                String selectDevice="";
                // If an address appeared more than once the last match would win, but
                // didDiscoverDevice keeps addresses unique.
                for (DeviceAddressRSSIPool dev : deviceArray)
                {
                    Log.i(TAG, "tryConnect getIdentifier: "+getIdentifier());
                    Log.i(TAG, "tryConnect address: "+dev.address);
                    if(dev.address.equals(getIdentifier()))
                    {
                        selectDevice=dev.address;
                    }
                }
                if(!selectDevice.equals(""))
                {
                    connectToDevice(selectDevice);
                    return true;
                }
                else
                    return false;
            }
            else
                return false;
        }
        else  //at least one Object
        {
            // The loop covers the whole pool, not only the near list, so slot 0 ends with the
            // highest rssi seen anywhere. Example: pool A -70, B -50, C -40 gives the near list B,
            // C; slot 0 starts as B and is replaced by C, so C is connected and stored.
            for(DeviceAddressRSSIPool dev : deviceArray)
            {
                if(dev.rssi>deviceArray_.get(0).rssi)
                {
                    deviceArray_.set(0,dev);
                }
            }
            String selectDevice=deviceArray_.size()>0?deviceArray_.get(0).address:"";
            if(!selectDevice.equals(""))
            {
                connectToDevice(selectDevice);
                // Stored after the connect call so that a later cycle can fall back to this
                // address when no device is near.
                setIdentifier(deviceArray_.get(0).address);
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Called by interval; a failed pick restarts the scan, which also empties the pool.
     */
    void reload()
    {
        Log.i(TAG, "reload: try reload");
        if(!tryConnect())
        {
            stop();
            scan();
        }
    }

    /**
     * Drops the current device. A live link takes the same reconnect path as timeOut, and an idle
     * one restarts auto scanning. In both cases the stored identifier is cleared, so tryConnect
     * can no longer fall back to it.
     */
    public void unlockConnected()
    {
        if(mConnectionState!=BluetoothProfile.STATE_DISCONNECTED)
        {
            isDisconnectForReconnect=true;
            didDisconnectDevice("");
            final Intent intent = new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            sendBroadcast(intent);
        }
        else
        {
            stopAutoScan();
            startAutoScan();
        }
        setIdentifier("");
    }


    /**
     * Called by startAutoScan; the scan and the interval loop are both posted with a 500 ms delay.
     */
    public void begin()
    {
        Log.i(TAG, "begin: ");
        scan();
        mHandler.postDelayed(interval, 500);
    }

    /**
     * Cancels auto scanning first. A link that is not disconnected is only disconnected here, with
     * no connect, and an empty address restarts auto scanning. Otherwise the timeout is rearmed
     * for 4000 ms, connect runs in a posted task and the scan is stopped.
     */
    void connectToDevice(final String device)
    {
        Log.i(TAG, "connectToDevice: ");
    	stopAutoScan();
        if( mConnectionState != BluetoothProfile.STATE_DISCONNECTED)
        {
            disconnect();
        }
        else if(device.equals(""))
        {
            startAutoScan();
        }
        else
        {
            // Removing before posting keeps a single pending timeout.
            mHandler.removeCallbacks(timeOut);
            mHandler.postDelayed(timeOut, 4000);
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    System.out.println("Handler connect");
                    connect(device);
                }
            });
            stop();
        }
    }

    /**
     * Records support and starts or stops the scan; it does not start the interval loop.
     */
    @Override
    public void bleDidUpdateState(boolean bleSupported)
    {
        if(bleSupported)
        {
            isBleSupported=true;
            scan();
        }
        else
        {
            isBleSupported=false;
            stop();
        }
    }

    /**
     * Keeps one entry per address and raises its rssi only for stronger, non-positive readings: an
     * entry at -70 becomes -60 on a -60 reading and stays at -60 on a later -80. A new address is
     * added with its first reading unchanged.
     */
    @Override
    public void didDiscoverDevice(String address,int rssi)
    {
        boolean isRepeat=false;
        for(DeviceAddressRSSIPool device : deviceArray)
        {
            if(!device.address.equals(address))
                continue;
            else
            {
                if(rssi>device.rssi && rssi<=0)
                {
                    device.rssi=rssi;
                }
                isRepeat=true;
                break;
            }
        }
        if(!isRepeat)
            deviceArray.add(new DeviceAddressRSSIPool(address,rssi));
    }

    /**
     * Runs from the services-discovered update. It rebuilds the characteristic lists and looks for
     * the model-number, serial-port and command characteristics by UUID; a later match with the
     * same UUID replaces an earlier one.
     */
    private void getGattServices(List<BluetoothGattService> gattServices)
    {
        if (gattServices == null) return;
        String uuid = null;

        mModelNumberCharacteristic = null;
        mSerialPortCharacteristic = null;
        mCommandCharacteristic = null;
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServices)
        {
            uuid = gattService.getUuid().toString();
            System.out.println("displayGattServices + uuid=" + uuid);
            List<BluetoothGattCharacteristic> gattCharacteristics =gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =new ArrayList<BluetoothGattCharacteristic>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
            {
                charas.add(gattCharacteristic);
                uuid = gattCharacteristic.getUuid().toString();
                if (uuid.equals(ModelNumberStringUUID))
                {
                    mModelNumberCharacteristic = gattCharacteristic;
                    System.out.println("mModelNumberCharacteristic  "+ mModelNumberCharacteristic.getUuid().toString());
                }
                else if(uuid.equals(SerialPortUUID))
                {
                    mSerialPortCharacteristic = gattCharacteristic;
                    System.out.println("mSerialPortCharacteristic  "+ mSerialPortCharacteristic.getUuid().toString());
                }
                else if(uuid.equals(CommandUUID))
                {
                    mCommandCharacteristic = gattCharacteristic;
                    System.out.println("mCommandCharacteristic  "+ mCommandCharacteristic.getUuid().toString());
                }
            }

            mGattCharacteristics.add(charas);
        }
        // Missing any of the three rejects the device. The stored identifier is cleared so
        // fallback cannot pick it, and the reconnect flag is armed. The state is forced to
        // disconnected, so when timeOut fires 6000 ms later it restarts auto scanning, unless the
        // timeout is cancelled first.
        if (mModelNumberCharacteristic == null || mSerialPortCharacteristic == null || mCommandCharacteristic==null)
        {
            Log.v(TAG, "Characteristic not match");
            setIdentifier("");
            isDisconnectForReconnect=true;
            disconnect();
            mHandler.removeCallbacks(timeOut);
            mHandler.postDelayed(timeOut, 6000);
            mConnectionState=BluetoothProfile.STATE_DISCONNECTED;
            return;
        }
        else
        {
            // The state becomes connected only here. The setup below is queued 200 ms apart so the
            // steps go out in this order, and readyToCommunicate at 800 ms cancels the pending
            // timeout.
            mSCharacteristic = mSerialPortCharacteristic;
            setCharacteristicNotification(mSCharacteristic, true);
            setCharacteristicNotification(mCommandCharacteristic, true);
            mConnectionState = BluetoothProfile.STATE_CONNECTED;
            final Intent intent = new Intent("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            sendBroadcast(intent);
            mCharacteristicRingBuffer.clear();
            // Resets the stored version values for this connection; broadcastUpdate writes
            // hardwareVersionNumber later.
            SharedPreferences sp = this.getSharedPreferences("SP", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("version",0);
            editor.putInt("targetversion",0);
            editor.putString("hardwareversion","");
            editor.commit();
            mHandler.postDelayed(new Runnable()
            {
                       @Override
                       public void run()
                       {
                           String strCmd ="AT+PASSWORD=DFRobot\r\n";
                           sendAT(strCmd.getBytes(),strCmd.getBytes().length);
                       }
            }, 200);
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    String strCmd ="AT+CURRUART=9600\r\n";
                    sendAT(strCmd.getBytes(),strCmd.getBytes().length);
                }
            }, 400);
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    //read hardware version

                    hardwareVersion="reading";
                    // hardwareVersion is set before the query is sent, so broadcastUpdate
                    // recognises the reply notification.
                    String strCmd ="AT+VERSION=?\r\n";
                    sendAT(strCmd.getBytes(),strCmd.getBytes().length);
                }
            }, 600);

            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    write(new byte[] {112},1);
                    write(new byte[] {96},1);
                    readyToCommunicate("");
                }
            }, 800);

        }


    }


    /**
     * Handles link events by action string. Connected only cancels the timeout and is not
     * forwarded here, because getGattServices broadcasts it once the characteristic check passes.
     * Disconnected cancels the timeout, runs didDisconnectDevice and forwards the intent.
     * Services-discovered hands the services to getGattServices in a posted task.
     */
    @Override
    public void broadcastUpdate(final String action)
    {
        final Intent intent = new Intent(action);

        if (action.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED"))
        {
            mHandler.removeCallbacks(timeOut);
        }
        else if (action.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"))
        {   mHandler.removeCallbacks(timeOut);
            didDisconnectDevice("");
            sendBroadcast(intent);
        }
        else if (action.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"))
        {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BluetoothGattService gattService : getSupportedGattServices())
                    {
                        System.out.println("ACTION_GATT_SERVICES_DISCOVERED  "+ gattService.getUuid().toString());
                    }
                    getGattServices(getSupportedGattServices());
                }
            });

        }
    }

    /**
     * Command-characteristic data is appended byte by byte to receivedBuffer, and the intent
     * carries only the buffer's new size as text. Data from any other characteristic is sent as a
     * string. The intent is broadcast under the given action in both cases.
     */
    @Override
    public void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic)
    {
        final Intent intent = new Intent(action);

        System.out.println("BluetoothLeService broadcastUpdate");

        byte[] data = characteristic.getValue();
        if (CommandUUID.equals(characteristic.getUuid().toString()))
        {
            for(int i=0;i<data.length;i++)
                receivedBuffer.push(data[i]);

            Log.d(TAG, "receivedBuffer length: " + String.valueOf(receivedBuffer.size()));
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", String.valueOf(receivedBuffer.size()));

        }
		else {

            // While a version read is pending, the first non-command notification is taken as the
            // reply, which also ends the pending state.
            if(hardwareVersion.equals("reading"))
            {
                hardwareVersion=new String(data);
                Log.i(TAG, "hardwareversion: "+hardwareVersion);
                if(hardwareVersion.contains(""))
                {
                    // Adding 0.5 before rounding moves a fraction up: 1.2 gives 2, while a whole 2
                    // gives 3. Text that is not numeric makes Double.valueOf throw
                    // NumberFormatException.
                    double hardwareVersionNumber=Math.round(Double.valueOf(hardwareVersion.substring(hardwareVersion.indexOf("")+1)) + 0.5);
                    SharedPreferences sp= getSharedPreferences("SP", MODE_PRIVATE);
                    SharedPreferences.Editor editor=sp.edit();
                    editor.putInt("hardwareVersionNumber",(int)hardwareVersionNumber);
                    editor.commit();
                    Log.i(TAG, "hardwareVersionNumber: "+(int)hardwareVersionNumber);
                    setCharacteristicNotification(mCommandCharacteristic, false);
                }
            }
            if (data != null && data.length > 0)
            {
                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", new String(data));
            }
        }
        sendBroadcast(intent);
    }

    /**
     * Cancels the connect timeout, so timeOut does not tear down a link that reached this point.
     */
    @Override
    public void readyToCommunicate(String dev)
    {
        mHandler.removeCallbacks(timeOut);
    }

    /**
     * Acts only when isDisconnectForReconnect is set and clears it, so one arming gives one
     * restart. The close and the restart run in a posted task after the current one.
     */
    @Override
    public void didDisconnectDevice(String dev)
    {
        Log.i(TAG, "didDisconnectDevice: ");
        if(isDisconnectForReconnect)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    close();
                    stopAutoScan();
                    startAutoScan();
                }
            }, 0);

            isDisconnectForReconnect=false;
        }
    }

    @Override
    public void didWriteData(String dev)
    {

    }

    @Override
    public void didReceiveData(String dev)
    {

    }

    /**
     * Cancels the timeout and the polling loop before close(), which is posted and so runs after
     * this method returns.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "onDestroy: here");
        mHandler.removeCallbacks(timeOut);
        stopAutoScan();
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                close();
            }
        }, 0);
    }
    boolean isBleSupported=false;
}
