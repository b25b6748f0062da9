/*
 * Plays the golf screen through RobotHarness. Swings arrive as accelerometer readings, the hole as
 * an IR event from the robot, and each test checks the logged commands, the score text and the
 * start/stop image. A shot runs over time, so the tests advance the scheduler with AppStart.idle
 * to reach its later steps. They also check that leaving removes every sensor listener. start(100)
 * leaves the robot unconnected for the last test.
 */
package com.prilaria.angelo.vortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.AppStart;

/** The girl, role 0: music 0 (back-off 1, attack 3, win 5). */
public class GolfTest extends RobotHarness {
    private String score() {
        // golfSore is the view id as it stands; its text is the score.
        return ((TextView) view(R.id.golfSore)).getText().toString();
    }

    /** A swing: a peak of 40 m/s², then the phone at rest. */
    private List<String> swing() {
        return sent(() -> {
            // The z value of 40 is the peak of the swing, and 9.8 afterwards is the phone at rest.
            sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 40);
            sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        });
    }

    @Test
    public void aSwingShootsAndScores() throws Exception {
        start(15000);
        open(R.id.homeGolf);
        List<String> started = sent(() -> tap(R.id.golfStart));
        assertEquals("pid 0", started.get(0));
        // The first move may put 173 on either side, so both orders pass.
        assertTrue(started.get(1), started.get(1).matches("move (173 45|45 173) 0"));
        assertEquals(List.of("volume 20", "music 1 repeat 1"), started.subList(2, 4));
        // Entries 4 to 7 of the start batch are not checked.
        assertEquals(List.of("autoIR 1", "irThreshold 100"), started.subList(8, 10));
        assertEquals("golf_stop_3x", shown(R.id.golfStart));
        assertEquals("0", score());

        List<String> shot = swing();
        // A shot opens with three zero moves, then pid 1 and a full 255 move. Entry 5 ends with a
        // time that is read below.
        assertEquals(List.of("move 0 0 0", "move 0 0 0", "move 0 0 0", "pid 1", "move 255 255 0"), shot.subList(0, 5));
        assertTrue(shot.get(5), shot.get(5).startsWith("move 158 158 "));
        assertEquals("music 3 repeat 1", shot.get(shot.size() - 1));
        assertEquals("1", score());
        // A second swing while the shot is still running sends nothing and does not score.
        assertEquals(List.of(), swing());
        // The time is the last number of the 158 move. Idling time × 20 ms, for example 1000 ms
        // for a time of 50, lets the shot end so that music 1 plays again and the next swing
        // scores 2.
        int time = Integer.parseInt(shot.get(5).substring("move 158 158 ".length()));
        List<String> after = sent(() -> AppStart.idle(time * 20L));
        assertTrue(after.contains("music 1 repeat 1"));
        swing();
        assertEquals("2", score());
    }

    @Test
    public void leavingDuringAShotEndsIt() throws Exception {
        start(15000);
        open(R.id.homeGolf);
        tap(R.id.golfStart);
        swing();
        open(R.id.golfReturn);
        // 3000 ms of idling after leaving lets any pending shot step run before the listener list
        // must be empty.
        AppStart.idle(3000);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void comingBackOneTapStartsAgain() throws Exception {
        start(15000);
        open(R.id.homeGolf);
        tap(R.id.golfStart);
        leaveAndComeBack();
        assertEquals("golf_start_3x", shown(R.id.golfStart));
        tap(R.id.golfStart);
        assertEquals("golf_stop_3x", shown(R.id.golfStart));
    }

    @Test
    public void theHoleWinsAndStopEndsWithoutTheWin() throws Exception {
        start(15000);
        open(R.id.homeGolf);
        tap(R.id.golfStart);
        assertEquals(List.of("move 0 0 0", "autoIR 0", "music 5 repeat 0", "topLed 8 rgb 0 0 0 time 15", "topLed 55 rgb 0 0 0 time 15",
                "skirtLed 255 rgb 0 0 0 time 15", "face 15 colour 4"), sent(() -> robot.sendIR(1)));
        assertEquals("golf_start_3x", shown(R.id.golfStart));
        // 1500 ms after the win, the robot is set back to exactly the STANDBY lights and face.
        assertEquals(STANDBY, sent(() -> AppStart.idle(1500)));
        tap(R.id.golfStart);
        // This is a start and then a stop. The stop sends pid 0, a zero move and musicStop first,
        // ends with autoIR 0, and never plays the win music.
        List<String> stopped = sent(() -> tap(R.id.golfStart));
        assertEquals(List.of("pid 0", "move 0 0 0", "musicStop"), stopped.subList(0, 3));
        assertEquals("autoIR 0", stopped.get(stopped.size() - 1));
        assertFalse(stopped.contains("music 5 repeat 0"));
        assertEquals("golf_start_3x", shown(R.id.golfStart));
    }

    @Test
    public void helpOpensAndClosesAndLeavingStopsTheRobot() throws Exception {
        start(15000);
        open(R.id.homeGolf);
        assertHelpOpensAndCloses(R.id.golfHelp, R.id.golfHelpDetail, R.id.golfHelpDetailClose);
        List<String> sent = sent(() -> open(R.id.golfReturn));
        // Leaving restores the STANDBY look first, then stops music, motion and IR and turns
        // autoSwitch off, in that order.
        assertEquals(STANDBY, sent.subList(0, 4));
        assertEquals(List.of("musicStop", "move 0 0 0", "pid 0", "autoIR 0", "autoSwitch 0"), sent.subList(4, 9));
    }

    @Test
    public void startWhileDisconnectedShowsTheConnectHelp() throws Exception {
        start(100);
        open(R.id.homeGolf);
        // The robot is unconnected after 100 ms, so start shows the connect help, keeps the start
        // image and logs nothing.
        tap(R.id.golfStart);
        assertEquals(View.VISIBLE, visibility(R.id.golfHelpConnect));
        assertEquals("golf_start_3x", shown(R.id.golfStart));
        assertTrue(robot.log.isEmpty());
    }
}
