/*
 * Draws one of three screens picked by kind: 0 paints only an open menu, 1 shows word-wrapped text
 * under a title bar and scrolls it with the keys, and 2 shows an image that the arrow keys pan,
 * with Back returning to a saved screen. Platform key and pointer callbacks go through handleKey
 * and handlePointer, which log any exception; keys go to the pop-up menu while one is open and to
 * overridable hooks otherwise. Static state, guarded by LOCK and shared by every instance, holds a
 * queue of progress rows: show makes a row current or queues it, dismiss and advance move on, and
 * only a MailListScreen set through setCurrent is repainted. Commands added through addCommand are
 * tracked so that closing the menu can restore them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base canvas that shows either scrollable text or an image, an optional
 * pop-up command menu, and keeps a shared queue of progress rows.
 */
public class DialogCanvas extends Canvas implements CommandListener {
    /**
     * Named after the constructor's title and used only to log exceptions caught during painting
     * and input.
     */
    public final AppException logger;

    /**
     * Both buffer fields are null when the platform double-buffers the canvas; otherwise paint
     * draws into this same-size image and then copies it to the screen.
     */
    public final Image backBuffer;
    public final Graphics bufferGraphics;

    public final UiController app;
    public final int width;
    public final int height;

    /**
     * Index of the first wrapped line shown in kind 1; onKeyUp keeps it between 0 and lines minus
     * linesPerPage.
     */
    private int scrollOffset = 0;

    private final int kind;

    /**
     * Kind 1 layout: header, char[] body, Vector of wrapped lines, Integer scrollbar width. Kind 2
     * layout: Displayable to return to, Image or null, Integer pan X, Integer pan Y.
     */
    public Object[] data;

    /**
     * Monitor for current, pending and currentScreen in the static progress methods.
     */
    private static final Object LOCK = new Object();
    public static final Vector pending = new Vector();
    public static Object[] current = null;
    private static Displayable currentScreen = null;
    private static final Command CMD_BACK = new Command("Back", Command.BACK, 2);

    public boolean keyHeld = false;
    public boolean pointerHeld = false;
    private String title = null;
    private Command[] options = null;
    /**
     * -1 means no menu; hasMenu also needs a non-null title and at least one option.
     */
    private int selection = -1;
    public static final Command CMD_SELECT = new Command("Select", Command.SCREEN, 1);
    public static final Command CMD_CANCEL = new Command("Cancel", Command.BACK, 2);
    /**
     * Each Command is both key and value; resetMenu re-adds the keys in Hashtable order, which may
     * differ from the order they were added in.
     */
    private final Hashtable registeredCommands = new Hashtable();

    public DialogCanvas(UiController app, String title) {
        this(app, title, 0, null);
    }

    public DialogCanvas(UiController app, String title,
                        final String header, final String body) {
        this(app, title, 1, new Object[] { header, body });
    }

    public DialogCanvas(UiController app, Displayable displayable) {
        // Image mode: data[1] starts null, so nothing is drawn until an Image is stored there;
        // both pans start at 0.
        this(app, "VIS", 2,
                new Object[] { displayable, null, AppException.cachedInteger(0), AppException.cachedInteger(0) });
    }

    public DialogCanvas(UiController app, String title,
                        int kind, Object[] data) {
        this.kind = kind;
        this.app = app;
        this.logger = AppException.create(title);

        // Fixed at construction; only the image branch of paintBody reads getWidth and getHeight
        // again.
        width = this.getWidth();
        height = this.getHeight();

        Image backImage;
        Graphics backGraphics;
        if (!this.isDoubleBuffered()) {
            backImage = Image.createImage(width, height);
            backGraphics = backImage.getGraphics();
        } else {
            backImage = null;
            backGraphics = null;
        }
        this.backBuffer = backImage;
        this.bufferGraphics = backGraphics;

        // Replaces the caller's two-element array with the four-element layout used by paintBody
        // and onKeyUp.
        if (this.kind == 1) {
            final String header = (String) data[0];
            String body = (String) data[1];
            char[] content = (body == null ? new char[0] : body.toCharArray());

            // For example, width 240 gives 720 / 100 = 7 px, so textWidth is 240 - 4 - 7 = 229.
            int scrollbarWidth = 3 * width / 100;

            Font font = this.app.settings.getPrimaryFont();
            int lineHeight = font.getHeight();
            int textWidth  = width - 4 - scrollbarWidth;

            // Each element is an int[2], as the padding entries below show; the Vector goes
            // unchanged to drawCharLines and drawScrollBar.
            Vector out = AppException.wrapLines(content, content.length, font, textWidth);
            int count = out.size();
            int lines = linesPerPage(lineHeight);
            // For example, 15 lines per page and 4 wrapped lines give diff 11 and 5 blank entries
            // inserted at the top; none are added at the bottom.
            if (count < lines) {
                // Pad with empty lines so short text is centred vertically.
                int diff = lines - count;
                int beginning = diff / 2;
                for (int i = 0; i < beginning; ++i) {
                    out.insertElementAt(new int[2], 0);
                }
            }
            data = new Object[] { header, content, out, AppException.cachedInteger(scrollbarWidth) };
        } else if (this.kind == 2) {
            // Image mode keeps the caller's array and adds Back through the overridden addCommand,
            // so resetMenu restores it too.
            this.data = data;
            this.addCommand(CMD_BACK);
            return;
        }
        this.data = data;
    }

    /**
     * One line height is held back: height 320 and line height 20 give (320 - 20 + 1) / 20 = 15
     * lines, not 16.
     */
    public int linesPerPage(int lineHeight){
        return (this.height - lineHeight + 1) / lineHeight;
    }

    /**
     * Kind 0 draws nothing here, so only paintMenu affects the buffer.
     */
    public void paintBody(Graphics g) {
        if (this.kind == 1) {
            String header = (String) data[0];
            char[] content = (char[]) data[1];
            Vector out = (Vector) data[2];
            int scrollbarWidth = ((Integer) data[3]).intValue();

            Font bodyFont = this.app.settings.getPrimaryFont();
            Font headerFont = this.app.settings.getSecondaryFont();

            int lineHeight = bodyFont.getHeight();
            int linesPerPage = linesPerPage(lineHeight);

            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, width, height);

            // paintTitle runs first, as an argument, and its return value is the top of the text
            // area.
            paintLines(g, content, out, scrollbarWidth, bodyFont,
                    linesPerPage, paintTitle(g, header, headerFont));


        } else if (this.kind == 2) {
            Image image = (Image) data[1];
            if (image != null) {
                // A null pan counts as 0.
                int panX = (data[2] == null ? 0 : ((Integer) data[2]).intValue());
                int panY = (data[3] == null ? 0 : ((Integer) data[3]).intValue());

                g.setColor(0x00FFFFFF);
                int w = this.getWidth();
                int h = this.getHeight();
                g.fillRect(0, 0, w, h);
                // Each pan step moves the image 5 px from centre; panX 2 draws it 10 px right of
                // the middle.
                int x = (w / 2) + (panX * 5);
                int y = (h / 2) + (panY * 5);
                g.drawImage(image, x, y, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    public final void paintLines(Graphics g, char[] content, Vector out, int scrollbarWidth, Font font,
                                 int linesPerPage, int bodyY) {
        // With no body text, the background and title are already drawn but no lines or scroll bar
        // are.
        if (content == null || content.length <= 0) {
            return;
        }
        g.setFont(font);
        g.setColor(0x00333399);

        boolean scrollbarVisible = false;
        int marginX = 2;
        // The scroll bar shows only when the text is longer than one page; otherwise half its
        // width is added to the left margin, so scrollbarWidth 7 gives marginX 2 + 3 = 5.
        if (out.size() > linesPerPage) {
            scrollbarVisible = true;
        } else {
            marginX += scrollbarWidth / 2;
        }
        AppException.drawCharLines(g, content, out, font, this.scrollOffset, linesPerPage, marginX, bodyY);

        if (scrollbarVisible) {
            // The bar fills the right-hand strip from the title's lower edge to the bottom of the
            // screen.
            AppException.drawScrollBar(g, (this.width - scrollbarWidth), bodyY, scrollbarWidth, (this.height - bodyY), out.size(), this.scrollOffset, linesPerPage);
        }
    }

    // Paints the title bar and returns the y just below it.
    public final int paintTitle(Graphics g, final String header, Font titleFont) {
        // With a font 18 px high, the bar fills rows 0 to 17, the line is drawn at y 18, and 19 is
        // returned.
        int titleHeight = titleFont.getHeight();
        int w = width;

        g.setColor(0x00C3D9FF);
        g.fillRect(0, 0, w, titleHeight);
        g.setFont(titleFont);
        g.setColor(0x00333399);
        AppException.drawString(g, header, (w / 2), 1, (Graphics.TOP | Graphics.HCENTER));

        int y = titleHeight;
        g.setColor(0x00000000);
        g.drawLine(0, y, this.width, y);
        ++y;
        return y;
    }

    // Renders the content, through the back buffer when the canvas is not double buffered.
    public final void paint(Graphics g) {
        try {
            Graphics realG = g;

            if (!this.isDoubleBuffered()) {
                // On platforms without double buffering, all drawing goes to the back image until
                // the final copy.
                g = this.bufferGraphics;
            }

            paintBody(g);

            // Drawn after the body so the menu lies on top of it.
            paintMenu(g);

            if (this.isDoubleBuffered()) {
                return;
            }
            // Make the contents visible in the View.
            realG.drawImage(this.backBuffer, 0, 0, (Graphics.TOP | Graphics.LEFT));
        } catch (Exception t) {
            // Any Exception is logged and not rethrown, so it never reaches the platform's paint
            // call.
            this.logger.logError("dp", t);
        }
    }

    /**
     * Empty hook for subclasses; the base class acts on key releases only.
     */
    public void onKeyDown(int keyCode, int gameAction) {
    }

    /**
     * Returns early, without a repaint, whenever nothing changed, including kind 0 and keys at a
     * scroll limit.
     */
    public void onKeyUp(int keyCode, int gameAction) {
        if (this.kind == 1) {
            switch (gameAction) {
                case Canvas.UP:
                    if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    } else {
                        return;
                    }
                    break;

                case Canvas.DOWN: {
                    Vector out = (Vector) data[2];

                    int linesPerPage = linesPerPage(app.settings.getPrimaryFont().getHeight());

                    if ((this.scrollOffset + linesPerPage) < out.size()) {
                        this.scrollOffset++;
                    } else {
                        return;
                    }
                    break;
                }

                case Canvas.FIRE:
                    // FIRE passes the controller's continue command on as if it came from this
                    // screen.
                    this.app.commandAction(UiController.continueCommand, this);
                    return;

                default:
                    return;
            }
        } else if (this.kind == 2) {
            // Digit keys are filtered by key code before the game action is read, so a digit that
            // maps to an arrow does not pan.
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    return;

                default: {
                    Integer offsetX = (Integer) data[2];
                    Integer offsetY = (Integer) data[3];
                    switch (gameAction) {
                        case Canvas.UP:
                            // UP raises panY, and since y is h / 2 + panY * 5, the image moves
                            // down; LEFT likewise moves it right.
                            this.data[3] = AppException.cachedInteger(offsetY.intValue() + 1);
                            break;

                        case Canvas.LEFT:
                            this.data[2] = AppException.cachedInteger(offsetX.intValue() + 1);
                            break;

                        case Canvas.RIGHT:
                            this.data[2] = AppException.cachedInteger(offsetX.intValue() - 1);
                            break;

                        case Canvas.DOWN:
                            this.data[3] = AppException.cachedInteger(offsetY.intValue() - 1);
                            break;
                    }
                    break;
                }
            }
        } else {
            return;
        }

        this.repaint();
    }

    /**
     * While a menu is open it takes every key event, so onKeyDown and onKeyUp are not called.
     */
    public final void handleKey(int keyCode, boolean pressed) {
        try {
            int gameAction = 0;
            try {
                // getGameAction throws IllegalArgumentException for key codes that are not valid.
                gameAction = this.getGameAction(keyCode);
            } catch (IllegalArgumentException ignore) {
                // Keys without a game action keep 0.
            }

            if (hasMenu()) {
                this.handleMenuKey(pressed, keyCode, gameAction);
            } else if (pressed) {
                this.onKeyDown(keyCode, gameAction);
            } else {
                this.onKeyUp(keyCode, gameAction);
            }
        } catch (Exception t) {
            this.logger.logError((pressed ? "kp" : "kr"), t);
        }
    }

    // Input processors to push events to specific methods

    public final void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    /**
     * Pointer types are 0 press, 1 release, 2 drag; drag coordinates are not passed on.
     */
    public final void pointerPressed(int x, int y) {
        handlePointer(x, y, 0);
    }

    public final void pointerReleased(int x, int y) {
        handlePointer(x, y, 1);
    }

    public final void pointerDragged(int x, int y) {
        handlePointer(x, y, 2);
    }

    public final void handlePointer(int x, int y, int type) {
        try {
            if (type == 0) {
                this.onPointerPressed(x, y);
            } else if (type == 1) {
                this.onPointerReleased(x, y);
            } else if (type == 2) {
                this.onPointerDragged();
            }
        } catch (Exception t) {
            this.logger.logError((type == 0) ? "pp"
                    : (type == 1) ? "pr" : "pd", t, false);
        }
    }

    // Can be implemented by subclasses of DialogCanvas...

    public void onPointerDragged() {
    }

    public void onPointerReleased(int x, int y) {
    }

    public void onPointerPressed(int x, int y) {
    }

    /**
     * Static so that any screen can draw a progress row; returns the y just below the row, or y
     * unchanged for a null row.
     */
    public static int paintRow(Graphics g, int y, final int width, final Object[] row, Font font) {
        if (row == null) {
            return y;
        }
        final int height = font.getHeight();

        final String text = textOf(row);
        final int percent = percentOf(row);

        g.setColor(0x00C3D9FF);

        // The net fill is width minus ((100 - percent) * width) / 100: width 240 at 33% gives 79 +
        // (161 - 160) = 80 px, at 0% gives 0, at 100% gives 240.
        int fullWidth = (width * percent) / 100;
        int emptyWidth = (width - fullWidth);
        emptyWidth -= ((100 - percent) * width) / 100;
        g.fillRect(0, y, fullWidth + emptyWidth, height);

        g.setColor(0x00000000);
        g.setFont(font);

        // Text is centred on the full row width, not on the filled part.
        if (text != null && text.length() > 0) {
            AppException.drawString(g, text, (width / 2), y, Graphics.TOP | Graphics.HCENTER);
        }

        y += height;
        return y;
    }

    /**
     * A row that is already current only repaints; with no current row it takes the slot;
     * otherwise it is queued once, since contains compares arrays by identity.
     */
    public static void show(Object[] row) {
        synchronized (LOCK) {
            if (current != null && current == row) {
                repaintCurrent();
            } else if (current == null) {
                current = row;
                repaintCurrent();
            } else {
                if (! pending.contains(row)) {
                    pending.addElement(row);
                }
            }
        }
    }

    /**
     * The current row stays current here, with its final state repainted, and a new thread runs
     * ActionTask(9); a row that is not current just leaves the queue, and a missing one is a
     * no-op.
     */
    public static void dismiss(Object[] row) {
        synchronized (LOCK) {
            if (current != null && current == row) {
                repaintCurrent();
                Thread thread = new Thread(new ActionTask(9));
                thread.start();
            } else {
                pending.removeElement(row);
            }
        }
    }

    /**
     * Records the screen that repaintCurrent may repaint; it does not change what the display
     * shows.
     */
    public static void setCurrent(Displayable d) {
        synchronized (LOCK) {
            currentScreen = d;
        }
    }

    public static Object[] getCurrent() {
        synchronized (LOCK) {
            return current;
        }
    }

    /**
     * Blocks the calling thread for 5000 ms without holding LOCK, then makes the head of the queue
     * current, or clears current if the queue is empty.
     */
    public static void advance() {
        AppException.sleepMillis(5000L);

        synchronized (LOCK) {
            if (pending.isEmpty()) {
                current = null;
            } else {
                current = (Object[]) pending.firstElement();
                pending.removeElementAt(0);
            }
        }
        repaintCurrent();
    }

    /**
     * Called from inside show and dismiss while LOCK is held; Java monitors are re-entrant, so
     * taking it again does not block.
     */
    private static void repaintCurrent() {
        synchronized (LOCK) {
            if (currentScreen != null) {
                // Only a MailListScreen current screen is repainted; any other screen is left alone.
                if (currentScreen instanceof MailListScreen) {
                    ((Canvas) currentScreen).repaint();
                }
            }
        }
    }

    /**
     * Row layout read by textOf and percentOf: String text, then Integer percent.
     */
    public static Object[] newPayload() {
        return new Object[] { "", AppException.cachedInteger(0) };
    }

    /**
     * Null rows are ignored; both fields change under the row's own monitor before the row is
     * shown or queued.
     */
    public static void updateProgress(Object[] row, final String text, final int percent) {
        if (row == null) {
            return;
        }
        synchronized (row) {
            row[0] = text;
            row[1] = AppException.cachedInteger(percent);
        }
        show(row);
    }

    /**
     * Sets the row to 100% before dismiss, so the last repaint of a current row shows it full.
     */
    public static void finishProgress(Object[] row, final String text) {
        if (row == null) {
            return;
        }
        synchronized (row) {
            row[0] = text;
            row[1] = AppException.cachedInteger(100);
        }
        dismiss(row);
    }

    // Text for the top row
    public static String textOf(Object[] row) {
        return (String) row[0];
    }

    // The percentage in progress
    public static int percentOf(Object[] row) {
        return ((Integer) row[1]).intValue();
    }

    /**
     * While a menu is open, only Cancel and Select are handled and any other command is ignored.
     */
    public final void commandAction(Command c, Displayable d) {
        if (hasMenu()) {
            if (c == CMD_CANCEL) {
                resetMenu();
                repaint();
            } else if (c == CMD_SELECT) {
                activateSelected();
            }
        } else {
            this.onCommand(c);
        }
    }

    /**
     * Base behaviour: Back in image mode shows the saved screen in data[0]; subclasses that
     * override this lose that unless they call it.
     */
    public void onCommand(Command c) {
        if (this.kind == 2 && c == CMD_BACK) {
            this.app.show((Displayable) this.data[0]);
        }
    }

    public boolean allowsBack() {
        return true;
    }

    public boolean allowsCancel() {
        return true;
    }


    // Menu-related methods

    private void paintMenu(Graphics g) {
        if (!hasMenu()) {
            return;
        }

        Command[] options = this.options;
        String title = this.title;
        int selection = this.selection;
        // For example, 3 options give 4 rows, and a 20 px line gives menuHeight 4 * 20 + 1 = 81.
        int optionCount = options.length + 1; // +1 for the title.

        Font font = app.settings.getPrimaryFont();
        int lineHeight = font.getHeight();
        int menuHeight = lineHeight * optionCount + 1;
        // Centred vertically and set to 0 when the menu is taller than the screen.
        int y = (height / 2) - (menuHeight / 2);

        if (y < 0) {
            y = 0;
        }

        // Width of the widest of the title and option labels, plus 10 px of padding below.
        int menuWidth = AppException.stringWidth(font, title);
        Command command;

        {
            for (int i = 0; i < options.length; ++i) {
                command = options[i];
                int labelWidth = AppException.stringWidth(font, command.getLabel())
;
                if (menuWidth < labelWidth) {
                    menuWidth = labelWidth;
                }
            }
        }

        // Centre the menu horizontally.
        int menuPadding = 10;
        menuWidth += menuPadding;
        int x = (width / 2) - (menuWidth / 2);
        if (x < 0) {
            x = 0;
        }

        int padding = 5;

        g.setColor(0x00FFFFFF);
        g.fillRect(x, y, menuWidth, menuHeight);
        int textX = x + padding;
        int top = y;

        // Title as header/title bar.
        g.setColor(0x00ADD8E6);
        g.fillRect(x, y, menuWidth, lineHeight);

        g.setColor(0x00000000);
        // Centred on the screen, which matches the menu's middle unless x was set to 0.
        AppException.drawString(g, title, width / 2, top, Graphics.TOP | Graphics.HCENTER);

        // Title-option separating line.
       y += lineHeight;
       // textX + menuWidth - padding equals x + menuWidth, so the line reaches the menu's right
       // edge.
       g.drawLine(x, y, textX + menuWidth - padding, y);

        // Options/body.
        y += 1;
        for (int i = 0; i < options.length; ++i) {
            command = options[i];
            String label = command.getLabel();
            if (i == selection) {
                g.setColor(0x00B5EDBC);
                g.fillRect(x, y, menuWidth, lineHeight);
                g.setColor(0x00000000);
            }
            AppException.drawString(g, label, textX, y, Graphics.TOP | Graphics.LEFT);

            // Options-option separating line.
            g.drawLine(x, y, textX + menuWidth - padding, y);
            y += lineHeight;
}

        // Outline.
        g.setColor(0x00000000);
        g.drawRect(x, top, menuWidth, menuHeight);
    }

    private boolean hasMenu() {
        Command[] options = this.options;
        String title = this.title;
        int selection = this.selection;
        if (options == null || title == null || options.length <= 0 || selection == -1) {
            return false;
        }
        return true;
    }

    /**
     * SELECT and CANCEL are removed through super, so they never enter registeredCommands, and
     * every tracked command is put back.
     */
    private void resetMenu() {
        title = null;
        options = null;
        selection = -1;

        super.removeCommand(CMD_SELECT);
        super.removeCommand(CMD_CANCEL);

        for (Enumeration elements = registeredCommands.keys();
                elements.hasMoreElements(); ) {
            Command c = (Command) elements.nextElement();
            super.addCommand(c);
        }
    }

    /**
     * Only releases act; digit, star and pound releases are ignored too.
     */
    private void handleMenuKey(boolean pressed, int keyCode, int gameAction) {
        int selection;
        if (pressed) {
            // We don't care about presses.
            return;
        } else {
            switch (keyCode) {
                case KEY_NUM0:
                case KEY_NUM1:
                case KEY_NUM2:
                case KEY_NUM3:
                case KEY_NUM4:
                case KEY_NUM5:
                case KEY_NUM6:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                case KEY_POUND:
                case KEY_STAR:
                    return;
            }
        }

        switch (gameAction) {
            case UP:
                // UP and DOWN stop at the first and last option without a repaint.
                if ((selection = this.selection) > 0) {
                    this.selection = selection - 1;
                } else {
                    return;
                }
                break;

            case DOWN:
                if ((selection = this.selection) < this.options.length - 1) {
                    this.selection = selection + 1;
                } else {
                    return;
                }
                break;

            case FIRE:
                activateSelected();
                return;

            default:
                return;
        }
        repaint();
    }

    /**
     * Indexes options with the current selection, so it is called only where hasMenu is true: from
     * commandAction and from handleMenuKey.
     */
    private void activateSelected() {
        // The command runs before the menu is cleared; the repaint then removes the closed menu.
        onCommand(options[this.selection]);
        resetMenu();
        repaint();
    }



    /**
     * Final so that every command a subclass adds is tracked and comes back after the menu closes.
     */
    public final void addCommand(Command c) {
        registeredCommands.put(c, c);
        super.addCommand(c);
    }

    /**
     * Dropped from tracking as well, so resetMenu does not add it back.
     */
    public final void removeCommand(Command c) {
        registeredCommands.remove(c);
        super.removeCommand(c);
    }
}
