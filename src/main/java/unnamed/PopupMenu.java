/*
 * Draws and drives a popup in one of five forms, chosen by a type code set in the factories: a
 * bottom-right list (1), a centred list (2), a menu placed by its parent (3), a text block with a
 * row of tabs (4), and a date-time picker (5). paint works out size and screen position lazily
 * whenever dirty is set, then draws the form. The row and tab positions it stores in each Item are
 * later used by scrollToSelection and openSubmenu. handleKey moves the selection and forwards keys
 * to a visible submenu, while openSubmenu places that submenu relative to the selected row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class PopupMenu {

    /**
     * Half-width and height of the scroll and submenu triangles; for example, a font height of 15
     * gives 4.
     */
    private static final int arrowSize = AppUtils.mediumPlainHeight / 3 - 1;

    /**
     * Lower bound on the width of the tab form.
     */
    private static final int minWidth = AppUtils.mediumPlainFont.stringWidth("Some sample text") + 10;

    private final int type;

    /**
     * Null entries are separator rows 7 pixels high; the picker has no items.
     */
    private Item[] items;

    /**
     * Set only by createTabs.
     */
    private ListRow tabBar;

    private int selectedIndex = 0;

    /**
     * Pixel scroll offset for the list forms; for the picker, a minute offset that handleKey
     * changes in steps of 30.
     */
    private int scrollY = 0;

    /**
     * Full list height before paint clamps height to the screen; it stays 0 for the tab and picker
     * forms, so scrolling never applies to them.
     */
    private int contentHeight = 0;

    /**
     * When true, the next paint recomputes size and position.
     */
    private boolean dirty = true;

    private int x;

    private int y;

    private int width;

    private int height;

    public boolean visible = false;

    private PopupMenu(int type, Item[] items) {
        this.type = type;
        this.items = items;
    }

    public static PopupMenu createList(Vector entries) {
        return new PopupMenu(1, toArray(entries));
    }

    public static PopupMenu createColumns(Vector entries) {
        return new PopupMenu(2, toArray(entries));
    }

    public static PopupMenu createMenu(Item[] entries) {
        return new PopupMenu(3, entries);
    }

    /**
     * The tab form shows text as a ListRow text block above the tabs; kindCode and flag 4 are
     * passed to ListRow as they are.
     */
    public static PopupMenu createTabs(String text, Item[] entries) {
        PopupMenu menu = new PopupMenu(4, entries);
        menu.tabBar = ListRow.textBlock(text);
        menu.tabBar.kindCode = 0;
        menu.tabBar.setFlag(4);
        return menu;
    }

    /**
     * The picker keeps its minute offset in scrollY.
     */
    public static PopupMenu createClock(int minutes) {
        PopupMenu menu = new PopupMenu(5, null);
        menu.scrollY = minutes;
        return menu;
    }

    public static Item[] toArray(Vector entries) {
        Item[] result = new Item[entries.size()];
        entries.copyInto(result);
        return result;
    }

    /**
     * Scrolling uses row positions from the last layout; before the first paint, contentHeight is
     * 0 and nothing scrolls.
     */
    public final void setSelected(int index) {
        this.selectedIndex = index;
        this.scrollToSelection();
    }

    /**
     * Closes an open submenu of the selected row first, so nested popups are hidden recursively;
     * scrollY is left as it is.
     */
    public final void close() {
        if (this.items != null && this.selectedIndex < this.items.length) {
            Item selected;
            if ((selected = this.items[this.selectedIndex]) != null && selected.submenu != null) {
                selected.submenu.close();
            }
        }

        this.visible = false;
        this.selectedIndex = 0;
    }

    /**
     * Keeps the selected row inside the area between the arrows. With height 100 and arrowSize 4,
     * the visible area is 100 - 16 = 84. A row at 120 with font height 15 ends at 135 > 84, so
     * scrollY becomes 51, capped at contentHeight - height + 6.
     */
    private void scrollToSelection() {
        if (this.contentHeight > this.height) {
            // Row tops are stored in each Item's position by the layout in paint.
            int top = this.items[this.selectedIndex].position;
            int bottom = top + AppUtils.mediumPlainHeight;
            int visibleHeight = this.height - (arrowSize + 4 << 1);
            if (top < this.scrollY) {
                this.scrollY = top;
            } else if (bottom > this.scrollY + visibleHeight) {
                this.scrollY = bottom - visibleHeight;
            }

            if (this.scrollY > this.contentHeight - this.height + arrowSize + 2) {
                this.scrollY = this.contentHeight - this.height + arrowSize + 2;
            }

            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
        }

    }

    public final void paint(Graphics graphics, int screenWidth, int screenHeight) {
        if (this.dirty) {
            if (this.type == 4) {
                // Tabs start 6 pixels in, and each occupies its label width plus 16. position
                // holds the tab's left x.
                this.width = 6;

                for (int index = 0; index < this.items.length; index++) {
                    Item tab = this.items[index];
                    tab.position = this.width;
                    this.width = this.width + (AppUtils.mediumPlainFont.stringWidth(tab.label) + 16);
                }

                if (this.width < minWidth) {
                    // Spreads the spare width over the gaps. With minWidth 120, width 90 and 2
                    // tabs, extra is 30 / 3 = 10, so the tabs shift by 10 and 20.
                    int extra = (minWidth - this.width) / (this.items.length + 1);
                    this.width = minWidth;

                    for (int index = 0; index < this.items.length; ++index) {
                        this.items[index].position += extra * (index + 1);
                    }
                }

                // The text block gets the width less 5 pixels of padding on each side, and the tab
                // row adds font height plus 9.
                this.tabBar.measure(this.width - 10);
                this.height = this.tabBar.height + 10;
                if (this.items.length > 0) {
                    this.height = this.height + (AppUtils.mediumPlainHeight + 9);
                }
            } else if (this.type != 5) {
                this.height = 0;
                this.width = 0;

                // Rows are one font height tall and separators 7. The width is the widest label
                // plus 7, plus the hint width and 5 where a hint exists; 10 and 4 are then added
                // as margins.
                for (int index = 0; index < this.items.length; index++) {
                    Item entry;
                    if ((entry = this.items[index]) != null) {
                        entry.position = this.height;
                        this.height = this.height + AppUtils.mediumPlainHeight;
                        int rowWidth = AppUtils.mediumPlainFont.stringWidth(entry.label) + 7;
                        if (entry.hint != null) {
                            rowWidth += AppUtils.mediumPlainFont.stringWidth(entry.hint) + 5;
                        }

                        if (rowWidth > this.width) {
                            this.width = rowWidth;
                        }
                    } else {
                        this.height += 7;
                    }
                }

                this.width += 10;
                this.height += 4;
                this.contentHeight = this.height;
            } else {
                // Room for one text row and two arrows, sized to a sample date-time string.
                this.height = AppUtils.mediumPlainHeight + (arrowSize << 1) + 6;
                this.width = AppUtils.mediumPlainFont.stringWidth("30 Jan 12:45 PM") + 10;
            }

            // Type 1 is anchored 2 pixels from the bottom-right, type 3 keeps the x and y set by
            // openSubmenu, and every other type is centred.
            if (this.type == 1) {
                this.x = screenWidth - this.width - 2;
                this.y = screenHeight - this.height - 2;
            } else if (this.type != 3) {
                this.x = (screenWidth - this.width) / 2;
                this.y = (screenHeight - this.height) / 2;
            }

            // contentHeight keeps the full height, so a list taller than the screen becomes
            // scrollable.
            if (this.contentHeight > screenHeight - 4) {
                this.height = screenHeight - 4;
            }

            // The right clamp runs before the left one, so a popup wider than the screen ends up
            // at x = 2.
            if (this.x > screenWidth - this.width - 2) {
                this.x = screenWidth - this.width - 2;
            }

            if (this.x < 2) {
                this.x = 2;
            }

            if (this.y > screenHeight - this.height - 2) {
                this.y = screenHeight - this.height - 2;
            }

            if (this.y < 2) {
                this.y = 2;
            }

            this.dirty = false;
        }

        graphics.translate(this.x, this.y);
        if (this.type == 4) {
            graphics.setColor(16777215);
            AppUtils.fillRoundBox(graphics, 0, 0, this.width, this.height);
            graphics.setColor(0);
            AppUtils.drawRoundBox(graphics, 0, 0, this.width, this.height);
            graphics.translate(5, 5);
            this.tabBar.paint(graphics);
            graphics.translate(-5, -5);
            int count = this.items.length;
            // The tab row sits at the bottom of the box.
            int tabY = this.height - AppUtils.mediumPlainHeight - 9;

            for (int index = 0; index < count; ++index) {
                String label = this.items[index].label;
                int tabX = this.items[index].position;
                // Tab outlines are 10 wider than the label while tabs step by 16, which leaves a
                // 6-pixel gap between outlines.
                int tabWidth = AppUtils.mediumPlainFont.stringWidth(label) + 10;
                graphics.drawString(label, tabX + 5, tabY + 2, Graphics.LEFT | Graphics.TOP);
                if (index == this.selectedIndex) {
                    graphics.setColor(28864);
                    AppUtils.drawThickRoundBox(graphics, tabX, tabY, tabWidth, AppUtils.mediumPlainHeight + 4);
                    graphics.setColor(0);
                } else {
                    AppUtils.drawRoundBox(graphics, tabX, tabY, tabWidth, AppUtils.mediumPlainHeight + 4);
                }
            }
        } else if (this.type == 5) {
            this.paintBackground(graphics);
            // Adds scrollY - timeOffsetMinutes minutes to the clock; for example, scrollY 90 with
            // an offset of 60 adds 1,800,000 ms.
            long time = AppUtils.getClockTime() + (this.scrollY - AppUtils.timeOffsetMinutes) * 60000L;
            String dateText = AppUtils.formatDate(time) + ' ';
            String timeText = AppUtils.formatTime(time);
            int dateWidth = AppUtils.mediumPlainFont.stringWidth(dateText);
            int timeWidth = AppUtils.mediumPlainFont.stringWidth(timeText);
            // Centres both arrows over the time text.
            int arrowX = dateWidth + 5 + timeWidth / 2;
            int rowY = arrowSize + 1;
            graphics.fillTriangle(arrowX, 1, arrowX + arrowSize, rowY, arrowX - arrowSize, rowY);
            rowY += 2;
            graphics.setColor(15985569);
            graphics.fillRect(dateWidth + 4, rowY, timeWidth + 2, AppUtils.mediumPlainHeight);
            graphics.setColor(0);
            graphics.drawString(dateText, 5, rowY, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(timeText, dateWidth + 5, rowY, Graphics.LEFT | Graphics.TOP);
            int lowerArrowY = rowY + (AppUtils.mediumPlainHeight + 2);
            graphics.fillTriangle(arrowX, lowerArrowY + arrowSize, arrowX + arrowSize, lowerArrowY, arrowX - arrowSize, lowerArrowY);
        } else {
            this.paintList(graphics, screenWidth, screenHeight);
        }

    }

    private void paintList(Graphics graphics, int screenWidth, int screenHeight) {
        int translateY = graphics.getTranslateY();
        int centerX = this.width / 2;
        int listTop = 2;
        int rowHeight = AppUtils.mediumPlainHeight;

        graphics.setClip(0, 0, this.width, this.height);
        this.paintBackground(graphics);
        // A scrolled list shows an up arrow and starts its rows below it.
        if (this.scrollY > 0) {
            graphics.fillTriangle(centerX - arrowSize, 2 + arrowSize, centerX, 2, centerX + arrowSize, 2 + arrowSize);
            listTop = 2 + (arrowSize + 2);
        }

        graphics.setClip(0, listTop, this.width, this.height - listTop);
        // A row whose stored position is p is drawn at listTop + p - scrollY in popup coordinates.
        graphics.translate(0, listTop - this.scrollY);
        graphics.setFont(AppUtils.mediumPlainFont);

        for (int index = 0; index < this.items.length; ++index) {
            Item entry;
            if ((entry = this.items[index]) != null) {
                if (index == this.selectedIndex) {
                    graphics.setColor(28864);
                    graphics.fillRect(2, 0, this.width - 4, rowHeight);
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawString(entry.label, 7, 0, Graphics.LEFT | Graphics.TOP);
                if (entry.submenu != null) {
                    graphics.fillTriangle(this.width - arrowSize - 5, rowHeight / 2 - arrowSize, this.width - 5, rowHeight / 2, this.width - arrowSize - 5, rowHeight / 2 + arrowSize);
                }

                if (entry.hint != null) {
                    graphics.setColor(8947848);
                    // Matches the layout width: label plus 7, plus 5 before the hint, places the
                    // hint at label + 12.
                    graphics.drawString(entry.hint, 12 + AppUtils.mediumPlainFont.stringWidth(entry.label), 0, Graphics.LEFT | Graphics.TOP);
                }

                graphics.translate(0, rowHeight);
            } else {
                graphics.setColor(0);
                graphics.drawLine(5, 3, this.width - 5, 3);
                graphics.translate(0, 7);
            }
        }

        // Returns to the popup origin, however far the rows moved the translation.
        graphics.translate(0, translateY - graphics.getTranslateY());
        // The down arrow shows while content remains below the visible area; the white strip
        // covers the rows beneath it.
        if (this.contentHeight > this.height && this.contentHeight > this.scrollY + this.height - arrowSize - 2) {
            int arrowY = this.height - arrowSize - 3;
            graphics.setColor(16777215);
            graphics.fillRect(1, arrowY - 2, this.width - 2, arrowSize + 4);
            graphics.setColor(0);
            graphics.fillTriangle(centerX - arrowSize, arrowY, centerX, arrowY + arrowSize, centerX + arrowSize, arrowY);
        }

        PopupMenu submenu;
        // Expects a non-empty list with selectedIndex in range. The submenu's x and y are screen
        // coordinates, so the translation is undone before it paints on top.
        if ((submenu = this.items[this.selectedIndex].submenu) != null && submenu.visible) {
            graphics.translate(-this.x, -this.y);
            submenu.paint(graphics, screenWidth, screenHeight);
        }

    }

    private void paintBackground(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(0);
        graphics.drawRect(0, 0, this.width - 1, this.height - 1);
    }

    /**
     * key is a Canvas game action. Returns the chosen Item on fire, otherwise null.
     */
    public final Item handleKey(Displayable displayable, int key) {
        // UP and DOWN shift the picker by 30 minutes. FIRE returns an Item with an empty label and
        // code 80 that carries the minute offset as an Integer; other keys are ignored.
        if (this.type == 5) {
            if (key == Canvas.UP) {
                this.scrollY += 30;
            } else if (key == Canvas.DOWN) {
                this.scrollY -= 30;
            } else if (key == Canvas.FIRE) {
                return new Item("", 80, new Integer(this.scrollY));
            }
        } else {
            Item selected = null;
            PopupMenu submenu = null;
            if (this.selectedIndex < this.items.length) {
                submenu = (selected = this.items[this.selectedIndex]).submenu;
            }

            // A visible submenu takes every key, so LEFT there hides the submenu and control
            // returns to this popup.
            if (submenu != null && submenu.visible) {
                return submenu.handleKey(displayable, key);
            }

            switch(key) {
            case Canvas.UP:
                if (this.type != 4) {
                    // Wraps from the first row to the last. Separators are stepped over.
                    do {
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.items.length - 1;
                        }
                        // skip separator rows
                    } while (this.items[this.selectedIndex] == null);
                }
                break;
            // Tabs move left without wrapping; in a list, LEFT hides this popup.
            case Canvas.LEFT:
                if (this.type == 4) {
                    if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                    }
                } else {
                    this.visible = false;
                }
                break;
            case Canvas.RIGHT:
                if (this.type == 4) {
                    if (this.selectedIndex + 1 < this.items.length) {
                        this.selectedIndex++;
                    }
                } else {
                    this.openSubmenu(displayable);
                }
                break;
            case Canvas.DOWN:
                if (this.type != 4) {
                    do {
                        this.selectedIndex++;
                        if (this.selectedIndex == this.items.length) {
                            this.selectedIndex = 0;
                        }
                        // skip separator rows
                    } while (this.items[this.selectedIndex] == null);
                }
                break;
            // Returns the selected row if it has no submenu, otherwise opens the submenu and falls
            // out of the switch.
            case Canvas.FIRE:
                if (submenu == null) {
                    return selected;
                }

                this.openSubmenu(displayable);
            }

            this.scrollToSelection();
        }

        return null;
    }

    /**
     * Marks the submenu dirty so it lays itself out on its next paint. The fit test uses the
     * submenu's width from its previous layout, which is 0 before the first one. The submenu is
     * placed 10 pixels right of this popup when it fits, otherwise 10 left, and 10 pixels above
     * the selected row's on-screen top. paint then keeps these coordinates for a type 3 submenu,
     * apart from clamping them to the screen.
     */
    private void openSubmenu(Displayable displayable) {
        Item selected = this.items[this.selectedIndex];
        PopupMenu submenu = selected.submenu;
        if (submenu != null) {
            submenu.visible = true;
            submenu.dirty = true;
            if (this.x + submenu.width + 10 < displayable.getWidth()) {
                submenu.x = this.x + 10;
            } else {
                submenu.x = this.x - 10;
            }

            submenu.y = this.y + selected.position - this.scrollY - 10;
        }

    }
}
