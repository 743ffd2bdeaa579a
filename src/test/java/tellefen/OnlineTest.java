/*
 * Tests the game's network jobs, namely log-in, score and stats upload, level download and ads,
 * against a GameServer on a free local port. The game's HTTP requests reach that server because
 * http.proxyHost and http.proxyPort point at it. Some tests point the proxy at a closed port, at a
 * socket that never answers, or at one that sends a cut-off reply, and the @After method points it
 * back so later tests reach the server again. Screen 25 shows a reply in statusMessage, 23 is the
 * log-in form, 22 is the screen behind main menu item 4, 26 the upload prompt and 13 the high
 * scores.
 */
package tellefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import server.GameServer;
import unnamed.FireRescueGame;
import unnamed.GameView;

/** The online jobs against the stand-in game server, reached as the game's HTTP proxy. */
public class OnlineTest {

    /**
     * MIDP number-key codes typed into the form. ADAM is keys 2, 3, 2, 6, giving "ADAM"; GAME is
     * 4, 2, 6, 3, 3, where the second press of 3 steps D to E.
     */
    private static final int[] ADAM = {50, 51, 50, 54};
    private static final int[] GAME = {52, 50, 54, 51, 51};
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port; the accounts come from stubs/users.txt.
        server = new GameServer(0, new File("stubs/users.txt"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @After
    public void proxyToTheServer() {
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
    }

    @Test
    public void highScoresAskTheServerFirstThenTheFormLogsInAndSaves() throws Exception {
        FireRescueGame game = GameHarness.start();
        GameHarness.choose(game, 3, 13);
        // Fire on the high scores first asks the server, which refuses without a log-in.
        press(game, GameView.fireKey);
        logIn(game, GAME);
        assertEquals("Log-in success!ADAM!", game.statusMessage);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 13, 5000);
        assertEquals("ADAM", game.playerName);
        // ISO-8859-1 maps each byte to one char, so contains can search the raw record for the
        // name and token.
        String stored = new String(record("wr_Settings", 1), "ISO-8859-1");
        assertTrue(stored.contains("ADAM") && stored.contains(game.networkTask.userToken));
        // Logged in, select uploads only a score under the player's name.
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 25, 5000);
        assertEquals("Name not on the high scores list", game.statusMessage);
    }

    @Test
    public void afterAGameThePromptLogsInThenHighScoresUploadTheScore() {
        FireRescueGame game = loseLastLife(9000);
        // The prompt's upload is refused until log-in. After log-in the score enters slot 0 under
        // ADAM with no name entry, and selecting there uploads it.
        press(game, GameView.fireKey);
        logIn(game, GAME);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 13, 5000);
        assertEquals("ADAM", game.highScoreNames[0]);
        assertEquals(9000, game.highScoreValues[0][0]);
        assertFalse(game.enteringName);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 25, 10000);
        assertEquals("High Score uploaded.", game.statusMessage);
        // Index 7 of the server's record for ADAM holds the uploaded score.
        assertEquals(9000, server.record("ADAM")[7]);
    }

    @Test
    public void noServerOnTheUploadPromptThenBackPutsTheScoreInOnceWithoutUploading() throws Exception {
        FireRescueGame game = loseLastLife(8000);
        // A port that was opened and then closed has no listener, so the connect fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 25, 10000);
        assertEquals("CONNECTION ERROR. PLEASE TRY AGAIN.", game.statusMessage);
        proxyToTheServer();
        // Fire dismisses the error and returns to the prompt, and the right soft key declines it,
        // which puts the score in the table with name entry.
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 26, 5000);
        press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 13, 5000);
        assertEquals(8000, game.highScoreValues[0][0]);
        assertTrue(game.enteringName);
        // Key 50 types "A", and fire confirms it.
        press(game, 50, GameView.fireKey);
        assertEquals("A", game.highScoreNames[0]);
        // A later log-in from the table does not put the score in a second time.
        press(game, GameView.fireKey);
        logIn(game, GAME);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 13, 5000);
        assertEquals(8000, game.highScoreValues[0][0]);
        // 8000 stays first and the default 6000 is second, so the log-in did not insert the score
        // a second time.
        assertEquals(6000, game.highScoreValues[1][0]);
    }

    @Test
    public void downloadLevelStoresTheServersPackDropsTheRunAndUploadsStats() {
        FireRescueGame game = GameHarness.start();
        saveAndQuit(game);
        // saveAndQuit leaves a saved game, which the download must drop.
        assertTrue(game.hasSavedGame && game.gameInProgress);
        GameHarness.choose(game, 4, 22);
        assertEquals("ACME", game.saveOwner);
        // null when the server has no record for ADAM yet.
        int[] before = server.record("ADAM");
        assertEquals(1, game.gamesPlayed);
        // Key 49 starts a job that the server refuses until log-in; after it, the stats upload
        // raises the server's games count at index 0 by one and resets the local count.
        press(game, 49);
        logIn(game, GAME);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 22, 5000);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 25, 10000);
        assertEquals("Stats uploaded.", game.statusMessage);
        assertEquals((before == null ? 0 : before[0]) + 1, server.record("ADAM")[0]);
        assertEquals(0, game.gamesPlayed);
        // The next fire downloads the level pack: the owner becomes GameServer.OWNER and the pack
        // has 3 levels.
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 22, 5000);
        assertEquals(GameServer.OWNER, game.saveOwner);
        assertEquals(3, game.levelCount);
        // A new model built on the same MIDlet reads storage again, showing that the saved run was
        // also dropped from the record store.
        FireRescueGame restarted = new FireRescueGame(MIDletBridge.getCurrentMIDlet());
        assertFalse(game.gameInProgress || game.hasSavedGame);
        assertFalse(restarted.gameInProgress || restarted.hasSavedGame);
        press(game, GameView.rightSoftKey);
        // A new game then plays the downloaded level, 6 tiles wide.
        GameHarness.choose(game, 1, 15);
        GameHarness.until(() -> game.subScreen == 2, 10000);
        assertEquals(6, game.levelWidth);
        assertEquals(4, game.tiles[1][2]);
    }

    @Test
    public void fiveVisitsThenASuccessfulUploadRefreshBothAdsWhichStayAfterARestart() throws Exception {
        FireRescueGame game = GameHarness.start();
        // Five visits to settings raise the first ad counter, and the preview counter is set by
        // hand so that saveAndQuit brings both to 5.
        for (int i = 0; i < 5; i++) {
            GameHarness.choose(game, 2, 3);
            press(game, GameView.rightSoftKey);
        }
        // Four level previews seen before, the fifth now.
        game.adSlots[1][2] = 4;
        saveAndQuit(game);
        assertEquals(5, game.adSlots[0][2]);
        assertEquals(5, game.adSlots[1][2]);
        // The built-in in-game ad until then.
        assertEquals(107, game.adImages[1].getWidth());
        GameHarness.choose(game, 4, 22);
        press(game, GameView.fireKey);
        logIn(game, GAME);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 22, 5000);
        press(game, GameView.fireKey);
        // The download refreshes both ads from the server and resets both counters to 0; it is
        // allowed 20 s.
        GameHarness.waitFor(game, 25, 20000);
        assertEquals("Connection successful", game.statusMessage);
        assertEquals(0, game.adSlots[0][2]);
        assertEquals(0, game.adSlots[1][2]);
        // The stand-in's ads have a white middle; the built-in ones are grey.
        FireRescueGame restarted = new FireRescueGame(MIDletBridge.getCurrentMIDlet());
        // Screen 1 makes the restarted model load the ads that were saved, so both models are
        // checked for the server's sizes.
        restarted.enterScreen(1);
        for (FireRescueGame g : new FireRescueGame[] {game, restarted}) {
            assertAd(g.adImages[0], 127, 38);
            assertAd(g.adImages[1], 107, 24);
        }
    }

    @Test
    public void hashLeavesTheFormAWrongPasswordReturnsToItAndAnUnknownTokenIsRefused() {
        FireRescueGame game = GameHarness.start();
        GameHarness.choose(game, 4, 22);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 25, 10000);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 23, 5000);
        // The pound key leaves the form without logging in.
        press(game, 35);
        GameHarness.waitFor(game, 22, 5000);
        press(game, GameView.fireKey);
        // One press of 3 gives D, so the password becomes "GAMD" and is refused.
        logIn(game, new int[] {52, 50, 54, 51});
        assertEquals("WRONG NAME OR PASSWORD", game.statusMessage);
        assertEquals("GAMD", game.loginPassword);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 23, 5000);
        fill(game, GAME);
        assertEquals("Log-in success!ADAM!", game.statusMessage);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 22, 5000);
        // A token the server does not know is refused, and the pack owner stays "ACME".
        game.networkTask.userToken = "ADAM.0000000000000000";
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 25, 10000);
        assertEquals("UNKNOWN USER TOKEN. LOG IN AGAIN", game.statusMessage);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 22, 5000);
        assertEquals("ACME", game.saveOwner);
    }

    @Test
    public void whileConnectingTheNoticeShowsAndBackCancels() throws Exception {
        FireRescueGame game = GameHarness.start();
        GameHarness.choose(game, 4, 22);
        ServerSocket silent = new ServerSocket(0);
        // The 10 s accept timeout makes the test fail rather than hang if the game never connects.
        silent.setSoTimeout(10000);
        System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
        press(game, GameView.fireKey);
        // Accepted but never answered, so the game stays waiting.
        Socket request = silent.accept();
        assertTrue(game.waitingForNetwork);
        assertEquals("Connecting to server.. Please wait.", game.pendingTitle);
        press(game, GameView.rightSoftKey);
        assertFalse(game.waitingForNetwork);
        silent.close();
        request.close();
        // Waits for the network thread to end after its socket closes, then checks that the game
        // stayed on screen 22.
        game.networkThread.join(5000);
        assertEquals(22, game.screenState);
        press(game, GameView.rightSoftKey);
        GameHarness.waitFor(game, 2, 5000);
    }

    @Test
    public void aReplyCutOffMidwayIsAConnectionError() throws Exception {
        FireRescueGame game = GameHarness.start();
        GameHarness.choose(game, 4, 22);
        ServerSocket cut = new ServerSocket(0);
        System.setProperty("http.proxyPort", Integer.toString(cut.getLocalPort()));
        press(game, GameView.fireKey);
        Socket request = cut.accept();
        // A chunk header of 0x10 promises 16 bytes, but only the 8 bytes of "1|PLEASE" follow
        // before the socket closes, which the game must report as a connection error.
        request.getOutputStream().write(
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n1|PLEASE".getBytes("ISO-8859-1"));
        request.close();
        cut.close();
        GameHarness.waitFor(game, 25, 10000);
        assertEquals("CONNECTION ERROR. PLEASE TRY AGAIN.", game.statusMessage);
    }

    /** From the server's refusal: on to the form, which logs in. */
    private static void logIn(FireRescueGame game, int[] password) {
        GameHarness.waitFor(game, 25, 10000);
        assertEquals("PLEASE LOG IN", game.statusMessage);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 23, 5000);
        fill(game, password);
    }

    /** Types ADAM and the password into the form and logs in. */
    private static void fill(FireRescueGame game, int[] password) {
        press(game, ADAM);
        // Down moves from the name field to the password field.
        press(game, GameView.downKey);
        press(game, password);
        assertEquals("ADAM", game.loginName);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 25, 10000);
    }

    /** Plays into game over with that score, which the table takes: the upload prompt shows. */
    private static FireRescueGame loseLastLife(int score) {
        FireRescueGame game = GameHarness.start();
        // Fire on the main menu as it first appears starts play on screen 15.
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 15, 10000);
        GameHarness.until(() -> game.subScreen == 2, 10000);
        // Key 53, the 5 key, moves from sub-screen 2 to 0, where play runs.
        press(game, 53);
        GameHarness.until(() -> game.subScreen == 0, 10000);
        game.livesLeft = 0;
        game.totalScore = score;
        // Set once here, unlike endAGameWith, which rewrites it on every poll.
        game.elapsedMinutes = game.timeLimit + 1;
        GameHarness.until(() -> game.subScreen == 4, 10000);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 26, 5000);
        return game;
    }

    /** Starts a new game from the menu, then saves and quits back to it. */
    private static void saveAndQuit(FireRescueGame game) {
        GameHarness.choose(game, 1, 15);
        GameHarness.until(() -> game.subScreen == 2, 10000);
        press(game, 53);
        GameHarness.until(() -> game.subScreen == 0, 10000);
        // The right soft key and then the 5 key reach the save sub-screen 6, and fire there saves
        // and returns to the menu.
        press(game, GameView.rightSoftKey);
        press(game, 53);
        GameHarness.until(() -> game.subScreen == 6, 10000);
        press(game, GameView.fireKey);
        GameHarness.waitFor(game, 2, 5000);
    }
    private static void press(FireRescueGame game, int... keys) {
        for (int key : keys) {
            GameHarness.press(game, key);
        }
    }

    private static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return data;
    }

    private static void assertAd(Image ad, int width, int height) {
        assertEquals(width, ad.getWidth());
        assertEquals(height, ad.getHeight());
        int[] middle = new int[1];
        // Reads the single centre pixel; the mask drops alpha so only the colour is compared.
        ad.getRGB(middle, 0, 1, width / 2, height / 2, 1, 1);
        assertEquals(0xffffff, middle[0] & 0xffffff);
    }
}
