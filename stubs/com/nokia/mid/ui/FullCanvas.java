/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves (nor MicroEmulator's own
 * Nokia module). Only what the game uses: a Canvas that puts itself in full-screen mode, so the
 * soft keys come to keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
