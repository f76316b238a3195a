package obranor.game;

import app.animation.ActorManager;
import app.audio.SoundPlayer;
import app.text.display.ScrollingText;
import app.transition.CurtainTransition;
import obranor.actor.GameData;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

   public static final byte STATE_FAIL = 9;
   public static byte animSpeed = 4;
   public static final int FLAG_HIGH_8192 = 8192;
   private byte selectedIndex;
   private int[] cacheRowsA;
   private int[] cacheRowsB;
   private int[] cacheRowsC;
   private int[] cacheRowsD;
   /**
    * A frame counter for subState 1 of the main screen. -1 means the count has finished.
    */
   private int colorMode = 1;
   private boolean dirty2;
   private int counter;
   private byte subState;
   private byte itemIndex;
   private int inputCooldown = 96;
   private boolean busy;
   private byte difficulty = 2;
   private long blinkStartMs;
   /**
    * Besides its name, this is the frameCounter value at which the loading bar is full and loading
    * counts as done.
    */
   private int lineHeight = 39;
   private int frameCounter;
   private boolean paused;
   private boolean dataLoaded;
   private boolean inputLocked;
   private static boolean backgroundDrawn = false;
   private int page;
   private static byte mode;
   public static int cameraY;
   public static int cameraX;
   private long blinkStart;
   private int loadDotCounter;
   protected boolean active;
   protected static int screenWidth = 176;
   protected static int screenHeight = 208;
   protected long animTime;
   private byte sceneVariant;
   public static GameState gameData;
   private String[] coverMenuItems;
   private String[] optionItems;
   private String[] menuNames;
   private Font titleFont;
   private Font font;
   private Image bufferImage;
   private Image logoImage;
   private Image logoCaptionImage;
   private Image splashBackImage;
   private Image splashCenterImage;
   private Image studioLogoImage;
   private Image anyKeyImage;
   private Image copyrightImage;
   private Image titleImage;
   private Image[] buttonImages;
   private Image background;
   private Image bgLineImage;
   private Image bgLoadImage;
   private Image hudImage;
   public static Image sharedImage;
   private byte loadPhase;
   private int dialogIndex;
   private int roomW;
   private int idleCounter;
   private int roomH;

   // Runs a loading job on a background thread.
   class TaskRunner implements Runnable {
      public static final byte ACTION_LOAD_LEVEL = 1;
      public static final byte ACTION_LOAD_RESOURCES = 2;
      public static final byte ACTION_SPARE = 3;
      public static final byte ACTION_EXTRA = 4;
      private byte action;

      public TaskRunner(byte action) {
         this.action = action;
      }

      /**
       * Only ACTION_LOAD_LEVEL and ACTION_LOAD_RESOURCES do work. Any other action makes run
       * return without doing anything.
       */
      public void run() {
         if (this.action == ACTION_LOAD_LEVEL) {
            GameCanvas.this.loadLevelData();
         } else if (this.action == ACTION_LOAD_RESOURCES) {
            GameCanvas.this.loadGameResources();
         }
      }
   }

   public void renderScreen(Graphics graphics) {
      graphics.setFont(font);
      // While active is set, the menu overlay replaces whatever scene is current.
      if (active) {
         // In every scene, content is drawn only while difficulty is above 0. A value of 2 also
         // allows actions that happen once, such as starting a loader.
         if (difficulty > 0) {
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
            if (GameState.needsRedraw) {
               SoundPlayer.play(0, -1);
            }
            if (difficulty > 0) {
               renderMusicPrompt(graphics);
            }
            drawScrollTransition(graphics, false);
            break;
         case 1:
            if (GameState.needsRedraw) {
               SoundPlayer.play(0, -1);
            }
            renderMainScreen(graphics);
            break;
         case 2:
            if (GameState.needsRedraw) {
               SoundPlayer.play(0, -1);
            }
            if (difficulty > 0) {
               drawHelp(graphics, "=== 帮助 ===", 4);
               drawPageArrows(graphics, true, true);
            }
            drawScrollTransition(graphics, true);
            break;
         case 3:
            if (GameState.needsRedraw) {
               SoundPlayer.play(0, -1);
            }
            if (difficulty > 0) {
               drawHelp(graphics, "=== 关于 ===", 2);
               drawPageArrows(graphics, true, true);
            }
            drawScrollTransition(graphics, true);
            break;
         case 4:
            if (GameState.needsRedraw) {
               SoundPlayer.rewindCurrent();
            }
            if (difficulty > 0) {
               renderQuitPrompt(graphics);
            }
            drawScrollTransition(graphics, true);
            break;
         case 5:
            if (GameState.needsRedraw) {
               SoundPlayer.play(0, -1);
            }
            if (difficulty > 0) {
               renderLoadingBar(graphics);
               if (difficulty == 2) {
                  // The loader thread is started only while difficulty is 2, and the scene changes
                  // to 6 in the same frame, so it starts once per visit. It is skipped when
                  // inputLocked is already set.
                  if (!inputLocked) {
                     (new Thread(new TaskRunner(TaskRunner.ACTION_LOAD_RESOURCES))).start();
                  }
                  GameState.setScene((byte)6);
               }
            }
            drawScrollTransition(graphics, true);
            break;
         case 6:
            if (GameState.needsRedraw) {
               SoundPlayer.play(0, -1);
            }
            renderLoadingBar(graphics);
            // difficulty is reset before the scene changes. When paused is set, scene 7 shows the
            // intro text. Otherwise the save is loaded and play starts in scene 8.
            if (inputLocked) {
               difficulty = 0;
               if (paused) {
                  GameState.setScene((byte)7);
               } else {
                  GameState.loadGame();
                  GameState.setScene((byte)8);
               }
            }
            break;
         case 7:
            if (GameState.needsRedraw) {
               SoundPlayer.play(0, -1);
            }
            renderTransition(graphics);
            break;
         case 8:
            if (GameState.needsRedraw) {
               // Stages without a case here leave the current track playing.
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
            if (difficulty > 0) {
               runGameStage(graphics);
            }
            drawScrollTransition(graphics, true);
            break;
         case 9:
            if (GameState.needsRedraw) {
               SoundPlayer.rewindCurrent();
            }            
            centerCamera();
            paintBackground(graphics, (byte)0, false);
            graphics.setFont(titleFont);
            drawPanel(graphics, (screenWidth - 90) / 2, (screenHeight - 50) / 2, 90, 50, false);
            drawOutlinedText(graphics, "游戏失败", getCenteredX(titleFont, "游戏失败"), (screenHeight - 50) / 2 + 17, 16709341, 4733723);
            break;
         case 10:
            if (GameState.needsRedraw) {
               SoundPlayer.play(5, -1);
            }            
            renderLoading(graphics);
            break;
         case 11:
            if (GameState.needsRedraw) {
               SoundPlayer.play(0, -1);
            }
            if (difficulty > 0) {
               renderArchivePrompt(graphics);
            }
            drawScrollTransition(graphics, false);
            break;
         case 12:
            paintCurrentTab(graphics);
            break;
         case 13:
            drawTrade(graphics);
      }
   }

   private void renderLoading(Graphics graphics) {
      // Phase 0 closes the curtain and phase 1 opens it over the redrawn background, each one
      // moving on when the curtain reports STATE_FULL. Phase 2 then scrolls the intro text.
      switch(loadPhase) {
         case 0:
            CurtainTransition.drawCurtain(graphics, 0, 8, screenWidth, screenHeight);
            if (CurtainTransition.state == CurtainTransition.STATE_FULL) {
               CurtainTransition.reset();
               loadPhase = 1;
               backgroundDrawn = false;
            }
            break;
         case 1:
            fillBackground(true);
            graphics.drawImage(bufferImage, 0, 0, 0);
            CurtainTransition.drawBandsShrink(graphics, 0, 8, screenWidth, screenHeight, true);
            if (CurtainTransition.state == CurtainTransition.STATE_FULL) {
               CurtainTransition.reset();
               loadPhase = 2;
            }
            break;
         case 2:
            renderTransition(graphics);
      }
   }

   private void renderMenu(Graphics graphics) {
      if (difficulty > 0) {
         drawTopBar();
         graphics.drawImage(bufferImage, 0, 0, 0);
      }
      int buttonX = (screenWidth - buttonImages[0].getWidth()) / 2;
      int offset = 0;
      int defaultColor = 11403214;
      for (int row = 0; row < menuNames.length; ++row) {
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
         // needsRedraw gates every SoundPlayer call in renderScreen, so it acts as the music
         // switch. Row 1 shows the off label when it is false.
         if (row == 1 && !GameState.needsRedraw) {
            drawOutlinedText(graphics, "音乐  关", getCenteredX(font, "音乐  关"), 40 + row * 30 + 5, color, 0);
         } else {
            drawOutlinedText(graphics, menuNames[row], getCenteredX(font, menuNames[row]), 40 + row * 30 + 5, color, 0);
         }
      }
      drawPageArrows(graphics, true, false);
   }

   // Shows the three splash screens one after another, 1.5 s each.
   private void renderSplash(Graphics graphics) {
      // blinkStart at 0 means the splash has not started. Each of the three screens lasts 1500 ms
      // from the first frame, and scene 0 follows at 4500 ms.
      if (blinkStart == 0L) {
         blinkStart = animTime;
      }
      if (animTime - blinkStart < 1500L) {
         fillRectColor(graphics, 16777215, 0, 0, screenWidth, screenHeight);
         graphics.drawImage(logoImage, 30, 40, 0);
         graphics.drawImage(logoCaptionImage, 30, 40 + logoImage.getHeight() + 2, 0);
      } else if (animTime - blinkStart < 3000L) {
         fillRectColor(graphics, 16777215, 0, 0, screenWidth, screenHeight);
         graphics.drawImage(splashBackImage, 0, 0, 0);
         graphics.drawImage(splashCenterImage, screenWidth / 2 - splashCenterImage.getWidth() / 2, screenHeight / 2 - splashCenterImage.getHeight() / 2, 0);
      } else if (animTime - blinkStart < 4500L) {
         fillRectColor(graphics, 0, 0, 0, screenWidth, screenHeight);
         graphics.drawImage(studioLogoImage, screenWidth / 2 - studioLogoImage.getWidth() / 2, screenHeight / 2 - studioLogoImage.getHeight() / 2, 0);
      } else {
         GameState.setScene((byte)0);
      }
   }

   private void renderMusicPrompt(Graphics graphics) {
      drawTopBar();
      graphics.drawImage(bufferImage, 0, 0, 0);
      drawShadowText(graphics, 6447714, "是否开启音乐？", getCenteredX(font, "是否开启音乐？"), screenHeight / 2 - 6, 16777215);
      drawShadowText(graphics, 6447714, "是", 5, screenHeight - 20, 16777215);
      drawShadowText(graphics, 6447714, "否", screenWidth - getTextWidth(font, "否") - 5, screenHeight - 20, 16777215);
   }

   private void renderMainScreen(Graphics graphics) {
      if (difficulty > 0) {
         if (subState <= 4) {
            drawMainMenu(graphics);
         } else {
            drawTopBar();
            graphics.drawImage(bufferImage, 0, 0, 0);
         }
      }
      switch(subState) {
         case 0:
            if(ActorManager.renderActor(graphics, 1, -50, -85)) {
               subState = 1;
            }
            break;
         case 1:
            // colorMode counts frames from 1 and holds actor frame 35 for values 1..14. At 15 it
            // becomes -1, which stops the count and moves on to subState 2.
            if (colorMode > -1) {
               ActorManager.setActionFrame(1, 0, 35);
               ActorManager.renderActor(graphics, 1, -50, -85);
            }
            if (colorMode >= 0) {
               ++colorMode;
            }
            if (colorMode > 14) {
               colorMode = -1;
               subState = 2;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawSideTabs(graphics, 16, 19, true);
            break;
         case 2:
            drawSideTabs(graphics, 16, 19, false);
            cacheRowsA = null;
            cacheRowsB = null;
            cacheRowsC = null;
            cacheRowsD = null;
            // A blinkStartMs of 0 means no cycle is running. The prompt shows for the first 500 ms
            // of each 1000 ms cycle, then the cycle restarts.
            if (blinkStartMs == 0L) {
               blinkStartMs = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - blinkStartMs < 500L) {
               graphics.drawImage(anyKeyImage, 118, 53, 0);
            } else if (System.currentTimeMillis() - blinkStartMs >= 1000L) {
               blinkStartMs = 0L;
            }
            graphics.drawImage(copyrightImage, 85, 178, 0);
            graphics.drawImage(titleImage, 59, 35, 0);
            break;
         case 3:
            if (difficulty > 0) {
               drawSideTabs(graphics, 16, 19, false);
               cacheRowsA = null;
               cacheRowsB = null;
               cacheRowsC = null;
               cacheRowsD = null;
               if (difficulty == 2) {
                  renderMenuSlide(graphics);
               }
               graphics.drawImage(copyrightImage, 85, 178, 0);
               graphics.drawImage(titleImage, 59, 35, 0);
            }
            drawScrollTransition(graphics, false);
            break;
         case 4:
            drawSideTabs(graphics, 16, 19, false);
            cacheRowsA = null;
            cacheRowsB = null;
            cacheRowsC = null;
            cacheRowsD = null;
            drawMenuOptions(graphics, 96, coverMenuItems, true, true);
            graphics.drawImage(copyrightImage, 85, 178, 0);
            graphics.drawImage(titleImage, 59, 35, 0);
            // busy marks a confirmed choice. Every choice clears inputCooldown and sets difficulty
            // to 0 before the next screen.
            if (busy) {
               inputCooldown = 0;
               switch(itemIndex) {
                  case 0:
                     backgroundDrawn = false;
                     itemIndex = 0;
                     difficulty = 0;
                     busy = false;
                     subState = 5;
                     break;
                  case 1:
                     backgroundDrawn = false;
                     difficulty = 0;
                     page = 1;
                     GameState.setScene((byte)2);
                     // The page counts 4 and 2 must match the counts passed to drawHelp for scenes
                     // 2 and 3.
                     changePage(4, (byte)2);
                     break;
                  case 2:
                     backgroundDrawn = false;
                     difficulty = 0;
                     page = 1;
                     GameState.setScene((byte)3);
                     changePage(2, (byte)2);
                     break;
                  case 3:
                     difficulty = 0;
                     GameState.setScene((byte)4);
               }
            }
            break;
         case 5:
            if (difficulty == 2) {
               drawMenuOptions(graphics, 96, optionItems, true, false);
               if (busy) {
                  int textOffset = (buttonImages[0].getWidth() - getTextWidth(font, coverMenuItems[0])) / 2;
                  int buttonX = (screenWidth - buttonImages[0].getWidth()) / 2;
                  int offset = 0;
                  int defaultColor = 11403214;
                  for (int row = 0; row < optionItems.length; ++row) {
                     int imageIndex;
                     int color;
                     if (row == itemIndex) {
                        imageIndex = 1;
                        color = 16777009;
                     } else {
                        imageIndex = 0;
                        // Item 1 is greyed when there is no save. Choosing it leads to
                        // GameState.loadGame in scene 6.
                        if (!GameState.hasSave() && row == 1) {
                           color = 5921370;
                        } else {
                           color = 11403214;
                        }
                     }
                     graphics.drawImage(buttonImages[imageIndex], buttonX, 40 + row * 30, 0);
                     drawOutlinedText(graphics, optionItems[row], buttonX + textOffset, 40 + row * 30 + 5, color, 0);
                  }
               }
            }
            drawScrollTransition(graphics, true);
            break;
         case 6:
            drawMenuOptions(graphics, (screenWidth - buttonImages[0].getWidth()) / 2, optionItems, false, true);
            if (busy) {
               difficulty = 0;
               switch(itemIndex) {
                  case 0:
                     paused = true;
                     resetAll();
                     // With a save present, item 0 first shows the overwrite prompt (scene 11).
                     // Without one, it goes straight to loading (scene 5).
                     if (GameState.hasSave()) {
                        GameState.setScene((byte)11);
                     } else {
                        GameState.setScene((byte)5);
                     }
                     break;
                  case 1:
                     paused = false;
                     resetAll();
                     GameState.setScene((byte)5);
                     break;
                  case 2:
                     backgroundDrawn = false;
                     GameState.setScene((byte)0);
                     break;
                  case 3:
                     // Item 3 returns to the cover menu and restarts its slide-in by clearing
                     // counter and dirty2.
                     itemIndex = 0;
                     subState = 3;
                     counter = 0;
                     dirty2 = false;
               }
            }
      }
   }

   // Slides the cover menu buttons in from the top until they reach their rows.
   private void renderMenuSlide(Graphics graphics) {
      int offset = 0;
      int defaultColor = 11403214;
      // Every label uses the offset taken from item 0's width. Labels of other widths are placed
      // at the same x rather than centred one by one.
      int textOffset = (buttonImages[0].getWidth() - getTextWidth(font, coverMenuItems[0])) / 2;
      for (int row = 0; row < coverMenuItems.length; ++row) {
         int imageIndex;
         int color;
         if (row == itemIndex) {
            imageIndex = 1;
            color = 16777009;
         } else {
            imageIndex = 0;
            color = 11403214;
         }
         if (dirty2) {
            graphics.drawImage(buttonImages[imageIndex], 96, 40 + row * 30, 0);
            drawOutlinedText(graphics, coverMenuItems[row], 96 + textOffset, 40 + row * 30 + 5, color, 0);
         } else if (counter < 40 + row * 30) {
            if ((counter - 10) / 30 < row + 1) {
               graphics.drawImage(buttonImages[imageIndex], 96, counter, 0);
               drawOutlinedText(graphics, coverMenuItems[row], 96 + textOffset, counter + 5, color, 0);
            }
         } else {
            graphics.drawImage(buttonImages[imageIndex], 96, 40 + row * 30, 0);
            drawOutlinedText(graphics, coverMenuItems[row], 96 + textOffset, 40 + row * 30 + 5, color, 0);
         }
      }
      // counter moves 5 px per frame and stops at 130, which is the rest row of a fourth button
      // (40 + 3 * 30). After that, dirty2 pins every row in place. Clearing counter and dirty2
      // replays the slide.
      if (counter < 130) {
         counter += 5;
      } else {
         dirty2 = true;
         counter = 130;
      }
   }

   private void renderQuitPrompt(Graphics graphics) {
      drawTopBar();
      graphics.drawImage(bufferImage, 0, 0, 0);
      drawShadowText(graphics, 6447714, "是否退出游戏？", getCenteredX(font, "是否退出游戏？"), screenHeight / 2 - 6, 16777215);
      drawShadowText(graphics, 6447714, "是", 5, screenHeight - 20, 16777215);
      drawShadowText(graphics, 6447714, "否", screenWidth - getTextWidth(font, "否") - 5, screenHeight - 20, 16777215);
   }

   private void renderArchivePrompt(Graphics graphics) {
      drawTopBar();
      graphics.drawImage(bufferImage, 0, 0, 0);
      graphics.setFont(titleFont);
      drawShadowText(graphics, 6447714, "存档提示", getCenteredX(titleFont, "存档提示"), 10, 16777215);
      graphics.setFont(font);
      drawShadowText(graphics, 6447714, "您已经有存档存在，如果开", 10, 50, 16777215);
      drawShadowText(graphics, 6447714, "始新游戏，则会覆盖原有存", 10, 75, 16777215);
      drawShadowText(graphics, 6447714, "档，您确认覆盖原有存档并", 10, 100, 16777215);
      drawShadowText(graphics, 6447714, "开始新游戏？", 10, 125, 16777215);
      drawPageArrows(graphics, true, true);
   }

   private void renderLoadingBar(Graphics graphics) {
      fillBackground(true);
      graphics.drawImage(bufferImage, 0, 0, 0);
      graphics.drawImage(bgLoadImage, 0, screenHeight - 42 - bgLineImage.getHeight(), 0);
      drawDirectImage(graphics, bgLoadImage, bgLoadImage.getWidth(), screenHeight - 42 - bgLineImage.getHeight(), 8192);
      graphics.setColor(16777215);
      graphics.drawString("资源载入中...", getCenteredX(font, "资源载入中..."), screenHeight - 42 - bgLineImage.getHeight() + 12, 0);
      // Bar length grows in proportion to frameCounter and reaches 156 px when frameCounter equals
      // lineHeight. With lineHeight 39, each step adds 4 px, so frameCounter 10 gives 40 px,
      // ending at x = 50.
      int barLength = frameCounter * 156 / lineHeight;
      if (barLength > 0) {
         // Five one-pixel lines form the bar. The middle line starts at x = 8 and the outer ones
         // at x = 10, which rounds the left end; all of them end at 10 + barLength.
         drawColoredLine(graphics, 21776, 10, screenHeight - 42 - bgLineImage.getHeight() + 4, 10 + barLength, screenHeight - 42 - bgLineImage.getHeight() + 4);
         drawColoredLine(graphics, 35361, 9, screenHeight - 42 - bgLineImage.getHeight() + 5, 10 + barLength, screenHeight - 42 - bgLineImage.getHeight() + 5);
         drawColoredLine(graphics, 52034, 8, screenHeight - 42 - bgLineImage.getHeight() + 6, 10 + barLength, screenHeight - 42 - bgLineImage.getHeight() + 6);
         drawColoredLine(graphics, 35361, 9, screenHeight - 42 - bgLineImage.getHeight() + 7, 10 + barLength, screenHeight - 42 - bgLineImage.getHeight() + 7);
         drawColoredLine(graphics, 21776, 10, screenHeight - 42 - bgLineImage.getHeight() + 8, 10 + barLength, screenHeight - 42 - bgLineImage.getHeight() + 8);
      }
      // This is the only place shown that sets dataLoaded and inputLocked. Scene 6 and
      // runGameStage mode 1 wait on them, so the bar must reach full length before either one
      // moves on.
      if (frameCounter >= lineHeight) {
         dataLoaded = true;
         inputLocked = true;
      }
   }

   private void renderTransition(Graphics graphics) {
      fillBackground(true);
      graphics.drawImage(bufferImage, 0, 0, 0);
      ScrollingText.drawScrolling(graphics, 16777215, GameState.getIntroText(), 20, 55, screenWidth - 20, screenHeight - 110, 12, 50L, 2);
      // Once the scrolling text has faded to visibility 0, scene 7 goes on to play (scene 8) and
      // scene 10 goes back to the main menu at the slide-in step (subState 3).
      if (ScrollingText.visibility == 0) {
         ScrollingText.reset();
         difficulty = 0;
         if (GameState.getScene() == 7) {
            GameState.setScene((byte)8);
         } else if (GameState.getScene() == 10) {
            if (GameState.needsRedraw) {
               SoundPlayer.rewindCurrent();
            }
            GameState.setScene((byte)1);
            backgroundDrawn = false;
            subState = 3;
            busy = false;
            inputCooldown = 0;
         }
      }
      // The full-screen clip is restored so drawBlinkArrow is not cut to any clip left from the
      // text box.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (GameState.getScene() == 7) {
         drawBlinkArrow(graphics);
      }

   }

   private void runGameStage(Graphics graphics) {
      // mode 0 resets and starts loading, 1 waits for data and picks the next mode, 2 paints a
      // scene, 3 runs play, 4 is the death screen and 5 shows the menu box.
      switch(mode) {
         case 0:
            frameCounter = 0;
            dataLoaded = false;
            (new Thread(new TaskRunner(TaskRunner.ACTION_LOAD_LEVEL))).start();
            // gameData must be non-null when mode 0 runs. It is released and cleared here, and
            // mode 1 builds a new one once the level data is loaded.
            gameData.releaseAll();
            gameData = null;
            mode = 1;
            cameraX = 0;
            cameraY = 0;
            dialogIndex = 0;
            roomW = 0;
            idleCounter = 0;
            roomH = 0;
            animTime = 0L;
            GameState.nextMode = 8;
            break;
         case 1:
            fillRectColor(graphics, 0, 0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            if (dataLoaded) {
               // While checkTimeout(500) returns true, the rest of mode 1 is put off to a later
               // frame.
               if (checkTimeout(500)) {
                  return;
               }
               // Stage 8 always goes to chapter 12 through mode 2. Other stages reach free play
               // (mode 3) only when not paused and both flags allow it, and even then some stages
               // first get a chapter in mode 2 until their event flag or item is set.
               if (GameState.stage == 8) {
                  GameState.chapter = 12;
                  mode = 2;
                  sceneVariant = 0;
               } else if (!paused && GameState.eventFlags[0] != -1 && GameState.questFlags[1] != 0) {
                  if (GameState.stage == 4 && GameState.eventFlags[3] != 1) {
                     GameState.chapter = 8;
                     mode = 2;
                  } else if (GameState.stage == 5 && GameState.eventFlags[3] != 1) {
                     GameState.chapter = 8;
                     mode = 2;
                     sceneVariant = 0;
                  } else if (GameState.stage == 6 && !GameState.hasAcquiredItem(31012)) {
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
               // A fresh GameState is made only if none exists, so one kept from before mode 1 is
               // reused.
               if (gameData == null) {
                  gameData = new GameState();
               }
               GameData.updateGrid();
               gameData.updateStage();
               // When not paused, the player is placed on the grid and the view bounds are worked
               // out. When paused, only the grid is redrawn into the buffer.
               if (!paused) {
                  gameData.placeActorOnMap(GameData.getGrid(), GameState.getPlayer(), GameState.getPlayer().getPosition());
                  GameData.drawGrid(bufferImage.getGraphics(), cameraX, cameraY);
                  computeViewBounds();
               } else {
                  GameData.drawGrid(bufferImage.getGraphics(), cameraX, cameraY);
               }
               // animSpeed goes back to its default of 4 each time a level finishes loading.
               animSpeed = 4;
            }
            break;
         case 2:
            centerCamera();
            if (GameState.stage == 0) {
               paintBackground(graphics, (byte)1, false);
            } else {
               paintBackground(graphics, (byte)0, false);
            }
            paintScene(graphics);
            break;
         case 3:
            // Order matters here: menu actions are applied, then actors inside the rectangle set
            // by dialogIndex, idleCounter, roomW and roomH act, and only then are the camera and
            // background drawn, so a frame shows the world after this frame's moves.
            applyMenuAction();
            gameData.actOnActorsInRect(dialogIndex, idleCounter, roomW, roomH);
            centerCamera();
            paintBackground(graphics, (byte)0, false);
            if (gameData.checkStageTransition()) {
               resetScroll();
            }
            if (difficulty == 2) {
               paintMessage(graphics);
            }
            updateState2();
            break;
         case 4:
            fillRectColor(graphics, 16711680, 0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.drawString("我死啦", getCenteredX(font, "我死啦"), 98, 0);
            drawPageArrows(graphics, true, false);
            break;
         case 5:
            centerCamera();
            paintBackground(graphics, (byte)0, false);
            paintMenuBox(graphics);
      }

   }

}
