package obranor.game;

import app.animation.ActorManager;
import app.audio.SoundPlayer;
import app.text.display.PagedText;

import obranor.actor.GameData;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

    // Background loading tasks
    class TaskRunner implements Runnable {
        public static final byte ACTION_LOAD_LEVEL = 1;
        public static final byte ACTION_LOAD_RESOURCES = 2;
        public static final byte ACTION_EXTRA = 3;
        public static final byte ACTION_SPARE = 4;
        private byte action;
        
        public TaskRunner(byte action) {
            this.action = action;
        }
        @Override
        public void run() {
            // Only these two action codes lead to any work; run returns at once for any other
            // value.
            if (action == ACTION_LOAD_LEVEL) {
                loadLevelData();
            } else if (action == ACTION_LOAD_RESOURCES) {
                loadGameResources();
            }
        }
    }
    
    /**
     * A static nested class holding the canvas explicitly; each tick does nothing but request a
     * repaint.
     */
    private static class RefreshTask extends TimerTask {
        private final GameCanvas owner;
        private RefreshTask(GameCanvas owner) {this.owner = owner;}
        
        @Override
        public void run() {
            owner.requestRepaint();
        }
    }
    
    /**
     * Negative codes are the device-specific arrow, fire and soft keys. Unlike the rest, the arrow
     * and fire codes are not final and can be reassigned at run time.
     */
    public static byte KEY_LEFT_ARROW = -3;
    public static byte KEY_RIGHT_ARROW = -4;
    public static byte KEY_UP_ARROW = -1;
    public static byte KEY_DOWN_ARROW = -2;
    public static byte KEY_FIRE = -5;
    /**
     * Positive codes follow MIDP, where an ITU-T key's code equals the Unicode value of its
     * character: 48 to 57 for the digits 0 to 9, 35 for '#', 42 for '*'.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_HASH = 35;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_SOFT_LEFT = -6;
    public static final byte KEY_SOFT_RIGHT = -7;
    
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_PLAYER = 1;
    public static final byte TYPE_ENEMY = 2;
    public static final byte TYPE_ITEM = 3;
    public static final byte TYPE_NPC = 4;
    public static final byte TYPE_SKILL = 5;
    public static final byte TYPE_EFFECT = 6;
    public static final byte TYPE_BOX = 7;
    public static final byte TYPE_DOOR = 8;
    public static final byte STATE_FAIL = 9;
    
    public static byte animSpeed = 4;
    
    // Image transform values
    public static final int FLIP_HORIZONTAL = 8192;
    /**
     * These transform values equal the DirectGraphics flip and rotate constants, so they can be
     * passed straight to its drawing calls. Flips are separate bits and rotations are degrees, so
     * a flip and a rotation combine by adding, as 8192 + 90.
     */
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    
    private byte screenState = 0;
    private byte nextScreenState = 0;
    private int[] menuPosX = null;
    private int[] menuPosY = null;
    private int[] menuTargetX = null;
    private int[] menuTargetY = null;
    private int moveStep = 1;
    private boolean confirmOpen = false;
    private int coverTick = 0;
    private byte menuIndex = 0;
    private byte subMenuIndex = 0;
    private int pressedKey = -1;
    private int scrollOffset = 96;
    private boolean keyRepeat = false;
    private byte musicVolume = 2;
    private long stateStartTime = 0L;
    private int textAreaHeight = 39;
    private int frameCounter = 0;
    private boolean loadingDone = false;
    private boolean dataLoaded = false;
    private boolean dialogOpen = false;
    private static boolean backgroundDrawn = false;
    private String[] textLines = null;
    private int textLineIndex = 0;
    
    private final byte SCREEN_COVER = 4;
    private final byte SCREEN_MENU = 2;
    private final byte SCREEN_START = 0;
    private final byte SCREEN_GAME = 1;
    private final byte SCREEN_PAUSE = 2;
    private static byte mode = 0;
    
    public static int viewX;
    public static int viewY;
    
    private boolean helpVisible = false;
    private boolean aboutVisible = false;
    private boolean exitConfirmVisible = false;
    private byte helpPage = 0;
    private byte loadingStep = 0;
    private int animFrame = 0;
    private boolean blinkOn = false;
    private long lastBlinkTime = 0L;
    /** Repaint timer interval in milliseconds */
    private int counter2 = 30;
    private boolean timerStarted = false;
    
    /** Set when the canvas was hidden during play */
    protected boolean active = false;
    /** Screen width and height */
    protected static int screenWidth = 176;
    protected static int screenHeight = 208;
    
    protected long animTime = 0L;
    protected long lastPaintTime = 0L;
    
    private byte sceneVariant = -1;
    protected GameMidlet midlet = null;
    public static GameState gameData = null;
    private DirectGraphics directGraphics = null;
    
    private String[] mainMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    private String[] gameMenuItems = new String[]{"\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u5c01\u9762"};
    private String[] pauseMenuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u97f3\u4e50  \u5f00",
            "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
    private String[] itemMenuItems = new String[]{"\u88c5\u5907", "\u67e5\u770b", "\u4e22\u5f03", "\u8fd4\u56de"};
    
    private Font titleFont = null;
    private Font fontDefault = null;
    private Font font = null;
    
    private Image bufferImage = null;
    private Image logoImage = null;
    private Image logoMonlernetWord = null;
    private Image logoBbox = null;
    private Image logoSp = null;
    private Image logoObranor = null;
    private Image cursorImage = null;
    private Image btnBack = null;
    private Image anyKeyImage = null;
    private Image obranorRightImage = null;
    private Image bgCoverImage = null;
    private Image bgCoverLineImage = null;
    private Image[] iconImages = null;
    private Image titleImage = null;
    private Image[] buttonImages = null;
    private Image brushImage = null;
    private Image backgroundTile = null;
    private Image background = null;
    private Image bgPcornerImage = null;
    private Image bgCorner1Image = null;
    private Image bgCorner2Image = null;
    private Image jxqyWordImage = null;
    private Image bgLineImage = null;
    private Image bgWordImage = null;
    private Image bgLoadImage = null;
    private Image arrowImage = null;
    private Image attr1Image = null;
    private Image attr2Image = null;
    private Image[] aiconImages = null;
    private Image acorner1Image = null;
    private Image acorner2Image = null;
    private Image package1Image = null;
    private Image hudImage = null;
    public static Image cursorImage2 = null;
    public static Image sframe2Image = null;
    private Image[] itemIcons = null;
    public static Image sharedImage = null;
    private Image selectedMarker = null;
    private Image ringImage = null;
    private Image pointImage = null;
    private Image sarrow3Image = null;
    private Image digitsImage = null;
    private Image slotZqImage = null;
    private Image healthBar = null;
    private Image manaBar = null;
    private Image topRightIcon = null;
    private Image topLeftIcon = null;
    private Image botHpImage = null;
    private Image bagIcon = null;
    private Image upArrowImage = null;
    private Image downArrowImage = null;
    public static Image backgroundImage = null;
    
    private Vector messageQueue = new Vector();
    private byte npcMenuIndex = 0;
    private String[] npcMenuItems = new String[]{"\u5bf9\u8bdd", "\u8d2d\u4e70", "\u51fa\u552e", "\u53d6\u6d88"};
    private int listIndex = 0;
    private int listTop = 0;
    private int listCount = 0;
    private int listOffset = 0;
    private byte dialogStep = 0;
    
//===== Constructors & Initializers ============================================

    /** Creates a new instance of GameCanvas */
    public GameCanvas() {
        // Statics are reset for every new canvas: gameData is replaced, the scene is set to -1 and
        // the screen size is fixed at 176 by 208 whatever the device reports.
        gameData = new GameState();
        GameState.setScene((byte) -1);
        GameCanvas.screenWidth = 176;
        GameCanvas.screenHeight = 208;
        PagedText.lineHeight = 18;
    }

    /**
     * Loads the cover images, the music, the animation data and the fonts
     */
    public void loadCoverResources() {
        // A single try block covers every load, so the first missing or unreadable resource skips
        // all later steps, including the sounds, the actors, the fonts and
        // GameState.checkSaveRecord, and leaves those fields null or unset.
        try {
            bufferImage = Image.createImage(256, 288);
            logoImage = Image.createImage("/image/cover/logo_monlernet.png");
            logoMonlernetWord = Image.createImage("/image/cover/logo_monlernet_word.png");
            logoBbox = Image.createImage("/image/cover/logo_bbox.png");
            logoSp = Image.createImage("/image/cover/logo_sp.png");
            logoObranor = Image.createImage("/image/cover/logo_obranor.png");
            cursorImage = Image.createImage("/image/cover/btn_sure.png");
            btnBack = Image.createImage("/image/cover/btn_back.png");
            anyKeyImage = Image.createImage("/image/cover/anykey.png");
            obranorRightImage = Image.createImage("/image/cover/obranor_right.png");
            bgCoverImage = Image.createImage("/image/cover/bg_cover.png");
            bgCoverLineImage = Image.createImage("/image/cover/bg_coverline.png");
            iconImages = new Image[4];
            for (int i = 0; i < iconImages.length; ++i)
                iconImages[i] = Image.createImage("/image/cover/title_0" + (i + 1) + ".png");
            buttonImages = new Image[2];
            buttonImages[0] = Image.createImage("/image/cover/bg_menu1.png");
            buttonImages[1] = Image.createImage("/image/cover/bg_menu2.png");
            brushImage = Image.createImage("/image/cover/brush.png");
            backgroundTile = Image.createImage("/image/cover/bg1.png");
            background = Image.createImage("/image/cover/bg2.png");
            bgPcornerImage = Image.createImage("/image/cover/bg_pcorner.png");
            bgCorner1Image = Image.createImage("/image/cover/bg_corner1.png");
            bgCorner2Image = Image.createImage("/image/cover/bg_corner2.png");
            jxqyWordImage = Image.createImage("/image/cover/jxqy_word.png");
            bgLineImage = Image.createImage("/image/cover/bg_line.png");
            bgWordImage = Image.createImage("/image/cover/bg_word.png");
            bgLoadImage = Image.createImage("/image/cover/bg_load.png");
            arrowImage = Image.createImage("/image/cover/skip.png");
            titleImage = Image.createImage("/image/cover/ttt.png");
            // Six sound slots, filled as 0 to 5 below; adding a track means raising this count.
            SoundPlayer.init(6, (byte) 1);
            SoundPlayer.loadSound(0, this.getClass().getResourceAsStream("/music/cover.mid"), "audio/midi");
            SoundPlayer.loadSound(1, this.getClass().getResourceAsStream("/music/gut.mid"), "audio/midi");
            SoundPlayer.loadSound(2, this.getClass().getResourceAsStream("/music/village.mid"), "audio/midi");
            SoundPlayer.loadSound(3, this.getClass().getResourceAsStream("/music/attack.mid"), "audio/midi");
            SoundPlayer.loadSound(4, this.getClass().getResourceAsStream("/music/boss.mid"), "audio/midi");
            SoundPlayer.loadSound(5, this.getClass().getResourceAsStream("/music/end.mid"), "audio/midi");
            // Room for 25 actors, indices 0 to 24; slots 13, 15 and 16 are not filled here. Any
            // new actor index must stay below this count.
            ActorManager.allocate(25);
            ActorManager.loadActor(0, "/data/mqf.dat", Image.createImage("/image/animal/mqf.png"));
            ActorManager.loadActor(1, "/data/write.dat", Image.createImage("/image/animal/write.png"));
            ActorManager.loadActor(2, "/data/bgl.dat", Image.createImage("/image/animal/bgl.png"));
            ActorManager.loadActor(3, "/data/bgr.dat", Image.createImage("/image/animal/bgr.png"));
            ActorManager.loadActor(4, "/data/straw.dat", Image.createImage("/image/animal/straw.png"));
            ActorManager.loadActor(5, "/data/head.dat", Image.createImage("/image/animal/head.png"));
            ActorManager.loadActor(6, "/data/npc.dat", Image.createImage("/image/animal/npc.png"));
            ActorManager.loadActor(7, "/data/xs.dat", Image.createImage("/image/animal/xs.png"));
            ActorManager.loadActor(8, "/data/icons.dat", Image.createImage("/image/animal/icons.png"));
            ActorManager.loadActor(9, "/data/skills.dat", Image.createImage("/image/animal/skills.png"));
            ActorManager.loadActor(10, "/data/chick.dat", Image.createImage("/image/animal/chick.png"));
            ActorManager.loadActor(11, "/data/tree.dat", Image.createImage("/image/animal/tree.png"));
            ActorManager.loadActor(12, "/data/behit.dat", Image.createImage("/image/animal/behit.png"));
            ActorManager.loadActor(14, "/data/efire.dat", Image.createImage("/image/animal/efire.png"));
            ActorManager.loadActor(17, "/data/mwell.dat", Image.createImage("/image/animal/mwell.png"));
            ActorManager.loadActor(18, "/data/well.dat", Image.createImage("/image/animal/well.png"));
            ActorManager.loadActor(19, "/data/fish.dat", Image.createImage("/image/animal/fish.png"));
            ActorManager.loadActor(20, "/data/yeti.dat", Image.createImage("/image/animal/yeti.png"));
            ActorManager.loadActor(21, "/data/xuanwu.dat", Image.createImage("/image/animal/xuanwu.png"));
            ActorManager.loadActor(22, "/data/mstone.dat", Image.createImage("/image/animal/mstone.png"));
            ActorManager.loadActor(23, "/data/dz.dat", Image.createImage("/image/animal/dz.png"));
            ActorManager.loadActor(24, "/data/st.dat", Image.createImage("/image/animal/st.png"));
            
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontDefault = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

            GameState.checkSaveRecord();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the in-game images and the four xconf tables. frameCounter rises by one per file
     * loaded, with +4 and +7 matching the two icon loops, and reaches 39 more than its starting
     * value after a full load. The loop sizes and those increments must change together. On an
     * IOException the remaining fields stay null and the count stops at the failed step.
     */
    private void loadGameResources() {
        try {
            attr2Image = Image.createImage("/image/game/attr2.png");
            frameCounter ++;
            attr1Image = Image.createImage("/image/game/attr1.png");
            frameCounter ++;
            aiconImages = new Image[4];
            for (int i = 0; i < 4; ++i) {
                aiconImages[i] = Image.createImage("/image/game/aicon_" + (i + 1) + ".png");
            }
            frameCounter += 4;
            acorner1Image = Image.createImage("/image/game/acorner1.png");
            frameCounter ++;
            acorner2Image = Image.createImage("/image/game/acorner2.png");
            frameCounter ++;
            package1Image = Image.createImage("/image/game/package1.png");
            frameCounter ++;
            hudImage = Image.createImage("/image/game/package2.png");
            frameCounter++;
            sharedImage = Image.createImage("/image/game/skill_over.png");
            frameCounter++;
            itemIcons = new Image[7];
            for (int i = 0; i < 7; ++i) {
                itemIcons[i] = Image.createImage("/image/game/skill_" + (i + 1) + ".png");
            }
            frameCounter += 7;
            cursorImage2 = Image.createImage("/image/game/sframe1.png");
            frameCounter++;
            sframe2Image = Image.createImage("/image/game/sframe2.png");
            frameCounter++;
            ringImage = Image.createImage("/image/game/sarrow1.png");
            frameCounter++;
            pointImage = Image.createImage("/image/game/sarrow2.png");
            frameCounter++;
            sarrow3Image = Image.createImage("/image/game/sarrow3.png");
            frameCounter++;
            selectedMarker = Image.createImage("/image/game/skill_ready.png");
            frameCounter++;
            digitsImage = Image.createImage("/image/game/num_level.png");
            frameCounter++;
            slotZqImage = Image.createImage("/image/game/slot_zq.png");
            frameCounter++;
            healthBar = Image.createImage("/image/game/slot_hp.png");
            frameCounter++;
            manaBar = Image.createImage("/image/game/slot_ex.png");
            frameCounter++;
            topRightIcon = Image.createImage("/image/game/ui_r.png");
            frameCounter++;
            topLeftIcon =  Image.createImage("/image/game/ui_l.png");
            frameCounter++;
            botHpImage =  Image.createImage("/image/game/bot_hp.png");
            frameCounter++;
            bagIcon =  Image.createImage("/image/game/bot_zq.png");
            frameCounter++;
            backgroundImage = Image.createImage("/image/game/num_life.png");
            frameCounter++;
            upArrowImage = Image.createImage("/image/game/up.png");
            frameCounter++;
            downArrowImage = Image.createImage("/image/game/down.png");
            frameCounter++;
            GameData.loadFootprints(new java.io.DataInputStream(
                    this.getClass().getResourceAsStream("/data/gameiteam.xconf")));
            frameCounter++;
            GameData.loadImages(new java.io.DataInputStream(
                    this.getClass().getResourceAsStream("/data/gameimg.xconf")));
            frameCounter++;
            GameData.loadSkills(new java.io.DataInputStream(
                    this.getClass().getResourceAsStream("/data/gamefixity.xconf")));
            frameCounter++;
            GameData.loadBuildings(new java.io.DataInputStream(
                    this.getClass().getResourceAsStream("/data/gamehuman.xconf")));
            frameCounter++;
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the grid for the current stage; GameState.stage must be a valid index into
     * GameState.mapFiles. animSpeed is reset to 4 on every level load.
     */
    private void loadLevelData() {
        // Cleared first so it reads false while the grid is loading; afterwards it holds whatever
        // loadGrid returns.
        dataLoaded = false;
        dataLoaded = GameData.loadGrid(new java.io.DataInputStream(
                this.getClass().getResourceAsStream(GameState.mapFiles[GameState.stage])));
        animSpeed = 4;
    }
    
    public final void init(GameMidlet midlet, int counter2) {
        // A later change to counter2 does not alter the period of a timer that is already running.
        this.midlet = midlet;
        this.counter2 = counter2;
    }
    
//===== Management Data ========================================================

    protected final void startRepaintTimer(boolean deactivate) {
        // Only the first call creates the timer; later calls never start a second one and, with
        // deactivate set, only clear active. The period is read from counter2 once, here, so it
        // must already be set by init and be positive, or Timer.schedule throws
        // IllegalArgumentException.
        if (!timerStarted) { // first run
            new Timer().schedule(new RefreshTask(this), 0, counter2);
            timerStarted = true;
        } else if (active && deactivate) {
            active = false;
        }
    }
    
    private final void requestRepaint() {
        super.repaint();
        // serviceRepaints blocks until the pending paint has run, so a tick does not return before
        // its frame is drawn, and repaint requests cannot pile up faster than they are painted.
        super.serviceRepaints();
    }

    protected final void paint(Graphics graphics) {
        animTime = System.currentTimeMillis();
        // A frame renders only when more than 50 ms have passed since the last one. With the
        // default 30 ms timer, ticks at 0, 30 and 60 ms draw, skip and draw, so a frame appears
        // roughly every 60 ms.
        if (animTime - lastPaintTime <= 50) return;
        lastPaintTime = animTime;
        
        // An exception thrown while drawing one frame is printed and swallowed, so paint returns
        // normally and the next timer tick draws again.
        try {
            renderScreen(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void onUpdate() {}
    
    public void updateState() {
        // The current sound is paused whenever needsRedraw is set, regardless of the scene.
        if(GameState.needsRedraw == true){
            SoundPlayer.pauseCurrent();
        }
        if (GameState.getScene() == 7
                || GameState.getScene() == 8
                || GameState.getScene() == 10) {
            // backgroundDrawn is static, so clearing it makes the next draw repaint the background
            // for every canvas instance.
            backgroundDrawn = false;
            active = true;
        }
    }

    /**
     * The platform calls hideNotify when the canvas leaves the screen; it only delegates to
     * updateState.
     */
    public void hideNotify() {
        updateState();
    }
}
