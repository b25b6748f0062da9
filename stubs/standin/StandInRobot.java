/*
 * Plays the robot on Robolectric's Bluetooth shadows. powerOn registers accept as the device's
 * connection interceptor and posts a main-looper task that reports the device to each registered
 * LE scan callback, then reposts itself every 200 ms, so the device keeps showing up to scans only
 * while the looper is idled. accept builds the single primary service and swaps in a callback that
 * hands each written value to received before forwarding it to the app's own callback. received
 * splits command writes into CRLF-terminated AT lines, and splits serial writes into whole binary
 * commands, keeping any incomplete tail for the next write. Which serial decoder runs depends on
 * inBootloader, which the AT+P05+OUT commands switch. Every reply goes through notifyApp, which
 * posts it to the looper and drops it if there is no link or the link is disconnected, so a test
 * sees answers only after idling.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the robot, a Bluetooth LE device that is not rebuilt here. It lives on
 * Robolectric's Bluetooth shadows: it advertises to the app's LE scan, accepts the GATT
 * connection, offers the model-number, serial-port and command characteristics, and sits on the
 * link so that it sees every write. Running, it decodes the app's command stream into {@link #log};
 * reset into its bootloader, it answers the STK500 upload and keeps the programmed flash.
 */
public class StandInRobot {
    static final UUID SERVICE = UUID.fromString("0000dfb0-0000-1000-8000-00805f9b34fb");
    static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL_PORT = UUID.fromString("0000dfb1-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND = UUID.fromString("0000dfb2-0000-1000-8000-00805f9b34fb");
    private static final int ADVERTISING_INTERVAL_MS = 200;

    public final String address;
    public final int rssi;
    /** Answer to AT+VERSION=?. */
    public String hardwareVersion = "V1.8";
    /** Answer to the version request 0x70; 17 is current. */
    public int firmwareVersion = 17;
    /** One readable line per command received, in order. */
    public final List<String> log = new ArrayList<>();
    public boolean inBootloader = false;
    /** The order in which service discovery lists the robot's characteristics. */
    public final UUID[] characteristics = {MODEL_NUMBER, SERIAL_PORT, COMMAND};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] flash = new byte[32 * 1024];
    private final byte[] eeprom = new byte[1024];
    private int flashEnd = 0;
    private int wordAddress = 0;
    private final ByteArrayOutputStream serialIn = new ByteArrayOutputStream();
    private final ByteArrayOutputStream commandIn = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public StandInRobot(Context context, String address, int rssi) {
        this.address = address;
        this.rssi = rssi;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
    }

    /** Starts advertising and accepting connections. */
    public void powerOn() {
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, rssi, new byte[0]);
                }
                handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        });
    }

    /** The bytes programmed so far, from address 0 to the end of the last page written. */
    public byte[] flashImage() {
        return Arrays.copyOf(flash, flashEnd);
    }

    /** Reports a hit of the bump switch (65, value). */
    public void sendSwitch(int value) {
        notifyApp(COMMAND, 65, value);
    }

    /** Reports the IR edge sensor (49, value). */
    public void sendIR(int value) {
        notifyApp(COMMAND, 49, value);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        serialIn.reset();
        commandIn.reset();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristics) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowOf(newGatt).addDiscoverableService(service);
        app = shadowOf(newGatt).getGattCallback();
        // Every write passes the robot first, then reaches the app's callback.
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received(c.getUuid(), c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }
        });
        handler.post(() -> shadowOf(newGatt).notifyConnection(address));
    }

    private void received(UUID uuid, byte[] value) {
        if (COMMAND.equals(uuid)) {
            commandIn.write(value, 0, value.length);
            String text = commandIn.toString(StandardCharsets.US_ASCII);
            int end;
            while ((end = text.indexOf("\r\n")) >= 0) {
                atCommand(text.substring(0, end));
                text = text.substring(end + 2);
            }
            commandIn.reset();
            commandIn.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
        } else if (SERIAL_PORT.equals(uuid)) {
            serialIn.write(value, 0, value.length);
            byte[] stream = serialIn.toByteArray();
            int used = inBootloader ? bootloader(stream) : running(stream);
            serialIn.reset();
            serialIn.write(stream, used, stream.length - used);
        }
    }

    private void atCommand(String command) {
        log.add(command);
        switch (command) {
            case "AT+VERSION=?":
                notifyApp(SERIAL_PORT, hardwareVersion.getBytes(StandardCharsets.US_ASCII));
                break;
            case "AT+P05+OUT=0":
                inBootloader = true;
                serialIn.reset();
                log.add("reset into bootloader");
                break;
            case "AT+P05+OUT=1":
                if (inBootloader) {
                    inBootloader = false;
                    serialIn.reset();
                    log.add("running");
                }
                break;
            default:
                break;
        }
    }

    /** Length of each running command by its first byte, as the app's MsgHandle writes them. */
    private static int length(int code) {
        switch (code) {
            case 0x03: case 0x01: return 6;
            case 0x20: return 4;
            case 0x02: case 0x10: return 3;
            case 0x21: case 0x22: case 0x12: case 0x33: case 0x32: case 0x42: case 0x40: return 2;
            default: return 1;
        }
    }

    /** Decodes whole commands from the stream; returns how many bytes it used. */
    private int running(byte[] s) {
        int i = 0;
        while (i < s.length && i + length(s[i] & 0xFF) <= s.length) {
            int code = s[i] & 0xFF;
            int a = i + 1 < s.length ? s[i + 1] & 0xFF : 0;
            int b = i + 2 < s.length ? s[i + 2] & 0xFF : 0;
            int c = i + 3 < s.length ? s[i + 3] & 0xFF : 0;
            int d = i + 4 < s.length ? s[i + 4] & 0xFF : 0;
            int e = i + 5 < s.length ? s[i + 5] & 0xFF : 0;
            switch (code) {
                case 0x03: log.add("topLed " + a + " rgb " + b + " " + c + " " + d + " time " + e); break;
                case 0x01: log.add("skirtLed " + a + " rgb " + b + " " + c + " " + d + " time " + e); break;
                case 0x02: log.add("face " + a + " colour " + b); break;
                case 0x20: log.add("move " + a + " " + b + " " + c); break;
                case 0x21: log.add("pid " + a); break;
                case 0x22: log.add("pll " + a); break;
                case 0x12: log.add("volume " + a); break;
                case 0x10: log.add("music " + a + " repeat " + b); break;
                case 0x11: log.add("musicStop"); break;
                case 0x33: log.add("autoIR " + a); break;
                case 0x32: log.add("irThreshold " + a); break;
                case 0x42: log.add("autoSwitch " + a); break;
                case 0x60: log.add("connected"); break;
                case 0x80: log.add("save"); break;
                case 0x40: log.add("dance " + a); break;
                case 0x34: log.add("grayCheck"); break;
                case 0x70:
                    log.add("versionRequest");
                    notifyApp(COMMAND, 113, firmwareVersion, 0);
                    break;
                default: log.add("unknown " + code); break;
            }
            i += length(code);
        }
        return i;
    }

    /** Answers whole STK500 commands from the stream; returns how many bytes it used. */
    private int bootloader(byte[] s) {
        int i = 0;
        while (i < s.length) {
            int code = s[i] & 0xFF;
            int size;
            switch (code) {
                case '0': case 'P': case 'Q': size = 2; break;
                case 'A': size = 3; break;
                case 'U': size = 4; break;
                case 'V': size = 6; break;
                case 'E': size = 7; break;
                case 'B': size = 22; break;
                case 'd': size = i + 3 <= s.length ? 5 + (((s[i + 1] & 0xFF) << 8) | (s[i + 2] & 0xFF)) : Integer.MAX_VALUE; break;
                default: size = 1; break;
            }
            if (size > s.length - i) {
                break;
            }
            if ((s[i + size - 1] & 0xFF) != 0x20) {
                notifyApp(COMMAND, 0x15);
            } else if (code == 'A') {
                notifyApp(COMMAND, 0x14, parameter(s[i + 1] & 0xFF), 0x10);
            } else if (code == 'V') {
                // 0xA0 reads the EEPROM at the address in the next two bytes.
                int value = (s[i + 1] & 0xFF) == 0xA0 ? eeprom[(((s[i + 2] & 0xFF) << 8) | (s[i + 3] & 0xFF)) % eeprom.length] : 0;
                notifyApp(COMMAND, 0x14, value, 0x10);
            } else {
                if (code == 'U') {
                    wordAddress = (s[i + 1] & 0xFF) | ((s[i + 2] & 0xFF) << 8);
                } else if (code == 'd') {
                    int start = wordAddress * 2;
                    System.arraycopy(s, i + 4, flash, start, size - 5);
                    flashEnd = Math.max(flashEnd, start + size - 5);
                    log.add("program page " + start + " " + (size - 5) + " bytes");
                } else if (code == 'Q') {
                    log.add("leave programming");
                }
                notifyApp(COMMAND, 0x14, 0x10);
            }
            i += size;
        }
        return i;
    }

    /** Get-parameter answers: hardware version 2, software 4.4. */
    private static int parameter(int parameter) {
        switch (parameter) {
            case 0x80: return 2;
            case 0x81: case 0x82: return 4;
            default: return 0;
        }
    }

    private void notifyApp(UUID uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        notifyApp(uuid, value);
    }

    /** Sends a notification on one of the robot's characteristics, as the radio would: later. */
    private void notifyApp(UUID uuid, byte[] value) {
        final BluetoothGatt link = gatt;
        handler.post(() -> {
            if (link == null || !shadowOf(link).isConnected()) {
                return;
            }
            BluetoothGattCharacteristic characteristic = link.getService(SERVICE).getCharacteristic(uuid);
            characteristic.setValue(value);
            app.onCharacteristicChanged(link, characteristic);
        });
    }
}
