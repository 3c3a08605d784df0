package com.quavovia.Roshan;

import org.junit.Test;

/** The MIDlet starts on the first-run form and connects from it. */
public class StartTest {
    @Test
    public void firstRunFormThenConnect() throws Throwable {
        Phone.start();
        Phone.inPhone(getClass(), "connect");
    }

    public void connect() throws Exception {
        Phone.awaitScreen(49);
        Phone.game(javax.microedition.lcdui.Canvas.FIRE);
        Phone.awaitScreen(43);
    }
}
