package com.quavovia.Roshan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AlertDialog;

/**
 * One phone, in order: exit on the first-run form, register, log in (with its
 * checks) and activate, exit, then the remembered and automatic logins at the next starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    @BeforeClass
    public static void start() throws Exception {
        // the server's SMS gateway writes here; the phone steps read the activation code
        System.setProperty("stub.sms", File.createTempFile("sms", ".txt").getPath());
        Phone.start();
    }

    /** The first-run form; exit ends the MIDlet; the next start shows 49 again. */
    @Test
    public void a_exitOnFirstRun() throws Throwable {
        Phone.inPhone(getClass(), "exitSteps");
        Phone.awaitExit();
        Phone.restart();
    }

    public void exitSteps() throws Exception {
        Phone.awaitScreen(49);
        // no repaint after it: the MIDlet has ended
        Phone.canvas.commandAction(Phone.cmd("exitCommand"), Phone.canvas);
    }

    /** 43 row 244 opens form 30 with the server's record; 160 and 339 reject; then it signs up. */
    @Test
    public void b_register() throws Throwable {
        Phone.inPhone(getClass(), "registerSteps");
    }

    public void registerSteps() throws Exception {
        Phone.awaitScreen(49);
        Phone.game(Canvas.FIRE);
        Phone.awaitScreen(43);
        Phone.choose(244);
        Phone.awaitScreen(30);
        assertTrue(AlertDialog.record != null);
        Phone.choose(80);
        rejected(StringResources.format(StringResources.get(160), StringResources.get(318)));
        fill(318, "bob");
        fill(225, "pw2");
        fill(189, "+491700001");
        fill(259, "bob@example.org");
        Phone.choose(80);
        rejected(StringResources.get(339));
        tick(339, true);
        Phone.choose(80);
        message("bob created");
        Phone.game(Canvas.FIRE);
        Phone.awaitScreen(15);
    }

    /** Checks on 15; 14 (201) sends a code; the login lands on 41, the code (204) activates it. */
    @Test
    public void c_logInAndActivate() throws Throwable {
        Phone.inPhone(getClass(), "logInSteps");
    }

    public void logInSteps() throws Exception {
        Phone.awaitScreen(15);
        fill(318, "");
        Phone.choose(80);
        rejected(StringResources.format(StringResources.get(160), StringResources.get(318)));
        fill(318, "bob");
        fill(225, "wrong");
        Phone.choose(80);
        message("Wrong password");
        Phone.game(Canvas.FIRE);
        Phone.awaitScreen(15);
        // from the login form, 14 sends the mobile (201): a new code by SMS, the page goes back to 15
        Phone.choose(123);
        Phone.awaitScreen(14);
        fill(189, "+491700001");
        Phone.choose(80);
        message("+491700001");
        Phone.game(Canvas.FIRE);
        Phone.awaitScreen(15);
        fill(318, "bob");
        fill(225, "pw2");
        tick(258, true);
        tick(28, false);
        Phone.choose(80);
        Phone.awaitScreen(41);
        activate("+491700001");
        assertTrue(MainCanvas.online && MainCanvas.getSetting(1) == 1 && MainCanvas.getSetting(16) == 0);
    }

    /** Common row 149 registers a mobile (form 23, 202); on 41, 40 asks again (205); that code activates it. */
    @Test
    public void cc_registerMobile() throws Throwable {
        Phone.inPhone(getClass(), "registerMobileSteps");
    }

    public void registerMobileSteps() throws Exception {
        Phone.command("optionsCommand");
        Phone.choose(149);
        Phone.awaitScreen(23);
        fill(189, "+491700003");
        fill(204, "Bobby");
        Phone.choose(80);
        message("+491700003");
        Phone.game(Canvas.FIRE);
        Phone.awaitScreen(41);
        Phone.choose(254);
        Phone.awaitScreen(40);
        fill(189, "+491700002");
        Phone.choose(80);
        message("+491700002");
        Phone.game(Canvas.FIRE);
        Phone.awaitScreen(41);
        activate("+491700002");
    }

    /**
     * Row 117 logs out (300) to 15, where exit ends; the next start shows 15 with the
     * remembered login; ticking 28 there makes the start after logs in by itself.
     */
    @Test
    public void d_exitThenRememberedLogIn() throws Throwable {
        Phone.inPhone(getClass(), "exitRowSteps");
        Phone.awaitExit();
        Phone.restart();
        Phone.inPhone(getClass(), "rememberedSteps");
        Phone.awaitExit();
        Phone.restart();
        Phone.inPhone(getClass(), "autoSteps");
    }

    public void exitRowSteps() throws Exception {
        Phone.exit();
    }

    public void rememberedSteps() throws Exception {
        Phone.awaitScreen(15);
        assertTrue("bob".equals(Phone.canvas.dialog.getValue(0)) && "pw2".equals(Phone.canvas.dialog.getValue(1)));
        tick(28, true);
        Phone.choose(80);
        Phone.awaitScreen(10);
        // exit from the contact list logs out (300) to the login form; there it ends the MIDlet
        Phone.canvas.commandAction(Phone.cmd("exitCommand"), Phone.canvas);
        Phone.awaitScreen(15);
        Phone.canvas.commandAction(Phone.cmd("exitCommand"), Phone.canvas);
    }

    public void autoSteps() throws Exception {
        Phone.awaitScreen(10);
    }

    /** The server drops the link (the account logs in elsewhere): handleDisconnect, offline list 55. */
    @Test
    public void e_lostConnection() throws Throwable {
        new OtherUser("bob", "pw2").close();
        Phone.inPhone(getClass(), "lostSteps");
    }

    public void lostSteps() throws Exception {
        Phone.await(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(MainCanvas.currentScreen == 55 && Phone.canvas.clock.modal);
            }
        });
        // the next login starts on an empty contact list
        assertTrue(Phone.canvas.chatPanel.getGroups().isEmpty());
    }

    /** On 41, the code sent to the mobile goes in the code box (204): 10. */
    void activate(String mobile) throws Exception {
        Phone.choose(110);
        Phone.type(code(mobile), Phone.cmd("submitCommand"));
        Phone.awaitCanvas();
        message("activated");
        Phone.game(Canvas.FIRE);
        Phone.awaitScreen(10);
    }

    /** Types into the form's row (choose only moves down, so the focus goes to the top first). */
    void fill(int row, String text) throws Exception {
        while (Phone.canvas.dialog.getSelected() > 0) {
            Phone.game(Canvas.UP);
        }
        Phone.choose(row);
        Phone.type(text, Phone.cmd("submitCommand"));
        Phone.awaitCanvas();
    }

    /** Sets the form's checkbox row (next toggles it). */
    void tick(int row, boolean on) throws Exception {
        AlertDialog d = Phone.canvas.dialog;
        while (d.getSelected() > 0) {
            Phone.game(Canvas.UP);
        }
        while (!d.getLabel(d.getSelected()).equals(StringResources.get(row))) {
            Phone.game(Canvas.DOWN);
        }
        if (d.isChecked(d.getSelected()) != on) {
            Phone.game(Canvas.FIRE);
        }
    }

    /** The top page holds the line; it is closed. */
    void rejected(String line) throws Exception {
        assertTrue(Phone.page().indexOf(line) >= 0);
        Phone.command("cancelCommand");
    }

    /** A message page with the server's text shows. */
    void message(String part) throws Exception {
        assertTrue(Phone.page().indexOf(part) >= 0);
    }

    /** The activation code the server sent to the number by SMS. */
    static String code(String mobile) throws Exception {
        BufferedReader r = new BufferedReader(new FileReader(System.getProperty("stub.sms")));
        String code = null;
        for (String l; (l = r.readLine()) != null;) {
            if (l.indexOf(" to " + mobile + ": ") >= 0) {
                code = l.substring(l.lastIndexOf(' ') + 1);
            }
        }
        r.close();
        return code;
    }

    static void assertTrue(boolean b) {
        if (!b) {
            throw new AssertionError();
        }
    }
}
