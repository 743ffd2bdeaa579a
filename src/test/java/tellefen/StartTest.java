/*
 * Drives the game through GameHarness with simulated key presses. It checks that main-menu
 * navigation wraps both ways, and that the shipped resources load with the expected counts and
 * sizes. The level fields are read only after the fire press and the wait.
 */
package tellefen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FireRescueGame;
import unnamed.GameView;

public class StartTest {

    @Test
    public void startsOnLogoThenMenuWhoseItemsCycle() {
        FireRescueGame game = GameHarness.start();
        assertEquals(8, game.mainMenuItems.length);
        // Without a game in progress Continue (0) is skipped both ways.
        assertEquals(1, game.menuIndex);
        GameHarness.press(game, GameView.rightKey);
        assertEquals(2, game.menuIndex);
        // Key code 52 steps back one item, as leftKey does, here going from 2 to 1.
        GameHarness.press(game, 52);
        assertEquals(1, game.menuIndex);
        // Left from 1 wraps past Continue to the last item, 7.
        GameHarness.press(game, GameView.leftKey);
        assertEquals(7, game.menuIndex);
        // Key code 54 steps forward from 7, wrapping past 0 back to 1.
        GameHarness.press(game, 54);
        assertEquals(1, game.menuIndex);
    }

    @Test
    public void loadersReadTheShippedResources() {
        FireRescueGame game = GameHarness.start();
        assertEquals("Controls", game.strings[19]);
        assertEquals("Gameplay", game.strings[20]);
        assertEquals(9, game.fontImages.length);
        assertEquals(10, game.fontHeight);
        assertEquals(5, game.fontCharWidth);
        assertEquals(10, game.bannerCharWidth);
        assertEquals(3, game.startLives);
        assertEquals(3, game.levelCount);
        GameHarness.press(game, GameView.fireKey);
        GameHarness.waitFor(game, 15, 5000);
        assertEquals(23, game.environmentImages.length);
        assertEquals(22, game.camera.tileWidth);
        assertEquals(13, game.animationFrames[0].length);
        assertEquals(2, game.animationFrames[1].length);
        assertEquals(2, game.animationFrames[2].length);
        // Holds when timeLimit itself is 4.
        assertEquals(5, game.timeLimit + 1);
        assertEquals(7, game.levelWidth);
        assertEquals(4, game.tiles[game.playerX][game.playerY]);
        assertEquals(2, game.subScreen);
    }
}
