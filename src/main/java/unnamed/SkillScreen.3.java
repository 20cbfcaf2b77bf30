package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * Screen whose paint dispatches on state. State 1 (member detail, level-up and equipment rows) is
 * drawn inline, states 2 to 6 go to helpers, and state 7 is the return-to-menu prompt.
 */
final public class SkillScreen extends SceneNode implements TimedCallback {

    public int state = 0;
    public int mode = 0;
    public Hero[] items;
    public Hero hero;
    private ListMenu detailPanel;
    private ListMenu confirmBox;
    private int animTimer;
    public FrameSkin confirmButton;
    public FrameSkin actionMenu;
    public DataTable2 scrollBar;
    public DataTable2 actionMenu2;
    public DataTable2 confirmMenu;
    private int amount;
    private int prevState;
    private int pendingCount;
    public int selectedSlot = -1;
    private int hoverRow = -2;
    private int focusRow;
    private boolean dirty;
    public boolean detailOpen;
    private boolean archiveLoaded;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public static byte colorTheme;
    private int[] slotCounts;
    private int pageIndex;
    private boolean detailShown;
    private boolean blockInput;
    private String description;
    public String[] labels;
    public int bodyWidth;
    public int bodyHeight;

    final public void paint(final Graphics graphics) {
        // While loading, only the loading indicator is drawn. The flag takes drawLoading's result,
        // so the panel is drawn from the first frame after it returns false.
        if (archiveLoaded) {
            archiveLoaded = UiUtil.drawLoading(SaveManager.loadStage, 0);
        } else {
            if (scrollBar != null) {
                scrollBar.update();
            }
            // The fill is inset 6 px on every side, hence 12 taken from width and height.
            DrawQueue.queueRect((byte) 1, panelX + 6, panelY + 6, panelWidth - 12, panelHeight - 12, true, 20, 0x2C7C8C, 2000);
            confirmButton.draw(panelX, panelY, panelWidth, panelHeight);
            int barHeight = DrawQueue.getImageHeight(296);
            // State 7 does not show sprite 296.
            if (state != 7) {
                DrawQueue.queueSpriteCentered(296, panelX + panelWidth - 13, panelY + (panelHeight - barHeight) / 2, 24);
            }
            int i = 7;
            int btnWidth = DrawQueue.getImageWidth(282);
            int btnHeight = DrawQueue.getImageHeight(282);
            int midWidth = DrawQueue.getImageWidth(283);
            int iconWidth = DrawQueue.getImageWidth(324);
            // Image 324 is a strip of six equal rows. The money icon uses row 3 (offset by 1 px)
            // and the coin icon uses row 4; line 387 uses row 5.
            int iconFrameH = DrawQueue.getImageHeight(324) / 6;
            DrawQueue.queueSpriteCentered(282, panelX + 5, panelY + panelHeight - 4, 20);
            DrawQueue.queueSprite(324, panelX + 5 + i, panelY + panelHeight - 4 + (btnHeight - iconFrameH) / 2, 0, iconFrameH * 3 + 1, iconWidth, iconFrameH, 20);
            int textX = panelX + 5 + i + 3 + iconWidth;
            // 9 is used as the text height to centre the digits on the button.
            int textY = panelY + panelHeight - 4 + (btnHeight - 9) / 2;
            UiUtil.drawNumberAligned(Hero.money, textX, textY, 0);
            DrawQueue.queueSpriteCentered(283, panelX + 5 + btnWidth, panelY + panelHeight - 4, 20);
            DrawQueue.queueSpriteScaled(283, panelX + 5 + btnWidth + midWidth, panelY + panelHeight - 4, 20, 2, 2000);
            // The second group starts after the first cap and two middle widths; the middle piece
            // on line 70 is drawn scaled.
            DrawQueue.queueSpriteCentered(282, panelX + 5 + btnWidth + (midWidth << 1), panelY + panelHeight - 4, 20);
            DrawQueue.queueSprite(324, panelX + btnWidth + (midWidth << 1) + 5 + i, panelY + panelHeight - 4 + (btnHeight - iconFrameH) / 2, 0, iconFrameH << 2, iconWidth, iconFrameH, 20);
            UiUtil.drawNumberAligned(Hero.coins, panelX + btnWidth + (midWidth << 1) + 5 + i + 3 + iconWidth, panelY + panelHeight - 4 + (btnHeight - 9) / 2, 0);

            if (!GameFlags.tabsHidden) {
                int count = labels.length;
                // There is one cell more than there are tabs, because the active tab takes two
                // cells. For example, panelWidth 220 with 4 labels gives 200 / 5 = 40 per cell.
                int cellW = (panelWidth - 20) / (count + 1);
                int startX = panelX + 10;
                int rowY = panelY + 4;
                int cursorX = startX + count * cellW;
                int firstX = startX;
                int tabH = DrawQueue.getImageHeight(316);
                int tabW = DrawQueue.getImageWidth(316);
                // Tabs are laid out from right to left. The active tab (animTimer) is not drawn
                // here; it only reserves two cells, and its left edge goes into firstX for the
                // frame below. If no index matches, firstX stays at startX.
                for (int idx = count - 1; idx >= 0; idx--) {
                    if (animTimer == idx) {
                        int slotX;
                        firstX = slotX = cursorX - cellW;
                        cursorX = slotX - cellW;
                    } else {
                        DrawQueue.queueSpriteCentered(316, cursorX, rowY, 36);
                        DrawQueue.queueSheetSprite(323, cursorX + (tabW - 12) / 2, rowY - (tabH - 12) / 2 - 12, idx * 12, 0, 12, 12, 20, 0, 2000);
                        cursorX -= cellW;
                    }
                }
                int frameW = DrawQueue.getImageWidth(253);
                int halfH = DrawQueue.getImageHeight(253) / 2;
                // Image 320 is split into 8 equal rows, and animTimer selects one, so animTimer
                // doubles as the tab index and must stay below 8.
                int stepH = DrawQueue.getImageHeight(320) / 8;
                int markerW = DrawQueue.getImageWidth(320);
                // The open state uses the top half of image 253. The closed state uses the bottom
                // half, moved down 2 px, with the marker taken from image 321 instead of 320.
                if (detailOpen) {
                    DrawQueue.queueSheetSprite(253, firstX, rowY - halfH, 0, 0, frameW, halfH, 20, 0, 2000);
                    DrawQueue.queueSprite(320, firstX + 5, rowY - halfH + 5, 0, animTimer * stepH, markerW, stepH, 20);
                } else {
                    DrawQueue.queueSheetSprite(253, firstX, rowY - halfH + 2, 0, halfH, frameW, halfH, 20, 0, 2000);
                    DrawQueue.queueSprite(321, firstX + 5, rowY - halfH + 2 + 5, 0, animTimer * stepH, markerW, stepH, 20);
                }
            }

            switch (state) {
                case 1:
                    if (actionMenu2 != null) {
                        actionMenu2.update();
                    }
                    int dividerW = DrawQueue.getImageWidth(284);
                    int dividerH = DrawQueue.getImageHeight(284);
                    int tagW = DrawQueue.getImageWidth(296);
                    int rowH = DrawQueue.getImageHeight(314);
                    int rowW = DrawQueue.getImageWidth(314);
                    int arrowH = DrawQueue.getImageHeight(322);
                    DrawQueue.getImageWidth(322);
                    String[] names = null;
                    // The panel height, less 20 px, is split into three equal rows, and each
                    // divider sprite is centred in its row.
                    int rowSpacing = (panelHeight - 20) / 3;
                    int baseX = panelX + panelWidth - 15 - tagW - dividerW;
                    int baseY = panelY + (rowSpacing - dividerH) / 2 + 10;
                    // With no hero, state 1 draws only the shared frame, currency bar and tabs,
                    // and then falls through to the break.
                    if (hero != null) {
                        names = hero.getEquipmentNames();
                        // Mode 0 highlights selectedSlot and other non-negative modes highlight
                        // focusRow. A negative mode highlights nothing.
                        for (int row = 0; row < 3; row++) {
                            if (mode >= 0) {
                                int pick = -1;
                                if (mode == 0) {
                                    if (row == selectedSlot) {
                                        pick = selectedSlot;
                                    }
                                } else if (row == focusRow) {
                                    pick = focusRow;
                                }
                                if (pick >= 0) {
                                    // Side effect: the highlighted row's entry replaces hero, so
                                    // the HP, MP, level and equipment names drawn below belong to
                                    // the highlighted member. pick must be below items.length.
                                    hero = items[pick];
                                    names = items[pick].getEquipmentNames();
                                    DrawQueue.queueSpriteCentered(313, baseX + 15, baseY + pick * rowSpacing + 2, 20);
                                    DrawQueue.queueSpriteCentered(313, baseX + 15, baseY + pick * rowSpacing + 2 + DrawQueue.getImageHeight(313), 20);
                                }
                            }
                        }
                        if (items.length >= 1) {
                            int sprite;
                            int frame;
                            // Job types 101 and 102 choose their own sprite and arrow frame; any
                            // other value falls back to sprite 284, frame 2. The three blocks
                            // differ only in their row offset (0, rowSpacing, 2*rowSpacing).
                            if (items[0].getJobType() == 101) {
                                sprite = 285;
                                frame = 1;
                            } else if (items[0].getJobType() == 102) {
                                sprite = 286;
                                frame = 0;
                            } else {
                                sprite = 284;
                                frame = 2;
                            }
                            DrawQueue.queueSpriteCentered(sprite, baseX, baseY, 20);
                            DrawQueue.queueSpriteCentered(314, panelX + 10, baseY, 20);
                            DrawQueue.queueSpriteScaled(314, panelX + 10, baseY + rowH, 20, 1, 2000);
                            DrawQueue.queueSpriteCentered(315, panelX + 10, baseY + (rowH << 1) - 14, 20);
                            // Image 322 holds 17 px wide frames, selected by frame * 17.
                            DrawQueue.queueSprite(322, panelX + 10 + (rowW - 17) / 2, baseY + (dividerH - arrowH) / 2, frame * 17, 0, 17, arrowH, 20);
                            int variant;
                            // Variant 0 uses the first 15 px icon of image 327 and any other value
                            // uses the second. Line 292 uses the third icon, at x 30.
                            if ((variant = items[0].getVariant()) == 0) {
                                DrawQueue.queueSprite(327, panelX + 15, baseY, 0, 0, 15, 15, 20);
                            } else {
                                DrawQueue.queueSprite(327, panelX + 15, baseY, 15, 0, 15, 15, 20);
                            }
                        }
                        if (items.length >= 2) {
                            int sprite;
                            int frame;
                            if (items[1].getJobType() == 101) {
                                sprite = 285;
                                frame = 1;
                            } else if (items[1].getJobType() == 102) {
                                sprite = 286;
                                frame = 0;
                            } else {
                                sprite = 284;
                                frame = 2;
                            }
                            DrawQueue.queueSpriteCentered(sprite, baseX, baseY + rowSpacing, 20);
                            DrawQueue.queueSpriteCentered(314, panelX + 10, baseY + rowSpacing, 20);
                            DrawQueue.queueSpriteScaled(314, panelX + 10, baseY + rowSpacing + rowH, 20, 1, 2000);
                            DrawQueue.queueSpriteCentered(315, panelX + 10, baseY + rowSpacing + (rowH << 1) - 14, 20);
                            DrawQueue.queueSprite(322, panelX + 10 + (rowW - 17) / 2, baseY + rowSpacing + (dividerH - arrowH) / 2, frame * 17, 0, 17, arrowH, 20);
                            int variant;
                            if ((variant = items[1].getVariant()) == 0) {
                                DrawQueue.queueSprite(327, panelX + 15, baseY + rowSpacing, 0, 0, 15, 15, 20);
                            } else {
                                DrawQueue.queueSprite(327, panelX + 15, baseY + rowSpacing, 15, 0, 15, 15, 20);
                            }
                        }
                        if (items.length >= 3) {
                            int sprite;
                            int frame;
                            if (items[2].getJobType() == 101) {
                                sprite = 285;
                                frame = 1;
                            } else if (items[2].getJobType() == 102) {
                                sprite = 286;
                                frame = 0;
                            } else {
                                sprite = 284;
                                frame = 2;
                            }
                            DrawQueue.queueSpriteCentered(sprite, baseX, baseY + (rowSpacing << 1), 20);
                            DrawQueue.queueSpriteCentered(314, panelX + 10, baseY + (rowSpacing << 1), 20);
                            DrawQueue.queueSpriteScaled(314, panelX + 10, baseY + (rowSpacing << 1) + rowH, 20, 1, 2000);
                            DrawQueue.queueSpriteCentered(315, panelX + 10, baseY + (rowSpacing << 1) + (rowH << 1) - 14, 20);
                            DrawQueue.queueSprite(322, panelX + 10 + (rowW - 17) / 2, baseY + (rowSpacing << 1) + (dividerH - arrowH) / 2, frame * 17, 0, 17, arrowH, 20);
                            int variant;
                            if ((variant = items[2].getVariant()) == 0) {
                                DrawQueue.queueSprite(327, panelX + 15, baseY + (rowSpacing << 1), 0, 0, 15, 15, 20);
                            } else {
                                DrawQueue.queueSprite(327, panelX + 15, baseY + (rowSpacing << 1), 15, 0, 15, 15, 20);
                            }
                        }
                        int listX = panelX + panelWidth - tagW - 10;
                        int listY = panelY + 20;
                        // Image 312 is treated as four rows. The HP bar sits at one step and the
                        // MP bar at three steps; the texts on lines 287 and 288 sit at zero and
                        // two steps.
                        int listStep = DrawQueue.getImageHeight(312) / 4;
                        int slotW = DrawQueue.getImageWidth(280);
                        // Three background cells per bar, so the full bar length is three slot
                        // widths, matching the 3 * slotW used in the cell counts.
                        for (int k = 0; k < 3; k++) {
                            DrawQueue.queueSpriteCentered(280, listX + 10 + slotW * k, listY + listStep - 2, 20);
                            DrawQueue.queueSpriteCentered(280, listX + 10 + slotW * k, listY + listStep * 3 - 2, 20);
                        }
                        int curHp = hero.getHp();
                        int maxHp = hero.getMaxHp();
                        int curMp = hero.getMp();
                        int maxMp = hero.getMaxMp();
                        int barW = DrawQueue.getImageWidth(278);
                        // maxHp must be at least barW, so that qUnits is nonzero for the divisions
                        // on line 242. Line 259 sets the same rule for maxMp and barMpW.
                        int qUnits = maxHp / barW;
                        int hpCells;
                        int spareA = 0;
                        int spareB = 0;
                        if (curHp != 0) {
                            int hpUnits;
                            if ((hpUnits = curHp / barW) == 0) {
                                hpUnits = 1;
                            }
                            int hpBase;
                            // The cell count is the fraction of three slot widths, rounded up to
                            // whole bar widths. With slotW 10, barW 4, maxHp 400 and curHp 200:
                            // qUnits 100, hpUnits 50, 30*50/100 = 15, 15/4 = 3 with a remainder,
                            // so 4 cells. Since 50 <= 100/2, one more cell is added, giving 5.
                            if ((hpCells = (hpBase = slotW * 3 * hpUnits / qUnits / barW) + (slotW * 3 * hpUnits / qUnits % barW > 0 ? 1 : 0)) == 0) {
                                hpCells = 1;
                            }
                            // Low values add extra cells: three at or below a quarter and one at
                            // or below half. The MP branch adds four instead of three.
                            if (hpUnits <= qUnits / 4) {
                                hpCells += 3;
                            } else if (hpUnits <= qUnits / 2) {
                                hpCells++;
                            }
                        } else {
                            // Zero HP is drawn as one cell, and the hero's HP is also written back
                            // as 1, so this paint step changes game state: after it runs, a hero
                            // on this screen never keeps 0 HP.
                            curHp = 1;
                            hero.setHp(1);
                            hpCells = 1;
                        }
                        for (int u = 0; u < hpCells; u++) {
                            DrawQueue.queueSpriteCentered(278, listX + 10 + barW * u, listY + listStep, 20);
                        }
                        int barMpW = DrawQueue.getImageWidth(281);
                        int mpQty = maxMp / barMpW;
                        int mpCells;
                        if (curMp != 0) {
                            int mpUnits;
                            if ((mpUnits = curMp / barMpW) == 0) {
                                mpUnits = 1;
                            }
                            int mpBase;
                            if ((mpCells = (mpBase = slotW * 3 * mpUnits / mpQty / barMpW) + (slotW * 3 * mpUnits / mpQty % barMpW > 0 ? 1 : 0)) == 0) {
                                mpCells = 1;
                            }
                            if (mpUnits <= mpQty / 4) {
                                mpCells += 4;
                            } else if (mpUnits <= mpQty / 2) {
                                mpCells++;
                            }
                        } else {
                            // Unlike HP, zero MP is left as it is and draws no cells.
                            mpCells = 0;
                        }
                        for (int u = 0; u < mpCells; u++) {
                            DrawQueue.queueSpriteCentered(281, listX + 10 + barMpW * u, listY + listStep * 3, 20);
                        }
                        DrawQueue.queueSpriteCentered(279, listX + 10 + slotW * 3, listY + listStep - 3, 20);
                        DrawQueue.queueSpriteCentered(279, listX + 10 + slotW * 3, listY + listStep * 3 - 3, 20);
                        DrawQueue.queueSpriteCentered(289, panelX + panelWidth - 40, listY, 20);
                        DrawQueue.queueSprite(323, panelX + panelWidth - 40 + 4, listY + 3, 84, 0, 12, 12, 20);
                        DrawQueue.queueSpriteCentered(289, panelX + panelWidth - 40, listY + 25, 20);
                        DrawQueue.queueSprite(323, panelX + panelWidth - 40 + 4, listY + 25 + 3, 96, 0, 12, 12, 20);
                        UiUtil.drawDigitString(curHp + "/" + maxHp, listX + 18 + slotW, listY, 0);
                        UiUtil.drawDigitString(curMp + "/" + maxMp, listX + 18 + slotW, listY + (listStep << 1), 0);
                        DrawQueue.queueSpriteCentered(312, listX, listY, 20);
                        int shownLevel;
                        UiUtil.drawNumber(shownLevel = hero.getLevel(), listX + 7, listY + 12, 1);
                        DrawQueue.queueSprite(327, listX + 18, listY + 18, 30, 0, 15, 15, 20);
                        int level = hero.getLevel();
                        if (selectedSlot == 0) {
                            if (mode == 1) {
                                if (scrollBar.isComplete()) {
                                    actionMenu2.setIndex(3);
                                }
                            } else if (mode == 2) {
                                // paint runs every frame, so dirty makes the level-up attempt
                                // happen once per entry into mode 2. It stays set until
                                // actionMenu2 reports complete, then control goes back to mode 1.
                                if (!dirty) {
                                    if (hero.getLevel() < 80) {
                                        int cost;
                                        // Cost is (level*5 + 5) * level; at level 10 that is 55 *
                                        // 10 = 550. Money is deducted only when the cost fits, and
                                        // only below level 80. Line 349 shows the same formula as
                                        // the price.
                                        if ((cost = (hero.getLevel() * 5 + 5) * hero.getLevel()) <= Hero.money) {
                                            Hero.money -= cost;
                                            hero.levelUp();
                                            actionMenu2.setIndex(4);
                                            BeginMidlet.showMessage("升级成功", 50, 50);
                                        } else {
                                            BeginMidlet.showMessage("经验不够", 50, 50);
                                            if (BeginMidlet.soundOn) {
                                                BeginMidlet.getInstance().playSound("/gamess/message.s", 3);
                                            }
                                        }
                                    } else {
                                        BeginMidlet.showMessage("已经到了升级的极限", 50, 50);
                                    }
                                    dirty = true;
                                }
                                if (dirty && actionMenu2.isComplete()) {
                                    mode = 1;
                                    dirty = false;
                                }
                            } else if (detailOpen) {
                                actionMenu2.setIndex(0);
                            } else {
                                int cost;
                                if ((cost = (hero.getLevel() * 5 + 5) * hero.getLevel()) < Hero.money) {
                                    actionMenu2.setIndex(2);
                                } else {
                                    actionMenu2.setIndex(1);
                                }
                            }
                        } else if (detailOpen) {
                            actionMenu2.setIndex(0);
                        } else {
                            int cost;
                            if ((cost = (hero.getLevel() * 5 + 5) * hero.getLevel()) < Hero.money) {
                                actionMenu2.setIndex(2);
                            } else {
                                actionMenu2.setIndex(1);
                            }
                        }
                        // The gauge width is a third plus a thirtieth of bodyWidth; for 240 this
                        // is 80 + 8 = 88.
                        int barLen = bodyWidth / 3 + bodyWidth / 30;
                        int gaugeW = DrawQueue.getImageWidth(326);
                        int gaugeFrameH = DrawQueue.getImageHeight(326) / 6;
                        int gaugeY = panelY + bodyHeight / 5 + 3;
                        DrawQueue.queueRoundRect(0, listX, gaugeY, barLen, 20, 6, 6, true, 20, 0x04799A, 2000);
                        DrawQueue.queueSprite(326, listX - 4, gaugeY + 2, 0, gaugeFrameH * 3, gaugeW, gaugeFrameH, 20);
                        UiUtil.drawNumberAligned((5 + level * 5) * level, listX + 45, gaugeY + 5, 0);
                        if (actionMenu2 != null) {
                            actionMenu2.drawAt(listX + bodyWidth / 3 + bodyWidth / 10, panelY + bodyHeight / 4 + 7, 2000);
                        }
                        int noteH = DrawQueue.getImageHeight(309);
                        int noteY = bodyHeight / 4 + bodyHeight / 30 + 2;
                        // Image 305 holds five frames side by side, one per equipment row, and the
                        // x position alternates between 16 and 22.
                        int noteStep = DrawQueue.getImageWidth(305) / 5;
                        int noteFrameH = DrawQueue.getImageHeight(305);
                        DrawQueue.queueSpriteScaled(309, listX, panelY + noteY, 20, 1, 2000);
                        DrawQueue.queueSpriteCentered(309, listX, panelY + noteY + noteH, 20);
                        DrawQueue.queueSprite(305, listX + 16, panelY + noteY + 15, 0, 0, noteStep, noteFrameH, 3);
                        DrawQueue.queueSprite(305, listX + 22, panelY + noteY + 38, noteStep, 0, noteStep, noteFrameH, 3);
                        DrawQueue.queueSprite(305, listX + 16, panelY + noteY + 62, noteStep << 1, 0, noteStep, noteFrameH, 3);
                        DrawQueue.queueSprite(305, listX + 22, panelY + noteY + 87, noteStep * 3, 0, noteStep, noteFrameH, 3);
                        DrawQueue.queueSprite(305, listX + 16, panelY + noteY + 110, noteStep << 2, 0, noteStep, noteFrameH, 3);
                        int textOffY = (DrawQueue.getImageHeight(290) - ScreenCanvas.fontHeight) / 2;
                        // names must have at least 5 entries. In mode 1, row menuIdx is
                        // highlighted when selectedSlot is menuIdx + 1, so slot 0 is the level-up
                        // entry and slots 1 to 5 map to rows 0 to 4.
                        for (int menuIdx = 0; menuIdx < 5; menuIdx++) {
                            int color = 8776955;
                            if (mode == 1) {
                                if (selectedSlot - 1 == menuIdx) {
                                    UiUtil.drawPanel(290, listX + 32 + 4, panelY + noteY + menuIdx * 24, 78, 8);
                                    color = 0x0101;
                                } else {
                                    UiUtil.drawPanel(291, listX + 32 + 4, panelY + noteY + menuIdx * 24, 78, 8);
                                }
                            } else {
                                UiUtil.drawPanel(291, listX + 32 + 4, panelY + noteY + menuIdx * 24, 78, 8);
                            }
                            DrawQueue.queueText(names[menuIdx], listX + 16 + 24, panelY + noteY + menuIdx * 24 + textOffY, 20, color, 2000);
                        }
                        int bottomW = bodyWidth / 2 - 6;
                        int bottomFrameH = DrawQueue.getImageHeight(324) / 6;
                        // The stat panel replaces the bottom strip for slot 6 in mode 1 and for
                        // any slot except 0 in mode 2.
                        if (mode == 1 && selectedSlot == 6 || mode == 2 && selectedSlot != 0) {
                            drawStatPanel();
                        } else {
                            DrawQueue.config3.setColor(0xE0E0E0);
                            DrawQueue.config3.fillRect(listX, panelY + panelHeight - 35 + 1, bottomW, 18);
                            DrawQueue.queueSpriteCentered(295, listX + 88 - 30, panelY + panelHeight - 35 + 5, 20);
                            DrawQueue.queueSprite(324, listX + 6, panelY + panelHeight - 35, 0, bottomFrameH * 5, 29, 17, 20);
                        }
                        DrawQueue.clearClipRect();
                        if (mode == 0) {
                            // Mode 0 with nothing selected ends the frame before the scroll bar is
                            // drawn.
                            if (selectedSlot == -1) {
                                return;
                            }
                            if (scrollBar != null) {
                                scrollBar.drawAt(baseX + 10 + DrawQueue.getImageWidth(313) - 12, baseY + selectedSlot * rowSpacing + 2 + 8 + DrawQueue.getImageHeight(313) * 3 / 2, 2000);
                                // A click resets the scroll bar to index 0.
                                if (scrollBar.isClicked()) {
                                    scrollBar.setIndex(0);
                                }
                            }
                        }
                        if (mode == 2 && selectedSlot != 0 && detailPanel != null) {
                            detailPanel.setHighlightSelection(true);
                            ListMenu detail = detailPanel;
                            String label = "null";
                            ListMenu copy = detail;
                            detail.infoText = label;
                            int highlight = 8776955;
                            // textColor is static, so it stays set for later ItemSlotView drawing
                            // elsewhere.
                            ItemSlotView.textColor = 8776955;
                            detailPanel.draw();
                        }
                        if (mode == 3 && selectedSlot != 0 && confirmBox != null) {
                            confirmBox.draw();
                        }
                        if (mode == 4 && detailShown) {
                            drawTitledFrame(description);
                        }
                        // Returning here keeps state 1 from reaching the break once a hero exists.
                        return;
                    }
                    break;
                case 2:
                    drawMemberSlots();
                    return;
                case 3:
                    drawTabList();
                    return;
                case 4:
                    drawContent();
                    return;
                case 5:
                    updateRefine();
                    return;
                case 6:
                    paintSlots();
                    return;
                case 7:
                    if (mode == 1) {
                        // Mode 1 puts the prompt over a full-screen black backdrop, with the
                        // choices in the screen corners. Other modes draw it inside the panel, in
                        // the panel colour.
                        DrawQueue.queueRect((byte) 1, 0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight, true, 20, 0x000000, 2000);
                        DrawQueue.queueText("是否返回到游戏主菜单", ScreenCanvas.canvasWidth / 2, ScreenCanvas.canvasHeight / 2, 17, 0xFFFFFF, 2000);
                        DrawQueue.queueText("是", 2, ScreenCanvas.canvasHeight - 2, 36, 0xFFFFFF, 2000);
                        DrawQueue.queueText("否", ScreenCanvas.canvasWidth - 2, ScreenCanvas.canvasHeight - 2, 40, 0xFFFFFF, 2000);
                    } else {

                        DrawQueue.queueText("是否返回到游戏主菜单", ScreenCanvas.canvasWidth / 2, ScreenCanvas.canvasHeight / 2, 17, 0x52C5CD, 2000);
                        DrawQueue.queueText("是", panelX + 20, panelY + panelHeight - 10, 36, 0x52C5CD, 2000);
                        DrawQueue.queueText("否", panelX + panelWidth - 20, panelY + panelHeight - 10, 40, 0x52C5CD, 2000);

                    }
                    return;
                default:
                    break;
            }
        }
    }

}
