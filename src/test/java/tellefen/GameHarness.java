/*
 * Runs the game under MicroEmulator's headless runner for JUnit. start launches the MIDlet on a
 * 240x320 device and returns its FireRescueGame once screen 2 shows. The other helpers send key
 * and pointer events to the game's canvas and then poll the game's public fields, because the game
 * reacts on its own loop thread. Each helper ends with a short sleep, so the next press lands in a
 * later frame.
 */
package tellefen;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.FireRescueGame;
import unnamed.GameView;
import unnamed.GameView2;

/**
 * Starts the game in MicroEmulator's headless device, as the host does, and presses keys on its
 * canvas.
 */
public final class GameHarness {

    private GameHarness() {
    }

    /** Starts the MIDlet and waits for the logo screen, then the main menu. */
    public static FireRescueGame start() {
        return start("memory");
    }

    /**
     * Starts the MIDlet as start() does, with record stores kept in files under user.home across
     * starts.
     */
    public static FireRescueGame startKeepingRecords() {
        return start("file");
    }

    private static FireRescueGame start(String recordStores) {
        // "--rms" chooses memory or file record stores. "--appclassloader system" loads the game
        // with the test's own class loader, so the cast and field reads below see the same
        // classes.
        Headless.main(new String[] {"--rms", recordStores, "--appclassloader", "system", "--resizableDevice",
                "240", "320", "--propertiesjad", "Tellefen.jad", "tellefen.Tellefen"});
        Tellefen midlet = (Tellefen) MIDletBridge.getCurrentMIDlet();
        FireRescueGame game = midlet.game;
        // Logo first, then the main menu, allowing 10 s for each.
        waitFor(game, 1, 10000);
        waitFor(game, 2, 10000);
        return game;
    }

    /** Waits until the game shows the screen, or fails. */
    public static void waitFor(FireRescueGame game, int screen, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (game.screenState != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + game.screenState + " instead of " + screen);
            }
            sleep(5);
        }
        // The extra 150 ms is longer than the default 100 ms frame, so at least one more frame
        // runs after the number changes.
        sleep(150);
    }

    /** Presses and releases a key, and waits until the game has handled it. */
    public static void press(FireRescueGame game, int key) {
        // The loop clears pressedKey at the end of the first frame that read it, so seeing 0 means
        // the key was handled. After 5 s the key is released anyway, without failing.
        game.camera.keyPressed(key);
        long end = System.currentTimeMillis() + 5000;
        while (game.pressedKey != 0 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        game.camera.keyReleased(key);
        // Leaves time for the release to be handled, so the next press counts as a new one.
        sleep(250);
    }

    /** Moves the main menu to an item, selects it and waits for its screen. */
    public static void choose(FireRescueGame game, int item, int screen) {
        while (game.menuIndex != item) {
            press(game, game.menuIndex < item ? GameView.rightKey : GameView.leftKey);
        }
        press(game, GameView.fireKey);
        waitFor(game, screen, 10000);
    }

    /** Taps the middle of a list item, once the list has been laid out. */
    public static void tapItem(FireRescueGame game, int index) {
        GameView2 view = game.camera;
        // The list position fields are only meaningful once layout is done. For example, with
        // listY 60, item height 30, gap 10 and index 1, the tap lands at y 115.
        until(() -> !view.menuNeedsLayout, 10000);
        view.pointerPressed(view.listX + view.listWidth / 2,
                view.listY + (view.listItemHeight + view.listItemGap) * index + view.listItemHeight / 2);
        until(() -> game.pressedKey == 0, 10000);
        view.pointerReleased(0, 0);
        sleep(250);
    }

    /** Waits until the condition holds, or fails. */
    public static void until(BooleanSupplier condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    /**
     * Turns an interrupt into an AssertionError, so callers need not declare InterruptedException.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
