/*
 * Drives the menus in a headless emulator, pressing keys through Phone and reading screens back by
 * reflection. Each test starts over a cleared record store, so midlet is a first-start instance,
 * and stop ends it afterwards. Menu checks read index 0 as the highlighted label and the entries
 * from index 1 on.
 */
package cysavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.CysaVioCanvas;
import unnamed.ListScreen;
import unnamed.Texts;

public class MenusTest {
    /**
     * Main-menu labels in order, matched from index 1 of Phone.menu().
     */
    private static final String[] MAIN = {"Play", "High Scores", "Options", "Help"};
    private CysaVioMidlet midlet;

    @Before
    public void start() throws Exception {
        midlet = Phone.start();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    private static String highlighted() throws Exception {
        return Phone.menu()[0];
    }

    private static int topIndex() throws Exception {
        Thread.sleep(100);
        return ((ListScreen) Phone.current()).topIndex;
    }

    @Test
    public void mainMenuWrapsAndOpensTheHighlightedItemWithFireOrTheLeftSoftKey() throws Exception {
        // The menu wraps: UP from the first item, Play, highlights the last, Help, and DOWN goes
        // back.
        Phone.press("UP");
        assertEquals("Help", highlighted());
        Phone.press("DOWN");
        assertEquals("Play", highlighted());
        Phone.press("DOWN", "DOWN", "SELECT");
        // Index 2 is the second Options entry, the sound switch, offering to turn sound off while
        // it is on.
        assertEquals("Turn Sound Off", Phone.menu()[2]);
        Phone.soft("Back");
        assertEquals("Options", highlighted());
        Phone.press("DOWN");
        Phone.soft("Select");
        assertEquals(Texts.helpTitle, Phone.page()[0]);
    }

    @Test
    public void gameModeMenuStartsAClassicGameOrGoesBack() throws Exception {
        Phone.press("SELECT");
        assertArrayEquals(new String[] {"Classic", "Classic", "Story"}, Phone.menu());
        Phone.soft("Back");
        assertArrayEquals(MAIN, Arrays.copyOfRange(Phone.menu(), 1, 5));
        Phone.press("SELECT", "SELECT");
        Phone.waitFor(() -> Phone.current() instanceof CysaVioCanvas && CysaVioMidlet.game != null);
    }

    @Test
    public void optionsSwitchSoundStepDifficultyAndShowItsPage() throws Exception {
        Phone.press("DOWN", "DOWN", "SELECT", "DOWN", "SELECT");
        assertEquals("Turn Sound On", Phone.menu()[2]);
        assertFalse(midlet.soundEnabled);
        Phone.press("SELECT");
        assertEquals("Turn Sound Off", Phone.menu()[2]);
        assertTrue(midlet.soundEnabled);
        String[] steps = {"Set Easy", "Set Medium", "Set Hard"};
        // From difficulty 1 each select steps to 2, then 0, then back to 1; the label then names
        // the level the next select sets.
        int[] levels = {2, 0, 1};
        Phone.press("DOWN");
        for (int i = 0; i < 3; i++) {
            Phone.press("SELECT");
            assertEquals(steps[i], Phone.menu()[3]);
            assertEquals(levels[i], midlet.difficulty);
        }
        Phone.press("DOWN", "SELECT");
        String[] page = Phone.page();
        assertEquals(Texts.difficultyTitle, page[0]);
        assertTrue(page[1].startsWith("Easy: 5 lives"));
        // DOWN and 8 each scroll down a row, UP and 2 back up, returning to the top.
        Phone.press("DOWN", "8", "UP", "2");
        assertEquals(0, topIndex());
        Phone.soft("Back");
        assertEquals("Difficulty", highlighted());
        Phone.soft("Back");
        assertEquals("Options", highlighted());
    }

    @Test
    public void helpScrollsWithinItsTextAndGoesBack() throws Exception {
        Phone.press("UP", "SELECT");
        assertEquals(Texts.helpTitle, Phone.page()[0]);
        Phone.press("DOWN", "8");
        assertEquals(2, topIndex());
        // The third press comes at the top row and leaves topIndex at 0.
        Phone.press("UP", "2", "UP");
        assertEquals(0, topIndex());
        ListScreen help = (ListScreen) Phone.current();
        for (int i = 0; i < help.getCount() + 3; i++) {
            Phone.press("DOWN");
        }
        // Extra DOWN presses stop at the last row, so topIndex never passes getCount() - 1.
        assertEquals(help.getCount() - 1, topIndex());
        Phone.press("SOFT2");
        assertEquals("Help", highlighted());
    }

    @Test
    public void helpTextIsWrappedAtSpacesAndLineBreaksWithinTheScreen() throws Exception {
        Phone.press("UP", "SELECT");
        String[] page = Phone.page();
        Font font = Font.getDefaultFont();
        StringBuffer text = new StringBuffer();
        for (int i = 1; i < page.length; i++) {
            // Each row must fit the screen width less 8 pixels in the default font.
            assertTrue(page[i], font.stringWidth(page[i]) <= Phone.current().getWidth() - 8);
            // Rejoins rows with the separator the wrap removed, read from helpText at the joined
            // length: for "ab cd" wrapped as "ab" and "cd", charAt(2) is a space.
            text.append(i > 1 ? (Texts.helpText.charAt(text.length()) == '\n' ? "\n" : " ") : "").append(page[i]);
        }
        // Equality proves the wrap drops exactly one space or line break at each break and changes
        // nothing else.
        assertEquals(Texts.helpText, text.toString());
        assertTrue(((ListScreen) Phone.current()).getCount() > 1);
    }

    @Test
    public void firstStartShowsTheDefaultTableAndMediumDifficulty() throws Exception {
        assertEquals(1, midlet.difficulty);
        Phone.press("DOWN", "SELECT");
        // The default table pairs each of five names with a score of 0.
        assertArrayEquals(new String[] {"HIGHSCORES:", "Ivo", "0", "Lena", "0", "Otto", "0", "Rita", "0", "Sven", "0"},
                Phone.page());
        Phone.soft("Back");
        assertEquals("High Scores", highlighted());
    }

    @Test
    public void quitSavesSettingsAndTheNextStartShowsThem() throws Exception {
        // Opens Options, turns sound off, then steps difficulty from 1 to 2 before going back and
        // quitting.
        Phone.press("DOWN", "DOWN", "SELECT", "DOWN", "SELECT", "DOWN", "SELECT");
        Phone.soft("Back");
        Phone.soft("Quit");
        // Waits until this MIDlet is gone so restart starts a new one over the saved store.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        CysaVioMidlet next = Phone.restart();
        assertFalse(next.soundEnabled);
        assertEquals(2, next.difficulty);
        Phone.press("DOWN", "DOWN", "SELECT");
        assertArrayEquals(new String[] {"Difficulty", "Turn Sound On", "Set Easy"},
                Arrays.copyOfRange(Phone.menu(), 1, 4));
    }
}
