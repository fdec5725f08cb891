/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * The manipulations are drawn with MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Maps single Nokia manipulations to drawRegion transforms; unlike Nokia's API, which accepts a
 * flip ORed with a rotation, any other value draws untransformed.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case 8192:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 16384:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case 90:
                        transform = Sprite.TRANS_ROT270;
                        break;
                    case 180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    case 270:
                        transform = Sprite.TRANS_ROT90;
                        break;
                    default:
                        transform = Sprite.TRANS_NONE;
                        break;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
