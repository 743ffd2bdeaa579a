/*
 * Runs a cell-based pushing puzzle on a MIDP canvas. The player walks a tile grid and pushes
 * objects (codes 3, 5 and 24) onto target cells while a clock runs and a gauge rises whenever the
 * player stands on a target. The constructor loads assets and the settings record. update advances
 * the splash screens and, on screen 15, the play loop. readKeys routes keys by screenState and,
 * inside the game screen, by subScreen. Moves flow through queueMove, tryMove, startMove and
 * updateSlide, which changes the grid one cell at a time and records the last step for applySlide.
 * Levels, the mid-level save, settings and ads live in RMS stores, and each reader must keep the
 * byte order of its writer. Network requests run the ServerRequest on a new thread, and
 * updateNetwork routes each parsed reply by networkOp.
 */
package unnamed;

import com.anino.framework.GameModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps all game state in fields and implements the framework hooks update, readKeys, enterScreen
 * and changeScreen. screenState picks the top-level screen, and subScreen picks the panel shown
 * inside game screen 15. Most fields are public, and the view is built with a reference to this
 * model.
 */
public final class FireRescueGame extends GameModel
{

    /**
     * The view object, also installed as the framework canvas in the constructor. Tile size,
     * dialog sizes, text wrapping and the input flags used by movement are read from it.
     */
    public GameView2 camera;
    public Image[] environmentImages;
    public Image[] hudImages;
    public Image[] playerImages;
    public Image[] barrelImages;
    public Image[] fireImages;

    public Image[] levelImages;

    /**
     * Two slots: index 0 for the main-menu ad and 1 for the in-game ad. loadAd fills them on the
     * logo screen.
     */
    public Image[] adImages;
    public Image[] softkeyImages;
    public Image[] splashImages;

    // Tutorial page to show; 4 shows the controls page
    public byte pendingScreen = -1;
    /**
     * Third header byte of a level record. It is loaded with width and height and written into
     * mid-level saves.
     */
    public byte levelType;
    /**
     * Grid indexed [x][y]. Code 1 is floor, 2 a target and 23 a further walkable cell. Codes 3, 5
     * and 24 are a pushable on floor, target and 23. Codes 4, 6 and 25 are the player on those
     * same three. Codes 7 and 8 become enterable once levelComplete is set.
     */
    public byte tiles[][];
    /**
     * Per-cell marks that travel with a pushable. A 1 means that pushable has already earned the
     * time bonus, so taking it off a target and putting it back does not pay again.
     */
    public byte tileFlags[][];
    /**
     * Name recorded with the installed level pack and kept in the settings record.
     */
    public String saveOwner;
    /**
     * Number of levels in the stored pack. updateLevelComplete compares it with currentLevel to
     * tell that the last level was just cleared.
     */
    public int levelCount;
    /**
     * Second and third pack header bytes, read when a pack is copied into the level store.
     */
    public int packHeaderB;
    public int packHeaderC;

    public int levelWidth;
    public int levelHeight;
    /**
     * Player cell. Loading finds it as the cell holding code 4 and leaves it at 0,0 if no cell
     * does.
     */
    public int playerX, playerY;
    /**
     * Cell of the last 7 or 8 met in a row-by-row scan of the grid.
     */
    public int goalX, goalY;
    /**
     * Number of pushables (codes 3 and 5) counted when the grid is loaded. Once placedCount equals
     * it, updatePlaying starts the countdown.
     */
    public int targetCount;
    /**
     * Pushables currently on targets. updateSlide and applySlide raise and lower it as code 5
     * appears and disappears.
     */
    public int placedCount;
    public int livesLeft;
    public int movesUsed;
    /**
     * Gauge from 0 to 100. It rises while the player stands on a target and falls otherwise;
     * reaching 100 sets roundState 2.
     */
    public int progressPercent;
    public int progressCounter;
    /**
     * Set when the countdown's door phase ends. From then on, cells 7 and 8 count as walkable, and
     * stepping onto one sets roundState 1.
     */
    public boolean levelComplete;
    public boolean onTargetTile;
    /**
     * Toggled by the '5' key during play.
     */
    public boolean overlayOn;
    /**
     * Last direction asked for (0 up, 1 down, 2 left, 3 right). It starts at 1 and picks the idle,
     * walk and push animation rows.
     */
    public byte facing;
    /**
     * Time the logo screen began; update leaves that screen once 2000 ms have passed since this
     * value.
     */
    public long lastTickTime;
    /**
     * Set on entering a screen, and by text-entry keys while nameFieldActive is false.
     */
    public long lastKeyTime;

    /**
     * Height of one glyph, and width of one of the 16 glyph columns in the main font strip.
     */
    public int fontHeight;
    public int fontCharWidth;
    /**
     * Same two measurements for the banner font loaded from the level folder.
     */
    public int bannerCharHeight;
    public int bannerCharWidth;
    public int glyphSpacing;

    /**
     * Request object handed to every new network thread. It carries the URL, the parsed status
     * code and items, the user token and any downloaded bytes.
     */
    public ServerRequest networkTask;
    public Thread networkThread;
    /**
     * While true, readKeys ignores every key except back, which cancels the request.
     */
    public boolean waitingForNetwork;
    /**
     * Text shown on status screen 25.
     */
    public String statusMessage;
    /**
     * Five high-score rows: the name, and [score, level] in descending score order.
     */
    public String[] highScoreNames;
    public int[][] highScoreValues;
    /**
     * Number of lines treated as one page. Scrolling stops once the last line is in view.
     */
    public int visibleItems;
    public boolean listNeedsLayout;
    /**
     * Reused buffer. formatTime rewrites it in place, so getTimeText builds only the returned
     * String.
     */
    public StringBuffer timeText;
    /**
     * Zero-based level index; level k sits in record k + 1 of wr_Levels. changeScreen(3) adds one
     * each time a level is cleared.
     */
    public byte currentLevel;
    /**
     * Minimap image with three pixels per cell, built by buildPreview.
     */
    public Image levelPreview;
    /**
     * Image for the final win panel. changeScreen(7) loads it after the level images are released.
     */
    public Image winImage;

    public String[] creditsLines;
    /**
     * While true, updateLevelSelect ignores keys. It is set during construction and while the game
     * screen loads its images.
     */
    public boolean inputSuppressed;

    /**
     * Pixels the slide offset moves each tick, read from global.gdt.
     */
    private byte moveSpeed;
    /**
     * Ticks between gauge changes. The counter must exceed it, so a value of 10 changes the gauge
     * every 11th tick.
     */
    private int progressInterval;
    /**
     * Amount the gauge rises per interval on a target. Off a target it falls by half of this,
     * shifted right, so 5 gives 2.
     */
    private int progressStep;
    public int timeLimit;
    /**
     * Lives a new game starts with, read from global.gdt.
     */
    public int startLives;

    /**
     * Six images loaded from the level folder; the first one is measured for the banner glyph
     * sizes.
     */
    public Image[] bannerFont;

    /**
     * True while a pushable that has just landed on a target plays its landing animation.
     * queueMove and updateGameplay ignore input until clearMovingTile resets it.
     */
    public boolean hasMovingTile;
    /**
     * Cell of that landed pushable.
     */
    public int pendingX;
    public int pendingY;
    /**
     * One flag per tutorial page 0 to 3, kept in the settings record.
     */
    public byte[] tutorialShown;
    /**
     * 0 idle, 1 walking, 2 pushing. startMove begins a step only from 0.
     */
    public byte slideState;
    public byte moveDirection;  // 0 = up, 1 = down, 2 = left, 3 = right
    /**
     * Pixel offset of the step in progress. It is a byte, so it must stay within -128..127.
     */
    public byte slideOffsetX;
    public byte slideOffsetY;
    /**
     * Per-tick change of the offset. During a step only one axis is non-zero.
     */
    public byte slideStepX;
    public byte slideStepY;
    /**
     * HUD strings: lives padded to two digits, moves padded to three.
     */
    public String livesText;
    public String movesText;
    /**
     * True when applySlide has a step to undo. Only the latest step is kept, and undoing it clears
     * the flag.
     */
    public boolean slidePending;
    /**
     * Cell the player stood on before the recorded step.
     */
    public int movingFromX;
    public int movingFromY;
    /**
     * 1 for a walk, 2 for a push; it tells applySlide whether to bring a pushable back.
     */
    public byte slideType;
    public byte slideDirection;

    /**
     * Set to 2 by applySlide. updateGameplay returns early while it is above zero.
     */
    public byte moveCooldown;

    /**
     * Counters sent by the stats upload. gamesPlayed rises once per construction and wins on each
     * entry to screen 15. fireCount rises when a roundState 2 loss ends, rescueCount when time
     * runs out, and totalRescues when the last level is cleared.
     */
    public int gamesPlayed;
    public int wins;
    public int losses;
    public int fireCount;
    public int rescueCount;
    public int totalRescues;

    /**
     * A run has started and not ended. While it is set, the main menu opens on the continue entry
     * and continuing is allowed.
     */
    public boolean gameInProgress;
    /**
     * wr_SaveGame holds a mid-level save, so continue restores it instead of restarting the level.
     */
    public boolean hasSavedGame;

    /**
     * Grid size in pixels, computed by computeLayout from the tile size.
     */
    public int levelPixelWidth;
    public int levelPixelHeight;
    /**
     * True when the grid is larger than the screen along that axis.
     */
    public boolean needScrollX;
    public boolean needScrollY;
    /**
     * Whole cells that fit on the screen.
     */
    public int visibleCols;
    public int visibleRows;
    /**
     * Those whole cells measured in pixels.
     */
    public int visibleWidth;
    public int visibleHeight;
    /**
     * Middle of the visible area, half of visibleWidth and visibleHeight.
     */
    public int viewCenterX;
    public int viewCenterY;
    /**
     * Margin that centres a grid that does not scroll; it is 0 along an axis that scrolls.
     */
    public int boardOffsetX;
    public int boardOffsetY;

    /**
     * 0 while playing; 1 level cleared, 2 gauge full, 3 time up. Each nonzero value leads
     * updateGame to change subScreen, which stops further play ticks.
     */
    public byte roundState;

    /**
     * Gauge height in pixels.
     */
    public int progressBarHeight;

    /**
     * Countdown phase counter, 0 to 15; see tickCountdown.
     */
    public int panProgress;
    /**
     * Door phase countdown, starting at 20.
     */
    public int doorAnimation;
    /**
     * While true, updatePlaying runs tickCountdown instead of updateSlide, and queueMove drops
     * input.
     */
    public boolean panning;

    /**
     * Loading bar position and total.
     */
    public int progressValue;
    public int progressMax;
    /**
     * Message shown while waitingForNetwork is set.
     */
    public String pendingTitle;

    /**
     * Player animation row, the frame within that row, and a shared tick count that gates
     * clearMovingTile.
     */
    public int animIndex;
    public int animFrame;
    public int animTicks;

    /**
     * Whether all targets are filled, and the frame of that animation.
     */
    public int allFilledFlag;
    public int allFilledFrame;
    /**
     * Whether the landing animation is running, and its frame.
     */
    public int movingTileFlag;
    public int movingTileFrame;
    /**
     * Ticks left before a full gauge ends the round.
     */
    public int winDelay;
    /**
     * Parts of the level score, filled in when roundState 1 is handled.
     */
    public int targetPoints;
    public int timeBonus;
    public int movePenalty;
    public int remainingSeconds;
    public int totalScore;
    public int levelScore;

    /**
     * Set together with startCountdown once every pushable is placed. canPush refuses every push
     * while it is set.
     */
    public boolean allTargetsFilled;
    public int scrollIndex;
    /**
     * A score was offered for upload; insertHighScore clears it.
     */
    public boolean scoreUploadPending;
    public String[] helpPages;
    public String menuTitle;

    /**
     * Result of linesOverflow for the text screen being shown.
     */
    public boolean needsScrollbar;
    /**
     * Name typed for a new high score, up to six characters.
     */
    public String nameEntry;
    /**
     * Multi-tap letters for digit keys 0 to 9, indexed by digit.
     */
    public String[] keyLetters;
    /**
     * Static text shared by handleTextInput. updateTextInput copies a form field into it and back
     * out around each call.
     */
    public static String inputText = "";
    /**
     * Position in the current key's letters for the next press.
     */
    public int keyCharIndex;
    /**
     * Digit index of the previous key press, or -1 when there is none.
     */
    public int lastKeyIndex;
    public String loginName;
    public String loginPassword;
    /**
     * On the log-in form, true edits loginName and false edits loginPassword. Up or down swaps
     * between them.
     */
    public boolean nameFieldActive;

    /**
     * Screen to return to after a log-in or a cancelled text entry.
     */
    public int returnScreen;
    /**
     * Selects the handler updateNetwork calls: 0 log-in, 1 ads, 2 stats or score, 3 map.
     */
    public byte networkOp;
    /**
     * True when startUpload began the log-in, false for startLogin. Only a false value sends a
     * successful log-in back to returnScreen.
     */
    public boolean highScoreFlow;
    /**
     * Second-phase flags: false while asking the server for a URL, true while downloading from it.
     */
    public boolean downloadingAd;
    public boolean downloadingMap;
    /**
     * 0 is the main-menu ad slot, 1 the in-game ad slot.
     */
    public byte adKind;
    public String downloadUrl;
    /**
     * Name of the map being downloaded; it is stored as saveOwner.
     */
    public String mapName;
    public String playerName;
    /**
     * Screen shown after the status message.
     */
    public int messageNext;
    /**
     * Last field of the stats string: 0 for a stats upload, otherwise the score being uploaded.
     */
    public int uploadKind;
    /**
     * One row per ad kind. Entries 0 and 1 are passed to setAdUrl, and entry 2 counts views since
     * the last download. After a stats upload, a count of 5 or more starts a new ad request.
     */
    public int[][] adSlots;
    public boolean tutorialsEnabled;
    /**
     * Wrapped text of the tutorial or controls page shown on subScreen 8.
     */
    public String[] tutorialLines;
    /**
     * Row of the newest score while its name is being typed, otherwise -1.
     */
    public int newScoreSlot;
    public boolean enteringName;
    public boolean cheatEnabled;

    /**
     * How many of the keys 2, 5, 8, 0 have been typed in order.
     */
    public int cheatStep;
    /**
     * Last direction asked for. updateSlide compares it with the direction of the current step at
     * each cell.
     */
    public byte queuedMove;
    public int menuIndex;
    public String[] mainMenuItems;
    public int optionIndex;
    public String[] optionItems;
    public int settingIndex;
    public String[] settingItems;
    public int helpIndex;
    public String[] helpItems;

    /**
     * Order matters here. The view must exist before anything repaints. loadGlobalConfig must run
     * before loadSettings, whose defaults use startLives. networkTask and initHighScores must run
     * before loadSettings, which fills the token and the high-score arrays.
     */
    public FireRescueGame(final MIDlet midlet)
    {
        super(midlet);
        // Explicit defaults; loadSettings below overwrites every persisted one.
        levelType                 = 0;
        tiles                   = null;
        tileFlags                 = null;
        saveOwner                    = "";
        levelCount                    = 0;
        packHeaderB                    = 0;
        packHeaderC                    = 0;
        levelWidth                    = 0;
        levelHeight                    = 0;
        playerX                 = 0;
        playerY                  = 0;
        goalX                   = 0;
        goalY                   = 0;
        targetCount                 = 0;
        placedCount                 = 0;
        livesLeft                  = 0;
        movesUsed                   = 0;
        progressPercent     = 0;
        progressCounter                  = 0;
        levelComplete                 = false;
        onTargetTile                = false;
        overlayOn                  = false;
        facing                       = 1;
        fontHeight                    = 0;
        fontCharWidth                    = 0;
        bannerCharHeight                    = 0;
        bannerCharWidth                    = 0;
        glyphSpacing                    = 0;
        networkTask                  = null;
        networkThread                  = null;
        waitingForNetwork              = false;
        statusMessage                     = null;
        highScoreNames                      = null;
        highScoreValues               = null;
        visibleItems                    = 0;
        listNeedsLayout                  = true;
        timeText                   = new StringBuffer("00:00");
        currentLevel               = 0;
        levelPreview                   = null;
        winImage                  = null;
        inputSuppressed                  = false;
        bannerFont                  = null;
        hasMovingTile                = false;
        pendingX                    = 0;
        pendingY                    = 0;
        tutorialShown                  = new byte[] {0,0,0,0};
        slideState                  = 0;
        moveDirection                  = 0;
        slideOffsetX                 = 0;
        slideOffsetY                 = 0;
        slideStepX                 = 0;
        slideStepY                 = 0;
        livesText                  = null;
        movesText                  = null;
        slidePending                 = false;
        movingFromX                    = 0;
        movingFromY                    = 0;
        slideType                  = 0;
        slideDirection                 = 0;
        moveCooldown                = 0;
        gamesPlayed                 = 0;
        wins                        = 0;
        losses                      = 0;
        fireCount                   = 0;
        rescueCount                 = 0;
        totalRescues                = 0;
        gameInProgress            = false;
        hasSavedGame                  = false;
        levelPixelWidth                   = 0;
        levelPixelHeight                    = 0;
        needScrollX                 = false;
        needScrollY                    = false;
        visibleCols                    = 0;
        visibleRows                   = 0;
        visibleWidth                    = 0;
        visibleHeight                    = 0;
        viewCenterX                     = 0;
        viewCenterY                    = 0;
        boardOffsetX                   = 0;
        boardOffsetY                    = 0;
        roundState                      = 0;
        progressBarHeight                   = 0;
        panProgress                    = 0;
        doorAnimation                   = 0;
        panning                  = false;
        progressValue                   = 0;
        progressMax                   = 0;
        pendingTitle                       = "";
        animIndex                     = 0;
        animFrame                    = 0;
        animTicks                    = 0;
        allFilledFlag                   = 0;
        allFilledFrame                   = 0;
        movingTileFlag                     = 0;
        movingTileFrame                   = 0;
        winDelay                  = 0;
        targetPoints                  = 0;
        timeBonus                  = 0;
        movePenalty                   = 0;
        remainingSeconds                   = 0;
        totalScore                  = 0;
        levelScore                  = 0;
        allTargetsFilled                   = false;
        scrollIndex                     = 0;
        scoreUploadPending                  = false;
        helpPages                     = null;
        menuTitle                       = null;
        needsScrollbar                  = false;
        nameEntry                        = "";
        keyLetters                   = null;
        keyCharIndex                    = 0;
        lastKeyIndex                   = -1;
        loginName               = "";
        loginPassword                  = "";
        nameFieldActive                   = true;
        returnScreen                        = 0;
        networkOp                        = 0;
        highScoreFlow               = false;
        downloadingAd               = false;
        downloadingMap              = false;
        adKind                        = 0;
        downloadUrl                    = "";
        mapName                        = "";
        playerName                     = "";
        messageNext                    = 0;
        uploadKind                    = 0;
        adSlots                      = new int[2][3];
        tutorialsEnabled                  = true;
        tutorialLines                   = null;
        newScoreSlot               = -1;
        enteringName                 = false;
        cheatEnabled                 = false;
        cheatStep                    = 0;
        queuedMove                    = 0;
        menuIndex                     = 0;
        mainMenuItems                      = null;
        optionIndex                     = 0;
        optionItems                      = null;
        settingIndex                    = 0;
        settingItems                   = null;
        helpIndex                     = 0;
        helpItems                     = null;

        // The same view object becomes both the framework canvas and the local camera.
        canvas                 = camera                 = new GameView2(this);
        aE     = 4;
        aG            = 1;
        aI      = 3;
        aH     = 17;
        aF         = 1;
        // Stays true while loading so updateLevelSelect ignores keys; it is cleared once loading
        // ends.
        inputSuppressed       = true;
        camera.flushRepaint();
        initSoundNames();
        loadSounds();
        loadStrings();
        loadGlobalConfig();
        // Created before loadSettings and saveSettings, which read and write its userToken.
        networkTask = new ServerRequest(this);
        super.soundOn        = true;
        loadFont();
        // Allocates highScoreNames, highScoreValues and adSlots, which loadSettings then fills
        // from the record.
        initHighScores();
        loadSoftkeys();
        loadSettings();
        // One count per start, saved immediately.
        gamesPlayed++;
        saveSettings();
        inputSuppressed       = false;
        // enterScreen sets this back to 100 on each screen change and to 60 for the game screen.
        super.frameDelay          = 100L;

        // Entry 0 is continue, offered only while gameInProgress is set.
        menuIndex = gameInProgress ? 0 : 1;
    }

    private void loadStrings()
    {
        // Menu labels and option texts are indexes into these lines.
        super.strings = readLines("/strings.txt");
    }

    private void loadGlobalConfig()
    {
        // Slot 0 is reused by loadLevelConfig, so the three values are copied out straight away.
        loadTable(0, "/global.gdt");
        moveSpeed     = (byte) tables[0][0][0];
        progressInterval            = tables[0][0][1];
        startLives  = tables[0][0][2];
    }

    private void loadLevelConfig()
    {
        // Every level reads this same file, so progressStep and timeLimit are the same for all
        // levels.
        loadTable(0, "/wh_01.gdt");
        progressStep       = tables[0][0][0];
        // Minus one because getTimeText shows timeLimit - elapsedMinutes minutes beside
        // 60 - elapsedSeconds seconds, and formatTime turns 60 seconds into an extra minute. A
        // configured 5 gives timeLimit 4, which with both at 0 reads "05:00".
        timeLimit = tables[0][0][1] - 1;
    }

    /**
     * Defaults for a fresh install: scores 6000, 5500, 5000, 4500 and 4000 for levels 10 down to
     * 6. The ad view counters in column 2 start at 0.
     */
    private void initHighScores()
    {
        adSlots = new int[2][3];
        adSlots[1][0] = 107;
        adSlots[1][1] = 24;
        adSlots[0][0] = 127;
        adSlots[0][1] = 38;

        highScoreNames = new String[5];
        highScoreValues = new int[5][2];

        for (int i = 0; i < 5; i++)
        {
            highScoreNames[i] = "PLAYER";
            highScoreValues[i][0] = 1000 + (500 * (10 - i));
            highScoreValues[i][1] = 10 - i;
        }
    }

    private void loadSoftkeys()
    {
        softkeyImages = loadImagePack("/softkeys.cpf");
    }

    private void initSoundNames()
    {
        // The only sound; the logo screen plays it when sound is on.
        soundNames = new String[1];
        soundNames[0] = "/intro.mid";
    }

    /**
     * Each font strip holds 16 glyphs per row, so one glyph is a sixteenth of the strip width; a
     * 128-px strip gives 8-px glyphs.
     */
    private void loadFont() {
        super.fontImages = loadImagePack("/font/mainfont.cpf");
        glyphSpacing = 0x1;
        fontHeight    = super.fontImages[0].getHeight();
        fontCharWidth    = super.fontImages[0].getWidth() / 16;
        bannerFont = new Image[6];
        GameModel.loadImageFolder(bannerFont, "level/");
        bannerCharHeight = bannerFont[0].getHeight();
        bannerCharWidth = bannerFont[0].getWidth() / 16;
    }

    /**
     * Cells the player or a pushable may enter: 1, 2 and 23 always, and 7 or 8 only after
     * levelComplete. There is no bounds check, so callers rule out the grid edge first. A null
     * grid makes nothing walkable.
     */
    private boolean isWalkable(int x, int y)
    {
        if (tiles             == null)
        {
            return false;
        } else
        {
            if (tiles[x][y] == 1)
            {
                return true;
            }

            if (isTargetTile(x, y))
            {
                return true;
            }

            if (levelComplete && isHazardTile(x, y))
            {
                return true;
            }

            if (tiles[x][y] == 23)
            {
                return true;
            }

            return false;
        }
    }

    private boolean isTargetTile(int x, int y)
    {
        // Only an empty target is code 2; a target holding a pushable or the player reads as 5 or
        // 6.
        return tiles[x][y] == 2;
    }

    private boolean isHazardTile(int x, int y)
    {
        return (tiles[x][y] == 7) || (tiles[x][y] == 8);
    }

    /**
     * True when one step in dir from (x, y) would leave the grid. For example, x 0 with dir 2, or
     * y levelHeight - 1 with dir 1.
     */
    private boolean isAtEdge(int x, int y, byte dir)
    {
        if (((x == 0) && (dir == 2)) || ((x == (levelWidth - 1)) && (dir == 3)) || ((y == 0) && (dir == 0)) || ((y == (levelHeight - 1)) && (dir == 1)))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * A push needs a pushable (3, 5 or 24) in the next cell, that pushable not on the edge toward
     * dir, and a walkable cell beyond it. Example: with the player at (1,2) facing right and a 3
     * at (2,2), the push is allowed only if isWalkable(3,2) holds.
     */
    private boolean canPush(int x, int y, byte dir)
    {
        if (allTargetsFilled)
        {
            return false;
        }

        if ((tiles[x][y] != 3) && (tiles[x][y] != 5) && (tiles[x][y] != 24))
        {
            return false;
        } else if (isAtEdge(x, y, dir))
        {
            return false;
        } else
        {
            if ((dir == 2) && !isWalkable(x - 1, y))
            {
                return false;
            }
            if ((dir == 3) && !isWalkable(x + 1, y))
            {
                return false;
            }
            if ((dir == 0) && !isWalkable(x, y - 1))
            {
                return false;
            }
            if ((dir == 1) && !isWalkable(x, y + 1))
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Marks the landed pushable's cell for the landing animation and blocks input until it ends.
     */
    private void setMovingTile(int x, int y)
    {
        pendingX = x;
        pendingY = y;
        hasMovingTile = true;
    }

    private void clearMovingTile()
    {
        // The code 5 on that cell becomes 23, which is walkable, so the placed pushable no longer
        // blocks the player or moves.
        tiles[pendingX][pendingY] = 23;
        hasMovingTile = false;
    }

    public final boolean isMovingAt(int x, int y)
    {
        // True only for the landing cell while the animation runs.
        return x == pendingX && y == pendingY && hasMovingTile;
    }

    /**
     * Code for the player entering (x, y), chosen by what the cell holds: a target 2 gives 6, a 23
     * gives 25, and anything else gives 4.
     */
    private byte pushedTileCode(int x, int y)
    {
        if (isTargetTile(x, y))
        {
            return 6;
        }

        if (tiles[x][y] == 23)
        {
            return 25;
        }

        return 4;
    }

    /**
     * Code for a pushable arriving at (x, y), chosen the same way: 5 on a target, 24 on a 23, and
     * 3 otherwise.
     */
    private byte pushTargetCode(int x, int y)
    {
        if (isTargetTile(x, y))
        {
            return 5;
        }

        if (tiles[x][y] == 23)
        {
            return 24;
        }

        return 3;
    }

    /**
     * Floor left behind when a pushable leaves a cell: 5 and 23 give target 2, 24 gives 23, and
     * any other code gives plain floor 1.
     */
    public final byte floorCodeFor(int x, int y)
    {
        if ((tiles[x][y] == 5) || (tiles[x][y] == 23))
        {
            return 2;
        }

        if (tiles[x][y] == 24)
        {
            return 23;
        }

        return 1;
    }

    /**
     * Floor left behind when the player leaves a cell: 6 gives 2, 25 gives 23, and any other code
     * gives 1.
     */
    public final byte floorCodeAfterLeave(int x, int y)
    {
        if (tiles[x][y] == 6)
        {
            return 2;
        }

        if (tiles[x][y] == 25)
        {
            return 23;
        }

        return 1;
    }

    /**
     * Column after one step; only left (2) and right (3) change it. stepX(4, 2) is 3, while
     * stepX(4, 0) stays 4.
     */
    public static int stepX(int x, byte dir)
    {
        int result = x;

        switch (dir)
        {
            case 2:
                result--;
                break;
            case 3:
                result++;
        }

        return result;
    }

    /**
     * Row counterpart of stepX: up (0) subtracts one and down (1) adds one.
     */
    public static int stepY(int y, byte dir)
    {
        int result = y;

        switch (dir)
        {
            case 0:
                result--;
                break;
            case 1:
                result++;
        }

        return result;
    }

    private byte directionResult(byte dir)
    {
        // Checking the player's own cell against the edge first keeps targetX and targetY inside
        // the grid before isWalkable and canPush index it. The result is 0 blocked, 1 walk or 2
        // push.
        int nextX = playerX;
        int nextY = playerY;
        int targetX = stepX(nextX, dir);
        int targetY = stepY(nextY, dir);

        // kalau pojokan
        if (isAtEdge(nextX, nextY, dir))
        {
            return 0;
        } else // kalau bisa dijalanin
        if (isWalkable(targetX, targetY))
        {
            return 1;
        } else
        {
            if(canPush(targetX, targetY, dir))
            {
                // dorong barelnya
                return 2;
            }
        }

        return 0;
    }

    /**
     * Calls from play are guarded by tutorialShown entries, so pages 0 to 3 show once per new
     * game. startNewGame clears the flags and the settings record keeps them.
     */
    private void showTutorial(byte id)
    {
        menuTitle = (id == 4) ? "CONTROLS" : "TUTORIAL";
        pendingScreen = id;
        // changeScreen(8) pauses the clock and wraps the page text; subScreen 8 then scrolls it
        // until back is pressed.
        changeScreen((byte) 8);
    }

    /**
     * Turns the player toward dir even when the step is blocked, then starts a walk or a push
     * through startMove. It does nothing while a step is under way, and every path returns false.
     */
    private boolean tryMove(byte dir)
    {
        if (slideState != 0)
        {
            return false;
        }

        if (facing != dir)
        {
            facing = dir;
        }

        switch (directionResult(dir))
        {
            case 1:
                if (tutorialsEnabled && currentLevel == 0 && tutorialShown[0] == 0)
                {
                    showTutorial((byte) 0);
                    tutorialShown[0] = 1;
                }
                startMove((byte) 1, dir);
                return false;
            case 2:
                startMove((byte) 2, dir);
                return false;
            default:
                return false;
        }
    }

    /**
     * Called only with state 0, where the direction does not matter; it stops and clears the step.
     */
    private void stopMove(byte state)
    {
        startMove(state, facing);
    }

    /**
     * State 0 clears the offsets and speeds. States 1 and 2 start a step only from rest, setting
     * one axis to plus or minus moveSpeed. The other axis is not cleared here, so this relies on
     * the previous stop having zeroed it.
     */
    private void startMove(byte state, byte dir)
    {
        switch (state)
        {
            case 0:
                slideState = 0;
                slideStepX = 0;
                slideOffsetX = 0;
                slideOffsetY = 0;
                slideStepX = 0;
                slideStepY = 0;
                break;
            case 1:
            case 2:
                if (slideState == 0)
                {
                    slideState = state;
                    moveDirection = dir;
                    switch (dir)
                    {
                        case 0:
                            slideStepY = (byte) (-moveSpeed);
                            return;
                        case 1:
                            slideStepY = moveSpeed;
                            return;
                        case 2:
                            slideStepX = (byte) (-moveSpeed);
                            return;
                        case 3:
                            slideStepX = moveSpeed;
                    }
                }
        }
    }

    /**
     * Pads to two digits: 3 becomes "03", while 12 stays "12".
     */
    private void formatLives()
    {
        livesText = Integer.toString(this.livesLeft);

        if (livesText.length() < 2)
        {
            livesText = "0" + this.livesText;
        }
    }

    /**
     * Two checks pad up to three digits: 7 becomes "007" and 42 becomes "042".
     */
    private void formatMoves()
    {
        movesText = Integer.toString(this.movesUsed);

        if (this.movesText.length() < 3)
        {
            this.movesText = "0" + this.movesText;
        }

        if (this.movesText.length() < 3)
        {
            this.movesText = "0" + this.movesText;
        }
    }

    /**
     * Frees the old cell first, then writes the player code at the destination from what that cell
     * holds. In a push, updateSlide has already put the pushable's floor there, so the player
     * lands on the right code.
     */
    private void moveTile(int fromX, int fromY, int toX, int toY)
    {
        tiles[fromX][fromY] = floorCodeAfterLeave(fromX, fromY);
        tiles[toX][toY] = pushedTileCode(toX, toY);

        playerX = toX;
        playerY = toY;
        movesUsed += 1;
        formatMoves();
    }

    /**
     * Records only the latest step for applySlide; each call overwrites the previous one.
     */
    private void scheduleSlide(int fromX, int fromY, byte direction, byte type)
    {
        movingFromX = fromX;
        movingFromY = fromY;
        slideType = type;
        slideDirection = direction;
        slidePending = true;
    }

    // Undoes the last recorded step
    private void applySlide()
    {
        // Nothing happens unless a step was recorded, so pressing '0' twice undoes only one step.
        if (slidePending)
        {
            int fromX = movingFromX;
            int fromY = movingFromY;
            // to is where the player went, and next is where a pushed object went.
            int toX = stepX(fromX, this.slideDirection);
            int toY = stepY(fromY, this.slideDirection);
            int nextX = stepX(toX, this.slideDirection);
            int nextY = stepY(toY, this.slideDirection);

            // The origin now holds its floor code, so pushedTileCode gives back 4, 6 or 25 there.
            tiles[fromX][fromY] = pushedTileCode(fromX, fromY);

            // The destination's player code turns back into its floor.
            tiles[toX][toY] = floorCodeAfterLeave(toX, toY);

            if (slideType == 2)
            {
                // When levelComplete is set, only the player goes back and the pushable stays
                // where it was pushed.
                if (!levelComplete)
                {
                    tiles[toX][toY] = pushTargetCode(toX, toY);
                    // A pushable put back on a target counts as placed again.
                    if (tiles[toX][toY] == 5)
                    {
                        this.placedCount++;
                    }
                    tiles[nextX][nextY] = floorCodeFor(nextX, nextY);
                    // The bonus mark travels back with the pushable.
                    tileFlags[toX][toY] = tileFlags[nextX][nextY];
                    tileFlags[nextX][nextY] = 0;

                    // The pushable leaves the target it reached. Undoing a push from one target
                    // onto another therefore adds one and takes one, leaving placedCount
                    // unchanged.
                    if (isTargetTile(nextX, nextY))
                    {
                        this.placedCount--;
                    }
                }
            }

            playerX = fromX;
            playerY = fromY;
            moveCooldown = 2;
            slidePending = false;
        }
    }

    /**
     * Advances the current step by one tick. Once the offset passes a cell, it rewrites the grid,
     * records the step for undo, and then stops, switches to the queued direction, or carries on
     * into the next cell.
     */
    private void updateSlide()
    {
        // Runs each tick unless the countdown is panning. Tiles change only when the offset
        // passes a full cell.
        int x = playerX;
        int y = playerY;
        // toX is the cell being entered; farX, one further on, is where a pushed object lands.
        int toX = stepX(x, moveDirection);
        int toY = stepY(y, moveDirection);
        int farX = stepX(toX, moveDirection);
        int farY = stepY(toY, moveDirection);

        switch (slideState)
        {
            case 0:
                break;
            case 1:
                slideOffsetX += slideStepX;
                slideOffsetY += slideStepY;

                // The strict > means a cell is committed by the step that goes past a full cell.
                // With camera.tileWidth 16 and moveSpeed 4, the offset runs -4, -8, -12, -16, -20 before
                // the move commits.
                if ((Math.abs(slideOffsetX) > camera.tileWidth)
                        || (Math.abs(slideOffsetY) > camera.tileHeight))
                {
                    // Page 3 shows the first time the player enters a target, on any level.
                    if (isTargetTile(toX, toY) && tutorialsEnabled && tutorialShown[3] == 0)
                    {
                        showTutorial((byte) 3);
                        tutorialShown[3] = 1;
                    }
                    // Entering a 7 or 8 cell after the countdown ends the level; the grid and the
                    // player position are left unchanged.
                    if (levelComplete && isHazardTile(toX, toY))
                    {
                        roundState = 1;
                    } else
                    {
                        moveTile(x, y, toX, toY);
                        scheduleSlide(x, y, moveDirection, (byte) 1);

                        // A different queued direction ends this step at the cell boundary and
                        // starts the new one immediately.
                        if (queuedMove != moveDirection)
                        {
                            stopMove((byte) 0);
                            queueMove(queuedMove);
                        } else
                        {
                            // The next cell may need a walk or a push, so the state can switch
                            // between 1 and 2 here.
                            byte nextState = directionResult(moveDirection);

                            // The step continues only while camera.isInputActive() is true and the
                            // next cell allows a move; otherwise the player stops on this cell.
                            if (camera.isInputActive()
                                    && (nextState != 0))
                            {
                                // Carries the overshoot into the next cell instead of restarting
                                // at zero. With camera.tileWidth 16, -20 becomes -4 and +20 becomes +4.
                                if (slideOffsetX < 0)
                                {
                                    slideOffsetX = (byte) (camera.tileWidth - Math.abs(slideOffsetX));
                                }
                                if (slideOffsetX > 0)
                                {
                                    slideOffsetX = (byte) (Math.abs(slideOffsetX) - camera.tileWidth);
                                }
                                if (slideOffsetY < 0)
                                {
                                    slideOffsetY = (byte) (camera.tileHeight - Math.abs(slideOffsetY));
                                }
                                if (slideOffsetY > 0)
                                {
                                    slideOffsetY = (byte) (Math.abs(slideOffsetY) - camera.tileHeight);
                                }
                            } else
                            {
                                stopMove((byte) 0);
                                return;
                            }

                            slideState = nextState;
                        }
                    }
                }
                break;
            case 2:
                slideOffsetX += slideStepX;
                slideOffsetY += slideStepY;

                if ((Math.abs(slideOffsetX) > camera.tileWidth)
                        || (Math.abs(slideOffsetY) > camera.tileHeight))
                {
                    // The order matters: the entered cell gets its floor back before moveTile
                    // reads it, and the far cell receives the pushable.
                    tiles[toX][toY] = floorCodeFor(toX, toY);
                    tiles[farX][farY] = pushTargetCode(farX, farY);

                    moveTile(x, y, toX, toY);
                    scheduleSlide(x, y, moveDirection, (byte) 2);

                    // The pushable has just landed on a target.
                    if (tiles[farX][farY] == 5)
                    {
                        if (tutorialsEnabled && currentLevel == 0 && tutorialShown[2] == 0)
                        {
                            showTutorial((byte) 2);
                            tutorialShown[2] = 1;
                        }
                        // This pushable was already paid for, so only its mark moves to the new
                        // cell.
                        if (tileFlags[toX][toY] == 1)
                        {
                            tileFlags[toX][toY] = 0;
                            tileFlags[farX][farY] = 1;
                        } else
                        {
                            // First time this barrel reaches a target: add five seconds
                            if (elapsedSeconds == 60 || elapsedSeconds == 0)
                            {
                                // Reading the pair as getTimeText does, with timeLimit 4: 1 and 0
                                // show "04:00" and become 0 and 55, which show "04:05".
                                this.elapsedMinutes--;
                                this.elapsedSeconds = 55;
                            } else
                            {
                                // Borrows from elapsedMinutes. Example: 2 and 3 show "02:57" and
                                // become 1 and 58, which show "03:02". If elapsedMinutes is already 0,
                                // elapsedSeconds is set to 0 instead, so it never goes below zero.
                                if (elapsedSeconds < 5)
                                {
                                    if (elapsedMinutes == 0)
                                    {
                                        this.elapsedSeconds = 0;
                                    } else
                                    {
                                        this.elapsedMinutes--;
                                        this.elapsedSeconds = 60 - Math.abs(5 - elapsedSeconds);
                                    }
                                } else
                                {
                                    // Otherwise five comes straight off elapsedSeconds, e.g. 20 becomes 15.
                                    this.elapsedSeconds = elapsedSeconds - 5;
                                }
                            }
                            // Marks the pushable so it cannot earn the bonus again.
                            tileFlags[farX][farY] = 1;
                        }
                    } else
                    {
                        // Page 1 shows on the first push on level 0 that does not end on a target.
                        if (tutorialsEnabled && currentLevel == 0 && tutorialShown[1] == 0)
                        {
                            showTutorial((byte) 1);
                            tutorialShown[1] = 1;
                        }
                    }

                    // The player standing on a target means the pushable has just left one.
                    if (tiles[toX][toY] == 6)
                    {
                        this.placedCount -= 1;
                    }

                    // Landing on a target ends the step and starts the landing animation; nothing
                    // moves again until clearMovingTile runs.
                    if (tiles[farX][farY] == 5)
                    {
                        setMovingTile(farX, farY);
                        stopMove((byte) 0);
                        this.placedCount += 1;
                    } else
                    {
                        if (queuedMove != moveDirection)
                        {
                            stopMove((byte) 0);
                            queueMove(queuedMove);
                        } else
                        {
                            byte nextState = directionResult(moveDirection);

                            if (camera.isInputActive()
                                    && (nextState != 0))
                            {
                                // Same overshoot carry-over as in the walking case.
                                if (slideOffsetX < 0)
                                {
                                    slideOffsetX = (byte) (camera.tileWidth - Math.abs(slideOffsetX));
                                }
                                if (slideOffsetX > 0)
                                {
                                    slideOffsetX = (byte) (Math.abs(slideOffsetX) - camera.tileWidth);
                                }
                                if (slideOffsetY < 0)
                                {
                                    slideOffsetY = (byte) (camera.tileHeight - Math.abs(slideOffsetY));
                                }
                                if (slideOffsetY > 0)
                                {
                                    slideOffsetY = (byte) (Math.abs(slideOffsetY) - camera.tileHeight);
                                }
                            } else
                            {
                                stopMove((byte) 0);
                                return;
                            }

                            slideState = nextState;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Per-level reset used before loading a level or a save. The lives text is refreshed because
     * the life count may have changed since the last level, and the clock is reset and started.
     */
    private void resetLevel()
    {
        stopMove((byte) 0);
        facing = 1;
        movesUsed = 0;
        formatMoves();
        formatLives();
        progressPercent = 0;
        progressBarHeight = 0;
        onTargetTile = false;
        progressCounter = 0;
        levelComplete = false;
        roundState = 0;
        animFrame = 0;
        allTargetsFilled = false;
        resetClock();
        startClock();
        slidePending = false;
        moveCooldown = 0;
    }

    /**
     * Loads tile, sprite and HUD images and moves the loading bar through 1 to 9 of 9. Each
     * setProgress repaints, so the bar updates during these blocking loads.
     */
    private void loadGameImages()
    {
        createSpriteTables();

        environmentImages = loadImagePack("/environment.cpf");
        // Cell size comes from the first environment image. camera.tileWidth and camera.tileHeight
        // are bytes, so sizes above 127 would not fit.
        camera.tileWidth = (byte) environmentImages[0].getWidth();
        camera.tileHeight = (byte) environmentImages[0].getHeight();
        setProgress(1, 9);
        levelImages = loadImagePack("/level.cpf");
        setProgress(2, 9);
        barrelImages = loadImagePack("/barrel.cpf");
        // Each frame set goes into its spriteImages slot before the .spr file with the same slot
        // number is loaded.
        spriteImages[1] = barrelImages;
        setProgress(3, 9);

        // Sprite data for slot 1 is read after its frames are in place.
        loadSprite(1, "/barrel.spr");
        setProgress(4, 9);
        fireImages = loadImagePack("/fire.cpf");
        spriteImages[2] = fireImages;
        setProgress(5, 9);

        loadSprite(2, "/fire.spr");
        setProgress(6, 9);
        playerImages = loadImagePack("/player.cpf");
        spriteImages[0] = playerImages;
        setProgress(7, 9);

        loadSprite(0, "/player.spr");
        setProgress(8, 9);

        hudImages = new Image[2];

        try
        {
            hudImages[0] = Image.createImage("/HUD/fireman_icon.png");
            hudImages[1] = Image.createImage("/HUD/fire_icon.png");
        } catch (Exception e)
        {
            // A missing icon leaves that entry null, and loading goes on.
            e.printStackTrace();
        }
        setProgress(9, 9);
    }

    /**
     * Drops the level and sprite images so they can be collected; loadGameImages must run again
     * before play resumes.
     */
    private void releaseImages() {
        levelImages = null;
        hudImages = null;
        spriteImages = null;
        environmentImages = null;
        hudImages = null;
        playerImages = null;
        barrelImages = null;
        fireImages = null;
        levelImages = null;
        System.gc();
    }

    /**
     * Copies a level pack into wr_Levels, using the bundled /default.txt when data is null. The
     * format is three header bytes, then for each level its width, height, type and width × height
     * tile bytes. For example, two levels of 3 × 2 give two records of 9 bytes each.
     */
    private void saveLevelPack(byte[] data, String owner) {
        DataInputStream in;
        if (data == null) {
            String fileName = "/default.txt";
            saveOwner = "ACME";
            in = new DataInputStream(getClass().getResourceAsStream(fileName));
        } else {
            in = new DataInputStream(new ByteArrayInputStream(data));
            saveOwner = owner;
        }

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        RecordStore store = null;
        try {
            // The old store is deleted first so record numbers start again from 1.
            deleteStore("wr_Levels");
            store = RecordStore.openRecordStore("wr_Levels", true);
            levelCount = in.readByte();
            packHeaderB = in.readByte();
            packHeaderC = in.readByte();
            dataOut.writeByte(levelCount);
            dataOut.writeByte(packHeaderB);
            dataOut.writeByte(packHeaderC);
            // Each record holds exactly one level. The reset at the top of the loop drops
            // everything written before, including the header bytes, so level k lands in record k
            // + 1 as loadLevel expects.
            for (int level = 0; level < levelCount; level++) {
                byteOut.reset();
                dataOut = new DataOutputStream(byteOut);
                byte width = in.readByte();
                byte height = in.readByte();
                byte type = in.readByte();
                dataOut.writeByte(width);
                dataOut.writeByte(height);
                dataOut.writeByte(type);
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        dataOut.writeByte(in.readByte());
                    }
                }
                byte[] record = byteOut.toByteArray();
                store.addRecord(record, 0, record.length);
            }
            byteOut.close();
            dataOut.close();
            in.close();
            store.closeRecordStore();
        } catch (Exception err) {
            // Closed here too, since a store left open can't be deleted for the next pack.
            closeStore(store);
        }
        // Saves settings so saveOwner and levelCount persist even when copying stops early.
        saveSettings();
    }

    /**
     * Reads level index from record index + 1 and rebuilds both grids. The player, goal, target
     * and placed counts are found again from the tile codes. tileFlags start at 0, so every
     * pushable can earn the bonus again.
     */
    private void loadLevel(int index) {
        DataInputStream in = null;
        try {
            in = readRecord("wr_Levels", index + 1);
            // The counts restart so values from the previous level do not carry over.
            playerX = playerY = placedCount = targetCount = 0;
            tiles = null;
            levelWidth = in.readByte();
            levelHeight = in.readByte();
            levelType = in.readByte();
            tiles = new byte[levelWidth][levelHeight];
            tileFlags = new byte[levelWidth][levelHeight];
            // Tiles are stored row by row: z is the row and x the column.
            for (int z = 0; z < levelHeight; z++) {
                for (int x = 0; x < levelWidth; x++) {
                    byte b = in.readByte();
                    if ((z < levelHeight) && (x < levelWidth)) {
                        tiles[x][z] = b;
                        tileFlags[x][z] = 0;

                        if (b == 4) {
                            playerX = x;
                            playerY = z;
                        }
                        if ((b == 7) || (b == 8)) {
                            goalX = x;
                            goalY = z;
                        }
                        if ((b == 3) || (b == 5)) {
                            if (b == 5) {
                                placedCount++;
                            }
                            targetCount++;
                        }
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors such as a missing store are ignored, so callers can delete without checking first.
     */
    private static void deleteStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException rsEx)
        {
        }
    }

    /**
     * Replaces record index when the store holds any record, and otherwise adds the first one,
     * which MIDP numbers 1. Every caller passes 1, so each store holds a single record.
     */
    private static void writeRecord(String name, byte[] data, int index)
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0)
            {
                store.setRecord(index, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
            closeStore(store);
        }
    }

    /**
     * Close errors are ignored, and a null store is skipped.
     */
    private static void closeStore(RecordStore store)
    {
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            } catch (RecordStoreException closeEx)
            {
            }
        }
    }

    /**
     * Opens the store, creating it if missing. It returns null when the store is empty or cannot
     * be read. The record bytes are wrapped in a memory stream, so the store is closed before the
     * caller reads them.
     */
    private static DataInputStream readRecord(String name, int index)
    {
        DataInputStream recordStream = null;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0)
            {
                recordStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(index)));
            }
            store.closeRecordStore();
        } catch (RecordStoreException e)
        {
        }

        return recordStream;
    }

    /**
     * The write order is the save format and must match loadGame field for field. It writes the
     * undo state, counters, the clock, the level header, and then the grid with each tile followed
     * by its flag. The player position and placed counts are not written, because loadGame finds
     * them again from the codes.
     */
    private void saveGame() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeBoolean(slidePending);
            dataOut.writeInt(movingFromX);
            dataOut.writeInt(movingFromY);
            dataOut.writeByte(slideType);
            dataOut.writeByte(slideDirection);
            dataOut.writeByte(facing);
            dataOut.writeInt(movesUsed);
            dataOut.writeInt(progressPercent);
            dataOut.writeBoolean(levelComplete);
            dataOut.writeBoolean(allTargetsFilled);
            dataOut.writeByte(roundState);
            dataOut.writeInt(elapsedMinutes);
            dataOut.writeInt(elapsedSeconds);
            dataOut.writeByte(levelWidth);
            dataOut.writeByte(levelHeight);
            dataOut.writeByte(levelType);
            for (int y = 0; y < levelHeight; y++)
            {
                for (int x = 0; x < levelWidth; x++)
                {
                    dataOut.writeByte(tiles[x][y]);
                    dataOut.writeByte(tileFlags[x][y]);
                }
            }
            byte[] bytes = byteOut.toByteArray();
            writeRecord("wr_SaveGame", bytes, 1);
            byteOut.close();
            dataOut.close();
            // Lets the main menu's continue entry load this save.
            hasSavedGame = true;
            saveSettings();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot: after reading, the save record is deleted and hasSavedGame is cleared. It returns
     * true whenever a record existed, even if reading stopped part way.
     */
    private boolean loadGame() {
        DataInputStream in = readRecord("wr_SaveGame", 1);

        if (in != null) {
            try {
                slidePending = in.readBoolean();
                movingFromX = in.readInt();
                movingFromY = in.readInt();
                slideType = in.readByte();
                slideDirection = in.readByte();
                facing = in.readByte();
                movesUsed = in.readInt();
                formatMoves();
                progressPercent = in.readInt();
                levelComplete = in.readBoolean();
                allTargetsFilled = in.readBoolean();
                roundState = in.readByte();
                elapsedMinutes = in.readInt();
                elapsedSeconds = in.readInt();

                levelWidth = in.readByte();
                levelHeight = in.readByte();
                levelType = in.readByte();
                // Both grids are rebuilt at the saved size.
                tiles = new byte[levelWidth][levelHeight];
                tileFlags = new byte[levelWidth][levelHeight];
                placedCount = 0;
                targetCount = 0;

                for (int y = 0; y < levelHeight; y++)
                {
                    for (int x = 0; x < levelWidth; x++)
                    {
                        byte tile = in.readByte();
                        byte flag = in.readByte();

                        if ((y < levelHeight) && (x < levelWidth))
                        {
                            tiles[x][y] = tile;
                            tileFlags[x][y] = flag;

                            if (tile == 4)
                            {
                                playerX = x;
                                playerY = y;
                            }
                            if ((tile == 7) || (tile == 8))
                            {
                                goalX = x;
                                goalY = y;
                            }

                            if ((tile == 3) || (tile == 5))
                            {
                                if (tile == 5)
                                {
                                    placedCount++;
                                }
                                targetCount++;
                            }
                        }
                    }
                }
                in.close();
                deleteStore("wr_SaveGame");
                hasSavedGame = false;
                saveSettings();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    /**
     * The record layout is an int length followed by that many image bytes. A missing record or a
     * decode error falls back to the bundled image chosen by adKind, so callers set adKind to
     * match index first, as enterScreen does.
     */
    private void loadAd(int index) {
        DataInputStream in = readRecord("wr_ad" + index, 1);
        if (in != null) {
            try {
                int length = in.readInt();
                byte[] data = new byte[length];
                for (int i = 0; i < length; i++) {
                    data[i] = in.readByte();
                }
                adImages[index] = Image.createImage(data, 0, data.length);
                in.close();
            } catch (Exception e) {
                try {
                    if (adKind == 0) {
                        adImages[index] = Image.createImage("/ads/main_menu_ad.png");
                    } else if (adKind == 1) {
                        adImages[index] = Image.createImage("/ads/in_game_ad.png");
                    }
                } catch (Exception err0) {
                }
            }
        } else {
            try {
                if (adKind == 0) {
                    adImages[index] = Image.createImage("/ads/main_menu_ad.png");
                } else if (adKind == 1) {
                    adImages[index] = Image.createImage("/ads/in_game_ad.png");
                }
            } catch (Exception err1) {
            }
        }
    }

    /**
     * Writes the downloaded bytes in loadAd's layout, into wr_ad0 or wr_ad1.
     */
    private void saveAd(int index) {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(networkTask.dataLength);
            for (int i = 0; i < networkTask.dataLength; i++) {
                byte data = networkTask.imageData[i];
                dataOut.writeByte(data);
            }
            byte[] bytes = byteOut.toByteArray();
            writeRecord("wr_ad" + index, bytes, 1);
            byteOut.close();
            dataOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The write order is the settings format and must match loadSettings exactly. A field added to
     * one method must go in at the same place in the other. Strings go through writeUTF, so none
     * of them may be null.
     */
    private void saveSettings() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            dataOut.writeInt(gamesPlayed);
            dataOut.writeInt(wins);
            dataOut.writeInt(losses);
            dataOut.writeInt(fireCount);
            dataOut.writeInt(rescueCount);
            dataOut.writeInt(totalRescues);
            dataOut.writeInt(adSlots[1][2]);
            dataOut.writeInt(adSlots[0][2]);

            for (int i = 0; i < 5; i++) {
                dataOut.writeUTF(highScoreNames[i]);
                dataOut.writeInt(highScoreValues[i][0]);
                dataOut.writeInt(highScoreValues[i][1]);
            }

            dataOut.writeBoolean(gameInProgress);
            dataOut.writeByte(currentLevel);
            dataOut.writeInt(livesLeft);
            dataOut.writeInt(totalScore);
            dataOut.writeBoolean(hasSavedGame);
            dataOut.writeUTF(saveOwner);
            dataOut.writeInt(levelCount);
            dataOut.writeUTF(networkTask.userToken);
            dataOut.writeUTF(playerName);
            dataOut.writeBoolean(tutorialsEnabled);
            dataOut.writeBoolean(super.soundOn);
            for (int i = 0; i < 4; i++) {
                dataOut.writeByte(tutorialShown[i]);
            }

            byte[] bytes = byteOut.toByteArray();
            writeRecord("wr_Settings", bytes, 1);
            byteOut.close();
            dataOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the record in saveSettings order. With no record, it sets defaults, installs the
     * bundled level pack and saves. A read error part way keeps the fields read so far and leaves
     * the rest unchanged.
     */
    private void loadSettings() {
        DataInputStream in = readRecord("wr_Settings", 1);
        if (in != null) {
            try {
                gamesPlayed = in.readInt();
                wins = in.readInt();
                losses = in.readInt();
                fireCount = in.readInt();
                rescueCount = in.readInt();
                totalRescues = in.readInt();
                adSlots[1][2] = in.readInt();
                adSlots[0][2] = in.readInt();
                for (int i = 0; i < 5; i++) {
                    highScoreNames[i] = in.readUTF();
                    highScoreValues[i][0] = in.readInt();
                    highScoreValues[i][1] = in.readInt();
                }
                gameInProgress = in.readBoolean();
                currentLevel = in.readByte();
                livesLeft = in.readInt();
                totalScore = in.readInt();
                hasSavedGame = in.readBoolean();
                saveOwner = in.readUTF();
                levelCount = in.readInt();
                networkTask.userToken = in.readUTF();
                playerName = in.readUTF();
                tutorialsEnabled = in.readBoolean();
                super.soundOn = in.readBoolean();
                tutorialShown = new byte[4];
                for (int i = 0; i < 4; i++) {
                    tutorialShown[i] = in.readByte();
                }
                in.close();
            } catch (IOException e) {
            }
        } else {
            // Initialize values if no data found
            gamesPlayed = 0;

            wins = 0;
            losses = 0;
            fireCount = 0;
            rescueCount = 0;
            totalRescues = 0;
            adSlots[1][2] = 0;
            adSlots[0][2] = 0;

            for (int i = 0; i < 5; i++) {
                highScoreNames[i] = "PLAYER";
                highScoreValues[i][0] = 1000 + (500 * (10 - i));
                highScoreValues[i][1] = 10 - i;
            }

            gameInProgress = false;
            currentLevel = 0;
            // startLives was already read by loadGlobalConfig earlier in the constructor.
            livesLeft = startLives;
            totalScore = 0;
            hasSavedGame = false;
            saveOwner = "";
            levelCount = 0;
            networkTask.userToken = "";
            playerName = "";
            tutorialsEnabled = true;
            super.soundOn = true;
            tutorialShown = new byte[4];
            for (int i = 0; i < 4; i++) {
                tutorialShown[i] = 0;
            }
            // On first run the bundled pack is copied into wr_Levels.
            saveLevelPack((byte[])null, (String)null);
            saveSettings();
        }
    }

    /**
     * Works from the tile size that loadGameImages sets, so it must run after images load.
     * Example: a 176-px-wide screen with 16-px cells gives 11 visible columns, a visible width of
     * 176 and a centre of 88.
     */
    private void computeLayout() {
        levelPixelWidth = levelWidth * camera.tileWidth;
        levelPixelHeight = levelHeight * camera.tileHeight;
        needScrollX = GameView2.screenWidth < levelPixelWidth;
        needScrollY = GameView2.screenHeight < levelPixelHeight;
        visibleCols = GameView2.screenWidth / camera.tileWidth;
        visibleRows = GameView2.screenHeight / camera.tileHeight;
        visibleWidth = visibleCols * camera.tileWidth;
        visibleHeight = visibleRows * camera.tileHeight;
        viewCenterX = visibleWidth >> 1;
        viewCenterY = visibleHeight >> 1;
        int usedWidth = needScrollX ? visibleWidth : levelPixelWidth;
        int usedHeight = needScrollY ? visibleHeight : levelPixelHeight;
        // Shift binds looser than minus, so this is (screen - used) / 2. Example: screen 176 with
        // 16 px cells. A level 8 cells wide is 128 px, needs no scrolling, and gets boardOffsetX 24.
        // At 14 cells (224 px) it scrolls, with 11 visible columns and boardOffsetX 0.
        boardOffsetX = GameView2.screenWidth - usedWidth >> 1;
        boardOffsetY = GameView2.screenHeight - usedHeight >> 1;
    }

    /**
     * 	Advances the splash screens and the running game.
     */
    public final void update() {
        // Nothing advances after stopGame clears super.running.
        if (!super.running) {
            return;
        }

        // Splash sequence: screen 0 moves to the logo (1). After 2000 ms the logo moves to 7,
        // which goes straight on to main menu 2. Screen 15 runs the game.
        switch(screenState) {
            case 0:
                setScreen(1);
                lastTickTime = System.currentTimeMillis();
                break;

            case 1:
                if (System.currentTimeMillis() - lastTickTime > 2000) {
                    setScreen(7);
                }
                break;

            case 7:
                setScreen(2);
                break;

            case 15:
                updateStateMachine();
                break;
        }
    }

    /**
     * Starts the three-phase countdown that tickCountdown runs.
     */
    public final void startCountdown()
    {
        panning = true;
        doorAnimation = 20;
        panProgress = 0;
    }

    /**
     * With startCountdown's values there are three phases. First, 15 ticks count panProgress up.
     * Next, 20 ticks count doorAnimation down; levelComplete is set on the last. Last, 15 ticks
     * count panProgress back to 0, which ends panning. Throughout, updatePlaying skips updateSlide
     * and queueMove ignores keys.
     */
    private void tickCountdown()
    {
        if (doorAnimation > 0 && panProgress < 15)
        {
            panProgress += 1;
        }

        if (doorAnimation > 0 && panProgress == 15)
        {
            doorAnimation -= 1;
            if (doorAnimation == 0)
            {
                levelComplete = true;
                return;
            }
        } else if (doorAnimation == 0 && panProgress > 0 && panProgress < 16)
        {
            panProgress -= 1;
            if (panProgress == 0)
            {
                panning = false;
            }
        }
    }

    /**
     * Repaints at once so the loading bar updates during blocking loads.
     */
    private void setProgress(int current, int total)
    {
        progressValue = current;
        progressMax = total;
        camera.flushRepaint();
    }

    /**
     * Shows a wait message; from then on readKeys reacts only to back.
     */
    private void showMessage(String message)
    {
        waitingForNetwork  = true;
        pendingTitle               = message;
        camera.flushRepaint();
    }

    /**
     * Releases downloaded data and hides the wait message.
     */
    public final void stopNetwork()
    {
        if (networkTask != null) {
            networkTask.clearImageData();
        }

        camera.invalidateLayout();
        waitingForNetwork = false;
    }

    /**
     * Game logic advances only on subScreen 0; the options, preview and result panels freeze the
     * board.
     */
    private void updateStateMachine()
    {
        switch (subScreen) {
            case 0:
                updateGame();
                break;
        }
    }

    /**
     * Advances the player, landing and all-filled animations by one frame per tick, and ends the
     * landing animation when its last frame and the tick gate allow.
     */
    private void updateAnimations()
    {
        // animIndex is 4 × slideState + facing, or 12 while roundState is 2. A push to the right
        // (state 2, facing 3) gives 11. A new index restarts at frame 0; the same index loops over
        // its row length in animationFrames[0].
        int oldAnimIndex = animIndex;

        switch (slideState)
        {
            case 0:
                if (facing == 0)
                {
                    animIndex = 0;
                }

                if (facing == 1)
                {
                    animIndex = 1;
                }

                if (facing == 2)
                {
                    animIndex = 2;
                }

                if (facing == 3)
                {
                    animIndex = 3;
                }
                break;
            case 1:
                if (facing == 0)
                {
                    animIndex = 4;
                }

                if (facing == 1)
                {
                    animIndex = 5;
                }

                if (facing == 2)
                {
                    animIndex = 6;
                }

                if (facing == 3)
                {
                    animIndex = 7;
                }
                break;
            case 2:
                if (facing == 0)
                {
                    animIndex = 8;
                }

                if (facing == 1)
                {
                    animIndex = 9;
                }

                if (facing == 2)
                {
                    animIndex = 10;
                }

                if (facing == 3)
                {
                    animIndex = 11;
                }break;
        }

        if (roundState == 2)
        {
            animIndex = 12;
        }

        if (animIndex != oldAnimIndex)
        {
            animFrame = 0;
            animTicks = 0;
        } else if (animFrame + 1 == animationFrames[0][animIndex].length)
        {
            animFrame = 0;
        } else
        {
            animFrame += 1;
        }

        // newState becomes 1 only when the landing animation has reached its second-to-last frame.
        int newState = 0;
        int prevState = movingTileFlag;
        movingTileFlag = (hasMovingTile) ? 1 : 0;

        // When the landing starts or ends, its frames and the shared tick count restart.
        if (movingTileFlag != prevState)
        {
            movingTileFrame = 0;
            animTicks = 0;
        } else
        {
            // Row 0 of the landing sprite loops while nothing is landing.
            if (movingTileFlag == 0)
            {
                if (movingTileFrame + 1 == animationFrames[1][movingTileFlag].length)
                {
                    movingTileFrame = 0;
                } else
                {
                    movingTileFrame += 1;
                }
            } else if (movingTileFlag == 1)
            {
                // The landing animation plays once. Near its last frame newState is raised, and
                // clearMovingTile runs only when animTicks has also reached
                // animationFrames[2][1].length.
                if (movingTileFrame + 1 == animationFrames[1][movingTileFlag].length - 1)
                {
                    newState = 1;
                } else
                {
                    movingTileFrame += 1;
                }
            }
        }

        // All-filled row 0 loops while targets remain. Row 1 counts up until the frame equals the
        // row length and then holds.
        int val = allFilledFlag;
        allFilledFlag = (allTargetsFilled) ? 1 : 0;

        if (allFilledFlag != val)
        {
            allFilledFrame = 0;
        } else if (allFilledFlag == 0)
        {
            if (allFilledFrame + 1 == animationFrames[2][allFilledFlag].length)
            {
                allFilledFrame = 0;
            } else
            {
                allFilledFrame = allFilledFrame + 1;
            }
        } else if ((allFilledFlag == 1)
                && (allFilledFrame != animationFrames[2][allFilledFlag].length))
        {
            allFilledFrame += 1;
        }

        // animTicks counts up to the length of all-filled row 1 and stops there; only then can a
        // pending landing end.
        if (animTicks != animationFrames[2][1].length)
        {
            animTicks += 1;
        } else if (newState != 0)
        {
            clearMovingTile();
        }

    }

    /**
     * One play tick: movement or countdown, then the gauge, then the round-end checks. If the
     * gauge reaches 100 in the same tick that time runs out, roundState ends as 2 because that
     * check runs later.
     */
    private void updatePlaying() {
        // While camera.pointerMoving is set, the current facing is queued again each tick.
        if (camera.pointerMoving) {
            queueMove(facing);
        }
        if (panning) {
            tickCountdown();
        } else {
            updateSlide();
        }
        // Code 6 is the player standing on a target.
        onTargetTile = tiles[playerX][playerY] == 6;
        progressCounter += 1;
        if (progressCounter > progressInterval) {
            progressCounter = 0;
            if (onTargetTile) {
                // With progressStep 6, on a target 96 becomes 100, not 102; off a target, 10
                // becomes 7.
                progressPercent = Math.min(100, progressPercent + progressStep);
            } else {
                progressPercent = Math.max(0, progressPercent - (progressStep >> 1));
            }
        }
        // Example: gaugeHeight 40 at 55 percent gives 22. Worked out each tick, so a heat that
        // loadGame restored shows at once.
        progressBarHeight = (camera.gaugeHeight * progressPercent / 100);
        // The round ends once elapsedMinutes passes timeLimit with elapsedSeconds at 0.
        if (elapsedMinutes > timeLimit && elapsedSeconds == 0) {
            roundState = 3;
        }
        if (progressPercent >= 100) {
            // Holds the gauge loss for 50 ticks before the life-lost panel.
            winDelay = 50;
            roundState = 2;
        }
        // Checked every tick, but the allTargetsFilled flag lets the countdown start only once.
        if ((placedCount == targetCount) && !allTargetsFilled) {
            startCountdown();
            allTargetsFilled = true;
        }
    }

    /**
     * Handles the current roundState. Each nonzero state ends in a subScreen change, so
     * updateStateMachine stops calling this method until play resumes. Time left is read before
     * anything changes in this tick.
     */
    private void updateGame() {
        int timer = timeLimit - elapsedMinutes;
        int seconds = 60 - elapsedSeconds;
        updateAnimations();

        switch (roundState) {
            case 0:
                updatePlaying();
                break;

            case 1:
                pauseClock();
                // Example: timeLimit 4, elapsedMinutes 2, elapsedSeconds 15 gives 2 × 60 + 45 = 165
                // seconds. Three placed gives 300, plus a 825 time bonus, minus 40 for 40 moves:
                // 1085. Many moves can make the result negative.
                remainingSeconds = (timer * 60) + seconds;
                // 100 points for each pushable on a target when the level ends.
                targetPoints = placedCount * 100;
                timeBonus = remainingSeconds * 5;
                movePenalty = movesUsed * 1;
                levelScore = targetPoints + timeBonus - movePenalty;

                // Grants a life for crossing a 5000-point boundary. totalScore 4800 plus
                // levelScore 300 gives 4800 + 300 = 5100, so a life is added. At most one life is
                // added per level, even if the level score crosses two boundaries.
                if (((totalScore % 5000) + levelScore) >= 5000) {
                    livesLeft++;
                }

                totalScore += levelScore;
                // changeScreen(3) also advances currentLevel and saves.
                changeScreen((byte) 3);
                break;

            case 2:
                if (winDelay > 0) {
                    winDelay -= 1;
                } else {
                    fireCount++;
                    pauseClock();
                    // changeScreen(4) takes a life and saves.
                    changeScreen((byte) 4);
                }
                break;

            case 3:
                rescueCount++;
                pauseClock();
                changeScreen((byte) 4);
                break;
        }
    }

    // Fungsi kalau di back pas di loading screen, mau mutusin internetnya kalau lagi connect
    private void finishNetworkTask()
    {
        // The cancelled flag makes updateNetwork() ignore the response when the thread finishes.
        networkTask.cancelled = true;
        // ini kalau waktu lagi upload highscore
        if (screenState == 26)
        {
            // Cancelling the score-upload prompt still records the score locally.
            insertHighScore();
        }
        stopNetwork();
    }

    /**
     * Handles key input.
     */
    public final void readKeys()
    {
        if (waitingForNetwork)
        {
            if (isBackPressed())
            {
                finishNetworkTask();
            }
            return;
        }
        // Top-level screens: 2 main menu, 3 settings, 4 help text, 5 exit prompt, 6 credits, 13
        // high scores, 15 game, 21 new-game confirm, 22 map download confirm, 23 log-in form, 24
        // help menu, 25 status message, 26 upload prompt.
        switch (screenState) {
            case 0:
                return;
            case 1:
                return;

            case 2:
                updateMainMenu();
                break;

            case 3:
                updateMenu();
                break;

            case 4:
                if ((pressedKey == Canvas.KEY_NUM2) || (pressedKey == GameView.upKey)) {
                    if (scrollIndex > 0) {
                        scrollIndex -= 1;
                    }
                } else if ((pressedKey == Canvas.KEY_NUM8) || (pressedKey == GameView.downKey)) {
                    // Scrolling stops visibleItems lines before the end.
                    if (scrollIndex < helpPages.length - visibleItems) {
                        scrollIndex += 1;
                    }
                } else if (isBackPressed()) {
                    // Back returns to the help menu.
                    setScreen(24);
                }
                break;

            case 5:
                updateInGameMenu();
                break;

            case 6:
                if ((pressedKey == Canvas.KEY_NUM2) || (pressedKey == GameView.upKey)) {
                    if (scrollIndex > 0) {
                        scrollIndex -= 1;
                    }
                } else if ((pressedKey == Canvas.KEY_NUM8) || (pressedKey == GameView.downKey)) {
                    if (scrollIndex < creditsLines.length - visibleItems) {
                        scrollIndex += 1;
                    }
                } else if (isBackPressed()) {
                    setScreen(2);
                }
                break;

            case 13:
                updateNameEntry();
                break;

            case 15:
                updateLevelSelect();
                break;

            case 21:
                // Confirming replaces the run in progress with a new one from level 0.
                if (isSelectPressed()) {
                    startNewGame();
                    startLevelFromSelect();
                    setScreen(15);
                } else if (isBackPressed()) {
                    setScreen(2);
                }
                break;

            case 22:
                updateConfirm();
                break;

            case 23:
                updateTextInput();
                break;

            case 24:
                updateHelpMenu();
                break;

            case 25:
                if (isSelectPressed()) {
                    // Select inserts a pending score only when the log-in was not started by
                    // startUpload; otherwise it moves on to messageNext.
                    if (scoreUploadPending && (!highScoreFlow)) {
                        insertHighScore();
                        scoreUploadPending = false;
                    } else {
                        setScreen(messageNext);
                    }
                }
                break;

            case 26:
                if (isSelectPressed()) {
                    // Select logs in first and keeps the score pending; back records it locally
                    // without uploading.
                    camera.invalidateLayout();
                    scoreUploadPending = true;
                    startUpload();
                } else if (isBackPressed()) {
                    insertHighScore();
                }
                break;
        }
    }

    /**
     * True when lineCount lines of text need at least the dialog height minus twice
     * camera.paddingY. Example: line height 12, 10 lines, dialogHeight 130, paddingY 6 gives
     * 120 >= 118, so a scrollbar is needed.
     */
    private boolean linesOverflow(int lineCount) {
        int lineSpacing = camera.getLineHeight() * lineCount;
        int availableHeight = camera.dialogHeight - (camera.paddingY << 1);
        return lineSpacing >= availableHeight;
    }

    /**
     * Moves through the two entries with up and down. Select opens the chosen page, and '1' or '2'
     * open Controls or Gameplay directly. The first line of each page file is the whole text,
     * wrapped to the dialog width minus four paddings.
     */
    private void updateHelpMenu()
    {
        helpIndex = navigateIndex(helpItems.length, helpIndex, 0);

        String pageText = null;

        if (isSelectPressed()) {
            switch (helpIndex) {
                case 0:
                    scrollIndex = 0;
                    menuTitle = "Controls";
                    pageText = readLines("/controls.txt")[0];
                    helpPages = camera.wrapText(super.fontImages, pageText, camera.dialogWidth - (camera.paddingX << 2));
                    needsScrollbar = linesOverflow(helpPages.length);
                    setScreen(4);
                    break;
                case 1:
                    scrollIndex = 0;
                    menuTitle = "Gameplay";
                    pageText = readLines("/gameplay.txt")[0];
                    helpPages = camera.wrapText(super.fontImages, pageText, camera.dialogWidth - (camera.paddingX << 2));
                    needsScrollbar = linesOverflow(helpPages.length);
                    setScreen(4);
                    break;
            }
        }
        else {
            switch (pressedKey) {
                case 49:
                    helpIndex = 0;
                    scrollIndex = 0;
                    menuTitle = "Controls";
                    pageText = readLines("/controls.txt")[0];
                    helpPages = camera.wrapText(super.fontImages, pageText, camera.dialogWidth - (camera.paddingX << 2));
                    needsScrollbar = linesOverflow(helpPages.length);
                    setScreen(4);
                    break;
                case 50:
                    helpIndex = 1;
                    scrollIndex = 0;
                    menuTitle = "Gameplay";
                    pageText = readLines("/gameplay.txt")[0];
                    helpPages = camera.wrapText(super.fontImages, pageText, camera.dialogWidth - (camera.paddingX << 2));
                    needsScrollbar = linesOverflow(helpPages.length);
                    setScreen(4);
                    break;
                default:
                    break;
            }
        }

        if (isBackPressed()) {
            setScreen(2);
        }
    }

    /**
     * Has two modes. While a new score's name is typed, select stores a non-empty name in
     * newScoreSlot. Otherwise select uploads the player's own listed score, logging in first when
     * no token is stored.
     */
    private void updateNameEntry()
    {
        if (enteringName) {
            handleNameKeys();
            if ((pressedKey == GameView.leftSoftKey) || (pressedKey == GameView.fireKey)) {
                if (nameEntry.length() != 0) {
                    highScoreNames[newScoreSlot] = nameEntry;
                    newScoreSlot = -1;
                    enteringName = false;
                    nameEntry = "";
                    saveSettings();
                }
            }
        } else {
            if (isSelectPressed()) {
                int foundIndex = -1;

                for (int index = 0; index < 5; index++) {
                    if (highScoreNames[index].equals(playerName)) {
                        foundIndex = index;
                        break;
                    }
                }

                if (networkTask.hasUserToken()) {
                    if (foundIndex != -1) {
                        // The score value becomes the last field of the stats string.
                        uploadKind = highScoreValues[foundIndex][0];
                        startHighScoreUpload();
                    } else {
                        showStatus("Name not on the high scores list", screenState);
                    }
                } else {
                    returnScreen = screenState;
                    startUpload();
                }
            } else if (isBackPressed()) {
                setScreen(2);
            }
        }
    }

    /**
     * Multi-tap entry up to six characters. Pressing the same key again swaps the last letter for
     * the next one, so '2' twice gives "A" and then "B", while a new key appends its first letter.
     * Right starts a new character on the last key, and left or key codes -8 and -11 delete one.
     */
    private void handleNameKeys() {
        // A leading '0' typed with key 0 is dropped on the next call.
        if (nameEntry.startsWith("0")) {
            nameEntry = nameEntry.substring(1);
        }

        keyLetters = new String[] {"0", "1", "ABCabc2", "DEFdef3", "GHIghi4", "JKLjkl5", "MNOmno6", "PQRSpqrs7", "TUVtuv8", "WXYZwxyz9"};

        int[] keys = {Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
                Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8,
                Canvas.KEY_NUM9};

        if (nameEntry.length() <= 6) {
            for (int i = 0; i < keys.length; i++) {
                if (pressedKey == keys[i]) {
                    if (!nameFieldActive) {
                        lastKeyTime = System.currentTimeMillis();
                    }
                    // At length 0 or 6 any key takes the replace path: on an empty name it starts
                    // fresh, and at six it changes the last letter instead of appending.
                    if ((nameEntry.length() == 0) || (nameEntry.length() == 6)) {
                        lastKeyIndex = i;
                    }
                    if (lastKeyIndex == i) {
                        if (nameEntry.length() > 0) {
                            nameEntry = nameEntry.substring(0, nameEntry.length() - 1);
                        }
                        // Wraps within the key's set; "ABCabc2" has 7 entries, so index 7 wraps to
                        // 0.
                        keyCharIndex %= keyLetters[i].length();
                        char letter = keyLetters[i].charAt(keyCharIndex);
                        nameEntry = nameEntry + letter;
                        keyCharIndex = (keyCharIndex + 1) % keyLetters[i].length();
                    } else {
                        keyCharIndex = 0;
                        if ((lastKeyIndex != i) && (nameEntry.length() != 6)) {
                            if (nameEntry.length() < 6) {
                                nameEntry = nameEntry + keyLetters[i].charAt(keyCharIndex % keyLetters[i].length());
                            }
                            // Keys 0 and 1 have a single character each, so the index is not
                            // advanced for them.
                            if (i > 1) {
                                keyCharIndex++;
                            }
                        }
                    }
                    lastKeyIndex = i;
                }
            }
        }
        // '#' and the right soft key skip the delete and repeat steps below.
        if ((pressedKey == Canvas.KEY_POUND) || (pressedKey == GameView.rightSoftKey)) {
            return;
        }
        if ((pressedKey == GameView.leftKey) || (pressedKey == -8) || (pressedKey == -11)) {
            if (nameEntry.length() <= 0) {
                return;
            }
            if (!nameFieldActive) {
                lastKeyTime = System.currentTimeMillis();
            }
            keyCharIndex = 0;
            nameEntry = nameEntry.substring(0, nameEntry.length() - 1);
        } else {
            if ((pressedKey == GameView.rightKey)
                    && (lastKeyIndex != -1)
                    && (nameEntry.length() < 6)
                    && (nameEntry.length() > 0)) {
                if (!nameFieldActive) {
                    lastKeyTime = System.currentTimeMillis();
                }
                char letter = keyLetters[lastKeyIndex].charAt(0);
                keyCharIndex = 1;
                nameEntry += letter;
            }
        }
    }

    /**
     * Edits one field of the log-in form, up to 20 characters, through the shared inputText. Up or
     * down switches fields and resets the multi-tap state, and select submits the form.
     */
    private void updateTextInput()
    {
        inputText = (nameFieldActive) ? loginName : loginPassword;
        handleTextInput(20, 0, returnScreen);
        if (nameFieldActive) {
            loginName = inputText;
        } else {
            loginPassword = inputText;
        }
        if ((pressedKey == GameView.upKey) || (pressedKey == GameView.downKey)) {
            nameFieldActive = !nameFieldActive;
            lastKeyIndex = -1;
            keyCharIndex = 0;
        }
        if (isSelectPressed()) {
            startLogin();
        }
    }

    private void updateConfirm() {
        if (isBackPressed()) {
            setScreen(2);
        }
        // '1' also confirms. With a stored token the map request starts at once; otherwise
        // the player logs in first.
        if (isSelectPressed() || (pressedKey == Canvas.KEY_NUM1)) {
            if (networkTask.hasUserToken()) {
                startMapRequest();
            } else {
                returnScreen = screenState;
                startUpload();
            }
        }
    }

    private void startNetworkThread()
    {
        // Each request runs on a fresh thread.
        networkThread = new Thread(networkTask);
        networkThread.start();
    }

    /**
     * Starts a request whose reply goes to handleLoginResult with highScoreFlow set. A success
     * therefore returns to the current screen rather than to returnScreen.
     */
    private void startUpload()
    {
        waitingForNetwork = true;
        showMessage("Connecting to server.. Please wait.");
        networkOp = 0;
        highScoreFlow = true;
        networkTask.setPositionUrl();
        startNetworkThread();
    }

    /**
     * Logs in with the typed name and password; a success returns to returnScreen.
     */
    private void startLogin()
    {
        showMessage("Connecting to server.. Please wait.");
        networkOp = 0;
        highScoreFlow = false;
        networkTask.setLoginUrl(loginName, loginPassword);
        startNetworkThread();
    }

    /**
     * First phase of a map download: asks the server for the user's map, after which
     * handleMapResult starts the second phase.
     */
    private void startMapRequest() {
        showMessage("Connecting to server.. Please wait.");
        networkOp = 3;
        downloadingMap = false;
        networkTask.setUserUrl();
        startNetworkThread();
    }

    /**
     * Asks for an ad URL for slot adType, using that slot's three adSlots values;
     * handleScoreResult then downloads the image.
     */
    private void startAdRequest(byte adType)
    {
        showMessage("High score uploaded.. Updating ads..");
        networkOp = 1;
        adKind = adType;
        downloadingAd = false;
        networkTask.setAdUrl(adSlots[adKind][0], adSlots[adKind][1], adSlots[adKind][2]);
        startNetworkThread();
    }

    /**
     * Uploads the counters; uploadKind 0 makes the result message read as stats.
     */
    private void startStatsUpload()
    {
        showMessage("Connecting to server.. Please wait.");
        networkOp = 2;
        uploadKind = 0;
        networkTask.setStateUrl(buildScoreString());
        startNetworkThread();
    }

    /**
     * Keeps uploadKind as the caller set it, so the result message reads as a high score.
     */
    private void startHighScoreUpload()
    {
        showMessage("Connecting to server.. Please wait.");
        networkOp = 2;
        networkTask.setStateUrl(buildScoreString());
        startNetworkThread();
    }

    public final void updateNetwork()
    {
        // A cancelled request is dropped before its reply is parsed.
        if (networkTask.cancelled)
        {
            return;
        }
        networkTask.parseResponse();
        switch (networkOp) {
            case 0:
                handleLoginResult();
                break;
            case 1:
                handleScoreResult();
                break;
            case 2:
                handleStatsResult();
                break;
            case 3:
                handleMapResult();
                break;
        }
    }

    /**
     * On status 0, items[0] is the player name and items[1] the token, and both are saved. Status
     * -1 keeps the current screen, while any other failure reopens the log-in form (23).
     */
    private void handleLoginResult()
    {
        int targetScreen = screenState;
        String message;

        if (networkTask.statusCode == 0)
        {
            networkTask.userToken = networkTask.items[1];
            playerName = networkTask.items[0];
            saveSettings();
            if (!highScoreFlow)
            {
                targetScreen = returnScreen;
            }
            message = "Log-in success!" + playerName.toUpperCase() + "!";
        } else
        {
            targetScreen = (networkTask.statusCode == -1) ? screenState : 23;
            message = networkTask.items[0].toUpperCase();
        }

        showStatus(message, targetScreen);
        stopNetwork();
    }

    /**
     * Each ad kind takes two phases. Without downloadingAd, a status 0 reply carries the image URL
     * and the download starts. With it, the image is stored, shown, and the view counter reset.
     * After the main-menu ad, an in-game counter at 5 or more chains a request for kind 1.
     */
    private void handleScoreResult()
    {
        int targetScreen = screenState;
        String message;

        if (downloadingAd) {
            saveAd(adKind);
            loadAd(adKind);
            adSlots[adKind][2] = 0;

            if (adKind == 0 && adSlots[1][2] >= 5) {
                startAdRequest((byte) 1);
                return;
            }
            message = "Connection successful";
        } else {
            if (networkTask.statusCode == 0) {
                downloadUrl = networkTask.items[0];
                showMessage("Downloading new ad..");
                networkOp = 1;
                downloadingAd = true;
                networkTask.setImageUrl(downloadUrl);
                startNetworkThread();
                return;
            }

            targetScreen = screenState;

            if (adKind == 0 && adSlots[1][2] >= 5) {
                startAdRequest((byte) 1);
                return;
            }
            message = networkTask.items[0].toUpperCase();
        }

        showStatus(message, targetScreen);
        stopNetwork();
    }

    /**
     * Phase one (status 0) yields the map name in items[0] and the data URL in items[2], then
     * starts the download. Phase two replaces the level pack, ends the current run and any save,
     * and then uploads stats.
     */
    private void handleMapResult() {
        if (downloadingMap) {
            showMessage("Processing new map data..");
            gameInProgress = false;

            if (hasSavedGame) {
                deleteStore("wr_SaveGame");
                hasSavedGame = false;
            }
            saveLevelPack(networkTask.imageData, mapName);

            startStatsUpload();
        } else if (networkTask.statusCode == 0) {
            mapName = networkTask.items[0];
            downloadUrl = networkTask.items[2];
            showMessage("Downloading map " + mapName);
            networkOp = 3;
            downloadingMap = true;
            networkTask.setDataUrl(downloadUrl);
            startNetworkThread();
        } else {
            int targetScreen = screenState;
            showStatus(networkTask.items[0].toUpperCase(), targetScreen);
            stopNetwork();
        }
    }

    /**
     * On success the counters reset, then an ad request starts for any slot with 5 or more views,
     * the main-menu slot first. Each ad request chains to the next on its own.
     */
    private void handleStatsResult()
    {
        String message;

        if (networkTask.statusCode == 0)
        {
            resetStats();
            if (adSlots[0][2] >= 5)
            {
                startAdRequest((byte) 0);
                return;
            }
            if (adSlots[1][2] >= 5)
            {
                startAdRequest((byte) 1);
                return;
            }
            message = (uploadKind == 0) ? "Stats uploaded." : "High Score uploaded.";
            showStatus(message, screenState);
        } else
        {
            showStatus(networkTask.items[0].toUpperCase(), screenState);
        }
        stopNetwork();
    }

    /**
     * Clears the counters after a successful upload; the ad view counters are kept.
     */
    private void resetStats() {
        gamesPlayed = 0;

        wins = 0;
        losses = 0;
        fireCount = 0;
        rescueCount = 0;
        totalRescues = 0;
    }

    private void updateMainMenu()
    {
        // Left, right, '4' and '6' move through the eight entries with wrap-around.
        menuIndex = navigateIndex(mainMenuItems.length, menuIndex, 1);

        // Without a game in progress the continue entry is skipped
        if (!gameInProgress)
        {
            // Without a game in progress, index 0 is skipped: left lands on the last entry and
            // right on 1.
            if ((menuIndex == 0) && ((pressedKey == Canvas.KEY_NUM4) || (pressedKey == GameView.leftKey)) )
            {
                menuIndex = mainMenuItems.length - 1;
            }
            if ((menuIndex == 0) && ((pressedKey == Canvas.KEY_NUM6) || (pressedKey == GameView.rightKey)) )
            {
                menuIndex = 1;
            }
        }

        // The '5' key selects like the fire key.
        if (isSelectPressed() || (pressedKey == Canvas.KEY_NUM5))
        {
            switch (menuIndex)
            {
                case 0: // continue
                    if (hasSavedGame)
                    {
                        // With a save, continue restores it and skips the preview; without one,
                        // the current level restarts from its preview.
                        continueSavedGame();
                    } else
                    {
                        startLevelFromSelect();
                    }
                    setScreen(15);
                    break;

                case 1: // new game
                    if (gameInProgress)
                    {
                        // A run already in progress asks for confirmation on screen 21 first.
                        setScreen(21);
                    } else
                    {
                        startNewGame();
                        startLevelFromSelect();
                        setScreen(15);
                    }
                    break;

                case 2: // settings screen
                    settingIndex = 0;
                    setScreen(3);
                    break;

                case 3: // high scores screen
                    setScreen(13);
                    break;

                case 4: // download level screen
                    setScreen(22);
                    break;

                case 5: // help screen
                    helpIndex = 0;
                    setScreen(24);
                    break;

                case 6: // credits screen
                    setScreen(6);
                    break;

                case 7: // exit screen
                    setScreen(5);
                    break;
            }
        }
    }

    /**
     * Exit prompt: select saves and stops the game loop, and back returns to the screen saved
     * before the prompt.
     */
    private void updateInGameMenu()
    {
        if (isSelectPressed())
        {
            saveSettings();
            stopGame();
        } else if (isBackPressed())
        {
            setScreen(savedState);
        }
    }

    /**
     * Handles keys inside the game screen by subScreen: 0 play, 1 options, 2 preview, 3 level
     * cleared, 4 life lost, 5 retry confirm, 6 save-and-quit confirm, 7 final win, 8 tutorial
     * text. All keys are ignored while loading.
     */
    private void updateLevelSelect()
    {
        if (inputSuppressed)
        {
            return;
        }

        switch (subScreen) {
            case 0:
                updateGameplay();
                break;
            case 1:
                updateOptions();
                break;
            case 2:
                if (pressedKey != 0) {
                    // Any key leaves the preview; the layout is computed from the loaded level
                    // first.
                    computeLayout();
                    changeScreen((byte) 0);
                }
                break;
            case 3:
                updateLevelComplete();
                break;
            case 4:
                updatePause();
                break;
            case 5:
                if (isSelectPressed()) {
                    // A retry costs a life and reloads the same level.
                    livesLeft -= 1;
                    startNextLevel();
                } else if (isBackPressed())
                    changeScreen((byte) 1);
                break;
            case 6:
                if (isSelectPressed()) {
                    // Saves the board, then returns to the main menu.
                    saveGame();
                    returnToMenu();
                } else if (isBackPressed())
                    changeScreen((byte) 1);
                break;
            case 7:
                if (pressedKey != 0) {
                    returnToMenu();
                    // After the final win the score goes into the table. Without a token and with
                    // a qualifying score, the upload prompt shows first.
                    if (networkTask.hasUserToken()) {
                        insertHighScore();
                    } else {
                        returnScreen = 13;
                        if (findHighScoreSlot() != -1) {
                            setScreen(26);

                        } else {
                            insertHighScore();
                        }
                    }
                }
                break;
            case 8:
                if ((pressedKey == Canvas.KEY_NUM2) || (pressedKey == GameView.upKey)) {
                    if (scrollIndex > 0) {
                        scrollIndex -= 1;
                    }
                } else if ((pressedKey == Canvas.KEY_NUM8) || (pressedKey == GameView.downKey)) {
                    if (scrollIndex < tutorialLines.length - visibleItems) {
                        scrollIndex += 1;
                    }
                } else if (isBackPressed()) {
                    if (pendingScreen == 4) {
                        changeScreen((byte) 1);
                    } else
                        changeScreen((byte) 0);
                }
                break;
        }
    }

    /**
     * Puts totalScore and currentLevel at findHighScoreSlot, shifting the lower rows down and
     * dropping the last. For slot 1, rows 3 to 4, 2 to 3 and 1 to 2 move, then the new row is
     * written. Without a token the name is typed on screen 13; with no slot the table is
     * unchanged.
     */
    private void insertHighScore()
    {
        scoreUploadPending = false;
        int foundIndex = findHighScoreSlot();
        if (foundIndex != -1)
        {
            for (int index = 3; index >= foundIndex; index--)
            {
                highScoreNames[index + 1] = highScoreNames[index];
                highScoreValues[index + 1][0] = highScoreValues[index][0];
                highScoreValues[index + 1][1] = highScoreValues[index][1];
            }
            highScoreValues[foundIndex][0] = totalScore;
            highScoreValues[foundIndex][1] = currentLevel;
            newScoreSlot = foundIndex;
            if (networkTask.hasUserToken())
            {
                highScoreNames[foundIndex] = playerName;
                enteringName = false;
            } else
            {
                enteringName = true;
            }
        } else
        {
            enteringName = false;
            newScoreSlot = -1;
        }

        setScreen(13);
    }

    /**
     * Play keys are ignored while the round is ending, just after an undo, and during a landing
     * animation.
     */
    private void updateGameplay()
    {
        if (roundState != 0)
        {
            return;
        }

        if (moveCooldown > 0)
        {
            return;
        }

        if (hasMovingTile)
        {
            return;
        }

        if (isBackPressed())
        {
            optionIndex = 0;
            changeScreen((byte) 1);
        }

        // Typing 2, 5, 8, 0 toggles the cheat keys
        switch (cheatStep)
        {
            case 0:
                if (pressedKey == Canvas.KEY_NUM2)
                {
                    this.cheatStep++;
                } else if (pressedKey != 0)
                {
                    // Any other key restarts the sequence, while ticks where pressedKey is 0 keep it.
                    // The digits 2, 5 and 8 still do their usual work below.
                    this.cheatStep = 0;
                }
                break;
            case 1:
                if (pressedKey == Canvas.KEY_NUM5)
                {
                    this.cheatStep += 1;
                } else if (pressedKey != 0)
                {
                    this.cheatStep = 0;
                }
                break;
            case 2:
                if (pressedKey == Canvas.KEY_NUM8)
                {
                    this.cheatStep += 1;
                } else if (pressedKey != 0)
                {
                    this.cheatStep = 0;
                }

                break;

            case 3:
                if (pressedKey == Canvas.KEY_NUM0)
                {
                    setStatus((!cheatEnabled) ? "Cheat Enabled" : "Cheat Disabled");
                    cheatEnabled = !cheatEnabled;
                    this.cheatStep = 0;
                    return;
                } else if (pressedKey != 0)
                {
                    this.cheatStep = 0;
                }
                break;
        }

        // Digits and direction keys queue a move and set camera.keyHeld.
        if ((pressedKey == Canvas.KEY_NUM2) || (pressedKey == GameView.upKey))
        {
            queueMove((byte) 0);
            camera.keyHeld = true;
        } else if ((pressedKey == Canvas.KEY_NUM4) || (pressedKey == GameView.leftKey))
        {
            queueMove((byte) 2);
            camera.keyHeld = true;
        } else if ((pressedKey == Canvas.KEY_NUM6) || (pressedKey == GameView.rightKey))
        {
            queueMove((byte) 3);
            camera.keyHeld = true;
        } else if ((pressedKey == Canvas.KEY_NUM8) || (pressedKey == GameView.downKey))
        {
            queueMove((byte) 1);
            camera.keyHeld = true;
        } else if (pressedKey == Canvas.KEY_NUM0)
        {
            // Undo works only when the player is at rest.
            if (slideState == 0)
            {
                applySlide();
            }
        } else if (pressedKey == Canvas.KEY_NUM5)
        {
            overlayOn = !overlayOn;
        } else if (cheatEnabled)
        {
            // Cheat keys: 7 ends the level as cleared, 9 clears levelComplete or starts the
            // countdown, and 1 turns every 3 and 5 into walkable 23 without changing the counts.
            if (pressedKey == Canvas.KEY_NUM7)
            {
                roundState = 1;
            } else if (pressedKey == Canvas.KEY_NUM9)
            {
                if (levelComplete)
                {
                    levelComplete = false;
                } else
                {
                    startCountdown();
                }
            } else if (pressedKey == Canvas.KEY_NUM1)
            {
                for (int y = 0; y < this.levelHeight; y++)
                {
                    for (int x = 0; x < this.levelWidth; x++)
                    {
                        if ((this.tiles[x][y] == 3) || (this.tiles[x][y] == 5))
                        {
                            this.tiles[x][y] = 23;
                        }
                    }
                }
            }
        }
    }

    /**
     * Options panel: select or keys '1' to '5' act on the entries, and each toggle rewrites its
     * label. Back resumes play through changeScreen(0), which restarts the clock.
     */
    private void updateOptions() {
        optionIndex = navigateIndex(optionItems.length, optionIndex, 0);
        // With no lives left the entry at index 3 (retry) is skipped: up lands on 2 and down goes on
        // to 4.
        if ((livesLeft == 0) && (optionIndex == 3) && ((pressedKey == Canvas.KEY_NUM2) || (pressedKey == GameView.upKey))) {
            optionIndex = 2;
        }
        if ((livesLeft == 0) && (optionIndex == 3) && ((pressedKey == Canvas.KEY_NUM8) || (pressedKey == GameView.downKey))) {
            optionIndex += 1;
        }
        if (isSelectPressed()) {
            switch (optionIndex) {
                case 0: // backsound
                    super.soundOn = !super.soundOn;
                    // The label is strings[11] followed by strings[12] or strings[13], depending
                    // on the new state.
                    optionItems[0] = super.strings[11] + ": " + (super.soundOn ? super.strings[12] : super.strings[13]);
                    break;

                case 1: // tutorial
                    tutorialsEnabled = !tutorialsEnabled;
                    optionItems[1] = super.strings[53] + ": " + (tutorialsEnabled ? super.strings[12] : super.strings[13]);
                    break;

                case 2: // controls
                    showTutorial((byte) 4);
                    break;

                case 3: // retry
                    if (livesLeft > 0) {
                        changeScreen((byte) 5);
                    }
                    break;

                case 4: // save and quit
                    changeScreen((byte) 6);
                    break;

                default:
                    break;
            }
        } else {
            switch (pressedKey) {
                case 49:
                    optionIndex = 0;
                    super.soundOn = !super.soundOn;
                    optionItems[0] = super.strings[11] + ": " + (super.soundOn ? super.strings[12] : super.strings[13]);
                    break;

                case 50:
                    optionIndex = 1;
                    tutorialsEnabled = !tutorialsEnabled;
                    optionItems[1] = super.strings[53] + ": " + (tutorialsEnabled ? super.strings[12] : super.strings[13]);
                    break;

                case 51:
                    optionIndex = 2;
                    showTutorial((byte) 4);
                    break;

                case 52:
                    optionIndex = 3;
                    if (livesLeft > 0) {
                        changeScreen((byte) 5);
                    }
                    break;

                case 53:
                    optionIndex = 4;
                    changeScreen((byte) 6);
                    break;

                default:
                    break;
            }
        }
        if (isBackPressed()) {
            changeScreen((byte) 0);
        }
    }

    /**
     * Settings screen with the same pattern as the options panel. Entry 2 logs out by clearing the
     * token and saving. Without a token, navigation skips entry 2: up lands on 1, and down wraps
     * to (2 + 1) mod 3 = 0.
     */
    private void updateMenu()
    {
        settingIndex = navigateIndex(settingItems.length, settingIndex, 0);
        if (!networkTask.hasUserToken() && (settingIndex == 2) && ((pressedKey == Canvas.KEY_NUM2) || (pressedKey == GameView.upKey))) {
            settingIndex = 1;
        }
        if (!networkTask.hasUserToken() && (settingIndex == 2) && ((pressedKey == Canvas.KEY_NUM8) || (pressedKey == GameView.downKey))) {
            settingIndex = (settingIndex + 1) % settingItems.length;
        }
        if (isSelectPressed())
        {
            switch (settingIndex)
            {
                case 0: // backsound
                    super.soundOn = !super.soundOn;
                    settingItems[0] = super.strings[11] + ": " + (super.soundOn ? super.strings[12] : super.strings[13]);
                    break;

                case 1: // tutorial
                    tutorialsEnabled = !tutorialsEnabled;
                    settingItems[1] = super.strings[53] + ": " + (tutorialsEnabled ? super.strings[12] : super.strings[13]);
                    break;

                case 2: // log out (hapus)
                    if (networkTask.hasUserToken())
                    {
                        networkTask.userToken = "";
                        settingIndex = 0;
                        saveSettings();
                    }
                    break;

                default:
                    break;
            }
        } else {
            switch (pressedKey) {
                case 49:
                    settingIndex = 0;
                    super.soundOn = !super.soundOn;
                    settingItems[0] = super.strings[11] + ": " + (super.soundOn ? super.strings[12] : super.strings[13]);
                    break;

                case 50:
                    settingIndex = 1;
                    tutorialsEnabled = !tutorialsEnabled;
                    settingItems[1] = super.strings[53] + ": " + (tutorialsEnabled ? super.strings[12] : super.strings[13]);
                    break;

                case 51:
                    settingIndex = 2;
                    if (networkTask.hasUserToken()) {
                        networkTask.userToken = "";
                        settingIndex = 0;
                        saveSettings();
                    }
                    break;

                default:
                    break;
            }
        }
        if (isBackPressed()) {
            setScreen(2);
        }
    }

    /**
     * Life-lost panel. changeScreen(4) has already taken the life, so -1 means none are left; with
     * 3 starting lives and no retries, the fourth loss ends the run. Otherwise select replays the
     * level.
     */
    private void updatePause() {
        if (isSelectPressed()) {
            if (livesLeft < 0) {
                gameInProgress = false;
                returnToMenu();

                if (networkTask.hasUserToken())
                {
                    insertHighScore();
                } else
                {
                    returnScreen = 13;

                    if (findHighScoreSlot() != -1)
                    {
                        setScreen(26);
                    } else
                    {
                        insertHighScore();
                    }
                }
            } else
            {
                startNextLevel();
            }
        } else if (isBackPressed())
        {
            returnToMenu();
        }
    }

    /**
     * changeScreen(3) has already advanced currentLevel, so equality with levelCount means the
     * last level was cleared. With 10 levels, clearing index 9 gives 10 and opens the win panel.
     */
    private void updateLevelComplete()
    {
        if (isSelectPressed())
        {
            if (currentLevel == levelCount)
            {
                changeScreen((byte) 7);
            } else
            {
                startLevelFromSelect();
            }
        } else if (isBackPressed())
        {
            returnToMenu();
        }
    }

    /**
     * Saves, frees the level images, and opens the main menu on continue or on new game.
     */
    private void returnToMenu()
    {
        saveSettings();
        releaseImages();
        winImage = null;
        menuIndex = gameInProgress ? 0 : 1;

        setScreen(2);
    }

    private void buildMainMenuItems()
    {
        // The order of entries matches the cases in updateMainMenu.
        mainMenuItems = new String[8];
        mainMenuItems[0] = super.strings[1];
        mainMenuItems[1] = super.strings[2].toUpperCase();
        mainMenuItems[2] = super.strings[3];
        mainMenuItems[3] = super.strings[4];
        mainMenuItems[4] = super.strings[5];
        mainMenuItems[5] = super.strings[6];
        mainMenuItems[6] = super.strings[7];
        mainMenuItems[7] = super.strings[8];
    }

    private void loadMenuImages()
    {
        // A failed load leaves the remaining entries null.
        splashImages    = new Image[3];
        try {
            splashImages[0] = Image.createImage("/splash.png");
            splashImages[1] = Image.createImage("/arrowleft.png");
            splashImages[2] = Image.createImage("/arrowright.png");
        } catch (Exception e) {
        }
    }

    public final void buildOptionItems() {
        // The order of entries matches the cases in updateOptions.
        optionItems = new String[5];
        optionItems[0] = super.strings[11] + ": " + (super.soundOn ? super.strings[12] : super.strings[13]);
        optionItems[1] = super.strings[53] + ": " + (tutorialsEnabled ? super.strings[12] : super.strings[13]);
        optionItems[2] = super.strings[19];
        optionItems[3] = super.strings[16];
        optionItems[4] = super.strings[10];
    }

    private void buildSettingItems()
    {
        settingItems = new String[3];
        settingItems[0] = super.strings[11] + ": " + (super.soundOn ? super.strings[12] : super.strings[13]);
        settingItems[1] = super.strings[53] + ": " + (tutorialsEnabled ? super.strings[12] : super.strings[13]);
        settingItems[2] = super.strings[18]; // logout
    }

    private void buildHelpItems()
    {
        helpItems = new String[2];
        helpItems[0] = super.strings[19]; // controls
        helpItems[1] = super.strings[20]; // gameplay
    }

    private void clearMenus() {
        mainMenuItems = null;
        optionItems = null;
        settingItems = null;
        helpItems = null;
        creditsLines = null;
    }

    /**
     * The state is stored in subScreen only after the case bodies run.
     */
    public final void changeScreen(byte state) {
        camera.invalidateLayout();
        tutorialLines = null;

        switch (state) {

            case 0: // game screen
                startClock();
                // Options and lives changed on the way back to play are kept in the record.
                saveSettings();
                break;

            case 1:
                pauseClock();
                break;

            case 2:
                adSlots[1][2] += 1;
                saveSettings();
                break;

            case 3: // level complete
                currentLevel += 1;
                saveSettings();
                break;

            case 4: // life lost
                livesLeft -= 1;
                saveSettings();
                break;

            case 7:
                releaseImages();
                try
                {
                    winImage = Image.createImage("/win.png");
                } catch (Exception e) {
                }
                gameInProgress  = false;
                totalRescues   += 1;
                saveSettings();
                break;

            case 8:
            {
                scrollIndex  = 0;
                pauseClock();
                String pageText = (pendingScreen == 4) ? readLines("/controls.txt")[0] : readLines("/tutorial" + pendingScreen + ".txt")[0];
                tutorialLines = camera.wrapText(super.fontImages, pageText, camera.dialogWidth - (camera.paddingX << 2));
                needsScrollbar = linesOverflow(tutorialLines.length);
            }
            break;
        }

        subScreen = state;
    }

    /**
     * Runs on every top-level screen change: it resets timing, frees images and menus, then loads
     * what the new screen needs.
     */
    public final void enterScreen(int index) {
        super.frameDelay = 100L;
        splashImages = null;
        releaseImages();
        clearMenus();
        invalidateListLayout();
        camera.invalidateLayout();
        lastKeyTime = System.currentTimeMillis();
        // Typing on a new screen (a high-score name, the log-in form) starts on a key's first letter.
        keyCharIndex = 0;

        switch (index) {
            case 0:
                return;

            case 1:
                try {
                    // Logo first, then both ads, with adKind set to match each slot.
                    super.backgroundImages[0] = Image.createImage("/logo.png");
                    adImages = new Image[2];

                    for (int i = 0; i < 2; i++) {
                        adKind = (byte) i;
                        loadAd(i);
                    }
                } catch (Exception e) {
                }
                if (super.soundOn) {
                    playSound(soundNames[0]);
                }
                break;

            case 2: // main menu
                super.backgroundImages = null;
                loadMenuImages();
                buildMainMenuItems();
                break;

            case 3: // settings screen
                buildSettingItems();
                // Adds one to ad slot 0's view count each time settings open.
                adSlots[0][2] += 1;
                saveSettings();
                break;

            case 6: // credits screen
                scrollIndex  = 0;
                creditsLines = readLines("/credits.txt");
                for (int i = 0; i < creditsLines.length; i++) {
                    if (creditsLines[i].equals("--")) {
                        // Lines that read "--" become the version string.
                        creditsLines[i] = "v" + GameModel.version;
                    }
                }
                needsScrollbar = linesOverflow(creditsLines.length);
                break;

            case 11:
                break;

            case 12:
                break;

            case 15: // game
                // The game screen uses a 60 frame delay, and keys stay suppressed while images and
                // the HUD load.
                super.frameDelay      = 60L;
                inputSuppressed = true;
                setProgress(0, 9);
                wins   += 1;
                saveSettings();
                prepareLevel();
                inputSuppressed = false;
                break;

            case 23:
                nameFieldActive = true;
                loginName = "";
                loginPassword = "";
                break;

            case 24:
                buildHelpItems();
                break;
        }
    }

    /**
     * Draws the minimap at 3 pixels per cell into camera.minimapGraphics, one marker per tile
     * code.
     */
    private void buildPreview() {
        levelPreview = null;
        try
        {
            levelPreview = Image.createImage(levelWidth * 3, levelHeight * 3);
            camera.minimapGraphics = levelPreview.getGraphics();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int y = 0; y < levelHeight; y++) {
            for (int x = 0; x < levelWidth; x++) {
                camera.drawCellMarker(camera.minimapGraphics, x * 3, y * 3, tiles[x][y]);
            }
        }
    }

    /**
     * Order matters: loadGameImages sets the tile size that computeLayout needs.
     */
    private void prepareLevel() {
        buildOptionItems();
        loadGameImages();
        camera.initHud();
        computeLayout();
    }

    /**
     * Starts a run at level 0 with full lives and a zero score, and shows every tutorial page
     * again.
     */
    private void startNewGame() {
        gameInProgress = true;
        currentLevel  = 0;
        livesLeft  = startLives;
        totalScore     = 0;
        // The save of the run that this one replaces is not continued.
        hasSavedGame = false;
        for (int i = 0; i < 4; i++) {
            tutorialShown[i] = 0;
        }
        saveSettings();
    }

    /**
     * Reloads currentLevel straight into play, skipping the preview; retries and the life-lost
     * panel use this.
     */
    private void startNextLevel() {
        resetLevel();
        loadLevelConfig();
        loadLevel(currentLevel);
        changeScreen((byte) 0);
    }

    /**
     * resetLevel runs first because loadGame then restores the moves, clock and undo state that
     * resetLevel would clear. The board opens directly without a preview.
     */
    private void continueSavedGame() {
        resetLevel();
        loadLevelConfig();
        loadGame();
        buildPreview();
        changeScreen((byte) 0);
    }

    /**
     * Loads currentLevel and shows its preview; any key there starts play.
     */
    private void startLevelFromSelect() {
        resetLevel();
        loadLevelConfig();
        loadLevel(currentLevel);
        buildPreview();
        changeScreen((byte) 2);
    }

    private void stopGame() {
        // From now on update returns at once.
        super.running = false;
    }

    /**
     * Shows time left as timeLimit − elapsedMinutes minutes and 60 − elapsedSeconds seconds. With
     * timeLimit 4 and 1 minute 20 seconds elapsed, that is 3 and 40, shown as "03:40". Past the
     * limit with elapsedSeconds 0, it shows "00:00".
     */
    public final String getTimeText() {
        int minutes = 0;
        int seconds = 0;
        if (elapsedMinutes <= timeLimit) {
            minutes = timeLimit - elapsedMinutes;
            seconds = 60 - elapsedSeconds;
        } else if (elapsedSeconds > 0) {
            minutes = timeLimit - elapsedMinutes;
            seconds = 60 - elapsedSeconds;
        }
        formatTime(minutes, seconds);
        return timeText.toString();
    }

    /**
     * Turns 60 seconds into one more minute, then pads both parts to two digits: (4, 60) gives
     * "05:00" and (3, 5) gives "03:05".
     */
    private void formatTime(int minutes, int seconds) {
        if (seconds == 60) {
            seconds = 0;
            minutes++;
        }
        timeText.delete(0, timeText.length());
        if (minutes < 10) {
            timeText.append("0");
        }
        timeText.append(Integer.toString(minutes));
        timeText.append(":");
        if (seconds < 10) {
            timeText.append("0");
        }
        timeText.append(Integer.toString(seconds));
    }

    private void invalidateListLayout() {
        listNeedsLayout = true;
    }

    /**
     * General text entry into inputText. Mode 0 is multi-tap as in handleNameKeys, with maxLength
     * in place of 6, and mode 1 appends the plain digit. '#' or the right soft key clears the text
     * and leaves for nextScreen, or inserts a pending high score when nextScreen is 13.
     */
    private void handleTextInput(int maxLength, int mode, int nextScreen) {
        if (inputText.startsWith("0")) {
            inputText = inputText.substring(1);
        }
        keyLetters = (mode == 0) ?
                new String[] {"0", "1", "ABCabc2", "DEFdef3", "GHIghi4", "JKLjkl5", "MNOmno6", "PQRSpqrs7", "TUVtuv8", "WXYZwxyz9"} :
                new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        int[] keys = {Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
                Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8,
                Canvas.KEY_NUM9};
        if (inputText.length() <= maxLength) {
            for (int i = 0; i < keys.length; i++) {
                if (mode == 1) {
                    if (pressedKey == keys[i]) {
                        inputText = (inputText.length() < maxLength) ? (inputText + keyLetters[i].charAt(0)) : inputText;
                    }
                } else if (mode == 0) {
                    if (pressedKey == keys[i]) {
                        if (!nameFieldActive) {
                            lastKeyTime = System.currentTimeMillis();
                        }
                        if ((inputText.length() == 0) || (inputText.length() == maxLength)) {
                            lastKeyIndex = i;
                        }
                        if (lastKeyIndex == i) {
                            if (inputText.length() > 0) {
                                inputText = inputText.substring(0, inputText.length() - 1);
                            }
                            keyCharIndex = keyCharIndex % keyLetters[i].length();
                            char letter = keyLetters[i].charAt(keyCharIndex);
                            inputText += letter;
                            keyCharIndex = (keyCharIndex + 1) % keyLetters[i].length();
                        } else {
                            keyCharIndex = 0;
                            if ((lastKeyIndex != i) && (inputText.length() != maxLength)) {
                                if (inputText.length() < maxLength) {
                                    inputText += keyLetters[i].charAt(keyCharIndex % keyLetters[i].length());
                                }
                                if (i > 1) {
                                    keyCharIndex++;
                                }
                            }
                        }
                        lastKeyIndex = i;
                    }
                }
            }
        }
        if ((pressedKey == Canvas.KEY_POUND) || (pressedKey == GameView.rightSoftKey)) {
            if (!nameFieldActive) {
                lastKeyTime = System.currentTimeMillis();
            }
            inputText = "";
            lastKeyIndex = -1;
            keyCharIndex = 0;
            if ((nextScreen == 13) && scoreUploadPending) {
                scoreUploadPending = false;
                insertHighScore();
            } else {
                setScreen(nextScreen);
            }
        } else {
            if ((pressedKey == GameView.leftKey) || (pressedKey == -8) || (pressedKey == -11)) {
                if (inputText.length() <= 0) {
                    return;
                }
                if (!nameFieldActive) {
                    lastKeyTime = System.currentTimeMillis();
                }
                keyCharIndex = 0;
                inputText = inputText.substring(0, inputText.length() - 1);
            } else {
                if ((pressedKey == GameView.rightKey) && (lastKeyIndex != -1) && (inputText.length() < maxLength) && (inputText.length() > 0)) {
                    if (!nameFieldActive) {
                        lastKeyTime = System.currentTimeMillis();
                    }
                    char letter = keyLetters[lastKeyIndex].charAt(0);
                    keyCharIndex = 1;
                    inputText += letter;
                }
            }
        }
    }

    /**
     * Moves within 0..count-1 with wrap-around: down from the last entry gives 0, and up from 0
     * gives count-1. Mode 0 uses up/down and mode 1 uses left/right; on screen 2, mode 1 also
     * accepts the '4' and '6' keys. The (byte) cast keeps the wrap correct only for counts up to 128.
     */
    public final int navigateIndex(int count, int currentIndex, int mode) {
        int newIndex = currentIndex;
        if (mode == 0) {
            if (pressedKey == GameView.downKey) {
                newIndex = (newIndex < count - 1) ? (newIndex + 1) : 0;
            } else if (pressedKey == GameView.upKey) {
                newIndex = (newIndex > 0) ? (newIndex - 1) : (byte) (count - 1);
            }
        } else if (mode == 1) {
            if (screenState == 2) {
                if ((pressedKey == Canvas.KEY_NUM6) || (pressedKey == GameView.rightKey)) {
                    newIndex = (newIndex < count - 1) ? (newIndex + 1) : 0;
                } else if ((pressedKey == Canvas.KEY_NUM4) || (pressedKey == GameView.leftKey)) {
                    newIndex = (newIndex > 0) ? (newIndex - 1) : (byte) (count - 1);
                }
            } else {
                if (pressedKey == GameView.rightKey) {
                    newIndex = (newIndex < count - 1) ? (newIndex + 1) : 0;
                } else if (pressedKey == GameView.leftKey) {
                    newIndex = (newIndex > 0) ? (newIndex - 1) : (byte) (count - 1);
                }
            }
        }
        return newIndex;
    }

    /**
     * With a null message the server's first item is shown; select on screen 25 then goes to
     * nextScreenAfter.
     */
    public final void showStatus(String customMessage, int nextScreenAfter) {
        statusMessage = (customMessage != null) ? customMessage : networkTask.items[0];
        messageNext = nextScreenAfter;
        setScreen(25);
    }

    /**
     * Shows a short toast in the view for 100 frames.
     */
    private void setStatus(String content) {
        camera.toastText = content;
        camera.toastFrames = 100;
    }

    /**
     * Pipe-separated counters. Example: 3, 5, 0, 1, 2, ad views 4 + 3, totalRescues 0 and
     * uploadKind 0 give "3|5|0|1|2|7|0|0".
     */
    private String buildScoreString() {
        int adViews = adSlots[1][2] + adSlots[0][2];
        return "" 
                + gamesPlayed + "|" 
                + wins + "|" 
                + losses + "|" 
                + fireCount + "|" 
                + rescueCount + "|" 
                + adViews + "|"
                + totalRescues + "|" 
                + uploadKind;
    }

    /**
     * Returns the first row whose score is at most totalScore, so a tie goes above the existing
     * row. With the defaults, 5000 gives row 2 and 3999 gives -1.
     */
    private int findHighScoreSlot() {
        int highScoreIndex = -1;
        for (int i = 0; i < 5; i++) {
            if (totalScore >= highScoreValues[i][0]) {
                highScoreIndex = i;
                break;
            }
        }
        return highScoreIndex;
    }

    /**
     * Dropped during a landing or the countdown. When camera.isInputActive() is true, the running
     * step picks up the direction at the next cell; otherwise the move is tried at once.
     */
    public final void queueMove(byte dir) {
        if ((hasMovingTile) || (panning)) {
            return;
        }
        queuedMove = dir;
        if (camera.isInputActive()) {
            return;
        }
        tryMove(queuedMove);
    }

    private boolean isSelectPressed() {
        // The left soft key or fire acts as select.
        return (pressedKey == GameView.leftSoftKey) || (pressedKey == GameView.fireKey);
    }

    private boolean isBackPressed() {
        // Only the right soft key acts as back.
        return pressedKey == GameView.rightSoftKey;
    }
}
