/*
 * Shakes the phone with accelerometer readings on the shaking screen. While the start button has
 * it running, each shake makes the robot dance once. Stopping halts it, and without a link the
 * button shows only the connect help.
 */
package com.prilaria.angelo.vortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.view.View;

import java.util.List;

import org.junit.Test;

public class ShakingTest extends RobotHarness {

    @Test
    public void shakingThePhoneMakesTheRobotDance() throws Exception {
        start(15000);
        open(R.id.homeShake);
        tap(R.id.shakingStart);
        assertEquals("shaking_stop_3x", shown(R.id.shakingStart));
        // One shake, falling back through bumps above the threshold, is one dance;
        // the next shake after the calm is another.
        for (int shake = 0; shake < 2; shake++) {
            List<String> sent = sent(() -> {
                // The readings fall from 45 through 35 to 10, and all four give exactly one dance
                // command whose number, 1 to 4, is not fixed.
                for (float reading : new float[] {45, 40, 35, 10}) {
                    sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, reading);
                }
            });
            assertEquals(1, sent.size());
            assertTrue(sent.get(0), sent.get(0).matches("dance [1-4]"));
        }
        // A reading below the threshold is no shake.
        assertEquals(List.of(), sent(() -> {
            sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 25);
            sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        }));
        // Stopping sends musicStop, a zero move and pid 0, in that order, and restores the start
        // image.
        assertEquals(List.of("musicStop", "move 0 0 0", "pid 0"), sent(() -> tap(R.id.shakingStart)));
        assertEquals("shaking_start_3x", shown(R.id.shakingStart));
        // Once stopped, even a 35 reading, which danced while running, sends nothing.
        assertEquals(List.of(), sent(() -> {
            sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 35);
            sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        }));
    }

    @Test
    public void startWhileDisconnectedShowsTheConnectHelp() throws Exception {
        // Only 100 ms pass, so the robot is unconnected when start is tapped.
        start(100);
        open(R.id.homeShake);
        tap(R.id.shakingStart);
        assertEquals(View.VISIBLE, visibility(R.id.shakingHelpConnect));
        assertEquals("shaking_start_3x", shown(R.id.shakingStart));
        tap(R.id.shakingHelpConnectClose);
        assertEquals(View.INVISIBLE, visibility(R.id.shakingHelpConnect));
        assertTrue(robot.log.isEmpty());
    }
}
