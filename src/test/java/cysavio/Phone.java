package cysavio;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.ListScreen;
import unnamed.MenuScreen;

/** Runs the game in MicroEmulator without a display and works its keys as the emulator does. */
public class Phone {

    /** Starts the MIDlet the way the host does (constructor, startApp), with no record store yet. */
    public static CysaVioMidlet start() throws Exception {
        // Clears the file record stores of earlier runs so the game starts with its default high
        // scores; a missing folder gives null and is skipped.
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
        return restart();
    }

    /** Starts the MIDlet again over the record store the last run left, and waits for the main menu. */
    public static CysaVioMidlet restart() throws Exception {
        // Keeps the previous instance so the wait below can tell a new MIDlet from one that has
        // already started.
        CysaVioMidlet last = running;
        // "--rms file" keeps records on disk for the next restart. "--appclassloader system" loads
        // the game with the test's own classes, so statics such as CysaVioMidlet.game are the ones
        // the tests read.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "cysavio.CysaVioMidlet"});
        waitFor(() -> CysaVioMidlet.currentMidlet != last && CysaVioMidlet.currentMidlet.started);
        running = CysaVioMidlet.currentMidlet;
        return running;
    }

    /**
     * The MIDlet last started; it stays null until start or restart runs, and stop then does
     * nothing.
     */
    private static CysaVioMidlet running;

    /** Ends the running game and the MIDlet, as the host does when the phone closes it. */
    public static void stop() {
        if (running != null) {
            // Ends the game through its cleanup command before the MIDlet goes, the same order the
            // host uses.
            running.commandAction(CysaVioMidlet.cleanupCommand, null);
            running.notifyDestroyed();
        }
    }

    /** Presses and releases phone buttons by their device names: SOFT1, SOFT2, SELECT, UP, 2, ... */
    public static void press(String... names) throws Exception {
        for (String name : names) {
            hold(name, 0);
        }
    }

    /** Presses the soft key that shows the label, once it shows it. */
    public static void soft(String label) throws Exception {
        // A one-element array lets the lambda hand the button name back out.
        String[] key = new String[1];
        waitFor(() -> {
            for (Object o : DeviceFactory.getDevice().getSoftButtons()) {
                Command command = ((SoftButton) o).getCommand();
                // If several soft buttons show the label, the last one found is pressed.
                if (command != null && command.getLabel().equals(label)) {
                    key[0] = ((SoftButton) o).getName();
                }
            }
            return key[0] != null;
        });
        hold(key[0], 0);
    }

    /**
     * Presses the first button with this device name for millis plus 50 ms, releases it, then
     * waits 50 ms more. The test fails if no button has the name.
     */
    public static void hold(String name, long millis) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) o;
            if (button.getName().equals(name)) {
                input.buttonPressed(button, '\0');
                // The extra 50 ms keeps a zero-length press apart from its release, so the
                // emulator sees both.
                Thread.sleep(millis + 50);
                input.buttonReleased(button, '\0');
                Thread.sleep(50);
                return;
            }
        }
        fail("no button " + name);
    }

    public static Displayable current() {
        return CysaVioMidlet.display.getCurrent();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 15 s; a null result counts as not yet.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
        }
        fail("timed out");
    }

    /** The labels of the menu on screen, the highlighted one first. */
    public static String[] menu() throws Exception {
        waitFor(() -> current() instanceof MenuScreen);
        MenuScreen screen = (MenuScreen) current();
        Command[] commands = (Command[]) field(screen, "menuCommands");
        String[] labels = new String[commands.length + 1];
        // The highlighted label comes first and then appears again in order, e.g. {"Play", "Play",
        // "High Scores", "Options", "Help"}.
        labels[0] = commands[screen.getSelectedIndex()].getLabel();
        for (int i = 0; i < commands.length; i++) {
            labels[i + 1] = commands[i].getLabel();
        }
        return labels;
    }

    /** The labels of the commands on screen, as the soft keys offer them. */
    public static String commands() throws Exception {
        // Reached by reflection on Displayable. Each label is followed by a space, and no commands
        // gives "".
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        StringBuffer labels = new StringBuffer();
        for (Object command : (Vector<?>) getCommands.invoke(current())) {
            labels.append(((Command) command).getLabel()).append(' ');
        }
        return labels.toString();
    }

    /** The page on screen: its title, then its rows. */
    public static String[] page() throws Exception {
        waitFor(() -> current() instanceof ListScreen);
        String[] rows = (String[]) field(current(), "rows");
        String[] page = new String[rows.length + 1];
        page[0] = (String) field(current(), "title");
        System.arraycopy(rows, 0, page, 1, rows.length);
        return page;
    }

    public static Object field(Object o, String name) throws Exception {
        return declared(o, name).get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        declared(o, name).set(o, value);
    }

    private static Field declared(Object o, String name) throws Exception {
        // Walks up from the runtime class so fields declared in a superclass are found too; a
        // field in a subclass hides one of the same name above it.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
