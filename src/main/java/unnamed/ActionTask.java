/*
 * Runs one deferred job on a Timer thread, chosen by an integer kind fixed at construction, with
 * its inputs packed by position into an Object array that each constructor fills and the matching
 * handler casts back. Network jobs build a request with DataOutputStream, send it through FMain
 * helpers and then update screens, settings and stores through UiController and the static
 * AlertCanvas progress calls. The new-message check can schedule further tasks of its own kind on
 * the same Timer, for a retry, the next batch or a later recheck, passing the running message
 * count forward through its argument array. Handlers log their failures through one shared logger
 * and turn them into user messages, so run does not pass an Exception on to the Timer.
 */
package unnamed;

import com.mivelix.FMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Timer task that performs a server request or UI action selected by its kind
 */

public final class ActionTask
        extends TimerTask {
    /**
     * Shared logger created with the tag "STT". Each handler reports through it with a short code
     * such as "dsm" or "pc0", so every failure site can be told apart in the log.
     */
    private static final AppException log = AppException.create("STT");

    /**
     * Controller used for screens, settings and stores. It is null for tasks from the one-argument
     * constructor and from forLog, so a null controller may only be paired with kinds that do not
     * use it; the log send only hands it on to FMain.fetchWithRetry.
     */
    private final UiController app;

    /**
     * Task Kind: 1 - send message or log, 2 - load message or image,
     * 3 - check for new messages, 4 - refresh list screen, 5 - load content,
     * 6 - show displayable, 7 - run callback and show, 8 - run callback,
     * 9 - advance alert, 10 - verify PIN, 11 - submit account,
     * 12 - load contacts, 13 - test connection, 14 - exit,
     * 15 - resend report, 16 - schedule welcome
     */
    private final int kind;
    /**
     * Inputs by position, with a layout that depends on kind. Each constructor fills one layout
     * and the matching handler casts the same slots back, so moving an index in one place needs
     * the same change in the other. It is null for the constructors that take only a kind, or a
     * kind and a controller.
     */
    private final Object[] args;

    /**
     * No controller and no arguments, which suits only kinds that use neither, such as 9, which
     * only calls AlertCanvas.advance.
     */
    public ActionTask(final int kind) {
        this(kind, null);
    }

    /**
     * Leaves args null, so this form only suits kinds whose handlers ignore args, such as 14 and
     * 15. Kinds 6, 7, 8 and 16 read args[0] and would throw here, and run then logs the exception.
     */
    public ActionTask(final int kind,
                      final UiController app) {
        this.kind = kind;
        this.app = app;
        this.args = null;
    }

    /**
     * Packs a single displayable at index 0. testConnection uses this form to build the kind 16
     * task, which passes that displayable to scheduleWelcome.
     */
    private ActionTask(final int kind,
                       final UiController app,
                       final Displayable displayable) {
        this.kind = kind;
        this.app = app;
        this.args = new Object[]{displayable};
    }

    /**
     * Layout for kinds 6, 7 and 8. Index 0 is the displayable that showDisplayable shows, and
     * index 1 is the callback array whose first element, if present, runCallback runs as a
     * Runnable.
     */
    public ActionTask(final int kind,
                      final UiController app,
                      final Displayable displayable,
                      final Object[] callbacks) {
        this.kind = kind;
        this.app = app;
        this.args = new Object[]{displayable, callbacks};
    }

    /**
     * Refresh the list screen if it is shown
     */
    public ActionTask(final UiController app,
                      final MailListScreen screen) {
        // Kind 4 stores only the screen. When the timer fires, refreshIfShown repaints it only if
        // it is still on display at that moment.
        this.app = app;
        this.kind = 4;
        this.args = new Object[]{screen};
    }

    /**
     * Send a message or log entry
     */
    private ActionTask(final UiController app,
                       final String host,
                       final String port,
                       final String path,
                       final byte[] body,
                       final AlertCanvas display,
                       final String type) {
        // Kind 1 layout that sendMessage reads back: host, port, path, body, display, then the
        // type label. The label decides both a flag passed to the fetch and how the reply is
        // judged.
        this.app = app;
        this.kind = 1;
        this.args = new Object[]{host, port, path, body, display, type};
    }

    /**
     * Image load, kind 2. args[0] is false, which sends loadItem to sendImage. The nested array
     * holds name, isColor, colorCount, height and width at indexes 0 to 4, in the order sendImage
     * writes them.
     */
    public ActionTask(final UiController app,
                      final AlertCanvas viewer,
                      final Displayable displayable,
                      final AlertCanvas display,
                      final MailMessage msg,
                      final String name,
                      final boolean isColor, final int colorCount,
                      final int height, final int width) {
        this.app = app;
        this.kind = 2;
        this.args = new Object[]{
                new Boolean(false),
                viewer,
                displayable,
                display, msg,
                new Object[]{
                        name, new Boolean(isColor), new Integer(colorCount),
                        AppException.cachedInteger(height), AppException.cachedInteger(width)}};
    }

    /**
     * Shorthand for loading a stored item. The null message sends loadItem to loadStoredItem, and
     * the zero offset and length with limit -1 are packed but never read on that path.
     */
    public ActionTask(final UiController app,
                      final MessageScreen screen,
                      final Displayable displayable,
                      final AlertCanvas display) {
        this(app, screen, displayable, display, null, 0, 0, -1);
    }

    /**
     * Message-body form of kind 2. The leading true selects the message branch in loadItem, and
     * the nested array holds offset, length and limit at indexes 0 to 2, in the order
     * loadMessageBody reads them.
     */
    public ActionTask(final UiController app,
                      final MessageScreen screen,
                      final Displayable displayable,
                      final AlertCanvas display,
                      final MailMessage msg,
                      final int offset, final int length, final int limit) {
        this.app = app;
        this.kind = 2;
        this.args = new Object[]{
                new Boolean(true), screen, displayable, display, msg,
                new Object[]{AppException.cachedInteger(offset), AppException.cachedInteger(length), AppException.cachedInteger(limit)}};
    }

    /**
     * Kind 5 layout, which loadContent reads in the same order: screen, display, the first-page
     * flag as one of the shared FMain Boolean constants, then id, url, offset and size.
     */
    public ActionTask(final UiController app,
                      final MessageScreen screen,
                      final AlertCanvas display,
                      final boolean firstPage, final int id,
                      final String url, final int offset, final int size) {
        this.app = app;
        this.kind = 5;
        this.args = new Object[]{
                screen,
                display,
                firstPage ? FMain.boolTrue : FMain.boolFalse,
                AppException.cachedInteger(id),
                url,
                AppException.cachedInteger(offset),
                AppException.cachedInteger(size)};
    }

    /**
     * Index: 0-timer, 1-host, 2-port, 3-attempt, 4-progress, 5-message count, 6-retries, 7-first check
     * Check for new messages
     */
    public ActionTask(final UiController app,
                      final Timer timer,
                      final String host,
                      final String port,
                      final Object[] progress) {
        // Starts a fresh check chain with attempt 0, no messages received yet and the first-check
        // flag set. The follow-up tasks that checkMessages creates clear that flag.
        this(app, timer, host, port, 0, progress, 0, true);
    }

    /**
     * Check for new messages
     */
    private ActionTask(final UiController app,
                       final Timer timer,
                       final String host,
                       final String port,
                       final int attempt,
                       final Object[] progress,
                       final int messageCount, final boolean firstCheck) {
        // Slot 6 is always 3. A chain therefore runs attempts 0 to 3, one first try and three
        // retries, before checkMessages gives up and shows an error message.
        this.app = app;
        this.kind = 3;
        this.args = new Object[]{
                timer, host, port,
                AppException.cachedInteger(attempt), progress,
                AppException.cachedInteger(messageCount),
                AppException.cachedInteger(3),
                firstCheck ? FMain.boolTrue : FMain.boolFalse};
    }

    /**
     * Kind 10 layout for verifyPin: the display, then the typed PIN, then the form to return to
     * when the PIN is not accepted.
     */
    public ActionTask(final String pin,
                      final UiController app,
                      final Form form,
                      final AlertCanvas display) {
        this.kind = 10;
        this.app = app;
        this.args = new Object[]{display, pin, form};
    }

    /**
     * Load contacts
     */
    public ActionTask(final UiController app,
                      final AlertCanvas display,
                      final ContactListScreen contacts,
                      final String item,
                      final boolean findOnly) {
        // Kind 12 layout for loadContacts. The findOnly flag chooses between building a separate
        // list of found contacts and reading the reply into the stored contacts.
        this.kind = 12;
        this.app = app;
        this.args = new Object[]{display, contacts, item, new Boolean(findOnly)};
    }

    /**
     * Test connection
     */
    public ActionTask(final UiController app,
                      final AlertCanvas display) {
        // Kind 13 keeps only the progress display. testConnection takes the host, the server list
        // and the request contents from the controller's midlet.
        this.kind = 13;
        this.app = app;
        this.args = new Object[]{display};
    }

    /**
     * Create a task that sends a log entry
     */
    public static ActionTask forLog(final String host,
                                    final String port,
                                    final String url,
                                    final String data,
                                    final AlertCanvas display) {
        // The body is an int 1 followed by the log text in modified UTF-8. If writeUTF fails, as
        // it does for text whose encoded length passes 65535 bytes, the error is logged and the
        // task still sends the bytes written so far, which is the leading int alone.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream outStream = new DataOutputStream(out);
        try {
            outStream.writeInt(1);
            outStream.writeUTF(data);
            outStream.close();
        } catch (final IOException ex) {
            log.logError("GLS", ex, false);
        }
        return new ActionTask(null, host, port, url, out.toByteArray(), display, "Log");
    }

    /**
     * Keeps the caller's controller and the prebuilt body. sendMessage reads the first reply byte
     * as the server's status code.
     */
    public static ActionTask forMessage(final UiController app,
                                        final String host,
                                        final String port,
                                        final String path,
                                        final byte[] body,
                                        final AlertCanvas display) {
        return new ActionTask(app, host, port, path, body, display, "Message");
    }

    /**
     * Make appropriate request for type
     */
    public final void run() {
        // Every case returns, so reaching the throw below means the kind matched no case. That
        // exception, and any Exception a handler throws, is caught here and logged under a code
        // built from the kind.
        try {
            switch (kind) {
                case 1: {
                    this.sendMessage();
                    return;
                }
                case 3: {
                    this.checkMessages();
                    return;
                }
                case 2: {
                    this.loadItem();
                    return;
                }
                case 4: {
                    this.refreshIfShown();
                    return;
                }
                case 5: {
                    this.loadContent();
                    return;
                }
                case 6: {
                    this.showDisplayable();
                    return;
                }
                case 7: {
                    // The callback runs first, on this timer thread, and the displayable is shown
                    // only if the callback returns without throwing.
                    this.runCallback();
                    this.showDisplayable();
                    return;
                }
                case 8: {
                    this.runCallback();
                    return;
                }
                case 9: {
                    AlertCanvas.advance();
                    return;
                }
                case 10: {
                    this.verifyPin();
                    return;
                }
                case 11: {
                    this.submitAccount();
                    return;
                }
                case 12: {
                    this.loadContacts();
                    return;
                }
                case 13: {
                    this.testConnection();
                    return;
                }
                case 14: {
                    this.app.exit();
                    return;
                }
                case 15: {
                    app.resendReport();
                    return;
                }

                case 16: {
                    this.app.scheduleWelcome((Displayable) args[0]);
                    return;
                }
            }
            throw new RuntimeException(new StringBuffer().append("stt.r:unc=").append(kind).toString());
        } catch (final Exception ex) {
            log.logError(new StringBuffer("rr").append(this.kind).toString(), ex);
        } catch (final OutOfMemoryError err) {
            // Out-of-memory is logged with the shared FMain.oomError object in place of the caught
            // error, and the task ends without any other recovery.
            log.logError(new StringBuffer("rr1-").append(kind).toString(),
                    FMain.oomError, false);
        }
    }


    private void showDisplayable() {
        this.app.show((Displayable) this.args[0]);
    }

    private void runCallback() {
        Object[] callbacks;
        // The callback runs only when the array exists, is not empty and has a non-null first
        // element; any other elements are ignored. A kind 8 task whose callbacks slot is null does
        // nothing.
        if ((callbacks = (Object[]) this.args[1]) != null && callbacks.length > 0 && callbacks[0] != null) {
            final Runnable task = (Runnable) callbacks[0];
            task.run();
        }
    }

    private void refreshIfShown() {
        final MailListScreen screen = (MailListScreen) this.args[0];
        if (screen != null && screen.isShown()) {
            screen.repaintActive();
        }
    }

    private void sendMessage() {
        final String host = (String) this.args[0];
        final String port = (String) this.args[1];
        final String path = (String) this.args[2];
        final byte[] body = (byte[]) this.args[3];
        final AlertCanvas display = (AlertCanvas) this.args[4];
        final String type = (String) this.args[5];
        try {
            // The flag after body is true unless the type is "Log", so message sends and log sends
            // call the fetch differently. The first argument here is 3, while the PIN, account and
            // contacts requests pass 2.
            final InputStream stream = FMain.fetchWithRetry(3, host, port, path, body, type != "Log", this.app, false, display);

            // Result codes: 1 for success, 2 for no reply, and for messages whatever status byte
            // the server sent. A message reply that ends before its first byte counts as success,
            // and a log send counts as success as soon as a stream comes back.
            byte result = 0;
            if (stream != null) {
                if (type == "Message") {
                    final int read;
                    if ((read = stream.read()) != -1) {
                        result = (byte) read;
                    } else {
                        result = 1;
                    }
                } else {
                    result = 1;
                }
            } else {
                result = 2;
            }
            System.gc();
            // The mask turns the signed byte back into the range 0 to 255 before comparing. A
            // server byte of 200 is stored as -56 and masks back to 200, which matches none of the
            // three cases, so the method ends without showing anything; codes 0 and 4 and above
            // behave the same way.
            if ((0xFF & result) == 0x1) {
                if (display != null) {
                    AlertCanvas.showDisplay(display);
                    return;
                } else {
                    return;
                }
            }

            // With no reply, only a message failure gets alert text, so a failed log send shows an
            // empty body. Only message failures also write an "MSF" entry to the log.
            if ((0xFF & result) == 0x2) {
                if (display != null) {
                    String msg = "";
                    if (type == "Message") {
                        msg = "A Network Error occurred. Make sure you have a good wireless signal and then try again.";
                    }
                    AlertCanvas.showMessage(display, "Sending Failed", msg);
                }

                if (type != "Log") {
                    log.logError("MSF");
                }
                return;
            }
            // Code 3 shows the activation warning in place of the success handling. Nothing is
            // retried or logged.
            if ((0xFF & result) == 0x3) {
                if (display != null) {
                    AlertCanvas.showMessage(display, "Warning!", "You must activate your skymail account before any messages will be sent.  For help activating your account log in to at www.skymail.example/login.do on your computer");
                }
                return;
            }
        } catch (final Exception e) {
            log.logError("dsm", e, false);
        }
    }

    private void loadItem() {
        final Boolean isMessage = (Boolean) this.args[0];
        final Object target = this.args[1];
        final Displayable displayable = (Displayable) this.args[2];
        final AlertCanvas display = (AlertCanvas) this.args[3];
        final MailMessage msg = (MailMessage) this.args[4];
        final Object[] params = (Object[]) this.args[5];
        try {
            final boolean success;
            String errorText = "Error loading message";
            // args[0] is unboxed to choose the branch. True means a message, loaded from the
            // server when a MailMessage is present or from the message store otherwise; false
            // means an image, and only that path changes the error text.
            if (isMessage) {
                if (msg != null) {
                    success = this.loadMessageBody((MessageScreen) target, display, msg, params);
                } else {
                    success = this.loadStoredItem((MessageScreen) target, display);
                }
            } else {
                errorText = "Error loading image";
                success = this.sendImage((AlertCanvas) target, display, msg, params);
            }
            // No error alert appears once the display is closed. Otherwise the displayable is
            // passed as the screen the alert returns to.
            if (!success && !AlertCanvas.isClosed(display)) {
                this.app.showMessage("Error", errorText, displayable);
            }
            return;
        } catch (final Exception ex) {
            // An unexpected exception, such as a class cast from an args layout that does not
            // match, skips the error alert and only shows the displayable. If that also fails, the
            // failure is ignored.
            try {
                this.app.show(displayable);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private boolean loadMessageBody(final MessageScreen messageScreen,
                                    final AlertCanvas display,
                                    final MailMessage msg, final Object[] params) {
        InputStream stream = null;
        try {
            final int offset = (Integer) params[0];
            final int length = (Integer) params[1];
            final int limit = (Integer) params[2];
            // AppException.evictUntilFree receives the requested length before any network work
            // starts. Any exception in this block, including the unboxing of a null slot, is
            // logged as "lmom1" and makes the method return false.
            AppException.evictUntilFree(length);
            stream = FMain.fetchMessages(this.app, msg, display, offset, length, limit);
            if (stream != null) {
                try {
                    messageScreen.appendData(stream);
                    AlertCanvas.showDisplay(display);
                } catch (IOException e) {
                    log.logError("lmom", e);
                    stream = null;
                }
            }
        } catch (Exception e) {
            log.logError("lmom1", e);
            stream = null;
        }
        // True only if the fetch returned a stream and appendData read it without an IOException.
        // A null stream from the fetch also gives false.
        if (stream == null) {
            return false;
        } else {
            return true;
        }
    }

    private boolean loadStoredItem(final MessageScreen screen, final AlertCanvas display) {
        Object[] entries = null;
        try {
            // fetchSelected receives the display. A null result or a failed loadMessage returns
            // false, and loadItem then shows "Error loading message".
            entries = this.app.messageStore.fetchSelected(display);

            if (entries != null) {
                try {
                    screen.loadMessage(entries);
                    AlertCanvas.showDisplay(display);
                } catch (IOException e) {
                    log.logError("lfpr", e);
                    entries = null;
                }
            }
        } catch (Exception e) {
            log.logError("lfpr1", e);
            entries = null;
        }
        if (entries == null) {
            return false;
        } else {
            return true;
        }
    }

    private boolean sendImage(final AlertCanvas viewer,
                              final AlertCanvas display,
                              final MailMessage msg, final Object[] params) {
        // Returns true only when the server replied and the bytes decoded into an Image that was
        // stored on the viewer. A null msg throws at msg.uniqueId and is logged as "Ir1".
        byte[] response = null;
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream outStream = new DataOutputStream(out);
            final long uid = msg.uniqueId;
            final String name = (String) params[0];
            try {
                // Request layout: short 9, identity, report flag, uid, name, isColor, colorCount, height,
                // width, then a trailing zero int. The server parses these in order.
                outStream.writeShort(9);
                outStream.writeUTF(this.app.midlet.getIdentity());
                outStream.writeBoolean(this.app.midlet.reportEnabled);
                outStream.writeLong(uid);
                outStream.writeUTF(name);
                outStream.writeBoolean((Boolean) params[1]);
                outStream.writeInt((Integer) params[2]);
                outStream.writeInt((Integer) params[3]);
                outStream.writeInt((Integer) params[4]);
                outStream.writeInt(0);
                outStream.close();
            } catch (final IOException ex) {
            }
            // The request goes to "gi.do", and the final constant is passed to
            // FMain.sendRequestAndRead unchanged.
            response = FMain.sendRequestAndRead(this.app, display, "gi.do", out.toByteArray(), 0x19000000);

            if (response != null) {
                // viewer.data must already hold at least one element, because index 0 is carried
                // into the new array.
                final Object[] data = viewer.data;
                // Keeps element 0 of the existing data and replaces the rest with the decoded
                // image, two zero ints, the uid and the name. createImage throws on undecodable
                // bytes, which makes this report failure.
                viewer.setData(new Object[]{
                        data[0],
                        Image.createImage(response, 0, response.length),
                        AppException.cachedInteger(0),
                        AppException.cachedInteger(0),
                        new Long(uid),
                        name});
                AlertCanvas.showDisplay(display);
            }
        } catch (Exception e) {
            log.logError("Ir1", e);
            response = null;
        }
        if (response == null) {
            return false;
        } else {
            return true;
        }
    }

    private void loadContent() {
        final MessageScreen messageScreen = (MessageScreen) this.args[0];
        final AlertCanvas display = (AlertCanvas) this.args[1];
        final boolean firstPage = (Boolean) this.args[2];
        final int id = (Integer) this.args[3];
        final String url = (String) this.args[4];
        final int offset = (Integer) this.args[5];
        final int size = (Integer) this.args[6];
        try {
            String errorText = "Error loading content";
            // When loading fails and the display is still open, the screen is given a short reply
            // built here so that it shows the error in its own format: a false boolean, then the
            // UTF text, loaded as a first page. For this text the bytes are 00, then the length 00
            // 15 (21 characters), then "Error loading content".
            if (!this.loadContentStream(messageScreen, display, firstPage, id, url, offset, size) && !AlertCanvas.isClosed(display)) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream outStream;
                (outStream = new DataOutputStream(out)).writeBoolean(false);
                outStream.writeUTF(errorText);
                outStream.close();
                messageScreen.loadStream(new ByteArrayInputStream(out.toByteArray()), true);
                this.app.show(messageScreen);
            }
            return;
        } catch (final Exception ex) {
            // Any exception, including one from that fallback, leads to app.loadMessage with the
            // main view. A failure there is ignored.
            try {
                this.app.loadMessage(this.app.getMainView());
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private boolean loadContentStream(final MessageScreen messageScreen,
                                      final AlertCanvas display, final boolean firstPage,
                                      final int id, final String url,
                                      final int offset, final int size) {
        InputStream stream = null;
        try {
            // The midlet's report flag goes to FMain.fetchUpdates along with the id, url, offset
            // and size, and firstPage is passed to loadStream unchanged.
            stream = FMain.fetchUpdates(this.app, display, this.app.midlet.reportEnabled, id, url, offset, size);
            if (stream != null) {
                try {
                    messageScreen.loadStream(stream, firstPage);
                    AlertCanvas.showDisplay(display);
                } catch (IOException e) {
                    log.logError("luc1", e);
                    stream = null;
                }
            }
        } catch (Exception e) {
            log.logError("luc2", e);
            stream = null;
        }
        // Same pattern as loadMessageBody: true only when a stream arrived and loadStream read it
        // without an IOException.
        if (stream != null) {
            return true;
        } else {
            return false;
        }
    }

    private void checkMessages() {
        final Timer timer = (Timer) this.args[0];
        final String host = (String) this.args[1];
        final String port = (String) this.args[2];
        final int attempt = (Integer) this.args[3];
        final Object[] progress = (Object[]) this.args[4];
        final int messageCount = (Integer) this.args[5];
        final int retries = (Integer) this.args[6];
        final boolean firstCheck = (Boolean) this.args[7];

        // 1 - retry soon, -1 - check again later, 0 - done
        int result = 0;
        // attempt of the next task: a batch that leaves more on the server starts it afresh
        int nextAttempt = 0;
        try {
            // The progress text is set only while nothing has been received yet, at the start of a
            // chain or on a retry before any batch arrived. Once messageCount is above 0,
            // reportProgress supplies the text; attempts after the first say "Testing Network...".
            if (messageCount == 0) {
                String msg = "Checking Messages...";
                if (attempt > 0) {
                    msg = "Testing Network...";
                }
                AlertCanvas.setProgress(progress, msg, 0);
            }

            final LogStore store = this.app.settings;


            HttpConnection connection = null;
            InputStream inputStream = null;
            int opened = 0;
            byte[] reply = null;

            int length = -1;
            try {
                FMain main = app.midlet;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream outStream = new DataOutputStream(out);
                // Request layout: short 9, identity, report flag, count received so far, saved
                // count, view bytes, firstCheck, then state, settings and flags. The reply's
                // readState, readSettings and readLabels mirror part of this order.
                outStream.writeShort(9);
                outStream.writeUTF(main.getIdentity());
                outStream.writeBoolean(main.reportEnabled);
                outStream.writeInt(messageCount);
                outStream.writeInt(store.getSavedCount());
                outStream.write(store.view.serialize());
                outStream.writeBoolean(firstCheck);
                this.app.writeState(outStream);
                this.app.writeSettings(outStream);
                this.app.writeFlags(outStream);
                outStream.close();
                // openRequest posts to "getNewMessages.do". opened becomes 1 only after
                // openInputStream succeeds, so the finally block clears store.view only when a
                // stream was opened.
                inputStream = (connection = FMain.openRequest(host, port, "getNewMessages.do", out.toByteArray())).openInputStream();
                opened = 1;
                store.barrier(false);

                // HttpConnection.getLength returns -1 when the server sends no length. That value
                // still goes to readResponse and also appears in the size error text below.
                length = (int) connection.getLength();
                reply = FMain.readResponse(inputStream, length, AlertCanvas.getInstance());

            } catch (final SecurityException se) {
                // A SecurityException is handled here and not rethrown. reply stays null and
                // result stays 0, so no follow-up task is scheduled and the chain ends.
                this.app.showMessage(
                        "Network Error",
                        "Network access needs to be enabled.  Please exit skymail and check the skymail security settings",
                        this.app.getMainView());
                AlertCanvas.setComplete(
                        progress, "Network Error");

            } catch (final Exception ex3) {
                // The stream had opened when the read failed, so the saved count is reset to 0
                // before the error reaches the retry logic.
                if (inputStream != null) {
                    log.logError("isNN", null, false);
                    try {
                        store.setSavedCount(0);
                    } catch (final Exception ex4) {
                        log.logError("r.r0", ex4);
                    }
                }
                throw ex3;
            } finally {
                // The stream and the connection are passed to the FMain close helpers on every
                // path, including when they are still null.
                FMain.closeStream(inputStream);
                FMain.closeConnection(connection);
                System.gc();

                if (opened != 0) {
                    try {
                        store.view.clear();
                    } catch (final Exception ex5) {
                        log.logError("r.r2", ex5);
                    }
                }
            }


            try {
                // A missing or empty reply leaves result 0. The chain then ends without any
                // completion text on the progress display.
                if (reply != null && reply.length > 0) {
                    final ByteArrayInputStream rawStream = new ByteArrayInputStream(reply);
                    int headerSize = 0;

                    final InputStream stream = UiController.wrapStream(rawStream);

                    final DataInputStream dataStream = new DataInputStream(stream);
                    // The reply starts with an int. If wrapStream returned a different stream,
                    // that int is the decoded size: it must lie between 0 and 100000000, and the
                    // decoded bytes then replace reply with no header. Otherwise the raw array is
                    // kept and parseMessages skips its first 4 bytes; for example, a size of -1
                    // throws with "1#d=-1" and the content length in the text.
                    final int totalSize = dataStream.readInt();
                    headerSize = 4;
                    if (stream != rawStream) {
                        if (totalSize < 0 || totalSize > 100000000) {
                            throw new IOException(new StringBuffer()
                                    .append("1#d=").append(totalSize)
                                    .append(",c=").append(length).toString());
                        }
                        final byte[] data = new byte[totalSize];
                        dataStream.readFully(data);
                        reply = data;
                        headerSize = 0;
                    }
                    dataStream.close();
                    System.gc();

                    // An IOException from parsing, including the size check above, is logged under
                    // a code made from the port and leaves result 0, so malformed data gets no
                    // retry. Exceptions of other types reach the outer handler, which can retry.
                    result = this.parseMessages(reply, headerSize);
                }
            } catch (final IOException e) {
                log.logError(new StringBuffer().append("0p").append(port).toString(), e, false);
            }
        } catch (final Exception e) {
            // Network failures land here. Before the last attempt the handler asks for a retry
            // with the next attempt number; for example, attempt 2 of 3 sets result 1 and
            // nextAttempt 3, while attempt 3 shows the network error instead. The third logError
            // argument is true only on that final attempt.
            try {
                AlertCanvas.setComplete(progress, "Network Error");
                log.logError("dl", e, attempt == retries);
                if (attempt < retries) {
                    result = 1;
                    nextAttempt = attempt + 1;
                } else {
                    if (result == 0) {
                        this.app.showMessage("Network Error", "A Network Error occurred. Make sure you have a good wireless signal and then try again.", this.app.getMainView());
                    }
                }
            } catch (final Exception ex2) {
                log.logError("r-t", ex2);

            }
        } finally {
            // Retries and further batches wait 4 s and keep the message count from args[5]. A -1
            // result starts a fresh chain after 45 s, with attempt and count reset to 0.
            if (result == 1) {
                timer.schedule(
                        new ActionTask(this.app, timer, host, port, nextAttempt, progress,
                                (Integer) this.args[5], false),
                        4000L);
            } else if (result == -1) {
                AlertCanvas.setComplete(progress, "Checking Again Soon...");
                timer.schedule(
                        new ActionTask(this.app, timer, host, port, 0, progress, 0, false),
                        45000L);
            }
        }
    }

    /**
     * Parse downloaded messages and store them; returns 1 if more remain
     * on the server, -1 to check again later, else 0
     */
    private int parseMessages(final byte[] data,
                              final int headerSize) throws IOException {
        // args[5] is read here and written again after each saved group. It therefore holds the
        // running count, which the task that checkMessages reschedules picks up.
        final Object[] progress = (Object[]) this.args[4];
        int messageCount = (Integer) this.args[5];
        int received = 0;
        try {
            final InputStream input = new ByteArrayInputStream(data);
            final DataInputStream dataStream = new DataInputStream(input);
            dataStream.skip(headerSize);
            // position tracks the absolute offset in data and must stay equal to what dataStream
            // has consumed. parseEntry reads the raw array at that offset, not from the stream.
            // The read methods below return the byte counts they consumed.
            int position = headerSize;

            position += this.app.readState(dataStream);
            position += this.app.readSettings(dataStream);
            position += this.app.readLabels(dataStream);

            // After the state, settings and labels blocks come totalCount, batchCount and the
            // checkAgain flag, 9 bytes in all. A totalCount or batchCount below 1 is treated as no
            // new messages.
            final int totalCount = dataStream.readInt();
            position += 4;
            final int batchCount = dataStream.readInt();
            position += 4;
            final boolean checkAgain = dataStream.readBoolean();
            position += 1;
            if (totalCount >= 1 && batchCount >= 1) {
                reportProgress(totalCount, progress, messageCount);

                // more messages remain on the server
                final boolean more = totalCount > batchCount;

                // A batch of more than 100 entries is rejected before any entry is read, and the
                // IOException text carries both counts.
                if (batchCount > 100) {
                    throw new IOException(new StringBuffer()
                            .append("in#M=").append(batchCount)
                            .append(",tc=").append(totalCount).toString());
                }

                // Entries are grouped: the inner loop closes a group once the summed body and
                // header lengths pass 8192, and each group is saved with one saveFolders call.
                // With entries of 3000 each, a group closes after the third (9000), so a batch of
                // 7 is saved as groups of 3, 3 and 1.
                int mailcount = batchCount;
                while (mailcount > 0) {
                    final Vector mailVector = new Vector();
                    boolean ended = false;
                    int mailSize = 0;
                    while (mailcount > 0 && !ended) {
                        final int entrySize = dataStream.readInt();
                        position += 4;
                        // entrySize counts the 4-byte zero word plus the entry bytes and must lie
                        // between 0 and 0x8cc. For an entrySize of 100, the word is followed by 96
                        // entry bytes, and position moves 4 + 4 + 96 = 104 bytes for that entry.
                        if (entrySize < 0 || entrySize > 0x8cc) {
                            throw new IOException(new StringBuffer().append("m2b=").append(entrySize).append(", max=").append(0x8cc).toString());
                        }
                        final int blankInt = dataStream.readInt();
                        position += 4;
                        if (blankInt != 0) {
                            throw new IOException(new StringBuffer().append("m3b=").append(blankInt).toString());
                        }
                        final Object[] entry = AppException.parseEntry(entrySize - 4, data, position);

                        position += entrySize - 4;
                        // Advances the stream past the bytes parseEntry read from the array,
                        // keeping both cursors aligned.
                        dataStream.skip(entrySize - 4);

                        mailVector.addElement(entry);
                        mailSize += MailMessage.getBodyLength(entry) + MailMessage.getHeaderLength(entry);
                        mailcount--;
                        if (mailSize > 8192) {
                            ended = true;
                        }
                    }

                    // Each group is saved before the counts and progress are updated. If a later
                    // group throws, the earlier groups stay stored, and received counts only the
                    // saved groups when the finally block records it.
                    this.app.saveFolders(mailVector);

                    messageCount += mailVector.size();
                    received += mailVector.size();

                    reportProgress(totalCount, progress, messageCount);

                    this.args[5] = AppException.cachedInteger(messageCount);
                }
                if (!more) {
                    AlertCanvas.setComplete(progress, new StringBuffer().append(messageCount).append(" New Messages").toString());
                }
                // A batch that leaves messages on the server returns 1 even when checkAgain is
                // set. The completion text with the running count is shown only when nothing
                // remains.
                return more ? 1 : (checkAgain ? -1 : 0);

            }
            // Reached when either count is below 1. checkAgain still decides between a recheck
            // after 45 s and ending the chain.
            AlertCanvas.setComplete(progress, "No New Messages");
            return checkAgain ? -1 : 0;
        } catch (IOException ex) {
            log.logError("pc0", ex, false);
            throw ex;
        } catch (Exception ex2) {
            throw AppException.wrap(log, "pc", ex2);

        } catch (OutOfMemoryError mem) {
            throw AppException.wrap(log, "pc1",
                    FMain.oomError);
        } finally {
            try {
                // Runs on every exit, so the saved count records exactly how many entries were
                // saved by this call, including 0.
                this.app.settings.setSavedCount(received);
            } catch (final Exception ex) {
                log.logError(new StringBuffer().append("pc.snm=").append(received).toString(), ex);
            }
        }

    }

    /**
     * Update download progress
     */
    private static void reportProgress(final int totalCount,
                                       final Object[] progress, final int count) {
        // Integer percentage of count over totalCount; 30 of 120 gives 25. A totalCount of 0 gives
        // 0 and avoids a division by zero.
        final int n = (totalCount == 0) ? 0 : (count * 100 / totalCount);

        AlertCanvas.setProgress(
                progress,
                new StringBuffer().append("Downloading...")
                        .append(count).append("/").append(totalCount)
                        .toString(), n);
    }

    /**
     * Verify pin with server
     */
    private void verifyPin() {
        final AlertCanvas display = (AlertCanvas) this.args[0];
        final String pin = (String) this.args[1];
        final Form form = (Form) this.args[2];

        boolean verified = false;
        boolean networkFailed = false;
        try {
            // Progress moves to step 1 of 4 before the request and to 3 of 4 once the tries are
            // over, whatever their outcome.
            AlertCanvas.updateProgress(display, 1, 4);
            // One automatic retry. networkFailed marks that both attempts threw, which selects the network
            // error text over the invalid-PIN text.
            verified = this.sendPin(display, pin);
        } catch (final Exception ex) {
            try {
                verified = this.sendPin(display, pin);
                networkFailed = false;
            } catch (final Exception ex2) {
                verified = false;
                networkFailed = true;
            }
        }
        AlertCanvas.updateProgress(display, 3, 4);
        // Nothing is shown if the display closed meanwhile. Otherwise an accepted PIN is saved and
        // the main view opens, while a rejection or network failure puts its text into welcomeText
        // and returns to the form.
        if (!AlertCanvas.isClosed(display)) {
            if (verified) {
                try {
                    this.app.settings.setPin(pin);
                    this.app.midlet.showMainView();
                } catch (final Exception e) {
                    this.app.reportError("Error", "Error saving PIN", "SI", e);
                }
            } else {
                this.app.welcomeText.setText(networkFailed ? "A Network Error occurred. Make sure you have a good wireless signal and then try again." : "Invalid skymail PIN. Please make sure you typed the correct PIN.");
                this.app.show(form);
            }
        }

    }

    /**
     * Actually perform verify pin request with server
     */
    private boolean sendPin(final AlertCanvas display,
                            final String pin) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream outStream = new DataOutputStream(out);
        // Request: short 9, the PIN, the app version and a false flag, posted to "rc.do" on the
        // midlet's host and the saved port.
        outStream.writeShort(9);
        outStream.writeUTF(pin);
        outStream.writeUTF(this.app.midlet.getAppVersion());
        outStream.writeBoolean(false);
        outStream.close();
        InputStream inputStream;
        if ((inputStream = FMain.fetchWithRetry(2, this.app.midlet.host, this.app.settings.getPort(), "rc.do", out.toByteArray(), true, this.app, false, display)) != null) {
            int result;
            // The first byte decides: 1 accepts and 2 rejects. Any other value, including end of
            // stream, where -1 stays -1 after the mask and byte cast, falls through to the throw,
            // and verifyPin counts that as a failed try.
            if ((result = (byte) (inputStream.read() & 0xFF)) == 0x1) {
                return true;
            }
            if (result == 0x2) {
                return false;
            }
        }
        throw new IOException("cr.sse");
    }

    /**
     * Submit account information
     */
    private void submitAccount() {
        final AlertCanvas display = (AlertCanvas) this.args[0];
        final Object[] accountInfo = (Object[]) this.args[1];
        // status starts at 2 and is set to 2 again after two failed tries, so the error branch
        // runs, with networkFailed choosing the network text. The two tries follow the same
        // pattern as verifyPin.
        byte status = 2;
        String pin = new String();
        boolean networkFailed = false;
        try {
            final Object[] response = this.sendAccountInfo(display, accountInfo);
            status = (Byte) response[0];
            pin = (String) response[1];
            networkFailed = false;
        } catch (final Exception ex) {
            try {
                final Object[] response = this.sendAccountInfo(display, accountInfo);
                status = (Byte) response[0];
                pin = (String) response[1];
                networkFailed = false;
            } catch (final Exception ex2) {
                status = 2;
                networkFailed = true;
            }
        }

        // Only status 1 saves the PIN and opens the main view; sendAccountInfo reads that PIN only
        // for status 1. Status 2 without a network failure falls to the default text, as does any
        // code not listed.
        if (!AlertCanvas.isClosed(display)) {
            if (status == 0x1) {
                try {
                    this.app.settings.setPin(pin);
                    this.app.midlet.showMainView();
                } catch (final Exception e) {
                    this.app.reportError("Error", "Error saving user information", "SUI", e);
                }
            } else {
                String errorText;
                if (networkFailed) {
                    errorText = "A Network Error occurred. Make sure you have a good wireless signal and then try again.";
                } else {
                    switch (status) {
                        case 3: {
                            errorText = "Error sending data.  Please try again.";
                            break;
                        }
                        case 4: {
                            errorText = "Phone number, email, and password do not match.  Please try again.";
                            break;
                        }
                        case 5: {
                            errorText = "Error creating account.  Please try again.";
                            break;
                        }
                        default: {
                            errorText = "An error has occurred.  Please try again.";
                            break;
                        }
                    }
                }

                // The error alert returns to the controller's registration form, not to the
                // display passed in.
                this.app.showMessage("Error", errorText, this.app.registerForm);
            }
        }

    }

    /**
     * Actually perform request to create a new server account
     */
    private Object[] sendAccountInfo(final AlertCanvas display, final Object[] accountInfo) throws Exception {
        // This value is written as the leading int and is also the status that means success and
        // triggers the PIN read, so changing it changes both.
        final byte type = 1;
        String pin = null;
        final String phone = (String) accountInfo[0];
        final String email = (String) accountInfo[1];
        final String password = (String) accountInfo[2];
        final String partner = (String) accountInfo[3];

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream outStream = new DataOutputStream(out);
        // Request: int 1, then phone, email, password, partner and app version as UTF strings,
        // then a false flag, posted to "sol.do". accountInfo must hold these four strings at
        // indexes 0 to 3, and each must be non-null, because writeUTF throws on null.
        outStream.writeInt(type);
        outStream.writeUTF(phone);
        outStream.writeUTF(email);
        outStream.writeUTF(password);
        outStream.writeUTF(partner);
        outStream.writeUTF(this.app.midlet.getAppVersion());
        outStream.writeBoolean(false);
        outStream.close();

        InputStream inputStream;
        if ((inputStream = FMain.fetchWithRetry(2, this.app.midlet.host, this.app.settings.getPort(), "sol.do", out.toByteArray(), true, this.app, false, display)) != null) {
            byte status;
            // A PIN string follows only when the status equals 1. Otherwise pin stays null.
            if ((status = (byte) (inputStream.read() & 0xFF)) == type) {
                pin = new DataInputStream(inputStream).readUTF();
            }
            // The status is returned even when it is not 1, with a null PIN. A null stream throws
            // instead, which submitAccount counts as a failed try.
            return new Object[]{new Byte(status), pin};
        }
        throw new IOException("ftt.vos");
    }

    /**
     * Fetch new contact list from server
     */
    private void loadContacts() {
        final AlertCanvas display = (AlertCanvas) this.args[0];

        final ContactListScreen contacts = (ContactListScreen) this.args[1];
        final String query = (String) this.args[2];
        final boolean findOnly = ((Boolean) this.args[3]).booleanValue();
        // addSample is called twice with 50 before the request. completeSample is called once
        // after the fetch and once more after the reply has been read.
        AlertCanvas.addSample(display, 50);
        AlertCanvas.addSample(display, 50);
        // Passes 25 as the count written into the request. A null stream, including one caused by
        // a failure while building the request, takes the network error branch below.
        final InputStream inputStream = openContactsStream(this.app, display, query, 25);
        AlertCanvas.completeSample(display);

        if (inputStream != null) {
            final DataInputStream dataStream = new DataInputStream(inputStream);
            try {
                // The reply starts with the same state block that readState consumes in
                // parseMessages. A failure there is logged, and reading goes on from wherever the
                // stream stopped.
                this.app.readState(dataStream);
            } catch (final IOException e) {
                log.logError("rgc", e);
            }
            // findOnly reads the matches into a separate Vector handed to
            // ContactListScreen.createFoundContacts, and the controller's contactStore is not read
            // into on that path. Otherwise the reply goes into contactStore, settings flag 2 is
            // set (a failure there is ignored) and the reloaded list is shown.
            if (findOnly) {
                final Vector vector = readContacts(dataStream, display);
                AlertCanvas.completeSample(display);
                ContactListScreen.createFoundContacts(
                        this.app, contacts, vector);
            } else {
                this.app.contactStore.readFrom(dataStream, display);
                AlertCanvas.completeSample(display);
                try {
                    this.app.settings.setFlag((byte) 2);
                } catch (final RecordStoreException e) {
                }
                contacts.reloadItems();
                this.app.show(contacts);
            }
        } else {
            // The list is reloaded before the network error alert, which returns to it.
            contacts.reloadItems();
            this.app.showMessage("Network Error",
                    "A Network Error occurred. Make sure you have a good wireless signal and then try again.",
                    contacts);
        }
    }

    /**
     * Actually perform request for contact list
     */
    private static InputStream openContactsStream(final UiController app,
                                                  final AlertCanvas display,
                                                  final String query, final int count) {
        final FMain main = app.midlet;
        final boolean reportable = main.reportEnabled;
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream outStream = new DataOutputStream(out);
            // Request: short 1, identity, report flag, query and count, then the current contact
            // store as writeTo writes it, posted to "contacts.do". Here the report flag is also
            // passed to fetchWithRetry, where the other requests in this class pass false.
            outStream.writeShort(1);
            outStream.writeUTF(main.getIdentity());
            outStream.writeBoolean(reportable);
            outStream.writeUTF(query);

            outStream.writeInt(count);
            app.contactStore.writeTo(outStream);
            outStream.close();
            return FMain.fetchWithRetry(2, main.host, app.settings.getPort(), "contacts.do", out.toByteArray(), true, app, reportable, display);
        } catch (IOException ex) {

        }
        // An IOException while building or sending returns null, and the caller shows a network
        // error.
        return null;
    }

    /**
     * Read contacts from input stream
     */
    private static Vector readContacts(final DataInputStream input,
                                       final AlertCanvas display) {
        final Vector vector = new Vector();
        try {
            // Layout: an int count, then for each contact a long timestamp followed by name, email
            // and phone as UTF. A negative count reads nothing, and after an IOException the
            // contacts read so far are returned, so a reply that is cut off gives a partial list.
            final int count = input.readInt();
            for (int i = 0; i < count; i++) {
                final long timestamp = input.readLong();
                final String name = input.readUTF();
                final String email = input.readUTF();
                final String phone = input.readUTF();
                final Contact contact = new Contact(name, email, phone);
                contact.timestamp = timestamp;

                ContactStore.addContact(vector, contact);
                AlertCanvas.updateProgress(display, i + 1, count);
            }
            input.close();
        } catch (IOException e) {
            log.logError("rFCFS", e);
        }
        return vector;
    }

    /**
     * Test connection
     */
    private void testConnection() throws IOException, RecordStoreException {
        final AlertCanvas display = (AlertCanvas) this.args[0];
        final String host = this.app.midlet.host;
        final Vector servers = this.app.midlet.servers;
        final String url = "tn.do";
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream outStream = new DataOutputStream(out);
        // Request body: int 1, a fixed number, a fixed text, then the app version and identity. It
        // is built once and sent unchanged to every server.
        outStream.writeInt(1);
        outStream.writeInt(8987136 + 127424);
        outStream.writeUTF("skymail-test!");
        outStream.writeUTF(this.app.midlet.getAppVersion());
        outStream.writeUTF(this.app.midlet.getIdentity());
        outStream.close();
        final byte[] request = out.toByteArray();
        boolean success = false;

        final int length = servers.size();
        // Ports from the midlet's server list are tried in order until one passes. With three
        // ports where only the second answers correctly, the first is tried, a 500 ms pause
        // follows, and the loop stops after the second.
        for (int i = 0; !success && i < length; i++) {
            final String port = (String) servers.elementAt(i);
            InputStream input = null;
            try {
                input = FMain.fetchWithRetry(2, host, port, url, request, true, this.app, false, display);
                if (input != null) {
                    final DataInputStream dataStream = new DataInputStream(input);
                    final int echoNumber = dataStream.readInt();
                    final String echoText = dataStream.readUTF();
                    final int trailing = dataStream.read();
                    // A valid reply echoes the same number and text and ends right after them. Any
                    // extra byte makes trailing differ from -1, so that server is rejected and
                    // logged with what it returned.
                    if (echoNumber == 8987136 + 127424 && echoText.equals("skymail-test!") && trailing == -1) {
                        success = true;
                        try {
                            // The working server is stored as the port used by later requests. A
                            // storage failure is logged but still counts as success.
                            this.app.settings.setPort(port);
                        } catch (final RecordStoreException e) {
                            log.logError("tn", e, false);
                        }
                    } else {
                        log.logError(new StringBuffer().append("p=")
                                .append(port).append(",bd=").append(echoNumber)
                                .append(",").append(echoText).append(",").append(trailing).toString(), null, false);
                    }
                }
            } catch (final IOException e) {
                // A short or broken reply marks this server as bad; the next one is tried.
                log.logError(new StringBuffer().append("p=").append(port).toString(), e, false);
            } finally {
                FMain.closeStream(input);
            }
            // Progress shows the count of servers tried out of the total. The pause also follows
            // the last failing server, before the failure branch runs.
            AlertCanvas.updateProgress(display, i + 1, length);

            if (!success) {
                AppException.sleepMillis(500L);
            }
        }


        // On success an existing display is passed to showDisplay; without one, the midlet's
        // ensureIdentity runs. On failure the retry prompt carries a kind 16 task that passes the
        // display's displayable to scheduleWelcome.
        if (success) {
            if (AlertCanvas.hasDisplay(display)) {
                AlertCanvas.showDisplay(display);
            } else {
                this.app.midlet.ensureIdentity();
            }
        } else {
            this.app.showRetry("Network Error", "Sorry, connecting to the internet failed. Please be sure your phone is GPRS enabled, you have a good wireless signal, and you can access the internet from Java applications.  You may need to contact your wireless provider to enable internet access on your phone.", UiController.tryAgainCommand, new ActionTask(16, this.app, AlertCanvas.getDisplay(display)));
        }
    }
}
