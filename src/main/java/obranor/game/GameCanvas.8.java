package obranor.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.audio.SoundPlayer;
import app.text.display.PagedText;
import app.text.display.ScrollingText;
import app.transition.CurtainTransition;

public class GameCanvas extends FullCanvas {
    public static byte animSpeed = 4;
    private byte selectedIndex = 0;
    private static boolean 视频1 = false;
    private String[] helpLines = null;
    private int page = 0;
    private static byte mode = 0;
    public static int cameraY;
    public static int cameraX;
    private boolean confirmOpen;
    private byte currentTab;
    private int shakeTicks;
    private boolean dirty;
    private long blinkStart;
    private int counter2;
    protected static int screenWidth = 176;
    protected static int screenHeight = 208;
    protected long animTime;
    private byte sceneVariant;
    public static GameState gameData = null;
    private DirectGraphics directGraphics;
    private Font titleFont;
    private Font font;
    private Image bufferImage;
    private Image cursorImage;
    private Image btnBack;
    private Image background;
    private Image arrowImage;
    private Image acorner1Image;
    public static Image cursorImage2 = null;
    private Image[] itemIcons;
    private Image selectedMarker;
    private Image ringImage;
    private Image pointImage;
    private Image sarrow3Image;
    private Image downArrowImage;
    private byte loadPhase;
    private int idleCounter;
    private byte blinkPhase;

    private void drawSkillSlots(Graphics g) {
        drawOutlinedText(g, "攻击", 48, 37, 16709341, 4733723);
        drawOutlinedText(g, "辅助", 130, 37, 16709341, 4733723);
        g.drawImage(ringImage, 37, 80, 0);
        g.drawImage(ringImage, 73, 117, 0);
        g.drawImage(sarrow3Image, 38, 102, 0);
        g.drawImage(pointImage, 139, 83, 0);
        g.drawImage(pointImage, 139, 120, 0);

        int posX = 0;
        int posY = 0;

        // Each skill id has a fixed slot on the skill screen
        for (int i = 0; i < GameState.skills.length; i++) {
            switch (GameState.skills[i].getLevel()) {
                case 32001:
                    posX = 51;
                    posY = 58;
                    break;
                case 32002:
                    posX = 133;
                    posY = 58;
                    break;
                case 32003:
                    posX = 87;
                    posY = 97;
                    break;
                case 32004:
                    posX = 15;
                    posY = 97;
                    break;
                case 32005:
                    posX = 133;
                    posY = 97;
                    break;
                case 32006:
                    posX = 51;
                    posY = 134;
                    break;
                case 32007:
                    posX = 133;
                    posY = 134;
                    break;
            }

            // turnPhase is the index of the highlighted skill and must be a valid index into
            // skills. The description below depends on it too.
            if (i == GameState.turnPhase) {
                GameState.skills[i].draw(g, itemIcons[i], true, posX, posY);
            } else {
                GameState.skills[i].draw(g, itemIcons[i], false, posX, posY);
            }

            // The marker sits 3 px inside the bottom-right corner of a cursorImage2-sized slot.
            if (GameState.skills[i].isSelected()) {
                g.drawImage(selectedMarker,
                        posX - 3 + cursorImage2.getWidth(),
                    posY - 3 + cursorImage2.getHeight() - selectedMarker.getHeight(), 0);
            }
        }

        g.setColor(0x626262);
        g.drawLine(8, 179, screenWidth - 8, 179);
        g.setColor(0xffffff);
        g.drawLine(8, 180, screenWidth - 8, 180);

        String id = new StringBuffer().append(
                GameState.getSkillName(GameState.skills[GameState.turnPhase].getLevel()))
            .append("：")
            .toString();

        drawLabelValue(g, new StringBuffer().append(id).append(
                GameState.getSkillDescription(GameState.skills[GameState.turnPhase].getLevel()))
            .toString(), 0x0, null, -1, 20, 184, 133, 16);

        if (confirmOpen) {
            // The 120x54 dialog is centred: on 176x208 it starts at (28, 77). "是" is 6 px from its
            // left edge and "否" is right-aligned 6 px from its right edge.
            drawPanel(g, (screenWidth - 120) / 2, (screenHeight - 54) / 2, 120, 54, false);
            if (GameState.skills[GameState.turnPhase].isSelected()) {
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
        fillRectColor(g, 0x6b696b, 13, 28, 106, 94);
        g.drawImage(acorner1Image, 13, 28, 0);

        // FLIP_VERTICAL, FLIP_HORIZONTAL and ROTATE_180 mirror the one corner image into the other
        // three corners.
        drawDirectImage(g, acorner1Image, 13, 119, 16384);
        drawDirectImage(g, acorner1Image, 116, 28, 8192);
        drawDirectImage(g, acorner1Image, 116, 119, 180);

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

        // Clipping to the panel keeps the map rectangles and the marker inside it. The full-screen
        // clip is restored afterwards.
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
        int[] markerY = {44, 54, 65, 82, 89, 73, 82, 82, 85, 97, 101};

        fillRectColor(g, 0xff0000, markerX[GameState.stage], 
                markerY[GameState.stage], 3, 3);

        g.setClip(0, 0, screenWidth, screenHeight);

        // The place name is drawn vertically, one character per 18 px row.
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

        // Stage 8 shows fixed text instead of a hint looked up by flag slot.
        if (GameState.stage == 8) {
            drawWrappedText(g, "杀死水妖", 10, 0, 15, 155);
        } else {
            drawWrappedText(g,
                    GameState.getQuestHint(GameState.findFreeFlagSlot()), 10,
                    0, 15, 155);
        }
    }

    // Draws text scrolling leftwards inside the given box, wrapping around once it has left it
    private void drawLabelValue(Graphics g, String label, int labelColor,
            String value, int valueColor,
            int x, int y, int w, int h) {

        if (!dirty) {
            shakeTicks = x + w;
            dirty = true;
        }

        g.setClip(x, y, w, h);

        String text = label;
        if (value != null) {
            text = new StringBuffer().append(label).append(value).toString();
        }

        // When the whole text has left the box on the left, it restarts at the right edge.
        // Otherwise it moves 4 px left per call. With x 20 and w 133 it starts at 153.
        if (shakeTicks < x - getTextWidth(font, text)) {
            shakeTicks = x + w;
        } else {
            shakeTicks -= 4;
        }

        g.setColor(labelColor);
        // This centres 12 px high text in the box: with h 16 the text sits at y + 2.
        g.drawString(label, shakeTicks, y + (h - 12) / 2, 0);

        // The value follows the label directly, offset by the label's pixel width.
        if (value != null) {
            g.setColor(valueColor);
            g.drawString(value, 
                    shakeTicks + getTextWidth(font, label), 
                    y + (h - 12) / 2, 0);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * helpLines must already be filled by changePage, or this throws. Lines are spaced 18 px from
     * y 48.
     */
    private void drawHelp(Graphics g, String title, int pageCount) {
        drawTopBar();
        g.drawImage(bufferImage, 0, 0, 0);

        drawColoredLine(g, 0x626262, 10, 39, screenWidth - 10, 39);
        drawColoredLine(g, 0xffffff, 10, 40, screenWidth - 10, 40);

        g.setFont(titleFont);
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
        for (int i = 0; i < helpLines.length; i++) {
            drawShadowText(g, 0x626262, 
                    new StringBuffer().append(" ").append(helpLines[i]).toString(), 
                    5, 48 + i * 18, 0xffffff);
        }

        // The page counter appears only when there is more than one page.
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

        // Pages wrap within 1..pageCount. pageCount has to match the cases below: 4 for scene 2, 2
        // for scene 3. A page with no case keeps the previous helpLines.
        if (page > pageCount) {
            page = 1;
        } else if (page <= 0) {
            page = pageCount;
        }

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

    private void drawPageArrows(Graphics g, boolean showLeft, boolean showRight) {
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
        // The arrow alternates between 8 and 3 px above the bottom about every 200 ms, so it
        // appears to bob.
        switch (blinkPhase) {
            case 0:
                g.drawImage(arrowImage,
                    screenWidth - 5 - arrowImage.getWidth(),
                        screenHeight - arrowImage.getHeight() - 8, 0);
                if (!checkTimeout(200)) {
                    blinkPhase = 1;
                }
                break;
            case 1:
                g.drawImage(arrowImage,
                    screenWidth - 5 - arrowImage.getWidth(),
                    screenHeight - arrowImage.getHeight() - 3, 0);
                if (!checkTimeout(200)) {
                    blinkPhase = 0;
                }
                break;
        }
    }

    // Returns false once, when more than duration ms have passed since the first call
    private boolean checkTimeout(int duration) {
        if (blinkStart == 0L) {
            blinkStart = animTime;
        }
        if (animTime - blinkStart > duration) {
            blinkStart = 0L;
            return false;
        }
        return true;
    }

    private void applyMenuAction() {
        switch (animSpeed) {
            case 0:
                if (gameData != null) {
                    GameState.canMove((byte) 0);
                }
                break;
            case 1:
                GameState.canMove((byte) 2);
                break;
            case 2:
                GameState.canMove((byte) 4);
                break;
            case 3:
                GameState.canMove((byte) 6);
                break;
            case 4:
                GameState.refreshView();
                break;
            // Action 5 also shows the "lieyan" message, because it falls through into case 6.
            case 5:
                GameState.showAlertMessage();
            /* fall through */
            case 6:
                GameState.showMessage("lieyan");
                break;
            case 7:
                GameState.showMessage("xuanwu");
                break;
            case 8:
                GameState.showMessage("taiyi");
                break;
            case 9:
                GameState.showMessage("wushang");
                break;
        }

        // Without a buffer image the camera is left as it is.
        if (bufferImage == null)
            return;

        // Keep the camera inside the buffer image
        int maxY = bufferImage.getHeight() - screenHeight;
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

    /**
     * Unlike resetScroll, this also resets sceneVariant to -1, loadPhase, the game state and the
     * text and transition helpers.
     */
    private void resetAll() {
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
        cameraY = 0;
        cameraX = 0;
        视频1 = false;
        mode = 0;
        // The current sound is rewound only when GameState.needsRedraw is set.
        if (GameState.needsRedraw) {
            SoundPlayer.rewindCurrent();
        }
    }

    /**
     * This splits by character count, not pixel width, so the last line may be shorter.
     * charsPerLine must be positive, because 0 throws at the division.
     */
    private void drawWrappedText(Graphics g, String text, int charsPerLine,
            int color, int x, int y) {
        g.setColor(color);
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

    /**
     * The fill is skipped when fillColor is 0 (black) or less. Using w - 1 and h - 1 makes the box
     * cover exactly w by h pixels.
     */
    public final void drawBorderedRect(Graphics g, int fillColor, int borderColor,
        int x, int y, int w, int h) {
        if (fillColor > 0) {
            fillRectColor(g, fillColor, x, y, w - 1, h - 1);
        }
        g.setColor(borderColor);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A shadowColor of 0 or less draws no shadow. Otherwise the shadow is offset by 1 px down and
     * right.
     */
    public final void drawShadowText(Graphics g, int textColor, String text,
        int x, int y, int shadowColor) {
        if (shadowColor > 0) {
            g.setColor(shadowColor);
            g.drawString(text, x + 1, y + 1, 0);
        }

        g.setColor(textColor);
        g.drawString(text, x, y, 0);
    }

    /**
     * The text is drawn at the eight neighbouring pixels in outlineColor, then once on top in
     * textColor. That makes nine drawString calls per label.
     */
    public final void drawOutlinedText(Graphics g, String text, int x, int y, 
        int textColor, int outlineColor) {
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

    // Draws one frame of a sprite sheet laid out in rows of frameWidth frames
    public final static void drawClippedImage(Graphics g, Image img, int x, int y, 
        int frameWidth, int frameHeight, int frameHeightAlt, int frameIndex) {
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;

        int drawX = x;
        int drawY = y;

        // The image is shifted so the wanted frame lands at (x, y). For example, frameWidth 4 and
        // frameIndex 5 give tiles 6, rows 2 and column 6 - 4 - 1 = 1, so the image is drawn at x -
        // frameHeight, y - frameHeightAlt.
        if (frameIndex > 0) {
            int tiles = frameIndex + 1;
            // This is the ceiling of tiles / frameWidth, the 1-based row of the frame.
            int rows = (tiles % frameWidth == 0) ? (tiles / frameWidth) : (tiles / frameWidth + 1);
            drawX = x - (tiles - (rows - 1) * frameWidth - 1) * frameHeight;
            drawY = y - (rows - 1) * frameHeightAlt;
        }

        // The clip uses frameHeight as the width and frameHeightAlt as the height of one frame.
        g.setClip(x, y, frameHeight, frameHeightAlt);
        g.drawImage(img, drawX, drawY, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The DirectGraphics is fetched from g on every call. flags take DirectGraphics manipulation
     * values.
     */
    public final void drawDirectImage(Graphics g, Image img, int x, int y, int flags) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.drawImage(img, x, y, 0, flags);
    }

    /**
     * This centres on the whole screen, not on any panel. A 60 px text gives 88 - 30 = 58.
     */
    public final int getCenteredX(Font f, String text) {
        return screenWidth / 2 - f.substringWidth(text, 0, text.length()) / 2;
    }

    public final int getTextWidth(Font f, String text) {
        return f.substringWidth(text, 0, text.length());
    }

    class TaskRunner implements Runnable {
        public final static byte ACTION_LOAD_LEVEL = 1;
        public final static byte ACTION_LOAD_RESOURCES = 2;
        public final static byte ACTION_EXTRA = 3;
        public final static byte ACTION_SPARE = 4;
        private byte action;

        public TaskRunner(byte action) {
            this.action = action;
        }

        /**
         * Only actions 1 and 2 do work here. Any other value returns at once.
         */
        public void run() {
            if (action == ACTION_LOAD_LEVEL) {
                loadLevelData();
            } else if (action == ACTION_LOAD_RESOURCES) {
                loadGameResources();
            }
        }
    }

    private static class RefreshTask extends TimerTask {
        private final GameCanvas outer;

        private RefreshTask(GameCanvas outer) {
            this.outer = outer;
        }

        /**
         * This runs on the Timer thread and only asks the canvas to repaint.
         */
        public void run() {
            outer.requestRepaint();
        }
    }
}
