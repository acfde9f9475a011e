package unnamed;

import com.mivelix.FMain;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Background worker.
 *
 * Created with a host, it processes queued store/remove/refresh/read-flag/flag
 * operations. Created with a display, it either repeats the held key
 * on the current {@link AlertCanvas} until it reports the end, or (repaint only)
 * repaints a canvas on demand.
 */
public final class UiWorker implements Runnable {
    // -----------------------------------------------------------------------
    // Shared state
    // -----------------------------------------------------------------------
    private static final AppException LOG =
            AppException.create("WT");
    /**
     * Operations are compared by reference in dispatch, so these cached Integer instances must be
     * the ones passed to enqueue.
     */
    private static final Integer OP_STORE = AppException.cachedInteger(1);
    private static final Integer OP_REMOVE = AppException.cachedInteger(2);
    private static final Integer OP_REFRESH_ITEM = AppException.cachedInteger(4);
    private static final Integer OP_MARK_READ = AppException.cachedInteger(6);
    private static final Integer OP_SET_FLAG = AppException.cachedInteger(8);

    // -----------------------------------------------------------------------
    // Queue worker state
    // -----------------------------------------------------------------------
    private Vector queue = new Vector();
    private final UiController host;
    private final BlockLoader store;
    private final ItemStore sink;
    /** Set to {@code true} to stop the worker loops. */
    public volatile boolean stopped = false;
    private final Thread worker;

    /**
     * Creates the queue worker and starts its thread.
     */
    public UiWorker(UiController parent, BlockLoader store, ItemStore sink) {
        this.display = null;
        this.repaintOnly = false;
        this.host = parent;
        this.store = store;
        this.sink = sink;
        this.currentTask = null;
        this.upward = false;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Queues the supplied entries for storing; the worker calls
     * {@code store.storeItems} and passes the stored messages to the sink.
     **/
    public final void queueStore(Vector entries) {
        enqueue(OP_STORE, entries);
    }

    /** Queues the removal of the supplied messages. */
    public final void queueRemove(Vector messages, Boolean all) {
        enqueue(OP_REMOVE, new Object[]{messages, all});
    }

    /** Queues a refresh of folder {@code index} if it is still current when processed. */
    public final void queueRefresh(int index) {
        enqueue(OP_REFRESH_ITEM, new Object[]{AppException.cachedInteger(index)});
    }

    /** Marks the supplied MailMessage read and queues the saving of its read flag. */
    public final void queueMarkRead(MailMessage m) {
        if (!m.isRead()) {
            m.setRead(true);
            enqueue(OP_MARK_READ, m);
        }
        // A set-flag update is queued on every call; the read flag is saved only the first time a
        // message is marked read.
        enqueue(OP_SET_FLAG, new Object[]{m, SlotTable.FLAG_ADD});
    }

    private void enqueue(Integer op, Object payload) {
        synchronized (queue) {
            queue.addElement(new Object[]{op, payload});
            queue.notifyAll();
        }
    }

    // -----------------------------------------------------------------------
    // Display worker state
    // -----------------------------------------------------------------------
    private final Display display;
    private final boolean repaintOnly;
    private Canvas canvas;    // repaint target
    /**
     * A single lock guards task, idle, pending count and canvas, and its notifyAll wakes whichever
     * loop is running.
     */
    private final Object lock = new Object();          // shared synchronization object

    /** Task currently being driven. */
    private AlertCanvas currentTask = null;
    /** Whether the current task steps up rather than down. */
    private boolean upward = false;
    /** Set when the current task has finished. */
    private boolean idle = false;
    /** Number of outstanding tasks. */
    private int pendingTasks = 0;

    /**
     * Creates a display worker; {@code repaintOnly} selects the repaint loop
     * instead of the task loop. The thread is started by {@link #startThread}.
     */
    public UiWorker(Display display, boolean repaintOnly) {
        this.display = display;
        this.repaintOnly = repaintOnly;
        this.sink = null;
        this.host = null;
        this.store = null;
        this.stopped = false;
        // The display worker's thread is not started here; startThread must be called, unlike the
        // queue worker.
        this.worker = new Thread(this);
    }

    /** Sets a new task and wakes the task loop. */
    public final void setTask(AlertCanvas screen, boolean upward) {
        synchronized (lock) {
            // Each setTask raises the pending count; the task loop lowers it once for each poll
            // pass.
            pendingTasks++;
            idle = false;
            currentTask = screen;
            this.upward = upward;
            lock.notifyAll();
        }
    }

    /** Notifies the worker that the task has finished. */
    public final void finishTask() {
        synchronized (lock) {
            idle = true;
            lock.notifyAll();
        }
    }

    /** Stops the display worker and clears its task and canvas. */
    public final void shutdown() {
        synchronized (lock) {
            stopped = true;
            currentTask = null;
            idle = true;
            pendingTasks = 0;
            canvas = null;
            lock.notifyAll();
        }
    }

    /**
     * Stops the worker; for the queue worker it also drains the pending
     * queue and waits for the thread to end.
     */
    public final void stop() {
        stopped = true;
        // Only the queue worker drains and joins. A display worker just sees the flag, and
        // shutdown is what wakes its waiting loop.
        if (host != null) {
            synchronized (queue) {
                queue.removeAllElements();
                queue.notifyAll();
            }
            try {
                // join must not be called from the worker thread itself, or it would wait forever.
                worker.join();
            } catch (InterruptedException e) {
            }
            return;
        }
    }

    /**
     * Sets the canvas that the repaint loop redraws when woken.
     */
    public final void setCanvas(Canvas canvas) {
        synchronized (lock) {
            this.canvas = canvas;
            lock.notifyAll();
        }
    }

    // -----------------------------------------------------------------------
    // Queue worker run loop
    // -----------------------------------------------------------------------

    /**
     * Without a host, runs the repaint loop or the task loop. Otherwise takes
     * queued operations one at a time and dispatches them until stopped.
     */
    public final void run() {
        if (host == null) {
            if (repaintOnly) {
                repaintLoop();
                return;
            }
            taskLoop();
            return;
        }
        while (!stopped) {
            Object[] message = null;
            try {
                synchronized (queue) {
                    // A single wait can return spuriously or on stop. The size check below handles
                    // an empty queue, and the outer loop rechecks stopped. stop sets stopped before
                    // it takes this lock, so it is checked here too and a stop is never slept through.
                    if (queue.size() == 0 && !stopped) queue.wait();
                    if (queue.size() > 0) {
                        message = (Object[]) queue.elementAt(0);
                        queue.removeElementAt(0);
                    }
                }
                if (message != null) {
                    dispatch(message);
                    // Each operation can load many messages, so memory is collected between
                    // operations on small devices.
                    System.gc();
                }
            } catch (Exception e) {
                LOG.logError("re", e);
            } catch (OutOfMemoryError e) {
                try {
                    // On out of memory the queue is dropped and the worker ends for good; later
                    // enqueues are never processed.
                    queue.removeAllElements();
                    LOG.logError("re1", FMain.oomError, false);
                    return;
                } catch (OutOfMemoryError e2) {
                    return;
                }
            }
        }
    }

    /** Dispatches one queued op to the store/sink. */
    private void dispatch(Object[] op) throws AppException {
        Integer operation = (Integer) op[0];
        try {
            Vector changed = null;
            if (operation == OP_STORE) {
                changed = store.storeItems((Vector) op[1]);
            } else if (operation == OP_REMOVE) {
                Object[] args = (Object[]) op[1];
                store.removeItems((Vector) args[0], (Boolean) args[1]);
            } else if (operation == OP_REFRESH_ITEM) {
                Object[] args = (Object[]) op[1];
                int folderId = ((Integer) args[0]).intValue();
                // Only refresh when the folder is still the current one.
                if (folderId == sink.filter) {
                    changed = store.loadPage(folderId);
                }
            } else if (operation == OP_MARK_READ) {
                store.saveReadFlag((MailMessage) op[1]);
            } else if (operation == OP_SET_FLAG) {
                Object[] args = (Object[]) op[1];
                MailMessage m = (MailMessage) args[0];
                Short flagState = (Short) args[1];
                host.settings.view.addOrIncrement(m.uniqueId, flagState);
            } else {
                throw new RuntimeException("unk" + operation);
            }

            if (changed != null && changed.size() > 0) {
                sink.mergeItems(changed, store.getCount());
            }
        } catch (Exception e) {
            throw AppException.wrap(LOG, "dw=" + operation, e);
        }
    }

    // -----------------------------------------------------------------------
    // Task loop
    // -----------------------------------------------------------------------

    /**
     * Drives the current task while it is shown: repeats its down or up
     * step until it reports the end, waiting between steps.
     */
    private void taskLoop() {
        int elapsed = 0;
        while (!stopped) {
            try {
                AlertCanvas task;
                boolean goingUp;
                synchronized (lock) {
                    if (currentTask == null && !stopped) {
                        lock.wait();
                    } else if (display.getCurrent() != currentTask && !stopped) {
                        currentTask = null;
                        lock.wait();
                    }
                    // Reset only after every pending poll has been counted down and the task
                    // reported finished, so a newer task set meanwhile is kept.
                    if (pendingTasks == 0 && idle) {
                        currentTask = null;
                        upward = false;
                        idle = false;
                        elapsed = 0;
                    }
                    task = currentTask;
                    goingUp = upward;
                }
                if (!stopped && task != null && display.getCurrent() == task) {
                    int wait = 300;
                    try {
                        boolean done = false;
                        // A task with the down key held, or not going up, steps down; otherwise
                        // it steps up.
                        if (task.downHeld || !goingUp) {
                            done = task.repeatDown();
                        } else {
                            done = task.repeatUp();
                        }
                        if (done) {
                            finishTask();
                        } else {
                            // The first poll of a task waits an extra 300 ms. After more than four
                            // polls the interval drops from 300 to 150 ms.
                            if (elapsed == 0 && !stopped)
                                synchronized (lock) {
                                    lock.wait(300);
                                }
                            if (++elapsed > 4) wait = 150;
                            if (!stopped) {
                                synchronized (lock) {
                                    lock.wait(wait);
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        finishTask();
                    } finally {
                        synchronized (lock) {
                            // The pending count is lowered here whether the poll finished, failed
                            // or was interrupted.
                            if (pendingTasks > 0) pendingTasks--;
                        }
                    }
                }
            } catch (Exception e) {
                LOG.logError("r", e, false);
            } catch (OutOfMemoryError e) {
                return;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Repaint loop
    // -----------------------------------------------------------------------

    /**
     * Repaint-on-demand loop. Waits until woken and redraws the target
     * canvas if one is set.
     */
    private void repaintLoop() {
        while (!stopped) {
            try {
                Canvas snapshot = null;
                synchronized (lock) {
                    // Every wake-up, including setCanvas and shutdown, causes at most one repaint.
                    // Wake-ups that come while a repaint is running are missed; a shutdown is not,
                    // since stopped is set under this lock.
                    if (!stopped) lock.wait();
                    snapshot = canvas;
                }
                if (snapshot != null) snapshot.repaint();
            } catch (Exception e) {
                LOG.logError("r3", e, false);
            } catch (OutOfMemoryError e) {
                return;
            }
        }
    }

    /**
     * Starts the worker thread of a display worker.
     */
    public final void startThread() {
        worker.start();
    }

}
