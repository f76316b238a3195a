/*
 * Holds an item's kind, id, stage, and unlock and selection flags, and draws it inside a frame.
 * The cost depends on the player's level from GameState, and the draw y depends on the stage.
 */
package obranor.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fixity {

  public static final byte TYPE_NONE = 0;

  public static final byte TYPE_SOLID = 1;

  private byte kind = TYPE_NONE;

  private int id = 0;

  private byte stage = 1;

  private boolean unlocked = false;

  private boolean selected = false;

  private int offset = 0;

  public Fixity(byte kind, int id) {
    this.kind = kind;
    this.id = id;
  }

  public int getCost() {
    // Example: offset 5 and player level 3 give 5 + 6 = 11.
    return offset + 2 * GameState.getPlayer().getLevel();
  }

  public void setOffset(int value) {
    offset = value;
  }

  public byte getKind() {
    return kind;
  }

  public int getId() {
    return id;
  }

  public void setStage(byte stage) {
    this.stage = stage;
  }

  public byte getStage() {
    return stage;
  }

  public void advance() {
    // There is no upper limit, and stage is a byte, so past 127 it wraps to -128.
    stage++;
  }

  public int getDrawY() {
    // The stage starts at 1, so the first y is 70, and 90 after one advance.
    return 50 + 20 * stage;
  }

  public void setUnlocked(boolean value) {
    unlocked = value;
  }

  public boolean isUnlocked() {
    return unlocked;
  }

  public void setSelected(boolean value) {
    selected = value;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Draw order matters: the frame goes 3 pixels up and left as a border, then img on top, then the
   * skill_over overlay unless unlocked.
   */
  public void draw(Graphics g, Image img, boolean highlighted, int x, int y) {
    if (highlighted) {
      g.drawImage(GameCanvas.sframe2Image, x - 3, y - 3, 0);
    } else {
      g.drawImage(GameCanvas.sframe1Image, x - 3, y - 3, 0);
    }
    g.drawImage(img, x, y, 0);
    if (!unlocked) {
      g.drawImage(GameCanvas.skillOverImage, x, y, 0);
    }
  }

}
