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
import org.microemu.app.Headless;

import unnamed.FireRescueGame;
import unnamed.GameView;
import unnamed.GameView2;

public class MenusTest {

    private static Path home;

    @BeforeClass
    public static void keepFileRecordStoresInATemporaryHome() throws IOException {
        // MicroEmulator's file record stores live under user.home/.microemulator.
        home = Files.createTempDirectory("tellefen-menus");
        System.setProperty("user.home", home.toString());
    }

    @AfterClass
    public static void removeTheTemporaryHome() throws IOException {
        try (Stream<Path> paths = Files.walk(home)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /** Starts the MIDlet as GameHarness does, but with record stores kept in files across starts. */
    private static FireRescueGame startWithFileStore() {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", "Tellefen.jad", "tellefen.Tellefen"});
        FireRescueGame game = ((Tellefen) MIDletBridge.getCurrentMIDlet()).game;
        GameHarness.waitFor(game, 2, 15000);
        return game;
    }

    /** Moves the main menu to an item with the right key, selects it and waits for its screen. */
    private static void choose(FireRescueGame game, int item, int screen) {
        for (int i = 0; i < 8 && game.menuIndex != item; i++) {
            GameHarness.press(game, GameView.rightKey);
        }
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, screen, 5000);
    }

    /** Taps the middle of a list item, once the list has been laid out. */
    private static void tap(FireRescueGame game, int index) {
        GameView2 view = game.camera;
        waitUntil(() -> !view.menuNeedsLayout);
        view.pointerPressed(view.listX + view.listWidth / 2,
                view.listY + (view.listItemHeight + view.listItemGap) * index + view.listItemHeight / 2);
        waitUntil(() -> game.az == 0);
        view.pointerReleased(0, 0);
        GameHarness.sleep(250);
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            GameHarness.sleep(10);
        }
    }

    @Test
    public void settingsToggleByKeysAndTapsSkipLogOutWithoutTokenAndSurviveARestart() {
        FireRescueGame game = startWithFileStore();
        choose(game, 2, 3);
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
        GameHarness.press(game, GameView.downKey);
        assertEquals(2, game.settingIndex);
        GameHarness.press(game, GameView.fireKey);
        assertEquals("", game.networkTask.userToken);
        assertEquals(0, game.settingIndex);

        GameHarness.press(game, GameView.fireKey);
        assertEquals("Sound: Off", game.settingItems[0]);
        GameHarness.press(game, 50);
        assertFalse(game.tutorialsEnabled);
        assertEquals("Tutorials: Off", game.settingItems[1]);
        tap(game, 0);
        assertTrue(game.z);
        GameHarness.press(game, 49);
        assertFalse(game.z);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 2, 5000);

        choose(game, 7, 5);
        GameHarness.press(game, GameView.fireKey);
        waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Tellefen));
        game = startWithFileStore();
        assertFalse(game.z);
        assertFalse(game.tutorialsEnabled);
        choose(game, 2, 3);
        assertEquals("Sound: Off", game.settingItems[0]);
        assertEquals("Tutorials: Off", game.settingItems[1]);
    }

    @Test
    public void aQualifyingGameTakesATypedNameIntoTheHighScores() throws Exception {
        FireRescueGame game = GameHarness.start();
        choose(game, 3, 13);
        assertEquals(6000, game.highScoreValues[0][0]);
        assertEquals(4000, game.highScoreValues[4][0]);
        assertEquals(6, game.highScoreValues[4][1]);
        assertEquals("PLAYER", game.highScoreNames[4]);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 2, 5000);

        // A new game whose last life runs out of time with 5200 points.
        choose(game, 1, 15);
        waitUntil(() -> game.aC == 2);
        GameHarness.press(game, GameView.fireKey);
        game.totalScore = 5200;
        game.livesLeft = 0;
        waitUntil(() -> {
            game.aw = game.timeLimit + 1;
            game.ax = 0;
            return game.aC == 4;
        });
        GameHarness.press(game, GameView.fireKey);
        // Not logged in: the upload prompt comes first, and back declines it.
        GameHarness.waitFor(game, 26, 5000);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 13, 5000);
        assertTrue(game.enteringName);
        assertEquals(2, game.newScoreSlot);
        assertEquals(5200, game.highScoreValues[2][0]);
        assertEquals(5000, game.highScoreValues[3][0]);
        assertEquals(4500, game.highScoreValues[4][0]);

        GameHarness.press(game, GameView.fireKey);
        assertTrue("an empty name is refused", game.enteringName);
        int[] keys = {50, 50, 51, GameView.rightKey, GameView.leftKey, 52, 53, 54, 55};
        for (int key : keys) {
            GameHarness.press(game, key);
        }
        assertEquals("BDGJMP", game.nameEntry);
        GameHarness.press(game, 56);
        assertEquals(6, game.nameEntry.length());
        assertTrue(game.nameEntry.startsWith("BDGJM"));
        String name = game.nameEntry;
        GameHarness.press(game, GameView.leftSoftKey);
        assertFalse(game.enteringName);
        assertEquals(name, game.highScoreNames[2]);

        // The table is kept in the settings record.
        RecordStore store = RecordStore.openRecordStore("wr_Settings", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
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
        choose(game, 1, 15);
        waitUntil(() -> game.aC == 2);
        GameHarness.press(game, GameView.fireKey);
        game.totalScore = 5300;
        game.livesLeft = 0;
        waitUntil(() -> {
            game.aw = game.timeLimit + 1;
            game.ax = 0;
            return game.aC == 4;
        });
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 26, 5000);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 13, 5000);
        GameHarness.press(game, 50);
        assertEquals("A", game.nameEntry);
    }

    @Test
    public void helpListOpensScrollablePagesAndBackStepsOut() {
        FireRescueGame game = GameHarness.start();
        choose(game, 5, 24);
        assertArrayEquals(new String[] {"Controls", "Gameplay"}, game.levelItems);
        GameHarness.press(game, GameView.downKey);
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 4, 5000);
        assertEquals("Gameplay", game.menuTitle);
        int last = game.creditPages.length - game.listPadding;
        assertTrue("the gameplay page scrolls", last > 0 && game.needsScrollbar);
        for (int i = 0; i <= last; i++) {
            GameHarness.press(game, GameView.downKey);
        }
        assertEquals(last, game.scrollIndex);
        GameHarness.press(game, GameView.upKey);
        assertEquals(last - 1, game.scrollIndex);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 24, 5000);

        GameHarness.press(game, 49);
        GameHarness.waitFor(game, 4, 5000);
        assertEquals("Controls", game.menuTitle);
        assertEquals(0, game.scrollIndex);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 24, 5000);
        tap(game, 1);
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
        choose(game, 6, 6);
        assertEquals("v1.0.0", game.creditsLines[1]);
        assertFalse(Arrays.asList(game.creditsLines).contains("--"));
        GameHarness.press(game, GameView.upKey);
        assertEquals(0, game.scrollIndex);
        int last = game.creditsLines.length - game.listPadding;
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
        choose(game, 7, 5);
        GameHarness.press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 2, 5000);
        assertTrue(game.x);
        choose(game, 7, 5);
        GameHarness.press(game, GameView.fireKey);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(game.x);
    }
}
