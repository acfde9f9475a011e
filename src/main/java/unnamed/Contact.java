package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Contains info about a single contact.
public final class Contact {
    /**
     * Shared zero-length array; the recipient fields in ComposeForm start as this, so they are
     * never null before a list is chosen.
     */
    public static final Contact[] EMPTY = new Contact[0];
    private static final AppException LOG = AppException.create("CI");

    public long timestamp;

    // Bit flags, see the mark/unmark methods below.
    public byte flags;

    // The kind ID of this contact.
    public int kind;

    // The actual real name of this contact.
    public String displayName;

    // The address of the contact, under which
    // messages are sent to and received from.
    public String address;

    // The phone number of the contact.
    public String phone;

    /**
     * Not part of the record written by toBytes. The name/address constructor sets it to -1; the
     * stream constructor leaves it at 0.
     */
    public transient int recordId;

    /**
     * Caches toDisplayString. Only setName and setAddress reset it.
     */
    private transient String label = null;

    public Contact(DataInputStream in) {
        readFields(in);
    }

    public Contact(String displayName, String address, String phone) {
        this.displayName = displayName;
        this.address = address;
        this.phone = phone;

        recordId = -1;
        flags = 0;
        kind = 0;
    }

    // Compares recordId, address, phone and display name; the timestamp is ignored.
    public final synchronized boolean sameAs(Contact test) {
        // A null argument is never equal. This object's address, phone and displayName must be
        // non-null.
        if (test == null) {
            return false;
        }
        if (recordId    != test.recordId    || !address.equals(test.address)
                || !phone.equals(test.phone) || !displayName.equals(test.displayName)) {
            return false;
        }
        return true;
    }

    public final synchronized String toDisplayString() {
        if (label != null) {
            return label;
        }
        StringBuffer buffer = new StringBuffer();
        // Examples: name "Ann" and address "a@b" give "Ann <a@b>"; an empty name gives "a@b"; both
        // empty give "".
        if (displayName.length() > 0) {
            buffer.append(displayName);
        }

        if (address.length() > 0) {
            if (displayName.length() > 0) {
                buffer.append(" <");
            }
            buffer.append(address);
            if (displayName.length() > 0) {
                buffer.append(">");
            }
        }
        label = buffer.toString();
        return label;
    }

    private void readFields(DataInputStream in) {
        try {
            // Read order must match the write order in toBytes: long, byte, int, then three UTF
            // strings. The zero padding after phone is left unread.
            timestamp = in.readLong();
            flags = in.readByte();
            kind = in.readInt();
            displayName = in.readUTF();
            address = in.readUTF();
            phone = in.readUTF();
        } catch (IOException e) {
            throw AppException.wrap(LOG, "rd", e);
        }
    }

    // Records are padded to a fixed size of 240 bytes.
    public final synchronized byte[] toBytes() throws IOException {
        // Fixed part is 8+1+4 bytes plus a 2-byte length before each UTF string, 19 bytes in all.
        // That leaves 221 bytes for the encoded strings. Shorter records are zero-padded to 240;
        // longer ones throw.
        int maximum = 240;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(maximum);
        DataOutputStream out = new DataOutputStream(buffer);

        out.writeLong(timestamp);
        out.writeByte(flags);
        out.writeInt(kind);
        out.writeUTF(displayName);
        out.writeUTF(address);
        out.writeUTF(phone);

        int size = buffer.size();
        int fill = maximum - size;
        if (fill > 0) {
            out.write(new byte[fill]);
        }
        byte[] record = buffer.toByteArray();
        if (record.length > maximum) {
            throw new IOException("gb:r2B=" + record.length);
        }
        return record;
    }

    // Setters clear the cached display label.
    public final synchronized void setName(String displayName) {
        this.displayName = displayName;
        this.label = null;
    }

    public final synchronized void setAddress(String address) {
        this.address = address;
        this.label = null;
    }

    public final synchronized void markStarred() { flags |= 0x01; }

    /**
     * The compound assignment narrows the result back to byte, so only bit 0 is cleared and the
     * other flags keep their state.
     */
    public final synchronized void unmarkStarred() { flags &= 0xFE; }

    public final synchronized boolean isStarred() {
        if ((flags & 0x01) == 0x01) {
            return true;
        }
        return false;
    }

    public final synchronized void markHidden() { flags |= 0x02; }

    public final synchronized void unmarkHidden() { flags &= 0xFD; }

    public final synchronized boolean isHidden() {
        if ((flags & 0x02) == 0x02) {
            return true;
        }
        return false;
    }

    public final synchronized void markDeleted() { flags |= 0x04; }

    public final synchronized boolean isDeleted() {
        if ((flags & 0x04) == 0x04) {
            return true;
        }
        return false;
    }
}
