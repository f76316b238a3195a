/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: the image
 * drawing with flips and rotations that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_180 = 180;

    /** Draws img flipped or rotated by manipulation, its top-left corner at x, y. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
