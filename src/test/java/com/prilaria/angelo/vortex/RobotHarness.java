package com.prilaria.angelo.vortex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

import standin.AppStart;
import standin.StandInRobot;

/**
 * Runs the app as the start does, with the stand-in robot, and acts as a user: touches through
 * each view's own listener, sensor readings through the sensor shadow.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobotHarness {
    /** The girl, role 0, at rest: her top LEDs, skirt and face, as the bumping and golf screens show them. */
    protected static final List<String> STANDBY = List.of("topLed 8 rgb 127 127 0 time 15", "topLed 55 rgb 0 85 127 time 15",
            "skirtLed 255 rgb 0 85 127 time 15", "face 15 colour 2");

    protected StandInRobot robot;
    protected ActivityController<? extends Activity> screen;

    /** Starts the app; the robot connects unless the test moves on within the first seconds. */
    protected void start(long millis) throws Exception {
        robot = new StandInRobot(RuntimeEnvironment.getApplication(), AppStart.ROBOT_ADDRESS, -40);
        screen = AppStart.launch(robot, true);
        AppStart.idle(millis);
    }

    /** Taps the view and brings up the screen that it starts. */
    protected Activity open(int id) {
        tap(id);
        try {
            screen = AppStart.follow(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppStart.idle(100);
        return screen.get();
    }

    /** The app goes to the background, which drops the link, and comes back until the robot is connected again. */
    protected void leaveAndComeBack() {
        screen.pause().stop();
        AppStart.idle(1000);
        screen.restart().resume();
        AppStart.idle(15000);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) screen.get().findViewById(id);
    }

    protected void tap(int id) {
        touch(id, MotionEvent.ACTION_DOWN, 1, 1);
        touch(id, MotionEvent.ACTION_UP, 1, 1);
    }

    protected void touch(int id, int action, float x, float y) {
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        AppStart.idle(0);
    }

    /** What the robot logged while the action ran, and in the 50 ms after it. */
    protected List<String> sent(Runnable action) {
        int mark = robot.log.size();
        action.run();
        AppStart.idle(50);
        return new ArrayList<>(robot.log.subList(mark, robot.log.size()));
    }

    /** The drawable resource that an ImageView shows. */
    protected String shown(int id) {
        ImageView image = view(id);
        return image.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    protected void sensor(int type, float... values) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(manager.getDefaultSensor(type)).setValues(values).build());
        AppStart.idle(0);
    }

    /** The help button shows its panel and the panel's close button hides it. */
    protected void assertHelpOpensAndCloses(int help, int panel, int close) {
        tap(help);
        assertEquals(View.VISIBLE, visibility(panel));
        tap(close);
        assertEquals(View.INVISIBLE, visibility(panel));
    }

    protected int visibility(int id) {
        return view(id).getVisibility();
    }
}
