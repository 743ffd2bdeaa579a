package com.anino.framework;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts; the game's own MIDlet extends it and creates its GameModel.
 */
public abstract class GameFrameworkMIDlet extends MIDlet {
}
