package com.quavovia.Roshan;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import unnamed.Action;
import unnamed.AlertDialog;
import unnamed.AlertItem;
import unnamed.ChatScreen;
import unnamed.ChatView;
import unnamed.Clock;
import unnamed.Cursor;
import unnamed.DataStore;
import unnamed.Element;
import unnamed.FriendsPanel;
import unnamed.ListEntry;
import unnamed.MapPanel;
import unnamed.PopupDialog;
import unnamed.TabBar;

public class MainCanvas extends Canvas implements Runnable, CommandListener {
	public static int screenWidth;
	public static int screenHeight;
	public static int contentTop;
	public static int contentBottom;
	public Vector items = new Vector<>();
	public TabBar board = null;
	public ChatView chatPanel = null;
	private FriendsPanel friendsPanel = null;
	public AppConfig configStore = null;
	public ChatScreen chatController = null;
	public Cursor cursor;
	public Clock clock = new Clock();
	private MapPanel mapPanel = null;
	public static int displayMode = 1;
	public AlertDialog dialog = null;
	public AlertDialog altForm = null;
	public DataStore accountSession = null;
	public ListEntry selectedEntry;
	public Vector entries = new Vector<>();
	private Vector listeners = new Vector<>();
	public int selectedIndex = 0;
	public static int tickCount = 0;
	public static int errorCode = 0;
	public static boolean debugMode = false;
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = false;
	public int level = 1;
	public static boolean connected = false;
	public static boolean busy = false;
	private static boolean hasMore = false;
	public static int itemCount = 0;
	public static int currentMenu = 0;
	private TextBox inputBox;
	public Display display;
	public static int currentScreen;
	public static boolean busy2 = false;
	private Command backCommand;
	private Command addCommand;
	private Command cancelCommand;
	private Command actionCommand;
	private Command cmdCancel2;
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
	private Command cmdCancel;
	private Command backupCommand;
	private Command cmdNo;
	public PopupDialog activeDialog;
	public Vector dialogStack;
	public Vector activeItems;
	public static final Object paintLock = new Object();
	public static int repaintFlags = 0;
	public static boolean hasPendingAlert = false;
	public static int pendingAlertId = 0;
	public static Vector alertQueue = new Vector<>();

	public void paint(Graphics graphics) {
		synchronized (paintLock) {
			if (repaintFlags == 0) {
				return;
			}

			// Scroll the chat to its end on a full repaint or when bit 64 is clear. Screen 10 is
			// skipped, and so is an empty chat.
			if ((repaintFlags == Integer.MAX_VALUE || (repaintFlags & 64) <= 0) && currentScreen != 10 && this.chatPanel != null && this.chatPanel.getMessageCount() > 0) {
				this.chatPanel.scrollToEnd();
				this.chatPanel.relayout();
			}

			// Bit 128 asks for a chat-controller reload. A full repaint (Integer.MAX_VALUE) does
			// not count, and screen 48 never reloads here.
			if (repaintFlags != Integer.MAX_VALUE && (repaintFlags & 128) > 0 && currentScreen != 48 && this.chatController != null) {
				this.chatController.reload();
			}

			// queued notices are only shown on the main screens when nothing else is on top
			if (!items.isEmpty() || !alertQueue.isEmpty() || !listeners.isEmpty()) {
				if (activeDialog == null && activeItems.isEmpty() && dialogStack.isEmpty() && this.display.getCurrent() != inputBox && (currentScreen == 10 || currentScreen == 6 || currentScreen == 50)) {
					if (!items.isEmpty()) {
						synchronized (items) {
							// Each queued entry is a String[]; only element 0 is shown.
							String[] array = (String[]) items.firstElement();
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
							addMessage(topListener().getValue((short)4), currentMenu, StringResources.get(120), currentScreen, 5);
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
				if (repaintFlags != Integer.MAX_VALUE && (!activeItems.isEmpty() || !dialogStack.isEmpty() || activeDialog != null) && (repaintFlags & 4) == 0 && (repaintFlags & 16) == 0 && (repaintFlags & 8) == 0) {
					if (this.chatPanel != null && this.chatPanel.getMessageCount() > 0) {
						this.chatPanel.scrollToEnd();
						this.chatPanel.relayout();
					} else if (this.chatController != null && this.chatController.needsReload) {
						this.chatController.reload();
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
						if (this.board.getTabType(this.board.selectedTab) == 1) {
							// Flags of exactly 64 repaint the chat in its partial mode and return
							// before overlays and commands.
							if (repaintFlags == 64) {
								this.chatPanel.paint(graphics, true);
								return;
							}
							this.chatPanel.paint(graphics, false);
						} else if (this.board.getTabType(this.board.selectedTab) == 2) {
							this.cursor.paint(graphics);
						} else {
							if (this.board.getTabType(this.board.selectedTab) == 8) {
								if (busy2) {
									this.clock.paint(graphics);
								} else if (this.configStore.session == null || this.configStore.session.statusCode != 700) {
									this.startSession();
								}
							}
							else if (this.board.getTabType(this.board.selectedTab) == 7) {
								// itemCount is a small state machine. 1 means load, 2 means in
								// progress, 3 means finished. The progress text is string 172
								// followed by errorCode/tickCount, for example "…3/10".
								if (itemCount != 0 || ChatScreen.pendingItems != null) {
									if (itemCount == 1 && ChatScreen.pendingItems != null && ChatScreen.pendingItems.size() != 0) {
										try {
											this.chatController.loadItems(graphics);
											if (tickCount > 0) {
												ChatScreen.statusText = new StringBuffer(String.valueOf(StringResources.get(172))).append(errorCode).append("/").append(tickCount).toString();
												itemCount = 2;
											} else {
												itemCount = 3;
											}
										} catch(Exception ex) {
											itemCount = 3;
											ChatScreen.statusText = StringResources.get(114);
										}
									} else if (itemCount == 2) {
										// Once errorCode exceeds tickCount, show string 170 and
										// finish.
										if (errorCode > tickCount) {
											ChatScreen.statusText = StringResources.get(170);
											itemCount = 3;
										} else {
											ChatScreen.statusText = new StringBuffer(String.valueOf(StringResources.get(172))).append(errorCode).append("/").append(tickCount).toString();
										}
									}
								}
								// Only in state 3 is the controller painted with true, and only
								// after it reports ready.
								if (itemCount != 3) {
									hasMore = this.chatController.paint(graphics, false);
								} else {
									if (!this.chatController.ready) {
										this.chatController.reload();
										hasMore = this.chatController.paint(graphics, false);
									} else {
										hasMore = this.chatController.paint(graphics, true);
									}
								}
								// Reset the clip to the full screen so the tab bar is drawn over
								// the content just painted.
								graphics.setClip(0, 0, screenWidth, screenHeight);
								this.board.paint(graphics);
							} else {
								this.board.getTab(this.board.selectedTab).paint(graphics);
							}
						}
					}
				} else if (currentScreen == 45) {
					// The friends panel draws nothing until its state reaches 1.
					if (this.friendsPanel.state >= 1) {
						this.friendsPanel.paint(graphics);
					}
				} else if (currentScreen == 47) {
					this.mapPanel.paint(graphics);
				} else if (currentScreen == 7) {
					this.accountSession.paint(graphics);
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
							AppConfig.loadCredentials();
							// Stored credentials prefill the form only when setting 1 equals 1.
							this.dialog.setValues(getSetting(1) == 1 ? AppConfig.credentials[0] : null, getSetting(1) == 1 ? AppConfig.credentials[1] : null);
							break;
						case 17:
							this.dialog = new AlertDialog(StringResources.get(178), currentScreen, null);
							break;
						case 22:
							// The title depends on level: 85, 86 and 88 each pick their own
							// string, and anything else picks string 137.
							this.dialog = new AlertDialog((this.level == 85) ? StringResources.get(198) : ((this.level == 86) ? StringResources.get(334) : ((this.level == 88) ? StringResources.get(18) : StringResources.get(137))), currentScreen, getScreenTitle());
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
							this.chatPanel.clear();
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
			Object firstSlot = null;
			Object secondSlot = null;
			// Stacked elements cascade 10 pixels to the right, all at y = 2: the third is drawn at
			// x = 23.
			int dialogX = 3;
			int dialogY = 2;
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
			} else if (!this.activeItems.isEmpty()) {
				synchronized (this.activeItems) {
					// A full repaint clears the screen first. Only the last (topmost) action is
					// drawn.
					if (repaintFlags == Integer.MAX_VALUE) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						StringResources.fillBackground(graphics, 0, 0, screenWidth, screenHeight);
					}
					((Action) this.activeItems.lastElement()).paint(graphics, 0);
					if (repaintFlags != Integer.MAX_VALUE && (repaintFlags & 8) > 0) {
						repaintFlags = 0;
						return;
					}
				}
			} else if (!this.dialogStack.isEmpty()) {
				synchronized(this.dialogStack) {
					// On a full repaint, lower elements are drawn unfocused beneath the top one. A
					// partial repaint redraws only the top element.
					for(int i = 0; i < this.dialogStack.size(); ++i) {
						if(i == this.dialogStack.size() - 1) {
							if (repaintFlags == Integer.MAX_VALUE) {
								graphics.setClip(0, 0, screenWidth, screenHeight);
								StringResources.fillBackground(graphics, 0, 0, screenWidth, screenHeight);
							}

							((Element) this.dialogStack.elementAt(i)).paint(graphics, dialogX, dialogY, true);
						} else if(repaintFlags == Integer.MAX_VALUE) {
							((Element)this.dialogStack.elementAt(i)).paint(graphics, dialogX, dialogY, false);
						}

						dialogX += 10;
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
					addCommand(this.cmdCancel2);
					this.activeCommand = this.cmdCancel2;
					break;
				case 2:
					addCommand(this.cancelCommand);
					this.activeCommand = this.cancelCommand;
					break;
				case 3:
					addCommand(this.cmdCancel2);
					addCommand(this.cancelCommand);
					this.activeCommand = this.cmdCancel2;
					break;
				case 5:
					addCommand(this.acceptCommand);
					addCommand(this.cmdSend);
					this.activeCommand = this.acceptCommand;
					break;
				case 6:
					addCommand(this.cmdCancel2);
					addCommand(this.cmdOk);
					this.activeCommand = this.cmdCancel2;
					break;
				case 7:
					addCommand(this.closeCommand);
					this.activeCommand = this.closeCommand;
					break;
				case 8:
					addCommand(this.backHomeCommand);
					addCommand(this.cmdOk);
					this.activeCommand = this.backHomeCommand;
					break;
				case 9:
					addCommand(this.acceptCommand);
					addCommand(this.cmdSend);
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
					addCommand(this.addCommand);
					addCommand(this.backupCommand);
					this.activeCommand = this.backupCommand;
					break;
				case 7:
					addCommand(this.appendCommand);
					addCommand(this.backCommand);
					this.activeCommand = this.appendCommand;
					break;
				case 8:
					// Selected items of type 5 or 10 take cmdCancel2 instead of nextCommand; the
					// same rule applies on screens 9–57 and 56 below.
					if (this.altForm.getItemType(this.altForm.getSelectedIndex()) == 5 || this.altForm.getItemType(this.altForm.getSelectedIndex()) == 10) {
						addCommand(this.cmdCancel2);
						this.activeCommand = this.cmdCancel2;
					} else {
						addCommand(this.nextCommand);
						this.activeCommand = this.nextCommand;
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
					if (this.dialog.getItemType(this.dialog.getSelectedIndex()) == 5 || this.dialog.getItemType(this.dialog.getSelectedIndex()) == 10) {
						addCommand(this.cmdCancel2);
						this.activeCommand = this.cmdCancel2;
					} else if (currentScreen != 9 || this.dialog.getItemText(this.dialog.getSelectedIndex()).compareTo(StringResources.get(187)) != 0) {
						if ((currentScreen == 57 || currentScreen == 52) && this.dialog.getItemType(this.dialog.getSelectedIndex()) == 12) {
							addCommand(this.actionCommand);
							this.activeCommand = this.actionCommand;
						} else {
							addCommand(this.nextCommand);
							this.activeCommand = this.nextCommand;
						}
					}
					// Screens 41 and 15 get no cancel command; screen 15 gets cmdUse instead.
					if (currentScreen != 41 && currentScreen != 15) {
						addCommand(this.cancelCommand);
					}
					if (currentScreen == 15) {
						addCommand(this.cmdUse);
					}
					break;
				case 10:
					addCommand(this.addCommand);
					this.activeCommand = this.addCommand;
					break;
				case 45:
					if (this.friendsPanel.state == 2) {
						addCommand(this.cmdCancel2);
						this.activeCommand = this.cmdCancel2;
					}
					addCommand(this.backCommand);
					break;
				case 47:
					if (this.mapPanel.mode == 0) {
						addCommand(this.cmdCancel2);
						addCommand(this.backCommand);
						this.activeCommand = this.cmdCancel2;
					} else {
						if (this.mapPanel.selection != null) {
							addCommand(this.cmdCancel2);
							this.activeCommand = this.cmdCancel2;
						} else {
							this.activeCommand = this.cancelCommand;
						}
						addCommand(this.cancelCommand);
					}
					break;
				case 48:
					// When a soft key with position "RIGHT" exists it takes cmdNo, and that
					// suppresses cmdCancel below.
					int hasRightKey = 0;
					if (busy) {
						addCommand(this.actionCommand);
						addCommand(this.cancelCommand);
						this.activeCommand = this.actionCommand;
					} else {
						int index;
						if (StringResources.hasElements(ChatScreen.softKeys)) {
							for (index = 0; index < ChatScreen.softKeys.size(); ++index) {
								if (((Element) ChatScreen.softKeys.elementAt(index)).position.compareTo("RIGHT") == 0) {
									addCommand(this.cmdNo);
									hasRightKey = 1;
									break;
								}
							}
						}
						addCommand(this.addCommand);
						this.activeCommand = this.addCommand;
					}
					// cmdCancel appears only after loading has moved past state 1, when there is
					// more than one page and nothing is busy.
					if (itemCount > 1 && ChatScreen.pages.size() > 1 && hasRightKey == 0 && !busy) {
						addCommand(this.cmdCancel);
					}
					break;
				case 49:
					addCommand(this.cmdCancel2);
					addCommand(this.cmdUse);
					this.activeCommand = this.cmdCancel2;
					break;
				case 50:
					addCommand(this.addCommand);
					this.activeCommand = this.addCommand;
					break;
				case 55:
					addCommand(this.addCommand);
					// Cancel is withheld while the clock is modal.
					if (this.clock == null || !this.clock.modal) {
						addCommand(this.cancelCommand);
					}
					this.activeCommand = this.addCommand;
					break;
				case 56:
					if (this.dialog.getItemType(this.dialog.getSelectedIndex()) == 5 || this.dialog.getItemType(this.dialog.getSelectedIndex()) ==10) {
						addCommand(this.cmdCancel2);
						this.activeCommand = this.cmdCancel2;
					} else {
						addCommand(this.nextCommand);
						this.activeCommand = this.nextCommand;
					}
					addCommand(this.cmdOk);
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
		removeCommand(this.addCommand);
		removeCommand(this.backCommand);
		removeCommand(this.nextCommand);
		removeCommand(this.cmdCancel2);
		removeCommand(this.cmdUse);
		removeCommand(this.cancelCommand);
		removeCommand(this.cmdStart);
		removeCommand(this.acceptCommand);
		removeCommand(this.cmdSend);
		removeCommand(this.appendCommand);
		removeCommand(this.closeCommand);
		removeCommand(this.backHomeCommand);
		removeCommand(this.cmdOk);
		removeCommand(this.cmdCancel);
		removeCommand(this.backupCommand);
		removeCommand(this.cmdNo);
	}

	public void clearCache2() {
		this.accountSession.cache = null;
	}

	// splits both strings on spaces into the two shared token lists
	public void fillTokenLists(String firstWords, String secondWords) {
		// Each list is locked separately, so a reader may briefly see the first list refilled
		// while the second still holds old tokens.
		synchronized (DataStore.firstTokens) {
			int start = 0;
			// Both lists are emptied even when the input is null.
			DataStore.firstTokens.removeAllElements();
			if (firstWords != null) {
				firstWords = firstWords.trim();
				// Only the space character splits, after trim. Repeated spaces give empty tokens:
				// "a  b" yields "a", "", "b".
				while (start < firstWords.length()) {
					int end = firstWords.indexOf(" ", start);
					if (end == -1) {
						end = firstWords.length();
					}
					DataStore.firstTokens.addElement(firstWords.substring(start, end));
					start = end + 1;
				}
			}
		}

		synchronized (DataStore.secondTokens) {
			int start = 0;
			DataStore.secondTokens.removeAllElements();
			if (secondWords != null) {
				secondWords = secondWords.trim();
				while (start < secondWords.length()) {
					int end;
					if ((end = secondWords.indexOf(" ", start)) == -1) {
						end = secondWords.length();
					}
					DataStore.secondTokens.addElement(secondWords.substring(start, end));
					start = end + 1;
				}
			}
		}
	}

}
