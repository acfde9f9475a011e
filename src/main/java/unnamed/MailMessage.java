/*
 * MailMessage holds one mail header read from a byte stream: an 8-byte id, an 8-byte date, a flag
 * byte and three UTF strings, in that order. The flag byte stays mutable and decides the read
 * state and the message type. The formatted date and two display measurements are cached per
 * message. Static helpers work on an Object[] block laid out as lock, record bytes, parsed
 * message, int slot array and body block ids. Every slot access synchronizes on block[0], so each
 * block has its own monitor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Font;

public final class MailMessage {

    /**
     * Tag attached to every read failure that the constructor wraps.
     */
    private static final AppException errorTag = AppException.create("EH");

    public final long uniqueId;
    public final long date;
    private byte flags;
    public final String address;
    public final String senderName;
    public final String subject;

    /**
     * Stays -1 until a record id is assigned; createRecord always passes -1.
     */
    public transient int recordId = -1;
    public transient int[] blockIds = AppException.emptyIntArray;

    private transient String formattedDate = null;
    /**
     * formattedDate is reused only while the requested offset equals this value.
     */
    private transient int formattedFor = 0; // the adjustment formattedDate was made with
    public transient boolean selected = false; // used only in toggle selection mode
    public transient boolean marked = false;
    public transient boolean active = false;
    
    /**
     * The measure methods lock this object rather than the instance monitor, so they do not wait
     * behind the synchronized flag and date methods.
     */
    private final Object cacheLock = new Object();
    
    private transient Font cachedFont=null;
    private transient int cachedMaxWidth=-1;
    private transient int cachedWidth=-1;

    // cached subject width.
    private transient Font cachedSubjectFont=null;
    private transient int cachedSubjectMaxWidth=-1;
    private transient int cachedSubjectWidth=-1;

    /**
     * The read order must match the serialized layout: id at bytes 0-7, date at 8-15 and flags at
     * byte 16, which are the offsets the static byte helpers use. Any read failure is rethrown
     * wrapped with "rd", so no half-built message escapes.
     */
    public MailMessage( DataInputStream dis, int recordId, int[] blockIds ) {
        try {
            uniqueId = dis.readLong();
            date = dis.readLong();
            formattedDate=null;
            flags=dis.readByte();
            address = dis.readUTF();
            senderName = dis.readUTF();
            subject = dis.readUTF();
        } catch ( Exception e ) {
            throw AppException.wrap(errorTag,"rd",e, false);
        }
        // These are assigned only after every field has been read successfully.
        this.recordId=recordId;
        this.blockIds=blockIds;
    }

    public final synchronized void toggleSelected() {
        selected=!selected;
    }

    public final synchronized String formatDate( int offsetMinutes ) {
        // The null test handles the first call, where formattedFor already starts at 0. Calling
        // with 60 and then 60 again reuses the string, but a following call with 0 rebuilds it.
        if ( formattedDate==null || formattedFor!=offsetMinutes ) {
            formattedDate = AppException.formatDate(AppException.addMinutes(new Date(date),offsetMinutes));
            formattedFor = offsetMinutes;
        }
        return formattedDate;
    }
    
    // returns TYPE_INBOX, TYPE_ARCHIVE or TYPE_NEWS.
    public final int getType() {
        // The archive bit is checked before news, so flags 6 (news and archive) give TYPE_ARCHIVE,
        // flags 2 give TYPE_NEWS, and flags 0 or 1 give TYPE_INBOX.
        if ( isInbox() ) {
            return TYPE_INBOX;
        } else if ( isArchived() ) {
            return TYPE_ARCHIVE;
        }
        return TYPE_NEWS;
    }

    public final synchronized boolean isArchived() {
    	return ( flags&FLAG_ARCHIVE ) == FLAG_ARCHIVE;
    }
	
    public final synchronized boolean isInbox() {
        return ( flags&FLAG_NEWS ) == 0 && ( flags&FLAG_ARCHIVE ) == 0;
    }
	
    public final synchronized boolean isRead() {
        return ( flags&FLAG_READ ) == FLAG_READ;
    }
	
    public final synchronized void setRead(boolean read) {
        // Only bit 1 changes; news and archive bits are kept.
        flags = read ? (byte)(flags | FLAG_READ) : (byte)(flags & ~FLAG_READ);
    }
	
    /**
     * Equality is identity only, so two objects read from the same record are unequal even though
     * hashCode gives them the same value.
     */
    public final boolean equals( Object o ) {
        if ( this==o ) {
            return true;
        }
        return false;
    }

    public final synchronized int hashCode() {
        // The cast keeps only the low 32 bits of the id.
        return (int) uniqueId;
    }

    public final String getSubjectOrDefault() {
        if ( subject!=null && subject.length()!=0 ) {
            return subject;
        }
        return "[No Subject]";
    }

    public static final int TYPE_INBOX = 1;
    public static final int TYPE_NEWS = 2;
    public static final int TYPE_ARCHIVE = 4;

    public static final byte FLAG_READ = (byte) 1;
    public static final byte FLAG_NEWS = (byte) 2;
    public static final byte FLAG_ARCHIVE = (byte) 4;
    
    // helpers that work on the serialized record:
    // long id (bytes 0-7), date (bytes 8-15), flags (byte 16).

    public static void setReadFlag( byte[] data, boolean isRead ) {
        // Changes the same bit as setRead, but directly in the serialized record at the flags
        // offset, without parsing it.
        data[16] = isRead ? (byte) ( data[16] | FLAG_READ ) : (byte) ( data[16] & ~FLAG_READ );
    }

    public static long readUniqueId( byte[] data ) {
        return AppException.readLong(data,0);
    }

    public static long readDate( byte[] data ) {
        return AppException.readLong(data,8);
    }
	
    public final String getDisplayName() {
        if ( senderName==null || senderName.length()==0 ) {
            return address;
        }
        return senderName;
    }

    public final synchronized boolean matchesType(int msgType) {
        // A msgType of -1 matches any type, and an inactive message never matches.
        if ( active && ( msgType==-1 || msgType==getType() ) ) {
            return true;
        }
        return false;
    }

    // uses display ui-dependent info, so its best to cahce
    public final int measureDisplayName(Font font, int maxWidth) {
        synchronized (cacheLock) {
            // Fonts are compared by reference, so a different Font object with equal settings
            // still forces a new measurement.
            if ( font!=cachedFont || maxWidth!=cachedMaxWidth ||
                cachedFont==null || cachedMaxWidth==-1 ) {
                cachedWidth = AppException.wrapIndex(getDisplayName(),font,maxWidth);
                cachedFont = font;
                cachedMaxWidth = maxWidth;
            }
            return cachedWidth;
        }
    }
    public final int measureSubject(Font font, int maxWidth) {
        synchronized (cacheLock) {
            // The subject uses its own cache fields, so the name and subject measurements can both
            // stay cached at once.
            if ( font!=cachedSubjectFont || maxWidth!=cachedSubjectMaxWidth ||
                cachedSubjectFont==null || cachedSubjectMaxWidth==-1 ) {
                cachedSubjectWidth = AppException.wrapIndex(getSubjectOrDefault(),font,maxWidth);
                cachedSubjectFont = font;
                cachedSubjectMaxWidth = maxWidth;
            }
            return cachedSubjectWidth;
        }
    }
    
    /**
     * headerOffset is the byte offset of the message within data. The slot array holds headerOffset,
     * headerLength, bodyOffset, bodyLength, chunk start, chunk count (both -2 until set) and the
     * number of 512-byte blocks for bodyLength.
     * block[4] holds the body block ids.
     */
    public static Object[] createRecord( byte[] data, int headerOffset, int headerLength, int bodyOffset, int bodyLength ) throws IOException {
        // The stream reads from the start of data and skips to headerOffset. The same array is
        // kept as block[1], so later slot copies read from the bytes this message was parsed from.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        dis.skip(headerOffset);
        MailMessage message = new MailMessage(dis,-1,AppException.emptyIntArray); // recordId is set later if needed.
        // lock, data, message, slot values, body block ids
        return new Object[] { new Object(), data, message, new int[] { headerOffset, headerLength, bodyOffset, bodyLength, -2,-2, blocksFor(bodyLength) },AppException.emptyIntArray };
    }

    // number of 512 byte blocks needed for length bytes
    private static int blocksFor(int length) {
    	// For 1000 bytes this gives 1 and the remainder of 488 adds one, making 2. For 1024 bytes
    	// it gives exactly 2, and for 0 bytes it gives 0.
    	int count = length / 512;
    	if ( length % 512 > 0 ) {
    		count++;
    	}
    	return count;
    }

    public static void resetSlots( Object[] block ) {
        synchronized(block[0]) {
            int[] ints = getSlotArray(block);
            // Chunk start and count go to -1, which differs from the -2 set by createRecord, and
            // the block count goes to 0.
            ints[4] = -1;
            ints[5] = -1;
            ints[6] = 0;
        }
    }

    public static MailMessage getMessage( Object[] block ) {
        return (MailMessage) block[2];
    }

    public static void setSlotData( Object[] block, byte[] header ) {
    	synchronized (block[0]) {
        	int[] s = getSlotArray(block);
        	// copyBytes fills its first argument, so this copies s[1] bytes of the record,
        	// starting at s[0], into header.
        	copyBytes(header,(byte[])block[1],s[0], s[1]);
        }
    }

    public static void writeChunk( Object[] block, byte[] dest, int chunk ) {
    	synchronized (block[0]) {
    		int[] s = getSlotArray(block);
    		int offset = chunk * 512; // chunk index to byte offset
            // For chunk 2 the offset is 1024. With a body length of 1300 that leaves 276 bytes, so
            // a 512-byte dest gets 276 body bytes followed by 236 zeros. The size of dest, not the
            // remaining length, limits how much is copied.
            copyBytes(dest,(byte[])block[1],s[2] + offset, s[3] - offset);
        }
    }
    
    private static void copyBytes( byte[] dest, byte[] src, int srcOffset, int len ) {
        // The loop runs over the whole of dest, and src is read only while i is below len.
        for( int i = 0; i < dest.length; i++ ) {
            dest[i] = (byte)(i < len ? src[srcOffset + i] : 0L ); // zero-fills past len.
        }
    }

    public final static int[] getBlockIds( Object[] block ) {
        synchronized(block[0]) {
            // The stored array itself is returned, so changes to it alter the block.
            return (int[]) block[4];
        }
    }

    public final static void setBlockIds( Object[] block, int[] ints ) {
        synchronized(block[0]) {
            block[4]=ints;
        }
    }

    private final static int getSlotValue( Object[] block, int p ) {
        synchronized (block[0]) {
            return getSlotArray(block)[p];
        }
    }
    
    public final static int getChunkCount( Object[] block ) {
        return getSlotValue(block,5);
    }

    private static void setSlotValue( Object[] block, int p, int val ) {
        synchronized(block[0]) {
            getSlotArray(block)[p]=val;
        }
    }

    public final static void setChunkCount( Object[] block, int val ) {
        setSlotValue(block,5,val);
    }
    
    private static int[] getSlotArray( Object[] block ) {
        return (int[]) block[3];
    }

    public final static int getChunkStart( Object[] block ) {
        return getSlotValue(block,4);
    }
    
    public final static int getBlockCount( Object[] block ) {
        return getSlotValue(block,6);
    }
    
    /**
     * Copies bodyLength bytes starting at bodyOffset into a new array, and returns null when the
     * length is zero or negative.
     */
    public static byte[] getBodyBytes( Object[] block ) {
        synchronized(block[0]) {
            int[] ints = getSlotArray(block);
            int len = ints[3];
            byte[] data = null;
            if ( len > 0 ) {
                data = new byte[len];
                System.arraycopy((byte[]) block[1],ints[2],data,0,len);
            }
            return data;
        }
    }
	
    public static int getBodyLength( Object[] block ) {
        return getSlotValue(block,3);
    }
    
    
    public static int getHeaderLength( Object[] block ) {
        return getSlotValue(block,1);
    }
}
