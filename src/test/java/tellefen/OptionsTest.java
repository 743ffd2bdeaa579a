/*
 * Drives the game through GameHarness, with MicroEmulator's record stores kept under a temporary
 * home. Each test brings level 1 into play with play, presses keys into the canvas and reads the
 * game's public fields. Sub-screen 1 is the options list opened by the right soft key. Its items
 * are picked with arrows and fire, with taps, or with digit keys 1 to 5 (codes 49 to 53, which
 * select items 0 to 4). Steps, saves and screen changes finish on the game thread after a key
 * returns, so firstStepUp, step and saveAndQuit wait on the game's own flags. restart ends the
 * MIDlet and starts a new one on the same records, so saved state is read back as on a fresh
 * launch.
 */
package tellefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tellefen.GameHarness.until;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

import unnamed.FireRescueGame;
import unnamed.GameView;

/** The in-game options list, save and continue, pause, and a run kept across restarts. */
public class OptionsTest {

    /**
     * One folder serves the whole class, because user.home can be pointed at it only once per JVM.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Runs after the class rule has created the folder and before any test starts the emulator,
     * which reads the property then.
     */
    @BeforeClass
    public static void keepRecordStoresInTheTemporaryHome() {
        // MicroEmulator's file record stores live under user.home; it is read once per JVM.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @Test
    public void rightSoftKeyOpensTheOptionsListWhoseItemsWork() {
        FireRescueGame game = play(GameHarness.start());
        // The options list must hold the clock while it is open, which clockStands checks just
        // below.
        GameHarness.press(game, GameView.rightSoftKey);
        assertEquals(1, game.subScreen);
        clockStands(game);
        // Key 1 picks item 0 directly and turns sound off; the item's label is rebuilt from
        // strings 11 and 13.
        GameHarness.press(game, 49);
        assertEquals(game.strings[11] + ": " + game.strings[13], game.optionItems[0]);
        assertFalse(game.soundOn);
        // Down then fire picks item 1 and turns tutorials off, so the step at the next stage opens
        // no tutorial page.
        GameHarness.press(game, GameView.downKey);
        GameHarness.press(game, GameView.fireKey);
        assertEquals(game.strings[53] + ": " + game.strings[13], game.optionItems[1]);
        assertFalse(game.tutorialsEnabled);
        // Item 2 opens page sub-screen 8 with page 4. Its back key returns to the list, and a
        // second back key returns to play.
        GameHarness.tapItem(game, 2);
        assertEquals(8, game.subScreen);
        assertEquals(4, game.pendingScreen);
        GameHarness.press(game, GameView.rightSoftKey);
        assertEquals(1, game.subScreen);
        GameHarness.press(game, GameView.rightSoftKey);
        assertEquals(0, game.subScreen);
        // Once play resumes, the clock, counted in total seconds, must pass this value within four
        // seconds.
        int seconds = game.elapsedMinutes * 60 + game.elapsedSeconds;
        until(() -> game.elapsedMinutes * 60 + game.elapsedSeconds > seconds, 4000);

        // One counted move, so that Retry's reset can be seen afterwards.
        step(game, GameView.upKey);
        assertEquals(1, game.movesUsed);
        GameHarness.press(game, GameView.rightSoftKey);
        // Key 4 picks Retry, which first asks on sub-screen 5; back returns to the list without
        // retrying.
        GameHarness.press(game, 52);
        assertEquals(5, game.subScreen);
        GameHarness.press(game, GameView.rightSoftKey);
        assertEquals(1, game.subScreen);
        GameHarness.press(game, 52);
        // Confirmed this time: a life is spent (3 to 2), moves go back to 0, and tile (1,3), where
        // the player starts, holds 4 again because the level was reloaded.
        GameHarness.press(game, GameView.fireKey);
        assertEquals(0, game.subScreen);
        assertEquals(2, game.livesLeft);
        assertEquals(0, game.movesUsed);
        assertEquals(4, game.tiles[1][3]);

        GameHarness.press(game, GameView.rightSoftKey);
        // Item 4 is Save and quit: sub-screen 6 asks, fire confirms, and the game goes to the main
        // menu (screen 2) with the save flag set, the wr_SaveGame store created and the cursor on
        // item 0.
        GameHarness.tapItem(game, 4);
        assertEquals(6, game.subScreen);
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 2, 5000);
        assertTrue(game.hasSavedGame);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("wr_SaveGame"));
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void withNoLifeLeftRetryIsGreyedAndSkipped() {
        FireRescueGame game = play(GameHarness.start());
        // With no life left, Retry (item 3) must not be reachable by arrows.
        game.livesLeft = 0;
        GameHarness.press(game, GameView.rightSoftKey);
        // Down and up pass over Retry (3); key 4 marks it but asks nothing; key 5 is Save and quit.
        int[] keys = {GameView.downKey, GameView.downKey, GameView.downKey, GameView.upKey, 52, 53};
        // The expected optionIndex after each key: down goes 0, 1, 2, then 4 over 3; up goes back
        // to 2; key 4 gives 3; key 5 gives 4.
        int[] indexes = {1, 2, 4, 2, 3, 4};
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(game, keys[i]);
            assertEquals("after key " + i, indexes[i], game.optionIndex);
            // Only the sixth key (i == 5) leaves the list, for the Save and quit question on
            // sub-screen 6.
            assertEquals(i < 5 ? 1 : 6, game.subScreen);
        }
        // Back from that question returns to the list, and up lands on 2 again, so Retry is
        // skipped from above as well.
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.press(game, GameView.upKey);
        assertEquals(2, game.optionIndex);
        // Retry is drawn grey.
        Image image = Image.createImage(240, 320);
        // The camera is painted into an off-screen 240x320 image. One pixel is read inside row 3:
        // listY plus three item heights and gaps, then 5 px down and 8 px in from the list's right
        // edge.
        game.camera.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, game.camera.listX + game.camera.listWidth - 8,
                game.camera.listY + (game.camera.listItemHeight + game.camera.listItemGap) * 3 + 5, 1, 1);
        // The alpha byte is masked off, so only the RGB value is compared.
        assertEquals(11250603, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void continueRestoresTheSavedLevelAsItWas() {
        FireRescueGame game = play(GameHarness.start());
        // Saved: one step up (the undo step kept), heat 50, clock at 1:20.
        firstStepUp(game);
        game.progressPercent = 50;
        game.elapsedMinutes = 1;
        game.elapsedSeconds = 20;
        saveAndQuit(game);
        // The snapshot is taken after the save, so it holds exactly what the record store holds.
        byte[][] tiles = copy(game.tiles);

        // Press and release are sent separately so that the gauge can be read between them, as
        // soon as loading has ended and input is accepted again.
        game.camera.keyPressed(GameView.fireKey);
        until(() -> game.screenState == 15 && !game.inputSuppressed, 5000);
        // The gauge shows the saved heat at once, not from the next gauge step on.
        assertEquals(game.camera.gaugeHeight / 2, game.progressBarHeight);
        game.camera.keyReleased(GameView.fireKey);
        // Continue goes straight into play, not to the preview. The clock resumes from 1:20,
        // allowing for up to four seconds of running, and the kept step still counts as one move.
        assertEquals(0, game.subScreen);
        assertEquals(1, game.elapsedMinutes);
        assertTrue(game.elapsedSeconds >= 20 && game.elapsedSeconds < 24);
        assertEquals(1, game.movesUsed);
        assertArrayEquals(tiles, game.tiles);
        // Key 0 undoes the saved step and puts the start tile 4 back at (1,3), so the undo record
        // was restored too.
        GameHarness.press(game, 48);
        assertEquals(4, game.tiles[1][3]);
    }

    @Test
    public void aSaveResumesOnlyOnce() {
        FireRescueGame game = play(GameHarness.start());
        firstStepUp(game);
        saveAndQuit(game);
        // Continuing uses the save up: the flag is cleared and the wr_SaveGame store is deleted.
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 15, 5000);
        assertEquals(1, game.movesUsed);
        assertFalse(game.hasSavedGame);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("wr_SaveGame"));
        // Time runs out: the life lost screen's back key leaves for the menu without saving.
        game.elapsedMinutes = game.timeLimit + 1;
        game.elapsedSeconds = 0;
        until(() -> game.subScreen == 4, 3000);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 2, 5000);
        assertEquals(0, game.menuIndex);
        // With no save, Continue from menu item 0 restarts the level at its preview (sub-screen
        // 2), with no moves and the start tile back in place.
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 15, 5000);
        assertEquals(2, game.subScreen);
        assertEquals(0, game.movesUsed);
        assertEquals(4, game.tiles[1][3]);
        // A new game over a saved run drops that run's save.
        GameHarness.press(game, GameView.fireKey);
        saveAndQuit(game);
        assertTrue(game.hasSavedGame);
        // Right then fire picks New game, which asks on screen 21; confirming loads level 1 and
        // must drop the earlier save.
        GameHarness.press(game, GameView.rightKey);
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 21, 5000);
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 15, 5000);
        assertFalse(game.hasSavedGame);
    }

    @Test
    public void hidingTheCanvasInPlayOpensTheOptionsAndStopsTheClock() throws Exception {
        FireRescueGame game = play(GameHarness.start());
        // pauseApp, called through MicroEmulator's MIDlet access, acts as the host hiding the
        // canvas: options must open at item 0 and the clock must stop.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertEquals(1, game.subScreen);
        assertEquals(0, game.optionIndex);
        clockStands(game);
        // startApp alone does not close the options; only the back key returns to play, after
        // which the clock runs again.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        GameHarness.press(game, GameView.rightSoftKey);
        assertEquals(0, game.subScreen);
        int seconds = game.elapsedMinutes * 60 + game.elapsedSeconds;
        until(() -> game.elapsedMinutes * 60 + game.elapsedSeconds > seconds, 4000);
    }

    @Test
    public void aRunSurvivesRestartsOfTheMidlet() {
        // Level 1 is won with tutorials turned off after the first page; on level 2 the sound is
        // turned off and the level retried. Then the host ends the MIDlet.
        FireRescueGame game = play(GameHarness.startKeepingRecords());
        // After tutorial page 0 is closed, key 2 in the options turns tutorials off, so level 1
        // shows no later page.
        firstStepUp(game);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.press(game, 50);
        GameHarness.press(game, GameView.rightSoftKey);
        // The two pushes right finish level 1's task; the wait covers the door opening and the
        // camera pan.
        step(game, GameView.rightKey);
        step(game, GameView.rightKey);
        until(() -> game.levelComplete && !game.panning, 8000);
        step(game, GameView.upKey);
        GameHarness.press(game, GameView.upKey);
        // Sub-screen 3 is the level end, where the score for both runs is read.
        until(() -> game.subScreen == 3, 5000);
        int score = game.totalScore;
        // Fire goes on to level 2's preview, and play takes it into play.
        GameHarness.press(game, GameView.fireKey);
        play(game);
        // In the options, key 1 turns sound off, and key 4 with fire retries level 2, which costs
        // a life (3 to 2).
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.press(game, 49);
        GameHarness.press(game, 52);
        GameHarness.press(game, GameView.fireKey);
        assertEquals(2, game.livesLeft);

        // Nothing is saved on the way out, so everything checked after restart comes from the
        // settings the game had already written.
        FireRescueGame again = restart(game);
        assertEquals(0, again.menuIndex);
        assertTrue(again.gameInProgress);
        // Level index 1 is level 2, with the lives, score, sound, tutorials and page 0's shown
        // mark all carried over.
        assertEquals(1, again.currentLevel);
        assertEquals(2, again.livesLeft);
        assertEquals(score, again.totalScore);
        assertFalse(again.soundOn);
        assertFalse(again.tutorialsEnabled);
        assertEquals(1, again.tutorialShown[0]);

        // Continue without a save restarts the level; a save made then is continued after a restart.
        play(again);
        assertEquals(8, again.levelWidth);
        step(again, GameView.upKey);
        again.progressPercent = 50;
        saveAndQuit(again);
        byte[][] tiles = copy(again.tiles);
        FireRescueGame third = restart(again);
        // Fire on the fresh menu continues the save made before the second restart.
        GameHarness.press(third, GameView.fireKey);
        GameHarness.waitFor(third, 15, 5000);
        assertEquals(0, third.subScreen);
        assertArrayEquals(tiles, third.tiles);
        // The saved heat of 50 drops by 5 a gauge step from there on.
        assertTrue(third.progressPercent > 30 && third.progressPercent <= 50);
        // The HUD and the minimap (key 5) of the restored level draw.
        GameHarness.press(third, 53);
        assertTrue(third.overlayOn);
        // The minimap is three pixels per cell of the restored level, and painting the HUD with it
        // must not throw.
        assertEquals(third.levelWidth * 3, third.levelPreview.getWidth());
        third.camera.paint(Image.createImage(240, 320).getGraphics());
    }

    /** From the main menu, New game (or Continue) and on from the level preview into play. */
    private static FireRescueGame play(FireRescueGame game) {
        // Fire is pressed only on the main menu (screen 2). Callers already past it, as after a
        // level end's fire, go straight to waiting for the preview.
        if (game.screenState == 2) {
            GameHarness.press(game, GameView.fireKey);
            GameHarness.waitFor(game, 15, 5000);
        }
        // Sub-screen 2 is the preview, which fire leaves for play on sub-screen 0.
        until(() -> game.subScreen == 2, 5000);
        GameHarness.press(game, GameView.fireKey);
        assertEquals(0, game.subScreen);
        return game;
    }

    /** The first step of level 1 shows tutorial page 0, whose back key goes on playing. */
    private static void firstStepUp(FireRescueGame game) {
        GameHarness.press(game, GameView.upKey);
        until(() -> game.subScreen == 8, 3000);
        GameHarness.press(game, GameView.rightSoftKey);
        // Both the counted move and the end of the slide are waited for, so callers can open the
        // options at once.
        until(() -> game.movesUsed == 1 && game.slideState == 0, 3000);
    }

    /** Presses a direction and waits until the step and any landing are done. */
    private static void step(FireRescueGame game, int key) {
        GameHarness.press(game, key);
        // A step is over when the slide is back to state 0 and no tile is still moving.
        until(() -> game.slideState == 0 && !game.hasMovingTile, 3000);
    }

    private static void saveAndQuit(FireRescueGame game) {
        GameHarness.press(game, GameView.rightSoftKey);
        // Key 5 picks Save and quit, fire confirms, and the wait ends on the main menu (screen 2).
        GameHarness.press(game, 53);
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 2, 5000);
    }

    /** Ends the MIDlet as the host does, with nothing saved on the way out, and starts it again. */
    private static FireRescueGame restart(FireRescueGame game) {
        // The MIDlet is taken before running is cleared, so the wait can tell when the emulator
        // has moved on from this instance.
        Tellefen midlet = (Tellefen) MIDletBridge.getCurrentMIDlet();
        game.running = false;
        until(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        // A new MIDlet is started only after the old one is gone, on the same record stores.
        return GameHarness.startKeepingRecords();
    }

    private static void clockStands(FireRescueGame game) {
        int seconds = game.elapsedMinutes * 60 + game.elapsedSeconds;
        // Any 1.3 s period contains at least one whole-second change, so a running clock would
        // have moved; an unchanged total means the clock stands.
        GameHarness.sleep(1300);
        assertEquals(seconds, game.elapsedMinutes * 60 + game.elapsedSeconds);
    }

    private static byte[][] copy(byte[][] tiles) {
        byte[][] copy = new byte[tiles.length][];
        for (int x = 0; x < tiles.length; x++) {
            // Each column is cloned, so later changes to game.tiles leave the snapshot as it was.
            copy[x] = tiles[x].clone();
        }
        return copy;
    }
}
