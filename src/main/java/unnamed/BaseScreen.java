/*
 * Provides the shared frame for the client's screens: it paints the header, a proportional scroll
 * bar, a popup menu or clock overlay and, for style 1, its own soft key bar around what subclasses
 * draw in drawContent. Key presses and platform commands both restart the clock and are reduced to
 * an integer action, or a menu item carrying one, which handleAction turns into client screen
 * changes. Subclasses supply drawContent, handleFire and addCommands, and may override
 * handleAction and pass unknown actions up. The clock fields, soft key codes and default style are
 * static and shared by every screen, so a tick repaints whichever screen is current. requestLayout
 * marks the screen so that layout runs once before the next paint.
 */
package unnamed;

import com.flurry.client.FClient;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base class for the client's screens.
public abstract class BaseScreen extends Canvas implements CommandListener {
    private static final Image logo = AppUtils.loadImage("/i.png");
    /**
     * The header is the logo height plus 4 or the bold font height, whichever is larger;
     * contentTop starts just below it.
     */
    protected static final int headerHeight = Math.max(logo.getHeight() + 4, AppUtils.mediumBoldHeight);
    /**
     * Only style 1 screens reserve this strip at the bottom, as getContentHeight shows.
     */
    private static int softKeyHeight = AppUtils.mediumPlainHeight;

    // Commands and items used for menus.
    private static Command menuCommand = new Command("Menu", Command.SCREEN, 1);
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    /**
     * Opens the go-to submenu instead of running an action; commandAction and keyPressed show the
     * submenu when an item has one.
     */
    protected static final Item goToItem;
    private static Item helpItem;
    private static Item exitItem;

    static {
        // The shortcut labels match the star shortcuts in keyPressed, for example star then '3'
        // gives action 4, which is Compose here; Settings has no shortcut label.
        PopupMenu goToMenu = PopupMenu.createMenu(new Item[] {
            new Item("Inbox", "*1", null, 1),
            new Item("Feeds", "*2", null, 2),
            new Item("Compose", "*3", null, 4),
            new Item("Contacts", "*4", null, 5),
            new Item("Home", "*0", null, 6),
            new Item("Settings", 8)
        });
        goToItem = new Item("Go To", null, goToMenu, 0);
        helpItem = new Item("Help", "**", null, 10);
        exitItem = new Item("Exit Nimbus", "*#", null, 11);
    }

    public static boolean keyMapChanged = false;

    /** The default for all new screens. */
    public static volatile int defaultStyle;

    /** The custom soft key codes. */
    public static int menuKey;
    public static int actionKey;
    public static int backKey;

    /**
     * Clock time when the next visible update is due; a task that wakes earlier only reschedules
     * itself for the remaining gap.
     */
    private static volatile long nextTickTime;
    /**
     * Cleared by startClock on each show, key or command and set again by the next tick, so the
     * clock stays hidden while the user is active.
     */
    private static volatile boolean clockVisible;
    /**
     * Compared by identity in tickClock, so only the latest scheduled task may update or
     * reschedule the clock.
     */
    private static volatile NetworkTask clockTask;
    private static volatile String clockText;

    protected final FClient client;
    public final int screenId;
    /**
     * Fixed at construction: 1 draws its own soft keys, 2 mirrors every menu item as a platform
     * command, any other value uses a single Menu command.
     */
    private int style;
    protected boolean showClock;

    /**
     * Set by '*' so that the next key is read as a shortcut; paint shows a '*' in the soft key bar
     * while it is set.
     */
    private boolean starPressed = false;
    /**
     * Counts consecutive '#' presses; any other key resets it to 0.
     */
    private int hashCount = 0;
    /**
     * True while the reset prompt is open; the next key press decides it.
     */
    private boolean resetPending = false;

    /**
     * Starts true so that layout runs before the first paint.
     */
    private boolean needsLayout = true;
    protected String title;
    protected int contentTop = headerHeight;
    /**
     * Scroll position in pixels of content; clampScroll keeps it between 0 and scrollLength minus
     * the visible height.
     */
    protected int scrollOffset = 0;
    /**
     * Total content length in pixels; 0 or less hides the scroll bar.
     */
    protected int scrollLength;
    /**
     * The popup currently shown over the screen, or null; while it is set, keys go to the popup
     * and the clock is not drawn.
     */
    private PopupMenu menu;
    public boolean fullscreen = false;
    public BaseScreen previousScreen;
    protected boolean hasHelp = true;
    protected String helpText;

    /**
     * Left soft key label for style 1; paint replaces it with "Select" while a menu is open and
     * draws nothing when it is null.
     */
    private String softKeyLeft;
    protected boolean showMenuKey = true;

    private Command contextCommand;
    /**
     * Action run by the action key (style 1) or the context command; rebuildCommands leaves the
     * item with this action out of the style 2 commands.
     */
    private int contextAction;

    /**
     * Created only for style 2; maps each platform command to the menu item it runs, and closeMenu
     * re-adds its keys.
     */
    private Hashtable commandMap;

    /**
     * Reads defaultStyle when the screen is built, so a change to it only affects screens created
     * afterwards.
     */
    protected BaseScreen(FClient client, int screenId) {
        this(client, screenId, defaultStyle);
    }

    // Style 1 draws its own soft keys, style 2 puts every menu item in a command.
    protected BaseScreen(FClient client, int screenId, int style) {
        this.client = client;
        this.screenId = screenId;
        this.style = style;
        // Style 1 takes the whole screen and sets no command listener, since its keys arrive
        // through keyPressed. Style 2 starts with no commands until rebuildCommands fills
        // commandMap.
        if (this.style == 1) {
            setFullScreenMode(true);
        } else {
            if (this.style == 2) {
                commandMap = new Hashtable();
            } else {
                addCommand(menuCommand);
            }
            setCommandListener(this);
        }
    }

    /** Draws the screen's content. */
    protected abstract void drawContent(Graphics g);
    /**
     * Receives the game action of a key that no other branch of keyPressed handles while no menu
     * is open, 0 when the key has none; action 9 also calls it with FIRE.
     */
    protected abstract void handleFire(int action);
    /**
     * Subclasses append their items; buildMenuItems adds a null separator, help and exit after
     * them.
     */
    protected abstract void addCommands(Vector list);

    /**
     * Each time the screen is shown, the clock is hidden and restarted; errors are only logged so
     * that showing the screen goes on.
     */
    protected void showNotify() {
        try {
            BaseScreen.startClock(client);
        } catch (Throwable e) {
            AppUtils.logError(37, e);
        }
    }

    public static void tickClock(FClient client, NetworkTask task) {
        // Only the most recently scheduled task acts; a replaced task that still fires returns
        // here. No reschedule happens when the client stops or notifications are off, so the clock
        // stops; the task is dropped so that startClock schedules a new one once a screen shows.
        if (task != clockTask || !client.running || !client.clockEnabled) {
            if (task == clockTask) {
                clockTask = null;
            }
            return;
        }
        long time = AppUtils.getClockTime();
        // An early wake, for example after startClock pushed nextTickTime later, only sleeps again
        // for the remaining difference.
        if (time >= nextTickTime) {
            Calendar calendar = AppUtils.toCalendar(time);
            // With no calendar, the clock is switched off and saved, and no task is scheduled, so
            // ticking stops.
            if (calendar == null) {
                client.clockEnabled = false;
                client.saveState();
                return;
            }

            StringBuffer label = new StringBuffer(8);
            AppUtils.appendTime(label, calendar);
            clockText = label.toString();
            // Delay to the next whole minute: at 10:15:42.300 it is (60 - 42) * 1000 - 300 = 17700
            // ms, so the next tick falls on 10:16:00.000.
            int delay = (60 - calendar.get(Calendar.SECOND)) * 1000 -
                calendar.get(Calendar.MILLISECOND);
            nextTickTime = time + delay;
            scheduleClock(client, delay);

            clockVisible = true;
            // The clock state is static, so the current screen is repainted, which is not
            // necessarily the one that scheduled the task.
            client.getCurrentScreen().repaint();
        } else {
            scheduleClock(client, nextTickTime - time);
        }
    }

    // Hides the clock and shows it again after three seconds.
    private static void startClock(FClient client) {
        if (client.clockEnabled && client.running) {
            long time = AppUtils.getClockTime();
            long tickTime = time + 3000;
            // A new task is scheduled only when none exists or the new deadline is earlier. If the
            // running task is due in 1 s, it is kept: it wakes, sees nextTickTime 2 s ahead and
            // reschedules for that gap.
            if (clockTask == null || tickTime < nextTickTime) {
                if (clockTask != null) {
                    clockTask.cancel();
                }
                scheduleClock(client, 3000);
            }
            // Every call while the clock is enabled moves the deadline to three seconds from now,
            // so each interaction hides the clock for that long.
            nextTickTime = tickTime;
        }
        clockVisible = false;
    }

    private static void scheduleClock(FClient client, long delay) {
        // Replacing clockTask makes any older task that still fires a no-op in tickClock.
        clockTask = new NetworkTask(1, client, null);
        client.eventTimer.schedule(clockTask, delay);
    }

    /** Optional hook for updating page layout. */
    protected void layout() {
    }

    /** Initiates a request for layout before the next paint. */
    public final void requestLayout() {
        needsLayout = true;
        repaint();
    }

    public void paint(Graphics g) {
        try {
            if (needsLayout) {
                layout();
                needsLayout = false;
            }

            // The translation in effect on entry is saved so that translations by drawContent or
            // the menu can be undone by translating by the difference.
            int startX = g.getTranslateX();
            int startY = g.getTranslateY();
            int width = getWidth();
            int height = getHeight();
            int contentHeight = getContentHeight();

            // Fill with white background.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);

            // Draw page.
            if (title != null) {
                // The last header row is kept for the separator line; the logo and title are
                // vertically centred above it.
                int titleHeight = headerHeight - 1;
                g.drawImage(logo, 2, titleHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                g.setColor(0x000000);
                g.setFont(AppUtils.mediumBoldFont);
                g.drawString(title, width / 2,
                    (titleHeight - AppUtils.mediumBoldHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                g.drawLine(0, titleHeight, width, titleHeight);
            }
            // drawContent may translate and clip the graphics; the next statement restores the
            // full-screen clip relative to whatever translation is now in effect.
            drawContent(g);

            // Restore drawing region to full screen.
            g.setClip(startX - g.getTranslateX(), startY - g.getTranslateY(),
                width, height);

            // Draws the scroll bar.
            if (scrollLength > 0) {
                // Moves the origin to a 5-pixel column at the right edge, starting at contentTop.
                g.translate(width - 5 + startX - g.getTranslateX(),
                    contentTop + startY - g.getTranslateY());
                int visibleHeight = contentHeight - contentTop;
                int scrollY;
                int scrollHeight;
                // At the top with content shorter than the view, a grey bar fills the whole height
                // to show that there is nothing to scroll.
                if (scrollOffset == 0 && visibleHeight > scrollLength) {
                    // The page is too small for scrolling, so use the full height.
                    scrollY = 0;
                    scrollHeight = visibleHeight;
                    g.setColor(0x888888);
                } else {
                    // This page is long enough to scroll, so draw a scrollbar.
                    scrollY = scrollOffset * visibleHeight / scrollLength;
                    scrollHeight = (scrollOffset + visibleHeight) * visibleHeight /
                        scrollLength - scrollY;
                    if (scrollHeight < 5) {
                        scrollHeight = 5;
                    }
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 5, scrollLength);
                    g.setColor(0x40C040);
                }
                g.fillRect(0, scrollY, 5, scrollHeight);
                g.setColor(0x000000);
                g.drawLine(0, 0, 0, visibleHeight);
            }

            // Draws context menus
            g.translate(startX - g.getTranslateX(), startY - g.getTranslateY());
            if (menu != null) {
                // The menu is given contentHeight so it stays above the soft key bar; translation
                // and clip are reset afterwards because the menu may change them.
                menu.paint(g, width, contentHeight);
                g.translate(startX - g.getTranslateX(), startY - g.getTranslateY());
                g.setClip(0, 0, width, height);
            }
            else if (clockVisible && showClock) {
                // The clock box sits at the bottom right of the content area, 5 pixels in from the
                // edge, with the text width plus 7 and the baseline plus 5 as padding.
                int clockWidth = AppUtils.mediumPlainFont.stringWidth(clockText) + 7;
                int clockHeight = AppUtils.mediumPlainFont.getBaselinePosition() + 5;
                int clockX = width - 5 - clockWidth;
                int clockY = getContentHeight() - clockHeight;
                g.setColor(0xFFFFFF);
                g.fillRect(clockX, clockY, clockWidth, clockHeight);
                g.setColor(0x000000);
                g.drawRect(clockX, clockY, clockWidth, clockHeight);
                g.setFont(AppUtils.mediumPlainFont);
                g.drawString(clockText, clockX + 4, clockY + 2, Graphics.TOP | Graphics.LEFT);
            }

            // Only the full-screen style draws its own soft key bar.
            if (style != 1) {
                return;
            }

            g.setColor(0x70C0);
            g.fillRect(0, contentHeight, width, softKeyHeight);

            g.setColor(0xFFFFFF);
            g.setFont(AppUtils.mediumPlainFont);
            // While a menu is open, the left key selects in it, matching keyPressed, where
            // actionKey sends FIRE to the menu.
            String softKey = menu == null ? softKeyLeft : "Select";
            if (softKey != null) {
                g.drawString(softKey, 2, contentHeight, Graphics.TOP | Graphics.LEFT);
            }
            if (showMenuKey) {
                g.drawString(menu == null ? "Menu" : "Cancel",
                    width - 1, contentHeight, Graphics.TOP | Graphics.RIGHT);
            }

            // Show special characters.
            if (starPressed) {
                g.drawString("*", width / 2, contentHeight, Graphics.TOP | Graphics.HCENTER);
            }
        } catch (Exception e) {
            EventLog.logError("ABaseScreen.doPaint", e.getMessage(), e.getClass().getName());
            AppUtils.logError(31, e);
        } catch (OutOfMemoryError e) {
            client.handleOutOfMemory(e);
        }
    }

    /** Moves the scroll position so the given area is visible. */
    protected final void clampScroll(int scrollStart, int scrollEnd) {
        int visibleHeight = getVisibleHeight();
        // First moves the offset just enough to reveal the area: with visible 100, offset 0 and
        // area 150..180, the offset becomes 80. The upper clamp runs before the lower one, so
        // content shorter than the view ends at 0.
        if (scrollStart < scrollOffset) {
            // Scrolling up
            scrollOffset = scrollStart;
        } else if (scrollEnd > scrollOffset + visibleHeight) {
            // Scrolling down
            scrollOffset = scrollEnd - visibleHeight;
        }
        if (scrollOffset > scrollLength - visibleHeight) {
            scrollOffset = scrollLength - visibleHeight;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    protected final int getContentHeight() {
        // The soft key strip is subtracted only for style 1, which draws it itself.
        return getHeight() - (style == 1 ? softKeyHeight : 0);
    }

    protected final int getVisibleHeight() {
        return getContentHeight() - contentTop;
    }

    protected final int getScrollEnd() {
        return scrollOffset + getVisibleHeight();
    }

    protected final void showDeleteMessageConfirm(Message message) {
        int status = message.getStatus();
        StringBuffer label = new StringBuffer();
        label.append("Delete").append(' ');

        // Status 0 reads "Delete message?", status 3 names the sender by name or else by email,
        // and any other status reads "Delete post?"; Delete sends action 16 and Cancel sends
        // action 33.
        if (status == 0) {
            label.append("message");
        } else if (status == 3) {
            if (message.hasName()) {
                label.append(message.name);
            } else {
                label.append(message.email);
            }
        } else {
            label.append("post");
        }

        label.append('?');
        showConfirm(label.toString(), "Delete", 16, "Cancel", 33);
    }

    protected final void showDeleteConversationConfirm(Account account) {
        int type = account.store.type;
        StringBuffer label = new StringBuffer();
        // For store type 2 both the question and the button say Leave, for example "Leave
        // <name>?".
        String action = type == 2 ? "Leave" : "Delete";
        label.append(action).append(' ');
        label.append(account.name).append('?');
        showConfirm(label.toString(), action, 16, "Cancel", 33);
    }

    public final void showMessage(String message) {
        // A single Ok button with action 27.
        showMenu(PopupMenu.createTabs(message, new Item[] {new Item("Ok", 27)}));
    }

    public final void showConfirm(String question, String okLabel, int okAction,
            String cancelLabel, int cancelAction) {
        showMenu(PopupMenu.createTabs(question,
            new Item[] {new Item(okLabel, okAction), new Item(cancelLabel, cancelAction)}));
    }

    /** Collects the screen's menu items, followed by help and exit. */
    private Vector buildMenuItems() {
        Vector items = new Vector();
        addCommands(items);
        // The separator is added only after the screen's own items, so a screen with none starts
        // with help; rebuildCommands skips nulls.
        if (items.size() > 0) {
            items.addElement(null);
        }
        if (hasHelp) {
            items.addElement(helpItem);
        }
        items.addElement(exitItem);
        return items;
    }

    /** Opens the main menu. */
    private void openMenu() {
        showMenu(PopupMenu.createList(buildMenuItems()));
    }

    /** Shows the given menu over the current screen. */
    protected final void showMenu(PopupMenu menu) {
        this.menu = menu;
        this.menu.visible = true;
        // Platform styles swap every command for a single Cancel while the menu is open; style 2
        // keeps commandMap so that closeMenu can add the same commands back.
        if (style != 1) {
            removeCommand(contextCommand);
            if (style == 0) {
                removeCommand(menuCommand);
            } else {
                removeMenuCommands();
            }
            addCommand(cancelCommand);
        }
        repaint();
    }

    /** Hides menu. */
    private void closeMenu() {
        // Can be called with no menu open; keyPressed calls it before every action it runs.
        if (menu != null) {
            menu.close();
            menu = null;
        }
        if (style == 1) {
            return;
        }

        removeCommand(cancelCommand);
        if (contextCommand != null) {
            addCommand(contextCommand);
        }
        if (style == 0) {
            addCommand(menuCommand);
        } else {
            for (Enumeration e = commandMap.keys(); e.hasMoreElements();) {
                addCommand((Command) e.nextElement());
            }
        }
    }

    /**
     * contextAction is stored in every style; style 1 only changes the left soft key label, and a
     * null key leaves no context command.
     */
    protected final void setContextCommand(String key, int action) {
        contextAction = action;
        if (style == 1) {
            softKeyLeft = key;
            return;
        }

        if (contextCommand != null) {
            removeCommand(contextCommand);
            contextCommand = null;
        }
        if (key != null) {
            if (style == 2) {
                // Remove the menu command for the same action.
                for (Enumeration e = commandMap.keys(); e.hasMoreElements();) {
                    Command c = (Command) e.nextElement();
                    Item item = (Item) commandMap.get(c);
                    if (item.action == action) {
                        removeCommand(c);
                        break;
                    }
                }
                contextCommand = createCommand(key, action, 0);
            }
            else {
                contextCommand = new Command(key, Command.SCREEN, 0);
            }
            addCommand(contextCommand);
        }
    }

    /**
     * Maps actions to platform command types so the device can place them: 54 BACK, 33 CANCEL, 11
     * EXIT with the label forced to "Exit", 10 HELP, anything else SCREEN. The command is added to
     * the screen before it is returned.
     */
    private Command createCommand(String key, int action, int priority) {
        int type = Command.SCREEN;
        if (action == 54) {
            type = Command.BACK;
        } else if (action == 33) {
            type = Command.CANCEL;
        } else if (action == 11) {
            type = Command.EXIT;
            key = "Exit";
        } else if (action == 10) {
            type = Command.HELP;
        }

        Command command = new Command(key, type, priority);
        addCommand(command);
        return command;
    }

    private void removeMenuCommands() {
        for (Enumeration e = commandMap.keys(); e.hasMoreElements();) {
            removeCommand((Command)e.nextElement());
        }
    }

    /**
     * Style 2 only: rebuilds the commands from the current menu items with priorities 1, 2, 3 and
     * so on. Items A, B, separator, help and exit with contextAction equal to B's action give A 1,
     * help 2 and exit 3.
     */
    protected final void rebuildCommands() {
        if (style != 2) {
            return;
        }
        removeMenuCommands();
        commandMap.clear();
        Vector items = buildMenuItems();
        int priority = 1;
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            if (item != null && item.action != contextAction) {
                Command command = createCommand(item.label, item.action, priority);
                commandMap.put(command, item);
                priority++;
            }
        }
    }

    /**
     * Commands other than Menu, Cancel and the context command are looked up in commandMap; an
     * item with a submenu opens that submenu instead of running its action.
     */
    public void commandAction(Command command, Displayable source) {
        try {
            startClock(client);
            starPressed = false;

            if (command == menuCommand) {
                openMenu();
            } else if (command == cancelCommand) {
                closeMenu();
            } else if (command == contextCommand) {
                handleAction(contextAction, null);
            } else {
                Item item = (Item) commandMap.get(command);
                if (item.submenu == null) {
                    handleAction(item.action, item.data);
                } else {
                    showMenu(item.submenu);
                }
            }

            repaint();
        } catch (Exception e) {
            EventLog.logError("ABaseScreen.commandAction", e.getMessage(), e.getClass().getName());
            AppUtils.logErrorWithTag(33, command.getLabel(), e);
        } catch (OutOfMemoryError e) {
            client.handleOutOfMemory(e);
        }
    }

    // Returns 0 for key codes without a game action.
    protected final int toGameAction(int keyCode) {
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key
            // code.
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Used to tag error logs: 0 gives "None", and a code with no key name gives "KEY" plus the
     * code, for example "KEY-7".
     */
    protected final String describeKey(int keyCode) {
        if (keyCode == 0) {
            return "None";
        }

        try {
            return getKeyName(keyCode);
        } catch (IllegalArgumentException e) {
            return new StringBuffer("KEY").append(keyCode).toString();
        }
    }

    protected void keyRepeated(int keyCode) {
        // Repeats act as presses, except '#' (so holding it does not count towards five), while
        // the reset prompt is open, or on the emulator.
        if (!resetPending && keyCode != '#' && !AppUtils.emulator) {
            keyPressed(keyCode);
        }
    }

    /**
     * Exactly one branch handles each key, in this order: reset prompt, fifth '#', style 1 soft
     * keys, star shortcut, '*', then a game action for the menu or handleFire. Any resulting
     * action or menu item runs afterwards, once the menu is closed.
     */
    protected void keyPressed(int keyCode) {
        try {
            startClock(client);

            int action = 0;
            Object data = null;
            Item menuItem = null;

            // Count # presses; five in a row offer to reset the soft keys.
            if (keyCode == '#') {
                hashCount += 1;
            } else {
                hashCount = 0;
            }

            // Any key closes the prompt; only '3' sets the default style and the menu and action
            // keys to 0, saves, and reloads.
            if (resetPending) {
                if (keyCode == '3') {
                    BaseScreen.defaultStyle = 0;
                    BaseScreen.menuKey = 0;
                    BaseScreen.actionKey = 0;
                    client.saveState();
                    client.reloadAll();
                }
                resetPending = false;
                closeMenu();
            } else if (hashCount == 5) {
                hashCount = 0;
                resetPending = true;
                String label = "Reset soft key mappings to default?\n" +
                    "Press 3 to reset\nPress any other key to cancel";
                showMenu(PopupMenu.createTabs(label, new Item[0]));
            } else if (keyCode == menuKey && style == 1) {
                if (menu == null) {
                    openMenu();
                } else {
                    closeMenu();
                }
            } else if (keyCode == actionKey && style == 1) {
                if (menu == null) {
                    action = contextAction;
                } else {
                    // The action key on an open menu acts as FIRE on it.
                    menuItem = menu.handleKey(this, Canvas.FIRE);
                }
            } else if (keyCode == backKey && style == 1) {
                if (menu == null) {
                    // Back with no menu yields action 54, which handleAction turns into
                    // client.goBack.
                    action = 54;
                } else {
                    closeMenu();
                }
            } else if (starPressed) {
                // Handle * shortcuts.
                starPressed = false;
                switch (keyCode) {
                    case '#':
                    action = 11;
                    break;

                    case '*':
                    action = 10;
                    break;

                    case '0':
                    action = 6;
                    break;

                    case '1':
                    action = 1;
                    break;

                    case '2':
                    action = 2;
                    break;

                    case '3':
                    action = 4;
                    break;

                    case '4':
                    action = 5;
                    break;

                    case '5':
                    action = 7;
                    break;

                    case '6':
                    action = 13;
                    break;

                    case '7':
                    action = 57;
                    break;

                    case '8':
                    action = 81;
                    break;

                    case '9':
                    action = 12;
                    break;

                    default:
                    switch (toGameAction(keyCode)) {
                        case Canvas.UP:
                        action = 35;
                        break;

                        case Canvas.LEFT:
                        action = 19;
                        break;

                        case Canvas.RIGHT:
                        action = 18;
                        break;

                        case Canvas.DOWN:
                        action = 36;
                        break;
                    }
                }
            } else if (keyCode == '*') {
                starPressed = true;
            } else {
                int gameAction = toGameAction(keyCode);
                if (menu == null) {
                    // Check generic game actions.
                    handleFire(gameAction);
                } else {
                    menuItem = menu.handleKey(this, gameAction);
                    // The menu may hide itself inside handleKey, for example after an item is
                    // chosen; closing it here restores the commands.
                    if (!menu.visible) {
                        closeMenu();
                    }
                }
            }

            // Execute menu action, if any.
            if (menuItem != null) {
                action = menuItem.action;
                data = menuItem.data;
            }
            if (action != 0) {
                // The menu is closed before the action so that the action runs with no overlay and
                // with the normal commands back.
                closeMenu();
                handleAction(action, data);
            }
            repaint();
        } catch (Exception e) {
            EventLog.logError("ABaseScreen.keyPressed", e.getMessage(), e.getClass().getName());
            AppUtils.logErrorWithTag(23, describeKey(keyCode), e);
        } catch (OutOfMemoryError e) {
            client.handleOutOfMemory(e);
        }
    }

    /** Performs the given action. */
    protected void handleAction(int action, Object data) {
        switch (action) {
            case 1:
            EventLog.log("Show Inbox");
            client.setScreen(RecordCache.inboxStore.listener);
            break;

            case 2:
            EventLog.log("Show Feeds");
            client.setScreen(RecordCache.feedStore.listener);
            break;

            case 3:
            client.setScreen(RecordCache.mobStore.listener);
            break;

            case 4:
            client.openMessage(1, (Message) data, false);
            break;

            case 5:
            EventLog.log("Show Contacts");
            // A new contacts screen is created on every request, replacing the store's listener.
            RecordCache.contactStore.listener = new MailboxScreen(client,
                RecordCache.contactStore);
            client.setScreen(RecordCache.contactStore.listener);
            break;

            case 6:
            client.setScreen(client.homeScreen);
            break;

            case 30:
            {
                StringBuffer label = new StringBuffer();
                label.append("To find or add feeds, please visit ");
                label.append("our web site");
                label.append(" at ");
                client.appendLink(label, "feeds.do", "http://www.nimbus.example/feeds.do");
                client.setScreen(ContentScreen.openSingleText(client, "Add Feed", label.toString()));
            }
            break;

            case 29:
            client.setScreen(FormScreen.newAddAccount(client));
            break;

            case 81:
            client.setScreen(FormScreen.newStatus(client));
            break;

            case 51:
            // The data for this action must be the URL string; action 61 passes an empty string
            // instead.
            client.openPlatformUrl((String) data);
            break;

            case 61:
            client.openPlatformUrl("");
            break;

            case 54:
            client.goBack();
            break;

            case 7:
            client.scheduleAndShow(2, null);
            break;

            case 9:
            handleFire(Canvas.FIRE);
            break;

            case 8:
            EventLog.log("Edit Settings");
            client.setScreen(FormScreen.newSettings(client));
            break;

            case 58:
            client.setScreen((BaseScreen) data);
            break;

            case 24:
            client.openMessage(5, (Message) data, false);
            break;

            case 10:
            EventLog.log("View Help");
            // Does nothing when the screen has no help; without helpText, the generic help form is
            // shown.
            if (hasHelp) {
                if (helpText == null) {
                    client.setScreen(FormScreen.newHelp(client));
                } else {
                    client.setScreen(ContentScreen.openSingleText(client, "Help", helpText));
                }
            }
            break;

            case 28:
            client.showMain();
            break;

            case 68:
            client.logout();
            break;

            case 83:
            {
                StringBuffer label = new StringBuffer();
                label.append("To manage SMS text alerts for new email, " +
                    "please ");
                client.appendLink(label, "members/email/loadSmsNotifyPolicy.do",
                    "visit our web site");
                label.append('.');
                client.setScreen(ContentScreen.openSingleText(client, "SMS Alerts",
                    label.toString()));
            }
            break;

            case 11:
            // Exit shows the splash first, then schedules client event 6.
            client.showSplash();
            client.scheduleEvent(6, null);
            break;
        }
    }
}
