/*
 * Runs the game's top-level flow as a scene state machine: sceneId selects what update, render and
 * handleInput do, and setScene routes every change through loading scene 2, where a worker thread
 * runs updateLoading step by step before enterScene switches to the target. In menu scene 4 and
 * the in-game overlay, menuState picks the page that setMenuState lays out, drawMenu or
 * drawOverlay paints, and the key handlers act on. The class also keeps the HUD, fixed slot tables
 * for effects, blasts and clouds, per-level spawn rules, the MIDI player and the saved record.
 * Most state is static and shared with the loading thread, so call order matters.
 */
package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * One instance is built around the GameView. Scene, menu and HUD state is mostly static, so static
 * helpers such as restart, enterScene, pauseGame and the music methods can act without the
 * instance. Images, menu data, money and upgrade levels are instance fields.
 */
public final class GamePlay {
    /**
     * Current scene id that update, render and handleInput switch on. It is -1 until the
     * constructor's setScene runs, so that first releaseScene receives -1 and only clears the
     * image slots and sleeps.
     */
    public static byte sceneId = -1;
    /**
     * The view passed to the constructor. Static methods reach the tile map, sprites, animations
     * and level loaders through it, so it must be set before loadLogoAnim or any loading step
     * runs.
     */
    public static GameView game;
    /**
     * A single text layout shared by every text page, prompt, upgrade confirmation, result screen,
     * list label and in-game message. Each user calls setText and wraps before painting, so
     * whatever was set last is what paints.
     */
    public static RichTextLayout menu;
    /**
     * Screen Graphics that this class never assigns. Methods that take no Graphics argument, such
     * as drawMenuScroll, drawEdgeTiles, drawOffscreenIndicator, drawRecallPage and drawRecordPage,
     * draw through it.
     */
    public static Graphics screenGraphics;
    /**
     * Level scene being played. loadSceneResource, restart and handleConfirm pass it on, and
     * drawGame, drawFlash and runSpawnLogic treat value 11 specially. It is written only through
     * setLevelScene, from changeLevel.
     */
    public static byte levelSceneId = -1;
    /**
     * Level scene chosen by a menu action. It is always written together with
     * levelChangeRequested, and this class never reads it back.
     */
    public static byte pendingLevel;
    public static boolean levelChangeRequested = false;
    /**
     * Raised by queueCinema together with pendingCinema. This class sets it but never clears it.
     */
    public static boolean cinemaPending = false;
    public static boolean menuRequested = false;
    /**
     * Exclusive upper bound that changeLevel checks levels against. It is not set anywhere in this
     * class.
     */
    public static byte levelCount;
    /**
     * Scene that was active when setScene was last called.
     */
    public static int lastScene = -2;
    /**
     * Scene that loading scene 2 will enter. It also indexes sceneImageNames in updateLoading.
     */
    public static int nextScene = -1;
    /**
     * Count of named images to load for nextScene. sceneItemTotal adds the extra resource steps
     * from bonusOffset, e.g. scene 7 has 0 images and 5 extra steps.
     */
    public static int sceneItemCount;
    public static int sceneItemTotal;
    /**
     * Step counter, reset by enterScene. updateLoading uses it as the loading step, and
     * updateSplash reuses it as the reveal amount, adding 5 per frame.
     */
    public static int itemIndex;
    /**
     * Extra loading steps for the scene being loaded: 5 for scenes 4 and 7, otherwise 0. It is set
     * as a side effect of computeSceneSize.
     */
    public static int bonusOffset;
    /**
     * Frames spent in the current scene. It is zeroed by enterScene and incremented at the end of
     * each update that is not paused.
     */
    public static int frameCounter;
    /**
     * Per-scene images loaded from sceneImageNames[nextScene]. All 20 slots are nulled by
     * releaseScene.
     */
    public Image[] sceneItemImages = new Image[20];
    /**
     * Sizes cached beside sceneItemImages, so splash and hint drawing can centre the images
     * without querying them.
     */
    public static short[] sceneItemWidths = new short[20];
    public static short[] sceneItemHeights = new short[20];
    /**
     * Logo images loaded lazily from logoPaths by position. drawLevelGrid uses indexes 6, 8, 9 and
     * the layoutRows values, and drawSoundPrompt uses 2 and 7.
     */
    public Image[] logoImages = new Image[10];
    /**
     * Resource paths read by position: logoImages[i] comes from logoPaths[i].
     */
    public static final String[] logoPaths = {"/logo0.png", "/logo1.png", "/logo2.png", "/logo4.png",
            "/logo3.png", "/logo5.png", "/lbg.png", "/gameLogo.png", "/logo51.png", "/logo52.png"};
    /**
     * Row of layoutRows that scene 12 draws. update advances it once per frame and resets it to 0
     * after the last row.
     */
    public static int layoutRow = 0;
    /**
     * Incremented at the start of every update, even while paused. It drives blinking text, the
     * marquee and stripe offsets, effect and sea-blast frame steps, flash growth and the plane
     * spawn intervals.
     */
    public static int tickCount = 0;
    /**
     * Index in sceneItemImages of the centred image drawn by drawTutorialHint.
     */
    public static int splashIndex = 0;
    /**
     * Image names per scene id. Only scenes 0 and 3 list any; the other entries are empty, and ids
     * past the end, such as 12, get a count of 0 from getSceneItemCount.
     */
    public static final String[][] sceneImageNames = {{"logo.png"}, new String[0], new String[0],
            {"menu_bg1.png", "logo.png"}, new String[0], new String[0], new String[0], new String[0]};
    /**
     * Index in sceneItemImages of the image drawTutorialHint draws at the top centre. With scene
     * 3's list this is the second name.
     */
    public static int overlayIndex = 1;
    public static int selectedIndex = 0;
    /**
     * Page selector for the menu scene and the in-game overlay. setMenuState is the only method
     * here that writes it besides the direct 8→18 switch in handleMenuSelect.
     */
    public static int menuState = 0;
    /**
     * Cinema id stored by queueCinema. A later call overwrites an earlier pending one.
     */
    public int pendingCinema;
    /**
     * While true, drawGame calls Transition.runTransition each frame and stores its result, so the
     * transition runs until it returns false.
     */
    public static boolean transitionActive = true;
    /**
     * Direction handed to runTransition. When true, startTransition also forces transitionType to
     * 0.
     */
    public static boolean transitionFadeOut = true;
    public static int transitionType = 0;
    /**
     * Time the current splash image began. enterScene(0) stamps it, and updateSplash compares it
     * against 2000 ms.
     */
    public static long lastFrameTime;
    /**
     * Splash image being shown. It indexes the cached sizes and images.
     */
    public static int frameIndex;
    /**
     * Loading progress passed to drawBar with 100. update raises it by 1 per frame until the
     * worker finishes, then by 15, and enters the next scene once it reaches 120.
     */
    public int introTick = 0;
    /**
     * Set by the loading thread when updateLoading has run every step. update clears it again
     * before entering the loaded scene.
     */
    public boolean introDone = false;
    /**
     * Width used to wrap in-game messages. initMenuData sets it to screenWidth - 10, and
     * showMessage wraps 10 less, which matches the panel width screenWidth - 20 that
     * drawMessagePanel uses.
     */
    public int wrapWidth = 128;
    /**
     * Highest mission index the mission list lets the player choose. Rows above it are drawn in
     * dimmed colours, and selecting one does nothing.
     */
    public int unlockedIndex = 0;
    /**
     * When true, saveRecord and loadRecord return at once, and the main menu shows the longer item
     * list.
     */
    public boolean noRecordStore = false;
    /**
     * When true, the mission-start and retry paths skip queueing briefingCinemaIds, and
     * initMenuData sets Sprite.reloadTime to 2.
     */
    public boolean unlockAll = false;
    public boolean skipAllowed = false;
    public boolean invincible = false;
    public boolean hintShown = false;
    public boolean pauseRequested = false;
    /**
     * Saved flag written first in the record. It picks which mainItems list initMenuStrings
     * builds, and it decides whether the first-start path or the page of menuState 10 runs.
     */
    private boolean gameStarted;
    /**
     * Mission index from 0 to 11. It indexes missionSceneIds, briefingCinemaIds, scoreTable,
     * missionDescs and diaryEntries, and selects the timer and spawn rules in updateStage,
     * setStageTimer, drawHud and runSpawnLogic.
     */
    public int currentLevel;
    /**
     * True while a menu page is drawn over the running game. It blocks the spawn logic, offscreen
     * arrows and per-second timers, and it keeps drawMenu from clearing the screen.
     */
    public static boolean overlayShown;
    public static Animation logoAnim;
    public Animation wonAnim;
    public Animation lostAnim;
    /**
     * Last page index for text pages, computed by layoutText. moveMenuCursor stops selectedIndex
     * there.
     */
    public int maxPage;
    /**
     * Text lines that fit in the panel. drawTextPage multiplies selectedIndex by it to find the
     * page start.
     */
    public int linesPerPage;
    /**
     * secondElapsed keeps its one-second window here. secondPending means the next call starts a
     * new window.
     */
    public long secondStart;
    public long nowMillis;
    public boolean secondPending = true;
    public String exitPrompt;
    public String moreGamesText;
    public String bombFillLabel;
    public String missileFillLabel;
    public String introText;
    public String deleteArchivePrompt;
    public String aboutText;
    public String exitGamePrompt;
    public String restartPrompt;
    public String returnPrompt;
    public String upgradeText;
    public String[] weaponLabels;
    /**
     * Rich-text colour tags. buildUpgradeText and buildResultText wrap labels in colorTagOpen and
     * values in colorTagHighlight, each closed by colorTagClose.
     */
    public String colorTagOpen;
    public String colorTagHighlight;
    public String colorTagClose;
    public String resultText;
    /**
     * Target rectangle of the animated box: three quarters of the screen width and half its
     * height, centred, set by initMenuData.
     */
    public int panelX;
    public int panelY;
    public int panelW;
    public int panelH;
    /**
     * Current animated box rectangle. layoutBox parks it off the right edge, animateBox eases it
     * toward a target, and text and upgrade content are placed from it.
     */
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    /**
     * Rectangle of the dialog body above the upgrade screen. layoutBar parks it at y -50, and
     * animateBar lowers it, then grows it.
     */
    public int barX;
    public int barY;
    public int barW;
    public int barH;
    /**
     * Four-quadrant background under the upgrade screen. layoutBg places it twice its height below
     * the screen, and animateY slides it up.
     */
    public int bgX;
    public int bgY;
    public int bgW;
    public int bgH;
    /**
     * Upgrade currency. Stage clears add to it, tryUpgrade spends it, and it is saved in the
     * record.
     */
    public int money = 0;
    /**
     * Cost of the next upgrade, indexed by the part's current level 0 to 2. Level 3 is the cap, so
     * the index never reaches 3 where it is read.
     */
    public int[] upgradeCosts = {500, 1500, 2500};
    public int[] turretStates;
    public int[] missileStates;
    public int[] angleTable;
    /**
     * Twenty effect slots. The fields are [0] active, [1] type, [2] and [3] world x and y, [4]
     * frame, [5] ticks per frame, [6] cycles left, [7] anchor, [8] start delay and [9] layer. Free
     * slots have [0] == 0.
     */
    public int[][] effectSlots = new int[20][10];
    /**
     * Twenty blast slots. The fields are [0] active, [1] type, [2] and [3] world top-left, [4]
     * draws left and [5] sea-animation frame.
     */
    public int[][] blastSlots = new int[20][6];
    /**
     * Upgrade level from 0 to 3 for each of five parts. drawUpgradeGrid draws it, tryUpgrade
     * raises it, and updateStage reads index 4 to size the missile refill. It is saved in the
     * record.
     */
    public int[] upgradeLevels = new int[5];
    public Image[] seaBlowImages;
    public Image[] airFireImages;
    public Image[] airBlowImages;
    public Image[] groundSmokeImages;
    public Image pitImage;
    public Image[] seaHitImages;
    public Image shootingImage;
    /**
     * Layer values compared with effect slot field 9 by drawFrontEffects and drawBackEffects.
     */
    public static byte layerBack = 0;
    public static byte layerFront = 1;
    /**
     * Effect type codes compared with slot field 1 by getEffectImages. typeGround also gets a
     * 3-draw start delay in addEffect.
     */
    public static byte typeSeaBlow = 1;
    public static byte typeAirFire = 2;
    public static byte typeAirBlow = 3;
    public static byte typeGround = 4;
    /**
     * Blast type that draws seaHitImages instead of a pitImage cell. It is compared only against
     * blastSlots, so it does not clash with typeAirFire.
     */
    public static byte typeBlastSea = 2;
    public int menuTop;
    public int slideX;
    public int slideY;
    /**
     * Extra gap between menu rows. It starts at 500 so the list begins spread out, and
     * drawMenuScroll eases it down to rowSpacingTarget.
     */
    public int rowSpacing = 500;
    public int rowSpacingTarget = 10;
    /**
     * First list row drawn. The scroll helpers move it, and it also offsets the highlight
     * background in drawMenuScroll.
     */
    public int firstVisible = 0;
    /**
     * Number of rows drawMenuList shows at once. canScrollDown and canScrollUp read it too.
     */
    public int visibleRows = 4;
    /**
     * List shown by the in-game overlay. When it equals waitItems, the overlay shows a page
     * through drawMenu instead of a list.
     */
    public String[] currentItems;
    /**
     * Marker list that layoutText assigns to mean a text or result page is shown, not a list. It
     * is compared with equals.
     */
    public String[] waitItems;
    public String[] mainItems;
    public String[] soundItems;
    public String[] missionItems;
    public String[] missionNames;
    public String[] pauseItems;
    public String[] missionDescs;
    public String[] diaryEntries;
    public Image menuBtnA;
    public Image menuBtnB;
    public Image logoImage;
    public Image menuBackground;
    public Image menuBarImage;
    public Image menuRowImage;
    public Image menuBoxImage;
    public Image menuPanelTop;
    public Image menuPanelBody;
    public Image exitImage;
    public Image menuBgImage;
    public Image menuBtnImage;
    public Image menuBtnAltImage;
    public Image menuCornerImage;
    public Image menuDialogImage;
    public Image menuDialogBtn;
    public Image[] levelIcons;
    public Image numberImage1;
    public Image numberImage2;
    public Image[] menuItemImages;
    public Image[] menuShowImages;
    public Image menuStripeImage;
    public Image menuScrollImage;
    /**
     * True while the upgrade screen shows the cost confirmation for the selected part instead of
     * the level grid.
     */
    private boolean upgradeSelected;
    /**
     * Current and target slide of the HUD side panels. drawHud sets the target to the panel width
     * plus 30 while a message is shown, and updateHudSlide eases toward it.
     */
    public int hudSlide;
    public int hudSlideTarget;
    /**
     * Current and target slide of the message panel. The target is -(dialogHeight + 10) while a
     * message is shown and 0 otherwise.
     */
    public int dialogSlide;
    public int dialogSlideTarget;
    public Image hudBottomL;
    public Image hudBottomR;
    public Image hudPanel;
    public Image hudHpBar;
    public Image hudPwBar;
    public Image hudLeft;
    public Image hudRight;
    public Image hudBottom;
    public Image hudMissileIcon;
    public Image hudBombIcon;
    public Image[] headImages;
    /**
     * Screen-sized image built in loadGameImages and passed through ImageUtil.tintImage.
     * drawOverlay draws it under in-game menus, and drawFlash stacks it for the flash.
     */
    private Image bufferImage;
    public Graphics bufferGraphics;
    /**
     * Level scene for each mission index, stored as pendingLevel when that mission starts.
     */
    public byte[] missionSceneIds;
    /**
     * Cinema queued for each mission index when it is started or retried, unless unlockAll is set.
     */
    public byte[] briefingCinemaIds;
    public Image[] shadowImages;
    public Image[] arrowImages;
    public Image[] cloudImages;
    /**
     * Ten cloud slots. The fields are [0] active, [1] image index, and [2] and [3] world x and y.
     */
    public int[][] cloudSlots = new int[10][4];
    /**
     * Counts down once per second in updateStage. returnToMenu resets it to its initial 15.
     */
    public int spawnCooldown = 15;
    /**
     * Margins passed to Sprite.overlapsScreen in scanSprites when deciding whether a sprite needs
     * an offscreen arrow.
     */
    public byte[] overlapRange = {-15, -15, 15, 15};
    /**
     * False until the first entry to the menu scene finishes loading. That entry loads the record,
     * and every later entry saves it instead.
     */
    private static boolean recordLoaded;
    /**
     * Base stage-clear reward for each mission index, added in onStageClear.
     */
    public int[] scoreTable;
    /**
     * Kill counts reset at stage start and in restart, and used for the stage-clear bonus and
     * result text.
     */
    public static int planeKills;
    public static int targetKills;
    /**
     * Makes updateLoading create the music player only on its first call.
     */
    public boolean musicInitPending = true;
    public static boolean soundEnabled;
    /**
     * Player built from musicFiles, musicParams and musicFlags. It stays null until the first
     * loading step, so every music call checks it for null.
     */
    public static SoundPlayer midiPlayer = null;
    /**
     * Track list. Entry i pairs with musicParams[i] and musicFlags[i], and playSceneMusic plays by
     * index: 0 menu, 1 game, 2 and 4 once, 3 looped.
     */
    public String[] musicFiles = {"/menu.mid", "/game.mid", "/win.mid", "/leveup.mid", "/logo.mid"};
    public int[][] musicParams = {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}};
    public boolean[] musicFlags = {false, true, true, true, true};
    /**
     * Progress counter for the level's win condition. runSpawnLogic compares it against per-level
     * thresholds, and sets it to -1 on levels 0, 1 and 11 after queueing the ending cinema so the
     * rule stops firing.
     */
    public static int spawnCount = 0;
    public int activeEnemies = 0;
    /**
     * Stage countdown set by setStageTimer. Levels 2 and 6 count it once per second in
     * updateStage, and levels 1 and 3 count it once per frame in runSpawnLogic and refill it when
     * it reaches 0.
     */
    public int stageTimer;
    /**
     * Edge images built on demand by loadMenuAssets. edgeFill doubles as the guard, so
     * releaseMenuAssets nulling only it forces all three to be rebuilt.
     */
    public static Image edgeFill = null;
    public static Image edgeBarH;
    public static Image edgeBarV;
    /**
     * Raised when the player chooses to retry a mission. This class only sets it.
     */
    public static boolean retryRequested;
    /**
     * True until pauseScene has run once.
     */
    public static boolean firstPauseCall = true;
    /**
     * Value stored as the seventh entry of most layoutRows rows. drawLevelGrid reads only the
     * first six entries.
     */
    public static int pendingHud = 40;
    /**
     * X offsets from logoX of the three drawLevelGrid columns. Image value 3 snaps to column 0 and
     * 4 to column 2.
     */
    public int[] colX = {35, 88, 140};
    /**
     * Y offsets, relative to logoY + 100, used as the y entry of layoutRows pairs.
     */
    public int[] rowYs = {16, 14, 5, 1, -3, -2, 2};
    /**
     * Markers that replace a y offset when a layoutRows column holds image value 5. drawLevelGrid
     * maps them to logoImages 8, the value-5 image itself and 9; rowIds[3] draws nothing.
     */
    public int[] rowIds;
    /**
     * Frames of the scene-12 animation, one row per update. Each row holds three (image index, y)
     * pairs for the three columns, and -1 skips a column.
     */
    public int[][] layoutRows;
    /**
     * Height of the in-game message panel. drawMessagePanel also slides it dialogHeight + 10
     * pixels to hide it.
     */
    public static int dialogHeight = 50;
    public int textScroll;
    public int textLength;
    public int textRow;
    public int textRows;
    /**
     * msgScroll is the first message line painted, messageId chooses the portrait (0 left, 1
     * right), and msgHeight is the number of lines painted after msgScroll.
     */
    public static int msgScroll = 0;
    public static int messageId = 0;
    public static int msgHeight = 0;
    /**
     * Cinema progress counters. startCinema resets them together with waitingForKey.
     */
    public static int cinemaTick = 0;
    public static int cinemaEventIndex = 0;
    /**
     * True while an in-game message is up. It pauses spawning and stage timers, blocks the pause
     * menus, hides the HUD and keeps updateCinema running.
     */
    public static boolean messageShown = false;
    public static boolean waitingForKey = false;
    public static boolean aboutShown = false;
    public static int cinemaFrame = 0;
    /**
     * True while a cinema plays. It stops stage timers, spawning and offscreen arrows, and it
     * blocks the pause and info keys.
     */
    public static boolean inCinema = false;
    public static int waitKeyMask = 0;
    public static boolean dialogScrolling = false;
    public static boolean levelEnded = false;
    /**
     * Where the message text starts. drawMessagePanel writes it and drawGame paints from it.
     */
    public static int msgX = 0;
    public static int msgY = 0;
    /**
     * computeHudY sets it to the font height plus 2. This class does not read it.
     */
    public static int hudY;
    /**
     * While true, scene 7 ignores input after any pending confirmation. enterScene and setScene
     * clear it.
     */
    public static boolean inputLocked;
    /**
     * While true, scene 7 sends all input to handleConfirm, which clears it when key 1 reloads the
     * level.
     */
    public static boolean confirmPending;
    public static int gameMode = 0;
    public static boolean scrollFrozen = false;
    public static boolean cameraLocked = false;
    public static boolean aiSuspended = false;
    /**
     * Edge bar animation. edgeSlide counts down once per update from edgeOffset, and drawEdgeTiles
     * moves the bars outward as it falls; edgeCols and edgeRows are how many tiles cover each
     * edge.
     */
    public static int edgeSlide;
    public static int edgeOffset;
    public static int edgeCols;
    public static int edgeRows;
    public static int edgeTileW;
    public static int edgeTileH;
    /**
     * Marquee x from the last drawMarquee call. updateScrollDirection compares it with
     * lastScrollPos to detect a wrap.
     */
    private int scrollPos;
    private boolean toggleDir;
    private int lastScrollPos;
    /**
     * Drawn height of the speed bar. drawHud eases it toward the value computed from
     * Sprite.player.speedLevel.
     */
    private int pwBarHeight;
    /**
     * While set on level scene 11, drawGame draws the growing flash. drawFlash clears it after the
     * flash ends.
     */
    public boolean flashing;
    /**
     * On level scene 11 with no flash running, drawGame fills the screen black. It is cleared at
     * stage start.
     */
    public boolean blackout;
    public int spareValue;
    /**
     * Number of tinted buffer copies drawFlash stacks. It grows every other tick and resets after
     * 16.
     */
    public static int flashCount;
    /**
     * State of nextColor's brightness cycle.
     */
    private static int colorSeed;

    static {
        String[] softKeyLabels = {"\u786e\u5b9a", "\u8fd4\u56de", "\u6682\u505c", "\u8df3\u8fc7", "\u53d6\u6d88",
                "\u7ffb\u9875", "\u5305\u88f9"};
        byte[] fullCommands = {0, 1, 2, 3, 4, -1};
        byte[] shortCommands = {0, 2, 3, 4, -1};
        byte[] pageCommands = {5, -1};
        byte[] dialogCommands = {7, 8, -1};
        byte[] repeatCommands = {9, 9};
        byte[] mixedCommands = {11, 9};
        byte[] singleCommand = {34, -1};
        // Starting value only; computeEdgeLayout recomputes edgeOffset from the tile height.
        edgeOffset = 20;
        String[] partNames = {"\u673a\u8eab", "\u673a\u67aa", "\u5bfc\u5f39", "\u70b8\u5f39", "\u5f39\u4ed3"};
    }

    /**
     * Builds the level-grid tables, wires the view, prepares the record store, starts loading
     * toward scene 1 and loads the logo animation. The order matters: layoutRows reads rowIds and
     * rowYs, and loadLogoAnim needs game already set.
     */
    public GamePlay(GameView gameView) {
        // Must be assigned before layoutRows, whose rows copy its values at construction time.
        rowIds = new int[]{18, 15, -2, 0};
        // Each row is image, y, image, y, image, y for columns 0 to 2, then a value read nowhere
        // here, sometimes followed by one more. For example {2, rowYs[6], ...} draws logoImages[2]
        // at logoX + 35, logoY + 102 in the first column.
        layoutRows = new int[][]{{2, rowYs[6], 0, rowYs[6], 1, rowYs[6], 500},
                {2, rowYs[2], 0, rowYs[2], 1, rowYs[2], pendingHud},
                {2, rowYs[1], 0, rowYs[1], 1, rowYs[1], pendingHud},
                {2, rowYs[0], 0, rowYs[0], 1, rowYs[0], pendingHud, 2},
                {-1, rowIds[0], -1, rowIds[0], -1, rowIds[0], pendingHud},
                {-1, rowIds[0], 5, rowIds[0], -1, rowIds[0], pendingHud},
                {-1, rowIds[0], 5, rowIds[1], -1, rowIds[0], pendingHud},
                {-1, rowIds[0], 5, rowIds[2], -1, rowIds[0], pendingHud},
                {-1, rowIds[0], 5, rowIds[3], -1, rowIds[0], pendingHud},
                {-1, rowIds[0], 5, rowIds[0], -1, rowIds[0], pendingHud},
                {-1, rowIds[0], 5, rowIds[1], 5, rowIds[0], pendingHud, 1},
                {-1, rowIds[0], 5, rowIds[2], 5, rowIds[1], pendingHud},
                {5, rowIds[0], 5, rowIds[3], 5, rowIds[2], pendingHud},
                {5, rowIds[1], 5, rowIds[0], 5, rowIds[3], pendingHud},
                {5, rowIds[2], 5, rowIds[1], 5, rowIds[0], pendingHud},
                {5, rowIds[3], 5, rowIds[2], 5, rowIds[1], pendingHud},
                {5, rowIds[0], 5, rowIds[3], 5, rowIds[2], pendingHud},
                {5, rowIds[1], 5, rowIds[0], 5, rowIds[3], pendingHud},
                {5, rowIds[2], 2, rowYs[0], 5, rowIds[0], pendingHud},
                {5, rowIds[3], 2, rowYs[1], 5, rowIds[1], pendingHud},
                {5, rowIds[0], 2, rowYs[2], 5, rowIds[2], pendingHud},
                {5, rowIds[1], 2, rowYs[3], 5, rowIds[3], pendingHud},
                {5, rowIds[2], 2, rowYs[4], 5, rowIds[0], pendingHud},
                {5, rowIds[3], 2, rowYs[5], 5, rowIds[1], pendingHud},
                {3, rowYs[0], 2, rowYs[6], 5, rowIds[2], pendingHud},
                {3, rowYs[1], 2, rowYs[6], 5, rowIds[3], pendingHud},
                {3, rowYs[2], 2, rowYs[6], 5, rowIds[0], pendingHud},
                {3, rowYs[3], 2, rowYs[6], 5, rowIds[1], pendingHud},
                {3, rowYs[4], 2, rowYs[6], 5, rowIds[2], pendingHud},
                {3, rowYs[5], 2, rowYs[6], 5, rowIds[3], pendingHud},
                {4, rowYs[0], 2, rowYs[6], 3, rowYs[6], pendingHud},
                {4, rowYs[1], 2, rowYs[6], 3, rowYs[6], pendingHud},
                {4, rowYs[2], 2, rowYs[6], 3, rowYs[6], pendingHud},
                {4, rowYs[6], 2, rowYs[6], 3, rowYs[6], 1000},
                {4, rowYs[6], 2, rowYs[6], 3, rowYs[6], 1000},
                {4, rowYs[6], 2, rowYs[6], 3, rowYs[6], 1000}};
        textScroll = 0;
        game = gameView;
        menu = new RichTextLayout();
        // Ensures the store has its records before any saveRecord call tries setRecord on record
        // 1.
        initRecordStore();
        // With sceneId still -1 this releases nothing scene-specific, then runs loading scene 2
        // with nextScene 1. Scene 1 lists no images, so loading finishes on the first step.
        setScene(1);
        loadLogoAnim();
    }

    /**
     * Switches play to another level scene. Out-of-range ids are logged and ignored. A valid id is
     * stored, scene 7 is loaded through setScene, and then the edge bars and a fade-out transition
     * are prepared.
     */
    public final void changeLevel(int targetLevelScene) {
        // Cleared before validation, so even a rejected call leaves loadingFlag false.
        GameView.loadingFlag = false;
        if (targetLevelScene < 0 || targetLevelScene >= levelCount) {
            GameView.logMessage(new StringBuffer().append("GamePlay changeLevel() ").append(targetLevelScene).append(" ,size: ").append(levelCount).toString());
            return;
        }
        setLevelScene(targetLevelScene);
        // setScene runs releaseScene, which nulls edgeFill. loadMenuAssets must therefore come
        // after it, or the freshly built images would be dropped.
        setScene(7);
        loadMenuAssets();
    }

    /**
     * Creates the edge fill and the two red gradient bars the first time, then resets edgeSlide
     * and tile sizes and starts a fade-out transition. edgeFill alone guards all three images.
     */
    private void loadMenuAssets() {
        // edgeBarH is read right after by initEdgeTiles, so this guard must have built it at least
        // once.
        if (edgeFill == null) {
            edgeFill = ImageUtil.createColoredImage(0xD0D4DE, TileMap.tileWidth, TileMap.tileHeight, 75);
            edgeBarH = ImageUtil.createGradientImage(0xFF0000, 100, 20, true);
            edgeBarV = ImageUtil.createGradientImage(0xFF0000, 20, 100, false);
        }
        initEdgeTiles();
        startTransition(true);
    }

    /**
     * Nulls only edgeFill. That is enough to make the next loadMenuAssets rebuild all three
     * images, because it checks edgeFill alone.
     */
    private static void releaseMenuAssets() {
        edgeFill = null;
    }

    /**
     * Leaves a finished or abandoned stage for the main menu page: drops all effects, ends any
     * cinema, raises menuRequested, restores the spawn cooldown and sets menu state 0, which also
     * hides the overlay and lays the menu out again.
     */
    public final void returnToMenu() {
        clearEffects();
        inCinema = false;
        menuRequested = true;
        spawnCooldown = 15;
        setMenuState(0);
    }

    /**
     * Runs when scene 7 is entered: refreshes sprites once and advances the cinema if one is
     * active, so the first frame shows the current state. firstPauseCall only records that this
     * has happened.
     */
    private static void pauseScene() {
        game.refreshSprites();
        if (inCinema) {
            game.updateCinema();
        }
        if (!firstPauseCall) {
            return;
        }
        firstPauseCall = false;
    }

    /**
     * Leaves a 2-pixel gap under one line of text. For example a 16-pixel font gives hudY 18.
     */
    public static void computeHudY() {
        hudY = GameView.fontHeight + 2;
    }

    /**
     * Performs one level-loading step, chosen by frameIndex: 0 sleeps, 1 loads level data, 2 loads
     * the map and 3 loads the scene; any other value does nothing. Exceptions are logged and
     * loading goes on with the next step.
     */
    private static void loadSceneResource(int index, int frameIndex) {
        try {
            // With bonusOffset 5 and no named images, scene 7 calls this for frames 0 to 5. Frames
            // 4 and 5 fall to the default case, so only four steps do work.
            switch (frameIndex) {
                case 0:
                    pauseThread(300);
                    break;
                case 1:
                    game.loadLevel(index);
                    pauseThread(300);
                    break;
                case 2:
                    game.loadMap(index);
                    break;
                case 3:
                    GameView.loadScene(index);
                    return;
                default:
                    return;
            }
        } catch (Exception loadException) {
            GameView.logMessage(new StringBuffer().append("GamePlay loadSceneResource error!  frame: ").append(frameIndex).toString());
            loadException.printStackTrace();
        }
    }

    /**
     * Replays the current level without going through loading scene 2. It zeroes the kill and
     * spawn counters, clears and reloads the level scene, drops the camera focus and enters scene
     * 7. Images stay loaded, and enterScene runs even if reloading threw.
     */
    public static void restart() {
        try {
            overlayShown = false;
            targetKills = 0;
            planeKills = 0;
            spawnCount = 0;
            // Clears the player's target before the scene is rebuilt, so no stale sprite stays
            // referenced.
            Sprite.player.target = null;
            GameView.clearScene();
            GameView.loadScene(levelSceneId);
            TileMap.focus = null;
        } catch (Exception clearException) {
            GameView.logMessage("restart()");
            clearException.printStackTrace();
        }
        enterScene(7);
    }

    /**
     * Resets all twenty effect slots.
     */
    private void clearEffects() {
        clearAllEffects();
    }

    /**
     * Pauses once: if the pause prompt is not already shown it sets showPausePrompt and stops
     * music. While that flag is set, update returns right after counting the tick, and the next
     * enterScene clears it.
     */
    public static void pauseGame() {
        if (!GameView.showPausePrompt) {
            freezeInput();
            stopMusic();
        }
    }

    /**
     * Sends this frame's keys to the current scene. Scene 1 chooses sound, scene 3 leaves the
     * hint, scene 4 passes keys to the handler for menuState, and scene 7 handles confirmations,
     * overlays and then player input.
     */
    public final void handleInput() {
        switch (sceneId) {
            case 1:
                // Key 5 turns sound on and starts track 4. Key 2 leaves soundEnabled at its
                // previous value. Both then go to scene 12.
                if (GameView.isJustPressed(5)) {
                    setScene(12);
                    soundEnabled = true;
                    playSceneMusic(4);
                    return;
                }
                if (GameView.isJustPressed(2)) {
                    setScene(12);
                    return;
                }
                break;
            case 3:
                if (GameView.isJustPressed(4)) {
                    setScene(4);
                    return;
                }
                break;
            case 4:
                // States 5 to 7 handle their own movement and then check the back key. States 8,
                // 10, 11, 12 and 18 are single-page confirmations handled by
                // handleMenuSelect(null). State 19 has its own handler.
                switch (menuState) {
                    case 0:
                        handleMenuInput(mainItems);
                        return;
                    case 2:
                        handleMenuInput(soundItems);
                        return;
                    case 3:
                        handleMenuInput(missionItems);
                        return;
                    case 4:
                        handleMenuInput(missionNames);
                        return;
                    case 5:
                        handleUpgradeSelect();
                        handleBack();
                        return;
                    case 6:
                    case 7:
                        moveMenuCursor();
                        handleBack();
                        return;
                    case 8:
                        handleMenuSelect(null);
                        return;
                    case 10:
                        handleMenuSelect(null);
                        return;
                    case 11:
                        handleMenuSelect(null);
                        moveMenuCursor();
                        return;
                    case 12:
                        handleMenuSelect(null);
                        moveMenuCursor();
                        return;
                    case 18:
                        handleMenuSelect(null);
                        return;
                    case 19:
                        openWebPage();
                        return;
                    default:
                        return;
                }
            case 7:
                // A pending level reload takes all input until key 1 resolves it, and inputLocked
                // then blocks everything else.
                if (confirmPending) {
                    handleConfirm();
                    return;
                }
                if (inputLocked) {
                    return;
                }
                updateDialog();
                // Key 1 opens the pause list (state 9 with pauseItems) and key 2 opens the mission
                // info page (state 11). They act only outside cinemas, and only when neither an
                // overlay nor a message is already showing.
                if (!inCinema) {
                    if (GameView.isJustPressed(1)) {
                        if (!overlayShown && !messageShown) {
                            overlayShown = true;
                            setMenuState(9);
                            currentItems = pauseItems;
                            GameView.resetInput();
                        }
                    } else if (GameView.isJustPressed(2) && !overlayShown && !messageShown) {
                        overlayShown = true;
                        setMenuState(11);
                        GameView.resetInput();
                    }
                }
                // Player input runs every frame the scene is not locked, including while an
                // overlay is open.
                Sprite.handleInput();
                break;
            default:
                break;
        }
    }

    /**
     * Handles state 19. Key 1 asks the MIDlet to open the web request, clears the pause prompt and
     * raises exitRequested. Key 2 reaches handleBack, whose default branch returns to menu state
     * 0.
     */
    private void openWebPage() {
        if (GameView.isJustPressed(1)) {
            MainMIDlet.instance.WebRequest();
            GameView.showPausePrompt = false;
            GameView.exitRequested = true;
        }
        if (GameView.isJustPressed(2)) {
            handleBack();
        }
    }

    /**
     * Switches directly to a scene without loading. It zeroes the frame and step counters,
     * unpauses, clears input, re-enables input and unlocks, then runs the entry action for that
     * scene.
     */
    private static void enterScene(int newScene) {
        sceneId = (byte) newScene;
        frameCounter = 0;
        itemIndex = 0;
        unfreezeInput();
        GameView.resetInput();
        GameView.inputEnabled = true;
        inputLocked = false;
        // A width of 0 means the view has not been measured yet. onSizeChanged runs first so
        // layouts computed after this see real dimensions.
        if (GameView.screenWidth == 0) {
            game.onSizeChanged();
        }
        switch (newScene) {
            case 0:
                lastFrameTime = System.currentTimeMillis();
                return;
            case 2:
                // Entering loading scene 2 stops the current track when sound is on. updateMusic
                // restarts the right track once the target scene is entered.
                if (midiPlayer != null && soundEnabled) {
                    stopMusic();
                }
                break;
            case 4:
                return;
            case 7:
                pauseScene();
                return;
            default:
                break;
        }
    }

    /**
     * Requests a scene change. It records where it came from and where it goes, frees the old
     * scene if different, computes how many loading steps the target needs, and enters loading
     * scene 2. update later starts the loader and enters nextScene when loading is done.
     */
    public final void setScene(int targetScene) {
        lastScene = sceneId;
        nextScene = targetScene;
        // Re-requesting the current scene skips releaseScene, so its images and the 500 ms pause
        // are kept.
        if (lastScene != targetScene) {
            releaseScene(lastScene);
            System.out.println();
        }
        if (lastScene == 4 || lastScene == 7) {
            GameView.clearScene();
        }
        // For example, going from menu to game gives sceneItemCount 0 and sceneItemTotal 5. Going
        // to scene 3 gives 2 and 2.
        sceneItemCount = getSceneItemCount(targetScene);
        sceneItemTotal = computeSceneSize(targetScene, sceneItemCount);
        enterScene(2);
        inputLocked = false;
    }

    /**
     * Returns how many image names sceneImageNames lists for the scene. Ids outside the table
     * count as 0.
     */
    private static int getSceneItemCount(int targetScene) {
        if (targetScene >= 0 && targetScene < sceneImageNames.length) {
            return sceneImageNames[targetScene].length;
        }
        return 0;
    }

    /**
     * Adds 5 loading steps for scenes 4 and 7 and returns the total. For example scene 4 gives 0 +
     * 5 = 5 and scene 3 gives 2 + 0 = 2. It also stores the extra in bonusOffset.
     */
    private static int computeSceneSize(int targetScene, int baseSize) {
        bonusOffset = 0;
        if (targetScene == 7 || targetScene == 4) {
            bonusOffset = 5;
        }
        return baseSize + bonusOffset;
    }

    /**
     * Draws scene 2's progress screen: a black screen, a bar three quarters of the screen width
     * centred 15 pixels above the bottom, and the logo animation in the bottom-right corner.
     * Scenes with no loading steps draw nothing, leaving the last frame on screen.
     */
    private void drawLoadingBar() {
        if (sceneItemTotal <= 0) {
            return;
        }
        GameView.fillScreen(screenGraphics, 0);
        // For example a 240-pixel screen gives a 180-pixel bar starting at x 30.
        int filledWidth = (GameView.screenWidth * 3) >> 2;
        int barX = (GameView.screenWidth - filledWidth) >> 1;
        int barY = GameView.screenHeight - 10 - 5;
        GameView.drawBar(screenGraphics, introTick, 100, barX, barY, filledWidth, 5, true);
        if (logoAnim != null) {
            logoAnim.nextFrame();
            logoAnim.draw(screenGraphics, GameView.screenWidth - 30, GameView.screenHeight - 30);
        }
    }

    /**
     * One loading step, run repeatedly on the loader thread. Each call loads the next named image
     * or, for scene 7, the next level resource. When the step count reaches sceneItemTotal it
     * finishes setup for menu or game and sets introDone. itemIndex grows by one per call.
     */
    private void updateLoading() {
        if (introDone) {
            return;
        }
        // The first loading step ever creates the MIDI player. After that, musicInitPending stays
        // false.
        if (musicInitPending) {
            musicInitPending = false;
            createMusicPlayer();
        }
        if (itemIndex < sceneItemCount) {
            sceneItemImages[itemIndex] = GameView.loadImage(sceneImageNames[nextScene][itemIndex]);
            sceneItemWidths[itemIndex] = (short) sceneItemImages[itemIndex].getWidth();
            sceneItemHeights[itemIndex] = (short) sceneItemImages[itemIndex].getHeight();
        } else if (sceneItemCount < sceneItemTotal && nextScene == 7) {
            loadSceneResource(levelSceneId, itemIndex - sceneItemCount);
        }
        // For example scene 3 (2 images, total 2) loads on calls 0 and 1 and finishes on call 2.
        // Scene 1 (total 0) finishes on its first call.
        if (itemIndex >= sceneItemTotal) {
            if (nextScene == 4) {
                // The first menu entry restores saved progress; every later one saves it, which
                // stores money earned in play.
                if (!recordLoaded) {
                    recordLoaded = true;
                    loadRecord();
                } else {
                    System.out.println("save record");
                    saveRecord();
                }
                // The order matters: menu images must be loaded before initMenuData measures
                // menuBackground, and loadRecord must run before initMenuStrings reads
                // gameStarted.
                releaseGameImages();
                loadOverlayImages();
                loadMenuImages();
                initMenuData();
                initMenuStrings();
            }
            if (nextScene == 7) {
                // Overlay images go first to free memory before the in-game images load.
                // setStageTimer reads currentLevel, and spawnClouds needs cloudImages plus the map
                // size loaded in earlier steps.
                releaseOverlayImages();
                loadGameImages();
                clearAllEffects();
                setStageTimer();
                spawnClouds();
                overlayShown = false;
                targetKills = 0;
                planeKills = 0;
                spawnCount = 0;
                blackout = false;
                // Both result animations come from the view and are set to loop sequence 0 for the
                // stage-end pages.
                wonAnim = game.getAnimation(21);
                wonAnim.setSequence(0, true);
                lostAnim = game.getAnimation(22);
                lostAnim.setSequence(0, true);
                if (turretStates == null) {
                    turretStates = new int[]{0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
                    if (missileStates == null) {
                        missileStates = new int[]{0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33};
                    }
                }
                if (angleTable == null) {
                    angleTable = new int[]{270, 240, 210, 180, 150, 120, 90, 60, 30, 0, 330, 300};
                }
            }
            introDone = true;
        }
        itemIndex++;
    }

    /**
     * Frees what the scene being left holds. Scenes 4, 7 and 11 clear the view's scene and images.
     * Every scene clears the per-scene image slots and the edge guard, resets the cursor, and
     * pauses 500 ms with a garbage collection.
     */
    private void releaseScene(int sceneToLeave) {
        switch (sceneToLeave) {
            case 4:
            case 7:
                GameView.clearScene();
                GameView.releaseAllImages();
                break;
            case 11:
                GameView.clearScene();
                GameView.releaseAllImages();
                break;
            default:
                break;
        }
        for (int i = 0; i < 20; i++) {
            sceneItemImages[i] = null;
        }
        releaseMenuAssets();
        selectedIndex = 0;
        pauseThread(500);
    }

    /**
     * Shows each splash image for 2000 ms centred on a solid fill, revealed by
     * ImageUtil.drawSlicedImage as itemIndex grows by 5 per frame. After the last image's interval
     * it moves to scene 1.
     */
    private void updateSplash() {
        long now;
        if ((now = System.currentTimeMillis()) - lastFrameTime > 2000L) {
            // With one image (scene 0's list), frameIndex 0 already meets sceneItemCount - 1, so
            // the splash ends after the first 2-second interval.
            if (frameIndex >= sceneItemCount - 1) {
                itemIndex = 0;
                setScene(1);
                return;
            }
            lastFrameTime = System.currentTimeMillis();
            frameIndex++;
        }
        short w = sceneItemWidths[frameIndex];
        short h = sceneItemHeights[frameIndex];
        setFullClip(screenGraphics);
        GameView.fillScreen(screenGraphics, 0x700A31);
        itemIndex += 5;
        ImageUtil.drawSlicedImage(screenGraphics, itemIndex, 100, 0, sceneItemImages[frameIndex],
                (GameView.screenWidth - w) >> 1, (GameView.screenHeight - h) >> 1, 4, w, h, false);
    }

    /**
     * Asks whether to turn on music. It draws a black screen with logoImages[7] centred,
     * logoImages[2] centred under it, the question two text lines above the bottom, a four-colour
     * separator line and the two soft-key labels.
     */
    private void drawSoundPrompt() {
        int screenWidth = GameView.screenWidth;
        int screenHeight = GameView.screenHeight;
        // logoImages must already be loaded, which render does by calling loadLogoImages before
        // this.
        int logoX = (GameView.screenWidth - logoImages[7].getWidth()) >> 1;
        int logoY = (GameView.screenHeight - logoImages[7].getHeight()) >> 1;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        screenGraphics.setFont(GameView.textFont);
        int fontHeight = GameView.textFont.getHeight();
        int textY = screenHeight - (2 * GameView.textFont.getHeight()) - 15;
        screenGraphics.drawImage(logoImages[7], logoX, logoY, Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawImage(logoImages[2], logoX + (logoImages[7].getWidth() - logoImages[2].getWidth() >> 1), logoY + logoImages[7].getHeight(), Graphics.TOP | Graphics.LEFT);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", GameView.centerX, textY, Graphics.TOP | Graphics.HCENTER);
        int separatorY = textY + (fontHeight + 5);
        screenGraphics.setColor(0xB9CDCD);
        screenGraphics.drawLine(0, separatorY, screenWidth, separatorY);
        screenGraphics.setColor(0x0588C0);
        screenGraphics.drawLine(0, separatorY + 1, screenWidth, separatorY + 1);
        screenGraphics.setColor(0x11405F);
        screenGraphics.drawLine(0, separatorY + 2, screenWidth, separatorY + 2);
        screenGraphics.setColor(0x0B2233);
        screenGraphics.drawLine(0, separatorY + 3, screenWidth, separatorY + 3);
        drawSoftKeys(screenGraphics, "\u662f", "\u5426");
    }

    /**
     * Draws a square soft-key box in the bottom-left for leftText and the bottom-right for
     * rightText. Each box is three nested fills of side fontHeight + 6 with the label inside, and
     * a null label skips its side.
     */
    private static void drawSoftKeys(Graphics graphics, String leftText, String rightText) {
        int screenWidth = GameView.screenWidth;
        int screenHeight = GameView.screenHeight;
        int fontHeight = GameView.textFont.getHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(GameView.textFont);
        if (leftText != null) {
            graphics.setColor(0xB9CDCC);
            graphics.fillRoundRect(0, screenHeight - fontHeight - 6, fontHeight + 6, fontHeight + 6, 2, 2);
            graphics.setColor(0x0E6390);
            graphics.fillRoundRect(1, screenHeight - fontHeight - 5, fontHeight + 4, fontHeight + 4, 1, 1);
            graphics.setColor(0x12334B);
            graphics.fillRect(2, screenHeight - fontHeight - 4, fontHeight + 2, fontHeight + 2);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(leftText, 3, screenHeight - fontHeight - 3, Graphics.TOP | Graphics.LEFT);
        }
        if (rightText != null) {
            graphics.setColor(0xB9CDCC);
            graphics.fillRoundRect(screenWidth - fontHeight - 6, screenHeight - fontHeight - 6, fontHeight + 6, fontHeight + 6, 2, 2);
            graphics.setColor(0x0E6390);
            graphics.fillRoundRect(screenWidth - fontHeight - 5, screenHeight - fontHeight - 5, fontHeight + 4, fontHeight + 4, 1, 1);
            graphics.setColor(0x12334B);
            graphics.fillRect(screenWidth - fontHeight - 4, screenHeight - fontHeight - 4, fontHeight + 2, fontHeight + 2);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(rightText, screenWidth - fontHeight - 3, screenHeight - fontHeight - 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one frame of scene 12's animation: logoImages[6] centred on black, then up to three
     * columns from layoutRows[layoutRow]. Each column draws the image at its index and its y
     * offset plus 100 below logoY.
     */
    private void drawLevelGrid(Graphics graphics) {
        int screenWidth = GameView.screenWidth;
        int screenHeight = GameView.screenHeight;
        int logoX = (GameView.screenWidth - logoImages[6].getWidth()) >> 1;
        int logoY = (GameView.screenHeight - logoImages[6].getHeight()) >> 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(logoImages[6], logoX, logoY, Graphics.TOP | Graphics.LEFT);
        for (int columnIndex = 0; columnIndex < 3; columnIndex++) {
            if (layoutRows[layoutRow][columnIndex * 2] != -1) {
                int xOffset = colX[columnIndex];
                if (layoutRows[layoutRow][columnIndex * 2] == 3) {
                    xOffset = colX[0];
                } else if (layoutRows[layoutRow][columnIndex * 2] == 4) {
                    xOffset = colX[2];
                }
                // Image value 5 chooses its picture from the paired marker: rowIds[0] draws
                // logoImages[8] at logoY + 73, rowIds[1] draws image 5 at logoY + 100, rowIds[2]
                // draws logoImages[9] at logoY + 72, and rowIds[3] draws nothing.
                if (layoutRows[layoutRow][columnIndex * 2] == 5) {
                    int[] xOffsets = {0, -1, -1};
                    if (layoutRows[layoutRow][columnIndex * 2 + 1] == rowIds[0]) {
                        graphics.drawImage(logoImages[8], logoX + xOffset + xOffsets[columnIndex], logoY + 73, Graphics.TOP | Graphics.HCENTER);
                    } else if (layoutRows[layoutRow][columnIndex * 2 + 1] == rowIds[1]) {
                        graphics.drawImage(logoImages[layoutRows[layoutRow][columnIndex * 2]], logoX + xOffset, logoY + 100, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (layoutRows[layoutRow][columnIndex * 2 + 1] == rowIds[2]) {
                        graphics.drawImage(logoImages[9], logoX + xOffset + xOffsets[columnIndex], logoY + 72, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    graphics.drawImage(logoImages[layoutRows[layoutRow][columnIndex * 2]], logoX + xOffset, logoY + layoutRows[layoutRow][columnIndex * 2 + 1] + 100, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Draws menu state 19: black screen, the exitPrompt text at half of centerX and 20 pixels
     * above centre, and the two soft-key labels drawn as plain text in the bottom corners.
     */
    private void drawConfirmExit(Graphics graphics) {
        int menuX = GameView.centerX >> 1;
        int menuY = GameView.centerY - 20;
        menu.wrapToWidth(100);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u786e\u5b9a", 0, GameView.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("\u9000\u51fa", GameView.screenWidth, GameView.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        menu.setText(exitPrompt);
        menu.defaultColor = 0xFFFFFF;
        menu.paint(graphics, menuX, menuY);
    }

    /**
     * Draws menu state 18: the exit image centred on black, moreGamesText over it at half of
     * centerX and 23 pixels above centre, and the soft-key labels in the bottom corners.
     */
    private void drawExitDialog(Graphics graphics) {
        int menuX = GameView.centerX >> 1;
        int menuY = GameView.centerY - 23;
        menu.wrapToWidth(100);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        graphics.drawImage(exitImage, (GameView.screenWidth - exitImage.getWidth()) >> 1, (GameView.screenHeight - exitImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u786e\u5b9a", 0, GameView.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("\u9000\u51fa", GameView.screenWidth, GameView.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        menu.setText(moreGamesText);
        menu.defaultColor = 0xFFFFFF;
        menu.paint(graphics, menuX, menuY);
    }

    /**
     * Draws scene 3: white background, the splashIndex image centred, the overlayIndex image at
     * the top centre, and a blinking prompt 40 pixels above the bottom.
     */
    private void drawTutorialHint(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        short w = sceneItemWidths[splashIndex];
        short h = sceneItemHeights[splashIndex];
        GameView.drawClipped((GameView.screenWidth - w) >> 1, (GameView.screenHeight - h) >> 1, w, h, 0, 0, sceneItemImages[splashIndex], graphics);
        graphics.drawImage(sceneItemImages[overlayIndex], GameView.centerX, 0, Graphics.TOP | Graphics.HCENTER);
        setFullClip(graphics);
        // Visible for 8 of every 10 ticks. The prompt is drawn four times offset by one pixel in
        // the light colour, then once in place in dark blue, which gives an outline.
        if (tickCount % 10 < 8) {
            graphics.setColor(0x33D4FF);
            graphics.drawString("\u6309\u4e2d\u5fc3\u952e\u62165\u952e\u7ee7\u7eed", GameView.centerX + 1, GameView.screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u6309\u4e2d\u5fc3\u952e\u62165\u952e\u7ee7\u7eed", GameView.centerX, GameView.screenHeight - 40 + 1, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u6309\u4e2d\u5fc3\u952e\u62165\u952e\u7ee7\u7eed", GameView.centerX - 1, GameView.screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u6309\u4e2d\u5fc3\u952e\u62165\u952e\u7ee7\u7eed", GameView.centerX, GameView.screenHeight - 40 - 1, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0x0B58AD);
            graphics.drawString("\u6309\u4e2d\u5fc3\u952e\u62165\u952e\u7ee7\u7eed", GameView.centerX, GameView.screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawLogo(Graphics graphics) {
        graphics.drawImage(logoImage, GameView.centerX + 12, -10, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Full-screen backdrop taken from the view's image 29 and drawn at the origin.
     */
    private static void drawBackground(Graphics graphics) {
        setFullClip(graphics);
        graphics.drawImage(GameView.getImage(29), 0, 0, 0);
    }

    /**
     * Paints menu scene 4, or the page part of an in-game overlay. The screen and backdrop are
     * cleared only when no overlay is shown, so over the game the tinted frame stays beneath. Each
     * state then draws its page and the confirm and back buttons it accepts.
     */
    private void drawMenu(Graphics graphics) {
        if (!overlayShown) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            drawBackground(graphics);
        }
        // States 0, 2, 3 and 4 are scrolling lists. They differ only in items and buttons: a null
        // button means that key has no action on the page.
        if (menuState == 0) {
            drawLogo(graphics);
            drawMenuScroll();
            drawMenuList(graphics, menuTop + slideY + 35, mainItems);
            drawButtons(graphics, menuBtnA, null);
            return;
        }
        if (menuState == 2) {
            drawLogo(graphics);
            drawMenuScroll();
            drawMenuList(graphics, menuTop + slideY + 35, soundItems);
            drawButtons(graphics, null, menuBtnB);
            return;
        }
        if (menuState == 3) {
            drawLogo(graphics);
            drawMenuScroll();
            drawMenuList(graphics, menuTop + slideY + 35, missionItems);
            drawButtons(graphics, menuBtnA, menuBtnB);
            return;
        }
        if (menuState == 4) {
            drawLogo(graphics);
            drawMenuScroll();
            drawMenuList(graphics, menuTop + slideY + 35, missionNames);
            drawButtons(graphics, menuBtnA, menuBtnB);
            return;
        }
        if (menuState == 5) {
            drawUpgradeScreen(graphics);
            if (upgradeSelected) {
                drawButtons(graphics, menuBtnA, menuBtnB);
                return;
            }
            drawButtons(graphics, null, menuBtnB);
            return;
        }
        if (menuState == 7) {
            drawAboutPage(graphics);
            drawButtons(graphics, null, menuBtnB);
            return;
        }
        if (menuState == 6) {
            drawTextPage(graphics);
            drawButtons(graphics, null, menuBtnB);
            return;
        }
        if (menuState == 8) {
            drawRestartPage(graphics);
            drawButtons(graphics, menuBtnA, menuBtnB);
            return;
        }
        if (menuState == 18) {
            drawExitDialog(graphics);
            return;
        }
        if (menuState == 19) {
            drawConfirmExit(graphics);
            return;
        }
        if (menuState == 16) {
            drawRecallPage();
            drawButtons(graphics, menuBtnA, menuBtnB);
            return;
        }
        if (menuState == 17) {
            drawResultPage(graphics);
            drawButtons(graphics, menuBtnA, menuBtnB);
            return;
        }
        if (menuState == 10) {
            drawMissionPage(graphics);
            drawButtons(graphics, menuBtnA, menuBtnB);
            return;
        }
        if (menuState == 11) {
            drawRecordPage();
            drawButtons(graphics, menuBtnA, menuBtnB);
            return;
        }
        if (menuState == 12) {
            drawTaskPage(graphics);
            drawButtons(graphics, menuBtnA, menuBtnB);
            return;
        }
        if (menuState == 13) {
            drawBox(graphics, boxX, boxY, boxW, boxH);
            drawTimers(graphics);
            drawButtons(graphics, null, menuBtnB);
            return;
        }
        if (menuState == 14) {
            drawTitleAnim(graphics);
            drawButtons(graphics, menuBtnA, menuBtnB);
            return;
        }
        if (menuState == 15) {
            drawTitleScreen(graphics);
            drawButtons(graphics, menuBtnA, menuBtnB);
        }
    }

    /**
     * Draws the current scene. Scenes 1 and 12 call loadLogoImages every frame, which loads only
     * images still missing. Loading scene 2 shows plain white when heading to splash scene 0 and
     * the progress bar otherwise.
     */
    public final void render() {
        switch (sceneId) {
            case 0:
                updateSplash();
                return;
            case 1:
                loadLogoImages();
                drawSoundPrompt();
                return;
            case 2:
                if (nextScene == 0) {
                    GameView.fillScreen(screenGraphics, 0xFFFFFF);
                    return;
                }
                drawLoadingBar();
                return;
            case 3:
                drawTutorialHint(screenGraphics);
                return;
            case 4:
                drawMenu(screenGraphics);
                return;
            case 7:
                drawGame(screenGraphics);
                return;
            case 12:
                loadLogoImages();
                drawLevelGrid(screenGraphics);
                break;
            default:
                break;
        }
    }

    /**
     * Paints one game frame bottom to top: water fill, tile map, ground blasts, sprites, clouds
     * and HUD. Next it counts enemies and draws offscreen arrows, runs the spawn rules, applies
     * level-scene-11 flash or blackout, the message panel, edge bars and transition, and finally
     * any overlay.
     */
    private void drawGame(Graphics graphics) {
        fillBackground(graphics);
        game.tileMap.paint(graphics);
        drawBlasts(graphics);
        game.drawSprites();
        drawClouds(graphics);
        drawHud(graphics);
        // scanSprites refreshes activeEnemies before runSpawnLogic reads it, so spawning uses this
        // frame's count.
        scanSprites();
        runSpawnLogic();
        if (levelSceneId == 11) {
            ImageUtil.resetClip(graphics);
            if (flashing) {
                drawFlash(graphics, bufferImage);
            } else if (blackout) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            }
        }
        if (messageShown) {
            // The HUD panels slide out first; the message panel is drawn only once hudSlide has
            // reached its target, and its text only once the panel itself has stopped sliding.
            if (hudSlide == hudSlideTarget) {
                drawMessagePanel(graphics);
            } else {
                updateHudSlide();
            }
            if (dialogSlide == dialogSlideTarget && dialogSlide != 0) {
                graphics.setFont(GameView.textFont);
                menu.defaultColor = 0xFFFFFF;
                menu.paintLines(graphics, msgX, msgY, msgScroll, msgScroll + msgHeight, false);
            }
        }
        drawEdgeTiles();
        if (transitionActive) {
            transitionActive = Transition.runTransition(graphics, transitionActive, transitionFadeOut, transitionType);
        }
        ImageUtil.resetClip(graphics);
        graphics.setColor(0);
        drawOverlay(graphics);
    }

    /**
     * Draws the in-game menu over the finished frame. It copies the tinted buffer image first.
     * waitItems means a page is shown, drawn by drawMenu; otherwise the current list is drawn with
     * buttons matching the pause list, page 11 or other lists.
     */
    private void drawOverlay(Graphics graphics) {
        setFullClip(graphics);
        if (!overlayShown) {
            return;
        }
        graphics.drawImage(bufferImage, 0, 0, 0);
        if (currentItems.equals(waitItems)) {
            drawMenu(graphics);
            return;
        }
        drawMenuScroll();
        drawMenuList(graphics, menuTop + slideY + 35, currentItems);
        if (menuState == 11) {
            drawButtons(graphics, menuBtnA, menuBtnB);
            return;
        }
        if (currentItems.equals(pauseItems)) {
            drawButtons(graphics, menuBtnA, menuBtnB);
            return;
        }
        drawButtons(graphics, null, menuBtnB);
    }

    /**
     * Starts a transition. A fade-out always uses type 0, and a fade-in keeps whatever type was
     * set last.
     */
    public static void startTransition(boolean fadeOut) {
        transitionActive = true;
        transitionFadeOut = fadeOut;
        if (transitionFadeOut) {
            transitionType = 0;
        }
    }

    /**
     * Starts a cinema from its first event and frame, with no key wait pending.
     */
    public static void startCinema() {
        cinemaTick = 0;
        inCinema = true;
        cinemaEventIndex = 0;
        waitingForKey = false;
        cinemaFrame = 0;
    }

    /**
     * Shows an in-game message. It stores the portrait id, resets scrolling, wraps the text to
     * wrapWidth - 10 and sets messageShown. drawHud and drawGame then slide the HUD away and bring
     * the panel in.
     */
    public final void showMessage(int messageType, String messageText) {
        messageId = messageType;
        textScroll = 0;
        msgScroll = 0;
        menu.reset();
        RichTextLayout.setFont(GameView.textFont);
        menu.setText(messageText);
        menu.wrapToWidth(wrapWidth - 10);
        messageShown = true;
    }

    /**
     * Dark blue fill covering anything the tile map leaves uncovered.
     */
    private static void fillBackground(Graphics graphics) {
        graphics.setColor(0x040074);
        graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    private static void setLevelScene(int sceneIndex) {
        levelSceneId = (byte) sceneIndex;
    }

    public static void setFullClip(Graphics graphics) {
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * Sets the view's pause prompt if it is not already set. update stops advancing the scene
     * while it is set.
     */
    private static void freezeInput() {
        if (GameView.showPausePrompt) {
            return;
        }
        GameView.showPausePrompt = true;
    }

    /**
     * Clears the pause prompt if set. enterScene calls this on every scene change.
     */
    private static void unfreezeInput() {
        if (!GameView.showPausePrompt) {
            return;
        }
        GameView.showPausePrompt = false;
    }

    private static void clearLoadingFlag() {
        if (!GameView.loadingFlag) {
            return;
        }
        GameView.loadingFlag = false;
    }

    /**
     * Advances one frame. The tick count always increases, but everything else stops while the
     * pause prompt is up. Music is checked, then the scene's own update runs, and the scene frame
     * counter advances.
     */
    public final void update() {
        tickCount++;
        if (GameView.showPausePrompt) {
            return;
        }
        updateMusic();
        switch (sceneId) {
            case 2:
                // For example, if the loader finishes when introTick is 40, the bar jumps 55, 70,
                // ... 115, 130 and the next frame enters the target. If introTick reaches 120
                // first, it waits there for introDone.
                if (introTick < 120) {
                    if (introDone) {
                        introTick += 15;
                    } else {
                        introTick++;
                    }
                    // introTick passes 2 once per loading pass, so the loader thread is started
                    // once. The player sprite is dropped first so nothing draws it while resources
                    // change.
                    if (introTick == 2) {
                        Sprite.player = null;
                        pauseThread(50);
                        // resources are loaded step by step on a worker thread
                        new Thread() {
                            // Loops until updateLoading sets introDone, sleeping 50 ms with a gc
                            // between steps. The check right after each step ends the loop without
                            // a final sleep.
                            public final void run() {
                                do {
                                    updateLoading();
                                    if (introDone) {
                                        break;
                                    }
                                    pauseThread(50);
                                } while (!introDone);
                            }
                        }.start();
                    }
                    break;
                }
                if (introDone && introTick >= 120) {
                    // introDone is cleared before entering, so the next loading pass starts fresh.
                    introDone = false;
                    introTick = 0;
                    enterScene(nextScene);
                }
                break;
            case 7:
                // Per-second timers run first, then sprites refresh unless the view is loading,
                // then the edge bars shrink. Cinema or message scripts advance only while one is
                // active.
                updateStage();
                if (!GameView.loadingFlag) {
                    game.refreshSprites();
                }
                updateEdgeSlide();
                if (!inCinema && !messageShown) {
                    break;
                }
                game.updateCinema();
                break;
            case 12:
                // One layoutRows row per update. With 36 rows the animation lasts 36 updates and
                // then hands over to scene 3.
                if (++layoutRow >= layoutRows.length) {
                    layoutRow = 0;
                    setScene(3);
                }
                break;
            default:
                break;
        }
        frameCounter++;
    }

    /**
     * Draws the bottom bar image at the left edge and a transformed copy at the right edge. It
     * returns the left x, the right copy's x and the bar's top y for drawButtons.
     */
    private int[] drawBottomBar(Graphics graphics) {
        setFullClip(graphics);
        int barY = GameView.screenHeight - menuBarImage.getHeight();
        int barWidth = menuBarImage.getWidth();
        int barHeight = menuBarImage.getHeight();
        graphics.drawImage(menuBarImage, 0, barY, Graphics.TOP | Graphics.LEFT);
        GameView.drawTransformed(GameView.screenWidth - barWidth, barY, barWidth, barHeight, 0, 0, menuBarImage, graphics, 1);
        return new int[]{0, GameView.screenWidth - barWidth, barY};
    }

    /**
     * Draws the confirm and back buttons on the bottom bar when input is enabled. The arguments
     * only switch each side on or off; the images drawn are always menuBtnA on the left and
     * menuBtnB on the right.
     */
    private void drawButtons(Graphics graphics, Image leftButton, Image rightButton) {
        if (!GameView.inputEnabled) {
            return;
        }
        int[] barInfo;
        int leftButtonX = (barInfo = drawBottomBar(graphics))[0] + 4;
        int rightButtonX = barInfo[1] + 8;
        int buttonY = barInfo[2] + 17;
        setFullClip(graphics);
        if (leftButton != null) {
            graphics.drawImage(menuBtnA, leftButtonX, buttonY, Graphics.TOP | Graphics.LEFT);
        }
        if (rightButton != null) {
            graphics.drawImage(menuBtnB, rightButtonX, buttonY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Waits for the player to resolve a pending level reload. Key 2 only clears input and leaves
     * confirmPending set. Key 1 clears the loading flag, ends the confirmation and reloads the
     * current level scene through changeLevel.
     */
    private void handleConfirm() {
        if (GameView.isJustPressed(2)) {
            GameView.resetInput();
        }
        if (GameView.isJustPressed(1)) {
            GameView.resetInput();
            clearLoadingFlag();
            confirmPending = false;
            changeLevel(levelSceneId);
        }
    }

    /**
     * Takes the tile size from the horizontal bar. With the 100×20 bar built in loadMenuAssets
     * this is 100 by 20. Setting edgeSlide to 0 keeps the bars hidden until computeEdgeLayout
     * runs.
     */
    private static void initEdgeTiles() {
        edgeSlide = 0;
        edgeTileW = edgeBarH.getWidth();
        edgeTileH = edgeBarH.getHeight();
    }

    public static void computeEdgeLayout() {
        edgeOffset = edgeSlide = GameView.screenWidth / 12;
        edgeOffset = edgeSlide = edgeTileH >> 1;
        // Adds one tile when the screen size is not an exact multiple of the tile width. For
        // example 240 / 100 gives 2 columns plus 1, so 3. Rows use the tile width as their step
        // too, matching drawEdgeTiles.
        int extraCol = GameView.screenWidth % edgeTileW == 0 ? 0 : 1;
        int extraRow = GameView.screenHeight % edgeTileW == 0 ? 0 : 1;
        edgeCols = GameView.screenWidth / edgeTileW + extraCol;
        edgeRows = GameView.screenHeight / edgeTileW + extraRow;
    }

    /**
     * Draws the edge bars while edgeSlide is positive: horizontal bars along top and bottom,
     * vertical bars down the left and right edges. As edgeSlide counts down, the bars move outward
     * off the screen.
     */
    private static void drawEdgeTiles() {
        if (edgeSlide > 0) {
            int xPos = 0;
            for (int h = 0; h < edgeCols; h++) {
                screenGraphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                // The top offset is (edgeSlide - edgeOffset) << 1, because the shift binds looser
                // than the minus. With edgeOffset 10 the bar starts at y 0 and is at -10 after
                // five updates, while the bottom bar moves from screenHeight - 20 to screenHeight
                // - 10.
                GameView.drawImageAt(edgeBarH, xPos, edgeSlide - edgeOffset << 1, Graphics.TOP | Graphics.LEFT, screenGraphics);
                GameView.drawTransformed(xPos, GameView.screenHeight - (edgeSlide << 1), edgeTileW, edgeTileH, 0, 0, edgeBarH, screenGraphics, 2);
                xPos += edgeTileW;
            }
            int yPos = 0;
            for (int v = 0; v < edgeRows; v++) {
                screenGraphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                GameView.drawImageAt(edgeBarV, edgeSlide - edgeOffset << 1, yPos, Graphics.TOP | Graphics.LEFT, screenGraphics);
                GameView.drawTransformed(GameView.screenWidth - (edgeSlide << 1), yPos, edgeTileH, edgeTileW, 0, 0, edgeBarV, screenGraphics, 1);
                yPos += edgeTileW;
            }
        }
    }

    private static void updateEdgeSlide() {
        if (edgeSlide > 0) {
            edgeSlide--;
        }
    }

    /**
     * Requests a garbage collection, then sleeps. An interrupted sleep is logged and otherwise
     * ignored. The loader, releaseScene and loading steps use it.
     */
    public static void pauseThread(int ms) {
        System.gc();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            GameView.logMessage("releasePage  sleep error");
            ex.printStackTrace();
        }
    }

    public static void stopMusic() {
        if (midiPlayer != null) {
            midiPlayer.stopCurrent();
        }
    }

    /**
     * Starts a track when sound is on and the player exists, stopping the current one first.
     * Tracks 0, 1 and 3 loop (count -1); 2 falls through to 4's case and both play once.
     */
    private static void playSceneMusic(int musicIndex) {
        if (!soundEnabled) {
            return;
        }
        if (midiPlayer == null) {
            return;
        }
        midiPlayer.stopCurrent();
        switch (musicIndex) {
            case 0:
            case 1:
            case 3:
                midiPlayer.play(musicIndex, -1);
                return;
            case 2:
                System.out.println("111111111111111111");
            case 4:
                midiPlayer.play(musicIndex, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps music matching the scene on each unpaused update. Scenes below 3 are left alone. Menu
     * and hint scenes use track 0, and the game uses track 1 unless the overlay shows state 14 or
     * 15. A track restarts only if the player is not in STARTED; with sound off a playing track is
     * stopped.
     */
    private static void updateMusic() {
        if (soundEnabled) {
            if (sceneId < 3) {
                return;
            }
            int musicIndex = -1;
            if (sceneId == 4) {
                musicIndex = 0;
            } else if (sceneId == 3) {
                musicIndex = 0;
            } else if (sceneId == 7) {
                // Reads as (not 15 and not 14) or no overlay. So on the shown stage-end pages,
                // where setMenuState already started track 2, nothing is restarted after it
                // finishes.
                if (menuState != 15 && menuState != 14 || !overlayShown) {
                    musicIndex = 1;
                } else {
                    musicIndex = -1;
                }
            }
            if (musicIndex != -1 && midiPlayer != null && midiPlayer.getState() != Player.STARTED) {
                System.out.println(midiPlayer.getState());
                playSceneMusic(musicIndex);
            }
            return;
        }
        if (midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
            stopMusic();
        }
    }

    private void createMusicPlayer() {
        midiPlayer = new SoundPlayer(musicFiles, musicParams, musicFlags, false);
    }

    /**
     * Opens or creates the record store and, when it holds fewer than 13 records, appends 13 empty
     * ones. saveRecord can then use setRecord on record 1, which needs the record to exist. Errors
     * are logged.
     */
    private static synchronized void initRecordStore() {
        try {
            RecordStore recordStore;
            int recordCount;
            if ((recordCount = (recordStore = RecordStore.openRecordStore("ProhibitedArea", true)).getNumRecords()) == 0
                    || recordCount < 13) {
                for (int i = 0; i < 13; i++) {
                    recordStore.addRecord(null, 0, 0);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception initException) {
            GameView.logMessage("initRecord() error");
            initException.printStackTrace();
        }
    }

    /**
     * Starts a new save: no money, only the first mission unlocked, mission 0 and all five parts
     * at level 0.
     */
    private void resetRecordData() {
        money = 0;
        unlockedIndex = 0;
        currentLevel = 0;
        upgradeLevels = new int[5];
    }

    /**
     * Writes progress to record 1 as gameStarted, five upgrade ints, money and unlockedIndex.
     * loadRecord must read in exactly this order. On failure it logs and tries to close the store.
     */
    private synchronized void saveRecord() {
        if (noRecordStore) {
            return;
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("ProhibitedArea", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteStream);
            dataOut.writeBoolean(gameStarted);
            for (int i = 0; i < upgradeLevels.length; i++) {
                dataOut.writeInt(upgradeLevels[i]);
            }
            dataOut.writeInt(money);
            dataOut.writeInt(unlockedIndex);
            byte[] recordBytes = byteStream.toByteArray();
            recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
            recordStore.closeRecordStore();
            dataOut.flush();
            dataOut.close();
            byteStream.close();
        } catch (Exception saveException) {
            GameView.logMessage(new StringBuffer().append("writeRecord has error:").append(saveException).toString());
            saveException.printStackTrace();
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception closeException) { }
        }
    }

    /**
     * Reads record 1 back in the order saveRecord wrote it, but only when hasRecord reports data.
     * Fields read before a failure keep their new values. The result is false on every path, and
     * updateLoading ignores it.
     */
    private synchronized boolean loadRecord() {
        if (noRecordStore) {
            return false;
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ProhibitedArea", false);
            if (hasRecord(1)) {
                byte[] recordBytes = recordStore.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(recordBytes);
                DataInputStream dataIn = new DataInputStream(byteStream);
                gameStarted = dataIn.readBoolean();
                for (int i = 0; i < upgradeLevels.length; i++) {
                    upgradeLevels[i] = dataIn.readInt();
                }
                money = dataIn.readInt();
                unlockedIndex = dataIn.readInt();
                dataIn.close();
                byteStream.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception loadException) {
            System.out.println(new StringBuffer().append("loadRecord has error:").append(loadException).toString());
        }
        return false;
    }

    /**
     * Reports whether a record has data. The empty records from initRecordStore have size 0, and
     * any exception, such as a missing store or id, also yields false.
     */
    private static synchronized boolean hasRecord(int recordIndex) {
        boolean hasRecord = false;
        try {
            RecordStore recordStore;
            hasRecord = (recordStore = RecordStore.openRecordStore("ProhibitedArea", false)).getRecordSize(recordIndex) != 0;
            recordStore.closeRecordStore();
        } catch (Exception checkException) {
        }
        return hasRecord;
    }

    /**
     * Loads each menu image only if it is not yet loaded. None of the release methods here null
     * these fields, so they stay loaded during play, where drawOverlay and the message panel still
     * need them.
     */
    private void loadMenuImages() {
        if (menuBtnA == null) {
            menuBtnA = GameView.loadImage("/menu_02.png");
            menuBtnB = GameView.loadImage("/menu_03.png");
        }
        if (menuBarImage == null) {
            menuBarImage = GameView.loadImage("/menu_05.png");
        }
        if (menuRowImage == null) {
            menuRowImage = GameView.loadImage("/menu_04.png");
        }
        if (menuBoxImage == null) {
            menuBoxImage = GameView.loadImage("/menu_44.png");
        }
        if (menuPanelTop == null) {
            menuPanelTop = GameView.loadImage("/menu_12.png");
        }
        if (menuPanelBody == null) {
            menuPanelBody = GameView.loadImage("/menu_13.png");
        }
        if (menuBackground == null) {
            menuBackground = GameView.loadImage("/menu_01.png");
        }
        if (menuBgImage == null) {
            menuBgImage = GameView.loadImage("/menu_11.png");
        }
        if (menuBtnImage == null) {
            menuBtnImage = GameView.loadImage("/menu_14.png");
        }
        if (menuCornerImage == null) {
            menuCornerImage = GameView.loadImage("/menu_17.png");
        }
        if (numberImage1 == null) {
            numberImage1 = GameView.loadImage("/number_01.png");
        }
        if (numberImage2 == null) {
            numberImage2 = GameView.loadImage("/number_02.png");
        }
        if (menuStripeImage == null) {
            menuStripeImage = GameView.loadImage("/menu_06.png");
        }
        if (menuScrollImage == null) {
            menuScrollImage = GameView.loadImage("/menu_43.png");
        }
    }

    /**
     * Loads the menu overlay images. Single images are guarded against reloading. The level icons
     * and the 11 normal and 11 highlighted item images are rebuilt on every call, and their
     * indexes match menuItemIndex.
     */
    private void loadOverlayImages() {
        if (exitImage == null) {
            exitImage = GameView.loadImage("/exit.png");
        }
        if (menuBtnAltImage == null) {
            menuBtnAltImage = GameView.loadImage("/menu_14a.png");
        }
        if (menuDialogBtn == null) {
            menuDialogBtn = GameView.loadImage("/menu_15.png");
        }
        if (menuDialogImage == null) {
            menuDialogImage = GameView.loadImage("/menu_16.png");
        }
        if (logoImage == null) {
            logoImage = GameView.loadImage("/logo.png");
        }
        levelIcons = new Image[3];
        for (int i = 0; i < levelIcons.length; i++) {
            levelIcons[i] = GameView.loadImage(new StringBuffer().append("/level").append(i).append(".png").toString());
        }
        menuItemImages = new Image[11];
        for (int i = 0; i < menuItemImages.length; i++) {
            menuItemImages[i] = GameView.loadImage(new StringBuffer().append("/menu_item").append(i).append(".png").toString());
        }
        menuShowImages = new Image[11];
        for (int i = 0; i < menuShowImages.length; i++) {
            menuShowImages[i] = GameView.loadImage(new StringBuffer().append("/menu_show").append(i).append(".png").toString());
        }
    }

    /**
     * Drops menu-only images before a stage loads. Once menuItemImages is null, menuItemIndex
     * returns -1 and in-game lists fall back to text. slideX is reset to 0 as well.
     */
    private void releaseOverlayImages() {
        exitImage = null;
        slideX = 0;
        menuBtnAltImage = null;
        menuDialogBtn = null;
        menuDialogImage = null;
        logoImage = null;
        if (levelIcons != null) {
            for (int i = 0; i < levelIcons.length; i++) {
                levelIcons[i] = null;
            }
            levelIcons = null;
        }
        if (menuItemImages != null) {
            for (int i = 0; i < menuItemImages.length; i++) {
                menuItemImages[i] = null;
            }
            menuItemImages = null;
        }
        if (menuShowImages != null) {
            for (int i = 0; i < menuShowImages.length; i++) {
                menuShowImages[i] = null;
            }
            menuShowImages = null;
        }
        System.gc();
    }

    /**
     * Loads any logo still missing. An IOException stops the loop, and the remaining images are
     * tried again on the next call, since render calls this every frame in scenes 1 and 12.
     */
    private void loadLogoImages() {
        try {
            for (int i = 0; i < logoImages.length; i++) {
                if (logoImages[i] == null) {
                    logoImages[i] = Image.createImage(logoPaths[i]);
                }
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    /**
     * Loads in-game art. HUD and single images reload on each stage entry, arrays only when null.
     * It then builds a screen-sized buffer filled with the new Graphics' default black and tints
     * it. It needs real screen dimensions.
     */
    private void loadGameImages() {
        hudBottom = GameView.loadImage("/ui_ingame_03.png");
        hudMissileIcon = GameView.loadImage("/ui_ingame_08.png");
        hudBombIcon = GameView.loadImage("/ui_ingame_01.png");
        hudLeft = GameView.loadImage("/ui_ingame_06.png");
        hudRight = GameView.loadImage("/ui_ingame_07.png");
        hudHpBar = GameView.loadImage("/ui_ingame_hp.png");
        hudPwBar = GameView.loadImage("/ui_ingame_pw.png");
        hudPanel = GameView.loadImage("/ui_ingame_02.png");
        hudPanel = GameView.loadImage("/ui_ingame_02.png");
        hudBottomL = GameView.loadImage("/ui_ingame_04.png");
        hudBottomR = GameView.loadImage("/ui_ingame_05.png");
        shootingImage = GameView.loadImage("/shooting.png");
        pitImage = GameView.loadImage("/pit.png");
        if (arrowImages == null) {
            arrowImages = new Image[4];
            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = GameView.loadImage(new StringBuffer().append("/arrow_").append(i).append(".png").toString());
            }
        }
        if (shadowImages == null) {
            shadowImages = new Image[8];
            for (int i = 0; i < shadowImages.length; i++) {
                shadowImages[i] = GameView.loadImage(new StringBuffer().append("/shadow").append(i).append(".png").toString());
            }
        }
        if (cloudImages == null) {
            cloudImages = new Image[4];
            for (int i = 0; i < cloudImages.length; i++) {
                cloudImages[i] = GameView.loadImage(new StringBuffer().append("/cloud_0").append(i + 1).append(".png").toString());
            }
        }
        if (headImages == null) {
            headImages = new Image[2];
            for (int i = 0; i < headImages.length; i++) {
                headImages[i] = GameView.loadImage(new StringBuffer().append("/headimage_0").append(i + 1).append(".png").toString());
            }
        }
        if (seaHitImages == null) {
            seaHitImages = new Image[5];
            for (int i = 0; i < seaHitImages.length; i++) {
                seaHitImages[i] = GameView.loadImage(new StringBuffer().append("/bombhitsea_").append(i + 1).append(".png").toString());
            }
        }
        if (seaBlowImages == null) {
            seaBlowImages = new Image[8];
            for (int i = 0; i < seaBlowImages.length; i++) {
                seaBlowImages[i] = GameView.loadImage(new StringBuffer().append("/bomoblowup_").append(i + 1).append(".png").toString());
            }
        }
        if (airFireImages == null) {
            airFireImages = new Image[8];
            for (int i = 0; i < airFireImages.length; i++) {
                airFireImages[i] = GameView.loadImage(new StringBuffer().append("/airfire_").append(i + 1).append(".png").toString());
            }
        }
        if (airBlowImages == null) {
            airBlowImages = new Image[6];
            for (int i = 0; i < airBlowImages.length; i++) {
                airBlowImages[i] = GameView.loadImage(new StringBuffer().append("/airblowup_").append(i + 1).append(".png").toString());
            }
        }
        if (groundSmokeImages == null) {
            groundSmokeImages = new Image[4];
            for (int i = 0; i < groundSmokeImages.length; i++) {
                groundSmokeImages[i] = GameView.loadImage(new StringBuffer().append("/groundsmoke_").append(i + 1).append(".png").toString());
            }
        }
        bufferImage = Image.createImage(GameView.screenWidth, GameView.screenHeight);
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
        bufferImage = ImageUtil.tintImage(bufferImage);
    }

    /**
     * Drops all in-game art and the overlay buffer before the menu loads, including the logo
     * images through releaseLogoImages, and then requests a garbage collection.
     */
    private void releaseGameImages() {
        releaseLogoImages();
        hudBottom = null;
        hudMissileIcon = null;
        hudBombIcon = null;
        hudLeft = null;
        hudRight = null;
        hudHpBar = null;
        hudPwBar = null;
        hudBottomL = null;
        hudBottomR = null;
        pitImage = null;
        shootingImage = null;
        if (arrowImages != null) {
            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = null;
            }
            arrowImages = null;
        }
        if (shadowImages != null) {
            for (int i = 0; i < shadowImages.length; i++) {
                shadowImages[i] = null;
            }
            shadowImages = null;
        }
        if (cloudImages != null) {
            for (int i = 0; i < cloudImages.length; i++) {
                cloudImages[i] = null;
            }
            cloudImages = null;
        }
        if (headImages != null) {
            for (int i = 0; i < headImages.length; i++) {
                headImages[i] = null;
            }
            headImages = null;
        }
        if (seaHitImages != null) {
            for (int i = 0; i < seaHitImages.length; i++) {
                seaHitImages[i] = null;
            }
            seaHitImages = null;
        }
        if (seaBlowImages != null) {
            for (int i = 0; i < seaBlowImages.length; i++) {
                seaBlowImages[i] = null;
            }
            seaBlowImages = null;
        }
        if (airFireImages != null) {
            for (int i = 0; i < airFireImages.length; i++) {
                airFireImages[i] = null;
            }
            airFireImages = null;
        }
        if (airBlowImages != null) {
            for (int i = 0; i < airBlowImages.length; i++) {
                airBlowImages[i] = null;
            }
            airBlowImages = null;
        }
        if (groundSmokeImages != null) {
            for (int i = 0; i < groundSmokeImages.length; i++) {
                groundSmokeImages[i] = null;
            }
            groundSmokeImages = null;
        }
        bufferImage = null;
        System.gc();
    }

    /**
     * Drops the logo images, their paths and the exit image. Because it nulls logoImages, the
     * guard makes any later call do nothing.
     */
    private void releaseLogoImages() {
        try {
            if (logoImages != null) {
                for (int i = 0; i < logoImages.length; i++) {
                    logoImages[i] = null;
                }
                logoImages = null;
                for (int i = 0; i < logoPaths.length; i++) {
                    logoPaths[i] = null;
                }
                exitImage = null;
                System.gc();
            }
        } catch (Exception releaseException) {
            releaseException.printStackTrace();
        }
    }

    /**
     * Returns the first effect slot whose active flag is 0, or -1 when all twenty are busy, in
     * which case addEffect drops the effect.
     */
    private int findFreeEffect() {
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Zeroes every field, so a reused slot never inherits a start delay or frame from an old
     * effect.
     */
    private void clearEffect(int effectIndex) {
        for (int i = 0; i < effectSlots[effectIndex].length; i++) {
            effectSlots[effectIndex][i] = 0;
        }
    }

    private void clearAllEffects() {
        for (int i = 0; i < effectSlots.length; i++) {
            clearEffect(i);
        }
    }

    /**
     * Starts an animated effect in a free slot at a world position. It plays frameDelay ticks per
     * frame for cycleCount passes over its image array, on the given layer. Ground effects wait 3
     * draws before appearing. Nothing happens when all slots are full.
     */
    public final void addEffect(int type, int effectX, int effectY, int frameDelay, int cycleCount, int anchor, int layer) {
        int slotIndex;
        if ((slotIndex = findFreeEffect()) == -1) {
            return;
        }
        effectSlots[slotIndex][0] = 1;
        effectSlots[slotIndex][1] = type;
        effectSlots[slotIndex][2] = effectX;
        effectSlots[slotIndex][3] = effectY;
        effectSlots[slotIndex][4] = 0;
        effectSlots[slotIndex][5] = frameDelay;
        effectSlots[slotIndex][6] = cycleCount;
        effectSlots[slotIndex][7] = anchor;
        if (type == typeGround) {
            effectSlots[slotIndex][8] = 3;
        }
        effectSlots[slotIndex][9] = layer;
    }

    /**
     * Picks the frame array for the slot's type, or null for an inactive slot or an unknown type.
     */
    private Image[] getEffectImages(int effectIndex) {
        if (effectSlots[effectIndex][0] == 0) {
            return null;
        }
        int effectType;
        if ((effectType = effectSlots[effectIndex][1]) == typeSeaBlow) {
            return seaBlowImages;
        }
        if (effectType == typeAirFire) {
            return airFireImages;
        }
        if (effectType == typeAirBlow) {
            return airBlowImages;
        }
        if (effectType == typeGround) {
            return groundSmokeImages;
        }
        return null;
    }

    /**
     * Draws one frame of an effect and advances it. Pending start delay is used up first, one draw
     * at a time. The frame steps on ticks divisible by frameDelay, which must be at least 1 or the
     * modulo throws. After the last frame a cycle is used and the slot is freed at zero.
     */
    private void drawEffect(Graphics graphics, int effectIndex) {
        if (effectSlots[effectIndex][0] == 0) {
            return;
        }
        if (effectSlots[effectIndex][8] > 0) {
            effectSlots[effectIndex][8]--;
            return;
        }
        Image[] effectImages;
        if ((effectImages = getEffectImages(effectIndex)) == null) {
            return;
        }
        // Stored positions are in world pixels; subtracting the view origin gives screen pixels.
        int screenX = effectSlots[effectIndex][2] - TileMap.viewX;
        int screenY = effectSlots[effectIndex][3] - TileMap.viewY;
        int currentFrame = effectSlots[effectIndex][4];
        int frameDelay = effectSlots[effectIndex][5];
        int anchorFlags = effectSlots[effectIndex][7];
        if (effectImages == null) {
            System.out.println("img eror");
        }
        if (effectImages[currentFrame] == null) {
            System.out.println("pic error");
        }
        graphics.drawImage(effectImages[currentFrame], screenX, screenY, anchorFlags);
        if (tickCount % frameDelay == 0) {
            effectSlots[effectIndex][4]++;
        }
        // For example cycleCount 2 on the 8-frame seaBlow array shows 16 frames before the slot is
        // cleared.
        if (effectSlots[effectIndex][4] >= effectImages.length) {
            effectSlots[effectIndex][6]--;
            if (effectSlots[effectIndex][6] <= 0) {
                clearEffect(effectIndex);
                return;
            }
            effectSlots[effectIndex][4] = 0;
        }
    }

    /**
     * Draws active effects whose layer is layerFront, with a full clip first.
     */
    public final void drawFrontEffects(Graphics graphics) {
        setFullClip(graphics);
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i][0] == 1 && effectSlots[i][9] == layerFront) {
                drawEffect(graphics, i);
            }
        }
    }

    /**
     * Draws active effects whose layer is layerBack, with a full clip first.
     */
    public final void drawBackEffects(Graphics graphics) {
        setFullClip(graphics);
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i][0] == 1 && effectSlots[i][9] == layerBack) {
                System.out.println(new StringBuffer().append("this is i Eorror ===============").append(i).toString());
                drawEffect(graphics, i);
            }
        }
    }

    /**
     * Returns the first free blast slot, or -1 when all twenty are used.
     */
    private int findFreeBlast() {
        for (int i = 0; i < blastSlots.length; i++) {
            if (blastSlots[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    private void clearBlast(int blastIndex) {
        for (int i = 0; i < blastSlots[blastIndex].length; i++) {
            blastSlots[blastIndex][i] = 0;
        }
    }

    /**
     * Adds a ground mark centred on a world point. It is offset by half the pit image height and
     * lasts 120 draws, or 20 for sea blasts. A full table drops it, and pitImage must be loaded.
     */
    public final void addBlast(int blastType, int blastX, int blastY) {
        int slotIndex;
        if ((slotIndex = findFreeBlast()) == -1) {
            return;
        }
        blastSlots[slotIndex][0] = 1;
        blastSlots[slotIndex][1] = blastType;
        int blastOffset = pitImage.getHeight() / 2;
        // For example with a 40×20 pit sheet, a blast at (100, 100) is stored at (90, 90).
        blastSlots[slotIndex][2] = blastX - blastOffset;
        blastSlots[slotIndex][3] = blastY - blastOffset;
        if (blastType != typeBlastSea) {
            blastSlots[slotIndex][4] = 120;
        } else {
            blastSlots[slotIndex][4] = 20;
        }
        blastSlots[slotIndex][5] = 0;
    }

    /**
     * Draws a blast and counts down its life. Pit blasts clip to one half-width cell of pitImage
     * and shift the sheet left by type × cell width, so type 1 shows the second cell. Sea blasts
     * cycle seaHitImages, stepping every third tick.
     */
    private void drawBlast(Graphics graphics, int blastIndex) {
        if (blastSlots[blastIndex][0] == 0) {
            return;
        }
        int blastSize = pitImage.getWidth() / 2;
        int blastType = blastSlots[blastIndex][1];
        int screenX = blastSlots[blastIndex][2] - TileMap.viewX;
        int screenY = blastSlots[blastIndex][3] - TileMap.viewY;
        graphics.setClip(screenX, screenY, blastSize, blastSize);
        if (blastType != typeBlastSea) {
            graphics.drawImage(pitImage, screenX - (blastType * blastSize), screenY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(seaHitImages[blastSlots[blastIndex][5] % seaHitImages.length], screenX, screenY, Graphics.TOP | Graphics.LEFT);
            if (tickCount % 3 == 0) {
                blastSlots[blastIndex][5]++;
            }
        }
        // Life is counted in draws, not ticks, and the slot clears on the draw that brings it to
        // 0.
        if (blastSlots[blastIndex][4] > 0 && --blastSlots[blastIndex][4] == 0) {
            clearBlast(blastIndex);
        }
    }

    /**
     * Draws every slot; inactive ones return at once.
     */
    private void drawBlasts(Graphics graphics) {
        setFullClip(graphics);
        for (int i = 0; i < blastSlots.length; i++) {
            drawBlast(graphics, i);
        }
    }

    /**
     * Places the menu list: menuTop from computeMenuTop, with slideX and slideY set so the
     * background and list start off-screen and drawMenuScroll eases them in. It needs
     * menuBackground loaded.
     */
    private void computeMenuLayout() {
        System.out.println("this is MenuData");
        menuTop = computeMenuTop();
        slideX = menuWidthHelper();
        int barHeight = 30;
        if (menuBarImage != null) {
            barHeight = menuBarImage.getHeight();
        }
        // For example a 320-pixel screen, menuTop 80, a 100-pixel background and a 30-pixel bar
        // give slideY 110.
        slideY = GameView.screenHeight - menuTop - menuBackground.getHeight() - barHeight;
    }

    /**
     * Sets up menu data after the menu images load: message wrap width, list layout, the panel
     * rectangle, the per-mission tables, texts and prompts. For example a 240×320 screen gives
     * panelW 180, panelH 160, panelX 30 and panelY 80.
     */
    private void initMenuData() {
        wrapWidth = GameView.screenWidth - 10;
        computeMenuLayout();
        panelW = (GameView.screenWidth * 3) / 4;
        panelH = GameView.screenHeight * 1 / 2;
        panelX = (GameView.screenWidth - panelW) / 2;
        panelY = (GameView.screenHeight - panelH) / 2;
        // The per-mission tables each have 12 entries, indexed by currentLevel 0 to 11.
        if (missionSceneIds == null) {
            missionSceneIds = new byte[]{12, 0, 4, 1, 9, 5, 6, 7, 2, 3, 10, 8};
        }
        if (briefingCinemaIds == null) {
            briefingCinemaIds = new byte[]{13, 4, 5, 6, 7, 8, 9, 10, 3, 11, 12, 14};
        }
        if (scoreTable == null) {
            scoreTable = new int[]{150, 180, 200, 220, 250, 280, 300, 350, 400, 450, 500, 600};
        }
        if (aboutText == null) {
            aboutText = "\u6e38\u620f\u5173\u4e8e|\u7981\u98de\u533a|\u7248\u672cv1.0|\u5185\u5bb9\u63d0\u4f9b\u5546:|\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4|\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000|\u5ba2\u670d\u90ae\u7bb1\uff1a|support@studio.example";
        }
        if (introText == null) {
            introText = "\u6e38\u620f\u4ecb\u7ecd|\u7ff1\u7fd4\u4e8e\u84dd\u5929\u4e4b\u4e0a\uff0c\u5de1\u822a\u4e8e\u767d\u4e91\u4e4b\u95f4\uff0c\u738b\u724c\u98de\u884c\u4e2d\u961f\u7684\u738b\u724c\u98de\u884c\u5458\u9a7e\u9a76\u5148\u8fdb\u6218\u673a\u5a01\u9707\u654c\u65b9\u9886\u7a7a\uff0c\u7a7a\u6218\u683c\u6597\u3001\u673a\u52a8\u5de1\u822a\u3001\u7cbe\u786e\u8f70\u70b8\uff0c\u5916\u79d1\u624b\u672f\u5f0f\u7684\u6253\u51fb\u6210\u679c\u6210\u4e86\u654c\u65b9\u7684\u98de\u884c\u5458\u5fc3\u4e2d\u6325\u4e4b\u4e0d\u53bb\u7684\u68a6\u9b47\uff0c\u654c\u65b9\u98de\u884c\u5458\u4e4b\u95f4\u6d41\u4f20\u7740\u4e00\u53e5\u8bdd\uff0c\u6709\u4f60\u5728\u7684\u5730\u65b9\uff0c\u90a3\u91cc\u5c31\u662f\u4ed6\u4eec\u7684\u7981\u98de\u533a\uff01|\u6e38\u620f\u64cd\u4f5c|\u4e0a\u65b9\u5411\u952e/2\uff1a\u52a0\u901f|\u4e0b\u65b9\u5411\u952e/8\uff1a\u51cf\u901f|\u5de6\u65b9\u5411\u952e/4\uff1a\u5de6\u65cb|\u53f3\u65b9\u5411\u952e/6\uff1a\u53f3\u65cb| |\u4e2d\u5fc3\u952e/5\uff1a\u673a\u67aa|7\uff1a\u53d1\u5c04\u5bfc\u5f39|9\uff1a\u6295\u63b7\u70b8\u5f39|*\uff1a\u4fa7\u6eda\u7ffb|#\uff1a\u540e\u7a7a\u7ffb|\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u6682\u505c\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u4efb\u52a1\u8bf4\u660e\u3001\u5e2e\u52a9\u4fe1\u606f\u4ee5\u53ca\u5bfc\u5f39\u3001\u70b8\u5f39\u51b7\u5374\u65f6\u95f4\u5012\u8ba1\u65f6| |\u64cd\u4f5c\u63d0\u793a|\u5236\u5bfc\u98de\u5f39\u6709\u643a\u5e26\uff0c\u4f7f\u7528\u5b8c\u4e4b\u540e\u9700\u8981\u65f6\u95f4\u91cd\u65b0\u88c5\u8f7d\u3002\u70b8\u5f39\u6ca1\u6709\u6570\u91cf\u4e0a\u9650\uff0c\u4f46\u9700\u8981\u91cd\u65b0\u88c5\u8f7d\u3002\u673a\u67aa\u5f39\u836f\u65e0\u9650\u3002\u5728\u6e38\u620f\u4e2d\u6389\u843d\u7684\u80fd\u91cf\u7ba1\u4f1a\u56de\u590d\u90e8\u5206\u8840\u91cf\u3002| |\u673a\u4f53\u5347\u7ea7|\u52a1\u4e2d\u53ef\u4ee5\u6709\u51e0\u7387\u4ece\u654c\u653e\u76ee\u6807\u8eab\u4e0a\u5f97\u5230\u80fd\u91cf\u7ba1\uff0c\u53ef\u5728\u975e\u6e38\u620f\u72b6\u6001\u4e0b\u5bf9\u673a\u4f53\u8fdb\u884c\u5347\u7ea7\uff0c\u53ef\u5347\u7ea7\u7684\u9009\u9879\u6709\u673a\u8eab\u3001\u5f39\u836f\u8231\u3001\u5bfc\u5f39\u3001\u70b8\u5f39\u548c\u673a\u67aa\u4e94\u4e2a\u65b9\u9762\uff0c\u9664\u4e86\u6389\u843d\u5916\uff0c\u6bcf\u5173\u4efb\u52a1\u4e5f\u53ef\u83b7\u5f97\u76f8\u5e94\u7684\u80fd\u91cf\u7ba1\u5956\u52b1\uff0c\u5956\u52b1\u80fd\u91cf\u7ba1\u6570\u91cf\u4f1a\u5f88\u636e\u51fb\u843d\u76ee\u6807\u4e0d\u540c\u800c\u4e0d\u540c\u3002";
        }
        if (weaponLabels == null) {
            weaponLabels = new String[]{"\u673a\u8eab", "\u673a\u67aa", "\u5bfc\u5f39", "\u70b8\u5f39", "\u5f39\u4ed3"};
        }
        deleteArchivePrompt = "\u786e\u5b9a\u5220\u9664\u5b58\u6863\u5e76\u5f00\u59cb\u65b0\u6e38\u620f\uff1f";
        exitGamePrompt = "\u786e\u5b9a\u9000\u51fa\u6e38\u620f?";
        restartPrompt = "\u786e\u5b9a\u91cd\u65b0\u5f00\u59cb\uff1f";
        returnPrompt = "\u786e\u5b9a\u8fd4\u56de\u76ee\u5f55\uff1f";
        bombFillLabel = "\u540e\u586b\u5145\u70b8\u5f39";
        missileFillLabel = "\u540e\u586b\u5145\u5bfc\u5f39";
        colorTagOpen = "<c 0x2FA3D2>";
        colorTagHighlight = "<c 0x13F6ED>";
        colorTagClose = "</c>";
        moreGamesText = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728\u6e38\u620f\u9891\u9053wap.games.example";
        exitPrompt = "\u662f\u5426\u9000\u51fa\u6e38\u620f\uff0c\u8bbf\u95ee\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u9891\u9053\uff1f";
        if (unlockAll) {
            Sprite.reloadTime = 2;
        }
    }

    /**
     * Computes the list top from the logo height (138 if no logo), minus 30 when drawn over the
     * game, minus 58. For example a 138-pixel logo gives 80, or 50 with an overlay.
     */
    private int computeMenuTop() {
        int menuTop = 138;
        if (logoImage != null) {
            menuTop = logoImage.getHeight();
        }
        if (overlayShown) {
            menuTop -= 30;
        }
        menuTop -= 58;
        return menuTop;
    }

    private int menuWidthHelper() {
        return menuBackground.getWidth();
    }

    /**
     * Builds every menu list. The label literals here are the same ones handleMenuSelect and
     * menuItemIndex compare with, so a changed label must be changed in all three places. The main
     * list gains an extra first entry once a game has started or there is no record store.
     */
    private void initMenuStrings() {
        waitItems = new String[]{"wait", "wait"};
        if (!gameStarted && !noRecordStore) {
            mainItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
                    "\u6e38\u620f\u5173\u4e8e", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
        } else {
            mainItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u5f00\u59cb\u6e38\u620f", "\u8bbe\u7f6e",
                    "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u66f4\u591a\u6e38\u620f",
                    "\u9000\u51fa\u6e38\u620f"};
        }
        soundItems = new String[]{"\u58f0\u97f3\u5f00\u542f", "\u58f0\u97f3\u5173\u95ed"};
        missionItems = new String[]{"\u5f00\u59cb\u4efb\u52a1", "\u6211\u7684\u673a\u8231"};
        // Twelve mission names. The row index becomes currentLevel when chosen, matching
        // missionDescs and diaryEntries.
        missionNames = new String[]{"\u730e\u9e70\u683c\u6597", "\u7a7a\u4e2d\u63a9\u62a4", "\u5bfc\u5f39\u5371\u673a",
                "\u94a2\u94c1\u6740\u624b", "\u9632\u7a7a\u5f39\u5e55", "\u5229\u5203\u884c\u52a8",
                "\u6708\u5149\u9ece\u660e", "\u6012\u6d77\u4e89\u950b", "\u65ad\u81c2\u6253\u51fb",
                "\u7a7a\u4e2d\u593a\u547d", "\u65a9\u9996\u884c\u52a8", "\u84dd\u8272\u95ea\u7535"};
        pauseItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u91cd\u65b0\u5f00\u59cb", "\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        missionDescs = new String[]{"\u730e\u9e70\u683c\u6597| |\u4efb\u52a1\u76ee\u6807\uff1a\u6d88\u706d\u5168\u90e8\u654c\u673a\u3002",
                "\u7a7a\u4e2d\u63a9\u62a4| |\u4efb\u52a1\u76ee\u6807\uff1a\u4fdd\u62a4\u6211\u65b9\u5766\u514b\u8f66\u961f\u901a\u8fc7\u5c4f\u5e55\uff0c\u81ea\u8eab\u4e0d\u88ab\u51fb\u843d\u3002",
                "\u5bfc\u5f39\u5371\u673a| |\u4efb\u52a1\u76ee\u6807\uff1a\u5012\u8ba1\u65f6\u7ed3\u675f\u524d\u6467\u6bc1\u5bfc\u5f39\u57fa\u5730\u3002",
                "\u94a2\u94c1\u6740\u624b| |\u4efb\u52a1\u76ee\u6807\uff1a\u57283\u6279\u64a4\u9000\u7684\u654c\u65b9\u5766\u514b\u8f66\u961f\u4e2d\uff0c\u81f3\u5c11\u51fb\u6bc16\u8f86\u5766\u514b\u3002",
                "\u9632\u7a7a\u5f39\u5e55| |\u4efb\u52a1\u76ee\u6807\uff1a\u51fb\u6bc1\u6218\u533a\u5185\u6240\u6709\u7684\u5bfc\u5f39\u57fa\u5730\u3002",
                "\u5229\u5203\u884c\u52a8| |\u4efb\u52a1\u76ee\u6807\uff1a\u51fb\u6bc1\u76ee\u6807\u533a\u57df\u5185\u7684\u5168\u90e8\u6cb9\u5e93\u3002",
                "\u6708\u5149\u9ece\u660e| |\u4efb\u52a1\u76ee\u6807\uff1a\u5728\u654c\u65b9\u5766\u514b\u90e8\u961f\u64a4\u9000\u524d\uff0c\u6467\u6bc1\u76ee\u6807\u533a\u5185\u7684\u8de8\u6d77\u5927\u6865\u3002",
                "\u6012\u6d77\u4e89\u950b| |\u4efb\u52a1\u76ee\u6807\uff1a\u6467\u6bc1\u76ee\u6807\u533a\u5185\u6240\u6709\u7684\u5bfc\u5f39\u8230\u8247\u3002",
                "\u65ad\u81c2\u6253\u51fb| |\u4efb\u52a1\u76ee\u6807\uff1a\u6467\u6bc1\u76ee\u6807\u533a\u5185\u7684\u654c\u65b9\u7a7a\u519b\u57fa\u5730\uff0c\u5c069\u4e2a\u91cd\u70b9\u76ee\u6807\u762b\u75ea\u3002",
                "\u7a7a\u4e2d\u593a\u547d| |\u4efb\u52a1\u76ee\u6807\uff1a\u762b\u75ea\u9053\u8def\uff0c\u963b\u788d\u6211\u65b9\u5766\u514b\u524d\u8fdb\uff0c\u4e0d\u80fd\u4f24\u5bb3\u5230\u6211\u65b9\u5766\u514b\u3002| |\u4efb\u52a1\u63d0\u793a\uff1a\u4f9d\u6b21\u70b8\u6bc1\u7206\u70b8\u70b9\uff0c\u4efb\u52a1\u624d\u80fd\u987a\u5229\u5b8c\u6210\u3002",
                "\u65a9\u9996\u884c\u52a8| |\u4efb\u52a1\u76ee\u6807\uff1a\u6467\u6bc1\u76ee\u6807\u533a\u5185\u7684\u5bfc\u5f39\u57fa\u5730\u3002",
                "\u84dd\u8272\u95ea\u7535| |\u4efb\u52a1\u76ee\u6807\uff1a\u51fb\u6bc17\u8258\u5bfc\u5f39\u62a4\u536b\u8230\uff0c\u5728\u654c\u65b9\u6307\u6325\u8230\u9003\u51fa\u5c4f\u5e55\u524d\u6467\u6bc1\u5b83\u3002"};
        diaryEntries = new String[]{"3\u670822\u65e5  \u9634| |\u81ea\u4ece\u201c\u6b7b\u795e\u6f29\u6da1\u201d\u884c\u52a8\u4ee5\u6765\uff0c\u6574\u4e2a\u201c\u7ea2\u7bad\u201d\u4e2d\u961f\u90fd\u88ab\u6d3e\u9a7b\u5230\u201c\u8bfa\u4e9a\u53f7\u201d\u822a\u6bcd\u4e0a\u53c2\u4e0e\u8fd9\u6b21\u884c\u52a8\u3002\u53c2\u4e0e\u5b9e\u6218\u662f\u4ee4\u4eba\u96be\u5fd8\u7684\u7ecf\u5386\uff0c\u9524\u5934\u3001\u5927\u5e08\u548c\u786c\u6c49\u90fd\u53c2\u52a0\u8fc7\u4e0a\u6b21\u7684\u201c\u96f7\u795e\u4e4b\u9524\u201d\u884c\u52a8\uff0c\u4ed6\u4eec\u8fd8\u80fd\u5fae\u7b11\u7740\u5632\u6211\u6253\u62db\u547c\uff0c\u800c\u6211\u7684\u5fc3\u91cc\u5c31\u7b97\u52a0\u4e00\u6839\u7a3b\u8349\u4e5f\u4f1a\u6298\u6389\u7684\u3002",
                "3\u670826\u65e5 \u6674\u8f6c\u9634| |\u7b2c\u4e09\u88c5\u7532\u65c5\u5b89\u5168\u901a\u8fc7\u4e86\u6218\u533a\uff0c\u8fd9\u4ee4\u6211\u5f88\u5174\u594b\u3002\u4f46\u662f\u4e00\u60f3\u5230\u90a3\u4f4d\u727a\u7272\u7684\u4f19\u4f34\uff0c\u6211\u53d1\u73b0\u81ea\u5df1\u8fd8\u662f\u5f88\u4f4e\u843d\u3002\u5927\u5e08\u544a\u8bc9\u6211\u8981\u5feb\u70b9\u5b66\u4f1a\u9ebb\u6728\uff0c\u9ebb\u6728\u81ea\u5df1\u7684\u5fc3\u91cc\u4f1a\u5c3d\u5feb\u8ba9\u81ea\u5df1\u6062\u590d\u5230\u6b63\u5e38\u72b6\u6001\uff0c\u9524\u5934\u5219\u7ed9\u4e86\u6211\u4e00\u4e2a\u5934\u69cc\u6765\u5e2e\u6211\u611f\u53d7\u9ebb\u6728\u3002",
                "4\u67082\u65e5  \u9634\u8f6c\u6674| |\u8fd9\u4e2a\u56fd\u5bb6\u7684\u7a7a\u519b\u5b9e\u529b\u5df2\u7ecf\u6ca1\u6709\u591a\u5c11\u4e86\uff0c\u5269\u4e0b\u7684\u90a3\u4e9b\u8001\u5f0f\u6218\u673a\u5df2\u7ecf\u4e0d\u80fd\u5bf9\u6211\u4eec\u6784\u6210\u4ec0\u4e48\u5a01\u80c1\u4e86\uff0c\u4f46\u662f\u5404\u79cd\u80a9\u625b\u5f0f\u7684\u9632\u7a7a\u5bfc\u5f39\u5374\u662f\u9632\u4e0d\u80dc\u9632\uff0c\u5934\u7adf\u7136\u8981\u6211\u4eec\u53bb\u8f70\u70b8\u4e00\u4e2a\u7591\u4f3c\u6709\u5bfc\u5f39\u57fa\u5730\u5b58\u5728\u7684\u76ee\u6807\uff0c\u4e0d\u77e5\u9053\u662f\u4e0d\u662f\u89c1\u9b3c\u4e86\uff0c\u536b\u661f\u7adf\u7136\u65e0\u6cd5\u53d1\u73b0\u5b83\u7684\u5b58\u5728\u3002",
                "4\u670810\u65e5 \u5c0f\u96e8\u8f6c\u6674| |\u4e00\u5468\u4ee5\u6765\u7684\u4f11\u5047\u5728\u4eca\u5929\u65e9\u4e0a\u7ed3\u675f\u4e86\uff0c\u5f53\u65f6\u6211\u548c\u5927\u5e08\u6b63\u5728\u9910\u5385\u559d\u65e9\u8336\u3002\u6307\u6325\u5b98\u544a\u8bc9\u6211\u4eec\u5728C\u533a\u6709\u4e00\u6279\u64a4\u9000\u7684\u654c\u519b\u88c5\u7532\u90e8\u961f\uff0c\u8fd9\u662f\u884c\u52a8\u4ee5\u6765\u9996\u6b21\u770b\u5230\u654c\u65b9\u7684\u91cd\u88c5\u7532\u90e8\u961f\uff0c\u770b\u6765\u8fd9\u6b21\u53ef\u4ee5\u8ba9\u5730\u52e4\u7684\u8001\u4f19\u8ba1\u7ed9\u6211\u591a\u88c5\u822a\u7a7a\u70b8\u5f39\u4e86\uff01",
                "4\u670812\u65e5 \u9634| |\u4eca\u5929\u7684\u6d88\u606f\u5c31\u662f\u5669\u8017\uff0c\u6211\u4eec\u7684\u4fa6\u67e5\u536b\u661f\u7ec8\u4e8e\u7a81\u7834\u4e86\u4e91\u5c42\u7684\u969c\u788d\uff0c\u5728\u79d1\u591a\u8c37\u5730\u53d1\u73b0\u6570\u91cf\u5e9e\u5927\u7684\u98de\u5f39\uff0c\u6307\u6325\u5b98\u5bf9\u6211\u4eec\u4e2d\u961f\u7684\u8bb0\u5fc6\u529b\u592a\u597d\u4e86\uff0c\u521a\u521a\u4f11\u606f\u4e24\u5929\uff0c\u53c8\u8981\u56de\u524d\u7ebf\u53bb\uff0c\u9524\u5934\u6084\u6084\u5730\u5bf9\u6211\u8bf4\u56de\u53bb\u51c6\u5907\u6362\u4e00\u4efd\u9152\u5e97\u5ba2\u623f\u7684\u5de5\u4f5c\u3002",
                "4\u670815\u65e5 \u6674| |\u6267\u884c\u4efb\u52a1\uff0c\u5b89\u5168\u8fd4\u56de\uff0c\u6267\u884c\u4efb\u52a1\u2026\u2026\u6ee1\u8111\u5b50\u53ea\u6709\u8fd9\u51e0\u4e2a\u5ff5\u5934\uff0c\u53c8\u63a5\u5230\u4e86\u6307\u6325\u5b98\u7684\u4efb\u52a1\uff0c\u53bb\u628aD\u533a\u654c\u519b\u7684\u6cb9\u5e93\u70b8\u4e86\uff01\u8fd9\u4e9b\u77f3\u6cb9\u4ef7\u503c\u6570\u767e\u4e07\u7f8e\u5143\uff0c\u6211\u7ec8\u4e8e\u591a\u4e86\u4e00\u4e2a\u5ff5\u5934\uff0c\u8fd9\u4e9b\u77f3\u6cb9\u591f\u6211\u7528\u4e00\u8f88\u5b50\u7684\u4e86\uff01",
                "4\u670820\u65e5 \u591c| |\u4e2d\u961f\u957f\u8ba9\u6211\u4eec\u628aF\u6218\u533a\u7684\u8de8\u6d77\u5927\u6865\u70b8\u65ad\uff0c\u963b\u6b62\u654c\u65b9\u91cd\u88c5\u7532\u90e8\u961f\u7684\u79d8\u5bc6\u64a4\u9000\uff0c\u8fd9\u5ea7\u6865\u90a3\u4e48\u957f\uff0c\u5c31\u7b97\u7528\u9ad8\u7206\u5f39\u836f\uff0c\u4e5f\u9700\u8981\u6570\u6b21\u88ad\u51fb\u624d\u80fd\u5f7b\u5e95\u6467\u6bc1\u5b83\uff01\u5927\u5e08\u66fe\u7ecf\u53c2\u4e0e\u8fc7\u7c7b\u4f3c\u7684\u4efb\u52a1\uff0c\u771f\u4e0d\u77e5\u9053\u5934\u662f\u600e\u4e48\u8003\u8651\u7684\uff1f",
                "4\u670823\u65e5 \u9634| |\u8fd9\u91cc\u7684\u6c14\u6e29\u5f88\u9002\u5408\u5ea6\u5047\u3002\u9524\u5934\u8bf4\u4ed6\u53bb\u5e74\u66fe\u53bb\u8fd9\u91cc\u7684\u9886\u56fd\u5ea6\u5047\uff0c\u9633\u5149\u4e0b\u559d\u7740\u9999\u69df\u7684\u6ecb\u5473\u68d2\u6781\u4e86\u3002\u4eca\u5e74\u6765\u8fd9\u91cc\u5f88\u53ef\u60dc\u4e0d\u80fd\u5ea6\u5047\uff0c\u6d77\u9762\u4e0a\u8fd9\u4e48\u591a\u7684\u5bfc\u5f39\u8230\u8247\uff0c\u4e00\u4e0d\u5c0f\u5fc3\u5c31\u4f1a\u8ba9\u4f60\u53bb\u5582\u9c7c\uff0c\u795d\u6211\u597d\u8fd0\u5427\uff01",
                "4\u670825\u65e5 \u9634| |\u654c\u519b\u5728\u6c99\u6f20\u4e2d\u8fd8\u6709\u4e00\u4e2a\u5e78\u5b58\u7684\u7a7a\u519b\u57fa\u5730\uff0c\u534a\u4e2a\u6708\u7684\u7a7a\u88ad\u3001\u4e0a\u767e\u679a\u5bfc\u5f39\u7684\u88ad\u51fb\u3001\u9ad8\u7cbe\u5ea6\u536b\u661f\u7167\u7247\u7edf\u7edf\u6210\u4e86\u6446\u8bbe\uff0c\u6211\u7684\u8111\u5b50\u4e0d\u662f\u82af\u7247\uff0c\u8fd9\u4e48\u5bc6\u96c6\u7684\u6253\u51fb\u8fd8\u6709\u6f0f\u7f51\u4e4b\u9c7c\uff1f",
                "4\u670829\u65e5 \u9634| |\u6c99\u6f20\u98ce\u66b4\u7ed9\u5730\u9762\u90e8\u961f\u7684\u6307\u6325\u5b98\u5e26\u6765\u4e86\u4e00\u4e2a\u574f\u6d88\u606f\uff0c352\u88c5\u7532\u5e08\u7684\u5766\u514b\u5728\u98ce\u66b4\u4e2d\u65e0\u7ebf\u7535\u635f\u574f\u88ab\u4fd8\u3002\u4e5f\u7ed9\u6211\u4eec\u5e26\u6765\u4e86\u574f\u6d88\u606f\uff0c\u521a\u4f11\u606f\u4e86\u4e24\u5929\u7684\u6211\u53c8\u8981\u53bb\u628a\u90a3\u4e2a\u88ab\u4fd8\u7684\u4f19\u8ba1\u7ed9\u6551\u56de\u6765\uff0c\u60f3\u60f3\u81ea\u5df1\u5df2\u7ecf\u5f88\u4e0d\u9519\u4e86\uff0c\u81f3\u5c11\u6211\u6267\u884c\u5b8c\u4efb\u52a1\u8fd8\u6709\u4f11\u5047\u3002",
                "5\u67084\u65e5 \u6674| |\u4eca\u5929\u53c8\u6765\u4efb\u52a1\u4e86\uff0c\u8981\u53bbM\u57ce\u8f70\u70b8\u5bfc\u5f39\u57fa\u5730\uff0c\u6211\u4e00\u76f4\u5f88\u5947\u602a\u7684\u662f\u4eba\u53e3\u8fd9\u4e48\u5bc6\u96c6\u7684\u57ce\u5e02\u91cc\u600e\u4e48\u4f1a\u6709\u8fd9\u4e48\u591a\u7684\u5bfc\u5f39\u57fa\u5730\uff1f\u9524\u5934\u4ed6\u4eec\u53bb\u62a4\u9001\u4f24\u5458\u4e86\uff0c\u4e3a\u4ec0\u4e48\u6211\u4e0d\u80fd\u9047\u4e0a\u8fd9\u4e48\u597d\u7684\u5dee\u4e8b\u5462\uff1f",
                " 5\u670810\u65e5 \u6674| |\u6700\u65b0\u7684\u60c5\u62a5\u663e\u793a\uff0c\u654c\u65b9\u6d77\u519b\u7684\u4e3b\u529b\u8230\u201c\u8fbe\u897f\u53f7\u201d\u6b63\u662f\u201c\u6b7b\u795e\u6f29\u6da1\u201d\u884c\u52a8\u7684\u6700\u540e\u4e00\u4e2a\u76ee\u6807\uff0c\u53ea\u8981\u6467\u6bc1\u4e86\u201c\u8fbe\u897f\u53f7\u201d\uff0c\u201c\u6b7b\u795e\u6f29\u6da1\u201d\u884c\u52a8\u5c31\u5b8c\u6210\u4e86\uff0c\u5e0c\u671b\u660e\u5929\u5c31\u53ef\u4ee5\u56de\u56fd\uff01\u5927\u5e08\u6628\u5929\u5c31\u56de\u56fd\u4e86\uff0c\u6574\u4e2a\u4e2d\u961f\u5c31\u53ea\u6709\u6211\u4e00\u4e2a\u4eba\u5728\u8fd9\u91cc\u4e86\uff01"};
    }

    /**
     * Eases the menu into place, then draws the highlight background behind the selected visible
     * row, the left copy at -slideX and a transformed copy at the right. slideX settles first,
     * then slideY and the row spacing.
     */
    private void drawMenuScroll() {
        if (slideX != 0) {
            System.out.println(slideX);
            if (slideX <= 1) {
                slideX = 0;
            } else {
                // Halves the remaining distance each frame: 100 goes 50, 25, 13, 7, 4, 2, 1, then
                // snaps to 0.
                slideX += (0 - slideX) / 2;
            }
        } else {
            if (slideY != 0) {
                // Halving from 110 gives 55, 28, 14, 7, 4, 2, 1, and the value 1 is snapped to 0.
                slideY += (0 - slideY) / 2;
                if (slideY == 1) {
                    slideY = 0;
                }
            }
            if (rowSpacing != rowSpacingTarget) {
                // Large gaps close by a quarter per frame, the last 3 pixels by one per frame. For
                // example 14 goes to 13, then 12, 11 and 10, where it stops.
                if (rowSpacing <= rowSpacingTarget + 3) {
                    rowSpacing--;
                } else {
                    rowSpacing += (rowSpacingTarget - rowSpacing) / 4;
                }
            }
        }
        int rowHeight;
        // One row pitch per step of the selection within the window. For example row height 20,
        // spacing 10 and the second visible row selected move the background down 30 pixels.
        int scrollOffset = ((rowHeight = menuRowImage.getHeight()) + rowSpacing) * (selectedIndex - firstVisible);
        screenGraphics.drawImage(menuBackground, -slideX, menuTop + slideY + scrollOffset, 0);
        int rightX = GameView.screenWidth - menuBackground.getWidth();
        int bgWidth = menuBackground.getWidth();
        int bgHeight = menuBackground.getHeight();
        GameView.drawTransformed(rightX + slideX, menuTop + slideY + scrollOffset, bgWidth, bgHeight, 0, 0, menuBackground, screenGraphics, 1);
        setFullClip(screenGraphics);
    }

    /**
     * Draws one list label centred on (textX, textY). If an item image exists it is drawn instead.
     * Otherwise the text is drawn four times offset by one pixel in an outline colour and once in
     * place. Locked mission rows and one matched label get their own colours.
     */
    private void drawMenuItem(Graphics graphics, Image[] itemImages, int imageIndex, String itemText, boolean highlighted, int textX, int textY, int menuIndex) {
        if (itemImages != null && imageIndex >= 0) {
            graphics.drawImage(itemImages[imageIndex], textX - itemImages[imageIndex].getWidth() / 2, textY - itemImages[imageIndex].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        menu.setText(itemText);
        if (!highlighted) {
            graphics.setFont(GameView.textFont);
            int textWidth = graphics.getFont().stringWidth(itemText);
            int textHeight = graphics.getFont().getHeight();
            if (menuIndex > unlockedIndex && menuState == 4) {
                menu.defaultColor = 0x2D7482;
            } else {
                menu.defaultColor = 0x33D4FF;
            }
            menu.paintSegment(graphics, 0, itemText.length(), textX - textWidth / 2 - 1, textY - textHeight / 2);
            menu.paintSegment(graphics, 0, itemText.length(), textX - textWidth / 2 + 1, textY - textHeight / 2);
            menu.paintSegment(graphics, 0, itemText.length(), textX - textWidth / 2, textY - textHeight / 2 - 1);
            menu.paintSegment(graphics, 0, itemText.length(), textX - textWidth / 2, textY - textHeight / 2 + 1);
            if (menuIndex > unlockedIndex && menuState == 4) {
                menu.defaultColor = 0x96B7BE;
            } else if (itemText.equals("\u66f4\u591a\u6e38\u620f")) {
                menu.defaultColor = 0xFF0000;
            } else {
                menu.defaultColor = 0x0B58AD;
            }
            menu.paintSegment(graphics, 0, itemText.length(), textX - textWidth / 2, textY - textHeight / 2);
            return;
        }
        // The highlighted row uses the title font with bright colours, or greys for a locked
        // mission.
        graphics.setFont(GameView.titleFont);
        int textWidth = graphics.getFont().stringWidth(itemText);
        int textHeight = graphics.getFont().getHeight();
        if (menuIndex > unlockedIndex && menuState == 4) {
            menu.defaultColor = 0x8D8A8A;
        } else {
            menu.defaultColor = 0x40FFFD;
        }
        menu.paintSegment(graphics, 0, itemText.length(), textX - textWidth / 2 - 1, textY - textHeight / 2);
        menu.paintSegment(graphics, 0, itemText.length(), textX - textWidth / 2 + 1, textY - textHeight / 2);
        menu.paintSegment(graphics, 0, itemText.length(), textX - textWidth / 2, textY - textHeight / 2 - 1);
        menu.paintSegment(graphics, 0, itemText.length(), textX - textWidth / 2, textY - textHeight / 2 + 1);
        if (menuIndex > unlockedIndex && menuState == 4) {
            menu.defaultColor = 0xEEEEEE;
        } else {
            menu.defaultColor = 0xFFFFFF;
        }
        menu.paintSegment(graphics, 0, itemText.length(), textX - textWidth / 2, textY - textHeight / 2);
    }

    /**
     * Draws one list row: the row image ending at the centre and a transformed copy starting
     * there. The selected row gets an animated stripe, a highlighted label and a marquee once the
     * list has stopped sliding; other rows get a plain label.
     */
    private void drawMenuRow(Graphics graphics, int rowY, String itemText, int rowIndex) {
        int rowWidth = menuRowImage.getWidth();
        int rowX = GameView.centerX - menuRowImage.getWidth();
        int rowHeight = menuRowImage.getHeight();
        graphics.drawImage(menuRowImage, rowX, rowY, 0);
        GameView.drawTransformed(GameView.centerX, rowY, rowWidth, rowHeight, 0, 0, menuRowImage, graphics, 1);
        setFullClip(graphics);
        int imageIndex = menuItemIndex(itemText);
        if (slideY == 0) {
            if (selectedIndex == rowIndex) {
                int stripeY = rowY + rowHeight / 2 - menuStripeImage.getHeight() / 2;
                int stripeWidth = menuStripeImage.getWidth();
                int stripeHeight = menuStripeImage.getHeight();
                // Parsed as (6 × tickCount) % stripeWidth. For a 60-pixel stripe at tick 7 it is
                // 42, so the stripe spans 42 pixels each side of centre before wrapping back to 0.
                int animOffset = 6 * tickCount % stripeWidth;
                GameView.drawTransformed(GameView.centerX - animOffset, stripeY, animOffset, stripeHeight, 0, 0, menuStripeImage, graphics, 0);
                GameView.drawTransformed(GameView.centerX, stripeY, animOffset, stripeHeight, 0, 0, menuStripeImage, graphics, 1);
                setFullClip(graphics);
                drawMenuItem(graphics, menuShowImages, imageIndex, itemText, true, GameView.centerX, rowY + rowHeight / 2, rowIndex);
                drawMarquee(graphics, 2 * rowWidth, rowY, rowHeight - 2);
                return;
            }
            drawMenuItem(graphics, menuItemImages, imageIndex, itemText, false, GameView.centerX, rowY + rowHeight / 2, rowIndex);
            return;
        }
        drawMenuItem(graphics, menuItemImages, imageIndex, itemText, false, GameView.centerX, rowY + rowHeight / 2, rowIndex);
    }

    /**
     * Draws up to visibleRows rows from firstVisible, then two arrows below the last row once
     * spacing and slide have settled. If the list ends inside the window the method returns before
     * the arrows; for example 2 items in a 4-row window draw no arrows.
     */
    private void drawMenuList(Graphics graphics, int listTopY, String[] menuItems) {
        int rowHeight = menuRowImage.getHeight() + rowSpacing;
        int arrowY = 0;
        for (int i = firstVisible; i < firstVisible + visibleRows; i++) {
            if (i > menuItems.length - 1) {
                return;
            }
            drawMenuRow(graphics, listTopY + (i - firstVisible) * rowHeight, menuItems[i], i);
            arrowY = listTopY + (i - firstVisible + 1) * rowHeight;
        }
        if (rowSpacing == rowSpacingTarget && slideY == 0) {
            int arrowColor = nextColor();
            if (menuState == 3) {
            }
            drawTriangleDir(graphics, 1, GameView.centerX - 10, arrowY, 8, arrowColor);
            drawTriangleDir(graphics, 2, GameView.centerX + 10, arrowY, 8, arrowColor);
        }
    }

    /**
     * Maps a label to its item image index 0 to 10, or -1 when the label has no image, such as
     * mission names, or when the item images are not loaded. The caller then draws text.
     */
    private int menuItemIndex(String itemLabel) {
        if (menuItemImages != null && menuShowImages != null) {
            if (itemLabel.equals("\u5f00\u59cb\u6e38\u620f")) {
                return 0;
            }
            if (itemLabel.equals("\u7ee7\u7eed\u6e38\u620f")) {
                return 1;
            }
            if (itemLabel.equals("\u8bbe\u7f6e")) {
                return 2;
            }
            if (itemLabel.equals("\u6e38\u620f\u5e2e\u52a9")) {
                return 3;
            }
            if (itemLabel.equals("\u6e38\u620f\u5173\u4e8e")) {
                return 4;
            }
            if (itemLabel.equals("\u66f4\u591a\u6e38\u620f")) {
                return 5;
            }
            if (itemLabel.equals("\u9000\u51fa\u6e38\u620f")) {
                return 6;
            }
            if (itemLabel.equals("\u58f0\u97f3\u5f00\u542f")) {
                return 7;
            }
            if (itemLabel.equals("\u58f0\u97f3\u5173\u95ed")) {
                return 8;
            }
            if (itemLabel.equals("\u5f00\u59cb\u4efb\u52a1")) {
                return 9;
            }
            if (itemLabel.equals("\u6211\u7684\u673a\u8231")) {
                return 10;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Decides, after selectedIndex has grown, whether the window follows. For 7 items and 4 rows,
     * moving to 3, 4 or 5 scrolls down by one, and 6 does not, leaving rows 3 to 6 shown. Lists
     * under 4 items never scroll.
     */
    private boolean canScrollDown(String[] menuItems) {
        if (menuItems.length < 4) {
            return false;
        }
        if (selectedIndex > visibleRows - 2 && selectedIndex < menuItems.length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Decides, after selectedIndex has shrunk, whether the window follows. For 7 items shown from
     * row 3, moving to 5 keeps the window, and 4, 3 and 2 each scroll up one, reaching row 0.
     */
    private boolean canScrollUp(String[] menuItems) {
        if (menuItems.length < 4) {
            return false;
        }
        if (selectedIndex > visibleRows - 3 && selectedIndex < menuItems.length - 2) {
            return true;
        }
        return false;
    }

    private void resetScroll() {
        firstVisible = 0;
    }

    /**
     * Shows the last four rows, used when the cursor wraps to the end. The 4 matches visibleRows,
     * and short lists clamp to 0.
     */
    private void scrollToEnd(String[] menuItems) {
        firstVisible = menuItems.length - 4;
        if (firstVisible < 0) {
            firstVisible = 0;
        }
    }

    private void scrollUp() {
        firstVisible--;
    }

    private void scrollDown() {
        firstVisible++;
    }

    /**
     * Acts on confirm keys 4 or 1. With no list it acts on the single-page state. With a list it
     * acts on the selected row's label, or for the mission list on its index. handleBack runs
     * afterward in both cases.
     */
    private void handleMenuSelect(String[] menuItems) {
        if (menuItems == null) {
            if (GameView.isJustPressed(4) || GameView.isJustPressed(1)) {
                if (menuState == 8) {
                    menuState = 18;
                } else if (menuState == 18) {
                    MainMIDlet.instance.WebRequest();
                    GameView.showPausePrompt = false;
                    GameView.exitRequested = true;
                } else if (menuState == 10) {
                    // Confirms a new game: progress is reset, then level scene 11 is queued with
                    // cinema 0.
                    levelChangeRequested = true;
                    gameStarted = true;
                    resetRecordData();
                    pendingLevel = 11;
                    queueCinema(0);
                } else if (menuState == 16) {
                    clearEffects();
                    retryRequested = true;
                    if (!unlockAll) {
                        queueCinema(briefingCinemaIds[currentLevel]);
                    }
                } else if (menuState == 17) {
                    returnToMenu();
                } else if (menuState == 12) {
                    levelChangeRequested = true;
                    if (!unlockAll) {
                        pendingLevel = missionSceneIds[currentLevel];
                        queueCinema(briefingCinemaIds[currentLevel]);
                        setMenuState(9);
                    }
                } else if (menuState == 11 && boxW == panelW && boxH == panelH) {
                    if (overlayShown) {
                        setMenuState(13);
                    } else {
                        setMenuState(12);
                    }
                }
            }
        } else if (GameView.isJustPressed(4) || GameView.isJustPressed(1)) {
            System.out.println(menuItems[selectedIndex]);
            if (menuItems[selectedIndex].equals("\u8bbe\u7f6e")) {
                System.out.println("\u7ec8\u4e8e\u627e\u5230\u4e86\u80af\u5b9a\u662f\u8fd9\u91cc===============================");
                setMenuState(2);
                currentItems = soundItems;
            } else if (menuItems[selectedIndex].equals("\u5f00\u59cb\u6e38\u620f")) {
                // The first start begins with level scene 11 and cinema 0. Once a game exists, it
                // first asks for confirmation on state 10.
                if (!gameStarted) {
                    levelChangeRequested = true;
                    gameStarted = true;
                    unlockedIndex = 0;
                    pendingLevel = 11;
                    queueCinema(0);
                } else {
                    setMenuState(10);
                }
            } else if (menuItems[selectedIndex].equals("\u5f00\u59cb\u4efb\u52a1")) {
                setMenuState(4);
            } else if (menuItems[selectedIndex].equals("\u6211\u7684\u673a\u8231")) {
                setMenuState(5);
            } else if (menuItems[selectedIndex].equals("\u6e38\u620f\u5e2e\u52a9")) {
                setMenuState(6);
            } else if (menuItems[selectedIndex].equals("\u6e38\u620f\u5173\u4e8e")) {
                setMenuState(7);
            } else if (menuItems[selectedIndex].equals("\u9000\u51fa\u6e38\u620f")) {
                setMenuState(8);
            } else if (menuItems[selectedIndex].equals("\u7ee7\u7eed\u6e38\u620f")) {
                // In play this closes the pause overlay; from the main menu it opens the list of
                // state 3.
                if (overlayShown) {
                    overlayShown = false;
                } else {
                    setMenuState(3);
                }
                GameView.resetInput();
            } else if (menuItems[selectedIndex].equals("\u91cd\u65b0\u5f00\u59cb")) {
                setMenuState(16);
            } else if (menuItems[selectedIndex].equals("\u66f4\u591a\u6e38\u620f")) {
                setMenuState(19);
            } else if (menuItems[selectedIndex].equals("\u8fd4\u56de\u4e3b\u83dc\u5355")) {
                setMenuState(17);
            } else if (menuState == 8) {
                setMenuState(18);
            } else if (menuState == 4 && selectedIndex <= unlockedIndex) {
                currentLevel = selectedIndex;
                setMenuState(11);
            }
        }
        handleBack();
    }

    /**
     * Moves the cursor with bounds instead of wrapping: keys 32 or 128 raise it up to maxPage,
     * keys 16 or 64 lower it to 0. Text pages use it to turn pages.
     */
    private void moveMenuCursor() {
        if (!GameView.isJustPressed(32) && !GameView.isJustPressed(128)) {
            if ((GameView.isJustPressed(16) || GameView.isJustPressed(64)) && selectedIndex > 0) {
                selectedIndex--;
            }
        } else if (selectedIndex < maxPage) {
            selectedIndex++;
        }
    }

    /**
     * Handles key 2. States 11 and 12 step back only from the menu, and during play the overlay
     * handles them. Other states not named here return to menu state 0, while state 18 asks to
     * exit.
     */
    private void handleBack() {
        if (menuState == 0) {
            System.out.println("00000000000000000000000000");
            return;
        }
        if (GameView.isJustPressed(2)) {
            if (menuState == 4) {
                setMenuState(3);
                return;
            }
            if (menuState == 2 && overlayShown) {
                setMenuState(9);
                currentItems = pauseItems;
                return;
            }
            if (menuState == 16 && overlayShown) {
                setMenuState(9);
                currentItems = pauseItems;
                return;
            }
            if (menuState == 17 && overlayShown) {
                setMenuState(9);
                currentItems = pauseItems;
                return;
            }
            if (menuState == 5) {
                // The first back press leaves the cost confirmation. The next saves the upgrades
                // and returns to state 3.
                if (upgradeSelected) {
                    upgradeSelected = false;
                    return;
                }
                saveRecord();
                setMenuState(3);
                return;
            }
            if (menuState == 11) {
                if (!overlayShown) {
                    setMenuState(4);
                    return;
                }
            } else if (menuState == 12) {
                if (!overlayShown) {
                    setMenuState(11);
                    return;
                }
            } else {
                if (menuState == 18) {
                    GameView.exitRequested = true;
                    return;
                }
                setMenuState(0);
            }
        }
    }

    /**
     * Handles keys while an overlay is open in play. Confirm pages are resolved first, then list
     * or page movement. Key 2 closes or steps back, and keys 1 or 4 on the stage-end pages retry
     * or go on to the next mission.
     */
    private void updateDialog() {
        if (!overlayShown) {
            return;
        }
        if (menuState == 11) {
            handleMenuSelect(null);
        } else if (menuState == 16) {
            handleMenuSelect(null);
        } else if (menuState == 17) {
            handleMenuSelect(null);
        }
        // waitItems means a page is shown, so the cursor only turns pages; otherwise the list gets
        // full navigation.
        if (!currentItems.equals(waitItems)) {
            handleMenuInput(currentItems);
        } else {
            moveMenuCursor();
        }
        if (GameView.isJustPressed(2)) {
            if (menuState == 11) {
                overlayShown = false;
                GameView.resetInput();
                return;
            }
            // Key 2 closes the timer page, leaves the stage from either stage-end page, closes the
            // pause list, or returns any other page to the pause list.
            if (menuState == 13) {
                overlayShown = false;
            } else if (menuState == 14) {
                returnToMenu();
                overlayShown = false;
            } else if (menuState == 15) {
                returnToMenu();
                overlayShown = false;
            } else if (currentItems.equals(pauseItems)) {
                overlayShown = false;
            } else {
                setMenuState(9);
                currentItems = pauseItems;
            }
            GameView.resetInput();
            return;
        }
        if (GameView.isJustPressed(1) || GameView.isJustPressed(4)) {
            if (menuState == 15) {
                // After mission index 11 there is no next mission, so the player returns to the
                // menu. Otherwise the next mission's level scene and cinema are queued.
                if (currentLevel == 11) {
                    returnToMenu();
                    overlayShown = false;
                } else {
                    currentLevel++;
                    levelChangeRequested = true;
                    setMenuState(9);
                    pendingLevel = missionSceneIds[currentLevel];
                    queueCinema(briefingCinemaIds[currentLevel]);
                }
                GameView.resetInput();
                return;
            }
            if (menuState == 14) {
                overlayShown = false;
                clearEffects();
                retryRequested = true;
                if (!unlockAll) {
                    queueCinema(briefingCinemaIds[currentLevel]);
                }
            }
        }
    }

    /**
     * Applies the sound list as soon as the cursor moves, not on confirm: row 0 enables sound, and
     * row 1 disables it and stops the current track.
     */
    private static void toggleSound() {
        if (menuState == 2) {
            if (selectedIndex == 0) {
                soundEnabled = true;
                return;
            }
            if (selectedIndex == 1) {
                soundEnabled = false;
                stopMusic();
            }
        }
    }

    /**
     * Moves the list cursor with wrap-around and keeps the window following, then passes confirm
     * keys to handleMenuSelect. For example with 7 items at row 0, key 64 selects row 6 and shows
     * rows 3 to 6.
     */
    private void handleMenuInput(String[] menuItems) {
        if (GameView.isJustPressed(64)) {
            selectedIndex--;
            if (canScrollUp(menuItems)) {
                scrollUp();
            }
            if (selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
                scrollToEnd(menuItems);
            }
            toggleSound();
        } else if (GameView.isJustPressed(128)) {
            selectedIndex++;
            if (canScrollDown(menuItems)) {
                scrollDown();
            }
            if (selectedIndex >= menuItems.length) {
                selectedIndex = 0;
                resetScroll();
            }
            toggleSound();
        }
        handleMenuSelect(menuItems);
    }

    /**
     * The marquee x runs from the left edge of the item minus the scroll image width, rising 3
     * pixels per tick and wrapping every itemWidth pixels.
     */
    private int calcScrollX(int itemWidth) {
        return GameView.centerX - itemWidth / 2 - menuScrollImage.getWidth() + 3 * tickCount % itemWidth;
    }

    /**
     * A marquee x lower than last time means it wrapped, so the blinking pair swaps images once
     * per sweep.
     */
    private void updateScrollDirection() {
        int currentScrollPos;
        if ((currentScrollPos = scrollPos) < lastScrollPos) {
            toggleDir = !toggleDir;
        }
        lastScrollPos = currentScrollPos;
    }

    /**
     * Draws the scroll image at the current marquee x, clipped to a band starting 5 pixels inside
     * the item's left edge.
     */
    private void drawMarquee(Graphics graphics, int width, int y, int height) {
        scrollPos = calcScrollX(width);
        graphics.setClip(GameView.centerX - width / 2 + 5, y, 2 * width - 10, height);
        graphics.drawImage(menuScrollImage, scrollPos, y, 0);
        setFullClip(graphics);
    }

    /**
     * Splits a bar at the marquee's trailing edge: a clipWidth-wide band before it shows one image
     * and a band after it shows the other. Both are centred on the screen, and the images swap
     * after each wrap.
     */
    private void drawBlinkingPair(Graphics graphics, Image imageA, Image imageB, int clipWidth, int centerY, int clipHeight) {
        int anchorX = GameView.centerX;
        updateScrollDirection();
        int scrollEnd = scrollPos + menuScrollImage.getWidth() + 2;
        if (toggleDir) {
            graphics.setClip(scrollEnd - clipWidth, centerY - (clipHeight / 2), scrollEnd - (scrollEnd - clipWidth), clipHeight);
            graphics.drawImage(imageA, anchorX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            graphics.setClip(scrollEnd, centerY - (clipHeight / 2), clipWidth, clipHeight);
            graphics.drawImage(imageB, anchorX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        graphics.setClip(scrollEnd - clipWidth, centerY - (clipHeight / 2), scrollEnd - (scrollEnd - clipWidth), clipHeight);
        graphics.drawImage(imageB, anchorX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        graphics.setClip(scrollEnd, centerY - (clipHeight / 2), clipWidth, clipHeight);
        graphics.drawImage(imageA, anchorX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Sizes the background panel to twice its image, centres it and parks it two panel heights
     * below the screen for animateY to raise.
     */
    private void layoutBg() {
        if (menuBgImage != null) {
            bgW = 2 * menuBgImage.getWidth();
            bgX = (GameView.screenWidth - bgW) / 2;
            bgH = 2 * menuBgImage.getHeight();
            bgY = GameView.screenHeight + 2 * bgH;
        }
    }

    /**
     * Makes the box a square one pixel wider than the box image and parks it vertically centred,
     * two box widths past the right edge, so animateBox slides it in.
     */
    private void layoutBox() {
        if (menuBoxImage != null) {
            boxW = boxH = menuBoxImage.getWidth() + 1;
        } else {
            boxW = 79;
        }
        boxY = (GameView.screenHeight - boxH) / 2;
        boxX = GameView.screenWidth + (2 * boxW);
    }

    /**
     * Sets the bar to the panel cap width, or 148 without an image, 20 pixels tall and parked at y
     * -50 above the screen.
     */
    private void layoutBar() {
        if (menuPanelTop != null) {
            barW = menuPanelTop.getWidth();
        } else {
            barW = 148;
        }
        barH = 20;
        barX = (GameView.screenWidth - barW) / 2;
        barY = -50;
    }

    /**
     * Moves the bar down first, then grows it, halving the gap each call and snapping when one
     * pixel is left. For example -50 toward 10 goes -20, -5, 2, 6, 8, 9, then 10.
     */
    private void animateBar(int targetY, int targetH) {
        if (barY != targetY) {
            barY += (targetY - barY) / 2;
            if (Math.abs(targetY - barY) == 1) {
                barY = targetY;
                return;
            }
        } else if (barH != targetH) {
            barH += (targetH - barH) / 2;
            if (Math.abs(targetH - barH) == 1) {
                barH = targetH;
            }
        }
    }

    /**
     * Moves the background toward targetY, halving the gap each call and snapping when one pixel
     * is left.
     */
    private void animateY(int targetY) {
        if (bgY != targetY) {
            bgY += (targetY - bgY) / 2;
            if (Math.abs(targetY - bgY) == 1) {
                bgY = targetY;
            }
        }
    }

    /**
     * Slides the box horizontally first, then eases y, width and height together. It returns true
     * only when width and height were already at target at the start of the call, so completion
     * shows one frame after they settle.
     */
    private boolean animateBox(int targetX, int targetY, int targetW, int targetH) {
        boolean animDone1 = false;
        boolean animDone2 = false;
        if (boxX != targetX) {
            boxX += (targetX - boxX) / 2;
            if (Math.abs(targetX - boxX) == 1) {
                boxX = targetX;
            }
        } else {
            if (boxY != targetY) {
                boxY += (targetY - boxY) / 2;
                if (Math.abs(targetY - boxY) == 1) {
                    boxY = targetY;
                }
            }
            if (boxW != targetW) {
                boxW += (targetW - boxW) / 2;
                if (Math.abs(targetW - boxW) == 1) {
                    boxW = targetW;
                }
            } else {
                animDone1 = true;
            }
            if (boxH != targetH) {
                boxH += (targetH - boxH) / 2;
                if (Math.abs(targetH - boxH) == 1) {
                    boxH = targetH;
                }
            } else {
                animDone2 = true;
            }
        }
        if (animDone1 && animDone2) {
            return true;
        }
        return false;
    }

    /**
     * Animates the box toward the panel rectangle, draws it, and reports whether it has finished
     * so callers draw contents only then.
     */
    private boolean updateAndDrawBox(Graphics graphics) {
        boolean animDone = animateBox(panelX, panelY, panelW, panelH);
        drawBox(graphics, boxX, boxY, boxW, boxH);
        return animDone;
    }

    /**
     * Draws the panel frame and centres the box image on its top edge, 9 pixels above.
     */
    private void drawBox(Graphics graphics, int x, int y, int w, int h) {
        drawPanel(graphics, x, y, w, h);
        int iconX = x + w / 2;
        graphics.drawImage(menuBoxImage, iconX, y - 9, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the background panel as four quadrants of one image: the original top-left and
     * transforms 1, 2 and 3 for the others.
     */
    private void drawBgPanel(Graphics graphics) {
        setFullClip(graphics);
        int bgWidth = menuBgImage.getWidth();
        int bgHeight = menuBgImage.getHeight();
        graphics.drawImage(menuBgImage, bgX, bgY, 0);
        GameView.drawTransformed(bgX + bgWidth, bgY, bgWidth, bgHeight, 0, 0, menuBgImage, graphics, 1);
        GameView.drawTransformed(bgX, bgY + bgHeight, bgWidth, bgHeight, 0, 0, menuBgImage, graphics, 2);
        GameView.drawTransformed(bgX + bgWidth, bgY + bgHeight, bgWidth, bgHeight, 0, 0, menuBgImage, graphics, 3);
    }

    /**
     * Slides and draws the message panel. Its resting top is dialogHeight + 5 above the bottom and
     * its hidden top is 5 below the screen. msgX and msgY are set for the text, and the speaker's
     * portrait is drawn once the panel stops.
     */
    private void drawMessagePanel(Graphics graphics) {
        if (messageShown) {
            dialogSlideTarget = -(dialogHeight + 10);
        } else {
            dialogSlideTarget = 0;
        }
        if (dialogSlide != dialogSlideTarget) {
            dialogSlide += (dialogSlideTarget - dialogSlide) / 2;
            if (Math.abs(dialogSlideTarget - dialogSlide) <= 1) {
                dialogSlide = dialogSlideTarget;
            }
        }
        setFullClip(graphics);
        int dialogH = dialogHeight;
        int capHeight = menuPanelTop.getHeight();
        int capWidth = menuPanelTop.getWidth();
        int screenW = GameView.screenWidth;
        int restY = GameView.screenHeight - dialogH - 5;
        // For example a 320-pixel screen gives a resting top of 265 and a hidden top of 325. A
        // dialogSlide of -60 places the panel at rest, and 0 skips drawing since 325 is
        // off-screen.
        int hiddenY = restY + (dialogHeight + 10);
        int panelTopY = hiddenY + dialogSlide;
        if (panelTopY > GameView.screenHeight) {
            return;
        }
        msgX = 12;
        msgY = panelTopY + 2;
        drawPanel(graphics, 10, panelTopY, screenW - 20, dialogH - 3);
        GameView.drawTransformed(screenW - capWidth + 8, panelTopY - 3, capWidth - 10, capHeight, 10, 0, menuPanelTop, graphics, 0);
        GameView.drawTransformed(3, panelTopY + dialogH - capHeight + 1, capWidth - 10, capHeight, 10, 0, menuPanelTop, graphics, 3);
        setFullClip(graphics);
        if (dialogSlide == dialogSlideTarget) {
            if (messageId == 0) {
                graphics.drawImage(headImages[0], 7, panelTopY + 4, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            if (messageId == 1) {
                graphics.drawImage(headImages[1], GameView.screenWidth - 3, panelTopY + 4, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Draws the dialog body under the top cap: as many body tiles as cover the height between the
     * two caps, rounded up, then a transformed cap at the bottom. For example height 58, cap 10
     * and tile 8 need 38 / 8, rounded up to 5 tiles.
     */
    private void drawDialogBody(Graphics graphics, int bodyHeight) {
        int capHeight = menuPanelTop.getHeight();
        int capWidth = menuPanelTop.getWidth();
        int bodyTileHeight = menuPanelBody.getHeight();
        int tileCount = (bodyHeight - (2 * capHeight)) / bodyTileHeight;
        if ((bodyHeight - (2 * capHeight)) % bodyTileHeight != 0) {
            tileCount++;
        }
        graphics.drawImage(menuPanelTop, barX + 2, barY, 0);
        for (int i = 0; i < tileCount; i++) {
            graphics.drawImage(menuPanelBody, barX + 2, barY + capHeight + (i * bodyTileHeight), 0);
        }
        GameView.drawTransformed(barX - 2, barY + capHeight + (tileCount * bodyTileHeight), capWidth, capHeight, 0, 0, menuPanelTop, graphics, 3);
    }

    /**
     * Fills the rectangle dark blue and draws three outline rings outward from it.
     */
    private static void drawPanel(Graphics graphics, int boxX, int boxY, int boxWidth, int boxHeight) {
        setFullClip(graphics);
        graphics.setColor(0x000B25);
        graphics.fillRect(boxX, boxY, boxWidth + 1, boxHeight + 1);
        graphics.setColor(0x000B25);
        graphics.drawRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
        graphics.setColor(0x16FFFF);
        graphics.drawRect(boxX - 2, boxY - 2, boxWidth + 4, boxHeight + 4);
        graphics.setColor(0x1C6E99);
        graphics.drawRect(boxX - 3, boxY - 3, boxWidth + 6, boxHeight + 6);
    }

    /**
     * Handles the upgrade screen. Keys 64 and 128 move over the five parts with wrap. Keys 4 or 32
     * open the cost confirmation for a part below level 3. A second 4 or 32, or key 1 while
     * confirming, closes it and tries the upgrade.
     */
    private void handleUpgradeSelect() {
        if (GameView.isJustPressed(64)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = upgradeLevels.length - 1;
                return;
            }
        } else if (GameView.isJustPressed(128)) {
            selectedIndex++;
            if (selectedIndex >= upgradeLevels.length) {
                selectedIndex = 0;
                return;
            }
        } else {
            if (GameView.isJustPressed(1)) {
                if (!upgradeSelected) {
                    return;
                }
            } else {
                if (!GameView.isJustPressed(4) && !GameView.isJustPressed(32)) {
                    return;
                }
                // A part already at level 3 skips the confirmation and falls through to
                // tryUpgrade, which does nothing for it.
                if (!upgradeSelected && upgradeLevels[selectedIndex] < 3) {
                    upgradeSelected = true;
                    buildUpgradeText();
                    return;
                }
            }
            upgradeSelected = false;
            tryUpgrade();
        }
    }

    /**
     * Highlights the selected part row; rows are 19 pixels apart.
     */
    private void drawUpgradeCursor(Graphics graphics, int cursorY) {
        int cursorX = boxX + 5;
        int cursorWidth = boxW - 10;
        graphics.setColor(0x095486);
        graphics.fillRect(cursorX, cursorY + (selectedIndex * 19), cursorWidth, 19);
    }

    /**
     * Draws three level icons per part on 19-pixel rows, a quarter of the box width apart. Earned
     * levels use icon 1, with icon 2 for the third; unearned levels use icon 0. For example level
     * 2 shows 1, 1, 0.
     */
    private void drawUpgradeGrid(Graphics graphics, int startX, int startY) {
        setFullClip(graphics);
        int cellWidth = boxW / 4;
        for (int row = 0; row < upgradeLevels.length; row++) {
            for (int col = 0; col < 3; col++) {
                if (col < upgradeLevels[row]) {
                    if (col == 2) {
                        graphics.drawImage(levelIcons[2], startX + (col * cellWidth), startY + (row * 19) - 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(levelIcons[1], startX + (col * cellWidth), startY + (row * 19) - 2, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    graphics.drawImage(levelIcons[0], startX + (col * cellWidth), startY + (row * 19) - 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the upgrade page. The box grows to three quarters of the width and centerY - 40 tall,
     * then shows the grid or the cost confirmation. After it arrives, the bar drops and grows, and
     * the background rises with the money total.
     */
    private void drawUpgradeScreen(Graphics graphics) {
        int targetW = (GameView.screenWidth * 3) / 4;
        int targetH = GameView.centerY - 40;
        int targetX = (GameView.screenWidth - targetW) / 2;
        animateBox(targetX, (GameView.screenHeight - targetH) / 2, targetW, targetH);
        drawBox(graphics, boxX, boxY, boxW, boxH);
        // For example a 240×320 screen sizes the box to 180×120 at (30, 100), and contents appear
        // only when both sizes match.
        if (targetW == boxW && targetH == boxH) {
            if (upgradeSelected) {
                drawUpgradeInfo(graphics);
            } else {
                int titleY = boxY - 5;
                int itemX = boxX + 10;
                graphics.drawImage(menuDialogImage, GameView.centerX, titleY, Graphics.TOP | Graphics.HCENTER);
                int itemY = titleY + (menuDialogImage.getHeight() + 10);
                drawUpgradeCursor(graphics, itemY - 3);
                graphics.drawImage(menuDialogBtn, itemX, itemY, Graphics.TOP | Graphics.LEFT);
                drawUpgradeGrid(graphics, itemX + (menuDialogBtn.getWidth() + 5), itemY);
            }
        }
        if (targetX == boxX) {
            int barTopY = 0;
            int barTargetH = 0;
            animateBar(barTopY + 10, barTargetH + 58);
            drawDialogBody(graphics, 58);
            if (barH == 58) {
                setFullClip(graphics);
                drawBlinkingPair(graphics, menuBtnImage, menuBtnAltImage, barW, barY + (barH / 2), barH);
                drawMarquee(graphics, barW - 2, 11, barH);
            }
            int bgTargetY = GameView.screenHeight * 3 / 4;
            animateY(bgTargetY);
            drawBgPanel(graphics);
            if (bgTargetY == bgY) {
                setFullClip(graphics);
                int bgCenterY = bgY + ((bgH - 11) / 2);
                graphics.drawImage(menuCornerImage, bgX + 5, bgCenterY, 0);
                ImageUtil.drawDigits(graphics, new StringBuffer().append(money).append("").toString(), numberImage1, GameView.centerX + 4, bgCenterY, 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Prepares a multi-page text page. It marks the overlay as a page by setting waitItems, wraps
     * the text to the panel width and computes lines per page and the last page index. Null or
     * empty text only sets the marker.
     */
    private void layoutText(String text) {
        currentItems = waitItems;
        if (text == null || text.equals("")) {
            return;
        }
        RichTextLayout.setFont(GameView.textFont);
        menu.lineWidth = panelW;
        menu.setText(text);
        menu.wrapToWidth(panelW);
        menu.defaultColor = 0xFFFFFF;
        menu.setRevealRange(0, menu.lineCount);
        int lineHeight = RichTextLayout.getLineHeight();
        linesPerPage = (panelH - lineHeight) / lineHeight;
        // For example panelH 160 and 16-pixel lines give 9 lines per page. 20 lines need pages 0
        // to 2, while exactly 18 lines make maxPage 2, corrected to 1.
        maxPage = menu.lineCount / linesPerPage;
        if (menu.lineCount % linesPerPage == 0 && maxPage > 0) {
            maxPage--;
        }
    }

    private void layoutAboutText() {
        layoutText(aboutText);
    }

    private void layoutHelpText() {
        layoutText(introText);
    }

    /**
     * Once the box has grown, draws one page. selectedIndex is the page, covering lines page ×
     * linesPerPage to the next page start. Confirmation states 8, 10, 16 and 17 instead draw the
     * whole prompt outlined at mid-panel. A page counter appears when there is more than one page.
     */
    private void drawTextPage(Graphics graphics) {
        boolean animFinished;
        if (animFinished = updateAndDrawBox(graphics)) {
            int pageStart = selectedIndex * linesPerPage;
            int pageEnd = (selectedIndex + 1) * linesPerPage;
            graphics.setFont(GameView.textFont);
            if (menuState != 8 && menuState != 10 && menuState != 16 && menuState != 17) {
                menu.defaultColor = 0xFFFFFF;
                setFullClip(graphics);
                menu.paintLines(graphics, boxX, boxY, pageStart, pageEnd, false);
            } else {
                menu.defaultColor = 0x33D4FF;
                menu.paint(graphics, boxX + 1, boxY + panelH / 2 - RichTextLayout.getLineHeight());
                menu.paint(graphics, boxX, boxY + panelH / 2 - RichTextLayout.getLineHeight() + 1);
                menu.paint(graphics, boxX - 1, boxY + panelH / 2 - RichTextLayout.getLineHeight());
                menu.paint(graphics, boxX, boxY + panelH / 2 - RichTextLayout.getLineHeight() - 1);
                menu.defaultColor = 0x0B58AD;
                menu.paint(graphics, boxX, boxY + panelH / 2 - RichTextLayout.getLineHeight());
            }
            if (maxPage > 0) {
                graphics.drawString(new StringBuffer().append("< ").append(selectedIndex + 1).append(" / ").append(maxPage + 1).append(" >").toString(), GameView.centerX, panelY + panelH - 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    private void drawAboutPage(Graphics graphics) {
        drawTextPage(graphics);
    }

    private void layoutExitPrompt() {
        layoutText(exitGamePrompt);
    }

    private void layoutMorePrompt() {
        layoutText(moreGamesText);
    }

    private void layoutExit() {
        layoutText(exitPrompt);
    }

    private void drawRestartPage(Graphics graphics) {
        drawTextPage(graphics);
    }

    private void layoutRestartPrompt() {
        layoutText(restartPrompt);
    }

    private void drawRecallPage() {
        drawTextPage(screenGraphics);
    }

    /**
     * Builds the rich-text cost confirmation for the selected part and wraps it to the box width.
     * It is only called for parts below level 3, so the cost index stays in range.
     */
    private void buildUpgradeText() {
        upgradeText = new StringBuffer().append(colorTagOpen).append("\u5347\u7ea7").append(colorTagClose)
                .append(colorTagHighlight).append(weaponLabels[selectedIndex]).append(colorTagClose)
                .append(colorTagOpen).append("\u9700\u8981\u80fd\u91cf\u7ba1").append(colorTagClose)
                .append(colorTagHighlight).append(upgradeCosts[upgradeLevels[selectedIndex]]).append(colorTagClose)
                .append(colorTagOpen).append("\u786e\u5b9a\u8981\u5347\u7ea7\u5417?").append(colorTagClose).toString();
        RichTextLayout.setFont(GameView.textFont);
        menu.lineWidth = boxW;
        menu.setText(upgradeText);
        menu.wrapToWidth(boxW);
    }

    /**
     * Centres the wrapped text vertically in the box. For example a 120-pixel box with 3 lines of
     * 16 pixels starts 36 pixels down.
     */
    private void drawUpgradeInfo(Graphics graphics) {
        setFullClip(graphics);
        graphics.setFont(GameView.textFont);
        int textHeight = menu.lineCount * menu.getHeight();
        int offsetY = (boxH - textHeight) / 2;
        menu.paint(graphics, boxX + 1, boxY + 2 + offsetY);
    }

    /**
     * Spends the cost for the current level and raises the part when affordable. For example 2000
     * money at level 1 costs 1500, leaving 500 and level 2. Otherwise nothing changes.
     */
    private void tryUpgrade() {
        if (upgradeLevels[selectedIndex] < 3 && money >= upgradeCosts[upgradeLevels[selectedIndex]]) {
            money -= upgradeCosts[upgradeLevels[selectedIndex]];
            upgradeLevels[selectedIndex]++;
        }
    }

    private void layoutTaskText() {
        layoutText(diaryEntries[currentLevel]);
    }

    private void drawTaskPage(Graphics graphics) {
        drawTextPage(graphics);
    }

    /**
     * Draws two lines in the box: the bomb reload seconds followed by bombFillLabel, then the
     * missile reload seconds followed by missileFillLabel, with each label placed right after its
     * measured number.
     */
    private void drawTimers(Graphics graphics) {
        graphics.setFont(GameView.textFont);
        int lineHeight = RichTextLayout.getLineHeight();
        graphics.setColor(0x2FA3D2);
        String bombTimerText = new StringBuffer().append(Sprite.player.bombReloadTimer).append(" \u79d2").toString();
        int bombTimerWidth = GameView.textFont.stringWidth(bombTimerText);
        graphics.drawString(bombTimerText, boxX + 5, boxY + 5, 0);
        graphics.setColor(0x13F6ED);
        graphics.drawString(bombFillLabel, boxX + 5 + bombTimerWidth, boxY + 5, 0);
        graphics.setColor(0x2FA3D2);
        String missileTimerText = new StringBuffer().append(Sprite.player.missileReloadTimer).append(" \u79d2").toString();
        graphics.drawString(missileTimerText, boxX + 5, boxY + 5 + lineHeight, 0);
        int textWidth = GameView.textFont.stringWidth(missileTimerText);
        graphics.setColor(0x13F6ED);
        graphics.drawString(missileFillLabel, boxX + 5 + textWidth, boxY + 5 + lineHeight, 0);
    }

    private void layoutTaskDesc() {
        layoutText(missionDescs[currentLevel]);
    }

    private void drawRecordPage() {
        drawTextPage(screenGraphics);
    }

    private void layoutDeletePrompt() {
        layoutText(deleteArchivePrompt);
    }

    private void drawMissionPage(Graphics graphics) {
        drawTextPage(graphics);
    }

    private void layoutReturnPrompt() {
        layoutText(returnPrompt);
    }

    private void drawResultPage(Graphics graphics) {
        drawTextPage(graphics);
    }

    /**
     * Draws a stage-end page. State 14 plays lostAnim and any other state wonAnim, centred at half
     * the height of view image 27 plus 5. The result box follows, with the result text and hints
     * once it has grown.
     */
    private void drawTitleAnim(Graphics graphics) {
        setFullClip(graphics);
        int animHalfHeight = GameView.getImageHeight(27) / 2;
        int animX = GameView.centerX;
        if (menuState == 14) {
            lostAnim.draw(graphics, animX, animHalfHeight + 5);
            lostAnim.nextFrame();
        } else {
            wonAnim.draw(graphics, animX, animHalfHeight + 5);
            wonAnim.nextFrame();
        }
        setFullClip(graphics);
        if (updateAndDrawBox(graphics)) {
            drawRetryHint(graphics);
        }
    }

    private void drawTitleScreen(Graphics graphics) {
        drawTitleAnim(graphics);
    }

    /**
     * Fetches view animation 13 looping its first sequence; later calls keep the existing one.
     */
    private static void loadLogoAnim() {
        if (logoAnim != null) {
            return;
        }
        logoAnim = game.getAnimation(13);
        logoAnim.setSequence(0, true);
    }

    /**
     * Halves the HUD slide distance each call and snaps when within one pixel.
     */
    private void updateHudSlide() {
        if (hudSlide != hudSlideTarget) {
            hudSlide += (hudSlideTarget - hudSlide) / 2;
            if (Math.abs(hudSlideTarget - hudSlide) <= 1) {
                hudSlide = hudSlideTarget;
            }
        }
    }

    /**
     * Draws the HUD with both side panels offset by hudSlide. The panels hold clipped health and
     * speed bars, ammo, bomb icons and level timers. While no message shows, the message panel
     * slides away first and the HUD returns only after it stops.
     */
    private void drawHud(Graphics graphics) {
        if (messageShown) {
            hudSlideTarget = hudPanel.getWidth() + 30;
        } else {
            hudSlideTarget = 0;
        }
        if (!messageShown) {
            drawMessagePanel(graphics);
            if (dialogSlide == dialogSlideTarget) {
                updateHudSlide();
            }
        }
        setFullClip(graphics);
        int panelWidth = hudPanel.getWidth();
        int panelHeight = hudPanel.getHeight();
        graphics.drawImage(hudPanel, -hudSlide, GameView.screenHeight - panelHeight, Graphics.TOP | Graphics.LEFT);
        GameView.drawTransformed(GameView.screenWidth - panelWidth + hudSlide, GameView.screenHeight - panelHeight, panelWidth, panelHeight, 0, 0, hudPanel, graphics, 1);
        setFullClip(graphics);
        graphics.drawImage(hudBottomL, panelWidth / 2 - hudSlide, GameView.screenHeight - 3 - hudBottomL.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(hudBottomR, GameView.screenWidth - panelWidth / 2 - hudBottomR.getWidth() + hudSlide, GameView.screenHeight - 3 - hudBottomL.getHeight(), Graphics.TOP | Graphics.LEFT);
        int hpBarWidth = hudHpBar.getWidth();
        int hpBarHeight = hudHpBar.getHeight();
        int hpBarX = 4 - hudSlide;
        int hpBarY = GameView.screenHeight - panelHeight + 4;
        // Scales hp to pixels, filling from the bottom. For example hp 30 of 100 on a 40-pixel bar
        // gives 12 pixels.
        int hpBarFillHeight = Sprite.player.hp * 10000 * hpBarHeight / Sprite.player.maxHp / 10000;
        graphics.setClip(hpBarX, hpBarY + (hpBarHeight - hpBarFillHeight), hpBarWidth, hpBarFillHeight);
        graphics.drawImage(hudHpBar, hpBarX, hpBarY, Graphics.TOP | Graphics.LEFT);
        setFullClip(graphics);
        int speedBarWidth = hudPwBar.getWidth();
        int speedBarHeight = hudPwBar.getHeight();
        int speedBarX = GameView.screenWidth - 4 - hudPwBar.getWidth() + hudSlide;
        int speedBarY = GameView.screenHeight - panelHeight + 4;
        // Speed levels above 2 fill eighths of the bar. For example level 6 on a 40-pixel bar
        // targets 20 pixels, reached by easing pwBarHeight.
        int speedScaled = (Sprite.player.speedLevel - 2) * 10000 * speedBarHeight;
        int speedBarFillHeight = speedScaled / 8 / 10000;
        graphics.setClip(speedBarX, speedBarY + (speedBarHeight - pwBarHeight), speedBarWidth, pwBarHeight);
        graphics.drawImage(hudPwBar, speedBarX, speedBarY, Graphics.TOP | Graphics.LEFT);
        if (pwBarHeight != speedBarFillHeight) {
            pwBarHeight += (speedBarFillHeight - pwBarHeight) / 2;
            if (Math.abs(speedBarFillHeight - pwBarHeight) <= 1) {
                pwBarHeight = speedBarFillHeight;
            }
        }
        setFullClip(graphics);
        graphics.drawImage(hudLeft, panelWidth / 2 - hudSlide, GameView.screenHeight - panelHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(hudRight, GameView.screenWidth - panelWidth / 2 - hudRight.getWidth() + hudSlide, GameView.screenHeight - panelHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(hudBottom, panelWidth + 1 - hudSlide, GameView.screenHeight - hudBottom.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(hudMissileIcon, GameView.screenWidth - panelWidth - hudMissileIcon.getWidth() + hudSlide, GameView.screenHeight - hudMissileIcon.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        String ammoText;
        int ammoCount;
        // Ammo below 10 is padded to two digits, so 7 shows as "07".
        if ((ammoCount = Sprite.player.getAmmo()) < 10) {
            ammoText = new StringBuffer().append("0").append(ammoCount).toString();
        } else {
            ammoText = new StringBuffer().append("").append(ammoCount).toString();
        }
        ImageUtil.drawDigits(graphics, ammoText, numberImage2, GameView.screenWidth - panelWidth - hudMissileIcon.getWidth() - 2 + hudSlide,
                GameView.screenHeight - 2 - numberImage2.getHeight(), 1, Graphics.TOP | Graphics.RIGHT);
        int chargeCount;
        if ((chargeCount = Sprite.player.getCharge()) > 0) {
            for (int i = 0; i < chargeCount; i++) {
                graphics.drawImage(hudBombIcon, 5 + (i * hudBombIcon.getWidth()), 3, 0);
            }
        }
        if (currentLevel == 6) {
            if (stageTimer >= 0) {
                ImageUtil.drawDigits(graphics, new StringBuffer().append(stageTimer).append("").toString(), numberImage2, GameView.screenWidth - 20, 2, 1, Graphics.TOP | Graphics.RIGHT);
            }
        } else if (currentLevel == 2) {
            if (stageTimer >= 0) {
                ImageUtil.drawDigits(graphics, new StringBuffer().append(stageTimer).append("").toString(), numberImage2, GameView.screenWidth - 20, 2, 1, Graphics.TOP | Graphics.RIGHT);
                return;
            }
            System.out.println(new StringBuffer().append("this is clock_stage Eorror ============ ").append(stageTimer).toString());
            ImageUtil.drawDigits(graphics, new StringBuffer().append(21 + stageTimer).append("").toString(), numberImage2, GameView.screenWidth - 20, 2, 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * On level scene 11, stacks flashCount copies of the tinted buffer, adding one every other
     * tick. After 16 copies the flash ends and the count resets.
     */
    private void drawFlash(Graphics graphics, Image flashImage) {
        if (levelSceneId != 11) {
            return;
        }
        if (tickCount % 2 == 0) {
            flashCount++;
        }
        setFullClip(graphics);
        for (int i = 0; i < flashCount; i++) {
            graphics.drawImage(flashImage, 0, 0, 0);
        }
        if (flashCount > 15) {
            flashing = false;
            flashCount = 0;
        }
    }

    /**
     * Records a cinema request; -1 means none and is ignored.
     */
    public final void queueCinema(int cinema) {
        if (cinema != -1) {
            cinemaPending = true;
            pendingCinema = cinema;
        }
    }

    /**
     * Returns true once per window of at least 1000 ms. The window starts at the first call after
     * the previous true, so time between calls is not carried over. For example calls at 0, 600
     * and 1100 ms return true at 1100.
     */
    private boolean secondElapsed() {
        if (secondPending) {
            secondPending = false;
            secondStart = System.currentTimeMillis();
        }
        nowMillis = System.currentTimeMillis();
        if (nowMillis - secondStart >= 1000L) {
            secondPending = true;
            return true;
        }
        return false;
    }

    /**
     * Runs timers that advance once per second while play is not halted by a cinema, message or
     * overlay. It handles the reload countdowns and refills, the spawn cooldown and per-level
     * countdowns: level 2 warns at 0 and queues cinema 22 at -20, and level 6 queues cinema 15 at
     * 0.
     */
    private void updateStage() {
        if (inCinema) {
            return;
        }
        if (messageShown) {
            return;
        }
        if (secondElapsed() && !overlayShown) {
            if (Sprite.player != null && Sprite.player.isPlayer()) {
                if (Sprite.player.bombReloadTimer > 0) {
                    Sprite.player.bombReloadTimer--;
                    if (Sprite.player.bombReloadTimer == 0) {
                        Sprite.player.setCharge(5);
                    }
                }
                if (Sprite.player.missileReloadTimer > 0) {
                    Sprite.player.missileReloadTimer--;
                    if (Sprite.player.missileReloadTimer == 0) {
                        // The missile refill grows with part 4's upgrade: level 2 gives 4 + 2 × 2
                        // = 8.
                        int resetAmmo = 4 + upgradeLevels[4] * 2;
                        Sprite.player.setAmmo(resetAmmo);
                    }
                }
            }
            if (spawnCooldown > 0) {
                spawnCooldown--;
            }
            if (currentLevel == 2) {
                // Checked before the decrement, so the warning appears on the second stageTimer
                // reads 0, and the countdown then continues negative.
                if (stageTimer == 0) {
                    showMessage(1, "\u6ce8\u610f\uff0c\u5bfc\u5f39\u57fa\u5730\u5df2\u7ecf\u5f00\u542f\u3002\u5fc5\u987b\u5728\u6700\u77ed\u7684\u65f6\u95f4\u5185\u5c06\u4ed6\u6467\u6bc1\uff01");
                } else if (stageTimer == -20) {
                    queueCinema(22);
                }
                stageTimer--;
                return;
            }
            if (currentLevel == 3) {
                return;
            }
            if (currentLevel == 6) {
                stageTimer--;
                System.out.println(new StringBuffer().append("clock=").append(stageTimer).toString());
                if (stageTimer == 0) {
                    queueCinema(15);
                }
            }
        }
    }

    /**
     * Chooses a shadow frame for a sprite's direction. Twelve directions share four base frames
     * with transforms 0 to 3, and player frames are 4 higher. It also returns the screen point
     * shifted by (30, 10). For example direction 5 gives frame 1 with transform 2, or frame 5 for
     * the player.
     */
    private static int[] getSpriteFrame(Sprite sprite) {
        int screenX = sprite.posX - TileMap.viewX;
        int screenY = sprite.posY - TileMap.viewY;
        screenX += 30;
        screenY += 10;
        int baseFrame = 0;
        int transform = 0;
        switch (sprite.dir) {
            case 0:
                baseFrame = 0;
                transform = 0;
                break;
            case 1:
                baseFrame = 1;
                transform = 0;
                break;
            case 2:
                baseFrame = 2;
                transform = 0;
                break;
            case 3:
                baseFrame = 3;
                transform = 0;
                break;
            case 4:
                baseFrame = 2;
                transform = 2;
                break;
            case 5:
                baseFrame = 1;
                transform = 2;
                break;
            case 6:
                baseFrame = 0;
                transform = 2;
                break;
            case 7:
                baseFrame = 1;
                transform = 3;
                break;
            case 8:
                baseFrame = 2;
                transform = 3;
                break;
            case 9:
                baseFrame = 3;
                transform = 1;
                break;
            case 10:
                baseFrame = 2;
                transform = 1;
                break;
            case 11:
                baseFrame = 1;
                transform = 1;
                break;
            default:
                break;
        }
        if (sprite.isPlayer()) {
            baseFrame += 4;
        }
        return new int[]{baseFrame, transform, screenX, screenY};
    }

    /**
     * Draws the sprite's shadow centred on the offset screen point from getSpriteFrame.
     */
    public final void drawShadow(Graphics graphics, Sprite sprite) {
        int[] spriteFrame;
        int shadowIndex = (spriteFrame = getSpriteFrame(sprite))[0];
        int transform = spriteFrame[1];
        int renderX = spriteFrame[2];
        int renderY = spriteFrame[3];
        int imageWidth = shadowImages[shadowIndex].getWidth();
        int imageHeight = shadowImages[shadowIndex].getHeight();
        GameView.drawTransformed(renderX - imageWidth / 2, renderY - imageHeight / 2, imageWidth, imageHeight, 0, 0, shadowImages[shadowIndex], graphics, transform);
        setFullClip(graphics);
    }

    /**
     * Activates a cloud with a random image type at a random world point at least 50 pixels inside
     * the map edges.
     */
    private void spawnCloud(int cloudIndex) {
        cloudSlots[cloudIndex][0] = 1;
        cloudSlots[cloudIndex][1] = ImageUtil.randomInt(0, 3);
        int cloudType = cloudSlots[cloudIndex][1];
        cloudImages[cloudType].getWidth();
        cloudImages[cloudType].getHeight();
        cloudSlots[cloudIndex][2] = ImageUtil.randomInt(50, TileMap.mapPixelWidth - 50);
        cloudSlots[cloudIndex][3] = ImageUtil.randomInt(50, TileMap.mapPixelHeight - 50);
    }

    private void spawnClouds() {
        for (int i = 0; i < cloudSlots.length; i++) {
            spawnCloud(i);
        }
    }

    /**
     * Draws clouds whose rectangle overlaps the screen; clouds fully outside are skipped.
     */
    private void drawClouds(Graphics graphics) {
        setFullClip(graphics);
        for (int i = 0; i < cloudSlots.length; i++) {
            if (cloudSlots[i][0] != 0) {
                int cloudType = cloudSlots[i][1];
                int cloudX = cloudSlots[i][2] - TileMap.viewX;
                int cloudY = cloudSlots[i][3] - TileMap.viewY;
                int cloudWidth = cloudImages[cloudType].getWidth();
                int cloudHeight = cloudImages[cloudType].getHeight();
                if (cloudX + cloudWidth > 0 && cloudX < GameView.screenWidth && cloudY + cloudHeight > 0 && cloudY < GameView.screenHeight) {
                    graphics.drawImage(cloudImages[cloudType], cloudX, cloudY, 0);
                }
            }
        }
    }

    /**
     * Draws an arrow at the screen edge nearest a world point that is off-screen. Above uses arrow
     * 0, below arrow 3, left arrow 2 and right arrow 1, and corners pin to the matching corner.
     * Nothing is drawn during overlays or cinemas.
     */
    private void drawOffscreenIndicator(int worldX, int worldY) {
        if (overlayShown) {
            return;
        }
        if (inCinema) {
            return;
        }
        setFullClip(screenGraphics);
        int screenX = worldX - TileMap.viewX;
        int screenY = worldY - TileMap.viewY;
        int screenW = GameView.screenWidth;
        int screenH = GameView.screenHeight;
        if (screenY < 0 && screenX >= 0 && screenX < screenW) {
            drawEdgeIndicator(screenGraphics, arrowImages[0], screenX, 0, Graphics.TOP | Graphics.HCENTER);
        } else if (screenY < 0 && screenX < 0) {
            drawEdgeIndicator(screenGraphics, arrowImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (screenY < 0 && screenX >= screenW) {
            drawEdgeIndicator(screenGraphics, arrowImages[0], screenW, 0, Graphics.TOP | Graphics.RIGHT);
        } else if (screenY > screenH && screenX >= 0 && screenX < screenW) {
            drawEdgeIndicator(screenGraphics, arrowImages[3], screenX, screenH, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (screenY > screenH && screenX < 0) {
            drawEdgeIndicator(screenGraphics, arrowImages[3], 0, screenH, Graphics.BOTTOM | Graphics.LEFT);
        } else if (screenY > screenH && screenX >= screenW) {
            drawEdgeIndicator(screenGraphics, arrowImages[3], screenW, screenH, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (screenX < 0) {
            drawEdgeIndicator(screenGraphics, arrowImages[2], 0, screenY, Graphics.VCENTER | Graphics.LEFT);
        } else if (screenX > 0) {
            drawEdgeIndicator(screenGraphics, arrowImages[1], screenW, screenY, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    /**
     * Clamps the arrow x in two bands: within 56 pixels of the bottom it keeps a full panel width
     * from each side, lower rows within the panel height keep half a panel. For example with
     * 60-pixel panels, x 10 at the bottom becomes 60.
     */
    private void drawEdgeIndicator(Graphics graphics, Image arrowImage, int indicatorX, int indicatorY, int anchor) {
        // keeps the arrow clear of the HUD panels at the bottom corners
        int halfWidth = hudPanel.getWidth() / 2;
        int rightBound = GameView.screenWidth - halfWidth;
        int panelWidth = hudPanel.getWidth();
        int rightEdge = GameView.screenWidth - panelWidth;
        int bottomEdge = GameView.screenHeight - hudPanel.getHeight();
        if (indicatorY >= GameView.screenHeight - 56) {
            if (indicatorX < panelWidth) {
                indicatorX = panelWidth;
            } else if (indicatorX > rightEdge) {
                indicatorX = rightEdge;
            }
        } else if (indicatorY >= bottomEdge) {
            if (indicatorX < halfWidth) {
                indicatorX = halfWidth;
            } else if (indicatorX > rightBound) {
                indicatorX = rightBound;
            }
        }
        graphics.drawImage(arrowImage, indicatorX, indicatorY, anchor);
    }

    /**
     * Scans the view's scene slots marked -1 for the first whose stat at offset 2 is 11, 9 or 10
     * and whose stat at offset 21 is positive. It activates that sprite, sets flagBits[3] and
     * returns it, or returns null when none match.
     */
    private static Sprite findFlashTarget() {
        int scanCount = 0;
        for (int i = 0; i < GameView.sceneCount; i++) {
            if (GameView.sceneSlots[i] == -1) {
                scanCount++;
                int animType;
                int hp;
                if (((animType = Sprite.getStat(i, 2, 1)) == 11 || animType == 9 || animType == 10) && (hp = Sprite.getStat(i, 21, 2)) > 0) {
                    System.out.println(new StringBuffer().append("flash id= ").append(i).toString());
                    Sprite sprite;
                    (sprite = GameView.activateSprite(i)).flagBits[3] = true;
                    return sprite;
                }
            }
        }
        System.out.println(new StringBuffer().append("unAction=").append(scanCount).toString());
        return null;
    }

    /**
     * Counts living enemy planes into activeEnemies and draws an edge arrow for each living sprite
     * outside the screen widened by overlapRange.
     */
    private void scanSprites() {
        activeEnemies = 0;
        for (int i = GameView.numSprites - 1; i >= 0; i--) {
            Sprite sprite;
            if ((sprite = GameView.sprites[i]).isEnemyPlane() && sprite.readHp() > 0) {
                activeEnemies++;
            }
            if (sprite.readHp() > 0 && !Sprite.overlapsScreen(sprite.posX, sprite.posY, overlapRange)) {
                drawOffscreenIndicator(sprite.posX, sprite.posY);
            }
        }
    }

    /**
     * Ends a stage as cleared. It opens result page 14 over the game and adds the bonus of 50 per
     * target, 50 per plane and the mission's base score to money. For example 3 planes and 2
     * targets on mission 0 give 250 + 150 = 400.
     */
    public final void onStageClear() {
        overlayShown = true;
        currentItems = waitItems;
        setMenuState(14);
        int bonusScore = targetKills * 50 + planeKills * 50 + scoreTable[currentLevel];
        money += bonusScore;
        buildResultText(bonusScore);
    }

    /**
     * Ends a stage as failed, opening the same result page 14 with a bonus of 0.
     */
    public final void onStageFail() {
        overlayShown = true;
        currentItems = waitItems;
        setMenuState(14);
        buildResultText(0);
    }

    /**
     * Builds the rich-text result: planes shot, targets destroyed and bonus, each a label and
     * highlighted value separated by "|" segments, wrapped to the panel width for drawRetryHint.
     */
    private void buildResultText(int bonusScore) {
        resultText = new StringBuffer().append(colorTagOpen).append("\u51fb\u843d\u654c\u673a: ").append(colorTagClose)
                .append(colorTagHighlight).append(planeKills).append(colorTagClose).append("|").append("    |")
                .append(colorTagOpen).append("\u70b8\u6bc1\u76ee\u6807: ").append(colorTagClose).append(colorTagHighlight)
                .append(targetKills).append(colorTagClose).append("|").append("    |").append(colorTagOpen)
                .append("\u901a\u5173\u5956\u52b1: ").append(colorTagClose).append(colorTagHighlight).append(bonusScore)
                .append(colorTagClose).toString();
        RichTextLayout.setFont(GameView.textFont);
        menu.lineWidth = panelW;
        menu.setText(resultText);
        menu.wrapToWidth(panelW);
    }

    /**
     * Paints the result text, then two hint lines near the panel bottom that blink for 8 of every
     * 10 ticks. State 14 has its own first line.
     */
    private void drawRetryHint(Graphics graphics) {
        setFullClip(graphics);
        graphics.setFont(GameView.textFont);
        menu.paintCentered(graphics, boxX + 1, boxY + menu.lineCount);
        int centerX = GameView.centerX;
        int lineHeight = RichTextLayout.getLineHeight();
        int baseY = panelY + panelH - 2 * lineHeight - 2;
        int hintY = baseY + 3;
        if (tickCount % 10 < 8) {
            graphics.setColor(0xFFFFFF);
            if (menuState == 14) {
                graphics.drawString("\u6309\u786e\u5b9a\u952e\u91cd\u65b0\u5f00\u59cb", centerX, hintY, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u76ee\u5f55", centerX, hintY + lineHeight, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            graphics.drawString("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed\u6e38\u620f", centerX, hintY, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u76ee\u5f55", centerX, hintY + lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Resets enemy counts and sets the stage countdown for currentLevel. Levels 2 and 6 count
     * these values in seconds in updateStage, levels 1 and 3 in frames in runSpawnLogic, and other
     * levels start at 0.
     */
    public final void setStageTimer() {
        activeEnemies = 0;
        spawnCount = 0;
        if (currentLevel == 2) {
            stageTimer = 120;
        } else if (currentLevel == 1) {
            stageTimer = 1000;
        } else if (currentLevel == 3) {
            stageTimer = 900;
        } else if (currentLevel == 6) {
            stageTimer = 240;
        } else {
            stageTimer = 0;
        }
    }

    /**
     * Spawns one plane on ticks divisible by interval, using a random data slot between minType
     * and maxType. At 80 that is at most one plane per 80 ticks.
     */
    private void spawnPlane(int interval, int minType, int maxType) {
        if (tickCount % interval != 0) {
            return;
        }
        System.out.println("creat new plane");
        createPlane(ImageUtil.randomInt(minType, maxType));
    }

    /**
     * Creates an enemy plane from the data record at slotIndex. Type, animation, position, hp,
     * damages, ammo and bounding box are read from fixed offsets. It is placed on side 1 in mode
     * 2, woken, and has flags 3 and 4 set.
     */
    private static Sprite createPlane(int slotIndex) {
        ImageUtil.randomInt(0, 11);
        int spriteType = Sprite.getStat(slotIndex, 2, 1);
        int spriteAnim = Sprite.getStat(slotIndex, 3, 1);
        int posX = Sprite.getStat(slotIndex, 6, 2);
        int posY = Sprite.getStat(slotIndex, 8, 2);
        int startHp = Sprite.getStat(slotIndex, 21, 2);
        int damage = Sprite.getStat(slotIndex, 23, 2);
        int missileDamage = Sprite.getStat(slotIndex, 25, 2);
        int ammo = Sprite.getStat(slotIndex, 27, 1);
        Sprite sprite;
        (sprite = GameView.spawnSprite(spriteType, spriteAnim, posX, posY, false, 0)).setSide(1);
        sprite.setMode(2);
        sprite.wake();
        sprite.hp = startHp;
        sprite.writeHp();
        sprite.setDamage(damage);
        sprite.setMissileDamage(missileDamage);
        sprite.setAmmo(ammo);
        sprite.getWorldBox();
        sprite.getBoundBox();
        sprite.boundBox[0] = (short) Sprite.getStat(slotIndex, 10, 2);
        sprite.boundBox[1] = (short) Sprite.getStat(slotIndex, 12, 2);
        sprite.boundBox[2] = (short) Sprite.getStat(slotIndex, 14, 2);
        sprite.boundBox[3] = (short) Sprite.getStat(slotIndex, 16, 2);
        sprite.flagBits[3] = true;
        sprite.flagBits[4] = true;
        return sprite;
    }

    /**
     * Creates a side-1 sprite in mode 3 from the same record layout's type, animation and
     * position, with hp 1, and returns it for the caller to adjust.
     */
    private static Sprite createTank(int slotIndex) {
        int spriteType = Sprite.getStat(slotIndex, 2, 1);
        int spriteAnim = Sprite.getStat(slotIndex, 3, 1);
        Sprite sprite;
        (sprite = GameView.spawnSprite(spriteType, spriteAnim, Sprite.getStat(slotIndex, 6, 2), Sprite.getStat(slotIndex, 8, 2), false, 0)).setAnim(spriteAnim, true);
        sprite.setSide(1);
        sprite.setMode(3);
        sprite.wake();
        sprite.hp = 1;
        sprite.writeHp();
        sprite.getWorldBox();
        sprite.getBoundBox();
        return sprite;
    }

    /**
     * Applies the current mission's spawn and win rules on each game frame while play runs, except
     * on level scene 11. Waves keep enemy counts topped up, and a cinema is queued when the
     * level's condition is met. Later calls in a frame overwrite an earlier pending cinema.
     */
    private void runSpawnLogic() {
        if (inCinema) {
            return;
        }
        if (messageShown) {
            return;
        }
        if (overlayShown) {
            return;
        }
        if (levelSceneId == 11) {
            return;
        }
        switch (currentLevel) {
            case 0:
                // Level 0 sends a wave of 2, then one of 3, each time no enemy planes remain, then
                // queues cinema 16. spawnCount -1 stops further steps.
                if (activeEnemies == 0) {
                    if (spawnCount == 0) {
                        spawnCount = 2;
                        for (int i = 0; i < spawnCount; i++) {
                            Sprite target;
                            (target = findFlashTarget()).wake();
                            target.aiMode = 1;
                        }
                        return;
                    }
                    if (spawnCount == 2) {
                        spawnCount = 3;
                        for (int i = 0; i < spawnCount; i++) {
                            Sprite target;
                            (target = findFlashTarget()).wake();
                            target.aiMode = 1;
                        }
                        return;
                    }
                    if (spawnCount == 3) {
                        spawnCount = -1;
                        queueCinema(16);
                        return;
                    }
                }
                break;
            case 1:
                // Level 1 ends once spawnCount reaches 12 while the player lives. Meanwhile it
                // brings 4 tanks from data slots 1 to 4 every 1000 frames with a warning, and
                // keeps at least 2 enemy planes from slots 9 to 13.
                if (spawnCount >= 12) {
                    if (Sprite.player.isPlayer() && Sprite.player.readHp() > 0) {
                        spawnCount = -1;
                        queueCinema(20);
                        return;
                    }
                    return;
                }
                stageTimer--;
                if (stageTimer <= 0) {
                    stageTimer = 1000;
                    System.out.println("\u5237\u65b0\u5766\u514b");
                    for (int i = 1; i < 5; i++) {
                        Sprite tankSprite;
                        (tankSprite = createTank(i)).flagBits[3] = true;
                        tankSprite.flagBits[4] = true;
                        tankSprite.moveTarget = -1;
                    }
                    System.out.println();
                    showMessage(1, "\u6ce8\u610f\uff0c\u65b0\u7684\u88c5\u7532\u90e8\u961f\u5230\u8fbe\uff0c\u8bf7\u6ce8\u610f\u63a9\u62a4");
                }
                if (activeEnemies < 2) {
                    spawnPlane(80, 9, 13);
                    return;
                }
                break;
            case 2:
                if (activeEnemies < 3) {
                    spawnPlane(80, 2, 3);
                    return;
                }
                break;
            case 3:
                // Level 3 adds 4 tanks every 900 frames and keeps at least 2 planes from slots 5
                // to 8. Six target kills with the player alive queue cinema 20, but spawnCount
                // above 6 queues cinema 21 afterwards and replaces it.
                stageTimer--;
                if (stageTimer <= 0) {
                    stageTimer = 900;
                    System.out.println("\u5237\u65b0\u5766\u514b");
                    for (int i = 1; i < 5; i++) {
                        createTank(i);
                    }
                }
                if (activeEnemies < 2) {
                    spawnPlane(80, 5, 8);
                }
                if (targetKills >= 6) {
                    if (!Sprite.player.isPlayer() || Sprite.player.readHp() <= 0) {
                        return;
                    }
                    queueCinema(20);
                }
                if (spawnCount > 6) {
                    queueCinema(21);
                    return;
                }
                break;
            case 4:
                if (targetKills >= 11) {
                    queueCinema(18);
                    return;
                }
                break;
            case 5:
                System.out.println(new StringBuffer().append("num=").append(spawnCount).toString());
                if (spawnCount >= 7) {
                    queueCinema(17);
                    return;
                }
                break;
            case 6:
                if (spawnCount > 0) {
                    queueCinema(22);
                    return;
                }
                break;
            case 7:
                if (spawnCount >= 7) {
                    queueCinema(19);
                    return;
                }
                break;
            case 8:
                if (spawnCount >= 11) {
                    queueCinema(19);
                    return;
                }
                break;
            case 9:
                if (spawnCount >= 2) {
                    queueCinema(19);
                    return;
                }
                break;
            case 10:
                if (spawnCount >= 7) {
                    queueCinema(17);
                    return;
                }
                break;
            case 11:
                // Level 11 queues cinema 1 once and refills the player's bombs to 5, with
                // spawnCount -1 so it runs once.
                if (spawnCount >= 7) {
                    spawnCount = -1;
                    queueCinema(1);
                    Sprite.player.setCharge(5);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches menu page. It re-parks the background and bar, resets scrolling and input, prepares
     * the page's text or layout, and moves the cursor to row 0, or row 1 on the sound list when
     * sound is off. selectedIndex is also the page number, so pages open at page 1.
     */
    public final void setMenuState(int newState) {
        menuState = newState;
        layoutBg();
        layoutBar();
        resetScroll();
        GameView.resetInput();
        if (menuState == 6) {
            layoutHelpText();
        } else if (menuState == 7) {
            layoutAboutText();
        } else if (menuState == 8) {
            layoutExitPrompt();
        } else if (menuState == 18) {
            layoutMorePrompt();
        } else if (menuState == 19) {
            layoutExit();
        } else if (menuState == 16) {
            layoutRestartPrompt();
        } else if (menuState == 17) {
            layoutReturnPrompt();
        } else if (menuState == 10) {
            layoutDeletePrompt();
        } else if (menuState == 9) {
            computeMenuLayout();
        } else if (menuState == 0) {
            overlayShown = false;
            computeMenuLayout();
        } else if (menuState == 11) {
            layoutTaskDesc();
        } else if (menuState == 14 || menuState == 15) {
            // Entering a stage-end page starts track 2 once, and updateMusic leaves it alone while
            // that page shows over the game.
            stopMusic();
            playSceneMusic(2);
        }
        // Pages 12 and 13 keep the box where it is and load the mission diary text, so moving from
        // page 11 does not replay the slide-in.
        if (menuState != 12 && menuState != 13) {
            layoutBox();
        } else {
            layoutTaskText();
        }
        selectedIndex = 0;
        if (menuState == 2 && !soundEnabled) {
            selectedIndex = 1;
        }
    }

    /**
     * Fills a small triangle. Direction 1 puts the apex at (centerX, centerY) with a base size + 1
     * below, pointing up. Direction 2 puts a base along centerY and the apex size below, pointing
     * down. Directions 3 and 4 point sideways, and any other direction draws nothing visible.
     */
    private static void drawTriangleDir(Graphics graphics, int direction, int centerX, int centerY, int size, int color) {
        int px1;
        int py1;
        int px2;
        int py2;
        int px3;
        int py3;
        switch (direction) {
            case 1:
                px1 = centerX;
                py1 = centerY;
                px2 = centerX - size - 1;
                px3 = centerX + size + 1;
                py3 = py2 = centerY + size + 1;
                break;
            case 2:
                px1 = centerX - size;
                px2 = centerX + size;
                px3 = centerX;
                py3 = centerY;
                py1 = centerY;
                py2 = centerY + size;
                break;
            case 3:
                px1 = centerX;
                py1 = centerY;
                px2 = px3 = centerX + size;
                py3 = centerY - size;
                py2 = centerY + size;
                break;
            case 4:
                px2 = centerX;
                px1 = centerX;
                px3 = centerX + size;
                py1 = centerY - size;
                py3 = centerY + size;
                py2 = centerY;
                break;
            default:
                py2 = 0;
                px3 = 0;
                py3 = 0;
                px2 = 0;
                py1 = 0;
                px1 = 0;
                break;
        }
        graphics.setColor(color);
        graphics.fillTriangle(px1, py1, px2, py3, px3, py2);
    }

    /**
     * Steps a brightness level and returns it in the green and blue channels. Each call adds 25
     * until the sum passes 235, then wraps into 20 to 255: 0 gives 25, 225 gives 250, 250 gives
     * 39. For example 25 returns 0x001919.
     */
    private static int nextColor() {
        colorSeed = (colorSeed + 5) % 236 + 20;
        return colorSeed << 8 | colorSeed;
    }
}
