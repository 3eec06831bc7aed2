/*
 * Unit tests of TamagotchiDescription's rules and Animation's frame stepping, run without the
 * emulator or the server. Pet sets the four values directly and counts calls to save.
 */
package zenrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the jobs rest on: the pet's wants, death and capped raises, and Animation's frames. */
public class RulesTest {

    static class Pet extends TamagotchiDescription {
        int saves;

        Pet(int satiety, int drink, int mood, int education) {
            m_nSatiety = satiety;
            m_nDrink = drink;
            m_nMood = mood;
            m_nEducation = education;
        }

        protected void save() {
            saves++;
        }
    }

    @Test
    public void thePetWantsWhatIsBelowItsMaximumWhileAlive() {
        // 99 is below the maximum and wanted; 100 is not.
        Pet pet = new Pet(99, 100, 99, 100);
        assertTrue(pet.isWantEat());
        assertFalse(pet.isWantDrink());
        assertTrue(pet.isWantPlay());
        assertFalse(pet.isWantStudy());
    }

    @Test
    public void thePetIsDeadWithoutFoodOrDrinkAndThenWantsNothing() {
        // Only satiety and drink decide death, so 1 and 1 keep the pet alive even with mood and
        // education at 0.
        assertFalse(new Pet(1, 1, 0, 0).isDead());
        assertTrue(new Pet(0, 50, 50, 50).isDead());
        assertTrue(new Pet(50, -5, 50, 50).isDead());
        Pet dead = new Pet(-1, 50, 50, 50);
        assertFalse(dead.isWantEat() || dead.isWantDrink() || dead.isWantPlay() || dead.isWantStudy());
    }

    @Test
    public void eachRaiseAddsOneStepUpToTheMaximumAndSaves() throws Exception {
        // 95 plus 10 is capped at 100, 50 becomes 60, 100 stays 100 and 0 becomes 10; the
        // unchanged mood still saves, so there are four saves.
        Pet pet = new Pet(95, 50, 100, 0);
        pet.incSatiety();
        pet.incDrink();
        pet.incMood();
        pet.incEducation();
        assertEquals(100, pet.getSatiety());
        assertEquals(60, pet.getDrink());
        assertEquals(100, pet.getMood());
        assertEquals(10, pet.getEducation());
        assertEquals(4, pet.saves);
    }

    @Test
    public void anAnimationIsOverOnItsLastFrameUntilRestarted() {
        Animation animation = new Animation();
        // Three null images suffice because step, isOver and restart use only the array's length.
        // Frames go 0 to 1 to 2, where 2 = length - 1 is over, and a further step stays there.
        animation.setImageList(new Image[3]);
        animation.step();
        assertFalse(animation.isOver());
        animation.step();
        assertTrue(animation.isOver());
        animation.step();
        assertTrue(animation.isOver());
        animation.restart();
        assertFalse(animation.isOver());
    }
}
