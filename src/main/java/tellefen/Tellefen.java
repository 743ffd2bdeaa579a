package tellefen;

import com.anino.framework.GameFrameworkMIDlet;

import unnamed.FireRescueGame;
import unnamed.GameView2;

public class Tellefen extends GameFrameworkMIDlet {

    public FireRescueGame game;
    public GameView2 canvas;

    @Override
    public void startApp() {
        // Create the game only on the first start; later starts just resume the canvas
        if (game == null) {
            game = new FireRescueGame(this);
            // The canvas is the game's own camera view, so the show and hide notifications below
            // reach the running game.
            canvas = this.game.camera;
            this.game.start();
        }
        this.canvas.showNotify();
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    @Override
    public void pauseApp() {
        this.canvas.hideNotify();
    }

}
