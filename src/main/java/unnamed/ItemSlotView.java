/*
 * Holds one rectangular slot of a list or menu and queues its label, optional icons and a number
 * through DrawQueue and UiUtil for drawing. setBounds fixes the rectangle that every paint method
 * lays out in. The static palette set by setPalette supplies the label color shared by all slots.
 * Each paint method does nothing while visible is false, and all but paintWithIcons also stop when
 * label is null. In those three, a label starting with '+' is queued in a fixed color and ends the
 * call before any icon or number is queued.
 */
package unnamed;

public final class ItemSlotView {
    public boolean selected;
    public int left;
    public int top;
    public int width;
    public int height;
    public int state;
    public int itemId;
    public int amount;
    public String label;
    public boolean visible;
    int index;
    private static boolean ready;
    public static int highlightColor;
    public static int textColor;
    public static int pendingCount;

    public ItemSlotView() {
        // Starts as an empty string rather than null.
        label = "";
        visible = true;
    }

    public final void setBounds(int left, int top, int w, int h) {
        this.left = left;
        this.top = top;
        width = w;
        height = h;
    }

    /**
     * The third argument is never stored; a palette change also clears pendingCount and ready.
     */
    public static void setPalette(int fillColor, int labelColor, int unused) {
        textColor = labelColor;
        highlightColor = fillColor;
        pendingCount = 0;
        ready = false;
    }

    public final void paint() {
        if (!visible) {
            return;
        }
        if (label == null) {
            return;
        }
        char[] text = label.toCharArray();
        if (text.length > 0 && text[0] == '+') {
            // The text is centred horizontally on the slot, and vertically the font is centred in
            // the slot: with height 30 and a font height of 12 the text goes at top + 9.
            DrawQueue.queueText(label, left + (width / 2),
                top + ((height - ScreenCanvas.fontHeight) / 2),
                17, 0x660099, 2000);
            return;
        }
        DrawQueue.queueText(label, left + (width / 2),
            top + ((height - ScreenCanvas.fontHeight) / 2),
            17, textColor, 2000);
    }

    public final void paintPriced(int type) {
        if (!visible) {
            return;
        }
        if (label == null) {
            return;
        }
        char[] text = label.toCharArray();
        if (text.length > 0 && text[0] == '+') {
            DrawQueue.queueText(label, left + 2,
                top + ((height - ScreenCanvas.fontHeight) / 2),
                20, 0x660099, 2000);
            return;
        }
        DrawQueue.queueText(label, left + 2,
            top + ((height - ScreenCanvas.fontHeight) / 2),
            20, textColor, 2000);
        // Type 1 reads weapon data and type 4 equipment data; any other type keeps value 0 and no
        // icons, so a 0 is still drawn.
        int priceOrValue = 0;
        int[] iconIds = new int[0];
        // Each weapon restriction code maps to one icon id, and a code other than 0, 1 or 2 adds
        // none.
        if (type == 1) {
            priceOrValue = WeaponInfo.getSellPrice(itemId);
            if (WeaponInfo.getRestriction(itemId) == 0) {
                iconIds = UiUtil.appendInt(iconIds, 6);
            } else if (WeaponInfo.getRestriction(itemId) == 1) {
                iconIds = UiUtil.appendInt(iconIds, 15);
            } else if (WeaponInfo.getRestriction(itemId) == 2) {
                iconIds = UiUtil.appendInt(iconIds, 1);
            }
        } else if (type == 4) {
            priceOrValue = EquipItem.getPrice(itemId);
            // For equipment, restriction 0 yields three icons and restriction 4 yields two, for
            // example [15, 1], while codes 1 to 3 yield one each.
            if (EquipItem.getRestriction(itemId) == 0) {
                iconIds = UiUtil.appendInt(iconIds, 6);
                iconIds = UiUtil.appendInt(iconIds, 15);
                iconIds = UiUtil.appendInt(iconIds, 1);
            } else if (EquipItem.getRestriction(itemId) == 1) {
                iconIds = UiUtil.appendInt(iconIds, 6);
            } else if (EquipItem.getRestriction(itemId) == 2) {
                iconIds = UiUtil.appendInt(iconIds, 15);
            } else if (EquipItem.getRestriction(itemId) == 3) {
                iconIds = UiUtil.appendInt(iconIds, 1);
            } else if (EquipItem.getRestriction(itemId) == 4) {
                iconIds = UiUtil.appendInt(iconIds, 15);
                iconIds = UiUtil.appendInt(iconIds, 1);
            }
        }
        // Icons start a third of the way across the slot and step 25 pixels, so with left 0 and
        // width 90 two icons sit at x 30 and 55.
        for (int i = 0; i < iconIds.length; i++) {
            DrawQueue.queueWholeSprite(iconIds[i],
                (left + (width / 3)) + (i * 25), top, 20);
        }
        // The number sits 36 pixels in from the right edge and is centred on a height of 9 rather
        // than the font height.
        UiUtil.drawNumber(priceOrValue, (left + width) - 36,
            top + ((height - 9) / 2), 0);
    }

    /**
     * Like paintPriced but without icons, and it also covers types 2 and 3.
     */
    public final void paintWithQuantity(int type) {
        if (!visible) {
            return;
        }
        if (label == null) {
            return;
        }
        char[] text = label.toCharArray();
        if (text.length > 0 && text[0] == '+') {
            DrawQueue.queueText(label, left + 2,
                top + ((height - ScreenCanvas.fontHeight) / 2),
                20, 0x660099, 2000);
            return;
        }
        DrawQueue.queueText(label, left + 2,
            top + ((height - ScreenCanvas.fontHeight) / 2),
            20, textColor, 2000);
        // Types 2 and 3 read from other tables, and type 3 shows a durability rather than a price.
        int priceOrValue = 0;
        if (type == 1) {
            priceOrValue = WeaponInfo.getSellPrice(itemId);
        } else if (type == 4) {
            priceOrValue = EquipItem.getPrice(itemId);
        } else if (type == 2) {
            priceOrValue = PhysicRecord.getPrice(itemId);
        } else if (type == 3) {
            priceOrValue = MaterialLookup.getMaterialDurability(
                itemId);
        }
        // Outside global mode 30 the value is halved with integer division, so 101 shows as 50.
        if (ListMenu.globalMode != 30) {
            UiUtil.drawNumber(priceOrValue / 2, (left + width) - 36,
                top + ((height - 9) / 2), 0);
        } else {
            UiUtil.drawNumber(priceOrValue, (left + width) - 36,
                top + ((height - 9) / 2), 0);
        }
    }

    public final void paintWithIcons(int index) {
        if (!visible) {
            return;
        }
        // getIconIds yields zero to two ids, one per low digit of the skill's column 2; with two
        // icons the label shifts 16 pixels right.
        int[] iconIds = SkillTable.getIconIds(index);
        int textOffset = 0;
        if (iconIds.length > 1) {
            textOffset = 16;
        }
        if (label != null) {
            DrawQueue.queueText(label, left + (width / 2) + textOffset,
                top + ((height - ScreenCanvas.fontHeight) / 2),
                17, textColor, 2000);
        }
        if (iconIds.length == 0) {
            return;
        }
        // Icons step 16 pixels (i << 4) from left + 5 and are anchored 5 pixels above the bottom
        // edge.
        for (int i = 0; i < iconIds.length; i++) {
            DrawQueue.queueTransformedSprite(iconIds[i], (left + 5) + (i << 4),
                (top + height) - 5, 36, 0, 2000);
        }
    }
}
