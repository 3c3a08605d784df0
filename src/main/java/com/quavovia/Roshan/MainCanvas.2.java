package com.quavovia.Roshan;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

import unnamed.AlertDialog;
import unnamed.Account;
import unnamed.Board;
import unnamed.ChatController;
import unnamed.ChatPanel;
import unnamed.Choice;
import unnamed.Contact;
import unnamed.DataStore;
import unnamed.Element;
import unnamed.FormItem;
import unnamed.ImageCache;
import unnamed.Page;
import unnamed.Session;

public class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static int screenHeight;
    public static int animationFrame;
    public static int currentScreen2;
    public Vector items = new Vector<>();
    public Board board = null;
    public ChatPanel chatPanel = null;
    public AppConfig configStore = null;
    public ChatController chatController = null;
    public ImageCache cursor;
    public static int currentScreen3 = 1;
    public AlertDialog dialog = null;
    public DataStore accountSession = null;
    public Contact currentItem;
    public Contact currentItem2;
    public Vector pendingItems = new Vector<>();
    public int retryCount = 0;
    public static int tickCount = 0;
    public static boolean busy3 = false;
    public int level = 1;
    public static boolean cacheLoaded = false;
    public static boolean audioOn = false;
    public static boolean deleteConfirmed = false;
    public static boolean hasUnread = false;
    public static boolean hasFeatureA = false;
    public static boolean hasFeatureB = false;
    public static boolean fileOn = false;
    public static boolean hasFeatureD = false;
    public static boolean confirming = false;
    public static boolean autoSave = false;
    public static boolean keepAlive = false;
    public static Vector mainItems = new Vector<>();
    public static Vector typeAItems = new Vector<>();
    public static Vector typeBItems = new Vector<>();
    public static Vector typeCItems = new Vector<>();
    public static int currentMenu = 0;
    private static Account activeItem = null;
    public static int maxLength = 1;
    public static boolean groupMode = false;
    /**
     * dialogStack and activeItems start null and must be assigned before any stack helper runs.
     */
    public Vector dialogStack;
    public Vector activeItems;

    // Options screen for the feature selected by level (85..88)
    public Element menu_OptionsList() {
        // A level outside 85..88 keeps these defaults: the 286 label, function key 0, keep-alive
        // text 215 and the last item in style 2. For example, level 86 reads setting 5, toggles on
        // audioOn and uses function key 4.
        int autoScroll = 0;
        int keepAliveOn = 0;
        String toggle = Strings.get(286);
        int funcKey = 0;
        if (level == 85) {
            if (hasFeatureA) {
                autoScroll = 1;
            }
            if (loadSetting(4) == 1) {
                keepAliveOn = 1;
            }
            if (cacheLoaded) {
                toggle = Strings.get(287);
            }
            funcKey = 2;
        } else if (level == 86) {
            if (hasFeatureB) {
                autoScroll = 1;
            }
            if (loadSetting(5) == 1) {
                keepAliveOn = 1;
            }
            if (audioOn) {
                toggle = Strings.get(287);
            }
            funcKey = 4;
        } else if (level == 87) {
            if (hasFeatureD) {
                autoScroll = 1;
            }
            if (loadSetting(3) == 1) {
                keepAliveOn = 1;
            }
            if (hasUnread) {
                toggle = Strings.get(287);
            }
            funcKey = 6;
        } else if (level == 88) {
            if (fileOn) {
                autoScroll = 1;
            }
            if (loadSetting(7) == 1) {
                keepAliveOn = 1;
            }
            if (deleteConfirmed) {
                toggle = Strings.get(287);
            }
            funcKey = 3;
        }
        Element menu = new Element(24, getScreenTitle());
        menu.addItem(-1, toggle, (byte) 1, null, funcKey, false, null);
        menu.addItem(-1, Strings.get(10), (byte) 1, null, -1, false, null, true);
        // loadSetting must return exactly 1 to show text 217; any other value shows 215.
        menu.addItem(-1, Strings.get(28), (byte) 1, keepAliveOn != 0 ? Strings.get(217) : Strings.get(215), -1, false, null);
        menu.addItem(-1, Strings.get(249), autoScroll != 0 ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private Element menu_ContactList(String title, boolean onlyMain, boolean online) {
        Element menu = new Element(8, title);
        // When currentMenu is 33, only the one header item is added, whatever online says.
        if (currentMenu == 33) {
            menu.addItem(-1, Strings.get(213), (byte) 1, null, -1, false, null);
        } else if (online) {
            menu.addItem(-1, Strings.get(213), (byte) 1, null, -1, false, null);
            menu.addItem(-1, Strings.get(12), (byte) 1, null, -1, false, null, true);
        }
        Vector list = chatPanel.getContacts();
        for (int i = 0; i < list.size(); i++) {
            // Each row's value is the contact id.
            menu.addItem(-1, ((Contact) list.elementAt(i)).name, (byte) 1, null, ((Contact) list.elementAt(i)).id, false, null);
        }
        menu.finish();
        return menu;
    }

    private Element menu_OptionsSort() {
        Element menu = new Element(9, Strings.get(230));
        // Item values are the maxLength codes 1, 4, 3 and 99. The one equal to maxLength gets the
        // "*" mark; any other maxLength marks none.
        menu.addItem(8, Strings.get(218), (byte) 1, maxLength == 1 ? "*" : null, 1, false, null);
        menu.addItem(9, Strings.get(30), (byte) 1, maxLength == 4 ? "*" : null, 4, false, null);
        menu.addItem(10, Strings.get(38), (byte) 1, maxLength == 3 ? "*" : null, 3, false, null);
        menu.addItem(11, Strings.get(27), (byte) 1, maxLength == 99 ? "*" : null, 99, false, null);
        menu.finish();
        return menu;
    }

    public Element buildTypeMenu() {
        Element mainDialog = new Element(27, Strings.get(222));
        // Item ids 85 to 88 are the level values that menu_OptionsList branches on.
        mainDialog.addItem(-1, Strings.get(197), (byte) 1, null, 85, true, null);
        mainDialog.addItem(-1, Strings.get(333), (byte) 1, null, 86, true, null);
        mainDialog.addItem(-1, Strings.get(136), (byte) 1, null, 87, true, null);
        mainDialog.addItem(-1, Strings.get(17), (byte) 1, null, 88, true, null);
        mainDialog.finish();
        return mainDialog;
    }

    public Element buildResolutionMenu() {
        // Setting 8 holds the chosen index 0..8. Resolutions whose getResolutionFlag is 0 are
        // shown in style 2 but still listed.
        int selected = loadSetting(8);
        Element menu = new Element(36, Strings.get(48));
        menu.addItem(-1, Strings.get(47), (byte) 1, selected == 0 ? "*" : null, 0, false, null);
        menu.addItem(-1, "120x160", getResolutionFlag(1) == 0 ? (byte) 2 : (byte) 1, selected == 1 ? "*" : null, 1, false, null);
        menu.addItem(-1, "240x320", getResolutionFlag(2) == 0 ? (byte) 2 : (byte) 1, selected == 2 ? "*" : null, 2, false, null);
        menu.addItem(-1, "288x352", getResolutionFlag(3) == 0 ? (byte) 2 : (byte) 1, selected == 3 ? "*" : null, 3, false, null);
        menu.addItem(-1, "480x640", getResolutionFlag(4) == 0 ? (byte) 2 : (byte) 1, selected == 4 ? "*" : null, 4, false, null);
        menu.addItem(-1, "160x120", getResolutionFlag(5) == 0 ? (byte) 2 : (byte) 1, selected == 5 ? "*" : null, 5, false, null);
        menu.addItem(-1, "320x240", getResolutionFlag(6) == 0 ? (byte) 2 : (byte) 1, selected == 6 ? "*" : null, 6, false, null);
        menu.addItem(-1, "352x288", getResolutionFlag(7) == 0 ? (byte) 2 : (byte) 1, selected == 7 ? "*" : null, 7, false, null);
        menu.addItem(-1, "640x480", getResolutionFlag(8) == 0 ? (byte) 2 : (byte) 1, selected == 8 ? "*" : null, 8, false, null);
        menu.finish();
        return menu;
    }

    private Element menu_LoginMode(int origin) {
        Object content = null;
        currentMenu = 55;
        Element menu;
        if (origin == 55) {
            menu = new Element(28, Strings.get(53));
        } else if (origin == 26) {
            menu = new Element(28, Strings.get(317));
        } else {
            menu = new Element(28, Strings.get(277));
        }
        // On return currentMenu always equals origin; the 55 set above does not outlast this call.
        currentMenu = origin;
        menu.addItem(-1, Strings.get(127), Strings.isPrimaryEnabled() ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, Strings.get(126), Strings.isSecondaryEnabled() ? (byte) 1 : (byte) 2, null, -1, false, null);
        // With origin 26 the third entry is left out.
        if (origin != 26) {
            menu.addItem(-1, Strings.get(128), (byte) 1, null, -1, false, null);
        }
        menu.finish();
        return menu;
    }

    private Element buildAccountMenu() {
        activeItem = board.getAccount(board.selectedAccount);
        Object content = null;
        Element mainMenu = new Element(29, Strings.get(182));
        mainMenu.addItem(-1, Strings.get(331), (byte) 1, null, -1, false, null, true);
        Vector extraItems;
        // Status 3, status 2 and every other status each get their own header, actions and extra
        // item list.
        if (activeItem.getStatus() == 3) {
            mainMenu.setHeader(activeItem.name);
            mainMenu.addItem(-1, Strings.get(319), (byte) 1, null, -1, true, null);
            mainMenu.addItem(-1, Strings.get(40), (byte) 1, null, -1, false, null);
            mainMenu.addItem(-1, Strings.get(167), (byte) 1, null, -1, false, null, true);
            extraItems = typeAItems;
        } else if (activeItem.getStatus() == 2) {
            mainMenu.setHeader(Strings.get(131));
            mainMenu.addItem(-1, Strings.get(319), (byte) 1, null, -1, true, null);
            mainMenu.addItem(-1, Strings.get(153), (byte) 1, null, -1, false, null);
            mainMenu.addItem(-1, Strings.get(277), (byte) 1, null, -1, true, null);
            mainMenu.addItem(-1, Strings.get(40), (byte) 1, null, -1, false, null);
            mainMenu.addItem(-1, Strings.get(165), (byte) 1, null, -1, false, null, true);
            extraItems = typeBItems;
        } else {
            mainMenu.setHeader(Strings.get(233));
            // Without details, the three detail actions are left out.
            if (activeItem.getDetails() != null) {
                mainMenu.addItem(-1, Strings.get(323), (byte) 1, null, -1, false, null);
                mainMenu.addItem(-1, Strings.get(153), (byte) 1, null, -1, false, null);
                mainMenu.addItem(-1, Strings.get(35), (byte) 1, null, -1, false, null);
            }
            mainMenu.addItem(-1, Strings.get(277), (byte) 1, null, -1, true, null);
            mainMenu.addItem(-1, Strings.get(40), (byte) 1, null, -1, false, null);
            mainMenu.addItem(-1, Strings.get(164), (byte) 1, null, -1, false, null, true);
            extraItems = typeCItems;
        }
        // Status 3 gets the "#" item with its last argument true plus three more entries; other
        // statuses get the "#" item alone.
        if (activeItem.getStatus() == 3) {
            mainMenu.addItem(-1, Strings.get(5), (byte) 1, null, -1, false, "#", true);
            mainMenu.addItem(-1, Strings.get(261), (byte) 1, null, -1, false, null);
            mainMenu.addItem(-1, Strings.get(85), (byte) 1, null, -1, false, null);
            mainMenu.addItem(-1, Strings.get(32), (byte) 1, null, -1, false, null);
        } else {
            mainMenu.addItem(-1, Strings.get(5), (byte) 1, null, -1, false, "#");
        }
        Element menu = appendItems(mainMenu, extraItems);
        // activeItem is non-null only while this menu is being built and is cleared before
        // returning.
        activeItem = null;
        menu.finish();
        return menu;
    }

    private Element appendItems(Element src, Vector items) {
        if (items.size() > 0 && items != null) {
            for (int i = 0; i < items.size(); i++) {
                Choice menuItem = (Choice) items.elementAt(i);
                // Keep the requested position within the current list bounds
                if (src.count() == 0) {
                    // Items are inserted one at a time in vector order, so each insertion shifts
                    // those after it. An empty list takes the item at index 0 whatever its
                    // position.
                    src.insertItem(-1, 0, menuItem.label, (byte) 1, null, menuItem.id, false, null, false);
                } else if (menuItem.position > src.count() - 1) {
                    src.insertItem(-1, src.count(), menuItem.label, (byte) 1, null, menuItem.id, false, null, false);
                } else {
                    src.insertItem(-1, menuItem.position, menuItem.label, (byte) 1, null, menuItem.id, false, null, false);
                }
            }
            return src;
        }
        return src;
    }

    private Element menu_OnlineMsgMenu(Contact contact) {
        Element menu = new Element(25, Strings.get(233));
        // An option shows only if its address is set and its status is not 99. All but the first
        // also need their static flag on. Item values are 1, 4, 6, 8 and 5 in that order.
        if (currentItem2.mainAddress != null && currentItem2.mainStatus != 99) {
            menu.addItem(-1, Strings.get(57), (byte) 1, null, 1, false, null);
        }
        if (cacheLoaded && currentItem2.cacheAddress != null && currentItem2.cacheStatus != 99) {
            menu.addItem(-1, Strings.get(58), (byte) 1, null, 4, false, null);
        }
        if (audioOn && currentItem2.audioAddress != null && currentItem2.audioStatus != 99) {
            menu.addItem(-1, Strings.get(61), (byte) 1, null, 6, false, null);
        }
        if (hasUnread && currentItem2.unreadAddress != null && currentItem2.unreadStatus != 99) {
            menu.addItem(-1, Strings.get(56), (byte) 1, null, 8, false, null);
        }
        if (deleteConfirmed && currentItem2.deleteAddress != null && currentItem2.deleteStatus != 99) {
            menu.addItem(-1, Strings.get(55), (byte) 1, null, 5, false, null);
        }
        menu.finish();
        return menu;
    }

    public Element menu_Main(boolean addHeader) {
        Element mainDialog = new Element(46, Strings.get(182));
        if (addHeader) {
            mainDialog.addItem(-1, Strings.get(129), (byte) 1, null, -1, false, null);
        }
        Element menu = appendItems(mainDialog, mainItems);
        menu.finish();
        return menu;
    }

    private Element menu_Dialog() {
        Element menu = new Element(43, Strings.get(62));
        menu.addItem(-1, Strings.get(111), (byte) 1, null, -1, false, null);
        if (groupMode) {
            menu.addItem(-1, Strings.get(112), (byte) 1, null, -1, false, null);
        }
        // Needs dialog set with a valid selected index. The selected entry's name must match
        // string 191 exactly to add the extra item.
        if (((FormItem) dialog.entries.elementAt(dialog.getSelectedIndex())).name.compareTo(Strings.get(191)) == 0) {
            menu.addItem(-1, Strings.get(271), (byte) 1, null, -1, false, null);
        }
        menu.addItem(-1, Strings.get(239), (byte) 1, null, -1, false, null);
        menu.finish();
        return menu;
    }

    // Lists the board's sessions of types 3 to 6, skipping the first three entries
    private Element menu_Sessions() {
        Element menu = new Element(47, Strings.get(5));
        Object content = null;
        int icon = -1;
        // Each item's value is the index into board.sessions, not its row in this menu, so it can
        // be passed straight back to board.sessions.elementAt.
        for (int index = 3; index < board.sessions.size(); index++) {
            Session session = (Session) board.sessions.elementAt(index);
            // Types 3, 5 and 6 read session.account, so those sessions need an account. Types 3
            // and 6 get icon 58, types 4 and 5 icon 57.
            if (session.type >= 3 && session.type <= 6) {
                String label = "";
                if (session.type == 3) {
                    label = session.account.getTitle();
                    icon = 58;
                } else if (session.type == 4) {
                    label = Strings.get(131);
                    icon = 57;
                } else if (session.type == 5) {
                    label = session.account.name;
                    icon = 57;
                } else if (session.type == 6) {
                    label = session.account.getTitle();
                    icon = 58;
                }
                menu.addItem(icon, label, (byte) 1, null, index, false, null);
            }
        }
        menu.finish();
        return menu;
    }

    /**
     * Adds items to the given menu and returns that same menu without calling finish, so the
     * caller must finish it.
     */
    public Element addCommonItems(Element menu, boolean extended) {
        menu.addItem(-1, Strings.get(149), (byte) 1, null, -1, false, null);
        menu.addItem(-1, Strings.get(9), (byte) 1, null, -1, false, null);
        if (extended) {
            menu.addItem(-1, Strings.get(43), (byte) 1, null, -1, false, null);
            menu.addItem(-1, Strings.get(292), (byte) 1, null, -1, false, null);
        }
        menu.addItem(-1, Strings.get(180), (byte) 1, null, -1, true, null);
        menu.addItem(-1, Strings.get(223), (byte) 1, null, -1, true, null);
        menu.addItem(-1, Strings.get(184), (byte) 1, null, -1, false, null);
        menu.addItem(-1, Strings.get(324), (byte) 1, null, -1, false, null);
        menu.addItem(-1, Strings.get(2), (byte) 1, null, -1, true, null);
        menu.addItem(-1, Strings.get(117), (byte) 1, null, -1, false, null);
        return menu;
    }

    /**
     * These stack helpers lock the vector itself. Peeks return null and pops do nothing when the
     * stack is empty.
     */
    private Element peekDialog() {
        synchronized (dialogStack) {
            if (dialogStack.isEmpty()) {
                return null;
            }
            return (Element) dialogStack.lastElement();
        }
    }

    public Page peekPage() {
        synchronized (activeItems) {
            if (activeItems.isEmpty()) {
                return null;
            }
            return (Page) activeItems.lastElement();
        }
    }

    private void popDialog() {
        synchronized (dialogStack) {
            if (!dialogStack.isEmpty()) {
                dialogStack.removeElementAt(dialogStack.size() - 1);
            }
        }
    }

    public void popPage() {
        synchronized (activeItems) {
            if (!activeItems.isEmpty()) {
                activeItems.removeElementAt(activeItems.size() - 1);
            }
        }
    }

    public void clearDialogs() {
        synchronized (dialogStack) {
            dialogStack.removeAllElements();
        }
    }

    private void setItemValue(String itemName, String v) {
        // Not synchronized on dialogStack. The stack must be non-empty, or elementAt(-1) throws.
        // Only the first item whose label equals itemName gets the value.
        Element currentDialog = (Element) dialogStack.elementAt(dialogStack.size() - 1);
        for (int i = 0; i < currentDialog.count(); i++) {
            if (((Choice) currentDialog.items.elementAt(i)).label.equals(itemName)) {
                ((Choice) currentDialog.items.elementAt(i)).value = v;
                break;
            }
        }
    }

    /**
     * notify needs the accountSession monitor, so this locks this object and then accountSession.
     * accountSession must be set first, and any exception from notify is dropped.
     */
    public synchronized void wakeUp() {
        synchronized (accountSession) {
            try {
                accountSession.notify();
            } catch (Exception e1) {}
        }
    }
}
