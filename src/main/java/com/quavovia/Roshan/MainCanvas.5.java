package com.quavovia.Roshan;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import unnamed.Account;
import unnamed.Action;
import unnamed.Alert;
import unnamed.AlertDialog;
import unnamed.AlertItem;
import unnamed.Board;
import unnamed.ChatController;
import unnamed.ChatPanel;
import unnamed.Choice;
import unnamed.Clock;
import unnamed.Contact;
import unnamed.DataStore;
import unnamed.Dialog;
import unnamed.Element;
import unnamed.FormItem;
import unnamed.ImageCache;
import unnamed.ListEntry;
import unnamed.LoginForm;
import unnamed.MapPanel;
import unnamed.ProfileRecord;

/**
 * Main canvas of the MIDlet. It also listens for soft-key commands on every screen it shows,
 * including its own TextBox and Form. currentScreen, currentMenu, the dialog stack and many shared
 * statics together select what each command does, so a new screen or menu number must be added to
 * every switch that routes it.
 */
public class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static int upgrade;
    public static int screenWidth;
    public static int screenHeight;
    public static int contentHeight;
    public Vector items = new Vector();
    private Main midlet;
    public Board board = null;
    public ChatPanel chatPanel = null;
    private LoginForm friendsPanel = null;
    public ServerConnection configStore = null;
    public ChatController chatController = null;
    public ImageCache cursor;
    public Clock clock = new Clock();
    private MapPanel mapPanel = null;
    public static int currentScreen3 = 1;
    public AlertDialog dialog = null;
    public AlertDialog altForm = null;
    public DataStore accountSession = null;
    public Contact currentItem;
    public Contact currentItem2;
    public Vector pendingItems = new Vector();
    public int retryCount = 0;
    public static int tickCount = 0;
    public static int errorCode = 0;
    public static boolean isBusy = false;
    public static boolean autoScroll = true;
    public static boolean busy3 = false;
    public static boolean clearCacheRequested = false;
    public static int previousScreen = 1;
    public int level = 1;
    public static String userName;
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
    public static boolean isInitialized = false;
    public static boolean pendingFlag = false;
    public static int stepCounter = 1;
    public static String lastUserName = null;
    public static String pendingPhotoUrl;
    public int menuState = 0;
    public static boolean busy = false;
    private static boolean hasMore = false;
    public static int itemCount = 0;
    public static Vector recentList = new Vector();
    public static Vector mainItems = new Vector();
    public static int currentMenu = 0;
    private TextBox inputBox;
    public Display display;
    /**
     * Holds the text from the first step of two-step prompts, such as the message before the
     * number is asked for.
     */
    public static String lastInput = "";
    public static String errorText = "";
    private static boolean alertShown = false;
    private static boolean canSubmitSecond = false;
    public static int currentScreen;
    public ProfileRecord profileRecord = null;

    /* For resetting server connection */
    public static boolean reconnectPending = false;

    public static String homeUrl = null;
    public static String profileUrl = null;
    public static String friendsUrl = null;
    public static String chatUrl = null;
    public static String groupUrl = null;
    public static String mailUrl = null;
    public static String galleryUrl = null;
    public static String topUrl = null;
    public static String shopUrl = null;
    public static String gamesUrl = null;
    public static String newsUrl = null;
    public static String cidUrl = null;
    public static String presenceUrl = null;
    public static String helpUrl = null;
    public static String settingsUrl = null;
    public static String aboutUrl = null;
    public static String pageUrlPrefix = null;
    public static boolean hasAltFlag = false;
    public static String inputText = null;
    private static Account activeItem = null;
    private static Contact newRoom = null;
    /**
     * Selection taken from the chat controller on the browser screen. Index 0 is the action kind,
     * index 1 the link, index 2 an extra value. It stays set after use, so accept/send on menu 32
     * can still read the link.
     */
    private static String[] menuArgs = null;
    private static String[] responseParts = null;
    public static boolean busy2 = false;
    private static boolean firstRun = true;
    private static boolean hasSharedFlag = false;
    private static String serverHost = null;
    private static String valueA = null;
    private static String nameValue = null;
    private static String startValue = null;
    private static String endValue = null;
    private static String textValue = null;
    private static String idValue = null;
    private static String groupValue = null;
    private static String dataOne = null;
    private static String dataTwo = null;
    private static String dataThree = null;
    private static String dataFour = null;
    private static String urlValue = null;
    private static String portValue = null;
    private static boolean useSocket = false;
    private static boolean useHttp = false;
    private static String currentKey = null;
    private static String currentValue = null;
    private static boolean currentValid = false;
    /**
     * Starts at 1 and is raised to 99 when option 176 is ticked on a submitted form.
     */
    public static int maxLength = 1;
    public static String pageLimit = null;
    public static String sessionKey = null;
    public static boolean groupMode = false;
    /**
     * Mobile numbers that match, row by row, the contact picker built in non-group mode. It is
     * rebuilt each time that picker opens.
     */
    public static Vector groupNames = null;

    private Command backCommand;
    private Command addCommand;
    private Command cancelCommand;
    private Command actionCommand;
    private Command cmdCancel2;
    private Command cancelCommand2;
    private Command nextCommand;
    private Command cmdUse;
    private Command activeCommand;
    private Command cmdStart;
    private Command acceptCommand;
    private Command cmdSend;
    private Command backHomeCommand;
    private Command cmdOk;
    private Command closeCommand;
    private Command appendCommand;
    private Command cmdAdd;
    private Command attachCommand;
    private Command cmdCancel;
    private Command backupCommand;
    private Command cmdNo;

    public Dialog activeDialog;
    /**
     * Stack of open menus (Element). Commands act on the most recently pushed menu, and clearing
     * it closes every menu at once.
     */
    public Vector dialogStack;
    public Vector activeItems;
    public static boolean fetchBusy = false;
    public static Vector alertQueue = new Vector();
    public Form mainForm = new Form(StringResources.get(127));
    public static int selectedAccountIndex;
    public static String pendingPath2;
    public static ProfileRecord pendingProfile;

    /**
     * Dispatches soft-key commands according to the current screen and menu.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == closeCommand) {
            popPage();
            // The head of alertQueue is the alert currently shown, so it is dropped when closed.
            // An empty queue is left alone.
            if (alertQueue.size() > 0) {
                alertQueue.removeElementAt(0);
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }
        if (command == backHomeCommand) {
            if (currentMenu == 51) {
                // With currentMenu 51 the queue is expected to hold the alert being shown.
                // elementAt(0) on an empty queue throws ArrayIndexOutOfBoundsException.
                if (((AlertItem) alertQueue.elementAt(0)).url != null) {
                    loadPage(((AlertItem) alertQueue.elementAt(0)).url, null, true);
                }
                // The request for this alert's key is sent whether or not a page was opened for it
                // above.
                configStore.requestPage((byte) 1, ((AlertItem) alertQueue.elementAt(0)).key);
            } else if (currentMenu == 67) {
                // The record named "l" stores pairs of strings. The favourites menu shows keys 2,
                // 4, 6 and so on. Picking row n reads the key just before its label, 2n+1. For
                // example, row 0 reads key 1 and row 2 reads key 5.
                pendingPath2 = loadResource("l").getString((short) (peekMenu().selected * 2 + 1));
                pendingProfile = loadResource(pendingPath2);
                setItemValue(pendingPath2);
                // Menus and the page are closed before the wait dialog, so the dialog is not
                // hidden behind them.
                clearMenus();
                popPage();
                requestRepaint(Integer.MAX_VALUE);
                showWaitDialog(StringResources.get(174));
                configStore.sendRequest((short) 300);
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }
        if (command == cmdOk) {
            if (currentScreen == 56) {
                // Leaving screen 56 returns to screen 6, unless tab 2 is selected. In that case it
                // goes to screen 55 with the pending photo URL cleared.
                if (this.board.current != 2) {
                    currentScreen = 6;
                } else {
                    currentScreen = 55;
                    busy2 = true;
                    pendingPhotoUrl = null;
                }
            }
            if (currentMenu == 51) {
                showWaitDialog(StringResources.get(234));
                configStore.requestPage((byte) 0, ((AlertItem) alertQueue.elementAt(0)).key);
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            popPage();
            clearMenus();
            requestRepaint(Integer.MAX_VALUE);
            return;
        }
        if (command == cmdAdd) {
            currentScreen = 7;
            display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == attachCommand) {
            currentScreen = 6;
            activeItem = this.board.getAccount(this.board.current);
            // Only account types 3 and 2 send a request: 707 for type 3, 754 for type 2. Other
            // types just return to screen 6.
            if (activeItem.getType() == 3 || activeItem.getType() == 2) {
                currentMenu = 44;
                showWaitDialog(StringResources.get(168));
                if (activeItem.getType() == 3) {
                    configStore.sendRequest((short) 707, activeItem.chatId);
                } else {
                    configStore.sendRequest((short) 754, activeItem.chatId);
                }
            }
            // activeItem is a shared static; it is cleared so it holds no account once this action
            // ends.
            activeItem = null;
        } else if (command == appendCommand) {
            inputText = inputBox.getString();
            // The clock time plus a trailing space is appended to any existing text, or becomes
            // the whole text. For example, "hi" followed by time "12:05" gives "hi12:05 ".
            if (hasInputText()) {
                inputText = inputText.concat(new StringBuffer(String.valueOf(Clock.getTime())).append(" ").toString());
            } else {
                inputText = new StringBuffer(String.valueOf(Clock.getTime())).append(" ").toString();
                // Only an empty time string makes the text blank. The box is then left unchanged.
                if (inputText.trim().length() == 0) {
                    return;
                }
            }
            inputBox.setString(inputText);
            display.setCurrent(inputBox);
        } else if (command == acceptCommand) {
            if (currentMenu == 51) {
                showWaitDialog(StringResources.get(234));
                configStore.requestPage((byte) 1, ((AlertItem) alertQueue.elementAt(0)).key);
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (currentMenu == 62) {
                // exitApp does not end this method. Execution continues into the checks below.
                midlet.exitApp();
            }
            if (currentScreen == 48 && currentMenu == 32) {
                invokeNativeBrowser(menuArgs[1]);
            } else {
                itemCount = 0;
                // An existing browser tab is reused when one is found at an index above 0.
                // Otherwise a new type 7 tab is added.
                int tab = this.board.findBrowserTab();
                if (tab > 0) {
                    this.board.select(tab);
                } else {
                    this.board.addTab(7, null, true);
                }
                // A new controller is created on every open, so earlier browsing history is not
                // kept.
                this.chatController = new ChatController(this, configStore);
                currentScreen = 48;
                configStore.sendRequest((short) 998, getSessionRecord().getString((short) 5));
                popPage();
                removeListener();
                requestRepaint(Integer.MAX_VALUE);
            }
        } else if (command == cmdSend) {
            if (currentMenu == 51) {
                showWaitDialog(StringResources.get(234));
                configStore.requestPage((byte) 0, ((AlertItem) alertQueue.elementAt(0)).key);
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (currentScreen == 48 && currentMenu == 32) {
                // The exception text is appended to message 309 and shown. The page is popped
                // either way.
                try {
                    ((MIDlet) midlet).platformRequest(menuArgs[1]);
                } catch (Exception ex) {
                    addMessage(new StringBuffer(String.valueOf(StringResources.get(309))).append(ex.getMessage()).toString(),
                            currentMenu, StringResources.get(113), currentScreen, 2);
                }
            } else {
                removeListener();
            }
            popPage();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == cmdStart) {
            friendsPanel.mode = 1;
            display.setCurrent(this);
            friendsPanel.start();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == backupCommand) {
            currentMenu = 7;
            clearMenus();
            // A fresh box each time: empty title and text, up to 320 characters, constraints 0
            // (TextField.ANY).
            inputBox = new TextBox("", "", 320, 0);
            inputBox.addCommand(cancelCommand2);
            inputBox.addCommand(cancelCommand);
            inputBox.addCommand(cmdAdd);
            // The attach command is offered only for account types 2 and 3, the same types the
            // attach handler acts on.
            if (this.board.getAccount(this.board.current).getType() == 2
                    || this.board.getAccount(this.board.current).getType() == 3) {
                inputBox.addCommand(attachCommand);
            }
            inputBox.setCommandListener(this);
            inputBox.setTitle(StringResources.get(332));
            display.setCurrent(inputBox);
            activeCommand = cancelCommand2;
        } else if (command == cmdNo) {
            Element menu = new Element(45, StringResources.get(331));
            // Copies the items of the first side menu positioned "RIGHT" that has items, and takes
            // its title. Only that one menu is used.
            if (StringResources.hasItems(ChatController.menus)) {
                for (int i = 0; i < ChatController.menus.size(); i++) {
                    Element side = (Element) ChatController.menus.elementAt(i);
                    if (side.position.compareTo("RIGHT") == 0 && StringResources.hasItems(side.items)) {
                        for (int j = 0; j < side.items.size(); j++) {
                            Choice choice = (Choice) side.items.elementAt(j);
                            menu.addItem(choice.id, choice.label, choice.url);
                        }
                        menu.setTitle(side.getTitle());
                        break;
                    }
                }
                // The back entry (label 31) is added only when history holds more than one page,
                // so going back always has a page to load.
                if (ChatController.history.size() > 1) {
                    menu.addItem(-1, StringResources.get(31), (byte) 1, null, -1, false, null);
                }
            }
            menu.layout();
            dialogStack.addElement(menu);
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == backCommand) {
            switch (currentScreen) {
                case 1:
                    currentScreen = 10;
                    break;
                case 7:
                    currentScreen = 6;
                    display.setCurrent(inputBox);
                    break;
                case 12:
                    currentScreen = 11;
                    break;
                case 18:
                    currentScreen = dialog.returnScreen;
                    break;
                case 35:
                    currentScreen = 56;
                    break;
                case 36:
                    currentScreen = 30;
                    break;
                case 45:
                case 47:
                    // Cases 45 and 47 share this branch, so the screen is tested again. The
                    // display returns to the canvas before the form panel is stopped and released,
                    // because that panel lives on mainForm.
                    if (currentScreen == 47) {
                        mapPanel = null;
                    } else if (currentScreen == 45) {
                        display.setCurrent(this);
                        friendsPanel.stop();
                        friendsPanel = null;
                    }
                    currentScreen = 6;
                    // Both panel screens go back to the current chat tab and refresh it.
                    this.board.refresh(this.board.current);
                    break;
                default:
                    break;
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == addCommand) {
            if (currentScreen == 6) {
                dialogStack.addElement(buildChatMenu());
            } else if (currentScreen == 10) {
                Contact contact = chatPanel.getContact(chatPanel.getSelected());
                // The menu depends on the selected contact's type: 6, 0, 1 or 8. Other types open
                // no menu.
                if (contact.type == 6) {
                    dialogStack.addElement(buildItemMenu(contact));
                } else if (contact.type == 0) {
                    dialogStack.addElement(buildDetailMenu(contact, false));
                } else if (contact.type == 1) {
                    dialogStack.addElement(buildActionMenu(contact, false, false));
                } else if (contact.type == 8) {
                    dialogStack.addElement(buildListMenu(false));
                }
            } else if (currentScreen == 48) {
                Element menu = new Element(38, StringResources.get(182));
                // On tab 1 with an active index, the browser menu has only entry 129.
                if (this.board.current == 1 && ChatController.activeIndex >= 0) {
                    menu.addItem(-1, StringResources.get(129), (byte) 1, null, -1, false, null);
                } else {
                    // When hasMore is set, one of labels 65, 100 or 269 is added depending on the
                    // controller type: 65 for most types, 100 for types 3, 8 and 4, 269 for types
                    // 2 and 6. Choosing any of them re-runs this method as cmdCancel2.
                    if (hasMore) {
                        int type = this.chatController.getType();
                        if (type != 2 && type != 6) {
                            if (type != 3 && type != 8 && type != 4) {
                                menu.addItem(-1, StringResources.get(65), (byte) 1, null, -1, false, null, true);
                            } else {
                                menu.addItem(-1, StringResources.get(100), (byte) 1, null, -1, false, null, true);
                            }
                        } else {
                            menu.addItem(-1, StringResources.get(269), (byte) 1, null, -1, false, null, true);
                        }
                    }
                    if (StringResources.hasItems(ChatController.menus)) {
                        // Only the first side menu is read, and only when its position is "LEFT".
                        Element side = (Element) ChatController.menus.elementAt(0);
                        if (side.position.compareTo("LEFT") == 0) {
                            for (int i = 0; i < side.items.size(); i++) {
                                Choice choice = (Choice) side.items.elementAt(i);
                                menu.addItem(choice.id, choice.label, choice.url);
                            }
                            menu.setTitle(side.getTitle());
                        }
                    }
                    menu.addItem(-1, StringResources.get(67), (byte) 1, null, -1, false, null);
                }
                menu.layout();
                dialogStack.addElement(menu);
            } else if (currentScreen == 50) {
                // A menu opens when there are main items or the cursor index is 0 or more. The
                // flag passed reflects whether the cursor index is valid. With neither, no menu is
                // pushed.
                if (mainItems.size() > 0) {
                    if (this.cursor.index >= 0) {
                        dialogStack.addElement(buildMainMenu(true));
                    } else {
                        dialogStack.addElement(buildMainMenu(false));
                    }
                } else if (this.cursor.index >= 0) {
                    dialogStack.addElement(buildMainMenu(true));
                }
            } else if (currentScreen == 55) {
                dialogStack.addElement(buildPathMenu());
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == cancelCommand) {
            // menu and page are read before branching. Cancel then closes, in priority order: the
            // wait dialog (which also cancels the request), the input box, the top page, the top
            // menu, and finally the form dialog.
            Element menu = peekMenu();
            Action page = peekPage();
            if (activeDialog != null) {
                activeDialog.close();
                activeDialog = null;
                configStore.cancelRequest();
                requestRepaint(Integer.MAX_VALUE);
            } else if (display.getCurrent() == inputBox) {
                switch (currentMenu) {
                    case 0:
                        // Cancelling a box opened for menu 0 on a tab above 2 marks currentMenu
                        // 66.
                        if (this.board.current > 2) {
                            currentMenu = 66;
                        }
                        break;
                    case 2:
                        // Cancelling the message box for menu 2 reopens the number prompt with the
                        // saved text, or "" if none.
                        showTextBox(StringResources.get(293), lastInput != null ? lastInput : "", 160, 0, 1);
                        return;
                    case 5:
                        showTextBox(StringResources.get(189), "", 320, 3, 4);
                        return;
                    case 6:
                        currentScreen = 17;
                        break;
                    case 13:
                        currentScreen = 41;
                        break;
                    case 15:
                        currentScreen = 40;
                        break;
                    default:
                        break;
                }
                // Screen 7 exists only while a box is shown, so it falls back to the chat screen
                // 6.
                if (currentScreen == 7) {
                    currentScreen = 6;
                }
                display.setCurrent(this);
                requestRepaint(Integer.MAX_VALUE);
            } else if (page != null) {
                switch (page.type) {
                    case 40:
                        previousScreen = 9;
                        busy3 = false;
                        break;
                    default:
                        break;
                }
                // Screen 17 has a second page beneath the top one, so both are popped.
                if (currentScreen == 17) {
                    popPage();
                }
                popPage();
                requestRepaint(Integer.MAX_VALUE);
            } else if (menu != null) {
                switch (menu.type) {
                    case 24:
                        menuState = 2;
                        break;
                    case 28:
                        // Closing menu 28 from a type 7 board entry returns to browser screen 48.
                        if (((ListEntry) this.board.entries.elementAt(this.board.current)).type == 7) {
                            currentScreen = 48;
                        }
                        break;
                    case 44:
                        if (currentMenu == 44) {
                            currentMenu = -1;
                        }
                        break;
                    default:
                        break;
                }
                popMenu();
                requestRepaint(Integer.MAX_VALUE);
            } else {
                // When the selected row is an open dropdown (type 12), cancel only closes that
                // dropdown.
                if (dialog.getType(dialog.getSelected()) == 12 && dialog.isChecked(dialog.getSelected())) {
                    dialog.setChecked(dialog.getSelected(), false);
                    dialog.closeDropdown(dialog.getSelected());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Screens 14 and 30 return to screen 15 and pop the page. Every other screen goes
                // through the switch.
                if (currentScreen != 14 && currentScreen != 30) {
                    switch (currentScreen) {
                        case 11:
                            if (this.board.current != 2) {
                                currentScreen = 6;
                            } else {
                                busy2 = true;
                                currentScreen = 55;
                                pendingPhotoUrl = null;
                            }
                            clearMenus();
                            break;
                        case 13:
                            // With no stored string at index 1, the user returns to screen 49;
                            // otherwise to 54.
                            if (loadString(1) == null) {
                                currentScreen = 49;
                                break;
                            }
                            currentScreen = 54;
                            break;
                        case 22:
                            // With menuState 0, levels 85 to 88 each raise their own flag before
                            // the flow advances: confirming, autoSave, isInitialized, keepAlive.
                            // menuState 2 instead returns to the contacts screen with menuState 4.
                            if (menuState == 0) {
                                switch (level) {
                                    case 85:
                                        confirming = true;
                                        break;
                                    case 86:
                                        autoSave = true;
                                        break;
                                    case 87:
                                        isInitialized = true;
                                        break;
                                    case 88:
                                        keepAlive = true;
                                        break;
                                    default:
                                        break;
                                }
                                advanceFlow(3);
                                break;
                            }
                            if (menuState == 2) {
                                menuState = 4;
                                currentScreen = 10;
                            }
                            break;
                        case 40:
                            currentScreen = 41;
                            break;
                        case 43:
                            currentScreen = 49;
                            break;
                        case 47:
                            // Cancelling on the map screen resets it to its initial state and
                            // drops any captured data.
                            mapPanel.state = 0;
                            mapPanel.data = null;
                            mapPanel.status = StringResources.get(234);
                            break;
                        case 48:
                            busy = false;
                            break;
                        case 52:
                            currentScreen = 10;
                            break;
                        case 54:
                            currentScreen = 15;
                            break;
                        case 55:
                            {
                                busy2 = false;
                                // At step 1 there is nothing earlier to go back to. With a pending
                                // photo URL the user returns to screen 56. Otherwise the lines are
                                // cleared and a new session is started.
                                if (stepCounter == 1) {
                                    if (pendingPhotoUrl != null) {
                                        currentScreen = 56;
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    clock.lines.removeAllElements();
                                    startSession();
                                    break;
                                }
                                busy2 = false;
                                clock = new Clock();
                                clock.enabled = false;
                                String label = null;
                                if (pendingPhotoUrl != null) {
                                    label = StringResources.get(262);
                                } else {
                                    label = StringResources.get(37);
                                }
                                clock.add(2, label, null);
                                showDialog(2, StringResources.get(255));
                                // stepCounter is decremented before the call, so the request asks
                                // for the previous step. For example, cancelling at step 3
                                // requests step 2 and leaves stepCounter at 2. Repeated cancels
                                // walk back until step 1, which then leaves the browser.
                                configStore.requestPhotos(pendingPhotoUrl != null ? pendingPhotoUrl : null, --stepCounter, null);
                                break;
                            }
                        case 57:
                            // On tabs above 2, cancelling screen 57 returns to chat (screen 6)
                            // when currentMenu is 66, else to the browser (48). Lower tabs return
                            // to contacts (screen 10).
                            if (this.board.current > 2) {
                                if (currentMenu == 66) {
                                    currentScreen = 6;
                                    break;
                                }
                                currentScreen = 48;
                                break;
                            }
                            currentScreen = 10;
                            break;
                        default:
                            this.board.refresh(this.board.current);
                            break;
                    }
                } else {
                    currentScreen = 15;
                    popPage();
                    requestRepaint(Integer.MAX_VALUE);
                }
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == actionCommand) {
            // Screens 52 and 57 are forms, and select toggles their dropdowns below. Every other
            // screen acts on the top menu.
            if (currentScreen != 52 && currentScreen != 57) {
                Element menu = peekMenu();
                // With no menu open, or while busy, select instead cancels the controller's
                // current load.
                if (!dialogStack.isEmpty() && !busy) {
                    // Header rows in a menu are not selectable and are ignored.
                    if (!menu.isHeader(menu.selected)) {
                        String label = menu.getLabel(menu.selected);
                        switch (menu.type) {
                            case 1:
                            case 2:
                            case 3:
                            case 26:
                            case 39:
                            case 46:
                            case 51:
                                {
                                    // Menus with URLs load the URL and record it in history.
                                    // Nothing is inserted between the URL and the parameters, so a
                                    // URL must already end in a separator such as "?" or "&". For
                                    // example, "…?" plus contact 5 with presence 1 gives
                                    // "…?cid=5&pres=1".
                                    String url = menu.getUrl(menu.selected);
                                    if (url != null) {
                                        if (menu.type == 1) {
                                            currentItem2 = chatPanel.getContact(chatPanel.getSelected());
                                            loadPage(new StringBuffer(String.valueOf(url)).append("cid=").append(currentItem2.id)
                                                    .append("&pres=").append(currentItem2.presence).toString(), null, true);
                                        } else if (menu.type == 2) {
                                            currentItem = chatPanel.getContact(chatPanel.getSelected());
                                            loadPage(new StringBuffer(String.valueOf(url)).append("gid=").append(currentItem.groupId)
                                                    .toString(), null, true);
                                        } else {
                                            loadPage(url, null, true);
                                        }
                                        this.chatController.addHistory(url, null);
                                        return;
                                    }
                                    // A row without a URL falls through to the label checks after
                                    // the switch.
                                    break;
                                }
                            case 8:
                                // Menu 8 serves two purposes. Under currentMenu 33 it moves
                                // currentItem2 to the picked group. Under 34 it picks the group
                                // for accepting an invitation.
                                if (currentMenu == 33) {
                                    showWaitDialog(StringResources.get(234));
                                    configStore.moveContact(currentItem2.id, menu.getId(menu.selected));
                                    break;
                                }
                                if (currentMenu == 34) {
                                    // A row with id -1 and a label other than 213 opens a text box
                                    // for a new name instead of choosing an existing group.
                                    if (menu.getId(menu.selected) == -1
                                            && !menu.getLabel(menu.selected).equals(StringResources.get(213))) {
                                        popMenu();
                                        showTextBox(label.equals(StringResources.get(12)) ? StringResources.get(134)
                                                : StringResources.get(205), "", 320, 0, 0);
                                        return;
                                    }
                                    showWaitDialog(StringResources.get(234));
                                    // The head of items is the pending invitation, and index 0 is
                                    // its key. Access is made under the items monitor, as
                                    // everywhere else items is read or changed.
                                    synchronized (items) {
                                        responseParts = (String[]) items.firstElement();
                                        configStore.acceptInvitation(responseParts[0], alertShown, canSubmitSecond,
                                                menu.getId(menu.selected));
                                    }
                                }
                                break;
                            // Menu 9 sends the picked id and returns without a repaint; the wait
                            // dialog covers the screen.
                            case 9:
                                showWaitDialog(StringResources.get(54));
                                configStore.sendSelection(menu.getId(menu.selected));
                                return;
                            case 10:
                                if (label.equals(StringResources.get(5))) {
                                    dialogStack.addElement(buildMoreMenu());
                                } else if (label.equals(StringResources.get(261))) {
                                    currentMenu = 64;
                                    currentScreen = 56;
                                    clearMenus();
                                } else if (label.equals(StringResources.get(85))) {
                                    currentMenu = 64;
                                    pendingPhotoUrl = null;
                                    currentScreen = 11;
                                    dialog = new AlertDialog(StringResources.get(85), currentScreen, null);
                                    clearMenus();
                                } else if (label.equals(StringResources.get(140))) {
                                    showWaitDialog(StringResources.get(256));
                                    configStore.requestForm(1);
                                } else if (label.equals(StringResources.get(129))) {
                                    exitChat();
                                    clearMenus();
                                } else {
                                    String url = menu.getUrl(menu.selected);
                                    if (url != null) {
                                        handleUrl(url);
                                    }
                                }
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            case 25:
                                this.board.openChat(currentItem2, menu.getId(menu.selected), 1);
                                clearMenus();
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            case 27:
                                // The menu id becomes the level (85 to 88). The later dialogs and
                                // saves pick their keys from it.
                                level = menu.getId(menu.selected);
                                menuState = 2;
                                // With no profile record loaded yet, the record is requested
                                // instead, and no dialog opens now.
                                if (profileRecord == null) {
                                    showWaitDialog(StringResources.get(256));
                                    configStore.sendRequest((short) 905);
                                } else if (level == 85) {
                                    // Each level has its own gate flag: 85 hasFeatureA, 86
                                    // hasFeatureB, 87 hasFeatureD, 88 fileOn. When the flag is
                                    // clear, the edit dialog for that level opens on screen 22.
                                    // When it is set, the IM menu opens instead.
                                    if (!hasFeatureA) {
                                        dialog = new AlertDialog(StringResources.get(198), 22, StringResources.get(197));
                                        currentScreen = 22;
                                        clearMenus();
                                    } else {
                                        dialogStack.addElement(buildImMenu());
                                    }
                                } else if (level == 86) {
                                    if (!hasFeatureB) {
                                        dialog = new AlertDialog(StringResources.get(334), 22, StringResources.get(333));
                                        currentScreen = 22;
                                        clearMenus();
                                    } else {
                                        dialogStack.addElement(buildImMenu());
                                    }
                                } else if (level == 87) {
                                    if (!hasFeatureD) {
                                        dialog = new AlertDialog(StringResources.get(137), 22, StringResources.get(136));
                                        currentScreen = 22;
                                        clearMenus();
                                    } else {
                                        dialogStack.addElement(buildImMenu());
                                    }
                                } else if (level == 88) {
                                    if (!fileOn) {
                                        dialog = new AlertDialog(StringResources.get(18), 22, StringResources.get(17));
                                        currentScreen = 22;
                                        clearMenus();
                                    } else {
                                        dialogStack.addElement(buildImMenu());
                                    }
                                }
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            case 28:
                                if (menu.getLabel(menu.selected).equals(StringResources.get(127))) {
                                    try {
                                        currentScreen = 45;
                                        clearMenus();
                                        // mainForm is cleared before a new LoginForm is built on
                                        // it. If construction throws, the user goes back to the
                                        // chat tab with message 310.
                                        mainForm.deleteAll();
                                        friendsPanel = new LoginForm(this);
                                        display.setCurrent(mainForm);
                                    } catch (Exception ex) {
                                        display.setCurrent(this);
                                        this.board.refresh(this.board.current);
                                        addMessage(StringResources.get(310), currentMenu, StringResources.get(113), 6, 2);
                                        requestRepaint(Integer.MAX_VALUE);
                                    }
                                } else if (menu.getLabel(menu.selected).equals(StringResources.get(126))) {
                                    currentScreen = 47;
                                    clearMenus();
                                    mapPanel = new MapPanel(this);
                                    mapPanel.mode = 0;
                                    mapPanel.start();
                                    requestRepaint(Integer.MAX_VALUE);
                                } else if (menu.getLabel(menu.selected).equals(StringResources.get(128))) {
                                    // Under currentMenu 55 the home page opens with "pagetype=8".
                                    // Otherwise the top page opens.
                                    if (currentMenu == 55) {
                                        if (homeUrl == null) {
                                            showWaitDialog(StringResources.get(256));
                                            configStore.requestPage((byte) 1, "pagetype=8", false);
                                        } else {
                                            loadPage(new StringBuffer(String.valueOf(homeUrl)).append("pagetype=8").toString(),
                                                    null, true);
                                        }
                                    } else {
                                        // The current tab is saved in both places before the
                                        // browser opens. A link sent from the browser later goes
                                        // to this account.
                                        Account.lastIndex = this.board.current;
                                        selectedAccountIndex = this.board.current;
                                        if (topUrl == null) {
                                            showWaitDialog(StringResources.get(256));
                                            configStore.requestPage((byte) 6, null);
                                        } else {
                                            loadPage(topUrl, null, true);
                                            this.chatController.addHistory(topUrl, null);
                                        }
                                    }
                                }
                                return;
                            case 29:
                                {
                                    String option = menu.getLabel(menu.selected);
                                    // A row with a URL opens it with a query chosen by account
                                    // type: "roomName=" for type 3, "gcid=" for type 2, otherwise
                                    // "imType=…&cid=…".
                                    if (menu.getUrl(menu.selected) != null) {
                                        activeItem = this.board.getAccount(this.board.current);
                                        String query = "";
                                        if (activeItem.getType() == 3) {
                                            query = new StringBuffer("roomName=").append(activeItem.chatId).toString();
                                        } else if (activeItem.getType() == 2) {
                                            query = new StringBuffer("gcid=").append(activeItem.chatId).toString();
                                        } else {
                                            query = new StringBuffer("imType=").append(activeItem.getImType()).append("&cid=")
                                                    .append(activeItem.getContactId()).toString();
                                        }
                                        loadPage(new StringBuffer(String.valueOf(menu.getUrl(menu.selected))).append(query).toString(),
                                                null, true);
                                        this.chatController.addHistory(new StringBuffer(String.valueOf(menu.getUrl(menu.selected)))
                                                .append(query).toString(), null);
                                        return;
                                    }
                                    if (option.equals(StringResources.get(40))) {
                                        if (settingsUrl != null) {
                                            loadPage(settingsUrl, null, true);
                                            this.chatController.addHistory(settingsUrl, null);
                                        } else {
                                            showWaitDialog(StringResources.get(256));
                                            configStore.requestPage((byte) 15, null);
                                        }
                                        return;
                                    }
                                    if (option.equals(StringResources.get(331))) {
                                        currentMenu = 7;
                                        clearMenus();
                                        inputBox = new TextBox("", "", 320, 0);
                                        inputBox.addCommand(cancelCommand2);
                                        inputBox.addCommand(cancelCommand);
                                        inputBox.addCommand(cmdAdd);
                                        if (this.board.getAccount(this.board.current).getType() == 2
                                                || this.board.getAccount(this.board.current).getType() == 3) {
                                            inputBox.addCommand(attachCommand);
                                        }
                                        inputBox.setCommandListener(this);
                                        inputBox.setTitle(StringResources.get(332));
                                        display.setCurrent(inputBox);
                                        activeCommand = cancelCommand2;
                                    } else if (option.equals(StringResources.get(323))) {
                                        activeItem = this.board.getAccount(this.board.current);
                                        if (activeItem.getUserName() != null) {
                                            if (pageUrlPrefix == null) {
                                                showWaitDialog(StringResources.get(256));
                                                configStore.requestPage((byte) 2, activeItem.getUserName(), false);
                                            } else {
                                                loadPage(new StringBuffer(String.valueOf(pageUrlPrefix)).append(activeItem.getUserName())
                                                        .toString(), null, true);
                                                this.chatController.addHistory(new StringBuffer(String.valueOf(pageUrlPrefix))
                                                        .append(activeItem.getUserName()).toString(), null);
                                            }
                                        }
                                        activeItem = null;
                                    } else if (option.equals(StringResources.get(319))) {
                                        activeItem = this.board.getAccount(this.board.current);
                                        if (activeItem.getType() == 3) {
                                            showWaitDialog(StringResources.get(168));
                                            configStore.sendRequest((short) 707, activeItem.chatId);
                                        } else if (activeItem.getType() == 2) {
                                            showWaitDialog(StringResources.get(256));
                                            configStore.sendRequest((short) 754, activeItem.chatId);
                                        }
                                    } else if (option.equals(StringResources.get(153))) {
                                        Element contacts = new Element(32, StringResources.get(153));
                                        synchronized (chatPanel) {
                                            int count = chatPanel.size();
                                            for (int i = 0; i < count; i++) {
                                                // The invite list holds type 1 contacts that have a
                                                // user name, a status other than 99, and a name
                                                // different from the logged-in user.
                                                if (chatPanel.getContact(i).type == 1 && chatPanel.getContact(i).userName != null
                                                        && chatPanel.getContact(i).status != 99
                                                        && !chatPanel.getContact(i).userName.equals(ServerConnection.credentials[0])) {
                                                    contacts.addItem(-1, chatPanel.getContact(i).userName, (byte) 1, null, -1,
                                                            false, null);
                                                }
                                            }
                                        }
                                        // With no candidates, a message is shown instead of an
                                        // empty menu.
                                        if (contacts.size() == 0) {
                                            addMessage(StringResources.get(214), currentMenu, StringResources.get(326),
                                                    currentScreen, 2);
                                        } else {
                                            contacts.layout();
                                            dialogStack.addElement(contacts);
                                        }
                                    } else if (option.equals(StringResources.get(167))) {
                                        showWaitDialog(StringResources.get(234));
                                        configStore.sendRequest((short) 704, this.board.getAccount(this.board.current).chatId);
                                    } else if (option.equals(StringResources.get(15))) {
                                        if (this.board.getAccount(this.board.current).getUserName() != null) {
                                            currentMenu = 66;
                                            chatPanel.reset();
                                            dialog = new AlertDialog(StringResources.get(9), 57,
                                                    this.board.getAccount(this.board.current).getUserName());
                                            currentScreen = 57;
                                            clearMenus();
                                        } else {
                                            currentMenu = 42;
                                            showWaitDialog(StringResources.get(256));
                                            configStore.sendRequest((short) 754, this.board.getAccount(this.board.current).chatId);
                                        }
                                    } else if (option.equals(StringResources.get(35))) {
                                        currentMenu = 35;
                                        addMessage(StringResources.format(StringResources.get(36),
                                                this.board.getAccount(this.board.current).getUserName()), currentMenu,
                                                StringResources.get(35), currentScreen, 3);
                                    } else if (!option.equals(StringResources.get(164)) && !option.equals(StringResources.get(165))) {
                                        if (option.equals(StringResources.get(277))) {
                                            dialogStack.addElement(buildOptionsMenu(-1));
                                        } else if (option.equals(StringResources.get(46))) {
                                            Account account = this.board.getAccount(this.board.current);
                                            int type = account.getType();
                                            if (type == 1) {
                                                callContact(true, account.contact);
                                            } else {
                                                currentMenu = 59;
                                                showWaitDialog(StringResources.get(256));
                                                // For types other than 1, the request is 754 for
                                                // type 2 and 707 otherwise.
                                                configStore.sendRequest(type == 2 ? (short) 754 : (short) 707, account.chatId);
                                            }
                                        } else if (option.equals(StringResources.get(261))) {
                                            currentMenu = 63;
                                            currentScreen = 56;
                                            clearMenus();
                                        } else if (option.equals(StringResources.get(85))) {
                                            currentMenu = 63;
                                            pendingPhotoUrl = null;
                                            currentScreen = 11;
                                            dialog = new AlertDialog(StringResources.get(85), currentScreen, null);
                                            clearMenus();
                                        } else if (option.equals(StringResources.get(32))) {
                                            busy2 = true;
                                            currentScreen = 55;
                                            this.board.select(2);
                                            clearMenus();
                                        } else if (option.equals(StringResources.get(5))) {
                                            dialogStack.addElement(buildMoreMenu());
                                        }
                                    } else if (this.board.getAccount(this.board.current).getType() == 2) {
                                        showWaitDialog(StringResources.get(166));
                                        configStore.sendRequest((short) 753, this.board.getAccount(this.board.current).chatId);
                                    } else {
                                        this.board.close(this.board.current);
                                        clearMenus();
                                    }
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                            case 32:
                                showWaitDialog(StringResources.get(154));
                                // When the account has a chat id, the user name argument is null,
                                // and the chat id identifies the target.
                                configStore.inviteToChat(this.board.getAccount(this.board.current).chatId != null ? null
                                        : this.board.getAccount(this.board.current).getUserName(), menu.getLabel(menu.selected),
                                        this.board.getAccount(this.board.current).chatId);
                                return;
                            case 36:
                                // Stores the picked row index itself as setting 8.
                                setSetting(8, menu.selected);
                                popMenu();
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            case 38:
                            case 45:
                                // Labels 65, 100 and 269 are the rows added under hasMore. They
                                // close the menus and re-run this method as cmdCancel2.
                                if (!menu.getLabel(menu.selected).equals(StringResources.get(65))
                                        && !menu.getLabel(menu.selected).equals(StringResources.get(100))
                                        && !menu.getLabel(menu.selected).equals(StringResources.get(269))) {
                                    if (menu.getLabel(menu.selected).equals(StringResources.get(31))) {
                                        // back(1) returns null when there is no earlier page; then
                                        // nothing is loaded.
                                        String[] history = this.chatController.back(1);
                                        if (history != null) {
                                            loadPage(history[0], history[1], true);
                                        }
                                        history = null;
                                    } else if (menu.getLabel(menu.selected).equals(StringResources.get(67))) {
                                        this.board.close(this.board.current);
                                        clearMenus();
                                    } else {
                                        String url = menu.getUrl(menu.selected);
                                        if (url != null) {
                                            handleUrl(url);
                                        }
                                    }
                                } else {
                                    clearMenus();
                                    commandAction(cmdCancel2, this);
                                }
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            case 41:
                                {
                                    int field = dialog.getSelected();
                                    int index = menu.selected;
                                    String entry = menu.getLabel(index);
                                    String name = null;
                                    String number = null;
                                    // 0: plain number, 1: name only, 2: "name (number)"
                                    int kind = 0;
                                    // Picker entries come in three shapes. An entry starting with
                                    // "+" or a digit is a plain number (kind 0). An entry ending
                                    // in ")" is "name (number)" (kind 2). Anything else is a bare
                                    // name (kind 1). The entry must be non-empty, because
                                    // charAt(0) is read first.
                                    if (entry.charAt(0) != '+' && (entry.charAt(0) < '0' || entry.charAt(0) > '9')) {
                                        if (entry.endsWith(")")) {
                                            kind = 2;
                                            // For kind 2 the name ends one character before "(",
                                            // which drops the separating space. The number is the
                                            // text between the parentheses. Example: "Ann
                                            // (+6012345)" gives name "Ann" and number "+6012345".
                                            // This assumes a "(" preceded by one space is present.
                                            name = entry.substring(0, entry.indexOf("(") - 1);
                                            number = entry.substring(entry.indexOf("(") + 1, entry.length() - 1);
                                        } else {
                                            kind = 1;
                                        }
                                    }
                                    if (groupMode) {
                                        dialog.setValue(field, kind == 2 ? name : entry);
                                        dialog.setDisplayValue(field, entry);
                                    } else if (kind == 2) {
                                        dialog.setValue(field, number);
                                        dialog.setDisplayValue(field, entry);
                                    } else if (kind == 1) {
                                        // For a bare name, the phone number is looked up in
                                        // groupNames at the same index as the picked row. This
                                        // only lines up when the picker was built in non-group
                                        // mode, where a name row and its mobile number are added
                                        // together. With no groupNames the number is "" and only
                                        // the name is shown.
                                        String mobile = StringResources.hasItems(groupNames) ? (String) groupNames.elementAt(index) : "";
                                        dialog.setValue(field, mobile);
                                        // Display text is "name (number)" when a number was found.
                                        // Otherwise it is the name alone. For example, "Bob" with
                                        // "0123" shows "Bob (0123)".
                                        dialog.setDisplayValue(field, new StringBuffer(String.valueOf(entry))
                                                .append(mobile.compareTo("") == 0 ? mobile
                                                : new StringBuffer(" (").append(mobile).append(")").toString()).toString());
                                    } else {
                                        dialog.setValue(field, entry);
                                        dialog.setDisplayValue(field, entry);
                                    }
                                    // Row 1 of the dialog holds the start value and any other row
                                    // holds the end value. The call placement reads these two
                                    // statics later.
                                    if (field == 1) {
                                        startValue = dialog.getValue(field);
                                    } else {
                                        endValue = dialog.getValue(field);
                                    }
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                    break;
                                }
                            case 43:
                                {
                                    String option = menu.getLabel(menu.selected);
                                    if (option.equals(StringResources.get(111))) {
                                        clearMenus();
                                        // The number prompt is prefilled with "+", which
                                        // validation treats as empty. Row 1 gets title 191 and
                                        // other rows get title 192.
                                        showTextBox(dialog.getSelected() == 1 ? StringResources.get(191) : StringResources.get(192),
                                                "+", 320, 3, 6);
                                    } else if (option.equals(StringResources.get(112))) {
                                        clearMenus();
                                        // The name prompt uses title 95 for the row labelled 191
                                        // and title 295 otherwise. Confirming stores into
                                        // startValue or endValue by that title.
                                        showTextBox(dialog.getLabel(dialog.getSelected()).compareTo(StringResources.get(191)) == 0
                                                ? StringResources.get(95) : StringResources.get(295), "", 320, 0, 6);
                                    } else {
                                        if (option.equals(StringResources.get(271))) {
                                            Element contacts = new Element(41, StringResources.get(271));
                                            groupNames = null;
                                            groupNames = new Vector();
                                            // In group mode every type 1 contact is listed and
                                            // groupNames stays empty. Otherwise only contacts with
                                            // a mobile number are listed, and each listed row
                                            // appends its number, so row i of the menu matches
                                            // element i of groupNames.
                                            for (int i = 0; i < chatPanel.size(); i++) {
                                                Contact contact = chatPanel.getContact(i);
                                                if (contact.type == 1) {
                                                    if (groupMode) {
                                                        contacts.addItem(-1, StringResources.isEmpty(contact.userName)
                                                                ? contact.displayName : contact.userName, (byte) 1, null, -1,
                                                                false, null);
                                                    } else if (!StringResources.isEmpty(contact.mobile)) {
                                                        contacts.addItem(-1, StringResources.isEmpty(contact.userName)
                                                                ? contact.displayName : contact.userName, (byte) 1, null, -1,
                                                                false, null);
                                                        if (groupNames == null) {
                                                            groupNames = new Vector();
                                                        } else {
                                                            groupNames.addElement(contact.mobile);
                                                        }
                                                    }
                                                }
                                            }
                                            contacts.layout();
                                            dialogStack.addElement(contacts);
                                            requestRepaint(Integer.MAX_VALUE);
                                            return;
                                        }
                                        if (option.equals(StringResources.get(239))) {
                                            // Key "27" holds recent values for row 1 and key "28"
                                            // for the other row. These match the keys written when
                                            // a call is placed, so the two must stay paired.
                                            Vector history = loadHistory(dialog.getSelected() == 1 ? "27" : "28");
                                            if (history.size() > 0) {
                                                Element recent = new Element(41, StringResources.get(239));
                                                for (int i = 0; i < history.size(); i++) {
                                                    recent.addItem(-1, history.elementAt(i).toString(), (byte) 1, null, -1,
                                                            false, null);
                                                }
                                                recent.layout();
                                                dialogStack.addElement(recent);
                                            } else {
                                                // With no history, message 338 is shown under menu
                                                // number 58.
                                                addMessage(StringResources.get(338), 58, StringResources.get(239), currentScreen, 1);
                                            }
                                            requestRepaint(Integer.MAX_VALUE);
                                        }
                                    }
                                    return;
                                }
                            case 44:
                                activeItem = this.board.getAccount(this.board.current);
                                if (currentMenu == 44) {
                                    // Under currentMenu 44 the picked label is appended after the
                                    // trimmed text with one space. For example, "hello " and "Bob"
                                    // give "hello Bob". The box then comes back under menu 7.
                                    lastInput = inputBox.getString().trim();
                                    inputBox.setString(new StringBuffer(String.valueOf(lastInput)).append(" ")
                                            .append(menu.getLabel(menu.selected)).toString());
                                    popMenu();
                                    currentMenu = 7;
                                    display.setCurrent(inputBox);
                                } else if (currentMenu == 42) {
                                    currentMenu = 66;
                                    chatPanel.reset();
                                    dialog = new AlertDialog(StringResources.get(9), 57, menu.getLabel(menu.selected));
                                    currentScreen = 57;
                                    clearMenus();
                                } else {
                                    Element actions = new Element(48, menu.getLabel(menu.selected));
                                    actions.addItem(-1, StringResources.get(323), (byte) 1, null, -1, false, null);
                                    // elementAt(size-1) is the last menu pushed, the member list
                                    // this action was picked from. Its selected label is the
                                    // member name the new action menu acts on.
                                    Element previous = (Element) dialogStack.elementAt(dialogStack.size() - 1);
                                    String name = previous.getLabel(previous.selected);
                                    // The invite entry (label 15) is offered in type 3 rooms only
                                    // when the member is not already a contact.
                                    if (activeItem.getType() == 3 && chatPanel.indexOf(name.trim()) == -1) {
                                        actions.addItem(-1, StringResources.get(15), (byte) 1, null, -1, false, null);
                                    }
                                    if (groupMode) {
                                        actions.addItem(-1, StringResources.get(46), (byte) 1, null, -1, false, null);
                                    }
                                    if (activeItem.getType() == 3) {
                                        actions.addItem(-1, StringResources.get(233), (byte) 1, null, -1, false, null);
                                        actions.addItem(-1, StringResources.get(162), (byte) 1, null, -1, false, null);
                                        // Member ids 1 and 3 get action 200, ids 0 and 2 get
                                        // action 313, and any other id gets neither.
                                        if (menu.getId(menu.selected) != 1 && menu.getId(menu.selected) != 3) {
                                            if (menu.getId(menu.selected) == 0 || menu.getId(menu.selected) == 2) {
                                                actions.addItem(-1, StringResources.get(313), (byte) 1, null, -1, false, null);
                                            }
                                        } else {
                                            actions.addItem(-1, StringResources.get(200), (byte) 1, null, -1, false, null);
                                        }
                                    } else if (activeItem.getType() == 2) {
                                        actions.addItem(-1, StringResources.get(233), (byte) 1, null, -1, false, null);
                                    }
                                    actions.layout();
                                    dialogStack.addElement(actions);
                                }
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            case 47:
                                this.board.select(menu.getId(menu.selected));
                                clearMenus();
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            case 48:
                                {
                                    String option = menu.getLabel(menu.selected);
                                    // The action menu sits on top of the member list, so size-2 is
                                    // that list. Its selected label is the member the chosen
                                    // action applies to.
                                    Element previous = (Element) dialogStack.elementAt(dialogStack.size() - 2);
                                    String name = previous.getLabel(previous.selected);
                                    if (option.compareTo(StringResources.get(162)) == 0) {
                                        showWaitDialog(StringResources.get(162));
                                        configStore.sendRoomCommand((short) 706, name, this.board.getAccount(this.board.current).chatId);
                                    } else if (option.compareTo(StringResources.get(323)) == 0) {
                                        if (name != null) {
                                            if (pageUrlPrefix == null) {
                                                showWaitDialog(StringResources.get(256));
                                                configStore.requestPage((byte) 2, name.trim(), false);
                                            } else {
                                                loadPage(new StringBuffer(String.valueOf(pageUrlPrefix)).append(name.trim()).toString(),
                                                        null, true);
                                                this.chatController.addHistory(new StringBuffer(String.valueOf(pageUrlPrefix))
                                                        .append(name.trim()).toString(), null);
                                            }
                                        }
                                    } else if (option.compareTo(StringResources.get(233)) == 0) {
                                        startPrivateChat(name);
                                    } else if (option.compareTo(StringResources.get(200)) == 0) {
                                        showWaitDialog(StringResources.get(200));
                                        configStore.sendRoomCommand((short) 709, name, this.board.getAccount(this.board.current).chatId);
                                    } else if (option.compareTo(StringResources.get(313)) == 0) {
                                        showWaitDialog(StringResources.get(313));
                                        configStore.sendRoomCommand((short) 710, name, this.board.getAccount(this.board.current).chatId);
                                    } else if (option.compareTo(StringResources.get(46)) == 0) {
                                        int index = chatPanel.indexOf(name);
                                        if (index != -1) {
                                            placeCall(name, chatPanel.getContact(index).mobile);
                                        } else {
                                            placeCall(name, null);
                                        }
                                    } else if (option.compareTo(StringResources.get(15)) == 0) {
                                        currentMenu = 66;
                                        chatPanel.reset();
                                        dialog = new AlertDialog(StringResources.get(9), 57, name);
                                        currentScreen = 57;
                                        clearMenus();
                                        requestRepaint(Integer.MAX_VALUE);
                                    }
                                    return;
                                }
                            case 57:
                                addMessage(StringResources.format(StringResources.get(52), menu.getLabel(menu.selected)), 67,
                                        StringResources.get(163), currentScreen, 8);
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            default:
                                break;
                        }
                        // Only menus that broke out of the switch reach here. The action is then
                        // chosen by the row label alone, except labels 233 and 129, which also
                        // check the menu type.
                        if (label.compareTo(StringResources.get(233)) == 0 && menu.type == 1) {
                            currentItem2 = chatPanel.getContact(chatPanel.getSelected());
                            Element targets = buildChatTargetMenu(currentItem2);
                            // With one chat target the chat opens directly with that target's id.
                            // More targets open a menu. targets must hold at least one entry.
                            if (targets.size() > 1) {
                                dialogStack.addElement(targets);
                            } else {
                                clearMenus();
                                this.board.openChat(currentItem2, targets.getId(0), 1);
                            }
                            requestRepaint(Integer.MAX_VALUE);
                        } else if (label.compareTo(StringResources.get(274)) == 0) {
                            currentItem2 = chatPanel.getContact(chatPanel.getSelected());
                            // Opens the message box for currentItem2 under menu 8. Confirming
                            // sends the text to that contact.
                            showTextBox(StringResources.get(332), null, 320, 0, 8);
                            clearMenus();
                        } else if (label.compareTo(StringResources.get(104)) == 0) {
                            loadPage(helpUrl, null, true);
                            this.chatController.addHistory(helpUrl, null);
                        } else if (label.compareTo(StringResources.get(316)) == 0) {
                            showStatusUpdate();
                        } else if (label.compareTo(StringResources.get(321)) == 0) {
                            if (pageUrlPrefix == null) {
                                showWaitDialog(StringResources.get(256));
                                configStore.requestPage((byte) 2, chatPanel.getContact(chatPanel.getSelected()).userName, false);
                            } else {
                                loadPage(new StringBuffer(String.valueOf(pageUrlPrefix))
                                        .append(chatPanel.getContact(chatPanel.getSelected()).userName).toString(), null, true);
                                this.chatController.addHistory(new StringBuffer(String.valueOf(pageUrlPrefix))
                                        .append(chatPanel.getContact(chatPanel.getSelected()).userName).toString(), null);
                            }
                        } else if (label.compareTo(StringResources.get(129)) == 0) {
                            if (menu.type == 46) {
                                handleUrl(this.cursor.getUrl());
                            }
                        } else {
                            if (label.compareTo(StringResources.get(101)) == 0) {
                                currentItem2 = chatPanel.getContact(chatPanel.getSelected());
                                dialog = new AlertDialog(StringResources.get(78), 9, null);
                                // Fills only type 0 rows, matching each row's label to the contact
                                // field it shows. The user name row is set only when the contact
                                // has one.
                                for (int i = 0; i < dialog.size(); i++) {
                                    if (dialog.getType(i) == 0) {
                                        if (dialog.getLabel(i).compareTo(StringResources.get(98)) == 0) {
                                            dialog.setValue(i, currentItem2.displayName);
                                        } else if (dialog.getLabel(i).compareTo(StringResources.get(187)) == 0
                                                && currentItem2.userName != null) {
                                            dialog.setValue(i, currentItem2.userName);
                                        } else if (dialog.getLabel(i).compareTo(StringResources.get(189)) == 0) {
                                            dialog.setValue(i, currentItem2.mobile);
                                        } else if (dialog.getLabel(i).compareTo(StringResources.get(199)) == 0) {
                                            dialog.setValue(i, currentItem2.email);
                                        } else if (dialog.getLabel(i).compareTo(StringResources.get(335)) == 0) {
                                            dialog.setValue(i, currentItem2.address);
                                        } else if (dialog.getLabel(i).compareTo(StringResources.get(19)) == 0) {
                                            dialog.setValue(i, currentItem2.city);
                                        } else if (dialog.getLabel(i).compareTo(StringResources.get(138)) == 0) {
                                            dialog.setValue(i, currentItem2.country);
                                        }
                                    }
                                }
                                currentScreen = 9;
                                clearMenus();
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            // Labels 286 and 287 send the picked id with 1 and -1 respectively.
                            if (label.compareTo(StringResources.get(286)) == 0) {
                                showWaitDialog(StringResources.format(StringResources.get(75), getCurrentUser()));
                                configStore.sendRequest((short) 206, menu.getId(menu.selected), 1, false);
                            } else if (label.compareTo(StringResources.get(287)) == 0) {
                                showWaitDialog(StringResources.format(StringResources.get(96), getCurrentUser()));
                                configStore.sendRequest((short) 302, menu.getId(menu.selected), -1, false);
                            } else if (label.compareTo(StringResources.get(10)) == 0) {
                                menuState = 2;
                                if (profileRecord == null) {
                                    showWaitDialog(StringResources.get(256));
                                    configStore.sendRequest((short) 905);
                                } else {
                                    if (level == 85) {
                                        dialog = new AlertDialog(StringResources.get(198), 22, StringResources.get(197));
                                        // Each level reads a fixed pair of profile keys: 85 uses
                                        // 15/16, 86 uses 18/19, 87 uses 24/25, 88 uses 21/22.
                                        // Missing keys show as "". Saving writes the same pairs
                                        // plus a third key, and clearing writes "" to the same
                                        // pairs, so all three places must agree.
                                        dialog.setValues(profileRecord.getString((short) 15) != null ? profileRecord.getString((short) 15) : "",
                                                profileRecord.getString((short) 16) != null ? profileRecord.getString((short) 16) : "");
                                    } else if (level == 86) {
                                        dialog = new AlertDialog(StringResources.get(334), 22, StringResources.get(333));
                                        dialog.setValues(profileRecord.getString((short) 18) != null ? profileRecord.getString((short) 18) : "",
                                                profileRecord.getString((short) 19) != null ? profileRecord.getString((short) 19) : "");
                                    } else if (level == 87) {
                                        dialog = new AlertDialog(StringResources.get(137), 22, StringResources.get(136));
                                        dialog.setValues(profileRecord.getString((short) 24) != null ? profileRecord.getString((short) 24) : "",
                                                profileRecord.getString((short) 25) != null ? profileRecord.getString((short) 25) : "");
                                    } else if (level == 88) {
                                        dialog = new AlertDialog(StringResources.get(18), 22, StringResources.get(17));
                                        dialog.setValues(profileRecord.getString((short) 21) != null ? profileRecord.getString((short) 21) : "",
                                                profileRecord.getString((short) 22) != null ? profileRecord.getString((short) 22) : "");
                                    }
                                    currentScreen = 22;
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                }
                            } else if (label.compareTo(StringResources.get(219)) == 0) {
                                loadPage(helpUrl, null, true);
                                this.chatController.addHistory(helpUrl, null);
                            } else if (label.compareTo(StringResources.get(119)) == 0) {
                                chatPanel.setExpanded(false, chatPanel.getSelected());
                                clearMenus();
                                requestRepaint(Integer.MAX_VALUE);
                            } else if (label.compareTo(StringResources.get(68)) == 0) {
                                chatPanel.setExpanded(true, chatPanel.getSelected());
                                clearMenus();
                                requestRepaint(Integer.MAX_VALUE);
                            } else if (label.compareTo(StringResources.get(90)) == 0) {
                                currentMenu = 21;
                                currentItem2 = chatPanel.getContact(chatPanel.getSelected());
                                // Suffix 304 is added only when the contact has an email, address,
                                // city or country.
                                addMessage(new StringBuffer(String.valueOf(StringResources.format(StringResources.get(91),
                                        currentItem2.displayName)))
                                        .append(currentItem2.email == null && currentItem2.address == null
                                                && currentItem2.city == null && currentItem2.country == null ? ""
                                                : StringResources.get(304))
                                        .toString(), currentMenu, StringResources.get(90), currentScreen, 3);
                                requestRepaint(Integer.MAX_VALUE);
                            } else if (label.compareTo(StringResources.get(132)) == 0) {
                                currentItem = chatPanel.getContact(chatPanel.getSelected());
                                // A group is removed only when it has no members. currentMenu 22
                                // marks the confirmation that sends request 409. Non-empty groups
                                // just get message 133.
                                if (currentItem.memberCount == 0) {
                                    currentMenu = 22;
                                    addMessage(StringResources.format(StringResources.get(93), currentItem.groupName), currentMenu,
                                            StringResources.get(92), currentScreen, 3);
                                } else {
                                    addMessage(StringResources.get(133), currentMenu, StringResources.get(326), currentScreen, 2);
                                }
                                requestRepaint(Integer.MAX_VALUE);
                            } else if (label.compareTo(StringResources.get(117)) == 0) {
                                currentMenu = 68;
                                showWaitDialog(StringResources.get(174));
                                configStore.sendRequest((short) 300);
                            } else if (label.compareTo(StringResources.get(0)) == 0) {
                                currentScreen = 1;
                                clearMenus();
                                requestRepaint(Integer.MAX_VALUE);
                            } else if (label.compareTo(StringResources.get(43)) != 0 && label.compareTo(StringResources.get(42)) != 0) {
                                if (label.compareTo(StringResources.get(13)) == 0) {
                                    currentScreen = 52;
                                    chatPanel.reset();
                                    dialog = new AlertDialog(StringResources.get(14), 52, null);
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                } else if (label.compareTo(StringResources.get(149)) == 0) {
                                    currentScreen = 23;
                                    dialog = new AlertDialog(StringResources.get(149), 23, null);
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                } else if (label.compareTo(StringResources.get(9)) == 0) {
                                    inviteFriend(null);
                                } else if (label.compareTo(StringResources.get(12)) != 0 && label.compareTo(StringResources.get(135)) != 0) {
                                    if (label.compareTo(StringResources.get(84)) == 0) {
                                        showTextBox(StringResources.get(134), "", 320, 0, 0);
                                        clearMenus();
                                    } else if (label.compareTo(StringResources.get(278)) != 0 && label.compareTo(StringResources.get(292)) != 0
                                            && label.compareTo(StringResources.get(291)) != 0) {
                                        if (label.compareTo(StringResources.get(281)) == 0) {
                                            dialogStack.addElement(buildSettingsMenu());
                                            requestRepaint(Integer.MAX_VALUE);
                                        } else if (label.compareTo(StringResources.get(196)) == 0) {
                                            currentMenu = 33;
                                            dialogStack.addElement(buildGroupMenu(StringResources.get(196), false, false));
                                            currentItem2 = chatPanel.getContact(chatPanel.getSelected());
                                            requestRepaint(Integer.MAX_VALUE);
                                        } else if (label.compareTo(StringResources.get(280)) == 0) {
                                            dialogStack.addElement(buildDisplayMenu());
                                            requestRepaint(Integer.MAX_VALUE);
                                        } else if (label.compareTo(StringResources.get(222)) != 0 && label.compareTo(StringResources.get(223)) != 0) {
                                            if (label.compareTo(StringResources.get(246)) == 0) {
                                                // Toggles setting 1 between 0 and 1 and clears saved
                                                // credentials on every change.
                                                setSetting(1, getSetting(1) == 1 ? 0 : 1);
                                                ServerConnection.saveCredentials("", "");
                                                updateOptionLabel(StringResources.get(246), getSetting(1) == 1 ? StringResources.get(217)
                                                        : StringResources.get(215));
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(28)) == 0) {
                                                // Inside a type 24 menu, label 28 toggles a
                                                // different setting depending on the menu title: 197
                                                // toggles 4, 333 toggles 5, 136 toggles 3, 17
                                                // toggles 7. Elsewhere it toggles setting 16. Every
                                                // toggle flips between 0 and 1.
                                                if (menu != null && menu.type == 24) {
                                                    if (menu.getTitle().equals(StringResources.get(197))) {
                                                        setSetting(4, getSetting(4) == 1 ? 0 : 1);
                                                        updateOptionLabel(StringResources.get(28), getSetting(4) == 1
                                                                ? StringResources.get(217) : StringResources.get(215));
                                                    } else if (menu.getTitle().equals(StringResources.get(333))) {
                                                        setSetting(5, getSetting(5) == 1 ? 0 : 1);
                                                        updateOptionLabel(StringResources.get(28), getSetting(5) == 1
                                                                ? StringResources.get(217) : StringResources.get(215));
                                                    } else if (menu.getTitle().equals(StringResources.get(136))) {
                                                        setSetting(3, getSetting(3) == 1 ? 0 : 1);
                                                        updateOptionLabel(StringResources.get(28), getSetting(3) == 1
                                                                ? StringResources.get(217) : StringResources.get(215));
                                                    } else if (menu.getTitle().equals(StringResources.get(17))) {
                                                        setSetting(7, getSetting(7) == 1 ? 0 : 1);
                                                        updateOptionLabel(StringResources.get(28), getSetting(7) == 1
                                                                ? StringResources.get(217) : StringResources.get(215));
                                                    }
                                                } else {
                                                    setSetting(16, getSetting(16) == 1 ? 0 : 1);
                                                    updateOptionLabel(StringResources.get(28), getSetting(16) == 1
                                                            ? StringResources.get(217) : StringResources.get(215));
                                                }
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(176)) == 0) {
                                                setSetting(13, getSetting(13) == 1 ? 0 : 1);
                                                updateOptionLabel(StringResources.get(176), getSetting(13) == 1 ? StringResources.get(217)
                                                        : StringResources.get(215));
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(301)) == 0) {
                                                if (aboutUrl != null) {
                                                    loadPage(aboutUrl, null, true);
                                                    this.chatController.addHistory(aboutUrl, null);
                                                } else {
                                                    showWaitDialog(StringResources.get(256));
                                                    configStore.requestPage((byte) 16, null);
                                                }
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(53)) == 0) {
                                                dialogStack.addElement(buildOptionsMenu(55));
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(294)) == 0) {
                                                setSetting(2, getSetting(2) == 1 ? 0 : 1);
                                                updateOptionLabel(StringResources.get(294), getSetting(2) == 1 ? StringResources.get(217)
                                                        : StringResources.get(215));
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(285)) == 0) {
                                                // currentScreen3 flips between 0 and 1 and is stored
                                                // as setting 11.
                                                currentScreen3 = currentScreen3 == 1 ? 0 : 1;
                                                setSetting(11, currentScreen3);
                                                updateOptionLabel(StringResources.get(285), currentScreen3 == 1 ? StringResources.get(217)
                                                        : StringResources.get(215));
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(63)) == 0) {
                                                showWaitDialog(StringResources.get(234));
                                                // Only shows the wait dialog and raises the flag; no
                                                // request is sent here.
                                                clearCacheRequested = true;
                                            } else if (label.compareTo(StringResources.get(249)) == 0) {
                                                addMessage(StringResources.format(StringResources.get(94), getCurrentUser()), 30,
                                                        StringResources.get(249), currentScreen, 3);
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(48)) != 0 && label.compareTo(StringResources.get(49)) != 0) {
                                                if (label.compareTo(StringResources.get(242)) == 0) {
                                                    addMessage(StringResources.get(241), 61, StringResources.get(242), currentScreen, 6);
                                                    requestRepaint(Integer.MAX_VALUE);
                                                } else if (label.compareTo(StringResources.get(180)) == 0) {
                                                    dialogStack.addElement(buildNotificationMenu());
                                                    requestRepaint(Integer.MAX_VALUE);
                                                } else if (label.compareTo(StringResources.get(194)) == 0) {
                                                    dialogStack.addElement(buildActionMenu(chatPanel.getContact(chatPanel.getSelected()),
                                                            false, true));
                                                    requestRepaint(Integer.MAX_VALUE);
                                                } else if (label.compareTo(StringResources.get(2)) == 0) {
                                                    dialogStack.addElement(buildAccountMenu());
                                                    requestRepaint(Integer.MAX_VALUE);
                                                } else if (label.compareTo(StringResources.get(186)) == 0) {
                                                    dialogStack.addElement(buildSettingsMenu());
                                                    requestRepaint(Integer.MAX_VALUE);
                                                } else if (label.compareTo(StringResources.get(163)) == 0) {
                                                    Element favorites = new Element(57, StringResources.get(163));
                                                    ProfileRecord profile = loadResource("l");
                                                    if (profile != null) {
                                                        int count = profile.size();
                                                        for (int i = 0; i < count; i++) {
                                                            // Only odd i are used, and each reads key i+1. So a
                                                            // record of size 6 gives three rows from keys 2, 4
                                                            // and 6. Keys are assumed to start at 1 and to be
                                                            // counted by size().
                                                            if (i % 2 == 1) {
                                                                favorites.addItem(-1, profile.getString((short) (i + 1)), (byte) 1,
                                                                        null, -1, false, null);
                                                            }
                                                        }
                                                        profile = null;
                                                    }
                                                    favorites.layout();
                                                    dialogStack.addElement(favorites);
                                                    requestRepaint(Integer.MAX_VALUE);
                                                } else if (label.compareTo(StringResources.get(34)) == 0) {
                                                    if (shopUrl != null) {
                                                        loadPage(shopUrl, null, true);
                                                        this.chatController.addHistory(shopUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        configStore.requestPage((byte) 7, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(184)) == 0) {
                                                    if (mailUrl != null) {
                                                        loadPage(mailUrl, null, true);
                                                        this.chatController.addHistory(mailUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        configStore.requestPage((byte) 5, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(179)) == 0) {
                                                    if (groupUrl != null) {
                                                        loadPage(groupUrl, null, true);
                                                        this.chatController.addHistory(groupUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        configStore.requestPage((byte) 4, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(203)) == 0) {
                                                    if (galleryUrl != null) {
                                                        loadPage(galleryUrl, null, true);
                                                        this.chatController.addHistory(galleryUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        configStore.requestPage((byte) 3, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(232)) == 0) {
                                                    if (chatUrl != null) {
                                                        loadPage(chatUrl, null, true);
                                                        this.chatController.addHistory(chatUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        configStore.requestPage((byte) 14, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(102)) == 0) {
                                                    if (friendsUrl != null) {
                                                        loadPage(friendsUrl, null, true);
                                                        this.chatController.addHistory(friendsUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        configStore.requestPage((byte) 12, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(320)) == 0) {
                                                    currentItem2 = chatPanel.getContact(chatPanel.getSelected());
                                                    if (homeUrl != null) {
                                                        if (currentItem2.userName != null) {
                                                            loadPage(new StringBuffer(String.valueOf(homeUrl)).append("username=")
                                                                    .append(currentItem2.userName).toString(), null, true);
                                                            this.chatController.addHistory(new StringBuffer(String.valueOf(homeUrl))
                                                                    .append("username=").append(currentItem2.userName).toString(), null);
                                                        } else {
                                                            loadPage(homeUrl, null, true);
                                                            this.chatController.addHistory(homeUrl, null);
                                                        }
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        if (currentItem2.userName != null) {
                                                            configStore.requestPage((byte) 1,
                                                                    new StringBuffer("username=").append(currentItem2.userName).toString(),
                                                                    false);
                                                        } else {
                                                            configStore.requestPage((byte) 1, null);
                                                        }
                                                    }
                                                } else if (label.compareTo(StringResources.get(202)) == 0) {
                                                    if (homeUrl != null) {
                                                        loadPage(homeUrl, null, true);
                                                        this.chatController.addHistory(homeUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        configStore.requestPage((byte) 1, null, false);
                                                    }
                                                } else if (label.compareTo(StringResources.get(25)) == 0) {
                                                    if (profileUrl != null) {
                                                        loadPage(profileUrl, null, true);
                                                        this.chatController.addHistory(profileUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        configStore.requestPage((byte) 13, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(41)) == 0) {
                                                    currentItem2 = chatPanel.getContact(chatPanel.getSelected());
                                                    if (presenceUrl != null) {
                                                        loadPage(new StringBuffer(String.valueOf(presenceUrl)).append("cid=")
                                                                .append(currentItem2.id).append("&pres=").append(currentItem2.presence)
                                                                .toString(), null, true);
                                                        this.chatController.addHistory(new StringBuffer(String.valueOf(presenceUrl))
                                                                .append("cid=").append(currentItem2.id).append("&pres=")
                                                                .append(currentItem2.presence).toString(), null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        configStore.requestPage((byte) 10, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(177)) == 0) {
                                                    currentItem2 = chatPanel.getContact(chatPanel.getSelected());
                                                    if (cidUrl != null) {
                                                        loadPage(new StringBuffer(String.valueOf(cidUrl)).append("cid=")
                                                                .append(currentItem2.id).append("&pres=").append(currentItem2.presence)
                                                                .toString(), null, true);
                                                        this.chatController.addHistory(new StringBuffer(String.valueOf(cidUrl))
                                                                .append("cid=").append(currentItem2.id).append("&pres=")
                                                                .append(currentItem2.presence).toString(), null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        configStore.requestPage((byte) 11, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(324)) == 0) {
                                                    if (gamesUrl != null) {
                                                        loadPage(gamesUrl, null, true);
                                                        this.chatController.addHistory(gamesUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        configStore.requestPage((byte) 8, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(39)) == 0) {
                                                    if (newsUrl != null) {
                                                        loadPage(newsUrl, null, true);
                                                        this.chatController.addHistory(newsUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        configStore.requestPage((byte) 9, null);
                                                    }
                                                }
                                            } else {
                                                // Label 49 forces setting 9 to 0 first. With setting
                                                // 9 at 0 the progress text shows previousScreen*10
                                                // plus "%", i.e. "10%". A thread waiting on this
                                                // canvas is then woken; notify must run inside
                                                // synchronized(this).
                                                if (label.compareTo(StringResources.get(49)) == 0) {
                                                    setSetting(9, 0);
                                                }
                                                previousScreen = 1;
                                                if (getSetting(9) == 0) {
                                                    busy3 = true;
                                                    showWaitDialog(StringResources.format(StringResources.get(70),
                                                            new StringBuffer(String.valueOf(previousScreen * 10)).append("%")
                                                            .toString()));
                                                    synchronized (this) {
                                                        try {
                                                            notify();
                                                        } catch (Exception ex) {}
                                                    }
                                                } else {
                                                    // With setting 9 not 0, a menu is shown instead of
                                                    // starting right away.
                                                    dialogStack.addElement(buildConnectMenu());
                                                    requestRepaint(Integer.MAX_VALUE);
                                                }
                                            }
                                        } else {
                                            dialogStack.addElement(buildStatusMenu());
                                            requestRepaint(Integer.MAX_VALUE);
                                        }
                                    } else {
                                        sendSms("");
                                    }
                                } else {
                                    // Label 12 maps to menu 0 (add contact) and 135 to menu 10
                                    // (add to group). For 135, the selected group is kept in
                                    // currentItem.
                                    if (label.compareTo(StringResources.get(12)) == 0) {
                                        currentMenu = 0;
                                    } else if (label.compareTo(StringResources.get(135)) == 0) {
                                        currentMenu = 10;
                                        currentItem = chatPanel.getContact(chatPanel.getSelected());
                                    }
                                    showTextBox(label.equals(StringResources.get(12)) ? StringResources.get(134)
                                            : StringResources.get(205), "", 320, 0, currentMenu);
                                    clearMenus();
                                }
                            } else {
                                callContact(false, chatPanel.getContact(chatPanel.getSelected()));
                            }
                        }
                    }
                } else {
                    this.chatController.cancel();
                    busy = false;
                    requestRepaint(Integer.MAX_VALUE);
                }
            } else {
                if (currentScreen == 57) {
                    FormItem item = (FormItem) dialog.items.elementAt(dialog.getSelected());
                    // Selecting a dropdown that is already open takes its current option. Screen
                    // 57 also applies the selection, and screen 52 does not. Option 83 opens the
                    // add prompt. The open state is toggled either way.
                    if (dialog.isChecked(dialog.getSelected())) {
                        String option = "";
                        if (item.selected >= 0) {
                            option = item.options[item.selected].value;
                            dialog.applySelection(dialog.getSelected());
                        }
                        if (option.equals(StringResources.get(83))) {
                            currentMenu = 0;
                            showTextBox(StringResources.get(134), "", 320, 0, currentMenu);
                        }
                    }
                    dialog.setChecked(dialog.getSelected(), !dialog.isChecked(dialog.getSelected()));
                } else if (currentScreen == 52) {
                    FormItem item = (FormItem) dialog.items.elementAt(dialog.getSelected());
                    if (dialog.isChecked(dialog.getSelected())) {
                        String option = "";
                        if (item.selected >= 0) {
                            option = item.options[item.selected].value;
                        }
                        if (option.equals(StringResources.get(83))) {
                            currentMenu = 0;
                            showTextBox(StringResources.get(134), "", 320, 0, currentMenu);
                        }
                    }
                    dialog.setChecked(dialog.getSelected(), !dialog.isChecked(dialog.getSelected()));
                }
                requestRepaint(Integer.MAX_VALUE);
            }
        } else if (command == cmdCancel) {
            // While a page is loading, cancel only clears busy. Otherwise it goes back one page in
            // history.
            if (busy) {
                busy = false;
                requestRepaint(Integer.MAX_VALUE);
            } else {
                String[] history = this.chatController.back(1);
                if (history != null) {
                    loadPage(history[0], history[1], true);
                }
                history = null;
            }
        } else if (command != cmdCancel2 && command != cancelCommand2) {
            if (command == nextCommand) {
                // currentMenu is set to 50 first, and individual screens override it before
                // opening a box.
                currentMenu = 50;
                switch (currentScreen) {
                    case 8:
                        altForm.setChecked(altForm.getSelected(), !altForm.isChecked(altForm.getSelected()));
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 9:
                    case 13:
                    case 15:
                    case 22:
                    case 23:
                    case 30:
                    case 52:
                    case 53:
                    case 57:
                        // Rows of type 0, 1, 16 and 9 open a text box. Type 6 toggles a checkbox.
                        // Other types do nothing on this key.
                        if (dialog.getType(dialog.getSelected()) != 0 && dialog.getType(dialog.getSelected()) != 1
                                && dialog.getType(dialog.getSelected()) != 16 && dialog.getType(dialog.getSelected()) != 9) {
                            if (dialog.getType(dialog.getSelected()) == 6) {
                                if (currentScreen == 13) {
                                    // On screen 13, rows 6 and 7 act as a mutually exclusive pair:
                                    // selecting one unticks the other.
                                    if (dialog.getSelected() == 6) {
                                        dialog.setChecked(6, true);
                                        dialog.setChecked(7, false);
                                    } else if (dialog.getSelected() == 7) {
                                        dialog.setChecked(7, true);
                                        dialog.setChecked(6, false);
                                    }
                                } else {
                                    dialog.setChecked(dialog.getSelected(), !dialog.isChecked(dialog.getSelected()));
                                }
                                requestRepaint(Integer.MAX_VALUE);
                            }
                            break;
                        }
                        // On screen 9 the row labelled 187 cannot be edited.
                        if (currentScreen == 9 && dialog.getType(dialog.getSelected()) == 0
                                && dialog.getLabel(dialog.getSelected()).equals(StringResources.get(187))) {
                            break;
                        }
                        if (currentScreen == 13 && dialog.getType(dialog.getSelected()) == 0
                                && dialog.getLabel(dialog.getSelected()).equals(StringResources.get(229))) {
                            showTextBox(dialog.getLabel(dialog.getSelected()), dialog.getValue(dialog.getSelected()) != null
                                    ? dialog.getValue(dialog.getSelected()) : "", 320, 2, currentMenu);
                            break;
                        }
                        if (currentScreen == 9) {
                            currentMenu = 11;
                        } else if (currentScreen == 15) {
                            currentMenu = 9;
                        } else if (currentScreen == 22) {
                            currentMenu = 25;
                        }
                        // The constraint is 3 for label 189 and 65536 for label 225, except on
                        // screen 30. These values match the MIDP TextField constants PHONENUMBER
                        // and PASSWORD.
                        showTextBox(dialog.getLabel(dialog.getSelected()), dialog.getValue(dialog.getSelected()) != null
                                ? dialog.getValue(dialog.getSelected()) : "", 320,
                                dialog.getLabel(dialog.getSelected()).equals(StringResources.get(189)) ? 3
                                : dialog.getLabel(dialog.getSelected()).equals(StringResources.get(225)) && currentScreen != 30
                                ? 65536 : 0,
                                currentMenu);
                        break;
                    case 17:
                        if (dialog.getType(dialog.getSelected()) == 3) {
                            dialogStack.addElement(buildListPicker());
                        } else if (dialog.getType(dialog.getSelected()) == 6) {
                            FormItem item = (FormItem) dialog.items.elementAt(dialog.getSelected());
                            dialog.setChecked(dialog.getSelected(), !item.checked);
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    default:
                        {
                            currentMenu = 27;
                            int constraints = 0;
                            // Phone rows on screens 23 and 52 get constraint 3. Screens 40 and 14
                            // always use 3. Screen 17 toggles type 6 rows and otherwise opens a
                            // box under menu 6.
                            if (currentScreen == 23) {
                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(189))) {
                                    constraints = 3;
                                }
                            } else if (currentScreen == 52) {
                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(189))) {
                                    constraints = 3;
                                }
                            } else if (currentScreen == 17) {
                                if (dialog.getType(dialog.getSelected()) == 6) {
                                    dialog.setChecked(dialog.getSelected(), !dialog.isChecked(dialog.getSelected()));
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                currentMenu = 6;
                                constraints = 0;
                            } else if (currentScreen == 40) {
                                currentMenu = 15;
                                constraints = 3;
                            } else if (currentScreen == 14) {
                                currentMenu = 24;
                                constraints = 3;
                            }
                            showTextBox(dialog.getLabel(dialog.getSelected()), dialog.getValue(dialog.getSelected()) != null
                                    ? dialog.getValue(dialog.getSelected()) : "", 320, constraints, currentMenu);
                            break;
                        }
                }
            } else if (command == cmdUse) {
                // Screens 15 and 49 exit the MIDlet. Any other screen sends request 300 under menu
                // 68.
                if (currentScreen != 15 && currentScreen != 49) {
                    currentMenu = 68;
                    showWaitDialog(StringResources.get(174));
                    configStore.sendRequest((short) 300);
                } else {
                    midlet.exitApp();
                }
            }
        } else {
            Action page = peekPage();
            if (display.getCurrent() == inputBox) {
                // currentMenu tells which prompt the box was opened for.
                switch (currentMenu) {
                    case 0:
                    case 8:
                    case 10:
                        // Without text nothing is sent. Either way this returns before the canvas
                        // is shown again, so the box stays up.
                        if (hasInputText()) {
                            if (currentMenu == 0) {
                                showWaitDialog(StringResources.get(234));
                                configStore.addContact(inputBox.getString());
                            } else if (currentMenu == 10) {
                                showWaitDialog(StringResources.get(234));
                                configStore.addContactToGroup(inputBox.getString(), currentItem.groupId);
                            } else if (currentMenu == 8) {
                                showWaitDialog(StringResources.get(234));
                                configStore.sendMessage((short) 9, currentItem2.userName, currentItem2.id, inputBox.getString(),
                                        null, (short) 1);
                            }
                        }
                        return;
                    case 1:
                        // First step of a two-step send. The text is kept in lastInput, and the
                        // number prompt opens prefilled with errorText, or else the contact's
                        // mobile.
                        lastInput = inputBox.getString();
                        showTextBox(StringResources.get(189), !StringResources.isEmpty(errorText) ? errorText
                                : currentItem2 != null && currentItem2.mobile != null ? currentItem2.mobile : "", 320, 3, 2);
                        return;
                    case 2:
                        if (hasInputText()) {
                            closeInput();
                            showWaitDialog(StringResources.get(276));
                            // The number is taken from the box and the message from lastInput.
                            configStore.sendMessage((short) 2, inputBox.getString(), -1, lastInput, null, (short) 1);
                        }
                        return;
                    case 4:
                        if (hasInputText()) {
                            closeInput();
                            lastInput = inputBox.getString();
                            showTextBox(StringResources.get(98), "", 320, 0, 5);
                        }
                        return;
                    case 5:
                        if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
                            Element groups = buildGroupMenu(StringResources.get(16), false, false);
                            // A group menu is shown only when there is more than one group.
                            // Otherwise this returns with the box still shown.
                            if (groups.size() > 1) {
                                dialogStack.addElement(groups);
                                requestRepaint(Integer.MAX_VALUE);
                                break;
                            }
                            return;
                        }
                        return;
                    case 6:
                    case 9:
                    case 11:
                    case 15:
                    case 24:
                    case 25:
                    case 27:
                    case 50:
                        {
                            String text = inputBox.getString();
                            // A box titled 318 stores its text lowercased without closing the
                            // input.
                            if (inputBox.getTitle().equals(StringResources.get(318))) {
                                dialog.setValue(dialog.getSelected(), inputBox.getString().toLowerCase());
                                break;
                            }
                            closeInput();
                            dialog.setValue(dialog.getSelected(), text);
                            // Under menu 6 the display value is set too. Titles 95 and 295 also
                            // fill startValue and endValue, which the call placement reads.
                            if (currentMenu == 6) {
                                dialog.setDisplayValue(dialog.getSelected(), text);
                                if (inputBox.getTitle().equals(StringResources.get(95))) {
                                    startValue = text;
                                    break;
                                }
                                if (inputBox.getTitle().equals(StringResources.get(295))) {
                                    endValue = text;
                                }
                            }
                            break;
                        }
                    case 7:
                        {
                            String message = inputBox.getString().trim();
                            if (message.length() > 0) {
                                // Reading the current account and adding the message happen under
                                // the board's monitor, so the tab cannot change between those two
                                // steps.
                                synchronized (this.board) {
                                    activeItem = this.board.getAccount(this.board.current);
                                    // Text starting with "/" is sent but not echoed into the local
                                    // conversation. Any other text is added locally first under
                                    // the user's own name.
                                    if (!message.startsWith("/")) {
                                        activeItem.addMessage(0, ServerConnection.credentials[0], message, Clock.format(message), (short) 1);
                                    }
                                    // The destination is the first one available, in this order:
                                    // chat id, contact id other than -1, user name, email, mobile,
                                    // alias, nickname. If none is set, the message is echoed
                                    // locally but never sent.
                                    if (activeItem.chatId != null) {
                                        configStore.sendMessage((short) activeItem.getImType(), activeItem.chatId, message,
                                                activeItem.getType(), null, (short) 1);
                                    } else if (activeItem.getContactId() != -1) {
                                        configStore.sendMessage((short) activeItem.getImType(), activeItem.getDestination(),
                                                activeItem.getContactId(), message, null, (short) 1);
                                    } else if (activeItem.getUserName() != null) {
                                        configStore.sendMessage((short) activeItem.getImType(), activeItem.getUserName(), -1,
                                                message, null, (short) 1);
                                    } else if (activeItem.getEmail() != null) {
                                        configStore.sendMessage((short) activeItem.getImType(), activeItem.getEmail(), -1,
                                                message, null, (short) 1);
                                    } else if (activeItem.getMobile() != null) {
                                        configStore.sendMessage((short) activeItem.getImType(), activeItem.getMobile(), -1,
                                                message, null, (short) 1);
                                    } else if (activeItem.getAlias() != null) {
                                        configStore.sendMessage((short) activeItem.getImType(), activeItem.getAlias(), -1,
                                                message, null, (short) 1);
                                    } else if (activeItem.getNickname() != null) {
                                        configStore.sendMessage((short) activeItem.getImType(), activeItem.getNickname(), -1,
                                                message, null, (short) 1);
                                    }
                                }
                                currentScreen = 6;
                                break;
                            }
                            // An empty or blank message leaves the box shown and sends nothing.
                            return;
                        }
                    case 13:
                        if (hasInputText()) {
                            showWaitDialog(StringResources.get(234));
                            configStore.sendRequest((short) 204, inputBox.getString());
                        }
                        break;
                    case 38:
                        if (hasInputText()) {
                            clearMenus();
                            // The room name is lowercased and stored as field 57 before the chat
                            // opens.
                            newRoom = new Contact(inputBox.getString().toLowerCase(), 1, 1, 0);
                            newRoom.setField(57, inputBox.getString().toLowerCase());
                            this.board.openChat(newRoom, 1, 1);
                            break;
                        }
                        return;
                    case 47:
                        this.chatController.submitText(inputBox.getString());
                        break;
                    case 54:
                        showWaitDialog(StringResources.get(316));
                        configStore.setStatusMessage(inputBox.getString());
                        clearMenus();
                        break;
                    default:
                        break;
                }
                display.setCurrent(this);
                requestRepaint(Integer.MAX_VALUE);
            } else if (page != null) {
                switch (currentMenu) {
                    case 12:
                        if (currentMenu == 12) {
                            popPage();
                            currentScreen = 15;
                        }
                        break;
                    case 14:
                        // Resets the pending login name and fetch state, advances the flow, and
                        // deactivates board entry 1.
                        lastUserName = null;
                        fetchBusy = false;
                        popPage();
                        currentMenu = 0;
                        advanceFlow(3);
                        refreshState();
                        ((ListEntry) this.board.entries.elementAt(1)).setActive(false);
                        break;
                    case 15:
                        if (hasInputText()) {
                            closeInput();
                            showWaitDialog(StringResources.get(252));
                            configStore.sendRequest((short) 205, inputBox.getString());
                        }
                        return;
                    case 18:
                        // When no alert is pending the flow advances; otherwise the flag is
                        // cleared and the user returns to contacts. The page is popped in both
                        // cases.
                        if (!alertShown) {
                            advanceFlow(1);
                        } else {
                            alertShown = false;
                            currentScreen = 10;
                        }
                        popPage();
                        break;
                    case 20:
                        advanceFlow(1);
                        break;
                    case 21:
                        popPage();
                        showWaitDialog(StringResources.get(234));
                        configStore.sendRequest((short) 406, currentItem2.id);
                        return;
                    case 22:
                        showWaitDialog(StringResources.get(234));
                        configStore.sendRequest((short) 409, currentItem.groupId);
                        return;
                    case 23:
                        popPage();
                        currentScreen = 41;
                        break;
                    case 28:
                        popPage();
                        confirmInput(lastInput);
                        break;
                    case 29:
                        showWaitDialog(StringResources.get(253));
                        configStore.placeCall(lastInput, errorText, 0, 1);
                        break;
                    case 30:
                        menuState = 3;
                        // A missing profile record is created under id 906 before the cleared
                        // values are added.
                        if (profileRecord == null) {
                            profileRecord = new ProfileRecord((short) 906);
                        }
                        // Clearing writes empty strings to the same key pairs the edit dialog
                        // reads for that level.
                        if (level == 85) {
                            showWaitDialog(StringResources.get(250));
                            profileRecord.add(new Alert((short) 15, ""));
                            profileRecord.add(new Alert((short) 16, ""));
                        } else if (level == 86) {
                            showWaitDialog(StringResources.get(251));
                            profileRecord.add(new Alert((short) 18, ""));
                            profileRecord.add(new Alert((short) 19, ""));
                        } else if (level == 88) {
                            showWaitDialog(StringResources.get(247));
                            profileRecord.add(new Alert((short) 21, ""));
                            profileRecord.add(new Alert((short) 22, ""));
                        } else if (level == 87) {
                            showWaitDialog(StringResources.get(248));
                            profileRecord.add(new Alert((short) 24, ""));
                            profileRecord.add(new Alert((short) 25, ""));
                        }
                        configStore.saveImSettings();
                        break;
                    case 35:
                        showWaitDialog(StringResources.get(234));
                        configStore.updateContact(this.board.getAccount(this.board.current).getUserName(), true);
                        popPage();
                        break;
                    case 43:
                        popPage();
                        // The head alert is dropped only when the queue holds one.
                        if (alertQueue.size() > 0) {
                            alertQueue.removeElementAt(0);
                        }
                        break;
                    case 61:
                        clearMenus();
                        popPage();
                        completePendingAction();
                        break;
                    default:
                        popPage();
                        break;
                }
                requestRepaint(Integer.MAX_VALUE);
            } else {
                switch (currentScreen) {
                    case 8:
                        // Accepting an invitation reads two checkboxes: value 15 sets alertShown
                        // and value 282 sets canSubmitSecond. Both start true and are cleared when
                        // their box is unticked.
                        if (altForm.getLabel(altForm.getSelected()).equals(StringResources.get(21))) {
                            alertShown = true;
                            canSubmitSecond = true;
                            for (int i = 0; i < altForm.size(); i++) {
                                if (altForm.getType(i) == 6) {
                                    if (altForm.getValue(i).equals(StringResources.get(15))) {
                                        if (!altForm.isChecked(i)) {
                                            alertShown = false;
                                        }
                                    } else if (altForm.getValue(i).equals(StringResources.get(282)) && !altForm.isChecked(i)) {
                                        canSubmitSecond = false;
                                    }
                                }
                            }
                            Element groups = buildGroupMenu(StringResources.get(16), true, true);
                            // With more than one group and alertShown set, the user picks a group
                            // first under menu 34. Otherwise the first group's id is sent at once.
                            if (groups.size() > 1 && alertShown) {
                                currentMenu = 34;
                                dialogStack.addElement(groups);
                                display.setCurrent(this);
                                requestRepaint(Integer.MAX_VALUE);
                                break;
                            }
                            showWaitDialog(StringResources.get(234));
                            synchronized (items) {
                                // items must hold at least one invitation here; firstElement on an
                                // empty vector throws NoSuchElementException.
                                responseParts = (String[]) items.firstElement();
                                configStore.acceptInvitation(responseParts[0], alertShown, canSubmitSecond, groups.getId(0));
                                break;
                            }
                        }
                        if (altForm.getLabel(altForm.getSelected()).equals(StringResources.get(245))) {
                            showWaitDialog(StringResources.get(234));
                            synchronized (items) {
                                String[] invitation = (String[]) items.firstElement();
                                configStore.sendRequest((short) 414, invitation[0]);
                                break;
                            }
                        }
                        if (altForm.getLabel(altForm.getSelected()).equals(StringResources.get(322))) {
                            synchronized (items) {
                                loadPage(((String[]) items.firstElement())[1], null, true);
                            }
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        }
                        if (altForm.getLabel(altForm.getSelected()).equals(StringResources.get(288))) {
                            synchronized (items) {
                                // Label 288 drops only the first invitation and 289 drops all of
                                // them. Reselecting the current tab redraws it.
                                items.removeElementAt(0);
                                this.board.select(this.board.current);
                            }
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        }
                        if (altForm.getLabel(altForm.getSelected()).equals(StringResources.get(289))) {
                            synchronized (items) {
                                items.removeAllElements();
                                this.board.select(this.board.current);
                            }
                            requestRepaint(Integer.MAX_VALUE);
                        }
                        break;
                    case 9:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 17:
                    case 22:
                    case 23:
                    case 30:
                    case 40:
                    case 41:
                    case 52:
                    case 54:
                    case 56:
                    case 57:
                        {
                            // Collects validation messages while the form fields are checked. It
                            // is only shown, through activeItems, when some field fails.
                            Action errors = new Action(2, StringResources.get(113));
                            // Label 140 requests a form chosen by screen: 17 asks for 4, 30 for 5,
                            // 11 for 2, 56 for 1.
                            if (dialog.getLabel(dialog.getSelected()).compareTo(StringResources.get(140)) == 0) {
                                if (currentScreen == 17) {
                                    showWaitDialog(StringResources.get(256));
                                    configStore.requestForm(4);
                                } else if (currentScreen == 30) {
                                    showWaitDialog(StringResources.get(256));
                                    configStore.requestForm(5);
                                } else if (currentScreen == 11) {
                                    showWaitDialog(StringResources.get(256));
                                    configStore.requestForm(2);
                                } else if (currentScreen == 56) {
                                    showWaitDialog(StringResources.get(256));
                                    configStore.requestForm(1);
                                }
                            } else {
                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(77))) {
                                    currentScreen = 54;
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(181))) {
                                    currentScreen = 13;
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(305))) {
                                    // The session id is cleared and the connection reset before
                                    // request 2, so the request starts a new session.
                                    reconnectPending = true;
                                    configStore.sessionId = null;
                                    resetConnection();
                                    showDialog(1, StringResources.get(300));
                                    configStore.sendRequest((short) 2);
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(110))) {
                                    showTextBox(StringResources.get(110), "", 320, 2, 13);
                                    return;
                                }
                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(254))) {
                                    currentScreen = 40;
                                } else if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(290))) {
                                    // Mirrors the page confirm for menu 18. Without a pending
                                    // alert the flow advances; otherwise only the flag is cleared.
                                    if (!alertShown) {
                                        advanceFlow(2);
                                    } else {
                                        alertShown = false;
                                    }
                                    currentScreen = 10;
                                } else if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(123))) {
                                    currentScreen = 14;
                                } else if (!dialog.getLabel(dialog.getSelected()).equals(StringResources.get(243))) {
                                    // Collect and validate the form fields before submitting them.
                                    firstRun = true;
                                    hasSharedFlag = false;
                                    serverHost = null;
                                    valueA = null;
                                    nameValue = null;
                                    startValue = null;
                                    endValue = null;
                                    textValue = null;
                                    idValue = null;
                                    groupValue = null;
                                    dataOne = null;
                                    dataTwo = null;
                                    dataThree = null;
                                    dataFour = null;
                                    urlValue = null;
                                    portValue = null;
                                    useSocket = false;
                                    useHttp = false;
                                    currentKey = null;
                                    currentValue = null;
                                    currentValid = false;
                                    pageLimit = null;
                                    String password = null;
                                    for (int i = 0; i < dialog.size(); i++) {
                                        currentKey = dialog.getLabel(i);
                                        currentValue = dialog.getValue(i);
                                        // A field counts as filled only when its value is
                                        // non-null, non-empty and not exactly "+". A phone box
                                        // opened from the picker is prefilled with "+", so a field
                                        // left at that prefill is treated as empty. A value like
                                        // "+60" passes.
                                        currentValid = currentValue != null && currentValue.length() > 0
                                                && currentValue.compareTo("+") != 0;
                                        // Types 0, 16 and 3 are matched by their label further
                                        // down. Types 9, 12, 6 and 1 are matched here by type
                                        // first. A field whose label appears in both groups is
                                        // handled by whichever group its type selects.
                                        if (dialog.getType(i) != 0 && dialog.getType(i) != 16 && dialog.getType(i) != 3) {
                                            if (dialog.getType(i) == 9) {
                                                if (currentKey.equals(StringResources.get(189))) {
                                                    if (currentValid) {
                                                        nameValue = currentValue;
                                                    } else if (currentScreen != 9) {
                                                        firstRun = false;
                                                        errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                        // The first failing field breaks out of the loop, so
                                                        // the user sees one error line at a time. The
                                                        // dropdown rule is the exception: it adds its line
                                                        // without breaking, and checking continues.
                                                        break;
                                                    }
                                                }
                                            } else if (dialog.getType(i) == 1) {
                                                if (currentKey.equals(StringResources.get(225))) {
                                                    if (!currentValid) {
                                                        firstRun = false;
                                                        errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                        break;
                                                    }
                                                    valueA = currentValue;
                                                    if (currentScreen == 15) {
                                                        valueA = currentValue.toString();
                                                    }
                                                }
                                            } else if (dialog.getType(i) == 12) {
                                                if (currentScreen == 57) {
                                                    FormItem item = (FormItem) dialog.items.elementAt(i);
                                                    // On screens 57 and 52, a dropdown left at option
                                                    // index 1 is rejected. Any other selected index
                                                    // copies that option's value into pageLimit. An
                                                    // index of -1 leaves pageLimit null.
                                                    if (item.selected == 1) {
                                                        firstRun = false;
                                                        errors.addLine(StringResources.format(StringResources.get(160),
                                                                StringResources.get(134)));
                                                    }
                                                    if (item.selected != -1) {
                                                        pageLimit = item.options[item.selected].value;
                                                    }
                                                } else if (currentScreen == 52) {
                                                    FormItem item = (FormItem) dialog.items.elementAt(i);
                                                    if (item.selected == 1) {
                                                        firstRun = false;
                                                        errors.addLine(StringResources.format(StringResources.get(160),
                                                                StringResources.get(134)));
                                                    }
                                                    if (item.selected != -1) {
                                                        pageLimit = item.options[item.selected].value;
                                                    }
                                                }
                                            } else if (dialog.getType(i) == 6) {
                                                // A checkbox whose value is the literal "TC" must be
                                                // ticked before the form can be sent.
                                                if (dialog.getValue(i).equals("TC")) {
                                                    if (!dialog.isChecked(i)) {
                                                        firstRun = false;
                                                        errors.addLine(StringResources.get(339));
                                                        break;
                                                    }
                                                } else if (dialog.getValue(i).equals(StringResources.get(299))) {
                                                    // The two transport checkboxes overwrite each other.
                                                    // The later ticked row in dialog order wins. If
                                                    // neither is ticked, useSocket and useHttp both stay
                                                    // false and the reconnect below keeps the current
                                                    // transport settings.
                                                    if (dialog.isChecked(i)) {
                                                        useSocket = true;
                                                        useHttp = false;
                                                    }
                                                } else if (dialog.getValue(i).equals(StringResources.get(141))) {
                                                    if (dialog.isChecked(i)) {
                                                        useSocket = false;
                                                        useHttp = true;
                                                    }
                                                } else if (dialog.getValue(i).equals(StringResources.get(282))) {
                                                    hasSharedFlag = dialog.isChecked(i);
                                                } else if (dialog.getValue(i).equals(StringResources.get(258))) {
                                                    setSetting(1, dialog.isChecked(i) ? 1 : 0);
                                                } else if (dialog.getValue(i).equals(StringResources.get(28))) {
                                                    setSetting(16, dialog.isChecked(i) ? 1 : 0);
                                                } else if (dialog.getValue(i).equals(StringResources.get(176))) {
                                                    setSetting(13, dialog.isChecked(i) ? 1 : 0);
                                                    if (dialog.isChecked(i)) {
                                                        // Ticking this option raises maxLength to 99.
                                                        // Unticking it changes only setting 13 and leaves
                                                        // maxLength as it was.
                                                        maxLength = 99;
                                                    }
                                                } else if (dialog.getValue(i).equals(StringResources.get(44))) {
                                                    // Setting 15 is stored as 2 when ticked and 1 when
                                                    // not, unlike the 0/1 toggles around it. The call
                                                    // placement below passes it through unchanged.
                                                    setSetting(15, dialog.isChecked(i) ? 2 : 1);
                                                } else {
                                                    int setting;
                                                    // Checkboxes without a dedicated value are mapped
                                                    // from their label to a setting number: 197 to 4,
                                                    // 333 to 5, 17 to 7, 136 to 3, anything else to 6.
                                                    // The settings menu toggle uses the same
                                                    // title-to-setting mapping, so both places must
                                                    // change together.
                                                    if (dialog.getLabel(i).equals(StringResources.get(197))) {
                                                        setting = 4;
                                                    } else if (dialog.getLabel(i).equals(StringResources.get(333))) {
                                                        setting = 5;
                                                    } else if (dialog.getLabel(i).equals(StringResources.get(17))) {
                                                        setting = 7;
                                                    } else if (dialog.getLabel(i).equals(StringResources.get(136))) {
                                                        setting = 3;
                                                    } else {
                                                        setting = 6;
                                                    }
                                                    setSetting(setting, dialog.isChecked(i) ? 1 : 0);
                                                }
                                            }
                                        } else if (currentKey.equals(StringResources.get(318))) {
                                            if (!currentValid) {
                                                firstRun = false;
                                                errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                break;
                                            }
                                            serverHost = dialog.getValue(i);
                                            if (currentScreen == 15) {
                                                idValue = currentValue;
                                            }
                                        } else if (!currentKey.equals(StringResources.get(98)) && !currentKey.equals(StringResources.get(344))
                                                && !currentKey.equals(StringResources.get(204))) {
                                            if (currentKey.equals(StringResources.get(187))) {
                                                if (currentValid) {
                                                    idValue = currentValue;
                                                } else if (currentScreen != 9) {
                                                    firstRun = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                    break;
                                                }
                                            } else if (currentKey.equals(StringResources.get(199))) {
                                                if (currentValid) {
                                                    dataOne = currentValue;
                                                }
                                            } else if (currentKey.equals(StringResources.get(19))) {
                                                if (currentValid) {
                                                    dataTwo = currentValue;
                                                }
                                            } else if (currentKey.equals(StringResources.get(138))) {
                                                if (currentValid) {
                                                    dataFour = currentValue;
                                                }
                                            } else if (currentKey.equals(StringResources.get(335))) {
                                                if (currentValid) {
                                                    dataThree = currentValue;
                                                }
                                            } else if (currentKey.equals(StringResources.get(225))) {
                                                if (!currentValid) {
                                                    firstRun = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                    break;
                                                }
                                                valueA = currentValue;
                                            } else if (currentKey.equals(StringResources.get(259))) {
                                                if (!currentValid) {
                                                    firstRun = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                    break;
                                                }
                                                password = currentValue;
                                            } else if (currentKey.equals(StringResources.get(189))) {
                                                if (currentValid) {
                                                    nameValue = currentValue;
                                                } else if (currentScreen != 9) {
                                                    firstRun = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                    break;
                                                }
                                            } else if (currentKey.equals(StringResources.get(191))) {
                                                if (!currentValid) {
                                                    firstRun = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                    break;
                                                }
                                                startValue = currentValue;
                                            } else if (currentKey.equals(StringResources.get(192))) {
                                                if (!currentValid) {
                                                    firstRun = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                    break;
                                                }
                                                endValue = currentValue;
                                            } else if (!currentKey.equals(StringResources.get(260)) && !currentKey.equals(StringResources.get(206))) {
                                                if (currentKey.equals(StringResources.get(279))) {
                                                    if (!currentValid) {
                                                        firstRun = false;
                                                        errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                        break;
                                                    }
                                                    urlValue = currentValue;
                                                } else if (currentKey.equals(StringResources.get(229))) {
                                                    if (!currentValid) {
                                                        firstRun = false;
                                                        errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                        break;
                                                    }
                                                    portValue = currentValue;
                                                }
                                            } else {
                                                if (!currentValid) {
                                                    firstRun = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                    break;
                                                }
                                                textValue = currentValue;
                                            }
                                        } else {
                                            if (!currentValid || currentValue.trim().equals("")) {
                                                firstRun = false;
                                                errors.addLine(StringResources.format(StringResources.get(160), currentKey));
                                                break;
                                            }
                                            groupValue = currentValue;
                                        }
                                    }
                                    // The request is sent only when every checked field passed.
                                    // Otherwise the collected error lines are queued in
                                    // activeItems for display, and nothing goes to the server.
                                    if (firstRun) {
                                        switch (currentScreen) {
                                            case 9:
                                                showWaitDialog(StringResources.get(234));
                                                // currentItem2 is the contact whose details filled
                                                // this form when it opened.
                                                configStore.updateContactDetails(groupValue, nameValue, idValue, dataOne, dataThree,
                                                        dataTwo, dataFour, currentItem2.id, currentItem2.groupId);
                                                break;
                                            case 11:
                                                showWaitDialog(StringResources.get(234));
                                                configStore.sendRequest((short) 705, textValue);
                                                break;
                                            case 13:
                                                // reconnectPending is raised before the transport
                                                // fields change. The request that follows then runs
                                                // over the newly chosen connection mode.
                                                reconnectPending = true;
                                                if (useSocket) {
                                                    Main.connectionMode = Main.socketMode;
                                                    ServerConnection.socketHost = urlValue;
                                                    ServerConnection.socketPort = portValue;
                                                } else if (useHttp) {
                                                    Main.connectionMode = Main.httpMode;
                                                    ServerConnection.httpUrl = urlValue;
                                                    if (!urlValue.startsWith("http://")) {
                                                        ServerConnection.httpUrl = new StringBuffer("http://").append(urlValue).toString();
                                                    }
                                                    if (!urlValue.endsWith("/")) {
                                                        ServerConnection.httpUrl = new StringBuffer(String.valueOf(ServerConnection.httpUrl))
                                                                .append("/").toString();
                                                    }
                                                }
                                                showDialog(1, StringResources.get(300));
                                                configStore.sendRequest((short) 2);
                                                break;
                                            case 14:
                                                showWaitDialog(StringResources.get(255));
                                                configStore.sendMobileNumber(nameValue);
                                                break;
                                            case 15:
                                                showDialog(1, StringResources.get(73));
                                                configStore.login(idValue, valueA);
                                                break;
                                            case 17:
                                                showWaitDialog(StringResources.get(256));
                                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(45))) {
                                                    // Display values of rows 1 and 4 are saved, so
                                                    // history rows keep the "name (number)" form.
                                                    // Picking them later goes back through the kind 2
                                                    // parsing.
                                                    saveHistory("27", dialog.getDisplayValue(1));
                                                    saveHistory("28", dialog.getDisplayValue(4));
                                                    // Only the label 45 path records both numbers in
                                                    // recent history, under keys "27" and "28". With
                                                    // hasAltFlag it passes setting 15 (1 or 2);
                                                    // otherwise it passes 1. The label 69 path saves
                                                    // nothing and passes 0.
                                                    configStore.placeCall(endValue, startValue, 1, hasAltFlag ? getSetting(15) : 1);
                                                    break;
                                                }
                                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(69))) {
                                                    configStore.placeCall(endValue, startValue, 1, 0);
                                                }
                                                break;
                                            case 22:
                                                if (profileRecord == null) {
                                                    profileRecord = new ProfileRecord((short) 906);
                                                }
                                                // Writes the two values for the chosen level plus a
                                                // zero byte on the level's third key: 17, 20, 26 or
                                                // 23.
                                                if (level == 85) {
                                                    showWaitDialog(StringResources.get(234));
                                                    profileRecord.add(new Alert((short) 15, serverHost));
                                                    profileRecord.add(new Alert((short) 16, valueA));
                                                    profileRecord.add(new Alert((short) 17, (byte) 0));
                                                } else if (level == 86) {
                                                    showWaitDialog(StringResources.get(234));
                                                    profileRecord.add(new Alert((short) 18, serverHost));
                                                    profileRecord.add(new Alert((short) 19, valueA));
                                                    profileRecord.add(new Alert((short) 20, (byte) 0));
                                                } else if (level == 87) {
                                                    showWaitDialog(StringResources.get(234));
                                                    profileRecord.add(new Alert((short) 24, serverHost));
                                                    profileRecord.add(new Alert((short) 25, valueA));
                                                    profileRecord.add(new Alert((short) 26, (byte) 0));
                                                } else if (level == 88) {
                                                    showWaitDialog(StringResources.get(234));
                                                    profileRecord.add(new Alert((short) 21, serverHost));
                                                    profileRecord.add(new Alert((short) 22, valueA));
                                                    profileRecord.add(new Alert((short) 23, (byte) 0));
                                                }
                                                configStore.saveImSettings();
                                                break;
                                            case 23:
                                                showWaitDialog(StringResources.get(234));
                                                configStore.registerMobile(nameValue, groupValue);
                                                break;
                                            case 30:
                                                showWaitDialog(StringResources.get(234));
                                                // The fourth argument is read from key 2 of
                                                // AlertDialog.record.
                                                configStore.registerAccount(serverHost, valueA, nameValue,
                                                        AlertDialog.record.getString((short) 2), password);
                                                break;
                                            case 40:
                                                showWaitDialog(StringResources.get(234));
                                                configStore.sendRequest((short) 205, nameValue);
                                                break;
                                            case 52:
                                                showWaitDialog(StringResources.get(234));
                                                // pageLimit becomes -1 when unset or equal to label
                                                // 213. Any other option value must be an integer
                                                // string, or Integer.parseInt throws
                                                // NumberFormatException.
                                                configStore.updateProfile(groupValue, nameValue, null, null, null, null, null,
                                                        pageLimit != null && !pageLimit.equals(StringResources.get(213))
                                                        ? Integer.parseInt(pageLimit) : -1,
                                                        false, null);
                                                break;
                                            case 53:
                                                {
                                                    showWaitDialog(StringResources.get(234));
                                                    // labelFlag is 1 when the selected row is labelled
                                                    // 1. Rows 3 and 4 are sent as 0/1 bytes.
                                                    int labelFlag = dialog.getLabel(dialog.getSelected()).equals(StringResources.get(1)) ? 1 : 0;
                                                    int thirdChecked = dialog.isChecked(3) ? 1 : 0;
                                                    int fourthChecked = dialog.isChecked(4) ? 1 : 0;
                                                    configStore.updateAlertSettings(sessionKey, (byte) labelFlag, (byte) thirdChecked,
                                                            (byte) fourthChecked);
                                                    break;
                                                }
                                            case 56:
                                                // Starts a new photo browse on screen 55 at step 1,
                                                // requesting with -1. The text value is kept as the
                                                // pending photo URL for stepping back.
                                                currentScreen = 55;
                                                this.board.select(2);
                                                clock = new Clock();
                                                clock.enabled = false;
                                                pendingPhotoUrl = textValue;
                                                busy2 = false;
                                                stepCounter = 1;
                                                clock.add(2, StringResources.get(262), null);
                                                showDialog(2, StringResources.get(256));
                                                configStore.requestPhotos(textValue, -1, null);
                                                break;
                                            case 57:
                                                showWaitDialog(StringResources.get(234));
                                                configStore.updateProfile(null, null, serverHost, null, null, null, null,
                                                        pageLimit != null && !pageLimit.equals(StringResources.get(213))
                                                        ? Integer.parseInt(pageLimit) : -1,
                                                        hasSharedFlag, null);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        activeItems.addElement(errors);
                                    }
                                } else {
                                    showDialog(1, StringResources.get(256));
                                    configStore.checkForUpdate();
                                    requestRepaint(Integer.MAX_VALUE);
                                }
                            }
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        }
                    case 43:
                        if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(175))) {
                            currentScreen = 15;
                        } else if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(244))) {
                            showDialog(1, StringResources.get(256));
                            configStore.checkForUpdate();
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 45:
                    case 47:
                        // On the map screen the first confirm only captures. Confirming again,
                        // once state is no longer 0, sends the captured data.
                        if (currentScreen == 47 && mapPanel.state == 0) {
                            mapPanel.capture();
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        }
                        if (currentMenu == -1) {
                            synchronized (this.board) {
                                activeItem = this.board.getAccount(this.board.current);
                                activeItem.addMessage(0, ServerConnection.credentials[0], StringResources.get(275), null, (short) 1);
                                showWaitDialog(StringResources.get(234));
                                // The destination is chosen in this order: a contact id other than
                                // -1, then a chat id, then the plain destination. Data comes from
                                // friendsPanel on screen 45 and from mapPanel on screen 47.
                                if (activeItem.getContactId() != -1) {
                                    configStore.sendMessage((short) activeItem.getImType(), activeItem.getDestination(),
                                            activeItem.getContactId(), StringResources.get(275),
                                            currentScreen == 45 ? friendsPanel.data : mapPanel.data, (short) 2);
                                } else if (activeItem.chatId != null) {
                                    configStore.sendMessage((short) activeItem.getImType(), activeItem.chatId, null,
                                            activeItem.getType(), currentScreen == 45 ? friendsPanel.data : mapPanel.data, (short) 2);
                                } else if (activeItem.getContactId() == -1 && activeItem.chatId == null) {
                                    configStore.sendMessage((short) activeItem.getImType(), activeItem.getDestination(),
                                            activeItem.getContactId(), StringResources.get(275),
                                            currentScreen == 45 ? friendsPanel.data : mapPanel.data, (short) 2);
                                }
                            }
                            currentScreen = 6;
                            break;
                        }
                        if (currentMenu == 26) {
                            short kind = 1;
                            if (this.chatController != null) {
                                String[] selection = this.chatController.getSelection();
                                if (selection == null) {
                                    return;
                                }
                                // The first selection element must parse as a short, or
                                // Short.parseShort throws NumberFormatException. A kind of 3 is
                                // sent as 1. Without a chat controller the kind defaults to 1. A
                                // null selection returns without sending anything.
                                kind = Short.parseShort(selection[0]);
                                if (kind == 3) {
                                    kind = 1;
                                }
                            }
                            showWaitDialog(StringResources.get(234));
                            configStore.sendPhoto((short) 1, currentScreen == 45 ? friendsPanel.data : mapPanel.data, kind, (byte) 0);
                            currentScreen = 48;
                            currentMenu = -1;
                            break;
                        }
                        // Under menu 55 the data is sent with kind -1 and flag 1, and the user
                        // returns to contacts.
                        if (currentMenu == 55) {
                            showWaitDialog(StringResources.get(234));
                            configStore.sendPhoto((short) 1, currentScreen == 45 ? friendsPanel.data : mapPanel.data, (short) -1,
                                    (byte) 1);
                            currentScreen = 10;
                            currentMenu = -1;
                        }
                        break;
                    case 48:
                        menuArgs = this.chatController.getSelection();
                        if (menuArgs != null) {
                            // The selection's first element picks the action. "2" sends the link,
                            // "0" or "1" navigates, "4" asks before opening outside the app, and
                            // anything else opens options menu 26. Index 1 holds the link and
                            // index 2 an extra value passed to loadPage.
                            if (menuArgs[0].equals("2")) {
                                if (currentMenu == 55) {
                                    this.board.closeBrowser();
                                    currentScreen = 10;
                                    showWaitDialog(StringResources.get(234));
                                    configStore.sendPhotoLink(menuArgs[1]);
                                    currentMenu = -1;
                                    break;
                                }
                                synchronized (this.board) {
                                    // The message goes to the account whose index was saved before
                                    // the browser page was opened, not to board.current.
                                    activeItem = this.board.getAccount(selectedAccountIndex);
                                    activeItem.addMessage(0, ServerConnection.credentials[0], StringResources.get(275), null, (short) 1);
                                    if (activeItem.getContactId() != -1) {
                                        configStore.sendMessage((short) activeItem.getImType(), activeItem.getDestination(),
                                                activeItem.getContactId(), menuArgs[1], null, (short) 5);
                                    } else if (activeItem.chatId != null) {
                                        configStore.sendMessage((short) activeItem.getImType(), activeItem.chatId, menuArgs[1],
                                                activeItem.getType(), null, (short) 5);
                                    } else if (activeItem.getContactId() == -1 && activeItem.chatId == null) {
                                        configStore.sendMessage((short) activeItem.getImType(), activeItem.getDestination(),
                                                activeItem.getContactId(), menuArgs[1], null, (short) 5);
                                    }
                                }
                                this.board.closeBrowser();
                            } else if (!menuArgs[0].equals("0") && !menuArgs[0].equals("1")) {
                                if (menuArgs[0].equals("4")) {
                                    currentMenu = 32;
                                    addMessage(StringResources.get(118), 32, StringResources.get(71), currentScreen, 5);
                                } else {
                                    dialogStack.addElement(buildOptionsMenu(26));
                                }
                            } else if (menuArgs[1].startsWith("mig33:")) {
                                menuArgs[1] = menuArgs[1].substring(menuArgs[1].indexOf("mig33:"), menuArgs[1].length());
                                handleUrl(menuArgs[1]);
                            } else {
                                loadPage(menuArgs[1], menuArgs[2], true);
                                this.chatController.addHistory(menuArgs[1], menuArgs[2]);
                            }
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 49:
                        // Resets the connection, then shows the login dialog while request 2 is
                        // sent.
                        resetConnection();
                        showDialog(1, StringResources.get(73));
                        configStore.sendRequest((short) 2);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
