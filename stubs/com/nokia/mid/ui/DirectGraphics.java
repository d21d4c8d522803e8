// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only what this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;

    int FLIP_VERTICAL = 0x4000;

    /** Draws the whole image, mirrored as the manipulation bits ask. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
