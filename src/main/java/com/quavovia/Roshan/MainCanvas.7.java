package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.AlertDialog;
import unnamed.Account;
import unnamed.Board;
import unnamed.CacheEntry;
import unnamed.ChatController;
import unnamed.ChatPanel;
import unnamed.Clock;
import unnamed.CommandAction;
import unnamed.Contact;
import unnamed.DataStore;
import unnamed.Dialog;
import unnamed.ImageCache;

/**
 * Main screen canvas. Its run() loop handles startup, cache clearing, progress steps and cursor
 * blinking, then sleeps until notified or for 30 seconds.
 */
public class MainCanvas extends Canvas implements Runnable, CommandListener {

    private Main midlet;
    public static int screenHeight;
    public static int contentHeight;
    public Vector items = new Vector();
    public Board board = null;
    public ChatPanel chatPanel = null;
    public AppConfig configStore = null;
    public ChatController chatController = null;
    public ImageCache cursor;
    public Clock clock = new Clock();

    public static int currentScreen3 = 1;

    public AlertDialog dialog = null;
    public DataStore accountSession = null;

    public Contact currentItem;
    public Contact currentItem2;

    public Vector pendingItems = new Vector();

    public int retryCount = 0;

    public static boolean isBusy = false;

    public static boolean autoScroll = true;

    public static boolean busy3 = false;

    public static boolean clearCacheRequested = false;

    public static int progressStep = 1;

    public int level = 1;

    public static String userName;
    public static boolean online = true;

    public static boolean cacheLoaded = false;
    public static int pageNumber = 1;
    public static int thumbnailSize = 25;
    public static String pendingPhotoUrl;
    public static int itemCount = 0;
    public static Vector cacheList = new Vector();
    public static Hashtable imageCache = new Hashtable();

    public boolean blinkOn = false;

    public static int currentMenu = 0;

    public static String errorText = "";
    private static boolean alertShown = false;

    public static int currentScreen;

    public static String imageBaseUrl = null;

    public static String urlTemplate = null;

    public static RecordStore openStore = null;
    private static Account activeItem = null;
    private static Contact newRoom = null;

    public static boolean busy2 = false;

    public Dialog activeDialog;
    public Vector dialogStack;

    public static int selectedAccountIndex;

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
    public static String readStoredString() {
        openStore = null;

        String result;
        try {
            openStore = RecordStore.openRecordStore("39", false);
            if(openStore.getNumRecords() == 0) {
                return null;
            }

            byte[] record = openStore.getRecord(1);
            String text = new String(record);
            return text;
        } catch (Exception e) {
            result = null;
        } finally {
            closeStore(openStore);
        }

        return result;
    }

    public static void writeStoredString(String value) {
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

        this.showWaitDialog(StringResources.getString(174));
        this.configStore.sendRequest((short) 300);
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
            this.dialogStack.addElement(this.buildStartMenu(26));
        } else if(name.equals("invokeNativeBrowser")) {
            this.invokeNativeBrowser(argument);
        } else if(name.equals("setDisplayPicture")) {
            this.dialogStack.addElement(this.buildStartMenu(55));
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
        if(this.board.chats.size() > Board.maxChats && !Board.limitWarned) {
            this.addMessage(StringResources.getString(327), 43, StringResources.getString(113), currentScreen, 2);
            Board.limitWarned = true;
            this.requestRepaint(Integer.MAX_VALUE);
        } else if(this.board.chats.size() <= Board.maxChats || !Board.limitWarned) {
            this.showWaitDialog(StringResources.getString(161));
            this.configStore.sendRequest((short) 703, room);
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
            if(action.value != null && action.value.equals(StringResources.getString(195))) {
                busy2 = false;
                this.clock = new Clock();
                this.clock.enabled = false;
                this.clock.addItem(2, StringResources.getString(37), null);
                this.showDialog(2, StringResources.getString(255));
                this.configStore.requestPage(null, -1, null);
                break;
            }

            if(action.value != null && action.value.equals(StringResources.getString(261))) {
                busy2 = false;
                currentScreen = 56;
                this.dialog = new AlertDialog(StringResources.getString(261), currentScreen, null);
                this.requestRepaint(Integer.MAX_VALUE);
                break;
            }

            if(action.value != null && action.value.equals(StringResources.getString(85))) {
                busy2 = false;
                pendingPhotoUrl = null;
                currentScreen = 11;
                this.dialog = new AlertDialog(StringResources.getString(85), currentScreen, null);
                this.requestRepaint(Integer.MAX_VALUE);
                break;
            }

            if(action.value != null && action.value.equals(StringResources.getString(207))) {
                busy2 = false;
                this.clock = new Clock();
                this.clock.enabled = false;
                String title;
                if(pendingPhotoUrl != null) {
                    title = StringResources.getString(262);
                } else {
                    title = StringResources.getString(37);
                }

                this.clock.addItem(2, title, null);
                this.showDialog(2, StringResources.getString(255));
                // The page number is incremented before the request, so the request carries the
                // new page.
                this.configStore.requestPage(pendingPhotoUrl != null ? pendingPhotoUrl : null, ++pageNumber, null);
                break;
            }

            if(action.value != null && action.value.equals(StringResources.getString(231))) {
                busy2 = false;
                // On page 1 there is no earlier page to request. The list is refreshed locally, or
                // the screen switches to 56 when a photo URL is pending.
                if(pageNumber == 1) {
                    if(pendingPhotoUrl != null) {
                        currentScreen = 56;
                        this.requestRepaint(Integer.MAX_VALUE);
                        return;
                    }

                    this.clock.entries.removeAllElements();
                    this.refreshMenu();
                    break;
                }

                this.clock = new Clock();
                this.clock.enabled = false;
                String title;
                if(pendingPhotoUrl != null) {
                    title = StringResources.getString(262);
                } else {
                    title = StringResources.getString(37);
                }

                this.clock.addItem(2, title, null);
                this.showDialog(2, StringResources.getString(255));
                this.configStore.requestPage(pendingPhotoUrl != null ? pendingPhotoUrl : null, --pageNumber, null);
                break;
            }

            if(action.value != null && action.value.equals(StringResources.getString(306))) {
                this.clock.entries.removeAllElements();
                this.refreshMenu();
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
            activeItem = this.board.getChat(selectedAccountIndex);
            activeItem.addEntry(0, AppConfig.loginDetails[0], StringResources.getString(275), null, (short) 1);
            if(activeItem.getTargetId() != -1) {
                this.configStore.sendPhoto((short) activeItem.getKind(), activeItem.getTargetName(), activeItem.getTargetId(), photo, null, (short) 5);
            } else if(activeItem.groupName != null) {
                this.configStore.sendPhoto((short) activeItem.getKind(), activeItem.groupName, photo, activeItem.getGroupId(), null, (short) 5);
            } else if(activeItem.getTargetId() == -1 && activeItem.groupName == null) {
                this.configStore.sendPhoto((short) activeItem.getKind(), activeItem.getTargetName(), activeItem.getTargetId(), photo, null, (short) 5);
            }
        }

        // Keeps Account.index aligned after board.update(). It selects screen 6 when the index is
        // nonzero, or 10 when it is 0, before being reset to 0.
        if(Account.index > this.board.selected) {
            Account.index--;
        }

        this.board.update();
        currentScreen = Account.index != 0 ? 6 : 10;
        this.board.selected = Account.index;
        Account.index = 0;
    }

    public void invokeNativeBrowser(String url) {
        try {
            ((MIDlet)this.midlet).platformRequest(url);
            // Exits after any platformRequest that does not throw. dialPhone below exits only when
            // platformRequest returns true.
            this.midlet.exit();
        } catch (Exception e) {
            this.addMessage(StringResources.getString(309) + e.getMessage(), currentMenu, StringResources.getString(113), currentScreen, 2);
        }
    }

    public void showStatusUpdate() {
        this.showTextBox(StringResources.getString(316), StringResources.getString(155), 320, 0, 54);
    }

    public void inviteFriend(String contact) {
        currentScreen = 57;
        this.chatPanel.hide();
        this.dialog = new AlertDialog(StringResources.getString(9), 57, contact);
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
        this.openContact(true, newRoom);
        this.requestRepaint(Integer.MAX_VALUE);
    }

    public void sendSms(String number) {
        if(online) {
            currentMenu = 1;
            this.currentItem2 = null;
            this.currentItem = null;
            // The selected chat item is remembered only when its type is 1. The number is kept in
            // errorText for after the text box closes.
            if(this.chatPanel.getItem(this.chatPanel.getSelectedIndex()).type == 1) {
                this.currentItem2 = this.chatPanel.getItem(this.chatPanel.getSelectedIndex());
            }

            this.clearMenus();
            this.showTextBox(StringResources.getString(293), "", 160, 0, 1);
            errorText = number;
        } else {
            // Offline, no text box opens and a message is shown instead.
            alertShown = true;
            this.addMessage(StringResources.getString(3), 23, StringResources.getString(144), currentScreen, 3);
            this.requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * Every load resets itemCount and starts a new ChatController.
     */
    public void loadPage(String url, String data, boolean newWindow) {
        itemCount = 0;
        ChatController.title = StringResources.getString(169);
        this.chatController = new ChatController(this, this.configStore);
        ChatController.pageUrl = StringResources.normalize(url);
        int windowIndex;
        if((windowIndex = this.board.findWindow()) == -1) {
            this.board.openWindow(7, null, newWindow);
            // If opening a window hit the chat limit, the request is not sent.
            if(Board.limitWarned) {
                return;
            }
        } else if(newWindow) {
            this.board.showWindow(windowIndex);
        }

        this.configStore.sendRequest((short) 998, url, data);
        this.clearMenus();
        ChatController.lastForm = null;
        ChatController.lastLink = null;
        this.chatController.setActive(false);
        this.requestRepaint(Integer.MAX_VALUE);
    }

    public void dialPhone(String phone) {
        try {
            if(((MIDlet)midlet).platformRequest("tel:" + phone)) {
                midlet.exit();
            }
        } catch (Exception e) {
            this.addMessage(StringResources.getString(307), currentMenu, StringResources.getString(113), currentScreen, 21);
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
                return Image.createImage(StringResources.getImage(129), 108, 12, 12, 12, 0);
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

                // nothing left to evict
                if (imageCache.isEmpty()){
                    return false;
                }

                // drop the partly written store, free space and retry
                try {
                    RecordStore.deleteRecordStore(internalUrl);
                }
                catch (Exception e1) {
                }

                evictOldestEntries();

                // The retry builds a new store name from a fresh timestamp. It only stops once a
                // write succeeds, a non-full error occurs, or the map is empty.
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
                // nothing left to evict
                if (imageCache.isEmpty()){
                    return false;
                }

                // drop the image store, free space and retry
                try {
                    RecordStore.deleteRecordStore(internalUrl);
                }
                catch (Exception e1) {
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

    public void sendMessage(String data, int currentMenu, boolean shouldShow) {
        // The message is dropped, not queued, while request 999 is busy.
        if (!configStore.busy((short) 999)) {
            configStore.sendMessage(data, currentMenu, shouldShow);
        }
    }

    /**
     * The index is built oldest first, so deleting the first size/2 entries removes the oldest
     * ones. With 5 entries, 2 are deleted and 3 remain.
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
            while (counter < timeSorted.size()/2)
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
            String timeStr = new String(openStore.getRecord(2));
            time = Long.parseLong(timeStr);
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
            if(autoScroll) {
                initApp();

                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                    ;
                }

                if (loadSetting(16) != 1 || loadSetting(1) != 1 || AppConfig.loginDetails[0] == null || AppConfig.loginDetails[1] == null) {
                    this.onKeyActionSoft2();
                }

                autoScroll = false;
                this.requestRepaint(Integer.MAX_VALUE);
                continue;
            }

            if(clearCacheRequested) {
                clearCache();
                clearCacheRequested = false;
                this.onKeyActionSoft2();
                this.addMessage(StringResources.getString(64), currentMenu, StringResources.getString(144), currentScreen, 1);
                this.clearMenus();
                this.requestRepaint(Integer.MAX_VALUE);
                continue;
            }

            if(busy3) {
                // Runs steps 1 to 8 on successive passes without sleeping. The text shows the step
                // after increment times 10, so 20% through 90%.
                if(progressStep <= 8) {
                    this.captureSnapshot(progressStep);
                    ++progressStep;
                    synchronized(this.activeDialog) {
                        this.activeDialog.setText(StringResources.getString(234) + progressStep * 10 + "%");
                    }
                } else {
                    // After step 8 the state is recorded once and the resolution menu is built.
                    busy3 = false;
                    setState(9, 1);
                    this.onKeyActionSoft2();
                    this.buildResolutionMenu();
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
