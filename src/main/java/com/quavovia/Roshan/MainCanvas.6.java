package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import unnamed.Action;
import unnamed.AlertDialog;
import unnamed.Contact;
import unnamed.ContactList;
import unnamed.DataStore;
import unnamed.Element;
import unnamed.FormView;
import unnamed.GridPanel;
import unnamed.Hotkey;
import unnamed.MessageList;
import unnamed.PageView;
import unnamed.PagedView;
import unnamed.ProfileRecord;
import unnamed.TabBar;

// Main screen canvas: key input, text box setup, listener bookkeeping, and the
// loading and saving of stored records and themes.
public class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static int HEIGHT;
    public static int iHeight;
    public Vector items = new Vector();
    public TabBar tabBar = null;
    public ContactList contactList = null;
    public PageView pageView = null;
    public GridPanel gridPanel;
    public MessageList messageList = new MessageList();
    private DataStore ds = null;
    public FormView form = null;
    public FormView listForm = null;
    public PagedView pagedView = null;
    public Contact contact;
    public Vector elements = new Vector();
    private Vector listeners = new Vector();
    public int state = 0;
    public static int tickCount = 0;
    public static boolean refreshPending = false;
    public static boolean firstRun = true;
    public static boolean busy = false;
    public int pageNumber = 1;
    public static String accountName;
    public static boolean useForms = true;
    public static boolean connected = false;
    public static boolean loggedIn = false;
    public static boolean reconnecting = false;
    public static boolean closing = false;
    public static boolean pageLoading = false;
    public static int pageLines = 0;
    public static int textBoxMode = 0;
    private TextBox textBox;
    public Display display;
    private static boolean PLATFORM_MOTO_V3 = false;
    public static int currentScreen;
    public static String portalUrl = null;
    public static RecordStore openStore = null;
    public static boolean messagesCached = false;
    private Command openCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command okCommand;
    private Command sendCommand;
    private Command menuCommand;
    private Command defaultCommand;
    private Command optionsCommand;
    private Command exitCommand;
    public AlertDialog alert;
    public Vector menuStack;
    public Vector popupStack;

    public void showTextBox(String title, String text, int maxSize, int constraints, int mode) {
        textBox = new TextBox(title, text, maxSize, constraints);
        textBox.setCommandListener(this);
        textBox.removeCommand(menuCommand);
        textBox.removeCommand(sendCommand);
        textBox.removeCommand(optionsCommand);
        textBox.removeCommand(exitCommand);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBoxMode = mode;
        display.setCurrent(textBox);
        defaultCommand = okCommand;
    }

    /**
     * Keys are handled in this order: page hotkeys on screen 48, then the game action. While an
     * alert is open, the arrow and fire keys do nothing. A page action on top takes the arrow keys
     * before an open menu, and an open menu takes them before the screen.
     */
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Page hotkeys: number keys and fire bound by the current page
        if (currentScreen == 48 && Strings.hasElements(PageView.hotkeys)) {
            // Key codes 48 to 57 are the digit keys '0' to '9', so keyCode - 48 is the digit; for
            // example, 53 gives 5.
            if (keyCode >= 48 && keyCode <= 57) {
                for (int index = 0; index < PageView.hotkeys.size(); index++) {
                    Element binding = (Element) PageView.hotkeys.elementAt(index);
                    // Only the first NUM binding is searched, and the search ends there even with
                    // no match. There is no return, so a digit that is also a game action is
                    // handled again by the switch below.
                    if (binding.name.compareTo("NUM") == 0 && Strings.hasElements(binding.entries)) {
                        for (int entry = 0; entry < binding.entries.size(); entry++) {
                            Hotkey hotkey = (Hotkey) binding.entries.elementAt(entry);
                            // hotkey.key must parse as a decimal integer, or parseInt throws
                            // NumberFormatException.
                            if (Integer.parseInt(hotkey.key) == keyCode - 48) {
                                handleUrl(hotkey.url);
                                break;
                            }
                        }
                        break;
                    }
                }
            } else if (gameAction == 8) {
                for (int index = 0; index < PageView.hotkeys.size(); index++) {
                    Element binding = (Element) PageView.hotkeys.elementAt(index);
                    if (binding.name.compareTo("FIRE") == 0) {
                        if (Strings.hasElements(binding.entries)) {
                            // Only the first FIRE entry is used. The return stops the ordinary
                            // fire handling below, but a FIRE binding with no entries falls
                            // through to it.
                            handleUrl(((Hotkey) binding.entries.elementAt(0)).url);
                            return;
                        }
                        break;
                    }
                }
            }
        }
        Element menu = peekMenu();
        Action action = peekPage();
        // The cases are MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
        switch (gameAction) {
            case 1:
                if (alert != null) {
                    return;
                }
                if (action != null) {
                    if (action.moveUp()) {
                        requestRepaint(8);
                    }
                    break;
                }
                if (menu != null) {
                    menu.moveUp();
                    requestRepaint(4);
                    break;
                }
                switch (currentScreen) {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49:
                        listForm.previousItem();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 6:
                        if (tabBar.getTab(tabBar.selected).scrollUp()) {
                            requestRepaint(2);
                        }
                        break;
                    case 7:
                        if (pagedView.moveUp()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                        break;
                    case 10:
                        contactList.moveUp();
                        requestRepaint(2);
                        break;
                    case 47:
                        ds.moveUp();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 48:
                        // The page scrolls only when it has more than one line.
                        if (pageLines > 1) {
                            pageView.moveUp();
                            requestRepaint(2);
                        }
                        break;
                    case 50:
                        if (gridPanel.moveUp()) {
                            requestRepaint(2);
                        }
                        break;
                    case 55:
                        if (messageList.moveUp()) {
                            requestRepaint(2);
                        }
                        break;
                    default:
                        (currentScreen == 8 ? listForm : form).focusPrevious();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                }
                break;
            case 2:
                if (alert != null) {
                    return;
                }
                // Left and right are ignored while a popup is open.
                if (!popupStack.isEmpty()) {
                    return;
                }
                // With no menu open, left and right switch tabs on the tabbed screens and turn
                // pages on screens 7 and 47.
                if (menuStack.isEmpty()) {
                    if (currentScreen == 10) {
                        tabBar.move(1);
                    } else if (currentScreen == 50) {
                        tabBar.move(1);
                    } else if (currentScreen == 55) {
                        tabBar.move(1);
                    } else if (currentScreen == 6) {
                        tabBar.move(1);
                    } else if (currentScreen == 48) {
                        // Tabs cannot change while a page is loading.
                        if (!pageLoading) {
                            tabBar.move(1);
                        }
                    } else if (currentScreen == 7) {
                        if (pagedView.previous()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else if (currentScreen == 47) {
                        if (ds.previous()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else if (currentScreen == 7 && pagedView.previous()) {
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    // Drop cached messages older than five minutes
                    if (currentScreen == 55 && messageList.loaded && System.currentTimeMillis() - messageList.lastUpdate > 300000L) {
                        messageList.messages.removeAllElements();
                        messagesCached = false;
                    }
                    break;
                }
                // Left closes the menus only when more than one is stacked; a single menu stays
                // open.
                if (menuStack.size() > 1) {
                    clearMenus();
                    requestRepaint(Integer.MAX_VALUE);
                }
                break;
            case 5:
                if (alert != null) {
                    return;
                }
                if (!popupStack.isEmpty()) {
                    return;
                }
                if (menuStack.isEmpty()) {
                    if (currentScreen == 10) {
                        tabBar.move(2);
                    } else if (currentScreen == 50) {
                        tabBar.move(2);
                    } else if (currentScreen == 55) {
                        tabBar.move(2);
                    } else if (currentScreen == 6) {
                        tabBar.move(2);
                    } else if (currentScreen == 48) {
                        if (!pageLoading) {
                            tabBar.move(2);
                        }
                    } else if (currentScreen == 7) {
                        if (pagedView.next()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else if (currentScreen == 17) {
                        // On screen 17, right opens the detail menu only when the focused item has
                        // type 3.
                        if (form.getItemType(form.getFocusIndex()) == 3) {
                            menuStack.addElement(buildDetailMenu());
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else if (currentScreen == 47) {
                        if (ds.next()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else if (currentScreen == 7 && pagedView.next()) {
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    // Drop cached messages older than five minutes
                    if (currentScreen == 55 && messageList.loaded && System.currentTimeMillis() - messageList.lastUpdate > 300000L) {
                        messageList.messages.removeAllElements();
                        messagesCached = false;
                    }
                    break;
                }
                // Right on a menu entry that can open acts as select.
                if (menu != null && menu.canOpen()) {
                    commandAction(selectCommand, this);
                }
                break;
            case 6:
                if (alert != null) {
                    return;
                }
                if (action != null) {
                    if (action.moveDown()) {
                        requestRepaint(8);
                    }
                    break;
                }
                if (menu != null) {
                    menu.moveDown();
                    requestRepaint(4);
                    break;
                }
                switch (currentScreen) {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49:
                        listForm.nextItem();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 6:
                        if (tabBar.getTab(tabBar.selected).scrollDown()) {
                            requestRepaint(2);
                        }
                        break;
                    case 7:
                        if (pagedView.moveDown()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                        break;
                    case 10:
                        contactList.moveDown();
                        requestRepaint(2);
                        break;
                    case 47:
                        ds.moveDown();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 48:
                        if (pageLines > 1) {
                            pageView.moveDown();
                            requestRepaint(2);
                        }
                        break;
                    case 50:
                        if (gridPanel.moveDown()) {
                            requestRepaint(2);
                        }
                        break;
                    case 55:
                        if (messageList.moveDown()) {
                            requestRepaint(2);
                        }
                        break;
                    default:
                        (currentScreen == 8 ? listForm : form).focusNext();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                }
                break;
            case 8:
                if (alert != null) {
                    return;
                }
                // While a popup or a menu is open, fire runs the default command, if there is one,
                // and nothing else.
                if (!popupStack.isEmpty()) {
                    if (defaultCommand != null) {
                        commandAction(defaultCommand, this);
                    }
                    break;
                }
                if (!menuStack.isEmpty()) {
                    if (defaultCommand != null) {
                        commandAction(defaultCommand, this);
                    }
                    break;
                }
                // On the contact list, fire depends on the contact type: 6 opens the portal page,
                // 1 opens the action menu, 0 toggles expansion and 8 opens a status update. Any
                // other type does nothing.
                if (currentScreen == 10) {
                    Contact selected = contactList.getContact(contactList.getSelectedIndex());
                    if (selected.type == 6) {
                        openPage(portalUrl, null, true);
                        pageView.load(portalUrl, null);
                        return;
                    }
                    if (selected.type == 1) {
                        menuStack.addElement(buildActionMenu(selected, true, false));
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (selected.type == 0) {
                        contactList.setExpanded(!selected.expanded, contactList.getSelectedIndex());
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (selected.type == 8) {
                        showStatusUpdate();
                        return;
                    }
                    break;
                }
                if (currentScreen == 48) {
                    // The open command is skipped while a page is loading, but select always runs.
                    if (!pageLoading) {
                        commandAction(openCommand, this);
                    }
                    commandAction(selectCommand, this);
                    break;
                }
                if (currentScreen == 6) {
                    commandAction(openCommand, this);
                    commandAction(selectCommand, this);
                    break;
                }
                if (currentScreen == 55) {
                    handleCommand();
                    break;
                }
                if (currentScreen == 50) {
                    // A negative selectedIndex means no cell is chosen, so fire does nothing.
                    if (gridPanel.selectedIndex >= 0) {
                        commandAction(defaultCommand, this);
                        commandAction(selectCommand, this);
                    }
                    break;
                }
                // While the text box is shown, fire sends only in mode 7; other modes ignore it.
                if (display.getCurrent() == textBox) {
                    if (textBoxMode == 7) {
                        commandAction(sendCommand, this);
                    }
                    break;
                }
                if (defaultCommand != null) {
                    commandAction(defaultCommand, this);
                }
                break;
            default:
                // Other keys: 49 is '1', 51 is '3', 55 is '7', 57 is '9' and 35 is '#'. On the
                // contact list, 3 and 9 page up and down, 1 and 7 jump to the top and bottom, and
                // # opens the history menu.
                if (menuStack.isEmpty()) {
                    if (currentScreen == 10) {
                        if (keyCode == 51) {
                            contactList.pageUp();
                            break;
                        }
                        if (keyCode == 57) {
                            contactList.pageDown();
                            break;
                        }
                        if (keyCode == 49) {
                            contactList.jumpToTop();
                            break;
                        }
                        if (keyCode == 55) {
                            contactList.jumpToBottom();
                            break;
                        }
                        if (keyCode == 35) {
                            if (peekMenu() == null && peekPage() == null) {
                                // If the history is empty, no menu opens. The menu is built once
                                // for this test and again for the push.
                                if (buildHistoryMenu().itemCount() == 0) {
                                    return;
                                }
                                menuStack.addElement(buildHistoryMenu());
                                requestRepaint(Integer.MAX_VALUE);
                            }
                            return;
                        }
                        break;
                    }
                    if (currentScreen == 48) {
                        if (keyCode == 57) {
                            pageView.pageDown();
                            break;
                        }
                        if (keyCode == 51) {
                            pageView.pageUp();
                            break;
                        }
                        if (keyCode == 35) {
                            if (peekMenu() == null && peekPage() == null) {
                                if (buildHistoryMenu().itemCount() == 0) {
                                    return;
                                }
                                menuStack.addElement(buildHistoryMenu());
                                requestRepaint(Integer.MAX_VALUE);
                            }
                            return;
                        }
                        break;
                    }
                    if (currentScreen == 7) {
                        if (keyCode == 57) {
                            if (pagedView.pageDown()) {
                                requestRepaint(Integer.MAX_VALUE);
                            }
                            break;
                        }
                        if (keyCode == 51 && pagedView.pageUp()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                        break;
                    }
                    // Screens 6 and 50 share the # handling below. Of the other screens, only 55
                    // handles keys here.
                    if (currentScreen != 6 && currentScreen != 50) {
                        if (currentScreen == 55) {
                            if (keyCode == 51) {
                                messageList.pageUp();
                            } else if (keyCode == 57) {
                                messageList.pageDown();
                            } else if (keyCode == 35) {
                                if (peekMenu() != null || peekPage() != null) {
                                    return;
                                }
                                if (buildHistoryMenu().itemCount() == 0) {
                                    return;
                                }
                                // On the messages screen, the view is reset before the history
                                // menu is pushed.
                                resetView();
                                menuStack.addElement(buildHistoryMenu());
                            }
                            // Screen 55 repaints after any key, including keys it does not handle.
                            requestRepaint(Integer.MAX_VALUE);
                        }
                        break;
                    }
                    if (keyCode == 35) {
                        if (peekMenu() == null && peekPage() == null) {
                            if (buildHistoryMenu().itemCount() == 0) {
                                return;
                            }
                            menuStack.addElement(buildHistoryMenu());
                            requestRepaint(Integer.MAX_VALUE);
                        }
                        return;
                    }
                    if (currentScreen == 50) {
                        if (keyCode == 57) {
                            gridPanel.pageDown();
                            break;
                        }
                        if (keyCode == 51) {
                            gridPanel.pageUp();
                            break;
                        }
                        if (keyCode == 49) {
                            gridPanel.jumpToTop();
                            break;
                        }
                        if (keyCode == 55) {
                            gridPanel.jumpToBottom();
                        }
                    }
                    break;
                }
                // With menus open and no popup, 9 and 3 page the top menu, and # resets the view
                // only when that menu belongs to screen 47.
                if (popupStack.isEmpty()) {
                    Element top = peekMenu();
                    if (keyCode == 57) {
                        top.pageDown();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    }
                    if (keyCode == 51) {
                        top.pageUp();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    }
                    if (keyCode == 35 && top.screenId == 47) {
                        resetView();
                        requestRepaint(Integer.MAX_VALUE);
                    }
                }
                break;
        }
    }

    /**
     * Repeats re-enter keyPressed, so the same rules apply. On the contact list, repeating stops
     * at the first item going up and at the last going down.
     */
    protected void keyRepeated(int keyCode) {
        int gameAction = getGameAction(keyCode);
        Element menu = peekMenu();
        Action action = peekPage();
        // Only up and down repeat
        if (gameAction == 1 || gameAction == 6) {
            // An open alert blocks repeats just as it blocks presses.
            if (alert != null) {
                return;
            }
            if (action != null) {
                keyPressed(keyCode);
            } else if (menu != null) {
                keyPressed(keyCode);
            } else {
                switch (currentScreen) {
                    case 10:
                        if (gameAction == 1) {
                            if (contactList.getSelectedIndex() == 0) {
                                return;
                            }
                            keyPressed(keyCode);
                            break;
                        }
                        if (gameAction == 6) {
                            if (contactList.lastIndex(contactList.getSelectedIndex()) == contactList.getSelectedIndex()) {
                                return;
                            }
                            keyPressed(keyCode);
                        }
                        break;
                    case 48:
                        if (pageLines > 1) {
                            keyPressed(keyCode);
                        }
                        break;
                    default:
                        keyPressed(keyCode);
                        break;
                }
            }
        }
    }

    /**
     * Listeners form a stack; the most recently added one is the top.
     */
    public void addListener(ProfileRecord l) {
        synchronized (listeners) {
            listeners.addElement(l);
        }
    }

    /**
     * This removes the most recently added listener. At least one must be present, or
     * removeElementAt(-1) throws ArrayIndexOutOfBoundsException.
     */
    public void removeListener() {
        synchronized (this) {
            listeners.removeElementAt(listeners.size()-1);
        }
    }

    /**
     * Returns null when no listener is registered.
     */
    public ProfileRecord topListener() {
        synchronized (listeners) {
            if (listeners.size() > 0) {
                return (ProfileRecord) listeners.elementAt(listeners.size()-1);
            }
            return null;
        }
    }

    /**
     * If the "Server" store exists and holds records, every record store of the suite is deleted,
     * "Server" included. A missing "Server" store makes openRecordStore throw, and then nothing is
     * deleted.
     */
    public static void clearServerStore() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Server", false);
            int numRecords = store.getNumRecords();
            if (numRecords>0) {
                // The store is closed before deleting, because deleteRecordStore refuses a store
                // that is still open.
                closeStore(store);
                // listRecordStores returns null only when the suite owns no store, and "Server"
                // was just opened.
                String[] stores = RecordStore.listRecordStores();
                int c = 0;
                while (c < stores.length) {
                    try {
                        // A failed delete is skipped so the remaining stores are still tried.
                        RecordStore.deleteRecordStore(stores[c]);
                    } catch (Exception e) { }
                    c++;
                }
            }
        } catch (Exception e) {

        } finally {
            closeStore(store);
        }
    }

    /**
     * With forms, this builds screen 17 and fills the contact and account fields; otherwise it
     * falls back to a prompt. When silent is true, no repaint is requested.
     */
    private void showContactForm(boolean silent, Contact target) {
        if (useForms) {
            currentScreen = 17;
            resetView();
            form = new FormView(Strings.get(178), 17, null);
            // Cleared when the contact field is removed, which keeps the last field
            int removeLast = 1;
            for (int index = 0; index < form.getItemCount(); index++) {
                if (form.getItemType(index) == 0 || form.getItemType(index) == 3) {
                    if (form.getItemName(index) != null && form.getItemName(index).equals(Strings.get(191))) {
                        // For a contact with a user name, the value is the user name and the text
                        // shows the name with it. The display name is preferred over the full
                        // name; displayName "Ann" and userName "ann1" give "Ann (ann1)".
                        if (target.type == 1 && target.userName != null) {
                            form.setItemValue(index, target.userName);
                            if (target.fullName != null || target.displayName != null) {
                                String label = new StringBuffer(String.valueOf(target.displayName != null ? target.displayName : target.fullName)).append(" (")
                                        .append(target.userName).append(")").toString();
                                form.setItemText(index, label);
                            }
                        } else if (target.type == 1) {
                            if (target.fullName != null || target.displayName != null) {
                                form.setItemValue(index, target.displayName != null ? target.displayName : target.fullName);
                                form.setItemText(index, target.displayName != null ? target.displayName : target.fullName);
                            }
                        } else {
                            form.removeItem(index);
                            removeLast = 0;
                        }
                    } else if (form.getItemName(index) != null && form.getItemName(index).equals(Strings.get(192))) {
                        // Handling stops at the account field, so later fields are not examined.
                        form.setItemValue(index, accountName);
                        form.setItemText(index, accountName);
                        if (removeLast != 0) {
                            // A type-5 item must follow the account field; the scan stops only
                            // when it reaches one.
                            for (; form.getItemType(index) != 5; index++) {}
                            form.removeItem(index);
                        }
                        break;
                    }
                }
            }
        } else {
            PLATFORM_MOTO_V3 = true;
            showPrompt(Strings.get(3), 23, Strings.get(144), currentScreen, 3);
        }
        if (!silent) {
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * path is relative to the root of the application's resources, and a leading slash is added.
     * Any exception gives null. The stream is closed on every path.
     */
    public static ProfileRecord loadResource(String path){
        ProfileRecord data = new ProfileRecord();
        InputStream is = null;
        try {
            is = (new Object()).getClass().getResourceAsStream("/" + path);
            data.read(is);
            return data;
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e){}
        }
    }

    /**
     * A saved theme is used only when the flag is false and the stored token matches the current
     * config value. Otherwise the theme store "33" and token store "37" are deleted, and the
     * bundled "default_theme" is used.
     */
    public static ProfileRecord loadSavedTheme(boolean onlyUseInSlasherMode) {
        ProfileRecord profile = null;
        openStore = null;
        // hasSavedToken also uses openStore, so it runs before openStore is reassigned for the
        // theme.
        boolean m = !onlyUseInSlasherMode && MainCanvas.hasSavedToken();
        if (m) {
            try {
                openStore = RecordStore.openRecordStore("33", false);
                profile = new ProfileRecord();
                // saveTheme writes the theme as the only record, so it has ID 1.
                InputStream inputStream = new ByteArrayInputStream(openStore.getRecord(1));
                profile.read(inputStream);
            } catch (Exception ex) { } finally {
                closeStore(openStore);
            }
        } else {
            try {
                RecordStore.deleteRecordStore("33");
                RecordStore.deleteRecordStore("37");
            } catch (Exception e) { }
        }
        if (profile == null) {
            profile = loadResource("default_theme");
        }
        return profile;
    }

    /**
     * Loads the config and compares its first value with the string stored in record 1 of "37".
     * The result is false when either is missing. The bytes are decoded with the platform default
     * encoding.
     */
    public static boolean hasSavedToken() {
        String w = null;
        AppConfig.load();
        try {
            openStore = RecordStore.openRecordStore("37", false);
            w = new String(openStore.getRecord(1));
        } catch (Exception ex) { } finally {
            closeStore(openStore);
        }
        return (AppConfig.values[0] != null && w != null && AppConfig.values[0].equals(w)) ? true : false;
    }

    /**
     * Both stores are deleted and recreated so that each new store numbers its only record 1,
     * which is the ID the loaders read. A failure in either write is ignored and leaves that store
     * empty or absent.
     */
    public static void saveTheme(ProfileRecord profile) {
        openStore = null;
        // Clear old records
        try {
            RecordStore.deleteRecordStore("33");
            RecordStore.deleteRecordStore("37");
        } catch (Exception e) { }
        // Theme
        try {
            byte[] t = profile.toBytes();
            openStore = RecordStore.openRecordStore("33", true);
            openStore.addRecord(t, 0, t.length);
        } catch (Exception ex2) { } finally {
            closeStore(openStore);
        }
        // Token
        try {
            openStore = RecordStore.openRecordStore("37", true);
            // If the config value is null, the exception is caught and no token is stored, so
            // hasSavedToken then returns false.
            openStore.addRecord(AppConfig.values[0].getBytes(), 0, AppConfig.values[0].length());
        } catch (Exception ex) { } finally {
            closeStore(openStore);
        }
    }

    /**
     * index is a record ID, and IDs start at 1. Store "32" is created if absent. The result is
     * null when the store is empty, the ID does not exist or any other error occurs.
     */
    public static String loadRecordString(int index) {
        openStore = null;
        try {
            openStore = RecordStore.openRecordStore("32", true);
            int numRec = openStore.getNumRecords();
            if (numRec == 0) {
                return null;
            }
            byte[] data = openStore.getRecord(index);
            return new String(data);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(openStore);
        }
    }
}
