/*
 * Draws every screen of the game on a MIDP canvas and turns key and touch input into game actions.
 * paint flips the blink flag each frame. It then picks a drawing routine from the loading and
 * notice flags, or else from screenState and subScreen, and reads all state from the shared game
 * object. Layout is cached in fields: initHud sets the HUD rectangles, and drawListItems and
 * drawMessage keep their geometry until invalidateLayout is called. pointerPressed tests taps
 * against those cached rectangles and the speech bubble, so taps match what was last drawn.
 * drawBoard scrolls the tile map around the player, animates slides and writes minimap markers
 * into minimapGraphics as a side effect.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size lives in public static fields shared by every instance; all other layout state is
 * per instance. Text is drawn through drawGlyphs, inherited from GameView, and measured with the
 * fixed-width rule in textWidth.
 */
public final class GameView2 extends GameView {

    /**
     * Same object as the base class model field, both set in the constructor. Draw routines read
     * game state through it, and input handlers write pressedKey, list indexes and queued moves
     * back into it.
     */
    public FireRescueGame game;
    /**
     * Refreshed by the constructor and sizeChanged. The halves come from a right shift, so an odd
     * width of 241 gives halfWidth 120.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;
    /**
     * Touch zone sizes for the first soft-key test in pointerPressed; both start at 0.
     */
    private int softKeyTouchWidth = 0;
    private int softKeyTouchHeight = 0;
    /**
     * Padding in pixels used by almost every layout, doubled with << 1 and quadrupled with << 2
     * throughout.
     */
    public byte paddingX = 6;
    public byte paddingY = 3;
    /**
     * Top-right HUD panel, sized by initHud from strings[44] and read by drawNamePanel and
     * drawBadge.
     */
    private String topPanelLabel = null;
    private byte topPanelWidth = 0;
    private byte topPanelHeight = 0;
    private short topPanelX = 0;
    private short topPanelY = 0;
    /**
     * Only its length matters: initHud reserves room for two characters of lives text.
     */
    private String counterPlaceholder = "00";
    private byte counterIconWidth = 0;
    private byte counterIconHeight = 0;
    private byte timerPanelWidth = 0;
    private byte timerPanelHeight = 0;
    private short timerPanelX = 0;
    private short timerPanelY = 0;
    /**
     * Reserves width for a five-character time string in the timer panel.
     */
    private String timerPlaceholder = "00:00";
    /**
     * Clock face size used by drawDot. It also sets the timer panel height and the height of the
     * second score-summary row.
     */
    private byte clockWidth = 0;
    private byte clockHeight = 0;
    private byte counterPanelWidth = 0;
    private byte counterPanelHeight = 0;
    private short counterPanelX = 0;
    private short counterPanelY = 0;
    /**
     * Vertical gauge drawn by drawProgressBar, placed by initHud just above the timer panel.
     */
    private byte gaugeWidth = 0;
    public short gaugeHeight = 0;
    private short gaugeX = 0;
    private short gaugeY = 0;
    /**
     * Flipped at the start of every paint, so anything drawn only while it is set shows on
     * alternate frames. Text cursors use it to switch between an underscore and a space.
     */
    public boolean blink = false;
    /**
     * Dialog size: the width is 85% of the screen width, set in the constructor, and the height is
     * fixed at 115.
     */
    public short dialogWidth = 0;
    public short dialogHeight = 0;
    /**
     * Speech bubble rectangle, recomputed on each drawSpeechBubble and reused by pointerPressed
     * for the arrow hit tests.
     */
    private short bubbleWidth = 0;
    private short bubbleHeight = 0;
    private short bubbleX = 0;
    private short bubbleY = 0;
    /**
     * arrowPhase alternates between 0 and 1 on each bubble frame, and the side arrows move outward
     * by arrowPhase * arrowStep pixels.
     */
    public byte arrowStep = 1;
    public byte arrowPhase = 0;
    /**
     * Pixel size of one board cell: column c sits at boardOffsetX + c * 22 and row r at
     * boardOffsetY + r * 19.
     */
    public byte tileWidth = 22;
    public byte tileHeight = 19;
    /**
     * Counts the cells visited in the current drawBoard pass, empty ones included; drawCellCounter
     * uses it to stagger animation frames.
     */
    private byte drawnCellCount = 0;
    /**
     * Minimap target: drawBoard draws a 3x3 marker at (column * 3, row * 3) for each non-empty
     * cell it visits.
     */
    public Graphics minimapGraphics = null;
    /**
     * Cached list layout, valid only while menuNeedsLayout is false. drawListItems fills it and
     * pointerPressed tests list rows against it.
     */
    public boolean showListFooter = true;
    public boolean menuNeedsLayout = true;
    public boolean showListHeader = false;
    public byte listItemHeight = 0;
    public byte listItemGap = 0;
    public short listHeight = 0;
    public short listWidth = 0;
    public short listX = 0;
    public short listY = 0;
    public byte listItemCount = 0;
    /**
     * Cached message box geometry, recomputed on the next drawMessage once this flag is set.
     */
    public boolean messageNeedsLayout = true;
    public short messageHeight = 0;
    public short messageWidth = 0;
    public short messageX = 0;
    public short messageY = 0;
    /**
     * Toast text shown at the top edge for toastFrames more paints; drawToast counts the frames
     * down.
     */
    public String toastText = "";
    public int toastFrames = 0;
    /**
     * Input activity flags combined by isInputActive; keyRepeated, keyReleased and the pointer
     * handlers update them.
     */
    public boolean keyHeld = false;
    public boolean repeatMoving = false;
    /**
     * Top of the title header on menu screens, one twelfth of the screen height: 26 on a 320-pixel
     * screen.
     */
    public short headerY = 0;
    /**
     * Vertical offsets added to sprite anchors: playerOffsetY for drawCellValue, spriteOffsetY for
     * the other cell sprites.
     */
    public int playerOffsetY = 0;
    public int spriteOffsetY = 0;
    public boolean pointerMoving = false;

    /**
     * Takes the screen size from the canvas once. On a 240-pixel-wide screen dialogWidth is 240 *
     * 85 / 100 = 204.
     */
    public GameView2(FireRescueGame game) {
        super(game);
        this.game = game;
        super.model = game;
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = getWidth() >> 1;
        halfHeight = getHeight() >> 1;
        dialogWidth = (short) (screenWidth * 85 / 100);
        dialogHeight = 115;
        headerY = (short) (screenHeight / 12);
    }

    /**
     * Computes the four HUD rectangles from string widths and image sizes, so game.strings and
     * game.hudImages must be loaded first. It must run before the board is drawn, because the
     * panel routines read only these fields. The size fields are bytes, so a width above 127 wraps
     * when cast.
     */
    public final void initHud() {
        topPanelLabel = game.strings[44];
        // Label width plus padding on both sides. The panel is two text lines tall, one for the
        // label and one for the moves count.
        topPanelWidth = (byte) (textWidth(topPanelLabel) + (paddingX << 1));
        topPanelHeight = (byte) ((getLineHeight() << 1) + paddingY);
        // Right-aligned with a 1-pixel margin.
        topPanelX = (short) (screenWidth - 1 - topPanelWidth);
        topPanelY = 1;
        counterIconHeight = (byte) game.hudImages[0].getHeight();
        counterIconWidth = (byte) game.hudImages[0].getWidth();
        // Matches drawStatusPanel: the icon at paddingX, the X mark 2 * paddingX past the icon,
        // the count 4 * paddingX past it, and 2 * paddingX after the two-character text. A
        // 16-pixel icon with paddingX 6, 6-pixel glyphs and spacing 1 gives 16 + 24 + 13 + 12 =
        // 65.
        counterPanelWidth = (byte) (counterIconWidth + (paddingX << 2) + textWidth(counterPlaceholder) + (paddingX << 1));
        counterPanelHeight = (byte) (counterIconHeight + (paddingY << 1));
        counterPanelX = 1;
        counterPanelY = 1;
        clockHeight = 14;
        clockWidth = 15;
        // Clock face, half a padding gap, the five-character time text and padding on both sides.
        timerPanelWidth = (byte) (textWidth(timerPlaceholder) + (paddingX >> 1) + clockWidth + (paddingX << 1));
        timerPanelHeight = (byte) (clockWidth + (paddingY << 1));
        timerPanelX = 1;
        // Pinned to the bottom-left corner with a 1-pixel margin.
        timerPanelY = (short) (screenHeight - timerPanelHeight - 1);
        gaugeWidth = 10;
        gaugeHeight = 70;
        gaugeX = 3;
        // The bottom of the gauge sits 5 pixels above the top of the timer panel.
        gaugeY = (short) (timerPanelY - gaugeHeight - 1 - 4);
    }

    /**
     * Only the four static size fields change here. dialogWidth, headerY and the HUD rectangles
     * keep the values computed for the earlier size.
     */
    public final void sizeChanged(int width, int height) {
        screenHeight = height;
        screenWidth = width;
        halfHeight = screenHeight >> 1;
        halfWidth = screenWidth >> 1;
    }

    /**
     * Line height comes from the game's bitmap font metrics, not from a device font.
     */
    public final int getLineHeight() {
        return game.fontHeight;
    }

    /**
     * Fixed-width measure: each character takes fontCharWidth plus glyphSpacing, less one trailing
     * gap. With width 6 and spacing 1, "00:00" is 5 * 7 - 1 = 34 pixels; an empty string gives
     * -glyphSpacing.
     */
    private int textWidth(String s) {
        return s.length() * (game.fontCharWidth + game.glyphSpacing) - game.glyphSpacing;
    }

    /**
     * Each call flips blink and draws one whole frame. The loading view and the notice view return
     * early, so the toast is not drawn over them.
     */
    public final void paint(Graphics graphics) {
        blink = !blink;
        // While input is suppressed, a row of progress dots replaces every screen.
        if (game.inputSuppressed) {
            fillScreen(graphics, 2763306);
            byte steps = (byte) game.progressMax;
            // Dots are 12 pixels apart and centred. progressMax 4 draws five dots, for steps 0 to
            // 4; on a 240-pixel-wide screen the first is at 120 - 24 = 96 and the last at 144. The
            // dot whose step equals progressValue is 8 pixels wide instead of 4.
            short dotX = (short) (halfWidth - ((short) (12 * steps) >> 1));
            short dotY = (short) (screenHeight * 4 / 5);
            for (byte step = 0; step <= steps; step = (byte) (step + 1)) {
                int size = 4;
                if (game.progressValue == step) {
                    size = 8;
                }
                graphics.setColor(15495187);
                graphics.fillArc(dotX - (size >> 1), dotY - (size >> 1), size, size, 0, 360);
                dotX += 12;
            }
            return;
        }
        // The notice screen overrides whatever screenState says.
        if (game.waitingForNetwork) {
            drawBackground(graphics);
            drawMessage(graphics, game.pendingTitle);
            drawArrowHints(graphics, -1, 1);
            return;
        }
        // State codes without a case draw nothing here, so only the toast is drawn.
        switch (game.screenState) {
            case 1:
                fillScreen(graphics, 16711422);
                // Anchor 3 centres the image on the middle of the screen.
                graphics.drawImage(game.backgroundImages[0], halfWidth, halfHeight, 3);
                break;

            case 2:
                drawSpeechBubble(graphics);
                break;

            case 3:
                drawMenu(graphics);
                break;

            case 4:
                drawConfirm(graphics);
                break;

            // Several states differ only in which string the framed message shows.
            case 5:
                drawScreenMessage(graphics, game.strings[47]);
                break;

            case 6:
                drawYesNo(graphics);
                break;

            case 13:
                drawTable(graphics);
                break;

            case 15:
                drawGameState(graphics);
                break;

            case 21:
                drawScreenMessage(graphics, game.strings[45]);
                break;

            case 22:
                drawInfoPanel(graphics);
                break;

            case 23:
                drawNameEntry(graphics);
                break;

            case 24:
                drawOptionsList(graphics);
                break;

            case 25:
                drawBackground(graphics);
                drawMessage(graphics, game.statusMessage);
                drawArrowHints(graphics, 0, -1);
                break;

            case 26:
                drawScreenMessage(graphics, game.strings[49]);
                break;

            default:
                break;
        }
        // Drawn last so the toast sits above the active screen.
        drawToast(graphics);
    }

    /**
     * Help list titled with strings[6] in upper case. drawList asks for no footer image, which
     * takes effect only when the list layout is recomputed.
     */
    private void drawOptionsList(Graphics graphics) {
        drawBackground(graphics);
        drawList(graphics, game.helpItems, game.helpIndex, game.strings[6].toUpperCase());
        drawArrowHints(graphics, 0, 3);
    }

    /**
     * >> binds more loosely than +, so the whole sum is halved. The result is the midpoint between
     * the bottom edge of the header and the top of the soft-key hint row. With headerY 26, line
     * height 10, paddingY 3, a 320-pixel screen and 20-pixel hints: (26 + 10 + 6 + 300) / 2 = 171.
     */
    private int getContentY() {
        return headerY + getLineHeight() + (paddingY << 1) + (screenHeight - game.softkeyImages[5].getHeight()) >> 1;
    }

    private void drawConfirm(Graphics graphics) {
        drawBackground(graphics);
        boolean alignLeft = false;

        // The dialog whose title equals strings[20] is the only one shown left-aligned.
        if (game.menuTitle.equals(game.strings[20])) {
            alignLeft = true;
        }
        drawDialog(graphics, game.menuTitle, game.helpPages, game.needsScrollbar, alignLeft);
        drawArrowHints(graphics, -1, 3);
    }

    private void drawYesNo(Graphics graphics) {
        drawBackground(graphics);
        // The credits lines always get the scroll bar here, whatever needsScrollbar holds.
        drawDialog(graphics, game.strings[7], game.creditsLines, true, false);
        drawArrowHints(graphics, -1, 3);
    }

    /**
     * scrollable adds a scroll bar 6 pixels wide, 2 pixels in from the right edge; without it the
     * text moves 3 pixels right to fill that space.
     */
    private void drawDialog(Graphics graphics, String s, String[] lines, boolean scrollable, boolean alignLeft) {
        short dialogX = (short) (halfWidth - (dialogWidth >> 1));
        // The box is centred horizontally and centred on getContentY vertically. With height 115
        // and a content centre of 171, its top is at 171 - 57 = 114.
        short dialogY = (short) (getContentY() - (dialogHeight >> 1));
        drawHeader(graphics, s);
        graphics.setColor(2763306);
        graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
        drawInsetBorder(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
        if (scrollable) {
            drawItemList(graphics, game.fontImages, lines, dialogX + paddingX, dialogY + paddingY,
                    dialogWidth - (paddingX << 1), dialogHeight - (paddingY << 1), alignLeft);
            // total is the number of scroll positions, lines.length - visibleItems + 1: 12 lines
            // with 10 visible give 3 positions (scrollIndex 0 to 2). drawProgress divides by it, so
            // there must be at least visibleItems lines.
            drawProgress(graphics, dialogX + dialogWidth - 6 - 2, dialogY + paddingY, 6, dialogHeight - (paddingY << 1),
                    game.scrollIndex,
                    lines.length - game.visibleItems + 1);
            return;
        }
        drawItemList(graphics, game.fontImages, lines, dialogX + paddingX + 3, dialogY + paddingY,
                dialogWidth - (paddingX << 1), dialogHeight - (paddingY << 1), alignLeft);
    }

    /**
     * Six equal rows: one heading row, then five score rows read from highScoreValues and
     * highScoreNames at indexes 0 to 4.
     */
    private void drawTable(Graphics graphics) {
        drawBackground(graphics);
        short tableWidth = (short) (screenWidth * 85 / 100);
        short tableX = (short) (halfWidth - (tableWidth >> 1));
        short rowHeight = (short) (getLineHeight() + (paddingY << 1));
        // The block is centred on getContentY; with 16-pixel rows its top is 48 pixels above that
        // point.
        short tableY = (short) (getContentY() - ((short) (6 * rowHeight) >> 1));
        drawHeader(graphics, game.strings[4].toUpperCase());
        short rowY = tableY;
        // The first two columns are as wide as their heading text plus padding, and the name
        // column takes the remaining width.
        short firstWidth = (short) (textWidth(game.strings[29]) + (paddingX << 1));
        short secondWidth = (short) (textWidth(game.strings[30]) + (paddingX << 1));
        short nameWidth = (short) (tableWidth - (firstWidth + secondWidth));
        short secondX = (short) (tableX + firstWidth);
        short nameX = (short) (tableX + firstWidth + secondWidth);
        for (byte row = 0; row < 6; row = (byte) (row + 1)) {
            String firstText;
            String secondText;
            String nameText;
            if (row == 0) {
                firstText = game.strings[29];
                secondText = game.strings[30];
                nameText = game.strings[31];
            } else {
                firstText = Integer.toString(game.highScoreValues[row - 1][0]);
                secondText = Integer.toString(game.highScoreValues[row - 1][1]);
                // The slot being filled shows the live nameEntry text, with a blinking cursor
                // until it reaches 6 characters.
                if (game.enteringName && game.newScoreSlot == row - 1) {
                    nameText = game.nameEntry;
                    if (nameText.length() != 6) {
                        if (blink) {
                            nameText = new StringBuffer().append(nameText).append("_").toString();
                        } else {
                            nameText = new StringBuffer().append(nameText).append(" ").toString();
                        }
                    }
                } else {
                    nameText = game.highScoreNames[row - 1];
                    // Stored names are cut to 6 characters so they fit the name column.
                    if (nameText.length() > 6) {
                        nameText = nameText.substring(0, 6);
                    }
                }
            }
            // Each row is boxed and split by two vertical lines at the column borders; the text in
            // each column is centred.
            drawInsetBorder(graphics, tableX, rowY, tableWidth, rowHeight);
            graphics.setColor(15461395);
            graphics.drawLine(secondX, rowY, secondX, (rowY + rowHeight) - 1);
            graphics.drawLine(nameX, rowY, nameX, (rowY + rowHeight) - 1);
            drawGlyphs(graphics, game.fontImages, firstText, tableX + (firstWidth >> 1),
                    (rowY + (rowHeight >> 1)) - (getLineHeight() >> 1),
                    game.glyphSpacing, 17);
            drawGlyphs(graphics, game.fontImages, secondText, secondX + (secondWidth >> 1),
                    (rowY + (rowHeight >> 1)) - (getLineHeight() >> 1),
                    game.glyphSpacing, 17);
            drawGlyphs(graphics, game.fontImages, nameText, nameX + (nameWidth >> 1),
                    (rowY + (rowHeight >> 1)) - (getLineHeight() >> 1),
                    game.glyphSpacing, 17);
            rowY += rowHeight;
        }

        // While a name is being entered, no hints are drawn until it has at least one character;
        // after that only the left hint shows.
        if (!game.enteringName) {
            drawArrowHints(graphics, 2, 3);
        } else if (game.nameEntry.length() != 0) {
            drawArrowHints(graphics, 0, -1);
        }
    }

    private void drawNameEntry(Graphics graphics) {
        drawBackground(graphics);
        // Two labelled fields, each followed by a field box; the highlight colour marks the field
        // being edited, and nameFieldActive decides which one that is.
        short fieldWidth = (short) ((screenWidth * 4) / 5);
        short fieldX = (short) (halfWidth - (fieldWidth >> 1));
        short labelHeight = (short) (getLineHeight() + 2);
        short fieldHeight = (short) (getLineHeight() + (paddingY << 1));
        short formHeight = (short) (2 * (labelHeight + fieldHeight + (paddingY << 2)));
        short hintHeight = (short) getLineHeight();
        // Each field takes a label line, its box and 4 * paddingY of spacing. The form is centred
        // on getContentY, then lifted by the height of the hint block below it.
        short formY = (short) (getContentY() - (formHeight >> 1) - (hintHeight + (paddingY << 1)));
        drawHeader(graphics, game.strings[17]);
        short y = formY;
        for (byte field = 0; field < 2; field = (byte) (field + 1)) {
            String label = "";
            String value = "";
            int color = 2763306;
            if (field == 0) {
                label = new StringBuffer().append(game.strings[32]).append(":").toString();
                value = game.loginName;
                if (game.nameFieldActive) {
                    // A cursor is shown only while the name is shorter than 20 characters.
                    if (value.length() != 20) {
                        if (blink) {
                            value = new StringBuffer().append(value).append("_").toString();
                        } else {
                            value = new StringBuffer().append(value).append(" ").toString();
                        }
                    }
                    color = 15539236;
                }
            } else if (field == 1) {
                label = new StringBuffer().append(game.strings[33]).append(":").toString();
                // Every password character but the last is masked, so "abc" shows as "**c".
                for (byte index = 0; index < game.loginPassword.length(); index = (byte) (index + 1)) {
                    if (index < game.loginPassword.length() - 1) {
                        value = new StringBuffer().append(value).append("*").toString();
                    } else {
                        value = new StringBuffer().append(value).append(game.loginPassword.charAt(index)).toString();
                    }
                }

                // The password box is the active one whenever nameFieldActive is false.
                if (!game.nameFieldActive) {
                    if (value.length() != 20) {
                        if (blink) {
                            value = new StringBuffer().append(value).append("_").toString();
                        } else {
                            value = new StringBuffer().append(value).append(" ").toString();
                        }
                    }
                    color = 15539236;
                }
            }
            drawGlyphs(graphics, game.fontImages, label, fieldX, y,
                    game.glyphSpacing, 20);
            short fieldY = (short) (y + labelHeight);
            graphics.setColor(color);
            graphics.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
            drawInsetBorder(graphics, fieldX, fieldY, fieldWidth, fieldHeight);
            String shown = value;
            // long values scroll so that their end stays visible
            if (value.length() >= 16) {
                // substring(4 - (20 - n)) equals substring(n - 16), so the last 16 characters
                // show: an 18-character value starts at index 2.
                shown = shown.substring(4 - (20 - shown.length()));
            }
            drawGlyphs(graphics, game.fontImages, shown, fieldX + paddingX, fieldY + paddingY,
                    game.glyphSpacing, 20);
            // The next label starts below this box plus 2 * paddingY.
            y = (short) (fieldY + (fieldHeight + (paddingY << 1)));
        }

        short hintY = (short) (y + (paddingY << 1));
        drawGlyphs(graphics, game.fontImages, "LEFT: Delete char", fieldX, hintY,
                game.glyphSpacing, 20);
        drawGlyphs(graphics, game.fontImages, "RIGHT: Next char", fieldX, hintY + hintHeight,
                game.glyphSpacing, 20);
        drawArrowHints(graphics, 2, 3);
    }

    /**
     * Settings list with the footer image. The left hint icon is 1 instead of 0 in two cases: the
     * first item is selected while soundOn is false, or the second item is selected while there is
     * no saved game.
     */
    private void drawMenu(Graphics graphics) {
        drawBackground(graphics);
        drawListItems(graphics, game.settingItems, game.settingIndex, game.strings[3], true);
        if (game.settingIndex == 0) {
            if (!game.soundOn) {
                drawArrowHints(graphics, 1, 3);
                return;
            } else {
                drawArrowHints(graphics, 0, 3);
                return;
            }
        }
        if (game.settingIndex == 1 && !game.hasSavedGame) {
            drawArrowHints(graphics, 1, 3);
        } else {
            drawArrowHints(graphics, 0, 3);
        }
    }

    /**
     * Draws a centred box at headerY, sized to the upper-cased title plus padding, with the text
     * centred inside it. Every titled screen calls this, so changing headerY moves all headers and
     * getContentY together.
     */
    private void drawHeader(Graphics graphics, String s) {
        short width = (short) (textWidth(s.toUpperCase()) + (paddingX << 1));
        short height = (short) (getLineHeight() + (paddingY << 1));
        short x = (short) (halfWidth - (width >> 1));
        short y = headerY;
        graphics.setColor(2763306);
        graphics.fillRect(x, y, width, height);
        drawInsetBorder(graphics, x, y, width, height);
        drawGlyphs(graphics, game.fontImages, s.toUpperCase(), x + (width >> 1),
                y + (height >> 1) - (getLineHeight() >> 1),
                game.glyphSpacing, 17);
    }

    /**
     * Three label-and-value rows followed by one highlighted numbered entry. contentHeight adds up
     * these heights so the block can be centred on getContentY.
     */
    private void drawInfoPanel(Graphics graphics) {
        drawBackground(graphics);
        drawHeader(graphics, game.strings[5]);
        int panelWidth = (screenWidth * 4) / 5;
        int panelX = halfWidth - (panelWidth >> 1);
        int lineHeight = getLineHeight() + 2;
        int footerHeight = getLineHeight() + (paddingY << 1);
        // Each row takes a label line, a value box and a gap; then come one more gap and the last
        // box. With line height 10 and paddingY 3 the box is 16 pixels, so 3 * (12 + 16 + 3) + 19
        // = 112.
        int contentHeight = 3 * (lineHeight + footerHeight + paddingY) + (paddingY + footerHeight);
        int contentY = getContentY() - (contentHeight >> 1);
        int currentY = contentY;
        String label = "";
        String value = "";
        for (int row = 0; row < 3; row++) {
            if (row == 0) {
                label = new StringBuffer().append(game.strings[34]).append(":").toString();
                value = game.saveOwner;
            } else if (row == 1) {
                label = new StringBuffer().append(game.strings[35]).append(":").toString();
                value = new StringBuffer().append("").append(game.levelCount).toString();
            } else if (row == 2) {
                label = new StringBuffer().append(game.strings[36]).append(":").toString();
                value = "GamePortal";
            }
            drawGlyphs(graphics, game.fontImages, label, panelX, currentY,
                    game.glyphSpacing, 20);
            // The value is drawn inside the outlined box that starts just under its label.
            currentY += lineHeight;
            drawGlyphs(graphics, game.fontImages, value, panelX + paddingX,
                    currentY + paddingY, game.glyphSpacing, 20);
            graphics.setColor(15461395);
            graphics.drawRect(panelX, currentY, panelWidth, footerHeight);
            currentY += (footerHeight + paddingY);
        }

        currentY += paddingY;
        graphics.setColor(15539236);
        graphics.fillRect(panelX, currentY, panelWidth, footerHeight);
        graphics.setColor(15461395);
        graphics.drawRect(panelX, currentY, panelWidth, footerHeight);
        // The last row looks like a list entry: a number column as wide as "1" plus padding, a
        // divider line, and strings[37] beside it.
        String indexText = "1";
        int charSpan = textWidth(indexText) + (paddingX << 1);
        graphics.setColor(15461395);
        graphics.drawLine(panelX + charSpan, currentY, panelX + charSpan, (currentY + footerHeight) - 1);
        drawGlyphs(graphics, game.fontImages, indexText, panelX + (charSpan >> 1), currentY + paddingY,
                game.glyphSpacing, 17);
        graphics.setColor(2763306);
        drawGlyphs(graphics, game.fontImages, game.strings[37], panelX + charSpan + paddingX,
                currentY + paddingY, game.glyphSpacing, 20);
        drawArrowHints(graphics, 2, 3);
    }

    /**
     * Fills a whole 3x3 minimap cell in the current colour.
     */
    private static void fillMarker(Graphics graphics, int x, int y) {
        graphics.fillRect(x, y, 3, 3);
    }

    /**
     * Two outlines in different colours, the inner one shifted one pixel right and down, giving a
     * bevelled edge. It leaves the second colour set.
     */
    private static void drawInsetBorder(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(15461395);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(15495187);
        graphics.drawRect(x + 1, y + 1, width - 1,
                height - 1);
    }

    /**
     * Filled panel with an outer outline, an inner outline one pixel in, and a short diagonal at
     * each corner. The right and bottom edges are redrawn in a third colour after the outlines. It
     * replaces whatever colour the caller had set.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(2763306);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16711422);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(15495187);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(15461395);
        graphics.drawLine(x, y + height, x + width, y + height);
        graphics.drawLine(x + width, y, x + width, y + height);
        graphics.setColor(9901068);
        graphics.drawLine(x, y, x + 1, y + 1);
        graphics.drawLine(x + width, y, x + width - 1, y + 1);
        graphics.drawLine(x, y + height, x + 1, y + height - 1);
        graphics.drawLine(x + width, y + height, x + width - 1, y + height - 1);
    }

    /**
     * Clears the screen and draws six nested one-pixel outlines at insets 0 to 5. It then puts a
     * 3x3 block at each outer corner and at each corner inset by 3.
     */
    private final void drawBackground(Graphics graphics) {
        fillScreen(graphics, 2763306);
        graphics.setColor(12895357);
        graphics.drawRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16514003);
        graphics.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
        graphics.setColor(12895357);
        graphics.drawRect(2, 2, screenWidth - 4, screenHeight - 4);
        graphics.setColor(15495187);
        graphics.drawRect(3, 3, screenWidth - 6, screenHeight - 6);
        graphics.setColor(16102790);
        graphics.drawRect(4, 4, screenWidth - 8, screenHeight - 8);
        graphics.setColor(15495187);
        graphics.drawRect(5, 5, screenWidth - 10, screenHeight - 10);
        drawCorner(graphics, 0, 0);
        drawCorner(graphics, screenWidth - 3, 0);
        drawCorner(graphics, 0, screenHeight - 3);
        drawCorner(graphics, screenWidth - 3, screenHeight - 3);
        drawCorner(graphics, 3, 3);
        drawCorner(graphics, screenWidth - 6, 3);
        drawCorner(graphics, 3, screenHeight - 6);
        drawCorner(graphics, screenWidth - 6, screenHeight - 6);
    }

    /**
     * Sets its own colour, so callers must set theirs again after it.
     */
    private static void drawCorner(Graphics graphics, int cornerX, int cornerY) {
        graphics.setColor(9901068);
        graphics.fillRect(cornerX, cornerY, 3, 3);
    }

    /**
     * Fills the lower-right 2x2 of a 3x3 minimap cell in the current colour.
     */
    private static void fillSmallMarker(Graphics graphics, int x, int y) {
        graphics.fillRect(x + 1, y + 1, 2, 2);
    }

    private final void drawLogo(Graphics graphics) {
        graphics.drawImage(game.splashImages[0], halfWidth, halfHeight, 3);
    }

    /**
     * Main menu view: the logo, a rounded bubble showing the selected main menu item, and two
     * arrow images beside it that step outward on alternate frames. The bubble width comes from
     * strings[4], not from the item shown, so every item gets the same bubble.
     */
    private final void drawSpeechBubble(Graphics graphics) {
        fillScreen(graphics, 2763306);
        bubbleWidth = (short) (textWidth(game.strings[4]) + (paddingX << 2));
        bubbleHeight = (short) (getLineHeight() + (paddingY << 1));
        bubbleX = (short) (halfWidth - (bubbleWidth >> 1));
        // The top of the bubble is 70% of the way down the centred logo. A 100-pixel logo on a
        // 320-pixel screen gives 160 - 50 + 70 = 180.
        bubbleY = (short) ((halfHeight - (game.splashImages[0].getHeight() >> 1)) + (game.splashImages[0]
                .getHeight() * 7) / 10);
        drawLogo(graphics);
        graphics.setColor(2763306);
        graphics.fillRoundRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight, 8, 8);
        graphics.setColor(9901068);
        graphics.drawRoundRect(bubbleX + 1, bubbleY + 1, bubbleWidth - 2, bubbleHeight - 2, 8, 8);
        graphics.setColor(15461395);
        graphics.drawRoundRect(bubbleX + 2, bubbleY + 2, bubbleWidth - 4, bubbleHeight - 4, 8, 8);
        // Anchor 10 puts the right edge of the left arrow half a padding left of the bubble, and
        // anchor 6 puts the left edge of the right arrow half a padding past it. arrowPhase 1
        // pushes each arrow further out by arrowStep.
        graphics.drawImage(game.splashImages[1], (bubbleX - (paddingX >> 1)) - arrowPhase * arrowStep,
                bubbleY + (bubbleHeight >> 1), 10);
        graphics.drawImage(game.splashImages[2], bubbleX + bubbleWidth + (paddingX >> 1) + arrowPhase * arrowStep,
                bubbleY + (bubbleHeight >> 1), 6);
        graphics.setColor(16711422);
        drawGlyphs(graphics, game.fontImages, game.mainMenuItems[game.menuIndex], bubbleX + (bubbleWidth >> 1),
                bubbleY + paddingY, 1, 465);
        // Advanced after drawing, so one frame uses phase 0 and the next uses phase 1.
        arrowPhase = (byte) ((arrowPhase + 1) % 2);
        drawArrowHints(graphics, 0, 1);
    }

    /**
     * Chooses what to draw inside gameplay state 15 from subScreen: the board with overlays, the
     * pause options, the level result, the score summary, end-of-round messages or the tutorial
     * dialog.
     */
    private void drawGameState(Graphics graphics) {
        switch (game.subScreen) {
            case 0:
                drawGameBoard(graphics);
                // A full-screen flash covers the board on frames where the milliseconds since the
                // last key are a multiple of 10. This happens only while onTargetTile is set and
                // roundState is 0.
                if (game.onTargetTile && (System.currentTimeMillis() - game.lastKeyTime) % 10L == 0L && game.roundState == 0) {
                    fillScreen(graphics, 9901068);
                }
                // moveCooldown drops by one per rendered frame, so it counts frames, not time.
                if (game.moveCooldown > 0) {
                    fillScreen(graphics, 16711422);
                    game.moveCooldown--;
                }
                drawArrowHints(graphics, -1, 4);
                break;

            case 1:
                drawOptions(graphics);
                break;

            case 2:
                drawLevelResult(graphics);
                break;

            case 3:
                drawScoreSummary(graphics);
                break;

            case 4:
                // livesLeft below zero takes precedence, and roundState 2 and 3 choose other
                // messages. Any other roundState draws only the hints.
                if (game.livesLeft < 0) {
                    drawMessage(graphics, game.strings[25]);
                } else if (game.roundState == 2) {
                    drawMessage(graphics, game.strings[51]);
                } else if (game.roundState == 3) {
                    drawMessage(graphics, game.strings[52]);
                }
                drawArrowHints(graphics, 0, 1);
                break;

            case 5:
                drawScreenMessage(graphics, game.strings[48]);
                break;

            case 6:
                drawScreenMessage(graphics, game.strings[46]);
                break;

            case 7:
                drawSplash(graphics);
                break;

            case 8:
                // pendingScreen 4 shows the tutorial on the plain background with centred text.
                // Otherwise the board is drawn behind it and the lines are left-aligned.
                if (game.pendingScreen == 4) {
                    drawBackground(graphics);
                    drawDialog(graphics, game.menuTitle, game.tutorialLines, game.needsScrollbar, false);
                } else {
                    fillScreen(graphics, 2763306);
                    drawBoard(graphics);
                    drawDialog(graphics, game.menuTitle, game.tutorialLines, game.needsScrollbar, true);
                }
                drawArrowHints(graphics, -1, 3);
                break;

            default:
                break;
        }
    }

    /**
     * Draws a bar with an outline inset 2 pixels at the top and bottom. A small knob made of two
     * overlapping rectangles is vertically centred at each end.
     */
    private static void drawButton(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(8946820);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(12697021);
        graphics.drawRect(x, y + 2, width, height - 4);
        graphics.setColor(5723477);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(5723477);
        int knobY = y + (height >> 1) - 2;
        graphics.fillRect(x + 1, knobY + 1, 4, 3);
        graphics.fillRect(x + 2, knobY, 3, 4);
        graphics.fillRect(x + width - 4 - 1, knobY + 1, 4, 3);
        graphics.fillRect(x + width - 4, knobY, 3, 4);
    }

    /**
     * Index 0 draws its image top-centred at y. Index 1 puts its image between two bars as tall as
     * levelImages[10], each 5 pixels wider than the image on both sides. Any other index draws
     * nothing.
     */
    private void drawIndicator(Graphics graphics, byte index, int y) {
        Image image = game.adImages[index];
        int width = image.getWidth();
        int height = image.getHeight();
        int x = halfWidth - (width >> 1);
        if (index == 0) {
            graphics.drawImage(image, halfWidth, y, 17);
            return;
        }
        if (index == 1) {
            int barHeight = game.levelImages[10].getHeight();
            graphics.drawImage(image, halfWidth, y + barHeight, 17);
            drawButton(graphics, x - 5, y, width + 10, barHeight);
            drawButton(graphics, x - 5, y + height + barHeight, width + 10, barHeight);
        }
    }

    /**
     * Level title box: a background fill, repeating edge images along each side, then corner
     * images on top, all clipped to the banner rectangle.
     */
    private void drawBanner(Graphics graphics, int y) {
        String levelText = Integer.toString(game.currentLevel + 1);
        // Single-digit level numbers get a leading space so the title keeps its width:
        // currentLevel 0 gives " 1" and currentLevel 9 gives "10".
        if (levelText.length() == 1) {
            levelText = new StringBuffer().append(" ").append(levelText).toString();
        }
        String title = new StringBuffer().append(game.strings[39].toUpperCase()).append(levelText).toString();
        // Banner glyphs overlap by 2 pixels (spacing -2), so each character adds bannerCharWidth - 2: a
        // 7-character title with bannerCharWidth 10 gives 7 * 8 + 2 + 12 = 70.
        int width = title.length() * (game.bannerCharWidth - 2) + 2 + (paddingX << 1);
        int height = game.bannerCharHeight + (paddingY << 1);
        int x = halfWidth - (width >> 1);
        // The clip keeps edge tiles from spilling outside the banner. It is reset to the full
        // screen at the end, so any clip set earlier is lost.
        graphics.setClip(x, y, width, height);
        graphics.setColor(15000290);
        graphics.fillRect(x, y, width, height);
        game.levelImages[0].getWidth();
        game.levelImages[0].getHeight();
        int edgeWidth = game.levelImages[4].getWidth();
        int top = y;
        int bottom = y + height;
        // Edge tiles repeat while another whole tile fits, and a last tile anchored to the right
        // edge closes any gap. With width 70 and 16-pixel tiles, tiles go at 0, 16, 32 and 48, and
        // the closing tile covers 54 to 70.
        for (int edgeX = x; edgeX + edgeWidth < x + width; edgeX += edgeWidth) {
            graphics.drawImage(game.levelImages[4], edgeX, top, 20);
            graphics.drawImage(game.levelImages[5], edgeX, bottom, 36);
        }

        graphics.drawImage(game.levelImages[4], x + width, top, 24);
        graphics.drawImage(game.levelImages[5], x + width, bottom, 40);
        int edgeHeight = game.levelImages[6].getHeight();
        int left = x;
        int right = x + width;
        // Same rule down the left and right sides, with a last tile bottom-anchored at the lower
        // edge.
        for (int edgeY = y; edgeY + edgeHeight < y + height; edgeY += edgeHeight) {
            graphics.drawImage(game.levelImages[6], left, edgeY, 20);
            graphics.drawImage(game.levelImages[7], right, edgeY, 24);
        }

        graphics.drawImage(game.levelImages[6], left, y + height, 36);
        graphics.drawImage(game.levelImages[7], right, y + height, 40);
        // Corners are drawn last so they cover the ends of the edge runs.
        graphics.drawImage(game.levelImages[0], x, y, 20);
        graphics.drawImage(game.levelImages[1], x + width, y, 24);
        graphics.drawImage(game.levelImages[2], x, y + height, 36);
        graphics.drawImage(game.levelImages[3], x + width, y + height, 40);
        drawGlyphs(graphics, game.bannerFont, title, halfWidth, y + paddingY, -2, 17);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawLevelResult(Graphics graphics) {
        fillScreen(graphics, 11119017);
        int bannerHeight = game.bannerCharHeight + (paddingY << 1);
        int imageHeight = game.adImages[1].getHeight();
        int barHeight = game.levelImages[10].getHeight();
        // >> applies to the whole sum, so top is halfHeight minus half of the stack: the banner, a
        // 4 * paddingY gap, the image and its two bars.
        int top = halfHeight - (bannerHeight + (paddingY << 2) + imageHeight + (barHeight << 1) >> 1);
        drawBanner(graphics, top);
        drawIndicator(graphics, (byte) 1, top + bannerHeight + (paddingY << 2));
        // The prompt at 90% of the screen height shows only on frames where blink is set.
        if (blink) {
            drawGlyphs(graphics, game.fontImages, game.strings[40], halfWidth,
                    (screenHeight * 9) / 10, game.glyphSpacing, 33);
        }
    }

    private void drawSplash(Graphics graphics) {
        fillScreen(graphics, 2763306);
        graphics.drawImage(game.winImage, halfWidth, halfHeight, 3);
    }

    /**
     * Icon -1 draws nothing. Otherwise softkeyImages[5] is drawn as the frame in the bottom-left
     * or bottom-right corner, with softkeyImages[icon] centred on it. pointerPressed tests taps
     * against the same rectangle.
     */
    private void drawArrowHint(Graphics graphics, int icon, boolean left) {
        if (icon == -1) {
            return;
        }
        int height = game.softkeyImages[5].getHeight();
        int width = game.softkeyImages[5].getWidth();
        int x = 0 + (paddingX >> 1);
        int y = screenHeight - height - paddingY;
        if (!left) {
            x = screenWidth - width - (paddingX >> 1);
        }
        graphics.drawImage(game.softkeyImages[5], x, y, 20);
        graphics.drawImage(game.softkeyImages[icon], x + (width >> 1), y + (height >> 1), 3);
    }

    /**
     * Left and right hint icons for the current screen; -1 hides that side.
     */
    private void drawArrowHints(Graphics graphics, int leftIcon, int rightIcon) {
        drawArrowHint(graphics, leftIcon, true);
        drawArrowHint(graphics, rightIcon, false);
    }

    /**
     * Layer order: clear the screen, draw the board, then the three HUD panels and the gauge on
     * top, and the level preview last when overlayOn is set.
     */
    private void drawGameBoard(Graphics graphics) {
        fillScreen(graphics, 2763306);
        drawBoard(graphics);
        drawNamePanel(graphics);
        drawStatusPanel(graphics);
        drawLevelPanel(graphics);
        drawProgressBar(graphics);
        if (game.overlayOn) {
            drawBadge(graphics);
        }
    }

    /**
     * Pause options list without a footer image. It uses the same hint rule as drawMenu, keyed on
     * optionIndex.
     */
    private void drawOptions(Graphics graphics) {
        drawBackground(graphics);
        drawList(graphics, game.optionItems, game.optionIndex, game.strings[24]);
        if (game.optionIndex == 0) {
            if (!game.soundOn) {
                drawArrowHints(graphics, 1, 3);
                return;
            } else {
                drawArrowHints(graphics, 0, 3);
                return;
            }
        }
        if (game.optionIndex == 1 && !game.hasSavedGame) {
            drawArrowHints(graphics, 1, 3);
        } else {
            drawArrowHints(graphics, 0, 3);
        }
    }

    /**
     * Breakdown table of three rows followed by two total lines. Columns sit at 1/6 (icon), 1/3
     * (the X sign) and 2/3 (the = sign) of the width. Each count is centred between X and =, and
     * the points are right-aligned 5 pixels inside the right edge.
     */
    private void drawScoreSummary(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(15461395);
        // Row heights: the icon row uses environmentImages[20], the clock row uses clockHeight,
        // and the last is a text row.
        int[] rowHeights = {game.environmentImages[20].getHeight() + paddingY, clockHeight + (paddingY << 1),
                getLineHeight() + (paddingY << 1)};
        drawHeader(graphics, game.strings[41]);
        int width = (screenWidth * 4) / 5;
        int tableHeight = rowHeights[0] + rowHeights[1] + rowHeights[2] + (paddingY << 1);
        int x = halfWidth - (width >> 1);
        // Centres the table plus the two total lines on getContentY.
        int y = getContentY() - (tableHeight + (getLineHeight() << 1) + (paddingY << 1) >> 1);
        int totalsY = y + tableHeight + (paddingY << 1);
        int iconX = x + width / 6;
        int timesX = x + width / 3;
        int equalsX = x + width * 2 / 3;
        graphics.setColor(15461395);
        graphics.drawRect(x, y, width, tableHeight);
        int rowY = y + paddingY;
        for (byte row = 0; row < 3; row = (byte) (row + 1)) {
            int rowHeight = rowHeights[row];
            int textY = rowY + (rowHeight >> 1) - (getLineHeight() >> 1);
            String points;
            if (row == 0) {
                graphics.drawImage(game.environmentImages[20], iconX, rowY + (rowHeight >> 1), 3);
                drawGlyphs(graphics, game.fontImages, Integer.toString(game.placedCount),
                        equalsX + timesX >> 1, textY, game.glyphSpacing, 17);
                points = Integer.toString(game.targetPoints);
            } else if (row == 1) {
                drawDot(graphics, iconX - (clockWidth >> 1), rowY + paddingY);
                drawGlyphs(graphics, game.fontImages, Integer.toString(game.remainingSeconds),
                        equalsX + timesX >> 1, textY, game.glyphSpacing, 17);
                points = Integer.toString(game.timeBonus);
            } else {
                // The third row has no X: strings[44] is right-aligned before the = sign, and the
                // move penalty is shown as a negative number.
                drawGlyphs(graphics, game.fontImages, game.strings[44], equalsX - 10 - (paddingX >> 1),
                        textY, game.glyphSpacing, 24);
                points = new StringBuffer().append("-").append(Integer.toString(game.movePenalty)).toString();
            }
            drawGlyphs(graphics, game.fontImages, points, x + width - 5, textY, game.glyphSpacing, 24);
            if (row != 2) {
                drawGlyphs(graphics, game.fontImages, "X", timesX, textY,
                        game.glyphSpacing, 17);
            }
            drawGlyphs(graphics, game.fontImages, "=", equalsX, textY, game.glyphSpacing,
                    17);
            rowY += rowHeight;
        }

        drawGlyphs(graphics, game.fontImages, new StringBuffer().append(game.strings[42]).append(" = ")
                .append(game.totalScore).toString(), halfWidth,
                totalsY, game.glyphSpacing, 17);
        drawGlyphs(graphics, game.fontImages, new StringBuffer().append(game.strings[43]).append(" = ")
                .append(game.levelScore).toString(), halfWidth,
                totalsY + getLineHeight(), game.glyphSpacing, 17);
        drawArrowHints(graphics, 0, 1);
    }

    /**
     * Right-aligned to the screen edge, 2 pixels below the top-right HUD panel, so initHud must
     * have run.
     */
    private void drawBadge(Graphics graphics) {
        graphics.drawImage(game.levelPreview, screenWidth - 1, 2 + topPanelY + topPanelHeight, 24);
    }

    /**
     * The gauge fills from the bottom up by progressBarHeight pixels, so 35 fills the lower half
     * of the 70-pixel gauge. The hudImages[1] icon is bottom-centred at the base of the gauge.
     */
    private void drawProgressBar(Graphics graphics) {
        graphics.setColor(9901068);
        drawFrame(graphics, gaugeX - 2, gaugeY - 2, gaugeWidth + 3, gaugeHeight + 3);
        // The fill uses the colour drawFrame leaves set, which has the same value as the one set
        // before the frame.
        graphics.fillRect(gaugeX, (gaugeY + gaugeHeight) - game.progressBarHeight, gaugeWidth, game.progressBarHeight);
        graphics.drawImage(game.hudImages[1], gaugeX + (gaugeWidth >> 1), gaugeY + gaugeHeight, 33);
    }

    /**
     * Clock face of clockWidth by clockHeight: an outer filled ellipse, an inner one a pixel
     * smaller on each side, and two hands from the centre. One hand runs right to near the edge
     * and the other runs up to 2 pixels below the top.
     */
    private void drawDot(Graphics graphics, int x, int y) {
        graphics.setColor(9901068);
        graphics.fillArc(x, y, clockWidth, clockHeight, 0, 360);
        graphics.setColor(16711422);
        graphics.fillArc(x + 1, y + 1, clockWidth - 2, clockHeight - 2, 0, 360);
        graphics.setColor(2763306);
        graphics.drawLine(x + (clockWidth >> 1), y + (clockHeight >> 1), (x + clockWidth) - 2, y + (clockHeight >> 1));
        graphics.setColor(2763306);
        graphics.drawLine(x + (clockWidth >> 1), y + 2, x + (clockWidth >> 1), y + (clockHeight >> 1));
    }

    /**
     * Timer panel: a framed box, the clock face on the left, vertically centred, and
     * game.getTimeText() beside it after half a padding.
     */
    private void drawLevelPanel(Graphics graphics) {
        drawFrame(graphics, timerPanelX, timerPanelY, timerPanelWidth, timerPanelHeight);
        drawDot(graphics, timerPanelX + paddingX, timerPanelY + (timerPanelHeight >> 1) - (clockHeight >> 1));
        graphics.setColor(16711422);
        drawGlyphs(graphics, game.fontImages, game.getTimeText(), timerPanelX + paddingX + clockWidth + (paddingX >> 1),
                timerPanelY + (timerPanelHeight >> 1) - (getLineHeight() >> 1),
                game.glyphSpacing, 20);
    }

    /**
     * Lives panel: icon, X mark and livesText at the offsets initHud used to size the panel.
     */
    private void drawStatusPanel(Graphics graphics) {
        drawFrame(graphics, counterPanelX, counterPanelY, counterPanelWidth, counterPanelHeight);
        graphics.setColor(16711422);
        graphics.drawImage(game.hudImages[0], counterPanelX + paddingX, counterPanelY + paddingY, 20);
        drawGlyphs(graphics, game.fontImages, "X", counterPanelX + (paddingX << 1) + counterIconWidth,
                counterPanelY + (counterPanelHeight >> 1) - (getLineHeight() >> 1),
                game.glyphSpacing, 20);
        drawGlyphs(graphics, game.fontImages, game.livesText, counterPanelX + (paddingX << 2) + counterIconWidth,
                counterPanelY + (counterPanelHeight >> 1) - (getLineHeight() >> 1),
                game.glyphSpacing, 20);
    }

    /**
     * The label and the moves text are both placed at the panel's vertical middle, with different
     * anchors (33 and 17), in a panel two lines tall.
     */
    private void drawNamePanel(Graphics graphics) {
        drawFrame(graphics, topPanelX, topPanelY, topPanelWidth, topPanelHeight);
        graphics.setColor(16711422);
        drawGlyphs(graphics, game.fontImages, topPanelLabel, (topPanelX + (topPanelWidth >> 1)) + 1,
                topPanelY + (topPanelHeight >> 1), game.glyphSpacing, 33);
        drawGlyphs(graphics, game.fontImages, game.movesText, (topPanelX + (topPanelWidth >> 1)) + 1,
                topPanelY + (topPanelHeight >> 1), game.glyphSpacing, 17);
    }

    /**
     * Draws the player's part of the tile map, scrolled so the player stays centred, and writes
     * minimap markers as a side effect. The scroll is applied with graphics.translate and undone
     * at the end.
     */
    private void drawBoard(Graphics graphics) {
        int playerX = game.playerX;
        int playerY = game.playerY;
        // Cells one and two steps ahead in moveDirection; slide state 2 needs both to draw a push.
        int nextX = FireRescueGame.stepX(playerX, game.moveDirection);
        int nextY = FireRescueGame.stepY(playerY, game.moveDirection);
        int afterX = FireRescueGame.stepX(nextX, game.moveDirection);
        int afterY = FireRescueGame.stepY(nextY, game.moveDirection);
        int playerPx = game.boardOffsetX + playerX * tileWidth;
        int playerPy = game.boardOffsetY + playerY * tileHeight;
        int nextPx = game.boardOffsetX + nextX * tileWidth;
        int nextPy = game.boardOffsetY + nextY * tileHeight;
        int afterPx = game.boardOffsetX + afterX * tileWidth;
        int afterPy = game.boardOffsetY + afterY * tileHeight;
        // The focus is the player's pixel position including the slide in progress.
        int focusX = playerPx + game.slideOffsetX;
        int focusY = playerPy + game.slideOffsetY;
        int offsetX = 0;
        int offsetY = 0;
        // keep the player centred, clamped to the board edges
        if (game.needScrollX) {
            offsetX = game.viewCenterX - focusX;
            if (offsetX > focusX - game.viewCenterX) {
                offsetX = 0;
            } else if (playerPx + game.slideOffsetX + game.viewCenterX >= game.levelPixelWidth) {
                offsetX = game.visibleWidth - game.levelPixelWidth;
            }
        }
        if (game.needScrollY) {
            offsetY = game.viewCenterY - focusY;
            if (offsetY > focusY - game.viewCenterY) {
                offsetY = 0;
            } else if (playerPy + game.slideOffsetY + game.viewCenterY >= game.levelPixelHeight) {
                offsetY = game.visibleHeight - game.levelPixelHeight;
            }
        }
        if (game.panning) {
            int targetX = game.viewCenterX - (game.boardOffsetX + game.goalX * tileWidth);
            int targetY = game.viewCenterY - (game.boardOffsetY + game.goalY * tileHeight);
            offsetX += (targetX - playerPx) * game.panProgress / 15;
            offsetY += (targetY - playerPy) * game.panProgress / 15;
        }
        if (game.needScrollX) {
            // offsetX centres the focus. Near the left end, where the focus is left of
            // viewCenterX, the offset would be positive and is set to 0; near the right end it is
            // fixed at visibleWidth - levelPixelWidth. With viewCenterX 120 and focus 50: 70 >
            // -70, so the offset is 0.
            offsetX = game.viewCenterX - focusX;
            if (offsetX > focusX - game.viewCenterX) {
                offsetX = 0;
            } else if (playerPx + game.slideOffsetX + game.viewCenterX >= game.levelPixelWidth) {
                offsetX = game.visibleWidth - game.levelPixelWidth;
            }
        }
        if (game.needScrollY) {
            offsetY = game.viewCenterY - focusY;
            if (offsetY > focusY - game.viewCenterY) {
                offsetY = 0;
            } else if (playerPy + game.slideOffsetY + game.viewCenterY >= game.levelPixelHeight) {
                offsetY = game.visibleHeight - game.levelPixelHeight;
            }
        }
        if (game.panning) {
            int targetX = game.viewCenterX - (game.boardOffsetX + game.goalX * tileWidth);
            int targetY = game.viewCenterY - (game.boardOffsetY + game.goalY * tileHeight);
            // panProgress is taken out of 15: at 15 the offset equals targetX, so the goal tile
            // sits at the view centre.
            offsetX += (targetX - offsetX) * game.panProgress / 15;
            offsetY += (targetY - offsetY) * game.panProgress / 15;
        }
        // All board drawing below uses level coordinates; the translate is reversed before
        // returning.
        graphics.translate(offsetX, offsetY);
        drawnCellCount = 0;
        boolean movingDrawn = false;
        int startColumn = 0;
        int endColumn = game.levelWidth;
        int startRow = 0;
        int endRow = game.levelHeight;
        // While panning, the whole level is visited; otherwise only a window around the player.
        if (!game.panning) {
            if (game.needScrollX) {
                // The window is visibleCols plus three columns, one of them a margin before the
                // first visible column. Player column 10 with 10 visible columns gives columns 4
                // to 16; player column 2 gives -4, so the window slides right to 0..12.
                startColumn = game.playerX - (game.visibleCols >> 1) - 1;
                endColumn = startColumn + game.visibleCols + 3;
                if (startColumn < 0) {
                    endColumn -= startColumn;
                    startColumn = 0;
                }
                if (endColumn > game.levelWidth) {
                    startColumn -= endColumn - game.levelWidth;
                    endColumn = game.levelWidth;
                    if (startColumn < 0) {
                        startColumn = 0;
                    }
                }
            }
            if (game.needScrollY) {
                // Rows use the same window rule as the columns above.
                startRow = game.playerY - (game.visibleRows >> 1) - 1;
                endRow = startRow + game.visibleRows + 3;
                if (startRow < 0) {
                    endRow -= startRow;
                    startRow = 0;
                }
                if (endRow > game.levelHeight) {
                    startRow -= endRow - game.levelHeight;
                    endRow = game.levelHeight;
                    if (startRow < 0) {
                        startRow = 0;
                    }
                }
            }
        }
        for (int row = startRow; row < endRow; row++) {
            for (int column = startColumn; column < endColumn; column++) {
                // Counted before the empty-cell check, so empty cells also shift the animation
                // stagger.
                drawnCellCount++;
                int cellX = game.boardOffsetX + column * tileWidth;
                int cellY = game.boardOffsetY + row * tileHeight;
                int mapX = column * 3;
                int mapY = row * 3;
                // tiles is indexed [column][row]. A type 0 cell draws nothing, not even a minimap
                // marker.
                if (game.tiles[column][row] == 0) {
                    continue;
                }
                boolean visible = true;
                // Visibility is used only by the default case; cells taking part in a slide are
                // drawn regardless.
                if (cellX + offsetX < -tileWidth || cellX + offsetX > screenWidth) {
                    visible = false;
                }
                if (cellY + offsetY < -tileHeight || cellY + offsetY > screenHeight + tileHeight) {
                    visible = false;
                }
                // A marker is written for every non-empty cell in the window, whether or not it is
                // on screen.
                drawCellMarker(minimapGraphics, mapX, mapY, game.tiles[column][row]);
                switch (game.slideState) {
                    case 1:
                        // During a one-step slide, the player cell and the next cell are drawn
                        // together the first time either is reached. The order is both floors, the
                        // item code from floorCodeAfterLeave for the player's cell, the next
                        // cell's item, then the player at its slide offset. movingDrawn stops a
                        // second draw, and continue skips the normal draw for both cells.
                        if ((cellX == playerPx && cellY == playerPy) || (cellX == nextPx && cellY == nextPy)) {
                            if (!movingDrawn) {
                                drawCellImage(graphics, playerX, playerY, playerPx, playerPy);
                                drawCellImage(graphics, nextX, nextY, nextPx, nextPy);
                                drawCellItem(graphics, playerPx, playerPy, playerX, playerY, game.floorCodeAfterLeave(playerX, playerY));
                                drawCellItem(graphics, nextPx, nextPy, nextX, nextY, game.tiles[nextX][nextY]);
                                drawCellValue(graphics, playerPx + game.slideOffsetX, playerPy + game.slideOffsetY);
                                // A type 2 item on the next cell is drawn once more so it covers
                                // the sliding player.
                                if (game.tiles[nextX][nextY] == 2) {
                                    drawCellItem(graphics, nextPx, nextPy, nextX, nextY, game.tiles[nextX][nextY]);
                                }
                                movingDrawn = true;
                            }
                            continue;
                        }
                        break;

                    case 2:
                        // Slide state 2 handles three cells: the player, the next cell and the one
                        // after it. The player sprite is drawn at the slide offset plus slideStepX
                        // and slideStepY, and the next cell's sprite at the slide offset.
                        if ((cellX == playerPx && cellY == playerPy) || (cellX == nextPx && cellY == nextPy)
                                || (cellX == afterPx && cellY == afterPy)) {
                            if (!movingDrawn) {
                                drawCellImage(graphics, playerX, playerY, playerPx, playerPy);
                                drawCellImage(graphics, nextX, nextY, nextPx, nextPy);
                                drawCellImage(graphics, afterX, afterY, afterPx, afterPy);
                                drawCellItem(graphics, playerPx, playerPy, playerX, playerY, game.floorCodeAfterLeave(playerX, playerY));
                                drawCellItem(graphics, nextPx, nextPy, nextX, nextY, game.floorCodeFor(nextX, nextY));
                                drawCellItem(graphics, nextPx, nextPy, nextX, nextY, game.floorCodeFor(nextX, nextY));
                                drawCellItem(graphics, afterPx, afterPy, afterX, afterY, game.tiles[afterX][afterY]);
                                byte pushX = game.slideStepX;
                                byte pushY = game.slideStepY;
                                // The two moving sprites are drawn in the opposite order when
                                // moveDirection is 0, which changes which one overlaps the other.
                                if (game.moveDirection == 0) {
                                    drawCellLeftArrow(graphics, nextPx + game.slideOffsetX, nextPy + game.slideOffsetY);
                                    drawCellValue(graphics, playerPx + game.slideOffsetX + pushX, playerPy + game.slideOffsetY + pushY);
                                } else {
                                    drawCellValue(graphics, playerPx + game.slideOffsetX + pushX, playerPy + game.slideOffsetY + pushY);
                                    drawCellLeftArrow(graphics, nextPx + game.slideOffsetX, nextPy + game.slideOffsetY);
                                }
                                if (game.tiles[nextX][nextY] == 2) {
                                    drawCellItem(graphics, nextPx, nextPy, nextX, nextY, game.floorCodeFor(nextX, nextY));
                                }
                                if (game.tiles[afterX][afterY] == 2) {
                                    drawCellItem(graphics, afterPx, afterPy, afterX, afterY, game.tiles[afterX][afterY]);
                                }
                                movingDrawn = true;
                            }
                            continue;
                        }
                        break;

                    default:
                        // Outside a slide, cells more than a tile off screen are skipped.
                        if (!visible) {
                            continue;
                        }
                        break;
                }
                drawCellImage(graphics, column, row, cellX, cellY);
                drawCellItem(graphics, cellX, cellY, column, row, game.tiles[column][row]);
            }
        }

        graphics.translate(-offsetX, -offsetY);
    }

    /**
     * Draws one 3x3 minimap cell: type 1 leaves the background, types 3 and 4 draw a 2x2 dot,
     * types 5 and 6 a full square with a dot, and the two door types draw nothing while
     * levelComplete is set.
     */
    public final void drawCellMarker(Graphics graphics, int x, int y, byte type) {
        // Each marker first clears its 3x3 cell so an old marker never shows through.
        graphics.setColor(2763306);
        graphics.fillRect(x, y, 3, 3);
        switch (type) {
            case 1:
                return;

            case 2:
                graphics.setColor(9901068);
                break;

            case 3:
                graphics.setColor(5307391);
                fillSmallMarker(graphics, x, y);
                fillSmallMarker(graphics, x, y);
                return;

            case 4:
                graphics.setColor(15461395);
                fillSmallMarker(graphics, x, y);
                return;

            case 5:
                graphics.setColor(9901068);
                fillMarker(graphics, x, y);
                graphics.setColor(5307391);
                fillSmallMarker(graphics, x, y);
                return;

            case 6:
                graphics.setColor(9901068);
                fillMarker(graphics, x, y);
                graphics.setColor(15461395);
                fillSmallMarker(graphics, x, y);
                return;

            case 7:
            case 8:
                if (game.levelComplete) {
                    return;
                }
                graphics.setColor(1228334);
                break;

            default:
                graphics.setColor(15495187);
                break;
        }
        // Reached by type 2, by types 7 and 8 while levelComplete is false, and by unlisted types,
        // all of which fill the whole cell.
        fillMarker(graphics, x, y);
    }

    /**
     * Picks the floor image by levelType. Level type 2 is a checkerboard: cells (0,0) and (1,1)
     * use environmentImages[2], and (1,0) and (0,1) use [3]. Any other levelType draws no floor.
     */
    private void drawCellImage(Graphics graphics, int column, int row, int x, int y) {
        Image image = null;

        switch (game.levelType) {
            case 0:
                image = game.environmentImages[0];
                break;

            case 1:
                image = game.environmentImages[1];
                break;

            case 2:
                if (column % 2 == row % 2) {
                    image = game.environmentImages[2];
                } else if (column % 2 != row % 2) {
                    image = game.environmentImages[3];
                }
                break;

            default:
                return;
        }
        graphics.drawImage(image, x, y, 20);
    }

    /**
     * Draws the object for a tile code at the cell whose top-left is (x, y); most sprites are
     * anchored bottom-centre at (x + tileWidth / 2, y + tileHeight). The clip is saved first so
     * the door cases can narrow it and then restore it.
     */
    private void drawCellItem(Graphics graphics, int x, int y, int column, int row, byte type) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        switch (type) {
            case 0:
                return;

            case 1:
                return;

            case 2:
                drawCellCounter(graphics, x, y);
                return;

            case 3:
                drawCellLeftArrow(graphics, x, y);
                return;

            case 4:
                drawCellValue(graphics, x, y);
                return;

            case 5:
                // Type 5 on the moving cell shows the moving tile sprite and, while it runs, the
                // animation from set 2, row 1.
                if (game.isMovingAt(column, row)) {
                    drawCell(graphics, 1, game.movingTileFlag, game.movingTileFrame, x + (tileWidth >> 1),
                            y + tileHeight + spriteOffsetY);
                    // An animTicks equal to the animation length means the spark has finished, and
                    // it is no longer drawn.
                    if (game.animTicks != game.animationFrames[2][1].length) {
                        drawCell(graphics, 2, 1, game.animTicks, x + (tileWidth >> 1),
                                y + tileHeight + spriteOffsetY);
                    }
                    return;
                }
                drawCellLeftArrow(graphics, x, y);
                drawCellCounter(graphics, x, y);
                return;

            case 6:
                drawCellValue(graphics, x, y);
                // animIndex 12 replaces the second sprite with that same animation.
                if (game.animIndex == 12) {
                    if (game.animTicks != game.animationFrames[2][1].length) {
                        drawCell(graphics, 2, 1, game.animTicks, x + (tileWidth >> 1),
                                y + tileHeight + spriteOffsetY);
                    }
                    return;
                }
                drawCellCounter(graphics, x, y);
                return;

            case 7: {
                // Clips to the door's column, four tiles tall and starting one tile width above
                // the cell, so the sliding leaf is cut off once it leaves its cell.
                graphics.setClip(x, y - tileWidth, tileWidth, tileHeight << 2);
                int doorX = x;
                if (game.doorAnimation > 0) {
                    // The leaf shifts by tileWidth * (20 - doorAnimation) / 20: with 22-pixel
                    // tiles, doorAnimation 10 moves it 11 pixels left, and at 0 the shift is
                    // skipped. Type 8 mirrors this to the right.
                    doorX -= tileWidth * (20 - game.doorAnimation) / 20;
                }
                if (!game.levelComplete) {
                    graphics.drawImage(game.environmentImages[4], doorX + (tileWidth >> 1), y + tileHeight, 33);
                }
                // The frame image is drawn after the clip is restored, so it is never cut off.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.drawImage(game.environmentImages[21], x, y + tileHeight, 33);
                return;
            }

            case 8: {
                graphics.setClip(x, y - tileWidth, tileWidth, tileHeight << 2);
                int doorX = x;
                if (game.doorAnimation > 0) {
                    doorX += tileWidth * (20 - game.doorAnimation) / 20;
                }
                if (!game.levelComplete) {
                    graphics.drawImage(game.environmentImages[5], doorX + (tileWidth >> 1), y + tileHeight, 33);
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.drawImage(game.environmentImages[22], x + tileWidth, y + tileHeight, 33);
                return;
            }

            case 23:
                drawCellRightArrow(graphics, x, y);
                return;

            case 24:
                drawCellRightArrow(graphics, x, y);
                drawCellLeftArrow(graphics, x, y);
                return;

            case 25:
                drawCellRightArrow(graphics, x, y);
                drawCellValue(graphics, x, y);
                return;

            default:
                // The remaining codes map to environmentImages[type - 3]: type 9 uses index 6 and
                // type 20 uses index 17.
                graphics.drawImage(game.environmentImages[6 + type - 9], x + (tileWidth >> 1), y + tileHeight, 33);
                break;
        }
    }

    private void drawCellLeftArrow(Graphics graphics, int x, int y) {
        // Animation set 1, row 0, frame 0, bottom-centred on the cell.
        drawCell(graphics, 1, 0, 0, x + (tileWidth >> 1), y + tileHeight + spriteOffsetY);
    }

    private void drawCellRightArrow(Graphics graphics, int x, int y) {
        // Animation set 1, row 1, held on its last frame.
        drawCell(graphics, 1, 1, game.animationFrames[1][1].length - 1, x + (tileWidth >> 1),
                y + tileHeight + spriteOffsetY);
    }

    private void drawCellValue(Graphics graphics, int x, int y) {
        // Uses the shared animIndex and animFrame with playerOffsetY, so every cell drawn this way
        // shows the same frame.
        drawCell(graphics, 0, game.animIndex, game.animFrame, x + (tileWidth >> 1), y + tileHeight + playerOffsetY, false);
    }

    private void drawCellCounter(Graphics graphics, int x, int y) {
        int frame = game.allFilledFrame;
        // stagger the animation per cell so neighbouring cells do not flicker in sync
        if (game.allFilledFlag == 0) {
            // drawnCellCount is a byte and wraps to negative after 127, so the remainder can be
            // negative; Math.abs brings it back into range. allFilledFrame 2, count -5 and 4 frames
            // give (-3) % 4 = -3, shown as frame 3.
            frame = Math.abs((game.allFilledFrame + drawnCellCount) % game.animationFrames[2][game.allFilledFlag].length);
        }
        // With allFilledFlag 1, every cell uses the shared frame, and nothing is drawn once that
        // frame equals the animation length.
        if (game.allFilledFlag != 1 || frame != game.animationFrames[2][game.allFilledFlag].length) {
            drawCell(graphics, 2, game.allFilledFlag, frame, x + (tileWidth >> 1), y + tileHeight + spriteOffsetY);
        }
    }

    /**
     * visibleItems is set from the box height once per listNeedsLayout: a 109-pixel area with
     * 10-pixel lines holds 10. Lines are drawn from scrollIndex, one fontHeight apart, stopping at
     * the end of the array.
     */
    private void drawItemList(Graphics graphics, Image[] font, String[] lines, int x, int y, int width, int height, boolean alignLeft) {
        if (game.listNeedsLayout) {
            game.visibleItems = height / getLineHeight();
            game.listNeedsLayout = false;
        }
        graphics.setColor(16711422);
        for (int index = game.scrollIndex; index < Math.min(game.scrollIndex + game.visibleItems,
                lines.length); index++) {
            if (alignLeft) {
                drawGlyphs(graphics, font, lines[index], x + (paddingX >> 1),
                        y + (index - game.scrollIndex) * game.fontHeight, game.glyphSpacing, 20);
            } else {
                // Centred lines sit 3 pixels left of the centre.
                drawGlyphs(graphics, font, lines[index], x + (width >> 1) - 3,
                        y + (index - game.scrollIndex) * game.fontHeight, game.glyphSpacing, 17);
            }
        }

    }

    /**
     * Scroll bar: a dark track with two outlines, then a thumb whose top moves (height - 4) *
     * position / total pixels down and whose height is 4 + (height - 4) / total. With height 109,
     * total 3 and position 2, the top offset is 70 and the thumb is 39 pixels tall.
     */
    private static void drawProgress(Graphics graphics, int x, int y, int width, int height, int position, int total) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16448250);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(11184810);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(192, 192, 192);
        graphics.fillRect(x + 1, y + 1 + (height - 4) * position / total, width - 1, 4 + (height - 4) / total);
    }

    /**
     * Makes drawListItems and drawMessage recompute their cached geometry on the next draw;
     * otherwise new items, titles or text reuse the old sizes. It also stops pointerPressed from
     * testing list rows until a list is drawn again.
     */
    public final void invalidateLayout() {
        menuNeedsLayout = true;
        messageNeedsLayout = true;
    }

    private void drawList(Graphics graphics, String[] items, int selected, String title) {
        drawListItems(graphics, items, selected, title, false);
    }

    /**
     * Layout runs only while menuNeedsLayout is set, so showFooter, the title and items.length
     * from that call stay in effect until invalidateLayout. The items themselves are drawn from
     * the passed array on every call.
     */
    private void drawListItems(Graphics graphics, String[] items, int selected, String title, boolean showFooter) {
        if (menuNeedsLayout) {
            listItemHeight = (byte) (getLineHeight() + 4);
            showListHeader = true;
            this.showListFooter = showFooter;
            if (title == null || title.trim().equals("")) {
                showListHeader = false;
            }
            listItemGap = 5;
            textWidth(title.toUpperCase());
            listWidth = (short) ((screenWidth * 4) / 5);
            // Each item takes its height plus a 5-pixel gap: 4 items with 10-pixel text take (14 +
            // 5) * 4 = 76 pixels. The block is centred on getContentY and lifted by half the
            // footer image height when the footer shows.
            listHeight = (short) ((listItemHeight + listItemGap) * items.length);
            listX = (short) (halfWidth - (listWidth >> 1));
            listY = (short) (getContentY() - (listHeight >> 1));
            if (this.showListFooter) {
                listY -= game.adImages[0].getHeight() >> 1;
            }
            listItemCount = (byte) items.length;
            menuNeedsLayout = false;
        }
        short x = listX;
        int y = listY;
        int numberWidth = textWidth("0") + (paddingX << 1);
        if (showListHeader) {
            drawHeader(graphics, title);
        }
        for (int index = 0; index < items.length; index++) {
            int color = 2763306;
            if (selected == index) {
                color = 15539236;
            }
            // Two items get a separate fill colour: the fourth pause option when livesLeft is 0,
            // and the third setting when the network task has no user token.
            if (index == 3 && game.screenState == 15 && game.subScreen == 1 && game.livesLeft == 0) {
                color = 11250603;
            }
            if (index == 2 && game.screenState == 3 && !game.networkTask.hasUserToken()) {
                color = 11250603;
            }
            graphics.setColor(color);
            graphics.fillRect(x, y, listWidth, listItemHeight);
            graphics.setColor(2763306);
            graphics.drawRect(x, y, listWidth, listItemHeight);
            drawInsetBorder(graphics, x, y, listWidth, listItemHeight);
            graphics.setColor(15461395);
            graphics.drawLine(x + numberWidth, y, x + numberWidth, (y + listItemHeight) - 1);
            // Item numbers start at 1 and are centred in the narrow column left of the divider.
            drawGlyphs(graphics, game.fontImages, Integer.toString(index + 1), x + (numberWidth >> 1),
                    y + 2, game.glyphSpacing, 17);
            graphics.setColor(2763306);
            drawGlyphs(graphics, game.fontImages, items[index], x + numberWidth + paddingX,
                    y + 2, game.glyphSpacing, 20);
            y = y + listItemHeight + listItemGap;
        }

        // The footer image starts two gaps below the last item.
        int footerY = y + (listItemGap << 1);
        if (this.showListFooter) {
            drawIndicator(graphics, (byte) 0, footerY);
        }
    }

    private void drawMessage(Graphics graphics, String text) {
        // The size comes from the text passed on the first call after invalidation; later calls
        // with other text reuse that size.
        if (messageNeedsLayout) {
            messageWidth = (short) (screenWidth * 85 / 100);
            Image image = null;

            try {
                image = Image.createImage(screenWidth, screenHeight);
            } catch (Exception exception) {
            }
            // lay the text out off screen once to learn how many lines it needs
            drawWrappedText(image.getGraphics(), game.fontImages, text, 0, 5, 5, messageWidth - 10, screenHeight,
                    game.glyphSpacing, 0, 20);
            // Box height is the wrapped line count plus two lines of margin, so 3 lines of 10
            // pixels give 50.
            messageHeight = (short) ((game.textLineCount + 2) * getLineHeight());
            messageX = (short) (halfWidth - (messageWidth >> 1));
            messageY = (short) (halfHeight - (messageHeight >> 1));
            messageNeedsLayout = false;
        }
        drawFrame(graphics, messageX, messageY, messageWidth, messageHeight);
        graphics.setColor(2763306);
        drawWrappedText(graphics, game.fontImages, text, 0, messageX + 5, messageY + 5,
                messageWidth - 10, messageHeight - 10, game.glyphSpacing, 0, 17);
    }

    /**
     * Full-screen message: background, centred framed text, and hint icons 0 and 1.
     */
    private void drawScreenMessage(Graphics graphics, String s) {
        drawBackground(graphics);
        drawMessage(graphics, s);
        drawArrowHints(graphics, 0, 1);
    }

    /**
     * Greedy word wrap using textWidth: each word is appended with a trailing space until the next
     * word would reach maxWidth, and then a new line starts. Every line keeps its trailing space,
     * and an empty word list gives an empty array.
     */
    public final String[] wrapText(Image[] font, String text, int maxWidth) {
        font[0].getWidth();
        font[0].getHeight();
        Vector words = splitWords(text);
        Vector lines = new Vector();
        String line = "";
        int lineWidth = 0;
        for (int index = 0; index < words.size(); index++) {
            boolean last = index == words.size() - 1;
            String word = (String) words.elementAt(index);
            int wordWidth = textWidth(word);
            // The test leaves out the space after the word: with maxWidth 100, a line at 70 pixels
            // takes a 29-pixel word but not a 30-pixel one.
            boolean breakLine = lineWidth + wordWidth >= maxWidth;
            // A word starting with a newline closes the current line. Because breakLine is then
            // true, it also adds a line holding one space before starting a new line with the
            // word, which leaves a blank line in the output.
            if (word.startsWith("\n")) {
                breakLine = true;
                word = word.substring(1, word.length());
                lines.addElement(line);
                line = " ";
            }
            if (!breakLine) {
                line = new StringBuffer().append(line).append(word).append(" ").toString();
                lineWidth += wordWidth + textWidth(" ");
                // The last word is flushed here, since no later word would add the line.
                if (last) {
                    lines.addElement(line);
                }
            } else {
                lines.addElement(line);
                line = new StringBuffer().append("").append(word).append(" ").toString();
                lineWidth = 0 + wordWidth + textWidth(" ");
                if (last) {
                    lines.addElement(line);
                }
            }
        }

        String[] result = new String[lines.size()];
        for (int index = 0; index < result.length; index++) {
            result[index] = lines.elementAt(index).toString();
        }

        return result;
    }

    /**
     * Black bar as wide as the text and one line tall, centred on the top edge; each paint uses up
     * one frame.
     */
    private void drawToast(Graphics graphics) {
        if (toastFrames > 0) {
            int width = textWidth(toastText);
            graphics.setColor(0);
            graphics.fillRect(halfWidth - (width >> 1), 0, width, getLineHeight());
            graphics.setColor(16777215);
            drawGlyphs(graphics, game.fontImages, toastText, halfWidth, 0, game.glyphSpacing, 17);
            toastFrames--;
        }
    }

    /**
     * When the canvas is hidden during board play (state 15, subScreen 0), the option list is
     * rebuilt with its first entry selected, and changeScreen is called with 1.
     */
    public final void hideNotify() {
        if (game.screenState == 15 && game.subScreen == 0) {
            game.buildOptionItems();
            game.optionIndex = 0;
            game.changeScreen((byte) 1);
        }
    }

    public final void showNotify() {
    }

    /**
     * Outside board play, a repeat of the four direction keys is passed to keyPressed, so a held
     * key keeps stepping through lists; other keys are ignored.
     */
    public final void keyRepeated(int keyCode) {
        keyHeld = false;
        if (game.subScreen == 0 && game.screenState == 15) {
            // In gameplay each repeat of the '2', '4', '6' and '8' number keys moves the player
            // again, using the same direction codes as the touch zones.
            if (keyCode == KEY_NUM2 || keyCode == GameView.upKey) {
                game.queueMove((byte) 0);
            } else if (keyCode == KEY_NUM4 || keyCode == GameView.leftKey) {
                game.queueMove((byte) 2);
            } else if (keyCode == KEY_NUM6 || keyCode == GameView.rightKey) {
                game.queueMove((byte) 3);
            } else if (keyCode == KEY_NUM8 || keyCode == GameView.downKey) {
                game.queueMove((byte) 1);
            }
            repeatMoving = true;
            return;
        }
        if (keyCode == KEY_NUM2 || keyCode == GameView.upKey) {
            keyPressed(keyCode);
        } else if (keyCode == KEY_NUM4 || keyCode == GameView.leftKey) {
            keyPressed(keyCode);
        } else if (keyCode == KEY_NUM6 || keyCode == GameView.rightKey) {
            keyPressed(keyCode);
        } else if (keyCode == KEY_NUM8 || keyCode == GameView.downKey) {
            keyPressed(keyCode);
        }
    }

    /**
     * Both movement flags clear on any key release, after the base class handles it.
     */
    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        keyHeld = false;
        repeatMoving = false;
    }

    /**
     * Ends a touch move and clears any key that pointerPressed set.
     */
    public final void pointerReleased(int x, int y) {
        pointerMoving = false;
        game.pressedKey = 0;
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Turns a tap into input by setting pressedKey, queueing a move or changing a list index. The
     * tests run in order, and later tests still run unless an earlier one returned.
     */
    public final void pointerPressed(int x, int y) {
        int hintHeight = game.softkeyImages[5].getHeight();
        int hintWidth = game.softkeyImages[5].getWidth();
        if (y > screenHeight - softKeyTouchHeight) {
            if (x < softKeyTouchWidth) {
                game.pressedKey = GameView.leftSoftKey;
                return;
            }
            if (x > screenWidth - softKeyTouchWidth) {
                game.pressedKey = GameView.rightSoftKey;
                return;
            }
        }
        // Taps on the hint images in the bottom corners act as the soft keys; half of paddingX
        // matches the inset used by drawArrowHint.
        if (y - paddingY > screenHeight - hintHeight) {
            if (x + (paddingX >> 1) < hintWidth) {
                game.pressedKey = GameView.leftSoftKey;
                return;
            }
            if (x - (paddingX >> 1) > screenWidth - hintWidth) {
                game.pressedKey = GameView.rightSoftKey;
                return;
            }
        }
        // the screen diagonals split it into four direction zones
        boolean aboveDiagonal = false;
        boolean aboveAntiDiagonal = false;
        int diagonalY = (x * screenHeight) / screenWidth;
        if (y < diagonalY) {
            aboveDiagonal = true;
        }
        if (y < -diagonalY + screenHeight) {
            aboveAntiDiagonal = true;
        }
        int direction = -1;
        // Above both diagonals is the top zone (0), below both the bottom (1), above only the main
        // one the right (3), above only the other the left (2). On 240x320, a tap at (200, 160)
        // gives 266 and 54, so it maps to 3. These codes match the ones keyRepeated passes to
        // queueMove.
        if (aboveDiagonal && aboveAntiDiagonal) {
            direction = 0;
        }
        if (!aboveDiagonal && !aboveAntiDiagonal) {
            direction = 1;
        }
        if (aboveDiagonal && !aboveAntiDiagonal) {
            direction = 3;
        }
        if (!aboveDiagonal && aboveAntiDiagonal) {
            direction = 2;
        }
        if (game.screenState == 15 && game.subScreen == 0) {
            // The two 30x30 top corners are buttons during board play. The top-left one clears
            // levelComplete if it is set, or otherwise calls startCountdown; the top-right one
            // sets roundState to 1. Any other tap queues a move toward its zone.
            if (x < 30 && y < 30) {
                if (game.levelComplete) {
                    game.levelComplete = false;
                } else {
                    game.startCountdown();
                }
                return;
            }
            if (x > screenWidth - 30 && y < 30) {
                game.roundState = 1;
            } else if (direction != -1) {
                game.queueMove((byte) direction);
                pointerMoving = true;
            }
        }
        // Row tests use the cached list geometry, so they match the last list drawn; a tap counts
        // only strictly inside a row's bounds.
        if (!menuNeedsLayout) {
            for (int index = 0; index < listItemCount; index++) {
                int itemY = listY + (listItemHeight + listItemGap) * index;
                if (y > itemY && y < itemY + listItemHeight && x > listX && x < listX + listWidth) {
                    // Tapping a row selects the item and presses the left soft key, and only for
                    // the pause options, settings and help lists.
                    if (game.screenState == 15 && game.subScreen == 1) {
                        game.optionIndex = index;
                        game.pressedKey = GameView.leftSoftKey;
                    }
                    if (game.screenState == 3) {
                        game.settingIndex = index;
                        game.pressedKey = GameView.leftSoftKey;
                    }
                    if (game.screenState == 24) {
                        game.helpIndex = index;
                        game.pressedKey = GameView.leftSoftKey;
                    }
                }
            }

        }
        // The arrow hit boxes reuse the bubble fields set by drawSpeechBubble, so they are only
        // correct after that screen has rendered once.
        if (game.screenState == 2) {
            int arrowHeight = game.splashImages[1].getHeight();
            int arrowWidth = game.splashImages[1].getWidth();
            if (y > bubbleY + (bubbleHeight >> 1) - (arrowHeight >> 1) && y < bubbleY + (bubbleHeight >> 1) + (arrowHeight >> 1)) {
                if (x > (bubbleX - (paddingX >> 1)) - arrowWidth && x < bubbleX - (paddingX >> 1)) {
                    game.pressedKey = KEY_NUM4;
                } else if (x > (bubbleX + bubbleWidth + (paddingX >> 1)) && x < bubbleX + bubbleWidth + (paddingX >> 1) + arrowWidth) {
                    game.pressedKey = KEY_NUM6;
                }
            }
        }
    }

    /**
     * Moves x and y by the anchor bits, then draws with the top-left anchor 20. Bit 0x20 moves y
     * up by the glyph height, bit 2 by half of it; bit 1 moves x left by half the text width, bit
     * 8 by the full width. Anchor 33 with a 34-pixel text shifts x by 17 and y by one glyph
     * height.
     */
    public final void drawText(Graphics graphics, String s, int x, int y, int anchor) {
        int height = game.fontImages[0].getHeight();
        if ((anchor & 0x20) == 32) {
            y -= height;
        }
        if ((anchor & 1) == 1) {
            x -= textWidth(s) >> 1;
        }
        if ((anchor & 8) == 8) {
            x -= textWidth(s);
        }
        if ((anchor & 2) == 2) {
            y -= height >> 1;
        }
        // The clip is opened to the full canvas before and after drawing, so any clip the caller
        // set is lost.
        graphics.setClip(0, 0, getWidth(), getHeight());
        drawGlyphs(graphics, game.fontImages, s, x, y, game.glyphSpacing, 20);
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * True while a held key, a key repeat or a touch is driving movement.
     */
    public final boolean isInputActive() {
        return keyHeld || repeatMoving || pointerMoving;
    }
}
