/*
 * Runs the whole game on one full-screen canvas driven by a fixed-rate loop: run() repaints about
 * every 50 ms, paint() hands the Graphics to updateFrame(), and updateFrame() latches keys, ticks
 * a one-second clock, then dispatches on the static gameState byte to one screen method per state.
 * Each screen method both draws and reads input in the same call, and moves on only by writing
 * gameState, often leaving previousState or savedState as the way back. Loading is spread over
 * frames by step counters, so a progress bar can be drawn between resource loads. Nearly all state
 * is static and shared (the Graphics, key bit masks, sprite sheets, sound players, the stored
 * record), so each screen relies on values that earlier screens left behind.
 */
import com.qq.sms.QQSMS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Key bits used throughout come from keyToMask, and screens test keysState & ~keysPrevState & mask
 * so that they act once per new press. 0x200000 and 0x400000 are key codes 6 and 7, which the
 * bottom-left and bottom-right touch corners also produce. 0x201 and 0x8002 move a cursor up and
 * down, 0x804 and 0x2008 step left and right, and 0x1010 (code 5 or the 5 key) confirms on several
 * screens. 0x201010 is code 6 together with the 0x1010 keys.
 */
public final class GameCanvas extends Canvas implements Runnable, GameStrings
{
    /**
     * The owner MIDlet handed to the constructor. It is only used to build smsHelper; exits and
     * platform requests go through CMIDlet.instance instead.
     */
    CMIDlet midlet;
    /**
     * Shared SMS helper. Its getFeeMode() result picks between the one-message and the two-message
     * purchase flows in updateBattle, updateSmsPurchase and drawPurchaseScreen.
     */
    public static QQSMS smsHelper;
    /**
     * Graphics of the current paint call, stored so that every draw helper can reach it without a
     * parameter. Helpers that use it are only valid while paint() is running.
     */
    static Graphics graphics = null;
    /**
     * Tables loaded once by the constructor from the Common* binary resources through DataLoader.
     * They are kept for the life of the canvas.
     */
    static short commandTable[][] = null;
    static short animTable[][][] = null;
    static short characterTable[][][] = null;
    /**
     * The two fighters of the current battle. releaseResources() clears both, loadBattleSprites()
     * rebuilds playerOne and prepareBattle() rebuilds playerTwo, so battle screens must not run
     * before those loaders.
     */
    static Fighter playerOne;
    static Fighter playerTwo;
    /**
     * Character ids, with slot 0 for the player and slot 1 for the opponent. Each one indexes
     * GameStrings.FIGHTER_PATHS, and each one plus 31 is the number passed when the fighter's body
     * Sprite is built.
     */
    static int chosenPlayers[] = new int[2];
    /**
     * Counts updateBattle frames. Its parity alternates the shake direction and the red and white
     * flash colours, and the entry wipe in updateBattle only opens while it is below 25.
     */
    static int frameCounter = 0;
    /**
     * Full-screen colour flash. flashFrames counts down once per drawStage call, except while the
     * pause menu (state 16) is drawn. flashMode 1 paints it under the fighters and 0 over them, in
     * the colour flashRed, flashGreen and flashBlue.
     */
    static int flashFrames = 0;
    static int flashMode = 0;
    static int flashRed = 0;
    static int flashGreen = 0;
    static int flashBlue = 0;
    /**
     * Screen shake. While shakeTimer is positive, updateBattle moves offsetY by shakeAmount up and
     * down on alternate frames; when it reaches zero, offsetY snaps back to 40.
     */
    static int shakeTimer = 0;
    static int shakeAmount = 0;
    /**
     * Freezes battle logic. While it is true, updateBattle skips control, contact and grab updates
     * and drawStage stops advancing actionTime. It is also set by the teach steps and by the
     * purchase gate.
     */
    static boolean overlayActive = false;
    /**
     * The current full-screen picture built by loadPakImage. Most screens draw it first, and
     * drawTitleAnimation copies it into cutsceneImages[0] for the purchase screen.
     */
    static Image backgroundImage = null;
    static Image cutsceneImages[] = null;
    static InputStream resourceStream;
    /**
     * Camera offset added to every battle position. Loaders reset it to 0,0 for menu screens and
     * setupBattleStage sets it to 0,40 before a fight.
     */
    static int offsetX = 104;
    static int offsetY = 40;
    /**
     * Round clock in seconds. setupBattleStage sets 99 when timeLimitIndex is above 0 and 60
     * otherwise, and updateBattle clamps it at 0.
     */
    static int timeLeft = 60;
    /**
     * Selects the screen method in updateFrame. The values used in this class run from 0 to 37,
     * plus 127 for the opening cutscene.
     */
    static byte gameState = 0;
    /**
     * Return or context state. The value 16 marks screens reached from the pause menu, which
     * changes what they draw and where they go back to; 4 marks a normal entry to the title menu.
     */
    static byte previousState = 0;
    /**
     * Time of the current frame. secondTickFlag is true only on frames where more than 1000 ms
     * have passed since lastTickTime, which then moves up to the current time.
     */
    static long currentTimeMillis = 0L;
    long lastTickTime = 0L;
    static boolean secondTickFlag = false;
    /**
     * Added to mainMenuIndex before a title-menu entry is chosen. It stays 0 in this class.
     */
    static int menuBase = 0;
    /**
     * Game mode: 0 fights the fixed order in storyChoices, 1 a run of random opponents, 2 and 8
     * are two-pick modes, 3 the exit path, 5 and 6 the help and about pages, 9 the teach sequence.
     * Many screens branch on it.
     */
    static int gameMode = 0;
    /**
     * Mode to use after the current one. The help pages restore gameMode from it on exit, and
     * pendingMode 0 during mode 9 sends the player on to mode 0 when the teach sequence ends. -1
     * means none.
     */
    static int pendingMode = -1;
    /**
     * Cursor row in the settings menu. drawSettingsMenu keeps it between 0 and maxMenuIndex.
     */
    int menuCursor = 1;
    static boolean vibrationOption = false;
    static boolean musicEnabled = false;
    /**
     * True when loadRecord found no stored record. Startup then installs difficulty 1 and time
     * limit 0 before writing a first record.
     */
    static boolean freshSave = true;
    /**
     * Opponent order for mode 0, built on the first confirm of a run in updateSelectMenu. Slots
     * 0..4 are a shuffle of characters 0..4 and slot 5 is always 5. loadMenuStep clears it so that
     * each run gets a new order.
     */
    int storyChoices[] = null;
    /**
     * Set on every frame of loadBattleSprites, so that the first prepareBattle frame restarts its
     * step counter at 1 instead of carrying over the loader's count.
     */
    boolean needsReload = false;
    /**
     * Per-row count of glyphs already revealed in typewriter text. Its size (2, 4 or 6) is chosen
     * by whichever screen is about to show text, and it is set back to null once that text is
     * done.
     */
    int storyCounters[] = null;
    int stageId = 0;
    int battleMusicId = 0;
    /**
     * Height used when the battle background image is recreated on the way back from the pause
     * menu's subscreens.
     */
    static int offscreenHeight = 210;
    static boolean pendingReset = false;
    /**
     * The last random stage, kept so that the next roll can avoid repeating it. randomRolled
     * limits a battle to one roll and is cleared on every updateBattle frame.
     */
    static int lastRandomStage = 0;
    static boolean randomRolled = false;
    /**
     * Stage index reached in the current run, shown on the end screen. bestLevel is the best one
     * so far and is stored in the record.
     */
    int levelReached = 0;
    static int bestLevel = 0;
    /**
     * Eight stored pairs, one per character index. Each value is written as a 4-byte big-endian
     * int, 64 bytes in all. drawSaveSkillPrompt puts lockX and lockY into the player's pair.
     */
    static int savedPairs[][] = { { 0,-1 },{ 1,-1 },{ 2,-1},{3,-1 },{ 4,-1},{5,-1 },{ 6,-1},{7,-1 } };
    /**
     * Taken from playerOne.options[45] and [46] when mode 0 is cleared, and later stored by
     * drawSaveSkillPrompt. -1 means nothing was chosen.
     */
    int lockX = -1;
    int lockY = -1;
    /**
     * Callers of drawDialogFrame treat a slideOffset below this value, or below half of it, as the
     * sign that the dialog was confirmed. This works because drawDialogFrame drops slideOffset to
     * -500 once it closes.
     */
    static int slideThreshold = -10;
    /**
     * Each SpriteSheet below loads one graphics resource and feeds the Sprites declared next to
     * it. The third Sprite constructor argument is a fixed number per sheet, such as 20 for the
     * select sheet and 31 plus the character for fighters.
     */
    static SpriteSheet playerAnim = new SpriteSheet();
    static SpriteSheet playerTwoAnim = new SpriteSheet();
    static SpriteSheet introAnim;
    static Sprite splashSprite;
    static SpriteSheet arrowAnim = new SpriteSheet();
    /**
     * Shared UI sprites from /Arrow_Z: [0] a panel animation that is rewound before each reuse,
     * [1] the settings cursor, [2] the dialog cursor, [3] the select marker, [4] the pause cursor,
     * and [5] the soft key frames drawn by drawSoftKeys.
     */
    static Sprite[] buttonSprites = new Sprite[6];
    static SpriteSheet selectPlayerAnim = new SpriteSheet();
    static Sprite[] characterSprites = new Sprite[5];
    static SpriteSheet peopleAnim0 = new SpriteSheet();
    static Sprite peopleSprite0;
    static SpriteSheet peopleAnim1 = new SpriteSheet();
    static Sprite peopleSprite1;
    static SpriteSheet peopleAnim2 = new SpriteSheet();
    static Sprite peopleSprite2;
    static SpriteSheet peopleAnim3 = new SpriteSheet();
    static Sprite peopleSprite3;
    static SpriteSheet peopleAnim4 = new SpriteSheet();
    static Sprite peopleSprite4;
    static SpriteSheet peopleAnim5 = new SpriteSheet();
    static Sprite peopleSprite5;
    static SpriteSheet characterAnim = new SpriteSheet();
    static SpriteSheet faceAnim0 = new SpriteSheet();
    static Sprite[] faceSprites0 = new Sprite[1];
    static SpriteSheet faceAnim1 = new SpriteSheet();
    static Sprite[] faceSprites1 = new Sprite[1];
    static SpriteSheet faceAnim2 = new SpriteSheet();
    static Sprite[] faceSprites2 = new Sprite[1];
    static SpriteSheet faceAnim3 = new SpriteSheet();
    static Sprite[] faceSprites3 = new Sprite[1];
    static SpriteSheet faceAnim4 = new SpriteSheet();
    static Sprite[] faceSprites4 = new Sprite[1];
    static SpriteSheet faceAnim5 = new SpriteSheet();
    static Sprite[] faceSprites5 = new Sprite[1];
    static SpriteSheet interfaceAnim = new SpriteSheet();
    /**
     * Battle HUD sprites. [2] is the round banner, whose actionId indexes GameStrings.ROUND_TEXTS.
     * [3] and [4] are overlays, and [5] holds the bar, digit and timer frames that drawHud draws
     * through clips.
     */
    static Sprite[] statusSprites = new Sprite[6];
    static SpriteSheet loadingAnim = new SpriteSheet();
    static Sprite[] loadingSprites = new Sprite[4];
    static SpriteSheet mainMenuAnim = new SpriteSheet();
    static Sprite[] menuSprites = new Sprite[8];
    static SpriteSheet cgAnim = new SpriteSheet();
    static Sprite[] cgSprites = new Sprite[5];
    static Sprite cutsceneLoop;
    static SpriteSheet stageBackground = new SpriteSheet();
    static Sprite[] stageSprites = new Sprite[3];
    static SpriteSheet adorn00Anim = new SpriteSheet();
    static Sprite[] adorn00Sprites = new Sprite[1];
    static SpriteSheet adorn01Anim = new SpriteSheet();
    static Sprite[] adorn01Sprites = new Sprite[1];
    static SpriteSheet adorn02Anim = new SpriteSheet();
    static Sprite[] adorn02Sprites = new Sprite[1];
    static SpriteSheet adorn10Anim = new SpriteSheet();
    static Sprite[] adorn10Sprites = new Sprite[1];
    static SpriteSheet adorn11Anim = new SpriteSheet();
    static Sprite[] adorn11Sprites = new Sprite[1];
    static SpriteSheet adorn20Anim = new SpriteSheet();
    static Sprite[] adorn20Sprites = new Sprite[2];
    static SpriteSheet teachAnim = new SpriteSheet();
    static Sprite[] teachSprites = new Sprite[11];
    static SpriteSheet effectAnim = new SpriteSheet();
    /**
     * General counter for steps and rows. Loaders use it as the current load step and the select
     * screen uses it as the highlighted row, so every transition resets it before the next screen
     * reads it.
     */
    static int stepCounter = 0;
    /**
     * Battle music alternation. The first pick is random between 3 and 4, and after that it flips
     * on each battle. battleMusicChosen limits the pick to once per pass through prepareBattle and
     * is cleared by updateBattle.
     */
    private static int lastBattleMusicId = 0;
    private static boolean battleMusicChosen = false;
    /**
     * Index into titleNames and titleDescriptions on the game list screen. Left and right wrap
     * around at both ends.
     */
    static int selectedTitle;
    static int textMargin;
    static int maxTextWidth;
    static String titleNames[];
    static String titleDescriptions[];
    /**
     * Width of one sample character plus 2. It places the right-hand soft key text two characters
     * from the edge.
     */
    static int softKeyCharWidth;
    /**
     * Dialog choice: 0 is the upper option and 1 the lower. Every dialog resets it to 1 after it
     * closes, so the lower option is the default.
     */
    int confirmCursor = 1;
    /**
     * Dialog animation. slideOffset eases toward 104 while the dialog is open and is forced to
     * -500 once slideOut is set; the caller then reads that as the close signal.
     */
    boolean slideOut = false;
    int slideOffset = 0;
    /**
     * Stage of the battle intro text: 0 slides in, 1 types the first lines, 2..13 pause, 14 types
     * the reply, 15..18 pause, 19 shows the key prompt, 20 and 21 show the dialog, and 22 leaves.
     */
    int introPhase = 0;
    /**
     * Slide-in offset of the intro text. It starts at -200 and is halved toward 0.
     */
    int introOffset = -200;
    int storyScrollPhase = 0;
    /**
     * Frames spent in the current teach step, counted by updateBattle while demoCounter is below
     * 5. demoPhase selects the step and teachStep a sub-step.
     */
    int demoTimer = 0;
    int demoCounter = 0;
    static int demoPhase;
    static int teachStep;
    static boolean ignoreInput;
    /**
     * Set when the teach sequence finishes and kept in the record.
     */
    static boolean eventFlag;
    /**
     * Cleared while a teach prompt waits for the player and set again once the shown move is done.
     * It is also set at the start of each fight and when a round ends.
     */
    static boolean showSpriteFlag;
    /**
     * Counts battle starts outside mode 9, capped at 4, and is stored in the record. At 3 or more
     * without fullVersion, the round clock stops and the purchase gate in updateBattle appears.
     */
    static byte purchaseLevel;
    /**
     * Gate for the round clock. It is cleared at the start of each battle and set again when the
     * start banner lets the fight begin.
     */
    static boolean timerRunning;
    /**
     * Pre-fight dialogue flag, set by setupBattleStage for the first round of mode 0.
     */
    static boolean dialogueActive;
    /**
     * Which speaker's lines are shown. keyLatched makes the first confirm swap speakers and the
     * second one close the dialogue.
     */
    boolean showFirstRow = true;
    boolean keyLatched = false;
    /**
     * Base line indexes into the glyph text tables for the two speakers, computed in
     * setupBattleStage.
     */
    int dialogueLineA = 0;
    int dialogueLineB = 0;
    static boolean skillPromptOpen;
    /**
     * Draw order of depth layers from -5 to 5. drawStage walks it so that lower layers are painted
     * first and higher ones end up in front.
     */
    static int laneOffsets[];
    /**
     * Red and white alternating full-screen flash in drawStage. It is cleared once neither fighter
     * is frozen.
     */
    static boolean flashActive;
    /**
     * Values seen at the last check in mode 8. If the opponent's hp or the player's power has not
     * changed between two checks, updateBattle refills it.
     */
    int lastHpTwo = 0;
    int lastEnergyOne = 0;
    /**
     * Frames counted after the round has ended.
     */
    int statusTicks = 0;
    /**
     * Consumed when the start banner finishes, which releases the fight.
     */
    static boolean confirmPending;
    static boolean notifyFlag;
    /**
     * X position of the scrolling notice at the bottom of the battle screen. It moves left 5 per
     * frame and wraps from -104 back to 312.
     */
    static int smsNoticeX;
    /**
     * Title menu highlight, which wraps between 0 and mainMenuMax.
     */
    int mainMenuIndex = 0;
    /**
     * Page count and current page of the help and about screens.
     */
    int storyPageCount = 0;
    int storyPage = 0;
    /**
     * Title animation state. titleSlideY moves the banner down 31 per frame once it has played,
     * and openProgress slides the menu strip up 5 per frame to -31. bannerDone and bannerShown
     * record progress, so returning to the title skips the animation.
     */
    private static int titleSlideY;
    private static int openProgress;
    private static boolean bannerDone;
    private static boolean bannerShown;
    /**
     * Opening cutscene. cutsceneIndex picks the picture band (0..60, 61..120, 121..180, 181..240,
     * 241, 242), cutsceneFade sets the size of the black bars and cutsceneFadeIn their direction.
     */
    static int cutsceneIndex;
    static int cutsceneFade;
    static boolean cutsceneFadeIn;
    /**
     * Vertical scroll of wrapped text. It is shared by every drawWrappedText call, so two
     * scrolling texts on screen at once would move together.
     */
    public static int messageScrollValue;
    /**
     * Stored once the cutscene has been seen. It enables the 0-key skip and its blinking hint.
     */
    static boolean cutsceneSkipped;
    /**
     * Settings. difficulty is 0..2 and becomes opponent option 9 as difficulty*25+25.
     * timeLimitIndex is 0..2, and 2 stops the clock. vibrateEnabled is copied to
     * playerOne.options[7].
     */
    static int difficulty;
    static int timeLimitIndex;
    static boolean vibrateEnabled;
    /**
     * True while the settings or pause menu shows its yes/no dialog on top.
     */
    boolean menuOpening = false;
    /**
     * Highest settings row the cursor may reach.
     */
    static int maxMenuIndex;
    int teachMenuCursor = 0;
    /**
     * Upper bounds for the title menu index and for the settings rows.
     */
    static int mainMenuMax;
    static int settingsMax;
    /**
     * Steps counted by the loading bar, capped at 12. A value of 0 makes drawLoading reload its
     * sprites, so callers reset it to restart the bar.
     */
    int loadProgress;
    /**
     * Position of the running sprite on the loading bar. loadDone is set once it passes 298, and
     * prepareBattle waits for that.
     */
    private static int loadBarPos;
    private static boolean loadDone;
    /**
     * Frame counter used for text blinking and, in mode 8, for the refill checks.
     */
    int stageTimer;
    /**
     * Set when the battle entry wipe opens fully. drawHud then counts comboDisplayTimer down by 4
     * per frame.
     */
    boolean skipRequested;
    /**
     * Palette index for the highlighted portrait. pickA and pickB keep it for the player and the
     * opponent.
     */
    int pickIndex;
    /**
     * Random value 0..2 rolled on each select confirm. In modes 2, 8 and 9, prepareBattle uses it
     * to pick stage 5 + choiceIndex.
     */
    int choiceIndex;
    /**
     * Row selected in the previous frame, so that slotFlags can be cleared when it changes.
     */
    int lastChoice;
    /**
     * Select progress. characterPicked is set after the first pick in two-pick modes, and
     * characterConfirmed once the last pick is made, which starts the exit countdown.
     */
    boolean characterPicked;
    boolean characterConfirmed;
    static int cursorCharacter;
    /**
     * Three flags cleared whenever the select row changes or the select screen is left.
     */
    int slotFlags[];
    private static int portraitId;
    private static String portraitPath;
    /**
     * Select screen intro slide. drawSelectScreen adds 20 per frame until it reaches 460, and only
     * then shows the panels.
     */
    private static int selectSlideOffset;
    /**
     * Palette indexes chosen for the player (pickA) and opponent (pickB) portraits, later applied
     * to their battle sheets.
     */
    private static int pickA;
    private static int pickB;
    /**
     * Stored counter that drops by one each time mode 0 is cleared. While it is above zero, the
     * save prompt leads on to the notice in state 26.
     */
    static int lockPlayerCount;
    /**
     * Scratch counter reused by many screens as scroll position, fade timer and, in drawHud, as
     * the width of each bar. Its value only means something within one screen.
     */
    int statusTickCount;
    /**
     * Scratch offset reused for wipes and slides. Each screen resets it before use.
     */
    int transitionOffset;
    /**
     * Counts the select screen's exit slide down by 30 per frame. Below -120 the battle load
     * starts.
     */
    int selectLeaveTimer;
    /**
     * Power display: whole bars and the remainder of the next bar for each side, filled by
     * drawHud.
     */
    int powerBarsOne;
    int powerRemainderOne;
    int powerBarsTwo;
    int powerRemainderTwo;
    /**
     * Countdown started when the entry wipe opens.
     */
    int comboDisplayTimer;
    /**
     * Displayed bar widths that move one pixel per frame toward the real hp width.
     */
    int leftHpDisplay;
    int rightHpDisplay;
    /**
     * Glyph text tables. Line n has lineLengths[n] glyphs, whose frame numbers start at
     * frameIds[frameBases[n]], and drawGlyph draws them from glyphSheet.
     */
    static byte lineLengths[];
    static short frameIds[];
    static short frameBases[];
    static SpriteSheet glyphSheet;
    /**
     * Small proportional font used by most text.
     */
    static Font smallFont;
    static Random randomSource;
    /**
     * Key bits collected by the key and pointer callbacks between frames and merged into keysState
     * by pollKeys. keysPrevState holds the previous frame, so screens can detect new presses.
     */
    static int keysDownMask;
    static int keysUpMask;
    static int keysPrevState;
    static int keysState;
    static int keysEdgeState;
    /**
     * Path whose entry table is cached in sfxOffsets and sfxLengths. It is compared by reference,
     * so only the same string object counts as cached.
     */
    static String loadedResource;
    /**
     * Entry count and header length of the cached pak. The header is 2 bytes plus 4 per entry.
     */
    static int sfxCount;
    static int sfxOffsets[];
    static int sfxHeaderSize;
    static int sfxLengths[];
    /**
     * Sound data, 19 entries loaded at startup. playMusic only accepts ids 0..8.
     */
    static byte midiData[][];
    /**
     * One player for music and one for effects. stopSound stops, deallocates, closes and clears
     * them.
     */
    static Player currentMusicPlayer;
    static Player sfxPlayer;
    static int sfxId;
    static int currentMusicId;
    /**
     * 77-byte record image: 5 setting bytes, 64 bytes for savedPairs, then 8 single-byte values.
     */
    static byte saveBuffer[];
    /**
     * State that was active when the app was hidden, restored by handlePauseScreen.
     */
    static byte savedState;
    /**
     * When set while in state 28 or 29, showNotify ends the app.
     */
    static boolean exitFlag;
    /**
     * Set by pause() to stop both paint and the loop's repaint until resume().
     */
    static boolean renderPaused;
    /**
     * Start time of the current loop pass, used for the 50 ms pacing.
     */
    static long lastShowTime;
    /**
     * Row is the player's character and column the opponent's. A positive entry makes the player's
     * line appear first in the pre-fight dialogue.
     */
    static int matchupTable[][];
    /**
     * Prompt text of the purchase confirmation screen in state 37.
     */
    static String purchasePrompt;
    /**
     * Purchase flow. smsSentCount is how many messages have gone out and is stored; smsStep is the
     * screen step; smsText and smsAddress hold the message being sent.
     */
    static byte smsSentCount;
    static int smsStep;
    static String smsNote;
    static String smsText;
    static String smsAddress;
    /**
     * Purchase kind: 1 full version, 2 special move, 3 revive, 4 a hint page; -1 when none is
     * pending.
     */
    static int purchaseType;
    /**
     * Purchase results. fullVersion and specialBought are stored, while reviveBought only lasts
     * for the session and starts helpTimer.
     */
    static boolean fullVersion;
    static boolean reviveBought;
    static boolean specialBought;
    /**
     * Seconds left on the revive bonus, counted down in updateFrame while reviveBought is set.
     */
    static int helpTimer;
    /**
     * Fee suffix appended to the message text in the two-message flow.
     */
    static String feeCode;

    /**
     * Initial values for the static fields. This runs once per class load, so later screens have
     * to reset anything they change.
     */
    static
    {
        selectedTitle = 0;
        textMargin = 2;
        // Right edge for purchase text: 208 minus the 2-pixel margin, so 206.
        maxTextWidth = 208 - textMargin;
        titleNames = new String[] { "\u771f\u6218\u9b42\u65e0\u53cc", "KO\u683c\u6597\u5929\u738b2010" };
        titleDescriptions = new String[] { "\u6d41\u7545\u7684\u64cd\u4f5c\u611f\u3001\u6253\u51fb\u611f\u3002\u534e\u4e3d\u7684\u8fde\u7eed\u6280\u3001\u7279\u6548\u3002\u52a0\u4e0a\u6fc0\u70ab\u7684\u7a7a\u4e2d\u8fde\u51fb\u7cfb\u7edf\uff0c\u723d\u5feb\u611f\u987f\u589e120%\u3002\u9009\u62e9\u95e8\u6d3e\uff0c\u4e0e\u6b66\u6797\u9ad8\u624b\u5bf9\u51b3\u5427\uff01\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
                "\u6fc0\u723d\u6218\u6597\u3001\u73b0\u4ee3\u6218\u4e89\u3002\u4f17\u591a\u89d2\u8272\u9f50\u4eae\u76f8\uff01\u706b\u7206\u7684\u683c\u6597+\u6b66\u5668\u5c3d\u5728\u300aKO\u683c\u6597\u5929\u738b2010\u300b\uff01\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09" };
        softKeyCharWidth = 0;
        demoPhase = 0;
        teachStep = 0;
        ignoreInput = false;
        eventFlag = false;
        showSpriteFlag = false;
        purchaseLevel = 0;
        timerRunning = true;
        dialogueActive = false;
        skillPromptOpen = false;
        // Eleven layers, each drawn in turn by drawStage and drawLayerEffects.
        laneOffsets = new int[] { -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5 };
        flashActive = false;
        confirmPending = false;
        notifyFlag = false;
        smsNoticeX = 312;
        titleSlideY = 0;
        openProgress = 0;
        bannerDone = false;
        bannerShown = false;
        cutsceneIndex = 0;
        cutsceneFade = 0;
        cutsceneFadeIn = false;
        messageScrollValue = 69;
        cutsceneSkipped = false;
        difficulty = 1;
        timeLimitIndex = 1;
        vibrateEnabled = false;
        maxMenuIndex = 1;
        mainMenuMax = 7;
        settingsMax = 4;
        loadBarPos = 0;
        loadDone = false;
        cursorCharacter = 0;
        portraitId = 0;
        portraitPath = " ";
        selectSlideOffset = 0;
        pickA = 0;
        pickB = 0;
        lockPlayerCount = 0;
        // Font handle reused by most draw calls. drawWrappedText and the purchase screen look the
        // same font up again.
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        randomSource = new Random();
        sfxOffsets = new int[50];
        sfxLengths = new int[50];
        midiData = null;
        currentMusicPlayer = null;
        sfxPlayer = null;
        sfxId = -1;
        currentMusicId = -1;
        // 5 + 8*2*4 + 8 = 77 bytes, matching the write order in saveRecord.
        saveBuffer = new byte[77];
        savedState = 0;
        exitFlag = false;
        renderPaused = false;
        lastShowTime = 0L;
        // One row per player character 0..7, one column per opponent, read only by
        // setupBattleStage.
        matchupTable = new int[][] { { 1, 0, 0, 1, 1, 1, 0, 0 }, { 1, 1, 0, 0, 0, 1, 1, 0 }, { 1, 1, 1, 0, 1, 1, 1, 0 },
                { 0, 1, 1, 1, 1, 0, 1, 0 }, { 0, 1, 0, 0, 1, 1, 1, 0 }, { 0, 0, 0, 1, 0, 0, 0, 0 }, { 1, 0, 0, 1, 0, 1, 1, 0 },
                { 1, 1, 1, 1, 1, 1, 1, 1 } };
        purchasePrompt = "\u641e\u7b11\u5fc5\u6740\u529f\u80fd\u6682\u672a\u5f00\u542f\uff0c\u9700\u8d2d\u4e70\u540e\u5f00\u542f\uff0c\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70\uff1f";
        smsSentCount = 0;
        smsStep = 0;
        smsNote = "";
        purchaseType = -1;
        fullVersion = false;
        reviveBought = false;
        specialBought = false;
        helpTimer = 0;
        feeCode = "";
    }

    /**
     * loadAnimations must run first, because it fills Sprite's static tables for all 39 ids before
     * any screen builds a Sprite. The three DataLoader tables follow.
     */
    public GameCanvas(CMIDlet owner)
    {
        loadProgress = 0;
        skipRequested = false;
        pickIndex = 0;
        choiceIndex = 0;
        lastChoice = 0;
        characterPicked = false;
        characterConfirmed = false;
        slotFlags = new int[3];
        comboDisplayTimer = 65;
        leftHpDisplay = 65;
        rightHpDisplay = 65;
        midlet = owner;
        smsHelper = new QQSMS(midlet);
        // Full screen is set before the first paint, and all layout assumes a 208 by 208 area.
        setFullScreenMode(true);
        loadAnimations();
        commandTable = DataLoader.loadIndex("/CommondefIndex.bin");
        animTable = DataLoader.loadTriggers("/Commontrigger.bin");
        characterTable = DataLoader.loadCommonData("/Commondata.bin");
    }

    /**
     * Canvas callback. It keeps the Graphics for this frame, runs one updateFrame step and
     * swallows any exception, so one bad frame does not stop the loop.
     */
    public final void paint(Graphics g)
    {
        // While paused nothing runs, so game time and input stay frozen until resume().
        if (renderPaused)
        {
            return;
        }

        graphics = g;
        
        try
        {
            updateFrame();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();           
        }
    }

    /**
     * One frame: latch keys, update the one-second tick, restart music that is only realized, then
     * run the screen for gameState.
     */
    private final void updateFrame()
    {   
        // Must come before any screen, so that keysState and keysPrevState describe this frame.
        pollKeys();
        currentTimeMillis = System.currentTimeMillis();
        secondTickFlag = false;
       
        // More than 1000 ms since the last tick raises secondTickFlag for this frame only. That is
        // what makes timeLeft drop by one per second.
        if (currentTimeMillis - lastTickTime > 1000L)
        {
            // The revive bonus counts down once per second while it is active.
            if (reviveBought && helpTimer > 0)
            {
                helpTimer--;
            }

            secondTickFlag = true;
            lastTickTime = currentTimeMillis;
        }

        try
        {
            // A music player still in the REALIZED state is started here. Errors are ignored, so
            // the next frame simply tries again.
            if (currentMusicPlayer != null && currentMusicPlayer.getState() == Player.REALIZED)
            {
                currentMusicPlayer.start();
            }
        }
        catch (MediaException mediaexception) { }
        catch (IllegalStateException illegalstateexception) { }

        switch (gameState)
        {
            case 0:
                drawIntroSplash();
                return;

            case 1:
                drawMusicPrompt();
                return;

            case 2:
                drawSplashAnim();
                return;

            case 3: 
                loadMainMenu();
                return;

            case 4:
                startLoadingPhase();
                return;

            case 5:
                updateTitleMenu();
                return;

            case 6:
                loadSelectSprites();
                return;

            case 7:
                updateSelectMenu();
                resetKeys();
                return;

            // States 8 and 36 draw nothing.
            case 8: 
                return;

            case 9:
                loadBattleSprites();
                return;

            case 10:
                prepareBattle();
                return;

            case 11:
                updateBattle();
                return;

            case 12:
                drawHelpAboutScreen();
                return;

            case 13:
                setupBattleStage();
                return;

            // State 14 is a one-frame entry into settings: it becomes 15 and falls through to
            // drawSettingsMenu, just like state 15.
            case 14:
                gameState = 15; 
                break;

            case 15:
                break;

            case 16:
                drawPauseMenu();
                return;

            case 17:
                drawNoticeScreen();
                return;

            case 18:
                drawStoryScroll();
                return;

            case 19:
                drawBattleIntro();
                return;

            case 20:
                drawQuitConfirm();
                return;

            case 21:
                handlePauseScreen();
                return;

            case 22:
                drawSaveSkillPrompt();
                return;

            case 23:
                drawInfoScreen();
                return;

            case 25:
                drawLockedNotice();
                return;

            case 26:
                drawLockPlayerScreen();
                return;

            case 27:
                updateSmsPurchase();
                return;

            case 30: 
                drawStatusScreen();
                return;

            case 31:
                drawExitConfirm();
                return;

            case 32: 
            case 33: 
                drawGameListScreen();
                return;

            case 34:
                drawModeLockedScreen();
                return;

            case 36: 
                return;

            case 37: 
                drawSmsConfirm();
                return;

            case 127: 
                drawCutscene();
                return;

            default: 
                return;
        }

        // Only states 14 and 15 reach this line.
        drawSettingsMenu();
    }

    /**
     * Resume screen (state 21), shown after the app comes back. It draws the dialog notice and, on
     * a new press of key code 6, restores savedState along with the music for it.
     */
    private final void handlePauseScreen()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        drawDialogFrame();
        drawSoftKeys(0, -1);
        // Dialog state is reset every frame, so the screen that is resumed starts with a closed
        // dialog and the lower choice selected.
        slideOut = false;
        confirmCursor = 1;
        slideOffset = 0;
        stepCounter = 0;
        if((keysState & ~keysPrevState & 0x200000) != 0)
        {
            gameState = savedState;
            // Music per restored screen: 5 for the text screens, 1 for menus, 2 for select and 0
            // for the splash scroll. A battle goes to the pause menu (16) instead of straight back
            // into the fight.
            switch(gameState)
            {
            case 18: 
                playMusic(5,99,100);
                return;

            case 19: 
                playMusic(5,99,100);
                return;

            case 11: 
                gameState = 16;
                break;

            case 12: 
            case 15: 
                // Settings or help reached from the pause menu do not restart menu music.
                if(previousState != 16)
                {
                    playMusic(1,99,100);
                    return;
                }
                break;

            case 5: 
            case 127: 
                playMusic(1,99,100);
                return;

            case 7: 
                playMusic(2,99,100);
                return;

            case 2: 
                // The splash scroll restarts its loading counter along with its music.
                loadProgress = 0;
                playMusic(0,99,100);
                return;

             default:
                break;
            }
        }
    }

    /**
     * State 26: the dialog frame shows its notice, and any new key closes it. The slide-out then
     * returns to the main menu loader.
     */
    private final void drawLockPlayerScreen() 
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        drawDialogFrame();
        if(slideOffset < slideThreshold)
        {
            gameState = 3;
        }
    }

    /**
     * State 22: yes/no dialog. On yes, the lockX and lockY values go into the player's savedPairs
     * entry and the record is written.
     */
    private final void drawSaveSkillPrompt()
    {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        drawDialogFrame();
        // The dialog has closed. The threshold -10 is met by the -500 that drawDialogFrame sets on
        // close.
        if (slideOffset < slideThreshold)
        {
            slideOut = false;
            slideOffset = 0;
            if (confirmCursor == 0)
            {
                savedPairs[chosenPlayers[0]][0] = lockX;
                savedPairs[chosenPlayers[0]][1] = lockY;
                saveRecord();
            }
            // While lockPlayerCount is non-zero, the notice screen comes first.
            if (lockPlayerCount != 0)
            {
                gameState = 26;
            }
            else
            {
                gameState = 3;
            }
            System.out.println(new StringBuffer().append("s_lockplayer:").append(lockPlayerCount).toString());
            confirmCursor = 1;
        }
    }

    /**
     * State 17: end-of-run screen. Modes other than 0 and 1 ask yes/no, where yes reloads the
     * select screen and no goes to the main menu; modes 0 and 1 only show text and leave on any
     * key.
     */
    private final void drawNoticeScreen()
    {
        // Drops the background image, so its memory can be reclaimed while this plain screen is
        // shown.
        backgroundImage = null;
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setFont(smallFont);
        if (gameMode != 1 && gameMode != 0)
        {
            drawDialogFrame();
            // Half the threshold, -5, is still met by the -500 set on close.
            if (slideOffset < slideThreshold / 2)
            {
                slideOut = false;
                slideOffset = 0;
                if (confirmCursor == 0)
                {
                    loadProgress = 0;
                    gameState = 6;
                }
                else
                {
                    stepCounter = 0;
                    gameState = 3;
                }
                confirmCursor = 1;
            }
        }
        else
        {
            if (gameMode == 1)
            {
                // Mode 1 shows the stage reached and the best record.
                drawShadowText(new StringBuffer().append("\u60a8\u5df2\u6210\u529f\u95ef\u8fc7 ").append(levelReached).append(" \u5173")
                        .toString(), -1, -10921473, 104, 74, 17);
                drawShadowText(new StringBuffer().append("\u76ee\u524d\u6700\u9ad8\u8bb0\u5f55").append(bestLevel).append(" \u5173")
                        .toString(), -1, -10921473, 104, 134, 17);
                drawShadowText("\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", -1, -10921473, 104, 104, 33);
            }
            else
            {
                drawShadowText("\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", -1, -10921473, 104, 104, 33);
            }
            // No mask is applied, so any new key at all returns.
            if ((keysState & ~keysPrevState) != 0)
            {
                confirmCursor = 1;
                stepCounter = 0;
                gameState = 3;
                return;
            }
        }
    }

    /**
     * State 4: loads title background 4 and enters the title menu in state 5. previousState 4
     * marks a normal entry.
     */
    private final void startLoadingPhase()
    {
        loadBackground(4, 0);
        previousState = 4;
        gameState = 5;
    }

    /**
     * State 3: runs loadMenuStep one step per frame under a loading bar. When the steps run out
     * (the return value is not 1), it starts menu music and moves on to state 4.
     */
    private final void loadMainMenu()
    {
        selectLeaveTimer = 0;
        transitionOffset = 0;
        statusTickCount = 0;
        // Seven steps size the bar. loadProgress climbs by 1 per frame, so the bar is full at
        // frame 7; below 8 steps, drawLoading draws no running sprites.
        drawLoading(7);
        if (loadMenuStep(stepCounter) != 1)
        {
            playMusic(1, 99, 100);
            gameState = 4;
        }
        // Incremented even after the last step; the next screen resets it.
        stepCounter++;
    }

    /**
     * State 0: shows the splash sprite while loadStartupStep runs steps 0..7, one per frame. After
     * step 8 returns -1, it waits for the splash animation and then loads the record and moves on
     * to the main menu loader.
     */
    private final void drawIntroSplash()
    {
        graphics.setColor(16749056);
        graphics.fillRect(0, 0, 208, 208);
        if (splashSprite != null)
        {
            // splashSprite only exists once step 2 has run.
            drawSprite(splashSprite, 104, 104);
        }
        // Steps 0..7 return 1. Any higher step returns -1, which means startup loading is
        // finished.
        if (loadStartupStep(stepCounter) != -1)
        {
            stepCounter++;
            return;
        }
        stepCounter++;
        // Both conditions must hold: the splash has played through, and more than 20 frames have
        // passed since startup began.
        if (splashSprite.finished && stepCounter > 20)
        {
            loadRecord();
            if (freshSave)
            {
                difficulty = 1;
                timeLimitIndex = 0;
            }
            loadBackground(0, 0);
            // Music is turned on only when confirmCursor is 0 at this point, and saveRecord then
            // writes that value over whatever loadRecord read.
            musicEnabled = confirmCursor == 0;
            slideOut = false;
            confirmCursor = 1;
            slideOffset = 0;
            stepCounter = 0;
            saveRecord();
            stageTimer = 0;
            transitionOffset = 0;
            statusTickCount = 0;
            skipRequested = false;
            gameState = 3;
            // The splash sheet is released here because this screen was its only user.
            introAnim.release();
            System.gc();
        }
    }

    /**
     * State 1: the yes/no music dialog. Once it closes (-500 is below -50), it applies the same
     * setup as the end of the splash screen, with confirmCursor 0 turning music on.
     */
    private final void drawMusicPrompt()
    {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        drawDialogFrame();
        if (slideOffset <= -50)
        {
            loadRecord();
            if (freshSave)
            {
                difficulty = 1;
                timeLimitIndex = 0;
            }
            loadBackground(0, 0);
            musicEnabled = confirmCursor == 0;
            slideOut = false;
            confirmCursor = 1;
            slideOffset = 0;
            stepCounter = 0;
            saveRecord();
            stageTimer = 0;
            transitionOffset = 0;
            statusTickCount = 0;
            skipRequested = false;
            gameState = 3;
        }
    }

    /**
     * State 9: loads the player's assets over several frames, one stepCounter value per frame, and
     * hands over to prepareBattle in state 10 once the counter passes 6.
     */
    private final void loadBattleSprites()
    {
        characterPicked = false;
        selectLeaveTimer = 0;
        transitionOffset = 0;
        statusTickCount = 0;
        pickIndex = 0;
        loadProgress = 0;
        selectSlideOffset = 0;
        // Incremented before the switch, so the first frame sees 1 when the previous screen left
        // stepCounter at 0.
        stepCounter++;
        // Mode 9 always uses character 4 for the player.
        if (gameMode == 9)
        {
            chosenPlayers[0] = 4;
        }
        switch (stepCounter)
        {
            case 1:
                // Step 1 frees the menu and select sheets before any battle sheet loads, which
                // keeps both sets out of memory at the same time.
                stopAllSound();
                mainMenuAnim.release();
                peopleAnim0.release();
                peopleAnim1.release();
                peopleAnim2.release();
                peopleAnim3.release();
                peopleAnim4.release();
                peopleAnim5.release();
                selectPlayerAnim.release();
                System.gc();
                break;

            case 2:
                interfaceAnim.load("/interface_z");
                interfaceAnim.selectPalette(0, 60);
                statusSprites[0] = new Sprite(-1, -1, 7, 0, interfaceAnim, true);
                statusSprites[1] = new Sprite(-1, -1, 7, 1, interfaceAnim, true);
                statusSprites[2] = new Sprite(-1, -1, 7, 3, interfaceAnim, true);
                statusSprites[3] = new Sprite(-1, -1, 7, 9, interfaceAnim, true);
                statusSprites[4] = new Sprite(-1, -1, 7, 10, interfaceAnim, true);
                // statusSprites[5] is only drawn by explicit frame number, through drawFrame and
                // clips in drawHud.
                statusSprites[5] = new Sprite(-1, -1, 7, -1, interfaceAnim, false);
                break;

            case 3:
                playerOne = new Fighter(chosenPlayers[0]);
                break;

            case 4:
                // The teach sheet is only loaded for mode 9.
                if (gameMode == 9)
                {
                    teachAnim.load("/Teach_Z");
                    teachAnim.selectPalette(0, 0);
                    teachSprites[0] = new Sprite(-1, -1, 37, 0, teachAnim, true);
                    teachSprites[1] = new Sprite(-1, -1, 37, 1, teachAnim, true);
                    teachSprites[2] = new Sprite(-1, -1, 37, 2, teachAnim, true);
                    teachSprites[3] = new Sprite(-1, -1, 37, 3, teachAnim, true);
                    teachSprites[4] = new Sprite(-1, -1, 37, 4, teachAnim, true);
                    teachSprites[5] = new Sprite(-1, -1, 37, 5, teachAnim, true);
                    teachSprites[6] = new Sprite(-1, -1, 37, 6, teachAnim, true);
                    teachSprites[7] = new Sprite(-1, -1, 37, 7, teachAnim, true);
                    teachSprites[8] = new Sprite(-1, -1, 37, 8, teachAnim, true);
                    teachSprites[9] = new Sprite(-1, -1, 37, 9, teachAnim, true);
                    teachSprites[10] = new Sprite(-1, -1, 37, 10, teachAnim, true);
                }
                break;

            case 5:
                playerAnim = new SpriteSheet();
                // The player sheet uses the palette picked on the select screen (pickA).
                playerAnim.load(GameStrings.FIGHTER_PATHS[chosenPlayers[0]]);
                playerAnim.selectPalette(pickA, 0);
                playerOne.loadSprites(GameStrings.FIGHTER_PATHS[chosenPlayers[0]]);
                playerOne.bodySprite = new Sprite(-1, -1, chosenPlayers[0] + 31, 0, playerAnim, true);
                break;

            case 7:
                effectAnim.load("/effect");
                effectAnim.selectPalette(0, 0);
                break;

            default:
                break;
        }
        // Tells prepareBattle to restart its counter at 1 on its first frame.
        needsReload = true;
        drawLoading(12);
        // The frame that reaches 7 loads the effect sheet first and then leaves, because this
        // check follows the switch. Step 6 has no work.
        if (stepCounter > 6)
        {
            gameState = 10;
        }
    }

    /**
     * State 6: loads the select screen over stepCounter values 1..5, then starts the select menu
     * (state 7) with select music.
     */
    private final void loadSelectSprites()
    {
        // Mode 9 turns into mode 0 here, which is how the teach sequence leads into mode 0.
        if (gameMode == 9)
        {
            gameMode = 0;
        }
        demoPhase = 0;
        offsetX = 0;
        offsetY = 0;
        // Negative values hold off input and slide the panels in. drawSelectScreen counts
        // statusTickCount up by 20 and selectLeaveTimer by 30 per frame, back to 0.
        statusTickCount = -100;
        selectLeaveTimer = -120;
        transitionOffset = 0;
        if (gameMode == 9)
        {
            chosenPlayers[0] = 0;
        }
        // Unlike loadBattleSprites, this loader increments stepCounter after the switch.
        switch (stepCounter)
        {
            case 1:
                releaseResources();
                loadBackground(4, 0);
                mainMenuAnim.release();
                System.gc();
                break;

            case 2:
                selectPlayerAnim.load("/UIselectPlayer");
                selectPlayerAnim.selectPalette(0, 0);
                characterSprites[0] = new Sprite(-1, -1, 20, 0, selectPlayerAnim, true);
                characterSprites[1] = new Sprite(-1, -1, 20, 1, selectPlayerAnim, true);
                characterSprites[2] = new Sprite(-1, -1, 20, 2, selectPlayerAnim, true);
                characterSprites[3] = new Sprite(-1, -1, 20, 3, selectPlayerAnim, true);
                characterSprites[4] = new Sprite(-1, -1, 20, 4, selectPlayerAnim, true);
                break;

            case 4:
                peopleAnim0.load("/UIpeople_00");
                peopleAnim0.selectPalette(0, 0);
                peopleSprite0 = new Sprite(-1, -1, 14, 0, peopleAnim0, true);
                peopleAnim1.load("/UIpeople_01");
                peopleAnim1.selectPalette(0, 0);
                peopleSprite1 = new Sprite(-1, -1, 15, 0, peopleAnim1, true);
                peopleAnim2.load("/UIpeople_02");
                peopleAnim2.selectPalette(0, 0);
                peopleSprite2 = new Sprite(-1, -1, 16, 0, peopleAnim2, true);
                peopleAnim3.load("/UIpeople_03");
                peopleAnim3.selectPalette(0, 0);
                peopleSprite3 = new Sprite(-1, -1, 17, 0, peopleAnim3, true);
                peopleAnim4.load("/UIpeople_04");
                peopleAnim4.selectPalette(0, 0);
                peopleSprite4 = new Sprite(-1, -1, 18, 0, peopleAnim4, true);
                peopleAnim5.load("/UIpeople_05");
                peopleAnim5.selectPalette(0, 0);
                peopleSprite5 = new Sprite(-1, -1, 19, 0, peopleAnim5, true);
                break;

            case 5:
                loadingAnim.load("/loading_anim");
                loadingAnim.selectPalette(0, 0);
                loadingSprites[2] = new Sprite(-1, -1, 27, 2, loadingAnim, true);
                loadingSprites[3] = new Sprite(-1, -1, 27, 3, loadingAnim, true);
                break;

            default:
                break;
        }
        drawLoading(6);
        stepCounter++;
        // Once past 6, it resets the counters and flags the select screen relies on.
        if (stepCounter > 6)
        {
            stepCounter = 0;
            characterPicked = false;
            characterConfirmed = false;
            playMusic(2, 99, 100);
            gameState = 7;
        }
    }

    /**
     * State 10: loads the opponent, stage and faces one step per frame, then waits for the loading
     * bar to finish before setting up the stage in state 13.
     */
    private final void prepareBattle()
    {
        // After the first frame, each frame advances the counter and stops sound. On the first
        // frame after loadBattleSprites, needsReload forces step 1.
        if (!needsReload)
        {
            stopAllSound();
            stepCounter++;
        }
        else
        {
            stepCounter = 1;
            needsReload = false;
        }
        switch (stepCounter)
        {
            case 1:
                // Modes other than 2, 8 and 9 roll a random stage 5..7 and reroll once if it
                // equals the previous stage. The roll happens once per battle, because
                // randomRolled stays set until updateBattle clears it.
                if (gameMode != 2 && gameMode != 8 && gameMode != 9 || choiceIndex == 5)
                {
                    if (!randomRolled)
                    {
                        lastRandomStage = stageId;
                        // randomRange(5, 8) returns 5, 6 or 7.
                        int stage = randomRange(5, 8);
                        if (lastRandomStage == stage)
                        {
                            stage = randomRange(5, 8);
                        }
                        stageId = stage;
                        randomRolled = true;
                    }
                }
                else
                {
                    // choiceIndex is 0..2 from the select screen, which gives stages 5..7.
                    stageId = choiceIndex + 5;
                }
                // Releases the old background before loadBackground builds the stage one in step
                // 2.
                backgroundImage = null;
                break;

            case 2:
                loadBackground(stageId, 0);
                break;

            case 3:
                if (gameMode == 0)
                {
                    // Mode 0 fights storyChoices in order, and levelReached is the index of the
                    // next opponent.
                    playerOne.stageIndex = levelReached;
                    chosenPlayers[1] = storyChoices[playerOne.stageIndex];
                    break;
                }
                if (gameMode == 1)
                {
                    // Every sixth stage (stageIndex 5, 11, ...) the opponent is character 5.
                    // Otherwise it is a random 0..5 that differs from the last opponent, redrawn
                    // until it does.
                    if ((playerOne.stageIndex + 1) % 6 == 0)
                    {
                        chosenPlayers[1] = 5;
                        break;
                    }
                    int previous = chosenPlayers[1];
                    chosenPlayers[1] = randomRange(0, 6);
                    while (chosenPlayers[1] == previous)
                    {
                        chosenPlayers[1] = randomRange(0, 6);
                    }
                    break;
                }
                if (gameMode == 9)
                {
                    chosenPlayers[1] = 1;
                }
                break;

            case 4:
                playerTwo = new Fighter(chosenPlayers[1]);
                break;

            case 6:
                playerTwoAnim = new SpriteSheet();
                playerTwoAnim.load(GameStrings.FIGHTER_PATHS[chosenPlayers[1]]);
                // When both sides use the same character, the opponent gets palette 0; otherwise
                // it gets the palette picked for it (pickB).
                if (pickA == 1 && chosenPlayers[0] == chosenPlayers[1])
                {
                    playerTwoAnim.selectPalette(0, 0);
                }
                else if (pickA == 0 && chosenPlayers[0] == chosenPlayers[1])
                {
                    playerTwoAnim.selectPalette(0, 0);
                }
                else
                {
                    playerTwoAnim.selectPalette(pickB, 0);
                }
                playerTwo.loadSprites(GameStrings.FIGHTER_PATHS[chosenPlayers[1]]);
                playerTwo.bodySprite = new Sprite(-1, -1, chosenPlayers[1] + 31, 0, playerTwoAnim, true);
                // Portrait sheet by character: 0 uses face_04, 1 face_03, 2 face_01, 3 face_02, 4
                // face_05 and 5 face_00. The same mapping is repeated for the opponent, so a
                // mirror match loads one sheet twice.
                switch (playerOne.characterId)
                {
                    case 0:
                        faceAnim4.load("/face_04");
                        faceAnim4.selectPalette(0, 0);
                        faceSprites4[0] = new Sprite(-1, -1, 25, -1, faceAnim4, false);
                        break;

                    case 1:
                        faceAnim3.load("/face_03");
                        faceAnim3.selectPalette(0, 0);
                        faceSprites3[0] = new Sprite(-1, -1, 24, -1, faceAnim3, false);
                        break;

                    case 2:
                        faceAnim1.load("/face_01");
                        faceAnim1.selectPalette(0, 0);
                        faceSprites1[0] = new Sprite(-1, -1, 22, -1, faceAnim1, false);
                        break;

                    case 3:
                        faceAnim2.load("/face_02");
                        faceAnim2.selectPalette(0, 0);
                        faceSprites2[0] = new Sprite(-1, -1, 23, -1, faceAnim2, false);
                        break;

                    case 4:
                        faceAnim5.load("/face_05");
                        faceAnim5.selectPalette(0, 0);
                        faceSprites5[0] = new Sprite(-1, -1, 26, -1, faceAnim5, false);
                        break;

                    case 5:
                        faceAnim0.load("/face_00");
                        faceAnim0.selectPalette(0, 0);
                        faceSprites0[0] = new Sprite(-1, -1, 21, -1, faceAnim0, false);
                        break;

                    default:
                        break;
                }
                switch (playerTwo.characterId)
                {
                    case 0:
                        faceAnim4.load("/face_04");
                        faceAnim4.selectPalette(0, 0);
                        faceSprites4[0] = new Sprite(-1, -1, 25, -1, faceAnim4, false);
                        break;

                    case 1:
                        faceAnim3.load("/face_03");
                        faceAnim3.selectPalette(0, 0);
                        faceSprites3[0] = new Sprite(-1, -1, 24, -1, faceAnim3, false);
                        break;

                    case 2:
                        faceAnim1.load("/face_01");
                        faceAnim1.selectPalette(0, 0);
                        faceSprites1[0] = new Sprite(-1, -1, 22, -1, faceAnim1, false);
                        break;

                    case 3:
                        faceAnim2.load("/face_02");
                        faceAnim2.selectPalette(0, 0);
                        faceSprites2[0] = new Sprite(-1, -1, 23, -1, faceAnim2, false);
                        break;

                    case 4:
                        faceAnim5.load("/face_05");
                        faceAnim5.selectPalette(0, 0);
                        faceSprites5[0] = new Sprite(-1, -1, 26, -1, faceAnim5, false);
                        break;

                    case 5:
                        faceAnim0.load("/face_00");
                        faceAnim0.selectPalette(0, 0);
                        faceSprites0[0] = new Sprite(-1, -1, 21, -1, faceAnim0, false);
                        break;

                    default:
                        break;
                }
                break;

            case 7:
                // Clears the stage sprite slots, so a stage without a base layer leaves none
                // behind from the previous one.
                for (int i = 0; i < stageSprites.length; i++)
                {
                    stageSprites[i] = null;
                }
                // Music pick: the first battle chooses 3 or 4 at random, and after that the track
                // alternates.
                if (!battleMusicChosen)
                {
                    if (lastBattleMusicId == 0)
                    {
                        battleMusicId = randomRange(3, 5);
                        lastBattleMusicId = battleMusicId;
                    }
                    else if (lastBattleMusicId == 3)
                    {
                        battleMusicId = 4;
                        lastBattleMusicId = battleMusicId;
                    }
                    else if (lastBattleMusicId == 4)
                    {
                        battleMusicId = 3;
                        lastBattleMusicId = battleMusicId;
                    }
                    battleMusicChosen = true;
                }
                // Stage 6 has no separate base sprite. drawStage only draws the background image
                // and its two ornaments for it.
                switch (stageId)
                {
                    case 5:
                        stageBackground.load("/changjing_0");
                        stageBackground.selectPalette(0, 0);
                        stageSprites[0] = new Sprite(-1, -1, 1, -1, stageBackground, false);
                        adorn00Anim.load("/changjing0_adorn0");
                        adorn00Anim.selectPalette(0, 0);
                        adorn00Sprites[0] = new Sprite(-1, -1, 8, 0, adorn00Anim, true);
                        adorn01Anim.load("/changjing0_adorn1");
                        adorn01Anim.selectPalette(0, 0);
                        adorn01Sprites[0] = new Sprite(-1, -1, 9, 0, adorn01Anim, true);
                        adorn02Anim.load("/changjing0_adorn2");
                        adorn02Anim.selectPalette(0, 0);
                        adorn02Sprites[0] = new Sprite(-1, -1, 10, 0, adorn02Anim, true);
                        break;

                    case 6:
                        adorn10Anim.load("/changjing1_adorn0");
                        adorn10Anim.selectPalette(0, 0);
                        adorn10Sprites[0] = new Sprite(-1, -1, 11, 0, adorn10Anim, true);
                        adorn11Anim.load("/changjing1_adorn1");
                        adorn11Anim.selectPalette(0, 0);
                        adorn11Sprites[0] = new Sprite(-1, -1, 12, 0, adorn11Anim, true);
                        break;

                    case 7:
                        stageBackground.load("/changjing_2");
                        stageBackground.selectPalette(0, 0);
                        stageSprites[0] = new Sprite(-1, -1, 3, -1, stageBackground, false);
                        adorn20Anim.load("/changjing2_adorn0");
                        adorn20Anim.selectPalette(0, 0);
                        adorn20Sprites[0] = new Sprite(-1, -1, 13, 0, adorn20Anim, true);
                        adorn20Sprites[1] = new Sprite(-1, -1, 13, 1, adorn20Anim, true);
                        break;

                    default:
                        break;
                }
                break;

            case 8:
                // Resets the entry wipe flag and the combo timer before the fight.
                skipRequested = false;
                comboDisplayTimer = 65;
                break;

            default:
                break;
        }
        drawLoading(12);
        // Steps past 8 do nothing but advance the loading bar. From step 14, the state changes as
        // soon as drawLoading reports loadDone.
        if (stepCounter > 13)
        {
            if (loadDone)
            {
                loadingAnim.release();
                loadBarPos = 0;
                loadProgress = 0;
            }
            if (loadDone)
            {
                stepCounter = 0;
                gameState = 13;
                loadDone = false;
                loadBarPos = 0;
                loadProgress = 0;
            }
        }
    }

    /**
     * State 34, shown when a locked title menu entry is chosen. After the panel animation plays,
     * it prints GameStrings.LOCKED_MODE_LINES and returns to the title menu on a new key code 6
     * press.
     */
    private final void drawModeLockedScreen()
    {
        graphics.drawImage(backgroundImage, 104, 104, 3);
        drawSprite(buttonSprites[0], 0, 0);
        if (buttonSprites[0].finished)
        {
            graphics.setClip(0, 0, 208, 208);
            graphics.setFont(smallFont);
            for (int i = 0; i < GameStrings.LOCKED_MODE_LINES.length; i++)
            {
                // Line spacing is the sample character's width plus 2.
                drawShadowText(GameStrings.LOCKED_MODE_LINES[i], -16777216, 16777164, 104, 82 + (graphics.getFont().stringWidth("\u6676") + 2) * i, 17);
            }
        }
        drawSoftKeys(0, -1);
        if ((keysState & ~keysPrevState & 0x200000) != 0)
        {
            gameState = 5;
        }
    }

    /**
     * State 31: asks before leaving. Key code 6 asks the platform to open the GameCenterUrl app
     * property and then destroys the MIDlet; key code 7 returns to the title menu.
     */
    private final void drawExitConfirm()
    {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(16777215);
        graphics.setFont(smallFont);
        graphics.drawString("\u4f60\u786e\u5b9a\u8981\u8bbf\u95eeQQ\u6e38\u620f", 104, 84, 17);
        graphics.drawString("\u4e2d\u5fc3\u5e76\u9000\u51fa\u6e38\u620f\u5417?", 104, 124, 17);
        drawSoftKeys(0, 1);
        String appProperty = CMIDlet.instance.getAppProperty("GameCenterUrl");
        if ((keysState & ~keysPrevState & 0x200000) != 0)
        {
            try
            {
                // destroyApp runs whether or not platformRequest throws.
                CMIDlet.instance.platformRequest(appProperty);
            }
            catch (Exception exception)
            {
                CMIDlet.instance.destroyApp(false);
            }
            CMIDlet.instance.destroyApp(false);
            return;
        }
        if ((keysState & ~keysPrevState & 0x400000) != 0)
        {
            gameState = 5;
        }
    }

    /**
     * States 32 and 33: browse two other titles with left and right, showing an image, a name and
     * a scrolling description. Key code 6 opens the title's Tj<n>Url property and exits; key code
     * 7 exits in state 33 and returns to the title menu otherwise.
     */
    private final void drawGameListScreen()
    {
        // Measured with whatever font is still set from the last draw, before smallFont is set
        // below.
        softKeyCharWidth = graphics.getFont().stringWidth("\u6676") + 2;
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setFont(smallFont);
        if (gameState == 20)
        {
            selectedTitle = 3;
        }
        else
        {
            if ((keysState & ~keysPrevState & 0x804) != 0)
            {
                // Wraps around: from 0 it subtracts -(length - 1) and lands on the last entry, 1
                // for two titles. messageScrollValue 10 restarts the description scroll.
                selectedTitle -= selectedTitle > 0 ? 1 : -(titleDescriptions.length - 1);
                messageScrollValue = 10;
            }
            if ((keysState & ~keysPrevState & 0x2008) != 0)
            {
                // From the last entry it subtracts length - 1 and lands on 0.
                selectedTitle += selectedTitle < titleDescriptions.length - 1 ? 1 : -(titleDescriptions.length - 1);
                messageScrollValue = 10;
            }
        }
        // The clip limits the scrolling description to the box under the image.
        graphics.setClip(20, 129, 168, 52);
        graphics.drawRect(20, 144, 168, 52);
        drawWrappedText(graphics, titleDescriptions[selectedTitle], -1, -16777216, 99, -40, 104, 20, true);
        graphics.setClip(0, 0, 208, 208);
        // A fresh array is made on every frame, so the image is created from /GAME<n> on every
        // frame.
        Image[] images = new Image[titleDescriptions.length];
        if (gameState == 20)
        {
            try
            {
                if (images[selectedTitle] == null)
                {
                    // Resource names are /GAME0 and /GAME1 for the two titles.
                    images[selectedTitle] = Image.createImage(new StringBuffer().append("/GAME").append(selectedTitle).toString());
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
        else
        {
            for (int i = 0; i < titleNames.length; i++)
            {
                if (selectedTitle != i && images[i] != null)
                {
                    images[i] = null;
                }
            }
            try
            {
                if (images[selectedTitle] == null)
                {
                    images[selectedTitle] = Image.createImage(new StringBuffer().append("/GAME").append(selectedTitle).toString());
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
        graphics.drawImage(images[selectedTitle], 104, 74, 3);
        graphics.setColor(16711680);
        graphics.drawString(titleNames[selectedTitle], 104, 0, 17);
        graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 5, 184, 0);
        if (gameState == 33)
        {
            graphics.drawString("\u9000\u51fa", 208 - (softKeyCharWidth * 2 + 2), 184, 0);
        }
        else
        {
            graphics.drawString("\u8fd4\u56de", 208 - (softKeyCharWidth * 2 + 2), 184, 0);
        }
        drawSprite(menuSprites[7], 99, -26);
        if ((keysState & ~keysPrevState & 0x200000) != 0)
        {
            // Property names are Tj1Url and Tj2Url for titles 0 and 1.
            String appProperty = CMIDlet.instance
                    .getAppProperty(new StringBuffer().append("Tj").append(selectedTitle + 1).append("Url").toString());
            System.out.println(appProperty);
            try
            {
                CMIDlet.instance.platformRequest(appProperty);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
            CMIDlet.instance.destroyApp(false);
        }
        if ((keysState & ~keysPrevState & 0x400000) != 0)
        {
            if (gameState == 33)
            {
                images[selectedTitle] = null;
                CMIDlet.instance.destroyApp(false);
                return;
            }
            images[selectedTitle] = null;
            gameState = 5;
        }
    }

    /**
     * Shared yes/no and notice dialog. It eases slideOffset toward 104, draws the prompt for the
     * current gameState once the offset is at least 50, moves confirmCursor on up and down, and
     * sets slideOut on confirm. The next call then sets slideOffset to -500, which is what callers
     * test before acting on confirmCursor.
     */
    private final void drawDialogFrame()
    {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        if (gameState == 16)
        {
            // The pause menu's dialog skips the slide and is open at once.
            slideOffset = 104;
        }
        if (slideOut)
        {
            // The frame after confirmation: -500 is below every caller's threshold (-5, -10, -50
            // and -200).
            slideOffset = -500;
            if (gameState != 16)
            {
                // Rewinds the panel animation, so the next screen that uses it plays from the
                // start.
                buttonSprites[0].frameIndex = 0;
                buttonSprites[0].finished = false;
            }
        }
        else
        {
            // Halves the distance to 104: from 0 it goes 52, 78, 91, 97, 100, 102, 103 and then
            // stays at 103, because of integer division.
            slideOffset += (104 - slideOffset) / 2;
        }
        graphics.setColor(-16777216);
        graphics.setClip(0, 0, 208, 208);
        graphics.fillRect(0, 0, 208, 208);
        // Text and input are only active once the dialog is about half open, so one press cannot
        // open and confirm it in the same frame.
        if (slideOffset >= 50)
        {
            graphics.setFont(smallFont);
            if (gameState == 22)
            {
                drawShadowText("\u662f\u5426\u4fdd\u5b58\u5b66\u4e60\u6280\u80fd", -1, -16777216, 104, 72, 17);
            }
            else if (gameState == 21)
            {
                drawShadowText("\u5de6\u8f6f\u952e\u8fd4\u56de\u6e38\u620f", -1, -16777216, 104, 84, 17);
            }
            else if (gameState == 17)
            {
                drawShadowText("\u662f\u5426\u8fd4\u56de\u6e38\u620f", -1, -16777216, 104, 72, 17);
            }
            else if (gameState == 19)
            {
                drawShadowText("\u662f\u5426\u653e\u5f03\u5b66\u4e60", -1, -16777216, 104, 72, 17);
            }
            else if (gameState == 20)
            {
                drawShadowText("\u662f\u5426\u7ed3\u675f\u6e38\u620f", -1, -16777216, 104, 72, 17);
            }
            else if (gameState == 15)
            {
                drawShadowText("\u662f\u5426\u6062\u590d\u9ed8\u8ba4\u8bbe\u7f6e", -1, -16777216, 104, 72, 17);
            }
            else if (gameState == 16)
            {
                drawShadowText("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", -1, -16777216, 104, 72, 17);
            }
            else if (gameState == 1)
            {
                drawShadowText("\u662f\u5426\u5f00\u542f\u58f0\u97f3", 16777215, 0, 104, 72, 17);
            }
            else if (gameState == 26)
            {
                drawShadowText("\u65b0\u89d2\u8272\u5df2\u5f00\u542f\uff01", -1, -16777216, 104, 72, 17);
                drawShadowText("\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", -1, -16777216, 104, 104, 17);
            }
            // States 21 and 26 are notices without choices.
            if (gameState != 21 && gameState != 26)
            {
                // The music prompt (state 1) uses its own colours and draws its cursor 10 pixels
                // higher.
                if (gameState != 1)
                {
                    drawShadowText("\u662f", -1, -16777216, 104, 100, 17);
                    drawShadowText("\u5426", -1, -16777216, 104, 122, 17);
                    // Cursor row: y 104 for choice 0 and y 126 for choice 1.
                    drawSprite(buttonSprites[2], 89, 104 + confirmCursor * 22);
                    switch (confirmCursor)
                    {
                        case 0:
                            drawShadowText("\u662f", 16777215, 16711935, 104, 100, 17);
                            break;

                        case 1:
                            drawShadowText("\u5426", 16777215, 16711935, 104, 122, 17);
                            break;

                        default:
                            break;
                    }
                }
                else
                {
                    switch (confirmCursor)
                    {
                        case 0:
                            drawShadowText("\u662f", 16777215, 16711935, 104, 100, 17);
                            drawShadowText("\u5426", 16777215, 0, 104, 122, 17);
                            break;

                        case 1:
                            drawShadowText("\u5426", 16777215, 16711935, 104, 122, 17);
                            drawShadowText("\u662f", 16777215, 0, 104, 100, 17);
                            break;

                        default:
                            break;
                    }
                    drawSprite(buttonSprites[2], 89, 104 + confirmCursor * 22 - 10);
                }
            }
            if (gameState != 26)
            {
                drawSoftKeys(0, -1);
            }
            // State 26 closes on any new key.
            if ((keysState & ~keysPrevState) != 0 && gameState == 26)
            {
                slideOut = true;
            }
            // Only one key is handled per frame, since each branch returns.
            if ((keysState & ~keysPrevState & 0x201) != 0)
            {
                // Clamps at 0; the down branch below clamps at 1.
                confirmCursor = confirmCursor - 1 > 0 ? confirmCursor - 1 : 0;
                return;
            }
            if ((keysState & ~keysPrevState & 0x8002) != 0)
            {
                confirmCursor = confirmCursor + 1 > 1 ? 1 : confirmCursor + 1;
                return;
            }
            // Key code 6 confirms the current choice.
            if ((keysState & ~keysPrevState & 0x200000) != 0)
            {
                slideOut = true;
                return;
            }
            // The 0x1010 keys confirm too, except on the resume screen.
            if ((keysState & ~keysPrevState & 0x1010) != 0 && gameState != 21)
            {
                slideOut = true;
            }
        }
    }

    /**
     * Draws frames of the soft key sprite at the bottom-left (x 0) and bottom-right (x 181)
     * corners; -1 skips that side.
     */
    public final void drawSoftKeys(int leftFrame, int rightFrame)
    {
        if (leftFrame != -1)
        {
            buttonSprites[5].drawFrame(graphics, 0, 208, leftFrame);
        }
        if (rightFrame != -1)
        {
            buttonSprites[5].drawFrame(graphics, 181, 208, rightFrame);
        }
    }

    /**
     * State 20: asks whether to quit. Yes frees sounds, sprites and images and shows the game list
     * exit screen (33); no returns to the title through state 4.
     */
    private final void drawQuitConfirm()
    {
        graphics.setClip(0, 0, 208, 208);
        drawDialogFrame();
        if (slideOffset < slideThreshold / 2)
        {
            slideOut = false;
            slideOffset = 0;
            if (confirmCursor == 0)
            {
                releaseSounds();
                releaseResources();
                arrowAnim.release();
                backgroundImage = null;
                if (loadDone)
                {
                    loadingAnim.release();
                    loadBarPos = 0;
                    loadProgress = 0;
                }
                gameState = 33;
            }
            else
            {
                // Marks the title entry as coming from this dialog.
                previousState = gameState;
                gameState = 4;
            }
            confirmCursor = 1;
        }
    }

    /**
     * State 19: types the pre-battle lines glyph by glyph, then a reply, then a two-line prompt.
     * Star or pound stores the previous opponent in playerOne.options[45] or [46] and opens a
     * dialog; key code 6 ends the intro and resumes loading.
     */
    private final void drawBattleIntro()
    {
        drawBackground();
        if (introPhase < 20)
        {
            drawSoftKeys(3, -1);
        }
        if (introPhase >= 0)
        {
            // Halves the offset toward 0: from -200 it goes -100, -50, -25, -13, -7, -4, -2, then
            // snaps to 0 and starts typing.
            introOffset += -introOffset / 2;
            if (introOffset >= -2)
            {
                introPhase = introPhase <= 0 ? 1 : introPhase;
                introOffset = 0;
            }
        }
        graphics.setClip(0, 0, 208, 208);
        if (introPhase >= 1)
        {
            if (playerOne.characterId == 5)
            {
                if (storyCounters[0] < lineLengths[5])
                {
                    storyCounters[0]++;
                }
                else
                {
                    introPhase = introPhase <= 1 ? 2 : introPhase;
                }
                for (int i = 0; i < storyCounters[0]; i++) { }
            }
            else
            {
                if (storyCounters[0] < lineLengths[127 + storyChoices[playerOne.stageIndex - 1] * 2])
                {
                    storyCounters[0]++;
                }
                else if (storyCounters[1] < lineLengths[128 + storyChoices[playerOne.stageIndex - 1] * 2])
                {
                    storyCounters[1]++;
                }
                else
                {
                    introPhase = introPhase <= 1 ? 2 : introPhase;
                }
                // Glyphs are 14 pixels apart starting at x 65, and rows are 22 pixels apart
                // starting at y 28.
                for (int row = 0; row < 2; row++)
                {
                    for (int column = 0; column < storyCounters[row]; column++)
                    {
                        drawGlyph(graphics, frameIds[frameBases[127 + storyChoices[playerOne.stageIndex - 1] * 2 + row] + column], 65 + column * 14, row * 22 + 28);
                    }
                }
            }
        }
        // About 12 frames of pause before the reply starts typing.
        if (introPhase >= 2 && introPhase <= 13)
        {
            introPhase++;
        }
        graphics.setClip(0, 0, 208, 208);
        if (introPhase >= 14)
        {
            if (storyCounters[2] < lineLengths[111 + storyChoices[playerOne.stageIndex - 1] * 2])
            {
                storyCounters[2]++;
            }
            else if (storyCounters[3] < lineLengths[112 + storyChoices[playerOne.stageIndex - 1] * 2])
            {
                storyCounters[3]++;
            }
            else
            {
                introPhase = introPhase <= 14 ? 15 : introPhase;
            }
            for (int row = 0; row < 2; row++)
            {
                for (int column = 0; column < storyCounters[row + 2]; column++)
                {
                    drawGlyph(graphics, frameIds[frameBases[111 + storyChoices[playerOne.stageIndex - 1] * 2 + row] + column], 79 - row * 48 + column * 14, row * 22 + 69 + 34);
                }
            }
        }
        if (introPhase >= 15 && introPhase <= 18)
        {
            introPhase++;
        }
        graphics.setClip(0, 0, 208, 208);
        if (introPhase >= 19)
        {
            for (int row = 0; row < 2; row++)
            {
                for (int column = 0; column < lineLengths[143 + row]; column++)
                {
                    drawGlyph(graphics, frameIds[frameBases[143 + row] + column], 17 + column * 14, row * 22 + 208 - 34 - 20);
                }
            }
        }
        if (introPhase >= 20)
        {
            graphics.setClip(0, 0, 208, 208);
            drawDialogFrame();
            if (slideOffset < slideThreshold)
            {
                slideOut = false;
                slideOffset = 0;
                // From phase 20 (star or pound) closing always leads to 22 and leaves. From 21
                // (key code 6), the upper choice leaves and the lower one goes back to the prompt
                // in phase 19.
                if (confirmCursor != 0 && introPhase != 20)
                {
                    introPhase = 19;
                }
                else
                {
                    introPhase = 22;
                }
                confirmCursor = 1;
            }
        }
        // Confirm keys skip the typing: all four counters jump to full length and the prompt
        // appears.
        if ((keysState & ~keysPrevState & 0x1010) != 0 && introPhase >= 1 && introPhase < 20)
        {
            introPhase = 19;
            storyCounters[0] = lineLengths[127 + storyChoices[playerOne.stageIndex - 1] * 2];
            storyCounters[1] = lineLengths[128 + storyChoices[playerOne.stageIndex - 1] * 2];
            storyCounters[2] = lineLengths[111 + storyChoices[playerOne.stageIndex - 1] * 2];
            storyCounters[3] = lineLengths[112 + storyChoices[playerOne.stageIndex - 1] * 2];
            return;
        }
        if (introPhase >= 19)
        {
            if ((keysState & ~keysPrevState & 0x200000) == 0 && introPhase != 22)
            {
                // Star (0x40000) stores into options[45] and pound (0x80000) into options[46],
                // then the dialog opens.
                if ((keysState & ~keysPrevState & 0x40000) != 0 && introPhase < 20)
                {
                    introPhase = 20;
                    playerOne.options[45] = storyChoices[playerOne.stageIndex - 1];
                    return;
                }
                if ((keysState & ~keysPrevState & 0x80000) != 0 && introPhase < 20)
                {
                    introPhase = 20;
                    playerOne.options[46] = storyChoices[playerOne.stageIndex - 1];
                }
            }
            else
            {
                // Phase 22 frees the glyph sheet and text counters and resumes loading in state
                // 10. The result of randomRange is discarded, so the call only advances the
                // generator.
                if (introPhase == 22)
                {
                    glyphSheet.release();
                    storyCounters = null;
                    System.gc();
                    introPhase = 0;
                    introOffset = -200;
                    randomRange(0, 16);
                    gameState = 10;
                    return;
                }
                if (introPhase != 20)
                {
                    introPhase = 21;
                    return;
                }
            }
        }
    }

    /**
     * State 23: shows GameStrings.INFO_LINES over the background, 20 pixels apart, until key code
     * 6 returns to the main menu loader.
     */
    private final void drawInfoScreen()
    {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        graphics.drawImage(backgroundImage, offsetX, offsetY, 20);
        graphics.setFont(smallFont);
        for (int i = 0; i < GameStrings.INFO_LINES.length; i++)
        {
            drawShadowText(GameStrings.INFO_LINES[i], -1, -10921473, 104, 104 + 20 * i, 33);
        }
        drawSoftKeys(0, -1);
        if ((keysState & ~keysPrevState & 0x200000) != 0)
        {
            gameState = 3;
        }
    }

    private final void drawStoryScroll()
    {
        drawBackground();
        graphics.setClip(0, 0, 208, 178);
        // Counts frames; in phase 1 it becomes the scroll distance.
        statusTickCount++;
        if (storyScrollPhase == 0)
        {
            // Glyphs are 16 pixels apart starting at x 12.
            for (int i = 0; i < storyCounters[0]; i++)
            {
                drawGlyph(graphics, frameIds[frameBases[108] + i], 12 + i * 16, 104);
            }
        }
        else if (storyScrollPhase == 1)
        {
            if (transitionOffset > 0)
            {
                transitionOffset--;
            }
            else
            {
                // First frame of the scroll: it starts 100 pixels up, so the text first appears at
                // y 108.
                if (transitionOffset == 0)
                {
                    transitionOffset = -1;
                    statusTickCount = 100;
                }
                for (int row = 0; row < 2; row++)
                {
                    for (int column = 0; column < lineLengths[109 + row]; column++)
                    {
                        drawGlyph(graphics, frameIds[frameBases[109 + row] + column], 12 + column * 16, row * 22 + 208 - statusTickCount);
                    }
                }
                // After 208 pixels of scroll, the text has left the top.
                if (statusTickCount > 208)
                {
                    transitionOffset = 0;
                    statusTickCount = 0;
                    storyScrollPhase = 0;
                    stepCounter = 0;
                    gameState = 22;
                }
            }
        }
        if (storyCounters[0] >= lineLengths[108] && storyScrollPhase == 0 && statusTickCount > 15)
        {
            transitionOffset++;
            if (transitionOffset > 20)
            {
                loadBackground(12, 0);
                storyScrollPhase = 1;
            }
        }
        graphics.setClip(0, 0, 208, 208);
        // Eleven vertical bars 20 pixels apart, each transitionOffset wide; at 20 they cover the
        // screen.
        for (int i = 0; i < 11; i++)
        {
            graphics.fillRect(i * 20, 0, transitionOffset, 208);
        }
        drawSoftKeys(-1, 1);
        if ((keysState & ~keysPrevState & 0x400000) != 0)
        {
            // Key code 7 in phase 0 jumps straight to the scroll with the wipe full; in phase 1 it
            // skips to the save prompt.
            if (storyScrollPhase == 0)
            {
                transitionOffset = 20;
                loadBackground(12, 0);
                storyScrollPhase = 1;
                return;
            }
            transitionOffset = 0;
            statusTickCount = 0;
            storyScrollPhase = 0;
            stepCounter = 0;
            gameState = 22;
        }
    }

    /**
     * Teach sequence for mode 9, called from drawStage on every frame. demoPhase moves through
     * prompts that each wait demoTimer frames, draw lines from GameStrings.TEACH_LINES and a hint
     * sprite, then wait for the shown move. Each passed step resets demoTimer.
     */
    private final void updateTutorial()
    {
        switch (demoPhase)
        {
            case 0:
                // Phase 0 shows intro text for 50 frames, then waits until playerOne.posX passes
                // 107.
                if (demoTimer >= 50)
                {
                    showSpriteFlag = false;
                    drawTeachText(1, 3);
                    drawSprite(teachSprites[6], 0, 0);
                    drawSprite(teachSprites[0], 107, 171);
                    // Sets both fighters to roundPhase 2, the value updateBattle gives them when a
                    // fight starts.
                    playerOne.roundPhase = playerTwo.roundPhase = 2;
                    if (playerOne.posX > 107)
                    {
                        demoPhase++;
                        demoTimer = 0;
                        showSpriteFlag = true;
                        return;
                    }
                    break;
                }
                if (demoTimer >= 0)
                {
                    drawTeachText(0, 1);
                    return;
                }
                break;

            case 1:
                if (demoTimer >= 20)
                {
                    showSpriteFlag = false;
                    drawTeachText(4, 2);
                    drawSprite(teachSprites[5], 0, 0);
                    // Phase 1 ends when the player's action is 1020.
                    if (playerOne.action == 1020)
                    {
                        demoPhase++;
                        showSpriteFlag = true;
                        demoTimer = 0;
                        teachStep = 0;
                        return;
                    }
                }
                break;

            case 2:
                if (demoTimer >= 30)
                {
                    switch (teachStep)
                    {
                        case 0:
                            showSpriteFlag = false;
                            drawTeachText(6, 2);
                            drawSprite(teachSprites[3], 0, 0);
                            // Sub-step 0 waits for action 40, 41 or 42 at actionTime 5. Sub-step 1
                            // then freezes play (overlayActive) until the 0x1010 keys are pressed
                            // and forces action 1200.
                            if (playerOne.action != 41 && playerOne.action != 42 && playerOne.action != 40 || playerOne.actionTime != 5)
                            {
                                break;
                            }
                            teachStep++;
                            break;

                        case 1:
                            drawTeachText(8, 2);
                            drawSprite(teachSprites[5], 0, 0);
                            overlayActive = true;
                            if ((keysState & ~keysPrevState & 0x1010) != 0)
                            {
                                ignoreInput = false;
                                overlayActive = false;
                                // Forcing an action: clear the freeze, set nextAction and action,
                                // restart actionTime and bump actionDelay. Phases 3..5 use the
                                // same sequence with 4100, 4300 and 4200.
                                playerOne.freezeTimer = 0;
                                playerOne.nextAction = 1200;
                                playerOne.action = 1200;
                                playerOne.actionTime = 0;
                                playerOne.actionDelay++;
                                teachStep++;
                            }
                            break;

                        case 2:
                            showSpriteFlag = true;
                            demoPhase++;
                            demoTimer = 0;
                            break;

                        default:
                            break;
                    }
                    return;
                }
                break;

            case 3:
                if (demoTimer >= 50)
                {
                    showSpriteFlag = false;
                    drawTeachText(10, 2);
                    // Power is held at 1000 while this prompt waits.
                    playerOne.power = 1000;
                    drawSprite(teachSprites[7], 0, 0);
                    // Waits for the 7 key (0x4000).
                    if ((keysState & ~keysPrevState & 0x4000) != 0)
                    {
                        ignoreInput = false;
                        overlayActive = false;
                        playerOne.freezeTimer = 0;
                        playerOne.nextAction = 4100;
                        playerOne.action = 4100;
                        playerOne.actionTime = 0;
                        playerOne.actionDelay++;
                        demoPhase++;
                        demoTimer = 0;
                        showSpriteFlag = true;
                        return;
                    }
                }
                break;

            case 4:
                if (demoTimer >= 150)
                {
                    showSpriteFlag = false;
                    drawTeachText(16, 1);
                    playerOne.power = 1000;
                    drawSprite(teachSprites[9], 0, 0);
                    // Waits for the 9 key (0x10000).
                    if ((keysState & ~keysPrevState & 0x10000) != 0)
                    {
                        ignoreInput = false;
                        overlayActive = false;
                        playerOne.freezeTimer = 0;
                        playerOne.nextAction = 4300;
                        playerOne.action = 4300;
                        playerOne.actionTime = 0;
                        playerOne.actionDelay++;
                        demoPhase++;
                        demoTimer = 0;
                        showSpriteFlag = true;
                        return;
                    }
                    break;
                }
                if (demoTimer >= 100)
                {
                    drawTeachText(14, 2);
                    return;
                }
                if (demoTimer >= 50)
                {
                    drawTeachText(12, 2);
                    return;
                }
                break;

            case 5:
                if (demoTimer >= 80)
                {
                    showSpriteFlag = false;
                    drawTeachText(17, 1);
                    playerOne.power = 1000;
                    drawSprite(teachSprites[8], 0, 0);
                    // Waits for the 0x8002 keys.
                    if ((keysState & ~keysPrevState & 0x8002) != 0)
                    {
                        ignoreInput = false;
                        overlayActive = false;
                        playerOne.freezeTimer = 0;
                        playerOne.nextAction = 4200;
                        playerOne.action = 4200;
                        playerOne.actionTime = 0;
                        playerOne.actionDelay++;
                        demoPhase++;
                        demoTimer = 0;
                        showSpriteFlag = true;
                        return;
                    }
                }
                break;

            case 6:
                // After 120 frames it continues to the select screen, where mode 9 becomes mode 0,
                // and stores eventFlag.
                if (demoTimer >= 120)
                {
                    loadProgress = 0;
                    gameState = 6;
                    eventFlag = true;
                    saveRecord();
                    return;
                }
                if (demoTimer >= 50)
                {
                    drawTeachText(18, 1);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws lineCount lines of GameStrings.TEACH_LINES from firstLine onward, on a coloured band
     * that starts at y 52 and is 22 pixels per line.
     */
    final void drawTeachText(int firstLine, int lineCount)
    {
        graphics.setColor(3767963);
        graphics.fillRect(0, 52, 208, 22 * lineCount);
        graphics.setClip(0, 0, 208, 208);
        for (int i = 0; i < lineCount; i++)
        {
            drawShadowText(GameStrings.TEACH_LINES[firstLine + i], 16777215, 0, 104, 54 + i * 22, 17);
        }
    }

    /**
     * State 13: resets both fighters and the HUD for a new round, sets the clock, prepares the
     * first-round dialogue in mode 0, picks the banner, starts music on round 0 and counts the
     * battle toward purchaseLevel, then enters the fight in state 11.
     */
    private final void setupBattleStage()
    {
        // Mode 8 also clears every effect slot left over from the last round.
        if (gameMode == 8)
        {
            overlayActive = false;
            shakeTimer = 0;
            playerOne.hitCount = playerTwo.hitCount = 0;
            for (int i = 0; i < playerOne.projectileActive.length; i++)
            {
                // The loop runs over the projectile slots, so the shorter arrays are guarded by
                // their own lengths.
                if (i < playerOne.dustActive.length)
                {
                    playerOne.dustActive[i] = 0;
                    playerOne.hitSparkActive[i] = 0;
                }
                if (i < playerOne.attachedActive.length)
                {
                    playerOne.attachedActive[i] = 0;
                }
                playerOne.projectileActive[i] = 0;
            }
        }
        // Mode 1 carries the player's hp over between fights.
        if (gameMode != 1)
        {
            playerOne.hp = 100;
        }
        playerTwo.hp = 100;
        playerTwo.options[9] = 0;
        playerOne.options[7] = playerTwo.options[7] = 0;
        lastTickTime = currentTimeMillis;
        offsetX = 0;
        offsetY = 40;
        playerOne.opponent = playerTwo;
        playerTwo.opponent = playerOne;
        playerOne.facing = 1;
        playerTwo.facing = -1;
        playerTwo.controller = 2;
        playerOne.roundPhase = playerTwo.roundPhase = 1;
        playerOne.specialWin = playerOne.normalWin = playerOne.perfectWin = playerOne.roundWon = 0;
        playerTwo.specialWin = playerTwo.normalWin = playerTwo.perfectWin = playerTwo.roundWon = 0;
        // Both start with action 190, at x 48 and x 160, facing each other.
        playerOne.nextAction = playerTwo.nextAction = 190;
        playerOne.posX = 48;
        playerTwo.posX = 160;
        playerOne.posY = playerTwo.posY = Fighter.GROUND;
        rightHpDisplay = 65;
        leftHpDisplay = 65;
        comboDisplayTimer = 65;
        // timeLimitIndex 0 gives 60 seconds, while 1 and 2 give 99; with 2, updateBattle also
        // never ticks the clock.
        timeLeft = timeLimitIndex > 0 ? 99 : 60;
        frameCounter = 0;
        transitionOffset = 0;
        playerOne.actionTime = playerTwo.actionTime = 0;
        showSpriteFlag = true;
        timerRunning = false;
        skillPromptOpen = false;
        dialogueActive = false;
        statusTicks = 0;
        // Dialogue only happens on round 0 of mode 0, and not when both fighters are character 5.
        if (gameMode == 0 && playerOne.roundsPlayed == 0 && (playerOne.characterId != playerTwo.characterId || playerOne.characterId != 5))
        {
            storyCounters = new int[2];
            dialogueActive = true;
            keyLatched = false;
            if (playerOne.characterId == playerTwo.characterId)
            {
                // Mirror match: both lines belong to the same character block, 149 + 18 per
                // character, with the second offset by 2 * (character + 1).
                dialogueLineA = 149 + playerOne.characterId * 18;
                dialogueLineB = 149 + playerOne.characterId * 18 + (playerTwo.characterId + 1) * 2;
                if (playerOne.characterId == 4)
                {
                    showFirstRow = false;
                }
                else
                {
                    showFirstRow = true;
                }
            }
            else
            {
                // matchupTable decides who speaks first. Line numbers are 149 + 18 * speaker + 2 *
                // (listener + 1); for example, player 2 against 3 gives A = 149 + 36 + 8 = 193 and
                // B = 149 + 54 + 6 = 209.
                if (matchupTable[playerOne.characterId][playerTwo.characterId] > 0)
                {
                    showFirstRow = true;
                }
                else
                {
                    showFirstRow = false;
                }
                dialogueLineA = 149 + playerOne.characterId * 18 + (playerTwo.characterId + 1) * 2;
                dialogueLineB = 149 + playerTwo.characterId * 18 + (playerOne.characterId + 1) * 2;
            }
        }
        if (gameMode != 1 && gameMode != 8)
        {
            // The banner action is 2 + roundsPlayed for rounds 0..2. Modes 1 and 8 use action 5
            // every time.
            if (playerOne.roundsPlayed < 3)
            {
                statusSprites[2].setAction(2 + playerOne.roundsPlayed);
            }
        }
        else
        {
            statusSprites[2].setAction(5);
        }
        if (playerOne.roundsPlayed == 0)
        {
            playMusic(battleMusicId, 99, 100);
        }
        if (gameMode != 9)
        {
            // Capped at 4, and saved right away so the count survives a restart.
            purchaseLevel += purchaseLevel <= 3 ? 1 : 0;
            saveRecord();
        }
        gameState = 11;
    }

    private final void drawHelpAboutScreen()
    {
        drawBackground();
        // Key code 6 turns help pages, and both screens wrap when past the page count. Key code 7
        // leaves, to the pause menu if the screen came from there or to the title otherwise.
        if (storyPageCount > 0)
        {
            if ((keysState & ~keysPrevState & 0x200000) != 0)
            {
                if (gameMode == 5)
                {
                    storyPage++;
                }
                if (storyPage >= storyPageCount)
                {
                    storyPage = 1;
                    if (gameMode == 6)
                    {
                        storyPage = 0;
                    }
                }
            }
            if (gameMode == 5)
            {
                drawSoftKeyLabels(12);
            }
            else
            {
                drawSoftKeyLabels(2);
            }
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(-1);
        }
        else
        {
            drawSoftKeyLabels(2);
        }
        if ((keysState & ~keysPrevState & 0x400000) != 0)
        {
            stepCounter = 0;
            // Restores the mode saved by the pause menu, or -1 when the screen came from the
            // title.
            gameMode = pendingMode;
            pendingMode = -1;
            if (previousState == 16)
            {
                gameState = 16;
            }
            else
            {
                gameState = 4;
            }
        }
        graphics.setFont(smallFont);
        graphics.setColor(-16777216);
        // Help from the title or the pause menu uses the help layout, where page 0 is the touch
        // grid; the about screen draws its page lines.
        if (gameMode != 5 && previousState != 16)
        {
            if (gameMode == 6)
            {
                for (int i = 0; i < GameStrings.ABOUT_PAGES[storyPage].length; i++)
                {
                    drawShadowText(GameStrings.ABOUT_PAGES[storyPage][i], -16777216, -1, 20, 20 + i * 25 - 20, 20);
                }
            }
        }
        else if (storyPage == 0)
        {
            graphics.drawLine(0, 40, 208, 40);
            graphics.drawLine(0, 110, 208, 110);
            graphics.drawLine(0, 180, 208, 180);
            graphics.drawLine(0, 250, 208, 250);
            graphics.drawLine(69, 40, 69, 250);
            graphics.drawLine(139, 40, 139, 250);
            drawShadowText("\u89e6\u6478\u533a\u5e2e\u52a9", 18270, 16777215, 104, 40, 17);
            drawShadowText("\u89e6\u6478\u533a\u5de6\u4e0b\u89d2\u4e3a\u5de6\u8f6f\u952e", 18270, 16777215, 104, 200, 17);
            drawShadowText("\u89e6\u6478\u533a\u53f3\u4e0b\u89d2\u4e3a\u53f3\u8f6f\u952e", 18270, 16777215, 104, 220, 17);
            drawShadowText("1\u952e", 18270, 16777215, 34, 100, 17);
            drawShadowText("3\u952e", 18270, 16777215, 174, 100, 17);
            drawShadowText("2\u952e", 18270, 16777215, 104, 100, 17);
            drawShadowText("4\u952e", 18270, 16777215, 34, 104, 17);
            drawShadowText("6\u952e", 18270, 16777215, 174, 104, 17);
            drawShadowText("5\u952e", 18270, 16777215, 104, 104, 17);
            drawShadowText("7\u952e", 18270, 16777215, 42, 250, 17);
            drawShadowText("9\u952e", 18270, 16777215, 166, 250, 17);
            drawShadowText("8\u952e", 18270, 16777215, 104, 250, 17);
            drawShadowText(new StringBuffer().append(storyPage + 1).append("/").append(storyPageCount).toString(), 16229385, 0, 104, 208, 33);
        }
        else
        {
            for (int i = 0; i < GameStrings.HELP_PAGES[storyPage].length; i++)
            {
                graphics.drawString(GameStrings.HELP_PAGES[storyPage][i], 10, 26 + i * 25 - 20, 20);
            }
            drawShadowText(new StringBuffer().append(storyPage).append("/").append(storyPageCount - 1).toString(), 16229385, -16777216, 104, 208, 33);
        }
        // Back on the pause menu, the battle background is rebuilt for the stage.
        if (gameState == 16)
        {
            switch (stageId)
            {
                case 5:
                case 6:
                case 7:
                    backgroundImage = Image.createImage(208, offscreenHeight);
                    break;

                default:
                    break;
            }
            loadBackground(stageId, 0);
        }
    }

    /**
     * Draws one battle frame: background and stage ornaments (or the red and white flash), the
     * under-flash, the teach overlay, fighters and effects layer by layer, then advances both
     * fighters and draws the over-flash.
     */
    private final void drawStage()
    {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        if (flashActive)
        {
            graphics.setClip(0, 0, 208, 208);
            if (frameCounter % 2 == 0)
            {
                graphics.setColor(248, 0, 0);
                graphics.fillRect(0, 0, 208, 208);
            }
            else
            {
                graphics.setColor(248, 248, 248);
                graphics.fillRect(0, 0, 208, 208);
            }
        }
        else
        {
            switch (stageId)
            {
                case 5:
                    stageSprites[0].drawFrame(graphics, 0, offsetY, 0);
                    drawBackground();
                    drawSprite(adorn00Sprites[0], offsetX + 395, offsetY + 174);
                    drawSprite(adorn01Sprites[0], offsetX + 170, offsetY + 115);
                    drawSprite(adorn02Sprites[0], offsetX + 328, offsetY + 160);
                    break;

                case 6:
                    drawBackground();
                    drawSprite(adorn10Sprites[0], offsetX + 352, offsetY + 174);
                    drawSprite(adorn11Sprites[0], offsetX + 177, offsetY + 174);
                    break;

                case 7:
                    stageSprites[0].drawFrame(graphics, 0, offsetY, 0);
                    drawBackground();
                    drawSprite(adorn20Sprites[0], offsetX + 367, offsetY + 169);
                    drawSprite(adorn20Sprites[1], offsetX + 412, offsetY + 169);
                    break;

                default:
                    break;
            }
        }
        graphics.setClip(0, 0, 208, 208);
        if (flashFrames > 0 && flashMode == 1)
        {
            graphics.setColor(flashRed, flashGreen, flashBlue);
            graphics.fillRect(0, 0, 208, 208);
            if (gameState != 16)
            {
                flashFrames--;
            }
        }
        if (gameMode == 9 && gameState != 16)
        {
            updateTutorial();
        }
        playerOne.drawnEffects = playerTwo.drawnEffects = 0;
        // For each layer, shadows go first, then bodies, then that layer's effects, so higher
        // layers cover lower ones.
        for (int layer = 0; layer < laneOffsets.length; layer++)
        {
            if (playerOne.layer == laneOffsets[layer])
            {
                statusSprites[5].drawShadow(graphics, playerOne.posX + offsetX, 173, 24, false, 5);
            }
            if (playerTwo.layer == laneOffsets[layer])
            {
                statusSprites[5].drawShadow(graphics, playerTwo.posX + offsetX, 173, 24, false, 5);
            }
            if (playerOne.layer == laneOffsets[layer])
            {
                drawSprite(playerOne.bodySprite, playerOne.posX + offsetX, playerOne.posY + offsetY, playerOne.facing < 0);
            }
            if (playerTwo.layer == laneOffsets[layer])
            {
                drawSprite(playerTwo.bodySprite, playerTwo.posX + offsetX, playerTwo.posY + offsetY, playerTwo.facing < 0);
            }
            if (gameState != 16)
            {
                drawLayerEffects(playerOne, layer);
                drawLayerEffects(playerTwo, layer);
            }
        }
        drawFighterEffects(playerOne);
        drawFighterEffects(playerTwo);
        if (gameState != 16)
        {
            // While one fighter shows frame 216, 220 or 224, that fighter updates first and the
            // other waits until its holdTimer has run out; when both show one, neither updates.
            if (playerOne.frameInfo[1] != 216 && playerOne.frameInfo[1] != 220 && playerOne.frameInfo[1] != 224 || playerTwo.frameInfo[1] != 216 && playerTwo.frameInfo[1] != 220 && playerTwo.frameInfo[1] != 224)
            {
                if (playerTwo.frameInfo[1] != 216 && playerTwo.frameInfo[1] != 220 && playerTwo.frameInfo[1] != 224)
                {
                    playerOne.updateAction();
                    playerOne.updateMotion();
                    if (playerOne.frameInfo[1] != 216 && playerOne.frameInfo[1] != 220 && playerOne.frameInfo[1] != 224 || playerOne.holdTimer <= 0)
                    {
                        playerTwo.updateAction();
                        playerTwo.updateMotion();
                    }
                }
                else
                {
                    playerTwo.updateAction();
                    playerTwo.updateMotion();
                    if (playerTwo.holdTimer <= 0)
                    {
                        playerOne.updateAction();
                        playerOne.updateMotion();
                    }
                }
            }
            // actionTime only advances while not delayed, stunned or frozen.
            if (playerOne.actionDelay <= 0 && playerOne.stunTimer <= 0 && !overlayActive)
            {
                playerOne.actionTime++;
            }
            if (playerTwo.actionDelay <= 0 && playerTwo.stunTimer <= 0 && !overlayActive)
            {
                playerTwo.actionTime++;
            }
        }
        if (flashFrames > 0 && flashMode == 0)
        {
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(flashRed, flashGreen, flashBlue);
            graphics.fillRect(0, 0, 208, 208);
            if (gameState != 16)
            {
                flashFrames--;
            }
        }
    }

    /**
     * State 11, one fight frame: ticks the clock, runs control, contact and grabs unless frozen,
     * draws the stage and HUD, applies shake and the per-mode refills, shows round banners,
     * handles the purchase gate and the entry and exit wipes, and decides what follows the round.
     */
    private final void updateBattle()
    {
        // Rewinds the panel animation, so the pause menu plays it from the start.
        buttonSprites[0].frameIndex = 0;
        buttonSprites[0].finished = false;
        // Lets the next prepareBattle roll the stage and music again.
        battleMusicChosen = false;
        randomRolled = false;
        // The clock ticks once per second only while running, in timed modes, and before the round
        // is over. The purchase condition stops it once purchaseLevel reaches 3 without the full
        // version.
        if ((purchaseLevel < 3 || fullVersion || gameMode == 9) && secondTickFlag && timerRunning && timeLimitIndex != 2 && gameMode != 9 && gameMode != 8 && playerOne.roundPhase != 3)
        {
            timeLeft--;
            if (timeLeft <= 0)
            {
                timeLeft = 0;
            }
        }
        if (!overlayActive)
        {
            playerOne.updateControl();
            playerTwo.updateControl();
            playerOne.updateContact();
            // A grabbed fighter is pinned to the other: posX = opponent.posX + grabOffsetX *
            // opponent.facing, so the offset mirrors with the opponent's facing.
            if (playerOne.grabTimer > 0)
            {
                playerOne.posX = playerOne.opponent.posX + playerOne.grabOffsetX * playerOne.opponent.facing;
                playerOne.posY = playerOne.opponent.posY + playerOne.grabOffsetY;
            }
            if (playerTwo.grabTimer > 0)
            {
                playerTwo.posX = playerTwo.opponent.posX + playerTwo.grabOffsetX * playerTwo.opponent.facing;
                playerTwo.posY = playerTwo.opponent.posY + playerTwo.grabOffsetY;
            }
        }
        frameCounter++;
        // The freeze timers count down together; when both are done, the freeze overlay and the
        // red flash end.
        if (playerOne.freezeTimer <= 0 && playerTwo.freezeTimer <= 0)
        {
            overlayActive = false;
            flashActive = false;
        }
        else
        {
            playerOne.freezeTimer--;
            playerTwo.freezeTimer--;
        }
        drawStage();
        if (pendingReset)
        {
            stopAllSound();
            pendingReset = false;
        }
        if (shakeTimer > 0)
        {
            if (frameCounter % 2 == 0)
            {
                // Alternates up and down each frame by shakeAmount, then offsetY returns to 40.
                offsetY -= shakeAmount;
            }
            else
            {
                offsetY += shakeAmount;
            }
            shakeTimer--;
        }
        else
        {
            offsetY = 40;
        }
        // Mode 9 keeps the opponent at full health during its first steps.
        if (gameMode == 9 && demoCounter < 5)
        {
            playerTwo.hp = playerTwo.maxHp;
            rightHpDisplay = 65;
            demoTimer++;
        }
        else if (gameMode == 8)
        {
            stageTimer++;
            // Every 20 frames, an opponent whose hp has not changed since the last check is
            // refilled; every 35 frames the same is done for the player's power. Below that, hp
            // never stays at or below 0 in this mode.
            if (stageTimer % 20 == 0)
            {
                if (playerTwo.hp == lastHpTwo)
                {
                    playerTwo.hp = playerTwo.maxHp;
                }
                lastHpTwo = playerTwo.hp;
            }
            if (stageTimer % 35 == 0)
            {
                if (playerOne.power == lastEnergyOne)
                {
                    playerOne.power = playerOne.maxPower;
                }
                lastEnergyOne = playerOne.power;
            }
            if (playerTwo.hp <= 0)
            {
                playerTwo.hp = 2;
            }
        }
        drawHud();
        dialogueActive = false;
        // Pre-fight dialogue: types the active speaker's two lines, one glyph per frame at
        // 14-pixel spacing. The first confirm swaps the speaker and the second frees the text.
        if (dialogueActive && transitionOffset >= 104)
        {
            if (showFirstRow)
            {
                if (storyCounters[0] < lineLengths[dialogueLineA])
                {
                    storyCounters[0]++;
                }
                else if (storyCounters[1] < lineLengths[dialogueLineA + 1])
                {
                    storyCounters[1]++;
                }
                graphics.setClip(0, 0, 208, 208);
                for (int row = 0; row < 2; row++)
                {
                    for (int column = 0; column < storyCounters[row]; column++)
                    {
                        drawGlyph(graphics, frameIds[frameBases[dialogueLineA + row] + column], 12 + column * 14, row * 22 + 52);
                    }
                }
            }
            else
            {
                if (storyCounters[0] < lineLengths[dialogueLineB])
                {
                    storyCounters[0]++;
                }
                else if (storyCounters[1] < lineLengths[dialogueLineB + 1])
                {
                    storyCounters[1]++;
                }
                graphics.setClip(0, 0, 208, 208);
                for (int row = 0; row < 2; row++)
                {
                    for (int column = 0; column < storyCounters[row]; column++)
                    {
                        drawGlyph(graphics, frameIds[frameBases[dialogueLineB + row] + column], 62 + column * 14, row * 22 + 52);
                    }
                }
            }
            if ((keysState & ~keysPrevState & 0x1010) != 0)
            {
                if (keyLatched)
                {
                    dialogueActive = false;
                    storyCounters = null;
                    glyphSheet.release();
                }
                else
                {
                    keyLatched = true;
                    showFirstRow = !showFirstRow;
                    storyCounters[0] = storyCounters[1] = 0;
                }
            }
        }
        else if (gameMode != 9)
        {
            // Round over (roundPhase 3): shows the result banner, upgraded with priority perfect
            // (8) over special (7) over normal (6).
            if (playerOne.roundPhase == 3)
            {
                playerTwo.options[9] = 0;
                showSpriteFlag = true;
                if (playerOne.roundWon == 1 && statusSprites[2].actionId == 5)
                {
                    if (playerOne.normalWin == 1)
                    {
                        statusSprites[2].setAction(6);
                    }
                    if (playerOne.specialWin == 1)
                    {
                        statusSprites[2].setAction(7);
                    }
                    if (playerOne.perfectWin == 1)
                    {
                        statusSprites[2].setAction(8);
                    }
                }
                else if (statusSprites[2].finished)
                {
                    if (playerOne.perfectWin == 1 && statusSprites[2].actionId != 8)
                    {
                        statusSprites[2].setAction(8);
                    }
                    else if (playerOne.specialWin == 1 && statusSprites[2].actionId != 7)
                    {
                        statusSprites[2].setAction(7);
                    }
                    else if (playerOne.normalWin == 1 && statusSprites[2].actionId != 6)
                    {
                        statusSprites[2].setAction(6);
                    }
                }
                drawSprite(statusSprites[2], 104, 104);
                drawShadowText(GameStrings.ROUND_TEXTS[statusSprites[2].actionId], 16252928, 16316664, 104, 104, 17);
            }
            else if (skillPromptOpen && playerOne.action == 0)
            {
                // The start banner (action 5) has finished while the prompt is open. This starts
                // the clock, sets AI option 9 from difficulty (25, 50 or 75) and vibration option
                // 7, and releases both fighters with roundPhase 2.
                if (confirmPending && statusSprites[2].finished && statusSprites[2].actionId == 5)
                {
                    confirmPending = false;
                    timerRunning = true;
                    showSpriteFlag = false;
                    skillPromptOpen = false;
                    if (gameMode != 8)
                    {
                        playerTwo.options[9] = difficulty * 25 + 25;
                    }
                    if (vibrateEnabled)
                    {
                        playerOne.options[7] = 1;
                    }
                    playerOne.roundPhase = playerTwo.roundPhase = 2;
                    playerOne.nextAction = playerTwo.nextAction = 0;
                }
                else if (statusSprites[2].finished)
                {
                    statusSprites[2].setAction(5);
                }
                drawSprite(statusSprites[2], 104, 104);
                drawShadowText(GameStrings.ROUND_TEXTS[statusSprites[2].actionId], 16252928, 16316664, 104, 104, 17);
            }
        }
        // Mask of key codes 1..5 plus the 1..9 keys. The 0 key, star, pound and codes 6 and 7 are
        // not in it.
        int anyKeyMask = 130847;
        // Purchase gate: after three counted battles without the full version, the fight freezes
        // and any of those keys opens the purchase flow.
        if (purchaseLevel >= 3 && !fullVersion && statusSprites[2].finished)
        {
            overlayActive = true;
            if ((keysState & ~keysPrevState & anyKeyMask) != 0)
            {
                loadRecord();
                purchaseType = 1;
                previousState = gameState;
                // In the two-message fee mode, when one message has already gone out, the flow
                // resumes at the step that asks for the second one.
                if (smsHelper.getFeeMode() == 0 && smsSentCount == 1)
                {
                    smsStep = 6;
                }
                gameState = 27;
            }
        }
        else if (fullVersion || purchaseLevel < 3)
        {
            graphics.setClip(0, 0, 208, 208);
            // Entry wipe: two black bands open 8 pixels per frame from the middle. At 104 the HUD
            // countdown starts.
            if (transitionOffset <= 104 && frameCounter < 25)
            {
                transitionOffset += 8;
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 208, 104 - transitionOffset);
                graphics.fillRect(0, 104 + transitionOffset, 208, 104 - transitionOffset);
                if (transitionOffset >= 104)
                {
                    skipRequested = true;
                }
            }
            else if ((statusSprites[2].finished || gameMode == 9) && playerOne.roundPhase == 3)
            {
                notifyFlag = false;
                statusTicks++;
                // Overlay 3 plays while a side with full hp is in action 180; otherwise it is
                // rewound.
                if (playerOne.hp == 100 && playerOne.action == 180 || playerTwo.hp == 100 && playerTwo.action == 180)
                {
                    drawSprite(statusSprites[3], 104, 52);
                    graphics.setClip(0, 0, 208, 208);
                }
                else
                {
                    statusSprites[3].frameIndex = 0;
                    statusSprites[3].finished = false;
                }
                // Outcome actions (180, 5150, 170) held past 40 frames start the closing wipe;
                // once it has closed, the next state is chosen.
                if (playerOne.action == 180 && playerOne.actionTime > 40 || playerTwo.action == 180 && playerTwo.actionTime > 40 || playerOne.action == 5150 && playerOne.actionTime > 40
                        || playerOne.action == 170 && playerOne.actionTime > 40)
                {
                    showSpriteFlag = true;
                    if (transitionOffset > 0)
                    {
                        transitionOffset -= 8;
                        graphics.setColor(-16777216);
                        graphics.fillRect(0, 0, 208, 104 - transitionOffset);
                        graphics.fillRect(0, 104 + transitionOffset, 208, 104 - transitionOffset);
                    }
                    else
                    {
                        graphics.fillRect(0, 0, 208, 208);
                        // After a teach run, pendingMode 0 continues to mode 0 select and anything
                        // else returns to the main menu. In other modes, a loss goes to the lower
                        // branches, a match win to the stage advance, and anything else to the
                        // next round.
                        if (pendingMode == 0 && gameMode == 9)
                        {
                            loadProgress = 0;
                            eventFlag = true;
                            saveRecord();
                            gameMode = 0;
                            gameState = 6;
                            pendingMode = -1;
                        }
                        else if (gameMode == 9)
                        {
                            stepCounter = 0;
                            gameState = 3;
                        }
                        else if ((gameMode != 0 && gameMode != 2 || (playerOne.roundsPlayed < 2 || playerTwo.wins != 2) && (playerOne.roundsPlayed < 3 || playerTwo.wins <= playerOne.wins))
                                && (gameMode != 1 || playerTwo.wins <= playerOne.wins))
                        {
                            // The player has won the match: in modes 0 and 2 that means 2 wins by
                            // round 2 or at least the opponent's wins after 3, and in mode 1 at
                            // least the opponent's wins. Otherwise the next round starts in state
                            // 13.
                            if ((gameMode != 0 && gameMode != 2 || (playerOne.roundsPlayed < 2 || playerOne.wins != 2) && (playerOne.roundsPlayed < 3 || playerOne.wins < playerTwo.wins))
                                    && (gameMode != 1 || playerOne.wins < playerTwo.wins))
                            {
                                gameState = 13;
                            }
                            else
                            {
                                playerOne.stageIndex++;
                                levelReached = playerOne.stageIndex;
                                // bestLevel becomes levelReached when it is 0 or lower than the
                                // new level.
                                bestLevel = bestLevel != 0 && levelReached <= bestLevel ? bestLevel : levelReached;
                                transitionOffset = 0;
                                statusTickCount = 0;
                                // Mode 2 ends after one match and mode 0 after stage index 5;
                                // otherwise the next opponent is loaded.
                                if (playerOne.stageIndex > 0 && gameMode == 2)
                                {
                                    stepCounter = 0;
                                    gameState = 3;
                                }
                                else if (playerOne.stageIndex > 5 && gameMode == 0)
                                {
                                    // Values kept for drawSaveSkillPrompt after the ending
                                    // screens.
                                    lockX = playerOne.options[45];
                                    lockY = playerOne.options[46];
                                    releaseResources();
                                    loadBackground(4, 0);
                                    storyCounters = new int[4];
                                    offsetY = 0;
                                    offsetX = 0;
                                    playMusic(5, 99, 100);
                                    if (lockPlayerCount != 0)
                                    {
                                        lockPlayerCount--;
                                        saveRecord();
                                    }
                                    gameState = 23;
                                }
                                else
                                {
                                    // Frees the beaten opponent before the next one loads.
                                    playerTwoAnim.release();
                                    stageBackground.release();
                                    playerTwo = null;
                                    System.gc();
                                    playerOne.roundsPlayed = 0;
                                    playerOne.wins = 0;
                                    // Power carries over only in mode 1.
                                    if (gameMode != 1)
                                    {
                                        playerOne.power = 0;
                                    }
                                    if (gameMode == 0)
                                    {
                                        stageBackground.release();
                                        peopleAnim0.release();
                                        peopleAnim1.release();
                                        peopleAnim2.release();
                                        peopleAnim3.release();
                                        peopleAnim4.release();
                                        peopleAnim5.release();
                                        selectPlayerAnim.release();
                                        System.gc();
                                        offsetY = 0;
                                        offsetX = 0;
                                        storyCounters = new int[6];
                                        playMusic(5, 99, 100);
                                        gameState = 10;
                                    }
                                    else
                                    {
                                        stepCounter = 0;
                                        randomRange(0, 16);
                                        gameState = 10;
                                    }
                                }
                            }
                        }
                        else if (gameMode == 2)
                        {
                            // The player lost in mode 2, which returns to the main menu.
                            stepCounter = 0;
                            gameState = 3;
                        }
                        else
                        {
                            // The player lost in another mode: record the stage, free assets and
                            // show the end screen with confirmCursor 0.
                            levelReached = playerOne.stageIndex;
                            releaseResources();
                            confirmCursor = 0;
                            gameState = 17;
                        }
                    }
                }
            }
        }
        if (!specialBought && gameMode != 9 && statusSprites[2].finished && timeLeft <= 99 && timeLeft > 0)
        {
            // The notice moves left 5 per frame and wraps from -104 to 312.
            smsNoticeX -= smsNoticeX > -104 ? 5 : -416;
            String notice = fullVersion ? "\u63098\u952e\u53d1\u52a8\u641e\u7b11\u5fc5\u6740\uff01"
                    : "8\u952e\u641e\u7b11\u5fc5\u6740\uff0c\u53ea\u6709\u5728\u6b63\u7248\u6fc0\u6d3b\u540e\u624d\u80fd\u4f7f\u7528\u3002";
            drawShadowText(notice, -1, -16777216, smsNoticeX, 186, 17);
        }
        // Key code 7 during a teach run started from the title's first entry skips straight to the
        // select screen.
        if ((keysState & ~keysPrevState & 0x400000) != 0 && gameMode == 9 && eventFlag && pendingMode == 0)
        {
            loadProgress = 0;
            demoPhase = 0;
            gameMode = 0;
            gameState = 6;
            ignoreInput = false;
            overlayActive = false;
            return;
        }
        // Key code 6 stops sound and opens the pause menu with its cursor at the top.
        if ((keysState & ~keysPrevState & 0x200000) != 0)
        {
            stopAllSound();
            menuCursor = 0;
            teachMenuCursor = 0;
            gameState = 16;
            return;
        }
        // With the full version and no special purchase, the 8 key opens the purchase confirmation
        // (state 37).
        if (fullVersion && gameMode != 9 && statusSprites[2].finished && !specialBought && (keysState & ~keysPrevState & 0x8000) != 0)
        {
            gameState = 37;
        }
    }

    /**
     * State 5: runs the title animation. Once bannerDone is set, up and down move the highlight
     * with wraparound, and confirm keys start the entry picked by (menuBase + index) %
     * (mainMenuMax + 1).
     */
    private final void updateTitleMenu()
    {
        drawTitleAnimation();
        if (bannerDone)
        {
            // Pins the animation's end positions, so the menu stays in place.
            titleSlideY = 208;
            openProgress = -31;
            drawSprite(menuSprites[5], 104, 64);
            drawSoftKeys(0, -1);
            if ((keysState & ~keysPrevState & 0x804) != 0)
            {
                if (mainMenuIndex > 0)
                {
                    mainMenuIndex--;
                    return;
                }
                mainMenuIndex = mainMenuMax;
                return;
            }
            if ((keysState & ~keysPrevState & 0x2008) != 0)
            {
                if (mainMenuIndex < mainMenuMax)
                {
                    mainMenuIndex++;
                    return;
                }
                mainMenuIndex = 0;
                return;
            }
            if ((keysState & ~keysPrevState & 0x201010) != 0)
            {
                // With mainMenuMax 7 the choice is 0..7. stepCounter holds it here and is also the
                // next loader's starting step.
                stepCounter = (menuBase + mainMenuIndex) % (mainMenuMax + 1);
                switch (stepCounter)
                {
                    // Entry 0: a teach run with pendingMode 0, so it continues into mode 0
                    // afterwards.
                    case 0:
                        stepCounter = 0;
                        demoTimer = 0;
                        demoCounter = 0;
                        pendingMode = 0;
                        gameMode = 9;
                        gameState = 9;
                        return;

                    case 1:
                        // Entries 1 and 2 require fullVersion; otherwise the locked notice (state
                        // 34) appears.
                        if (!fullVersion)
                        {
                            gameState = 34;
                            return;
                        }
                        loadProgress = 0;
                        gameMode = 1;
                        gameState = 6;
                        return;

                    case 2:
                        if (!fullVersion)
                        {
                            gameState = 34;
                            return;
                        }
                        loadProgress = 0;
                        gameMode = 2;
                        gameState = 6;
                        return;

                    case 3:
                        gameMode = 3;
                        gameState = 31;
                        return;

                    case 4:
                        menuCursor = 0;
                        gameState = 14;
                        return;

                    case 5:
                        // Help pages run from 1 to count - 1 and wrap back to 1 in
                        // drawHelpAboutScreen.
                        storyPage = 1;
                        storyPageCount = GameStrings.HELP_PAGES.length;
                        gameMode = 5;
                        gameState = 12;
                        return;

                    case 6:
                        storyPage = 0;
                        gameMode = 6;
                        storyPageCount = GameStrings.ABOUT_PAGES.length;
                        gameState = 12;
                        return;

                    case 7:
                        confirmCursor = 1;
                        previousState = gameState;
                        gameState = 20;
                        break;

                    case 9:
                        pendingMode = 9;
                        stepCounter = 0;
                        demoTimer = 0;
                        demoCounter = 0;
                        gameMode = 9;
                        gameState = 9;
                        return;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * State 127: plays five pictures in turn. Each picture's sprite runs, then black bars close in
     * (cutsceneFade rising 3 per frame to 50) and open again (falling 3) over the next picture,
     * moving cutsceneIndex to the start of the next band. After the last picture it returns to the
     * title menu; once the cutscene has been seen, the 0 key can skip it.
     */
    private final void drawCutscene()
    {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setClip(0, 0, 208, 208);
        graphics.drawImage(backgroundImage, 104, 104, 3);
        menuSprites[6].drawFrame(graphics, 104, 84, 0);
        if (cutsceneIndex >= 0 && cutsceneIndex <= 60)
        {
            if (!cutsceneFadeIn)
            {
                drawSprite(cgSprites[0], 0, 0);
                drawCutsceneText(graphics, GameStrings.CUTSCENE_TEXTS[0]);
            }
            else
            {
                cutsceneLoop.drawFrame(graphics, 0, 0, 111);
                drawCutsceneText(graphics, GameStrings.CUTSCENE_TEXTS[1]);
            }
            if (cgSprites[0].finished)
            {
                // The top bar is (fade / 2) * 8 high and the bottom bar starts at 104 + (20 - fade
                // / 2) * 8; at fade 50 the top bar is 200 high.
                fillArea(graphics, -16777216, 0, 0, 208, (cutsceneFade >> 1) * 8);
                fillArea(graphics, -16777216, 0, 104 + (20 - (cutsceneFade >> 1)) * 8, 208, 208);
                if (cutsceneFade >= 50)
                {
                    cutsceneFadeIn = true;
                }
                if (cutsceneFadeIn)
                {
                    cutsceneFade -= 3;
                }
                else
                {
                    cutsceneFade += 3;
                }
                if (cutsceneFadeIn && cutsceneFade <= 0)
                {
                    cutsceneFadeIn = false;
                    cutsceneFade = 0;
                    cutsceneIndex = 61;
                }
            }
        }
        else if (cutsceneIndex >= 61 && cutsceneIndex <= 120)
        {
            if (!cutsceneFadeIn)
            {
                drawSprite(cgSprites[1], 0, 0);
                drawCutsceneText(graphics, GameStrings.CUTSCENE_TEXTS[1]);
            }
            else
            {
                cutsceneLoop.drawFrame(graphics, 0, 0, 143);
                drawCutsceneText(graphics, GameStrings.CUTSCENE_TEXTS[2]);
            }
            if (cgSprites[1].finished)
            {
                fillArea(graphics, -16777216, 0, 0, 208, (cutsceneFade >> 1) * 8);
                fillArea(graphics, -16777216, 0, 104 + (20 - (cutsceneFade >> 1)) * 8, 208, 208);
                if (cutsceneFade >= 50)
                {
                    cutsceneFadeIn = true;
                }
                if (cutsceneFadeIn)
                {
                    cutsceneFade -= 3;
                }
                else
                {
                    cutsceneFade += 3;
                }
                if (cutsceneFadeIn && cutsceneFade <= 0)
                {
                    cutsceneFadeIn = false;
                    cutsceneFade = 0;
                    cutsceneIndex = 121;
                }
            }
        }
        else if (cutsceneIndex >= 121 && cutsceneIndex <= 180)
        {
            if (!cutsceneFadeIn)
            {
                drawSprite(cgSprites[2], 0, 0);
                drawCutsceneText(graphics, GameStrings.CUTSCENE_TEXTS[2]);
            }
            else
            {
                cutsceneLoop.drawFrame(graphics, 0, 0, 3);
                drawCutsceneText(graphics, GameStrings.CUTSCENE_TEXTS[3]);
            }
            if (cgSprites[2].finished)
            {
                fillArea(graphics, -16777216, 0, 0, 208, (cutsceneFade >> 1) * 8);
                fillArea(graphics, -16777216, 0, 104 + (20 - (cutsceneFade >> 1)) * 8, 208, 208);
                if (cutsceneFade >= 50)
                {
                    cutsceneFadeIn = true;
                }
                if (cutsceneFadeIn)
                {
                    cutsceneFade -= 3;
                }
                else
                {
                    cutsceneFade += 3;
                }
                if (cutsceneFadeIn && cutsceneFade <= 0)
                {
                    cutsceneFadeIn = false;
                    cutsceneFade = 0;
                    cutsceneIndex = 181;
                }
            }
        }
        else if (cutsceneIndex >= 181 && cutsceneIndex <= 240)
        {
            if (!cutsceneFadeIn)
            {
                drawSprite(cgSprites[3], 0, 0);
                drawCutsceneText(graphics, GameStrings.CUTSCENE_TEXTS[3]);
            }
            else
            {
                cutsceneLoop.drawFrame(graphics, 0, 0, 141);
                drawCutsceneText(graphics, GameStrings.CUTSCENE_TEXTS[4]);
            }
            if (cgSprites[3].finished)
            {
                fillArea(graphics, -16777216, 0, 0, 208, (cutsceneFade >> 1) * 8);
                fillArea(graphics, -16777216, 0, 104 + (20 - (cutsceneFade >> 1)) * 8, 208, 208);
                if (cutsceneFade >= 50)
                {
                    cutsceneFadeIn = true;
                }
                if (cutsceneFadeIn)
                {
                    cutsceneFade -= 3;
                }
                else
                {
                    cutsceneFade += 3;
                }
                if (cutsceneFadeIn && cutsceneFade <= 0)
                {
                    cutsceneFadeIn = false;
                    cutsceneFade = 0;
                    cutsceneIndex = 241;
                }
            }
        }
        else if (cutsceneIndex == 241)
        {
            if (!cutsceneFadeIn)
            {
                drawSprite(cgSprites[4], 0, 0);
                drawCutsceneText(graphics, GameStrings.CUTSCENE_TEXTS[4]);
            }
            if (cgSprites[4].finished)
            {
                cutsceneIndex = 242;
            }
        }
        else if (cutsceneIndex != 242 && ((keysState & ~keysPrevState & 0x20000) == 0 || !cutsceneSkipped))
        {
            // Any index outside the bands ends at once, unless it is 242 or a skip press arrives
            // after the cutscene has been seen.
            previousState = 4;
            gameState = 5;
            cutsceneIndex = -1;
        }
        else
        {
            // Final close and open at 2 per frame, after which cutsceneSkipped is stored so later
            // runs can skip.
            fillArea(graphics, -16777216, 0, 0, 208, (cutsceneFade >> 1) * 8);
            fillArea(graphics, -16777216, 0, 104 + (20 - (cutsceneFade >> 1)) * 8, 208, 208);
            if (cutsceneFade >= 50)
            {
                cutsceneFadeIn = true;
            }
            if (cutsceneFadeIn)
            {
                cutsceneFade -= 2;
            }
            else
            {
                cutsceneFade += 2;
            }
            if (cutsceneFadeIn && cutsceneFade <= 0)
            {
                previousState = 4;
                gameState = 5;
                cutsceneIndex = -1;
                cutsceneFadeIn = false;
                cutsceneFade = 0;
                cutsceneSkipped = true;
                saveRecord();
            }
        }
        // Blinks for 900 ms of each second.
        if (currentTimeMillis % 1000L < 900L && cutsceneSkipped)
        {
            drawShadowText("\u63090\u952e\u8df3\u8fc7", -1, -16777216, 104, 205, 33);
        }
        if ((keysState & ~keysPrevState & 0x20000) != 0 && cutsceneSkipped)
        {
            previousState = 4;
            gameState = 5;
            cutsceneIndex = -1;
            cutsceneFadeIn = false;
            cutsceneFade = 0;
        }
    }

    /**
     * Fills a rectangle clipped to itself, then restores the full-screen clip.
     */
    static final void fillArea(Graphics g, int color, int x, int y, int width, int height)
    {
        g.setColor(color);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Cutscene captions go through drawWrappedText at a fixed position without scrolling.
     */
    private static final void drawCutsceneText(Graphics g, String text)
    {
        g.setClip(0, 0, 208, 208);
        drawWrappedText(g, text, -1, -10921473, 120, -110, 88, 20, false);
    }

    // Draws text wrapped into lines of whole glyphs with a one-pixel outline; returns the drawn height.
    private static final int drawWrappedText(Graphics g, String text, int color, int shadowColor, int y, int left, int right, int anchor, boolean scroll)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Line height and glyph step: the sample character's width plus 2.
        short charWidth = (short) (g.getFont().stringWidth("\u6676") + 2);
        // Characters per line come from the span. For example, width 12 gives charWidth 14, and
        // the span 104 - (-40) = 144 gives 144 / 13 = 11 per line. The span has to fit at least
        // one glyph, otherwise this is 0.
        short charsPerLine = (short) ((right - left) / (charWidth - 1));
        int length = text.length();
        // Counts full lines only. A remainder adds one partial line below: 50 characters at 11 per
        // line give 4 full lines plus 6 characters.
        short lineCount = (short) (length / charsPerLine);
        // Midpoint of the span, for example (104 + -40) >> 1 = 32.
        int centerX = right + left >> 1;
        // Short fixed text parks the shared scroll value. Otherwise the text scrolls up 2 per
        // frame and wraps from above the top back to below, using (lineCount + 1) * charWidth as
        // the range.
        if (208 - charWidth >= lineCount * charWidth && !scroll)
        {
            messageScrollValue = 30 - y;
        }
        else
        {
            messageScrollValue -= 2;
            if (messageScrollValue < -lineCount * charWidth - charWidth)
            {
                messageScrollValue = lineCount * charWidth + charWidth;
            }
        }
        for (int line = 0; line < lineCount; line++)
        {
            // Four copies offset by one pixel in the shadow colour form an outline, then the text
            // itself is drawn over them.
            g.setColor(shadowColor);
            g.drawSubstring(text, line * charsPerLine, charsPerLine, centerX - 1, (scroll ? messageScrollValue : 0) + y + line * charWidth, anchor);
            g.drawSubstring(text, line * charsPerLine, charsPerLine, centerX + 1, (scroll ? messageScrollValue : 0) + y + line * charWidth, anchor);
            g.drawSubstring(text, line * charsPerLine, charsPerLine, centerX, (scroll ? messageScrollValue : 0) + y + line * charWidth - 1, anchor);
            g.drawSubstring(text, line * charsPerLine, charsPerLine, centerX, (scroll ? messageScrollValue : 0) + y + line * charWidth + 1, anchor);
            g.setColor(color);
            g.drawSubstring(text, line * charsPerLine, charsPerLine, centerX, (scroll ? messageScrollValue : 0) + y + line * charWidth, anchor);
        }
        // 1 when characters are left over after the full lines.
        byte partialLine = (byte) (length % charsPerLine == 0 ? 0 : 1);
        if (partialLine == 1)
        {
            g.setColor(shadowColor);
            g.drawSubstring(text, lineCount * charsPerLine, length - lineCount * charsPerLine, centerX - 1, (scroll ? messageScrollValue : 0) + y + lineCount * charWidth, anchor);
            g.drawSubstring(text, lineCount * charsPerLine, length - lineCount * charsPerLine, centerX + 1, (scroll ? messageScrollValue : 0) + y + lineCount * charWidth, anchor);
            g.drawSubstring(text, lineCount * charsPerLine, length - lineCount * charsPerLine, centerX, (scroll ? messageScrollValue : 0) + y + lineCount * charWidth - 1, anchor);
            g.drawSubstring(text, lineCount * charsPerLine, length - lineCount * charsPerLine, centerX, (scroll ? messageScrollValue : 0) + y + lineCount * charWidth + 1, anchor);
            g.setColor(color);
            g.drawSubstring(text, lineCount * charsPerLine, length - lineCount * charsPerLine, centerX, (scroll ? messageScrollValue : 0) + y + lineCount * charWidth, anchor);
        }
        // The height includes the partial line, for example 5 * 14 = 70 in the example above.
        // Callers stack paragraphs with it.
        return (lineCount + partialLine) * charWidth;
    }

    /**
     * Plays the title sequence: menuSprites 0 and 1, then 2 and 3 together, then the banner slides
     * down 31 per frame until titleSlideY reaches 208, sprite 4 plays, and the menu strip rises 5
     * per frame until openProgress is -31, which sets bannerDone.
     */
    private final void drawTitleAnimation()
    {
        buttonSprites[0].frameIndex = 0;
        buttonSprites[0].finished = false;
        demoPhase = 0;
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        // Keeps the title background for the purchase screen, which draws cutsceneImages[0].
        cutsceneImages[0] = backgroundImage;
        graphics.drawImage(backgroundImage, 104, 104, 3);
        menuSprites[6].drawFrame(graphics, 104, 84, 0);
        if (!menuSprites[0].finished && !bannerDone && titleSlideY - 20 < 208)
        {
            menuSprites[6].drawFrame(graphics, 104, 84, 1);
        }
        if (!bannerShown)
        {
            drawSprite(menuSprites[0], 104, 104 + titleSlideY - 20);
        }
        if (menuSprites[0].finished && !menuSprites[1].finished)
        {
            drawSprite(menuSprites[1], 104, 104 + titleSlideY - 20);
        }
        if (menuSprites[1].finished)
        {
            bannerShown = true;
            menuSprites[6].drawFrame(graphics, 104, 104 + titleSlideY - 20, 13);
            drawSprite(menuSprites[2], 104, 104 + titleSlideY - 20);
            drawSprite(menuSprites[3], 104, 104 + titleSlideY - 20);
        }
        if (menuSprites[3].finished)
        {
            titleSlideY += 31;
        }
        if (titleSlideY >= 208)
        {
            menuSprites[6].drawFrame(graphics, 104, 64, 11);
            if (!bannerDone)
            {
                drawSprite(menuSprites[4], 104, 84);
            }
            else
            {
                menuSprites[6].drawFrame(graphics, 104, 84, 12);
            }
        }
        if (menuSprites[4].finished || bannerDone)
        {
            // Menu strip frame 2 + mainMenuIndex shows the highlighted entry.
            menuSprites[6].drawFrame(graphics, 104, 135 + openProgress - 40, 2 + mainMenuIndex);
            // openProgress stops at -31, where 31 + -31 = 0.
            if (31 + openProgress <= 0)
            {
                openProgress = -31;
                bannerDone = true;
            }
            else
            {
                openProgress -= 5;
            }
            menuSprites[6].drawFrame(graphics, 104, 84, 12);
        }
        if (titleSlideY < 208 && currentTimeMillis % 1000L < 900L && cutsceneSkipped)
        {
            drawShadowText("\u63090\u952e\u8df3\u8fc7", -1, -16777216, 104, 188, 33);
        }
        // The 0 key jumps to the final positions once the cutscene has been seen.
        if ((keysState & ~keysPrevState & 0x20000) != 0 && cutsceneSkipped)
        {
            titleSlideY = 208;
            openProgress = 0;
        }
    }

    /**
     * States 14 and 15: settings screen. From the pause menu (previousState 16) only the sound
     * rows show and the screen returns to 16; otherwise difficulty and time limit are editable
     * too, and it returns to the title through state 4. Key code 6 saves, and key code 7 reloads
     * the stored values to drop the changes.
     */
    private final void drawSettingsMenu()
    {
        drawBackground();
        drawSprite(buttonSprites[1], 139, 69 + menuCursor * 30);
        graphics.setClip(0, 0, 208, 208);
        graphics.setFont(smallFont);
        if (previousState == 16)
        {
            graphics.setColor(9868950);
        }
        else
        {
            graphics.setColor(-16777216);
        }
        if (previousState != 16)
        {
            graphics.drawString("\u6e38\u620f\u96be\u5ea6:", 77, 69, 17);
            graphics.drawString(GameStrings.DIFFICULTY_NAMES[difficulty], 147, 69, 17);
            graphics.drawString("\u6218\u6597\u65f6\u95f4:", 77, 99, 17);
            graphics.drawString(GameStrings.TIME_LIMIT_NAMES[timeLimitIndex], 147, 99, 17);
        }
        graphics.setColor(-16777216);
        switch (menuCursor)
        {
            case 0:
                if (previousState != 16)
                {
                    drawShadowText("\u6e38\u620f\u96be\u5ea6:", 16777215, 16711935, 77, 69, 17);
                    drawShadowText(GameStrings.DIFFICULTY_NAMES[difficulty], 16777215, 16711935, 147, 69, 17);
                }
                break;

            case 1:
                if (previousState != 16)
                {
                    drawShadowText("\u6218\u6597\u65f6\u95f4:", 16777215, 16711935, 77, 99, 17);
                    drawShadowText(GameStrings.TIME_LIMIT_NAMES[timeLimitIndex], 16777215, 16711935, 147, 99, 17);
                }
                break;

            case 2:
                drawShadowText("\u6e38\u620f\u97f3\u4e50:", 16777215, 16711935, 77, 129, 17);
                drawShadowText(musicEnabled ? "\u5f00" : "\u5173", 16777215, 16711935, 147, 129, 17);
                break;

            case 3:
                drawShadowText("\u9707\u52a8\u6548\u679c:", 77, 16777215, 16711935, 159, 17);
                drawShadowText(vibrationOption ? "\u5f00" : "\u5173", 16777215, 16711935, 147, 159, 17);
                break;

            default:
                break;
        }
        if (!menuOpening)
        {
            drawSoftKeys(0, 1);
            if ((keysState & ~keysPrevState & 0x8002) != 0)
            {
                // Clamped at maxMenuIndex.
                menuCursor = menuCursor + 1 > maxMenuIndex ? maxMenuIndex : menuCursor + 1;
            }
            else if ((keysState & ~keysPrevState & 0x201) != 0)
            {
                if (previousState == 16)
                {
                    // From the pause menu, the cursor cannot go below maxMenuIndex - 1.
                    menuCursor = menuCursor - 1 < maxMenuIndex - 1 ? maxMenuIndex - 1 : menuCursor - 1;
                }
                else
                {
                    menuCursor = menuCursor - 1 < 0 ? 0 : menuCursor - 1;
                }
            }
            else if ((keysState & ~keysPrevState & 0x804) != 0)
            {
                switch (menuCursor)
                {
                    case 0:
                        // Left wraps 0 to 2, and right wraps 2 to 0 below.
                        difficulty = difficulty - 1 < 0 ? 2 : difficulty - 1;
                        break;

                    case 1:
                        timeLimitIndex = timeLimitIndex - 1 < 0 ? 2 : timeLimitIndex - 1;
                        break;

                    case 2:
                        musicEnabled = !musicEnabled;
                        break;

                    case 3:
                        vibrationOption = !vibrationOption;
                        break;

                    case 4:
                        vibrateEnabled = !vibrateEnabled;
                        break;

                    case 5:
                        menuOpening = true;
                        break;

                    default:
                        break;
                }
            }
            else if ((keysState & ~keysPrevState & 0x3018) != 0)
            {
                switch (menuCursor)
                {
                    case 0:
                        difficulty = difficulty + 1 > 2 ? 0 : difficulty + 1;
                        break;

                    case 1:
                        timeLimitIndex = timeLimitIndex + 1 > 2 ? 0 : timeLimitIndex + 1;
                        break;

                    case 2:
                        musicEnabled = !musicEnabled;
                        break;

                    case 3:
                        vibrationOption = !vibrationOption;
                        break;

                    case 4:
                        vibrateEnabled = !vibrateEnabled;
                        break;

                    case 5:
                        menuOpening = true;
                        break;

                    default:
                        break;
                }
            }
            else if ((keysState & ~keysPrevState & 0x200000) != 0)
            {
                menuCursor = 0;
                saveRecord();
                stepCounter = 0;
                if (previousState == 16)
                {
                    gameState = 16;
                }
                else
                {
                    if (musicEnabled)
                    {
                        playMusic(1, 99, 100);
                    }
                    else
                    {
                        stopSound(true, false);
                    }
                    gameState = 4;
                }
            }
            else if ((keysState & ~keysPrevState & 0x400000) != 0)
            {
                // Restores the stored settings, dropping the edits.
                loadRecord();
                menuCursor = 0;
                stepCounter = 0;
                if (previousState == 16)
                {
                    gameState = 16;
                }
                else
                {
                    gameState = 4;
                }
            }
        }
        // Reset-to-defaults dialog: on yes, difficulty 1 and time 0 (outside the pause menu), with
        // music and vibration off.
        if (menuOpening)
        {
            drawDialogFrame();
            // -200 is met by the -500 that drawDialogFrame sets on close.
            if (slideOffset <= -200)
            {
                slideOut = false;
                menuOpening = false;
                slideOffset = 0;
                if (confirmCursor == 0)
                {
                    if (previousState != 16)
                    {
                        difficulty = 1;
                        timeLimitIndex = 0;
                    }
                    musicEnabled = false;
                    vibrateEnabled = false;
                }
                confirmCursor = 1;
            }
        }
        // Leaving for the pause menu: rebuild the battle background and copy vibrateEnabled into
        // playerOne.options[7].
        if (gameState == 16)
        {
            switch (stageId)
            {
                case 5:
                case 6:
                case 7:
                    backgroundImage = Image.createImage(208, offscreenHeight);
                    break;

                default:
                    break;
            }
            loadBackground(stageId, 0);
            if (vibrateEnabled)
            {
                playerOne.options[7] = 1;
                return;
            }
            playerOne.options[7] = 0;
            return;
        }
        // Leaving for the title: apply the music choice straight away.
        if (gameState == 4)
        {
            if (musicEnabled)
            {
                playMusic(1, 99, 100);
                return;
            }
            stopSound(true, false);
        }
    }

    /**
     * State 16: draws the frozen battle under a menu. Mode 8 has six entries; other modes use
     * entries 0, 2 and 3 of GameStrings.PAUSE_ITEMS, because the cursor skips 1. Key code 7
     * resumes, and confirm keys run the highlighted entry.
     */
    private final void drawPauseMenu()
    {
        drawStage();
        drawHud();
        graphics.setClip(0, 0, 208, 208);
        statusTickCount++;
        // Requests garbage collection every 200 frames while paused.
        if (statusTickCount > 200)
        {
            statusTickCount = 0;
            System.gc();
        }
        if (gameMode == 8)
        {
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 208, 208);
            drawShadowText("\u8fd4\u56de\u6e38\u620f", 16777215, 2829099, 104, 69, 17);
            drawShadowText("\u6e38\u620f\u8bbe\u7f6e", 16777215, 2829099, 104, 91, 17);
            drawShadowText("\u91cd\u65b0\u6218\u6597", 16777215, 2829099, 104, 113, 17);
            drawShadowText("\u66f4\u6362\u89d2\u8272", 16777215, 2829099, 104, 135, 17);
            drawShadowText("\u5e2e    \u52a9", 16777215, 2829099, 104, 157, 17);
            drawShadowText("\u8fd4\u56de\u83dc\u5355", 16777215, 2829099, 104, 179, 17);
        }
        else
        {
            drawSprite(buttonSprites[0], 0, 0);
        }
        if (!menuOpening)
        {
            drawSoftKeys(0, 1);
        }
        if (buttonSprites[0].finished || gameMode == 8)
        {
            if (gameMode != 8)
            {
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 208, 208);
                drawShadowText("\u8fd4\u56de\u6e38\u620f", 16777215, 2829099, 104, 80 + 0 * smallFont.getHeight(), 17);
                drawShadowText("\u6e38\u620f\u5e2e\u52a9", 16777215, 2829099, 104, 80 + 1 * smallFont.getHeight(), 17);
                drawShadowText("\u8fd4\u56de\u83dc\u5355", 16777215, 2829099, 104, 80 + 2 * smallFont.getHeight(), 17);
                // Cursors 2 and 3 map to text rows 1 and 2, since entry 1 is skipped.
                if (teachMenuCursor >= 1)
                {
                    drawShadowText(GameStrings.PAUSE_ITEMS[teachMenuCursor], 16777215, 16711935, 104, 80 + (teachMenuCursor - 1) * smallFont.getHeight(), 17);
                }
                else
                {
                    drawShadowText(GameStrings.PAUSE_ITEMS[teachMenuCursor], 16777215, 16711935, 104, 80 + teachMenuCursor * smallFont.getHeight(), 17);
                }
                drawSoftKeys(0, 1);
            }
            drawSprite(buttonSprites[4], 104, 69 + teachMenuCursor * 18);
            if (menuOpening)
            {
                drawDialogFrame();
                // Yes in the quit dialog returns to the main menu loader.
                if (slideOffset <= slideThreshold)
                {
                    slideOut = false;
                    menuOpening = false;
                    slideOffset = 0;
                    if (confirmCursor == 0)
                    {
                        stepCounter = 0;
                        previousState = 11;
                        gameState = 3;
                    }
                    confirmCursor = 1;
                    return;
                }
            }
            else
            {
                if ((keysState & ~keysPrevState & 0x400000) != 0)
                {
                    statusTickCount = 0;
                    teachMenuCursor = 0;
                    if (musicEnabled)
                    {
                        playMusic(battleMusicId, 99, 100);
                    }
                    else
                    {
                        stopAllSound();
                    }
                    previousState = 11;
                    gameState = 11;
                    return;
                }
                if ((keysState & ~keysPrevState & 0x201010) != 0)
                {
                    // Screens opened from here see previousState 16 and come back here.
                    previousState = 16;
                    switch (teachMenuCursor)
                    {
                        case 0:
                            statusTickCount = 0;
                            teachMenuCursor = 0;
                            saveRecord();
                            if (musicEnabled)
                            {
                                playMusic(battleMusicId, 99, 100);
                            }
                            else
                            {
                                stopAllSound();
                            }
                            previousState = 11;
                            gameState = 11;
                            break;

                        case 1:
                            // Settings open at the music row, over the title background.
                            gameState = 14;
                            menuCursor = 2;
                            loadBackground(4, 0);
                            break;

                        case 2:
                            if (gameMode == 8)
                            {
                                playMusic(0, 99, 100);
                                previousState = 11;
                                gameState = 13;
                                break;
                            }
                            // Help remembers the battle mode in pendingMode, and
                            // drawHelpAboutScreen restores it on exit.
                            storyPage = 1;
                            storyPageCount = GameStrings.HELP_PAGES.length;
                            gameState = 12;
                            pendingMode = gameMode;
                            gameMode = 5;
                            backgroundImage = null;
                            loadBackground(4, 0);
                            break;

                        case 3:
                            if (gameMode == 8)
                            {
                                loadProgress = 0;
                                previousState = 11;
                                gameState = 6;
                                break;
                            }
                            menuOpening = true;
                            break;

                        case 4:
                            storyPage = 1;
                            storyPageCount = GameStrings.HELP_PAGES.length;
                            gameState = 12;
                            backgroundImage = null;
                            break;

                        case 5:
                            menuOpening = true;
                            break;

                        default:
                            break;
                    }
                    return;
                }
                if ((keysState & ~keysPrevState & 0x201) != 0)
                {
                    if (gameMode == 8)
                    {
                        teachMenuCursor = teachMenuCursor - 1 < 0 ? 5 : teachMenuCursor - 1;
                    }
                    else
                    {
                        teachMenuCursor = teachMenuCursor - 1 < 0 ? 3 : teachMenuCursor - 1;
                    }
                    // Moving up onto 1 skips to 0, and moving down onto 1 skips to 2.
                    if (teachMenuCursor == 1)
                    {
                        teachMenuCursor--;
                        return;
                    }
                }
                else if ((keysState & ~keysPrevState & 0x8002) != 0)
                {
                    if (gameMode == 8)
                    {
                        teachMenuCursor = teachMenuCursor + 1 > 5 ? 0 : teachMenuCursor + 1;
                    }
                    else
                    {
                        teachMenuCursor = teachMenuCursor + 1 > 3 ? 0 : teachMenuCursor + 1;
                    }
                    if (teachMenuCursor == 1)
                    {
                        teachMenuCursor++;
                    }
                }
            }
        }
    }

    /**
     * Loading screen step: advances loadProgress (max 12) toward steps, draws the bar and
     * percentage, moves the running sprites, and sets loadDone when they pass x 298. Callers reset
     * loadProgress to 0 to restart.
     */
    private final void drawLoading(int steps)
    {
        if (loadProgress == 0)
        {
            loadingAnim.load("/loading_anim");
            loadingAnim.selectPalette(0, 0);
            loadingSprites[0] = new Sprite(-1, -1, 27, 0, loadingAnim, true);
            loadingSprites[1] = new Sprite(-1, -1, 27, 1, loadingAnim, true);
            loadingSprites[2] = new Sprite(-1, -1, 27, 2, loadingAnim, true);
            loadingSprites[3] = new Sprite(-1, -1, 27, 3, loadingAnim, true);
        }
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        if (loadProgress < 12)
        {
            loadProgress++;
        }
        // Example: steps 12 and progress 6 give a 104-pixel bar at 50 %. Progress beyond steps
        // overshoots, so the shown percentage is capped at 100.
        int barWidth = 208 * loadProgress / steps;
        int percent = 100 * loadProgress / steps;
        int shownPercent = percent > 100 ? 100 : percent;
        // The sprite moves 6 per frame, or 11 at 100 %, but is held at the bar's end while the bar
        // is shorter than the screen.
        loadBarPos++;
        if (loadBarPos >= barWidth && barWidth < 208)
        {
            loadBarPos = barWidth;
        }
        else if (shownPercent >= 100)
        {
            loadBarPos += 10;
        }
        else
        {
            loadBarPos += 5;
        }
        graphics.setColor(-1);
        graphics.fillRect(0, 104, barWidth, 5);
        // Only the longer loads draw the running sprites.
        if (steps > 7)
        {
            drawSprite(loadingSprites[0], loadBarPos, 104);
            drawSprite(loadingSprites[1], loadBarPos - 90, 104);
        }
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(-1);
        graphics.drawString(new StringBuffer().append(shownPercent).append(" %").toString(), 104, 128, 33);
        graphics.drawString("\u8bfb\u53d6\u4e2d...", 104, 146, 33);
        // 298 lies beyond the 208-pixel screen, so the sprite leaves the screen before loading
        // counts as done.
        if (loadBarPos >= 298)
        {
            loadDone = true;
        }
    }

    /**
     * State 2: scrolls 15 glyph lines up 2 pixels per frame and starts music 0 near the fifth
     * frame. After 624 pixels, or on the 0x1010 keys, it closes with horizontal bars and goes to
     * the main menu loader.
     */
    private final void drawSplashAnim()
    {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        drawBackground();
        statusTickCount += 2;
        // statusTickCount rises by 2, so only 10 falls in this window and the music starts once.
        if (statusTickCount > 9 && statusTickCount < 12)
        {
            playMusic(0, 99, 100);
        }
        graphics.setClip(0, 0, 208, 173);
        for (int row = 0; row < 15; row++)
        {
            for (int column = 0; column < lineLengths[row]; column++)
            {
                drawGlyph(graphics, frameIds[frameBases[row] + column], 15 + column * 16, row * 22 + 208 - statusTickCount);
            }
        }
        drawBlinkingText("\u8bf7\u63095\u952e\u8df3\u8fc7\u52a8\u753b", 6, 104, 196);
        if ((keysState & ~keysPrevState & 0x1010) != 0)
        {
            skipRequested = true;
        }
        if (skipRequested || statusTickCount > 624)
        {
            graphics.setColor(-16777216);
            transitionOffset += 2;
            // Twenty bands 20 pixels apart grow 2 per frame. After 10 frames (19 is above 18) they
            // cover the screen.
            for (int i = 0; i < 20; i++)
            {
                graphics.fillRect(0, i * 20, 208, transitionOffset);
            }
            if (transitionOffset > 18)
            {
                stageTimer = 0;
                transitionOffset = 0;
                statusTickCount = 0;
                skipRequested = false;
                stepCounter = 0;
                randomRange(0, 16);
                gameState = 3;
            }
        }
    }

    /**
     * Draws the text except on every period-th call, counted by stageTimer, which gives a short
     * blink.
     */
    private final void drawBlinkingText(String text, int period, int x, int y)
    {
        graphics.setClip(0, 0, 208, 208);
        stageTimer++;
        if (stageTimer % period != 0)
        {
            graphics.setFont(smallFont);
            drawShadowText(text, -1, 255, x, y, 33);
        }
    }

    /**
     * State 7: character select. Up and down move the row 0..5 with wrap (only when left and right
     * are not pressed), confirm keys make a pick, and key code 7 backs out. In two-pick modes the
     * first pick is the player and the second the opponent.
     */
    private final void updateSelectMenu()
    {
        int resetSlots = 0;
        drawSelectScreen();
        drawSoftKeys(0, 1);
        // Back is ignored while the panels are still sliding in (statusTickCount below 0).
        if ((keysState & ~keysPrevState & 0x400000) != 0 && statusTickCount >= 0)
        {
            bannerDone = false;
            titleSlideY = 208;
            openProgress = 0;
            loadProgress = 0;
            stepCounter = 0;
            cursorCharacter = 0;
            selectSlideOffset = 460;
            // In modes 2 and 8 after the first pick, back undoes that pick instead of leaving.
            if (gameMode != 2 && gameMode != 8 || !characterPicked)
            {
                gameState = 3;
            }
            else
            {
                resetSlots = 1;
                statusTickCount = -100;
                characterPicked = false;
            }
            characterSprites[0].frameIndex = 0;
            characterSprites[4].frameIndex = 0;
            characterSprites[0].finished = false;
            characterSprites[4].finished = false;
        }
        else if ((keysState & ~keysPrevState & 0x2008) == 0 && (keysState & ~keysPrevState & 0x804) == 0)
        {
            if ((keysState & ~keysPrevState & 0x8002) != 0)
            {
                if (stepCounter < 5)
                {
                    stepCounter++;
                }
                else
                {
                    stepCounter = 0;
                }
                characterSprites[0].frameIndex = 0;
                characterSprites[4].frameIndex = 0;
                characterSprites[0].finished = false;
                characterSprites[4].finished = false;
            }
            else if ((keysState & ~keysPrevState & 0x201) != 0)
            {
                if (stepCounter > 0)
                {
                    stepCounter--;
                }
                else
                {
                    stepCounter = 5;
                }
                characterSprites[0].frameIndex = 0;
                characterSprites[4].frameIndex = 0;
                characterSprites[0].finished = false;
                characterSprites[4].finished = false;
            }
        }
        // Row n highlights character n.
        switch (stepCounter)
        {
            case 0:
                cursorCharacter = 0;
                break;

            case 1:
                cursorCharacter = 1;
                break;

            case 2:
                cursorCharacter = 2;
                break;

            case 3:
                cursorCharacter = 3;
                break;

            case 4:
                cursorCharacter = 4;
                break;

            case 5:
                cursorCharacter = 5;
                break;

            default:
                break;
        }
        if ((keysState & ~keysPrevState & 0x201010) != 0 && statusTickCount >= 0)
        {
            // Rolled on every confirm; prepareBattle uses it for the stage in modes 2, 8 and 9.
            choiceIndex = randomRange(0, 3);
            if (gameMode != 2 && gameMode != 8)
            {
                chosenPlayers[0] = cursorCharacter;
                // The first confirm of a mode 0 run builds the opponent order. For example, player
                // 2 may get 4, 0, 3, 1, 2, 5: slot 0 is never the player's own character, and
                // slots 0..4 never repeat.
                if (gameMode == 0 && storyChoices == null)
                {
                    storyChoices = new int[6];
                    storyChoices[5] = 5;
                    for (int slot = 0; slot < storyChoices.length - 1; slot++)
                    {
                        int retry = 1;
                        while (retry != 0)
                        {
                            int candidate = randomRange(0, 5);
                            int previous = 0;
                            if (slot != 0)
                            {
                                // Scans back for the candidate; previous ends at the matching
                                // slot, or at -1 when none matches.
                                for (previous = slot - 1; previous >= 0 && candidate != storyChoices[previous]; previous--) { }
                            }
                            // Slot 0 retries only when the candidate is the player's character;
                            // later slots retry when the candidate is already used.
                            if (previous >= 0 && (slot != 0 || candidate == chosenPlayers[0]))
                            {
                                continue;
                            }
                            retry = 0;
                            storyChoices[slot] = candidate;
                            System.out.println(new StringBuffer().append("i ").append(slot)
                                    .append(" m_storyChoicePlayer[i] ").append(storyChoices[slot]).toString());
                        }
                    }
                }
                characterConfirmed = true;
            }
            else if (characterPicked)
            {
                chosenPlayers[1] = cursorCharacter;
                characterConfirmed = true;
            }
            else
            {
                // First pick in two-pick modes: store it, move the cursor to row 5 and slide the
                // panels in again.
                resetSlots = 1;
                statusTickCount = -100;
                chosenPlayers[0] = cursorCharacter;
                stepCounter = 5;
                cursorCharacter = 5;
                characterPicked = true;
            }
        }
        if (lastChoice != stepCounter)
        {
            resetSlots = 1;
        }
        lastChoice = stepCounter;
        // Clears slotFlags when the row changed, a pick was reset, or the screen was left.
        if (resetSlots != 0 || gameState != 7)
        {
            for (int i = 0; i < slotFlags.length; i++)
            {
                slotFlags[i] = 0;
            }
        }
    }

    /**
     * State 25: notice that the character is locked. Any new key reloads the select screen.
     */
    private final void drawLockedNotice()
    {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        drawShadowText("\u8be5\u6e38\u620f\u4eba\u7269\u5c1a\u672a\u89e3\u9501", 16777215, 0, 104, 72, 17);
        drawShadowText("\u9700\u8981\u901a\u5173\u6545\u4e8b\u6a21\u5f0f\uff01", 16777215, 0, 104, 104, 17);
        drawShadowText("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 16777215, 0, 104, 164, 17);
        if ((keysState & ~keysPrevState) != 0)
        {
            loadProgress = 0;
            gameState = 6;
        }
    }

    /**
     * Draws the select screen: a background scrolling left 1 pixel per frame, the intro slide
     * until selectSlideOffset is 460, then panels, cursor and the portrait for the row. After a
     * confirmed pick, an exit countdown starts the battle load.
     */
    private final void drawSelectScreen()
    {
        notifyFlag = false;
        // Two copies are drawn side by side, and the offset wraps after 208 pixels.
        transitionOffset--;
        if (-transitionOffset > 208)
        {
            transitionOffset = 0;
        }
        graphics.drawImage(backgroundImage, offsetX + transitionOffset, offsetY, 20);
        graphics.drawImage(backgroundImage, offsetX + 208 + transitionOffset, offsetY, 20);
        if (selectSlideOffset >= 460)
        {
            // Panels slide out 20 per frame once confirmed, and in by 20 per frame until they
            // reach 0.
            if (characterConfirmed)
            {
                statusTickCount -= 20;
            }
            else if (statusTickCount < 0)
            {
                statusTickCount += 20;
            }
            graphics.setClip(0, 0, 208, 208);
            drawSprite(characterSprites[1], 104, 104);
            drawSprite(characterSprites[2], 104, 104);
            drawSprite(characterSprites[3], 104, 104);
            if (characterSprites[1].finished)
            {
                characterSprites[0].drawFrame(graphics, 104, 104, 6);
                characterSprites[0].drawFrame(graphics, 104, 104, 7);
                if (!characterPicked)
                {
                    drawSprite(characterSprites[0], 52, 98 + stepCounter * 27);
                }
                else
                {
                    drawSprite(characterSprites[4], 52, 98 + stepCounter * 27);
                }
                characterSprites[0].drawFrame(graphics, 104, 104, stepCounter);
                // Row to portrait: row 0 shows people_04, 1 people_03, 2 people_01, 3 people_02, 4
                // people_05 and 5 people_00. characterAnim points at that sheet, so the palette
                // reload below reuses it.
                switch (stepCounter)
                {
                    case 0:
                        drawSprite(peopleSprite4, 156, 69);
                        characterAnim = peopleAnim4;
                        portraitId = 18;
                        portraitPath = "/UIpeople_04";
                        break;

                    case 1:
                        drawSprite(peopleSprite3, 156, 69);
                        characterAnim = peopleAnim3;
                        portraitId = 17;
                        portraitPath = "/UIpeople_03";
                        break;

                    case 2:
                        drawSprite(peopleSprite1, 156, 69);
                        characterAnim = peopleAnim1;
                        portraitId = 15;
                        portraitPath = "/UIpeople_01";
                        break;

                    case 3:
                        drawSprite(peopleSprite2, 156, 69);
                        characterAnim = peopleAnim2;
                        portraitId = 16;
                        portraitPath = "/UIpeople_02";
                        break;

                    case 4:
                        drawSprite(peopleSprite5, 156, 69);
                        characterAnim = peopleAnim5;
                        portraitId = 19;
                        portraitPath = "/UIpeople_05";
                        break;

                    case 5:
                        drawSprite(peopleSprite0, 156, 69);
                        characterAnim = peopleAnim0;
                        portraitId = 14;
                        portraitPath = "/UIpeople_00";
                        break;

                    default:
                        break;
                }
                drawSprite(buttonSprites[3], 170, 84);
                // Without vertical movement, a confirm press reloads the sheet with the chosen
                // palette and keeps it as pickA (first pick) or pickB.
                if ((keysState & ~keysPrevState & 0x8002) == 0 && (keysState & ~keysPrevState & 0x201) == 0)
                {
                    if ((keysState & ~keysPrevState & 0x201010) != 0)
                    {
                        if (!characterPicked)
                        {
                            pickA = pickIndex;
                        }
                        else
                        {
                            pickB = pickIndex;
                        }
                        characterAnim.release();
                        characterAnim.load(portraitPath);
                        characterAnim.selectPalette(pickIndex, 0);
                        new Sprite(-1, -1, portraitId, 0, characterAnim, true);
                    }
                }
                else
                {
                    // Vertical movement resets the palette to 0 and reloads the sheet.
                    pickIndex = 0;
                    characterAnim.release();
                    characterAnim.load(portraitPath);
                    characterAnim.selectPalette(pickIndex, 0);
                    new Sprite(-1, -1, portraitId, 0, characterAnim, true);
                }
                graphics.setClip(0, 0, 208, 208);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            }
            if (!characterConfirmed)
            {
                // While not confirmed, the timer climbs 30 per frame back to 0.
                selectLeaveTimer = selectLeaveTimer + 30 > 0 ? 0 : selectLeaveTimer + 30;
                return;
            }
            selectLeaveTimer -= 30;
            // Confirmed: from 0 by steps of 30 (-30 to -150), the fifth frame is below -120 and
            // the battle load (state 9) starts.
            if (selectLeaveTimer < -120)
            {
                characterConfirmed = false;
                stepCounter = 0;
                gameState = 9;
                return;
            }
        }
        else
        {
            // Intro: two sprites and a frame slide left 20 pixels per frame.
            selectSlideOffset += 20;
            drawSprite(loadingSprites[2], 238 - selectSlideOffset, 104);
            drawSprite(loadingSprites[3], 408 - selectSlideOffset, 104);
            characterSprites[0].drawFrame(graphics, 318 - selectSlideOffset, 104, 8);
        }
    }

    /**
     * Battle states (11 and 16) draw the background at the camera offset; other screens draw it at
     * the origin.
     */
    private final void drawBackground()
    {
        graphics.setClip(0, 0, 208, 208);
        if (gameState != 11 && gameState != 16)
        {
            graphics.drawImage(backgroundImage, 0, 0, 20);
            return;
        }
        graphics.drawImage(backgroundImage, offsetX, offsetY, 20);
    }

    /**
     * Draws the battle HUD: names, hp bars easing toward their real width, power bars and stock
     * counts, combo counters, win markers, and the clock or the untimed frame.
     */
    private final void drawHud()
    {
        statusSprites[5].drawFrame(graphics, 104, 104, 0);
        drawShadowText(GameStrings.FIGHTER_NAMES[playerOne.characterId], 248, 16316664, 41, 5, 17);
        drawShadowText(GameStrings.FIGHTER_NAMES[playerTwo.characterId], 16252928, 16316664, 167, 5, 17);
        // comboDisplayTimer drops 4 per frame while the entry flag is set; once it reaches 0, the
        // flag clears.
        if (comboDisplayTimer > 0 && skipRequested)
        {
            comboDisplayTimer -= 4;
        }
        else
        {
            skipRequested = false;
        }
        // Hp bar width out of 65 pixels: hp 50 of 100 gives 32.
        statusTickCount = 65 * playerOne.hp / playerOne.maxHp;
        if (leftHpDisplay > statusTickCount)
        {
            leftHpDisplay -= 1;
        }
        else if (leftHpDisplay < statusTickCount)
        {
            leftHpDisplay += 1;
        }
        // Hp 1 pins the displayed width at 2.
        if (playerOne.hp == 1)
        {
            leftHpDisplay = 2;
        }
        // Each bar is clipped so it keeps its outer edge: the left one from x 6, the right one
        // from 202 minus its width.
        statusSprites[5].setClip(6, 34, statusTickCount, 12);
        statusSprites[5].drawFrame(graphics, 104, 104, 1);
        statusTickCount = 65 * playerTwo.hp / playerTwo.maxHp;
        if (rightHpDisplay > statusTickCount)
        {
            rightHpDisplay -= 1;
        }
        else if (rightHpDisplay < statusTickCount)
        {
            rightHpDisplay += 1;
        }
        if (playerTwo.hp == 1)
        {
            rightHpDisplay = 2;
        }
        statusSprites[5].setClip(202 - statusTickCount, 34, 65, 12);
        statusSprites[5].drawFrame(graphics, 104, 104, 2);
        // Power becomes whole bars plus the remainder scaled to 58 pixels; power 250 at 100 per
        // bar gives 2 bars and 29 pixels.
        powerBarsOne = playerOne.power / playerOne.powerPerBar;
        powerRemainderOne = playerOne.power % playerOne.powerPerBar;
        statusTickCount = 58 * powerRemainderOne / playerOne.powerPerBar;
        statusSprites[5].setClip(6, 174, statusTickCount, 10);
        statusSprites[5].drawFrame(graphics, 104, 104, 3);
        powerBarsTwo = playerTwo.power / playerTwo.powerPerBar;
        powerRemainderTwo = playerTwo.power % playerTwo.powerPerBar;
        statusTickCount = 58 * powerRemainderTwo / playerTwo.powerPerBar;
        statusSprites[5].setClip(202 - statusTickCount, 174, statusTickCount, 10);
        statusSprites[5].drawFrame(graphics, 104, 104, 4);
        statusSprites[5].setClip(0, 0, 208, 208);
        // Stock frame is 6 + bars - 1 for the player and 10 + bars - 1 for the opponent.
        if (powerBarsOne >= 0)
        {
            statusSprites[5].drawFrame(graphics, 104, 104, 6 + powerBarsOne - 1);
        }
        if (powerBarsTwo >= 0)
        {
            statusSprites[5].drawFrame(graphics, 104, 104, 10 + powerBarsTwo - 1);
        }
        if (gameMode != 9)
        {
            // The combo counter shows from 2 hits on. Digit frames are 124 + digit, and the tens
            // digit only appears at 10 or more.
            if (playerOne.comboCount >= 2)
            {
                drawSprite(statusSprites[4], 69, 69);
                if (playerOne.comboCount / 10 > 0)
                {
                    statusSprites[5].drawFrame(graphics, 13, 69, playerOne.comboCount / 10 + 124);
                }
                statusSprites[5].drawFrame(graphics, 34, 69, playerOne.comboCount % 10 + 124);
            }
            if (playerTwo.comboCount >= 2)
            {
                drawSprite(statusSprites[4], 174, 69);
                if (playerTwo.comboCount / 10 > 0)
                {
                    statusSprites[5].drawFrame(graphics, 117, 69, playerTwo.comboCount / 10 + 124);
                    statusSprites[5].drawFrame(graphics, 139, 69, playerTwo.comboCount % 10 + 124);
                }
                else
                {
                    statusSprites[5].drawFrame(graphics, 139, 69, playerTwo.comboCount % 10 + 124);
                }
            }
        }
        statusSprites[5].setClip(0, 0, 208, 208);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(16711680);
        // One red marker per side once it has a win.
        if (playerOne.wins > 0)
        {
            graphics.fillRect(84, 24, 4, 4);
        }
        if (playerTwo.wins > 0)
        {
            graphics.fillRect(124, 24, 4, 4);
        }
        // The clock shows as two digits, for example 60 as 6 and 0. Untimed modes show a fixed
        // frame instead.
        if (timeLimitIndex != 2 && gameMode != 9 && gameMode != 8)
        {
            drawShadowText(new StringBuffer().append("").append(timeLeft / 10).toString(), 16298016, 16777215, 98, 26, 17);
            drawShadowText(new StringBuffer().append("").append(timeLeft % 10).toString(), 16298016, 16777215, 108, 26, 17);
        }
        else if (gameMode == 9)
        {
            statusSprites[5].drawFrame(graphics, 0, 0, 23);
            drawShadowText("\u6559\u5b66", -1, -16777216, 104, 20, 33);
        }
        else
        {
            statusSprites[5].drawFrame(graphics, 0, 0, 23);
            statusSprites[5].drawFrame(graphics, 96, 20, 13);
            statusSprites[5].drawFrame(graphics, 112, 20, 13);
        }
        if (gameMode == 9 && eventFlag && pendingMode == 0 && gameState != 16)
        {
            graphics.setClip(0, 188, 208, 20);
            graphics.setFont(smallFont);
            drawSoftKeys(-1, 1);
        }
        graphics.setColor(-16777216);
        graphics.setClip(0, 0, 208, 208);
        if (gameState != 16)
        {
            drawSoftKeys(4, -1);
        }
    }

    /**
     * One step of the main menu load. It returns 1 for steps 0..5 and 0 once nothing is left.
     */
    private final int loadMenuStep(int step)
    {
        switch (step)
        {
            case 0:
                // Step 0 ends any previous run: it clears the text and opponent order, stops sound
                // and frees battle assets.
                storyCounters = null;
                storyChoices = null;
                levelReached = 0;
                stopAllSound();
                releaseResources();
                return 1;

            case 1:
                loadRecord();
                offsetX = 0;
                offsetY = 0;
                return 1;

            case 2:
                return 1;

            case 3:
                mainMenuAnim.load("/MainMenu_Z");
                mainMenuAnim.selectPalette(0, 0);
                return 1;

            case 4:
                menuSprites[0] = new Sprite(-1, -1, 28, 0, mainMenuAnim, true);
                menuSprites[1] = new Sprite(-1, -1, 28, 1, mainMenuAnim, true);
                menuSprites[2] = new Sprite(-1, -1, 28, 2, mainMenuAnim, true);
                menuSprites[3] = new Sprite(-1, -1, 28, 3, mainMenuAnim, true);
                menuSprites[4] = new Sprite(-1, -1, 28, 4, mainMenuAnim, true);
                menuSprites[5] = new Sprite(-1, -1, 28, 5, mainMenuAnim, true);
                menuSprites[6] = new Sprite(-1, -1, 28, 6, mainMenuAnim, false);
                menuSprites[7] = new Sprite(-1, -1, 28, 7, mainMenuAnim, true);
                return 1;

            case 5:
                cgAnim.load("/Open_CG");
                cgAnim.selectPalette(0, 0);
                cgSprites[0] = new Sprite(-1, -1, 38, 0, cgAnim, false);
                cgSprites[1] = new Sprite(-1, -1, 38, 1, cgAnim, false);
                cgSprites[2] = new Sprite(-1, -1, 38, 2, cgAnim, false);
                cgSprites[3] = new Sprite(-1, -1, 38, 3, cgAnim, false);
                cgSprites[4] = new Sprite(-1, -1, 38, 4, cgAnim, false);
                // A second sprite over the cutscene sheet, drawn by fixed frame in drawCutscene.
                cutsceneLoop = new Sprite(-1, -1, 38, 0, cgAnim, true);
                return 1;

            default:
                return 0;
        }
    }

    /**
     * One step of startup loading. It returns 1 for steps 0..7 and -1 after that.
     */
    private final int loadStartupStep(int step)
    {
        switch (step)
        {
            case 0:
                cutsceneImages = new Image[1];
                return 1;

            case 1:
                offsetX = 0;
                offsetY = 0;
                return 1;

            case 2:
                introAnim = new SpriteSheet();
                introAnim.load("/BJAlogo");
                introAnim.selectPalette(0, 0);
                splashSprite = new Sprite(-1, -1, 0, 0, introAnim, true);
                return 1;

            case 3:
                arrowAnim.load("/Arrow_Z");
                arrowAnim.selectPalette(0, 0);
                buttonSprites[0] = new Sprite(-1, -1, 29, 0, arrowAnim, true);
                buttonSprites[1] = new Sprite(-1, -1, 29, 1, arrowAnim, true);
                buttonSprites[2] = new Sprite(-1, -1, 29, 2, arrowAnim, true);
                buttonSprites[3] = new Sprite(-1, -1, 29, 3, arrowAnim, true);
                buttonSprites[4] = new Sprite(-1, -1, 29, 4, arrowAnim, true);
                buttonSprites[5] = new Sprite(-1, -1, 29, -1, arrowAnim, true);
                return 1;

            case 4:
                return 1;

            case 5:
                return 1;

            case 6:
                loadingAnim.load("/loading_anim");
                loadingAnim.selectPalette(0, 0);
                loadingSprites[0] = new Sprite(-1, -1, 27, 0, loadingAnim, true);
                loadingSprites[1] = new Sprite(-1, -1, 27, 1, loadingAnim, true);
                loadingSprites[2] = new Sprite(-1, -1, 27, 2, loadingAnim, true);
                loadingSprites[3] = new Sprite(-1, -1, 27, 3, loadingAnim, true);
                return 1;

            case 7:
                // Step 7 loads all 19 sound entries.
                initSounds();
                return 1;

            default:
                return -1;
        }
    }

    /**
     * Drops both fighters and releases every battle, select and face sheet. It is called before a
     * different set of screens loads.
     */
    private final void releaseResources()
    {
        playerOne = null;
        playerTwo = null;
        stageBackground.release();
        peopleAnim0.release();
        peopleAnim1.release();
        peopleAnim2.release();
        peopleAnim3.release();
        peopleAnim4.release();
        peopleAnim5.release();
        selectPlayerAnim.release();
        teachAnim.release();
        playerAnim.release();
        playerTwoAnim.release();
        effectAnim.release();
        selectPlayerAnim.release();
        peopleAnim0.release();
        peopleAnim1.release();
        peopleAnim2.release();
        peopleAnim3.release();
        peopleAnim4.release();
        peopleAnim5.release();
        selectPlayerAnim.release();
        interfaceAnim.release();
        adorn00Anim.release();
        adorn01Anim.release();
        adorn02Anim.release();
        adorn10Anim.release();
        adorn11Anim.release();
        adorn20Anim.release();
        faceAnim0.release();
        faceAnim1.release();
        faceAnim2.release();
        faceAnim3.release();
        faceAnim4.release();
        faceAnim5.release();
        System.gc();
    }

    /**
     * Draws one glyph frame from glyphSheet, which must already be loaded.
     */
    static final void drawGlyph(Graphics g, int frame, int x, int y)
    {
        glyphSheet.drawFrame(g, frame, x, y, 0);
    }

    /**
     * Draws the soft key labels at labelIndex and labelIndex + 1 of GameStrings.SOFTKEY_LABELS,
     * anchored bottom-left and bottom-right.
     */
    private final void drawSoftKeyLabels(int labelIndex)
    {
        graphics.setClip(0, 188, 208, 20);
        graphics.setFont(smallFont);
        drawShadowText(GameStrings.SOFTKEY_LABELS[labelIndex], 16777215, 2829099, 3, 204, 36);
        drawShadowText(GameStrings.SOFTKEY_LABELS[labelIndex + 1], 16777215, 2829099, 206, 204, 40);
    }

    /**
     * Draws text with a 1-pixel drop shadow to the lower right. It sets font and clip first and
     * leaves the colour black.
     */
    static final void drawShadowText(String text, int color, int shadowColor, int x, int y, int anchor)
    {
        graphics.setFont(smallFont);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(0);
    }

    /**
     * Moves and draws one attached effect of a fighter. On its first frame the flip is fixed from
     * facing times direction. While the fighter is not frozen (or the effect ignores freeze), mode
     * -1 follows an anchor, 0 integrates velocity, and any other value follows the anchor while
     * counting down.
     */
    public final void drawAttachedEffect(Fighter fighter, int index)
    {
        if (fighter.attachedTime[index] == 1)
        {
            fighter.attachedFlip[index] = fighter.facing * fighter.attachedDir[index] <= 0;
        }
        if (fighter.freezeTimer <= 0 || fighter.attachedIgnoreFreeze[index] == 1)
        {
            switch (fighter.attachedMode[index])
            {
                case -1:
                    fighter.followAnchor(fighter, fighter.attachedPos, fighter.attachedAnchor[index], fighter.attachedOffset[index * 2], fighter.attachedOffset[index * 2 + 1], index * 2);
                    break;

                case 0:
                    fighter.attachedVelocity[index * 2] += fighter.attachedAccel[index * 2];
                    fighter.attachedVelocity[index * 2 + 1] += fighter.attachedAccel[index * 2 + 1];
                    // x velocity is scaled by facing, so the effect moves forward for either side.
                    fighter.attachedPos[index * 2] += fighter.attachedVelocity[index * 2] * fighter.facing;
                    fighter.attachedPos[index * 2 + 1] += fighter.attachedVelocity[index * 2 + 1];
                    break;

                default:
                    fighter.followAnchor(fighter, fighter.attachedPos, fighter.attachedAnchor[index], fighter.attachedOffset[index * 2], fighter.attachedOffset[index * 2 + 1], index * 2);
                    fighter.attachedVelocity[index * 2] += fighter.attachedAccel[index * 2];
                    fighter.attachedVelocity[index * 2 + 1] += fighter.attachedAccel[index * 2 + 1];
                    fighter.attachedMode[index]--;
                    break;
            }
        }
        drawSprite(fighter.attachedSprites[index], fighter.attachedPos[index * 2] + offsetX, fighter.attachedPos[index * 2 + 1] + offsetY, fighter.attachedFlip[index]);
    }

    /**
     * Advances and draws the hit spark and dust slots, freeing each when its sprite finishes.
     */
    public final void drawFighterEffects(Fighter fighter)
    {
        graphics.setClip(0, 0, 208, 208);
        for (int i = 0; i < fighter.hitSparkActive.length; i++)
        {
            if (fighter.hitSparkActive[i] != 0)
            {
                fighter.hitSparkTime[i]++;
                drawSprite(fighter.hitSparkSprites[i], fighter.hitSparkPos[i * 2] + offsetX, fighter.hitSparkPos[i * 2 + 1] + offsetY, fighter.hitSparkFlip[i]);
                if (fighter.hitSparkSprites[i].finished)
                {
                    fighter.hitSparkActive[i] = 0;
                }
            }
        }
        for (int i = 0; i < fighter.dustActive.length; i++)
        {
            if (fighter.dustActive[i] != 0)
            {
                fighter.dustTime[i]++;
                drawSprite(fighter.dustSprites[i], fighter.dustPos[i * 2] + offsetX, fighter.dustPos[i * 2 + 1] + offsetY, fighter.dustFlip[i]);
                if (fighter.dustSprites[i].finished)
                {
                    fighter.dustActive[i] = 0;
                }
            }
        }
    }

    /**
     * Draws the attached effects and projectiles that belong to the given layer. Attached effects
     * live by attachedLife: -2 until the sprite ends, -1 forever, 0 removed, positive counted
     * down. Projectiles move by velocity plus acceleration and are removed when they end or leave
     * the area from -40 to 248.
     */
    public final void drawLayerEffects(Fighter fighter, int layer)
    {
        graphics.setClip(0, 0, 208, 208);
        for (int i = 0; i < fighter.attachedActive.length; i++)
        {
            if (fighter.attachedActive[i] != 0 && fighter.attachedLayer[i] == laneOffsets[layer])
            {
                fighter.attachedTime[i]++;
                switch (fighter.attachedLife[i])
                {
                    case -2:
                        drawAttachedEffect(fighter, i);
                        if (fighter.attachedSprites[i].finished)
                        {
                            fighter.attachedActive[i] = 0;
                        }
                        break;

                    case -1:
                        drawAttachedEffect(fighter, i);
                        break;

                    case 0:
                        fighter.attachedActive[i] = 0;
                        break;

                    default:
                        drawAttachedEffect(fighter, i);
                        fighter.attachedLife[i]--;
                        break;
                }
                // Cancelable effects end when the fighter's attackType is 20.
                if (fighter.attachedCancel[i] != 0 && fighter.attackType == 20)
                {
                    fighter.attachedActive[i] = 0;
                }
            }
        }
        for (int i = 0; i < fighter.projectileActive.length; i++)
        {
            if (fighter.projectileActive[i] != 0 && fighter.projectileLayer[i] == laneOffsets[layer])
            {
                // When the delay reaches 0, the projectile switches to its follow-up action or
                // ends, its motion stops, and the delay drops to -1 so this branch runs only once.
                if (fighter.projectileDelay[i] == 0)
                {
                    if (fighter.projectileNextAction[i] != -1)
                    {
                        fighter.projectileSprites[i].setAction(fighter.projectileNextAction[i]);
                    }
                    else
                    {
                        fighter.projectileActive[i] = 0;
                        fighter.projectileTargets[i] = null;
                        fighter.projectileBoxes[i] = null;
                    }
                    fighter.projectileVelocity[i * 2] = 0;
                    fighter.projectileVelocity[i * 2 + 1] = 0;
                    fighter.projectileAccel[i * 2] = 0;
                    fighter.projectileAccel[i * 2 + 1] = 0;
                    fighter.projectileDelay[i]--;
                }
                else if (fighter.projectileDelay[i] > 0 && fighter.freezeTimer <= 0)
                {
                    fighter.projectileDelay[i]--;
                }
                // Counts the projectiles drawn this frame; drawStage zeroes it before the layer
                // loop.
                fighter.drawnEffects++;
                fighter.projectileTime[i]++;
                drawSprite(fighter.projectileSprites[i], fighter.projectilePos[i * 2] + offsetX, fighter.projectilePos[i * 2 + 1] + offsetY, fighter.projectileFlip[i]);
                if (fighter.projectileHold[i] <= 0 && fighter.freezeTimer <= 0)
                {
                    fighter.projectileVelocity[i * 2] += fighter.projectileAccel[i * 2];
                    fighter.projectileVelocity[i * 2 + 1] += fighter.projectileAccel[i * 2 + 1];
                    fighter.projectilePos[i * 2] += fighter.projectileVelocity[i * 2];
                    fighter.projectilePos[i * 2 + 1] += fighter.projectileVelocity[i * 2 + 1];
                }
                if (fighter.projectilePos[i * 2] + offsetX < -40 || fighter.projectilePos[i * 2] + offsetX > 248 || fighter.projectilePos[i * 2 + 1] + offsetY < -40
                        || fighter.projectilePos[i * 2 + 1] + offsetY > 248 || fighter.projectileSprites[i].finished)
                {
                    fighter.projectileActive[i] = 0;
                    fighter.projectileTargets[i] = null;
                    fighter.projectileBoxes[i] = null;
                }
            }
        }
    }

    /**
     * Returns a value from low up to high - 1 by taking a non-negative random int modulo the span;
     * equal bounds return high. For example, randomRange(0, 3) gives 0, 1 or 2.
     */
    static final int randomRange(int low, int high)
    {
        if (high != low)
        {
            // >>> 1 clears the sign bit, so the modulo is never negative.
            return low + (randomSource.nextInt() >>> 1) % (high - low);
        }
        return high;
    }

    /**
     * Only records the bit; pollKeys applies it on the next frame.
     */
    public final void keyPressed(int keyCode)
    {
        keysDownMask |= keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        keysUpMask |= keyToMask(keyCode);
    }

    /**
     * Maps key codes to single bits. Math.abs folds negative codes, so codes 1..7 and their
     * negatives give the same bit. Unknown keys give 0.
     */
    private static final int keyToMask(int keyCode)
    {
        switch (Math.abs(keyCode))
        {
            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 4;

            case 4:
                return 8;

            case 5:
                return 16;

            case 6:
                return 2097152;

            case 7:
                return 4194304;

            case KEY_POUND:
                return 524288;

            case KEY_STAR:
                return 262144;

            case KEY_NUM0:
                return 131072;

            case KEY_NUM1:
                return 256;

            case KEY_NUM2:
                return 512;

            case KEY_NUM3:
                return 1024;

            case KEY_NUM4:
                return 2048;

            case KEY_NUM5:
                return 4096;

            case KEY_NUM6:
                return 8192;

            case KEY_NUM7:
                return 16384;

            case KEY_NUM8:
                return 32768;

            case KEY_NUM9:
                return 65536;

            default:
                return 0;
        }
    }

    /**
     * Turns touches into key bits. The bottom-left and bottom-right 50-pixel corners act as codes
     * 6 and 7, a 3 by 3 grid of cells about 70 pixels square from y 40 acts as keys 1..9, and the
     * 0 key sits below y 250.
     */
    protected final void pointerPressed(int x, int y)
    {
        // A touch in a corner returns before the grid checks; a touch elsewhere in that band falls
        // through to them.
        if (y > 158 && y < 208)
        {
            if (x >= 0 && x < 50)
            {
                keysDownMask |= keyToMask(6);
                return;
            }
            if (x > 158 && x < 208)
            {
                keysDownMask |= keyToMask(7);
                return;
            }
        }
        if (y >= 40 && y <= 110)
        {
            if (x > 0 && x < 69)
            {
                keysDownMask |= keyToMask(KEY_NUM1);
            }
            if (x > 69 && x < 139)
            {
                keysDownMask |= keyToMask(KEY_NUM2);
            }
            if (x > 139 && x < 208)
            {
                keysDownMask |= keyToMask(KEY_NUM3);
                return;
            }
        }
        else if (y > 110 && y < 180)
        {
            if (x >= 0 && x < 69)
            {
                keysDownMask |= keyToMask(KEY_NUM4);
            }
            if (x >= 69 && x < 139)
            {
                keysDownMask |= keyToMask(KEY_NUM5);
            }
            if (x > 139 && x < 208)
            {
                keysDownMask |= keyToMask(KEY_NUM6);
                return;
            }
        }
        else if (y > 180 && y < 250)
        {
            if (x >= 0 && x < 69)
            {
                keysDownMask |= keyToMask(KEY_NUM7);
            }
            if (x >= 69 && x < 139)
            {
                keysDownMask |= keyToMask(KEY_NUM8);
            }
            if (x > 139 && x < 208)
            {
                keysDownMask |= keyToMask(KEY_NUM9);
                return;
            }
        }
        else
        {
            if (y > 250 && y < 320 && x >= 80 && x < 160)
            {
                keysDownMask |= keyToMask(KEY_NUM0);
                return;
            }
        }
    }

    /**
     * Any release lifts every touch key, since the press position is not tracked.
     */
    protected final void pointerReleased(int x, int y)
    {
        keysUpMask |= keyToMask(KEY_NUM1);
        keysUpMask |= keyToMask(KEY_NUM2);
        keysUpMask |= keyToMask(KEY_NUM3);
        keysUpMask |= keyToMask(KEY_NUM4);
        keysUpMask |= keyToMask(KEY_NUM5);
        keysUpMask |= keyToMask(KEY_NUM6);
        keysUpMask |= keyToMask(KEY_NUM7);
        keysUpMask |= keyToMask(KEY_NUM8);
        keysUpMask |= keyToMask(KEY_NUM9);
        keysUpMask |= keyToMask(6);
        keysUpMask |= keyToMask(KEY_NUM0);
        keysUpMask |= keyToMask(7);
    }

    // Latches keys pressed since the last frame; keys pressed and released within one frame stay down for one frame.
    private static final void pollKeys()
    {
        // The previous frame's state, kept for edge tests.
        keysPrevState = keysState;
        keysState &= ~keysUpMask;
        // Drops keys that were tapped (pressed and released) during the previous interval, once
        // they have been down for one frame.
        keysState &= ~keysEdgeState;
        // Remembers this interval's taps so the next poll clears them. For example, a tap between
        // two frames is set by the next line on this frame and removed here on the following one.
        keysEdgeState = keysDownMask & keysUpMask;
        keysState |= keysDownMask;
        keysDownMask = 0;
        keysUpMask = 0;
    }

    /**
     * Forgets all held keys. It is called on visibility changes and after each select frame, so a
     * key held there is not seen again.
     */
    static final void resetKeys()
    {
        keysState = 0;
        keysPrevState = 0;
        keysEdgeState = 0;
    }

    /**
     * Reads /anim.bin into Sprite's static tables for up to 39 animation ids, record by record,
     * until readAnimation returns false.
     */
    final void loadAnimations()
    {
        try
        {
            DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/anim.bin"));
            Sprite.moduleData = new byte[39][];
            Sprite.frameData = new byte[39][];
            Sprite.frameBoxes = new byte[39][];
            Sprite.frameOffsets = new short[39][];
            Sprite.sequenceOffsets = new short[39][];
            Sprite.sequenceFrames = new byte[39][];
            Sprite.sequenceDelays = new byte[39][];
            Sprite.sequencePositions = new byte[39][];
            while (readAnimation(stream)) { }
            stream.close();
            return;
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Reads one animation record: an id byte (255 ends), a 2-byte module count with 5 bytes per
     * module, a frame count with per-frame part counts turned into cumulative offsets, 12 box
     * bytes per frame, then sequences whose entries carry a frame byte, a delay byte and two
     * position bytes.
     */
    public static final boolean readAnimation(DataInputStream stream)
    {
        try
        {
            if (stream.available() <= 0)
            {
                return false;
            }
            int animId = readValue(stream, 3);
            if (animId == 255)
            {
                return false;
            }
            int moduleCount = readValue(stream, 4);
            Sprite.moduleData[animId] = readBytes(stream, moduleCount * 5);
            int frameCount = readValue(stream, 3);
            Sprite.frameOffsets[animId] = new short[frameCount + 1];
            int frameBytes = 0;
            // Offsets are cumulative byte positions, 4 bytes per part: frames with 2 and 3 parts
            // give offsets 0, 8, 20 and 20 bytes of frame data.
            for (int i = 1; i <= frameCount; i++)
            {
                frameBytes += readValue(stream, 3) * 4;
                Sprite.frameOffsets[animId][i] = (short) frameBytes;
            }
            Sprite.frameData[animId] = readBytes(stream, frameBytes);
            // Box data is kept only for ids 31 and up; other ids read and discard it, so the
            // stream stays aligned.
            if (animId >= 31)
            {
                Sprite.frameBoxes[animId] = readBytes(stream, 12 * frameCount);
            }
            else
            {
                for (int i = 0; i < 12 * frameCount; i++)
                {
                    stream.readByte();
                }
            }
            System.gc();
            int sequenceCount = readValue(stream, 3);
            Sprite.sequenceOffsets[animId] = new short[sequenceCount + 1];
            int sequenceLength = 0;
            for (int i = 1; i <= sequenceCount; i++)
            {
                sequenceLength += readValue(stream, 3);
                Sprite.sequenceOffsets[animId][i] = (short) sequenceLength;
            }
            Sprite.sequenceFrames[animId] = readBytes(stream, sequenceLength);
            Sprite.sequenceDelays[animId] = readBytes(stream, sequenceLength);
            Sprite.sequencePositions[animId] = readBytes(stream, sequenceLength << 1);
            // While state 10 is active, the data for ids 0, 14..20 and 28 is dropped.
            if (gameState == 10)
            {
                Sprite.frameData[0] = null;
                Sprite.moduleData[0] = null;
                Sprite.frameData[28] = null;
                Sprite.moduleData[28] = null;
                Sprite.frameData[20] = null;
                Sprite.moduleData[20] = null;
                Sprite.frameData[14] = null;
                Sprite.moduleData[14] = null;
                Sprite.frameData[15] = null;
                Sprite.moduleData[15] = null;
                Sprite.frameData[16] = null;
                Sprite.moduleData[16] = null;
                Sprite.frameData[17] = null;
                Sprite.moduleData[17] = null;
                Sprite.frameData[18] = null;
                Sprite.moduleData[18] = null;
                Sprite.frameData[19] = null;
                Sprite.moduleData[19] = null;
            }
            return true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Type 0 reads a signed byte, 1 a short, 2 an int, 3 an unsigned byte, and anything else an
     * unsigned short. Read errors return 0.
     */
    public static final int readValue(DataInputStream stream, int type)
    {
        try
        {
            if (type == 0)
            {
                return stream.readByte();
            }
            if (type == 1)
            {
                return stream.readShort();
            }
            if (type == 2)
            {
                return stream.readInt();
            }
            if (type == 3)
            {
                return stream.readUnsignedByte();
            }
            return stream.readUnsignedShort();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return 0;
        }
    }

    /**
     * Always returns a buffer of the requested length; on a read error, the rest of it stays zero.
     */
    public static final byte[] readBytes(DataInputStream stream, int length)
    {
        byte[] bytes = new byte[length];
        try
        {
            stream.readFully(bytes);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return bytes;
    }

    public final void drawSprite(Sprite sprite, int x, int y)
    {
        drawSprite(sprite, x, y, false, false);
    }

    public final void drawSprite(Sprite sprite, int x, int y, boolean flip)
    {
        drawSprite(sprite, x, y, flip, false);
    }

    /**
     * Positions the sprite, advances its animation by one update and draws it, so each call also
     * moves the animation forward.
     */
    public final void drawSprite(Sprite sprite, int x, int y, boolean flip, boolean overlay)
    {
        sprite.setPosition(x, y);
        sprite.update();
        sprite.draw(graphics, overlay, flip);
    }

    /**
     * Builds the background at the given index from /TILESET1.pak into backgroundImage. It returns
     * 1 even when loadPakImage failed.
     */
    final int loadBackground(int index, int palette)
    {
        loadPakImage("/TILESET1.pak", 0, index, palette, 0);
        if ((gameState == 16 || gameState == 9 || gameState == 10) && stageId != 6 && stageId != 8)
        {
            int width = backgroundImage.getWidth();
            int height = backgroundImage.getHeight();
            int[] pixels = new int[width * height];
            backgroundImage.getRGB(pixels, 0, width, 0, 0, width, height);
        }
        System.gc();
        return 1;
    }

    // Opens a pak resource and skips to the start of the given entry; the entry table is cached per resource.
    static final void openResource(String path, int entry)
    {
        try
        {
            resourceStream = GameCanvas.class.getResourceAsStream(path);
            int skip = 0;
            // Reference comparison against the cached path. A new path reads the 2-byte
            // little-endian entry count and the 4-byte little-endian offsets; the same path skips
            // the header instead.
            if (path != loadedResource)
            {
                loadedResource = path;
                sfxCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                sfxHeaderSize = 2 + (sfxCount << 2);
                int i = 0;
                // For /SFX.pak the loop starts at entry and ends at count + entry.
                if (path.equals("/SFX.pak"))
                {
                    i = entry;
                    sfxCount += entry;
                }
                for (; i < sfxCount; i++)
                {
                    sfxOffsets[i] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8
                            | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
                    if (i != 0)
                    {
                        // Each length is the gap to the next offset, so the last entry gets no
                        // length.
                        sfxLengths[i - 1] = sfxOffsets[i] - sfxOffsets[i - 1];
                    }
                }
            }
            else
            {
                skip = sfxHeaderSize;
            }
            // Bytes to skip: the header (when it was not just read) plus the entry's offset, read
            // away in 1024-byte chunks.
            int remaining = skip + sfxOffsets[entry];
            byte[] buffer = new byte[1024];
            DataInputStream data = new DataInputStream(resourceStream);
            for (; remaining > 1024; remaining -= 1024)
            {
                data.readFully(buffer, 0, 1024);
            }
            if (remaining > 0)
            {
                data.readFully(buffer, 0, remaining);
            }
            System.gc();
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    static final void closeResource()
    {
        try
        {
            resourceStream.close();
            resourceStream = null;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        System.gc();
    }

    // Builds a PNG from a pak entry: header, the chosen palette chunk, then the image data.
    final int loadPakImage(String path, int mode, int index, int palette, int flags)
    {
        byte[] buffer = new byte[25600];
        int headerLength;
        int dataLength;
        int paletteLength;
        try
        {
            // Indexes from 13 up refer to the entry 13 lower.
            openResource(path, index >= 13 ? index - 13 : index);
            // Three little-endian 16-bit lengths: header, image data and one palette.
            headerLength = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            dataLength = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            paletteLength = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            if (resourceStream.read(buffer, 0, headerLength) != headerLength)
            {
                return -1;
            }
            // Image data is placed after a gap the size of one palette, so the palette can be read
            // in between.
            if (resourceStream.read(buffer, headerLength + paletteLength, dataLength) != dataLength)
            {
                return -1;
            }
            int paletteCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            // Fails when fewer palettes are stored than the index asked for.
            if (paletteCount < palette)
            {
                return -1;
            }
            if (palette != 0)
            {
                // Skips the earlier palettes, each paletteLength bytes long.
                resourceStream.skip(palette * paletteLength);
            }
            if (resourceStream.read(buffer, headerLength, paletteLength) != paletteLength)
            {
                return -1;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return -1;
        }
        finally
        {
            // The resource stream is closed on every path.
            closeResource();
        }
        try
        {
            // Decodes header, palette and data as one image.
            backgroundImage = Image.createImage(buffer, 0, headerLength + paletteLength + dataLength);
        }
        catch (Exception exception)
        {
            return -1;
        }
        System.gc();
        return 1;
    }

    /**
     * Copies one /SFX.pak entry into midiData[id]; its length comes from the cached offset table.
     */
    static final void loadSound(int id)
    {
        try
        {
            openResource("/SFX.pak", id);
            midiData[id] = new byte[sfxLengths[id]];
            new DataInputStream(resourceStream).readFully(midiData[id]);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        closeResource();
    }

    /**
     * Stops the current music and starts midiData[musicId] as MIDI with the given loop count and
     * volume. It does nothing when music is off or the id is outside 0..8. Callers in this class
     * pass 99 loops and volume 100.
     */
    static final void playMusic(int musicId, int loopCount, int volume)
    {
        if (musicEnabled && musicId >= 0 && musicId <= 8)
        {
            try
            {
                stopSound(true, false);
                ByteArrayInputStream stream = new ByteArrayInputStream(midiData[musicId]);
                currentMusicPlayer = Manager.createPlayer(stream, "audio/midi");
                stream.close();
                System.gc();
                currentMusicPlayer.realize();
                currentMusicPlayer.prefetch();
                ((VolumeControl) currentMusicPlayer.getControl("VolumeControl")).setLevel(volume);
                currentMusicPlayer.setLoopCount(loopCount);
                currentMusicPlayer.start();
                // Recorded so that isPlaying can tell which track is running.
                currentMusicId = musicId;
                return;
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
                return;
            }
        }
    }

    /**
     * True when the music player (music true) or the effect player is started and playing id.
     */
    static final boolean isPlaying(int id, boolean music)
    {
        boolean playing = false;
        if (currentMusicPlayer != null && music)
        {
            if (currentMusicPlayer.getState() == Player.STARTED && currentMusicId == id)
            {
                playing = true;
            }
        }
        else if (sfxPlayer.getState() == Player.STARTED && sfxPlayer != null && !music && sfxId == id)
        {
            playing = true;
        }
        return playing;
    }

    static final void stopAllSound()
    {
        stopSound(true, true);
    }

    /**
     * With both flags, both players are stopped and closed. Music alone closes the music player.
     * Effects alone close the effect player only when it is playing an id of 8 or more.
     */
    static final void stopSound(boolean music, boolean effects)
    {
        try
        {
            if (effects && music)
            {
                if (currentMusicPlayer != null)
                {
                    currentMusicPlayer.stop();
                    currentMusicPlayer.deallocate();
                    currentMusicPlayer.close();
                    currentMusicPlayer = null;
                }
                if (sfxPlayer != null)
                {
                    sfxPlayer.stop();
                    sfxPlayer.deallocate();
                    sfxPlayer.close();
                    sfxPlayer = null;
                }
            }
            else if (music)
            {
                if (currentMusicPlayer != null && currentMusicId <= 8)
                {
                    currentMusicPlayer.stop();
                    currentMusicPlayer.deallocate();
                    currentMusicPlayer.close();
                    currentMusicPlayer = null;
                }
            }
            else if (effects && sfxPlayer != null && sfxId >= 8 && isPlaying(sfxId, false))
            {
                sfxPlayer.stop();
                sfxPlayer.deallocate();
                sfxPlayer.close();
                sfxPlayer = null;
            }
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Loads all 19 sound entries; the first call reads the /SFX.pak table.
     */
    final void initSounds()
    {
        midiData = new byte[19][];
        for (int i = 0; i < 19; i++)
        {
            loadSound(i);
        }
    }

    /**
     * Stops sound and drops all sound data; playMusic needs initSounds to run again after this.
     */
    static final void releaseSounds()
    {
        try
        {
            stopAllSound();
            for (int i = 0; i < 19; i++)
            {
                midiData[i] = null;
            }
            midiData = null;
            System.gc();
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Writes settings, savedPairs and progress into record 1 of store FTG7, adding the record the
     * first time. Errors are printed and ignored.
     */
    static final void saveRecord()
    {
        try
        {
            int index = 0;
            RecordStore store = RecordStore.openRecordStore("FTG7", true);
            saveBuffer[index++] = (byte) difficulty;
            saveBuffer[index++] = (byte) timeLimitIndex;
            saveBuffer[index++] = vibrateEnabled ? (byte) 1 : (byte) 0;
            saveBuffer[index++] = musicEnabled ? (byte) 1 : (byte) 0;
            saveBuffer[index++] = vibrationOption ? (byte) 1 : (byte) 0;
            for (int pair = 0; pair < savedPairs.length; pair++)
            {
                for (int part = 0; part < 2; part++)
                {
                    // Each int is stored big-endian in 4 bytes.
                    saveBuffer[index++] = (byte) (savedPairs[pair][part] >> 24 & 0xff);
                    saveBuffer[index++] = (byte) (savedPairs[pair][part] >> 16 & 0xff);
                    saveBuffer[index++] = (byte) (savedPairs[pair][part] >> 8 & 0xff);
                    saveBuffer[index++] = (byte) (savedPairs[pair][part] & 0xff);
                }
            }
            saveBuffer[index++] = eventFlag ? (byte) 1 : (byte) 0;
            saveBuffer[index++] = (byte) lockPlayerCount;
            saveBuffer[index++] = smsSentCount;
            saveBuffer[index++] = cutsceneSkipped ? (byte) 1 : (byte) 0;
            saveBuffer[index++] = (byte) bestLevel;
            saveBuffer[index++] = fullVersion ? (byte) 1 : (byte) 0;
            saveBuffer[index++] = specialBought ? (byte) 1 : (byte) 0;
            saveBuffer[index] = purchaseLevel;
            // Record ids start at 1, so the first added record is the one that setRecord(1, ...)
            // updates later.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            else
            {
                store.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            store.closeRecordStore();
        }
        catch (Exception exception)
        {
            System.out.println(new StringBuffer().append("e").append(exception.toString()).toString());
        }
        System.gc();
    }

    /**
     * Reads record 1 back in the same order saveRecord wrote it. With no record it sets freshSave
     * and keeps the current values.
     */
    final void loadRecord()
    {
        try
        {
            int index = 0;
            RecordStore store = RecordStore.openRecordStore("FTG7", true);
            if (store.getNumRecords() == 0)
            {
                freshSave = true;
                store.closeRecordStore();
                return;
            }
            freshSave = false;
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            difficulty = record[index++];
            timeLimitIndex = record[index++];
            vibrateEnabled = record[index++] == 1;
            musicEnabled = record[index++] == 1;
            vibrationOption = record[index++] == 1;
            for (int pair = 0; pair < savedPairs.length; pair++)
            {
                for (int part = 0; part < 2; part++)
                {
                    // Rebuilds each int from 4 big-endian bytes, masking each byte so that values
                    // such as -1 come back intact.
                    savedPairs[pair][part] = (record[index++] & 0xff) << 24 | (record[index++] & 0xff) << 16 | (record[index++] & 0xff) << 8
                            | record[index++] & 0xff;
                }
            }
            eventFlag = record[index++] == 1;
            // Single bytes are sign-extended, so values above 127 come back negative.
            lockPlayerCount = record[index++];
            smsSentCount = record[index++];
            cutsceneSkipped = record[index++] == 1;
            bestLevel = record[index++];
            fullVersion = record[index++] == 1;
            specialBought = record[index++] == 1;
            purchaseLevel = record[index];
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        System.gc();
    }

    /**
     * The canvas is shown again: clears keys, may exit after an outside request, then routes most
     * states to the resume screen (21).
     */
    public final void showNotify()
    {
        lastShowTime = System.currentTimeMillis();
        resetKeys();
        if ((gameState == 29 || gameState == 28) && exitFlag)
        {
            try
            {
                CMIDlet.instance.notifyDestroyed();
            }
            catch (Exception exception) { }
        }
        if (gameState == 29)
        {
            gameState = 29;
        }
        else if (gameState == 16)
        {
            gameState = 16;
        }
        else if (gameState != 0 && gameState != 27)
        {
            confirmCursor = 0;
            if (previousState == 35)
            {
                gameState = 5;
            }
            else if (previousState == 3)
            {
                gameState = previousState;
            }
            else
            {
                gameState = 21;
            }
        }
        resume();
    }

    public final void resume()
    {
        if (renderPaused)
        {
            renderPaused = false;
        }
        repaint();
    }

    public final void pause()
    {
        renderPaused = true;
    }

    /**
     * The canvas is hidden: remembers the state unless already on the resume screen, then pauses,
     * stops sound and clears keys.
     */
    public final void hideNotify()
    {
        if (gameState != 21)
        {
            savedState = gameState;
        }
        pause();
        stopAllSound();
        resetKeys();
    }

    /**
     * Frame loop: repaint and wait for it, then yield until 50 ms have passed since the pass
     * started, about 20 frames per second. An exception restarts the loop.
     */
    public final void run()
    {
        while (true)
        {
            try
            {
                while (true)
                {
                    lastShowTime = System.currentTimeMillis();
                    if (!renderPaused)
                    {
                        repaint();
                        serviceRepaints();
                    }
                    while (System.currentTimeMillis() - lastShowTime < 50L)
                    {
                        Thread.yield();
                    }
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * State 37: purchase prompt for the special move. Key code 6 starts purchase type 2, and key
     * code 7 returns to the pause menu.
     */
    private final void drawSmsConfirm()
    {
        softKeyCharWidth = graphics.getFont().stringWidth("\u6676") + 2;
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setFont(smallFont);
        drawWrappedText(graphics, purchasePrompt, -1, -16777216, 52, -40, 104, 20, false);
        graphics.drawString("\u786e\u8ba4", 5, 184, 0);
        graphics.drawString("\u8fd4\u56de", 208 - (softKeyCharWidth * 2 + 2), 184, 0);
        if ((keysState & ~keysPrevState & 0x200000) != 0)
        {
            purchaseType = 2;
            gameState = 27;
        }
        if ((keysState & ~keysPrevState & 0x400000) != 0)
        {
            gameState = 16;
        }
    }

    /**
     * State 27: purchase flow. smsStep 0 describes the purchase and waits; 2 builds and sends the
     * message and moves to 3; 6 asks before sending the second message; 4 records the purchase and
     * 5 reports failure, both returning on any key. Step 3 waits without any action here.
     */
    private final void updateSmsPurchase()
    {
        stopAllSound();
        drawPurchaseScreen();
        switch (smsStep)
        {
            case 0:
                // Sets how many messages count as sent for this kind. The full version in
                // two-message mode counts 2 unless one has already gone out.
                switch (purchaseType)
                {
                    case 1:
                        if (smsHelper.getFeeMode() == 1)
                        {
                            smsSentCount = 1;
                            break;
                        }
                        smsSentCount = smsSentCount == 1 ? smsSentCount : 2;
                        break;

                    case 2:
                        smsSentCount = 1;
                        break;

                    case 3:
                        smsSentCount = 1;
                        break;

                    default:
                        break;
                }
                if ((keysState & ~keysPrevState & 0x200000) != 0)
                {
                    smsStep = 2;
                    return;
                }
                if ((keysState & ~keysPrevState & 0x400000) != 0)
                {
                    switch (purchaseType)
                    {
                        case 1:
                            gameState = 16;
                            break;

                        case 2:
                            gameState = 16;
                            break;

                        case 3:
                            if (gameMode == 1)
                            {
                                releaseResources();
                                confirmCursor = 0;
                                gameState = 17;
                                break;
                            }
                            gameState = 3;
                            break;

                        case 4:
                            gameState = 3;
                            break;

                        default:
                            break;
                    }
                    return;
                }
                break;

            case 2:
            case 6:
                {
                    // Fee mode 1 gets the text and number from getDoFeeCode; otherwise the text is
                    // built from requestSMS, the channel fields and the fee suffix.
                    if (smsHelper.getFeeMode() == 1)
                    {
                        String[] feeInfo = smsHelper.getDoFeeCode(purchaseType, 91);
                        smsText = feeInfo[0];
                        smsAddress = new StringBuffer().append("sms://").append(feeInfo[1]).toString();
                    }
                    else
                    {
                        switch (purchaseType)
                        {
                            case 1:
                                feeCode = " 01 01 Z600";
                                break;

                            case 2:
                                feeCode = " 10 02 Z600";
                                break;

                            case 3:
                                feeCode = " 03 02 Z600";
                                break;

                            default:
                                break;
                        }
                        String[] smsInfo = smsHelper.requestSMS(2);
                        smsText = new StringBuffer().append(smsInfo[0]).append(" 91 013 Z600 ").append(smsHelper.getChannelFirst())
                                .append(" ").append(smsHelper.getChannelSecond()).append(" ").append(smsHelper.getInterChannel())
                                .append(" ").append(smsHelper.getTerm()).append(" ").append(smsHelper.getQQ()).append(feeCode).toString();
                        smsAddress = new StringBuffer().append("sms://").append(smsInfo[1]).toString();
                    }
                    // Step 6 waits for key code 6 before sending; key code 7 gives up and goes to
                    // the main menu.
                    if (smsStep == 6)
                    {
                        if ((keysState & ~keysPrevState & 0x200000) != 0)
                        {
                            SmsSender.send(smsText, smsAddress);
                            smsStep = 3;
                            return;
                        }
                        if ((keysState & ~keysPrevState & 0x400000) != 0)
                        {
                            gameState = 3;
                            return;
                        }
                        break;
                    }
                    SmsSender.send(smsText, smsAddress);
                    smsStep = 3;
                    return;
                }

            case 3:
                return;

            // The purchase is recorded and saved, and any key applies the follow-up.
            case 4:
                switch (purchaseType)
                {
                    case 1:
                        fullVersion = true;
                        break;

                    case 2:
                        specialBought = true;
                        break;

                    case 3:
                        reviveBought = true;
                        break;

                    default:
                        break;
                }
                saveRecord();
                if ((keysState & ~keysPrevState) != 0)
                {
                    smsStep = 0;
                    switch (purchaseType)
                    {
                        case 1:
                            overlayActive = false;
                            gameState = 16;
                            return;

                        case 2:
                            gameState = 16;
                            return;

                        case 3:
                            {
                                // Revive: 8 seconds of helpTimer, round and win counts reset, and
                                // full hp.
                                helpTimer = 8;
                                playerOne.roundsPlayed = playerTwo.roundsPlayed = 0;
                                playerOne.wins = playerTwo.wins = 0;
                                playerOne.hp = 100;
                                gameState = 16;
                                return;
                            }

                        default:
                            gameState = previousState;
                            return;
                    }
                }
                break;

            case 5:
                if ((keysState & ~keysPrevState) != 0)
                {
                    smsStep = 0;
                    switch (purchaseType)
                    {
                        case 1:
                            overlayActive = false;
                            gameState = 16;
                            return;

                        case 2:
                            gameState = 16;
                            return;

                        case 3:
                            if (gameMode == 1)
                            {
                                releaseResources();
                                confirmCursor = 0;
                                gameState = 17;
                                return;
                            }
                            gameState = 16;
                            return;

                        default:
                            gameState = previousState;
                            break;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws the screen for smsStep over the title background: description paragraphs stacked by
     * the heights drawWrappedText returns, a sending message, or the result.
     */
    private final void drawPurchaseScreen()
    {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);
        graphics.drawImage(cutsceneImages[0], 104, 104, 3);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String[] singleSmsLines = { "\u6b63\u7248\u6fc0\u6d3b\uff0c\u4f53\u9a8c\u66f4\u591a\u8d85\u7ea7\u641e\u7b11\u7684\u723d\u5feb\u6218\u6597\uff01",
                "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c4\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
                "\u5373\u53ef\u5f00\u542f\u6240\u6709\u6e38\u620f\u6a21\u5f0f\uff0c\u5c3d\u60c5\u4eab\u53d7\u7206\u7b11\u6fc0\u6597\uff01",
                "\u8d2d\u4e70\u6210\u529f\u540e\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002" };
        String[] doubleSmsLines = { "\u6b63\u7248\u6fc0\u6d3b\uff0c\u4f53\u9a8c\u66f4\u591a\u8d85\u7ea7\u641e\u7b11\u7684\u723d\u5feb\u6218\u6597\uff01",
                "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
                "\u5373\u53ef\u5f00\u542f\u6240\u6709\u6e38\u620f\u6a21\u5f0f\uff0c\u5c3d\u60c5\u4eab\u53d7\u7206\u7b11\u6fc0\u6597\uff01",
                "\u8d2d\u4e70\u6210\u529f\u540e\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002" };
        String reviveText = "\u4f7f\u7528\u91cd\u751f\u4e39\uff0c\u590d\u6d3b\u5e76\u91cd\u65b0\u6311\u6218\uff0c\u5e76\u4e14\u9644\u8d601\u56de\u5408\u653b\u51fb\u529b\u52a0\u500d\u6548\u679c\u3002\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u606f\uff0c\u6bcf\u67612\u5143\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002";
        String[] specialLines = { "8\u952e\u4f7f\u7528\u9690\u85cf\u5fc5\u6740\u6280\uff01\u5a01\u529b\u65e0\u6bd4\u3001\u8d85\u7ea7\u641e\u7b11\uff01\u6bcf\u4e2a\u89d2\u8272\u90fd\u6709\u770b\u5934\u54e6\uff01",
                "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
                "\u5373\u53ef\u63098\u952e\u4f7f\u7528\u9690\u85cf\u5fc5\u6740\u6280\uff01\u591f\u4e70\u6210\u529f\u540e\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002" };
        String teachHint = "\u8bf7\u5148\u5728\u6559\u5b66\u6a21\u5f0f\u4e2d\u6f14\u4e60\u4e00\u756a";
        switch (smsStep)
        {
            case 0:
                graphics.setClip(0, 5, 208, 188);
                switch (purchaseType)
                {
                    case 1:
                        {
                            if (smsHelper.getFeeMode() == 1)
                            {
                                // Each paragraph starts below the previous one: y 13, then 13 plus
                                // the first height, and so on.
                                int firstHeight = drawWrappedText(graphics, singleSmsLines[0], -16777216, 10079436, 13, textMargin, maxTextWidth, 17, false);
                                int secondHeight = firstHeight + drawWrappedText(graphics, singleSmsLines[1], -16777216, 10079436, 13 + firstHeight, textMargin, maxTextWidth, 17, false);
                                int thirdHeight = secondHeight + drawWrappedText(graphics, singleSmsLines[2], -16777216, 10079436, 13 + secondHeight, textMargin, maxTextWidth, 17, false);
                                drawWrappedText(graphics, singleSmsLines[3], -16777216, 10079436, 13 + thirdHeight, textMargin, maxTextWidth, 17, false);
                                break;
                            }
                            int firstHeight = drawWrappedText(graphics, doubleSmsLines[0], -16777216, 10079436, 13, textMargin, maxTextWidth, 17, false);
                            int secondHeight = firstHeight + drawWrappedText(graphics, doubleSmsLines[1], -16777216, 10079436, 13 + firstHeight, textMargin, maxTextWidth, 17, false);
                            int thirdHeight = secondHeight + drawWrappedText(graphics, doubleSmsLines[2], -16777216, 10079436, 13 + secondHeight, textMargin, maxTextWidth, 17, false);
                            drawWrappedText(graphics, doubleSmsLines[3], -16777216, 10079436, 13 + thirdHeight, textMargin, maxTextWidth, 17, false);
                            break;
                        }

                    case 2:
                        {
                            int firstHeight = drawWrappedText(graphics, specialLines[0], -16777216, 10079436, 13, textMargin, maxTextWidth, 17, false);
                            int secondHeight = firstHeight + drawWrappedText(graphics, specialLines[1], -16777216, 10079436, 13 + firstHeight, textMargin, maxTextWidth, 17, false);
                            drawWrappedText(graphics, specialLines[2], -16777216, 10079436, 13 + secondHeight, textMargin, maxTextWidth, 17, false);
                            break;
                        }

                    case 3:
                        {
                            drawWrappedText(graphics, reviveText, -1, -10921473, 69, textMargin, maxTextWidth, 17, false);
                            break;
                        }

                    case 4:
                        {
                            drawWrappedText(graphics, teachHint, -1, -10921473, 69, textMargin, maxTextWidth, 17, false);
                            break;
                        }

                    default:
                        break;
                }
                drawSoftKeys(0, 1);
                return;

            case 2:
                drawShadowText("\u6b63\u5728\u53d1\u9001...", -16777216, -1, 104, 94, 17);
                return;

            case 3:
                drawShadowText("\u6b63\u5728\u53d1\u9001...", -16777216, -1, 104, 94, 17);
                return;

            case 4:
                drawShadowText("\u606d\u559c\u60a8\uff0c\u53d1\u9001\u6210\u529f", -16777216, -1, 104, 84, 17);
                drawShadowText("\u6309\u4efb\u610f\u952e\u8fd4\u56de", -16777216, -1, 104, 114, 17);
                return;

            case 5:
                drawShadowText("\u53d1\u9001\u5931\u8d25", -16777216, -1, 104, 84, 17);
                drawShadowText("\u6309\u4efb\u610f\u952e\u8fd4\u56de", -16777216, -1, 104, 114, 17);
                break;

            case 6:
                // Shows which message was sent and asks about the next one.
                if (smsSentCount > 0)
                {
                    drawShadowText(new StringBuffer().append("\u7b2c").append(smsSentCount).append("\u6761\u5df2\u53d1\u9001\u6210\u529f")
                            .toString(), -16777216, -1, 104, 84, 17);
                    drawShadowText(new StringBuffer().append("\u662f\u5426\u53d1\u9001\u7b2c").append(smsSentCount + 1)
                            .append("\u6761\u77ed\u4fe1").toString(), -16777216, -1, 104, 114, 17);
                }
                drawSoftKeys(0, 1);
                return;

            default:
                break;
        }
    }

    /**
     * State 30: yes/no choice with a line describing the current choice. The upper choice (0)
     * loads the battle; the lower one loads it only when specialBought is set and otherwise opens
     * purchase type 2.
     */
    private final void drawStatusScreen()
    {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        String[] rageModes = { "\u6012\u6c14\u6b63\u5e38", "\u6012\u6c14\u65e0\u9650" };
        graphics.setFont(smallFont);
        drawDialogFrame();
        drawSoftKeyLabels(0);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("\u72b6\u6001\u8bf4\u660e\uff1a").append(rageModes[confirmCursor]).toString(), 104, 138,
                17);
        if (slideOffset < slideThreshold / 2)
        {
            slideOut = false;
            slideOffset = 0;
            if (confirmCursor == 0)
            {
                characterConfirmed = false;
                selectLeaveTimer = 0;
                transitionOffset = 0;
                statusTickCount = 0;
                stepCounter = 0;
                randomRange(0, 16);
                gameState = 9;
            }
            else
            {
                stepCounter = 0;
                if (!specialBought)
                {
                    smsSentCount = 1;
                    smsStep = 0;
                    purchaseType = 2;
                    gameState = 27;
                }
                else
                {
                    characterConfirmed = false;
                    selectLeaveTimer = 0;
                    transitionOffset = 0;
                    statusTickCount = 0;
                    stepCounter = 0;
                    randomRange(0, 16);
                    gameState = 9;
                }
            }
            confirmCursor = 1;
        }
    }
}
