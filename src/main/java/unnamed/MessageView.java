/*
 * Renders a scrollable screen for an email message, a feed post, a plain text or log page, or a
 * browsed web page, chosen by the screen id each factory passes to the base class. The factories
 * fill a contents array with strings that may hold a small tag markup. layout() turns the headers,
 * attachments and those strings into lines, each an int array of drawing ops that paintBody()
 * replays. Link records gathered during layout drive selection with the game keys, and FIRE and
 * menu choices go through performAction(). Line tops and link line numbers belong to the latest
 * layout, so scroll and selection state is checked against them.
 */
package unnamed;

import com.flurry.client.FClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageView extends SoftKeyCanvas {
		private final Message message;
		/**
		 * A page of count items beginning at start out of total. A previous-page link appears when
		 * start is above zero, and a next-page link while start + count is below total.
		 */
		public int total, start, count;
		/**
		 * The first four labels share their index with groups, and the index is the argument of op
		 * 9 when painting.
		 */
		private static final String FIELD_LABELS[] = { "From: ", "To: ", "Cc: ",
				"Bcc: ", "Subject: ", "Date: " };
		// Display ops: 1 text, 2 link, 3 font, 4 color, 5 background,
		// 6 rule, 7 box sides, 8 button, 9 field label, 10 quote bars
		private static final int[] defaultColorOp = {
			4, 0x000000
		},
		defaultFontOp = {
			3, Font.STYLE_PLAIN, Font.SIZE_MEDIUM
		},
		dividerOp = {
			6, 0x888888, 0
		}, headerBgOp = {
			5, 0xe0e0ff
		}, separatorOp = {
			6, 0x888888, 3
		}, sectionOp = {
			5, 0xe0e0ff,
			4, 0x888888
		};
		/**
		 * Slots differ per screen. Message: 0 body, 1 and 2 page links, 3 to 6 joined address
		 * groups, 7 and 8 the next headers, 9 "(Multiple)", 10 attachments. Feed post: 3 to 5
		 * headers, 6 post url, 7 attachments, 8 read-more link. Browser: 3 url, 4 title.
		 */
		private String contents[];
		/**
		 * From, to, cc, bcc and reply-to, each a flat array of name and address pairs: even
		 * indexes are names, odd ones addresses. Only the message screen sets it.
		 */
		private String groups[][];
		/**
		 * Link records in layout order: kind, first line, last line, then an action id for kind 1,
		 * or the contents slot, offset and length of the target text for kinds 2 to 5. A link's
		 * index here is the id stored in ops 2 and 8.
		 */
		private Vector links;
		/**
		 * Index of the line whose top equals scrollOffset. Scrolling moves it a whole line at a
		 * time, and painting starts from it.
		 */
		private int firstLine;
		/**
		 * Index into links of the selected link, or -1 for none.
		 */
		private int selected;
		/**
		 * The op 2 highlight is drawn only while this is true.
		 */
		private boolean selectionVisible;
		private Item attachments[];
		private String attachmentsLabel;
		private boolean detailsShown;
		/**
		 * Starts true for a non-null list of at most three items. Longer lists start hidden behind
		 * a Show/Hide button.
		 */
		private boolean attachmentsShown;

		/**
		 * Starts at the top with no selection and details collapsed.
		 */
		private MessageView(final FClient client, final int screenId,
				final Message message, final int start, final int count,
				final String title) {
			super(client, screenId);
			this.message = message;
			this.title = title;
			this.start = start;
			this.count = count;
			this.firstLine = 0;
			this.detailsShown = false;
			this.selected = -1;
			this.selectionVisible = false;
		}

		/**
		 * Message screen, id 20. The address arrays are kept as groups for replies and are also
		 * joined into display strings. Slot 9 must stay the ten characters of "(Multiple)",
		 * because layout draws it with a fixed count of 10.
		 */
		public static MessageView openMessage(final FClient client,
				final Message message, final int total, final int start,
				final int count, final String from[], final String to[],
				final String cc[], final String bcc[],
				final String replyTo[], final String body,
				final Item attachments[]) {
			final MessageView view = new MessageView(client, 20,
					message, start, count, "Reading");
			view.total = total;
			view.groups = new String[][] { from, to, cc, bcc, replyTo };
			view.contents = new String[] {
				body,
				"<l 1 54>Previous Page</l>\n<r/>\n",
				"<r/>\n<l 1 79>Next Page</l>", joinAddresses(from),
				joinAddresses(to), joinAddresses(cc), joinAddresses(bcc),
				message.email, AppUtils.formatDateWithYear(message.date), "(Multiple)",
				formatAttachments("eatt", message.key.longValue(), attachments,
						false)
			};
			view.setAttachments(attachments);
			view.setLeftSoftKey("Back", 1);
			return view;
		}

		/**
		 * Feed post screen, id 21. Attachment links use each item's data rather than its position.
		 * The read-more link to postUrl is shown only on the last page.
		 */
		public static MessageView openFeedPost(final FClient client,
				final Message message, final int total, final int start,
				final int count, final String postUrl, final String body,
				final Item attachments[]) {
			final MessageView view = new MessageView(client, 21,
					message, start, count, "Feed Post");
			view.total = total;
			view.contents = new String[] {
				body,
				"<l 1 54>Previous Page</l>\n<r/>\n",
				"<r/>\n<l 1 79>Next Page</l>", message.email,
						message.folder.name, AppUtils.formatDateWithYear(message.date),
						postUrl,
						formatAttachments("fatt", message.key.longValue(),
								attachments, true), readMoreLink(postUrl)
			};
			view.setAttachments(attachments);
			view.setLeftSoftKey("Back", 2);
			return view;
		}

		/**
		 * Single-slot screen, id 22. layout adds no header, divider or paging here, so only the
		 * markup in slot 0 shows.
		 */
		public static MessageView openText(final FClient client,
				final String title, final String contents) {
			final MessageView view = new MessageView(client, 22,
					null, 0, 0, title);
			view.contents = new String[] { contents };
			view.active = true;
			view.setLeftSoftKey("Back", 54);
			return view;
		}

		/**
		 * Starts with an empty body and title that updateContent fills later. total stays 0 until
		 * then, so no Next Page link appears at first.
		 */
		public static MessageView openBrowser(final FClient client,
				final String url, final int start, final int count) {
			final MessageView view = new MessageView(client,
					23, null, start, count, "Browsing");
			view.contents = new String[] {
				"",
				"<l 1 54>Previous Page</l>\n<r/>\n",
				"<r/>\n<l 1 79>Next Page</l>", url, ""
			};
			view.active = true;
			view.setLeftSoftKey("Back", 54);
			return view;
		}

		/**
		 * Screen 24 shows the log text as parsed body markup, with no header or divider.
		 */
		public static MessageView openLogs(final FClient client) {
			final MessageView view = new MessageView(client, 24, null,
					0, 0, "View Logs");
			view.contents = new String[] { AppUtils.getLogText() };
			view.active = true;
			view.setLeftSoftKey("Back", 54);

			return view;
		}

		/**
		 * Writes slots 3 and 4, which the browser screen holds for the url and page title, then
		 * invalidates the view.
		 */
		public final void updateContent(final String url,
				final String pageTitle, final int total, final int start,
				final int count, final String body) {
			this.contents[3] = url;
			this.contents[4] = pageTitle;
			this.contents[0] = body;
			this.total = total;
			this.start = start;
			this.count = count;
			this.invalidate();
		}

		/**
		 * On the browser screen slot 3 is the current url. The menu and action 79 read it through
		 * here.
		 */
		public final String getUrl() {
			return this.contents[3];
		}

		/**
		 * Walks the pairs two at a time, writing "name <address>", or the bare address when the
		 * name is empty, separated by ", ". For {"Ann", "a@x", "", "b@y"} it gives "Ann <a@x>,
		 * b@y", and an empty array gives an empty string.
		 */
		private static String joinAddresses(final String values[]) {
			final StringBuffer buf = new StringBuffer();
			for (int i = 0; i < values.length; i += 2) {
				final String name = values[i];
				final String addr = values[i + 1];
				if (buf.length() > 0) {
					buf.append(',').append(' ');
				}
				if (name.length() > 0) {
					buf.append(name);
					buf.append(' ');
					buf.append('<');
					buf.append(addr);
					buf.append('>');
				} else {
					buf.append(addr);
				}
			}
			return buf.toString();
		}

		/**
		 * Puts each attachment on its own line. One with a nonzero action is wrapped in a kind 2
		 * link whose target is type:objectId#n, where n is the item's data when useIndex is set
		 * and its position otherwise. A hint follows after a space. For "eatt", id 7 and the
		 * second item this gives "<l 2 eatt:7#1>label</l>", and firing it shows "eatt:7#1".
		 */
		private static String formatAttachments(final String type,
				final long objectId, final Item attachments[],
				final boolean useIndex) {
			final StringBuffer buf = new StringBuffer();
			for (int i = 0; i < attachments.length; ++i) {
				final Item attachment = attachments[i];
				if (i > 0) {
					buf.append('\n');
				}
				if (attachment.action != 0) {
					buf.append("<l 2 ");
					buf.append(type);
					buf.append(':');
					buf.append(objectId);
					buf.append('#');
					if (useIndex) {
						buf.append(attachment.data);
					} else {
						buf.append(i);
					}
					buf.append('>');
				}
				buf.append(attachment.label);
				if (attachment.action != 0) {
					buf.append("</l>");
				}
				if (attachment.hint != null) {
					buf.append(' ');
					buf.append(attachment.hint);
				}
			}
			return buf.toString();
		}

		/**
		 * A rule in grey color, then a kind 2 link whose target is the url, so firing it shows the
		 * url in a timed dialog.
		 */
		private static String readMoreLink(final String url) {
			final StringBuffer buf = new StringBuffer();
			buf.append("<c 888888><r/></c>\n<l 2 ");
			buf.append(url);
			buf.append('>');
			buf.append("Read More");
			buf.append("</l>");
			return buf.toString();
		}

		/**
		 * An empty or null list is never treated as collapsed.
		 */
		private void setAttachments(final Item attachments[]) {
			this.attachments = attachments;
			this.attachmentsShown = this.attachments != null
					&& this.attachments.length <= 3;
		}

		// layout
		private Vector lines;
		/**
		 * Ops of the line being built. endLine copies them out and empties the buffer, which
		 * exists only during layout.
		 */
		private int buffer[], bufferLen;
		/**
		 * Top y of a line in content coordinates, stored as element 0 of its array.
		 */
		private int lineStart(final int index) {
			return ((int[]) lines.elementAt(index))[0];
		}

		/**
		 * Grows with a single AppUtils.doubleArray call. That is enough when the array doubles,
		 * since no op is longer than seven ints and the buffer starts at 32.
		 */
		private void appendOp(final int op[]) {
			final int count = op.length;
			if (this.buffer.length < this.bufferLen + count) {
				this.buffer = AppUtils.doubleArray(this.buffer);
			}
			System.arraycopy(op, 0, this.buffer, this.bufferLen, count);
			this.bufferLen += count;
		}

		/**
		 * Stores the current contentHeight as the line top in element 0, copies the buffered ops
		 * after it, then adds height. A line begun at 40 with height 16 puts the next line at 56.
		 * The caller fixes the height; it is not measured from the ops.
		 */
		private void endLine(final int height) {
			final int len = this.bufferLen;
			final int line[];
			(line = new int[len + 1])[0] = this.contentHeight;
			System.arraycopy(this.buffer, 0, line, 1, len);
			this.bufferLen = 0;
			this.lines.addElement(line);
			this.contentHeight += height;
		}

		/**
		 * Lays out a slot with markup parsing at the left margin of 3, with no per-line start ops.
		 * The body, paging and read-more slots all go through here.
		 */
		private void addSpacer(final int source) {
			this.layoutText(source, Font.STYLE_PLAIN, 3,
					3, AppUtils.mediumPlainHeight, null, true);
		}

		/**
		 * Splits contents[source] into lines no wider than getWidth() - 5, emitting text, link and
		 * style ops and ending lines as it goes. left marks where the pending run starts and
		 * startOffset holds its width. A run is flushed at a tag, '{', newline, wrap or the end of
		 * the string. When parse is false, '<' and '{' are ordinary characters.
		 */
		private void layoutText(final int source, int style, int x,
				final int indent, int minimumHeight, final int start[],
				final boolean parse) {
			char ch;
			final String str = this.contents[source];
			final int len = str.length();
			final int maxWidth = getWidth() - 5;
			int left = 0, count = 0, nextStart = 0, startOffset = 0;
			boolean space = false, formatOpen = false, tagOpen = false;
			boolean flush = false, newline = false, lineEmpty = true;
			int styleIndex = 0;
			Font font = AppUtils.mediumPlainFont;
			int fontOp[] = null, colorOp[] = null, quoteOp[] = null;
			boolean underline = false;
			int linkID = -1, linkOp[] = null;
			// A bold header asks for the bold font at size 0 and keeps it as the active font op,
			// so it is applied again after each wrap.
			if (style == Font.STYLE_BOLD) {
				fontOp = new int[] { 3, style, 0 };
				this.appendOp(fontOp);
				font = AppUtils.mediumBoldFont;
			}
			for (int ii = 0; ii < len; ii++) {
				ch = str.charAt(ii);
				if (formatOpen) {
					// the character after '{' is taken literally
					formatOpen = false;
					// Sent through the width check like any ordinary character. The '{' itself was
					// dropped when left moved past it.
					space = true;
				} else if (tagOpen) {
					tagOpen = false;
					int j;
					if ((j = str.indexOf('>', ii)) == -1) {
						j = len - 1;
					}
					// flush styles
					boolean flushStyles = false;
					switch (ch) {
					// Closing tags look at the letter after '/'. </c> resets the color at once.
					// </l>, </q> and </u> only stop applying to later text.
					case '/':
						switch (ch = str.charAt(ii + 1)) {
						case 'b':
							style &= ~Font.STYLE_BOLD;
							flushStyles = true;
							break;
						case 'c':
							colorOp = null;
							this.appendOp(defaultColorOp);
							break;
						case 'h':
							styleIndex = 0;
							flushStyles = true;
							break;
						case 'i':
							style &= ~Font.STYLE_ITALIC;
							flushStyles = true;
							break;
						case 'l':
							linkOp = null;
							linkID = -1;
							break;
						case 'q':
							quoteOp = null;
							break;
						case 'u':
							underline = false;
							break;
						}
						break;
					case 'b':
						style |= Font.STYLE_BOLD;
						flushStyles = true;
						break;
					// Expects exactly six hex digits after "<c ". The op is kept, so new lines
					// restart in this color and rules take it up.
					case 'c':
						colorOp = new int[] {
								4,
								Integer.parseInt(str.substring(ii + 2,
										ii + 8), 16) };
						this.appendOp(colorOp);
						break;
					case 'h':
						styleIndex = Font.SIZE_LARGE;
						flushStyles = true;
						break;
					case 'i':
						style |= Font.STYLE_ITALIC;
						flushStyles = true;
						break;
					// The digit two places after '<' is the link kind, and ii moves past "l N " to
					// the target. Kind 1 parses the target as an action id, so "<l 1 54>" gives
					// {1, -1, 0, 54}. A target that is not a number leaves linkID at -1. Other
					// kinds keep the target as slot, offset and length. The record joins links
					// only when its first text is flushed.
					case 'l': {
						int linkCmd;
						if ((linkCmd = (str.charAt(ii + 2) - '0')) <= 5) {
							ii += 4;
							linkID = this.links.size();
							if (linkCmd == 1) {
								try {
									linkOp = new int[] {
											linkCmd,
											-1,
											0,
											Integer.parseInt(str
													.substring(ii, j)) };
								} catch (final NumberFormatException e) {
									linkID = -1;
								}
							} else {
								linkOp = new int[] { linkCmd, -1, 0, source,
										ii, j - ii };
							}
						}
						break;
					}
					// The digit after "q " is the depth. Text shifts right 4 pixels per level,
					// matching the bars op 10 draws 4 pixels apart.
					case 'q': {
						final int depth = str.charAt(ii + 2) - '0';
						quoteOp = new int[] { 10, depth };
						x += depth * 4;
						this.appendOp(quoteOp);
						break;
					}
					// A rule takes the open color, else black. It lowers the minimum height to 1,
					// so a line holding only the rule is one pixel tall.
					case 'r':
						this.appendOp(new int[] { 6,
								(colorOp == null) ? 0 : colorOp[1], indent });
						minimumHeight = 1;
						break;
					case 'u':
						underline = true;
						break;
					}
					// Style and size both 0 mean plain medium in MIDP, which uses the shared
					// default op. Any other mix gets its own font op, kept so wrapped lines
					// restart in it.
					if (flushStyles) {
						if (style == 0 && styleIndex == 0) {
							fontOp = null;
							this.appendOp(defaultFontOp);
							font = AppUtils.mediumPlainFont;
						} else {
							fontOp = new int[] { 3, style,
									styleIndex };
							this.appendOp(fontOp);
							font = Font.getFont(Font.FACE_PROPORTIONAL, style,
									styleIndex);
						}
					}
					// The next run of text begins after '>'.
					ii = j;
					left = ii + 1;
				} else {
					// Newline, '{' and '<' end the pending run. If it has characters, count of
					// them from left are flushed, and left moves past the special character.
					boolean special = true;
					count = ii - left;
					if (ch == '\n') {
						newline = true;
					} else if (parse && ch == '{') {
						formatOpen = true;
					} else if (parse && ch == '<') {
						tagOpen = true;
					} else {
						space = true;
						special = false;
					}
					if (special) {
						if (ii > left) {
							flush = true;
							nextStart = left;
						}
						left = ii + 1;
					}
				}
				// When a character would overflow, the line breaks at the last space at or before
				// ii inside the run. With no such space, the run moves whole to the next line by
				// stepping ii back, unless the line is empty, where the word is cut before ii. A
				// space at the start of a line is skipped by advancing left.
				if (space) {
					space = false;
					final int charWidth = font.charWidth(ch);
					if (x + startOffset + charWidth > maxWidth) {
						newline = true;
						final int endOffset;
						if ((endOffset = str.lastIndexOf(' ', ii)) < left) {
							if (lineEmpty) {
								flush = true;
								count = ii - left;
								nextStart = left;
								left = ii;
							}
							--ii;
						} else {
							flush = true;
							count = endOffset - left;
							nextStart = left;
							left = endOffset + 1;
							// The loop increment then resumes at endOffset + 1, the new left.
							ii = endOffset;
						}
					} else if (lineEmpty && ii == left && ch == ' ') {
						++left;
					} else {
						startOffset += charWidth;
					}
				}
				// The last character of the string flushes whatever run remains.
				if (ii + 1 == len && left < len) {
					flush = true;
					count = ii + 1 - left;
					nextStart = left;
				}
				// Plain runs become op 1. Runs inside a link or underline become op 2, with their
				// pixel width for the underline and highlight. A link record gets its first line
				// on its first flush and its last line on every flush, so a wrapped link spans
				// several lines.
				if (flush) {
					flush = false;
					lineEmpty = false;
					minimumHeight = Math.max(minimumHeight, font.getHeight());
					int op[];
					if (linkOp == null && !underline) {
						op = new int[] { 1, source, x,
								nextStart, count };
					} else {
						if (linkOp != null) {
							if (linkOp[1] == -1) {
								linkOp[1] = this.lines.size();
								this.links.addElement(linkOp);
							}
							linkOp[2] = this.lines.size();
						}
						op = new int[] {
								2,
								source,
								x,
								font.substringWidth(str, nextStart, count),
								nextStart, count, linkID };
					}
					this.appendOp(op);
					x += startOffset;
					startOffset = 0;
				}
				// A string ending with text on the line closes that line. One ending right after a
				// newline adds no empty line.
				if (ii + 1 == len && !lineEmpty) {
					newline = true;
				}
				// Each line is closed back to the default font and color, and the next reopens the
				// start, color, font and quote ops. paintBody begins at firstLine with defaults
				// instead of replaying earlier lines. minimumHeight restarts at the current font
				// height.
				if (newline) {
					newline = false;
					if (fontOp != null) {
						this.appendOp(defaultFontOp);
					}
					if (colorOp != null) {
						this.appendOp(defaultColorOp);
					}
					this.endLine(minimumHeight);

					lineEmpty = true;
					x = indent;
					minimumHeight = font.getHeight();
					if (start != null) {
						this.appendOp(start);
					}
					if (colorOp != null) {
						this.appendOp(colorOp);
					}
					if (fontOp != null) {
						this.appendOp(fontOp);
					}
					if (quoteOp != null) {
						this.appendOp(quoteOp);
						x += quoteOp[1] * 4;
					}
				}
			}
			// Drops the ops queued for a following line the string never filled, such as the start
			// and style ops added after the last break.
			this.bufferLen = 0;
		}

		/**
		 * Rebuilds lines and links from scratch: per-screen header rows, a divider, the
		 * attachments block, then the previous-page link, the body, and a next-page or read-more
		 * link. contentHeight ends as the full height. A final empty line of height 0 gives every
		 * real line a successor for lineStart(line + 1).
		 */
		public final void layout() {
			this.lines = new Vector();
			this.buffer = new int[32];
			this.bufferLen = 0;
			this.links = new Vector();
			this.contentHeight = 0;
			// Slot of the formatted attachment text: 10 for a message, set to 7 for a feed post.
			int contentIndex = 10;
			int i, j;
			if (this.screenId == 20) {
				// Slots 3 to 8 pair with labels 0 to 5, and an empty value gets no row. The value
				// begins after the width of the bold label.
				for (i = 3; i <= 8; ++i) {
					j = i - 3;

					final String value = this.contents[i];
					if (value.length() > 0) {
						this.appendOp(headerBgOp);
						this.appendOp(new int[] { 9, j });

						final int x = 3
								+ AppUtils.mediumBoldFont.stringWidth(FIELD_LABELS[j]);
						// Expanded details and the last two rows wrap as full text, with the
						// header background repeated on each line. Collapsed address rows stay one
						// line.
						if (this.detailsShown || !(i <= 6)) {
							this.layoutText(i, Font.STYLE_PLAIN, x,
									3, AppUtils.mediumBoldHeight, headerBgOp, false);
						} else {
							// A group with more than one pair shows slot 9 as a kind 1 link to
							// action 23, which expands the details.
							if (this.groups[j].length > 2) {
								this.appendOp(new int[] {
										2,
										9, x,
										AppUtils.mediumPlainFont.stringWidth("(Multiple)"),
										0, 10, this.links.size() });
								this.links
										.addElement(new int[] {
												1,
												this.lines.size(),
												this.lines.size(),
												23 });
							} else {
								// A single address shows only the name. For "Ann <a@x>" the '<' is
								// at 4, so the count is 3 and "Ann" is drawn. A value with no '<',
								// or one starting with it, is drawn whole.
								int length = value.length();
								int index;
								if (i <= 6 && (index = value.indexOf('<')) > 0) {
									length = index - 1;
								}
								this.appendOp(new int[] {
										1,
										i, x, 0, length });
							}
							this.endLine(AppUtils.mediumBoldHeight);
						}
					}
				}
			} else if (this.screenId == 21) {
				// The author row is bold and the folder name sits on the header background. The
				// date uses the grey section style, and the color op after it resets the grey
				// before the divider.
				this.appendOp(headerBgOp);
				this.layoutText(3, Font.STYLE_BOLD,
						3, 3, AppUtils.mediumBoldHeight,
						headerBgOp, false);
				this.appendOp(headerBgOp);
				this.layoutText(4, Font.STYLE_PLAIN,
						3, 3, AppUtils.mediumPlainHeight,
						headerBgOp, false);
				this.appendOp(sectionOp);
				this.layoutText(5, Font.STYLE_PLAIN,
						3, 3, AppUtils.mediumPlainHeight,
						sectionOp, false);
				this.appendOp(defaultColorOp);
				contentIndex = 7;
			} else if (this.screenId == 23) {
				// A browser header row is skipped while its title or url is empty.
				if (this.contents[4].length() > 0) {
					this.appendOp(headerBgOp);
					this.layoutText(4, Font.STYLE_BOLD, 3,
							3, AppUtils.mediumBoldHeight, headerBgOp, false);
				}
				if (this.contents[3].length() > 0) {
					this.appendOp(headerBgOp);
					this.layoutText(3, Font.STYLE_PLAIN, 3,
							3, AppUtils.mediumPlainHeight, headerBgOp, false);
				}
			}
			// Messages, feed posts and the browser get a one-pixel divider under the header.
			if (this.screenId != 22
					&& this.screenId != 24) {
				this.appendOp(dividerOp);
				this.endLine(1);
			}
			// More than three attachments add a centred toggle button with a label such as "Show 5
			// attachments". Its width is the label plus 10, and its kind 1 link fires action 22.
			// The label is stored for paintBody.
			if ((this.screenId == 20 || this.screenId == 21)
					&& (j = this.attachments.length) > 0) {
				if (j > 3) {
					final StringBuffer buf = new StringBuffer(20);
					buf.append(this.attachmentsShown ? "Hide" : "Show");
					buf.append(' ');
					buf.append(j);
					buf.append(' ');
					buf.append("attachments");
					this.attachmentsLabel = buf.toString();
					j = AppUtils.mediumPlainFont.stringWidth(this.attachmentsLabel)
							+ 10;
					this.appendOp(new int[] { 8, j,
							this.links.size() });
					this.links.addElement(new int[] {
							1, this.lines.size(),
							this.lines.size(), 22 });
					this.endLine(AppUtils.mediumPlainHeight
							+ 10);
				}
				// The shown list sits between two grey rules inset by 3. Op 7 is the start op, so
				// every wrapped line repeats the side bars, and the text is indented to 9 to clear
				// them.
				if (this.attachmentsShown) {
					this.endLine(2);
					this.appendOp(separatorOp);
					this.endLine(1);

					final int[] op = new int[] { 7, 0x888888,
							3 };
					this.appendOp(op);
					this.layoutText(contentIndex, Font.STYLE_PLAIN,
							9,
							9,
							AppUtils.mediumPlainHeight, op, true);
					this.appendOp(separatorOp);
					this.endLine(6);
				}
			}
			// The previous-page link appears only after the first page, and the body always
			// follows. The last page of a feed post ends with the read-more link.
			if (this.start > 0) {
				this.addSpacer(1);

			}
			this.addSpacer(0);
			if (this.start + this.count < this.total) {
				this.addSpacer(2);
			} else if (this.screenId == 21) {
				this.addSpacer(8);
			}

			// Sentinel line of height 0 at contentHeight. The buffer is no longer needed once
			// layout is done.
			this.endLine(0);
			this.buffer = null;
		}

		/**
		 * Replays each line's ops from firstLine until a line starts past scrollEnd(). It is
		 * clipped below the title and shifted up by scrollOffset, so content y is screen y. Each
		 * op moves the read position by its own size, 2 unless set. Font and color from ops 3 and
		 * 4 carry over to later lines.
		 */
		public final void paintBody(final Graphics g) {
			final int width = getWidth();
			final int height = getHeight();
			final int range = this.scrollEnd();
			g.setClip(0, TITLE_HEIGHT, width, height - TITLE_HEIGHT);
			g.translate(0, TITLE_HEIGHT - this.scrollOffset);
			g.setColor(0x000000);
			g.setFont(AppUtils.mediumPlainFont);
			int nextY = this.lineStart(this.firstLine);

			// The sentinel is not drawn but is still read as the successor of the last real line.
			final int lineCount = this.lines.size() - 1;
			for (int line = this.firstLine; line < lineCount; line++) {
				final int y = nextY;
				if (nextY > range) {
					return;
				}
				nextY = this.lineStart(line + 1);
				final int[] list = (int[]) this.lines.elementAt(line);
				for (int lineOffset = 1, op, arg, inc; lineOffset < list.length; lineOffset += inc) {
					inc = 2;
					op = list[lineOffset];
					arg = list[lineOffset + 1];
					switch (op) {
					case 1:
						g.drawSubstring(
								this.contents[arg],
								list[lineOffset + 3],
								list[lineOffset + 4],
								list[lineOffset + 2], y, Graphics.TOP
										| Graphics.LEFT);
						inc = 5;
						break;
					case 2: {
						final Font font = g.getFont();
						final int color = g.getColor();
						final int x = list[lineOffset + 2];
						final int textWidth = list[lineOffset + 3];
						// The underline sits halfway between the baseline and the bottom of the
						// font.
						final int underlineY = y
								+ ((font.getBaselinePosition() + font
										.getHeight()) / 2);
						final int linkID;
						// Only ops with a link id get link color, and a highlight when that link
						// is the visible selection. Every segment of a wrapped link shares the id,
						// so all segments light up.
						if ((linkID = list[lineOffset + 6]) != -1) {
							if (linkID == this.selected
									&& this.selectionVisible) {
								g.setColor(0xf3eba1);
								g.fillRect(x, y, textWidth, font.getHeight());
							}
							g.setColor(0x70c0);
						}
						g.drawSubstring(
								this.contents[arg],
								list[lineOffset + 4],
								list[lineOffset + 5],
								x, y,
								Graphics.TOP | Graphics.LEFT);
						g.drawLine(x, underlineY, x + textWidth, underlineY);
						g.setColor(color);
						inc = 7;
						break;
					}
					case 3:
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
								arg,
								list[lineOffset + 2]));
						inc = 3;
						break;
					case 4:
						g.setColor(arg);
						break;
					case 5:
						g.setColor(arg);
						// Fills the full width for the whole line height, so it has to come before
						// the line's other ops to stay behind them.
						g.fillRect(0, y, width, nextY - y);
						g.setColor(0x000000);
						break;
					case 6: {
						final int color = g.getColor();
						g.setColor(arg);
						final int x = list[lineOffset + 2];
						// Insets the rule by x on both sides of the usable width, which is the
						// width minus 5.
						g.drawLine(x, y, width - 5 - x, y);
						g.setColor(color);
						inc = 3;
						break;
					}
					case 7: {
						final int color = g.getColor();
						g.setColor(arg);
						final int x = list[lineOffset + 2];
						// Left bar at x and right bar mirrored within the usable width, both
						// spanning the line height.
						g.drawLine(x, y, x, nextY);
						final int right = width - 5 - x - 1;
						g.drawLine(right, y, right, nextY);
						g.setColor(color);
						inc = 3;
						break;
					}
					case 8: {
						// Centred in the usable width and drawn 5 pixels down, inside the
						// mediumPlainHeight + 10 that layout reserved. Selection is judged from
						// selected alone.
						final int x = (width - 5 - arg) / 2;
						if (list[lineOffset + 2] == this.selected) {
							g.setColor(0xbbddff);
							AppUtils.fillRoundBox(g, x, y + 5, arg,
									AppUtils.mediumPlainHeight + 2);
							g.setColor(0x70c0);
							AppUtils.drawThickRoundBox(g, x, y + 5, arg,
									AppUtils.mediumPlainHeight + 2);
						} else {
							g.setColor(0x70c0);
							AppUtils.drawRoundBox(g, x, y + 5, arg,
									AppUtils.mediumPlainHeight + 2);
						}
						g.setColor(0x000000);
						g.drawString(this.attachmentsLabel,
								x + 5,
								y + 5, Graphics.TOP | Graphics.LEFT);
						inc = 3;
						break;
					}
					case 9:
						g.setFont(AppUtils.mediumBoldFont);
						g.drawString(FIELD_LABELS[arg],
								3, y, Graphics.TOP
										| Graphics.LEFT);
						g.setFont(AppUtils.mediumPlainFont);
						break;
					case 10: {
						int x = 3;
						// One two-pixel bar per depth level, starting at x = 3, 4 pixels apart,
						// colored from the palette by level.
						for (int i = 0; i < arg; ++i) {
							g.setColor(AppUtils.colorPalette[i]);
							g.drawLine(x, y, x, nextY);
							g.drawLine(x + 1, y, x + 1, nextY);
							x += 4;
						}
						g.setColor(0x000000);
						break;
					}
					}
				}
			}

		}

		/**
		 * UP and DOWN select the neighbouring link when it is in view, otherwise they scroll 24
		 * pixels and the selection follows. LEFT and RIGHT scroll a view height less 20. FIRE acts
		 * on the selected link only while it is in view.
		 */
		public final void handleGameKey(final int gameAction) {
			final int pageSize = this.visibleHeight() - 20;
			switch (gameAction) {
			case Canvas.UP:
				// At the top with the first link selected, UP moves the selection to -1, so no
				// link is highlighted.
				if ((this.firstLine == 0 && selected == 0)
						|| this.itemVisibility(this.selected - 1) == 0) {
					--this.selected;
					this.selectionVisible = true;
					return;
				}
				this.scrollUp(24);
				return;
			case Canvas.LEFT:
				this.scrollUp(pageSize);
				return;
			case Canvas.RIGHT:
				this.scrollDown(pageSize);
				return;
			case Canvas.DOWN:
				if (this.itemVisibility(this.selected + 1) == 0) {
					++this.selected;
					this.selectionVisible = true;
					return;
				}
				this.scrollDown(24);
				return;
			case Canvas.FIRE:
				String text;
				if (this.itemVisibility(this.selected) == 0) {
					final int[] selectedLink = (int[]) this.links
							.elementAt(this.selected);
					// Kind 1 runs its action id. Kinds 2 to 5 cut the target text from its slot:
					// kind 2 shows it, 3 offers compose or store as an email, 4 offers call or
					// store as a phone number, and 5 opens it on the platform.
					switch (selectedLink[0]) {
					case 1:
						this.performAction(selectedLink[3], null);
						this.repaint();
						return;
					case 2: {
						final int start = selectedLink[4];
						text = this.contents[selectedLink[3]].substring(start,
								start + selectedLink[5]);
						this.client.showTimedDialog(text, 0);
						return;
					}
					case 3: {
						final int start = selectedLink[4];
						text = this.contents[selectedLink[3]].substring(start,
								start + selectedLink[5]);
						final Vector composeMenu = new Vector();
						composeMenu.addElement(new Item("Compose",
								53, text));
						composeMenu.addElement(buildStoreMenu(Message.EMAIL_TAG,
								text));
						this.showMenu(PopupMenu.createColumns(composeMenu));
						return;
					}
					case 4: {
						final int start = selectedLink[4];
						text = this.contents[selectedLink[3]].substring(start,
								start + selectedLink[5]);
						final Vector phoneMenu = new Vector();
						phoneMenu.addElement(new Item("Call",
								51, AppUtils.toTelUri(text)));
						phoneMenu.addElement(buildStoreMenu(Message.PHONE_TAG,
								text));
						this.showMenu(PopupMenu.createColumns(phoneMenu));
						return;
					}
					case 5: {
						final int start = selectedLink[4];
						text = this.contents[selectedLink[3]].substring(start,
								start + selectedLink[5]);
						this.client.openPlatformUrl(text);
						break;
					}
					}
				}
				return;
			}
		}

		/**
		 * Wraps New Contact (38) and Existing Contact (52) in a submenu. Both share one payload of
		 * tag and text, which performAction receives as arg.
		 */
		private static Item buildStoreMenu(final Object type, final String desc) {
			final Object payload[] = new Object[] { type, desc };
			final Item actions[] = { new Item("New Contact",
					38, payload),
					new Item("Existing Contact", 52,
							payload) };
			return new Item("Store in ", null,
					PopupMenu.createMenu(actions), 0);
		}

		/**
		 * Moves firstLine back a line at a time until the top is at or above scrollOffset -
		 * desired, so the distance snaps to line starts. With lines at 0, 20, 40 and 60,
		 * scrollOffset 60 and desired 24, the target is 36 and it stops at 20.
		 */
		private void scrollUp(final int desired) {
			int end = this.scrollOffset - desired;
			while (this.firstLine > 0 && this.scrollOffset > end) {
				--this.firstLine;
				this.scrollOffset = this.lineStart(this.firstLine);
			}
			this.moveSelection(-1);
		}

		/**
		 * Steps forward until scrollOffset reaches the target, clamped to contentHeight minus the
		 * visible height. With lines at 0, 20 and 40, scrollOffset 0 and desired 24, it stops at
		 * 40.
		 */
		private void scrollDown(final int desired) {
			int end = this.scrollOffset + desired;
			final int bottomY = this.contentHeight - this.visibleHeight();
			if (end >= bottomY) {
				end = bottomY;
			}
			while (this.scrollOffset < end) {
				++this.firstLine;
				this.scrollOffset = this.lineStart(this.firstLine);
			}
			this.moveSelection(1);
		}

		// 0 when the link is visible, -1 when above the view, 1 when below
		private int itemVisibility(final int index) {
			// Indexes outside links, including -1, count as above.
			if (index < 0 || index >= this.links.size()) {
				return -1;
			}
			final int[] item = (int[]) this.links.elementAt(index);
			final int startY = this.lineStart(item[1]);
			final int bottomY = this.scrollEnd();
			if (startY > bottomY) {
				return 1;
			}
			if (item[2] < this.firstLine) {
				return -1;
			}
			// item[2] + 1 always has a line, because layout ends with the sentinel.
			final int endY = this.lineStart(item[2] + 1);
			if (item[1] >= this.firstLine && endY <= bottomY) {
				return 0;
			}
			// A link partly in view counts as below when it starts within 40 pixels of the bottom,
			// and as above when it ends within 40 pixels of the top. Otherwise it counts as
			// visible, so a tall link crossing the whole view stays selectable.
			if (startY + 40 > bottomY) {
				return 1;
			}
			if (endY - 40 < this.scrollOffset) {
				return -1;
			}
			return 0;
		}

		/**
		 * From selected, steps in the scroll direction past links now on the side the view left
		 * behind, and stops on the first that is not past the view. For direction 1 with selected
		 * 0, links 1 and 2 above and link 3 in view, it ends on 3. If 3 were below, it stays on 2,
		 * now not visible.
		 */
		private void moveSelection(final int direction) {
			if (this.links.size() == 0) {
				return;
			}
			int selectionMoved = -direction;
			for (int i = this.selected; selectionMoved == -direction
					&& (i + direction) >= 0
					&& (i + direction) < this.links.size(); i += direction) {
				selectionMoved = this.itemVisibility(i + direction);
				if (selectionMoved != direction) {
					this.selected = i + direction;
				}

			}

			this.selectionVisible = (this.itemVisibility(this.selected) == 0);
		}

		/**
		 * Items depend on the screen. Reply All appears only when to and cc together hold more
		 * than one pair, and the attachments toggle only when the formatted attachment text is
		 * non-empty. Every screen but plain text also gets the shared go-to item.
		 */
		public final void fillMenu(final Vector menu) {
			final String toggleAttachmentsText = (this.attachmentsShown ? "Hide Attachments"
					: "Show Attachments");
			final String toggleDetailsText = (this.detailsShown ? "Hide Msg Details"
					: "View Msg Details");
			if (this.screenId == 20) {
				final Vector moreMenu = new Vector();
				moreMenu.addElement(this.message.createMarkAction());
				if (this.contents[10].length() > 0) {
					moreMenu.addElement(new Item(toggleAttachmentsText,
							22));
				}
				moreMenu.addElement(new Item(toggleDetailsText,
						23));
				moreMenu.addElement(new Item("Invite Sender",
						24));
				moreMenu.addElement(new Item("Save Contact",
						25));
				final Item moreActions[] = PopupMenu
						.toArray(moreMenu);
				final PopupMenu more = PopupMenu.createMenu(moreActions);
				menu.addElement(new Item("Reply", "*6", null,
						13));
				if (this.groups[1].length + this.groups[2].length > 2) {
					menu.addElement(new Item("Reply All",
							14));
				}
				menu.addElement(new Item("Forward",
						15));
				menu.addElement(new Item("Delete Message", "*7",
						null, 57));
				menu.addElement(new Item("More Actions", null, more,
						0));
				menu.addElement(null);
			} else if (this.screenId == 21) {
				menu.addElement(new Item("Read More", 78));
				menu.addElement(new Item("Forward",
						15));
				menu.addElement(this.message.createMarkAction());
				if (this.contents[7].length() > 0) {
					menu.addElement(new Item(toggleAttachmentsText,
							22));
				}
				menu.addElement(new Item("Delete Post", "*7",
						null, 57));
				menu.addElement(null);
			} else if (this.screenId == 23) {
				menu.addElement(new Item("Back", 54));
				menu.addElement(new Item("Reload", 56));
				menu.addElement(null);
				menu.addElement(new Item("Open In Browser",
						51, this.contents[3]));
			} else if (this.screenId == 24) {
				menu.addElement(new Item("Send Logs",
					55));
				menu.addElement(null);
			}
			if (this.screenId != 22) {
				menu.addElement(SoftKeyCanvas.GO_TO_ITEM);
			}
		}

		/**
		 * Ids not handled here go to the base class. Ids 16, 18 and 19 do nothing outside the
		 * message and feed screens.
		 */
		public final void performAction(final int actionID, final Object arg) {
			switch (actionID) {
			case 12:
				this.message.toggleFlag(1, true);
				return;
			case 13:
				this.openCompose(2, false, null);
				return;
			case 14:
				this.openCompose(2, true, null);
				return;
			case 15:
				this.openCompose(
						(this.screenId == 20 ? 3 : 4), true,
						null);
				return;
			case 16: {
				if (this.screenId != 20
						&& this.screenId != 21) {
					break;
				}
				final MailboxScreen picker;
				(picker = this.message.folder.store.listener).deleteSelected();
				this.client.setScreen(picker);
				return;
			}
			case 18:
				if (this.screenId != 20
						&& this.screenId != 21) {
					break;
				}
				this.client.openAdjacent(this.message, true);
				return;
			case 19:
				if (this.screenId != 20
						&& this.screenId != 21) {
					break;
				}
				this.client.openAdjacent(this.message, false);
				return;
			case 22:
				this.attachmentsShown = !this.attachmentsShown;
				this.invalidate();
				return;
			// Details change the header line count, so scroll and selection, which point at the
			// old lines and links, are reset.
			case 23:
				this.detailsShown = !this.detailsShown;
				this.invalidate();
				this.selected = -1;
				this.scrollOffset = 0;
				this.firstLine = 0;
				return;
			case 24:
				this.openCompose(5, false, null);
				return;
			case 35:
				// A huge distance reaches the top or bottom, since both loops stop at the content
				// limits.
				this.scrollUp(10000000);
				return;
			case 36:
				this.scrollDown(10000000);
				return;
			case 38: {
				final Message info = new Message(Message.ZERO);
				info.updateField(arg);
				Display.getDisplay(this.client).setCurrent(ComposeForm.forContact(this.client, "New Contact", info, this));
				return;
			}
			case 52:
				SyncStore.contacts.listener = new TabbedListScreen(this.client,
						this, arg);
				Display.getDisplay(this.client).setCurrent(SyncStore.contacts.listener);
				return;
			case 53:
				this.openCompose(1, false,
						(String) arg);
				return;
			case 55:
				this.client.scheduleAndShow(16, "Sending Logs");
				return;
			case 56:
				this.client.scheduleAndShow(11, this);
				return;
			case 57:
				this.confirmDeleteMessage(this.message);
				return;
			case 60:
				this.client.setUpdateAvailable(false);
				this.client.saveState();
				this.client.goBack();
				return;
			case 78:
				this.client
						.showTimedDialog(this.contents[6], 0);
				return;
			// The browser shows its url along with the next start. Other screens pass the message,
			// this id and start + count to scheduleAndShow task 3.
			case 79:
				if (this.screenId == 23) {
					this.client.showTimedDialog(this.getUrl(),
							this.start + this.count);
					return;
				}
				this.client.scheduleAndShow(3,
						new Object[] {
								this.message,
								new Integer(actionID),
								new Integer(this.start + this.count),
								AppUtils.tenThousand });
				return;
			default:
				super.performAction(actionID, arg);
				break;
			}
		}

		/**
		 * Kinds 2 and 5 address the reply-to pairs, or the sender when reply-to holds no pair.
		 * With all set, the to and cc pairs are added too, except the address equal to the folder
		 * name. Each new recipient is chained after the fresh message.
		 */
		private void openCompose(final int kind, final boolean all,
				final String recipient) {
			final Message message = new Message();
			final Vector to = new Vector();
			final Vector cc = new Vector();
			if (recipient != null) {
				this.addRecipients(new String[] { "", recipient }, to,
						message, "");
			}
			if (kind == 2
					|| kind == 5) {
				String replyTo[] = this.groups[4];

				if (replyTo.length < 2) {
					replyTo = this.groups[0];

				}
				this.addRecipients(replyTo, to, message, "");
				if (all) {
					final String email = this.message.folder.name;
					this.addRecipients(this.groups[1], to, message,
							email);
					this.addRecipients(this.groups[2], cc, message,
							email);
				}
			}
			Display.getDisplay(this.client).setCurrent(ComposeForm.forEmail(
					this.client, kind, this.message, to, cc, message));
		}

		/**
		 * Adds each pair whose address, compared in lower case, differs from forbidden, keeping
		 * the name from the even index.
		 */
		private void addRecipients(final String values[],
				final Vector addresses, final Message message,
				final String forbidden) {
			final String forbiddenLower = forbidden.toLowerCase();
			for (int i = 0; i < values.length; i += 2) {
				final String address = values[i + 1];
				if (!address.toLowerCase().equals(forbiddenLower)) {
					addresses.addElement( newRecipient(message, values[i],
							address));
				}

			}

		}

		/**
		 * Reuses a stored contact with this address. Otherwise it links a new one right after
		 * prev, which requires prev.next to be non-null.
		 */
		private static Message newRecipient(final Message prev,
				final String name, final String addr) {
			// Each new contact goes directly after prev, so several new recipients end up in
			// reverse order of insertion.
			Message to;
			if ((to = SyncStore.contacts.findByName(addr)) == null) {
				to = new Message();
				to.name = name;
				to.email = addr;
				to.prev = prev;
				to.next = prev.next;
				to.prev.next = to;
				to.next.prev = to;
			}
			return to;
		}
}
