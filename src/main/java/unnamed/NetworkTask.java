/*
 * Runs one background job per instance, chosen by an integer task type, either on a timer or
 * directly. Most network types follow the same order: openRequest starts a fresh buffered request
 * with a common header, run appends tagged fields, and processResponse posts it to a list of
 * hosts, optionally inflates the reply and applies each tagged section to the client or
 * RecordCache stores. Other types only call into the client, the stores or a screen. A progress
 * screen built in the constructor is shared by every step. isSuperseded compares it with the
 * current screen to decide whether results may still change what is shown.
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
import java.util.Hashtable;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Background networking and file I/O operations.
 */
public final class NetworkTask extends TimerTask {

	/**
	 * Selects both the progress text in the constructor and the branch taken in run.
	 */
	private final int taskType;
	private final FClient client;
	/**
	 * Type-specific payload, cast in run to a String, a screen, a store or an Object array whose
	 * slots each case reads by position.
	 */
	private final Object taskData;
	/**
	 * Non-null only for the types given progress text in the constructor; run, postRequest and
	 * processResponse report progress on it and check it for cancellation.
	 */
	public PromptScreen progressScreen;
	
	/**
	 * Set by readMessage when a reading screen cannot be attached to its item; case 3 shows it
	 * when a later page was asked for.
	 */
	private Object pendingResult;
	/**
	 * Recreated by each openRequest; processResponse closes requestStream and sends the bytes
	 * gathered here.
	 */
	private ByteArrayOutputStream requestBytes;
	private DataOutputStream requestStream;

	public NetworkTask(final int type, final FClient client, final Object data) {
		this.taskType = type;
		this.client = client;
		this.taskData = data;
		
		Message ad = null;
		String progressMsg = null;
		// Only the types listed here get a progress screen, and so only they may reach code that
		// calls setProgress on it.
		switch (this.taskType) {
			case 2:
				progressMsg = "Refreshing";
				// A refresh also picks a random item from the ad store for the progress screen to
				// show.
				ad = RecordCache.adStore.pickRandomItem();
				break;
				
			case 3:
				progressMsg = "Loading Message";
				break;
				
			case 7:
				progressMsg = "Refreshing Contacts";
				break;
				
			case 8:
				progressMsg = "Sending";
				break;
				
			case 9:
				progressMsg = "Posting";
				break;
				
			case 11:
				progressMsg = "Loading";
				break;
				
			case 12:
				progressMsg = "Adding";
				break;
				
			case 14:
				progressMsg = "Logging In";
				break;
				
			case 15:
				progressMsg = "Signing Up";
				break;
				
			case 22:
				progressMsg = "";
				break;
				
			case 16:
				// The caller's own String payload is shown as the progress text.
				progressMsg = (String) this.taskData;
				break;
				
			case 17:
				progressMsg = "Searching";
				break;
		}
		if (progressMsg != null) {
			this.progressScreen = PromptScreen.createProgress(this.client,
					progressMsg, ad);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	public final void run() {
		try {
			switch (this.taskType) {
				case 2:
					this.client.releaseMemory();
					
					this.client.scheduleEvent(10, null);
					EventLog.log("Refresh Inbox");
					
					openRequest();
					sendStartupRequest();
					processResponse();
					
					if (!isSuperseded()) {
						this.client.goBack();
						if (this.client.updateAvailable) {
							this.client.showUpdateDialog();
						}
					}
					return;
					
				case 4:
					this.client.initialize();
					return;
					
				case 6:
					this.client.shutdown();
					return;
					
				case 3:
					this.client.releaseMemory();
					
					// The payload is an array of the message, the action for handleItemAction, the
					// page offset and the page limit, in that order.
					Object[] args = (Object[]) this.taskData;
					Message item = (Message) args[0];
					int action = ((Integer) args[1]).intValue();
					int offset = ((Integer) args[2]).intValue();
					int limit = ((Integer) args[3]).intValue();
					
					openRequest();
					
					// Pending inbox changes go into this request before the tagged message query.
					RecordCache.inboxStore.writeUpdates(this.requestStream);
					
					this.requestStream.writeInt(19);
					this.requestStream.writeBoolean(item.getStatus() == 1);
					this.requestStream.writeLong(item.key);
					this.requestStream.writeInt(offset);
					this.requestStream.writeInt(limit);
					processResponse();
					
					if (!isSuperseded()) {
						// A non-zero offset asks for a later page: readMessage left that screen in
						// pendingResult. A first page is used only if readMessage gave the item a
						// loader.
						if (offset != 0) {
							showPage((ContentScreen) this.pendingResult);
						} else if (item.loader != null) {
							this.client.goBack();
							this.client.handleItemAction(item, action);
						} else {
							showAlert("Error", "Unknown error loading message.");
						}
					}
					return;
					
				case 21:
					this.client.shutdown();
					return;
					
				case 19:
					this.client.resetSession();
					return;
					
				case 10:
					RecordCache.inboxStore.evictExpired();
					RecordCache.feedStore.evictExpired();
					RecordCache.mobStore.evictExpired();
					return;
					
				case 8:
					this.client.releaseMemory();
					FormScreen form = (FormScreen) this.taskData;
					
					openRequest();
					this.requestStream.writeInt(26);
					form.writeMessage(this.requestStream);
					processResponse();
					
					if (!isSuperseded()) {
						this.client.goBack();
						showAlert("Message Sent",
								"Your message has been successfully sent.");
					}
					return;
					
				case 9:
					Object[] postArgs = (Object[]) this.taskData;
					Account account = (Account) postArgs[0];
					Message replyTo = (Message) postArgs[1];
					String text = (String) postArgs[2];
					
					openRequest();
					this.requestStream.writeInt(27);
					this.requestStream.writeLong(account.id);
					// A null reply target is sent as key 0.
					if (replyTo == null) {
						this.requestStream.writeLong(0);
					} else {
						this.requestStream.writeLong(replyTo.key);
					}
					this.requestStream.writeUTF(text);
					this.requestStream.writeInt(13);
					this.requestStream.writeLong(RecordCache.mobStore.maxTime);
					
					processResponse();
					
					this.dismissProgress();
					return;
					
				case 11:
					this.client.releaseMemory();
					// The screen itself is the payload; processResponse casts taskData back to
					// ContentScreen to fill it when the tag 28 reply arrives.
					ContentScreen page = (ContentScreen) this.taskData;
					EventLog.log("View Web Page");
					
					openRequest();
					this.requestStream.writeInt(28);
					this.requestStream.writeUTF(page.getUrl());
					this.requestStream.writeInt(page.offset);
					this.requestStream.writeInt(page.extent);
					this.requestStream.writeInt(page.getWidth());
					this.requestStream.writeInt(page.getContentHeight());
					
					processResponse();
					
					showPage(page);
					return;
					
				case 12:
					Object[] accountArgs = (Object[]) this.taskData;
					String acctName = (String) accountArgs[0];
					String password = (String) accountArgs[1];
					String login = (String) accountArgs[2];
					
					Hashtable hashtable = new Hashtable();
					int sep = acctName.indexOf('@');
					if (sep > 0) {
						hashtable.put("domain", acctName.substring(sep + 1));
					}
					EventLog.log("Add Email Account", hashtable);
					
					openRequest();
					this.requestStream.writeInt(32);
					this.requestStream.writeUTF(acctName);
					this.requestStream.writeUTF(password);
					this.requestStream.writeUTF(login);
					processResponse();
					
					if (!isSuperseded()) {
						this.client.goBack();
						// The alert body embeds link markup of the form <l 1 N>text</l>, where N
						// is the number that follows each append.
						StringBuffer sb = new StringBuffer();
						sb.append(acctName);
						sb.append(" has been added successfully, and driftmail is retrieving your latest emails.  It may take a couple minutes for them to be available.");
						sb.append("\n * <l 1 ");
						sb.append(29);
						sb.append('>');
						sb.append("Add another email account");
						sb.append("</l>\n * <l 1 ");
						sb.append(83);
						sb.append('>');
						sb.append("Manage SMS text alerts for new email");
						sb.append("</l>\n * <l 1 ");
						sb.append(1);
						sb.append('>');
						sb.append("Inbox");
						sb.append("</l>");
						
						showAlert("Account added", sb.toString());
					}
					return;
					
				case 7:
					openRequest();
					this.requestStream.writeInt(21);
					this.requestStream.writeShort(30);
					processResponse();
					
					this.dismissProgress();
					return;
					
				case 13:
					((RecordCache) this.taskData).flushMeta();
					return;
					
				case 5:
					((RecordCache) this.taskData).flushIndex();
					return;
					
				case 16:
					// Send Logs posts at once; the other callers post only while work is pending.
					if (this.client.isSessionActive() || "Sending Logs".equals(this.taskData)) {
						openRequest();
						RecordCache.inboxStore.writeUpdates(this.requestStream);
						processResponse();
					}
					
					this.dismissProgress();
					return;
					
				case 1:
					// The clock tick receives this task so the screen code can work with the timer
					// task itself.
					BaseScreen.tickClock(this.client, this);
					return;
					
				case 14:
					Object[] loginArgs = (Object[]) this.taskData;
					String userName = (String) loginArgs[0];
					String passWord = (String) loginArgs[1];
					
					EventLog.log("Login");
					
					openRequest();
					this.requestStream.writeInt(35);
					this.requestStream.writeUTF(userName);
					this.requestStream.writeUTF(passWord);
					sendStartupRequest();
					processResponse();
					
					if (!isSuperseded()) {
						this.client.setScreen(this.client.homeScreen);
					}
					return;
					
				case 15:
					Object[] signupArgs = (Object[]) this.taskData;
					String signupName = (String) signupArgs[0];
					String signupPassword = (String) signupArgs[1];
					String phone = (String) signupArgs[2];
					String email = (String) signupArgs[3];
					
					EventLog.log("Signup");
					
					openRequest();
					this.requestStream.writeInt(36);
					this.requestStream.writeUTF(signupName);
					this.requestStream.writeUTF(signupPassword);
					this.requestStream.writeUTF(phone);
					this.requestStream.writeUTF(email);
					this.requestStream.writeUTF(this.client
							.getPropertyOrDefault("fm-partner", ""));
					this.requestStream.writeUTF(this.client.getVersion());
					processResponse();
					
					if (!isSuperseded()) {
						this.client.setScreen(this.client.homeScreen);
					}
					return;
					
				case 17:
					String filter = (String) this.taskData;
					
					EventLog.log("Find Contact");
					
					openRequest();
					this.requestStream.writeInt(38);
					this.requestStream.writeUTF(filter);
					processResponse();
					return;
					
				case 18:
					((CameraScreen) this.taskData).capture();
					return;
					
				case 20:
					// The page store is checked and flushed under the shared RecordCache lock, so
					// no other holder of that lock can change it in between.
					synchronized (RecordCache.lock) {
						if (PageStore.isOpen()) {
							PageStore.flush(false);
						}
					}
					return;
					
				case 22:
					// Like sendStartupRequest's tag 24 and tag 17 fields, but with false in place
					// of true, and without the inbox updates, feed, ad, version and contacts
					// fields.
					openRequest();
					this.requestStream.writeInt(24);
					this.requestStream.writeLong(this.client.lastFetchTime);
					this.requestStream.writeInt(17);
					this.requestStream.writeBoolean(false);
					this.requestStream.writeInt(memoryBudget());
					processResponse();
					return;
			}
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			sb.append(this.taskType);
			if (this.progressScreen != null) {
				sb.append(" p");
				sb.append(this.progressScreen.getProgress());
			}
			AppUtils.logErrorWithTag(14, sb.toString(), e);
			showAlert("Unexpected Error",
					"Driftmail has encountered an unexpected error.");
		} catch (OutOfMemoryError e) {
			// Memory errors are handed to the client first; the alert appears only if this task's
			// progress screen is still showing.
			this.client.handleOutOfMemory(e);
			if (this.progressScreen != null
					&& this.client.getCurrentScreen() == this.progressScreen) {
				showAlert("Out of Memory", "Operation failed due to low memory");
			}
		}
	}

	/**
	 * Sent so the server can size what it returns, and only when preload is set. It is a third of
	 * the free memory above FClient.memoryBudget, capped at 50000. For example, free 400000 with a
	 * budget of 100000 gives 300000 / 3 = 100000, so the cap gives 50000; free 190000 gives 30000.
	 */
	private int memoryBudget() {
		long min = 0;
		if (this.client.preload) {
			min = Math.min(
					(Runtime.getRuntime().freeMemory() - FClient.memoryBudget) / 3, 50000);
		}
		return (int) min;
	}

	/**
	 * Appends the tagged sync fields used by refresh and login: last fetch time, inbox updates,
	 * memory budget, feed and ad high-water times, and application name and version. The contacts
	 * request is added only when the last refresh is over a day old. Callers must have called
	 * openRequest first.
	 */
	private void sendStartupRequest() throws IOException {
		this.requestStream.writeInt(24);
		this.requestStream.writeLong(this.client.lastFetchTime);
		RecordCache.inboxStore.writeUpdates(this.requestStream);
		this.requestStream.writeInt(17);
		this.requestStream.writeBoolean(true);
		this.requestStream.writeInt(memoryBudget());
		this.requestStream.writeInt(18);
		this.requestStream.writeLong(RecordCache.feedStore.maxTime);
		this.requestStream.writeInt(41);
		this.requestStream.writeLong(RecordCache.adStore.maxTime);
		this.requestStream.writeInt(33);
		this.requestStream.writeUTF(this.client.getPropertyOrDefault("MIDlet-1", ""));
		this.requestStream.writeUTF(this.client.getVersion());
		
		// Contacts are refreshed at most once a day
		if (AppUtils.getClockTime() - this.client.contactsRefreshTime > 86400000L) {
			this.requestStream.writeInt(21);
			this.requestStream.writeShort(30);
		}
	}

	/**
	 * True once any other screen has replaced the progress screen. Callers then skip their
	 * navigation so they do not close or replace the screen now shown.
	 */
	private boolean isSuperseded() {
		return (this.client.getCurrentScreen() != this.progressScreen);
	}

	private void showPage(final BaseScreen screen) {
		if (!isSuperseded()) {
			this.client.goBack();
			this.client.setScreen(screen);
		}
	}

	private void dismissProgress() {
		if (!isSuperseded()) {
			this.client.goBack();
		}
	}

	/**
	 * Unlike dismissProgress, this always calls goBack before showing the message, whichever
	 * screen is current.
	 */
	private void showAlert(String title, final String body) {
		this.client.goBack();
		this.client.showInfo(title, body);
	}

	/**
	 * Every request starts with this header: tag 3 with the client ident, pending logs and
	 * settings, then the removed keys of the inbox, feed and mob stores, then contact changes
	 * since syncTimestamp. Each call drops any earlier buffer, so it must come before the
	 * type-specific fields.
	 */
	private void openRequest() throws IOException {
		this.requestBytes = new ByteArrayOutputStream();
		this.requestStream = new DataOutputStream(this.requestBytes);
		
		this.requestStream.writeInt(3);
		this.requestStream.writeUTF(this.client.ident);
		this.requestStream.writeBoolean(true);
		
		AppUtils.writeLogs(this.requestStream);
		this.client.writeSettings(this.requestStream);
		
		RecordCache.inboxStore.writeRemovedKeys(this.requestStream);
		RecordCache.feedStore.writeRemovedKeys(this.requestStream);
		RecordCache.mobStore.writeRemovedKeys(this.requestStream);
		
		RecordCache.contactStore.writeDelta(this.requestStream,
				this.client.syncTimestamp);
	}

	/**
	 * Posts one request body to the URL the client builds for the given host entry and returns the
	 * full reply. Any failure, including a non-200 status or a negative length, is caught here,
	 * closes the stream and connection, is logged only if logFailure is set, and gives null. Only
	 * a tunnel failure is rethrown.
	 */
	private byte[] postRequest(final byte[] body, final String port,
			final boolean logFailure) throws IOException {
		byte[] result;
		HttpConnection c = null;
		InputStream input = null;
		try {
			String postURL = this.client.buildUrl(port);
			c = (HttpConnection) Connector
					.open(postURL, Connector.READ_WRITE, true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/octet-stream");
			c.setRequestProperty("Content-Length", Integer
					.toString(body.length));
			c.setRequestProperty("Connection", "close");
			c.setRequestProperty("Pragma", "No-cache");
			
			OutputStream os = c.openOutputStream();
			os.write(body);
			// The 10, 20 and 70 steps let the user see how far the post has got before the reply
			// is read.
			this.progressScreen.setProgress(10);
			os.flush();
			this.progressScreen.setProgress(20);
			os.close();
			
			int code = c.getResponseCode();
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException(new StringBuffer("BRC=").append(code).toString());
			}
			
			// The reply must declare its length, because the whole body is read into an array of
			// exactly that size.
			int length = (int) (c.getLength());
			if (length < 0) {
				throw new IOException(new StringBuffer("BCL=").append(length).toString());
			}
			result = new byte[length];
			input = c.openInputStream();
			
			this.progressScreen.setProgress(70);
			
			// Reads in pieces of at most 1024 bytes until the declared length is filled. A
			// 2500-byte reply is read as 1024, 1024 and 452 bytes if each read fills its request.
			// An early end of stream reports how many bytes arrived.
			int read, offset = 0;
			while (length > 0) {
				read = input
						.read(result, offset, (length > 1024) ? 1024
								: length);
				if (read == -1) {
					throw new IOException(new StringBuffer("uEC=").append(offset)
							.append(",l=").append(result.length).toString());
				}
				offset += read;
				length -= read;
			}
			input.close();
			c.close();
			return result;
		} catch (Exception e) {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e1) {
				}
			}
			if (c != null) {
				try {
					c.close();
				} catch (Exception e1) {
				}
			}
			
			if (logFailure) {
				AppUtils.logErrorWithTag(24, port, e);
			}
			if (isTunnelFailure(e)) {
				throw e;
			}
		}
		return null;
	}

	private static boolean isTunnelFailure(final Exception e) {
		// Matches exception messages beginning with "open tunnel" in any letter case.
		// processResponse uses this to show the APN message instead of the general connection
		// message.
		return (e.getMessage() != null) && (e.getMessage().toLowerCase().startsWith("open tunnel"));
	}

	/**
	 * Sends the built request and applies the reply. It returns early, without saving state, on
	 * connection failure or on cancellation at 80 or 90 percent. Otherwise it reads tagged
	 * sections until tag 0, then records the sync time and saves state.
	 */
	private void processResponse() throws IOException {
		this.requestStream.close();
		final byte[] body = this.requestBytes.toByteArray();
		
		byte[] response = null;
		boolean tunnelErr = false;
		try {
			// Retry the last working host once after a pause, then try each configured host
			if ((this.client.sessionHost.length() > 0)
					&& (response = postRequest(body,
							this.client.sessionHost, true)) == null) {
				// After a failed first try on the saved host, it waits two seconds and retries
				// once, without logging. A failure on the second try falls through to the full
				// list.
				AppUtils.sleepQuietly(2000L);
				response = postRequest(body, this.client.sessionHost, false);
			}
			if (response == null) {
				// The host list comes from the fm-hps property, a comma-separated list, with a
				// built-in default. The first entry that answers becomes sessionHost, so later
				// requests try it first.
				String ports = this.client.getPropertyOrDefault(
						"fm-hps", "NP,8080,993,80");
				String[] list = AppUtils.splitString(ports, ',');
				for (int i = 0; i < list.length; i++) {
					String port = list[i];
					if ((response = postRequest(body, port, false)) != null) {
						this.client.sessionHost = port;
						break;
					}
				}
			}
		} catch (Exception e) {
			// A rethrown tunnel failure ends the host search at once; any entries not yet tried
			// are skipped.
			tunnelErr = isTunnelFailure(e);
		}
		
		if (response == null) {
			String msg = "Unable to connect to the driftmail server.  Make sure that you have a good wireless signal and that your Internet settings are correct.  If this problem persists, contact your wireless carrier or visit the <l 5 http://forum.driftmail.example/m>driftmail forum</l> for help.";
			if (tunnelErr) {
				msg = "Please setup your phone to connect to your wireless provider's APN. For help, contact your wireless provider or visit the <l 5 http://forum.driftmail.example/m>driftmail forum</l>.";
			}
			showAlert("Network Error", msg);
			return;
		}
		this.progressScreen.setProgress(80);
		if (this.progressScreen.isCancelled())
			return;
		
		// The reply starts with a compression flag and the unpacked length; packed data follows at offset 5
		DataInputStream dataInput = new DataInputStream(
				new ByteArrayInputStream(response));
		
		// The offset of 5 is one byte for the boolean plus four for the int. An uncompressed reply
		// goes on being read from the same stream after these fields.
		boolean compressed = dataInput.readBoolean();
		final int len = dataInput.readInt();
		if (compressed) {
			if (len < 0) {
				throw new IOException(new StringBuffer("BUL=").append(len).toString());
			}
			dataInput.close();
			final byte[] plain = new byte[len];
			new DeflateDecoder().inflate(response, 5, plain);
			// Replacing response with the inflated bytes keeps the position arithmetic in the
			// applyUpdate calls below working on the array that dataInput actually reads.
			response = plain;
			dataInput = new DataInputStream(
					new ByteArrayInputStream(plain));
		}
		
		this.progressScreen.setProgress(90);
		if (this.progressScreen.isCancelled())
			return;
		
		boolean complete = false;
		while (!complete) {
			// Each section begins with an int tag and its fields follow in a fixed order. Reading
			// one field too many or too few shifts every later section, so each case must read
			// exactly what the server sent.
			final int tag = dataInput.readInt();
			try {
				switch (tag) {
					case 0:
						complete = true;
						break;
						
					case 40:
						this.client.defaultAccountChanged = false;
						break;
						
					case 500:
						// A server error shows its message and closes the current screen; the loop
						// then goes on to the next tag.
						showAlert("Server Error", dataInput.readUTF());
						break;
						
					case 42:
						Account account = RecordCache.inboxStore
								.entryByKey(dataInput.readLong());
						RecordCache.inboxStore.detachRecord(account);
						break;
						
					case 30:
						RecordCache.feedStore.clearRemovedKeys();
						break;
						
					case 31:
						RecordCache.mobStore.clearRemovedKeys();
						break;
						
					case 33:
						final boolean forced = dataInput.readBoolean();
						final int newVer = dataInput.readInt();
						// Only a version number higher than the stored one marks an update as
						// available. The same or an older number leaves the forced flag unchanged.
						if (newVer > this.client.storedVersion) {
							this.client.isForced = forced;
							this.client.storedVersion = newVer;
							this.client.setUpdateAvailable(true);
						}
						break;
						
					case 24:
						this.client.lastFetchTime = dataInput.readLong();
						this.client.linkUserId = dataInput.readLong();
						this.client.linkTag = dataInput.readUTF();
						
						// The server's fetch time is also used to correct the local clock offset.
						AppUtils.adjustClockOffset(this.client.lastFetchTime);
						break;
						
					case 25:
						this.client.defaultAccountId = dataInput.readLong();
						break;
						
					case 29:
						RecordCache.inboxStore.clearRemovedKeys();
						break;
						
					case 32:
						if (dataInput.readBoolean()) {
							RecordCache.inboxStore.loadRecords(dataInput);
						} else {
							showAlert("Error", dataInput.readUTF());
						}
						break;
						
					case 37:
						if (dataInput.readBoolean()) {
							// On success the server's new ident replaces the local one, so every
							// later openRequest header carries it.
							this.client.ident = dataInput.readUTF();
							this.client.linkUserId = dataInput.readLong();
							this.client.identified = true;
							this.client.scheduleDelayed(20, null);
						} else {
							showAlert("Error", dataInput.readUTF());
						}
						break;
						
					case 28:
						if (dataInput.readBoolean()) {
							final String url = dataInput.readUTF();
							final String title = dataInput.readUTF();
							final int total = dataInput.readInt();
							final int offset = dataInput.readInt();
							final int extent = dataInput.readInt();
							final String text = dataInput.readUTF();
							
							// Only a page load sends this tag, so taskData is the ContentScreen
							// that case 11 sent; showPage shows it after processing ends.
							final ContentScreen page = (ContentScreen) this.taskData;
							page.update(url, title, total, offset, extent, text);
						} else {
							showAlert("Error", dataInput.readUTF());
						}
						break;
						
					case 44:
						// Schedules a type 22 task to run ten seconds later, which sends a fresh
						// fetch request.
						this.client.delayedTimer.schedule(new NetworkTask(
								22, this.client, null), 10000L);
						break;
						
					case 15:
						RecordCache.feedStore.applyFullIndex(dataInput);
						break;
					
					case 21:
						// response.length minus available() is the current read position in the
						// reply. With 1000 bytes and 600 left it is 400, so the store can use the
						// bytes in place from that point.
						RecordCache.contactStore.applyUpdateAndPrune(dataInput, response,
								response.length - dataInput.available());
						// The contacts refresh time is reset here, so sendStartupRequest will not
						// ask again for another day.
						this.client.contactsRefreshTime = AppUtils.getClockTime();
						break;
						
					case 22: {
						RecordCache.contactStore.clearPending();
						
						break;
					}
					
					case 23: {
						RecordCache.contactStore.applyKeyUpdate(dataInput);
						break;
					}
					
					case 43:
						RecordCache.inboxStore.applyRemovals(dataInput);
						break;
					
					case 17:
						RecordCache.inboxStore.applyUpdate(dataInput, response,
								response.length - dataInput.available());
						break;
						
					case 18:
						RecordCache.feedStore.applyUpdate(dataInput, response,
								response.length - dataInput.available());
						break;
						
					case 14:
						RecordCache.inboxStore.applyFullIndex(dataInput);
						break;
						
					case 41:
						RecordCache.adStore.applyUpdate(dataInput, response,
								response.length - dataInput.available());
						break;
						
					case 13:
						RecordCache.mobStore.applyUpdate(dataInput, response,
								response.length - dataInput.available());
						break;
						
					case 16:
						RecordCache.mobStore.applyFullIndex(dataInput);
						break;
						
					case 19:
						readMessage(dataInput);
						break;
						
					case 39:
						BaseScreen.keyMapChanged = false;
						break;
						
					case 34:
						EventLog.log("View Image Attachment");
						
						final int imgLen = dataInput.readInt();
						// The length is checked against the bytes left, so a bad value fails
						// before any allocation.
						if (imgLen < 0 || imgLen > dataInput.available()) {
							throw new IOException(new StringBuffer("BIL=").append(imgLen).toString());
						}
						final byte[] imgBytes = new byte[imgLen];
						dataInput.readFully(imgBytes);
						try {
							Image img = Image.createImage(imgBytes, 0,
									imgBytes.length);
							final PromptScreen view = PromptScreen
									.createImageView(this.client, img);
							this.client.goBack();
							this.client.setScreen(view);
						} catch (OutOfMemoryError oom) {
							showAlert("Error",
									"Not enough memory to show image.");
						}
						break;
						
					case 38:
						final Message list = RecordCache.readItemList(dataInput);
						
						if (!isSuperseded()) {
							// The list compares its next link with itself to detect an empty
							// result, which gives the alert instead of a new mailbox screen.
							if (list.next == list) {
								showAlert("Find Contacts",
										"No contacts found");
							} else {
								this.client.goBack();
								this.client.setScreen(
										new MailboxScreen(this.client, list));
							}
						}
						break;
						
					default:
						// An unknown tag stops parsing. The catch below wraps any failure with the
						// tag number before passing it on, so the task's own catch can log and
						// report it.
						AppUtils.logAndThrow(18, null, null);
				}
			} catch (Exception e) {
				AppUtils.logAndThrow(17, Integer.toString(tag), e);
			}
		}
		// Reached only after tag 0, so syncTimestamp moves forward only when a whole reply has
		// been applied.
		this.progressScreen.setProgress(100);
		this.client.syncTimestamp = AppUtils.getClockTime();
		this.client.saveState();
	}

	/**
	 * Reads a message page and its attachments in one of two layouts. When the flag is set it is a
	 * feed post found in the feed store; otherwise it is a mail with from, to, cc, bcc and
	 * reply-to lists, found in the inbox store. A key not in the store builds no screen.
	 */
	private void readMessage(final DataInputStream dataInput)
			throws IOException {
		final boolean full = dataInput.readBoolean();
		final long messageKey = dataInput.readLong();
		final int total = dataInput.readInt();
		final int offset = dataInput.readInt();
		final int extent = dataInput.readInt();
		
		ContentScreen screen = null;
		
		Message item;
		if (full) {
			String postKey = dataInput.readUTF();
			String body = dataInput.readUTF();
			Item[] attachments = new Item[dataInput.readUnsignedShort()];
			for (int i = 0; i < attachments.length; i++) {
				long key = dataInput.readLong();
				int type = dataInput.readUnsignedByte();
				String url = dataInput.readUTF();
				attachments[i] = new Item(url, type, new Long(key));
			}
			if ((item = RecordCache.feedStore
					.itemByKey(messageKey)) != null) {
				screen = ContentScreen.openFeedPost(this.client, item, total, offset, extent,
						postKey, body, attachments);
			}
		} else {
			String[] from = new String[2];
			from[0] = dataInput.readUTF();
			from[1] = dataInput.readUTF();
			String[] to = readStringArray(dataInput);
			String[] cc = readStringArray(dataInput);
			String[] bcc = readStringArray(dataInput);
			String[] replyTo = readStringArray(dataInput);
			String body = dataInput.readUTF();
			Item[] attachments = new Item[dataInput.readUnsignedShort()];
			for (int i = 0; i < attachments.length; i++) {
				int type = dataInput.readUnsignedByte();
				String url = dataInput.readUTF();
				String display = dataInput.readUTF();
				attachments[i] = new Item(url, display, null, type);
			}
			if ((item = RecordCache.inboxStore.itemByKey(messageKey)) != null) {
				screen = ContentScreen.openReading(this.client, item, total, offset, extent, from,
						to, cc, bcc, replyTo, body, attachments);
			}
		}
		// If the item is missing or already has a loader, the screen is left in pendingResult for
		// the running task. Otherwise the client keeps it as pending for the item.
		if ((item == null) || (item.loader != null)) {
			this.pendingResult = screen;
		} else {
			this.client.addPendingItem(item, screen);
		}
	}

	private static String[] readStringArray(
			final DataInputStream dataInput) throws IOException {
		// The count read is shifted left by one, so the array holds pairs of strings. A count of 3
		// reads 6 strings.
		final String[] v = new String[dataInput.readShort() << 1];
		for (int i = 0; i < v.length; i++) {
			v[i] = dataInput.readUTF();
		}
		return v;
	}
}
