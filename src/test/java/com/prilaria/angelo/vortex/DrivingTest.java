/*
 * Drives the driving screen through RobotHarness and checks the robot's logged commands and the
 * button images when the screen is started, tilted, coloured, given music taps, left, or used
 * without a link. Each test calls start, opens the screen from its home tile and then acts. tilt
 * feeds orientation readings through sent, so each assertion holds exactly the lines logged during
 * the reading and the 50 ms after it. start(100) idles too briefly for the robot to connect, and
 * the last test relies on that.
 */
package com.prilaria.angelo.vortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;

public class DrivingTest extends RobotHarness {

    /** The phone's orientation: pitch and roll in degrees, as the orientation sensor gives them. */
    private List<String> tilt(float pitch, float roll) {
        // The first value, azimuth, is 0; pitch goes second and roll third.
        return sent(() -> sensor(Sensor.TYPE_ORIENTATION, 0, pitch, roll));
    }

    @Test
    public void startAndTiltDrive() throws Exception {
        start(15000);
        // Only entries 0, 4 and 5 of what entering logs are pinned, so the entries between them
        // may change without failing here.
        List<String> ready = sent(() -> open(R.id.homeDrivingCar));
        assertEquals("autoSwitch 1", ready.get(0));
        assertEquals("face 15 colour 2", ready.get(4));
        assertEquals("volume 20", ready.get(5));
        tap(R.id.drivingStart);
        assertEquals("driving_stop_3x", shown(R.id.drivingStart));
        // The first level reading sends both lines, but the same reading again sends nothing, so a
        // repeated reading adds no command.
        assertEquals(List.of("pid 1", "move 198 198 0"), tilt(0, 0));
        assertEquals(List.of(), tilt(0, 0));
        // Opposite pitches mirror each other: one wheel value is 191 and the other 0, swapped when
        // the sign flips.
        assertEquals(List.of("pid 0", "move 191 0 0"), tilt(-30, 0));
        assertEquals(List.of("pid 0", "move 0 191 0"), tilt(30, 0));
        // A roll of 80 with no pitch goes back to pid 1 with an equal, lower move on both sides.
        assertEquals(List.of("pid 1", "move 70 70 0"), tilt(0, 80));
        // Tapping the button while driving stops the robot with a zero move and puts back the
        // start image.
        assertEquals(List.of("pid 0", "move 0 0 0"), sent(() -> tap(R.id.drivingStart)));
        assertEquals("driving_start_3x", shown(R.id.drivingStart));
    }

    @Test
    public void comingBackOneTapStartsTiltDrivingAgain() throws Exception {
        start(15000);
        open(R.id.homeDrivingCar);
        tap(R.id.drivingStart);
        // After the round trip the button shows start again, and one tap gives the same first move
        // as a fresh start.
        leaveAndComeBack();
        assertEquals("driving_start_3x", shown(R.id.drivingStart));
        tap(R.id.drivingStart);
        assertEquals(List.of("pid 1", "move 198 198 0"), tilt(0, 0));
    }

    @Test
    public void colourBarSetsTheLedsAndFace() throws Exception {
        start(15000);
        open(R.id.homeDrivingCar);
        // Tapping the cover opens the colour panel, which the final tap on its background hides
        // again.
        tap(R.id.drivingColorCover);
        assertEquals(View.VISIBLE, visibility(R.id.drivingColorAllBG));
        // The bar is 180 px wide, so 45 px is hue 90; the V LEDs and the face get hue 270.
        assertEquals(List.of("topLed 8 rgb 63 0 127 time 15", "topLed 55 rgb 63 127 0 time 15",
                "skirtLed 255 rgb 63 127 0 time 15", "face 15 colour 2"), sent(() -> {
                    // The down at x 5, the move and the release at x 45 all fall into one batch,
                    // and the assertion covers all four commands together.
                    touch(R.id.drivingColorAll, MotionEvent.ACTION_DOWN, 5, 20);
                    touch(R.id.drivingColorAll, MotionEvent.ACTION_MOVE, 45, 20);
                    touch(R.id.drivingColorAll, MotionEvent.ACTION_UP, 45, 20);
                }));
        tap(R.id.drivingColorAllBG);
        assertEquals(View.INVISIBLE, visibility(R.id.drivingColorAllBG));
    }

    @Test
    public void musicButtonsAndTheSwitchPlaySounds() throws Exception {
        start(15000);
        open(R.id.homeDrivingCar);
        assertEquals(List.of("music 11 repeat 0", "music 16 repeat 0", "music 12 repeat 0", "music 18 repeat 0"), sent(() -> {
            tap(R.id.drivingMusic1);
            tap(R.id.drivingMusic2);
            tap(R.id.drivingMusic3);
            tap(R.id.drivingMusic4);
        }));
        // One switch press plays one of two tunes, so the match accepts either 10 or 15.
        List<String> sent = sent(() -> robot.sendSwitch(1));
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches("music (10|15) repeat 0"));
    }

    @Test
    public void helpOpensAndClosesAndLeavingStopsTheRobot() throws Exception {
        start(15000);
        open(R.id.homeDrivingCar);
        assertHelpOpensAndCloses(R.id.drivingHelp, R.id.drivingHelpDetail, R.id.drivingHelpDetailClose);
        tap(R.id.drivingStart);
        tilt(0, 0);
        List<String> sent = sent(() -> open(R.id.drivingReturn));
        // Leaving while driving logs the stop pair once before musicStop and once after it, then
        // autoIR 0 and autoSwitch 0. The exact list pins this order.
        assertEquals(List.of("pid 0", "move 0 0 0", "musicStop", "pid 0", "move 0 0 0", "autoIR 0", "autoSwitch 0"), sent);
    }

    @Test
    public void touchingWhileDisconnectedShowsTheConnectHelp() throws Exception {
        // Only 100 ms pass, so the robot is not yet connected and each control shows the connect
        // help instead of acting.
        start(100);
        open(R.id.homeDrivingCar);
        for (int id : new int[] {R.id.drivingStart, R.id.drivingColorCover, R.id.drivingMusic1}) {
            tap(id);
            assertEquals(View.VISIBLE, visibility(R.id.drivingHelpConnect));
            tap(R.id.drivingHelpConnectClose);
        }
        assertEquals(View.INVISIBLE, visibility(R.id.drivingHelpConnect));
        assertEquals("driving_start_3x", shown(R.id.drivingStart));
        // None of the three taps reaches the robot.
        assertTrue(robot.log.isEmpty());
    }
}
