/*
 * Plays whole games through CysaVioMidlet and the simulated phone's keys and soft keys, waiting on
 * the canvas's fields as its game thread runs. The helpers start a game mode, read the story text,
 * dismiss it, clear a level through hitEnemy, and hold a key until a field reaches a value. Tests
 * cover walking limits, striking and shooting, moving to the next level, pausing, losing lives,
 * the story ending, music and a second game. Health is refilled inside each wait loop, so Van
 * Helsing cannot die while a test waits.
 */
package cysavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.CysaVioCanvas;
import unnamed.GameData;
import unnamed.Sprite;
import unnamed.Texts;

/** Plays the game through the canvas CysaVioMidlet creates and runs, with the phone's keys. */
public class GameTest {
    private CysaVioMidlet midlet;
    /**
     * Set by play() to the canvas the midlet created; num() reads its private fields.
     */
    private CysaVioCanvas game;

    @Before
    public void start() throws Exception {
        midlet = Phone.start();
        // a game that a failed test left on its last text would hold these over to the next
        CysaVioCanvas.gameOver = false;
        CysaVioCanvas.victory = false;
    }

    @After
    public void stop() {
        Phone.stop();
    }

    private int num(String name) throws Exception {
        return ((Number) Phone.field(game, name)).intValue();
    }

    /** Play, then the game mode's item; waits for the canvas. */
    private void play(String... mode) throws Exception {
        Phone.press("SELECT");
        // The first press selects Play from the main menu; the next keys choose the mode, where
        // SELECT picks Classic and DOWN then SELECT picks Story.
        Phone.press(mode);
        Phone.waitFor(() -> CysaVioMidlet.game != null && Phone.current() == CysaVioMidlet.game);
        game = CysaVioMidlet.game;
    }

    private String text() throws Exception {
        Phone.waitFor(() -> game.screenState == 3 && Phone.commands().contains("OK"));
        // Waits until the text screen (state 3) has its OK command, then returns the first line of
        // its first page.
        return ((String[][]) Phone.field(game, "pageLines"))[0][0];
    }

    /** OK on the story text; waits until the level runs. */
    private void ok() throws Exception {
        Phone.soft("OK");
        Phone.waitFor(() -> game.gameState == 4 && game.screenState == 1);
    }

    /** Strikes every enemy through the game's own hit rule until the level shows its exit. */
    private void clearLevel() throws Exception {
        // Each group has three entries in the level's table.
        int groups = CysaVioCanvas.levelEnemyTable[num("levelIndex")].length / 3;
        Phone.waitFor(() -> {
            Phone.set(game, "health", (short) 100);
            for (int group = 0; group < groups; group++) {
                // Every group is struck once per try until the game reaches state 9, the open
                // exit.
                game.hitEnemy(group, (byte) 0);
            }
            return game.gameState == 9;
        });
    }

    private void hold(String key, String field, int value) throws Exception {
        Phone.waitFor(() -> {
            Phone.set(game, "health", (short) 100);
            // Holds the key for 100 ms at a time until the field reaches the value, which is how
            // the tests find the walking limits.
            Phone.hold(key, 100);
            return num(field) == value;
        });
    }

    @Test
    public void classicShowsTheStoryTextThenTheLevelWalkedWithinItsGround() throws Exception {
        play("SELECT");
        assertTrue(text().startsWith("Paris 1892..."));
        ok();
        assertEquals(3, game.enemies.length);
        // Item 0 is shown when the first level starts.
        assertTrue(((boolean[]) Phone.field(game, "itemShown"))[0]);
        int[] tile = new int[1];
        game.offscreen.getRGB(tile, 0, 1, 30, 30, 1, 1);
        assertEquals(0x404850, tile[0] & 0xFFFFFF);
        Image screen = Image.createImage(176, 176);
        Phone.waitFor(() -> {
            game.paint(screen.getGraphics());
            int[] bar = new int[1];
            screen.getRGB(bar, 0, 1, 3, 2, 1, 1);
            // Paints repeatedly until that colour appears at (3, 2), since the game thread may not
            // have drawn it yet.
            return (bar[0] & 0xFFFFFF) == 0x26D78C;
        });
        int x = num("vanX");
        Phone.hold("RIGHT", 100);
        assertTrue(num("vanX") > x);
        // The walking limits are the frame width less 5 on the left, the level's top boundary
        // going up, and 176 - 27 going down.
        hold("4", "vanX", game.cysaVio.getWidth() - 5);
        hold("UP", "vanY", GameData.topBoundary[0]);
        hold("8", "vanY", 176 - 27);
    }

    @Test
    public void fireOr5StrikesAndThe1And3KeysTurnAndShoot() throws Exception {
        play("SELECT");
        ok();
        Phone.waitFor(() -> {
            Phone.set(game, "health", (short) 100);
            // Either SELECT or 5 strikes, picked at random, until one of the three enemies is
            // down.
            Phone.press(Math.random() < 0.5 ? "SELECT" : "5");
            return num("enemiesAlive") < 3;
        });
        game.pickUpItem((byte) 1);
        shoot("1");
        assertEquals(1, game.cysaVio.getDirection());
        int from = game.shot[1];
        // The first wait passes once the shot moves left of where it started or disappears; the
        // second waits for it to disappear.
        Phone.waitFor(() -> game.shot[0] == -1 || game.shot[1] < from);
        Phone.waitFor(() -> game.shot[0] == -1);
        shoot("3");
        assertEquals(9, game.cysaVio.getDirection());
        // Each turn-and-fire key fires one shot, so 2 shots are counted in total.
        assertEquals(2, num("shots"));
    }

    /** Presses the key until the pistol fires: an enemy in reach takes a strike instead. */
    private void shoot(String key) throws Exception {
        int ammo = num("ammo");
        // Pressed repeatedly because an enemy within reach takes a strike and the pistol does not
        // fire.
        Phone.waitFor(() -> {
            Phone.press(key);
            return num("ammo") < ammo;
        });
    }

    @Test
    public void clearedLevelShowsItsExitAndTheRightEdgeLeadsOnWithTheChapterCard() throws Exception {
        play("SELECT");
        // Level 9 is set while the story text is still up, so the level loaded on OK is 9.
        Phone.set(game, "levelIndex", (byte) 9);
        ok();
        // a load that the host's command list broke off runs again on the next frame
        game.gameState = 1;
        Phone.waitFor(() -> game.gameState == 4);
        clearLevel();
        boolean[] card = new boolean[1];
        int[] cardFrame = {-1};
        Thread watch = new Thread(() -> {
            try {
                // Polls from a second thread while the main thread holds RIGHT, and stops once the
                // card is seen or the next level starts loading (state 1).
                while (!card[0] && num("gameState") != 1) {
                    if (num("gameState") == 5 && num("completeTimer") > 0) {
                        // the card stays up over the game's frames
                        cardFrame[0] = cardFrame[0] < 0 ? num("frameCount") : cardFrame[0];
                        // The card counts only once state 5 with a running completeTimer has
                        // lasted past one more frame than when it was first seen.
                        card[0] = num("frameCount") > cardFrame[0] + 1;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        watch.start();
        hold("RIGHT", "levelIndex", 10);
        // Holding RIGHT past the open exit must bring levelIndex to 10; the watcher is given up to
        // 15 seconds.
        watch.join(15000);
        assertTrue(card[0]);
        assertEquals("Paris", game.levelName((byte) 9));
        assertTrue(text().startsWith("You've defeated Mr. Hyde."));
    }

    @Test
    public void menuPausesResumePlaysOnAndQuitShowsTheStatistics() throws Exception {
        play("SELECT");
        ok();
        Phone.soft("Menu");
        Phone.waitFor(() -> game.suspended);
        // While suspended, the frame count must not change for 300 ms.
        int frame = num("frameCount");
        Thread.sleep(300);
        assertEquals(frame, num("frameCount"));
        Phone.soft("Resume");
        Phone.waitFor(() -> num("frameCount") > frame);
        Phone.soft("Menu");
        Phone.soft("Quit");
        assertEquals("STATISTICS:", Phone.page()[0]);
        // Quit shows the statistics page and clears the midlet's game.
        assertNull(CysaVioMidlet.game);
    }

    @Test
    public void lostHealthCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        play("SELECT");
        ok();
        Phone.set(game, "health", (short) -1);
        // Negative health costs a life: 3 lives drop to 2 and health refills to 100.
        Phone.waitFor(() -> num("lives") == 2 && num("health") == 100);
        Phone.set(game, "lives", (byte) 0);
        Phone.set(game, "health", (short) -1);
        // With no lives left, the game-over text is shown, and OK on it leads to state 8 and the
        // statistics page.
        assertEquals(game.gameOverText.substring(0, 10), text().substring(0, 10));
        Phone.soft("OK");
        Phone.waitFor(() -> game.gameState == 8);
        assertEquals("STATISTICS:", Phone.page()[0]);
    }

    @Test
    public void storyPlaysTheFinalLevelWhereTheMoonTurnsVanHelsingAndDraculaEndsIt() throws Exception {
        // DOWN then SELECT picks Story, which starts at level 34.
        play("DOWN", "SELECT");
        Phone.waitFor(() -> game.gameState == 4);
        assertEquals(34, num("levelIndex"));
        byte[] kinds = (byte[]) Phone.field(game, "enemyKinds");
        assertEquals(6, kinds[0]);
        assertEquals(8, kinds[1]);
        assertEquals(7, kinds[6]);
        Sprite cloud = (Sprite) Phone.field(game, "cloudSprite");
        assertNotNull(Phone.field(game, "moonSprite"));
        // Every enemy's health is set to 10 so that the strikes bring them down quickly.
        Arrays.fill((byte[]) Phone.field(game, "enemyHealth"), (byte) 10);
        Phone.waitFor(() -> {
            Phone.set(game, "health", (short) 100);
            for (int group = 0; group < 6; group++) {
                game.hitEnemy(group, (byte) 0);
            }
            // Stops once only one enemy is left alive.
            return num("enemiesAlive") == 1;
        });
        cloud.setOffset(8, 16);
        // The cloud at x 8 is expected to turn Van Helsing, and moving it to x 20 to turn him
        // back.
        Phone.waitFor(() -> transformed());
        cloud.setOffset(20, 16);
        Phone.waitFor(() -> !transformed());
        Phone.waitFor(() -> {
            Phone.set(game, "health", (short) 100);
            // Dracula is set to face the same way as Van Helsing before each strike, until the
            // closing text appears.
            game.enemies[6].setDirection(game.cysaVio.getDirection());
            game.hitEnemy(6, (byte) 0);
            return game.screenState == 3;
        });
        assertTrue(text().startsWith("Finally, you have"));
        Phone.soft("OK");
        assertEquals("STATISTICS:", Phone.page()[0]);
    }

    private boolean transformed() throws Exception {
        Phone.set(game, "health", (short) 100);
        // Health is refilled before each read, so waiting on the flag cannot end in a lost life.
        return (Boolean) Phone.field(game, "transformed");
    }

    @Test
    public void musicPlaysWithSoundOnClosesOnPauseAndStaysSilentWithSoundOff() throws Exception {
        play("SELECT");
        ok();
        Player paris = game.players[0];
        Phone.waitFor(() -> paris.getState() == Player.STARTED);
        Phone.soft("Menu");
        // Pausing closes the music player and sets the players array to null.
        Phone.waitFor(() -> game.players == null && paris.getState() == Player.CLOSED);
        Phone.soft("Resume");
        // Resuming creates a new array and fills it afterwards, so both the array and its first
        // entry are checked for null.
        Phone.waitFor(() -> {
            // the game sets up a new array before it fills it
            Player[] players = game.players;
            return players != null && players[0] != null && players[0].getState() == Player.STARTED;
        });
        Phone.soft("Menu");
        Phone.soft("Quit");
        Phone.soft("OK");
        // After Quit and OK on the statistics, this key path through the menus must end with sound
        // off, as the assertion on soundEnabled confirms; Back and UP UP then return the cursor to
        // Play.
        Phone.press("DOWN", "DOWN", "SELECT", "DOWN", "SELECT");
        Phone.soft("Back");
        Phone.press("UP", "UP");
        play("SELECT");
        ok();
        Thread.sleep(500);
        assertFalse(midlet.soundEnabled);
        // With sound off, the new game's first player must not be started.
        assertTrue(game.players[0].getState() != Player.STARTED);
    }

    @Test
    public void aSecondClassicGameRunsLikeTheFirst() throws Exception {
        play("SELECT");
        ok();
        Phone.soft("Menu");
        Phone.soft("Quit");
        assertEquals("STATISTICS:", Phone.page()[0]);
        Phone.soft("OK");
        play("SELECT");
        assertTrue(text().startsWith("Paris 1892..."));
        ok();
        int frame = num("frameCount");
        // The second game has to keep running past ten frames.
        Phone.waitFor(() -> num("frameCount") > frame + 10);
        assertEquals(Texts.chapterOneName, game.levelName((byte) 0));
    }
}
