/*
 * Stand-in for the phone maker's com.nokia.mid.ui.FullCanvas, which no package registry serves:
 * a plain MIDP Canvas that switches itself to full-screen mode. It holds only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
