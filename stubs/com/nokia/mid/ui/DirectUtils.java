/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves (nor MicroEmulator's own
 * Nokia module). Only createImage, the one member the game calls. MicroEmulator's mutable images
 * are opaque, so the alpha of the colour is dropped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * A new mutable image of the given size, filled with the given colour (0xAARRGGBB).
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
