/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: hands out a
 * DirectGraphics that draws through MIDP 2.0's Graphics.drawRegion and a Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case FLIP_HORIZONTAL:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case FLIP_VERTICAL:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case FLIP_HORIZONTAL | FLIP_VERTICAL:
                    case ROTATE_180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    default:
                        transform = Sprite.TRANS_NONE;
                }
                // Flips keep the size, so x, y stays the top-left corner; drawRegion is exact
                // only with the TOP | LEFT anchor.
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
