/*
 * JUnit tests that walk the game's menus through GameHarness. They cover settings that toggle by
 * keys and taps and survive a restart with file record stores, a new high score taking a typed
 * name that is saved in the settings record, the help list and its pages, credits scrolling, and
 * the exit confirmation. Screen 2 is the main menu, 3 settings, 13 high scores, 15 play, 24 help,
 * 4 a help page, 6 credits, 5 the exit prompt and 26 the upload prompt. Key codes 49 to 56 are the
 * MIDP number keys 1 to 8.
 */
package tellefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.FireRescueGame;
import unnamed.GameView;

public class MenusTest {

    private static Path home;

    /**
     * Runs before any MIDlet starts, so startKeepingRecords writes under this temporary folder;
     * tests using memory stores are not affected.
     */
    @BeforeClass
    public static void keepFileRecordStoresInATemporaryHome() throws IOException {
        // MicroEmulator's file record stores live under user.home/.microemulator.
        home = Files.createTempDirectory("tellefen-menus");
        System.setProperty("user.home", home.toString());
    }

    @AfterClass
    public static void removeTheTemporaryHome() throws IOException {
        try (Stream<Path> paths = Files.walk(home)) {
            // Reverse order deletes each file before the folder that holds it.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /**
     * Starts a new game whose last life runs out of time with that score. Not logged in, the upload
     * prompt comes first, and back declines it, which leads to the high scores.
     */
    private static void endAGameWith(FireRescueGame game, int score) {
        // Main menu item 1 starts play on screen 15. The fire press is sent once the game reaches
        // sub-screen 2.
        GameHarness.choose(game, 1, 15);
        GameHarness.until(() -> game.subScreen == 2, 10000);
        GameHarness.press(game, GameView.fireKey);
        // Set after play has begun, so that the game's own start does not overwrite them.
        game.totalScore = score;
        game.livesLeft = 0;
        GameHarness.until(() -> {
            // Rewritten on every poll until the game reaches sub-screen 4, so the elapsed time
            // stays past timeLimit whatever the running clock does in between.
            game.elapsedMinutes = game.timeLimit + 1;
            game.elapsedSeconds = 0;
            return game.subScreen == 4;
        }, 10000);
        // Fire on the game-over sub-screen leads to the upload prompt, and the right soft key then
        // declines it.
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 26, 5000);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 13, 5000);
    }

    @Test
    public void settingsToggleByKeysAndTapsSkipLogOutWithoutTokenAndSurviveARestart() {
        // File record stores let the second start below read the settings written by the first.
        FireRescueGame game = GameHarness.startKeepingRecords();
        GameHarness.choose(game, 2, 3);
        assertEquals("Sound: On", game.settingItems[0]);
        assertTrue(game.camera.showListFooter);
        // Without a user token the greyed log-out entry is skipped both ways.
        GameHarness.press(game, GameView.downKey);
        GameHarness.press(game, GameView.downKey);
        assertEquals(0, game.settingIndex);
        GameHarness.press(game, GameView.upKey);
        assertEquals(1, game.settingIndex);
        // With a token it is reached, and selecting it clears the token.
        game.networkTask.userToken = "token";
        // From item 1, down now reaches 2.
        GameHarness.press(game, GameView.downKey);
        assertEquals(2, game.settingIndex);
        GameHarness.press(game, GameView.fireKey);
        assertEquals("", game.networkTask.userToken);
        assertEquals(0, game.settingIndex);

        // Fire on item 0 toggles sound. The number keys and a tap below toggle items directly,
        // without moving the selection first.
        GameHarness.press(game, GameView.fireKey);
        assertEquals("Sound: Off", game.settingItems[0]);
        GameHarness.press(game, 50);
        assertFalse(game.tutorialsEnabled);
        assertEquals("Tutorials: Off", game.settingItems[1]);
        GameHarness.tapItem(game, 0);
        assertTrue(game.soundOn);
        GameHarness.press(game, 49);
        assertFalse(game.soundOn);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 2, 5000);

        // Item 7 opens the exit prompt, and fire there ends the MIDlet; the test waits until the
        // current MIDlet is no longer a Tellefen before restarting.
        GameHarness.choose(game, 7, 5);
        GameHarness.press(game, GameView.fireKey);
        GameHarness.until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Tellefen), 10000);
        game = GameHarness.startKeepingRecords();
        assertFalse(game.soundOn);
        assertFalse(game.tutorialsEnabled);
        GameHarness.choose(game, 2, 3);
        assertEquals("Sound: Off", game.settingItems[0]);
        assertEquals("Tutorials: Off", game.settingItems[1]);
    }

    @Test
    public void aQualifyingGameTakesATypedNameIntoTheHighScores() throws Exception {
        FireRescueGame game = GameHarness.start();
        GameHarness.choose(game, 3, 13);
        // Default table from a fresh memory store: 6000 at the top and 4000 under PLAYER in the
        // fifth place.
        assertEquals(6000, game.highScoreValues[0][0]);
        assertEquals(4000, game.highScoreValues[4][0]);
        assertEquals(6, game.highScoreValues[4][1]);
        assertEquals("PLAYER", game.highScoreNames[4]);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 2, 5000);

        // 5200 falls between 6000 and the old third entry of 5000. It takes slot 2, pushes 5000
        // and 4500 down one place each, and drops 4000 off the end.
        endAGameWith(game, 5200);
        assertTrue(game.enteringName);
        assertEquals(2, game.newScoreSlot);
        assertEquals(5200, game.highScoreValues[2][0]);
        assertEquals(5000, game.highScoreValues[3][0]);
        assertEquals(4500, game.highScoreValues[4][0]);

        GameHarness.press(game, GameView.fireKey);
        assertTrue("an empty name is refused", game.enteringName);
        // The name holds at most six letters; the asserts after the next press show that a further
        // key changes only the last letter.
        int[] keys = {50, 50, 51, GameView.rightKey, GameView.leftKey, 52, 53, 54, 55};
        for (int key : keys) {
            GameHarness.press(game, key);
        }
        assertEquals("BDGJMP", game.nameEntry);
        GameHarness.press(game, 56);
        assertEquals(6, game.nameEntry.length());
        assertTrue(game.nameEntry.startsWith("BDGJM"));
        String name = game.nameEntry;
        // The left soft key confirms the name, and the table is written at that point.
        GameHarness.press(game, GameView.leftSoftKey);
        assertFalse(game.enteringName);
        assertEquals(name, game.highScoreNames[2]);

        // The table is kept in the settings record.
        RecordStore store = RecordStore.openRecordStore("wr_Settings", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record starts with 8 ints. Each table entry after them is a UTF name and two ints,
        // so skipping two entries reaches slot 2.
        for (int i = 0; i < 8; i++) {
            in.readInt();
        }
        for (int i = 0; i < 2; i++) {
            in.readUTF();
            in.readInt();
            in.readInt();
        }
        assertEquals(name, in.readUTF());
        assertEquals(5200, in.readInt());
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 2, 5000);

        // A second name entry in the same run starts on the first letter of a key again.
        endAGameWith(game, 5300);
        GameHarness.press(game, 50);
        assertEquals("A", game.nameEntry);
    }

    @Test
    public void helpListOpensScrollablePagesAndBackStepsOut() {
        FireRescueGame game = GameHarness.start();
        GameHarness.choose(game, 5, 24);
        assertArrayEquals(new String[] {"Controls", "Gameplay"}, game.helpItems);
        GameHarness.press(game, GameView.downKey);
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 4, 5000);
        assertEquals("Gameplay", game.menuTitle);
        // The highest scrollIndex is the number of lines minus the visible count. With 12 lines
        // and 8 visible, last is 4, and five presses of down still leave 4.
        int last = game.helpPages.length - game.visibleItems;
        assertTrue("the gameplay page scrolls", last > 0 && game.needsScrollbar);
        for (int i = 0; i <= last; i++) {
            GameHarness.press(game, GameView.downKey);
        }
        assertEquals(last, game.scrollIndex);
        GameHarness.press(game, GameView.upKey);
        assertEquals(last - 1, game.scrollIndex);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 24, 5000);

        // Key 49 opens item 0 directly, and the page starts scrolled to the top.
        GameHarness.press(game, 49);
        GameHarness.waitFor(game, 4, 5000);
        assertEquals("Controls", game.menuTitle);
        assertEquals(0, game.scrollIndex);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 24, 5000);
        GameHarness.tapItem(game, 1);
        GameHarness.waitFor(game, 4, 5000);
        assertEquals("Gameplay", game.menuTitle);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 24, 5000);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 2, 5000);
    }

    @Test
    public void creditsShowTheVersionAndScroll() {
        FireRescueGame game = GameHarness.start();
        GameHarness.choose(game, 6, 6);
        assertEquals("v1.0.0", game.creditsLines[1]);
        assertFalse(Arrays.asList(game.creditsLines).contains("--"));
        // At the top, up leaves scrollIndex at 0.
        GameHarness.press(game, GameView.upKey);
        assertEquals(0, game.scrollIndex);
        int last = game.creditsLines.length - game.visibleItems;
        for (int i = 0; i <= last; i++) {
            GameHarness.press(game, GameView.downKey);
        }
        assertEquals(last, game.scrollIndex);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 2, 5000);
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() {
        FireRescueGame game = GameHarness.start();
        Tellefen midlet = (Tellefen) MIDletBridge.getCurrentMIDlet();
        GameHarness.choose(game, 7, 5);
        // Backing out of the prompt keeps the loop running; only fire on the prompt ends it.
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 2, 5000);
        assertTrue(game.running);
        GameHarness.choose(game, 7, 5);
        GameHarness.press(game, GameView.fireKey);
        GameHarness.until(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        assertFalse(game.running);
    }
}
