package com.quavovia.Roshan;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.Board;
import unnamed.DataStore;
import unnamed.ChatController;
import unnamed.Action;
import unnamed.Dialog;

public class MainCanvas extends Canvas implements Runnable, CommandListener {
	public static int screenHeight;
	public static int currentScreen2;

	public static int contentHeight;

	public Vector items = new Vector();
	public Board board = null;

	public AppConfig configStore = null;
	public ChatController chatController = null;
	public DataStore accountSession = null;

	public int retryCount = 0;

	public static int tickCount = 0;
	public static int errorCode = 0;
	public static boolean isBusy = false;

	public int level = 1;
	public static boolean online = true;

	public static boolean hasFeatureA = false;
	public static boolean hasFeatureB = false;
	public static boolean fileOn = false;
	public static boolean hasFeatureD = false;

	public static boolean isInitialized = false;
	public static boolean optionEnabled = false;
	public static String deviceModel = null;

	public static int videoSizeMode = 0;
	public static String lastUserName = null;

	public static byte sendMode = 1;

	public int menuState = 0;

	public static int currentMenu = 0;
	private TextBox inputBox;

	public Display display;
	private static boolean alertShown = false;
	public static int currentScreen;
	public static String pendingPath = null;
	public static RecordStore openStore = null;
	private static RecordEnumeration openEnumeration = null;

	public Dialog activeDialog;
	public Vector activeItems;
	public static boolean fetchBusy = false;

	/**
	 * Returns the setting stored as decimal text in record 1 of the store for settingType; type 16
	 * uses store "36". On an empty store it writes and returns a default: 0 for types 3 to 9 and
	 * 13, 12 for type 12, 2 for type 15, and 1 otherwise. Type 10 instead returns -1 and writes
	 * nothing.
	 */
	public static int loadSetting(int settingType) {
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

	public static void saveSetting(int settingType, int value) {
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
			// already, which loadSetting creates; otherwise setRecord throws and the value is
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
	public static void saveCounter(int counterType, int value) {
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
	public static int loadCounter(int counterType) {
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
			videoControl.initDisplayMode(0, null);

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
					saveCounter(sizeType, 1);
				}
			} catch (Exception ex) {
				saveCounter(sizeType, 0);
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
					byte[] data = enumeration.nextRecord();
					history.addElement(new String(data));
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
	public static void replaceRecord(String recordName, String value) {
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

	public static Vector loadRecords(String recordName) {
		Vector records = new Vector();
		openStore = null;
		openEnumeration = null;

		try {
			// The store is not created here; when it is missing the result is an empty vector.
			openStore = RecordStore.openRecordStore(recordName, false);
			openEnumeration = openStore.enumerateRecords(null, null, false);

			while (openEnumeration.hasNextElement()) {
				byte[] data = openEnumeration.nextRecord();
				records.addElement(new String(data));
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
	 * activeItems must be non-null. The current menu and screen are overwritten before the action
	 * is queued.
	 */
	public void addMessage(String message, int menuType, String actionType, int screenType, int actionCode) {
		currentMenu = menuType;
		currentScreen = screenType;

		Action action = new Action(actionCode, actionType);
		action.setMessage(message);

		activeItems.addElement(action);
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
			// loadSetting(10) gives -1 while nothing has been stored for it.
			if (loadSetting(10) == Main.buildId && Main.mode == Main.defaultMode) {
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
			if (lastUserName != null || pendingPath != null) {
				// Behaviour depends on send mode
				if (sendMode == 1) {
					addMessage(lastUserName, 14, StringResources.get(22), currentScreen, 1);
					fetchBusy = true;
				} else {
					currentMenu = 14;
					buildContactMenu(pendingPath, false, false);
					chatController.open(pendingPath, null);
				}
			} else {
				advanceFlow(3);
			}
		} else if (flowStep <= 3) {
			level = 85;
			menuState = 0;
			clearMenus();
			menuState = 1;
			currentScreen = 10;
			level = 85;

			checkPendingFeatures();
		}
	}

	public synchronized void checkPendingFeatures() {
		// Check the enabled feature settings in order and send the request for the first one pending
		if (loadSetting(4) == 1 && level == 85 && hasFeatureA) {
			configStore.sendRequest((short) 206, 2, 1, false);
		} else if (loadSetting(5) == 1 && level <= 86 && hasFeatureB) {
			level = 86;
			configStore.sendRequest((short) 206, 4, 1, false);
		} else if (loadSetting(3) == 1 && level <= 87 && hasFeatureD) {
			level = 87;
			configStore.sendRequest((short) 206, 6, 1, false);
		} else if (loadSetting(7) == 1 && level <= 88 && fileOn) {
			level = 88;
			configStore.sendRequest((short) 206, 3, 1, false);
		} else {
			// All features checked
			menuState = 4;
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

	public void forwardEvent(int eventType, int eventData) {
		board.handleEvent(eventType, eventData);
	}

	private void trimTrailingNull() {
		// Remove trailing null character for phone number inputs
		if (inputBox.getConstraints() == 3 && inputBox.getString().length() > 0
				&& inputBox.getString().charAt(inputBox.getString().length() - 1) == 0) {
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
		}
	}

	/**
	 * Once a location is set, later calls neither change it nor send it again.
	 */
	public synchronized void setLocation(String location) {
		// Only set location if not already set
		if (accountSession.location == null) {
			accountSession.location = location;
			configStore.sendString((short) 913, location);
		}
	}

	private boolean hasInputText() {
		// Check if input box has text
		if (inputBox.getString() == null || inputBox.getString().length() <= 0) {
			return false;
		}
		return true;
	}
}
