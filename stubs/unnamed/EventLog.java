/*
 * Stand-in for the analytics facade EventLog, which the product calls but does not hold. It keeps
 * the sessions, events and errors it is given in memory and sends nothing anywhere.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class EventLog {
    /** Every recorded entry, oldest first: "start", "pause", "end", an event name or "error:where". */
    public static final Vector events = new Vector();

    private EventLog() {
    }

    public static synchronized void startSession(MIDlet midlet, String apiKey) {
        events.addElement("start");
    }

    public static synchronized void pauseSession() {
        events.addElement("pause");
    }

    public static synchronized void endSession() {
        events.addElement("end");
    }

    public static void log(String name) {
        logEvent(name, null);
    }

    public static void log(String name, Hashtable params) {
        logEvent(name, params);
    }

    public static void logEvent(String name) {
        logEvent(name, null);
    }

    public static synchronized void logEvent(String name, Hashtable params) {
        events.addElement(params == null ? name : name + params);
    }

    public static synchronized void logError(String where, String message, String className) {
        events.addElement("error:" + where + ":" + className + ":" + message);
    }
}
