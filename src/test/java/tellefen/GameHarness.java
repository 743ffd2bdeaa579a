package tellefen;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.FireRescueGame;

/**
 * Starts the game in MicroEmulator's headless device, as the host does, and presses keys on its
 * canvas.
 */
public final class GameHarness {

    private GameHarness() {
    }

    /** Starts the MIDlet and waits for the logo screen, then the main menu. */
    public static FireRescueGame start() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", "Tellefen.jad", "tellefen.Tellefen"});
        Tellefen midlet = (Tellefen) MIDletBridge.getCurrentMIDlet();
        FireRescueGame game = midlet.game;
        waitFor(game, 1, 10000);
        waitFor(game, 2, 10000);
        return game;
    }

    /** Waits until the game shows the screen, or fails. */
    public static void waitFor(FireRescueGame game, int screen, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (game.aA != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + game.aA + " instead of " + screen);
            }
            sleep(5);
        }
        sleep(150);
    }

    /** Presses and releases a key, and waits until the game has handled it. */
    public static void press(FireRescueGame game, int key) {
        game.camera.keyPressed(key);
        long end = System.currentTimeMillis() + 5000;
        while (game.az != 0 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        game.camera.keyReleased(key);
        sleep(250);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
