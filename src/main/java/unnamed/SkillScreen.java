package unnamed;

import basic.BeginMidlet;

/**
 * Tabbed menu screen. state picks the tab from 1 to 7 and is always the tab index plus 1. mode is
 * the step inside the current tab. selectedSlot is the row cursor and is -1 while the tab bar has
 * focus. All key handling is in handleInput.
 */
public final class SkillScreen extends SceneNode implements MenuListener {
    public int state = 0;
    public int mode = 0;
    public Hero[] items;
    public Hero hero;
    private ListMenu detailPanel;
    private ListMenu confirmBox;
    private int animTimer;
    private int animLast;
    public FrameSkin confirmButton;
    public FrameSkin actionMenu;
    public Sprite scrollBar;
    private Sprite cancelButton;
    public Sprite actionMenu2;
    public Sprite confirmMenu;
    private int amount;
    private int bonus;
    private boolean awaitingConfirm = false;
    private int prevState;
    /**
     * The third label ends with the count of item 15, capped at 10, and the same expression also
     * sets amount. Field initializers run in order before the constructor body, so amount already
     * holds this value when the constructor starts. With 14 owned, the label ends in 10 and amount
     * starts at 10. The first two labels keep this default text until something is chosen, and the
     * refining tab compares against them.
     */
    private String[] tabNames = {"装备", "玉石",
            new StringBuffer().append("仙露").append(amount = Hero.sharedItems.getValue(15) > 10 ? 10 : Hero.sharedItems.getValue(15)).toString()};
    private int craftType;
    private int[] craftSelection = {0, 1, 2};
    private boolean isCrafting = false;
    private boolean crafted;
    private int pendingCount;
    private int[] equippedSkills = new int[0];
    private int[] itemCounts = new int[0];
    public int selectedSlot = -1;
    private int hoverRow = -2;
    private int focusRow;
    /**
     * This holds the current choice, not a key: a save slot from 0 to 2, or a volume step from 0
     * to 3. It is -1 outside a choice.
     */
    private int lastKeyCode = -1;
    private boolean detailVisible;
    private int delay = 0;
    private boolean dirty;
    private boolean yesSelected;
    private int upgradeCost;
    public boolean detailOpen;
    private boolean exitRequested;
    private boolean archiveLoaded;
    private byte arrowPhase;
    private byte arrowTimer;
    private int extraCost;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public static byte colorTheme;
    private int[] slotCounts;
    private int[] slotItemIds;
    private String[] actionLabels;
    private int actionMode;
    private int formulaId;
    private int pageIndex;
    private String[] messageLines;
    private boolean detailShown;
    private boolean blockInput;
    private String description;
    public static String[] helpTexts;
    public static int[] expTable;
    public String[] labels;
    public int bodyWidth;
    public int bodyHeight;
    private Hero player;
    private boolean cancelPending;
    private int countdown;
    private String[] hintLines;
    private int frameCounter;
    private long startTime;

    public SkillScreen() {
        String[] blankLabels = {"", "", ""};
        // Each of the six slots starts empty, and an id of -1 marks no item.
        this.slotCounts = new int[]{0, 0, 0, 0, 0, 0};
        this.slotItemIds = new int[]{-1, -1, -1, -1, -1, -1};
        this.messageLines = new String[0];
        this.detailShown = false;
        this.blockInput = false;
        this.bodyWidth = 0;
        this.bodyHeight = 0;
        this.cancelPending = false;
        this.countdown = 10;
    }

    // Key codes: 131136 confirms, 524288 goes back, 8200/16896 move up/down, 32800/65664 move left/right.
    public final void handleInput() {
        // While a save is being loaded, every key is ignored.
        if (this.archiveLoaded) {
            return;
        }
        // The tab bar has focus: switch tabs or leave it.
        if (this.detailOpen) {
            // animLast remembers the tab being entered, so back from inside the tab can return to
            // it. The row cursor starts at 0.
            if (KeyState.isPressed(131136)) {
                this.animLast = this.animTimer;
                this.detailOpen = false;
                this.selectedSlot = 0;
                colorTheme = 2;
            } else if (KeyState.isPressed(32800)) {
                // animTimer is the tab index and wraps over labels.length. Clearing detailPanel
                // and setting hoverRow to -2 keeps the previous tab's list from carrying over.
                this.animTimer--;
                if (this.animTimer < 0) {
                    this.animTimer = this.labels.length - 1;
                }
                this.state = this.animTimer + 1;
                this.detailPanel = null;
                this.hoverRow = -2;
                colorTheme = 2;
            } else if (KeyState.isPressed(65664)) {
                this.animTimer++;
                if (this.animTimer > this.labels.length - 1) {
                    this.animTimer = 0;
                }
                this.state = this.animTimer + 1;
                this.detailPanel = null;
                this.hoverRow = -2;
                colorTheme = 2;
            } else if (KeyState.isPressed(524288)) {
                this.exitRequested = true;
            }
            // This block does not return, so the switch below still runs. Tabs 1 to 6 read their
            // own keys only while detailOpen is false.
            this.delay = 0;
        }
        switch (this.state) {
            case 1: {
                // Equipment tab
                if (!this.detailOpen) {
                    if (this.mode == 0) {
                        if (KeyState.isPressed(131136)) {
                            this.mode = 1;
                            // items needs at least one hero here. The row is kept in focusRow so
                            // that back can restore it.
                            this.hero = this.items[this.selectedSlot];
                            this.focusRow = this.selectedSlot;
                            this.selectedSlot = 0;
                            break;
                        }
                        if (KeyState.isPressed(8200)) {
                            this.selectedSlot--;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = this.items.length - 1;
                            }
                            if (this.scrollBar != null) {
                                this.scrollBar.setFrame(1);
                                break;
                            }
                        } else if (KeyState.isPressed(16896)) {
                            this.selectedSlot++;
                            if (this.selectedSlot > this.items.length - 1) {
                                this.selectedSlot = 0;
                            }
                            if (this.scrollBar != null) {
                                this.scrollBar.setFrame(1);
                                break;
                            }
                        } else if (KeyState.isPressed(524288)) {
                            // Back hands focus to the tab bar on the tab that was entered, with no
                            // row selected.
                            this.animTimer = this.animLast;
                            this.detailOpen = true;
                            this.selectedSlot = -1;
                            break;
                        }
                    } else if (this.mode == 1) {
                        if (KeyState.isPressed(131136)) {
                            this.mode = 2;
                            if (this.selectedSlot != 0) {
                                // Row 6 only sends the cursor back to row 0.
                                if (this.selectedSlot == 6) {
                                    this.mode = 1;
                                    this.selectedSlot = 0;
                                    break;
                                }
                                int slot = this.selectedSlot;
                                int iconWidth = DrawQueue.getImageWidth(296);
                                int listX = this.panelX + this.panelWidth - iconWidth - 7;
                                int listY = this.panelY + 21;
                                int listWidth = iconWidth - 10;
                                if (this.hero == null) {
                                    break;
                                }
                                if (this.detailPanel == null) {
                                    this.detailPanel = new ListMenu();
                                    this.detailPanel.setListener(this);
                                }
                                this.detailVisible = true;
                                this.detailPanel.clearItems();
                                this.detailPanel.scrollMode = 2;
                                this.detailPanel.infoVisible = false;
                                this.detailPanel.setOverlayColor(2052717);
                                this.detailPanel.setScrollBar(this.panelX + this.panelWidth - 26, listY + 3, 6, 113, 2136745, 1668995);
                                this.detailPanel.setLayout(10, 10, 8, 10, 20, true);
                                ItemSlotView.setPalette(15440646, 3570063, 0);
                                int[] candidates = new int[0];
                                String[] names = null;
                                if (slot == 1) {
                                    int[] ids = Hero.secondRecord.ids;
                                    for (int j = 0; j < ids.length; j++) {
                                        // Weapons in secondRecord belong to a hero when their
                                        // owner id equals the hero id modulo 101. For example,
                                        // hero id 205 matches owner id 3.
                                        if (this.hero.getId() % 101 == WeaponInfo.getOwnerId(Hero.secondRecord.getValue(ids[j]))) {
                                            boolean taken = false;
                                            if (this.items != null) {
                                                for (int k = 0; k < this.items.length; k++) {
                                                    // An entry is left out when another hero in items
                                                    // already wears it at the same equipment index. The
                                                    // current hero's own item stays in the list.
                                                    if (this.hero.getId() != this.items[k].getId() && this.items[k].getEquipment()[0] != null
                                                            && this.items[k].getEquipment()[0].getId() == ids[j]) {
                                                        taken = true;
                                                    }
                                                }
                                            }
                                            if (!taken) {
                                                candidates = ArrayUtils.appendInt(candidates, ids[j]);
                                            }
                                        }
                                    }
                                    names = new String[candidates.length];
                                    for (int j = 0; j < names.length; j++) {
                                        int refine = Hero.secondRecord.getRefineLevel(candidates[j]);
                                        if (refine > 0) {
                                            // A refine level above 0 is put in front of the name,
                                            // so level 3 gives "+3 " followed by the name.
                                            names[j] = new StringBuffer().append("+").append(refine).append(" ")
                                                    .append(Hero.secondRecord.getName(candidates[j])).toString();
                                        } else {
                                            names[j] = Hero.secondRecord.getName(candidates[j]);
                                        }
                                    }
                                } else if (slot == 2) {
                                    int[] ids = Hero.firstRecord.ids;
                                    for (int j = 0; j < ids.length; j++) {
                                        // Slots 2 to 5 draw from firstRecord and map to slot types
                                        // 3 to 6 and equipment indices 1 to 4. Slot 1 uses index
                                        // 0.
                                        if (EquipItem.getSlotType(Hero.firstRecord.getValue(ids[j])) == 3 && this.hero.canEquip(Hero.firstRecord.getValue(ids[j]))) {
                                            boolean taken = false;
                                            if (this.items != null) {
                                                for (int k = 0; k < this.items.length; k++) {
                                                    if (this.hero.getId() != this.items[k].getId() && this.items[k].getEquipment()[1] != null
                                                            && this.items[k].getEquipment()[1].getId() == ids[j]) {
                                                        taken = true;
                                                    }
                                                }
                                            }
                                            if (!taken) {
                                                candidates = ArrayUtils.appendInt(candidates, ids[j]);
                                            }
                                        }
                                    }
                                    names = new String[candidates.length];
                                    for (int j = 0; j < names.length; j++) {
                                        int refine = Hero.firstRecord.getRefineLevel(candidates[j]);
                                        if (refine > 0) {
                                            names[j] = new StringBuffer().append("+").append(refine).append(" ")
                                                    .append(Hero.firstRecord.getName(candidates[j])).toString();
                                        } else {
                                            names[j] = Hero.firstRecord.getName(candidates[j]);
                                        }
                                    }
                                } else if (slot == 3) {
                                    int[] ids = Hero.firstRecord.ids;
                                    for (int j = 0; j < ids.length; j++) {
                                        if (EquipItem.getSlotType(Hero.firstRecord.getValue(ids[j])) == 4 && this.hero.canEquip(Hero.firstRecord.getValue(ids[j]))) {
                                            boolean taken = false;
                                            if (this.items != null) {
                                                for (int k = 0; k < this.items.length; k++) {
                                                    if (this.hero.getId() != this.items[k].getId() && this.items[k].getEquipment()[2] != null
                                                            && this.items[k].getEquipment()[2].getId() == ids[j]) {
                                                        taken = true;
                                                    }
                                                }
                                            }
                                            if (!taken) {
                                                candidates = ArrayUtils.appendInt(candidates, ids[j]);
                                            }
                                        }
                                    }
                                    names = new String[candidates.length];
                                    for (int j = 0; j < names.length; j++) {
                                        int refine = Hero.firstRecord.getRefineLevel(candidates[j]);
                                        if (refine > 0) {
                                            names[j] = new StringBuffer().append("+").append(refine).append(" ")
                                                    .append(Hero.firstRecord.getName(candidates[j])).toString();
                                        } else {
                                            names[j] = Hero.firstRecord.getName(candidates[j]);
                                        }
                                    }
                                } else if (slot == 4) {
                                    int[] ids = Hero.firstRecord.ids;
                                    for (int j = 0; j < ids.length; j++) {
                                        if (EquipItem.getSlotType(Hero.firstRecord.getValue(ids[j])) == 5 && this.hero.canEquip(Hero.firstRecord.getValue(ids[j]))) {
                                            boolean taken = false;
                                            if (this.items != null) {
                                                for (int k = 0; k < this.items.length; k++) {
                                                    if (this.hero.getId() != this.items[k].getId() && this.items[k].getEquipment()[3] != null
                                                            && this.items[k].getEquipment()[3].getId() == ids[j]) {
                                                        taken = true;
                                                    }
                                                }
                                            }
                                            if (!taken) {
                                                candidates = ArrayUtils.appendInt(candidates, ids[j]);
                                            }
                                        }
                                    }
                                    names = new String[candidates.length];
                                    for (int j = 0; j < names.length; j++) {
                                        int refine = Hero.firstRecord.getRefineLevel(candidates[j]);
                                        if (refine > 0) {
                                            names[j] = new StringBuffer().append("+").append(refine).append(" ")
                                                    .append(Hero.firstRecord.getName(candidates[j])).toString();
                                        } else {
                                            names[j] = Hero.firstRecord.getName(candidates[j]);
                                        }
                                    }
                                } else if (slot == 5) {
                                    int[] ids = Hero.firstRecord.ids;
                                    for (int j = 0; j < ids.length; j++) {
                                        if (EquipItem.getSlotType(Hero.firstRecord.getValue(ids[j])) == 6 && this.hero.canEquip(Hero.firstRecord.getValue(ids[j]))) {
                                            boolean taken = false;
                                            if (this.items != null) {
                                                for (int k = 0; k < this.items.length; k++) {
                                                    if (this.hero.getId() != this.items[k].getId() && this.items[k].getEquipment()[4] != null
                                                            && this.items[k].getEquipment()[4].getId() == ids[j]) {
                                                        taken = true;
                                                    }
                                                }
                                            }
                                            if (!taken) {
                                                candidates = ArrayUtils.appendInt(candidates, ids[j]);
                                            }
                                        }
                                    }
                                    names = new String[candidates.length];
                                    for (int j = 0; j < names.length; j++) {
                                        int refine = Hero.firstRecord.getRefineLevel(candidates[j]);
                                        if (refine > 0) {
                                            names[j] = new StringBuffer().append("+").append(refine).append(" ")
                                                    .append(Hero.firstRecord.getName(candidates[j])).toString();
                                        } else {
                                            names[j] = Hero.firstRecord.getName(candidates[j]);
                                        }
                                    }
                                }
                                // With nothing to offer, the cursor stays in the slot list.
                                if (candidates.length == 0) {
                                    this.mode = 1;
                                    break;
                                }
                                this.detailPanel.setItems(candidates, names, listX, listY, listWidth, 120, 17);
                                // Stat changes are first computed for the first candidate.
                                this.computeStatDeltas(candidates[0]);
                            }
                        } else {
                            if (KeyState.isPressed(8200)) {
                                this.selectedSlot--;
                                if (this.selectedSlot < 0) {
                                    this.selectedSlot = 6;
                                }
                                this.delay = 5;
                                break;
                            }
                            if (KeyState.isPressed(16896)) {
                                this.selectedSlot++;
                                if (this.selectedSlot > 6) {
                                    this.selectedSlot = 0;
                                }
                                this.delay = 5;
                                break;
                            }
                            if (KeyState.isPressed(524288)) {
                                this.selectedSlot = this.focusRow;
                                this.mode = 0;
                                break;
                            }
                        }
                    } else if (this.mode == 2) {
                        if (this.selectedSlot != 0 && this.detailPanel != null) {
                            this.detailPanel.handleInput();
                            break;
                        }
                    } else if (this.mode == 3) {
                        if (this.selectedSlot != 0 && this.confirmBox != null) {
                            this.confirmBox.handleInput();
                            break;
                        }
                    } else if (this.mode == 4 && KeyState.isPressed(524288)) {
                        this.description = null;
                        this.detailShown = false;
                        this.mode = 3;
                    }
                }
                return;
            }
            case 2: {
                // Skills tab
                if (!this.detailOpen) {
                    if (this.mode == 0) {
                        if (KeyState.isPressed(131136)) {
                            this.mode = 1;
                            this.hero = this.items[this.selectedSlot];
                            this.focusRow = this.selectedSlot;
                            this.selectedSlot = 0;
                            break;
                        }
                        if (KeyState.isPressed(8200)) {
                            this.selectedSlot--;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = this.items.length - 1;
                            }
                            // Unlike the equipment tab, moving the cursor here also changes hero
                            // right away.
                            this.hero = this.items[this.selectedSlot];
                            if (this.scrollBar != null) {
                                this.scrollBar.setFrame(1);
                                break;
                            }
                        } else if (KeyState.isPressed(16896)) {
                            this.selectedSlot++;
                            if (this.selectedSlot > this.items.length - 1) {
                                this.selectedSlot = 0;
                            }
                            this.hero = this.items[this.selectedSlot];
                            if (this.scrollBar != null) {
                                this.scrollBar.setFrame(1);
                                break;
                            }
                        } else if (KeyState.isPressed(524288)) {
                            this.animTimer = this.animLast;
                            this.detailOpen = true;
                            this.selectedSlot = -1;
                            this.mode = 0;
                            break;
                        }
                    } else if (this.mode == 1) {
                        if (KeyState.isPressed(131136)) {
                            this.mode = 2;
                            // Row 3 toggles the variant between 0 and 1 instead of opening a
                            // dialog. Leaving variant 1 needs at least one passive skill, and
                            // leaving variant 0 needs at least one active skill; otherwise nothing
                            // changes. Either way the mode returns to 1.
                            if (this.selectedSlot == 3) {
                                if (this.hero.getVariant() == 1) {
                                    if (this.hero.listPassiveSkills().length != 0) {
                                        this.hero.setVariant(1 - this.hero.getVariant());
                                    }
                                } else if (this.hero.listActiveSkills().length != 0) {
                                    this.hero.setVariant(1 - this.hero.getVariant());
                                }
                                this.mode = 1;
                                break;
                            }
                            // -1 means there is no skill under the cursor, so no dialog opens.
                            if (this.formulaId == -1) {
                                this.mode = 1;
                                break;
                            }
                            // Only skills of type "jx" get the first option. A single upgrade cost
                            // leaves out the upgrade entry, so a non-"jx" skill with one cost gets
                            // only the details entry.
                            if (SkillTable.getType(this.formulaId).equals("jx")) {
                                if (SkillTable.getUpgradeCosts(this.formulaId).length == 1) {
                                    this.actionLabels = new String[]{"使用", "详情"};
                                } else {
                                    this.actionLabels = new String[]{"使用", "升级", "详情"};
                                }
                            } else if (SkillTable.getUpgradeCosts(this.formulaId).length == 1) {
                                this.actionLabels = new String[]{"详情"};
                            } else {
                                this.actionLabels = new String[]{"升级", "详情"};
                            }
                            this.showChoiceDialog(this.actionLabels);
                            // actionMode records which row opened the dialog and is set after
                            // showChoiceDialog.
                            this.actionMode = this.selectedSlot;
                            break;
                        }
                        if (KeyState.isPressed(524288)) {
                            this.mode = 0;
                            this.selectedSlot = this.focusRow;
                            break;
                        }
                        if (KeyState.isPressed(8200)) {
                            this.selectedSlot--;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = 3;
                                break;
                            }
                        } else if (KeyState.isPressed(16896)) {
                            this.selectedSlot++;
                            if (this.selectedSlot > 3) {
                                this.selectedSlot = 0;
                                break;
                            }
                        }
                    } else if (this.mode == 2) {
                        if (this.confirmBox != null) {
                            this.confirmBox.handleInput();
                            break;
                        }
                    } else if (this.mode == 3) {
                        if (this.detailShown) {
                            if (KeyState.isPressed(524288)) {
                                this.detailShown = false;
                                this.description = null;
                                this.mode = 2;
                                break;
                            }
                        } else if (this.blockInput) {
                            // With "no" chosen, confirm only closes the prompt and returns to mode
                            // 2.
                            if (KeyState.isPressed(131136)) {
                                if (!this.yesSelected) {
                                    this.yesSelected = false;
                                    this.blockInput = false;
                                    this.mode = 2;
                                    break;
                                }
                                // Two charges apply. The fee in upgradeCost is checked against
                                // Hero.counterA and taken here. The per-level cost is checked
                                // against Hero.money further down. The fee is deducted before the
                                // level and money checks that follow.
                                if (Hero.counterA < this.upgradeCost) {
                                    this.yesSelected = false;
                                    this.blockInput = false;
                                    this.mode = 2;
                                    BeginMidlet.showMessage("没有达到升级所需银两", 50, 50);
                                    if (BeginMidlet.tipsEnabled) {
                                        BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                                    }
                                    break;
                                }
                                Hero.counterA -= this.upgradeCost;
                                this.upgradeCost = 0;
                                this.yesSelected = false;
                                this.blockInput = false;
                                this.mode = 1;
                                int skillId = this.formulaId;
                                int level = this.hero.skills.getLevel(skillId);
                                int maxLevel = SkillTable.getUpgradeCosts(skillId).length;
                                // Levels run from 1 to costs.length + 1, so at maxLevel + 1 the
                                // skill is already at its top. With three costs, level 4 is the
                                // top.
                                if (level >= maxLevel + 1) {
                                    BeginMidlet.showMessage("升级已到极限", 50, 50);
                                } else {
                                    // Level 0 means the hero has not learned this skill, so
                                    // nothing more happens and no message is shown.
                                    if (level == 0) {
                                        break;
                                    }
                                    int[] costs = SkillTable.getUpgradeCosts(skillId);
                                    // A single cost of zero marks a skill that has no upgrades at
                                    // all.
                                    if (costs.length == 1 && costs[0] == 0) {
                                        BeginMidlet.showMessage("技能没有升级的功能", 50, 50);
                                    } else {
                                        if (level > costs.length) {
                                            level = costs.length;
                                        }
                                        // costs[level - 1] is the price of going from level to
                                        // level + 1, so with three costs, level 2 pays the second.
                                        // The clamp above keeps this index inside the array.
                                        int cost = costs[level - 1];
                                        if (cost > Hero.money) {
                                            BeginMidlet.showMessage("没有达到升级所需经验", 50, 50);
                                            this.mode = 1;
                                            if (BeginMidlet.tipsEnabled) {
                                                BeginMidlet.getInstance().showTips("/gamess/message.s", 3);
                                            }
                                            break;
                                        }
                                        Hero.money -= cost;
                                        // This is true only for the final step, e.g. level 3 of a
                                        // three-cost skill. A successor id other than -1 takes the
                                        // place of the last level; otherwise the skill just gains
                                        // the level.
                                        if (level + 1 == maxLevel + 1) {
                                            if (SkillTable.parseColumn4Int(skillId) != -1) {
                                                // The last level turns the skill into its successor.
                                                this.hero.skills.setLevel(skillId, 1);
                                                int nextSkillId = SkillTable.parseColumn4Int(skillId);
                                                this.hero.skills.learn(nextSkillId, 1);
                                                BeginMidlet.showMessage(new StringBuffer().append("技能")
                                                        .append(SkillTable.getName(skillId)).append("升级到")
                                                        .append("技能").append(SkillTable.getName(nextSkillId)).toString(), 50, 50);
                                                this.mode = 1;
                                            } else {
                                                this.hero.skills.addLevel(skillId, 1);
                                                BeginMidlet.showMessage(new StringBuffer().append("技能")
                                                        .append(SkillTable.getName(skillId)).append("升级到").append(level + 1)
                                                        .toString(), 50, 50);
                                            }
                                        } else {
                                            this.hero.skills.addLevel(skillId, 1);
                                            BeginMidlet.showMessage(new StringBuffer().append("技能").append(SkillTable.getName(skillId))
                                                    .append("升级到").append(level + 1).toString(), 50, 50);
                                        }
                                    }
                                }
                            } else {
                                if (KeyState.isPressed(524288)) {
                                    this.blockInput = false;
                                    this.mode = 2;
                                    this.yesSelected = false;
                                    break;
                                }
                                // Left and right both just flip between yes and no.
                                if (KeyState.isPressed(32800)) {
                                    if (this.yesSelected) {
                                        this.yesSelected = false;
                                        break;
                                    }
                                    this.yesSelected = true;
                                    break;
                                }
                                if (KeyState.isPressed(65664)) {
                                    if (this.yesSelected) {
                                        this.yesSelected = false;
                                        break;
                                    }
                                    this.yesSelected = true;
                                    break;
                                }
                            }
                        } else if (this.confirmBox != null) {
                            this.confirmBox.handleInput();
                        }
                    }
                }
                return;
            }
            case 3: {
                // Help tab
                if (!this.detailOpen) {
                    if (this.mode == 0) {
                        if (!KeyState.isPressed(131136)) {
                            if (KeyState.isPressed(262144)) {
                                this.focusRow = this.selectedSlot;
                                // Key 262144 opens the tips page for this row, passing
                                // expTable[row] and the row itself. The help rows wrap over
                                // helpTexts.length.
                                BeginMidlet.getInstance().showTipsPage("/gamess/message.s", expTable[this.selectedSlot], this.selectedSlot);
                                break;
                            }
                            if (KeyState.isPressed(8200)) {
                                this.selectedSlot--;
                                if (this.selectedSlot < 0) {
                                    this.selectedSlot = helpTexts.length - 1;
                                    break;
                                }
                            } else if (KeyState.isPressed(16896)) {
                                this.selectedSlot++;
                                if (this.selectedSlot > helpTexts.length - 1) {
                                    this.selectedSlot = 0;
                                    break;
                                }
                            } else if (KeyState.isPressed(524288)) {
                                // During a battle, back leaves the screen instead of returning to
                                // the tab bar.
                                if (Battle.inBattle) {
                                    this.exitRequested = true;
                                    break;
                                }
                                this.animTimer = this.animLast;
                                this.detailOpen = true;
                                this.selectedSlot = -1;
                                break;
                            }
                        }
                    } else if (this.mode == 1 && !KeyState.isPressed(131136) && KeyState.isPressed(524288)) {
                        this.selectedSlot = this.focusRow;
                        this.mode = 0;
                        this.focusRow = 0;
                    }
                }
                return;
            }
            case 4: {
                if (!this.detailOpen) {
                    if (this.mode == 0) {
                        if (KeyState.isPressed(131136)) {
                            this.focusRow = this.selectedSlot;
                            this.mode = 1;
                            break;
                        }
                        if (KeyState.isPressed(8200)) {
                            this.selectedSlot--;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = 2;
                            }
                            if (this.scrollBar != null) {
                                this.scrollBar.setFrame(1);
                                break;
                            }
                        } else if (KeyState.isPressed(16896)) {
                            this.selectedSlot++;
                            if (this.selectedSlot > 2) {
                                this.selectedSlot = 0;
                            }
                            if (this.scrollBar != null) {
                                this.scrollBar.setFrame(1);
                                break;
                            }
                        } else if (KeyState.isPressed(524288)) {
                            this.animTimer = this.animLast;
                            this.detailOpen = true;
                            this.selectedSlot = -1;
                            this.confirmBox = null;
                            this.detailPanel = null;
                            break;
                        }
                    } else if (this.mode == 1) {
                        // Once the detail list has closed, the tab drops back to the row list.
                        if (!this.detailVisible) {
                            this.mode = 0;
                        }
                        if (this.detailPanel != null) {
                            this.detailPanel.handleInput();
                            break;
                        }
                    } else if (this.mode == 2) {
                        // actionMode 2 shows a yes/no prompt. Only confirm on "yes" starts
                        // crafting, and left and right just flip the choice.
                        if (this.actionMode == 2) {
                            if (KeyState.isPressed(131136)) {
                                if (this.yesSelected) {
                                    this.startCrafting();
                                    break;
                                }
                                this.yesSelected = false;
                                this.mode = 1;
                                break;
                            }
                            if (KeyState.isPressed(524288)) {
                                this.mode = 1;
                                this.yesSelected = false;
                                break;
                            }
                            if (KeyState.isPressed(32800)) {
                                if (this.yesSelected) {
                                    this.yesSelected = false;
                                    break;
                                }
                                this.yesSelected = true;
                                break;
                            }
                            if (KeyState.isPressed(65664)) {
                                if (this.yesSelected) {
                                    this.yesSelected = false;
                                    break;
                                }
                                this.yesSelected = true;
                                break;
                            }
                        } else if (this.confirmBox != null) {
                            this.confirmBox.handleInput();
                            break;
                        }
                    } else if (this.mode == 3) {
                        if (this.confirmBox != null) {
                            this.confirmBox.handleInput();
                            break;
                        }
                    } else if (this.mode == 4 && (KeyState.isPressed(524288) || KeyState.isPressed(131136))) {
                        // Either key clears the pending flag and player and returns to the row
                        // list.
                        this.cancelPending = false;
                        this.player = null;
                        this.mode = 0;
                    }
                }
                return;
            }
            case 5: {
                // Refining tab
                if (!this.detailOpen) {
                    if (this.mode == 0) {
                        // While the row list has focus, the progress display is refreshed from
                        // amount on every call.
                        this.updateProgress(this.amount);
                        if (KeyState.isPressed(131136)) {
                            if (this.selectedSlot == 3) {
                                // An unchanged first or second label means no weapon or no jade
                                // has been picked.
                                if (this.tabNames[0].equals("装备")) {
                                    this.crafted = false;
                                    BeginMidlet.showMessage("没有选择祭炼的武器", 50, 50);
                                    break;
                                }
                                if (this.tabNames[1].equals("玉石")) {
                                    this.crafted = false;
                                    BeginMidlet.showMessage("没有选择祭炼的玉石", 50, 50);
                                    break;
                                }
                                // craftType 4 checks an item in firstRecord against
                                // EquipItem.getRefineCount. craftType 1 checks an item in
                                // secondRecord against WeaponInfo.getMaxRefine. Any other type has
                                // no cap check.
                                if (this.craftType == 4) {
                                    if (Hero.firstRecord.getRefineLevel(this.craftSelection[0]) >= EquipItem.getRefineCount(Hero.firstRecord.getValue(this.craftSelection[0]))) {
                                        this.crafted = false;
                                        BeginMidlet.showMessage("已经打造到最高次数", 50, 50);
                                        break;
                                    }
                                } else if (this.craftType == 1 && Hero.secondRecord.getRefineLevel(this.craftSelection[0]) >= WeaponInfo.getMaxRefine(Hero.secondRecord.getValue(this.craftSelection[0]))) {
                                    this.crafted = false;
                                    BeginMidlet.showMessage("已经打造到最高次数", 50, 50);
                                    break;
                                }
                                // Both parts are chosen, so the yes/no prompt opens.
                                this.awaitingConfirm = true;
                                this.mode = 2;
                                break;
                            }
                            boolean canEnter = true;
                            if (!this.detailVisible) {
                                // Rows 0 and 1 open only after a choice has been made, unless the
                                // detail list is still showing. Row 2 needs at least one unit of
                                // item 15.
                                if (this.selectedSlot == 0 && this.tabNames[0].equals("装备")) {
                                    canEnter = false;
                                } else if (this.selectedSlot == 1 && this.tabNames[1].equals("玉石")) {
                                    canEnter = false;
                                }
                            }
                            if (this.selectedSlot == 2 && Hero.sharedItems.getValue(15) == 0) {
                                canEnter = false;
                            }
                            if (canEnter) {
                                this.mode = 1;
                            }
                            break;
                        }
                        if (KeyState.isPressed(8200)) {
                            this.selectedSlot--;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = 3;
                                break;
                            }
                        } else if (KeyState.isPressed(16896)) {
                            this.selectedSlot++;
                            if (this.selectedSlot > 3) {
                                this.selectedSlot = 0;
                                break;
                            }
                        } else if (KeyState.isPressed(524288)) {
                            this.animTimer = this.animLast;
                            this.detailOpen = true;
                            this.selectedSlot = -1;
                            this.detailPanel = null;
                            break;
                        }
                    } else if (this.mode == 1) {
                        if (this.selectedSlot == 2) {
                            if (KeyState.isPressed(8200)) {
                                this.amount++;
                                // Capped by the items owned and by the room left up to 100.
                                if (this.amount > (Hero.sharedItems.getValue(15) > (100 - this.bonus) / 5 ? (100 - this.bonus) / 5 : Hero.sharedItems.getValue(15))) {
                                    this.amount = Hero.sharedItems.getValue(15) > (100 - this.bonus) / 5 ? (100 - this.bonus) / 5 : Hero.sharedItems.getValue(15);
                                }
                            } else if (KeyState.isPressed(16896)) {
                                this.amount--;
                                if (this.amount < 0) {
                                    this.amount = 0;
                                }
                            } else if (KeyState.isPressed(524288)) {
                                this.mode = 0;
                            }
                            this.updateProgress(this.amount);
                            break;
                        }
                        if (!this.detailVisible) {
                            this.mode = 0;
                        }
                        if (this.detailPanel != null) {
                            this.detailPanel.handleInput();
                            break;
                        }
                    } else if (this.mode == 2) {
                        if (this.awaitingConfirm) {
                            if (KeyState.isPressed(131136)) {
                                if (this.yesSelected) {
                                    // The fee is deducted only when Hero.counterA covers it;
                                    // otherwise the tab returns to its row list.
                                    if (Hero.counterA < this.upgradeCost) {
                                        this.yesSelected = false;
                                        this.awaitingConfirm = false;
                                        this.crafted = false;
                                        this.mode = 0;
                                        BeginMidlet.showMessage("没有达到升级所需的银两", 50, 50);
                                        if (BeginMidlet.tipsEnabled) {
                                            BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                                        }
                                        break;
                                    }
                                    Hero.counterA -= this.upgradeCost;
                                    this.upgradeCost = 0;
                                    this.yesSelected = false;
                                    this.awaitingConfirm = false;
                                    // crafted is set while mode stays 2, and delay restarts at 0.
                                    this.crafted = true;
                                    this.delay = 0;
                                    break;
                                }
                                this.yesSelected = false;
                                this.awaitingConfirm = false;
                                this.crafted = false;
                                this.mode = 0;
                                break;
                            }
                            if (KeyState.isPressed(524288)) {
                                this.awaitingConfirm = false;
                                this.mode = 0;
                                this.yesSelected = false;
                                break;
                            }
                            if (KeyState.isPressed(32800)) {
                                if (this.yesSelected) {
                                    this.yesSelected = false;
                                    break;
                                }
                                this.yesSelected = true;
                                break;
                            }
                            if (KeyState.isPressed(65664)) {
                                if (this.yesSelected) {
                                    this.yesSelected = false;
                                    break;
                                }
                                this.yesSelected = true;
                                break;
                            }
                        } else if (KeyState.isPressed(524288)) {
                            this.mode = 1;
                        }
                    }
                }
                return;
            }
            case 6: {
                // System tab: save, load, volume
                if (!this.detailOpen) {
                    if (this.mode == 0) {
                        if (KeyState.isPressed(131136)) {
                            this.mode = 1;
                            if (this.selectedSlot == 3) {
                                // The volume maps to a step by volume / 30: 0 gives step 0, 45
                                // gives 1, and 90 or 100 gives 3.
                                this.lastKeyCode = ScreenCanvas.volume / 30;
                                break;
                            }
                            // Rows 0 to 2 start their choice at 0; only row 3 starts from the
                            // current volume.
                            this.lastKeyCode = 0;
                            break;
                        }
                        if (KeyState.isPressed(8200)) {
                            this.selectedSlot--;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = 3;
                                break;
                            }
                        } else if (KeyState.isPressed(16896)) {
                            this.selectedSlot++;
                            if (this.selectedSlot > 3) {
                                this.selectedSlot = 0;
                                break;
                            }
                        } else if (KeyState.isPressed(524288)) {
                            this.animTimer = this.animLast;
                            this.detailOpen = true;
                            this.selectedSlot = -1;
                            break;
                        }
                    } else if (this.mode == 1) {
                        if (this.selectedSlot == 0) {
                            if (KeyState.isPressed(8200)) {
                                this.lastKeyCode--;
                                if (this.lastKeyCode < 0) {
                                    this.lastKeyCode = 2;
                                }
                            } else if (KeyState.isPressed(16896)) {
                                this.lastKeyCode++;
                                if (this.lastKeyCode > 2) {
                                    this.lastKeyCode = 0;
                                }
                            }
                        } else if (this.selectedSlot == 1) {
                            if (KeyState.isPressed(8200)) {
                                this.lastKeyCode--;
                                if (this.lastKeyCode < 0) {
                                    this.lastKeyCode = 2;
                                }
                            } else if (KeyState.isPressed(16896)) {
                                this.lastKeyCode++;
                                if (this.lastKeyCode > 2) {
                                    this.lastKeyCode = 0;
                                }
                            }
                        } else if (this.selectedSlot == 2) {
                            if (KeyState.isPressed(8200)) {
                                this.lastKeyCode--;
                                if (this.lastKeyCode < 0) {
                                    this.lastKeyCode = 2;
                                }
                            } else if (KeyState.isPressed(16896)) {
                                this.lastKeyCode++;
                                if (this.lastKeyCode > 2) {
                                    this.lastKeyCode = 0;
                                }
                            }
                        } else if (this.selectedSlot == 3) {
                            if (KeyState.isPressed(65664)) {
                                this.lastKeyCode++;
                                if (this.lastKeyCode > 3) {
                                    this.lastKeyCode = 3;
                                }
                                // Steps 0 to 3 set the volume to 0, 30, 60 and 100; step 3 is set
                                // to 100 rather than 90.
                                if (this.lastKeyCode == 3) {
                                    ScreenCanvas.setVolume(100);
                                } else {
                                    ScreenCanvas.setVolume(this.lastKeyCode * 30);
                                }
                            } else if (KeyState.isPressed(32800)) {
                                this.lastKeyCode--;
                                if (this.lastKeyCode < 0) {
                                    this.lastKeyCode = 0;
                                }
                                if (this.lastKeyCode == 3) {
                                    ScreenCanvas.setVolume(100);
                                } else {
                                    ScreenCanvas.setVolume(this.lastKeyCode * 30);
                                }
                            }
                        }
                        if (KeyState.isPressed(131136)) {
                            this.mode = 2;
                            if (this.selectedSlot == 0) {
                                // Here lastKeyCode serves as the save slot. Values of 3 or more
                                // are reset to 0 so the index stays within 0 to 2.
                                if (this.lastKeyCode >= 3) {
                                    this.lastKeyCode = 0;
                                }
                                SaveManager.save(this.lastKeyCode);
                                BeginMidlet.showMessage("存档成功", 0, 500);
                                this.mode = 1;
                                break;
                            }
                            if (this.selectedSlot == 1) {
                                if (this.lastKeyCode >= 3) {
                                    this.lastKeyCode = 0;
                                }
                                // An empty role name marks an unused save slot, and nothing is
                                // loaded from it.
                                if (SaveManager.roleNames[this.lastKeyCode].equals("")) {
                                    this.archiveLoaded = false;
                                    this.mode = 1;
                                    break;
                                }
                                Battle.battleLocked = false;
                                SaveManager.loadStage = 0;
                                // From here on, handleInput returns at its first check. Music is
                                // stopped and the image slots are reset.
                                this.archiveLoaded = true;
                                ScreenCanvas.stopMusic(true);
                                DrawQueue.resetImageSlots();
                                break;
                            }
                        } else if (KeyState.isPressed(524288)) {
                            this.mode = 0;
                            // -1 marks that no choice is in progress.
                            this.lastKeyCode = -1;
                            break;
                        }
                    } else if (this.mode == 2 && KeyState.isPressed(524288)) {
                        this.mode = 1;
                    }
                }
                return;
            }
            case 7: {
                // Quit to the title screen
                if (this.mode == 0) {
                    // Quitting takes two presses of key 262144: the first sets mode 1, and the
                    // second runs the reset.
                    if (KeyState.isPressed(262144)) {
                        this.mode = 1;
                    } else if (KeyState.isPressed(524288)) {
                        this.animTimer = this.animLast;
                        this.detailOpen = true;
                        this.selectedSlot = -1;
                    }
                }
                if (this.mode == 1) {
                    if (KeyState.isPressed(262144)) {
                        // Battle state, sound and images are cleared and state returns to 0 before
                        // going back to the menu. The method then returns at once.
                        Battle.reset();
                        if (BeginMidlet.soundPlayer != null) {
                            BeginMidlet.soundPlayer.stop();
                        }
                        this.state = 0;
                        this.animTimer = 0;
                        Battle.inBattle = false;
                        DrawQueue.resetImageSlots();
                        Battle.battleLocked = false;
                        BeginMidlet.resetState();
                        BeginMidlet.getInstance().returnToMenu();
                        return;
                    }
                    if (KeyState.isPressed(524288)) {
                        this.mode = 0;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
