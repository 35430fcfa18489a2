/*
 * Starts the MIDlet in the headless emulator and checks that the main menu opens with Play
 * highlighted.
 */
package cysavio;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsInTheEmulatorAndReachesTheMainMenu() throws Exception {
        Phone.start();
        assertArrayEquals(new String[] {"Play", "Play", "High Scores", "Options", "Help"}, Phone.menu());
    }
}
