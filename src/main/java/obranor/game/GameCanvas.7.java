package obranor.game;

import obranor.actor.Actor;
import com.nokia.mid.ui.FullCanvas;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the inventory and shop screens at a fixed pixel layout for a
 * 176x208 screen.
 */
public class GameCanvas extends FullCanvas {

    /**
     * Equals the MIDP key code of the number key 1, which is the character code of '1'.
     */
    public static final byte KEY_1 = 49;

    public static final int FLAG_HIGH_8192 = 8192;

    private long lastUpdateTime = 0L;

    private int ct = 0;

    private boolean dataLoaded = false;

    /**
     * Static, so it is shared by every GameCanvas; once true, drawShop reuses bufferImage without
     * repainting it.
     */
    private static boolean backgroundDrawn = false;

    private final byte canvasType;

    private boolean confirmOpen;

    private boolean menuOpen;

    private boolean detailOpen;

    private byte actionIndex;

    private int confirmType;

    /**
     * Most coordinates below are fixed pixels that assume this 176x208 size; only centring and
     * line ends follow these fields.
     */
    protected static int screenWidth = 176;
    protected static int screenHeight = 208;

    protected long animTime;

    private String[] itemMenuItems;

    private Font font;

    private Image bufferImage;
    private Image cursorImage;
    private Image background;
    private Image bgCorner1Image;
    private Image bgCorner2Image;
    private Image attr1Image;
    private Image[] aiconImages;
    private Image slotImage;
    private Image hudImage;
    /**
     * Static images are shared by all instances, unlike the per-canvas images above.
     */
    public static Image sframe2Image = null;
    private Image upArrowImage;
    private Image downArrowImage;
    public static Image backgroundImage = null;

    private Vector shopItems;


    /**
     * run() only does work for ACTION_LOAD_LEVEL and ACTION_LOAD_RESOURCES; any other action
     * returns at once.
     */
    class TaskRunner implements Runnable {

        private byte action;
        public static final byte ACTION_LOAD_LEVEL = 1;
        public static final byte ACTION_LOAD_RESOURCES = 2;
        public static final byte ACTION_EXTRA = 3;
        public static final byte ACTION_SPARE = 4;

        public TaskRunner(byte action) {
            this.action = action;
        }

        public void run() {
            if (action == ACTION_LOAD_LEVEL) {
                loadLevelData();
                return;
            }

            if (action == ACTION_LOAD_RESOURCES) {
                loadGameResources();
            }
        }
    }

    /**
     * Static nested, so it holds only the explicit owner reference; each timer tick asks that
     * canvas to repaint.
     */
    private static class RefreshTask extends TimerTask {

        private final GameCanvas owner;

        private RefreshTask(GameCanvas owner) {
            this.owner = owner;
        }

        public void run() {
            owner.requestRepaint();
        }

    }

    /**
     * Draws the fragment row, the 5x3 bag grid, the stats of the selected bag item and at most one
     * overlay. The overlays are checked in order: the level-too-low message, then the discard
     * prompt, then details, then the action menu.
     */
    private void drawItems(Graphics graphics) {
        graphics.setColor(0x626262);
        graphics.drawLine(8, 72, screenWidth - 8, 72);
        graphics.drawLine(8, 179, screenWidth - 8, 179);
        graphics.setColor(0xffffff);
        graphics.drawLine(8, 73, screenWidth - 8, 73);
        graphics.drawLine(8, 180, screenWidth - 8, 180);
        drawOutlinedText(graphics, "山河社稷图碎片", 13, 26, 0xfef6dd, 0x483b1b);
        for (int x = 0; x < 5; x++) {
            graphics.drawImage(slotImage, 13 + x * slotImage.getWidth(), 40, Graphics.TOP | Graphics.LEFT);
        }
        drawOutlinedText(graphics, "背包", 13, 74, 0xfef6dd, 0x483b1b);
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 3; y++) {
                // pendingAction is a row-major slot index: column x=2, row y=1 is slot 7, which
                // gets the highlight frame.
                if (y * 5 + x == GameState.pendingAction) {
                    graphics.drawImage(hudImage, 13 + x * slotImage.getWidth(), 88 + y * slotImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(slotImage, 13 + x * slotImage.getWidth(), 88 + y * slotImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }

        }

        // This row does not wrap; entry i is always drawn at column i.
        for (int i = 0; i < GameState.acquiredItems.size(); i++) {
            Actor item = (Actor) GameState.acquiredItems.elementAt(i);
            item.playAnimation("equip");
            item.renderMoving(graphics, 16 + i * slotImage.getWidth() + 12, 67, this.animTime);
        }

        // Walks the bag five at a time, with n clamped to the size. Twelve items give 0-4, 5-9 and
        // 10-11; an empty bag draws nothing.
        for (int m = 0; m < GameState.inventory.size(); m += 5) {
            int n = m + 5;
            if (n >= GameState.inventory.size()) {
                n = GameState.inventory.size();
            }
            for (int i = m; i < n; i++) {
                Actor inventoryItem = (Actor) GameState.inventory.elementAt(i);
                inventoryItem.playAnimation("equip");
                // The slot comes from the index: item 7 goes to column 7%5=2, row 7/5=1.
                inventoryItem.renderMoving(graphics, 16 + i % 5 * slotImage.getWidth() + 12, 91 + i / 5 * slotImage.getHeight() + 24, this.animTime);
                // Puts back a full-screen clip so text drawn after the item is not cut off.
                graphics.setClip(0, 0, screenWidth, screenHeight);

                if (GameState.pendingAction == i) {
                    // Items with score 31042 show the fixed quest-item text in red instead of a
                    // quality prefix and stats.
                    if (inventoryItem.getScore() == 31042) {
                        this.drawLabelValue(graphics, inventoryItem.getLabel(), 0xff0000, "：" + "任务物品", 0, 20, 184, 133, 16);
                    } else {
                        // quality prefix
                        String prefix = "劣质的";
                        // Tier 1 and 2 have their own prefix; every other tier keeps the
                        // lowest-quality one.
                        if (inventoryItem.getTier() == 1) {
                            prefix = "普通的";
                        } else if (inventoryItem.getTier() == 2) {
                            prefix = "优秀的";
                        }

                        // The name colour follows the number of active stats: 2 blue, 3 green, 4
                        // purple, any other count black.
                        int color = 0;
                        if (inventoryItem.countActiveStats() == 2) {
                            color = 0x0600ff;
                        } else if (inventoryItem.countActiveStats() == 3) {
                            color = 0x02c83a;
                        } else if (inventoryItem.countActiveStats() == 4) {
                            color = 0xba00ce;
                        }

                        String statInfo;
                        StringBuffer sb = new StringBuffer("：");
                        int[] stats = inventoryItem.getStats();
                        // Only non-zero stats are listed, each followed by a full-width comma; the
                        // level requirement is always added. Stats {5,0,20,0} at level 3 give
                        // "：攻击力 +5，生命上限 +20，要求等级 3。".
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
                        statInfo = sb.toString();

                        this.drawLabelValue(graphics, prefix + inventoryItem.getLabel(), color, statInfo, 0, 20, 184, 133, 16);
                    }

                }
            }
        }


        // level too low message
        if (GameState.nextMode == 7) {
            // With 176x208 this 100x54 panel sits at (38,77); the OK text is right-aligned 6 px
            // inside the right edge at x=138.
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
                    // Vector.elementAt throws if pendingAction is not a valid bag index, so this
                    // overlay needs a selected item.
                    Actor selectedItem = (Actor) GameState.inventory.elementAt(GameState.pendingAction);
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
                    graphics.drawImage(slotImage, (screenWidth - slotImage.getWidth()) / 2, (screenHeight - 150) / 2 + 25, Graphics.TOP | Graphics.LEFT);
                    selectedItem.renderMoving(graphics, screenWidth / 2, (screenHeight - 150) / 2 + 25 + 27, this.animTime);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawOutlinedText(graphics, "等级：", (screenWidth - 120) / 2 + 8, (screenHeight - 150) / 2 + 57, 0xfef6dd, 0x605b2c);
                    drawOutlinedText(graphics, "生命：", (screenWidth - 120) / 2 + 8, (screenHeight - 150) / 2 + 73, 0xfef6dd, 0x605b2c);
                    drawOutlinedText(graphics, "真气：", (screenWidth - 120) / 2 + 8, (screenHeight - 150) / 2 + 89, 0xfef6dd, 0x605b2c);
                    drawOutlinedText(graphics, "攻击：", (screenWidth - 120) / 2 + 8, (screenHeight - 150) / 2 + 105, 0xfef6dd, 0x605b2c);
                    drawOutlinedText(graphics, "防御：", (screenWidth - 120) / 2 + 8, (screenHeight - 150) / 2 + 121, 0xfef6dd, 0x605b2c);

                    graphics.setColor(0x089518);
                    // Stat indices are 0 attack, 1 defence, 2 life, 3 qi, but the rows run life,
                    // qi, attack, defence. Only positive values are printed.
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


                    // With nothing returned for the item's getState2() value, the item is compared
                    // against all zeros, so the differences equal its own stats.
                    Actor intemp = GameState.getAlreadyAcquired(selectedItem.getState2());
                    int[] st = new int[]{0, 0, 0, 0};

                    if (intemp != null) {
                        // difference to the item already equipped in that slot
                        st[0] = selectedItem.getStats()[0] - intemp.getStats()[0];
                        st[1] = selectedItem.getStats()[1] - intemp.getStats()[1];
                        st[2] = selectedItem.getStats()[2] - intemp.getStats()[2];
                        st[3] = selectedItem.getStats()[3] - intemp.getStats()[3];
                    } else {
                        st[0] = selectedItem.getStats()[0];
                        st[1] = selectedItem.getStats()[1];
                        st[2] = selectedItem.getStats()[2];
                        st[3] = selectedItem.getStats()[3];
                    }
                    // A zero difference draws nothing. Otherwise the arrow shows the sign and the
                    // number shows the size. Arrows sit 4 px below their text row at x=105, and
                    // numbers at x=117.
                    if (st[2] != 0) {
                        if (st[2] < 0) {
                            graphics.drawImage(downArrowImage, 105, (screenHeight - 150) / 2 + 77, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(upArrowImage, 105, (screenHeight - 150) / 2 + 77, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawString("" + Math.abs(st[2]), 102 + 15, (screenHeight - 150) / 2 + 73, Graphics.TOP | Graphics.LEFT);
                    }
                    if (st[3] != 0) {
                        if (st[3] < 0) {
                            graphics.drawImage(downArrowImage, 105, (screenHeight - 150) / 2 + 93, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(upArrowImage, 105, (screenHeight - 150) / 2 + 93, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawString("" + Math.abs(st[3]), 102 + 15, (screenHeight - 150) / 2 + 89, Graphics.TOP | Graphics.LEFT);
                    }
                    if (st[0] != 0) {
                        if (st[0] < 0) {
                            graphics.drawImage(downArrowImage, 105, (screenHeight - 150) / 2 + 109, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(upArrowImage, 105, (screenHeight - 150) / 2 + 109, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawString("" + Math.abs(st[0]), 102 + 15, (screenHeight - 150) / 2 + 105, Graphics.TOP | Graphics.LEFT);
                    }
                    if (st[1] != 0) {
                        if (st[1] < 0) {
                            graphics.drawImage(downArrowImage, 105, (screenHeight - 150) / 2 + 125, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(upArrowImage, 105, (screenHeight - 150) / 2 + 125, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawString("" + Math.abs(st[1]), 102 + 15, (screenHeight - 150) / 2 + 121, Graphics.TOP | Graphics.LEFT);
                    }

                    // The level stays in the green set above unless it exceeds the player's level,
                    // when it turns red.
                    if (selectedItem.getLevel() > GameState.getPlayer().getLevel()) {
                        graphics.setColor(0xff0000);
                    }
                    graphics.drawString("" + selectedItem.getLevel(), (screenWidth - 110) / 2 + 15 + getTextWidth(this.font, "等级：") + 5, (screenHeight - 150) / 2 + 57, Graphics.TOP | Graphics.LEFT);

                } else
                    // item action menu
                    if (menuOpen) {
                        Actor selectedItem = (Actor) GameState.inventory.elementAt(GameState.pendingAction);
                        // Entries are only greyed, not blocked: entry 0 is normal for getState2()
                        // 0-3 and entry 1 for 4-5, and later entries always use the normal colour.
                        if (selectedItem != null) {
                            byte selectedState = selectedItem.getState2();
                            this.drawPanel(graphics, (screenWidth - 74) / 2, (screenHeight - 88) / 2, 74, 88, false);
                            for (int i = 0; i < itemMenuItems.length; i++) {
                                if (actionIndex == i) {
                                    // The cursor sits at x=64 and the entries at x=85, 18 px
                                    // apart.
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

    /**
     * Draws the buy or sell screen over a cached background, then the price and stats of the
     * selected item and any prompt or message panel.
     */
    private void drawShop(Graphics graphics) {
        // the tiled background, frame and empty slots are drawn once into the buffer
        if (!backgroundDrawn) {
            Graphics bufferGraphics = bufferImage.getGraphics();
            // Rounds up so partly covered tiles are drawn too: a 32 px tile on a 176 px screen
            // needs 6 columns.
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
            // The panel starts at y=15, leaving the top strip for the title and gold line drawn
            // each frame.
            this.drawPanel(bufferGraphics, 0, 15, screenWidth, screenHeight - 15, true);
            bufferGraphics.drawImage(attr1Image, 3, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(aiconImages[1], 8, 3, Graphics.TOP | Graphics.LEFT);
            this.drawColoredLine(bufferGraphics, 0x626262, 8, 120, screenWidth - 8, 120);
            this.drawColoredLine(bufferGraphics, 0xffffff, 8, 121, screenWidth - 8, 121);
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 3; y++) {
                    bufferGraphics.drawImage(slotImage, 13 + x * slotImage.getWidth(), 25 + y * slotImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
            // Everything after this point is redrawn every frame on top of the cached buffer.
            backgroundDrawn = true;
        }
        graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // actionIndex 2 means selling, otherwise buying
        String title = "买装备";
        if (actionIndex == 2) {
            title = "卖装备";
        }
        drawOutlinedText(graphics, title, 30, 1, 0xfef6dd, 0x483b1b);
        drawOutlinedText(graphics, "金：" + GameState.gold, 100, 1, 0xfef6dd, 0x483b1b);
        // The highlight is drawn before the items so the item icon stays on top of it. Slot 7 is
        // column 2, row 1 of the grid starting at y=25.
        graphics.drawImage(hudImage, 13 + GameState.pendingAction % 5 * slotImage.getWidth(), 25 + GameState.pendingAction / 5 * slotImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        for (int m = 0; m < shopItems.size(); m += 5) {
            int n = m + 5;
            if (n >= shopItems.size()) {
                n = shopItems.size();
            }
            for (int i = m; i < n; i++) {
                Actor shopItem = (Actor) shopItems.elementAt(i);
                shopItem.playAnimation("equip");
                shopItem.renderMoving(graphics, 16 + i % 5 * slotImage.getWidth() + 12, 28 + i / 5 * slotImage.getHeight() + 24, this.animTime);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (GameState.pendingAction == i) {
                    // Items with score 31039 and 31040 show fixed restore text with getPrice()
                    // whatever actionIndex is; the doubling below applies only to the other items.
                    if (shopItem.getScore() == 31039) {
                        drawOutlinedText(graphics, "使用立即恢复30%的生命", 20, 150, 0xfef6dd, 0x483b1b);
                        drawOutlinedText(graphics, "价格：" + shopItem.getPrice(), 20, 165, 0xfef6dd, 0x483b1b);
                    } else if (shopItem.getScore() == 31040) {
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
                        // The name goes in the left column at y=130, and life, qi, attack and
                        // defence in the column at x=100.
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
        // The prompt text depends on actionIndex: 1 asks to confirm buying, any other value
        // selling.
        if (confirmOpen) {
            this.drawPanel(graphics, (screenWidth - 140) / 2, (screenHeight - 54) / 2, 140, 54, false);
            if (actionIndex == 1) {
                drawOutlinedText(graphics, "您确定购买此物品？", getCenteredX(this.font, "您确定购买此物品？"), (screenHeight - 54) / 2 + 8, 0xfef6dd, 0x483b1b);
            } else {
                drawOutlinedText(graphics, "您确定出售此物品？", getCenteredX(this.font, "您确定出售此物品？"), (screenHeight - 54) / 2 + 8, 0xfef6dd, 0x483b1b);
            }
            drawOutlinedText(graphics, "是", (screenWidth - 120) / 2 + 6, (screenHeight + 54) / 2 - 20, 0xfef6dd, 0x483b1b);
            drawOutlinedText(graphics, "否", (screenWidth + 120) / 2 - 6 - getTextWidth(this.font, "否"), (screenHeight + 54) / 2 - 20, 0xfef6dd, 0x483b1b);
        } else if (GameState.nextMode != -1) {
            // only the "bag full" and "not enough gold" messages are kept
            if (GameState.nextMode != 2 && GameState.nextMode != 3) {
                // Any other value is cleared in this frame, so its panel appears once, with only
                // the OK text.
                GameState.nextMode = -1;
            }
            this.drawPanel(graphics, (screenWidth - 140) / 2, (screenHeight - 54) / 2, 140, 54, false);
            if (GameState.nextMode == 2) {
                drawOutlinedText(graphics, "您的背包空间已满", getCenteredX(this.font, "您的背包空间已满"), (screenHeight - 54) / 2 + 8, 0xfef6dd, 0x483b1b);
            } else if (GameState.nextMode == 3) {
                drawOutlinedText(graphics, "购买此物品金币不够", getCenteredX(this.font, "购买此物品金币不够"), (screenHeight - 54) / 2 + 8, 0xfef6dd, 0x483b1b);
            }
            drawOutlinedText(graphics, "确定", (screenWidth + 120) / 2 - 6 - getTextWidth(this.font, "确定"), (screenHeight + 54) / 2 - 20, 0xfef6dd, 0x483b1b);
        }
        // The soft keys are drawn last so no panel covers them.
        this.drawSoftKeys(graphics, true, true);
    }

}
