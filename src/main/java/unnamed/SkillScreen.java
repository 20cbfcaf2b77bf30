/*
 * Runs a tabbed in-game menu with tabs for party equipment, skills, help pages, the item bag with
 * cooking, equipment refining, the save/load/volume page and a quit prompt. The field state picks
 * the tab (tabIndex + 1, 0 when idle) and mode picks the depth inside it, from the tab's row list
 * at 0 up to sub-lists, option dialogs and detail text. handleInput reads raw keys and moves
 * state, mode and the row cursor. detailPanel and choiceList are ListMenu objects registered with
 * this screen as listener, and invoke takes their key with a row and a record id to open options,
 * equip, discard, cook or start refining. paint draws the tab chosen by state through one helper
 * per tab, and several helpers also change game data: the level-up in state 1, the refining roll
 * in updateRefine and the cached list rebuilds. update runs a save load while archiveLoading is
 * set and, once exitRequested is set, clears the screen and reports actionId to listener.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * Implements TimedCallback through invoke. The int and boolean fields below form one shared state
 * machine, so values often cross methods: paint sets selectedId and upgradeCost that handleInput
 * later reads, and handleInput sets mode values that paint then acts on.
 */
public final class SkillScreen extends SceneNode implements TimedCallback {
    /**
     * Which tab is active: 0 when the menu is idle, 1 to 7 for the tabs, and always tabIndex + 1
     * after a tab switch. handleInput, paint and invoke each switch on it, and the refine options
     * in invoke jump straight to 5 without going through the tab bar.
     */
    public int state = 0;
    /**
     * Depth inside the current tab, read together with state. 0 is the tab's own row list; higher
     * values open sub-lists, option dialogs, confirmations and detail text. Most back presses
     * lower it by one step, and the meaning of a given number differs from tab to tab.
     */
    public int mode = 0;
    /**
     * Party members shown by the member tabs. selectedSlot indexes it directly in states 1 and 2,
     * so those tabs need at least one entry. update replaces it with BeginMidlet.getParty() after
     * a save is loaded.
     */
    public Hero[] party;
    /**
     * Member whose stats, equipment and skills the current tab shows. handleInput sets it on
     * confirm, paint in state 1 overwrites it from the highlighted row, and drawMemberSlots falls
     * back to party[0] when it is null or the tab bar has focus.
     */
    public Hero hero;
    /**
     * Shared list for equipment candidates, bag contents and refining pickers. It is created on
     * first use, cleared and refilled per tab, and set to null on tab switches so no rows of the
     * previous tab carry over.
     */
    private ListMenu detailPanel;
    /**
     * Option dialog built by showChoiceDialog. Its rows are numbered from 0, so the picked row is
     * also the index into options, itemOptions or the party.
     */
    private ListMenu choiceList;
    /**
     * Highlighted entry of labels in the tab bar. It wraps at both ends and must stay below 8,
     * because paint cuts the tab marker from image 320 or 321 in eight rows by this value.
     */
    private int tabIndex;
    /**
     * Tab that was confirmed from the tab bar; back from a tab's row list copies it into tabIndex.
     * The refine jump in invoke also sets it to 4, so back from refining lands on that tab.
     */
    private int enteredTab;
    /**
     * Outer frame. paint draws it on every frame outside archive loading, so it must be assigned
     * before the first such paint.
     */
    public FrameSkin panelSkin;
    /**
     * Frame used to highlight save rows and the volume box in the system tab. The same object
     * serves several boxes, so its color is set again before each draw.
     */
    public FrameSkin rowSkin;
    /**
     * Animated row pointer. Moves restart it at frame 1, and the tab painters put it back to frame
     * 0 once it finishes, so every move replays the animation from the start.
     */
    public Sprite cursorSprite;
    /**
     * Refining result animation. updateRefine loads it when the roll runs and drops it when it
     * finishes, which is also the moment the success or failure message appears.
     */
    private Sprite refineSprite;
    /**
     * Level-up button animation in state 1. paint picks action 0 while the tab bar has focus, 1
     * when the level cost exceeds Hero.expPool, 2 when it is affordable, 3 when the cursor
     * animation ends on row 0 and 4 after a level-up. paint uses it without a null test, so it
     * must be set before state 1 is painted.
     */
    public Sprite levelUpSprite;
    /**
     * Start-button animation on the refining tab: action 1 while row 3 is highlighted in mode 0,
     * action 0 otherwise.
     */
    public Sprite confirmMenu;
    /**
     * Number of dew items (item 15) committed to the next refinement. It is capped by both the
     * owned count and the room left below 100 percent, and the roll removes exactly this many from
     * Hero.sharedItems.
     */
    private int amount;
    /**
     * Base success chance for the item waiting to be refined, computed in invoke as 70 - 4 * tier
     * and kept between 1 and 50, or 100 when SmsSendScreen.lq is true. handleInput uses it to cap
     * how much dew the amount row accepts.
     */
    private int successRate;
    private boolean awaitingConfirm = false;
    /** Chance of success in percent. */
    private int prevState;
    /**
     * Three refining labels: the picked item, the picked material and the dew count. The first two
     * start as placeholder text, and the code tests for that exact text to detect an empty pick,
     * so any other text marks the slot as filled. The initializer also sets amount to the owned
     * dew count capped at 10: owning 14 gives amount 10 and the label 仙露10.
     */
    private String[] refineLabels = {"装备", "玉石",
            new StringBuffer().append("仙露").append(amount = Hero.sharedItems.getValue(15) > 10 ? 10 : Hero.sharedItems.getValue(15)).toString()};
    /**
     * 1 when a weaponBag item is being refined, 4 when it comes from equipBag, 0 after a reset.
     * updateProgress, loadTabItems and the roll read it to choose the bag and the allowed material
     * hardness.
     */
    private int craftType;
    /**
     * Refining picks: slot 0 holds the item's record index and slot 1 the material id. The reset
     * after each refinement puts it back to these starting values.
     */
    private int[] craftSelection = {0, 1, 2};
    /**
     * Outcome of the last roll, true on success. updateRefine reads it for the message once the
     * result animation ends and then clears it.
     */
    private boolean isCrafting = false;
    /**
     * Set when the refining fee is paid. While true, updateRefine adds 2 to delay each frame, and
     * the roll fires on the frame delay passes 10, which from 0 is the sixth frame.
     */
    private boolean crafted;
    /**
     * Which refining list loadTabItems filled last: 0 for items, 1 for materials. invoke in state
     * 5 uses it to decide whether a pick fills the item or the material slot.
     */
    private int pickerSlot;
    /**
     * Per-row tags for the bag list of tab 0 in state 4, parallel to its rows: 2 for a medicine
     * and 3 for a material. invoke reads it through selectedRow to choose the options.
     */
    private int[] itemKinds = new int[0];
    /**
     * Per-row tags for equipment lists, parallel to their rows: 1 for a weapon from weaponBag and
     * 4 for an item from equipBag. Both the refining picker and tab 1 of state 4 rebuild it, so it
     * always describes the list that was filled last.
     */
    private int[] equipKinds = new int[0];
    /**
     * Row cursor inside the current tab and mode; -1 while the tab bar has focus, which also hides
     * the cursor sprite. Its range differs by tab and mode, for example 0 to 6 on the equipment
     * page and 0 to 3 on the skill page.
     */
    public int selectedSlot = -1;
    /**
     * Row whose list was last loaded by updateRefine or drawContent. -2 never equals a row, so
     * setting it forces the next mode-0 paint to rebuild the list.
     */
    private int loadedTab = -2;
    /**
     * Row to return to when backing out of a sub-level, and the row that the member highlight
     * stays on while mode is above 0.
     */
    private int focusRow;
    /**
     * A save slot from 0 to 2, or a volume step from 0 to 3. It is -1 outside a choice.
     */
    private int choiceIndex = -1;
    /**
     * Whether detailPanel has rows to show. The loaders set it false for an empty list, and
     * handleInput in mode 1 then falls back to mode 0 instead of waiting on a list that cannot be
     * used.
     */
    private boolean detailVisible;
    /**
     * Frame counter whose use depends on the tab. In state 1 drawStatPanel counts it down and
     * clears the clip only at 0; in state 5 it times the roll and also shifts the label panels
     * right by 10 px per unit.
     */
    private int delay = 0;
    /**
     * Makes the level-up in the state 1 paint run once per entry into mode 2; it is cleared when
     * control returns to mode 1.
     */
    private boolean levelUpTried;
    /**
     * Which button of a yes/no dialog is highlighted, true for the left button 是. Every dialog
     * that uses it resets it to false when it closes, so each dialog opens on 否.
     */
    private boolean yesSelected;
    /**
     * Gold fee of the pending upgrade or refinement. The paint code computes it on each frame the
     * dialog is shown, and handleInput charges it on the confirm that follows, so the dialog must
     * have been painted at least once before its confirm is read.
     */
    private int upgradeCost;
    /**
     * True while left and right move between tabs. Confirm hands focus to the tab's rows, and back
     * from a row list returns it.
     */
    public boolean tabBarFocused;
    /**
     * Set by back on the tab bar, by back on the help tab in battle and by a battle-starting item.
     * update then resets the screen and notifies listener, and clears the flag again.
     */
    private boolean exitRequested;
    /**
     * True from a load confirm until paint's loading indicator reports that it is done. While set,
     * handleInput ignores keys and update calls SaveManager.loadRecord on each call.
     */
    private boolean archiveLoading;
    /**
     * Vertical offset in pixels, 0 or 2, added to the refining arrows; arrowTimer flips it every
     * fourth frame in mode 1, and any other mode holds it at 0.
     */
    private byte arrowPhase;
    private byte arrowTimer;
    /**
     * Pixels of the furnace fill image revealed above its base, derived by updateProgress from the
     * dew amount; 0 hides the fill entirely.
     */
    private int fillRaise;
    /**
     * Outer panel rectangle; every layout position in the painters is an offset from these four
     * values.
     */
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public static byte colorTheme;
    /**
     * Six numbers for the stat panel, in pairs per row with even indices on the left and odd ones
     * on the right. computeStatDeltas fills them with the candidate item's values, and
     * drawStatPanel then overwrites them with the hero's own totals.
     */
    private int[] statValues;
    /**
     * One comparison marker per entry of statValues: 0 when the candidate is higher, 1 when lower,
     * -1 otherwise. drawStatPanel turns them into up and down arrows.
     */
    private int[] statMarkers;
    /**
     * Option labels of the current skill or equipment dialog. invoke dispatches on the label text
     * rather than the position, and the skill use action replaces them with party names for the
     * member pick.
     */
    private String[] options;
    /**
     * Row or tab that opened the current dialog: an equipment slot in state 1, the skill row in
     * state 2, the bag tab in state 4. It decides which bag an action touches and which painter
     * overlay appears.
     */
    private int actionTab;
    /**
     * Record id or key of the entry a dialog acts on. In state 2 drawMemberSlots sets it during
     * paint from the focused skill row, with -1 for an empty row.
     */
    private int selectedId;
    /**
     * Row index of the chosen entry in state 4, used to look up itemKinds and equipKinds, which
     * are ordered by row.
     */
    private int selectedRow;
    /**
     * Option labels for a bag entry in state 4, built by invoke; like options, they are matched by
     * text.
     */
    private String[] itemOptions;
    // 是否顯示詳細說明
    private boolean detailShown;
    /**
     * True while the skill upgrade dialog is open. drawMemberSlots draws it and computes
     * upgradeCost, and handleInput in state 2 mode 3 reads the answer.
     */
    private boolean upgradePrompt;
    /**
     * Detail text drawn by drawTitledFrame while detailShown is true; buildArmorText,
     * buildWeaponText and the skill detail path in invoke fill it.
     */
    private String description;
    /**
     * Help page texts, one per help row. drawTabList asks the message script to initialise while
     * it is null, and handleInput wraps the help rows over its length.
     */
    public static String[] helpTexts;
    /**
     * Per help row, the number passed to showTips when key 262144 is pressed on that row.
     */
    public static int[] expTable;
    /**
     * Tab bar labels. Its length sets where tabIndex wraps and how many cells the tab bar is
     * divided into.
     */
    public String[] labels;
    /**
     * Size of the inner body; sub-panels and dialogs are sized as fractions of it, such as three
     * quarters of bodyWidth for the yes/no dialogs.
     */
    public int bodyWidth;
    public int bodyHeight;
    /**
     * Member who just used an item; drawContent eases its HP and MP bars from savedHp and savedMp
     * toward the current values.
     */
    private Hero itemTarget;
    /**
     * True while the item effect box in state 4 mode 4 is shown; either confirm or back in
     * handleInput closes it.
     */
    private boolean cancelPending;
    /**
     * Frames left in the HP/MP easing. invoke starts it at 10, drawContent counts it down, and it
     * becomes -1 once the gain message has been shown, so the message appears only once.
     */
    private int countdown;
    /**
     * Lines of the cooking message sequence, shown one per second by drawScrollingLines and set to
     * null once it has finished.
     */
    private String[] hintLines;
    private int hintIndex;
    /**
     * Timestamp (ms) captured when crafting starts.
     */
    private long startTime;

    /**
     * Only per-instance arrays and counters are set here. party, labels, the skins, the sprites
     * and the panel geometry are never assigned in this class, so they must be set before
     * handleInput or paint run.
     */
    public SkillScreen() {
        String[] blankLabels = {"", "", ""};
        // Each of the six stats starts at 0, and a marker of -1 means not compared.
        this.statValues = new int[]{0, 0, 0, 0, 0, 0};
        this.statMarkers = new int[]{-1, -1, -1, -1, -1, -1};
        this.itemOptions = new String[0];
        this.detailShown = false;
        this.upgradePrompt = false;
        this.bodyWidth = 0;
        this.bodyHeight = 0;
        this.cancelPending = false;
        // Same value invoke uses before each item effect, so the first effect eases over ten
        // frames as well.
        this.countdown = 10;
    }

    // Key codes: 131136 confirms, 524288 goes back, 8200/16896 move up/down, 32800/65664 move left/right.
    public final void handleInput() {
        // Every key is ignored while a save is loading; update drives the load and paint clears
        // the flag when the loading indicator finishes.
        if (this.archiveLoading) {
            return;
        }
        // The tab bar has focus: switch tabs or leave it.
        if (this.tabBarFocused) {
            // enteredTab remembers the tab being entered, so back from inside the tab can return to
            // it. The row cursor starts at 0.
            if (KeyState.isPressed(131136)) {
                this.enteredTab = this.tabIndex;
                this.tabBarFocused = false;
                this.selectedSlot = 0;
                colorTheme = 2;
                // The same press must not also act on row 0 of the tab just entered.
                return;
            } else if (KeyState.isPressed(32800)) {
                // tabIndex wraps over labels.length. Clearing detailPanel
                // and setting loadedTab to -2 keeps the previous tab's list from carrying over.
                this.tabIndex--;
                if (this.tabIndex < 0) {
                    this.tabIndex = this.labels.length - 1;
                }
                // state always follows tabIndex by one, so tabIndex 0 selects state 1 and tabIndex
                // 4 selects state 5, the refining tab. If labels has seven entries, left on
                // tabIndex 0 wraps to 6 and state 7, the quit prompt.
                this.state = this.tabIndex + 1;
                this.detailPanel = null;
                this.loadedTab = -2;
                colorTheme = 2;
            } else if (KeyState.isPressed(65664)) {
                this.tabIndex++;
                if (this.tabIndex > this.labels.length - 1) {
                    this.tabIndex = 0;
                }
                this.state = this.tabIndex + 1;
                this.detailPanel = null;
                this.loadedTab = -2;
                colorTheme = 2;
            } else if (KeyState.isPressed(524288)) {
                // The flag is acted on by update, which resets state and tab and reports actionId
                // to listener; nothing else changes here.
                this.exitRequested = true;
            }
            // This block does not return, so the switch below still runs. Tabs 1 to 6 read their
            // own keys only while tabBarFocused is false.
            this.delay = 0;
        }
        // Each case reads keys only for its tab. After the tab bar block above, the same frame
        // still enters the case, and every tab except 7 guards its keys with tabBarFocused.
        switch (this.state) {
            case 1: {
                // Equipment tab
                if (!this.tabBarFocused) {
                    // Mode 0 picks a party member; paint shows whichever member the highlighted
                    // row points at.
                    if (this.mode == 0) {
                        if (KeyState.isPressed(131136)) {
                            this.mode = 1;
                            // party needs at least one hero here. The row is kept in focusRow so
                            // that back can restore it.
                            this.hero = this.party[this.selectedSlot];
                            this.focusRow = this.selectedSlot;
                            this.selectedSlot = 0;
                            break;
                        }
                        // Up and down wrap over party.length: with three members, up on row 0 goes
                        // to row 2. setFrame(1) restarts the pointer animation; without a cursor
                        // sprite the branch falls through to the same return.
                        if (KeyState.isPressed(8200)) {
                            this.selectedSlot--;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = this.party.length - 1;
                            }
                            if (this.cursorSprite != null) {
                                this.cursorSprite.setFrame(1);
                                break;
                            }
                        } else if (KeyState.isPressed(16896)) {
                            this.selectedSlot++;
                            if (this.selectedSlot > this.party.length - 1) {
                                this.selectedSlot = 0;
                            }
                            if (this.cursorSprite != null) {
                                this.cursorSprite.setFrame(1);
                                break;
                            }
                        } else if (KeyState.isPressed(524288)) {
                            // Back from the member list: tabIndex returns to the entered tab,
                            // focus goes to the tab bar, and -1 hides the row cursor.
                            this.tabIndex = this.enteredTab;
                            this.tabBarFocused = true;
                            this.selectedSlot = -1;
                            break;
                        }
                    } else if (this.mode == 1) {
                        // Mode 1 walks the equipment page rows 0 to 6. Row 0 is the level-up
                        // button: confirm only sets mode 2, and paint then performs the level-up
                        // and returns to mode 1 when its animation ends. Rows 1 to 5 are equipment
                        // slots and row 6 shows the stat panel.
                        if (KeyState.isPressed(131136)) {
                            this.mode = 2;
                            if (this.selectedSlot != 0) {
                                // Row 6 has nothing to open, so confirm there moves the cursor
                                // back to row 0 and keeps mode 1.
                                if (this.selectedSlot == 6) {
                                    this.mode = 1;
                                    this.selectedSlot = 0;
                                    break;
                                }
                                // The candidate list sits against the right edge of the panel, 10
                                // px narrower than image 296 and starting 21 px below the panel
                                // top.
                                int slot = this.selectedSlot;
                                int iconWidth = DrawQueue.getImageWidth(296);
                                int listX = this.panelX + this.panelWidth - iconWidth - 7;
                                int listY = this.panelY + 21;
                                int listWidth = iconWidth - 10;
                                // Without a hero there is nothing to compare against, so the
                                // candidate list is not built and mode stays at 2.
                                if (this.hero == null) {
                                    break;
                                }
                                if (this.detailPanel == null) {
                                    this.detailPanel = new ListMenu();
                                    this.detailPanel.setListener(this);
                                }
                                this.detailVisible = true;
                                // Cleared before refilling, so candidates of a slot opened earlier
                                // never remain in the list.
                                this.detailPanel.clearItems();
                                this.detailPanel.scrollMode = 2;
                                this.detailPanel.infoVisible = false;
                                this.detailPanel.setOverlayColor(2052717);
                                this.detailPanel.setScrollBar(this.panelX + this.panelWidth - 26, listY + 3, 6, 113, 2136745, 1668995);
                                this.detailPanel.setLayout(10, 10, 8, 10, 20, true);
                                ItemSlotView.setPalette(15440646, 3570063, 0);
                                // candidates grows one id at a time through appendInt, and names
                                // is then built in the same order, so row i of the list shows
                                // candidates[i].
                                int[] candidates = new int[0];
                                String[] names = null;
                                if (slot == 1) {
                                    int[] ids = Hero.weaponBag.ids;
                                    for (int j = 0; j < ids.length; j++) {
                                        // Weapons in weaponBag belong to a hero when their
                                        // owner id equals the hero id modulo 101. For example,
                                        // hero id 205 matches owner id 3.
                                        if (this.hero.getId() % 101 == WeaponInfo.getRestriction(Hero.weaponBag.getRecordId(ids[j]))) {
                                            boolean taken = false;
                                            if (this.party != null) {
                                                for (int k = 0; k < this.party.length; k++) {
                                                    // An entry is left out when another hero in party
                                                    // already wears it at the same equipment index. The
                                                    // current hero's own item stays in the list.
                                                    if (this.hero.getId() != this.party[k].getId() && this.party[k].getEquipment()[0] != null
                                                            && this.party[k].getEquipment()[0].getId() == ids[j]) {
                                                        taken = true;
                                                    }
                                                }
                                            }
                                            if (!taken) {
                                                candidates = UiUtil.appendInt(candidates, ids[j]);
                                            }
                                        }
                                    }
                                    // Names carry the refine tier as a prefix when it is above 0:
                                    // a weapon at tier 3 is listed as +3, a space and its name.
                                    names = new String[candidates.length];
                                    for (int j = 0; j < names.length; j++) {
                                        int refine = Hero.weaponBag.getTier(candidates[j]);
                                        if (refine > 0) {
                                            names[j] = new StringBuffer().append("+").append(refine).append(" ")
                                                    .append(Hero.weaponBag.getName(candidates[j])).toString();
                                        } else {
                                            names[j] = Hero.weaponBag.getName(candidates[j]);
                                        }
                                    }
                                } else if (slot == 2) {
                                    int[] ids = Hero.equipBag.ids;
                                    for (int j = 0; j < ids.length; j++) {
                                        // Slots 2 to 5 draw from equipBag and map to slot types
                                        // 3 to 6 and equipment indices 1 to 4. Slot 1 uses index
                                        // 0.
                                        if (EquipItem.parseGrade(Hero.equipBag.getRecordId(ids[j])) == 3 && this.hero.canEquip(Hero.equipBag.getRecordId(ids[j]))) {
                                            boolean taken = false;
                                            if (this.party != null) {
                                                for (int k = 0; k < this.party.length; k++) {
                                                    if (this.hero.getId() != this.party[k].getId() && this.party[k].getEquipment()[1] != null
                                                            && this.party[k].getEquipment()[1].getId() == ids[j]) {
                                                        taken = true;
                                                    }
                                                }
                                            }
                                            if (!taken) {
                                                candidates = UiUtil.appendInt(candidates, ids[j]);
                                            }
                                        }
                                    }
                                    names = new String[candidates.length];
                                    for (int j = 0; j < names.length; j++) {
                                        int refine = Hero.equipBag.getTier(candidates[j]);
                                        if (refine > 0) {
                                            names[j] = new StringBuffer().append("+").append(refine).append(" ")
                                                    .append(Hero.equipBag.getName(candidates[j])).toString();
                                        } else {
                                            names[j] = Hero.equipBag.getName(candidates[j]);
                                        }
                                    }
                                } else if (slot == 3) {
                                    int[] ids = Hero.equipBag.ids;
                                    for (int j = 0; j < ids.length; j++) {
                                        if (EquipItem.parseGrade(Hero.equipBag.getRecordId(ids[j])) == 4 && this.hero.canEquip(Hero.equipBag.getRecordId(ids[j]))) {
                                            boolean taken = false;
                                            if (this.party != null) {
                                                for (int k = 0; k < this.party.length; k++) {
                                                    if (this.hero.getId() != this.party[k].getId() && this.party[k].getEquipment()[2] != null
                                                            && this.party[k].getEquipment()[2].getId() == ids[j]) {
                                                        taken = true;
                                                    }
                                                }
                                            }
                                            if (!taken) {
                                                candidates = UiUtil.appendInt(candidates, ids[j]);
                                            }
                                        }
                                    }
                                    names = new String[candidates.length];
                                    for (int j = 0; j < names.length; j++) {
                                        int refine = Hero.equipBag.getTier(candidates[j]);
                                        if (refine > 0) {
                                            names[j] = new StringBuffer().append("+").append(refine).append(" ")
                                                    .append(Hero.equipBag.getName(candidates[j])).toString();
                                        } else {
                                            names[j] = Hero.equipBag.getName(candidates[j]);
                                        }
                                    }
                                } else if (slot == 4) {
                                    int[] ids = Hero.equipBag.ids;
                                    for (int j = 0; j < ids.length; j++) {
                                        if (EquipItem.parseGrade(Hero.equipBag.getRecordId(ids[j])) == 5 && this.hero.canEquip(Hero.equipBag.getRecordId(ids[j]))) {
                                            boolean taken = false;
                                            if (this.party != null) {
                                                for (int k = 0; k < this.party.length; k++) {
                                                    if (this.hero.getId() != this.party[k].getId() && this.party[k].getEquipment()[3] != null
                                                            && this.party[k].getEquipment()[3].getId() == ids[j]) {
                                                        taken = true;
                                                    }
                                                }
                                            }
                                            if (!taken) {
                                                candidates = UiUtil.appendInt(candidates, ids[j]);
                                            }
                                        }
                                    }
                                    names = new String[candidates.length];
                                    for (int j = 0; j < names.length; j++) {
                                        int refine = Hero.equipBag.getTier(candidates[j]);
                                        if (refine > 0) {
                                            names[j] = new StringBuffer().append("+").append(refine).append(" ")
                                                    .append(Hero.equipBag.getName(candidates[j])).toString();
                                        } else {
                                            names[j] = Hero.equipBag.getName(candidates[j]);
                                        }
                                    }
                                } else if (slot == 5) {
                                    int[] ids = Hero.equipBag.ids;
                                    for (int j = 0; j < ids.length; j++) {
                                        if (EquipItem.parseGrade(Hero.equipBag.getRecordId(ids[j])) == 6 && this.hero.canEquip(Hero.equipBag.getRecordId(ids[j]))) {
                                            boolean taken = false;
                                            if (this.party != null) {
                                                for (int k = 0; k < this.party.length; k++) {
                                                    if (this.hero.getId() != this.party[k].getId() && this.party[k].getEquipment()[4] != null
                                                            && this.party[k].getEquipment()[4].getId() == ids[j]) {
                                                        taken = true;
                                                    }
                                                }
                                            }
                                            if (!taken) {
                                                candidates = UiUtil.appendInt(candidates, ids[j]);
                                            }
                                        }
                                    }
                                    names = new String[candidates.length];
                                    for (int j = 0; j < names.length; j++) {
                                        int refine = Hero.equipBag.getTier(candidates[j]);
                                        if (refine > 0) {
                                            names[j] = new StringBuffer().append("+").append(refine).append(" ")
                                                    .append(Hero.equipBag.getName(candidates[j])).toString();
                                        } else {
                                            names[j] = Hero.equipBag.getName(candidates[j]);
                                        }
                                    }
                                }
                                // With no candidate for the slot the list stays closed and the
                                // cursor remains on the slot rows in mode 1.
                                if (candidates.length == 0) {
                                    this.mode = 1;
                                    break;
                                }
                                this.detailPanel.setItems(candidates, names, listX, listY, listWidth, 120, 17);
                                // The first row is compared at once so the stat arrows match the
                                // highlighted row; later moves in the list reach computeStatDeltas
                                // through invoke.
                                this.computeStatDeltas(candidates[0]);
                            }
                        } else {
                            if (KeyState.isPressed(8200)) {
                                this.selectedSlot--;
                                if (this.selectedSlot < 0) {
                                    this.selectedSlot = 6;
                                }
                                // drawStatPanel counts delay down one per frame and calls
                                // clearClipRect only at 0, so each move here holds the clip for
                                // five frames.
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
                                // Back from the slot rows returns to the member list on the member
                                // that was opened.
                                this.selectedSlot = this.focusRow;
                                this.mode = 0;
                                break;
                            }
                        }
                    } else if (this.mode == 2) {
                        // Mode 2 hands keys to the candidate list, which reports moves, confirm
                        // and back through invoke.
                        if (this.selectedSlot != 0 && this.detailPanel != null) {
                            this.detailPanel.handleInput();
                            break;
                        }
                    } else if (this.mode == 3) {
                        // Mode 3 hands keys to the option dialog that invoke built for the chosen
                        // candidate.
                        if (this.selectedSlot != 0 && this.choiceList != null) {
                            this.choiceList.handleInput();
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
                if (!this.tabBarFocused) {
                    if (this.mode == 0) {
                        if (KeyState.isPressed(131136)) {
                            this.mode = 1;
                            // Unlike the equipment tab, every move here also updates hero, so
                            // drawMemberSlots shows the skills of the member under the cursor.
                            this.hero = this.party[this.selectedSlot];
                            this.focusRow = this.selectedSlot;
                            this.selectedSlot = 0;
                            break;
                        }
                        if (KeyState.isPressed(8200)) {
                            this.selectedSlot--;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = this.party.length - 1;
                            }
                            this.hero = this.party[this.selectedSlot];
                            if (this.cursorSprite != null) {
                                this.cursorSprite.setFrame(1);
                                break;
                            }
                        } else if (KeyState.isPressed(16896)) {
                            this.selectedSlot++;
                            if (this.selectedSlot > this.party.length - 1) {
                                this.selectedSlot = 0;
                            }
                            this.hero = this.party[this.selectedSlot];
                            if (this.cursorSprite != null) {
                                this.cursorSprite.setFrame(1);
                                break;
                            }
                        } else if (KeyState.isPressed(524288)) {
                            this.tabIndex = this.enteredTab;
                            this.tabBarFocused = true;
                            this.selectedSlot = -1;
                            this.mode = 0;
                            break;
                        }
                    } else if (this.mode == 1) {
                        // Mode 1 walks the skill page: rows 0 to 2 are skill slots and row 3 is
                        // the form switch.
                        if (KeyState.isPressed(131136)) {
                            this.mode = 2;
                            // Row 3 flips the variant between 0 and 1 through 1 - variant, but
                            // only when the form being entered has skills: drawMemberSlots lists
                            // passive skills for variant 0 and active ones otherwise, so leaving
                            // variant 1 needs a passive skill. Either way mode returns to 1.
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
                            // selectedId was set by drawMemberSlots on the last paint; -1 means
                            // the focused row holds no skill, so nothing opens.
                            if (this.selectedId == -1) {
                                this.mode = 1;
                                break;
                            }
                            // The options depend on the skill table: column 8 text jx adds a use
                            // option, and a column 7 list with more than one entry adds an upgrade
                            // option. A jx skill with three column 7 entries gets all three
                            // options.
                            if (SkillTable.getColumn8Text(this.selectedId).equals("jx")) {
                                if (SkillTable.getColumn7Ints(this.selectedId).length == 1) {
                                    this.options = new String[]{"使用", "详情"};
                                } else {
                                    this.options = new String[]{"使用", "升级", "详情"};
                                }
                            } else if (SkillTable.getColumn7Ints(this.selectedId).length == 1) {
                                this.options = new String[]{"详情"};
                            } else {
                                this.options = new String[]{"升级", "详情"};
                            }
                            this.showChoiceDialog(this.options);
                            // actionTab records which row opened the dialog and is set after
                            // showChoiceDialog.
                            this.actionTab = this.selectedSlot;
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
                        // Mode 2 passes keys to the option dialog; invoke acts on the chosen
                        // option, which arrives in command for this tab.
                        if (this.choiceList != null) {
                            this.choiceList.handleInput();
                            break;
                        }
                    } else if (this.mode == 3) {
                        // Mode 3 is one of three overlays: the detail text, the upgrade prompt, or
                        // the party list opened by the use option.
                        if (this.detailShown) {
                            if (KeyState.isPressed(524288)) {
                                this.detailShown = false;
                                this.description = null;
                                this.mode = 2;
                                break;
                            }
                        } else if (this.upgradePrompt) {
                            if (KeyState.isPressed(131136)) {
                                // Confirm on 否 closes the prompt without charging anything.
                                if (!this.yesSelected) {
                                    this.yesSelected = false;
                                    this.upgradePrompt = false;
                                    this.mode = 2;
                                    break;
                                }
                                // Two charges apply. The fee in upgradeCost is checked against
                                // Hero.gold here and the per-level cost against Hero.expPool
                                // further down; both are taken only once the level and money
                                // checks that follow have passed.
                                if (Hero.gold < this.upgradeCost) {
                                    this.yesSelected = false;
                                    this.upgradePrompt = false;
                                    this.mode = 2;
                                    BeginMidlet.showMessage("没有达到升级所需银两", 50, 50);
                                    if (BeginMidlet.tipsEnabled) {
                                        BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                                    }
                                    break;
                                }
                                // The prompt is closed before the level checks, so every outcome
                                // below leaves it closed.
                                this.yesSelected = false;
                                this.upgradePrompt = false;
                                this.mode = 1;
                                int skillId = this.selectedId;
                                // The skill's current level is its extra value in the hero's skill
                                // map, and the number of column 7 entries is the last level that
                                // can be paid for.
                                int level = this.hero.skills.getExtra(skillId);
                                int maxLevel = SkillTable.getColumn7Ints(skillId).length;
                                if (level >= maxLevel + 1) {
                                    BeginMidlet.showMessage("升级已到极限", 50, 50);
                                } else {
                                    // A level of 0 means the hero does not have the skill, so
                                    // nothing is charged and mode stays 1.
                                    if (level == 0) {
                                        break;
                                    }
                                    int[] costs = SkillTable.getColumn7Ints(skillId);
                                    if (costs.length == 1 && costs[0] == 0) {
                                        BeginMidlet.showMessage("技能没有升级的功能", 50, 50);
                                    } else {
                                        // costs[level - 1] is the price to go from level to level
                                        // + 1: with costs {100, 200, 300} a level 2 skill costs
                                        // 200 experience. Levels beyond the list are clamped to
                                        // its last entry.
                                        if (level > costs.length) {
                                            level = costs.length;
                                        }
                                        int cost = costs[level - 1];
                                        if (cost > Hero.expPool) {
                                            BeginMidlet.showMessage("没有达到升级所需经验", 50, 50);
                                            this.mode = 1;
                                            if (BeginMidlet.tipsEnabled) {
                                                BeginMidlet.getInstance().showTips("/gamess/message.s", 3);
                                            }
                                            break;
                                        }
                                        // Experience and gold are taken together only after every
                                        // check has passed, and upgradeCost is cleared; the next
                                        // painted prompt computes it again.
                                        Hero.expPool -= cost;
                                        Hero.gold -= this.upgradeCost;
                                        this.upgradeCost = 0;
                                        // level + 1 == maxLevel + 1 holds when the skill sits on
                                        // its last paid level: with three column 7 entries, a
                                        // level 3 skill takes this branch.
                                        if (level + 1 == maxLevel + 1) {
                                            if (SkillTable.parseColumn4Int(skillId) != -1) {
                                                // The last level turns the skill into its successor.
                                                this.hero.skills.setExtra(skillId, 1);
                                                int nextSkillId = SkillTable.parseColumn4Int(skillId);
                                                this.hero.skills.put(nextSkillId, 1);
                                                BeginMidlet.showMessage(new StringBuffer().append("技能")
                                                        .append(SkillTable.getName(skillId)).append("升级到")
                                                        .append("技能").append(SkillTable.getName(nextSkillId)).toString(), 50, 50);
                                                this.mode = 1;
                                            } else {
                                                // Without a successor the last upgrade still raises
                                                // the level, to maxLevel + 1, which the limit check
                                                // above then stops on the next try.
                                                this.hero.skills.addExtra(skillId, 1);
                                                BeginMidlet.showMessage(new StringBuffer().append("技能")
                                                        .append(SkillTable.getName(skillId)).append("升级到").append(level + 1)
                                                        .toString(), 50, 50);
                                            }
                                        } else {
                                            this.hero.skills.addExtra(skillId, 1);
                                            BeginMidlet.showMessage(new StringBuffer().append("技能").append(SkillTable.getName(skillId))
                                                    .append("升级到").append(level + 1).toString(), 50, 50);
                                        }
                                    }
                                }
                            } else {
                                if (KeyState.isPressed(524288)) {
                                    this.upgradePrompt = false;
                                    this.mode = 2;
                                    this.yesSelected = false;
                                    break;
                                }
                                // Left and right both just flip the highlighted button, since the
                                // prompt has only two.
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
                        } else if (this.choiceList != null) {
                            this.choiceList.handleInput();
                        }
                    }
                }
                return;
            }
            case 3: {
                // Help tab
                if (!this.tabBarFocused) {
                    if (this.mode == 0) {
                        // Confirm does nothing on the help rows; key 262144 opens the tips page
                        // instead.
                        if (!KeyState.isPressed(131136)) {
                            if (KeyState.isPressed(262144)) {
                                this.focusRow = this.selectedSlot;
                                // Key 262144 opens the tips page for this row, passing
                                // expTable[row]. The help rows wrap over
                                // helpTexts.length.
                                BeginMidlet.getInstance().showTips("/gamess/message.s", expTable[this.selectedSlot]);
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
                                // In battle the tab bar is not drawn, so back leaves the whole
                                // menu instead of returning to the tab bar.
                                if (Battle.inBattle) {
                                    this.exitRequested = true;
                                    break;
                                }
                                this.tabIndex = this.enteredTab;
                                this.tabBarFocused = true;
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
                if (!this.tabBarFocused) {
                    if (this.mode == 0) {
                        // Confirm moves into the list of the highlighted bag tab; the list then
                        // reports picks through invoke.
                        if (KeyState.isPressed(131136)) {
                            this.focusRow = this.selectedSlot;
                            this.mode = 1;
                            break;
                        }
                        // Rows 0 to 2 are the bag tabs drawn by drawContent: bag items with
                        // medicines, equipment, and recipes, wrapping at both ends.
                        if (KeyState.isPressed(8200)) {
                            this.selectedSlot--;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = 2;
                            }
                            if (this.cursorSprite != null) {
                                this.cursorSprite.setFrame(1);
                                break;
                            }
                        } else if (KeyState.isPressed(16896)) {
                            this.selectedSlot++;
                            if (this.selectedSlot > 2) {
                                this.selectedSlot = 0;
                            }
                            if (this.cursorSprite != null) {
                                this.cursorSprite.setFrame(1);
                                break;
                            }
                        } else if (KeyState.isPressed(524288)) {
                            this.tabIndex = this.enteredTab;
                            this.tabBarFocused = true;
                            this.selectedSlot = -1;
                            // Both lists are dropped on leaving, so entering any bag tab again
                            // rebuilds them.
                            this.choiceList = null;
                            this.detailPanel = null;
                            break;
                        }
                    } else if (this.mode == 1) {
                        // An empty tab list sends the cursor straight back to the tab rows.
                        if (!this.detailVisible) {
                            this.mode = 0;
                        }
                        if (this.detailPanel != null) {
                            this.detailPanel.handleInput();
                            break;
                        }
                    } else if (this.mode == 2) {
                        // actionTab 2 shows a yes/no prompt. Only confirm on "yes" starts
                        // crafting, and left and right just flip the choice.
                        if (this.actionTab == 2) {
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
                        } else if (this.choiceList != null) {
                            this.choiceList.handleInput();
                            break;
                        }
                    } else if (this.mode == 3) {
                        if (this.choiceList != null) {
                            this.choiceList.handleInput();
                            break;
                        }
                    } else if (this.mode == 4 && (KeyState.isPressed(524288) || KeyState.isPressed(131136))) {
                        // Either key clears the pending flag and itemTarget and returns to the row
                        // list.
                        this.cancelPending = false;
                        this.itemTarget = null;
                        this.mode = 0;
                    }
                }
                return;
            }
            case 5: {
                // Refining tab
                if (!this.tabBarFocused) {
                    if (this.mode == 0) {
                        // The success badge and furnace fill are refreshed every frame while the
                        // row list is shown, so a change in the picked item or the owned dew shows
                        // at once.
                        this.updateProgress(this.amount);
                        if (KeyState.isPressed(131136)) {
                            // Row 3 is the start button. It needs both an item and a material
                            // picked, known from the first two labels no longer holding their
                            // placeholder text.
                            if (this.selectedSlot == 3) {
                                if (this.refineLabels[0].equals("装备")) {
                                    this.crafted = false;
                                    BeginMidlet.showMessage("没有选择祭炼的武器", 50, 50);
                                    break;
                                }
                                if (this.refineLabels[1].equals("玉石")) {
                                    this.crafted = false;
                                    BeginMidlet.showMessage("没有选择祭炼的玉石", 50, 50);
                                    break;
                                }
                                // craftType 4 checks an item in equipBag against
                                // EquipItem.getRefineCount. craftType 1 checks an item in
                                // weaponBag against WeaponInfo.getMaxRefine. Any other type has
                                // no cap check.
                                if (this.craftType == 4) {
                                    if (Hero.equipBag.getTier(this.craftSelection[0]) >= EquipItem.getRefineCount(Hero.equipBag.getRecordId(this.craftSelection[0]))) {
                                        this.crafted = false;
                                        BeginMidlet.showMessage("已经打造到最高次数", 50, 50);
                                        break;
                                    }
                                } else if (this.craftType == 1 && Hero.weaponBag.getTier(this.craftSelection[0]) >= WeaponInfo.getMaxRefine(Hero.weaponBag.getRecordId(this.craftSelection[0]))) {
                                    this.crafted = false;
                                    BeginMidlet.showMessage("已经打造到最高次数", 50, 50);
                                    break;
                                }
                                // Passing every check opens the fee dialog; updateRefine draws it
                                // and computes upgradeCost from the item tier before the answer is
                                // read.
                                this.awaitingConfirm = true;
                                this.mode = 2;
                                break;
                            }
                            // Rows 0 and 1 open their picker. When the loaded list is empty and
                            // the row still shows its placeholder there is nothing to choose, so
                            // the mode does not change.
                            boolean canEnter = true;
                            if (!this.detailVisible) {
                                if (this.selectedSlot == 0 && this.refineLabels[0].equals("装备")) {
                                    canEnter = false;
                                } else if (this.selectedSlot == 1 && this.refineLabels[1].equals("玉石")) {
                                    canEnter = false;
                                }
                            }
                            // The dew row opens only when at least one dew is owned.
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
                            this.tabIndex = this.enteredTab;
                            this.tabBarFocused = true;
                            this.selectedSlot = -1;
                            this.detailPanel = null;
                            break;
                        }
                    } else if (this.mode == 1) {
                        // Row 2 in mode 1 adjusts the dew amount instead of a list; each key
                        // updates the fill and the badge through updateProgress.
                        if (this.selectedSlot == 2) {
                            if (KeyState.isPressed(8200)) {
                                // With successRate 50 and 14 dew owned, the cap is min(14, (100 -
                                // 50) / 5) = 10, so up stops at 10; owning 6 stops it at 6.
                                this.amount++;
                                // Capped by the items owned and by the room left up to 100.
                                if (this.amount > (Hero.sharedItems.getValue(15) > (100 - this.successRate) / 5 ? (100 - this.successRate) / 5 : Hero.sharedItems.getValue(15))) {
                                    this.amount = Hero.sharedItems.getValue(15) > (100 - this.successRate) / 5 ? (100 - this.successRate) / 5 : Hero.sharedItems.getValue(15);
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
                        // For rows 0 and 1, an empty list sends the tab back to mode 0; otherwise
                        // the picker list reads the keys.
                        if (!this.detailVisible) {
                            this.mode = 0;
                        }
                        if (this.detailPanel != null) {
                            this.detailPanel.handleInput();
                            break;
                        }
                    } else if (this.mode == 2) {
                        // The fee dialog: its yes/no answer is read here while updateRefine draws
                        // it.
                        if (this.awaitingConfirm) {
                            if (KeyState.isPressed(131136)) {
                                if (this.yesSelected) {
                                    // The fee is deducted only when Hero.gold covers it;
                                    // otherwise the tab returns to its row list.
                                    if (Hero.gold < this.upgradeCost) {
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
                                    // After payment crafted starts the timed roll in updateRefine;
                                    // mode stays 2 so the result animation is drawn there.
                                    Hero.gold -= this.upgradeCost;
                                    this.upgradeCost = 0;
                                    this.yesSelected = false;
                                    this.awaitingConfirm = false;
                                    this.crafted = true;
                                    this.delay = 0;
                                    break;
                                }
                                // Confirm on 否 closes the dialog and returns to the rows without
                                // charging.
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
                if (!this.tabBarFocused) {
                    if (this.mode == 0) {
                        // Rows 0 to 3 are save, load, help text and volume. Confirm enters mode 1
                        // on the row; for volume the starting step is read from the current
                        // volume.
                        if (KeyState.isPressed(131136)) {
                            this.mode = 1;
                            if (this.selectedSlot == 3) {
                                // Integer division maps the volume to a step: 60 gives 2 and 100
                                // gives 3, the two ends of the range the volume row sets.
                                this.choiceIndex = ScreenCanvas.volume / 30;
                                break;
                            }
                            this.choiceIndex = 0;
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
                            this.tabIndex = this.enteredTab;
                            this.tabBarFocused = true;
                            this.selectedSlot = -1;
                            break;
                        }
                    } else if (this.mode == 1) {
                        // Rows 0, 1 and 2 cycle choiceIndex over three positions with up and down,
                        // wrapping at both ends.
                        if (this.selectedSlot == 0) {
                            if (KeyState.isPressed(8200)) {
                                this.choiceIndex--;
                                if (this.choiceIndex < 0) {
                                    this.choiceIndex = 2;
                                }
                            } else if (KeyState.isPressed(16896)) {
                                this.choiceIndex++;
                                if (this.choiceIndex > 2) {
                                    this.choiceIndex = 0;
                                }
                            }
                        } else if (this.selectedSlot == 1) {
                            if (KeyState.isPressed(8200)) {
                                this.choiceIndex--;
                                if (this.choiceIndex < 0) {
                                    this.choiceIndex = 2;
                                }
                            } else if (KeyState.isPressed(16896)) {
                                this.choiceIndex++;
                                if (this.choiceIndex > 2) {
                                    this.choiceIndex = 0;
                                }
                            }
                        } else if (this.selectedSlot == 2) {
                            if (KeyState.isPressed(8200)) {
                                this.choiceIndex--;
                                if (this.choiceIndex < 0) {
                                    this.choiceIndex = 2;
                                }
                            } else if (KeyState.isPressed(16896)) {
                                this.choiceIndex++;
                                if (this.choiceIndex > 2) {
                                    this.choiceIndex = 0;
                                }
                            }
                        } else if (this.selectedSlot == 3) {
                            // Right raises the step and left lowers it, held between 0 and 3. Step
                            // 3 sets volume 100 and the others set step * 30, so step 2 gives 60
                            // and step 0 gives 0.
                            if (KeyState.isPressed(65664)) {
                                this.choiceIndex++;
                                if (this.choiceIndex > 3) {
                                    this.choiceIndex = 3;
                                }
                                if (this.choiceIndex == 3) {
                                    ScreenCanvas.setVolume(100);
                                } else {
                                    ScreenCanvas.setVolume(this.choiceIndex * 30);
                                }
                            } else if (KeyState.isPressed(32800)) {
                                this.choiceIndex--;
                                if (this.choiceIndex < 0) {
                                    this.choiceIndex = 0;
                                }
                                if (this.choiceIndex == 3) {
                                    ScreenCanvas.setVolume(100);
                                } else {
                                    ScreenCanvas.setVolume(this.choiceIndex * 30);
                                }
                            }
                        }
                        // Confirm sets mode 2 first. A save and an empty load slot put it back to
                        // 1 at once, a load leaves it at 2 while archiveLoading runs, and rows 2
                        // and 3 stay in mode 2 until back.
                        if (KeyState.isPressed(131136)) {
                            this.mode = 2;
                            if (this.selectedSlot == 0) {
                                // Here choiceIndex is the save slot. Values of 3 or more
                                // are reset to 0 so the index stays within 0 to 2.
                                if (this.choiceIndex >= 3) {
                                    this.choiceIndex = 0;
                                }
                                // The save is written to the chosen slot, 0 to 2, and the row
                                // stays in mode 1 so another slot can be picked right away.
                                SaveManager.saveRecord(this.choiceIndex);
                                BeginMidlet.showMessage("存档成功", 0, 500);
                                this.mode = 1;
                                break;
                            }
                            if (this.selectedSlot == 1) {
                                if (this.choiceIndex >= 3) {
                                    this.choiceIndex = 0;
                                }
                                // An empty role name marks an unused slot, so the load is refused
                                // without a message.
                                if (SaveManager.roleNames[this.choiceIndex].equals("")) {
                                    this.archiveLoading = false;
                                    this.mode = 1;
                                    break;
                                }
                                // Start of a load: the battle lock is released, loadStage reset,
                                // music stopped and image slots freed. update then calls
                                // loadRecord on each call, and paint shows progress until
                                // drawLoading clears archiveLoading.
                                Battle.battleLocked = false;
                                SaveManager.loadStage = 0;
                                this.archiveLoading = true;
                                ScreenCanvas.stopMusic(true);
                                DrawQueue.resetImageSlots();
                                break;
                            }
                        } else if (KeyState.isPressed(524288)) {
                            this.mode = 0;
                            this.choiceIndex = -1;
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
                    // In mode 0 key 262144 opens the question and back returns focus to the tab
                    // bar.
                    if (KeyState.isPressed(262144)) {
                        this.mode = 1;
                        // The first press only asks; it must not also answer below.
                        return;
                    } else if (KeyState.isPressed(524288)) {
                        this.tabIndex = this.enteredTab;
                        this.tabBarFocused = true;
                        this.selectedSlot = -1;
                    }
                }
                if (this.mode == 1) {
                    if (KeyState.isPressed(262144)) {
                        // Confirming resets battle flags, music, image slots and game state before
                        // handing control to the main menu; state 0 and tabIndex 0 leave this
                        // screen idle for its next use.
                        Battle.reset();
                        ScreenCanvas.stopMusic(true);
                        this.state = 0;
                        this.tabIndex = 0;
                        Battle.inBattle = false;
                        DrawQueue.resetImageSlots();
                        Battle.battleLocked = false;
                        BeginMidlet.resetGameState();
                        BeginMidlet.getInstance().returnToMenu();
                        return;
                    }
                    // Back in mode 1 withdraws the question.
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

	/**
	 * Derives two values from the dew amount: fillRaise, the visible height of the furnace fill,
	 * and prevState, the success chance in the badge. handleInput calls it on every frame of the
	 * row list and after every change of the amount.
	 */
	private void updateProgress(int roll) {
		int boxHeight = DrawQueue.getImageHeight(307);
		// No dew means no fill at all, whatever the image height.
		if (roll == 0) {
			fillRaise = 0;
		} else {
			if (roll >= 40) {
				// Shift binds looser than minus, so this is (50 - roll) * 2; with boxHeight 100
				// and roll 45, fillRaise = 100 - 10 = 90. Below 40 the gap counts once plus 20:
				// roll 30 gives 100 - 20 - 20 = 60.
				fillRaise = boxHeight - (50 - roll << 1);
			} else {
				fillRaise = boxHeight - (50 - roll) - 20;
			}
			// A short fill image with a low amount can give a negative height, so the fill is held
			// at 0.
			if (fillRaise < 0) {
				fillRaise = 0;
			}
		}
		// Each drop of dew adds 5 to the chance, as the roll in updateRefine counts it.
		int dewBonus = roll * 5;
		int bonus = 0;
		int refineLevel = 0;
		// The dew label always follows the current amount.
		refineLabels[2] = "仙露" + roll;
		// Until an item is picked the label keeps its placeholder and the bonus stays 0, so the
		// badge shows only the dew part.
		if (!(refineLabels[0]).equals("装备")) {
			if (craftType == 4) {
				refineLevel = Hero.equipBag.getTier(craftSelection[0]);
			} else {
				for (int i = 0; i < party.length; i++) {
					refineLevel = Hero.weaponBag.getTier(craftSelection[0]);
				}
			}
			// The tier lowers the bonus by 4 per level and the result is clamped to 0..50 below:
			// tiers 0 to 5 give 50, tier 10 gives 30 and tier 18 or more gives 0.
			bonus = 70 - (refineLevel << 2);
		}
		if (bonus >= 50) {
			bonus = 50;
		}
		if (bonus <= 0) {
			bonus = 0;
		}
		// The rate is roll * 5 plus the bonus; roll 10 with bonus 50 gives 100.
		prevState = dewBonus + bonus;
		
		// When SmsSendScreen.lq is true the badge shows 100 regardless of dew or tier.
		if (SmsSendScreen.lq) {
			prevState = 100;
		}
	}
	
	/**
	 * Fills detailPanel for the refining pickers. Index 0 lists every weapon and equipBag item
	 * that can be refined at all, weapons first; index 1 lists materials whose hardness suits the
	 * picked item. pickerSlot records which list was loaded, so invoke knows which pick slot a
	 * choice fills.
	 */
	private void loadTabItems(int index) {
		// Lists sit at a fixed spot near the left of the panel, 75 px wide and 180 px tall, while
		// the description box goes to the lower right.
		int x = panelX + 12;
		int y = panelY + 56;
		int paneW = DrawQueue.getImageWidth(296);
		int width = 75;
		int height = 180;
		
		String[] itemsName = null;
		int[] itemsId = new int[0];
		String[] desc = null;
		// Index 0: weapons from weaponBag first, then equipBag items, each kept only if its refine
		// maximum is not 0.
		if (index == 0) {
			pickerSlot = 0;
			int[] weaponIds = new int[0];
			int[] weapons = Hero.weaponBag.ids;
			for (int i = 0; i < weapons.length; i++) {
				int maxRefine = WeaponInfo.getMaxRefine(
						Hero.weaponBag.getItem(weapons[i]).getItemId());
				// A maximum of 0 means the weapon can never be refined, so it is left out of the
				// list.
				if (maxRefine != 0) {
					weaponIds =
							UiUtil.appendInt(weaponIds, weapons[i]);
				}
			}
			itemsName = new String[weaponIds.length];
			// equipKinds is rebuilt with this list so each row's tag matches; invoke reads it to
			// choose weaponBag or equipBag for the pick.
			equipKinds = new int[weaponIds.length];
			desc = new String[weaponIds.length];
			for (int i = 0; i < itemsName.length; i++) {
				int weaponLevel = Hero.weaponBag.getTier(weaponIds[i]);
				if (weaponLevel > 0) {
					itemsName[i] = "+" + weaponLevel + " " +
							Hero.weaponBag.getName(weaponIds[i]);
				} else {
					itemsName[i] =
							Hero.weaponBag.getName(weaponIds[i]);
				}
				WeaponInfo weapon =
						(WeaponInfo) Hero.weaponBag.getItem(weaponIds[i]);
				desc[i] = WeaponInfo.describe(weapon.getItemId(), weapon.getTier());
				equipKinds[i] = 1;
			}
			int[] armorIds = new int[0];
			int[] armors = Hero.equipBag.ids;
			for (int i = 0; i < armors.length; i++) {
				int maxRefine =
						EquipItem.getRefineCount(Hero.equipBag.getItem(armors[i]).getItemId());
				// Same rule for equipBag items: a refine count of 0 keeps the item out.
				if (maxRefine != 0) {
					armorIds = UiUtil.appendInt(armorIds, armors[i]);
				}
			}
			String[] armorNames = new String[armorIds.length];
			int[] armorKinds = new int[armorIds.length];
			String[] armorDescs = new String[armorIds.length];
			for (int i = 0; i < armorNames.length; i++) {
				int armorLevel =
						Hero.equipBag.getTier(armorIds[i]);
				if (armorLevel > 0) {
					armorNames[i] = "+" + armorLevel + " " +
							Hero.equipBag.getName(armorIds[i]);
				} else {
					armorNames[i] =
							Hero.equipBag.getName(armorIds[i]);
				}
				EquipItem armor =
						(EquipItem) Hero.equipBag.getItem(armorIds[i]);
				armorDescs[i] = EquipItem.describe(armor.getItemId(), armor.getTier());
				// Armour rows are tagged 4 and weapon rows 1; the two are told apart by this
				// value.
				armorKinds[i] = 4;
			}
			// Weapons come first and armour second in all four arrays, so id, name, description
			// and kind stay aligned by index.
			itemsId = UiUtil.concatIntArrays(weaponIds, armorIds);
			itemsName = UiUtil.concatStringArrays(
					itemsName, armorNames);
			desc = UiUtil.concatStringArrays(desc, armorDescs);
			equipKinds = UiUtil.concatIntArrays(equipKinds,
					armorKinds);
			// The panel is created once and reused; clearing it drops the rows of the previous
			// picker.
			if (detailPanel == null) {
				detailPanel = new ListMenu();
				detailPanel.setListener(this);
			}
			detailVisible = true;
			detailPanel.scrollMode = 0;
			detailPanel.clearItems();
			// infoLines runs parallel to the rows, so the box below the list shows the description
			// of the highlighted row.
			detailPanel.infoLines = desc;
			detailPanel.setInfo(panelX + panelWidth - paneW - 8,
					panelY + panelHeight - 79,
					paneW - 12, 60, 2052717);
			detailPanel.setLayout(10, 10, 1, 1, 20, false);
			detailPanel.infoText = "选择需要炼化的武器";
			ItemSlotView.setPalette(15440646, 3570063, 0);
		} else if (index == 1) {
			// Index 1 lists materials from Hero.sharedItems by key.
			pickerSlot = 1;
			int[] keys = Hero.sharedItems.keys;
			for (int i = 0; i < keys.length; i++) {
				// After an item is picked, only matching materials are offered: hardness 1 for an
				// equipBag item (craftType 4) and hardness 0 for a weapon (craftType 1). Before
				// any pick, every material with hardness below 2 is offered.
				if (!((refineLabels[0]).equals("装备"))) {
					if (craftType == 4) {
						if (MaterialLookup.getMaterialHardness(keys[i]) ==
								1) {
							itemsId =
									UiUtil.appendInt(itemsId, keys[i]);
						}
					} else if (craftType == 1) {
						if (MaterialLookup.getMaterialHardness(keys[i]) ==
								0) {
							itemsId =
									UiUtil.appendInt(itemsId, keys[i]);
						}
					}
					
				} else {
					if (MaterialLookup.getMaterialHardness(keys[i]) < 2) {
						itemsId = UiUtil.appendInt(itemsId, keys[i]);
					}
				}
				
			}
			itemsName = new String[itemsId.length];
			desc = new String[itemsId.length];
			for (int i = 0; i < itemsName.length; i++) {
				itemsName[i] = MaterialLookup.getMaterialName(itemsId[i]);
				desc[i] = MaterialLookup.getMaterialDescription(itemsId[i]);
			}
			if (detailPanel == null) {
				detailPanel = new ListMenu();
				detailPanel.setListener(this);
			}
			detailVisible = true;
			detailPanel.clearItems();
			detailPanel.infoLines = desc;
			detailPanel.setInfo(panelX + panelWidth - paneW - 8,
					panelY + panelHeight - 79,
					paneW - 12, 60, 2052717);
			detailPanel.infoText = "选择需要炼化的玉石";
			detailPanel.setLayout(10, 10, 1, 1, 20, false);
			ItemSlotView.setPalette(15440646, 8776955, 0);
		}
		// An empty result hides the panel instead of showing an empty list; handleInput then falls
		// back to mode 0.
		if (itemsId.length != 0) {
			detailPanel.setItems(itemsId, itemsName, x, y, width, height, 17);
		} else {
			detailVisible = false;
		}
	}
	
	/**
	 * Cooks the recipe in selectedId after the yes answer on the recipe tab. The recipe text is
	 * split on commas into pairs and each pair on the letter x into id and count: 12x3,15x1 needs
	 * three of material 12 and one of material 15.
	 */
	private void startCrafting() {
		String formula = PhysicRecord.getRecipe(selectedId);
		String[] pairs = UiUtil.splitByChar(formula, ',');
		for (int i = 0; i < pairs.length; i++) {
			int[] ids = UiUtil.parseIntArray(
					UiUtil.splitByChar(pairs[i], 'x'));
			int id = ids[0];
			int count = ids[1];
			// Every pair is checked before anything is taken, so a missing or short material
			// leaves the bag untouched and the message names the first failing material.
			if (!Hero.sharedItems.containsKey(id)) {
				BeginMidlet.showMessage("烹饪失败,没有" +
						MaterialLookup.getMaterialName(id), 50, 50);
				return;
			}
			int value = Hero.sharedItems.getValue(id);
			if (value < count) {
				BeginMidlet.showMessage("烹饪失败," + MaterialLookup.getMaterialName(id) +
						"不够" + count, 50, 50);
				return;
			}
		}
		// Second pass: only now are the materials removed.
		for (int i = 0; i < pairs.length; i++) {
			int[] ids = UiUtil.parseIntArray(
					UiUtil.splitByChar(pairs[i], 'x'));
			int id = ids[0];
			int count = ids[1];
			Hero.sharedItems.remove(id, count);
		}
		// One cooked item is added per confirm.
		Hero.sharedMedicines.put(selectedId, 1);
		// startTime and hintIndex drive drawScrollingLines, which shows the three lines one per
		// second and then returns to mode 1.
		startTime = System.currentTimeMillis();
		hintLines = new String[3];
		hintLines[0] = "烹饪中...";
		hintLines[1] = "烹饪成功";
		hintLines[2] = "获得了" + PhysicRecord.getName(selectedId);
		hintIndex = 0;
		// Mode 3 with actionTab 2 is what makes drawContent show the message lines.
		mode = 3;
	}
	
	/**
	 * Opens choiceList as a centred dialog with one row per label. Rows get ids 0 to n - 1, so
	 * whatever invoke later receives as the pick is an index into the label array passed in.
	 */
	private void showChoiceDialog(String[] values) {
		// A null label array leaves the previous dialog as it was.
		if (values == null) {
			return;
		}
		int[] rowIds = new int[values.length];
		for (int i = 0; i < rowIds.length; i++) {
			rowIds[i] = i;
		}
		// The dialog is narrowed by three times (panelX + 30) and centred. With canvas width 240
		// and panelX 10, width is 120 and x is 60. Height fits the rows (fontHeight + 1 each, as
		// ListMenu lays them out) plus the 15 px margins above and below.
		int paneW = (panelX + 30) * 3;
		int width = ScreenCanvas.canvasWidth - paneW;
		int height = values.length * (ScreenCanvas.fontHeight + 1) + 30;
		int x = (ScreenCanvas.canvasWidth - width) / 2;
		int y = (ScreenCanvas.canvasHeight - height) / 2;
		if (choiceList == null) {
			choiceList = new ListMenu();
			choiceList.setListener(this);
		}
		// The dialog uses the same two frame renderers as the other popups in this screen.
		choiceList.setOverlayRenderer(DrawQueue.config2);
		choiceList.extraRenderer = DrawQueue.config4;
		choiceList.clearItems();
		choiceList.setLayout(10, 10, 10, 15, 20, true);
		ItemSlotView.setPalette(15440646, 8776955, 0);
		choiceList.setItems(rowIds, values, x, y, width, height, 17);
	}
	
	/**
	 * Draws the recipe confirmation: the recipe name, one line per material with the needed count
	 * and whether enough is owned, and 是/否 buttons with yesSelected choosing the filled one. The
	 * dialog is three quarters of bodyWidth wide and two thirds of bodyHeight tall, centred on the
	 * canvas.
	 */
	private void drawConfirmDialog(int type) {
		int width = bodyWidth * 3 / 4;
		int height = (bodyHeight << 1) / 3;
		int x = (ScreenCanvas.canvasWidth - width) / 2;
		int y = (ScreenCanvas.canvasHeight - height) / 2;
		if (DrawQueue.config2 != null) {
			DrawQueue.config2.draw(x, y, width, height);
		}
		if (DrawQueue.config4 != null) {
			DrawQueue.config4.draw(x, y, width, height);
		}
		int offset = y + 15;
		String recipe = PhysicRecord.getRecipe(type);
		String[] pairs = UiUtil.splitByChar(recipe, ',');
		String name = "是否制作" + PhysicRecord.getName(type);
		DrawQueue.queueText(name, ScreenCanvas.canvasWidth / 2, offset,
				17, 8776955, 2000);
		// Each pair is split on x for its id and count, as in startCrafting; lines advance 20 px
		// below the title.
		for (int i = 0; i < pairs.length; i++) {
			int materialId = Integer.parseInt(
					UiUtil.splitByChar(pairs[i], 'x')[0]);
			int needed = Integer.parseInt(
					UiUtil.splitByChar(pairs[i], 'x')[1]);
			offset += 20;
			String materialLine = MaterialLookup.getMaterialName(materialId);
			materialLine += "需要" + needed + "个";
			// A material counts as present when the owned count reaches the need: needing 3 with 3
			// owned is enough.
			if (Hero.sharedItems.getValue(materialId) >= needed) {
				materialLine += "     已有";
			} else {
				materialLine += "     不够";
			}
			DrawQueue.queueText(materialLine, ScreenCanvas.canvasWidth / 2, offset,
					17, 8776955, 2000);
		}
		int yesColor = 8776955;
		int noColor = 8776955;
		// The filled box sits behind the left button for yes and the right button for no, and the
		// chosen label is drawn in color 0 over it.
		if (yesSelected) {
			yesColor = 0;
			DrawQueue.queueRect((byte) 1, x + 5,
					y + height - 33, 30, 28, true,
					20, 15440646, 2000);
		} else {
			noColor = 0;
			DrawQueue.queueRect((byte) 1,
					width - 35 + x,
					y + height - 33, 30, 28, true, 20,
					15440646, 2000);
		}
		
		DrawQueue.queueText("是", x + 10 + 2, y + height -
				(33 - ScreenCanvas.fontHeight) / 2,
				36, yesColor, 2000);
		DrawQueue.queueText("否", width - 23 + x, y + height -
				(33 - ScreenCanvas.fontHeight) / 2,
				36, noColor, 2000);
	}
	
	/**
	 * Draws a frame inset 10 px from the panel and, when title is not null, the text scrolled
	 * inside it; the skill and item detail views use it.
	 */
	private void drawTitledFrame(String title) {
		if (DrawQueue.config2 != null) {
			DrawQueue.config2.draw(panelX + 10, panelY + 10,
					panelWidth - 20, panelHeight - 20);
		}
		if (DrawQueue.config4 != null) {
			DrawQueue.config4.draw(panelX + 10, panelY + 10,
					panelWidth - 20, panelHeight - 20);
		}
		if (title != null) {
			UiUtil.drawScrollingText(title, panelX + panelWidth / 2, panelY + 14, panelWidth - 28,
					panelHeight - 28, 17, 8776955);
		}
	}
	
	
	/**
	 * During a load it calls loadRecord on every call and refreshes party and hero; it is paint,
	 * not update, that ends the load by clearing archiveLoading.
	 */
	public final void update() {
		if (archiveLoading) {
			SaveManager.loadRecord(choiceIndex);
			// The load makes new heroes, so the member tabs must show the loaded party and its first hero.
			party = BeginMidlet.getParty();
			hero = party[0];
		} else {
			// Exit resets tab and state, clears the battle overlay flags and drops the four
			// sprites, then reports actionId to listener.
			if (exitRequested) {
				state = 0;
				tabIndex = 0;
				exitRequested = false;
				Battle.overlayOpen = false;
				Battle.overlayBusy = false;
				cursorSprite = null;
				refineSprite = null;
				levelUpSprite = null;
				confirmMenu = null;
				listener.invoke(actionId, 0, 0);
			}
		}
	}

    final public void paint(final Graphics graphics) {
        if (archiveLoading) {
            // drawLoading returns whether loading is still running, which becomes the new
            // archiveLoading; nothing else of the screen is drawn until it returns false.
            archiveLoading = UiUtil.drawLoading(SaveManager.loadStage, 0);
        } else {
            if (cursorSprite != null) {
                // The cursor animation advances once per painted frame, before any tab draws it.
                cursorSprite.advance();
            }
            DrawQueue.queueRect((byte) 1, panelX + 6, panelY + 6, panelWidth - 12, panelHeight - 12, true, 20, 0x2C7C8C, 2000);
            panelSkin.draw(panelX, panelY, panelWidth, panelHeight);
            int barHeight = DrawQueue.getImageHeight(296);
            if (state != 7) {
                // The side strip from image 296 is drawn for every tab except the quit prompt.
                DrawQueue.queueWholeSprite(296, panelX + panelWidth - 13, panelY + (panelHeight - barHeight) / 2, 24);
            }
            int iconInset = 7;
            int btnWidth = DrawQueue.getImageWidth(282);
            int btnHeight = DrawQueue.getImageHeight(282);
            int midWidth = DrawQueue.getImageWidth(283);
            int iconWidth = DrawQueue.getImageWidth(324);
            // Image 324 is a strip of six equal rows. The experience icon uses row 3 (offset by 1 px)
            // and the coin icon uses row 4.
            int iconFrameH = DrawQueue.getImageHeight(324) / 6;
            // Bottom bar: two groups of cap, middle and mirrored middle images, the first with an
            // icon and Hero.expPool, the second with an icon and Hero.gold.
            DrawQueue.queueWholeSprite(282, panelX + 5, panelY + panelHeight - 4, 20);
            DrawQueue.queueSprite(324, panelX + 5 + iconInset, panelY + panelHeight - 4 + (btnHeight - iconFrameH) / 2, 0, iconFrameH * 3 + 1, iconWidth, iconFrameH, 20);
            int textX = panelX + 5 + iconInset + 3 + iconWidth;
            int textY = panelY + panelHeight - 4 + (btnHeight - 9) / 2;
            UiUtil.drawNumberAligned(Hero.expPool, textX, textY, 0);
            DrawQueue.queueWholeSprite(283, panelX + 5 + btnWidth, panelY + panelHeight - 4, 20);
            DrawQueue.queueTransformedSprite(283, panelX + 5 + btnWidth + midWidth, panelY + panelHeight - 4, 20, 2, 2000);
            // The second group starts after the first cap and two middle widths; the second middle
            // piece is drawn scaled.
            DrawQueue.queueWholeSprite(282, panelX + 5 + btnWidth + (midWidth << 1), panelY + panelHeight - 4, 20);
            DrawQueue.queueSprite(324, panelX + btnWidth + (midWidth << 1) + 5 + iconInset, panelY + panelHeight - 4 + (btnHeight - iconFrameH) / 2, 0, iconFrameH << 2, iconWidth, iconFrameH, 20);
            UiUtil.drawNumberAligned(Hero.gold, panelX + btnWidth + (midWidth << 1) + 5 + iconInset + 3 + iconWidth, panelY + panelHeight - 4 + (btnHeight - 9) / 2, 0);

            // The tab bar is hidden in battle, which is also why back on the help tab leaves the
            // menu there.
            if (!Battle.inBattle) {
                int count = labels.length;
                // The width is split into count + 1 cells because the active tab takes two: with
                // panelWidth 220 and seven labels, each cell is 200 / 8 = 25 px.
                int cellW = (panelWidth - 20) / (count + 1);
                int startX = panelX + 10;
                int rowY = panelY + 4;
                // Drawing starts at the rightmost cell and walks left, one cell per tab.
                int cursorX = startX + count * cellW;
                int firstX = startX;
                int tabH = DrawQueue.getImageHeight(316);
                int tabW = DrawQueue.getImageWidth(316);
                // Tabs are laid out from right to left. The active tab (tabIndex) is not drawn
                // here; it only reserves two cells, and its left edge goes into firstX for the
                // frame below. If no index matches, firstX stays at startX.
                for (int idx = count - 1; idx >= 0; idx--) {
                    if (tabIndex == idx) {
                        int slotX;
                        firstX = slotX = cursorX - cellW;
                        cursorX = slotX - cellW;
                    } else {
                        DrawQueue.queueWholeSprite(316, cursorX, rowY, 36);
                        DrawQueue.queueSheetSprite(323, cursorX + (tabW - 12) / 2, rowY - (tabH - 12) / 2 - 12, idx * 12, 0, 12, 12, 20, 0, 2000);
                        cursorX -= cellW;
                    }
                }
                int frameW = DrawQueue.getImageWidth(253);
                int halfH = DrawQueue.getImageHeight(253) / 2;
                // Image 320 is split into 8 equal rows, and tabIndex selects one, so tabIndex
                // must stay below 8.
                int stepH = DrawQueue.getImageHeight(320) / 8;
                int markerW = DrawQueue.getImageWidth(320);
                // Focused and unfocused tab bars use the two halves of image 253 and the marker
                // images 320 and 321, cut with the same row step.
                if (tabBarFocused) {
                    DrawQueue.queueSheetSprite(253, firstX, rowY - halfH, 0, 0, frameW, halfH, 20, 0, 2000);
                    DrawQueue.queueSprite(320, firstX + 5, rowY - halfH + 5, 0, tabIndex * stepH, markerW, stepH, 20);
                } else {
                    DrawQueue.queueSheetSprite(253, firstX, rowY - halfH + 2, 0, halfH, frameW, halfH, 20, 0, 2000);
                    DrawQueue.queueSprite(321, firstX + 5, rowY - halfH + 2 + 5, 0, tabIndex * stepH, markerW, stepH, 20);
                }
            }

            switch (state) {
                case 1:
                    if (levelUpSprite != null) {
                        levelUpSprite.advance();
                    }
                    int dividerW = DrawQueue.getImageWidth(284);
                    int dividerH = DrawQueue.getImageHeight(284);
                    int tagW = DrawQueue.getImageWidth(296);
                    int rowH = DrawQueue.getImageHeight(314);
                    int rowW = DrawQueue.getImageWidth(314);
                    int arrowH = DrawQueue.getImageHeight(322);
                    DrawQueue.getImageWidth(322);
                    String[] names = null;
                    // The member page has three equal rows, one per possible party member.
                    int rowSpacing = (panelHeight - 20) / 3;
                    int baseX = panelX + panelWidth - 15 - tagW - dividerW;
                    int baseY = panelY + (rowSpacing - dividerH) / 2 + 10;
                    // The whole member page is skipped until hero is set, which happens on the
                    // first confirm in handleInput or after a load in update.
                    if (hero != null) {
                        names = hero.getEquipmentNames();
                        for (int row = 0; row < 3; row++) {
                            // Only one row can match, because the highlight follows selectedSlot
                            // in mode 0 and focusRow in every other mode.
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
                                    // the highlighted member. pick must be below party.length.
                                    hero = party[pick];
                                    names = party[pick].getEquipmentNames();
                                    DrawQueue.queueWholeSprite(313, baseX + 15, baseY + pick * rowSpacing + 2, 20);
                                    DrawQueue.queueWholeSprite(313, baseX + 15, baseY + pick * rowSpacing + 2 + DrawQueue.getImageHeight(313), 20);
                                }
                            }
                        }
                        // Each member gets a frame image and arrow column chosen by id: 101 uses
                        // 285 and column 1, 102 uses 286 and column 0, any other id 284 and column
                        // 2.
                        if (party.length >= 1) {
                            int sprite;
                            int frame;
                            if (party[0].getId() == 101) {
                                sprite = 285;
                                frame = 1;
                            } else if (party[0].getId() == 102) {
                                sprite = 286;
                                frame = 0;
                            } else {
                                sprite = 284;
                                frame = 2;
                            }
                            DrawQueue.queueWholeSprite(sprite, baseX, baseY, 20);
                            DrawQueue.queueWholeSprite(314, panelX + 10, baseY, 20);
                            DrawQueue.queueTransformedSprite(314, panelX + 10, baseY + rowH, 20, 1, 2000);
                            DrawQueue.queueWholeSprite(315, panelX + 10, baseY + (rowH << 1) - 14, 20);
                            DrawQueue.queueSprite(322, panelX + 10 + (rowW - 17) / 2, baseY + (dividerH - arrowH) / 2, frame * 17, 0, 17, arrowH, 20);
                            int variant;
                            // Variant 0 uses the first 15 px icon of image 327 and any other value
                            // uses the second.
                            if ((variant = party[0].getVariant()) == 0) {
                                DrawQueue.queueSprite(327, panelX + 15, baseY, 0, 0, 15, 15, 20);
                            } else {
                                DrawQueue.queueSprite(327, panelX + 15, baseY, 15, 0, 15, 15, 20);
                            }
                        }
                        if (party.length >= 2) {
                            int sprite;
                            int frame;
                            if (party[1].getId() == 101) {
                                sprite = 285;
                                frame = 1;
                            } else if (party[1].getId() == 102) {
                                sprite = 286;
                                frame = 0;
                            } else {
                                sprite = 284;
                                frame = 2;
                            }
                            DrawQueue.queueWholeSprite(sprite, baseX, baseY + rowSpacing, 20);
                            DrawQueue.queueWholeSprite(314, panelX + 10, baseY + rowSpacing, 20);
                            DrawQueue.queueTransformedSprite(314, panelX + 10, baseY + rowSpacing + rowH, 20, 1, 2000);
                            DrawQueue.queueWholeSprite(315, panelX + 10, baseY + rowSpacing + (rowH << 1) - 14, 20);
                            DrawQueue.queueSprite(322, panelX + 10 + (rowW - 17) / 2, baseY + rowSpacing + (dividerH - arrowH) / 2, frame * 17, 0, 17, arrowH, 20);
                            int variant;
                            if ((variant = party[1].getVariant()) == 0) {
                                DrawQueue.queueSprite(327, panelX + 15, baseY + rowSpacing, 0, 0, 15, 15, 20);
                            } else {
                                DrawQueue.queueSprite(327, panelX + 15, baseY + rowSpacing, 15, 0, 15, 15, 20);
                            }
                        }
                        if (party.length >= 3) {
                            int sprite;
                            int frame;
                            if (party[2].getId() == 101) {
                                sprite = 285;
                                frame = 1;
                            } else if (party[2].getId() == 102) {
                                sprite = 286;
                                frame = 0;
                            } else {
                                sprite = 284;
                                frame = 2;
                            }
                            DrawQueue.queueWholeSprite(sprite, baseX, baseY + (rowSpacing << 1), 20);
                            DrawQueue.queueWholeSprite(314, panelX + 10, baseY + (rowSpacing << 1), 20);
                            DrawQueue.queueTransformedSprite(314, panelX + 10, baseY + (rowSpacing << 1) + rowH, 20, 1, 2000);
                            DrawQueue.queueWholeSprite(315, panelX + 10, baseY + (rowSpacing << 1) + (rowH << 1) - 14, 20);
                            DrawQueue.queueSprite(322, panelX + 10 + (rowW - 17) / 2, baseY + (rowSpacing << 1) + (dividerH - arrowH) / 2, frame * 17, 0, 17, arrowH, 20);
                            int variant;
                            if ((variant = party[2].getVariant()) == 0) {
                                DrawQueue.queueSprite(327, panelX + 15, baseY + (rowSpacing << 1), 0, 0, 15, 15, 20);
                            } else {
                                DrawQueue.queueSprite(327, panelX + 15, baseY + (rowSpacing << 1), 15, 0, 15, 15, 20);
                            }
                        }
                        // Right column: HP and MP bars, the level number, the level-up button and
                        // the five equipment slots.
                        int listX = panelX + panelWidth - tagW - 10;
                        int listY = panelY + 20;
                        // Image 312 is treated as four rows. The HP bar sits at one step and the
                        // MP bar at three steps; the HP and MP texts sit at zero and two steps.
                        int listStep = DrawQueue.getImageHeight(312) / 4;
                        int slotW = DrawQueue.getImageWidth(280);
                        // Three bar backgrounds per bar, so a full bar is slotW * 3 wide.
                        for (int k = 0; k < 3; k++) {
                            DrawQueue.queueWholeSprite(280, listX + 10 + slotW * k, listY + listStep - 2, 20);
                            DrawQueue.queueWholeSprite(280, listX + 10 + slotW * k, listY + listStep * 3 - 2, 20);
                        }
                        int curHp = hero.getCurHp();
                        int maxHp = hero.getMaxHp();
                        int curMp = hero.getCurMp();
                        int maxMp = hero.getMaxMp();
                        int barW = DrawQueue.getImageWidth(278);
                        // maxHp must be at least barW, so that qUnits is nonzero for the divisions
                        // below. The same rule holds for maxMp and barMpW.
                        int qUnits = maxHp / barW;
                        int hpCells;
                        if (curHp != 0) {
                            int hpUnits;
                            if ((hpUnits = curHp / barW) == 0) {
                                hpUnits = 1;
                            }
                            int hpBase;
                            // hpCells is the ceiling of (slotW * 3 * hpUnits / qUnits) / barW,
                            // padded when HP is low: a quarter or less adds 3, a half or less adds
                            // 1. With slotW 20, barW 2, maxHp 200 and curHp 100, qUnits is 100 and
                            // hpUnits 50; the scaled width 30 gives 15 cells, and 50 <= 50 adds
                            // one for 16.
                            if ((hpCells = (hpBase = slotW * 3 * hpUnits / qUnits / barW) + (slotW * 3 * hpUnits / qUnits % barW > 0 ? 1 : 0)) == 0) {
                                hpCells = 1;
                            }
                            if (hpUnits <= qUnits / 4) {
                                hpCells += 3;
                            } else if (hpUnits <= qUnits / 2) {
                                hpCells++;
                            }
                        } else {
                            // Zero HP is drawn as one cell, and the hero's turn value is also set
                            // to 1, so this paint step changes game state.
                            curHp = 1;
                            hero.setTurnValue(1);
                            hpCells = 1;
                        }
                        for (int u = 0; u < hpCells; u++) {
                            DrawQueue.queueWholeSprite(278, listX + 10 + barW * u, listY + listStep, 20);
                        }
                        int barMpW = DrawQueue.getImageWidth(281);
                        // MP cells use the same scaling with image 281; a quarter or less adds 4
                        // cells, and zero MP draws no cells at all.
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
                            mpCells = 0;
                        }
                        for (int u = 0; u < mpCells; u++) {
                            DrawQueue.queueWholeSprite(281, listX + 10 + barMpW * u, listY + listStep * 3, 20);
                        }
                        DrawQueue.queueWholeSprite(279, listX + 10 + slotW * 3, listY + listStep - 3, 20);
                        DrawQueue.queueWholeSprite(279, listX + 10 + slotW * 3, listY + listStep * 3 - 3, 20);
                        DrawQueue.queueWholeSprite(289, panelX + panelWidth - 40, listY, 20);
                        DrawQueue.queueSprite(323, panelX + panelWidth - 40 + 4, listY + 3, 84, 0, 12, 12, 20);
                        DrawQueue.queueWholeSprite(289, panelX + panelWidth - 40, listY + 25, 20);
                        DrawQueue.queueSprite(323, panelX + panelWidth - 40 + 4, listY + 25 + 3, 96, 0, 12, 12, 20);
                        // Text values are drawn as current/maximum next to the bars.
                        UiUtil.drawDigitString(curHp + "/" + maxHp, listX + 18 + slotW, listY, 0);
                        UiUtil.drawDigitString(curMp + "/" + maxMp, listX + 18 + slotW, listY + (listStep << 1), 0);
                        DrawQueue.queueWholeSprite(312, listX, listY, 20);
                        int shownLevel;
                        UiUtil.drawNumber(shownLevel = hero.getLevel(), listX + 7, listY + 12, 1);
                        DrawQueue.queueSprite(327, listX + 18, listY + 18, 30, 0, 15, 15, 20);
                        int level = hero.getLevel();
                        // Row 0 is the level-up button. The animation action follows the mode: the
                        // cursor ending in mode 1, the one-time level-up in mode 2, and otherwise
                        // whether the cost is affordable.
                        if (selectedSlot == 0) {
                            if (mode == 1) {
                                if (cursorSprite.isFinished()) {
                                    levelUpSprite.setActionIndex(3);
                                }
                            } else if (mode == 2) {
                                // paint runs every frame, so levelUpTried makes the level-up attempt
                                // happen once per entry into mode 2. It stays set until
                                // levelUpSprite reports complete, then control goes back to mode 1.
                                if (!levelUpTried) {
                                    if (hero.getLevel() < 80) {
                                        int cost;
                                        // Cost is (level*5 + 5) * level; at level 10 that is 55 *
                                        // 10 = 550. Money is deducted only when the cost fits, and
                                        // only below level 80. The price shown uses the same
                                        // formula.
                                        if ((cost = (hero.getLevel() * 5 + 5) * hero.getLevel()) <= Hero.expPool) {
                                            Hero.expPool -= cost;
                                            hero.levelUp();
                                            levelUpSprite.setActionIndex(4);
                                            BeginMidlet.showMessage("升级成功", 50, 50);
                                        } else {
                                            BeginMidlet.showMessage("经验不够", 50, 50);
                                            if (BeginMidlet.tipsEnabled) {
                                                BeginMidlet.getInstance().showTips("/gamess/message.s", 3);
                                            }
                                        }
                                    } else {
                                        BeginMidlet.showMessage("已经到了升级的极限", 50, 50);
                                    }
                                    levelUpTried = true;
                                }
                                // Mode returns to 1 only after the sprite reports it has finished,
                                // so the animation set above plays out before the cursor moves
                                // again.
                                if (levelUpTried && levelUpSprite.isFinished()) {
                                    mode = 1;
                                    levelUpTried = false;
                                }
                            } else if (tabBarFocused) {
                                levelUpSprite.setActionIndex(0);
                            } else {
                                int cost;
                                // The affordability test matches the level-up itself, so action 2
                                // shows that confirm would succeed.
                                if ((cost = (hero.getLevel() * 5 + 5) * hero.getLevel()) <= Hero.expPool) {
                                    levelUpSprite.setActionIndex(2);
                                } else {
                                    levelUpSprite.setActionIndex(1);
                                }
                            }
                        } else if (tabBarFocused) {
                            levelUpSprite.setActionIndex(0);
                        } else {
                            int cost;
                            if ((cost = (hero.getLevel() * 5 + 5) * hero.getLevel()) <= Hero.expPool) {
                                levelUpSprite.setActionIndex(2);
                            } else {
                                levelUpSprite.setActionIndex(1);
                            }
                        }
                        // The price gauge spans a third of bodyWidth plus a thirtieth: with 240 px
                        // that is 80 + 8 = 88 px.
                        int barLen = bodyWidth / 3 + bodyWidth / 30;
                        int gaugeW = DrawQueue.getImageWidth(326);
                        int gaugeFrameH = DrawQueue.getImageHeight(326) / 6;
                        int gaugeY = panelY + bodyHeight / 5 + 3;
                        DrawQueue.queueRoundRect(0, listX, gaugeY, barLen, 20, 6, 6, true, 20, 0x04799A, 2000);
                        DrawQueue.queueSprite(326, listX - 4, gaugeY + 2, 0, gaugeFrameH * 3, gaugeW, gaugeFrameH, 20);
                        // The price shown here is the same formula charged in mode 2.
                        UiUtil.drawNumberAligned((5 + level * 5) * level, listX + 45, gaugeY + 5, 0);
                        if (levelUpSprite != null) {
                            levelUpSprite.draw(listX + bodyWidth / 3 + bodyWidth / 10, panelY + bodyHeight / 4 + 7, 2000);
                        }
                        int noteH = DrawQueue.getImageHeight(309);
                        int noteY = bodyHeight / 4 + bodyHeight / 30 + 2;
                        int noteStep = DrawQueue.getImageWidth(305) / 5;
                        int noteFrameH = DrawQueue.getImageHeight(305);
                        DrawQueue.queueTransformedSprite(309, listX, panelY + noteY, 20, 1, 2000);
                        DrawQueue.queueWholeSprite(309, listX, panelY + noteY + noteH, 20);
                        DrawQueue.queueSprite(305, listX + 16, panelY + noteY + 15, 0, 0, noteStep, noteFrameH, 3);
                        DrawQueue.queueSprite(305, listX + 22, panelY + noteY + 38, noteStep, 0, noteStep, noteFrameH, 3);
                        DrawQueue.queueSprite(305, listX + 16, panelY + noteY + 62, noteStep << 1, 0, noteStep, noteFrameH, 3);
                        DrawQueue.queueSprite(305, listX + 22, panelY + noteY + 87, noteStep * 3, 0, noteStep, noteFrameH, 3);
                        DrawQueue.queueSprite(305, listX + 16, panelY + noteY + 110, noteStep << 2, 0, noteStep, noteFrameH, 3);
                        int textOffY = (DrawQueue.getImageHeight(290) - ScreenCanvas.fontHeight) / 2;
                        // Five equipment slot rows; in mode 1 row menuIdx is highlighted when
                        // selectedSlot is menuIdx + 1, because cursor row 0 is the level-up
                        // button. names must hold at least five entries.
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
                        // The stat panel replaces the hint box on row 6 in mode 1 and whenever a
                        // candidate list is open in mode 2.
                        if (mode == 1 && selectedSlot == 6 || mode == 2 && selectedSlot != 0) {
                            drawStatPanel();
                        } else {
                            DrawQueue.config3.setColor(0xE0E0E0);
                            DrawQueue.config3.draw(listX, panelY + panelHeight - 35 + 1, bottomW, 18);
                            DrawQueue.queueWholeSprite(295, listX + 88 - 30, panelY + panelHeight - 35 + 5, 20);
                            DrawQueue.queueSprite(324, listX + 6, panelY + panelHeight - 35, 0, bottomFrameH * 5, 29, 17, 20);
                        }
                        DrawQueue.clearClipRect();
                        if (mode == 0) {
                            // With no row selected nothing more is drawn for mode 0.
                            if (selectedSlot == -1) {
                                return;
                            }
                            if (cursorSprite != null) {
                                cursorSprite.draw(baseX + 10 + DrawQueue.getImageWidth(313) - 12, baseY + selectedSlot * rowSpacing + 2 + 8 + DrawQueue.getImageHeight(313) * 3 / 2, 2000);
                                if (cursorSprite.isFinished()) {
                                    cursorSprite.setFrame(0);
                                }
                            }
                        }
                        // In mode 2 the candidate list is painted last so it lies over the page.
                        if (mode == 2 && selectedSlot != 0 && detailPanel != null) {
                            detailPanel.setHighlightSelection(true);
                            ListMenu detail = detailPanel;
                            String label = "null";
                            ListMenu copy = detail;
                            detail.infoText = label;
                            int highlight = 8776955;
                            ItemSlotView.textColor = 8776955;
                            detailPanel.paint();
                        }
                        // Mode 3 paints the option dialog and mode 4 the detail text over the
                        // page.
                        if (mode == 3 && selectedSlot != 0 && choiceList != null) {
                            choiceList.paint();
                        }
                        if (mode == 4 && detailShown) {
                            drawTitledFrame(description);
                        }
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
                    // Mode 1 blacks out the whole canvas for the final question; mode 0 draws the
                    // question inside the panel with the two answers at its lower corners.
                    if (mode == 1) {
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

   /**
    * Draws the system tab: four row buttons on the left and, on the right, the save slots for rows
    * 0 and 1, the help text for row 2 or the volume meter for row 3.
    */
   private void paintSlots() {
      int listX = this.panelX + this.panelWidth / 2 - 15;
      int listY = this.panelY + 20;
      int rowHeight = this.bodyHeight / 5 + 1;
      int rowWidth = this.bodyWidth / 3 + this.bodyWidth / 10 + 4;
      int slotHeight = DrawQueue.getImageHeight(290);
      int iconWidth = DrawQueue.getImageWidth(325);
      int iconHeight = DrawQueue.getImageHeight(325) / 8;

      for(int slot = 0; slot < 4; ++slot) {
         int frame;
         int tabImage;
         // Image 325 holds eight icons: the highlighted row uses icon row + 4 and the others icon
         // row; its button changes from image 290 to 292 once the row is entered.
         if(slot == this.selectedSlot) {
            if(this.mode == 0) {
               tabImage = 290;
            } else {
               tabImage = 292;
            }

            frame = slot + 4;
         } else {
            tabImage = 291;
            frame = slot;
         }

         UiUtil.drawPanel(tabImage, this.panelX + 10, this.panelY + 15 + slot * (slotHeight + 2), 74, 8);
         DrawQueue.queueSprite(325, this.panelX + 10 + 37, this.panelY + 15 + slot * (slotHeight + 2) + slotHeight / 2, 0, iconHeight * frame, iconWidth, iconHeight, 3);
      }

      // Rows at or below 0 show the save slots, which covers -1 while the tab bar has focus.
      if(this.selectedSlot <= 0) {
         for(int row = 0; row < 3; ++row) {
            if(this.mode == 1) {
               if(row == this.choiceIndex) {
                  this.rowSkin.setColor(5424589);
                  this.rowSkin.draw(listX, listY + (rowHeight + 5) * row, rowWidth, rowHeight);
               } else {
                  DrawQueue.queueRoundRect(0, listX, listY + (rowHeight + 5) * row, rowWidth, rowHeight, 4, 4, true, 20, 2118508, 2000);
               }
            } else {
               DrawQueue.queueRoundRect(0, listX, listY + (rowHeight + 5) * row, rowWidth, rowHeight, 4, 4, true, 20, 2118508, 2000);
            }

            // Slots with an empty role name are left blank; filled ones show the stored number,
            // the name and up to three images chosen from the slot values, each skipped when it is
            // -1.
            if(!SaveManager.roleNames[row].equals("")) {
               UiUtil.drawNumber(SaveManager.roleStatus[row], listX + 10, listY + 5 + (rowHeight + 5) * row, 1);
               DrawQueue.queueSheetSprite(327, listX + 25, listY + (rowHeight + 5) * row + 5, 30, 0, 15, 15, 20, 0, 2000);
               DrawQueue.queueText(SaveManager.roleNames[row], listX + 5, listY + (rowHeight + 5) * row + 17, 0, 0, 2000);
               if(SaveManager.slotOne[row] != -1) {
                  DrawQueue.queueTransformedSprite(Hero.getSkillCost(SaveManager.slotOne[row]), listX + 15, listY + (rowHeight + 5) * row + 34, 20, 0, 2000);
               }

               if(SaveManager.slotTwo[row] != -1) {
                  DrawQueue.queueTransformedSprite(Hero.getSkillCost(SaveManager.slotTwo[row]), listX + 15 + 20, listY + (rowHeight + 5) * row + 34, 20, 0, 2000);
               }

               if(SaveManager.slotThree[row] != -1) {
                  DrawQueue.queueTransformedSprite(Hero.getSkillCost(SaveManager.slotThree[row]), listX + 15 + 40, listY + (rowHeight + 5) * row + 34, 20, 0, 2000);
               }
            }
         }
      } else if(this.selectedSlot == 1) {
         for(int row = 0; row < 3; ++row) {
            // The load list draws the plain box first and the highlight over it, while the save
            // list draws one or the other.
            DrawQueue.queueRoundRect(0, listX, listY + (rowHeight + 5) * row, rowWidth, rowHeight, 4, 4, true, 20, 2118508, 2000);
            if(this.mode == 1 && row == this.choiceIndex) {
               this.rowSkin.setColor(5424589);
               this.rowSkin.draw(listX, listY + (rowHeight + 5) * row, rowWidth, rowHeight);
            }

            if(!SaveManager.roleNames[row].equals("")) {
               UiUtil.drawNumber(SaveManager.roleStatus[row], listX + 10, listY + (rowHeight + 5) * row + 5, 1);
               DrawQueue.queueSheetSprite(327, listX + 25, listY + (rowHeight + 5) * row + 5, 30, 0, 15, 15, 20, 0, 2000);
               DrawQueue.queueText(SaveManager.roleNames[row], listX + 5, listY + (rowHeight + 5) * row + 17, 0, 0, 2000);
               if(SaveManager.slotOne[row] != -1) {
                  DrawQueue.queueTransformedSprite(Hero.getSkillCost(SaveManager.slotOne[row]), listX + 15, listY + (rowHeight + 5) * row + 34, 20, 0, 2000);
               }

               if(SaveManager.slotTwo[row] != -1) {
                  DrawQueue.queueTransformedSprite(Hero.getSkillCost(SaveManager.slotTwo[row]), listX + 15 + 20, listY + (rowHeight + 5) * row + 34, 20, 0, 2000);
               }

               if(SaveManager.slotThree[row] != -1) {
                  DrawQueue.queueTransformedSprite(Hero.getSkillCost(SaveManager.slotThree[row]), listX + 15 + 40, listY + (rowHeight + 5) * row + 34, 20, 0, 2000);
               }
            }
         }
      } else if(this.selectedSlot == 2) {
         int boxX = listX;
         int boxY = listY;
         int boxWidth = this.bodyWidth / 3 + this.bodyWidth / 10 - 4;
         int boxHeight = this.bodyHeight / 2 + this.bodyHeight / 10 - 2;
         DrawQueue.queueRoundRect(0, boxX, boxY, boxWidth, boxHeight, 4, 4, true, 20, 2118508, 2000);
         // Row 2 shows BeginMidlet.helpText scrolled inside a box.
         UiUtil.drawScrollingText(BeginMidlet.helpText, boxX + 10, boxY + 5, boxWidth - 10, boxHeight - 20, 20, 5424589);
      } else if(this.selectedSlot == 3) {
         this.rowSkin.setColor(2118508);
         this.rowSkin.draw(listX - 4, listY + rowHeight, rowWidth + 8, rowHeight + 20);
         DrawQueue.queueTransformedSprite(260, listX + 2, listY + rowHeight + rowHeight - 15, 20, 0, 2000);
         DrawQueue.queueTransformedSprite(260, listX + rowWidth - 15, listY + rowHeight + rowHeight - 15, 20, 2, 2000);
         // The box width is split into 10 steps; the off label sits at step 2 and bar b at step 4
         // + 2b.
         int step = (rowWidth - 15) / 10;
         int barUnit = DrawQueue.getImageHeight(301);
         DrawQueue.queueText("关", listX + 2 + step * 2, listY + rowHeight + rowHeight - 15, 20, 9267975, 2000);

         // three volume bars of growing height, filled according to the current volume
         for(int bar = 0; bar < 3; ++bar) {
            DrawQueue.queueRoundRect(0, listX + 2 + (4 + (bar << 1)) * step, listY + rowHeight + rowHeight - 15 + DrawQueue.getImageHeight(260), 8, barUnit * (bar + 1) + 4, 2, 2, false, 36, 8977663, 2000);
            DrawQueue.queueRoundRect(0, listX + 2 + (4 + (bar << 1)) * step + 1, listY + rowHeight + rowHeight - 15 + DrawQueue.getImageHeight(260) - 1, 6, barUnit * (bar + 1) + 2, 2, 2, false, 36, 7502150, 2000);
            // Bar b is filled when volume / 30 reaches b + 1, and bar b holds b + 1 segments:
            // volume 60 fills bars 0 and 1, volume 100 fills all three.
            if(ScreenCanvas.volume != 0 && ScreenCanvas.volume / 30 >= bar + 1) {
               for(int level = 0; level <= bar; ++level) {
                  DrawQueue.queueWholeSprite(301, listX + 2 + (4 + (bar << 1)) * step + 3, listY + rowHeight + rowHeight - 15 + DrawQueue.getImageHeight(260) - 2 - DrawQueue.getImageHeight(301) * level, 36);
               }
            }
         }
      }

   }

   /**
    * Paints the refining tab and also runs the refining itself. It loads the picker list on row
    * changes, counts the delay started by a paid confirm, rolls for success and applies the result
    * to the bag and any wearer, draws the fee dialog that sets upgradeCost, and resets the tab
    * when the result animation ends.
    */
   private void updateRefine() {
      if(this.confirmMenu != null) {
         this.confirmMenu.advance();
      }

      int left = this.panelX + 6;
      int top = this.panelY + ScreenCanvas.canvasHeight / 10 - 2;
      int columnWidth = this.bodyWidth / 3 - 2;
      int badgeWidth = DrawQueue.getImageWidth(296);
      int furnaceWidth = DrawQueue.getImageWidth(306);
      int furnaceHeight = DrawQueue.getImageHeight(306);
      int fillHeight = DrawQueue.getImageHeight(307);
      int arrowGap = this.bodyHeight / 3 - 6;
      int lowArrowOffset = this.bodyHeight / 2 + 10;
      int potionOffset = this.bodyHeight / 2 + this.bodyHeight / 10 - 2;
      if(this.mode == 2 && this.refineSprite != null) {
         this.refineSprite.advance();
      }

      // arrows bob up and down while a row is being picked
      if(this.mode == 1) {
         // arrowTimer counts frames; when its value before the increment divided by 3 is 1, that
         // is at 3, the phase flips and the timer restarts, so the arrows move every fourth frame.
         if(this.arrowTimer++ / 3 == 1) {
            if(this.arrowPhase == 0) {
               this.arrowPhase = 2;
            } else {
               this.arrowPhase = 0;
            }

            this.arrowTimer = 0;
         }
      } else {
         this.arrowPhase = 0;
      }

      int iconWidth = DrawQueue.getImageWidth(324);
      int iconHeight = DrawQueue.getImageHeight(324) / 6;
      // Row 1, row 2 and the other rows use different frames of image 324 and different arrow
      // spacing; only row 2 draws the furnace, its fill and the dew count.
      if(this.selectedSlot == 1) {
         DrawQueue.queueSprite(324, left + columnWidth / 2, top, 0, iconHeight + 2, iconWidth, iconHeight + 1, 3);
         DrawQueue.queueTransformedSprite(261, left + columnWidth / 2, top + 15 - this.arrowPhase, 3, 1, 2000);
         DrawQueue.queueWholeSprite(261, left + columnWidth / 2, top + (arrowGap << 1) + this.arrowPhase, 3);
      } else if(this.selectedSlot == 2) {
         DrawQueue.queueSprite(324, left + columnWidth / 2, top, 0, 0, iconWidth, iconHeight + 1, 3);
         DrawQueue.queueTransformedSprite(261, left + columnWidth / 2, top + 20 - this.arrowPhase, 3, 1, 2000);
         DrawQueue.queueWholeSprite(261, left + columnWidth / 2, top + lowArrowOffset + this.arrowPhase, 3);
         if(this.fillRaise != 0) {
            // The clip is raised by fillRaise pixels, so that much of the fill image shows inside
            // the furnace.
            DrawQueue.setClipRect(left + columnWidth / 2 - furnaceWidth / 2 + 3, top + arrowGap + furnaceHeight / 2 - 2 - this.fillRaise, 72, fillHeight);
            DrawQueue.queueWholeSprite(307, left + columnWidth / 2 - furnaceWidth / 2 + 3, top + arrowGap + furnaceHeight / 2 - 2, 36);
            DrawQueue.clearClipRect();
         }

         DrawQueue.queueWholeSprite(306, left + columnWidth / 2, top + arrowGap, 3);
         DrawQueue.queueSprite(324, left + 3, top + potionOffset - 3, 0, iconHeight + 2, iconWidth, iconHeight, 20);
         DrawQueue.queueRoundRect(0, left + 5 + 30, top + potionOffset - 3, 42, 20, 6, 6, true, 20, 2384521, 2000);
         DrawQueue.queueRoundRect(0, left + 5 + 30, top + potionOffset - 6, 42, 20, 6, 6, false, 20, 9043199, 2000);
         // The number shown is the owned dew minus the committed amount, the count left after the
         // roll.
         UiUtil.drawNumberAligned(Hero.sharedItems.getValue(15) - this.amount, left + 5 + 40, top + potionOffset, 0);
      } else {
         DrawQueue.queueSprite(324, left + columnWidth / 2, top, 0, (iconHeight + 1) << 1, iconWidth, iconHeight, 3);
         DrawQueue.queueTransformedSprite(261, left + columnWidth / 2, top + 15 - this.arrowPhase, 3, 1, 2000);
         DrawQueue.queueWholeSprite(261, left + columnWidth / 2, top + (arrowGap << 1) + this.arrowPhase, 3);
      }

      if(this.mode == 0) {
         // loadedTab caches the last tab whose items were loaded, so loadTabItems runs only when
         // the selection changes. Outside mode 0 it becomes -2, a value selectedSlot never takes,
         // which forces a reload on return.
         if(this.loadedTab != this.selectedSlot) {
            this.loadedTab = this.selectedSlot;
            // Rows at or below 0 load the item picker and row 1 the material picker; rows 2 and 3
            // keep whatever list was loaded before.
            if(this.selectedSlot <= 0) {
               this.loadTabItems(0);
            }

            if(this.selectedSlot == 1) {
               this.loadTabItems(1);
            }
         }
      } else {
         this.loadedTab = -2;
      }

      DrawQueue.queueWholeSprite(308, this.panelX + this.panelWidth - badgeWidth - 12, top - 15, 20);
      int textOffset = (DrawQueue.getImageHeight(290) + 1 - ScreenCanvas.fontHeight) / 2;
      // After payment delay grows by 2 per frame: 2, 4, 6, 8, 10, 12, so the roll runs on the
      // sixth frame.
      if(this.crafted) {
         this.delay += 2;
      }

      // The roll runs once: crafted is cleared and delay is set to 10, which no longer passes the
      // test. delay stays at 10 until the reset, so the label panels are drawn 100 px to the right
      // while the animation plays.
      if(this.delay > 10) {
         this.crafted = false;
         this.delay = 10;
         colorTheme = 2;
         // The committed dew is removed before the roll; on failure the same amount is passed back
         // to put.
         Hero.sharedItems.remove(15, this.amount);
         int potionBonus = this.amount * 5;
         int level = 0;
         this.refineSprite = DrawQueue.getSprite("/ui/lz.sprite", "/ui/lz.png");
         this.refineSprite.setActionIndex(1);
         if(this.craftType == 4) {
            level = Hero.equipBag.getTier(this.craftSelection[0]);
         } else {
            for(int index = 0; index < this.party.length; ++index) {
               level = Hero.weaponBag.getTier(this.craftSelection[0]);
            }
         }

         // success chance: potions add 5 each, the item level lowers the base (kept between 1 and 50)
         int levelBonus;
         // Worked case: tier 3 gives 70 - 12 = 58, clamped to 50, and with 6 dew the chance is 30
         // + 50 = 80. Tier 17 gives 2, and tier 18 goes below 1 and is raised to 1.
         if((levelBonus = 70 - (level << 2)) >= 50) {
            levelBonus = 50;
         }

         if(levelBonus <= 1) {
            levelBonus = 1;
         }

         this.prevState = potionBonus + levelBonus;
         if(SmsSendScreen.lq) {
            this.prevState = 100;
         }

         // randomBelow(100) is compared with the chance, so a chance of 100 passes for any result
         // below 100.
         if(UiUtil.randomBelow(100) < this.prevState) {
            if(this.craftType == 4) {
               // Success raises the tier, records the material on the item, consumes one material
               // and equips the item again on the first member wearing it, so that member receives
               // the item's updated values.
               Hero.equipBag.incrementTier(this.craftSelection[0], 1);
               Hero.equipBag.addSkill(this.craftSelection[0], this.craftSelection[1]);
               Hero.sharedItems.remove(this.craftSelection[1], 1);
               if(this.party != null) {
                  for(int index = 0; index < this.party.length; ++index) {
                     // parseGrade - 2 is the equipment index, matching the equipment tab: grade 3
                     // is index 1 and grade 6 index 4.
                     int slotType = EquipItem.parseGrade(Hero.equipBag.getRecordId(this.craftSelection[0]));
                     if(this.party[index].getEquipment()[slotType - 2] != null && this.party[index].getEquipment()[slotType - 2].getId() == this.craftSelection[0]) {
                        this.party[index].equipArmor((EquipItem)Hero.equipBag.getItem(this.craftSelection[0]));
                        break;
                     }
                  }
               }
            } else {
               Hero.weaponBag.incrementTier(this.craftSelection[0], 1);
               Hero.weaponBag.addSkill(this.craftSelection[0], this.craftSelection[1]);
               Hero.sharedItems.remove(this.craftSelection[1], 1);
               if(this.party != null) {
                  for(int index = 0; index < this.party.length; ++index) {
                     if(this.party[index].getEquipment()[0] != null && this.party[index].getEquipment()[0].getId() == this.craftSelection[0]) {
                        this.party[index].equipWeapon((WeaponInfo)Hero.weaponBag.getItem(this.craftSelection[0]));
                        break;
                     }
                  }
               }
            }

            this.isCrafting = true;
         } else {
            this.isCrafting = false;
            Hero.sharedItems.put(15, this.amount);
         }
      }

      // Three label panels for item, material and dew; the highlighted one in mode 0 uses image
      // 290 and dark text. Their x grows by 10 px per delay unit.
      for(int tab = 0; tab < 3; ++tab) {
         if(this.mode == 0 && tab == this.selectedSlot) {
            UiUtil.drawPanel(290, this.panelX + this.panelWidth - 69 - 14 + 10 * this.delay, top + 15 + tab * 27, 69, 8);
            DrawQueue.queueText(this.refineLabels[tab], this.panelX + this.panelWidth - 69 - 14 + 34 + 10 * this.delay, top + 15 + tab * 27 + textOffset, 17, 257, 2000);
         } else {
            UiUtil.drawPanel(291, this.panelX + this.panelWidth - 69 - 14 + 10 * this.delay, top + 15 + tab * 27, 69, 8);
            DrawQueue.queueText(this.refineLabels[tab], this.panelX + this.panelWidth - 69 - 14 + 34 + 10 * this.delay, top + 15 + tab * 27 + textOffset, 17, 8646139, 2000);
         }
      }

      // The start button shows its active action only while row 3 is highlighted in the row list.
      if(this.mode == 0 && this.selectedSlot == 3) {
         if(this.confirmMenu != null) {
            this.confirmMenu.setActionIndex(1);
         }
      } else if(this.confirmMenu != null) {
         this.confirmMenu.setActionIndex(0);
      }

      if(this.confirmMenu != null) {
         this.confirmMenu.draw(this.panelX + this.panelWidth - 47, top + 137, 2000);
      }

      // The picker list is not shown on the dew row. In picker mode it is highlighted and loses
      // its hint; in modes 0 and 2 it shows the hint for the row.
      if(this.selectedSlot != 2 && this.detailPanel != null) {
         if(this.mode != 0 && this.mode != 2) {
            this.detailPanel.setHighlightSelection(true);
            this.detailPanel.infoText = null;
            ItemSlotView.textColor = 8776955;
         } else {
            this.detailPanel.setHighlightSelection(false);
            ItemSlotView.textColor = 6723993;
            if(this.selectedSlot == 0) {
               this.detailPanel.infoText = "选择需要炼化的武器";
            } else if(this.selectedSlot == 1) {
               this.detailPanel.infoText = "选择需要炼化的玉石";
            }
         }

         if(this.detailVisible) {
            this.detailPanel.paint();
         }
      }

      // While awaitingConfirm the fee dialog is drawn; otherwise mode 2 plays the result
      // animation.
      if(this.mode == 2) {
         if(this.awaitingConfirm) {
            int dialogWidth = this.bodyWidth * 3 / 4;
            int dialogHeight = this.bodyHeight / 2;
            int dialogX = (ScreenCanvas.canvasWidth - dialogWidth) / 2;
            int dialogY = (ScreenCanvas.canvasHeight - dialogHeight) / 2;
            if(DrawQueue.config2 != null) {
               DrawQueue.config2.draw(dialogX, dialogY, dialogWidth, dialogHeight);
            }

            if(DrawQueue.config4 != null) {
               DrawQueue.config4.draw(dialogX, dialogY, dialogWidth, dialogHeight);
            }

            int textY = dialogY + 15;
            String question = "是否炼器";
            int level = 0;
            if(this.craftType == 4) {
               level = Hero.equipBag.getTier(this.craftSelection[0]);
               question = question + Hero.equipBag.getName(this.craftSelection[0]);
            } else if(this.craftType == 1) {
               level = Hero.weaponBag.getTier(this.craftSelection[0]);
               question = question + Hero.weaponBag.getName(this.craftSelection[0]);
            }

            // Tier 0 is priced as tier 1: the fee is tier * tier * 5 + 100, so tiers 0 and 1 cost
            // 105 and tier 4 costs 180. This is the value handleInput charges on yes.
            if(level == 0) {
               level = 1;
            }

            this.upgradeCost = level * level * 5 + 100;
            String costText = "升级需要银两" + this.upgradeCost;
            DrawQueue.queueText(costText, ScreenCanvas.canvasWidth / 2, textY, 17, 8776955, 2000);
            textY += 28;
            DrawQueue.queueText(question, ScreenCanvas.canvasWidth / 2, textY, 17, 8776955, 2000);
            int yesColor = 8776955;
            int noColor = 8776955;
            if(this.yesSelected) {
               yesColor = 0;
               DrawQueue.queueRect((byte)1, dialogX + 5, dialogY + dialogHeight - 33, 30, 28, true, 20, 15440646, 2000);
            } else {
               noColor = 0;
               DrawQueue.queueRect((byte)1, dialogWidth - 35 + dialogX, dialogY + dialogHeight - 33, 30, 28, true, 20, 15440646, 2000);
            }

            DrawQueue.queueText("是", dialogX + 10 + 2, dialogY + dialogHeight - (33 - ScreenCanvas.fontHeight) / 2, 36, yesColor, 2000);
            DrawQueue.queueText("否", dialogWidth - 23 + dialogX, dialogY + dialogHeight - (33 - ScreenCanvas.fontHeight) / 2, 36, noColor, 2000);
         } else if(this.refineSprite != null) {
            this.refineSprite.draw(this.panelX + this.panelWidth - badgeWidth - 12 + DrawQueue.getImageWidth(308) / 2, top - 15 + DrawQueue.getImageHeight(308), 2000);
            // When the animation finishes, the message reports the roll and the tab returns to row
            // 0 with every pick cleared and amount back to the owned dew capped at 10.
            if(this.refineSprite.isFinished()) {
               this.refineSprite = null;
               if(this.isCrafting) {
                  BeginMidlet.showMessage("祭炼成功", 50, 50);
               } else {
                  BeginMidlet.showMessage("祭炼失败", 50, 50);
               }

               // animation done: reset the screen for the next refinement
               this.mode = 0;
               this.refineLabels = new String[]{"装备", "玉石", "仙露" + (this.amount = Hero.sharedItems.getValue(15) > 10 ? 10 : Hero.sharedItems.getValue(15))};
               this.craftType = 0;
               this.craftSelection = new int[]{0, 1, 2};
               this.isCrafting = false;
               // The badge goes back to 0, or 100 when SmsSendScreen.lq is set, matching the
               // rate a roll would use.
               if(SmsSendScreen.lq) {
                  this.prevState = 100;
               } else {
                  this.prevState = 0;
               }

               colorTheme = 2;
               this.delay = 0;
               this.selectedSlot = 0;
            }
         }
      }

      // The badge draws prevState beside an icon from image 326; the trailing glyph is the fifth
      // of five equal columns of image 327.
      int rateIconWidth = DrawQueue.getImageWidth(326);
      int rateIconHeight = DrawQueue.getImageHeight(326) / 6;
      int percentWidth = DrawQueue.getImageWidth(327) / 5;
      int percentHeight = DrawQueue.getImageHeight(327);
      DrawQueue.queueSprite(326, this.panelX + this.panelWidth - badgeWidth - 7, top - 10, 0, rateIconHeight << 1, rateIconWidth, rateIconHeight, 20);
      DrawQueue.queueRoundRect(0, this.panelX + this.panelWidth - badgeWidth - 9 + rateIconWidth, top - 13, 24, 20, 6, 6, true, 20, 2384521, 2000);
      DrawQueue.queueRoundRect(0, this.panelX + this.panelWidth - badgeWidth - 9 + rateIconWidth, top - 13, 24, 20, 6, 6, false, 20, 9043199, 2000);
      UiUtil.drawNumberAligned(this.prevState, this.panelX + this.panelWidth - badgeWidth - 13 + rateIconWidth + 8, top - 13 + 5, 0);
      DrawQueue.queueSprite(327, this.panelX + this.panelWidth - badgeWidth - 13 + rateIconWidth + 28, top - 10, percentWidth << 2, 0, percentWidth, percentHeight, 20);
   }


    /**
     * Paints the bag tab of state 4: three tab icons, the list of the highlighted tab, the option
     * and detail overlays, the cooking messages and the HP/MP effect box after an item is used. In
     * mode 0 it also rebuilds the list whenever selectedSlot differs from loadedTab.
     */
    private void drawContent() {
        int charSpriteW = DrawQueue.getImageWidth(300);
        int charSpriteH = DrawQueue.getImageHeight(300);
        int tabW = DrawQueue.getImageWidth(296);
        int btnH = DrawQueue.getImageHeight(314);
        int btnW = DrawQueue.getImageWidth(314);
        int rowH = (panelHeight - 20) / 3;
        int iconStartX = panelX + panelWidth - 15 - tabW - charSpriteW;
        int iconStartY = panelY + (rowH - charSpriteH) / 2 + 5;
        // The highlight covers one of three rows and is skipped for -1.
        if (selectedSlot >= 0 && mode >= 0 && selectedSlot < 3) {
            DrawQueue.queueWholeSprite(
                    313, iconStartX - 4, iconStartY + selectedSlot * rowH - 5 + 2, 20);
            DrawQueue.queueWholeSprite(
                    313, iconStartX - 4,
                    iconStartY + selectedSlot * rowH - 5 + 2 + DrawQueue.getImageHeight(313), 20);
        }
        DrawQueue.queueWholeSprite(300, iconStartX, iconStartY + 5, 20);
        DrawQueue.queueWholeSprite(299, iconStartX, iconStartY + rowH + 5, 20);
        DrawQueue.queueWholeSprite(298, iconStartX - 2, iconStartY + (rowH << 1) + 5, 20);
        int tabIconW = DrawQueue.getImageWidth(322) / 6;
        // Three button backgrounds on the left, each with an icon from frames 3, 4 and 5 of image
        // 322, cut in six equal columns.
        for (int i = 0; i < 3; i++) {
            DrawQueue.queueWholeSprite(314, panelX + 15, iconStartY + rowH * i - 5, 20);
            DrawQueue.queueTransformedSprite(
                    314, panelX + 15, iconStartY + rowH * i + btnH - 5, 20, 1, 2000);
            DrawQueue.queueWholeSprite(
                    315, panelX + 15, iconStartY + rowH * i + (btnH << 1) - 14 - 5, 20);
            DrawQueue.queueSprite(322, panelX + 15 + (btnW - 17) / 2,
                    iconStartY + rowH * i + (charSpriteH - 39) / 2 + 5, tabIconW * (i + 3), 0, tabIconW, 39, 20);
        }
        // The list box height is a third of bodyHeight plus a twentieth, less 2; the scroll bar
        // uses the same height.
        int mainBoxH = bodyHeight / 3 + bodyHeight / 20 - 2;
        DrawQueue.queueRect(
                (byte) 1, panelX + panelWidth - tabW - 7, panelY + 21, tabW - 10, mainBoxH, true, 0, 2052717, 2000);
        if (mode == 0) {
            // Rebuild the item list only when the selected tab changes; an empty recipe tab leaves early.
            refresh:
            if (loadedTab != selectedSlot) {
                // loadedTab is updated before the rebuild, so even a tab that turns out empty is
                // not rebuilt again until the row changes.
                loadedTab = selectedSlot;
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
                // Tab 0 lists medicines from Hero.sharedMedicines first and materials from
                // Hero.sharedItems after them, each name followed by x and the count.
                if (tab <= 0) {
                    names = new String[Hero.sharedItems.keys.length];
                    itemKinds = new int[Hero.sharedItems.keys.length];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = MaterialLookup.getMaterialName(Hero.sharedItems.keys[i]) + " x" + Hero.sharedItems.getValue(Hero.sharedItems.keys[i]);
                        // Per-row tag values: 3 for shared items and 2 for shared skills. After
                        // the concatenation below, skills come first. itemKinds, itemIds,
                        // names and descriptions must stay in the same order because they are
                        // parallel arrays.
                        itemKinds[i] = 3;
                    }
                    descriptions = new String[Hero.sharedItems.keys.length];
                    for (int i = 0; i < descriptions.length; i++) {
                        descriptions[i] = MaterialLookup.getMaterialDescription(Hero.sharedItems.keys[i]);
                    }
                    String[] skillNames = new String[Hero.sharedMedicines.keys.length];
                    int[] skillKinds = new int[Hero.sharedMedicines.keys.length];
                    for (int i = 0; i < Hero.sharedMedicines.keys.length; i++) {
                        skillKinds[i] = 2;
                        skillNames[i] = PhysicRecord.getName(Hero.sharedMedicines.keys[i]) + " x" + Hero.sharedMedicines.getValue(Hero.sharedMedicines.keys[i]);
                    }
                    String[] skillDescriptions = new String[Hero.sharedMedicines.keys.length];
                    for (int i = 0; i < skillDescriptions.length; i++) {
                        skillDescriptions[i] = PhysicRecord.getDescription(Hero.sharedMedicines.keys[i]);
                    }

                    itemIds = UiUtil.concatIntArrays(Hero.sharedMedicines.keys, Hero.sharedItems.keys);
                    this.itemKinds = UiUtil.concatIntArrays(skillKinds, this.itemKinds);
                    names = UiUtil.concatStringArrays(skillNames, names);
                    descriptions = UiUtil.concatStringArrays(skillDescriptions, descriptions);
                } else if (tab == 1) {
                    // Tab 1 lists only items no party member is wearing; a worn weapon or item is
                    // left out by setting its id to -1.
                    int[] freeWeaponIds = new int[0];
                    for (int i = 0; i < Hero.weaponBag.ids.length; i++) {
                        int id = Hero.weaponBag.ids[i];
                        if (party != null) {
                            for (int j = 0; j < party.length; j++) {
                                // Leaves out any weaponBag entry that a party member already
                                // has in equipment slot 0.
                                if (party[j].getEquipment()[0] != null
                                        && party[j].getEquipment()[0].getId() ==
                                        Hero.weaponBag.ids[i]) {
                                    id = -1;
                                }
                            }
                        }
                        if (id != -1) {
                            freeWeaponIds = UiUtil.appendInt(freeWeaponIds, id);
                        }
                    }
                    String[] weaponNames = new String[freeWeaponIds.length];
                    equipKinds = new int[freeWeaponIds.length];
                    for (int i = 0; i < weaponNames.length; i++) {
                        int kind;
                        if ((kind = Hero.weaponBag.getTier(freeWeaponIds[i])) > 0) {
                            weaponNames[i] = "+" + kind + " " + Hero.weaponBag.getName(freeWeaponIds[i]);
                        } else {
                            weaponNames[i] = Hero.weaponBag.getName(freeWeaponIds[i]);
                        }
                        equipKinds[i] = 1;
                    }
                    descriptions = new String[freeWeaponIds.length];
                    for (int i = 0; i < descriptions.length; i++) {
                        WeaponInfo wi = (WeaponInfo) Hero.weaponBag.getItem(freeWeaponIds[i]);
                        descriptions[i] = WeaponInfo.describe(wi.getItemId(), wi.getTier());
                    }


                    int[] freeArmorIds = new int[0];
                    for (int i = 0; i < Hero.equipBag.ids.length; i++) {
                        int grade = EquipItem.parseGrade(Hero.equipBag.getRecordId(Hero.equipBag.ids[i]));
                        int id = Hero.equipBag.ids[i];
                        if (party != null) {
                            for (int j = 0; j < party.length; j++) {
                                // equipBag items are matched at equipment index grade - 2; a grade
                                // of -1 is never treated as worn.
                                if (grade != -1 && party[j].getEquipment()[grade - 2] != null
                                        && party[j].getEquipment()[grade - 2].getId() ==
                                        Hero.equipBag.ids[i]) {
                                    id = -1;
                                }
                            }
                        }
                        if (id != -1) {
                            freeArmorIds = UiUtil.appendInt(freeArmorIds, id);
                        }
                    }
                    String[] armorNames = new String[freeArmorIds.length];
                    int[] armorKinds = new int[freeArmorIds.length];
                    for (int i = 0; i < armorNames.length; i++) {
                        int kind;
                        if ((kind = Hero.equipBag.getTier(freeArmorIds[i])) > 0) {
                            armorNames[i] = "+" + kind + " " + Hero.equipBag.getName(freeArmorIds[i]);
                        } else {
                            armorNames[i] = Hero.equipBag.getName(freeArmorIds[i]);
                        }
                        armorKinds[i] = 4;
                    }

                    String[] armorDescriptions = new String[freeArmorIds.length];
                    for (int i = 0; i < armorDescriptions.length; i++) {
                        EquipItem armor = (EquipItem) Hero.equipBag.getItem(freeArmorIds[i]);
                        armorDescriptions[i] = EquipItem.describe(
                                armor.getItemId(), armor.getGrade());
                    }
                    itemIds = UiUtil.concatIntArrays(freeWeaponIds, freeArmorIds);
                    names = UiUtil.concatStringArrays(weaponNames, armorNames);
                    // Tags are 1 for weapon rows and 4 for armor rows (equipBag), in the same
                    // order as itemIds.
                    equipKinds = UiUtil.concatIntArrays(equipKinds, armorKinds);
                    descriptions = UiUtil.concatStringArrays(descriptions, armorDescriptions);
                } else if (tab == 2) {
                    int[] recipeIds;
                    // With no skills, the panel is hidden and the rest of the rebuild is skipped.
                    // loadedTab is already updated, so no retry happens until the tab changes.
                    if ((recipeIds = Hero.getSkillIds()).length == 0) {
                        detailPanel.infoLines = null;
                        detailPanel.infoText = null;
                        detailVisible = false;
                        break refresh;
                    }

                    itemIds = new int[0];
                    for (int i = 0; i < recipeIds.length; i++) {
                        // Only recipes whose type is below 4 are listed.
                        if (PhysicRecord.getType(recipeIds[i]) < 4) {
                            itemIds = UiUtil.appendInt(itemIds, recipeIds[i]);
                        }
                    }

                    names = new String[itemIds.length];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = PhysicRecord.getName(itemIds[i]);
                    }
                    descriptions = new String[itemIds.length];
                    for (int i = 0; i < descriptions.length; i++) {
                        // Recipe descriptions come from field 7 of the record looked up by the id
                        // as text.
                        descriptions[i] = PhysicRecord.lookupField(itemIds[i] + "", 7);
                    }
                }
                // A non-empty tab gets its list and description box; an empty one is hidden
                // instead.
                if (itemIds.length != 0) {
                    detailPanel.setInfo(
                            panelX + panelWidth - skillListW - 7, panelY + panelHeight - 97, skillListW - 10,
                            76, 2052717);
                    detailPanel.infoLines = descriptions;
                    detailPanel.infoText =
                            "补品：恢复气血和灵气的恢复道具。/n玉石：强化装备的玉石。/n咒符：攻击类型的咒符和使怪物变成宝箱的咒符。/n食材：用来制作补品的材料。";
                    // The list starts just left of the panel centre, bodyWidth / 3 + bodyWidth /
                    // 11 wide, with rows 17 px high.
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
            loadedTab = -2;
        }
        if (selectedSlot != -1 && mode == 0 && cursorSprite != null) {
            cursorSprite.draw(
                    iconStartX - 5 + DrawQueue.getImageWidth(313) - 12,
                    iconStartY + selectedSlot * rowH - 5 + DrawQueue.getImageHeight(313) * 3 / 2 +
                            8, 2000);
            if (cursorSprite.isFinished()) {
                cursorSprite.setFrame(0);
            }
        }
        // While detail text is shown the list is not painted. In mode 0 it shows the tab hint and
        // no selection highlight; in deeper modes it highlights the row and drops the hint.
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
                detailPanel.paint();
            }
        }

        if (mode == 2 || mode == 3) {
            // actionTab 2 selects the formula confirmation in mode 2 and the scrolling text in
            // mode 3. Otherwise the description frame takes precedence over choiceList.
            if (actionTab == 2) {
                if (mode == 2) {
                    drawConfirmDialog(selectedId);
                }
                if (mode == 3) {
                    drawScrollingLines();
                }
            } else if (detailShown) {
                drawTitledFrame(description);
            } else if (choiceList != null) {
                choiceList.paint();
            }
        }


        // The effect box appears after an item is used on a member; it shows a portrait, the HP
        // and MP text and eased bars.
        if (mode == 4 && cancelPending) {
            int cancelW = bodyWidth / 2;
            int cancelH = bodyHeight / 5 - 4;
            int cancelX = (ScreenCanvas.canvasWidth - cancelW) / 2;
            int cancelY = (ScreenCanvas.canvasHeight - cancelH) / 2;
            if (itemTarget != null) {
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
                if (itemTarget.name.equals("紫尘")) {
                    portraitX = 0;
                } else if (itemTarget.name.equals("浩泽")) {
                    portraitX = portraitW;
                } else if (itemTarget.name.equals("楚玥")) {
                    portraitX = portraitW << 1;
                }
                DrawQueue.queueSheetSprite(
                        322, cancelX + 5, cancelY + 10, portraitX, 0, portraitW, portraitH, 20, 0, 2000);

                int curMp = itemTarget.getCurMp();
                int curHp = itemTarget.getCurHp();
                // The gains are measured against savedHp and savedMp on the member.
                int hpDiff = itemTarget.getCurHp() - itemTarget.savedHp;
                int mpDiff = itemTarget.getCurMp() - itemTarget.savedMp;
                // Bars ease from the last value toward the current one. For example, with
                // savedHp 50 and curHp 110 (hpDiff 60), the shown HP is 70, then 80, then 110 as
                // countdown goes 3, 2, 1. The countdown != 0 checks prevent a division by zero on
                // the frame that reaches 0, where the actual value is kept.
                if (countdown > 0) {
                    countdown--;
                    if (hpDiff != 0 && countdown != 0) {
                        curHp = itemTarget.savedHp + hpDiff / countdown;
                    }
                    if (mpDiff != 0 && countdown != 0) {
                        curMp = itemTarget.savedMp + mpDiff / countdown;
                    }
                } else {
                    curMp = itemTarget.getCurMp();
                    curHp = itemTarget.getCurHp();
                }
                // The text shows the real values at once; only the bars use the eased numbers.
                UiUtil.drawDigitString(
                        itemTarget.getCurHp() + "/" + itemTarget.getMaxHp(), cancelX - 5 + 40, cancelY + cancelH - 53, 0);
                int barTx = cancelX - 5 + 30;
                int barTy = cancelY + cancelH - 44;
                DrawQueue.queueRect((byte) 1, barTx, barTy, 90, 9, true, 20, 0, 2000);
                UiUtil.drawBar(cancelX - 5 + 30 + 1, cancelY + cancelH - 44 + 1, curHp, itemTarget.getMaxHp(), 0, itemTarget);
                UiUtil.drawDigitString(
                        itemTarget.getCurMp() + "/" + itemTarget.getMaxMp(), cancelX - 5 + 40, cancelY + cancelH - 53 + 22,
                        0);
                barTx = cancelX - 5 + 30;
                barTy = cancelY + cancelH - 44 + 22;
                DrawQueue.queueRect((byte) 1, barTx, barTy, 90, 9, true, 20, 0, 2000);
                UiUtil.drawBar(cancelX - 5 + 30 + 1, cancelY + cancelH - 44 + 1 + 22, curMp, itemTarget.getMaxMp(), 1, itemTarget);
                // On the frame countdown reaches 0 the gain message is shown once, the saved
                // values are zeroed and countdown becomes -1 so the message is not repeated.
                if (countdown == 0) {
                    countdown = -1;
                    itemTarget.savedHp = 0;
                    itemTarget.savedMp = 0;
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
     * Paints the help tab: six fixed labels on the left, with the highlighted one in dark text,
     * and a bubble on the right showing helpTexts for the row.
     */
    private void drawTabList() {
        int tabTextPadding;
        // tabTextPadding is the row pitch, the height of image 290 plus 2, and tabRowH the offset
        // that centres the text in a row.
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
        // While helpTexts is null the message script's init function is called and the bubble
        // stays empty on that frame.
        if (helpTexts == null) {
            (DrawQueue.loadMedia("/gamess/message.s", BeginMidlet.getInstance())).callFunctionByName("init");

        } else {
            // With the tab bar focused the row is -1, so the first help text is shown.
            if (selectedSlot == -1) {
                UiUtil.drawScrollingText(
                        helpTexts[0], bubbleX + 10, bubbleY + 10, bubbleW - 20, bubbleH - 20, 0, 5426893);
            } else {
                UiUtil.drawScrollingText(
                        helpTexts[selectedSlot], bubbleX + 10, bubbleY + 10, bubbleW - 20, bubbleH - 20, 0, 5426893);
            }

        }
    }

	/**
	 * Paints the skills tab and, on the way, sets selectedId for the focused skill row, which
	 * handleInput reads on the next confirm. It also draws the upgrade dialog, closing it itself
	 * when the skill is at its limit or cannot be upgraded, and computes upgradeCost from the
	 * required experience.
	 */
	private void drawMemberSlots() {

		final int frameWidth = DrawQueue.getImageWidth(284);
		final int frameHeight = DrawQueue.getImageHeight(284);
		final int rightColWidth = DrawQueue.getImageWidth(296);
		final int barHeight = DrawQueue.getImageHeight(314);
		final int barWidth = DrawQueue.getImageWidth(314);
		final int iconHeight = DrawQueue.getImageHeight(322);
		DrawQueue.getImageWidth(322);
		final int rowHeight = (this.panelHeight - 20) / 3;
		final int panelRightX = this.panelX + this.panelWidth - 15
				- rightColWidth - frameWidth;
		int panelTopY = this.panelY + (rowHeight - frameHeight) / 2 + 10;

		// highlight the selected member (mode 0) or the focused row (other modes)
		for (int row = 0; row < 3; row++) {
			// Same highlight rule as the equipment page: selectedSlot in mode 0, focusRow
			// otherwise.
			if (this.mode >= 0) {
				int highlightRow = -1;
				if (this.mode == 0) {
					if (row == this.selectedSlot) {
						highlightRow = this.selectedSlot;
					}
				} else if (row == this.focusRow) {
					highlightRow = this.focusRow;
				}

				if (highlightRow >= 0) {
					DrawQueue.queueWholeSprite(313, panelRightX + 15, panelTopY + highlightRow * rowHeight + 2, 20);
					DrawQueue.queueWholeSprite(313, panelRightX + 15, panelTopY + highlightRow * rowHeight + 2 + DrawQueue.getImageHeight(313), 20);
				}
			}
		}

		// Each member row gets a frame and arrow column chosen by id in the same way as the
		// equipment page.
		if (this.party.length >= 1) {
			int frameImage;
			int iconColumn;
			if (this.party[0].getId() == 101) {
				frameImage = 285;
				iconColumn = 1;
			} else if (this.party[0].getId() == 102) {
				frameImage = 286;
				iconColumn = 0;
			} else {
				frameImage = 284;
				iconColumn = 2;
			}

			DrawQueue.queueWholeSprite(frameImage, panelRightX, panelTopY, 20);
			DrawQueue.queueWholeSprite(314, this.panelX + 10, panelTopY, 20);
			DrawQueue.queueTransformedSprite(314, this.panelX + 10, panelTopY + barHeight, 20, 1, 2000);
			DrawQueue.queueWholeSprite(315, this.panelX + 10, panelTopY + (barHeight << 1) - 14, 20);
			DrawQueue.queueSprite(322, this.panelX + 10 + (barWidth - 17) / 2, panelTopY + (frameHeight - iconHeight) / 2, iconColumn * 17, 0, 17, iconHeight, 20);
			int variant;
			if ((variant = this.party[0].getVariant()) == 0) {
				DrawQueue.queueSprite(327, this.panelX + 15, panelTopY, 0, 0, 15, 15, 20);
			} else {
				DrawQueue.queueSprite(327, this.panelX + 15, panelTopY, 15, 0, 15, 15, 20);
			}
		}

		if (this.party.length >= 2) {
			int frameImage;
			int iconColumn;
			if (this.party[1].getId() == 101) {
				frameImage = 285;
				iconColumn = 1;
			} else if (this.party[1].getId() == 102) {
				frameImage = 286;
				iconColumn = 0;
			} else {
				frameImage = 284;
				iconColumn = 2;
			}

			DrawQueue.queueWholeSprite(frameImage, panelRightX, panelTopY + rowHeight, 20);
			DrawQueue.queueWholeSprite(314, this.panelX + 10, panelTopY + rowHeight, 20);
			DrawQueue.queueTransformedSprite(314, this.panelX + 10, panelTopY + rowHeight + barHeight, 20, 1, 2000);
			DrawQueue.queueWholeSprite(315, this.panelX + 10, panelTopY + rowHeight + (barHeight << 1) - 14, 20);
			DrawQueue.queueSprite(322, this.panelX + 10 + (barWidth - 17) / 2, panelTopY + rowHeight + (frameHeight - iconHeight) / 2, iconColumn * 17, 0, 17, iconHeight, 20);
			int variant;
			if ((variant = this.party[1].getVariant()) == 0) {
				DrawQueue.queueSprite(327, this.panelX + 15, panelTopY + rowHeight, 0, 0, 15, 15, 20);
			} else {
				DrawQueue.queueSprite(327, this.panelX + 15, panelTopY + rowHeight, 15, 0, 15, 15, 20);
			}
		}

		if (this.party.length >= 3) {
			int frameImage;
			int iconColumn;
			if (this.party[2].getId() == 101) {
				frameImage = 285;
				iconColumn = 1;
			} else if (this.party[2].getId() == 102) {
				frameImage = 286;
				iconColumn = 0;
			} else {
				frameImage = 284;
				iconColumn = 2;
			}

			DrawQueue.queueWholeSprite(frameImage, panelRightX, panelTopY + (rowHeight << 1), 20);
			DrawQueue.queueWholeSprite(314, this.panelX + 10, panelTopY + (rowHeight << 1), 20);
			DrawQueue.queueTransformedSprite(314, this.panelX + 10, panelTopY + (rowHeight << 1) + barHeight, 20, 1, 2000);
			DrawQueue.queueWholeSprite(315, this.panelX + 10, panelTopY + (rowHeight << 1) + (barHeight << 1) - 14, 20);
			DrawQueue.queueSprite(322, this.panelX + 10 + (barWidth - 17) / 2, panelTopY + (rowHeight << 1) + (frameHeight - iconHeight) / 2, iconColumn * 17, 0, 17, iconHeight, 20);
			int variant;
			if ((variant = this.party[2].getVariant()) == 0) {
				DrawQueue.queueSprite(327, this.panelX + 15, panelTopY + (rowHeight << 1), 0, 0, 15, 15, 20);
			} else {
				DrawQueue.queueSprite(327, this.panelX + 15, panelTopY + (rowHeight << 1), 15, 0, 15, 15, 20);
			}
		}

		final int infoX = this.panelX + this.panelWidth - rightColWidth - 10;
		final int infoY = this.panelY + 20;

		DrawQueue.queueWholeSprite(260, infoX, infoY + 3, 20);
		DrawQueue.queueTransformedSprite(260, infoX + 50, infoY + 3, 20, 2, 2000);
		// Falls back to the first member, so party must hold at least one entry here even though
		// the row drawing above checks the length.
		if (hero == null || tabBarFocused) {
			hero = party[0];
		}
		// The header image, 303 or 304, follows the hero's variant.
		int heroVariant;
		if ((heroVariant = hero.getVariant()) == 0) {
			DrawQueue.queueWholeSprite(303, infoX + 31, infoY + 3, 3);
		} else {
			DrawQueue.queueWholeSprite(304, infoX + 31, infoY + 3, 3);
		}
		int[] skillIds = { -1, -1, -1, -1, -1, -1 };
		int[] skillLevels = { -1, -1, -1, -1, -1, -1 };
		// Variant 0 lists passive skills and any other value active skills; up to six ids and
		// their levels are copied, and the rest stay -1.
		if (hero.getVariant() == 0) {
			for (int i = 0; i < hero.listPassiveSkills().length; ++i) {
				skillIds[i] = hero.listPassiveSkills()[i];
				skillLevels[i] = hero.getSkills().getExtra(hero.listPassiveSkills()[i]);
			}
		} else {
			for (int i = 0; i < hero.listActiveSkills().length; ++i) {
				skillIds[i] = hero.listActiveSkills()[i];
				skillLevels[i] = hero.getSkills().getExtra(hero.listActiveSkills()[i]);
			}
		}
		for (int i = 0; i < 3; i++) {
			if (this.mode == 1 && this.selectedSlot == i) {
				UiUtil.drawPanel(290, infoX, infoY + 20 + i * 30, 112, 8);
			} else {
				UiUtil.drawPanel(291, infoX, infoY + 20 + i * 30, 112, 8);
			}
		}

		String descriptionText = "无";
		if (this.mode == 0) {
			descriptionText = "选择角色";
		}
		// Rows 0 to 2 are skills and row 3 is the form switch, which gets only a description and
		// no label.
		for (int i = 0; i < 4; i++) {
			String label = null;
			if (skillIds[i] == -1) {
				label = "无";
			} else {
				label = SkillTable.getName(skillIds[i]) + "(" + skillLevels[i] + ")";
			}
			if (this.mode == 1 && this.selectedSlot == i) {
				// the fourth row is the form switch, not a skill
				if (i == 3) {
					if (hero.getVariant() == 1) {
						descriptionText = "吐纳运功转化为武能形态。";
					} else {
						descriptionText = "吐纳运功转化为玄术形态。";
					}
				} else {
					// Stores the focused skill for the upgrade dialog further down in this same
					// pass, which reads selectedId. This must happen before that block runs.
					this.selectedId = skillIds[this.selectedSlot];
					DrawQueue.queueText(label, infoX + 56, infoY + 20 + i * 30
							+ (28 - ScreenCanvas.fontHeight) / 2, 17, 257, 2000);
					if (skillIds[i] != -1) {
						// The description for the focused skill is built from its id and level; an
						// empty row reads 无.
						descriptionText = SkillTable.buildDescription(this.selectedId, skillLevels[this.selectedSlot]);
					} else {
						descriptionText = "无";
					}
				}
			} else if (i != 3) {
				DrawQueue.queueText(label, infoX + 56, infoY + 20 + i * 30
						+ (28 - ScreenCanvas.fontHeight) / 2, 17, 8646139, 2000);
			}
		}

		final int formIconWidth = DrawQueue.getImageWidth(326);
		final int formIconOffsetY = ScreenCanvas.canvasHeight / 3 + 9;
		final int formIconFrameHeight = DrawQueue.getImageHeight(326) / 6;
		// The form icon takes frame 1 or 5 of image 326 for variant 0 and frame 0 or 4 otherwise,
		// the lower number while row 3 is focused.
		if (heroVariant == 0) {
			if (this.mode == 1 && this.selectedSlot == 3) {
				DrawQueue.queueSprite(326, this.panelX + this.panelWidth - 14, infoY + formIconOffsetY, 0, formIconFrameHeight, formIconWidth, formIconFrameHeight, 24);
			} else {
				DrawQueue.queueSprite(326, this.panelX + this.panelWidth - 14, infoY + formIconOffsetY, 0, formIconFrameHeight * 5, formIconWidth, formIconFrameHeight, 24);
			}
		} else if (this.mode == 1 && this.selectedSlot == 3) {
			DrawQueue.queueSprite(326, this.panelX + this.panelWidth - 14, infoY + formIconOffsetY, 0, 0, formIconWidth, formIconFrameHeight, 24);
		} else {
			DrawQueue.queueSprite(326, this.panelX + this.panelWidth - 14, infoY + formIconOffsetY, 0, formIconFrameHeight << 2, formIconWidth, formIconFrameHeight, 24);
		}

		final int boxX = infoX + 2;
		final int boxY = infoY + ScreenCanvas.canvasHeight / 4 + ScreenCanvas.canvasHeight / 6;
		final int boxWidth = rightColWidth - 10;
		final int boxHeight = this.panelY + this.panelHeight - infoY - ScreenCanvas.canvasHeight / 2 + 7;

		DrawQueue.queueRect(
				(byte) 1,
				boxX,
				boxY,
				boxWidth,
				boxHeight,
				true,
				0,
				2052717,
				2000
				);

		// The description text is hidden while a detail frame is drawn on top.
		if (!detailShown) {
			UiUtil.drawScrollingText(descriptionText, boxX + 4, boxY, boxWidth, boxHeight, 20, 5424589);
		}

		if (this.mode == 0 && this.selectedSlot != -1 && this.cursorSprite != null) {
			this.cursorSprite.draw(panelRightX + 10 + DrawQueue.getImageWidth(313) - 12, panelTopY + this.selectedSlot * rowHeight + 2 + 8 + DrawQueue.getImageHeight(313) * 3 / 2, 2000);
			if (this.cursorSprite.isFinished()) {
				this.cursorSprite.setFrame(0);
			}
		}

		// In modes 2 and 3 the detail frame takes precedence and returns early, so the upgrade
		// dialog and choiceList are not drawn while it is shown.
		if (this.mode == 2 || this.mode == 3) {
			if (this.detailShown) {
				this.drawTitledFrame(this.description);
				return;
			}
			if (this.upgradePrompt) {
				// skill upgrade confirmation dialog
				final int skillId = this.selectedId;
				int dialogWidth = this.bodyWidth * 3 / 4;
				int dialogHeight = this.bodyHeight / 2;
				int dialogX = (ScreenCanvas.canvasWidth - dialogWidth) / 2;
				int dialogY = (ScreenCanvas.canvasHeight - dialogHeight) / 2;
				if (DrawQueue.config2 != null) {
					DrawQueue.config2.draw(dialogX, dialogY, dialogWidth, dialogHeight);
				}
				if (DrawQueue.config4 != null) {
					DrawQueue.config4.draw(dialogX, dialogY, dialogWidth, dialogHeight);
				}

				int textY = dialogY + 15;
				int skillLevel = this.hero.skills.getExtra(skillId);

				// These checks run on every frame the prompt is open, so a skill at its limit or
				// not owned closes the prompt before it is ever drawn.
				if (skillLevel >= SkillTable.getColumn7Ints(skillId).length + 1) {
					BeginMidlet.showMessage("升级已到极限", 50, 50);
					this.yesSelected = false;
					this.upgradePrompt = false;
					this.mode = 1;
				} else if (skillLevel == 0) {
					this.yesSelected = false;
					this.upgradePrompt = false;
					this.mode = 1;
				} else {
					final int[] expRequirements = SkillTable.getColumn7Ints(skillId);
					// A column 7 list of a single 0 means no upgrade; any other list shows the
					// cost for the current level, clamped to the last entry.
					if (expRequirements.length != 1 || expRequirements[0] != 0) {
						if (skillLevel > expRequirements.length) {
							skillLevel = expRequirements.length;
						}
						int requiredExp = expRequirements[skillLevel - 1];
						String expText = "升级需要经验" + requiredExp;
						DrawQueue.queueText(expText, ScreenCanvas.canvasWidth / 2, textY, 17, 8776955, 2000);
						textY += 28;
						// The gold fee is three fifths of the experience cost, rounded down: 500
						// experience costs 300 gold. handleInput charges this value on confirm.
						this.upgradeCost = requiredExp * 3 / 5;
						String silverText = "升级需要银两" + this.upgradeCost;
						DrawQueue.queueText(silverText, ScreenCanvas.canvasWidth / 2, textY, 17, 8776955, 2000);
						String confirmText = "是否升级" + SkillTable.getName(skillId);
						textY += 28;
						DrawQueue.queueText(confirmText, ScreenCanvas.canvasWidth / 2, textY, 17, 8776955, 2000);
						int yesColor = 8776955;
						int noColor = 8776955;
						if (this.yesSelected) {
							yesColor = 0;
							DrawQueue.queueRect((byte) 1, dialogX + 5, dialogY + dialogHeight - 33, 30, 28, true, 20, 15440646, 2000);
						} else {
							noColor = 0;
							DrawQueue.queueRect((byte) 1, dialogWidth - 35 + dialogX, dialogY + dialogHeight - 33, 30, 28, true, 20, 15440646, 2000);
						}

						DrawQueue.queueText("是", dialogX + 10 + 2, dialogY + dialogHeight - (33 - ScreenCanvas.fontHeight) / 2, 36, yesColor, 2000);
						DrawQueue.queueText("否", dialogWidth - 23 + dialogX, dialogY + dialogHeight - (33 - ScreenCanvas.fontHeight) / 2, 36, noColor, 2000);
						return;
					}
					BeginMidlet.showMessage("技能没有升级的功能", 50, 50);
					this.yesSelected = false;
					this.upgradePrompt = false;
					this.mode = 1;
				}
			} else if (this.choiceList != null) {
				this.choiceList.paint();
			}
		}
	}

	/**
	 * Fills statValues with the candidate item's stats and statMarkers with comparison markers. A
	 * marker of 0 means the candidate is higher, 1 means lower, and -1 means equal or not
	 * compared. statValues must already hold six entries.
	 */
	private void computeStatDeltas(int index) {
		this.statMarkers = new int[] { -1, -1, -1, -1, -1,
				-1 };
		// Slot 1 compares against equipment[0] using weaponBag. Every other slot uses
		// equipBag and equipment[selectedSlot - 1], so selectedSlot must be at least 1 there.
		if (this.selectedSlot == 1) {
			this.statValues[0] = WeaponInfo.getAttack(Hero.weaponBag.getRecordId(index));
			this.statValues[1] = 0;
			this.statValues[2] = WeaponInfo.getMagicAttack(Hero.weaponBag.getRecordId(index));
			this.statValues[3] = 0;
			this.statValues[4] = 0;
			this.statValues[5] = 0;
			if (this.hero != null) {
				// An empty weapon slot counts as an improvement in both attack values.
				if (this.hero.equipment[0] == null) {
					this.statMarkers[0] = 0;
					this.statMarkers[2] = 0;
					return;
				}
				if (this.statValues[0] > WeaponInfo.getAttack(this.hero.equipment[0].getItemId())) {
					this.statMarkers[0] = 0;
				} else if (this.statValues[0] < WeaponInfo.getAttack(this.hero.equipment[0].getItemId())) {
					this.statMarkers[0] = 1;
				}
				if (this.statValues[2] > WeaponInfo.getMagicAttack(this.hero.equipment[0].getItemId())) {
					this.statMarkers[2] = 0;
					return;
				} else if (this.statValues[2] < WeaponInfo.getMagicAttack(this.hero.equipment[0].getItemId())) {
					this.statMarkers[2] = 1;
					return;
				}

			}

		} else {
			this.statValues[0] = 0;
			this.statValues[1] = EquipItem.getDefense(Hero.equipBag.getRecordId(index));
			this.statValues[2] = 0;
			this.statValues[3] = EquipItem.getImmortalDefense(Hero.equipBag.getRecordId(index));
			this.statValues[4] = EquipItem.getAgility(Hero.equipBag.getRecordId(index));
			this.statValues[5] = EquipItem.getStepSpeed(Hero.equipBag.getRecordId(index));
			if (this.hero != null) {
				// An empty slot counts as an improvement in all four values an equipBag item has.
				if (this.hero.equipment[this.selectedSlot - 1] == null) {
					this.statMarkers[1] = 0;
					this.statMarkers[3] = 0;
					this.statMarkers[4] = 0;
					statMarkers[5] = 0;
					return;
				}
				// Each value is compared separately; an equal value leaves its marker at -1.
				if (this.statValues[1] > EquipItem.getDefense(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.statMarkers[1] = 0;
				} else if (this.statValues[1] < EquipItem.getDefense(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.statMarkers[1] = 1;
				}
				if (this.statValues[3] > EquipItem.getImmortalDefense(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.statMarkers[3] = 0;
				} else if (this.statValues[3] < EquipItem.getImmortalDefense(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.statMarkers[3] = 1;
				}
				if (this.statValues[4] > EquipItem.getAgility(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.statMarkers[4] = 0;
				} else if (this.statValues[4] < EquipItem.getAgility(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.statMarkers[4] = 1;
				}
				if (this.statValues[5] > EquipItem.getStepSpeed(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.statMarkers[5] = 0;
					return;
				}
				if (this.statValues[5] < EquipItem.getStepSpeed(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.statMarkers[5] = 1;
				}
			}
		}
	}


	/**
	 * Draws the stat box under the equipment slots: two frames, a header image and, in modes 1 and
	 * 2, six stat values with arrows from statMarkers.
	 */
	private void drawStatPanel() {
		int leftX = this.panelX + this.panelWidth - this.bodyWidth / 2 - 10;
		// delay counts down one per frame, and only at 0 is the clip rectangle cleared.
		if (this.delay > 0) {
			--this.delay;
		} else {
			DrawQueue.clearClipRect();
		}
		int titleY = this.panelY + this.panelHeight - this.bodyHeight / 3 + 2;
		int infoWidth = this.bodyWidth / 2 - 6;
		int titleHeight = this.bodyHeight / 16 - 2;
		int statY = this.panelY + this.panelHeight - this.bodyHeight / 4 - 6;
		int statHeight = this.bodyHeight / 4 - 10;

		DrawQueue.config3.setColor(14737632);
		DrawQueue.config3.draw(leftX, titleY, infoWidth, titleHeight);

		DrawQueue.config3.setColor(2118508);
		DrawQueue.config3.draw(leftX, statY, infoWidth, statHeight);

		DrawQueue.queueWholeSprite(295, leftX + this.bodyHeight / 4 - 2, titleY + 4, 20);
		if (this.mode != 1 && this.mode != 2) {
			return;
		}
		// Overwrites the candidate values from computeStatDeltas with the hero's own stats. The
		// arrows still come from statMarkers.
		this.statValues[0] = this.hero.getEvade() + this.hero.weaponAttack;
		this.statValues[1] = this.hero.getDefense();
		this.statValues[2] = this.hero.spirit + this.hero.weaponMagic;
		this.statValues[3] = this.hero.getSpeed();
		this.statValues[4] = this.hero.getCritical();
		this.statValues[5] = this.hero.getResist();
		int iconX = leftX + 4;
		int rowY = this.panelY + this.panelHeight - this.bodyHeight / 4 - 3;
		int columnWidth = this.bodyWidth / 4 - 3;
		int rowStep = this.bodyHeight / 16 + 3;
		// Three rows of two cells; icons come from image 323 at frames 9, 11, 13 on the left and
		// 10, 12, 14 on the right.
		for (int i = 0; i < 3; i += 1) {
			DrawQueue.queueWholeSprite(289, iconX, rowY + i * rowStep, 20);
			DrawQueue.queueSprite(323, iconX + 4, rowY + i * rowStep + 3, 12 * (9 + (i << 1)), 0, 12, 12, 20);
			DrawQueue.queueWholeSprite(287, iconX + 22, rowY + i * rowStep + 1, 20);
			DrawQueue.queueWholeSprite(289, iconX + columnWidth - 2, rowY + i * rowStep, 20);
			DrawQueue.queueSprite(323, iconX + columnWidth + 2, rowY + i * rowStep + 3, 12 * (10 + (i << 1)), 0, 12, 12, 20);
			DrawQueue.queueWholeSprite(287, iconX + columnWidth + 20, rowY + i * rowStep + 1, 20);
		}

		// statValues index i is drawn in row i / 2 and in the left column when i is even, the
		// right column when odd.
		UiUtil.drawNumberAligned(this.statValues[0], iconX + 24, rowY + 4, 0);
		UiUtil.drawNumberAligned(this.statValues[1], iconX + columnWidth + 24, rowY + 4, 0);
		UiUtil.drawNumberAligned(this.statValues[2], iconX + 24, rowY + rowStep + 4, 0);
		UiUtil.drawNumberAligned(this.statValues[3], iconX + columnWidth + 24, rowY + rowStep + 4, 0);
		UiUtil.drawNumberAligned(this.statValues[4], iconX + 24, rowY + rowStep * 2 + 4, 0);
		UiUtil.drawNumberAligned(this.statValues[5], iconX + columnWidth + 24, rowY + rowStep * 2 + 4, 0);

		// up/down arrows showing how the candidate item compares to the equipped one
		if (this.selectedSlot != 6) {
			// Even indices use row i * rowStep / 2 - 3 and odd ones i * rowStep / 2 - 13, which
			// line up when rowStep is 20: index 2 gives 20 - 3 = 17 and index 3 gives 30 - 13 =
			// 17.
			for (int i = 0; i < this.statValues.length; i += 1) {
				if (this.statMarkers[i] == 0) {
					if (i % 2 == 0) {
						// Image 288 holds two 11 x 13 glyphs, the upper one for marker 0 and the
						// lower one for marker 1.
						DrawQueue.queueSheetSprite(288, iconX + 15, rowY + 3 + i * rowStep / 2 - 3, 0, 0, 11, 13, 20, 0, 2000);
					} else {
						DrawQueue.queueSheetSprite(288, iconX + columnWidth + 13, rowY + 3 + i * rowStep / 2 - 13, 0, 0, 11, 13, 20, 0, 2000);
					}
				} else if (this.statMarkers[i] == 1) {
					if (i % 2 == 0) {
						DrawQueue.queueSheetSprite(288, iconX + 15, rowY + 3 + i * rowStep / 2 - 3, 0, 13, 11, 13, 20, 0, 2000);
					} else {
						DrawQueue.queueSheetSprite(288, iconX + columnWidth + 13, rowY + 3 + i * rowStep / 2 - 13, 0, 13, 11, 13, 20, 0, 2000);
					}
				}
			}
		}
	}

   // Handles a key event for the current state and mode.
   public final void invoke(int key, int command, int index) {
      // The meaning of index and command depends on state and mode. In list states index is the
      // record id and command the row; in dialog states one of them is the chosen option or party
      // member.
      switch(this.state) {
         // State 1: back steps the candidate list and the option dialog back by one mode each.
         case 1:
            // back
            if(key == 524288) {
               if(this.mode == 2) {
                  this.mode = 1;
                  return;
               }
               if(this.mode == 3) {
                  this.mode = 2;
                  return;
               }
               break;
            }
            // confirm
            if(key == 131136) {
               // Confirm on a candidate opens its option dialog; actionTab keeps the slot and
               // selectedId the id for the option that follows.
               if(this.mode == 2) {
                  this.mode = 3;
                  this.actionTab = this.selectedSlot;
                  this.selectedId = index;
                  int equipped = 0;
                  // The candidate counts as equipped when its id equals the hero's current item in
                  // this slot, which turns the first option into unequip.
                  if(this.hero != null && this.hero.equipment[this.selectedSlot - 1] != null && index == this.hero.equipment[this.selectedSlot - 1].getId()) {
                     equipped = 1;
                  }

                  if(equipped != 0) {
                     if(this.actionTab == 1) {
                        // Sellable means a price other than -1 and a tier other than 2, which adds
                        // discard; a non-zero refine maximum adds refine. An unequipped, sellable,
                        // refinable weapon gets all four options.
                        if(WeaponInfo.getSellPrice(Hero.weaponBag.getRecordId(index)) != -1 && WeaponInfo.getTier(Hero.weaponBag.getRecordId(index)) != 2) {
                           if(WeaponInfo.getMaxRefine(Hero.weaponBag.getRecordId(index)) == 0) {
                              this.options = new String[] {"卸下", "丢弃", "详情"};
                           } else {
                              this.options = new String[] {"卸下", "祭炼", "丢弃", "详情"};
                           }
                        } else if(WeaponInfo.getMaxRefine(Hero.weaponBag.getRecordId(index)) == 0) {
                           this.options = new String[] {"卸下", "详情"};
                        } else {
                           this.options = new String[] {"卸下", "祭炼", "详情"};
                        }
                     } else if(EquipItem.getPrice(Hero.equipBag.getRecordId(index)) != -1 && EquipItem.getEnhanceTier(Hero.equipBag.getRecordId(index)) != 2) {
                        if(EquipItem.getRefineCount(Hero.equipBag.getRecordId(index)) == 0) {
                           this.options = new String[] {"卸下", "丢弃", "详情"};
                        } else {
                           this.options = new String[] {"卸下", "祭炼", "丢弃", "详情"};
                        }
                     } else if(EquipItem.getRefineCount(Hero.equipBag.getRecordId(index)) == 0) {
                        this.options = new String[] {"卸下", "详情"};
                     } else {
                        this.options = new String[] {"卸下", "祭炼", "详情"};
                     }
                  } else if(this.actionTab == 1) {
                     if(WeaponInfo.getSellPrice(Hero.weaponBag.getRecordId(index)) != -1 && WeaponInfo.getTier(Hero.weaponBag.getRecordId(index)) != 2) {
                        if(WeaponInfo.getMaxRefine(Hero.weaponBag.getRecordId(index)) == 0) {
                           this.options = new String[] {"装上", "丢弃", "详情"};
                        } else {
                           this.options = new String[] {"装上", "祭炼", "丢弃", "详情"};
                        }
                     } else if(WeaponInfo.getMaxRefine(Hero.weaponBag.getRecordId(index)) == 0) {
                        this.options = new String[] {"装上", "详情"};
                     } else {
                        this.options = new String[] {"装上", "祭炼", "详情"};
                     }
                  } else if(EquipItem.getPrice(Hero.equipBag.getRecordId(index)) != -1 && EquipItem.getEnhanceTier(Hero.equipBag.getRecordId(index)) != 2) {
                     if(EquipItem.getRefineCount(Hero.equipBag.getRecordId(index)) == 0) {
                        this.options = new String[] {"装上", "丢弃", "详情"};
                     } else {
                        this.options = new String[] {"装上", "祭炼", "丢弃", "详情"};
                     }
                  } else if(EquipItem.getRefineCount(Hero.equipBag.getRecordId(index)) == 0) {
                     this.options = new String[] {"装上", "详情"};
                  } else {
                     this.options = new String[] {"装上", "祭炼", "详情"};
                  }

                  this.showChoiceDialog(this.options);
                  return;
               }
               // Mode 3 acts on the option picked from the dialog; index is its row in options.
               if(this.mode == 3) {
                  // Options are matched by their text, so the dialog order can differ between
                  // items without changing what each one does.
                  if(this.options[index].equals("卸下")) {
                     if(this.actionTab == 1) {
                        // Unequip removes whatever the hero wears in this slot, at index actionTab
                        // - 1.
                        this.hero.unequipWeapon((WeaponInfo) this.hero.equipment[this.actionTab - 1]);
                     } else {
                        this.hero.unequipArmor((EquipItem) this.hero.equipment[this.actionTab - 1]);
                     }
                     this.mode = 1;
                     return;
                  }
                  if(this.options[index].equals("装上")) {
                     if(this.actionTab == 1) {
                        // On a level failure mode stays 3, so the option dialog remains open.
                        if(this.hero.getLevel() < WeaponInfo.getRequiredLevel(Hero.weaponBag.getRecordId(this.selectedId))) {
                           BeginMidlet.showMessage("人物等级不够", 0, 500);
                           return;
                        }
                        this.hero.equipWeapon((WeaponInfo) Hero.weaponBag.getItem(this.selectedId));
                     } else {
                        if(this.hero.getLevel() < EquipItem.getLevelOrNone(Hero.equipBag.getRecordId(this.selectedId))) {
                           BeginMidlet.showMessage("人物等级不够", 0, 500);
                           return;
                        }
                        this.hero.equipArmor((EquipItem) Hero.equipBag.getItem(this.selectedId));
                     }
                     this.mode = 1;
                     return;
                  }
                  if(this.options[index].equals("祭炼")) {
                     if(this.actionTab == 1) {
                        // Switching to state 5 always starts on the slot row with the selected
                        // record preloaded into slot 0 and tabIndex 4. enteredTab keeps
                        // that value.
                        this.state = 5;
                        this.mode = 0;
                        this.craftSelection[0] = this.selectedId;
                        this.refineLabels[0] = Hero.weaponBag.getName(this.selectedId);
                        int refineLevel = Hero.weaponBag.getTier(this.craftSelection[0]);
                        // success rate falls with the item's level, kept within 1..50
                        if(SmsSendScreen.lq) {
                           this.successRate = 100;
                        } else {
                           this.successRate = 70 - (refineLevel << 2);
                           if(this.successRate >= 50) {
                              this.successRate = 50;
                           }

                           if(this.successRate <= 1) {
                              this.successRate = 1;
                           }
                        }

                        this.amount = (100 - this.successRate) / 5;
                        // amount ends as the smaller of the dew needed and the owned count of
                        // item 15, and the label shows that smaller value. Needing 10 while owning
                        // 3 gives amount 3 and "仙露3".
                        this.refineLabels[2] = "仙露" + (this.amount = Hero.sharedItems.getValue(15) > this.amount ? this.amount : Hero.sharedItems.getValue(15));
                        this.craftType = 1;
                        this.selectedSlot = 0;
                        this.tabIndex = 4;
                        this.enteredTab = this.tabIndex;
                        return;
                     }
                     // Slot 5 items are refused for refining with a message, and the dialog stays
                     // open.
                     if(this.actionTab == 5) {
                        BeginMidlet.showMessage("饰品不能祭炼", 50, 50);
                        return;
                     }
                     this.state = 5;
                     this.mode = 0;
                     this.craftSelection[0] = this.selectedId;
                     this.refineLabels[0] = Hero.equipBag.getName(this.selectedId);
                     int refineLevel = Hero.equipBag.getTier(this.craftSelection[0]);
                     if(SmsSendScreen.lq) {
                        this.successRate = 100;
                     } else {
                        this.successRate = 70 - (refineLevel << 2);
                        if(this.successRate >= 50) {
                           this.successRate = 50;
                        }

                        if(this.successRate <= 1) {
                           this.successRate = 1;
                        }
                     }

                     // The dew needed on this path is (100 - successRate) / 5, as on the weapon
                     // path: each drop adds 5 to the chance, so a rate of 50 needs 10.
                     this.amount = (100 - this.successRate) / 5;
                     this.refineLabels[2] = "仙露" + (this.amount = Hero.sharedItems.getValue(15) > this.amount ? this.amount : Hero.sharedItems.getValue(15));
                     this.craftType = 4;
                     this.selectedSlot = 0;
                     this.tabIndex = 4;
                     this.enteredTab = this.tabIndex;
                     return;
                  }
                  // When the item is worn, shown by the first option being unequip, it is taken
                  // off before one unit is removed from its bag.
                  if(this.options[index].equals("丢弃")) {
                     if(this.actionTab == 1) {
                        if(this.options[0].equals("卸下")) {
                           this.hero.unequipWeapon((WeaponInfo) Hero.weaponBag.getItem(this.selectedId));
                        }
                        Hero.weaponBag.removeRecord(Hero.weaponBag.getItem(this.selectedId), 1);
                     } else {
                        if(this.options[0].equals("卸下")) {
                           this.hero.unequipArmor((EquipItem) Hero.equipBag.getItem(this.selectedId));
                        }
                        Hero.equipBag.removeRecord(Hero.equipBag.getItem(this.selectedId), 1);
                     }
                     this.mode = 1;
                     return;
                  }
                  // Details fill description and detailShown, and mode 4 shows them until back.
                  if(this.options[index].equals("详情")) {
                     if(this.actionTab == 1) {
                        this.buildWeaponText(this.selectedId);
                     } else {
                        this.buildArmorText(this.selectedId);
                     }
                     this.mode = 4;
                     return;
                  }
               }
               break;
            }
            // Up and down in the candidate list compare the newly highlighted id; other keys and
            // modes do nothing.
            if((key != 8200 && key != 16896) || this.mode != 2) {
               break;
            }
            this.computeStatDeltas(index);
            return;

         // State 2: back and confirm from the skill option dialog and the member list.
         case 2:
            if(key == 524288) {
               if(this.mode == 2) {
                  this.mode = 1;
                  return;
               }
               if(this.mode == 3) {
                  this.mode = 2;
                  return;
               }
               break;
            }
            if(key == 131136) {
               if(this.mode == 2) {
                  // In this mode command carries the option index, while in state 4 the option
                  // index arrives in index.
                  if(this.options[command].equals("使用")) {
                     // Only skills whose column 8 text is jx can be used. A column 9 value of 2
                     // asks for one member; any other value applies the effect to every member at
                     // once.
                     if(SkillTable.getColumn8Text(this.selectedId).equals("jx")) {
                        if(SkillTable.getColumn9Int(this.selectedId) == 2) {
                           this.mode = 3;
                           // The options are replaced by party names. The next confirm in mode 3
                           // then goes to applyHealing with the chosen member.
                           this.options = new String[this.party.length];
                           for(int i = 0; i < this.party.length; i++) {
                              this.options[i] = this.party[i].name;
                           }

                           this.showChoiceDialog(this.options);
                           return;
                        }
                        this.mode = 3;
                        for(int i = 0; i < this.party.length; i++) {
                           this.applyHealing(i);
                        }
                        return;
                     }
                     BeginMidlet.showMessage("没有加血的功能,不能使用", 0, 500);
                     return;
                  }
                  if(this.options[command].equals("升级")) {
                     this.mode = 3;
                     // Only a flag is set here; the upgrade itself is handled where
                     // upgradePrompt is read.
                     this.upgradePrompt = true;
                     return;
                  }
                  // Details build a text from the skill table: the level (0 shown as 1), the
                  // spirit cost for that level from column 11, and column 14 with the value from
                  // computeLevelValue inserted at its | mark. A skill with one column 7 entry
                  // shows column 14 as it is.
                  if(this.options[command].equals("详情")) {
                     this.mode = 3;
                     int skillId = this.selectedId;
                     this.detailShown = true;
                     int level = this.hero.skills.getExtra(skillId);
                     String text;
                     if(skillId == -1) {
                        text = "";
                     } else {
                        if(level == 0) {
                           level = 1;
                        }

                        String prefix = "";
                        String skillName = SkillTable.getName(skillId);
                        int[] expTable;
                        if((expTable = SkillTable.getColumn7Ints(skillId)).length == 1) {
                           text = SkillTable.getColumn14Text(skillId);
                        } else {
                           String[] descParts = UiUtil.splitByChar(SkillTable.getColumn14Text(skillId), '|');
                           String[] costs;
                           String detail;
                           if((costs = SkillTable.getColumn11Parts(skillId)).length > 1) {
                              String cost;
                              // Cost entries are picked by level - 1 and clamped to the last
                              // entry: with three entries, level 5 uses the third.
                              if(level - 1 > costs.length - 1) {
                                 cost = costs[costs.length - 1];
                              } else {
                                 cost = costs[level - 1];
                              }

                              if(descParts.length == 1) {
                                 detail = prefix
                                       + skillName
                                       + " 当前等级"
                                       + level
                                       + "/n消耗" + cost + "灵气/n"
                                       + SkillTable.getColumn14Text(skillId);
                              } else {
                                 detail = prefix
                                       + skillName
                                       + " 当前等级"
                                       + level
                                       + "/n消耗" + cost + "灵气/n"
                                       + descParts[0]
                                       + SkillTable.computeLevelValue(skillId, level)
                                       + descParts[1];
                              }
                           } else if(descParts.length == 1) {
                              detail = prefix
                                    + skillName
                                    + " 当前等级"
                                    + level
                                    + "/n消耗" + costs[0] + "灵气/n"
                                    + SkillTable.getColumn14Text(skillId);
                           } else {
                              detail = prefix
                                    + skillName
                                    + " 当前等级"
                                    + level
                                    + "/n消耗" + costs[0] + "灵气/n"
                                    + descParts[0]
                                    + SkillTable.computeLevelValue(skillId, level)
                                    + descParts[1];
                           }

                           // A second block describes the next step: the successor at level 1 when
                           // the skill is on its last level and has one, otherwise the same skill
                           // at level + 1, each with the experience from expTable[level - 1].
                           if(expTable.length > 1) {
                              if(level == expTable.length) {
                                 // at the last level the next entry is the follow-up skill, if any
                                 int nextSkillId;
                                 if((nextSkillId = SkillTable.parseColumn4Int(skillId)) != -1) {
                                    String nextName = SkillTable.getName(nextSkillId);
                                    String[] nextDescParts = UiUtil.splitByChar(SkillTable.getColumn14Text(nextSkillId), '|');
                                    if(costs.length > 1) {
                                       String nextCost;
                                       int requiredExp;
                                       if(level - 1 > costs.length - 1) {
                                          nextCost = costs[costs.length - 1];
                                          requiredExp = expTable[level - 1];
                                       } else {
                                          nextCost = costs[level - 1];
                                          requiredExp = expTable[level - 1];
                                       }

                                       if(nextDescParts.length == 1) {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + 1
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + costs[0] + "灵气/n"
                                                + SkillTable.getColumn14Text(nextSkillId);
                                       } else {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + 1
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + nextCost + "灵气/n"
                                                + nextDescParts[0]
                                                + SkillTable.computeLevelValue(nextSkillId, 1)
                                                + nextDescParts[1];
                                       }
                                    } else {
                                       int requiredExp;
                                       if(level - 1 > expTable.length - 1) {
                                          requiredExp = expTable[expTable.length - 1];
                                       } else {
                                          requiredExp = expTable[level - 1];
                                       }

                                       if(nextDescParts.length == 1) {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + 1
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + costs[0] + "灵气/n"
                                                + SkillTable.getColumn14Text(nextSkillId);
                                       } else {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + 1
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + costs[0] + "灵气/n"
                                                + nextDescParts[0]
                                                + SkillTable.computeLevelValue(nextSkillId, 1)
                                                + nextDescParts[1];
                                       }
                                    }
                                 } else {
                                    String nextName = skillName;
                                    if(costs.length > 1) {
                                       String nextCost;
                                       int requiredExp;
                                       if(level - 1 > costs.length - 1) {
                                          nextCost = costs[costs.length - 1];
                                          requiredExp = expTable[level - 1];
                                       } else {
                                          nextCost = costs[level - 1];
                                          requiredExp = expTable[level - 1];
                                       }

                                       if(descParts.length == 1) {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + (level + 1)
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + nextCost + "灵气/n"
                                                + SkillTable.getColumn14Text(skillId);
                                       } else {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + (level + 1)
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + nextCost + "灵气/n"
                                                + descParts[0]
                                                + SkillTable.computeLevelValue(skillId, level + 1)
                                                + descParts[1];
                                       }
                                    } else {
                                       int requiredExp = expTable[level - 1];
                                       if(descParts.length == 1) {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + (level + 1)
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + costs[0] + "灵气/n"
                                                + SkillTable.getColumn14Text(skillId);
                                       } else {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + (level + 1)
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + costs[0] + "灵气/n"
                                                + descParts[0]
                                                + SkillTable.computeLevelValue(skillId, level + 1)
                                                + descParts[1];
                                       }
                                    }
                                 }
                              } else if(level != expTable.length + 1 && level < expTable.length) {
                                 String nextName = skillName;
                                 if(costs.length > 1) {
                                    String nextCost;
                                    int requiredExp;
                                    if(level - 1 > costs.length - 1) {
                                       nextCost = costs[costs.length - 1];
                                       requiredExp = expTable[level - 1];
                                    } else {
                                       nextCost = costs[level - 1];
                                       requiredExp = expTable[level - 1];
                                    }

                                    if(descParts.length == 1) {
                                       detail = detail
                                             + "/n /n "
                                             + nextName + " 下一等级"
                                             + (level + 1)
                                             + "/n升级需要经验" + requiredExp
                                             + "/n消耗" + nextCost + "灵气/n"
                                             + SkillTable.getColumn14Text(skillId);
                                    } else {
                                       detail = detail
                                             + "/n /n "
                                             + nextName + " 下一等级"
                                             + (level + 1)
                                             + "/n升级需要经验" + requiredExp
                                             + "/n消耗" + nextCost + "灵气/n"
                                             + descParts[0]
                                             + SkillTable.computeLevelValue(skillId, level + 1)
                                             + descParts[1];
                                    }
                                 } else {
                                    int requiredExp = expTable[level - 1];
                                    if(descParts.length == 1) {
                                       detail = detail
                                             + "/n /n "
                                             + nextName + " 下一等级"
                                             + (level + 1)
                                             + "/n升级需要经验" + requiredExp
                                             + "/n消耗" + costs[0] + "灵气/n"
                                             + SkillTable.getColumn14Text(skillId);
                                    } else {
                                       detail = detail
                                             + "/n /n "
                                             + nextName + " 下一等级"
                                             + (level + 1)
                                             + "/n升级需要经验" + requiredExp
                                             + "/n消耗" + costs[0] + "灵气/n"
                                             + descParts[0]
                                             + SkillTable.computeLevelValue(skillId, level + 1)
                                             + descParts[1];
                                    }
                                 }
                              }
                           }
                           text = detail;
                        }
                     }

                     // The text is kept for display while detailShown is set. Back from mode 3
                     // in state 4 clears both.
                     this.description = text;
                     return;
                  }
                  break;
               }
               // detailShown blocks this path while a detail text is open. Otherwise index is
               // the party member picked from the name list built above.
               if(this.mode == 3 && !this.detailShown) {
                  this.applyHealing(index);
                  return;
               }
            }
            break;

         // The help tab takes no list callbacks.
         case 3:
            return;

         case 4:
            // These are separate ifs, not else-ifs, but each step lowers the mode. A single back
            // press therefore moves exactly one level: 1 to 0, 2 to 1, or 3 to 2.
            if(key == 524288) {
               if(this.mode == 1) {
                  this.mode = 0;
               }

               if(this.mode == 2) {
                  this.mode = 1;
               }

               // Leaving mode 3 also clears the detail flag and text. Without this, a later
               // mode-3 confirm would still be treated as a detail view and skip applying the
               // item.
               if(this.mode == 3) {
                  this.mode = 2;
                  this.detailShown = false;
                  this.description = null;
                  return;
               }
               break;
            }
            if(key == 131136) {
               if(this.mode == 1) {
                  this.mode = 2;
                  this.actionTab = this.selectedSlot;
                  this.selectedId = index;
                  this.selectedRow = command;
                  // Tab 0 options follow the row's tag: materials are discard-only, medicines of
                  // type 3 or more other than 11 are discard-only, and the rest can also be used.
                  if(this.actionTab == 0) {
                     if(this.itemKinds[this.selectedRow] == 3) {
                        // Materials with durability -1 cannot be discarded, so no dialog opens and the
                        // mode returns to 1.
                        if(MaterialLookup.getMaterialDurability(this.selectedId) == -1) {
                           this.mode = 1;
                           return;
                        }

                        this.itemOptions = new String[] {"丢弃"};
                     } else if(this.itemKinds[this.selectedRow] == 2) {
                        int kind;
                        if((kind = PhysicRecord.getType(this.selectedId)) >= 3 && kind != 11) {
                           this.itemOptions = new String[] {"丢弃"};
                        } else {
                           this.itemOptions = new String[] {"使用", "丢弃"};
                        }
                     }
                  } else if(this.actionTab == 1) {
                     // Tab 1 builds equipment options with the same sellable and refinable rules
                     // as the equipment page, always starting with equip.
                     if(this.equipKinds[this.selectedRow] == 4) {
                        if(EquipItem.getPrice(Hero.equipBag.getRecordId(this.selectedId)) != -1 && EquipItem.getEnhanceTier(Hero.equipBag.getRecordId(this.selectedId)) != 2) {
                           if(EquipItem.getRefineCount(Hero.equipBag.getRecordId(this.selectedId)) == 0) {
                              this.itemOptions = new String[] {"装上", "丢弃", "详情"};
                           } else {
                              this.itemOptions = new String[] {"装上", "祭炼", "丢弃", "详情"};
                           }
                        } else if(EquipItem.getRefineCount(Hero.equipBag.getRecordId(this.selectedId)) == 0) {
                           this.itemOptions = new String[] {"装上", "详情"};
                        } else {
                           this.itemOptions = new String[] {"装上", "祭炼", "详情"};
                        }
                     } else if(this.equipKinds[this.selectedRow] == 1) {
                        if(WeaponInfo.getSellPrice(Hero.weaponBag.getRecordId(this.selectedId)) != -1 && WeaponInfo.getTier(Hero.weaponBag.getRecordId(this.selectedId)) != 2) {
                           if(WeaponInfo.getMaxRefine(Hero.weaponBag.getRecordId(this.selectedId)) == 0) {
                              this.itemOptions = new String[] {"装上", "丢弃", "详情"};
                           } else {
                              this.itemOptions = new String[] {"装上", "祭炼", "丢弃", "详情"};
                           }
                        } else if(WeaponInfo.getMaxRefine(Hero.weaponBag.getRecordId(this.selectedId)) == 0) {
                           this.itemOptions = new String[] {"装上", "详情"};
                        } else {
                           this.itemOptions = new String[] {"装上", "祭炼", "详情"};
                        }
                     }
                  }

                  // Tab 2 opens no dialog. It stays in mode 2, and the next confirm runs the
                  // cooking branch below.
                  if(this.actionTab != 2) {
                     this.showChoiceDialog(this.itemOptions);
                     return;
                  }
                  break;
               }
               // Mode 2 acts on the picked bag option, found through index in itemOptions.
               if(this.mode == 2) {
                  if(this.actionTab == 0) {
                     if(this.itemOptions[index].equals("使用")) {
                        if(this.itemKinds[this.selectedRow] == 2) {
                           // Type 11 can only be used with enemies present; using it starts the
                           // battle and leaves the menu through exitRequested.
                           if(PhysicRecord.getType(this.selectedId) == 11) {
                              if(Battle.hasEnemies()) {
                                 Battle.battleStarted = true;
                                 Battle.battleReady = true;
                                 EnemySprite.enabled = false;
                                 Battle.battleHidden = false;
                                 this.exitRequested = true;
                                 return;
                              }
                              BeginMidlet.showMessage("当前没有怪，不能使用", 0, 500);
                              return;
                           }
                           String[] names = new String[this.party.length];
                           for(int i = 0; i < this.party.length; i++) {
                              // The target list shows each member's description (zhujue.db, keyed
                              // on the hero id) rather than the plain name used elsewhere.
                              names[i] = this.party[i].loadDescription(this.party[i].getId());
                           }

                           this.showChoiceDialog(names);
                           this.mode = 3;
                           return;
                        }
                        break;
                     }
                     if(this.itemOptions[index].equals("丢弃")) {
                        if(this.itemKinds[this.selectedRow] == 2) {
                           // Kind 2 entries live in Hero.sharedMedicines and kind 3 entries in
                           // Hero.sharedItems. Each discard removes one unit.
                           Hero.sharedMedicines.remove(this.selectedId, 1);
                           this.mode = 0;
                           return;
                        }
                        if(this.itemKinds[this.selectedRow] == 3) {
                           Hero.sharedItems.remove(this.selectedId, 1);
                           this.mode = 0;
                           return;
                        }
                     }
                     break;
                  }
                  if(this.actionTab == 1) {
                     // Equip asks which member should wear the item; the choice comes back in mode
                     // 3.
                     if(this.itemOptions[index].equals("装上")) {
                        String[] names = new String[this.party.length];
                        for(int i = 0; i < this.party.length; i++) {
                           names[i] = this.party[i].name;
                        }

                        this.showChoiceDialog(names);
                        this.mode = 3;
                        return;
                     }
                     // Refine jumps to the refining tab with the item preloaded, as the option of
                     // the same name does in state 1.
                     if(this.itemOptions[index].equals("祭炼")) {
                        if(this.equipKinds[this.selectedRow] == 1) {
                           this.state = 5;
                           this.mode = 0;
                           this.craftSelection[0] = this.selectedId;
                           this.refineLabels[0] = Hero.weaponBag.getName(this.selectedId);
                           int refineLevel = Hero.weaponBag.getTier(this.craftSelection[0]);
                           if(SmsSendScreen.lq) {
                              this.successRate = 100;
                           } else {
                              this.successRate = 70 - (refineLevel << 2);
                              if(this.successRate >= 50) {
                                 this.successRate = 50;
                              }

                              if(this.successRate <= 1) {
                                 this.successRate = 1;
                              }
                           }

                           this.amount = (100 - this.successRate) / 5;
                           this.refineLabels[2] = "仙露" + (this.amount = Hero.sharedItems.getValue(15) > this.amount ? this.amount : Hero.sharedItems.getValue(15));
                           this.craftType = 1;
                           this.selectedSlot = 0;
                           this.tabIndex = 4;
                           this.enteredTab = this.tabIndex;
                           return;
                        }
                        // Grade 6 records are refused for refining here, matching the tab 5
                        // refusal in state 1.
                        if(EquipItem.parseGrade(Hero.equipBag.getRecordId(this.selectedId)) == 6) {
                           BeginMidlet.showMessage("饰品不能祭炼", 50, 50);
                           return;
                        }
                        this.state = 5;
                        this.mode = 0;
                        this.craftSelection[0] = this.selectedId;
                        this.refineLabels[0] = Hero.equipBag.getName(this.selectedId);
                        int refineLevel = Hero.equipBag.getTier(this.craftSelection[0]);
                        if(SmsSendScreen.lq) {
                           this.successRate = 100;
                        } else {
                           this.successRate = 70 - (refineLevel << 2);
                           if(this.successRate >= 50) {
                              this.successRate = 50;
                           }

                           if(this.successRate <= 1) {
                              this.successRate = 1;
                           }
                        }

                        this.amount = (100 - this.successRate) / 5;
                        this.refineLabels[2] = "仙露" + (this.amount = Hero.sharedItems.getValue(15) > this.amount ? this.amount : Hero.sharedItems.getValue(15));
                        this.craftType = 4;
                        this.selectedSlot = 0;
                        this.tabIndex = 4;
                        this.enteredTab = this.tabIndex;
                        return;
                     }
                     // Discard calls unequip on every member with the item before removing one
                     // unit from the bag.
                     if(this.itemOptions[index].equals("丢弃")) {
                        if(this.actionTab == 1) {
                           if(this.equipKinds[this.selectedRow] == 4) {
                              if(this.party != null) {
                                 for(int i = 0; i < this.party.length; i++) {
                                    this.party[i].unequipArmor((EquipItem) Hero.equipBag.getItem(this.selectedId));
                                 }
                              }

                              Hero.equipBag.removeRecord(Hero.equipBag.getItem(this.selectedId), 1);
                           } else {
                              if(this.party != null) {
                                 for(int i = 0; i < this.party.length; i++) {
                                    this.party[i].unequipWeapon((WeaponInfo) Hero.weaponBag.getItem(this.selectedId));
                                 }
                              }

                              Hero.weaponBag.removeRecord(Hero.weaponBag.getItem(this.selectedId), 1);
                           }
                           this.mode = 0;
                           return;
                        }
                        break;
                     }
                     // Details open in mode 3, with weapon or equipBag text chosen by the row tag.
                     if(this.itemOptions[index].equals("详情")) {
                        this.mode = 3;
                        if(this.equipKinds[this.selectedRow] == 4) {
                           this.buildArmorText(this.selectedId);
                           return;
                        }
                        this.buildWeaponText(this.selectedId);
                        return;
                     }
                     break;
                  }
                  // Cooking from a list callback: all pairs are checked first and only then
                  // removed, so a shortage changes nothing in the bag.
                  if(this.actionTab == 2) {
                     // recipe is a comma separated list of "materialxcount" entries
                     String[] parts = UiUtil.splitByChar(PhysicRecord.getRecipe(this.selectedId), ',');
                     int[] ids = new int[parts.length];
                     int[] counts = new int[parts.length];

                     for(int i = 0; i < parts.length; i++) {
                        int[] pair = UiUtil.parseIntArray(UiUtil.splitByChar(parts[i], 'x'));
                        ids[i] = pair[0];
                        counts[i] = pair[1];
                        if(!Hero.sharedItems.containsKey(ids[i])) {
                           BeginMidlet.showMessage("烹饪失败,没有" + MaterialLookup.getMaterialName(ids[i]), 50, 50);
                           return;
                        }

                        if(Hero.sharedItems.getValue(ids[i]) < counts[i]) {
                           BeginMidlet.showMessage("烹饪失败," + MaterialLookup.getMaterialName(ids[i])
                                 + "不够" + counts[i], 50, 50);
                           return;
                        }
                     }

                     for(int i = 0; i < parts.length; i++) {
                        Hero.sharedItems.remove(ids[i], counts[i]);
                     }

                     // One cooked item is added and the mode stays 2, so the same recipe can be
                     // confirmed again.
                     Hero.sharedMedicines.put(this.selectedId, 1);
                     BeginMidlet.showMessage("烹饪成功", 50, 50);
                     return;
                  }
                  break;
               }
               // Mode 3 with no detail open acts on the member picked from the list.
               if(this.mode == 3 && !this.detailShown) {
                  if(this.actionTab == 0) {
                     // Using an item starts a 10-step effect on the chosen member. Timing and
                     // drawing are driven from countdown, itemTarget and cancelPending.
                     this.countdown = 10;
                     // The item is used on the member picked from the dialog; index is that
                     // member's row.
                     this.party[index].useItem(this.selectedId);
                     this.itemTarget = this.party[index];
                     this.cancelPending = true;
                     this.mode = 4;
                     return;
                  }

                  if(this.actionTab == 1) {
                     if(this.equipKinds[this.selectedRow] == 4) {
                        // The member must meet the item's level requirement; otherwise a message
                        // names the member and the level and the dialog stays open.
                        if(this.party[index].getLevel() < EquipItem.getLevelOrNone(Hero.equipBag.getRecordId(this.selectedId))) {
                           BeginMidlet.showMessage(this.party[index].name + "等级不够"
                                 + EquipItem.getLevelOrNone(Hero.equipBag.getRecordId(this.selectedId)) + "级", 50, 50);
                           return;
                        }

                        this.party[index].equipArmor((EquipItem) Hero.equipBag.getItem(this.selectedId));
                     } else if(this.equipKinds[this.selectedRow] == 2) {
                        Hero.sharedMedicines.remove(this.selectedId, 1);
                     } else {
                        if(this.party[index].getLevel() < WeaponInfo.getRequiredLevel(Hero.weaponBag.getRecordId(this.selectedId))) {
                           BeginMidlet.showMessage(this.party[index].name + "等级不够"
                                 + WeaponInfo.getRequiredLevel(Hero.weaponBag.getRecordId(this.selectedId)) + "级", 50, 50);
                           return;
                        }

                        this.party[index].equipWeapon((WeaponInfo) Hero.weaponBag.getItem(this.selectedId));
                     }

                     // After equipping, the mode returns to 0, so the tab list is rebuilt from
                     // the top.
                     this.mode = 0;
                     return;
                  }
               }
            }
            break;

         // State 5: picks from the refining lists.
         case 5:
            if(key == 131136) {
               if(this.mode == 0) {
                  // A confirm in mode 0 opens the list only when pickerSlot is 0 or 1.
                  if(this.pickerSlot < 2) {
                     this.mode = 1;
                     return;
                  }
                  break;
               }
               if(this.mode == 1) {
                  if(this.pickerSlot == 0) {
                     // Row kind 1 is a weapon read from weaponBag, with craftType 1. Any other
                     // kind is read from equipBag, with craftType 4.
                     if(this.equipKinds[command] == 1) {
                        this.refineLabels[0] = Hero.weaponBag.getName(index);
                        int refineLevel = Hero.weaponBag.getTier(index);
                        if(SmsSendScreen.lq) {
                           this.successRate = 100;
                        } else {
                           // Picking recomputes the base chance and the dew needed: tier 8 gives
                           // 70 - 32 = 38, needing (100 - 38) / 5 = 12 dew, and with 5 owned
                           // amount becomes 5.
                           this.successRate = 70 - (refineLevel << 2);
                           if(this.successRate >= 50) {
                              this.successRate = 50;
                           }

                           if(this.successRate <= 1) {
                              this.successRate = 1;
                           }
                        }

                        this.amount = (100 - this.successRate) / 5;
                        this.refineLabels[2] = "仙露" + (this.amount = Hero.sharedItems.getValue(15) > this.amount ? this.amount : Hero.sharedItems.getValue(15));
                        this.craftType = 1;
                     } else {
                        this.refineLabels[0] = Hero.equipBag.getName(index);
                        int refineLevel = Hero.equipBag.getTier(index);
                        if(SmsSendScreen.lq) {
                           this.successRate = 100;
                        } else {
                           this.successRate = 70 - (refineLevel << 2);
                           if(this.successRate >= 50) {
                              this.successRate = 50;
                           }

                           if(this.successRate <= 1) {
                              this.successRate = 1;
                           }
                        }

                        this.amount = (100 - this.successRate) / 5;
                        this.refineLabels[2] = "仙露" + (this.amount = Hero.sharedItems.getValue(15) > this.amount ? this.amount : Hero.sharedItems.getValue(15));
                        this.craftType = 4;
                     }

                     // craftSelection holds the record index in slot 0 and the material index in
                     // slot 1. The labels array holds their names in the same positions.
                     this.craftSelection[0] = index;
                  } else if(this.pickerSlot == 1) {
                     // A material pick fills label 1 and slot 1; the start row then checks both
                     // labels.
                     this.refineLabels[1] = MaterialLookup.getMaterialName(index);
                     this.craftSelection[1] = index;
                  }

                  this.mode = 0;
                  return;
               }
               break;
            }
            // Back from a picker returns to the row list.
            if(key == 524288 && this.mode == 1) {
               this.mode = 0;
            }
            break;

         default:
            break;
      }
   }

    /**
     * Builds the detail text of an equipBag item into description and sets detailShown. Parts are
     * joined with /n separators: name with tier suffix, level requirement, who may use it, sell
     * price, base stats, refine count and, when the item carries refine materials, the bonuses
     * they add.
     */
    private void buildArmorText(int index) {
        detailShown = true;
        int refines = Hero.equipBag.getTier(index);
        int itemId = Hero.equipBag.getRecordId(index);
        // The item's refine materials come from getSkills; an empty array leaves out the bonus
        // section.
        int[] attrs = Hero.equipBag.getItem(index).getSkills();
        String prefix = "";

        String head;
        // Tiers 0 and 1 show the plain name; from tier 2 the tier is appended after a plus sign.
        if (refines <= 1) {
            head = new StringBuffer().append(prefix).append(EquipItem.getItemName(itemId)).append("/n ").toString();
        } else {
            head = new StringBuffer().append(prefix).append(EquipItem.getItemName(itemId)).append("+").append(refines).append("/n ")
                    .toString();
        }
        String levelText = new StringBuffer().append(head).append("等级需求").append(EquipItem.getLevelRequirement(itemId)).append("/n ")
                .toString();
        int restriction;
        // Restriction codes 0 to 4 each add a line; any other value adds none.
        if ((restriction = EquipItem.getRestriction(itemId)) == 0) {
            levelText = new StringBuffer().append(levelText).append("(全部)/n ").toString();
        } else if (restriction == 1) {
            levelText = new StringBuffer().append(levelText).append("(限浩泽)/n ").toString();
        } else if (restriction == 2) {
            levelText = new StringBuffer().append(levelText).append("(限紫尘)/n ").toString();
        } else if (restriction == 3) {
            levelText = new StringBuffer().append(levelText).append("(限楚玥)/n ").toString();
        } else if (restriction == 4) {
            levelText = new StringBuffer().append(levelText).append("(限女性)/n ").toString();
        }
        int sellPrice;
        String sellText;
        if ((sellPrice = EquipItem.getPrice(itemId)) != -1) {
            // The sell price shown is half the stored price, rounded down: 301 gives 150. A stored
            // -1 marks the item as unsellable.
            sellText = new StringBuffer().append(levelText).append("卖出价格").append(sellPrice / 2).append("/n ").toString();
        } else {
            sellText = new StringBuffer().append(levelText).append("不能卖出/n ").toString();
        }
        String hpText = new StringBuffer().append(sellText).append("气血").append(EquipItem.getHp(itemId)).append(" 灵气")
                .append(EquipItem.getSpirit(itemId)).append("/n ").toString();
        String defText = new StringBuffer().append(hpText).append("仙抗").append(EquipItem.getImmortalDefense(itemId)).append(" 防御")
                .append(EquipItem.getDefense(itemId)).append("/n ").toString();
        String statText = new StringBuffer().append(defText).append("身法").append(EquipItem.getAgility(itemId)).append(" 步法")
                .append(EquipItem.getStepSpeed(itemId)).append("/n ").toString();
        // Critical is listed only when it is not 0.
        if (EquipItem.getCritical(itemId) != 0) {
            statText = new StringBuffer().append(statText).append("暴击").append(EquipItem.getCritical(itemId)).append("/n ").toString();
        }
        String reqText = new StringBuffer().append(statText).append("祭炼次数").append(refines).append("/")
                .append(EquipItem.getRefineCount(itemId)).toString();
        String result;
        if (attrs.length > 0) {
            String bonusText = new StringBuffer().append(reqText).append("/n祭炼属性/n").toString();

            int hpBonus = 0;
            int spiritBonus = 0;
            int defenseBonus = 0;
            int immortalBonus = 0;
            int criticalBonus = 0;

            // 只累計防具類(1)的祭炼詞條
            if (attrs != null) {
                // Only materials of hardness 1 count here, and their amounts are summed per kind 1
                // to 5, so two materials of the same kind add up.
                for (int k = 0; k < attrs.length; k++) {
                    if (MaterialLookup.getMaterialHardness(attrs[k]) == 1) {
                        if (MaterialLookup.getKind(attrs[k]) == 1)
                            criticalBonus += MaterialLookup.getMaterialAmount(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 2)
                            hpBonus += MaterialLookup.getMaterialAmount(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 3)
                            spiritBonus += MaterialLookup.getMaterialAmount(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 4)
                            defenseBonus += MaterialLookup.getMaterialAmount(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 5)
                            immortalBonus += MaterialLookup.getMaterialAmount(attrs[k]);
                    }
                }
            }

            // Each non-zero total adds one entry; some end with a line break and some with spaces,
            // which pairs them two per line.
            if (hpBonus != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(hpBonus).append("气血  ").toString();
            }
            if (spiritBonus != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(spiritBonus).append("灵气/n ").toString();
            }
            if (defenseBonus != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(defenseBonus).append("防御  ").toString();
            }
            if (immortalBonus != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(immortalBonus).append("仙抗/n ").toString();
            }
            if (criticalBonus != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(criticalBonus).append("暴击").toString();
            }
            result = bonusText;
        } else {
            result = reqText;
        }
        description = result;
    }

    /**
     * Builds the detail text of a weaponBag item in the same layout as buildArmorText, with attack
     * values instead of defensive stats and bonuses from hardness 0 materials.
     */
    private void buildWeaponText(int index) {
        detailShown = true;
        int refines = Hero.weaponBag.getTier(index);
        int itemId = Hero.weaponBag.getRecordId(index);
        int[] attrs = Hero.weaponBag.getItem(index).getSkills();
        String prefix = "";

        String head;
        if (refines <= 1) {
            head = new StringBuffer().append(prefix).append(WeaponInfo.getName(itemId)).append("/n ").toString();
        } else {
            head = new StringBuffer().append(prefix).append(WeaponInfo.getName(itemId)).append("+").append(refines).append("/n ")
                    .toString();
        }
        String levelText = new StringBuffer().append(head).append("等级需求").append(WeaponInfo.getRequiredLevel(itemId)).append("/n ")
                .toString();
        int restriction;
        // Weapon restriction codes 0 to 2 each add a line; other values add none.
        if ((restriction = WeaponInfo.getRestriction(itemId)) == 0) {
            levelText = new StringBuffer().append(levelText).append("(限浩泽)/n ").toString();
        } else if (restriction == 1) {
            levelText = new StringBuffer().append(levelText).append("(限紫尘)/n ").toString();
        } else if (restriction == 2) {
            levelText = new StringBuffer().append(levelText).append("(限楚玥)/n ").toString();
        }
        int sellPrice;
        String sellText;
        if ((sellPrice = WeaponInfo.getSellPrice(itemId)) != -1) {
            sellText = new StringBuffer().append(levelText).append("卖出价格").append(sellPrice / 2).append("/n ").toString();
        } else {
            sellText = new StringBuffer().append(levelText).append("不能卖出/n ").toString();
        }
        String statText = new StringBuffer().append(sellText).append("攻击力").append(WeaponInfo.getAttack(itemId))
                .append("/n仙术攻击力").append(WeaponInfo.getMagicAttack(itemId)).append("/n ").toString();
        String refineText = new StringBuffer().append(statText).append("祭炼次数").append(refines).append("/")
                .append(WeaponInfo.getMaxRefine(itemId)).toString();
        String result;
        if (attrs.length > 0) {
            String bonusText = new StringBuffer().append(refineText).append("/n祭炼属性/n ").toString();

            int light = 0;
            int dark = 0;
            int water = 0;
            int fire = 0;
            int attack = 0;
            int ignoreDefense = 0;
            int ignoreMagic = 0;

            // 只累計武器類(0)的祭炼詞條
            if (attrs != null) {
                for (int k = 0; k < attrs.length; k++) {
                    // Kinds 1 to 4 add percentage lines, 5 adds attack, and 6 and 7 add a fixed
                    // line whatever their amount.
                    if (MaterialLookup.getMaterialHardness(attrs[k]) == 0) {
                        if (MaterialLookup.getKind(attrs[k]) == 1)
                            light += MaterialLookup.getMaterialAmount(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 2)
                            dark += MaterialLookup.getMaterialAmount(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 3)
                            water += MaterialLookup.getMaterialAmount(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 4)
                            fire += MaterialLookup.getMaterialAmount(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 5)
                            attack += MaterialLookup.getMaterialAmount(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 6)
                            ignoreDefense += MaterialLookup.getMaterialAmount(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 7)
                            ignoreMagic += MaterialLookup.getMaterialAmount(attrs[k]);
                    }
                }
            }

            if (attack != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(attack).append("攻击力  ").toString();
            }
            if (light != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(light).append("%光属性伤害/n ")
                        .toString();
            }
            if (dark != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(dark).append("%暗属性伤害/n ")
                        .toString();
            }
            if (water != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(water).append("%水属性伤害/n ")
                        .toString();
            }
            if (fire != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(fire).append("%火属性伤害/n ")
                        .toString();
            }
            if (ignoreDefense != 0) {
                bonusText = new StringBuffer().append(bonusText).append("无视防御力/n ").toString();
            }
            if (ignoreMagic != 0) {
                bonusText = new StringBuffer().append(bonusText).append("无视仙术抵抗/n ").toString();
            }
            result = bonusText;
        } else {
            result = refineText;
        }
        description = result;
    }

    /**
     * Applies the skill in selectedId to party[index]. The amount is the number before the first %
     * in column 6, so text starting 30% gives 30. HP is added only for column 8 text jx, but the
     * message appears in every case.
     */
    private void applyHealing(int index) {
        String type = SkillTable.getColumn8Text(selectedId);
        String raw;
        String[] parts;
        int healValue = Integer.parseInt((parts = UiUtil.splitByChar(raw = SkillTable.getColumn6Text(selectedId), '%'))[0]);

        if (type.equals("jx")) {
            party[index].addCurHp(healValue);
        }
        BeginMidlet.showMessage(new StringBuffer().append(party[index].name).append("加血").append(healValue).toString(), 0,
                500);
    }

    /**
     * Shows the cooking messages one line at a time, each for about a second, in a box sized for
     * twelve wide characters. After the last line it returns to mode 1 and clears the sequence.
     */
    private void drawScrollingLines() {
        // 每秒捲動一行
        if (System.currentTimeMillis() - startTime > 1000L) {
            ++hintIndex;
            startTime = System.currentTimeMillis();
        }
        int hintEnd;
        // With three lines, hintIndex 3 makes hintEnd 4, past the end, which finishes the
        // sequence.
        if ((hintEnd = hintIndex + 1) > hintLines.length) {
            mode = 1;
            hintIndex = 0;
            hintLines = null;
            yesSelected = false;
            return;
        }

        // The box is twelve wide characters plus 7 px padding on each side and one text line plus
        // 14 px tall, centred on the canvas.
        int boxX = ScreenCanvas.canvasWidth / 2 - ScreenCanvas.wideCharWidth * 12 / 2 - 7;
        int boxW = ScreenCanvas.wideCharWidth * 12 + 14;
        int boxH = ScreenCanvas.fontHeight + 1 + 14;
        int boxY = ScreenCanvas.canvasHeight / 2 - boxH / 2;

        DrawQueue.config2.draw(boxX, boxY, boxW, boxH);
        DrawQueue.config4.draw(boxX, boxY, boxW, boxH);

        // The range hintIndex..hintEnd holds exactly one index, so only the current hint line
        // is drawn, at the box's top row.
        for (int line = hintIndex; line < hintEnd; ++line) {
            DrawQueue.queueText(hintLines[line], ScreenCanvas.canvasWidth / 2, boxY + 7 + (ScreenCanvas.fontHeight + 1) * (line - hintIndex), 17, 16777215, 2000);
        }
    }
}
