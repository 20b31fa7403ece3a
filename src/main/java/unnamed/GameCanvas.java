/*
 * Runs a tile-map action game on a J2ME full-screen Canvas. run() loops until quitRequested; on
 * each pass, while the canvas is visible, it handles the latched key bits in keyState for the
 * current mode, advances that mode's per-frame logic, repaints, and sleeps so a pass takes at
 * least 50 ms. keyPressed ORs one bit per key into the static keyState and keyReleased clears it,
 * both synchronized with the frame block so input never changes mid-update. The int field mode
 * selects both the input branch and the paint branch, and most transitions simply assign a new
 * mode. Maps are read from a packed resource into mapData, and the visible 9 x 11 tiles are kept
 * in the off-screen ring buffer bufferImage by renderMap and the four scroll methods, then drawn
 * by drawBackdrop. Images come from packed archives that omit the PNG signature, and progress is
 * saved to and loaded from one record of a RecordStore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    /**
     * World pixel coordinates of the view's top-left corner. The view is 128 x 160: moveHero and
     * placeHero put the hero point (heroX + 8, heroY + 8) at screen (64, 80) and clamp the camera
     * at the map edges. Static because isNearCamera and the sprite drawing read it without an
     * instance.
     */
    static int cameraX;
    static int cameraY;
    private int glyphWidth;
    /**
     * Speeds in pixels per step. heroSpeed is what moveHero passes to clampAndMove. It is
     * normalSpeed (4) by default and fastSpeed (6) during the speed buff, and it grows by 2 per
     * frame during a knock-back hit, returning to normalSpeed when the hit ends.
     */
    private int fastSpeed;
    private int heroSpeed;
    private int normalSpeed;
    /**
     * World pixel position of the hero's top-left corner. clampAndMove and the exit and entrance
     * tests treat the hero as a 16 x 32 body.
     */
    int heroX;
    int heroY;
    /**
     * Length in frames of the active buff; updateStats ends the buff once buffElapsed exceeds it.
     */
    private int buffFrames;
    /**
     * Size of the current map in 16 px tiles, copied from mapHeights and mapWidths by loadMap and
     * used for clamping, camera limits and mapData indexing.
     */
    private int mapRows;
    private int mapCols;
    private int attackBonus;
    /**
     * Per-frame pairs {lift in pixels, drawSkillBar type} for the first 16 frames of player state
     * 7, indexed by animTimer in drawOverlay.
     */
    private int[][] frameTable;
    /**
     * Value drawn in the rising popup of player state 4, after its label and glyph.
     */
    private int hpDisplay;
    private static final int[][] dartRects;
    /**
     * Up to 50 moving hazards, each an int array {x, y, direction 0..3, speed, kind 0..3, timer},
     * with the timer used by kinds 2 and 3. A null slot is free. updateSprites moves them, ages
     * them and tests them against the hero; drawSprites draws them by kind.
     */
    int[][] effects;
    /**
     * Frame counter shared by every kind-1 effect. Each kind-1 effect alive in a frame adds one,
     * the one that pushes it past 30 is removed and resets it, and a hero hit also resets it to 0.
     */
    private int effectTimer;
    private int stepCounter;
    /**
     * Current attack value: attackTable[levelCount - 1], plus attackBonus while buff 2 is active.
     */
    int heroAttack;
    /**
     * Kind of the current hit in player state 6. 42 and 71 give the longer knock-back hit with 8
     * extra damage at its end; any other value gives the short hit. Kind-3 effects set 71 and the
     * other effect kinds set 0.
     */
    int hitKind;
    /**
     * Direction the hero is pushed during a knock-back hit, coded as in clampAndMove (0 down, 1
     * left, 2 right, 3 up), or -1 when there is none.
     */
    int knockBackDir;
    /**
     * Counts frames of contact with kind 1 and 2 effects. A single counter serves every effect and
     * also offsets their frame cycle in drawSprites. On the seventh contact frame the touching
     * effect is removed and the count starts again at 0.
     */
    private int hitCounter;
    private int[] attackTable;
    /**
     * True when the level was reached through an entrance, with levelIndex going up. enterLevel
     * then places the hero at the new level's exit; when false, it places the hero at the
     * entrance.
     */
    private boolean enteredForward;
    /**
     * Set on the sound screen (mode 53): entry 0 turns sound on and entry 1 off. playMusic does
     * nothing while it is false.
     */
    private boolean soundEnabled;
    /**
     * First visible line of the auto-scrolling intro text in mode 10.
     */
    private int dialogScroll;
    /**
     * Off-screen ring buffer of 9 x 11 tiles (144 x 176 px). scrollTileX and scrollTileY mark the
     * buffer tile that holds the view's top-left map tile, so scrolling by one tile redraws only
     * one row or column.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * maxHp added when levelCount rises from n to n + 1, indexed by n. Entry 0 is never read,
     * because levelCount starts at 1 in both updateStats and loadGame.
     */
    private int[] maxHpGain;
    /**
     * Per level, whether the type-7 sprite may be spawned there. It is saved with the game.
     */
    boolean[] bossAlive;
    /**
     * Hit points given to the type-7 sprite, indexed by levelId. Unlike the table stats of the
     * other types, this value is not divided by 10.
     */
    private int[] bossHp;
    /**
     * Per level, whether stepping on the level's entrance moves on to the next level. A new game
     * copies GameData.defaultEntranceOpen, and story triggers in mode 34 open some entrances.
     */
    boolean[] entranceOpen;
    /**
     * Saved and loaded with the game; spawnSprites clears it.
     */
    boolean gameFinished;
    /**
     * Direction permissions checked before the hero walks. On every frame of play where the hero
     * is alive, mode 34 sets all four back to true, so a restriction lasts only until the next
     * update.
     */
    static boolean canMoveDown;
    static boolean canMoveLeft;
    static boolean canMoveRight;
    static boolean canMoveUp;
    private int dialogWidth;
    private int textX;
    int attackIndex;
    /**
     * Current hit points. Play ends when heroHp drops below 0, unless cheatUndying is set.
     */
    int heroHp;
    /**
     * Index into GameData.dialogScripts of the script to play when inGame turns false; saved with
     * the game.
     */
    int stage;
    /**
     * Points from defeated sprites. Passing scoreGoal raises levelCount in updateStats.
     */
    private int score;
    /**
     * Level the hero is on. The entrance and exit tests change it, and enterLevel passes it to
     * loadMap, which makes it levelId as well.
     */
    int levelIndex;
    /**
     * Text of the dialog page being typed out, produced by advanceDialogPage.
     */
    private String currentLine;
    /**
     * Position in currentLine of the next character to draw.
     */
    private int charIndex;
    /**
     * Frames of recharge per skill slot. A slot is full at 800 (16 x 50), and the HUD draws charge
     * / 50 pixels of its icon, so the fill grows from 0 to 15 px.
     */
    private long[] skillCharge;
    private int textDrawX;
    /**
     * Ring buffer column (0..8) and row (0..10) that currently hold the leftmost and topmost
     * visible map tile.
     */
    private int scrollTileX;
    private int scrollTileY;
    private int menuPos;
    /**
     * Number of skills learned from type-3 pickups. It picks which skill set loadSkillImages plays
     * next, and it is saved.
     */
    int skillsFound;
    int dropCounter;
    /**
     * Step of the level wipe. It counts up to 21 in mode 7 while the old level is covered, then
     * down from 20 to -1 in mode 8 while the new level is revealed.
     */
    private int transitionProgress;
    /**
     * True during normal play. It is false while a dialog script is shown over the frozen scene,
     * which routes mode 34's input and paint to the dialog code.
     */
    boolean inGame;
    /**
     * Start frame given to the next spawned sprite; spawnSprites cycles it.
     */
    private int spriteFrame;
    /**
     * Number of pages in the current dialog line, computed by parseDialogLine.
     */
    private int lineCount;
    /**
     * Characters per dialog row, header included; the constructor sets it to 16.
     */
    private int charsPerRow;
    /**
     * Four-step walk cycles of heroSprite frames, one table per facing. Frames come in groups of
     * three: 1..3 down, 4..6 left, 7..9 right, 10..12 up. The first frame of each group is the
     * standing pose and appears twice in every cycle.
     */
    private int[] walkDownFrames;
    /**
     * Skill slot whose icon is flying to the HUD in player state 2.
     */
    private int flyingSlot;
    /**
     * Frames elapsed in player states 2 and 4, which both end at a fixed count.
     */
    private int moveSteps;
    /**
     * Hero action: 0 free to walk, 1 skill set 0 playing, 2 skill icon flying to the HUD, 3 skill
     * set 1, 4 heal popup rising, 5 attack, 6 hit, 7 skill set 3, 9 skill set 2. Only state 0
     * reads the movement and skill keys.
     */
    int playerState;
    /**
     * Per-frame step of the flying skill icon, one tenth of the distance to its HUD slot,
     * truncated.
     */
    private int moveDx;
    private int moveDy;
    /**
     * Screen position of the popup or icon drawn in player states 2 and 4.
     */
    private int effectX;
    private int effectY;
    /**
     * Count of map cells with a sprite byte. loadMap adds to it and each defeated sprite takes one
     * away.
     */
    private int enemyCount;
    private int killCount;
    /**
     * Per level, the exit rectangle {x, y, width, height} in world pixels, leading back to the
     * previous level. A zero size never matches in inRect, so level 0 has no working exit.
     */
    private int[][] exitRects;
    private int[] exitFacing;
    /**
     * Per level, the entrance rectangle leading to the next level. Level 7's rectangle is empty,
     * so it never matches.
     */
    private int[][] entranceRects;
    private int[] entranceFacing;
    /**
     * Set when a dialog page starts, so that the next paint draws the full scene, the dialog box
     * and the speaker header once before the typing starts.
     */
    private boolean showingDialog;
    /**
     * Frame count inside the current player state. Each state's branch in run() resets it when the
     * state ends, and a hit also resets it.
     */
    int animTimer;
    private int[][] effectARects;
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int[][] effectDRects;
    /**
     * Cycles 0..19 while any skill slot is ready; flashCounter / 10 picks the HUD flash row.
     */
    private int flashCounter;
    /**
     * Per level, whether type-8 sprites spawn there.
     */
    boolean[] characterPresent;
    /**
     * Hero level, starting at 1. It indexes attackTable and maxHpGain, which have 30 entries each.
     */
    int levelCount;
    /**
     * Speaker prefix of the current dialog line, up to and including its ':'.
     */
    private String dialogHeader;
    private int headerLength;
    /**
     * First visible text line on the scrolling text screens, modes 49 to 54.
     */
    private int scrollOffset;
    /**
     * Line count of the text on those screens. Scrolling down stops at lineTotal - 4.
     */
    private int lineTotal;
    private int[][] effectERects;
    private int[][] iconRects;
    /**
     * Frame counter shared by several modes for delays and for the bobbing menu arrows. Each mode
     * that uses it either resets it or wraps it.
     */
    private static int frameCounter;
    private static Image uiIcons;
    private static Image hudIcons;
    private static Image splashImage;
    private static Image dialogBox;
    static Image slashImage;
    private static Image dartImage;
    static Image keyImage;
    static Image potionImage;
    static Image potionImage2;
    static Image gemImage;
    private static Image fireImage;
    private static Image waveImage;
    static Image walkRightImage;
    static Image walkLeftImage;
    static Image jumpImage;
    static Image attackImage;
    static Image hurtImage;
    static Image deathImage;
    static Image castImage;
    private static Image menuBackground;
    private static Image menuCursorImage;
    private static Image menuTitle;
    private static Image numberSheet;
    private static Image optionsImage;
    private static Image attackSheet;
    private static Image spinSheet;
    private static Image idleSheet;
    static Image shieldImage;
    private static Image mainMenuBg;
    private static Image mainMenuTitle;
    private static Image digitsImage;
    private static Image selectorImage;
    private static Image barImage;
    private static Image effectA;
    private static Image effectB;
    private static Image effectC;
    private static Image effectD;
    private static Image effectE;
    private static Image iconSprite;
    private static Image titleImage;
    /**
     * While true, updateSprites removes every kind-7 sprite.
     */
    boolean enemiesFrozen;
    /**
     * True while the current page is still being typed. Key presses only advance the dialog once
     * it is false.
     */
    private boolean dialogActive;
    /**
     * Per level, one flag per story event already played. The rows hold 2, 4, 2, 3, 3, 4, 1 and 3
     * entries and are saved in that order.
     */
    boolean[][] storyFlags;
    /**
     * Per slot, ready to use. skillCharging marks a slot that is recharging. A slot in neither
     * state is not available yet.
     */
    private boolean[] skillReady;
    /**
     * Set by readKeyCombo; lets a skill key start its skill even when the slot is not ready.
     */
    private boolean cheatUncharged;
    private boolean[] skillCharging;
    private boolean visible;
    boolean alertShown;
    /**
     * Set by readKeyCombo; updateStats lifts heroHp back to 0 whenever it falls below 0, so play
     * never ends.
     */
    private boolean cheatUndying;
    /**
     * While false, updateSprites removes kind-8 sprites.
     */
    private boolean keepSpecial;
    /**
     * Ends the run loop, after which the midlet is destroyed.
     */
    private boolean quitRequested;
    /**
     * Latched key bits. Digit n sets 1 << n (0x1 to 0x200), and the seven negative key codes set
     * the bits from 0x400 to 0x10000. In play, 0x2000, 0x8000, 0x1000 and 0x4000 move up, down,
     * left and right, 0x10000 attacks, and 0x400 and 0x800 act as the two soft keys.
     */
    private static int keyState;
    private int[] walkLeftFrames;
    /**
     * Per levelId, which solid table applies: 0 selects solidTilesA, 1 solidTilesB, 2 solidTilesC.
     */
    private int[] tileType;
    /**
     * Step counter for the chunked loaders in loadImageSet and for the loading screens.
     */
    private int stateFrame;
    /**
     * 0 for no buff, 1 for the speed buff, 2 for the attack buff. Only one buff can be active at a
     * time.
     */
    int activeBuff;
    private long buffElapsed;
    /**
     * Lines of the script being shown, taken from GameData.dialogScripts[stage].
     */
    private String[] dialogLines;
    private int dialogLineIndex;
    /**
     * Per overlay tile index: 1 blocks the hero, 2 is drawn again above the sprites, and 0 is
     * neither. An index past the end of the table counts as 0.
     */
    private int[] solidTilesA;
    private int[] solidTilesB;
    private int[] solidTilesC;
    /**
     * Where the loading mode 56 leads: 0 a new game, 1 a loaded game, 2 back into the current
     * level without saving or reloading it.
     */
    private int nextMode;
    /**
     * Selected entry on menus 46 and 47 (six entries each) and 48 (four); it wraps around at both
     * ends.
     */
    private int menuCursor;
    /**
     * Per main-menu entry, {y, height} of its label strip in mainMenuTitle.
     */
    private int[][] menuRects;
    private GameMidlet midlet;
    int lastSkill;
    int pendingMode;
    /**
     * Menu (46 or 47) that the sound and help screens return to.
     */
    private int returnMode;
    /**
     * skipEntrance and skipExit are set by enterLevel when it places the hero beside the entrance
     * or exit, and cleared by mode 34 once the hero has stood off it.
     */
    private boolean skipEntrance;
    private boolean skipExit;
    private int[] pngHeader;
    private int dialogCharPos;
    /**
     * Burst points for player state 7, each {screen x, screen y, delay}; null outside that state.
     */
    private int[][] bossPath;
    private int prevCameraX;
    private int prevCameraY;
    private int[] walkRightFrames;
    /**
     * Frame number in idleSheet, counted from 1. (heroSprite - 1) / 3 gives the facing, 0 down, 1
     * left, 2 right, 3 up, which also picks the row or frame in attackSheet and spinSheet.
     */
    static int heroSprite;
    /**
     * Hero position on screen, heroX - cameraX and heroY - cameraY. moveHero and placeHero refresh
     * it, and mode 58 shifts it directly.
     */
    int heroScreenX;
    int heroScreenY;
    private int[][] effectCRects;
    // map cell: base tile + overlay tile * 100 + sprite type * 10000
    private static int[] mapData;
    private int modeTimer;
    /**
     * Map sizes in tiles, indexed by level.
     */
    private static int[] mapHeights;
    /**
     * Index of the map held in mapData, set by loadMap. It selects the tile set, the solid table,
     * the spawn stats and bossHp.
     */
    static int levelId;
    private static int[] mapWidths;
    private static Image tileSheet;
    private int[][] effectBRects;
    /**
     * Current MIDI player, or null after stopMusic.
     */
    private Player music;
    private int settingsSel;
    /**
     * Up to 80 sprites of the level; a null slot is empty.
     */
    private Sprite[] sprites;
    private int spriteCount;
    /**
     * Current screen: 1 title loading, 11 splash, 46 main menu, 10 intro text, 56 and 57 loading,
     * 58 intro pan, 34 play, 55 pause, 47 in-game menu, 48 help menu, 49 to 52 help texts, 53
     * sound setting, 54 list screen, 7 and 8 level wipe, 35 win, 36 game over. Painting mode 39
     * ends the loop.
     */
    public int mode = 1;
    private int dialogLineTotal;
    /**
     * Characters drawn on the current dialog row, header included.
     */
    private int charsShown;
    /**
     * Row (0 or 1) of the page being typed.
     */
    private int dialogLineOnPage;
    private String dialogText;
    /**
     * Number of pages of the current line already handed out by advanceDialogPage.
     */
    private int pageIndex;
    /**
     * Characters per dialog page after the header: two rows of charsPerRow minus the header
     * length.
     */
    private int charsPerPage;
    private int spriteRotation;
    /**
     * Line buffer filled by wrapText and read by the text screens; it holds 100 lines.
     */
    private String[] textLines;
    private long frameStart;
    private long frameEnd;
    /**
     * Archive stream kept open across the steps of loadImageSet.
     */
    private InputStream resStream;
    int maxHp;
    /**
     * Score to pass for the next level. It grows by 1000 + 100 x levelCount at each level-up.
     */
    private int scoreGoal;
    private int dialogLinesParsed;
    private int[] walkUpFrames;
    private int walkStep;

    static {
        bufferImage = null;
        bufferGraphics = null;
        heroSprite = 1;
        // Source rectangles in dartImage for a kind-0 effect, indexed by its direction 0..3.
        dartRects = new int[][]{{0, 0, 6, 21}, {6, 0, 22, 8}, {6, 12, 22, 9}, {27, 0, 8, 21}};
        // Movement starts unrestricted in every direction.
        canMoveLeft = true;
        canMoveRight = true;
        canMoveUp = true;
        canMoveDown = true;
    }

    /**
     * Sets the defaults for a new session, creates the off-screen buffer and loads the title and
     * icon images. The map, the sprites and the play images are loaded later by the loading modes.
     */
    public GameCanvas(GameMidlet midlet) {
        returnMode = 1;
        effects = null;
        effectTimer = 0;
        sprites = new Sprite[80];
        inGame = true;
        quitRequested = false;
        stateFrame = 0;
        modeTimer = 0;
        settingsSel = 0;
        soundEnabled = true;
        // PNG signature, prepended to the packed image data
        pngHeader = new int[]{137, 80, 78, 71, 13, 10, 26, 10};
        resStream = null;
        transitionProgress = 0;
        showingDialog = false;
        dialogScroll = 0;
        textLines = null;
        // Starting hero stats. A new game in mode 56 and loadGame both set them again.
        maxHp = 500;
        heroHp = 500;
        levelCount = 1;
        scoreGoal = 1000;
        score = 0;
        skillCharge = new long[]{0L, 0L, 0L, 0L};
        skillReady = new boolean[]{false, false, false, false};
        skillCharging = new boolean[]{false, false, false, false};
        flashCounter = 0;
        // heroAttack per level, indexed by levelCount - 1.
        attackTable = new int[]{100, 105, 110, 115, 120, 130, 140, 150, 160, 170, 185, 200, 215, 230, 245, 265, 285,
                305, 325, 345, 370, 395, 420, 445, 470, 500, 530, 560, 590, 620};
        attackBonus = 50;
        normalSpeed = 4;
        fastSpeed = 6;
        heroSpeed = 4;
        buffFrames = 0;
        heroAttack = 100;
        maxHpGain = new int[]{0, 25, 25, 25, 25, 40, 40, 40, 40, 40, 55, 55, 55, 55, 55, 70, 70, 70, 70, 70, 85,
                85, 85, 85, 85, 90, 90, 90, 90, 90};
        moveSteps = 0;
        flyingSlot = 0;
        playerState = 0;
        hpDisplay = 20;
        activeBuff = 0;
        buffElapsed = 0L;
        menuRects = new int[][]{{0, 11}, {12, 14}, {26, 13}, {39, 16}, {55, 13}, {68, 15}};
        scrollOffset = 0;
        lineTotal = 0;
        String[] speakerNames = {"Bruce Lee:", "The Princess:", "Leader:", "West Viper:", "Dinosaur monster:"};
        menuPos = 0;
        charIndex = 0;
        charsShown = 0;
        dialogLineOnPage = 0;
        stage = 0;
        textDrawX = 0;
        dialogActive = true;
        charsPerRow = 0;
        textX = 0;
        dialogWidth = 0;
        glyphWidth = 5;
        charsPerPage = 0;
        gameFinished = false;
        enemiesFrozen = false;
        bossHp = new int[]{0, 1500, 0, 0, 1500, 2625, 0, 3000};
        knockBackDir = -1;
        hitCounter = 0;
        // Entrance and exit rectangles per level, {x, y, width, height} in world pixels. The hero
        // is tested at the point (heroX + 8, heroY + 24).
        entranceRects = new int[][]{{384, 336, 16, 16}, {336, 16, 16, 16}, {384, 32, 16, 16}, {464, 112, 16, 16},
                {464, 384, 16, 16}, {192, 64, 16, 16}, {256, 464, 16, 16}, {0, 0, 0, 0}};
        exitRects = new int[][]{{0, 352, 0, 0}, {0, 288, 16, 16}, {48, 16, 16, 16}, {64, 48, 16, 16},
                {0, 80, 16, 16}, {384, 416, 16, 16}, {16, 80, 16, 16}, {400, 496, 16, 16}};
        exitFacing = new int[]{7, 7, 1, 1, 7, 4, 7, 4};
        entranceFacing = new int[]{4, 1, 4, 4, 4, 1, 4, 0};
        enteredForward = true;
        levelIndex = 0;
        skipEntrance = true;
        skipExit = true;
        characterPresent = new boolean[]{true, true, true, true, true, true, true, true};
        bossAlive = new boolean[]{true, true, true, true, true, true, true, true};
        entranceOpen = new boolean[8];
        int[] rankTable = {5, 4, 3, 2, 1, 1};
        hitKind = 0;
        keepSpecial = true;
        killCount = 0;
        dropCounter = 0;
        int[] stepTable = {1, 4, 7, 10};
        skillsFound = 0;
        attackIndex = 0;
        pendingMode = 0;
        lastSkill = -1;
        alertShown = false;
        prevCameraX = 0;
        prevCameraY = 0;
        walkUpFrames = new int[]{10, 11, 10, 12};
        walkDownFrames = new int[]{1, 2, 1, 3};
        walkLeftFrames = new int[]{4, 5, 4, 6};
        walkRightFrames = new int[]{7, 8, 7, 9};
        walkStep = 0;
        nextMode = 0;
        dialogLinesParsed = 0;
        dialogLines = null;
        dialogText = null;
        currentLine = null;
        dialogHeader = null;
        dialogLineIndex = 0;
        pageIndex = 0;
        headerLength = 0;
        lineCount = 0;
        dialogCharPos = 0;
        cheatUncharged = false;
        cheatUndying = false;
        effectARects = new int[][]{{0, 0, 16, 34}, {16, 0, 16, 34}, {32, 0, 34, 16}, {32, 16, 34, 17}};
        effectCRects = new int[][]{{0, 0, 22, 175}, {22, 0, 26, 175}, {48, 0, 28, 175}, {78, 0, 25, 175}};
        effectDRects = new int[][]{{0, 0, 52, 43}, {54, 0, 45, 43}, {0, 46, 53, 43}, {54, 46, 43, 43}};
        effectBRects = new int[][]{{0, 0, 54, 55}, {54, 0, 56, 55}, {0, 55, 54, 55}, {54, 55, 55, 55}};
        effectERects = new int[][]{{0, 0, 17, 41}, {18, 0, 19, 41}, {37, 0, 20, 41}};
        iconRects = new int[][]{{0, 0, 19, 30}, {25, 0, 21, 38}, {49, 0, 20, 39}, {0, 34, 22, 41}, {22, 39, 23, 33},
                {45, 38, 24, 34}, {0, 47, 22, 33}, {23, 77, 23, 30}};
        frameTable = new int[][]{{0, 0}, {8, 1}, {32, 2}, {48, 2}, {64, 2}, {80, 2}, {96, 2}, {112, 3}, {112, 3},
                {96, 3}, {80, 3}, {64, 3}, {48, 3}, {32, 3}, {8, 4}, {0, 5}};
        storyFlags = new boolean[][]{{false, false}, {false, false, false, false}, {false, false},
                {false, false, false}, {false, false, false}, {false, false, false, false}, {false},
                {false, false, false}};
        tileType = new int[]{0, 0, 0, 1, 2, 1, 2, 2};
        solidTilesA = new int[]{0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 1, 2, 2, 2, 0, 0, 0, 0, 0, 1,
                0, 1, 1, 1, 1, 0, 2, 2, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0};
        solidTilesB = new int[]{0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1,
                0, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1};
        solidTilesC = new int[]{0, 1, 1, 0, 1, 1, 1, 2, 2, 2, 2, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1,
                1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 2, 2, 2, 1, 2, 0, 0, 0, 1, 1, 1, 2, 1, 0, 0, 0, 1, 1,
                1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1};
        bossPath = null;
        visible = true;
        this.midlet = midlet;
        // Full-screen mode gives the canvas the whole display. Clip resets assume a 176 x 208
        // area, and the camera assumes a 128 x 160 view.
        this.setFullScreenMode(true);
        keyState = 0;
        // 9 x 11 tiles is one column and one row more than the 8 x 10 tiles of the 128 x 160 view,
        // so a partly scrolled edge tile is always present in the buffer.
        bufferImage = Image.createImage(144, 176);
        bufferGraphics = bufferImage.getGraphics();
        mode = 1;
        // Map sizes in tiles by levelId; map 7, for example, is 32 x 32 tiles, or 512 x 512 px.
        mapWidths = new int[]{25, 30, 25, 30, 30, 25, 30, 32};
        mapHeights = new int[]{25, 25, 25, 30, 30, 30, 30, 32};
        textX = 15;
        dialogWidth = 92;
        // (92 - 15) / 5 + 1 = 16 characters per dialog row, counting every glyph as 5 px wide.
        charsPerRow = (dialogWidth - textX) / glyphWidth + 1;
        cameraX = 0;
        cameraY = 0;
        textLines = new String[100];
        // Index 8 selects the title group in loadTiles: the title image and the two icon sheets
        // used by the menus and the HUD.
        loadTiles(8);
        frameCounter = 0;
        // Fifty effect slots, all empty at the start.
        effects = new int[50][];
    }

    /**
     * Splits text into textLines by pixel width in smallFont and returns the line count. A
     * character joins the current line while the running width stays within width, and the first
     * one that does not fit starts a new line. The last character ends the scan, and the rest of
     * the text becomes the final line, which also stores the count in dialogLineTotal. With every
     * character 6 px wide and width 108, a line holds 18 characters, so a 40-character text gives
     * lines of 18, 18 and 4 and returns 3. Empty text returns 0 and writes nothing.
     */
    private int wrapText(String text, int width) {
        int charsOnLine = 0;
        int lineH = 0;
        int totalWidth = 0;
        int lines = 0;
        int lineStart = 0;

        for (int i5 = 0; i5 < text.length(); ++i5) {
            int charWidth = smallFont.charWidth(text.charAt(i5));
            if (i5 == text.length() - 1) {
                textLines[lines] = text.substring(lineStart);
                ++lineH;
                dialogLineTotal = lineH;
                return lineH;
            }

            if (totalWidth >= 0 && totalWidth + charWidth <= width) {
                totalWidth += charWidth;
                ++charsOnLine;
            } else {
                textLines[lines] = text.substring(lineStart, lineStart + charsOnLine);
                lineStart += charsOnLine;
                charsOnLine = 1;
                totalWidth = charWidth;
                ++lines;
                ++lineH;
            }
        }

        return lineH;
    }

    /**
     * Builds a PNG in memory from the next n bytes of the stream with the 8-byte signature put in
     * front, because the archives store images without it. readFully blocks until all n bytes
     * arrive and throws at the end of the stream.
     */
    private Image loadImageStream(final InputStream inputStream, final int n) throws IOException {
        final byte[] array = new byte[n + 8];
        for (int i = 0; i < 8; ++i) {
            array[i] = (byte) this.pngHeader[i];
        }
        new DataInputStream(inputStream).readFully(array, 8, array.length - 8);
        return Image.createImage(array, 0, array.length);
    }

    /**
     * Works like loadImageStream, but first reads the image's byte length as a 32-bit big-endian
     * prefix, so consecutive calls walk an archive of length-prefixed images in order.
     */
    private Image readImage(final InputStream inputStream) throws IOException {
        final byte[] array = new byte[readInt32(inputStream) + 8];
        for (int i = 0; i < 8; ++i) {
            array[i] = (byte) this.pngHeader[i];
        }
        new DataInputStream(inputStream).readFully(array, 8, array.length - 8);
        return Image.createImage(array, 0, array.length);
    }

    /**
     * Draws one tile from a sheet laid out in rows, with tileIndex counted from 1. Tile k sits at
     * column (k - 1) % perRow and row (k - 1) / perRow, and it is placed at (x, y) by clipping to
     * the tile and shifting the whole sheet. For a 160 px wide sheet of 16 px tiles (10 per row),
     * tile 23 is at column 2, row 2, so the sheet is drawn at (x - 32, y - 32).
     */
    private static void drawTiled(Graphics graphics, Image image, int x, int y, int tileIndex, int tileW, int tileH) {
        graphics.setClip(x, y, tileW, tileH);
        int tilesPerRow = image.getWidth() / tileW;
        graphics.drawImage(image, x - (tileIndex - 1) % tilesPerRow * tileW, y - (tileIndex - 1) / tilesPerRow * tileH, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the source rectangle {x, y, width, height} given by the array at the destination,
     * top-left anchored.
     */
    private void drawFrameRect(Graphics graphics, Image image, int destX, int destY, final int[] array) {
        drawRegion(graphics, image, destX, destY, array[0], array[1], array[2], array[3], 20);
    }

    /**
     * Copies the width x height region at (srcX, srcY) of the image to (x, y) by clipping to the
     * destination and offsetting the whole image. Anchor 20 is TOP | LEFT. The clip is left at 0, 0,
     * 176, 208.
     */
    private static void drawRegion(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height, final int anchor) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, anchor);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the sprites near the camera, then every effect at its world position minus the camera.
     * Effects are drawn without the near-camera test that the sprites get.
     */
    private void drawSprites(Graphics graphics) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && isNearCamera(sprites[i].x, sprites[i].y)) {
                sprites[i].draw(graphics);
            }
        }

        for (int j = 0; j < effects.length; j++) {
            if (effects[j] == null) continue;
            // Kind 0 draws dartImage with dartRects[direction]. Kinds 1 and 2 cycle three 16 px
            // frames. Kind 3 draws a 144 x 20 strip from row timer / 10.
            if (effects[j][4] == 0) {
                drawFrameRect(graphics, dartImage, effects[j][0] - cameraX, effects[j][1] - cameraY,
                              dartRects[effects[j][2]]);
            } else if (effects[j][4] == 1) {
                // Both fire kinds are drawn 20 px above their y. Kind 1 takes its frame from the
                // shared effectTimer and kind 2 from its own timer in slot 5, each offset by
                // hitCounter. (n % 3) << 4 gives source x 0, 16 or 32.
                drawRegion(graphics, fireImage, effects[j][0] - cameraX, effects[j][1] - cameraY - 20,
                (effectTimer + hitCounter) % 3 << 4, 0, 16, 33, 20);
            } else if (effects[j][4] == 2) {
                drawRegion(graphics, fireImage, effects[j][0] - cameraX, effects[j][1] - cameraY - 20,
                (effects[j][5] + hitCounter) % 3 << 4, 0, 16, 33, 20);
            } else if (effects[j][4] == 3) {
                // A kind-3 strip moves down one 20 px row of waveImage every 10 timer frames; at
                // timer 25 it draws from source y 40.
                drawRegion(graphics, waveImage, effects[j][0] - cameraX, effects[j][1] - cameraY,
                           0, effects[j][5] / 10 * 20, 144, 20, 20);
            }
        }
    }

    /**
     * Draws the hero for the current playerState. States 3, 7 and 9 draw nothing here; drawOverlay
     * draws their visuals instead.
     */
    private void drawHero(Graphics graphics) {
        if (this.playerState == 0) {
            drawTiled(graphics, idleSheet, this.heroScreenX, this.heroScreenY, heroSprite, 21, 32);
            return;
        }

        if (this.playerState == 1) {
            // During the first 12 frames, the attack frame and the standing frame alternate every
            // 2 frames (animTimer % 4 below 2 selects the attack frame).
            if (this.animTimer < 12 && this.animTimer % 4 < 2) {
                drawTiled(graphics, attackSheet, this.heroScreenX, this.heroScreenY, (heroSprite - 1) / 3 + 1, 30, 32);
            } else {
                drawTiled(graphics, idleSheet, this.heroScreenX, this.heroScreenY, heroSprite, 21, 32);
            }
            // The facing decides which way the three shots go. Each shot sits 32 px further out
            // than the one before (16, 48, 80), starts at frame 0, 5 or 9, lasts 12 frames, and
            // steps 8 px per frame inside a 4-frame cycle. At animTimer 6, for example, the first
            // shot is at offset 16 + 16 = 32 and the second at 48 + 16 = 64.
            final int n = (heroSprite - 1) / 3;
            if (n == 0) {
                if (this.animTimer < 12) {
                    this.drawFrameRect(graphics, effectA, this.heroScreenX, this.heroScreenY + 16 + 8 * (this.animTimer % 4), this.effectARects[1]);
                }
                if (this.animTimer > 4 && this.animTimer < 16) {
                    this.drawFrameRect(graphics, effectA, this.heroScreenX, this.heroScreenY + 48 + 8 * (this.animTimer % 4), this.effectARects[1]);
                }
                if (this.animTimer > 8 && this.animTimer < 20) {
                    this.drawFrameRect(graphics, effectA, this.heroScreenX, this.heroScreenY + 80 + 8 * (this.animTimer % 4), this.effectARects[1]);
                }
            } else if (n == 3) {
                if (this.animTimer < 12) {
                    this.drawFrameRect(graphics, effectA, this.heroScreenX, this.heroScreenY - 16 - 8 * (this.animTimer % 4), this.effectARects[0]);
                }
                if (this.animTimer > 4 && this.animTimer < 16) {
                    this.drawFrameRect(graphics, effectA, this.heroScreenX, this.heroScreenY - 48 - 8 * (this.animTimer % 4), this.effectARects[0]);
                }
                if (this.animTimer > 8 && this.animTimer < 20) {
                    this.drawFrameRect(graphics, effectA, this.heroScreenX, this.heroScreenY - 80 - 8 * (this.animTimer % 4), this.effectARects[0]);
                }
            } else if (n == 1) {
                if (this.animTimer < 12) {
                    this.drawFrameRect(graphics, effectA, this.heroScreenX - 16 - 8 * (this.animTimer % 4), this.heroScreenY + 8, this.effectARects[2]);
                }
                if (this.animTimer > 4 && this.animTimer < 16) {
                    this.drawFrameRect(graphics, effectA, this.heroScreenX - 48 - 8 * (this.animTimer % 4), this.heroScreenY + 8, this.effectARects[2]);
                }
                if (this.animTimer > 8 && this.animTimer < 20) {
                    this.drawFrameRect(graphics, effectA, this.heroScreenX - 80 - 8 * (this.animTimer % 4), this.heroScreenY + 8, this.effectARects[2]);
                }
            } else if (n == 2) {
                if (this.animTimer < 12) {
                    this.drawFrameRect(graphics, effectA, this.heroScreenX + 16 + 8 * (this.animTimer % 4), this.heroScreenY + 8, this.effectARects[3]);
                }
                if (this.animTimer > 4 && this.animTimer < 16) {
                    this.drawFrameRect(graphics, effectA, this.heroScreenX + 48 + 8 * (this.animTimer % 4), this.heroScreenY + 8, this.effectARects[3]);
                }
                if (this.animTimer > 8 && this.animTimer < 20) {
                    this.drawFrameRect(graphics, effectA, this.heroScreenX + 80 + 8 * (this.animTimer % 4), this.heroScreenY + 8, this.effectARects[3]);
                }
            }
        }
        else if (this.playerState == 2) {
            drawTiled(graphics, idleSheet, this.heroScreenX, this.heroScreenY, heroSprite, 21, 32);
        }
        else if (this.playerState == 4) {
            drawTiled(graphics, idleSheet, this.heroScreenX, this.heroScreenY, heroSprite, 21, 32);
        }
        else if (this.playerState == 6) {
            // Hit state: the spinSheet row is facing x 32, so a hero facing right (facing 2) uses
            // source y 64.
            drawRegion(graphics, spinSheet, this.heroScreenX, this.heroScreenY,
            0, (heroSprite - 1) / 3 << 5, 27, 32, 20);
        }
        else if (this.playerState == 5) {
            // Attack state: the attackSheet frame is facing + 1. The up-facing frame (4) is drawn
            // 2 px further left and 1 px higher.
            final int n3 = (heroSprite - 1) / 3 + 1;
            int n4 = this.heroScreenY;
            int n5 = this.heroScreenX;
            if (n3 == 4) {
                --n4;
                n5 = this.heroScreenX - 2;
            }
            drawTiled(graphics, attackSheet, n5, n4, n3, 30, 32);
        }
    }

    /**
     * Draws what belongs above the sprites: first the overlay tiles whose solid-table entry is 2,
     * then the effect layer of the current player state.
     */
    private void drawOverlay(Graphics graphics) {
        final int n = cameraX % 16;
        final int n2 = cameraY % 16;
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 9; ++j) {
                // Map cell under view tile (j, i). Each tile is shifted by the camera's offset
                // within its tile, matching drawBackdrop.
                final int n3 = cameraX / 16 + j + (cameraY / 16 + i) * this.mapCols;
                final int n4 = mapData[n3] / 100 % 100;

                // overlay tiles marked 2 are drawn above the sprites
                boolean shouldDraw = false;
                int type = this.tileType[levelId];
                if (type == 0) {
                    shouldDraw = n4 < this.solidTilesA.length && this.solidTilesA[n4] == 2;
                } else if (type == 1) {
                    shouldDraw = n4 < this.solidTilesB.length && this.solidTilesB[n4] == 2;
                } else if (type == 2) {
                    shouldDraw = n4 < this.solidTilesC.length && this.solidTilesC[n4] == 2;
                }

                if (shouldDraw) {
                    drawTiled(graphics, GameCanvas.tileSheet, -n + (j << 4),
                    -n2 + (i << 4), n4, 16, 16);
                }
            }
        }
        if (this.playerState == 2) {
            // Flying skill icon: column flyingSlot x 16 of barImage's top row.
            drawRegion(graphics, barImage, this.effectX, this.effectY, this.flyingSlot << 4, 0, 16, 16, 20);
            return;
        }
        if (this.playerState == 3) {
            // The effectE frame alternates between 1 and 2 each frame over the hero, while effectB
            // cycles its four frames across a 54 x 55 area around the hero.
            final int index = this.animTimer % 2 + 1;
            this.drawFrameRect(graphics, effectE, this.heroScreenX, this.heroScreenY - 8, this.effectERects[index]);
            this.drawFrameRect(graphics, effectB, this.heroScreenX - 16, this.heroScreenY - 16, this.effectBRects[this.animTimer % 4]);
            return;
        }
        if (this.playerState == 4) {
            // Heal popup: a label from numberSheet, a glyph from digitsImage column 84 and the
            // hpDisplay digits, all following effectY, which run() lowers by 4 px per frame for 15
            // frames.
            drawRegion(graphics, numberSheet, this.effectX, this.effectY, 21, 0, 21, 11, 20);
            drawRegion(graphics, digitsImage, this.effectX + 22, this.effectY, 84, 0, 7, 7, 20);
            this.drawNumber(graphics, this.effectX + 30, this.effectY, this.hpDisplay);
            return;
        }
        if (this.playerState == 7) {
            if (this.animTimer >= 16) {
                this.drawSkillBar(graphics, this.frameTable[15][1], this.heroScreenX, this.heroScreenY);
                // From frame 16 the bar stays at frameTable[15]. step = (animTimer - 16) / 2 runs
                // 0..7 by frame 30, and a point with delay d shows effectDRects frames 0..3
                // during steps d to d + 3.
                for (int k = 0; k < this.bossPath.length; ++k) {
                    final int n6 = (this.animTimer - 16) / 2;
                    if (n6 >= this.bossPath[k][2] && n6 < this.bossPath[k][2] + 4) {
                        this.drawFrameRect(graphics, effectD, this.bossPath[k][0], this.bossPath[k][1], this.effectDRects[n6 - this.bossPath[k][2]]);
                    }
                }
                return;
            }

            // Frames 0 to 15: frameTable[animTimer] gives the icon set and how far above the hero
            // it is drawn; frame 7, for example, draws set 3 lifted by 112 px.
            this.drawSkillBar(graphics, this.frameTable[this.animTimer][1], this.heroScreenX, this.heroScreenY - this.frameTable[this.animTimer][0]);
        } else if (this.playerState == 9) {
            final int index2 = this.animTimer % 2 + 1;
            this.drawFrameRect(graphics, effectE, this.heroScreenX, this.heroScreenY, this.effectERects[index2]);
            // Three columns 60 px apart, each showing effectCRects 0..3, staggered by 2 frames
            // within an 8-frame loop.
            final int n7 = this.heroScreenX % 20 - 10;
            if (this.animTimer % 8 < 4) {
                this.drawFrameRect(graphics, effectC, n7 + 20, 0, this.effectCRects[this.animTimer % 8]);
            }
            if (this.animTimer % 8 > 1 && this.animTimer % 8 < 6) {
                this.drawFrameRect(graphics, effectC, n7 + 80, 0, this.effectCRects[this.animTimer % 8 - 2]);
            }
            if (this.animTimer % 8 > 3) {
                this.drawFrameRect(graphics, effectC, n7 + 140, 0, this.effectCRects[this.animTimer % 8 - 4]);
            }
        }
    }

    /**
     * Draws the ring buffer so that the view's top-left map tile lands at the top-left of the
     * screen. The buffer is cut at scrollTileX and scrollTileY into four parts, which are put back
     * into map order, and all of them are shifted left and up by the camera's offset within its
     * tile. With scrollTileX 3, the first part is buffer columns 3..8 (96 px) drawn at x 0, and
     * the second is columns 0..2 drawn at x 96. A part of zero width or height draws nothing.
     */
    private void drawBackdrop(Graphics graphics) {
        final int n = cameraX % 16;
        final int n2 = cameraY % 16;

        drawRegion(graphics, bufferImage,
                   0 - n, 0 - n2,
                   this.scrollTileX << 4, this.scrollTileY << 4,
                   9 - this.scrollTileX << 4, 11 - this.scrollTileY << 4, 20);

        drawRegion(graphics, bufferImage,
                   (9 - this.scrollTileX << 4) - n, 0 - n2,
                   0, this.scrollTileY << 4,
                   this.scrollTileX << 4, 11 - this.scrollTileY << 4, 20);

        drawRegion(graphics, bufferImage,
                   0 - n, (11 - this.scrollTileY << 4) - n2,
                   this.scrollTileX << 4, 0,
                   9 - this.scrollTileX << 4, this.scrollTileY << 4, 20);

        drawRegion(graphics, bufferImage,
                   (9 - this.scrollTileX << 4) - n, (11 - this.scrollTileY << 4) - n2,
                   0, 0,
                   this.scrollTileX << 4, this.scrollTileY << 4, 20);
    }

    /**
     * Draws the soft-key icons at the bottom corners: 0 the left one, 1 and 5 the right one, 2 to
     * 4 both; any other value draws none. Cases 2 to 5 fall out of the switch into the shared
     * right-icon call.
     */
    private void drawSoftKeys(Graphics graphics, int keys) {
        switch (keys) {
            case 0: {
                drawRegion(graphics, hudIcons, 0, 148, 0, 0, 12, 12, 20);
                return;
            }
            case 1: {
                drawRegion(graphics, hudIcons, 116, 148, 12, 0, 12, 12, 20);
                return;
            }
            case 2: {
                drawRegion(graphics, hudIcons, 0, 148, 0, 0, 12, 12, 20);
                break;
            }
            case 3: {
                drawRegion(graphics, hudIcons, 0, 148, 0, 0, 12, 12, 20);
                break;
            }
            case 4: {
                drawRegion(graphics, hudIcons, 0, 148, 0, 0, 12, 12, 20);
                break;
            }
            case 5: {
                break;
            }
            default: {
                return;
            }
        }
        drawRegion(graphics, hudIcons, 116, 148, 12, 0, 12, 12, 20);
    }

    /**
     * Draws one frame of the state-7 icon animation. barType picks a single icon, or, for 2 and 3,
     * a stack of three icons 4 px apart: 2 stacks downward from y and 3 upward. The icons are
     * drawn back to front, so the one at y ends up on top.
     */
    private void drawSkillBar(Graphics graphics, int barType, int x, int y) {
        switch (barType) {
            case 0: {
                drawSkillIcon(graphics, x, y, 0);
                break;
            }
            case 1: {
                drawSkillIcon(graphics, x, y, 1);
                break;
            }
            case 2: {
                drawSkillIcon(graphics, x, y + 8, 3);
                drawSkillIcon(graphics, x, y + 4, 2);
                drawSkillIcon(graphics, x, y, 1);
                break;
            }
            case 3: {
                drawSkillIcon(graphics, x, y - 8, 6);
                drawSkillIcon(graphics, x, y - 4, 5);
                drawSkillIcon(graphics, x, y, 4);
                break;
            }
            case 4: {
                drawSkillIcon(graphics, x, y, 4);
                break;
            }
            case 5: {
                drawSkillIcon(graphics, x, y, 7);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws iconRects[iconIndex] of iconSprite with its top-left corner at (x, y).
     */
    private void drawSkillIcon(Graphics graphics, int x, int y, int iconIndex) {
        drawRegion(graphics, iconSprite, x, y,
                   iconRects[iconIndex][0], iconRects[iconIndex][1],
                   iconRects[iconIndex][2], iconRects[iconIndex][3], 20);
    }

    /**
     * Draws value's decimal digits 7 px apart, taking digit d from column d x 7 of digitsImage. It
     * returns the digit count so callers can place what follows; 525, for example, covers x to x +
     * 20 and returns 3.
     */
    private int drawNumber(Graphics graphics, int x, int y, int value) {
        final String numStr = String.valueOf(value);
        for (int i = 0; i < numStr.length(); ++i) {
            final int digit = numStr.charAt(i) - 48;
            drawRegion(graphics, digitsImage, x + i * 7, y, digit * 7, 0, 7, 7, 20);
        }
        return numStr.length();
    }

    /**
     * Draws a downward-pointing triangle, 9 px wide and 5 rows high, at the fixed screen position
     * (50..58, 145..149) in the given colour.
     */
    private static void drawMoreBelow(Graphics graphics, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawLine(50, 145, 58, 145);
        graphics.drawLine(51, 146, 57, 146);
        graphics.drawLine(52, 147, 56, 147);
        graphics.drawLine(53, 148, 55, 148);
        graphics.drawLine(54, 149, 54, 149);
    }

    /**
     * Draws the matching upward-pointing triangle at the fixed position (70..78, 145..149).
     */
    private static void drawMoreAbove(Graphics graphics, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawLine(74, 145, 74, 145);
        graphics.drawLine(73, 146, 75, 146);
        graphics.drawLine(72, 147, 76, 147);
        graphics.drawLine(71, 148, 77, 148);
        graphics.drawLine(70, 149, 78, 149);
    }

    /**
     * Draws the HUD: maxHp and heroHp at the top left, the four skill slots from x 64, level,
     * score goal and score near the bottom left, and the icon of the active buff.
     */
    private void drawHud(Graphics graphics) {
        drawRegion(graphics, numberSheet, 0, 1, 22, 0, 21, 11, 20);
        final int maxHpLen = this.drawNumber(graphics, 18, 2, this.maxHp);
        // A glyph from digitsImage column 70 goes right after the maxHp digits, and heroHp starts
        // at 19 + 8 x digits. For maxHp 500, the glyph is at x 39 and heroHp at x 43.
        drawRegion(graphics, digitsImage, 18 + maxHpLen * 7, 2, 70, 0, 7, 7, 20);
        this.drawNumber(graphics, 19 + (maxHpLen << 3), 2, this.heroHp);

        // The empty slot frames come first (barImage row 32). Ready slots overlay row 0 or 16,
        // chosen by flashCounter / 10. Charging slots overlay row 16 cut to charge / 50 px, so a
        // slot 400 frames into charging shows 8 of its 16 px.
        drawRegion(graphics, barImage, 64, 0, 0, 32, 64, 16, 20);
        for (int i = 0; i < 4; i++) {
            if (this.skillReady[i]) {
                drawRegion(graphics, barImage, (i << 4) + 64, 0, i << 4,
                (this.flashCounter / 10) << 4, 16, 16, 20);
            } else if (this.skillCharging[i]) {
                drawRegion(graphics, barImage, (i << 4) + 64, 0, i << 4,
                16, (int) (this.skillCharge[i] / 50L), 16, 20);
            }
        }
        drawRegion(graphics, numberSheet, 2, 126, 0, 0, 21, 11, 20);
        this.drawNumber(graphics, 28, 129, this.levelCount);
        // Score goal, a glyph from column 77, then the score, placed the same way as the hp pair.
        final int nextGoalLen = this.drawNumber(graphics, 3, 140, this.scoreGoal);
        drawRegion(graphics, digitsImage, 4 + nextGoalLen * 7, 140, 77, 0, 7, 7, 20);
        this.drawNumber(graphics, 6 + (nextGoalLen << 3), 140, this.score);
        // Buff icon: barImage column 64, row (activeBuff - 1) x 16.
        if (this.activeBuff != 0) {
            drawRegion(graphics, barImage, 108, 130, 64, (this.activeBuff - 1) << 4,
            16, 16, 20);
        }
    }

    /**
     * Ends a skill animation for slot skillIndex. A ready slot is spent: it starts recharging, its
     * images are released, and the hero returns to state 0. Otherwise (a skill just learned from a
     * pickup, or one started through cheatUncharged), the icon flies in state 2 toward HUD slot x
     * 64 + 16 x skillIndex, y 0, and the slot is marked ready after 10 steps. From effectX 40 to
     * slot 0 the step is (64 - 40) / 10 = 2, so the icon ends at x 60.
     */
    private void useSkill(int skillIndex) {
        if (this.skillReady[skillIndex]) {
            this.skillReady[skillIndex] = false;
            this.skillCharging[skillIndex] = true;
            releaseSkillImages(skillIndex);
            this.playerState = 0;
        } else {
            this.moveDx = (64 + (skillIndex << 4) - this.effectX) / 10;
            this.moveDy = (0 - this.effectY) / 10;
            this.flyingSlot = skillIndex;
            this.playerState = 2;
        }
    }

    /**
     * Advances the sprites and effects by one frame. Each sprite chases the hero, defeated sprites
     * give their drop and score and are removed, and each effect is moved, aged and tested against
     * the hero, which can start hit state 6.
     */
    private void updateSprites() {
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null && sprites[i].state != 15) {
                if (sprites[i].kind == 7 && this.enemiesFrozen) {
                    sprites[i] = null;
                } else {
                    sprites[i].chase(this.heroX, this.heroY);
                    if (isNearCamera(sprites[i].x, sprites[i].y)) {
                        // Pairwise pass: for each near-camera sprite i, any later near-camera
                        // sprite k for which sprites[i].overlaps holds with a 16 x 32 box sets
                        // sprite i's hitTimer to 4.
                        for (int k = i + 1; k < sprites.length; ++k) {
                            if (k < sprites.length && sprites[k] != null && isNearCamera(sprites[k].x, sprites[k].y) && sprites[i].overlaps(sprites[k].x, sprites[k].y, 16, 32)) {
                                sprites[i].hitTimer = 4;
                            }
                        }
                    }
                }
            }
            // State 15 marks a defeated sprite; it is counted, rewarded and removed in the same
            // frame.
            if (sprites[i] != null && sprites[i].state == 15) {
                --enemyCount;
                ++killCount;
                // Defeating the kind-7 sprite on map 7 switches to the win screen (mode 35). The
                // method returns at once, before that sprite's drop and score are applied and
                // before the effects are updated.
                if (sprites[i].kind == 7 && levelId == 7) {
                    mode = 35;
                    if (soundEnabled) {
                        stopMusic();
                    }
                    return;
                }
                if (sprites[i].pickupType < 2) {
                    // Drops 0 and 1 give timed buffs. They are ignored while a skill animation
                    // (states 1, 3, 7, 9) runs or another buff is active. Drop 1 sets activeBuff
                    // 1, which raises speed from 4 to 6 for 100 frames (5 s at 50 ms a frame).
                    // Drop 0 sets activeBuff 2, which adds 50 to heroAttack for 1000 frames.
                    if (this.playerState != 1 && this.playerState != 3 && this.playerState != 7 && this.playerState != 9 && this.activeBuff == 0) {
                        this.activeBuff = 1 - sprites[i].pickupType + 1;
                        if (this.activeBuff == 1) {
                            this.heroSpeed = this.fastSpeed;
                            this.buffFrames = 100;
                        }
                        else if (this.activeBuff == 2) {
                            this.heroAttack += this.attackBonus;
                            this.buffFrames = 1000;
                        }
                    }
                }
                else if (sprites[i].pickupType == 2) {
                    // The heal popup starts at the hero. After 15 frames, run() adds 30% of maxHp,
                    // capped at maxHp (150 for a maxHp of 500). The drop is ignored while a skill
                    // animation runs.
                    if (this.playerState != 1 && this.playerState != 3 && this.playerState != 7 && this.playerState != 9) {
                        this.effectX = this.heroX - cameraX - 8;
                        this.effectY = this.heroY - cameraY;
                        this.playerState = 4;
                    }
                }
                else if (sprites[i].pickupType == 3) {
                    // Learning a skill needs playerState 0. In any other state, the sprite is
                    // still removed below and nothing is learned.
                    this.alertShown = false;
                    if (this.playerState == 0) {
                        this.effectX = sprites[i].x - cameraX + 8;
                        this.effectY = sprites[i].y - cameraY + 16;
                        // skillsFound 0, 1, 2 and 3 map to skill sets 0, 1, 3 and 2, so the nth
                        // skill learned finishes in useSkill(n) and fills slot n. Set 3 plays
                        // state 7, which ends with useSkill(2), and set 2 plays state 9, which
                        // ends with useSkill(3).
                        if (this.skillsFound > 1) {
                            loadSkillImages(5 - this.skillsFound);
                        } else {
                            loadSkillImages(this.skillsFound);
                        }
                        ++this.skillsFound;
                    }
                }
                // Score is added for every defeated sprite that reaches this line; the slot is
                // then freed.
                this.score += sprites[i].scoreValue;
                sprites[i] = null;
            }
            else if (sprites[i] != null && sprites[i].kind == 8 && !this.keepSpecial) {
                sprites[i] = null;
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) continue;
            if (effects[i][4] != 3) {
                // The hero box (x to x + 8, y to y + 32) is tested against the effect's 8 x 32
                // box, with edges inclusive.
                if (heroX <= effects[i][0] + 8 && heroX + 8 >= effects[i][0] && heroY <= effects[i][1] + 32 && heroY + 32 >= effects[i][1]) {
                    // Contact in state 0 or 5 with hitCounter at 0 costs 6 hp and starts hit state
                    // 6. knockBackDir takes the effect's direction, which later knocks the hero
                    // back that way.
                    if ((playerState == 0 || playerState == 5) && hitCounter == 0) {
                        playerState = 6;
                        heroHp -= 6;
                        knockBackDir = effects[i][2];
                        animTimer = 0;
                        effectTimer = 0;
                        hitKind = 0;
                    }
                    // A kind-0 effect is used up on contact. The return also skips the remaining
                    // effects for this frame.
                    if (effects[i][4] == 0) {
                        effects[i] = null;
                        return;
                    }
                    // Kinds 1 and 2 stay while they touch the hero, and the seventh contact frame
                    // removes the one touching. A touching effect is neither moved nor aged in
                    // that frame.
                    ++hitCounter;
                    if (hitCounter > 6) {
                        hitCounter = 0;
                        effects[i] = null;
                    }
                    continue;
                }
            }
            if (effects[i][4] == 3) {
                // Kind 3 covers a 144 x 20 band.
                if (heroX <= effects[i][0] + 144 && heroX + 8 >= effects[i][0] && heroY <= effects[i][1] + 20 && heroY + 32 >= effects[i][1]) {
                    // Kind 3 costs 12 hp, and hitKind 71 selects the long knock-back.
                    // animTimer is reset on every frame of contact, which keeps state 6 running
                    // while the overlap lasts.
                    if ((playerState == 0 || playerState == 5) && playerState != 6) {
                        playerState = 6;
                        heroHp -= 12;
                        knockBackDir = effects[i][2];
                        hitKind = 71;
                    }
                    animTimer = 0;
                    effectTimer = 0;
                    continue;
                }
            }
            if (effects[i][4] == 0) {
                // Kind 0 speeds up by 2 px per frame and is removed once its speed passes 20.
                effects[i][3] += 2;
                if (effects[i][3] > 20) {
                    effects[i] = null;
                }
            }
            else if (effects[i][4] == 1) {
                // Kind 1 moves at 3 px per frame until the shared effectTimer passes 30.
                effects[i][3] = 3;
                ++effectTimer;
                if (effectTimer > 30) {
                    effects[i] = null;
                    effectTimer = 0;
                }
            }
            else if (effects[i][4] == 2) {
                effects[i][3] = 3;
                // Kinds 2 and 3 move at 3 px per frame, count their own timer and are removed once
                // it passes 40.
                ++effects[i][5];
                if (effects[i][5] > 40) {
                    effects[i] = null;
                }
            }
            else if (effects[i][4] == 3) {
                effects[i][3] = 3;
                ++effects[i][5];
                if (effects[i][5] > 40) {
                    effects[i] = null;
                }
            }
            // Direction 0 moves down (+y), 1 left, 2 right and 3 up, the same coding clampAndMove
            // uses. Kinds 0 and 1 move on every frame; kinds 2 and 3 move only while their timer
            // is below 30.
            if (effects[i] != null && (effects[i][4] <= 1 || (effects[i][4] == 2 && effects[i][5] < 30) || (effects[i][4] == 3 && effects[i][5] < 30))) {
                switch (effects[i][2]) {
                    case 0: {
                        effects[i][1] += effects[i][3];
                        break;
                    }
                    case 1: {
                        effects[i][0] -= effects[i][3];
                        break;
                    }
                    case 2: {
                        effects[i][0] += effects[i][3];
                        break;
                    }
                    case 3: {
                        effects[i][1] -= effects[i][3];
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drops the image set of a mode so the garbage collector can reclaim it: 1 the title, 34 the
     * play images, 46 the menu images. The matching loader has to run again before that mode
     * paints.
     */
    private static void releaseModeImages(int mode) {
        switch (mode) {
            case 1: {
                titleImage = null;
                break;
            }
            case 34: {
                idleSheet = null;
                attackSheet = null;
                spinSheet = null;
                slashImage = null;
                walkRightImage = null;
                walkLeftImage = null;
                jumpImage = null;
                attackImage = null;
                hurtImage = null;
                deathImage = null;
                castImage = null;
                keyImage = null;
                potionImage = null;
                fireImage = null;
                waveImage = null;
                dartImage = null;
                gemImage = null;
                shieldImage = null;
                digitsImage = null;
                numberSheet = null;
                barImage = null;
                break;
            }
            case 46: {
                mainMenuBg = null;
                mainMenuTitle = null;
                menuBackground = null;
                menuTitle = null;
                menuCursorImage = null;
                optionsImage = null;
                selectorImage = null;
                break;
            }
            default: {
                break;
            }
        }
        System.gc();
    }

    /**
     * Drops the effect images that loadSkillImages loads for the same index, then requests a
     * garbage collection.
     */
    private static void releaseSkillImages(int skillIndex) {
        switch (skillIndex) {
            case 0: {
                effectA = null;
                break;
            }
            case 1: {
                effectB = null;
                effectE = null;
                break;
            }
            case 2: {
                effectE = null;
                effectC = null;
                break;
            }
            case 3: {
                effectD = null;
                iconSprite = null;
                break;
            }
            default: {
                break;
            }
        }
        System.gc();
    }

    /**
     * Called when the canvas leaves the screen. The run loop stops updating while visible is
     * false, and during play the music is stopped and the mode switches to the pause screen, so
     * showNotify resumes on the pause screen.
     */
    public final void hideNotify() {
        visible = false;
        if (mode == 34) {
            if (soundEnabled) {
                stopMusic();
            }
            mode = 55;
        }
    }

    /**
     * Half-open test: the left and top edges count as inside and the right and bottom edges do
     * not, so a zero-sized rectangle never matches.
     */
    private static boolean inRect(int targetX, int targetY, int rectX, int rectY, int rectW, int rectH) {
        return targetX >= rectX && targetY >= rectY && targetX < rectX + rectW && targetY < rectY + rectH;
    }

    /**
     * Loads the dialog frame image; on failure, dialogBox keeps its previous value.
     */
    private static void loadDialogImage() {
        try {
            dialogBox = Image.createImage("/images/dialog.png");
        } catch (Exception ex) {}
    }

    /**
     * Loads skill set modeIndex from the skill archive and starts its animation state with
     * animTimer at 0. The archive holds one count byte, then that many 32-bit image lengths, then
     * the images back to back without PNG signatures. array[i] is the running total up to and
     * including image i, so image i begins at array[i] - offset[i]; with lengths 100, 200 and 300,
     * image 2 begins at 600 - 300 = 300.
     */
    private void loadSkillImages(int modeIndex) {
        try {
            InputStream inputStream = this.openResource("/images/skill.bin");
            final int[] offset = new int[inputStream.read()];
            int[] array = new int[offset.length];
            int f3 = 0;
            for (int i = 0; i < offset.length; f3 += offset[i], array[i] = f3, ++i) {
                offset[i] = readInt32(inputStream);
            }
            switch (modeIndex) {
                case 0: {
                    effectA = this.loadImageStream(inputStream, offset[0]);
                    break;
                }
                case 1: {
                    // Sets 1 and 2 read two consecutive images after a single skip; set 3 reads
                    // images 4 and 5.
                    skipBytes(inputStream, array[1] - offset[1]);
                    effectB = this.loadImageStream(inputStream, offset[1]);
                    effectE = this.loadImageStream(inputStream, offset[2]);
                    break;
                }
                case 2: {
                    skipBytes(inputStream, array[2] - offset[2]);
                    effectE = this.loadImageStream(inputStream, offset[2]);
                    effectC = this.loadImageStream(inputStream, offset[3]);
                    break;
                }
                case 3: {
                    skipBytes(inputStream, array[4] - offset[4]);
                    effectD = this.loadImageStream(inputStream, offset[4]);
                    iconSprite = this.loadImageStream(inputStream, offset[5]);
                    break;
                }
                default: {
                    break;
                }
            }
            inputStream.close();
            System.gc();
        } catch (Exception e5) {
        }
        // The state below is set even if loading threw.
        animTimer = 0;
        switch (modeIndex) {
            case 0: {
                this.playerState = 1;
                break;
            }
            case 1: {
                this.playerState = 3;
                break;
            }
            case 2: {
                this.playerState = 9;
                break;
            }
            case 3: {
                this.playerState = 7;
                // Ten burst points around the hero, each {x, y, start delay}. drawOverlay shows a
                // point's four frames beginning at step delay, so delay-0 points appear first and
                // delay-3 points last.
                this.bossPath = new int[10][3];
                // The burst points are placed around (heroScreenX - 20, heroScreenY - 20), about
                // 50 px away in eight directions, plus two points on the right and left.
                final int n = this.heroScreenX - 20;
                final int n2 = this.heroScreenY - 20;
                this.bossPath[0][0] = n + 50 - 10;
                this.bossPath[0][1] = n2 + 50 - 10;
                this.bossPath[0][2] = 0;
                this.bossPath[8][0] = n + 50 + 10 + 10;
                this.bossPath[8][1] = n2 + 15;
                this.bossPath[8][2] = 0;
                this.bossPath[1][0] = n + 50 + 10 + 10;
                this.bossPath[1][1] = n2 - 15;
                this.bossPath[1][2] = 1;
                this.bossPath[3][0] = n + 50 - 10;
                this.bossPath[3][1] = n2 - 50 + 10;
                this.bossPath[3][2] = 1;
                this.bossPath[6][0] = n;
                this.bossPath[6][1] = n2 - 50;
                this.bossPath[6][2] = 2;
                this.bossPath[7][0] = n - 50 + 10;
                this.bossPath[7][1] = n2 - 50 + 10;
                this.bossPath[7][2] = 2;
                this.bossPath[5][0] = n - 50 - 10 - 10;
                this.bossPath[5][1] = n2 - 15;
                this.bossPath[5][2] = 2;
                this.bossPath[9][0] = n - 50 - 10 - 10;
                this.bossPath[9][1] = n2 + 15;
                this.bossPath[9][2] = 3;
                this.bossPath[4][0] = n - 50 + 10;
                this.bossPath[4][1] = n2 + 50 - 10;
                this.bossPath[4][2] = 3;
                this.bossPath[2][0] = n;
                this.bossPath[2][1] = n2 + 50;
                this.bossPath[2][2] = 3;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Rebuilds the sprite list from the map. Every cell whose sprite digit (cell / 10000) is 1 to
     * 9 gets a new Sprite at the cell's pixel position unless the level's flags forbid it, and a
     * spawned cell loses its digit. The counters and the gameFinished flag are reset first. A map
     * may hold at most 80 spawning cells, the size of sprites.
     */
    private void spawnSprites() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        this.gameFinished = false;
        this.enemiesFrozen = false;
        this.spriteCount = 0;
        this.killCount = 0;

        for (int row = 0; row < this.mapRows; row++) {
            for (int col = 0; col < this.mapCols; col++) {
                int dataIndex = col + row * this.mapCols;
                int spriteType = mapData[dataIndex] / 10000;
                boolean shouldSpawn = true;

                if (spriteType == 0 || spriteType >= 10) continue;

                // Start frames run 0, 1, 2, 3; at rotation 4 the counter resets without changing
                // the frame. The sequence is therefore 0, 1, 2, 3, 3, 0, 1, 2, 3, 3 and so on.
                if (this.spriteRotation < 4) {
                    this.spriteFrame = this.spriteRotation++ % 4;
                } else {
                    this.spriteRotation = 0;
                }

                int statIndex = 0;
                if (spriteType < 7) {
                    // Types 1 to 6 take a stat column from GameData.spawnTable for this map and
                    // type, where columns are numbered from 1. A value of 0 or less falls back to
                    // column 0.
                    statIndex = GameData.spawnTable[levelId][spriteType - 1] - 1;
                    if (statIndex < 0) statIndex = 0;
                }

                int hp = 0;
                int attackPower = 0;
                int attackFrames = 0;

                if (spriteType == 1) {
                    // Hit points and attack are the table values divided by 10, while attackFrames
                    // is used as stored. Types 3 and 4 share type3Stats, and types 5 and 6 share
                    // type5Stats.
                    hp            = GameData.type1Stats[0][statIndex] / 10;
                    attackPower   = GameData.type1Stats[1][statIndex] / 10;
                    attackFrames  = GameData.type1Stats[2][statIndex];
                } else if (spriteType == 2) {
                    hp            = GameData.type2Stats[0][statIndex] / 10;
                    attackPower   = GameData.type2Stats[1][statIndex] / 10;
                    attackFrames  = GameData.type2Stats[2][statIndex];
                } else if (spriteType < 5) {
                    hp            = GameData.type3Stats[0][statIndex] / 10;
                    attackPower   = GameData.type3Stats[1][statIndex] / 10;
                    attackFrames  = GameData.type3Stats[2][statIndex];
                } else if (spriteType < 7) {
                    hp            = GameData.type5Stats[0][statIndex] / 10;
                    attackPower   = GameData.type5Stats[1][statIndex] / 10;
                    attackFrames  = GameData.type5Stats[2][statIndex];
                } else if (spriteType == 7) {
                    hp            = this.bossHp[levelId];
                    attackPower   = 100;
                    attackFrames  = 300;
                    // The boss of map 1 or map 7 is not spawned once the story flag for it is set.
                    if (levelId == 1 && this.storyFlags[1][3] || levelId == 7 && this.storyFlags[7][2]) {
                        shouldSpawn = false;
                    }
                }

                // Types 8 and 9 match no stat branch, so they are created with hp, attack and
                // frames all 0.
                if (spriteType == 8) {
                    if (!this.characterPresent[levelId]) {
                        shouldSpawn = false;
                    }
                } else if (spriteType == 7 && !this.bossAlive[levelId]) {
                    shouldSpawn = false;
                }

                if (shouldSpawn) {
                    // Each sprite is placed at its cell's top-left pixel (col x 16, row x 16) and
                    // receives spriteCount, which equals its slot.
                    sprites[this.spriteCount] = new Sprite(this, spriteType, col << 4, row << 4, this.spriteFrame, hp, attackPower, attackFrames, this.spriteCount);
                    ++this.spriteCount;
                    // Removing the digit means a second call without reloading the map does not
                    // spawn this sprite again; the tile layers in the cell are unchanged.
                    mapData[dataIndex] -= spriteType * 10000;
                }
            }
        }
    }

    /**
     * Tests the point 8 px right of and 24 px below the hero's top-left corner, the middle of the
     * lower half of the 16 x 32 body, against the level's exit rectangle.
     */
    public final boolean isOnExit(int heroX, int heroY, int levelIndex) {
        if (inRect(heroX + 8, heroY + 16 + 8, this.exitRects[levelIndex][0], this.exitRects[levelIndex][1], this.exitRects[levelIndex][2], this.exitRects[levelIndex][3])) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isOnExit, against the level's entrance rectangle.
     */
    private boolean isOnEntrance(int heroX, int heroY, int levelIndex) {
        if (inRect(heroX + 8, heroY + 16 + 8, this.entranceRects[levelIndex][0], this.entranceRects[levelIndex][1], this.entranceRects[levelIndex][2], this.entranceRects[levelIndex][3])) {
            return true;
        }
        return false;
    }

    /**
     * True for positions from 32 px left of and above the view up to its right and bottom edges
     * (128 and 160 px from the camera). Only sprites in this window are drawn and tested for
     * overlap.
     */
    private static boolean isNearCamera(int worldX, int worldY) {
        return worldX >= cameraX - 32 && worldY >= cameraY - 32 && worldX < cameraX + 128 && worldY < cameraY + 160;
    }

    /**
     * Latches one bit per key until a handler clears it or keyReleased resets them all. The method
     * is synchronized with the frame block in run(), so a press lands between frames.
     */
    public final synchronized void keyPressed(final int keyCode) {
        switch (keyCode) {
            case -7:
                keyState |= 0x800;
                break;
            case -6:
                keyState |= 0x400;
                break;
            case -5:
                keyState |= 0x10000;
                break;
            case -4:
                keyState |= 0x4000;
                break;
            case -3:
                keyState |= 0x1000;
                break;
            case -2:
                keyState |= 0x8000;
                break;
            case -1:
                keyState |= 0x2000;
                break;
            case KEY_NUM0:
                keyState |= 1;
                break;
            case KEY_NUM1:
                keyState |= 2;
                break;
            case KEY_NUM2:
                keyState |= 4;
                break;
            case KEY_NUM3:
                keyState |= 8;
                break;
            case KEY_NUM4:
                keyState |= 0x10;
                break;
            case KEY_NUM5:
                keyState |= 0x20;
                break;
            case KEY_NUM6:
                keyState |= 0x40;
                break;
            case KEY_NUM7:
                keyState |= 0x80;
                break;
            case KEY_NUM8:
                keyState |= 0x100;
                break;
            case KEY_NUM9:
                keyState |= 0x200;
                break;
            default:
                break;
        }
    }

    /**
     * Any key release clears every bit, so play sees a direction only while it is held. The main
     * menu keeps its bits, which lets digits pressed there build up for readKeyCombo when a game
     * starts.
     */
    public final synchronized void keyReleased(final int keyCode) {
        if (this.mode != 46) {
            keyState = 0;
        }
    }

    /**
     * Loads /images/<name>.png and returns it, or returns fallback if the load fails, after
     * logging the name.
     */
    private static Image loadNamedImage(Image fallback, String resourceName) {
        try {
            fallback = Image.createImage("/images/" + resourceName + ".png");
        }
        catch (Exception ex) {
            System.err.println("load image error,image::" + resourceName + ".png");
        }
        return fallback;
    }

    /**
     * Loads one image per call, chosen by stateFrame, so the caller spreads loading across frames
     * and repaints a progress screen between steps. Step 0 opens the archive and the last step
     * closes and drops the stream. An exception is swallowed and leaves that image field as it was.
     */
    private void loadImageSet(int modeIndex) {
        try {
            switch (modeIndex) {
                // Play set: 23 steps. Step 0 opens run.bin, steps 1 to 21 read the images in
                // archive order (step 13 reads two), and step 22 closes the stream. Mode 56 calls
                // steps 0 to 24, and the last two do nothing.
                case 34: {
                    switch (this.stateFrame) {
                        case 0: {
                            this.resStream = this.openResource("/images/run.bin");
                            break;
                        }
                        case 1: {
                            idleSheet = this.readImage(this.resStream);
                            break;
                        }
                        case 2: {
                            attackSheet = this.readImage(this.resStream);
                            break;
                        }
                        case 3: {
                            spinSheet = this.readImage(this.resStream);
                            break;
                        }
                        case 4: {
                            slashImage = this.readImage(this.resStream);
                            break;
                        }
                        case 5: {
                            walkRightImage = this.readImage(this.resStream);
                            break;
                        }
                        case 6: {
                            walkLeftImage = this.readImage(this.resStream);
                            break;
                        }
                        case 7: {
                            jumpImage = this.readImage(this.resStream);
                            break;
                        }
                        case 8: {
                            attackImage = this.readImage(this.resStream);
                            break;
                        }
                        case 9: {
                            hurtImage = this.readImage(this.resStream);
                            break;
                        }
                        case 10: {
                            deathImage = this.readImage(this.resStream);
                            break;
                        }
                        case 11: {
                            castImage = this.readImage(this.resStream);
                            break;
                        }
                        case 12: {
                            keyImage = this.readImage(this.resStream);
                            break;
                        }
                        case 13: {
                            potionImage = this.readImage(this.resStream);
                            potionImage2 = this.readImage(this.resStream);
                            break;
                        }
                        case 14: {
                            fireImage = this.readImage(this.resStream);
                            break;
                        }
                        case 15: {
                            waveImage = this.readImage(this.resStream);
                            break;
                        }
                        case 16: {
                            dartImage = this.readImage(this.resStream);
                            break;
                        }
                        case 17: {
                            gemImage = this.readImage(this.resStream);
                            break;
                        }
                        case 18: {
                            shieldImage = this.readImage(this.resStream);
                            break;
                        }
                        case 19: {
                            digitsImage = this.readImage(this.resStream);
                            break;
                        }
                        case 20: {
                            numberSheet = this.readImage(this.resStream);
                            break;
                        }
                        case 21: {
                            barImage = this.readImage(this.resStream);
                            break;
                        }
                        case 22: {
                            this.resStream.close();
                            this.resStream = null;
                            System.gc();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                // Menu set: 9 steps, 0 to 8. Mode 1 and the end screens call steps 0 to 8; mode 57
                // calls 0 to 15, and its extra steps do nothing.
                case 46: {
                    switch (this.stateFrame) {
                        case 0: {
                            this.resStream = this.openResource("/images/menu.bin");
                            break;
                        }
                        case 1: {
                            mainMenuBg = this.readImage(this.resStream);
                            break;
                        }
                        case 2: {
                            mainMenuTitle = this.readImage(this.resStream);
                            break;
                        }
                        case 3: {
                            menuBackground = this.readImage(this.resStream);
                            break;
                        }
                        case 4: {
                            menuTitle = this.readImage(this.resStream);
                            break;
                        }
                        case 5: {
                            menuCursorImage = this.readImage(this.resStream);
                            break;
                        }
                        case 6: {
                            optionsImage = this.readImage(this.resStream);
                            break;
                        }
                        case 7: {
                            selectorImage = this.readImage(this.resStream);
                            break;
                        }
                        case 8: {
                            this.resStream.close();
                            this.resStream = null;
                            System.gc();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Loads one image group from the tile archive, which has the same layout as the skill archive.
     * array2 maps a levelId to a group: levels 0 to 2 use tile image 3, levels 3 and 5 image 4,
     * levels 4, 6 and 7 image 5, and index 8 loads the title image and the two icon sheets.
     */
    private void loadTiles(int tileIndex) {
        try {
            InputStream inputStream = this.openResource("/images/tile.bin");
            final int[] offset = new int[inputStream.read()];
            int[] array = new int[offset.length];
            int f3 = 0;
            for (int i = 0; i < offset.length; f3 += offset[i], array[i] = f3, ++i) {
                offset[i] = readInt32(inputStream);
            }
            final int[] array2 = {
                1, 1, 1, 2, 3, 2, 3, 3, 0
            };
            switch (array2[tileIndex]) {
                case 0: {
                    titleImage = this.loadImageStream(inputStream, offset[0]);
                    // When a separate cp.png loads, it replaces the archive's title image.
                    titleImage = loadNamedImage(titleImage, "cp");
                    uiIcons = this.loadImageStream(inputStream, offset[1]);
                    hudIcons = this.loadImageStream(inputStream, offset[2]);
                    break;
                }
                case 1: {
                    skipBytes(inputStream, array[3] - offset[3]);
                    GameCanvas.tileSheet = this.loadImageStream(inputStream, offset[3]);
                    break;
                }
                case 2: {
                    skipBytes(inputStream, array[4] - offset[4]);
                    GameCanvas.tileSheet = this.loadImageStream(inputStream, offset[4]);
                    break;
                }
                case 3: {
                    skipBytes(inputStream, array[5] - offset[5]);
                    GameCanvas.tileSheet = this.loadImageStream(inputStream, offset[5]);
                    break;
                }
                default: {
                    break;
                }
            }
            inputStream.close();
            System.gc();
        }
        catch (Exception ex) {}
    }

    /**
     * Called after cameraY has moved down into a new tile row. Buffer row scrollTileY, which held
     * the row just scrolled out at the top, is redrawn with the map row at the view's bottom (tile
     * row cameraY / 16 + 10), and scrollTileY then advances. The row is written in two runs,
     * buffer columns scrollTileX..8 and then 0..scrollTileX - 1; with scrollTileX 3, view columns
     * 0..5 go to buffer columns 3..8 and view columns 6..8 to 0..2.
     */
    private void scrollRowDown() {
        final int n = cameraX / 16;
        final int n2 = cameraY / 16;
        for (int i = 0; i < 9 - this.scrollTileX; ++i) {
            // The base layer is drawn first, then the overlay layer on top if its index is not 0.
            int tileIndex = mapData[n + i + (n2 + 11 - 1) * this.mapCols] % 100;
            drawTiled(GameCanvas.bufferGraphics, tileSheet, this.scrollTileX + i << 4, this.scrollTileY << 4, tileIndex, 16, 16);
            tileIndex = mapData[n + i + (n2 + 11 - 1) * this.mapCols] / 100 % 100;
            if (tileIndex != 0) {
                drawTiled(GameCanvas.bufferGraphics, tileSheet, this.scrollTileX + i << 4, this.scrollTileY << 4, tileIndex, 16, 16);
            }
        }
        for (int j = 9 - this.scrollTileX; j < 9; ++j) {
            int tileIndex = mapData[n + j + (n2 + 11 - 1) * this.mapCols] % 100;
            drawTiled(GameCanvas.bufferGraphics, tileSheet, j - (9 - this.scrollTileX) << 4, this.scrollTileY << 4, tileIndex, 16, 16);
            tileIndex = mapData[n + j + (n2 + 11 - 1) * this.mapCols] / 100 % 100;
            if (tileIndex != 0) {
                drawTiled(GameCanvas.bufferGraphics, tileSheet, j - (9 - this.scrollTileX) << 4, this.scrollTileY << 4, tileIndex, 16, 16);
            }
        }
        this.scrollTileY = (this.scrollTileY + 1) % 11;
    }

    /**
     * Called after cameraX has moved left into a new tile column. scrollTileX first steps back by
     * one, wrapping from 0 to 8, and that buffer column receives the map column now at the view's
     * left edge, written in two runs so that the map rows follow the ring order.
     */
    private void scrollColLeft() {
        this.scrollTileX = (this.scrollTileX + 9 - 1) % 9;
        final int n = cameraX / 16;
        final int n2 = cameraY / 16;
        for (int i = 0; i < 11 - this.scrollTileY; ++i) {
            int tileIndex = mapData[n + (n2 + i) * this.mapCols] % 100;
            drawTiled(GameCanvas.bufferGraphics, tileSheet, this.scrollTileX << 4, i + this.scrollTileY << 4, tileIndex, 16, 16);
            tileIndex = mapData[n + (n2 + i) * this.mapCols] / 100 % 100;
            if (tileIndex != 0) {
                drawTiled(GameCanvas.bufferGraphics, tileSheet, this.scrollTileX << 4, i + this.scrollTileY << 4, tileIndex, 16, 16);
            }
        }
        for (int j = 11 - this.scrollTileY; j < 11; ++j) {
            int tileIndex = mapData[n + (n2 + j) * this.mapCols] % 100;
            drawTiled(GameCanvas.bufferGraphics, tileSheet, this.scrollTileX << 4, j - (11 - this.scrollTileY) << 4, tileIndex, 16, 16);
            tileIndex = mapData[n + (n2 + j) * this.mapCols] / 100 % 100;
            if (tileIndex != 0) {
                drawTiled(GameCanvas.bufferGraphics, tileSheet, this.scrollTileX << 4, j - (11 - this.scrollTileY) << 4, tileIndex, 16, 16);
            }
        }
    }

    /**
     * Called after cameraX has moved right. The buffer column at scrollTileX, which held the
     * column just scrolled out on the left, receives the map column at the view's right (cameraX /
     * 16 + 8), and scrollTileX then advances. Redrawing before advancing here, and advancing
     * before redrawing in scrollColLeft, keeps scrollTileX on the leftmost visible column in both
     * directions.
     */
    private void scrollColRight() {
        final int n = cameraX / 16;
        final int n2 = cameraY / 16;
        for (int i = 0; i < 11 - this.scrollTileY; ++i) {
            int tileIndex = mapData[n + 9 - 1 + (n2 + i) * this.mapCols] % 100;
            drawTiled(GameCanvas.bufferGraphics, tileSheet, this.scrollTileX << 4, i + this.scrollTileY << 4, tileIndex, 16, 16);
            tileIndex = mapData[n + 9 - 1 + (n2 + i) * this.mapCols] / 100 % 100;
            if (tileIndex != 0) {
                drawTiled(GameCanvas.bufferGraphics, tileSheet, this.scrollTileX << 4, i + this.scrollTileY << 4, tileIndex, 16, 16);
            }
        }
        for (int j = 11 - this.scrollTileY; j < 11; ++j) {
            int tileIndex = mapData[n + 9 - 1 + (n2 + j) * this.mapCols] % 100;
            drawTiled(GameCanvas.bufferGraphics, tileSheet, this.scrollTileX << 4, j - (11 - this.scrollTileY) << 4, tileIndex, 16, 16);
            tileIndex = mapData[n + 9 - 1 + (n2 + j) * this.mapCols] / 100 % 100;
            if (tileIndex != 0) {
                drawTiled(GameCanvas.bufferGraphics, tileSheet, this.scrollTileX << 4, j - (11 - this.scrollTileY) << 4, tileIndex, 16, 16);
            }
        }
        this.scrollTileX = (this.scrollTileX + 1) % 9;
    }

    /**
     * Moves the hero one step through clampAndMove, then sets the camera as described for cameraX,
     * clamped at the map edges. When the camera enters a new tile column or row, one column or row
     * of the ring buffer is redrawn. Each call can therefore keep the buffer in step only for
     * moves of up to one tile (16 px).
     */
    private void moveHero(int direction) {
        final int[] array = this.clampAndMove(this.heroX, this.heroY, direction, this.heroSpeed);
        this.heroX = array[0];
        this.heroY = array[1];
        // Near the left edge the camera stays at 0; heroX 40, for example, gives a centre of 48,
        // which is under 64.
        if (this.heroX + 8 < 64) {
            cameraX = 0;
        }
        else if ((this.mapCols << 4) - (this.heroX + 8) < 64) {
            cameraX = (this.mapCols << 4) - 128;
            if (this.prevCameraX / 16 != cameraX / 16) {
                this.scrollTileX = (this.scrollTileX + 1) % 9;
            }
            this.prevCameraX = cameraX;
        }
        else {
            cameraX = this.heroX + 8 - 64;
            if (this.prevCameraX / 16 != cameraX / 16) {
                if (this.prevCameraX / 16 > cameraX / 16) {
                    this.scrollColLeft();
                }
                else {
                    this.scrollColRight();
                }
            }
            this.prevCameraX = cameraX;
        }
        // The vertical camera follows the same rules as the horizontal one, with 80 and 160 in
        // place of 64 and 128.
        if (this.heroY + 8 < 80) {
            cameraY = 0;
        }
        else if ((this.mapRows << 4) - (this.heroY + 8) < 80) {
            cameraY = (this.mapRows << 4) - 160;
            if (this.prevCameraY / 16 != cameraY / 16) {
                this.scrollTileY = (this.scrollTileY + 1) % 11;
            }
            this.prevCameraY = cameraY;
        }
        else {
            cameraY = this.heroY + 8 - 80;
            if (this.prevCameraY / 16 != cameraY / 16) {
                if (this.prevCameraY / 16 > cameraY / 16) {
                    this.scrollRowUp();
                }
                else {
                    this.scrollRowDown();
                }
            }
            this.prevCameraY = cameraY;
        }
        this.heroScreenX = this.heroX - cameraX;
        this.heroScreenY = this.heroY - cameraY;
    }

    /**
     * Moves a 16 x 32 body speed pixels in direction (0 down, 1 left, 2 right, 3 up), clamps it to
     * the map, and tests the box from x + 1 to x + 15 and y + 17 to y + 31 against the level's
     * solid overlay tiles. On a hit, the position snaps to the tile edge of the moved position.
     * Returns {x, y, flag}, where the flag is 1 if the body was clamped or blocked and 0
     * otherwise.
     */
    public final int[] clampAndMove(int x, int y, int direction, int speed) {
        boolean hitEdge = false;

        switch (direction) {
            case 0: y += speed; break;
            case 1: x -= speed; break;
            case 2: x += speed; break;
            case 3: y -= speed; break;
            default: break;
        }

        // The clamps keep the body inside the map: y at most rows x 16 - 32, and x at most cols x
        // 16 - 16.
        if (y < 0) {
            y = 0;
            hitEdge = true;
        } else if (y > (this.mapRows << 4) - 32) {
            y = (this.mapRows << 4) - 32;
            hitEdge = true;
        }

        if (x < 0) {
            x = 0;
            hitEdge = true;
        } else if (x > (this.mapCols << 4) - 16) {
            x = (this.mapCols << 4) - 16;
            hitEdge = true;
        }

        int tileX = x / 16;
        int tileY = y / 16;

        int mapType = tileType[levelId];
        int hitWidth = 14;
        int hitHeight = 14;

        // collision box covers the lower half of the hero sprite
        int checkY = y + 16 + 1;
        int checkX = x + 1;

        int leftTile = checkX / 16;
        int topTile = checkY / 16;
        int rightTile = (checkX + hitWidth) / 16;
        int bottomTile = (checkY + hitHeight) / 16;

        boolean collision = false;
        for (int tx = leftTile; tx <= rightTile && !collision; tx++) {
            for (int ty = topTile; ty <= bottomTile; ty++) {
                int index = tx + ty * this.mapCols;
                // Cells past the end of mapData are skipped. The array has one extra row and
                // column beyond the map.
                if (index >= mapData.length) continue;

                if (mapType == 0) {
                    int tile = mapData[index] / 100 % 100;
                    if (tile < this.solidTilesA.length && this.solidTilesA[tile] == 1) {
                        collision = true;
                        break;
                    }
                } else if (mapType == 1) {
                    int tile = mapData[index] / 100 % 100;
                    if (tile < this.solidTilesB.length && this.solidTilesB[tile] == 1) {
                        collision = true;
                        break;
                    }
                } else if (mapType == 2) {
                    int tile = mapData[index] / 100 % 100;
                    if (tile < this.solidTilesC.length && this.solidTilesC[tile] == 1) {
                        collision = true;
                        break;
                    }
                    // Map 7 also blocks on solid base tiles, looked up in the same table.
                    if (levelId == 7) {
                        tile = mapData[index] % 100;
                        if (tile < this.solidTilesC.length && this.solidTilesC[tile] == 1) {
                            collision = true;
                            break;
                        }
                    }
                }
            }
        }

        // Snapping uses the tile of the moved top-left corner. Moving right from x 30 at speed 4
        // reaches 34, which is in tile 2, so a hit puts x back at 32; moving down to y 34 puts y
        // at 32, and moving left to x 30 puts x at 32.
        if (collision) {
            switch (direction) {
                case 0: y = tileY << 4; break;
                case 1: x = (tileX + 1) << 4; break;
                case 2: x = tileX << 4; break;
                case 3: y = (tileY + 1) << 4; break;
                default: break;
            }
            hitEdge = true;
        }

        return new int[] { x, y, hitEdge ? 1 : 0 };
    }

    /**
     * Called after cameraY has moved up. scrollTileY first steps back by one and then receives the
     * map row now at the view's top (cameraY / 16), written in the same two runs as in
     * scrollRowDown.
     */
    private void scrollRowUp() {
        this.scrollTileY = (this.scrollTileY + 11 - 1) % 11;
        final int n = cameraX / 16;
        final int n2 = cameraY / 16;
        for (int i = 0; i < 9 - this.scrollTileX; ++i) {
            int tileIndex = mapData[n + i + n2 * this.mapCols] % 100;
            drawTiled(GameCanvas.bufferGraphics, tileSheet, this.scrollTileX + i << 4, this.scrollTileY << 4, tileIndex, 16, 16);
            tileIndex = mapData[n + i + n2 * this.mapCols] / 100 % 100;
            if (tileIndex != 0) {
                drawTiled(GameCanvas.bufferGraphics, tileSheet, this.scrollTileX + i << 4, this.scrollTileY << 4, tileIndex, 16, 16);
            }
        }
        for (int j = 9 - this.scrollTileX; j < 9; ++j) {
            int tileIndex = mapData[n + j + n2 * this.mapCols] % 100;
            drawTiled(GameCanvas.bufferGraphics, tileSheet, j - (9 - this.scrollTileX) << 4, this.scrollTileY << 4, tileIndex, 16, 16);
            tileIndex = mapData[n + j + n2 * this.mapCols] / 100 % 100;
            if (tileIndex != 0) {
                drawTiled(GameCanvas.bufferGraphics, tileSheet, j - (9 - this.scrollTileX) << 4, this.scrollTileY << 4, tileIndex, 16, 16);
            }
        }
    }

    /**
     * Tests the accumulated digit bits: '2', '4', '6', '8' without '1', '3', '7', '9' sets
     * cheatUncharged, and the opposite set sets cheatUndying. All bits are cleared afterwards so
     * none carries into the next mode.
     */
    private void readKeyCombo() {
        if ((keyState & 0x4) != 0x0 && (keyState & 0x10) != 0x0 && (keyState & 0x40) != 0x0 && (keyState & 0x100) != 0x0 && (keyState & 0x2) == 0x0 && (keyState & 0x8) == 0x0 && (keyState & 0x80) == 0x0 && (keyState & 0x200) == 0x0) {
            this.cheatUncharged = true;
        }
        if ((keyState & 0x2) != 0x0 && (keyState & 0x8) != 0x0 && (keyState & 0x80) != 0x0 && (keyState & 0x200) != 0x0 && (keyState & 0x4) == 0x0 && (keyState & 0x10) == 0x0 && (keyState & 0x40) == 0x0 && (keyState & 0x100) == 0x0) {
            this.cheatUndying = true;
        }
        keyState = 0;
    }

    /**
     * Paints the screen for the current mode; run() requests it once per frame, after that frame's
     * update.
     */
    public final void paint(final Graphics graphics) {
        switch (this.mode) {
            case 1: {
                graphics.drawImage(titleImage, 0, 0, 20);
                return;
            }
            case 7: {
                // Closing wipe: eleven bars 16 px apart widen by 1 px per frame until they meet at
                // width 16. Only the first two frames draw the backdrop, and later frames add
                // wider bars over what is already on screen.
                if (this.transitionProgress < 17) {
                    int width = this.transitionProgress;
                    if (width <= 1) {
                        this.drawBackdrop(graphics);
                    }
                    for (int n3 = 0; n3 < 11; ++n3) {
                        graphics.fillRect(n3 << 4, 0, width, 208);
                    }
                    return;
                }
                break;
            }
            case 8: {
                // Opening wipe: transitionProgress counts down from 20. From 20 to 16 the screen
                // is black with the level's name; below 16 the new level's backdrop shows through
                // bars that narrow to nothing.
                if (this.transitionProgress >= 16) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.setFont(smallFont);
                    graphics.setColor(65280);
                    final int charsWidth = smallFont.charsWidth(GameData.levelNames[this.levelIndex].toCharArray(), 0, GameData.levelNames[this.levelIndex].length());
                    graphics.drawString(GameData.levelNames[this.levelIndex], 64 - charsWidth / 2, 100, 20);
                }
                if (this.transitionProgress < 16 && this.transitionProgress >= 0) {
                    int width = this.transitionProgress;
                    this.drawBackdrop(graphics);
                    for (int n3 = 0; n3 < 11; ++n3) {
                        graphics.fillRect(n3 << 4, 0, width, 208);
                    }
                    return;
                }
                break;
            }
            case 10: {
                graphics.drawImage(menuBackground, 0, 0, 20);
                // Intro text: four lines starting at dialogScroll, clipped to the text area.
                graphics.setClip(0, 32, 128, 96);
                for (int n3 = 0; n3 < 4; ++n3) {
                    graphics.setFont(smallFont);
                    graphics.drawString(this.textLines[this.dialogScroll + n3], 10, 50 + n3 * 20, 20);
                }
                graphics.setClip(0, 0, 128, 160);
                this.drawSoftKeys(graphics, 5);
                return;
            }
            case 11: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(splashImage, 128 - splashImage.getWidth() >> 1, 160 - splashImage.getHeight() >> 1, 20);
                return;
            }
            case 34: {
                if (inGame) {
                    // Draw order sets layering: backdrop, hero, sprites over the hero, then the
                    // raised overlay tiles and skill effects from drawOverlay, then the HUD on top.
                    this.drawBackdrop(graphics);
                    this.drawHero(graphics);
                    this.drawSprites(graphics);
                    this.drawOverlay(graphics);
                    this.drawHud(graphics);
                    this.drawSoftKeys(graphics, 2);
                    return;
                }
                // First paint of a dialog page: the scene, the dialog box and the speaker header.
                // Each header character is counted in charsShown, so the header fills part of the
                // first row. Later paints draw one new character only and leave the rest on
                // screen.
                if (showingDialog) {
                    this.drawBackdrop(graphics);
                    this.drawHero(graphics);
                    this.drawSprites(graphics);
                    this.drawOverlay(graphics);
                    this.drawHud(graphics);
                    graphics.drawImage(dialogBox, 0, 115, 20);
                    graphics.setFont(smallFont);
                    textDrawX = 0;
                    for (int n3 = 0; n3 < headerLength; ++n3) {
                        final int charWidth = smallFont.charWidth(dialogHeader.charAt(n3));
                        graphics.setColor(107, 23, 1);
                        graphics.drawString(String.valueOf(dialogHeader.charAt(n3)), textX + textDrawX, 123, 20);
                        textDrawX += charWidth;
                        ++charsShown;
                    }
                    showingDialog = false;
                    break;
                }
                drawRegion(graphics, GameCanvas.uiIcons, 102, 132,
                28, 0, 14, 14, 20);
                // typewriter effect: one character per frame, two lines per page
                if (dialogActive) {
                    // A row holds charsPerRow characters including the header, and the page stops
                    // after the second row. advanceDialogPage hands over charsPerPage + 1
                    // characters; the last of these is never reached here, and the next page
                    // begins with it.
                    if (charsShown >= charsPerRow) {
                        ++dialogLineOnPage;
                        charsShown = 0;
                        textDrawX = 0;
                        if (dialogLineOnPage == 2) {
                            dialogActive = false;
                            dialogLineOnPage = 0;
                            charsShown = 0;
                            charIndex = 0;
                            textDrawX = 0;
                            break;
                        }
                    }
                    if (charIndex == currentLine.length()) {
                        dialogActive = false;
                        dialogLineOnPage = 0;
                        charsShown = 0;
                        charIndex = 0;
                        textDrawX = 0;
                        break;
                    }
                    final int charWidth2 = smallFont.charWidth(currentLine.charAt(charIndex));
                    graphics.setColor(107, 23, 1);
                    graphics.setFont(smallFont);
                    // The row's y is 123 + 16 x row, so the first row lines up with the header.
                    graphics.drawString(String.valueOf(currentLine.charAt(charIndex)), textX + textDrawX, (dialogLineOnPage << 4) + 8 + 160 - 45, 20);
                    textDrawX += charWidth2;
                    ++charIndex;
                    ++charsShown;
                }
                return;
            }
            case 35: {
                if (this.modeTimer < 30) {
                    graphics.setColor(0);
                    // Bars close from the top and the bottom at 4 px per frame; by frame 26 they
                    // cover the full 208 px height.
                    graphics.fillRect(0, 0, 176, this.modeTimer << 2);
                    graphics.fillRect(0, 208 - (this.modeTimer << 2), 176, this.modeTimer << 2);
                    return;
                }
                graphics.setFont(smallFont);
                graphics.setColor(65280);
                graphics.drawString("Game Win！", 34, 70, 20);
                return;
            }
            case 36: {
                if (this.modeTimer < 30) {
                    graphics.setColor(0);
                    // Same closing bars as the win screen, followed by the game-over text.
                    graphics.fillRect(0, 0, 176, this.modeTimer << 2);
                    graphics.fillRect(0, 208 - (this.modeTimer << 2), 176, this.modeTimer << 2);
                    return;
                }
                graphics.setFont(smallFont);
                graphics.setColor(65280);
                graphics.drawString("Game Over！", 34, 70, 20);
                return;
            }
            case 39: {
                // Painting mode 39 sets quitRequested, so the loop ends after this frame.
                this.quitRequested = true;
                break;
            }
            case 46: {
                graphics.drawImage(mainMenuBg, 0, 0, 20);
                // Main menu: menuRects picks the label strip for the selected entry. The two
                // arrows move 2 px outward and back as frameCounter / 10 flips between 0 and 1
                // every 10 frames.
                drawRegion(graphics, mainMenuTitle, 51, 141, 0, this.menuRects[this.menuCursor][0], 61, this.menuRects[this.menuCursor][1], 20);
                drawRegion(graphics,
                           uiIcons,
                           35 - (GameCanvas.frameCounter / 10 << 1), 142,
                           0, 0, 13, 14, 20);
                drawRegion(graphics,
                           uiIcons,
                           115 + (GameCanvas.frameCounter / 10 << 1), 142,
                           14, 0, 15, 14, 20);
                return;
            }
            case 47: {
                graphics.drawImage(menuBackground, 0, 0, 20);
                // In-game menu: the cursor and arrows move 15 px per entry.
                graphics.drawImage(menuCursorImage, 20, 38 + this.menuCursor * 15, 20);
                graphics.drawImage(menuTitle, 40, 45, 20);
                drawRegion(graphics,
                           uiIcons,
                           20 - (GameCanvas.frameCounter / 10 << 1),
                           45 + this.menuCursor * 15,
                           0, 0, 13, 14, 20);
                drawRegion(graphics,
                           uiIcons,
                           100 + (GameCanvas.frameCounter / 10 << 1),
                           45 + this.menuCursor * 15,
                           14, 0, 15, 14, 20);
                this.drawSoftKeys(graphics, 0);
                return;
            }
            case 48: {
                graphics.drawImage(menuBackground, 0, 0, 20);
                graphics.drawImage(menuCursorImage, 17, 50 + (this.menuCursor << 4), 20);
                graphics.drawImage(optionsImage, 14, 55, 20);
                drawRegion(graphics,
                           uiIcons,
                           0 - (GameCanvas.frameCounter / 10 << 1),
                           55 + (this.menuCursor << 4),
                           0, 0, 13, 14, 20);
                drawRegion(graphics,
                           uiIcons,
                           118 + (GameCanvas.frameCounter / 10 << 1),
                           55 + (this.menuCursor << 4),
                           14, 0, 15, 14, 20);
                this.drawSoftKeys(graphics, 3);
                return;
            }
            case 49: {
                graphics.drawImage(menuBackground, 0, 0, 20);
                // Shows four lines starting at scrollOffset, or every line when there are fewer
                // than four.
                if (this.lineTotal >= 4) {
                    for (int n3 = 0; n3 < 4; ++n3) {
                        graphics.setFont(smallFont);
                        graphics.drawString(this.textLines[n3 + this.scrollOffset], 10, 50 + n3 * 20, 20);
                    }
                } else {
                    for (int n4 = 0; n4 < this.lineTotal; ++n4) {
                        graphics.setFont(smallFont);
                        graphics.drawString(this.textLines[n4 + this.scrollOffset], 10, 50 + n4 * 20, 20);
                    }
                }
                // The downward-pointing marker shows there is more text below; the upward-pointing
                // one from drawMoreAbove shows text above.
                if (this.scrollOffset < this.lineTotal - 4) {
                    drawMoreBelow(graphics, 50, 145, 65280);
                }
                if (this.scrollOffset > 0) {
                    drawMoreAbove(graphics, 70, 145, 65280);
                }
                this.drawSoftKeys(graphics, 1);
                return;
            }
            case 50: {
                graphics.drawImage(menuBackground, 0, 0, 20);
                if (this.lineTotal >= 4) {
                    for (int n3 = 0; n3 < 4; ++n3) {
                        graphics.setFont(smallFont);
                        graphics.drawString(this.textLines[n3 + this.scrollOffset], 10, 50 + n3 * 20, 20);
                    }
                } else {
                    for (int n4 = 0; n4 < this.lineTotal; ++n4) {
                        graphics.setFont(smallFont);
                        graphics.drawString(this.textLines[n4 + this.scrollOffset], 10, 50 + n4 * 20, 20);
                    }
                }
                if (this.scrollOffset < this.lineTotal - 4) {
                    drawMoreBelow(graphics, 50, 145, 65280);
                }
                if (this.scrollOffset > 0) {
                    drawMoreAbove(graphics, 70, 145, 65280);
                }
                this.drawSoftKeys(graphics, 1);
                return;
            }
            case 51: {
                graphics.drawImage(menuBackground, 0, 0, 20);
                for (int n3 = 0; n3 < 4; ++n3) {
                    graphics.setFont(smallFont);
                    // The skill list reads four entries of GameData.skillNames starting at
                    // scrollOffset, whatever lineTotal is.
                    graphics.drawString(GameData.skillNames[n3 + this.scrollOffset], 20, 50 + n3 * 20, 20);
                }
                if (this.scrollOffset < this.lineTotal - 4) {
                    drawMoreBelow(graphics, 50, 145, 65280);
                }
                if (this.scrollOffset > 0) {
                    drawMoreAbove(graphics, 70, 145, 65280);
                }
                this.drawSoftKeys(graphics, 1);
                return;
            }
            case 52: {
                graphics.drawImage(menuBackground, 0, 0, 20);
                if (this.lineTotal >= 4) {
                    for (int n3 = 0; n3 < 4; ++n3) {
                        graphics.setFont(smallFont);
                        // Same layout as the other text pages, with 18 px line spacing.
                        graphics.drawString(this.textLines[n3 + this.scrollOffset], 10, 50 + n3 * 18, 20);
                    }
                } else {
                    for (int n4 = 0; n4 < this.lineTotal; ++n4) {
                        graphics.setFont(smallFont);
                        graphics.drawString(this.textLines[n4 + this.scrollOffset], 10, 50 + n4 * 18, 20);
                    }
                }
                if (this.scrollOffset < this.lineTotal - 4) {
                    drawMoreBelow(graphics, 50, 145, 65280);
                }
                if (this.scrollOffset > 0) {
                    drawMoreAbove(graphics, 70, 145, 65280);
                }
                this.drawSoftKeys(graphics, 1);
                return;
            }
            case 53: {
                graphics.drawImage(menuBackground, 0, 0, 20);
                // Sound setting: two entries 18 px apart, with the cursor and arrows following
                // settingsSel.
                graphics.drawImage(menuCursorImage, 15, 55 + this.settingsSel * 18, 20);
                graphics.drawImage(selectorImage, 35, 60, 20);
                drawRegion(graphics,
                           uiIcons,
                           15 - (GameCanvas.frameCounter / 10 << 1),
                           60 + this.settingsSel * 18,
                           0, 0, 13, 14, 20);
                drawRegion(graphics,
                           uiIcons,
                           95 + (GameCanvas.frameCounter / 10 << 1),
                           60 + this.settingsSel * 18,
                           14, 0, 15, 14, 20);
                this.drawSoftKeys(graphics, 0);
                return;
            }
            case 54: {
                graphics.drawImage(menuBackground, 0, 0, 20);
                for (int n3 = 0; n3 < 4; ++n3) {
                    graphics.setFont(smallFont);
                    // The list screen reads four entries of GameData.menuLabels starting at
                    // scrollOffset. lineTotal is set to that array's length when the screen opens.
                    graphics.drawString(GameData.menuLabels[n3 + this.scrollOffset], 15, 50 + n3 * 18, 20);
                }
                if (this.scrollOffset < this.lineTotal - 4) {
                    drawMoreBelow(graphics, 50, 145, 65280);
                }
                if (this.scrollOffset > 0) {
                    drawMoreAbove(graphics, 70, 145, 65280);
                }
                this.drawSoftKeys(graphics, 1);
                return;
            }
            case 55: {
                // Pause: the frozen scene with a label. Mode 55 has no per-frame update; only its
                // resume key is handled.
                this.drawBackdrop(graphics);
                this.drawHero(graphics);
                this.drawSprites(graphics);
                this.drawOverlay(graphics);
                this.drawHud(graphics);
                this.drawSoftKeys(graphics, 2);
                graphics.setFont(smallFont);
                graphics.setColor(65280);
                graphics.drawString("Pause", 54, 70, 20);
                return;
            }
            case 56: {
                // Loading progress: the screen is cleared on the first two steps only, and each
                // step draws the marker 4 px further right over the earlier ones. For a new game,
                // steps from 15 on show levelNames[levelIndex] instead.
                if (this.stateFrame < 2) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                }
                if (this.stateFrame < 15) {
                    graphics.setColor(255);
                    graphics.drawString(">>>>", 4 + (this.stateFrame << 2), 132, 20);
                    return;
                }
                if (this.nextMode == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    graphics.setColor(65280);
                    graphics.setFont(smallFont);
                    final int charsWidth2 = smallFont.charsWidth(GameData.levelNames[this.levelIndex].toCharArray(), 0, GameData.levelNames[this.levelIndex].length());
                    graphics.drawString(GameData.levelNames[this.levelIndex], 64 - charsWidth2 / 2, 70, 20);
                }
                return;
            }
            case 57: {
                if (this.stateFrame < 2) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                }
                graphics.setColor(255);
                // The marker moves 5 px left per step, starting from x 140.
                graphics.drawString("<<<<<", 140 - this.stateFrame * 5, 132, 20);
                return;
            }
            case 58: {
                this.drawBackdrop(graphics);
                this.drawSprites(graphics);
                this.drawOverlay(graphics);
                // Letterbox: the bars open from the middle over the first 17 frames, hold at 30 px
                // until frame 180, then shrink by 2 px per frame and are gone at frame 195, just
                // before run() starts play.
                if (this.modeTimer < 17) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 80 - (this.modeTimer << 1));
                    graphics.fillRect(0, 80 + (this.modeTimer << 1), 128, 80 - this.modeTimer);
                }
                else if (this.modeTimer < 180) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 30);
                    graphics.fillRect(0, 130, 128, 30);
                }
                else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 30 - ((this.modeTimer << 1) - 360));
                    graphics.fillRect(0, 130 + ((this.modeTimer << 1) - 360), 128, 30 - ((this.modeTimer << 1) - 360));
                }
                this.drawSoftKeys(graphics, 5);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Starts a MIDI resource, looping forever when loop is true (loop count -1) or playing it
     * once. Any previous player is stopped first. Errors are ignored and leave the game silent,
     * and nothing happens while sound is off.
     */
    private void playMusic(String musicFile, boolean loop) {
        if (soundEnabled) {
            try {
                InputStream inputStream = String.class.getResourceAsStream(musicFile);
                if (this.music != null) {
                    this.stopMusic();
                }
                this.music = Manager.createPlayer(inputStream, "audio/midi");
                if (loop) {
                    this.music.setLoopCount(-1);
                }
                else {
                    this.music.setLoopCount(1);
                }
                this.music.realize();
                this.music.prefetch();
                this.music.start();
                inputStream.close();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * A dialog line is "Speaker: text". The header runs through the first ':', which must exist,
     * or charAt throws. A page holds two rows of charsPerRow (16) characters with the header on
     * the first row, so charsPerPage = 32 - header length. "Leader:" gives 25, and a 60-character
     * line needs (60 - 7 - 1) / 25 + 1 = 3 pages.
     */
    private void parseDialogLine() {
        ++this.dialogLinesParsed;
        this.dialogText = this.dialogLines[this.dialogLineIndex];
        int n = 0;
        while (dialogText.charAt(n) != ':') {
            ++n;
        }
        this.dialogHeader = dialogText.substring(0, n + 1);
        this.headerLength = n + 1;
        this.charsPerPage = (this.charsPerRow << 1) - this.headerLength;
        this.lineCount = (this.dialogText.length() - this.headerLength - 1) / this.charsPerPage + 1;
        this.dialogCharPos = this.headerLength;
        this.pageIndex = 0;
    }

    /**
     * Restores progress from record 1 of the record store, reading the fields in the order the
     * save in mode 8 writes them, then rebuilds the derived values. Returns false when the store
     * is missing or a read fails.
     */
    private boolean loadGame() {
        boolean loaded = true;
        RecordStore open;
        try {
            open = RecordStore.openRecordStore("dbname", false);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(open.getRecord(1)));
            open.closeRecordStore();
            for (int i = 0; i < 8; ++i) {
                this.entranceOpen[i] = dataInputStream.readBoolean();
                this.bossAlive[i] = dataInputStream.readBoolean();
                this.characterPresent[i] = dataInputStream.readBoolean();
            }
            for (int j = 0; j < 8; ++j) {
                for (int k = 0; k < this.storyFlags[j].length; ++k) {
                    this.storyFlags[j][k] = dataInputStream.readBoolean();
                }
            }
            for (int l = 0; l < 4; ++l) {
                this.skillCharging[l] = dataInputStream.readBoolean();
            }
            this.levelCount = dataInputStream.readInt();
            this.heroHp = dataInputStream.readInt();
            this.score = dataInputStream.readInt();
            this.stage = dataInputStream.readInt();
            this.levelIndex = dataInputStream.readInt();
            this.skillsFound = dataInputStream.readInt();
            this.gameFinished = dataInputStream.readBoolean();
            this.maxHp = 500;
            this.scoreGoal = 1000;
            // maxHp and scoreGoal are not saved, so they are rebuilt by replaying the level-ups,
            // with hp capped at 999. For levelCount 3, maxHp is 500 + 25 + 25 = 550 and scoreGoal
            // is 1000 + 1100 + 1200 = 3300.
            for (int n = 1; n < this.levelCount; ++n) {
                this.maxHp += this.maxHpGain[n];
                if (this.maxHp >= 1000) {
                    this.maxHp = 999;
                }
                this.scoreGoal += 1000 + n * 100;
            }
            // Charges and ready flags are cleared, so only the slots saved as charging come back,
            // and they recharge from 0.
            for (int n2 = 0; n2 < 4; ++n2) {
                this.skillCharge[n2] = 0L;
                this.skillReady[n2] = false;
            }
            this.heroAttack = this.attackTable[this.levelCount - 1] + (this.activeBuff == 2 ? this.attackBonus : 0);
            this.enteredForward = true;
            this.attackIndex = 0;
            this.lastSkill = -1;
        }
        catch (Exception ex) {
            open = null;
        }
        if (open == null) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Reads four bytes as a big-endian int; the bytes 0, 0, 1, 2 give 258.
     */
    private static int readInt32(final InputStream inputStream) throws IOException {
        return (inputStream.read() & 0xFF) << 24 | (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 8
                | inputStream.read() & 0xFF;
    }

    /**
     * Loads map mapIndex into mapData and sets levelId and the map size. Each cell is three bytes
     * (base tile, overlay tile, sprite type), packed as base + overlay x 100 + sprite x 10000, so
     * the bytes 5, 12, 3 give 31205. Cells fill row by row, mapCols per row, and each nonzero
     * sprite byte adds one to enemyCount.
     */
    private void loadMap(int mapIndex) {
        int skip = 0;
        GameCanvas.levelId = mapIndex;
        this.mapCols = mapWidths[mapIndex];
        this.mapRows = mapHeights[mapIndex];
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/images/map.bin");
            // The file starts with eight 32-bit byte lengths, one per map. Skipping the lengths of
            // all earlier maps lands on the requested one; for map 2 the skip is lengths[0] +
            // lengths[1].
            final int[] lengths = new int[8];
            for (int i = 0; i < 8; ++i) {
                lengths[i] = readInt32(inputStream);
                if (i < mapIndex) {
                    skip += lengths[i];
                }
            }
            skipBytes(inputStream, skip);
            int col = 0, row = 0;
            // The array has room for one extra row and one extra column of cells.
            mapData = new int[(this.mapCols + 1) * (this.mapRows + 1)];
            for (int tileData = 0; tileData <= lengths[mapIndex]; ) {
                tileData += 3;
                int baseTile = inputStream.read() + inputStream.read() * 100;
                int extra = inputStream.read();
                if (extra != 0) {
                    ++this.enemyCount;
                }
                mapData[row * this.mapCols + col++] = baseTile + extra * 10000;
                if (col == this.mapCols) {
                    col = 0;
                    ++row;
                }
            }
            inputStream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Game loop. Each pass handles input in the first switch and per-frame logic in the second,
     * then repaints and paces the frame; the loop ends once quitRequested is set.
     */
    public final void run() {
        // cp.png is loaded here for the splash screen (mode 11) that follows the title.
        splashImage = loadNamedImage(splashImage, "cp");
        while (!this.quitRequested) {
            this.frameStart = System.currentTimeMillis();
            // The whole frame's input and update run under the canvas lock, which keyPressed and
            // keyReleased also take.
            if (this.visible) synchronized (this) {
                // input handling
                switch (this.mode) {
                    case 10: {
                        // The 0x800 soft key skips the intro text and starts loading.
                        if ((keyState & 0x800) != 0x0) {
                            releaseModeImages(46);
                            this.dialogScroll = 0;
                            this.mode = 56;
                            keyState &= ~0x800;
                        }
                        break;
                    }
                    case 34: {
                        if (inGame) {
                            // 0x400 leaves play for the in-game menu: the play images are
                            // released, and mode 57 loads the menu images.
                            if ((keyState & 0x400) != 0x0) {
                                releaseModeImages(34);
                                this.mode = 57;
                                keyState &= ~0x400;
                                if (soundEnabled) {
                                    this.stopMusic();
                                }
                                break;
                            }
                            if ((keyState & 0x800) != 0x0) {
                                this.mode = 55;
                                keyState &= ~0x800;
                                if (soundEnabled) {
                                    this.stopMusic();
                                }
                                break;
                            }
                            // Only a hero in state 0 walks, attacks or starts skills; the other
                            // states run their own timers below.
                            if (this.playerState == 0) {
                                // Up is 0x2000 or digit 2, down 0x8000 or 8, left 0x1000 or 4,
                                // right 0x4000 or 6. Only the first held direction in that order
                                // is used.
                                if ((keyState & 0x2000) != 0x0 || (keyState & 0x4) != 0x0) {
                                    if (canMoveUp && this.playerState == 0) {
                                        this.moveHero(3);
                                    }
                                    if (this.playerState == 0) {
                                        // Each move advances the walk cycle; the frame changes
                                        // even when canMoveUp holds the hero in place.
                                        this.walkStep = (this.walkStep + 1) % 4;
                                        GameCanvas.heroSprite = this.walkUpFrames[this.walkStep];
                                    }
                                }
                                else if ((keyState & 0x8000) != 0x0 || (keyState & 0x100) != 0x0) {
                                    if (canMoveDown && this.playerState == 0) {
                                        this.moveHero(0);
                                    }
                                    if (this.playerState == 0) {
                                        this.walkStep = (this.walkStep + 1) % 4;
                                        GameCanvas.heroSprite = this.walkDownFrames[this.walkStep];
                                    }
                                }
                                else if ((keyState & 0x1000) != 0x0 || (keyState & 0x10) != 0x0) {
                                    if (canMoveLeft && this.playerState == 0) {
                                        this.moveHero(1);
                                    }
                                    if (this.playerState == 0) {
                                        this.walkStep = (this.walkStep + 1) % 4;
                                        GameCanvas.heroSprite = this.walkLeftFrames[this.walkStep];
                                    }
                                }
                                else if ((keyState & 0x4000) != 0x0 || (keyState & 0x40) != 0x0) {
                                    if (canMoveRight && this.playerState == 0) {
                                        this.moveHero(2);
                                    }
                                    if (this.playerState == 0) {
                                        this.walkStep = (this.walkStep + 1) % 4;
                                        GameCanvas.heroSprite = this.walkRightFrames[this.walkStep];
                                    }
                                }
                                else {
                                    // With no direction held, the hero snaps to the standing frame
                                    // of its facing group; frame 8, for example, becomes 8 - (7 %
                                    // 3) = 7.
                                    GameCanvas.heroSprite -= (GameCanvas.heroSprite - 1) % 3;
                                }
                                // Skill keys (digits 1, 3, 7 and 9) are read only while the attack
                                // key (0x10000 or digit 5) is up. Each skill key press is consumed
                                // whether or not the skill starts.
                                if ((keyState & 0x10000) == 0x0 && (keyState & 0x20) == 0x0) {
                                    if ((keyState & 0x2) != 0x0) {
                                        // cheatUncharged lets a skill key start its animation even
                                        // when the slot is not ready.
                                        if (this.skillReady[0] || this.cheatUncharged) {
                                            this.loadSkillImages(0);
                                        }
                                        keyState &= ~0x2;
                                        break;
                                    }
                                    if ((keyState & 0x8) != 0x0) {
                                        if (this.skillReady[1] || this.cheatUncharged) {
                                            this.loadSkillImages(1);
                                        }
                                        keyState &= ~0x8;
                                        break;
                                    }
                                    if ((keyState & 0x80) != 0x0) {
                                        if (this.skillReady[2] || this.cheatUncharged) {
                                            // Key 7 uses slot 2 with skill set 3, and key 9 uses
                                            // slot 3 with set 2, matching the mapping in
                                            // updateSprites.
                                            this.loadSkillImages(3);
                                        }
                                        keyState &= ~0x80;
                                        break;
                                    }
                                    if ((keyState & 0x200) != 0x0) {
                                        if (this.skillReady[3] || this.cheatUncharged) {
                                            this.loadSkillImages(2);
                                        }
                                        keyState &= ~0x200;
                                    }
                                    break;
                                }
                                // Attack: state 5 for 4 frames, with both attack key bits
                                // consumed.
                                if (this.playerState == 0) {
                                    this.playerState = 5;
                                    keyState = keyState & ~0x10000 & ~0x20;
                                }
                                break;
                            }
                            switch (this.playerState) {
                                case 1: {
                                    // Skill set 0 runs for 20 frames.
                                    ++this.animTimer;
                                    if (this.animTimer == 20) {
                                        this.animTimer = 0;
                                        this.useSkill(0);
                                    }
                                    break;
                                }
                                case 2: {
                                    this.effectX += this.moveDx;
                                    this.effectY += this.moveDy;
                                    ++this.moveSteps;
                                    // After 10 steps the icon has arrived, and the slot becomes
                                    // ready.
                                    if (this.moveSteps == 10) {
                                        this.playerState = 0;
                                        this.skillReady[this.flyingSlot] = true;
                                        this.flyingSlot = 0;
                                        this.moveSteps = 0;
                                        this.effectX = 0;
                                        this.effectY = 0;
                                        this.moveDx = 0;
                                        this.moveDy = 0;
                                    }
                                    break;
                                }
                                case 3: {
                                    ++this.animTimer;
                                    // Skill set 1 runs for 13 frames (animTimer 0 to 12).
                                    if (this.animTimer > 12) {
                                        this.animTimer = 0;
                                        --this.stepCounter;
                                        this.useSkill(1);
                                    }
                                    break;
                                }
                                case 4: {
                                    // The heal popup rises 4 px per frame for 15 frames, then
                                    // heals 30% of maxHp, capped at maxHp: with a maxHp of 500 it
                                    // heals 150.
                                    this.effectY -= 4;
                                    ++this.moveSteps;
                                    if (this.moveSteps == 15) {
                                        this.effectX = 0;
                                        this.effectY = 0;
                                        this.moveSteps = 0;
                                        this.playerState = 0;
                                        this.heroHp += this.maxHp * 3 / 10;
                                        if (this.heroHp > this.maxHp) {
                                            this.heroHp = this.maxHp;
                                        }
                                    }
                                    break;
                                }
                                case 5: {
                                    ++this.animTimer;
                                    // The attack state lasts 4 frames.
                                    if (this.animTimer >= 4) {
                                        this.animTimer = 0;
                                        this.playerState = 0;
                                    }
                                    break;
                                }
                                case 6: {
                                    ++this.animTimer;
                                    // A normal hit holds the hero for 4 frames. hitKind 42 or
                                    // 71 holds 6 frames, pushes the hero each frame in direction
                                    // knockBackDir at a speed growing by 2, and costs 8 more hp at
                                    // the end. Speed returns to 4 when the hit ends.
                                    if (this.hitKind != 42 && this.hitKind != 71 && this.animTimer > 3
                                            || (this.hitKind == 42 || this.hitKind == 71) && this.animTimer > 5) {
                                        this.animTimer = 0;
                                        this.playerState = 0;
                                        this.heroSpeed = this.normalSpeed;
                                        this.knockBackDir = -1;
                                        if (this.hitKind == 42) {
                                            this.heroHp -= 8;
                                            break;
                                        }
                                        if (this.hitKind == 71) {
                                            this.heroHp -= 8;
                                        }
                                        break;
                                    }
                                    if (this.hitKind != 42 && this.hitKind != 71) {
                                        break;
                                    }
                                    // knock-back while hit
                                    this.heroSpeed += 2;
                                    this.moveHero(this.knockBackDir);
                                    break;
                                }
                                case 7: {
                                    ++this.animTimer;
                                    // Skill set 3 runs for 31 frames, and bossPath is dropped at
                                    // the end.
                                    if (this.animTimer > 30) {
                                        this.animTimer = 0;
                                        this.bossPath = null;
                                        this.useSkill(2);
                                    }
                                    break;
                                }
                                case 9: {
                                    ++this.animTimer;
                                    // Skill set 2 runs for 25 frames.
                                    if (this.animTimer > 24) {
                                        this.animTimer = 0;
                                        --this.stepCounter;
                                        this.useSkill(3);
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        // Dialog input: any key advances the dialog once the page has finished
                        // typing, and a key pressed while it types is discarded. After the last
                        // page of a line the next line is parsed, and after the last line play
                        // resumes and the dialog box image is dropped.
                        if (keyState != 0) {
                            if (!this.dialogActive) {
                                if (this.pageIndex == this.lineCount) {
                                    ++this.dialogLineIndex;
                                    if (this.dialogLineIndex == this.dialogLines.length) {
                                        this.inGame = true;
                                        this.dialogActive = false;
                                        this.dialogLines = null;
                                        this.dialogText = null;
                                        this.dialogLineIndex = 0;
                                        this.pageIndex = 0;
                                        this.dialogCharPos = 0;
                                        this.textDrawX = 0;
                                        GameCanvas.dialogBox = null;
                                        keyState = 0;
                                        break;
                                    }
                                    this.pageIndex = 0;
                                    this.textDrawX = 0;
                                    this.parseDialogLine();
                                }
                                this.advanceDialogPage();
                                this.dialogActive = true;
                                this.showingDialog = true;
                            }
                            keyState = 0;
                        }
                        break;
                    }
                    case 46: {
                        if ((keyState & 0x1000) != 0x0) {
                            // Left and right move through the six entries with wrap-around.
                            this.menuCursor = ((this.menuCursor == 0) ? 5 : (this.menuCursor - 1));
                            keyState &= ~0x1000;
                            break;
                        }
                        if ((keyState & 0x4000) != 0x0) {
                            this.menuCursor = ((this.menuCursor == 5) ? 0 : (this.menuCursor + 1));
                            keyState &= ~0x4000;
                            break;
                        }
                        // Entries are chosen with 0x10000 or digit 5.
                        if ((keyState & 0x10000) == 0x0 && (keyState & 0x20) == 0x0) {
                            break;
                        }
                        switch (this.menuCursor) {
                            case 0: {
                                this.mode = 10;
                                // readKeyCombo reads the digits held on the main menu, then clears
                                // them.
                                this.readKeyCombo();
                                // The story is wrapped at 108 px and scrolls itself in mode 10,
                                // after which mode 56 loads a new game, since nextMode is 0.
                                this.dialogLineTotal = this.wrapText("About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before…", 108);
                                this.nextMode = 0;
                                break;
                            }
                            case 1: {
                                // A failed load leaves the menu as it is.
                                if (this.loadGame()) {
                                    this.readKeyCombo();
                                    this.mode = 56;
                                    this.menuCursor = 0;
                                    this.nextMode = 1;
                                }
                                break;
                            }
                            case 2: {
                                this.returnMode = 46;
                                this.mode = 53;
                                break;
                            }
                            case 3: {
                                this.returnMode = 46;
                                this.menuCursor = 0;
                                this.mode = 48;
                                break;
                            }
                            case 4: {
                                this.menuCursor = 0;
                                this.scrollOffset = 0;
                                this.lineTotal = GameData.menuLabels.length;
                                this.mode = 54;
                                break;
                            }
                            case 5: {
                                this.quitRequested = true;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        keyState = keyState & ~0x10000 & ~0x20;
                        break;
                    }
                    case 47: {
                        if ((keyState & 0x2000) != 0x0) {
                            this.menuCursor = ((this.menuCursor == 0) ? 5 : (this.menuCursor - 1));
                            keyState &= ~0x2000;
                            break;
                        }
                        if ((keyState & 0x8000) != 0x0) {
                            this.menuCursor = ((this.menuCursor == 5) ? 0 : (this.menuCursor + 1));
                            keyState &= ~0x8000;
                            break;
                        }
                        // The in-game menu also accepts 0x400 as select.
                        if ((keyState & 0x10000) == 0x0 && (keyState & 0x400) == 0x0 && (keyState & 0x20) == 0x0) {
                            break;
                        }
                        switch (this.menuCursor) {
                            case 0: {
                                // Resume: nextMode 2 sends the loading screen on to the level wipe
                                // without saving or reloading the level.
                                releaseModeImages(46);
                                this.readKeyCombo();
                                this.mode = 56;
                                this.nextMode = 2;
                                break;
                            }
                            case 1: {
                                if (this.loadGame()) {
                                    releaseModeImages(46);
                                    this.readKeyCombo();
                                    this.mode = 56;
                                    this.menuCursor = 0;
                                    this.nextMode = 1;
                                }
                                break;
                            }
                            case 2: {
                                this.returnMode = 47;
                                this.mode = 53;
                                break;
                            }
                            case 3: {
                                this.menuCursor = 0;
                                this.returnMode = 47;
                                this.mode = 48;
                                break;
                            }
                            case 4: {
                                this.menuCursor = 0;
                                this.mode = 46;
                                break;
                            }
                            case 5: {
                                this.quitRequested = true;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        keyState = keyState & ~0x10000 & ~0x400 & ~0x20;
                        break;
                    }
                    case 48: {
                        if ((keyState & 0x2000) != 0x0) {
                            this.menuCursor = ((this.menuCursor == 0) ? 3 : (this.menuCursor - 1));
                            keyState &= ~0x2000;
                            break;
                        }
                        if ((keyState & 0x8000) != 0x0) {
                            this.menuCursor = ((this.menuCursor == 3) ? 0 : (this.menuCursor + 1));
                            keyState &= ~0x8000;
                            break;
                        }
                        // Without a select key, 0x800 goes back to the menu stored in returnMode.
                        if ((keyState & 0x10000) == 0x0 && (keyState & 0x400) == 0x0) {
                            if ((keyState & 0x800) != 0x0) {
                                if (this.returnMode == 46) {
                                    this.menuCursor = 0;
                                    this.mode = 46;
                                } else {
                                    this.menuCursor = 0;
                                    this.mode = 47;
                                }
                                keyState &= ~0x800;
                            }
                            break;
                        }
                        switch (this.menuCursor) {
                            case 0: {
                                this.mode = 49;
                                // The same story as the intro, shown as a scrollable page.
                                this.lineTotal = this.wrapText("About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before…", 108);
                                break;
                            }
                            case 1: {
                                this.lineTotal = this.wrapText("This game is a ARPG game. The player controls the role to move, and fights the enemies. If the player’s blood is zero. then the game is over. All enemies have different attributes and the attack power. If you finish the task of this pass or defeat the boss of this pass., you will gain the success. Some toll-gates are different level, and only your level is definite level , so you can pass.", 108);
                                this.mode = 50;
                                break;
                            }
                            case 2: {
                                this.lineTotal = GameData.skillNames.length;
                                this.mode = 51;
                                break;
                            }
                            case 3: {
                                this.lineTotal = this.wrapText("The player has four magic skills: monomer attack、colony attack、closing attack、full screen attack..If the player has killed appointed number of enemies, you can learn magic skills. The goods and items will fall from the dead enemies.", 108);
                                this.mode = 52;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        keyState = keyState & ~0x10000 & ~0x400;
                        break;
                    }
                    case 49:
                    case 50:
                    case 51:
                    case 52: {
                        // 0x800 goes back to the help menu. Up and down scroll one line at a time,
                        // limited to lineTotal - 4.
                        if ((keyState & 0x800) != 0x0) {
                            this.scrollOffset = 0;
                            this.lineTotal = 0;
                            this.mode = 48;
                            keyState &= ~0x800;
                        }
                        if ((keyState & 0x2000) != 0x0 || (keyState & 0x4) != 0x0) {
                            if (this.scrollOffset > 0) {
                                --this.scrollOffset;
                            }
                            keyState = 0;
                        }
                        else if ((keyState & 0x8000) != 0x0 || (keyState & 0x100) != 0x0) {
                            if (this.scrollOffset < this.lineTotal - 4) {
                                ++this.scrollOffset;
                            }
                            keyState = 0;
                            break;
                        }
                        break;
                    }
                    case 53: {
                        if ((keyState & 0x2000) != 0x0) {
                            this.settingsSel = ((this.settingsSel == 0) ? 1 : (this.settingsSel - 1));
                            keyState &= ~0x2000;
                            break;
                        }
                        if ((keyState & 0x8000) != 0x0) {
                            this.settingsSel = ((this.settingsSel == 1) ? 0 : (this.settingsSel + 1));
                            keyState &= ~0x8000;
                            break;
                        }
                        if ((keyState & 0x10000) == 0x0 && (keyState & 0x400) == 0x0) {
                            break;
                        }
                        // Entry 0 turns sound on and entry 1 turns it off.
                        this.soundEnabled = (this.settingsSel == 0);
                        if (this.returnMode == 46) {
                            this.menuCursor = 0;
                            this.mode = 46;
                        }
                        else {
                            this.menuCursor = 0;
                            this.mode = 47;
                        }
                        keyState = keyState & ~0x10000 & ~0x400;
                        break;
                    }
                    case 54: {
                        if ((keyState & 0x800) != 0x0) {
                            this.scrollOffset = 0;
                            this.lineTotal = 0;
                            this.mode = 46;
                            keyState &= ~0x800;
                        }
                        if ((keyState & 0x2000) != 0x0 || (keyState & 0x4) != 0x0) {
                            if (this.scrollOffset > 0) {
                                --this.scrollOffset;
                            }
                            keyState = 0;
                        }
                        else if ((keyState & 0x8000) != 0x0 || (keyState & 0x100) != 0x0) {
                            if (this.scrollOffset < this.lineTotal - 4) {
                                ++this.scrollOffset;
                            }
                            keyState = 0;
                            break;
                        }
                        break;
                    }
                    case 55: {
                        // 0x800 resumes play and restarts the looping music.
                        if ((keyState & 0x800) != 0x0) {
                            this.mode = 34;
                            keyState &= ~0x800;
                            if (soundEnabled) {
                                this.playMusic("/images/run.mid", true);
                            }
                        }
                        break;
                    }
                    case 58: {
                        // 0x800 skips the intro pan. enterLevel rebuilds the level and places the
                        // hero according to enteredForward, not where the pan left him.
                        if ((keyState & 0x800) != 0x0) {
                            this.enterLevel(this.levelIndex);
                            this.mode = 34;
                            this.stopMusic();
                            this.playMusic("/images/run.mid", true);
                            this.modeTimer = 0;
                            GameCanvas.heroSprite = 7;
                            keyState = 0;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // per-frame update
                switch (this.mode) {
                    case 1: {
                        // After 10 frames on the title, one menu image loads per frame for 9
                        // frames, then the splash screen shows.
                        if (++GameCanvas.frameCounter > 10) {
                            ++GameCanvas.frameCounter;
                            this.loadImageSet(46);
                            ++this.stateFrame;
                            if (this.stateFrame > 8) {
                                GameCanvas.frameCounter = 0;
                                this.stateFrame = 0;
                                releaseModeImages(1);
                                this.mode = 11;
                            }
                        }
                        break;
                    }
                    case 7: {
                        ++this.transitionProgress;
                        // The closing wipe lasts 21 frames, after which mode 8 counts back down
                        // from 20.
                        if (this.transitionProgress > 20) {
                            this.mode = 8;
                            this.transitionProgress = 20;
                        }
                        break;
                    }
                    case 8: {
                        --this.transitionProgress;
                        // Frame 18 of the opening wipe falls while the screen is black: the game
                        // is saved and the new level loaded, unless the game is resuming (nextMode
                        // 2).
                        if (this.transitionProgress == 18) {
                            if (this.nextMode != 2) {
                                // Save record layout, read back in the same order by loadGame: 8 x
                                // (entranceOpen, bossAlive, characterPresent), then the
                                // storyFlags rows (2 + 4 + 2 + 3 + 3 + 4 + 1 + 3 = 22
                                // flags), 4 skillCharging flags, then levelCount, heroHp, score,
                                // stage, levelIndex and skillsFound as ints, then gameFinished.
                                // That is 75 bytes. A change on one side must be matched on the
                                // other.
                                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                                try {
                                    for (int j = 0; j < 8; ++j) {
                                        dataOutputStream.writeBoolean(this.entranceOpen[j]);
                                        dataOutputStream.writeBoolean(this.bossAlive[j]);
                                        dataOutputStream.writeBoolean(this.characterPresent[j]);
                                    }
                                    for (int i5 = 0; i5 < 8; ++i5) {
                                        for (int k = 0; k < this.storyFlags[i5].length; ++k) {
                                            dataOutputStream.writeBoolean(this.storyFlags[i5][k]);
                                        }
                                    }
                                    for (int i6 = 0; i6 < 4; ++i6) {
                                        dataOutputStream.writeBoolean(this.skillCharging[i6]);
                                    }
                                    dataOutputStream.writeInt(this.levelCount);
                                    dataOutputStream.writeInt(this.heroHp);
                                    dataOutputStream.writeInt(this.score);
                                    dataOutputStream.writeInt(this.stage);
                                    dataOutputStream.writeInt(this.levelIndex);
                                    dataOutputStream.writeInt(this.skillsFound);
                                    dataOutputStream.writeBoolean(this.gameFinished);
                                    final byte[] byteArray = byteArrayOutputStream.toByteArray();
                                    final RecordStore open = RecordStore.openRecordStore("dbname", true);
                                    if (open.getNumRecords() == 0) {
                                        open.addRecord(byteArray, 0, byteArray.length);
                                    }
                                    else {
                                        open.setRecord(1, byteArray, 0, byteArray.length);
                                    }
                                    open.closeRecordStore();
                                }
                                catch (Exception ex) {}
                                // Skill images and the tile sheet are dropped first; enterLevel
                                // then loads the new tile sheet.
                                for (int j = 0; j < 4; ++j) {
                                    releaseSkillImages(j);
                                }
                                GameCanvas.tileSheet = null;
                                System.gc();
                                this.enterLevel(this.levelIndex);
                            }
                            this.nextMode = 0;
                            break;
                        }
                        // Below 0 the wipe is over, and play starts with the hero idle and the
                        // music looping.
                        if (this.transitionProgress < 0) {
                            this.transitionProgress = 0;
                            this.playerState = 0;
                            this.attackIndex = 0;
                            this.lastSkill = -1;
                            this.mode = 34;
                            if (soundEnabled) {
                                this.playMusic("/images/run.mid", true);
                            }
                        }
                        break;
                    }
                    case 10: {
                        // The intro text scrolls one line every 21 frames and ends once fewer than
                        // 4 lines remain below dialogScroll.
                        if (++GameCanvas.frameCounter > 20) {
                            GameCanvas.frameCounter = 0;
                            ++this.dialogScroll;
                        }
                        if (this.dialogScroll + 4 > this.dialogLineTotal) {
                            releaseModeImages(46);
                            this.dialogScroll = 0;
                            this.mode = 56;
                        }
                        break;
                    }
                    case 11: {
                        // The splash screen shows for 41 frames.
                        if (++GameCanvas.frameCounter > 40) {
                            GameCanvas.frameCounter = 0;
                            GameCanvas.splashImage = null;
                            this.mode = 46;
                        }
                        break;
                    }
                    case 34: {
                        if (inGame) {
                            // Game over needs heroHp below 0; at exactly 0 play continues. With
                            // cheatUndying, updateStats lifts hp below 0 back to 0 instead.
                            if (this.heroHp < 0 && !this.cheatUndying) {
                                this.mode = 36;
                                if (soundEnabled) {
                                    this.stopMusic();
                                }
                            }
                            else {
                                if (this.isOnEntrance(this.heroX, this.heroY, this.levelIndex)) {
                                    // skipEntrance stays set until the hero has been off the
                                    // entrance once, so arriving on it does not trigger it. Moving
                                    // on also needs entranceOpen for the current level.
                                    if (!this.skipEntrance && this.levelIndex < 7 && this.entranceOpen[this.levelIndex]) {
                                        ++this.levelIndex;
                                        // exitFacing and entranceFacing hold the first frame of a
                                        // facing group (1, 4 or 7).
                                        GameCanvas.heroSprite = this.exitFacing[this.levelIndex];
                                        this.enteredForward = true;
                                        this.playerState = 0;
                                        if (soundEnabled) {
                                            this.stopMusic();
                                        }
                                        System.gc();
                                        this.mode = 7;
                                    }
                                }
                                else {
                                    this.skipEntrance = false;
                                }
                                // The exit check mirrors the entrance check, using skipExit, but
                                // needs no open flag. It goes back one level and clears
                                // enteredForward, so enterLevel places the hero at that level's
                                // entrance.
                                if (this.isOnExit(this.heroX, this.heroY, this.levelIndex)) {
                                    if (!this.skipExit && this.levelIndex > 0) {
                                        --this.levelIndex;
                                        GameCanvas.heroSprite = this.entranceFacing[this.levelIndex];
                                        this.enteredForward = false;
                                        this.playerState = 0;
                                        System.gc();
                                        this.mode = 7;
                                    }
                                }
                                else {
                                    this.skipExit = false;
                                }
                                // The first visit to the entrance of level 3, 4 or 5 plays the
                                // dialog of stage 10, 13 or 17 and opens the level's
                                // entrance, which the entrance check above needs before it moves
                                // on.
                                if (this.levelIndex == 3) {
                                    if (!this.storyFlags[3][2] && this.isOnEntrance(this.heroX, this.heroY, 3)) {
                                        this.storyFlags[3][2] = true;
                                        this.stage = 10;
                                        this.inGame = false;
                                        this.entranceOpen[3] = true;
                                    }
                                }
                                else if (this.levelIndex == 4) {
                                    if (!this.storyFlags[4][2] && this.isOnEntrance(this.heroX, this.heroY, 4)) {
                                        this.storyFlags[4][2] = true;
                                        this.stage = 13;
                                        this.inGame = false;
                                        this.entranceOpen[4] = true;
                                    }
                                }
                                else if (this.levelIndex == 5 && !this.storyFlags[5][3] && this.isOnEntrance(this.heroX, this.heroY, 5)) {
                                    this.storyFlags[5][3] = true;
                                    this.stage = 17;
                                    this.inGame = false;
                                    this.entranceOpen[5] = true;
                                }
                                GameCanvas.canMoveLeft = true;
                                GameCanvas.canMoveRight = true;
                                GameCanvas.canMoveUp = true;
                                GameCanvas.canMoveDown = true;
                            }
                            // Sprites and stats update on every frame of play, including the frame
                            // that switches to game over.
                            this.updateSprites();
                            this.updateStats();
                            // A story trigger above has cleared inGame: the dialog frame is loaded
                            // and the script for stage starts at its first page.
                            if (!this.inGame) {
                                loadDialogImage();
                                this.dialogLines = GameData.dialogScripts[this.stage];
                                this.parseDialogLine();
                                this.advanceDialogPage();
                                this.dialogActive = true;
                                this.showingDialog = true;
                            }
                        }
                        break;
                    }
                    case 35:
                    case 36: {
                        // End screens: 60 frames of closing bars and text. When frameCounter
                        // reaches 10 the play and skill images are released, and the menu images
                        // then load over 9 frames. A win returns to the main menu on its first
                        // entry, a loss on the second (the load entry).
                        ++this.modeTimer;
                        if (this.modeTimer > 60) {
                            if (++GameCanvas.frameCounter == 10) {
                                releaseModeImages(34);
                                for (int j = 0; j < 4; ++j) {
                                    releaseSkillImages(j);
                                }
                            }
                            if (GameCanvas.frameCounter > 10) {
                                ++GameCanvas.frameCounter;
                                this.loadImageSet(46);
                                ++this.stateFrame;
                                if (this.stateFrame > 8) {
                                    GameCanvas.frameCounter = 0;
                                    this.stateFrame = 0;
                                    if (this.mode == 35) {
                                        this.menuCursor = 0;
                                    }
                                    else {
                                        this.menuCursor = 1;
                                    }
                                    this.mode = 46;
                                    this.modeTimer = 0;
                                }
                            }
                        }
                        break;
                    }
                    case 46: {
                        // Menu screens wrap frameCounter at 20 for the bobbing arrows.
                        GameCanvas.frameCounter = ++GameCanvas.frameCounter % 20;
                        break;
                    }
                    case 47: {
                        GameCanvas.frameCounter = ++GameCanvas.frameCounter % 20;
                        break;
                    }
                    case 48: {
                        GameCanvas.frameCounter = ++GameCanvas.frameCounter % 20;
                        break;
                    }
                    case 53: {
                        GameCanvas.frameCounter = ++GameCanvas.frameCounter % 20;
                        break;
                    }
                    case 56: {
                        this.loadImageSet(34);
                        ++this.stateFrame;
                        // After 25 load steps, the next screen is chosen by nextMode.
                        if (this.stateFrame > 24) {
                            if (this.nextMode == 0) {
                                // A new game resets progress to defaults: entrances from
                                // GameData.defaultEntranceOpen and level 1 stats.
                                for (int i3 = 0; i3 < 8; ++i3) {
                                    this.entranceOpen[i3] = GameData.defaultEntranceOpen[i3];
                                    this.bossAlive[i3] = true;
                                    this.characterPresent[i3] = true;
                                }
                                for (int i4 = 0; i4 < 8; ++i4) {
                                    for (int j = 0; j < this.storyFlags[i4].length; ++j) {
                                        this.storyFlags[i4][j] = false;
                                    }
                                }
                                this.levelCount = 1;
                                this.maxHp = 500;
                                this.heroHp = 500;
                                this.scoreGoal = 1000;
                                this.score = 0;
                                this.stage = 0;
                                this.levelIndex = 0;
                                for (int k = 0; k < 4; ++k) {
                                    this.skillCharge[k] = 0L;
                                    this.skillReady[k] = false;
                                    this.skillCharging[k] = false;
                                }
                                this.heroAttack = this.attackTable[this.levelCount - 1] + (this.activeBuff == 2 ? this.attackBonus : 0);
                                this.loadMap(0);
                                this.loadTiles(GameCanvas.levelId);
                                // A new game starts at x = map width - 3 px, y 20; for the 25-tile
                                // first map that is 400 - 64 + 61 = 397.
                                this.placeHero((this.mapCols << 4) - 64 + 61, 20);
                                this.spawnSprites();
                                // renderMap fills the ring buffer for the camera that placeHero
                                // has just set.
                                this.renderMap(GameCanvas.bufferGraphics);
                                this.mode = 58;
                                // start.mid plays once during the intro pan.
                                this.playMusic("/images/start.mid", false);
                            }
                            else if (this.nextMode == 1) {
                                this.mode = 8;
                                this.transitionProgress = 20;
                            }
                            else if (this.nextMode == 2) {
                                this.mode = 8;
                                this.transitionProgress = 20;
                            }
                            this.stateFrame = 0;
                        }
                        break;
                    }
                    case 57: {
                        this.loadImageSet(46);
                        ++this.stateFrame;
                        // Sixteen steps of menu loading, then the in-game menu.
                        if (this.stateFrame > 15) {
                            this.stateFrame = 0;
                            this.mode = 47;
                        }
                        break;
                    }
                    case 58: {
                        // intro pan: scroll the camera down and left
                        keyState = keyState | 0x1000 | 0x8000;
                        ++this.modeTimer;
                        // Up and right are not forced, so they act only when held. Away from the
                        // map edges, the camera and the hero move 2 px together and the ring
                        // buffer scrolls on tile changes; near an edge only the hero moves on
                        // screen.
                        if ((keyState & 0x2000) != 0x0) {
                            if (this.heroY > 80 && this.heroY <= (this.mapRows << 4) - 80 && GameCanvas.cameraY > 0) {
                                GameCanvas.cameraY -= 2;
                                this.heroY -= 2;
                                if (this.prevCameraY / 16 != GameCanvas.cameraY / 16) {
                                    this.scrollRowUp();
                                }
                                this.prevCameraY = GameCanvas.cameraY;
                            }
                            else if (this.heroY > 0) {
                                this.heroY -= 2;
                                this.heroScreenY -= 2;
                            }
                        }
                        if ((keyState & 0x8000) != 0x0) {
                            if (this.heroY > 80 && this.heroY <= (this.mapRows << 4) - 80 && 160 + GameCanvas.cameraY < this.mapRows << 4) {
                                GameCanvas.cameraY += 2;
                                this.heroY += 2;
                                if (this.prevCameraY / 16 != GameCanvas.cameraY / 16) {
                                    this.scrollRowDown();
                                }
                                this.prevCameraY = GameCanvas.cameraY;
                            }
                            else if (this.heroY < (this.mapRows << 4) - 32) {
                                this.heroY += 2;
                                this.heroScreenY += 2;
                            }
                        }
                        if ((keyState & 0x1000) != 0x0) {
                            if (this.heroX > 64 && this.heroX <= (this.mapCols << 4) - 64 && GameCanvas.cameraX > 0) {
                                GameCanvas.cameraX -= 2;
                                this.heroX -= 2;
                                if (this.prevCameraX / 16 != GameCanvas.cameraX / 16) {
                                    this.scrollColLeft();
                                }
                                this.prevCameraX = GameCanvas.cameraX;
                            }
                            else if (this.heroX > 0) {
                                this.heroX -= 2;
                                this.heroScreenX -= 2;
                            }
                        }
                        if ((keyState & 0x4000) != 0x0) {
                            if (this.heroX >= 64 && this.heroX <= (this.mapCols << 4) - 64 && 128 + GameCanvas.cameraX < this.mapCols << 4) {
                                GameCanvas.cameraX += 2;
                                this.heroX += 2;
                                if (this.prevCameraX / 16 != GameCanvas.cameraX / 16) {
                                    this.scrollColRight();
                                }
                                this.prevCameraX = GameCanvas.cameraX;
                            }
                            else if (this.heroX < (this.mapCols << 4) - 16) {
                                this.heroX += 2;
                                this.heroScreenX += 2;
                            }
                        }
                        // After 196 frames play begins, with the forced keys cleared and the hero
                        // facing right (frame 7).
                        if (this.modeTimer > 195) {
                            this.mode = 34;
                            this.stopMusic();
                            this.playMusic("/images/run.mid", true);
                            this.modeTimer = 0;
                            keyState = keyState & ~0x1000 & ~0x8000;
                            GameCanvas.heroSprite = 7;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            this.repaint();
            this.serviceRepaints();
            this.frameEnd = System.currentTimeMillis();
            // Frames are paced to 50 ms, 20 per second. A slow frame is not made up later.
            if (this.frameEnd - this.frameStart < 50L) {
                try {
                    Thread.sleep(50L - (this.frameEnd - this.frameStart));
                }
                catch (InterruptedException ex2) {}
            }
        }
        try {
            // After the loop ends, the midlet is destroyed.
            this.midlet.destroyApp(false);
            WRAPPER.notifyDestroyed(this.midlet);
        }
        catch (Exception ex) {}
    }

    /**
     * Puts the hero at (x, y) and sets the camera as moveHero would, but without scrolling, and
     * resets the ring origin to 0, 0. The caller must then fill the buffer with renderMap, as
     * enterLevel and the new-game path do. prevCameraX and prevCameraY are synced, so the next
     * moveHero compares against this camera.
     */
    private void placeHero(int x, int y) {
        this.scrollTileX = 0;
        this.scrollTileY = 0;
        this.heroX = x;
        this.heroY = y;
        if (this.heroX + 8 < 64) {
            GameCanvas.cameraX = 0;
        }
        else if ((this.mapCols << 4) - (this.heroX + 8) < 64) {
            GameCanvas.cameraX = (this.mapCols << 4) - 128;
        }
        else {
            GameCanvas.cameraX = this.heroX + 8 - 64;
        }
        if (this.heroY + 8 < 80) {
            GameCanvas.cameraY = 0;
        }
        else if ((this.mapRows << 4) - (this.heroY + 8) < 80) {
            GameCanvas.cameraY = (this.mapRows << 4) - 160;
        }
        else {
            GameCanvas.cameraY = this.heroY + 8 - 80;
        }
        this.heroScreenX = this.heroX - GameCanvas.cameraX;
        this.heroScreenY = this.heroY - GameCanvas.cameraY;
        this.prevCameraX = GameCanvas.cameraX;
        this.prevCameraY = GameCanvas.cameraY;
    }

    private void enterLevel(int levelIndex) {
        // loadMap must come first: it sets levelId, which loadTiles uses to pick the tile image,
        // and the map size that placeHero uses for its camera limits.
        this.loadMap(levelIndex);
        this.loadTiles(GameCanvas.levelId);
        // A forward arrival places the hero 16 px above the new level's exit and sets skipExit,
        // so that exit is ignored until the hero steps off it. A backward arrival does the same
        // with the entrance.
        if (this.enteredForward) {
            this.placeHero(this.exitRects[levelIndex][0], this.exitRects[levelIndex][1] - 16);
            this.skipExit = true;
        }
        else {
            this.placeHero(this.entranceRects[levelIndex][0], this.entranceRects[levelIndex][1] - 16);
            this.skipEntrance = true;
        }
        // Sprites are spawned from the fresh map, then the buffer is drawn for the new camera.
        this.spawnSprites();
        this.renderMap(GameCanvas.bufferGraphics);
    }

    /**
     * Resumes frame updates; a game hidden during play comes back on the pause screen.
     */
    public final void showNotify() {
        this.visible = true;
    }

    /**
     * Repeats skip until n bytes have been passed, because a single skip call can pass fewer bytes
     * than asked.
     */
    private static void skipBytes(final InputStream inputStream, final int n) throws IOException {
        int n2 = n;
        while (n2 != 0) {
            n2 = (int) (n2 - inputStream.skip(n2));
        }
    }

    /**
     * Stops and closes the player and clears the field; a MediaException leaves music set.
     */
    private void stopMusic() {
        if (this.music != null) {
            try {
                this.music.stop();
                this.music.close();
                this.music = null;
            }
            catch (MediaException ex) {}
        }
    }

    /**
     * Repeats the lookup until it returns a non-null stream.
     */
    private InputStream openResource(String path) {
        InputStream inputStream;
        while ((inputStream = this.getClass().getResourceAsStream(path)) == null) {
        }
        return inputStream;
    }

    private void updateStats() {
        // At most one level per call. Score above scoreGoal raises the goal by 1000 + 100 *
        // levelCount and maxHp by maxHpGain[levelCount]. At level 1 the goal goes from 1000 to
        // 2100 and maxHp from 500 to 525. attackTable and maxHpGain have 30 entries each, which
        // bounds levelCount.
        if (this.score > this.scoreGoal) {
            this.scoreGoal += 1000 + 100 * this.levelCount;
            this.maxHp += this.maxHpGain[this.levelCount];
            ++this.levelCount;
            this.heroAttack = this.attackTable[this.levelCount - 1] + (this.activeBuff == 2 ? this.attackBonus : 0);
        }
        if (this.heroHp < 0 && this.cheatUndying) {
            this.heroHp = 0;
        }
        // Each charging slot gains one per frame and becomes ready at 800 frames, 40 s at 50 ms a
        // frame. flashCounter steps once per ready slot per frame, so two ready slots make the HUD
        // flash twice as fast.
        for (int i = 0; i < 4; ++i) {
            if (this.skillReady[i]) {
                this.flashCounter = ((this.flashCounter > 18) ? 0 : (this.flashCounter + 1));
            }
            else if (this.skillCharging[i]) {
                ++this.skillCharge[i];
                if (this.skillCharge[i] / 50L == 16L) {
                    this.skillCharge[i] = 0L;
                    this.skillReady[i] = true;
                    this.skillCharging[i] = false;
                }
            }
        }
        // A buff ends once buffElapsed passes buffFrames. Speed goes back to
        // normalSpeed, or attackBonus comes back off heroAttack.
        if (this.activeBuff != 0) {
            ++this.buffElapsed;
            if (this.buffElapsed > this.buffFrames) {
                this.buffElapsed = 0L;
                this.buffFrames = 0;
                if (this.activeBuff == 1) {
                    this.heroSpeed = this.normalSpeed;
                    this.activeBuff = 0;
                    return;
                }
                if (this.activeBuff == 2) {
                    this.heroAttack -= this.attackBonus;
                    this.activeBuff = 0;
                }
            }
        }
    }

    /**
     * Puts the next page of dialogText into currentLine. The last page takes everything left; the
     * others take charsPerPage + 1 characters and advance dialogCharPos by charsPerPage. For
     * "Leader:" (a 7-character header, 25 per page), page 0 takes characters 7 to 32 and page 1
     * starts at 32.
     */
    private void advanceDialogPage() {
        if (this.pageIndex == this.lineCount - 1) {
            this.currentLine = this.dialogText.substring(this.dialogCharPos);
        }
        else {
            this.currentLine = this.dialogText.substring(this.dialogCharPos, this.dialogCharPos + this.charsPerPage + 1);
            this.dialogCharPos += this.charsPerPage;
        }
        ++this.pageIndex;
    }

    /**
     * Draws the full 9 x 11 view of map tiles, base layer then overlay, into the buffer with the
     * view's top-left tile at buffer (0, 0), the ring origin that placeHero resets to.
     */
    private void renderMap(Graphics graphics) {
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 9; ++j) {
                int cell = GameCanvas.cameraX / 16 + j + (GameCanvas.cameraY / 16 + i) * this.mapCols;
                drawTiled(graphics, GameCanvas.tileSheet, j << 4, i << 4, mapData[cell] % 100, 16, 16);
                int tileIndex = mapData[cell] / 100 % 100;
                if (tileIndex != 0) {
                    drawTiled(graphics, GameCanvas.tileSheet, j << 4, i << 4, tileIndex, 16, 16);
                }
            }
        }
    }
}
