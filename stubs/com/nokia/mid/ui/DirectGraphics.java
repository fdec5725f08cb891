/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only the member the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * Draws the image flipped or rotated: manipulation is 0, FLIP_HORIZONTAL 8192, FLIP_VERTICAL
     * 16384, or a counter-clockwise rotation of 90, 180 or 270 degrees.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
