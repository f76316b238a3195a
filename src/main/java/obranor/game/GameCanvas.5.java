package obranor.game;

import obranor.actor.Point;
import obranor.actor.GameData;
import obranor.actor.Unit;
import app.text.display.PagedText;
import app.transition.CurtainTransition;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布：绘制场景、菜单、HUD、对话和消息，并让摄像机保持在地图范围内。
 */
public class GameCanvas extends FullCanvas {
    /** 动画速度 */
    public static byte animSpeed = 4;
    /** 脏标记2 */
    private boolean dirty2 = false;
    /** 初始菜单项索引 */
    private byte itemIndex = 0;
    /** 难度级别 */
    private byte difficulty = 2;
    /** 帧计数器 */
    private int frameCounter = 0;
    /** 背景是否已绘制 */
    private static boolean backgroundDrawn = false;
    /** 当前场景模式 */
    private static byte mode = 0;
    /** 摄像机Y */
    public static int cameraY;
    /** 摄像机X */
    public static int cameraX;

    /** 菜单光标索引 */
    private byte actionIndex;

    /** 计数器2 */
    private int counter2;
    /** 屏幕宽度 */
    protected static int screenWidth = 176;
    /** 屏幕高度 */
    protected static int screenHeight = 208;

    /** 动画时间 */
    protected long animTime;

    /** 变体参数 */
    private byte sceneVariant;

    /** 角色数据 */
    public static GameState gameData = null;

    /** 字体 */
    private Font font;
    /** 世界缓冲图像 */
    private Image bufferImage;
    /** 游标图像 */
    private Image cursorImage;
    /** 背景图像 */
    private Image background;
    /** 背景角1图像 */
    private Image bgCorner1Image;
    /** 游标图像2 */
    public static Image cursorImage2 = null;
    /** 技能图标 */
    private Image[] itemIcons;
    /** 数字图像 */
    private Image digitsImage;
    /** 主角蓝图 */
    private Image slotZqImage;
    /** 主角血图 */
    private Image healthBar;
    /** 第三条状态条图 */
    private Image manaBar;
    /** 右上角图像 */
    private Image topRightIcon;
    /** 左上角图像 */
    private Image topLeftIcon;
    /** 底部血图 */
    private Image botHpImage;
    /** 背包图 */
    private Image bagIcon;

    /** 背景图像2 */
    public static Image backgroundImage = null;

    /** 主菜单项文本 */
    private String[] menuItems;

    /** 地图渲染起始行 */
    private int dialogIndex;
    /** 地图渲染结束行 */
    private int roomW;
    /** 地图渲染起始列 */
    private int idleCounter;
    /** 地图渲染结束列 */
    private int roomH;

    /**
     * 任务转场加载线程
     */
    class TaskRunner implements Runnable {
        public static final byte ACTION_LOAD_LEVEL = 1;
        public static final byte ACTION_LOAD_RESOURCES = 2;
        public static final byte ACTION_RESERVED_3 = 3;
        public static final byte ACTION_RESERVED_4 = 4;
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
        public void run() {
            // Only actions 1 and 2 do work. Any other action returns at once.
            if (action == ACTION_LOAD_LEVEL) {
                loadLevelData();
            } else if (action == ACTION_LOAD_RESOURCES) {
                loadGameResources();
            }
        }
    }

    /**
     * 任务界面绘制
     */
    private void paintScene(Graphics g) {
        switch (GameState.chapter) {//任务章节场景
            case 0:
                // The type check keeps actor 21007 from being added again on every frame this
                // chapter is painted.
                if (gameData.findActorByType(21007) == null) {
                    Unit actor = GameData.getBuilding(21007).copy();
                    actor.setDirection((byte) 2);
                    actor.setPosition(new Point(12, 11));
                    gameData.placeActorOnMap(GameData.getGrid(), actor, actor.getPosition());
                    gameData.addActor(actor);
                }
                if (difficulty == 2) {
                    paintDialog(g);
                }
                break;

            case 1: {
                if (difficulty == 2) {
                    // Until freshStart is set, the player walks automatically each frame instead
                    // of dialogue being drawn. Variant 0 walks direction 2 at speed 1, and variant
                    // 3 walks direction 6 at speed 3.
                    if (!GameState.freshStart) {
                        if (sceneVariant == 0) {
                            animSpeed = 1;
                            GameState.getPlayer().setDirection((byte) 2);
                        } else if (sceneVariant == 3) {
                            animSpeed = 3;
                            GameState.getPlayer().setDirection((byte) 6);
                        }
                        GameState.getPlayer().think();
                        // The walk ends two rows before the map's last row, which unpauses the
                        // game and marks the scene as started.
                        if (GameState.getPlayer().getPosition().x >= GameData.getGrid().getHeight() - 2) {
                            GameState.paused = false;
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
                    // questFlags[3] splits the scene into two phases: close the curtain with a
                    // one-time actor reset, then shrink the bands open.
                    if (GameState.questFlags[3] == 0) {
                        CurtainTransition.drawCurtain(g, 0, 8, screenWidth, screenHeight);
                        if (CurtainTransition.state == CurtainTransition.STATE_FULL) {
                            if (!checkTimeout(3000)) {
                                // Setting the flag first makes this block run only once, even
                                // though the curtain is painted every frame.
                                GameState.questFlags[3] = 1;
                                CurtainTransition.setRemaining(screenHeight);
                                Unit actor = gameData.findActorByType(21007);
                                gameData.removeActor(actor, true);
                                // Actor 21007 is removed and re-placed at its spawn so its map
                                // tiles match its new position.
                                actor.setPosition(actor.getSpawn());
                                gameData.placeActorOnMap(GameData.getGrid(), actor, actor.getPosition());
                                gameData.addActor(actor);

                                Unit otherActor = gameData.findActorByType(21005);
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
                        // Once the bands finish, mode 3 is entered and freshStart makes the next
                        // frames draw dialogue.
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
    private void updateState2() {
        switch (GameState.stage) {
            case 0: {
                // A player at row 12 or less in state 0 triggers the first matching dialogue. The
                // flags are tested in order, so an earlier unset flag takes priority.
                if (GameState.getPlayer().getPosition().x <= 12 && GameState.getPlayer().getState() == 0) {
                    GameState.getPlayer().stand();

                    animSpeed = 4;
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
                        // This branch leaves sceneVariant as it was.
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
                // The trigger fires at row 56 or beyond while questFlags[2] is 0. This method does
                // not change that flag.
                if (GameState.questFlags[2] == 0 && GameState.getPlayer().getPosition().x >= 56) {
                    GameState.chapter = 2;

                    mode = 2;
                    sceneVariant = 0;
                    animSpeed = 4;
                    GameState.getPlayer().stand();
                }
                break;
            }
            case 3: {
                // Any selected target opens the menu box in mode 5.
                if (GameState.selectedType != 0) {
                    animSpeed = 4;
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
        switch (GameState.selectedType) {
            case 21005:
            case 21007:
            case 21008: {
                // The panel is centered. For example, (176 - 74) / 2 = 51 and (208 - 44) / 2 = 82.
                // The cursor and text coordinates are fixed for a 176x208 screen.
                drawPanel(g, (screenWidth - 74) / 2, (screenHeight - 44) / 2, 74, 44, false);
                if (actionIndex == 0) {
                    // actionIndex 0 selects menuItems[0], and any other value selects
                    // menuItems[3].
                    g.drawImage(cursorImage, 64, 88, 0);
                } else {
                    g.drawImage(cursorImage, 64, 106, 0);
                }
                drawOutlinedText(g, menuItems[0],
                        85, 87, 0xfef6dd, 0x483b1b);
                drawOutlinedText(g, menuItems[3],
                        85, 105, 0xfef6dd, 0x483b1b);
                break;
            }
            case 21006: {
                drawPanel(g, (screenWidth - 74) / 2, (screenHeight - 88) / 2, 74, 88, false);
                // The rows are 18 px apart, with the text 1 px above the cursor.
                for (i = 0; i < menuItems.length; i++) {
                    if (actionIndex == i) {
                        g.drawImage(cursorImage, 64, 70 + i * 18, 0);
                    }
                    drawOutlinedText(g, menuItems[i],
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
        int tX = GameState.getPlayer().getPosition().y * Point.getTileWidth() + GameState.getPlayer().getOffsetX();
        // Position.x is the row and position.y is the column, so x is scaled by tile height and y
        // by tile width.
        int tY = GameState.getPlayer().getPosition().x * Point.getTileHeight() + GameState.getPlayer().getOffsetY();
        // The camera offset is the negated top-left corner of a screen centered on the player. For
        // example, a player pixel X of 300 on a 176-wide screen gives cameraX = -(300 - 88) =
        // -212.
        cameraX = -(tX - screenWidth / 2);
        cameraY = -(tY - screenHeight / 2);
        // A positive offset would show space left of or above the map, so the camera is clamped to
        // 0 first.
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        //当前地图对应像素长度减去屏幕大小得出剩余可以移动的像素距离
        int tW = -(GameData.getGrid().getWidth() * Point.getTileWidth() - screenWidth);
        int tH = -(GameData.getGrid().getHeight() * Point.getTileHeight() - screenHeight);
        // tW is the negated scrollable width. For example, 40 tiles * 16 px = 640, and 640 - 176
        // gives tW = -464. If the map is narrower than the screen, tW is positive and this clamp
        // runs last, so it wins over the 0 clamp.
        if (cameraX < tW) {
            cameraX = tW;
        }
        if (cameraY < tH) {
            cameraY = tH;
        }
        //调整渲染边界值
        computeViewBounds();
    }

    /**
     * 调整渲染边界值
     */
    private void computeViewBounds() {
        // These fields keep their names but hold the visible row range [dialogIndex, roomW) and
        // column range [idleCounter, roomH), with a two-tile margin on each side. For example,
        // cameraY = -100 with 16 px tiles gives rows 100/16 - 2 = 4 to 4 + 13 + 2 = 19.
        dialogIndex = Math.abs(cameraY) / Point.getTileHeight() - 2;
        roomW = dialogIndex + screenHeight / Point.getTileHeight() + 2;
        idleCounter = Math.abs(cameraX) / Point.getTileWidth() - 2;
        roomH = idleCounter + screenWidth / Point.getTileWidth() + 2;

        // The margins can reach past the map, so the range is clamped to 0 and to the grid size.
        if (dialogIndex < 0) {
            dialogIndex = 0;
        }
        if (roomW > GameData.getGrid().getHeight()) {
            roomW = GameData.getGrid().getHeight();
        }
        if (idleCounter < 0) {
            idleCounter = 0;
        }
        if (roomH > GameData.getGrid().getWidth()) {
            roomH = GameData.getGrid().getWidth();
        }
    }


    /**
     * 绘制背景
     */
    private void paintBackground(Graphics g, byte layer, boolean fullMap) {
        g.setClip(0, 0, screenWidth, screenHeight);
        //背景绘制未完成
        if (!backgroundDrawn) {
            // The flag is static and is only ever set to true here, so the grid is rendered into
            // bufferImage once and then reused every frame.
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
            // wc and hc are ceiling divisions, so the tiled buffer covers the whole map. For
            // example, 640 px of map with a 176 px buffer gives 3 remainder 112, so 4 copies.
            for (int h = 0; h < hc; h++) {
                g.drawImage(bufferImage,
                        cameraX + bufferImage.getWidth() * w,
                        cameraY + bufferImage.getHeight() * h, 0);
            }
        }
        //绘制瓦片
        if (fullMap) {//整张地图
            // fullMap draws every cell. Otherwise only the range from computeViewBounds is drawn,
            // so that range must be current before this call.
            GameData.drawCells(g,
                    cameraX, cameraY,
                    0, GameData.getGrid().getHeight(),
                    0, GameData.getGrid().getWidth(),
                    animTime);
        } else {//可视范围
            GameData.drawCells(g,
                    cameraX, cameraY,
                    dialogIndex, roomW,
                    idleCounter, roomH,
                    animTime);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        //--------------角色信息UI----------------------
        switch (layer) {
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
        g.drawImage(topLeftIcon, 0, 0, 0);
        g.drawImage(topRightIcon, screenWidth - topRightIcon.getWidth(), 0, 0);
        //主角血
        g.setClip(30, 0,
                (GameState.getPlayer().getHp() * (healthBar.getWidth()) / GameState.getPlayer().getMaxHp()),
                healthBar.getHeight());
        // The clip width is hp * barWidth / maxHp, so only that share of the bar shows.
        // Multiplying first keeps precision, for example 37 * 60 / 100 = 22 px. A maxHp of 0
        // throws ArithmeticException.
        g.drawImage(healthBar, 30, 0, 0);
        // The clip is reset after each bar so the next bar is not cut by the previous one.
        g.setClip(0, 0, screenWidth, screenHeight);
        //主角蓝
        g.setClip(30, healthBar.getHeight(),
                (GameState.getPlayer().getMp() * slotZqImage.getWidth() / GameState.getPlayer().getMaxMp()),
                slotZqImage.getHeight());
        // The MP bar sits directly below the HP bar, with its width scaled by mp / maxMp.
        g.drawImage(slotZqImage, 30, healthBar.getHeight(), 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        //第三条状态条
        g.setClip(30, slotZqImage.getHeight() + healthBar.getHeight(),
                (GameState.tickCount * (manaBar.getWidth()) / GameState.levelThreshold),
                manaBar.getHeight());
        // Same scaling with tickCount / levelThreshold. A levelThreshold of 0 throws
        // ArithmeticException.
        g.drawImage(manaBar, 30, slotZqImage.getHeight() + healthBar.getHeight(), 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        //绘制等级数字
        int level = GameState.getPlayer().getLevel() / 10;
        // The level is drawn as two digits. For example, 27 becomes 2 and 7.
        int soul = GameState.getPlayer().getLevel() % 10;
        // The tens digit is skipped when it is 0, so single-digit levels show one digit.
        if (level > 0) {
            drawClippedImage(g, digitsImage, 21, 29, 10, 7, 10, level);
        }
        drawClippedImage(g, digitsImage, 28, 29, 10, 7, 10, soul);
        //绘制技能标识
        for (int i = 0; i < GameState.skills.length; i++) {
            if (GameState.skills[i].isActive()) {
                // Style 0 icons sit at the left edge. Others sit right of cursorImage2, which is
                // static, starts null, and must be set before this runs.
                if (GameState.skills[i].getStyle() == 0) {
                    GameState.skills[i].drawIcon(g, itemIcons[i], false,
                            3, screenHeight - itemIcons[i].getHeight() - 3);
                } else {
                    GameState.skills[i].drawIcon(g, itemIcons[i], false,
                            (cursorImage2.getWidth() + 5), screenHeight - itemIcons[i].getHeight() - 3);
                }
            }
        }
        g.drawImage(bagIcon, screenWidth - bagIcon.getWidth(), screenHeight - bagIcon.getHeight(), 0);

        // The B stock count is split into tens and units in the same way as the level, with the
        // tens digit skipped when it is 0.
        int bHp = GameState.foodStockB / 10;
        int bSp = GameState.foodStockB % 10;
        if (bHp > 0) {
            drawClippedImage(g, digitsImage, screenWidth - botHpImage.getWidth() - 16, screenHeight - 10, 10, 7, 10, bHp);
        }
        drawClippedImage(g, digitsImage, screenWidth - botHpImage.getWidth() - 8, screenHeight - 10, 10, 7, 10, bSp);

        g.drawImage(botHpImage, screenWidth - bagIcon.getWidth() - 20 - botHpImage.getWidth(),
                screenHeight - botHpImage.getHeight(), 0);

        // The A stock digits sit left of the bag icon, mirroring the B digits.
        int aHp = GameState.foodStockA / 10;
        int aSp = GameState.foodStockA % 10;
        if (aHp > 0) {
            drawClippedImage(g, digitsImage, screenWidth - botHpImage.getWidth() - 36 - bagIcon.getWidth(), screenHeight - 10, 10, 7, 10, aHp);
        }
        drawClippedImage(g, digitsImage, screenWidth - botHpImage.getWidth() - 28 - bagIcon.getWidth(), screenHeight - 10, 10, 7, 10, aSp);

        //地图名称
        if (GameState.nextMode == 8) {//显示地图名称
            // The place name is drawn vertically down the right edge, so the panel grows 18 px per
            // character.
            drawPanel(g, screenWidth - 20, 20, 20, (GameState.placeNames[GameState.stage]).length() * 18 + 3, false);
            drawWrappedText(g, GameState.placeNames[GameState.stage], 1, 0, screenWidth - 16, 24);
            // The timer only starts when difficulty is 2. Otherwise modeTimer stays 0, the 3 s
            // check below passes at once, and the name clears on the first frame.
            if (GameState.modeTimer == 0 && difficulty == 2) {
                GameState.modeTimer = System.currentTimeMillis();
            }
            //停留3秒
            if (System.currentTimeMillis() - GameState.modeTimer >= 1000 * 3) {
                GameState.modeTimer = 0;
                GameState.nextMode = -1;
            }
        }
    }

    /**
     * 绘制对话框
     */
    private void paintDialog(Graphics g) {
        // A null line means this scene's dialogue is exhausted, so the scene switches to mode 3
        // and nothing is drawn.
        String text = GameState.getDialogue(GameState.chapter, sceneVariant);
        if (text == null) {
            mode = 3;
            return;
        }
        drawPanel(g, 0, this.screenHeight - 60, this.screenWidth, 60, false);
        drawPanel(g, 0, this.screenHeight - 80, 66, 20, false);
        g.setColor(0x000000);
        PagedText.drawPaged(g, text, 10,
                this.screenHeight - 60 + 4, 18 - 6, 3, 50, false);
        //名字
        switch (GameState.chapter) {
            case 0:
                // Java's % keeps the sign of the dividend, so -3 % 2 is -1 and odd negative
                // variants take the else branch, while -2 % 2 is 0.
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
                // In chapters 3, 4, 5, 7, 8, 9 and 12, negative variants pick a fixed speaker and
                // non-negative variants alternate by parity.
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
        // Modes -1, 3, 7 and 8 are not messages. Mode 8 is the place-name banner drawn by
        // paintHud.
        if (GameState.nextMode != -1 && GameState.nextMode != 3
                && GameState.nextMode != 7 && GameState.nextMode != 8) {
            String t = null;
            switch (GameState.nextMode) {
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
                    // On stage 8 the quest hint is always replaced by the fixed kill text.
                    t = GameState.getQuestHint(GameState.findFreeFlagSlot());
                    if (GameState.stage == 8) {
                        t = "杀死水妖";
                    }
                    break;
                case 5://拾得物品
                    t = "拾得：";
                    // Mode 5 requires selectedObject to be non-null. The quality prefix is only
                    // added for categories 0 to 3, and only for rarity 0, 1 or 2.
                    if (GameState.selectedObject.getCategory() == 0 || GameState.selectedObject.getCategory() == 2
                            || GameState.selectedObject.getCategory() == 1 || GameState.selectedObject.getCategory() == 3) {
                        if (GameState.selectedObject.getRarity() == 0) {
                            t += "劣质";
                        } else if (GameState.selectedObject.getRarity() == 1) {
                            t += "普通";
                        } else if (GameState.selectedObject.getRarity() == 2) {
                            t += "优秀";
                        }
                    }
                    t += GameState.selectedObject.getName();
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
                drawPanel(g, 0, this.screenHeight - 30, this.screenWidth, 30, false);
                drawOutlinedText(g, t, getCenteredX(font, t),
                        screenHeight - 22, 0xfef6dd, 0x483b1b);
            }
            //消息显示时长控制
            if (GameState.modeTimer == 0) {
                // The first frame of a message records its start time, and later frames compare
                // against it.
                GameState.modeTimer = System.currentTimeMillis();
            }
            //停留1秒
            if (t == null || System.currentTimeMillis() - GameState.modeTimer >= 1000) {
                // An unknown mode leaves t null and is cleared at once. Otherwise the message
                // clears after 1 s.
                GameState.modeTimer = 0;
                GameState.nextMode = -1;
                if (GameState.selectedObject != null) {
                    // Picking up item 31012 opens chapter 10's dialogue from its first line once
                    // the message ends.
                    if (GameState.selectedObject.getItemId() == 31012) {
                        GameState.chapter = 10;
                        mode = 2;
                        sceneVariant = 0;
                    }
                }
                // The selection is dropped whenever a message ends, whatever the mode was.
                GameState.selectedObject = null;
            }
        }
    }

}
