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
 * Subclasses read keys in c(), update in a_2() and are told of a new screen by enterScreen(int).
 */
public abstract class GameModel implements Runnable {
    /** The version, the MIDlet-Version property. */
    public static String n;

    public MIDlet midlet;
    public boolean paused;
    /** Running flag: the loop ends and the MIDlet is destroyed once it turns false. */
    public boolean x = true;
    /** Frame delay in milliseconds. */
    public long e = 100L;
    public GameCanvas a_4;
    /** Current screen, the screen to go back to, and the sub-screen. */
    public int aA;
    public int aB;
    public int aC;
    /** Key code pressed this frame, 0 for none. */
    public int az;
    /** Play clock: minutes and seconds elapsed. */
    public int aw;
    public int ax;
    public String[] j;
    public Image[] k;
    public Image[] l = new Image[1];
    public boolean z;
    public String[] k_2;
    public int aE;
    public int aF;
    public int aG;
    public int aH;
    public int aI;
    /** Tables loaded by b(int, String): a_5[slot][row][col]. */
    public int[][][] a_5 = new int[1][][];
    public Image[][] a_9;
    public byte[][][] a_10;
    public short[][][] frameParts;
    public int[][] partData;
    public int textLineCount;

    private Player[] players;
    private boolean clockRunning;
    private long clockTime;

    public GameModel(MIDlet midlet) {
        this.midlet = midlet;
        n = midlet.getAppProperty("MIDlet-Version");
    }

    public abstract void a_2();

    public abstract void c();

    public abstract void enterScreen(int index);

    public void start() {
        Display.getDisplay(midlet).setCurrent(a_4);
        new Thread(this).start();
    }

    public void run() {
        while (x) {
            long frameStart = System.currentTimeMillis();
            int key = az;
            c();
            a_2();
            a_4.repaint();
            a_4.serviceRepaints();
            // A key pressed while this frame ran waits for the next one.
            if (az == key) {
                az = 0;
            }
            tickClock();
            long wait = e - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
        midlet.notifyDestroyed();
    }

    /** Goes to a screen, remembering the current one in aB. */
    public void b(int screen) {
        aB = aA;
        // No screen is painted while enterScreen prepares the new one.
        aA = -1;
        enterScreen(screen);
        aA = screen;
    }

    /** Starts or resumes the play clock. */
    public void k() {
        clockRunning = true;
        clockTime = System.currentTimeMillis();
    }

    /** Pauses the play clock. */
    public void l() {
        clockRunning = false;
    }

    /** Resets the play clock to 0:00. */
    public void m() {
        aw = 0;
        ax = 0;
        clockTime = System.currentTimeMillis();
    }

    private void tickClock() {
        long now = System.currentTimeMillis();
        while (clockRunning && now - clockTime >= 1000L) {
            clockTime += 1000L;
            if (++ax == 60) {
                ax = 0;
                aw++;
            }
        }
    }

    /** Prepares the sounds named in k_2. */
    public void f() {
        players = new Player[k_2.length];
        for (int i = 0; i < k_2.length; i++) {
            try {
                players[i] = Manager.createPlayer(getClass().getResourceAsStream(k_2[i]), "audio/midi");
                players[i].realize();
            } catch (Exception ex) {
                players[i] = null;
            }
        }
    }

    /** Plays the prepared sound of that name. */
    public void a(String name) {
        for (int i = 0; i < k_2.length; i++) {
            if (k_2[i].equals(name) && players[i] != null) {
                try {
                    players[i].stop();
                    players[i].setMediaTime(0);
                    players[i].start();
                } catch (Exception ex) {
                }
            }
        }
    }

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
    public String[] a_5(String name) {
        String text;
        try {
            text = new String(readResource(name), "UTF-8");
        } catch (IOException ex) {
            throw new IllegalArgumentException(name);
        }
        Vector lines = new Vector();
        int start = 0;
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

    /** Loads a .gdt table into a_5[slot]: one row a line. */
    public void b(int slot, String name) {
        if (slot >= a_5.length) {
            int[][][] tables = new int[slot + 1][][];
            System.arraycopy(a_5, 0, tables, 0, a_5.length);
            a_5 = tables;
        }
        String[] lines = a_5(name);
        Vector rows = new Vector();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() > 0) {
                rows.addElement(numbers(lines[i]));
            }
        }
        a_5[slot] = new int[rows.size()][];
        rows.copyInto(a_5[slot]);
    }

    /** Loads a .cpf image pack: a short count, then per image an int length and its PNG bytes. */
    public Image[] a_3(String name) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
        try {
            Image[] images = new Image[in.readShort()];
            for (int i = 0; i < images.length; i++) {
                byte[] data = new byte[in.readInt()];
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
    public static void a(Image[] images, String folder) {
        for (int i = 0; i < images.length; i++) {
            try {
                images[i] = Image.createImage("/" + folder + i + ".png");
            } catch (IOException ex) {
                throw new IllegalArgumentException(folder + i);
            }
        }
    }

    /** Creates the sprite tables for the three sprite sets. */
    public void g() {
        a_9 = new Image[3][];
        a_10 = new byte[3][][];
        frameParts = new short[3][][];
        partData = new int[3][];
    }

    /**
     * Loads a .spr into a sprite set: lines "a" list an animation's frames, "f" a frame's parts,
     * "p" a part's image, x and y offset.
     */
    public void a(int slot, String name) {
        String[] lines = a_5(name);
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
                parts.addElement(new Integer(values[0] << 16 | (values[1] & 0xFF) << 8 | values[2] & 0xFF));
            }
        }
        a_10[slot] = new byte[animations.size()][];
        animations.copyInto(a_10[slot]);
        frameParts[slot] = new short[frames.size()][];
        frames.copyInto(frameParts[slot]);
        partData[slot] = new int[parts.size()];
        for (int i = 0; i < partData[slot].length; i++) {
            partData[slot][i] = ((Integer) parts.elementAt(i)).intValue();
        }
    }
}
