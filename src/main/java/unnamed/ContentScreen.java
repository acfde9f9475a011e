/*
 * Lays out a message, feed post, web page, plain text or log as a list of line blocks made of int
 * drawing commands, then paints and navigates them. The factory methods fill the contents array,
 * whose index meaning depends on the screen id. layout() walks those strings through layoutText,
 * which parses markup, wraps words and flushes one block per line with endBlock while scrollLength
 * grows by each line's height; it also records every selectable link. drawContent replays the
 * blocks from topBlock downward, and handleFire moves the selection among links, scrolls by block
 * tops, or fires the selected link through handleAction. Blocks and links exist only after
 * layout() has run, and each rebuild replaces them.
 */
package unnamed;

import com.flurry.client.FClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen ids 20 to 24 are passed to the superclass and select both the contents layout that
 * layout() expects and the commands offered in addCommands.
 */
public final class ContentScreen extends BaseScreen {

  /**
   * Indexed by the argument of command 9; layout passes cid - 3, so entry i labels contents[i + 3]
   * on the mail screen.
   */
  private static final String[] HEADER_LABELS = new String[] {
    "From: ",
    "To: ",
    "Cc: ",
    "Bcc: ",
    "Subject: ",
    "Date: "
  };

  /*
    Each block is one line: [0] is its top y, followed by layout commands.

    commandType  arguments
    1            source, x, start, length                    (plain text)
    2            source, x, width, start, length, linkIndex  (link or underlined text)
    3            style, size                                 (set font)
    4            rgb                                         (set color)
    5            rgb                                         (fill line background)
    6            rgb, x                                      (horizontal rule)
    7            rgb, x                                      (vertical side lines)
    8            width, linkIndex                            (attachment toggle button)
    9            label index                                 (header label)
    10           depth                                       (quote bars)
   */

  private static final int COLOR_RESET[]          = new int[] { 0x4, 0 };
  /**
   * Font reset is style 0 at size 0, which drawContent turns into a plain medium proportional
   * font, and the color reset sets black; layoutText appends these before ending a line so the
   * next block starts in the default state.
   */
  private static final int FONT_RESET[]           = new int[] { 0x3, 0, 0 };

  /**
   * Gray rule from x 0 to w - 5; the attachment variant starts at x 3, so its rule ends at w - 8
   * and is inset on both sides.
   */
  private static final int HEADER_STYLE1[]        = new int[] { 0x6, 0x888888, 0 };
  /**
   * Light blue line background; the header variant fills first and then switches the text color to
   * gray, because the fill command resets the color to black.
   */
  private static final int BODY_STYLE1[]          = new int[] { 0x5, 0xE0E0FF };
  private static final int ATTACH_HEADER_STYLE1[] = new int[] { 0x6, 0x888888, 3 };
  private static final int BODY_HEADER_STYLE1[]   = new int[] { 0x5, 0xE0E0FF, 0x4, 0x888888 };

  /**
   * Strings that commands 1 and 2 index by source number and draw by character offset, so any
   * entry that is replaced needs a new layout before the next paint, or old offsets would point
   * into the new text.
   */
  private String contents[];
  private final Message message;
  /**
   * Paging state: layout adds a Previous Page line only when offset > 0, and a Next Page line only
   * when offset + extent < total.
   */
  private int total;
  public int offset, extent;
  /**
   * Five arrays of alternating name and address (From, To, Cc, Bcc, Reply-To); only openReading
   * sets them.
   */
  private String headerPairs[][];
  private Item attachments[];

  private Vector blocks; // int[] per line, [0] = top y
  private int[] layoutBuffer; // used here to generate blocks from text
  private int layoutLength; // length of layoutBuffer to be written to blocks in this pass
  /**
   * Index of the first block drawn; the scroll methods keep scrollOffset equal to that block's
   * top.
   */
  private int topBlock;

  /**
   * Each entry is [kind, first block, last block, ...]; kind 1 adds the action number, and kinds 2
   * to 5 add contents index, start and length of the link's target text.
   */
  private Vector links;
  /**
   * Index into links, or -1 for no selection.
   */
  private int selectedLink;
  /**
   * True only while the selected link counts as visible; drawContent highlights a text link only
   * in that case.
   */
  private boolean linkFocused;
  private String attachmentToggleLabel;

  private boolean showDetails;
  private boolean attachmentsShown;

  /**
   * Shared setup for all factories; the caller fills contents and the paging fields before calling
   * rebuildCommands, and the context command maps Back to action 54.
   */
  private ContentScreen(FClient client, int type, Message message,
    int offset, int extent, String title)
  {
    super(client, type);

    this.message = message;
    this.title = title;
    this.offset = offset;
    this.extent = extent;

    topBlock = 0;
    showDetails = false;
    selectedLink = -1;
    linkFocused = false;
    setContextCommand("Back", 54);
  }

  //########################################################################
  //# INTERFACE
  //########################################################################

  /**
   * Creates the screen for reading a mail message (type 20, title "Reading").
   * <BR>offset, extent and total are used for paging.
   */
  public static ContentScreen openReading(FClient client, Message message,
    int total, int offset, int extent, String from[], String to[], String cc[],
    String bcc[], String replyTo[], String body, Item attachments[])
  {
    // Mail screen contents are [0] body, [1] and [2] page links, [3]..[6] formatted From, To, Cc
    // and Bcc, [7] and [8] further header values, [9] the "(Multiple)" text drawn by the collapsed
    // header link, and [10] the attachment list markup.
    ContentScreen screen = new ContentScreen(client, 20, message, offset, extent, "Reading");

    screen.total = total;
    screen.headerPairs = new String[][] { from, to, cc, bcc, replyTo };
    // "<l 1 N>" makes a link that fires action N and "<r/>" draws a rule; layoutText interprets
    // both because addSeparator lays these entries out with word wrap on.
    screen.contents = new String[] {
      body,
      "<l 1 54>Previous Page</l>\n<r/>\n",
      "<r/>\n<l 1 79>Next Page</l>",
      formatRecipients(from),
      formatRecipients(to),
      formatRecipients(cc),
      formatRecipients(bcc),
      message.email,
      AppUtils.formatDateWithYear(message.date),
      "(Multiple)",
      formatAttachments("eatt", message.key.longValue(), attachments, false)
    };
    // Must come before rebuildCommands, because addCommands reads attachmentsShown to label the
    // toggle.
    screen.setAttachments(attachments);
    screen.rebuildCommands();
    return screen;
  }

  public static ContentScreen openFeedPost(FClient client, Message message, int total,
    int offset, int extent, String postKey, String body, Item attachments[])
  {
    // Feed contents are [3] sender, [4] folder name, [5] date, [6] post key, [7] attachment markup
    // and [8] the Read More line; layout uses index 7 for attachments and index 8 as the closing
    // separator.
    ContentScreen screen = new ContentScreen(client, 21, message, offset, extent, "Feed Post");

    screen.total = total;
    screen.contents = new String[] {
      body,
      "<l 1 54>Previous Page</l>\n<r/>\n",
      "<r/>\n<l 1 79>Next Page</l>",
      message.email,
      message.folder.name,
      AppUtils.formatDateWithYear(message.date),
      postKey,
      formatAttachments("fatt", message.key.longValue(), attachments, true),
      new StringBuffer()
        .append("<c 888888><r/></c>\n<l 2 ")
        .append(postKey).append('>').append("Read More").append("</l>")
        .toString()
    };
    screen.setAttachments(attachments);
    screen.rebuildCommands();
    return screen;
  }

  /**
   * Only contents[0] exists, so layout must skip every header and the paging separators; with
   * total, offset and extent all 0, no Next Page line is added.
   */
  public static ContentScreen openSingleText(FClient client, String title, String text) {
    ContentScreen screen = new ContentScreen(client, 22, null, 0, 0, title);

    screen.contents = new String[] { text };
    screen.fullscreen = true;
    screen.rebuildCommands();
    return screen;
  }

  public static ContentScreen openBrowsing(FClient client, String url, int offset, int extent) {
    // Index 3 holds the URL and index 4 a title that starts empty; layout draws each only when it
    // is non-empty.
    ContentScreen screen = new ContentScreen(client, 23, null, offset, 0x4E20, "Browsing");

    screen.contents = new String[] {
      "",
      "<l 1 54>Previous Page</l>\n<r/>\n",
      "<r/>\n<l 1 79>Next Page</l>",
      url,
      ""
    };
    screen.fullscreen = true;
    screen.rebuildCommands();
    return screen;
  }

  public static ContentScreen openLogs(FClient client) {
    ContentScreen screen = new ContentScreen(client, 24, null, 0, 0, "View Logs");

    screen.contents = new String[] { AppUtils.getLogText() };
    screen.fullscreen = true;
    screen.rebuildCommands();
    return screen;
  }

  /**
   * Overwrites indexes 3, 4 and 0 (on the browsing screen these are the URL, the title and the
   * body) and asks for a new layout, since existing blocks hold offsets into the old strings.
   */
  public final void update(String from, String to, int total, int offset, int extent, String body) {
    contents[3] = from;
    contents[4] = to;
    contents[0] = body;
    this.total = total;
    this.offset = offset;
    this.extent = extent;
    requestLayout();
  }

  public final String getUrl() {
    // Meaningful as a URL only on the browsing screen; on the other screens index 3 holds a header
    // value.
    return contents[3];
  }

  //########################################################################
  //# HELPERS
  //########################################################################

  private static String formatRecipients(String pairs[]) {
    // Expects an even-length array of name and address; for example {"", "b@y", "Name", "a@x"}
    // gives "b@y, Name <a@x>". An empty name prints the bare address.
    StringBuffer buffer = new StringBuffer();

    for (int index = 0; index < pairs.length; index += 2) {
      String name = pairs[index];
      String email = pairs[index + 1];

      if (buffer.length() > 0) buffer.append(',').append(' ');
      if (name.length() > 0) {
        buffer.append(name);
        buffer.append(' ');
        buffer.append('<');
        buffer.append(email);
        buffer.append('>');
      } else {
        buffer.append(email);
      }
    }

    return buffer.toString();
  }

  private static String formatAttachments(String type, long key,
    Item attachments[], boolean feed)
  {
    // One line per attachment; an entry with a nonzero action becomes a kind 2 link whose target
    // is type:key#suffix, for example "<l 2 eatt:42#1>label</l>" for index 1 of mail 42, while
    // feeds use the attachment's data as the suffix. An empty array gives "", which addCommands
    // tests before offering the toggle.
    StringBuffer buffer = new StringBuffer();

    for (int index = 0; index < attachments.length; index++) {
      Item attachment = attachments[index];

      if (index > 0) buffer.append('\n');
      if (attachment.action != 0) {
        buffer.append("<l 2 ");
        buffer.append(type);
        buffer.append(':');
        buffer.append(key);
        buffer.append('#');
        if (feed) {
          buffer.append(attachment.data);
        } else {
          buffer.append(index);
        }
        buffer.append('>');
      }
      buffer.append(attachment.label);
      if (attachment.action != 0) buffer.append("</l>");
      if (attachment.hint != null) {
        buffer.append(' ');
        buffer.append(attachment.hint);
      }
    }

    return buffer.toString();
  }

  private void setAttachments(Item attachments[]) {
    this.attachments = attachments;
    // Lists of three or fewer attachments start expanded; longer lists start collapsed behind the
    // toggle button. A null array leaves attachments hidden.
    this.attachmentsShown = (this.attachments != null) &&
      (this.attachments.length <= 3);
  }

  /* Layout */

  private int blockOffset(int blockIndex) {
    int block[] = (int[]) blocks.elementAt(blockIndex);
    return block[0];
  }

  /**
   * Doubles the buffer at most once per call, which is enough while each appended array is no
   * longer than the buffer; commands here are at most seven ints and the buffer starts at 32.
   */
  private void appendToLayout(int number[]) {
    int numLength = number.length;

    if (layoutBuffer.length < (layoutLength + numLength)) {
      layoutBuffer = AppUtils.doubleArray(layoutBuffer);
    }

    System.arraycopy(number, 0, layoutBuffer, layoutLength, numLength);
    layoutLength += numLength;
  }

  /**
   * Each block is a copy of the buffered commands with its top y in slot 0, taken before
   * scrollLength advances; lines of height 14 get tops 0, 14 and 28, so a block's bottom is the
   * next block's top.
   */
  private void endBlock(int lineHeight) {
    int lastBlock[] = new int[layoutLength + 1];

    lastBlock[0] = scrollLength;
    System.arraycopy(layoutBuffer, 0, lastBlock, 1, layoutLength);
    layoutLength = 0;
    blocks.addElement(lastBlock);
    scrollLength += lineHeight;
  }

  private void addSeparator(int sep) {
    // Lays out contents[sep] with markup on at x 3; callers pass 1 for Previous Page, 0 for the
    // body, 2 for Next Page and 8 for the feed's Read More line.
    layoutText(sep, 0, 3, 3, AppUtils.mediumPlainHeight, null, true);
  }

  /**
   * Breaks contents[source] into lines; when wordWrap is set, markup tags
   * and '{' escapes are interpreted.
   */
  private void layoutText(int source, int style, int x, int indent, int lineHeight,
    int wrapHeader[], boolean wordWrap)
  {
    String text = contents[source];
    int strLength = text.length();
    // The 5 pixel right margin matches the w - 5 limit drawContent uses for rules and buttons.
    int contentWidth = getWidth() - 5;
    // start is the first character not yet emitted, segmentStart and length describe the run about
    // to be emitted, lineContentWidth sums measured widths since the last emit, and x is where the
    // next run begins.
    int start = 0;
    int length = 0;
    int segmentStart = 0;
    int lineContentWidth = 0;
    int measureChar = 0;
    int isLabelTag = 0;
    int tag = 0;
    int hasSegment = 0;
    int isLineBreakTag = 0;
    boolean lineStart = true;
    int fontSize = 0;
    Font prevFont = AppUtils.mediumPlainFont;
    int currFont[] = null;
    int currColor[] = null;
    int currQ[] = null;
    int underlined = 0;
    int currLinkIndex = -1;
    int currLink[] = null;

    // Bold header lines begin with a bold font command, and prevFont switches too so that wrapping
    // measures with the bold widths.
    if (style == 1) {
      currFont = new int[] { 0x3, style, 0 };
      appendToLayout(currFont);
      prevFont = AppUtils.mediumBoldFont;
    }

    for (int c = 0; c < strLength; c++) {
      char ch = text.charAt(c);
      // Set by '{' on the previous character, so a '<' or '{' after it is measured and drawn as
      // text.
      if (isLabelTag != 0) {
        // character after '{' is taken literally
        isLabelTag = 0;
        measureChar = 1;
      } else if (tag != 0) {
        tag = 0;
        int newFontSize = 0;
        int gt = text.indexOf('>', c);
        if (gt == -1) gt = strLength - 1;
        switch (ch) {
          case '/':
            switch (text.charAt(c + 1)) {
              case 'b':
                style = style & (~1);
                newFontSize = 1;
              break;
              case 'c':
                currColor = null;
                appendToLayout(COLOR_RESET);
              break;
              case 'h':
                fontSize = 0;
                newFontSize = 1;
              break;
              case 'i':
                style = style & (~2);
                newFontSize = 1;
              break;
              case 'l':
                currLink = null;
                currLinkIndex = -1;
              break;
              case 'q':
                currQ = null;
              break;
              case 'u':
                underlined = 0;
              break;
            }
          break;
          case 'b':
            style = style | 1;
            newFontSize = 1;
          break;
          case 'c':
            // Reads six hex digits after "c ", so "<c 888888>" sets gray; the color is remembered
            // so that it can be re-applied after a line break.
            int rgb = Integer.parseInt(text.substring(c + 2, c + 8), 16);
            currColor = new int[] { 0x4, rgb };
            appendToLayout(currColor);
          break;
          case 'h':
            fontSize = 16;
            newFontSize = 1;
          break;
          case 'i':
            style = style | 2;
            newFontSize = 1;
          break;
          case 'l':
            // The digit after "l " selects the link kind, and kinds above 5 are ignored. c skips
            // past "l N ", and currLinkIndex predicts the index this link will get when its first
            // segment adds it to links.
            int linkStyle = text.charAt(c + 2) - 0x30;
            if (linkStyle <= 5) {
              c += 4;
              currLinkIndex = links.size();
              if (linkStyle == 1) {
                try {
                  // For kind 1 the rest of the tag is the action, so "<l 1 79>" fires 79; if it is
                  // not a number, the segments that follow are emitted without a link index.
                  int action = Integer.parseInt(text.substring(c, gt));
                  currLink = new int[] {
                    linkStyle,
                    -1,
                    0,
                    action
                  };
                } catch (NumberFormatException nfe) {
                  currLinkIndex = -1;
                }
              } else {
                currLink = new int[] {
                  linkStyle, // [0]
                  -1, // startBlockIdx [1]
                  0, // endBlockIdx [2]
                  source, // contentIdx [3]
                  c, // start index [4]
                  gt - c // length [5]
                };
              }
            }
          break;
          case 'q':
            // The depth digit indents the text by 4 pixels per level, matching the bars
            // drawContent draws 4 pixels apart.
            int qCount = text.charAt(c + 2) - 0x30;
            currQ = new int[] { 0xa, qCount };
            x += (qCount << 2);
            appendToLayout(currQ);
          break;
          case 'r':
            // A rule uses the current markup color, or black; a line height of 1 keeps a line that
            // holds only the rule 1 pixel tall unless text follows on the same line.
            appendToLayout(new int[] { 0x6, (currColor == null) ? 0 : currColor[1], indent });
            lineHeight = 1;
          break;
          case 'u':
            underlined = 1;
          break;
        }

        // Style bit 1 is bold and 2 italic, and size 16 is SIZE_LARGE while 0 is SIZE_MEDIUM.
        // Plain medium emits a reset instead.
        if (newFontSize != 0) {
          if ((style == 0) && (fontSize == 0)) {
            currFont = null;
            appendToLayout(FONT_RESET);
            prevFont = AppUtils.mediumPlainFont;
          } else {
            currFont = new int[] { 0x3, style, fontSize };
            appendToLayout(currFont);
            prevFont = Font.getFont(Font.FACE_PROPORTIONAL, style, fontSize);
          }
        }

        // Resuming at '>' makes the loop's increment continue after the tag, and text restarts
        // there.
        c = gt;
        start = c + 1;
      } else {
        // A line break, an escape or a tag ends the pending run, and any text before it becomes a
        // segment.
        int special = 1;
        length = c - start;
        if (ch == '\n') {
          isLineBreakTag = 1;
        } else if (wordWrap && (ch == '{')) {
          isLabelTag = 1;
        } else if (wordWrap && (ch == '<')) {
          tag = 1;
        } else {
          measureChar = 1;
          special = 0;
        }

        if (special != 0) {
          if (c > start) {
            hasSegment = 1;
            segmentStart = start;
          }
          start = c + 1;
        }
      }

      if (measureChar != 0) {
        measureChar = 0;
        int charWidth = prevFont.charWidth(ch);

        // On overflow the line breaks at the last space inside the current run, and the run
        // resumes after that space. With no such space, a line that has no text yet is cut hard at
        // c; otherwise the whole run moves to the next line, and c-- re-reads the current
        // character there.
        if (x + lineContentWidth + charWidth > contentWidth) {
          isLineBreakTag = 1;
          int lastSpace = text.lastIndexOf(' ', c);

          if (lastSpace < start) {
            if (lineStart) {
              hasSegment = 1;
              length = c - start;
              segmentStart = start;
              start = c;
            }
            c--;
          } else {
            hasSegment = 1;
            length = lastSpace - start;
            segmentStart = start;
            start = lastSpace + 1;
            c = lastSpace;
          }
        } else if (lineStart && c == start && ch == ' ') {
          start++;
        } else {
          lineContentWidth += charWidth;
        }
      }

      // The last character flushes whatever run is still pending.
      if ((c + 1) == strLength && start < strLength) {
        hasSegment = 1;
        length = c + 1 - start;
        segmentStart = start;
      }

      if (hasSegment != 0) {
        hasSegment = 0;
        lineStart = false;
        lineHeight = Math.max(lineHeight, prevFont.getHeight());

        // Plain runs use command 1, where x advances by the summed character widths; links and
        // underlined runs use command 2 with a measured width so that the underline and highlight
        // fit the text.
        if (currLink == null && underlined == 0) {
          appendToLayout(new int[] {
            0x1,
            source,
            x,
            segmentStart,
            length
          });
        } else {
          if (currLink != null) {
            // blocks.size() is the index of the line being built, because endBlock has not run
            // yet; the first segment registers the link and every later segment extends its last
            // block.
            if (currLink[1] == -1) {
              currLink[1] = blocks.size();
              links.addElement(currLink);
            }
            currLink[2] = blocks.size();
          }

          int width = prevFont.substringWidth(text, segmentStart, length);
          appendToLayout(new int[] {
            0x2,
            source,
            x,
            width,
            segmentStart,
            length,
            currLinkIndex
          });
        }

        x += lineContentWidth;
        lineContentWidth = 0;
      }

      // Text that ends mid-line still closes its final line.
      if ((c + 1) == strLength && !lineStart) {
        isLineBreakTag = 1;
      }

      if (isLineBreakTag != 0) {
        isLineBreakTag = 0;
        // Resets close the line; then the wrap header, color, font and quote state are re-applied,
        // because drawing can start at any block and each line must carry its own state.
        if (currFont != null) appendToLayout(FONT_RESET);
        if (currColor != null) appendToLayout(COLOR_RESET);
        endBlock(lineHeight);
        lineStart = true;
        x = indent;
        lineHeight = prevFont.getHeight();

        if (wrapHeader != null) appendToLayout(wrapHeader);
        if (currColor != null) appendToLayout(currColor);
        if (currFont != null) appendToLayout(currFont);
        if (currQ != null) {
          appendToLayout(currQ);
          x += (currQ[1] << 2);
        }
      }
    }

    // Discards anything appended after the last completed line, such as the re-applied prefixes
    // after a final line break or, for empty text, the caller's prefix.
    layoutLength = 0;
  }

  protected final void layout() {
    blocks = new Vector();
    layoutBuffer = new int[32];
    layoutLength = 0;
    links = new Vector();
    scrollLength = 0;

    // Attachment markup lives at index 10 on the mail screen and at index 7 on the feed screen.
    int addLen = 10; // contents index of the attachment list

    if (screenId == 20) { // Email
      // Header rows for contents 3 to 8, each on a blue background with a bold label; empty values
      // add no row.
      for (int cid = 3; cid <= 8; cid++) {

        int i = cid - 3;
        String value = contents[cid];
        if (value.length() <= 0) continue;

        appendToLayout(BODY_STYLE1);
        appendToLayout(new int[] { 0x9, i });
        int valueLeft = 3 +
          AppUtils.mediumBoldFont.stringWidth(HEADER_LABELS[i]);

        // With details on, or for the last two rows, the full value wraps; otherwise the row is a
        // single line.
        if (showDetails || cid > 6) {
          layoutText(cid, 0, valueLeft, 3, AppUtils.mediumBoldHeight, BODY_STYLE1, false);
          continue;
        }

        // More than one pair shows a "(Multiple)" link that draws contents[9] (10 characters) and
        // fires action 23, which turns details on.
        if (headerPairs[i].length > 2) {
          appendToLayout(new int[] {
            0x2,
            0x9,
            valueLeft,
            AppUtils.mediumPlainFont.stringWidth("(Multiple)"),
            0,
            10,
            links.size()
          });
          links.addElement(new int[] {
            1,
            blocks.size(),
            blocks.size(),
            23
          });
        } else {
          int length = value.length();
          // Only the name before " <" is shown; for "Name <a@x>", lt is 5 and the length is 4. A
          // value without a name starts at '<', so lt is 0 and the whole value is kept.
          if (cid <= 6) {
            int lt = value.indexOf('<');
            if (lt > 0) {
              length = lt - 1;
            }
          }

          appendToLayout(new int[] {
            0x1,
            cid,
            valueLeft,
            0,
            length
          });
        }

        endBlock(AppUtils.mediumBoldHeight);
      }

    } else if (screenId == 21) { // Feed Post
      appendToLayout(BODY_STYLE1);
      // Sender in bold, folder name, then the date in gray.
      layoutText(3, 1, 3, 3, AppUtils.mediumBoldHeight, BODY_STYLE1, false);
      appendToLayout(BODY_STYLE1);
      layoutText(4, 0, 3, 3, AppUtils.mediumPlainHeight, BODY_STYLE1, false);
      appendToLayout(BODY_HEADER_STYLE1);
      layoutText(5, 0, 3, 3, AppUtils.mediumPlainHeight, BODY_HEADER_STYLE1, false);
      // Lands in the next block, the rule line, so that text after the gray date draws black
      // again.
      appendToLayout(COLOR_RESET);
      addLen = 7;
    } else if (screenId == 23) { // Browsing
      if (contents[4].length() > 0) {
        appendToLayout(BODY_STYLE1);
        layoutText(4, 1, 3, 3, AppUtils.mediumBoldHeight, BODY_STYLE1, false);
      }

      if (contents[3].length() > 0) {
        appendToLayout(BODY_STYLE1);
        layoutText(3, 0, 3, 3, AppUtils.mediumPlainHeight, BODY_STYLE1, false);
      }
    }

    // A 1 pixel gray rule separates the headers from the body on every screen except single text
    // and logs.
    if (screenId != 22 && screenId != 24) {
      appendToLayout(HEADER_STYLE1);
      endBlock(1);
    }

    int attCount = 0;
    if ((screenId == 20 || screenId == 21) && ((attCount = attachments.length) > 0)) {
      // Long lists get a toggle button with a 5 pixel pad on each side; for example "Show 5
      // attachments". Its kind 1 link fires action 22 and covers only this block.
      if (attCount > 3) {
        StringBuffer buffer = new StringBuffer(20);
        buffer.append(attachmentsShown ? "Hide" : "Show");
        buffer.append(' ');
        buffer.append(attCount);
        buffer.append(' ');
        buffer.append("attachments");
        attachmentToggleLabel = buffer.toString();
        int vWidth = 5 + 5 + AppUtils.mediumPlainFont.stringWidth(attachmentToggleLabel);
        appendToLayout(new int[] {
          0x8,
          vWidth,
          links.size()
        });
        links.addElement(new int[] {
          1,
          blocks.size(),
          blocks.size(),
          22
        });
        endBlock(5 + AppUtils.mediumPlainHeight + 5);
      }

      // A 2 pixel gap, an inset rule, the list indented to x 9 between side lines, then a closing
      // rule and a 6 pixel gap.
      if (attachmentsShown) {
        endBlock(2);
        int sideLines[];
        appendToLayout(ATTACH_HEADER_STYLE1);
        endBlock(1);
        appendToLayout(sideLines = new int[] { 0x7, 0x888888, 3 });
        layoutText(addLen, 0, 9, 9, AppUtils.mediumPlainHeight, sideLines, true);
        appendToLayout(ATTACH_HEADER_STYLE1);
        endBlock(6);
      }
    }

    // With offset 0, extent 20 and total 50, Next Page appears; with offset 40, 60 is not below
    // 50, so a feed shows Read More instead.
    if (offset > 0) addSeparator(1);
    addSeparator(0);
    if ((offset + extent) < total) addSeparator(2);
    else if (screenId == 21) addSeparator(8);

    // An empty sentinel block whose top is the full content height; drawContent stops before it
    // and uses it as the last line's bottom.
    endBlock(0);

    layoutBuffer = null; // no longer needed
  }

  /* Displaying and Navigating Blocks */

  protected final void drawContent(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    int y2 = getScrollEnd();

    // Translating by headerHeight - scrollOffset makes content y values draw directly, with the
    // header area clipped out.
    g.setClip(0, headerHeight, w, h - headerHeight);
    g.translate(0, headerHeight - scrollOffset);
    g.setColor(0x000000);
    g.setFont(AppUtils.mediumPlainFont);

    int y0 = blockOffset(topBlock);
    int y1 = 0;
    int block[] = null;
    int lastBlock = blocks.size() - 1;

    // Each block spans from its own top to the next block's top, which is why the loop stops
    // before the sentinel and breaks once a top lies past the visible end.
    for (int b = topBlock; b < lastBlock; b++) {
      if (y0 > y2) break;

      y1 = y0;
      y0 = blockOffset(b + 1);
      block = (int[]) blocks.elementAt(b);

      // Commands have different lengths, so each case advances i by its own size; unknown commands
      // are skipped as two ints.
      for (int i = 1; i < block.length;) {
        int data0 = block[i];
        int data1 = block[i + 1];

        switch (data0) {
          case 0x1:
            // With a TOP | LEFT anchor, y1 is the line's top.
            g.drawSubstring(contents[data1], block[i + 3], block[i + 4],
              block[i + 2], y1, Graphics.LEFT | Graphics.TOP);
            i += 5;
          break;
          case 0x2:
            Font gFont = g.getFont();
            int gColor = g.getColor();
            int linkX = block[i + 2];
            int linkWidth = block[i + 3];
            // The underline sits halfway between the baseline and the font bottom; a baseline of
            // 11 and a height of 14 put it at y1 + 12.
            int bls = y1 + (gFont.getBaselinePosition() + gFont.getHeight()) / 2;
            int linkIndex = block[i + 6];
            // Runs with link index -1 are only underlined and keep the current color; links draw
            // blue, with a yellow box behind them when selected and focused.
            if (linkIndex != -1) {
              if (linkIndex == selectedLink && linkFocused) {
                g.setColor(0xF3EBA1);
                g.fillRect(linkX, y1, linkWidth, gFont.getHeight());
              }
              g.setColor(0x0070C0);
            }
            g.drawSubstring(contents[data1], block[i + 4], block[i + 5],
              linkX, y1, Graphics.LEFT | Graphics.TOP);
            g.drawLine(linkX, bls, linkX + linkWidth, bls);
            g.setColor(gColor);
            i += 7;
          break;
          case 0x3:
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, data1, block[i + 2]));
            i += 3;
          break;
          case 0x4:
            g.setColor(data1);
            i += 2;
          break;
          case 0x5:
            g.setColor(data1);
            // Fills the whole line height and resets to black, so a color command has to follow
            // the fill in the block to take effect.
            g.fillRect(0, y1, w, y0 - y1);
            g.setColor(0x000000);
            i += 2;
          break;
          case 0x6:
            int rColor = g.getColor();
            g.setColor(data1); // strokeColor
            data0 = block[i + 2];
            // The rule is inset by x on both sides, ending at w - 5 - x.
            g.drawLine(data0, y1, w - 5 - data0, y1);
            g.setColor(rColor); // ORIGINAL
            i += 3;
          break;
          case 0x7:
            int vColor = g.getColor();
            g.setColor(data1);
            data0 = block[i + 2];
            // Side lines at x and at w - 6 - x, running the full height of the line.
            g.drawLine(data0, y1, data0, y0); // X1
            data1 = w - 5 - data0 - 1;
            g.drawLine(data1, y1, data1, y0); // X2
            g.setColor(vColor);
            i += 3;
          break;
          case 0x8:
            // The button is centered in the w - 5 area and is highlighted when it is the selected
            // link, regardless of focus.
            data0 = (w - 5 - data1) / 2;
            if (block[i + 2] == selectedLink) {
              g.setColor(0xBBDDFF);
              AppUtils.fillRoundBox(g, data0, y1 + 5, data1, AppUtils.mediumPlainHeight + 2);
              g.setColor(0x0070C0);
              AppUtils.drawThickRoundBox(g, data0, y1 + 5, data1, AppUtils.mediumPlainHeight + 2);
            } else {
              g.setColor(0x0070C0);
              AppUtils.drawRoundBox(g, data0, y1 + 5, data1, AppUtils.mediumPlainHeight + 2);
            }
            g.setColor(0x000000);
            g.drawString(attachmentToggleLabel, data0 + 5, y1 + 5, Graphics.LEFT | Graphics.TOP);
            i += 3;
          break;
          case 0x9:
            // The label uses a bold font, and plain medium is restored afterwards.
            g.setFont(AppUtils.mediumBoldFont);
            g.drawString(HEADER_LABELS[data1], 3, y1, Graphics.LEFT | Graphics.TOP);
            g.setFont(AppUtils.mediumPlainFont);
            i += 2;
          break;
          case 0xa:
            data0 = 3;
            // One 2 pixel bar per quote level, 4 pixels apart, each colored from the palette by
            // depth.
            for (int q = 0; q < data1; q++) {
              g.setColor(AppUtils.colorPalette[q]);
              g.drawLine(data0, y1, data0, y0);
              g.drawLine(data0 + 1, y1, data0 + 1, y0);
              data0 += 4;
            }
            g.setColor(0x000000);
            i += 2;
          break;
          default:
            i += 2;
          break;
        }
      }
    }
  }

  protected final void handleFire(int gameAction) {
    int end = 0;
    int entry[] = null;
    // A page scroll is the visible height minus 20, so some lines stay in view across the jump.
    int rawLength = getVisibleHeight() - 20;
    String link = null;

    switch (gameAction) {
      case Canvas.UP:
        // Up moves to the previous link when it is visible; with the first link selected and the
        // view at the top, it drops to no selection. Otherwise it scrolls by 24 pixels, which can
        // move the selection.
        if (topBlock == 0 && selectedLink == 0 || linkVisibility(selectedLink - 1) == 0) {
          selectedLink--;
          linkFocused = true;
        } else {
          scrollUp(24);
        }
      break;
      case Canvas.RIGHT:
        scrollDown(rawLength);
      break;
      case Canvas.LEFT:
        scrollUp(rawLength);
      break;
      case Canvas.DOWN:
        if (linkVisibility(selectedLink + 1) == 0) {
          selectedLink++;
          linkFocused = true;
        } else {
          scrollDown(24);
        }
      break;
      case Canvas.FIRE:
        // Fires only when the selected link counts as visible; with no selection,
        // linkVisibility(-1) returns -1 and nothing happens.
        if (linkVisibility(selectedLink) == 0) {
          entry = (int[]) links.elementAt(selectedLink);
          switch (entry[0]) {
            case 1: // command
              handleAction(entry[3], null);
              repaint();
            break;
            case 2:
              // Kinds 2 to 5 cut their target text from the contents string recorded at layout
              // time.
              end = entry[4] + entry[5];
              link = contents[entry[3]].substring(entry[4], end);
              client.showTimedDialog(link, 0);
            break;
            case 3: // e-mail address
              end = entry[4] + entry[5];
              link = contents[entry[3]].substring(entry[4], end);
              Vector emailItems = new Vector();
              emailItems.addElement(new Item("Compose", 53, link));
              emailItems.addElement(storeContactItem(Message.EMAIL_TAG, link));
              showMenu(PopupMenu.createColumns(emailItems));
            break;
            case 4: // phone number
              end = entry[4] + entry[5];
              link = contents[entry[3]].substring(entry[4], end);
              Vector phoneItems = new Vector();
              phoneItems.addElement(new Item("Call", 51, AppUtils.toTelUri(link)));
              phoneItems.addElement(storeContactItem(Message.PHONE_TAG, link));
              showMenu(PopupMenu.createColumns(phoneItems));
            break;
            case 5: // web address
              end = entry[4] + entry[5];
              link = contents[entry[3]].substring(entry[4], end);
              client.openPlatformUrl(link);
            break;
          }
        }
      break;
    }
  }

  /**
   * Builds a "Store in " submenu whose two entries share the {tag, value} array that
   * handleAction's cases 38 and 52 use as extra.
   */
  private static Item storeContactItem(Object fieldTag, String value) {
    Item items[] = new Item[2];
    Object field[] = new Object[] { fieldTag, value };
    items[0] = new Item("New Contact", 38, field);
    items[1] = new Item("Existing Contact", 52, field);
    return new Item(
      "Store in ",
      null,
      PopupMenu.createMenu(items),
      0
    );
  }

  private void scrollUp(int length) {
    // Steps back one block at a time until a block top is at or above the target, so scrolling
    // snaps to line tops; then selects the nearest visible link upward.
    int end = scrollOffset - length;
    while (topBlock > 0 && scrollOffset > end) {
      topBlock--;
      scrollOffset = blockOffset(topBlock);
    }
    selectLink(-1);
  }

  private void scrollDown(int length) {
    // The target is clamped to the last full page. Stepping forward snaps to the first block top
    // at or past it, and content shorter than the view does not scroll.
    int end = scrollOffset + length;
    int offsetMax = scrollLength - getVisibleHeight();

    if (end >= offsetMax) {
      end = offsetMax;
    }

    while (scrollOffset < end) {
      topBlock++;
      scrollOffset = blockOffset(topBlock);
    }
    selectLink(1);
  }

  /**
   * Returns 1 if the link lies below the view, -1 if it lies above or its index is out of range,
   * and 0 if it can be selected.
   */
  private int linkVisibility(int index) {
    if (index < 0 || index >= links.size()) {
      return -1;
    }

    int link[] = (int[]) links.elementAt(index);
    int start = link[1]; // start
    int startTop = blockOffset(start);
    int bottom = getScrollEnd();
    int end;

    if (startTop > bottom) {
      return 1;
    } else if ((end = link[2]) < topBlock) { // end
      return -1;
    } else if ((start < topBlock) || (blockOffset(end + 1) > bottom)) {
      if ((startTop + 40) > bottom) {
        return 1;
      } else if (((blockOffset(end + 1)) - 40) < scrollOffset) {
        return -1;
      }
    }
    return 0;
  }

  private void selectLink(int nav) {
    if (links.size() == 0) {
      return;
    }

    // Walks from the next link in direction nav while links lie behind the scroll, selecting each
    // one, and stops at the first visible link or before one that lies ahead. For example, after
    // scrolling down with links 2 and 3 above the view and link 4 visible, the selection moves
    // through 2 and 3 to 4 and gains focus.
    int visibility = -nav;
    int i = selectedLink + nav;

    while (visibility == (-nav) && i >= 0 && i < links.size()) {
      visibility = linkVisibility(i);

      if (visibility != nav) {
        selectedLink = i;
        i += nav;
      }
    }

    linkFocused = (linkVisibility(selectedLink) == 0);
  }

  protected final void addCommands(Vector commands) {
    String toggle1Label = attachmentsShown ? "Hide Attachments" : "Show Attachments";
    String toggle2Label = showDetails ? "Hide Msg Details" : "View Msg Details";

    if (screenId == 20) { // Mail
      Vector extras = new Vector();
      extras.addElement(message.createMarkAction());
      // The attachment toggle is offered only when the markup is non-empty, that is, when there is
      // at least one attachment.
      if (contents[10].length() > 0) extras.addElement(new Item(toggle1Label, 22));
      extras.addElement(new Item(toggle2Label, 23));
      extras.addElement(new Item("Invite Sender", 24));

      PopupMenu moreMenu = PopupMenu.createMenu(PopupMenu.toArray(extras));

      commands.addElement(new Item("Reply", "*6", null, 13));
      // More than one address across To and Cc together (more than two array slots) makes Reply
      // All worthwhile.
      if (headerPairs[1].length + headerPairs[2].length > 2) { // To and Cc
        commands.addElement(new Item("Reply All", 14));
      }
      commands.addElement(new Item("Forward", 15));
      commands.addElement(new Item("Delete Message", "*7", null, 57));
      commands.addElement(new Item("More Actions", null, moreMenu, 0));
      commands.addElement(null);
    } else if (screenId == 21) {
      commands.addElement(new Item("Read More", 78));
      commands.addElement(new Item("Forward", 15));
      commands.addElement(message.createMarkAction());
      if (contents[7].length() > 0) commands.addElement(new Item(toggle1Label, 22));
      commands.addElement(new Item("Delete Post", "*7", null, 57));
      commands.addElement(null);
    } else if (screenId == 23) {
      commands.addElement(new Item("Back", 54));
      commands.addElement(new Item("Reload", 56));
      commands.addElement(null);
      commands.addElement(new Item("Open In Browser", 51, contents[3]));
    } else if (screenId == 24) {
      commands.addElement(new Item("Send Logs", 55));
      commands.addElement(null);
    }

    // Every screen except single text ends with the shared goToItem.
    if (screenId != 22) commands.addElement(goToItem);
  }

  public final void handleAction(int action, Object extra) {
    switch (action) {
      case 12: // flag read
        message.toggleFlag(1, true);
        rebuildCommands();
        return;
      case 13: // reply
        showRecipients(2, false, null);
        return;
      case 14: // reply all
        showRecipients(2, true, null);
        return;
      case 15: // forward
        showRecipients(screenId == 20 ? 3 : 4, true, null);
        return;
      case 16:
        if (screenId == 20 || screenId == 21) {
          MailboxScreen listener = message.folder.store.listener;
          listener.deleteSelected();
          client.setScreen(listener);
        }
        return;
      case 18: // open the next item in the list
        if (screenId == 20 || screenId == 21) client.openAdjacent(message, true);
        return;
      case 19: // open the previous item in the list
        if (screenId == 20 || screenId == 21) client.openAdjacent(message, false);
        return;
      // Both toggles change which blocks exist, so layout and commands are rebuilt.
      case 22: // toggle attachments
        attachmentsShown = !attachmentsShown;
        requestLayout();
        rebuildCommands();
        return;
      case 23: // toggle mail details
        showDetails = !showDetails;
        requestLayout();
        rebuildCommands();
        // Block and link indexes from the old layout no longer hold, so the selection and scroll
        // return to the top.
        selectedLink = -1;
        scrollOffset = 0;
        topBlock = 0;
        return;
      case 24: // invite sender
        showRecipients(5, false, null);
        return;
      case 35: // scroll to top
        // The huge lengths are cut to the ends by scrollUp stopping at block 0 and scrollDown
        // clamping to the last page.
        scrollUp(10000000);
        return;
      case 36: // scroll to bottom
        scrollDown(10000000);
        return;
      case 38: // Store in New Contact
        Message newContact = new Message(Message.ZERO);
        newContact.updateField(extra);
        client.editContact("New Contact", newContact, this);
        return;
      case 52: // Add To Existing Contact
        RecordCache.contactStore.listener = new MailboxScreen(client, this, extra);
        client.setScreen(RecordCache.contactStore.listener);
        return;
      case 53: // compose
        showRecipients(1, false, (String) extra);
        return;
      case 54: // back
        // Back becomes action 1 for mail or 2 for feed, and then falls through to the superclass
        // handler.
        if (screenId == 20) action = 1;
        else if (screenId == 21) action = 2;
      break;
      case 55: // send logs
        client.scheduleAndShow(16, "Sending Logs");
        return;
      case 56: // reload
        client.scheduleAndShow(11, this);
        return;
      case 57: // delete message
        showDeleteMessageConfirm(message);
        return;
      case 60:
        client.setUpdateAvailable(false);
        client.saveState();
        client.goBack();
        return;
      case 78: // read more
        client.showTimedDialog(contents[6], 0);
        return;
      case 79: // next page
        EventLog.log("Read Next Page");
        // Browsing reopens the same URL at the next offset; other screens schedule task 3 with the
        // message, the action and the next offset.
        if (screenId == 23) {
          client.showTimedDialog(contents[3], offset + extent);
          return;
        }
        client.scheduleAndShow(3,
          new Object[] { message, new Integer(action),
            new Integer(offset + extent), AppUtils.tenThousand
          });
        return;
      default:
      break;
    }
    super.handleAction(action, extra);
  }

  private void showRecipients(int mode, boolean ccToo, String addExtra) {
    Message base = new Message();
    Vector to = new Vector();
    Vector cc = new Vector();
    String ownEmail = null;

    if (addExtra != null) {
      addRecipients(new String[] { "", addExtra }, to, base, "");
    }

    // A reply goes to Reply-To, or to From when Reply-To holds no pair; Reply All adds To and Cc
    // while leaving out the address in message.folder.name.
    if (mode == 2 || mode == 5) { // reply or invite sender
      String usePair[] = headerPairs[4];

      if (usePair.length < 2) usePair = headerPairs[0]; // empty Reply-To
      addRecipients(usePair, to, base, "");

      if (ccToo) {
        ownEmail = message.folder.name;
        addRecipients(headerPairs[1], to, base, ownEmail);
        addRecipients(headerPairs[2], cc, base, ownEmail);
      }
    }

    client.setScreen(FormScreen.newCompose(client, mode, message, to, cc, base));
  }

  /**
   * Adds name/address pairs to the vector, skipping the excluded address;
   * unknown addresses are linked into the list after base.
   */
  private void addRecipients(String pairs[], Vector vector, Message base, String exclude) {
    // Matching ignores case, so "A@X" skips "a@x".
    exclude = exclude.toLowerCase();

    for (int index = 0; index < pairs.length; index += 2) {
      String email = pairs[index + 1];
      if (email.toLowerCase().equals(exclude)) continue;

      String name = pairs[index];
      // Known contacts are reused; for unknown addresses a new Message is spliced in just before
      // base in its prev/next chain, so base.prev must not be null.
      Message contact = RecordCache.contactStore.findByEmail(email);

      if (contact == null) {
        contact = new Message();
        contact.name = name;
        contact.email = email;
        contact.next = base;
        contact.prev = base.prev;
        contact.next.prev = contact;
        contact.prev.next = contact;
      }
      vector.addElement(contact);
    }
  }
}
