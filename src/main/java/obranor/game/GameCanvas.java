/*
 * Runs a phone game on one full-screen canvas. A Timer tick asks for a repaint every repaintPeriod
 * ms, paint drops frames that come closer than 50 ms apart, and renderScreen picks a scene from
 * GameState.getScene() and draws it, mostly through the shared bufferImage. keyPressed and
 * keyReleased change the same scene, sub-state, mode and menu fields that the renderers read, so
 * each screen is a small state machine split between input and drawing. The brush wipe in
 * drawScrollTransition moves wipeState to 2, and most scenes accept keys and start one-shot work
 * only at that value. Loading runs on background threads that raise loadedCount; renderLoadingBar
 * turns a full count into the flags that the scene flow waits on. In play, runGameStage,
 * handleKey, updateStep and the story routines move GameState chapters, flags and saves forward.
 */
package obranor.game;

import app.animation.ActorManager;
import app.audio.SoundPlayer;
import app.text.display.PagedText;
import app.text.display.ScrollingText;
import app.transition.CurtainTransition;

import obranor.actor.Actor;
import obranor.actor.GameData;
import obranor.actor.Point;
import obranor.actor.Unit;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas for the game. It draws the scenes, menus, HUD, dialogue and messages,
 * keeps the camera within the map bounds, and draws the inventory and shop screens at a fixed pixel
 * layout for a 176x208 screen. Key handling drives the scenes: while pauseMenuOpen is set,
 * keyPressed runs the pause menu over pauseMenuItems; otherwise keys are routed by
 * GameState.getScene(). In scene 8, keyPressed and keyReleased pass keys on to handleKey, which
 * branches on the static mode. Story pages move forward through updateStep.
 */
public class GameCanvas extends FullCanvas {

    // Background loading tasks
    class TaskRunner implements Runnable {
        /**
         * run() acts on ACTION_LOAD_LEVEL and ACTION_LOAD_RESOURCES; the other two values pass
         * through run() without calling anything.
         */
        public static final byte ACTION_LOAD_LEVEL = 1;
        public static final byte ACTION_LOAD_RESOURCES = 2;
        public static final byte ACTION_EXTRA = 3;
        public static final byte ACTION_SPARE = 4;
        /** 当前任务动作标识 */
        private byte action;
        
        /**
         * 构造任务
         *
         * @param action 操作动作标识
         */
        public TaskRunner(byte action) {
            this.action = action;
        }
        /**
         * 后台线程任务执行主逻辑
         */
        @Override
        public void run() {
            // Runs on whatever thread starts it. Scene 5 of renderScreen starts it with
            // ACTION_LOAD_RESOURCES and runGameStage mode 0 with ACTION_LOAD_LEVEL, so both
            // loaders write canvas and GameData fields from outside the painting code.
            if (action == ACTION_LOAD_LEVEL) {
                loadLevelData();
            } else if (action == ACTION_LOAD_RESOURCES) {
                loadGameResources();
            }
        }
    }
    
    /**
     * Holds the canvas explicitly instead of being an inner class, so the only thing a tick can do
     * is ask that owner for a frame.
     */
    private static class RefreshTask extends TimerTask {
        private final GameCanvas owner;
        private RefreshTask(GameCanvas owner) {this.owner = owner;}
        
        @Override
        public void run() {
            // Runs on the Timer's thread once per period and hands the work back to the canvas.
            owner.requestRepaint();
        }
    }
    
    /**
     * Arrow and fire keys are the negative codes keyPressed compares against, and the soft keys
     * are -6 and -7. The digit keys, star and hash use their character codes, so the '0' key is 48
     * and '#' is 35.
     */
    public static byte KEY_LEFT_ARROW = -3;
    public static byte KEY_RIGHT_ARROW = -4;
    public static byte KEY_UP_ARROW = -1;
    public static byte KEY_DOWN_ARROW = -2;
    public static byte KEY_FIRE = -5;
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
    
    /**
     * The player's action code, set by handleKey. A held direction sets 0 to 3, release sets 4,
     * fire sets 5 and skills set 6, 7 or 9.
     */
    public static byte playerAction = 4;
    
    // Image transform values
    public static final int FLIP_HORIZONTAL = 8192;
    /**
     * drawDirectImage passes these values as the manipulation argument of
     * DirectGraphics.drawImage. 8192 and 16384 are that API's horizontal and vertical flip flags,
     * and the ROTATE values are degrees.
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
    /** 已载入资源数 */
    private int loadedCount = 0;
    private boolean loadingDone = false;
    /**
     * Cleared before a level load so that runGameStage mode 1 waits. loadLevelData assigns it the
     * result of GameData.loadGrid, and renderLoadingBar sets it once loadedCount reaches
     * loadTotal.
     */
    private boolean dataLoaded = false;
    private boolean dialogOpen = false;
    /**
     * Cleared wherever a screen needs its backdrop rebuilt. The next routine that checks it
     * redraws bufferImage and sets it again, so a stale buffer from another screen is never shown
     * twice.
     */
    private static boolean backgroundDrawn = false;
    private String[] textLines = null;
    private int textLineIndex = 0;
    
    private final byte SCREEN_COVER = 4;
    private final byte SCREEN_MENU = 2;
    private final byte SCREEN_START = 0;
    private final byte SCREEN_GAME = 1;
    private final byte SCREEN_PAUSE = 2;
    /**
     * Selects the handleKey branch. 2 pages story text, 3 handles in-game keys, 4 confirms into
     * scene 1, 5 handles the choice for GameState.npcType.
     */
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
    private int repaintPeriod = 30;
    /**
     * Keeps startRepaintTimer from creating a second Timer for this canvas.
     */
    private boolean timerStarted = false;
    
    /** Set while the pause menu is shown, which hiding the canvas during play opens */
    protected boolean pauseMenuOpen = false;
    /**
     * Screen width and height. Most coordinates in drawItems and drawShop are fixed pixels that
     * assume this 176x208 size; only centring and line ends follow these fields.
     */
    protected static int screenWidth = 176;
    protected static int screenHeight = 208;
    
    /** 动画时间 */
    protected long animTime = 0L;
    protected long lastPaintTime = 0L;
    
    /** 变体参数 */
    private byte sceneVariant = -1;
    /**
     * Set by init. Scene 4 calls notifyDestroyed on it, so init must have run before the quit
     * prompt can be confirmed.
     */
    protected GameMidlet midlet = null;
    /** 角色数据 */
    public static GameState gameData = null;
    /**
     * Replaced on every drawDirectImage call by the wrapper for the Graphics being drawn on, so it
     * never refers to an older target.
     */
    private DirectGraphics directGraphics = null;
    
    /**
     * Labels of the cover menu. keyPressed wraps itemIndex over this length, and the button code
     * offsets every label by the width of entry 0.
     */
    private String[] mainMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Labels of the game menu. Key navigation skips entry 1 and the drawing code greys it while
     * GameState.hasSave() is false.
     */
    private String[] gameMenuItems = new String[]{"\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u5c01\u9762"};
    /**
     * Rows of the pause menu. renderMenu draws its own label for row 1 instead of this entry while
     * musicOn is false.
     */
    private String[] pauseMenuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u97f3\u4e50  \u5f00",
            "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Action menu of a bag item. Indices match actionIndex 0 to 3 in scene 12: equip, view,
     * discard, back.
     */
    private String[] itemMenuItems = new String[]{"\u88c5\u5907", "\u67e5\u770b", "\u4e22\u5f03", "\u8fd4\u56de"};
    
    private Font titleFont = null;
    private Font fontDefault = null;
    /** 字体 */
    private Font font = null;
    
    /** 世界缓冲图像，背景缓存 */
    private Image bufferImage = null;
    private Image logoImage = null;
    private Image logoMonlernetWord = null;
    private Image logoBbox = null;
    private Image logoSp = null;
    private Image logoObranor = null;
    /** 游标图像 */
    private Image cursorImage = null;
    private Image btnBack = null;
    private Image anyKeyImage = null;
    private Image obranorRightImage = null;
    // 封面背景，标题，装饰线: bgCoverImage, bgCoverLineImage, bgPcornerImage, bgCorner1Image,
    // bgCorner2Image, jxqyWordImage, bgLineImage, bgWordImage, attr1Image, attr2Image,
    // acorner1Image, acorner2Image.
    private Image bgCoverImage = null;
    private Image bgCoverLineImage = null;
    // 封面图标，按钮: titlePartImages, buttonImages, aiconImages.
    private Image[] titlePartImages = null;
    private Image titleImage = null;
    private Image[] buttonImages = null;
    /** 过场画刷 */
    private Image brushImage = null;
    /** 背景 */
    private Image backgroundTile = null;
    /** 背景图像，背景纹理 */
    private Image background = null;
    private Image bgPcornerImage = null;
    /** 背景角1图像 */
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
    private Image package2Image = null;
    // The static images (sframe1Image, sframe2Image, skillOverImage, damageDigitsImage) are shared
    // by all instances, unlike the per-canvas images around them.
    /** 技能框 */
    public static Image sframe1Image = null;
    public static Image sframe2Image = null;
    /** 技能图标 */
    private Image[] skillIcons = null;
    public static Image skillOverImage = null;
    private Image selectedMarker = null;
    private Image sarrow1Image = null;
    private Image sarrow2Image = null;
    private Image sarrow3Image = null;
    /** 数字图像 */
    private Image digitsImage = null;
    /** 主角蓝图 */
    private Image slotZqImage = null;
    /** 主角血图 */
    private Image healthBar = null;
    /** 第三条状态条图 */
    private Image expBar = null;
    /** 右上角图像 */
    private Image topRightIcon = null;
    /** 左上角图像 */
    private Image topLeftIcon = null;
    /** 底部血图 */
    private Image botHpImage = null;
    /** 真气药图标 */
    private Image botZqImage = null;
    private Image upArrowImage = null;
    private Image downArrowImage = null;
    public static Image damageDigitsImage = null;
    
    /**
     * Items shown in the shop grid. It is filled from shopStock or from the inventory when scene
     * 13 opens, and it is emptied when the right soft key leaves it.
     */
    private Vector shopItems = new Vector();
    private byte npcMenuIndex = 0;
    /**
     * Merchant menu. The menu for other NPCs shows only entries 0 and 3.
     */
    private String[] npcMenuItems = new String[]{"\u5bf9\u8bdd", "\u8d2d\u4e70", "\u51fa\u552e", "\u53d6\u6d88"};
    private int listIndex = 0;
    private int listTop = 0;
    private int listCount = 0;
    private int listOffset = 0;
    private byte dialogStep = 0;
    
//===== Constructors & Initializers ============================================

    /** Creates a new instance of GameCanvas */
    public GameCanvas() {
        // The static gameData is replaced on each construction. Scene -1 makes renderScreen start
        // the splash sequence.
        gameData = new GameState();
        GameState.setScene((byte) -1);
        GameCanvas.screenWidth = 176;
        GameCanvas.screenHeight = 208;
        // 18 px per line, the same step that drawHelp and drawWrappedText use.
        PagedText.lineHeight = 18;
    }

    /**
     * Loads the cover images, the music, the animation data and the fonts
     */
    public void loadCoverResources() {
        // Everything sits in one try block, so a missing file stops every later load and leaves
        // those fields null. The IOException is only printed.
        try {
            // 256x288 off-screen image shared by the backdrops, menus and map. applyPlayerAction
            // clamps the camera to its size, and paintBackground tiles it across maps larger than
            // itself.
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
            titlePartImages = new Image[4];
            // Four title parts, title_01 to title_04, which drawTitleImages later places at fixed
            // offsets.
            for (int i = 0; i < titlePartImages.length; ++i)
                titlePartImages[i] = Image.createImage("/image/cover/title_0" + (i + 1) + ".png");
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
            // Six sound slots, one for each of the loadSound indices 0 to 5 below.
            SoundPlayer.init(6, SoundPlayer.TYPE_LOOP);
            // renderScreen uses slot 0 on the cover screens, slots 1 to 4 by stage in scene 8, and
            // slot 5 in the ending scene 10.
            SoundPlayer.loadSound(0, this.getClass().getResourceAsStream("/music/cover.mid"), "audio/midi");
            SoundPlayer.loadSound(1, this.getClass().getResourceAsStream("/music/gut.mid"), "audio/midi");
            SoundPlayer.loadSound(2, this.getClass().getResourceAsStream("/music/village.mid"), "audio/midi");
            SoundPlayer.loadSound(3, this.getClass().getResourceAsStream("/music/attack.mid"), "audio/midi");
            SoundPlayer.loadSound(4, this.getClass().getResourceAsStream("/music/boss.mid"), "audio/midi");
            SoundPlayer.loadSound(5, this.getClass().getResourceAsStream("/music/end.mid"), "audio/midi");
            // 25 actor slots. Indices 13, 15 and 16 are left empty here.
            ActorManager.allocate(25);
            // Actors are referred to by number elsewhere. Index 1 is the title animation of
            // subStates 0 and 1, and 2 and 3 animate the cover backdrop in drawCoverBackground.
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
            
            // All three fonts are monospace. renderScreen sets font at the start of every frame,
            // and titleFont is used only for headings.
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontDefault = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

            // The same call is made again when the pause menu or the failure screen returns to the
            // menu, before hasSave() is consulted there.
            GameState.checkSaveRecord();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the in-game images and the four xconf tables. loadedCount rises by one per file
     * loaded, with +4 and +7 matching the two icon loops, and reaches 39 more than its starting
     * value after a full load. The loop sizes and those increments must change together. On an
     * IOException the remaining fields stay null and the count stops at the failed step.
     */
    private void loadGameResources() {
        try {
            attr2Image = Image.createImage("/image/game/attr2.png");
            loadedCount ++;
            attr1Image = Image.createImage("/image/game/attr1.png");
            loadedCount ++;
            aiconImages = new Image[4];
            for (int i = 0; i < 4; ++i) {
                aiconImages[i] = Image.createImage("/image/game/aicon_" + (i + 1) + ".png");
            }
            loadedCount += 4;
            acorner1Image = Image.createImage("/image/game/acorner1.png");
            loadedCount ++;
            acorner2Image = Image.createImage("/image/game/acorner2.png");
            loadedCount ++;
            package1Image = Image.createImage("/image/game/package1.png");
            loadedCount ++;
            package2Image = Image.createImage("/image/game/package2.png");
            loadedCount++;
            // This static image and the others here are assigned on the loader thread. The HUD
            // that draws them runs only after scene 6 has seen resourcesLoaded, which needs the
            // full count.
            skillOverImage = Image.createImage("/image/game/skill_over.png");
            loadedCount++;
            skillIcons = new Image[7];
            for (int i = 0; i < 7; ++i) {
                skillIcons[i] = Image.createImage("/image/game/skill_" + (i + 1) + ".png");
            }
            loadedCount += 7;
            sframe1Image = Image.createImage("/image/game/sframe1.png");
            loadedCount++;
            sframe2Image = Image.createImage("/image/game/sframe2.png");
            loadedCount++;
            sarrow1Image = Image.createImage("/image/game/sarrow1.png");
            loadedCount++;
            sarrow2Image = Image.createImage("/image/game/sarrow2.png");
            loadedCount++;
            sarrow3Image = Image.createImage("/image/game/sarrow3.png");
            loadedCount++;
            selectedMarker = Image.createImage("/image/game/skill_ready.png");
            loadedCount++;
            digitsImage = Image.createImage("/image/game/num_level.png");
            loadedCount++;
            slotZqImage = Image.createImage("/image/game/slot_zq.png");
            loadedCount++;
            healthBar = Image.createImage("/image/game/slot_hp.png");
            loadedCount++;
            expBar = Image.createImage("/image/game/slot_ex.png");
            loadedCount++;
            topRightIcon = Image.createImage("/image/game/ui_r.png");
            loadedCount++;
            topLeftIcon =  Image.createImage("/image/game/ui_l.png");
            loadedCount++;
            botHpImage =  Image.createImage("/image/game/bot_hp.png");
            loadedCount++;
            botZqImage =  Image.createImage("/image/game/bot_zq.png");
            loadedCount++;
            damageDigitsImage = Image.createImage("/image/game/num_life.png");
            loadedCount++;
            upArrowImage = Image.createImage("/image/game/up.png");
            loadedCount++;
            downArrowImage = Image.createImage("/image/game/down.png");
            loadedCount++;
            // The four data tables come after the images. Each one wraps a resource stream in a
            // DataInputStream and adds one to the count, so they are the last four steps of the
            // bar.
            GameData.loadFootprints(new java.io.DataInputStream(
                    this.getClass().getResourceAsStream("/data/gameiteam.xconf")));
            loadedCount++;
            GameData.loadImages(new java.io.DataInputStream(
                    this.getClass().getResourceAsStream("/data/gameimg.xconf")));
            loadedCount++;
            GameData.loadSkills(new java.io.DataInputStream(
                    this.getClass().getResourceAsStream("/data/gamefixity.xconf")));
            loadedCount++;
            GameData.loadUnits(new java.io.DataInputStream(
                    this.getClass().getResourceAsStream("/data/gamehuman.xconf")));
            loadedCount++;
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the grid for the current stage; GameState.stage must be a valid index into
     * GameState.mapFiles. playerAction is reset to 4 on every level load.
     */
    private void loadLevelData() {
        // Cleared first, so nothing that reads it during loadGrid sees the previous level's
        // result.
        dataLoaded = false;
        dataLoaded = GameData.loadGrid(new java.io.DataInputStream(
                this.getClass().getResourceAsStream(GameState.mapFiles[GameState.stage])));
        // The player starts each level standing, since action 4 maps to standPlayer in
        // applyPlayerAction.
        playerAction = 4;
    }
    
    public final void init(GameMidlet midlet, int repaintPeriod) {
        // A later change to repaintPeriod does not alter the period of a timer that is already
        // running.
        this.midlet = midlet;
        this.repaintPeriod = repaintPeriod;
    }
    
//===== Management Data ========================================================

    protected final void startRepaintTimer(boolean deactivate) {
        // Only the first call creates the timer; later calls never start a second one and, with
        // deactivate set, only clear pauseMenuOpen. The period is read from repaintPeriod once,
        // here, so it must already be set by init and be positive, or Timer.schedule throws
        // IllegalArgumentException.
        if (!timerStarted) { // first run
            new Timer().schedule(new RefreshTask(this), 0, repaintPeriod);
            timerStarted = true;
        } else if (pauseMenuOpen && deactivate) {
            pauseMenuOpen = false;
        }
    }
    
    private final void requestRepaint() {
        // repaint queues a paint and serviceRepaints waits until it has run, so each tick produces
        // at most one frame before it returns.
        super.repaint();
        super.serviceRepaints();
    }

    protected final void paint(Graphics graphics) {
        // The clock is read before the throttle, so skipped calls still move animTime, which
        // animations and isWaiting read.
        animTime = System.currentTimeMillis();
        // Frames closer than 50 ms apart are dropped. With the default 30 ms period, ticks at 0,
        // 30 and 60 ms paint at 0 and 60, so roughly every other tick draws.
        if (animTime - lastPaintTime <= 50) return;
        lastPaintTime = animTime;
        
        try {
            // Any exception from a renderer is caught and printed here, so paint always returns
            // normally.
            renderScreen(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void onUpdate() {}
    
    public void pauseGame() {
        // The current sound is paused whenever musicOn is set, regardless of the scene.
        if(GameState.musicOn == true){
            SoundPlayer.pauseCurrent();
        }
        // Only scenes 7, 8 and 10 open the pause menu. Other scenes only lose their sound.
        if (GameState.getScene() == 7
                || GameState.getScene() == 8
                || GameState.getScene() == 10) {
            // Cleared so that renderMenu rebuilds its panel backdrop in bufferImage, which the map
            // view has been drawing into.
            backgroundDrawn = false;
            pauseMenuOpen = true;
        }
    }

    /**
     * The platform calls hideNotify when the canvas leaves the screen; it only delegates to
     * pauseGame.
     */
    public void hideNotify() {
        pauseGame();
    }

    /**
     * Called when leaving is cancelled at the exit prompt opened from the pause menu: the pause
     * menu shows again over the redrawn map.
     */
    private void resumeGame() {
        backgroundDrawn = false;
        pauseMenuOpen = true;
    }

	/**
	 * Set by drawMenuOptions when its slide finishes. keyPressed and renderMainScreen wait for it
	 * before acting on a menu choice.
	 */
	private boolean slideDone = false;
    /**
     * Starts at 2, the finished-wipe value, so the first screen takes input at once. Every scene
     * change that wants a wipe sets it to 0.
     */
    private byte wipeState = 0x02;
    
    /**
     * Sub-step of scene 1. 0 and 1 play the title animation, 2 waits for any key, 3 slides the
     * cover menu in, 4 slides it out, 5 shows the game menu and 6 slides that menu out.
     */
    private byte subState = 0;
	/**
	 * Cursor of the pause menu. Scene 4 also reads it to tell whether its prompt was opened from
	 * there.
	 */
	private byte selectedIndex = 0;

    /** 初始菜单项索引 */
    private byte itemIndex = 0;
    /** 菜单光标索引 */
    private byte actionIndex;
    /** 当前选中标签页 */
    private byte currentTab;
    /** x of the sliding menu buttons */
    private int menuSlideX = 96;
    /**
     * keyPressed handles the scene 12 overlays in the order confirmOpen, detailOpen, menuOpen, so
     * the first one that is set takes the key. drawItems uses a similar precedence.
     */
    private boolean menuOpen;
    private boolean detailOpen;
	/**
	 * Cleared whenever the selection changes, so that drawLabelValue starts its scrolling text
	 * again from the right edge of the box.
	 */
	private boolean marqueeStarted;
	/** 封面菜单滑入完成 */
	private boolean coverSlideDone = false;

    
    /**
     * Scene that a cancelled quit prompt returns to when pause entry 3 opened it.
     */
    private byte returnState = 0;

    /**
     * Y of the sliding cover buttons, advanced by renderMenuSlide.
     */
    private int coverSlideY = 0;
    /**
     * Lines of the current help or about page, built by changePage. drawHelp needs it non-null
     * whenever scenes 2 or 3 draw.
     */
    private String[] helpLines = null;

    /**
     * Each branch only changes fields. The next painted frame draws the result, so a key takes
     * effect on the following frame.
     */
    public void keyPressed(int keyCode) {
        if (pauseMenuOpen) {
            // Up and down wrap. With four rows, up from 0 selects 3 and down from 3 selects 0.
            if (keyCode == KEY_2 || keyCode == KEY_UP_ARROW) {
            	selectedIndex--;
            	
            	if (selectedIndex < 0) {
            		selectedIndex = (byte) (pauseMenuItems.length - 1);
            	}
            } else if (keyCode == KEY_8 || keyCode == KEY_DOWN_ARROW) {
            	selectedIndex++;
            	
            	if (selectedIndex > pauseMenuItems.length - 1) {
            		selectedIndex = 0x00;
            	}
            } else if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_5 || keyCode == KEY_FIRE) {
                // Entry 0 clears backgroundDrawn and restarts the repaint timer, 1 toggles
                // musicOn with the sound, 2 leaves for scene 1 after checkSaveRecord, and 3
                // opens scene 4.
                switch (selectedIndex) {
                case 0x00:
                    backgroundDrawn = false;
                    // The timer already runs, so this call only clears pauseMenuOpen, which hands
                    // the screen back to the current scene on the next frame.
                    startRepaintTimer(true);
                    break;
                case 0x01:
                    if (GameState.musicOn) {
                        // Turning music off rewinds the current sound. Turning it on only sets the
                        // flag, and renderScreen starts the scene's sound on its next frame.
                        SoundPlayer.rewindCurrent();    
                        GameState.musicOn = false;
                    } else {
                        GameState.musicOn = true;
                    }
                    break;
	            case 0x02:
	                // Chained assignment: slideDone is set to false and pauseMenuOpen gets the same
	                // value.
	                pauseMenuOpen = 
	                        slideDone = false;
                    // menuSlideX 0 makes the game menu slide in from the left edge in
                    // renderMainScreen subState 5.
                    menuSlideX = 0;
	                wipeState = 0;
	                // The exit prompt reads a non-zero selectedIndex as "opened from the pause menu".
	                selectedIndex = 0;

	                subState = 5;
	
	                // Refreshes the save state first, because the game menu greys entry 1 and
	                // skips it by hasSave().
	                GameState.checkSaveRecord();
	                GameState.setScene((byte) 1);
	                
	                break;
	            case 0x03:
	            	pauseMenuOpen = false;
	                // wipeState 0 makes the quit prompt play its wipe before it accepts keys,
	                // since scene 4 ignores input below 2.
	                wipeState = 0x00;

                    // Remembered so that cancelling the quit prompt can come back to this scene.
                    returnState = GameState.getScene();
                    GameState.setScene((byte) 4);

                    break;
	            }
            }
        } else {
        	switch (GameState.getScene()) {
        	case 0:
        		// Input is ignored until wipeState is 0x02. Every exit from the guarded scenes
        		// sets it to 0, so a scene takes keys again only once it holds 0x02 again.
        		if (wipeState != 0x02) {
        			return;
        		}
        		
	    		if (keyCode == KEY_5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) {
		   			// musicOn acts as the sound switch here. It is set when play(0, -1) starts
		   			// and cleared when the current sound is rewound, the same pairing as in the
		   			// pause menu and scene 7.
		   			GameState.musicOn = true;

	                // Yes turns the cover sound on at once. renderScreen keeps requesting slot 0
	                // while musicOn stays set.
	                SoundPlayer.play(0, -1);

	    			// A subState above 0 is put back to 5 with slideDone and menuSlideX cleared,
	    			// the state pause entry 2 also leaves.
	    			if (subState > 0) {
	                    slideDone = false;
                        menuSlideX = 0;
	    				wipeState = 0x00;
	    				
	    				subState = 5;
	    			}
	
	                // Either answer moves to scene 1. subState then decides whether the title
	                // sequence or the game menu runs there.
	                GameState.setScene((byte) 1);
	    		}
	    		else if (keyCode == KEY_SOFT_RIGHT) {
                    // No rewinds the current sound and clears musicOn, so renderScreen starts no
                    // sound until the pause menu switches music back on.
                    SoundPlayer.rewindCurrent();    
                    GameState.musicOn = false;

	    			if (subState > 0) {
	                    slideDone = false;
                        menuSlideX = 0;
	    				wipeState = 0x00;
	    				
	    				subState = 5;
	    			}

                    GameState.setScene((byte) 1);
	    		}

	    		break;
        	// Scene 1 steps through subStates: 2 moves to 3 on any key, 3 picks a cover entry once
        	// coverSlideDone is set, and 5 picks an option once slideDone is set.
        	case 1:
                switch (subState) {
                case 2:
                    // Any key at all leaves the press-a-key screen. subState 3 then slides the
                    // cover menu in.
                    subState = 3;
                    break;
                case 3:
                    if (!coverSlideDone) {
                        return;
                    }
    
                    // Cover cursor wraps over the four entries like the pause menu.
                    if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
                        itemIndex--;
    
                        if (itemIndex < 0) {
                            itemIndex = (byte) (mainMenuItems.length - 1);
                        }
                    } else if (keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
                        itemIndex++;
    
                        if (itemIndex > mainMenuItems.length - 1) {
                            itemIndex = 0;
                        }
                    } else if (keyCode == KEY_5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) {
                    	// Fire starts the slide-out from x 96, the column where the cover buttons
                    	// rest. renderMainScreen subState 4 acts on itemIndex once drawMenuOptions
                    	// sets slideDone.
                    	slideDone = false;
                        menuSlideX = 96;

                    	subState = 4;
                    }
                    	
                    break;
                case 5:
                    if (!slideDone) {
                        return;
                    }

                    if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
                    	itemIndex--;
    
                        if (itemIndex < 0) {
                            itemIndex = (byte) (gameMenuItems.length - 1);
                        }
                        
                        // Skip the entry that needs a saved game when there is none
                        if (itemIndex == 1 && !GameState.hasSave()) {
                            // Up from 2 onto entry 1 jumps to 0 when there is no save, so that
                            // entry cannot be selected.
                            itemIndex = 0;
                        }
                    } else if (keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
                    	itemIndex++;
    
                        if (itemIndex > gameMenuItems.length - 1) {
                            itemIndex = 0;
                        }
                        
                        // Down from 0 jumps past entry 1 to 2 under the same condition.
                        if (itemIndex == 1 && !GameState.hasSave()) {
                            itemIndex = 2;
                        }
                    } else if (keyCode == KEY_5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) {
                    	slideDone = false;
                        // menuSlideX receives the left offset that centres the first button: a
                        // 176 px screen and an 80 px button give 48.
                        menuSlideX = (screenWidth - buttonImages[0].getWidth()) / 2;

                    	// subState 6 slides the game menu out from the centred column and then
                    	// acts on itemIndex.
                    	subState = 6;
                    }
                    
                	break;
                default:
                	break;
                }
    
                break;
        	case 2:
        		if (wipeState != 0x02) {
        			return;
        		}
        		
	    		// Help pages: the left soft key and down go forward, up goes back, and changePage
	    		// wraps over the four pages.
	    		if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) { 
	    			changePage(4, (byte) 0);
	    		}
	    		else if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
	    			changePage(4, (byte) 1);
	    		}
	    		else if (keyCode == KEY_SOFT_RIGHT) { 
	    			// Back to the cover menu. subState 3 with coverSlideY 0 and coverSlideDone
	    			// false replays the slide-in. helpLines is dropped, and the next visit builds
	    			// it again through changePage.
	    			wipeState = 0x00;
	    			subState = 3;

	    			coverSlideY = 0;

	    			coverSlideDone = false;

	    			helpLines = null;
	    			
		        	GameState.setScene((byte) 1);
	    		}
	
	    		break;
        	case 3:
        		if (wipeState != 0x02) {
        			return;
        		}
	    		
	    		if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
	    			// About uses the same keys over two pages.
	    			changePage(2, (byte) 0);
	    		}
	    		else if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
	    			changePage(2, (byte) 1);
	    		}
	    		else if (keyCode == KEY_SOFT_RIGHT) {
	    			wipeState = 0x00;
	    			subState = 3;

	    			coverSlideY = 0;
	    			
	    			coverSlideDone = false;

	    			helpLines = null;
	    			
		        	GameState.setScene((byte) 1);
	    		}
	
	    		break;
        	case 4:
        		if (wipeState != 0x02) {
        			return;
        		}
        		
	    		// Confirming the quit prompt ends the MIDlet.
	    		if (keyCode == KEY_5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) {
		            midlet.notifyDestroyed();
	    		}
	    		else if (keyCode == KEY_SOFT_RIGHT) {
	    			// selectedIndex 0 returns to the cover menu with a fresh slide-in. A non-zero
	    			// value, such as the 3 that pause entry 3 leaves, goes back to returnState and
	    			// reopens the pause menu through resumeGame.
	    			if (selectedIndex == 0) {
	    				wipeState = 0x00;
	    				subState = 3;

	    				coverSlideY = 0;
	    				
	    				coverSlideDone = false;
	    				
			        	GameState.setScene((byte) 1);
	    			}
	    			else {
	    				wipeState = 0x00;

			        	GameState.setScene(returnState);

			        	resumeGame();
	    			}
	    		}
	
	    		break;
        	case 7:
	    		// Skipping the intro resets the scroller and enters scene 8, where runGameStage
	    		// mode 0 loads the stage.
	    		if (keyCode == KEY_SOFT_RIGHT || keyCode == KEY_5 || keyCode == KEY_FIRE) {
                    ScrollingText.reset();
	    			
                    // The sound is rewound here only while music is on. The pause key in scene 8
                    // rewinds it without that check.
                    if (GameState.musicOn) {
                        SoundPlayer.rewindCurrent();        
                    }
                    GameState.setScene((byte) 8);
	    		}
	    		
	    		break;
        	case 8:
	    		// The left soft key pauses play at once and is not passed on to handleKey.
	    		// Clearing backgroundDrawn makes renderMenu rebuild its backdrop.
	    		if (keyCode == KEY_SOFT_LEFT) {
	    			pauseMenuOpen = true;
	    			
                    backgroundDrawn = false;
	    			
                    SoundPlayer.rewindCurrent();
                    
                    return;
	    		}
                
                // Every other key in play goes to handleKey as a press. keyReleased sends the
                // matching release.
                handleKey(keyCode, true);
	    		break;
        	case 9:
                // Leaves the failure screen for the game menu. Its slide starts from x 0 after a
                // fresh wipe, with the save state refreshed first.
                if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_FIRE) || (keyCode == KEY_5)) {
	    			slideDone = false;
	    			backgroundDrawn = false;
	    			
	    			wipeState = 0x00;
	    			subState = 5;

	    			menuSlideX = 0;

                    GameState.checkSaveRecord();
                    
                    GameState.setScene((byte) 1);
	    		}

	    		break;
        	case 11:
	    		if (wipeState != 0x02) {
	    			return;
	    		}
        		
	    		// Confirming the overwrite goes to loader scene 5. inPrologue was already set by
	    		// the new-game choice, so the load leads into the intro.
	    		if ((keyCode == KEY_5) || (keyCode == KEY_FIRE) || (keyCode == KEY_SOFT_LEFT)) {
	    			wipeState = 0x00;
	    			backgroundDrawn = false;

		        	GameState.setScene((byte) 5);
	    		} else if (keyCode == KEY_SOFT_RIGHT) {
	    			// Declining returns to the game menu and slides it in again from the left.
	    			slideDone = false;
	    			menuSlideX = 0;
	    			wipeState = 0x00;
	    			subState = 5;

                    GameState.setScene((byte) 1);
	    		}

	   			break;
        	case 12:
        		// Confirmation dialog
        		if (confirmOpen) {
        			if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_FIRE) || (keyCode == KEY_5)) {
        				// currentTab 1 discards the bag item at cursor and moves cursor back one,
        				// so it stays inside the shorter bag. Tab 2 toggles the highlighted skill.
        				switch (currentTab) {
        				case 1:
        					menuOpen = false;
        					GameState.discardInventoryItem(GameState.cursor);
        					if (GameState.cursor > 0) {
        						GameState.cursor--;
        					}
        					break;
        				case 2:
        					GameState.toggleSkill(GameState.skillIndex);
        					break;
        				default:
        					break;
        				}
        				confirmOpen = false;
        			} else if (keyCode == KEY_SOFT_RIGHT) {
        				// Cancelling a discard on the bag tab reopens the action menu the discard
        				// came from.
        				if (currentTab == 1) {
        					menuOpen = true;
        				}
        				confirmOpen = false;
        			}
        			break;
        		}
        		// Item details
        		if (detailOpen) {
        			// Details close only on confirm, and that brings the action menu back.
        			if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_FIRE) || (keyCode == KEY_5)) {
        				menuOpen = true;
        				detailOpen = false;
        			}
        			break;
        		}
        		// Action menu of the selected item
        		if (menuOpen) {
        			// Action cursor wraps over the four entries of itemMenuItems.
        			if (keyCode == KEY_2 || keyCode == KEY_UP_ARROW) {
        				marqueeStarted = false;
        				actionIndex--;
        				if (actionIndex < 0) {
        					actionIndex = 3;
        				}
        			} else if (keyCode == KEY_8 || keyCode == KEY_DOWN_ARROW) {
        				marqueeStarted = false;
        				actionIndex++;
        				if (actionIndex > 3) {
        					actionIndex = 0;
        				}
        			} else if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_FIRE) || (keyCode == KEY_5)) {
        				switch (actionIndex) {
        				case 0:
        					menuOpen = false;
        					// Equips only when the item's level is not above the player's.
        					// Otherwise messageId 7 shows the warning that drawItems draws, and
        					// the right soft key below clears it.
        					if (((Actor) GameState.inventory.elementAt(GameState.cursor)).getLevel()
        							<= GameState.getPlayer().getLevel()) {
        						GameState.equipItem(GameState.cursor);
        						if (GameState.cursor > 0) {
        							GameState.cursor--;
        						}
        						break;
        					}
        					GameState.messageId = 7;
        					break;
        				case 1:
        					// Details replace the action menu. Closing them reopens it.
        					detailOpen = true;
        					menuOpen = false;
        					break;
        				case 2:
        					// Discard asks first. Setting confirmOpen routes the next key to the
        					// confirmation branch at the top of this scene.
        					confirmOpen = true;
        					menuOpen = false;
        					break;
        				case 3:
        					menuOpen = false;
        					confirmOpen = false;
        					break;
        				default:
        					break;
        				}
        			}
        			break;
        		}
        		// While the level warning shows, only the right soft key dismisses it and reopens
        		// the action menu. Other keys are swallowed.
        		if (GameState.messageId == 7) {
        			if (keyCode == KEY_SOFT_RIGHT) {
        				menuOpen = true;
        				GameState.messageId = -1;
        				GameState.messageTimer = 0L;
        			}
        			break;
        		}
        		// '*' switches to the next tab
        		if (keyCode == KEY_STAR) {
        			menuOpen = false;
        			confirmOpen = false;
        			detailOpen = false;
        			GameState.messageId = -1;
        			GameState.messageTimer = 0L;
        			GameState.cursor = 0;
        			actionIndex = 0;
        			marqueeStarted = false;
        			currentTab++;
        			// Tabs wrap over the number of tab icons, so with four icons the fifth press
        			// returns to tab 0.
        			if (currentTab > aiconImages.length - 1) {
        				currentTab = 0;
        			}
        			return;
        		}
        		// Leaving resets every overlay, cursor and tab, and clears backgroundDrawn, so
        		// that scene 8 redraws its map buffer, which this screen overwrote.
        		if (keyCode == KEY_SOFT_RIGHT) {
        			menuOpen = false;
        			confirmOpen = false;
        			detailOpen = false;
        			GameState.messageId = -1;
        			GameState.messageTimer = 0L;
        			GameState.cursor = 0;
        			actionIndex = 0;
        			currentTab = 0;
        			marqueeStarted = false;
        			backgroundDrawn = false;
        			GameState.setScene((byte) 8);
        			return;
        		}
        		switch (currentTab) {
        		case 0:
        			// Tab 0 ignores keys when nothing is worn, since cursor would have no valid
        			// slot.
        			if (GameState.equipment.size() == 0) {
        				return;
        			}
        			// On this tab cursor indexes equipment. Left and right wrap over its size.
        			if (keyCode == KEY_4 || keyCode == KEY_LEFT_ARROW) {
        				GameState.cursor--;
        				if (GameState.cursor < 0) {
        					GameState.cursor = (byte) (GameState.equipment.size() - 1);
        				}
        			} else if (keyCode == KEY_6 || keyCode == KEY_RIGHT_ARROW) {
        				GameState.cursor++;
        				if (GameState.cursor > GameState.equipment.size() - 1) {
        					GameState.cursor = 0;
        				}
        			}
        			break;
        		case 1:
        			if (GameState.inventory.size() == 0) {
        				return;
        			}
        			// Bag cursor in a five-column grid. Left and right step one slot and wrap over
        			// the bag size.
        			if (keyCode == KEY_4 || keyCode == KEY_LEFT_ARROW) {
        				marqueeStarted = false;
        				GameState.cursor--;
        				if (GameState.cursor < 0) {
        					GameState.cursor = (byte) (GameState.inventory.size() - 1);
        				}
        			} else if (keyCode == KEY_6 || keyCode == KEY_RIGHT_ARROW) {
        				marqueeStarted = false;
        				GameState.cursor++;
        				if (GameState.cursor > GameState.inventory.size() - 1) {
        					GameState.cursor = 0;
        				}
        			} else if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
        				// Move one row of five up, wrapping to the bottom
        				marqueeStarted = false;
        				// For example, cursor 1 becomes -4. With 12 items, -4 + 15 = 11 is below
        				// 12, so cursor is 11. With 7 items, 11 >= 7, so cursor is -4 + 7 = 3.
        				GameState.cursor -= 5;
        				if (GameState.cursor < 0) {
        					if (GameState.cursor + 15 >= GameState.inventory.size()) {
        						GameState.cursor += GameState.inventory.size();
        					} else {
        						GameState.cursor += 15;
        					}
        					if (GameState.cursor < 0) {
        						GameState.cursor = (byte) (GameState.inventory.size() - 1);
        					}
        				}
        			} else if (keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
        				// Move one row of five down, wrapping to the top
        				marqueeStarted = false;
        				// Past the end, cursor drops back to its column in the first row. With 8
        				// items and cursor 6: 6 + 5 = 11, and 11 - 11 / 5 * 5 = 1.
        				GameState.cursor += 5;
        				if (GameState.cursor > GameState.inventory.size() - 1) {
        					GameState.cursor -= GameState.cursor / 5 * 5;
        				}
        			} else if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_FIRE) || (keyCode == KEY_5)) {
        				// The item at cursor must exist. Vector.elementAt throws for an index
        				// outside the bag.
        				Actor item = (Actor) GameState.inventory.elementAt(GameState.cursor);
        				if (item != null) {
        					// The item with ITEM_WOODEN_SWORD gets no action menu.
        					if (item.getTypeId() == GameState.ITEM_WOODEN_SWORD) {
        						return;
        					}
        					marqueeStarted = false;
        					menuOpen = true;
        					// Preselect the action that fits the item type
        					if (item.getCategory() == 0 || item.getCategory() == 1 || item.getCategory() == 2 || item.getCategory() == 3) {
        						// Categories 0 to 3 preselect equip, 4 and 5 view, and any other
        						// category discard.
        						actionIndex = 0;
        					} else if (item.getCategory() == 4 || item.getCategory() == 5) {
        						actionIndex = 1;
        					} else {
        						actionIndex = 2;
        					}
        				}
        			}
        			break;
        		case 2:
        			if (keyCode == KEY_4 || keyCode == KEY_LEFT_ARROW) {
        				marqueeStarted = false;
        				// Left stops at 0. Right moves only onto an unlocked next skill, so
        				// skillIndex stays inside the array.
        				if (GameState.skillIndex > 0) {
        					GameState.skillIndex--;
        				}
        			} else if (keyCode == KEY_6 || keyCode == KEY_RIGHT_ARROW) {
        				marqueeStarted = false;
        				if (GameState.skillIndex + 1 < GameState.skills.length
        						&& GameState.skills[GameState.skillIndex + 1].isUnlocked()) {
        					GameState.skillIndex++;
        				}
        			} else if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_FIRE) || (keyCode == KEY_5)) {
        				// Fire asks whether to preset or drop the skill. drawSkillSlots words the
        				// prompt by isSelected.
        				confirmOpen = true;
        			}
        			break;
        		default:
        			break;
        		}
        		break;
        	case 13:
        		// In the shop, cursor indexes shopItems. Left and right wrap over its size.
        		if (keyCode == KEY_LEFT_ARROW || keyCode == KEY_4) {
        			GameState.cursor--;
        			if (GameState.cursor < 0) {
        				GameState.cursor = (byte) (shopItems.size() - 1);
        			}
        		} else if (keyCode == KEY_RIGHT_ARROW || keyCode == KEY_6) {
        			GameState.cursor++;
        			if (GameState.cursor > shopItems.size() - 1) {
        				GameState.cursor = 0;
        			}
        		} else if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
        			// Same grid wrap as the inventory tab, sized by shopItems.
        			GameState.cursor -= 5;
        			if (GameState.cursor < 0) {
        				if (GameState.cursor + 15 >= shopItems.size()) {
        					GameState.cursor += shopItems.size();
        				} else {
        					GameState.cursor += 15;
        				}
        				if (GameState.cursor < 0) {
        					GameState.cursor = (byte) (shopItems.size() - 1);
        				}
        			}
        		} else if (keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
        			// Same fold back to the first row as the bag grid.
        			GameState.cursor += 5;
        			if (GameState.cursor > shopItems.size() - 1) {
        				GameState.cursor -= GameState.cursor / 5 * 5;
        			}
        		} else if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_FIRE) || (keyCode == KEY_5)) {
        			// actionIndex 1 means buying from the shop, otherwise selling from the inventory
        			Actor item = null;
        			// actionIndex was set by the merchant menu in handleKey: 1 for buying, 2 for
        			// selling.
        			if (actionIndex == 1) {
        				item = (Actor) GameState.shopStock.elementAt(GameState.cursor);
        			} else if (GameState.inventory.size() > 0) {
        				item = (Actor) GameState.inventory.elementAt(GameState.cursor);
        			}
        			if (item == null) {
        				return;
        			}
        			// The second fire, with confirmOpen set, carries out the trade. The first one
        			// only checks and opens the prompt.
        			if (confirmOpen) {
        				confirmOpen = false;
        				if (actionIndex == 1) {
        					// Only entries past index 1 leave the list once bought; entries 0 and
        					// 1 stay on sale. cursor indexes shopItems and also shopStock or
        					// inventory, so those lists have to stay in the same order.
        					if (GameState.cursor > 1) {
        						shopItems.removeElementAt(GameState.cursor);
        					}
        					GameState.buyItem(GameState.cursor);
        					if (GameState.cursor > shopItems.size() - 1) {
        						GameState.cursor--;
        					}
        					break;
        				}
        				// Selling removes the entry from shopItems and from the inventory at the
        				// same index, which keeps the two lists in step.
        				shopItems.removeElementAt(GameState.cursor);
        				GameState.sellInventoryItem(GameState.cursor);
        				// cursor moves back only when it is above 0 and would point past the
        				// shorter list.
        				if (GameState.cursor > 0 && GameState.cursor > shopItems.size() - 1) {
        					GameState.cursor--;
        				}
        				break;
        			}
        			if (actionIndex == 1) {
        				// Buying is refused at 15 bag items, the size of the 5x3 grid drawItems
        				// shows, with messageId 2.
        				if (GameState.inventory.size() >= 15) {
        					GameState.messageId = 2;
        					break;
        				}
        				// Entries 0 and 1 are checked against getPrice() and later entries against
        				// twice that. For a price of 30 with 50 gold, entry 1 passes, and entry 2
        				// needs 60 and gets messageId 3.
        				if (GameState.gold < item.getPrice() && GameState.cursor <= 1) {
        					GameState.messageId = 3;
        					break;
        				}
        				if (GameState.gold < item.getPrice() * 2 && GameState.cursor > 1) {
        					GameState.messageId = 3;
        					break;
        				}
        				confirmOpen = true;
        				break;
        			}
        			// Selling needs no check and goes straight to the prompt.
        			confirmOpen = true;
        		} else if (keyCode == KEY_SOFT_RIGHT) {
        			// Leaves only when no message and no prompt is showing. Otherwise the press
        			// just clears them. Leaving empties both lists and returns to free play in
        			// mode 3.
        			if (GameState.messageId == -1 && !confirmOpen) {
        				actionIndex = 0;
        				mode = 3;
        				backgroundDrawn = false;
        				GameState.cursor = 0;
        				shopItems.removeAllElements();
        				GameState.shopStock.removeAllElements();
        				GameState.setScene((byte) 8);
        			}
        			GameState.messageId = -1;
        			confirmOpen = false;
        		}
        		break;
        	default:
        		break;
       	}
        }
    }

    public void keyReleased(int keyCode) {
    	// Only play in scene 8 uses releases. handleKey uses them to stop walking.
    	switch (GameState.getScene()) {
    	case 8:
            handleKey(keyCode, false);
            break;
    	default:
    		break;
    	}
    }
    private boolean menuVisible = false;
    /**
     * Set by the new-game choice. Scene 6 then shows the intro text, runGameStage starts the story
     * in mode 2, and updateStep chapter 1 clears it.
     */
    private boolean inPrologue = false;

    private boolean promptShown;
    private boolean statusShown;
    private boolean hintShown;
    private byte selectedTab;

    // Dispatches a key press or release according to the current mode.
    private void handleKey(int keyCode, boolean isPressed) {
        switch (mode) {
            case 2:
                // Story text moves on only on a press of the right soft key, fire or 5. Releases
                // and other keys are ignored.
                if (keyCode != KEY_SOFT_RIGHT && keyCode != KEY_FIRE && keyCode != KEY_5 || !isPressed) {
                    break;
                }
                // A waiting page moves to the next one. Only a finished text moves the chapter
                // through updateStep.
                if (PagedText.state == PagedText.STATE_WAITING) {
                    PagedText.requestAdvance();
                    break;
                }
                if (PagedText.state == PagedText.STATE_FINISHED) {
                    updateStep();
                }
                break;
            case 3:
                if (keyCode == KEY_2 || keyCode == KEY_UP_ARROW) {
                    // Up changes playerAction only while gameData is set. The other directions do
                    // not check this.
                    if (gameData != null) {
                        // A held direction sets a walk code and its release sets 4.
                        // applyPlayerAction turns these into walkPlayer and standPlayer each
                        // frame.
                        if (isPressed) {
                            playerAction = 1;
                        } else {
                            playerAction = 4;
                        }
                    }
                    return;
                }
                // Left is 2, right 0 and down 3, mapped to DIR_4, DIR_0 and DIR_6 in
                // applyPlayerAction.
                if (keyCode == KEY_4 || keyCode == KEY_LEFT_ARROW) {
                    if (isPressed) {
                        playerAction = 2;
                    } else {
                        playerAction = 4;
                    }
                    return;
                }
                if (keyCode == KEY_6 || keyCode == KEY_RIGHT_ARROW) {
                    if (isPressed) {
                        playerAction = 0;
                    } else {
                        playerAction = 4;
                    }
                    return;
                }
                if (keyCode == KEY_8 || keyCode == KEY_DOWN_ARROW) {
                    if (isPressed) {
                        playerAction = 3;
                    } else {
                        playerAction = 4;
                    }
                    return;
                }
                // Fire sets attack on press and is not reset on release. The value stays 5, and
                // applyPlayerAction runs case 5 on each frame until another key changes it.
                if (keyCode == KEY_5 || keyCode == KEY_FIRE) {
                    if (isPressed) {
                        playerAction = 5;
                    }
                    return;
                }
                if (keyCode == KEY_9) {
                    // Active skill; only one skill effect may be in flight at a time
                    if (isPressed && GameData.hoverSkill == null) {
                        // Whenever MP is too low, the skill is replaced by messageId 10 with
                        // messageTimer zeroed. handleKey and updateStep zero messageTimer every
                        // time they assign messageId.
                        switch (GameState.findSkillIdByType((byte) 0)) {
                            case GameState.SKILL_FIRE_SWORD:
                                // MP is compared with the cost at a fixed index of
                                // GameState.skills: 0 here, 3 for SKILL_TAIYI and 2 for
                                // SKILL_XUANWU.
                                if (GameState.getPlayer().getMp() >= GameState.skills[0].getCost()) {
                                    playerAction = 6;
                                } else {
                                    GameState.messageId = 10;
                                    GameState.messageTimer = 0L;
                                }
                                break;
                            case GameState.SKILL_TAIYI:
                                if (GameState.getPlayer().getMp() >= GameState.skills[3].getCost()) {
                                    // Only 32003 creates its effect and deducts MP here. The other
                                    // skills only set playerAction, and this method takes no MP for
                                    // them.
                                    GameData.hoverSkill = GameData.getSkill(GameState.SKILL_TAIYI).copy();
                                    // The copied effect faces the way the player faces. Its cost
                                    // is looked up by id, while the check above used skills[3].
                                    GameData.hoverSkill.setFacing(GameState.getPlayer().getDirection());
                                    GameState.getPlayer()
                                            .setMp(GameState.getPlayer().getMp()
                                                    - GameState.findSkillById(GameState.SKILL_TAIYI).getCost());
                                } else {
                                    GameState.messageId = 10;
                                    GameState.messageTimer = 0L;
                                }
                                break;
                            case GameState.SKILL_XUANWU:
                                if (GameState.getPlayer().getMp() >= GameState.skills[2].getCost()) {
                                    playerAction = 7;
                                } else {
                                    GameState.messageId = 10;
                                    GameState.messageTimer = 0L;
                                }
                                break;
                            case GameState.SKILL_TAIJI:
                                // SKILL_TAIJI needs MP exactly at its maximum, so it is refused at
                                // 99 of 100.
                                if (GameState.getPlayer().getMp() == GameState.getPlayer().getMaxMp()) {
                                    playerAction = 9;
                                } else {
                                    GameState.messageId = 10;
                                    GameState.messageTimer = 0L;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (keyCode == KEY_0) {
                    // Restores 30% of max HP
                    if (isPressed && GameState.getPlayer().getHp() < GameState.getPlayer().getMaxHp()) {
                        // Uses one unit of stock A only when HP is below maximum. With max HP 250
                        // and HP 200, 250 * 30 / 100 = 75 gives 275, which is clamped to 250.
                        if (GameState.foodStockA > 0) {
                            --GameState.foodStockA;
                            int hp = GameState.getPlayer().getHp()
                                    + GameState.getPlayer().getMaxHp() * 30 / 100;
                            if (hp > GameState.getPlayer().getMaxHp())
                                hp = GameState.getPlayer().getMaxHp();
                            GameState.getPlayer().setHp(hp);
                        }
                    }
                    return;
                }
                if (keyCode == KEY_HASH) {
                    // Restores 30% of max MP
                    if (isPressed && GameState.getPlayer().getMp() < GameState.getPlayer().getMaxMp()) {
                        // Same for MP with stock B. A maximum of 90 gives 90 * 30 / 100 = 27 per
                        // use.
                        if (GameState.foodStockB > 0) {
                            --GameState.foodStockB;
                            int mp = GameState.getPlayer().getMp()
                                    + GameState.getPlayer().getMaxMp() * 30 / 100;
                            if (mp > GameState.getPlayer().getMaxMp())
                                mp = GameState.getPlayer().getMaxMp();
                            GameState.getPlayer().setMp(mp);
                        }
                    }
                    return;
                }
                // If a messageId is pending, the first -7 press only clears it and pickedUpItem.
                // A press while messageId is already -1 resets the tab, action and hint flags and
                // opens scene 12.
                if (keyCode == KEY_SOFT_RIGHT && isPressed) {
                    // Opening the status screen also resets its tab and action cursor and zeroes
                    // messageTimer, so the screen starts clean.
                    switch (GameState.messageId) {
                        case -1:
                            backgroundDrawn = false;
                            selectedTab = 0;
                            hintShown = false;
                            statusShown = false;
                            promptShown = false;
                            actionIndex = 0;
                            GameState.messageTimer = 0L;
                            GameState.setScene((byte) 12);
                            break;
                        default:
                            GameState.messageId = -1;
                            GameState.pickedUpItem = null;
                            GameState.messageTimer = 0L;
                            break;
                    }
                }
                break;
            case 4:
                // Mode 4 acts only on a press of the left soft key, fire or 5. It returns to the
                // game menu at subState 5, and the slide starts at x 0.
                if (!isPressed) {
                    return;
                }
                if (keyCode != KEY_SOFT_LEFT && keyCode != KEY_FIRE && keyCode != KEY_5) {
                    break;
                }
                menuVisible = false;
                menuIndex = 0;
                subState = 5;
                menuSlideX = 0;
                GameState.setScene((byte) 1);
                break;
            case 5:
                if (!isPressed) {
                    return;
                }
                // The offered choice depends on GameState.npcType. Codes not listed ignore every
                // key.
                switch (GameState.npcType) {
                    case GameState.ID_GIRL:
                    case GameState.ID_TIENIU:
                    case GameState.ID_CHILD:
                        // Only two options, entries 0 and 3 of npcMenuItems, so up and down both
                        // toggle between them.
                        if (keyCode == KEY_UP_ARROW || keyCode == KEY_2 || keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
                            if (actionIndex == 0)
                                actionIndex = 3;
                            else
                                actionIndex = 0;
                            break;
                        }
                        if (keyCode != KEY_FIRE && keyCode != KEY_5) {
                            break;
                        }
                        // Option 0 starts story text in mode 2. Option 3 returns to mode 3. In
                        // both cases npcType and actionIndex are reset so the choice is not
                        // offered again.
                        if (actionIndex == 0) {
                            mode = 2;
                            switch (GameState.npcType) {
                                case GameState.ID_GIRL:
                                    // Each NPC sets a chapter and then picks sceneVariant from the
                                    // flags. The checks run from eventFlags[8] downward, so the
                                    // highest flag still at 0 decides. When no branch matches,
                                    // sceneVariant keeps its earlier value.
                                    GameState.chapter = 4;
                                    if (GameState.eventFlags[8] == 0) {
                                        sceneVariant = -6;
                                    } else if (GameState.eventFlags[7] == 0) {
                                        sceneVariant = -5;
                                    } else if (GameState.eventFlags[5] == 0) {
                                        sceneVariant = -4;
                                    } else if (GameState.eventFlags[3] != 1) {
                                        if (GameState.eventFlags[3] != -1) {
                                            sceneVariant = -3;
                                        } else if (GameState.eventFlags[0] != 1) {
                                            sceneVariant = -2;
                                        } else if (GameState.questFlags[4] == 0) {
                                            sceneVariant = 0;
                                        }
                                    }
                                    break;
                                case GameState.ID_TIENIU:
                                    GameState.chapter = 3;
                                    // Same order for ID_TIENIU in chapter 3. With eventFlags[0]
                                    // not 1, the variant changes only when that flag is 0.
                                    if (GameState.eventFlags[8] == 0) {
                                        sceneVariant = -6;
                                    } else if (GameState.eventFlags[7] == 0) {
                                        sceneVariant = -5;
                                    } else if (GameState.eventFlags[5] == 0) {
                                        sceneVariant = -4;
                                    } else if (GameState.eventFlags[3] == 1) {
                                        sceneVariant = -3;
                                    } else if (GameState.eventFlags[0] != 1) {
                                        if (GameState.eventFlags[0] == 0)
                                            sceneVariant = 0;
                                    } else if (GameState.questFlags[4] == 0) {
                                        sceneVariant = -2;
                                    }
                                    break;
                                case GameState.ID_CHILD:
                                    // For ID_CHILD the chapter is chosen with the variant. With
                                    // eventFlags[3] at 0, the ITEM_WOODEN_SWORD in the bag leads
                                    // to chapter 7, and otherwise chapter 6 is used. questFlags[7]
                                    // set leads to chapter 7 with the variant unchanged.
                                    if (GameState.eventFlags[8] == 0) {
                                        GameState.chapter = 7;
                                        sceneVariant = -5;
                                    } else if (GameState.eventFlags[7] == 0) {
                                        GameState.chapter = 7;
                                        sceneVariant = -4;
                                    } else if (GameState.eventFlags[5] == 0) {
                                        GameState.chapter = 7;
                                        sceneVariant = -3;
                                    } else if (GameState.eventFlags[3] == 1) {
                                        GameState.chapter = 7;
                                        sceneVariant = -2;
                                    } else if (GameState.eventFlags[3] == -1) {
                                        GameState.chapter = 6;
                                        if (GameState.eventFlags[0] == 1)
                                            sceneVariant = -2;
                                    } else if (GameState.eventFlags[3] == 0) {
                                        if (GameState.questFlags[7] == 1) {
                                            GameState.chapter = 7;
                                        } else if (GameState.hasInventoryItem(GameState.ITEM_WOODEN_SWORD)) {
                                            GameState.chapter = 7;
                                            sceneVariant = 0;
                                        } else {
                                            GameState.chapter = 6;
                                            sceneVariant = 0;
                                        }
                                    } else {
                                        GameState.chapter = 7;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (actionIndex == 3) {
                            // Option 3 goes straight back to free play without any text.
                            mode = 3;
                        }
                        GameState.npcType = 0;
                        actionIndex = 0;
                        break;
                    case GameState.ID_MERCHANT:
                        // Wraps around in both directions. With 4 items, up from 0 goes to 3 and
                        // down from 3 goes to 0. npcMenuItems must be non-null and non-empty here.
                        if (keyCode == KEY_UP_ARROW || keyCode == KEY_2) {
                            actionIndex--;
                            if (actionIndex < 0) {
                                actionIndex = (byte) (npcMenuItems.length - 1);
                            }
                            break;
                        }
                        if (keyCode == KEY_DOWN_ARROW || keyCode == KEY_8) {
                            actionIndex++;
                            if (actionIndex > npcMenuItems.length - 1) {
                                actionIndex = 0;
                            }
                            break;
                        }
                        if (keyCode != KEY_FIRE && keyCode != KEY_5) {
                            break;
                        }
                        // npcType is cleared before acting, so checkStoryTriggers does not reopen
                        // this menu when play resumes in mode 3.
                        GameState.npcType = 0;
                        switch (actionIndex) {
                            case 0:
                                actionIndex = 0;
                                mode = 2;
                                // Chapter 13 is the merchant's talk. Its variant follows the same
                                // flag order as the other NPCs.
                                GameState.chapter = 13;
                                if (GameState.eventFlags[8] == 0) {
                                    sceneVariant = 0;
                                } else if (GameState.eventFlags[7] == 0) {
                                    sceneVariant = -3;
                                } else if (GameState.questFlags[6] == 1 && GameState.questFlags[7] == 0) {
                                    sceneVariant = -2;
                                }
                                break;
                            case 1:
                                // Entries are only appended here. shopItems is never emptied in
                                // this method, so earlier contents stay.
                                GameState.fillShopStock();
                                // Appends the stock in order, so cursor positions in shopItems
                                // match shopStock positions for the buy branch of keyPressed.
                                for (int i = 0; i < GameState.shopStock.size(); i++) {
                                    shopItems.addElement(GameState.shopStock.elementAt(i));
                                }
                                backgroundDrawn = false;
                                GameState.setScene((byte) 13);
                                break;
                            case 2:
                                // Selling lists the bag in order. actionIndex stays 2, which
                                // drawShop reads as selling.
                                for (int i = 0; i < GameState.inventory.size(); i++) {
                                    shopItems.addElement(GameState.inventory.elementAt(i));
                                }
                                backgroundDrawn = false;
                                GameState.setScene((byte) 13);
                                break;
                            case 3:
                                actionIndex = 0;
                                mode = 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // Advances the current story chapter by one step.
    private void updateStep() {
        // PagedText is reset before every step, so the next paintDialog shows the new text from
        // its first page.
        PagedText.reset();
        switch (GameState.chapter) {
            case 0:
                // Chapter 0 moves one variant per call. Starting from 0, six calls reach 6, and
                // the seventh ends the prologue talk.
                if (sceneVariant < 6) {
                    sceneVariant++;
                    return;
                }

                // Chapter 1 starts with auto walking. The ID_TIENIU unit leaves the map, and the
                // player is placed on the grid again before the map buffer and the view bounds are
                // rebuilt around the player.
                GameState.questFlags[0] = 1;
                GameState.chapter = 1;
                sceneVariant = 0;
                menuIndex = 0;
                GameState.autoWalk = true;
                GameState.freshStart = false;
                gameData.removeActor(gameData.findActorByType(GameState.ID_TIENIU), true);
                gameData.placeActorOnMap(GameData.getGrid(), GameState.getPlayer(), GameState.getPlayer().getPosition());
                GameData.drawGrid(bufferImage.getGraphics(), 0, 0);
                computeViewBounds();
                return;
            case 1:
                // Chapter 1 does nothing until the auto walk in paintScene has set freshStart.
                if (!GameState.freshStart)
                    return;
                if (sceneVariant < 3) {
                    // At variant 2 the quest hint (messageId 4) shows and a second auto walk
                    // starts. paintScene drives that walk at variant 3.
                    if (sceneVariant == 2) {
                        GameState.eventFlags[0] = 0;
                        GameState.messageId = 4;
                        GameState.messageTimer = 0L;
                        GameState.autoWalk = true;
                        GameState.freshStart = false;
                    }
                    sceneVariant++;
                } else {
                    // After variant 3 the player moves to tile (4, 11) of stage 1. resetScroll
                    // sets mode 0 so that runGameStage loads that stage, and the game is saved.
                    sceneVariant = -1;
                    menuIndex = 0;
                    GameState.questFlags[1] = 1;
                    GameState.getPlayer().setPosition(new Point(4, 11));
                    GameState.stage = 1;
                    resetScroll();
                    inPrologue = false;
                    GameState.saveGame();
                }
                return;
            case 2:
                // Variant 1 is the last page of chapter 2. Free play resumes with its quest flag
                // set and the hint shown.
                if (sceneVariant == 1) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[2] = 1;
                    GameState.eventFlags[1] = 0;
                    GameState.messageId = 4;
                    GameState.messageTimer = 0L;
                } else {
                    sceneVariant++;
                }
                return;
            case 3:
                // Negative variants are one-page talks that go straight back to free play. From 0
                // up, chapter 3 clears freshStart and resets the curtain, so paintScene plays its
                // curtain sequence next.
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                } else {
                    sceneVariant = -1;
                    GameState.freshStart = false;
                    CurtainTransition.reset();
                    GameState.eventFlags[0] = 1;
                    GameState.saveGame();
                }
                return;
            case 4:
                // Same split in chapter 4. Variant 3 is the last page: questFlags[4] is set,
                // eventFlags[2] opens at 0, the hint shows and the game is saved.
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                if (sceneVariant == 3) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[4] = 1;
                    GameState.eventFlags[2] = 0;
                    GameState.messageId = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 5:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                // Chapter 5 ends after variant 6, marks eventFlags[2] done and opens eventFlags[3]
                // at 0.
                if (sceneVariant == 6) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[5] = 1;
                    GameState.eventFlags[2] = 1;
                    GameState.eventFlags[3] = 0;
                    GameState.messageId = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 6:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                // Chapter 6 has a single main page that only sets its quest flag.
                sceneVariant = -1;
                mode = 3;
                GameState.questFlags[6] = 1;
                return;
            case 7:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                // Chapter 7 ends at variant 1. The sword leaves the bag, and the ID_CHILD unit is
                // taken off the grid, moved to its spawn point, placed and added again, so that
                // the grid marks match its new tile.
                if (sceneVariant == 1) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.removeInventoryById(GameState.ITEM_WOODEN_SWORD);
                    GameState.questFlags[7] = 1;
                    Unit actor = gameData.findActorByType(GameState.ID_CHILD);
                    gameData.removeActor(actor, true);
                    actor.setPosition(actor.getSpawnPoint());
                    gameData.placeActorOnMap(GameData.getGrid(), actor, actor.getPosition());
                    gameData.addActor(actor);
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 8:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                // Chapter 8 ends after variant 2 with its quest flag and a save.
                if (sceneVariant == 2) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[8] = 1;
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 9:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                // Chapter 9 ends after variant 6, marks eventFlags[4] done and opens eventFlags[5]
                // at 0.
                if (sceneVariant == 6) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[9] = 1;
                    GameState.eventFlags[4] = 1;
                    GameState.eventFlags[5] = 0;
                    GameState.messageId = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 10:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                // Chapter 10 ends after variant 1.
                if (sceneVariant == 1) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[10] = 1;
                    GameState.messageId = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 11:
                // Chapter 11 is a single page. It closes eventFlags[6] and opens eventFlags[7] at
                // 0.
                sceneVariant = -1;
                mode = 3;
                GameState.questFlags[11] = 1;
                GameState.eventFlags[6] = 1;
                GameState.eventFlags[7] = 0;
                GameState.messageId = 4;
                GameState.messageTimer = 0L;
                GameState.saveGame();
                return;
            case 12:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                // Chapter 12 ends after variant 2 and opens eventFlags[8] at 0.
                if (sceneVariant == 2) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[12] = 1;
                    GameState.eventFlags[8] = 0;
                    GameState.messageId = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 13:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                // Chapter 13 sets its quest flag only at its main variant 0.
                if (sceneVariant == 0) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[13] = 1;
                    GameState.messageId = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                }
                return;
            default:
                return;
        }
    }
   public static final int FLAG_HIGH_8192 = 8192;
   /** 位图缓存，A */
   private int[] titlePixelsA;
   /** 位图缓存，B */
   private int[] titlePixelsB;
   /** 位图缓存，C */
   private int[] titlePixelsC;
   /** 位图缓存，D */
   private int[] titlePixelsD;
   /**
    * Frame counter for the title fade, read by drawTitleImages as the tint step.
    */
   private int titleFadeStep = 1;
   /**
    * Start of the current 1 s blink cycle of the press-a-key image. 0 means a new cycle starts on
    * the next frame.
    */
   private long blinkStartMs;
   /**
    * The loadedCount value at which the loading bar is full and loading counts as done.
    */
   private int loadTotal = 39;
   /**
    * Once set it stays set, so later visits to scene 5 skip the resource thread and go on to scene
    * 6 at once.
    */
   private boolean resourcesLoaded;
   /**
    * Current help or about page, counted from 1 and kept in range by changePage.
    */
   private int page;
   /** 摄像机Y */
   public static int cameraY;
   /** 摄像机X */
   public static int cameraX;
   /**
    * Start time shared by renderSplash and isWaiting. Any caller of isWaiting measures from the
    * same value, and isWaiting sets it back to 0 when its wait ends.
    */
   private long waitStart;
   private int loadDotCounter;
   /**
    * Step of the ending. 0 closes the curtain, 1 reopens it over the backdrop, and 2 runs the
    * scrolling text. resetAll returns it to 0.
    */
   private byte loadPhase;
   /**
    * Tile window set by computeViewBounds. Only actors and cells inside it act and are drawn
    * during play.
    */
   private int viewRowStart;
   private int viewRowEnd;
   private int viewColStart;
   private int viewColEnd;

   public void renderScreen(Graphics graphics) {
      // Set on every frame because some renderers switch fonts; scene 9, for example, leaves
      // titleFont set.
      graphics.setFont(font);
      // While pauseMenuOpen is set, the menu overlay replaces whatever scene is current.
      if (pauseMenuOpen) {
         // In every scene, content is drawn only while wipeState is above 0. A value of 2 also
         // allows actions that happen once, such as starting a loader.
         if (wipeState > 0) {
            renderMenu(graphics);
         }
         drawScrollTransition(graphics, false);
         return;
      }
      switch(GameState.getScene()) {
         case -1:
            renderSplash(graphics);
            break;
         case 0:
            // Cover scenes request sound slot 0 on every frame while musicOn is set.
            if (GameState.musicOn) {
               SoundPlayer.play(0, -1);
            }
            if (wipeState > 0) {
               renderMusicPrompt(graphics);
            }
            drawScrollTransition(graphics, false);
            break;
         case 1:
            if (GameState.musicOn) {
               SoundPlayer.play(0, -1);
            }
            renderMainScreen(graphics);
            break;
         case 2:
            if (GameState.musicOn) {
               SoundPlayer.play(0, -1);
            }
            if (wipeState > 0) {
               // The heading string passed here is not drawn; drawHelp picks its heading by scene.
               // The four pages come from changePage.
               drawHelp(graphics, "=== 帮助 ===", 4);
               drawSoftKeys(graphics, true, true);
            }
            drawScrollTransition(graphics, true);
            break;
         case 3:
            if (GameState.musicOn) {
               SoundPlayer.play(0, -1);
            }
            if (wipeState > 0) {
               drawHelp(graphics, "=== 关于 ===", 2);
               drawSoftKeys(graphics, true, true);
            }
            drawScrollTransition(graphics, true);
            break;
         case 4:
            // The quit prompt rewinds the sound instead of playing it.
            if (GameState.musicOn) {
               SoundPlayer.rewindCurrent();
            }
            if (wipeState > 0) {
               renderQuitPrompt(graphics);
            }
            drawScrollTransition(graphics, true);
            break;
         case 5:
            if (GameState.musicOn) {
               SoundPlayer.play(0, -1);
            }
            if (wipeState > 0) {
               renderLoadingBar(graphics);
               if (wipeState == 2) {
                  // The loader thread is started only while wipeState is 2, and the scene changes
                  // to 6 in the same frame, so it starts once per visit. It is skipped when
                  // resourcesLoaded is already set.
                  if (!resourcesLoaded) {
                     (new Thread(new TaskRunner(TaskRunner.ACTION_LOAD_RESOURCES))).start();
                  }
                  GameState.setScene((byte)6);
               }
            }
            drawScrollTransition(graphics, true);
            break;
         case 6:
            if (GameState.musicOn) {
               SoundPlayer.play(0, -1);
            }
            // Shows the bar with no wipe while the resource thread raises loadedCount.
            renderLoadingBar(graphics);
            // wipeState is reset before the scene changes. When inPrologue is set, scene 7 shows
            // the intro text. Otherwise the save is loaded and play starts in scene 8.
            if (resourcesLoaded) {
               wipeState = 0;
               if (inPrologue) {
                  GameState.setScene((byte)7);
               } else {
                  GameState.loadGame();
                  GameState.setScene((byte)8);
               }
            }
            break;
         case 7:
            if (GameState.musicOn) {
               SoundPlayer.play(0, -1);
            }
            renderTransition(graphics);
            break;
         case 8:
            if (GameState.musicOn) {
               // The stage picks the sound slot. Stages outside 0 to 10 start none.
               switch(GameState.stage) {
                  case 0:
                     SoundPlayer.play(1, -1);
                     break;
                  case 1:
                  case 2:
                  case 4:
                  case 6:
                  case 7:
                  case 9:
                     SoundPlayer.play(3, -1);
                     break;
                  case 3:
                     SoundPlayer.play(2, -1);
                     break;
                  case 5:
                  case 8:
                  case 10:
                     SoundPlayer.play(4, -1);
               }
            }
            if (wipeState > 0) {
               runGameStage(graphics);
            }
            drawScrollTransition(graphics, true);
            break;
         case 9:
            if (GameState.musicOn) {
               SoundPlayer.rewindCurrent();
            }            
            // The failure screen draws the map and HUD with a centred panel over them. keyPressed
            // leaves it on confirm.
            centerCamera();
            paintBackground(graphics, (byte)0, false);
            graphics.setFont(titleFont);
            // A 90x50 panel centred on a 176x208 screen sits at (43, 79).
            drawPanel(graphics, (screenWidth - 90) / 2, (screenHeight - 50) / 2, 90, 50, false);
            drawOutlinedText(graphics, "游戏失败", getCenteredX(titleFont, "游戏失败"), (screenHeight - 50) / 2 + 17, 16709341, 4733723);
            break;
         case 10:
            if (GameState.musicOn) {
               SoundPlayer.play(5, -1);
            }            
            renderEnding(graphics);
            break;
         case 11:
            if (GameState.musicOn) {
               SoundPlayer.play(0, -1);
            }
            if (wipeState > 0) {
               renderOverwritePrompt(graphics);
            }
            drawScrollTransition(graphics, false);
            break;
         case 12:
            // Scenes 12 and 13 draw straight from bufferImage and play no wipe.
            paintCurrentTab(graphics);
            break;
         case 13:
            drawShop(graphics);
      }
   }

   private void renderEnding(Graphics graphics) {
      switch(loadPhase) {
         case 0:
            // The curtain closes over the screen from y 8. STATE_FULL ends each curtain phase.
            CurtainTransition.drawCurtain(graphics, 0, 8, screenWidth, screenHeight);
            if (CurtainTransition.state == CurtainTransition.STATE_FULL) {
               CurtainTransition.reset();
               loadPhase = 1;
               // Cleared so that fillBackground rebuilds the backdrop that phase 1 reveals.
               backgroundDrawn = false;
            }
            break;
         case 1:
            fillBackground(true);
            graphics.drawImage(bufferImage, 0, 0, 0);
            // The curtain bands shrink to reveal the backdrop, and phase 2 starts when they are
            // done.
            CurtainTransition.drawBandsShrink(graphics, 0, 8, screenWidth, screenHeight, true);
            if (CurtainTransition.state == CurtainTransition.STATE_FULL) {
               CurtainTransition.reset();
               loadPhase = 2;
            }
            break;
         case 2:
            // Same scrolling text as the intro. Because the scene is 10, renderTransition returns
            // to the cover menu when the text ends.
            renderTransition(graphics);
      }
   }

   private void renderMenu(Graphics graphics) {
      // The panel backdrop is rebuilt only while backgroundDrawn is clear. bufferImage is then
      // copied on every frame.
      if (wipeState > 0) {
         drawPanelBackground();
         graphics.drawImage(bufferImage, 0, 0, 0);
      }
      // Buttons are centred and placed 30 px apart from y 40. Labels are centred and 5 px lower.
      int buttonX = (screenWidth - buttonImages[0].getWidth()) / 2;
      for (int row = 0; row < pauseMenuItems.length; ++row) {
         int imageIndex;
         int color;
         if (row == selectedIndex) {
            imageIndex = 1;
            color = 16777009;
         } else {
            imageIndex = 0;
            color = 11403214;
         }
         graphics.drawImage(buttonImages[imageIndex], buttonX, 40 + row * 30, 0);
         // musicOn gates every SoundPlayer call in renderScreen, so it acts as the music
         // switch. Row 1 shows the off label when it is false.
         if (row == 1 && !GameState.musicOn) {
            drawOutlinedText(graphics, "音乐  关", getCenteredX(font, "音乐  关"), 40 + row * 30 + 5, color, 0);
         } else {
            drawOutlinedText(graphics, pauseMenuItems[row], getCenteredX(font, pauseMenuItems[row]), 40 + row * 30 + 5, color, 0);
         }
      }
      drawSoftKeys(graphics, true, false);
   }

   // Shows the three splash screens one after another, 1.5 s each.
   private void renderSplash(Graphics graphics) {
      // waitStart at 0 means the splash has not started. Each of the three screens lasts 1500 ms
      // from the first frame, and scene 0 follows at 4500 ms.
      if (waitStart == 0L) {
         waitStart = animTime;
      }
      if (animTime - waitStart < 1500L) {
         fillRectColor(graphics, 16777215, 0, 0, screenWidth, screenHeight);
         graphics.drawImage(logoImage, 30, 40, 0);
         // The word mark sits 2 px below the logo.
         graphics.drawImage(logoMonlernetWord, 30, 40 + logoImage.getHeight() + 2, 0);
      } else if (animTime - waitStart < 3000L) {
         fillRectColor(graphics, 16777215, 0, 0, screenWidth, screenHeight);
         graphics.drawImage(logoBbox, 0, 0, 0);
         graphics.drawImage(logoSp, screenWidth / 2 - logoSp.getWidth() / 2, screenHeight / 2 - logoSp.getHeight() / 2, 0);
      } else if (animTime - waitStart < 4500L) {
         fillRectColor(graphics, 0, 0, 0, screenWidth, screenHeight);
         graphics.drawImage(logoObranor, screenWidth / 2 - logoObranor.getWidth() / 2, screenHeight / 2 - logoObranor.getHeight() / 2, 0);
      } else {
         GameState.setScene((byte)0);
      }
   }

   private void renderMusicPrompt(Graphics graphics) {
      // Yes is drawn on the left and no on the right, matching the left and right soft keys of
      // scene 0.
      drawPanelBackground();
      graphics.drawImage(bufferImage, 0, 0, 0);
      drawShadowText(graphics, 6447714, "是否开启音乐？", getCenteredX(font, "是否开启音乐？"), screenHeight / 2 - 6, 16777215);
      drawShadowText(graphics, 6447714, "是", 5, screenHeight - 20, 16777215);
      drawShadowText(graphics, 6447714, "否", screenWidth - getTextWidth(font, "否") - 5, screenHeight - 20, 16777215);
   }

   private void renderMainScreen(Graphics graphics) {
      if (wipeState > 0) {
         // SubStates 0 to 4 draw the animated cover, and 5 and 6 draw the plain panel backdrop.
         if (subState <= 4) {
            drawCoverBackground(graphics);
         } else {
            drawPanelBackground();
            graphics.drawImage(bufferImage, 0, 0, 0);
         }
      }
      switch(subState) {
         case 0:
            // Leaves subState 0 as soon as renderActor returns true.
            if(ActorManager.renderActor(graphics, 1, -50, -85)) {
               subState = 1;
            }
            break;
         case 1:
            // titleFadeStep counts frames from 1 and holds actor frame 35 for values 1..14. At 15
            // it becomes -1, which stops the count and moves on to subState 2.
            if (titleFadeStep > -1) {
               // Keeps the title actor on frame 35 while the parts fade in.
               ActorManager.setActionFrame(1, 0, 35);
               ActorManager.renderActor(graphics, 1, -50, -85);
            }
            if (titleFadeStep >= 0) {
               ++titleFadeStep;
            }
            if (titleFadeStep > 14) {
               titleFadeStep = -1;
               subState = 2;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // tinted true tints the four title parts through tintImage, with titleFadeStep as the
            // step.
            drawTitleImages(graphics, 16, 19, true);
            break;
         case 2:
            drawTitleImages(graphics, 16, 19, false);
            // The pixel caches are dropped once the fade is over, and plain images are drawn from
            // here on.
            titlePixelsA = null;
            titlePixelsB = null;
            titlePixelsC = null;
            titlePixelsD = null;
            // The press-a-key image shows for the first 500 ms of every 1000 ms cycle.
            if (blinkStartMs == 0L) {
               blinkStartMs = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - blinkStartMs < 500L) {
               graphics.drawImage(anyKeyImage, 118, 53, 0);
            } else if (System.currentTimeMillis() - blinkStartMs >= 1000L) {
               blinkStartMs = 0L;
            }
            graphics.drawImage(obranorRightImage, 85, 178, 0);
            graphics.drawImage(titleImage, 59, 35, 0);
            break;
         case 3:
            if (wipeState > 0) {
               drawTitleImages(graphics, 16, 19, false);
               titlePixelsA = null;
               titlePixelsB = null;
               titlePixelsC = null;
               titlePixelsD = null;
               if (wipeState == 2) {
                  // Buttons slide in only after the wipe has finished.
                  renderMenuSlide(graphics);
               }
               graphics.drawImage(obranorRightImage, 85, 178, 0);
               graphics.drawImage(titleImage, 59, 35, 0);
            }
            drawScrollTransition(graphics, false);
            break;
         case 4:
            drawTitleImages(graphics, 16, 19, false);
            titlePixelsA = null;
            titlePixelsB = null;
            titlePixelsC = null;
            titlePixelsD = null;
            // Slides the cover menu out from x 96, with the selected row leading and the others
            // trailing.
            drawMenuOptions(graphics, 96, mainMenuItems, true, true);
            graphics.drawImage(obranorRightImage, 85, 178, 0);
            graphics.drawImage(titleImage, 59, 35, 0);
            // slideDone is set once the slide-out has finished. Every choice clears menuSlideX and
            // sets wipeState to 0 before the next screen.
            if (slideDone) {
               menuSlideX = 0;
               switch(itemIndex) {
                  case 0:
                     backgroundDrawn = false;
                     itemIndex = 0;
                     wipeState = 0;
                     slideDone = false;
                     subState = 5;
                     break;
                  case 1:
                     backgroundDrawn = false;
                     wipeState = 0;
                     page = 1;
                     // The scene is set first because changePage picks the text by scene.
                     // Direction 2 neither turns the page nor wraps it, so it only builds page 1,
                     // which was set just before.
                     GameState.setScene((byte)2);
                     changePage(4, (byte)2);
                     break;
                  case 2:
                     backgroundDrawn = false;
                     wipeState = 0;
                     page = 1;
                     GameState.setScene((byte)3);
                     changePage(2, (byte)2);
                     break;
                  case 3:
                     wipeState = 0;
                     GameState.setScene((byte)4);
               }
            }
            break;
         case 5:
            // The game menu slides in after the wipe. Once slideDone is set, the fixed rows are
            // drawn here instead.
            if (wipeState == 2) {
               drawMenuOptions(graphics, 96, gameMenuItems, true, false);
               if (slideDone) {
                  // Every label starts at the same offset, computed from cover entry 0.
                  int textOffset = (buttonImages[0].getWidth() - getTextWidth(font, mainMenuItems[0])) / 2;
                  int buttonX = (screenWidth - buttonImages[0].getWidth()) / 2;
                  for (int row = 0; row < gameMenuItems.length; ++row) {
                     int imageIndex;
                     int color;
                     if (row == itemIndex) {
                        imageIndex = 1;
                        color = 16777009;
                     } else {
                        imageIndex = 0;
                        if (!GameState.hasSave() && row == 1) {
                           color = 5921370;
                        } else {
                           color = 11403214;
                        }
                     }
                     graphics.drawImage(buttonImages[imageIndex], buttonX, 40 + row * 30, 0);
                     drawOutlinedText(graphics, gameMenuItems[row], buttonX + textOffset, 40 + row * 30 + 5, color, 0);
                  }
               }
            }
            drawScrollTransition(graphics, true);
            break;
         case 6:
            // Slides the game menu out, starting from the centred column.
            drawMenuOptions(graphics, (screenWidth - buttonImages[0].getWidth()) / 2, gameMenuItems, false, true);
            if (slideDone) {
               // Each choice restarts the wipe for the screen it opens.
               wipeState = 0;
               switch(itemIndex) {
                  case 0:
                     // New game: with a save, scene 11 asks to overwrite first; without one,
                     // loading starts in scene 5.
                     inPrologue = true;
                     resetAll();
                     if (GameState.hasSave()) {
                        GameState.setScene((byte)11);
                     } else {
                        GameState.setScene((byte)5);
                     }
                     break;
                  case 1:
                     // Continue loads the resources and then the save in scene 6.
                     inPrologue = false;
                     resetAll();
                     GameState.setScene((byte)5);
                     break;
                  case 2:
                     // Entry 2 goes back to the music question of scene 0 with a rebuilt backdrop.
                     backgroundDrawn = false;
                     GameState.setScene((byte)0);
                     break;
                  case 3:
                     // Item 3 returns to the cover menu and restarts its slide-in by clearing
                     // coverSlideY and coverSlideDone.
                     itemIndex = 0;
                     subState = 3;
                     coverSlideY = 0;
                     coverSlideDone = false;
               }
            }
      }
   }

   // Slides the cover menu buttons in from the top until they reach their rows.
   private void renderMenuSlide(Graphics graphics) {
      // Labels are offset by the width of cover entry 0, the same offset the other button code
      // uses.
      int textOffset = (buttonImages[0].getWidth() - getTextWidth(font, mainMenuItems[0])) / 2;
      for (int row = 0; row < mainMenuItems.length; ++row) {
         int imageIndex;
         int color;
         if (row == itemIndex) {
            imageIndex = 1;
            color = 16777009;
         } else {
            imageIndex = 0;
            color = 11403214;
         }
         if (coverSlideDone) {
            graphics.drawImage(buttonImages[imageIndex], 96, 40 + row * 30, 0);
            drawOutlinedText(graphics, mainMenuItems[row], 96 + textOffset, 40 + row * 30 + 5, color, 0);
         } else if (coverSlideY < 40 + row * 30) {
            if ((coverSlideY - 10) / 30 < row + 1) {
               graphics.drawImage(buttonImages[imageIndex], 96, coverSlideY, 0);
               drawOutlinedText(graphics, mainMenuItems[row], 96 + textOffset, coverSlideY + 5, color, 0);
            }
         } else {
            graphics.drawImage(buttonImages[imageIndex], 96, 40 + row * 30, 0);
            drawOutlinedText(graphics, mainMenuItems[row], 96 + textOffset, 40 + row * 30 + 5, color, 0);
         }
      }
      // coverSlideY moves 5 px per frame and stops at 130, which is the rest row of a fourth button
      // (40 + 3 * 30). After that, coverSlideDone pins every row in place. Clearing coverSlideY and
      // coverSlideDone replays the slide.
      if (coverSlideY < 130) {
         coverSlideY += 5;
      } else {
         coverSlideDone = true;
         coverSlideY = 130;
      }
   }

   private void renderQuitPrompt(Graphics graphics) {
      drawPanelBackground();
      graphics.drawImage(bufferImage, 0, 0, 0);
      drawShadowText(graphics, 6447714, "是否退出游戏？", getCenteredX(font, "是否退出游戏？"), screenHeight / 2 - 6, 16777215);
      drawShadowText(graphics, 6447714, "是", 5, screenHeight - 20, 16777215);
      drawShadowText(graphics, 6447714, "否", screenWidth - getTextWidth(font, "否") - 5, screenHeight - 20, 16777215);
   }

   private void renderOverwritePrompt(Graphics graphics) {
      drawPanelBackground();
      graphics.drawImage(bufferImage, 0, 0, 0);
      // titleFont is used only for the heading, and font is restored for the body lines.
      graphics.setFont(titleFont);
      drawShadowText(graphics, 6447714, "存档提示", getCenteredX(titleFont, "存档提示"), 10, 16777215);
      graphics.setFont(font);
      drawShadowText(graphics, 6447714, "您已经有存档存在，如果开", 10, 50, 16777215);
      drawShadowText(graphics, 6447714, "始新游戏，则会覆盖原有存", 10, 75, 16777215);
      drawShadowText(graphics, 6447714, "档，您确认覆盖原有存档并", 10, 100, 16777215);
      drawShadowText(graphics, 6447714, "开始新游戏？", 10, 125, 16777215);
      // Both soft keys are shown: the left confirms the overwrite and the right returns to the
      // game menu.
      drawSoftKeys(graphics, true, true);
   }

   private void renderLoadingBar(Graphics graphics) {
      // The backdrop is built only while backgroundDrawn is clear, then copied on every frame.
      fillBackground(true);
      graphics.drawImage(bufferImage, 0, 0, 0);
      // The load image is drawn twice, the second copy flipped and placed to its right, to fill
      // the strip above the lower frame line.
      graphics.drawImage(bgLoadImage, 0, screenHeight - 42 - bgLineImage.getHeight(), 0);
      drawDirectImage(graphics, bgLoadImage, bgLoadImage.getWidth(), screenHeight - 42 - bgLineImage.getHeight(), FLIP_HORIZONTAL);
      graphics.setColor(16777215);
      graphics.drawString("资源载入中...", getCenteredX(font, "资源载入中..."), screenHeight - 42 - bgLineImage.getHeight() + 12, 0);
      // Bar length grows in proportion to loadedCount and reaches 156 px when loadedCount equals
      // loadTotal. With loadTotal 39, each step adds 4 px, so loadedCount 10 gives 40 px,
      // ending at x = 50.
      int barLength = loadedCount * 156 / loadTotal;
      if (barLength > 0) {
         // Five 1-px lines stacked from the same top. The middle line starts at x 8 and the outer
         // ones at 9 and 10, so the left end is tapered.
         drawColoredLine(graphics, 21776, 10, screenHeight - 42 - bgLineImage.getHeight() + 4, 10 + barLength, screenHeight - 42 - bgLineImage.getHeight() + 4);
         drawColoredLine(graphics, 35361, 9, screenHeight - 42 - bgLineImage.getHeight() + 5, 10 + barLength, screenHeight - 42 - bgLineImage.getHeight() + 5);
         drawColoredLine(graphics, 52034, 8, screenHeight - 42 - bgLineImage.getHeight() + 6, 10 + barLength, screenHeight - 42 - bgLineImage.getHeight() + 6);
         drawColoredLine(graphics, 35361, 9, screenHeight - 42 - bgLineImage.getHeight() + 7, 10 + barLength, screenHeight - 42 - bgLineImage.getHeight() + 7);
         drawColoredLine(graphics, 21776, 10, screenHeight - 42 - bgLineImage.getHeight() + 8, 10 + barLength, screenHeight - 42 - bgLineImage.getHeight() + 8);
      }
      // This is the only place shown that sets dataLoaded and resourcesLoaded. Scene 6 and
      // runGameStage mode 1 wait on them, so the bar must reach full length before either one
      // moves on.
      if (loadedCount >= loadTotal) {
         dataLoaded = true;
         resourcesLoaded = true;
      }
   }

   private void renderTransition(Graphics graphics) {
      fillBackground(true);
      graphics.drawImage(bufferImage, 0, 0, 0);
      // The intro text scrolls in a box inset 20 px on the left and 55 px from the top.
      ScrollingText.drawScrolling(graphics, 16777215, GameState.getIntroText(), 20, 55, screenWidth - 20, screenHeight - 110, 12, 50L, 2);
      // When the text has scrolled away, scene 7 goes on into play, and scene 10 returns to the
      // cover menu at subState 3.
      if (ScrollingText.visibility == ScrollingText.HIDDEN) {
         ScrollingText.reset();
         wipeState = 0;
         if (GameState.getScene() == 7) {
            GameState.setScene((byte)8);
         } else if (GameState.getScene() == 10) {
            if (GameState.musicOn) {
               SoundPlayer.rewindCurrent();
            }
            GameState.setScene((byte)1);
            backgroundDrawn = false;
            subState = 3;
            slideDone = false;
            menuSlideX = 0;
         }
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (GameState.getScene() == 7) {
         // Only the intro shows the arrow; the ending does not.
         drawBlinkArrow(graphics);
      }

   }

   private void runGameStage(Graphics graphics) {
      switch(mode) {
         case 0:
            // loadedCount and dataLoaded are reset before the loader thread starts, so mode 1
            // cannot see the values from an earlier load.
            loadedCount = 0;
            dataLoaded = false;
            (new Thread(new TaskRunner(TaskRunner.ACTION_LOAD_LEVEL))).start();
            // The previous level's actors are released before the reference is dropped. Mode 1
            // creates a new GameState when it finds none.
            gameData.releaseAll();
            gameData = null;
            mode = 1;
            cameraX = 0;
            cameraY = 0;
            viewRowStart = 0;
            viewRowEnd = 0;
            viewColStart = 0;
            viewColEnd = 0;
            animTime = 0L;
            // messageId 8 is the place-name banner that paintHud shows for 3 s after the load.
            GameState.messageId = 8;
            break;
         case 1:
            // A black screen shows while the grid loads.
            fillRectColor(graphics, 0, 0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            if (dataLoaded) {
               // While isWaiting(500) returns true, the rest of mode 1 is put off to a later
               // frame.
               if (isWaiting(500)) {
                  return;
               }
               // Stage 8 always goes to chapter 12 through mode 2. Other stages reach free play
               // (mode 3) only when not inPrologue and both flags allow it, and even then some
               // stages first get a chapter in mode 2 until their event flag or item is set.
               if (GameState.stage == 8) {
                  // Stage 8 always starts chapter 12 at variant 0.
                  GameState.chapter = 12;
                  mode = 2;
                  sceneVariant = 0;
               } else if (!inPrologue && GameState.eventFlags[0] != -1 && GameState.questFlags[1] != 0) {
                  // The stage checks run in order and the first match wins. For example, stage 4
                  // with eventFlags[3] not 1 gets chapter 8 even if other conditions also hold.
                  if (GameState.stage == 4 && GameState.eventFlags[3] != 1) {
                     GameState.chapter = 8;
                     mode = 2;
                  } else if (GameState.stage == 5 && GameState.eventFlags[3] != 1) {
                     GameState.chapter = 8;
                     mode = 2;
                     sceneVariant = 0;
                  } else if (GameState.stage == 6 && !GameState.hasAcquiredItem(GameState.ITEM_FRAGMENT_3)) {
                     GameState.chapter = 10;
                     mode = 2;
                  } else if (GameState.stage == 3 && GameState.eventFlags[6] == 0) {
                     GameState.chapter = 11;
                     mode = 2;
                  } else {
                     mode = 3;
                  }
               } else {
                  mode = 2;
                  sceneVariant = 0;
               }
               // Created here because mode 0 set gameData to null.
               if (gameData == null) {
                  gameData = new GameState();
               }
               // The grid and stage are prepared before the player is placed, so placeActorOnMap
               // works on the new grid.
               GameData.updateGrid();
               gameData.updateStage();
               // When not inPrologue, the player is placed on the grid and the view bounds are
               // worked out. When inPrologue, only the grid is redrawn into the buffer.
               if (!inPrologue) {
                  gameData.placeActorOnMap(GameData.getGrid(), GameState.getPlayer(), GameState.getPlayer().getPosition());
                  GameData.drawGrid(bufferImage.getGraphics(), cameraX, cameraY);
                  computeViewBounds();
               } else {
                  GameData.drawGrid(bufferImage.getGraphics(), cameraX, cameraY);
               }
               // playerAction goes back to its default of 4 each time a level finishes loading.
               playerAction = 4;
            }
            break;
         case 2:
            // Story mode draws the map and the chapter's scene. Stage 0 uses layer 1, so no HUD is
            // drawn there.
            centerCamera();
            if (GameState.stage == 0) {
               paintBackground(graphics, (byte)1, false);
            } else {
               paintBackground(graphics, (byte)0, false);
            }
            paintScene(graphics);
            break;
         case 3:
            // Order matters here: the player action is applied, then actors inside the rectangle
            // set by viewRowStart, viewColStart, viewRowEnd and viewColEnd act, and only then are
            // the camera and background drawn, so a frame shows the world after this frame's moves.
            applyPlayerAction();
            gameData.actOnActorsInRect(viewRowStart, viewColStart, viewRowEnd, viewColEnd);
            centerCamera();
            paintBackground(graphics, (byte)0, false);
            // A stage change resets the camera and mode through resetScroll, so the next frame
            // loads the new stage in mode 0.
            if (gameData.checkStageTransition()) {
               resetScroll();
            }
            // Messages appear only after the wipe has finished.
            if (wipeState == 2) {
               paintMessage(graphics);
            }
            // Checked last, so a trigger sees the positions after this frame's moves.
            checkStoryTriggers();
            break;
         case 4:
            // Mode 4 is a plain red screen with a message and the left soft key image.
            fillRectColor(graphics, 16711680, 0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.drawString("我死啦", getCenteredX(font, "我死啦"), 98, 0);
            drawSoftKeys(graphics, true, false);
            break;
         case 5:
            // Mode 5 shows the NPC menu over the map while play is held.
            centerCamera();
            paintBackground(graphics, (byte)0, false);
            paintMenuBox(graphics);
      }

   }

    /**
     * 任务界面绘制
     */
    private void paintScene(Graphics g) {
        switch (GameState.chapter) {//任务章节场景
            case 0:
                // The ID_TIENIU unit is created at tile (12, 11), facing direction 2, only if the
                // map has none, so later frames do not add it again.
                if (gameData.findActorByType(GameState.ID_TIENIU) == null) {
                    Unit actor = GameData.getUnit(GameState.ID_TIENIU).copy();
                    actor.setDirection(Unit.DIR_2);
                    actor.setPosition(new Point(12, 11));
                    gameData.placeActorOnMap(GameData.getGrid(), actor, actor.getPosition());
                    gameData.addActor(actor);
                }
                // Dialogue is drawn only after the wipe.
                if (wipeState == 2) {
                    paintDialog(g);
                }
                break;

            case 1: {
                if (wipeState == 2) {
                    // Until freshStart is set, the player walks automatically each frame instead
                    // of dialogue being drawn. Variant 0 walks direction 2 with playerAction 1, and
                    // variant 3 walks direction 6 with playerAction 3.
                    if (!GameState.freshStart) {
                        // Walking up in variant 0 and down in variant 3 comes from think, which
                        // runs each frame while freshStart is false.
                        if (sceneVariant == 0) {
                            playerAction = 1;
                            GameState.getPlayer().setDirection(Unit.DIR_2);
                        } else if (sceneVariant == 3) {
                            playerAction = 3;
                            GameState.getPlayer().setDirection(Unit.DIR_6);
                        }
                        GameState.getPlayer().think();
                        // The walk ends two rows before the map's last row, which ends the
                        // auto-walk and marks the scene as started.
                        if (GameState.getPlayer().getPosition().x >= GameData.getGrid().getHeight() - 2) {
                            // Reaching the row two before the map's last row ends the walk. The
                            // player's grid marks are cleared, and updateStep chapter 1 can then
                            // proceed.
                            GameState.autoWalk = false;
                            GameState.freshStart = true;
                            GameState.getPlayer().unmarkTiles();
                        }
                    } else {
                        paintDialog(g);
                    }
                }
                break;
            }

            case 3: {
                if (!GameState.freshStart) {
                    if (GameState.questFlags[3] == 0) {
                        // Chapter 3: the curtain closes, then holds for 3 s. After that the units
                        // are reset and the game is saved once, guarded by questFlags[3]. Later
                        // frames reopen the curtain and return to free play.
                        CurtainTransition.drawCurtain(g, 0, 8, screenWidth, screenHeight);
                        if (CurtainTransition.state == CurtainTransition.STATE_FULL) {
                            if (!isWaiting(3000)) {
                                GameState.questFlags[3] = 1;
                                CurtainTransition.setRemaining(screenHeight);
                                Unit actor = gameData.findActorByType(GameState.ID_TIENIU);
                                gameData.removeActor(actor, true);
                                actor.setPosition(actor.getSpawnPoint());
                                gameData.placeActorOnMap(GameData.getGrid(), actor, actor.getPosition());
                                gameData.addActor(actor);

                                Unit otherActor = gameData.findActorByType(GameState.ID_GIRL);
                                otherActor.standIfIdle(true);
                                otherActor.setWidth(2);
                                otherActor.setHeight(2);

                                //保存当前游戏存档
                                GameState.saveGame();
                            }

                            //屏幕中间放一个 “半个时辰后” 的信息
                            g.setColor(0xffffff);
                            g.drawString("半个时辰后……",
                                    getCenteredX(font, "半个时辰后……"), 98, 0);
                        }
                    } else {
                        CurtainTransition.drawBandsShrink(g, 0, 8, screenWidth, screenHeight, true);
                        if (CurtainTransition.state == CurtainTransition.STATE_FULL) {
                            mode = 3;
                            GameState.freshStart = true;
                        }
                    }
                } else {//已处理完闭幕，显示对话框
                    paintDialog(g);
                }
                break;
            }
            default: {
                paintDialog(g);
                break;
            }
        }
    }

    /**
     * 任务，根据章节场景改变相关对象状态值（驱动移动，状态切换等）
     */
    private void checkStoryTriggers() {
        switch (GameState.stage) {
            case 0: {
                // On stage 0, walking onto row 12 or lower stops the player and starts chapter 9
                // or 5 in mode 2. The variant is picked by the flag checks from eventFlags[8]
                // downward.
                if (GameState.getPlayer().getPosition().x <= 12 && GameState.getPlayer().getState() == Unit.STATE_WALK) {
                    GameState.getPlayer().stand();

                    playerAction = 4;
                    mode = 2;
                    if (GameState.eventFlags[8] == 0) {
                        GameState.chapter = 9;
                        sceneVariant = -4;
                    } else if (GameState.eventFlags[7] == 0) {
                        GameState.chapter = 9;
                        sceneVariant = -3;
                    } else if (GameState.eventFlags[5] == 0) {
                        GameState.chapter = 9;
                        sceneVariant = -2;
                    } else if (GameState.eventFlags[3] == 0) {
                        GameState.chapter = 9;
                    } else if (GameState.eventFlags[3] == 1) {
                        GameState.chapter = 9;
                        sceneVariant = 0;
                    } else if (GameState.eventFlags[0] != 1) {
                        GameState.chapter = 5;
                    } else if (GameState.eventFlags[0] == 1) {
                        GameState.chapter = 5;
                        if (GameState.questFlags[4] == 0) {
                            sceneVariant = -2;
                        } else {
                            sceneVariant = 0;
                        }
                    }
                }
                break;
            }
            case 2: {
                // Stage 2 runs chapter 2 when the player reaches row 56, as long as questFlags[2]
                // is unset. Its last page sets that flag.
                if (GameState.questFlags[2] == 0 && GameState.getPlayer().getPosition().x >= 56) {
                    GameState.chapter = 2;

                    mode = 2;
                    sceneVariant = 0;
                    playerAction = 4;
                    GameState.getPlayer().stand();
                }
                break;
            }
            case 3: {
                // A non-zero npcType on stage 3 stops the player and opens the NPC menu in mode 5.
                if (GameState.npcType != 0) {
                    playerAction = 4;
                    mode = 5;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 绘制菜单弹出框
     */
    private void paintMenuBox(Graphics g) {
        int i;
        //对话选项 选中人物选项时
        switch (GameState.npcType) {
            // People get a 74x44 panel with two rows. The merchant gets a 74x88 panel with four
            // rows 18 px apart from y 69, and the cursor is drawn 1 px lower than its row.
            case GameState.ID_GIRL:
            case GameState.ID_TIENIU:
            case GameState.ID_CHILD: {
                drawPanel(g, (screenWidth - 74) / 2, (screenHeight - 44) / 2, 74, 44, false);
                if (actionIndex == 0) {
                    // actionIndex 0 selects npcMenuItems[0], and any other value selects
                    // npcMenuItems[3].
                    g.drawImage(cursorImage, 64, 88, 0);
                } else {
                    g.drawImage(cursorImage, 64, 106, 0);
                }
                drawOutlinedText(g, npcMenuItems[0],
                        85, 87, 0xfef6dd, 0x483b1b);
                drawOutlinedText(g, npcMenuItems[3],
                        85, 105, 0xfef6dd, 0x483b1b);
                break;
            }
            case GameState.ID_MERCHANT: {
                drawPanel(g, (screenWidth - 74) / 2, (screenHeight - 88) / 2, 74, 88, false);
                for (i = 0; i < npcMenuItems.length; i++) {
                    if (actionIndex == i) {
                        g.drawImage(cursorImage, 64, 70 + i * 18, 0);
                    }
                    drawOutlinedText(g, npcMenuItems[i],
                            85, 69 + i * 18, 0xfef6dd, 0x483b1b);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 主角居中在画面中
     */
    private void centerCamera() {
        //主角逻辑位置转像素位置+偏移量
        int playerX = GameState.getPlayer().getPosition().y * Point.getTileWidth() + GameState.getPlayer().getOffsetX();
        // Point.x is the row and Point.y the column, so the pixel x comes from getPosition().y.
        int playerY = GameState.getPlayer().getPosition().x * Point.getTileHeight() + GameState.getPlayer().getOffsetY();
        // The camera is the negated top-left pixel of the view. A player at x 300 gives cameraX =
        // -(300 - 88) = -212.
        cameraX = -(playerX - screenWidth / 2);
        cameraY = -(playerY - screenHeight / 2);
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        //当前地图对应像素长度减去屏幕大小得出剩余可以移动的像素距离
        int minCameraX = -(GameData.getGrid().getWidth() * Point.getTileWidth() - screenWidth);
        // With a 30-row map of 16 px tiles, minCameraY is -(480 - 208) = -272.
        int minCameraY = -(GameData.getGrid().getHeight() * Point.getTileHeight() - screenHeight);
        // minCameraX is the negated scrollable width. For example, 40 tiles * 16 px = 640, and
        // 640 - 176 gives minCameraX = -464. If the map is narrower than the screen, minCameraX is
        // positive and this clamp runs last, so it wins over the 0 clamp.
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        }
        if (cameraY < minCameraY) {
            cameraY = minCameraY;
        }
        //调整渲染边界值
        computeViewBounds();
    }

    /**
     * 调整渲染边界值
     */
    private void computeViewBounds() {
        // These fields hold the visible row range [viewRowStart, viewRowEnd) and column range
        // [viewColStart, viewColEnd), with a two-tile margin on each side. For example, cameraY =
        // -100 with 16 px tiles gives rows 100/16 - 2 = 4 to 4 + 13 + 2 = 19.
        viewRowStart = Math.abs(cameraY) / Point.getTileHeight() - 2;
        // The row count comes from the screen height: 208 / 16 = 13 rows, plus the margin.
        viewRowEnd = viewRowStart + screenHeight / Point.getTileHeight() + 2;
        viewColStart = Math.abs(cameraX) / Point.getTileWidth() - 2;
        viewColEnd = viewColStart + screenWidth / Point.getTileWidth() + 2;

        if (viewRowStart < 0) {
            viewRowStart = 0;
        }
        if (viewRowEnd > GameData.getGrid().getHeight()) {
            viewRowEnd = GameData.getGrid().getHeight();
        }
        if (viewColStart < 0) {
            viewColStart = 0;
        }
        if (viewColEnd > GameData.getGrid().getWidth()) {
            viewColEnd = GameData.getGrid().getWidth();
        }
    }


    /**
     * 绘制背景
     */
    private void paintBackground(Graphics g, byte layer, boolean fullMap) {
        g.setClip(0, 0, screenWidth, screenHeight);
        //背景绘制未完成
        if (!backgroundDrawn) {
            // The whole grid is drawn into bufferImage at origin 0,0, and only when
            // backgroundDrawn has been cleared.
            GameData.drawGrid(bufferImage.getGraphics(), 0, 0);
            backgroundDrawn = true;
        }

        //地图列数
        int gridX = GameData.getGrid().getWidth();
        //地图行数
        int gridY = GameData.getGrid().getHeight();
        //列数*瓦片宽%缓冲图宽
        int wc = (gridX * Point.getTileWidth()) % bufferImage.getWidth() == 0
                ? (gridX * Point.getTileWidth()) / bufferImage.getWidth()
                : (gridX * Point.getTileWidth()) / bufferImage.getWidth() + 1;//需要的图个数
        //行数*瓦片高%缓冲图高
        int hc = (gridY * Point.getTileHeight()) % bufferImage.getHeight() == 0
                ? (gridY * Point.getTileHeight()) / bufferImage.getHeight()
                : (gridY * Point.getTileHeight()) / bufferImage.getHeight() + 1;
        //绘制背景
        for (int w = 0; w < wc; w++) {
            // Tiles bufferImage over the map. A 40x30 map of 16 px tiles is 640x480 px, which
            // needs ceil(640 / 256) = 3 by ceil(480 / 288) = 2 copies.
            for (int h = 0; h < hc; h++) {
                g.drawImage(bufferImage,
                        cameraX + bufferImage.getWidth() * w,
                        cameraY + bufferImage.getHeight() * h, 0);
            }
        }
        //绘制瓦片
        if (fullMap) {//整张地图
            // fullMap draws every cell. Otherwise only the view window from computeViewBounds is
            // drawn. animTime lets drawCells animate cells.
            GameData.drawCells(g,
                    cameraX, cameraY,
                    0, GameData.getGrid().getHeight(),
                    0, GameData.getGrid().getWidth(),
                    animTime);
        } else {//可视范围
            GameData.drawCells(g,
                    cameraX, cameraY,
                    viewRowStart, viewRowEnd,
                    viewColStart, viewColEnd,
                    animTime);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        //--------------角色信息UI----------------------
        switch (layer) {
            // Layer 0 adds the HUD; any other layer, as in stage 0's story, draws none.
            case 0:
                paintHud(g);//绘制HUD
                break;
            default:
                break;
        }
    }

    /**
     * 绘制HUD
     */
    private void paintHud(Graphics g) {
        // The corner images frame the three bars, which start at x 30.
        g.drawImage(topLeftIcon, 0, 0, 0);
        g.drawImage(topRightIcon, screenWidth - topRightIcon.getWidth(), 0, 0);
        //主角血
        g.setClip(30, 0,
                (GameState.getPlayer().getHp() * (healthBar.getWidth()) / GameState.getPlayer().getMaxHp()),
                healthBar.getHeight());
        // The clip width scales with HP, so 150 of 300 HP on a 60 px bar shows 30 px. A max HP of
        // 0 would divide by zero.
        g.drawImage(healthBar, 30, 0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        //主角蓝
        g.setClip(30, healthBar.getHeight(),
                (GameState.getPlayer().getMp() * slotZqImage.getWidth() / GameState.getPlayer().getMaxMp()),
                slotZqImage.getHeight());
        // MP bar, placed below the HP bar and scaled the same way.
        g.drawImage(slotZqImage, 30, healthBar.getHeight(), 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        //第三条状态条
        g.setClip(30, slotZqImage.getHeight() + healthBar.getHeight(),
                (GameState.experience * (expBar.getWidth()) / GameState.levelThreshold),
                expBar.getHeight());
        // Same scaling with experience / levelThreshold. A levelThreshold of 0 throws
        // ArithmeticException.
        g.drawImage(expBar, 30, slotZqImage.getHeight() + healthBar.getHeight(), 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        //绘制等级数字
        int levelTens = GameState.getPlayer().getLevel() / 10;
        int levelUnits = GameState.getPlayer().getLevel() % 10;
        // Level digits from the digit strip, in 7x10 frames with 10 per row. Level 23 draws 2 at x
        // 21 and 3 at x 28, and a tens digit of 0 is left out.
        if (levelTens > 0) {
            drawClippedImage(g, digitsImage, 21, 29, 10, 7, 10, levelTens);
        }
        drawClippedImage(g, digitsImage, 28, 29, 10, 7, 10, levelUnits);
        //绘制技能标识
        for (int i = 0; i < GameState.skills.length; i++) {
            if (GameState.skills[i].isSelected()) {
                // Kind 0 icons sit at the left edge. Others sit right of sframe1Image, which is
                // static, starts null, and must be set before this runs.
                if (GameState.skills[i].getKind() == 0) {
                    GameState.skills[i].draw(g, skillIcons[i], false,
                            3, screenHeight - skillIcons[i].getHeight() - 3);
                } else {
                    GameState.skills[i].draw(g, skillIcons[i], false,
                            (sframe1Image.getWidth() + 5), screenHeight - skillIcons[i].getHeight() - 3);
                }
            }
        }
        // Stock B image at the bottom-right corner, with its count drawn in the same strip.
        g.drawImage(botZqImage, screenWidth - botZqImage.getWidth(), screenHeight - botZqImage.getHeight(), 0);

        int stockBTens = GameState.foodStockB / 10;
        int stockBUnits = GameState.foodStockB % 10;
        if (stockBTens > 0) {
            drawClippedImage(g, digitsImage, screenWidth - botHpImage.getWidth() - 16, screenHeight - 10, 10, 7, 10, stockBTens);
        }
        drawClippedImage(g, digitsImage, screenWidth - botHpImage.getWidth() - 8, screenHeight - 10, 10, 7, 10, stockBUnits);

        g.drawImage(botHpImage, screenWidth - botZqImage.getWidth() - 20 - botHpImage.getWidth(),
                screenHeight - botHpImage.getHeight(), 0);

        // The A stock digits sit left of botZqImage, mirroring the B digits.
        int stockATens = GameState.foodStockA / 10;
        // Stock counts above 99 lose their hundreds, since only tens and units are drawn.
        int stockAUnits = GameState.foodStockA % 10;
        if (stockATens > 0) {
            drawClippedImage(g, digitsImage, screenWidth - botHpImage.getWidth() - 36 - botZqImage.getWidth(), screenHeight - 10, 10, 7, 10, stockATens);
        }
        drawClippedImage(g, digitsImage, screenWidth - botHpImage.getWidth() - 28 - botZqImage.getWidth(), screenHeight - 10, 10, 7, 10, stockAUnits);

        //地图名称
        if (GameState.messageId == 8) {//显示地图名称
            // The place name runs down the right edge, one character per 18 px line, in a 20 px
            // panel whose height grows with the name length.
            drawPanel(g, screenWidth - 20, 20, 20, (GameState.placeNames[GameState.stage]).length() * 18 + 3, false);
            drawWrappedText(g, GameState.placeNames[GameState.stage], 1, 0, screenWidth - 16, 24);
            // The timer only starts when wipeState is 2. Otherwise messageTimer stays 0, the 3 s
            // check below passes at once, and the name clears on the first frame.
            if (GameState.messageTimer == 0 && wipeState == 2) {
                GameState.messageTimer = System.currentTimeMillis();
            }
            //停留3秒
            if (System.currentTimeMillis() - GameState.messageTimer >= 1000 * 3) {
                GameState.messageTimer = 0;
                GameState.messageId = -1;
            }
        }
    }

    /**
     * 绘制对话框
     */
    private void paintDialog(Graphics g) {
        // The dialogue text is looked up by chapter and sceneVariant. null means the step has no
        // text, so play returns to mode 3.
        String text = GameState.getDialogue(GameState.chapter, sceneVariant);
        if (text == null) {
            mode = 3;
            return;
        }
        // A text box covers the bottom 60 px, with a 66x20 name tab above it.
        drawPanel(g, 0, this.screenHeight - 60, this.screenWidth, 60, false);
        drawPanel(g, 0, this.screenHeight - 80, 66, 20, false);
        g.setColor(0x000000);
        PagedText.drawPaged(g, text, 10,
                this.screenHeight - 60 + 4, 18 - 6, 3, 50, false);
        //名字
        switch (GameState.chapter) {
            // In most chapters the speaker alternates with the variant's parity, and negative
            // variants have their own speaker.
            case 0:
                if (sceneVariant % 2 == 0) {
                    drawOutlinedText(g, "铁牛", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                } else {
                    drawOutlinedText(g, "紫鹤真人", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                }
                break;
            case 1:
                if (sceneVariant % 2 == 0) {
                    drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                } else {
                    drawOutlinedText(g, "紫鹤真人", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                }
                break;
            case 2:
                if (sceneVariant % 2 == 0) {
                    drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                } else {
                    drawOutlinedText(g, "行尸", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                }
                break;
            case 3:
                if (sceneVariant < 0) {
                    drawOutlinedText(g, "铁牛", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                } else {
                    drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                }
                break;
            case 4:
                if (sceneVariant == -2) {
                    drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                } else {
                    if (sceneVariant < 0) {
                        drawOutlinedText(g, "小霞", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                    } else {
                        if (sceneVariant % 2 == 0) {
                            drawOutlinedText(g, "小霞", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                        } else {
                            drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                        }
                    }
                }
                break;
            case 5:
                if (sceneVariant < 0) {
                    drawOutlinedText(g, "紫鹤真人", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                } else {
                    if (sceneVariant % 2 == 0) {
                        drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                    } else {
                        drawOutlinedText(g, "紫鹤真人", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                    }
                }
                break;
            case 6:
                drawOutlinedText(g, "福娃", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                break;
            case 7:
                if (sceneVariant < 0) {
                    drawOutlinedText(g, "福娃", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                } else {
                    if (sceneVariant % 2 == 0) {
                        drawOutlinedText(g, "福娃", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                    } else {
                        drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                    }
                }
                break;
            case 8:
                if (sceneVariant < 0) {
                    drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                } else {
                    if (sceneVariant % 2 == 0) {
                        drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                    } else {
                        drawOutlinedText(g, "树妖", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                    }
                }
                break;
            case 9:
                if (sceneVariant < 0) {
                    drawOutlinedText(g, "紫鹤真人", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                } else {
                    if (sceneVariant % 2 == 0) {
                        drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                    } else {
                        drawOutlinedText(g, "紫鹤真人", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                    }
                }
                break;
            case 10:
                drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                break;
            case 11:
                drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                break;
            case 12:
                if (sceneVariant < 0) {
                    drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                } else {
                    if (sceneVariant % 2 == 0) {
                        drawOutlinedText(g, "莫秋风", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                    } else {
                        drawOutlinedText(g, "水妖", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                    }
                }
                break;
            case 13:
                drawOutlinedText(g, "杂货商", 8, screenHeight - 76, 0xfef6dd, 0x483b1b);
                break;
            default:
                break;
        }
        //绘制闪烁箭头
        drawBlinkArrow(g);
    }

    /**
     * 任务系统消息绘制和回调处理
     */
    private void paintMessage(Graphics g) {
        // Messages 3 and 7 belong to the shop and bag screens and 8 to paintHud, so this method
        // leaves them alone.
        if (GameState.messageId != -1 && GameState.messageId != 3
                && GameState.messageId != 7 && GameState.messageId != 8) {
            String t = null;
            switch (GameState.messageId) {
                case 0:
                    t = "地图尚未开启";
                    break;
                case 1:
                    t = "必须消灭此妖物";
                    break;
                case 2:
                    t = "您的背包已满";
                    break;
                case 4:
                    // messageId 4 shows the hint of the open quest. On stage 8 fixed text replaces
                    // it.
                    t = GameState.getQuestHint(GameState.findOpenQuest());
                    if (GameState.stage == 8) {
                        t = "杀死水妖";
                    }
                    break;
                case 5://拾得物品
                    t = "拾得：";
                    // Mode 5 requires pickedUpItem to be non-null. The quality prefix is only
                    // added for categories 0 to 3, and only for rarity 0, 1 or 2.
                    if (GameState.pickedUpItem.getCategory() == 0 || GameState.pickedUpItem.getCategory() == 2
                            || GameState.pickedUpItem.getCategory() == 1 || GameState.pickedUpItem.getCategory() == 3) {
                        if (GameState.pickedUpItem.getTier() == 0) {
                            t += "劣质";
                        } else if (GameState.pickedUpItem.getTier() == 1) {
                            t += "普通";
                        } else if (GameState.pickedUpItem.getTier() == 2) {
                            t += "优秀";
                        }
                    }
                    t += GameState.pickedUpItem.getLabel();
                    break;
                case 6:
                    t = "恭喜您，升级了。";
                    break;
                case 9:
                    t = "师傅没有让您下山";
                    break;
                case 10: {
                    t = "您的真气不够";
                    break;
                }
                case 11: {
                    t = "必须消灭所有妖物";
                    break;
                }
                default: {
                    break;
                }
            }
            //绘制对白消息
            if (t != null) {
                // A 30 px strip at the bottom with the message centred in it.
                drawPanel(g, 0, this.screenHeight - 30, this.screenWidth, 30, false);
                drawOutlinedText(g, t, getCenteredX(font, t),
                        screenHeight - 22, 0xfef6dd, 0x483b1b);
            }
            //消息显示时长控制
            if (GameState.messageTimer == 0) {
                // The 1 s timer starts on the first frame that shows the message.
                GameState.messageTimer = System.currentTimeMillis();
            }
            //停留1秒
            if (t == null || System.currentTimeMillis() - GameState.messageTimer >= 1000) {
                // A message id with no text clears at once, since t is null.
                GameState.messageTimer = 0;
                GameState.messageId = -1;
                if (GameState.pickedUpItem != null) {
                    // Picking up ITEM_FRAGMENT_3 starts chapter 10 after its pickup message has
                    // shown.
                    if (GameState.pickedUpItem.getTypeId() == GameState.ITEM_FRAGMENT_3) {
                        GameState.chapter = 10;
                        mode = 2;
                        sceneVariant = 0;
                    }
                }
                GameState.pickedUpItem = null;
            }
        }
    }
	/**
	 * 过场画刷位置，-1 表示未开始
	 */
	private int brushX = -1;

	/**
	 * 在后台线程中执行的任务
	 */
	class BackgroundTask implements Runnable {
		/**
		 * Same work as TaskRunner under other names. TASK_LOADING loads the level grid and
		 * TASK_PROCESSING the game resources.
		 */
		public static final byte TASK_LOADING = 1;
		public static final byte TASK_PROCESSING = 2;
		public static final byte TASK_WAITING = 3;
		public static final byte TASK_DONE = 4;
		private byte taskType;

		public BackgroundTask(byte taskType) {
			this.taskType = taskType;
		}

		public void run() {
			if (taskType == TASK_LOADING) {
				// GameCanvas.this reaches the enclosing canvas from the inner class.
				GameCanvas.this.loadLevelData();
			} else if (taskType == TASK_PROCESSING) {
				GameCanvas.this.loadGameResources();
			}
		}
	}

	/**
	 * 填充背景
	 */
    private void fillBackground(boolean drawText) {
		// backgroundDrawn is static, so it is shared by every GameCanvas. fillBackground,
		// drawPanelBackground and paintCurrentTab each skip their work once it is set, so only the
		// first of them to run fills bufferImage until the flag is cleared again.
		if (backgroundDrawn) {
			return;
		}
		Graphics g = bufferImage.getGraphics();
		// 横向
		int cols = screenWidth / backgroundTile.getWidth();
		if (screenWidth % backgroundTile.getWidth() != 0) {
			cols++;
		}
		// 高度
		int rows = screenHeight / backgroundTile.getHeight();
		if (screenHeight % backgroundTile.getHeight() != 0) {
			rows++;
		}
		// 填充背景图案
		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				g.drawImage(backgroundTile, i * backgroundTile.getWidth(), j * backgroundTile.getHeight(), 0);
			}
		}
		// drawText adds the title word, the side word and two frame lines; the lower line is the
		// upper one flipped.
		if (drawText) {
			g.drawImage(jxqyWordImage, (screenWidth - jxqyWordImage.getWidth()) / 2, 8, 0);
			g.drawImage(bgWordImage, 0, (screenHeight - bgWordImage.getHeight()) / 2, 0);
			g.drawImage(bgLineImage, 0, 42, 0);
			drawDirectImage(g, bgLineImage, 0, screenHeight - 42 - bgLineImage.getHeight(), FLIP_VERTICAL);

		}
		backgroundDrawn = true;
	}

	/**
	 * 绘制面板背景
	 */
	private void drawPanelBackground() {
		// The same shared flag guards this backdrop, so it is rebuilt only after a clear.
		if (backgroundDrawn) {
			return;
		}
		Graphics g = bufferImage.getGraphics();
		// A full-screen panel with the corner image on the left and its mirror on the right.
		drawPanel(g, 0, 0, screenWidth, screenHeight, true);
		g.drawImage(bgCorner1Image, 0, 0, 0);
		drawDirectImage(g, bgCorner1Image, screenWidth - bgCorner1Image.getWidth(), 0, FLIP_HORIZONTAL);
		backgroundDrawn = true;
	}

	/**
	 * 绘制面板
	 * 
	 * @param g           图形上下文
	 * @param x           坐标
	 * @param y           坐标
	 * @param w           宽度
	 * @param h           高度
	 * @param drawCorners 是否绘制角落
	 */
	private void drawPanel(Graphics g, int x, int y, int w, int h, boolean drawCorners) {
		// Tiles the background inside a clip, so partial tiles stop at the panel edge.
		g.setClip(x, y, w, h);
		int cols = w / background.getWidth();
		if (w % background.getWidth() != 0) {
			cols++;
		}
		int rows = h / background.getHeight();
		if (h % background.getHeight() != 0) {
			rows++;
		}
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < rows; r++) {
				g.drawImage(background, x + c * background.getWidth(), y + r * background.getHeight(), 0);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The four corners are one image drawn plain, flipped horizontally, flipped vertically and
		// rotated 180.
		g.drawImage(bgPcornerImage, x, y, 0);
		drawDirectImage(g, bgPcornerImage, x + w - bgPcornerImage.getWidth(), y, FLIP_HORIZONTAL);
		drawDirectImage(g, bgPcornerImage, x, y + h - bgPcornerImage.getHeight(), FLIP_VERTICAL);
		drawDirectImage(g, bgPcornerImage, x + w - bgPcornerImage.getWidth(), y + h - bgPcornerImage.getHeight(), ROTATE_180);
		// The border between the corners has two dark lines with a light line between them on each
		// side, 3 px in all.
		g.setColor(263172);
		g.drawLine(x + bgPcornerImage.getWidth(), y, x + w - bgPcornerImage.getWidth(), y);
		g.drawLine(x + bgPcornerImage.getWidth(), y + 2, x + w - bgPcornerImage.getWidth(), y + 2);
		g.drawLine(x + bgPcornerImage.getWidth(), y + h - 1, x + w - bgPcornerImage.getWidth(), y + h - 1);
		g.drawLine(x + bgPcornerImage.getWidth(), y + h - 3, x + w - bgPcornerImage.getWidth(), y + h - 3);
		g.drawLine(x, y + bgPcornerImage.getHeight(), x, ((y + h) - bgPcornerImage.getHeight()));
		g.drawLine(x + 2, y + bgPcornerImage.getHeight(), x + 2, ((y + h) - bgPcornerImage.getHeight()));
		g.drawLine(x + w - 1, y + bgPcornerImage.getHeight(), x + w - 1, ((y + h) - bgPcornerImage.getHeight()));
		g.drawLine(x + w - 3, y + bgPcornerImage.getHeight(), x + w - 3, ((y + h) - bgPcornerImage.getHeight()));
		g.setColor(8299680);
		g.drawLine(x + bgPcornerImage.getWidth(), y + 1, x + w - bgPcornerImage.getWidth(), y + 1);
		g.drawLine(x + bgPcornerImage.getWidth(), y + h - 2, x + w - bgPcornerImage.getWidth(), y + h - 2);
		g.drawLine(x + 1, y + bgPcornerImage.getHeight(), x + 1, (y + h) - bgPcornerImage.getHeight());
		g.drawLine(x + w - 2, y + bgPcornerImage.getHeight(), x + w - 2, (y + h) - bgPcornerImage.getHeight());
		// drawCorners adds one more corner image above the bottom-left corner.
		if (drawCorners) {
			g.drawImage(bgCorner2Image, x + bgPcornerImage.getWidth(),
					(y + h) - bgPcornerImage.getHeight() - bgCorner2Image.getHeight(), 0);
		}
	}

	/**
	 * 绘制主界面
	 */
	private void drawCoverBackground(Graphics g) {
		// The cover image starts below the top line image. Actors 2 and 3 are drawn over it, then
		// the line is drawn at the top and flipped at the bottom.
		g.drawImage(bgCoverImage, 0, bgCoverLineImage.getHeight(), 0);
		ActorManager.renderActor(g, 2, -(screenWidth / 2 - 5),
				-screenHeight / 2 - 1);
		ActorManager.renderActor(g, 3, -(screenWidth / 2 - 5),
				-screenHeight / 2 - 1);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(bgCoverLineImage, 0, 0, 0);
		drawDirectImage(g, bgCoverLineImage, 0, screenHeight - bgCoverLineImage.getHeight(), FLIP_VERTICAL);
	}

	/**
	 * 绘制侧边框
	 * 
	 * @param g   图形上下文
	 * @param x   坐标
	 * @param y   坐标
	 * @param tinted true:染色绘制，false:直接绘制
	 */
	private void drawTitleImages(Graphics g, int x, int y, boolean tinted) {
		// Four parts at fixed offsets down from (x, y). Each tinted part has its own cache field,
		// which renderMainScreen clears once the fade is over.
		if (tinted) {
			titlePixelsA = tintImage(g, this.titlePartImages[0], this.titlePixelsA, this.titleFadeStep, x + 4, y, 1);
			titlePixelsB = tintImage(g, this.titlePartImages[1], this.titlePixelsB, this.titleFadeStep, x + 6, y + 39, 1);
			titlePixelsC = tintImage(g, this.titlePartImages[2], this.titlePixelsC, this.titleFadeStep, x + 7, y + 78, 1);
			titlePixelsD = tintImage(g, this.titlePartImages[3], this.titlePixelsD, this.titleFadeStep, x, y + 113, 1);
		} else {
			g.drawImage(titlePartImages[0], x + 4, y, 0);
			g.drawImage(titlePartImages[1], x + 6, y + 39, 0);
			g.drawImage(titlePartImages[2], x + 7, y + 78, 0);
			g.drawImage(titlePartImages[3], x, y + 113, 0);
		}
	}

	/**
	 * 染色
	 * 
	 * @param g     图形上下文
	 * @param img   图像
	 * @param pixels   图像数据
	 * @param steps    染色步进
	 * @param x        图像原点X
	 * @param y        图像原点Y
	 * @param tintMode 染色模式
	 * @return 图像数据
	 */
	private int[] tintImage(Graphics g, Image img, int[] pixels, int steps, int x, int y, int tintMode) {
		// The first call reads the pixels and adds the constant steps times to every entry. The
		// caller must store the returned array and pass it back, because later calls change it in
		// place. Sums wrap silently on int overflow.
		if (pixels == null) {
			pixels = new int[img.getWidth() * img.getHeight()];
			img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] += steps * 301989887;
			}
		} else {
			if (steps > 0) {
				for (int i = 0; i < pixels.length; i++) {
					if (tintMode == 1) {
						// With tintMode 1 each call adds one more step. For example, steps 3
						// removes 2 steps and adds 3, a net gain of one step. With tintMode 0 the
						// net change is zero. When steps is 0 or less the cached pixels are redrawn
						// unchanged.
						pixels[i] = pixels[i] - (steps - 1) * 301989887 + steps * 301989887;
					} else if (tintMode == 0) {
						pixels[i] = pixels[i] - steps * 301989887 + steps * 301989887;
					}
				}
			}
		}
		// drawRGB with processAlpha true keeps the alpha channel of the cached pixels.
		g.drawRGB(pixels, 0, img.getWidth(), x, y, img.getWidth(), img.getHeight(), true);
		return pixels;
	}

	/**
	 * 绘制菜单
	 * 
	 * @param g      图形上下文
	 * @param sx     坐标
	 * @param labels 菜单项
	 * @param scroll 无效参数
	 * @param anim   true:滚动动画，false:标准动画
	 */
	private void drawMenuOptions(Graphics g, int sx, String[] labels, boolean scroll, boolean anim) {
		// Once slideDone is set, the slide is finished and this method draws nothing more.
		if(slideDone){
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// Every label starts at the same x inside its button, offset by the width of cover entry
		// 0.
		int labelOffset = ((buttonImages[0].getWidth() - getTextWidth(font, mainMenuItems[0])) / 2);
		if (anim) {
			// Each call moves the slide 8 pixels. The selected row leads at menuSlideX. A row n
			// places away trails by n half button widths, but it is held at sx until it has moved
			// past sx.
			menuSlideX += 8;
			for (int i = 0; i < labels.length; i++) {
				int buttonIndex = 0;
				int textColor = 11403214;
				if (i == itemIndex) {
					buttonIndex = 1;
					textColor = 16777009;
				} else {
					buttonIndex = 0;
					textColor = 11403214;
				}
				if (i == itemIndex) {
					g.drawImage(buttonImages[buttonIndex], menuSlideX, 40 + i * 30, 0);
					drawOutlinedText(g, labels[i], menuSlideX + labelOffset, 40 + i * 30 + 5, textColor, 0);
				}
				// Rows up to three away from the selected one trail it, each by half a button
				// width per step of distance.
				for (int n = 1; n < 4; n++) {
					if (i == itemIndex - n || i == itemIndex + n) {
						if (menuSlideX >= sx + buttonImages[0].getWidth() * n / 2) {
							g.drawImage(buttonImages[buttonIndex], menuSlideX - buttonImages[0].getWidth() * n / 2,
									40 + i * 30, 0);
							drawOutlinedText(g, labels[i],
									menuSlideX - buttonImages[0].getWidth() * n / 2 + labelOffset, 40 + i * 30 + 5, textColor, 0);
						} else {
							g.drawImage(buttonImages[buttonIndex], sx, 40 + i * 30, 0);
							drawOutlinedText(g, labels[i], sx + labelOffset, 40 + i * 30 + 5, textColor, 0);
						}
					}
				}
			}
            // The slide ends when the last trailing row has left the screen. Rows 0 and 3 have a
            // neighbour three rows away, which trails by 1.5 widths, so an 80 px button needs 176
            // + 120 = 296. The other rows need 176 + 80 = 256.
            if(itemIndex==0||itemIndex==3){
                if(menuSlideX>=(screenWidth + buttonImages[0].getWidth() * 3 / 2)){
                    slideDone = true;
                    return;
                }
            }else{
                if(menuSlideX>=screenWidth + buttonImages[0].getWidth()){
                    slideDone = true;
                    return;
                }
            }
		} else {
			menuSlideX += 8;
			// The rows slide in from the left, and row i trails by i half-widths. Each row stops
			// at the centred column stopX, and the slide ends when the last row has stopped.
			int stopX = (screenWidth - buttonImages[0].getWidth()) / 2;
			for (int i = 0; i < labels.length; i++) {
				int buttonIndex = 0;
				int textColor = 11403214;
				if (i == itemIndex) {
					buttonIndex = 1;
					textColor = 16777009;
				} else {
					buttonIndex = 0;
					if (!GameState.hasSave() && i == 1) {
						textColor = 5921370;
					} else {
						textColor = 11403214;
					}
				}
				// With an 80 px button centred at 48, row 2 stops once menuSlideX reaches 48 + 80
				// = 128.
				if (menuSlideX < stopX + buttonImages[0].getWidth() * i / 2) {
					g.drawImage(buttonImages[buttonIndex], menuSlideX - buttonImages[0].getWidth() * i / 2, 40 + i * 30, 0);
					drawOutlinedText(g, labels[i], menuSlideX - buttonImages[0].getWidth() * i / 2 + labelOffset, 40 + i * 30 + 5,
							textColor, 0);
				} else {
					if (i == labels.length - 1) {
						slideDone = true;
					}
					g.drawImage(buttonImages[buttonIndex], stopX, 40 + i * 30, 0);
					drawOutlinedText(g, labels[i], stopX + labelOffset, 40 + i * 30 + 5, textColor, 0);
				}
			}
		}
	}

	/**
	 * 画刷过场动画
	 */
	private void drawScrollTransition(Graphics g, boolean br) {
		// wipeState holds the transition state. It is below 2 while the transition runs, 1 once
		// the brush has passed the screen width, and 2 when it is done.
		if (wipeState >= 2) {
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (brushX == -1) {
			brushX = 0;
		}
		// The brush is drawn at brushX, black fills the screen behind it, and a mirrored brush
		// trails a screen width behind. The screen goes dark behind the first brush and opens
		// again behind the second.
		g.drawImage(brushImage, brushX, 0, 0);
		fillRectColor(g, 0, brushX - screenWidth, 0, screenWidth, screenHeight);
		drawDirectImage(g, brushImage, brushX - screenWidth - brushImage.getWidth(), 0, FLIP_HORIZONTAL);
		// 8 px per frame. On 176 px with a 40 px brush, wipeState reaches 1 after 22 frames and 2
		// after (352 + 40) / 8 = 49 frames.
		brushX += 8;
		if (brushX >= screenWidth * 2 + brushImage.getWidth()) {
			brushX = -1;
			wipeState = 2;
		} else if (brushX >= screenWidth) {
			wipeState = 1;
		}
	}

	private void paintCurrentTab(Graphics g) {
		// The tab backdrop is built once in bufferImage: tiled background, a panel below the 15 px
		// tab strip, and the tab-switch hint.
		if (!backgroundDrawn) {
			Graphics bufferGraphics = bufferImage.getGraphics();
			int cols = screenWidth / background.getWidth();
			if (screenWidth % background.getWidth() != 0)
				cols++;
			int rows = screenHeight / background.getHeight();
			if (screenHeight % background.getHeight() != 0)
				rows++;
			for (int i = 0; i < cols; i++)
				for (int j = 0; j < rows; j++)
					bufferGraphics.drawImage(background, i * background.getWidth(), j * background.getHeight(), 0);
			drawPanel(bufferGraphics, 0, 15, screenWidth, screenHeight - 15, true);
			bufferGraphics.setFont(font);
			drawOutlinedText(bufferGraphics, "" + '*' + "键切换", 110, 1, 16709341, 4733723);
			backgroundDrawn = true;
		}
		g.drawImage(bufferImage, 0, 0, 0);
		// Four tab buttons side by side. The current tab uses attr1Image and the others
		// attr2Image.
		for (int i = 0; i < 4; i++) {
			if (i == currentTab) {
				g.drawImage(attr1Image, 3 + i * attr2Image.getWidth(), 0, 0);
			} else {
				g.drawImage(attr2Image, 3 + i * attr2Image.getWidth(), 0, 0);
			}
			g.drawImage(aiconImages[i], 8 + i * attr2Image.getWidth(), 3, 0);
		}
		switch (currentTab) {
		case 0:
			drawStatusPage(g);
			drawSoftKeys(g, false, true);
			break;
		case 1:
			drawItems(g);
			// The full-screen clip is restored before the soft keys are drawn. The first argument
			// to drawSoftKeys is true only when the inventory is not empty.
			g.setClip(0, 0, screenWidth, screenHeight);
			// The left key image shows only when the bag has an item to act on.
			if (GameState.inventory.size() > 0) {
				drawSoftKeys(g, true, true);
				break;
			}
			drawSoftKeys(g, false, true);
			break;
		case 2:
			drawSkillSlots(g);
			drawSoftKeys(g, true, true);
			break;
		case 3:
			drawTaskPanel(g);
			drawSoftKeys(g, false, true);
			break;
		}
	}

	private void drawStatusPage(Graphics g) {
		if (confirmOpen) {
			System.out.println(11111);
		} else if (menuOpen) {
			System.out.println(22222);
		}
		// A portrait box at (8, 23) and a name box below it, each framed by one corner image
		// flipped for the other corners.
		fillRectColor(g, 7039339, 8, 23, 63, 76);
		g.drawImage(acorner1Image, 8, 23, 0);
		drawDirectImage(g, acorner1Image, 8, 95, FLIP_VERTICAL);
		drawDirectImage(g, acorner1Image, 69, 23, FLIP_HORIZONTAL);
		drawDirectImage(g, acorner1Image, 69, 95, ROTATE_180);
		fillRectColor(g, 2171937, 8, 100, 63, 19);
		g.drawImage(acorner2Image, 8, 100, 0);
		drawDirectImage(g, acorner2Image, 8, 116, FLIP_VERTICAL);
		drawDirectImage(g, acorner2Image, 69, 100, FLIP_HORIZONTAL);
		drawDirectImage(g, acorner2Image, 69, 116, ROTATE_180);
		g.setColor(0);
		g.drawLine(11, 23, 11 + 58, 23);
		g.drawLine(8, 26, 8, 26 + 69);
		g.drawLine(11, 97, 11 + 58, 97);
		g.drawLine(71, 26, 71, 26 + 69);
		g.drawLine(11, 100, 11 + 58, 100);
		g.drawLine(8, 103, 8, 103 + 13);
		g.drawLine(11, 118, 11 + 58, 118);
		g.drawLine(71, 103, 71, 103 + 13);
		g.setColor(12434109);
		g.drawLine(11, 24, 11 + 58, 24);
		g.drawLine(9, 26, 9, 26 + 69);
		g.drawLine(11, 96, 11 + 58, 96);
		g.drawLine(70, 26, 70, 26 + 69);
		g.setColor(12434109);
		g.drawLine(11, 101, 11 + 58, 101);
		g.drawLine(9, 103, 9, 103 + 13);
		g.drawLine(11, 117, 11 + 58, 117);
		g.drawLine(70, 103, 70, 103 + 13);
		g.setColor(6447714);
		g.drawLine(8, 124, screenWidth - 8, 124);
		g.drawLine(8, 179, screenWidth - 8, 179);
		g.setColor(16777215);
		g.drawLine(8, 125, screenWidth - 8, 125);
		g.drawLine(8, 180, screenWidth - 8, 180);
		// A fresh copy of the player unit is drawn facing direction 6, so this preview does not
		// change the player in play.
		Unit playerSprite = GameData.getUnit(GameState.ID_PLAYER).copy();
		playerSprite.setDirection(Unit.DIR_6);
		playerSprite.draw(g, 38, 56, animTime);
		g.setClip(0, 0, screenWidth, screenHeight);
		drawOutlinedText(g, "Lv " + GameState.getPlayer().getLevel(),
				40 - getTextWidth(font, "Lv " + GameState.getPlayer().getLevel()) / 2, 80, 16709341,
				4733723);
		g.drawString("莫秋风", 8 + (63 - getTextWidth(font, "莫秋风")) / 2, 103, 0);
		g.setColor(0);
		drawOutlinedText(g, "生命：", 80, 26, 16709341, 4733723);
		drawOutlinedText(g, "真气：", 80, 42, 16709341, 4733723);
		drawOutlinedText(g, "攻击：", 80, 58, 16709341, 4733723);
		drawOutlinedText(g, "防御：", 80, 74, 16709341, 4733723);
		drawOutlinedText(g, "金钱：", 80, 90, 16709341, 4733723);
		drawOutlinedText(g, "经验：", 80, 106, 16709341, 4733723);
		drawOutlinedText(g, "头盔：", 8, 134, 16709341, 4733723);
		drawOutlinedText(g, "武器：", 80, 134, 16709341, 4733723);
		drawOutlinedText(g, "铠甲：", 8, 155, 16709341, 4733723);
		drawOutlinedText(g, "佩戴：", 80, 155, 16709341, 4733723);
		g.setColor(0);
		// Values line up after the width of the first label, which works because the font is
		// monospace.
		int valueX = 80 + getTextWidth(font, "生命：");
		g.drawString(
				"" + GameState.getPlayer().getHp()
						+ "/" + GameState.getPlayer().getMaxHp(),
				valueX, 26, 0);
		g.drawString("" + GameState.getPlayer().getMp() + "/"
				+ GameState.getPlayer().getMaxMp(), valueX, 42, 0);
		g.drawString("" + GameState.getPlayer().getAttack(), valueX, 58, 0);
		g.drawString("" + GameState.getPlayer().getDefense(), valueX, 74, 0);
		g.drawString("" + GameState.gold, valueX, 90, 0);
		g.drawString("" + GameState.experience + "/" + GameState.levelThreshold, valueX, 106, 0);
		for (int i = 0; i < GameState.equipment.size(); i++) {
			Actor obj = (Actor) GameState.equipment.elementAt(i);
			int slotX = 0;
			int slotY = 0;
			// getCategory values 0 to 3 choose the slot position. Any other value leaves the
			// position at 0,0.
			switch (obj.getCategory()) {
			// The slots for categories 0 and 2 are on the left column and 1 and 3 on the right,
			// each offset by its label width.
			case 0:
				slotX = 22 + getTextWidth(font, "头盔：");
				slotY = 154;
				break;
			case 1:
				slotX = 94 + getTextWidth(font, "武器：");
				slotY = 154;
				break;
			case 2:
				slotX = 22 + getTextWidth(font, "铠甲：");
				slotY = 175;
				break;
			case 3:
				slotX = 94 + getTextWidth(font, "佩戴：");
				slotY = 175;
				break;
			default:
				break;
			}
			if (GameState.cursor == i) {
				// Blink cycle: the highlighted item is shifted 5 pixels right for the first 200
				// ms. After that the timer is cleared, so the next frame starts a new cycle.
				if (GameState.messageTimer == 0) {
					GameState.messageTimer = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - GameState.messageTimer <= 200) {
					slotX += 5;
				} else {
					GameState.messageTimer = 0;
				}
				String prefix = "劣质的";
				if (obj.getTier() == 1) {
					prefix = "普通的";
				} else if (obj.getTier() == 2) {
					prefix = "优秀的";
				}
				int color = 0;
				// Colour follows the number of active stats, with the same values drawItems uses.
				if (obj.countActiveStats() == 2) {
					color = 393471;
				} else if (obj.countActiveStats() == 3) {
					color = 182330;
				} else if (obj.countActiveStats() == 4) {
					color = 12189902;
				}
				// Only positive stats are listed, then the level requirement. drawLabelValue
				// scrolls the text in a 133x16 box at (20, 184).
				StringBuffer desc = new StringBuffer("：");
				int[] stats = obj.getStats();
				if (stats[0] > 0)
					desc.append("攻击力 +").append(stats[0]).append("，");
				if (stats[1] > 0)
					desc.append("防御力 +").append(stats[1]).append("，");
				if (stats[2] > 0)
					desc.append("生命上限 +").append(stats[2]).append("，");
				if (stats[3] > 0)
					desc.append("真气上限 +").append(stats[3]).append("，");
				desc.append("要求等级 ").append(obj.getLevel()).append("。");
				drawLabelValue(g, prefix + obj.getLabel(), color, desc.toString(), 0, 20, 184, 133, 16);
			}
			// Worn items use the "equip" animation and are drawn at their slot.
			obj.playAnimation("equip");
			obj.renderMoving(g, slotX, slotY, animTime);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

    private long lastUpdateTime = 0L;

    private int ct = 0;

    private int confirmType;

    private void drawItems(Graphics graphics) {
        graphics.setColor(0x626262);
        graphics.drawLine(8, 72, screenWidth - 8, 72);
        graphics.drawLine(8, 179, screenWidth - 8, 179);
        graphics.setColor(0xffffff);
        graphics.drawLine(8, 73, screenWidth - 8, 73);
        graphics.drawLine(8, 180, screenWidth - 8, 180);
        // A top row of five slots for acquired items, then the 5x3 bag grid.
        drawOutlinedText(graphics, "山河社稷图碎片", 13, 26, 0xfef6dd, 0x483b1b);
        for (int x = 0; x < 5; x++) {
            graphics.drawImage(package1Image, 13 + x * package1Image.getWidth(), 40, Graphics.TOP | Graphics.LEFT);
        }
        drawOutlinedText(graphics, "背包", 13, 74, 0xfef6dd, 0x483b1b);
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 3; y++) {
                // cursor is a row-major slot index: column x=2, row y=1 is slot 7, which
                // gets the highlight frame.
                if (y * 5 + x == GameState.cursor) {
                    graphics.drawImage(package2Image, 13 + x * package1Image.getWidth(), 88 + y * package1Image.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(package1Image, 13 + x * package1Image.getWidth(), 88 + y * package1Image.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }

        }

        // Acquired item i is drawn 28 px into slot i: 16 + i * width + 12.
        for (int i = 0; i < GameState.acquiredItems.size(); i++) {
            Actor item = (Actor) GameState.acquiredItems.elementAt(i);
            item.playAnimation("equip");
            item.renderMoving(graphics, 16 + i * package1Image.getWidth() + 12, 67, this.animTime);
        }

        // Items are drawn row by row, five per row, so item 7 lands in column 2, row 1.
        for (int m = 0; m < GameState.inventory.size(); m += 5) {
            int n = m + 5;
            if (n >= GameState.inventory.size()) {
                n = GameState.inventory.size();
            }
            for (int i = m; i < n; i++) {
                Actor inventoryItem = (Actor) GameState.inventory.elementAt(i);
                inventoryItem.playAnimation("equip");
                inventoryItem.renderMoving(graphics, 16 + i % 5 * package1Image.getWidth() + 12, 91 + i / 5 * package1Image.getHeight() + 24, this.animTime);
                graphics.setClip(0, 0, screenWidth, screenHeight);

                if (GameState.cursor == i) {
                    // Items with id 31042 show the fixed quest-item text in red instead of a
                    // quality prefix and stats.
                    if (inventoryItem.getTypeId() == GameState.ITEM_WOODEN_SWORD) {
                        // The quest item shows its label in red with fixed text instead of stats.
                        this.drawLabelValue(graphics, inventoryItem.getLabel(), 0xff0000, "：" + "任务物品", 0, 20, 184, 133, 16);
                    } else {
                        // quality prefix
                        String prefix = "劣质的";
                        if (inventoryItem.getTier() == 1) {
                            prefix = "普通的";
                        } else if (inventoryItem.getTier() == 2) {
                            prefix = "优秀的";
                        }

                        int color = 0;
                        if (inventoryItem.countActiveStats() == 2) {
                            color = 0x0600ff;
                        } else if (inventoryItem.countActiveStats() == 3) {
                            color = 0x02c83a;
                        } else if (inventoryItem.countActiveStats() == 4) {
                            color = 0xba00ce;
                        }

                        StringBuffer sb = new StringBuffer("：");
                        int[] stats = inventoryItem.getStats();
                        // Non-zero stats are listed here, so negative values also show, unlike
                        // drawStatusPage, which lists only positive ones.
                        if (stats[0] != 0) {
                            sb.append("攻击力 +").append(stats[0]).append("，");
                        }
                        if (stats[1] != 0) {
                            sb.append("防御力 +").append(stats[1]).append("，");
                        }
                        if (stats[2] != 0) {
                            sb.append("生命上限 +").append(stats[2]).append("，");
                        }
                        if (stats[3] != 0) {
                            sb.append("真气上限 +").append(stats[3]).append("，");
                        }
                        sb.append("要求等级 ").append(inventoryItem.getLevel()).append("。");

                        this.drawLabelValue(graphics, prefix + inventoryItem.getLabel(), color, sb.toString(), 0, 20, 184, 133, 16);
                    }

                }
            }
        }


        // level too low message
        if (GameState.messageId == 7) {
            // Overlays go in the order level warning, discard prompt, details, action menu, so
            // only one is drawn per frame.
            this.drawPanel(graphics, (screenWidth - 100) / 2, (screenHeight - 54) / 2, 100, 54, false);
            drawOutlinedText(graphics, "您的等级不够", getCenteredX(this.font, "您的等级不够"), (screenHeight - 54) / 2 + 8, 0xfef6dd, 0x483b1b);
            drawOutlinedText(graphics, "确定", (screenWidth + 100) / 2 - 6 - getTextWidth(this.font, "确定"), (screenHeight + 54) / 2 - 20, 0xfef6dd, 0x483b1b);
        } else
            // discard confirmation
            if (confirmOpen) {
                this.drawPanel(graphics, (screenWidth - 120) / 2, (screenHeight - 54) / 2, 120, 54, false);
                drawOutlinedText(graphics, "是否丢弃此物品？", getCenteredX(this.font, "是否丢弃此物品？"), (screenHeight - 54) / 2 + 8, 0xfef6dd, 0x483b1b);
                drawOutlinedText(graphics, "是", (screenWidth - 120) / 2 + 6, (screenHeight + 54) / 2 - 20, 0xfef6dd, 0x483b1b);
                drawOutlinedText(graphics, "否", (screenWidth + 120) / 2 - 6 - getTextWidth(this.font, "否"), (screenHeight + 54) / 2 - 20, 0xfef6dd, 0x483b1b);
            } else
                // item details compared with the equipped item
                if (detailOpen) {
                    this.drawPanel(graphics, (screenWidth - 120) / 2, (screenHeight - 150) / 2, 120, 150, false);
                    // Vector.elementAt throws if cursor is not a valid bag index, so this
                    // overlay needs a selected item.
                    Actor selectedItem = (Actor) GameState.inventory.elementAt(GameState.cursor);
                    // Quality prefix by tier, with 0 and any other value using the first prefix.
                    String prefix = "劣质的";
                    if (selectedItem.getTier() == 1) {
                        prefix = "普通的";
                    } else if (selectedItem.getTier() == 2) {
                        prefix = "优秀的";
                    }

                    int color = 0;
                    if (selectedItem.countActiveStats() == 2) {
                        color = 0x0600ff;
                    } else if (selectedItem.countActiveStats() == 3) {
                        color = 0x02c83a;
                    } else if (selectedItem.countActiveStats() == 4) {
                        color = 0xba00ce;
                    }
                    graphics.setColor(color);
                    graphics.drawString(prefix + selectedItem.getLabel(), getCenteredX(this.font, prefix + selectedItem.getLabel()), (screenHeight - 150) / 2 + 8, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(package1Image, (screenWidth - package1Image.getWidth()) / 2, (screenHeight - 150) / 2 + 25, Graphics.TOP | Graphics.LEFT);
                    selectedItem.renderMoving(graphics, screenWidth / 2, (screenHeight - 150) / 2 + 25 + 27, this.animTime);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawOutlinedText(graphics, "等级：", (screenWidth - 120) / 2 + 8, (screenHeight - 150) / 2 + 57, 0xfef6dd, 0x605b2c);
                    drawOutlinedText(graphics, "生命：", (screenWidth - 120) / 2 + 8, (screenHeight - 150) / 2 + 73, 0xfef6dd, 0x605b2c);
                    drawOutlinedText(graphics, "真气：", (screenWidth - 120) / 2 + 8, (screenHeight - 150) / 2 + 89, 0xfef6dd, 0x605b2c);
                    drawOutlinedText(graphics, "攻击：", (screenWidth - 120) / 2 + 8, (screenHeight - 150) / 2 + 105, 0xfef6dd, 0x605b2c);
                    drawOutlinedText(graphics, "防御：", (screenWidth - 120) / 2 + 8, (screenHeight - 150) / 2 + 121, 0xfef6dd, 0x605b2c);

                    graphics.setColor(0x089518);
                    if (selectedItem.getStats()[2] > 0) {
                        graphics.drawString("+" + selectedItem.getStats()[2], (screenWidth - 120) / 2 + 8 + getTextWidth(this.font, "生命："), (screenHeight - 150) / 2 + 73, Graphics.TOP | Graphics.LEFT);
                    }
                    if (selectedItem.getStats()[3] > 0) {
                        graphics.drawString("+" + selectedItem.getStats()[3], (screenWidth - 120) / 2 + 8 + getTextWidth(this.font, "真气："), (screenHeight - 150) / 2 + 89, Graphics.TOP | Graphics.LEFT);
                    }
                    if (selectedItem.getStats()[0] > 0) {
                        graphics.drawString("+" + selectedItem.getStats()[0], (screenWidth - 120) / 2 + 8 + getTextWidth(this.font, "攻击："), (screenHeight - 150) / 2 + 105, Graphics.TOP | Graphics.LEFT);
                    }
                    if (selectedItem.getStats()[1] > 0) {
                        graphics.drawString("+" + selectedItem.getStats()[1], (screenWidth - 120) / 2 + 8 + getTextWidth(this.font, "防御："), (screenHeight - 150) / 2 + 121, Graphics.TOP | Graphics.LEFT);
                    }


                    // With nothing returned for the item's getCategory() value, the item is
                    // compared against all zeros, so the differences equal its own stats.
                    Actor equippedItem = GameState.findEquippedInSlot(selectedItem.getCategory());
                    // Holds the stat differences in the order attack, defence, HP, MP, the same
                    // order as getStats.
                    int[] statDiff = new int[]{0, 0, 0, 0};

                    if (equippedItem != null) {
                        // difference to the item already equipped in that slot
                        statDiff[0] = selectedItem.getStats()[0] - equippedItem.getStats()[0];
                        statDiff[1] = selectedItem.getStats()[1] - equippedItem.getStats()[1];
                        statDiff[2] = selectedItem.getStats()[2] - equippedItem.getStats()[2];
                        statDiff[3] = selectedItem.getStats()[3] - equippedItem.getStats()[3];
                    } else {
                        statDiff[0] = selectedItem.getStats()[0];
                        statDiff[1] = selectedItem.getStats()[1];
                        statDiff[2] = selectedItem.getStats()[2];
                        statDiff[3] = selectedItem.getStats()[3];
                    }
                    // Each non-zero difference shows an up or down arrow at x 105 and its size at
                    // x 117, on the row of its stat.
                    if (statDiff[2] != 0) {
                        if (statDiff[2] < 0) {
                            graphics.drawImage(downArrowImage, 105, (screenHeight - 150) / 2 + 77, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(upArrowImage, 105, (screenHeight - 150) / 2 + 77, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawString("" + Math.abs(statDiff[2]), 102 + 15, (screenHeight - 150) / 2 + 73, Graphics.TOP | Graphics.LEFT);
                    }
                    if (statDiff[3] != 0) {
                        if (statDiff[3] < 0) {
                            graphics.drawImage(downArrowImage, 105, (screenHeight - 150) / 2 + 93, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(upArrowImage, 105, (screenHeight - 150) / 2 + 93, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawString("" + Math.abs(statDiff[3]), 102 + 15, (screenHeight - 150) / 2 + 89, Graphics.TOP | Graphics.LEFT);
                    }
                    if (statDiff[0] != 0) {
                        if (statDiff[0] < 0) {
                            graphics.drawImage(downArrowImage, 105, (screenHeight - 150) / 2 + 109, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(upArrowImage, 105, (screenHeight - 150) / 2 + 109, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawString("" + Math.abs(statDiff[0]), 102 + 15, (screenHeight - 150) / 2 + 105, Graphics.TOP | Graphics.LEFT);
                    }
                    if (statDiff[1] != 0) {
                        if (statDiff[1] < 0) {
                            graphics.drawImage(downArrowImage, 105, (screenHeight - 150) / 2 + 125, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(upArrowImage, 105, (screenHeight - 150) / 2 + 125, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawString("" + Math.abs(statDiff[1]), 102 + 15, (screenHeight - 150) / 2 + 121, Graphics.TOP | Graphics.LEFT);
                    }

                    // The required level turns red when it is above the player's level.
                    if (selectedItem.getLevel() > GameState.getPlayer().getLevel()) {
                        graphics.setColor(0xff0000);
                    }
                    graphics.drawString("" + selectedItem.getLevel(), (screenWidth - 110) / 2 + 15 + getTextWidth(this.font, "等级：") + 5, (screenHeight - 150) / 2 + 57, Graphics.TOP | Graphics.LEFT);

                } else
                    // item action menu
                    if (menuOpen) {
                        Actor selectedItem = (Actor) GameState.inventory.elementAt(GameState.cursor);
                        // Entries are only greyed, not blocked: entry 0 is normal for getCategory()
                        // 0-3 and entry 1 for 4-5, and later entries always use the normal colour.
                        if (selectedItem != null) {
                            // Entries that do not fit the category are greyed. For category 4,
                            // equip is greyed and view is normal.
                            byte selectedState = selectedItem.getCategory();
                            this.drawPanel(graphics, (screenWidth - 74) / 2, (screenHeight - 88) / 2, 74, 88, false);
                            for (int i = 0; i < itemMenuItems.length; i++) {
                                if (actionIndex == i) {
                                    graphics.drawImage(cursorImage, 64, 70 + i * 18, Graphics.TOP | Graphics.LEFT);
                                }
                                // entries that do not apply to the selected item are greyed out
                                if ((i == 0
                                        && selectedState != 0
                                        && selectedState != 1
                                        && selectedState != 2
                                        && selectedState != 3)
                                        || (i == 1
                                        && selectedState != 4
                                        && selectedState != 5
                                )) {
                                    drawOutlinedText(graphics, itemMenuItems[i], 85, 69 + i * 18, 0x6e6e6d, 0x483b1b);
                                } else {
                                    drawOutlinedText(graphics, itemMenuItems[i], 85, 69 + i * 18, 0xfef6dd, 0x483b1b);
                                }
                            }
                        }
                    }
    }

    private void drawShop(Graphics graphics) {
        // the tiled background, frame and empty slots are drawn once into the buffer
        if (!backgroundDrawn) {
            // The shop backdrop is tiled once into bufferImage, with the panel, one tab, a divider
            // at y 120 and the 5x3 empty slots.
            Graphics bufferGraphics = bufferImage.getGraphics();
            int columns = screenWidth / background.getWidth();
            if (screenWidth % background.getWidth() != 0) {
                columns++;
            }
            int rows = screenHeight / background.getHeight();
            if (screenHeight % background.getHeight() != 0) {
                rows++;
            }
            for (int x = 0; x < columns; x++) {
                for (int y = 0; y < rows; y++) {
                    bufferGraphics.drawImage(background, x * background.getWidth(), y * background.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
            this.drawPanel(bufferGraphics, 0, 15, screenWidth, screenHeight - 15, true);
            bufferGraphics.drawImage(attr1Image, 3, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(aiconImages[1], 8, 3, Graphics.TOP | Graphics.LEFT);
            this.drawColoredLine(bufferGraphics, 0x626262, 8, 120, screenWidth - 8, 120);
            this.drawColoredLine(bufferGraphics, 0xffffff, 8, 121, screenWidth - 8, 121);
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 3; y++) {
                    bufferGraphics.drawImage(package1Image, 13 + x * package1Image.getWidth(), 25 + y * package1Image.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
            backgroundDrawn = true;
        }
        graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // actionIndex 2 means selling, otherwise buying
        String title = "买装备";
        // The title says selling for actionIndex 2 and buying otherwise.
        if (actionIndex == 2) {
            title = "卖装备";
        }
        drawOutlinedText(graphics, title, 30, 1, 0xfef6dd, 0x483b1b);
        drawOutlinedText(graphics, "金：" + GameState.gold, 100, 1, 0xfef6dd, 0x483b1b);
        // The highlight frame goes on the cursor slot. Cursor 7 sits at column 2, row 1.
        graphics.drawImage(package2Image, 13 + GameState.cursor % 5 * package1Image.getWidth(), 25 + GameState.cursor / 5 * package1Image.getHeight(), Graphics.TOP | Graphics.LEFT);
        for (int m = 0; m < shopItems.size(); m += 5) {
            int n = m + 5;
            if (n >= shopItems.size()) {
                n = shopItems.size();
            }
            for (int i = m; i < n; i++) {
                Actor shopItem = (Actor) shopItems.elementAt(i);
                shopItem.playAnimation("equip");
                shopItem.renderMoving(graphics, 16 + i % 5 * package1Image.getWidth() + 12, 28 + i / 5 * package1Image.getHeight() + 24, this.animTime);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (GameState.cursor == i) {
                    // Items with id 31039 and 31040 show fixed restore text with getPrice()
                    // whatever actionIndex is; the doubling below applies only to the other items.
                    if (shopItem.getTypeId() == GameState.FOOD_RATION_A) {
                        // Food items show fixed restore text and their plain price.
                        drawOutlinedText(graphics, "使用立即恢复30%的生命", 20, 150, 0xfef6dd, 0x483b1b);
                        drawOutlinedText(graphics, "价格：" + shopItem.getPrice(), 20, 165, 0xfef6dd, 0x483b1b);
                    } else if (shopItem.getTypeId() == GameState.FOOD_RATION_B) {
                        drawOutlinedText(graphics, "使用立即恢复30%的真气", 20, 150, 0xfef6dd, 0x483b1b);
                        drawOutlinedText(graphics, "价格：" + shopItem.getPrice(), 20, 165, 0xfef6dd, 0x483b1b);
                    } else {
                        String prefix = "劣质";
                        if (shopItem.getTier() == 1) {
                            prefix = "普通";
                        } else if (shopItem.getTier() == 2) {
                            prefix = "优秀";
                        }

                        int color = 0;
                        if (shopItem.countActiveStats() == 2) {
                            color = 0x0600ff;
                        } else if (shopItem.countActiveStats() == 3) {
                            color = 0x02c83a;
                        } else if (shopItem.countActiveStats() == 4) {
                            color = 0xba00ce;
                        }
                        // Name with quality prefix in the stats colour. -1 as the shadow colour
                        // means no shadow.
                        this.drawShadowText(graphics, color, prefix + shopItem.getLabel(), 13, 130, -1);
                        drawOutlinedText(graphics, "等级：", 20, 162, 0xfef6dd, 0x483b1b);
                        drawOutlinedText(graphics, "价格：", 20, 178, 0xfef6dd, 0x483b1b);
                        drawOutlinedText(graphics, "生命：", 100, 130, 0xfef6dd, 0x483b1b);
                        drawOutlinedText(graphics, "真气：", 100, 146, 0xfef6dd, 0x483b1b);
                        drawOutlinedText(graphics, "攻击：", 100, 162, 0xfef6dd, 0x483b1b);
                        drawOutlinedText(graphics, "防御：", 100, 178, 0xfef6dd, 0x483b1b);
                        graphics.setColor(0x089518);
                        // buying costs twice the item's price
                        if (actionIndex == 1) {
                            graphics.drawString("" + shopItem.getPrice() * 2, 20 + getTextWidth(this.font, "价格：") + 5, 178, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawString("" + shopItem.getPrice(), 20 + getTextWidth(this.font, "价格：") + 5, 178, Graphics.TOP | Graphics.LEFT);
                        }
                        if (shopItem.getStats()[2] > 0) {
                            graphics.drawString("+" + shopItem.getStats()[2], 100 + getTextWidth(this.font, "生命：") + 5, 130, Graphics.TOP | Graphics.LEFT);
                        }
                        if (shopItem.getStats()[3] > 0) {
                            graphics.drawString("+" + shopItem.getStats()[3], 100 + getTextWidth(this.font, "真气：") + 5, 146, Graphics.TOP | Graphics.LEFT);
                        }
                        if (shopItem.getStats()[0] > 0) {
                            graphics.drawString("+" + shopItem.getStats()[0], 100 + getTextWidth(this.font, "攻击：") + 5, 162, Graphics.TOP | Graphics.LEFT);
                        }
                        if (shopItem.getStats()[1] > 0) {
                            graphics.drawString("+" + shopItem.getStats()[1], 100 + getTextWidth(this.font, "防御：") + 5, 178, Graphics.TOP | Graphics.LEFT);
                        }
                        if (shopItem.getLevel() > GameState.getPlayer().getLevel()) {
                            graphics.setColor(0xff0000);
                        }
                        graphics.drawString("" + shopItem.getLevel(), 20 + getTextWidth(this.font, "等级：") + 5, 162, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // The confirmation prompt takes precedence over messages.
        if (confirmOpen) {
            this.drawPanel(graphics, (screenWidth - 140) / 2, (screenHeight - 54) / 2, 140, 54, false);
            if (actionIndex == 1) {
                drawOutlinedText(graphics, "您确定购买此物品？", getCenteredX(this.font, "您确定购买此物品？"), (screenHeight - 54) / 2 + 8, 0xfef6dd, 0x483b1b);
            } else {
                drawOutlinedText(graphics, "您确定出售此物品？", getCenteredX(this.font, "您确定出售此物品？"), (screenHeight - 54) / 2 + 8, 0xfef6dd, 0x483b1b);
            }
            drawOutlinedText(graphics, "是", (screenWidth - 120) / 2 + 6, (screenHeight + 54) / 2 - 20, 0xfef6dd, 0x483b1b);
            drawOutlinedText(graphics, "否", (screenWidth + 120) / 2 - 6 - getTextWidth(this.font, "否"), (screenHeight + 54) / 2 - 20, 0xfef6dd, 0x483b1b);
        } else if (GameState.messageId != -1) {
            // only the "bag full" and "not enough gold" messages are kept
            if (GameState.messageId != 2 && GameState.messageId != 3) {
                // Any other message is cleared on this frame, while its panel is still drawn once.
                GameState.messageId = -1;
            }
            this.drawPanel(graphics, (screenWidth - 140) / 2, (screenHeight - 54) / 2, 140, 54, false);
            if (GameState.messageId == 2) {
                drawOutlinedText(graphics, "您的背包空间已满", getCenteredX(this.font, "您的背包空间已满"), (screenHeight - 54) / 2 + 8, 0xfef6dd, 0x483b1b);
            } else if (GameState.messageId == 3) {
                drawOutlinedText(graphics, "购买此物品金币不够", getCenteredX(this.font, "购买此物品金币不够"), (screenHeight - 54) / 2 + 8, 0xfef6dd, 0x483b1b);
            }
            drawOutlinedText(graphics, "确定", (screenWidth + 120) / 2 - 6 - getTextWidth(this.font, "确定"), (screenHeight + 54) / 2 - 20, 0xfef6dd, 0x483b1b);
        }
        // Both soft keys are always shown, since fire confirms and the right soft key leaves.
        this.drawSoftKeys(graphics, true, true);
    }
    private static boolean 视频1 = false;
    private int marqueeX;
    private byte blinkPhase;

    private void drawSkillSlots(Graphics g) {
        // The two column headings, then the arrows between slots.
        drawOutlinedText(g, "攻击", 48, 37, 16709341, 4733723);
        drawOutlinedText(g, "辅助", 130, 37, 16709341, 4733723);
        g.drawImage(sarrow1Image, 37, 80, 0);
        g.drawImage(sarrow1Image, 73, 117, 0);
        g.drawImage(sarrow3Image, 38, 102, 0);
        g.drawImage(sarrow2Image, 139, 83, 0);
        g.drawImage(sarrow2Image, 139, 120, 0);

        int posX = 0;
        int posY = 0;

        // Each skill id has a fixed slot on the skill screen
        for (int i = 0; i < GameState.skills.length; i++) {
            // Skills with other ids keep the previous skill's position.
            switch (GameState.skills[i].getId()) {
                case GameState.SKILL_FIRE_SWORD:
                    posX = 51;
                    posY = 58;
                    break;
                case GameState.SKILL_WUDANG:
                    posX = 133;
                    posY = 58;
                    break;
                case GameState.SKILL_TAIYI:
                    posX = 87;
                    posY = 97;
                    break;
                case GameState.SKILL_XUANWU:
                    posX = 15;
                    posY = 97;
                    break;
                case GameState.SKILL_SELFLESS:
                    posX = 133;
                    posY = 97;
                    break;
                case GameState.SKILL_TAIJI:
                    posX = 51;
                    posY = 134;
                    break;
                case GameState.SKILL_TAIQING:
                    posX = 133;
                    posY = 134;
                    break;
            }

            // skillIndex is the index of the highlighted skill and must be a valid index into
            // skills. The description below depends on it too.
            if (i == GameState.skillIndex) {
                // The highlighted skill is drawn with its selected frame.
                GameState.skills[i].draw(g, skillIcons[i], true, posX, posY);
            } else {
                GameState.skills[i].draw(g, skillIcons[i], false, posX, posY);
            }

            // The marker sits in the bottom-right corner of the sframe1Image frame, which is drawn
            // 3 px up and left of the slot.
            if (GameState.skills[i].isSelected()) {
                g.drawImage(selectedMarker,
                        posX - 3 + sframe1Image.getWidth() - selectedMarker.getWidth(),
                    posY - 3 + sframe1Image.getHeight() - selectedMarker.getHeight(), 0);
            }
        }

        g.setColor(0x626262);
        g.drawLine(8, 179, screenWidth - 8, 179);
        g.setColor(0xffffff);
        g.drawLine(8, 180, screenWidth - 8, 180);

        // Name and description of the highlighted skill scroll at the bottom. value is null, so
        // drawLabelValue draws only the label.
        String skillTitle = new StringBuffer().append(
                GameState.getSkillName(GameState.skills[GameState.skillIndex].getId()))
            .append("：")
            .toString();

        drawLabelValue(g, new StringBuffer().append(skillTitle).append(
                GameState.getSkillDescription(GameState.skills[GameState.skillIndex].getId()))
            .toString(), 0x0, null, -1, 20, 184, 133, 16);

        // The prompt is worded by whether the skill is already preset. keyPressed toggles it on
        // confirm.
        if (confirmOpen) {
            drawPanel(g, (screenWidth - 120) / 2, (screenHeight - 54) / 2, 120, 54, false);
            if (GameState.skills[GameState.skillIndex].isSelected()) {
                drawOutlinedText(g, "是否放弃预设？", 
                        getCenteredX(font, "是否放弃预设？"), 
                        (screenHeight - 54) / 2 + 8, 0xfef6dd, 0x483b1b);
            } else {
                drawOutlinedText(g, "是否预设此技能？", 
                        getCenteredX(font, "是否预设此技能？"), 
                        (screenHeight - 54) / 2 + 8, 0xfef6dd, 0x483b1b);
            }
            drawOutlinedText(g, "是", (screenWidth - 120) / 2 + 6, 
                    (screenHeight + 54) / 2 - 20, 0xfef6dd, 0x483b1b);
            drawOutlinedText(g, "否", 
                    (screenWidth + 120) / 2 - 6 - getTextWidth(font, "否"), 
                    (screenHeight + 54) / 2 - 20, 0xfef6dd, 0x483b1b);
        }
    }

    private void drawTaskPanel(Graphics g) {
        // A 106x94 map box at (13, 28). The clip keeps the region rectangles and the marker inside
        // it.
        fillRectColor(g, 0x6b696b, 13, 28, 106, 94);
        g.drawImage(acorner1Image, 13, 28, 0);

        drawDirectImage(g, acorner1Image, 13, 119, FLIP_VERTICAL);
        drawDirectImage(g, acorner1Image, 116, 28, FLIP_HORIZONTAL);
        drawDirectImage(g, acorner1Image, 116, 119, ROTATE_180);

        g.setColor(0x000000);
        g.drawLine(16, 28, 116, 28);
        g.drawLine(13, 32, 13, 120);
        g.drawLine(16, 122, 116, 122);
        g.drawLine(118, 32, 118, 120);

        g.setColor(0xbdbabd);
        g.drawLine(16, 29, 116, 29);
        g.drawLine(14, 32, 14, 120);
        g.drawLine(16, 123, 116, 123);
        g.drawLine(117, 32, 117, 120);

        g.setClip(13, 28, 106, 94);

        drawBorderedRect(g, 0xccffff, 0x118efa, 60, 41, 9, 9);
        drawBorderedRect(g, 0xccffff, 0x118efa, 60, 50, 9, 11);
        drawBorderedRect(g, 0xccffff, 0x118efa, 60, 61, 9, 11);
        drawBorderedRect(g, 0xccffff, 0x118efa, 55, 72, 20, 22);
        drawBorderedRect(g, 0xccffff, 0x118efa, 35, 75, 20, 22);
        drawBorderedRect(g, 0xccffff, 0x118efa, 75, 79, 20, 22);
        drawBorderedRect(g, 0xccffff, 0x118efa, 86, 70, 9, 9);
        drawBorderedRect(g, 0xccffff, 0x118efa, 56, 94, 9, 9);
        drawBorderedRect(g, 0xccffff, 0x118efa, 65, 97, 9, 11);

        // Map marker position of each stage
        int[] markerX = {63, 63, 63, 64, 84, 89, 64, 64, 43, 59, 68};
        // Marker positions are indexed by GameState.stage, so stage must be 0 to 10.
        int[] markerY = {44, 54, 65, 82, 89, 73, 82, 82, 85, 97, 101};

        fillRectColor(g, 0xff0000, markerX[GameState.stage], 
                markerY[GameState.stage], 3, 3);

        g.setClip(0, 0, screenWidth, screenHeight);

        // The place name runs down the right side, one character per 18 px.
        for (int i = 0; i < GameState.placeNames[GameState.stage].length(); i++) {
            drawOutlinedText(g, 
                GameState.placeNames[GameState.stage].substring(i, i + 1), 
                135, 35 + i * 18, 0xfef6dd, 0x483b1b);
        }

        g.setColor(0x626262);
        g.drawLine(8, 132, screenWidth - 8, 132);
        g.setColor(0xffffff);
        g.drawLine(8, 133, screenWidth - 8, 133);
        drawOutlinedText(g, "任务描述", 15, 138, 0xfef6dd, 0x483b1b);

        // Stage 8 shows fixed text; other stages show the open quest's hint.
        if (GameState.stage == 8) {
            drawWrappedText(g, "杀死水妖", 10, 0, 15, 155);
        } else {
            drawWrappedText(g,
                    GameState.getQuestHint(GameState.findOpenQuest()), 10,
                    0, 15, 155);
        }
    }

    // Draws text scrolling leftwards inside the given box, wrapping around once it has left it
    private void drawLabelValue(Graphics g, String label, int labelColor,
            String value, int valueColor,
            int x, int y, int w, int h) {

        // marqueeX keeps its value across frames, so the text moves 4 px per frame from the right
        // edge of the box.
        if (!marqueeStarted) {
            marqueeX = x + w;
            marqueeStarted = true;
        }

        g.setClip(x, y, w, h);

        String text = label;
        if (value != null) {
            text = new StringBuffer().append(label).append(value).toString();
        }

        // Once the whole text has left on the left, it starts again at the right edge. With x 20,
        // a 100 px text restarts after marqueeX passes -80.
        if (marqueeX < x - getTextWidth(font, text)) {
            marqueeX = x + w;
        } else {
            marqueeX -= 4;
        }

        g.setColor(labelColor);
        // y centres a 12 px line in the box, so h 16 gives y + 2.
        g.drawString(label, marqueeX, y + (h - 12) / 2, 0);

        // The value follows the label in its own colour.
        if (value != null) {
            g.setColor(valueColor);
            g.drawString(value, 
                    marqueeX + getTextWidth(font, label), 
                    y + (h - 12) / 2, 0);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawHelp(Graphics g, String title, int pageCount) {
        // Shares the panel backdrop, so leaving for the cover clears nothing here, and
        // backgroundDrawn decides whether it is rebuilt.
        drawPanelBackground();
        g.drawImage(bufferImage, 0, 0, 0);

        drawColoredLine(g, 0x626262, 10, 39, screenWidth - 10, 39);
        drawColoredLine(g, 0xffffff, 10, 40, screenWidth - 10, 40);

        g.setFont(titleFont);
        // The heading is chosen by scene, 2 or 3.
        switch (GameState.getScene()) {
            case 2:
                drawShadowText(g, 0x626262, "帮助", 
                        getCenteredX(titleFont, "帮助"), 16, 0xffffff);
                break;
            case 3:
                drawShadowText(g, 0x626262, "关于", 
                        getCenteredX(titleFont, "关于"), 16, 0xffffff);
                break;
        }

        g.setFont(font);
        // Lines step 18 px down from y 48, each with a leading space.
        for (int i = 0; i < helpLines.length; i++) {
            drawShadowText(g, 0x626262, 
                    new StringBuffer().append(" ").append(helpLines[i]).toString(), 
                    5, 48 + i * 18, 0xffffff);
        }

        // The page counter is drawn only when there is more than one page.
        if (pageCount > 1) {
            String pageText = new StringBuffer().append(page).append("/")
                .append(pageCount).toString();
            drawShadowText(g, 0x626262, pageText, 
                    getCenteredX(font, pageText), screenHeight - 20, 0xffffff);
        }
    }

    // direction 0 turns to the next page, 1 to the previous one
    private void changePage(int pageCount, byte direction) {
        if (direction == 0) {
            page++;
        } else if (direction == 1) {
            page--;
        }

        // Pages wrap. With 4 pages, forward from 4 gives 1 and back from 1 gives 4.
        if (page > pageCount) {
            page = 1;
        } else if (page <= 0) {
            page = pageCount;
        }

        // Only scenes 2 and 3 have text. Pages without a case keep the previous helpLines.
        switch (GameState.getScene()) {
            case 2:
                switch (page) {
                    case 1:
                        helpLines = new String[7];
                        helpLines[0] = "          -- 游戏描述 -- ";
                        helpLines[1] = "";
                        helpLines[2] = "      游戏以《剑侠情缘》网游";
                        helpLines[3] = "的背景为题材，描述了武当弟";
                        helpLines[4] = "子莫秋风为调查山河社稷图碎";
                        helpLines[5] = "片，一路斩妖除魔的传奇事";
                        helpLines[6] = "迹。";
                        break;
                    case 2:
                        helpLines = new String[8];
                        helpLines[0] = "          -- 游戏规则 -- ";
                        helpLines[1] = "";
                        helpLines[2] = "      本游戏为动作角色扮演游";
                        helpLines[3] = "戏，玩家须按照游戏剧情提示";
                        helpLines[4] = "，完成相应的任务，以及获得";
                        helpLines[5] = "相应的物品才能继续推进游戏";
                        helpLines[6] = "的发展，当玩家在游戏中死亡";
                        helpLines[7] = "，则游戏结束。";
                        break;
                    case 3:
                        helpLines = new String[7];
                        helpLines[0] = "          -- 操作说明 -- ";
                        helpLines[1] = "";
                        helpLines[2] = "2 8 4 6键：上下左右";
                        helpLines[3] = "5键：确定/攻击";
                        helpLines[4] = "9键：技能攻击";
                        helpLines[5] = "0键：使用生命瓶";
                        helpLines[6] = "#键：使用真气瓶";
                        break;
                    case 4:
                        helpLines = new String[4];
                        helpLines[0] = "          -- 操作说明 -- ";
                        helpLines[1] = "";
                        helpLines[2] = "右软键：属性菜单";
                        helpLines[3] = "游戏中，左软键暂停";
                        break;
                }
                break;
            case 3:
                switch (page) {
                    case 1:
                        helpLines = new String[6];
                        helpLines[0] = "";
                        helpLines[1] = "示例发行商";
                        helpLines[2] = "";
                        helpLines[3] = "客服电话：000-0000000";
                        helpLines[4] = "客服信箱：support@publisher.example";
                        helpLines[5] = "网址：www.publisher.example";
                        break;
                    case 2:
                        helpLines = new String[5];
                        helpLines[0] = "";
                        helpLines[1] = "版权所有：";
                        helpLines[2] = "示例开发商";
                        helpLines[3] = "www.developer.example";
                        helpLines[4] = "游戏版本：V1.0";
                        break;
                }
                break;
        }
    }

    private void drawSoftKeys(Graphics g, boolean showLeft, boolean showRight) {
        // The left key shows the confirm image and the right key the back image, each 5 px in from
        // its corner.
        if (showLeft) {
            g.drawImage(cursorImage, 5, 
                    screenHeight - 5 - cursorImage.getHeight(), 0);
        }
        if (showRight) {
            g.drawImage(btnBack, 
                    screenWidth - 5 - btnBack.getWidth(), 
                    screenHeight - 5 - btnBack.getHeight(), 0);
        }
    }

    private void drawBlinkArrow(Graphics g) {
        // The arrow switches between 8 px and 3 px above the bottom every 200 ms, timed through
        // isWaiting.
        switch (blinkPhase) {
            case 0:
                g.drawImage(arrowImage,
                    screenWidth - 5 - arrowImage.getWidth(),
                        screenHeight - arrowImage.getHeight() - 8, 0);
                if (!isWaiting(200)) {
                    blinkPhase = 1;
                }
                break;
            case 1:
                g.drawImage(arrowImage,
                    screenWidth - 5 - arrowImage.getWidth(),
                    screenHeight - arrowImage.getHeight() - 3, 0);
                if (!isWaiting(200)) {
                    blinkPhase = 0;
                }
                break;
        }
    }

    // Returns false once, when more than duration ms have passed since the first call
    private boolean isWaiting(int duration) {
        if (waitStart == 0L) {
            waitStart = animTime;
        }
        if (animTime - waitStart > duration) {
            waitStart = 0L;
            return false;
        }
        return true;
    }

    private void applyPlayerAction() {
        // Codes 0 to 3 walk in DIR_0, DIR_2, DIR_4 and DIR_6, and 4 stands. Codes 5 to 9 cast by
        // name.
        switch (playerAction) {
            case 0:
                if (gameData != null) {
                    GameState.walkPlayer(Unit.DIR_0);
                }
                break;
            case 1:
                GameState.walkPlayer(Unit.DIR_2);
                break;
            case 2:
                GameState.walkPlayer(Unit.DIR_4);
                break;
            case 3:
                GameState.walkPlayer(Unit.DIR_6);
                break;
            case 4:
                GameState.standPlayer();
                break;
            // Action 5 also casts "lieyan", because it falls through into case 6.
            case 5:
                GameState.playerAttack();
            /* fall through */
            case 6:
                GameState.castPlayerSkill("lieyan");
                break;
            case 7:
                GameState.castPlayerSkill("xuanwu");
                break;
            case 8:
                GameState.castPlayerSkill("taiyi");
                break;
            case 9:
                GameState.castPlayerSkill("wushang");
                break;
        }

        if (bufferImage == null)
            return;

        // Keep the camera inside the buffer image
        int maxY = bufferImage.getHeight() - screenHeight;
        // The clamp uses the 256x288 buffer, so with a 176x208 screen both cameraX and cameraY
        // stay within 0 to -80.
        if (cameraY > 0) {
            cameraY = 0;
        } else if (cameraY < -maxY) {
            cameraY = -maxY;
        }

        int maxX = bufferImage.getWidth() - screenWidth;
        if (cameraX > 0) {
            cameraX = 0;
        } else if (cameraX < -maxX) {
            cameraX = -maxX;
        }
    }

    private void resetAll() {
        // Prepares a new run. mode 0 makes runGameStage load the stage, loadPhase 0 readies the
        // ending, and the text and curtain helpers start fresh.
        cameraY = 0;
        cameraX = 0;
        视频1 = false;
        sceneVariant = -1;
        mode = 0;
        loadPhase = 0;

        GameState.resetGame();
        ScrollingText.reset();
        PagedText.reset();
        CurtainTransition.reset();
    }

    public static void resetScroll() {
        // Static so other code can send runGameStage back to mode 0, which loads GameState.stage
        // again. Play in mode 3 calls it when checkStageTransition reports a change.
        cameraY = 0;
        cameraX = 0;
        视频1 = false;
        mode = 0;
        // The current sound is rewound only when GameState.musicOn is set.
        if (GameState.musicOn) {
            SoundPlayer.rewindCurrent();
        }
    }

    private void drawWrappedText(Graphics g, String text, int charsPerLine,
            int color, int x, int y) {
        g.setColor(color);
        // Splits text every charsPerLine characters, 18 px per line. Five characters at 2 per line
        // give lines of 2, 2 and 1.
        for (int i = 0; i < text.length(); i += charsPerLine) {
            if (i + charsPerLine <= text.length()) {
                g.drawString(text.substring(i, i + charsPerLine), 
                    x, y + (i / charsPerLine) * 18, 0);
            } else {
                g.drawString(text.substring(i), 
                    x, y + (i / charsPerLine) * 18, 0);
            }
        }
    }

    public final void fillRectColor(Graphics g, int color, int x, int y, 
        int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public final void drawColoredLine(Graphics g, int color, int x1, int y1, 
            int x2, int y2) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    public final void drawBorderedRect(Graphics g, int fillColor, int borderColor,
        int x, int y, int w, int h) {
        // A fill colour of 0 or below skips the fill. The w - 1 and h - 1 sizes keep the outline
        // inside w by h pixels.
        if (fillColor > 0) {
            fillRectColor(g, fillColor, x, y, w - 1, h - 1);
        }
        g.setColor(borderColor);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public final void drawShadowText(Graphics g, int textColor, String text,
        int x, int y, int shadowColor) {
        // The shadow is drawn 1 px down and right only when shadowColor is positive, so -1 draws
        // none.
        if (shadowColor > 0) {
            g.setColor(shadowColor);
            g.drawString(text, x + 1, y + 1, 0);
        }

        g.setColor(textColor);
        g.drawString(text, x, y, 0);
    }

    public final void drawOutlinedText(Graphics g, String text, int x, int y, 
        int textColor, int outlineColor) {
        // Eight copies shifted by 1 px in the outline colour form the border, and the text is
        // drawn over them.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, 0);
        g.drawString(text, x, y - 1, 0);
        g.drawString(text, x + 1, y - 1, 0);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x - 1, y + 1, 0);
        g.drawString(text, x, y + 1, 0);
        g.drawString(text, x + 1, y + 1, 0);

        g.setColor(textColor);
        g.drawString(text, x, y, 0);
    }

    // Draws one frame of a sprite sheet laid out in rows of columns frames
    public final static void drawClippedImage(Graphics g, Image img, int x, int y, 
        int columns, int frameWidth, int frameHeight, int frameIndex) {
        int drawX = x;
        int drawY = y;

        // The image is shifted so the wanted frame lands at (x, y). For example, columns 4 and
        // frameIndex 5 give frameNumber 6, row 2 and column 6 - 4 - 1 = 1, so the image is drawn
        // at x - frameWidth, y - frameHeight.
        if (frameIndex > 0) {
            int frameNumber = frameIndex + 1;
            // This is the ceiling of frameNumber / columns, the 1-based row of the frame.
            int row = (frameNumber % columns == 0) ? (frameNumber / columns) : (frameNumber / columns + 1);
            drawX = x - (frameNumber - (row - 1) * columns - 1) * frameWidth;
            drawY = y - (row - 1) * frameHeight;
        }

        // Clips to one frame, then restores the full-screen clip using the static screen size.
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(img, drawX, drawY, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void drawDirectImage(Graphics g, Image img, int x, int y, int flags) {
        // DirectUtils wraps the Graphics on every call. The flags come from the FLIP and ROTATE
        // constants.
        directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.drawImage(img, x, y, 0, flags);
    }

    public final int getCenteredX(Font f, String text) {
        // Left x that centres the text. A 60 px text gives 88 - 30 = 58.
        return screenWidth / 2 - f.substringWidth(text, 0, text.length()) / 2;
    }

    public final int getTextWidth(Font f, String text) {
        // Width of the whole string in the given font, used to place the next piece of text.
        return f.substringWidth(text, 0, text.length());
    }
}
