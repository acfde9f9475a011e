package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageScreen extends AlertCanvas implements CommandListener, Runnable {

    public static final Command[] EMPTY_COMMANDS = new Command[0];
    private final static Command composeToCommand = new Command("Compose To", Command.SCREEN, 1);
    private final static Command replyCommand = new Command("Reply", Command.SCREEN, 2);
    public final static Command emailCommand = new Command("Email", Command.SCREEN, 1);
    public final static Command forwardCommand = new Command("Forward", Command.SCREEN, 3);
    private final static Command deleteCommand = new Command("Delete", Command.SCREEN, 4);
    private final static Command readMoreCommand = new Command("Read More", Command.SCREEN, 5);
    private final static Command replyAllCommand = new Command("Reply All", Command.SCREEN, 6);
    private final static Command recipientsCommand = new Command("Recipients", Command.SCREEN, 7);
    private final static Command showMessageCommand = new Command("Show Message", Command.SCREEN, 7);
    private final static Command saveAddressCommand = new Command("Save Address", Command.SCREEN, 8);
    private final static Command inviteSenderCommand = new Command("Invite Sender", Command.SCREEN, 9);
    public final static Command backCommand = new Command("Back", Command.BACK, 10);
    private final static Command[] composeSaveCommands = {composeToCommand, saveAddressCommand};
    public final ItemStore folder;
    public final Vector lineRanges;
    public final int textWidth;
    public final int leftMargin;
    public final int rightMargin;
    public DataInputStream dataStream;
    public char[] charBuffer;
    public int charCount;
    public int totalLength;
    public int bytesRead;
    public int charPos;
    public int scrollOffset = 0;
    public int visibleLines;
    // each marker is {type, start offset in charBuffer, length}
    public final Vector markers;
    public int selectedMarker;
    public final Vector baseCommandTypes = new Vector();
    public boolean showHeader = true;
    private boolean showRecipients = false;
    public int recipientLines;
    public Object[] messageArgs;
    public MailMessage message;
    public char[] subjectChars;
    public byte[] rawData;
    public String toLine;
    public String ccLine;
    public String[] attachments;
    public final int screenHeight;
    public final int screenWidth;
    public final int colorCount;
    public final boolean isColor;
    public final Vector attachmentCommands;
    private String pageUrl;
    private int pageSize;
    private String pageTitle;
    private int totalSize;
    private final Vector pageOffsets;
    public final static String[] PDF_EXTENSIONS = {".pdf"};
    public final static String[] TEXT_EXTENSIONS = {".txt"};
    public final static String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".bmp", ".wbmp", ".gif"};

    public MessageScreen(ItemStore folder, UiController owner) {
        super(owner, "VMS");
        this.folder = folder;
        this.lineRanges = new Vector();
        this.charBuffer = new char[2048];
        final int screenWidth = this.getWidth();
        this.leftMargin = screenWidth * 2 / 100;
        this.rightMargin = screenWidth * 3 / 100;
        this.textWidth = screenWidth - this.rightMargin - this.leftMargin - 4;
        this.markers = new Vector();
        this.baseCommandTypes.addElement(AppException.cachedInteger(1));
        this.baseCommandTypes.addElement(AppException.cachedInteger(4));
        this.baseCommandTypes.addElement(AppException.cachedInteger(5));
        this.screenHeight = this.getHeight();
        this.screenWidth = this.getWidth();
        this.colorCount = super.owner.display.numColors();
        this.isColor = super.owner.display.isColor();
        this.attachmentCommands = new Vector();
        this.pageOffsets = new Vector();
    }

    private static void skipString(DataInputStream dataInputStream) throws IOException {
        dataInputStream.skip(dataInputStream.readUnsignedShort());
    }

    private void resetText() {
        this.bytesRead = 0;
        this.lineRanges.removeAllElements();
        this.charCount = 0;
        this.charPos = 0;
        this.scrollOffset = 0;
    }

    public final void loadMessage(Object[] args) throws IOException {
        this.resetText();
        this.markers.removeAllElements();
        this.selectedMarker = 0;
        this.removeItemCommands();
        messageArgs = args;
        this.message = MailListScreen.unpackItem(messageArgs);
        this.subjectChars = AppException.toCharsOrEmpty(this.message.getSubjectOrDefault());
        this.rawData = MailListScreen.unpackBytes(messageArgs);
        this.toLine = "";
        this.ccLine = "";
        this.readRawData();

        this.showHeader = true;
        this.showRecipients = false;
        
        this.addCommand(backCommand);
        this.addCommand(deleteCommand);
        if (this.message.isInbox()) {
            this.addCommand(replyCommand);
            this.addCommand(replyAllCommand);
            if (this.showRecipients) {
                this.showRecipients=false;
                this.removeCommand(showMessageCommand);
                this.addCommand(recipientsCommand);
            }
            else {
                this.addCommand(recipientsCommand);
                this.removeCommand(showMessageCommand);
            }
        }
        else {
            this.removeCommand(replyCommand);
            this.removeCommand(replyAllCommand);
            this.removeCommand(recipientsCommand);
            this.removeCommand(showMessageCommand);
        }
        if (this.rawData.length == 2048) {
            this.addCommand(readMoreCommand);
        }
        else {
            this.removeCommand(readMoreCommand);
        }
        this.pageUrl = null;
        this.pageSize = 0;
        this.pageTitle = null;
        this.pageOffsets.removeAllElements();
        if (!this.message.isArchived()) {
            this.addCommand(forwardCommand);
        } else {
            this.removeCommand(forwardCommand);
        }
        if (this.message.isInbox()) {
            this.addCommand(inviteSenderCommand);
        } else {
            this.removeCommand(inviteSenderCommand);
        }
        for (int i = 0; i < this.attachmentCommands.size(); ++i) {
            this.removeCommand((Command) this.attachmentCommands.elementAt(i));
        }
        this.attachmentCommands.removeAllElements();
        int priority = 10;
        if (this.attachments != null) {
            for (int i = 0; i < this.attachments.length; ++i) {
                String name = this.attachments[i];
                Command viewCommand = new Command("View " + name, Command.SCREEN, priority);
                this.attachmentCommands.addElement(viewCommand);
                if (isImageAttachment(name) || isPdfAttachment(name) || isTextAttachment(name))
                    this.addCommand(viewCommand);
                ++priority;
            }
        }
        this.repaint();
    }

    public final void loadStream(InputStream input, boolean isFirstPage) throws IOException {
        this.resetText();
        this.messageArgs = null;
        this.message = null;
        this.subjectChars = null;
        this.rawData = null;
        this.toLine = null;
        this.ccLine = null;
        this.removeCommand(replyCommand);
        this.removeCommand(replyAllCommand);
        this.removeCommand(recipientsCommand);
        this.removeCommand(showMessageCommand);
        this.removeCommand(deleteCommand);
        this.removeCommand(forwardCommand);
        this.removeCommand(readMoreCommand);
        this.removeCommand(inviteSenderCommand);
        this.markers.removeAllElements();
        this.selectedMarker = 0;
        this.removeItemCommands();
        for (int i = 0; i < this.attachmentCommands.size(); ++i) {
            this.removeCommand((Command) this.attachmentCommands.elementAt(i));
        }
        this.attachmentCommands.removeAllElements();
        DataInputStream dataInput = new DataInputStream(input);
        int plainText = dataInput.readBoolean() ? 0 : 1;
        if (plainText != 0) {
            this.dataStream = dataInput;
            this.totalLength = this.dataStream.readUnsignedShort();
        } else {
            this.pageUrl = dataInput.readUTF();
            this.pageTitle = dataInput.readUTF();
            this.totalSize = dataInput.readInt();
            int pageStart = dataInput.readInt();
            int pageLength = dataInput.readInt();
            this.dataStream = dataInput;
            this.totalLength = this.dataStream.readUnsignedShort();
            if (isFirstPage) {
                this.pageOffsets.addElement(new Integer(pageStart));
                this.pageOffsets.addElement(new Integer(pageStart + pageLength));
            }
            else {
                if (pageStart == ((Integer) this.pageOffsets.elementAt(this.pageOffsets.size() - 1)).intValue()) {
                    this.pageOffsets.addElement(new Integer(pageStart + pageLength));
                }
                else {
                    this.pageOffsets.removeElementAt(this.pageOffsets.size() - 1);
                }
            }
            boolean hasPrevious = pageStart > 0;
            boolean hasMore = pageStart + pageLength < this.totalSize;

            int markerStart = 0;
            if (hasPrevious) {
                this.markers.addElement(new int[]{4, markerStart, 13});
                markerStart += 14;
            }
            if (hasMore) {
                this.markers.addElement(new int[]{5, markerStart, 9});
            }
        }
        this.repaint();
    }

    private void removeItemCommands() {
        for (int i = 0; i < this.baseCommandTypes.size(); ++i) {
            int type = ((Integer) this.baseCommandTypes.elementAt(i)).intValue();
            this.setItemCommands(type, false);
        }
    }

    private void readRawData() throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(this.rawData);
        this.dataStream = new DataInputStream(bytes);

        MessageScreen.skipString(this.dataStream);
        MessageScreen.skipString(this.dataStream);
        MessageScreen.skipString(this.dataStream);
        this.attachments = AppException.splitFields(this.dataStream.readUTF());
        this.markers.removeAllElements();
        this.dataStream.skip(2);

        short markerCount = this.dataStream.readShort();
        for (int i = 0; i < markerCount; ++i) {
            int[] marker = new int[]{this.dataStream.read() & 0xFF, this.dataStream.readInt(), this.dataStream.readShort() & 0xFFFF};
            if (this.isActionable(marker, i == markerCount - 1)) {
                this.markers.addElement(marker);
            }
        }
        this.selectedMarker = -1;

        this.dataStream.reset();

        MessageScreen.skipString(this.dataStream);
        MessageScreen.skipString(this.dataStream);
        this.totalLength = this.dataStream.readUnsignedShort();
    }

    public final void appendData(InputStream input) throws IOException {
        DataInputStream moreData = new DataInputStream(input);
        ByteArrayInputStream oldBytes = new ByteArrayInputStream(this.rawData);
        DataInputStream oldData = new DataInputStream(oldBytes);
        ByteArrayOutputStream newBytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(newBytes);

        if (this.bytesRead == this.totalLength && this.lineRanges.size() > 0) {
            int[] lastLine = (int[]) this.lineRanges.elementAt(this.lineRanges.size() - 1);
            this.lineRanges.removeElementAt(this.lineRanges.size() - 1);
            this.charPos = lastLine[0];
        }

        short length = oldData.readShort();
        out.writeShort(length);
        AppException.copyStream(oldData, out, length);
        length = oldData.readShort();
        out.writeShort(length);
        AppException.copyStream(oldData, out, length);

        length = oldData.readShort();
        short bodyLength = moreData.readShort();
        out.writeShort(length + bodyLength);
        AppException.copyStream(oldData, out, length);
        AppException.copyStream(moreData, out, bodyLength);

        length = oldData.readShort();
        out.writeShort(length);
        AppException.copyStream(oldData, out, length);
        length = oldData.readShort();
        short linksLength = moreData.readShort();
        int mergedLength = length + linksLength;
        int linkCount = oldData.readShort() + moreData.readShort();
        out.writeShort(mergedLength);
        out.writeShort(linkCount);
        AppException.copyStream(oldData, out, length - 2);
        AppException.copyStream(moreData, out, linksLength - 2);

        out.close();
        this.rawData = newBytes.toByteArray();
        this.readRawData();
        
        this.dataStream.skip(this.bytesRead);
        if (bodyLength == 0 || bodyLength + 2 != 4096) {
            this.removeCommand(readMoreCommand);
        }
    }

    private void wrapText(Font font, int firstLine, int lineCount, int maxWidth) throws IOException {
        char ch;
        int linesToWrap = firstLine + lineCount - this.lineRanges.size();
        if (linesToWrap <= 0) {
            return;
        }
        linesToWrap += 3;
        int lineStart = this.charPos;
        int lineLength = 0;
        int lineWidth = 0;
        // the page links at the end are marked once, by the call that reads the last bytes
        boolean wasRead = this.bytesRead == this.totalLength;
        while (linesToWrap > 0 && (this.bytesRead < this.totalLength || this.charPos < this.charCount)) {
            if (this.charPos < this.charCount) {
                ch = this.charBuffer[this.charPos];
            } else {
                ch = this.readChar();
                if (this.charBuffer.length <= this.charCount) {
                    char[] grown = new char[this.charBuffer.length * 2];
                    System.arraycopy(this.charBuffer, 0, grown, 0, this.charBuffer.length);
                    this.charBuffer = grown;
                }
                this.charBuffer[this.charCount++] = ch;
            }
            ++this.charPos;
            int charWidth = AppException.charWidth(font, ch);
            int nextStart = lineStart + lineLength + 1;
            int breakLine = 0;
            boolean append = false;
            if (charWidth + lineWidth > maxWidth) {
                if (ch == ' ' || ch == 10) {
                    breakLine = 1;
                } else {
                    int lastSpace;
                    if ((lastSpace = AppException.lastIndexOfChar(this.charBuffer, ' ', lineStart, lineStart + lineLength)) != -1) {
                        // wrap at the last space and carry the rest over to the next line
                        int lineEnd = lineStart + lineLength;
                        this.lineRanges.addElement(new int[]{lineStart, lastSpace - lineStart});
                        lineStart = lastSpace + 1;
                        lineLength = lineEnd - lineStart;
                        lineWidth = AppException.charsWidth(font, this.charBuffer, lineStart, lineLength);
                    } else {
                        breakLine = 1;
                        --nextStart;
                    }
                    append = true;
                }
            } else if (ch == 10) {
                breakLine = 1;
            } else {
                append = true;
            }
            if (breakLine != 0) {
                this.lineRanges.addElement(new int[]{lineStart, lineLength});
                --linesToWrap;
                lineStart = nextStart;
                lineLength = 0;
                lineWidth = 0;
            }
            if (!append) continue;
            if (ch == ' ' && lineLength == 0) {
                ++lineStart;
                continue;
            }
            lineWidth += charWidth;
            ++lineLength;
        }
        if (this.bytesRead == this.totalLength && lineLength > 0) {
            this.lineRanges.addElement(new int[]{lineStart, lineLength});
            lineStart += lineLength;
        }
        if (!wasRead && !this.hasMessage() && this.bytesRead == this.totalLength && this.pageOffsets.size() > 0) {
            int pageStart = (Integer) this.pageOffsets.elementAt(this.pageOffsets.size() - 2);
            int pageEnd = (Integer) this.pageOffsets.elementAt(this.pageOffsets.size() - 1);
            boolean hasPrevious = pageStart > 0;
            boolean hasMore = pageEnd < this.totalSize;

            // page links sit at the end of the text
            int markerStart = this.charCount;
            int moreStart = 0;
            if (hasMore) {
                markerStart -= 10;
                moreStart = markerStart;
            }
            if (hasPrevious) {
                markerStart -= 14;
                this.markers.addElement(new int[]{4, markerStart, 13});
            }
            if (hasMore) {
                this.markers.addElement(new int[]{5, moreStart, 9});
            }
        }
        this.charPos = lineStart;
    }

    // decodes one UTF-8 character from the data stream
    private char readChar() throws IOException {
        int first = this.dataStream.read() & 0xFF;
        ++this.bytesRead;
        int value;
        if (first > 127) {
            switch (first >> 4) {
                case 12:
                case 13: {
                    int second = this.dataStream.read() & 0xFF;
                    ++this.bytesRead;
                    checkContinuation(second);
                    value = (first & 0x1F) << 6 | second & 0x3F;
                    break;
                }
                case 14: {
                    int second = this.dataStream.read() & 0xFF;
                    ++this.bytesRead;
                    int third = this.dataStream.read() & 0xFF;
                    ++this.bytesRead;
                    checkContinuation(second);
                    checkContinuation(third);
                    value = (first & 0x0F) << 12 | (second & 0x3F) << 6 | (third & 0x3F) << 0;
                    break;
                }
                default:
                    throw new IOException("InvHB");
            }
        } else {
            value = first;
        }
        return (char) value;
    }

    private static void checkContinuation(int value) throws IOException {
        if ((value & 0xC0) != 128) {
            throw new IOException("UTFInF");
        }
    }

    public final void paintBody(Graphics g) {
        Font bodyFont = super.owner.settings.getPrimaryFont();
        int fontHeight = bodyFont.getHeight();
        Font labelFont = super.owner.settings.getSecondaryFont();
        g.setFont(bodyFont);
        int width = this.getWidth();
        int height = this.getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(1, 0, width, height);
        int y = 0;
        y += this.drawHeader(g, 0, y, width, bodyFont, labelFont);
        int bodyTop = y;
        int attachmentsHeight = this.drawAttachments(g, width, height, bodyFont);
        this.visibleLines = (height - y - attachmentsHeight - 0) / fontHeight;
        g.setColor(0x000000);
        int totalLines = 0;
        if (this.showRecipients) {
            Vector entries = new Vector();
            entries.addElement(new String("To:\u0006"));
            this.parseAddressFields();
            String[] toAddresses = AppException.splitFields(this.toLine);
            for (int i = 0; i < toAddresses.length; ++i) {
                entries.addElement(toAddresses[i]);
            }
            String[] ccAddresses = AppException.splitFields(this.ccLine);
            if (ccAddresses.length != 0) {
                entries.addElement(new String("CC:\u0006"));
                for (int i = 0; i < ccAddresses.length; ++i) {
                    entries.addElement(ccAddresses[i]);
                }
            }
            this.recipientLines = 0;
            for (int i = 0; i < entries.size(); ++i) {
                String entry = (String) entries.elementAt(i);
                char[] chars = AppException.toCharsOrEmpty(entry);
                Vector lines = AppException.wrapLines(chars, chars.length, bodyFont, this.textWidth);
                y += fontHeight * AppException.drawCharLines(g, chars, lines, bodyFont,
                        this.scrollOffset - this.recipientLines > 0 ? this.scrollOffset - this.recipientLines : 0, this.visibleLines,
                        0 + this.leftMargin, y);
                this.recipientLines += lines.size();
            }
            totalLines = this.recipientLines;
        } else {
            try {
                this.wrapText(bodyFont, this.scrollOffset, this.visibleLines, this.textWidth);
            }
            catch (IOException ignored) {
                // malformed text just stops wrapping; the lines so far are still drawn
            }
            g.setFont(bodyFont);
            for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleLines && i < this.lineRanges.size(); ++i) {
                int[] line = (int[]) this.lineRanges.elementAt(i);
                AppException.drawChars(g, this.charBuffer, line[0], line[1], 0 + this.leftMargin, y, Graphics.TOP | Graphics.LEFT);
                this.drawSelection(g, 0, y, line[0], line[0] + line[1]);
                y += fontHeight;
            }
            totalLines = this.lineRanges.size();
            if (this.bytesRead < this.totalLength) {
                // estimate the total from the share of bytes read so far
                totalLines = this.bytesRead == 0 ? 0 : totalLines * this.totalLength / this.bytesRead;
            }
        }
        AppException.drawScrollBar(g, width - this.rightMargin, bodyTop, this.rightMargin, height - bodyTop - attachmentsHeight - 0, totalLines, this.scrollOffset, this.visibleLines);
    }

    private void parseAddressFields() {
        if (this.toLine == null || this.toLine.length() == 0) {
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(this.rawData);
                DataInputStream data = new DataInputStream(bytes);
                this.toLine = data.readUTF();
                this.ccLine = data.readUTF();
            }
            catch (IOException e) {
                this.toLine = "";
                this.ccLine = "";
            }
        }
    }

    private int drawHeader(Graphics g, int x, int y, int width, Font bodyFont, Font labelFont) {
        if (this.hasMessage()) {
            int lineHeight = bodyFont.getHeight();
            int labelHeight = labelFont.getHeight();
            int headerHeight = labelHeight;
            int fromWidth = AppException.stringWidth(labelFont, "From:");
            if (this.showHeader) {
                int subjectWidth = AppException.stringWidth(labelFont, "Subject:");
                int dateWidth = AppException.stringWidth(labelFont, "Date:");
                Vector subjectLines = AppException.wrapLines(this.subjectChars, this.subjectChars.length, bodyFont, width - subjectWidth);
                headerHeight = lineHeight * ((subjectLines.size() == 0 ? 1 : subjectLines.size()) + 2);
                g.setColor(12835327);
                g.fillRect(x + 1, y, width - 2, headerHeight);
                int anchor = Graphics.TOP | Graphics.LEFT;
                x += 4;
                g.setColor(0x000000);
                g.setFont(labelFont);
                AppException.drawString(g, "From:", x, y, anchor);
                g.setFont(bodyFont);
                AppException.drawString(g, this.message.getDisplayName(), x + fromWidth, y, anchor);
                int lineY = y + lineHeight;
                g.setFont(labelFont);
                AppException.drawString(g, "Subject:", x, lineY, anchor);
                if (subjectLines.size() > 0) {
                    lineY += lineHeight * AppException.drawCharLines(g, this.subjectChars, subjectLines, bodyFont, 0, subjectLines.size(), x + subjectWidth, lineY);
                } else {
                    lineY += lineHeight;
                }
                g.setFont(labelFont);
                AppException.drawString(g, "Date:", x, lineY, anchor);
                g.setFont(bodyFont);
                AppException.drawString(g, this.message.formatDate(super.owner.settings.getTimeOffset()), x + dateWidth, lineY, anchor);
            } else {
                g.setColor(12835327);
                g.fillRoundRect(x + 1 , y, width - 2, headerHeight, 15, 15);
                int anchor = Graphics.TOP | Graphics.LEFT;
                x += 4;
                g.setColor(0x000000);
                g.setFont(labelFont);
                AppException.drawString(g, "From:", x, y, anchor);
                g.setFont(bodyFont);
                AppException.drawString(g, this.message.getDisplayName(), x + fromWidth, y, anchor);
            }
            return headerHeight;
        }
        int titleHeight = labelFont.getHeight();
        g.setColor(12835327);
        g.fillRect(x + 1, y, width - 2, titleHeight);
        g.setColor(0x000000);
        g.fillRect(x + 1, y + titleHeight, width - 2, 1);
        int anchor = Graphics.TOP | Graphics.LEFT;
        x += 4;
        String title = this.pageTitle;
        if (title == null || title.length() == 0) {
            title = this.pageUrl;
        }
        g.setFont(bodyFont);
        AppException.drawString(g, title, x, y, anchor);
        if (this.pageOffsets.size() > 0) {
            int linkLines = 0;
            int pageStart = (Integer) this.pageOffsets.elementAt(this.pageOffsets.size() - 2);
            int pageEnd = (Integer) this.pageOffsets.elementAt(this.pageOffsets.size() - 1);
            if (pageStart > 0) {
                ++linkLines;
            }
            if (pageEnd < this.totalSize) {
                ++linkLines;
            }
            // separator lines between the page links and the text
            if (this.scrollOffset < linkLines) {
                int lineY = y + titleHeight + 1;
                lineY += (linkLines - this.scrollOffset) * bodyFont.getHeight();
                g.drawLine(x + 1, lineY, x + width - 1, lineY);
            }
            if (this.bytesRead == this.totalLength && this.lineRanges.size() - (this.scrollOffset + this.visibleLines) < linkLines) {
                int lineY = y + titleHeight + 1 + (this.lineRanges.size() - this.scrollOffset - linkLines) * bodyFont.getHeight();
                g.drawLine(x + 1, lineY, x + width - 1, lineY);
            }
        }
        return titleHeight + 1;
    }

    private int drawAttachments(Graphics g, int width, int height, Font font) {
        if (this.hasMessage()) {
            int lineHeight = font.getHeight();
            int boxHeight = 0;
            String[] names = this.attachments;
            if (names != null && this.showHeader) {
                boxHeight = lineHeight * names.length;
                int top = height - boxHeight;
                g.setColor(11393254);
                g.fillRoundRect(1, top, width - 2, boxHeight, 15, 15);
                g.setColor(16777215);
                ++top;
                g.fillRoundRect(2, top, width - 4, boxHeight - 2, 15, 15);
                for (int i = 0; i < names.length; ++i) {
                    g.setColor(0);
                    AppException.drawString(g, names[i], 4, top, Graphics.TOP | Graphics.LEFT);
                    top += lineHeight;
                }
            }
            return boxHeight;
        }
        return 0;
    }

    public final void onKeyPress(int keyCode, int action) {
        if (action == DOWN) {
            upHeld = false;
            downHeld = true;
        }
        else if (action == UP) {
            downHeld = false;
            upHeld = true;
        }
        if (action == DOWN || action == UP) {
            owner.keyRepeater.setTask(this, upHeld);
        }
    }

    public final void onKeyRelease(int keyCode, int action) {
        owner.keyRepeater.finishTask();
        upHeld = false;
        downHeld = false;
        switch (keyCode) {
            case KEY_NUM0: {
                this.showHeader = !this.showHeader;
                this.repaint();
                return;
            }
            case KEY_NUM1: {
                if (this.message != null && this.message.isInbox()) this.reply();
                return;
            }
            case KEY_NUM2: {
                if (this.message != null && this.message.isInbox()) this.replyAll();
                return;
            }
            case KEY_NUM3: {
                if (this.message != null) this.forwardMessage();
                return;
            }
            case KEY_NUM4: {
                this.confirmDelete();
                return;
            }
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9: {
                return;
            }
        }
        switch (action) {
            case UP:
            case DOWN: {
                break;
            }
            case FIRE: {
                if (this.openSelected(0)) break;
                super.owner.show(super.owner.getMainView());
                break;
            }
            case LEFT: {
                this.folder.previousVisible();
                super.owner.loadMessage(this);
                break;
            }
            case RIGHT: {
                this.folder.moveNext();
                super.owner.loadMessage(this);
                break;
            }
        }
    }

    private boolean hasMessage() {
        if (this.messageArgs != null) return true;
        return false;
    }

    public void handleCommand(Command command) {
        if (command == MessageScreen.backCommand && !this.hasMessage()) {
            super.owner.loadMessage(this);
        }
        else if (command == MessageScreen.forwardCommand) {
            this.forwardMessage();
        }
        else if (command == MessageScreen.inviteSenderCommand) {
            this.inviteSender();
        }
        else if (command.getLabel().startsWith("View ")) {
            this.openAttachment(command);
        }
        else if (command == MessageScreen.composeToCommand) {
            this.openSelected(0);
        }
        else if (command == MessageScreen.saveAddressCommand) {
            this.openSelected(1);
        }
        else if (command == MessageScreen.replyCommand) {
            this.reply();
        }
        else if (command == MessageScreen.emailCommand) {
            this.reply();
        }
        else if (command == MessageScreen.replyAllCommand) {
            this.replyAll();
        }
        else if (command == MessageScreen.backCommand) {
            super.owner.show(super.owner.getMainView());
        }
        else if (command == MessageScreen.deleteCommand) {
            this.confirmDelete();
        }
        else if (command == MessageScreen.recipientsCommand) {
            this.expandRecipients();
        }
        else if (command == MessageScreen.showMessageCommand) {
            this.collapseRecipients();
        }
        else if (command == MessageScreen.readMoreCommand) {
            this.loadMore();
        }
    }

    private void loadMore() {
        AlertCanvas progress = new AlertCanvas(super.owner, this, this, "Getting More", "");
        super.owner.show(progress);
        ActionTask task = new ActionTask(super.owner, this, this, progress, this.message, this.totalLength, 4094, this.markers.size());
        super.owner.midlet.timer.schedule(task, 0);
    }

    private void replyAll() {
        MailMessage original = MailListScreen.unpackItem(this.messageArgs);
        super.owner.composeReply(original, original.subject, "", 3);
    }

    private void reply() {
        MailMessage original = MailListScreen.unpackItem(this.messageArgs);
        super.owner.composeReply(original, original.subject, "", 1);
    }

    private void confirmDelete() {
        ActionTask cancelTask = new ActionTask(7, super.owner, this, null);
        ActionTask deleteTask = new ActionTask(7, super.owner, super.owner.getMainView(), new Object[]{this});
        super.owner.showDialog("Delete?", "Delete this message?", cancelTask, deleteTask, UiController.cancelCommand, UiController.deleteCommand);
    }

    private void expandRecipients() {
        this.showRecipients = true;
        this.removeCommand(recipientsCommand);
        this.addCommand(showMessageCommand);
        this.scrollOffset = 0;
        this.showHeader = true;
        this.repaint();
    }

    private void collapseRecipients() {
        this.showRecipients = false;
        this.removeCommand(showMessageCommand);
        this.addCommand(recipientsCommand);
        this.scrollOffset = 0;
        this.showHeader = true;
        this.repaint();
    }

    public final boolean repeatUp() {
        boolean atTop = false;
        if (this.scrollOffset == 0) {
            this.showHeader = true;
            atTop = true;
        }
        this.scrollOffset = this.scrollOffset == 0 ? 0 : this.scrollOffset - 1;
        this.selectPrevious();
        this.repaint();
        return atTop;
    }

    public final boolean repeatDown() {
        boolean atEnd = false;
        if (this.showHeader) {
            this.showHeader = false;
        } else if (this.showRecipients) {
            if (this.scrollOffset + this.visibleLines <= this.recipientLines) {
                ++this.scrollOffset;
            } else {
                atEnd = true;
            }
        } else {
            if (this.bytesRead >= this.totalLength && this.scrollOffset + this.visibleLines >= this.lineRanges.size()) {
                atEnd = true;
            } else {
                ++this.scrollOffset;
            }
            this.selectNext();
        }
        this.repaint();
        return atEnd;
    }

    public final void run() {
        this.folder.deleteSelected();
    }

    private void inviteSender() {
        MailMessage original = MailListScreen.unpackItem(this.messageArgs);
        super.owner.composeReply(original, "Check out Quillpost!", "Hi!\r\n\r\nI want to let you know about a cool free service called Quillpost which "
                + "lets me get my email and news on my cell phone.  " + "Check it out - I think you'd like it.", 6);
    }

    private void openAttachment(Command command) {
        AlertCanvas returnScreen;
        int index;
        if ((index = this.attachmentCommands.indexOf(command)) >= 0 && index < this.attachments.length) {
            String name = this.attachments[index];
            returnScreen = new AlertCanvas(super.owner, this);
            if (isImageAttachment(name)) {
                MessageScreen.showImage(super.owner, this, returnScreen, this.message, name, this.screenHeight, this.screenWidth, this.colorCount,
                        this.isColor);
            } else if (isPdfAttachment(name)) {
                this.openPage(name, "att://" + this.message.uniqueId + "/" + name, true, 0, 1);
            } else if (isTextAttachment(name)) {
                this.openPage(name, "att://" + this.message.uniqueId + "/" + name, true, 0, 8000);
            } else
                super.errorHandler.logError("at=" + name, null, false);
        }
    }

    private static void showImage(UiController ui, MessageScreen screen, AlertCanvas returnScreen, MailMessage message, String name, int height, int width, int colorCount, boolean isColor) {
        AlertCanvas progress = new AlertCanvas(ui, returnScreen, screen, "Loading Image", "");
        ui.show(progress);
        ActionTask task = new ActionTask(ui, returnScreen, screen, progress, message, name, isColor, colorCount, height, width);
        ui.midlet.timer.schedule(task, 0);
    }

    private void forwardMessage() {
        MailComposer form = new MailComposer(super.owner, "Fwd: " + this.message.subject, "", this.message.uniqueId, 5);
        ContactListScreen.createRecipients(super.owner, form);
    }

    public Command[] commandsFor(int type) {
        if (type == 1) {
            return composeSaveCommands;
        }
        return EMPTY_COMMANDS;
    }

    // swaps the item commands when the selected marker changes type
    private void updateSelection(int previousIndex) {
        if (previousIndex == this.selectedMarker) {
            return;
        }
        int type;
        boolean add;
        if (this.selectedMarker >= 0 && this.selectedMarker < this.markers.size()) {
            int selectedType = ((int[]) this.markers.elementAt(this.selectedMarker))[0];
            boolean changed = true;
            if (previousIndex >= 0 && previousIndex < this.markers.size()) {
                int previousType = ((int[]) this.markers.elementAt(previousIndex))[0];
                if (previousType == selectedType) {
                    changed = false;
                } else {
                    this.setItemCommands(previousType, false);
                }
            }
            if (!changed) {
                return;
            }
            type = selectedType;
            add = true;
        } else {
            if (previousIndex < 0 || previousIndex >= this.markers.size()) {
                return;
            }
            type = ((int[]) this.markers.elementAt(previousIndex))[0];
            add = false;
        }
        this.setItemCommands(type, add);
    }

    private void setItemCommands(int type, boolean add) {
        Command[] commands = this.commandsFor(type);
        for (int i = 0; i < commands.length; ++i) {
            if (add) {
                this.addCommand(commands[i]);
                continue;
            }
            this.removeCommand(commands[i]);
        }
    }

    public boolean isActionable(int[] marker, boolean isLast) {
        if (marker[0] == 1 || marker[0] == 4 || marker[0] == 5 || marker[0] == 3 && this.message.getType() == MailMessage.TYPE_NEWS && isLast) {
            return true;
        }
        return false;
    }

    private void selectPrevious() {
        int previousIndex = this.selectedMarker;
        if (this.selectedMarker > 0) {
            int candidate = this.selectedMarker - 1;
            if (candidate >= 0 && candidate < this.markers.size()) {
                int[] marker = (int[]) this.markers.elementAt(candidate);
                if (this.scrollOffset >= 0 && this.scrollOffset < this.lineRanges.size()) {
                    int[] firstLine = (int[]) this.lineRanges.elementAt(this.scrollOffset);
                    if (marker[1] >= firstLine[0]) {
                        --this.selectedMarker;
                    }
                }
            }
        } else if (this.selectedMarker == 0 && this.scrollOffset == 0 && this.showHeader) {
            --this.selectedMarker;
        }
        this.updateSelection(previousIndex);
    }

    private void selectNext() {
        int previousIndex = this.selectedMarker;
        int candidate = this.selectedMarker + 1;
        if (this.selectedMarker < this.markers.size() - 1 && candidate >= 0 && candidate < this.markers.size()) {
            int[] marker = (int[]) this.markers.elementAt(candidate);
            int lastVisible = this.scrollOffset + this.visibleLines - 1;
            if (lastVisible >= this.lineRanges.size()) {
                lastVisible = this.lineRanges.size() - 1;
            }
            if (lastVisible >= 0 && lastVisible < this.lineRanges.size()) {
                int[] lastLine = (int[]) this.lineRanges.elementAt(lastVisible);
                if (marker[1] + marker[2] <= lastLine[0] + lastLine[1] && marker[1] + marker[2] <= this.charCount) {
                    ++this.selectedMarker;
                }
            }
        }
        this.updateSelection(previousIndex);
    }

    private void drawSelection(Graphics g, int x, int y, int lineStart, int lineEnd) {
        Font font = super.owner.settings.getPrimaryFont();
        int fontHeight = font.getHeight();
        for (int i = 0; i < this.markers.size(); ++i) {
            int[] marker = (int[]) this.markers.elementAt(i);
            int markerStart = marker[1];
            int markerEnd = marker[1] + marker[2];
            int start = -1;
            int length = 0;
            if (markerStart >= lineStart && markerStart < lineEnd) {
                start = markerStart;
                length = lineEnd - start;
            }
            if (markerEnd > lineStart && markerEnd < lineEnd) {
                if (start < lineStart) {
                    start = lineStart;
                }
                length = markerEnd - start;
            }
            if (markerStart <= lineStart && markerEnd >= lineEnd) {
                start = lineStart;
                length = lineEnd - lineStart;
            }
            if (start < 0) continue;
            int left = x + this.leftMargin + AppException.charsWidth(font, this.charBuffer, lineStart, start - lineStart);
            int markerWidth = AppException.charsWidth(font, this.charBuffer, start, length);
            if (i == this.selectedMarker) {
                g.setColor(this.colorCount == 2 ? 0 : 0xFF9900);
                g.fillRect(left, y, markerWidth, fontHeight);
                g.setColor(this.colorCount == 2 ? 0 : 0x333399);
                AppException.drawChars(g, this.charBuffer, start, length, left, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(this.colorCount == 2 ? 0 : 0x333399);
                g.drawLine(left, y + fontHeight, left + markerWidth, y + fontHeight);
            }
            g.setColor(0x000000);
        }
    }

    public final boolean openSelected(int option) {
        if (this.selectedMarker >= 0 && this.markers.size() > 0 && this.selectedMarker < this.markers.size()) {
            int[] marker = (int[]) this.markers.elementAt(this.selectedMarker);
            String text = new String(this.charBuffer, marker[1], marker[2]);
            this.performAction(text, marker[0], option);
            return true;
        }
        return false;
    }

    public void performAction(String text, int type, int option) {
        switch (type) {
            case 3: {
                if (!this.canFetchMore()) break;
                String lower = text.toLowerCase();
                if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                    text = "http://" + text;
                }
                this.openPage("", text, true, 0, 8000);
                break;
            }
            case 1: {
                switch (option) {
                    case 0: {
                        Contact recipient = new Contact("", text, "");
                        MailComposer form = new MailComposer(super.owner);
                        form.returnScreen = this;
                        form.setRecipients(1, new Contact[]{recipient});
                        super.owner.show(form);
                        break;
                    }
                    case 1: {
                        super.owner.newContactWithText(this, null, text);
                        break;
                    }
                }
                break;
            }
            case 5: {
                this.openPage(this.pageTitle, this.pageUrl, false, (Integer) this.pageOffsets.elementAt(this.pageOffsets.size() - 1), this.pageSize);
                break;
            }
            case 4: {
                this.openPage(this.pageTitle, this.pageUrl, false, (Integer) this.pageOffsets.elementAt(this.pageOffsets.size() - 3), this.pageSize);
                break;
            }
            default: {
                super.errorHandler.logError("UCA" + type, null, false);
            }
        }
    }

    private static boolean isTextAttachment(String name) {
        return MessageScreen.hasExtension(name, TEXT_EXTENSIONS);
    }

    private static boolean isPdfAttachment(String name) {
        return MessageScreen.hasExtension(name, PDF_EXTENSIONS);
    }

    private static boolean isImageAttachment(String name) {
        return MessageScreen.hasExtension(name, IMAGE_EXTENSIONS);
    }

    private static boolean hasExtension(String name, String[] extensions) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase();
        for (int i = 0; i < extensions.length; ++i) {
            if (!lower.endsWith(extensions[i]))
                continue;
            return true;
        }
        return false;
    }

    private void openPage(String title, String url, boolean isNew, int offset, int size) {
        this.pageTitle = title;
        this.pageUrl = url;
        this.pageSize = size;
        AlertCanvas progress = new AlertCanvas(super.owner, this, this, "Loading Page", "");
        super.owner.show(progress);
        ActionTask task = new ActionTask(super.owner, this, progress, isNew, 2, url, offset, size);
        super.owner.midlet.timer.schedule(task, 0);
    }

    public final boolean canFetchMore() {
        if (this.message.getType() == MailMessage.TYPE_NEWS && this.selectedMarker == this.markers.size() - 1) {
            return true;
        }
        return false;
    }

}
