/*
 * Models one row of a scrolling list and draws it on a MIDP Graphics canvas. Static factories
 * build each row kind by setting the integer kind and filling the shared fields choice, kindCode,
 * note, title, lines and account, each with a meaning that depends on the kind; rows built from a
 * Message take their kind from its status. A caller sets selected, calls measure with the
 * available width so that height is computed and wrapped text is cached in lines, and then calls
 * paint, which uses that width and those lines. The flags bitmask gates pill drawing, centring and
 * underlining, while some kinds compare flags as a whole number.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListRow {
    /**
     * Shared minimum height for switch and labelled rows: a large bold line plus a medium plain
     * line plus 3, but never below 36. With an 18 px bold font and a 14 px plain font this is
     * max(36, 35) = 36.
     */
    private static final int ROW_MIN_HEIGHT;
    static {
        ROW_MIN_HEIGHT = Math.max(36, AppUtils.largeBoldFont.getHeight() + AppUtils.mediumPlainHeight + 3);
    }

    /**
     * Selects the branch in measure and paint. Kinds without a case in measure keep the height
     * their factory set, and paint draws nothing for kinds it has no case for.
     */
    public final int kind;

    /**
     * Set only by measure, so it is 0 until measure has run.
     */
    private int width;
    public int height;
    /**
     * Meaning depends on the kind: checkbox state (1 or 2, with 2 drawn as checked), an icon id, a
     * packed line count and mode, a horizontal inset, or a display mode.
     */
    public int choice;
    /**
     * Meaning depends on the kind: a row id that picks the caption in drawContent, a maximum
     * length, a minute count or a range. Bit 65536 makes wrapText mask the text with asterisks.
     */
    public int kindCode;
    public boolean selected;

    /**
     * Read through hasFlag, where bit 2 enables the pill, bit 4 centres and bit 8 underlines
     * wrapped lines. Kinds 2 and 5 compare the whole value instead: kind 2 adds a folder line only
     * when flags equals 1, and kind 5 branches on positive, zero or negative.
     */
    public int flags;

    public Message message;
    public String note;
    public String title;

    /**
     * Wrapped text built by wrapText. Recipient rows hold Message objects here instead, and
     * attachment rows hold the name, type and byte array.
     */
    public Vector lines;

    public Account account;

    private Image image;   /* kind 202 */
    public int top;

    private ListRow(int kind) {
        this.kind = kind;
        // Every row starts with bits 1 and 2 set; factories override or clear them afterwards.
        flags = 3;
    }

    public static ListRow fromItem(Message message) {
        // The message status doubles as the row kind, so this one factory serves each message
        // layout that measure and paint handle.
        int kind = message.getStatus();

        ListRow row = new ListRow(kind);
        row.message = message;

        return row;
    }

    public static ListRow switchRow(int color, String name, int which) {
        ListRow row = new ListRow(5);

        row.title = name;
        row.kindCode = which;
        row.choice = color;

        // Id 0x3e (62) is the row whose caption drawContent shows as "Available" in large bold
        // under the title, so it gets two large bold lines plus 3 instead of the shared minimum.
        if (which == 0x3e) {
            row.height = Math.max(36, (AppUtils.largeBoldFont.getHeight() << 1) + 3);
        } else {
            row.height = ListRow.ROW_MIN_HEIGHT;
        }

        return row;
    }

    public static ListRow iconRow(int iconId, Account account, String note, int which) {
        // No height is set here; measure derives it from the large font, the selection and the low
        // byte of the icon id.
        ListRow row = new ListRow(6);

        row.account = account;
        row.title = note;
        row.kindCode = which;
        row.choice = iconId;

        return row;
    }

    public static ListRow labeledRow(int iconId, String text, String url, int which) {
        ListRow row = new ListRow(7);

        row.title = text;
        row.note = url;
        row.kindCode = which;
        row.choice = iconId;
        row.height = ListRow.ROW_MIN_HEIGHT;

        return row;
    }

    public static ListRow accountRow(Account account) {
        ListRow row = new ListRow(8);

        row.account = account;
        // Two medium lines, one for the account name and one for its subtitle.
        row.height = AppUtils.mediumPlainHeight << 1;

        return row;
    }

    public static ListRow gridRow(String title, String lines, int lineCount, int mode, int range) {
        ListRow row = new ListRow(102);

        row.title = title;
        row.note = lines;
        // Packs two 16-bit values into choice: the line count in the low half and the mode in the
        // high half. For example, lineCount 3 with mode 1 gives 0x00010003. measure and paint read
        // only the low half, which sets the minimum number of visible lines.
        row.choice = (lineCount & 0xffff) | ((mode & 0xffff) << 16);
        row.kindCode = range;

        return row;
    }

    public static ListRow checkRow(String text, boolean checked) {
        ListRow row = new ListRow(103);

        row.title = text;

        // 2 means checked, which matches drawCheckBox(choice == 2) in paint and the flip in
        // toggleChoice.
        row.choice = checked ? 2 : 1;
        row.height = AppUtils.mediumPlainHeight + 1;

        return row;
    }

    public static ListRow choiceRow(int choice, String label, Account account, boolean writable) {
        ListRow row = new ListRow(104);

        row.choice = choice;
        row.account = account;
        row.title = label;

        row.height = (AppUtils.mediumPlainHeight << 1) + 5;

        // Rows that cannot be written have bit 1 cleared.
        if (!writable) {
            row.clearFlag(1);
        }

        return row;
    }

    public static ListRow recipientRow(String title, Vector contacts, Message holder, boolean canEdit) {
        ListRow row = new ListRow(105);

        row.title = title;

        // Holds Message objects, not strings. measure counts them and paint draws each one's
        // display name, and measure never wraps text for this kind.
        row.lines = contacts;

        row.message = holder;

        if (!canEdit) {
            row.clearFlag(1);
        }

        return row;
    }

    public static ListRow spacerRow() {
        ListRow row = new ListRow(106);

        // With no case in measure or paint, this class leaves the row's height at 0 and draws
        // nothing for it.
        row.flags = 0;

        return row;
    }

    public static ListRow attachmentRow(String name, String type, byte[] bytes) {
        ListRow row = new ListRow(107);

        row.lines = new Vector();

        // Stored by position: index 0 is the name, 1 the type and 2 the raw bytes.
        row.lines.addElement(name);
        row.lines.addElement(type);
        row.lines.addElement(bytes);

        StringBuffer sb = new StringBuffer(name);
        sb.append(" (");
        // Integer division by 1000, so 2500 bytes shows as "(2k)" and anything under 1000 bytes
        // shows as "(0k)".
        sb.append(bytes.length / 1000);
        sb.append("k");
        sb.append(')');

        row.title = sb.toString();
        row.height = Math.max(AppUtils.mediumPlainHeight, 12) + 1;

        return row;
    }

    public static ListRow localTimeRow(int minutes) {
        ListRow row = new ListRow(108);

        row.title = "Local Time: ";
        // paint shifts the clock by (kindCode - AppUtils.timeOffsetMinutes) minutes to show this
        // zone's time.
        row.kindCode = minutes;

        row.height = AppUtils.mediumPlainHeight + 2;

        return row;
    }

    public static ListRow textRow(int inset, String label, String value, int maxlen) {
        ListRow row = new ListRow(109);

        // The inset goes in choice and the maximum length in kindCode; paint draws only the title
        // and the note, as label and framed value.
        row.choice = inset;
        row.title = label;
        row.note = value;
        row.kindCode = maxlen;

        row.height = AppUtils.mediumPlainHeight + 2;

        return row;
    }

    public static ListRow textBlock(String text) {
        ListRow row = new ListRow(201);

        row.note = text;
        // Horizontal inset in pixels. measure wraps to width minus twice this, and paint starts
        // the lines at x = choice.
        row.choice = 2;
        row.flags = 1;

        return row;
    }

    public static ListRow imageRow(Image image) {
        ListRow row = new ListRow(202);

        row.image = image;
        row.flags = 1;
        // Row height matches the image exactly, and paint centres the image both ways.
        row.height = image.getHeight();

        return row;
    }

    public static ListRow separatorRow(int gap) {
        ListRow row = new ListRow(203);

        row.height = 5;
        row.flags = 1;

        return row;
    }

    public static ListRow headerRow(String title, int maxlen, boolean centered) {
        ListRow row = new ListRow(204);

        row.title = title;
        row.height = AppUtils.mediumPlainHeight + 5;
        row.kindCode = maxlen;

        if (centered) {
            // Bit 4 makes drawPill centre the pill across the row width.
            row.setFlag(4);
        }

        return row;
    }

    public static ListRow dividerRow() {
        ListRow row = new ListRow(205);

        row.height = 4;
        row.flags = 1;

        return row;
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public final void setFlag(int v) {
        flags |= v;
    }

    public final void clearFlag(int v) {
        flags &= ~1;
    }

    public final void toggleFlag(int v) {
        flags ^= 1;
    }

    /**
     * Stores width for paint and computes height for kinds whose size depends on content,
     * selection or width. Text is wrapped only when lines is null, so a later call with a
     * different width reuses the old wrap until setNote clears it.
     */
    public final void measure(int width) {
        this.width = width;

        switch (kind) {
            case 3:
                // A selected row shows name, email and, when no checkbox is shown (choice 0), the
                // subject, each on its own medium line, plus 1 px. paint uses the same conditions.
                // For example, with name and email present and a 14 px font the height is 1 + 14 +
                // 14 = 29.
                if (selected) {
                    height = 1;
                    if (message.hasName()) {
                        height += AppUtils.mediumPlainHeight;
                    }
                    if (message.email.length() > 0) {
                        height += AppUtils.mediumPlainHeight;
                    }
                    if (message.subject.length() > 0 && choice == 0) {
                        height += AppUtils.mediumPlainHeight;
                    }
                } else {
                    height = AppUtils.mediumPlainHeight + 1;
                }
                break;

            case 6:
                height = AppUtils.largePlainFont.getHeight() + 3;
                if (selected && account != null) {
                    height += AppUtils.mediumPlainHeight;
                }
                // A non-negative choice raises the height to its low byte plus 6. For example,
                // icon id 0x1820 has low byte 32, which gives max(height, 38).
                if (choice >= 0) {
                    height = Math.max(height, (choice & 0xff) + 6);
                }
                break;

            case 0:
            case 1:
                height = (AppUtils.mediumPlainHeight << 1) + 1;
                break;

            case 2:
                if (lines == null) {
                    wrapText(message.email, width - 4);
                }
                // One line for the name plus one per wrapped line, plus 3 px for the divider bar
                // that paint draws at height - 2. When flags is exactly 1 a folder line adds one
                // more. For example, two wrapped lines at 14 px give 45, or 59 with the folder
                // line.
                height = 3 + AppUtils.mediumPlainHeight * (lines.size() + 1);
                if (flags == 1) {
                    height += AppUtils.mediumPlainHeight;
                }
                break;

            case 105:
                height = 5 + AppUtils.mediumPlainHeight * (lines.size() + 1);
                break;

            case 201:
                if (lines == null) {
                    wrapText(note, width - (choice << 1));
                }
                height = AppUtils.mediumPlainHeight * lines.size();
                break;

            case 102:
                if (lines == null) {
                    // The wrap width leaves room for the frame that paint draws from x 5 to width
                    // - 5 and for the text that starts at x 8.
                    wrapText(note, width - 15);
                }
                // The bold title, 3 px, then at least the packed line count of medium lines. For
                // example, with bold 15, plain 14, lineCount 3 and one wrapped line: 15 + 3 + 14 *
                // 3 = 60.
                height = AppUtils.mediumBoldHeight + 3 + AppUtils.mediumPlainHeight * (Math.max(choice & 0xffff, lines.size()));
                break;
        }
    }

    /**
     * Draws the row with its top-left corner at the origin of g, using the width and lines from
     * the last measure call.
     */
    public final void paint(Graphics g) {
        int i;

        switch (kind) {
            case 0: {
                int color = fillBackground(g, height);
                // The icon id is chosen from message flags 2 and 1. The date that drawRightText
                // draws on this same top line is backed with the row colour, so it covers the end
                // of a long name.
                if (message.isFlagSet(2)) {
                    i = message.isFlagSet(1) ? 0x441414 : 0x14441414;
                } else {
                    i = message.isFlagSet(1) ? 0x3c441414 : 0x28441414;
                }
                AppUtils.drawIcon(g, i, 15, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0);
                g.setFont(AppUtils.mediumPlainFont);
                g.drawString(message.name, 30, 0, Graphics.LEFT | Graphics.TOP);
                g.setColor(0x647eae);
                g.drawString(message.email, 30, AppUtils.mediumPlainHeight, Graphics.LEFT | Graphics.TOP);
                drawRightText(g, color, 0);
                drawBottomLine(g);
                break;
            }

            case 1: {
                int color = fillBackground(g, height);
                g.setColor(0);
                g.setFont(AppUtils.mediumPlainFont);
                g.drawString(message.email, 2 + 3, 0, Graphics.LEFT | Graphics.TOP);
                g.setColor(0x888888);
                g.drawString(message.folder.name, 3 + 2, AppUtils.mediumPlainHeight, Graphics.LEFT | Graphics.TOP);
                // Here the date goes on the second line, next to the folder name.
                drawRightText(g, color, AppUtils.mediumPlainHeight);
                drawBottomLine(g);
                break;
            }

            case 2: {
                // The background stops 3 px short of height, leaving the strip where the divider
                // bar is drawn.
                int color = fillBackground(g, height - 3);

                int y = 0;
                if (flags == 1) {
                    g.setColor(0x888888);
                    g.drawString(message.folder.name, 5, 0, Graphics.LEFT | Graphics.TOP);
                    y = AppUtils.mediumPlainHeight;
                }

                g.setColor(0x647eae);
                g.drawString(message.name, 2 + 3, y, Graphics.LEFT | Graphics.TOP);
                drawRightText(g, color, y);
                drawLines(g, 2 + 3, y + AppUtils.mediumPlainHeight);

                /* divider bar */
                g.setColor(0x647eae);
                g.drawLine(width / 4, height - 2, width * 3 / 4, height - 2);
                break;
            }

            case 3: {
                int x = 5, y = 0;

                fillBackground(g, height);

                // A non-zero choice shows a checkbox and moves the text right by the box size plus
                // 6.
                if (choice != 0) {
                    AppUtils.drawCheckBox(g, 3, 3, choice == 2, selected);
                    x += 3 + AppUtils.boxSize + 3;
                }

                g.setFont(AppUtils.mediumPlainFont);
                g.setColor(0);

                if (!selected) {
                    g.drawString(message.getDisplayName(), x, y, Graphics.LEFT | Graphics.TOP);
                } else {
                    if (message.hasName()) {
                        g.drawString(message.name, x, y, Graphics.LEFT | Graphics.TOP);
                        y += AppUtils.mediumPlainHeight;
                    }
                    if (message.email.length() > 0) {
                        g.drawString(message.email, x, y, Graphics.LEFT | Graphics.TOP);
                        y += AppUtils.mediumPlainHeight;
                    }
                    if (message.subject.length() > 0 && choice == 0) {
                        g.drawString(message.subject, x, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
                drawBottomLine(g);
                break;
            }

            case 5: {
                int x = width - 18, y = height - 10;

                // When flags is positive, a grey 18 px tab at the right edge gets a white
                // left-pointing arrow, and a rounded box flags pixels tall is drawn below the row.
                // When flags is 0, the tab is only outlined and the arrow points right. When flags
                // is negative there is no tab and x becomes the full width.
                if (flags > 0) {
                    g.setColor(0x00cccccc);
                    AppUtils.fillRoundBox(g, x, 0, 18, height);
                    AppUtils.fillRoundBox(g, 5, height, width - 5, flags);

                    g.setColor(0x00888888);
                    AppUtils.drawRoundBox(g, x, 0, 18, height);
                    AppUtils.drawRoundBox(g, 5, height, width - 5, flags);

                    g.setColor(0x00cccccc);
                    g.fillRect(x - 10, y, 28, 20);
                    g.setColor(0x00888888);
                    g.drawLine(width, y, width, height + 10);

                    int arrowX = x + 11;
                    g.setColor(0x00ffffff);
                    g.fillTriangle(arrowX, 12, arrowX, 24, arrowX - 6, 18);
                    g.setColor(0x00888888);
                    g.drawLine(arrowX, 12, arrowX, 24);
                    g.drawLine(arrowX, 12, arrowX - 6, 18);
                    g.drawLine(arrowX, 24, arrowX - 6, 18);
                } else if (flags == 0) {
                    g.setColor(0x888888);
                    AppUtils.drawRoundBox(g, x, 0, 18, height);

                    int arrowX = x + 7;
                    g.drawLine(arrowX, 12, arrowX, 24);
                    g.drawLine(arrowX, 12, arrowX + 6, 18);
                    g.drawLine(arrowX, 24, arrowX + 6, 18);
                } else {
                    x = width;
                }
                // x is passed as the button width, so the button and its clipped title stop where
                // the tab begins.
                drawContent(g, x, y, AppUtils.largeBoldFont, true);
                break;
            }

            case 6: {
                i = 0;
                // Bits 8–15 of the icon id give the icon slot width passed to drawContent; for
                // 0x1820 that is 24.
                if (choice > 0) {
                    i = (choice >> 8) & 0xff;
                }
                drawContent(g, width, i, AppUtils.largePlainFont, selected);
                break;
            }

            case 8: {
                fillBackground(g, height);
                String text = account.name;
                g.setColor(0);
                g.setFont(AppUtils.mediumPlainFont);
                g.drawString(text, 2 + 3, 0, Graphics.LEFT | Graphics.TOP);
                g.setColor(0x647eae);
                text = account.subtitle();
                // The second line is drawn only when the account has a subtitle.
                if (text != null) {
                    g.drawString(account.subtitle(), 2 + 3, AppUtils.mediumPlainHeight, Graphics.LEFT | Graphics.TOP);
                }
                drawBottomLine(g);
                break;
            }

            case 7:
                drawContent(g, width, 30, AppUtils.largeBoldFont, true);
                break;

            case 103: {
                AppUtils.drawCheckBox(g, 3, 3, choice == 2, selected);
                g.setColor(0);
                g.setFont(AppUtils.mediumPlainFont);
                g.drawString(title, AppUtils.mediumPlainHeight, 0, Graphics.LEFT | Graphics.TOP);
                break;
            }

            case 104: {
                i = 0;
                int x = 8;
                // choice 1 shows the title with a "Change" pill and the account name below it at x
                // 5. Any other value shows the plain title with the name at x 8, and choice 2 also
                // frames the name.
                if (choice == 1) {
                    i = drawCaptionButton(g, "Change");
                    x = 5;
                } else {
                    g.setColor(0);
                    g.setFont(AppUtils.mediumPlainFont);
                    g.drawString(title, 4 - 2, 0, Graphics.LEFT | Graphics.TOP);
                    i = AppUtils.mediumPlainHeight;
                }
                if (account != null) {
                    if (choice == 2) {
                        drawFrame(g, true, 3 + 2, i, 2 + 2 + AppUtils.mediumPlainFont.stringWidth(account.name), AppUtils.mediumPlainHeight);
                    }
                    g.setColor(0);
                    g.drawString(account.name, x, i, Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            case 102:
                g.setColor(0);
                g.setFont(AppUtils.mediumBoldFont);
                g.drawString(title, 3 - 1, 0, Graphics.LEFT | Graphics.TOP);

                i = AppUtils.mediumBoldHeight;
                drawFrame(g, false, 5, i, width - 10, AppUtils.mediumPlainHeight * Math.max(choice & 0xffff, lines.size()));
                drawLines(g, 3+ 3 + 2, i);
                break;

            case 105: {
                // drawCaptionButton returns the y just below the pill, which is where the list of
                // recipient names starts.
                i = drawCaptionButton(g, lines.size() == 0 ? "Add Recipients" : "Edit");
                for (Enumeration enu = lines.elements(); enu.hasMoreElements(); i += AppUtils.mediumPlainHeight) {
                    g.drawString(((Message) enu.nextElement()).getDisplayName(), 2 + 3, i, Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            case 107: {
                AppUtils.drawIcon(g, 0x480c0c0c, 2, height / 2, Graphics.LEFT | Graphics.VCENTER);

                // Vertically centres a single medium line in the row.
                int y = (height - AppUtils.mediumPlainHeight) / 2;
                g.setColor(0);
                g.setFont(AppUtils.mediumPlainFont);
                g.drawString(title, 17, y, Graphics.LEFT | Graphics.TOP);

                if (selected) {
                    // When selected, a double blue rectangle wraps the icon and title, ending 5 px
                    // past the text.
                    int x = 17 + AppUtils.mediumPlainFont.stringWidth(title) + 5;
                    g.setColor(0x0070c0);
                    g.drawRect(0, 0, x, height);
                    g.drawRect(1, 1, x - 2, height - 2);
                }
                break;
            }

            case 108:
                // For example, kindCode 120 with an offset of 60 adds 60 * 60000 = 3,600,000 ms.
                // The long literal keeps the multiplication in long arithmetic.
                drawLabelValue(g, AppUtils.formatTime(AppUtils.getClockTime() + (kindCode - AppUtils.timeOffsetMinutes) * 60000L));
                break;

            case 109:
                drawLabelValue(g, note);
                break;

            case 205: /* divider */
                g.setColor(0x888888);
                g.drawLine(2, 2, width - 2, 2);
                break;

            case 201: /* text block */
                fillBackground(g, height);
                drawLines(g, choice, 0);
                break;

            case 202: { /* image */
                g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }

            case 204: { /* header */
                drawPill(g, title, 2);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Paints the row background over the given height and returns its colour, so callers can
     * repaint patches in the same shade. Selection takes precedence; otherwise kinds 0 and 1 get a
     * tint while message flag 1 is unset, and every other case is white.
     */
    private int fillBackground(Graphics g, int height) {
        int color = 0xffffff;
        if (selected) {
            color = 0xf3eba1;
        } else if ((kind == 0 || kind == 1) && !message.isFlagSet(1)) {
            color = 0xbbddff;
        }

        g.setColor(color);
        g.fillRect(0, 0, width, height);

        return color;
    }

    /**
     * Right-aligns the message date at the row's right edge. It first fills a box 5 px wider than
     * the text with the background colour, so anything drawn underneath is covered.
     */
    private void drawRightText(Graphics g, int color, int y) {
        String text = message.getDateString();
        int i = AppUtils.mediumPlainFont.stringWidth(text);
        g.setColor(color);
        g.fillRect(width - i - 5, y, i + 5, AppUtils.mediumPlainHeight);
        g.setColor(0x888888);
        g.drawString(text, width, y, Graphics.RIGHT | Graphics.TOP);
    }

    private void drawBottomLine(Graphics g) {
        g.setColor(0x888888);
        g.drawLine(0, height - 1, width, height - 1);
    }

    /**
     * Kind 7 gets a flat full-width background only when selected, plus a bottom line. Other kinds
     * get a white rounded box buttonWidth wide, with a thick blue border when selected. A positive
     * choice puts the icon centred in an iconWidth slot and moves the text past it. The title is
     * vertically centred unless there is a caption, in which case the title moves to y 3 and the
     * caption sits just below it.
     */
    private void drawContent(Graphics g, int buttonWidth, int iconWidth, Font font, boolean withCaption) {
        if (kind == 7) {
            if (selected) {
                g.setColor(0xf3eba1);
                g.fillRect(0, 0, width, height);
            }
        } else {
            g.setColor(0xffffff);
            AppUtils.fillRoundBox(g, 0, 0, buttonWidth, height);
            if (selected) {
                g.setColor(0x0070c0);
                AppUtils.drawThickRoundBox(g, 0, 0, buttonWidth, height);
            } else {
                g.setColor(0x888888);
                AppUtils.drawRoundBox(g, 0, 0, buttonWidth, height);
            }
        }

        int x = 5;
        if (choice > 0) {
            AppUtils.drawIcon(g, choice, 5 + iconWidth / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            x = 5 + (iconWidth + 5);
        }

        g.setColor(0);
        int y = (height - font.getHeight()) / 2;

        if (withCaption) {
            String caption = null;
            g.setFont(AppUtils.mediumPlainFont);
            if (account != null) {
                caption = account.subtitle();
            } else if (kindCode == 1) {
                caption = AppUtils.unreadLabel(RecordCache.inboxStore.unreadCount, null);
            } else if (kindCode == 2) {
                caption = AppUtils.unreadLabel(RecordCache.feedStore.unreadCount, null);
            } else if (kindCode == 62) {
                caption = "Available";
                g.setFont(AppUtils.largeBoldFont);
            }

            if (caption != null) {
                y = 3;
                g.drawString(caption, x, 3 + font.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setFont(font);

        /* keep the title inside the button */
        if (kind != 7) {
            g.setClip(0, 0, buttonWidth, height);
        }
        g.drawString(title, x, y, Graphics.LEFT | Graphics.TOP);

        if (kind == 7) {
            // The note starts 10 px after the end of the title.
            x += font.stringWidth(title) + 10;
            g.setColor(0x888888);
            if (note != null) {
                g.drawString(note, x, y, Graphics.LEFT | Graphics.TOP);
            }
            g.drawLine(0, height - 1, width, height - 1);
        }
    }

    /**
     * Draws the title, then the value inside a frame directly to its right; drawFrame fills that
     * frame when the row is selected.
     */
    private void drawLabelValue(Graphics g, String value) {
        g.setColor(0);
        g.setFont(AppUtils.mediumPlainFont);
        g.drawString(title, 2, 1, Graphics.LEFT | Graphics.TOP);
        int i = AppUtils.mediumPlainFont.stringWidth(title) + 2;

        drawFrame(g, true, i, 1, AppUtils.mediumPlainFont.stringWidth(value) + 4, height - 2);

        g.setColor(0);
        g.drawString(value, i + 3, 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the title in medium bold, vertically centred in a medium line plus 5, then a pill 4 px
     * after it, and returns drawPill's result as the y for the content below. For example, with
     * plain 14 and bold 15 the top offset is (19 - 15) / 2 = 2.
     */
    private int drawCaptionButton(Graphics g, String text) {
        int i = ((AppUtils.mediumPlainHeight + 5) - AppUtils.mediumBoldHeight) / 2;

        g.setColor(0);
        g.setFont(AppUtils.mediumBoldFont);

        g.drawString(title, 2, i, Graphics.LEFT | Graphics.TOP);
        return drawPill(g, text, 2 + AppUtils.mediumBoldFont.stringWidth(title) + 4);
    }

    /**
     * The pill is a rounded label w = text width + 16 wide and h = medium line + 1 tall, drawn at
     * y 2. Bit 4 centres it across the row, and nothing is drawn unless bit 2 is set. It returns h
     * + 2 either way, so the layout below does not depend on bit 2.
     */
    private int drawPill(Graphics g, String text, int x) {
        int w, h;

        w = AppUtils.mediumPlainFont.stringWidth(text) + 16;
        h = AppUtils.mediumPlainHeight + 1;

        g.setFont(AppUtils.mediumPlainFont);

        if (hasFlag(4)) {
            x = (width - w) / 2;
        }

        if (hasFlag(2)) {
            if (selected) {
                g.setColor(0xbbddff);
                AppUtils.fillRoundBox(g, x, 2, w, h);

                g.setColor(0x0070c0);
                AppUtils.drawThickRoundBox(g, x, 2, w, h);
            } else {
                g.setColor(0x888888);
                AppUtils.drawRoundBox(g, x, 2, w, h);
            }

            g.setColor(0);
            g.drawString(text, x + 3 + 5, 2, Graphics.LEFT | Graphics.TOP);
        }
        return h + 2;
    }

    /**
     * A selected frame is filled if color is true and gets a blue outer rectangle one pixel
     * outside. The inner rectangle is drawn last in the current colour, which is blue when
     * selected and grey otherwise.
     */
    private void drawFrame(Graphics g, boolean color, int x, int y, int w, int h) {
        if (selected) {
            if (color) {
                g.setColor(0xbbddff);
                g.fillRect(x, y, w, h);
            }
            g.setColor(0x0070c0);
            g.drawRect(x - 1, y - 1, w + 2, h + 2);
        } else {
            g.setColor(0x888888);
        }
        g.drawRect(x, y, w, h);
    }

    /**
     * Draws each cached line one medium height apart starting at (x, y). Bit 8 draws them in blue
     * with a line at baselineOffset under each.
     */
    private void drawLines(Graphics g, int x, int y) {
        int anchor = Graphics.LEFT | Graphics.TOP;
        // Centring moves x to mid-row and anchors with HCENTER | TOP.
        if (hasFlag(4)) {
            x += width / 2;
            anchor = Graphics.HCENTER | Graphics.TOP;
        }
        boolean underline = hasFlag(8);
        g.setColor(underline ? 0x0070c0 : 0);
        g.setFont(AppUtils.mediumPlainFont);

        for (Enumeration enu = lines.elements(); enu.hasMoreElements(); ) {
            String text = (String) enu.nextElement();
            g.drawString(text, x, y, anchor);

            if (underline) {
                int endX = x + AppUtils.mediumPlainFont.stringWidth(text);
                g.drawLine(x, y + AppUtils.baselineOffset, endX, y + AppUtils.baselineOffset);
            }
            y += AppUtils.mediumPlainHeight;
        }
    }

    /**
     * Greedy wrap of str into lines no wider than width pixels in the medium plain font. It breaks
     * at '\n', and when a line overflows it breaks at the last space after the line start, or
     * mid-word if there is none; leading spaces of a line are dropped. Example at 6 px per
     * character and width 30: "ab cdef" overflows at 'e', breaks at the space to give "ab", skips
     * the space, and ends with "cdef".
     */
    private void wrapText(String str, int width) {
        lines = new Vector();
        boolean masked;

        Font font = AppUtils.mediumPlainFont;
        int len = str.length(), start = 0, w = 0;
        // When masked, c stays '*' at every position, so widths are measured with '*' and newlines
        // and spaces are not treated specially. Emitted lines are runs of asterisks with the same
        // lengths as the real text.
        masked = (kindCode & 65536) != 0;
        char c = '*';
        String line;
        for (int i = 0; i < len; i++) {
            if (!masked) {
                c = str.charAt(i);
            }
            if (c == '\n') {
                lines.addElement(str.substring(start, i));
                start = i + 1;
                w = 0;
            } else if (c == ' ' && w == 0) {
                start++;
            } else {
                int cw = font.charWidth(c);
                if (w + cw > width) {
                    int j = str.lastIndexOf(32, i);
                    if (j > start) {
                        // Moving back to the space carries the whole word to the next line; if
                        // that space is at or before the line start, the break stays at i.
                        i = j;
                    }
                    if (masked) {
                        line = AppUtils.repeatAsterisks((char) 42, i - start);
                    } else {
                        line = str.substring(start, i);
                    }
                    lines.addElement(line);
                    start = i;
                    w = 0;
                    // Makes the loop re-read the character at the break, so a space there is
                    // dropped as a leading space and an overflowing character starts the next
                    // line's width.
                    i--;
                } else {
                    w = w + cw;
                }
            }
        }

        // Adds the remainder, and an empty str still yields one empty line, so measure always
        // counts at least one line.
        if (start < len || lines.size() == 0) {
            if (masked) {
                line = AppUtils.repeatAsterisks((char) 42, len - start);
            } else {
                line = str.substring(start);
            }
            lines.addElement(line);
        }
    }

    /**
     * Clearing lines makes the next measure call wrap the new note.
     */
    public final void setNote(String str) {
        note = str;
        lines = null;
    }

    /**
     * Flips a checkbox between 1 and 2; any other value, including 0, becomes 2, which is checked.
     */
    public final void toggleChoice() {
        choice = (choice == 2) ? 1 : 2;
    }
}
