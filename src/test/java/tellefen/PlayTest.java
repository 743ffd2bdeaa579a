/*
 * Plays levels 1 to 3 from the main menu through GameHarness. Input goes to the canvas as MIDP key
 * codes (48 to 57 are the digit keys 0 to 9) and as pointer taps. Results are read from the game's
 * public fields and from the wr_Settings record. The game field is started once per test by play
 * or by the test itself, and key, keys and tap each wait in idle before the next input. In play,
 * digits 2, 4, 6 and 8 move up, left, right and down, 0 undoes, and 5 toggles the minimap.
 */
package tellefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tellefen.GameHarness.until;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.FireRescueGame;
import unnamed.GameView;

/**
 * Plays the shipped level pack from the main menu: keys and taps go into the canvas, then the
 * game's fields and its settings record are read.
 */
public class PlayTest {

    /**
     * JUnit creates a new PlayTest for each test, so each test starts with this null and gets its
     * own game.
     */
    private FireRescueGame game;
    /**
     * Filled by saved with the five high-score names, in slot order.
     */
    private final String[] names = new String[5];

    /**
     * New game from the menu (starting the game unless a test already has), past the preview;
     * tutorials off through the in-game options.
     */
    private void play(boolean tutorials) {
        if (game == null) {
            game = GameHarness.start();
        }
        // Fire on the menu starts New game; screen 15 marks the end of loading, and key 1 leaves
        // the preview without moving.
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 15, 5000);
        GameHarness.press(game, 49);
        // Tutorials start on, so key 2 in the options is pressed only to turn them off.
        if (!tutorials) {
            GameHarness.press(game, GameView.rightSoftKey);
            GameHarness.press(game, 50);
            GameHarness.press(game, GameView.rightSoftKey);
        }
        assertEquals(tutorials, game.tutorialsEnabled);
    }

    /** Waits until a step, push or landing is over, or play has left sub-screen 0. */
    private void idle() {
        // The wait ends either when play has left sub-screen 0, as when a move opens a page or
        // ends the level, or when the step, the moving tile and the move cooldown are all done.
        // The cooldown covers the pause after an undo.
        until(() -> game.subScreen != 0
                || game.slideState == 0 && !game.hasMovingTile && game.moveCooldown == 0, 5000);
    }

    private void key(int code) {
        GameHarness.press(game, code);
        idle();
    }

    private void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    private void tap(int x, int y) {
        // Press and release at one point make a single tap.
        game.camera.pointerPressed(x, y);
        game.camera.pointerReleased(x, y);
        idle();
    }

    /** The top-right corner ends the level. */
    private void corner() {
        // (230, 10) is the top-right corner of the 240-pixel-wide screen.
        tap(230, 10);
        until(() -> game.subScreen == 3, 3000);
    }

    private void at(int x, int y) {
        // Position is compared as an "x,y" string, so a failure shows both coordinates.
        assertEquals(x + "," + y, game.playerX + "," + game.playerY);
    }

    /** The settings record: game in progress, level, lives, total score; fills names. */
    private int[] saved() throws Exception {
        // The store is opened with creation off, so the call throws if the game has not yet
        // written its settings. Only record 1 is read.
        RecordStore store = RecordStore.openRecordStore("wr_Settings", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Past the first 32 bytes come five high-score entries, each a UTF name followed by 8
        // skipped bytes.
        in.skipBytes(32);
        for (int i = 0; i < 5; i++) {
            names[i] = in.readUTF();
            in.skipBytes(8);
        }
        // After a new game, [1, 0, 3, 0] reads as: in progress, level index 0, three lives, score
        // 0.
        return new int[] {in.readBoolean() ? 1 : 0, in.readByte(), in.readInt(), in.readInt()};
    }

    /** Level 1: up, push the barrel onto the fire, wait for the door, walk through it. */
    private void winLevel1() {
        // Up, right, right; once the door is open, two steps up go through it.
        keys(50, 54, 54);
        until(() -> game.levelComplete && !game.panning, 8000);
        keys(50, 50);
        until(() -> game.subScreen == 3, 3000);
    }

    /** Levels 2 and 3: moves that put out both fires, then through the door once it opens. */
    private void winTwoFires(int... moves) {
        keys(moves);
        // A placed count of 2 means both barrels are on fires before the door is awaited.
        assertEquals(2, game.placedCount);
        until(() -> game.levelComplete && !game.panning, 8000);
        keys(50, 50);
        assertEquals(3, game.subScreen);
    }

    @Test
    public void newGameLoadsThenShowsThePreviewUntilAKey() throws Exception {
        game = GameHarness.start();
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 15, 5000);
        // Loading reports nine of nine steps done before input is taken again.
        assertEquals(9, game.progressValue);
        assertEquals(9, game.progressMax);
        assertFalse(game.inputSuppressed);
        assertEquals(2, game.subScreen);
        assertEquals(0, game.currentLevel);
        // The preview shows the in-game ad (107x24), not the main-menu one.
        assertEquals(107, game.adImages[1].getWidth());
        // Any key leaves the preview. Down here does not move the player, who stays at the start
        // (1,3), and the record already marks a game in progress.
        GameHarness.press(game, GameView.downKey);
        assertEquals(0, game.subScreen);
        at(1, 3);
        assertEquals(1, saved()[0]);
    }

    @Test
    public void newGameAsksFirstWhileAGameIsInProgress() throws Exception {
        play(false);
        // The corner ends level 1, and the level end's back key returns to the menu with its
        // cursor on item 0.
        corner();
        GameHarness.press(game, GameView.rightSoftKey);
        assertEquals(2, game.screenState);
        assertEquals(0, game.menuIndex);
        // Right then fire picks New game, which asks first on screen 21.
        GameHarness.press(game, GameView.rightKey);
        GameHarness.press(game, GameView.fireKey);
        assertEquals(21, game.screenState);
        // Back cancels: the menu returns and the record still has level index 1.
        GameHarness.press(game, GameView.rightSoftKey);
        assertEquals(2, game.screenState);
        assertEquals(1, saved()[1]);
        GameHarness.press(game, GameView.fireKey);
        assertEquals(21, game.screenState);
        // Confirming resets the run to level index 0 with score 0, and the record to in progress,
        // level 0, three lives, score 0.
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 15, 5000);
        assertEquals(2, game.subScreen);
        assertEquals(0, game.currentLevel);
        assertEquals(0, game.totalScore);
        assertEquals("[1, 0, 3, 0]", Arrays.toString(saved()));
    }

    @Test
    public void movesByDigitsArrowsTapsAndAHeldKey() {
        play(false);
        // The trace starts at (1,3). Key 6 goes to (2,3), down to (2,4), a tap on the left edge to
        // (1,4), and a tap near the top to (1,3).
        key(54);
        at(2, 3);
        key(GameView.downKey);
        at(2, 4);
        tap(20, 160);
        at(1, 4);
        tap(120, 40);
        at(1, 3);
        // Held, the walk goes on until the wall at (6, 3).
        game.camera.keyPressed(GameView.rightKey);
        // Held right repeats through (2,3), (3,3) and (4,3) to (5,3), the square before the wall.
        // The extra 500 ms shows that no further step is taken.
        until(() -> game.playerX == 5 && game.slideState == 0, 5000);
        GameHarness.sleep(500);
        game.camera.keyReleased(GameView.rightKey);
        at(5, 3);
        // 4 single moves plus 4 held ones make 8, shown as three digits.
        assertEquals(8, game.movesUsed);
        assertEquals("008", game.movesText);
    }

    @Test
    public void standingOnAFireBurnsTheFiremanAndCostsALife() throws Exception {
        play(false);
        // Right three times and up end at (4,2), where the tile holds 6.
        keys(54, 54, 54, 50);
        at(4, 2);
        assertEquals(6, game.tiles[4][2]);
        until(() -> game.progressPercent >= 20, 5000);
        // Stepping off with down makes the heat fall again.
        key(56);
        int heat = game.progressPercent;
        until(() -> game.progressPercent < heat, 3000);
        key(50);
        // Back on the tile with the heat set to 80, the game soon enters round state 2; its
        // animation reaches frame 12 and then sub-screen 4.
        game.progressPercent = 80;
        until(() -> game.roundState == 2, 5000);
        until(() -> game.animIndex == 12, 1000);
        until(() -> game.subScreen == 4, 6000);
        assertEquals(2, game.roundState);
        assertEquals(2, game.livesLeft);
        assertEquals(2, saved()[2]);
        // Fire restarts the round with the heat at 0, the player back at the start, and two lives
        // left.
        GameHarness.press(game, GameView.fireKey);
        assertEquals(0, game.subScreen);
        assertEquals(0, game.progressPercent);
        at(1, 3);
        assertEquals("02", game.livesText);
    }

    @Test
    public void theClockRunsDownAndTimeUpCostsALife() throws Exception {
        play(false);
        assertEquals("03", game.livesText);
        assertEquals("000", game.movesText);
        String shown = game.getTimeText();
        // The shown time is (timeLimit + 1) minutes minus the elapsed time: 05:00 at 0:00 elapsed
        // means timeLimit is 4. Up to 00:59 may already have passed.
        assertTrue(shown, shown.equals("05:00") || shown.startsWith("04:5"));
        until(() -> !game.getTimeText().equals(shown), 2500);
        // Elapsed 4:58 leaves 00:02, so time runs out within the wait. Round state 3 marks time
        // up, where a burn gives 2.
        game.elapsedMinutes = game.timeLimit;
        game.elapsedSeconds = 58;
        until(() -> game.subScreen == 4, 5000);
        assertEquals(3, game.roundState);
        assertEquals("00:00", game.getTimeText());
        assertEquals(2, saved()[2]);
    }

    @Test
    public void zeroUndoesOneStepOnlyWithAFlash() {
        play(false);
        // Right then up from (1,3) pushes the barrel (3) from (2,2) up to (2,1).
        keys(54, 50);
        at(2, 2);
        assertEquals(3, game.tiles[2][1]);
        // Held 0 undoes once and shows its flash: moveCooldown rises, then falls back to 0.
        game.camera.keyPressed(48);
        until(() -> game.moveCooldown > 0, 2000);
        until(() -> game.moveCooldown == 0, 2000);
        game.camera.keyReleased(48);
        at(2, 3);
        assertEquals(3, game.tiles[2][2]);
        assertEquals(1, game.tiles[2][1]);
        // A second undo changes nothing, because only the last step is kept.
        key(48);
        at(2, 3);
        assertEquals(3, game.tiles[2][2]);
    }

    @Test
    public void undoingAPushOffAFireCountsTheBarrelAsPlacedAgain() throws Exception {
        game = GameHarness.start();
        // Level 1 with its barrel already on a fire, and a second barrel where its fire was.
        RecordStore store = RecordStore.openRecordStore("wr_Levels", false);
        byte[] level = store.getRecord(1);
        // The stored level record is changed before play loads it: one byte set to 5, another to
        // 3, then written back with setRecord.
        level[3 + 2 * level[0] + 2] = 5;
        level[3 + 2 * level[0] + 4] = 3;
        store.setRecord(1, level, 0, level.length);
        store.closeRecordStore();
        play(false);
        assertEquals(1, game.placedCount);
        // Up from (2,3) pushes the barrel off its fire, and the placed count drops to 0.
        keys(54, 50);
        assertEquals(0, game.placedCount);
        // The undo puts 5 back at (2,2) and counts the barrel as placed again.
        key(48);
        at(2, 3);
        assertEquals(5, game.tiles[2][2]);
        assertEquals(1, game.placedCount);
    }

    @Test
    public void fiveTogglesTheMinimapThatFollowsPlay() {
        play(false);
        key(53);
        assertTrue(game.overlayOn);
        // 21x18 px at three per cell covers level 1's 7x6 cells.
        assertEquals(21, game.levelPreview.getWidth());
        assertEquals(18, game.levelPreview.getHeight());
        // After the step right, pixel (7,10) lies in cell (2,3), the new position, and pixel
        // (4,10) lies in cell (1,3), the old one. Only the new cell must show the marker colour.
        key(54);
        // The pause gives the minimap time to redraw after the step.
        GameHarness.sleep(200);
        int[] cells = new int[2];
        game.levelPreview.getRGB(cells, 0, 1, 4, 10, 1, 1);
        game.levelPreview.getRGB(cells, 1, 1, 7, 10, 1, 1);
        assertEquals(0xEBEC13, cells[1] & 0xFFFFFF);
        assertFalse((cells[0] & 0xFFFFFF) == 0xEBEC13);
        key(53);
        assertFalse(game.overlayOn);
    }

    private void page(int id) {
        // The page must be the expected one, and its back key must return straight to play.
        until(() -> game.subScreen == 8, 3000);
        assertEquals(id, game.pendingScreen);
        GameHarness.press(game, GameView.rightSoftKey);
        assertEquals(0, game.subScreen);
    }

    @Test
    public void tutorialPagesOpenOnceEachOnTheFirstLevel() {
        play(true);
        GameHarness.press(game, 54);
        until(() -> game.subScreen == 8, 3000);
        String[] lines = new String[15];
        Arrays.fill(lines, "x");
        // Fifteen lines are more than one page, so the page can scroll; down scrolls by one line
        // and key 2 scrolls back.
        game.tutorialLines = lines;
        GameHarness.press(game, GameView.downKey);
        assertEquals(1, game.scrollIndex);
        GameHarness.press(game, 50);
        assertEquals(0, game.scrollIndex);
        page(0);
        idle();
        // Two more steps right open no page, because page 0 has already been shown.
        keys(54, 54);
        GameHarness.press(game, 50);
        page(3);
        idle();
        keys(56, 52, 52, 52, 50);
        GameHarness.press(game, 54);
        page(1);
        GameHarness.press(game, 54);
        page(2);
        // Each of the four pages is marked as shown exactly once.
        assertEquals("[1, 1, 1, 1]", Arrays.toString(game.tutorialShown));
    }

    @Test
    public void levelsEndWithTheirScoreThenTheWinScreenAndANewHighScore() throws Exception {
        play(false);
        winLevel1();
        assertEquals(100, game.targetPoints);
        // The bonus is five points per remaining second.
        assertEquals(game.remainingSeconds * 5, game.timeBonus);
        // The step into the door is not counted.
        assertEquals(4, game.movePenalty);
        assertEquals(100 + game.timeBonus - 4, game.levelScore);
        assertEquals(game.levelScore, game.totalScore);
        assertEquals(1, saved()[1]);
        // Fire goes to level 2's preview (sub-screen 2), and key 1 starts play.
        GameHarness.press(game, GameView.fireKey);
        assertEquals(2, game.subScreen);
        GameHarness.press(game, 49);
        winTwoFires(54, 54, 54, 56, 52, 52, 52, 50, 50, 50, 54, 54, 54);
        GameHarness.press(game, GameView.fireKey);
        GameHarness.press(game, 49);
        winTwoFires(52, 52, 52, 50, 54, 54, 54, 50, 50, 50, 54, 54, 56, 52, 52, 52);
        // Three levels played straight through pass the table's lowest default, 4000.
        assertTrue(game.totalScore > 4000);
        // After level 3, fire shows the win screen (sub-screen 7); key 1 leads to screen 26, and
        // back leads to the high scores (screen 13) with name entry open.
        GameHarness.press(game, GameView.fireKey);
        assertEquals(7, game.subScreen);
        assertNotNull(game.winImage);
        GameHarness.press(game, 49);
        assertEquals(26, game.screenState);
        GameHarness.press(game, GameView.rightSoftKey);
        assertEquals(13, game.screenState);
        assertTrue(game.enteringName);
        int slot = game.newScoreSlot;
        assertEquals(game.totalScore, game.highScoreValues[slot][0]);
        // An empty name is refused.
        GameHarness.press(game, GameView.fireKey);
        assertTrue(game.enteringName);
        // Key 2 enters "A" as the name; fire then stores it in the new slot and ends the run in
        // the record.
        GameHarness.press(game, 50);
        GameHarness.press(game, GameView.fireKey);
        assertFalse(game.enteringName);
        assertEquals(0, saved()[0]);
        assertEquals("A", names[slot]);
    }

    @Test
    public void livesBelowZeroEndTheGameAtTheHighScores() throws Exception {
        play(false);
        // With no life left, running out of time brings lives to -1 and ends the game.
        game.livesLeft = 0;
        game.elapsedMinutes = game.timeLimit;
        game.elapsedSeconds = 58;
        until(() -> game.subScreen == 4, 5000);
        assertEquals(-1, game.livesLeft);
        // Fire goes to the high scores without name entry, and the record no longer marks a game
        // in progress.
        GameHarness.press(game, GameView.fireKey);
        assertEquals(13, game.screenState);
        assertFalse(game.enteringName);
        assertEquals(0, saved()[0]);
    }

    @Test
    public void cheatKeysAndTheTopCorners() {
        play(false);
        // The top-left corner opens or closes the door as 9 does.
        tap(10, 10);
        until(() -> game.levelComplete && !game.panning, 5000);
        tap(10, 10);
        assertFalse(game.levelComplete);
        // Up, minimap, down and undo together also enable the cheat, which the toast confirms.
        keys(50, 53, 56, 48);
        assertTrue(game.cheatEnabled);
        assertEquals("Cheat Enabled", game.camera.toastText);
        // Key 9 opens the door and pressing it again closes it, as the top-left corner does.
        key(57);
        until(() -> game.levelComplete, 5000);
        key(57);
        assertFalse(game.levelComplete);
        // Key 1 sets tile (2,2) to 23.
        key(49);
        assertEquals(23, game.tiles[2][2]);
        corner();
        GameHarness.press(game, GameView.fireKey);
        // Key 7 ends level 2 at once, and the level end shows currentLevel 2.
        GameHarness.press(game, 49);
        key(55);
        assertEquals(3, game.subScreen);
        assertEquals(2, game.currentLevel);
    }

    @Test
    public void walkingAndPushingStopAtWallsAndEdges() {
        play(false);
        // Left from the start is blocked by the border at (0,3).
        key(52);
        at(1, 3);
        // No shipped level has floor on its border, so one is opened here.
        game.tiles[0][3] = 3;
        key(52);
        at(1, 3);
        assertEquals(3, game.tiles[0][3]);
        game.tiles[0][3] = 1;
        // With (0,3) set to 1 the step is taken, and a second left at the edge does nothing.
        keys(52, 52);
        at(0, 3);
        // Up again is blocked because the barrel at (2,1) cannot move further.
        keys(54, 54, 50);
        at(2, 2);
        assertEquals(3, game.tiles[2][1]);
        key(50);
        at(2, 2);
        assertEquals(3, game.tiles[2][1]);
        // Only four moves are counted: one left, two right and one up. Blocked moves cost nothing.
        assertEquals(4, game.movesUsed);
    }

    @Test
    public void scoreAddsALifeOnlyWhenA5000MarkIsCrossed() {
        play(false);
        keys(54, 54);
        // Ending the level from the corner gives no target points. A score near 1400 to 1500
        // crosses 5000 from 4900, adding a life (3 to 4).
        game.totalScore = 4900;
        corner();
        assertEquals(0, game.targetPoints);
        assertEquals(game.remainingSeconds * 5, game.timeBonus);
        assertTrue(game.remainingSeconds > 280 && game.remainingSeconds <= 300);
        assertEquals(2, game.movePenalty);
        assertEquals(game.timeBonus - 2, game.levelScore);
        assertEquals(4900 + game.levelScore, game.totalScore);
        assertEquals(4, game.livesLeft);
        GameHarness.press(game, GameView.fireKey);
        GameHarness.press(game, 49);
        // From exactly 5000 the level's score stays below 10000, so no mark is crossed and no life
        // is added.
        game.totalScore = 5000;
        corner();
        assertEquals(5000 + game.levelScore, game.totalScore);
        assertEquals(4, game.livesLeft);
    }

    @Test
    public void clockTextAndTheFiveSecondsOfAFirstArrival() {
        play(false);
        // The options hold the clock while it is set by hand, and back returns to play.
        GameHarness.press(game, GameView.rightSoftKey);
        int[][] clock = {{0, 0}, {game.timeLimit, 0}, {game.timeLimit, 1}, {game.timeLimit + 1, 0}};
        String[] shown = {"05:00", "01:00", "00:59", "00:00"};
        for (int i = 0; i < 4; i++) {
            game.elapsedMinutes = clock[i][0];
            game.elapsedSeconds = clock[i][1];
            assertEquals(shown[i], game.getTimeText());
        }
        game.elapsedMinutes = 0;
        game.elapsedSeconds = 0;
        GameHarness.press(game, GameView.rightSoftKey);
        corner();
        GameHarness.press(game, GameView.fireKey);
        GameHarness.press(game, 49);
        keys(54, 54);
        // With the clock at 2:30, the third step right pushes the barrel onto the fire at (5,4).
        game.elapsedMinutes = 2;
        game.elapsedSeconds = 30;
        key(54);
        assertEquals(23, game.tiles[5][4]);
        assertEquals(1, game.placedCount);
        assertEquals(2, game.elapsedMinutes);
        // The first arrival takes five seconds off the elapsed time (2:30 to 2:25), plus up to
        // three seconds of running.
        assertTrue("" + game.elapsedSeconds, game.elapsedSeconds >= 25 && game.elapsedSeconds <= 28);
        // The undo puts the fire (2) and the barrel (3) back and drops the count to 0.
        key(48);
        assertEquals(2, game.tiles[5][4]);
        assertEquals(3, game.tiles[4][4]);
        assertEquals(0, game.placedCount);
        // The same push again, from 2:30, gives no time back: the square has been reached before.
        game.elapsedSeconds = 30;
        key(54);
        assertEquals(1, game.placedCount);
        assertTrue("" + game.elapsedSeconds, game.elapsedSeconds >= 30 && game.elapsedSeconds <= 33);
    }
}
