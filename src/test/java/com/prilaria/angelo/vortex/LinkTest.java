/*
 * Checks the link between the app and the robot. The tests cover the handshake and what it stores
 * in the "SP" preferences, connecting when the characteristics come in reverse order, reconnecting
 * after the connect button drops the link, and the firmware checks that may open the upgrade
 * screen. They also cover closing when Bluetooth is refused, and writes reaching the robot whole
 * and in order. Tests that change the robot set its fields before AppStart.launch, which takes the
 * robot as built.
 */
package com.prilaria.angelo.vortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.prilaria.angelo.vortex.Controller.AdvanceViewController;
import com.prilaria.angelo.vortex.Controller.HomeViewController;
import com.prilaria.angelo.vortex.VortexHelper.Helper.MsgHandle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.AppStart;
import standin.StandInRobot;

public class LinkTest extends RobotHarness {

    @Test
    public void startConnectsAndRunsTheHandshake() throws Exception {
        start(15000);
        assertEquals("menu_connected_unselected", shown(R.id.homeConnect));
        // The whole log is pinned, so both the steps of the handshake and their order are checked.
        assertEquals(Arrays.asList("AT+PASSWORD=DFRobot", "AT+CURRUART=9600", "AT+VERSION=?", "versionRequest", "connected"), robot.log);
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("SP", 0);
        // The handshake stores the hardware number and the firmware version it reads from the
        // robot.
        assertEquals(2, sp.getInt("hardwareVersionNumber", 0));
        assertEquals(17, sp.getInt("version", 0));
        // Current firmware: no upgrade screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void characteristicsInAnotherOrderStillConnect() throws Exception {
        robot = new StandInRobot(RuntimeEnvironment.getApplication(), AppStart.ROBOT_ADDRESS, -40);
        // Arrays.asList writes through to its array, so reversing the list reverses
        // robot.characteristics itself.
        Collections.reverse(Arrays.asList(robot.characteristics));
        screen = AppStart.launch(robot, true);
        AppStart.idle(15000);
        assertEquals("menu_connected_unselected", shown(R.id.homeConnect));
    }

    @Test
    public void connectButtonDropsTheLinkAndTheScanConnectsAgain() throws Exception {
        start(15000);
        tap(R.id.homeConnect);
        assertEquals(View.VISIBLE, visibility(R.id.homeHelpConnect));
        assertEquals("menu_disconnected_unselected_3x", shown(R.id.homeConnect));
        tap(R.id.homeHelpConnectClose);
        assertEquals(View.INVISIBLE, visibility(R.id.homeHelpConnect));
        AppStart.idle(15000);
        assertEquals("menu_connected_unselected", shown(R.id.homeConnect));
        // Exactly two connects are logged: one at start and one after the scan.
        assertEquals(2, robot.log.stream().filter("connected"::equals).count());
    }

    @Test
    public void oldFirmwareOpensTheUpgradeScreen() throws Exception {
        robot = new StandInRobot(RuntimeEnvironment.getApplication(), AppStart.ROBOT_ADDRESS, -40);
        // With firmware 16 the app starts AdvanceViewController and finishes the home screen.
        robot.firmwareVersion = 16;
        screen = AppStart.launch(robot, true);
        AppStart.idle(15000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdvanceViewController.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void hardwareOneTargetsFirmwareFour() throws Exception {
        robot = new StandInRobot(RuntimeEnvironment.getApplication(), AppStart.ROBOT_ADDRESS, -40);
        // Hardware V0.9 makes the app target firmware 4, stored as targetversion, so firmware 4
        // starts no upgrade screen.
        robot.hardwareVersion = "V0.9";
        robot.firmwareVersion = 4;
        screen = AppStart.launch(robot, true);
        AppStart.idle(15000);
        assertEquals(4, RuntimeEnvironment.getApplication().getSharedPreferences("SP", 0).getInt("targetversion", 0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void refusingBluetoothClosesTheScreen() throws Exception {
        robot = new StandInRobot(RuntimeEnvironment.getApplication(), AppStart.ROBOT_ADDRESS, -40);
        // Passing false leaves the Bluetooth enable request unanswered, so the link never starts.
        Activity home = AppStart.launch(robot, false).get();
        // While the request is unanswered, Bluetooth is off and nothing connects.
        AppStart.idle(15000);
        assertTrue(robot.log.isEmpty());
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Answering the request with RESULT_CANCELED must finish the home screen.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void longWriteReachesTheRobotWholeAndInOrder() throws Exception {
        start(15000);
        // Eleven 4-byte move commands fill 44 bytes. Command i is 0x20, i, 100 + i, 0; for
        // example, i = 3 gives 0x20 3 103 0, which is logged as move 3 103 0.
        byte[] moves = new byte[44];
        for (int i = 0; i < 11; i++) {
            moves[i * 4] = 0x20;
            moves[i * 4 + 1] = (byte) i;
            moves[i * 4 + 2] = (byte) (100 + i);
            moves[i * 4 + 3] = 0;
        }
        HomeViewController home = (HomeViewController) screen.get();
        String[] expected = new String[11];
        for (int i = 0; i < 11; i++) {
            expected[i] = "move " + i + " " + (100 + i) + " 0";
        }
        // One write of the whole buffer must arrive as eleven separate moves in the order they
        // were built.
        assertEquals(Arrays.asList(expected), sent(() -> home.mFastBluetooth.write(moves, moves.length)));
    }

    @Test
    public void setLedAllColoursTheTopAndTheSkirt() throws Exception {
        start(15000);
        HomeViewController home = (HomeViewController) screen.get();
        // Only write is overridden, so the bytes setLedAll builds go over the home screen's link
        // unchanged.
        MsgHandle leds = new MsgHandle() {
            @Override
            public void write(byte[] message) {
                home.mFastBluetooth.write(message, message.length);
            }
        };
        // setLedAll(0, 0.5) colours top and skirt alike, with red 127 and no green or blue.
        assertEquals(List.of("topLed 255 rgb 127 0 0 time 15", "skirtLed 255 rgb 127 0 0 time 15"), sent(() -> leds.setLedAll(0, 0.5)));
    }
}
