package com.prilaria.angelo.vortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

import standin.AppStart;

/** The girl, role 0: skirt hue 200, eyes hue 240 on face 15, music 0 (back-off 1, attack 3, special 4, die 6). */
public class BumpingTest extends RobotHarness {
    private String score() {
        return ((TextView) view(R.id.bumpingScore)).getText().toString();
    }

    /**
     * Press and release touch the start button at (1, 1) and return the commands the robot
     * received.
     */
    private List<String> press() {
        return sent(() -> touch(R.id.bumpingStart, MotionEvent.ACTION_DOWN, 1, 1));
    }

    private List<String> release() {
        return sent(() -> touch(R.id.bumpingStart, MotionEvent.ACTION_UP, 1, 1));
    }

    @Test
    public void holdingAttacksAndReleasingSpins() throws Exception {
        start(15000);
        List<String> ready = sent(() -> open(R.id.homeBumpingCar));
        // Opening the screen turns on automatic IR and switch reports, sets the IR threshold, then
        // sends the standby sequence and the volume.
        assertEquals(List.of("autoIR 1", "autoSwitch 1", "irThreshold 100"), ready.subList(0, 3));
        assertEquals(STANDBY, ready.subList(3, 7));
        assertEquals("volume 20", ready.get(7));
        assertEquals(List.of("pid 1", "move 208 208 0", "skirtLed 255 rgb 0 85 127 time 15", "face 14 colour 4", "music 3 repeat 1"), press());
        List<String> sent = release();
        assertEquals("pid 0", sent.get(0));
        // The spin after release goes either way, so both wheel orders are accepted.
        assertTrue(sent.get(1), sent.get(1).matches("move (173 45|45 173) 0"));
        assertEquals(List.of("music 1 repeat 1", "skirtLed 255 rgb 0 85 127 time 15", "face 15 colour 2"), sent.subList(2, 5));
        assertEquals("bumping_move_unselected", shown(R.id.bumpingStart));
        press();
        // A touch that the system cancels ends like a release.
        sent = sent(() -> touch(R.id.bumpingStart, MotionEvent.ACTION_CANCEL, 1, 1));
        assertEquals("pid 0", sent.get(0));
        assertTrue(sent.get(1), sent.get(1).matches("move (173 45|45 173) 0"));
    }

    @Test
    public void hitsScoreAndTheFourthStartsAnger() throws Exception {
        start(15000);
        open(R.id.homeBumpingCar);
        press();
        // Each of the first three hits raises the score by one and shows the matching power image.
        for (int hit = 1; hit <= 3; hit++) {
            robot.sendSwitch(1);
            AppStart.idle(50);
            assertEquals(String.valueOf(hit), score());
            assertEquals("bumping_power_" + hit, shown(R.id.bumpingPower));
        }
        List<String> anger = sent(() -> robot.sendSwitch(1));
        assertTrue(anger.containsAll(List.of("move 255 255 0", "skirtLed 255 rgb 127 0 0 time 15", "face 14 colour 4", "music 4 repeat 1")));
        assertEquals("4", score());
        assertEquals("bumping_power_4", shown(R.id.bumpingPower));
        // During anger a hit adds two, so the score goes from 4 to 6.
        robot.sendSwitch(1);
        AppStart.idle(50);
        assertEquals("6", score());
        AppStart.idle(15000);
        assertEquals(View.INVISIBLE, visibility(R.id.bumpingPower));
        release();
        // Once released, hits no longer score.
        robot.sendSwitch(1);
        AppStart.idle(50);
        assertEquals("6", score());
    }

    @Test
    public void theIrEdgeEndsTheRoundAndStopResets() throws Exception {
        start(15000);
        open(R.id.homeBumpingCar);
        press();
        robot.sendSwitch(1);
        AppStart.idle(50);
        // An IR report stops music and motion first and ends with the die animation and music 6,
        // played once.
        List<String> out = sent(() -> robot.sendIR(1));
        assertEquals(List.of("musicStop", "pid 0", "move 0 0 0"), out.subList(0, 3));
        assertEquals(List.of("move 0 0 0", "skirtLed 255 rgb 127 0 0 time 15", "face 15 colour 4", "music 6 repeat 0"),
                out.subList(out.size() - 4, out.size()));
        // Standby follows 1.5 s later; the score stays until stop resets it to 0.
        assertEquals(STANDBY, sent(() -> AppStart.idle(1500)));
        assertEquals("1", score());
        tap(R.id.bumpingStop);
        assertEquals("0", score());
        assertEquals("bumping_start_unselected", shown(R.id.bumpingStart));
    }

    @Test
    public void helpOpensAndClosesAndLeavingStopsTheRobot() throws Exception {
        start(15000);
        open(R.id.homeBumpingCar);
        assertHelpOpensAndCloses(R.id.bumpingHelp, R.id.bumpingHelpDetail, R.id.bumpingHelpDetailClose);
        List<String> sent = sent(() -> open(R.id.bumpingReturn));
        assertEquals(STANDBY, sent.subList(0, 4));
        // Leaving sends standby, then halts the robot and turns the automatic reports off.
        assertEquals(List.of("musicStop", "move 0 0 0", "pid 0", "autoIR 0", "autoSwitch 0"), sent.subList(4, 9));
    }

    @Test
    public void startWhileDisconnectedShowsTheConnectHelp() throws Exception {
        // Without a connection, start shows the help, keeps its image and sends nothing.
        start(100);
        open(R.id.homeBumpingCar);
        tap(R.id.bumpingStart);
        assertEquals(View.VISIBLE, visibility(R.id.bumpingHelpConnect));
        assertEquals("bumping_start_unselected", shown(R.id.bumpingStart));
        assertTrue(robot.log.isEmpty());
    }
}
