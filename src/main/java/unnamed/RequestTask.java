/*
 * Runs one queued job on a timer thread, chosen by the integer type given at construction. Most
 * types build a binary request, post it over HTTP and apply the server's tagged reply; a few call
 * straight into the client or a store. For network types, beginRequest writes a common header into
 * an in-memory DataOutputStream, and the send method then appends its own tagged fields.
 * sendAndProcess then posts the bytes through postWithFallback and dispatches each reply record to
 * the sync stores or to a handler method. The progress screen made in the constructor tracks these
 * steps and also marks staleness: navigation happens only while it is still the displayed screen.
 */
package unnamed;

import com.flurry.client.FClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class RequestTask extends TimerTask {
    /**
     * Selects both the progress label in prepareProgress and the branch taken in run; only the
     * values 1 to 20 do anything in run.
     */
    private final int type;
    private final FClient client;
    /**
     * Payload whose runtime type depends on type: a String, an Object[] of fields, a MessageView,
     * a ComposeForm, a SyncStore or a CameraCapture, as each branch casts it.
     */
    private final Object data;
    /**
     * Stays null for types that prepareProgress does not label; every network path dereferences
     * it, so only labelled types may send requests.
     */
    public PhotoPanel progress;
    /**
     * Set by handleMessageResponse from a tag 19 record and read by sendFetchMessage when it
     * fetched a later page (start not 0).
     */
    private Object pendingResult;
    /**
     * Recreated by beginRequest for each request; out wraps it and must be closed before its bytes
     * are taken in sendAndProcess.
     */
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;

    public RequestTask(int type, FClient client, Object data) {
        this.type = type;
        this.client = client;
        this.data = data;
        // Built here rather than in run, so isStale has a screen to compare against from the
        // moment the request starts.
        prepareProgress();
    }

    /** Set up the progress dialog message for request types that show one. */
    private void prepareProgress() {
        String label = null;
        Message ad = null;
        // Types missing from this switch keep label null and get no progress panel.
        switch (type) {
            // Only the startup refresh passes a randomly picked ad message along to the progress
            // panel.
            case 2: label = "Refreshing"; ad = SyncStore.ads.pickRandom(); break;
            case 3: label = "Loading Message"; break;
            case 7: label = "Refreshing Contacts"; break;
            case 8: label = "Sending"; break;
            case 9: label = "Posting"; break;
            case 11: label = "Loading"; break;
            case 12: label = "Adding"; break;
            case 14: label = "Logging In"; break;
            case 15: label = "Signing Up"; break;
            // For type 16 the payload is just the label text, and sendEmptyRequest sends only the
            // common header.
            case 16: label = (String) data; break;
            case 17: label = "Searching"; break;
        }
        if (label != null) {
            progress = PhotoPanel.createProgress(client, label, ad);
        }
    }

    public final void run() {
        try {
            switch (type) {
                case 1: SoftKeyCanvas.tick(client, this); return;
                case 2: sendStartup(); return;
                case 3: sendFetchMessage(); return;
                case 4: client.initialize(); return;
                case 5: ((SyncStore) data).saveOrder(); return;
                case 6: client.shutdown(); return;
                case 7: sendRefreshContacts(); return;
                case 8: sendMessage(); return;
                case 9: sendPost(); return;
                case 10: clearCaches(); return;
                case 11: sendViewState(); return;
                case 12: sendAddAccount(); return;
                case 13: ((SyncStore) data).saveHeader(); return;
                case 14: sendLogin(); return;
                case 15: sendPartnerSignUp(); return;
                case 16: sendEmptyRequest(); return;
                case 17: sendContactSearch(); return;
                case 18: ((CameraCapture) data).takeSnapshot(); return;
                case 19: client.resetSession(); return;
                case 20:
                    // The flush runs while holding SyncStore.lock, and only if PageStore reports
                    // that it is open.
                    synchronized (SyncStore.lock) {
                        if (PageStore.isOpen()) {
                            PageStore.flush(false);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // The log text is the type, plus the panel's last progress value when one exists; for
            // example, a send that failed after the flush step logs "8 p20".
            StringBuffer log = new StringBuffer();
            log.append(type);
            if (progress != null) {
                log.append(" p");
                log.append(progress.progress);
            }
            AppUtils.logErrorWithTag(14, log.toString(), e);
            showAlert("Unexpected Error", "Driftmail has encountered an unexpected error.");
        } catch (OutOfMemoryError e) {
            client.handleOutOfMemory(e);
            if (progress != null && Display.getDisplay(client).getCurrent() == progress) {
                showAlert("Out of Memory", "Operation failed due to low memory");
            }
        }
    }

    private void sendContactSearch() throws IOException {
        String text = (String) data;
        beginRequest();
        // Field 38 carries the search text; the server's tag 38 record is handled by
        // handleContactsResponse.
        out.writeInt(38);
        out.writeUTF(text);
        sendAndProcess();
    }

    private void sendEmptyRequest() throws IOException {
        beginRequest();
        sendAndProcess();
        dismissProgress();
    }

    private void sendPartnerSignUp() throws IOException {
        Object[] params = (Object[]) data;
        String username = (String) params[0];
        String password = (String) params[1];
        String phone = (String) params[2];
        String email = (String) params[3];
        beginRequest();
        out.writeInt(36);
        out.writeUTF(username);
        out.writeUTF(password);
        out.writeUTF(phone);
        out.writeUTF(email);
        // An absent fm-partner property is sent as an empty string so the field count stays fixed.
        out.writeUTF(client.getPropertyOrDefault("fm-partner", ""));
        out.writeUTF(client.getVersion());
        sendAndProcess();
        // The home screen is shown only if the progress panel is still current, so a user who left
        // the panel is not moved.
        if (!isStale()) {
            client.setScreen(client.homeScreen);
        }
    }

    private void sendLogin() throws IOException {
        Object[] params = (Object[]) data;
        String username = (String) params[0];
        String password = (String) params[1];
        beginRequest();
        out.writeInt(35);
        out.writeUTF(username);
        out.writeUTF(password);
        // Login also appends the same device and sync block that the startup refresh sends.
        writeDeviceInfo();
        sendAndProcess();
        if (!isStale()) {
            client.setScreen(client.homeScreen);
        }
    }

    private void sendAddAccount() throws IOException {
        Object[] params = (Object[]) data;
        String address = (String) params[0];
        String password = (String) params[1];
        String username = (String) params[2];
        beginRequest();
        out.writeInt(32);
        out.writeUTF(address);
        out.writeUTF(password);
        out.writeUTF(username);
        sendAndProcess();
        if (!isStale()) {
            client.goBack();
            // The success text uses the same inline link markup as the network error text; it has
            // three link entries, each built from a number and a caption.
            StringBuffer msg = new StringBuffer();
            msg.append(address);
            msg.append(" has been added successfully, and driftmail is retrieving your latest emails.  It may take a couple minutes for them to be available.");
            msg.append("\n * <l 1 ");
            msg.append(29);
            msg.append('>');
            msg.append("Add another email account");
            msg.append("</l>\n * <l 1 ");
            msg.append(83);
            msg.append('>');
            msg.append("Manage SMS text alerts for new email");
            msg.append("</l>\n * <l 1 ");
            msg.append(1);
            msg.append('>');
            msg.append("Inbox");
            msg.append("</l>");
            showAlert("Account added", msg.toString());
        }
    }

    private void sendViewState() throws IOException {
        client.releaseMemory();
        MessageView view = (MessageView) data;
        beginRequest();
        out.writeInt(28);
        out.writeUTF(view.getUrl());
        // Sends the view's current paging window and its width and height; the tag 28 reply
        // updates this same MessageView through handlePageResponse.
        out.writeInt(view.start);
        out.writeInt(view.count);
        out.writeInt(view.getWidth());
        out.writeInt(view.viewHeight());
        sendAndProcess();
        // The view is shown only if it is not stale, after leaving the progress screen.
        showResult(view);
    }

    /**
     * Only marks the three stores expired; nothing is sent and no progress panel is made.
     */
    private static void clearCaches() {
        SyncStore.inbox.expire();
        SyncStore.feeds.expire();
        SyncStore.mobs.expire();
    }

    private void sendPost() throws IOException {
        Object[] params = (Object[]) data;
        Account account = (Account) params[0];
        Message contact = (Message) params[1];
        String text = (String) params[2];
        beginRequest();
        out.writeInt(27);
        out.writeLong(account.id);
        // A post without a contact sends key 0.
        out.writeLong(contact == null ? 0 : contact.key);
        out.writeUTF(text);
        // A second field, 13, carries the mobs store's newest time; a tag 13 record in the reply
        // is read back into that same store.
        out.writeInt(13);
        out.writeLong(SyncStore.mobs.maxTime);
        sendAndProcess();
        dismissProgress();
    }

    private void sendMessage() throws IOException {
        client.releaseMemory();
        ComposeForm form = (ComposeForm) data;
        beginRequest();
        out.writeInt(26);
        form.writeTo(out);
        sendAndProcess();
        if (!isStale()) {
            client.goBack();
            showAlert("Message Sent", "Your message has been successfully sent.");
        }
    }

    private void sendStartup() throws IOException {
        client.releaseMemory();
        client.scheduleEvent(10, null);
        beginRequest();
        writeDeviceInfo();
        sendAndProcess();
        if (!isStale()) {
            client.goBack();
            if (client.updateAvailable) {
                client.showUpdateDialog();
            }
        }
    }

    private void writeDeviceInfo() throws IOException {
        int freeMem = 0;
        // Free memory is reported only when preload is set, and otherwise as 0.
        if (client.preload) {
            // A third of the memory above the budget, capped at 50000; for example, 400000 free
            // with a 100000 budget gives 100000, which is capped to 50000.
            freeMem = (int) Math.min((Runtime.getRuntime().freeMemory() - FClient.memoryBudget) / 3, 50000);
        }
        out.writeInt(24);
        out.writeLong(client.lastFetchTime);
        // The inbox's marked entries follow the last fetch time inside field 24.
        SyncStore.inbox.writeMarked(out);
        out.writeInt(17);
        out.writeInt(freeMem);
        out.writeInt(18);
        out.writeLong(SyncStore.feeds.maxTime);
        out.writeInt(41);
        out.writeLong(SyncStore.ads.maxTime);
        out.writeInt(33);
        out.writeUTF(client.getPropertyOrDefault("MIDlet-1", ""));
        out.writeUTF(client.getVersion());
        // Ask for a refresh at most once a day
        if (AppUtils.getClockTime() - client.contactsRefreshTime > 86400000L) {
            out.writeInt(21);
            out.writeShort(30);
        }
    }



    private void sendRefreshContacts() throws IOException {
        beginRequest();
        out.writeInt(21);
        out.writeShort(30);
        sendAndProcess();
        dismissProgress();
    }

    private void sendFetchMessage() throws IOException {
        client.releaseMemory();
        Object[] params = (Object[]) data;
        Message msg = (Message) params[0];
        // The params array holds the message, folder, start and end, in that order; the three
        // numbers arrive boxed as Integer.
        int folder = (Integer) params[1];
        int start = (Integer) params[2];
        int end = (Integer) params[3];
        beginRequest();
        out.writeInt(19);
        // The boolean is true when the message status is 1.
        out.writeBoolean(msg.getStatus() == 1);
        out.writeLong(msg.key);
        out.writeInt(start);
        out.writeInt(end);
        sendAndProcess();
        if (!isStale()) {
            // A first-page fetch (start 0) opens the item through the client's normal item action,
            // and only if the reply left a loader on the message. Later pages show the view built
            // from the tag 19 record.
            if (start == 0) {
                if (msg.loader != null) {
                    client.goBack();
                    client.handleItemAction(msg, folder);
                } else {
                    showAlert("Error", "Unknown error loading message.");
                }
            } else {
                showResult((MessageView) pendingResult);
            }
        }
    }

    private boolean isStale() {
        // True once anything other than this task's progress panel is displayed, for example after
        // the user backs out or an alert replaced it.
        return Display.getDisplay(client).getCurrent() != progress;
    }

    private void showResult(SoftKeyCanvas view) {
        if (!isStale()) {
            client.goBack();
            Display.getDisplay(client).setCurrent(view);
        }
    }

    private void dismissProgress() {
        if (!isStale()) {
            client.goBack();
        }
    }

    /**
     * Unlike the navigation helpers, this is not guarded by isStale: it always goes back one
     * screen before showing the info.
     */
    private void showAlert(String title, String text) {
        client.goBack();
        client.showInfo(title, text);
    }

    /**
     * Header order: version int 2, client ident, a true flag, queued logs, settings, removed ids
     * of inbox, feeds and mobs, then contact changes since the last sync time. It must run before
     * any field is written, since it creates out.
     */
    private void beginRequest() throws IOException {
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
        out.writeInt(2);
        out.writeUTF(client.ident);
        out.writeBoolean(true);
        AppUtils.writeLogs(out);
        client.writeSettings(out);
        SyncStore.inbox.writeRemovedIds(out);
        SyncStore.feeds.writeRemovedIds(out);
        SyncStore.mobs.writeRemovedIds(out);
        SyncStore.contacts.writeChanges(out, client.syncTimestamp);
    }

    /**
     * Returns the body bytes, or null on any exception after closing the connection; report
     * decides whether the failure is logged with the host.
     */
    private byte[] postBytes(byte[] payload, String host, boolean report) {
        HttpConnection conn = null;
        try {
            // The third argument asks the connection to raise timeout exceptions, which then land
            // in the catch below.
            conn = (HttpConnection) Connector.open(client.buildUrl(host), Connector.READ_WRITE, true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Content-Length", Integer.toString(payload.length));
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Pragma", "No-cache");
            OutputStream stream = conn.openOutputStream();
            stream.write(payload);
            // Progress reaches 10 after the payload is written, 20 after flush, and 70 once the
            // response stream is open.
            progress.setProgress(10);
            stream.flush();
            progress.setProgress(20);
            stream.close();
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException("BRC=" + code);
            }
            int n = (int) conn.getLength();
            byte[] data = new byte[n];
            InputStream in = conn.openInputStream();
            progress.setProgress(70);
            int offset = 0;
            // Reads exactly the declared length in chunks of at most 1024 bytes; for example, 2500
            // bytes take reads of 1024, 1024 and 452 when each read is full.
            while (n > 0) {
                int count = in.read(data, offset, (n > 1024) ? 1024 : n);
                // A stream that ends before the declared length counts as a failure, and the
                // offset reached goes into the message.
                if (count == -1) {
                    throw new IOException("uEC=" + offset + ",l=" + data.length);
                }
                offset += count;
                n -= count;
            }
            in.close();
            conn.close();
            return data;
        } catch (Exception e) {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignored) {
                }
            }
            if (report) {
                AppUtils.logErrorWithTag(24, host, e);
            }
            return null;
        }
    }

    private byte[] postWithFallback(byte[] data) {
        byte[] result = null;
        // A remembered session host gets two tries 2 seconds apart; only the first failure is
        // logged.
        if (client.sessionHost.length() > 0) {
            result = postBytes(data, client.sessionHost, true);
            if (result == null) {
                AppUtils.sleepQuietly(2000L);
                result = postBytes(data, client.sessionHost, false);
            }
        }
        if (result == null) {
            // Otherwise each host in the comma-separated fm-hps list is tried in order, and the
            // first that answers becomes sessionHost for later requests.
            String hosts = client.getPropertyOrDefault("fm-hps", "NP,8080,993,80");
            String[] list = AppUtils.splitString(hosts, ',');
            for (int i = 0; i < list.length; i++) {
                String host = list[i];
                result = postBytes(data, host, false);
                if (result != null) {
                    client.sessionHost = host;
                    return result;
                }
            }
        }
        return result;
    }

    private void sendAndProcess() throws IOException {
        // Closing out flushes it, so buffer holds the complete request.
        out.close();
        byte[] response = postWithFallback(buffer.toByteArray());
        if (response == null) {
            // On a failed post nothing is applied and syncTimestamp is left unchanged, so the same
            // changes are sent on the next request.
            showAlert("Network Error", "Unable to connect to the driftmail server.  Make sure that you have a good wireless signal and that your Internet settings are correct.  If this problem persists, contact your wireless carrier or visit the <l 5 http://forum.driftmail.example/m>driftmail forum</l> for help.");
            return;
        }
        progress.setProgress(80);
        // A cancelled panel stops processing before any reply data is applied; it is checked again
        // after decompression.
        if (progress.cancelled) {
            return;
        }
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(response));
        // The reply starts with a compression flag and a length; when compressed, the data begins
        // at byte 5 (1 flag byte plus 4 length bytes) and inflates into exactly length bytes.
        boolean gzipped = stream.readBoolean();
        int length = stream.readInt();
        if (gzipped) {
            stream.close();
            byte[] inflated = new byte[length];
            new DeflateDecoder().inflate(response, 5, inflated);
            response = inflated;
            stream = new DataInputStream(new ByteArrayInputStream(inflated));
        }
        progress.setProgress(90);
        if (progress.cancelled) {
            return;
        }
        // The response is a sequence of tagged records ending with tag 0
        boolean done = false;
        while (!done) {
            // A failed read of the tag itself is outside the inner try, so it ends the loop and
            // reaches run's handler.
            int tag = stream.readInt();
            try {
                switch (tag) {
                    case 0: done = true; break;
                    case 13:
                        // The offset passed is the current read position, because available counts
                        // the bytes left; in a 100-byte reply with 40 bytes left, it is 60.
                        SyncStore.mobs.readDelta(stream, response, response.length - stream.available());
                        break;
                    case 14: SyncStore.inbox.applyRemote(stream); break;
                    case 15: SyncStore.feeds.applyRemote(stream); break;
                    case 16: SyncStore.mobs.applyRemote(stream); break;
                    case 17:
                        SyncStore.inbox.readDelta(stream, response, response.length - stream.available());
                        break;
                    case 18:
                        SyncStore.feeds.readDelta(stream, response, response.length - stream.available());
                        break;
                    case 19: handleMessageResponse(stream); break;
                    case 21:
                        SyncStore.contacts.applyDelta(stream, response, response.length - stream.available());
                        // A contacts delta also resets the refresh time that writeDeviceInfo
                        // checks before asking for contacts again.
                        client.contactsRefreshTime = AppUtils.getClockTime();
                        break;
                    case 22: SyncStore.contacts.clearPending(); break;
                    case 23: SyncStore.contacts.assignId(stream); break;
                    case 24:
                        client.lastFetchTime = stream.readLong();
                        client.linkUserId = stream.readLong();
                        client.linkTag = stream.readUTF();
                        // The server's fetch time is also used to correct the local clock offset.
                        AppUtils.adjustClockOffset(client.lastFetchTime);
                        break;
                    case 25:
                        client.defaultAccountId = stream.readLong();
                        break;
                    case 28: handlePageResponse(stream); break;
                    case 29: SyncStore.inbox.clearRemoved(); break;
                    case 30: SyncStore.feeds.clearRemoved(); break;
                    case 31: SyncStore.mobs.clearRemoved(); break;
                    case 32: handleAddAccountResponse(stream); break;
                    case 33: handleLimitResponse(stream); break;
                    case 34: handleImageResponse(stream); break;
                    case 37: handleLoginResponse(stream); break;
                    case 38: handleContactsResponse(stream); break;
                    case 39:
                        SoftKeyCanvas.resetPending = false;
                        break;
                    case 40:
                        client.defaultAccountChanged = false;
                        break;
                    case 41:
                        SyncStore.ads.readDelta(stream, response, response.length - stream.available());
                        break;
                    case 42:
                        // The record carries an id; that inbox entry is looked up and detached.
                        Account inboxFolder = SyncStore.inbox.findById(stream.readLong());
                        SyncStore.inbox.detachEntry(inboxFolder);
                        break;
                    case 43: SyncStore.inbox.applyUpdates(stream); break;
                    // A server error shows an alert, but the loop goes on with the following
                    // records.
                    case 500: showAlert("Server Error", stream.readUTF()); break;
                    default:
                        AppUtils.logErrorWithTag(18, null, null);
                        break;
                }
            } catch (Exception e) {
                // A failure inside one record is logged with its tag, and parsing carries on with
                // the next tag read.
                AppUtils.logErrorWithTag(17, Integer.toString(tag), e);
            }
        }
        progress.setProgress(100);
        // Reached only after tag 0; the new sync time bounds the contact changes sent in the next
        // header, and the state is then saved.
        client.syncTimestamp = AppUtils.getClockTime();
        client.saveState();
    }

    private void handleContactsResponse(DataInputStream stream) throws IOException {
        Message root = SyncStore.readList(stream);
        if (!isStale()) {
            // A root whose next is itself is treated as an empty result.
            if (root.next == root) {
                showAlert("Find Contacts", "No contacts found");
            } else {
                client.goBack();
                Display.getDisplay(client).setCurrent(new TabbedListScreen(client, root));
            }
        }
    }

    private void handleLoginResponse(DataInputStream stream) throws IOException {
        boolean success = stream.readBoolean();
        if (success) {
            client.ident = stream.readUTF();
            client.linkUserId = stream.readLong();
            client.identified = true;
            // After a successful login the new ident replaces the old one, so later request
            // headers carry it.
            client.scheduleDelayed(20, null);
        } else {
            showAlert("Error", stream.readUTF());
        }
    }

    private void handleImageResponse(DataInputStream stream) throws IOException {
        int n = stream.readInt();
        // The length is checked against the bytes left; for example, 5000 with 3000 available
        // throws, and the record is logged as a failed tag.
        if (n < 0 || n > stream.available()) {
            throw new IOException("iLen=" + n);
        }
        byte[] imageData = new byte[n];
        stream.readFully(imageData);
        try {
            Image image = Image.createImage(imageData, 0, n);
            PhotoPanel photoView = PhotoPanel.createPreview(client, image);
            client.goBack();
            Display.getDisplay(client).setCurrent(photoView);
        } catch (OutOfMemoryError e) {
            showAlert("Error", "Not enough memory to show image.");
        }
    }

    private void handleLimitResponse(DataInputStream stream) throws IOException {
        boolean killed = stream.readBoolean();
        int version = stream.readInt();
        // Only a version newer than the stored one is recorded, together with its forced flag, and
        // it flags an update; equal or older versions are ignored.
        if (version > client.storedVersion) {
            client.isForced = killed;
            client.storedVersion = version;
            client.setUpdateAvailable(true);
        }
    }

    private void handleAddAccountResponse(DataInputStream stream) throws IOException {
        boolean success = stream.readBoolean();
        if (success) {
            // On success the rest of the record is applied to the inbox in full.
            SyncStore.inbox.applyFull(stream);
        } else {
            showAlert("Error", stream.readUTF());
        }
    }

    private void handlePageResponse(DataInputStream stream) throws IOException {
        boolean success = stream.readBoolean();
        if (success) {
            String url = stream.readUTF();
            String pageTitle = stream.readUTF();
            int total = stream.readInt();
            int start = stream.readInt();
            int count = stream.readInt();
            String body = stream.readUTF();
            // The payload is the same MessageView that sendViewState sent, so the page content
            // updates that view in place.
            MessageView view = (MessageView) data;
            view.updateContent(url, pageTitle, total, start, count, body);
        } else {
            showAlert("Error", stream.readUTF());
        }
    }

    private void handleMessageResponse(DataInputStream stream) throws IOException {
        // Feed posts and mail messages share a header of id, total, start and count, then differ:
        // feed attachments carry an id, mail attachments carry a note.
        boolean isFeed = stream.readBoolean();
        long remoteId = stream.readLong();
        int total = stream.readInt();
        int start = stream.readInt();
        int count = stream.readInt();
        Message msg = null;
        MessageView result = null;
        if (isFeed) {
            String postUrl = stream.readUTF();
            String body = stream.readUTF();
            int attachmentCount = stream.readUnsignedShort();
            Item[] attachments = new Item[attachmentCount];
            for (int i = 0; i < attachments.length; i++) {
                long attachmentId = stream.readLong();
                int kind = stream.readUnsignedByte();
                String name = stream.readUTF();
                attachments[i] = new Item(name, kind, new Long(attachmentId));
            }
            msg = SyncStore.feeds.findItem(remoteId);
            if (msg != null) {
                result = MessageView.openFeedPost(client, msg, total, start, count, postUrl, body, attachments);
            }
        } else {
            // The sender is read as exactly two strings.
            String[] from = new String[] {stream.readUTF(), stream.readUTF()};
            String[] to = readStringArray(stream);
            String[] cc = readStringArray(stream);
            String[] bcc = readStringArray(stream);
            String[] replyTo = readStringArray(stream);
            String body = stream.readUTF();
            int attachmentCount = stream.readUnsignedShort();
            Item[] attachments = new Item[attachmentCount];
            for (int i = 0; i < attachments.length; i++) {
                int kind = stream.readUnsignedByte();
                String name = stream.readUTF();
                String note = stream.readUTF();
                attachments[i] = new Item(name, note, null, kind);
            }
            msg = SyncStore.inbox.findItem(remoteId);
            if (msg != null) {
                result = MessageView.openMessage(client, msg, total, start, count, from, to, cc, bcc, replyTo, body, attachments);
            }
        }
        // Stays null when the id is not found in the local feeds or inbox store.
        pendingResult = result;
    }

    private static String[] readStringArray(DataInputStream stream) throws IOException {
        // The short is doubled, so the count is always even; for example, a stored 3 reads 6
        // strings.
        int count = stream.readShort() * 2;
        String[] array = new String[count];
        for (int i = 0; i < count; i++) {
            array[i] = stream.readUTF();
        }
        return array;
    }
}
