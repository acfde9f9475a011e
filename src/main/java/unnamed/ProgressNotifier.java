/*
 * Shows one progress item at a time: an item is an Object[] of message and Integer percent,
 * setProgress updates it and makes it current or queues it, and complete sets it to 100.
 * Completing the current item starts a thread that waits refreshDelay before advancing the queue;
 * repaints happen only while displayable is a MailListScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

public final class ProgressNotifier implements Runnable {

  public final Vector queue = new Vector();
  public Object[] current = null;
  public Displayable displayable = null;

  private static final ProgressNotifier instance = new ProgressNotifier();

  public static synchronized ProgressNotifier getInstance() {
    return instance;
  }

  private ProgressNotifier() {
  }

  /**
   * Re-enqueuing the current item only repaints, and an item already queued is not added twice.
   */
  private synchronized void enqueue(final Object[] progress) {
    if (current != null && current == progress) {
      repaintIfVisible();
      return;
    }
    if (current == null) {
      current = progress;
      repaintIfVisible();
    } else {
      if (!(queue.contains(progress))) {
        queue.addElement(progress);
      }
    }
  }

  /**
   * A queued item that completes is dropped without being shown; the current one stays visible at
   * 100% for refreshDelay.
   */
  private synchronized void dequeue(final Object[] progress) {
    if (current != null && current == progress) {
      repaintIfVisible();
      new Thread(this).start();
    } else {
      queue.removeElement(progress);
    }
  }

  public static long refreshDelay = 5000L;

  /**
   * Sleeps before taking the lock, so setProgress calls are not blocked during the delay.
   */
  public final void run() {
    AppException.sleepMillis(refreshDelay);
    synchronized (this) {
      if (queue.isEmpty()) {
        current = null;
      } else {
        current = (Object[]) queue.firstElement();
        queue.removeElementAt(0);
      }
    }
    repaintIfVisible();
  }

  private void repaintIfVisible() {
    // Only MailListScreen displayables are repainted.
    if (displayable != null && displayable instanceof MailListScreen) {
      ((Canvas) displayable).repaint();
    }
  }

  public static Object[] createProgress() {
    return new Object[] { "", new Integer(0) };
  }

  public static void setProgress(final Object[] progress,
      final String message, final int progressValue) {
    if (progress != null) {
      synchronized (progress) {
        progress[0] = message;
        progress[1] = new Integer(progressValue);
      }
      ProgressNotifier.getInstance().enqueue(progress);
    }
  }

  public static void complete(final Object[] progress, final String message) {
    if (progress != null) {
      synchronized (progress) {
        progress[0] = message;
        progress[1] = new Integer(100);
      }
      ProgressNotifier.getInstance().dequeue(progress);
    }
  }

  public static String getMessage(final Object[] progress) {
    return (String) progress[0];
  }

  public static int getProgress(final Object[] progress) {
    return ((Integer) (progress[1])).intValue();
  }

}
