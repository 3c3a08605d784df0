package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.server.Rec;
import unnamed.Contact;

/** J15, J16, J18: profile and invite a friend, IM accounts, settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static OtherUser tom;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        new OtherUser("sam", "pw1").activate().close();
        tom = new OtherUser("tom", "pw2");
    }

    /** Inside the phone: the contact list, logged in, with the options menu and a row of it chosen. */
    static void menu(int row) throws Exception {
        if (MainCanvas.currentScreen != 10) {
            Phone.logIn("sam", "pw1");
        }
        Phone.command("addCommand");
        Phone.choose(row);
    }

    @Test
    public void j15ProfileAndInvite() throws Throwable {
        Phone.inPhone(getClass(), "profileSteps");
        Phone.inPhone(getClass(), "inviteSteps");
        assertEquals("sam", tom.next(120).str(10));
    }

    public void profileSteps() throws Exception {
        menu(180);
        Phone.choose(13);
        Phone.awaitScreen(52);
        Phone.choose(344);
        Phone.type("Dad", Phone.cmd("cmdCancel2"));
        Phone.choose(189);
        Phone.type("5550199", Phone.cmd("cmdCancel2"));
        // the dropdown on "new group" (index 1): its name box is cancelled, the form refuses it
        Phone.choose(16);
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.FIRE);
        Phone.command("cancelCommand");
        Phone.choose(80);
        String error = Phone.page();
        assertTrue(error, error.endsWith(StringResources.format(StringResources.get(160), StringResources.get(134))));
        Phone.command("cancelCommand");
        Phone.game(Canvas.UP);
        Phone.game(Canvas.FIRE);
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.FIRE);
        Phone.choose(80);
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(((Contact) Phone.canvas.chatPanel.getContacts().elementAt(0)).memberCount == 1);
            }
        });
        assertEquals(StringResources.get(326), Phone.page().substring(0, StringResources.get(326).length()));
        Phone.command("cancelCommand");
        Phone.command("cancelCommand");
        Phone.awaitScreen(10);
    }

    public void inviteSteps() throws Exception {
        menu(9);
        Phone.awaitScreen(57);
        Phone.choose(318);
        Phone.type("tom", Phone.cmd("cmdCancel2"));
        Phone.choose(282);
        Phone.choose(80);
        Phone.page();
        Phone.command("cancelCommand");
        Phone.command("cancelCommand");
        Phone.awaitScreen(10);
    }
}
