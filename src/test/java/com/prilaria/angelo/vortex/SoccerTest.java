/*
 * Drives the soccer screen's two touch pads and its shoot button and checks the logged moves. The
 * up/down pad sets a speed on both sides, and the left/right pad lowers one side. Each pad event
 * sends the move that both pads now make together. Other tests cover a cancelled touch stopping
 * the robot, a return to the screen letting the same pad drive again, a shot running a timed
 * sequence with vibration, and the connect help shown without a link.
 */
package com.prilaria.angelo.vortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.AppStart;

public class SoccerTest extends RobotHarness {
    private static final int DOWN = MotionEvent.ACTION_DOWN;
    private static final int MOVE = MotionEvent.ACTION_MOVE;
    private static final int UP = MotionEvent.ACTION_UP;

    /** The up/down pad is 240 px high, the left/right pad 240 px wide. */
    @Test
    public void padsCombineIntoMoves() throws Exception {
        start(15000);
        open(R.id.homeSoccer);
        // A down at y 50 on the up/down pad gives 188 on both sides with pid 1.
        assertEquals(List.of("pid 1", "move 188 188 0"), sent(() -> touch(R.id.soccerUpDown, DOWN, 60, 50)));
        // Left/right at x 50 lowers the left value to 143 and switches to pid 0, and x 140 mirrors
        // that onto the right.
        assertEquals(List.of("pid 0", "move 143 188 0"), sent(() -> touch(R.id.soccerLeftRight, DOWN, 50, 60)));
        assertEquals(List.of("pid 0", "move 188 143 0"), sent(() -> touch(R.id.soccerLeftRight, MOVE, 140, 60)));
        // Releasing left/right goes back to the straight move the up/down pad still holds.
        assertEquals(List.of("pid 1", "move 188 188 0"), sent(() -> touch(R.id.soccerLeftRight, UP, 140, 60)));
        // Inside the 10 px dead band nothing changes; past it the pad drives back.
        assertEquals(List.of(), sent(() -> touch(R.id.soccerUpDown, MOVE, 60, 125)));
        // y 135 is past the band and drives back at 60 on each side.
        assertEquals(List.of("pid 1", "move 60 60 0"), sent(() -> touch(R.id.soccerUpDown, MOVE, 60, 135)));
        // Adding left/right at x 200 lowers the left value from 60 to 15.
        assertEquals(List.of("pid 0", "move 15 60 0"), sent(() -> touch(R.id.soccerLeftRight, DOWN, 200, 60)));
        // With up/down released while left/right is still held, the move becomes 188 0.
        assertEquals(List.of("pid 0", "move 188 0 0"), sent(() -> touch(R.id.soccerUpDown, UP, 60, 135)));
        // With both pads released, the move is all zero.
        assertEquals(List.of("pid 0", "move 0 0 0"), sent(() -> touch(R.id.soccerLeftRight, UP, 200, 60)));
    }

    @Test
    public void aCancelledTouchStopsTheRobot() throws Exception {
        start(15000);
        open(R.id.homeSoccer);
        touch(R.id.soccerUpDown, DOWN, 60, 50);
        // ACTION_CANCEL stops the robot just as releasing every pad does.
        assertEquals(List.of("pid 0", "move 0 0 0"), sent(() -> touch(R.id.soccerUpDown, MotionEvent.ACTION_CANCEL, 60, 50)));
    }

    @Test
    public void comingBackTheSameDirectionDrivesAgain() throws Exception {
        start(15000);
        open(R.id.homeSoccer);
        touch(R.id.soccerUpDown, DOWN, 60, 50);
        leaveAndComeBack();
        // The same y 50 touch after the round trip drives again with the same move as at first.
        assertEquals(List.of("pid 1", "move 188 188 0"), sent(() -> touch(R.id.soccerUpDown, DOWN, 60, 50)));
    }

    @Test
    public void shootRunsItsSequence() throws Exception {
        start(15000);
        open(R.id.homeSoccer);
        // The pad touch during the shoot press adds nothing, so only the three shoot lines are
        // logged.
        assertEquals(List.of("move 0 0 0", "move 127 127 0", "move 0 0 15"), sent(() -> {
            touch(R.id.soccerShoot, DOWN, 1, 1);
            touch(R.id.soccerUpDown, DOWN, 60, 50);
        }));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The shot vibrates the phone for 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        int mark = robot.log.size();
        // After 300 ms more the full 255 move follows, and 500 ms after that a zero move ends the
        // sequence.
        AppStart.idle(300);
        assertEquals(List.of("move 255 255 0"), robot.log.subList(mark, robot.log.size()));
        AppStart.idle(500);
        assertEquals(List.of("move 255 255 0", "move 0 0 0"), robot.log.subList(mark, robot.log.size()));
    }

    @Test
    public void padWhileDisconnectedShowsTheConnectHelp() throws Exception {
        start(100);
        open(R.id.homeSoccer);
        touch(R.id.soccerUpDown, DOWN, 60, 50);
        assertEquals(View.VISIBLE, visibility(R.id.soccerHelpConnect));
        tap(R.id.soccerHelpConnectClose);
        assertEquals(View.INVISIBLE, visibility(R.id.soccerHelpConnect));
        // The pad touch sends nothing while unconnected.
        assertTrue(robot.log.isEmpty());
    }
}
