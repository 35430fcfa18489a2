/*
 * Plays short Classic games in the headless emulator and checks what follows a quit: the
 * statistics page, multi-tap name entry, and where the score lands in the high-score table and
 * record store. playAndQuit optionally fires a shot, then quits through the game's menu and
 * returns the statistics page; other tests set counters or the score array by reflection.
 */
package cysavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.CysaVioCanvas;
import unnamed.NameEntryScreen;

/** After a game: the statistics, the name entry and the high-score table. */
public class ScoresTest {
    private CysaVioMidlet midlet;
    private CysaVioCanvas game;

    @Before
    public void start() throws Exception {
        midlet = Phone.start();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    /** A Classic game to its first level; the pistol picked up and fired once; then Menu, Quit. */
    private String[] playAndQuit(boolean shoot) throws Exception {
        Phone.press("SELECT", "SELECT");
        Phone.waitFor(() -> CysaVioMidlet.game != null && Phone.current() == CysaVioMidlet.game);
        game = CysaVioMidlet.game;
        Phone.soft("OK");
        Phone.waitFor(() -> game.gameState == 4 && game.screenState == 1);
        if (shoot) {
            game.pickUpItem((byte) 1);
            // Presses 3 repeatedly until the game records a shot.
            Phone.waitFor(() -> {
                Phone.press("3");
                return ((Number) Phone.field(game, "shots")).intValue() > 0;
            });
        }
        Phone.soft("Menu");
        Phone.soft("Quit");
        return Phone.page();
    }

    private String name() throws Exception {
        Thread.sleep(100);
        return ((NameEntryScreen) Phone.current()).getName();
    }

    private String[] savedEntry(int slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore("vhrms", false);
        // Record IDs start at 1, so slot 0 is record 1, holding the name as UTF then the score as
        // an int.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot + 1)));
        String[] entry = {in.readUTF(), "" + in.readInt()};
        store.closeRecordStore();
        return entry;
    }

    @Test
    public void statisticsShowTheGamesHitsShotsAccuracyAndPowerUpsThenGoOn() throws Exception {
        String[] page = playAndQuit(true);
        int kills = ((Number) Phone.field(game, "kills")).intValue();
        // With one shot fired, accuracy equals kills times 100: one hit gives 100.
        assertArrayEquals(new String[] {"STATISTICS:", "Targets Hit  :", "" + kills, "Shots Fired  :", "1",
            "Accuracy      :", "" + kills * 100, "Power-ups  :", "1"}, page);
        Phone.press("SOFT1");
        Phone.waitFor(() -> Phone.current() instanceof NameEntryScreen);
    }

    @Test
    public void nameEntryTakesMultiTapLettersAndPutsTheScoreInItsPlace() throws Exception {
        playAndQuit(true);
        Phone.soft("OK");
        Phone.waitFor(() -> Phone.current() instanceof NameEntryScreen);
        // Two presses of 2 cycle to its second letter, B; the pause then ends that letter so 8
        // starts a new, lower-case one.
        Phone.press("2", "2");
        assertEquals("B", name());
        Thread.sleep(1500);
        // Five presses of 9 cycle w, x, y, z, then 9; the 3 adds nothing once the name has five
        // characters.
        Phone.press("8", "0", "0", "9", "9", "9", "9", "9", "3");
        assertEquals("Bt009", name());
        Phone.soft("ERASE");
        assertEquals("Bt00", name());
        Phone.soft("OK");
        String score = "" + Phone.field(midlet, "lastScore");
        String[] page = Phone.page();
        // Beating every default zero, the score goes first and the last default entry drops off
        // the table.
        assertArrayEquals(new String[] {"HIGHSCORES:", "Bt00", score, "Ivo", "0", "Lena", "0", "Otto", "0", "Rita", "0"},
                page);
        assertArrayEquals(new String[] {"Bt00", score}, savedEntry(0));
        assertArrayEquals(new String[] {"Rita", "0"}, savedEntry(4));
    }

    @Test
    public void aScoreThatBeatsNoEntryReturnsToTheMainMenu() throws Exception {
        playAndQuit(false);
        Phone.soft("OK");
        assertEquals("Play", Phone.menu()[1]);
    }

    @Test
    public void aMiddlingScoreGoesBetweenTheEntriesItBeatsAndMissed() throws Exception {
        int[] scores = (int[]) Phone.field(midlet, "highScores");
        // Overwrites the midlet's score array in place, since field returns the array itself.
        System.arraycopy(new int[] {5000, 4000, 5, 2, 1}, 0, scores, 0, 5);
        playAndQuit(true);
        Phone.soft("OK");
        Phone.waitFor(() -> Phone.current() instanceof NameEntryScreen);
        Phone.press("5");
        Phone.soft("OK");
        String score = "" + Phone.field(midlet, "lastScore");
        // The new score sits third, below the entries it missed and above those it beat, and the
        // lowest, 1, drops off.
        assertArrayEquals(new String[] {"HIGHSCORES:", "Ivo", "5000", "Lena", "4000", "J", score, "Otto", "5",
            "Rita", "2"}, Phone.page());
    }

    @Test
    public void multiTapCyclesAKeysLettersAndDigitAndAPauseStartsTheNextLetter() throws Exception {
        NameEntryScreen screen = new NameEntryScreen(midlet);
        CysaVioMidlet.display.setCurrent(screen);
        // The sixth press of 7 wraps from the digit back to P.
        int[] keys = {'7', '7', '7', '7', '7', '7'};
        String[] names = {"P", "Q", "R", "S", "7", "P"};
        for (int i = 0; i < keys.length; i++) {
            screen.keyPressed(keys[i]);
            assertEquals(names[i], screen.getName());
        }
        Thread.sleep(1500);
        screen.keyPressed('7');
        screen.keyPressed('1');
        screen.keyPressed('1');
        // After the pause 7 starts a lower-case p, and 1 appends a new 1 on each press.
        assertEquals("Pp11", screen.getName());
        screen.keyPressed(-7);
        screen.keyPressed(-7);
        screen.keyPressed('4');
        // Each -7 removes one character, so Pp11 becomes Pp before 4 adds g.
        assertEquals("Ppg", screen.getName());
    }

    @Test
    public void accuracyIsHitsPerShotAndNeverAboveAHundred() throws Exception {
        Phone.press("SELECT", "SELECT");
        Phone.waitFor(() -> CysaVioMidlet.game != null);
        game = CysaVioMidlet.game;
        // Cases are kills, shots, hits, accuracy: 3 of 4 gives 300/4 = 75; 5 kills over 4 shots
        // count 4 hits, 100; no shots give 0.
        int[][] cases = {{3, 4, 3, 75}, {5, 4, 4, 100}, {0, 0, 0, 0}};
        for (int[] c : cases) {
            Phone.set(game, "kills", c[0]);
            Phone.set(game, "shots", c[1]);
            int[] stats = game.getStats();
            assertEquals(c[2], stats[0]);
            assertEquals(c[3], stats[2]);
        }
    }
}
