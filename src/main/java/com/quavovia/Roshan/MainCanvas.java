package com.quavovia.Roshan;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.Account;
import unnamed.AlertDialog;
import unnamed.Board;
import unnamed.ChatController;
import unnamed.ChatPanel;
import unnamed.Clock;
import unnamed.Contact;
import unnamed.DataStore;
import unnamed.Dialog;
import unnamed.ImageCache;
import unnamed.ListEntry;
import unnamed.LoginForm;
import unnamed.MapPanel;
import unnamed.Menu;
import unnamed.ProfileRecord;

/**
 * MainCanvas - main canvas of the messenger: screen metrics, commands, busy state and menu builders.
 */
public class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    public static int softKeyHeight;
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
    public static int alertMode = 1;
    public AlertDialog dialog = null;
    public AlertDialog altForm = null;
    public DataStore accountSession = null;
    public Contact currentItem;
    public Contact currentItem2;
    public Vector pendingItems = new Vector();
    private Vector listeners = new Vector();
    public int busyCount = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean isBusy = false;
    public static boolean isActive = true;
    public static boolean isPaused = false;
    public static boolean needsRefresh = false;
    public static int screenMode = 1;
    public static int previousScreen = 1;
    public int statusType = 1;
    public static String userName;
    public static boolean online = true;
    public static boolean cacheLoaded = false;
    public static boolean audioOn = false;
    public static boolean deleteConfirmed = false;
    public static boolean hasUnread = false;
    public static boolean showTimestamps = false;
    public static boolean showEmoticons = false;
    public static boolean fileTransferOn = false;
    public static boolean vibrateOn = false;
    public static boolean confirming = false;
    public static boolean autoSave = false;
    public static boolean keepAlive = false;
    public static boolean isInitialized = false;
    public static boolean firstLogin = false;
    public static int connectionState = 1;
    public static int headerHeight = 25;
    public static String deviceModel = null;
    public static int videoMode = 0;
    public static String smsNumber = null;
    public static byte protocolVersion = 1;
    public static int maxMessages = 15;
    public static int pageIndex = 1;
    public static int retryLimit = 3;
    public static String sessionId;
    public int menuIndex = 0;
    public static boolean inBackground = false;
    private static boolean exitRequested = false;
    public static int unreadCount = 0;
    public static Vector contactMenuExtras = new Vector();
    public static Vector roomMenuExtras = new Vector();
    public static Vector settingsMenuExtras = new Vector();
    public static Vector accountMenuExtras = new Vector();
    public static Vector photoMenuExtras = new Vector();
    public static Vector chatMenuExtras = new Vector();
    public static Vector groupMenuExtras = new Vector();
    public static Vector mainMenuExtras = new Vector();
    public static Vector inboxMenuExtras = new Vector();
    public static Vector friendMenuExtras = new Vector();
    public static Vector profileMenuExtras = new Vector();
    public static Hashtable settingsTable = new Hashtable();
    public static Hashtable emoticonTable = new Hashtable();
    public boolean isSending = false;
    public static boolean suspended = false;
    private Thread gameThread;
    public static int busy = 0;
    private TextBox inputBox;
    public Display display;
    public static String inputText = "";
    public static String inputTitle = "";
    private static boolean showInput = false;
    private static boolean inputPending = false;
    public static int currentScreen;
    public static String statusMessage = "";
    public ProfileRecord profileRecord = null;
    public static boolean profileLoaded = false;
    public static String profileNickname = null;
    public static String profileFirstName = null;
    public static String profileLastName = null;
    public static String profileGender = null;
    public static String profileBirthday = null;
    public static String profileCountry = null;
    public static String profileCity = null;
    public static String profileEmail = null;
    public static String profileMobile = null;
    public static String profileAbout = null;
    public static String profileInterests = null;
    public static String profileSchool = null;
    public static String profileJob = null;
    public static String profileRelationship = null;
    public static String profileWebsite = null;
    public static String profileStatus = null;
    public static String profileAvatar = null;
    public static String profileMood = null;
    public static String profileLanguage = null;
    public static String profileTimezone = null;
    public static int profileAge = 0;
    public static boolean profilePrivate = false;
    public static int profileFriends = 0;
    public static Image profileImage = null;
    public static RecordStore recordStore = null;
    public static String recordName = null;
    public static int recordId = 0;
    private static Account activeItem = null;
    private static Contact newRoom = null;
    private static String[] menuArgs = null;
    private static String[] responseParts = null;
    private static RecordEnumeration openEnumeration = null;
    public static boolean logoutPending = false;
    private static boolean firstRun = true;
    private static boolean hasSharedFlag = false;
    private static String serverHost = null;
    private static String proxyHost = null;
    private static String nameValue = null;
    private static String startValue = null;
    private static String endValue = null;
    private static String textValue = null;
    private static String idValue = null;
    private static String groupValue = null;
    private static String pushData = null;
    private static String pushType = null;
    private static String pushSender = null;
    private static String pushTarget = null;
    private static String urlValue = null;
    private static String portValue = null;
    private static boolean useHttp = false;
    private static boolean useTcp = false;
    private static String pushTitle = null;
    private static String pushBody = null;
    private static boolean pushReceived = false;
    public static String pendingCommand = null;
    public static boolean hasPendingCommand = false;
    public static String lastInput = "";
    public static String lastOutput = "";
    public static int presenceStatus = 1;
    public static String statusText = null;
    public static String moodText = null;
    public static boolean debugEnabled = false;
    public static Vector searchResults = null;
    public static ProfileRecord selectedProfile = null;
    private Command backCommand;
    private Command viewCommand;
    private Command cancelCommand;
    private Command sendCommand;
    private Command replyCommand;
    private Command selectCommand;
    private Command addCommand;
    private Command exitCommand;
    private Command nextCommand;
    private Command saveCommand;
    private Command menuCommand;
    private Command closeCommand;
    private Command acceptCommand;
    private Command rejectCommand;
    private Command editCommand;
    private Command firstChoiceCommand;
    private Command secondChoiceCommand;
    private Command thirdChoiceCommand;
    private Command cancelInputCommand;
    private Command skipCommand;
    private Command doneCommand;
    public Dialog progressDialog;
    public Vector messageQueue;
    public Vector eventQueue;
    /**
     * Guards repaintFlags; requestRepaint takes it before changing them.
     */
    public static final Object paintLock = new Object();
    public static int repaintFlags = 0;
    public static boolean fetchBusy = false;
    public static long lastRepaintTime;
    public static boolean hasPendingAlert = false;
    public static int pendingAlertId = 0;
    public static Vector alertQueue = new Vector();
    public Form mainForm = new Form(StringResources.get(127));
    /**
     * A 1x1 off-screen image, used only to measure fonts outside of paint.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    /**
     * Proportional fonts: small plain, small bold, medium plain and large plain.
     */
    public static final Font smallFont = Font.getFont(64, 0, 8);
    public static final Font boldFont = Font.getFont(64, 1, 8);
    public static final Font plainFont = Font.getFont(64, 0, 0);
    public static final Font largeFont = Font.getFont(64, 0, 16);
    public static int lineHeight = 0;
    public static int fontHeight = 0;
    public static int itemSpacing = 12;
    public static int softKeyWidth;
    public static String appId;
    public static ProfileRecord appProfile;

    public MainCanvas(Main midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        screenWidth = getWidth();
        // Screen metrics are written to static fields here, before the worker thread starts, so
        // code that reads them sees the real canvas size.
        screenHeight = getHeight();
        // 64, 0 and 8 are the MIDP constants for a proportional face, plain style and small size.
        // All layout below is measured with this font.
        measureGraphics.setFont(Font.getFont(64, 0, 8));
        lineHeight = getLineHeight(measureGraphics);
        // Soft-key bar is one text line plus 9 pixels of padding. For example, a line height of 12
        // gives 21, and on a 320-pixel-high screen contentHeight becomes 299.
        softKeyHeight = lineHeight + 6 + 3;
        contentHeight = screenHeight - softKeyHeight;
        // Some devices report a tiny font height. At 5 or less, the baseline plus 3 is used
        // instead.
        if (measureGraphics.getFont().getHeight() > 5) {
            fontHeight = measureGraphics.getFont().getHeight();
        } else {
            fontHeight = measureGraphics.getFont().getBaselinePosition() + 3;
        }
        // Header spans two padded lines minus 2 pixels. For example, a line height of 12 gives (12
        // + 6) * 2 - 2 = 34.
        headerHeight = (getLineHeight(measureGraphics) + 6) * 2 - 2;
        itemSpacing = getSetting(12);
        messageQueue = new Vector();
        eventQueue = new Vector();
        setStatus(4, null);
        // The thread is started last, so every field assigned above is already set when it begins
        // running.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void requestRepaint(int flags) {
        synchronized (paintLock) {
            // an open progress dialog has to be repainted as well
            if (progressDialog != null) {
                repaintFlags |= 0x10;
            }
            repaintFlags |= flags;
            // Canvas.repaint only queues a paint request; painting happens later on the UI thread.
            repaint();
        }
    }

    public static int getLineHeight(Graphics graphics) {
        return graphics.getFont().getBaselinePosition() <= 4 ? graphics.getFont().getHeight()
                : graphics.getFont().getBaselinePosition();
    }

    public void closeProgressDialog() {
        // Checked before locking, because the lock is the dialog object itself and cannot be taken
        // on null.
        if (progressDialog != null) {
            synchronized (progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Busy periods nest. Each startBusy needs a matching stopBusy, and the flag stays set until
     * the count returns to zero.
     */
    public void startBusy() {
        synchronized (this) {
            busyCount++;
            // Only the idle-to-busy transition wakes a waiting thread. notify is legal here
            // because the monitor of this is held.
            if (!isBusy) {
                isBusy = true;
                try {
                    notify();
                } catch (Exception ignored) {}
            }
        }
    }

    public void stopBusy() {
        synchronized (this) {
            busyCount--;
            // Uses <= 0 rather than == 0, so a surplus stopBusy call still leaves the flag
            // cleared.
            if (busyCount <= 0) {
                isBusy = false;
            }
        }
    }

    /**
     * Unlike clearBusy, this also clears isSending and deselects entry 1 of the board. board must
     * already exist, which means initialize has run, and it must hold at least two entries.
     */
    public void resetBusyState() {
        synchronized (this) {
            busyCount = 0;
            isBusy = false;
            isSending = false;
            ((ListEntry) board.entries.elementAt(1)).setSelected(false);
        }
    }

    /**
     * Clears the nesting count and the flag together. isSending and the board are left as they
     * are.
     */
    public void clearBusy() {
        synchronized (this) {
            busyCount = 0;
            isBusy = false;
        }
    }

    /**
     * Data that arrives before a chat controller exists is dropped.
     */
    public void onDataReceived(byte[] data, int offset, int length) {
        if (this.chatController != null) {
            this.chatController.receive(data, offset, length);
        }
    }

    public void handleDisconnect() {
        // only reset the session once no outgoing requests are left
        if (clock.outgoing.size() == 0) {
            logoutPending = false;
            connectionState = 1;
            // A fresh Clock replaces the old one first, so the event added below goes into the new
            // clock, which starts out offline.
            clock = new Clock();
            clock.offline = true;
            sessionId = null;
            setStatus(2, StringResources.get(255));
            clock.addEvent(2, StringResources.get(298), null);
            configStore.reset(null, -1, "");
            currentScreen = 55;
            refreshScreen();
            // The start time is taken after the screen refresh, so the new clock counts from the
            // moment the offline screen is shown.
            clock.startTime = System.currentTimeMillis();
        } else {
            // With requests still outstanding, only the pending flag is set, and the reset happens
            // on a later call.
            logoutPending = true;
        }
        // Integer.MAX_VALUE sets every flag bit except the sign bit, forcing a full repaint in
        // both branches.
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Only status types 85 to 88 have a title. Any other value yields null.
     */
    public String getStatusTitle() {
        if (statusType == 85) {
            return StringResources.get(197);
        }
        if (statusType == 86) {
            return StringResources.get(333);
        }
        if (statusType == 87) {
            return StringResources.get(136);
        }
        if (statusType == 88) {
            return StringResources.get(17);
        }
        return null;
    }

    public void initialize() {
        // The profile and resources are loaded before any panel is built. The panels are then
        // built in dependency order: board needs chatPanel, and configStore needs both.
        appProfile = loadProfile(appId);
        loadResources();
        chatPanel = new ChatPanel(this);
        chatPanel.start();
        board = new Board(this, chatPanel);
        board.start();
        cursor = new ImageCache(this);
        cursor.start();
        // Commands are created before they are added to mainForm. Until this call the command
        // fields are null.
        createCommands();
        setCommandListener(this);
        mainForm.addCommand(saveCommand);
        mainForm.addCommand(backCommand);
        mainForm.setCommandListener(this);
        configStore = new ServerConnection(this, midlet, chatPanel, board);
        configStore.start();
        alertMode = getSetting(11);
        if (ServerConnection.hasStoredLogin() && getStringSetting(1) != null) {
            // log in automatically when both name and password are stored
            if (getSetting(16) == 1 && getSetting(1) == 1 && ServerConnection.storedLogin[0] != null && ServerConnection.storedLogin[1] != null) {
                dialog = new AlertDialog(StringResources.get(183), 15, null);
                // getSetting(1) is already known to be 1 on this branch, so both stored values are
                // passed through.
                dialog.setCredentials(getSetting(1) == 0 ? null : ServerConnection.storedLogin[0], getSetting(1) == 0 ? null : ServerConnection.storedLogin[1]);
                currentScreen = 15;
                if (getSetting(13) == 1) {
                    presenceStatus = 99;
                }
                // Requires progressDialog to be non-null at this point, since it is not created in
                // this method.
                progressDialog.setMessage(StringResources.get(73));
                configStore.login(ServerConnection.storedLogin[0], ServerConnection.storedLogin[1]);
            } else {
                dialog = new AlertDialog(StringResources.get(183), 15, null);
                dialog.setCredentials(getSetting(1) == 0 ? null : ServerConnection.storedLogin[0], getSetting(1) == 0 ? null : ServerConnection.storedLogin[1]);
                currentScreen = 15;
            }
        } else {
            // No stored login: the first-login form on screen 49 is shown instead of the login
            // dialog.
            firstLogin = true;
            altForm = new AlertDialog(StringResources.get(183), 49, null);
            currentScreen = 49;
        }
        // accountSession is started on every path, after the screen has been chosen.
        accountSession = new DataStore(this);
        accountSession.start();
    }

    /**
     * Old commands are removed before new ones are made, so calling this again does not leave
     * stale commands attached. On the first call the fields are null, and removeCommand ignores
     * null.
     */
    public void createCommands() {
        removeCommand(selectCommand);
        removeCommand(viewCommand);
        removeCommand(sendCommand);
        removeCommand(addCommand);
        removeCommand(replyCommand);
        removeCommand(saveCommand);
        removeCommand(backCommand);
        removeCommand(cancelCommand);
        removeCommand(exitCommand);
        removeCommand(menuCommand);
        removeCommand(closeCommand);
        removeCommand(firstChoiceCommand);
        removeCommand(secondChoiceCommand);
        removeCommand(thirdChoiceCommand);
        removeCommand(editCommand);
        removeCommand(acceptCommand);
        removeCommand(rejectCommand);
        removeCommand(cancelInputCommand);
        removeCommand(skipCommand);
        removeCommand(doneCommand);
        // In MIDP, type 4 is OK and type 2 is BACK. All commands have priority 1.
        selectCommand = new Command(StringResources.get(273), 4, 1);
        viewCommand = new Command(StringResources.get(182), 4, 1);
        sendCommand = new Command(StringResources.get(269), 4, 1);
        addCommand = new Command(StringResources.get(100), 4, 1);
        replyCommand = new Command(StringResources.get(80), 4, 1);
        saveCommand = new Command(StringResources.get(51), 4, 1);
        backCommand = new Command(StringResources.get(66), 2, 1);
        cancelCommand = new Command(StringResources.get(31), 2, 1);
        exitCommand = new Command(StringResources.get(117), 2, 1);
        menuCommand = new Command(StringResources.get(336), 4, 1);
        closeCommand = new Command(StringResources.get(208), 2, 1);
        firstChoiceCommand = new Command(StringResources.get(145), 4, 1);
        secondChoiceCommand = new Command(StringResources.get(146), 4, 1);
        thirdChoiceCommand = new Command(StringResources.get(147), 4, 1);
        editCommand = new Command(StringResources.get(97), 4, 1);
        acceptCommand = new Command(StringResources.get(216), 4, 1);
        rejectCommand = new Command(StringResources.get(50), 2, 1);
        cancelInputCommand = new Command(StringResources.get(31), 2, 1);
        skipCommand = new Command(StringResources.get(331), 2, 1);
        doneCommand = new Command(StringResources.get(193), 2, 1);
    }

    private Menu buildContactMenu(Contact contact, boolean fromChat, boolean limited) {
        String title;
        // Title falls back from display name to user id to a fixed label.
        if (!StringResources.isEmpty(contact.displayName)) {
            title = contact.displayName;
        } else if (!StringResources.isEmpty(contact.userId)) {
            title = contact.userId;
        } else {
            title = StringResources.get(182);
        }
        Menu menu = new Menu(1, title);
        if (!limited) {
            // Presence 99 is the same value initialize assigns for setting 13. For such contacts
            // the first row depends on whether a user id is present.
            if (contact.presence != 99) {
                menu.addItem(-1, StringResources.get(233), (byte) 1, null, -1, false, null);
            } else if (contact.userId != null) {
                menu.addItem(-1, StringResources.get(274), (byte) 1, null, -1, false, null);
            } else {
                menu.addItem(-1, StringResources.get(233), (byte) 2, null, -1, false, null);
            }
            menu.addItem(-1, StringResources.get(42), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(291), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(321), contact.userId == null ? (byte) 2 : (byte) 1, null, -1, false, null);
        }
        // Only the full, non-chat menu gets the common items and contactMenuExtras. Chat or
        // limited menus get the fixed list below instead.
        if (!fromChat && !limited) {
            menu.addGroupEndItem(-1, StringResources.get(194), (byte) 1, null, -1, true, null, true);
            addCommonItems(menu, false);
            menu = mergeMenuItems(menu, contactMenuExtras);
        } else {
            menu.addItem(-1, StringResources.get(177), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(41), (byte) 1, null, -1, false, null);
            // This row is offered only for contacts that have a user id.
            if (contact.userId != null) {
                menu.addItem(-1, StringResources.get(104), (byte) 1, null, -1, false, null);
            }
            menu.addItem(-1, StringResources.get(320), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(196), (byte) 1, null, -1, true, null);
            menu.addItem(-1, StringResources.get(101), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(90), (byte) 1, null, -1, false, null);
        }
        // pack runs after all rows, including merged extras, have been added.
        menu.pack();
        return menu;
    }

    private Menu buildRoomMenu(Contact room, boolean fromChat) {
        Menu menu = new Menu(2, room.roomName);
        // The first row's label changes with room.joined.
        menu.addItem(-1, room.joined ? StringResources.get(119) : StringResources.get(68), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(135), (byte) 1, null, -1, false, null);
        menu.addGroupEndItem(-1, StringResources.get(132), (byte) 1, null, -1, false, null, true);
        addCommonItems(menu, true);
        Menu merged = mergeMenuItems(menu, roomMenuExtras);
        // pack is called on the merged menu, so extra items are packed too.
        merged.pack();
        return merged;
    }

    private Menu buildMainMenu(boolean unused) {
        Menu menu = new Menu(51, StringResources.get(201));
        menu.addItem(-1, StringResources.get(316), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(53), (byte) 1, null, -1, true, null);
        menu.addItem(-1, StringResources.get(280), (byte) 1, null, -1, true, null);
        menu.addItem(-1, StringResources.get(203), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(202), (byte) 1, null, -1, false, null);
        menu.addGroupEndItem(-1, StringResources.get(102), (byte) 1, null, -1, false, null, true);
        addCommonItems(menu, true);
        Menu merged = mergeMenuItems(menu, mainMenuExtras);
        merged.pack();
        return merged;
    }

    private Menu buildPhotoMenu(Contact contact) {
        Menu menu = new Menu(39, StringResources.get(104));
        menu.addGroupEndItem(-1, StringResources.get(219), (byte) 1, null, -1, false, null, true);
        addCommonItems(menu, true);
        Menu merged = mergeMenuItems(menu, photoMenuExtras);
        merged.pack();
        return merged;
    }

    private Menu buildAccountMenu() {
        Menu menu = new Menu(10, StringResources.get(59));
        // The status menu is built only to count its items. The extra "#" row appears only when
        // that menu is not empty.
        if (buildStatusMenu().getItemCount() != 0) {
            menu.addItem(-1, StringResources.get(129), (byte) 1, null, -1, false, null);
            menu.addGroupEndItem(-1, StringResources.get(5), (byte) 1, null, -1, false, "#", true);
        } else {
            // With no status items, the single row closes the first group itself.
            menu.addGroupEndItem(-1, StringResources.get(129), (byte) 1, null, -1, false, null, true);
        }
        menu.addItem(-1, StringResources.get(261), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(85), (byte) 1, null, -1, false, null);
        Menu merged = mergeMenuItems(menu, accountMenuExtras);
        merged.pack();
        return merged;
    }

    private Menu buildSettingsMenu() {
        Menu menu = new Menu(3, StringResources.get(281));
        // Each toggle row shows one of two labels, chosen by whether its setting equals 1.
        menu.addItem(-1, StringResources.get(28), (byte) 1, getSetting(16) == 1 ? StringResources.get(217) : StringResources.get(215), -1, false, null);
        menu.addItem(-1, StringResources.get(246), (byte) 1, getSetting(1) == 1 ? StringResources.get(217) : StringResources.get(215), -1, false, null);
        menu.addItem(-1, StringResources.get(176), (byte) 1, getSetting(13) == 1 ? StringResources.get(217) : StringResources.get(215), -1, false, null);
        menu.addItem(-1, StringResources.get(232), (byte) 1, null, -1, false, null);
        // shows the part of the application id after its last '-'
        menu.addItem(-1, StringResources.get(163), (byte) 1, appId.substring(appId.lastIndexOf(45) + 1), -1, true, null);
        menu.addItem(-1, StringResources.get(301), (byte) 1, null, -1, false, null);
        // This row is added only while debugEnabled is set.
        if (debugEnabled) {
            menu.addItem(-1, StringResources.get(25), (byte) 1, null, -1, false, null);
        }
        menu.addItem(-1, StringResources.get(285), (byte) 1, getSetting(11) == 1 ? StringResources.get(217) : StringResources.get(215), -1, false, null);
        menu.addItem(-1, StringResources.get(294), (byte) 1, getSetting(2) == 1 ? StringResources.get(217) : StringResources.get(215), -1, false, null);
        menu.addItem(-1, StringResources.get(88), (byte) 2, Main.mode == Main.defaultMode ? StringResources.get(141) : StringResources.get(299), -1, false, null);
        menu.addItem(-1, StringResources.get(63), (byte) 1, null, -1, false, null);
        // These two rows switch to state 2 when StringResources.isAvailable() is false.
        menu.addItem(-1, StringResources.get(48), StringResources.isAvailable() ? (byte) 1 : (byte) 2, null, -1, true, null);
        menu.addItem(-1, StringResources.get(49), StringResources.isAvailable() ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, StringResources.get(242), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(0), (byte) 1, null, -1, false, null);
        Menu merged = mergeMenuItems(menu, settingsMenuExtras);
        merged.pack();
        return merged;
    }

    private Menu buildHelpMenu() {
        Menu menu = new Menu(52, StringResources.get(180));
        menu.addItem(-1, StringResources.get(13), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(84), (byte) 1, null, -1, false, null);
        menu.pack();
        return menu;
    }

    private Menu buildAboutMenu() {
        Menu menu = new Menu(54, StringResources.get(2));
        menu.addItem(-1, StringResources.get(179), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(39), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(186), (byte) 1, null, -1, true, null);
        menu.pack();
        return menu;
    }
}
