package com.quavovia.Roshan;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.Account;
import unnamed.Action;
import unnamed.Alert;
import unnamed.AlertDialog;
import unnamed.AlertItem;
import unnamed.Board;
import unnamed.CacheEntry;
import unnamed.ChatController;
import unnamed.ChatPanel;
import unnamed.Choice;
import unnamed.Clock;
import unnamed.CommandAction;
import unnamed.Contact;
import unnamed.DataStore;
import unnamed.Dialog;
import unnamed.Element;
import unnamed.FormItem;
import unnamed.Hotkey;
import unnamed.ImageCache;
import unnamed.ListEntry;
import unnamed.LoginForm;
import unnamed.MapPanel;
import unnamed.ProfileRecord;

/**
 * MainCanvas - main canvas of the messenger: screen metrics, commands, busy state and menu builders.
 *
 * It also listens for soft-key commands on every screen it shows, including its own TextBox and
 * Form. currentScreen, currentMenu, the menu stack and many shared statics together select what
 * each command does, so a new screen or menu number must be added to every switch that routes it.
 *
 * Its run() loop handles startup, cache clearing, progress steps and cursor blinking, then sleeps
 * until notified or for 30 seconds.
 */
public class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    public static int contentTop;
    public static int contentHeight;
    public Vector pendingInvitations = new Vector();
    private Main midlet;
    public Board board = null;
    public ChatPanel chatPanel = null;
    private LoginForm cameraPanel = null;
    public ServerConnection serverConnection = null;
    public ChatController chatController = null;
    public ImageCache gridPanel;
    public Clock clock = new Clock();
    private MapPanel mapPanel = null;
    public static int setting11 = 1;
    public AlertDialog dialog = null;
    public AlertDialog altForm = null;
    public DataStore pickerPanel = null;
    public Contact selectedGroup;
    public Contact selectedContact;
    public Vector pendingItems = new Vector();
    private Vector listeners = new Vector();
    public int busyCount = 0;
    public static int pageImageCount = 0;
    public static int pageImageIndex = 0;
    public static boolean isBusy = false;
    public static boolean startupPending = true;
    public static boolean resolutionTestRunning = false;
    public static boolean clearCacheRequested = false;
    public static int screenMode = 1;
    public static int resolutionTestStep = 1;
    public int imNetwork = 1;
    public static String userName;
    public static boolean online = true;
    public static boolean im85SignedIn = false;
    public static boolean im86SignedIn = false;
    public static boolean im88SignedIn = false;
    public static boolean im87SignedIn = false;
    public static boolean im85Configured = false;
    public static boolean im86Configured = false;
    public static boolean im88Configured = false;
    public static boolean im87Configured = false;
    public static boolean im85SetupCancelled = false;
    public static boolean im86SetupCancelled = false;
    public static boolean im88SetupCancelled = false;
    public static boolean im87SetupCancelled = false;
    public static boolean firstLogin = false;
    public static int roomListPage = 1;
    public static int thumbnailSize = 25;
    public static String deviceModel = null;
    public static int videoSizeMode = 0;
    public static String loginNotice = null;
    public static byte sendMode = 1;
    public static int maxMessages = 15;
    public static int pageIndex = 1;
    public static int retryLimit = 3;
    public static String roomSearchText;
    public int imFlowState = 0;
    public static boolean pageLoading = false;
    private static boolean pageItemFocused = false;
    public static int pageLoadState = 0;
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
    public boolean blinkOn = false;
    public static boolean suspended = false;
    private Thread workerThread;
    public static int currentMenu = 0;
    private TextBox inputBox;
    public Display display;
    public static String lastInput = "";
    public static String smsNumber = "";
    private static boolean alertShown = false;
    private static boolean inviteShare = false;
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
    public static RecordStore openStore = null;
    public static String recordName = null;
    public static int recordId = 0;
    private static Account activeItem = null;
    private static Contact newRoom = null;
    private static String[] menuArgs = null;
    private static String[] responseParts = null;
    private static RecordEnumeration openEnumeration = null;
    public static boolean roomListReady = false;
    private static boolean formValid = true;
    private static boolean hasSharedFlag = false;
    private static String userNameValue = null;
    private static String passwordValue = null;
    private static String mobileValue = null;
    private static String callFromValue = null;
    private static String callToValue = null;
    private static String textValue = null;
    private static String idValue = null;
    private static String displayNameValue = null;
    private static String emailValue = null;
    private static String cityValue = null;
    private static String addressValue = null;
    private static String countryValue = null;
    private static String urlValue = null;
    private static String portValue = null;
    private static boolean useSocket = false;
    private static boolean useHttp = false;
    private static String fieldLabel = null;
    private static String fieldValue = null;
    private static boolean fieldFilled = false;
    public static String pendingCommand = null;
    public static boolean hasPendingCommand = false;
    public static String lastInputJava = "";
    public static String lastOutput = "";
    public static int presenceStatus = 1;
    public static String groupIdValue = null;
    public static String sessionKey = null;
    public static boolean groupMode = false;
    public static Vector pickerMobiles = null;
    public static ProfileRecord selectedProfile = null;
    private Command backCommand;
    private Command optionsCommand;
    private Command cancelCommand;
    private Command actionCommand;
    private Command submitCommand;
    private Command sendCommand;
    private Command editCommand;
    private Command exitCommand;
    private Command activeCommand;
    private Command captureCommand;
    private Command acceptCommand;
    private Command rejectCommand;
    private Command confirmCommand;
    private Command dismissCommand;
    private Command closeCommand;
    private Command appendCommand;
    private Command pickerCommand;
    private Command membersCommand;
    private Command pageBackCommand;
    private Command composeCommand;
    private Command rightMenuCommand;
    public Dialog activeDialog;
    public Vector menuStack;
    public Vector pageStack;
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
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static int lineHeight = 0;
    public static int fontHeight = 0;
    public static int itemSpacing = 12;
    public static int selectedAccountIndex;
    public static String languageId;
    public static ProfileRecord languageTable;
    public static int animationFrame;
    public static Vector gridMenuExtras = new Vector();
    public static Vector roomChatExtras = new Vector();
    public static Vector groupChatExtras = new Vector();
    public static Vector privateChatExtras = new Vector();
	public ListEntry selectedEntry;
	public static boolean connected = false;
	public static String pendingPath = null;
    public static int upgrade;
    public static Vector recentList = new Vector();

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
    public static boolean loggedIn = false;
    public static boolean reconnecting = false;
    public static boolean closing = false;
    public static String portalUrl = null;
    public static Vector cacheList = new Vector();
    public static Hashtable imageCache = new Hashtable();

    public static String imageBaseUrl = null;

    public static String urlTemplate = null;

    public MainCanvas(Main midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        screenWidth = getWidth();
        // Screen metrics are written to static fields here, before the worker thread starts, so
        // code that reads them sees the real canvas size.
        screenHeight = getHeight();
        // All layout below is measured with this font.
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        lineHeight = getLineHeight(measureGraphics);
        // Soft-key bar is one text line plus 9 pixels of padding. For example, a line height of 12
        // gives 21, and on a 320-pixel-high screen contentHeight becomes 299.
        contentTop = lineHeight + 6 + 3;
        contentHeight = screenHeight - contentTop;
        // Some devices report a tiny font height. At 5 or less, the baseline plus 3 is used
        // instead.
        if (measureGraphics.getFont().getHeight() > 5) {
            fontHeight = measureGraphics.getFont().getHeight();
        } else {
            fontHeight = measureGraphics.getFont().getBaselinePosition() + 3;
        }
        // Header spans two padded lines minus 2 pixels. For example, a line height of 12 gives (12
        // + 6) * 2 - 2 = 34.
        thumbnailSize = (getLineHeight(measureGraphics) + 6) * 2 - 2;
        itemSpacing = getSetting(12);
        menuStack = new Vector();
        pageStack = new Vector();
        showDialog(4, null);
        // The thread is started last, so every field assigned above is already set when it begins
        // running.
        workerThread = new Thread(this);
        workerThread.start();
    }

    public void requestRepaint(int flags) {
        synchronized (paintLock) {
            // an open progress dialog has to be repainted as well
            if (activeDialog != null) {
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

    public void closeWaitDialog() {
        // Checked before locking, because the lock is the dialog object itself and cannot be taken
        // on null.
        if (activeDialog != null) {
            synchronized (activeDialog) {
                activeDialog.close();
                activeDialog = null;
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
     * Unlike clearBusy, this also clears blinkOn and deselects entry 1 of the board. board must
     * already exist, which means initApp has run, and it must hold at least two entries.
     */
    public void resetBusyState() {
        synchronized (this) {
            busyCount = 0;
            isBusy = false;
            blinkOn = false;
            ((ListEntry) board.entries.elementAt(1)).setMarked(false);
        }
    }

    /**
     * Clears the nesting count and the flag together. blinkOn and the board are left as they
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
            roomListReady = false;
            roomListPage = 1;
            // A fresh Clock replaces the old one first, so the event added below goes into the new
            // clock, which starts out offline.
            clock = new Clock();
            clock.modal = true;
            roomSearchText = null;
            showDialog(2, StringResources.get(255));
            clock.addItem(2, StringResources.get(298), null);
            serverConnection.reset(null, -1, "");
            currentScreen = 55;
            refreshScreen();
            // The start time is taken after the screen refresh, so the new clock counts from the
            // moment the offline screen is shown.
            clock.lastUpdate = System.currentTimeMillis();
        } else {
            // With requests still outstanding, only the pending flag is set, and the reset happens
            // on a later call.
            roomListReady = true;
        }
        // Integer.MAX_VALUE sets every flag bit except the sign bit, forcing a full repaint in
        // both branches.
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Shows the room list (tab 2) after a disconnect, with the offline clock instead of a new
     * request.
     */
    public void refreshScreen() {
        clearMenus();
        board.select(2);
        roomListReady = true;
        display.setCurrent(this);
    }

    /**
     * Starts the room list over at its first page. Paint calls it until the list arrives, so no
     * second request goes out while the wait dialog of the first is open.
     */
    public void reloadRoomList() {
        if (activeDialog != null) {
            return;
        }
        roomListReady = false;
        clock = new Clock();
        clock.enabled = false;
        clock.addItem(2, StringResources.get(37), null);
        roomListPage = 1;
        roomSearchText = null;
        showDialog(2, StringResources.get(255));
        serverConnection.requestRoomList(null, -1, null);
    }

    /**
     * Drops transport and session so that the next request 2 connects anew. The callers show the
     * UI.
     */
    public void resetConnection() {
        serverConnection.reset(null, -1, "");
        roomListPage = 1;
        roomSearchText = null;
        roomListReady = false;
        clearBusy();
    }

    /**
     * Closes the menus and pages before a new menu or form is opened.
     */
    public void resetView() {
        clearMenus();
        pageStack.removeAllElements();
    }

    /**
     * The string table of the language chosen last, else the one named id.
     */
    public static ProfileRecord loadLanguage(String id) {
        String stored = readLanguageChoice();
        if (stored != null && loadResource(stored) != null) {
            languageId = id = stored;
        }
        return loadResource(id);
    }

    /**
     * The image cache index and the theme are read before the panels are built.
     */
    public void loadResources() {
        loadCacheIndex();
        StringResources.theme = loadSavedTheme(false);
    }

    /**
     * Makes the language just chosen the one loaded at the next start.
     */
    public void saveLanguageChoice(String id) {
        writeLanguageChoice(id);
    }

    /**
     * The name of the IM network imNetwork, as menu 24 shows it.
     */
    public String getNetworkName() {
        return getScreenTitle();
    }

    /** Runs the selected entry of the room list. */
    public void runSelectedRoomAction() {
        processSelectedAction();
    }

    public void refreshState() {
        clearBusy();
    }

    /** The number typed in the first step is dialled once the page is accepted. */
    public void dialConfirmedNumber(String text) {
        dialPhone(text);
    }

    /** Settings row 242, once confirmed: signs out without leaving the application. */
    public void signOut() {
        disconnect();
    }

    /**
     * Only status types 85 to 88 have a title. Any other value yields null.
     */
    public String getScreenTitle() {
        if (imNetwork == 85) {
            return StringResources.get(197);
        }
        if (imNetwork == 86) {
            return StringResources.get(333);
        }
        if (imNetwork == 87) {
            return StringResources.get(136);
        }
        if (imNetwork == 88) {
            return StringResources.get(17);
        }
        return null;
    }

    public void initApp() {
        // The profile and resources are loaded before any panel is built. The panels are then
        // built in dependency order: board needs chatPanel, and serverConnection needs both.
        languageTable = loadLanguage(languageId);
        loadResources();
        chatPanel = new ChatPanel(this);
        chatPanel.start();
        board = new Board(this, chatPanel);
        board.start();
        gridPanel = new ImageCache(this);
        gridPanel.start();
        // Commands are created before they are added to mainForm. Until this call the command
        // fields are null.
        createCommands();
        setCommandListener(this);
        mainForm.addCommand(captureCommand);
        mainForm.addCommand(backCommand);
        mainForm.setCommandListener(this);
        serverConnection = new ServerConnection(this, midlet, chatPanel, board);
        serverConnection.start();
        setting11 = getSetting(11);
        if (ServerConnection.loadCredentials() && loadString(1) != null) {
            // log in automatically when both name and password are stored
            if (getSetting(16) == 1 && getSetting(1) == 1 && ServerConnection.credentials[0] != null && ServerConnection.credentials[1] != null) {
                dialog = new AlertDialog(StringResources.get(183), 15, null);
                // getSetting(1) is already known to be 1 on this branch, so both stored values are
                // passed through.
                dialog.setValues(getSetting(1) == 0 ? null : ServerConnection.credentials[0], getSetting(1) == 0 ? null : ServerConnection.credentials[1]);
                currentScreen = 15;
                if (getSetting(13) == 1) {
                    presenceStatus = 99;
                }
                // Requires activeDialog to be non-null at this point, since it is not created in
                // this method.
                activeDialog.setText(StringResources.get(73));
                serverConnection.login(ServerConnection.credentials[0], ServerConnection.credentials[1]);
            } else {
                dialog = new AlertDialog(StringResources.get(183), 15, null);
                dialog.setValues(getSetting(1) == 0 ? null : ServerConnection.credentials[0], getSetting(1) == 0 ? null : ServerConnection.credentials[1]);
                currentScreen = 15;
            }
        } else {
            // No stored login: the first-login form on screen 49 is shown instead of the login
            // dialog.
            firstLogin = true;
            altForm = new AlertDialog(StringResources.get(183), 49, null);
            currentScreen = 49;
        }
        // pickerPanel is started on every path, after the screen has been chosen.
        pickerPanel = new DataStore(this);
        pickerPanel.start();
    }

    /**
     * Old commands are removed before new ones are made, so calling this again does not leave
     * stale commands attached. On the first call the fields are null: MIDP has removeCommand
     * ignore null, but MicroEmulator throws, so the first call skips the removal.
     */
    public void createCommands() {
        if (sendCommand != null) {
        removeCommand(sendCommand);
        removeCommand(optionsCommand);
        removeCommand(actionCommand);
        removeCommand(editCommand);
        removeCommand(submitCommand);
        removeCommand(captureCommand);
        removeCommand(backCommand);
        removeCommand(cancelCommand);
        removeCommand(exitCommand);
        removeCommand(acceptCommand);
        removeCommand(rejectCommand);
        removeCommand(appendCommand);
        removeCommand(pickerCommand);
        removeCommand(membersCommand);
        removeCommand(closeCommand);
        removeCommand(confirmCommand);
        removeCommand(dismissCommand);
        removeCommand(pageBackCommand);
        removeCommand(composeCommand);
        removeCommand(rightMenuCommand);
        }
        // All commands have priority 1.
        sendCommand = new Command(StringResources.get(273), Command.OK, 1);
        optionsCommand = new Command(StringResources.get(182), Command.OK, 1);
        actionCommand = new Command(StringResources.get(269), Command.OK, 1);
        editCommand = new Command(StringResources.get(100), Command.OK, 1);
        submitCommand = new Command(StringResources.get(80), Command.OK, 1);
        captureCommand = new Command(StringResources.get(51), Command.OK, 1);
        backCommand = new Command(StringResources.get(66), Command.BACK, 1);
        cancelCommand = new Command(StringResources.get(31), Command.BACK, 1);
        exitCommand = new Command(StringResources.get(117), Command.BACK, 1);
        acceptCommand = new Command(StringResources.get(336), Command.OK, 1);
        rejectCommand = new Command(StringResources.get(208), Command.BACK, 1);
        appendCommand = new Command(StringResources.get(145), Command.OK, 1);
        pickerCommand = new Command(StringResources.get(146), Command.OK, 1);
        membersCommand = new Command(StringResources.get(147), Command.OK, 1);
        closeCommand = new Command(StringResources.get(97), Command.OK, 1);
        confirmCommand = new Command(StringResources.get(216), Command.OK, 1);
        dismissCommand = new Command(StringResources.get(50), Command.BACK, 1);
        pageBackCommand = new Command(StringResources.get(31), Command.BACK, 1);
        composeCommand = new Command(StringResources.get(331), Command.BACK, 1);
        rightMenuCommand = new Command(StringResources.get(193), Command.BACK, 1);
    }

    private Element buildContactMenu(Contact contact, boolean fromChat, boolean limited) {
        String title;
        // Title falls back from display name to user id to a fixed label.
        if (!StringResources.isEmpty(contact.displayName)) {
            title = contact.displayName;
        } else if (!StringResources.isEmpty(contact.userName)) {
            title = contact.userName;
        } else {
            title = StringResources.get(182);
        }
        Element menu = new Element(1, title);
        if (!limited) {
            // Presence 99 is the same value initialize assigns for setting 13. For such contacts
            // the first row depends on whether a user id is present.
            if (contact.presence != 99) {
                menu.addItem(-1, StringResources.get(233), (byte) 1, null, -1, false, null);
            } else if (contact.userName != null) {
                menu.addItem(-1, StringResources.get(274), (byte) 1, null, -1, false, null);
            } else {
                menu.addItem(-1, StringResources.get(233), (byte) 2, null, -1, false, null);
            }
            menu.addItem(-1, StringResources.get(42), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(291), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(321), contact.userName == null ? (byte) 2 : (byte) 1, null, -1, false, null);
        }
        // Only the full, non-chat menu gets the common items and contactMenuExtras. Chat or
        // limited menus get the fixed list below instead.
        if (!fromChat && !limited) {
            menu.addItem(-1, StringResources.get(194), (byte) 1, null, -1, true, null, true);
            addCommonItems(menu, false);
            menu = mergeMenuItems(menu, contactMenuExtras);
        } else {
            menu.addItem(-1, StringResources.get(177), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(41), (byte) 1, null, -1, false, null);
            // This row is offered only for contacts that have a user id.
            if (contact.userName != null) {
                menu.addItem(-1, StringResources.get(104), (byte) 1, null, -1, false, null);
            }
            menu.addItem(-1, StringResources.get(320), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(196), (byte) 1, null, -1, true, null);
            menu.addItem(-1, StringResources.get(101), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(90), (byte) 1, null, -1, false, null);
        }
        // finish runs after all rows, including merged extras, have been added.
        menu.finish();
        return menu;
    }

    private Element buildGroupMenu(Contact room, boolean fromChat) {
        Element menu = new Element(2, room.groupName);
        // The first row's label changes with room.expanded.
        menu.addItem(-1, room.expanded ? StringResources.get(119) : StringResources.get(68), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(135), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(132), (byte) 1, null, -1, false, null, true);
        addCommonItems(menu, true);
        Element merged = mergeMenuItems(menu, roomMenuExtras);
        // finish is called on the merged menu, so it covers the extra items too.
        merged.finish();
        return merged;
    }

    private Element buildOwnStatusMenu(boolean unused) {
        Element menu = new Element(51, StringResources.get(201));
        menu.addItem(-1, StringResources.get(316), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(53), (byte) 1, null, -1, true, null);
        menu.addItem(-1, StringResources.get(280), (byte) 1, null, -1, true, null);
        menu.addItem(-1, StringResources.get(203), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(202), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(102), (byte) 1, null, -1, false, null, true);
        addCommonItems(menu, true);
        Element merged = mergeMenuItems(menu, mainMenuExtras);
        merged.finish();
        return merged;
    }

    private Element buildPortalLinkMenu(Contact contact) {
        Element menu = new Element(39, StringResources.get(104));
        menu.addItem(-1, StringResources.get(219), (byte) 1, null, -1, false, null, true);
        addCommonItems(menu, true);
        Element merged = mergeMenuItems(menu, photoMenuExtras);
        merged.finish();
        return merged;
    }

    private Element buildRoomListMenu() {
        Element menu = new Element(10, StringResources.get(59));
        // The status menu is built only to count its items. The extra "#" row appears only when
        // that menu is not empty.
        if (buildChatTabsMenu().size() != 0) {
            menu.addItem(-1, StringResources.get(129), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(5), (byte) 1, null, -1, false, "#", true);
        } else {
            // With no status items, the single row closes the first group itself.
            menu.addItem(-1, StringResources.get(129), (byte) 1, null, -1, false, null, true);
        }
        menu.addItem(-1, StringResources.get(261), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(85), (byte) 1, null, -1, false, null);
        Element merged = mergeMenuItems(menu, accountMenuExtras);
        merged.finish();
        return merged;
    }

    private Element buildSettingsMenu() {
        Element menu = new Element(3, StringResources.get(281));
        // Each toggle row shows one of two labels, chosen by whether its setting equals 1.
        menu.addItem(-1, StringResources.get(28), (byte) 1, getSetting(16) == 1 ? StringResources.get(217) : StringResources.get(215), -1, false, null);
        menu.addItem(-1, StringResources.get(246), (byte) 1, getSetting(1) == 1 ? StringResources.get(217) : StringResources.get(215), -1, false, null);
        menu.addItem(-1, StringResources.get(176), (byte) 1, getSetting(13) == 1 ? StringResources.get(217) : StringResources.get(215), -1, false, null);
        menu.addItem(-1, StringResources.get(232), (byte) 1, null, -1, false, null);
        // shows the part of the application id after its last '-'
        menu.addItem(-1, StringResources.get(163), (byte) 1, languageId.substring(languageId.lastIndexOf(45) + 1), -1, true, null);
        menu.addItem(-1, StringResources.get(301), (byte) 1, null, -1, false, null);
        // This row is added only while groupMode is set.
        if (groupMode) {
            menu.addItem(-1, StringResources.get(25), (byte) 1, null, -1, false, null);
        }
        menu.addItem(-1, StringResources.get(285), (byte) 1, getSetting(11) == 1 ? StringResources.get(217) : StringResources.get(215), -1, false, null);
        menu.addItem(-1, StringResources.get(294), (byte) 1, getSetting(2) == 1 ? StringResources.get(217) : StringResources.get(215), -1, false, null);
        menu.addItem(-1, StringResources.get(88), (byte) 2, Main.connectionMode == Main.defaultMode ? StringResources.get(141) : StringResources.get(299), -1, false, null);
        menu.addItem(-1, StringResources.get(63), (byte) 1, null, -1, false, null);
        // These two rows switch to state 2 when StringResources.supportsVideoCapture() is false.
        menu.addItem(-1, StringResources.get(48), StringResources.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1, true, null);
        menu.addItem(-1, StringResources.get(49), StringResources.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, StringResources.get(242), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(0), (byte) 1, null, -1, false, null);
        Element merged = mergeMenuItems(menu, settingsMenuExtras);
        merged.finish();
        return merged;
    }

    private Element buildAddMenu() {
        Element menu = new Element(52, StringResources.get(180));
        menu.addItem(-1, StringResources.get(13), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(84), (byte) 1, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private Element buildAccountMenu() {
        Element menu = new Element(54, StringResources.get(2));
        menu.addItem(-1, StringResources.get(179), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(39), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(186), (byte) 1, null, -1, true, null);
        menu.finish();
        return menu;
    }

    // Options screen for the feature selected by imNetwork (85..88)
    public Element buildImMenu() {
        // An imNetwork outside 85..88 keeps these defaults: the 286 label, imType 0, autoSignIn
        // text 215 and the last item in style 2. For example, imNetwork 86 reads setting 5, toggles on
        // im86SignedIn and uses imType 4.
        int configured = 0;
        int autoSignIn = 0;
        String signInLabel = StringResources.get(286);
        int imType = 0;
        if (imNetwork == 85) {
            if (im85Configured) {
                configured = 1;
            }
            if (getSetting(4) == 1) {
                autoSignIn = 1;
            }
            if (im85SignedIn) {
                signInLabel = StringResources.get(287);
            }
            imType = 2;
        } else if (imNetwork == 86) {
            if (im86Configured) {
                configured = 1;
            }
            if (getSetting(5) == 1) {
                autoSignIn = 1;
            }
            if (im86SignedIn) {
                signInLabel = StringResources.get(287);
            }
            imType = 4;
        } else if (imNetwork == 87) {
            if (im87Configured) {
                configured = 1;
            }
            if (getSetting(3) == 1) {
                autoSignIn = 1;
            }
            if (im87SignedIn) {
                signInLabel = StringResources.get(287);
            }
            imType = 6;
        } else if (imNetwork == 88) {
            if (im88Configured) {
                configured = 1;
            }
            if (getSetting(7) == 1) {
                autoSignIn = 1;
            }
            if (im88SignedIn) {
                signInLabel = StringResources.get(287);
            }
            imType = 3;
        }
        Element menu = new Element(24, getScreenTitle());
        menu.addItem(-1, signInLabel, (byte) 1, null, imType, false, null);
        menu.addItem(-1, StringResources.get(10), (byte) 1, null, -1, false, null, true);
        // getSetting must return exactly 1 to show text 217; any other value shows 215.
        menu.addItem(-1, StringResources.get(28), (byte) 1, autoSignIn != 0 ? StringResources.get(217) : StringResources.get(215), -1, false, null);
        menu.addItem(-1, StringResources.get(249), configured != 0 ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private Element buildGroupPicker(String title, boolean onlyMain, boolean online) {
        Element menu = new Element(8, title);
        // When currentMenu is 33, only the one header item is added, whatever online says.
        if (currentMenu == 33) {
            menu.addItem(-1, StringResources.get(213), (byte) 1, null, -1, false, null);
        } else if (online) {
            menu.addItem(-1, StringResources.get(213), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(12), (byte) 1, null, -1, false, null, true);
        }
        Vector list = chatPanel.getGroups();
        for (int i = 0; i < list.size(); i++) {
            // Each row's value is the contact id.
            menu.addItem(-1, ((Contact) list.elementAt(i)).groupName, (byte) 1, null, ((Contact) list.elementAt(i)).id, false, null);
        }
        menu.finish();
        return menu;
    }

    private Element buildPresenceMenu() {
        Element menu = new Element(9, StringResources.get(230));
        // Item values are the presenceStatus codes 1, 4, 3 and 99. The one equal to presenceStatus gets the
        // "*" mark; any other presenceStatus marks none.
        menu.addItem(8, StringResources.get(218), (byte) 1, presenceStatus == 1 ? "*" : null, 1, false, null);
        menu.addItem(9, StringResources.get(30), (byte) 1, presenceStatus == 4 ? "*" : null, 4, false, null);
        menu.addItem(10, StringResources.get(38), (byte) 1, presenceStatus == 3 ? "*" : null, 3, false, null);
        menu.addItem(11, StringResources.get(27), (byte) 1, presenceStatus == 99 ? "*" : null, 99, false, null);
        menu.finish();
        return menu;
    }

    public Element buildNetworkMenu() {
        Element menu = new Element(27, StringResources.get(222));
        // Item ids 85 to 88 are the imNetwork values that buildImMenu branches on.
        menu.addItem(-1, StringResources.get(197), (byte) 1, null, 85, true, null);
        menu.addItem(-1, StringResources.get(333), (byte) 1, null, 86, true, null);
        menu.addItem(-1, StringResources.get(136), (byte) 1, null, 87, true, null);
        menu.addItem(-1, StringResources.get(17), (byte) 1, null, 88, true, null);
        menu.finish();
        return menu;
    }

    public Element buildResolutionMenu() {
        // Setting 8 holds the chosen index 0..8. Resolutions whose getResolutionFlag is 0 are
        // shown in style 2 but still listed.
        int selected = getSetting(8);
        Element menu = new Element(36, StringResources.get(48));
        menu.addItem(-1, StringResources.get(47), (byte) 1, selected == 0 ? "*" : null, 0, false, null);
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

    private Element buildPhotoSourceMenu(int origin) {
        Object content = null;
        currentMenu = 55;
        Element menu;
        if (origin == 55) {
            menu = new Element(28, StringResources.get(53));
        } else if (origin == 26) {
            menu = new Element(28, StringResources.get(317));
        } else {
            menu = new Element(28, StringResources.get(277));
        }
        // On return currentMenu always equals origin; the 55 set above does not outlast this call.
        currentMenu = origin;
        menu.addItem(-1, StringResources.get(127), StringResources.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1, false, null);
        menu.addItem(-1, StringResources.get(126), StringResources.supportsFileApi() ? (byte) 1 : (byte) 2, null, -1, false, null);
        // With origin 26 the third entry is left out.
        if (origin != 26) {
            menu.addItem(-1, StringResources.get(128), (byte) 1, null, -1, false, null);
        }
        menu.finish();
        return menu;
    }

    private Element buildChatMenu() {
        activeItem = board.getAccount(board.current);
        Object content = null;
        Element mainMenu = new Element(29, StringResources.get(182));
        mainMenu.addItem(-1, StringResources.get(331), (byte) 1, null, -1, false, null, true);
        Vector extraItems;
        // Status 3, status 2 and every other status each get their own header, actions and extra
        // item list.
        if (activeItem.getType() == 3) {
            mainMenu.setHeader(activeItem.chatId);
            mainMenu.addItem(-1, StringResources.get(319), (byte) 1, null, -1, true, null);
            mainMenu.addItem(-1, StringResources.get(40), (byte) 1, null, -1, false, null);
            mainMenu.addItem(-1, StringResources.get(167), (byte) 1, null, -1, false, null, true);
            extraItems = roomChatExtras;
        } else if (activeItem.getType() == 2) {
            mainMenu.setHeader(StringResources.get(131));
            mainMenu.addItem(-1, StringResources.get(319), (byte) 1, null, -1, true, null);
            mainMenu.addItem(-1, StringResources.get(153), (byte) 1, null, -1, false, null);
            mainMenu.addItem(-1, StringResources.get(277), (byte) 1, null, -1, true, null);
            mainMenu.addItem(-1, StringResources.get(40), (byte) 1, null, -1, false, null);
            mainMenu.addItem(-1, StringResources.get(165), (byte) 1, null, -1, false, null, true);
            extraItems = groupChatExtras;
        } else {
            mainMenu.setHeader(StringResources.get(233));
            // Without details, the three detail actions are left out.
            if (activeItem.getUserName() != null) {
                mainMenu.addItem(-1, StringResources.get(323), (byte) 1, null, -1, false, null);
                mainMenu.addItem(-1, StringResources.get(153), (byte) 1, null, -1, false, null);
                mainMenu.addItem(-1, StringResources.get(35), (byte) 1, null, -1, false, null);
            }
            mainMenu.addItem(-1, StringResources.get(277), (byte) 1, null, -1, true, null);
            mainMenu.addItem(-1, StringResources.get(40), (byte) 1, null, -1, false, null);
            mainMenu.addItem(-1, StringResources.get(164), (byte) 1, null, -1, false, null, true);
            extraItems = privateChatExtras;
        }
        // Status 3 gets the "#" item with its last argument true plus three more entries; other
        // statuses get the "#" item alone.
        if (activeItem.getType() == 3) {
            mainMenu.addItem(-1, StringResources.get(5), (byte) 1, null, -1, false, "#", true);
            mainMenu.addItem(-1, StringResources.get(261), (byte) 1, null, -1, false, null);
            mainMenu.addItem(-1, StringResources.get(85), (byte) 1, null, -1, false, null);
            mainMenu.addItem(-1, StringResources.get(32), (byte) 1, null, -1, false, null);
        } else {
            mainMenu.addItem(-1, StringResources.get(5), (byte) 1, null, -1, false, "#");
        }
        Element menu = mergeMenuItems(mainMenu, extraItems);
        // activeItem is non-null only while this menu is being built and is cleared before
        // returning.
        activeItem = null;
        menu.finish();
        return menu;
    }

    private Element mergeMenuItems(Element src, Vector items) {
        if (items.size() > 0 && items != null) {
            for (int i = 0; i < items.size(); i++) {
                Choice menuItem = (Choice) items.elementAt(i);
                // Keep the requested position within the current list bounds
                if (src.size() == 0) {
                    // Items are inserted one at a time in vector order, so each insertion shifts
                    // those after it. An empty list takes the item at index 0 whatever its
                    // position.
                    src.insertItem(-1, 0, menuItem.label, (byte) 1, null, menuItem.id, false, null, false);
                } else if (menuItem.position > src.size() - 1) {
                    src.insertItem(-1, src.size(), menuItem.label, (byte) 1, null, menuItem.id, false, null, false);
                } else {
                    src.insertItem(-1, menuItem.position, menuItem.label, (byte) 1, null, menuItem.id, false, null, false);
                }
            }
            return src;
        }
        return src;
    }

    private Element buildChatTargetMenu(Contact contact) {
        Element menu = new Element(25, StringResources.get(233));
        // An option shows only if its address is set and its status is not 99. All but the first
        // also need their static flag on. Item values are 1, 4, 6, 8 and 5 in that order.
        if (selectedContact.mainAddress != null && selectedContact.mainStatus != 99) {
            menu.addItem(-1, StringResources.get(57), (byte) 1, null, 1, false, null);
        }
        if (im85SignedIn && selectedContact.im4Address != null && selectedContact.im4Status != 99) {
            menu.addItem(-1, StringResources.get(58), (byte) 1, null, 4, false, null);
        }
        if (im86SignedIn && selectedContact.im6Address != null && selectedContact.im6Status != 99) {
            menu.addItem(-1, StringResources.get(61), (byte) 1, null, 6, false, null);
        }
        if (im87SignedIn && selectedContact.im8Address != null && selectedContact.im8Status != 99) {
            menu.addItem(-1, StringResources.get(56), (byte) 1, null, 8, false, null);
        }
        if (im88SignedIn && selectedContact.im5Address != null && selectedContact.im5Status != 99) {
            menu.addItem(-1, StringResources.get(55), (byte) 1, null, 5, false, null);
        }
        menu.finish();
        return menu;
    }

    public Element buildGridMenu(boolean addHeader) {
        Element gridMenu = new Element(46, StringResources.get(182));
        if (addHeader) {
            gridMenu.addItem(-1, StringResources.get(129), (byte) 1, null, -1, false, null);
        }
        Element menu = mergeMenuItems(gridMenu, gridMenuExtras);
        menu.finish();
        return menu;
    }

    private Element buildListPicker() {
        Element menu = new Element(43, StringResources.get(62));
        menu.addItem(-1, StringResources.get(111), (byte) 1, null, -1, false, null);
        if (groupMode) {
            menu.addItem(-1, StringResources.get(112), (byte) 1, null, -1, false, null);
        }
        // Needs dialog set with a valid selected index. The selected entry's name must match
        // string 191 exactly to add the extra item.
        if (((FormItem) dialog.items.elementAt(dialog.getSelected())).name.compareTo(StringResources.get(191)) == 0) {
            menu.addItem(-1, StringResources.get(271), (byte) 1, null, -1, false, null);
        }
        menu.addItem(-1, StringResources.get(239), (byte) 1, null, -1, false, null);
        menu.finish();
        return menu;
    }

    // Lists the board's entries of types 3 to 6, skipping the first three entries
    private Element buildChatTabsMenu() {
        Element menu = new Element(47, StringResources.get(5));
        Object content = null;
        int icon = -1;
        // Each item's value is the index into board.entries, not its row in this menu, so it can
        // be passed straight back to board.entries.elementAt.
        for (int index = 3; index < board.entries.size(); index++) {
            ListEntry session = (ListEntry) board.entries.elementAt(index);
            // Types 3, 5 and 6 read session.account, so those sessions need an account. Types 3
            // and 6 get icon 58, types 4 and 5 icon 57.
            if (session.type >= 3 && session.type <= 6) {
                String label = "";
                if (session.type == 3) {
                    label = session.account.getTitle();
                    icon = 58;
                } else if (session.type == 4) {
                    label = StringResources.get(131);
                    icon = 57;
                } else if (session.type == 5) {
                    label = session.account.chatId;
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
        menu.addItem(-1, StringResources.get(149), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(9), (byte) 1, null, -1, false, null);
        if (extended) {
            menu.addItem(-1, StringResources.get(43), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringResources.get(292), (byte) 1, null, -1, false, null);
        }
        menu.addItem(-1, StringResources.get(180), (byte) 1, null, -1, true, null);
        menu.addItem(-1, StringResources.get(223), (byte) 1, null, -1, true, null);
        menu.addItem(-1, StringResources.get(184), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(324), (byte) 1, null, -1, false, null);
        menu.addItem(-1, StringResources.get(2), (byte) 1, null, -1, true, null);
        menu.addItem(-1, StringResources.get(117), (byte) 1, null, -1, false, null);
        return menu;
    }

    /**
     * These stack helpers lock the vector itself. Peeks return null and pops do nothing when the
     * stack is empty.
     */
    private Element peekMenu() {
        synchronized (menuStack) {
            if (menuStack.isEmpty()) {
                return null;
            }
            return (Element) menuStack.lastElement();
        }
    }

    public Action peekPage() {
        synchronized (pageStack) {
            if (pageStack.isEmpty()) {
                return null;
            }
            return (Action) pageStack.lastElement();
        }
    }

    private void popMenu() {
        synchronized (menuStack) {
            if (!menuStack.isEmpty()) {
                menuStack.removeElementAt(menuStack.size() - 1);
            }
        }
    }

    public void popPage() {
        synchronized (pageStack) {
            if (!pageStack.isEmpty()) {
                pageStack.removeElementAt(pageStack.size() - 1);
            }
        }
    }

    public void clearMenus() {
        synchronized (menuStack) {
            menuStack.removeAllElements();
        }
    }

    private void updateOptionLabel(String itemName, String v) {
        // Not synchronized on menuStack. The stack must be non-empty, or elementAt(-1) throws.
        // Only the first item whose label equals itemName gets the value.
        Element topMenu = (Element) menuStack.elementAt(menuStack.size() - 1);
        for (int i = 0; i < topMenu.size(); i++) {
            if (((Choice) topMenu.items.elementAt(i)).label.equals(itemName)) {
                ((Choice) topMenu.items.elementAt(i)).value = v;
                break;
            }
        }
    }

    /**
     * notify needs the pickerPanel monitor, so this locks this object and then pickerPanel.
     * pickerPanel must be set first, and any exception from notify is dropped.
     */
    public synchronized void wakeUp() {
        synchronized (pickerPanel) {
            try {
                pickerPanel.notify();
            } catch (Exception e1) {}
        }
    }

	public void paint(Graphics graphics) {
		synchronized (paintLock) {
			if (repaintFlags == 0) {
				return;
			}

			// Scroll the chat to its end on a full repaint or when bit 64 is clear. Screen 10 is
			// skipped, and so is an empty chat.
			if ((repaintFlags == Integer.MAX_VALUE || (repaintFlags & 64) <= 0) && currentScreen != 10 && this.chatPanel != null && this.chatPanel.getPendingCount() > 0) {
				this.chatPanel.applyPending();
				this.chatPanel.relayout();
			}

			// Bit 128 asks for a chat-controller reload. A full repaint (Integer.MAX_VALUE) does
			// not count, and screen 48 never reloads here.
			if (repaintFlags != Integer.MAX_VALUE && (repaintFlags & 128) > 0 && currentScreen != 48 && this.chatController != null) {
				this.chatController.relayout();
			}

			// queued notices are only shown on the main screens when nothing else is on top
			if (!pendingInvitations.isEmpty() || !alertQueue.isEmpty() || !listeners.isEmpty()) {
				if (activeDialog == null && pageStack.isEmpty() && menuStack.isEmpty() && this.display.getCurrent() != inputBox && (currentScreen == 10 || currentScreen == 6 || currentScreen == 50)) {
					if (!pendingInvitations.isEmpty()) {
						synchronized (pendingInvitations) {
							// Each queued entry is a String[]; only element 0 is shown.
							String[] array = (String[]) pendingInvitations.firstElement();
							altForm = new AlertDialog(StringResources.get(79), 8, array[0]);
							// Switch to screen 8 so the base-screen branch below paints altForm
							// instead of a tab.
							currentScreen = 8;
						}
						// Ask for another full repaint so the new screen and its commands are
						// drawn on the next pass.
						requestRepaint(Integer.MAX_VALUE);
					} else if (!alertQueue.isEmpty()) {
						AlertItem alertItem = (AlertItem) alertQueue.firstElement();
						if (alertItem.category == 2) {
							if (alertItem.flag == 1) {
								if (alertItem.status == 0) {
									addMessage(alertItem.sender, 43, (alertItem.message == null) ? StringResources.get(144) : alertItem.message, currentScreen, 7);
								} else if (alertItem.status == 1) {
									addMessage(alertItem.sender, 43, (alertItem.message == null) ? StringResources.get(326) : alertItem.message, currentScreen, 7);
								}
							}
						} else if (alertItem.category == 1) {
							if (alertItem.mode == 1) {
								addMessage(alertItem.target, 51, (alertItem.text == null) ? StringResources.get(236) : alertItem.text, currentScreen, 9);
							} else if (alertItem.mode == 2) {
								addMessage(alertItem.target, 51, (alertItem.text == null) ? StringResources.get(236) : alertItem.text, currentScreen, 8);
							}
							// A nonzero alertId is recorded as pending; zero leaves any earlier
							// pending alert as it was.
							if (alertItem.alertId != 0) {
								pendingAlertId = alertItem.alertId;
								hasPendingAlert = true;
							}
						}
						requestRepaint(Integer.MAX_VALUE);
					} else if (!listeners.isEmpty()) {
						synchronized (listeners) {
							addMessage(peekNotice().getString((short)4), currentMenu, StringResources.get(120), currentScreen, 5);
						}
						requestRepaint(Integer.MAX_VALUE);
					}
				}
			}

			// Paint the base screen only on a full repaint or when none of the overlay-only bits
			// (4, 8, 16) are set. Otherwise go straight to the overlays.
			if (repaintFlags == Integer.MAX_VALUE || (repaintFlags & 4) <= 0 && (repaintFlags & 16) <= 0 && (repaintFlags & 8) <= 0) {
				// With an overlay open and no full repaint, the base screen is not redrawn; only
				// chat state is refreshed. This return leaves repaintFlags set and skips overlays
				// and commands.
				if (repaintFlags != Integer.MAX_VALUE && (!pageStack.isEmpty() || !menuStack.isEmpty() || activeDialog != null) && (repaintFlags & 4) == 0 && (repaintFlags & 16) == 0 && (repaintFlags & 8) == 0) {
					if (this.chatPanel != null && this.chatPanel.getPendingCount() > 0) {
						this.chatPanel.applyPending();
						this.chatPanel.relayout();
					} else if (this.chatController != null && this.chatController.needsRelayout) {
						this.chatController.relayout();
					}
					return;
				}

				if (currentScreen == 10 || currentScreen == 6 || currentScreen == 50 || currentScreen == 55 || currentScreen == 48) {
					if ((repaintFlags & 1) > 0) {
						this.board.paint(graphics);
						// Flags of exactly 1 mean only the tab bar. Clear them and skip content,
						// overlays and commands.
						if (repaintFlags == 1) {
							repaintFlags = 0;
							return;
						}
						// An open tab menu covers the area from contentTop down, and no soft keys
						// stay visible while it shows.
						if (this.board.menuOpen) {
							StringResources.drawFrame(graphics, 0, contentTop, 2, screenWidth, screenHeight - contentTop);
							StringResources.fillBackground(graphics, 0, contentTop, screenWidth, screenHeight - contentTop);
							this.board.paintMenu(graphics);
							clearCommands();
							return;
						}
					}
					if ((repaintFlags & 2) > 0 || (repaintFlags & 64) > 0 || (repaintFlags & 128) > 0) {
						if (this.board.getTabType(this.board.current) == 1) {
							// Flags of exactly 64 repaint the chat in its partial mode and return
							// before overlays and commands.
							if (repaintFlags == 64) {
								this.chatPanel.paint(graphics, true);
								return;
							}
							this.chatPanel.paint(graphics, false);
						} else if (this.board.getTabType(this.board.current) == 2) {
							this.gridPanel.paint(graphics);
						} else {
							if (this.board.getTabType(this.board.current) == 8) {
								if (roomListReady) {
									this.clock.paint(graphics);
								} else if (this.serverConnection.session == null || this.serverConnection.session.statusCode != 700) {
									this.reloadRoomList();
								}
							}
							else if (this.board.getTabType(this.board.current) == 7) {
								// pageLoadState is a small state machine. 1 means load, 2 means in
								// progress, 3 means finished. The progress text is string 172
								// followed by pageImageIndex/pageImageCount, for example "…3/10".
								if (pageLoadState != 0 || ChatController.pendingItems != null) {
									if (pageLoadState == 1 && ChatController.pendingItems != null && ChatController.pendingItems.size() != 0) {
										try {
											this.chatController.loadImages(graphics);
											if (pageImageCount > 0) {
												ChatController.statusText = new StringBuffer(String.valueOf(StringResources.get(172))).append(pageImageIndex).append("/").append(pageImageCount).toString();
												pageLoadState = 2;
											} else {
												pageLoadState = 3;
											}
										} catch(Exception ex) {
											pageLoadState = 3;
											ChatController.statusText = StringResources.get(114);
										}
									} else if (pageLoadState == 2) {
										// Once pageImageIndex exceeds pageImageCount, show string 170 and
										// finish.
										if (pageImageIndex > pageImageCount) {
											ChatController.statusText = StringResources.get(170);
											pageLoadState = 3;
										} else {
											ChatController.statusText = new StringBuffer(String.valueOf(StringResources.get(172))).append(pageImageIndex).append("/").append(pageImageCount).toString();
										}
									}
								}
								// Only in state 3 is the controller painted with true, and only
								// after it reports ready.
								if (pageLoadState != 3) {
									pageItemFocused = this.chatController.paint(graphics, false);
								} else {
									if (!this.chatController.ready) {
										this.chatController.relayout();
										pageItemFocused = this.chatController.paint(graphics, false);
									} else {
										pageItemFocused = this.chatController.paint(graphics, true);
									}
								}
								// Reset the clip to the full screen so the tab bar is drawn over
								// the content just painted.
								graphics.setClip(0, 0, screenWidth, screenHeight);
								this.board.paint(graphics);
							} else {
								this.board.getTab(this.board.current).paint(graphics);
							}
						}
					}
				} else if (currentScreen == 45) {
					// The friends panel draws nothing until its state reaches 1.
					if (this.cameraPanel.state >= 1) {
						this.cameraPanel.paint(graphics);
					}
				} else if (currentScreen == 47) {
					this.mapPanel.paint(graphics);
				} else if (currentScreen == 7) {
					this.pickerPanel.paint(graphics);
					// Flags of exactly 2 stop after the account session, skipping overlays and
					// commands.
					if (repaintFlags == 2) {
						return;
					}
				} else {
					// The dialog is rebuilt only when the screen changes, so its selection
					// survives ordinary repaints. Screens with no case here keep the old dialog.
					if (this.dialog == null || this.dialog.screenId != currentScreen) {
						switch (currentScreen) {
						case 9:
							this.dialog = new AlertDialog(StringResources.get(78), currentScreen, null);
							break;
						case 11:
							this.dialog = new AlertDialog(StringResources.get(85), currentScreen, null);
							break;
						case 13:
						case 54:
							this.dialog = new AlertDialog(StringResources.get(77), currentScreen, null);
							break;
						case 14:
							this.dialog = new AlertDialog(StringResources.get(122), currentScreen, null);
							break;
						case 15:
							this.dialog = new AlertDialog(StringResources.get(175), currentScreen, null);
							ServerConnection.loadCredentials();
							// Stored credentials prefill the form only when setting 1 equals 1.
							this.dialog.setValues(getSetting(1) == 1 ? ServerConnection.credentials[0] : null, getSetting(1) == 1 ? ServerConnection.credentials[1] : null);
							break;
						case 17:
							this.dialog = new AlertDialog(StringResources.get(178), currentScreen, null);
							break;
						case 22:
							// The title depends on imNetwork: 85, 86 and 88 each pick their own
							// string, and anything else picks string 137.
							this.dialog = new AlertDialog((this.imNetwork == 85) ? StringResources.get(198) : ((this.imNetwork == 86) ? StringResources.get(334) : ((this.imNetwork == 88) ? StringResources.get(18) : StringResources.get(137))), currentScreen, getScreenTitle());
							break;
						case 23:
							this.dialog = new AlertDialog(StringResources.get(149), currentScreen, null);
							break;
						case 30:
							this.dialog = new AlertDialog(StringResources.get(244), currentScreen, null);
							break;
						case 40:
							this.dialog = new AlertDialog(StringResources.get(254), currentScreen, null);
							break;
						case 41:
							this.dialog = new AlertDialog(StringResources.get(4), currentScreen, null);
							break;
						case 43:
							this.dialog = new AlertDialog(StringResources.get(329), currentScreen, null);
							break;
						case 52:
							this.chatPanel.reset();
							this.dialog = new AlertDialog(StringResources.get(14), currentScreen, null);
							break;
						case 56:
							this.dialog = new AlertDialog(StringResources.get(261), currentScreen, null);
							clearMenus();
							break;
						case 57:
							this.dialog = new AlertDialog(StringResources.get(9), currentScreen, null);
							break;
						}
					}
					// Only screens 8, 1 and 49 build altForm here. Screens 12, 18, 35 and 36 paint
					// whatever altForm already holds.
					if (this.altForm == null || this.altForm.screenId != currentScreen) {
						if (currentScreen == 8) {
							this.altForm = new AlertDialog(StringResources.get(79), currentScreen, " ");
						} else if (currentScreen == 1) {
							this.altForm = new AlertDialog(StringResources.get(0), currentScreen, null);
						} else if (currentScreen == 49) {
							this.altForm = new AlertDialog(StringResources.get(183), currentScreen, null);
						}
					}
					switch (currentScreen) {
					case 1:
					case 8:
					case 18:
					case 12:
					case 36:
					case 35:
					case 49:
						this.altForm.paint(graphics);
						break;
					default:
						this.dialog.paint(graphics);
						break;
					}

				}
			}
			// Stacked elements cascade 10 pixels to the right, all at y = 2: the third is drawn at
			// x = 23.
			int menuX = 3;
			int menuY = 2;
			if (this.activeDialog != null) {
				synchronized (this.activeDialog) {
					// Bit 16 redraws only the active dialog in its unfocused mode and leaves the
					// soft keys as they are.
					if (repaintFlags != Integer.MAX_VALUE && (repaintFlags & 16) > 0) {
						this.activeDialog.paint(graphics, false);
						repaintFlags = 0;
						return;
					}

					this.activeDialog.paint(graphics, true);
				}
			} else if (!this.pageStack.isEmpty()) {
				synchronized (this.pageStack) {
					// A full repaint clears the screen first. Only the last (topmost) action is
					// drawn.
					if (repaintFlags == Integer.MAX_VALUE) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						StringResources.fillBackground(graphics, 0, 0, screenWidth, screenHeight);
					}
					((Action) this.pageStack.lastElement()).paint(graphics, 0);
					if (repaintFlags != Integer.MAX_VALUE && (repaintFlags & 8) > 0) {
						repaintFlags = 0;
						return;
					}
				}
			} else if (!this.menuStack.isEmpty()) {
				synchronized(this.menuStack) {
					// On a full repaint, lower elements are drawn unfocused beneath the top one. A
					// partial repaint redraws only the top element.
					for(int i = 0; i < this.menuStack.size(); ++i) {
						if(i == this.menuStack.size() - 1) {
							if (repaintFlags == Integer.MAX_VALUE) {
								graphics.setClip(0, 0, screenWidth, screenHeight);
								StringResources.fillBackground(graphics, 0, 0, screenWidth, screenHeight);
							}

							((Element) this.menuStack.elementAt(i)).paint(graphics, menuX, menuY, true);
						} else if(repaintFlags == Integer.MAX_VALUE) {
							((Element)this.menuStack.elementAt(i)).paint(graphics, menuX, menuY, false);
						}

						menuX += 10;
					}

					// Bit 4 repaints the stack only, without rebuilding commands.
					if(repaintFlags != Integer.MAX_VALUE && (repaintFlags & 4) > 0) {
						repaintFlags = 0;
						return;
					}
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Flags of exactly 32 finish drawing but keep the current soft keys.
			if (repaintFlags == 32) {
				repaintFlags = 0;
				return;
			}
			// Commands are rebuilt from scratch on each pass. Precedence is the active dialog,
			// then the top page action, then the top menu, then the screen.
			clearCommands();
			Element menu = peekMenu();
			Action action = peekPage();
			if (this.activeDialog != null) {
				// A style 4 dialog gets no commands at all.
				if (this.activeDialog.style != 4) {
					addCommand(this.cancelCommand);
					this.activeCommand = this.cancelCommand;
				}
			} else if (action != null) {
				switch (action.type) {
				case 1:
					addCommand(this.submitCommand);
					this.activeCommand = this.submitCommand;
					break;
				case 2:
					addCommand(this.cancelCommand);
					this.activeCommand = this.cancelCommand;
					break;
				case 3:
					addCommand(this.submitCommand);
					addCommand(this.cancelCommand);
					this.activeCommand = this.submitCommand;
					break;
				case 5:
					addCommand(this.acceptCommand);
					addCommand(this.rejectCommand);
					this.activeCommand = this.acceptCommand;
					break;
				case 6:
					addCommand(this.submitCommand);
					addCommand(this.dismissCommand);
					this.activeCommand = this.submitCommand;
					break;
				case 7:
					addCommand(this.closeCommand);
					this.activeCommand = this.closeCommand;
					break;
				case 8:
					addCommand(this.confirmCommand);
					addCommand(this.dismissCommand);
					this.activeCommand = this.confirmCommand;
					break;
				case 9:
					addCommand(this.acceptCommand);
					addCommand(this.rejectCommand);
					this.activeCommand = this.acceptCommand;
					break;
				default:
					addCommand(this.actionCommand);
					addCommand(this.cancelCommand);
					this.activeCommand = this.actionCommand;
				}
			} else if (menu != null) {
				addCommand(this.actionCommand);
				addCommand(this.cancelCommand);
				this.activeCommand = this.actionCommand;
			} else {
				switch (currentScreen) {
				case 1:
				case 12:
				case 18:
				case 35:
				case 36:
					addCommand(this.backCommand);
					break;
				case 6:
					addCommand(this.optionsCommand);
					addCommand(this.composeCommand);
					this.activeCommand = this.composeCommand;
					break;
				case 7:
					addCommand(this.appendCommand);
					addCommand(this.backCommand);
					this.activeCommand = this.appendCommand;
					break;
				case 8:
					// Selected BUTTON or LINK items take submitCommand instead of editCommand; the
					// same rule applies on screens 9–57 and 56 below.
					if (this.altForm.getType(this.altForm.getSelected()) == FormItem.BUTTON || this.altForm.getType(this.altForm.getSelected()) == FormItem.LINK) {
						addCommand(this.submitCommand);
						this.activeCommand = this.submitCommand;
					} else {
						addCommand(this.editCommand);
						this.activeCommand = this.editCommand;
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
				case 43:
				case 52:
				case 53:
				case 54:
				case 57:
					if (this.dialog.getType(this.dialog.getSelected()) == FormItem.BUTTON || this.dialog.getType(this.dialog.getSelected()) == FormItem.LINK) {
						addCommand(this.submitCommand);
						this.activeCommand = this.submitCommand;
					} else if (currentScreen != 9 || this.dialog.getLabel(this.dialog.getSelected()).compareTo(StringResources.get(187)) != 0) {
						if ((currentScreen == 57 || currentScreen == 52) && this.dialog.getType(this.dialog.getSelected()) == FormItem.DROPDOWN) {
							addCommand(this.actionCommand);
							this.activeCommand = this.actionCommand;
						} else {
							addCommand(this.editCommand);
							this.activeCommand = this.editCommand;
						}
					}
					// Screens 41 and 15 get no cancel command; screen 15 gets exitCommand instead.
					if (currentScreen != 41 && currentScreen != 15) {
						addCommand(this.cancelCommand);
					}
					if (currentScreen == 15) {
						addCommand(this.exitCommand);
					}
					break;
				case 10:
					addCommand(this.optionsCommand);
					this.activeCommand = this.optionsCommand;
					break;
				case 45:
					if (this.cameraPanel.state == 2) {
						addCommand(this.submitCommand);
						this.activeCommand = this.submitCommand;
					}
					addCommand(this.backCommand);
					break;
				case 47:
					if (this.mapPanel.mode == 0) {
						addCommand(this.submitCommand);
						addCommand(this.backCommand);
						this.activeCommand = this.submitCommand;
					} else {
						if (this.mapPanel.selection != null) {
							addCommand(this.submitCommand);
							this.activeCommand = this.submitCommand;
						} else {
							this.activeCommand = this.cancelCommand;
						}
						addCommand(this.cancelCommand);
					}
					break;
				case 48:
					// When a soft key with position "RIGHT" exists it takes rightMenuCommand, and that
					// suppresses pageBackCommand below.
					int hasRightKey = 0;
					if (pageLoading) {
						addCommand(this.actionCommand);
						addCommand(this.cancelCommand);
						this.activeCommand = this.actionCommand;
					} else {
						int index;
						if (StringResources.hasItems(ChatController.menus)) {
							for (index = 0; index < ChatController.menus.size(); ++index) {
								if (((Element) ChatController.menus.elementAt(index)).position.compareTo("RIGHT") == 0) {
									addCommand(this.rightMenuCommand);
									hasRightKey = 1;
									break;
								}
							}
						}
						addCommand(this.optionsCommand);
						this.activeCommand = this.optionsCommand;
					}
					// pageBackCommand appears only after loading has moved past state 1, when there is
					// more than one page and no page is loading.
					if (pageLoadState > 1 && ChatController.history.size() > 1 && hasRightKey == 0 && !pageLoading) {
						addCommand(this.pageBackCommand);
					}
					break;
				case 49:
					addCommand(this.submitCommand);
					addCommand(this.exitCommand);
					this.activeCommand = this.submitCommand;
					break;
				case 50:
					addCommand(this.optionsCommand);
					this.activeCommand = this.optionsCommand;
					break;
				case 55:
					addCommand(this.optionsCommand);
					// Cancel is withheld while the clock is modal.
					if (this.clock == null || !this.clock.modal) {
						addCommand(this.cancelCommand);
					}
					this.activeCommand = this.optionsCommand;
					break;
				case 56:
					if (this.dialog.getType(this.dialog.getSelected()) == FormItem.BUTTON || this.dialog.getType(this.dialog.getSelected()) ==FormItem.LINK) {
						addCommand(this.submitCommand);
						this.activeCommand = this.submitCommand;
					} else {
						addCommand(this.editCommand);
						this.activeCommand = this.editCommand;
					}
					addCommand(this.dismissCommand);
					break;
				}
			}
			// Flags are cleared only here and on the early returns that reset them explicitly. The
			// returns for an open overlay, exactly 64 and screen 7 with exactly 2 leave them set.
			repaintFlags = 0;
			return;
		}
	}

	/**
	 * Removes every soft-key command so paint can add just the ones for the current state. A new
	 * command field must be listed here too or it will pile up. activeCommand is only a reference
	 * and is left pointing at the last choice.
	 */
	public void clearCommands() {
		removeCommand(this.actionCommand);
		removeCommand(this.optionsCommand);
		removeCommand(this.backCommand);
		removeCommand(this.editCommand);
		removeCommand(this.submitCommand);
		removeCommand(this.exitCommand);
		removeCommand(this.cancelCommand);
		removeCommand(this.captureCommand);
		removeCommand(this.acceptCommand);
		removeCommand(this.rejectCommand);
		removeCommand(this.appendCommand);
		removeCommand(this.closeCommand);
		removeCommand(this.confirmCommand);
		removeCommand(this.dismissCommand);
		removeCommand(this.pageBackCommand);
		removeCommand(this.composeCommand);
		removeCommand(this.rightMenuCommand);
	}

	public void clearPickerCache() {
		this.pickerPanel.cache = null;
	}

	// splits both strings on spaces into the two shared token lists
	public void fillTokenLists(String firstWords, String secondWords) {
		// Each list is locked separately, so a reader may briefly see the first list refilled
		// while the second still holds old tokens.
		synchronized (DataStore.pickerCodes) {
			int start = 0;
			// Both lists are emptied even when the input is null.
			DataStore.pickerCodes.removeAllElements();
			if (firstWords != null) {
				firstWords = firstWords.trim();
				// Only the space character splits, after trim. Repeated spaces give empty tokens:
				// "a  b" yields "a", "", "b".
				while (start < firstWords.length()) {
					int end = firstWords.indexOf(" ", start);
					if (end == -1) {
						end = firstWords.length();
					}
					DataStore.pickerCodes.addElement(firstWords.substring(start, end));
					start = end + 1;
				}
			}
		}

		synchronized (DataStore.imageNames) {
			int start = 0;
			DataStore.imageNames.removeAllElements();
			if (secondWords != null) {
				secondWords = secondWords.trim();
				while (start < secondWords.length()) {
					int end;
					if ((end = secondWords.indexOf(" ", start)) == -1) {
						end = secondWords.length();
					}
					DataStore.imageNames.addElement(secondWords.substring(start, end));
					start = end + 1;
				}
			}
		}
	}

	/**
	 * Returns the setting stored as decimal text in record 1 of the store for settingType; type 16
	 * uses store "36". On an empty store it writes and returns a default: 0 for types 3 to 9 and
	 * 13, 12 for type 12, 2 for type 15, and 1 otherwise. Type 10 instead returns -1 and writes
	 * nothing.
	 */
	public static int getSetting(int settingType) {
		int result = 1;
		// openStore is a shared static handle; resetting it first keeps a handle from an earlier
		// call from being closed again by the finally block.
		openStore = null;

		try {
			// Open the appropriate RecordStore based on setting type
			switch (settingType) {
			case 1:
				openStore = RecordStore.openRecordStore("1", true);
				break;
			case 2:
				openStore = RecordStore.openRecordStore("2", true);
				break;
			case 3:
				openStore = RecordStore.openRecordStore("3", true);
				break;
			case 4:
				openStore = RecordStore.openRecordStore("4", true);
				break;
			case 5:
				openStore = RecordStore.openRecordStore("5", true);
				break;
			case 6:
				openStore = RecordStore.openRecordStore("6", true);
				break;
			case 7:
				openStore = RecordStore.openRecordStore("7", true);
				break;
			case 8:
				openStore = RecordStore.openRecordStore("8", true);
				break;
			case 9:
				openStore = RecordStore.openRecordStore("9", true);
				break;
			case 10:
				openStore = RecordStore.openRecordStore("10", true);
				break;
			case 11:
				openStore = RecordStore.openRecordStore("11", true);
				break;
			case 12:
				openStore = RecordStore.openRecordStore("12", true);
				break;
			case 13:
				openStore = RecordStore.openRecordStore("13", true);
				break;
			case 15:
				openStore = RecordStore.openRecordStore("15", true);
				break;
			case 16:
				openStore = RecordStore.openRecordStore("36", true);
				break;
			}

			byte[] data = null;

			if (openStore.getNumRecords() == 0) {
				if (settingType == 3) {
					result = 0;
				} else if (settingType == 4) {
					result = 0;
				} else if (settingType == 5) {
					result = 0;
				} else if (settingType == 6 || settingType == 8 || settingType == 9 || settingType == 13
						|| settingType == 14) {
					result = 0;
				} else if (settingType == 7) {
					result = 0;
				} else if (settingType == 10) {
					// No default record is stored for setting 10
					result = -1;
					return result;
				} else if (settingType == 12) {
					result = 12;
				} else if (settingType == 15) {
					result = 2;
				}

				// Writes the default as text, e.g. 12 becomes the bytes "12". On a new store this
				// first record gets id 1, which later reads with getRecord(1) expect.
				data = new StringBuffer().append(result).toString().getBytes();
				openStore.addRecord(data, 0, data.length);
			} else {
				data = openStore.getRecord(1);
				// If the record is not a number, parseInt throws and the default of 1 is returned.
				result = Integer.parseInt(new String(data));
			}
		} catch (Exception ex) {
			// Ignore exceptions
		} finally {
			closeStore(openStore);
		}

		return result;
	}

	public static void setSetting(int settingType, int value) {
		openStore = null;

		try {
			// Open the appropriate RecordStore based on setting type
			switch (settingType) {
			case 1:
				openStore = RecordStore.openRecordStore("1", true);
				break;
			case 2:
				openStore = RecordStore.openRecordStore("2", true);
				break;
			case 3:
				openStore = RecordStore.openRecordStore("3", true);
				break;
			case 4:
				openStore = RecordStore.openRecordStore("4", true);
				break;
			case 5:
				openStore = RecordStore.openRecordStore("5", true);
				break;
			case 6:
				openStore = RecordStore.openRecordStore("6", true);
				break;
			case 7:
				openStore = RecordStore.openRecordStore("7", true);
				break;
			case 8:
				openStore = RecordStore.openRecordStore("8", true);
				break;
			case 9:
				openStore = RecordStore.openRecordStore("9", true);
				break;
			case 10:
				openStore = RecordStore.openRecordStore("10", true);
				break;
			case 11:
				openStore = RecordStore.openRecordStore("11", true);
				break;
			case 12:
				openStore = RecordStore.openRecordStore("12", true);
				break;
			case 13:
				openStore = RecordStore.openRecordStore("13", true);
				break;
			case 15:
				openStore = RecordStore.openRecordStore("15", true);
				break;
			case 16:
				openStore = RecordStore.openRecordStore("36", true);
				break;
			}

			byte[] data = new StringBuffer().append(value).toString().getBytes();

			// Only type 10 may add a record here. Every other type needs record 1 to exist
			// already, which getSetting creates; otherwise setRecord throws and the value is
			// silently not saved.
			if (settingType == 10 && openStore.getNumRecords() == 0) {
				openStore.addRecord(data, 0, data.length);
			} else {
				openStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
			// Ignore exceptions
		} finally {
			closeStore(openStore);
		}
	}

	/**
	 * Counter types 1 to 8 use stores "17" to "24", one per snapshot size type.
	 */
	public static void setResolutionFlag(int counterType, int value) {
		openStore = null;

		try {
			// Open the appropriate RecordStore based on counter type
			switch (counterType) {
			case 1:
				openStore = RecordStore.openRecordStore("17", true);
				break;
			case 2:
				openStore = RecordStore.openRecordStore("18", true);
				break;
			case 3:
				openStore = RecordStore.openRecordStore("19", true);
				break;
			case 4:
				openStore = RecordStore.openRecordStore("20", true);
				break;
			case 5:
				openStore = RecordStore.openRecordStore("21", true);
				break;
			case 6:
				openStore = RecordStore.openRecordStore("22", true);
				break;
			case 7:
				openStore = RecordStore.openRecordStore("23", true);
				break;
			case 8:
				openStore = RecordStore.openRecordStore("24", true);
				break;
			}

			byte[] data = new StringBuffer().append(value).toString().getBytes();

			if (openStore.getNumRecords() == 0) {
				openStore.addRecord(data, 0, data.length);
			} else {
				openStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
			// Ignore exceptions
		} finally {
			closeStore(openStore);
		}
	}

	/**
	 * An empty store gets a 0 record written, so a first read returns 0.
	 */
	public static int getResolutionFlag(int counterType) {
		int result = 0;
		openStore = null;

		try {
			// Open the appropriate RecordStore based on counter type
			switch (counterType) {
			case 1:
				openStore = RecordStore.openRecordStore("17", true);
				break;
			case 2:
				openStore = RecordStore.openRecordStore("18", true);
				break;
			case 3:
				openStore = RecordStore.openRecordStore("19", true);
				break;
			case 4:
				openStore = RecordStore.openRecordStore("20", true);
				break;
			case 5:
				openStore = RecordStore.openRecordStore("21", true);
				break;
			case 6:
				openStore = RecordStore.openRecordStore("22", true);
				break;
			case 7:
				openStore = RecordStore.openRecordStore("23", true);
				break;
			case 8:
				openStore = RecordStore.openRecordStore("24", true);
				break;
			}

			byte[] data = null;

			if (openStore.getNumRecords() == 0) {
				data = new StringBuffer().append(result).toString().getBytes();
				openStore.addRecord(data, 0, data.length);
			} else {
				data = openStore.getRecord(1);
				result = Integer.parseInt(new String(data));
			}
		} catch (Exception ex) {
			// Ignore exceptions
		} finally {
			closeStore(openStore);
		}

		return result;
	}

	/**
	 * Returns false only when the player or its video control cannot be set up; a failed snapshot
	 * still returns true and is recorded as 0 in the counter for sizeType. A null deviceModel also
	 * ends here as false.
	 */
	public boolean captureSnapshot(int sizeType) {
		Player player = null;
		boolean success = true;

		try {
			// Check device model to determine capture format
			if (deviceModel.indexOf("Nokia5300") == -1 && deviceModel.indexOf("Nokia6233") == -1
					&& deviceModel.indexOf("Nokia6085") == -1 && deviceModel.indexOf("Nokia6131") == -1
					&& deviceModel.indexOf("Nokia5310") == -1 && deviceModel.indexOf("Nokia3110c") == -1
					&& deviceModel.indexOf("Nokia6300") == -1 && deviceModel.indexOf("Nokia7390") == -1) {
				player = Manager.createPlayer("capture://video");
			} else {
				player = Manager.createPlayer("capture://image");
			}

			player.realize();
			VideoControl videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
			videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);

			if (videoSizeMode == 1) {
				if (deviceModel.indexOf("EricssonW300c") >= 0) {
					videoControl.setDisplaySize(116, 108);
				} else {
					videoControl.setDisplaySize(120, 160);
				}
			}

			player.start();

			String encodingParams = null;

			// Set size based on requested size type
			switch (sizeType) {
			// Types 1 to 4 are portrait and 5 to 8 the same sizes turned landscape; type 2 gives
			// "encoding=jpeg&width=240&height=320".
			case 1:
				encodingParams = "&width=120&height=160";
				break;
			case 2:
				encodingParams = "&width=240&height=320";
				break;
			case 3:
				encodingParams = "&width=288&height=352";
				break;
			case 4:
				encodingParams = "&width=480&height=640";
				break;
			case 5:
				encodingParams = "&width=160&height=120";
				break;
			case 6:
				encodingParams = "&width=320&height=240";
				break;
			case 7:
				encodingParams = "&width=352&height=288";
				break;
			case 8:
				encodingParams = "&width=640&height=480";
				break;
			}

			try {
				if (encodingParams != null) {
					// The JPEG bytes are discarded; only whether the snapshot succeeded is
					// recorded. A sizeType outside 1 to 8 takes no snapshot, writes no counter and
					// returns true.
					videoControl.getSnapshot(new StringBuffer("encoding=jpeg").append(encodingParams).toString());
					setResolutionFlag(sizeType, 1);
				}
			} catch (Exception ex) {
				setResolutionFlag(sizeType, 0);
			}
		} catch (Exception ex) {
			success = false;
		} finally {
			// Stop errors are ignored so that close always runs.
			if (player != null) {
				try {
					player.stop();
				} catch (Exception ex) {
					// Ignore
				}
				player.close();
			}
			player = null;
		}

		return success;
	}

	/**
	 * With value2 non-null, writes value1 to record 1 and value2 to record 2 and returns null.
	 * With value2 null, returns the stored first value only when it equals value1. All other
	 * outcomes return null.
	 */
	public static String saveStringPair(String value1, String value2) {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("42", true);

			if (value2 != null) {
				byte[] data1 = value1.getBytes();
				byte[] data2 = value2.getBytes();

				if (store.getNumRecords() > 0) {
					store.setRecord(1, data1, 0, data1.length);
					store.setRecord(2, data2, 0, data2.length);
				} else {
					store.addRecord(data1, 0, data1.length);
					store.addRecord(data2, 0, data2.length);
				}
				return null;
			} else {
				if (store.getNumRecords() > 0 && new String(store.getRecord(1)).equals(value1)) {
					return new String(store.getRecord(1));
				}
				return null;
			}
		} catch (Exception ex) {
			// Ignore exceptions
		} finally {
			closeStore(store);
		}

		return null;
	}

	/**
	 * Types 1 and 2 use stores "25" and "26". An empty store, or any other type, returns null.
	 */
	public static String loadString(int stringType) {
		openStore = null;

		try {
			// Open the appropriate RecordStore based on string type
			switch (stringType) {
			case 1:
				openStore = RecordStore.openRecordStore("25", true);
				break;
			case 2:
				openStore = RecordStore.openRecordStore("26", true);
				break;
			default:
				break;
			}

			if (openStore.getNumRecords() == 0) {
				return null;
			} else {
				return new String(openStore.getRecord(1));
			}
		} catch (Exception ex) {
			// Ignore exceptions
		} finally {
			closeStore(openStore);
		}

		return null;
	}

	public static void saveString(int stringType, String value) {
		openStore = null;

		try {
			// Open the appropriate RecordStore based on string type
			switch (stringType) {
			case 1:
				openStore = RecordStore.openRecordStore("25", true);
				break;
			case 2:
				openStore = RecordStore.openRecordStore("26", true);
				break;
			default:
				break;
			}

			byte[] data = value.getBytes();

			if (openStore.getNumRecords() == 0) {
				openStore.addRecord(data, 0, data.length);
			} else {
				openStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
			// Ignore exceptions
		} finally {
			closeStore(openStore);
		}
	}

	/**
	 * Each store is deleted in its own try, so a missing "25" does not stop deleting "26".
	 */
	public static void deleteStores() {
		try {
			RecordStore.deleteRecordStore("25");
		} catch (Exception ex) {
			// Ignore
		}
		try {
			RecordStore.deleteRecordStore("26");
		} catch (Exception ex) {
			// Ignore
		}
	}

	public static void addHistoryEntry(String entry, boolean reset) {
		RecordStore store = null;
		RecordEnumeration enumeration = null;

		// Reset deletes the whole store, so the new entry becomes the only one.
		if (reset) {
			try {
				RecordStore.deleteRecordStore("41");
			} catch (Exception ex) {
				// Ignore
			}
		}

		try {
			store = RecordStore.openRecordStore("41", true);
			byte[] data = entry.getBytes();

			// Manage history size - keep only 10 entries
			if (store.getNumRecords() >= 10) {
				enumeration = store.enumerateRecords(null, null, false);
				store.deleteRecord(enumeration.nextRecordId());
			}

			store.addRecord(data, 0, data.length);
		} catch (Exception ex) {
			// Ignore exceptions
		} finally {
			closeStore(store);
			if (enumeration != null) {
				enumeration.destroy();
			}
		}
	}

	/**
	 * The order follows the unsorted RMS enumeration. An empty vector is returned when there is no
	 * history or reading fails.
	 */
	public static Vector loadHistory() {
		Vector history = new Vector();
		RecordStore store = null;
		RecordEnumeration enumeration = null;

		try {
			store = RecordStore.openRecordStore("41", true);

			if (store.getNumRecords() > 0) {
				enumeration = store.enumerateRecords(null, null, false);

				while (enumeration.hasNextElement()) {
					history.addElement(new String(enumeration.nextRecord()));
				}
			}
		} catch (Exception ex) {
			// Ignore exceptions
		} finally {
			closeStore(store);
			if (enumeration != null) {
				enumeration.destroy();
			}
		}

		return history;
	}

	/**
	 * Accepts null and swallows close errors, so finally blocks can call it unconditionally.
	 */
	public static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			// Ignore
		}
	}

	/**
	 * Deletes every record equal to value, then appends value once, so afterwards it appears
	 * exactly once.
	 */
	public static void saveHistory(String recordName, String value) {
		openStore = null;
		openEnumeration = null;

		try {
			openStore = RecordStore.openRecordStore(recordName, true);
			openEnumeration = openStore.enumerateRecords(null, null, false);

			// First pass: remove duplicates
			while (openEnumeration.hasNextElement()) {
				int id = openEnumeration.nextRecordId();
				if (value.compareTo(new String(openStore.getRecord(id))) == 0) {
					openStore.deleteRecord(id);
				}
			}

			openEnumeration.rebuild();
			openEnumeration.reset();
		} catch (Exception ex) {
			// Ignore exceptions
		} finally {
			closeStore(openStore);
			if (openEnumeration != null) {
				openEnumeration.destroy();
			}
		}

		// Add the new record
		try {
			openStore = RecordStore.openRecordStore(recordName, true);
			byte[] data = value.getBytes();
			openStore.addRecord(data, 0, data.length);
		} catch (Exception ex) {
			// Ignore exceptions
		} finally {
			closeStore(openStore);
		}
	}

	public static Vector loadHistory(String recordName) {
		Vector records = new Vector();
		openStore = null;
		openEnumeration = null;

		try {
			// The store is not created here; when it is missing the result is an empty vector.
			openStore = RecordStore.openRecordStore(recordName, false);
			openEnumeration = openStore.enumerateRecords(null, null, false);

			while (openEnumeration.hasNextElement()) {
				records.addElement(new String(openEnumeration.nextRecord()));
			}
		} catch (Exception ex) {
			// Ignore exceptions
		} finally {
			closeStore(openStore);
			if (openEnumeration != null) {
				openEnumeration.destroy();
			}
		}

		return records;
	}

	/**
	 * pageStack must be non-null. The current menu and screen are overwritten before the action
	 * is queued.
	 */
	public void addMessage(String message, int menuType, String actionType, int screenType, int actionCode) {
		currentMenu = menuType;
		currentScreen = screenType;

		Action action = new Action(actionCode, actionType);
		action.setMessage(message);

		pageStack.addElement(action);
	}

	public synchronized void showDialog(int level, String message) {
		activeDialog = new Dialog(this, level, message);

		display.setCurrent(this);

		// Only level 4 uses 16. Every other level, and showWaitDialog, use Integer.MAX_VALUE.
		if (level == 4) {
			requestRepaint(16);
		} else {
			requestRepaint(Integer.MAX_VALUE);
		}

		activeDialog.show();
	}

	public synchronized void showWaitDialog(String message) {
		activeDialog = new Dialog(this, 3, message);

		display.setCurrent(this);

		requestRepaint(Integer.MAX_VALUE);

		activeDialog.show();
	}

	public synchronized void advanceFlow(int flowStep) {
		// Each step falls through to the next one when its condition does not hold
		if (flowStep == 0) {
			// getSetting(10) gives -1 while nothing has been stored for it.
			if (getSetting(10) == Main.buildId && Main.connectionMode == Main.defaultMode) {
				addMessage(StringResources.get(341), 20, StringResources.get(144), currentScreen, 1);
			} else {
				advanceFlow(1);
			}
		} else if (flowStep <= 1) {
			if (!online) {
				currentScreen = 41;
				alertShown = false;
			} else {
				advanceFlow(2);
			}
		} else if (flowStep <= 2) {
			if (loginNotice != null || pendingPath != null) {
				// Behaviour depends on send mode
				if (sendMode == 1) {
					addMessage(loginNotice, 14, StringResources.get(22), currentScreen, 1);
					fetchBusy = true;
				} else {
					currentMenu = 14;
					buildGroupPicker(pendingPath, false, false);
					chatController.addHistory(pendingPath, null);
				}
			} else {
				advanceFlow(3);
			}
		} else if (flowStep <= 3) {
			imNetwork = 85;
			imFlowState = 0;
			clearMenus();
			imFlowState = 1;
			currentScreen = 10;
			imNetwork = 85;

			signInNextNetwork();
		}
	}

	public synchronized void signInNextNetwork() {
		// Check the enabled feature settings in order and send the request for the first one pending
		if (getSetting(4) == 1 && imNetwork == 85 && im85Configured) {
			serverConnection.sendRequest((short) 206, 2, 1, false);
		} else if (getSetting(5) == 1 && imNetwork <= 86 && im86Configured) {
			imNetwork = 86;
			serverConnection.sendRequest((short) 206, 4, 1, false);
		} else if (getSetting(3) == 1 && imNetwork <= 87 && im87Configured) {
			imNetwork = 87;
			serverConnection.sendRequest((short) 206, 6, 1, false);
		} else if (getSetting(7) == 1 && imNetwork <= 88 && im88Configured) {
			imNetwork = 88;
			serverConnection.sendRequest((short) 206, 3, 1, false);
		} else {
			// All features checked
			imFlowState = 4;
		}
	}

	/**
	 * Keeps the longest prefix narrower than maxWidth minus the width of "...", then appends
	 * "...". With maxWidth 50 and "..." 9 pixels wide, the prefix must be under 41 pixels. If not
	 * even the first character fits, only "..." is returned.
	 */
	public static final String fitText(String text, int maxWidth, Graphics g) {
		if (text == null) {
			return null;
		}

		// If text already fits, return it
		if (g.getFont().stringWidth(text) <= maxWidth) {
			return text;
		}

		// Truncate text and add ellipsis
		int pos = 0;
		while (pos + 1 < text.length() && 
				g.getFont().stringWidth(text.substring(0, pos + 1)) < maxWidth - g.getFont().stringWidth("...")) {
			pos++;
		}

		return text.substring(0, pos).concat("...");
	}

	public void markTab(int eventType, int eventData) {
		board.markTab(eventType, eventData);
	}

	private void stripTrailingNull() {
		// Remove trailing null character for phone number inputs
		if (inputBox.getConstraints() == TextField.PHONENUMBER && inputBox.getString().length() > 0
				&& inputBox.getString().charAt(inputBox.getString().length() - 1) == 0) {
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
		}
	}

	/**
	 * Once a location is set, later calls neither change it nor send it again.
	 */
	public synchronized void setLocation(String location) {
		// Only set location if not already set
		if (pickerPanel.location == null) {
			pickerPanel.location = location;
			serverConnection.sendRequest((short) 913, location);
		}
	}

	private boolean hasInputText() {
		// Check if input box has text
		if (inputBox.getString() == null || inputBox.getString().length() <= 0) {
			return false;
		}
		return true;
	}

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
        if (command == confirmCommand) {
            if (currentMenu == 51) {
                // With currentMenu 51 the queue is expected to hold the alert being shown.
                // elementAt(0) on an empty queue throws ArrayIndexOutOfBoundsException.
                if (((AlertItem) alertQueue.elementAt(0)).url != null) {
                    loadPage(((AlertItem) alertQueue.elementAt(0)).url, null, true);
                }
                // The request for this alert's key is sent whether or not a page was opened for it
                // above.
                serverConnection.requestPage((byte) 1, ((AlertItem) alertQueue.elementAt(0)).key);
            } else if (currentMenu == 67) {
                // The record named "l" stores pairs of strings. The favourites menu shows keys 2,
                // 4, 6 and so on. Picking row n reads the key just before its label, 2n+1. For
                // example, row 0 reads key 1 and row 2 reads key 5.
                languageId = loadResource("l").getString((short) (peekMenu().selected * 2 + 1));
                languageTable = loadResource(languageId);
                saveLanguageChoice(languageId);
                // Menus and the page are closed before the wait dialog, so the dialog is not
                // hidden behind them.
                clearMenus();
                popPage();
                requestRepaint(Integer.MAX_VALUE);
                showWaitDialog(StringResources.get(174));
                serverConnection.sendRequest((short) 300);
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }
        if (command == dismissCommand) {
            if (currentScreen == 56) {
                // Leaving screen 56 returns to screen 6, unless tab 2 is selected. In that case it
                // goes to screen 55 with the pending photo URL cleared.
                if (this.board.current != 2) {
                    currentScreen = 6;
                } else {
                    currentScreen = 55;
                    roomListReady = true;
                    roomSearchText = null;
                }
            }
            if (currentMenu == 51) {
                showWaitDialog(StringResources.get(234));
                serverConnection.requestPage((byte) 0, ((AlertItem) alertQueue.elementAt(0)).key);
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            popPage();
            clearMenus();
            requestRepaint(Integer.MAX_VALUE);
            return;
        }
        if (command == pickerCommand) {
            currentScreen = 7;
            display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == membersCommand) {
            currentScreen = 6;
            activeItem = this.board.getAccount(this.board.current);
            // Only account types 3 and 2 send a request: 707 for type 3, 754 for type 2. Other
            // types just return to screen 6.
            if (activeItem.getType() == 3 || activeItem.getType() == 2) {
                currentMenu = 44;
                showWaitDialog(StringResources.get(168));
                if (activeItem.getType() == 3) {
                    serverConnection.sendRequest((short) 707, activeItem.chatId);
                } else {
                    serverConnection.sendRequest((short) 754, activeItem.chatId);
                }
            }
            // activeItem is a shared static; it is cleared so it holds no account once this action
            // ends.
            activeItem = null;
        } else if (command == appendCommand) {
            inputText = inputBox.getString();
            // The picker's choice plus a trailing space is appended to any existing text, or becomes
            // the whole text. For example, "hi" followed by the choice ":)" gives "hi:) ".
            if (hasInputText()) {
                inputText = inputText.concat(new StringBuffer(String.valueOf(Clock.getPickerChoice())).append(" ").toString());
            } else {
                inputText = new StringBuffer(String.valueOf(Clock.getPickerChoice())).append(" ").toString();
                // Only an empty choice makes the text blank. The box is then left unchanged.
                if (inputText.trim().length() == 0) {
                    return;
                }
            }
            inputBox.setString(inputText);
            display.setCurrent(inputBox);
        } else if (command == acceptCommand) {
            if (currentMenu == 51) {
                showWaitDialog(StringResources.get(234));
                serverConnection.requestPage((byte) 1, ((AlertItem) alertQueue.elementAt(0)).key);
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
                pageLoadState = 0;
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
                this.chatController = new ChatController(this, serverConnection);
                currentScreen = 48;
                serverConnection.sendRequest((short) 998, peekNotice().getString((short) 5));
                popPage();
                removeNotice();
                requestRepaint(Integer.MAX_VALUE);
            }
        } else if (command == rejectCommand) {
            if (currentMenu == 51) {
                showWaitDialog(StringResources.get(234));
                serverConnection.requestPage((byte) 0, ((AlertItem) alertQueue.elementAt(0)).key);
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
                removeNotice();
            }
            popPage();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == captureCommand) {
            cameraPanel.mode = 1;
            display.setCurrent(this);
            cameraPanel.start();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == composeCommand) {
            currentMenu = 7;
            clearMenus();
            // A fresh box each time: empty title and text, up to 320 characters.
            inputBox = new TextBox("", "", 320, TextField.ANY);
            inputBox.addCommand(sendCommand);
            inputBox.addCommand(cancelCommand);
            inputBox.addCommand(pickerCommand);
            // The attach command is offered only for account types 2 and 3, the same types the
            // attach handler acts on.
            if (this.board.getAccount(this.board.current).getType() == 2
                    || this.board.getAccount(this.board.current).getType() == 3) {
                inputBox.addCommand(membersCommand);
            }
            inputBox.setCommandListener(this);
            inputBox.setTitle(StringResources.get(332));
            display.setCurrent(inputBox);
            activeCommand = sendCommand;
        } else if (command == rightMenuCommand) {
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
                        menu.setHeader(side.getTitle());
                        break;
                    }
                }
                // The back entry (label 31) is added only when history holds more than one page,
                // so going back always has a page to load.
                if (ChatController.history.size() > 1) {
                    menu.addItem(-1, StringResources.get(31), (byte) 1, null, -1, false, null);
                }
            }
            menu.finish();
            menuStack.addElement(menu);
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
                        cameraPanel.stop();
                        cameraPanel = null;
                    }
                    currentScreen = 6;
                    // Both panel screens go back to the current chat tab and refresh it.
                    this.board.refresh(this.board.current);
                    break;
                default:
                    break;
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == optionsCommand) {
            if (currentScreen == 6) {
                menuStack.addElement(buildChatMenu());
            } else if (currentScreen == 10) {
                Contact contact = chatPanel.getContact(chatPanel.getSelected());
                // The menu depends on the selected contact's type: 6, 0, 1 or 8. Other types open
                // no menu.
                if (contact.type == 6) {
                    menuStack.addElement(buildPortalLinkMenu(contact));
                } else if (contact.type == 0) {
                    menuStack.addElement(buildGroupMenu(contact, false));
                } else if (contact.type == 1) {
                    menuStack.addElement(buildContactMenu(contact, false, false));
                } else if (contact.type == 8) {
                    menuStack.addElement(buildOwnStatusMenu(false));
                }
            } else if (currentScreen == 48) {
                Element menu = new Element(38, StringResources.get(182));
                // On tab 1 with an active index, the browser menu has only entry 129.
                if (this.board.current == 1 && ChatController.activeIndex >= 0) {
                    menu.addItem(-1, StringResources.get(129), (byte) 1, null, -1, false, null);
                } else {
                    // When pageItemFocused is set, one of labels 65, 100 or 269 is added depending on the
                    // controller type: 65 for most types, 100 for types 3, 8 and 4, 269 for types
                    // 2 and 6. Choosing any of them re-runs this method as submitCommand.
                    if (pageItemFocused) {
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
                            menu.setHeader(side.getTitle());
                        }
                    }
                    menu.addItem(-1, StringResources.get(67), (byte) 1, null, -1, false, null);
                }
                menu.finish();
                menuStack.addElement(menu);
            } else if (currentScreen == 50) {
                // A menu opens when there are main items or the gridPanel index is 0 or more. The
                // flag passed reflects whether the gridPanel index is valid. With neither, no menu is
                // pushed.
                if (gridMenuExtras.size() > 0) {
                    if (this.gridPanel.index >= 0) {
                        menuStack.addElement(buildGridMenu(true));
                    } else {
                        menuStack.addElement(buildGridMenu(false));
                    }
                } else if (this.gridPanel.index >= 0) {
                    menuStack.addElement(buildGridMenu(true));
                }
            } else if (currentScreen == 55) {
                menuStack.addElement(buildRoomListMenu());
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
                serverConnection.cancelRequest();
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
                        showTextBox(StringResources.get(293), lastInput != null ? lastInput : "", 160, TextField.ANY, 1);
                        return;
                    case 5:
                        showTextBox(StringResources.get(189), "", 320, TextField.PHONENUMBER, 4);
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
                        resolutionTestStep = 9;
                        resolutionTestRunning = false;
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
                        imFlowState = 2;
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
                // When the selected row is an open DROPDOWN, cancel only closes that
                // dropdown.
                if (dialog.getType(dialog.getSelected()) == FormItem.DROPDOWN && dialog.isChecked(dialog.getSelected())) {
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
                                roomListReady = true;
                                currentScreen = 55;
                                roomSearchText = null;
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
                            // With imFlowState 0, levels 85 to 88 each raise their own flag before
                            // the flow advances: im85SetupCancelled, im86SetupCancelled, im87SetupCancelled, im88SetupCancelled.
                            // imFlowState 2 instead returns to the contacts screen with imFlowState 4.
                            if (imFlowState == 0) {
                                switch (imNetwork) {
                                    case 85:
                                        im85SetupCancelled = true;
                                        break;
                                    case 86:
                                        im86SetupCancelled = true;
                                        break;
                                    case 87:
                                        im87SetupCancelled = true;
                                        break;
                                    case 88:
                                        im88SetupCancelled = true;
                                        break;
                                    default:
                                        break;
                                }
                                advanceFlow(3);
                                break;
                            }
                            if (imFlowState == 2) {
                                imFlowState = 4;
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
                            pageLoading = false;
                            break;
                        case 52:
                            currentScreen = 10;
                            break;
                        case 54:
                            currentScreen = 15;
                            break;
                        case 55:
                            {
                                roomListReady = false;
                                // At step 1 there is nothing earlier to go back to. With a pending
                                // photo URL the user returns to screen 56. Otherwise the lines are
                                // cleared and a new session is started.
                                if (roomListPage == 1) {
                                    if (roomSearchText != null) {
                                        currentScreen = 56;
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    clock.entries.removeAllElements();
                                    reloadRoomList();
                                    break;
                                }
                                roomListReady = false;
                                clock = new Clock();
                                clock.enabled = false;
                                String label = null;
                                if (roomSearchText != null) {
                                    label = StringResources.get(262);
                                } else {
                                    label = StringResources.get(37);
                                }
                                clock.addItem(2, label, null);
                                showDialog(2, StringResources.get(255));
                                // roomListPage is decremented before the call, so the request asks
                                // for the previous step. For example, cancelling at step 3
                                // requests step 2 and leaves roomListPage at 2. Repeated cancels
                                // walk back until step 1, which then leaves the browser.
                                serverConnection.requestRoomList(roomSearchText != null ? roomSearchText : null, --roomListPage, null);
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
                // With no menu open, or while pageLoading, select instead cancels the controller's
                // current load.
                if (!menuStack.isEmpty() && !pageLoading) {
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
                                            selectedContact = chatPanel.getContact(chatPanel.getSelected());
                                            loadPage(new StringBuffer(String.valueOf(url)).append("cid=").append(selectedContact.id)
                                                    .append("&pres=").append(selectedContact.presence).toString(), null, true);
                                        } else if (menu.type == 2) {
                                            selectedGroup = chatPanel.getContact(chatPanel.getSelected());
                                            loadPage(new StringBuffer(String.valueOf(url)).append("gid=").append(selectedGroup.groupId)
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
                                // selectedContact to the picked group. Under 34 it picks the group
                                // for accepting an invitation.
                                if (currentMenu == 33) {
                                    showWaitDialog(StringResources.get(234));
                                    serverConnection.moveContact(selectedContact.id, menu.getId(menu.selected));
                                    break;
                                }
                                if (currentMenu == 34) {
                                    // A row with id -1 and a label other than 213 opens a text box
                                    // for a new name instead of choosing an existing group.
                                    if (menu.getId(menu.selected) == -1
                                            && !menu.getLabel(menu.selected).equals(StringResources.get(213))) {
                                        popMenu();
                                        showTextBox(label.equals(StringResources.get(12)) ? StringResources.get(134)
                                                : StringResources.get(205), "", 320, TextField.ANY, 0);
                                        return;
                                    }
                                    showWaitDialog(StringResources.get(234));
                                    // The head of pendingInvitations is the invitation at hand, and index 0 is
                                    // its key. Access is made under the pendingInvitations monitor, as
                                    // everywhere else pendingInvitations is read or changed.
                                    synchronized (pendingInvitations) {
                                        responseParts = (String[]) pendingInvitations.firstElement();
                                        serverConnection.acceptInvitation(responseParts[0], alertShown, inviteShare,
                                                menu.getId(menu.selected));
                                    }
                                }
                                break;
                            // Menu 9 sends the picked id and returns without a repaint; the wait
                            // dialog covers the screen.
                            case 9:
                                showWaitDialog(StringResources.get(54));
                                serverConnection.setPresence(menu.getId(menu.selected));
                                return;
                            case 10:
                                if (label.equals(StringResources.get(5))) {
                                    menuStack.addElement(buildChatTabsMenu());
                                } else if (label.equals(StringResources.get(261))) {
                                    currentMenu = 64;
                                    currentScreen = 56;
                                    clearMenus();
                                } else if (label.equals(StringResources.get(85))) {
                                    currentMenu = 64;
                                    roomSearchText = null;
                                    currentScreen = 11;
                                    dialog = new AlertDialog(StringResources.get(85), currentScreen, null);
                                    clearMenus();
                                } else if (label.equals(StringResources.get(140))) {
                                    showWaitDialog(StringResources.get(256));
                                    serverConnection.requestForm(1);
                                } else if (label.equals(StringResources.get(129))) {
                                    runSelectedRoomAction();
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
                                this.board.openChat(selectedContact, menu.getId(menu.selected), 1);
                                clearMenus();
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            case 27:
                                // The menu id becomes imNetwork (85 to 88). The later dialogs and
                                // saves pick their keys from it.
                                imNetwork = menu.getId(menu.selected);
                                imFlowState = 2;
                                // With no profile record loaded yet, the record is requested
                                // instead, and no dialog opens now.
                                if (profileRecord == null) {
                                    showWaitDialog(StringResources.get(256));
                                    serverConnection.sendRequest((short) 905);
                                } else if (imNetwork == 85) {
                                    // Each level has its own gate flag: 85 im85Configured, 86
                                    // im86Configured, 87 im87Configured, 88 im88Configured. When the flag is
                                    // clear, the edit dialog for that level opens on screen 22.
                                    // When it is set, the IM menu opens instead.
                                    if (!im85Configured) {
                                        dialog = new AlertDialog(StringResources.get(198), 22, StringResources.get(197));
                                        currentScreen = 22;
                                        clearMenus();
                                    } else {
                                        menuStack.addElement(buildImMenu());
                                    }
                                } else if (imNetwork == 86) {
                                    if (!im86Configured) {
                                        dialog = new AlertDialog(StringResources.get(334), 22, StringResources.get(333));
                                        currentScreen = 22;
                                        clearMenus();
                                    } else {
                                        menuStack.addElement(buildImMenu());
                                    }
                                } else if (imNetwork == 87) {
                                    if (!im87Configured) {
                                        dialog = new AlertDialog(StringResources.get(137), 22, StringResources.get(136));
                                        currentScreen = 22;
                                        clearMenus();
                                    } else {
                                        menuStack.addElement(buildImMenu());
                                    }
                                } else if (imNetwork == 88) {
                                    if (!im88Configured) {
                                        dialog = new AlertDialog(StringResources.get(18), 22, StringResources.get(17));
                                        currentScreen = 22;
                                        clearMenus();
                                    } else {
                                        menuStack.addElement(buildImMenu());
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
                                        cameraPanel = new LoginForm(this);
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
                                            serverConnection.requestPage((byte) 1, "pagetype=8", false);
                                        } else {
                                            loadPage(new StringBuffer(String.valueOf(homeUrl)).append("pagetype=8").toString(),
                                                    null, true);
                                        }
                                    } else {
                                        // The current tab is saved in both places before the
                                        // browser opens. A link sent from the browser later goes
                                        // to this account.
                                        Account.index = this.board.current;
                                        selectedAccountIndex = this.board.current;
                                        if (topUrl == null) {
                                            showWaitDialog(StringResources.get(256));
                                            serverConnection.requestPage((byte) 6, null);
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
                                            serverConnection.requestPage((byte) 15, null);
                                        }
                                        return;
                                    }
                                    if (option.equals(StringResources.get(331))) {
                                        currentMenu = 7;
                                        clearMenus();
                                        inputBox = new TextBox("", "", 320, TextField.ANY);
                                        inputBox.addCommand(sendCommand);
                                        inputBox.addCommand(cancelCommand);
                                        inputBox.addCommand(pickerCommand);
                                        if (this.board.getAccount(this.board.current).getType() == 2
                                                || this.board.getAccount(this.board.current).getType() == 3) {
                                            inputBox.addCommand(membersCommand);
                                        }
                                        inputBox.setCommandListener(this);
                                        inputBox.setTitle(StringResources.get(332));
                                        display.setCurrent(inputBox);
                                        activeCommand = sendCommand;
                                    } else if (option.equals(StringResources.get(323))) {
                                        activeItem = this.board.getAccount(this.board.current);
                                        if (activeItem.getUserName() != null) {
                                            if (pageUrlPrefix == null) {
                                                showWaitDialog(StringResources.get(256));
                                                serverConnection.requestPage((byte) 2, activeItem.getUserName(), false);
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
                                            serverConnection.sendRequest((short) 707, activeItem.chatId);
                                        } else if (activeItem.getType() == 2) {
                                            showWaitDialog(StringResources.get(256));
                                            serverConnection.sendRequest((short) 754, activeItem.chatId);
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
                                            contacts.finish();
                                            menuStack.addElement(contacts);
                                        }
                                    } else if (option.equals(StringResources.get(167))) {
                                        showWaitDialog(StringResources.get(234));
                                        serverConnection.sendRequest((short) 704, this.board.getAccount(this.board.current).chatId);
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
                                            serverConnection.sendRequest((short) 754, this.board.getAccount(this.board.current).chatId);
                                        }
                                    } else if (option.equals(StringResources.get(35))) {
                                        currentMenu = 35;
                                        addMessage(StringResources.format(StringResources.get(36),
                                                this.board.getAccount(this.board.current).getUserName()), currentMenu,
                                                StringResources.get(35), currentScreen, 3);
                                    } else if (!option.equals(StringResources.get(164)) && !option.equals(StringResources.get(165))) {
                                        if (option.equals(StringResources.get(277))) {
                                            menuStack.addElement(buildPhotoSourceMenu(-1));
                                        } else if (option.equals(StringResources.get(46))) {
                                            Account account = this.board.getAccount(this.board.current);
                                            int type = account.getType();
                                            if (type == 1) {
                                                showCallForm(true, account.contact);
                                            } else {
                                                currentMenu = 59;
                                                showWaitDialog(StringResources.get(256));
                                                // For types other than 1, the request is 754 for
                                                // type 2 and 707 otherwise.
                                                serverConnection.sendRequest(type == 2 ? (short) 754 : (short) 707, account.chatId);
                                            }
                                        } else if (option.equals(StringResources.get(261))) {
                                            currentMenu = 63;
                                            currentScreen = 56;
                                            clearMenus();
                                        } else if (option.equals(StringResources.get(85))) {
                                            currentMenu = 63;
                                            roomSearchText = null;
                                            currentScreen = 11;
                                            dialog = new AlertDialog(StringResources.get(85), currentScreen, null);
                                            clearMenus();
                                        } else if (option.equals(StringResources.get(32))) {
                                            roomListReady = true;
                                            currentScreen = 55;
                                            this.board.select(2);
                                            clearMenus();
                                        } else if (option.equals(StringResources.get(5))) {
                                            menuStack.addElement(buildChatTabsMenu());
                                        }
                                    } else if (this.board.getAccount(this.board.current).getType() == 2) {
                                        showWaitDialog(StringResources.get(166));
                                        serverConnection.sendRequest((short) 753, this.board.getAccount(this.board.current).chatId);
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
                                serverConnection.inviteToChat(this.board.getAccount(this.board.current).chatId != null ? null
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
                                // Labels 65, 100 and 269 are the rows added under pageItemFocused. They
                                // close the menus and re-run this method as submitCommand.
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
                                    commandAction(submitCommand, this);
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
                                        // pickerMobiles at the same index as the picked row. This
                                        // only lines up when the picker was built in non-group
                                        // mode, where a name row and its mobile number are added
                                        // together. With no pickerMobiles the number is "" and only
                                        // the name is shown.
                                        String mobile = StringResources.hasItems(pickerMobiles) ? (String) pickerMobiles.elementAt(index) : "";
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
                                        callFromValue = dialog.getValue(field);
                                    } else {
                                        callToValue = dialog.getValue(field);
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
                                                "+", 320, TextField.PHONENUMBER, 6);
                                    } else if (option.equals(StringResources.get(112))) {
                                        clearMenus();
                                        // The name prompt uses title 95 for the row labelled 191
                                        // and title 295 otherwise. Confirming stores into
                                        // callFromValue or callToValue by that title.
                                        showTextBox(dialog.getLabel(dialog.getSelected()).compareTo(StringResources.get(191)) == 0
                                                ? StringResources.get(95) : StringResources.get(295), "", 320, TextField.ANY, 6);
                                    } else {
                                        if (option.equals(StringResources.get(271))) {
                                            Element contacts = new Element(41, StringResources.get(271));
                                            pickerMobiles = null;
                                            pickerMobiles = new Vector();
                                            // In group mode every type 1 contact is listed and
                                            // pickerMobiles stays empty. Otherwise only contacts with
                                            // a mobile number are listed, and each listed row
                                            // appends its number, so row i of the menu matches
                                            // element i of pickerMobiles.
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
                                                        if (pickerMobiles == null) {
                                                            pickerMobiles = new Vector();
                                                        } else {
                                                            pickerMobiles.addElement(contact.mobile);
                                                        }
                                                    }
                                                }
                                            }
                                            contacts.finish();
                                            menuStack.addElement(contacts);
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
                                                recent.finish();
                                                menuStack.addElement(recent);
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
                                    Element previous = (Element) menuStack.elementAt(menuStack.size() - 1);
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
                                    actions.finish();
                                    menuStack.addElement(actions);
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
                                    Element previous = (Element) menuStack.elementAt(menuStack.size() - 2);
                                    String name = previous.getLabel(previous.selected);
                                    if (option.compareTo(StringResources.get(162)) == 0) {
                                        showWaitDialog(StringResources.get(162));
                                        serverConnection.sendRoomCommand((short) 706, name, this.board.getAccount(this.board.current).chatId);
                                    } else if (option.compareTo(StringResources.get(323)) == 0) {
                                        if (name != null) {
                                            if (pageUrlPrefix == null) {
                                                showWaitDialog(StringResources.get(256));
                                                serverConnection.requestPage((byte) 2, name.trim(), false);
                                            } else {
                                                loadPage(new StringBuffer(String.valueOf(pageUrlPrefix)).append(name.trim()).toString(),
                                                        null, true);
                                                this.chatController.addHistory(new StringBuffer(String.valueOf(pageUrlPrefix))
                                                        .append(name.trim()).toString(), null);
                                            }
                                        }
                                    } else if (option.compareTo(StringResources.get(233)) == 0) {
                                        openPrivateChat(name);
                                    } else if (option.compareTo(StringResources.get(200)) == 0) {
                                        showWaitDialog(StringResources.get(200));
                                        serverConnection.sendRoomCommand((short) 709, name, this.board.getAccount(this.board.current).chatId);
                                    } else if (option.compareTo(StringResources.get(313)) == 0) {
                                        showWaitDialog(StringResources.get(313));
                                        serverConnection.sendRoomCommand((short) 710, name, this.board.getAccount(this.board.current).chatId);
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
                            selectedContact = chatPanel.getContact(chatPanel.getSelected());
                            Element targets = buildChatTargetMenu(selectedContact);
                            // With one chat target the chat opens directly with that target's id.
                            // More targets open a menu. targets must hold at least one entry.
                            if (targets.size() > 1) {
                                menuStack.addElement(targets);
                            } else {
                                clearMenus();
                                this.board.openChat(selectedContact, targets.getId(0), 1);
                            }
                            requestRepaint(Integer.MAX_VALUE);
                        } else if (label.compareTo(StringResources.get(274)) == 0) {
                            selectedContact = chatPanel.getContact(chatPanel.getSelected());
                            // Opens the message box for selectedContact under menu 8. Confirming
                            // sends the text to that contact.
                            showTextBox(StringResources.get(332), null, 320, TextField.ANY, 8);
                            clearMenus();
                        } else if (label.compareTo(StringResources.get(104)) == 0) {
                            loadPage(helpUrl, null, true);
                            this.chatController.addHistory(helpUrl, null);
                        } else if (label.compareTo(StringResources.get(316)) == 0) {
                            showStatusUpdate();
                        } else if (label.compareTo(StringResources.get(321)) == 0) {
                            if (pageUrlPrefix == null) {
                                showWaitDialog(StringResources.get(256));
                                serverConnection.requestPage((byte) 2, chatPanel.getContact(chatPanel.getSelected()).userName, false);
                            } else {
                                loadPage(new StringBuffer(String.valueOf(pageUrlPrefix))
                                        .append(chatPanel.getContact(chatPanel.getSelected()).userName).toString(), null, true);
                                this.chatController.addHistory(new StringBuffer(String.valueOf(pageUrlPrefix))
                                        .append(chatPanel.getContact(chatPanel.getSelected()).userName).toString(), null);
                            }
                        } else if (label.compareTo(StringResources.get(129)) == 0) {
                            if (menu.type == 46) {
                                handleUrl(this.gridPanel.getUrl());
                            }
                        } else {
                            if (label.compareTo(StringResources.get(101)) == 0) {
                                selectedContact = chatPanel.getContact(chatPanel.getSelected());
                                dialog = new AlertDialog(StringResources.get(78), 9, null);
                                // Fills only TEXT rows, matching each row's label to the contact
                                // field it shows. The user name row is set only when the contact
                                // has one.
                                for (int i = 0; i < dialog.size(); i++) {
                                    if (dialog.getType(i) == FormItem.TEXT) {
                                        if (dialog.getLabel(i).compareTo(StringResources.get(98)) == 0) {
                                            dialog.setValue(i, selectedContact.displayName);
                                        } else if (dialog.getLabel(i).compareTo(StringResources.get(187)) == 0
                                                && selectedContact.userName != null) {
                                            dialog.setValue(i, selectedContact.userName);
                                        } else if (dialog.getLabel(i).compareTo(StringResources.get(189)) == 0) {
                                            dialog.setValue(i, selectedContact.mobile);
                                        } else if (dialog.getLabel(i).compareTo(StringResources.get(199)) == 0) {
                                            dialog.setValue(i, selectedContact.email);
                                        } else if (dialog.getLabel(i).compareTo(StringResources.get(335)) == 0) {
                                            dialog.setValue(i, selectedContact.address);
                                        } else if (dialog.getLabel(i).compareTo(StringResources.get(19)) == 0) {
                                            dialog.setValue(i, selectedContact.city);
                                        } else if (dialog.getLabel(i).compareTo(StringResources.get(138)) == 0) {
                                            dialog.setValue(i, selectedContact.country);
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
                                showWaitDialog(StringResources.format(StringResources.get(75), getNetworkName()));
                                serverConnection.sendRequest((short) 206, menu.getId(menu.selected), 1, false);
                            } else if (label.compareTo(StringResources.get(287)) == 0) {
                                showWaitDialog(StringResources.format(StringResources.get(96), getNetworkName()));
                                serverConnection.sendRequest((short) 302, menu.getId(menu.selected), -1, false);
                            } else if (label.compareTo(StringResources.get(10)) == 0) {
                                imFlowState = 2;
                                if (profileRecord == null) {
                                    showWaitDialog(StringResources.get(256));
                                    serverConnection.sendRequest((short) 905);
                                } else {
                                    if (imNetwork == 85) {
                                        dialog = new AlertDialog(StringResources.get(198), 22, StringResources.get(197));
                                        // Each level reads a fixed pair of profile keys: 85 uses
                                        // 15/16, 86 uses 18/19, 87 uses 24/25, 88 uses 21/22.
                                        // Missing keys show as "". Saving writes the same pairs
                                        // plus a third key, and clearing writes "" to the same
                                        // pairs, so all three places must agree.
                                        dialog.setValues(profileRecord.getString((short) 15) != null ? profileRecord.getString((short) 15) : "",
                                                profileRecord.getString((short) 16) != null ? profileRecord.getString((short) 16) : "");
                                    } else if (imNetwork == 86) {
                                        dialog = new AlertDialog(StringResources.get(334), 22, StringResources.get(333));
                                        dialog.setValues(profileRecord.getString((short) 18) != null ? profileRecord.getString((short) 18) : "",
                                                profileRecord.getString((short) 19) != null ? profileRecord.getString((short) 19) : "");
                                    } else if (imNetwork == 87) {
                                        dialog = new AlertDialog(StringResources.get(137), 22, StringResources.get(136));
                                        dialog.setValues(profileRecord.getString((short) 24) != null ? profileRecord.getString((short) 24) : "",
                                                profileRecord.getString((short) 25) != null ? profileRecord.getString((short) 25) : "");
                                    } else if (imNetwork == 88) {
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
                                selectedContact = chatPanel.getContact(chatPanel.getSelected());
                                // Suffix 304 is added only when the contact has an email, address,
                                // city or country.
                                addMessage(new StringBuffer(String.valueOf(StringResources.format(StringResources.get(91),
                                        selectedContact.displayName)))
                                        .append(selectedContact.email == null && selectedContact.address == null
                                                && selectedContact.city == null && selectedContact.country == null ? ""
                                                : StringResources.get(304))
                                        .toString(), currentMenu, StringResources.get(90), currentScreen, 3);
                                requestRepaint(Integer.MAX_VALUE);
                            } else if (label.compareTo(StringResources.get(132)) == 0) {
                                selectedGroup = chatPanel.getContact(chatPanel.getSelected());
                                // A group is removed only when it has no members. currentMenu 22
                                // marks the confirmation that sends request 409. Non-empty groups
                                // just get message 133.
                                if (selectedGroup.memberCount == 0) {
                                    currentMenu = 22;
                                    addMessage(StringResources.format(StringResources.get(93), selectedGroup.groupName), currentMenu,
                                            StringResources.get(92), currentScreen, 3);
                                } else {
                                    addMessage(StringResources.get(133), currentMenu, StringResources.get(326), currentScreen, 2);
                                }
                                requestRepaint(Integer.MAX_VALUE);
                            } else if (label.compareTo(StringResources.get(117)) == 0) {
                                currentMenu = 68;
                                showWaitDialog(StringResources.get(174));
                                serverConnection.sendRequest((short) 300);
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
                                        showTextBox(StringResources.get(134), "", 320, TextField.ANY, 0);
                                        clearMenus();
                                    } else if (label.compareTo(StringResources.get(278)) != 0 && label.compareTo(StringResources.get(292)) != 0
                                            && label.compareTo(StringResources.get(291)) != 0) {
                                        if (label.compareTo(StringResources.get(281)) == 0) {
                                            menuStack.addElement(buildSettingsMenu());
                                            requestRepaint(Integer.MAX_VALUE);
                                        } else if (label.compareTo(StringResources.get(196)) == 0) {
                                            currentMenu = 33;
                                            menuStack.addElement(buildGroupPicker(StringResources.get(196), false, false));
                                            selectedContact = chatPanel.getContact(chatPanel.getSelected());
                                            requestRepaint(Integer.MAX_VALUE);
                                        } else if (label.compareTo(StringResources.get(280)) == 0) {
                                            menuStack.addElement(buildPresenceMenu());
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
                                                    serverConnection.requestPage((byte) 16, null);
                                                }
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(53)) == 0) {
                                                menuStack.addElement(buildPhotoSourceMenu(55));
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(294)) == 0) {
                                                setSetting(2, getSetting(2) == 1 ? 0 : 1);
                                                updateOptionLabel(StringResources.get(294), getSetting(2) == 1 ? StringResources.get(217)
                                                        : StringResources.get(215));
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(285)) == 0) {
                                                // setting11 flips between 0 and 1 and is stored
                                                // as setting 11.
                                                setting11 = setting11 == 1 ? 0 : 1;
                                                setSetting(11, setting11);
                                                updateOptionLabel(StringResources.get(285), setting11 == 1 ? StringResources.get(217)
                                                        : StringResources.get(215));
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(63)) == 0) {
                                                showWaitDialog(StringResources.get(234));
                                                // Only shows the wait dialog and raises the flag; no
                                                // request is sent here, so the idle worker thread is
                                                // woken to clear the cache.
                                                clearCacheRequested = true;
                                                synchronized (this) {
                                                    notify();
                                                }
                                            } else if (label.compareTo(StringResources.get(249)) == 0) {
                                                addMessage(StringResources.format(StringResources.get(94), getNetworkName()), 30,
                                                        StringResources.get(249), currentScreen, 3);
                                                requestRepaint(Integer.MAX_VALUE);
                                            } else if (label.compareTo(StringResources.get(48)) != 0 && label.compareTo(StringResources.get(49)) != 0) {
                                                if (label.compareTo(StringResources.get(242)) == 0) {
                                                    addMessage(StringResources.get(241), 61, StringResources.get(242), currentScreen, 6);
                                                    requestRepaint(Integer.MAX_VALUE);
                                                } else if (label.compareTo(StringResources.get(180)) == 0) {
                                                    menuStack.addElement(buildAddMenu());
                                                    requestRepaint(Integer.MAX_VALUE);
                                                } else if (label.compareTo(StringResources.get(194)) == 0) {
                                                    menuStack.addElement(buildContactMenu(chatPanel.getContact(chatPanel.getSelected()),
                                                            false, true));
                                                    requestRepaint(Integer.MAX_VALUE);
                                                } else if (label.compareTo(StringResources.get(2)) == 0) {
                                                    menuStack.addElement(buildAccountMenu());
                                                    requestRepaint(Integer.MAX_VALUE);
                                                } else if (label.compareTo(StringResources.get(186)) == 0) {
                                                    menuStack.addElement(buildSettingsMenu());
                                                    requestRepaint(Integer.MAX_VALUE);
                                                } else if (label.compareTo(StringResources.get(163)) == 0) {
                                                    Element languages = new Element(57, StringResources.get(163));
                                                    ProfileRecord profile = loadResource("l");
                                                    if (profile != null) {
                                                        int count = profile.size();
                                                        for (int i = 0; i < count; i++) {
                                                            // Only odd i are used, and each reads key i+1. So a
                                                            // record of size 6 gives three rows from keys 2, 4
                                                            // and 6. Keys are assumed to start at 1 and to be
                                                            // counted by size().
                                                            if (i % 2 == 1) {
                                                                languages.addItem(-1, profile.getString((short) (i + 1)), (byte) 1,
                                                                        null, -1, false, null);
                                                            }
                                                        }
                                                        profile = null;
                                                    }
                                                    languages.finish();
                                                    menuStack.addElement(languages);
                                                    requestRepaint(Integer.MAX_VALUE);
                                                } else if (label.compareTo(StringResources.get(34)) == 0) {
                                                    if (shopUrl != null) {
                                                        loadPage(shopUrl, null, true);
                                                        this.chatController.addHistory(shopUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        serverConnection.requestPage((byte) 7, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(184)) == 0) {
                                                    if (mailUrl != null) {
                                                        loadPage(mailUrl, null, true);
                                                        this.chatController.addHistory(mailUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        serverConnection.requestPage((byte) 5, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(179)) == 0) {
                                                    if (groupUrl != null) {
                                                        loadPage(groupUrl, null, true);
                                                        this.chatController.addHistory(groupUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        serverConnection.requestPage((byte) 4, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(203)) == 0) {
                                                    if (galleryUrl != null) {
                                                        loadPage(galleryUrl, null, true);
                                                        this.chatController.addHistory(galleryUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        serverConnection.requestPage((byte) 3, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(232)) == 0) {
                                                    if (chatUrl != null) {
                                                        loadPage(chatUrl, null, true);
                                                        this.chatController.addHistory(chatUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        serverConnection.requestPage((byte) 14, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(102)) == 0) {
                                                    if (friendsUrl != null) {
                                                        loadPage(friendsUrl, null, true);
                                                        this.chatController.addHistory(friendsUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        serverConnection.requestPage((byte) 12, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(320)) == 0) {
                                                    selectedContact = chatPanel.getContact(chatPanel.getSelected());
                                                    if (homeUrl != null) {
                                                        if (selectedContact.userName != null) {
                                                            loadPage(new StringBuffer(String.valueOf(homeUrl)).append("username=")
                                                                    .append(selectedContact.userName).toString(), null, true);
                                                            this.chatController.addHistory(new StringBuffer(String.valueOf(homeUrl))
                                                                    .append("username=").append(selectedContact.userName).toString(), null);
                                                        } else {
                                                            loadPage(homeUrl, null, true);
                                                            this.chatController.addHistory(homeUrl, null);
                                                        }
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        if (selectedContact.userName != null) {
                                                            serverConnection.requestPage((byte) 1,
                                                                    new StringBuffer("username=").append(selectedContact.userName).toString(),
                                                                    false);
                                                        } else {
                                                            serverConnection.requestPage((byte) 1, null);
                                                        }
                                                    }
                                                } else if (label.compareTo(StringResources.get(202)) == 0) {
                                                    if (homeUrl != null) {
                                                        loadPage(homeUrl, null, true);
                                                        this.chatController.addHistory(homeUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        serverConnection.requestPage((byte) 1, null, false);
                                                    }
                                                } else if (label.compareTo(StringResources.get(25)) == 0) {
                                                    if (profileUrl != null) {
                                                        loadPage(profileUrl, null, true);
                                                        this.chatController.addHistory(profileUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        serverConnection.requestPage((byte) 13, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(41)) == 0) {
                                                    selectedContact = chatPanel.getContact(chatPanel.getSelected());
                                                    if (presenceUrl != null) {
                                                        loadPage(new StringBuffer(String.valueOf(presenceUrl)).append("cid=")
                                                                .append(selectedContact.id).append("&pres=").append(selectedContact.presence)
                                                                .toString(), null, true);
                                                        this.chatController.addHistory(new StringBuffer(String.valueOf(presenceUrl))
                                                                .append("cid=").append(selectedContact.id).append("&pres=")
                                                                .append(selectedContact.presence).toString(), null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        serverConnection.requestPage((byte) 10, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(177)) == 0) {
                                                    selectedContact = chatPanel.getContact(chatPanel.getSelected());
                                                    if (cidUrl != null) {
                                                        loadPage(new StringBuffer(String.valueOf(cidUrl)).append("cid=")
                                                                .append(selectedContact.id).append("&pres=").append(selectedContact.presence)
                                                                .toString(), null, true);
                                                        this.chatController.addHistory(new StringBuffer(String.valueOf(cidUrl))
                                                                .append("cid=").append(selectedContact.id).append("&pres=")
                                                                .append(selectedContact.presence).toString(), null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        serverConnection.requestPage((byte) 11, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(324)) == 0) {
                                                    if (gamesUrl != null) {
                                                        loadPage(gamesUrl, null, true);
                                                        this.chatController.addHistory(gamesUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        serverConnection.requestPage((byte) 8, null);
                                                    }
                                                } else if (label.compareTo(StringResources.get(39)) == 0) {
                                                    if (newsUrl != null) {
                                                        loadPage(newsUrl, null, true);
                                                        this.chatController.addHistory(newsUrl, null);
                                                    } else {
                                                        showWaitDialog(StringResources.get(256));
                                                        serverConnection.requestPage((byte) 9, null);
                                                    }
                                                }
                                            } else {
                                                // Label 49 forces setting 9 to 0 first. With setting
                                                // 9 at 0 the progress text shows resolutionTestStep*10
                                                // plus "%", i.e. "10%". A thread waiting on this
                                                // canvas is then woken; notify must run inside
                                                // synchronized(this).
                                                if (label.compareTo(StringResources.get(49)) == 0) {
                                                    setSetting(9, 0);
                                                }
                                                resolutionTestStep = 1;
                                                if (getSetting(9) == 0) {
                                                    resolutionTestRunning = true;
                                                    showWaitDialog(StringResources.format(StringResources.get(70),
                                                            new StringBuffer(String.valueOf(resolutionTestStep * 10)).append("%")
                                                            .toString()));
                                                    synchronized (this) {
                                                        try {
                                                            notify();
                                                        } catch (Exception ex) {}
                                                    }
                                                } else {
                                                    // With setting 9 not 0, a menu is shown instead of
                                                    // starting right away.
                                                    menuStack.addElement(buildResolutionMenu());
                                                    requestRepaint(Integer.MAX_VALUE);
                                                }
                                            }
                                        } else {
                                            menuStack.addElement(buildNetworkMenu());
                                            requestRepaint(Integer.MAX_VALUE);
                                        }
                                    } else {
                                        sendSms("");
                                    }
                                } else {
                                    // Label 12 maps to menu 0 (add contact) and 135 to menu 10
                                    // (add to group). For 135, the selected group is kept in
                                    // selectedGroup.
                                    if (label.compareTo(StringResources.get(12)) == 0) {
                                        currentMenu = 0;
                                    } else if (label.compareTo(StringResources.get(135)) == 0) {
                                        currentMenu = 10;
                                        selectedGroup = chatPanel.getContact(chatPanel.getSelected());
                                    }
                                    showTextBox(label.equals(StringResources.get(12)) ? StringResources.get(134)
                                            : StringResources.get(205), "", 320, TextField.ANY, currentMenu);
                                    clearMenus();
                                }
                            } else {
                                showCallForm(false, chatPanel.getContact(chatPanel.getSelected()));
                            }
                        }
                    }
                } else {
                    this.chatController.cancel();
                    pageLoading = false;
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
                            showTextBox(StringResources.get(134), "", 320, TextField.ANY, currentMenu);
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
                            showTextBox(StringResources.get(134), "", 320, TextField.ANY, currentMenu);
                        }
                    }
                    dialog.setChecked(dialog.getSelected(), !dialog.isChecked(dialog.getSelected()));
                }
                requestRepaint(Integer.MAX_VALUE);
            }
        } else if (command == pageBackCommand) {
            // While a page is loading, cancel only clears pageLoading. Otherwise it goes back one page in
            // history.
            if (pageLoading) {
                pageLoading = false;
                requestRepaint(Integer.MAX_VALUE);
            } else {
                String[] history = this.chatController.back(1);
                if (history != null) {
                    loadPage(history[0], history[1], true);
                }
                history = null;
            }
        } else if (command != submitCommand && command != sendCommand) {
            if (command == editCommand) {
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
                        // TEXT, PASSWORD, ID and PHONE rows open a text box. CHECK toggles a checkbox.
                        // Other types do nothing on this key.
                        if (dialog.getType(dialog.getSelected()) != FormItem.TEXT && dialog.getType(dialog.getSelected()) != FormItem.PASSWORD
                                && dialog.getType(dialog.getSelected()) != FormItem.ID && dialog.getType(dialog.getSelected()) != FormItem.PHONE) {
                            if (dialog.getType(dialog.getSelected()) == FormItem.CHECK) {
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
                        if (currentScreen == 9 && dialog.getType(dialog.getSelected()) == FormItem.TEXT
                                && dialog.getLabel(dialog.getSelected()).equals(StringResources.get(187))) {
                            break;
                        }
                        if (currentScreen == 13 && dialog.getType(dialog.getSelected()) == FormItem.TEXT
                                && dialog.getLabel(dialog.getSelected()).equals(StringResources.get(229))) {
                            showTextBox(dialog.getLabel(dialog.getSelected()), dialog.getValue(dialog.getSelected()) != null
                                    ? dialog.getValue(dialog.getSelected()) : "", 320, TextField.NUMERIC, currentMenu);
                            break;
                        }
                        if (currentScreen == 9) {
                            currentMenu = 11;
                        } else if (currentScreen == 15) {
                            currentMenu = 9;
                        } else if (currentScreen == 22) {
                            currentMenu = 25;
                        }
                        // The constraint is PHONENUMBER for label 189 and PASSWORD for label 225,
                        // except on screen 30.
                        showTextBox(dialog.getLabel(dialog.getSelected()), dialog.getValue(dialog.getSelected()) != null
                                ? dialog.getValue(dialog.getSelected()) : "", 320,
                                dialog.getLabel(dialog.getSelected()).equals(StringResources.get(189)) ? TextField.PHONENUMBER
                                : dialog.getLabel(dialog.getSelected()).equals(StringResources.get(225)) && currentScreen != 30
                                ? TextField.PASSWORD : TextField.ANY,
                                currentMenu);
                        break;
                    case 17:
                        if (dialog.getType(dialog.getSelected()) == FormItem.PICKER) {
                            menuStack.addElement(buildListPicker());
                        } else if (dialog.getType(dialog.getSelected()) == FormItem.CHECK) {
                            FormItem item = (FormItem) dialog.items.elementAt(dialog.getSelected());
                            dialog.setChecked(dialog.getSelected(), !item.checked);
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    default:
                        {
                            currentMenu = 27;
                            int constraints = TextField.ANY;
                            // Phone rows on screens 23 and 52 get PHONENUMBER. Screens 40 and 14
                            // always use it. Screen 17 toggles CHECK rows and otherwise opens a
                            // box under menu 6.
                            if (currentScreen == 23) {
                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(189))) {
                                    constraints = TextField.PHONENUMBER;
                                }
                            } else if (currentScreen == 52) {
                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(189))) {
                                    constraints = TextField.PHONENUMBER;
                                }
                            } else if (currentScreen == 17) {
                                if (dialog.getType(dialog.getSelected()) == FormItem.CHECK) {
                                    dialog.setChecked(dialog.getSelected(), !dialog.isChecked(dialog.getSelected()));
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                currentMenu = 6;
                                constraints = TextField.ANY;
                            } else if (currentScreen == 40) {
                                currentMenu = 15;
                                constraints = TextField.PHONENUMBER;
                            } else if (currentScreen == 14) {
                                currentMenu = 24;
                                constraints = TextField.PHONENUMBER;
                            }
                            showTextBox(dialog.getLabel(dialog.getSelected()), dialog.getValue(dialog.getSelected()) != null
                                    ? dialog.getValue(dialog.getSelected()) : "", 320, constraints, currentMenu);
                            break;
                        }
                }
            } else if (command == exitCommand) {
                // Screens 15 and 49 exit the MIDlet. Any other screen sends request 300 under menu
                // 68.
                if (currentScreen != 15 && currentScreen != 49) {
                    currentMenu = 68;
                    showWaitDialog(StringResources.get(174));
                    serverConnection.sendRequest((short) 300);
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
                                serverConnection.createGroup(inputBox.getString());
                            } else if (currentMenu == 10) {
                                showWaitDialog(StringResources.get(234));
                                serverConnection.addContactToGroup(inputBox.getString(), selectedGroup.groupId);
                            } else if (currentMenu == 8) {
                                showWaitDialog(StringResources.get(234));
                                serverConnection.sendMessage((short) 9, selectedContact.userName, selectedContact.id, inputBox.getString(),
                                        null, (short) 1);
                            }
                        }
                        return;
                    case 1:
                        // First step of a two-step send. The text is kept in lastInput, and the
                        // number prompt opens prefilled with smsNumber, or else the contact's
                        // mobile.
                        lastInput = inputBox.getString();
                        showTextBox(StringResources.get(189), !StringResources.isEmpty(smsNumber) ? smsNumber
                                : selectedContact != null && selectedContact.mobile != null ? selectedContact.mobile : "", 320, TextField.PHONENUMBER, 2);
                        return;
                    case 2:
                        if (hasInputText()) {
                            stripTrailingNull();
                            showWaitDialog(StringResources.get(276));
                            // The number is taken from the box and the message from lastInput.
                            serverConnection.sendMessage((short) 2, inputBox.getString(), -1, lastInput, null, (short) 1);
                        }
                        return;
                    case 4:
                        if (hasInputText()) {
                            stripTrailingNull();
                            lastInput = inputBox.getString();
                            showTextBox(StringResources.get(98), "", 320, TextField.ANY, 5);
                        }
                        return;
                    case 5:
                        if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
                            Element groups = buildGroupPicker(StringResources.get(16), false, false);
                            // A group menu is shown only when there is more than one group.
                            // Otherwise this returns with the box still shown.
                            if (groups.size() > 1) {
                                menuStack.addElement(groups);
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
                            stripTrailingNull();
                            dialog.setValue(dialog.getSelected(), text);
                            // Under menu 6 the display value is set too. Titles 95 and 295 also
                            // fill callFromValue and callToValue, which the call placement reads.
                            if (currentMenu == 6) {
                                dialog.setDisplayValue(dialog.getSelected(), text);
                                if (inputBox.getTitle().equals(StringResources.get(95))) {
                                    callFromValue = text;
                                    break;
                                }
                                if (inputBox.getTitle().equals(StringResources.get(295))) {
                                    callToValue = text;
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
                                        serverConnection.sendMessage((short) activeItem.getImType(), activeItem.chatId, message,
                                                activeItem.getType(), null, (short) 1);
                                    } else if (activeItem.getContactId() != -1) {
                                        serverConnection.sendMessage((short) activeItem.getImType(), activeItem.getDestination(),
                                                activeItem.getContactId(), message, null, (short) 1);
                                    } else if (activeItem.getUserName() != null) {
                                        serverConnection.sendMessage((short) activeItem.getImType(), activeItem.getUserName(), -1,
                                                message, null, (short) 1);
                                    } else if (activeItem.getEmail() != null) {
                                        serverConnection.sendMessage((short) activeItem.getImType(), activeItem.getEmail(), -1,
                                                message, null, (short) 1);
                                    } else if (activeItem.getMobile() != null) {
                                        serverConnection.sendMessage((short) activeItem.getImType(), activeItem.getMobile(), -1,
                                                message, null, (short) 1);
                                    } else if (activeItem.getAlias() != null) {
                                        serverConnection.sendMessage((short) activeItem.getImType(), activeItem.getAlias(), -1,
                                                message, null, (short) 1);
                                    } else if (activeItem.getNickname() != null) {
                                        serverConnection.sendMessage((short) activeItem.getImType(), activeItem.getNickname(), -1,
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
                            serverConnection.sendRequest((short) 204, inputBox.getString());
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
                        serverConnection.setStatusMessage(inputBox.getString());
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
                        loginNotice = null;
                        fetchBusy = false;
                        popPage();
                        currentMenu = 0;
                        advanceFlow(3);
                        refreshState();
                        ((ListEntry) this.board.entries.elementAt(1)).setMarked(false);
                        break;
                    case 15:
                        if (hasInputText()) {
                            stripTrailingNull();
                            showWaitDialog(StringResources.get(252));
                            serverConnection.sendRequest((short) 205, inputBox.getString());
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
                        serverConnection.sendRequest((short) 406, selectedContact.id);
                        return;
                    case 22:
                        showWaitDialog(StringResources.get(234));
                        serverConnection.sendRequest((short) 409, selectedGroup.groupId);
                        return;
                    case 23:
                        popPage();
                        currentScreen = 41;
                        break;
                    case 28:
                        popPage();
                        dialConfirmedNumber(lastInput);
                        break;
                    case 29:
                        showWaitDialog(StringResources.get(253));
                        serverConnection.placeCall(lastInput, smsNumber, 0, 1);
                        break;
                    case 30:
                        imFlowState = 3;
                        // A missing profile record is created under id 906 before the cleared
                        // values are added.
                        if (profileRecord == null) {
                            profileRecord = new ProfileRecord((short) 906);
                        }
                        // Clearing writes empty strings to the same key pairs the edit dialog
                        // reads for that level.
                        if (imNetwork == 85) {
                            showWaitDialog(StringResources.get(250));
                            profileRecord.add(new Alert((short) 15, ""));
                            profileRecord.add(new Alert((short) 16, ""));
                        } else if (imNetwork == 86) {
                            showWaitDialog(StringResources.get(251));
                            profileRecord.add(new Alert((short) 18, ""));
                            profileRecord.add(new Alert((short) 19, ""));
                        } else if (imNetwork == 88) {
                            showWaitDialog(StringResources.get(247));
                            profileRecord.add(new Alert((short) 21, ""));
                            profileRecord.add(new Alert((short) 22, ""));
                        } else if (imNetwork == 87) {
                            showWaitDialog(StringResources.get(248));
                            profileRecord.add(new Alert((short) 24, ""));
                            profileRecord.add(new Alert((short) 25, ""));
                        }
                        serverConnection.saveImSettings();
                        break;
                    case 35:
                        showWaitDialog(StringResources.get(234));
                        serverConnection.addChatPartner(this.board.getAccount(this.board.current).getUserName(), true);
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
                        signOut();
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
                        // and value 282 sets inviteShare. Both start true and are cleared when
                        // their box is unticked.
                        if (altForm.getLabel(altForm.getSelected()).equals(StringResources.get(21))) {
                            alertShown = true;
                            inviteShare = true;
                            for (int i = 0; i < altForm.size(); i++) {
                                if (altForm.getType(i) == FormItem.CHECK) {
                                    if (altForm.getValue(i).equals(StringResources.get(15))) {
                                        if (!altForm.isChecked(i)) {
                                            alertShown = false;
                                        }
                                    } else if (altForm.getValue(i).equals(StringResources.get(282)) && !altForm.isChecked(i)) {
                                        inviteShare = false;
                                    }
                                }
                            }
                            Element groups = buildGroupPicker(StringResources.get(16), true, true);
                            // With more than one group and alertShown set, the user picks a group
                            // first under menu 34. Otherwise the first group's id is sent at once.
                            if (groups.size() > 1 && alertShown) {
                                currentMenu = 34;
                                menuStack.addElement(groups);
                                display.setCurrent(this);
                                requestRepaint(Integer.MAX_VALUE);
                                break;
                            }
                            showWaitDialog(StringResources.get(234));
                            synchronized (pendingInvitations) {
                                // pendingInvitations must hold at least one invitation here; firstElement on an
                                // empty vector throws NoSuchElementException.
                                responseParts = (String[]) pendingInvitations.firstElement();
                                serverConnection.acceptInvitation(responseParts[0], alertShown, inviteShare, groups.getId(0));
                                break;
                            }
                        }
                        if (altForm.getLabel(altForm.getSelected()).equals(StringResources.get(245))) {
                            showWaitDialog(StringResources.get(234));
                            synchronized (pendingInvitations) {
                                String[] invitation = (String[]) pendingInvitations.firstElement();
                                serverConnection.sendRequest((short) 414, invitation[0]);
                                break;
                            }
                        }
                        if (altForm.getLabel(altForm.getSelected()).equals(StringResources.get(322))) {
                            // Not under the pendingInvitations lock: loadPage repaints, and paint holds
                            // paintLock while it reads pendingInvitations. firstElement locks pendingInvitations itself.
                            loadPage(((String[]) pendingInvitations.firstElement())[1], null, true);
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        }
                        if (altForm.getLabel(altForm.getSelected()).equals(StringResources.get(288))) {
                            synchronized (pendingInvitations) {
                                // Label 288 drops only the first invitation and 289 drops all of
                                // them. Reselecting the current tab redraws it.
                                pendingInvitations.removeElementAt(0);
                            }
                            // outside the pendingInvitations lock, as the tab switch repaints
                            this.board.select(this.board.current);
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        }
                        if (altForm.getLabel(altForm.getSelected()).equals(StringResources.get(289))) {
                            synchronized (pendingInvitations) {
                                pendingInvitations.removeAllElements();
                            }
                            this.board.select(this.board.current);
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
                    case 53:
                    case 54:
                    case 56:
                    case 57:
                        {
                            // Collects validation messages while the form fields are checked. It
                            // is only shown, through pageStack, when some field fails.
                            Action errors = new Action(2, StringResources.get(113));
                            // Label 140 requests a form chosen by screen: 17 asks for 4, 30 for 5,
                            // 11 for 2, 56 for 1.
                            if (dialog.getLabel(dialog.getSelected()).compareTo(StringResources.get(140)) == 0) {
                                if (currentScreen == 17) {
                                    showWaitDialog(StringResources.get(256));
                                    serverConnection.requestForm(4);
                                } else if (currentScreen == 30) {
                                    showWaitDialog(StringResources.get(256));
                                    serverConnection.requestForm(5);
                                } else if (currentScreen == 11) {
                                    showWaitDialog(StringResources.get(256));
                                    serverConnection.requestForm(2);
                                } else if (currentScreen == 56) {
                                    showWaitDialog(StringResources.get(256));
                                    serverConnection.requestForm(1);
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
                                    serverConnection.sessionId = null;
                                    resetConnection();
                                    showDialog(1, StringResources.get(300));
                                    serverConnection.sendRequest((short) 2);
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(110))) {
                                    showTextBox(StringResources.get(110), "", 320, TextField.NUMERIC, 13);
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
                                    formValid = true;
                                    hasSharedFlag = false;
                                    userNameValue = null;
                                    passwordValue = null;
                                    mobileValue = null;
                                    callFromValue = null;
                                    callToValue = null;
                                    textValue = null;
                                    idValue = null;
                                    displayNameValue = null;
                                    emailValue = null;
                                    cityValue = null;
                                    addressValue = null;
                                    countryValue = null;
                                    urlValue = null;
                                    portValue = null;
                                    useSocket = false;
                                    useHttp = false;
                                    fieldLabel = null;
                                    fieldValue = null;
                                    fieldFilled = false;
                                    groupIdValue = null;
                                    String password = null;
                                    for (int i = 0; i < dialog.size(); i++) {
                                        fieldLabel = dialog.getLabel(i);
                                        fieldValue = dialog.getValue(i);
                                        // A field counts as filled only when its value is
                                        // non-null, non-empty and not exactly "+". A phone box
                                        // opened from the picker is prefilled with "+", so a field
                                        // left at that prefill is treated as empty. A value like
                                        // "+60" passes.
                                        fieldFilled = fieldValue != null && fieldValue.length() > 0
                                                && fieldValue.compareTo("+") != 0;
                                        // TEXT, ID and PICKER rows are matched by their label further
                                        // down. PHONE, DROPDOWN, CHECK and PASSWORD are matched here by type
                                        // first. A field whose label appears in both groups is
                                        // handled by whichever group its type selects.
                                        if (dialog.getType(i) != FormItem.TEXT && dialog.getType(i) != FormItem.ID && dialog.getType(i) != FormItem.PICKER) {
                                            if (dialog.getType(i) == FormItem.PHONE) {
                                                if (fieldLabel.equals(StringResources.get(189))) {
                                                    if (fieldFilled) {
                                                        mobileValue = fieldValue;
                                                    } else if (currentScreen != 9) {
                                                        formValid = false;
                                                        errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                        // The first failing field breaks out of the loop, so
                                                        // the user sees one error line at a time. The
                                                        // dropdown rule is the exception: it adds its line
                                                        // without breaking, and checking continues.
                                                        break;
                                                    }
                                                }
                                            } else if (dialog.getType(i) == FormItem.PASSWORD) {
                                                if (fieldLabel.equals(StringResources.get(225))) {
                                                    if (!fieldFilled) {
                                                        formValid = false;
                                                        errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                        break;
                                                    }
                                                    passwordValue = fieldValue;
                                                    if (currentScreen == 15) {
                                                        passwordValue = fieldValue.toString();
                                                    }
                                                }
                                            } else if (dialog.getType(i) == FormItem.DROPDOWN) {
                                                if (currentScreen == 57) {
                                                    FormItem item = (FormItem) dialog.items.elementAt(i);
                                                    // On screens 57 and 52, a dropdown left at option
                                                    // index 1 is rejected. Any other selected index
                                                    // copies that option's value into groupIdValue. An
                                                    // index of -1 leaves groupIdValue null.
                                                    if (item.selected == 1) {
                                                        formValid = false;
                                                        errors.addLine(StringResources.format(StringResources.get(160),
                                                                StringResources.get(134)));
                                                    }
                                                    if (item.selected != -1) {
                                                        groupIdValue = item.options[item.selected].value;
                                                    }
                                                } else if (currentScreen == 52) {
                                                    FormItem item = (FormItem) dialog.items.elementAt(i);
                                                    if (item.selected == 1) {
                                                        formValid = false;
                                                        errors.addLine(StringResources.format(StringResources.get(160),
                                                                StringResources.get(134)));
                                                    }
                                                    if (item.selected != -1) {
                                                        groupIdValue = item.options[item.selected].value;
                                                    }
                                                }
                                            } else if (dialog.getType(i) == FormItem.CHECK) {
                                                // A checkbox whose value is the literal "TC" must be
                                                // ticked before the form can be sent.
                                                if (dialog.getValue(i).equals("TC")) {
                                                    if (!dialog.isChecked(i)) {
                                                        formValid = false;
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
                                                        // Ticking this option raises presenceStatus to 99.
                                                        // Unticking it changes only setting 13 and leaves
                                                        // presenceStatus as it was.
                                                        presenceStatus = 99;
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
                                        } else if (fieldLabel.equals(StringResources.get(318))) {
                                            if (!fieldFilled) {
                                                formValid = false;
                                                errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                break;
                                            }
                                            userNameValue = dialog.getValue(i);
                                            if (currentScreen == 15) {
                                                idValue = fieldValue;
                                            }
                                        } else if (!fieldLabel.equals(StringResources.get(98)) && !fieldLabel.equals(StringResources.get(344))
                                                && !fieldLabel.equals(StringResources.get(204))) {
                                            if (fieldLabel.equals(StringResources.get(187))) {
                                                if (fieldFilled) {
                                                    idValue = fieldValue;
                                                } else if (currentScreen != 9) {
                                                    formValid = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                    break;
                                                }
                                            } else if (fieldLabel.equals(StringResources.get(199))) {
                                                if (fieldFilled) {
                                                    emailValue = fieldValue;
                                                }
                                            } else if (fieldLabel.equals(StringResources.get(19))) {
                                                if (fieldFilled) {
                                                    cityValue = fieldValue;
                                                }
                                            } else if (fieldLabel.equals(StringResources.get(138))) {
                                                if (fieldFilled) {
                                                    countryValue = fieldValue;
                                                }
                                            } else if (fieldLabel.equals(StringResources.get(335))) {
                                                if (fieldFilled) {
                                                    addressValue = fieldValue;
                                                }
                                            } else if (fieldLabel.equals(StringResources.get(225))) {
                                                if (!fieldFilled) {
                                                    formValid = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                    break;
                                                }
                                                passwordValue = fieldValue;
                                            } else if (fieldLabel.equals(StringResources.get(259))) {
                                                if (!fieldFilled) {
                                                    formValid = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                    break;
                                                }
                                                password = fieldValue;
                                            } else if (fieldLabel.equals(StringResources.get(189))) {
                                                if (fieldFilled) {
                                                    mobileValue = fieldValue;
                                                } else if (currentScreen != 9) {
                                                    formValid = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                    break;
                                                }
                                            } else if (fieldLabel.equals(StringResources.get(191))) {
                                                if (!fieldFilled) {
                                                    formValid = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                    break;
                                                }
                                                callFromValue = fieldValue;
                                            } else if (fieldLabel.equals(StringResources.get(192))) {
                                                if (!fieldFilled) {
                                                    formValid = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                    break;
                                                }
                                                callToValue = fieldValue;
                                            } else if (!fieldLabel.equals(StringResources.get(260)) && !fieldLabel.equals(StringResources.get(206))) {
                                                if (fieldLabel.equals(StringResources.get(279))) {
                                                    if (!fieldFilled) {
                                                        formValid = false;
                                                        errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                        break;
                                                    }
                                                    urlValue = fieldValue;
                                                } else if (fieldLabel.equals(StringResources.get(229))) {
                                                    if (!fieldFilled) {
                                                        formValid = false;
                                                        errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                        break;
                                                    }
                                                    portValue = fieldValue;
                                                }
                                            } else {
                                                if (!fieldFilled) {
                                                    formValid = false;
                                                    errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                    break;
                                                }
                                                textValue = fieldValue;
                                            }
                                        } else {
                                            if (!fieldFilled || fieldValue.trim().equals("")) {
                                                formValid = false;
                                                errors.addLine(StringResources.format(StringResources.get(160), fieldLabel));
                                                break;
                                            }
                                            displayNameValue = fieldValue;
                                        }
                                    }
                                    // The request is sent only when every checked field passed.
                                    // Otherwise the collected error lines are queued in
                                    // pageStack for display, and nothing goes to the server.
                                    if (formValid) {
                                        switch (currentScreen) {
                                            case 9:
                                                showWaitDialog(StringResources.get(234));
                                                // selectedContact is the contact whose details filled
                                                // this form when it opened.
                                                serverConnection.updateContactDetails(displayNameValue, mobileValue, idValue, emailValue, addressValue,
                                                        cityValue, countryValue, selectedContact.id, selectedContact.groupId);
                                                break;
                                            case 11:
                                                showWaitDialog(StringResources.get(234));
                                                serverConnection.sendRequest((short) 705, textValue);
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
                                                serverConnection.sendRequest((short) 2);
                                                break;
                                            case 14:
                                                showWaitDialog(StringResources.get(255));
                                                serverConnection.sendMobileNumber(mobileValue);
                                                break;
                                            case 15:
                                                showDialog(1, StringResources.get(73));
                                                serverConnection.login(idValue, passwordValue);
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
                                                    serverConnection.placeCall(callToValue, callFromValue, 1, hasAltFlag ? getSetting(15) : 1);
                                                    break;
                                                }
                                                if (dialog.getLabel(dialog.getSelected()).equals(StringResources.get(69))) {
                                                    serverConnection.placeCall(callToValue, callFromValue, 1, 0);
                                                }
                                                break;
                                            case 22:
                                                if (profileRecord == null) {
                                                    profileRecord = new ProfileRecord((short) 906);
                                                }
                                                // Writes the two values for the chosen level plus a
                                                // zero byte on the level's third key: 17, 20, 26 or
                                                // 23.
                                                if (imNetwork == 85) {
                                                    showWaitDialog(StringResources.get(234));
                                                    profileRecord.add(new Alert((short) 15, userNameValue));
                                                    profileRecord.add(new Alert((short) 16, passwordValue));
                                                    profileRecord.add(new Alert((short) 17, (byte) 0));
                                                } else if (imNetwork == 86) {
                                                    showWaitDialog(StringResources.get(234));
                                                    profileRecord.add(new Alert((short) 18, userNameValue));
                                                    profileRecord.add(new Alert((short) 19, passwordValue));
                                                    profileRecord.add(new Alert((short) 20, (byte) 0));
                                                } else if (imNetwork == 87) {
                                                    showWaitDialog(StringResources.get(234));
                                                    profileRecord.add(new Alert((short) 24, userNameValue));
                                                    profileRecord.add(new Alert((short) 25, passwordValue));
                                                    profileRecord.add(new Alert((short) 26, (byte) 0));
                                                } else if (imNetwork == 88) {
                                                    showWaitDialog(StringResources.get(234));
                                                    profileRecord.add(new Alert((short) 21, userNameValue));
                                                    profileRecord.add(new Alert((short) 22, passwordValue));
                                                    profileRecord.add(new Alert((short) 23, (byte) 0));
                                                }
                                                serverConnection.saveImSettings();
                                                break;
                                            case 23:
                                                showWaitDialog(StringResources.get(234));
                                                serverConnection.registerMobile(mobileValue, displayNameValue);
                                                break;
                                            case 30:
                                                showWaitDialog(StringResources.get(234));
                                                // The fourth argument is read from key 2 of
                                                // AlertDialog.record.
                                                serverConnection.registerAccount(userNameValue, passwordValue, mobileValue,
                                                        AlertDialog.record.getString((short) 2), password);
                                                break;
                                            case 40:
                                                showWaitDialog(StringResources.get(234));
                                                serverConnection.sendRequest((short) 205, mobileValue);
                                                break;
                                            case 52:
                                                showWaitDialog(StringResources.get(234));
                                                // groupIdValue becomes -1 when unset or equal to label
                                                // 213. Any other option value must be an integer
                                                // string, or Integer.parseInt throws
                                                // NumberFormatException.
                                                serverConnection.addContact(displayNameValue, mobileValue, null, null, null, null, null,
                                                        groupIdValue != null && !groupIdValue.equals(StringResources.get(213))
                                                        ? Integer.parseInt(groupIdValue) : -1,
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
                                                    serverConnection.updateAlertSettings(sessionKey, (byte) labelFlag, (byte) thirdChecked,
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
                                                roomSearchText = textValue;
                                                roomListReady = false;
                                                roomListPage = 1;
                                                clock.addItem(2, StringResources.get(262), null);
                                                showDialog(2, StringResources.get(256));
                                                serverConnection.requestRoomList(textValue, -1, null);
                                                break;
                                            case 57:
                                                showWaitDialog(StringResources.get(234));
                                                serverConnection.addContact(null, null, userNameValue, null, null, null, null,
                                                        groupIdValue != null && !groupIdValue.equals(StringResources.get(213))
                                                        ? Integer.parseInt(groupIdValue) : -1,
                                                        hasSharedFlag, null);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        pageStack.addElement(errors);
                                    }
                                } else {
                                    showDialog(1, StringResources.get(256));
                                    serverConnection.requestRegistrationForm();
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
                            serverConnection.requestRegistrationForm();
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 45:
                    case 47:
                        // On the map screen the first confirm only captures. Confirming again,
                        // once state is no longer 0, sends the captured data.
                        if (currentScreen == 47 && mapPanel.state == 0) {
                            mapPanel.openSelected();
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
                                // cameraPanel on screen 45 and from mapPanel on screen 47.
                                if (activeItem.getContactId() != -1) {
                                    serverConnection.sendMessage((short) activeItem.getImType(), activeItem.getDestination(),
                                            activeItem.getContactId(), StringResources.get(275),
                                            currentScreen == 45 ? cameraPanel.data : mapPanel.data, (short) 2);
                                } else if (activeItem.chatId != null) {
                                    serverConnection.sendMessage((short) activeItem.getImType(), activeItem.chatId, null,
                                            activeItem.getType(), currentScreen == 45 ? cameraPanel.data : mapPanel.data, (short) 2);
                                } else if (activeItem.getContactId() == -1 && activeItem.chatId == null) {
                                    serverConnection.sendMessage((short) activeItem.getImType(), activeItem.getDestination(),
                                            activeItem.getContactId(), StringResources.get(275),
                                            currentScreen == 45 ? cameraPanel.data : mapPanel.data, (short) 2);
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
                            serverConnection.sendPhoto((short) 1, currentScreen == 45 ? cameraPanel.data : mapPanel.data, kind, (byte) 0);
                            currentScreen = 48;
                            currentMenu = -1;
                            break;
                        }
                        // Under menu 55 the data is sent with kind -1 and flag 1, and the user
                        // returns to contacts.
                        if (currentMenu == 55) {
                            showWaitDialog(StringResources.get(234));
                            serverConnection.sendPhoto((short) 1, currentScreen == 45 ? cameraPanel.data : mapPanel.data, (short) -1,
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
                                    serverConnection.sendPhotoLink(menuArgs[1]);
                                    currentMenu = -1;
                                    break;
                                }
                                synchronized (this.board) {
                                    // The message goes to the account whose index was saved before
                                    // the browser page was opened, not to board.current.
                                    activeItem = this.board.getAccount(selectedAccountIndex);
                                    activeItem.addMessage(0, ServerConnection.credentials[0], StringResources.get(275), null, (short) 1);
                                    if (activeItem.getContactId() != -1) {
                                        serverConnection.sendMessage((short) activeItem.getImType(), activeItem.getDestination(),
                                                activeItem.getContactId(), menuArgs[1], null, (short) 5);
                                    } else if (activeItem.chatId != null) {
                                        serverConnection.sendMessage((short) activeItem.getImType(), activeItem.chatId, menuArgs[1],
                                                activeItem.getType(), null, (short) 5);
                                    } else if (activeItem.getContactId() == -1 && activeItem.chatId == null) {
                                        serverConnection.sendMessage((short) activeItem.getImType(), activeItem.getDestination(),
                                                activeItem.getContactId(), menuArgs[1], null, (short) 5);
                                    }
                                }
                                this.board.closeBrowser();
                            } else if (!menuArgs[0].equals("0") && !menuArgs[0].equals("1")) {
                                if (menuArgs[0].equals("4")) {
                                    currentMenu = 32;
                                    addMessage(StringResources.get(118), 32, StringResources.get(71), currentScreen, 5);
                                } else {
                                    menuStack.addElement(buildPhotoSourceMenu(26));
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
                        serverConnection.sendRequest((short) 2);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void showTextBox(String title, String text, int maxSize, int constraints, int mode) {
        inputBox = new TextBox(title, text, maxSize, constraints);
        inputBox.setCommandListener(this);
        inputBox.removeCommand(editCommand);
        inputBox.removeCommand(sendCommand);
        inputBox.removeCommand(pickerCommand);
        inputBox.removeCommand(membersCommand);
        inputBox.addCommand(submitCommand);
        inputBox.addCommand(cancelCommand);
        currentMenu = mode;
        display.setCurrent(inputBox);
        activeCommand = submitCommand;
    }

    /**
     * Keys are handled in this order: page hotkeys on screen 48, then the game action. While an
     * alert is open, the arrow and fire keys do nothing. A page action on top takes the arrow keys
     * before an open menu, and an open menu takes them before the screen.
     */
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Page hotkeys: number keys and fire bound by the current page
        if (currentScreen == 48 && StringResources.hasItems(ChatController.hotkeys)) {
            // keyCode - KEY_NUM0 is the digit of a digit key.
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                for (int index = 0; index < ChatController.hotkeys.size(); index++) {
                    Element binding = (Element) ChatController.hotkeys.elementAt(index);
                    // Only the first NUM binding is searched, and the search ends there even with
                    // no match. There is no return, so a digit that is also a game action is
                    // handled again by the switch below.
                    if (binding.name.compareTo("NUM") == 0 && StringResources.hasItems(binding.items)) {
                        for (int entry = 0; entry < binding.items.size(); entry++) {
                            Hotkey hotkey = (Hotkey) binding.items.elementAt(entry);
                            // hotkey.key must parse as a decimal integer, or parseInt throws
                            // NumberFormatException.
                            if (Integer.parseInt(hotkey.key) == keyCode - Canvas.KEY_NUM0) {
                                handleUrl(hotkey.url);
                                break;
                            }
                        }
                        break;
                    }
                }
            } else if (gameAction == Canvas.FIRE) {
                for (int index = 0; index < ChatController.hotkeys.size(); index++) {
                    Element binding = (Element) ChatController.hotkeys.elementAt(index);
                    if (binding.name.compareTo("FIRE") == 0) {
                        if (StringResources.hasItems(binding.items)) {
                            // Only the first FIRE entry is used. The return stops the ordinary
                            // fire handling below, but a FIRE binding with no entries falls
                            // through to it.
                            handleUrl(((Hotkey) binding.items.elementAt(0)).url);
                            return;
                        }
                        break;
                    }
                }
            }
        }
        Element menu = peekMenu();
        Action action = peekPage();
        switch (gameAction) {
            case Canvas.UP:
                if (activeDialog != null) {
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
                        altForm.focusPrevious();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 6:
                        if (board.getTab(board.current).scrollUp()) {
                            requestRepaint(2);
                        }
                        break;
                    case 7:
                        if (pickerPanel.moveUp()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                        break;
                    case 10:
                        chatPanel.moveUp();
                        requestRepaint(2);
                        break;
                    case 47:
                        mapPanel.moveUp();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 48:
                        // The page scrolls only when it has more than one line.
                        if (pageLoadState > 1) {
                            chatController.moveUp();
                            requestRepaint(2);
                        }
                        break;
                    case 50:
                        if (gridPanel.moveUp()) {
                            requestRepaint(2);
                        }
                        break;
                    case 55:
                        if (clock.moveUp()) {
                            requestRepaint(2);
                        }
                        break;
                    default:
                        (currentScreen == 8 ? altForm : dialog).focusPrevious();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                }
                break;
            case Canvas.LEFT:
                if (activeDialog != null) {
                    return;
                }
                // Left and right are ignored while a popup is open.
                if (!pageStack.isEmpty()) {
                    return;
                }
                // With no menu open, left and right switch tabs on the tabbed screens and turn
                // pages on screens 7 and 47.
                if (menuStack.isEmpty()) {
                    if (currentScreen == 10) {
                        board.move(1);
                    } else if (currentScreen == 50) {
                        board.move(1);
                    } else if (currentScreen == 55) {
                        board.move(1);
                    } else if (currentScreen == 6) {
                        board.move(1);
                    } else if (currentScreen == 48) {
                        // Tabs cannot change while a page is loading.
                        if (!pageLoading) {
                            board.move(1);
                        }
                    } else if (currentScreen == 7) {
                        if (pickerPanel.previous()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else if (currentScreen == 47) {
                        if (mapPanel.previous()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else if (currentScreen == 7 && pickerPanel.previous()) {
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    // Drop cached messages older than five minutes
                    if (currentScreen == 55 && clock.enabled && System.currentTimeMillis() - clock.lastUpdate > 300000L) {
                        clock.entries.removeAllElements();
                        roomListReady = false;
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
            case Canvas.RIGHT:
                if (activeDialog != null) {
                    return;
                }
                if (!pageStack.isEmpty()) {
                    return;
                }
                if (menuStack.isEmpty()) {
                    if (currentScreen == 10) {
                        board.move(2);
                    } else if (currentScreen == 50) {
                        board.move(2);
                    } else if (currentScreen == 55) {
                        board.move(2);
                    } else if (currentScreen == 6) {
                        board.move(2);
                    } else if (currentScreen == 48) {
                        if (!pageLoading) {
                            board.move(2);
                        }
                    } else if (currentScreen == 7) {
                        if (pickerPanel.next()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else if (currentScreen == 17) {
                        // On screen 17, right opens the detail menu only when the focused item has
                        // type PICKER.
                        if (dialog.getType(dialog.getSelected()) == FormItem.PICKER) {
                            menuStack.addElement(buildListPicker());
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else if (currentScreen == 47) {
                        if (mapPanel.next()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else if (currentScreen == 7 && pickerPanel.next()) {
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    // Drop cached messages older than five minutes
                    if (currentScreen == 55 && clock.enabled && System.currentTimeMillis() - clock.lastUpdate > 300000L) {
                        clock.entries.removeAllElements();
                        roomListReady = false;
                    }
                    break;
                }
                // Right on a menu entry that can open acts as select.
                if (menu != null && menu.canOpen()) {
                    commandAction(actionCommand, this);
                }
                break;
            case Canvas.DOWN:
                if (activeDialog != null) {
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
                        altForm.focusNext();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 6:
                        if (board.getTab(board.current).scrollDown()) {
                            requestRepaint(2);
                        }
                        break;
                    case 7:
                        if (pickerPanel.moveDown()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                        break;
                    case 10:
                        chatPanel.moveDown();
                        requestRepaint(2);
                        break;
                    case 47:
                        mapPanel.moveDown();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 48:
                        if (pageLoadState > 1) {
                            chatController.moveDown();
                            requestRepaint(2);
                        }
                        break;
                    case 50:
                        if (gridPanel.moveDown()) {
                            requestRepaint(2);
                        }
                        break;
                    case 55:
                        if (clock.moveDown()) {
                            requestRepaint(2);
                        }
                        break;
                    default:
                        (currentScreen == 8 ? altForm : dialog).focusNext();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                }
                break;
            case Canvas.FIRE:
                if (activeDialog != null) {
                    return;
                }
                // While a popup or a menu is open, fire runs the default command, if there is one,
                // and nothing else.
                if (!pageStack.isEmpty()) {
                    if (activeCommand != null) {
                        commandAction(activeCommand, this);
                    }
                    break;
                }
                if (!menuStack.isEmpty()) {
                    if (activeCommand != null) {
                        commandAction(activeCommand, this);
                    }
                    break;
                }
                // On the contact list, fire depends on the contact type: 6 opens the portal page,
                // 1 opens the action menu, 0 toggles expansion and 8 opens a status update. Any
                // other type does nothing.
                if (currentScreen == 10) {
                    Contact selected = chatPanel.getContact(chatPanel.getSelected());
                    if (selected.type == 6) {
                        loadPage(portalUrl, null, true);
                        chatController.addHistory(portalUrl, null);
                        return;
                    }
                    if (selected.type == 1) {
                        menuStack.addElement(buildContactMenu(selected, true, false));
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (selected.type == 0) {
                        chatPanel.setExpanded(!selected.expanded, chatPanel.getSelected());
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
                        commandAction(optionsCommand, this);
                    }
                    commandAction(actionCommand, this);
                    break;
                }
                if (currentScreen == 6) {
                    commandAction(optionsCommand, this);
                    commandAction(actionCommand, this);
                    break;
                }
                if (currentScreen == 55) {
                    processSelectedAction();
                    break;
                }
                if (currentScreen == 50) {
                    // A negative gridPanel.index means no cell is chosen, so fire does nothing.
                    if (gridPanel.index >= 0) {
                        commandAction(activeCommand, this);
                        commandAction(actionCommand, this);
                    }
                    break;
                }
                // While the text box is shown, fire sends only in mode 7; other modes ignore it.
                if (display.getCurrent() == inputBox) {
                    if (currentMenu == 7) {
                        commandAction(sendCommand, this);
                    }
                    break;
                }
                if (activeCommand != null) {
                    commandAction(activeCommand, this);
                }
                break;
            default:
                // Other keys: on the contact list, 3 and 9 page up and down, 1 and 7 jump to the
                // top and bottom, and # opens the chat tabs menu.
                if (menuStack.isEmpty()) {
                    if (currentScreen == 10) {
                        if (keyCode == Canvas.KEY_NUM3) {
                            chatPanel.pageUp();
                            break;
                        }
                        if (keyCode == Canvas.KEY_NUM9) {
                            chatPanel.pageDown();
                            break;
                        }
                        if (keyCode == Canvas.KEY_NUM1) {
                            chatPanel.jumpToTop();
                            break;
                        }
                        if (keyCode == Canvas.KEY_NUM7) {
                            chatPanel.jumpToBottom();
                            break;
                        }
                        if (keyCode == Canvas.KEY_POUND) {
                            if (peekMenu() == null && peekPage() == null) {
                                // If the history is empty, no menu opens. The menu is built once
                                // for this test and again for the push.
                                if (buildChatTabsMenu().size() == 0) {
                                    return;
                                }
                                menuStack.addElement(buildChatTabsMenu());
                                requestRepaint(Integer.MAX_VALUE);
                            }
                            return;
                        }
                        break;
                    }
                    if (currentScreen == 48) {
                        if (keyCode == Canvas.KEY_NUM9) {
                            chatController.pageDown();
                            break;
                        }
                        if (keyCode == Canvas.KEY_NUM3) {
                            chatController.pageUp();
                            break;
                        }
                        if (keyCode == Canvas.KEY_POUND) {
                            if (peekMenu() == null && peekPage() == null) {
                                if (buildChatTabsMenu().size() == 0) {
                                    return;
                                }
                                menuStack.addElement(buildChatTabsMenu());
                                requestRepaint(Integer.MAX_VALUE);
                            }
                            return;
                        }
                        break;
                    }
                    if (currentScreen == 7) {
                        if (keyCode == Canvas.KEY_NUM9) {
                            if (pickerPanel.pageDown()) {
                                requestRepaint(Integer.MAX_VALUE);
                            }
                            break;
                        }
                        if (keyCode == Canvas.KEY_NUM3 && pickerPanel.pageUp()) {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                        break;
                    }
                    // Screens 6 and 50 share the # handling below. Of the other screens, only 55
                    // handles keys here.
                    if (currentScreen != 6 && currentScreen != 50) {
                        if (currentScreen == 55) {
                            if (keyCode == Canvas.KEY_NUM3) {
                                clock.pageUp();
                            } else if (keyCode == Canvas.KEY_NUM9) {
                                clock.pageDown();
                            } else if (keyCode == Canvas.KEY_POUND) {
                                if (peekMenu() != null || peekPage() != null) {
                                    return;
                                }
                                if (buildChatTabsMenu().size() == 0) {
                                    return;
                                }
                                // On the messages screen, the view is reset before the history
                                // menu is pushed.
                                resetView();
                                menuStack.addElement(buildChatTabsMenu());
                            }
                            // Screen 55 repaints after any key, including keys it does not handle.
                            requestRepaint(Integer.MAX_VALUE);
                        }
                        break;
                    }
                    if (keyCode == Canvas.KEY_POUND) {
                        if (peekMenu() == null && peekPage() == null) {
                            if (buildChatTabsMenu().size() == 0) {
                                return;
                            }
                            menuStack.addElement(buildChatTabsMenu());
                            requestRepaint(Integer.MAX_VALUE);
                        }
                        return;
                    }
                    if (currentScreen == 50) {
                        if (keyCode == Canvas.KEY_NUM9) {
                            gridPanel.pageDown();
                            break;
                        }
                        if (keyCode == Canvas.KEY_NUM3) {
                            gridPanel.pageUp();
                            break;
                        }
                        if (keyCode == Canvas.KEY_NUM1) {
                            gridPanel.jumpToTop();
                            break;
                        }
                        if (keyCode == Canvas.KEY_NUM7) {
                            gridPanel.jumpToBottom();
                        }
                    }
                    break;
                }
                // With menus open and no popup, 9 and 3 page the top menu, and # resets the view
                // only when that menu belongs to screen 47.
                if (pageStack.isEmpty()) {
                    Element top = peekMenu();
                    if (keyCode == Canvas.KEY_NUM9) {
                        top.pageDown();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    }
                    if (keyCode == Canvas.KEY_NUM3) {
                        top.pageUp();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    }
                    if (keyCode == Canvas.KEY_POUND && top.type == 47) {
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
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            // An open alert blocks repeats just as it blocks presses.
            if (activeDialog != null) {
                return;
            }
            if (action != null) {
                keyPressed(keyCode);
            } else if (menu != null) {
                keyPressed(keyCode);
            } else {
                switch (currentScreen) {
                    case 10:
                        if (gameAction == Canvas.UP) {
                            if (chatPanel.getSelected() == 0) {
                                return;
                            }
                            keyPressed(keyCode);
                            break;
                        }
                        if (gameAction == Canvas.DOWN) {
                            if (chatPanel.lastIndex(chatPanel.getSelected()) == chatPanel.getSelected()) {
                                return;
                            }
                            keyPressed(keyCode);
                        }
                        break;
                    case 48:
                        if (pageLoadState > 1) {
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
    public void addNotice(ProfileRecord l) {
        synchronized (listeners) {
            listeners.addElement(l);
        }
    }

    /**
     * This removes the most recently added listener. At least one must be present, or
     * removeElementAt(-1) throws ArrayIndexOutOfBoundsException.
     */
    public void removeNotice() {
        synchronized (this) {
            listeners.removeElementAt(listeners.size()-1);
        }
    }

    /**
     * Returns null when no listener is registered.
     */
    public ProfileRecord peekNotice() {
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
    private void showCallForm(boolean silent, Contact target) {
        if (online) {
            currentScreen = 17;
            resetView();
            dialog = new AlertDialog(StringResources.get(178), 17, null);
            // Cleared when the contact field is removed, which keeps the last field
            int removeLast = 1;
            for (int index = 0; index < dialog.size(); index++) {
                if (dialog.getType(index) == FormItem.TEXT || dialog.getType(index) == FormItem.PICKER) {
                    if (dialog.getLabel(index) != null && dialog.getLabel(index).equals(StringResources.get(191))) {
                        // For a contact with a user name, the value is the user name and the text
                        // shows the name with it. The display name is preferred over the full
                        // name; displayName "Ann" and userName "ann1" give "Ann (ann1)".
                        if (target.type == 1 && target.userName != null) {
                            dialog.setValue(index, target.userName);
                            if (target.fullName != null || target.displayName != null) {
                                String label = new StringBuffer(String.valueOf(target.displayName != null ? target.displayName : target.fullName)).append(" (")
                                        .append(target.userName).append(")").toString();
                                dialog.setDisplayValue(index, label);
                            }
                        } else if (target.type == 1) {
                            if (target.fullName != null || target.displayName != null) {
                                dialog.setValue(index, target.displayName != null ? target.displayName : target.fullName);
                                dialog.setDisplayValue(index, target.displayName != null ? target.displayName : target.fullName);
                            }
                        } else {
                            dialog.removeItem(index);
                            removeLast = 0;
                        }
                    } else if (dialog.getLabel(index) != null && dialog.getLabel(index).equals(StringResources.get(192))) {
                        // Handling stops at the account field, so later fields are not examined.
                        dialog.setValue(index, userName);
                        dialog.setDisplayValue(index, userName);
                        if (removeLast != 0) {
                            // A BUTTON item must follow the account field; the scan stops only
                            // when it reaches one.
                            for (; dialog.getType(index) != FormItem.BUTTON; index++) {}
                            dialog.removeItem(index);
                        }
                        break;
                    }
                }
            }
        } else {
            alertShown = true;
            addMessage(StringResources.get(3), 23, StringResources.get(144), currentScreen, 3);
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
     * A saved theme is used only when useDefault is false and the stored token matches the current
     * config value. Otherwise the theme store "33" and token store "37" are deleted, and the
     * bundled "default_theme" is used.
     */
    public static ProfileRecord loadSavedTheme(boolean useDefault) {
        ProfileRecord profile = null;
        openStore = null;
        // hasSavedToken also uses openStore, so it runs before openStore is reassigned for the
        // theme.
        if (!useDefault && MainCanvas.hasSavedToken()) {
            try {
                openStore = RecordStore.openRecordStore("33", false);
                profile = new ProfileRecord();
                // saveTheme writes the theme as the only record, so it has ID 1.
                profile.read(new ByteArrayInputStream(openStore.getRecord(1)));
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
        String themeUser = null;
        ServerConnection.loadCredentials();
        try {
            openStore = RecordStore.openRecordStore("37", false);
            themeUser = new String(openStore.getRecord(1));
        } catch (Exception ex) { } finally {
            closeStore(openStore);
        }
        return ServerConnection.credentials[0] != null && themeUser != null && ServerConnection.credentials[0].equals(themeUser);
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
            openStore.addRecord(ServerConnection.credentials[0].getBytes(), 0, ServerConnection.credentials[0].length());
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
            return new String(openStore.getRecord(index));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(openStore);
        }
    }

    /**
     * Deleting store "32" first means the value and time always land in a fresh store as records 1
     * and 2, both as decimal strings. On failure the store is deleted again, so no half-written
     * pair is left.
     */
    public static boolean saveSessionRecord(int value, long time) {
        openStore = null;

        try {
            RecordStore.deleteRecordStore("32");
        } catch (Exception e) {
            ;
        }

        try {
            openStore = RecordStore.openRecordStore("32", true);
            byte[] valueBytes = String.valueOf(value).getBytes();
            openStore.addRecord(valueBytes, 0, valueBytes.length);
            byte[] timeBytes = String.valueOf(time).getBytes();
            openStore.addRecord(timeBytes, 0, timeBytes.length);
        } catch (Exception e) {
            closeStore(openStore);
            try {
                RecordStore.deleteRecordStore("32");
            } catch (Exception e1) {
                ;
            }

            return false;
        } finally {
            closeStore(openStore);
        }

        return true;
    }

    /**
     * Returns record 1 of store "39", or null when the store is missing, empty or unreadable.
     */
    public static String readLanguageChoice() {
        openStore = null;

        String result;
        try {
            openStore = RecordStore.openRecordStore("39", false);
            if(openStore.getNumRecords() == 0) {
                return null;
            }

            return new String(openStore.getRecord(1));
        } catch (Exception e) {
            result = null;
        } finally {
            closeStore(openStore);
        }

        return result;
    }

    public static void writeLanguageChoice(String value) {
        openStore = null;

        try {
            openStore = RecordStore.openRecordStore("39", true);
            byte[] bytes = value.getBytes();
            // The first write adds record 1. Later writes overwrite it, so the store holds one
            // string.
            if(openStore.getNumRecords() == 0) {
                openStore.addRecord(bytes, 0, bytes.length);
            } else {
                openStore.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            // Write failures are dropped silently, and the caller is not told.
            return;
        } finally {
            closeStore(openStore);
        }

    }

    public void disconnect() {
        ChatPanel.clear();

        this.showWaitDialog(StringResources.get(174));
        this.serverConnection.sendRequest((short) 300);
    }

    // Runs a command given as "name(argument)".
    public void dispatchCommand(String command) {
        // Input must contain "(". The argument is everything after the first "(" minus the final
        // character. For example, "call(12345)" gives name "call" and argument "12345". Unknown
        // names do nothing.
        String name = command.substring(0, command.indexOf("("));
        String argument = command.substring(command.indexOf("(") + 1, command.length() - 1);
        if(name.equals("sendScrapbookPhoto")) {
            this.sendScrapbookPhoto(argument);
        } else if(name.equals("uploadPhotoToScrapbook")) {
            this.menuStack.addElement(this.buildPhotoSourceMenu(26));
        } else if(name.equals("invokeNativeBrowser")) {
            this.invokeNativeBrowser(argument);
        } else if(name.equals("setDisplayPicture")) {
            this.menuStack.addElement(this.buildPhotoSourceMenu(55));
        } else if(name.equals("inviteFriend")) {
            this.inviteFriend(argument);
        } else if(name.equals("privateChat")) {
            this.openPrivateChat(argument);
        } else if(name.equals("call")) {
            this.placeCall((String)null, argument);
        } else if(name.equals("sms")) {
            this.sendSms(argument);
        } else if(name.equals("updateStatus")) {
            this.showStatusUpdate();
        } else if(name.equals("joinChatroom")) {
            this.joinChatroom(argument);
        }

    }

    public void handleUrl(String url) {
        // A "mig33:" URL is a command, such as "mig33:sms(12345)". Any other URL is resolved
        // against urlTemplate, loaded, and added to history.
        if(url.startsWith("mig33:")) {
            this.dispatchCommand(url.substring("mig33:".length()));
        } else {
            url = StringResources.resolveUrl(url, urlTemplate);
            this.loadPage(url, (String)null, true);
            this.chatController.addHistory(url, (String)null);
        }

    }

    public void joinChatroom(String room) {
        // Over the chat limit, the warning is shown only once. After that, the second condition is
        // false when over the limit, so further joins do nothing.
        if(this.board.entries.size() > Board.maxChats && !Board.limitWarned) {
            this.addMessage(StringResources.get(327), 43, StringResources.get(113), currentScreen, 2);
            Board.limitWarned = true;
            this.requestRepaint(Integer.MAX_VALUE);
        } else if(this.board.entries.size() <= Board.maxChats || !Board.limitWarned) {
            this.showWaitDialog(StringResources.get(161));
            this.serverConnection.sendRequest((short) 703, room);
        }
    }

    // Handles the action selected in the paged list menu.
    public void processSelectedAction() {
        CommandAction action = this.clock.getAction(this.clock.selected);
        switch(action.type) {
        case 1:
            this.joinChatroom(action.value);
            break;
        case 3:
            if(action.value != null && action.value.equals(StringResources.get(195))) {
                roomListReady = false;
                this.clock = new Clock();
                this.clock.enabled = false;
                this.clock.addItem(2, StringResources.get(37), null);
                this.showDialog(2, StringResources.get(255));
                this.serverConnection.requestRoomList(null, -1, null);
                break;
            }

            if(action.value != null && action.value.equals(StringResources.get(261))) {
                roomListReady = false;
                currentScreen = 56;
                this.dialog = new AlertDialog(StringResources.get(261), currentScreen, null);
                this.requestRepaint(Integer.MAX_VALUE);
                break;
            }

            if(action.value != null && action.value.equals(StringResources.get(85))) {
                roomListReady = false;
                roomSearchText = null;
                currentScreen = 11;
                this.dialog = new AlertDialog(StringResources.get(85), currentScreen, null);
                this.requestRepaint(Integer.MAX_VALUE);
                break;
            }

            if(action.value != null && action.value.equals(StringResources.get(207))) {
                roomListReady = false;
                this.clock = new Clock();
                this.clock.enabled = false;
                String title;
                if(roomSearchText != null) {
                    title = StringResources.get(262);
                } else {
                    title = StringResources.get(37);
                }

                this.clock.addItem(2, title, null);
                this.showDialog(2, StringResources.get(255));
                // The page number is incremented before the request, so the request carries the
                // new page.
                this.serverConnection.requestRoomList(roomSearchText != null ? roomSearchText : null, ++roomListPage, null);
                break;
            }

            if(action.value != null && action.value.equals(StringResources.get(231))) {
                roomListReady = false;
                // On page 1 there is no earlier page to request. The list is refreshed locally, or
                // the screen switches to 56 when a photo URL is pending.
                if(roomListPage == 1) {
                    if(roomSearchText != null) {
                        currentScreen = 56;
                        this.requestRepaint(Integer.MAX_VALUE);
                        return;
                    }

                    this.clock.entries.removeAllElements();
                    this.reloadRoomList();
                    break;
                }

                this.clock = new Clock();
                this.clock.enabled = false;
                String title;
                if(roomSearchText != null) {
                    title = StringResources.get(262);
                } else {
                    title = StringResources.get(37);
                }

                this.clock.addItem(2, title, null);
                this.showDialog(2, StringResources.get(255));
                this.serverConnection.requestRoomList(roomSearchText != null ? roomSearchText : null, --roomListPage, null);
                break;
            }

            if(action.value != null && action.value.equals(StringResources.get(306))) {
                this.clock.entries.removeAllElements();
                this.reloadRoomList();
                return;
            }
            break;
        default:
            break;
        }
    }

    public void sendScrapbookPhoto(String photo) {
        // The board lock keeps the selected chat from changing while the photo is sent. The
        // branches choose a target id, a group name, or neither.
        synchronized(this.board) {
            activeItem = this.board.getAccount(selectedAccountIndex);
            activeItem.addMessage(0, ServerConnection.credentials[0], StringResources.get(275), null, (short) 1);
            if(activeItem.getContactId() != -1) {
                this.serverConnection.sendMessage((short) activeItem.getImType(), activeItem.getDestination(), activeItem.getContactId(), photo, null, (short) 5);
            } else if(activeItem.chatId != null) {
                this.serverConnection.sendMessage((short) activeItem.getImType(), activeItem.chatId, photo, activeItem.getType(), null, (short) 5);
            } else if(activeItem.getContactId() == -1 && activeItem.chatId == null) {
                this.serverConnection.sendMessage((short) activeItem.getImType(), activeItem.getDestination(), activeItem.getContactId(), photo, null, (short) 5);
            }
        }

        // Keeps Account.index aligned after board.update(). It selects screen 6 when the index is
        // nonzero, or 10 when it is 0, before being reset to 0.
        if(Account.index > this.board.current) {
            Account.index--;
        }

        this.board.update();
        currentScreen = Account.index != 0 ? 6 : 10;
        this.board.current = Account.index;
        Account.index = 0;
    }

    public void invokeNativeBrowser(String url) {
        try {
            ((MIDlet)this.midlet).platformRequest(url);
            // Exits after any platformRequest that does not throw. dialPhone below exits only when
            // platformRequest returns true.
            this.midlet.exitApp();
        } catch (Exception e) {
            this.addMessage(StringResources.get(309) + e.getMessage(), currentMenu, StringResources.get(113), currentScreen, 2);
        }
    }

    public void showStatusUpdate() {
        this.showTextBox(StringResources.get(316), StringResources.get(155), 320, TextField.ANY, 54);
    }

    public void inviteFriend(String contact) {
        currentScreen = 57;
        this.chatPanel.reset();
        this.dialog = new AlertDialog(StringResources.get(9), 57, contact);
        this.clearMenus();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    public void openPrivateChat(String contact) {
        newRoom = new Contact(contact, 1, 1, 0);
        newRoom.setField(57, contact);
        this.board.openChat(newRoom, 1, 1);
        this.clearMenus();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    public void placeCall(String name, String number) {
        newRoom = new Contact(name, 1, 1, 0);
        if(name != null) {
            newRoom.setField(57, name);
        }

        newRoom.setField(1, number);
        this.clearMenus();
        this.showCallForm(true, newRoom);
        this.requestRepaint(Integer.MAX_VALUE);
    }

    public void sendSms(String number) {
        if(online) {
            currentMenu = 1;
            this.selectedContact = null;
            this.selectedGroup = null;
            // The selected chat item is remembered only when its type is 1. The number is kept in
            // smsNumber for after the text box closes.
            if(this.chatPanel.getContact(this.chatPanel.getSelected()).type == 1) {
                this.selectedContact = this.chatPanel.getContact(this.chatPanel.getSelected());
            }

            this.clearMenus();
            this.showTextBox(StringResources.get(293), "", 160, TextField.ANY, 1);
            smsNumber = number;
        } else {
            // Offline, no text box opens and a message is shown instead.
            alertShown = true;
            this.addMessage(StringResources.get(3), 23, StringResources.get(144), currentScreen, 3);
            this.requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * Every load resets pageLoadState and starts a new ChatController.
     */
    public void loadPage(String url, String data, boolean newWindow) {
        pageLoadState = 0;
        ChatController.title = StringResources.get(169);
        this.chatController = new ChatController(this, this.serverConnection);
        ChatController.pageUrl = StringResources.normalize(url);
        int windowIndex;
        if((windowIndex = this.board.findBrowserTab()) == -1) {
            this.board.addTab(7, null, newWindow);
            // If opening a window hit the chat limit, the request is not sent.
            if(Board.limitWarned) {
                return;
            }
        } else if(newWindow) {
            this.board.select(windowIndex);
        }

        this.serverConnection.sendRequest((short) 998, url, data);
        this.clearMenus();
        ChatController.lastForm = null;
        ChatController.lastLink = null;
        this.chatController.setLoaded(false);
        this.requestRepaint(Integer.MAX_VALUE);
    }

    public void dialPhone(String phone) {
        try {
            if(((MIDlet)midlet).platformRequest("tel:" + phone)) {
                midlet.exitApp();
            }
        } catch (Exception e) {
            this.addMessage(StringResources.get(307), currentMenu, StringResources.get(113), currentScreen, 21);
        }
    }

    /**
     * Any "http" prefix, including "https", passes through unchanged. For example, "abc" with
     * thumbnailSize 25 becomes imageBaseUrl + "abc?w=25&h=25&a=1&c=1".
     */
    public static String buildImageUrl(String url) {
        if (url.startsWith("http")) {
            return url;
        }
        return imageBaseUrl + url + "?w=" + thumbnailSize + "&h=" + thumbnailSize + "&a=1&c=1";
    }

    /**
     * Returns null when the key is not in the map or its store cannot be read. An empty store name
     * yields a placeholder image instead.
     */
    public static Image loadCachedImage(String key, boolean isFlag) {
        RecordStore store = null;
        Image image = null;
        byte[] bytes = null;

        if (!imageCache.containsKey(key)) {
            return null;
        }
        if ("".equals(imageCache.get(key))) {
            // Placeholder for entries cached without image data
            if (isFlag) {
                return StringResources.getImage(132);
            } else {
                // Placeholder crop: a 12x12 region at x=108, y=12 of image 129, with no transform.
                return Image.createImage(StringResources.getImage(129), 108, 12, 12, 12, Sprite.TRANS_NONE);
            }
        }

        try {
            store = RecordStore.openRecordStore(imageCache.get(key).toString(), false);

            bytes = store.getRecord(1);
            if (bytes == null) {
                return null;
            }

            image = Image.createImage(bytes, 0, bytes.length);

            // update timestamp
            String time = Long.toString(new Date().getTime());
            // Refreshing record 2 marks the entry as recently used, so evictOldestEntries keeps it
            // longer.
            store.setRecord(2, time.getBytes(), 0, time.getBytes().length);

        } catch (Exception e) {
            image = null;
        } finally {
            closeStore(store);
        }

        return image;
    }

    /**
     * Stores image bytes under a new store named "i" plus the current milliseconds. Record 1 holds
     * the bytes and record 2 holds the last-hit time. Null data registers the key with an empty
     * store name, which loadCachedImage treats as a placeholder.
     */
    public static boolean cacheImage(String urlOrHash, byte[] imgdata) {

        RecordStore store = null;
        String mainKey = "";
        String internalUrl = "";
        String time = Long.toString(new Date().getTime());

        // a bare hash is expanded to the full thumbnail URL
        if (urlOrHash.startsWith("http")) {
            mainKey = urlOrHash;
        } else {
            mainKey = buildImageUrl(urlOrHash);
        }

        if(imgdata != null) {
            try {
                // first entry only store the imgdata
                // second entry stores timestamp for last updated/hit
                internalUrl = "i" + time;
                store = RecordStore.openRecordStore(internalUrl, true);
                store.addRecord(imgdata, 0, imgdata.length);
                // The time string holds only ASCII digits, so its char length equals its byte
                // length.
                store.addRecord(time.getBytes(), 0, time.length());
            }catch (RecordStoreFullException e) {
                closeStore(store);

                // drop the partly written store, free space and retry
                try {
                    RecordStore.deleteRecordStore(internalUrl);
                }
                catch (Exception e1) {
                }

                // nothing left to evict
                if (imageCache.isEmpty()){
                    return false;
                }

                evictOldestEntries();

                // The retry builds a new store name from a fresh timestamp. Each eviction removes at
                // least one entry, so it stops once a write succeeds, a non-full error occurs, or
                // the map is empty.
                return cacheImage(urlOrHash, imgdata);
            } catch (Exception e) {
                closeStore(store);
                try {
                    RecordStore.deleteRecordStore(internalUrl);
                } catch (Exception e1) {
                }
                return false;
            } finally {
                closeStore(store);
            }

            // register the entry in the index store
            try {
                // Each index record is writeUTF(key) followed by writeUTF(store name), which is
                // the layout loadCacheIndex reads back.
                store = RecordStore.openRecordStore("40", true);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(mainKey);
                dos.writeUTF(internalUrl);
                dos.flush();
                dos.close();

                byte[] data = bos.toByteArray();
                store.addRecord(data, 0, data.length);

            } catch (RecordStoreFullException e) {
                closeStore(store);
                // drop the image store, free space and retry
                try {
                    RecordStore.deleteRecordStore(internalUrl);
                }
                catch (Exception e1) {
                }

                // nothing left to evict
                if (imageCache.isEmpty()){
                    return false;
                }

                evictOldestEntries();

                return cacheImage(urlOrHash, imgdata);
            } catch (Exception e) {
                closeStore(store);
                try {
                    RecordStore.deleteRecordStore(internalUrl);
                } catch (Exception e1) {
                }
                return false;
            } finally {
                closeStore(store);
            }
        }

        // The map is updated only after both the image store and its index record were written. A
        // failed call leaves no entry behind.
        imageCache.put(mainKey, internalUrl);

        return true;
    }

    /**
     * Adds index entries to the map without clearing it first. A missing store leaves the map
     * unchanged, and an unreadable record stops reading the records after it.
     */
    private void loadCacheIndex() {

        synchronized (imageCache) {
            RecordStore store = null;
            byte[] bytes = null;

            try {
                store = RecordStore.openRecordStore("40", false);
                if (store.getNumRecords() > 0) {
                    RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                    while (enumeration.hasNextElement()) {

                        bytes = enumeration.nextRecord();

                        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                        DataInputStream dis = new DataInputStream(bis);

                        String key = dis.readUTF();
                        String value = dis.readUTF();

                        imageCache.put(key, value);

                        dis.close();
                        bis.close();
                    }
                }
            } catch (Exception e1) {
            } finally {
                closeStore(store);
            }
        }
    }

    /**
     * Deletes and rebuilds the whole index from the map. If writing fails part-way, only the
     * records written so far remain.
     */
    private static void saveCacheIndex() {
        synchronized (imageCache) {
            RecordStore store = null;
            try {
                RecordStore.deleteRecordStore("40");
            } catch (Exception e) {
            }

            try {
                store = RecordStore.openRecordStore("40", true);
                byte[] data;
                Enumeration enumKey = imageCache.keys();
                Object key;
                while (enumKey.hasMoreElements()) {
                    key = enumKey.nextElement();

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);

                    dos.writeUTF(key.toString());
                    dos.writeUTF(imageCache.get(key).toString());

                    dos.flush();
                    dos.close();

                    data = bos.toByteArray();

                    store.addRecord(data, 0, data.length);
                }
            } catch (Exception e) {
            } finally {
                closeStore(store);
            }
        }
    }

    public void sendData(String data, int currentMenu, boolean shouldShow) {
        // The message is dropped, not queued, while request 999 is busy.
        if (!serverConnection.busy((short) 999)) {
            serverConnection.sendData(data, currentMenu, shouldShow);
        }
    }

    /**
     * The index is built oldest first, so deleting the first (size+1)/2 entries removes the oldest
     * ones. With 5 entries, 3 are deleted and 2 remain; the last entry is deleted too.
     */
    public static void evictOldestEntries() {
        // Deletes the oldest half of the cache
        synchronized (imageCache) {
            Vector timeSorted = new Vector();
            CacheEntry entry = null;
            Object key;

            Enumeration enumKey = imageCache.keys();
            while (enumKey.hasMoreElements()){
                key = enumKey.nextElement();
                // A store whose time cannot be read counts as time 0, so it sorts first and is
                // evicted before any readable entry.
                entry = new CacheEntry(key.toString(), imageCache.get(key).toString(),
                        readCacheTime(imageCache.get(key).toString()));
                insertSorted(timeSorted, entry);
            }

            int counter = 0;
            while (counter < (timeSorted.size()+1)/2)
            {
                entry = (CacheEntry)timeSorted.elementAt(counter);
                try {
                    RecordStore.deleteRecordStore(entry.storeName);
                }
                catch (Exception e1) {
                }
                imageCache.remove(entry.key);
                counter++;
            }
            // The index store is rewritten so that evicted keys are not reloaded by
            // loadCacheIndex.
            saveCacheIndex();
        }
    }

    /**
     * Returns 0 when the store or record 2 is missing or not a number.
     */
    public static long readCacheTime(String internalUrl) {

        openStore = null;
        long time = 0L;
        try {
            openStore = RecordStore.openRecordStore(internalUrl, false);
            time = Long.parseLong(new String(openStore.getRecord(2)));
        } catch (Exception e) {
            time = 0L;
        } finally {
            closeStore(openStore);
        }

        return time;
    }

    /**
     * Keeps the vector sorted by ascending timestamp through a binary search. For timestamps [10,
     * 20, 30], a new 25 is placed between 20 and 30, giving [10, 20, 25, 30]. An entry equal to an
     * existing timestamp goes after the lower neighbour the search settles on.
     */
    public static void insertSorted(Vector vector, CacheEntry newElem) {
        int mid = 0;
        CacheEntry elem = null;
        int lo = 0;
        int hi = vector.size();

        // An empty vector, or a value beyond either end, is placed directly, so the loop below
        // only runs when the new entry lies strictly inside the range.
        if (hi == 0) {
            vector.insertElementAt(newElem, 0);
            return;
        }

        elem = (CacheEntry) vector.elementAt(lo);
        if (newElem.timestamp < elem.timestamp) {
            vector.insertElementAt(newElem, lo);
            return;
        }

        elem = (CacheEntry) vector.elementAt(hi - 1);
        if (newElem.timestamp > elem.timestamp) {
            vector.insertElementAt(newElem, hi);
            return;
        }

        // Invariant: vector[lo] <= new timestamp and vector[hi] >= new timestamp, and the gap
        // narrows until hi == lo + 1.
        while (hi > lo + 1) {
            mid = (hi - lo) / 2;
            mid += lo;
            elem = (CacheEntry) vector.elementAt(mid);

            if (newElem.timestamp > elem.timestamp) {
                lo = mid;
            } else {
                hi = mid;
            }
        }

        vector.insertElementAt(newElem, lo + 1);
    }

    /**
     * Deletes every cached image store, empties the map, and rewrites an empty index before
     * clearing the DataStore.
     */
    public static boolean clearCache() {

        synchronized(imageCache) {
            Enumeration enumKey = imageCache.keys();
            while (enumKey.hasMoreElements()) {
                Object key = enumKey.nextElement();
                try {
                    RecordStore.deleteRecordStore(imageCache.get(key).toString());
                } catch (Exception e) {
                }
            }

            imageCache.clear();
            saveCacheIndex();
        }

        DataStore.clearAll();

        return true;
    }

    public void run() {
        while(true) {
            // Startup runs once: initApp, a 2-second pause, then soft key 2 when the settings or
            // either login detail are missing.
            if(startupPending) {
                initApp();

                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                    ;
                }

                if (getSetting(16) != 1 || getSetting(1) != 1 || ServerConnection.credentials[0] == null || ServerConnection.credentials[1] == null) {
                    this.closeWaitDialog();
                }

                startupPending = false;
                this.requestRepaint(Integer.MAX_VALUE);
                continue;
            }

            if(clearCacheRequested) {
                clearCache();
                clearCacheRequested = false;
                this.closeWaitDialog();
                this.addMessage(StringResources.get(64), currentMenu, StringResources.get(144), currentScreen, 1);
                this.clearMenus();
                this.requestRepaint(Integer.MAX_VALUE);
                continue;
            }

            if(resolutionTestRunning) {
                // Runs steps 1 to 8 on successive passes without sleeping. The text shows the step
                // after increment times 10, so 20% through 90%.
                if(resolutionTestStep <= 8) {
                    this.captureSnapshot(resolutionTestStep);
                    ++resolutionTestStep;
                    synchronized(this.activeDialog) {
                        this.activeDialog.setText(StringResources.get(234) + resolutionTestStep * 10 + "%");
                    }
                } else {
                    // After step 8 the state is recorded once and the resolution menu is shown.
                    resolutionTestRunning = false;
                    setSetting(9, 1);
                    this.closeWaitDialog();
                    this.menuStack.addElement(this.buildResolutionMenu());
                    this.requestRepaint(Integer.MAX_VALUE);
                }

                this.repaint();
                continue;
            }

            if(isBusy) {
                // Toggles the blink state every 750 ms while busy.
                this.blinkOn = !this.blinkOn;
                this.requestRepaint(1);

                try {
                    Thread.sleep(750L);
                } catch (Exception e) {
                    ;
                }
                continue;
            }

            synchronized(this) {
                try {
                    // Idles for up to 30 seconds. A notify on this canvas wakes the loop sooner.
                    this.wait(30000L);
                } catch (Exception e) {
                    ;
                }
            }
        }
    }
}
