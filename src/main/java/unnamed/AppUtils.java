/*
 * Static helpers for a MIDP application: fonts and drawing of round boxes, check boxes and icons,
 * image loading, stream helpers for vectors of longs, string parsing and formatting,
 * clock-adjusted time formatting, and an in-memory error log. initialize must run before drawIcon
 * because it loads the icon sheet. It also sets the strokeInset flag that drawRoundBox reads and
 * the emulator flag that toCalendar and the logger read. timeOffsetMillis and timeOffsetMinutes
 * are changed together by adjustClockOffset and read by getClockTime, the formatters and the
 * logger. The log holds up to 30 messages, and writeLogs sends only those past logSentCount, then
 * advances it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppUtils {
	public static final Exception oomException = new RuntimeException("OoM");

    /**
     * Not final, because initialize replaces both large fonts with the medium ones on narrow
     * screens.
     */
    public static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font largePlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font mediumPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int mediumBoldHeight = mediumBoldFont.getHeight();
    public static final int mediumPlainHeight = mediumPlainFont.getHeight();
    /**
     * Midpoint between the baseline position and the full line height of the medium plain font;
     * for example, a baseline of 12 and a height of 16 give 14.
     */
    public static final int baselineOffset = (mediumPlainFont.getBaselinePosition() + mediumPlainHeight) / 2;
    /**
     * Edge of a check box, six pixels less than the medium plain line height; a height of 18 gives
     * 12, and drawRect then spans 13 pixels.
     */
    public static final int boxSize = mediumPlainHeight - 6;

    /** Short names of months, Jan ... Dec. */
    private static String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public static final Integer zero = new Integer(0);
    public static final Integer tenThousand = new Integer(10000);

    /**
     * Nine RGB colours, without an alpha byte.
     */
    public static final int[] colorPalette = { 0x333399, 0xCD3C6D, 0x315A2C, 0x7AB9BF,
        0xAD6944, 0x597D7B, 0x830B7C, 0xB0AD51, 0x1F2179 };

    /**
     * Loaded during class initialization through loadImage, so a missing or unreadable file yields
     * a blank 10x10 image instead of failing class loading.
     */
    public static final Image logoImage = loadImage("/logo.png");
    private static Image iconsImage;

    /**
     * True if outlines are drawn one pixel wider than requested, as detected
     * by a test drawing at startup; round boxes are then shrunk by one pixel.
     */
    private static boolean strokeInset = false;

    /** True if app is running in a simulator. */
    public static boolean emulator;

    /** Clock offset in minutes, added when converting time to a calendar. */
    public static volatile int timeOffsetMinutes = 0;

    /** Offset, in milliseconds, so that currentTimeMillis() - timeOffset equals
     *  clock-synch adjusted time. */
    public static volatile long timeOffsetMillis = 0;

    public static final Random random = new Random();

    /**
     * Holds message Strings, oldest first; every access synchronizes on this vector.
     */
    private static final Vector logEntries = new Vector();

    /** Number of log entries which have already been written out. */
    private static int logSentCount = 0;

    /**
     * The probe draws a 1x1 outline at (1,1) in a new mutable image, which starts white, so an
     * exact stroke covers only x 1..2. The pixel at x=3 is then read, and anything other than
     * opaque white means outlines are one pixel wider. Loading /icons.png throws IOException if it
     * fails.
     */
    public static void initialize(int screenWidth) throws IOException {
    	Image bufferImage = Image.createImage(5, 5);
    	Graphics bufferGraphics = bufferImage.getGraphics();
    	bufferGraphics.setColor(0x000000);
    	bufferGraphics.drawRoundRect(1, 1, 1, 1, 0, 0);
    	int[] pixBuffer = new int[5];
    	bufferImage.getRGB(pixBuffer, 0, 5, 3, 1, 1, 1);
    	strokeInset = pixBuffer[0] != 0xffffffff;

        // getSystemProperty never returns null, so equals can be called on its result directly.
        emulator = getSystemProperty("microedition.platform").equals("SunMicrosystems_wtk");
        iconsImage = Image.createImage("/icons.png");
        
        // If screen too small for large fonts then default to medium fonts.
        if (screenWidth < 160) {
            largeBoldFont = mediumBoldFont;
            largePlainFont = mediumPlainFont;
        }
    }

    /**
     * Yields an empty string when the property is absent or rejected.
     */
    public static String getVideoEncodings() {
        return getSystemProperty("video.snapshot.encodings");
    }

    /**
     * Returns true only when the encodings list is non-empty and the VideoControl class can be
     * loaded; any throwable from the lookup leads to false.
     */
    public static boolean supportsVideoSnapshot() {
        String encodings = getVideoEncodings();
        if (encodings != null && encodings.length() > 0) {
            // At runtime, check if the VideoControl class is present.
            try {
                Class.forName("javax.microedition.media.control.VideoControl");
                return true;
            } catch (ClassNotFoundException ex1) {
            } catch (Exception ex2) {
            } catch (Error ex3) {
            } catch (Throwable t) {
            }
        }

        return false;
    }

    /**
     * Shrinking w and h by one makes a device with wide strokes cover the same pixels as one that
     * draws exactly; the corner arcs are 10 pixels.
     */
    public static void drawRoundBox(Graphics g, int x, int y, int w, int h) {
        if (strokeInset) {
            --w;
            --h;
        }
        g.drawRoundRect(x, y, w, h, 10, 10);
    }

    /** Draw thick round box. x and y are position of interior corner. */
    public static void drawThickRoundBox(Graphics g, int x, int y, int w, int h) {
        // Each side ends up two pixels thick: the left edge covers x-1 and x, and the right edge
        // covers x+w-1 and x+w.
        drawRoundBox(g, x - 1, y - 1, w, h);
        drawRoundBox(g, x - 1, y, w, h);
        drawRoundBox(g, x, y - 1, w, h);
        drawRoundBox(g, x, y, w, h);
    }

    public static void fillRoundBox(Graphics g, int x, int y, int w, int h) {
        // drawRoundRect spans w+1 pixels but fillRoundRect spans w, so the extra pixel makes the
        // fill cover the same area as a drawRoundBox outline.
        g.fillRoundRect(x, y, w + 1, h + 1, 12, 12);
    }

    /**
     * A checked box gets a blue border one pixel outside the normal one, so it shows two nested
     * blue borders; an unchecked box gets a single grey border.
     */
    public static void drawCheckBox(Graphics g, int x, int y, boolean filled, boolean checked) {
        if (filled) {
            g.setColor(0xa0a0cc);
            g.fillRect(x, y, boxSize, boxSize);
        }

        if (checked) {
            /* draw checkMark as a check box with double border */
            g.setColor(0x0070c0);
            g.drawRect(x - 1, y - 1, boxSize + 2, boxSize + 2);
        } else {
            g.setColor(0x888888);
        }

        g.drawRect(x, y, boxSize, boxSize);
    }

    /**
     * Draws an icon from the icon map.
     * 4 bytes encode (left << 24 | top << 16 | width << 8 | height).
     */
    public static void drawIcon(Graphics g, int icon, int x, int y, int anchor) {
        // The unsigned shift keeps left within 0..255 even when the top bit is set; for example,
        // 0x10200C0C gives left 16, top 32 and a 12x12 region.
        final int left = icon >>> 24;
        final int top = (icon >> 16) & 0xff;
        final int width = (icon >> 8) & 0xff;
        final int height = icon & 0xff;
        g.drawRegion(iconsImage, left, top, width, height, 0, x, y, anchor);
    }

    /**
     * Catches Exception and OutOfMemoryError, so callers always receive an image and never an
     * error from the load.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

        // On any error just return an empty image.
        return Image.createImage(10, 10);
    }

    public static Image loadImageFromBytes(byte[] data) {
        // There is no fallback here: data that is not a recognized image format makes createImage
        // throw IllegalArgumentException.
        return Image.createImage(data, 0, data.length);
    }

    public static void readLongVector(DataInputStream stream, Vector vector) throws IOException {
        // The count is an unsigned 16-bit value (0..65535), as written by writeLongVector; values
        // are appended without clearing the vector first.
        int numValues = stream.readUnsignedShort();
        for (int i = 0; i < numValues; ++i) {
            vector.addElement(new Long(stream.readLong()));
        }
    }

    public static void writeLongVector(DataOutputStream stream, Vector vector)
            throws IOException {
        int numIds = vector.size();
        // Every element must be a Long, or the cast throws ClassCastException.
        stream.writeShort(numIds);
        for (int i = 0; i < numIds; ++i) {
            stream.writeLong(((Long) vector.elementAt(i)).longValue());
        }
    }

    /** Sleeps for specified number of milliseconds. */
    public static void sleepQuietly(long ms) {
        try {
            // An interrupt ends the sleep early without any signal to the caller.
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    private static String getSystemProperty(String name) {
        String value = null;
        try {
            // An absent property and a rejected name both end up as an empty string.
            value = System.getProperty(name);
        } catch (IllegalArgumentException e) {
        }
        if (value == null) {
            value = "";
        }
        return value;
    }

    public static int[] doubleArray(int[] array) {
        // The upper half of the new array is zero-filled; an empty input gives an empty result.
        int[] newArray = new int[array.length * 2];
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

    /**
     * Skips dots and reads the remaining digits as one decimal number, so "2.0.1" gives 201 and an
     * empty string gives 0.
     */
    public static int parseVersionNumber(String version) {
        int result = 0;
        for (int i = 0; i < version.length(); ++i) {
            char c = version.charAt(i);
            if (c == '.') {
                continue;
            }
            result = (result * 10) + c - '0';
        }
        return result;
    }

    public static boolean isValidEmail(String s) {
        // Confirm email is valid format.  Should not be strict email
        // rules.  Needs a '@' after the first char, a '.' after it and no spaces.
        final int at = s.indexOf('@');
        if (at <= 0 || s.indexOf('.', at) <= at || s.indexOf(' ') != -1) {
            return false;
        }
        return true;
    }

    public static String repeatAsterisks(char ch, int n) {
        // n of zero gives an empty string.
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; ++i) {
            sb.append('*');
        }
        return sb.toString();
    }

    /**
     * Empty fields are kept: "a,,b" gives {"a", "", "b"}, a trailing delimiter adds a final "",
     * and "" gives {""}.
     */
    public static String[] splitString(String s, char delim) {
        Vector result = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(delim, start)) >= 0) {
            result.addElement(s.substring(start, end));
            start = end + 1;
        }
        result.addElement(s.substring(start));

        String[] strings = new String[result.size()];
        result.copyInto(strings);
        return strings;
    }

    /**
     * For example, (3, "Message") gives "3 Unread Messages", (1, "Message") gives "1 Unread
     * Message", and a null type gives "3 Unread"; a zero count gives null.
     */
    public static String unreadLabel(int count, String type) {
        if (count == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer(20);
        sb.append(count);
        sb.append(' ');
        sb.append("Unread");
        if (type != null) {
            sb.append(' ');
            sb.append(type);
            if (count != 1) {
                sb.append('s');
            }
        }
        return sb.toString();
    }

    /**
     * Drops dashes, dots, parentheses and spaces and keeps every other char, so "(12) 345-67"
     * becomes "tel:1234567".
     */
    public static String toTelUri(String phoneNumber) {
        StringBuffer result = new StringBuffer(phoneNumber.length() + 5);
        result.append("tel:");
        for (int i = 0; i < phoneNumber.length(); ++i) {
            char c = phoneNumber.charAt(i);
            if (c == '-' || c == '.' || c == '(' || c == ')' ||
                    c == ' ') {
                continue;
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Rounds the gap between the adjusted clock and ttl to the nearest half hour and moves both
     * offsets by that amount. The added 48.5 half hours keep the dividend non-negative for gaps
     * above about -24 hours. Example: a gap of 2h10m gives 7,800,000 + 87,300,000 = 95,100,000,
     * which truncates to 52 half hours; 52 minus 48 leaves 7,200,000 ms, or 2 hours. Gaps under 15
     * minutes round to zero and change nothing.
     */
    public static void adjustClockOffset(long ttl) {
        final long halfHour = 1800000L;
        final long estimatedOffset = System.currentTimeMillis() - timeOffsetMillis - ttl +
                (halfHour * 97 / 2);
        long newOffset = (estimatedOffset / halfHour * halfHour) - (halfHour * 48);
        if (newOffset != 0) {
            timeOffsetMillis += newOffset;
            timeOffsetMinutes += newOffset / 60000L;
        }
    }

    /**
     * Device time with the synchronized offset removed; the logger and formatRelativeTime compute
     * the same value inline.
     */
    public static long getClockTime() {
        return System.currentTimeMillis() - timeOffsetMillis;
    }

    /** Gets adjusted clock time minus ten days. */
    public static long getTrialTime() {
        return System.currentTimeMillis() - timeOffsetMillis - 10 * 86400000L;
    }
    
    /**
     * Returns an empty string when toCalendar yields null, and formatDate does the same.
     */
    public static String formatTime(long epochTime) {
    	StringBuffer workBuffer = new StringBuffer(8);
        Calendar calendar = toCalendar(epochTime);
        if (calendar != null) {
            appendTime(workBuffer, calendar);
        }
        return workBuffer.toString();
    }

    public static String formatDate(long epochTime) {
    	StringBuffer workBuffer = new StringBuffer(8);
        Calendar calendar = toCalendar(epochTime);
        if (calendar != null) {
            appendDate(workBuffer, calendar);
        }
        return workBuffer.toString();
    }

    /** Format epoch as relative date or time. */
    public static String formatRelativeTime(long epochTime) {
        StringBuffer sb = new StringBuffer();
        Calendar calendar = toCalendar(epochTime);
        if (calendar != null) {
            // 18 hours is 64,800,000 ms. Anything newer than that, including future times, shows
            // as a time such as "3:05 PM", and older values show as a date such as "7 Mar".
            final long threshold =
                    18 /*hours*/ * 3600 /*seconds/hour*/ * 1000 /*msec/sec*/;
            long now = System.currentTimeMillis() - timeOffsetMillis;
            if (now - epochTime < threshold) {
                appendTime(sb, calendar);
            } else {
                appendDate(sb, calendar);
            }
        }
        return sb.toString();
    }

    /** Format epoch in date with two-digit year format, used for logs. */
    public static String formatDateWithYear(long epochTime) {
        final StringBuffer buffer = new StringBuffer(20);
        Calendar calendar = toCalendar(epochTime);
        if (calendar != null) {
            // The two-digit year is zero-padded, so a year ending in 7 is written as '07, between
            // the date and the time.
            int year = calendar.get(Calendar.YEAR) % 100;
            appendDate(buffer, calendar);
            buffer.append(' ');
            buffer.append('\'');
            if (year < 10) {
                buffer.append('0');
            }
            buffer.append(year);
            buffer.append(' ');
            appendTime(buffer, calendar);
        }
        return buffer.toString();
    }

    private static void appendDate(StringBuffer sb, Calendar calendar) {
        sb.append(calendar.get(Calendar.DAY_OF_MONTH));
        sb.append(' ');
        // Calendar.MONTH runs 0..11 and indexes monthNames directly; the day is not padded.
        sb.append(monthNames[calendar.get(Calendar.MONTH)]);
    }

    public static void appendTime(StringBuffer sb, Calendar calendar) {
        // HOUR runs 0..11, so 0 is shown as 12, giving "12:00 AM" at midnight and "12:00 PM" at
        // noon; minutes are padded to two digits, as in "9:05 PM".
        int hour = calendar.get(Calendar.HOUR);
        if (hour == 0) {
        	hour = 12;
        }
        sb.append(hour);
        sb.append(':');
        final int minutes = calendar.get(Calendar.MINUTE);
        if (minutes < 10) {
            sb.append('0');
        }
        sb.append(minutes);
        sb.append(' ');
        sb.append(calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
    }

    /**
     * Uses the default time zone instance. This method adds timeOffsetMinutes converted to
     * milliseconds, while getClockTime subtracts timeOffsetMillis.
     */
    public static Calendar toCalendar(long epochTime) {
        Calendar calendar = Calendar.getInstance();
        if (calendar != null) {
            if (emulator) {
                // In the simulator, shift the time back by 7 hours.
                epochTime -= 25200000L;
            }
            calendar.setTime(new Date(epochTime + timeOffsetMinutes*60000L));
        }
        return calendar;
    }
    
    public static void logError(int code, Throwable ex) {
        logErrorWithTag(code, null, ex);
    }

    /** Stores an error message made of the time, the code, the optional tag
     * and the exception string in the log, keeping at most 30 entries.
     * In the simulator errors with an exception are also printed to console. */
    public static void logErrorWithTag(int code, String tag, Throwable ex) {
        // The message has the form "date\ncode-tag\nexception". Any Exception raised while
        // building or storing it is swallowed, so logging never throws one.
        try {
            StringBuffer buffer = new StringBuffer(60);
            // This is the adjusted clock time; formatDateWithYear then applies toCalendar's minute
            // offset to it.
            final long now = System.currentTimeMillis() - timeOffsetMillis;
            buffer.append(formatDateWithYear(now));
            buffer.append('\n');
            buffer.append(code);
            if (tag != null) {
                buffer.append('-');
                buffer.append(tag);
            }
            if (ex != null) {
                buffer.append('\n');
                buffer.append(ex.toString());
            }
            String message = buffer.toString();
            if (emulator && ex != null) {
                System.err.println(message);
                ex.printStackTrace();
            }
            synchronized (logEntries) {
                // At 30 entries the oldest is dropped. logSentCount is decremented so it still
                // points at the first unsent entry; if the dropped entry was unsent, it is lost
                // without being written.
                if (logEntries.size() == 30) {
                    logEntries.removeElementAt(0);
                    if (logSentCount > 0) {
                        --logSentCount;
                    }
                }
                logEntries.addElement(message);
            }
        } catch (Exception e) {
        	// Ignore.
        }
    }

    /** Logs the error with the specified label, then throws a RuntimeException. */
    public static void logAndThrow(int code, final String tag, Throwable ex) {
        logErrorWithTag(code, tag, ex);
        throw new RuntimeException();
    }

    /**
     * Writes log entries created since last successful write.
     * Zero or more sequence of log events messages (message type 20):<pre>
     *     * short num-entries
     *     * repeat num-entries {UTF entry}</pre>
     */
    public static void writeLogs(DataOutputStream stream) throws IOException {
        synchronized (logEntries) {
            int size = logEntries.size();
            if (logSentCount < size) {
                // Nothing is written when every entry has already been sent. logSentCount advances
                // after each writeUTF, so if a write fails midway, only the entries written before
                // it count as sent.
                stream.writeInt(20);
                stream.writeShort(size - logSentCount);
                while (logSentCount < size) {
                    stream.writeUTF((String) logEntries.elementAt(logSentCount));
                    ++logSentCount;
                }
            }
        }
    }

    /**
     * Includes both sent and unsent entries, each followed by "\n<r/>\n"; the buffer is sized at
     * roughly 50 chars per entry.
     */
    public static String getLogText() {
        synchronized (logEntries) {
            int size = logEntries.size();
            if (size == 0) {
                return "No logs.";
            }
            StringBuffer text = new StringBuffer(size * 50);
            for (int i = 0; i < size; ++i) {
                text.append((String) logEntries.elementAt(i));
                text.append("\n<r/>\n");
            }
            return text.toString();
        }
    }
}
