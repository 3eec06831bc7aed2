/*
 * Runs the MIDlet end to end in a headless emulator against the HTTP game server that Phone
 * starts, pressing soft-key commands and reading results from the canvas's off-screen pixels, its
 * private fields and the values stored on the server. Before each test, all three pets are reset
 * to "50 50 50 50" and a new MIDlet is launched. The server process is shared across tests and
 * stopped only after the class. A frame counts as shown when a pixel equals the colour of its
 * image file, and every state change is awaited rather than timed.
 */
package zenrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zenrovik.Phone.*;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of ../shared/jobs.md: the suite's JAD opened in MicroEmulator headless, against
 * the stand-in game server.
 */
public class JobsTest {

    /**
     * Indexed by pet type 1 to 3, so index 0 is unused; each name prefixes that pet's image files,
     * e.g. type 2 gives "tuxnormal1.png".
     */
    static final String[] PETS = {null, "krosh", "tux", "konqi"};
    /**
     * Values of the canvas's m_nSituation field; tests wait for NORMAL to know that an action has
     * ended.
     */
    static final int NORMAL = 0, DEAD = 7;

    MIDlet midlet;

    /**
     * startServer does nothing while the server runs and restarts it only after a test has stopped
     * it, so values are reset by POST rather than by a restart.
     */
    @Before
    public void start() throws Exception {
        startServer();
        for (int type = 1; type <= 3; type++) {
            setPet(type, "50 50 50 50");
        }
        midlet = Phone.start();
    }

    /**
     * A test that stopped the server itself leaves Phone.server null, which makes this call do
     * nothing.
     */
    @AfterClass
    public static void stop() throws Exception {
        stopServer();
    }

    /**
     * With several names it accepts any frame of an animation, since which frame is on screen
     * depends on timing.
     */
    static boolean shows(GameCanvas canvas, String... pngs) {
        int pixel = centre(canvas);
        for (String png : pngs) {
            if (pixel == colour(png)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The frame counter is sampled twice, 300 ms apart; an unchanged value shows that the canvas
     * no longer advances it.
     */
    static void assertFramesStopped(GameCanvas canvas) throws Exception {
        Thread.sleep(300);
        Object frames = field(canvas, "m_nRestoreFromServerCounter");
        Thread.sleep(300);
        assertEquals("the frame loop has ended", frames, field(canvas, "m_nRestoreFromServerCounter"));
    }

    /**
     * The list index is the pet type minus one, as ZenroVikMIDlet's constructor appends the names.
     */
    @Test
    public void startShowsThePetsList() {
        List list = (List) current(midlet);
        assertEquals(3, list.size());
        assertEquals("Krosh", list.getString(GameScreen.PET_TYPE_KROSH - 1));
        assertEquals("Tux", list.getString(GameScreen.PET_TYPE_TUX - 1));
        assertEquals("Konqi", list.getString(GameScreen.PET_TYPE_KONQI - 1));
    }

    @Test
    public void choosingEachPetShowsItsIdleAnimation() throws Exception {
        // For each pet, frame 2 and then frame 1 of its idle animation must appear, so the
        // animation moves and comes back. "Select pet" returns to the list, where the next choose
        // looks.
        for (int type = 1; type <= 3; type++) {
            GameCanvas canvas = choose(midlet, type);
            String pet = PETS[type];
            await(pet + " moving", () -> shows(canvas, pet + "normal2.png"));
            await(pet + " still", () -> shows(canvas, pet + "normal1.png"));
            press(canvas, "Select pet");
        }
    }

    @Test
    public void statusDrawsTheFourBarsAndExitGoesBack() throws Exception {
        // Set before choose so the new screen loads these values from the server.
        setPet(1, "30 60 90 20");
        GameCanvas canvas = choose(midlet, 1);
        press(canvas, "Status");
        // Bars are expected to start at x=10 and reach full length at the width less 20; on a
        // 240-wide screen max is 220 and 30 gives 30*220/100 = 66.
        int max = canvas.getWidth() - 20;
        // A one-element array because the lambda can only read effectively final locals; it holds
        // the previous bar's row, so each bar must lie lower than the one before.
        int[] top = {-1};
        for (int value : new int[] {30, 60, 90, 20}) {
            int width = value * max / 100;
            await("a bar " + width + " wide below the last", () -> bar(canvas, width) > top[0]);
            top[0] = bar(canvas, width);
        }
        // Exit on the status view goes back to the pet, and the MIDlet stays current rather than
        // being destroyed.
        press(canvas, "Exit");
        await("the pet again", () -> shows(canvas, "kroshnormal1.png", "kroshnormal2.png", "kroshnormal3.png"));
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** The first row that crosses a bar of that width, or -1. */
    static int bar(GameCanvas canvas, int width) {
        // For width 66 a matching row has 0 at x=10 and x=76 and 0xC5FAFF at x=11..75 and x=77. A
        // wider bar would fail at x=76 and a narrower one inside the run, so only the exact width
        // matches.
        for (int y = 0; y < canvas.getHeight(); y++) {
            boolean inside = pixel(canvas, 10, y) == 0 && pixel(canvas, 10 + width, y) == 0
                    && pixel(canvas, 11 + width, y) == 0xC5FAFF;
            for (int x = 11; inside && x < 10 + width; x++) {
                inside = pixel(canvas, x, y) == 0xC5FAFF;
            }
            if (inside) {
                return y;
            }
        }
        // The first await compares against -1, so the first bar must be found at all.
        return -1;
    }

    /** Plays an action that the pet wants and checks its animations, then that it is ignored when not wanted. */
    void action(String label, String item, String full, String raised) throws Exception {
        GameCanvas canvas = choose(midlet, 1);
        press(canvas, label);
        // The point where the item is expected, 50 left of and 30 below the centre, e.g. (70, 190)
        // on a 240x320 screen.
        int x = canvas.getWidth() / 2 - 50, y = canvas.getHeight() / 2 + 30;
        await("the pet eating beside the item", () -> pixel(canvas, x, y) == colour("krosh" + item + "1.png")
                && shows(canvas, "krosheat1.png", "krosheat2.png", "krosheat3.png"));
        // The food animation ends on frame 6 and the drink animation on frame 5.
        await("the last item", () -> pixel(canvas, x, y) == colour("krosh" + item + (item.equals("food") ? 6 : 5) + ".png"));
        await("the raised value", () -> situation(canvas) == NORMAL);
        assertEquals(raised, getPet(1));

        // Second half: with the value already at its maximum, a new screen ignores the command, so
        // the situation stays NORMAL at once and the server's text is unchanged.
        press(canvas, "Select pet");
        setPet(1, full);
        GameCanvas fed = choose(midlet, 1);
        press(fed, label);
        assertEquals(NORMAL, situation(fed));
        assertEquals(full, getPet(1));
    }

    @Test
    public void eatRaisesSatietyOnlyWhenWanted() throws Exception {
        action("Eat", "food", "100 50 50 50", "60 50 50 50");
    }

    @Test
    public void drinkRaisesDrinkOnlyWhenWanted() throws Exception {
        action("Drink", "drink", "50 100 50 50", "50 60 50 50");
    }

    /**
     * Only the no-argument nextInt is replaced, returning face - 1; the tests expect dice(4),
     * which returns 3, to show dice4.png.
     */
    static Random dice(int face) {
        return new Random() {
            public int nextInt() {
                return face - 1;
            }
        };
    }

    @Test
    public void playRaisesMoodOnFourToSixAndRefusesOnOneToThree() throws Exception {
        GameCanvas canvas = choose(midlet, 1);
        // setField looks only in the canvas's own class for the field.
        setField(canvas, "random", dice(4));
        press(canvas, "Play");
        await("dice four", () -> shows(canvas, "dice4.png"));
        await("the end of the roll", () -> situation(canvas) == NORMAL);
        assertEquals("50 50 60 50", getPet(1));

        setField(canvas, "random", dice(3));
        press(canvas, "Play");
        await("dice three", () -> shows(canvas, "dice3.png"));
        await("the refusal", () -> shows(canvas, "kroshno1.png", "kroshno2.png", "kroshno3.png", "kroshno4.png", "kroshno5.png", "kroshno6.png"));
        await("the pet again", () -> situation(canvas) == NORMAL);
        assertEquals("50 50 60 50", getPet(1));

        // Mood is raised to its maximum on the server before the screen is reopened, so Play is
        // refused at once.
        setPet(1, "50 50 100 50");
        press(canvas, "Select pet");
        GameCanvas happy = choose(midlet, 1);
        press(happy, "Play");
        assertEquals(NORMAL, situation(happy));
    }

    @Test
    public void studyRaisesEducationAfterTheStudyAnimation() throws Exception {
        // Type 3 is Konqi.
        GameCanvas canvas = choose(midlet, 3);
        press(canvas, "Study");
        await("the study", () -> shows(canvas, "konqieducation2.png", "konqieducation3.png", "konqieducation4.png", "konqieducation5.png"));
        await("the raised education", () -> situation(canvas) == NORMAL);
        assertEquals("50 50 50 60", getPet(3));
    }

    @Test
    public void aDeadPetLoopsItsAnimationAndTakesNoAction() throws Exception {
        // Drink at 0 makes isDead true.
        setPet(2, "50 0 50 50");
        GameCanvas canvas = choose(midlet, 2);
        // Frame 3 and then frame 1 again show that the dead animation loops instead of stopping on
        // its last frame.
        await("the last dead frame", () -> shows(canvas, "tuxdead3.png"));
        await("the first dead frame again", () -> shows(canvas, "tuxdead1.png"));
        press(canvas, "Status");
        press(canvas, "Exit");
        assertEquals("Exit from status", DEAD, situation(canvas));
        // Every action is refused while dead, and nothing is posted to the server.
        for (String label : new String[] {"Eat", "Drink", "Play", "Study"}) {
            press(canvas, label);
            assertEquals(label, DEAD, situation(canvas));
        }
        assertEquals("50 0 50 50", getPet(2));
    }

    @Test
    public void selectPetGoesBackAndAnotherPetShowsItsOwnValues() throws Exception {
        // Tux's values are set first; Krosh is opened and left so the test can check that the
        // second screen loads its own values.
        setPet(2, "70 80 90 40");
        GameCanvas krosh = choose(midlet, 1);
        press(krosh, "Select pet");
        await("the pets list", () -> current(midlet) instanceof List);
        assertFramesStopped(krosh);
        GameCanvas tux = choose(midlet, 2);
        await("tux", () -> shows(tux, "tuxnormal1.png", "tuxnormal2.png", "tuxnormal3.png"));
        // call uses public methods only, so the getters inherited from TamagotchiDescription are
        // found.
        Object description = field(tux, "tamagotchiDescription");
        assertEquals(70, call(description, "getSatiety"));
        assertEquals(40, call(description, "getEducation"));
    }

    @Test
    public void exitFromThePetDestroysTheMIDlet() throws Exception {
        GameCanvas canvas = choose(midlet, 1);
        // Exit pressed while the eat action runs must not destroy the MIDlet; once the situation
        // is NORMAL again, Exit does.
        press(canvas, "Eat");
        press(canvas, "Exit");
        assertEquals("Exit is ignored during an action", midlet, MIDletBridge.getCurrentMIDlet());
        await("the pet again", () -> situation(canvas) == NORMAL);
        press(canvas, "Exit");
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void valuesAreReloadedFromTheServerEvery36000Frames() throws Exception {
        GameCanvas canvas = choose(midlet, 1);
        Object description = field(canvas, "tamagotchiDescription");
        setPet(1, "20 50 50 50");
        // The screen has already loaded satiety 50; the counter is set 10 frames below 36000, so
        // the reload of 20 follows within about 10 frames.
        setField(canvas, "m_nRestoreFromServerCounter", 35990);
        await("the reload", () -> field(description, "m_nSatiety").equals(20));
    }

    @Test
    public void serverDownShowsTheErrorOrLeavesItOnTheGameScreen() throws Exception {
        GameCanvas canvas = choose(midlet, 1);
        // The screen was loaded before the stop, so only Study's save fails; its error is stored
        // in m_strError and drawn in the top-left 40x10 area.
        stopServer();
        press(canvas, "Study");
        await("the failed save", () -> situation(canvas) == NORMAL);
        assertFalse(((String) field(canvas, "m_strError")).isEmpty());
        await("the error text at the top left", () -> {
            for (int x = 0; x < 40; x++) {
                for (int y = 0; y < 10; y++) {
                    if (pixel(canvas, x, y) == 0) {
                        return true;
                    }
                }
            }
            return false;
        });

        press(canvas, "Select pet");
        // Making the Tux screen reads from the server, so the choice ends in an Alert instead of a
        // game screen; select is used because choose would wait for a GameCanvas.
        select(midlet, 2);
        Alert alert = (Alert) current(midlet);
        assertTrue(alert.getString().contains("Connection refused"));
        press(alert, "OK");
        await("the pets list again", () -> current(midlet) instanceof List);
    }
}
