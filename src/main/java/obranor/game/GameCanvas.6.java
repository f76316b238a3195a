package obranor.game;

import app.animation.ActorManager;
import obranor.actor.Actor;
import obranor.actor.GameData;
import obranor.actor.Unit;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
	/**
	 * 动画定时器
	 */
	protected long animTime;

	/**
	 * 菜单选择索引
	 */
	private byte itemIndex = 0;
	/**
	 * 过场画刷位置，-1 表示未开始
	 */
	private int lastKey = -1;
	/**
	 * 动画计数器
	 */
	private int inputCooldown = 96;

	/**
	 * 位图缓存，A
	 */
	private int[] cacheRowsA = null;
	/**
	 * 位图缓存，B
	 */
	private int[] cacheRowsB = null;
	/**
	 * 位图缓存，C
	 */
	private int[] cacheRowsC = null;
	/**
	 * 位图缓存，D
	 */
	private int[] cacheRowsD = null;

	/**
	 * 过场状态，2 表示结束
	 */
	private byte difficulty = 2;
	private boolean dataLoaded = false;
	/**
	 * 过场画刷
	 */
	private Image brushImage;
	/**
	 * 背景
	 */
	private Image backgroundTile;

	/**
	 * 界面背景
	 */
	private static boolean backgroundDrawn = false;

	/**
	 * 当前选中标签页
	 */
	private byte currentTab;

	private int counter2;

	private int colorMode = 1;
   
	/**
	 * 屏幕宽度，高度
	 */
	protected static int screenWidth = 176;
	protected static int screenHeight = 208;

	public static int cameraX;

	private boolean confirmOpen;
	private boolean menuOpen;

	/**
     * 封面菜单项
     */
    private String[] coverMenuItems;

	/**
	 * 字体
	 */
	private Font font;
	/**
	 * 封面背景，标题，装饰线
	 */
	private Image bgCoverImage, bgCoverLineImage, bgPcornerImage, bgCorner1Image, bgCorner2Image, jxqyWordImage, bgLineImage, bgWordImage, attr1Image, attr2Image, acorner1Image, acorner2Image;

	/**
	 * 背景缓存，背景纹理
	 */
	private Image bufferImage, background;
	/**
	 * 封面图标，按钮
	 */
	private Image[] iconImages, buttonImages, aiconImages;

    private boolean busy = false;

	/**
	 * 在后台线程中执行的任务
	 */
	class BackgroundTask implements Runnable {
		public static final byte TASK_LOADING = 1;
		public static final byte TASK_PROCESSING = 2;
		public static final byte TASK_WAITING = 3;
		public static final byte TASK_DONE = 4;
		private byte taskType;

		public BackgroundTask(byte taskType) {
			this.taskType = taskType;
		}

		public void run() {
			// Only types 1 and 2 start work. Any other type, including TASK_WAITING and TASK_DONE,
			// returns without doing anything.
			if (taskType == 1) {
				GameCanvas.this.runLoading();
			} else if (taskType == 2) {
				GameCanvas.this.runProcessing();
			}
		}
	}

	/**
	 * 填充背景
	 */
    private void fillBackground(boolean drawText) {
		// backgroundDrawn is static, so it is shared by every GameCanvas. fillBackground,
		// drawTopBar and paintCurrentTab each skip their work once it is set, so only the first of
		// them to run fills bufferImage until the flag is cleared again.
		if (backgroundDrawn) {
			return;
		}
		Graphics g = bufferImage.getGraphics();
		// 横向
		int h = screenWidth / backgroundTile.getWidth();
		if (screenWidth % backgroundTile.getWidth() != 0) {
			h++;
		}
		// 高度
		int c = screenHeight / backgroundTile.getHeight();
		if (screenHeight % backgroundTile.getHeight() != 0) {
			c++;
		}
		// 填充背景图案
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < c; j++) {
				g.drawImage(backgroundTile, i * backgroundTile.getWidth(), j * backgroundTile.getHeight(), 0);
			}
		}
		if (drawText) {
			g.drawImage(jxqyWordImage, (screenWidth - jxqyWordImage.getWidth()) / 2, 8, 0);
			g.drawImage(bgWordImage, 0, (screenHeight - bgWordImage.getHeight()) / 2, 0);
			g.drawImage(bgLineImage, 0, 42, 0);
			drawDirectImage(g, bgLineImage, 0, screenHeight - 42 - bgLineImage.getHeight(), 16384);

		}
		backgroundDrawn = true;
	}

	/**
	 * 绘制顶部栏
	 */
	private void drawTopBar() {
		if (backgroundDrawn) {
			return;
		}
		Graphics g = bufferImage.getGraphics();
		drawPanel(g, 0, 0, screenWidth, screenHeight, true);
		g.drawImage(bgCorner1Image, 0, 0, 0);
		drawDirectImage(g, bgCorner1Image, screenWidth - bgCorner1Image.getWidth(), 0, 8192);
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
		// The clip keeps the tiles inside the panel. It is then reset to the whole screen, not to
		// the caller's clip, so the corners and border lines are not cut off.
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
		g.drawImage(bgPcornerImage, x, y, 0);
		drawDirectImage(g, bgPcornerImage, x + w - bgPcornerImage.getWidth(), y, 8192);
		drawDirectImage(g, bgPcornerImage, x, y + h - bgPcornerImage.getHeight(), 16384);
		drawDirectImage(g, bgPcornerImage, x + w - bgPcornerImage.getWidth(), y + h - bgPcornerImage.getHeight(), 180);
		g.setColor(263172);
		// The frame is drawn as two colours in alternating one-pixel lines at offsets 0, 1 and 2
		// from each edge. Each line spans only the gap between the corner images.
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
		if (drawCorners) {
			g.drawImage(bgCorner2Image, x + bgPcornerImage.getWidth(),
					(y + h) - bgPcornerImage.getHeight() - bgCorner2Image.getHeight(), 0);
		}
	}

	/**
	 * 绘制主界面
	 */
	private void drawMainMenu(Graphics g) {
		g.drawImage(bgCoverImage, 0, bgCoverLineImage.getHeight(), 0);
		ActorManager.renderActor(g, 2, -(screenWidth / 2 - 5),
				-screenHeight / 2 - 1);
		ActorManager.renderActor(g, 3, -(screenWidth / 2 - 5),
				-screenHeight / 2 - 1);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(bgCoverLineImage, 0, 0, 0);
		drawDirectImage(g, bgCoverLineImage, 0, screenHeight - bgCoverLineImage.getHeight(), 16384);
	}

	/**
	 * 绘制侧边框
	 * 
	 * @param g   图形上下文
	 * @param x   坐标
	 * @param y   坐标
	 * @param dst true:染色绘制，false:直接绘制
	 */
	private void drawSideTabs(Graphics g, int x, int y, boolean dst) {
		if (dst) {
			cacheRowsA = tintImage(g, this.iconImages[0], this.cacheRowsA, this.colorMode, x + 4, y, 1);
			cacheRowsB = tintImage(g, this.iconImages[1], this.cacheRowsB, this.colorMode, x + 6, y + 39, 1);
			cacheRowsC = tintImage(g, this.iconImages[2], this.cacheRowsC, this.colorMode, x + 7, y + 78, 1);
			cacheRowsD = tintImage(g, this.iconImages[3], this.cacheRowsD, this.colorMode, x, y + 113, 1);
		} else {
			g.drawImage(iconImages[0], x + 4, y, 0);
			g.drawImage(iconImages[1], x + 6, y + 39, 0);
			g.drawImage(iconImages[2], x + 7, y + 78, 0);
			g.drawImage(iconImages[3], x, y + 113, 0);
		}
	}

	/**
	 * 染色
	 * 
	 * @param g     图形上下文
	 * @param img   图像
	 * @param rows  图像数据
	 * @param val0  染色步进
	 * @param src   图像原点X
	 * @param dst   图像原点Y
	 * @param shift 染色模式
	 * @return 图像数据
	 */
	private int[] tintImage(Graphics g, Image img, int[] rows, int val0, int src, int dst, int shift) {
		// The first call reads the pixels and adds val0 steps of the constant to every entry. The
		// caller must store the returned array and pass it back, because later calls change it in
		// place. Sums wrap silently on int overflow.
		if (rows == null) {
			rows = new int[img.getWidth() * img.getHeight()];
			img.getRGB(rows, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
			for (int i = 0; i < rows.length; i++) {
				rows[i] += val0 * 301989887;
			}
		} else {
			if (val0 > 0) {
				for (int i = 0; i < rows.length; i++) {
					if (shift == 1) {
						// With shift 1 each call adds one more step. For example, val0 3 removes 2
						// steps and adds 3, a net gain of one step. With shift 0 the net change is
						// zero. When val0 is 0 or less the cached pixels are redrawn unchanged.
						rows[i] = rows[i] - (val0 - 1) * 301989887 + val0 * 301989887;
					} else if (shift == 0) {
						rows[i] = rows[i] - val0 * 301989887 + val0 * 301989887;
					}
				}
			}
		}
		g.drawRGB(rows, 0, img.getWidth(), src, dst, img.getWidth(), img.getHeight(), true);
		return rows;
	}

	/**
	 * 绘制菜单
	 * 
	 * @param g      图形上下文
	 * @param sx     坐标
	 * @param items  菜单项
	 * @param scroll 无效参数
	 * @param anim   true:滚动动画，false:标准动画
	 */
	private void drawMenuOptions(Graphics g, int sx, String[] items, boolean scroll, boolean anim) {
		// Once busy is set, the slide is finished and this method draws nothing more.
		if(busy){
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The label offset comes from the first cover item only, so every label uses the same x
		// offset inside its button.
		int mx = ((buttonImages[0].getWidth() - getTextWidth(font, coverMenuItems[0])) / 2);
		int br = 0;
		int nt = 11403214;
		if (anim) {
			// Each call moves the slide 8 pixels. The selected row leads at inputCooldown. A row n
			// places away trails by n half button widths, but it is held at sx until it has moved
			// past sx.
			inputCooldown += 8;
			for (int i = 0; i < items.length; i++) {
				int ix = 0;
				int fg = 11403214;
				if (i == itemIndex) {
					ix = 1;
					fg = 16777009;
				} else {
					ix = 0;
					fg = 11403214;
				}
				if (i == itemIndex) {
					g.drawImage(buttonImages[ix], inputCooldown, 40 + i * 30, 0);
					drawOutlinedText(g, items[i], inputCooldown + mx, 40 + i * 30 + 5, fg, 0);
				}
				for (int n = 1; n < 4; n++) {
					if (i == itemIndex - n || i == itemIndex + n) {
						if (inputCooldown >= sx + buttonImages[0].getWidth() * n / 2) {
							g.drawImage(buttonImages[ix], inputCooldown - buttonImages[0].getWidth() * n / 2,
									40 + i * 30, 0);
							drawOutlinedText(g, items[i],
									inputCooldown - buttonImages[0].getWidth() * n / 2 + mx, 40 + i * 30 + 5, fg, 0);
						} else {
							g.drawImage(buttonImages[ix], sx, 40 + i * 30, 0);
							drawOutlinedText(g, items[i], sx + mx, 40 + i * 30 + 5, fg, 0);
						}
					}
				}
			}
            // The slide ends once the farthest trailing row has cleared the screen. Selections 0
            // and 3 allow three half-widths of lag, the others allow one full width. For example,
            // width 176 with an 80-pixel button ends at 296 or 256.
            if(itemIndex==0||itemIndex==3){
                if(inputCooldown>=(screenWidth + buttonImages[0].getWidth() * 3 / 2)){
                    busy = true;
                    return;
                }
            }else{
                if(inputCooldown>=screenWidth + buttonImages[0].getWidth()){
                    busy = true;
                    return;
                }
            }
		} else {
			inputCooldown += 8;
			// The rows slide in from the left, and row i trails by i half-widths. Each row stops
			// at the centred column cols, and the slide ends when the last row has stopped.
			int cols = (screenWidth - buttonImages[0].getWidth()) / 2;
			for (int i = 0; i < items.length; i++) {
				int ix = 0;
				int fg = 11403214;
				if (i == itemIndex) {
					ix = 1;
					fg = 16777009;
				} else {
					ix = 0;
					// The second row is greyed out when there is no save.
					if (!GameState.hasSave() && i == 1) {
						fg = 5921370;
					} else {
						fg = 11403214;
					}
				}
				if (inputCooldown < cols + buttonImages[0].getWidth() * i / 2) {
					g.drawImage(buttonImages[ix], inputCooldown - buttonImages[0].getWidth() * i / 2, 40 + i * 30, 0);
					drawOutlinedText(g, items[i], inputCooldown - buttonImages[0].getWidth() * i / 2 + mx, 40 + i * 30 + 5,
							fg, 0);
				} else {
					if (i == items.length - 1) {
						busy = true;
					}
					g.drawImage(buttonImages[ix], cols, 40 + i * 30, 0);
					drawOutlinedText(g, items[i], cols + mx, 40 + i * 30 + 5, fg, 0);
				}
			}
		}
	}

	/**
	 * 画刷过场动画
	 */
	private void drawScrollTransition(Graphics g, boolean br) {
		// difficulty holds the transition state. It is below 2 while the transition runs, 1 once
		// the brush has passed the screen width, and 2 when it is done.
		if (difficulty >= 2) {
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (lastKey == -1) {
			lastKey = 0;
		}
		g.drawImage(brushImage, lastKey, 0, 0);
		// The area behind the brush is filled, and a second brush image trails one screen width
		// behind it.
		fillRectColor(g, 0, lastKey - screenWidth, 0, screenWidth, screenHeight);
		drawDirectImage(g, brushImage, lastKey - screenWidth - brushImage.getWidth(), 0, 8192);
		lastKey += 8;
		// The transition ends at two screen widths plus the brush width. For example, 176 × 2 + 32
		// = 384, which takes 48 calls at 8 pixels each.
		if (lastKey >= screenWidth * 2 + brushImage.getWidth()) {
			lastKey = -1;
			difficulty = 2;
		} else if (lastKey >= screenWidth) {
			difficulty = 1;
		}
	}

	private void paintCurrentTab(Graphics g) {
		// The fixed frame is drawn into bufferImage once and then copied to the screen each call.
		// The tab strip and page content are drawn over it every time.
		if (!backgroundDrawn) {
			Graphics bufca = bufferImage.getGraphics();
			int a = screenWidth / background.getWidth();
			if (screenWidth % background.getWidth() != 0)
				a++;
			int b = screenHeight / background.getHeight();
			if (screenHeight % background.getHeight() != 0)
				b++;
			for (int i = 0; i < a; i++)
				for (int j = 0; j < b; j++)
					bufca.drawImage(background, i * background.getWidth(), j * background.getHeight(), 0);
			drawPanel(bufca, 0, 15, screenWidth, screenHeight - 15, true);
			bufca.setFont(font);
			drawOutlinedText(bufca, "" + '*' + "键切换", 110, 1, 16709341, 4733723);
			backgroundDrawn = true;
		}
		g.drawImage(bufferImage, 0, 0, 0);
		for (int i = 0; i < 4; i++) {
			if (i == currentTab) {
				// The selected and unselected tab images both use the unselected tab's width for
				// spacing.
				g.drawImage(attr1Image, 3 + i * attr2Image.getWidth(), 0, 0);
			} else {
				g.drawImage(attr2Image, 3 + i * attr2Image.getWidth(), 0, 0);
			}
			g.drawImage(aiconImages[i], 8 + i * attr2Image.getWidth(), 3, 0);
		}
		switch (currentTab) {
		case 0:
			drawStatusPage(g);
			drawPageArrows(g, false, true);
			break;
		case 1:
			drawItems(g);
			// The full-screen clip is restored before the arrows are drawn. The first argument to
			// drawPageArrows is true only when the inventory is not empty.
			g.setClip(0, 0, screenWidth, screenHeight);
			if (GameState.inventory.size() > 0) {
				drawPageArrows(g, true, true);
				break;
			}
			drawPageArrows(g, false, true);
			break;
		case 2:
			drawSkillSlots(g);
			drawPageArrows(g, true, true);
			break;
		case 3:
			drawTaskPanel(g);
			drawPageArrows(g, false, true);
			break;
		}
	}

	private void drawStatusPage(Graphics g) {
		if (confirmOpen) {
			System.out.println(11111);
		} else if (menuOpen) {
			System.out.println(22222);
		}
		fillRectColor(g, 7039339, 8, 23, 63, 76);
		g.drawImage(acorner1Image, 8, 23, 0);
		drawDirectImage(g, acorner1Image, 8, 95, 16384);
		drawDirectImage(g, acorner1Image, 69, 23, 8192);
		drawDirectImage(g, acorner1Image, 69, 95, 180);
		fillRectColor(g, 2171937, 8, 100, 63, 19);
		g.drawImage(acorner2Image, 8, 100, 0);
		drawDirectImage(g, acorner2Image, 8, 116, 16384);
		drawDirectImage(g, acorner2Image, 69, 100, 8192);
		drawDirectImage(g, acorner2Image, 69, 116, 180);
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
		Unit ab = GameData.getBuilding(21001).copy();
		ab.setDirection((byte) 6);
		ab.draw(g, 38, 56, animTime);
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
		int m = 80 + getTextWidth(font, "生命：");
		g.drawString(
				"" + GameState.getPlayer().getHp()
						+ "/" + GameState.getPlayer().getMaxHp(),
				m, 26, 0);
		g.drawString("" + GameState.getPlayer().getMp() + "/"
				+ GameState.getPlayer().getMaxMp(), m, 42, 0);
		g.drawString("" + GameState.getPlayer().getAttack(), m, 58, 0);
		g.drawString("" + GameState.getPlayer().getDefense(), m, 74, 0);
		g.drawString("" + GameState.gold, m, 90, 0);
		g.drawString("" + GameState.tickCount + "/" + GameState.levelThreshold, m, 106, 0);
		for (int i = 0; i < GameState.placedObjects.size(); i++) {
			Actor obj = (Actor) GameState.placedObjects.elementAt(i);
			int w = 0;
			int ht = 0;
			// getState2 values 0 to 3 choose the slot position. Any other value leaves the
			// position at 0,0.
			switch (obj.getState2()) {
			case 0:
				w = 22 + getTextWidth(font, "头盔：");
				ht = 154;
				break;
			case 1:
				w = 94 + getTextWidth(font, "武器：");
				ht = 154;
				break;
			case 2:
				w = 22 + getTextWidth(font, "铠甲：");
				ht = 175;
				break;
			case 3:
				w = 94 + getTextWidth(font, "佩戴：");
				ht = 175;
				break;
			default:
				break;
			}
			if (GameState.pendingAction == i) {
				// Blink cycle: the highlighted item is shifted 5 pixels right for the first 200
				// ms. Between 200 and 400 ms the timer is cleared, so the next frame starts a new
				// cycle.
				if (GameState.modeTimer == 0) {
					GameState.modeTimer = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - GameState.modeTimer <= 200) {
					w += 5;
				} else if (System.currentTimeMillis() - GameState.modeTimer <= 400) {
					GameState.modeTimer = 0;
				}
				String gm = "劣质的";
				// Tiers 1 and 2 get their own prefix; every other tier uses the default one.
				if (obj.getTier() == 1) {
					gm = "普通的";
				} else if (obj.getTier() == 2) {
					gm = "优秀的";
				}
				int nm = 0;
				// The name colour depends on how many stats are active. Counts other than 2, 3 or
				// 4 use colour 0.
				if (obj.countActiveStats() == 2) {
					nm = 393471;
				} else if (obj.countActiveStats() == 3) {
					nm = 182330;
				} else if (obj.countActiveStats() == 4) {
					nm = 12189902;
				}
				StringBuffer desc = new StringBuffer("：");
				int[] stats = obj.getStats();
				// Only stats above zero are listed. The required level is always added last.
				if (stats[0] > 0)
					desc.append("攻击力 +").append(stats[0]).append("，");
				if (stats[1] > 0)
					desc.append("防御力 +").append(stats[1]).append("，");
				if (stats[2] > 0)
					desc.append("生命上限 +").append(stats[2]).append("，");
				if (stats[3] > 0)
					desc.append("真气上限 +").append(stats[3]).append("，");
				desc.append("要求等级 ").append(obj.getLevel()).append("。");
				drawLabelValue(g, gm + obj.getLabel(), nm, desc.toString(), 0, 20, 184, 133, 16);
			}
			obj.playAnimation("equip");
			obj.renderMoving(g, w, ht, animTime);
			// The clip is restored after each item so that the next item and later drawing use the
			// full screen.
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}
}
