/*
 * Holds one GATT connection to the robot and turns its callbacks into broadcastUpdate calls that
 * subclasses implement. Outgoing data is cut into pieces of at most 20 bytes in
 * mCharacteristicRingBuffer, and only one piece is in flight at a time. Each write callback is
 * posted to the main looper, where it clears mWriting and sends the next piece. Incoming bytes are
 * kept in receivedBuffer for read and available. connect must succeed and services must be
 * discovered before write or sendAT can send anything, because queue drops data while the GATT or
 * the target characteristic is null.
 */
package com.prilaria.angelo.vortex.VortexHelper.Bluno;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

/**
 * The BLE link to the robot: one GATT connection, its events turned into broadcastUpdate calls,
 * writes cut into 20-byte pieces and sent one after another, and the received bytes kept in
 * arrival order.
 */
public abstract class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Largest value one characteristic write carries.
     */
    private static final int MAX_WRITE_LENGTH = 20;

    /**
     * connect sets CONNECTING and a disconnect or close sets DISCONNECTED; isConnected compares
     * this field with STATE_CONNECTED.
     */
    public int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Created in onCreate on the main looper. Write completions are posted here, so the queue and
     * mWriting are changed from the main thread.
     */
    public Handler mHandler;
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothGattCharacteristic mModelNumberCharacteristic;
    public BluetoothGattCharacteristic mSerialPortCharacteristic;
    public BluetoothGattCharacteristic mCommandCharacteristic;
    /**
     * Where write() sends; FastBluetooth points it at the serial port.
     */
    public BluetoothGattCharacteristic mSCharacteristic;
    /**
     * Pieces waiting to be written, oldest first.
     */
    public ArrayDeque<PendingWrite> mCharacteristicRingBuffer = new ArrayDeque<>();
    /**
     * Received bytes: push adds the newest at the head, read() takes the oldest from the tail.
     */
    public ArrayDeque<Byte> receivedBuffer = new ArrayDeque<>();
    /**
     * Null before connect and after close; queue and sendNextPiece do nothing while it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * True from a write request until its onCharacteristicWrite is handled. It keeps queue from
     * starting a second write while one is in flight.
     */
    private boolean mWriting = false;

    /**
     * One piece of at most 20 bytes for one characteristic.
     */
    public static class PendingWrite {
        final BluetoothGattCharacteristic characteristic;
        final byte[] data;

        PendingWrite(BluetoothGattCharacteristic characteristic, byte[] data) {
            this.characteristic = characteristic;
            this.data = data;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                // Service discovery starts only after the connected broadcast; its result arrives
                // in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                // The GATT object stays open here; it is released only by close or by the next
                // connect.
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Success and failure are handled the same way: the in-flight flag clears and the next
            // queued piece is sent.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWriting = false;
                    sendNextPiece();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notified values go to the subclass together with their characteristic.
            broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Without a BluetoothManager the adapter stays null and every connect returns false.
        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();
        }
    }

    public abstract void broadcastUpdate(String action);

    public abstract void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic);

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Any earlier GATT is closed first, so only one connection is open at a time.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        // autoConnect is false, so this is a direct connection attempt to the given address.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Ends the link for good: the GATT is released, nothing stays queued and the state is
     * disconnected, so a new scan may connect again.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mCharacteristicRingBuffer.clear();
        mWriting = false;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean isConnected() {
        return mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null while no GATT exists.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt != null && characteristic != null) {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
    }

    /**
     * Sends data to the serial port.
     */
    public void write(byte[] data, int length) {
        queue(mSCharacteristic, data, length);
    }

    /**
     * Sends an AT command to the link's own command characteristic.
     */
    public void sendAT(byte[] data, int length) {
        queue(mCommandCharacteristic, data, length);
    }

    /**
     * Takes the oldest received byte, or -1 when none is left.
     */
    public int read() {
        // Example: bytes A then B pushed at the head give [B, A]; pollLast returns A first.
        Byte oldest = receivedBuffer.pollLast();
        return oldest == null ? -1 : oldest;
    }

    public int available() {
        return receivedBuffer.size();
    }

    private void queue(BluetoothGattCharacteristic characteristic, byte[] data, int length) {
        if (characteristic == null || mBluetoothGatt == null) {
            return;
        }
        // Example: length 45 gives the pieces 0–20, 20–40 and 40–45. A length of 0 queues nothing.
        for (int start = 0; start < length; start += MAX_WRITE_LENGTH) {
            int end = Math.min(length, start + MAX_WRITE_LENGTH);
            mCharacteristicRingBuffer.add(new PendingWrite(characteristic, Arrays.copyOfRange(data, start, end)));
        }
        // When a write is already in flight, its completion callback continues the chain.
        if (!mWriting) {
            sendNextPiece();
        }
    }

    private void sendNextPiece() {
        PendingWrite next = mCharacteristicRingBuffer.poll();
        if (next == null || mBluetoothGatt == null) {
            return;
        }
        mWriting = true;
        next.characteristic.setValue(next.data);
        // If the write is refused, the piece is dropped and the flag is cleared, so a later queue
        // call can start sending again.
        if (!mBluetoothGatt.writeCharacteristic(next.characteristic)) {
            mWriting = false;
            Log.w(TAG, "write failed");
        }
    }
}
