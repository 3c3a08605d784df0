/*
 * Stand-in for JSR-135 javax.microedition.media.control.GUIControl, which microemu-midp 2.0.4
 * lacks (VideoControl extends it).
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/** GUIControl - a control that shows its media in an lcdui GUI component. */
public interface GUIControl extends Control {

    /** Mode: initDisplayMode returns an lcdui Item. */
    int USE_GUI_PRIMITIVE = 0;

    /** Chooses how the media is shown; returns the GUI object for USE_GUI_PRIMITIVE. */
    Object initDisplayMode(int mode, Object arg);
}
