/*
 * Runs a MIDlet game's menus, options, statistics and high-score table, switching Display screens
 * on commands and key presses and storing five scores plus the settings in a record store. The
 * constructor has to call initCommands before loadScores and showMainMenu, because both build
 * menus from the command arrays it fills. commandAction dispatches on Command identity and
 * onKeyPressed on raw key codes, and both branch on screenState, which each show method sets to
 * say which screen is current. A finished game goes from endGameCommand to the statistics list
 * (state 9), and from there either to name entry (state 10) and addHighScore, or back to the main
 * menu. Scores are saved on every insertion and again in destroyApp.
 */
package cysavio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Texts;
import unnamed.ListScreen;
import unnamed.MenuScreen;
import unnamed.IntListener;
import unnamed.NameEntryScreen;
import unnamed.CommandTask;
import unnamed.CysaVioCanvas;

public class CysaVioMidlet extends MIDlet implements CommandListener, IntListener {
    public static CysaVioMidlet currentMidlet;
    private String[]  highScoreNames = null;
    /**
     * Five scores in table order; onKeyPressed finds the insert slot by scanning from index 0, and
     * addHighScore shifts the lower entries down, so the table stays in the order that loadScores
     * or earlier insertions left it.
     */
    private int[] highScores = new int[5];
    /**
     * Score of the last ended game, read from the canvas before it is stopped and compared against
     * highScores when the statistics screen is left.
     */
    private int lastScore;
    /**
     * Row chosen in state 9 for the new score and read again in state 10 once a name is entered;
     * it is 0 to 4 whenever it is used.
     */
    private byte insertSlot;
    private String playerName;
    private NameEntryScreen nameInputScreen;

    public static Command backCommand       = new Command(Texts.backLabel, Command.BACK, 1);
    /**
     * continueCommand, confirmCommand and resetCommand share a label but are separate objects, and
     * commandAction tells them apart by reference.
     */
    public static Command continueCommand   = new Command(Texts.okLabel, Command.OK, 1);
    public static Command selectCommand     = new Command(Texts.selectLabel, Command.OK, 1);
    public static Command confirmCommand    = new Command(Texts.okLabel, Command.OK, 1);
    public static Command statisticsCommand = new Command(Texts.statisticsLabel, Command.OK, 1);
    public static Command resetCommand      = new Command(Texts.okLabel, Command.OK, 1);
    
    /**
     * These commands share one label and are told apart only by reference; startGameCommand and
     * cleanupCommand are fed to commandAction from inside commandAction itself.
     */
    public static Command optionsCommand    = new Command(Texts.commonLabel,  Command.SCREEN, 0);
    public static Command helpCommand       = new Command(Texts.commonLabel, Command.SCREEN, 0);
    public static Command cancelCommand     = new Command(Texts.commonLabel, Command.SCREEN, 0);
    public static Command startGameCommand  = new Command(Texts.commonLabel, Command.SCREEN, 0);
    public static Command cleanupCommand    = new Command(Texts.commonLabel, Command.SCREEN, 0);
    public static Command endGameCommand  = new Command(Texts.endGameLabel,  Command.BACK, 0);
    public static Command resumeCommand = new Command(Texts.resumeLabel, Command.OK, 0);
    
    /**
     * initCommands replaces these with new instances, so after construction commandAction compares
     * against those instances, not the ones created here.
     */
    public static Command playCommand = new Command(Texts.playLabel, Command.SCREEN, 0);
    public static Command showHighScoresCommand    = new Command(Texts.highScoresLabel, Command.SCREEN, 0);
    public static Command showDifficultyCommand  = new Command(Texts.difficultyLabel, Command.SCREEN, 0);
    public static Command showOptionsCommand   = new Command(Texts.optionsLabel, Command.SCREEN, 0);
    public static Command showHelpCommand    = new Command(Texts.helpLabel, Command.SCREEN, 0);
    public static Command quitCommand     = new Command(Texts.quitLabel, Command.SCREEN, 0);

    /**
     * initCommands installs a different order (play, high scores, options, help), and that is the
     * order the main menu shows.
     */
    public static Command[] mainMenuCommands = { playCommand,
    showOptionsCommand, showHighScoresCommand, showHelpCommand };
    /**
     * Index 0 turns sound on and index 1 turns it off; the options row shows whichever one flips
     * the current state.
     */
    public static Command[] soundOptionCommands = new Command[2];
    public static Command[] difficultyCommands = new Command[2];

    //difficulty choices in the options menu
    public static Command[] setDifficultyCommands = new Command[3];

    /**
     * The three options rows are: show difficulty, the sound toggle and the difficulty cycle.
     * commandAction swaps rows 1 and 2 in place, and the array stays null until loadScores or
     * showOptionsMenu builds it.
     */
    public static Command[] activeCommands = null;

    public static Command classicCommand = new Command(Texts.classicLabel, Command.SCREEN, 0);
    public static Command storyCommand = new Command(Texts.storyLabel, Command.SCREEN, 0);

    /**
     * Filled by initCommands with classic then story; showGameModeMenu shows exactly two rows.
     */
    public static Command[] gameModeCommands;

//extra commands
    public static Command skipCommand = null;

//option commands
    public static Command[] optionCommands = new Command[6];

    public static Command[] extraCommands = null;

//resources
    public static Image titleImage;

//settings
    public byte difficulty = 0;
    /**
     * saveScores writes difficulty, soundEnabled, musicEnabled and volume as the sixth record, and
     * loadScores reads them back; vibrationOn is not stored.
     */
    public boolean soundEnabled = true;
    public boolean vibrationOn = false;
    public boolean musicEnabled  = true;
    public byte volume = 11;

//screens
    public static CysaVioCanvas game = null;
    public static Display display = null;
    /**
     * Runs the CommandTask objects from scheduleCommand and is cancelled in destroyApp.
     */
    private Timer timer = null;
    private MenuScreen menuScreen = null;
    /**
     * List or message canvas used by states 6 to 9; createMenu clears it whenever a menu is built.
     */
    public ListScreen canvasScreen = null;
    /**
     * Scroll row of the help and difficulty screens; onKeyPressed clamps it and createMenu resets
     * it to 0.
     */
    private int selectedIndex = 0;
    /**
     * Main-menu row, saved before leaving for a submenu and restored when the main menu is
     * rebuilt.
     */
    private int lastSelection = 0;
    /**
     * Row highlighted when the options or game mode menu is rebuilt; the toggle handlers set it to
     * the toggled row for a moment.
     */
    private int menuSelection = 0;
    // 1 main menu, 2 options, 3 game mode, 5 game, 6 high scores, 7 help, 8 difficulty, 9 statistics, 10 name entry
    private int screenState = 1;

//gameplay
    private byte startLevel = 0;
    private boolean storyMode = false;

    private boolean pendingFlag = false;

    public static CysaVioMidlet midlet;
    public static boolean initialized = false;
    public boolean started;

    /**
     * Raw key codes compared in onKeyPressed; commandAction reuses continueKeyCode, so on the
     * statistics screen the OK command takes the same path as the key.
     */
    public int continueKeyCode = -6;
    public int backKeyCode = -7;

    public static String marker = "notNull";


    /**
     * The order matters here. initCommands fills the arrays that loadScores uses for
     * activeCommands and that showMainMenu uses for its rows. showMainMenu also sets menuScreen,
     * which startApp needs.
     */
    public CysaVioMidlet() {
        try {
            titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
            e.printStackTrace();
            game.lastError = "midlt";

        }
        timer = new Timer();
        display = Display.getDisplay(this);
        midlet = this;
        initCommands();
        loadScores();
        showMainMenu(true);

        CysaVioCanvas.introEnabled = false;
    }

    /**
     * startApp can run again after a pause, so started limits the intro to the first call.
     */
    public void startApp() throws MIDletStateChangeException {
        currentMidlet = this;
        if (!started) {
            menuScreen.playIntro();
            started = true;
        }
    }

    public void pauseApp() {
    }

    /**
     * Cancelling the timer drops any scheduled commands still pending; scores and settings are
     * written once more on exit.
     */
    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        timer.cancel();
        saveScores();
    }

    /**
     * Dispatches on Command identity and the first matching branch wins; the name-entry branch
     * comes first, so OK in state 10 is not taken by the general selectCommand branch further
     * down.
     */
    public void commandAction(Command c, Displayable d) {
        System.out.println(c.getLabel() + " is clicked" );
        if (screenState == 10 && (c == continueCommand || c == selectCommand)) {//set player name
            // The name screen is dropped after its text is read; addHighScore stores playerName at
            // insertSlot and saves the table.
            playerName = nameInputScreen.getName();
            nameInputScreen = null;
            addHighScore(lastScore, insertSlot);
            showHighScores();
        } else if (c == cancelCommand || c == skipCommand) {
            showMainMenu(false);
             
        } else if (c == showHighScoresCommand) {
            lastSelection = menuScreen.getSelectedIndex();
            screenState = 6;
            showHighScores();
        } else if (c == showOptionsCommand) {
            lastSelection = menuScreen.getSelectedIndex();
            showOptionsMenu();
        } else if (c == soundOptionCommands[1]) {
            // menuSelection points at the toggled row only while the menu is rebuilt, so the
            // cursor stays on that row; it is then restored for later rebuilds.
            int oldSelection = menuSelection;
            soundEnabled = false;
            menuSelection = 1;
            // Swapping the row in place keeps the toggle offering the opposite action: with sound
            // off, row 1 offers soundOptionCommands[0] to turn it back on.
            activeCommands[1] = soundOptionCommands[0];
            showOptionsMenu();
            menuSelection = oldSelection;
        } else if (c == soundOptionCommands[0]) {
            int oldSelection = menuSelection;
            soundEnabled = true;
            menuSelection = 1;
            activeCommands[1] = soundOptionCommands[1];
            showOptionsMenu();
            menuSelection = oldSelection;
        } else if (c == setDifficultyCommands[0]) {
            int oldSelection = menuSelection;
            difficulty = 1;
            menuSelection = 2;
            activeCommands[2] = setDifficultyCommands[1];
            showOptionsMenu();
            menuSelection = oldSelection;
        } else if (c == setDifficultyCommands[1]) {

            int oldSelection = menuSelection;
            difficulty = 2;
            menuSelection = 2;
            activeCommands[2] = setDifficultyCommands[2];
            showOptionsMenu();
            menuSelection = oldSelection;
        } else if (c == setDifficultyCommands[2]) {
            int oldSelection = menuSelection;
            difficulty = 0;
            menuSelection = 2;
            activeCommands[2] = setDifficultyCommands[0];
            showOptionsMenu();
            menuSelection = oldSelection;
        } else if (c == playCommand) {
            lastSelection = menuScreen.getSelectedIndex();
            showGameModeMenu();
        } else if (c == resetCommand) {
            System.gc();
            lastSelection = 0;
            showMainMenu(false);
        } else if (c == classicCommand) {
            storyMode = false;
            lastSelection = menuScreen.getSelectedIndex();
            startLevel = 0;
            CysaVioCanvas.introEnabled = false;
            // Recursing through startGameCommand keeps game creation in a single branch.
            commandAction(startGameCommand, null);
        } else if (c == storyCommand) {
            // Story mode starts at level 34 instead of 0.
            startLevel = 34;
            storyMode = true;
            CysaVioCanvas.introEnabled = false;
            // Once startGame has built the canvas, it is run on a new thread; the classic branch
            // starts no thread here.
            commandAction(startGameCommand, null);
            (new Thread(game)).start();
        } else if (c == startGameCommand) {
            System.out.println("start game");
            startGame();
        } else if (c == quitCommand) {
            try {
                // destroyApp saves scores before notifyDestroyed ends the MIDlet; the checked
                // exception is ignored.
                destroyApp(true);
                notifyDestroyed();
            } catch (MIDletStateChangeException e) {
            }
        } else if (c == showHelpCommand) {
            lastSelection = menuScreen.getSelectedIndex();
            showHelpMenu();
        } else if (c == showDifficultyCommand) {
            showDifficultyMenu();
        } else if (c == backCommand) {
            // Back goes one level up, depending on which screen set screenState; states not listed
            // here do nothing.
            switch (screenState) {
                case 2:
                case 3:
                case 6:
                case 7:
                    showMainMenu(false);
                    break;

                case 4:
                    showGameModeMenu();
                    break;

                case 8:
                    showOptionsMenu();
                    break;
                default:

                    break;
            }
        } else if (c == selectCommand || c == continueCommand) {
            switch (screenState) {
                case 6:
                    try {
                        System.gc();
                        showMainMenu(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 9:
                    // Sends the OK command down the same continue-key path in onKeyPressed.
                    onKeyPressed(continueKeyCode);
                    break;
                default:


                    break;
            }
        } else if (c == resumeCommand) {
            if (CysaVioMidlet.game != null) {
                game.setPaused(false);
            }
        } else if (c == endGameCommand) {
            // Stats and score have to be read before cleanupCommand stops the game and clears the
            // reference.
            int[] stats = game.getStats();
            lastScore = (int) game.getScore();
            commandAction(cleanupCommand, null);
            showStatistics(this, CysaVioMidlet.resetCommand, stats);
        } else if (c == cleanupCommand) {
            try {
                // Anything thrown while stopping the canvas is swallowed.
                if (game != null) {
                    game.stopGame();
                    game = null;
                }
                System.gc();
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Handles raw key codes from the list screens: scrolling in help and difficulty, back from
     * those screens and from high scores, and the continue step out of statistics.
     */
    public void onKeyPressed(int key) {
        switch (screenState) {
            case 7:
            case 8:
                switch (key) {
                    case Canvas.KEY_NUM8:
                    case Canvas.DOWN:
                        // Clamped to the last row, so pressing down on the final line stays there
                        // instead of wrapping.
                        if (++selectedIndex >= canvasScreen.getCount()) {
                            selectedIndex = canvasScreen.getCount() - 1;
                        }
                        canvasScreen.setSelectedIndex(selectedIndex);
                        canvasScreen.repaint();
                        canvasScreen.serviceRepaints();

                        break;
                    case Canvas.KEY_NUM2:
                    case Canvas.UP:
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                        canvasScreen.setSelectedIndex(selectedIndex);
                        canvasScreen.repaint();
                        canvasScreen.serviceRepaints();
                        break;
                }
                // The difficulty screen goes back to options; help falls through to the main-menu
                // back check below.
                if (screenState == 8 && key == backKeyCode) {
                    showOptionsMenu();
                    break;
                }
                // falls through to the back-key check
            case 6:
                if (key == backKeyCode) {
                    showMainMenu(false);
                }
                break;
            case 9:
                if (key == continueKeyCode) {

                    canvasScreen = null;
                    System.gc();
                    byte i = 0;
                    boolean newScore = false;
                    // The first slot with a strictly lower score wins, and break skips the i++, so
                    // i is that slot. With scores 500, 300, 200, 100, 0 and lastScore 250, i
                    // becomes 2. A tie does not displace an entry, and with no lower score i ends
                    // at 5 and newScore stays false.
                    for (; i < 5 && !newScore; i++) {
                        if (lastScore > highScores[i]) {
                            newScore = true;
                            break;
                        }
                    }
                    insertSlot = i;
                    if (newScore) {
                        // State 10 makes the next OK or select in commandAction store the score
                        // under the entered name.
                        screenState = 10;
                        nameInputScreen = new NameEntryScreen(this);
                        display.setCurrent(nameInputScreen);
                    } else  {
                        showMainMenu(false);
                    }
                }
        }
    }

    public void onLevelChanged(int level) {
    }

    public void onCountChanged(int count) {
    }

    public void showDifficultyMenu() {
        showMessage(Texts.difficultyTitle, Texts.difficultyText, null, backCommand);
        screenState = 8;
    }

    public void showHelpMenu() {
        showMessage(Texts.helpTitle, Texts.helpText, null, backCommand);
        screenState = 7;
    }

    /**
     * If a game object is still held, its sprites, images and map are nulled first so their memory
     * can be reclaimed before the menu is built.
     */
    public void showMainMenu(boolean showIntro) {
        if (CysaVioMidlet.game != null) {
            if (game.enemies != null) {
                int i = 0;
                for (; i < game.enemies.length; i++) {
                    game.enemies[i] = null;
                }
                game.enemies = null;
            }
            game.cysaVio = null;
            game.ratImage = null;
            game.batImage = null;
            game.itemSprites = null;
            game.shot = null;
            game.enemyBullets = null;
            game.spriteLayer = null;
            game.sprites = null;
            game.offscreen = null;
            game.frameImage = null;
            game.backgroundEffect = null;
            game.itemImages = null;
            marker = "TRUE";
            game.effectImage = null;
            game.levelMap = null;
        }

        // lastSelection puts the cursor back on the row used to leave the main menu.
        menuScreen = createMenu(mainMenuCommands, selectCommand, quitCommand, titleImage, null, 24, lastSelection, mainMenuCommands.length, false);
        screenState = 1;
    }

    public void showOptionsMenu() {
        //show default options if needed
        if (activeCommands == null) {

            // Built only when loadScores left it null. Row 1 offers the opposite of the current
            // sound state and row 2 is setDifficultyCommands[difficulty], so difficulty has to be
            // 0 to 2.
            activeCommands = new Command[]{
                        showDifficultyCommand,
                        soundEnabled ? soundOptionCommands[1] : soundOptionCommands[0],
                        setDifficultyCommands[difficulty],
                    };
        }

        menuScreen = createMenu(activeCommands, selectCommand, backCommand, titleImage, null, 24, menuSelection, activeCommands.length, false);

        screenState = 2;
    }

    public void showGameModeMenu() {
        // Two visible rows match the two entries of gameModeCommands; the cursor starts at
        // menuSelection.
        menuScreen = createMenu(gameModeCommands, selectCommand, backCommand, titleImage, null, 24, menuSelection, 2, false);
        screenState = 3;
    }

    public void startGame() {
        // A game that already exists is left alone, so repeated start commands do nothing.
        if (CysaVioMidlet.game == null) {
            try {

                // The menu and list screens are released and collected before the canvas is
                // allocated, to leave memory for it.
                menuScreen = null;
                canvasScreen = null;
                System.gc();
                CysaVioMidlet.game = new CysaVioCanvas(this, display, endGameCommand, resumeCommand, startLevel, difficulty, storyMode);
                screenState = 5;
                // Level objects are set up before the level intro is shown.
                CysaVioMidlet.game.initLevelObjects();
                CysaVioMidlet.game.showLevelIntro();
                System.gc();
            } catch (Exception e) {
                game.lastError = "playGame";
            }
        }

    }

    /**
     * Stops any game still running, then shows body[0] to body[3] as four label and value pairs,
     * so body needs at least four entries.
     */
    public void showStatistics(CommandListener l, Command c, int[] body) {
        try {
                    if (game != null) {
                        game.stopGame();
                        game = null;
                    }
                    System.gc();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                String[] stats = new String[8];
                 stats[0] = "Targets Hit  :";
                 stats[1] = Integer.toString(body[0]);
                 stats[2] = "Shots Fired  :";
                 stats[3] = Integer.toString(body[1]);
                 stats[4] = "Accuracy      :";
                 stats[5] = Integer.toString(body[2]);
                 stats[6] = "Power-ups  :";
                 stats[7] = Integer.toString(body[3]);

        // State 9 is set before the list appears, so both the continue key and the OK command lead
        // to the high-score check in onKeyPressed.
        screenState = 9;
        showList("STATISTICS:", stats, continueCommand, null, true);
    }

    /**
     * Both commands are passed to the ListScreen and also added to it; the listeners are attached
     * after the screen is made current.
     */
    public void showList(String title, String[] data, Command c1, Command c2, boolean keepContent) {
        canvasScreen = new ListScreen(
                null,
                null,
                null,
                title,
                data,
                keepContent,
                c1, c2, 0);
        canvasScreen.lineGap = 0;
        canvasScreen.backgroundColor = 0xE8E6E6;
        if (c1 != null) {
            canvasScreen.addCommand(c1);
        }
        if (c2 != null) {
            canvasScreen.addCommand(c2);
        }

        display.setCurrent(canvasScreen);
        canvasScreen.repaint();
        canvasScreen.setIntListener(this);
        canvasScreen.setCommandListener(this);
    }

    /**
     * Builds and shows a styled menu, then clears canvasScreen. The selectedIndex parameter
     * shadows the field, so the reset below touches the list scroll position, not the menu's
     * starting row.
     */
    public MenuScreen createMenu(Command[] menuCommands, Command forwardCommand, Command backwardCommand, Image titleImage, String titleOverlayImagePath, int menuOffset, int selectedIndex, int visibleRows, boolean isPlain) {
        Image overlayImage = null;
        // A missing or unreadable overlay image is ignored and the menu gets none.
        if (titleOverlayImagePath != null) {
            try {
                overlayImage = Image.createImage(titleOverlayImagePath);

            } catch (Exception e) {
            }
        }
        MenuScreen newMenu = new MenuScreen(menuCommands, titleImage, overlayImage, null, backwardCommand, forwardCommand, this, selectedIndex, visibleRows);
        newMenu.topOffset = menuOffset;
        newMenu.marginX = 10;
        newMenu.backgroundColor = 0x000000;
        newMenu.lineGap = 0;
        newMenu.highlightColor = 0xE8E6E6;
        newMenu.textColor = 0x6C6F4A;
        newMenu.fontFace = Font.FACE_SYSTEM;

        if (isPlain) {
            newMenu.fontStyle = Font.STYLE_PLAIN;
            newMenu.fontSize = Font.SIZE_MEDIUM;
        } else {
            newMenu.fontStyle = Font.STYLE_BOLD;
            newMenu.fontSize = Font.SIZE_MEDIUM;
        }
        display.setCurrent(newMenu);
        canvasScreen = null;
        // Resets the field, so the next help or difficulty screen opens at its first row.
        this.selectedIndex = 0;
        return newMenu;
    }

    /**
     * Opens a text screen at the current scroll row, which createMenu has reset to 0 when the
     * screen is reached from a menu.
     */
    public void showMessage(String title, String body, Command c1, Command c2) {
        canvasScreen = new ListScreen(
                4,
                0,
                -1,
                -1,
                null,
                null,
                null,
                title,
                body,
                selectedIndex, c1, c2);
        canvasScreen.lineGap = 0;
        canvasScreen.backgroundColor = 0xE8E6E6;
        if (c1 != null) {
            canvasScreen.addCommand(c1);
        }
        if (c2 != null) {
            canvasScreen.addCommand(c2);
        }

        display.setCurrent(canvasScreen);
        canvasScreen.repaint();
        // serviceRepaints waits for the pending paint to finish before the listeners are attached.
        canvasScreen.serviceRepaints();
        canvasScreen.setCommandListener(this);
        canvasScreen.setIntListener(this);

    }

    /**
     * The delay is in milliseconds, as java.util.Timer takes it; once destroyApp has cancelled the
     * timer, scheduling throws IllegalStateException.
     */
    public void scheduleCommand(Command command, Displayable d, long delay) {
        timer.schedule(new CommandTask(this, command, d), delay);
    }


    /**
     * Replaces the commands created by the field initialisers and fills the option arrays. It has
     * to run before any menu is built or any command is compared, because commandAction checks
     * identity against these objects.
     */
    private void initCommands() {
        playCommand = new Command(Texts.playLabel, Command.SCREEN, 0);
        showHighScoresCommand    = new Command(Texts.highScoresLabel, Command.SCREEN, 0);
        showDifficultyCommand  = new Command(Texts.difficultyLabel, Command.SCREEN, 0);
        showOptionsCommand   = new Command(Texts.optionsLabel, Command.SCREEN, 0);
        showHelpCommand    = new Command(Texts.helpLabel, Command.SCREEN, 0);
        quitCommand     = new Command(Texts.quitLabel, Command.SCREEN, 0);

        mainMenuCommands = new Command[]{ playCommand,
        showHighScoresCommand, showOptionsCommand, showHelpCommand };

        classicCommand = new Command(Texts.classicLabel, Command.SCREEN, 0);
        storyCommand   = new Command(Texts.storyLabel, Command.SCREEN, 0);

        gameModeCommands = new Command[]{classicCommand, storyCommand };


        soundOptionCommands[0] = new Command(Texts.soundOnLabel, Command.SCREEN, 0);
        soundOptionCommands[1] = new Command(Texts.soundOffLabel, Command.SCREEN, 0);
        difficultyCommands[0] = new Command(Texts.lowLabel, Command.SCREEN, 0);
        difficultyCommands[1] = new Command(Texts.highLabel, Command.SCREEN, 0);
        // Indexes 0 to 2 line up with difficulty values 0 to 2 through the cycling handlers in
        // commandAction.
        setDifficultyCommands[0] = new Command(Texts.mediumLabel, Command.SCREEN, 0);
        setDifficultyCommands[1] = new Command(Texts.hardLabel, Command.SCREEN, 0);
        setDifficultyCommands[2] = new Command(Texts.easyLabel, Command.SCREEN, 0);
        endGameCommand = new Command(Texts.endGameLabel, Command.BACK, 0);
        resumeCommand = new Command(Texts.resumeLabel, Command.OK, 0);
    }



    /**
     * Inserts at slot by shifting entries slot to 3 one place down and dropping the old fifth, so
     * slot must be 0 to 4. For slot 2: entry 4 takes 3, entry 3 takes 2, then slot 2 gets
     * playerName and the score, and the table is saved at once.
     */
    public void addHighScore(int score, byte slot) {
        byte i = 4;
        while (i >= slot + 1) {
            highScores[i] = highScores[i - 1];
            highScoreNames[i] = highScoreNames[i - 1];
            i--;
        }
        highScoreNames[slot] = playerName;
        highScores[slot] = score;
        saveScores();
    }

    /**
     * Writes the store as six records: five name and score pairs, then one settings record.
     */
    private void saveScores() {
        RecordStore recordStore = null;
        byte[][] records = new byte[5][16];

        try {
            // All five entries are encoded before the store is touched, so it is deleted only once
            // every entry has encoded; writeUTF throws on a null name.
            for (int i = 0; i < records.length; i++) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(16);
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(highScoreNames[i]);
                dos.writeInt(highScores[i]);
                dos.close();
                records[i] = bos.toByteArray();
            }
        } catch (Exception e) {
            // the saved store stays as it is
            e.printStackTrace();
            return;
        }

        try {
            // Deleting first makes the new store number its records from 1, which loadScores
            // relies on when it reads IDs 1 to 6; a missing store is ignored here.
            RecordStore.deleteRecordStore("vhrms");
        } catch (Exception e) {
        }

        try {
            recordStore = RecordStore.openRecordStore("vhrms", true);
        } catch (Exception e) {
            recordStore = null;
            e.printStackTrace();
            return;
        }

        try {
            // A failed add is logged and the loop goes on with the next entry.
            for (int index = 0; index < records.length; index++) {
                try {
                    recordStore.addRecord(records[index], 0, records[index].length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Settings layout is one byte each for difficulty, the sound flag, the music flag and
            // volume; it is added after the scores so it gets ID 6.
            byte[] savedSettingsBuffer = new byte[4];
            savedSettingsBuffer[0] = difficulty;
            savedSettingsBuffer[1] = soundEnabled ? (byte) 0x01 : (byte) 0x00;
            savedSettingsBuffer[2] = musicEnabled ? (byte) 0x01 : (byte) 0x00;
            savedSettingsBuffer[3] = volume;

            recordStore.addRecord(savedSettingsBuffer, 0, savedSettingsBuffer.length);

            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads score IDs 1 to 5 and settings ID 6, then rebuilds activeCommands from the loaded
     * settings. A missing store or a damaged record gives default names, zero scores and default
     * settings.
     */
    private void loadScores() {
        int i;
        RecordStore recordStore = null;
        byte[][] records = new byte[5][16];
        highScoreNames = new String[5];


        try {
            recordStore = RecordStore.openRecordStore("vhrms", false);

            try {
                for (i = 0; i < records.length; i++) {
                    // Record IDs start at 1, so entry i is stored under ID i + 1.
                    ByteArrayInputStream bis = new ByteArrayInputStream(recordStore.getRecord(i + 1));
                    DataInputStream dis = new DataInputStream(bis);
                    highScoreNames[i] = dis.readUTF();
                    highScores[i] = dis.readInt();
                    dis.close();
                }

                byte[] savedSettingsBuffer = recordStore.getRecord(6);

                difficulty = savedSettingsBuffer[0];
                // Flags are written as 0 or 1; any non-zero byte reads as on.
                soundEnabled = savedSettingsBuffer[1] != 0;
                musicEnabled = savedSettingsBuffer[2] != 0;
                volume = savedSettingsBuffer[3];

                recordStore.closeRecordStore();
                activeCommands = new Command[]{
                            showDifficultyCommand,
                            soundEnabled ? soundOptionCommands[1] : soundOptionCommands[0],
                            setDifficultyCommands[difficulty],
                        };

            } catch (Exception e) {
                // a damaged record: the defaults below
                e.printStackTrace();
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (RecordStoreNotFoundException e) {
            recordStore = null;
        } catch (Exception e) {
            recordStore = null;
            e.printStackTrace();
            return;
        }

        // Null here means either no store or a failed read; a full read leaves recordStore set and
        // skips the defaults.
        if (recordStore == null) {
            // no saved data: default scores and settings
            highScoreNames = new String[5];
            highScoreNames[0] = "Ivo";
            highScoreNames[1] = "Lena";
            highScoreNames[2] = "Otto";
            highScoreNames[3] = "Rita";
            highScoreNames[4] = "Sven";

            for (i = 0; i < highScores.length; i++) {
                highScores[i] = 0;
            }

            // The default difficulty is 1 with sound on, so row 1 offers soundOptionCommands[1].
            difficulty = 1;
            soundEnabled = true;
            musicEnabled = true;
            volume = 11;
            activeCommands = new Command[]{
                        showDifficultyCommand,
                        soundOptionCommands[1],
                        setDifficultyCommands[difficulty],
                    };
        }
    }

    /**
     * Interleaves names and scores into ten lines, name then score for each entry, shown with only
     * a back command; any exception is logged and the current screen stays.
     */
    public void showHighScores() {
        try {
            String[] scores = new String[10];
            screenState = 6;
            for (int index = 0; index < 5; index++) {
                scores[index * 2] = highScoreNames[index];
                scores[index * 2 + 1] = "" + highScores[index];
            }
            showList("HIGHSCORES:", scores, null, backCommand, true);
        } catch (Exception e) {
            System.out.println("EXCEPTION DISPLAYINH HI SCORES " + e);
        }
    }

}
