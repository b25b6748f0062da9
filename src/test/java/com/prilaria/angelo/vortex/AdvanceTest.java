package com.prilaria.angelo.vortex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.prilaria.angelo.vortex.Controller.AdvanceViewController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.AppStart;
import standin.StandInRobot;

public class AdvanceTest extends RobotHarness {

    /** The data bytes of the Intel HEX image that the app ships, in file order. */
    private static byte[] firmware() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("firmware.hex")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.US_ASCII).split("\r\n")) {
                int count = Integer.parseInt(line.substring(1, 3), 16);
                for (int i = 0; i < count; i++) {
                    bytes.write(Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16));
                }
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void upgradeUploadsTheFirmwareToTheBootloader() throws Exception {
        robot = new StandInRobot(RuntimeEnvironment.getApplication(), AppStart.ROBOT_ADDRESS, -40);
        robot.firmwareVersion = 9;
        screen = AppStart.launch(robot, true);
        AppStart.idle(15000);
        screen = AppStart.follow(screen);
        assertTrue(screen.get() instanceof AdvanceViewController);
        assertEquals("Firmware 9, latest 17", ((TextView) view(R.id.advanceVersion)).getText().toString());

        List<String> progress = new ArrayList<>();
        ((TextView) view(R.id.advanceProgress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        tap(R.id.advanceUpgrade);
        AppStart.idle(10000);

        byte[] image = firmware();
        // Confirms the test's premise: the image is longer than 256 bytes and not a multiple of
        // 128, so it ends in a short final part that must also be flashed.
        assertTrue(image.length > 256 && image.length % 128 != 0);
        assertArrayEquals(image, robot.flashImage());
        assertEquals(List.of("Uploading 33%", "Uploading 67%", "Uploading 100%", "Upgrade complete"), progress);
        assertTrue(robot.log.contains("leave programming"));
        assertFalse(robot.inBootloader);
        // After leaving programming, the robot's log ends with "running" just before its final
        // entry.
        assertEquals("running", robot.log.get(robot.log.size() - 2));
    }

    @Test
    public void upgradeWhileDisconnectedShowsTheConnectHelp() throws Exception {
        // The short start leaves the app without a connection.
        start(100);
        open(R.id.homePersonalized);
        open(R.id.personalizeAdvance);
        tap(R.id.advanceUpgrade);
        AppStart.idle(5000);
        assertEquals(View.VISIBLE, visibility(R.id.advanceHelpConnect));
        assertTrue(robot.log.isEmpty());
    }
}
