/*
 * Collects usage statistics for a MIDlet and uploads them over HTTP. Static entry points each
 * catch every Throwable and forward to one shared instance, whose synchronized methods update
 * per-session counters and tables. Starting a new session launches a background thread. That
 * thread loads persisted state from a record store, or creates a device id and an empty queue,
 * then posts device details plus every queued session encoding. Ending encodes the session
 * counters into the report queue and writes the queue back to the record store, capped at 8192
 * bytes. A restart within five minutes takes that encoding back out, so the same session keeps
 * accumulating.
 */
package com.flurry.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
* Agent implementation class
*
*/
public class Agent implements Runnable
{

    // Version of this mobile sdk
    static int kAgentVersion = 100007;
    
    // Build Counter for unique version per build
    static long kBuildId = 336;

    // Constants
    static String kReportUrl = "https://data.flurry.com/ar.do";
    // Delay before uploading a report
    static int kReportDelay = 0;

    /**
     * Latency bucket lower bounds in milliseconds, ascending; bucket i counts calls with
     * intervals[i] <= elapsed < intervals[i+1], and the last bucket is open-ended.
     */
    private static int[] intervals = {0,30,100,300,1000,3000,10000,30000};
 
    /**
     * Single shared agent; every static entry point works on this object.
     */
    private static Agent instance = new Agent();
    
    // Flags
    private boolean started = false;
    /**
     * Set by the worker thread after state is loaded or created, and read by doEndApp outside any
     * lock, hence volatile.
     */
    private volatile boolean loaded = false;
    /**
     * Guards against overlapping uploads; only the thread that flips it from false to true
     * performs an upload, and that thread clears it afterwards.
     */
    private volatile boolean reporting = false;    
    // Session Tracking
    private long lastActiveTime; // Last time the application exited
    // Device unique identifier 
    private String deviceId;
    /**
     * True once any upload got HTTP 200; while false, payloads carry the device information block.
     */
    private boolean uploaded;
    /**
     * Session start recorded when no stored state could be loaded, then persisted and sent with
     * every payload.
     */
    private long firstSessionStart;
    // Queue of reports to send
    private Vector reportQueue;
    // Pending reports in current upload
    private Vector pendingReports ;
    // Counters queued by the last end, taken back when the same session resumes
    private byte[] savedCounters;
    
    // Session start read back from the stored state
    private long previousSessionStart;
    // Current session
    private long sessionStart;
    /**
     * Set only when counters are encoded, at app end.
     */
    private long sessionEnd;
    
    /**
     * Session counters below are reset only when start() begins a new session.
     */
    private int screenCount;
    private int canvasCount;
    private int timedCallCount;
    private long totalTime;
    private long totalSize;
    
    /**
     * Replaced with a fresh zeroed array at each new session.
     */
    private short[] latencyBuckets = new short[intervals.length];
    
    /**
     * Tables below map a Long id to an int array: {count} for untimed tables, {count, total
     * elapsed ms} for timedCounts.
     */
    private Hashtable methodCounts = new Hashtable();
    private Hashtable timedCounts = new Hashtable();
    private Hashtable exceptionCounts = new Hashtable();
    /**
     * Holds up to 10 entries of {Long id, class name, message}.
     */
    private Vector  exceptionLog = new Vector();
    private Hashtable apiCounts = new Hashtable();
     
    Agent() {
    }
 
    /**
     * Starts without an application, so the report URL stays unchanged.
     */
    public static void doStartApp() {
        doStartApp(null);
    }

    public static void doStartApp(MIDlet app) {
        try {
            // App property agent-url, where set, replaces the report URL
            String url = (app == null) ? null : app.getAppProperty("agent-url");
            // Replaces the static URL, so the override also applies to later uploads.
            if (url != null) {
                kReportUrl = url;
            }
            instance.start();
        } catch (Throwable t) {}
    }
    
    /**
     * Ends the running session, if any, and persists it; calling it twice or before start does
     * nothing the second time.
     */
    public static void doEndApp() {
        try {
            Agent agent = instance;
            boolean wasRunning = false;
            // lastActiveTime is stamped here and compared in start() to decide whether a resume
            // continues this session.
            synchronized(agent) {
                if (agent.started) {
                    wasRunning = true;
                    agent.started = false;
                    agent.lastActiveTime = System.currentTimeMillis();
                }
            }
            // Without loaded state the report queue may not exist yet, so nothing is saved; the
            // counters of that session are then lost.
            if (wasRunning && agent.loaded) {
                agent.saveCounters();
                agent.saveState();
            }
        } catch (Throwable t) {}
    }
    
    public static void doCountMethod(long aid) {
        try {
            instance.countMethod(aid);
        } catch (Throwable t) {}
    }
    
    /**
     * started must be a System.currentTimeMillis() value; the elapsed time is computed here, not
     * by the caller.
     */
    public static void doMethodTimed(long aid, long started) {
        try {
            instance.methodTimed(aid, System.currentTimeMillis() - started);
        } catch (Throwable t) {}
    }

    public static void doAPIUsage(long aid) {
        try {
            instance.apiUsage(aid);
        } catch (Throwable t) {}
    }
    
    public static void doLogException(Throwable t, long aid) {
        try {
            instance.logException(aid, t);
        } catch (Throwable t2) {}
    }
    public static void doScreenChanged() {
        try {
            instance.screenChanged(null);
        } catch (Throwable t) {}
    }
    /**
     * Returns the same screen so the call can sit inline where the screen is passed on.
     */
    public static Displayable doScreenChanged(Displayable screen) {
        try {
            instance.screenChanged(screen);
        } catch (Throwable t) {}
        return screen;
    }

    /**
     * Package-private; start is a millisecond timestamp and size is added to the session's total
     * size.
     */
    static void recordTiming(long start, long size, long aid) {
        try {
            instance.recordLatency(start, size, aid);
        } catch (Throwable t) {};
    }
    
    /**
     * Repeated calls while started do nothing; doEndApp clears the flag.
     */
    private synchronized void start() {
        if (this.started) {
            return;
        }
        this.started = true;
        
        long now = System.currentTimeMillis();
        // Start a new session if the agent was stopped for more than 5 minutes
        boolean newSession = (now - lastActiveTime > 300000);
        // lastActiveTime is 0 until the first end, so the first start in a process always opens a
        // new session.
        if (newSession) {
            // Create a new session
            this.sessionStart = now;
            
            // Reset counters
            this.screenCount = 0;
            this.canvasCount = 0;
            this.timedCallCount = 0;
            this.totalTime = 0;
            this.totalSize = 0;
            this.latencyBuckets = new short[intervals.length];
            
            // Reset all tables
            this.methodCounts.clear();
            this.timedCounts.clear();
            this.exceptionCounts.clear();
            this.exceptionLog.removeAllElements();
            this.apiCounts.clear();
            
            // Each new session gets its own worker thread to load state and upload; the reporting
            // flag keeps uploads from overlapping.
            new Thread(this).start();
        } else if (this.savedCounters != null) {
            // Remove the counters stored at the last end, and keep accumulating session counters to last active session
            this.reportQueue.removeElement(this.savedCounters);
        }
        // Cleared in both branches, so a later end appends a fresh encoding instead of referring
        // to the old one.
        this.savedCounters = null;
    }
    
    //// Access parameters to the agent ////
    // Counts a method when it is not timed
    private synchronized void countMethod(long aid) {
        // -1 marks the entry as untimed, so it gets a one-element count array.
        incrementCount(methodCounts, aid, -1);
    }
    /**
     * Calling methodTimed(5, 40) twice leaves {2, 80} under key 5.
     */
    private synchronized void methodTimed(long aid, long elapsed) {
        incrementCount(timedCounts, aid, elapsed);
    }
    private synchronized void apiUsage(long aid) {
        incrementCount(apiCounts, aid, -1);
    }
    
    /**
     * The count is always incremented; only the first 10 exceptions of a session are logged in
     * detail.
     */
    private synchronized void logException(long aid, Throwable t) {
        // Update exception table
        incrementCount(exceptionCounts, aid, -1);
        
        if (exceptionLog.size() < 10) {
            String cls = t.getClass().getName();
            int len = cls.length();
            // Keeps the last 200 characters, so a long package prefix is dropped and the simple
            // class name survives.
            if (len > 200) {
                cls = cls.substring(len - 200, len);
            }

            String msg = t.getMessage();
            if (msg == null) {
                 msg = "";
            } else if (msg.length() > 200) {
                msg = msg.substring(0, 200);
            }

            // Long strings are trimmed so each fits comfortably within writeUTF's encoded length
            // limit.
            Object[] entry = new Object[] {new Long(aid), cls, msg};
            exceptionLog.addElement(entry);
        }
    }
    
    private synchronized void screenChanged(Displayable screen) {
        if (screen instanceof Canvas) {
            canvasCount++;
        }
        screenCount++;
    }
    
    /**
     * Adds one call to the latency histogram and the session totals.
     */
    private synchronized void recordLatency(long start, long size, long aid) {
        long elapsed = System.currentTimeMillis() - start;
        timedCallCount++;
        totalTime += elapsed;
        totalSize += size;
        // Finds the first bound above elapsed; the bucket is the one before it. For 150 ms, bounds
        // 0, 30 and 100 pass and 300 stops, so i is 3 and bucket 2 is counted. For 40000 ms, i
        // reaches 8 and bucket 7 is counted.
        int i = 0;
        while (i < intervals.length && intervals[i] <= elapsed) {
            i++;
        }
        latencyBuckets[i-1] ++;
    }

    /**
     * dur of -1 is the untimed sentinel; any other value is added to slot 1. The array length is
     * fixed on first insert, so one id must always be used with the same kind of call per table.
     */
    private static void incrementCount(Hashtable table, long id, long dur) {
        Long key = new Long(id);
        int[] value = (int []) table.get(key);
        if (value == null) {
            int length = (dur == -1) ? 1 : 2;
            value = new int[length];
            table.put(key, value);
        }
        value[0] ++;
        if (dur != -1) {
            value[1] += dur;
        }
    }
    
    ////// Persist Agent State ////////
    private static String getDeviceId() {
        // Try to obtain the IMEI
        Vector imeiKeys = splitCsv(
            "IMEI," +
            "phone.imei," +
            "com.nokia.IMEI," +
            "com.nokia.mid.imei," +
            "com.sonyericsson.imei," +
            "com.motorola.IMEI," +
            "com.samsung.imei," +
            "com.siemens.imei," );
            
            // The first listed system property with at least 8 characters wins, prefixed with a
            // tag naming its source.
            for (Enumeration e = imeiKeys.elements();e.hasMoreElements();) {
            String value = System.getProperty((String) e.nextElement());
            if (value != null && value.length() >= 8) {
                return "IMEI" + value;
            }
        }  
        
        // If bluetooth available get the bluetooth address
        if (isClassAvailable("javax.bluetooth.LocalDevice")) {
            try {
                // Reached only when the Bluetooth API class loads; any failure falls through to
                // the next source.
                String bt = BluetoothHelper.getBluetoothAddress();
                if (bt != null && bt.length() >= 8) {
                    return "BT" + bt;
                }
            } catch (Throwable t) {
            } 
        }
        
        // Fallback to IMSI
        String fallback = System.getProperty("IMSI");
        // Last resort is the current time in hex, so 255 ms would give "ID" followed by "ff"; this
        // id is unstable across installs.
        if (fallback != null && fallback.length() >= 8) {
            return "IMSI" + fallback;
        }
        
        // Generate an id from the current time
        return "ID" + Long.toString(System.currentTimeMillis(), 16);
    }

    /**
     * Any Throwable from loading, not only ClassNotFoundException, counts as unavailable.
     */
    private static boolean isClassAvailable(String name) {
        // Check whether the class can be loaded
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
        }
        return false;
    }
    
    /**
     * Builds one upload body and snapshots the queued encodings it includes into pendingReports,
     * so sendReport removes only those on success.
     */
    private synchronized byte[] buildPayload() throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        // Sends the version as an offset from 100000, e.g. 100007 becomes 7, so it fits in a
        // short.
        out.writeShort(kAgentVersion - 100000);
        // Session time stamp and build id
        out.writeLong(System.currentTimeMillis());
        out.writeLong(kBuildId);
        out.writeUTF(deviceId);
        out.writeLong(firstSessionStart);
        // Device info encoding
        if (!uploaded) {
            // Device information block, sent only until one upload has succeeded.
            out.writeShort(2);
            out.writeLong(Runtime.getRuntime().totalMemory());
            out.writeLong(getStoreFreeSpace());
            Vector properties = splitCsv("audio.encodings,bluetooth.api.version,CellID,CHAPI-Version,com.nokia.mid.cellid,com.nokia.mid.countrycode,com.nokia.mid.networkid,com.nokia.network.access,com.sonyericsson.net.cellid,com.sonyericsson.net.lac,com.sonyericsson.net.mcc,commports.maxbaudrate,default.timezone,device.model,device.software.version,fileconn.dir.memorycard,fileconn.dir.memorycard.name,fileconn.dir.photos,fileconn.dir.photos.name,fileconn.dir.private,fileconn.dir.tones,fileconn.dir.tones.name,fileconn.dir.videos,fileconn.dir.videos.name,IMEI,IMSI,microedition.chapi.version,microedition.commports,microedition.configuration,microedition.encoding,microedition.global.version,microedition.hostname,microedition.io.file.FileConnection.version,microedition.jtwi.version,microedition.locale,microedition.location.version,microedition.m3g.version,microedition.media.version,microedition.pim.version,microedition.platform,microedition.profiles,microedition.sip.version,microedition.smartcardslots,microedition.timezone,MSISDN,phone.cid,streamable.contents,supports.audio.capture,supports.mixing,supports.recording,supports.video.capture,video.encodings,video.snapshot.encodings,wireless.messaging.sms.smsc,wireless.messaging.mms.mmsc,");
            // Property values go out in list order with no keys, and an absent property is sent as
            // an empty string, so the receiver depends on this exact list and order.
            out.writeShort(properties.size());
            for (Enumeration e = properties.elements(); e.hasMoreElements();) {
                String value = System.getProperty((String) e.nextElement());
                if (value == null) {
                    value = "";
                }
                out.writeUTF(value);
            }
            // One boolean per listed class, in list order, telling whether that API is present.
            Vector classes = splitCsv("javax.bluetooth.LocalDevice,javax.microedition.content.ContentHandler,javax.microedition.global.ResourceManager,javax.microedition.io.SocketConnection,javax.microedition.io.file.FileConnection,javax.microedition.location.Location,javax.microedition.media.control.VideoControl,javax.microedition.media.control.RecordControl,javax.microedition.payment.TransactionModule,javax.microedition.pim.PIM,javax.microedition.sip.SipConnection,javax.microedition.sip.SipServerConnection,javax.obex.Operation,javax.wireless.messaging.MessageConnection,javax.wireless.messaging.TextMessage,javax.wireless.messaging.MultipartMessage,");
            out.writeShort(classes.size());
            for (Enumeration e = classes.elements(); e.hasMoreElements();) {
                out.writeBoolean(isClassAvailable((String) e.nextElement()));
            }
        }

        // Include stored counter encodings again
        pendingReports = new Vector(reportQueue.size());
        // Queued encodings are written back to back with no length prefixes, oldest first.
        for (Enumeration e = reportQueue.elements();e.hasMoreElements(); ) {
            byte[] buffer = (byte[]) e.nextElement();
            out.write(buffer);
            pendingReports.addElement(buffer);
        }
        // Terminate array of counters encodings
        out.writeShort(1);
        
        return baos.toByteArray();
    }
    
    /**
     * Returns true only on HTTP 200; I/O errors propagate to run(), which then skips saving.
     */
    private boolean sendReport(byte[] payload) throws IOException {
        boolean success = false;
        // The third argument asks for timeout exceptions, so a stalled connection raises instead
        // of hanging forever.
        HttpConnection connect = (HttpConnection) Connector.open(kReportUrl, Connector.WRITE, true);
        try {
            // Set POST method and set headers data 
            connect.setRequestMethod (HttpConnection.POST);
            connect.setRequestProperty("Content-Type","application/octet-stream");
            connect.setRequestProperty("Content-Length",Integer.toString(payload.length));
            connect.setRequestProperty("Connection","close");

            // Write payload
            OutputStream out = connect.openOutputStream();
            out.write(payload);
            out.flush();
            out.close();

            // Get confirmation of response 
            int rc = connect.getResponseCode();
            // Locked because doEndApp may append to reportQueue on another thread during the
            // upload.
            synchronized (this) {
                // removeElement matches by equals, which for arrays is identity, so encodings
                // queued during the upload stay for the next one.
                if (rc == HttpConnection.HTTP_OK) {
                    this.uploaded = true;
                    // Remove all the cached items that have been uploaded
                    for (Enumeration e = pendingReports.elements(); e.hasMoreElements(); ) {
                        reportQueue.removeElement(e.nextElement());
                    }
                    success = true;
                }
                // Reset marker
                pendingReports = null;
            }
 
        } finally {
            // Runs on success and failure alike, so the connection is never left open.
            connect.close();
        }
        return success;
    }
    
    // Read state
    private synchronized void loadState(DataInputStream in) throws IOException {
        // Read codec version
        int version = in.readUnsignedShort();
        
        // Field order must match buildStoredState; the magic header has already been consumed by
        // run().
        this.deviceId = in.readUTF();
        this.uploaded = in.readBoolean();
        this.firstSessionStart = in.readLong();
        this.previousSessionStart = in.readLong();
        
        // Versions below 4 carry three extra shorts that are read and discarded.
        if (version < 4) {
            // Discard previous indices
            in.readUnsignedShort();
            in.readUnsignedShort();
            in.readUnsignedShort();
        }
        
        // Create new queue
        this.reportQueue = new Vector();
        
        // Versions 1 and 2 have no stored queue, so the queue starts empty.
        if (version > 2) {
            int length;
            // A zero length ends the list; the zero padding that saveState adds after the data is
            // never read.
            while ((length = in.readUnsignedShort()) != 0) {
                byte[] data = new byte[length];
                in.readFully(data);
                // Items are stored most recent first, so insert at the front to keep the queue oldest first
                reportQueue.insertElementAt(data, 0);
            }
        }
        
        this.loaded = true;
    }
    
    /**
     * Serializes the persisted state, written with codec version 4, into at most 8192 bytes.
     */
    private synchronized byte[] buildStoredState() throws IOException {
        // Serialize state to byte buffer
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
        DataOutputStream out = new DataOutputStream(baos);
        // Magic header
        out.writeShort(46586);
        // Codec version
        out.writeShort(4);
        // Output current state
        out.writeUTF(deviceId);
        out.writeBoolean(uploaded);
        out.writeLong(firstSessionStart);
        // Current session start
        out.writeLong(sessionStart);
        
        // Note: account for each 2 byte length and the 2 byte terminator
        for (int i = reportQueue.size() - 1;i >= 0; i--) {
            // Iterate in reverse so the most recent items are written first
            byte[] data = (byte[]) reportQueue.elementAt(i);
            // The 4 extra bytes cover this item's length prefix and the final terminator. At a
            // size of 8000, a 188-byte item fits exactly (8192), while 189 bytes stops the loop.
            // Older items are dropped from storage but stay in memory.
            int dataLength = data.length;
            // Check for storage overflow
            if (dataLength + baos.size() + 4 <= 8192) {
                out.writeShort(dataLength);
                out.write(data);
            } else {
                break;
            }
        }
        // Zero terminator read by loadState.
        out.writeShort(0);
        return baos.toByteArray();
    }
    
    /**
     * Writes a fixed 8192-byte record; bytes past the state stay zero.
     */
    private void saveState() throws IOException, RecordStoreException {

        byte[] data = buildStoredState();
        byte[] buffer = new byte[8192];
        System.arraycopy(data, 0, buffer, 0, data.length);
 
        // Persist data
        RecordStore rs = RecordStore.openRecordStore("flurry.agent", true);
        try {
            // The state is always record 1, created on the first save and overwritten afterwards.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buffer, 0, buffer.length);
            } else {
                rs.setRecord(1, buffer, 0, buffer.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }
    
    /**
     * Returns 0 if the store cannot be opened; opening creates the store when absent.
     */
    private static int getStoreFreeSpace() {
        int freeSpace = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("flurry.agent", true);
            freeSpace = rs.getSizeAvailable();
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return freeSpace;
    }

    
    // Append the encoded session counters to the report queue
    private synchronized void saveCounters() throws IOException {
        // Encodes the session so far, stamping its end time now.
        sessionEnd = System.currentTimeMillis();
        long memTime = 0;
        RecordStore.listRecordStores();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        // Encoding version
        out.writeShort(3);
            
        // Session time segment
        out.writeLong(sessionStart);
        out.writeLong(sessionEnd);
        out.writeLong(previousSessionStart);
        
        // Lifecycle data
        out.writeInt(screenCount);
        out.writeInt(canvasCount);
        // Both the int written here and the long memTime that follows are always zero.
        out.writeInt(0);
        out.writeLong(memTime);
        
        // Output latency buckets
        out.writeInt(timedCallCount);
        // Totals and all 8 buckets are present only when at least one call was timed, so the
        // reader must check the count first.
        if (timedCallCount > 0) {
            out.writeLong(totalTime);
            out.writeLong(totalSize);
            for (int i = 0;i < intervals.length; i++) {
                out.writeShort(latencyBuckets[i]);
            }
        }
        
        // Output method counts
        writeTable(out, methodCounts, false);
        writeTable(out, timedCounts, true);
        
        // Output api counts
        writeTable(out, apiCounts, false);
        
        // Output exceptions
        writeTable(out, exceptionCounts, false);
        // Logged exception entries follow the exception table as id, class name and message.
        out.writeShort(exceptionLog.size());
        for (Enumeration e = exceptionLog.elements(); e.hasMoreElements();) {
            Object node[] = (Object []) e.nextElement();
            out.writeLong(((Long) node[0]).longValue());
            out.writeUTF((String) node[1]);
            out.writeUTF((String) node[2]);
        }
        
        // Record encoded session
        savedCounters = baos.toByteArray();
        // savedCounters holds this exact array so start() can remove it by identity when the same
        // session resumes.
        reportQueue.addElement(savedCounters);
    }

    /**
     * Writes the entry count, then per entry the id, the count and, when timed, the total
     * milliseconds; hashtable key order is unspecified.
     */
    private static void writeTable(DataOutputStream out, Hashtable table, boolean timed) throws IOException {
        // Output table entries
        out.writeShort(table.size());
        Enumeration enumer = table.keys();
        while (enumer.hasMoreElements())
        {
            Long aid = (Long) enumer.nextElement();
            out.writeLong(aid.longValue());
            int[] values = (int []) table.get(aid);
            out.writeInt(values[0]);
            if (timed) {
                out.writeInt(values[1]);
            }
        }
    }

    /**
     * Worker for one new session: loads state once per process, then performs a single upload
     * unless another is in progress.
     */
    public void run() {
        boolean doUpload = false;
        try {
            if (!loaded) {
                // Load agent state
                try {
                    // Retrieve data from disk
                    byte[] data = null;
                    RecordStore rs = RecordStore.openRecordStore("flurry.agent", true);
                    if (rs.getNumRecords() > 0) {
                        data = rs.getRecord(1);
                    }
                    rs.closeRecordStore();
                
                    if (data != null) {
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                        // A first short other than the magic value marks the store as foreign or
                        // corrupt, so it is deleted and fresh state is created.
                        if (in.readUnsignedShort() == 46586) {
                            loadState(in);
                        } else {
                            RecordStore.deleteRecordStore("flurry.agent");
                        }
                    }   
                } catch (Throwable t) {
                }
                
                // Reached on first install, on a bad header, or on any read failure; each case
                // gets a new device id and an empty queue.
                if (!loaded) {
                    // First time installed with this agent
                    synchronized (this) {
                        this.uploaded = false;
                        this.firstSessionStart = this.sessionStart;
                        this.deviceId = getDeviceId();
                        this.reportQueue = new Vector();
                        this.loaded = true;
                    }
                }
            }
            
            // Claims the upload slot atomically so that two session threads cannot both upload.
            synchronized (this) {
                if (!this.reporting) {
                    this.reporting = true;
                    doUpload = true;
                }
            }
            
            if (doUpload) {
                // Sleep initial time before uploading session
                Thread.sleep(kReportDelay);
                    
                // Send Upload request
                byte[] payload = buildPayload();
                // State is rewritten only after a successful upload, so it drops the sent
                // encodings; on failure they stay queued for the next session.
                if (this.sendReport(payload)) {
                    // Update flash saved data
                    saveState();
                }
            }
    
        } catch (Throwable t) {
        }
        // Only the thread that claimed the slot releases it, even if loading or uploading threw.
        if (doUpload) {
            reporting = false;
        }
    }
    

    /**
     * Returns only fields that are followed by a comma, so any text after the last comma is
     * dropped; every list passed here ends with a comma for that reason.
     */
    private static Vector splitCsv(String string) {
        Vector result = new Vector();
        int index = 0;
        int last = 0;
        while ((index = string.indexOf(',', last)) >= 0) {
            result.addElement(string.substring(last, index));
            last = index + 1;
        }
        return result;
    }
}
