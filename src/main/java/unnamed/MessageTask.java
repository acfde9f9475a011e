/*
 * Runs one background job per instance on a java.util.Timer. Each constructor fixes an integer
 * kind and packs that job's inputs into a positional args array, and run() dispatches on kind. The
 * jobs send queued messages or logs, load a message, image or content screen, poll the server for
 * new messages in pages, verify a PIN, register the user, fetch contacts or probe server ports.
 * Requests are written as DataOutputStream payloads and sent through FMain helpers, and the
 * replies go to the screens, Progress objects and MainController. The polling job reschedules
 * itself on the same Timer with the offset it reached stored back into args, so later runs carry
 * on the paging or the retries.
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

import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

final public class MessageTask extends TimerTask {
	private static final Logger log = Logger.getLogger("STT");
	
	/**
	 * Builds a kind-1 task with no controller whose payload is an int 1 followed by the stack
	 * text; if writing fails, the failure is logged and whatever bytes were already buffered are
	 * still sent.
	 */
	public static MessageTask newLogEntry(String host, String port, String path, String stack, Progress p) {
		final ByteArrayOutputStream bs = new ByteArrayOutputStream();
		final DataOutputStream ds = new DataOutputStream(bs);
		try {
			ds.writeInt(1);
			ds.writeUTF(stack);
			ds.close();
		} catch (Throwable c) {
			log.report("GLS", c, false);
		}
		return new MessageTask(null, host, port, path, bs.toByteArray(), p, "Log");
	}
	
	/**
	 * The messages bytes are sent unchanged; the "Message" label makes sendMessage take the
	 * reply's first byte as its result code.
	 */
	public static MessageTask newMessageEntry(MainController app, String host, String port, String path, byte[] messages, Progress p) {
		return new MessageTask(app, host, port, path, messages, p, "Message");
	}

	final private MainController app;
	/**
	 * Selects the job in run(); it is final, so one instance always runs the same job and a new
	 * instance is needed for each retry or page.
	 */
	private final int kind;
	/**
	 * Holds each kind's inputs by position, and every job method casts the entries in the order
	 * its constructor stored them; fetchNewMessages and parseMessageBatch also overwrite index 5
	 * to carry the download offset forward.
	 */
	private final Object[] args;
	
	public MessageTask(final int kind) {
		this(kind, null);
	}
	
	public MessageTask(final int kind, final MainController app) {
		this.kind = kind;
		this.app = app;
		this.args = null;
	}
	
	/**
	 * Used for kind 16, where args[0] is the screen passed to testConnection; testNetwork builds
	 * one for its retry command.
	 */
	private MessageTask(final int kind, final MainController app, final Displayable goTo) {
		this.kind = kind;
		this.app = app;
		this.args = new Object[]{goTo};
	}
	
	/**
	 * Layout for kinds 6 to 8: args[0] is the screen to show and args[1] is an array whose first
	 * element, if present, is run as a Runnable.
	 */
	public MessageTask(final int kind, final MainController app, final Displayable goTo, final Object[] callBack) {
		this.kind = kind;
		this.app = app;
		this.args = new Object[]{goTo, callBack};
	}
	
	/**
	 * Kind 4 holds only the mailbox screen, which refreshForm refreshes only while it is shown.
	 */
	public MessageTask(final MainController app, final MailboxScreen form) {
		this.app = app;
		this.kind = 4;
		this.args = new Object[]{form};
	}
	
	/**
	 * Kind-1 layout is host, port, path, payload, progress, label; sendMessage reads them in that
	 * order and compares the label by identity against the same literals the factories pass.
	 */
	private MessageTask(final MainController app,
				final String host, final String port,
				final String path, final byte[] messages, final Progress p,
				final String kind) {
		this.app = app;
		this.kind = 1;
		this.args = new Object[]{host, port, path, messages, p, kind};
	}
	
	/**
	 * Image variant of kind 2: args[0] is false, and the nested array holds key, size flag, width,
	 * version and size in the exact order loadImageItem writes them.
	 */
	public MessageTask(final MainController app, final DialogCanvas canvas,
			final Displayable goTo, final Progress p, 
			final MessageHeader header, final String uk, 
			final boolean big, final int deviceScreenWidth, int ver, int size) {
		this.app = app;
		this.kind = 2;
		this.args = new Object[]{new Boolean(false), canvas, goTo, p, header, 
							new Object[] {uk, new Boolean(big), new Integer(deviceScreenWidth), Logger.toInteger(ver), Logger.toInteger(size)}};
	}

	public MessageTask(final MainController app, final MessageViewer form, final Displayable goTo, final Progress p) {
		// Passing a null header sends loadMessage down the pooled-message path instead of the
		// paged request.
		this(app, form, goTo, p, null, 0, 0, -1);
	}
	
	/**
	 * Message variant of kind 2: args[0] is true, and the nested array holds width, version and
	 * size, read in that order by loadMessageWithPage.
	 */
	public MessageTask(final MainController app, final MessageViewer form, final Displayable goTo, final Progress p,
						final MessageHeader header, final int deviceScreenWidth, final int ver, final int size) {
		this.app = app;
		this.kind = 2;
		this.args = new Object[]{new Boolean(true), form, goTo, p, header, 
				new Object[] {Logger.toInteger(deviceScreenWidth), Logger.toInteger(ver), Logger.toInteger(size)}};
	}
	
	/**
	 * Kind 5 layout is viewer, progress, wifi flag, width, content key, version, size; the flag is
	 * stored as one of the FMain boolean constants.
	 */
	public MessageTask(final MainController app, final MessageViewer form, final Progress p,
			final boolean wifi, final int deviceScreenWidth, final String contentKey, int ver, int size) {
		this.app = app;
		this.kind = 5;
		this.args = new Object[]{form, p, wifi ? FMain.TRUE_VALUE : FMain.FALSE_VALUE, 
				Logger.toInteger(deviceScreenWidth), contentKey, Logger.toInteger(ver), Logger.toInteger(size)};
	}
	
	
	public MessageTask(final MainController app, final Timer timer,
					   final String host, final String port, Object[] progress) {
		// Starts a new poll at attempt 0 and offset 0.
		this(app, timer, host, port, 0, progress, 0);
	}
	
	private MessageTask(final MainController app, final Timer timer,
					   final String host, final String port,
					   final int attempt, Object[] progress, int offset) {
		this.app = app;
		this.kind = 3;
		// The last element is the attempt limit 3, so a chain runs for attempt values 0 to 3 at
		// most, counting retries and extra pages alike.
		this.args = new Object[]{timer, host, port, Logger.toInteger(attempt), progress, Logger.toInteger(offset), Logger.toInteger(3)};
	}
	
	public MessageTask(final String tag, 
			final MainController app, final Form form, final Progress p) {
		// Kind 10: args hold progress, the PIN text and the form to return to if the PIN is
		// rejected.
		this.kind = 10;
		this.app = app;
		this.args = new Object[]{p, tag, form};
	}
	
	public MessageTask(final MainController app, 
					final Progress p, final ContactBook book, final String tag, final boolean merge) {
		// Kind 12: the merge flag decides whether fetched contacts are appended to the book or
		// replace the stored list.
		this.kind = 12;
		this.app = app;
		this.args = new Object[]{p, book, tag, new Boolean(merge)};
	}
	
	public MessageTask(MainController app, Progress p) {
		this.kind = 13;
		this.app = app;
		this.args = new Object[]{p};
	}

	/**
	 * Every Throwable that a job lets escape is caught and logged here, so a failing job does not
	 * end the Timer thread and later scheduled tasks still run.
	 */
	public void run() {
		try {
			switch(kind) {
				case 1:
					sendMessage();
					break;
				case 2:
					loadMessage();
					break;
				case 3:
					fetchNewMessages();
					break;
				case 4:
					refreshForm();
					break;
				case 5:
					loadContentScreen();
					break;
				case 6:
					showDisplay();
					break;
				case 7:
					runCallback();
					showDisplay();
					break;
				case 8:
					runCallback();
					break;
				case 9:
					DialogCanvas.advance();
					break;
				case 10:
					savePin();
					break;
				case 11:
					saveUserInfo();
					break;
				case 12:
					openContacts();
					break;
				case 13:
					testNetwork();
					break;
				case 14:
					app.exitApp();
					break;
				case 15:
					app.retryErrorReport();
					break;
				case 16:
					app.testConnection((Displayable) args[0]);
					break;
				default:
					// An unknown kind lands in the catch below and is only logged.
					throw new RuntimeException("stt.r:unc=" + kind);
			}
		} catch (Throwable t) {
			log.error("rr", t);
		}
	}
	
	private void showDisplay() {
		app.showScreen((Displayable) args[0]);
	}
	
	/**
	 * A missing, empty or null-headed callback array is skipped without error.
	 */
	private void runCallback() {
		final Object[] callback = (Object[]) args[1];
		if (callback != null && callback.length > 0 && callback[0] != null) {
			((Runnable) callback[0]).run();
		}
	}
	
	private void refreshForm() {
		final MailboxScreen form = (MailboxScreen) args[0];
		if (form != null && ((Displayable) form).isShown()) {
			form.refresh();
		}
	}
	
	/**
	 * Sends a prepared payload and turns the outcome into a code: 1 for success, 2 when no stream
	 * was opened, otherwise the first byte the server returned for a "Message" send.
	 */
	private void sendMessage() {
		final String host = (String) args[0];
		final String port = (String) args[1];
		final String path = (String) args[2];
		final byte[] messages = (byte[]) args[3];
		final Progress p = (Progress) args[4];
		final String kind = (String) args[5];
		
		try {
			// The sixth argument is true for every label except "Log".
			final InputStream is = FMain.openWithRetries(3, host, port, path, messages, kind != "Log", app, false, p);
			byte result = 0;
			if (is != null) {
				if (kind == "Message") {
					int first;
					// An empty reply (read returns -1) counts as success, code 1.
					result = (first = is.read()) != -1 ? (byte) first : 1;
				} else {
					result = 1; // OK
				}
			} else {
				// network error
				result = 2;
			}
			System.gc();
			// Code 1 completes the progress, code 2 shows a failure with detail text only for
			// "Message" sends, code 3 shows the activation warning, and any other server byte ends
			// with no user feedback.
			if (result == 1) { // OK
				if (p != null) {
					p.complete();
				}
			} else if (result == 2) { // error
				if (p != null) {
					String msg = "";
					if (kind == "Message") {
						msg += "A Network Error occurred. Make sure you have a good wireless signal and then try again.";
					}
					p.showError("Sending Failed", msg);
				}
				if (kind != "Log") {
					log.info("MSF");
				}
			} else if (result == 3) {
				// account not activated
				if (p != null) {
					p.showError("Warning!", "You must activate your quillmail account before any messages will be sent.  For help activating your account log in to at www.quillmail.example/login.do on your computer");
				}
			}
		} catch (Throwable c) {
			log.report("dsm", c, false);
		}
	}
	
	
	/**
	 * Chooses the loader from args[0] and the header: a viewer with a header loads one message, a
	 * viewer without one loads pooled messages, and anything else loads an image into a dialog
	 * canvas.
	 */
	private void loadMessage() {
		final Boolean isMessage = (Boolean) args[0];
		final Object goToForm = args[1];
		final Displayable goToDisplayable = (Displayable) args[2];
		final Progress progress = (Progress) args[3];
		final MessageHeader header = (MessageHeader) args[4];
		final Object[] requestArgs = (Object[]) args[5];
		try {
			boolean success = false;
			String failMessage = "Error loading message";
			if (isMessage.booleanValue()) {
				if (header != null) {
					success = loadMessageWithPage((MessageViewer) goToForm, progress, header, requestArgs);
				} else {
					success = loadPooledMessages((MessageViewer) goToForm, progress);
				}
			} else {
				failMessage = "Error loading image";
				success = loadImageItem((DialogCanvas) goToForm, progress, header, requestArgs);
			}
			
			if (!success) {
				// A cancelled progress means the user backed out, so no error dialog is shown.
				if (!progress.cancelled) {
					app.showMessage("Error", failMessage, goToDisplayable);
				}
			}
		} catch (Throwable c) {
			// Any unexpected failure returns the user to the saved screen, and a failure while
			// doing that is ignored.
			try {
				app.showScreen(goToDisplayable);
			} catch (Throwable c2) {
			}
		}
	}

	/**
	 * Success is reported by whether the reply stream is still non-null; each failure path sets it
	 * to null so the caller sees false.
	 */
	private boolean loadMessageWithPage(MessageViewer messageForm, Progress p, MessageHeader header,
			Object[] requestArgs) {
		InputStream is = null;
		try {
			final int deviceScreenWidth = ((Integer) requestArgs[0]).intValue();
			final int ver = ((Integer) requestArgs[1]).intValue();
			final int limit = ((Integer) requestArgs[2]).intValue();
			Logger.trace(ver);
			is = FMain.sendStatusRequest(app.midlet, app, app.midlet.compressEnabled, header, p, deviceScreenWidth, ver, limit); 
			if (is != null) {
				try {
					messageForm.readMessage(is);
					p.complete();
				} catch (IOException c1) {
					log.error("lmom", c1);
					is = null;
				}
			}
		} catch (Throwable c1) {
			log.error("lmom1", c1);
			is = null;
		}
		return is != null;

	}

	/**
	 * Same pattern as the paged load, keyed on the result array: null from fetchPooled or a parse
	 * error yields false.
	 */
	private boolean loadPooledMessages(final MessageViewer mForm, final Progress p) {
		Object[] results = null;
		try {
			results = app.account.fetchPooled(p);
			if (results != null) {
				try {
					mForm.readPooled(results);
					p.complete();
				} catch (IOException c1) {
					log.error("lfpr", c1);
					results = null;
				}
			}
		} catch (Throwable c1) {
			log.error("lfpr1", c1);
			results = null;
		}
		return results != null;
	}

	/**
	 * Requests one image and replaces the canvas data with the decoded image, keeping only element
	 * 0 of the old data array.
	 */
	private boolean loadImageItem(final DialogCanvas dialog, final Progress p, final MessageHeader header, Object[] requestArgs) {
		byte[] bytes = null;
		try {
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			final DataOutputStream ds = new DataOutputStream(os);
			try {
				// Payload order is short 6, identity, compression flag, message uid, then the five
				// entries from requestArgs, ending with an int 0; a write error leaves a shortened
				// payload that is still sent.
				ds.writeShort(6);
				ds.writeUTF(app.midlet.getIdent());
				ds.writeBoolean(app.midlet.compressEnabled);
				ds.writeLong(header.uid);
				
				ds.writeUTF((String) requestArgs[0]);
				ds.writeBoolean(((Boolean) requestArgs[1]).booleanValue());
				ds.writeInt(((Integer) requestArgs[2]).intValue());
				ds.writeInt(((Integer) requestArgs[3]).intValue());
				ds.writeInt(((Integer) requestArgs[4]).intValue());
		
				ds.writeInt(0);
				ds.close();
			} catch (IOException c) {
			}
		
			bytes = FMain.sendRequest(app.midlet, app, p, "gi.do", os.toByteArray(), app.midlet.compressEnabled, 400 * 1024 * 1024);
			if (bytes != null) {
				final Object[] prevData = dialog.data;
				// The two zero integers start the new data at its initial state; prevData must be
				// non-empty or this throws and the load counts as failed.
				dialog.data = new Object[]{prevData[0], Image.createImage(bytes, 0, bytes.length), Logger.toInteger(0), Logger.toInteger(0)};
				p.complete();
			}
		} catch (Throwable c1) {
			log.error("Ir1", c1);
			bytes = null;
		}
		return bytes != null;
	}
	
	/**
	 * Loads a content screen, and on an uncancelled failure builds a tiny reply (boolean false,
	 * then the error text) so the viewer renders the error through its normal readContent path
	 * before being shown.
	 */
	private void loadContentScreen() {
		final MessageViewer mForm = (MessageViewer) args[0];
		final Progress p = (Progress) args[1];
		final boolean wifi = ((Boolean) args[2]).booleanValue();
		final int deviceScreenWidth = ((Integer) args[3]).intValue();
		final String contentKey = (String) args[4];
		final int ver = ((Integer) args[5]).intValue();
		final int limit = ((Integer) args[6]).intValue();
		try {
			String error = null;
			final boolean success = loadContent(mForm, p, wifi, deviceScreenWidth, contentKey, ver, limit);
			if (!success && !p.cancelled) {
				error = "Error loading content";
				final ByteArrayOutputStream os = new ByteArrayOutputStream();
				final DataOutputStream ds = new DataOutputStream(os);
				ds.writeBoolean(false);
				ds.writeUTF(error);
				ds.close();
				mForm.readContent(new ByteArrayInputStream(os.toByteArray()), true);
				app.showScreen(mForm);
			}
		} catch (Throwable c) {
			// If even that fails, the main view is loaded and any further error is ignored.
			try {
				// Falls back to the main view when even the error screen cannot be built.
				app.loadMessage(app.getMainView());
			} catch (Throwable c1) {
			}
		}
	}
	
	/**
	 * Returns true only when the request returned a stream and the viewer parsed it without an
	 * IOException.
	 */
	private boolean loadContent(final MessageViewer mForm, final Progress p,
							final boolean wifi, final int deviceScreenWidth,
							final String contentKey, final int ver, final int limit) {
		InputStream is = null;
		try {
			is = FMain.sendUserInfoRequest(app.midlet, app, p, app.midlet.compressEnabled, deviceScreenWidth, contentKey, ver, limit);
			if (is != null) {
				try {
					mForm.readContent(is, wifi);
					p.complete();
				} catch (IOException c1) {
					log.error("luc1", c1);
					is = null;
				}
			}
		} catch (Throwable c1) {
			log.error("luc2", c1);
			is = null;
		}
		return is != null;
	}
	
	/**
	 * Polls for new messages once and, when more pages remain or the request failed with attempts
	 * left, schedules a fresh task on the same timer four seconds later.
	 */
	private void fetchNewMessages() {
		final Timer timer = (Timer) args[0];
		final String host = (String) args[1];
		final String port = (String) args[2];
		final int attempt = ((Integer) args[3]).intValue();
		final Object[] progress = (Object[]) args[4];
		final int offset = ((Integer) args[5]).intValue();
		final int maxAttempts = ((Integer) args[6]).intValue();

		boolean nextTask = false;

		try {
			// The progress text is set only on the first page; later pages keep the "Downloading"
			// text from reportProgress.
			if (offset == 0) {
				String action = "Checking Messages...";
				// A retry after a failed first page shows "Testing Network..." instead.
				if (attempt > 0) {
					action = "Testing Network...";
				}
				DialogCanvas.updateProgress(progress, action, 0);
			}
				
			final RecordLogStore settings = app.settings;
			
			HttpConnection c = null;
			InputStream is = null;
			byte[] bytes = null;
			int len = -1;
			boolean completed = false;
			try {
				final FMain midlet = app.midlet;
				final ByteArrayOutputStream os = new ByteArrayOutputStream();
				final DataOutputStream ds = new DataOutputStream(os);
				// Request order is short 6, identity, compression flag, page offset, saved state,
				// the grid bytes, then storage and app info written by the controller.
				ds.writeShort(6);
				ds.writeUTF(midlet.getIdent());
				ds.writeBoolean(midlet.compressEnabled);
				ds.writeInt(offset);
				ds.writeInt(settings.getState());
				ds.write(settings.grid.getBytes());
				app.writeStorage(ds);
				app.writeAppInfo(ds);
				
				ds.close();
				c = FMain.openConnection(host, port, "getNewMessages.do", os.toByteArray());
				is = c.openInputStream();
				
				// Set once the input stream is open, so the grid is reset in the finally block
				// only after the request reached the server.
				completed = true;
				len = (int) ((ContentConnection) c).getLength();
				bytes = FMain.readFully(is, len, Progress.current());
			} catch (SecurityException e) {
				app.showMessage("Network Error", "Network access needs to be enabled.  Please exit quillmail and check the quillmail security settings", app.getMainView());
				DialogCanvas.finishProgress(progress, "Network Error");
			} catch (Throwable e) {
				// A failure after the stream opened also resets the saved state to 0 before the
				// error is rethrown to the outer catch.
				if (is != null) {
					log.report("isNN", null, false);
					try {
						settings.setState(0);
					} catch (Exception e1) {
						log.error("r.r0", e1);
					}
				}
				throw e;
			} finally {
				FMain.closeStream(is);
				FMain.closeConnection(c);
				System.gc();
				
				// The reset runs after the connection is closed and only when the request got
				// through, so an unsent grid is kept for the next attempt.
				if (completed) {
					try {
						settings.grid.reset();
					} catch (Throwable e) {
						log.error("r.r2", e);
					}
				}
			}
			
			try {
				if (bytes != null && bytes.length > 0) {
					final ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
					// wrapInputStream may return the same stream or a wrapping one; only a
					// different object means the data needs decoding.
					final InputStream inStream = MainController.wrapInputStream(byteStream);
					final DataInputStream dis = new DataInputStream(inStream);
					final int length = dis.readInt();
					// For an unwrapped reply the first int is already consumed, so parsing starts
					// at byte 4 of the raw array.
					int position = 4;
					// a wrapped stream begins with the length of its data
					if (inStream != byteStream) {
						// A decoded length outside 0 to 100,000,000 is rejected before allocation,
						// and the message reports both it and the HTTP length.
						if (length < 0 || length > 100 * 1000 * 1000) {
							throw new IOException("1#d=" + length + ",c=" + len);
						}
						final byte[] newData = new byte[length];
						dis.readFully(newData);
						bytes = newData;
						position = 0;
					}
					dis.close();

					System.gc();
					
					// A true result means more pages exist, which makes the finally block schedule
					// the next page.
					nextTask = parseMessageBatch(bytes, position);
				}
			} catch (IOException e) {
				// Parse errors are reported but not retried, since nextTask stays false.
				log.report("0p" + port, e, false);
			}
		} catch (Throwable c) {
			try {
				DialogCanvas.finishProgress(progress, "Network Error");
				
				// Example with a limit of 3: a failure on attempt 0 suppresses the dialog and sets
				// nextTask, so attempt 1 is scheduled; on attempt 3 the report is flagged and the
				// dialog is shown with no reschedule.
				boolean showError = true;
				{
					log.report("dl", c, attempt == maxAttempts);
					if (attempt < maxAttempts) {
						showError = false;
						nextTask = true;
					}
				}
				
				if (showError && !nextTask) {
					app.showMessage("Network Error", "A Network Error occurred. Make sure you have a good wireless signal and then try again.", app.getMainView());
				}
			} catch (Throwable c1) {
				log.error("r-t", c1);
			}
			
		} finally {
			// The offset is read back from args[5] rather than the local copy, because
			// parseMessageBatch may have advanced it; paging also increments the attempt count.
			if (nextTask && attempt < maxAttempts) {
				TimerTask task = new MessageTask(app, timer, host, port, attempt + 1, progress, ((Integer) args[5]).intValue());
				timer.schedule(task, 4000);
			}
		}
	}
	
	/**
	 * Parses a reply: storage, version info, total and page counts, then a sequence of messages
	 * that are grouped into batches and handed to FMain.setHosts, with the offset and saved state
	 * updated as it goes.
	 */
	private boolean parseMessageBatch(byte[] bytes, int position) throws IOException {
		final Object[] progress = (Object[]) args[4];
		final int offset = ((Integer) args[5]).intValue();
		int updated = 0;
		boolean moreAvailable = false;
		try {
			final ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
		
			final DataInputStream inStream = new DataInputStream(bs);
			{
				// position counts bytes from the start of the array so that readSector can read
				// straight from it while the stream is kept at the same point.
				inStream.skip(position);
				// readStorage and readVersionInfo return how many bytes they consumed, which keeps
				// position in step with the stream.
				position += app.readStorage(inStream);
				position += app.readVersionInfo(inStream);
				int totalCount = inStream.readInt();
				position += 4;
				int messageCount = inStream.readInt();
				position += 4;
				// A zero or negative count in either field ends the chain with "No New Messages",
				// and the finally block stores a state of 0.
				if (totalCount < 1 || messageCount < 1) {
					DialogCanvas.finishProgress(progress, "No New Messages");
					updated = 0;
					return false;
				}

				int current = offset;
				reportProgress(totalCount, progress, current);
				// totalCount counts the whole chain, offset the messages its earlier pages brought.
				moreAvailable = totalCount > offset + messageCount;
			
				int remaining = messageCount;
				// A page of more than 100 messages is rejected as malformed.
				if (remaining > 100) {
					throw new IOException("in#M=" + remaining + ",tc=" + totalCount);
				}
			
				while (remaining > 0) {
					int batchSize = 0;
					final Vector messagePool = new Vector();
					
					boolean maxBatchSizeReached = false;

					int messageLength, isData;
					// Reads messages until the page is exhausted or the current batch passes the
					// size threshold, then the outer loop starts a new batch.
					for (; remaining > 0 && !maxBatchSizeReached; remaining--) {
						messageLength = inStream.readInt();
				        position += 4;
						// Each record is a length, then an int that must be 0, then length minus 4
						// bytes of data, so the length includes that int.
						if (messageLength < 0 || messageLength > 2252) {
							throw new IOException ("m2b=" + messageLength + ", max=" + 2252);
						}
				        isData = inStream.readInt();
				        position += 4;
				        if (isData != 0) {
				        	throw new IOException("m3b=" + isData);
				        }

				        // The sector is read from the array at the tracked position, and the
				        // stream is then skipped by the same count so both cursors stay aligned.
				        final SectorReader message = Logger.readSector(messageLength - 4, bytes, position);
				        position += messageLength - 4;

				        inStream.skip(messageLength - 4);
				        
				        messagePool.addElement(message);
						
						batchSize += message.headerSize;
						batchSize += message.bodySize;
					
						// The batch closes after the message that pushes its header plus body
						// total above 8192 bytes, so a batch can exceed that figure by one
						// message.
						if (batchSize > 8192) {
							maxBatchSizeReached = true;
						}
					}
				
					FMain.setHosts(app, messagePool);

					updated += messagePool.size();

					current += messagePool.size();
					reportProgress(totalCount, progress, current);
					// The advanced offset is stored after each batch, so a retry after a later
					// failure resumes after the batches already delivered.
					args[5] = Logger.toInteger(current);
				}
				// The final count is shown only when this page ends the chain; otherwise the
				// progress stays open for the next page.
				if (!moreAvailable) {
					DialogCanvas.finishProgress(progress, current + " New Messages");
	        	}
			}
		} catch (IOException c) {
			log.report("pc0", c, false);
			throw c;
		} catch (Throwable c) {
			throw Logger.wrap(log, "pc", c);
		} finally {
			try {
				// Runs on success and failure alike, so the saved state always records how many
				// messages this page delivered, including 0.
				app.settings.setState(updated);
			} catch (Exception c) {
				log.error("pc.snm=" + updated, c);
			}
		}
	
		return moreAvailable;
	}
	
	/**
	 * Integer percentage of current over total, e.g. 7 of 30 gives 700 / 30 = 23; a zero total
	 * shows 0.
	 */
	private static void reportProgress(final int totalCount, final Object[] progress, int current) {
		int percentage = totalCount == 0 ? 0 : (current * 100 / totalCount);
		DialogCanvas.updateProgress(progress, "Downloading..." + current + "/" + totalCount, percentage);
	}

	/**
	 * Verifies a PIN with one extra attempt on any exception; only when both attempts throw is the
	 * failure called a network error rather than an invalid PIN.
	 */
	private void savePin() {
		final Progress progress = (Progress) args[0];
		final String pin = (String) args[1];
		final Form form = (Form) args[2];
		boolean success = false;
		boolean networkError = false;
		try {
			progress.setProgress(1, 4);
			success = verifyPin(progress, pin);
		} catch (Throwable c) {
			try {
				success = verifyPin(progress, pin);
			} catch (Throwable c2) {
				networkError = true;
			}
		}
		// Progress moves from step 1 to 3 of 4 around verification whatever the outcome.
		progress.setProgress(3, 4);
		if (!progress.cancelled) {
			if (success) {
				// save info
				try {
					// A valid PIN is stored as the settings tag before the log is sent.
					app.settings.setTag(pin);
					app.midlet.sendLog();
				} catch (Throwable c) {
					app.logError("Error", "Error saving PIN", "SI", c);
				}
			} else {
				app.signupText.setText(
					networkError ?
							"A Network Error occurred. Make sure you have a good wireless signal and then try again."
						      : "Invalid quillmail PIN. Please make sure you typed the correct PIN.");
				app.showScreen(form);
			}
		}
	}

	/**
	 * Reply byte 2 means rejected and 1 means accepted; a missing stream or any other byte throws,
	 * which savePin treats as a failed attempt and retries.
	 */
	private boolean verifyPin(final Progress progress, final String pin) throws Exception {
		final InputStream is;
		byte result = 0;
		{
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			final DataOutputStream ds = new DataOutputStream(os);
			ds.writeShort(6);
			ds.writeUTF(pin);
			ds.writeUTF(app.midlet.getAppVersion());
			ds.writeBoolean(false);
			ds.close();
			is = FMain.openWithRetries(2, app.midlet.host, app.settings.owner, "rc.do", os.toByteArray(), true, app, false, progress);
		}
			
		if (is != null) {
			// Only the low eight bits of read() are kept, so end of stream (-1) becomes 0xFF and
			// falls through to the exception.
			result = (byte) (is.read() & 0xFF);
			if (result == 2) {
				return false;
			}
			if (result == 1) {
				return true;
			}
		}
		throw new IOException("cr.sse");
	}
	
	/**
	 * Expects args[1] to hold phone, email, password and partner strings; it submits them with one
	 * extra attempt on any exception and maps the reply code to a message.
	 */
	private void saveUserInfo() {
		final Progress progress = (Progress) args[0];
		final Object[] data = (Object[]) args[1];
		// Starts at 2 so that if both attempts throw, the user sees the network message driven by
		// the failure flag instead of a success.
		byte code = 2;
		String tag = new String();
		boolean failure = false;
		
		Object[] result = null;
		try {
			result = submitCredentials(progress, data);
			code = ((Byte) result[0]).byteValue();
			tag = (String) result[1];
		} catch (Throwable c) {
			try {
				result = submitCredentials(progress, data);
				code = ((Byte) result[0]).byteValue();
				tag = (String) result[1];
			} catch (Throwable c2) {
				failure = true;
			}
		}
		if (!progress.cancelled) {
			if (code == 1) {
				// save info
				try {
					app.settings.setTag(tag);
					app.midlet.sendLog();
				} catch (Throwable c) {
					app.logError("Error", "Error saving user information", "SUI", c);
				}
			} else {
				// Codes 3, 4 and 5 get specific texts; any other code other than 1 gets the
				// generic message.
				String failMessage = failure ? 
						"A Network Error occurred. Make sure you have a good wireless signal and then try again."
						: (code == 3 ? "Error sending data.  Please try again."
							: (code == 4 ? "Phone number, email, and password do not match.  Please try again."
								: (code == 5 ? "Error creating account.  Please try again."
										: "An error has occurred.  Please try again.")));
				app.showMessage("Error", failMessage, app.registerForm);
			}
		}
	}
	
	/**
	 * Sends the credentials and returns the reply code with a tag, which is read only when the
	 * code is 1 and is otherwise null; a missing stream throws so the caller can retry.
	 */
	private Object[] submitCredentials(final Progress progress, Object[] data) throws Exception {
		InputStream is = null;
		int code = 0;
		String tag = null;
		
		String phoneNumber = (String) data[0];
		String email = (String) data[1];
		String password = (String) data[2];
		String partner = (String) data[3];

		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		final DataOutputStream ds = new DataOutputStream(os);
		ds.writeInt(1);
		ds.writeUTF(phoneNumber);
		ds.writeUTF(email);
		ds.writeUTF(password);
		ds.writeUTF(partner);
		ds.writeUTF(app.midlet.getAppVersion());
		ds.writeBoolean(false);
		ds.close();
		is = FMain.openWithRetries(2, app.midlet.host, app.settings.owner, "sol.do", os.toByteArray(), true, app, false, progress);
		if (is != null) {
			code = (byte) (is.read() & 0xFF);
			if (code == 1) {
				final DataInputStream dis = new DataInputStream(is);
				tag = dis.readUTF();
			}
		} else {
			throw new IOException("ftt.vos");
		}
		return new Object[] {new Byte((byte) code), tag};
	}

	
	/**
	 * Fetches contacts and either merges them into the book or restores the whole stored list,
	 * advancing the progress one step after the request and one after reading.
	 */
	private void openContacts() {
		final Progress progress = (Progress) args[0];
		final ContactBook form = (ContactBook) args[1];
		final String tag = (String) args[2];
		final boolean append = ((Boolean) args[3]).booleanValue();
		
		// Two blocks of 50 steps are added, one for the download and one for parsing the reply.
		progress.addSteps(50);
		progress.addSteps(50);
		
		final InputStream is = openContactsStream(app.midlet, app, app.midlet.compressEnabled, progress, tag, 25);
		progress.nextStep();
		if (is != null) {
			DataInputStream dis = new DataInputStream(is);
			try {
				app.readStorage(dis);
			} catch (IOException c) {
				log.error("rgc", c);
			}
			
			// Merge mode only adds contacts to the form; the full-restore branch also writes
			// option 2 to settings and shows the form itself.
			if (append) {
				final Vector friends = readFriendList(dis, progress);
				progress.nextStep();
				ContactBook.addContacts(app, form, friends);
			} else {
				app.storage.restore(dis, progress);
				progress.nextStep();
				try {
					app.settings.setOption((byte)2);
				} catch (RecordStoreException e) {
				}
				
				form.refreshList();
				
				app.showScreen((Displayable) form);
			}
		} else {
			// On a failed request the list is redrawn from current storage and the error dialog
			// returns to the form.
			form.refreshList();
			app.showMessage("Network Error", "A Network Error occurred. Make sure you have a good wireless signal and then try again.", form);
		}
	}

	/**
	 * Request order is short 1, identity, compression flag, tag, page size, then the serialized
	 * storage; an IOException while writing returns null, which the caller reports as a network
	 * error.
	 */
	static private InputStream openContactsStream(
							final FMain midlet,
							final MainController app, final boolean compress,
							final Progress progress, final String tag, final int pageSize) {
		try {
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			final DataOutputStream ds = new DataOutputStream(os);
			ds.writeShort(1);
			ds.writeUTF(midlet.getIdent());
			ds.writeBoolean(compress);
			ds.writeUTF(tag);
			ds.writeInt(pageSize);
			app.storage.serialize(ds);
			ds.close();
			
			return FMain.openWithRetries(2, midlet.host, app.settings.owner, "contacts.do", os.toByteArray(), true, app, compress, progress);
		} catch (IOException c) {
			return null;
		}
	}
	
	/**
	 * Each record is a timestamp, name, email and phone; an IOException stops reading and returns
	 * the contacts read so far.
	 */
	private static Vector readFriendList(final DataInputStream dis, final Progress progress) {
		final Vector contacts = new Vector();
		try {
			final int count = dis.readInt();
			for (int i = 0; i < count; i++) {
				final long timestamp = dis.readLong();
				final String name = dis.readUTF();
				final String email = dis.readUTF();
				final String phone = dis.readUTF();
				
				final Contact contact = new Contact(name, email, phone);
				contact.timestamp = timestamp;
				
				ContactList.add(contacts, contact);
				progress.setProgress(i + 1, count);
			}
			dis.close();
		} catch (IOException c) {
			log.error("rFCFS", c);
		}
		return contacts;
	}
	
	/**
	 * Tries each configured port in order with a fixed probe and keeps the first one whose reply
	 * echoes the probe exactly, storing it as the settings owner.
	 */
	private void testNetwork() throws IOException, RecordStoreException {
		final Progress progress = (Progress) args[0]; 
		final String host = app.midlet.host;
		final Vector ports = app.midlet.ports;
		final String path = "tn.do";
		
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		final DataOutputStream ds = new DataOutputStream(os);
		ds.writeInt(1);
		ds.writeInt(9114560); // magic
		ds.writeUTF("flurry-test!");
		ds.writeUTF(app.midlet.getAppVersion());
		ds.writeUTF(app.midlet.getIdent());
		ds.close();
		final byte[] data = os.toByteArray();
		
		boolean success = false;
		final int size = ports.size();
		// An exception thrown while probing or reading from a port is not caught here, so it ends
		// the whole test and reaches run's catch.
		for (int i = 0; !success && i < size; i++) {
			final String port = (String) ports.elementAt(i);
			
			InputStream is = null;
			try {
				is = FMain.openWithRetries(2, host, port, path, data, true, app, false, progress);
				if (is != null) {
					DataInputStream dis;
					dis = new DataInputStream(is);
					int echo = dis.readInt();
					String message = dis.readUTF();
					int end = dis.read();
					// The reply must repeat the sent number and text and then end, with no
					// trailing byte.
					boolean ok = echo == 9114560 && message.equals("flurry-test!") && end == -1;
					if (ok) {
						success = true;
						try {
							app.settings.setOwner(port);
						} catch (RecordStoreException c2) {
							log.report("tn", c2, false);
						}
					} else {
						log.report("p=" + port + ",bd=" + echo + "," + message + "," + end, null, false);
					}
				}
			} finally {
				FMain.closeStream(is);
			}
			progress.setProgress(i + 1, size);
			
			// A half-second pause separates a failed port from the next one.
			if (!success) {
				Logger.sleep(500L);
			}
		}

		// With a return screen the progress is completed; without one the app moves on to identity
		// setup.
		if (success) {
			if (progress.returnScreen != null) {
				progress.complete();
			} else {
				app.midlet.requireIdent();
			}
		} else {
			// The retry command runs a kind-16 task that calls testConnection with the same return
			// screen.
			app.showRetryDialog("Network Error",
			"Sorry, connecting to the internet failed. " +
			"Please be sure your phone is GPRS enabled, you have a good wireless signal, and you can access the internet from Java applications.  " +
			"You may need to contact your wireless provider to enable internet access on your phone.",
			MainController.tryAgainCommand, new MessageTask(16, app, progress.returnScreen));
		}
	}

}
