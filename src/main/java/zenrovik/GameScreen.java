/*
 * Runs a virtual-pet screen on a MIDP GameCanvas. The constructor registers seven soft-key
 * commands, loads the chosen pet's frame sequences and builds a server-backed pet description.
 * mainLoop then starts a thread whose run loop draws one frame about every 50 ms. commandAction,
 * called from the UI side, and run, on the loop thread, share m_nSituation: commands move the
 * screen from normal into an eat, drink, play or study scene, and the loop plays that scene to its
 * end, calls the matching increment on the pet description and returns to normal. A status view
 * draws four bars, a dead pet loops its own animation, and the pet data is reloaded from the
 * server every 36000 frames.
 */
package zenrovik;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Serves as the listener for its own soft keys and as the Runnable that mainLoop hands to a new
 * thread.
 */
public class GameScreen extends GameCanvas implements CommandListener, Runnable {

    /**
     * Owning MIDlet, used to exit, to show the pet list, and passed to the server-backed
     * description.
     */
    private ZenroVikMIDlet m_midlet;
    
    /**
     * Idle animation looped in the normal situation; loadImages gives this and the animations
     * below the frames of the chosen pet.
     */
    private Animation m_animationNormal;
    /**
     * Pet animation for both the eating and the drinking scene; each time it finishes it restarts,
     * and the food or drink animation advances one step.
     */
    private Animation m_animationEat;
    private Animation m_animationDrink;
    private Animation m_animationStudy;
    /**
     * Food drawn beside the pet while eating; when it has run out, the meal counts.
     */
    private Animation m_animationFood;
    /**
     * Refusal animation, played once when a dice roll comes out below 4.
     */
    private Animation m_animationNo;
    private Animation m_animationDead;
    
    /**
     * Six dice faces, where index 0 to 5 holds face one to six.
     */
    private Image m_diceImages[];

    /**
     * Selects which loader loadImages calls; only the three PET_TYPE values below load any frames.
     */
    private int m_nPetType = 0;
    public static final int PET_TYPE_KROSH = 1;
    public static final int PET_TYPE_TUX = 2;
    public static final int PET_TYPE_KONQI = 3;

    /**
     * Current scene; run reads it each frame to decide what to draw, and both commandAction and
     * run change it.
     */
    private int m_nSituation = SITUATION_NORMAL;
    public static final int SITUATION_NORMAL = 0;
    public static final int SITUATION_STATUS = 1;
    public static final int SITUATION_EAT = 2;
    public static final int SITUATION_DRINK = 3;
    public static final int SITUATION_PLAY = 4;
    public static final int SITUATION_STUDY = 5;
    public static final int SITUATION_NO = 6;
    public static final int SITUATION_DEAD = 7;

    private Command m_cmdStatus;
    private Command m_cmdEat;
    private Command m_cmdDrink;
    private Command m_cmdPlay;
    private Command m_cmdStudy;
    private Command m_cmdSelectPet;
    private Command m_cmdExit;
    
    /**
     * Frames drawn since the last server reload; it is reset to 0 once it reaches 36000.
     */
    private int m_nRestoreFromServerCounter = 0;

    /**
     * nDiceTimer counts down the frames of a dice roll from 50; nDiceSelected is the face index, 0
     * to 5, currently shown.
     */
    private int nDiceTimer,  nDiceSelected;
    Random random = new Random();

    /**
     * The frame loop runs while this is true; mainLoop sets it, and Select pet and Exit clear it.
     */
    private boolean m_bRunning = false;

    /**
     * Set together with m_strError when an increment on the pet description throws; m_strError
     * holds that exception's text and is drawn at the top left of every frame.
     */
    private boolean m_bError = false;
    private String m_strError = "";

    /**
     * Pet stats and wishes; the constructor assigns a ServerTamagotchiDescription, which run
     * relies on when it casts this field to reload from the server.
     */
    private TamagotchiDescription tamagotchiDescription = null;

    /**
     * Any exception from loading images or from building the description propagates to the caller.
     */
    public GameScreen(ZenroVikMIDlet p_midlet, int p_nPetType) throws Exception {
        // Passing false keeps key events delivered to the canvas instead of suppressing them.
        super(false);

        m_midlet = p_midlet;

        m_nPetType = p_nPetType;

        m_cmdStatus = new Command("Status",Command.ITEM, 1);
        addCommand(m_cmdStatus);
        m_cmdEat = new Command("Eat",Command.ITEM, 1);
        addCommand(m_cmdEat);
        m_cmdDrink = new Command("Drink",Command.ITEM, 1);
        addCommand(m_cmdDrink);
        m_cmdPlay = new Command("Play",Command.ITEM, 1);
        addCommand(m_cmdPlay);
        m_cmdStudy = new Command("Study",Command.ITEM, 1);
        addCommand(m_cmdStudy);
        m_cmdSelectPet = new Command("Select pet",Command.ITEM, 1);
        addCommand(m_cmdSelectPet);
        m_cmdExit = new Command("Exit",Command.EXIT, 2);
        addCommand(m_cmdExit);
        setCommandListener(this);

        // Images are loaded before the description is constructed.
        loadImages();

        tamagotchiDescription = new ServerTamagotchiDescription(m_midlet);

        // A pet already dead at start opens straight into the dead animation; the action commands
        // are then ignored because each one requires the normal situation.
        if(tamagotchiDescription.isDead()) {
            m_nSituation = SITUATION_DEAD;
        }
    }

    /**
     * Each action command starts its scene only from the normal situation and only when the pet
     * reports it wants that action; otherwise it does nothing. Status and Select pet work from any
     * situation.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == m_cmdExit) {
            // Exit leaves the application only from normal and closes the view from status; in
            // every other situation it is ignored.
            if(m_nSituation == SITUATION_NORMAL) {
                // Exit MIDlet
                m_bRunning = false;
                m_midlet.destroyApp(false);
                m_midlet.notifyDestroyed();
            } else if(m_nSituation == SITUATION_STATUS) {
                // Goes back to dead rather than normal when the pet has died, so the dead
                // animation resumes.
                m_nSituation = tamagotchiDescription.isDead() ? SITUATION_DEAD : SITUATION_NORMAL;
            }
        } else if (command == m_cmdStatus) {
            // Entering status in the middle of a scene drops that scene; choosing its command
            // again starts it from the beginning.
            m_nSituation = SITUATION_STATUS;
        } else if (command == m_cmdEat) {
            if(m_nSituation == SITUATION_NORMAL && tamagotchiDescription.isWantEat()) {
                m_nSituation = SITUATION_EAT;
                // Both the pet and food animations restart, so a second meal plays from its first
                // frame.
                m_animationEat.restart();
                m_animationFood.restart();
            }
        } else if (command == m_cmdDrink) {
            if(m_nSituation == SITUATION_NORMAL && tamagotchiDescription.isWantDrink()) {
                m_nSituation = SITUATION_DRINK;
                // Drinking reuses the eating pet animation, paired with the drink animation.
                m_animationEat.restart();
                m_animationDrink.restart();
            }
        } else if (command == m_cmdPlay) {
            if(m_nSituation == SITUATION_NORMAL && tamagotchiDescription.isWantPlay()) {
                m_nSituation = SITUATION_PLAY;
                // Over 50 frames the first 40 show a changing face and the last 10 hold the final
                // one; see the play case in run.
                nDiceTimer = 50;
            }
        } else if (command == m_cmdStudy) {
            if(m_nSituation == SITUATION_NORMAL && tamagotchiDescription.isWantStudy()) {
                m_nSituation = SITUATION_STUDY;
                m_animationStudy.restart();
            }
        } else if (command == m_cmdSelectPet) {
            // Clearing the flag lets the loop thread finish its current frame and then exit before
            // the screens switch.
            m_bRunning = false;
            m_midlet.showUserPetsScreen();
        }
    }

    /**
     * Creates all seven animations before choosing a loader; a pet type other than the three
     * constants leaves them, and the dice images, without frames.
     */
    public void loadImages() throws IOException {
        m_animationNormal = new Animation();
        m_animationEat = new Animation();
        m_animationFood = new Animation();
        m_animationDrink  = new Animation();
        m_animationStudy  = new Animation();
        m_animationNo = new Animation();
        m_animationDead = new Animation();

        // Resource path inside the application jar, which each loader puts in front of its file
        // names.
        String strImagesPath = "/res/img/";

        switch(m_nPetType) {
            case PET_TYPE_KROSH: {
                loadKroshImages(strImagesPath);
                break;
            }
            case PET_TYPE_TUX: {
                loadTuxImages(strImagesPath);
                break;
            }
            case PET_TYPE_KONQI: {
                loadKonqiImages(strImagesPath);
                break;
            }
        }

    }

    /**
     * Each sequence is an array of frames in play order; putting the same Image object in several
     * slots holds a frame longer or plays frames backward without loading them twice. A missing
     * file throws IOException out through loadImages and the constructor.
     */
    public void loadKroshImages(String p_strImagesPath) throws IOException {
        Image[] imglst = new Image[14];

        imglst[0] = Image.createImage(p_strImagesPath+"kroshnormal1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"kroshnormal2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"kroshnormal3.png");
        // The 14-slot idle loop plays frames 0, 1, 2, 1 and then holds frame 0 for ten more slots:
        // a short motion followed by a pause.
        imglst[3] = imglst[1];
        imglst[4] = imglst[0];
        imglst[5] = imglst[0];
        imglst[6] = imglst[0];
        imglst[7] = imglst[0];
        imglst[8] = imglst[0];
        imglst[9] = imglst[0];
        imglst[10] = imglst[0];
        imglst[11] = imglst[0];
        imglst[12] = imglst[0];
        imglst[13] = imglst[0];
        m_animationNormal.setImageList(imglst);

        imglst = new Image[6];
        imglst[0] = Image.createImage(p_strImagesPath+"krosheat1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"krosheat2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"krosheat3.png");
        // Six slots play 0, 1, 2 and back through 2, 1, 0, so each eat cycle ends on the frame it
        // started with.
        imglst[3] = imglst[2];
        imglst[4] = imglst[1];
        imglst[5] = imglst[0];
        m_animationEat.setImageList(imglst);

        imglst = new Image[6];
        // Six distinct food frames; one is advanced per completed eat cycle, so a meal lasts
        // several pet cycles.
        imglst[0] = Image.createImage(p_strImagesPath+"kroshfood1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"kroshfood2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"kroshfood3.png");
        imglst[3] = Image.createImage(p_strImagesPath+"kroshfood4.png");
        imglst[4] = Image.createImage(p_strImagesPath+"kroshfood5.png");
        imglst[5] = Image.createImage(p_strImagesPath+"kroshfood6.png");
        m_animationFood.setImageList(imglst);

        imglst = new Image[5];
        imglst[0] = Image.createImage(p_strImagesPath+"kroshdrink1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"kroshdrink2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"kroshdrink3.png");
        imglst[3] = Image.createImage(p_strImagesPath+"kroshdrink4.png");
        imglst[4] = Image.createImage(p_strImagesPath+"kroshdrink5.png");
        m_animationDrink.setImageList(imglst);

        // The 33 slots swing from 0 up to 4 and back to 0 four times, 8 slots per swing plus the
        // closing 0; the study scene ends after a single pass.
        imglst = new Image[33];
        imglst[0] = Image.createImage(p_strImagesPath+"krosheducation1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"krosheducation2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"krosheducation3.png");
        imglst[3] = Image.createImage(p_strImagesPath+"krosheducation4.png");
        imglst[4] = Image.createImage(p_strImagesPath+"krosheducation5.png");
        imglst[5] = imglst[3];
        imglst[6] = imglst[2];
        imglst[7] = imglst[1];
        imglst[8] = imglst[0];
        imglst[9] = imglst[1];
        imglst[10] = imglst[2];
        imglst[11] = imglst[3];
        imglst[12] = imglst[4];
        imglst[13] = imglst[3];
        imglst[14] = imglst[2];
        imglst[15] = imglst[1];
        imglst[16] = imglst[0];
        imglst[17] = imglst[1];
        imglst[18] = imglst[2];
        imglst[19] = imglst[3];
        imglst[20] = imglst[4];
        imglst[21] = imglst[3];
        imglst[22] = imglst[2];
        imglst[23] = imglst[1];
        imglst[24] = imglst[0];
        imglst[25] = imglst[1];
        imglst[26] = imglst[2];
        imglst[27] = imglst[3];
        imglst[28] = imglst[4];
        imglst[29] = imglst[3];
        imglst[30] = imglst[2];
        imglst[31] = imglst[1];
        imglst[32] = imglst[0];
        m_animationStudy.setImageList(imglst);


        // The dice faces are the same files for every pet type; each loader loads them again.
        m_diceImages = new Image[6];
        m_diceImages[0] = Image.createImage(p_strImagesPath+"dice1.png");
        m_diceImages[1] = Image.createImage(p_strImagesPath+"dice2.png");
        m_diceImages[2] = Image.createImage(p_strImagesPath+"dice3.png");
        m_diceImages[3] = Image.createImage(p_strImagesPath+"dice4.png");
        m_diceImages[4] = Image.createImage(p_strImagesPath+"dice5.png");
        m_diceImages[5] = Image.createImage(p_strImagesPath+"dice6.png");

        imglst = new Image[6];
        // Six distinct refusal frames for this pet.
        imglst[0] = Image.createImage(p_strImagesPath+"kroshno1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"kroshno2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"kroshno3.png");
        imglst[3] = Image.createImage(p_strImagesPath+"kroshno4.png");
        imglst[4] = Image.createImage(p_strImagesPath+"kroshno5.png");
        imglst[5] = Image.createImage(p_strImagesPath+"kroshno6.png");
        m_animationNo.setImageList(imglst);

        // Three frames, looped for as long as the pet stays dead.
        imglst = new Image[3];
        imglst[0] = Image.createImage(p_strImagesPath+"kroshdead1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"kroshdead2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"kroshdead3.png");
        m_animationDead.setImageList(imglst);
    }

    /**
     * Same layout as loadKroshImages with this pet's files; only the drink and refusal sequences
     * differ in shape.
     */
    public void loadTuxImages(String p_strImagesPath) throws IOException {
        Image[] imglst = new Image[14];

        imglst[0] = Image.createImage(p_strImagesPath+"tuxnormal1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"tuxnormal2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"tuxnormal3.png");
        imglst[3] = imglst[1];
        imglst[4] = imglst[0];
        imglst[5] = imglst[0];
        imglst[6] = imglst[0];
        imglst[7] = imglst[0];
        imglst[8] = imglst[0];
        imglst[9] = imglst[0];
        imglst[10] = imglst[0];
        imglst[11] = imglst[0];
        imglst[12] = imglst[0];
        imglst[13] = imglst[0];
        m_animationNormal.setImageList(imglst);

        imglst = new Image[6];
        imglst[0] = Image.createImage(p_strImagesPath+"tuxeat1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"tuxeat2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"tuxeat3.png");
        imglst[3] = imglst[2];
        imglst[4] = imglst[1];
        imglst[5] = imglst[0];
        m_animationEat.setImageList(imglst);

        imglst = new Image[6];
        imglst[0] = Image.createImage(p_strImagesPath+"tuxfood1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"tuxfood2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"tuxfood3.png");
        imglst[3] = Image.createImage(p_strImagesPath+"tuxfood4.png");
        imglst[4] = Image.createImage(p_strImagesPath+"tuxfood5.png");
        imglst[5] = Image.createImage(p_strImagesPath+"tuxfood6.png");
        m_animationFood.setImageList(imglst);

        imglst = new Image[5];
        // The drink sequence loads the same five kroshdrink files as the Krosh loader.
        imglst[0] = Image.createImage(p_strImagesPath+"kroshdrink1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"kroshdrink2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"kroshdrink3.png");
        imglst[3] = Image.createImage(p_strImagesPath+"kroshdrink4.png");
        imglst[4] = Image.createImage(p_strImagesPath+"kroshdrink5.png");
            m_animationDrink.setImageList(imglst);

        imglst = new Image[33];
        imglst[0] = Image.createImage(p_strImagesPath+"tuxeducation1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"tuxeducation2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"tuxeducation3.png");
        imglst[3] = Image.createImage(p_strImagesPath+"tuxeducation4.png");
        imglst[4] = Image.createImage(p_strImagesPath+"tuxeducation5.png");
        imglst[5] = imglst[3];
        imglst[6] = imglst[2];
        imglst[7] = imglst[1];
        imglst[8] = imglst[0];
        imglst[9] = imglst[1];
        imglst[10] = imglst[2];
        imglst[11] = imglst[3];
        imglst[12] = imglst[4];
        imglst[13] = imglst[3];
        imglst[14] = imglst[2];
        imglst[15] = imglst[1];
        imglst[16] = imglst[0];
        imglst[17] = imglst[1];
        imglst[18] = imglst[2];
        imglst[19] = imglst[3];
        imglst[20] = imglst[4];
        imglst[21] = imglst[3];
        imglst[22] = imglst[2];
        imglst[23] = imglst[1];
        imglst[24] = imglst[0];
        imglst[25] = imglst[1];
        imglst[26] = imglst[2];
        imglst[27] = imglst[3];
        imglst[28] = imglst[4];
        imglst[29] = imglst[3];
        imglst[30] = imglst[2];
        imglst[31] = imglst[1];
        imglst[32] = imglst[0];
        m_animationStudy.setImageList(imglst);


        m_diceImages = new Image[6];
        m_diceImages[0] = Image.createImage(p_strImagesPath+"dice1.png");
        m_diceImages[1] = Image.createImage(p_strImagesPath+"dice2.png");
        m_diceImages[2] = Image.createImage(p_strImagesPath+"dice3.png");
        m_diceImages[3] = Image.createImage(p_strImagesPath+"dice4.png");
        m_diceImages[4] = Image.createImage(p_strImagesPath+"dice5.png");
        m_diceImages[5] = Image.createImage(p_strImagesPath+"dice6.png");

        imglst = new Image[6];
        // Only two refusal frames, alternated three times to fill the six slots.
        imglst[0] = Image.createImage(p_strImagesPath+"tuxno1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"tuxno2.png");
        imglst[2] = imglst[0];
        imglst[3] = imglst[1];
        imglst[4] = imglst[0];
        imglst[5] = imglst[1];
        m_animationNo.setImageList(imglst);

        imglst = new Image[3];
        imglst[0] = Image.createImage(p_strImagesPath+"tuxdead1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"tuxdead2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"tuxdead3.png");
        m_animationDead.setImageList(imglst);
    }

    /**
     * Same layout as loadTuxImages with this pet's files, including the shared kroshdrink frames
     * and a two-frame refusal.
     */
    public void loadKonqiImages(String p_strImagesPath) throws IOException {
        Image[] imglst = new Image[14];

        imglst[0] = Image.createImage(p_strImagesPath+"konqinormal1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"konqinormal2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"konqinormal3.png");
        imglst[3] = imglst[1];
        imglst[4] = imglst[0];
        imglst[5] = imglst[0];
        imglst[6] = imglst[0];
        imglst[7] = imglst[0];
        imglst[8] = imglst[0];
        imglst[9] = imglst[0];
        imglst[10] = imglst[0];
        imglst[11] = imglst[0];
        imglst[12] = imglst[0];
        imglst[13] = imglst[0];
        m_animationNormal.setImageList(imglst);

        imglst = new Image[6];
        imglst[0] = Image.createImage(p_strImagesPath+"konqieat1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"konqieat2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"konqieat3.png");
        imglst[3] = imglst[2];
        imglst[4] = imglst[1];
        imglst[5] = imglst[0];
        m_animationEat.setImageList(imglst);

        imglst = new Image[6];
        imglst[0] = Image.createImage(p_strImagesPath+"konqifood1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"konqifood2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"konqifood3.png");
        imglst[3] = Image.createImage(p_strImagesPath+"konqifood4.png");
        imglst[4] = Image.createImage(p_strImagesPath+"konqifood5.png");
        imglst[5] = Image.createImage(p_strImagesPath+"konqifood6.png");
        m_animationFood.setImageList(imglst);

        imglst = new Image[5];
        imglst[0] = Image.createImage(p_strImagesPath+"kroshdrink1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"kroshdrink2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"kroshdrink3.png");
        imglst[3] = Image.createImage(p_strImagesPath+"kroshdrink4.png");
        imglst[4] = Image.createImage(p_strImagesPath+"kroshdrink5.png");
            m_animationDrink.setImageList(imglst);

        imglst = new Image[33];
        imglst[0] = Image.createImage(p_strImagesPath+"konqieducation1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"konqieducation2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"konqieducation3.png");
        imglst[3] = Image.createImage(p_strImagesPath+"konqieducation4.png");
        imglst[4] = Image.createImage(p_strImagesPath+"konqieducation5.png");
        imglst[5] = imglst[3];
        imglst[6] = imglst[2];
        imglst[7] = imglst[1];
        imglst[8] = imglst[0];
        imglst[9] = imglst[1];
        imglst[10] = imglst[2];
        imglst[11] = imglst[3];
        imglst[12] = imglst[4];
        imglst[13] = imglst[3];
        imglst[14] = imglst[2];
        imglst[15] = imglst[1];
        imglst[16] = imglst[0];
        imglst[17] = imglst[1];
        imglst[18] = imglst[2];
        imglst[19] = imglst[3];
        imglst[20] = imglst[4];
        imglst[21] = imglst[3];
        imglst[22] = imglst[2];
        imglst[23] = imglst[1];
        imglst[24] = imglst[0];
        imglst[25] = imglst[1];
        imglst[26] = imglst[2];
        imglst[27] = imglst[3];
        imglst[28] = imglst[4];
        imglst[29] = imglst[3];
        imglst[30] = imglst[2];
        imglst[31] = imglst[1];
        imglst[32] = imglst[0];
        m_animationStudy.setImageList(imglst);


        m_diceImages = new Image[6];
        m_diceImages[0] = Image.createImage(p_strImagesPath+"dice1.png");
        m_diceImages[1] = Image.createImage(p_strImagesPath+"dice2.png");
        m_diceImages[2] = Image.createImage(p_strImagesPath+"dice3.png");
        m_diceImages[3] = Image.createImage(p_strImagesPath+"dice4.png");
        m_diceImages[4] = Image.createImage(p_strImagesPath+"dice5.png");
        m_diceImages[5] = Image.createImage(p_strImagesPath+"dice6.png");

        imglst = new Image[6];
        imglst[0] = Image.createImage(p_strImagesPath+"konqino1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"konqino2.png");
        imglst[2] = imglst[0];
        imglst[3] = imglst[1];
        imglst[4] = imglst[0];
        imglst[5] = imglst[1];
        m_animationNo.setImageList(imglst);

        imglst = new Image[3];
        imglst[0] = Image.createImage(p_strImagesPath+"konqidead1.png");
        imglst[1] = Image.createImage(p_strImagesPath+"konqidead2.png");
        imglst[2] = Image.createImage(p_strImagesPath+"konqidead3.png");
        m_animationDead.setImageList(imglst);
    }

    /**
     * Body of the loop thread. Each pass clears the buffer, draws the current situation and
     * advances its animation, draws the error text, flushes, counts toward the server reload and
     * sleeps 50 ms. The loop ends at the top of the first pass that finds m_bRunning false.
     */
    public void run()
    {

        // Off-screen buffer of the GameCanvas; nothing reaches the display until flushGraphics.
        Graphics g = getGraphics();

        while(m_bRunning) {

            getKeyStates();

            // Draw

            g.setColor(0xC5FAFF);
            // Filling the whole canvas each frame erases the previous frame before anything new is
            // drawn.
            g.fillRect(0,0,getWidth(),getHeight());

            // Black is used for the status text, the bar outlines and the error string.
            g.setColor(0);

            switch(m_nSituation) {
                case SITUATION_NORMAL : {

                    // Centered on the canvas: for a 240x320 screen and a 60x60 frame, the top-left
                    // corner is (90, 130).
                    m_animationNormal.draw(g, getWidth()/2 - m_animationNormal.getWidth()/2, getHeight()/2  - m_animationNormal.getHeight()/2);
                    // Checking isOver before step makes the idle sequence repeat without end.
                    if(m_animationNormal.isOver()) {
                        m_animationNormal.restart();
                    } else {
                        m_animationNormal.step();
                    }

                    break;
                }

                case SITUATION_STATUS : {

                    // The full bar width leaves a 10-pixel margin on each side, and each stat is
                    // scaled to it. On a 240-pixel screen that is 220, so satiety 30 of 100 gives
                    // 30*220/100 = 66 pixels. Multiplying before dividing keeps integer precision.
                    int nMaxProgressBarValue = getWidth()-20;
                    int nSatietyProgressBarValue = tamagotchiDescription.getSatiety()*nMaxProgressBarValue/tamagotchiDescription.getMaxSatiety();
                    int nDrinkProgressBarValue = tamagotchiDescription.getDrink()*nMaxProgressBarValue/tamagotchiDescription.getMaxDrink();
                    int nMoodProgressBarValue = tamagotchiDescription.getMood()*nMaxProgressBarValue/tamagotchiDescription.getMaxMood();
                    int nEducationProgressBarValue = tamagotchiDescription.getEducation()*nMaxProgressBarValue/tamagotchiDescription.getMaxEducation();

                    // Negative stats are drawn as zero-width bars instead of with negative widths.
                    nSatietyProgressBarValue = nSatietyProgressBarValue < 0?0:nSatietyProgressBarValue;
                    nDrinkProgressBarValue = nDrinkProgressBarValue < 0?0:nDrinkProgressBarValue;
                    nMoodProgressBarValue = nMoodProgressBarValue < 0?0:nMoodProgressBarValue;
                    nEducationProgressBarValue = nEducationProgressBarValue < 0?0:nEducationProgressBarValue;

                    // Each stat takes a label line one font height tall plus a 10-pixel bar,
                    // stacked downward from y=10 with no gap between a bar and the next label.
                    int nProgressBarY = 10;
                    int nFontHeight = g.getFont().getHeight();
                    int nProgressBarHeight = 10;

                    g.drawString("Satiety:", 10, nProgressBarY, Graphics.LEFT | Graphics.TOP);
                    nProgressBarY += nFontHeight;
                    g.drawRect(10, nProgressBarY, nSatietyProgressBarValue, nProgressBarHeight);
                    nProgressBarY += nProgressBarHeight;

                    g.drawString("drink:", 10, nProgressBarY, Graphics.LEFT | Graphics.TOP);
                    nProgressBarY += nFontHeight;
                    g.drawRect(10, nProgressBarY, nDrinkProgressBarValue, nProgressBarHeight);
                    nProgressBarY += nProgressBarHeight;

                    g.drawString("mood:", 10, nProgressBarY, Graphics.LEFT | Graphics.TOP);
                    nProgressBarY += nFontHeight;
                    g.drawRect(10, nProgressBarY, nMoodProgressBarValue, nProgressBarHeight);
                    nProgressBarY += nProgressBarHeight;

                    g.drawString("education:", 10, nProgressBarY, Graphics.LEFT | Graphics.TOP);
                    nProgressBarY += nFontHeight;
                    g.drawRect(10, nProgressBarY, nEducationProgressBarValue, nProgressBarHeight);
                    nProgressBarY += nProgressBarHeight;

                    break;
                }
                case SITUATION_EAT : {
                    
                    m_animationEat.draw(g, getWidth()/2 - m_animationEat.getWidth()/2, getHeight()/2  - m_animationEat.getHeight()/2);
                    // The pet cycle restarts each time it finishes, and the meal counts only after
                    // the food animation has run out, so satiety rises once per meal.
                    if(m_animationEat.isOver()) {
                        m_animationEat.restart();
                        if(m_animationFood.isOver()) {
                            try {
                                // A failure is kept for on-screen display and the scene still
                                // ends, so the pet returns to normal even when the increment
                                // threw.
                                tamagotchiDescription.incSatiety();
                            } catch (Exception ex) {
                                m_bError = true;
                                m_strError = ex.toString();
                            }
                            m_nSituation = SITUATION_NORMAL;
                        } else {
                            m_animationFood.step();
                        }
                    } else {
                        m_animationEat.step();
                    }
                    // The food is centered on the pet's left edge and bottom-aligned with the pet:
                    // x = center - petW/2 - foodW/2, y = center + petH/2 - foodH.
                    m_animationFood.draw(g, getWidth()/2 - m_animationEat.getWidth()/2 - m_animationFood.getWidth()/2, getHeight()/2 + m_animationEat.getHeight()/2 - m_animationFood.getHeight() );
                    
                    break;
                }
                case SITUATION_DRINK : {

                    // Same flow as eating, with the drink animation in place of the food animation
                    // and incDrink doing the counting.
                    m_animationEat.draw(g, getWidth()/2 - m_animationEat.getWidth()/2, getHeight()/2  - m_animationEat.getHeight()/2);
                    if(m_animationEat.isOver()) {
                        m_animationEat.restart();
                        if(m_animationDrink.isOver()) {
                            try {
                                tamagotchiDescription.incDrink();
                            } catch (Exception ex) {
                                m_bError = true;
                                m_strError = ex.toString();
                            }
                            m_nSituation = SITUATION_NORMAL;
                        } else {
                            m_animationDrink.step();
                        }
                    } else {
                        m_animationEat.step();
                    }
                    m_animationDrink.draw(g, getWidth()/2 - m_animationEat.getWidth()/2 - m_animationDrink.getWidth()/2, getHeight()/2 + m_animationEat.getHeight()/2 - m_animationDrink.getHeight() );

                    break;
                }
                case SITUATION_PLAY : {

                    // While more than 10 frames remain, a new face is picked every frame; during
                    // the last 10 the face stays, so the final face is visible before it is
                    // scored.
                    if(nDiceTimer > 10) {
                        // Java's % keeps the sign of nextInt and gives -5 to 5; abs maps that to 0
                        // to 5, a valid index into m_diceImages.
                        nDiceSelected = Math.abs(random.nextInt()%6);
                    }
                    System.out.println("nDiceSelected="+nDiceSelected);

                    // The first face's size is used to center every face.
                    g.drawImage(m_diceImages[nDiceSelected], getWidth()/2 - m_diceImages[0].getWidth()/2, getHeight()/2  - m_diceImages[0].getHeight()/2, Graphics.LEFT | Graphics.TOP);

                    nDiceTimer--;
                    if(nDiceTimer <= 0) {
                        // Faces 4, 5 and 6 raise mood and return to normal, while 1, 2 and 3 play
                        // the refusal instead. For example, nDiceSelected 2 gives the value 3 and
                        // so the refusal scene.
                        int nDiceValue = nDiceSelected+1;
                        if(nDiceValue >= 4) {
                            try {
                                tamagotchiDescription.incMood();
                            } catch (Exception ex) {
                                m_bError = true;
                                m_strError = ex.toString();
                            }
                            m_nSituation = SITUATION_NORMAL;
                        } else {
                            m_nSituation = SITUATION_NO;
                            m_animationNo.restart();
                        }
                    }

                    break;
                }
                case SITUATION_STUDY : {

                    // The study sequence plays once and is not looped; its end raises education
                    // once.
                    m_animationStudy.draw(g, getWidth()/2 - m_animationStudy.getWidth()/2, getHeight()/2  - m_animationStudy.getHeight()/2);
                    if(m_animationStudy.isOver()) {
                        try {
                            tamagotchiDescription.incEducation();
                        } catch (Exception ex) {
                            m_bError = true;
                            m_strError = ex.toString();
                        }
                        m_nSituation = SITUATION_NORMAL;
                    } else {
                        m_animationStudy.step();
                    }

                    break;
                }
                case SITUATION_NO : {

                    // The refusal plays once and then returns to normal without changing any stat.
                    m_animationNo.draw(g, getWidth()/2 - m_animationNo.getWidth()/2, getHeight()/2  - m_animationNo.getHeight()/2);
                    if(m_animationNo.isOver()) {
                        m_nSituation = SITUATION_NORMAL;
                    } else {
                        m_animationNo.step();
                    }

                    break;
                }
                case SITUATION_DEAD : {

                    // Loops until a command leaves this situation, and only Status and Select pet
                    // can do that.
                    m_animationDead.draw(g, getWidth()/2 - m_animationDead.getWidth()/2, getHeight()/2  - m_animationDead.getHeight()/2);
                    if(m_animationDead.isOver()) {
                        m_animationDead.restart();
                    } else {
                        m_animationDead.step();
                    }
                        
                    break;
                }
            }

            // Drawn after the scene, so the last error text stays on top of every frame.
            g.drawString(m_strError, 0, 0, Graphics.LEFT | Graphics.TOP);

            // Copies the off-screen buffer to the display in one step.
            flushGraphics();

            m_nRestoreFromServerCounter++;
            // With a 50 ms sleep per frame, 36000 frames take at least 1800 seconds, about half an
            // hour, plus drawing time.
            if(m_nRestoreFromServerCounter >= 36000) {
                // Restore all data from server

                try {
                    ((ServerTamagotchiDescription)tamagotchiDescription).restoreFromServer();
                } catch (Exception e) {
                } finally {
                    // The counter resets whether the reload succeeded or threw, so a failed reload
                    // is next tried after another 36000 frames; failures are not shown on screen.
                    m_nRestoreFromServerCounter = 0;
                }
            }

            // Sleep a fixed amount of time between frames.
            try {
                // The sleep sets the frame rate to at most 20 frames per second; an interrupt only
                // ends this sleep early.
                Thread.sleep(50);
            } catch (Exception e) {
            }
         }
    }

    /**
     * Starting the loop is separate from construction; nothing is drawn or advanced until this is
     * called.
     */
    public void mainLoop()
    {
        // Each call starts another thread running run, which loops until Select pet or Exit.
        m_bRunning = true;
        Thread thread = new Thread(this);
        thread.start();
    }

}
