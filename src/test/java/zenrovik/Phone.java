/*
 * Test helpers that run stubs/GameServer.java as a separate Java process, read and write pet
 * values over HTTP, open the packaged JAD in the headless emulator and drive its screens by
 * reflection. press and fire call a screen's command listener directly on the test thread, as a
 * soft key would. Pixels are read from the canvas's off-screen buffer. await polls any condition
 * every 5 ms for up to 20 seconds. The server process lives in a static field shared by all tests
 * until stopServer.
 */
package zenrovik;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the stand-in game server from stubs/ and the packaged JAD opened in MicroEmulator
 * headless, with the soft keys pressed as a user presses them.
 */
class Phone {

    /**
     * The pet type is appended to this URL, e.g. .../pet/1 for Krosh.
     */
    static final String SERVER = "http://localhost:" + System.getProperty("zenrovik.port") + "/pet/";
    /**
     * Null exactly while no process is running; startServer and stopServer keep it so.
     */
    static Process server;

    static void startServer() throws Exception {
        if (server == null) {
            // Launches the stub as a single source file with this JDK's java launcher; its stderr
            // goes to the test output.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            server = new ProcessBuilder(java, "stubs/GameServer.java", System.getProperty("zenrovik.port"))
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Polls pet 0, which the game does not use, until the server answers. A refused
            // connection throws and counts as not ready.
            await("the game server", () -> { try { getPet(0); return true; } catch (Exception e) { return false; } });
        }
    }

    static void stopServer() throws Exception {
        if (server != null) {
            // waitFor returns only once the process has ended; the field is then cleared, so the
            // next startServer launches a fresh one.
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    static void setPet(int type, String values) throws Exception {
        // The server stores the body and echoes it back; that answer is dropped.
        request(type, values);
    }

    static String getPet(int type) throws Exception {
        return request(type, null);
    }

    private static String request(int type, String body) throws Exception {
        // With no body the request stays a GET. setDoOutput(true) makes HttpURLConnection send a
        // POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + type).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes("US-ASCII"));
            }
        }
        try (InputStream input = connection.getInputStream(); Scanner scanner = new Scanner(input, "US-ASCII")) {
            // The "\\A" delimiter makes next() return the whole body as one token. getInputStream
            // throws on a refused connection or an error status.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** Opens the suite's JAD as a user does and waits for the pets list. */
    static MIDlet start() {
        // The display may not show the list yet when Headless.main returns, hence the wait.
        Headless.main(new String[] {"--quiet", "target/ZenroVik.jad"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        await("the pets list", () -> current(midlet) instanceof List);
        return midlet;
    }

    static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Chooses a pet on the pets list and waits for its game screen. */
    static GameCanvas choose(MIDlet midlet, int type) {
        // Waits for any GameCanvas, so a choice that ends in an Alert fails here after 20 seconds.
        select(midlet, type);
        await("the game screen", () -> current(midlet) instanceof GameCanvas);
        return (GameCanvas) current(midlet);
    }

    static void select(MIDlet midlet, int type) {
        await("the pets list", () -> current(midlet) instanceof List);
        List list = (List) current(midlet);
        // setSelectedIndex takes type - 1; the listener then reads that selection when
        // SELECT_COMMAND is fired.
        list.setSelectedIndex(type - 1, true);
        fire(list, List.SELECT_COMMAND);
    }

    static void press(Displayable displayable, String label) throws Exception {
        // getCommands is not public on the emulator's Displayable and is reached by reflection.
        // The first command with the label wins, and the test fails if there is none.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object command : (Vector<?>) getCommands.invoke(displayable)) {
            if (((Command) command).getLabel().equals(label)) {
                fire(displayable, (Command) command);
                return;
            }
        }
        fail("no command " + label);
    }

    private static void fire(Displayable displayable, Command command) {
        try {
            Method getCommandListener = Displayable.class.getDeclaredMethod("getCommandListener");
            getCommandListener.setAccessible(true);
            ((CommandListener) getCommandListener.invoke(displayable)).commandAction(command, displayable);
        } catch (ReflectiveOperationException e) {
            // Reflection errors become an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** The pixel of the game screen's buffer, as the next flush shows it. */
    static int pixel(GameCanvas canvas, int x, int y) {
        int[] rgb = new int[1];
        ((Image) field(canvas, "offscreenBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops alpha, so results compare with colour's 24-bit values.
        return rgb[0] & 0xFFFFFF;
    }

    static int centre(GameCanvas canvas) {
        // For a 240x320 screen this reads (120, 160).
        return pixel(canvas, canvas.getWidth() / 2, canvas.getHeight() / 2);
    }

    /** The colour of a placeholder image of res/img/. */
    static int colour(String png) {
        try {
            // Only the image's top-left pixel is read, with its alpha masked off.
            return ImageIO.read(new File("src/main/resources/res/img/" + png)).getRGB(0, 0) & 0xFFFFFF;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int situation(GameCanvas canvas) {
        return (Integer) field(canvas, "m_nSituation");
    }

    static Object call(Object object, String method) throws Exception {
        // getMethod finds public methods, inherited ones included.
        return object.getClass().getMethod(method).invoke(object);
    }

    static Object field(Object object, String name) {
        // Walks up the superclasses, so m_nSatiety, declared in TamagotchiDescription, is found on
        // a ServerTamagotchiDescription; the subclass's field wins on a name clash.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void setField(Object object, String name, Object value) throws Exception {
        // Unlike field, this searches only the object's own class; an Integer value is unboxed by
        // Field.set into an int field.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the first sleep, so a condition that already holds
        // returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
