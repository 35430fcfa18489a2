/*
 * Runs a side-view action game on one MIDP Canvas. A thread in run() calls updateGame about every
 * 66 ms, which dispatches on gameState (reset, load, place player, start play, play, advance, end)
 * and then repaints. paint() draws by the same gameState, or shows paged text when screenState is
 * 3. Key presses leave gameAction and keyDown for updateCysaVio to consume on the next tick, while
 * commandAction handles pause, resume, quit and paging. Enemies come from levelEnemyTable rows of
 * (kind, count, first slot) groups, kept in per-slot parallel arrays that initLevel allocates and
 * that the update and hit methods share.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import cysavio.CysaVioMidlet;

/**
 * Main game canvas: game loop (Runnable), menu handling (CommandListener)
 * and MIDI music playback.
 */
public class CysaVioCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Gate for keyPressed: while false every key is dropped. prepareLevelIntro and showMessage set
     * it; end cards, the level-complete card and the closing curtain clear it.
     */
    private boolean acceptKeys;
    private byte ratBites;
    private byte healthDelay = 9;
    /**
     * Page of pageLines that paint shows while screenState is 3; keyPressed moves it forward and
     * showMessage resets it to 0.
     */
    private int pageIndex;
    private int pageCount;
    /**
     * Font height taken by showMessage; paint spaces message lines by it, starting 8 px from the
     * top.
     */
    private int lineHeight;
    /**
     * Wrapped message text, one String array per page; set to null when a message closes.
     */
    private String[][] pageLines;

    /**
     * commandAction compares commands by identity, so every constant is a separate instance even
     * where label and type match (cycleCommand, selectCommand, nextIntroPageCommand and
     * restartCommand all use selectLabel).
     */
    public static final Command startCommand = new Command(Texts.selectLabel, Command.OK, 0);
    public static final Command backCommand = new Command(Texts.backLabel, Command.OK, 0);
    public static final Command okCommand = new Command(Texts.okLabel, Command.OK, 0);
    /**
     * BACK-type command that closes a multi-page message at once by simulating the right soft key;
     * it is offered only while more pages remain.
     */
    public static final Command skipTextCommand = new Command(Texts.skipLabel, Command.BACK, 0);
    /**
     * Offered with skipTextCommand while pages remain; keyPressed swaps both for okCommand on
     * reaching the last page.
     */
    public static final Command nextPageCommand = new Command(Texts.nextPageLabel, Command.OK, 0);
    /**
     * Present during play; choosing it pauses the game and replaces it with resumeCommand and
     * quitCommand.
     */
    public static final Command menuCommand = new Command(Texts.menuLabel, Command.OK, 0);
    public static final Command resumeCommand = new Command(Texts.resumeLabel, Command.OK, 0);
    public static final Command quitCommand = new Command(Texts.quitLabel, Command.BACK, 0);
    public static final Command cycleCommand = new Command(Texts.selectLabel, Command.SCREEN, 0);
    public static final Command selectCommand = new Command(Texts.selectLabel, Command.SCREEN, 0);
    public static final Command skipCommand = new Command(Texts.skipLabel, Command.OK, 1);
    public static final Command nextIntroPageCommand = new Command(Texts.selectLabel, Command.SCREEN, 1);
    public static final Command restartCommand = new Command(Texts.selectLabel, Command.SCREEN, 1);

    // Background layout index (in the "/levels" resource) for each level
    public static final int[] levelOffsets = {0, 10, 11, 1, 12, 13, 2, 14, 15, 3, 4, 16, 4, 17, 18, 4, 17, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 6, 19, 20, 19, 21, 8, 9, 9};

    // Per level: triples of (enemy kind, count, first enemy slot)
    public static final byte[][] levelEnemyTable = {{8, 1, 0, 8, 1, 1, 8, 1, 2}, {8, 1, 0, 8, 1, 1, 1, 5, 2},
            {0, 1, 0, 8, 1, 1, 8, 1, 2, 1, 5, 3}, {8, 1, 0, 8, 1, 1, 8, 1, 2, 8, 1, 3, 8, 1, 4},
            {0, 1, 0, 8, 1, 1, 8, 1, 2, 8, 1, 3, 1, 5, 4}, {8, 1, 0, 1, 5, 1, 1, 5, 6, 8, 1, 11, 8, 1, 12},
            {0, 1, 0, 8, 1, 1, 1, 5, 2, 1, 5, 7}, {8, 1, 0, 8, 1, 1, 8, 1, 2, 8, 1, 3, 8, 1, 4},
            {8, 1, 0, 1, 5, 1, 1, 5, 6, 8, 1, 11, 8, 1, 12, 8, 1, 13},
            {0, 1, 0, 1, 5, 1, 1, 5, 6, 8, 1, 11, 8, 1, 12, 8, 1, 13, 8, 1, 14}, {5, 1, 0, 1, 5, 1},
            {5, 1, 0, 5, 1, 1, 1, 5, 2}, {5, 1, 0, 5, 1, 1, 5, 1, 2, 5, 1, 3}, {2, 1, 0, 5, 1, 1},
            {5, 1, 0, 5, 1, 1, 5, 1, 2, 5, 1, 3, 1, 5, 4}, {5, 1, 0, 5, 1, 1, 1, 5, 2, 1, 5, 7},
            {3, 1, 0, 5, 1, 1, 5, 1, 2, 5, 1, 3, 5, 1, 4}, {5, 1, 0, 1, 5, 1}, {5, 1, 0, 1, 5, 1, 1, 5, 6},
            {6, 1, 0, 1, 5, 1, 1, 5, 6}, {5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3}, {5, 1, 0, 5, 1, 1, 1, 5, 2, 1, 5, 7},
            {5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3, 1, 5, 8}, {5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3, 1, 5, 8},
            {5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3, 1, 5, 8, 1, 5, 13},
            {5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3, 1, 5, 8, 1, 5, 13}, {6, 1, 0, 1, 5, 1}, {4, 1, 0, 5, 1, 1, 5, 1, 2},
            {5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3}, {5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3, 1, 5, 8},
            {5, 1, 0, 5, 1, 1, 5, 1, 2, 5, 1, 3, 1, 5, 4, 1, 5, 9},
            {5, 1, 0, 5, 1, 1, 5, 1, 2, 5, 1, 3, 1, 5, 4, 1, 5, 9}, {4, 1, 0, 5, 1, 1, 5, 1, 2, 5, 1, 3, 5, 1, 4},
            {7, 1, 0}, {6, 1, 0, 8, 1, 1, 8, 1, 2, 8, 1, 3, 8, 1, 4, 8, 1, 5, 7, 1, 6}};

    // Van Helsing frame sequences (30 poses)
    public static final byte[][] cysaVioFrames = {{1, 0}, {4, 1, 2, 3, 2}, {3, 4, 5, 0}, {5, 8, 8, 8, 0, 0},
            {1, 9}, {1, 10}, {4, 0, 6, 6, 0}, {1, 7}, {0}, {0}, {1, 11}, {-1, 11}, {-4, 10, 9, 8, 9},
            {-3, 7, 6, 11}, {-5, 3, 3, 3, 11, 11}, {-1, 2}, {-4, 11, 5, 5, 11}, {0}, {0}, {-1, 0}, {-1, 4},
            {5, 8, 8, 8, 9, 0}, {1, 9}, {1, 10}, {5, 6, 0, 6, 0, 7}, {-5, 3, 3, 3, 2, 11}, {-1, 2},
            {-5, 5, 11, 5, 11, 4}, {2, 7, -1}, {-2, 4, -1}};
    // Hyde frame sequences (16 poses)
    public static final byte[][] hydeFrames = {{-1, 9}, {-4, 8, 9, 7, 9}, {-3, 6, 5, 9}, {-1, 2},
            {-4, 9, 4, 4, 9}, {-1, 3}, {-2, 1, 9}, {-3, 9, 0, 9}, {1, 0}, {4, 1, 0, 2, 0}, {3, 3, 4, 0}, {1, 7},
            {4, 0, 5, 5, 0}, {1, 6}, {2, 8, 9}, {3, 0, 9, 0}};
    // Rat frame sequences (4 poses)
    public static final byte[][] ratFrames = {{1, 2}, {2, 2, 3}, {1, 0}, {2, 0, 1}};
    // Bat frame sequences (1 pose)
    public static final byte[][] batFrames = {{5, 0, 1, 0, 2, 0}};
    // Bride frame sequences (9 poses)
    public static final byte[][] brideFrames = {{-2, 6, 5}, {-2, 4, 3}, {-3, 2, 2, 6}, {-1, 1}, {-1, 0},
            {2, 0, 1}, {2, 2, 3}, {3, 4, 4, 0}, {1, 5}};
    // Pigmy frame sequences (7 poses)
    public static final byte[][] pigmyFrames = {{-2, 4, 3}, {-2, 2, 1}, {-2, 3, 3}, {2, 4, 4}, {2, 0, 1},
            {2, 2, 3}, {2, 1, 1}};
    // Wolf Man frame sequences (16 poses)
    public static final byte[][] wolfFrames = {{-4, 2, 1, 0, 2}, {-1, 5}, {-2, 3, 3}, {-1, 4}, {-1, 4},
            {4, 3, 4, 5, 3}, {1, 0}, {2, 2, 2}, {1, 1}, {1, 1}, {-1, 0}, {-5, 3, 0, 3, 0, 4}, {1, 5},
            {5, 2, 5, 2, 5, 1}, {-2, 4, -1}, {2, 1, -1}};
    // Dracula frame sequences (10 poses)
    public static final byte[][] draculaFrames = {{-4, 10, 9, 8, 7}, {-2, 6, 5}, {-1, 0}, {-2, 4, 4},
            {4, 2, 2, 1, 1}, {1, 3}, {4, 0, 1, 2, 3}, {2, 4, 5}, {1, 10}, {2, 6, 6}};
    // Van Helsing start position
    public static final short[] startX = {10};
    /**
     * startPlayerTurn reads only element 0 of startX and startY, for the first placement and for
     * level 10.
     */
    public static final short[] startY = {140};
    public static final byte[][] directionsEight = {{0, -5}, {2, -4}, {4, -2}, {5, 0}, {4, 2}, {2, 4}, {0, 5},
            {-2, 4}, {-4, 2}, {-5, 0}, {-4, -2}, {-2, -4}};
    public static final byte[][] directionsSixteen = {{0, -6}, {3, -5}, {5, -3}, {6, 0}, {5, 3}, {3, 5}, {0, 6},
            {-3, 5}, {-5, 3}, {-6, 0}, {-5, -3}, {-3, -5}};

    /**
     * Owning MIDlet: quitting forwards endGameCommand to it, soundEnabled is read before any music
     * or effect, and endLevel asks it to schedule exitCommand.
     */
    public CysaVioMidlet midlet = null;
    public Display display = null;
    /**
     * 3 means a paged message is up: the run loop idles, paint draws pageLines and the soft keys
     * page. 1 means play, where keys drive the game. 2 is set when leaving a message for the end
     * card, and cycleCommand sets 0.
     */
    public byte screenState = 0;
    /**
     * Scheduled on the MIDlet three seconds after the final game-over card is reached in endLevel.
     */
    public Command exitCommand = null;
    public Command secondaryCommand = null;
    /**
     * Run-loop condition; cleared by quit, stopGame and every endLevel call.
     */
    public boolean running = true;
    /**
     * Pause flag set by setPaused: the run loop stops ticking and paint shows the paused text
     * instead of the game.
     */
    public boolean suspended = false;
    /**
     * Intro text screen shown first by initLevelObjects; nextIntroPageCommand cycles its page
     * while gameState is 0.
     */
    private ListScreen introScreen;
    // Music players, one slot per track
    public Player[] players = null;
    public boolean fireHeld = false;
    public boolean nextHeld = false;
    public boolean actionLatched = false;
    /**
     * Set by a press during play; updateCysaVio acts on it each tick until keyReleased clears it
     * or a one-shot action (a shot or a blocked step) clears it itself.
     */
    public boolean keyDown = false;
    /**
     * Raw KEY_NUM code for number keys and a Canvas game action for others, as mapped by
     * getGameAction.
     */
    public int gameAction = 0;
    /**
     * Press timing is stamped on each press in play and cleared on release; the tick logic acts on
     * keyDown and gameAction.
     */
    public long keyDownTime = 0L;
    public long holdTime = 0L;
    public long holdDelay;
    public long repeatTime;
    /**
     * Enemy sheets are loaded by loadLevelImages only for the kinds in the current level's row and
     * nulled again before the next level loads.
     */
    public Image ratImage;
    public Image batImage;
    public Image hydeLeftImage;
    public Image hydeRightImage;
    public Image wolfLeftImage;
    public Image wolfRightImage;
    public Image pigmyLeftImage;
    public Image pigmyRightImage;
    public Image brideLeftImage;
    public Image brideRightImage;
    public Image draculaLeftImage;
    public Image draculaRightImage;
    private Image moonImage;
    private Image cloudImage;
    /**
     * Human sheets cached for setCysaVioSprite when the player turns back from the wolf form;
     * loaded on first need.
     */
    public Image vhLeftImage;
    public Image vhRightImage;
    private Image blastImage;
    private Image splatImage;
    private Image bowImage;
    /**
     * Index 0 is health, 1 pistol and 2 bow, the same order used by itemSprites, itemShown and
     * spawnTimers.
     */
    public Image[] itemImages;
    // Pre-rendered level background
    public Image offscreen;
    // Released with the level; the midlet clears them on its way back to the main menu
    public int[] enemyBullets;
    public Image spriteLayer;
    public Sprite[] sprites;
    public Image frameImage;
    public Image backgroundEffect;
    public Image effectImage;
    public byte[][] levelMap;
    /**
     * Splash drawn over the struck enemy; hitEnemy sets anim mode 2 on a hit and 1 on a miss, and
     * drawPlayfield draws it only while the mode is 2.
     */
    private Actor splatActor;
    /**
     * One Actor per enemy slot; index i lines up with enemyX, enemyStates, enemyHealth and the
     * other per-slot arrays.
     */
    public Actor[] enemies;
    /**
     * Player actor, rebuilt by loadLevelImages for each level and re-skinned by setCysaVioSprite
     * for the wolf form.
     */
    public Actor cysaVio;
    /**
     * Muzzle flash for pistol shots; fireShot shows it and updateCysaVio hides it at the start of
     * the next tick, so it lasts one frame.
     */
    private Sprite blastSprite;
    /**
     * HUD weapon icons; drawHud repositions whichever matches weaponKind.
     */
    private Sprite bowSprite;
    private Sprite pistolSprite;
    public Sprite[] itemSprites;
    /**
     * Moon and cloud exist only on levels 33 and 34; the cloud's x drives the wolf transformation
     * in updateCloud.
     */
    private Sprite moonSprite;
    private Sprite cloudSprite;
    /**
     * Intro page number, cycled 0 to 3.
     */
    private int introPage = 0;
    private Random random = new Random();
    /**
     * Starts at -1 and rises once per tick, so the first tick sees 0. Parity drives low-health
     * blinking, and multiples of 10 and 15 gate the cloud and the transform phase.
     */
    private int frameCount;
    /**
     * Level number 0 to 34; indexes levelOffsets, levelEnemyTable, levelTimes and the per-level
     * GameData tables. Story mode starts at 34.
     */
    private byte levelIndex;
    /**
     * Row index into the per-difficulty GameData tables (lives, item rules, enemy damage, health
     * pickup amount).
     */
    private byte difficulty;
    private long timeBonus;
    private long score;
    // Elapsed time per level
    private long[] levelTimes = new long[35];
    /**
     * 0 reset, 1 load level, 2 place player, 3 start play, 4 play, 5 walked off the right edge, 6
     * advance, 7 end, 8 final card, 9 level cleared with exit marker, 10 transform hand-over.
     * States 4, 9 and 10 all run updateLevelLogic.
     */
    public byte gameState = 0;
    /**
     * Written alongside gameState at most transitions; the dispatch reads gameState.
     */
    private byte nextState;
    /**
     * The field equals the whole screen, so fieldX and fieldY work out to 0. The top 27 px are the
     * HUD strip, which is why sprites clip from fieldY + 27.
     */
    private int fieldX;
    private int fieldY;
    private int fieldWidth;
    private int fieldHeight;
    private int halfFieldWidth;
    private int halfFieldHeight;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    /**
     * While true, updateCysaVio reads input. Once false, each tick goes to endPlayerTurn, and
     * drawPlayfield draws the curtain and drops keys.
     */
    private boolean turnActive;
    /**
     * Facing codes used throughout: 1 left, 9 right, 2 up, 6 down, 3 up-left, 11 up-right.
     */
    private byte startDir;
    /**
     * Set from GameData.livesByDifficulty. A life is spent when health drops below 0; a negative
     * value means none remain and the HUD shows 0.
     */
    private byte lives;
    /**
     * -1 until the player is first placed, which tells startPlayerTurn to use startX and startY.
     */
    private int vanX;
    private int vanY;
    /**
     * Starts at -1. The values 0 and 2 stop the 1 and 3 quick-turn keys and force hold state 10,
     * and 4 also stops key 3.
     */
    private byte pendingAction;
    /**
     * Knock-back destination x, set 20 px from the player by pushBack and moved to the wall when
     * moveActor clamps the player.
     */
    private int pushBackX;
    /**
     * Player displacement per tick, added to vanX and vanY by moveActor with mode -1.
     */
    private short stepX;
    private short stepY;
    /**
     * Player state: 0 idle, 1 walking, 2 and 3 a short pose, 5 after an attack, 9 and 11 bow aim,
     * 10 weapon hold, 13 knock-back, 14 death fade, 15 transform blink, 16 recovery after
     * knock-back.
     */
    private byte vanState;
    /**
     * Counts ticks in state 3, which ends on the fifth tick.
     */
    private byte stateTimer;
    /**
     * Counts ticks in state 16, which lasts until it passes 10.
     */
    private byte waitTimer;
    /**
     * Counts death-fade ticks in state 14, which ends after 17.
     */
    private byte fadeTimer;
    /**
     * Counts transform ticks in state 15, starting at 1 and ending after 36.
     */
    private byte blinkTimer;
    /**
     * Counts paints of the level-complete card: 30 paints show it, then state 6 follows.
     */
    private byte completeTimer;
    /**
     * Exit-marker blink cycle: phases 0 to 2 draw the marker and phases 3 to 7 do not, so it shows
     * 3 paints out of 8.
     */
    private byte markerPhase;
    /**
     * 0 to 100 in play. Damage may take it below 0, which is what costs a life.
     */
    private short health;
    private int healthPips;
    /**
     * Counts hits from Hyde, pigmies, wolf, brides and Dracula; the third forces a knock-back and
     * resets it.
     */
    private byte hitCounter;
    /**
     * Shots left: a pistol pickup sets 6 and a bow pickup sets 8. Each shot costs one, and
     * reaching 0 restarts both weapon respawn timers.
     */
    private byte ammo;
    /**
     * 1 pistol, 2 bow. It is also the weapon row used for damage when a shot connects.
     */
    private byte weaponKind;
    // Item respawn timers
    private int[] spawnTimers = {0, -1, -1};
    /**
     * Wolf form: changes the player's poses, switches melee to weapon row 3, and blocks shots and
     * weapon pickups.
     */
    private boolean transformed;
    private boolean[] itemShown = new boolean[3];
    /**
     * False once an enemy is dying or dead. enemyStates then becomes 14 when the death has been
     * counted, or -1 when the slot is removed.
     */
    private boolean[] alive;
    /**
     * Slots not yet removed. Each death or escape decrements it once, and the level is cleared
     * when it reaches 0.
     */
    private byte enemiesAlive;
    /**
     * Random facing (1 or 9) chosen at spawn; rat followers copy their leader's.
     */
    private byte[] initialDirs;
    private byte[] waitCounts;
    private byte[] actionTimers;
    /**
     * Ticks an inactive pigmy or bat waits before it respawns.
     */
    private byte[] idleTimers;
    /**
     * Hyde jump phase; starts at -1.
     */
    private byte[] phaseIndexes;
    private byte[] enemyKinds;
    private int[] enemyX;
    private int[] enemyY;
    private int[] targetX;
    private int[] targetY;
    private int hitIndex;
    private int hitSlot;
    private short[] enemyStepX;
    private short[] enemyStepY;
    /**
     * Enemy state per slot: -1 inactive, 0 idle or roam-and-decide, 3 hit recoil, 4 blocking, 5
     * attacking or just attacked, 6 roam, 7 Hyde jump, 8 dive, 13 falling dead, 14 death counted,
     * 17 swoop, 18 approach the player, 19 flee off the right edge.
     */
    private byte[] enemyStates;
    private byte[] enemyHealth;
    /**
     * Starting health for Hyde, pigmies and the wolf. A fleeing Hyde or wolf stores its remaining
     * health here, so the next one of those kinds starts with it; a Hyde killed on level 9 resets
     * it to 100.
     */
    private byte defaultHealth;
    /**
     * Sum of the count entries in the level's row, which is the length of every per-slot array.
     */
    private byte enemyCount;
    // Shot: active flag, x, y, dx, dy
    public int[] shot;
    /**
     * kills, shots, accuracy and pickups feed computeScore and getStats.
     */
    private int kills;
    private int shots;
    private int accuracy;
    private int pickups;
    /**
     * Bow diagonal (3 or 11) chosen on the first fire press while keys are held; keyReleased
     * clears it so the next press chooses again.
     */
    private byte pendingDir = 0;
    /**
     * drawHud draws only when set. The run loop sets it every tick, and drawHud clears it after
     * drawing a boss bar.
     */
    private boolean hudDirty;
    private boolean repaintNeeded;
    /**
     * drawCenteredText draws only when set, and drawTextLines clears it; endLevel's early return
     * also checks it.
     */
    private boolean textPending;
    /**
     * While true, updateLevelLogic skips the play logic and only a key press clears it.
     */
    private boolean levelLoading;
    /**
     * Keeps the level-clear block from running more than once per level.
     */
    private boolean levelCleared;
    /**
     * When true, slots above 5 start hidden and are released as enemiesAlive falls to 4, 3 and 2.
     */
    private boolean reducedEnemies;
    /**
     * Set when Dracula flees; the end card then shows the game-over label.
     */
    private boolean draculaEscaped;
    private boolean transformEnabled;
    /**
     * Height of the black bands closing from the top and bottom; grows by 2 px per tick in
     * endPlayerTurn.
     */
    private int curtainOffset;
    private int curtainY;
    /**
     * Set when Dracula dies: updateLevelLogic then runs the player only on every 15th frame and
     * leads to the transform hand-over.
     */
    private boolean transformPhase = false;
    /**
     * Once set, drawPlayfield skips the background and HUD and sets bossDefeated, which hides the
     * sprites.
     */
    private boolean transformRequested = false;
    private boolean bossDefeated = false;
    /**
     * Toggled by drawTextLines to blink text cards.
     */
    private boolean textVisible = true;
    /**
     * Set at the end of endLevel; drawEndCard draws nothing before it.
     */
    private boolean endPending;
    private boolean unusedFlag = false;
    private boolean soundStopped = false;
    /**
     * Counts drawTextLines calls for blinking; setPaused and initLevel reset it to 1.
     */
    private int blinkCounter = 1;
    /**
     * Story texts picked by prepareLevelIntro (levels 0, 10, 11, 13, 17, 18, 27, 33) or by
     * endLevel (ending and game over). showMessage keeps text only up to the last space, so each
     * ends with one.
     */
    public String introText = "Paris 1892... Mr. Hyde is terrorizing Paris...  this is Dracula's doing. Van Helsing, you must track down Dracula, but first stop Hyde! ";
    public String victoryText = "You've defeated Mr. Hyde. You must find Dracula and stop him. But first, Dracula's Brides are wreaking havoc in Transylvania, go stop them. Carl has something that might help you, a crossbow with bolts dipped in holy water.... use wisely. ";
    public String fireHint = "... you fire up in the direction you are facing - Carl ";
    public String turnHint = "... you can also use 1 and 3 to quickly turn and fire - Carl ";
    public String marishkaText = "You got Marishka, but hang on, I smell dog, big dog... Wolf Man! ";
    public String revolverHint = "... use the revolver, it fires directly in the direction you're facing - Carl ";
    public String wolfText = "He was tough..... did he bite you?? Van Helsing, did he bite you?? You're getting closer to Dracula, but be careful! ";
    public String biteText = "You were bitten !!! The Wolf Man DID bite you, you must find the antidote, it's the only cure. ";
    public String endingText = "Finally, you have rid the world of the purest form of evil... Princess Anna has given you the antidote and you're human again. You defeated your nemesis, now your mind can be at rest. ";
    public String gameOverText = "Van Helsing! You've been beaten. Your nemesis continues on... perhaps you will meet again. ";
    /**
     * Set by paint while it draws the game and cleared while loading, advancing and ending;
     * hideNotify pauses only while it is set.
     */
    private boolean hudActive = false;
    private byte pauseRequest = 0;
    /**
     * Player slot last requested by playSound.
     */
    public static int soundIndex;
    /**
     * run() returns at once while false. Clearing it in state 6 affects only a loop started later;
     * a running loop checks only running.
     */
    public boolean runEnabled = true;
    public String unusedLabel = "xxx";
    public int loadCounter = 1;
    /**
     * Makes the OK and back commands start the loop thread only once.
     */
    public boolean threadStarted;
    public static boolean introEnabled;
    public static boolean keyGuard;
    /**
     * playSound sets an endless loop count only on its first call after this is cleared; every
     * music restart clears it first.
     */
    public boolean soundLooping;
    /**
     * gameOver and victory decide what the message pager does after the last page, and what
     * endLevel does next.
     */
    public static boolean gameOver = false;
    public static boolean victory = false;
    /**
     * Key codes keyPressed compares against; commandAction also passes them to keyPressed to reuse
     * the paging and pause logic.
     */
    public int leftSoftKey = -6;
    public int rightSoftKey = -7;
    /**
     * True only right after a state-6 tick. While set, the OK, back and skip commands restart
     * level music.
     */
    public static boolean musicOnNext;
    /**
     * Short tag of the last exception caught by the loop or a level method.
     */
    public static String lastError = "siva";
    /**
     * Drives the "Transforming" label drawn during state 15.
     */
    private boolean transforming = false;
    /**
     * Progress marker inside updateLevelLogic; 999 after an exception.
     */
    public int debugStep;
    /**
     * Direction of the last fireShot; drawShot and checkShotHits read it.
     */
    public byte moveDir;
    /**
     * Tags of sound exceptions appended by the music methods.
     */
    public static String errorLog = "EX ";

    public CysaVioCanvas(CysaVioMidlet m, Display d, Command exitCmd, Command secondaryCommand, byte startLevel,
            byte difficulty, boolean storyMode) {
        // Stores the collaborators and derives the layout from the canvas size. With the field
        // equal to the screen, fieldX is centerX minus halfFieldWidth, so on a 176-wide screen 88
        // - 88 = 0.
        midlet = m;
        this.display = d;
        exitCommand = exitCmd;
        this.secondaryCommand = secondaryCommand;
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        fieldWidth = screenWidth;
        fieldHeight = screenHeight;
        halfFieldWidth = fieldWidth / 2;
        halfFieldHeight = fieldHeight / 2;
        fieldX = centerX - halfFieldWidth;
        fieldY = centerY - halfFieldHeight;
        System.out.println("Offset Y Value " + fieldY);
        // -1 marks the player as never placed, so the first startPlayerTurn uses startX and
        // startY.
        vanX = -1;
        vanY = -1;
        vanState = 0;
        startDir = 9;
        stateTimer = 0;
        waitTimer = 0;
        fadeTimer = 0;
        blinkTimer = 1;
        completeTimer = 0;
        // Story mode starts straight at level 34, the last entry in the level tables; otherwise
        // startLevel is used.
        if (storyMode) {
            levelIndex = 34;
        } else {
            levelIndex = startLevel;
        }
        this.difficulty = difficulty;
        markerPhase = 0;
        ammo = 0;
        defaultHealth = 100;
        // -1 so the first updateGame increment makes frameCount 0.
        frameCount = -1;
        pendingAction = -1;
        reducedEnemies = false;
        lives = 3;
        transformEnabled = true;
        // The canvas handles its own commands; commandAction compares against the static Command
        // instances.
        setCommandListener(this);
    }

    public void initLevelObjects() throws Exception {
        // Puts the intro ListScreen on the display and builds the shared sprites. It must run
        // before initLevel, which uses blastSprite, splatActor and itemSprites. Playfield sprites
        // clip to the area under the 27 px HUD strip, while the two HUD icons clip from the top.
        endPending = false;
        curtainOffset = 0;
        curtainY = fieldHeight;
        health = 100;
        introScreen = new ListScreen(null, null, null, null, Texts.introPages[introPage], false, null, null);
        introScreen.topIndex = 0;
        introScreen.textColor = 15263462;
        display.setCurrent(introScreen);
        loadCommonImages();
        turnActive = true;
        itemSprites = new Sprite[3];
        byte[][] frames = {{2, 0, 1}};
        // One pose row whose first entry, 2, matches the two frame indices after it, the same
        // layout as the static frame tables.
        splatActor = new Actor(splatImage, 2, (byte) 1, frames, fieldX, fieldY + 27, fieldWidth, fieldHeight - 27);
        blastSprite = new Sprite(blastImage, fieldX, fieldY + 27, fieldWidth, fieldHeight - 27);
        // The health item is clipped 3 px higher than the other items.
        itemSprites[0] = new Sprite(itemImages[0], fieldX, fieldY + 27 - 3, fieldWidth, fieldHeight - 27);
        itemSprites[1] = new Sprite(itemImages[1], fieldX, fieldY + 27, fieldWidth, fieldHeight - 27);
        itemSprites[2] = new Sprite(itemImages[2], fieldX, fieldY + 27, fieldWidth, fieldHeight - 27);
        bowSprite = new Sprite(bowImage, fieldX, fieldY, fieldWidth, fieldHeight - 27);
        pistolSprite = new Sprite(itemImages[1], fieldX, fieldY, fieldWidth, fieldHeight - 27);
    }

    public void prepareLevelIntro() {
        // Chooses the story text for the new level, paints, then pauses 300 ms. With text, the
        // menu command is removed and showMessage takes over the soft keys; otherwise play resumes
        // at once with screenState 1.
        String text = null;
        switch (levelIndex) {
            case 0:
                text = introText;
                break;
            case 10:
                text = victoryText;
                break;
            case 11:
                text = fireHint;
                break;
            case 13:
                text = turnHint;
                break;
            case 17:
                text = marishkaText;
                break;
            case 18:
                text = revolverHint;
                break;
            case 27:
                text = wolfText;
                break;
            case 33:
                text = biteText;
                break;
            default:
                break;
        }
        repaint();
        serviceRepaints();
        System.gc();
        try {
            Thread.sleep(300L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (text != null) {
            removeCommand(menuCommand);
            showMessage(text);
        } else {
            addCommand(menuCommand);
            screenState = 1;
        }
        // Keys are enabled only after the intro choice is made, so presses during the pause are
        // dropped.
        acceptKeys = true;
    }

    public void showLevelIntro() {
        // Same as prepareLevelIntro, then makes this canvas current.
        prepareLevelIntro();
        display.setCurrent(this);
    }

    public void run() {
        // Returns without setting threadStarted when runs are disabled.
        if (!runEnabled) {
            return;
        }
        threadStarted = true;
        try {
            running = true;
            suspended = false;
            long startTime = System.currentTimeMillis();
            long lastTime = System.currentTimeMillis();
            long pauseStart = 0L;
            while (running) {
                long now = System.currentTimeMillis();
                // No tick or paint happens while paused or while a message is up (screenState 3).
                // The paused span is also kept out of the next elapsed value: lastTime becomes now
                // on resume, so pausing from 1000 to 5000 ms gives the next tick an elapsed of
                // about 66 ms rather than 4066.
                if (!suspended && screenState != 3) {
                    try {
                        if (pauseStart != 0L) {
                            startTime += now - pauseStart;
                            lastTime = now;
                            pauseStart = 0L;
                        }
                        updateGame(now - lastTime);
                        hudDirty = true;
                        repaint();
                        serviceRepaints();
                        lastTime = now;
                        // steps are sized for a handset's pace, some 15 frames a second; the host runs flat out
                        Thread.sleep(Math.max(0L, 66L - (System.currentTimeMillis() - now)));
                    } catch (Exception e) {
                        // A failing tick is recorded and the loop goes on with the next one.
                        lastError = "bug";
                    }
                } else {
                    // The pause start is stamped only on the first idle pass, so the resume
                    // adjustment measures from when the pause began.
                    if (pauseStart == 0L && screenState != 3) {
                        pauseStart = now;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {
            lastError = "CD";
        }
    }

    public void hideNotify() {
        // Runs only during play (hudActive). It closes the music and offers resume and quit in
        // place of the menu, so the game comes back paused.
        try {
            if (hudActive) {
                if (players != null) {
                    stopMusic(0);
                    players = null;
                }
                removeCommand(menuCommand);
                addCommand(resumeCommand);
                addCommand(quitCommand);
                textPending = true;
                setPaused(true);
            }
        } catch (Exception e) {
            lastError = "hideNotify";
        }
    }

    public void commandAction(Command c, Displayable s) {
        // Resume re-adds the menu and reopens music through setPaused(false). Quit stops the loop,
        // frees level data and tells the MIDlet to end the game.
        keyGuard = false;
        if (c == resumeCommand) {
            removeCommand(resumeCommand);
            removeCommand(quitCommand);
            addCommand(menuCommand);
            setPaused(false);
        } else if (c == quitCommand) {
            removeCommand(resumeCommand);
            removeCommand(quitCommand);
            hudActive = false;
            running = false;
            stopGame();
            midlet.commandAction(CysaVioMidlet.endGameCommand, null);
        } else if (c != backCommand && c != okCommand) {
            if (c == cycleCommand) {
                screenState = 0;
            } else if (c != selectCommand) {
                if (c == skipCommand) {
                    screenState = 2;
                } else if (c == skipTextCommand) {
                    addCommand(menuCommand);
                    removeCommand(skipTextCommand);
                    removeCommand(okCommand);
                    removeCommand(nextPageCommand);
                    actionLatched = true;
                    nextHeld = true;
                    if (musicOnNext) {
                        soundLooping = false;
                        playLevelMusic();
                    }
                    keyPressed(rightSoftKey);
                } else if (c == nextPageCommand) {
                    actionLatched = true;
                    fireHeld = true;
                    removeCommand(skipTextCommand);
                    removeCommand(nextPageCommand);
                    keyPressed(leftSoftKey);
                } else if (c == menuCommand) {
                    removeCommand(menuCommand);
                    addCommand(resumeCommand);
                    addCommand(quitCommand);
                    textPending = true;
                    pauseRequest = 1;
                    setPaused(true);
                } else if (c == nextIntroPageCommand) {
                    // Cycles the intro pages 0, 1, 2, 3, 0 while still in gameState 0; from page 3
                    // the remainder gives 0.
                    if (gameState == 0) {
                        introPage++;
                        introPage %= 4;
                        introScreen.setText(Texts.introPages[introPage]);
                        introScreen.repaint();
                        introScreen.serviceRepaints();
                    }
                } else if (c == restartCommand) {
                    introPage = 0;
                    display.setCurrent(this);
                }
            }
        } else {
            removeCommand(backCommand);
            removeCommand(okCommand);
            if (musicOnNext) {
                soundLooping = false;
                playLevelMusic();
            }
            runEnabled = true;
            if (!threadStarted) {
                new Thread(this).start();
                threadStarted = true;
            }
            // With a message on its last page, this press closes it through keyPressed.
            keyPressed(leftSoftKey);
            keyGuard = true;
        }
    }

    public void setPaused(boolean state) {
        // Pausing closes every player (stopMusic mode 0) and drops the array. Resuming must
        // therefore rebuild them with initPlayers before playLevelMusic, and clears soundLooping
        // so the new player gets its loop count.
        this.suspended = state;
        if (this.suspended) {
            if (players != null) {
                stopMusic(0);
                players = null;
            }
            repaint();
            serviceRepaints();
        } else {
            try {
                initPlayers();
                soundLooping = false;
                playLevelMusic();
            } catch (Exception e) {
                System.out.println("Resume Sound Exception " + e);
            }
            repaintNeeded = true;
        }
        blinkCounter = 1;
    }

    public void stopGame() {
        // Ends the loop and releases level references; the MIDlet is told separately by the
        // caller.
        running = false;
        noOpHook();
        releaseLevelData();
        System.gc();
    }

    public void loadLevelImages() throws Exception {
        // Drops the previous level's enemy sheets and actors before loading, so only one level's
        // set is held. It then renders the background, loads sheets for the kinds in this level's
        // row, and rebuilds the player actor.
        try {
            if (enemies != null) {
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                enemies = null;
            }
            cysaVio = null;
            ratImage = null;
            batImage = null;
            wolfLeftImage = null;
            wolfRightImage = null;
            brideLeftImage = null;
            brideRightImage = null;
            pigmyLeftImage = null;
            pigmyRightImage = null;
            draculaLeftImage = null;
            draculaRightImage = null;
            hydeLeftImage = null;
            hydeRightImage = null;
            System.gc();
            try {
                Image tiles = Image.createImage("/tiles.png");
                // Each tile is a 22 by 25 px cell of tiles.png. Tile index t sits at column t % 8
                // and row t / 8, so index 19 is column 3, row 2.
                int tilesPerRow = 8;
                Graphics offscreenGraphics = offscreen.getGraphics();
                byte[][] data = new byte[7][8];
                InputStream stream = CysaVioMidlet.midlet.getClass().getResourceAsStream("/levels");
                // Each layout in /levels is 56 bytes, 7 rows of 8 tile indices. Level 3 maps to
                // layout 1, so 56 bytes are skipped.
                stream.skip(levelOffsets[levelIndex] * 56);
                for (int row = 0; row < 7; row++) {
                    stream.read(data[row], 0, 8);
                }
                // Render the 8x7 tile map into the offscreen background
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 8; col++) {
                        int tileX = data[row][col] % tilesPerRow;
                        int tileY = data[row][col] / tilesPerRow;
                        // Clipping to one cell and shifting the whole sheet so the chosen tile
                        // lands in it. Tile 19 in cell (0,0) is drawn with the sheet at (-66,
                        // -50).
                        offscreenGraphics.setClip(col * 22, row * 25, 22, 25);
                        offscreenGraphics.drawImage(tiles, col * 22 - tileX * 22, row * 25 - tileY * 25,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                stream.close();
            } catch (Exception e) {
                lastError = "Error";
            }
            // i steps by 3 through each group's kind entry; for a row of 9 bytes it visits 0, 3
            // and 6.
            for (int i = 0; i / 3 < levelEnemyTable[levelIndex].length / 3; i += 3) {
                switch (levelEnemyTable[levelIndex][i]) {
                    case 0:
                        // A kind repeated in several groups loads its sheets only once.
                        if (hydeLeftImage == null) {
                            hydeLeftImage = Image.createImage("/hyde_L.png");
                        }
                        if (hydeRightImage == null) {
                            hydeRightImage = Image.createImage("/hyde_R.png");
                        }
                        break;
                    case 1:
                        if (ratImage == null) {
                            ratImage = Image.createImage("/rat.png");
                        }
                        break;
                    // Kinds 2, 3 and 4 share the bride sheets.
                    case 2:
                    case 3:
                    case 4:
                        if (brideLeftImage == null) {
                            brideLeftImage = Image.createImage("/bride_L.png");
                        }
                        if (brideRightImage == null) {
                            brideRightImage = Image.createImage("/bride_R.png");
                        }
                        break;
                    case 5:
                        if (pigmyLeftImage == null) {
                            pigmyLeftImage = Image.createImage("/pigmy_L.png");
                        }
                        if (pigmyRightImage == null) {
                            pigmyRightImage = Image.createImage("/pigmy_R.png");
                        }
                        break;
                    case 6:
                        if (wolfLeftImage == null) {
                            wolfLeftImage = Image.createImage("/wolf_L.png");
                        }
                        if (wolfRightImage == null) {
                            wolfRightImage = Image.createImage("/wolf_R.png");
                        }
                        break;
                    case 7:
                        if (draculaLeftImage == null) {
                            draculaLeftImage = Image.createImage("/dracula_L.png");
                        }
                        if (draculaRightImage == null) {
                            draculaRightImage = Image.createImage("/dracula_R.png");
                        }
                        break;
                    case 8:
                        if (batImage == null) {
                            batImage = Image.createImage("/bat.png");
                        }
                        break;
                    default:
                        break;
                }
            }
            // Levels 33 and 34 always load the wolf sheets for the player's transformation, plus
            // the moon and cloud.
            if (levelIndex == 33 || levelIndex == 34) {
                if (wolfLeftImage == null) {
                    wolfLeftImage = Image.createImage("/wolf_L.png");
                }
                if (wolfRightImage == null) {
                    wolfRightImage = Image.createImage("/wolf_R.png");
                }
                moonImage = Image.createImage("/moon.png");
                cloudImage = Image.createImage("/cloud.png");
            }
            // Player actor with the human sheets, using the same two size arguments that
            // setCysaVioSprite uses for the human form.
            cysaVio = new Actor(Image.createImage("/vh_L.png"), Image.createImage("/vh_R.png"), 12, (byte) 30,
                    cysaVioFrames, fieldX, fieldY + 27, fieldWidth, fieldHeight - 27);
        } catch (Exception e) {
            lastError = "raja";
        }
    }

    public void loadCommonImages() {
        // Loads the images shared by all levels and creates the 176 by 187 offscreen background: 8
        // tiles of 22 px give 176, and 7 rows of 25 px fill 175 of its 187 rows.
        try {
            blastImage = Image.createImage("/blast.png");
            splatImage = Image.createImage("/splat.png");
            itemImages = new Image[3];
            itemImages[0] = Image.createImage("/health.png");
            itemImages[1] = Image.createImage("/pistol.png");
            itemImages[2] = Image.createImage("/bow.png");
            bowImage = Image.createImage("/bow.png");
            offscreen = Image.createImage(176, 187);
        } catch (Exception e) {
            System.out.println("Loaded ^^^^^^^^^^^^^^^^^^^^ " + e);
        }
    }

    public void playSound(int s) {
        // Does nothing without players. On the first call after soundLooping is cleared it sets an
        // endless loop count, and it starts the player only if it is not already STARTED. Slots
        // 0/1, 2/3 and 5/6 are the same Player, so either index of a pair plays the same track.
        soundIndex = s;
        try {
            if (players != null) {
                System.out.println("playing SOund %%%%%%%%%%%%%%%");
                if (!soundLooping) {
                    players[s].setLoopCount(-1);
                    soundLooping = true;
                }
                if (players[s].getState() != Player.STARTED) {
                    players[s].start();
                }
            }
        } catch (Exception e) {
            errorLog = errorLog + "pl " + e;
            System.out.println("Sound Eception " + players[s].getState() + " " + e);
        }
    }

    private void noOpHook() {}

    private void releaseLevelData() {
        // Drops level references for collection. random and levelTimes are cleared as well, and no
        // method of this class creates them again.
        splatActor = null;
        blastSprite = null;
        cysaVio = null;
        bowSprite = null;
        itemSprites[0] = null;
        itemSprites[1] = null;
        itemSprites[2] = null;
        pistolSprite = null;
        if (enemies != null) {
            for (int i = 0; i < enemyCount; i++) {
                enemies[i] = null;
            }
            enemies = null;
        }
        random = null;
        alive = null;
        initialDirs = null;
        enemyStates = null;
        enemyHealth = null;
        enemyX = null;
        enemyY = null;
        targetX = null;
        targetY = null;
        levelTimes = null;
        phaseIndexes = null;
        enemyStepX = null;
        enemyStepY = null;
        waitCounts = null;
        actionTimers = null;
        idleTimers = null;
        introScreen = null;
        shot = null;
    }

    public void keyPressed(int keycode) {
        keyGuard = false;
        // Presses are ignored while keys are disabled, for example during end cards or the
        // curtain.
        if (!acceptKeys) {
            return;
        }
        // Message screen: the left soft key turns a page or, on the last page, closes the message.
        // With neither flag set, play resumes with the menu. On victory, the flags flip to
        // gameOver, gameState becomes 7 and endLevel then takes its game-over branch to the final
        // card. On game over, the same end card follows with keys disabled.
        if (screenState == 3) {
            if (keycode == leftSoftKey) {
                if (pageIndex < pageCount - 1) {
                    pageIndex++;
                    if (pageIndex + 1 == pageCount) {
                        removeCommand(nextPageCommand);
                        removeCommand(skipTextCommand);
                        addCommand(okCommand);
                    }
                    repaint();
                } else {
                    if (gameOver && !victory) {
                        pageLines = null;
                        acceptKeys = false;
                        gameState = 7;
                        screenState = 2;
                        repaint();
                        serviceRepaints();
                        try {
                            this.wait(5000L);
                        } catch (Exception e) {}
                        endLevel();
                        return;
                    }
                    if (!gameOver && !victory) {
                        System.out.println("xyzzzzz");
                        addCommand(menuCommand);
                        pageLines = null;
                        screenState = 1;
                    } else if (!gameOver && victory) {
                        pageLines = null;
                        victory = false;
                        gameOver = true;
                        gameState = 7;
                        screenState = 2;
                        repaint();
                        serviceRepaints();
                        try {
                            this.wait(5000L);
                        } catch (Exception e) {}
                        endLevel();
                    }
                }
                return;
            }
            // The right soft key closes the message only while pages remain, matching when
            // skipTextCommand is offered; the outcome depends on the flags as for the left key.
            if (keycode == rightSoftKey && pageIndex < pageCount - 1) {
                if (gameOver && !victory) {
                    pageLines = null;
                    acceptKeys = false;
                    gameState = 7;
                    screenState = 2;
                    repaint();
                    serviceRepaints();
                    try {
                        this.wait(5000L);
                    } catch (Exception e) {}
                    endLevel();
                    return;
                }
                if (!gameOver && !victory) {
                    pageLines = null;
                    screenState = 1;
                } else if (!gameOver && victory) {
                    pageLines = null;
                    victory = false;
                    gameOver = true;
                    gameState = 7;
                    screenState = 2;
                    repaint();
                    serviceRepaints();
                    try {
                        this.wait(5000L);
                    } catch (Exception e) {}
                    endLevel();
                    return;
                }
                return;
            }
            return;
        }
        // During play: while paused, the left soft key resumes and the right one quits. Otherwise
        // the action is recorded and keyDown set for updateCysaVio.
        if (screenState == 1) {
            if (suspended) {
                if (keycode == leftSoftKey) {
                    setPaused(false);
                    return;
                }
                if (keycode == rightSoftKey) {
                    running = false;
                    stopGame();
                    midlet.commandAction(CysaVioMidlet.endGameCommand, null);
                    return;
                }
            }
            gameAction = getGameAction(keycode);
            keyDown = true;
            keyDownTime = System.currentTimeMillis();
            holdTime = 0L;
            holdDelay = 250L;
            repeatTime = 0L;
        }
    }

    public void keyReleased(int keycode) {
        // Release clears keyDown anywhere. In play it also clears pendingDir, so the next bow shot
        // picks its diagonal again.
        keyDown = false;
        if (screenState == 1) {
            pendingDir = 0;
            holdTime = 0L;
            keyDownTime = 0L;
        }
    }

    public void keyRepeated(int keycode) {}

    public int getGameAction(int keycode) {
        // Number keys keep their raw codes so updateCysaVio can tell 1, 3, 7 and 9 apart from the
        // arrow actions. KEY_NUM codes (48 to 57) differ from the game-action constants, so both
        // can share one switch.
        switch (keycode) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return keycode;
            default:
                return super.getGameAction(keycode);
        }
    }

    public void updateGame(long elapsed) {
        // Each state method moves gameState on: 0 to 1, 1 to 2, 2 to 3, 3 to 4. States 4, 9 and 10
        // run play logic, 6 advances the level and 7 ends it. States 5 and 8 are handled in paint.
        // musicOnNext comes out true only after a state-6 tick.
        try {
            System.gc();
            switch (gameState) {
                case 0:
                    resetLevelState();
                    musicOnNext = false;
                    break;
                case 1:
                    initLevel();
                    musicOnNext = false;
                    break;
                case 2:
                    startPlayerTurn();
                    musicOnNext = false;
                    break;
                case 3:
                    startEnemyPhase();
                    musicOnNext = false;
                    break;
                case 4:
                case 9:
                case 10:
                    updateLevelLogic(elapsed);
                    musicOnNext = false;
                    break;
                case 6:
                    // Advancing ends the HUD phase and sets musicOnNext, so the next OK or skip
                    // command restarts the music for the new level.
                    runEnabled = false;
                    hudActive = false;
                    advanceLevel();
                    musicOnNext = true;
                    break;
                case 7:
                    hudActive = false;
                    endLevel();
                    musicOnNext = false;
                    break;
                default:
                    break;
            }
            frameCount++;
        } catch (Exception e) {
            lastError = "null";
        }
    }

    public void paint(Graphics g) {
        try {
            // Asks for 30 seconds of backlight on every paint.
            display.flashBacklight(30000);
            // Message screen: black background and white lines from y 8, one lineHeight apart.
            if (screenState == 3) {
                g.setClip(0, 0, 176, 203);
                g.setColor(0);
                g.fillRect(0, 0, 176, 203);
                g.setColor(15790320);
                g.setFont(Font.getDefaultFont());
                for (int i = 0; i < pageLines[pageIndex].length; i++) {
                    g.drawString(pageLines[pageIndex][i], 2, 8 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            // While paused the music is closed again and only the paused title is drawn.
            if (suspended) {
                if (players != null) {
                    stopMusic(0);
                    players = null;
                }
                drawTitle(g);
                return;
            }
            // Marks that the game itself is on screen, which enables the hideNotify pause; the
            // loading state clears it again.
            hudActive = true;
            switch (gameState) {
                case 0:
                    g.setColor(0);
                    g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
                    break;
                case 1:
                    removeCommand(menuCommand);
                    g.setColor(0);
                    g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
                    g.setColor(255, 255, 255);
                    g.drawString("Loading...", fieldWidth / 2, fieldHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
                    hudActive = false;
                    break;
                case 2:
                    g.setColor(0);
                    g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
                    break;
                case 3:
                    g.setColor(0);
                    g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
                    break;
                case 4:
                    drawPlayfield(g);
                    break;
                // The player walked off the right edge. If the next level starts a chapter (10,
                // 17, 27 or 33), the level-complete card is shown, for example from level 9.
                // Otherwise gameState jumps straight to 6.
                case 5:
                    g.setColor(0);
                    g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
                    switch (levelIndex + 1) {
                        case 10:
                        case 17:
                        case 27:
                        case 33:
                            runEnabled = false;
                            drawLevelComplete(g);
                            break;
                        default:
                            nextState = 6;
                            gameState = 6;
                            break;
                    }
                    break;
                // End states draw the end card with keys disabled.
                case 7:
                case 8:
                    g.setColor(0);
                    g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
                    acceptKeys = false;
                    drawEndCard(g);
                    break;
                case 9:
                    drawPlayfield(g);
                    break;
                case 10:
                    drawPlayfield(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    /** Word-wraps the text into pages and shows them as a message screen. */
    public void showMessage(String text) {
        // Switching to screenState 3 stops ticks in run() and makes paint draw pages.
        screenState = 3;
        pageIndex = 0;
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        int maxWidth = 168;
        int lineStart = 0;
        int next = 0;
        // Greedy word wrap at spaces. next marks where the unplaced text starts; while the text up
        // to the current space stays under 168 px the line grows. Otherwise the line is cut at
        // next, before the word that overflowed.
        while (true) {
            int index = text.indexOf(' ', next);
            // At the end of the text the partial line is kept up to next, which is just after the
            // last space.
            if (index == -1) {
                lines.addElement(text.substring(lineStart, next));
            }
            if (index == -1) {
                Enumeration e = lines.elements();
                int remaining = lines.size();
                lineHeight = font.getHeight();
                // Two lines of margin are left out of 199 px. With a 15 px font, (199 - 30) / 15 =
                // 11 lines per page, and 25 lines give 3 pages of 11, 11 and 3.
                int linesPerPage = (199 - 2 * lineHeight) / lineHeight;
                int pages;
                pageCount = pages = remaining / linesPerPage + (remaining % linesPerPage != 0 ? 1 : 0);
                pageLines = new String[pages][];
                int k = 0;
                while (e.hasMoreElements()) {
                    // The last page gets only the lines left over.
                    if (remaining < linesPerPage) {
                        linesPerPage = remaining;
                    }
                    pageLines[k] = new String[linesPerPage];
                    for (int j = 0; j < linesPerPage; j++) {
                        pageLines[k][j] = (String) e.nextElement();
                    }
                    k++;
                    remaining -= linesPerPage;
                }
                repaint();
                serviceRepaints();
                acceptKeys = true;
                // Several pages offer next and skip; a single page offers only OK.
                if (pageCount - 1 > pageIndex) {
                    removeCommand(backCommand);
                    addCommand(nextPageCommand);
                    addCommand(skipTextCommand);
                } else {
                    removeCommand(backCommand);
                    addCommand(okCommand);
                }
                return;
            }
            if (font.stringWidth(text.substring(lineStart, index)) < maxWidth) {
                next = index + 1;
            }
            if (font.stringWidth(text.substring(lineStart, index)) >= maxWidth) {
                // next still equal to lineStart means a single word is wider than a line, so it is
                // cut by backing off one character at a time.
                if (next == lineStart) {
                    for (next = index; font.stringWidth(text.substring(lineStart, next)) > maxWidth; next--) {}
                    next++;
                }
                lines.addElement(text.substring(lineStart, next));
                lineStart = next;
            }
        }
    }

    public void drawPlayfield(Graphics g) {
        // Draw order: background, moon and cloud on the last two levels, items, enemies behind the
        // player, the player, enemies in front, blast, splat, shot, then HUD, exit marker and
        // curtain.
        String debug = "";
        try {
            // Once victory is set, this paint switches to the ending text instead of drawing the
            // field.
            if (victory) {
                showMessage(endingText);
                return;
            }
            // After the transform request the background and HUD are skipped and bossDefeated
            // hides the sprites.
            if (transformRequested) {
                bossDefeated = true;
            } else {
                debug = "cc";
                g.drawImage(offscreen, halfFieldWidth, fieldY + 27, Graphics.TOP | Graphics.HCENTER);
            }
            // The moon and cloud are redrawn each frame together with a 2 px vertical line at x 85
            // and 86, from y 27 to 102.
            if ((levelIndex == 33 || levelIndex == 34) && !bossDefeated) {
                moonSprite.setNeedsRedraw(true);
                cloudSprite.setNeedsRedraw(true);
                moonSprite.draw(g);
                cloudSprite.draw(g);
                g.setColor(9477034);
                g.drawLine(86, 27, 86, 102);
                g.drawLine(85, 27, 85, 102);
            }
            if (!bossDefeated) {
                for (int i = 0; i < 3; i++) {
                    if (itemShown[i]) {
                        itemSprites[i].setNeedsRedraw(true);
                        itemSprites[i].draw(g);
                    }
                }
                // Enemies above Van Helsing are drawn behind him, the rest in front
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i].setNeedsRedraw(true);
                    if (enemyY[i] < vanY) {
                        enemies[i].draw(g);
                    }
                }
                cysaVio.setNeedsRedraw(true);
                cysaVio.draw(g);
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyY[i] >= vanY) {
                        enemies[i].draw(g);
                    }
                }
                blastSprite.setNeedsRedraw(true);
                blastSprite.draw(g);
                // Anim mode 2 means a hit splash is playing; any other mode hides the splat, and
                // that is also when the Transforming label can show.
                if (splatActor.getAnimMode() != 2) {
                    splatActor.setVisible(false);
                    if (transforming) {
                        g.setColor(255, 255, 255);
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.drawString("Transforming", screenWidth / 2, screenHeight / 2 - 10,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    splatActor.setAnimating(false);
                    splatActor.setNeedsRedraw(true);
                    splatActor.draw(g);
                }
                drawShot(g);
            }
            if (!transformRequested) {
                drawHud(g);
            }
            // Cleared level: a right-pointing marker at the right edge, mid-height, blinks for 3
            // of every 8 paints. markerPhase draws at 0 to 2, counts 3 to 6 silently, and wraps
            // from 7 to 0.
            if (gameState == 9) {
                int markerX = fieldWidth - 2;
                int markerY = fieldHeight / 2;
                if (markerPhase < 3) {
                    drawExitMarker(g, markerX, markerY, (byte) 3);
                    markerPhase++;
                } else if (markerPhase > 6) {
                    markerPhase = 0;
                } else {
                    markerPhase++;
                }
            }
            // With the turn over, keys are dropped and the curtain is drawn on top.
            if (!turnActive) {
                acceptKeys = false;
                drawCurtain(g, 0);
            }
        } catch (Exception e) {
            lastError = CysaVioMidlet.marker + " A.ERR: " + debug;
        }
    }

    public void drawHud(Graphics g) {
        // Left panel: health bar, lives and weapon. Right panel: name and health of the enemy last
        // hit. Rats and bats return before the right panel, so hudDirty stays set for them.
        if (hudDirty) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            int x = fieldX;
            int y = 0;
            int segmentWidth = 6;
            int segmentHeight = 3;
            int borderWidth = 60;
            int enemyBarWidth = 88;
            int margin = 1;
            int green = 2545548;
            int white = 15462028;
            int black = 0;
            int healthColor = green;
            int enemyColor = green;
            Sprite hudSprite = null;
            // Clears the 108 by 27 px left part of the HUD strip before drawing.
            g.setClip(x, y, 108, 27);
            g.setColor(black);
            g.fillRect(x, y, 108, 27);
            String enemyName = "";
            // hitSlot is the group's offset in the level row, so this reads the kind of the group
            // last hit; rats and bats have no name.
            switch (levelEnemyTable[levelIndex][hitSlot]) {
                case 0:
                    enemyName = "Hyde";
                    break;
                case 2:
                    enemyName = "Marishka";
                    break;
                case 3:
                    enemyName = "Aleera";
                    break;
                case 4:
                    enemyName = "Verona";
                    break;
                case 5:
                    enemyName = "Pigmy";
                    break;
                case 6:
                    enemyName = "Wolf Man";
                    break;
                case 7:
                    enemyName = "Dracula";
                    break;
                default:
                    break;
            }
            int j = 0;
            // One pip per 10 health: 47 gives 4 lit and 6 dark pips. The colour changes for 26 to
            // 49 and again for 25 or less.
            healthPips = health / 10;
            if (health < 50 && health > 25) {
                healthColor = 14133030;
            } else if (health <= 25) {
                healthColor = 14107430;
            }
            // Low health blinks
            if (health > 25 || health <= 0 || frameCount % 2 == 0) {
                g.setColor(healthColor);
                for (; j < healthPips; j++) {
                    g.fillRect(1 + j * segmentWidth, 1, segmentWidth, segmentHeight);
                }
                g.setColor(black);
                for (; j < 10; j++) {
                    g.fillRect(1 + j * segmentWidth, 1, segmentWidth, segmentHeight);
                }
                g.setColor(healthColor);
                g.drawRect(1, 1, borderWidth, segmentHeight);
            }
            // The icon matches weaponKind and the ammo count is right-aligned at x 101.
            if (ammo > 0) {
                int iconX = 0;
                int iconY = 0;
                if (weaponKind == 1) {
                    iconX = 78;
                    iconY = 12;
                    hudSprite = pistolSprite;
                } else if (weaponKind == 2) {
                    iconX = 82;
                    iconY = 10;
                    hudSprite = bowSprite;
                }
                if (hudSprite != null) {
                    hudSprite.setOffset(iconX, iconY);
                    hudSprite.setVisible(true);
                    hudSprite.setNeedsRedraw(true);
                    hudSprite.draw(g);
                }
                g.setColor(white);
                g.drawString("" + ammo, 101, 5, Graphics.TOP | Graphics.RIGHT);
            }
            g.setColor(white);
            // Negative lives show as 0.
            byte shownLives = lives >= 0 ? lives : 0;
            g.drawString(" x" + shownLives, 1, 5, Graphics.TOP | Graphics.LEFT);
            int l = 0;
            // The enemy thresholds use < 25 where the player's use <= 25, so 25 exactly stays in
            // the middle colour.
            byte enemyPips = (byte) (enemyHealth[hitIndex] / 10);
            if (enemyHealth[hitIndex] < 50 && enemyHealth[hitIndex] > 25) {
                enemyColor = 14133030;
            } else if (enemyHealth[hitIndex] < 25) {
                enemyColor = 14107430;
            }
            // No enemy bar for rats and bats
            if (levelEnemyTable[levelIndex][hitSlot] == 8 || levelEnemyTable[levelIndex][hitSlot] == 1) {
                return;
            }
            // Right panel, 88 px wide, starting at x + 108.
            g.setClip(x + enemyBarWidth + 20, y, enemyBarWidth, 27);
            g.setColor(black);
            g.fillRect(x + enemyBarWidth + 20, y, enemyBarWidth, 27);
            g.setColor(enemyColor);
            // Pips run right to left from the field edge: pip l sits at fieldX + fieldWidth - 7 -
            // 6l, so with a 176 px field pip 0 is at x 169 and pip 9 at 115.
            for (; l < enemyPips; l++) {
                g.fillRect(fieldX + fieldWidth - margin - segmentWidth - l * segmentWidth, 1, segmentWidth,
                        segmentHeight);
            }
            g.setColor(black);
            for (; l < 10; l++) {
                g.fillRect(fieldX + fieldWidth - margin - segmentWidth - l * segmentWidth, 1, segmentWidth,
                        segmentHeight);
            }
            g.setColor(enemyColor);
            // After the loops l is 10, so the border starts at the leftmost pip.
            g.drawRect(fieldX + fieldWidth - margin - segmentWidth - (l - 1) * segmentWidth, 1, borderWidth,
                    segmentHeight);
            g.setColor(white);
            g.drawString(enemyName, fieldX + fieldWidth - margin, 5, Graphics.TOP | Graphics.RIGHT);
            hudDirty = false;
        }
    }

    public void drawExitMarker(Graphics g, int markerX, int markerY, byte dir) {
        // Draws a filled red triangle from nested lines, k running 7 down to 0. Direction 3 draws
        // vertical lines at markerX - k spanning y ± k, giving a right-pointing arrow whose tip is
        // at markerX and whose base is 15 px tall.
        g.setColor(16711680);
        g.setClip(fieldX, fieldY + 27, fieldWidth, fieldHeight - 27);
        int reach = 7;
        switch (dir) {
            case 0:
                for (int k = reach; k >= 0; k--) {
                    g.drawLine(markerX - k - reach, markerY + k, markerX + k - reach, markerY + k);
                }
                break;
            case 1:
                for (int k = reach; k >= 0; k--) {
                    g.drawLine(markerX + k, markerY - k, markerX + k, markerY + k);
                }
                break;
            case 2:
                for (int k = reach; k >= 0; k--) {
                    g.drawLine(markerX - k - reach, markerY - k, markerX + k - reach, markerY - k);
                }
                break;
            case 3:
                for (int k = reach; k >= 0; k--) {
                    g.drawLine(markerX - k, markerY - k, markerX - k, markerY + k);
                }
                break;
            default:
                break;
        }
    }

    public void drawShot(Graphics g) {
        // Draws a short trail behind the shot, offset against its motion: a leftward shot trails 4
        // px to the right, an upward one 4 px below. Downward motions keep the default (5, 0), and
        // fireShot only makes horizontal or upward shots.
        int lineXOffset = 5;
        int lineYOffset = 0;
        if (shot[3] < 0 && shot[4] == 0) {
            lineXOffset = 4;
            lineYOffset = 0;
        } else if (shot[3] < 0 && shot[4] < 0) {
            lineXOffset = 4;
            lineYOffset = 4;
        } else if (shot[3] == 0 && shot[4] < 0) {
            lineXOffset = 0;
            lineYOffset = 4;
        } else if (shot[3] > 0 && shot[4] < 0) {
            lineXOffset = -4;
            lineYOffset = 4;
        } else if (shot[3] > 0 && shot[4] == 0) {
            lineXOffset = -4;
            lineYOffset = 0;
        }
        g.setColor(16777215);
        g.setClip(0, 27, fieldWidth, fieldHeight - 27);
        // Pistol shots, and bow shots fired straight left or right, are drawn 15 px lower than the
        // shot position; bow shots upward or diagonal are drawn at it.
        if (weaponKind == 1) {
            g.drawLine(shot[1], shot[2] + 15, shot[1] + lineXOffset, shot[2] + lineYOffset + 15);
        } else if (moveDir != 9 && moveDir != 1) {
            g.drawLine(shot[1], shot[2], shot[1] + lineXOffset, shot[2] + lineYOffset);
        } else {
            g.drawLine(shot[1], shot[2] + 15, shot[1] + lineXOffset, shot[2] + lineYOffset + 15);
        }
    }

    public void resetLevelState() {
        // State 0: clears score and time, sets lives for the difficulty, then goes to loading
        // (state 1).
        score = 0L;
        timeBonus = 0L;
        levelTimes[levelIndex] = 0L;
        lives = GameData.livesByDifficulty[difficulty];
        stepX = 0;
        stepY = 0;
        levelLoading = false;
        repaintNeeded = false;
        keyDown = false;
        System.gc();
        gameState = 1;
        nextState = 1;
    }

    public void initLevel() {
        // State 1: builds the music players if needed, loads the level, allocates per-slot arrays,
        // places the enemies, then goes to state 2.
        try {
            if (players == null) {
                players = new Player[7];
                InputStream[] streams = new InputStream[7];
                streams[0] = getClass().getResourceAsStream("/audio/paris_village.mid");
                players[0] = Manager.createPlayer(streams[0], "audio/midi");
                streams[2] = getClass().getResourceAsStream("/audio/carriage_forest.mid");
                players[2] = Manager.createPlayer(streams[2], "audio/midi");
                streams[4] = getClass().getResourceAsStream("/audio/castle.mid");
                players[4] = Manager.createPlayer(streams[4], "audio/midi");
                streams[5] = getClass().getResourceAsStream("/audio/dracula.mid");
                players[5] = Manager.createPlayer(streams[5], "audio/midi");
                // Several slots share one track
                players[3] = players[2];
                players[6] = players[5];
                players[1] = players[0];
                if (levelIndex != 34) {
                    if (levelIndex < 10) {
                        players[0].prefetch();
                    } else if (levelIndex < 17) {
                        players[1].prefetch();
                    } else if (levelIndex < 27) {
                        players[3].prefetch();
                    } else if (levelIndex < 33) {
                        players[4].prefetch();
                    } else if (levelIndex == 33) {
                        players[5].prefetch();
                    } else if (levelIndex == 34) {
                        players[6].prefetch();
                    }
                    soundLooping = false;
                    playLevelMusic();
                }
                // Level 34 prefetches slot 6 in its own block, since the block above skips it.
                if (levelIndex == 34) {
                    players[6].prefetch();
                    soundLooping = false;
                    playLevelMusic();
                }
            }
        } catch (Exception e) {
            errorLog = errorLog + "initL ";
            System.out.println("In initLevel() " + e);
        }
        blinkCounter = 1;
        if (!levelLoading) {
            loadCounter = 55;
            try {
                loadLevelImages();
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.gc();
            timeBonus = 0L;
            levelTimes[levelIndex] = 0L;
            enemyCount = 0;
            enemiesAlive = 0;
            hitIndex = 0;
            hitSlot = 0;
            hitCounter = 0;
            levelCleared = false;
            transformed = false;
            pendingAction = -1;
            // Both effects start hidden, and the shot array starts inactive at (-100, -100) with
            // no motion.
            blastSprite.setVisible(false);
            splatActor.setVisible(false);
            shot = new int[]{-1, -100, -100, 0, 0};
            if (levelIndex == 33 || levelIndex == 34) {
                moonSprite = new Sprite(moonImage, fieldX, fieldY + 27, fieldWidth, fieldHeight - 27);
                // The cloud's clip is a 38 px column starting at fieldX + 68, around the moon.
                cloudSprite = new Sprite(cloudImage, fieldX + 5 + 73 - 10, fieldY + 27, 38, fieldHeight - 27);
                moonSprite.setOffset(91, 16);
                cloudSprite.setOffset(31, 16);
                moonSprite.setVisible(true);
                cloudSprite.setVisible(true);
                draculaEscaped = false;
            }
            for (int i = 0; i < 3; i++) {
                // An item shows at level start when its rule is 1, or when its rule is 2 and it is
                // needed: the health item below 100 health, or any item with ammo at 0. With rule
                // 2 and 3 ammo left, the pistol stays hidden; with 0 ammo it shows. Rule 3 items
                // appear only when the level is cleared.
                if (GameData.itemRules[difficulty][levelIndex][i] != 1
                        && (GameData.itemRules[difficulty][levelIndex][i] != 2 || (i != 0 || health >= 100) && ammo > 0)) {
                    itemSprites[i].setVisible(false);
                    itemShown[i] = false;
                } else {
                    switch (i) {
                        case 0:
                            // Health sits at the right, pistol in the middle, bow at the left, all
                            // 40 px above the bottom.
                            itemSprites[i].setOffset(fieldX + fieldWidth - 20, fieldY + fieldHeight - 40);
                            break;
                        case 1:
                            itemSprites[i].setOffset(fieldX + fieldWidth / 2, fieldY + fieldHeight - 40);
                            break;
                        case 2:
                            itemSprites[i].setOffset(fieldX + 10, fieldY + fieldHeight - 40);
                            break;
                        default:
                            break;
                    }
                    itemSprites[i].setVisible(true);
                    itemShown[i] = true;
                }
            }
            // Slot count is the sum of the group counts: row {8,1,0, 8,1,1, 1,5,2} gives 1 + 1 + 5
            // = 7 slots.
            for (int i = 0; i < levelEnemyTable[levelIndex].length / 3; i++) {
                enemyCount += levelEnemyTable[levelIndex][i * 3 + 1];
            }
            enemyX = new int[enemyCount];
            enemyY = new int[enemyCount];
            targetX = new int[enemyCount];
            targetY = new int[enemyCount];
            initialDirs = new byte[enemyCount];
            waitCounts = new byte[enemyCount];
            actionTimers = new byte[enemyCount];
            phaseIndexes = new byte[enemyCount];
            enemyKinds = new byte[enemyCount];
            idleTimers = new byte[enemyCount];
            enemyStates = new byte[enemyCount];
            enemyHealth = new byte[enemyCount];
            enemyStepX = new short[enemyCount];
            enemyStepY = new short[enemyCount];
            alive = new boolean[enemyCount];
            enemies = new Actor[enemyCount];
            System.gc();
            // m indexes the current group's count entry, and the kind sits at m - 1. Groups must
            // cover slots in order without gaps. For the row above: slot 0 is kind 8, slot 1 moves
            // m to 4 (kind 8), slot 2 moves m to 7 (kind 1), and slots 3 to 6 stay rats.
            int m = 1;
            for (int i = 0; i < enemyCount; i++) {
                // Defaults are the bride values; each other kind overrides them and its frame
                // table.
                int enemyWidth = 9;
                int enemyHeight = 7;
                byte[][] frames = brideFrames;
                // Brides start in state 0 (roam and decide); every other kind starts in 5.
                int state = 5;
                Image enemyImage = null;
                Image enemyLeftImage = null;
                Image enemyRightImage = null;
                enemyStepX[i] = 0;
                enemyStepY[i] = 0;
                alive[i] = true;
                if (i >= levelEnemyTable[levelIndex][m + 1] + levelEnemyTable[levelIndex][m]) {
                    m += 3;
                }
                // Health comes from GameData by kind, but Hyde, pigmies and the wolf take
                // defaultHealth, which carries a fled enemy's health into the next level.
                byte hp = GameData.enemyHealth[levelEnemyTable[levelIndex][m - 1]];
                enemyKinds[i] = levelEnemyTable[levelIndex][m - 1];
                switch (enemyKinds[i]) {
                    case 0:
                        enemyWidth = 16;
                        enemyHeight = 10;
                        frames = hydeFrames;
                        enemyLeftImage = hydeLeftImage;
                        enemyRightImage = hydeRightImage;
                        hp = defaultHealth;
                        enemiesAlive++;
                        break;
                    case 1:
                        enemyWidth = 4;
                        enemyHeight = 4;
                        frames = ratFrames;
                        enemyImage = ratImage;
                        enemiesAlive++;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        enemyLeftImage = brideLeftImage;
                        enemyRightImage = brideRightImage;
                        state = 0;
                        enemiesAlive++;
                        break;
                    case 5:
                        enemyWidth = 7;
                        enemyHeight = 5;
                        frames = pigmyFrames;
                        enemyLeftImage = pigmyLeftImage;
                        enemyRightImage = pigmyRightImage;
                        hp = defaultHealth;
                        enemiesAlive++;
                        break;
                    case 6:
                        enemyWidth = 16;
                        enemyHeight = 6;
                        frames = wolfFrames;
                        enemyLeftImage = wolfLeftImage;
                        enemyRightImage = wolfRightImage;
                        hp = defaultHealth;
                        enemiesAlive++;
                        break;
                    case 7:
                        enemyWidth = 10;
                        enemyHeight = 11;
                        frames = draculaFrames;
                        enemyLeftImage = draculaLeftImage;
                        enemyRightImage = draculaRightImage;
                        enemiesAlive++;
                        break;
                    case 8:
                        enemyWidth = 1;
                        enemyHeight = 3;
                        frames = batFrames;
                        enemyImage = batImage;
                        enemiesAlive++;
                        break;
                    default:
                        break;
                }
                // Rats and bats use a single sheet; the other kinds have left and right sheets.
                if (enemyKinds[i] != 1 && enemyKinds[i] != 8) {
                    enemies[i] = new Actor(enemyLeftImage, enemyRightImage, enemyHeight, (byte) enemyWidth, frames,
                            fieldX, fieldY + 27, fieldWidth, fieldHeight - 27);
                } else {
                    enemies[i] = new Actor(enemyImage, enemyHeight, (byte) enemyWidth, frames, fieldX, fieldY + 27,
                            fieldWidth, fieldHeight - 27);
                }
                // Flying kinds spawn between the top of the field and the level's top boundary,
                // ground kinds below it.
                enemyX[i] = randomSpawnX(enemies[i], spawnArea(enemyKinds[i]));
                enemyY[i] = randomSpawnY(enemies[i], spawnArea(enemyKinds[i]));
                targetX[i] = enemyX[i];
                targetY[i] = enemyY[i];
                enemyHealth[i] = hp;
                int dir;
                // Picks left (1) or right (9) with equal chance.
                switch (Math.abs(Math.abs(random.nextInt()) % 2)) {
                    case 0:
                        dir = 1;
                        break;
                    case 1:
                        dir = 9;
                        break;
                    default:
                        dir = 0;
                        break;
                }
                initialDirs[i] = (byte) dir;
                // -1 marks no jump, block or recoil in progress.
                phaseIndexes[i] = -1;
                waitCounts[i] = -1;
                actionTimers[i] = -1;
                enemies[i].setX(enemyX[i]);
                enemies[i].setY(enemyY[i]);
                // In reduced mode, slots above 5 start inactive and hidden until updateLevelLogic
                // releases them.
                if (reducedEnemies && i > 5) {
                    enemyStates[i] = -1;
                    enemies[i].setVisible(false);
                } else {
                    enemyStates[i] = (byte) state;
                }
            }
            // the host hides (and so pauses) a canvas that is set current again
            if (!isShown()) {
                display.setCurrent(this);
            }
            // The menu is added back for play, and state 2 places the player on the next tick.
            addCommand(menuCommand);
            gameState = 2;
            System.out.println("InitLevel()............." + soundIndex + " " + levelIndex);
            System.gc();
            levelLoading = false;
        }
    }

    public void playLevelMusic() {
        // Plays nothing when the MIDlet has sound off. The level ranges pick the same slots
        // initLevel prefetches.
        if (midlet.soundEnabled) {
            if (levelIndex < 10) {
                playSound(0);
            } else if (levelIndex < 17) {
                playSound(1);
            } else if (levelIndex < 27) {
                playSound(3);
            } else if (levelIndex < 33) {
                playSound(4);
            } else if (levelIndex == 33) {
                playSound(5);
            } else if (levelIndex == 34) {
                playSound(6);
            }
        }
    }

    public void startPlayerTurn() {
        // State 2: resets the player for a new turn, then goes to state 3. On later turns the
        // player keeps its y and restarts 16 px from the left edge (x 16 with fieldX 0); the first
        // turn and level 10 use the fixed start position.
        transforming = false;
        ratBites = 0;
        turnActive = true;
        startDir = 9;
        cysaVio.reset();
        cysaVio.setDirection(startDir);
        stepX = 0;
        stepY = 0;
        if (vanX != -1 && vanY != -1 && levelIndex != 10) {
            vanX = fieldX + 16;
        } else {
            vanX = startX[0];
            vanY = startY[0];
        }
        cysaVio.setX(vanX);
        cysaVio.setY(vanY);
        gameState = 3;
    }

    public void startEnemyPhase() {
        // a paint of the loading screen may have taken the menu away after the loader added it
        addCommand(menuCommand);
        hudDirty = true;
        repaintNeeded = true;
        cysaVio.setVisible(true);
        levelLoading = false;
        System.gc();
        gameState = 4;
    }

    public void updateLevelLogic(long elapsed) {
        try {
            // Runs each tick of states 4, 9 and 10: player update, cloud, enemies and shot, player
            // movement, item respawns, reduced-mode releases, the level-clear check, and then the
            // transform phase.
            debugStep = 0;
            if (!levelLoading) {
                debugStep = 1;
                // In normal play this runs every tick. Once transformPhase is set it runs only on
                // every 15th frame, and with bossDefeated set and no transform phase it stops.
                if (!bossDefeated && !transformPhase || transformPhase && frameCount % 15 == 0) {
                    debugStep = 2;
                    updateCysaVio();
                    debugStep = 3;
                    if (lives < 0) {
                        return;
                    }
                    debugStep = 4;
                    // Precedence groups the right-hand test: on level 33 the cloud moves every
                    // 10th frame throughout, on level 34 only once two or fewer enemies remain.
                    if ((levelIndex == 33 || levelIndex == 34 && enemiesAlive <= 2) && frameCount % 10 == 0
                            && vanState != 15 && transformEnabled) {
                        debugStep = 5;
                        updateCloud();
                        debugStep = 6;
                    }
                    // Enemies, shots and the level clock stop while the player is in the death
                    // fade (14) or the transform blink (15).
                    if (vanState != 15 && vanState != 14) {
                        levelTimes[levelIndex] += elapsed;
                        debugStep = 7;
                        updateEnemies();
                        checkShotHits();
                        debugStep = 8;
                    }
                    // The player's step is applied after the enemies have moved.
                    moveActor(cysaVio, (byte) -1, -1);
                    if (gameState == 4) {
                        debugStep = 9;
                        // Respawn items whose timers have run out
                        for (int i = 0; i < 3; i++) {
                            // A running timer counts up to its delay. Once expired, the item
                            // reappears only if its rule is 2 and it is needed: health below 100
                            // for the health item, or ammo at 0 for any item. It picks one of six
                            // fixed spots. Pickups do not restart the timer, so an expired item
                            // can return as soon as it is needed again.
                            if (spawnTimers[i] >= 0 && spawnTimers[i] < GameData.itemRespawnDelay[i]) {
                                spawnTimers[i]++;
                            } else if (spawnTimers[i] >= GameData.itemRespawnDelay[i] && !itemShown[i]
                                    && GameData.itemRules[difficulty][levelIndex][i] == 2
                                    && (i == 0 && health < 100 || ammo <= 0)) {
                                int itemX;
                                int itemY;
                                switch (Math.abs(random.nextInt() % 6)) {
                                    case 0:
                                        itemX = fieldX + 10;
                                        itemY = GameData.topBoundary[levelIndex];
                                        break;
                                    case 1:
                                        itemX = fieldX + 30;
                                        itemY = GameData.topBoundary[levelIndex];
                                        break;
                                    case 2:
                                        itemX = fieldX + fieldWidth - 30;
                                        itemY = GameData.topBoundary[levelIndex];
                                        break;
                                    case 3:
                                        itemX = fieldX + fieldWidth - 10;
                                        itemY = fieldY + fieldHeight - 25 - 20;
                                        break;
                                    case 4:
                                        itemX = fieldX + 10;
                                        itemY = fieldY + fieldHeight - 25 - 20;
                                        break;
                                    case 5:
                                        itemX = fieldX + fieldWidth - 10;
                                        itemY = fieldY + fieldHeight - 25 - 20;
                                        break;
                                    default:
                                        itemX = fieldX + halfFieldWidth;
                                        itemY = GameData.topBoundary[levelIndex] + 10;
                                        break;
                                }
                                itemSprites[i].setOffset(itemX, itemY);
                                itemSprites[i].setVisible(true);
                                itemShown[i] = true;
                            }
                        }
                        debugStep = 61;
                    }
                    // Reduced mode releases the held-back slots as the field thins: slot 6 in
                    // state 5 at 4 left, slot 7 in state 0 at 3, slot 8 in state 0 at 2.
                    if (reducedEnemies) {
                        switch (enemiesAlive) {
                            case 2:
                                if (enemyStates[8] == -1) {
                                    enemyStates[8] = 0;
                                    enemies[8].setVisible(true);
                                }
                                break;
                            case 3:
                                if (enemyStates[7] == -1) {
                                    enemyStates[7] = 0;
                                    enemies[7].setVisible(true);
                                }
                                break;
                            case 4:
                                if (enemyStates[6] == -1) {
                                    enemyStates[6] = 5;
                                    enemies[6].setVisible(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // All enemies gone: rule-3 items appear stacked 8 px apart near the right
                    // edge, and state 9 shows the exit marker. checkBounds then stops blocking the
                    // right edge, so the player can walk out.
                    if (enemiesAlive <= 0 && !levelCleared && !bossDefeated) {
                        debugStep = 20;
                        for (int i = 0; i < 3; i++) {
                            if (GameData.itemRules[difficulty][levelIndex][i] == 3 && (i != 0 || health < 100)) {
                                itemShown[i] = true;
                                itemSprites[i].setVisible(true);
                                itemSprites[i].setOffset(fieldX + fieldWidth - 25,
                                        GameData.topBoundary[levelIndex] + i * 8);
                            }
                        }
                        levelCleared = true;
                        gameState = 9;
                        nextState = 9;
                    }
                }
                // After Dracula's death: a 15th frame requests the transform, the next pass
                // switches to state 10 and ends the turn, and later passes close the curtain
                // through endPlayerTurn.
                if (transformPhase) {
                    if (!transformRequested && frameCount % 15 == 0) {
                        requestTransform();
                    } else if (transformRequested && turnActive) {
                        nextState = 10;
                        gameState = 10;
                        turnActive = false;
                    } else if (!turnActive) {
                        endPlayerTurn();
                    }
                }
            } else if (keyDown) {
                levelLoading = false;
                keyDown = false;
            }
        } catch (Exception e) {
            lastError = "inplayException";
            debugStep = 999;
        }
    }

    public void advanceLevel() {
        // State 6. The time bonus applies below 120 s: (120 - seconds) × 100 + 1000, so 45 s gives
        // 75 × 100 + 1000 = 8500.
        acceptKeys = false;
        removeCommand(skipTextCommand);
        if (lives >= 0) {
            textPending = true;
            if (120L > levelTimes[levelIndex] / 1000L) {
                timeBonus = (120L - levelTimes[levelIndex] / 1000L) * 100L + 1000L;
            } else {
                timeBonus = 0L;
            }
            // The next level loads through state 1 with its intro. After level 33 the game ends in
            // state 7 with 5000 extra and health / 100 × 100, which is 100 only at full health,
            // since 99 / 100 is 0.
            if (++levelIndex < 34) {
                levelLoading = false;
                gameState = 1;
                nextState = 1;
                prepareLevelIntro();
            } else {
                gameState = 7;
                nextState = 7;
                timeBonus += 5000L;
                timeBonus += health / 100 * 100;
                levelLoading = false;
            }
            score += timeBonus;
        } else {
            levelLoading = false;
            textPending = true;
            gameState = 7;
        }
    }

    public void endLevel() {
        // Stops the loop, then picks the outcome. After a game over, the final card shows and exit
        // is scheduled. After Dracula's defeat, the ending text shows with victory set. Otherwise
        // the game-over text shows with gameOver set.
        running = false;
        hudDirty = false;
        // While loading with no text pending it only returns; the loop has still been stopped.
        if (levelLoading && !textPending) {
            if (lives >= 0 && (levelIndex != 33 || levelTimes[levelIndex] < GameData.wolfLevelTimeLimit)
                    && (levelIndex != 34 || levelTimes[levelIndex] < GameData.finalLevelTimeLimit) && bossDefeated) {
                levelLoading = false;
            }
            return;
        }
        if (gameOver) {
            gameOver = false;
            levelLoading = false;
            textPending = true;
            gameState = 8;
            nextState = 8;
            // Exit fires three seconds later, leaving the final card on screen.
            midlet.scheduleCommand(exitCommand, null, 3000L);
        } else if (bossDefeated) {
            removeCommand(menuCommand);
            addCommand(backCommand);
            gameOver = false;
            victory = true;
            showMessage(endingText);
        } else {
            removeCommand(menuCommand);
            addCommand(backCommand);
            victory = false;
            gameOver = true;
            showMessage(gameOverText);
        }
        endPending = true;
    }

    /** Applies an actor's step and clamps it to the playfield; index -1 means Van Helsing. */
    public void moveActor(Actor actor, byte mode, int index) {
        // The position takes the step before clamping. Mode -1 moves the player; any other mode
        // moves enemy slot index.
        int margin = 5;
        int x;
        int y;
        if (mode == -1) {
            x = vanX += stepX;
            y = vanY += stepY;
        } else {
            x = enemyX[index] += enemyStepX[index];
            y = enemyY[index] += enemyStepY[index];
        }
        actor.setX(x);
        actor.setY(y);
        int bounds = -1;
        // Enemies fleeing (state 19) are not clamped, so they can leave past the right edge.
        if (mode == -1 || mode != -1 && enemyStates[index] != 19) {
            bounds = checkBounds(x, y, actor.getWidth(), mode, (short) margin, (short) 0);
        }
        // A crossed edge snaps the actor back inside. With fieldX 0, width 12 and margin 5, an x
        // below 7 becomes 7.
        if (bounds > 0) {
            if ((bounds & 1) == 1) {
                actor.setX(fieldX + actor.getWidth() - margin);
            } else if ((bounds & 2) == 2) {
                actor.setX(fieldX + fieldWidth - actor.getWidth() + margin);
            }
            if ((bounds & 4) == 4) {
                actor.setY(GameData.topBoundary[levelIndex]);
            } else if ((bounds & 8) == 8) {
                actor.setY(fieldY + fieldHeight - 27);
            }
            // The clamped value is written back so the next step starts inside. For the player,
            // pushBackX follows too, which ends a knock-back at the wall.
            if (mode == -1) {
                if ((bounds & 1) == 1 || (bounds & 2) == 2) {
                    pushBackX = vanX = actor.getX();
                }
                if ((bounds & 4) == 4 || (bounds & 8) == 8) {
                    vanY = actor.getY();
                }
            } else {
                // An enemy's target is set to the clamped value as well, so moveTowards sees that
                // axis as reached.
                if ((bounds & 1) == 1 || (bounds & 2) == 2) {
                    targetX[index] = enemyX[index] = actor.getX();
                }
                if ((bounds & 4) == 4 || (bounds & 8) == 8) {
                    targetY[index] = enemyY[index] = actor.getY();
                }
            }
        }
    }

    public void checkShotHits() {
        // Tests the box between the shot's current and next position against the first slot of
        // each group, widened by 15 px (only 3 px vertically for diagonal shots 3 and 11). The
        // first group inside is hit and no more are checked. A shot moving -25 from x 100 spans 75
        // to 100, widened to 60 to 115.
        if (shot[0] == -1) {
            return;
        }
        int dx = shot[3];
        int dy = shot[4];
        int minX = Math.min(shot[1], shot[1] + dx);
        int minY = Math.min(shot[2], shot[2] + dy);
        int maxX = Math.max(shot[1], shot[1] + dx);
        int maxY = Math.max(shot[2], shot[2] + dy);
        for (int group = 0; group < levelEnemyTable[levelIndex].length / 3; group++) {
            byte slot = levelEnemyTable[levelIndex][group * 3 + 2];
            int ex = enemyX[slot];
            int ey = enemyY[slot] - enemies[slot].getAnchorY();
            if (moveDir != 11 && moveDir != 3) {
                if (ex >= minX - 15 && ex <= maxX + 15 && ey >= minY - 15 && ey <= maxY + 15) {
                    hitEnemy(group, weaponKind);
                    break;
                }
            } else if (ex >= minX - 15 && ex <= maxX + 15 && ey >= minY - 3 && ey <= maxY + 3) {
                hitEnemy(group, weaponKind);
                break;
            }
        }
        // The shot keeps moving while inside the field plus 5 px and is cleared once outside.
        if (shot[1] > fieldX - 5 && shot[1] < fieldX + fieldWidth + 5 && shot[2] > fieldY - 5
                && shot[2] < fieldY + fieldHeight + 5) {
            shot[1] += shot[3];
            shot[2] += shot[4];
        } else {
            shot[0] = -1;
        }
    }

    public void updateCysaVio() {
        // The pistol flash lasts only the tick it was fired in.
        blastSprite.setVisible(false);
        if (turnActive) {
            // States with timers or locked movement are handled first; keys are read afterwards
            // unless the state is 3, 13, 14 or 16.
            switch (vanState) {
                case 2: {
                    int right = 6;
                    int left = 16;
                    if (transformed) {
                        right = 2;
                        left = 7;
                    }
                    setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) right,
                            (byte) left, (byte) 2);
                    vanState = 3;
                    break;
                }
                // The short pose holds until stateTimer passes 3, which is five ticks, then
                // returns to idle.
                case 3:
                    if (stateTimer > 3) {
                        stateTimer = 0;
                        vanState = 0;
                        break;
                    }
                    stateTimer++;
                    break;
                // Bow aim states 9 and 11 hold the player still with the aiming animation.
                case 9:
                    stepX = 0;
                    stepY = 0;
                    cysaVio.setAnimMode((byte) 2);
                    break;
                case 10:
                    stepX = 0;
                    stepY = 0;
                    setPoseForDirection(cysaVio, (byte) 1, (byte) 2, weaponKind, (byte) 5, (byte) 23, (byte) 2);
                    break;
                case 11:
                    stepX = 0;
                    stepY = 0;
                    cysaVio.setAnimMode((byte) 2);
                    break;
                // Knock-back: moves toward pushBackX at 10 px per tick. On arrival it sets a pose
                // and enters recovery state 16. It returns early, so keys are ignored meanwhile.
                case 13: {
                    int right = 10;
                    int left = 19;
                    int endRight = 7;
                    int endLeft = 20;
                    if (transformed) {
                        right = 3;
                        left = 8;
                        endRight = 4;
                        endLeft = 9;
                    }
                    if (moveTowards(cysaVio, (byte) -1, vanX, vanY, pushBackX, vanY, (short) 10, (short) 0, 0, 0,
                            (byte) right, (byte) left, -1)) {
                        setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) endRight,
                                (byte) endLeft, (byte) 2);
                        vanState = 16;
                    }
                    cysaVio.setAnimating(false);
                    return;
                }
                // Death fade for 17 ticks. Health refills only if lives remain, then the player is
                // idle again. It returns early, so nothing else runs meanwhile.
                case 14:
                    if (fadeTimer > 16) {
                        if (lives >= 0) {
                            health = 100;
                        }
                        vanState = 0;
                        fadeTimer = 0;
                    } else {
                        int right = 28;
                        int left = 29;
                        if (transformed) {
                            right = 14;
                            left = 15;
                        }
                        setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) right,
                                (byte) left, (byte) 2);
                        fadeTimer++;
                        cysaVio.setAnimating(true);
                    }
                    return;
                // Transform blink: the player stands still for 36 ticks with the label shown on 3
                // of every 4 ticks, then the sprite sheets are swapped.
                case 15:
                    stepX = 0;
                    stepY = 0;
                    if (blinkTimer > 36) {
                        blinkTimer = 1;
                        setCysaVioSprite(transformed);
                        vanState = 0;
                    } else if (blinkTimer++ % 4 == 0) {
                        cysaVio.setAnimating(false);
                        transforming = false;
                    } else {
                        transforming = true;
                    }
                    return;
                case 16:
                    // lives is compared before it is decremented, so the last life is spent when
                    // lives goes from 0 to -1. That still enters the death fade, but without the
                    // health refill.
                    if (health < 0 && lives-- >= 0) {
                        vanState = 14;
                        return;
                    }
                    if (waitTimer > 10) {
                        waitTimer = 0;
                        vanState = 0;
                        break;
                    }
                    waitTimer++;
                    break;
                default:
                    break;
            }
            // Walking sets a 5 px step in one axis. If an enemy within reach in that direction
            // blocks the path (Hyde or the wolf), the player only turns, stays put and the key is
            // consumed.
            if (keyDown && vanState != 14 && vanState != 3 && vanState != 13 && vanState != 16) {
                switch (gameAction) {
                    case UP:
                    case KEY_NUM2: {
                        int right = 1;
                        int left = 12;
                        if (transformed) {
                            right = 0;
                            left = 5;
                        }
                        stepX = 0;
                        int target = findEnemyInReach((byte) 2);
                        if (target != -1 && blocksPath(levelEnemyTable[levelIndex][target * 3])) {
                            stepY = 0;
                            stepX = 0;
                            setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(),
                                    (byte) right, (byte) left, (byte) 1);
                            vanState = 0;
                            keyDown = false;
                            return;
                        }
                        stepY = -5;
                        setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) right,
                                (byte) left, (byte) 2);
                        vanState = 1;
                        break;
                    }
                    case LEFT:
                    case KEY_NUM4: {
                        int pose = 12;
                        if (transformed) {
                            pose = 5;
                        }
                        int target = findEnemyInReach((byte) 1);
                        if (target != -1 && blocksPath(levelEnemyTable[levelIndex][target * 3])) {
                            stepX = 0;
                            stepY = 0;
                            cysaVio.setDirection((byte) 1);
                            setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) pose,
                                    (byte) pose, (byte) 1);
                            vanState = 0;
                            keyDown = false;
                            return;
                        }
                        stepX = -5;
                        stepY = 0;
                        cysaVio.setDirection((byte) 1);
                        setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) pose,
                                (byte) pose, (byte) 2);
                        vanState = 1;
                        break;
                    }
                    case RIGHT:
                    case KEY_NUM6: {
                        int pose = 1;
                        if (transformed) {
                            pose = 0;
                        }
                        int target = findEnemyInReach((byte) 9);
                        if (target != -1 && blocksPath(levelEnemyTable[levelIndex][target * 3])) {
                            stepX = 0;
                            stepY = 0;
                            cysaVio.setDirection((byte) 9);
                            setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) pose,
                                    (byte) pose, (byte) 1);
                            vanState = 0;
                            keyDown = false;
                            return;
                        }
                        stepX = 5;
                        stepY = 0;
                        cysaVio.setDirection((byte) 9);
                        setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) pose,
                                (byte) pose, (byte) 2);
                        vanState = 1;
                        break;
                    }
                    case DOWN:
                    case KEY_NUM8: {
                        int right = 1;
                        int left = 12;
                        if (transformed) {
                            right = 0;
                            left = 5;
                        }
                        stepX = 0;
                        int target = findEnemyInReach((byte) 6);
                        if (target != -1 && blocksPath(levelEnemyTable[levelIndex][target * 3])) {
                            stepY = 0;
                            stepX = 0;
                            setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(),
                                    (byte) right, (byte) left, (byte) 1);
                            vanState = 0;
                            keyDown = false;
                            return;
                        }
                        stepY = 5;
                        setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) right,
                                (byte) left, (byte) 2);
                        vanState = 1;
                        break;
                    }
                    // Diagonal facings 3 and 11 fall back to left and right. With the bow, ammo
                    // and no enemy in reach, the first press aims up-left (3, state 9) when facing
                    // left and up-right (11, state 11) otherwise. Holding fire keeps that diagonal
                    // until release. Otherwise the player attacks or fires straight in its facing
                    // direction.
                    case FIRE:
                    case KEY_NUM5: {
                        byte dir = cysaVio.getDirection();
                        if (dir == 3) {
                            dir = 1;
                        }
                        if (dir == 11) {
                            dir = 9;
                        }
                        if (ammo > 0 && findEnemyInReach(dir) == -1 && weaponKind == 2) {
                            if (pendingDir == 0) {
                                pendingDir = cysaVio.getDirection();
                                switch (pendingDir) {
                                    case 1:
                                        vanState = 9;
                                        pendingDir = 3;
                                        break;
                                    default:
                                        vanState = 11;
                                        pendingDir = 11;
                                        break;
                                }
                            }
                            fireShot(pendingDir);
                            keyDown = false;
                            break;
                        }
                        vanState = 0;
                        cysaVio.setDirection(dir);
                        fireShot(cysaVio.getDirection());
                        keyDown = false;
                        break;
                    }
                    // Quick turn and fire: key 1 turns left and key 3 turns right. With the bow
                    // they fire the upward diagonal; otherwise they fire straight.
                    case KEY_NUM1:
                        if (pendingAction != 0 && pendingAction != 2) {
                            cysaVio.setDirection((byte) 1);
                            if (!transformed && weaponKind == 2 && ammo > 0) {
                                vanState = 9;
                                fireShot((byte) 3);
                            } else {
                                fireShot((byte) 1);
                            }
                        }
                        keyDown = false;
                        break;
                    case KEY_NUM3:
                        if (pendingAction != 0 && pendingAction != 2 && pendingAction != 4) {
                            cysaVio.setDirection((byte) 9);
                            if (!transformed && weaponKind == 2 && ammo > 0) {
                                vanState = 11;
                                fireShot((byte) 11);
                            } else {
                                fireShot((byte) 9);
                            }
                        }
                        keyDown = false;
                        break;
                    // Keys 7 and 9 turn and fire straight, with no pendingAction check.
                    case KEY_NUM7:
                        cysaVio.setDirection((byte) 1);
                        fireShot((byte) 1);
                        keyDown = false;
                        break;
                    case KEY_NUM9:
                        cysaVio.setDirection((byte) 9);
                        fireShot((byte) 9);
                        keyDown = false;
                        break;
                    default:
                        break;
                }
                // Walking past the field width is possible only after the clear, because
                // checkBounds blocks the right edge until state 9. It ends the level through state
                // 5.
                if (vanX > fieldWidth) {
                    gameState = 5;
                    nextState = 5;
                }
            } else if (vanState != 3 && vanState != 16 && (vanState == 1 || cysaVio.getAnimMode() != 2)) {
                if (health < 0 && lives-- >= 0) {
                    vanState = 14;
                } else if (lives < 0) {
                    turnActive = false;
                } else {
                    int right = 0;
                    int left = 11;
                    if (transformed) {
                        right = 10;
                        left = 12;
                    }
                    setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) right,
                            (byte) left, (byte) 2);
                    vanState = 0;
                    stepX = 0;
                    stepY = 0;
                }
            }
            // Items are collected by touch every tick of the turn.
            for (int i = 0; i < 3; i++) {
                if (itemShown[i] && touchesItem((byte) i)) {
                    pickUpItem((byte) i);
                }
            }
            if (vanState == 0 && (pendingAction == 0 || pendingAction == 2)) {
                vanState = 10;
            }
            // The walk animation runs only while walking.
            cysaVio.setAnimating(vanState == 1);
        } else {
            endPlayerTurn();
        }
    }

    /** Closes the curtain over the playfield, then ends the level. */
    public void endPlayerTurn() {
        // Each tick stops and deallocates the music and widens the curtain bands by 2 px. It
        // finishes when curtainY reaches half the field height: with a 208 px field, 52 ticks
        // bring it to 104. Then the end state follows.
        stopMusic(1);
        if (curtainY <= halfFieldHeight) {
            keyDown = false;
            frameCount = 0;
            curtainY = fieldHeight;
            repaintNeeded = true;
            levelLoading = false;
            keyDown = false;
            gameState = 7;
            nextState = 7;
        } else {
            curtainOffset += 2;
            curtainY = fieldHeight - curtainOffset;
        }
    }

    public void updateEnemies() {
        // Runs the kind's update for each group, then applies the steps of its active slots. Mode
        // 2 (ground) clamps to the playfield, while mode 1 (flying) is not clamped, since
        // checkBounds checks only -1 and 2. Kind 6 leaves mode as it was; every wolf group is
        // first in its row, so it keeps the initial 2.
        int mode = 2;
        for (int group = 0; group < levelEnemyTable[levelIndex].length / 3; group++) {
            switch (levelEnemyTable[levelIndex][group * 3]) {
                case 0:
                    mode = 2;
                    updateHydeWolf(group, (byte) 0);
                    break;
                case 1:
                    mode = 2;
                    updateRats(group, (byte) 1);
                    break;
                case 2:
                case 3:
                case 4:
                    mode = 1;
                    updateBrideDracula(group, (byte) 2);
                    break;
                case 5:
                    mode = 1;
                    updatePigmyBat(group, (byte) 5);
                    break;
                case 6:
                    updateHydeWolf(group, (byte) 6);
                    break;
                case 7:
                    mode = 1;
                    updateBrideDracula(group, (byte) 7);
                    break;
                case 8:
                    mode = 1;
                    updatePigmyBat(group, (byte) 8);
                    break;
                default:
                    break;
            }
            int base = group * 3;
            byte first = levelEnemyTable[levelIndex][base + 2];
            int end = first + levelEnemyTable[levelIndex][base + 1];
            for (int i = first; i < end; i++) {
                if (enemyStates[i] != -1) {
                    moveActor(enemies[i], (byte) mode, i);
                }
            }
        }
    }

    public void updateHydeWolf(int group, byte kind) {
        // Hyde and wolf state machine for each slot in the group; an inactive slot ends the
        // group's update.
        int base = group * 3;
        byte first = levelEnemyTable[levelIndex][base + 2];
        int end = first + levelEnemyTable[levelIndex][base + 1];
        for (int i = first; i < end; i++) {
            if (enemyStates[i] == -1) {
                return;
            }
            if (alive[i]) {
                switch (enemyStates[i]) {
                    // Idle: face the player.
                    case 0: {
                        int left = 8;
                        if (kind == 6) {
                            left = 5;
                        }
                        faceCysaVio(i, (byte) 0, (byte) left);
                        break;
                    }
                    // Hit recoil. The first tick knocks the enemy 10 px away from the player.
                    // After more than 4 ticks, once the hit animation ends, it roams again, or if
                    // health is gone it plays the death pose and is marked dead.
                    case 3:
                        if (actionTimers[i] == 0) {
                            if (enemyX[i] > vanX) {
                                enemyX[i] += 10;
                            } else {
                                enemyX[i] -= 10;
                            }
                        }
                        if (actionTimers[i] > 4 && enemies[i].getAnimMode() != 2) {
                            actionTimers[i] = 0;
                            enemyStates[i] = 6;
                            if (enemyHealth[i] <= 0) {
                                int right = 5;
                                int left = 13;
                                if (kind == 6) {
                                    right = 4;
                                    left = 9;
                                }
                                setPoseForDirection(enemies[i], (byte) 9, (byte) 1, enemies[i].getDirection(),
                                        (byte) right, (byte) left, (byte) 2);
                                alive[i] = false;
                            }
                            break;
                        }
                        actionTimers[i]++;
                        break;
                    // Hyde's block: after 6 waiting ticks it jumps back with odds by level. Rolls
                    // 0 to 99 against <= chance, so chance 30 gives 31%; otherwise it roams.
                    case 4:
                        if (kind == 0) {
                            if (waitCounts[i] > 5) {
                                int chance;
                                if (levelIndex == 9) {
                                    chance = 90;
                                } else if (levelIndex == 34) {
                                    chance = 50;
                                } else {
                                    chance = 30;
                                }
                                if (Math.abs(random.nextInt()) % 100 <= chance) {
                                    enemyStates[i] = 7;
                                } else {
                                    enemyStates[i] = 6;
                                }
                                waitCounts[i] = -1;
                                break;
                            }
                            waitCounts[i]++;
                        }
                        break;
                    // After an attack animation the enemy roams on rolls 0 to 2 of 0 to 4 (0 to 3
                    // for the wolf), so 3/5 or 4/5 of the time; otherwise it closes in again.
                    case 5:
                        if (enemies[i].getAnimMode() != 2) {
                            int chance = 2;
                            if (kind == 6) {
                                chance = 3;
                            }
                            if (Math.abs(random.nextInt()) % 5 <= chance) {
                                enemyStates[i] = 6;
                                break;
                            }
                            enemyStates[i] = 18;
                        }
                        break;
                    // Roams to a random ground point, 2 px per tick for Hyde and 7 for the wolf.
                    // On arrival the wolf closes in; Hyde jumps if within 10 px on both axes,
                    // otherwise it closes in.
                    case 6: {
                        int minX = fieldX + enemies[i].getWidth();
                        int minY = GameData.topBoundary[levelIndex];
                        int maxX = fieldX + fieldWidth - enemies[i].getWidth();
                        int maxY = fieldY + fieldHeight - 27;
                        int right = 1;
                        int left = 9;
                        int speed = 2;
                        if (kind == 6) {
                            right = 0;
                            left = 5;
                            speed = 7;
                        }
                        if (moveToRandomTarget(enemies[i], (byte) 2, enemyX[i], enemyY[i], targetX[i], targetY[i],
                                minX, minY, maxX, maxY, (short) speed, 0, 0, (byte) right, (byte) left, i)) {
                            if (kind == 6) {
                                enemyStates[i] = 18;
                                break;
                            }
                            if (kind == 0) {
                                if (Math.abs(enemyX[i] - vanX) < 10 && Math.abs(enemyY[i] - vanY) < 10) {
                                    enemyStates[i] = 7;
                                    break;
                                }
                                enemyStates[i] = 18;
                            }
                        }
                        break;
                    }
                    // From phase 0 the jump rises 5 px twice, falls 5 px twice, pauses one tick
                    // and lands. Landing within 24 px (distance squared under 576) deals 10 damage
                    // and knocks the player back.
                    case 7:
                        // Hyde's jump attack
                        if (kind == 0) {
                            if (phaseIndexes[i] <= 0) {
                                setPoseForDirection(enemies[i], (byte) 9, (byte) 1, enemies[i].getDirection(),
                                        (byte) 6, (byte) 14, (byte) 2);
                            }
                            if (phaseIndexes[i] < 2) {
                                enemyY[i] -= 5;
                                phaseIndexes[i]++;
                                break;
                            }
                            if (phaseIndexes[i] < 4) {
                                enemyY[i] += 5;
                                phaseIndexes[i]++;
                                break;
                            }
                            if (phaseIndexes[i] > 4) {
                                phaseIndexes[i] = 0;
                                enemyStates[i] = 18;
                                setFrameForDirection(enemies[i], (byte) 9, (byte) 1, enemies[i].getDirection(),
                                        (byte) 19, (byte) 16, (byte) 1);
                                int dx = enemyX[i] - vanX;
                                int dy = enemyY[i] - vanY;
                                if (dx * dx + dy * dy < 576) {
                                    damageCysaVio(i, (byte) 10, (byte) 13, true, true, true);
                                }
                                break;
                            }
                            phaseIndexes[i]++;
                            break;
                        }
                        enemyStates[i] = 18;
                        break;
                    // Closes in beside the player at 1 px per tick (6 for the wolf). It strikes
                    // only once arrived, with the player not recovering (3 or 16) and its own
                    // animation finished, then waits in state 5.
                    case 18: {
                        int speed = 1;
                        int right = 1;
                        int left = 9;
                        if (kind == 6) {
                            speed = 6;
                            right = 0;
                            left = 5;
                        }
                        if (approachCysaVio(enemies[i], (byte) 0, enemyX[i], enemyY[i], (short) speed,
                                (byte) right, (byte) left, i) && vanState != 3 && vanState != 16
                                && enemies[i].getAnimMode() != 2) {
                            attackCysaVio(i, kind, (byte) (right + 1), (byte) (left + 1), false);
                            enemyStates[i] = 5;
                        }
                        break;
                    }
                    case 19: {
                        // Run off the right edge
                        int right = 1;
                        int left = 9;
                        if (kind == 6) {
                            right = 0;
                            left = 5;
                        }
                        // Once past the right edge by 50 px the enemy is removed and counted gone.
                        // Its remaining health goes to defaultHealth for the next Hyde or wolf.
                        if (moveTowards(enemies[i], (byte) 2, enemyX[i], enemyY[i], fieldX + fieldWidth + 50,
                                enemyY[i], (short) 7, (short) 0, 7, 0, (byte) right, (byte) left, i)) {
                            defaultHealth = enemyHealth[i];
                            enemyStates[i] = -1;
                            enemiesAlive--;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Scripted escapes: Hyde flees on level 4 at any health, on level 2 below 75 and
                // on level 6 below 50; the wolf on level 19 below 75. None start during a hit
                // recoil.
                if (kind == 0 && (levelIndex == 4 || levelIndex == 2 && enemyHealth[i] < 75
                        || levelIndex == 6 && enemyHealth[i] < 50) && enemyStates[i] != 19 && enemyStates[i] != 3
                        && enemyStates[i] != -1) {
                    enemyStates[i] = 19;
                } else if (kind == 6 && levelIndex == 19 && enemyHealth[i] < 75 && enemyStates[i] != 19
                        && enemyStates[i] != 3 && enemyStates[i] != -1) {
                    enemyStates[i] = 19;
                }
                enemies[i].setAnimating(false);
            }
            // A dead enemy is counted once its death animation ends; state 14 keeps it from being
            // counted twice.
            if (!alive[i] && gameState == 4 && enemyStates[i] != 14) {
                enemies[i].setAnimating(false);
                if (enemies[i].getAnimMode() != 2) {
                    enemiesAlive--;
                    enemyStates[i] = 14;
                    if (kind == 0 && levelIndex == 9) {
                        defaultHealth = 100;
                    }
                }
            } else if (reducedEnemies && enemyStates[i] == 14) {
                enemyStates[i] = -1;
                enemies[i].setVisible(false);
            }
        }
    }

    /** The first rat of a pack leads, the others follow it with fixed offsets. */
    public void updateRats(int group, byte kind) {
        // The first slot is the pack leader; if it is dead the pack is hidden and not updated.
        byte first = levelEnemyTable[levelIndex][group * 3 + 2];
        int end = first + levelEnemyTable[levelIndex][group * 3 + 1];
        for (int i = first; i < end; i++) {
            if (i == first) {
                if (!alive[i]) {
                    enemies[i].setVisible(false);
                    return;
                }
                int right = 0;
                int left = 3;
                // Speed roll 0 to 3 with 0 raised to 1, so speeds 1, 1, 2 and 3 are equally
                // likely.
                byte roll = (byte) (Math.abs(random.nextInt()) % 4);
                short speed = roll == 0 ? (short) 1 : (short) roll;
                int ratWidth = enemies[i].getWidth();
                int vanWidth = cysaVio.getCollisionWidth();
                switch (enemyStates[i]) {
                    case 0:
                        if (kind == 1) {
                            faceCysaVio(i, (byte) 0, (byte) 2);
                        }
                        break;
                    // The leader picks a random side of the player each tick and heads 2 px above
                    // the player's row, at a distance that leaves it within reach. It bites when
                    // in reach. It starts in state 5, so it chases from spawn.
                    case 3:
                    case 4:
                    case 5:
                        switch ((byte) (Math.abs(random.nextInt()) % 2)) {
                            case 0:
                                targetX[i] = vanX + (vanWidth + ratWidth)
                                        - (GameData.reachMargin + GameData.enemyReach[kind][0] + 5);
                                break;
                            case 1:
                                targetX[i] = vanX - (vanWidth + ratWidth)
                                        + (GameData.reachMargin + GameData.enemyReach[kind][0] + 5);
                                break;
                            default:
                                break;
                        }
                        targetY[i] = vanY - 2;
                        moveTowards(enemies[i], (byte) 2, enemyX[i], enemyY[i], targetX[i], targetY[i], speed,
                                (short) 0, 1, 1, (byte) right, (byte) left, i);
                        if (kind == 1) {
                            faceCysaVio(i, (byte) 0, (byte) 2);
                        }
                        if (isInReach(i, cysaVio.getWidth(), enemies[i].getWidth(), GameData.reachMargin,
                                GameData.enemyReach[kind][0])) {
                            attackCysaVio(i, kind, (byte) right, (byte) left, false);
                        }
                        break;
                    default:
                        break;
                }
            } else if (alive[i]) {
                int jitterX = random.nextInt() % 3;
                int jitterY = random.nextInt() % 3;
                enemyX[i] = enemyX[first] + jitterX;
                enemyY[i] = enemyY[first] + jitterY;
                enemies[i].setPose(enemies[first].getPose(), false);
                enemies[i].setDirection(initialDirs[first]);
                enemies[i].setAnimMode((byte) 2);
                int offsetX = 0;
                int offsetY = 0;
                switch (i - first) {
                    case 1:
                        offsetX = 3;
                        offsetY = -3;
                        break;
                    case 2:
                        offsetX = 5;
                        offsetY = 5;
                        break;
                    case 3:
                        offsetX = -5;
                        offsetY = 5;
                        break;
                    case 4:
                        offsetX = -3;
                        offsetY = -3;
                        break;
                    default:
                        break;
                }
                enemyX[i] += offsetX;
                enemyY[i] += offsetY;
            } else {
                enemies[i].setVisible(false);
            }
            enemies[i].setAnimating(false);
        }
    }

    public void updatePigmyBat(int group, byte kind) {
        // Pigmy and bat state machine. An inactive slot counts idle ticks and respawns in the
        // approach state once the count passes 50; it ends the group's update either way.
        byte first = levelEnemyTable[levelIndex][group * 3 + 2];
        int end = first + levelEnemyTable[levelIndex][group * 3 + 1];
        for (int i = first; i < end; i++) {
            if (enemyStates[i] == -1) {
                // Respawn after a delay
                if (idleTimers[i] > 50) {
                    enemies[i].setVisible(true);
                    alive[i] = true;
                    enemyStates[i] = 18;
                    idleTimers[i] = 0;
                    enemyHealth[i] = levelEnemyTable[levelIndex][kind];
                } else {
                    idleTimers[i]++;
                }
                return;
            }
            if (alive[i]) {
                int speed = 3;
                int right = 0;
                int left = 4;
                switch (enemyStates[i]) {
                    // Idle: face the player; bats have one pose for both sides.
                    case 0:
                        if (kind == 8) {
                            left = right;
                        }
                        faceCysaVio(i, (byte) right, (byte) left);
                        break;
                    // Hit: with health gone the enemy is marked dead (pigmies take their death
                    // pose); otherwise it roams.
                    case 3:
                        if (enemyHealth[i] <= 0) {
                            alive[i] = false;
                            if (kind == 5) {
                                enemies[i].setPose((byte) 3, false);
                                enemies[i].setAnimMode((byte) 2);
                            }
                            break;
                        }
                        enemyStates[i] = 6;
                        break;
                    // After an attack, pigmies wait for their animation to end; bats move on at
                    // once.
                    case 5:
                        if (kind != 8 && enemies[i].getAnimMode() == 2) {
                            break;
                        }
                        enemyStates[i] = 6;
                        break;
                    // Roams within a band as tall as the sprite near the top of the field, 3 px
                    // per tick for pigmies and 5 for bats.
                    case 6: {
                        if (kind == 8) {
                            speed = 5;
                            left = right;
                        }
                        int minX = fieldY + enemies[i].getWidth();
                        int minY = fieldY + enemies[i].getHeight();
                        int maxX = fieldX + fieldWidth - enemies[i].getWidth();
                        int maxY = minY + enemies[i].getHeight();
                        if (moveToRandomTarget(enemies[i], (byte) 1, enemyX[i], enemyY[i], targetX[i], targetY[i],
                                minX, minY, maxX, maxY, (short) speed, 0, 0, (byte) right, (byte) left, i)) {
                            enemyStates[i] = 18;
                        }
                        break;
                    }
                    // On reaching the player it attacks, unless the player is recovering, in which
                    // case it roams away instead.
                    case 18:
                        if (kind == 8) {
                            speed = 5;
                            left = right;
                        }
                        if (approachCysaVio(enemies[i], kind, enemyX[i], enemyY[i], (short) speed, (byte) right,
                                (byte) left, i)) {
                            if (vanState != 3 && vanState != 16) {
                                if (kind == 8) {
                                    attackCysaVio(i, kind, (byte) right, (byte) left, false);
                                } else {
                                    attackCysaVio(i, kind, (byte) (right + 1), (byte) (left + 1), false);
                                }
                                enemyStates[i] = 5;
                                break;
                            }
                            enemyStates[i] = 6;
                        }
                        break;
                    default:
                        break;
                }
                // Bats keep animating; pigmies animate only through explicit poses.
                enemies[i].setAnimating(kind == 8);
            } else if (enemyStates[i] != 14) {
                enemies[i].setVisible(false);
                enemyStates[i] = 14;
                enemiesAlive--;
            }
        }
    }

    public void updateBrideDracula(int group, byte kind) {
        // Bride and Dracula state machine; brides of kinds 2, 3 and 4 arrive here as kind 2.
        byte first = levelEnemyTable[levelIndex][group * 3 + 2];
        int end = first + levelEnemyTable[levelIndex][group * 3 + 1];
        for (int i = first; i < end; i++) {
            if (enemyStates[i] == -1) {
                return;
            }
            if (alive[i]) {
                int flySpeed = 15;
                switch (enemyStates[i]) {
                    // Roams near the top at 3 px per tick. On each arrival it faces the player and
                    // rolls 0 to 99. Dracula swoops on 0-30 (31%), dives on 31-49 (19%), else
                    // keeps roaming. Brides swoop on 0-15 (16%), dive on 16-60 (45%), else keep
                    // roaming. In wolf form no swoop is chosen, so those rolls turn into dives.
                    case 0: {
                        int right = 0;
                        int left = 6;
                        if (kind == 2) {
                            left = 5;
                        }
                        int minX = fieldY + enemies[i].getWidth();
                        int minY = fieldY + enemies[i].getHeight();
                        int maxX = fieldX + fieldWidth - enemies[i].getWidth();
                        int maxY = minY + enemies[i].getHeight();
                        if (moveToRandomTarget(enemies[i], (byte) 1, enemyX[i], enemyY[i], targetX[i], targetY[i],
                                minX, minY, maxX, maxY, (short) 3, 0, 0, (byte) right, (byte) left, i)) {
                            int roll = Math.abs(random.nextInt()) % 100;
                            faceCysaVio(i, (byte) right, (byte) left);
                            if (kind == 7) {
                                if (roll <= 30 && !transformed) {
                                    enemyStates[i] = 17;
                                    break;
                                }
                                if (roll < 50) {
                                    targetX[i] = enemyX[i];
                                    targetY[i] = vanY;
                                    enemyStates[i] = 8;
                                }
                                break;
                            }
                            if (kind == 2) {
                                if (roll <= 15 && !transformed) {
                                    enemyStates[i] = 17;
                                    break;
                                }
                                if (roll <= 60) {
                                    targetX[i] = enemyX[i];
                                    targetY[i] = vanY;
                                    enemyStates[i] = 8;
                                }
                            }
                        }
                        break;
                    }
                    // Hit: on the first tick the frame changes and a bride is knocked 10 px back.
                    // After more than 4 ticks it picks an off-screen x 300 px beyond one edge, by
                    // facing and by whether it is level with the player within 5 px. With health
                    // gone it falls to the ground (13); otherwise it flies off (6).
                    case 3:
                        if (actionTimers[i] == 0) {
                            setFrameForDirection(enemies[i], (byte) 9, (byte) 1, enemies[i].getDirection(), (byte) 4,
                                    (byte) 6, (byte) 1);
                            if (kind == 2) {
                                if (enemyX[i] > vanX) {
                                    enemyX[i] += 10;
                                } else {
                                    enemyX[i] -= 10;
                                }
                            }
                        }
                        if (actionTimers[i] > 4) {
                            int right = 3;
                            int left = 9;
                            if (kind == 2) {
                                right = 2;
                                left = 7;
                            }
                            setPoseForDirection(enemies[i], (byte) 9, (byte) 1, enemies[i].getDirection(),
                                    (byte) right, (byte) left, (byte) 2);
                            if (enemies[i].getDirection() == 9) {
                                if (Math.abs(enemyY[i] - vanY) < 5) {
                                    targetX[i] = -300;
                                } else {
                                    targetX[i] = fieldWidth + 300;
                                }
                            }
                            if (enemies[i].getDirection() == 1) {
                                if (Math.abs(enemyY[i] - vanY) < 5) {
                                    targetX[i] = fieldWidth + 300;
                                } else {
                                    targetX[i] = -300;
                                }
                            }
                            if (enemyHealth[i] <= 0) {
                                targetX[i] = enemyX[i];
                                targetY[i] = fieldY + fieldHeight - 27 - 10;
                                enemyStates[i] = 13;
                            } else {
                                targetY[i] = enemyY[i];
                                enemyStates[i] = 6;
                            }
                            actionTimers[i] = 0;
                            break;
                        }
                        actionTimers[i]++;
                        break;
                    // Dracula's block: after 6 ticks he dives at the player's row.
                    case 4:
                        if (kind == 7) {
                            if (waitCounts[i] > 5) {
                                targetX[i] = enemyX[i];
                                targetY[i] = vanY;
                                enemyStates[i] = 8;
                                waitCounts[i] = -1;
                                break;
                            }
                            waitCounts[i]++;
                        }
                        break;
                    // Moves beside the player at 10 px per tick, using the player's stepX as
                    // slack. It strikes if the rows are within 5 px, or within 14 px unless
                    // pendingAction is 3 with vanState 12, and not during recovery. Then it flies
                    // on with a 15 px step in its facing.
                    case 5: {
                        int right = 0;
                        int left = 6;
                        if (kind == 2) {
                            left = 5;
                        }
                        boolean inRange = false;
                        int approachX = 0;
                        int reach = cysaVio.getWidth() + enemies[i].getWidth();
                        if (vanX + reach < enemyX[i]) {
                            approachX = vanX + reach;
                        } else if (vanX - reach > enemyX[i]) {
                            approachX = vanX - reach;
                        } else {
                            inRange = true;
                        }
                        if (!inRange && !moveTowards(enemies[i], (byte) 1, enemyX[i], enemyY[i], approachX,
                                targetY[i], (short) 10, stepX, 0, 0, (byte) right, (byte) left, i)) {
                            break;
                        }
                        if (Math.abs(vanY - enemyY[i]) < 5 && vanState != 16) {
                            attackCysaVio(i, kind, (byte) (right + 1), (byte) (left + 1), true);
                        } else if ((pendingAction != 3 || vanState != 12) && Math.abs(vanY - enemyY[i]) < 14
                                && vanState != 16) {
                            attackCysaVio(i, kind, (byte) (right + 1), (byte) (left + 1), true);
                        }
                        if (enemies[i].getDirection() == 9) {
                            enemyStepX[i] = 15;
                        } else if (enemies[i].getDirection() == 1) {
                            enemyStepX[i] = -15;
                        }
                        targetY[i] = enemyY[i];
                        enemyStates[i] = 6;
                        break;
                    }
                    case 6: {
                        byte pose = enemies[i].getPose();
                        int poseA = 1;
                        int poseB = 3;
                        int poseC = 7;
                        int poseD = 9;
                        int right = 0;
                        int left = 6;
                        if (kind == 2) {
                            poseB = 2;
                            poseC = 6;
                            poseD = 7;
                            left = 5;
                        }
                        // Waits while one of four poses is animating. Otherwise it flies to the
                        // target at 15 px per tick, and on arrival returns to state 0. If it is
                        // off screen by its width, it re-enters at row 31 at x 0 (rolls 0-50, 51%)
                        // or x 90.
                        if ((pose != poseA && pose != poseB && pose != poseC && pose != poseD
                                || enemies[i].getAnimMode() != 2)
                                && moveTowards(enemies[i], (byte) 1, enemyX[i], enemyY[i], targetX[i], targetY[i],
                                        (short) flySpeed, (short) 0, 0, 0, (byte) right, (byte) left, i)) {
                            // Flew off screen: re-enter at the top left or middle
                            if (enemyX[i] <= fieldX - enemies[i].getWidth()
                                    || enemyX[i] >= fieldX + fieldWidth + enemies[i].getWidth()) {
                                if (Math.abs(random.nextInt()) % 100 <= 50) {
                                    enemyX[i] = 0;
                                    targetX[i] = 0;
                                } else {
                                    enemyX[i] = 90;
                                    targetX[i] = 90;
                                }
                                enemyY[i] = 31;
                                targetY[i] = 31;
                            }
                            enemyStates[i] = 0;
                        }
                        break;
                    }
                    // Dive to the stored target, 10 px per tick (7 for brides). On arrival a bride
                    // sets a frame, Dracula aims 300 px beyond the edge he faces, and both go to
                    // state 5.
                    case 8: {
                        int speed = 10;
                        int right = 0;
                        int left = 6;
                        if (kind == 2) {
                            speed = 7;
                            right = 3;
                            left = 8;
                        }
                        if (moveTowards(enemies[i], (byte) 1, enemyX[i], enemyY[i], targetX[i], targetY[i],
                                (short) speed, (short) 0, 0, 0, (byte) right, (byte) left, i)) {
                            if (kind == 2) {
                                setFrameForDirection(enemies[i], (byte) 9, (byte) 1, enemies[i].getDirection(),
                                        (byte) 8, (byte) 11, (byte) 1);
                            } else if (enemies[i].getDirection() == 9) {
                                targetX[i] = fieldWidth + 300;
                            } else if (enemies[i].getDirection() == 1) {
                                targetX[i] = -300;
                            }
                            enemyStates[i] = 5;
                        }
                        break;
                    }
                    // A dead bride falls to just above the bottom; on landing she is marked dead
                    // with her death pose.
                    case 13: {
                        int right = 5;
                        int left = 5;
                        if (kind == 2) {
                            right = 3;
                            left = 8;
                        }
                        if (moveTowards(enemies[i], (byte) 1, enemyX[i], enemyY[i], targetX[i], targetY[i],
                                (short) 10, (short) 0, 0, 0, (byte) right, (byte) left, i)) {
                            alive[i] = false;
                            enemies[i].setPose((byte) 4, false);
                            enemies[i].setAnimMode((byte) 2);
                        }
                        break;
                    }
                    // Swoop at the player, 15 px per tick (10 for brides). On arrival it picks a
                    // new target at a random x on row 31 and strikes unless the player is in
                    // states 3, 13 or 16, then flies on.
                    case 17: {
                        int right = 0;
                        int left = 6;
                        if (kind == 2) {
                            left = 5;
                            flySpeed = 10;
                        }
                        if (approachCysaVio(enemies[i], (byte) 7, enemyX[i], enemyY[i], (short) flySpeed,
                                (byte) right, (byte) left, i)) {
                            int minX = fieldY + enemies[i].getWidth();
                            int maxX = fieldX + fieldWidth - enemies[i].getWidth();
                            int randomX = Math.abs(random.nextInt()) % maxX;
                            targetX[i] = randomX <= minX ? minX + 2 : randomX;
                            targetY[i] = 31;
                            if (vanState != 3 && vanState != 13 && vanState != 16) {
                                attackCysaVio(i, (byte) 7, (byte) (right + 1), (byte) (left + 1), true);
                                if (Math.abs(random.nextInt()) % 5 <= 30) {
                                    enemyStates[i] = 6;
                                }
                                break;
                            }
                            enemyStates[i] = 6;
                        }
                        break;
                    }
                    // Flee right. When Dracula gets out, the level is lost through the end state
                    // with draculaEscaped set; a bride that gets out is simply removed.
                    case 19:
                        if (kind == 7) {
                            // Dracula escapes: the level is lost
                            if (moveTowards(enemies[i], (byte) 1, enemyX[i], enemyY[i], fieldX + fieldWidth + 50,
                                    enemyY[i], (short) 7, (short) 0, 7, 0, (byte) 0, (byte) 6, i)) {
                                levelLoading = false;
                                keyDown = false;
                                repaintNeeded = true;
                                draculaEscaped = true;
                                gameState = 7;
                                nextState = 7;
                                enemyStates[i] = -1;
                                return;
                            }
                            break;
                        }
                        if (kind == 2 && moveTowards(enemies[i], (byte) 1, enemyX[i], enemyY[i],
                                fieldX + fieldWidth + 50, enemyY[i], (short) 15, (short) 0, 0, 0, (byte) 0, (byte) 5,
                                i)) {
                            enemyStates[i] = -1;
                            enemiesAlive--;
                        }
                        break;
                    default:
                        break;
                }
                // On level 16 a bride flees once at or below 25 health.
                if (kind == 2 && levelIndex == 16 && enemyHealth[i] <= 25 && enemyStates[i] != 19
                        && enemyStates[i] != 3 && enemyStates[i] != -1) {
                    enemyStates[i] = 19;
                }
                enemies[i].setAnimating(false);
            } else if (!alive[i] && gameState == 4 && enemyStates[i] != 14) {
                enemies[i].setAnimating(false);
                if (kind == 7) {
                    transformPhase = true;
                }
                if (enemies[i].getAnimMode() != 2) {
                    enemiesAlive--;
                    enemyStates[i] = 14;
                    if (kind == 7) {
                        bossDefeated = true;
                        enemies[i].setVisible(false);
                    }
                }
            } else if (kind == 2 && enemies[i].isAnimationDone()) {
                enemyStates[i] = -1;
                enemies[i].setVisible(false);
            }
        }
    }

    /** Melee attack or shot in the given direction. */
    public void fireShot(byte moveDir) {
        // Records the direction for drawShot and checkShotHits. An enemy in reach takes a melee
        // hit; with no enemy in reach, ammo left and human form, a shot is fired instead.
        this.moveDir = moveDir;
        stepX = 0;
        stepY = 0;
        int right = 2;
        int left = 13;
        int weapon = 0;
        if (transformed) {
            right = 1;
            left = 6;
            weapon = 3;
        }
        int target = findEnemyInReach(moveDir);
        // The ranged path fires only when no shot is in flight (shot[0] == -1), so there is at
        // most one shot on screen.
        if (target == -1 && ammo > 0 && !transformed) {
            if (!transformed) {
                int width = cysaVio.getWidth();
                int height = cysaVio.getHeight();
                if (ammo <= 0) {
                    ammo = 0;
                    return;
                }
                hudDirty = true;
                if (shot[0] == -1) {
                    if (midlet.soundEnabled) {
                        playEffect();
                    }
                    cysaVio.setAnimMode((byte) 2);
                    // Left and right shots start beside the player at 25 px per tick and leave it
                    // in state 5. Up, up-left and up-right shots start at the player and only
                    // animate it. The pistol also places the muzzle flash.
                    switch (moveDir) {
                        case 1:
                            if (weaponKind == 1) {
                                shot[0] = 0;
                                blastSprite.setOffset(vanX - width - 6, vanY - height + 7);
                                cysaVio.setPose((byte) 14, true);
                            } else {
                                shot[0] = 1;
                                cysaVio.setPose((byte) 25, true);
                            }
                            shot[1] = vanX - width - 6;
                            shot[2] = vanY - height + 23;
                            shot[3] = -25;
                            shot[4] = 0;
                            ammo--;
                            shots++;
                            // Firing the last round starts both weapon respawn timers.
                            if (ammo == 0) {
                                spawnTimers[1] = 0;
                                spawnTimers[2] = 0;
                            }
                            vanState = 5;
                            break;
                        case 2:
                            if (weaponKind == 1) {
                                shot[0] = 0;
                                blastSprite.setOffset(vanX, vanY - height - 3);
                                cysaVio.setPose((byte) 5, true);
                            } else {
                                shot[0] = 1;
                                cysaVio.setPose((byte) 23, true);
                            }
                            shot[1] = vanX;
                            shot[2] = vanY;
                            shot[3] = 0;
                            shot[4] = -25;
                            ammo--;
                            shots++;
                            if (ammo == 0) {
                                spawnTimers[1] = 0;
                                spawnTimers[2] = 0;
                            }
                            cysaVio.setAnimating(true);
                            break;
                        case 3:
                            if (shot[0] == -1) {
                                if (weaponKind == 1) {
                                    shot[0] = 0;
                                    blastSprite.setOffset(vanX - width - 2, vanY - height - 3);
                                    cysaVio.setPose((byte) 15, true);
                                } else {
                                    shot[0] = 1;
                                    cysaVio.setPose((byte) 26, true);
                                }
                                shot[1] = vanX - 5;
                                shot[2] = vanY;
                                shot[3] = -25;
                                shot[4] = -25;
                                ammo--;
                                shots++;
                                if (ammo == 0) {
                                    spawnTimers[1] = 0;
                                    spawnTimers[2] = 0;
                                }
                            }
                            cysaVio.setAnimating(true);
                            break;
                        case 9:
                            if (weaponKind == 1) {
                                shot[0] = 0;
                                blastSprite.setOffset(vanX + width + 5, vanY - height + 7);
                                cysaVio.setPose((byte) 3, true);
                            } else {
                                shot[0] = 1;
                                cysaVio.setPose((byte) 21, true);
                            }
                            shot[1] = vanX + width + 5;
                            shot[2] = vanY - height + 23;
                            shot[3] = 25;
                            shot[4] = 0;
                            ammo--;
                            shots++;
                            if (ammo == 0) {
                                spawnTimers[1] = 0;
                                spawnTimers[2] = 0;
                            }
                            vanState = 5;
                            break;
                        case 11:
                            if (shot[0] == -1) {
                                if (weaponKind == 1) {
                                    shot[0] = 0;
                                    blastSprite.setOffset(vanX + width + 2, vanY - height);
                                    cysaVio.setPose((byte) 4, true);
                                } else {
                                    shot[0] = 1;
                                    cysaVio.setPose((byte) 22, true);
                                }
                                shot[1] = vanX + 5;
                                shot[2] = vanY;
                                shot[3] = 25;
                                shot[4] = -25;
                                ammo--;
                                shots++;
                                if (ammo == 0) {
                                    spawnTimers[1] = 0;
                                    spawnTimers[2] = 0;
                                }
                            }
                            cysaVio.setAnimating(true);
                            break;
                        default:
                            break;
                    }
                    if (weaponKind == 1) {
                        blastSprite.setVisible(true);
                    }
                }
            }
            return;
        }
        // Melee path: weapon row 0 in human form and 3 as the wolf. It also runs with no target
        // when there is no ammo, or in wolf form, as a swing at nothing.
        if (midlet.soundEnabled) {
            playEffect();
        }
        if (target != -1) {
            hitEnemy(target, (byte) weapon);
        }
        vanState = 5;
        setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) right, (byte) left,
                (byte) 2);
    }

    public void hitEnemy(int group, byte weapon) {
        // Sends the hit to the kind's handler; kinds 3 and 4 are passed as 2. A ranged hit counts
        // a kill and ends the shot. Any hit places the splash at the struck slot and floors
        // negative health at 0.
        boolean hit = false;
        byte kind = levelEnemyTable[levelIndex][group * 3];
        switch (kind) {
            case 0:
            case 6:
                hit = hitHydeWolf(group, weapon, kind);
                break;
            case 1:
                hit = hitRats(group, weapon, kind);
                break;
            case 2:
            case 3:
            case 4:
                hit = hitBrideDracula(group, weapon, (byte) 2);
                break;
            case 5:
            case 8:
                hit = hitPigmyBat(group, weapon, kind);
                break;
            case 7:
                hit = hitBrideDracula(group, weapon, kind);
                break;
            default:
                break;
        }
        // Only weapons 1 and 2 count toward kills, so melee hits leave accuracy untouched.
        if ((weapon == 1 || weapon == 2) && hit) {
            kills++;
            shot[0] = -1;
        }
        if (hit) {
            if (midlet.soundEnabled) {
                playEffect();
            }
            byte slot = levelEnemyTable[levelIndex][group * 3 + 2];
            splatActor.setVisible(true);
            splatActor.setPose((byte) 0, false);
            splatActor.setAnimMode((byte) 2);
            splatActor.setX(enemyX[slot]);
            splatActor.setY(enemyY[slot] - enemies[slot].getAnchorY() + splatActor.getAnchorY());
            if (enemyHealth[slot] < 0) {
                enemyHealth[slot] = 0;
            }
        } else {
            splatActor.setVisible(false);
            splatActor.setAnimMode((byte) 1);
        }
    }

    public boolean hitRats(int group, byte weapon, byte kind) {
        // Only melee (weapon 0) affects rats, so shots pass through a pack. While the leader has
        // health, three random followers die: rolls of count give 0 to count-1, with 0 turned into
        // 1. In a pack of 5, rolls 0, 3, 3 kill followers 1 and 3. Once the leader is at 0 or
        // below, the next hit removes the whole pack, counting each rat as gone.
        byte count = levelEnemyTable[levelIndex][group * 3 + 1];
        byte first = levelEnemyTable[levelIndex][group * 3 + 2];
        if (weapon == 0 && enemyStates[first] != -1 && alive[first]) {
            hitSlot = group * 3;
            hitIndex = first;
            enemyStepY[first] = 0;
            enemyStepX[first] = 0;
            if (enemyHealth[first] > 0) {
                // Kill up to three random followers
                int r1 = Math.abs(random.nextInt()) % count;
                int r2 = Math.abs(random.nextInt()) % count;
                int r3 = Math.abs(random.nextInt()) % count;
                int o1 = r1 == 0 ? 1 : r1;
                int o2 = r2 == 0 ? 1 : r2;
                int o3 = r3 == 0 ? 1 : r3;
                alive[o1 + first] = false;
                alive[o2 + first] = false;
                alive[o3 + first] = false;
                enemyHealth[first] -= GameData.weaponDamage[weapon][kind];
            } else {
                for (int i = first; i < first + count; i++) {
                    alive[i] = false;
                    enemies[i].setVisible(false);
                    enemiesAlive--;
                }
            }
            return true;
        }
        return false;
    }

    public boolean hitPigmyBat(int group, byte weapon, byte kind) {
        // Any weapon hurts pigmies and bats: a pigmy also stops and takes its recoil pose, then
        // the enemy enters state 3.
        byte slot = levelEnemyTable[levelIndex][group * 3 + 2];
        if (enemyStates[slot] != -1 && alive[slot]) {
            hitSlot = group * 3;
            hitIndex = slot;
            if (kind == 5) {
                setPoseForDirection(enemies[slot], (byte) 9, (byte) 1, enemies[slot].getDirection(), (byte) 2,
                        (byte) 6, (byte) 2);
                enemyStepY[slot] = 0;
                enemyStepX[slot] = 0;
            }
            enemyHealth[slot] -= GameData.weaponDamage[weapon][kind];
            enemyStates[slot] = 3;
            return true;
        }
        return false;
    }

    public boolean hitHydeWolf(int group, byte weapon, byte kind) {
        // Hyde and the wolf can be hit only in play (state 4) and not while recoiling, blocking,
        // jumping or fleeing.
        byte slot = levelEnemyTable[levelIndex][group * 3 + 2];
        if (gameState == 4 && alive[slot] && enemyStates[slot] != -1 && enemyStates[slot] != 3
                && enemyStates[slot] != 4 && enemyStates[slot] != 7 && enemyStates[slot] != 19) {
            hitSlot = group * 3;
            hitIndex = slot;
            enemyStepY[slot] = 0;
            enemyStepX[slot] = 0;
            if (kind == 0) {
                // Hyde may block a frontal attack
                if (Math.abs(random.nextInt()) % 100 <= 25
                        && Actor.facingEachOther(enemies[slot].getDirection(), cysaVio.getDirection())) {
                    setPoseForDirection(enemies[slot], (byte) 9, (byte) 1, enemies[slot].getDirection(), (byte) 3,
                            (byte) 11, (byte) 2);
                    waitCounts[slot] = 0;
                    enemyStates[slot] = 4;
                    return false;
                }
                // The second clause reduces the test to weapon != 3: when Hyde's health is at or
                // below the wolf-form damage and the weapon is not the wolf's, the state is set to
                // 19 here. Otherwise the damage is taken at once.
                if (enemyHealth[slot] <= GameData.weaponDamage[3][kind]
                        && (enemyHealth[slot] > GameData.weaponDamage[3][kind] || weapon != 3)) {
                    enemyStates[slot] = 19;
                } else {
                    enemyHealth[slot] -= GameData.weaponDamage[weapon][kind];
                    enemyStates[slot] = 3;
                }
            } else if (kind == 7) {
                int blockChance = 50;
                switch (weapon) {
                    case 1:
                        blockChance = 80;
                        break;
                    case 2:
                        blockChance = 80;
                        break;
                    default:
                        break;
                }
                if (Math.abs(random.nextInt()) % 100 <= blockChance
                        && Actor.facingEachOther(enemies[slot].getDirection(), cysaVio.getDirection())) {
                    setPoseForDirection(enemies[slot], (byte) 9, (byte) 1, enemies[slot].getDirection(), (byte) 12,
                            (byte) 15, (byte) 2);
                    waitCounts[slot] = 0;
                    enemyStates[slot] = 4;
                    return false;
                }
            }
            // Recoil pose by kind: Hyde 4/12, wolf 2/7.
            int right = 4;
            int left = 12;
            if (kind == 6) {
                right = 2;
                left = 7;
            } else if (kind == 7) {
                right = 3;
                left = 9;
            }
            setPoseForDirection(enemies[slot], (byte) 9, (byte) 1, enemies[slot].getDirection(), (byte) right,
                    (byte) left, (byte) 2);
            if (enemyStates[slot] != 3) {
                // unless Hyde's hit above already took it
                enemyHealth[slot] -= GameData.weaponDamage[weapon][kind];
            }
            enemyStates[slot] = 3;
            return true;
        }
        return false;
    }

    public boolean hitBrideDracula(int group, byte weapon, byte kind) {
        // Brides can be hit in play unless recoiling, blocking, falling dead or inactive; they
        // also cannot be hit while flying (state 6), which Dracula can.
        byte slot = levelEnemyTable[levelIndex][group * 3 + 2];
        if (gameState == 4 && enemyStates[slot] != -1 && enemyStates[slot] != 3 && enemyStates[slot] != 4
                && (kind == 7 || enemyStates[slot] != 6) && enemyStates[slot] != 13 && alive[slot]) {
            enemyStepY[slot] = 0;
            enemyStepX[slot] = 0;
            hitSlot = group * 3;
            hitIndex = slot;
            if (kind == 7) {
                // Dracula blocks a hit when facing the player on rolls up to 50 of 0 to 99 (51%)
                // for melee, and up to 80 (81%) for pistol or bow.
                int blockChance = 50;
                switch (weapon) {
                    case 1:
                        blockChance = 80;
                        break;
                    case 2:
                        blockChance = 80;
                        break;
                    default:
                        break;
                }
                if (Math.abs(random.nextInt()) % 100 <= blockChance
                        && Actor.facingEachOther(enemies[slot].getDirection(), cysaVio.getDirection())) {
                    setPoseForDirection(enemies[slot], (byte) 9, (byte) 1, enemies[slot].getDirection(), (byte) 2,
                            (byte) 8, (byte) 2);
                    waitCounts[slot] = 0;
                    enemyStates[slot] = 4;
                    return false;
                }
                enemyHealth[slot] -= GameData.weaponDamage[weapon][kind];
                enemyStates[slot] = 3;
            } else {
                enemyHealth[slot] -= GameData.weaponDamage[weapon][kind];
                enemyStates[slot] = 3;
            }
            return true;
        }
        return false;
    }

    public void faceCysaVio(int index, byte rightPose, byte leftPose) {
        // Turns the enemy toward the player. At equal x the facing and pose are kept, but anim
        // mode 2 is still set.
        if (vanX < enemyX[index]) {
            enemies[index].setDirection((byte) 1);
            enemies[index].setPose(leftPose, false);
        } else if (vanX > enemyX[index]) {
            enemies[index].setDirection((byte) 9);
            enemies[index].setPose(rightPose, false);
        }
        enemies[index].setAnimMode((byte) 2);
    }

    /** Moves an enemy next to Van Helsing; true once it has arrived. */
    public boolean approachCysaVio(Actor actor, byte kind, int x, int y, short speed, byte rightPose,
            byte leftPose, int index) {
        // Target is beside the player on the enemy's side, overlapping by the reach margin plus
        // the kind's reach. The player's stepX is the slack, so the target follows the player's
        // motion this tick.
        int destY = this.vanY;
        int destX;
        if (vanX < x) {
            destX = vanX + (cysaVio.getWidth() + actor.getWidth())
                    - (GameData.reachMargin + GameData.enemyReach[kind][0]);
        } else {
            destX = vanX - (cysaVio.getWidth() + actor.getWidth()) + GameData.reachMargin
                    + GameData.enemyReach[kind][0];
        }
        if (moveTowards(actor, spawnArea(kind), x, y, destX, destY, speed, stepX, 0, 0, rightPose, leftPose, index)) {
            return true;
        }
        return false;
    }

    /** Moves towards the target; on arrival picks a new random target inside the given area. */
    public boolean moveToRandomTarget(Actor actor, byte mode, int x, int y, int destX, int destY, int minX, int minY,
            int maxX, int maxY, short speed, int extraX, int extraY, byte rightPose, byte leftPose, int index) {
        // On arrival the next target is drawn from 0 to max - 1 on each axis and raised to min + 2
        // when at or below min. With minX 16 and maxX 160, a roll of 10 becomes 18.
        if (moveTowards(actor, mode, x, y, destX, destY, speed, (short) 0, extraX, extraY, rightPose, leftPose,
                index)) {
            int randomX = Math.abs(random.nextInt());
            int randomY = Math.abs(random.nextInt());
            int newX = randomX % maxX;
            int newY = randomY % maxY;
            targetX[index] = newX <= minX ? minX + 2 : newX;
            targetY[index] = newY <= minY ? minY + 2 : newY;
            return true;
        }
        return false;
    }

    public void attackCysaVio(int index, byte kind, byte rightPose, byte leftPose, boolean force) {
        // Rats bite silently, and only every fourth bite hurts. Hyde, pigmies, wolf, brides and
        // Dracula count toward the third-hit knock-back, and a bride or Dracula striking from
        // state 5 always knocks back. Damage comes from GameData.enemyDamage by difficulty and
        // kind.
        hudDirty = true;
        byte state = 2;
        boolean unusedFlag = true;
        boolean playSound = true;
        switch (kind) {
            case 0:
            case 5:
            case 6:
                hitCounter++;
                break;
            case 1:
                playSound = false;
                ratBites++;
                // falls through
            case 8:
                unusedFlag = false;
                break;
            case 2:
            case 3:
            case 4:
            case 7:
                hitCounter++;
                if (enemyStates[index] == 5) {
                    state = 13;
                }
                break;
            default:
                break;
        }
        // Every third hit knocks Van Helsing back
        if (hitCounter > 2) {
            state = 13;
            hitCounter = 0;
        }
        // Rats only hurt every fourth bite
        if (kind != 1 || ratBites >= 4) {
            faceCysaVio(index, rightPose, leftPose);
            damageCysaVio(index, GameData.enemyDamage[difficulty][kind], state, force, unusedFlag, playSound);
            if (kind == 1) {
                ratBites = 0;
            }
        }
        // The attacker plays its attack animation whether or not damage was dealt.
        enemies[index].setAnimMode((byte) 2);
    }

    public void damageCysaVio(int index, byte damage, byte newState, boolean force, boolean unusedFlag,
            boolean playSound) {
        // No damage during a knock-back. The new state takes over only from idle unless forced; a
        // knock-back state also sets the push-back target.
        if (this.vanState == 13) {
            return;
        }
        health -= damage;
        if (newState == 13) {
            pushBack(enemies[index].getDirection());
        }
        if (this.vanState == 0 || force) {
            this.vanState = newState;
        }
        if (midlet.soundEnabled && playSound) {
            playEffect();
        }
    }

    public void pushBack(short dir) {
        // Sets the knock-back target 20 px in the attacker's facing (9 right, 1 left); other
        // facings leave it unchanged.
        if (vanState == 13) {
            return;
        }
        if (dir == 9) {
            pushBackX = vanX + 20;
        } else if (dir == 1) {
            pushBackX = vanX - 20;
        }
    }

    /** Sets the step towards (destX, destY); mode -1 moves Van Helsing. True when both axes are reached. */
    public boolean moveTowards(Actor actor, byte mode, int x, int y, int destX, int destY, short speed, short slack,
            int extraX, int extraY, byte rightPose, byte leftPose, int index) {
        // Sets a step of up to speed toward the target on each axis, trimmed so it does not pass
        // target + slack. From x 100 toward 92 at speed 10 the step is -8, not -10. Arrival bits
        // are set only when an axis already equals the target, so true comes on the call after the
        // last step lands. The horizontal direction decides the facing and pose for vertical moves
        // too.
        byte arrived = 0;
        byte pose;
        if (actor.getDirection() == 1) {
            pose = leftPose;
        } else {
            pose = rightPose;
        }
        if (destX == x) {
            arrived |= 1;
            if (mode == -1) {
                stepX = 0;
            } else {
                enemyStepX[index] = 0;
            }
        } else if (destX < x) {
            pose = leftPose;
            actor.setDirection((byte) 1);
            actor.setPose(pose, false);
            actor.setAnimMode((byte) 2);
            if (mode == -1) {
                stepX = (short) -speed;
                if (destX + slack > x + stepX) {
                    stepX = (short) (destX + slack - x);
                }
            } else {
                enemyStepX[index] = (short) -speed;
                if (destX + slack > x + enemyStepX[index]) {
                    enemyStepX[index] = (short) (destX + slack - x);
                }
            }
        } else if (destX > x) {
            pose = rightPose;
            actor.setDirection((byte) 9);
            actor.setPose(pose, false);
            actor.setAnimMode((byte) 2);
            if (mode == -1) {
                stepX = speed;
                if (destX + slack < x + stepX) {
                    stepX = (short) (destX + slack - x);
                }
            } else {
                enemyStepX[index] = speed;
                if (destX + slack < x + enemyStepX[index]) {
                    enemyStepX[index] = (short) (destX + slack - x);
                }
            }
        }
        if (destY == y) {
            arrived |= 2;
            if (mode == -1) {
                stepY = 0;
            } else {
                enemyStepY[index] = 0;
            }
        } else if (destY < y) {
            actor.setPose(pose, false);
            actor.setAnimMode((byte) 2);
            if (mode == -1) {
                stepY = (short) -speed;
                if (destY + slack > y + stepY) {
                    stepY = (short) (destY + slack - y);
                }
            } else {
                enemyStepY[index] = (short) -speed;
                if (destY + slack > y + enemyStepY[index]) {
                    enemyStepY[index] = (short) (destY + slack - y);
                }
            }
        } else if (destY > y) {
            actor.setPose(pose, false);
            actor.setAnimMode((byte) 2);
            if (mode == -1) {
                stepY = speed;
                if (destY + slack < y + stepY) {
                    stepY = (short) (destY + slack - y);
                }
            } else {
                enemyStepY[index] = speed;
                if (destY + slack < y + enemyStepY[index]) {
                    enemyStepY[index] = (short) (destY + slack - y);
                }
            }
        }
        return arrived == 3;
    }

    public void initPlayers() {
        // Builds the seven music slots as initLevel does and prefetches the level's track, without
        // starting it; setPaused uses it on resume.
        try {
            if (players == null) {
                players = new Player[7];
                InputStream[] streams = new InputStream[7];
                streams[0] = getClass().getResourceAsStream("/audio/paris_village.mid");
                players[0] = Manager.createPlayer(streams[0], "audio/midi");
                streams[2] = getClass().getResourceAsStream("/audio/carriage_forest.mid");
                players[2] = Manager.createPlayer(streams[2], "audio/midi");
                streams[4] = getClass().getResourceAsStream("/audio/castle.mid");
                players[4] = Manager.createPlayer(streams[4], "audio/midi");
                streams[5] = getClass().getResourceAsStream("/audio/dracula.mid");
                players[5] = Manager.createPlayer(streams[5], "audio/midi");
                players[3] = players[2];
                players[6] = players[5];
                players[1] = players[0];
                if (levelIndex != 34) {
                    try {
                        if (levelIndex < 10) {
                            players[0].prefetch();
                        } else if (levelIndex < 17) {
                            players[1].prefetch();
                        } else if (levelIndex < 27) {
                            players[3].prefetch();
                        } else if (levelIndex < 33) {
                            players[4].prefetch();
                        } else if (levelIndex == 33) {
                            players[5].prefetch();
                        } else if (levelIndex == 34) {
                            players[6].prefetch();
                        }
                    } catch (Exception e) {
                        System.out.println("Initializing in End Level " + e);
                    }
                }
                if (levelIndex == 34) {
                    players[6].prefetch();
                }
            }
        } catch (Exception e) {
            errorLog = errorLog + "initS ";
            System.out.println("In initLevel() " + e);
        }
    }

    public void stopMusic(int mode) {
        // Mode 0 closes every player, so the caller must drop the array afterwards. Mode 1 stops
        // and deallocates them, keeping them for a later start. Shared slots receive each call
        // twice.
        try {
            if (players != null) {
                for (int i = 0; i < 7; i++) {
                    if (mode == 0) {
                        players[i].close();
                    } else if (mode == 1) {
                        players[i].stop();
                        players[i].deallocate();
                    }
                }
            }
        } catch (Exception e) {
            errorLog = errorLog + "stop ";
            System.out.println("Exception Happening");
        }
        soundStopped = false;
    }

    public void computeScore() {
        // Accuracy is kills × 100 / shots, capped at 100; 7 kills from 10 shots give 70, which
        // adds 700 to score together with 25 per pickup. Each call adds to score again.
        if (shots != 0) {
            accuracy = kills * 100 / shots;
            if (accuracy > 100) {
                accuracy = 100;
            }
            if (kills > shots) {
                kills = shots;
            }
        } else {
            accuracy = 0;
        }
        score += pickups * 25;
        score += accuracy * 1000 / 100;
    }

    public void drawTitle(Graphics g) {
        // Paused screen: black with the paused text centred.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.drawString(Texts.pausedText, screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
    }

    public void drawLevelComplete(Graphics g) {
        // Shows "<chapter> Complete!" blinking every 7 paints for 30 paints, stopping the music on
        // each, then moves to state 6.
        acceptKeys = false;
        if (completeTimer == 0) {
            // the host repaints on each removeCommand, which would count the card through at once
            removeCommand(menuCommand);
        }
        if (completeTimer++ < 30) {
            stopMusic(1);
            textPending = true;
            drawCenteredText(g, levelName(levelIndex) + " Complete!", 7);
        } else {
            completeTimer = 0;
            nextState = 6;
            gameState = 6;
        }
    }

    public String levelName(byte level) {
        // Chapter by level range; level 33 reuses chapter four's name and level 34 has none.
        if (level < 10) {
            return Texts.chapterOneName;
        }
        if (level < 17) {
            return Texts.chapterTwoName;
        }
        if (level < 27) {
            return Texts.chapterThreeName;
        }
        if (level < 33) {
            return Texts.chapterFourName;
        }
        if (level == 33) {
            return Texts.chapterFourName;
        }
        return "";
    }

    public void drawEndCard(Graphics g) {
        // Draws nothing until endLevel has run, then the cleared or game-over label without
        // blinking.
        if (!endPending) {
            return;
        }
        textPending = true;
        textVisible = true;
        if (lives >= 0 && !draculaEscaped) {
            drawCenteredText(g, Texts.levelClearedText, -1);
        } else {
            drawCenteredText(g, Texts.gameOverLabel, -1);
        }
    }

    public void drawCenteredText(Graphics g, String text, int blinkRate) {
        // Draws only when text is pending; on level 16, if lives remain and Dracula has not
        // escaped, it shows a fixed two-line text instead.
        if (textPending) {
            if (levelIndex == 16 && lives >= 0 && !draculaEscaped) {
                drawTextLines(g, new String[]{"Transylvania", "Complete!"}, blinkRate);
            } else {
                drawTextLines(g, new String[]{text}, blinkRate);
            }
        }
    }

    public void drawTextLines(Graphics g, String[] lines, int blinkRate) {
        // With a positive rate, visibility toggles whenever the call count is a multiple of it;
        // rate 7 toggles at counts 7, 14, 21. Lines stack downward from the screen centre,
        // bottom-anchored.
        g.setColor(0);
        g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
        if (blinkRate > 0 && blinkCounter % blinkRate == 0) {
            textVisible = !textVisible;
        }
        if (textVisible) {
            g.setColor(16777215);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], centerX, centerY + (g.getFont().getHeight() + 1) * i,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        textPending = false;
        blinkCounter++;
    }

    public long getScore() {
        return score;
    }

    public int[] getStats() {
        // Returns kills, shots, accuracy and pickups in that order; it recomputes the score first.
        computeScore();
        return new int[]{kills, shots, accuracy, pickups};
    }

    /** Returns bit flags: 1 left, 2 right, 4 top, 8 bottom edge crossed. */
    public int checkBounds(int x, int y, int width, byte mode, short margin, short unused) {
        // Only modes -1 (player) and 2 (ground) are checked. With fieldX 0, width 12, margin 5 and
        // a 176 px field, x must stay within 7 to 169. The right edge is not checked in state 9,
        // so the player can leave. Top and bottom are never both flagged.
        int flags = 0;
        int minX = fieldX + width - margin;
        int maxX = fieldX + fieldWidth - width + margin;
        switch (mode) {
            case -1:
            case 2:
                if (x < minX) {
                    flags |= 1;
                } else if (x > maxX && gameState != 9) {
                    flags |= 2;
                }
                if (y < GameData.topBoundary[levelIndex]) {
                    flags |= 4;
                    break;
                }
                if (y > fieldY + fieldHeight - 27) {
                    flags |= 8;
                }
                break;
            default:
                break;
        }
        return flags;
    }

    /** Returns the group of an enemy within reach in the given direction, or -1. */
    public int findEnemyInReach(byte dir) {
        // Checks only the first slot of each group and returns the group, not the slot. For left
        // and right the player's width is widened by twice the enemy's current x step, catching
        // moving enemies earlier. Once an enemy faces the player, reachColumn stays 0 for the rest
        // of the call.
        int vanWidth = cysaVio.getWidth();
        int reachColumn = 1;
        for (int group = 0; group < levelEnemyTable[levelIndex].length / 3; group++) {
            int base = group * 3;
            byte slot = levelEnemyTable[levelIndex][base + 2];
            int enemyWidth = enemies[slot].getWidth();
            byte kind = levelEnemyTable[levelIndex][base];
            switch (dir) {
                case 1:
                    if (Actor.facingEachOther(cysaVio.getDirection(), enemies[slot].getDirection())) {
                        reachColumn = 0;
                    }
                    if (enemyX[slot] < vanX && isInReach(slot, vanWidth + 2 * Math.abs(enemyStepX[slot]),
                            enemyWidth, GameData.reachMargin, GameData.enemyReach[kind][reachColumn])) {
                        return group;
                    }
                    break;
                case 2:
                    if (enemyY[slot] < vanY && isInReach(slot, vanWidth, enemyWidth, GameData.reachMargin,
                            GameData.enemyReach[kind][reachColumn])) {
                        return group;
                    }
                    break;
                case 6:
                    if (enemyY[slot] > vanY && isInReach(slot, vanWidth, enemyWidth, GameData.reachMargin,
                            GameData.enemyReach[kind][reachColumn])) {
                        return group;
                    }
                    break;
                case 9:
                    if (Actor.facingEachOther(cysaVio.getDirection(), enemies[slot].getDirection())) {
                        reachColumn = 0;
                    }
                    if (enemyX[slot] > vanX && isInReach(slot, vanWidth + 2 * Math.abs(enemyStepX[slot]),
                            enemyWidth, GameData.reachMargin, GameData.enemyReach[kind][reachColumn])) {
                        return group;
                    }
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    public boolean isInReach(int index, int vanWidth, int enemyWidth, byte margin, byte reach) {
        // In reach when the x gap is at most the two widths minus margin and reach, the rows are
        // within 4 px, and the enemy is alive and active. With widths 12 and 9 and margin plus
        // reach of 5, a gap of 16 px still counts.
        return Math.abs(enemyX[index] - vanX) <= vanWidth + enemyWidth - margin - reach
                && Math.abs(vanY - enemyY[index]) <= 4 && alive[index] && enemyStates[index] != -1;
    }

    public boolean touchesItem(byte item) {
        // Touch means within 10 px of the sprite's x and within 20 px of its bottom edge (offsetY
        // plus height).
        if (Math.abs(vanX - itemSprites[item].offsetX) < 10
                && Math.abs(vanY - (itemSprites[item].offsetY + itemSprites[item].getHeight())) < 20) {
            return true;
        }
        return false;
    }

    public void pickUpItem(byte item) {
        // Full health refuses the health item. A weapon sets ammo to 6 (pistol) or 8 (bow) and
        // switches weaponKind, so any other weapon's rounds are lost. The wolf form refuses
        // weapons. A refused item stays on screen.
        switch (item) {
            case 0:
                if (health >= 100) {
                    return;
                }
                health += GameData.healthPickupAmount[difficulty];
                if (health > 100) {
                    health = 100;
                }
                break;
            case 1:
                if (!transformed && ammo != 6) {
                    ammo += 6 - ammo;
                    weaponKind = 1;
                    break;
                }
                return;
            case 2:
                if (!transformed && ammo != 8) {
                    ammo += 8 - ammo;
                    weaponKind = 2;
                    break;
                }
                return;
            default:
                break;
        }
        pickups++;
        itemShown[item] = false;
        itemSprites[item].setVisible(false);
        if (midlet.soundEnabled) {
            playEffect();
        }
    }

    public boolean blocksPath(byte kind) {
        // Only Hyde (0), the wolf (6) and unknown kinds stop the player walking into them.
        boolean blocks = true;
        switch (kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                blocks = false;
                break;
            default:
                break;
        }
        return blocks;
    }

    /** 2 = ground enemy, 1 = flying enemy, -1 = unknown kind. */
    public byte spawnArea(byte kind) {
        // The result also serves as the moveTowards mode in approachCysaVio.
        switch (kind) {
            case 0:
            case 1:
            case 6:
                return 2;
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                return 1;
            default:
                return -1;
        }
    }

    public int randomSpawnX(Actor actor, byte area) {
        // Draws from 0 to maxX - 1 and raises values at or below minX to minX + 2; the area
        // argument does not change x.
        int minX = fieldX + actor.getWidth();
        int maxX = fieldX + fieldWidth - actor.getWidth();
        int x = Math.abs(random.nextInt()) % maxX;
        return x <= minX ? minX + 2 : x;
    }

    public int randomSpawnY(Actor actor, byte area) {
        // Flying kinds spawn between the top of the field (plus their height) and the level's top
        // boundary, ground kinds between that boundary and 20 px above the bottom, using the same
        // draw-and-raise rule as x.
        int minY = 0;
        int maxY = 0;
        switch (area) {
            case 1:
                minY = fieldY + actor.getHeight();
                maxY = GameData.topBoundary[levelIndex];
                break;
            case 2:
                minY = GameData.topBoundary[levelIndex];
                maxY = fieldY + fieldHeight - 20;
                break;
            default:
                break;
        }
        int y = Math.abs(random.nextInt()) % maxY;
        return y <= minY ? minY + 2 : y;
    }

    public void requestTransform() {
        // Takes effect only on levels 33 and 34, and only once.
        if (!transformRequested && (levelIndex == 33 || levelIndex == 34)) {
            transformRequested = true;
            return;
        }
    }

    /** Moves the cloud across the moon; Van Helsing turns into the wolf while the moon is uncovered. */
    public void updateCloud() {
        // Each call moves the cloud 1 px left; updateLevelLogic calls it every 10th frame. Seeing
        // x 8 or less turns the player into the wolf, and seeing 9 to 32 while transformed turns
        // it back. Below -10 the cloud wraps to 57. From 31, the 24th call sees 8.
        int cloudX = cloudSprite.offsetX;
        cloudSprite.setOffset(cloudX - 1, 16);
        if (transformEnabled) {
            if (cloudX <= 8 && vanState != 15 && !transformed) {
                setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) 24, (byte) 27,
                        (byte) 2);
                vanState = 15;
                transformed = true;
            } else if (cloudX > 8 && cloudX < 33 && transformed) {
                setPoseForDirection(cysaVio, (byte) 9, (byte) 1, cysaVio.getDirection(), (byte) 11, (byte) 13,
                        (byte) 2);
                vanState = 15;
                transformed = false;
            }
        }
        if (cloudX < -10) {
            cloudSprite.setOffset(57, 16);
        }
    }

    public void setCysaVioSprite(boolean wolf) {
        // Swaps the player's sheets and frame tables while keeping its facing and position, then
        // returns it to idle. The human sheets load lazily once.
        byte dir = cysaVio.getDirection();
        if (wolf) {
            cysaVio.setImages(wolfLeftImage, wolfRightImage, 6, (byte) 16, wolfFrames);
        } else {
            try {
                if (vhLeftImage == null) {
                    vhLeftImage = Image.createImage("/vh_L.png");
                }
                if (vhRightImage == null) {
                    vhRightImage = Image.createImage("/vh_R.png");
                }
            } catch (Exception e) {}
            cysaVio.setImages(vhLeftImage, vhRightImage, 12, (byte) 30, cysaVioFrames);
        }
        cysaVio.setDirection(dir);
        cysaVio.setX(vanX);
        cysaVio.setY(vanY);
        vanState = 0;
    }

    private void setPoseForDirection(Actor actor, byte rightDir, byte leftDir, byte dir, byte rightPose,
            byte leftPose, byte animMode) {
        // Poses only for the two given facings; any other facing leaves the pose and anim mode
        // unchanged.
        if (dir == rightDir) {
            actor.setPose(rightPose, false);
            actor.setAnimMode(animMode);
        } else if (dir == leftDir) {
            actor.setPose(leftPose, false);
            actor.setAnimMode(animMode);
        }
    }

    private void setFrameForDirection(Actor actor, byte rightDir, byte leftDir, byte dir, byte rightFrame,
            byte leftFrame, byte animMode) {
        // Same rule as setPoseForDirection, but it sets a single frame.
        if (dir == rightDir) {
            actor.setFrame(rightFrame);
            actor.setAnimMode(animMode);
        } else if (dir == leftDir) {
            actor.setFrame(leftFrame);
            actor.setAnimMode(animMode);
        }
    }

    /** Draws the closing curtain bands at the top and bottom. */
    private void drawCurtain(Graphics g, int color) {
        // Saves and restores the clip and colour so later drawing is unaffected, and draws bands
        // curtainOffset tall at the top and at curtainY.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int oldColor = g.getColor();
        g.setColor(color);
        g.setClip(0, 0, fieldWidth, fieldHeight);
        g.fillRect(0, 0, fieldWidth, curtainOffset);
        g.fillRect(0, curtainY, fieldWidth, curtainOffset);
        g.setColor(oldColor);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Empty, so every sound-effect call in this class has no effect.
     */
    public void playEffect() {}
}
