/*
 * Stand-in for JSR-135 javax.microedition.media.control.VideoControl, which microemu-midp 2.0.4
 * lacks. Implemented by stubs.camera.CapturePlayer.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/** VideoControl - display and snapshot control of a video or camera player. */
public interface VideoControl extends GUIControl {

    /** Mode: the video is drawn directly onto a Canvas given to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    void setDisplayLocation(int x, int y);

    int getDisplayX();

    int getDisplayY();

    void setVisible(boolean visible);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreen) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayWidth();

    int getDisplayHeight();

    /** Takes a picture; type is e.g. "encoding=jpeg&width=W&height=H" or null (jpeg, source size). */
    byte[] getSnapshot(String type) throws MediaException;
}
