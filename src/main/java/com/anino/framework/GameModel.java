/*
 * Runs a fixed-rate game loop on its own thread and gives subclasses the shared parts of a MIDP
 * game: a screen number with one step of back, a minutes-and-seconds play clock, MIDI players, and
 * loaders that turn jar resources into text lines, integer tables, images and sprite data. start()
 * shows the canvas and starts the thread. Each frame, run() calls readKeys(), then update(), then
 * paints, then clears the frame's key and advances the clock. The loop and the subclass hooks
 * share the public fields, while setScreen runs enterScreen on whichever thread calls it. The text
 * and image loaders report a missing or unreadable resource as an IllegalArgumentException
 * carrying its name.
 */
package com.anino.framework;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game framework's model: the game loop, screens, play clock, resources and sounds.
 * Subclasses read keys in readKeys(), update in update() and are told of a new screen by
 * enterScreen(int).
 */
public abstract class GameModel implements Runnable {
    /** The version, the MIDlet-Version property. */
    public static String version;

    /**
     * Used to read the MIDlet-Version property, to find the Display in start(), and to end the
     * MIDlet once the loop stops.
     */
    public MIDlet midlet;
    public boolean paused;
    /** Running flag: the loop ends and the MIDlet is destroyed once it turns false. */
    public boolean running = true;
    /** Frame delay in milliseconds. */
    public long frameDelay = 100L;
    /**
     * Must be set before start(), which makes it current; run() repaints it every frame.
     */
    public GameCanvas canvas;
    /** Current screen, the screen to go back to, and the sub-screen. */
    public int screenState;
    /**
     * setScreen overwrites this on every change, so it remembers only the screen before the latest
     * one.
     */
    public int savedState;
    public int subScreen;
    /** Key code pressed this frame, 0 for none. */
    public int pressedKey;
    /** Play clock: minutes and seconds elapsed. */
    public int elapsedMinutes;
    public int elapsedSeconds;
    public String[] strings;
    public Image[] fontImages;
    public Image[] backgroundImages = new Image[1];
    public boolean soundOn;
    /**
     * Resource paths of MIDI files. loadSounds creates one player per entry at the same index, and
     * playSound finds players by matching these names, so this array must be set before loadSounds
     * and not reordered afterwards.
     */
    public String[] soundNames;
    public int aE;
    public int aF;
    public int aG;
    public int aH;
    public int aI;
    /** Tables loaded by loadTable(int, String): tables[slot][row][col]. */
    public int[][][] tables = new int[1][][];
    /**
     * These four are indexed by sprite set 0 to 2 once createSpriteTables has run, and loadSprite
     * fills one set at a time.
     */
    public Image[][] spriteImages;
    public byte[][][] animationFrames;
    public short[][][] frameParts;
    /**
     * One packed int per "p" line: the image index sits above bit 16, the x offset in bits 8 to 15
     * and the y offset in bits 0 to 7. For example, "p 3 -2 5" packs to 0x03FE05, so getting -2
     * back means reading that byte as signed.
     */
    public int[][] partData;
    public int textLineCount;

    /**
     * Parallel to soundNames, with null wherever a player could not be created.
     */
    private Player[] players;
    private boolean clockRunning;
    /**
     * The moment from which the next whole second is counted; tickClock moves it forward in steps
     * of exactly 1000 ms.
     */
    private long clockTime;

    public GameModel(MIDlet midlet) {
        this.midlet = midlet;
        // The field is static, so the most recently constructed model sets it for every reader.
        version = midlet.getAppProperty("MIDlet-Version");
    }

    public abstract void update();

    public abstract void readKeys();

    /**
     * Called by setScreen while screenState is -1, before the new number is stored.
     */
    public abstract void enterScreen(int index);

    public void start() {
        Display.getDisplay(midlet).setCurrent(canvas);
        new Thread(this).start();
    }

    /**
     * Keeps looping until running turns false, and aims to start a frame every frameDelay
     * milliseconds.
     */
    public void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            // Remembers the key from the start of the frame, so the check after painting can tell
            // whether a new press arrived while the frame ran.
            int key = pressedKey;
            readKeys();
            update();
            canvas.repaint();
            // serviceRepaints blocks until the paint is done, so the frame time measured below
            // includes painting.
            canvas.serviceRepaints();
            // A key pressed while this frame ran waits for the next one.
            if (pressedKey == key) {
                pressedKey = 0;
            }
            tickClock();
            // Sleeps only for what is left of the frame. With frameDelay 100 and a frame that took
            // 30 ms, it sleeps 70 ms. A frame that overran sleeps 1 ms, because Thread.sleep
            // throws on a negative wait.
            long wait = frameDelay - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
        // notifyDestroyed tells the host that the MIDlet has ended, without calling destroyApp.
        midlet.notifyDestroyed();
    }

    /** Goes to a screen, remembering the current one in savedState. */
    public void setScreen(int screen) {
        savedState = screenState;
        // No screen is painted while enterScreen prepares the new one.
        screenState = -1;
        enterScreen(screen);
        // The new number becomes visible only after enterScreen has returned.
        screenState = screen;
    }

    /** Starts or resumes the play clock. */
    public void startClock() {
        clockRunning = true;
        // Counting restarts from now, so time spent paused is not counted. Any part of a second
        // that had built up before the pause is also dropped, for example 700 ms.
        clockTime = System.currentTimeMillis();
    }

    /** Pauses the play clock. */
    public void pauseClock() {
        clockRunning = false;
    }

    /** Resets the play clock to 0:00. */
    public void resetClock() {
        elapsedMinutes = 0;
        elapsedSeconds = 0;
        // clockRunning is left as it was; the next second is counted from now.
        clockTime = System.currentTimeMillis();
    }

    /**
     * Adds one second for each whole 1000 ms since clockTime and catches up after a late frame. If
     * now is 2500 ms past clockTime, two seconds are added and clockTime moves forward 2000 ms,
     * keeping the other 500 ms. The 60th second wraps to 0 and adds a minute, and minutes have no
     * upper limit.
     */
    private void tickClock() {
        long now = System.currentTimeMillis();
        while (clockRunning && now - clockTime >= 1000L) {
            clockTime += 1000L;
            if (++elapsedSeconds == 60) {
                elapsedSeconds = 0;
                elapsedMinutes++;
            }
        }
    }

    /** Prepares the sounds named in soundNames. */
    public void loadSounds() {
        // One player is made per name, at the same index as that name.
        players = new Player[soundNames.length];
        for (int i = 0; i < soundNames.length; i++) {
            try {
                // A missing or unplayable file leaves null at its index and does not stop the
                // remaining files from loading.
                players[i] = Manager.createPlayer(getClass().getResourceAsStream(soundNames[i]), "audio/midi");
                // Realizing here moves that work out of playSound.
                players[i].realize();
            } catch (Exception ex) {
                players[i] = null;
            }
        }
    }

    /** Plays the prepared sound of that name. */
    public void playSound(String name) {
        // Plays every entry with a matching name, ignores names that have no working player, and
        // does not look at soundOn.
        for (int i = 0; i < soundNames.length; i++) {
            if (soundNames[i].equals(name) && players[i] != null) {
                try {
                    players[i].stop();
                    // Stopping and rewinding first means a sound that is already playing starts
                    // again from the beginning.
                    players[i].setMediaTime(0);
                    players[i].start();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Reads the whole resource into memory in 1 KB chunks. An absent resource or a failed read
     * throws IllegalArgumentException with the name.
     */
    private byte[] readResource(String name) {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
        } catch (IOException ex) {
            throw new IllegalArgumentException(name);
        }
        return out.toByteArray();
    }

    /** The lines of a UTF-8 text resource. */
    public String[] readLines(String name) {
        String text;
        try {
            // An unsupported encoding throws UnsupportedEncodingException, which is an
            // IOException, so it lands in the same catch.
            text = new String(readResource(name), "UTF-8");
        } catch (IOException ex) {
            throw new IllegalArgumentException(name);
        }
        Vector lines = new Vector();
        int start = 0;
        // Splits at '\n' and drops one trailing '\r', so LF and CRLF files read the same. A final
        // newline adds no empty line: "a\nb\n" gives {"a","b"}, while "a\n\nb" keeps "" in the
        // middle. An empty file gives an empty array.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The numbers of one line, split at spaces and commas. */
    private static int[] numbers(String line) {
        Vector values = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            char c = (i < line.length()) ? line.charAt(i) : ' ';
            if (c == ' ' || c == ',' || c == '\t') {
                if (start != -1) {
                    values.addElement(line.substring(start, i));
                    start = -1;
                }
            } else if (start == -1) {
                start = i;
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) values.elementAt(i));
        }
        return result;
    }

    /** Loads a .gdt table into tables[slot]: one row a line. */
    public void loadTable(int slot, String name) {
        if (slot >= tables.length) {
            int[][][] tables = new int[slot + 1][][];
            System.arraycopy(tables, 0, tables, 0, tables.length);
            tables = tables;
        }
        String[] lines = readLines(name);
        Vector rows = new Vector();
        for (int i = 0; i < lines.length; i++) {
            // After trimming, a line of spaces or tabs counts as blank, so only lines with numbers
            // become rows.
            if (lines[i].trim().length() > 0) {
                rows.addElement(numbers(lines[i]));
            }
        }
        tables[slot] = new int[rows.size()][];
        rows.copyInto(tables[slot]);
    }

    /** Loads a .cpf image pack: a short count, then per image an int length and its PNG bytes. */
    public Image[] loadImagePack(String name) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
        try {
            // DataInputStream reads big-endian, so the count and every length must be stored
            // big-endian in the pack.
            Image[] images = new Image[in.readShort()];
            for (int i = 0; i < images.length; i++) {
                byte[] data = new byte[in.readInt()];
                // A pack that ends early makes readFully throw EOFException, an IOException, which
                // is reported as IllegalArgumentException.
                in.readFully(data);
                images[i] = Image.createImage(data, 0, data.length);
            }
            in.close();
            return images;
        } catch (IOException ex) {
            throw new IllegalArgumentException(name);
        }
    }

    /** Fills each slot i of the array with the image i.png of that folder. */
    public static void loadImageFolder(Image[] images, String folder) {
        for (int i = 0; i < images.length; i++) {
            try {
                images[i] = Image.createImage("/" + folder + i + ".png");
            } catch (IOException ex) {
                throw new IllegalArgumentException(folder + i);
            }
        }
    }

    /** Creates the sprite tables for the three sprite sets. */
    public void createSpriteTables() {
        spriteImages = new Image[3][];
        animationFrames = new byte[3][][];
        frameParts = new short[3][][];
        partData = new int[3][];
    }

    /**
     * Loads a .spr into a sprite set: lines "a" list an animation's frames, "f" a frame's parts,
     * "p" a part's image, x and y offset.
     */
    public void loadSprite(int slot, String name) {
        String[] lines = readLines(name);
        Vector animations = new Vector();
        Vector frames = new Vector();
        Vector parts = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0) {
                continue;
            }
            int[] values = numbers(line.substring(1));
            if (line.charAt(0) == 'a') {
                byte[] animation = new byte[values.length];
                for (int v = 0; v < values.length; v++) {
                    // Narrowing keeps the low 8 bits, so 200 is stored as -56.
                    animation[v] = (byte) values[v];
                }
                animations.addElement(animation);
            } else if (line.charAt(0) == 'f') {
                short[] frame = new short[values.length];
                for (int v = 0; v < values.length; v++) {
                    frame[v] = (short) values[v];
                }
                frames.addElement(frame);
            } else if (line.charAt(0) == 'p') {
                // Only the first three numbers are used, and a "p" line with fewer than three
                // throws ArrayIndexOutOfBoundsException.
                parts.addElement(new Integer(values[0] << 16 | (values[1] & 0xFF) << 8 | values[2] & 0xFF));
            }
        }
        // Replaces this set's earlier data completely, so reloading a set does not append to it.
        animationFrames[slot] = new byte[animations.size()][];
        animations.copyInto(animationFrames[slot]);
        frameParts[slot] = new short[frames.size()][];
        frames.copyInto(frameParts[slot]);
        partData[slot] = new int[parts.size()];
        for (int i = 0; i < partData[slot].length; i++) {
            partData[slot][i] = ((Integer) parts.elementAt(i)).intValue();
        }
    }
}
