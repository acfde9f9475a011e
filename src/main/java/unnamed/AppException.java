package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class AppException extends RuntimeException {
   // caches Integer objects for the values 0..255 to reduce both GC and memory consumption
   private final static Integer[] integerCache = new Integer[256];

   // maximum sizes tried in order until a text component accepts one
   public final static int[] fieldSizeSteps = {1500, 750, 250};

   private final static AppException defaultError = AppException.create("UT");

   public final static Font plainSmallFont = Font.getFont(Font.FACE_MONOSPACE,
         Font.STYLE_PLAIN,
         Font.SIZE_SMALL);
   public final static Font boldSmallFont = Font.getFont(Font.FACE_MONOSPACE,
         Font.STYLE_BOLD, Font.SIZE_SMALL);

   public final static Font plainMediumFont = Font.getFont(Font.FACE_MONOSPACE,
         Font.STYLE_PLAIN,
         Font.SIZE_MEDIUM);
   public final static Font boldMediumFont = Font.getFont(Font.FACE_MONOSPACE,
         Font.STYLE_BOLD, Font.SIZE_MEDIUM);

   public final static Font plainLargeFont = Font.getFont(Font.FACE_MONOSPACE,
         Font.STYLE_PLAIN,
         Font.SIZE_LARGE);
   public final static Font boldLargeFont = Font.getFont(Font.FACE_MONOSPACE,
         Font.STYLE_BOLD, Font.SIZE_LARGE);

   public final static int[] emptyIntArray = new int[0];

   public static volatile LogStore logStore;

   public String tag;

   public final static Integer cachedInteger(int i) {
      if (i >= 0 && i < integerCache.length) {
         Integer c = integerCache[i];
         if (c == null) {
            c = new Integer(i);
            integerCache[i] = c;
         }
         return c;
      }
      return new Integer(i);
   }

   private static void setMaxSizeSafely(TextBox textBox) {
      boolean retry = true;
      int maxSizeIndex = 0;
      while (retry && maxSizeIndex < AppException.fieldSizeSteps.length) {
         try {
            textBox.setMaxSize(AppException.fieldSizeSteps[maxSizeIndex]);
            retry = false;
         } catch (IllegalArgumentException e) {
            retry = true;
         }
         maxSizeIndex++;
      }

   }

   public static void setTextSafely(TextBox textBox, String text) {

      AppException.setMaxSizeSafely(textBox);

      int maxSize = textBox.getMaxSize();
      if (text != null) {
         if (text.length() > maxSize) {
            text = text.substring(0, maxSize);
         }
      }
      textBox.setString(text);
   }

   public static void setMaxSizeSafely(TextField textField) {
      boolean retry = true;
      int maxSizeIndex = 0;
      while (retry && maxSizeIndex < AppException.fieldSizeSteps.length) {
         try {
            textField.setMaxSize(AppException.fieldSizeSteps[maxSizeIndex]);
            retry = false;
         } catch (IllegalArgumentException e) {
            retry = true;
         }
         maxSizeIndex++;
      }
   }

   /**
    * Draws the part of the text that fits on the first row and, if wrap is
    * set, the part that fits of the rest on a second row.
    * 
    * @param firstX
    *           x coordinate of the first row
    * @param nextX
    *           x coordinate of the second row
    * @param y
    *           top y coordinate of the first row
    * @param firstRight
    *           right edge of the first row
    * @param nextRight
    *           right edge of the second row
    * @param rowHeight
    *           row height
    * @param wrap
    *           do wrap or not
    * @param text
    *           the text to draw
    */
   public static void drawWrappedText(Graphics g, int firstX, int nextX,
         int y, int firstRight, int nextRight, Font font,
         int rowHeight, boolean wrap, String text) {
      int sub = AppException.wrapIndex(text, font, firstRight - firstX);
      drawTextLines(g, firstX, nextX, y, nextRight, font,
            rowHeight, wrap, text, sub);
   }

   public static void drawTextLines(Graphics g, int x, int nextX,
         int y, int nextRight, Font font, int rowHeight,
         boolean wrap, String text, int sub) {
      // draw the first row of the text
      AppException.drawSubstring(g, text, 0, sub, x, y, Graphics.TOP
            | Graphics.LEFT);

      // draw the rest on the second row
      if (wrap && sub >= 0 && sub < text.length()) {
         text = text.substring(sub).trim();

         sub = AppException.prefixFitLength(text, font, nextRight - nextX);

         // draw substring
         AppException.drawSubstring(g, text, 0, sub, nextX, y + rowHeight,
               Graphics.TOP | Graphics.LEFT);
      }
   }

   public final static void drawScrollBar(Graphics g, int x, int y,
         int w, int h, int totalLines, int firstLine,
         int visibleLines) {
      int pixelsPerLine = 0;
      if (totalLines > 0) {
         pixelsPerLine = h / totalLines;
         int mod = h % totalLines;
         if (mod > (totalLines / 2)) {
            pixelsPerLine++;
         }
      }
      // compute the thumb's position and length
      int startY = y + firstLine * pixelsPerLine;
      int drawHeight = visibleLines * pixelsPerLine;

      // first draw background = white
      g.setColor(0xffffff); // white
      g.fillRect(x, y, w, h);

      // second draw outer border
      g.setColor(0x000000); // black
      g.drawRect(x, y, w, h);

      // fill the thumb with green
      g.setColor(0x006A00);
      g.fillRect(x, startY, w, drawHeight);
   }

   public static int drawCharLines(Graphics g, char[] text, Vector charLines,
         Font f, int firstLine, int maxLineCount, int firstX, int firstRowY) {
      g.setFont(f);
      int moveY = f.getHeight();
      int linesDrawn = 0;
      for (int seq = firstLine; seq < firstLine + maxLineCount
            && seq < charLines.size(); seq++) {
         int[] row = (int[]) charLines.elementAt(seq);
         int charCount = row[1];
         if (charCount > 0) {
            AppException.drawChars(g, text, row[0], row[1], firstX, firstRowY,
                  Graphics.TOP
                        | Graphics.LEFT);
         }
         firstRowY += moveY;
         linesDrawn++;
      }
      return linesDrawn;
   }

   /**
    * Draws chars, clipping the range to the array and falling back to
    * drawString if drawChars fails.
    */
   public final static void drawChars(final Graphics g, final char[] data,
         final int offset, int length, final int x, final int y,
         final int anchor) {
      if (data == null || data.length == 0) {
         return;
      }
      if (length <= 0) {
         return;
      }
      if (offset > data.length) {
         return;
      }
      if (offset + length > data.length) {
         length = data.length - offset;
         if (length <= 0) {
            return;
         }
      }
      try {
         g.drawChars(data, offset, length, x, y, anchor);
      } catch (Exception e) {
         AppException.drawString(g, new String(data, offset, length), x, y,
               anchor);
      }
   }

   /**
    * Draws a string, logging any failure.
    */
   public final static void drawString(final Graphics g, final String str,
         final int x, final int y, final int anchor) {
      if ((str == null) || (str.length() == 0)) {
         return;
      }
      try {
         g.drawString(str, x, y, anchor);
      } catch (Exception e) {
         AppException.defaultError.logError("ds=" + str, e);

      }
   }

   /**
    * Draws a substring clipped to the string, logging any failure.
    */
   public final static void drawSubstring(final Graphics g, final String str,
         final int offset, final int len, final int x, final int y,
         final int anchor) {
      if ((str == null) || (str.length() == 0)) {
         return;
      }
      if (len <= 0)
         return;
      final int size = str.length();
      if (offset >= size) {
         return;
      }
      final int fixedLen = (offset + len) > size ? size - offset : len;

      if (fixedLen == size) {
         try {
            g.drawString(str, x, y, anchor);
         } catch (Exception e) {
            AppException.defaultError.logError("ds1=" + str, e);
         }
      } else {
         try {
            g.drawSubstring(str, offset, fixedLen, x, y, anchor);
         } catch (Exception e) {
            AppException.defaultError.logError("ds2=" + str, e);
         }
      }
   }

   // *** HASHTABLE FOR CACHING ***
   private final static Hashtable wideCharWidths = new Hashtable();

   private final static Hashtable asciiCharWidths = new Hashtable();

   public final static int charWidth(final Font f, final char c) {
      if (c >= 0 && c <= 128) {
         int[] widths = (int[]) AppException.asciiCharWidths.get(f);
         if (widths == null) {
            // create and save these widths
            widths = new int[128 + 1];
            for (int i = 0; i < widths.length; i++) {
               widths[i] = -1;
            }
            AppException.asciiCharWidths.put(f, widths);
         }
         int width = widths[c];
         if (width == -1) {
            // uninitialized yet
            width = f.charWidth(c);
            widths[c] = width;
         }
         return width;
      } else {
         Hashtable widths = (Hashtable) AppException.wideCharWidths.get(f);
         if (widths == null) {
            // create and save these widths
            widths = new Hashtable();
            AppException.wideCharWidths.put(f, widths);
         }
         final Integer cchar = new Integer(c);
         Integer cwidth = (Integer) widths.get(cchar);
         if (cwidth == null) {
            // uninitialized yet
            cwidth = AppException.cachedInteger(f.charWidth(c));
            widths.put(cchar, cwidth);
         }
         return cwidth.intValue();
      }
   }

   /**
    * Helper function to calculate width without array overflowing
    */
   public final static int charsWidth(final Font f, final char[] txt,
         final int offset, final int len) {
      if (txt == null || offset < 0 || offset + len > txt.length || len < 0) {
         throw new IllegalArgumentException("sW");
      }
      int w = 0;
      for (int i = offset; i < offset + len; i++) {
         w += AppException.charWidth(f, txt[i]);
      }
      return w;
   }

   public final static int stringWidth(final Font f, final String str) {
      if (str == null) {
         return 0;
      }
      final int size = str.length();
      int w = 0;
      for (int si = 0; si < size; si++) {
         w += AppException.charWidth(f, str.charAt(si));
      }
      return w;
   }

   public final static boolean anyNonZero(final int length,
         final byte[] data, final int offset) {
      for (int i = 0; i < length; i++) {
         if ((data[offset + i] & 0x00ff) != 0) {
            return true;
         }
      }
      return false;
   }

   public final static void copyStream(final InputStream is,
         final OutputStream os, final int streamLen) throws IOException {
      if (streamLen < 0) {
         return;
      }
      int count = 0;
      final byte[] buf = new byte[512];
      while (count < streamLen) {
         int remaining = streamLen - count;
         int bytesToRead = buf.length < remaining ? buf.length : remaining;
         int readNow = is.read(buf, 0, bytesToRead);
         if (readNow == -1) {
            break;
         } else {
            if (readNow > 0) {
               os.write(buf, 0, readNow);
               count += readNow;
            }
         }
      }
   }

   /**
    * Reads a big endian int from the stream.
    * 
    * @see AppException#readBigEndianInt
    * @throws IOException if the stream ends before 4 bytes were read
    */
   public final static int readInt(final InputStream is) throws IOException {
      final byte[] data = new byte[4];
      int inputByte = 0;
      for (int i = 0; i < data.length; i++) {
         inputByte = is.read();
         if (inputByte == -1) {
            throw new IOException("noDAv " + i);
         }
         data[i] = (byte) (inputByte & 0x00ff);
      }
      return AppException.readBigEndianInt(data, 0);
   }

   public final static int readBigEndian(final int bytes,
         final byte[] data, final int offset) {
      int value = 0;
      int shift = 8 * (bytes - 1);
      for (int i = 0; i < bytes; i++) {
         // using bitwise AND (&) to avoid bit conversion problems for java :-(
         // Java lacks an unsigned byte type.
         value += ((data[offset + i] & 0xFF) << shift);
         shift -= 8;
      }
      return value;
   }

   private static int readBigEndianInt(byte[] data, int offset) {
      return AppException.readBigEndian(4, data, offset);
   }

   private static long joinLongHalves(final int left, final int right) {
      return ((((long) left) << 32) & 0xFFFFFFFF00000000L)
            + (((long) right) & 0x00000000FFFFFFFFL);
   }

   public final static short readShort(byte[] data, int offset) {
      return (short) AppException.readBigEndian(2, data, offset);
   }

   public final static long readLong(final byte[] data, int offset) {
      return AppException
            .joinLongHalves(AppException.readBigEndianInt(data, offset),
                  AppException.readBigEndianInt(data, offset + 4));
   }

   public final static void writeShort(final short value, final byte[] data,
         final int offset) {
      AppException.writeBigEndian(value & 0xFFFF, 2, data, offset);
   }

   public final static void writeBigEndian(final int value,
         final int bytes,
         final byte[] results, final int offset) {
      int shift = (bytes - 1) * 8;
      for (int i = 0; i < bytes; i++) {
         results[offset + i] = (byte) ((value >>> shift) & 0x000000FF);
         shift -= 8;
      }
   }

   public final static void writeLong(final long value, final byte[] data,
         final int offset) {
      int shift = 8 * 7;
      for (int i = 0; i < 8; i++) {
         data[offset + i] = (byte) ((value >>> shift) & 0x00000000000000FFL);
         shift -= 8;
      }
   }

   public final static int[] concatIntArrays(final int[] ar1, final int[] ar2) {
      if (ar2 == null || ar2.length == 0) {
         return ar1;
      }
      if (ar1 == null || ar1.length == 0) {
         return ar2;
      }
      final int[] newArray = new int[ar1.length + ar2.length];
      System.arraycopy(ar1, 0, newArray, 0, ar1.length);
      System.arraycopy(ar2, 0, newArray, ar1.length, ar2.length);
      return newArray;
   }

   public final static int byteWidthFor(final int value) {
      if (value < 0) {
         throw new IllegalArgumentException("BH.gnb4ui: " + value);
      }
      if (value < 256) {
         return 1;
      }
      if (value < (256 * 256)) {
         return 2;
      }
      return 4;
   }

   private static Date nowWithOffset(final LogStore s) {
      final long millis = System.currentTimeMillis();

      long localMillis = millis + (s.getTimeOffset()) * 60 * 1000;
      return new Date(localMillis);
   }

   /**
    * @param someDate the date to start from
    * @param minutesToAdd minutes to add to the date
    * @return a new date shifted by the given minutes
    */
   public static Date addMinutes(Date someDate, int minutesToAdd) {
      long timeInMillis = someDate.getTime();
      long localMillis = timeInMillis + (minutesToAdd) * 60 * 1000;
      return new Date(localMillis);
   }

   public static Calendar localCalendar(final LogStore s) {
      Calendar cal = Calendar.getInstance();
      if (cal != null) {
         cal.setTime(nowWithOffset(s));
      }
      return cal;
   }

   public static String formatTime(final LogStore s) {
      Calendar cal = AppException.localCalendar(s);
      if (cal == null) {
         return "";
      }
      int hour = cal.get(Calendar.HOUR_OF_DAY);
      boolean isAM = false;
      if (hour > 12) {
         hour = hour - 12;
      } else if (hour == 12) {
         // noon is pm
         isAM = false;
      } else if (hour == 0) {
         // haluttiin 12 tunti ennemminkin kuin 0
         hour = 12;
         isAM = true;
      } else if (hour < 12) {
         isAM = true;
      }
      final int min = cal.get(Calendar.MINUTE);
      final StringBuffer date = new StringBuffer(7);
      date.append(hour);
      date.append(":");
      if (min < 10) {
         date.append("0");
      }
      date.append(min);
      date.append(isAM ? "am" : "pm");
      return date.toString();
   }

   /**
    * formats as d MMM 'yy h:mm followed by am or pm (12h)
    */
   public static String formatDate(final java.util.Date d) {
      Calendar cal = Calendar.getInstance();
      if (cal == null) {
         return "";
      }
      cal.setTime(d);

      int day = cal.get(Calendar.DATE);
      int month = cal.get(cal.MONTH); // 0 = Jan
      int year = cal.get(cal.YEAR);
      int hour = cal.get(Calendar.HOUR);
      if (hour == 0) { // afterMidnight
         hour = 12;
      }
      int minutes = cal.get(cal.MINUTE);
      int timeUnit = cal.get(Calendar.AM_PM);

      final StringBuffer date = new StringBuffer(20);
      date.append(day);
      date.append(" ");
      String s = "";
      switch (month) {
         case 0:
            s = "Jan";

            break;
         case 1:
            s = "Feb";

            break;
         case 2:
            s = "Mar";

            break;
         case 3:
            s = "Apr";

            break;
         case 4:
            s = "May";

            break;
         case 5:
            s = "Jun";

            break;
         case 6:
            s = "Jul";

            break;
         case 7:
            s = "Aug";

            break;
         case 8:
            s = "Sep";

            break;
         case 9:
            s = "Oct";

            break;
         case 10:
            s = "Nov";

            break;
         case 11:
            s = "Dec";

            break;
         default:
            break;

      }
      date.append(s);
      date.append(" '");
      date.append((Integer.toString(year)).substring(2));
      date.append(" ");
      date.append(hour);
      date.append(":");
      if (minutes < 10) {
         date.append("0");
      }
      date.append(minutes);
      date.append(timeUnit == 0 ? "am" : "pm");
      return date.toString();
   }

   /**
    * Returns an index for given String where a clean wrap split can be
    * performed.
    */
   public final static int wrapIndex(final String text, final Font f,
         final int maxWidth) {
      int index = AppException.prefixFitLength(text, f, maxWidth);
      if (text != null && index != text.length()) {
         int whiteSpaceIndex = text.indexOf(' ');
         if (whiteSpaceIndex >= 0 && whiteSpaceIndex < index) {
            // find the last whitespace at or before index
            int wrapToLastSpace = text.lastIndexOf(' ', index);
            // only use it if it cuts off at most 6 chars
            if (wrapToLastSpace >= index - 6) {
               index = wrapToLastSpace;
            }
         }
      }
      return index;
   }

   /**
    * Finds the maximum length of a prefix of inputString that fits into the
    * given width.
    */
   public final static int prefixFitLength(final String inputString,
         final Font f, final int maxWidth) {
      if (inputString != null) {
         int totalWidth = 0;
         int length = inputString.length();
         for (int i = 0; i < length; i++) {
            totalWidth += AppException.charWidth(f, inputString.charAt(i));
            if (totalWidth > maxWidth) {
               length = i;
               break;
            }
         }
         return length;
      } else {
         return 0;
      }
   }

   public final static Vector wrapLines(final char[] text, final int textLen,
         final Font f,
         final int maxWidth) {
      final Vector res = new Vector();
      if (text == null || textLen <= 0) {
         return res;
      }
      int linestart = 0;
      int rowWidth = 0;
      int lastSpaceIndex = 0;
      for (int i = 0; i < textLen && i < text.length; i++) {
         final char c = text[i];
         final int charWidth = AppException.charWidth(f, c);
         if (rowWidth + charWidth > maxWidth) {
            // does not fit
            final int start = linestart;
            int nextLineStart = i;
            int lastSpaceOrEnd = i - 1;
            if (c == ' ' || c == '\n') {
               // the breaking char itself is skipped
               nextLineStart = i + 1;
            } else {
               // find last index of a space and use it
               lastSpaceIndex = AppException.lastIndexOfChar(text, ' ',
                     linestart + 1, i);

               if (lastSpaceIndex != -1) {
                  lastSpaceOrEnd = lastSpaceIndex - 1;
                  nextLineStart = lastSpaceIndex + 1;
                  i = nextLineStart - 1;
               } else {
                  i--;
               }
            }
            linestart = nextLineStart;

            final int[] ints = new int[2];
            ints[0] = start;
            ints[1] = lastSpaceOrEnd - start + 1;
            res.addElement(ints);
            rowWidth = 0;
         } else {
            // fits on this row
            if (c == '\n') {
               final int length = i - linestart;
               final int[] ints = new int[2];
               ints[0] = linestart;
               ints[1] = length;
               res.addElement(ints);
               linestart = i + 1;
               rowWidth = 0;
            } else {
               if (i == textLen - 1) {
                  // fits and is last
                  final int length = textLen - linestart;
                  final int[] ints = new int[2];
                  ints[0] = linestart;
                  ints[1] = length;
                  res.addElement(ints);
               } else {
                  // fits and is not last
                  rowWidth += charWidth;
               }
            }
         }
      }

      return res;
   }

   /**
    * @param aString string to split into words
    * @param splitter character to split the string by
    * @param escapeChar escape character for the splitter .. a splitter
    *           preceded by a single escape char does not split the string
    * @return split words
    */
   public final static String[] splitEscaped(String aString, char splitter,
         char escapeChar) {
      if (aString == null || aString.length() == 0) {
         return new String[0];
      }

      Vector fields = new Vector();
      int lastIndex = 0;

      int currIndex = 0;
      while ((currIndex = aString.indexOf(splitter, currIndex)) > 0) {
         if (aString.charAt(currIndex - 1) == escapeChar
               && (currIndex - 2 < 0 || aString.charAt(currIndex - 2) != escapeChar)) {
            // escaped splitter: not a split mark
            currIndex++;
            continue;
         }

         fields.addElement(aString.substring(lastIndex, currIndex));

         lastIndex = ++currIndex;
         if (currIndex == aString.length()) {
            break;
         }
      }
      // remember to add the last part too
      int aStringLen = aString.length();
      if (!aString.substring(lastIndex, aStringLen).trim().equals("")) {
         // last part wasn't empty space - let's add it
         fields.addElement(aString.substring(lastIndex, aStringLen));
      }

      return vectorToArray(fields);
   }

   private static String[] vectorToArray(Vector fields) {
      String[] words;
      words = new String[fields.size()];
      for (int i = 0; i < fields.size(); i++) {
         words[i] = (String) fields.elementAt(i);
      }
      return words;
   }

   public static String[] splitFields(final String msg) {
      return AppException.splitEscaped(msg.trim(), '\u0006', '\u0005');
   }

   /**
    * Returns the last index of the given char in a range of the char array.
    * 
    * @return -1 or a value [start, end-1]
    * @throws NullPointerException
    * @throws IndexOutOfBoundsException if the range is invalid
    */
   public final static int lastIndexOfChar(final char[] charArray,
         final char c, final int startIndex, final int endIndex)
         throws NullPointerException, IndexOutOfBoundsException {
      if (charArray == null) {
         return -1;
      }

      if (startIndex < 0 || endIndex > charArray.length || startIndex > endIndex) {
         throw new IndexOutOfBoundsException("start=" + startIndex + ",end=" + endIndex);
      }

      for (int i = endIndex - 1; i >= startIndex; i--) {
         if (charArray[i] == c) {
            return i;
         }
      }
      return -1;
   }

   public static boolean isValidEmail(String address) {
      if (address == null || address.length() == 0) {
         return false;
      }
      // just check for '@' and a following '.'
      int start = 0;
      int delim = address.indexOf('@');

      if (delim <= 0 || delim <= start) {
         return false;
      }

      int delimit = address.indexOf('.', delim);
      if (delimit <= delim) {
         return false;
      }

      int space = address.indexOf(' ', delim + 1);
      int lastSpace = address.lastIndexOf(' ', delim - 1);

      if (lastSpace != (delim - 1) && (space == -1 || space >= delimit)) {
         return true;
      }

      return false;
   }

   public static boolean isPhoneNumber(String address) {
      address = digitsOnly(address);
      if (address != null) {
         if (address.length() < 7 || address.length() > 15) {
            return false;
         }
         return true;
      }
      return false;
   }

   private static int readUnsignedShort(byte[] data, int startPos) {
      return ((data[startPos] & 0xFF) << 8) + ((data[startPos + 1] & 0xFF) << 0);
   }

   private static int readFieldLength(byte[] data, int startPos) {
      return 2 + readUnsignedShort(data, startPos);
   }

   public final static Object[] parseEntry(final int dataLen,
         final byte[] data, final int dataStartIndex)
         throws IOException {

      int offset = 0;
      offset += 17; // skip the 17 first bytes
      offset += readFieldLength(data, dataStartIndex + offset);
      offset += readFieldLength(data, dataStartIndex + offset);
      offset += readFieldLength(data, dataStartIndex + offset);
      return MailMessage.createRecord(data, dataStartIndex, offset, dataStartIndex + offset, dataLen - offset);
   }

   public static byte[] serializeRecord(String identity, long uid, String sender, Contact[] to, Contact[] cc, Contact[] bcc,
         String subject, String body, Vector attachments/* Object[] { filename, mimeType, data } */, int operation) {
      try {

         ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
         DataOutputStream recStream = new DataOutputStream(recordBytes);

         // intro
         recStream.writeInt(9);
         recStream.writeUTF(identity);
         recStream.writeInt(operation);
         recStream.writeLong(uid);
         recStream.writeUTF(sender);

         // write recipient addresses
         writeAddresses(recStream, to);
         writeAddresses(recStream, cc);
         writeAddresses(recStream, bcc);

         // subject
         recStream.writeUTF(subject != null ? subject : "");
         // body
         recStream.writeUTF(body != null ? body : "");

         // attachments
         int attCount = attachments == null ? 0 : attachments.size();
         recStream.writeInt(attCount);
         for (int i = 0; i < attCount; i++) {
            Object[] fileEntry = (Object[]) attachments.elementAt(i);
            recStream.writeUTF(fileEntry[0].toString());
            recStream.writeUTF(fileEntry[1].toString());
            byte[] data = (byte[]) fileEntry[2];
            recStream.writeInt(data.length);
            recStream.write(data);
         }
         recStream.close();

         return recordBytes.toByteArray();

      } catch (IOException ioex) {
         // log and return null
         defaultError.logError("GECMB", ioex);
         return null;
      }
   }

   private static void writeAddresses(DataOutputStream out, Contact[] contacts) throws IOException {
      int count = contacts == null ? 0 : contacts.length;
      out.writeInt(count);
      for (int i = 0; i < count; i++) {
         String address = contacts[i].address;
         out.writeUTF(address);
      }
   }

   /**
    * Matches the chars of each word of searchTerm against successive filter
    * terms.
    * 
    * @param vctFilter vector of filter terms
    * @param searchTerm searchTerm to match against
    * @return true if there is no filter or the last filter term was reached
    *         with a match, false otherwise
    */
   private static boolean matchesTerms(final Vector vctFilter, final String searchTerm) {

      final int filterCount = vctFilter == null ? 0 : vctFilter.size();

      if (filterCount == 0) {
         return true;
      }

      if (searchTerm == null || searchTerm.length() == 0) {
         // no match possible
         return false;
      }

      final String lowerCaseSearchTerm = searchTerm.toLowerCase();

      // no current terms
      int currentTerm = -1;
      boolean shouldMatchWord = false, eliminatedInWord = false;

      char c;
      for (int charIndex = 0; charIndex < lowerCaseSearchTerm.length(); charIndex++) {
         c = lowerCaseSearchTerm.charAt(charIndex);
         if (c == ' ') {
            eliminatedInWord = false;
            if (shouldMatchWord) {
               // a new word starts matching from the first term again
               currentTerm = -1;
               shouldMatchWord = false;
            }
         } else {
            if (!eliminatedInWord) {
               shouldMatchWord = true;
               currentTerm++;
               String currentFilterTerm = (String) vctFilter.elementAt(currentTerm);
               if (currentFilterTerm.indexOf(c) == -1) {
                  // no match - skip the rest of this word
                  eliminatedInWord = true;
               } else if (currentTerm == filterCount - 1) {
                  // the last term matched
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * @param vctFilter vector of strings to compare
    * @param message message whose subject and display name are matched
    * @return true if there is no filter or the subject or display name matches
    */
   public final static boolean matchesFilter(final Vector vctFilter, final MailMessage message) {

      final int filterCount = vctFilter == null ? 0 : vctFilter.size();

      if (filterCount == 0) {
         return true;
      }

      final String subject = message.subject;
      final String displayName = message.getDisplayName();

      return matchesTerms(vctFilter, subject) || matchesTerms(vctFilter, displayName);
   }

   /**
    * inserts message into messages so that the vector stays sorted by timestamp
    * in descending order
    * 
    * @return the index the message was inserted at
    */
   public final static int insertSorted(final MailMessage message, final Vector messages) {
      final long date = message.date;
      int insertIndex = -1;
      final int count = messages.size();
      for (int k = 0; insertIndex == -1 && k < count; k++) {
         final MailMessage existingMail = (MailMessage) messages.elementAt(k);
         final long dateTime = existingMail.date;
         if (date >= dateTime) {
            messages.insertElementAt(message, k);
            insertIndex = k;
         }
      }
      if (count == 0) {
         messages.addElement(message);
         insertIndex = 0;
      } else if (insertIndex == -1) {
         messages.addElement(message);
         insertIndex = count;
      }
      return insertIndex;
   }

   public final static void readFullyWithProgress(AlertCanvas progress,
         InputStream is, final byte[] buffer, final int offset,
         final int length)
         throws IOException {
      final int chunkSize = 512;
      int readSofar = 0;
      try {
         while (readSofar < length) {
            int readNow = chunkSize;
            if (length - readSofar < chunkSize) {
               readNow = length - readSofar;
            }
            int thisTime = is.read(buffer, offset + readSofar, readNow);
            if (thisTime == -1) {
               // unexpected end of stream
               throw new IOException("uEC=" + readSofar + ",l=" + length);
            }
            readSofar += thisTime;
            AlertCanvas.updateProgress(progress, readSofar, length);
         }

         if (readSofar != length) {
            throw new IOException("pRc=" + readSofar + ",l=" + length);
         }

      } catch (IOException ioe) {
         AppException.defaultError.logError("rdO=" + offset + ",c=" + readSofar
               + ",dl=" + length + ",db=" + buffer.length, ioe, false);
         throw ioe;
      } catch (RuntimeException re) {
         AppException.defaultError.logError("rd1O=" + offset + ",c="
               + readSofar + ",dl=" + length + ",db="
               + buffer.length, re, false);
         throw re;
      }
   }

   /**
    * @param number input phone number
    * @return the digits of the number only
    */
   public static String digitsOnly(String number) {
      if (number == null || number.length() == 0) {
         return number;
      }
      StringBuffer digits = new StringBuffer(number.length());
      char c;
      for (int i = 0; i < number.length(); i++) {
         c = number.charAt(i);
         if (!Character.isDigit(c)) {
            continue;
         }
         digits.append(c);
      }
      return digits.toString();
   }

   /**
    * @param text inputstring
    * @return manipulated string with no whitespace or control characters
    */
   public static String stripControlChars(String text) {
      if (text == null || text.length() == 0) {
         return text;
      }
      StringBuffer kept = new StringBuffer(text.length());
      char c;
      for (int i = 0; i < text.length(); i++) {
         c = text.charAt(i);
         if (c >= 0 && c <= 32) {
            continue;
         }
         kept.append(c);
      }
      return kept.toString();
   }

   public static void setTextSafely(TextField field, String text) {
      int maxSize = field.getMaxSize();
      if (text == null) {
         text = "";
      }
      if (text.length() > maxSize) {
         text = text.substring(0, maxSize);
      }
      field.setString(text);

   }

   private final static char[] emptyCharArray = new char[0];

   public final static char[] toCharsOrEmpty(final String input) {
      if (input == null || input.length() == 0) {
         return AppException.emptyCharArray;
      } else {
         return input.toCharArray();
      }
   }

   public final static void yieldThread() {
      try {
         Thread.yield();
      } catch (Exception e) {
         // ignored
      }
   }

   public final static void sleepMillis(final long sleepTime) {
      try {
         Thread.sleep(sleepTime);
      } catch (InterruptedException ex) {
         // ignored
      }
   }

   public static void deleteRecordStore(String recordStoreName) {
      try {
         RecordStore.deleteRecordStore(recordStoreName);
      } catch (Exception e) {
         // ignored
      } catch (OutOfMemoryError oome) {
         // ignored
      }
   }

   private final static int memoryUsedPercent(final int byteRequest) {
      final Runtime rt = Runtime.getRuntime();
      final long freeMemory = rt.freeMemory();
      final long totalMemory = rt.totalMemory();
      return (int) (100 * (totalMemory - freeMemory - byteRequest) / totalMemory);
   }

   public final static Hashtable byteCache = new Hashtable();

   // bytes are cached only while the used memory percentage stays below this
   private static int memoryThreshold = 65;

   private final static Object cacheLock = new Object();

   /**
    * Caches the given bytes into memory if the used memory percentage stays
    * below memoryThreshold.
    */
   public final static boolean cacheBytes(final MailMessage mail, final byte[] data) {
      if (data == null || data.length == 0) {
         return false;
      }
      synchronized (AppException.cacheLock) {
         final int percentageLimit = AppException.evictUntilFree(data.length);
         if (percentageLimit < AppException.memoryThreshold) {
            AppException.byteCache.put(new Long(mail.uniqueId), data);
            return true;
         }
      }
      return false;
   }

   public final static byte[] getCachedBytes(final MailMessage mail) {
      synchronized (AppException.cacheLock) {
         return (byte[]) AppException.byteCache.get(new Long(mail.uniqueId));
      }
   }

   public final static void removeCached(final MailMessage mail) {
      synchronized (AppException.cacheLock) {
         AppException.byteCache.remove(new Long(mail.uniqueId));
      }
   }

   public final static int evictUntilFree(final int byteRequest) {
      int usedPct = AppException.memoryUsedPercent(byteRequest);
      synchronized (AppException.cacheLock) {
         Enumeration curEnum = byteCache.keys();
         boolean firstCall = true;
         do {
            if (firstCall) {
               firstCall = false;
            } else {
               // remove the next cached element
               Long first = (Long) curEnum.nextElement();
               byteCache.remove(first);
            }
            // then run gc
            System.gc();
            // then check again
            usedPct = AppException.memoryUsedPercent(byteRequest);
         } while (curEnum.hasMoreElements() && usedPct >= memoryThreshold);
      }
      return usedPct;
   }

   private AppException(String message) {
      super(message);
   }

   public static AppException wrap(AppException source, String message) {
      return wrap(source, message, null);
   }

   public static AppException wrap(AppException source, String message, Throwable e) {
      return wrap(source, message, e, true);
   }

   /**
    * Builds a "tag.message: exception" text, logs it through source if
    * present and returns a new exception with that text.
    */
   public static AppException wrap(AppException source, String message, Throwable e, boolean immediate) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(source == null ? "null" : source.tag);
      buffer.append('.');
      buffer.append(message);
      buffer.append(": ");
      if (e != null) {
         buffer.append(e.toString());
      }
      String text = buffer.toString();
      if (source != null) {
         source.logError(text, null, immediate);
      }
      return new AppException(text);
   }

   public static synchronized AppException create(String tag) {
      AppException error = new AppException(tag);
      error.tag = tag;
      return error;
   }

   public static void setLogStore(LogStore store) {
      logStore = store;
   }

   public final void logError(String message) {
      logError(message, null);
   }

   public final void logError(String message, Exception e) {
      logError(message, e, true);
   }

   public final void logError(String message, Exception e, boolean immediate) {
      try {
         if (logStore == null) {
            return;
         }
         logStore.log("ERROR", message, e, new Date(), tag, immediate);
      } catch (Exception e2) {
         // logging must never fail
      } catch (OutOfMemoryError e2) {
         // logging must never fail
      }
   }
}
