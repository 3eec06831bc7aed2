package zenrovik;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It shows the user's pets in a list; choosing one opens a
 * GameScreen for that pet, or an Alert with the error when the screen can't be made.
 */
public class ZenroVikMIDlet extends MIDlet implements CommandListener {

    private List m_listPets;

    /**
     * The pet type chosen last, one of GameScreen's PET_TYPE_ values; the server keeps each pet's
     * values under it.
     */
    private int m_nPetType = 0;

    public ZenroVikMIDlet() {
        // The list's order follows the pet types, so the selected index plus one is the type.
        m_listPets = new List("My pets", List.IMPLICIT);
        m_listPets.append("Krosh", null);
        m_listPets.append("Tux", null);
        m_listPets.append("Konqi", null);
        m_listPets.setCommandListener(this);
    }

    public void startApp() {
        showUserPetsScreen();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean p_bUnconditional) {
    }

    public void showUserPetsScreen() {
        Display.getDisplay(this).setCurrent(m_listPets);
    }

    public int getPetType() {
        return m_nPetType;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            m_nPetType = m_listPets.getSelectedIndex() + 1;
            try {
                GameScreen gameScreen = new GameScreen(this, m_nPetType);
                gameScreen.mainLoop();
                Display.getDisplay(this).setCurrent(gameScreen);
            } catch (Exception ex) {
                Display.getDisplay(this).setCurrent(new Alert("Error", ex.toString(), null, AlertType.ERROR), m_listPets);
            }
        }
    }
}
