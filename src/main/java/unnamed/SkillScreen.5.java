package unnamed;

import basic.BeginMidlet;

/**
 * Tabbed item screen. Mode 0 shows a three-tab item list with a description box, modes 2 and 3
 * draw overlays, and mode 4 draws an HP/MP recovery panel.
 */
public final class SkillScreen extends SceneNode implements TimedCallback {

    public int state = 0;

    /**
     * Mode 0 rebuilds and shows the item list. Modes 2 and 3 draw a dialog on top. Mode 4 draws
     * the recovery panel when cancelPending is set.
     */
    public int mode = 0;

    public Hero[] items;

    public Hero hero;

    private ListMenu detailPanel;
    private ListMenu confirmBox;

    public FrameSkin confirmButton;

    public FrameSkin actionMenu;

    public Sprite scrollBar;

    public Sprite actionMenu2;

    public Sprite confirmMenu;
    private int amount;
    private int prevState;
    private boolean crafted;
    private int pendingCount;
    private int[] equippedSkills = new int[0];
    private int[] itemCounts = new int[0];
    /**
     * -1 means no tab is selected. The list treats it as tab 0, and the help bubble shows
     * helpTexts[0].
     */
    public int selectedSlot = -1;
    /**
     * Holds the tab the list was last built for. -2 never matches any selectedSlot (which is -1 or
     * more), so the next mode-0 frame always rebuilds.
     */
    private int hoverRow = -2;
    private boolean detailVisible;
    private boolean dirty;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public static byte colorTheme;
    private int actionMode;
    private int formulaId;
    private boolean detailShown;
    private String description;
    public static String[] helpTexts;
    public int bodyWidth;
    public int bodyHeight;
    private Hero player;
    private boolean cancelPending;
    /**
     * Frames left in the HP/MP bar animation. It is set to -1 once the result message has been
     * shown, so the message fires only once.
     */
    private int countdown;
    private long startTime;


    /**
     * Draws the three tab buttons and the item list, then any mode overlay, then the recovery
     * panel. Each of these is queued every frame.
     */
    private void drawContent() {
        int charSpriteW = DrawQueue.getImageWidth(300);
        int charSpriteH = DrawQueue.getImageHeight(300);
        int tabW = DrawQueue.getImageWidth(296);
        int btnH = DrawQueue.getImageHeight(314);
        int btnW = DrawQueue.getImageWidth(314);
        // Splits the panel into three rows after a 20 px margin. For example, panelHeight 200
        // gives rowH 60.
        int rowH = (panelHeight - 20) / 3;
        int iconStartX = panelX + panelWidth - 15 - tabW - charSpriteW;
        int iconStartY = panelY + (rowH - charSpriteH) / 2 + 5;
        // The selection frame is drawn only for tabs 0 to 2, so -1 and out-of-range slots show no
        // highlight.
        if (selectedSlot >= 0 && mode >= 0 && selectedSlot < 3) {
            DrawQueue.queueSpriteCentered(
                    313, iconStartX - 4, iconStartY + selectedSlot * rowH - 5 + 2, 20);
            DrawQueue.queueSpriteCentered(
                    313, iconStartX - 4,
                    iconStartY + selectedSlot * rowH - 5 + 2 + DrawQueue.getImageHeight(313), 20);
        }
        DrawQueue.queueSpriteCentered(300, iconStartX, iconStartY + 5, 20);
        DrawQueue.queueSpriteCentered(299, iconStartX, iconStartY + rowH + 5, 20);
        DrawQueue.queueSpriteCentered(298, iconStartX - 2, iconStartY + (rowH << 1) + 5, 20);
        // Image 322 is a strip of six equal frames. Frames 3 to 5 are the tab icons here, and
        // frames 0 to 2 are the portraits in mode 4.
        int tabIconW = DrawQueue.getImageWidth(322) / 6;
        for (int i = 0; i < 3; i++) {
            DrawQueue.queueSpriteCentered(314, panelX + 15, iconStartY + rowH * i - 5, 20);
            DrawQueue.queueSpriteScaled(
                    314, panelX + 15, iconStartY + rowH * i + btnH - 5, 20, 1, 2000);
            DrawQueue.queueSpriteCentered(
                    315, panelX + 15, iconStartY + rowH * i + (btnH << 1) - 14 - 5, 20);
            DrawQueue.queueSprite(322, panelX + 15 + (btnW - 17) / 2,
                    iconStartY + rowH * i + (charSpriteH - 39) / 2 + 5, tabIconW * (i + 3), 0, tabIconW, 39, 20);
        }
        // The same height is used for the list box and its scroll bar. For example, bodyHeight 240
        // gives 80 + 12 - 2 = 90.
        int mainBoxH = bodyHeight / 3 + bodyHeight / 20 - 2;
        DrawQueue.queueRect(
                (byte) 1, panelX + panelWidth - tabW - 7, panelY + 21, tabW - 10, mainBoxH, true, 0, 2052717, 2000);
        if (mode == 0) {
            // Rebuild the item list only when the selected tab changes; an empty recipe tab leaves early.
            refresh:
            if (hoverRow != selectedSlot) {
                hoverRow = selectedSlot;
                int tab = selectedSlot;
                int skillListW = DrawQueue.getImageWidth(296);
                if (detailPanel == null) {
                    detailPanel = new ListMenu();
                    detailPanel.setListener(this);
                }
                detailVisible = true;
                detailPanel.clearItems();
                detailPanel.scrollMode = 2;
                detailPanel.setScrollBar(panelX + panelWidth - 26, panelY + 21, 6, mainBoxH, 2136745, 1668995);
                detailPanel.setLayout(10, 10, 1, 1, 20, false);
                ItemSlotView.setPalette(15440646, 3570063, 0);
                String[] names = null;
                String[] descriptions = null;
                int[] itemIds = null;
                // A negative slot (no selection) also shows the consumables tab.
                if (tab <= 0) {
                    names = new String[Hero.sharedItems.keys.length];
                    equippedSkills = new int[Hero.sharedItems.keys.length];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = MaterialLookup.getMaterialName(Hero.sharedItems.keys[i]) + " x" + Hero.sharedItems.getValue(Hero.sharedItems.keys[i]);
                        // Per-row tag values: 3 for shared items and 2 for shared skills. After
                        // the concatenation below, skills come first. equippedSkills, itemIds,
                        // names and descriptions must stay in the same order because they are
                        // parallel arrays.
                        equippedSkills[i] = 3;
                    }
                    descriptions = new String[Hero.sharedItems.keys.length];
                    for (int i = 0; i < descriptions.length; i++) {
                        descriptions[i] = MaterialLookup.getMaterialDescription(Hero.sharedItems.keys[i]);
                    }
                    String[] allskill = new String[Hero.sharedSkills.keys.length];
                    int[] powerPoints = new int[Hero.sharedSkills.keys.length];
                    for (int i = 0; i < Hero.sharedSkills.keys.length; i++) {
                        powerPoints[i] = 2;
                        allskill[i] = PhysicRecord.getName(Hero.sharedSkills.keys[i]) + " x" + Hero.sharedSkills.getValue(Hero.sharedSkills.keys[i]);
                    }
                    String[] alldesc = new String[Hero.sharedSkills.keys.length];
                    for (int i = 0; i < alldesc.length; i++) {
                        alldesc[i] = PhysicRecord.getDescription(Hero.sharedSkills.keys[i]);
                    }

                    itemIds = UiUtil.concatIntArrays(Hero.sharedSkills.keys, Hero.sharedItems.keys);
                    this.equippedSkills = UiUtil.concatIntArrays(powerPoints, this.equippedSkills);
                    names = UiUtil.concatStringArrays(allskill, names);
                    descriptions = UiUtil.concatStringArrays(alldesc, descriptions);
                } else if (tab == 1) {
                    int[] weaponAndArmorIds = new int[0];
                    for (int i = 0; i < Hero.secondRecord.ids.length; i++) {
                        int id = Hero.secondRecord.ids[i];
                        if (items != null) {
                            for (int j = 0; j < items.length; j++) {
                                // Leaves out any secondRecord entry that a party member already
                                // has in equipment slot 0.
                                if (items[j].getEquipment()[0] != null
                                        && items[j].getEquipment()[0].getItemId() ==
                                        Hero.secondRecord.ids[i]) {
                                    id = -1;
                                }
                            }
                        }
                        if (id != -1) {
                            weaponAndArmorIds = UiUtil.appendInt(weaponAndArmorIds, id);
                        }
                    }
                    String[] weaponNames = new String[weaponAndArmorIds.length];
                    itemCounts = new int[weaponAndArmorIds.length];
                    for (int i = 0; i < weaponNames.length; i++) {
                        int kind;
                        // A positive kind is shown as a "+kind " prefix on the name.
                        if ((kind = Hero.secondRecord.getItemKind(weaponAndArmorIds[i])) > 0) {
                            weaponNames[i] = "+" + kind + " " + Hero.secondRecord.getItemName(weaponAndArmorIds[i]);
                        } else {
                            weaponNames[i] = Hero.secondRecord.getItemName(weaponAndArmorIds[i]);
                        }
                        itemCounts[i] = 1;
                    }
                    descriptions = new String[weaponAndArmorIds.length];
                    for (int i = 0; i < descriptions.length; i++) {
                        WeaponInfo wi = (WeaponInfo) Hero.secondRecord.getItem(weaponAndArmorIds[i]);
                        descriptions[i] = WeaponInfo.describe(wi.getBaseAttack(), wi.getBaseLevel());
                    }


                    int[] shules = new int[0];
                    for (int i = 0; i < Hero.firstRecord.ids.length; i++) {
                        // grade -1 skips the equipped check, so such entries always stay listed.
                        // Any other grade selects equipment slot grade - 2.
                        int grade = EquipItem.slotOf(Hero.firstRecord.getItemLevel(Hero.firstRecord.ids[i]));
                        int id = Hero.firstRecord.ids[i];
                        if (items != null) {
                            for (int j = 0; j < items.length; j++) {
                                if (grade != -1 && items[j].getEquipment()[grade - 2] != null
                                        && items[j].getEquipment()[grade - 2].getItemId() ==
                                        Hero.firstRecord.ids[i]) {
                                    id = -1;
                                }
                            }
                        }
                        if (id != -1) {
                            shules = UiUtil.appendInt(shules, id);
                        }
                    }
                    String[] foodNames = new String[shules.length];
                    int[] equippedAmules = new int[shules.length];
                    for (int i = 0; i < foodNames.length; i++) {
                        int kind;
                        if ((kind = Hero.firstRecord.getItemKind(shules[i])) > 0) {
                            foodNames[i] = "+" + kind + " " + Hero.firstRecord.getItemName(shules[i]);
                        } else {
                            foodNames[i] = Hero.firstRecord.getItemName(shules[i]);
                        }
                        equippedAmules[i] = 4;
                    }

                    String[] foodDescriptions = new String[shules.length];
                    for (int i = 0; i < foodDescriptions.length; i++) {
                        EquipItem ri = (EquipItem) Hero.firstRecord.getItem(shules[i]);
                        foodDescriptions[i] = EquipItem.describe(
                                ri.getCategory(), ri.getGrade());
                    }
                    itemIds = UiUtil.concatIntArrays(weaponAndArmorIds, shules);
                    names = UiUtil.concatStringArrays(weaponNames, foodNames);
                    // Tags are 1 for weapon and armor rows and 4 for firstRecord rows, in the same
                    // order as itemIds.
                    itemCounts = UiUtil.concatIntArrays(itemCounts, equippedAmules);
                    descriptions = UiUtil.concatStringArrays(descriptions, foodDescriptions);
                } else if (tab == 2) {
                    int[] challengeIds;
                    // With no skills, the panel is hidden and the rest of the rebuild is skipped.
                    // hoverRow is already updated, so no retry happens until the tab changes.
                    if ((challengeIds = Hero.getSkillIds()).length == 0) {
                        detailPanel.infoLines = null;
                        detailPanel.infoText = null;
                        detailVisible = false;
                        break refresh;
                    }

                    itemIds = new int[0];
                    for (int i = 0; i < challengeIds.length; i++) {
                        // Only skills below tier 4 are listed.
                        if (PhysicRecord.getTier(challengeIds[i]) < 4) {
                            itemIds = UiUtil.appendInt(itemIds, challengeIds[i]);
                        }
                    }

                    names = new String[itemIds.length];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = PhysicRecord.getName(itemIds[i]);
                    }
                    descriptions = new String[itemIds.length];
                    for (int i = 0; i < descriptions.length; i++) {
                        // The description is field 7 of the record, looked up by the id as a
                        // string.
                        descriptions[i] = PhysicRecord.getField(itemIds[i] + "", 7);
                    }
                }
                // An empty result hides the panel instead of showing an empty list.
                if (itemIds.length != 0) {
                    detailPanel.setInfo(
                            panelX + panelWidth - skillListW - 7, panelY + panelHeight - 97, skillListW - 10,
                            76, 2052717);
                    detailPanel.infoLines = descriptions;
                    detailPanel.infoText =
                            "补品：恢复气血和灵气的恢复道具。/n玉石：强化装备的玉石。/n咒符：攻击类型的咒符和使怪物变成宝箱的咒符。/n食材：用来制作补品的材料。";
                    detailPanel.setItems(
                            itemIds, names, panelX + panelWidth / 2 - 12, panelY + ScreenCanvas.canvasHeight / 11 - 4,
                            bodyWidth / 3 + bodyWidth / 11, bodyHeight / 3 + bodyHeight / 20 - 2, 15 + 2);
                } else {
                    detailPanel.infoLines = null;
                    detailPanel.infoText = null;
                    detailVisible = false;
                }
            }
        } else {
            // Leaving mode 0 forgets the built tab, so the list is rebuilt with fresh data on
            // return.
            hoverRow = -2;
        }
        if (selectedSlot != -1 && mode == 0 && scrollBar != null) {
            scrollBar.draw(
                    iconStartX - 5 + DrawQueue.getImageWidth(313) - 12,
                    iconStartY + selectedSlot * rowH - 5 + DrawQueue.getImageHeight(313) * 3 / 2 +
                            8, 2000);
            // The scroll-bar animation loops by rewinding to frame 0 each time it finishes.
            if (scrollBar.isFinished()) {
                scrollBar.setFrame(0);
            }
        }
        // Runs every frame and overwrites the info text set during the rebuild with the text for
        // the current tab. Outside mode 0 the info text is cleared and row highlighting is turned
        // on.
        if (detailPanel != null && (!detailShown)) {
            if (mode == 0) {
                detailPanel.setHighlightSelection(false);
                ItemSlotView.textColor = 3570063;
                if (selectedSlot < 1) {
                    detailPanel.infoText =
                            "补品：恢复气血和灵气的恢复道具。/n玉石：强化装备的玉石。/n咒符：攻击类型的咒符和使怪物变成宝箱的咒符。/n食材：用来制作补品的材料。";
                } else if (selectedSlot == 1) {
                    detailPanel.infoText = "武器和防具";
                } else if (selectedSlot == 2) {
                    detailPanel.infoText = "菜谱：用各种食材制作补品。";
                }
            } else {
                detailPanel.setHighlightSelection(true);
                ItemSlotView.textColor = 8776955;
                detailPanel.infoText = null;
            }
            if (detailVisible) {
                detailPanel.draw();
            }
        }

        if (mode == 2 || mode == 3) {
            // actionMode 2 selects the formula confirmation in mode 2 and the scrolling text in
            // mode 3. Otherwise the description frame takes precedence over confirmBox.
            if (actionMode == 2) {
                if (mode == 2) {
                    drawConfirmDialog(formulaId);
                }
                if (mode == 3) {
                    drawScrollingLines();
                }
            } else if (detailShown) {
                drawTitledFrame(description);
            } else if (confirmBox != null) {
                confirmBox.draw();
            }
        }


        if (mode == 4 && cancelPending) {
            int cancelW = bodyWidth / 2;
            int cancelH = bodyHeight / 5 - 4;
            int cancelX = (ScreenCanvas.canvasWidth - cancelW) / 2;
            int cancelY = (ScreenCanvas.canvasHeight - cancelH) / 2;
            if (player != null) {
                if (DrawQueue.config2 != null) {
                    DrawQueue.config2.draw(cancelX, cancelY, cancelW, cancelH);
                }
                if (DrawQueue.config4 != null) {
                    DrawQueue.config4.draw(cancelX, cancelY, cancelW, cancelH);
                }

                // Portrait strip holds one frame per character; pick the frame by the character's name.
                int portraitX = 0;
                int portraitW = DrawQueue.getImageWidth(322) / 6;
                int portraitH = DrawQueue.getImageHeight(322);
                // A name that matches none of these keeps frame 0.
                if (player.getName().equals("紫尘")) {
                    portraitX = 0;
                } else if (player.getName().equals("浩泽")) {
                    portraitX = portraitW;
                } else if (player.getName().equals("楚玥")) {
                    portraitX = portraitW << 1;
                }
                DrawQueue.queueSpriteTransformed(
                        322, cancelX + 5, cancelY + 10, portraitX, 0, portraitW, portraitH, 20, 0, 2000);

                int curMp = player.getCurMp();
                int curHp = player.getCurHp();
                int hpDiff = player.getCurHp() - player.lastCurHp;
                int mpDiff = player.getCurMp() - player.lastCurMp;
                // Bars ease from the last value toward the current one. For example, with
                // lastCurHp 50 and curHp 110 (hpDiff 60), the shown HP is 70, then 80, then 110 as
                // countdown goes 3, 2, 1. The countdown != 0 checks prevent a division by zero on
                // the frame that reaches 0, where the actual value is kept.
                if (countdown > 0) {
                    countdown--;
                    if (hpDiff != 0 && countdown != 0) {
                        curHp = player.lastCurHp + hpDiff / countdown;
                    }
                    if (mpDiff != 0 && countdown != 0) {
                        curMp = player.lastCurMp + mpDiff / countdown;
                    }
                } else {
                    curMp = player.getCurMp();
                    curHp = player.getCurHp();
                }
                // The number always shows the actual value; only the bar animates.
                UiUtil.drawDigitString(
                        player.getCurHp() + "/" + player.getMaxHp(), cancelX - 5 + 40, cancelY + cancelH - 53, 0);
                int barTx = cancelX - 5 + 30;
                int barTy = cancelY + cancelH - 44;
                DrawQueue.queueRect((byte) 1, barTx, barTy, 90, 9, true, 20, 0, 2000);
                UiUtil.drawBar(cancelX - 5 + 30 + 1, cancelY + cancelH - 44 + 1, curHp, player.getMaxHp(), 0, player);
                UiUtil.drawDigitString(
                        player.getCurMp() + "/" + player.getMaxMp(), cancelX - 5 + 40, cancelY + cancelH - 53 + 22,
                        0);
                barTx = cancelX - 5 + 30;
                barTy = cancelY + cancelH - 44 + 22;
                DrawQueue.queueRect((byte) 1, barTx, barTy, 90, 9, true, 20, 0, 2000);
                UiUtil.drawBar(cancelX - 5 + 30 + 1, cancelY + cancelH - 44 + 1 + 22, curMp, player.getMaxMp(), 1, player);
                // On the final frame the baseline is reset and countdown is parked at -1, so this
                // message is shown only once. It lists whichever of HP and MP changed.
                if (countdown == 0) {
                    countdown = -1;
                    player.lastCurHp = 0;
                    player.lastCurMp = 0;
                    if (mpDiff != 0 && hpDiff != 0) {
                        BeginMidlet.showMessage("气血增加" + hpDiff + " 灵气增加" + mpDiff, 0, 500);
                    } else if (hpDiff != 0) {
                        BeginMidlet.showMessage("气血增加" + hpDiff, 0, 500);
                    } else if (mpDiff != 0) {
                        BeginMidlet.showMessage("灵气增加" + mpDiff, 0, 500);
                    }
                }
            }
        }
    }


    /**
     * Draws the six shop tabs on the left and a help bubble for the selected tab.
     */
    private void drawTabList() {
        int tabTextPadding;
        // The row pitch is the tab image height plus 2. tabRowH is the offset that centres the
        // text vertically. For example, an image height of 30 and a font height of 16 give a pitch
        // of 32 and an offset of (32 - 2 - 16) / 2 = 7.
        int tabRowH = ((tabTextPadding = DrawQueue.getImageHeight(290) + 2) - 2 - ScreenCanvas.fontHeight) / 2;
        int tabContentX = panelX + 10;
        int tabContentW = bodyWidth / 3 - 6;
        int bubbleX = ScreenCanvas.canvasWidth / 2 - 13;
        int bubbleY = ScreenCanvas.canvasHeight / 4 - 10;
        int bubbleW = bodyWidth / 3 + bodyWidth / 12;
        int bubbleH = bodyHeight / 2 + bodyHeight / 10 - 2;
        String[] tabLabels = {"购买银两", "购买经验", "购买双倍", "神兵套装", "完美炼器", "降妖伏魔"};
        for (int i = 0; i < tabLabels.length; i++) {
            if (i == selectedSlot) {
                UiUtil.drawPanel(290, tabContentX, panelY + 15 + tabTextPadding * i, tabContentW, 8);
                DrawQueue.queueText(tabLabels[i], tabContentX + tabContentW / 2, panelY + 15 + tabRowH + tabTextPadding * i, 17, 0, 2000);
            } else {
                UiUtil.drawPanel(291, tabContentX, panelY + 15 + tabTextPadding * i, tabContentW, 8);
                DrawQueue.queueText(tabLabels[i], tabContentX + tabContentW / 2, panelY + 15 + tabRowH + tabTextPadding * i, 17, 8646139, 2000);
            }
        }
        DrawQueue.queueRoundRect(0, bubbleX, bubbleY, bubbleW, bubbleH, 4, 4, true, 20, 2118508, 2000);
        // helpTexts is static and is filled by running the message script's "init". The bubble
        // text is skipped on the frame that triggers loading.
        if (helpTexts == null) {
            (DrawQueue.loadScreen("/gamess/message.s", BeginMidlet.getInstance())).callFunctionByName("init");

        } else {
            if (selectedSlot == -1) {
                UiUtil.drawTitledBubble(
                        helpTexts[0], bubbleX + 10, bubbleY + 10, bubbleW - 20, bubbleH - 20, 0, 5426893);
            } else {
                UiUtil.drawTitledBubble(
                        helpTexts[selectedSlot], bubbleX + 10, bubbleY + 10, bubbleW - 20, bubbleH - 20, 0, 5426893);
            }

        }
    }


}
