/*
 * A Canvas that draws one of several screens picked by an int mode: plain (0), a title with
 * wrapped, scrollable text (1), a centred image panned with the arrow keys (2), a centred logo on
 * the shared instance (3), and a progress popup (4) with an optional cancel back to a parent
 * screen and a follow-up screen. Each mode's state sits in the positional Object[] data, which the
 * constructor lays out and which painting, key handling and the static progress helpers read, the
 * helpers under a lock on that array. While an option menu is set, it is drawn over the body and
 * takes over keys and commands until it is cleared. Static methods also keep a global list of
 * small status records with one active record, shown elsewhere through paintProgressHeader, and
 * repaint the current display when it is a MailListScreen. When the platform does not
 * double-buffer, painting goes through an off-screen image.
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

public class StatusScreen extends Canvas implements CommandListener {
  /**
   * Added only in mode 4 when a parent screen exists; handleCommand matches it by identity.
   */
  private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  /**
   * Built from the prefix; paint, key and pointer handlers pass it caught exceptions and
   * out-of-memory errors under short tags instead of letting them propagate.
   */
  public final AppException errorReporter;
  /**
   * Non-null only when the canvas is not double-buffered; paint then draws into bufferGraphics and
   * copies this image to the screen.
   */
  public final Image backBuffer;
  public final Graphics bufferGraphics; 
  public final UiController navigator;
  /**
   * Width and height are read once in the constructor, and every layout calculation except mode 2
   * painting uses these stored values.
   */
  public final int width;
  public final int height;
  /**
   * First visible wrapped row in modes 1 and 4; handleKey keeps it between 0 and rows.size() minus
   * the visible row count.
   */
  private int scrollOffset = 0;
  /**
   * 0 plain, 1 text, 2 visual, 3 shared logo, 4 popup; it fixes the layout of data and which
   * paint, key and command branches run.
   */
  public final int mode;
  /**
   * Mode 1 holds {message, note chars, rows}, mode 2 {return screen, image, offset X, offset Y},
   * mode 4 the twelve slots built in the constructor; modes 0 and 3 keep the constructor argument,
   * which is null for their constructors.
   */
  public Object[] data;
  /**
   * Guards queue, active and currentDisplay; every static access to them goes through it.
   */
  private static final Object lock = new Object();
  /**
   * Status records waiting behind the active one, kept in arrival order; enqueue never adds a
   * record twice.
   */
  public static final Vector queue = new Vector();
  public static Object[] active = null;
  private static Displayable currentDisplay = null;
  private static final Command backCommand = new Command("Back", Command.BACK, 2);
  public boolean suspended = false;
  public boolean dismissed = false;
  /**
   * Width of the scroll bar column and of the text indent, 3% of the width; with a width of 240 it
   * is 7 px.
   */
  public final int sidePadding;
  /**
   * Left and right margin of the mode 4 progress bar, 2% of the width; with a width of 240 it is 4
   * px.
   */
  public final int innerPadding;
  /**
   * Option menu state; hasOptions treats the menu as shown only when title and a non-empty options
   * array are set and selectedIndex is not -1.
   */
  private String title = null;
  private Command[] options = null;
  private int selectedIndex = -1;
  /**
   * Select and dismiss are the commands commandAction acts on while the option menu is shown.
   */
  public static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
  public static final Command dismissCommand = new Command("Cancel", Command.BACK, 2);
  /**
   * Commands added through this class's addCommand, used as a set so clearOptions can add them
   * back after the menu's own commands are removed.
   */
  private final Hashtable commandRegistry = new Hashtable();
  /**
   * Created when the class loads, in mode 3 with no navigator; mode 3 painting and key handling
   * never reach the navigator.
   */
  private static final StatusScreen instance = new StatusScreen();
  public static final StatusScreen getInstance() { return instance; }
  private StatusScreen() { this(null, "SS", 3, null); }

  // POPUP
  public StatusScreen(final UiController navigator, final Displayable okScreen, final Displayable parentScreen, final String message, final String note) {
    // The popup's arguments go in the order the mode 4 branch of the main constructor reads them.
    this(navigator, "PS", 4, new Object[]{ message, note, okScreen, parentScreen }); 
  }

  // PLAIN
  public StatusScreen(final UiController navigator, final String prefix) {
    this(navigator, prefix, 0, null); 
  }

  // VISUAL
  public StatusScreen(final UiController navigator, final Displayable visual) {
    // Slot 1, the image mode 2 paints, starts null, and the two pan offsets start at zero steps.
    this(navigator, "VIS", 2, new Object[] {
      visual,
      null,
      AppException.cachedInteger(0), // offset X
      AppException.cachedInteger(0)  // offset Y
    }); 
  }

  // TEXT
  public StatusScreen(final UiController navigator, final String prefix, final String message, final String note) {
    this(navigator, prefix, 1, new Object[]{ message, note }); 
  }
  /**
   * Measures the canvas, sets up the optional back buffer, then builds data for the mode; mode 2
   * returns early and stores args directly.
   */
  public StatusScreen(final UiController navigator, final String prefix, final int mode, final Object[] args) {
    this.mode = mode;  
    this.navigator = navigator;
    this.errorReporter = AppException.create(prefix);
    this.width = getWidth();
    this.height = getHeight();
    this.sidePadding = width*3/100;
    this.innerPadding = width*2/100; 
    boolean doubleBuffered = isDoubleBuffered();
    final Image backBuffer; 
    final Graphics bufferGraphics;
    // Without platform double buffering, a full-screen image is allocated here once and reused by
    // every paint.
    if (!doubleBuffered) {
      backBuffer = Image.createImage(width, height);
      bufferGraphics = backBuffer.getGraphics();
    } else {
      backBuffer = null;
      bufferGraphics = null;
    }
    this.backBuffer = backBuffer;
    this.bufferGraphics = bufferGraphics;
    Object[] data = null;
    switch (this.mode) {
      case 2:
        this.data = args;
        addCommand(backCommand);
        return;
      case 1:
      case 4:
        final String message = (String) args[0];
        String note = (String) args[1];
        // A null note becomes an empty array, so wrapping yields no rows and the later note.length
        // checks treat it as no body text.
        final char[] noteChars = note == null? new char[0] : note.toCharArray();
        final Font font = navigator.settings.getPrimaryFont();
        final int rowHeight = font.getHeight();
        // Text wraps narrower than the screen by 4 px plus the scroll bar column, so the scroll
        // bar never covers text.
        final Vector rows = AppException.wrapLines(noteChars, noteChars.length, font, width - 4 - sidePadding);
        final int rowCount = rows.size();
        // For mode 4 this is already two rows fewer, leaving room for the progress bar.
        final int visibleRowCount = visibleRows(rowHeight);
        int unshiftCount;
        if (rowCount < visibleRowCount) {
          // centre short text vertically by prepending empty rows
          unshiftCount = (visibleRowCount - rowCount) / 2;

          for (int i = 0; i < unshiftCount; i++) {
            rows.insertElementAt(new int[2], 0);
          }
        }

        if (this.mode == 4) {
          final Displayable okScreen = (Displayable) args[2];
          final Displayable parentScreen = (Displayable) args[3];
          // Slot 5 is the cancel flag, set only by the cancel command; the percent and weight
          // slots start empty and are filled by recordValue, recordStep and updatePercent.
          final Boolean finished = FMain.boolFalse;
          final Integer percent = AppException.cachedInteger(0);
          final int[] weights = new int[0];
          final Integer valueCount = AppException.cachedInteger(0);
          final Integer valueTotal = AppException.cachedInteger(0);
          final Integer overallPercent = AppException.cachedInteger(0);
          final Integer currentWeightIdx = AppException.cachedInteger(0);
          // The cancel command is offered only when there is a parent screen to return to.
          if (parentScreen != null) {
            addCommand(cancelCommand);
          }
          data = new Object[]{
                               /*0*/message, 
                               /*1*/noteChars, 
                               /*2*/rows, 
                               /*3*/okScreen, 
                               /*4*/parentScreen,
                               /*5*/finished,
                               /*6*/percent,
                               /*7*/weights,
                               /*8*/valueCount,
                               /*9*/valueTotal,
                               /*10*/overallPercent,
                               /*11*/currentWeightIdx
                             };
        } else {
          data = new Object[]{
                               /*0*/message, 
                               /*1*/noteChars, 
                               /*2*/rows
                         }; 
        }
        break;
      default:
        // Modes 0 and 3, and any other mode value, keep args exactly as given.
        data = args;
        break;
    } 
    this.data = data;
  }

  /**
   * Replaces the data array; readers that lock the old array keep working on it until they leave
   * their block.
   */
  public final void setData(final Object[] dataArr) {
    // The lock is taken on the old array, so a thread inside a block on it keeps it; a plain or
    // shared screen has no array yet and locks the screen instead.
    final Object[] old = this.data;
    synchronized (old != null? (Object) old : this) {
      data = dataArr;
    }
  }

  /**
   * One row height is taken off the screen height before dividing, for the title; with height 320
   * and rows of 16, (320-16+1)/16 gives 19 rows, and 17 in mode 4.
   */
  public int visibleRows(final int rowHeight) {
    int r = (height - rowHeight + 1)/rowHeight;
    if (mode == 4) r -= 2;
    return r;
  }

  /**
   * Each mode clears its own background before drawing; modes 0 and 3 never read data, and mode 2
   * draws nothing when its image slot is null.
   */
  public void paintBody(Graphics g) {
    switch (mode) {
      case 1:
      {
        final String message = (String) data[0];
        final char[] note = (char[]) data[1];
        final Vector rows = (Vector) data[2];
        final Font bodyFont = navigator.settings.getPrimaryFont();
        final int rowHeight = bodyFont.getHeight();
        final Font titleFont = navigator.settings.getSecondaryFont();
        final int visibleRowCount = visibleRows(rowHeight);
        //background
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
    
        //title----------------------------------------
        final int paintY = paintTitle(g, message, titleFont);
      
        //body-----------------------------------------
        paintText(g, note, rows, sidePadding, bodyFont, visibleRowCount, paintY);

        break; 
      }
      case 2:
      {
        final Image image = (Image) data[1];
        if (image != null) {
          // A null offset counts as zero; each offset step moves the image 5 px from the centre,
          // so an X offset of 2 draws it 10 px right of centre.
          final int offsetX = data[2] == null? 0 : ((Integer) data[2]).intValue();
          final int offsetY = data[3] == null? 0 : ((Integer) data[3]).intValue();
          g.setColor(0xFFFFFF);
          // The current canvas size is used here instead of the stored width and height.
          final int w = getWidth();
          final int h = getHeight();
          g.fillRect(0, 0, w, h);
          g.drawImage(image, w/2 + offsetX*5, h/2 + offsetY*5, Graphics.HCENTER | Graphics.VCENTER);
        }
        break;
      }
      case 4:
      {
        final String message = (String) data[0];
        final char[] note = (char[]) data[1];
        final Vector rows = (Vector) data[2];
        final Font bodyFont = navigator.settings.getPrimaryFont();
        final int rowHeight = bodyFont.getHeight();
        final Font titleFont = navigator.settings.getSecondaryFont();
        final int visibleRowCount = visibleRows(rowHeight);
        //background
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
    
        //title----------------------------------------
        final int paintY = paintTitle(g, message, titleFont);
      
        //body-----------------------------------------
        paintText(g, note, rows, sidePadding, bodyFont, visibleRowCount, paintY);
        
        //progress bar---------------------------------
        final int percent = ((Integer) data[6]).intValue();
        final int progressY;
        // With body text the bar sits right under the visible rows; without it, it is placed at
        // (height - paintY)/2 - rowHeight, e.g. (320-17)/2 - 16 = 135 for a screen 320 high with
        // rows of 16.
        if (note.length > 0) {
          progressY = paintY + visibleRowCount*rowHeight;
        } else {
          progressY = (height - paintY)/2 - rowHeight;
        }
        // The bar leaves the scroll bar column free when the text has more rows than fit.
        final int progressWidth = width - innerPadding*2 - (rows.size() > visibleRowCount? sidePadding : 0);
        g.setColor(0x333399);
        g.fillRect(innerPadding, progressY, progressWidth, rowHeight);
        if (percent > 0) {
          g.setColor(0xFF9900);
          // The orange fill is the percent share of the bar width: at 40% of a 200 px bar, 80 px.
          g.fillRect(innerPadding, progressY, progressWidth*percent/100, rowHeight);
        }
        g.setFont(bodyFont);
        g.setColor(0xFFFFFF);
        // The percent label is drawn in white, centred on the bar.
        AppException.drawString(g, percent + "%", width/2, progressY, Graphics.TOP | Graphics.HCENTER);
        break;
      }
      case 3:
      {
        // The background is cleared before the image is loaded, so a failed load still leaves a
        // blank white screen.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        try {
          // The logo is loaded again on every paint; any exception or out-of-memory error just
          // ends painting with no logo.
          final Image image = Image.createImage("/com/mivelix/email/logo.png");
          if (image == null) return;
          g.drawImage(image, width/2, height/2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) { return; } catch (OutOfMemoryError e) { return; }
        break;
      }
    }
  }

  /**
   * Draws nothing when the note is null or empty; otherwise draws the visible slice from
   * scrollOffset and a scroll bar down the right edge when rows overflow.
   */
  public final void paintText(final Graphics g, final char[] note, final Vector rows, final int sidePadding, final Font bodyFont, final int visibleRowCount, final int paintY) {
    if (note != null && note.length > 0) {
      final int maxWidth = width;
      final boolean hasScrollBar = rows.size() > visibleRowCount;
      g.setFont(bodyFont);
      g.setColor(0x333399);
      int x = 2;
      // Without a scroll bar the text is shifted right by half the side padding, since that column
      // is free.
      if (!hasScrollBar) x += sidePadding/2; 
      AppException.drawCharLines(g, note, rows, bodyFont, scrollOffset, visibleRowCount, x, paintY);
      if (hasScrollBar) AppException.drawScrollBar(g, maxWidth - sidePadding, paintY, sidePadding, height - paintY, rows.size(), scrollOffset, visibleRowCount);
    }
  }

  /**
   * Draws a tinted title band one title row high with a black line beneath it and returns the
   * first y below that line, the title font height plus one.
   */
  public final int paintTitle(final Graphics g, final String title, final Font titleFont) {
    final int rowHeight = titleFont.getHeight();
    final int maxWidth = width;
    g.setColor(0xC3D9FF);
    g.fillRect(0, 0, maxWidth, rowHeight);
    
    g.setFont(titleFont);
    g.setColor(0x333399);
    AppException.drawString(g, title, maxWidth/2, 1, Graphics.TOP | Graphics.HCENTER);
    g.setColor(0x000000);
    g.drawLine(0, rowHeight, width, rowHeight);
    return rowHeight + 1;
  }

  public final void paint(Graphics g) {
    Graphics screenGraphics = null;
    try {
      screenGraphics = g;
      // g is switched to the back buffer when the platform does not double-buffer, so all drawing
      // below goes there first.
      g = isDoubleBuffered()? screenGraphics : bufferGraphics;

      paintBody(g);
      // The option menu is drawn after the body so it appears on top of it.
      paintOptions(g);
      // Only in the buffered case is the finished image copied to the real screen.
      if (!isDoubleBuffered()) screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    } catch (final Exception e) {
      this.errorReporter.logError("dp", e);
    } catch (final OutOfMemoryError e) {
      this.errorReporter.logError("dp1", FMain.oomError);
    }
  }

  /**
   * Empty hook for key presses; this class acts on key releases in handleKey instead.
   */
  public void onKeyPress(final int keyCode, final int gameAction) {}

  /**
   * Runs on key release when no option menu is shown; modes 1 and 4 scroll or pass FIRE to the
   * navigator as the continue command, mode 2 pans, other modes ignore keys.
   */
  public void handleKey(final int keyCode, final int gameAction) {
    if (mode == 1 || mode == 4) {
      switch (gameAction) {
        case Canvas.UP:
          if (scrollOffset <= 0) return;
          scrollOffset--;
          break;
        case Canvas.DOWN:
          final Vector rows = (Vector) data[2];
          final Font font = navigator.settings.getPrimaryFont();
          final int rowHeight = font.getHeight();
          final int visibleRowCount = visibleRows(rowHeight);
          // With 25 rows, 17 visible and offset 8, 8+17 reaches 25, so the last row is already
          // visible and scrolling stops.
          if (scrollOffset + visibleRowCount >= rows.size()) return;
          scrollOffset++;
          break;
        case Canvas.FIRE:
          navigator.commandAction(UiController.continueCommand, this);
          return;
        default:
          return;
      }
    } else if (mode == 2) {
      // Digit keys are dropped before game actions are checked, so keypad numbers that the device
      // maps to arrows do not pan the image.
      switch (keyCode) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          return;
      }
      final Integer offsetX = (Integer) data[2];
      final Integer offsetY = (Integer) data[3];
      switch (gameAction) {
        // Left raises the X offset, which moves the image to the right, and Up raises the Y
        // offset, which moves it down.
        case Canvas.LEFT:  data[2] = AppException.cachedInteger(offsetX.intValue() + 1); break;
        case Canvas.RIGHT: data[2] = AppException.cachedInteger(offsetX.intValue() - 1); break;
        case Canvas.UP:    data[3] = AppException.cachedInteger(offsetY.intValue() + 1); break;
        case Canvas.DOWN:  data[3] = AppException.cachedInteger(offsetY.intValue() - 1); break;
        default: break;
      }
    } else {
      return;
    }
    // Reached only after a scroll, a pan or a non-arrow key in mode 2; every early return skips
    // the repaint.
    repaint();
  }

  /**
   * getGameAction may throw IllegalArgumentException for key codes that are not valid, which
   * leaves the game action at 0; an open option menu gets every key event first.
   */
  public final void handleKeyEvent(final int keyCode, final boolean pressed) {
    try {
      int gameAction = 0; try { gameAction = getGameAction(keyCode); } catch (final IllegalArgumentException e) { }
      if (hasOptions()) {
        handleOptionKey(pressed, keyCode, gameAction);
      } else if (pressed) {
        onKeyPress(keyCode, gameAction);
      } else {
        handleKey(keyCode, gameAction);
      }
    } catch (final Exception e) {
      this.errorReporter.logError(pressed? "kp" : "kr", e);
    } catch (final OutOfMemoryError e) {
      this.errorReporter.logError(pressed? "kp1" : "kr1", FMain.oomError);
    }
  }

  public final void keyPressed(final int keyCode) { handleKeyEvent(keyCode, true); }

  public final void keyReleased(final int keyCode) { handleKeyEvent(keyCode, false); }

  public final void pointerPressed(final int x, final int y) { handlePointer(x, y, 0); }

  public final void pointerReleased(final int x, final int y) { handlePointer(x, y, 1); }

  public final void pointerDragged(final int x, final int y) { handlePointer(x, y, 2); }

  // eventType: 0 = pressed, 1 = released, 2 = dragged
  public final void handlePointer(final int x, final int y, final int eventType) {
    try {
      switch (eventType) {
        case 0: onPointerPressed(x, y); break;
        case 1: onPointerReleased(x, y); break;
        case 2: onPointerDragged(); 
      }
    } catch (final Exception e) {
      this.errorReporter.logError(eventType == 0? "pp" : eventType == 1? "pr" : "pd", e, false);
    } catch (final OutOfMemoryError e) {
      this.errorReporter.logError(eventType == 0? "pp1" : eventType == 1? "pr1" : "pd1", FMain.oomError, false);
    }
  }

  public void onPointerDragged() {}

  public void onPointerReleased(int x, int y) {
  }

  public void onPointerPressed(int x, int y) {
  }

  /**
   * Draws a status record as one tinted row with its title centred and returns the y below it, or
   * y unchanged when there is no record.
   */
  public static int paintProgressHeader(final Graphics g, final int y, final int screenW, final Object[] statusObj, final Font progressFont) {
    if (statusObj == null) return y;
    final int progressRowHeight = progressFont.getHeight();
    //title-----------------------------------------------------
    final String title = StatusScreen.getTitle(statusObj);
    final int percent = StatusScreen.getPercent(statusObj); 
    //progress-------------------------------------------------
    
    g.setColor(0xC3D9FF);
    int progressWidth = screenW * percent / 100;
    // The fill width reduces to screenW - (100-percent)*screenW/100; with screenW 250 and 33% that
    // is 250 - 167 = 83, one more than the 82 from progressWidth alone, due to rounding.
    g.fillRect(0, y, progressWidth + (screenW - progressWidth - ((100 - percent) * screenW / 100)), progressRowHeight);
    
    g.setColor(0x000000);
    g.setFont(progressFont);
    if (title != null && title.length() > 0) AppException.drawString(g, title, screenW/2, y, Graphics.TOP | Graphics.HCENTER);
    return y + progressRowHeight;
  }

  /**
   * A record that is already active only triggers a repaint; with nothing active it becomes
   * active; otherwise it joins the end of the queue if not already there.
   */
  public static void enqueue(final Object[] statusObj) {
    boolean repaintIt = false;
    synchronized(lock) {
      if (active != null && active == statusObj) { // replacing
        repaintIt = true;
      } else if (active == null) {
        active = statusObj;
        repaintIt = true;
      } else if (!queue.contains(statusObj)) {
        queue.addElement(statusObj);
      }
    }
    // The repaint is requested after the lock is released.
    if (repaintIt) StatusScreen.repaintCurrent();
  }

  /**
   * A queued record that is not active is just removed, with no repaint.
   */
  public static void dequeue(final Object[] statusObj) {
    boolean repaintIt = false;
    synchronized(lock) {
      if (active != null && active == statusObj) {
        repaintIt = true;
        // Ending the active status starts ActionTask(9) on its own thread and repaints, but active
        // is not cleared. Only advance replaces it.
        new Thread(new ActionTask(9)).start();
      } else queue.removeElement(statusObj);
    }
    if (repaintIt) StatusScreen.repaintCurrent();
  }

  public static void setCurrentDisplay(final Displayable displayable) {
    synchronized(lock) { currentDisplay = displayable; }
  }

  public static Object[] getActive() {
    synchronized(lock) { return active; }
  }

  /**
   * Sleeps five seconds on the calling thread first, so the finished record stays visible that
   * long, then promotes the oldest queued record or clears active.
   */
  public static void advance() {
    AppException.sleepMillis(5000L);
    synchronized(lock) {
      if (queue.isEmpty()) active = null;
      else {
        active = (Object[]) queue.firstElement();
        queue.removeElementAt(0);
      }
    }
    repaintCurrent();
  }

  private static void repaintCurrent() {
    Canvas canvas = null;
    // Only a current display that is a MailListScreen is repainted. The repaint itself runs outside the
    // lock.
    synchronized(lock) { if (currentDisplay != null && currentDisplay instanceof MailListScreen) canvas = (Canvas) currentDisplay; }
    if (canvas != null) canvas.repaint();
  } 

  /**
   * A status record is {title String, percent Integer}, starting with an empty title and 0%.
   */
  public static Object[] createProgressData() {
    return new Object[]{"", AppException.cachedInteger(0)};
  }

  /**
   * Writes the title and percent under the record's own lock, then enqueues it; a null record is
   * ignored.
   */
  public static void updateProgress(Object[] statusMsg, final String msg, final int percent) {
    if (statusMsg != null) {
      synchronized(statusMsg) {
        statusMsg[0] = msg;
        statusMsg[1] = AppException.cachedInteger(percent);
      }
      StatusScreen.enqueue(statusMsg);
    }
  }

  /**
   * Sets the record to 100% with its final title before dequeue, so the finishing repaint shows it
   * complete.
   */
  public static void finish(Object[] statusMsg, final String msg) {
    if (statusMsg != null) {
      synchronized(statusMsg) {
        statusMsg[0] = msg;
        statusMsg[1] = AppException.cachedInteger(100);
      }
      StatusScreen.dequeue(statusMsg);
    }
  }

  /**
   * No null or length check; the argument must be a record with the layout built by
   * createProgressData.
   */
  public static String getTitle(final Object[] statusObj) {
    return (String) statusObj[0];
  }
  
  public static int getPercent(final Object[] statusObj) {
    return ((Integer) statusObj[1]).intValue();
  }

  /**
   * While the option menu is shown, only dismiss and select are acted on and every other command
   * is ignored; otherwise commands go to handleCommand.
   */
  public final void commandAction(final Command c, final Displayable d) {
    if (hasOptions()) {
      if (c == dismissCommand) {
        clearOptions();
        repaint();
      } else if (c == selectCommand) {
        selectOption();
      }
    } else handleCommand(c, d);
  }

  /**
   * In mode 2, Back shows the screen stored in slot 0; in mode 4, cancel sets the cancel flag
   * under the data lock and then shows the parent outside the lock.
   */
  public void handleCommand(Command c, Displayable d) {
    if (mode == 2) {
      if (c == backCommand) {
        navigator.show((Displayable) data[0]);
      }
    } else if (mode == 4 && c == cancelCommand && data != null) {
        final Displayable parent;
        synchronized(data) { 
          data[5] = FMain.boolTrue;
          parent = (Displayable) data[4];
        }
        if (navigator != null && parent != null) {
          navigator.show(parent);
        }
    }
  }

  public boolean allowsBack() { return true; }

  public boolean allowsSelect() { return true; }

  /**
   * Draws a box centred on the screen, one title row and one row per option, as wide as the widest
   * label plus 5 px on each side; 3 options with 16 px rows make a box 65 px high.
   */
  private void paintOptions(final Graphics g) {
    if (!hasOptions()) return;
    final Command[] opts = options;
    final String title = this.title;
    final int selIdx = selectedIndex;
    final int rowCount = opts.length + 1;
    final Font font = navigator.settings.getPrimaryFont();
    final int rowHeight = font.getHeight();
    int maxWidth = 0;
    final int height = rowCount*rowHeight + 1;
    // A box taller than the screen is pinned to the top instead of getting a negative y.
    int y = this.height/2 - height/2;
    if (y < 0) y = 0;
    maxWidth = AppException.stringWidth(font, title);
    for (int i = 0; i < opts.length; i++) {
      final Command opt = opts[i]; 
      final int rowWidth = AppException.stringWidth(font, opt.getLabel());
      if (maxWidth < rowWidth) maxWidth = rowWidth;
    }
    final int optPad = 5;
    maxWidth += optPad*2;
    int x = width/2 - maxWidth/2;
    if (x < 0) x = 0;
    g.setColor(0xFFFFFF);
    g.fillRect(x, y, maxWidth, height);
    // x now marks where text starts inside the box; x - optPad gives back the box's left edge in
    // the drawing below.
    x += optPad;
    int paintY = y;
    
    //title
    g.setColor(0xADD8E6);
    g.fillRect(x - optPad, paintY, maxWidth, rowHeight);
    g.setColor(0x000000);
    AppException.drawString(g, title, width/2, paintY, Graphics.TOP | Graphics.HCENTER);
    paintY += rowHeight;
    g.drawLine(x - optPad, paintY, x + maxWidth - optPad, paintY);
    paintY++;

    //items
    for (int i = 0; i < opts.length; i++) {
      final  Command opt = opts[i];
      final String rowText = opt.getLabel();
      if (i == selIdx) {
        g.setColor(0xB5EDBC); 
        g.fillRect(x - optPad, paintY, maxWidth, rowHeight);
        g.setColor(0x000000);
      }
      AppException.drawString(g, rowText, x, paintY, Graphics.TOP | Graphics.LEFT);
      g.drawLine(x - optPad, paintY, x + maxWidth - optPad, paintY);
      paintY += rowHeight;
    }
    g.setColor(0x000000);
    g.drawRect(x - optPad, y, maxWidth, height);
  }

  /**
   * The fields are copied to locals first so each is read only once in the check.
   */
  private boolean hasOptions() {
    final Command[] opts = this.options;
    final String t = this.title;
    final int selIndex = this.selectedIndex;
    return opts != null && t != null && opts.length > 0 && selIndex != -1;
  }

  /**
   * Closes the menu and then adds back every command in commandRegistry through the superclass, so
   * the registry itself is left unchanged.
   */
  private void clearOptions() {
    title = null;
    options = null;
    selectedIndex = -1; 
    super.removeCommand(selectCommand);
    super.removeCommand(dismissCommand);
    final Enumeration e = commandRegistry.keys();
    while(e.hasMoreElements()) {
      final Command toRestore = (Command) e.nextElement();
      super.addCommand(toRestore);
    }
  }

  /**
   * Acts only on release; digits, # and * are ignored, Up and Down move the highlight without
   * leaving the list, and FIRE chooses the highlighted option.
   */
  private void handleOptionKey(final boolean pressed, final int keyCode, final int gameAction) { 
    if (pressed) return;
    switch (keyCode) {
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
      case '#':
      case '*':
        return;
    }
    switch (gameAction) {
      case Canvas.FIRE:
        selectOption();
        break;
      case Canvas.UP:
        if (selectedIndex > 0) {
          selectedIndex--;
          repaint();
          return;
        }
        break;
      case Canvas.DOWN:
        if (selectedIndex < options.length - 1) {
          selectedIndex++;
          repaint();
          return;
        }
        break;
      default: return;
    }
  }

  /**
   * Passes the chosen command to handleCommand with this screen as the source, then closes the
   * menu.
   */
  private void selectOption() {
    this.handleCommand(options[selectedIndex], this);
    clearOptions();
  }

  /**
   * Records each command so clearOptions can add it back after an option menu closes.
   */
  public final void addCommand(Command toAdd) {
    commandRegistry.put(toAdd, toAdd);
    super.addCommand(toAdd);
  }

  public final void removeCommand(Command toRemove) {
    commandRegistry.remove(toRemove);
    super.removeCommand(toRemove);
  }

  /**
   * Adds a segment weight for a mode 4 popup; the weight array grows to count*2+5 when full (0 to
   * 5, then 15), and slot 9 keeps the running sum of all weights.
   */
  public static void recordValue(final StatusScreen screen, final int v) {
    if (screen == null || screen.mode != 4) return;
    Object[] data = screen.data;
    synchronized(data) {
      int[] weights = (int[]) data[7];
      int valueCount = ((Integer) data[8]).intValue();
      int valueTotal = ((Integer) data[9]).intValue();
      if (weights.length == valueCount) {
        final int[] copied = new int[valueCount*2 + 5];
        System.arraycopy(weights, 0, copied, 0, valueCount);
        weights = copied;
        data[7] = weights; 
      }
      weights[valueCount] = v;
      data[8] = AppException.cachedInteger(++valueCount);
      data[9] = AppException.cachedInteger(valueTotal + v);
    }
  }

  /**
   * Marks the current segment done by adding its weight to the completed total in slot 10 and
   * moving to the next index; it expects no more steps than recorded weights.
   */
  public static void recordStep(final StatusScreen screen) {
    if (screen == null || screen.mode != 4) return;
    Object[] data = screen.data;
    synchronized(data) {
      int currentWeightIdx = ((Integer) data[11]).intValue();
      int[] weights = (int[]) data[7];
      int overallPercent = ((Integer) data[10]).intValue() + weights[currentWeightIdx];
      data[10] = AppException.cachedInteger(overallPercent);
      data[11] = AppException.cachedInteger(currentWeightIdx + 1);
    }
  }

  /**
   * Without segments the percent is simply v*100/total; with segments, completed weights plus the
   * current weight scaled by its progress, over the sum of weights: weights 30 and 70 with the
   * first done and v at 50 of 100 give (3000+70*50)/100 = 65.
   */
  public static void updatePercent(final StatusScreen screen, int v, int total) {
    if (screen == null || screen.mode != 4) return;
    Object[] data = screen.data;
    synchronized(data) {
      final int valueCount = ((Integer) data[8]).intValue();
      int currentWeightIdx = ((Integer) data[11]).intValue();
      final int[] weights = (int[]) data[7];
      final int valueTotal = ((Integer) data[10]).intValue();
      final int segmentTotalWeight = ((Integer) data[9]).intValue();
      final int percent;
      if (valueCount > 0) {
        //normalizing the v
        if (total == 0) v = 0; 
        else v = (v*100)/total;
        percent = (valueTotal*100 + weights[currentWeightIdx]*v)/segmentTotalWeight;
      } else {
        percent = total == 0? 0 : (v*100)/total;
      }
      data[6] = AppException.cachedInteger(percent);
    } 
    if (screen.navigator != null) {
      // The repainter is handed this screen after the lock is released.
      screen.navigator.repainter.setCanvas(screen);
    }
  }
  /**
   * Shows the message over the popup's parent screen; without a parent, or outside mode 4, nothing
   * is shown.
   */
  public static void showDialog(final StatusScreen screen, final String message, final String note) {
    if (screen != null && screen.mode == 4 && screen.navigator != null) {
      final Displayable parent;
      synchronized(screen.data) {
        parent = (Displayable) screen.data[4];
      }
      if (parent != null) screen.navigator.showMessage(message, note, parent);
    }
  }
  /**
   * True only for a mode 4 popup that was given a follow-up screen.
   */
  public static boolean hasFollowUp(final StatusScreen screen) {
    if (screen != null && screen.mode == 4) {
      final Displayable followUp;
      synchronized(screen.data) {
        followUp = (Displayable) screen.data[3];
      }
      if (followUp != null) return true;
    }
    return false;
  }

  public static Displayable getFollowUp(final StatusScreen screen) {
    if (screen != null && screen.mode == 4) {
      final Displayable followUp;
      synchronized(screen.data) {
        followUp = (Displayable) screen.data[3];
      }
      return followUp;
    }
    return null;
  }

  /**
   * Moves on to the follow-up screen unless the cancel flag has been set.
   */
  public static void advanceToFollowUp(final StatusScreen screen) {
    if (screen != null && screen.mode == 4 && screen.navigator != null) {
      final boolean cancelled;
      final Displayable followUp;
      synchronized(screen.data) {
        cancelled = ((Boolean) screen.data[5]).booleanValue();
        followUp = (Displayable) screen.data[3];
      }
      if (!cancelled && followUp != null) {
        screen.navigator.show(followUp);
      }
    }
  }

  /**
   * Reports the cancel flag in slot 5, which only the cancel command sets to true.
   */
  public static boolean isFinished(final StatusScreen screen) {
    if (screen != null && screen.mode == 4) {
      synchronized(screen.data) {
        return ((Boolean) screen.data[5]).booleanValue();
      }
    }
    return false;
  }
}
