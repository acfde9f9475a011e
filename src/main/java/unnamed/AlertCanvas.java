/*
 * Shows a full-screen popup canvas in one of five modes (plain, confirmation text, panned image
 * viewer, splash logo, and progress with a percentage bar), and also runs a static, app-wide queue
 * of small status records. Each instance keeps its mode-specific state in the Object array data,
 * whose slot layout the constructor fixes per mode and which the static progress helpers read
 * while holding a lock on that array. Painting goes through paint, which draws into an off-screen
 * image when the platform lacks double buffering, then calls paintBody and paintMenu. Key, pointer
 * and command events go to an in-canvas menu when one is open, and otherwise to mode-specific
 * handlers. The static queue holds one current status record and a pending list guarded by lock,
 * and repaints the active display when the current record changes.
 */
package unnamed;

import com.mivelix.FMain;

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
 * Instances come from the mode-specific constructors, which all delegate to the four-argument
 * constructor; one static instance in splash mode is created when the class loads.
 */
public class AlertCanvas extends Canvas implements CommandListener {

    /**
     * Pending popup queue
     */
    public static final Vector pending = new Vector();

    /**
     * Current popup being shown
     */
    public static Object[] current = null;

    /**
     * Lock for synchronization
     */
    private static final Object lock = new Object();

    /**
     * Reference to current active display for repaint purposes
     */
    private static Displayable activeDisplay = null;

    /**
     * Added only in image viewer mode, where handleCommand answers it by showing the display held
     * in data[0].
     */
    private static final Command backCommand = new Command("Back",
    Command.BACK, 2);

    /**
     * Added to a progress popup only when it has a display to go back to; choosing it marks the
     * popup closed.
     */
    private static final Command closeCommand = new Command("Cancel",
    Command.CANCEL, 1);

    public boolean downHeld = false;

    public boolean upHeld = false;

    /**
     * Mode-specific state: confirm holds title, wrapped text chars and line chunks; progress
     * extends that to twelve slots set up in the constructor; viewer holds back display, image and
     * two pan offsets; other modes keep the array passed in.
     */
    public Object data[];

    /**
     * Screen size is read once at construction; margin, 3% of the width, doubles as the scrollbar
     * width and the text inset.
     */
    public final int width, height, margin;

    public final UiController owner;

    public final AppException errorHandler;

    /**
     * Horizontal inset of the progress bar, 2% of the screen width
     */
    public final int padding;
    // values used in draw operations
    public final Graphics bufferGraphics; // null if using native double buffering

    public final Image buffer; // null if using native double buffering

    /**
     * One of the MODE_ constants, fixed at construction; it selects the data layout, the painting
     * branch and the key handling.
     */
    public final int mode;

    /**
     * Counts lines of height h that fit as (height - h + 1) / h, so height 320 and h 16 give 305 /
     * 16 = 19; progress mode gives up two more rows for its bar, leaving 17.
     */
    public int getVisibleRows(int h)
    {
        int rv = ((height - h + 1) / h);
        if(mode == MODE_PROGRESS) rv-=2;
        return rv;
    }
    /**
     * MODE_SCREEN has no case in paintBody, onKeyRelease or handleCommand, so a plain popup paints
     * and handles nothing itself.
     */
    public static final int MODE_SCREEN = 0;
    public static final int MODE_CONFIRM = 1;
    public static final int MODE_BROWSER = 2;
    public static final int MODE_SPLASH = 3;
    public static final int MODE_PROGRESS = 4;
    // state for the popup menu
    private String title = null;
    /**
     * Menu state; the menu counts as open only while title, a non-empty item array and a selected
     * index other than -1 are all set, as hasMenu checks.
     */
    private Command[] menuItems = null;
    private int selectedIndex = -1;
    /**
     * Commands for the in-canvas menu; commandAction maps them to choosing or dismissing the
     * highlighted item.
     */
    public static final Command selectCommand = new Command("Select",
    Command.SCREEN, 1);

    public static final Command cancelCommand = new Command("Cancel",
    Command.BACK, 2);

    /**
     * Index of the first wrapped line drawn in confirm and progress modes; onKeyRelease keeps it
     * between 0 and the chunk count minus the visible rows.
     */
    private int scrollPos = 0;

    /**
     * Mirrors the commands added through addCommand and not yet removed, so clearMenu can put them
     * back on the canvas.
     */
    private final Hashtable commandMap = new Hashtable();

    /**
     * Built at class load in splash mode with no owner and no data; splash painting uses neither.
     */
    private static final AlertCanvas instance = new AlertCanvas();

    /**
     * Returns the singleton instance.
     */
    public static final AlertCanvas getInstance() {
        return instance;
    }

    /**
     * Creates the singleton instance, which shows the logo.
     */
    private AlertCanvas() {
        this(null, "SS", MODE_SPLASH, null);
    }

    /**
     * Creates a progress popup
     *
     * @param owner		 UI for program execution
     * @param display	  stored display, returned by getDisplay
     * @param backto	  display shown when the popup is cancelled
     * @param title		 popup title
     * @param message	  popup text
     */
    public AlertCanvas(UiController owner, Displayable display, Displayable backto,
            String title, String message) {
        // Packs title, message and both displays in the order the four-argument constructor reads
        // them before it rebuilds data into the progress layout.
        this(owner, "PS", MODE_PROGRESS, new Object[]{title, message, display,
            backto});
    }

    /**
     * Creates a plain popup
     *
     * @param owner		 UI for program execution
     * @param kind		 name of the error handler
     */
    public AlertCanvas(UiController owner, String kind) {
        this(owner, kind, MODE_SCREEN, null);
    }

    /**
     * Creates a confirmation popup
     *
     * @param owner		 UI for program execution
     * @param kind		 name of the error handler
     * @param title		 popup title
     * @param text		 popup text
     */
    public AlertCanvas(UiController owner, String kind, String title, String text) {
        this(owner, kind, MODE_CONFIRM, new Object[]{title, text});
    }

    /**
     * Creates an image viewer popup
     *
     * @param owner UI for program execution
     * @param back  display to return to
     */
    public AlertCanvas(UiController owner, Displayable back) {
        // Starts with no image, so paintBody draws nothing until slot 1 holds an Image, and with
        // both pan offsets at zero.
        this(owner, "VIS", MODE_BROWSER, new Object[]{back, null, AppException.cachedInteger(0), AppException.cachedInteger(0)});
    }

    /**
     * Replaces the data object, under a lock
     *
     * @param n new data
     */
    public final void setData(Object[] n) {
        // Locks the array being replaced, the object that readers of the old state also lock;
        // readers that fetch data afterwards lock the new array instead.
        synchronized (data) {
            data = n;
        }
    }

    /**
     * Every other constructor ends here; it fixes mode, owner and sizes, sets up the off-screen
     * buffer when needed, and for confirm and progress turns the raw title and message into the
     * wrapped layout stored in data.
     */
    public AlertCanvas(UiController owner, String kind, int mode, Object[] data) {
        this.mode = mode;

        this.owner = owner;

        this.errorHandler = AppException.create(kind);

        width = getWidth();
        height = getHeight();
        // Integer percentages: a 240-pixel-wide screen gives margin 7 and padding 4.
        margin = width * 3 / 100;
        padding = width * 2 / 100;

        final Graphics g;
        // Without native double buffering, paint draws the whole frame into this image and then
        // copies it to the screen in one step.
        if (!(isDoubleBuffered())) {
            // no native double buffering: paint into an off-screen image
            buffer = Image.createImage(width, height);
            g = buffer.getGraphics();
        } else {
            buffer = null;
            g = null;
        }
        bufferGraphics = g;
        if (this.mode == MODE_CONFIRM || this.mode == MODE_PROGRESS) {
            // breaks the text into lines
            final String titleText = (String) data[0];
            final String message;
            // A null message becomes an empty char array, which makes paintText draw nothing and
            // moves the progress bar toward the middle.
            final char[] text = (message = (String) data[1]) == null ? new char[0] : message.toCharArray();
            final Font f = owner.settings.getPrimaryFont();
            final int lineHeight = f.getHeight();
            // The wrap width leaves 2 pixels at each edge plus the margin reserved for a
            // scrollbar; the result holds one entry per output line.
            final Vector chunks = AppException.wrapLines(text, text.length, f, width - 2 - margin - 2);
            final int numLines = chunks.size();
            final int pageLines = getVisibleRows(lineHeight);
            // Short text is centred vertically by prepending half the spare rows as empty int[2]
            // entries: 17 visible rows and 5 text lines give 6 blank lines on top.
            if (numLines < pageLines) {
                final int dummyCount = (pageLines - numLines);
                for (int i = 0; i < dummyCount / 2; i++) {
                    chunks.insertElementAt(new int[2], 0);
                }
            }
            if (this.mode == MODE_PROGRESS) {
                final Object display = data[2];
                final Object back = data[3];
                // Progress state starts open, at 0%, with no samples, no total or completed weight
                // and the next sample index at 0.
                final Boolean isClosed = FMain.boolFalse;
                final Integer percent = AppException.cachedInteger(0);
                final int[] samples = {};
                final Integer sampleCount = AppException.cachedInteger(0);
                final Integer nextSample = AppException.cachedInteger(0);
                final Integer weightTotal = AppException.cachedInteger(0);
                final Integer completedWeight = AppException.cachedInteger(0);
                // The cancel command is offered only when there is a display to return to, since
                // handleCommand shows that display.
                if (back != null) {
                    addCommand(AlertCanvas.closeCommand);
                }
                // Every static progress helper indexes this order: 5 closed flag, 6 percent, 7
                // sample weights, 8 sample count, 9 total weight, 10 completed weight, 11 next
                // sample.
                this.data = new Object[]{titleText, text, chunks, display, back, isClosed, percent, samples, sampleCount, weightTotal, completedWeight, nextSample};
            } else {
                this.data = new Object[]{titleText, text, chunks};
            }
        } else {
            // Screen, splash and viewer modes keep the caller's array unchanged; the singleton
            // passes null.
            this.data = data;
            if (this.mode == MODE_BROWSER) {
                addCommand(backCommand);
            }
        }
    }

    /**
     * Draws the popup to the native graphics object
     *
     * @param g
     */
    public void paintBody(Graphics g) {
        Image image;
        switch (mode) {
            case MODE_BROWSER:
                // Pan offsets move the image 5 pixels per step from the screen centre; with no
                // image set the switch breaks and nothing is drawn.
                if ((image = (Image) data[1]) != null) {
                    final int panX = data[2] == null ? 0 : ((Integer) data[2]).intValue();
                    final int panY = data[3] == null ? 0 : ((Integer) data[3]).intValue();
                    g.setColor(0xFFFFFF);
                    final int w = getWidth(), h = getHeight();
                    g.fillRect(0, 0, w, h);
                    g.drawImage(image, w / 2 + panX * 5, h / 2 + panY * 5,
                            Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            case MODE_SPLASH:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
                try {
                    // The logo is loaded again on every paint; a failed load, including running
                    // out of memory, is ignored and leaves the white background.
                    if ((image = Image.createImage("/com/mivelix/email/logo.png")) == null) {
                        return;
                    }
                    g.drawImage(image, width / 2, height / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } catch (final Exception e) {
                } catch (final OutOfMemoryError e) {
                }
                return;
            case MODE_CONFIRM:
            case MODE_PROGRESS: {
                final String title = (String) data[0];
                final char[] chars = (char[]) data[1];
                final Vector chunks = (Vector) data[2];
                final Font f = owner.settings.getPrimaryFont();
                final int h = f.getHeight();
                final Font font = owner.settings.getSecondaryFont();
                final int numLines = getVisibleRows(h);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
                // paintTitle returns the first y below the title bar, where the text starts.
                final int ty = paintTitle(g, title, font);
                // do text first
                paintText(g, chars, chunks, margin, f, numLines, ty);
                int barY;
                if (mode == MODE_PROGRESS) {
                    final int percent = ((Integer) data[6]).intValue();
                    // With text the bar sits right under the visible rows; with no text it sits
                    // one line above the middle of the area below the title, e.g. (320 - 17) / 2 -
                    // 16 = 135.
                    if(chars.length>0)
                        barY = ty + numLines*h;
                    else
                        barY = ((height - ty) / 2) - h;
                    final int progWidth = width - padding * 2;
                    final int wide;
                    // When the text scrolls, the bar is shortened by the scrollbar width so it
                    // ends left of the scrollbar column.
                    if(chunks.size()>numLines) wide = progWidth-margin;
                    else wide = progWidth;
                    g.setColor(0x333399);
                    g.fillRect(padding, barY, wide , h);
                    // The filled part is wide * percent / 100, e.g. 232 * 45 / 100 = 104 pixels;
                    // at 0% only the empty bar is drawn.
                    if(percent>0)
                    {
                        g.setColor(0xFF9900);
                        g.fillRect(padding, barY, wide * percent / 100, h);
                    }
                    g.setFont(f);
                    g.setColor(0xFFFFFF);
                    AppException.drawString(g, percent + "%", width / 2, barY, Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }
        }
    }

    /**
     * Draws the window of wrapped lines starting at scrollPos; when they don't all fit, a
     * scrollbar sbWidth wide goes at the right edge, otherwise the text shifts right by half that
     * width to stay centred.
     */
    public final void paintText(Graphics g, char chars[], Vector chunks, int sbWidth,
            Font f, int numLines, int y) {
        if (chars == null || chars.length <= 0) {
            return;
        }
        g.setFont(f);
        g.setColor(0x333399);
        final boolean scroll = chunks.size() > numLines;
        AppException.drawCharLines(g, chars, chunks, f, scrollPos, numLines, 2 + (scroll ? 0 : sbWidth / 2), y);
        if (scroll) {
            AppException.drawScrollBar(g, width - sbWidth, y, sbWidth,
                    height - y, chunks.size(), scrollPos, numLines);
        }
    }

    /**
     * Fills a bar one font line high, centres the title in it and underlines it, returning the y
     * just below the line so callers start content there.
     */
    public final int paintTitle(Graphics g, String title, Font f) {
        final int y = f.getHeight();
        g.setColor(0xC3D9FF);
        g.fillRect(0, 0, width, y);
        g.setFont(f);
        g.setColor(0x333399);
        AppException.drawString(g, title, width / 2, 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x000);
        g.drawLine(0, y, width, y);
        return y + 1;
    }

    /**
     * Draws the body and then any open menu, so the menu lands on top; failures are logged rather
     * than thrown to the platform, an out-of-memory error being logged as a shared error object.
     */
    public final void paint(Graphics g) {
        try {
            final Graphics screen = g;
            if (!isDoubleBuffered()) {
                g = bufferGraphics;
            }
            paintBody(g);
            paintMenu(g);
            if (!isDoubleBuffered()) {
                screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (final Exception e) {
            errorHandler.logError("dp", e);
        } catch (final OutOfMemoryError e) {
            errorHandler.logError("dp1", FMain.oomError);
        }
    }

    /**
     * Handles a key press outside the menu
     */
    public void onKeyPress(int keyCode, int action) {
    }

    /**
     * Handles a key release outside the menu
     */
    public void onKeyRelease(int keyCode, int action) {
        boolean repaint = false;
        // Only key releases act here; confirm and progress scroll with up and down and treat fire
        // as the owner's continue command.
        switch (mode) {
            case MODE_BROWSER:
                // Digit keys are ignored in the viewer; any other key counts as a pan step and
                // triggers a repaint even when its game action is not a direction.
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
                        break;
                    default:
                        final Integer panX = (Integer) this.data[2];
                        final Integer panY = (Integer) this.data[3];
                        switch (action) {
                            // Up raises panY, which moves the image down on screen by 5 pixels per
                            // release; left likewise moves it right.
                            case UP:
                                this.data[3] = AppException.cachedInteger(panY.intValue() + 1);
                                break;
                            case LEFT:
                                this.data[2] = AppException.cachedInteger(panX.intValue() + 1);
                                break;
                            case DOWN:
                                this.data[3] = AppException.cachedInteger(panY.intValue() - 1);
                                break;
                            case RIGHT:
                                this.data[2] = AppException.cachedInteger(panX.intValue() - 1);
                                break;
                        }
                        repaint = true;
                }
                break;
            case MODE_CONFIRM:
            case MODE_PROGRESS: {
                switch (action) {
                    case Canvas.UP:
                        if (scrollPos > 0) {
                            scrollPos--;
                            repaint = true;
                        }
                        break;
                    case Canvas.DOWN:
                        final Vector chunks = (Vector) this.data[2];
                        final int max = getVisibleRows(owner.settings.getPrimaryFont().getHeight());
                        // Scrolling down stops once the last line is visible: with 30 lines and 17
                        // rows, scrollPos stops at 13.
                        if (scrollPos + max < chunks.size()) {
                            scrollPos++;
                            repaint = true;
                        }
                        break;
                    case Canvas.FIRE:
                        // Fire hands control to the owner at once and skips the repaint.
                        owner.commandAction(UiController.continueCommand, this);
                        return;
                }
                break;
            }
        }
        if (repaint) {
            repaint();
        }
    }

    /**
     * Shared path for presses and releases: resolves the game action, sends the key to the menu
     * when one is open, else to onKeyPress or onKeyRelease, and logs any failure with a code
     * naming press or release.
     */
    public final void handleKey(int keyCode, boolean pressed) {
        int action = 0;
        try {
            try {
                // getGameAction throws for key codes the device does not know; action then stays
                // 0, which matches no direction.
                action = getGameAction(keyCode);
            } catch (final IllegalArgumentException e1) {
            }
            if (hasMenu()) {
                handleMenuKey(pressed, keyCode, action);
                return;
            }
            if (pressed) {
                onKeyPress(keyCode, action);
            } else {
                onKeyRelease(keyCode, action);
            }
            return;
        } catch (final OutOfMemoryError e2) {
            errorHandler.logError(pressed ? "kp1" : "kr1",
                    FMain.oomError);
        } catch (final Exception e1) {
            errorHandler.logError(pressed ? "kp" : "kr",
                    e1);
        }
    }

    public final void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    public final void pointerPressed(int x, int y) {
        handlePointer(x, y, 0);
    }

    public final void pointerReleased(int x, int y) {
        handlePointer(x, y, 1);
    }

    public final void pointerDragged(int x, int y) {
        handlePointer(x, y, 2);
    }

    /**
     * eventId 0 is press, 1 release and 2 drag, matching the three pointer callbacks above; the
     * log code names which one failed.
     */
    public final void handlePointer(int x, int y, int eventId) {
        try {
            switch (eventId) {
                case 0:
                    onPointerPress(x, y);
                    break;
                case 1:
                    onPointerRelease(x, y);
                    break;
                case 2:
                    onDrag();
                    break;
            }
        } catch (final OutOfMemoryError e2) {
            errorHandler.logError(eventId == 0 ? "pp1" : eventId == 1 ? "pr1" : "pd1",
                    FMain.oomError, false);
        } catch (final Exception e1) {
            errorHandler.logError(eventId == 0 ? "pp" : eventId == 1 ? "pr" : "pd",
                    e1, false);
        }
    }

    /**
     * Handler for drag events
     */
    public void onDrag() {
    }

    /**
     * Handler for pointer release events
     *
     * @param x The x coordinate of the release
     * @param y The y coordinate of the release
     */
    public void onPointerRelease(int x, int y) {
    }

    /**
     * Handler for pointer press events
     *
     * @param x The x coordinate of the press
     * @param y The y coordinate of the press
     */
    public void onPointerPress(int x, int y) {
    }

    /**
     * Draws one status record as a full-width strip at y with its message centred and returns y
     * plus one font line so callers can stack content below; a null record draws nothing and
     * returns y unchanged.
     */
    public static int paintBar(Graphics g, int y, int width, Object[] data,
            Font font) {
        if (data == null) {
            return y;
        }
        final int height = font.getHeight();
        final int x = 0;
        final String message = getMessage(data);
        final int percent = getPercent(data);
        g.setColor(0xC3D9FF);
        // width of the complete part of the progress bar
        final int completed = width * percent / 100;
        // width of the incomplete part of the progress bar
        final int lost = ((100 - percent) * width) / 100;
        // The fill width reduces to width - lost, so rounding favours the filled side: width 240
        // at 33% gives completed 79, lost 160 and a fill of 80.
        g.fillRect(x, y, completed + (width - completed - lost), height);
        g.setColor(0x000);
        g.setFont(font);
        if (message != null && message.length() > 0) {
            AppException.drawString(g, message, (width) / 2, y, Graphics.TOP
                    | Graphics.HCENTER);
        }
        y += height;
        return y;
    }

    /**
     * Enqueues the popup for display at the next opportunity. If there is no
     * current popup, the popup is immediately displayed.
     *
     * @param popup The item to enqueue
     */
    public static void enqueue(final Object[] popup) {
        // Enqueuing the current record again only repaints; a record already pending is not added
        // a second time.
        boolean repaint = false;
        synchronized (lock) {
            if (current != null && current == popup) {
                repaint = true;
            } else if (current == null) {
                current = popup;
                repaint = true;
            } else {
                if (!pending.contains(popup)) {
                    pending.addElement(popup);
                }
            }
        }
        if (repaint) {
            repaintActive();
        }
    }

    /**
     * Removes the item from the pending queue, or starts a task to clear the current popup.
     *
     * @param alert The popup to remove
     */
    public static void release(Object[] alert) {
        boolean repaint = false;
        synchronized (lock) {
            if (current != null && current == alert) {
                repaint = true;
                // current is not cleared here; that is left to a new ActionTask thread so the
                // caller does not wait, while the repaint below still happens at once.
                new Thread(new ActionTask(9)).start();
            } else {
                // A record that is neither current nor pending is left as it is.
                pending.removeElement(alert);
            }
        }
        if (repaint) {
            repaintActive();
        }
    }

    /**
     * Sets the display that is repainted when the popups change
     *
     * @param active the active display
     */
    public static void setActiveDisplay(final Displayable active) {
        synchronized (lock) {
            activeDisplay = active;
        }
    }

    /**
     * Returns the popup currently shown
     */
    public static Object[] getCurrent() {
        synchronized (lock) {
            return current;
        }
    }

    /**
     * Waits five seconds, then advances to the next pending popup
     */
    public static void advance() {
        // Sleeps before taking the lock, so enqueue and release are not blocked during the pause.
        AppException.sleepMillis(5000L);
        synchronized (lock) {
            if (pending.isEmpty()) {
                current = null;
            } else {
                current = (Object[]) pending.firstElement();
                pending.removeElementAt(0);
            }
        }
        repaintActive();
    }

    /**
     * Repaints the currently active display.
     */
    private static void repaintActive() {
        Canvas toRepaint = null;
        synchronized (lock) {
            // Any active display other than a MailListScreen is left unpainted.
            if (activeDisplay != null && (activeDisplay instanceof MailListScreen)) {
                toRepaint = (Canvas) activeDisplay;
            }
        }
        if (toRepaint != null) {
            toRepaint.repaint();
        }
    }

    /**
     * Builds an empty status record in the layout getMessage and getPercent read: slot 0 message,
     * slot 1 percent as an Integer.
     */
    public static Object[] newState() {
        return new Object[]{"", AppException.cachedInteger(0)};
    }

    /**
     * Sets both the message and percentage complete synchronously. If there is no current popup, the popup is
     * immediately displayed.
     *
     * @param data The status to set
     * @param message The message to affect
     * @param percent The percentage complete to set
     */
    public static void setProgress(Object[] data, String message, int percent) {
        if (data == null) {
            return;
        }
        // Both slots are written under the record's own lock so another thread that locks it sees
        // message and percent together.
        synchronized (data) {
            data[0] = message;
            data[1] = AppException.cachedInteger(percent);
        }
        enqueue(data);
    }

    /**
     * Sets both the message and setComplete (100) synchronously, then releases the popup.
     *
     * @param data The status to set
     * @param message The message to affect
     */
    public static void setComplete(Object[] data, String message) {
        if (data == null) {
            return;
        }
        synchronized (data) {
            data[0] = message;
            data[1] = AppException.cachedInteger(100);
        }
        // 100% is written before release, so the record reads as complete for as long as it stays
        // current.
        release(data);
    }

    public static String getMessage(Object[] data) {
        return (String) data[0];
    }

    public static int getPercent(Object[] data) {
        return ((Integer) data[1]).intValue();
    }

    public final void commandAction(Command c, Displayable d) {
        // While a menu is open only its select and cancel commands act; any other command is
        // dropped.
        if (hasMenu()) {
            if (c == cancelCommand) {
                clearMenu();
                repaint();
            } else if (c == selectCommand) {
                selectMenuItem();
            }
        } else {
            handleCommand(c);
        }
    }

    public void handleCommand(Command c) {
        if (mode == MODE_BROWSER) {
            if (c == backCommand) {
                owner.show((Displayable) data[0]);
            }
        } else if (mode == MODE_PROGRESS) {
            // Marks the popup closed before switching back, so showDisplay no longer brings the
            // progress display forward.
            if (c == closeCommand) {
                if (data != null) {
                    final Displayable d;
                    synchronized (data) {
                        data[5] = FMain.boolTrue;
                        d = (Displayable) data[4];
                    }
                    if (owner != null && d != null) {
                        owner.show(d);
                    }
                }
            }
        }
    }
    public boolean repeatUp()
    {
        return true;
    }
    public boolean repeatDown() {
            return true;
        }

    /**
     * Draws a centred box with a title row and one row per command, sized to the widest label plus
     * 5 pixels on each side and pinned to the top-left when larger than the screen.
     */
    private void paintMenu(Graphics g) {
        if (!hasMenu()) {
            return;
        }
        final Command[] c = menuItems;
        final String title = this.title;
        final int selected = selectedIndex;
        // +1 for title
        int numItems = c.length + 1;
        final Font menuFont = owner.settings.getPrimaryFont();
        final int lineHeight = menuFont.getHeight();
        // One extra pixel covers the separator under the title: 3 items at 16 pixels give 1 + 16 *
        // 4 = 65.
        final int menuHeight = 1 + (lineHeight) * numItems;
        int y = (height / 2) - (menuHeight / 2);
        if (y < 0) {
            y = 0;
        }
        int menuWidth = AppException.stringWidth(menuFont, title);
        for (int i = 0; i < c.length; i++) {
            final Command d = c[i];
            int w = AppException.stringWidth(menuFont, d.getLabel());
            if (menuWidth < w) {
                menuWidth = w;
            }
        }
        menuWidth += 5 + 5;
        int x = (width / 2) - (menuWidth / 2);
        if (x < 0) {
            x = 0;
        }
        g.setColor(0xffffff);
        g.fillRect(x, y, menuWidth, menuHeight);
        int ty = y;
        x += 5;
        // draw lines
        g.setColor(0xADD8E6);
        g.fillRect(x - 5, ty, menuWidth, lineHeight);
        g.setColor(0x000000);
        AppException.drawString(g, title, width / 2, ty,
                Graphics.TOP | Graphics.HCENTER);
        ty += lineHeight;
        g.drawLine(x - 5, ty, x - 5 + menuWidth, ty);
        ty += 1;
        for (int j = 0; j < c.length; j++) {
            final Command d = c[j];
            final String label = d.getLabel();
            if (j == selected) {
                // highlight so we can see which field has focus
                g.setColor(0xB5EDBC);
                g.fillRect(x - 5, ty, menuWidth, lineHeight);
                g.setColor(0x000000);
            }
            AppException.drawString(g, label, x, ty, Graphics.LEFT | Graphics.TOP);
            g.drawLine(x - 5, ty, x - 5 + menuWidth, ty);
            ty += lineHeight;
        }
        g.setColor(0x000000);
        g.drawRect(x - 5, y, menuWidth, menuHeight);
    }

    private boolean hasMenu() {
        final Command[] c = menuItems;
        final String title = this.title;
        final int selected = selectedIndex;
        return !(c == null || title == null
                || c.length <= 0 || selected == -1);
    }

    /**
     * Restores every command recorded in commandMap through super.addCommand, which leaves the map
     * itself untouched.
     */
    private void clearMenu() {
        title = null;
        menuItems = null;
        selectedIndex = -1;
        super.removeCommand(selectCommand);
        super.removeCommand(cancelCommand);
        Enumeration e = commandMap.keys();
        while (e.hasMoreElements()) {
            super.addCommand((Command) e.nextElement());
        }
    }

    private void handleMenuKey(boolean pressed, int keyCode, int action) {
        // Presses are ignored; the menu acts on key release only.
        if (pressed) {
            return;
        }
        // Number, star and pound keys are ignored so a keypad key that also maps to a game action
        // does not move the selection.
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
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                return;
        }
        switch (action) {
            case Canvas.UP: {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    repaint();
                }
                break;
            }
            case Canvas.DOWN: {
                if (selectedIndex < menuItems.length - 1) {
                    selectedIndex++;
                    repaint();
                }
                break;
            }
            case Canvas.FIRE: {
                selectMenuItem();
                break;
            }
        }
    }

    private void selectMenuItem() {
        // The command runs before the menu is cleared, because clearing resets selectedIndex to
        // -1.
        handleCommand(menuItems[selectedIndex]);
        clearMenu();
    }

    /**
     * Overridden so commandMap tracks the commands that clearMenu must put back.
     */
    public final void addCommand(Command c) {
        commandMap.put(c, c);
        super.addCommand(c);
    }

    public final void removeCommand(Command c) {
        commandMap.remove(c);
        super.removeCommand(c);
    }

    /**
     * Registers one more weighted stage of work on a progress popup; a null popup or another mode
     * is ignored.
     */
    public static void addSample(AlertCanvas progress, int weight) {
        if (progress != null && progress.mode == MODE_PROGRESS) {
            final Object[] data = progress.data;
            synchronized (data) {
                int[] weights = (int[]) data[7];
                final int count = ((Integer) data[8]).intValue();
                final int total = ((Integer) data[9]).intValue();
                if (weights.length == count) {
                    // Grows to count * 2 + 5 when full: the initial empty array becomes length 5,
                    // then 15, then 35.
                    int[] grown = new int[count * 2 + 5];
                    System.arraycopy(weights, 0, grown, 0, count);
                    weights = grown;
                    data[7] = weights;
                }
                weights[count] = weight;
                data[8] = AppException.cachedInteger(count + 1);
                data[9] = AppException.cachedInteger(total + weight);
            }
        }
    }

    /**
     * Finishes the stage at the next-sample index by adding its weight to the completed total;
     * that stage must already have been added by addSample.
     */
    public static void completeSample(AlertCanvas progress) {
        if (progress != null && progress.mode == MODE_PROGRESS) {
            final Object[] data = progress.data;
            synchronized (data) {
                final int sample = ((Integer) data[11]).intValue();
                final int[] weights = (int[]) data[7];
                data[10] = AppException.cachedInteger(((Integer) data[10]).intValue() + weights[sample]);
                data[11] = AppException.cachedInteger(sample + 1);
            }
        }
    }

    /**
     * Sets the percent of a progress popup from the progress inside the current stage, then hands
     * the popup to the owner's repainter.
     */
    public static void updateProgress(AlertCanvas progress, int completed, int total) {
        if (progress != null && progress.mode == MODE_PROGRESS) {
            final int percent;
            final Object[] data = progress.data;
            synchronized (data) {
                final int count = ((Integer) data[8]).intValue();
                final int sample = ((Integer) data[11]).intValue();
                final int[] weights = (int[]) data[7];
                final int accumulated = ((Integer) data[10]).intValue();
                final int weightTotal = ((Integer) data[9]).intValue();
                if (count > 0) {
                    // percentage complete for the current sample
                    final int subweight = total == 0 ? 0
                            : (((completed)) * 100) / (total);
                    // Weights {30, 70} with the first stage done and 5 of 10 steps into the second
                    // give (30 * 100 + 50 * 70) / 100 = 65%.
                    percent = (accumulated * 100
                            + subweight * weights[sample]) / (weightTotal);
                } else {
                    // Without stages the percent is completed out of total; a zero total gives 0
                    // instead of dividing.
                    percent = total == 0 ? 0 : (((completed)) * 100)
                            / (total);
                }
                data[6] = AppException.cachedInteger(percent);
            }
            if (progress.owner != null) {
                progress.owner.repainter.setCanvas(progress);
            }
        }
    }

    /**
     * Shows a message through the owner with the popup's back display as the return target;
     * nothing happens when there is none.
     */
    public static void showMessage(AlertCanvas progress, String title, String text) {
        if (progress == null || progress.mode != MODE_PROGRESS
                || progress.owner == null) {
            return;
        }
        final Displayable back;
        synchronized (progress.data) {
            back = (Displayable) progress.data[4];
        }
        if (back != null) {
            progress.owner.showMessage(title, text, back);
        }
    }

    /**
     * Reports whether the stored display in slot 3 is set; null or non-progress popups report
     * false.
     */
    public static boolean hasDisplay(AlertCanvas progress) {
        if (progress == null || progress.mode != MODE_PROGRESS) {
            return false;
        }
        final Displayable d;
        synchronized (progress.data) {
            d = (Displayable) progress.data[3];
        }
        return d != null;
    }

    public static Displayable getDisplay(AlertCanvas progress) {
        if (progress == null || progress.mode != MODE_PROGRESS) {
            return null;
        }
        synchronized (progress.data) {
            return (Displayable) progress.data[3];
        }
    }

    /**
     * Brings the slot 3 display forward unless the popup was closed with its cancel command.
     */
    public static void showDisplay(AlertCanvas progress) {
        if (progress == null || progress.mode != MODE_PROGRESS
                || progress.owner == null) {
            return;
        }
        final boolean isClosed;
        final Displayable d;
        synchronized (progress.data) {
            isClosed = ((Boolean) progress.data[5]).booleanValue();
            d = (Displayable) progress.data[3];
        }
        if (!isClosed && d != null) {
            progress.owner.show(d);
        }
    }

    /**
     * Whether the progress popup was closed with its cancel command.
     *
     * @param popup the popup to check, which may be null
     * @return true if the popup was closed
     */
    public static boolean isClosed(AlertCanvas popup) {
        if (popup == null || popup.mode != MODE_PROGRESS) {
            return false;
        }
        synchronized (popup.data) {
            return ((Boolean) popup.data[5]).booleanValue();
        }
    }
}
