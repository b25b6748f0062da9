package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ImageView;

import com.prilaria.angelo.vortex.R;
import com.prilaria.angelo.vortex.VortexHelper.Helper.FastBluetooth;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part of the start, what Android does on a phone: Bluetooth on, the phone's sensors,
 * the stand-in robot powered on nearby, the FastBluetooth service bound, the launcher activity
 * started and given the window's focus, and each activity the app starts brought up the same way
 * while the one it leaves is stopped. Run it with the README's start command; the tests use it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static final String ROBOT_ADDRESS = "C4:BE:84:00:00:01";

    /** Powers the robot on nearby and starts the launcher activity, with Bluetooth on or off. */
    public static ActivityController<? extends Activity> launch(StandInRobot robot, boolean bluetoothOn) throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBluetoothAdapter adapter = shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        adapter.setEnabled(bluetoothOn);
        // Off is off: no LE scan either, as on a phone with Bluetooth switched off.
        adapter.setBleScanAlwaysAvailable(bluetoothOn);
        // A phone has these sensors; the driving, golf and shake screens look them up.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION}) {
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
        }
        robot.powerOn();
        FastBluetooth service = Robolectric.buildService(FastBluetooth.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FastBluetooth.class),
                service.onBind(new Intent(app, FastBluetooth.class)));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().windowFocusChanged(true);
    }

    /** Brings up the activity that the current one started, and stops the current one. */
    public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> current) throws ReflectiveOperationException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        current.pause();
        ActivityController<? extends Activity> started = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().windowFocusChanged(true);
        current.stop().destroy();
        idle(0);
        return started;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void start() throws Exception {
        StandInRobot robot = new StandInRobot(RuntimeEnvironment.getApplication(), ROBOT_ADDRESS, -40);
        Activity home = launch(robot, true).get();
        idle(15000);
        ImageView connection = home.findViewById(R.id.homeConnect);
        int shown = shadowOf(connection.getDrawable()).getCreatedFromResId();
        System.out.println("Home screen: " + home.getClass().getSimpleName() + ", connection icon: "
                + home.getResources().getResourceEntryName(shown));
        System.out.println("Robot " + robot.address + " log:");
        for (String line : robot.log) {
            System.out.println("  " + line);
        }
    }
}
