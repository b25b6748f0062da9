/*
 * Works the personalize screen. Picking a character, face, music or colour sends commands to the
 * robot and stores the choice in the "SP" preferences, and the tests read both back. Hard mode is
 * flipped here and then checked on the soccer screen, whose pad move changes with it. Leaving, by
 * return or to the advanced screen, must log save last. With the robot unconnected, each control
 * shows the connect help and nothing is logged.
 */
package com.prilaria.angelo.vortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.prilaria.angelo.vortex.Controller.AdvanceViewController;
import com.prilaria.angelo.vortex.Controller.HomeViewController;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PersonalizeTest extends RobotHarness {

    private SharedPreferences preferences() {
        // This is the "SP" file in mode 0 that the app's stored choices are read from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SP", 0);
    }

    /** Drags along the colour bar and lets go at x pixels from its left end. */
    private List<String> dragColour(float x) {
        // The down at x 5, the move and the release at x all land in one logged batch.
        return sent(() -> {
            touch(R.id.personalizeColorAll, MotionEvent.ACTION_DOWN, 5, 20);
            touch(R.id.personalizeColorAll, MotionEvent.ACTION_MOVE, x, 20);
            touch(R.id.personalizeColorAll, MotionEvent.ACTION_UP, x, 20);
        });
    }

    @Test
    public void characterIsSentRememberedAndShownAgain() throws Exception {
        start(15000);
        open(R.id.homePersonalized);
        // Choosing the cowboy sends volume, LEDs, face and music in one batch and stores role 1.
        List<String> sent = sent(() -> tap(R.id.personalizeCharacterCowBoy));
        assertEquals(List.of("volume 20", "topLed 8 rgb 0 85 127 time 15", "topLed 55 rgb 127 127 0 time 15",
                "skirtLed 255 rgb 127 127 0 time 15", "face 20 colour 5", "music 8 repeat 0"), sent);
        assertEquals(1, preferences().getInt("currentRole", -1));
        assertEquals("personalized_character_cowboy_selected_3x", shown(R.id.personalizeCharacterCowBoy));
        assertEquals("personalized_character_girl_unselected_3x", shown(R.id.personalizeCharacterGirl));
        // The selection must survive a trip home and back, so the screen shows it from the stored
        // role.
        open(R.id.personalizeReturn);
        open(R.id.homePersonalized);
        assertEquals("personalized_character_cowboy_selected_3x", shown(R.id.personalizeCharacterCowBoy));
    }

    @Test
    public void hardModeFlipsAndTheGamesUseTheOtherSpeed() throws Exception {
        start(15000);
        open(R.id.homePersonalized);
        tap(R.id.personalizeHardMode);
        // The default of true means a missing key also fails here, so the tap must write false.
        assertFalse(preferences().getBoolean("noviceMode", true));
        assertEquals("personalized_hardmode_selected_3x", shown(R.id.personalizeHardMode));
        open(R.id.personalizeReturn);
        open(R.id.homeSoccer);
        // In hard mode, a down on the soccer up/down pad drives at 255 on both sides.
        assertEquals(List.of("pid 1", "move 255 255 0"), sent(() -> touch(R.id.soccerUpDown, MotionEvent.ACTION_DOWN, 10, 10)));
        touch(R.id.soccerUpDown, MotionEvent.ACTION_UP, 10, 10);
        open(R.id.soccerReturn);
        open(R.id.homePersonalized);
        tap(R.id.personalizeHardMode);
        // A second tap flips the mode back; the default of false now makes a missing key fail.
        assertTrue(preferences().getBoolean("noviceMode", false));
        assertEquals("personalized_hardmode_unselected_3x", shown(R.id.personalizeHardMode));
    }

    @Test
    public void pickingAFaceStoresAndSendsIt() throws Exception {
        start(15000);
        open(R.id.homePersonalized);
        tap(R.id.personalizeEmotion);
        assertEquals(View.VISIBLE, visibility(R.id.personalizeEmotionAll));
        // The fifth face button stores and sends face 4, with colour 2.
        assertEquals(List.of("face 4 colour 2"), sent(() -> tap(R.id.personalizeEmotion5)));
        assertEquals(4, preferences().getInt("role_User_eyeNumber", -1));
        assertEquals(View.INVISIBLE, visibility(R.id.personalizeEmotionAll));
        // assertSame requires the emotion button to show the very drawable of the chosen face.
        assertSame(((ImageView) view(R.id.personalizeEmotion5)).getDrawable(), ((ImageView) view(R.id.personalizeEmotion)).getDrawable());
        // Picking a face switches the character to custom.
        assertEquals("personalized_character_custom_selected_3x", shown(R.id.personalizeCharacterCustom));
    }

    @Test
    public void musicButtonStoresTheMusicAndResendsTheRole() throws Exception {
        start(15000);
        open(R.id.homePersonalized);
        // The third music button stores music index 2 and resends the whole six-command role,
        // ending with music 14.
        List<String> sent = sent(() -> tap(R.id.personalizeMusic3));
        assertEquals(2, preferences().getInt("role_User_music", -1));
        assertEquals(6, sent.size());
        assertEquals("volume 20", sent.get(0));
        assertEquals("music 14 repeat 0", sent.get(5));
        assertEquals("personalized_music03_selected_3x", shown(R.id.personalizeMusic3));
    }

    @Test
    public void colourBarSetsThePickedPart() throws Exception {
        start(15000);
        open(R.id.homePersonalized);
        // The bar is 180 px wide, so 45 px is hue 90.
        assertEquals(List.of("topLed 8 rgb 0 0 127 time 15", "topLed 55 rgb 63 127 0 time 15", "skirtLed 255 rgb 0 0 127 time 15"),
                dragColour(45));
        // The hue is what gets stored, so 45 px is saved as 90, not as a pixel value.
        assertEquals(90, preferences().getInt("role_User_topColor", -1));
        tap(R.id.personalizeColorEye);
        // With the eye part picked, 90 px gives hue 180, stored as the eye colour, and the drag
        // sends only a face command.
        assertEquals(List.of("face 1 colour 3"), dragColour(90));
        assertEquals(180, preferences().getInt("role_User_eyeColor", -1));
        assertEquals("personalized_color_eyes_selected_3x", shown(R.id.personalizeColorEye));
    }

    @Test
    public void leavingSavesFirst() throws Exception {
        start(15000);
        open(R.id.homePersonalized);
        // A plain tap is used so that save can be checked as the last log entry before the next
        // screen is followed.
        tap(R.id.personalizeReturn);
        assertEquals("save", robot.log.get(robot.log.size() - 1));
        assertEquals(HomeViewController.class, (screen = standin.AppStart.follow(screen)).get().getClass());
        open(R.id.homePersonalized);
        // Going to the advanced screen must also log save last.
        assertEquals(AdvanceViewController.class, open(R.id.personalizeAdvance).getClass());
        assertEquals("save", robot.log.get(robot.log.size() - 1));
    }

    @Test
    public void touchingWhileDisconnectedShowsTheConnectHelp() throws Exception {
        start(100);
        open(R.id.homePersonalized);
        // The list includes the emotion button and the colour bar. Afterwards the face list must
        // still be hidden and the log empty.
        for (int id : new int[] {R.id.personalizeCharacterElf, R.id.personalizeEmotion, R.id.personalizeMusic2, R.id.personalizeColorAll}) {
            tap(id);
            assertEquals(View.VISIBLE, visibility(R.id.personalizeHelpConnect));
            tap(R.id.personalizeHelpConnectClose);
            assertEquals(View.INVISIBLE, visibility(R.id.personalizeHelpConnect));
        }
        assertEquals(View.INVISIBLE, visibility(R.id.personalizeEmotionAll));
        assertTrue(robot.log.isEmpty());
    }
}
