/*
 * Checks the home screen. Each tile must open its own screen class with the link still up, and
 * that screen's return button must lead home with the connected icon. Back shows the exit toast,
 * and the menu hides in portrait and shows in landscape.
 */
package com.prilaria.angelo.vortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.prilaria.angelo.vortex.Controller.AboutViewController;
import com.prilaria.angelo.vortex.Controller.BumpingViewController;
import com.prilaria.angelo.vortex.Controller.CoordinationController;
import com.prilaria.angelo.vortex.Controller.DrivingViewController;
import com.prilaria.angelo.vortex.Controller.GolfController;
import com.prilaria.angelo.vortex.Controller.HomeViewController;
import com.prilaria.angelo.vortex.Controller.PersonalizeViewController;
import com.prilaria.angelo.vortex.Controller.ShakingViewController;
import com.prilaria.angelo.vortex.Controller.SoccerViewController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends RobotHarness {

    @Test
    public void eachTileOpensItsScreenAndReturnOpensHome() throws Exception {
        start(15000);
        // Each row holds a home tile id, the screen class it must open, and that screen's return
        // button id.
        Object[][] tiles = {
                {R.id.homePersonalized, PersonalizeViewController.class, R.id.personalizeReturn},
                {R.id.homeAbout, AboutViewController.class, R.id.aboutReturn},
                {R.id.homeDrivingCar, DrivingViewController.class, R.id.drivingReturn},
                {R.id.homeBumpingCar, BumpingViewController.class, R.id.bumpingReturn},
                {R.id.homeShake, ShakingViewController.class, R.id.shakingReturn},
                {R.id.homeSoccer, SoccerViewController.class, R.id.soccerReturn},
                {R.id.homeGolf, GolfController.class, R.id.golfReturn},
        };
        for (Object[] tile : tiles) {
            Activity opened = open((Integer) tile[0]);
            assertEquals(tile[1], opened.getClass());
            // The cast also requires every opened screen to be a CoordinationController, and its
            // mFastBluetooth must still be connected after the change of screen.
            assertTrue(((CoordinationController) opened).mFastBluetooth.isConnected());
            if (opened instanceof AboutViewController) {
                // Only the about screen has a text to check against its string resource.
                assertEquals(opened.getString(R.string.about), ((TextView) view(R.id.aboutText)).getText().toString());
            }
            assertEquals(HomeViewController.class, open((Integer) tile[2]).getClass());
            // This runs after each return, so a screen that dropped the link fails on its own row.
            assertEquals("menu_connected_unselected", shown(R.id.homeConnect));
        }
    }

    @Test
    public void backShowsTheExitToast() throws Exception {
        start(100);
        // onKeyDown must report the back key as handled.
        assertTrue(screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(screen.get().getString(R.string.exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portraitHidesTheMenuAndLandscapeShowsIt() throws Exception {
        start(100);
        // setQualifiers only changes the configuration, and configurationChange then delivers it.
        // The orientation check confirms portrait took effect before the menu's visibility is
        // read.
        RuntimeEnvironment.setQualifiers("+port");
        screen.configurationChange();
        assertEquals(Configuration.ORIENTATION_PORTRAIT, screen.get().getResources().getConfiguration().orientation);
        assertEquals(View.INVISIBLE, visibility(R.id.homeAll));
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        assertEquals(View.VISIBLE, visibility(R.id.homeAll));
    }
}
