/*
 * Keeps a vertical list of ItemSlotView cells and tracks one selected cell. Only a window of
 * visibleCount items out of itemCount is shown, and the list is drawn through DrawQueue on each
 * paint call. layoutMode and setLayout must be set before setItems, because setItems reads them to
 * size and place the cells; setItems then shows the first items and selects row 0. handleInput
 * moves the selection, clamps selectedRow and selectedIndex, rebuilds the window through
 * rebuildCells, and reports the key, item index and item id to the listener. paint draws, in
 * order, the frame, the overlay, the cells in one of four layout styles, the info box and the
 * scroll indicator.
 */
package unnamed;

import java.util.Vector;

public final class ListMenu {
    /**
     * Cells currently on screen, in row order, so element r is the cell at window row r. It is
     * emptied and replaced by clearItems and refilled by setItems or rebuildCells.
     */
    private Vector items;
    /**
     * Cell drawn last and highlighted. It is null before setItems finds a cell and after
     * clearItems, and while it is null handleInput ignores all keys.
     */
    private ItemSlotView selected;
    private boolean highlightSelection;
    private TimedCallback listener;
    private FrameSkin overlayRenderer;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private boolean overlayVisible;
    private FrameSkin frameRenderer;
    private int frameColor;
    private int frameX;
    private int frameY;
    private int frameW;
    private int frameH;
    private boolean frameVisible;
    /**
     * Parallel to itemNames. Both are read by item index, so itemNames must be at least as long as
     * itemIds.
     */
    private int[] itemIds;
    private String[] itemNames;
    /**
     * Indexed by item index, not by row. It is sized to all items, but only the entries inside the
     * current window are filled.
     */
    private ItemSlotView[] cells;
    /**
     * Set by setItems to the font height plus 1 in layoutMode 0 and plus 6 otherwise; for example,
     * a 12-pixel font in mode 1 gives 18.
     */
    private int cellHeight;
    private int textInset;
    private int marginX;
    private int marginY;
    public boolean infoVisible;
    private int infoX;
    private int infoY;
    private int infoH;
    private int infoW;
    private int infoColor;
    private int scrollX;
    private int scrollY;
    private int scrollW;
    private int scrollH;
    private int scrollColorA;
    private int scrollColorB;
    public String infoText;
    public FrameSkin extraRenderer;
    private int overlayColor;
    /**
     * Selects the paint style: 1 for priced cells with icons, 2 for cells with an amount and a
     * total, 3 for cells with a row of icons, and anything else for plain centred labels. setItems
     * also reads it to pick cellHeight.
     */
    public int layoutMode;
    /**
     * Row of the selected cell inside the visible window, kept in 0..visibleCount-1 by
     * handleInput; the window's first item index is selectedIndex - selectedRow.
     */
    private int selectedRow = 0;
    /**
     * Item index of the selected cell, from 0 to itemCount-1. It also indexes infoLines and
     * maxAmounts.
     */
    private int selectedIndex;
    /**
     * Number of rows in the window, equal to the smaller of the rows that fit and itemCount.
     */
    private int visibleCount;
    private int itemCount;
    /**
     * Only used in layoutMode 2. It is reset to maxAmounts of the new item whenever the selection
     * moves, and the amount keys keep it between 1 and that maximum.
     */
    private int selectedAmount;
    /**
     * 1 draws arrows and 2 draws a scroll bar; any other value draws nothing, even when the list
     * is scrollable.
     */
    public int scrollMode = 0;
    /**
     * True only when more items exist than rows fit, so paint draws scroll indicators only in that
     * case.
     */
    private boolean scrollable;
    /**
     * One text per item, shown for selectedIndex when infoText is null. Key 524288 replaces it
     * with an empty array, which hides the info text.
     */
    public String[] infoLines;
    /**
     * Style per item index. paint reads it in layoutModes 1 and 2, so it must then cover every
     * item.
     */
    public int[] cellStyles;
    /**
     * Upper bound of the amount per item index. It is read whenever layoutMode is 2.
     */
    public int[] maxAmounts;
    /**
     * In layoutMode 2, the value 30 makes the total the full price times the amount; any other
     * value halves the price first.
     */
    public static byte globalMode;

    /**
     * Selection highlighting starts on, and the list starts with no cells and no info lines.
     */
    public ListMenu() {
        this.highlightSelection = true;
        this.items = new Vector();
        this.infoLines = null;
    }

    /**
     * Once set, the frame stays visible, because no method here clears frameVisible.
     */
    public final void setFrame(final FrameSkin frameSkin, final int frameColor, final int frameX, final int frameY, final int frameW, final int frameH) {
        this.frameRenderer = frameSkin;
        this.frameColor = frameColor;
        this.frameX = frameX;
        this.frameY = frameY;
        this.frameW = frameW;
        this.frameH = frameH;
        this.frameVisible = true;
    }

    /**
     * A null cell is ignored and leaves the current selection as it was. The previous cell's
     * selected flag is not cleared here.
     */
    private void selectCell(final ItemSlotView selected) {
        if (selected != null) {
            selected.selected = true;
            this.selected = selected;
        }
    }

    /**
     * index is a row in items, not an item index. An out-of-range row throws
     * ArrayIndexOutOfBoundsException from elementAt.
     */
    private void selectIndex(final int index) {
        this.selectCell((ItemSlotView) this.items.elementAt(index));
    }

    public final void setListener(final TimedCallback listener) {
        this.listener = listener;
    }

    public final void setHighlightSelection(final boolean highlightSelection) {
        this.highlightSelection = highlightSelection;
    }

    /**
     * Of the parameters, only marginX, marginY and overlayVisible are kept; x, y and spacing are
     * ignored, and the text inset is always 20.
     */
    public final void setLayout(final int x, final int y, final int marginX, final int marginY, final int spacing, final boolean overlayVisible) {
        this.overlayVisible = overlayVisible;
        this.textInset = 20;
        this.marginX = marginX;
        this.marginY = marginY;
    }

    /**
     * Resets the selection to the first item and builds cells for the first visibleCount items. It
     * appends to items without clearing it, so any cells already there stay ahead of the new ones.
     * The reserved argument is not read.
     */
    public final void setItems(final int[] itemIds, final String[] itemNames, final int originX, final int originY, final int width, final int height, final int reserved) {
        this.itemCount = 0;
        this.selectedIndex = 0;
        this.visibleCount = 0;
        this.selectedRow = 0;
        this.itemIds = itemIds;
        this.itemNames = itemNames;
        this.originX = originX;
        this.originY = originY;
        this.height = height;
        this.width = width;
        if (this.layoutMode != 0) {
            this.cellHeight = ScreenCanvas.fontHeight + 6;
        } else {
            this.cellHeight = ScreenCanvas.fontHeight + 1;
        }
        // Rows that fit between the top and bottom margins; for example, height 100, marginY 4 and
        // cellHeight 13 give (100-8)/13 = 7 rows. If height is less than twice marginY the result
        // is negative and no cells are built.
        int fitRows = (height - (this.marginY << 1)) / this.cellHeight;
        this.cells = new ItemSlotView[this.itemIds.length];
        int length;
        // With 10 items and 7 fitting rows the list becomes scrollable with 7 visible rows. An
        // empty itemIds gives 0 rows and no selection.
        if (fitRows < this.itemIds.length) {
            this.scrollable = true;
            length = fitRows;
        } else {
            length = this.itemIds.length;
            this.scrollable = false;
        }
        this.itemCount = this.itemIds.length;
        this.visibleCount = length;
        for (int i = 0; i < this.visibleCount; ++i) {
            this.cells[i] = new ItemSlotView();
            this.cells[i].label = this.itemNames[i];
            this.cells[i].itemId = this.itemIds[i];
            this.cells[i].index = i;
            // Each row sits cellHeight below the previous one, inset by marginX on both sides and
            // by marginY at the top.
            this.cells[i].setBounds(this.originX + this.marginX, this.originY + this.cellHeight * i + this.marginY, this.width - (this.marginX << 1), this.cellHeight);
            this.addCell(this.cells[i]);
        }
        // Selects row 0, the first item. In layoutMode 2 the amount starts at that item's maximum.
        if (this.items.size() > 0 && this.items.elementAt(this.selectedRow) != null) {
            if (this.layoutMode == 2) {
                this.selectedAmount = this.maxAmounts[this.selectedRow];
            }
            this.selectIndex(this.selectedRow);
        }
    }

    private void addCell(final ItemSlotView itemSlotView) {
        this.items.addElement(itemSlotView);
    }

    /**
     * Drops the selection as well as the cells. A later paint in layout 0 reads visibleCount
     * elements, so a rebuild must follow before drawing.
     */
    public final void clearItems() {
        this.selected = null;
        this.items.removeAllElements();
        this.items = new Vector();
    }

    public final void setInfo(final int infoX, final int infoY, final int infoW, final int infoH, final int infoColor) {
        this.infoColor = infoColor;
        this.infoX = infoX;
        this.infoY = infoY;
        this.infoW = infoW;
        this.infoH = infoH;
        this.infoVisible = true;
    }

    public final void paint() {
        if (this.frameVisible) {
            // The DrawQueue.config3 skin gets a filled rectangle and an outline first, and is then
            // drawn 7 pixels larger on each side, so it is 14 wider and taller than the frame.
            if (this.frameRenderer == DrawQueue.config3) {
                DrawQueue.queueRect((byte) 1, this.frameX, this.frameY, this.frameW, this.frameH, true, 20, this.frameColor, 2000);
                DrawQueue.queueRect((byte) 1, this.frameX, this.frameY, this.frameW, this.frameH, false, 20, 76603, 2000);
                this.frameRenderer.draw(this.frameX - 7, this.frameY - 7, this.frameW + 14, this.frameH + 14);
            } else if (this.frameRenderer != null) {
                this.frameRenderer.setColor(this.frameColor);
                this.frameRenderer.draw(this.frameX, this.frameY, this.frameW, this.frameH);
            } else {
                DrawQueue.queueRect((byte) 1, this.frameX, this.frameY, this.frameW, this.frameH, true, 20, this.frameColor, 2000);
            }
        }
        // A non-null overlayRenderer wins over overlayColor. extraRenderer is drawn on top, but
        // only while the overlay is visible.
        if (this.overlayVisible) {
            if (this.overlayRenderer != null) {
                this.overlayRenderer.draw(this.originX, this.originY, this.width, this.height);
            } else {
                DrawQueue.queueRect((byte) 1, this.originX, this.originY, this.width, this.height, true, 20, this.overlayColor, 2000);
            }
            if (this.extraRenderer != null) {
                this.extraRenderer.draw(this.originX, this.originY, this.width, this.height);
            }
        }
        if (this.layoutMode == 1) {
            // cells with class icons and a price
            final int count = this.items.size();
            // Unselected cells are drawn first and the selected one last, so its highlight lands
            // above its neighbours. The same order is used in every layout.
            for (int i = 0; i < count; ++i) {
                final ItemSlotView cell = (ItemSlotView) this.items.elementAt(i);
                if (cell != this.selected) {
                    cell.paintPriced(this.cellStyles[cell.index]);
                }
            }
            if (this.selected != null) {
                if (this.highlightSelection) {
                    final ItemSlotView cell = this.selected;
                    final int style = this.cellStyles[cell.index];
                    // The highlight is skipped if the cell is hidden or has lost its selected
                    // flag.
                    if (cell.visible && cell.selected) {
                        DrawQueue.queueRect((byte) 1, cell.left, cell.top, cell.width, cell.height, true, 20, ItemSlotView.highlightColor, 2000);
                        if (cell.label != null) {
                            DrawQueue.queueText(cell.label, cell.left + 2, cell.top + (cell.height - ScreenCanvas.fontHeight) / 2, 20, ItemSlotView.textColor, 2000);
                            int price = 0;
                            int[] icons = new int[0];
                            // Cell style 1 reads prices and classes from WeaponInfo, and style 4
                            // reads them from EquipItem; any other style shows price 0 and no
                            // icons.
                            if (style == 1) {
                                price = WeaponInfo.getSellPrice(cell.itemId);
                                if (WeaponInfo.getRestriction(cell.itemId) == 0) {
                                    icons = UiUtil.appendInt(icons, 6);
                                } else if (WeaponInfo.getRestriction(cell.itemId) == 1) {
                                    icons = UiUtil.appendInt(icons, 15);
                                } else if (WeaponInfo.getRestriction(cell.itemId) == 2) {
                                    icons = UiUtil.appendInt(icons, 1);
                                }
                            } else if (style == 4) {
                                price = EquipItem.getPrice(cell.itemId);
                                if (EquipItem.getRestriction(cell.itemId) == 0) {
                                    // For EquipItem, restriction 0 shows all three sprites that
                                    // restrictions 1, 2 and 3 show singly, and restriction 4 shows
                                    // the last two of them.
                                    icons = UiUtil.appendInt(UiUtil.appendInt(UiUtil.appendInt(icons, 6), 15), 1);
                                } else if (EquipItem.getRestriction(cell.itemId) == 1) {
                                    icons = UiUtil.appendInt(icons, 6);
                                } else if (EquipItem.getRestriction(cell.itemId) == 2) {
                                    icons = UiUtil.appendInt(icons, 15);
                                } else if (EquipItem.getRestriction(cell.itemId) == 3) {
                                    icons = UiUtil.appendInt(icons, 1);
                                } else if (EquipItem.getRestriction(cell.itemId) == 4) {
                                    icons = UiUtil.appendInt(UiUtil.appendInt(icons, 15), 1);
                                }
                            }
                            for (int i = 0; i < icons.length; ++i) {
                                // Icon i is placed 25 pixels to the right of icon i-1, starting a
                                // third of the way across the cell.
                                DrawQueue.queueWholeSprite(icons[i], cell.left + cell.width / 3 + i * 25, cell.top, 20);
                            }
                            // The price is drawn 36 pixels in from the cell's right edge.
                            UiUtil.drawNumber(price, cell.left + cell.width - 36, cell.top + (cell.height - 9) / 2, 0);
                        }
                    }
                } else {
                    this.selected.paintPriced(this.cellStyles[this.selected.index]);
                }
            }
        } else if (this.layoutMode == 2) {
            // cells with an adjustable amount and the resulting total
            final int count = this.items.size();
            for (int i = 0; i < count; ++i) {
                final ItemSlotView cell = (ItemSlotView) this.items.elementAt(i);
                if (cell != this.selected) {
                    cell.paintWithQuantity(this.cellStyles[cell.index]);
                }
            }
            if (this.selected != null) {
                // Copies the amount set by the amount keys into the cell, so the highlighted
                // drawing and paintWithQuantity both show it.
                this.selected.amount = this.selectedAmount;
                if (this.highlightSelection) {
                    final ItemSlotView cell = this.selected;
                    final int style = this.cellStyles[cell.index];
                    if (cell.visible && cell.selected) {
                        DrawQueue.queueRect((byte) 1, cell.left, cell.top, cell.width, cell.height, true, 20, ItemSlotView.highlightColor, 2000);
                        if (cell.label != null) {
                            DrawQueue.queueText(cell.label, cell.left + 2, cell.top + (cell.height - ScreenCanvas.fontHeight) / 2, 20, ItemSlotView.textColor, 2000);
                            int price = 0;
                            if (style == 1) {
                                price = WeaponInfo.getSellPrice(cell.itemId);
                            } else if (style == 4) {
                                price = EquipItem.getPrice(cell.itemId);
                            } else if (style == 2) {
                                price = PhysicRecord.getPrice(cell.itemId);
                            } else if (style == 3) {
                                // Style 3 uses the material durability as the unit price, and any
                                // other style uses 0.
                                price = MaterialLookup.getMaterialDurability(cell.itemId);
                            }
                            DrawQueue.queueWholeSprite(260, cell.left + cell.width / 3 + 12, cell.top + (cell.height - 16) / 2, 20);
                            DrawQueue.queueWholeSprite(316, cell.left + cell.width / 3 + 25, cell.top + (cell.height - 18) / 2, 20);
                            DrawQueue.queueTransformedSprite(260, cell.left + cell.width / 3 + 52, cell.top + (cell.height - 16) / 2, 20, 3, 2000);
                            // The amount is drawn between the two sprite-260 images, which sit 12
                            // and 52 pixels past the cell's one-third point.
                            UiUtil.drawNumber(cell.amount, cell.left + cell.width / 3 + 25 + 10, cell.top + (cell.height - 9) / 2, 0);
                            if (globalMode == 30) {
                                UiUtil.drawNumber(price * cell.amount, cell.left + cell.width - 36, cell.top + (cell.height - 9) / 2, 0);
                            } else {
                                // The price is halved with integer division before multiplying;
                                // for example, price 15 and amount 3 give 7*3 = 21, not 22.
                                UiUtil.drawNumber(price / 2 * cell.amount, cell.left + cell.width - 36, cell.top + (cell.height - 9) / 2, 0);
                            }
                        }
                    }
                } else {
                    this.selected.paintWithQuantity(this.cellStyles[this.selected.index]);
                }
            }
        } else if (this.layoutMode == 3) {
            // cells with a row of icons along the bottom edge
            final int count = this.items.size();
            for (int i = 0; i < count; ++i) {
                final ItemSlotView cell = (ItemSlotView) this.items.elementAt(i);
                if (cell != this.selected) {
                    cell.paintWithIcons(cell.itemId);
                }
            }
            if (this.selected != null) {
                this.selected.amount = this.selectedAmount;
                if (this.highlightSelection) {
                    final ItemSlotView cell = this.selected;
                    final int itemId = cell.itemId;
                    if (cell.visible && cell.selected) {
                        // When there is more than one icon, the centred label is shifted 16 pixels
                        // right. The icons run 16 pixels apart along the bottom edge, 5 pixels in
                        // from the left.
                        final int[] icons = SkillTable.getIconIds(itemId);
                        int labelOffset = 0;
                        if (icons.length > 1) {
                            labelOffset = 16;
                        }
                        DrawQueue.queueRect((byte) 1, cell.left, cell.top, cell.width, cell.height, true, 20, ItemSlotView.highlightColor, 2000);
                        if (cell.label != null) {
                            DrawQueue.queueText(cell.label, cell.left + cell.width / 2 + labelOffset, cell.top + (cell.height - ScreenCanvas.fontHeight) / 2, 17, ItemSlotView.textColor, 2000);
                        }
                        if (icons.length != 0) {
                            for (int i = 0; i < icons.length; ++i) {
                                DrawQueue.queueTransformedSprite(icons[i], cell.left + 5 + (i << 4), cell.top + cell.height - 5, 36, 0, 2000);
                            }
                        }
                    }
                } else {
                    this.selected.paintWithIcons(this.selected.itemId);
                }
            }
        } else {
            // Reads visibleCount elements instead of items.size(), so items must hold at least
            // that many cells here.
            for (int i = 0; i < this.visibleCount; ++i) {
                final ItemSlotView cell = (ItemSlotView) this.items.elementAt(i);
                if (cell != this.selected) {
                    cell.paint();
                }
            }
            if (this.selected != null) {
                if (this.highlightSelection) {
                    final ItemSlotView cell = this.selected;
                    if (cell.visible && cell.selected) {
                        DrawQueue.queueRect((byte) 1, cell.left, cell.top, cell.width, cell.height, true, 20, ItemSlotView.highlightColor, 2000);
                        if (cell.label != null) {
                            DrawQueue.queueText(cell.label, cell.left + cell.width / 2, cell.top + (cell.height - ScreenCanvas.fontHeight) / 2, 17, ItemSlotView.textColor, 2000);
                        }
                    }
                } else {
                    this.selected.paint();
                }
            }
        }
        if (this.infoVisible) {
            DrawQueue.queueRect((byte) 1, this.infoX, this.infoY, this.infoW, this.infoH, true, 20, this.infoColor, 2000);
            // infoText takes priority over infoLines. infoLines must have an entry for
            // selectedIndex, and an empty array shows nothing.
            if (this.infoText != null) {
                UiUtil.drawScrollingText(this.infoText, this.infoX + 4, this.infoY + 4, this.infoW - 8, this.infoH - 8, 20, 8776955);
            } else if (this.infoLines != null && this.infoLines.length > 0) {
                UiUtil.drawScrollingText(this.infoLines[this.selectedIndex], this.infoX + 4, this.infoY + 4, this.infoW - 8, this.infoH - 8, 20, 8776955);
            }
        }
        if (this.scrollable) {
            if (this.scrollMode == 1) {
                // arrows above and below the visible cells
                DrawQueue.queueWholeSprite(17, this.originX + this.marginX + (this.width - this.marginX - 5) / 2, this.originY + this.marginY - 1, 36);
                DrawQueue.queueWholeSprite(18, this.originX + this.marginX + (this.width - this.marginX - 5) / 2, this.originY + this.marginY + this.visibleCount * this.cellHeight + 1, 20);
                return;
            }
            if (this.scrollMode == 2) {
                // scroll bar with a thumb placed by the selected index
                int step = 0;
                if (this.itemCount != 0) {
                    // The track is scrollH minus 16 minus the thumb image height. For example,
                    // scrollH 100 and a 12-pixel thumb give 72, and 10 items give a step of 7, so
                    // index 3 puts the thumb at 21.
                    step = (this.scrollH - 16 - DrawQueue.getImageHeight(301)) / this.itemCount;
                }
                int thumbOffset = this.selectedIndex * step;
                // When there are more items than track pixels, the step is 0 and the offset is
                // computed proportionally instead. For example, 72*3/100 = 2, and a result of 0 is
                // raised to 1 so the thumb leaves the top once the selection moves.
                if (step == 0 && this.selectedIndex != 0 && this.itemCount != 0) {
                    thumbOffset = (this.scrollH - 16 - DrawQueue.getImageHeight(301)) * this.selectedIndex / this.itemCount;
                    if (thumbOffset == 0) {
                        thumbOffset = 1;
                    }
                }
                // The last item pins the thumb to the bottom of the track (73 in the example
                // above). The min caps every other offset at the same point.
                if (this.selectedIndex == this.itemCount - 1) {
                    thumbOffset = this.scrollH - DrawQueue.getImageHeight(301) - 15;
                }
                final int thumbY = Math.min(this.scrollH - DrawQueue.getImageHeight(301) - 15, thumbOffset);
                DrawQueue.queueRect((byte) 1, this.scrollX, this.scrollY, this.scrollW, this.scrollH, true, 0, this.scrollColorB, 2000);
                DrawQueue.queueRect((byte) 1, this.scrollX, this.scrollY, this.scrollW, this.scrollH, false, 0, this.scrollColorA, 2000);
                DrawQueue.queueWholeSprite(302, this.scrollX - 1, this.scrollY, 20);
                DrawQueue.queueTransformedSprite(302, this.scrollX - 1, this.scrollY + this.scrollH + 1, 36, 1, 2000);
                // The thumb is drawn 8 pixels below the bar's top, past the sprite-302 cap; the
                // flipped copy of the cap closes the bottom.
                DrawQueue.queueWholeSprite(301, this.scrollX + 1, this.scrollY + 8 + thumbY, 20);
            }
        }
    }

    /**
     * These values are only read by paint when scrollMode is 2.
     */
    public final void setScrollBar(final int scrollX, final int scrollY, final int scrollW, final int scrollH, final int scrollColorA, final int scrollColorB) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.scrollW = scrollW;
        this.scrollH = scrollH;
        this.scrollColorA = scrollColorA;
        this.scrollColorB = scrollColorB;
    }

    /**
     * Turns the overlay on. A non-null renderer takes precedence over the colour set by
     * setOverlayColor.
     */
    public final void setOverlayRenderer(final FrameSkin overlayRenderer) {
        this.overlayRenderer = overlayRenderer;
        this.overlayVisible = true;
    }

    public final void setOverlayColor(final int overlayColor) {
        this.overlayColor = overlayColor;
        this.overlayVisible = true;
    }

    public final void handleInput() {
        // Captures the cell before any rebuild, so the confirm keys report the cell that was
        // selected when the key arrived.
        final ItemSlotView selected = this.selected;
        if (this.selected != null) {
            // Moving up lowers both the row and the index. If the row is already 0 it stays there
            // and the window slides up instead; for example, row 0 at index 5 becomes row 0 at
            // index 4, and the window then starts at item 4.
            if (KeyState.isHeld(8200)) {
                --this.selectedRow;
                --this.selectedIndex;
                if (this.selectedRow < 0) {
                    this.selectedRow = 0;
                }
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
                // The rebuild must come before reading maxAmounts and notifying, so the listener
                // receives the newly selected cell.
                this.rebuildCells();
                if (this.layoutMode == 2) {
                    this.selectedAmount = this.maxAmounts[this.selectedIndex];
                }
                this.notifySelected(8200, this.selected);
            } else if (KeyState.isHeld(16896)) {
                // Moving down stops the row at visibleCount-1 and the index at itemCount-1. For
                // example, with 7 rows, row 6 at index 6 becomes row 6 at index 7, and the window
                // then starts at item 1.
                ++this.selectedRow;
                ++this.selectedIndex;
                if (this.selectedRow > this.visibleCount - 1) {
                    this.selectedRow = this.visibleCount - 1;
                }
                if (this.selectedIndex > this.itemCount - 1) {
                    this.selectedIndex = this.itemCount - 1;
                }
                this.rebuildCells();
                if (this.layoutMode == 2) {
                    this.selectedAmount = this.maxAmounts[this.selectedIndex];
                }
                this.notifySelected(16896, this.selected);
            } else if (KeyState.isPressed(131136) || KeyState.isPressed(262144)) {
                this.notifySelected(131136, selected);
            } else if (KeyState.isPressed(524288)) {
                // Notifies first and then clears infoLines, so later paints show no per-item text
                // until new lines are set.
                this.notifySelected(524288, selected);
                this.infoLines = new String[0];
            }
            // Amount changes are checked in the same call as a move, after it, and only in
            // layoutMode 2. The amount never drops below 1 and never passes maxAmounts for the
            // selected item.
            if (this.layoutMode == 2) {
                if (KeyState.isPressed(32800)) {
                    --this.selectedAmount;
                    if (this.selectedAmount <= 0) {
                        this.selectedAmount = 1;
                    }
                } else if (KeyState.isPressed(65664)) {
                    ++this.selectedAmount;
                    if (this.selectedAmount > this.maxAmounts[this.selectedIndex]) {
                        this.selectedAmount = this.maxAmounts[this.selectedIndex];
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the visible cells from scratch for the window starting at item selectedIndex -
     * selectedRow, then selects the cell at row selectedRow, which is the item at selectedIndex.
     * Both indexes must already be clamped, or the item arrays are read out of range.
     */
    private void rebuildCells() {
        // Discards the old cell objects and the selection. The new cells get fresh selected flags,
        // so no stale highlight remains.
        this.clearItems();
        final int start;
        int i = start = this.selectedIndex - this.selectedRow;
        while (i < start + this.visibleCount) {
            // Rows are placed relative to the window, so item start always lands in the top row.
            final int row = i - start;
            this.cells[i] = new ItemSlotView();
            this.cells[i].label = this.itemNames[i];
            this.cells[i].itemId = this.itemIds[i];
            this.cells[i].index = i;
            this.cells[i].setBounds(this.originX + this.marginX, this.originY + this.cellHeight * row + this.marginY, this.width - (this.marginX << 1), this.cellHeight);
            this.addCell(this.cells[i]);
            ++i;
        }
        this.selectIndex(this.selectedRow);
    }

    /**
     * Requires setListener to have been called first. The listener receives the key, the selected
     * cell's item index and its item id.
     */
    private void notifySelected(final int key, final ItemSlotView selected) {
        if (this.layoutMode == 2) {
            // TradeScreen.amount is written before the listener runs, so the listener reads the
            // current amount.
            TradeScreen.amount = this.selectedAmount;
        }
        if (selected == null) {
            final int index = this.selected.index;
            final int itemId = this.selected.itemId;
            this.selected.label.trim();
            this.listener.invoke(key, index, itemId);
            return;
        }
        // Clears the flag and then reselects the same cell, which leaves it selected and current
        // before its index and id are read.
        selected.selected = false;
        this.selectCell(selected);
        final int index = this.selected.index;
        final int itemId = this.selected.itemId;
        this.selected.label.trim();
        this.listener.invoke(key, index, itemId);
    }
}
