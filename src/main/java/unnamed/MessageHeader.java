/*
 * Holds one message header read from a binary stream: an id, a date, a flags byte and three
 * strings. It answers read-state and type questions from the flag bits. Static helpers apply the
 * same bytes to a serialized header without building an object: the id at offset 0, the date at 8
 * and the flags at 16. Formatted dates and text-wrap measurements are cached per instance. The two
 * measurement caches are guarded by a separate lock object, not by the instance monitor.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Date;

import javax.microedition.lcdui.Font;

public final class MessageHeader {
   /**
    * Read failures in the constructor are wrapped through this instance.
    */
   private static final AppException LOG = AppException.create("EH");
   public final long uid;
   public final long dateMillis;
   private byte flags;
   public transient int messageId = -1;
   public transient int[] threadIds = AppException.emptyIntArray;
   public final String subject;
   public final String senderName;
   public final String senderAddress;
   private transient String cachedDate;
   public transient boolean selected = false;
   public transient boolean flagged = false;
   public transient boolean pending = false;
   private transient Font font = null;
   private transient int cachedMaxWidth = -1;
   private transient int fontWidth = -1;
   private final Object lock = new Object();
   private transient Font subjectFont = null;
   private transient int cachedSubjectMaxWidth = -1;
   private transient int subjectWidth = -1;

   /**
    * Fields are read in a fixed order (id, date, flags, address, name, subject), which is the
    * layout the static offset helpers rely on. Any read failure is rethrown wrapped, so no
    * half-read header is built.
    */
   public MessageHeader(DataInputStream in, int messageId, int[] threadIds) {
      try {
         this.uid = in.readLong();
         this.dateMillis = in.readLong();
         this.cachedDate = null;
         this.flags = in.readByte();
         this.senderAddress = in.readUTF();
         this.senderName = in.readUTF();
         this.subject = in.readUTF();
      } catch (Exception e) {
         throw AppException.wrap(LOG, "rd", e, false);
      }

      this.messageId = messageId;
      this.threadIds = threadIds;
   }

   public final synchronized void toggleSelected() {
      this.selected = !this.selected;
   }

   /**
    * The text is cached on the first call, so later calls return it whatever offset they pass.
    */
   public final synchronized String formatDate(int offsetMinutes) {
      if(this.cachedDate == null) {
         this.cachedDate = AppException.formatDate(AppException.addMinutes(new Date(this.dateMillis), offsetMinutes));
      }

      return this.cachedDate;
   }

   /**
    * Maps the flag bits to a type. Neither bit 2 nor bit 4 gives 1, bit 4 gives 4, and bit 2 alone
    * gives 2. Flags 6 give 4, because the bit 4 test comes first.
    */
   public final int getType() {
      if(this.isIncoming()) {
         return 1;
      } else {
         return this.isForwarded()?4:2;
      }
   }

   public final synchronized boolean isForwarded() {
      return (this.flags & 4) == 4;
   }

   public final synchronized boolean isIncoming() {
      return (this.flags & 2) == 0 && (this.flags & 4) == 0;
   }

   public final synchronized boolean isRead() {
      return (this.flags & 1) == 1;
   }

   public final synchronized void setRead(boolean read) {
      byte value;
      if(read) {
         value = (byte)(this.flags | 1);
      } else {
         // Masking with -2 clears only bit 1, so flags 7 become 6 and the type bits are kept.
         value = (byte)(this.flags & -2);
      }

      this.flags = value;
   }

   /**
    * Equality is identity only, while hashCode takes the low 32 bits of the id. Two headers with
    * the same id stay distinct keys but share a hash.
    */
   public final boolean equals(Object other) {
      return this == other;
   }

   public final synchronized int hashCode() {
      return (int)this.uid;
   }

   public final String getSubject() {
      return this.subject != null && this.subject.length() != 0?this.subject:"[No Subject]";
   }

   // byte 16 of a serialized header holds the flags
   public static void setReadFlag(byte[] record, boolean read) {
      byte value;
      if(read) {
         // Sets or clears bit 1 in the stored flags byte, the same change setRead makes on an
         // object.
         value = (byte)(record[16] | 1);
      } else {
         value = (byte)(record[16] & -2);
      }

      record[16] = value;
   }

   /**
    * Reads the id from the first eight bytes, in the order the constructor reads them.
    */
   public static long readId(byte[] record) {
      return AppException.readLong(record, 0);
   }

   /**
    * The date occupies bytes 8 to 15, right after the id.
    */
   public static long readDate(byte[] record) {
      return AppException.readLong(record, 8);
   }

   public final String getDisplayName() {
      return this.senderName != null && this.senderName.length() != 0?this.senderName:this.senderAddress;
   }

   /**
    * Only pending headers match. Type -1 matches any type, and other values are compared with
    * getType.
    */
   public final synchronized boolean matchesType(int type) {
      return this.pending && (type == -1 || type == this.getType());
   }

   /**
    * Returns the wrapIndex result for the display name, cached together with the font and width it
    * was measured for. It locks a private object, so it does not wait on the synchronized flag
    * methods.
    */
   public final int measureName(Font textFont, int maxWidth) {
      synchronized(this.lock) {
         // Fonts are compared by reference; a cached width of -1 always forces a new measurement.
         if(textFont != this.font || maxWidth != this.cachedMaxWidth || this.font == null || this.cachedMaxWidth == -1) {
            this.fontWidth = AppException.wrapIndex(this.getDisplayName(), textFont, maxWidth);
            this.font = textFont;
            this.cachedMaxWidth = maxWidth;
         }

         return this.fontWidth;
      }
   }

   /**
    * Uses the same cache scheme as measureName but separate fields, so alternating name and
    * subject measurements do not evict each other.
    */
   public final int measureSubject(Font textFont, int maxWidth) {
      synchronized(this.lock) {
         if(textFont != this.subjectFont || maxWidth != this.cachedSubjectMaxWidth || this.subjectFont == null || this.cachedSubjectMaxWidth == -1) {
            this.subjectWidth = AppException.wrapIndex(this.getSubject(), textFont, maxWidth);
            this.subjectFont = textFont;
            this.cachedSubjectMaxWidth = maxWidth;
         }

         return this.subjectWidth;
      }
   }
}
