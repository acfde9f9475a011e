/*
 * Starts the application as a MIDlet: the constructor reads the server host, a list of port
 * entries and a data-size budget from application properties. startApp turns that budget into a
 * size layout, opens the four record stores, builds the AppController with them and schedules any
 * queued messages for sending. The main screen and a MessagePoller appear only once a user name is
 * known. The stores must be open before initController, pumpMessages and getIdent run, since those
 * read the store fields. pauseApp and startApp share a static flag, and destroyApp cancels both
 * timers and drops the stores.
 */
package com.mivelix;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.ProgressNotifier;
import unnamed.Logger;
import unnamed.AppController;
import unnamed.SendTask;
import unnamed.RecordQueue;
import unnamed.SizeUtil;
import unnamed.PendingStore;
import unnamed.LoadingScreen;
import unnamed.ContactIndex;
import unnamed.RecordStoreHandle;
import unnamed.IoUtil;
import unnamed.MessagePoller;
import unnamed.RecordStoreManager;

public class LMain extends MIDlet implements CommandListener {

  /**
   * Set by pauseApp and cleared by the next startApp, which then returns at once so a resume keeps
   * the existing timers, stores and screen instead of building them again.
   */
  private static boolean paused = false;
  public Display display;
  public AppController controller;

  public Timer sendTimer;
  public Timer uiTimer;

  public ContactIndex contactIndex;
  public RecordStoreManager accountStore;
  public RecordQueue messageQueue;

  /**
   * Larger of the two size properties, or 131072 when neither yields a positive number; startApp
   * turns it into the buffer layout and getDebugInfo reports it.
   */
  private int maxDataSize;
  /**
   * Holds strings: either the entries split from the fm-hps property or, when that yields none,
   * the four defaults in the order added below; the same Vector goes to the account store, every
   * SendTask and the MessagePoller.
   */
  public final Vector serverPorts;
  public final String serverHost;

  public LMain() {
    super();
    // An absent or empty fm-hd property falls back to the built-in host name.
    String host = getAppProperty("fm-hd");
    if (host == null || host.length() == 0)
      host = "m.pocketmail.example";
    serverHost = host;
    serverPorts = new Vector();
    String hps = getAppProperty("fm-hps");

    // A null or empty result from the split counts as no configured entries, so the defaults are
    // used.
    String[] hostPorts = IoUtil.split(hps, ',', (char) 5);
    if (hostPorts != null && hostPorts.length != 0) {
      for (int i = 0; i < hostPorts.length; i++) {
        serverPorts.addElement(hostPorts[i]);
      }
    } else {
      serverPorts.addElement("NP");
      serverPorts.addElement("8080");
      serverPorts.addElement("993");
      serverPorts.addElement("80");
    }
    maxDataSize = parseSize(getAppProperty("MIDlet-Data-Size"), getAppProperty("maxDataSize"));
    initialized = false;
  }

  /**
   * Builds a controller with no contact index or account store, so startApp's error path can use
   * it even when controller was never created.
   */
  public final AppController createNavigator() {
    return new AppController(Display.getDisplay(this), this, null, null);
  }

  /**
   * Schedules one run of a MessagePoller on uiTimer 500 ms from now, with its own fresh progress
   * array; uiTimer must already exist.
   */
  public final void scheduleLogSend() {
    final MessagePoller poller = new MessagePoller(controller,
        uiTimer, serverHost, serverPorts,
        ProgressNotifier.createProgress());
    uiTimer.schedule(poller, 500);
  }

  /**
   * Parses each value on its own, counting a null, empty or unparseable string as 0, keeps the
   * larger and replaces 0 or less with 128 * 1024. For example ("64000", "abc") gives 64000, while
   * (null, "-5") gives max(0, -5) = 0 and so 131072.
   */
  public static int parseSize(String maxDataSize1, String maxDataSize2) {
    int max1 = 0;
    int max2 = 0;
    if (maxDataSize1 != null && maxDataSize1.length() > 0) {
      try {
        max1 = Integer.parseInt(maxDataSize1);
      } catch (NumberFormatException exc) {
      }
    }
    if (maxDataSize2 != null && maxDataSize2.length() > 0) {
      try {
        max2 = Integer.parseInt(maxDataSize2);
      } catch (NumberFormatException exc) {
      }
    }
    int maxSize = Math.max(max1, max2);
    if (maxSize <= 0) {
      maxSize = 128 * 1024;
    }
    return maxSize;
  }

  public void startApp() throws MIDletStateChangeException {
    if (paused) {
      paused = false;
      return;
    }
    try {
      if (display == null) {
        display = Display.getDisplay(this);
      }
      display.setCurrent(LoadingScreen.create());
      // The timers are created before openStores because the account store receives sendTimer.
      sendTimer = new Timer();
      uiTimer = new Timer();

      final int[] bufferSizes = computeBufferSizes(maxDataSize);
      // If opening fails, all stores are deleted and opened once more; a second failure becomes a
      // MIDletStateChangeException, which the outer catch turns into the error form.
      try {
        openStores(bufferSizes);
      } catch (Exception exc) {
        RecordStoreManager.deleteStores();
        try {
          openStores(bufferSizes);
        } catch (Exception exc2) {
          throw new MIDletStateChangeException();
        }
      }
      // Order matters: the controller takes the freshly opened stores, and pumpMessages then
      // schedules sends that use controller and messageQueue.
      initController();
      pumpMessages();
      checkIdentity();
    } catch (Throwable exc) {
      display.setCurrent(createNavigator().buildErrorForm("SA", exc));
      return;
    }
  }

  /**
   * A stored user name wins; otherwise the ident property is saved into the account store and
   * used. With neither, only the sign-up alert is shown, so the main screen and the poller are not
   * started.
   */
  private void checkIdentity() throws IOException, RecordStoreException {
    boolean ok = false;
    if (accountStore.userName.length() == 0) {
      String ident = getAppProperty("ident");
      if (ident != null && ident.length() > 0) {
        accountStore.setUserName(ident);
        ok = true;
      } else {
        showSignUpAlert();
      }
    } else {
      ok = true;
    }
    if (ok)
      showMainScreen();
  }

  public final void showMainScreen() {
    controller.show(controller.getMainScreen());
    scheduleLogSend();
  }

  /**
   * Uses controller, so it must run after initController.
   */
  public void showSignUpAlert() {

    display.setCurrent(controller.buildErrorForm(
        "Go to www.pocketmail.example and sign up to get a registered version of pocketmail", null)); 
    
  }

  /**
   * The account store is created first because Logger and the other three stores are given it;
   * messageQueue takes bufferSizes[8], which computeBufferLayout sets to 4096.
   */
  public void openStores(int[] bufferSizes)
      throws RecordStoreFullException,
      RecordStoreNotFoundException, RecordStoreException,
      IOException {
    accountStore = new RecordStoreManager(
        sendTimer, 
        
        serverHost, serverPorts, 
        "sendLog.do?pn=",
        "svbto.rs", bufferSizes);
    
    Logger.setSink(accountStore);
    messageQueue = new RecordQueue(new RecordStoreHandle("svbts.rs"), accountStore,
        bufferSizes[8]);
    PendingStore pendingStore = new PendingStore(new RecordStoreHandle("svbeb.rs"),
            accountStore, bufferSizes);
    contactIndex = new ContactIndex(new RecordStoreHandle("svbeh.rs"),
        pendingStore, accountStore, bufferSizes);
  }

  public int[] computeBufferSizes(int maxDataSize) {
    return computeBufferLayout(maxDataSize, 0, 1); 
  }

  /**
   * Splits what remains of maxDataSize after fixed reserves into a 40% message share and an
   * account share, then grows three index totals until each can address its record count,
   * shrinking the budget as it goes. Example with 131072: netSize = 131072 - 4852 - 512 = 125708,
   * msgShare = 50283, accountShare = 75425, shift = 161 / 200 = 0, so 251 records of 200 bytes and
   * 147 bodies of 512 bytes on the first pass.
   */
  public static int[] computeBufferLayout(int maxDataSize,
      int optionalRecordStoreSize,
      int minOptionalRecordSize) {

    int netSize = maxDataSize - (optionalRecordStoreSize + 756 + 4096);
    netSize -= 512;
    if (netSize < 0)
      netSize = 0;

    int accountStoreTotalSize = 0;
    int msgStoreTotalSize = 0;
    int optionalStoreTotalSize = IoUtil.bytesPerIndex(1) * 0;
    boolean saturated;
    int msgMaxSize;
    int accountMaxSize;
    int recordIndexSize;
    int bodyIndexSize;

    // grow the index budgets until they can address all counted records
    do {

      saturated = true;

      int msgShare = netSize * 40 / 100;
      int accountShare = netSize - msgShare;
      // The remainder is at most 511, so shift moves 0, 1 or 2 bytes from the account share to the
      // message share.
      int shift = (accountShare % 512) / 200;
      msgMaxSize = msgShare + shift;
      accountMaxSize = accountShare - shift;
      if (msgMaxSize < 0)
        msgMaxSize = 0;
      if (accountMaxSize < 0)
        accountMaxSize = 0;

      int msgRecordCount = msgMaxSize / 200;
      int accountBodyCount = accountMaxSize / 512;
      recordIndexSize = IoUtil.bytesPerIndex(msgRecordCount);
      bodyIndexSize = IoUtil.bytesPerIndex(accountBodyCount);

      // While the account total cannot hold msgRecordCount entries of recordIndexSize bytes, it
      // grows by ten entries and netSize shrinks by three times that; any growth clears saturated,
      // so the shares are recomputed on the next pass.
      if (msgRecordCount > (accountStoreTotalSize / recordIndexSize)) {

        int bitCount = 10 * recordIndexSize;
        accountStoreTotalSize += bitCount;
        netSize -= 3 * bitCount;
        saturated = false;

      }

      // The optional total grows in steps of ten blocks of SizeUtil.blockSize(bodyIndexSize) until
      // it covers msgRecordCount.
      if (msgRecordCount > (optionalStoreTotalSize / SizeUtil
          .blockSize(bodyIndexSize))) {
        int bitCount = 10 * SizeUtil.blockSize(bodyIndexSize);
        optionalStoreTotalSize += bitCount;
        netSize -= bitCount;
        saturated = false;
      }

      if (accountBodyCount > (msgStoreTotalSize / bodyIndexSize)) {

        int bitCount = 10 * bodyIndexSize;
        msgStoreTotalSize += bitCount;
        netSize -= bitCount;
        saturated = false;

      }

    } while (!saturated);

    // Positions 8, 10 and 11 of the result are fixed at 4096, RecordQueue.recordSlots(4096) and 1.
    return buildSizeArray(accountStoreTotalSize,
                          msgStoreTotalSize,
                          optionalStoreTotalSize,
                          accountMaxSize,
                          msgMaxSize,
                          recordIndexSize,
                          bodyIndexSize,
                          optionalRecordStoreSize,
                          4096,
                          minOptionalRecordSize,
                          RecordQueue.recordSlots(4096),
                          1);
  }

  /**
   * Consumers read the result by position only, as openStores reads [8], so parameter order and
   * array order must stay in step.
   */
  public static final int[] buildSizeArray(int accountStoreSize,
                                            int messageStoreSize,
                                            int optionalStoreSize,
                                            int accountMaxSize,
                                            int msgMaxSize,
                                            int recordIndexSize,
                                            int bodyIndexSize,
                                            int optionalRecordStoreSize,
                                            int queueRecordSize,
                                            int minOptionalRecordSize,
                                            int queueRecordSlots,
                                            int flags) {
    return new int[] { accountStoreSize, // 0
        messageStoreSize, // 1
        optionalStoreSize, // 2
        accountMaxSize, // 3
        msgMaxSize, // 4
        recordIndexSize, // 5
        bodyIndexSize, // 6
        optionalRecordStoreSize, // 7
        queueRecordSize, // 8
        minOptionalRecordSize, // 9
        queueRecordSlots, // 10
        flags // 11
    };
  }

  public void commandAction(Command c, Displayable d) {
  }

  /**
   * Loops until poll returns null, scheduling one SendTask per message returned.
   */
  private void pumpMessages() {
    byte[] message;
    while ((message = messageQueue.poll()) != null) {
      sendMessage(message);
    }
  }

  public void releaseStores() {
    contactIndex = null;
    accountStore = null;
    messageQueue = null;
  }

  public void initController() {
    controller = new AppController(display, this, contactIndex, accountStore);

    controller.listener = this;

  }

  /**
   * The task runs once 100 ms later on sendTimer; its URL carries the identity current at
   * scheduling time.
   */
  public final void sendMessage(final byte[] message) {
    final SendTask task = SendTask.forMessage(controller, serverHost, serverPorts,
        getSendMessageUrl(),
        message, messageQueue, ProgressNotifier.createProgress());
    sendTimer.schedule(task, 100);
  }

  /**
   * Leaves timers and stores untouched and only sets the flag startApp checks.
   */
  public void pauseApp() {
    paused = true;
  }

  public void destroyApp(boolean unconditional) {
    shutdown();
  }

  /**
   * The null checks let this run when startApp failed before the timers existed, or run a second
   * time.
   */
  public final void shutdown() {
    controller = null;
    if (sendTimer != null) {
      sendTimer.cancel();
      sendTimer = null;
    }
    if (uiTimer != null) {
      uiTimer.cancel();
      uiTimer = null;
    }
    releaseStores();
  }

  /**
   * Falls back from the stored user name to the ident property, then to "notset"; accountStore
   * must already be set.
   */
  public final String getIdent() {
    String ident = accountStore.userName;
    if (ident == null || ident.length() == 0) {
      ident = getAppProperty("ident");
      if (ident == null || ident.length() == 0) {
        ident = "notset";
      }
    }
    return ident;
  }

  /**
   * For ident "notset" this yields "sendMessage.do?pn=notset"; the ident is appended as it is.
   */
  public final String getSendMessageUrl() {
    final StringBuffer url = new StringBuffer();
    url.append("sendMessage.do?pn=").append(getIdent());
    return url.toString();
  }

  public final String getSendLogUrl() {
    final StringBuffer url = new StringBuffer();
    url.append("sendLog.do?pn=").append(getIdent());
    return url.toString();
  }

  public final String getAppVersion() {
    final String ver = getAppProperty("MIDlet-Version");
    return (ver == null) ? "NV" : ver;
  }

  /**
   * Needs all three store fields set, so it works only between openStores and shutdown.
   */
  public String getDebugInfo() throws RecordStoreException {
    final StringBuffer sb = new StringBuffer();
    sb.append("ClV: ").append(getAppVersion()).append('\n');
    sb.append("MDS: ").append(maxDataSize).append('\n');
    sb.append(contactIndex.describe()).append('\n');
    sb.append(accountStore.describe()).append('\n');
    sb.append(messageQueue.describe()).append('\n');
    return sb.toString();
  }

  public boolean initialized;
}
