/*
 * Draws the game screen, sprites and bitmap-font text onto a full-screen canvas, and records key
 * presses in the shared GameModel. Key codes are found once at construction by mapKeys and kept in
 * static fields. Sprites are built from packed part records held in the model. Text is drawn one
 * glyph at a time from strip images by clipping. drawText and drawWrappedText measure and position
 * lines, then hand them to drawGlyphs, and drawMenu goes through drawText.
 */
package unnamed;

import com.anino.framework.GameModel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {
    // Keys
    public static int leftSoftKey;
    /**
     * Key codes are static, so mapKeys on any instance sets them for every reader; the initial
     * direction and fire values are only defaults that mapKeys may replace.
     */
    public static int rightSoftKey;
    public static int fireKey = -5;
    public static int upKey = -1;
    public static int downKey = -2;
    public static int leftKey = -3;
    public static int rightKey = -4;
    public GameModel model;
    /**
     * Cache used by splitWords; it is emptied word by word as a string is split, so after a call
     * it holds only the last word.
     */
    public StringBuffer stringBuf;

    /**
     * The model must be assigned before mapKeys runs, and key mapping happens once here rather
     * than on each key event.
     */
    public GameView(final GameModel model) {
        super(false);
        this.setFullScreenMode(true);
        this.model = model;
        this.mapKeys();
    }

    /**
     * Every repaint shows only the debug screen; the sprite and text helpers below are not called
     * from here.
     */
    public void paint(final Graphics graphics) {
        this.drawDebugInfo(graphics);
    }

    /**
     * Text rows sit 15 pixels apart at y = 0, 15 and 30, with anchor 20 (TOP|LEFT), over the first
     * background image.
     */
    public void drawDebugInfo(final Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(255, 255, 255);
        g.drawImage(this.model.backgroundImages[0], 0, 0, 20);
        g.drawString("Dim = " + this.model.midlet.getAppProperty("MPP-Width") + ", " + this.model.midlet.getAppProperty("MPP-Height"), 0, 0, 20);
        g.drawString(this.model.midlet.getAppProperty("MIDlet-Name"), 0, 15, 20);
        g.drawString(this.model.midlet.getAppProperty("Configuration") + ", v." + this.model.midlet.getAppProperty("MIDlet-Version"), 0, 30, 20);
    }

    /**
     * serviceRepaints blocks until the queued paint has finished, so the frame is on screen when
     * this returns.
     */
    public final void flushRepaint() {
        this.repaint();
        this.serviceRepaints();
    }

    public int getWidth() {
        return super.getWidth();
    }

    /**
     * Starts from soft keys -6 and -7 and then refines every key code from what the platform
     * reports.
     */
    public final void mapKeys() {
        GameView.leftSoftKey = -6;
        GameView.rightSoftKey = -7;
        // If this vendor-specific class loads, fixed soft key codes are used and the name scan
        // below is skipped, so direction and fire keys keep their defaults.
        try {
            Class.forName("com.siemens.mp.game.Light");
            GameView.leftSoftKey = -1;
            GameView.rightSoftKey = -4;
        }
        catch (ClassNotFoundException ex) {
            // getKeyName may throw for a code the device does not have, so each probe sits in a
            // try block; when both codes report a soft key, the later -6 check wins.
            try {
                if (this.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                    GameView.leftSoftKey = 21;
                    GameView.rightSoftKey = 22;
                }
                if (this.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                    GameView.leftSoftKey = -6;
                    GameView.rightSoftKey = -7;
                }
            }
            catch (Exception ex2) {}
            // Scans every code from -127 to 126. A later match overwrites an earlier one, so the
            // highest matching code wins, and a code that throws is simply skipped.
            for (int i = -127; i < 127; ++i) {
                try {
                    // Names holding SOFT or SELECTION go to the soft-key branch; any other name is
                    // tested in order for UP, DOWN, LEFT, RIGHT and then SELECT or FIRE, so a name
                    // such as "SELECT" becomes the fire key.
                    if (this.getKeyName(i).toUpperCase().indexOf("SOFT") < 0 && this.getKeyName(i).toUpperCase().indexOf("SELECTION") < 0) {
                        if (this.getKeyName(i).toUpperCase().indexOf("UP") >= 0) {
                            GameView.upKey = i;
                        }
                        else if (this.getKeyName(i).toUpperCase().indexOf("DOWN") >= 0) {
                            GameView.downKey = i;
                        }
                        else if (this.getKeyName(i).toUpperCase().indexOf("LEFT") >= 0) {
                            GameView.leftKey = i;
                        }
                        else if (this.getKeyName(i).toUpperCase().indexOf("RIGHT") >= 0) {
                            GameView.rightKey = i;
                        }
                        else {
                            if (this.getKeyName(i).toUpperCase().indexOf("SELECT") < 0) {
                                if (this.getKeyName(i).toUpperCase().indexOf("FIRE") < 0) {
                                    continue;
                                }
                            }
                            GameView.fireKey = i;
                        }
                    }
                    else {
                        // A soft key whose name holds "1" or LEFT becomes the left soft key, and
                        // one with "2" or RIGHT the right soft key; a name matching both tests
                        // sets both.
                        if (this.getKeyName(i).indexOf("1") >= 0 || this.getKeyName(i).toUpperCase().indexOf("LEFT") >= 0) {
                            GameView.leftSoftKey = i;
                        }
                        if (this.getKeyName(i).indexOf("2") < 0 && this.getKeyName(i).toUpperCase().indexOf("RIGHT") < 0) {
                            continue;
                        }
                        GameView.rightSoftKey = i;
                    }
                }
                catch (Exception ex3) {}
            }
        }
    }

    /**
     * Stores only the latest code and never queues, so two presses between reads keep just the
     * second.
     */
    public void keyPressed(final int keyCode) {
        this.model.pressedKey = keyCode;
    }

    public void keyReleased(final int keyCode) {
    }

    /**
     * The platform calls this when the canvas is hidden; only screen state 15 is paused, and that
     * state is saved in savedState before screenState becomes -2.
     */
    public void hideNotify() {
        if (this.model.screenState != -2 && this.model.screenState == 15) {
            this.model.paused = true;
            this.model.pressedKey = 0;
            this.model.savedState = this.model.screenState;
            this.model.screenState = -2;
        }
    }

    public final void drawCell(final Graphics graphics, final int set, final int animation, final int frame, final int x, final int y) {
        this.drawCell(graphics, set, animation, frame, x, y, false);
    }

    public final void drawCell(final Graphics graphics, final int set, final int animation, final int frame, final int x, final int y, final boolean mirrored) {
        this.drawCellWithImages(graphics, set, animation, frame, x, y, mirrored, null);
    }

    /**
     * Looks up the animation's frame list, then the part list of the chosen frame, and draws each
     * part with anchor 33 (BOTTOM|HCENTER), so (x, y) is the bottom centre of each part before its
     * offset is applied.
     */
    public final void drawCellWithImages(final Graphics graphics, final int set, final int animation, final int frame, final int x, final int y, final boolean mirrored, final Image[] images) {
        final byte[] frames = this.model.animationFrames[set][animation];
        final short[] parts = this.model.frameParts[set][frames[frame]];
        for (int imageIndex = 0, i = 0; i < parts.length; ++i) {
            // Packed as image index << 16 | x offset << 8 | y offset
            final int part = this.model.partData[set][parts[i]];
            // For example, part 0x0203FE gives image 2, x offset 3 and y offset (byte)0xFE = -2,
            // so that part is drawn 3 pixels left of x and 2 pixels below y.
            imageIndex = (part >> 16 & 0xFF);
            byte offsetX = (byte)(part >> 8 & 0xFF);
            final byte offsetY = (byte)(part & 0xFF);
            // An override array replaces only the slots it fills; a null slot falls back to the
            // model's sprite images for that set.
            final Image[] source = (images == null || images[imageIndex] == null) ? this.model.spriteImages[set] : images;
            final Image image = source[imageIndex];
            // Transform 2 is Sprite.TRANS_MIRROR, so the x offset is added instead of subtracted.
            // An even-width image is moved one more pixel so that it lines up once flipped about
            // its centre.
            if (mirrored) {
                if (image.getWidth() % 2 == 0) {
                    ++offsetX;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + offsetX, y - offsetY, 33);
            }
            else {
                graphics.drawImage(image, x - offsetX, y - offsetY, 33);
            }
        }
    }
    public final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Each font sheet is a horizontal strip of fixed-width cells, and the cell width is the width
     * of sheet 0 divided by 16. A glyph is drawn by clipping to one cell and moving the whole
     * sheet left by glyph * width.
     */
    public final void drawGlyphs(final Graphics graphics, final Image[] fontImages, final String text, final int x, final int y, final int spacing, final int anchor) {
        final char[] chars = text.toCharArray();
        final int glyphWidth = fontImages[0].getWidth() / 16;
        final int height = fontImages[0].getHeight();
        int sheet = 0;
        int glyph = 0;
        int drawY = y;
        // Anchor bits follow Graphics: 0x20 BOTTOM and 0x2 VCENTER move the line up, while 0x1
        // HCENTER and 0x8 RIGHT move it left by half or all of the text width, spacing included.
        if ((anchor & 0x20) != 0x0) {
            drawY -= height;
        }
        if ((anchor & 0x2) != 0x0) {
            drawY -= height >> 1;
        }
        int drawX = x;
        if ((anchor & 0x1) != 0x0) {
            drawX = x - (chars.length * (glyphWidth + spacing) >> 1);
        }
        else if ((anchor & 0x8) != 0x0) {
            drawX = x - chars.length * (glyphWidth + spacing);
        }
        int cursorX = drawX;
        for (int j = 0; j < chars.length; ++j) {
            final char c = chars[j];
            // Characters outside the font keep the previous glyph
            if (c > '\u001f' && c < '0') {
                sheet = 0;
                glyph = c - ' ';
            }
            else if (c > '/' && c < ':') {
                sheet = 1;
                glyph = c - '0';
            }
            else if (c > '9' && c < 'A') {
                sheet = 2;
                glyph = c - ':';
            }
            else if (c > '@' && c < '[') {
                sheet = 3;
                glyph = c - 'A';
            }
            else if (c > 'Z' && c < 'a') {
                sheet = 4;
                glyph = c - '[';
            }
            else if (c > '`' && c < '{') {
                sheet = 5;
                glyph = c - 'a';
            }
            else if (c > 'z' && c < '\u007f') {
                sheet = 6;
                glyph = c - '{';
            }
            else if (c > '\u00a0' && c < '\u00c0') {
                sheet = 6;
                glyph = c - '\u00a1' + 5;
            }
            else if (c > '\u00bf' && c < '\u00e0' && c != '\u2022') {
                sheet = 7;
                glyph = c - '\u00c0';
            }
            else if (c > '\u00df' && c < '\u0100') {
                sheet = 8;
                glyph = c - '\u00e0';
            }
            else if (c == '\u2022') {
                glyph = 27;
            }
            // For example, with 6-pixel cells, 'B' is sheet 3, cell 1, so the sheet is drawn 6
            // pixels left of the cursor and only the 'B' cell falls inside the clip.
            graphics.setClip(cursorX, drawY, glyphWidth, height);
            graphics.drawImage(fontImages[sheet], cursorX - glyph * glyphWidth, drawY, 20);
            cursorX += glyphWidth + spacing;
        }
        // The clip is reset to the full canvas, discarding any clip the caller had set before the
        // call.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Width of sheet 0 divided by 16, times the character count, with no spacing; for example,
     * 6-pixel cells give 18 for "ABC".
     */
    public final int measureText(final String s) {
        return this.model.fontImages[0].getWidth() / 16 * s.length();
    }

    /**
     * Applies the anchor itself using measureText and then calls drawGlyphs with anchor 20 and
     * zero spacing, so the anchor is not applied twice.
     */
    public void drawText(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        int drawX = x;
        int drawY = y;
        final int height = this.model.fontImages[0].getHeight();
        if ((anchor & 0x20) == 0x20) {
            drawY -= height;
        }
        if ((anchor & 0x1) == 0x1) {
            drawX = drawX - this.measureText(s) / 2;
        }
        if ((anchor & 0x8) == 0x8) {
            drawX -= this.measureText(s);
        }
        if ((anchor & 0x2) == 0x2) {
            drawY -= height / 2;
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        this.drawGlyphs(graphics, this.model.fontImages, s, drawX, drawY, 0, 20);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Word-wraps text into a box and draws only the lines of one page. A line is drawn when the
     * next word starts a new line, or at once when the last word joins it. Returns true when the
     * last word lands on the requested page, and stores the index of the final line in
     * model.textLineCount.
     */
    public final boolean drawWrappedText(final Graphics graphics, final Image[] fontImages, final String text, final int page, final int x, final int y, final int width, final int boxHeight, final int spacing, final int lineSpacing, final int align) {
        final int height = fontImages[0].getHeight();
        boolean lastShown = false;
        final Vector words = this.splitWords(text);
        int line = 0;
        final int linesPerPage = boxHeight / (height + lineSpacing);
        String lineText = "";
        int lineWidth = 0;
        for (int i = 0; i < words.size(); ++i) {
            boolean newLine = false;
            boolean pageBreak = false;
            final boolean isLast = i == words.size() - 1;
            String word = (String)words.elementAt(i);
            // A word beginning with a newline forces a line break, and one beginning with a
            // carriage return forces a page break; the marker is removed before the word is
            // measured.
            if (word.startsWith("\n")) {
                word = word.substring(1, word.length());
                newLine = true;
            }
            if (word.startsWith("\r")) {
                word = word.substring(1, word.length());
                pageBreak = true;
            }
            final int firstLine = linesPerPage * page;
            final int wordWidth = this.measureText(word) + word.length() * spacing;
            boolean wrap = false;
            // lineWidth already includes a trailing space, so a word wraps when it would reach or
            // pass the box width, not only when it would exceed it.
            if (newLine || lineWidth + wordWidth >= width) {
                wrap = true;
            }
            if (wrap && !pageBreak) {
                // Draws the finished pending line, but only when it falls inside the page window;
                // lines on other pages are counted and skipped.
                if (line >= firstLine && line < firstLine + linesPerPage) {
                    int lineX;
                    // align 17 is HCENTER|TOP and 24 is RIGHT|TOP; any other value draws
                    // left-aligned. The trailing space is counted in the width used for alignment.
                    if (align == 17) {
                        lineX = x + width / 2 - lineWidth / 2;
                    }
                    else if (align == 24) {
                        lineX = x + width - lineWidth;
                    }
                    else {
                        lineX = x;
                    }
                    this.drawGlyphs(graphics, fontImages, lineText, lineX, y + (height + lineSpacing) * (line - firstLine), spacing, 20);
                }
                ++line;
                // The wrapping word starts the new pending line.
                lineText = word + " ";
                lineWidth = wordWidth + this.measureText(" ");
                if (line >= firstLine && line < firstLine + linesPerPage) {
                    // lastShown is updated only while the current line is on the page, so it ends
                    // as true only when the last word is placed there.
                    lastShown = isLast;
                    if (isLast) {
                        int lineX;
                        if (align == 17) {
                            lineX = x + width / 2 - lineWidth / 2;
                        }
                        else if (align == 24) {
                            lineX = x + width - lineWidth;
                        }
                        else {
                            lineX = x;
                        }
                        this.drawGlyphs(graphics, fontImages, lineText, lineX, y + (height + lineSpacing) * (line - firstLine), spacing, 20);
                    }
                }
            }
            else if (pageBreak) {
                if (line >= firstLine && line < firstLine + linesPerPage) {
                    int lineX;
                    if (align == 17) {
                        lineX = x + width / 2 - lineWidth / 2;
                    }
                    else if (align == 24) {
                        lineX = x + width - lineWidth;
                    }
                    else {
                        lineX = x;
                    }
                    this.drawGlyphs(graphics, fontImages, lineText, lineX, y + (height + lineSpacing) * (line - firstLine), spacing, 20);
                }
                // Skip to the last line of the current page
                if ((line + 1) % linesPerPage != 0) {
                    line += linesPerPage - (line + 1) % linesPerPage;
                }
                ++line;
                lineText = word + " ";
                lineWidth = wordWidth + this.measureText(" ");
                if (line >= firstLine && line < firstLine + linesPerPage) {
                    lastShown = isLast;
                    if (isLast) {
                        int lineX;
                        if (align == 17) {
                            lineX = x + width / 2 - lineWidth / 2;
                        }
                        else if (align == 24) {
                            lineX = x + width - lineWidth;
                        }
                        else {
                            lineX = x;
                        }
                        this.drawGlyphs(graphics, fontImages, lineText, lineX, y + (height + lineSpacing) * (line - firstLine), spacing, 20);
                    }
                }
            }
            else {
                // No break, so the word and one space are added to the pending line.
                lineText = lineText + word + " ";
                lineWidth += wordWidth + this.measureText(" ");
                if (line >= firstLine && line < firstLine + linesPerPage) {
                    lastShown = isLast;
                    if (isLast) {
                        int lineX;
                        if (align == 17) {
                            lineX = x + width / 2 - lineWidth / 2;
                        }
                        else if (align == 24) {
                            lineX = x + width - lineWidth;
                        }
                        else {
                            lineX = x;
                        }
                        this.drawGlyphs(graphics, fontImages, lineText, lineX, y + (height + lineSpacing) * (line - firstLine), spacing, 20);
                    }
                }
            }
        }
        // This is the index of the last line, not a count, so three lines store 2.
        this.model.textLineCount = line;
        return lastShown;
    }

    /**
     * Splits only on single spaces, so consecutive spaces give empty words and an empty string
     * gives one empty word. Markers such as a leading newline stay attached to their word for
     * drawWrappedText.
     */
    public final Vector splitWords(final String s) {
        int spaceIndex = 0;
        // The buffer is rebuilt whenever its contents differ from s. Splitting empties it, so
        // repeated calls with the same text rebuild it each time.
        if (this.stringBuf == null || !this.stringBuf.toString().equals(s)) {
            this.stringBuf = new StringBuffer(s);
        }
        final Vector vector = new Vector();
        while (spaceIndex != -1) {
            spaceIndex = this.stringBuf.toString().indexOf(32);
            if (spaceIndex != -1) {
                vector.addElement(this.stringBuf.toString().substring(0, spaceIndex));
                // Removes the word and its space, so the next indexOf finds the following space.
                this.stringBuf.delete(0, spaceIndex + 1);
            }
        }
        // Whatever follows the last space becomes the final word.
        vector.addElement(this.stringBuf.toString());
        return vector;
    }

    /**
     * The menu anchor defaults to LEFT; flag bit 0x8 chooses RIGHT, otherwise bit 0x1 chooses
     * HCENTER, and TOP is always added.
     */
    public final void drawMenu(final Graphics graphics, final String[] array, final int selected, final int x, final int y, final int lineHeight, final int flags) {
        int anchor = 4;
        if ((flags & 0x8) == 0x8) {
            anchor = 8;
        }
        else if ((flags & 0x1) == 0x1) {
            anchor = 1;
        }
        // When every bit of 0x1C2 is set, all entries are drawn lineHeight apart; otherwise, when
        // every bit of 0x1D1 is set, only the selected entry is drawn at y; any other flags draw
        // nothing.
        if ((flags & 0x1C2) == 0x1C2) {
            for (int i = 0; i < array.length; ++i) {
                this.drawText(graphics, array[i], x, y + i * lineHeight, anchor | 0x10);
            }
        }
        else if ((flags & 0x1D1) == 0x1D1) {
            this.drawText(graphics, array[selected], x, y, anchor | 0x10);
        }
    }
}
