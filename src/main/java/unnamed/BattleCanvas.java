/*
 * Runs one turn-based battle from loading to exit: update() advances the logic each frame, paint()
 * queues drawing through DrawQueue, and handleInput() plus the ListMenu callback invoke() take
 * player choices. nextTurn() picks the living actor with the lowest turnValue; monsters and
 * summons choose their own action, while a hero gets the six-slot command wheel. The acting
 * Battler goes onto actionQueue with its targets on the parallel targetLists, and turnSequence
 * holds the frames it plays. The state field moves through dispatch (2), per-action waits,
 * endRound() (13) and the turn-bar animation (14) drawn by paint, which returns to 2.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends SceneNode implements TimedCallback {
    /**
     * Battle variant read across the class: 4 builds a fixed enemy line-up, 3 gives each hero a
     * six-turn limit, 0 resets autoBattle and allows the revive hand-off in state 12, and 1 runs
     * the scripted hooks (pending skill, banner, flash, tile overlay) and keeps update() from
     * choosing turns on its own.
     */
    private int mode;
    /**
     * Read in state 12 and by checkAutoBattle(): while true in mode 0, an unsettled battle waits
     * in state 19, and once false the wait ends either in a revive or in the result box.
     */
    public static boolean autoBattle = true;
    /** Set by BattleFormulas on a critical hit, so the damage digits are drawn larger. */
    public static boolean criticalHit;
    /**
     * Current step of the battle state machine; update() switches on it and paint() reads it for
     * the result box (12) and the turn-bar animation (14). State 1 has no case of its own and
     * simply lets nextTurn() run.
     */
    private int state;
    /**
     * True once the battle is won or a mode 3 turn limit runs out; only then does leaving the
     * result box subtract this fight from the Battle counters.
     */
    private boolean settled;
    /**
     * True while a hero's command wheel, popups or target pointer are up; setFocus() sets it, and
     * nextTurn() will not pick another actor while it is true.
     */
    private boolean animating;
    /**
     * Set when an escape animation finishes or a turn limit forces an escape; endRound() and state
     * 12 then show and act on the escape outcome instead of the normal results.
     */
    public boolean escapeTried;
    /**
     * Party from BeginMidlet.getParty() at load step 2; fallen heroes stay in this array, marked
     * by frame 7.
     */
    public Hero[] heroes;
    /**
     * Hero whose HP and MP the bottom panel shows; drawHeroPanel() falls back to the first hero
     * when it is null.
     */
    private Hero currentHero;
    /**
     * Living enemies only: endRound() rebuilds this array without fallen ones, which move to
     * defeated.
     */
    public RoleSprite[] monsters;
    /**
     * Fallen monsters kept so paint() still draws them after they leave monsters; the array is
     * copied one entry larger per death.
     */
    private RoleSprite[] defeated = new RoleSprite[0];
    /**
     * Hero whose command wheel is open; the confirm paths clear it once the action is queued.
     */
    private Hero focusHero;
    /**
     * Selected wheel slot, or selected tab while the item list is open; rotateWheel() copies it
     * into wheelIndex.
     */
    private int menuIndex;
    /**
     * The shadow while it exists; invoke() refuses another shadow skill until nextTurn() clears it
     * when its turn limit runs out.
     */
    private Hero summonHero;
    /**
     * Zero or one summoned shadow; layoutActors() appends these after the heroes.
     */
    private Hero[] summons;
    /**
     * Id last picked in a popup (skill, item or shop entry); invoke() stores it after handling the
     * pick, and the skill hint, item and group attack paths read it later.
     */
    private int selectedId;
    /**
     * Every actor in the fight in the order monsters, heroes, summons, rebuilt by layoutActors();
     * it includes fallen heroes, so loops check frame 7 or hit points.
     */
    private Battler[] allActors;
    /**
     * Living actors in ascending turnValue order, used only to draw the turn-order bar.
     */
    private Battler[] sortedActors;
    /**
     * Enemy count setting from setBattleParams(); createEnemies() may overwrite it with the upper
     * bound it actually used.
     */
    private int formation;
    private int firstIndex;
    private int lastIndex;
    /**
     * Packs a rare enemy as role id times 100 plus a percent; for example 1520 loads role 15 into
     * the first slot when the roll is at most 20, and 0 turns the rare roll off.
     */
    private int rareChance;
    /**
     * The enemies as first created, kept intact while monsters shrinks, so rewards count every
     * enemy and teardown can release them all.
     */
    private RoleSprite[] turnMonsters;
    /**
     * Sum of this fight's gold after the multiplier, shown as the last result line.
     */
    private int gainedGold;
    /**
     * Text of the result box, shown two lines per page.
     */
    private String[] resultLines;
    /**
     * Pages left in the result box, (lines + 1) / 2; for example 5 lines give 3 pages.
     */
    private int resultCountdown;
    /**
     * Index of the first line on the current page; it moves by 2 per page.
     */
    private int resultScroll;
    /**
     * Time the current result page or escape message appeared, for the 500 ms, 1 s and 3 s waits
     * of state 12.
     */
    private long stateTimestamp;
    /**
     * Actors waiting to act, head first; currentActor() reads the head and dequeueActor() removes
     * it.
     */
    private Vector actionQueue;
    /**
     * One Vector of targets per queued action, head first; getTargets() copies the head list,
     * popTargets() drops it, and endRound() pops it together with the actor queue.
     */
    private Vector[] targetLists;
    /**
     * Queue head being dispatched by state 2; the wait states poll its frame index.
     */
    private Battler activeActor;
    /**
     * Targets of the action in progress; endRound() waits until each of them is back in frame 0 or
     * 7 before finishing the round.
     */
    private Battler[] selectedTargets;
    /**
     * Number of action steps confirmTargets() builds; it is set to 1 at the start of that method.
     */
    private int targetCount;
    /**
     * Frame indices the actor plays one after another, filled by setTurnSequence(); sequenceIndex
     * is the step being played.
     */
    private int[] turnSequence;
    private int sequenceIndex;
    /**
     * Effect sprites loaded at load step 12 and cleared by releaseSprites(); castSkill() and the
     * attack methods wrap them in ActorView effects.
     */
    private static Sprite jn1Sprite;
    private static Sprite jn2Sprite;
    private static Sprite hitSprite;
    private static Sprite jn7Sprite;
    private static Sprite jn8Sprite;
    private static Sprite barrageSprite;
    private static Sprite flashSprite;
    private static Sprite impactSprite;
    private static Sprite castSprite;
    private static Sprite auraSprite;
    private static Sprite comboSprite;
    /**
     * True while the loading screen runs; reset() and the teardown set it, and paint() clears it
     * through UiUtil.drawLoading.
     */
    public static boolean loading;
    /**
     * When true, update() stops after the mode 1 block, freezing actors, turns and effects.
     */
    public boolean inputLocked;
    /**
     * Draws the static turn-order bar; off while state 14 animates the bar itself.
     */
    private boolean drawCombo;
    /**
     * Skill, shop and item list popup, created on first use and dropped when cancelled.
     */
    private ListMenu popupMenu;
    /**
     * Small buy or cancel confirmation menu used by the shop.
     */
    private ListMenu itemMenu;
    /**
     * How many monsters of Battle.targetTypeA, B and C were in this fight; subtracted from
     * Battle's kill counters after a win.
     */
    private int killsA;
    private int killsB;
    private int killsC;
    /**
     * Wheel centre, seven pixels below the middle of the canvas.
     */
    private int centerX = ScreenCanvas.canvasWidth / 2;
    private int centerY = ScreenCanvas.canvasHeight / 2 + 7;
    /**
     * Current wheel radius in pixels; closeWheel() shrinks it to 3 and update() grows it by 5 per
     * frame up to 30.
     */
    private int radius = 15;
    /**
     * The six wheel slots; the index of a slot is the menuAction it triggers in handleInput().
     */
    private FloatingLabel[] wheelItems = new FloatingLabel[6];
    /**
     * Slot currently drawn as highlighted; it lags menuIndex until rotateWheel() catches up.
     */
    private int wheelIndex;
    /**
     * True while the wheel is opening; handleInput() ignores input and drawWheel() shows no
     * highlight until it clears.
     */
    private boolean wheelSpinning;
    private static String[] wheelNames;
    private static int[] wheelIcons;
    private static int[] wheelLitIcons;
    /**
     * Angle of each slot in degrees, kept in [0, 360) by rotateWheel().
     */
    private static short[] wheelAngles;
    /**
     * Starts the three-frame teardown in update(); paint() and handleInput() do nothing meanwhile.
     */
    private boolean exiting = false;
    private int exitTimer = 0;
    /**
     * When false, the escape slot still queues the hero but state 2 refuses the attempt with a
     * message.
     */
    private boolean escapable = true;
    /**
     * Vertical offset added to the background, cycling 0, 4, -4 while shaking or a danger flash is
     * on.
     */
    private int shakeOffset;
    /**
     * Number of handleInput() calls to swallow after loading; paint() sets it to 5 on each loading
     * frame.
     */
    private static byte introFrames;
    /**
     * Frame counter for the corner danger markers; paint() skips them on every third count.
     */
    private int blinkTicks;
    /**
     * Horizontal slide of the single-hero panel, from 0 (shown) down to -240 (hidden).
     */
    private int heroPanelOffset;
    /**
     * Vertical slide of the party bars, from 0 (shown) to 50 (pushed below the screen).
     */
    private int partyBarsOffset;
    /**
     * These flags choose which slide paint() runs: slideStarted with slideOut hides the hero panel
     * and then raises the party bars, while slidingIn without slideStarted lowers the bars and
     * then brings the panel back; slideTicks drives the easing.
     */
    private boolean slidingIn;
    private boolean slideOut;
    private boolean slideStarted;
    private int slideTicks;
    /**
     * Phase of the state 14 turn-bar animation (0 to 3) in paint(); the other grid fields are its
     * counter, slide offset and the icon indexes being moved.
     */
    private int gridPhase;
    private int gridSelected;
    private int gridCounter;
    private int gridShift;
    private int gridFrom;
    private int gridBaseX;
    private int gridStep;
    /**
     * Turn marker, bottom backdrop and target pointer sprites, loaded at load step 12.
     */
    private static Sprite jdSprite;
    private static Sprite backdropSprite;
    private static Sprite handSprite;
    /**
     * Counts the frames of the hub's turning row shown after the highlighted slot changes.
     */
    private byte flashCount;
    /**
     * Live ActorView effects; update() advances and removes them and paint() draws them.
     */
    private Vector effects = new Vector();
    /**
     * Countdown in paint() to the tile overlay burst, -1 when idle; hitFrame counts the 14 overlay
     * frames once it reaches 0.
     */
    private int hitTimer = -1;
    private int hitFrame;
    /**
     * Set when the player opens the menu from a mode 1 battle, just before the listener is called.
     */
    public static boolean menuOpen;
    /**
     * True while the pointer picks targets rather than a wheel slot.
     */
    private boolean targetSelect;
    /**
     * Wheel slot being handled (0 to 5); inside the item list, tab 0 sets 6 and tab 1 sets 5. It
     * selects the branch in invoke() and confirmTargets().
     */
    private int menuAction;
    /**
     * Hero turn value taken by confirmTargets(); refundTurn() gives it back when an item turns out
     * unusable.
     */
    private int spentTurnValue;
    /**
     * Together with Battler.dangerFlash, turns on the screen shake and the flashing corner
     * markers.
     */
    public static boolean dangerEnabled;
    /**
     * Shakes the background; group attacks with animation 26 set it and endRound() clears it.
     */
    private static boolean shaking;
    /**
     * Wheel scroll in progress: direction 1 or 2 and remaining ticks, both -1 when idle; a new
     * scroll only starts when both are -1.
     */
    private int scrollDir = -1;
    private int scrollTicks = -1;
    /**
     * True while the two item tabs replace the wheel text and take the keys.
     */
    private boolean itemListOpen;
    /**
     * Index into candidates of the single target the pointer is on.
     */
    private int targetIndex;
    /**
     * Targets the pointer marks: one entry, or every candidate for area actions.
     */
    private Battler[] chosenTargets;
    private boolean popupVisible = false;
    /**
     * Actors the pointer can cycle through for the current pick.
     */
    private Battler[] candidates = new Battler[0];
    /**
     * 0 while the shop list is up, 1 while its buy or cancel confirmation is shown.
     */
    private byte shopStage;
    private int shopItemId;
    /**
     * True while itemMenu, the shop confirmation, is painted and takes input.
     */
    private boolean subMenuOpen;
    /**
     * 4 while a shadow summon skill is in flight; state 10 creates the shadow when the cast ends
     * and resets both fields to -1.
     */
    private int pendingSkillMode = 0;
    private int pendingSkillId = 0;
    /**
     * Set when the highlighted slot changes; drawWheel() then shows the hub's turning row for
     * three frames.
     */
    private boolean wheelTurning;
    /**
     * Frames to wait in mode 1 before the map scene is made active again.
     */
    private int postDelay;
    /**
     * Mode 1 only: makes the next update() start the teardown.
     */
    private boolean holdPending;
    /**
     * Mode 1 only: stops update() after the scripted checks.
     */
    private boolean noInput;
    /**
     * Skill the next mode 1 update() casts for the focus hero, set by setPendingHero().
     */
    private int pendingSkill;
    private boolean skillPending;
    /**
     * Enables drawTileOverlay(); paint() calls it every frame in mode 1 and during a hit burst.
     */
    private boolean tileOverlay;
    /**
     * Letterbox bars: bannerHeight eases toward bannerTarget with a step growing by 2 per frame.
     */
    private int bannerTarget;
    private int bannerHeight;
    private int bannerSpeed;
    /**
     * Banner image slide: bannerX and bannerY ease from an off-screen edge toward bannerStartX and
     * bannerStartY, sharing the speed counter bannerSpeedOut.
     */
    private int bannerStartX;
    private int bannerStartY;
    private int bannerDir;
    private int bannerImage;
    private int bannerX;
    private int bannerY;
    private int bannerSpeedOut;
    private boolean bannerActive;
    /**
     * Sprite overlay slide started by startFlash(); flashX and flashY ease toward the target the
     * same way as the banner.
     */
    private int flashTargetX;
    private int flashTargetY;
    private int flashDir;
    private int flashX;
    private int flashY;
    private int flashSpeed;
    private Sprite flashOverlay;
    private boolean flashActive;
    private boolean flashFlag;

    static {
        new Vector();
        new Vector();
        new Vector();
        // paint() raises this to 5 while loading, so the first input frames after loading are
        // ignored.
        introFrames = 0;
    }

    /**
     * Builds the six wheel slots around the centre at 60 degree steps with the current radius,
     * then sets wheelSpinning so update() grows the wheel open. It runs at load step 12, before
     * the first hero turn.
     */
    private void initMenu() {
        // The slot order is also the menuAction order handled in handleInput(): skill menu, repeat
        // last action, escape, transform, shop and item tabs.
        wheelNames = new String[]{"技能", "重复", "逃跑", "变身", "商店", "物品"};
        wheelIcons = new int[]{28, 22, 20, 24, 30, 26};
        wheelLitIcons = new int[]{27, 21, 19, 23, 29, 25};
        wheelAngles = new short[6];

        for (int i = 0; i < wheelItems.length; i++) {
            wheelItems[i] = new FloatingLabel();

            wheelItems[i].text = wheelNames[i];
            // The angle is passed to UiUtil's sin/cos in thousandths of a full turn, and the
            // result is divided by 1000 to scale by radius. For example, 60 degrees gives 1000 *
            // 60 / 360 = 166.
            wheelAngles[i] = (short) (i * 60);
            int x = UiUtil.sinApprox(1000 * wheelAngles[i] / 360) * radius / 1000;
            int y = UiUtil.cosApprox(1000 * wheelAngles[i] / 360) * radius / 1000;
            // Subtracting the offsets from the centre puts angle 0 on the vertical axis above the
            // centre, so slot 0 starts at the top.
            wheelItems[i].setPosition(centerX - x, centerY - y);

            // Each slot carries two image ids: highlightIconId is drawn when the slot is highlighted
            // and iconId when it is not (see drawWheel).
            wheelItems[i].highlightIconId = wheelLitIcons[i];
            wheelItems[i].iconId = wheelIcons[i];
        }
        wheelSpinning = true;
    }

    // Orders the living actors by ascending turn value.
    private void sortActors() {
        // Fallen actors are dropped by hit points, so sortedActors only lists actors still in
        // play.
        Vector alive = new Vector();
        for (int i = 0; i < allActors.length; i++) {
            if (allActors[i].getCurHp() > 0) {
                alive.addElement(allActors[i]);
            }
        }
        Battler[] actors = new Battler[alive.size()];
        alive.copyInto(actors);
        int length = actors.length;
        // Selection sort that swaps as it scans: each smaller value found is pulled into min while
        // the previous min drops into that slot, and the final min lands at i. For example [5, 3,
        // 1] becomes [1, 5, 3] after i = 0 and [1, 3, 5] after i = 1. Equal values are never
        // swapped.
        for (int i = 0; i < length - 1; i++) {
            Battler min = actors[i];
            int minIndex = i;
            for (int j = i + 1; j < length; j++) {
                if (min.turnValue > actors[j].turnValue) {
                    Battler swap = min;
                    min = actors[j];
                    actors[j] = swap;
                    minIndex = j;
                }
            }
            if (minIndex != i) {
                actors[i] = min;
            }
        }
        sortedActors = actors;
    }

    /**
     * Stores the enemy spec read by createEnemies() at load step 8. In mode 4 formation is the
     * exact count and first and last are role ids; otherwise they bound the random count and role
     * ids, and rare packs the rare enemy.
     */
    public final void setBattleParams(int formation, int first, int last, int rare) {
        this.formation = formation;
        firstIndex = first;
        lastIndex = last;
        rareChance = rare;
    }

    /**
     * Fills monsters and lays out each enemy by slot. Mode 4 makes formation enemies with fixed
     * ids; other modes draw a count from a range that depends on formation and party size, then
     * give each enemy a random role id, with the rare roll only for the first.
     */
    private void createEnemies() {
        int count;
        if (mode == 4) {
            count = formation;
        } else {
            int min;
            // Formation 3 means 1 to 2 enemies for a lone hero and 2 to 3 otherwise, and formation
            // above 3 means exactly 3 for a lone hero and 4 to 5 otherwise; for example formation
            // 4 with two heroes calls randomRange(4, 5). Any other formation is used as the exact
            // count.
            if (formation == 3) {
                if (heroes.length == 1) {
                    min = 1;
                    formation = 2;
                } else {
                    min = 2;
                    formation = 3;
                }
            } else if (formation > 3) {
                if (heroes.length == 1) {
                    min = 3;
                    formation = 3;
                } else {
                    min = 4;
                    formation = 5;
                }
            } else {
                min = formation;
            }
            count = UiUtil.randomRange(min, formation);
        }
        monsters = new RoleSprite[count];
        for (int i = 0; i < monsters.length; i++) {
            monsters[i] = new RoleSprite();
            if (mode == 4) {
                // With first equal to last every enemy gets that id; otherwise enemy i gets first
                // + i, so the id range must cover the count.
                if (firstIndex == lastIndex) {
                    monsters[i].loadRole(firstIndex);
                } else {
                    monsters[i].loadRole(firstIndex + i);
                }
            } else {
                int roleId = UiUtil.randomRange(firstIndex, lastIndex);
                int rareRoll = UiUtil.randomBelow(100);
                // Only slot 0 can become the rare enemy, and only when rareChance is non-zero and
                // the roll is at most its last two digits.
                if (rareChance != 0 && i == 0 && rareRoll <= rareChance % 100) {
                    monsters[i].loadRole(rareChance / 100);
                } else {
                    monsters[i].loadRole(roleId);
                }
            }

            DrawQueue.getImageHeight(BeginMidlet.mapImageId);
            // Layout slots start at 3 here; the layout also receives the total enemy count.
            monsters[i].layout(i + 3, monsters.length);
            // Enemies start in frame 13, the same frame heroes get at load step 2.
            monsters[i].setFrameIndex(13);

            // Model 13 also swaps in the jn16 animation; models 13 and 14 both get armor 100.
            if (monsters[i].getModelId() == 13) {
                monsters[i].setAnimation(DrawQueue.getSprite("/fightUI/jn16.sprite", "/fightUI/jn16.png"));
                monsters[i].armor = 100;
            }
            if (monsters[i].getModelId() == 14) {
                monsters[i].armor = 100;
            }
        }
    }

    /**
     * Advances one frame of battle logic. Order matters: pause and exit checks come first, then
     * the loading steps, the mode 1 hooks and the input lock; after that every actor updates,
     * nextTurn() may queue an actor, the state switch runs, and finally wheel animation, effects
     * and shake are stepped.
     */
    public final void update() {
        if (ScreenCanvas.paused) {
            return;
        }

        // Teardown runs over three calls: frame 1 releases enemies and sprites, frame 2 releases
        // heroes and clears the scripted banner and flash fields, and frame 3 drops the remaining
        // references, sets loading for the next battle and tells the listener.
        if (exiting) {
            exitTimer++;
            if (exitTimer == 1) {
                if (turnMonsters != null) {
                    for (int i = 0; i < turnMonsters.length; i++) {
                        turnMonsters[i].release();
                    }
                }
                releaseSprites();
                DrawQueue.resetImageSlots();
                monsters = null;
                turnMonsters = null;
                escapable = true;
                return;
            }
            if (exitTimer == 2) {
                if (heroes != null) {
                    for (int i = 0; i < heroes.length; i++) {
                        heroes[i].release();
                    }
                }
                skillPending = false;
                holdPending = false;
                tileOverlay = false;
                postDelay = 0;
                noInput = false;
                bannerStartX = 0;
                bannerStartY = 0;
                bannerDir = 0;
                bannerImage = 0;
                bannerX = 0;
                bannerY = 0;
                bannerSpeedOut = 0;
                bannerActive = false;
                bannerTarget = 0;
                bannerHeight = 0;
                bannerSpeed = 0;
                flashTargetX = 0;
                flashTargetY = 0;
                flashDir = 0;
                flashX = 0;
                flashY = 0;
                flashSpeed = 0;
                flashOverlay = null;
                flashActive = false;
                flashFlag = false;
                resultLines = new String[0];
                return;
            }
            if (exitTimer == 3) {
                clearEffects();
                heroes = null;
                targetLists = null;
                actionQueue = null;
                allActors = null;
                chosenTargets = null;
                currentHero = null;
                shaking = false;
                dangerEnabled = false;
                gridPhase = 0;
                gridSelected = 0;
                gridCounter = 0;
                gridShift = 0;
                gridFrom = 0;
                // The garbage collection request comes only after every large reference has been
                // dropped.
                System.gc();
                exiting = false;
                loading = true;
                // Hands control back through the listener inherited from SceneNode, with this
                // node's actionId.
                listener.invoke(actionId, 0, 0);
            }
            return;
        }
        // Loading advances one BeginMidlet.loadStep per frame, and only certain steps do work: 2
        // loads images and the party, 8 builds the enemies and turn order, 12 loads the skill
        // sprites and the wheel, and 20 enters state 18. paint() clears the loading flag through
        // drawLoading.
        if (loading) {
            // Step 2 queues the fixed battle images and each hero's three image ids, resets the
            // per-battle flags, then passes the collected set to DrawQueue.flushPending in one
            // call.
            if (BeginMidlet.loadStep == 2) {
                System.gc();
                DrawQueue.beginPreload();
                DrawQueue.markPreload(274);
                DrawQueue.markPreload(311);
                DrawQueue.markPreload(35);
                DrawQueue.markPreload(322);
                DrawQueue.markPreload(278);
                DrawQueue.markPreload(279);
                DrawQueue.markPreload(280);
                DrawQueue.markPreload(281);
                DrawQueue.markPreload(16);
                DrawQueue.markPreload(19);
                DrawQueue.markPreload(20);
                DrawQueue.markPreload(21);
                DrawQueue.markPreload(22);
                DrawQueue.markPreload(23);
                DrawQueue.markPreload(24);
                DrawQueue.markPreload(25);
                DrawQueue.markPreload(26);
                DrawQueue.markPreload(27);
                DrawQueue.markPreload(28);
                DrawQueue.markPreload(29);
                DrawQueue.markPreload(30);
                DrawQueue.markPreload(31);
                DrawQueue.markPreload(32);
                DrawQueue.markPreload(33);
                DrawQueue.markPreload(34);
                DrawQueue.markPreload(36);
                DrawQueue.markPreload(37);
                DrawQueue.markPreload(38);
                DrawQueue.markPreload(39);
                DrawQueue.markPreload(40);
                DrawQueue.markPreload(41);
                DrawQueue.markPreload(42);
                DrawQueue.markPreload(43);
                DrawQueue.markPreload(44);
                DrawQueue.markPreload(46);
                DrawQueue.markPreload(47);
                DrawQueue.markPreload(48);
                DrawQueue.markPreload(49);
                DrawQueue.markPreload(50);
                DrawQueue.markPreload(51);
                DrawQueue.markPreload(52);
                DrawQueue.markPreload(53);
                DrawQueue.markPreload(54);
                DrawQueue.markPreload(55);
                DrawQueue.markPreload(56);
                DrawQueue.markPreload(57);
                DrawQueue.markPreload(58);
                DrawQueue.markPreload(59);
                DrawQueue.markPreload(66);
                DrawQueue.markPreload(67);
                DrawQueue.markPreload(BeginMidlet.mapImageId);
                setFocus(null, false);
                escapeTried = false;
                exitTimer = 0;
                exiting = false;
                settled = false;
                dangerEnabled = false;
                shaking = false;

                // Mode 0 re-arms the revive hand-off: autoBattle true and no revive paid yet.
                if (mode == 0) {
                    autoBattle = true;
                    SmsSendScreen.alive = false;
                }
                // Heroes come from BeginMidlet, so reset() on each clears leftovers from the
                // previous fight; no summons exist at the start.
                heroes = BeginMidlet.getParty();
                summons = new Hero[0];
                summonHero = null;
                for (int i = 0; i < heroes.length; i++) {
                    heroes[i].reset();
                    heroes[i].setFrameIndex(13);
                    heroes[i].placeNameLabel(heroes.length);
                    // In mode 3 each hero may act six times; nextTurn() counts this down and acts
                    // on the hero's timeoutAction when it reaches zero.
                    if (mode == 3) {
                        heroes[i].turnLimit = 6;
                    }
                    heroes[i].loadSpriteSequences();
                    DrawQueue.markPreload(heroes[i].positionTag);
                    DrawQueue.markPreload(heroes[i].getModelId());
                    DrawQueue.markPreload(heroes[i].imagePath);
                }
                DrawQueue.flushPending(DrawQueue.collectPreload());
            } else if (BeginMidlet.loadStep == 8) {
                sequenceIndex = 0;
                targetLists = new Vector[0];
                for (int i = 0; i < targetLists.length; i++) {
                    targetLists[i] = new Vector();
                }
                // Both queues start empty for each battle.
                actionQueue = new Vector();
                createEnemies();
                turnMonsters = monsters;
                killsA = 0;
                killsB = 0;
                killsC = 0;
                // Counts enemies of each tracked type; a win later subtracts these counts from
                // Battle's remaining kills.
                for (int i = 0; i < monsters.length; i++) {
                    if (monsters[i].getId() == Battle.targetTypeA) {
                        killsA++;
                    }
                    if (monsters[i].getId() == Battle.targetTypeB) {
                        killsB++;
                    }
                    if (monsters[i].getId() == Battle.targetTypeC) {
                        killsC++;
                    }
                }
                // layoutActors() must run first because sortActors() reads allActors.
                layoutActors();
                sortActors();
            } else if (BeginMidlet.loadStep == 12) {
                // The three UI sprites load only when null; releaseSprites() nulls them during
                // teardown, so each battle loads them afresh.
                if (jdSprite == null) {
                    jdSprite = DrawQueue.getSprite("/fightU/JD.sprite", "/fightU/JD.png");
                    jdSprite.setActionIndex(0);
                }
                if (backdropSprite == null) {
                    backdropSprite = DrawQueue.getSprite("/fightU/backK.sprite", "/fightU/backK.png");
                    backdropSprite.setActionIndex(0);
                }
                if (handSprite == null) {
                    handSprite = DrawQueue.getSprite("/fightU/hand.sprite", "/fightU/hand.png");
                    handSprite.setActionIndex(0);
                }
                // initMenu() must run before the first hero turn, since nextTurn(), handleInput()
                // and drawWheel() use the slots.
                initMenu();
                jn1Sprite = DrawQueue.getSprite("/fightUI/jn1.sprite", "/fightUI/jn1.png");
                jn2Sprite = DrawQueue.getSprite("/fightUI/jn2.sprite", "/fightUI/jn2.png");
                DrawQueue.getSprite("/fightUI/jn3.sprite", "/fightUI/jn3.png");
                hitSprite = DrawQueue.getSprite("/fightUI/jn4.sprite", "/fightUI/jn4.png");
                DrawQueue.getSprite("/fightUI/jn5.sprite", "/fightUI/jn5.png");
                DrawQueue.getSprite("/fightUI/jn6.sprite", "/fightUI/jn6.png");
                jn7Sprite = DrawQueue.getSprite("/fightUI/jn7.sprite", "/fightUI/jn7.png");
                jn8Sprite = DrawQueue.getSprite("/fightUI/jn8.sprite", "/fightUI/jn8.png");
                barrageSprite = DrawQueue.getSprite("/fightUI/jn9.sprite", "/fightUI/jn9.png");
                flashSprite = DrawQueue.getSprite("/fightUI/jn10.sprite", "/fightUI/jn10.png");
                impactSprite = DrawQueue.getSprite("/fightUI/jn11.sprite", "/fightUI/jn11.png");
                castSprite = DrawQueue.getSprite("/fightUI/jn12.sprite", "/fightUI/jn12.png");
                auraSprite = DrawQueue.getSprite("/fightUI/jn13.sprite", "/fightUI/jn13.png");
                comboSprite = DrawQueue.getSprite("/fightUI/jn14.sprite", "/fightUI/jn14.png");
                drawCombo = true;
            } else if (BeginMidlet.loadStep == 20) {
                BeginMidlet.loadStep++;
                state = 18;
                return;
            }
            // Steps without work only advance the counter, so loading takes one frame per step.
            BeginMidlet.loadStep++;
            return;
        }
        if (mode == 1) {
            // A held exit request wins over every other mode 1 hook.
            if (holdPending) {
                exiting = true;
                return;
            }

            // Once postDelay has run out, the map scene behind the battle is made active again;
            // handleInput() deactivates it when the menu opens.
            if (!loading && postDelay == 0 && BeginMidlet.mapScene != null) {
                BeginMidlet.mapScene.active = true;
            }

            if (postDelay > 0) {
                postDelay--;
            }

            // A pending scripted skill is cast by the focus hero, or the first hero if none has
            // focus, at chosenTargets or else the first monster. Its turn value becomes base plus
            // skill duration minus body size, for example 100 + 30 - 10 = 120, and its sequence is
            // one skill frame per castSeq entry.
            if (skillPending) {
                animating = false;
                targetSelect = false;
                if (focusHero == null) {
                    focusHero = heroes[0];
                }
                focusHero.loadSkill(pendingSkill);
                focusHero.setTurnValue(focusHero.baseTurnValue + focusHero.getFirstSkill().duration - focusHero.getBodySize());
                enqueue(focusHero);
                if (chosenTargets == null) {
                    chosenTargets = new Battler[1];
                    chosenTargets[0] = monsters[0];
                }
                addTargetList(chosenTargets);
                focusHero.getFirstSkill();
                setTurnSequence(0, focusHero.castSeq.length, 0);
                focusHero.clearStatus();
                focusHero.setFrameIndex(turnSequence[0]);
                focusHero = null;
                state = 2;
                skillPending = false;
            }
            // A flash request set through setFlashFlag() makes the focus hero, or the first hero,
            // transform.
            if (flashFlag) {
                flashFlag = false;
                if (focusHero == null) {
                    focusHero = heroes[0];
                }
                transform();
            }
            // With noInput set nothing else runs this frame in mode 1.
            if (noInput) {
                return;
            }
        }
        // The lock stops actors, turn choice and effects alike.
        if (inputLocked) {
            return;
        }
        // Every actor updates before a turn is chosen, so the frame indexes and timers read below
        // are current.
        for (int i = 0; i < allActors.length; i++) {
            allActors[i].onUpdate();
        }
        // nextTurn() runs in every other state, but returns at once while the queue holds an actor
        // or the wheel is open.
        if ((mode != 1) && (state != 12) && (state != 14) && (state != 18)
                && (state != 19)) {
            nextTurn();
        }
        switch (state) {
            case 2:
                // Dispatches the queue head by its current frame index; each branch either acts
                // now or moves to a state that waits for the animation to finish.
                if (actionQueue.size() > 0) {
                    activeActor = currentActor();
                    // Sets the actor's hit delay to 20 before dispatching. allIdle() will not
                    // report idle until every target's modifierTimer is back to zero.
                    activeActor.modifierTimer = 20;
                    // A fallen actor (frame 7) loses its action; both queue heads are dropped so
                    // actor and target list stay paired.
                    if (activeActor.getFrameIndex() == 7) {
                        dequeueActor();
                        popTargets();
                        activeActor = null;
                    } else if (activeActor.getFrameIndex() == 5) {
                        state = 15;
                    } else if (activeActor.getFrameIndex() == 6) {
                        state = 16;
                    } else if (activeActor.getFrameIndex() == 1) {
                        performAttack();
                    } else if (activeActor.getFrameIndex() == 2) {
                        performGroupAttack();
                    } else if (activeActor.getFrameIndex() == 12) {
                        useItem();
                    } else if (activeActor.getFrameIndex() == 8) {
                        // Escape is refused after setEscapable(false) and always in mode 4, with a
                        // message and no roll.
                        if (!escapable) {
                            selectedTargets = null;
                            BeginMidlet.showMessage("不能逃跑", 0, 500);
                        } else if (mode == 4) {
                            ((Hero) activeActor).setEscaped(false);
                            selectedTargets = null;
                            BeginMidlet.showMessage("不能逃跑", 0, 500);
                        } else {
                            int roll = UiUtil.randomBelow(100);
                            // The escape succeeds when a roll in [0, 100) is below the actor's
                            // escape chance. State 8 then waits for the animation and sets escapeTried.
                            if (roll < activeActor.getHitRate()) {
                                ((Hero) activeActor).setEscaped(true);
                            } else {
                                ((Hero) activeActor).setEscaped(false);
                            }
                            state = 8;
                        }
                    } else if (activeActor.getFrameIndex() == 10) {
                        // A skill frame with no loaded skill just waits in state 10 for the next
                        // step.
                        if (activeActor.getFirstSkill() == null) {
                            state = 10;
                        } else {
                            castSkill();
                        }
                    } else if (activeActor.getFrameIndex() == 11) {
                        // Frame 11 is what transform() sets, so this plays the comboSprite effect
                        // over the transforming hero and waits in state 9.
                        ActorView effect = new ActorView(comboSprite);
                        effect.setOffset(activeActor.getPosX(), activeActor.getPosY());
                        effect.zOrder = 3000;
                        effect.playAction(0);
                        effects.addElement(effect);
                        state = 9;
                    } else if (activeActor.getFrameIndex() == 0) {
                        // A head actor already in frame 0 ends the action in state 13.
                        state = 13;
                    }
                }
                break;
            case 5:
                // After a single attack: when the attacker is in frame 0 or 7 and allIdle() holds,
                // the next sequence step starts, or the action ends in state 13. For [5, 1, 6] the
                // steps run approach, attack, return.
                if ((activeActor.getFrameIndex() == 0 || activeActor.getFrameIndex() == 7) && allIdle()) {
                    if (++sequenceIndex < turnSequence.length) {
                        activeActor.clearStatus();
                        activeActor.setFrameIndex(turnSequence[sequenceIndex]);
                        state = 2;
                    } else {
                        selectedTargets = null;
                        state = 13;
                    }
                }
                break;
            case 6:
                // Same wait as state 5 for group attacks, except the attacker's status is not
                // cleared before the next step.
                if ((activeActor.getFrameIndex() == 0 || activeActor.getFrameIndex() == 7) && allIdle()) {
                    if (++sequenceIndex < turnSequence.length) {
                        activeActor.setFrameIndex(turnSequence[sequenceIndex]);
                        state = 2;
                    } else {
                        selectedTargets = null;
                        state = 13;
                    }
                }
                break;
            case 7:
                // Items (7), escapes (8, which also sets escapeTried) and transforms (9) end as
                // soon as the actor is back in frame 0.
                if (activeActor.getFrameIndex() == 0) {
                    selectedTargets = null;
                    state = 13;
                }
                break;
            case 8:
                if (activeActor.getFrameIndex() == 0) {
                    selectedTargets = null;
                    state = 13;
                    escapeTried = true;
                }
                break;
            case 9:
                if (activeActor.getFrameIndex() == 0) {
                    selectedTargets = null;
                    state = 13;
                }
                break;
            case 10:
                // After each skill cast step: once caster and targets are idle the next step
                // plays; after the last one a pending shadow summon is created, the action ends,
                // and the hero's first queued skill is dropped.
                if (activeActor.getFrameIndex() == 0 && allIdle()) {
                    if (++sequenceIndex < turnSequence.length) {
                        activeActor.setFrameIndex(turnSequence[sequenceIndex]);
                        state = 2;
                        break;
                    }
                    if (pendingSkillMode == 4) {
                        createShadow((Hero) activeActor, pendingSkillId);
                        pendingSkillMode = -1;
                        pendingSkillId = -1;
                        selectedTargets = null;
                    }
                    state = 13;
                    // The actor is treated as a Hero here; skill frames come from
                    // setTurnSequence(0, ...) used by hero and summon turns.
                    Battler hero = (Hero) activeActor;
                    if (hero.skillQueue.size() > 0) {
                        hero.skillQueue.elementAt(0);
                        hero.skillQueue.removeElementAt(0);
                    }
                }
                break;
            case 12:
                // After an escape attempt, a successful escape exits after 1 s,
                // or earlier on key 131136. A failed one goes back to dispatching after 1 s.
                if (escapeTried) {
                    if (activeActor.hasEscaped()) {
                        if (System.currentTimeMillis() - stateTimestamp > 1000L) {
                            exiting = true;
                            break;
                        }
                        if (KeyState.isPressed(131136)) {
                            exiting = true;
                        }
                    } else if (System.currentTimeMillis() - stateTimestamp > 1000L) {
                        state = 2;
                        escapeTried = false;
                    }
                } else {
                    // In mode 0 with scripts enabled, a battle that is not settled hands off to
                    // the message script and waits in state 19 for the paid revive (SmsSendScreen.alive).
                    if (mode == 0 && BeginMidlet.tipsEnabled && autoBattle && !settled) {
                        SmsSendScreen.alive = false;
                        state = 19;
                        BeginMidlet.getInstance().showTips("/gamess/message.s", 8);
                        break;
                    }

                    if (System.currentTimeMillis() - stateTimestamp > 3000L) {
                        resultScroll += 2;
                        resultCountdown--;
                        if (resultCountdown <= 0) {
                            if (settled) {
                                Battle.battlesLeft--;
                                // Kill counters are only lowered while positive, so a goal already
                                // at zero or below is left as is.
                                if (Battle.killsLeftA > 0) {
                                    Battle.killsLeftA -= killsA;
                                }
                                if (Battle.killsLeftB > 0) {
                                    Battle.killsLeftB -= killsB;
                                }
                                if (Battle.killsLeftC > 0) {
                                    Battle.killsLeftC -= killsC;
                                }
                            }
                            exiting = true;
                        } else {
                            stateTimestamp = System.currentTimeMillis();
                        }
                    } else if (KeyState.isPressed(131136)) {
                        resultCountdown--;
                        if (resultCountdown > 0 || System.currentTimeMillis() - stateTimestamp > 500L) {
                            resultScroll += 2;
                            if (resultCountdown <= 0) {
                                if (settled) {
                                    Battle.battlesLeft--;
                                    if (Battle.killsLeftA > 0) {
                                        Battle.killsLeftA -= killsA;
                                    }
                                    if (Battle.killsLeftB > 0) {
                                        Battle.killsLeftB -= killsB;
                                    }
                                    if (Battle.killsLeftC > 0) {
                                        Battle.killsLeftC -= killsC;
                                    }
                                }
                                exiting = true;
                            } else {
                                stateTimestamp = System.currentTimeMillis();
                            }
                        }
                    }
                }
                // Music flagged as pending is stopped while the result box is up.
                if (ScreenCanvas.musicPending) {
                    ScreenCanvas.stopMusic(true);
                }
                break;
            case 13:
                endRound();
                break;
            case 15:
                // After the approach step the next step starts once the actor is back in frame 0.
                if (activeActor.getFrameIndex() == 0 && ++sequenceIndex < turnSequence.length) {
                    activeActor.setFrameIndex(turnSequence[sequenceIndex]);
                    state = 2;
                }
                break;
            case 16:
                // The return step ends the action once the actor is back in frame 0.
                if (activeActor.getFrameIndex() == 0) {
                    state = 13;
                }
                break;
            case 18: {
                // Entry wait: the battle moves to state 1 only when every hero has finished its
                // entry animation and is back in frame 0.
                boolean busy = false;
                for (int i = 0; i < heroes.length; i++) {
                    if (heroes[i].getFrameIndex() != 0) {
                        busy = true;
                    }
                }
                if (!busy) {
                    state = 1;
                }
                break;
            }
            case 19:
                // Waits for the revive decision; see checkAutoBattle().
                checkAutoBattle();
                break;
            default:
                break;
        }
        if (animating) {
            // Opening: the radius grows 5 per frame while the wheel turns 15 degrees per frame;
            // from 3 this takes six frames (8, 13, 18, 23, 28, 30) and 90 degrees, and the frame
            // after reaching 30 calls openWheel().
            if (wheelSpinning) {
                if (radius < 30) {
                    radius += 5;
                    if (radius > 30) {
                        radius = 30;
                    }
                    rotateWheel(15);
                } else {
                    radius = 30;
                    wheelSpinning = false;
                    openWheel();
                }
            } else if (scrollDir > 0 && scrollTicks > 0) {
                if (--scrollTicks <= 0) {
                    scrollDir = -1;
                    scrollTicks = -1;
                } else {
                    if (scrollDir == 1) {
                        if (scrollTicks == 4) {
                            rotateWheel(30);
                        } else {
                            rotateWheel(scrollTicks * 5);
                        }
                    }
                    if (scrollDir == 2) {
                        if (scrollTicks == 4) {
                            rotateWheel(-30);
                        } else {
                            rotateWheel(-scrollTicks * 5);
                        }
                    }
                }
            }
        }
        updateEffects();
        // Screen shake offsets
        if (dangerEnabled) {
            // During a danger flash the offset cycles 0, 4, -4, repeating every three frames.
            if (Battler.dangerFlash) {
                if (shakeOffset == 0) {
                    shakeOffset = 4;
                } else if (shakeOffset == 4) {
                    shakeOffset = -4;
                } else if (shakeOffset == -4) {
                    shakeOffset = 0;
                }
            } else {
                shakeOffset = 0;
                blinkTicks = 0;
            }
        } else {
            shakeOffset = 0;
            blinkTicks = 0;
        }

        // This block runs after the danger-flash block. With shaking off it zeroes the offset
        // and the tick counter only while no danger flash is running.
        if (shaking) {
            if (shakeOffset == 0) {
                shakeOffset = 4;
            } else if (shakeOffset == 4) {
                shakeOffset = -4;
            } else if (shakeOffset == -4) {
                shakeOffset = 0;
            }
        } else if (!(dangerEnabled && Battler.dangerFlash)) {
            shakeOffset = 0;
            blinkTicks = 0;
        }
    }

    /**
     * Runs each frame in state 19 and does nothing while autoBattle is true. Once it is false, a
     * paid revive (SmsSendScreen.alive) puts every hero back in frame 0 and lets the round finish
     * in state 13; otherwise the battle goes to the result box.
     */
    private void checkAutoBattle() {
        if (!autoBattle) {
            if (SmsSendScreen.alive) {
                for (int i = 0; i < heroes.length; i++) {
                    heroes[i].loadSpriteSequences();
                    heroes[i].setFrameIndex(0);
                }
                state = 13;
                autoBattle = true;
                return;
            }
            state = 12;
            stateTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Drops every static effect sprite and the flash overlay so they can be collected; load step
     * 12 and startFlash() set them again.
     */
    private void releaseSprites() {
        jdSprite = null;
        backdropSprite = null;
        handSprite = null;
        flashOverlay = null;
        jn1Sprite = null;
        jn2Sprite = null;
        hitSprite = null;
        jn7Sprite = null;
        jn8Sprite = null;
        barrageSprite = null;
        flashSprite = null;
        impactSprite = null;
        castSprite = null;
        auraSprite = null;
        comboSprite = null;
    }

    /**
     * Closes the current action: waits until its targets settle, ticks down buffs, drops the queue
     * heads, moves fallen monsters to defeated and marks fallen heroes, then decides between
     * victory, escape result, defeat, or the turn-bar animation of state 14.
     */
    private void endRound() {
        shaking = false;

        // The hero panel starts sliding out once per round.
        if (!slideStarted) {
            slideOut = true;
            slideStarted = true;
        }

        // Returning here keeps state 13, so update() calls endRound() again next frame.
        if (selectedTargets != null) {
            for (int i = 0; i < selectedTargets.length; i++) {
                if (selectedTargets[i] != null
                        && selectedTargets[i].getFrameIndex() != 0
                        && selectedTargets[i].getFrameIndex() != 7) {
                    return;
                }
            }
            selectedTargets = null;
        }

        sequenceIndex = 0;

        // Buffs only tick when an action with a target list is finishing.
        if (getTargets() != null) {
            for (int n = 0; n < getTargets().length; n++) {
                getTargets()[n].turnDone = false;
            }
            Battler actor = currentActor();
            Battler[] targets = getTargets();
            // Count down the acting actor's buffs
            for (int i = 0; i < actor.getBuffCount(); i++) {
                // Each buff counts down once per action of its owner; when its last turn is
                // reached the stat change is undone and the buff removed. Buffs 9 and 10 are the
                // attack and speed buffs that useItem() adds for 2 and 3 turns.
                switch (actor.getBuffId(i)) {
                    case 3:
                        if (actor.getBuffTurns(i) - 1 == 0) {
                            actor.addSpeedBonus(-actor.getBuffValue(i));
                            // i-- re-reads the same index after removeBuffAt(), so the buff
                            // shifted into this slot is not skipped.
                            actor.removeBuffAt(i--);
                            break;
                        }
                        actor.decrementBuffTurn(i, -1);
                        break;
                    case 5:
                        if (actor.getBuffTurns(i) - 1 == 0) {
                            actor.addSpeedBonus(actor.getBuffValue(i));
                            actor.addSpeed(actor.getBuffValue(i));
                            actor.removeBuffAt(i--);
                            break;
                        }
                        actor.decrementBuffTurn(i, -1);
                        break;
                    case 8:
                        // Buff 8 lowers the base turn value by its amount and then adds the new
                        // base to the turn value, moving the actor's next turn later.
                        if (actor.getBuffTurns(i) - 1 == 0) {
                            actor.addBaseTurnValue(-actor.getBuffValue(i));
                            actor.addTurnValue(actor.baseTurnValue);
                            actor.removeBuffAt(i--);
                            break;
                        }
                        actor.decrementBuffTurn(i, -1);
                        break;
                    case 9:
                        if (actor.getBuffTurns(i) - 1 == 0) {
                            actor.adjustAttack(-actor.getBuffValue(i));
                            actor.removeBuffAt(i--);
                            break;
                        }
                        actor.decrementBuffTurn(i, -1);
                        break;
                    case 10:
                        if (actor.getBuffTurns(i) - 1 == 0) {
                            actor.addSpeed(-actor.getBuffValue(i));
                            actor.removeBuffAt(i--);
                            break;
                        }
                        actor.decrementBuffTurn(i, -1);
                        break;
                    default:
                        break;
                }
            }

            // Buff 1 on a target holds it out of turn selection: each pass adds its base turn
            // value and sets statusState 4, which nextTurn() passes over. On its last turn the
            // base drops by 100 and statusState returns to 0.
            for (int i = 0; i < targets.length; i++) {
                if (targets[i].findBuffTurns(1) != 0) {
                    if (targets[i].findBuffTurns(1) - 1 == 0) {
                        targets[i].addBaseTurnValue(-100);
                        targets[i].addTurnValue(targets[i].baseTurnValue);
                        targets[i].removeBuff(1);
                        targets[i].statusState = 0;
                    } else {
                        targets[i].decrementBuff(1, -1);
                        targets[i].statusState = 4;
                        targets[i].addTurnValue(targets[i].baseTurnValue);
                    }
                }
            }
        }

        // Both queue heads go together so the next actor keeps its own target list.
        dequeueActor();
        popTargets();

        Vector alive = new Vector();
        for (int i = 0; i < monsters.length; i++) {
            // Monsters at zero hit points move to defeated unless they are in frame 8; survivors
            // form the new monsters array.
            if (monsters[i].getCurHp() <= 0 && monsters[i].getFrameIndex() != 8) {
                monsters[i].setFrameIndex(7);
                if (defeated.length == 0) {
                    defeated = new RoleSprite[1];
                    defeated[0] = monsters[i];
                } else {
                    RoleSprite[] previous = defeated;
                    defeated = new RoleSprite[previous.length + 1];
                    for (int j = 0; j < previous.length; j++) {
                        defeated[j] = previous[j];
                    }
                    defeated[previous.length] = monsters[i];
                }
            } else {
                alive.addElement(monsters[i]);
            }
        }
        monsters = new RoleSprite[alive.size()];
        alive.copyInto(monsters);
        // Fallen heroes are marked before layoutActors() rebuilds allActors without the removed
        // monsters.
        markDeadHeroes();
        layoutActors();

        // The default outcome: paint() runs the turn-bar animation and then sets state 2.
        state = 14;

        // Victory: rewards are collected and the result box is shown for a settled battle.
        if (monsters.length == 0) {
            collectRewards();
            settled = true;
            state = 12;
            animating = false;
            stateTimestamp = System.currentTimeMillis();
            return;
        }

        // An escape attempt shows a one-line, one-page result box. It does not return, so a full
        // party wipe still overrides it below.
        if (escapeTried) {
            resultLines = new String[1];
            resultCountdown = (resultLines.length + 1) / 2;
            resultScroll = 0;
            if (activeActor.hasEscaped()) {
                resultLines[0] = "逃跑成功";
            } else {
                resultLines[0] = "逃跑失败";
            }
            state = 12;
            animating = false;
            stateTimestamp = System.currentTimeMillis();
        }
        // Defeat needs every hero in frame 7; any hero still standing keeps state 14.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].getFrameIndex() != 7) {
                return;
            }
        }
        resultLines = new String[1];
        resultCountdown = (resultLines.length + 1) / 2;
        resultScroll = 0;
        resultLines[0] = "战斗失败";
        settled = false;
        state = 12;
        animating = false;
        stateTimestamp = System.currentTimeMillis();
    }

    /**
     * Builds the victory text and pays out. Every living hero switches to frame 4; experience and
     * gold per enemy are multiplied by SmsSendScreen.execBy and moneyBy, and each enemy with a
     * drop table gets one drop roll. Lines come out as all experience lines, then any drops, then
     * the gold total.
     */
    private void collectRewards() {
        Vector lines = new Vector();
        int[] levels = new int[heroes.length];
        int expRate = SmsSendScreen.execBy;
        int goldRate = SmsSendScreen.moneyBy;
        for (int i = 0; i < heroes.length; i++) {
            levels[i] = heroes[i].getLevel();
            if (heroes[i].getCurHp() > 0) {
                heroes[i].setFrameIndex(4);
            }
        }
        for (int i = 0; i < turnMonsters.length; i++) {
            // Each monster's experience is multiplied by SmsSendScreen.execBy and given with a single
            // Hero.addExp call. For example, 12 exp at rate 2 grants 24.
            int monsterExp = turnMonsters[i].exp;
            Hero.addExp(monsterExp * expRate);
            lines.addElement("获得经验 : " + monsterExp * expRate);
        }
        gainedGold = 0;
        for (int i = 0; i < turnMonsters.length; i++) {
            int monsterGold = turnMonsters[i].gold;
            // Gold goes straight into the shared purse; for example 15 gold at rate 2 adds 30, and
            // gainedGold sums every enemy for the last line.
            Hero.gold += monsterGold * goldRate;
            gainedGold += monsterGold * goldRate;

            String drops = turnMonsters[i].dropTable;
            // "-1" marks an enemy with no drops, and an empty result means no entry hit.
            if (!drops.equals("-1")) {
                String result = rollDrops(drops);
                if (!result.equals("")) {
                    lines.addElement(result);
                }
            }
        }
        lines.addElement("获得金钱 : " + gainedGold);

        resultLines = new String[lines.size()];
        lines.copyInto(resultLines);
        // Two lines per page, rounded up.
        resultCountdown = (resultLines.length + 1) / 2;
        resultScroll = 0;
    }

    // Drop entries look like "e12|30,w3|10": type letter, item id and percent chance.
    private static String rollDrops(String drops) {
        String result = "";
        // Entries are tried in order and the first one whose percent beats randomRange(0, 100) is
        // granted and returned, so at most one item drops per enemy. For "e12|30,w3|10" a roll of
        // 25 grants equipment 12 and the weapon entry is never tried.
        String[] entries = UiUtil.splitByChar(drops, ',');
        for (int i = 0; i < entries.length; i++) {
            String[] parts = UiUtil.splitByChar(entries[i], '|');
            String type = parts[0].substring(0, 1);
            int itemId = Integer.parseInt(parts[0].substring(1));
            if (Integer.parseInt(parts[1]) > UiUtil.randomRange(0, 100)) {
                // The type letter chooses the store: e the equipment bag, w the weapon bag, p
                // shared medicines, m shared items; any other letter grants nothing and returns an
                // empty string.
                if (type.equals("e")) {
                    result = "获得了" + EquipItem.getItemName(itemId);
                    EquipItem equipment = new EquipItem();
                    equipment.load(itemId);
                    Hero.equipBag.add(equipment, 1);
                } else if (type.equals("w")) {
                    result = "获得了" + WeaponInfo.getName(itemId);
                    WeaponInfo weapon = new WeaponInfo();
                    weapon.load(itemId);
                    Hero.weaponBag.add(weapon, 1);
                } else if (type.equals("p")) {
                    result = "获得了" + PhysicRecord.getName(itemId);
                    Hero.sharedMedicines.put(itemId, 1);
                } else if (type.equals("m")) {
                    result = "获得了" + MaterialLookup.getMaterialName(itemId);
                    Hero.sharedItems.put(itemId, 1);
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Marks heroes at zero hit points: buffs cleared, frame 7, and fadeTicks 10, which the
     * turn-bar animation counts down to fade their icons.
     */
    private void markDeadHeroes() {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].getCurHp() <= 0) {
                heroes[i].clearBuffs();
                heroes[i].setFrameIndex(7);
                heroes[i].fadeTicks = 10;
            }
        }
    }

    /**
     * Chooses the next actor when nothing is queued and no wheel is open. Monsters and summons
     * decide at once and are queued with targets and a turn sequence; a hero instead gets the
     * command wheel through setFocus(), and its time shift happens later in confirmTargets(). Turn
     * limits can end a summon, end a mode 3 battle, or force an escape.
     */
    private void nextTurn() {
        if (actionQueue.size() >= 1) {
            return;
        }
        if (animating) {
            return;
        }
        // A focus hero that has fallen loses the focus before selection.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] == focusHero && heroes[i].getFrameIndex() == 7) {
                setFocus(null, false);
            }
        }
        // Pick the living actor with the lowest turn value
        Battler next = allActors[0];
        // One pass keeps a running winner: a fallen winner or one with statusState 3 or more is
        // replaced by the next actor, and otherwise a living actor with a strictly smaller turn
        // value wins, so ties go to the earlier actor. For turn values 30, 20, 25 the second actor
        // wins.
        for (int i = 0; i < allActors.length - 1; i++) {
            if (next.getFrameIndex() == 7) {
                next = allActors[i + 1];
            } else if (next.statusState >= 3) {
                next = allActors[i + 1];
            } else if (allActors[i + 1].getFrameIndex() != 7) {
                if (next.turnValue > allActors[i + 1].turnValue) {
                    next = allActors[i + 1];
                }
            }
        }
        // The winner's value is read before any actor is shifted.
        int turnValue = next.turnValue;

        // For monsters and summons, time moves forward here. Every other actor's turn value drops
        // by the winner's value, and only the winner itself, not a same-id twin, has its own base
        // value added. Heroes are handled the same way later, in confirmTargets().
        if ((next.kind == 2) || (next.kind == 3)) {
            for (int i = 0; i < allActors.length; i++) {
                if (next == allActors[i]) {
                    next.addTurnValue(next.baseTurnValue);
                    next.markTurn(1);
                } else {
                    allActors[i].addTurnValue(-turnValue);
                    allActors[i].statusState = 0;
                }
            }
        }
        // A turnLimit of 0 means no limit; otherwise it counts down each time the actor is chosen.
        // A summon reaching zero vanishes and the battle returns to state 1.
        if (next.turnLimit != 0 && --next.turnLimit <= 0) {
            if (next.kind == 3) {
                summons = new Hero[0];
                summonHero = null;
                layoutActors();
                state = 1;
                return;
            }
            // In mode 3 an actor with timeoutAction 0 ends the battle with a five-line message,
            // counted as settled.
            if (next.timeoutAction == 0 && mode == 3) {
                resultLines = new String[5];
                resultLines[0] = "好像玄术对千年";
                resultLines[1] = "树妖面前失效了";
                resultLines[2] = "再这样下去简直";
                resultLines[3] = "就是白白送死";
                resultLines[4] = "看看有没有其他办法";
                animating = false;
                resultCountdown = (resultLines.length + 1) / 2;
                resultScroll = 0;
                state = 12;
                stateTimestamp = System.currentTimeMillis();
                settled = true;
                return;
            }
            // timeoutAction 1 forces a successful escape, reported through endRound() in state 13.
            if (next.timeoutAction == 1) {
                next.setEscaped(true);
                activeActor = next;
                state = 13;
                escapeTried = true;
                return;
            }
        }
        // A hero's turn opens the wheel; if the party bars are showing they slide away and the
        // panel returns.
        if (next.kind == 1) {
            setFocus((Hero) next, true);
            currentHero = (Hero) next;
            if (slideStarted) {
                slidingIn = true;
                slideStarted = false;
            }
            return;
        }
        // A summon casts a random known skill: at a random hero when the skill's targetType is 2,
        // otherwise at a random monster.
        if (next.kind == 3) {
            next.loadSkill(((Hero) next).getSkills().keys[UiUtil.randomBelow(((Hero) next).getSkills().keys.length)]);
            next.setTurnValue(next.baseTurnValue + next.getFirstSkill().duration - next.getBodySize());
            enqueue(next);
            if (next.getFirstSkill().targetType == 2) {
                addTarget(heroes[UiUtil.randomBelow(heroes.length)]);
            } else {
                addTarget(monsters[UiUtil.randomBelow(monsters.length)]);
            }
            setTurnSequence(0, 1, 0);
            next.setFrameIndex(turnSequence[0]);
            state = 2;
            return;
        }

        // From here on the actor is a monster. It gets fresh lists of living heroes and of its
        // allies, then either attacks a random living hero when a roll under 100 is below
        // attackChance, or leaves the choice to randomAttack().
        enqueue(next);

        RoleSprite monster = (RoleSprite) next;
        Hero[] party = BeginMidlet.battleCanvas.heroes;
        RoleSprite[] enemies = BeginMidlet.battleCanvas.monsters;
        Vector temp = new Vector();
        for (int i = 0; i < party.length; i++) {
            if (party[i].getFrameIndex() != 7) {
                temp.addElement(party[i]);
            }
        }
        if (temp.size() > 0) {
            monster.livingHeroes = new Hero[temp.size()];
            temp.copyInto(monster.livingHeroes);
            temp.removeAllElements();
        } else {
            monster.livingHeroes = null;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                temp.addElement(enemies[i]);
            }
        }
        monster.allies = new RoleSprite[temp.size()];
        temp.copyInto(monster.allies);

        if (UiUtil.randomBelow(100) < monster.attackChance) {
            BeginMidlet.battleCanvas.addTarget(monster.livingHeroes[UiUtil.randomBelow(monster.livingHeroes.length)]);
            monster.clearStatus();
            monster.setFrameIndex(1);
        } else {
            monster.randomAttack();
        }

        // The sequence is only set when this monster is the single queued actor. A plain attack
        // (frame 1) with range 0 is one attack step, otherwise approach, attack, return with a
        // stop 40 px in front; a group action (frame 2) is one step, wrapped the same way only for
        // range 1 with skill 36. Model 10 also starts a direct approach before the unwrapped
        // steps.
        if (actionQueue.size() == 1) {
            if (currentActor().getFrameIndex() == 1) {
                if (currentActor().getAttackRange() == 0) {
                    if (currentActor().getModelId() == 10) {
                        approach(currentActor(), getTargets()[0]);
                    }
                    setTurnSequence(1, 1, 0);
                } else {
                    setTurnSequence(1, 1, 2);
                    approachFront(currentActor(), getTargets()[0]);
                }
            }
            if (currentActor().getFrameIndex() == 2) {
                if (currentActor().getAttackRange() == 1) {
                    if (currentActor().getFirstSkill().skillId == 36) {
                        setTurnSequence(6, 1, 2);
                        approachFront(currentActor(), getTargets()[0]);
                    } else {
                        setTurnSequence(6, 1, 0);
                    }
                } else {
                    if (currentActor().getModelId() == 10) {
                        approach(currentActor(), getTargets()[0]);
                    }
                    setTurnSequence(6, 1, 0);
                }
            }
            // When a hero is targeted the panel shows that hero.
            if (getTargets()[0].kind == 1) {
                currentHero = (Hero) getTargets()[0];
            }
            if (!slideStarted) {
                slideOut = true;
                slideStarted = true;
            }
            next.clearStatus();
            next.setFrameIndex(turnSequence[0]);
            state = 2;
        }
    }

    /**
     * Sets a per-step direction of one seventh of the distance; for example from (20, 50) to (90,
     * 64) it is (10, 2). Integer division drops the remainders.
     */
    private static void approach(Battler mover, Battler target) {
        int fromX = mover.getPosX();
        int fromY = mover.getPosY();
        int toX = target.getPosX();
        int toY = target.getPosY();
        mover.setDirection((toX - fromX) / 7, (toY - fromY) / 7);
        mover.startMove();
    }

    /**
     * True once every target of the head action has no modifierTimer left and is in frame 0 or 7.
     * It needs a non-empty targetLists, since getTargets() gives null otherwise.
     */
    private boolean allIdle() {
        Battler[] targets = new Battler[getTargets().length];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = getTargets()[i];
            if (targets[i].modifierTimer > 0) {
                return false;
            }
            if (targets[i].getFrameIndex() != 0
                    && targets[i].getFrameIndex() != 7) {
                return false;
            }
        }
        return true;
    }

    /**
     * A hero gets frame 2 from the battle item tab (confirmTargets case 6), so the hero path uses
     * up one selectedId item and applies the elemental attack; other actors apply their skill. Hit
     * effects appear at each target's mid height after 7 ticks, and animation 26 shakes the screen
     * instead. State 6 then waits.
     */
    private void performGroupAttack() {
        if (activeActor.getFrameIndex() != 2) {
            activeActor.setFrameIndex(2);
        }

        Battler[] targets = new Battler[getTargets().length];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = getTargets()[i];
        }
        selectedTargets = targets;

        if (activeActor.kind == 1) {
            Hero.sharedMedicines.remove(selectedId, 1);
            BattleFormulas.applyElementalAttack((Hero) activeActor, targets);
            if (getTargets() != null) {
                for (int i = 0; i < getTargets().length; i++) {
                    ActorView effect = new ActorView(hitSprite);
                    effect.setOffset(getTargets()[i].getPosX(), getTargets()[i].getPosY() - getTargets()[i].actorSprite.getHeight() / 2);
                    effect.setStartDelay(7);
                    effect.playAction(1);
                    effects.addElement(effect);
                }
            }
        } else {
            BattleFormulas.applySkillToTargets(activeActor, targets);
            if (activeActor != null) {
                if (activeActor.getFirstSkill().animation == 26) {
                    if (getTargets() != null) {
                        for (int i = 0; i < getTargets().length; i++) {
                            shaking = true;
                            getTargets()[i].waitTicks = 8;
                            getTargets()[i].setFrameIndex(3);
                        }
                    }
                } else if (getTargets() != null) {
                    for (int i = 0; i < getTargets().length; i++) {
                        ActorView effect = new ActorView(hitSprite);
                        effect.setOffset(getTargets()[i].getPosX(), getTargets()[i].getPosY() - getTargets()[i].actorSprite.getHeight() / 2);
                        effect.playAction(1);
                        effect.zOrder = 3000;
                        effect.setStartDelay(7);
                        effects.addElement(effect);
                        getTargets()[i].waitTicks = 8;
                        getTargets()[i].setFrameIndex(3);
                    }
                }
            }
        }
        state = 6;
    }

    /**
     * Undoes the time shift of confirmTargets(): the acting hero gets spentTurnValue back and
     * every other actor has it added again. For example with the hero at 40 and an enemy at 70,
     * the confirm leaves the enemy at 30 and the refund restores 70.
     */
    private void refundTurn() {
        for (int i = 0; i < allActors.length; i++) {
            if (currentActor() == allActors[i]) {
                currentActor().setTurnValue(spentTurnValue);
                currentActor().markTurn(1);
            } else {
                allActors[i].addTurnValue(spentTurnValue);
                allActors[i].statusState = 0;
            }
        }
    }

    /**
     * Applies the consumable the acting hero queued to the first target, by PhysicRecord type: 4
     * revives a fallen hero with 30% of max HP, 0 restores HP, 1 HP and MP, 2 MP, 5 raises attack
     * for 2 turns and 6 speed for 3. A target it cannot help gets the turn back through
     * refundTurn() and the item is kept; otherwise one item is used and state 7 waits for the
     * effect.
     */
    private void useItem() {
        if (activeActor.getFrameIndex() != 12) {
            activeActor.setFrameIndex(12);
        }
        Hero[] targets = new Hero[getTargets().length];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = (Hero) getTargets()[i];
        }
        selectedTargets = targets;
        PhysicRecord physicItem = ((Hero) activeActor).peekEffect();
        int effect = PhysicRecord.getType(physicItem.getItemId());

        if (effect == 4) {
            if (targets[0].getFrameIndex() != 7) {
                state = 13;
                activeActor.setFrameIndex(0);
                ((Hero) activeActor).clearEffects();
                refundTurn();
                return;
            }
            targets[0].setFrameIndex(0);
            // For example a maximum of 250 revives with 75.
            targets[0].addCurHp(targets[0].getMaxHp() * 3 / 10);
            targets[0].setHpChange(targets[0].getMaxHp() * 3 / 10);
            targets[0].loadSpriteSequences();
        } else if (effect == 0) {
            if (targets[0].getCurHp() == targets[0].getMaxHp()
                    || targets[0].getFrameIndex() == 7) {
                state = 13;
                activeActor.setFrameIndex(0);
                refundTurn();
                return;
            }
            String value = PhysicRecord.getEffectValue(physicItem.getItemId());
            int count;
            // A value ending in % is a share of max HP, for example "25%" on 400 gives 100;
            // otherwise it is a flat amount.
            if (value.endsWith("%")) {
                count = Integer.parseInt(value.substring(0, value.length() - 1)) * targets[0].getMaxHp() / 100;
            } else {
                count = Integer.parseInt(value);
            }
            targets[0].addCurHp(count);
            targets[0].setHpChange(count);
            state = 13;
            activeActor.setFrameIndex(0);
        } else if (effect == 1) {
            if ((targets[0].getCurHp() == targets[0].getMaxHp()
                    && targets[0].getCurMp() == targets[0].getMaxMp())
                    || targets[0].getFrameIndex() == 7) {
                state = 13;
                activeActor.setFrameIndex(0);
                ((Hero) activeActor).clearEffects();
                refundTurn();
                return;
            }
            String value = PhysicRecord.getEffectValue(physicItem.getItemId());
            if (value.endsWith("%")) {
                int percent = Integer.parseInt(value.substring(0, value.length() - 1));
                targets[0].addCurMp(percent * targets[0].getMaxMp() / 100);
                targets[0].addCurHp(percent * targets[0].getMaxHp() / 100);
                targets[0].setHpChange(percent * targets[0].getMaxHp() / 100);
            } else {
                int amount = Integer.parseInt(value);
                targets[0].addCurMp(amount);
                targets[0].addCurHp(amount);
                targets[0].setHpChange(amount);
            }
            state = 13;
            activeActor.setFrameIndex(0);
        } else if (effect == 2) {
            if (targets[0].getCurMp() == targets[0].getMaxMp()
                    || targets[0].getFrameIndex() == 7) {
                state = 13;
                activeActor.setFrameIndex(0);
                ((Hero) activeActor).clearEffects();
                refundTurn();
                return;
            }
            String value = PhysicRecord.getEffectValue(physicItem.getItemId());
            if (value.endsWith("%")) {
                int percent = Integer.parseInt(value.substring(0, value.length() - 1));
                targets[0].addCurMp(percent * targets[0].getMaxMp() / 100);
            } else {
                int amount = Integer.parseInt(value);
                targets[0].addCurMp(amount);
            }
            state = 13;
            activeActor.setFrameIndex(0);
        } else {
            // Type 3 always refunds the turn without using the item.
            if (effect == 3) {
                refundTurn();
                return;
            }
            if (effect == 5) {
                String value = PhysicRecord.getEffectValue(physicItem.getItemId());
                int count;
                if (value.endsWith("%")) {
                    count = Integer.parseInt(value.substring(0, value.length() - 1));
                } else {
                    count = Integer.parseInt(value);
                }
                targets[0].adjustAttack(count);
                targets[0].addBuff(9, 2, count);
            } else if (effect == 6) {
                String value = PhysicRecord.getEffectValue(physicItem.getItemId());
                int count;
                if (value.endsWith("%")) {
                    count = Integer.parseInt(value.substring(0, value.length() - 1));
                } else {
                    count = Integer.parseInt(value);
                }
                targets[0].addSpeed(count);
                targets[0].addBuff(10, 3, count);
            }
        }

        // Reached only when the item took effect, since every refund path returns above.
        Hero.sharedMedicines.remove(selectedId, 1);

        if (getTargets() != null) {
            for (int i = 0; i < getTargets().length; i++) {
                ActorView view = new ActorView(hitSprite);
                view.setOffset(getTargets()[i].getPosX(), getTargets()[i].getPosY());
                view.playAction(3);
                effects.addElement(view);
            }
        }
        state = 7;
    }

    /**
     * Runs one skill cast step for the acting hero or summon: applies the skill formulas to valid
     * targets, pays MP, and for each target sets up caster frames, target reaction timing and
     * effect sprites by the skill's animation number, then waits in state 10.
     */
    private void castSkill() {
        if (activeActor.getFrameIndex() != 10) {
            activeActor.setFrameIndex(10);
        }
        // A pending shadow summon applies no formulas here; state 10 creates the shadow when the
        // cast ends.
        if (pendingSkillMode != 4) {
            Battler[] targets = new Battler[getTargets().length];
            for (int i = 0; i < targets.length; i++) {
                targets[i] = getTargets()[i];
                // "fh" skills only target fallen allies
                if (activeActor.getFirstSkill().effectTags.equals("fh")) {
                    if (targets[i].getFrameIndex() != 7) {
                        targets[i] = null;
                        continue;
                    }
                } else if (targets[i].getFrameIndex() == 7) {
                    targets[i] = null;
                    continue;
                }
                // Valid targets get a 20-tick hit delay that allIdle() waits out.
                targets[i].modifierTimer = 20;
            }
            selectedTargets = targets;
            BattleFormulas.applySkillToTargets(activeActor, targets);
        }

        int variant = ((Hero) activeActor).getVariant();
        int level = ((Hero) activeActor).getSkills().getExtra(activeActor.getFirstSkill().skillId);
        if (level <= 0) {
            level = 1;
        }
        if (variant == 0) {
            int mpCost;
            // One cost entry is flat or a percent of max MP, for example "20%" of 300 is 60;
            // several entries are per level, with the level clamped to the entry count, so level 5
            // with costs 10, 15, 20 pays 20.
            if (activeActor.getFirstSkill().mpCosts.length == 1) {
                String cost = activeActor.getFirstSkill().mpCosts[0];
                if (cost.endsWith("%")) {
                    mpCost = Integer.parseInt(UiUtil.splitByChar(cost, '%')[0]) * activeActor.getMaxMp() / 100;
                } else {
                    mpCost = Integer.parseInt(cost);
                }
            } else {
                // The level is capped at the number of cost entries.
                if (level >= activeActor.getFirstSkill().mpCosts.length) {
                    level = activeActor.getFirstSkill().mpCosts.length;
                }
                mpCost = Integer.parseInt(activeActor.getFirstSkill().mpCosts[level - 1]);
            }
            activeActor.addCurMp(-mpCost);
        } else {
            int mpCost;
            if (activeActor.getFirstSkill().mpCosts.length == 1) {
                String cost = activeActor.getFirstSkill().mpCosts[0];
                if (cost.endsWith("%")) {
                    mpCost = Integer.parseInt(UiUtil.splitByChar(cost, '%')[0]) * ((Hero) activeActor).getMaxMp() / 100;
                } else {
                    mpCost = Integer.parseInt(cost);
                }
            } else {
                if (level >= activeActor.getFirstSkill().mpCosts.length) {
                    level = activeActor.getFirstSkill().mpCosts.length;
                }
                mpCost = Integer.parseInt(activeActor.getFirstSkill().mpCosts[level - 1]);
            }
            ((Hero) activeActor).addCurMp(-mpCost);
        }
        int animation = 0;
        if (activeActor != null) {
            animation = activeActor.getFirstSkill().animation;
        }

        // The animation loop walks the full target list, including targets set to null in the
        // formula array above.
        if (getTargets() != null) {
            for (int i = 0; i < getTargets().length; i++) {
                Battler target = getTargets()[i];
                Hero caster = (Hero) activeActor;
                caster.setComboActive(true);
                int castLevel = caster.getSkills().getExtra(activeActor.getFirstSkill().skillId);
                if (castLevel == 0) {
                    castLevel = 1;
                }
                switch (animation) {
                    case 0:
                        if (castLevel == 1 || castLevel == 2) {
                            // castFrames are the caster's frames and hitFrames are the target's
                            // reactions, indexed through statusMarker. setStartDelay delays when each
                            // effect appears so it lines up with the hit.
                            caster.castFrames = new byte[]{10, 11};
                            activeActor.setRange(target.getPosX() - target.actorSprite.getWidth() - activeActor.getPosX(), target.getPosY() - activeActor.getPosY());
                            activeActor.motionState = 5;
                            target.hitFrames = new byte[]{7, 3};
                            ActorView att1 = new ActorView(hitSprite);
                            att1.setTarget(target);
                            att1.setStartDelay(9);
                            att1.playAction(1);
                            ActorView att2 = new ActorView(hitSprite);
                            att2.setTarget(target);
                            att2.setStartDelay(14);
                            att2.playAction(1);
                            effects.addElement(att1);
                            effects.addElement(att2);
                        } else if (castLevel == 3 || castLevel == 4) {
                            caster.castFrames = new byte[]{10, 12};
                            activeActor.setRange(target.getPosX() - target.actorSprite.getWidth() - activeActor.getPosX(), target.getPosY() - activeActor.getPosY());
                            activeActor.motionState = 5;
                            target.hitFrames = new byte[]{8, 2, 1};
                            ActorView att1 = new ActorView(hitSprite);
                            att1.setTarget(target);
                            att1.setStartDelay(9);
                            att1.playAction(1);
                            ActorView att2 = new ActorView(hitSprite);
                            att2.setTarget(target);
                            att2.setStartDelay(14);
                            att2.playAction(1);
                            ActorView att3 = new ActorView(hitSprite);
                            att3.setTarget(target);
                            att3.setStartDelay(16);
                            att3.playAction(1);
                            effects.addElement(att3);
                            effects.addElement(att1);
                            effects.addElement(att2);
                        }
                        break;
                    case 1: {
                        caster.castFrames = new byte[]{10, 13};
                        activeActor.setRange(target.getPosX() - target.actorSprite.getWidth() - activeActor.getPosX() + 5, target.getPosY() - activeActor.getPosY());
                        activeActor.motionState = 5;
                        target.hitFrames = new byte[]{12};
                        ActorView att1 = new ActorView(jn7Sprite);
                        att1.setOffset(target.getPosX(), target.getPosY() - 2);
                        att1.setStartDelay(12);
                        att1.playAction(1);
                        effects.addElement(att1);
                        break;
                    }
                    case 2: {
                        caster.castFrames = new byte[]{10, 13};
                        activeActor.setRange(target.getPosX() - target.actorSprite.getWidth() - activeActor.getPosX(), target.getPosY() - activeActor.getPosY());
                        activeActor.motionState = 5;
                        target.hitFrames = new byte[]{12};
                        ActorView att1 = new ActorView(hitSprite);
                        att1.setOffset(target.getPosX() + 8, target.getPosY() - 18);
                        att1.setStartDelay(12);
                        att1.playAction(4);
                        effects.addElement(att1);
                        break;
                    }
                    case 3: {
                        caster.castFrames = new byte[]{10, 14};
                        // This animation moves the caster to a fixed point near the screen centre
                        // and plays one barrage there rather than at the target.
                        activeActor.setRange(ScreenCanvas.canvasWidth / 2 - 13 - activeActor.getPosX(), ScreenCanvas.canvasHeight / 2 + 25 - activeActor.getPosY());
                        activeActor.motionState = 5;
                        target.hitFrames = new byte[]{13, 1, 1};
                        ActorView barrage = new ActorView(barrageSprite);
                        barrage.setStartDelay(13);
                        barrage.setOffset(ScreenCanvas.canvasWidth / 2 + 10, ScreenCanvas.canvasHeight / 2 + 40 - 8);
                        barrage.playAction(0);
                        effects.addElement(barrage);
                        break;
                    }
                    case 4: {
                        caster.castFrames = new byte[]{10};
                        target.hitFrames = new byte[]{13, 1};
                        ActorView att1 = new ActorView(jn8Sprite);
                        att1.setTarget(target);
                        att1.setStartDelay(8);
                        att1.playAction(0);
                        ActorView att2 = new ActorView(hitSprite);
                        att2.setTarget(target);
                        att2.setStartDelay(13);
                        att2.playAction(1);
                        effects.addElement(att1);
                        effects.addElement(att2);
                        break;
                    }
                    case 5: {
                        caster.castFrames = new byte[]{10};
                        target.hitFrames = new byte[]{13, 1, 5};
                        ActorView att1 = new ActorView(jn8Sprite);
                        att1.setTarget(target);
                        att1.setStartDelay(8);
                        att1.playAction(0);
                        ActorView att2 = new ActorView(jn7Sprite);
                        att2.setOffset(target.getPosX(), target.getPosY());
                        att2.setStartDelay(25);
                        att2.playAction(1);
                        effects.addElement(att1);
                        effects.addElement(att2);
                        break;
                    }
                    case 6: {
                        caster.castFrames = new byte[]{6};
                        ActorView flash = new ActorView(flashSprite);
                        flash.setOffset(target.getPosX(), target.getPosY());
                        flash.setStartDelay(4);
                        flash.playAction(0);
                        effects.addElement(flash);
                        break;
                    }
                    case 7:
                        caster.castFrames = new byte[]{10, 13};
                        break;
                    case 8:
                        // Levels 1 and 2 use moveMode 2 and stop 70 px left of and 10 px above the
                        // target; higher levels use moveMode 1 and stop the target's width plus 8
                        // px to its left.
                        if (castLevel != 1 && castLevel != 2) {
                            caster.castFrames = new byte[]{6};
                            caster.comboEffectSeq = new byte[]{3, 4};
                            caster.setMoveMode(1);
                            caster.moveAction = 11;
                            caster.moveBy(target.getPosX() - caster.getPosX() - target.actorSprite.getWidth() - 8, target.getPosY() - caster.getPosY());
                            target.hitFrames = new byte[]{15, 1};
                            break;
                        }
                        caster.castFrames = new byte[]{6};
                        caster.comboEffectSeq = new byte[]{3, 5};
                        caster.setMoveMode(2);
                        caster.moveAction = 12;
                        caster.moveBy(target.getPosX() - caster.getPosX() - 70, target.getPosY() - caster.getPosY() - 10);
                        target.hitFrames = new byte[]{19};
                        break;
                    case 9: {
                        caster.comboEffectSeq = new byte[]{3, 4};
                        caster.castFrames = new byte[]{6};
                        caster.setMoveMode(0);
                        caster.moveAction = 10;
                        target.waitTicks = 15;
                        caster.moveBy(target.getPosX() - caster.getPosX() - target.actorSprite.getWidth(), target.getPosY() - caster.getPosY());
                        ActorView e1 = new ActorView(jn1Sprite);
                        e1.setOffset(target.getPosX(), target.getPosY());
                        e1.setStartDelay(15);
                        e1.playAction(0);
                        effects.addElement(e1);
                        ActorView e2 = new ActorView(jn1Sprite);
                        e2.setOffset(target.getPosX(), target.getPosY());
                        e2.setStartDelay(18);
                        e2.playAction(0);
                        effects.addElement(e2);
                        break;
                    }
                    case 10: {
                        caster.castFrames = new byte[]{6};
                        caster.comboEffectSeq = new byte[]{3, 5};
                        caster.setMoveMode(2);
                        caster.moveAction = 12;
                        caster.moveBy(target.getPosX() - caster.getPosX() - 70, target.getPosY() - caster.getPosY() - 10);
                        target.hitFrames = new byte[]{19};
                        ActorView planFire = new ActorView(impactSprite);
                        planFire.setOffset(target.getPosX(), target.getPosY());
                        planFire.setStartDelay(20);
                        planFire.playAction(0);
                        effects.addElement(planFire);
                        break;
                    }
                    case 11: {
                        caster.castFrames = new byte[]{10, 11};
                        activeActor.setRange(target.getPosX() - 45 - activeActor.getPosX(), target.getPosY() - activeActor.getPosY());
                        activeActor.motionState = 5;
                        caster.comboEffectSeq = new byte[]{3};
                        caster.setMoveSpeed(300, 300);
                        caster.setMoveMode(0);
                        target.hitFrames = new byte[]{13};
                        ActorView impact = new ActorView(impactSprite);
                        target.waitTicks = 16;
                        impact.setOffset(target.getPosX(), target.getPosY());
                        impact.setStartDelay(16);
                        impact.playAction(0);
                        effects.addElement(impact);
                        break;
                    }
                    case 12: {
                        caster.castFrames = new byte[]{6};
                        ActorView lightStorm = new ActorView(castSprite);
                        lightStorm.setOffset(target.getPosX(), target.getPosY());
                        target.waitTicks = 5;
                        lightStorm.setStartDelay(5);
                        lightStorm.playAction(0);
                        effects.addElement(lightStorm);
                        break;
                    }
                    case 13: {
                        caster.castFrames = new byte[]{6};
                        ActorView falling = new ActorView(castSprite);
                        falling.setOffset(target.getPosX(), target.getPosY() - 95);
                        falling.dx = 0;
                        // The falling effect moves 8 px down per frame from 95 px above the target
                        // and lingers 4 frames after its action ends, so updateEffects() keeps it
                        // briefly.
                        falling.dy = 8;
                        falling.linger = 4;
                        falling.setStartDelay(5);
                        falling.playAction(1);
                        effects.addElement(falling);

                        ActorView lightStorm = new ActorView(castSprite);
                        lightStorm.setOffset(target.getPosX(), target.getPosY());
                        lightStorm.setStartDelay(15);
                        lightStorm.playAction(2);
                        effects.addElement(lightStorm);

                        ActorView att1 = new ActorView(impactSprite);
                        att1.setOffset(target.getPosX(), target.getPosY());
                        att1.setStartDelay(15);
                        att1.playAction(0);
                        effects.addElement(att1);

                        ActorView att2 = new ActorView(impactSprite);
                        att2.setOffset(target.getPosX() - 3, target.getPosY());
                        att2.setStartDelay(16);
                        att2.playAction(0);
                        effects.addElement(att2);

                        ActorView att3 = new ActorView(impactSprite);
                        att3.setOffset(target.getPosX() + 3, target.getPosY());
                        att3.setStartDelay(17);
                        att3.playAction(0);
                        effects.addElement(att3);

                        target.waitTicks = 13;
                        break;
                    }
                    case 14: {
                        caster.castFrames = new byte[]{5};
                        ActorView shieldEffect = new ActorView(hitSprite);
                        shieldEffect.setTarget(target);
                        shieldEffect.setStartDelay(5);
                        shieldEffect.playAction(3);
                        // This hitTimer is the caster's own field.
                        caster.hitTimer = 15;
                        effects.addElement(shieldEffect);
                        break;
                    }
                    case 15: {
                        caster.castFrames = new byte[]{5};
                        ActorView lightning = new ActorView(hitSprite);
                        lightning.setOffset(target.getPosX(), target.getPosY() + 4);
                        lightning.setStartDelay(5);
                        lightning.playAction(3);
                        caster.hitTimer = 15;
                        effects.addElement(lightning);
                        break;
                    }
                    case 16: {
                        caster.castFrames = new byte[]{5};
                        ActorView lightning = new ActorView(hitSprite);
                        lightning.setOffset(target.getPosX(), target.getPosY() + 4);
                        lightning.setStartDelay(5);
                        lightning.playAction(3);
                        caster.hitTimer = 15;
                        effects.addElement(lightning);
                        break;
                    }
                    case 17: {
                        caster.castFrames = new byte[]{5};
                        caster.comboEffectSeq = new byte[]{5};
                        caster.setMoveMode(7);
                        caster.moveAction = 7;
                        caster.setStep(15, 15);
                        caster.stepCount = 8;
                        caster.stepDelay = 4;
                        caster.moveBy(target.getPosX() - caster.getPosX() - 40, target.getPosY() - caster.getPosY() - target.actorSprite.getHeight() / 2);
                        target.waitTicks = 9;
                        ActorView hitEffect = new ActorView(hitSprite);
                        hitEffect.setTarget(target);
                        hitEffect.setStartDelay(11);
                        hitEffect.playAction(2);
                        effects.addElement(hitEffect);
                        break;
                    }
                    case 18: {
                        caster.castFrames = new byte[]{5};
                        ActorView lightning = new ActorView(hitSprite);
                        lightning.setOffset(target.getPosX(), target.getPosY() + 4);
                        lightning.setStartDelay(5);
                        lightning.playAction(3);
                        caster.hitTimer = 15;
                        effects.addElement(lightning);
                        break;
                    }
                    case 19: {
                        caster.castFrames = new byte[]{5};
                        caster.comboEffectSeq = new byte[]{5};
                        caster.setMoveMode(7);
                        caster.moveAction = 7;
                        caster.setStep(15, 15);
                        caster.stepCount = 8;
                        caster.stepDelay = 4;
                        caster.moveBy(target.getPosX() - caster.getPosX() - 40, target.getPosY() - caster.getPosY() - target.actorSprite.getHeight() / 2);
                        target.hitFrames = new byte[]{11};
                        ActorView hitEffect = new ActorView(hitSprite);
                        hitEffect.setTarget(target);
                        hitEffect.setStartDelay(11);
                        hitEffect.playAction(2);
                        effects.addElement(hitEffect);
                        if (castLevel >= 2) {
                            ActorView extraHit = new ActorView(hitSprite);
                            extraHit.setTarget(target);
                            extraHit.setStartDelay(11);
                            extraHit.playAction(1);
                            effects.addElement(extraHit);
                        }
                        break;
                    }
                    case 20: {
                        caster.castFrames = new byte[]{5};
                        caster.comboEffectSeq = new byte[]{4};
                        caster.setMoveMode(7);
                        caster.moveAction = 7;
                        caster.setStep(15, 15);
                        caster.stepCount = 8;
                        caster.stepDelay = 4;
                        caster.moveBy(target.getPosX() - caster.getPosX() - 40, target.getPosY() - caster.getPosY() - target.actorSprite.getHeight() / 2);
                        target.hitFrames = new byte[]{13};
                        ActorView evil = new ActorView(jn7Sprite);
                        evil.setOffset(target.getPosX(), target.getPosY() + 1);
                        evil.setStartDelay(11);
                        evil.playAction(1);
                        effects.addElement(evil);
                        break;
                    }
                    case 21:
                        // Higher levels add more jn2 hits, each 5 ticks after the last; level 4
                        // plays five at random offsets within 15 px.
                        if (castLevel == 1) {
                            caster.castFrames = new byte[]{6};
                            ActorView att = new ActorView(jn2Sprite);
                            target.hitFrames = new byte[]{13};
                            att.setOffset(target.getPosX(), target.getPosY());
                            att.setStartDelay(8);
                            att.playAction(0);
                            effects.addElement(att);
                        } else if (castLevel == 2) {
                            caster.castFrames = new byte[]{6};
                            target.hitFrames = new byte[]{12, 1};
                            ActorView att1 = new ActorView(jn2Sprite);
                            att1.setOffset(target.getPosX() - 8, target.getPosY());
                            att1.setStartDelay(8);
                            att1.playAction(0);
                            ActorView att2 = new ActorView(jn2Sprite);
                            att2.setOffset(target.getPosX() + 8, target.getPosY());
                            att2.setStartDelay(13);
                            att2.playAction(0);
                            effects.addElement(att1);
                            effects.addElement(att2);
                        } else if (castLevel == 3) {
                            caster.castFrames = new byte[]{6};
                            target.hitFrames = new byte[]{12, 2, 1};
                            ActorView att1 = new ActorView(jn2Sprite);
                            att1.setOffset(target.getPosX() - 18, target.getPosY());
                            att1.setStartDelay(8);
                            att1.playAction(0);
                            ActorView att2 = new ActorView(jn2Sprite);
                            att2.setOffset(target.getPosX(), target.getPosY());
                            att2.setStartDelay(13);
                            att2.playAction(0);
                            ActorView att3 = new ActorView(jn2Sprite);
                            att3.setOffset(target.getPosX() + 18, target.getPosY());
                            att3.setStartDelay(18);
                            att3.playAction(0);
                            effects.addElement(att1);
                            effects.addElement(att2);
                            effects.addElement(att3);
                        } else if (castLevel == 4) {
                            caster.castFrames = new byte[]{6};
                            target.hitFrames = new byte[]{12, 1, 1, 1, 1};
                            for (int k = 0; k < 5; k++) {
                                ActorView att = new ActorView(jn2Sprite);
                                int jitterX = DrawQueue.randomJitter(-15, 15);
                                int jitterY = DrawQueue.randomJitter(-15, 15);
                                att.setOffset(target.getPosX() + jitterX, target.getPosY() + jitterY);
                                att.setStartDelay(8 + k * 5);
                                att.playAction(0);
                                effects.addElement(att);
                            }
                        }
                        break;
                    case 22: {
                        caster.castFrames = new byte[]{6};
                        caster.comboEffectSeq = new byte[]{1};
                        target.hitFrames = new byte[]{9, 2};
                        ActorView evil3 = new ActorView(jn2Sprite);
                        evil3.setOffset(target.getPosX(), target.getPosY() + 1);
                        evil3.setStartDelay(8);
                        evil3.playAction(0);
                        effects.addElement(evil3);

                        ActorView evil = new ActorView(jn7Sprite);
                        evil.setOffset(target.getPosX(), target.getPosY() + 1);
                        evil.setStartDelay(17);
                        evil.playAction(1);
                        effects.addElement(evil);
                        break;
                    }
                    case 23: {
                        caster.castFrames = new byte[]{6};
                        ActorView firstAid = new ActorView(hitSprite);
                        firstAid.setTarget(target);
                        firstAid.setStartDelay(8);
                        firstAid.playAction(3);
                        caster.hitTimer = 15;
                        effects.addElement(firstAid);
                        break;
                    }
                    case 24: {
                        caster.castFrames = new byte[]{6};
                        ActorView comboX = new ActorView(auraSprite);
                        target.hitFrames = new byte[]{9};
                        comboX.setOffset(target.getPosX(), target.getPosY() + 5);
                        comboX.setStartDelay(8);
                        comboX.playAction(0);
                        comboX.action.frameDelay = 10;
                        comboX.action.loop = true;
                        effects.addElement(comboX);
                        // The second assignment replaces the first, so this target reacts with {9,
                        // 3}.
                        target.hitFrames = new byte[]{9, 3};
                        ActorView comboY = new ActorView(auraSprite);
                        comboY.setOffset(target.getPosX(), target.getPosY() + 5);
                        comboY.setStartDelay(16);
                        comboY.playAction(0);
                        comboY.action.frameDelay = 10;
                        comboY.action.loop = true;
                        effects.addElement(comboY);
                        break;
                    }
                    case 25: {
                        caster.castFrames = new byte[]{11, 12};
                        // Knocks the target 60 px left, moves the caster to 60 px left of the
                        // target's starting spot, and sets this canvas's hitTimer to 18, which
                        // starts the 14-frame tile overlay burst in paint().
                        target.setRange(-60, activeActor.getPosY() - target.getPosY());
                        target.knockX = -60;
                        target.knockY = activeActor.getPosY() - target.getPosY();
                        target.motionState = 18;
                        target.modifierTimer = 32;
                        target.waitTicks = 22;
                        activeActor.setRange(target.getPosX() - 60 - activeActor.getPosX(), 0);
                        activeActor.motionState = 18;
                        ActorView attBase = new ActorView(jn7Sprite);
                        attBase.setOffset(target.getPosX() - 60, activeActor.getPosY());
                        attBase.setStartDelay(19);
                        hitTimer = 18;
                        hitFrame = 0;
                        tileOverlay = true;
                        attBase.playAction(0);
                        effects.addElement(attBase);
                        break;
                    }
                    default:
                        break;
                }
                // Reaction timing starts at the first hitFrames entry; for example {7, 3} makes
                // the target wait 7 ticks before its first reaction.
                if (target.hitFrames != null) {
                    target.statusMarker = -1;
                    if (target.statusMarker == -1) {
                        target.statusMarker = 0;
                        target.waitTicks = target.hitFrames[target.statusMarker];
                    }
                }
                // A non-zero HP change from the formulas is passed on through setFrameWeights().
                if (target.getHpChange() != 0) {
                    target.setFrameWeights(target.getHpChange());
                }
            }
        }
        state = 10;
    }

    /**
     * Runs a single-target attack step. A fallen target is replaced, for a hero by a random
     * monster and for a monster by the first living hero, in the copy returned by getTargets();
     * targetLists keeps the original entry. The formula runs at once, the target gets a 20-tick
     * hit delay, and monsters also set an approach range and a hit effect after 7 ticks. State 5
     * then waits.
     */
    private void performAttack() {
        if (activeActor.getFrameIndex() != 1) {
            activeActor.setFrameIndex(1);
        }
        Battler[] targets = getTargets();

        if (activeActor.kind == 1) {
            if (targets[0].getFrameIndex() == 7) {
                targets[0] = monsters[UiUtil.randomBelow(monsters.length)];
            }
        } else if (targets[0].getFrameIndex() == 7) {
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i].getFrameIndex() != 7) {
                    targets[0] = heroes[i];
                    break;
                }
            }
        }
        selectedTargets = targets;
        BattleFormulas.applyAttack(activeActor, selectedTargets[0]);
        targets[0].modifierTimer = 20;
        if (activeActor.kind == 2 && getTargets() != null) {
            for (int i = 0; i < getTargets().length; i++) {
                Battler target = getTargets()[i];
                activeActor.setRange(target.getPosX() - target.actorSprite.getWidth() - activeActor.getPosX(), target.getPosY() - activeActor.getPosY());
                ActorView effect = new ActorView(hitSprite);
                effect.setTarget(target);
                effect.setStartDelay(7);
                target.waitTicks = 8;
                effect.playAction(1);
                effects.addElement(effect);
            }
        }
        state = 5;
    }

    /**
     * Queues one frame of drawing: background with shake, actors, bottom panels with their slide,
     * the result box or turn-bar animation, the wheel or target pointer with labels, popups,
     * effects, mode 1 overlays, danger corners and the shop's gold readout. Nothing is drawn
     * during teardown.
     */
    public final void paint(Graphics graphics) {
        if (exiting) {
            return;
        }
        if (loading) {
            // drawLoading's result becomes the loading flag, which is how loading ends.
            loading = UiUtil.drawLoading(BeginMidlet.loadStep, 0);
            introFrames = 5;
            return;
        }
        if (jdSprite != null) {
            jdSprite.advance();
        }
        // Image 62 is drawn twice side by side and centred vertically; other backgrounds are
        // centred horizontally. Both move with shakeOffset.
        if (BeginMidlet.mapImageId == 62) {
            DrawQueue.queueRect((byte) 1, 0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight, true, 20, 0, -1);
            DrawQueue.queueTransformedSprite(BeginMidlet.mapImageId, 0, 0 + shakeOffset + (ScreenCanvas.canvasHeight - DrawQueue.getImageHeight(BeginMidlet.mapImageId)) / 2, 20, 0, -1);
            DrawQueue.queueTransformedSprite(BeginMidlet.mapImageId, 0 + DrawQueue.getImageWidth(BeginMidlet.mapImageId), 0 + shakeOffset + (ScreenCanvas.canvasHeight - DrawQueue.getImageHeight(BeginMidlet.mapImageId)) / 2, 20, 0, -1);
        } else {
            DrawQueue.queueTransformedSprite(BeginMidlet.mapImageId, 0 + (ScreenCanvas.canvasWidth - DrawQueue.getImageWidth(BeginMidlet.mapImageId)) / 2, 0 + shakeOffset, 20, 0, -1);
        }

        UiUtil.drawPanel(39, 10, 0, ScreenCanvas.canvasWidth - 20, 6);

        // Fallen monsters are drawn from defeated; in allActors only fallen heroes are drawn
        // despite frame 7.
        if (defeated != null) {
            for (int i = 0; i < defeated.length; i++) {
                defeated[i].onDraw();
            }
        }
        for (int i = 0; i < allActors.length; i++) {
            if (allActors[i].getFrameIndex() != 7 || allActors[i].kind == 1) {
                allActors[i].onDraw();
            }
        }
        if (backdropSprite != null) {
            backdropSprite.advance();
            backdropSprite.draw(0, ScreenCanvas.canvasHeight, 2000);
        }

        // Slide between the hero panel and the party bars
        if (slideStarted) {
            // Hiding the hero panel accelerates cubically: offsets 0, -1, -9, -36, -100, -225,
            // then capped at -240 on the sixth tick. The party bars then rise from 50 by squares:
            // 49, 45, 36, 20, then 0.
            if (slideOut) {
                if (heroPanelOffset <= 0) {
                    slideTicks++;
                    heroPanelOffset -= Math.min(slideTicks * slideTicks * slideTicks, 240);
                    if (heroPanelOffset <= -240) {
                        slideOut = false;
                        slidingIn = true;
                        slideTicks = 0;
                        partyBarsOffset = 50;
                        heroPanelOffset = -240;
                        if (backdropSprite != null) {
                            backdropSprite.setActionIndex(1);
                        }
                    }
                }
                drawHeroPanel();
            } else {
                if (slidingIn && partyBarsOffset >= 0) {
                    slideTicks++;
                    partyBarsOffset -= Math.max(slideTicks * slideTicks, 0);
                    if (partyBarsOffset <= 0) {
                        partyBarsOffset = 0;
                        slideOut = false;
                        slidingIn = false;
                        slideTicks = 0;
                    }
                }
                drawPartyBars();
            }
        } else if (slidingIn) {
            if (partyBarsOffset >= 0) {
                slideTicks++;
                partyBarsOffset += Math.min(slideTicks * slideTicks, 50);
                if (partyBarsOffset >= 50) {
                    partyBarsOffset = 50;
                    heroPanelOffset = -240;
                    slideTicks = 0;
                    slideOut = true;
                    slidingIn = false;
                }
            }
            drawPartyBars();
        } else {
            if (slideOut && heroPanelOffset <= 0) {
                slideTicks++;
                heroPanelOffset += Math.max(slideTicks * slideTicks * slideTicks, 0);
                if (heroPanelOffset >= 0) {
                    heroPanelOffset = 0;
                    slideTicks = 0;
                    slideOut = false;
                    slidingIn = false;
                    if (backdropSprite != null) {
                        backdropSprite.setActionIndex(0);
                    }
                }
            }
            drawHeroPanel();
        }

        switch (state) {
            case 12: {
                // The result box is 12 wide characters plus 14 px wide and two text lines plus 14
                // px tall, centred; the shade behind it is built from four equal columns.
                int boxX = ScreenCanvas.canvasWidth / 2 - ScreenCanvas.wideCharWidth * 12 / 2 - 7;
                int boxW = ScreenCanvas.wideCharWidth * 12 + 14;
                int boxH = (ScreenCanvas.fontHeight + 1 << 1) + 14;
                int boxY = ScreenCanvas.canvasHeight / 2 - boxH / 2;
                Image shade = UiUtil.createColorImage((boxW - 10) / 4, boxH - 10, 1325132, 170);
                for (int k = 0; k < 4; k++) {
                    DrawQueue.queueImage(shade, boxX + k * shade.getWidth() + 5, boxY + 5, 20);
                }
                DrawQueue.config3.drawFrame(boxX, boxY, boxW, boxH);

                // Only the two lines of the current page are drawn.
                int endLine = resultScroll + 2;
                if (endLine > resultLines.length) {
                    endLine = resultLines.length;
                }
                graphics.setColor(16777215);
                for (int i = resultScroll; i < endLine; i++) {
                    DrawQueue.queueText(resultLines[i], ScreenCanvas.canvasWidth / 2, boxY + 7 + (ScreenCanvas.fontHeight + 1) * (i - resultScroll), 17, 16777215, 2000);
                }
                break;
            }
            case 14:
                // Turn order bar animation
                drawCombo = false;
                gridBaseX = 30;
                gridStep = 24;
                // Phase 0 draws the bar and arms phase 1, which slides the first icon left 3 px a
                // frame for 6 frames. Phase 2 fades icons of fallen actors while their fadeTicks
                // run down, then re-sorts. Phase 3 finds the former first actor by getId in the
                // new order, slides the icons ahead of it leftwards, raises its icon from below
                // toward the bar, and returns to state 2.
                switch (gridPhase) {
                    case 0:
                        for (int i = 0; i < sortedActors.length; i++) {
                            DrawQueue.queueTransformedSprite(sortedActors[i].getModelId(), gridBaseX + i * gridStep, 28, 0, 0, 1000);
                        }
                        gridPhase = 1;
                        gridCounter = 6;
                        gridSelected = 0;
                        gridShift = 0;
                        break;
                    case 1:
                        for (int i = 0; i < sortedActors.length; i++) {
                            if (gridSelected == i) {
                                if (gridCounter-- > 0) {
                                    gridShift += 3;
                                    DrawQueue.queueWholeSprite(sortedActors[gridSelected].getModelId(), gridBaseX + gridSelected * gridStep - gridShift, 28, 0);
                                } else {
                                    gridCounter = 6;
                                    gridShift = 0;
                                    gridSelected = 0;
                                    gridPhase = 2;
                                }
                            }
                            if (gridSelected < i) {
                                DrawQueue.queueTransformedSprite(sortedActors[i].getModelId(), gridBaseX + i * gridStep, 28, 0, 0, 1000);
                            }
                        }
                        break;
                    case 2:
                        for (int i = 1; i < sortedActors.length; i++) {
                            gridShift++;
                            if (sortedActors[i].getCurHp() > 0) {
                                sortedActors[i].fadeTicks = 0;
                            }
                            if (sortedActors[i].getCurHp() <= 0 && sortedActors[i].fadeTicks != 0) {
                                gridFrom = i;
                                gridSelected = i;
                                sortedActors[i].fadeTicks--;
                                if (sortedActors[i].fadeTicks > 0) {
                                    DrawQueue.queueSheetSprite(sortedActors[i].getModelId(), gridBaseX + i * gridStep, 28, 0, 0, 24, Math.max(23 - gridShift, 1), 20, 0, 1000);
                                }
                            } else {
                                DrawQueue.queueTransformedSprite(sortedActors[i].getModelId(), gridBaseX + i * gridStep, 28, 20, 0, 1000);
                                gridFrom = i;
                                gridSelected = i;
                            }
                        }
                        // The re-sort waits until the last icon handled in the loop has no fade
                        // ticks left.
                        if (sortedActors[gridFrom].fadeTicks <= 0) {
                            gridShift = 0;
                            Battler first = sortedActors[0];
                            sortActors();
                            int firstIndex = -1;
                            for (int i = 0; i < sortedActors.length; i++) {
                                if (first.getId() == sortedActors[i].getId()) {
                                    firstIndex = i;
                                    break;
                                }
                            }
                            gridSelected = firstIndex;
                            gridFrom = 0;
                            gridCounter = 6;
                            gridPhase = 3;
                        }
                        break;
                    case 3:
                        graphics.setClip(68, 1, sortedActors.length * 20, 34);
                        for (int i = 0; i < sortedActors.length; i++) {
                            if (i > gridSelected) {
                                DrawQueue.queueTransformedSprite(sortedActors[i].getModelId(), gridBaseX + i * gridStep, 28, 0, 0, 1000);
                            }
                            if (i < gridSelected) {
                                if (gridFrom < gridSelected) {
                                    if (gridCounter-- > 0) {
                                        gridShift -= 3;
                                        DrawQueue.queueTransformedSprite(sortedActors[i].getModelId(), gridBaseX + (i + 1) * gridStep + gridShift, 28, 0, 0, 1000);
                                    }
                                    if (gridCounter <= 0) {
                                        gridFrom = gridSelected;
                                        gridCounter = 6;
                                        gridShift = 0;
                                    }
                                } else {
                                    DrawQueue.queueTransformedSprite(sortedActors[i].getModelId(), gridBaseX + i * gridStep, 28, 0, 0, 1000);
                                }
                            }
                            if (i == gridSelected && gridFrom == gridSelected) {
                                if (gridCounter-- > 0) {
                                    gridShift -= 3;
                                    DrawQueue.queueTransformedSprite(sortedActors[i].getModelId(), gridBaseX + i * gridStep, 48 + gridShift, 0, 0, 1000);
                                }
                                if (gridCounter <= 0) {
                                    gridFrom = gridSelected + 1;
                                }
                            }
                        }
                        if (gridFrom > gridSelected) {
                            gridShift = 0;
                            gridCounter = 0;
                            gridPhase = 0;
                            gridFrom = 0;
                            gridSelected = 0;
                            state = 2;
                            drawCombo = true;
                        }
                        break;
                    default:
                        break;
                }
                drawTurnMarker(19);
                break;
            default:
                break;
        }

        // Static bar: one icon per living actor, 24 px apart from x 30, with the turn marker over
        // the first.
        if (drawCombo) {
            int length = sortedActors.length;
            gridBaseX = 30;
            gridStep = 24;
            for (int i = 0; i < length; i++) {
                DrawQueue.queueTransformedSprite(sortedActors[i].getModelId(), gridBaseX + i * gridStep, 28, 0, 0, 1000);
            }
            drawTurnMarker(19);
        }
        if (animating) {
            if (handSprite != null) {
                handSprite.advance();
            }
            // While picking targets, a pointer sits above each chosen target and the top line
            // names it with its level, with level 99 shown as unknown. A lone target also shows
            // the skill's element match and, for monsters, its resist label; several targets show
            // the focus hero's name instead.
            if (targetSelect) {
                for (int k = 0; k < chosenTargets.length; k++) {
                    if (handSprite != null) {
                        handSprite.draw(chosenTargets[k].getPosX() + 5,
                                chosenTargets[k].getPosY() - chosenTargets[k].actorSprite.getHeight() + 5, 2000);
                    }
                    String name = chosenTargets[k].name;
                    String label;
                    if (chosenTargets[k].getLevel() == 99) {
                        label = name + " 等级:???";
                    } else {
                        label = name + " 等级:" + chosenTargets[k].getLevel();
                    }

                    if (chosenTargets.length == 1) {
                        int bonus = 0;
                        if (focusHero != null) {
                            // The element hint only applies to skills (menuAction 0): a bonus of
                            // 50 or 150 adds a coloured tag at the left and moves the name 20 px
                            // right.
                            if (menuAction == 0) {
                                bonus = BattleFormulas.calcElementBonus(SkillTable.getColumn2Digits(selectedId), chosenTargets[k].getModelId());
                            }
                            if (bonus == 50) {
                                DrawQueue.queueText("<弱>", 15, 5, 20, 0x00ff00, 2000);
                            } else if (bonus == 150) {
                                DrawQueue.queueText("<克>", 15, 5, 20, 0xff0000, 2000);
                            }
                        }
                        if (chosenTargets[k].kind == 2) {
                            if (chosenTargets[k].getResist() == 0) {
                                label = label + "(坚固)";
                            } else if (chosenTargets[k].getResist() == 1) {
                                label = label + "(抗魔)";
                            }
                        }
                        int textX = ScreenCanvas.canvasWidth / 2;
                        if (bonus == 50 || bonus == 150) {
                            textX += 20;
                        }
                        DrawQueue.queueText(label, textX, 5, 17, 0xffffff, 2000);
                    } else if (focusHero != null) {
                        String heroName = focusHero.name;
                        String heroLabel;
                        if (focusHero.getLevel() == 99) {
                            heroLabel = heroName + " 等级:???";
                        } else {
                            heroLabel = heroName + " 等级:" + focusHero.getLevel();
                        }
                        DrawQueue.queueText(heroLabel, ScreenCanvas.canvasWidth / 2, 5, 17, 0xffffff, 2000);
                    }
                }
            } else {
                drawWheel();
                if (itemListOpen) {
                    drawItemTabs();
                } else if (wheelItems != null) {
                    // The transform slot also shows the hero's aura and a message naming the form
                    // it would switch to.
                    String message = wheelItems[wheelIndex].text;
                    if (focusHero != null) {
                        if (message.equals("变身")) {
                            focusHero.setAuraVisible(true);
                            if (focusHero.getVariant() == 0) {
                                message = "切换至玄术形态.";
                            } else {
                                message = "切换至武能形态.";
                            }
                        } else {
                            focusHero.setAuraVisible(false);
                        }
                    }
                    DrawQueue.queueText(message, ScreenCanvas.canvasWidth / 2, 5, 17, 0xffffff, 2000);
                }
            }
        } else if (currentActor() != null) {
            String name = currentActor().name;
            String label;
            if (currentActor().getLevel() == 99) {
                label = name + " 等级:???";
            } else {
                label = name + " 等级:" + currentActor().getLevel();
            }
            DrawQueue.queueText(label, ScreenCanvas.canvasWidth / 2, 5, 17, 0xffffff, 2000);
        }
        if (popupVisible && popupMenu != null) {
            popupMenu.paint();
        }
        if (subMenuOpen && itemMenu != null) {
            itemMenu.paint();
        }
        // hitTimer counts paint frames down to 0, then the tile overlay is drawn for 14 frames and
        // the timer returns to -1. The overlay only shows while tileOverlay is set.
        if (hitTimer > 0) {
            hitTimer--;
        }
        if (hitTimer == 0) {
            hitFrame++;
            drawTileOverlay();
            if (hitFrame == 14) {
                hitTimer = -1;
                hitFrame = 0;
            }
        }
        drawEffects();

        if (mode == 1) {
            drawTileOverlay();
            if (bannerActive) {
                // The banner eases toward its resting position with steps 1, 4, 9, ... and stops
                // exactly on it; x and y share one speed counter. For example from y -90 to 20 it
                // passes -89, -85, -76, -60, -35, 1 and then clamps to 20.
                if (bannerX != bannerStartX) {
                    if (bannerX > bannerStartX) {
                        bannerSpeedOut++;
                        bannerX -= bannerSpeedOut * bannerSpeedOut;
                        bannerX = Math.max(bannerX, bannerStartX);
                    } else {
                        bannerSpeedOut++;
                        bannerX += bannerSpeedOut * bannerSpeedOut;
                        bannerX = Math.min(bannerX, bannerStartX);
                    }
                }
                if (bannerY != bannerStartY) {
                    if (bannerY > bannerStartY) {
                        bannerSpeedOut++;
                        bannerY -= bannerSpeedOut * bannerSpeedOut;
                        bannerY = Math.max(bannerY, bannerStartY);
                    } else {
                        bannerSpeedOut++;
                        bannerY += bannerSpeedOut * bannerSpeedOut;
                        bannerY = Math.min(bannerY, bannerStartY);
                    }
                }
                DrawQueue.queueWholeSprite(bannerImage, bannerX, bannerY, 0);
            }
            if (flashActive) {
                if (flashX != flashTargetX) {
                    if (flashX > flashTargetX) {
                        flashSpeed++;
                        flashX -= flashSpeed * flashSpeed;
                        flashX = Math.max(flashX, flashTargetX);
                    } else {
                        flashSpeed++;
                        flashX += flashSpeed * flashSpeed;
                        flashX = Math.min(flashX, flashTargetX);
                    }
                }
                if (flashY != flashTargetY) {
                    if (flashY > flashTargetY) {
                        flashSpeed++;
                        flashY -= flashSpeed * flashSpeed;
                        flashY = Math.max(flashY, flashTargetY);
                    } else {
                        flashSpeed++;
                        flashY += flashSpeed * flashSpeed;
                        flashY = Math.min(flashY, flashTargetY);
                    }
                }
                if (flashOverlay != null) {
                    flashOverlay.advance();
                    flashOverlay.draw(flashX, flashY, 2000);
                }
            }
            // Letterbox bars grow or shrink by 2, 4, 6, ... px per frame toward bannerTarget; from
            // 0 to 30 that is 2, 6, 12, 20, 30.
            if (bannerHeight != bannerTarget) {
                if (bannerHeight > bannerTarget) {
                    bannerSpeed++;
                    bannerHeight -= bannerSpeed << 1;
                    bannerHeight = Math.max(bannerHeight, bannerTarget);
                } else {
                    bannerSpeed++;
                    bannerHeight += bannerSpeed << 1;
                    bannerHeight = Math.min(bannerHeight, bannerTarget);
                }
            }
            DrawQueue.queueRect((byte) 1, 0, 0, ScreenCanvas.canvasWidth,
                    bannerHeight, true, 0, 0, 2000);
            DrawQueue.queueRect((byte) 1, 0, ScreenCanvas.canvasHeight
                    - bannerHeight, ScreenCanvas.canvasWidth, bannerHeight, true, 0, 0, 2000);

            DrawQueue.queueWholeSprite(228, ScreenCanvas.canvasWidth - 2 - 39, ScreenCanvas.canvasHeight - 2, 36);
        }
        if (dangerEnabled && Battler.dangerFlash) {
            // Corner markers appear on two of every three frames, drawn with transforms 0 to 3 in
            // the four corners.
            if (blinkTicks++ % 3 != 0) {
                int cornerW = DrawQueue.getImageWidth(247);
                int cornerH = DrawQueue.getImageHeight(247);
                DrawQueue.queueTransformedSprite(247, 0, 0, 20, 0, 2000);
                DrawQueue.queueTransformedSprite(247, 0, ScreenCanvas.canvasHeight - cornerH, 20, 1, 2000);
                DrawQueue.queueTransformedSprite(247, ScreenCanvas.canvasWidth - cornerW, 0, 20, 2, 2000);
                DrawQueue.queueTransformedSprite(247, ScreenCanvas.canvasWidth - cornerW, ScreenCanvas.canvasHeight - cornerH, 20, 3, 2000);
            }
        }
        // While the shop is open the player's gold is drawn below the 172 px tall popup.
        if (menuAction == 4 && popupMenu != null) {
            int cx = (ScreenCanvas.canvasWidth - 164) / 2;
            int cy = (ScreenCanvas.canvasHeight - 172) / 2;
            int panelH = DrawQueue.getImageHeight(282);
            int coinW = DrawQueue.getImageWidth(324);
            int coinH = DrawQueue.getImageHeight(324) / 6;

            DrawQueue.queueWholeSprite(282, cx - 40 + 82, cy + 172, 20);
            DrawQueue.queueSprite(324, cx - 40 + 82 + 5, cy + 172 + (panelH - coinH) / 2, 0, (coinH << 2) + 2, coinW, coinH, 20);
            UiUtil.drawNumber(Hero.gold, cx - 40 + 82 + 5 + coinW, cy + 172 + (panelH - 9) / 2, 0);
        }
    }

    public final void setEscapable(boolean escapable) {
        this.escapable = escapable;
    }

    /**
     * Draws the one-hero panel: the portrait block moves with heroPanelOffset while the HP and MP
     * rows subtract it, so they slide the opposite way. The MP row sits 22 px below the HP row.
     */
    private void drawHeroPanel() {
        if (currentHero == null) {
            currentHero = heroes[0];
        }
        int mp = currentHero.getCurMp();
        int maxMp = currentHero.getMaxMp();
        int portraitH = DrawQueue.getImageHeight(currentHero.positionTag);
        int midX = ScreenCanvas.canvasWidth / 2;
        int bottom = ScreenCanvas.canvasHeight;
        int halfH = portraitH / 2;
        DrawQueue.queueWholeSprite(currentHero.positionTag, 0 + heroPanelOffset, ScreenCanvas.canvasHeight - portraitH, 20);
        drawPortrait(currentHero, 20 + heroPanelOffset, ScreenCanvas.canvasHeight - halfH);
        for (int i = 0; i < 2; i++) {
            DrawQueue.queueSheetSprite(37, midX - 25 - heroPanelOffset, bottom - 44 + i * 22, 0, i * 15, 30, 15, 20, 0, 2000);
            DrawQueue.queueTransformedSprite(55, midX - 25 + 30 - heroPanelOffset, bottom - 47 + i * 22, 20, 0, 2000);
        }
        UiUtil.drawDigitString(currentHero.getCurHp() + "/" + currentHero.getMaxHp(), midX - 25 + 40 - heroPanelOffset,
                bottom - 48, 0);
        UiUtil.drawBar(midX - 25 + 31 - heroPanelOffset, bottom - 38, currentHero.getCurHp(), currentHero.getMaxHp(), 0, currentHero);
        UiUtil.drawDigitString(mp + "/" + maxMp, midX - 25 + 40 - heroPanelOffset, bottom - 48 + 22, 0);
        UiUtil.drawBar(midX - 25 + 31 - heroPanelOffset, bottom - 39 + 23, mp, maxMp, 1, currentHero);
    }

    /**
     * Draws one column per hero, each a third of the width after a 7 px margin on both sides, with
     * HP and MP gauges. Maximum HP and MP are divisors here, so both must be positive.
     */
    private void drawPartyBars() {
        int top = ScreenCanvas.canvasHeight - 50 + partyBarsOffset;
        int columnW = (ScreenCanvas.canvasWidth - 14) / 3;
        int length = heroes.length;
        for (int i = 0; i < length; i++) {
            Battler hero = heroes[i];
            int y = top;
            int x = 7 + columnW * i;
            int gaugeH = DrawQueue.getImageHeight(279);
            int gaugeW = DrawQueue.getImageWidth(279);
            int frameH = DrawQueue.getImageHeight(311);
            int frameW = DrawQueue.getImageWidth(311);
            int hp = hero.getCurHp();
            int maxHp = hero.getMaxHp();
            int mp = hero.getCurMp();
            int maxMp = hero.getMaxMp();
            DrawQueue.queueWholeSprite(311, x, y, 20);
            DrawQueue.queueTransformedSprite(311, x, y + frameH, 20, 1, 2000);
            drawPortrait(hero, x + 4, y + 4);
            UiUtil.drawPanel(280, x + frameW + gaugeW - 2, y + 1, 31, 0);
            DrawQueue.queueTransformedSprite(279, x + frameW - 2, y, 20, 2, 2000);
            DrawQueue.queueWholeSprite(279, x + frameW + 31 + gaugeW - 2, y, 20);
            UiUtil.drawDigitString(hero.getCurHp() + "/" + hero.getMaxHp(), x + frameW - 2, y + 1 + gaugeH, 0);
            UiUtil.drawPanel(280, x + frameW + gaugeW - 2, y + 1 + frameH, 31, 0);
            DrawQueue.queueTransformedSprite(279, x + frameW - 2, y + frameH + 1, 20, 2, 2000);
            DrawQueue.queueWholeSprite(279, x + frameW + 31 + gaugeW - 2, y + frameH, 20);
            UiUtil.drawDigitString(mp + "/" + maxMp, x + frameW - 2, y + 1 + frameH + gaugeH, 0);

            // Gauge fill rounded to tenths of the 31px bar
            int hpTenths = hp * 100 / maxHp / 10;
            // For example 37 of 100 gives 3 tenths, rounded up to 4 because the next digit is 7,
            // so the fill is 4 * 31 / 10 = 12 px.
            if (hp * 100 / maxHp % 10 >= 5) {
                hpTenths++;
            }
            int hpFill = hpTenths * 31 / 10;
            int hpSegW = DrawQueue.getImageWidth(278);
            int hpSegs = hpFill / hpSegW;
            for (int k = 0; k < hpSegs; k++) {
                DrawQueue.queueWholeSprite(278, x + frameW + gaugeW - 2 + k * hpSegW, y + 1 + 2, 20);
            }
            // The remainder is drawn as one more segment shifted back so it ends at the fill; with
            // 5 px segments and 12 px, two full segments are drawn and a third at 7 px ends at 12.
            int hpRest = hpFill % hpSegW;
            if (hpRest > 0) {
                DrawQueue.queueWholeSprite(278, x + frameW + gaugeW - 2 + (hpSegs - 1) * hpSegW + hpRest, y + 1 + 2, 20);
            }
            int mpTenths = mp * 100 / maxMp / 10;
            if (mp * 100 / maxMp % 10 >= 5) {
                mpTenths++;
            }
            int mpFill = mpTenths * 31 / 10;
            int mpSegW = DrawQueue.getImageWidth(281);
            int mpSegs = mpFill / mpSegW;
            for (int k = 0; k < mpSegs; k++) {
                DrawQueue.queueWholeSprite(281, x + frameW + gaugeW - 2 + k * mpSegW, y + 1 + frameH + 2, 20);
            }
            int mpRest = mpFill % mpSegW;
            if (mpRest > 0) {
                DrawQueue.queueWholeSprite(281, x + frameW + gaugeW - 2 + (mpSegs - 1) * mpSegW + mpRest, y + 1 + frameH + 2, 20);
            }
        }
    }

    /**
     * Picks one cell of a six-cell portrait sheet by the actor's name: three particular names
     * select cells 0, 1 and 2, and any other name shows cell 0.
     */
    private static void drawPortrait(Battler actor, int x, int y) {
        int sourceX = 0;
        int cellW = DrawQueue.getImageWidth(322) / 6;
        int cellH = DrawQueue.getImageHeight(322);
        if (actor.name.equals("紫尘")) {
            sourceX = 0;
        } else if (actor.name.equals("浩泽")) {
            sourceX = cellW;
        } else if (actor.name.equals("楚玥")) {
            sourceX = cellW << 1;
        }
        DrawQueue.queueSheetSprite(322, x, y, sourceX, 0, cellW, cellH, 20, 0, 2000);
    }

    /**
     * Draws the turn marker 12 px right of the bar start, over the first icon.
     */
    private void drawTurnMarker(int frame) {
        if (jdSprite != null) {
            jdSprite.draw(gridBaseX + 12, 54, 2000);
        }
    }

    /**
     * Draws the hub, then each slot's frame and icon, switching both to their lit versions for the
     * highlighted slot once spinning stops. After spinning the hub shows a row for the highlighted
     * slot, or the turning row for three frames after a change.
     */
    private void drawWheel() {
        DrawQueue.queueWholeSprite(16, centerX, centerY - DrawQueue.getImageHeight(16) / 2, 17);
        for (int i = 0; i < wheelItems.length; i++) {
            if (i == wheelIndex) {
                if (!wheelSpinning) {
                    wheelItems[i].highlighted = true;
                } else {
                    wheelItems[i].highlighted = false;
                }
            } else {
                wheelItems[i].highlighted = false;
            }
            FloatingLabel item = wheelItems[i];
            int iconId = item.iconId;
            int frameId = 31;
            if (item.highlighted) {
                iconId = item.highlightIconId;
                frameId = 32;
            }
            DrawQueue.queueWholeSprite(frameId, item.posX, item.posY - DrawQueue.getImageHeight(frameId) / 2, 17);
            DrawQueue.queueWholeSprite(iconId, item.posX, item.posY - DrawQueue.getImageHeight(iconId) / 2, 17);
        }
        if (!wheelSpinning) {
            if (wheelTurning) {
                DrawQueue.queueSprite(57, centerX, centerY, 0, 120, 27, 20, 3);
                if (flashCount++ == 2) {
                    flashCount = 0;
                    wheelTurning = false;
                }
            } else {
                int row = 0;
                // Hub rows by slot: slot 0 uses row 0, slot 1 row 2, slot 2 row 4, slot 3 row 3,
                // slot 4 row 5 and slot 5 row 1, while the turning frame is row 6 at y 120.
                if (wheelIndex == 0) {
                    row = 0;
                }
                if (wheelIndex == 1) {
                    row = 2;
                }
                if (wheelIndex == 2) {
                    row = 4;
                }
                if (wheelIndex == 3) {
                    row = 3;
                }
                if (wheelIndex == 4) {
                    row = 5;
                }
                if (wheelIndex == 5) {
                    row = 1;
                }
                DrawQueue.queueSprite(57, centerX, centerY, 0, row * 20, 27, 20, 3);
            }
        }
    }

    /**
     * Draws the two item tabs: tab 0 lists battle items of types 7 to 10 and tab 1 medicines below
     * type 7, as handleInput() filters them.
     */
    private void drawItemTabs() {
        for (int i = 0; i < 2; i++) {
            if (menuIndex == i) {
                DrawQueue.queueWholeSprite(34, centerX - 20 + i * 26, 100, 20);
            } else {
                DrawQueue.queueWholeSprite(33, centerX - 20 + i * 26, 100, 20);
            }
        }
        DrawQueue.queueWholeSprite(49, centerX - 20 + 29, 103, 20);
        DrawQueue.queueWholeSprite(50, centerX - 20 + 4, 104, 20);

        String title;
        if (menuIndex == 0) {
            title = "道具";
        } else {
            title = "药品";
        }
        DrawQueue.queueText(title, ScreenCanvas.canvasWidth / 2, 5, 17, 0xffffff, 2000);
    }

    /**
     * Rebuilds allActors in the fixed order monsters, heroes, summons; call it whenever any of
     * those arrays is replaced.
     */
    private void layoutActors() {
        allActors = new Battler[monsters.length + heroes.length + summons.length];
        for (int i = 0; i < monsters.length; i++) {
            allActors[i] = monsters[i];
        }
        for (int i = monsters.length; i < allActors.length - summons.length; i++) {
            allActors[i] = heroes[i - monsters.length];
        }
        for (int i = monsters.length + heroes.length; i < allActors.length; i++) {
            allActors[i] = summons[i - monsters.length - heroes.length];
        }
    }

    /**
     * Walks backwards so removals do not skip entries. An effect first waits out startDelay, then
     * moves by dx and dy and advances each frame; once its action finishes it lingers for linger
     * frames before removal.
     */
    private void updateEffects() {
        int count = effects.size();
        for (int i = count - 1; i >= 0; i--) {
            ActorView effect = (ActorView) effects.elementAt(i);
            if (effect.startDelay > 0) {
                effect.startDelay--;
                continue;
            }
            boolean remove;
            if (effect.action != null && effect.action.isFinished()) {
                if (effect.linger <= 0) {
                    effect.linger = 0;
                    remove = true;
                } else {
                    effect.linger--;
                    remove = false;
                }
            } else {
                remove = false;
            }
            if (remove) {
                effects.removeElementAt(i);
            } else if (effect.action != null) {
                if (effect.dx != 0) {
                    effect.offsetX += effect.dx;
                }
                if (effect.dy != 0) {
                    effect.offsetY += effect.dy;
                }
                effect.action.advance();
            }
        }
    }

    /**
     * Skips effects still delayed; a zOrder of 0 falls back to depth 2000.
     */
    private void drawEffects() {
        int count = effects.size();
        for (int i = count - 1; i >= 0; i--) {
            ActorView effect = (ActorView) effects.elementAt(i);
            if (effect.startDelay > 0) {
                continue;
            }
            if (effect.action != null) {
                if (effect.zOrder > 0) {
                    effect.action.draw(effect.offsetX, effect.offsetY, effect.zOrder);
                } else {
                    effect.action.draw(effect.offsetX, effect.offsetY, 2000);
                }
            }
        }
    }

    /**
     * show true opens the wheel for hero and false closes it; both reset the slot and leave target
     * picking.
     */
    private void setFocus(Hero hero, boolean show) {
        animating = show;
        focusHero = hero;
        menuIndex = 0;
        targetSelect = false;
    }

    private void enqueue(Battler actor) {
        actionQueue.addElement(actor);
    }

    /**
     * Head of the queue, or null when it is empty.
     */
    private Battler currentActor() {
        if (actionQueue.size() > 0) {
            return (Battler) actionQueue.elementAt(0);
        }
        return null;
    }

    /**
     * Clears the head's status before removing it.
     */
    private void dequeueActor() {
        if (actionQueue.size() > 0) {
            ((Battler) actionQueue.elementAt(0)).clearStatus();
            actionQueue.removeElementAt(0);
        }
    }

    /**
     * Appends a one-target list at the tail; the array is copied one larger each time.
     */
    public final void addTarget(Battler target) {
        Vector[] lists = this.targetLists;
        this.targetLists = new Vector[lists.length + 1];
        for (int i = 0; i < lists.length; i++) {
            this.targetLists[i] = lists[i];
        }
        this.targetLists[lists.length] = new Vector();
        this.targetLists[lists.length].addElement(target);
    }

    public final void addTargetList(Battler[] targets) {
        Vector[] lists = this.targetLists;
        this.targetLists = new Vector[lists.length + 1];
        for (int i = 0; i < lists.length; i++) {
            this.targetLists[i] = lists[i];
        }
        this.targetLists[lists.length] = new Vector();
        for (int i = 0; i < targets.length; i++) {
            this.targetLists[lists.length].addElement(targets[i]);
        }
    }

    /**
     * Returns a fresh array of the head list, so writes to it do not change the queue; null when
     * no list is queued.
     */
    private Battler[] getTargets() {
        if (targetLists.length > 0) {
            Battler[] targets = new Battler[targetLists[0].size()];
            targetLists[0].copyInto(targets);
            return targets;
        }
        return null;
    }

    /**
     * Drops the head list; no change when none is queued.
     */
    private void popTargets() {
        Vector[] lists = targetLists;
        if (lists.length > 0) {
            targetLists = new Vector[lists.length - 1];
            for (int i = 1; i < lists.length; i++) {
                targetLists[i - 1] = lists[i];
            }
        }
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Releases everything at once, doing the work of the three teardown frames and leaving loading
     * set, without notifying the listener.
     */
    public final void reset() {
        if (turnMonsters != null) {
            for (int i = 0; i < turnMonsters.length; i++) {
                turnMonsters[i].release();
            }
        }
        releaseSprites();
        DrawQueue.resetImageSlots();
        monsters = null;
        turnMonsters = null;
        escapable = true;
        if (heroes != null) {
            for (int i = 0; i < heroes.length; i++) {
                heroes[i].release();
            }
        }
        skillPending = false;
        holdPending = false;
        tileOverlay = false;
        postDelay = 0;
        noInput = false;
        bannerStartX = 0;
        bannerStartY = 0;
        bannerDir = 0;
        bannerImage = 0;
        bannerX = 0;
        bannerY = 0;
        bannerSpeedOut = 0;
        bannerActive = false;
        bannerTarget = 0;
        bannerHeight = 0;
        bannerSpeed = 0;
        flashTargetX = 0;
        flashTargetY = 0;
        flashDir = 0;
        flashX = 0;
        flashY = 0;
        flashSpeed = 0;
        flashOverlay = null;
        flashActive = false;
        flashFlag = false;
        clearEffects();
        heroes = null;
        targetLists = null;
        actionQueue = null;
        allActors = null;
        chosenTargets = null;
        currentHero = null;
        loading = true;
        shaking = false;
        dangerEnabled = false;
        gridPhase = 0;
        gridSelected = 0;
        gridCounter = 0;
        gridShift = 0;
        gridFrom = 0;
        System.gc();
    }

    /**
     * Empties and replaces the effect list.
     */
    private void clearEffects() {
        int count = effects.size();
        for (int i = count - 1; i >= 0; i--) {
            effects.removeElementAt(i);
        }
        effects = new Vector();
    }

    public final boolean isSettled() {
        return settled;
    }

    public final void setSettled(boolean b) {
        settled = b;
    }

    /**
     * Reads keys once per frame. It does nothing while loading, exiting, fading or paused, and
     * swallows the introFrames calls after loading. Then, in order, it handles the mode 1 menu
     * key, the wheel spin lock, the item tabs, wheel turning and slot selection, popups, and
     * target picking.
     */
    public final void handleInput() {
        if (loading) {
            return;
        }
        if (exiting) {
            return;
        }
        if (introFrames > 0) {
            introFrames--;
            if (!loading) {
                DrawQueue.clearSlot(270);
            }
            return;
        }
        if (ScreenCanvas.fading) {
            return;
        }
        if (ScreenCanvas.paused) {
            return;
        }
        // In mode 1 key 524288 opens the menu, deactivating the map scene and calling the
        // listener.
        if (mode == 1 && KeyState.isPressed(524288)) {
            if (BeginMidlet.mapScene != null) {
                BeginMidlet.mapScene.active = false;
            }
            menuOpen = true;
            listener.invoke(actionId, 0, 0);
            return;
        }

        if (wheelSpinning) {
            return;
        }

        if (animating) {
            if (!targetSelect) {
                if (!popupVisible) {
                    if (subMenuOpen && itemMenu != null) {
                        itemMenu.handleInput();
                    }
                    if (itemListOpen) {
                        // The tab keys wrap between tabs 0 and 1; key 131136 builds the list for
                        // the current tab.
                        if (KeyState.isPressed(32800)) {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 1;
                                return;
                            }
                        } else if (KeyState.isPressed(65664)) {
                            menuIndex++;
                            if (menuIndex >= 2) {
                                menuIndex = 0;
                                return;
                            }
                        } else if (KeyState.isPressed(131136)) {
                            int tab = menuIndex;
                            int x = (ScreenCanvas.canvasWidth - 164) / 2;
                            int y = (ScreenCanvas.canvasHeight - 172) / 2;
                            if (tab == 0) {
                                // Tab 0 lists items of types 7 to 10 (menuAction 6, aimed at
                                // enemies as a group attack), tab 1 types below 7 (menuAction 5,
                                // used on heroes by useItem()). An empty filter shows a message
                                // instead.
                                if (Hero.sharedMedicines.keys.length > 0) {
                                    menuAction = 6;
                                    int[] ids = Hero.sharedMedicines.keys;
                                    int[] items = new int[0];
                                    for (int i = 0; i < ids.length; i++) {
                                        if (PhysicRecord.getType(ids[i]) >= 7 && PhysicRecord.getType(ids[i]) <= 10) {
                                            items = UiUtil.appendInt(items, ids[i]);
                                        }
                                    }
                                    String[] names = new String[items.length];
                                    String[] descs = new String[items.length];
                                    for (int i = 0; i < names.length; i++) {
                                        names[i] = PhysicRecord.getName(items[i]) + "  " + Hero.sharedMedicines.getValue(items[i]);
                                        descs[i] = PhysicRecord.getDescription(items[i]);
                                    }
                                    if (items.length != 0) {
                                        showItemList(items, names, descs, x, y, 164, 172, 17);
                                        return;
                                    }
                                    BeginMidlet.showMessage(tab == 0 ? "没有道具" : "没有药物", 0, 500);
                                } else {
                                    BeginMidlet.showMessage(tab == 0 ? "没有道具" : "没有药物", 0, 500);
                                }
                            } else {
                                if (Hero.sharedMedicines.keys.length <= 0) {
                                    BeginMidlet.showMessage(tab == 0 ? "没有道具" : "没有药物", 0, 500);
                                    return;
                                }
                                menuAction = 5;
                                int[] ids = Hero.sharedMedicines.keys;
                                int[] items = new int[0];
                                for (int i = 0; i < ids.length; i++) {
                                    if (PhysicRecord.getType(ids[i]) < 7) {
                                        items = UiUtil.appendInt(items, ids[i]);
                                    }
                                }
                                String[] names = new String[items.length];
                                String[] descs = new String[items.length];
                                for (int i = 0; i < names.length; i++) {
                                    names[i] = PhysicRecord.getName(items[i]) + "  " + Hero.sharedMedicines.getValue(items[i]);
                                    descs[i] = PhysicRecord.getDescription(items[i]);
                                }
                                if (items.length != 0) {
                                    showItemList(items, names, descs, x, y, 164, 172, 17);
                                    return;
                                }
                                BeginMidlet.showMessage(tab == 0 ? "没有道具" : "没有药物", 0, 500);
                            }
                        } else if (KeyState.isPressed(524288)) {
                            menuIndex = wheelIndex;
                            itemListOpen = false;
                        }
                        return;
                    }
                    if (KeyState.isPressed(32800)) {
                        // A turn only starts when no scroll is running; menuIndex wraps at both
                        // ends.
                        if (scrollTicks == -1 && scrollDir == -1) {
                            scrollTicks = 5;
                            scrollDir = 1;
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = wheelItems.length - 1;
                                return;
                            }
                        }
                    } else if (KeyState.isPressed(65664)) {
                        if (scrollTicks == -1 && scrollDir == -1) {
                            scrollTicks = 5;
                            scrollDir = 2;
                            menuIndex++;
                            if (menuIndex > wheelItems.length - 1) {
                                menuIndex = 0;
                                return;
                            }
                        }
                    } else if (!KeyState.isPressed(16896) && !KeyState.isPressed(8200) && KeyState.isPressed(131136)) {
                        menuAction = menuIndex;
                        switch (menuAction) {
                            case 0:
                                openSkillMenu();
                                return;
                            // Repeat replays the hero's stored choice through invoke() as if
                            // picked from the popup; with no record a message shows.
                            case 1:
                                if (focusHero != null) {
                                    if (focusHero.lastAction != -1) {
                                        menuAction = focusHero.lastAction;
                                        invoke(131136, focusHero.lastParam, focusHero.lastSkillId);
                                        return;
                                    }
                                    BeginMidlet.showMessage("没有技能存档", 0, 500);
                                    return;
                                }
                                break;
                            // Escape queues the hero in frame 8 with 50 added to its turn value;
                            // state 2 then rolls the attempt.
                            case 2:
                                enqueue(focusHero);
                                focusHero.clearStatus();
                                focusHero.setFrameIndex(8);
                                focusHero.addTurnValue(50);
                                focusHero.clearStatus();
                                focusHero = null;
                                animating = false;
                                targetSelect = false;
                                state = 2;
                                closeWheel();
                                break;
                            // Transform is offered only when the other form has skills: form 0
                            // checks the active list, which openSkillMenu() shows in form 1, and
                            // form 1 checks the passive list.
                            case 3:
                                if (focusHero.variant == 0) {
                                    if (focusHero.listActiveSkills().length == 0) {
                                        BeginMidlet.showMessage("不能变身", 0, 500);
                                        return;
                                    }
                                } else if (focusHero.listPassiveSkills().length == 0) {
                                    BeginMidlet.showMessage("不能变身", 0, 500);
                                    return;
                                }
                                transform();
                                closeWheel();
                                return;
                            case 4:
                                openShop();
                                return;
                            case 5:
                                menuIndex = 0;
                                itemListOpen = true;
                                return;
                            case 6:
                                return;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (popupMenu != null) {
                    popupMenu.handleInput();
                    return;
                }
            } else {
                // Only single-target picks can move the pointer; 16896 and 8200 step through
                // candidates with wrap-around.
                if (chosenTargets.length <= 1) {
                    if (KeyState.isPressed(16896)) {
                        targetIndex++;
                        if (targetIndex >= candidates.length) {
                            targetIndex = 0;
                        }
                        chosenTargets = new Battler[1];
                        chosenTargets[0] = candidates[targetIndex];
                    } else if (KeyState.isPressed(8200)) {
                        targetIndex--;
                        if (targetIndex < 0) {
                            targetIndex = candidates.length - 1;
                        }
                        chosenTargets = new Battler[1];
                        chosenTargets[0] = candidates[targetIndex];
                    }
                }

                // Confirming queues the action and closes the wheel; 524288 returns to the wheel.
                if (KeyState.isPressed(131136)) {
                    confirmTargets();
                    closeWheel();
                    return;
                }
                if (KeyState.isPressed(524288)) {
                    targetSelect = false;
                }
            }
        }
    }

    /**
     * Called once the opening wheel reaches full radius. A hero with a stored action starts on
     * slot 1 and gets a one-slot scroll, which turns slot 1 to the top where slot 0 started;
     * otherwise slot 0 is highlighted.
     */
    private void openWheel() {
        if (focusHero != null && focusHero.lastAction != -1) {
            menuIndex = 1;
            wheelTurning = true;
            wheelSpinning = false;
            wheelIndex = menuIndex;
            scrollTicks = 5;
            scrollDir = 2;
        } else {
            wheelIndex = 0;
        }
        for (int i = 0; i < wheelItems.length; i++) {
            wheelAngles[i] = (short) (i * 60);
            int x = UiUtil.sinApprox(1000 * wheelAngles[i] / 360) * radius / 1000;
            int y = UiUtil.cosApprox(1000 * wheelAngles[i] / 360) * radius / 1000;
            wheelItems[i].setPosition(centerX - x, centerY - y);
        }
    }

    /**
     * Collapses the wheel to radius 3 with every slot back at its starting angle. With a stored
     * action it skips the spin and keeps slot 1 selected.
     */
    private void closeWheel() {
        if (focusHero != null && focusHero.lastAction != -1) {
            wheelSpinning = false;
            menuIndex = 1;
        } else {
            wheelSpinning = true;
        }
        radius = 3;
        for (int i = 0; i < wheelItems.length; i++) {
            wheelAngles[i] = (short) (i * 60);
            int x = UiUtil.sinApprox(1000 * wheelAngles[i] / 360) * radius / 1000;
            int y = UiUtil.cosApprox(1000 * wheelAngles[i] / 360) * radius / 1000;
            wheelItems[i].setPosition(centerX - x, centerY - y);
        }
    }

    /**
     * Commits the hero's choice. First the clock moves: every other actor loses the hero's turn
     * value and the hero is marked, matched by getId(); for example with the hero at 20 an enemy
     * at 50 drops to 30. Then the action is queued by menuAction with its targets and turn
     * sequence, and a single target makes the hero approach it.
     */
    private void confirmTargets() {
        targetCount = 1;
        int turnValue = focusHero.turnValue;
        spentTurnValue = turnValue;

        for (int i = 0; i < allActors.length; i++) {
            if (focusHero.getId() == allActors[i].getId()) {
                focusHero.markTurn(1);
            } else {
                allActors[i].addTurnValue(-turnValue);
                allActors[i].statusState = 0;
            }
        }
        switch (menuAction) {
            // Skill: turn value is base plus duration minus body size, with one skill frame per
            // castSeq entry.
            case 0:
                animating = false;
                targetSelect = false;
                focusHero.loadSkill(selectedId);
                focusHero.setTurnValue(focusHero.baseTurnValue + focusHero.getFirstSkill().duration - focusHero.getBodySize());
                enqueue(focusHero);
                addTargetList(chosenTargets);
                focusHero.getFirstSkill();
                setTurnSequence(0, focusHero.castSeq.length, 0);
                focusHero.clearStatus();
                focusHero.setFrameIndex(turnSequence[0]);
                focusHero = null;
                state = 2;
                break;
            case 1:
                animating = false;
                targetSelect = false;
                enqueue(focusHero);
                addTargetList(chosenTargets);
                focusHero.getId();
                setTurnSequence(1, targetCount, 0);
                focusHero.clearStatus();
                focusHero.setFrameIndex(turnSequence[0]);
                focusHero = null;
                state = 2;
                break;
            // Items add 80 to the turn value; a medicine plays frame 12, while a battle item plays
            // group attack steps.
            case 5:
                animating = false;
                targetSelect = false;
                focusHero.clearEffects();
                focusHero.addEffect(selectedId);
                focusHero.addTurnValue(80);
                enqueue(focusHero);
                addTargetList(chosenTargets);
                focusHero.clearStatus();
                focusHero.setFrameIndex(12);
                focusHero = null;
                state = 2;
                break;
            case 6:
                animating = false;
                targetSelect = false;
                focusHero.clearEffects();
                focusHero.addEffect(selectedId);
                focusHero.addTurnValue(80);
                enqueue(focusHero);
                addTargetList(chosenTargets);
                setTurnSequence(6, targetCount, 0);
                focusHero.clearStatus();
                focusHero.setFrameIndex(turnSequence[0]);
                focusHero = null;
                state = 2;
                break;
            default:
                break;
        }
        if (chosenTargets.length == 1) {
            approachFront(currentActor(), chosenTargets[0]);
        }
    }

    /**
     * Moves mover to 40 px short of the target on the side facing it; for example from x 200 to x
     * 60 the range is -100.
     */
    private static void approachFront(Battler mover, Battler target) {
        int fromX = mover.getPosX();
        int fromY = mover.getPosY();
        int toX = target.getPosX();
        int toY = target.getPosY();
        if (toX > fromX) {
            mover.setRange(toX - fromX - 40, toY - fromY);
        } else {
            mover.setRange(toX - fromX + 40, toY - fromY);
        }
        mover.startMove();
    }

    /**
     * Turns every slot by angle degrees, wrapping into [0, 360), so 350 plus 30 becomes 20. A
     * changed selection also flags the hub's turning frames.
     */
    private void rotateWheel(int angle) {
        int selected = menuIndex;
        if (wheelIndex != selected) {
            wheelTurning = true;
            wheelIndex = menuIndex;
        }

        for (int i = 0; i < wheelItems.length; i++) {
            wheelAngles[i] += angle;
            if (wheelAngles[i] >= 360) {
                wheelAngles[i] -= 360;
            }
            if (wheelAngles[i] < 0) {
                wheelAngles[i] += 360;
            }
            int x = UiUtil.sinApprox(1000 * wheelAngles[i] / 360) * radius / 1000;
            int y = UiUtil.cosApprox(1000 * wheelAngles[i] / 360) * radius / 1000;
            wheelItems[i].setPosition(centerX - x, centerY - y);
        }
    }

    // With extra steps the sequence is framed by an approach (5) and a return (6).
    private void setTurnSequence(int kind, int count, int extra) {
        // count steps of the action frame (1 attack, 10 skill, 2 group attack) plus extra; for
        // example (1, 1, 2) gives [5, 1, 6] and (0, 3, 0) gives [10, 10, 10]. With extra 2 the
        // action steps sit between the two ends.
        turnSequence = new int[count + extra];
        if (extra != 0) {
            turnSequence[0] = 5;
            turnSequence[turnSequence.length - 1] = 6;
            for (int i = 1; i < turnSequence.length - 1; i++) {
                if (kind == 1) {
                    turnSequence[i] = 1;
                } else if (kind == 0) {
                    turnSequence[i] = 10;
                } else if (kind == 6) {
                    turnSequence[i] = 2;
                }
            }
            return;
        }
        for (int i = 0; i < turnSequence.length; i++) {
            if (kind == 1) {
                turnSequence[i] = 1;
            } else if (kind == 0) {
                turnSequence[i] = 10;
            } else if (kind == 6) {
                turnSequence[i] = 2;
            }
        }
    }

    /**
     * Opens the skill popup for the focus hero's current form: form 0 lists passive skills and
     * form 1 active ones, each with a level-aware description. A pick comes back through invoke()
     * with menuAction 0.
     */
    private void openSkillMenu() {
        int[] skills;
        if (focusHero.getVariant() == 0) {
            skills = focusHero.listPassiveSkills();
        } else {
            skills = focusHero.listActiveSkills();
        }

        if (skills.length == 0) {
            BeginMidlet.showMessage("没有可使用的技能", 0, 500);
            return;
        }
        String[] skillNames = new String[skills.length];
        String[] descs = new String[skills.length];
        for (int i = 0; i < skillNames.length; i++) {
            skillNames[i] = SkillTable.getName(skills[i]);
            descs[i] = SkillTable.buildDescription(skills[i], focusHero.getSkills().getExtra(skills[i]));
        }

        // The popup is 164 by 172, centred; the list takes 148 by 100 inside an 8 px margin and
        // the description box sits 3 px below it.
        int x = (ScreenCanvas.canvasWidth - 164) / 2;
        int y = (ScreenCanvas.canvasHeight - 172) / 2;
        int x0 = x + 8;
        int y0 = y + 8;
        int x1 = x + 8;
        int y1 = y0 + 100 + 3;

        if (popupMenu == null) {
            popupMenu = new ListMenu();
            popupMenu.setListener(this);
        }
        popupMenu.setFrame(DrawQueue.config3, 3439777, x, y, 164, 172);
        popupMenu.setOverlayColor(2052717);
        popupMenu.setInfo(x1, y1, 148, 55, 2052717);
        popupMenu.scrollMode = 2;
        popupMenu.setScrollBar(x0 + 148 - 8, y0 + 2, 5, 96, 2136745, 1668995);
        popupMenu.infoLines = descs;
        popupMenu.layoutMode = 3;
        popupVisible = true;
        popupMenu.clearItems();
        popupMenu.setLayout(10, 10, 8, 8, 20, true);
        ItemSlotView.setPalette(15440646, 8776955, 0);
        popupMenu.setItems(skills, skillNames, x0, y0, 148, 100, 17);
    }

    /**
     * Switches the focus hero's form and queues it in frame 11 with 40 added to its turn value;
     * state 2 then plays the transform effect.
     */
    private void transform() {
        focusHero.toggleVariant();
        focusHero.loadSpriteSequences();
        focusHero.setFrameIndex(11);
        focusHero.loadSpriteSequences();
        enqueue(focusHero);
        focusHero.addTurnValue(40);
        focusHero.clearStatus();
        animating = false;
        focusHero = null;
        targetSelect = false;
        state = 2;
    }

    /**
     * Lists every item of the physic1 table whose price is not -1, labelled with its price; picks
     * come back through invoke() with menuAction 4.
     */
    private void openShop() {
        String[] lines = PhysicRecord.listNames("/gamedb/physic1.db", 0);
        int[] ids = UiUtil.parseIntArray(lines);
        int[] itemIds = new int[0];
        for (int i = 0; i < ids.length; i++) {
            if (PhysicRecord.getPrice(ids[i]) != -1) {
                itemIds = UiUtil.appendInt(itemIds, ids[i]);
            }
        }
        String[] names = new String[itemIds.length];
        int[] prices = new int[itemIds.length];
        String[] labels = new String[itemIds.length];
        String[] descs = new String[itemIds.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = PhysicRecord.getName(itemIds[i]);
            prices[i] = PhysicRecord.getPrice(itemIds[i]);
            labels[i] = names[i] + "  " + prices[i];
            descs[i] = PhysicRecord.getDescription(itemIds[i]);
        }

        int cx = (ScreenCanvas.canvasWidth - 164) / 2;
        int cy = (ScreenCanvas.canvasHeight - 172) / 2;
        if (popupMenu == null) {
            popupMenu = new ListMenu();
            popupMenu.setListener(this);
        }
        int x0 = cx + 8;
        int y0 = cy + 8;
        int x1 = cx + 8;
        int y1 = y0 + 100 + 3;
        popupMenu.setFrame(DrawQueue.config3, 3439777, cx, cy, 164, 172);
        popupMenu.setOverlayColor(2052717);
        popupMenu.setInfo(x1, y1, 148, 55, 2052717);
        popupMenu.infoLines = descs;
        popupMenu.scrollMode = 2;
        popupMenu.setScrollBar(x0 + 148 - 8, y0 + 4, 6, 92, 2136745, 1668995);
        popupMenu.layoutMode = 0;
        popupVisible = true;
        popupMenu.clearItems();
        popupMenu.setLayout(10, 10, 7, 7, 20, true);
        ItemSlotView.setPalette(15440646, 8776955, 0);
        popupMenu.setItems(itemIds, labels, x0, y0, 148, 100, 17);
    }

    /**
     * Shows an item list in the shared popup with the same frame, info box and scroll bar layout
     * as the skill menu.
     */
    private void showItemList(int[] itemIds, String[] names, String[] descs, int cx, int cy, int width, int height, int align) {
        if (popupMenu == null) {
            popupMenu = new ListMenu();
            popupMenu.setListener(this);
        }
        int x0 = cx + 8;
        int y0 = cy + 8;
        int x1 = cx + 8;
        int y1 = y0 + 100 + 3;
        popupMenu.setFrame(DrawQueue.config3, 3439777, cx, cy, 164, 172);
        popupMenu.setOverlayColor(2052717);
        popupMenu.setInfo(x1, y1, 148, 55, 2052717);
        popupMenu.scrollMode = 2;
        popupMenu.setScrollBar(x0 + 148 - 8, y0 + 4, 5, 92, 2136745, 1668995);
        popupVisible = true;
        popupMenu.clearItems();
        popupMenu.infoLines = descs;
        popupMenu.layoutMode = 0;
        popupMenu.setLayout(10, 10, 7, 7, 20, true);
        ItemSlotView.setPalette(15440646, 8776955, 0);
        popupMenu.setItems(itemIds, names, x0, y0, 148, 100, 17);
    }

    /**
     * ListMenu callback. 131136 is a pick, handled by menuAction, after which selectedId keeps the
     * picked value; 524288 backs out, either from the shop confirmation to the list or by closing
     * and dropping the popup.
     */
    public final void invoke(int actionId, int index, int value) {
        if (actionId == 131136) {
            switch (menuAction) {
                case 0: {
                    int skillId = value;
                    int param = index;
                    // Skill cost follows the same rules as castSkill(), and the pick is refused
                    // with a message when MP is short.
                    int level = focusHero.getSkills().getExtra(skillId);
                    if (level <= 0) {
                        level = 1;
                    }
                    int cost;
                    if (SkillTable.getColumn11Parts(skillId).length == 1) {
                        String costText = SkillTable.getColumn11Parts(skillId)[0];
                        if (costText.endsWith("%")) {
                            cost = Integer.parseInt(UiUtil.splitByChar(costText, '%')[0]) * focusHero.getMaxMp() / 100;
                        } else {
                            cost = Integer.parseInt(costText);
                        }
                    } else {
                        if (level >= SkillTable.getColumn11Parts(skillId).length) {
                            level = SkillTable.getColumn11Parts(skillId).length;
                        }
                        cost = Integer.parseInt(SkillTable.getColumn11Parts(skillId)[level - 1]);
                    }

                    if (focusHero.getCurMp() >= cost) {
                        // Target type 0 is one enemy, 1 all enemies, 2 one hero (only fallen
                        // heroes for fh skills), 3 all living heroes, and 4 the shadow summon,
                        // queued at once against the first enemy and allowed only while no shadow
                        // exists.
                        int targetType = SkillTable.getColumn9Int(skillId);
                        // The pick is recorded for the repeat slot before the targets are checked.
                        focusHero.lastAction = 0;
                        focusHero.lastSkillId = (byte) skillId;
                        focusHero.lastParam = (byte) param;
                        if (targetType == 0) {
                            candidates = monsters;
                            chosenTargets = new Battler[1];
                            chosenTargets[0] = candidates[0];
                        } else if (targetType == 1) {
                            candidates = monsters;
                            chosenTargets = new Battler[candidates.length];
                            chosenTargets = candidates;
                        } else if (targetType == 2) {
                            if (SkillTable.getColumn8Text(skillId).equals("fh")) {
                                int count = 0;
                                Vector fallen = new Vector();
                                for (int i = 0; i < heroes.length; i++) {
                                    if (heroes[i].getFrameIndex() == 7) {
                                        count++;
                                        fallen.addElement(heroes[i]);
                                    }
                                }
                                if (count == 0) {
                                    BeginMidlet.showMessage("没有需要复活的对象", 500, 0);
                                    break;
                                }
                                candidates = new Battler[fallen.size()];
                                fallen.copyInto(candidates);
                                chosenTargets = new Battler[1];
                                chosenTargets[0] = candidates[0];
                            } else {
                                Vector alive = new Vector();
                                for (int i = 0; i < heroes.length; i++) {
                                    if (heroes[i].getFrameIndex() != 7) {
                                        alive.addElement(heroes[i]);
                                    }
                                }
                                candidates = new Battler[alive.size()];
                                alive.copyInto(candidates);
                                chosenTargets = new Battler[1];
                                chosenTargets[0] = candidates[0];
                            }
                        } else if (targetType == 3) {
                            Vector alive = new Vector();
                            for (int i = 0; i < heroes.length; i++) {
                                if (heroes[i].getFrameIndex() != 7) {
                                    alive.addElement(heroes[i]);
                                }
                            }
                            candidates = new Battler[alive.size()];
                            alive.copyInto(candidates);
                            chosenTargets = new Battler[candidates.length];
                            chosenTargets = candidates;
                        } else if (targetType == 4) {
                            if (summonHero != null) {
                                BeginMidlet.showMessage("已使用此技能", 500, 0);
                                break;
                            }
                            pendingSkillMode = 4;
                            pendingSkillId = skillId;
                            animating = false;
                            targetSelect = false;
                            targetIndex = 0;
                            popupVisible = false;
                            candidates = monsters;
                            chosenTargets = new Battler[1];
                            chosenTargets[0] = candidates[0];
                            focusHero.loadSkill(skillId);
                            focusHero.setTurnValue(focusHero.baseTurnValue + focusHero.getFirstSkill().duration - focusHero.getBodySize());
                            enqueue(focusHero);
                            addTargetList(chosenTargets);
                            setTurnSequence(0, focusHero.castSeq.length, 0);
                            focusHero.clearStatus();
                            focusHero.setFrameIndex(turnSequence[0]);
                            focusHero = null;
                            state = 2;
                            break;
                        }
                        targetIndex = 0;
                        targetSelect = true;
                        popupVisible = false;
                        break;
                    }
                    BeginMidlet.showMessage("内力不足", 0, 500);
                    break;
                }
                case 4:
                    // Shop in two steps: the first pick remembers the item and shows a buy or
                    // cancel menu; the second buys on option 0 if gold allows, and any outcome
                    // returns to the list.
                    if (shopStage == 0) {
                        shopItemId = value;
                        showConfirm(new String[]{"购买", "取消"});
                        shopStage = 1;
                        popupVisible = false;
                        break;
                    }
                    if (shopStage == 1) {
                        if (value == 0) {
                            int price = PhysicRecord.getPrice(shopItemId);
                            if (Hero.gold >= price) {
                                Hero.gold -= price;
                                Hero.sharedMedicines.put(shopItemId, 1);
                                shopStage = 0;
                                popupVisible = true;
                                subMenuOpen = false;
                                BeginMidlet.showMessage("购买成功,获得" + PhysicRecord.getName(shopItemId) + "x1", 500, 50);
                                break;
                            }
                            shopStage = 0;
                            popupVisible = true;
                            subMenuOpen = false;
                            BeginMidlet.showMessage("金钱不够", 500, 50);
                            if (BeginMidlet.tipsEnabled) {
                                BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                            }
                            break;
                        }
                        shopStage = 0;
                        popupVisible = true;
                        subMenuOpen = false;
                    }
                    break;
                case 5:
                    selectItemTargets(value);
                    break;
                case 6:
                    // Battle items always start the pointer on the first enemy.
                    candidates = monsters;
                    chosenTargets = new Battler[1];
                    chosenTargets[0] = candidates[0];
                    targetIndex = 0;
                    targetSelect = true;
                    popupVisible = false;
                    menuIndex = wheelIndex;
                    itemListOpen = false;
                    PhysicRecord.getType(value);
                    break;
                default:
                    break;
            }
            selectedId = value;
        }
        if (actionId == 524288) {
            if (shopStage == 1) {
                shopStage = 0;
                popupVisible = true;
                subMenuOpen = false;
                return;
            }
            popupVisible = false;
            popupMenu = null;
        }
    }

    /**
     * Builds pointer candidates for a medicine with the same tests useItem() applies: fallen
     * heroes for type 4, living heroes missing HP for 0, HP or MP for 1, MP for 2, every hero for
     * 5 and 6, and none for 3. An empty set shows a message and keeps the list open.
     */
    private void selectItemTargets(int itemId) {
        int type = PhysicRecord.getType(itemId);
        int count = 0;
        Vector matches = new Vector();
        if (type == 4) {
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i].getFrameIndex() == 7) {
                    count++;
                    matches.addElement(heroes[i]);
                }
            }
            if (count == 0) {
                BeginMidlet.showMessage("非死亡状态不能使用", 0, 500);
                return;
            }
            candidates = new Battler[matches.size()];
            matches.copyInto(candidates);
            chosenTargets = new Battler[1];
            chosenTargets[0] = candidates[0];
        } else if (type == 0) {
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i].getCurHp() != heroes[i].getMaxHp()
                        && heroes[i].getFrameIndex() != 7) {
                    count++;
                    matches.addElement(heroes[i]);
                }
            }
            if (count == 0) {
                BeginMidlet.showMessage("你的状态已满", 0, 500);
                return;
            }
            candidates = new Battler[matches.size()];
            matches.copyInto(candidates);
            chosenTargets = new Battler[1];
            chosenTargets[0] = candidates[0];
        } else if (type == 1) {
            for (int i = 0; i < heroes.length; i++) {
                if ((heroes[i].getCurHp() != heroes[i].getMaxHp()
                        || heroes[i].getCurMp() != heroes[i].getMaxMp())
                        && heroes[i].getFrameIndex() != 7) {
                    count++;
                    matches.addElement(heroes[i]);
                }
            }
            if (count == 0) {
                BeginMidlet.showMessage("你的状态已满", 0, 500);
                return;
            }
            candidates = new Battler[matches.size()];
            matches.copyInto(candidates);
            chosenTargets = new Battler[1];
            chosenTargets[0] = candidates[0];
        } else if (type == 2) {
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i].getCurMp() != heroes[i].getMaxMp()
                        && heroes[i].getFrameIndex() != 7) {
                    count++;
                    matches.addElement(heroes[i]);
                }
            }
            if (count == 0) {
                BeginMidlet.showMessage("你的状态已满", 0, 500);
                return;
            }
            candidates = new Battler[matches.size()];
            matches.copyInto(candidates);
            chosenTargets = new Battler[1];
            chosenTargets[0] = candidates[0];
        } else {
            if (type == 3) {
                BeginMidlet.showMessage("不存在不良状态", 0, 500);
                return;
            }
            if (type == 5) {
                candidates = heroes;
                chosenTargets = new Battler[1];
                chosenTargets[0] = candidates[0];
            } else if (type == 6) {
                candidates = heroes;
                chosenTargets = new Battler[1];
                chosenTargets[0] = candidates[0];
            }
        }
        targetIndex = 0;
        targetSelect = true;
        popupVisible = false;
        menuIndex = wheelIndex;
        itemListOpen = false;
    }

    /**
     * Shows the option strings as entries 0 to n - 1 in itemMenu; the height is two plus n font
     * lines, for example 48 px for two options with a 12 px font.
     */
    private void showConfirm(String[] options) {
        int[] ids = new int[options.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        int top = ScreenCanvas.canvasHeight / 8;
        int width = ScreenCanvas.canvasWidth - 120;
        int height = (2 + options.length) * ScreenCanvas.fontHeight;
        int x = (ScreenCanvas.canvasWidth - width) / 2;
        int y = top + 70;
        if (itemMenu == null) {
            itemMenu = new ListMenu();
            itemMenu.setListener(this);
        }
        subMenuOpen = true;
        itemMenu.setOverlayRenderer(DrawQueue.config3);
        itemMenu.clearItems();
        itemMenu.setLayout(10, 10, 10, 15, 20, true);
        ItemSlotView.setPalette(15440646, 8776955, 0);
        itemMenu.setItems(ids, options, x, y, width, height, 17);
    }

    // Creates a temporary shadow copy of the given hero that fights on the party's side.
    private void createShadow(Hero source, int shadowId) {
        // Builds the summon from source: it is given source.stats, knows skill 4 and also skill 6
        // when the source has it, stands 50 px to its right, and has kind 3 so nextTurn() runs it
        // as a summon for randomRange(5, 8) of its turns. layoutActors() then adds it to the turn
        // order.
        summonHero = new Hero();
        summonHero.setStateId(shadowId);
        summonHero.name = "浩泽之影";
        summonHero.stats = source.stats;
        summonHero.getSkills().put(4, 1);
        for (int i = 0; i < source.getSkills().keys.length; i++) {
            if (source.getSkills().keys[i] == 6) {
                summonHero.getSkills().put(6, 1);
            }
        }
        summonHero.setModel(source.name);
        summonHero.bodySize = source.getBodySize();
        summonHero.turnValue = source.turnValue;
        summonHero.shapeId = 2;
        summonHero.setShape(2);
        summonHero.baseTurnValue = source.baseTurnValue;
        summonHero.actorSprite = DrawQueue.getSprite(source.spritePath, source.imagePath);
        summonHero.setPosition(source.getPosX() + 50, source.getPosY());
        summonHero.kind = 3;
        summonHero.loadSpriteSequences();
        summonHero.effectQueue = new int[0];
        summonHero.turnLimit = UiUtil.randomRange(5, 8);
        summons = new Hero[1];
        summons[0] = summonHero;
        summonHero.copyFrom(source);
        layoutActors();
    }

    /**
     * Frames the next mode 1 updates wait before reactivating the map scene.
     */
    public final void setPostDelay(int i) {
        postDelay = i;
    }

    public final void setHoldPending(boolean b) {
        holdPending = b;
    }

    public final void setNoInput(boolean b) {
        noInput = b;
    }

    /**
     * The next mode 1 update() casts skillId for the focus hero.
     */
    public final void setPendingHero(int skillId) {
        pendingSkill = skillId;
        skillPending = true;
    }

    public final void setTileOverlay(boolean b) {
        tileOverlay = b;
    }

    /**
     * Resets the speed so the letterbox easing restarts from a step of 2.
     */
    public final void setBannerTarget(int i) {
        bannerTarget = i;
        bannerSpeed = 0;
    }

    /**
     * Covers the canvas with an 8 by 8 grid of generated tiles, each an eighth of the canvas in
     * width and height, when tileOverlay is set.
     */
    private void drawTileOverlay() {
        if (tileOverlay) {
            Image overlayImage = UiUtil.createColorImage(ScreenCanvas.canvasWidth / 8, ScreenCanvas.canvasHeight / 8, 0, 153);
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    DrawQueue.queueImageAtDepth(overlayImage, i * overlayImage.getWidth(), j * overlayImage.getHeight(), 20, 0, 20);
                }
            }
        }
    }

    /**
     * Looks up the banner image by name and places it just off the edge given by direction (0 top,
     * 1 bottom, 2 left, 3 right); paint() then eases it to startX and startY in mode 1.
     */
    public final void showBanner(String text, int startX, int startY, int direction) {
        bannerActive = true;
        bannerImage = DrawQueue.findIndex(text);
        bannerStartX = startX;
        bannerStartY = startY;
        bannerSpeedOut = 0;
        bannerDir = direction;
        if (bannerDir == 0) {
            bannerX = startX;
            bannerY = -90;
            return;
        }
        if (bannerDir == 1) {
            bannerX = startX;
            bannerY = ScreenCanvas.canvasHeight;
            return;
        }
        if (bannerDir == 2) {
            bannerY = startY;
            bannerX = -90;
            return;
        }
        if (bannerDir == 3) {
            bannerY = startY;
            bannerX = ScreenCanvas.canvasWidth;
        }
    }

    /**
     * Starts a sprite slide from an edge (0 top, 1 bottom, 2 left, 3 right) toward targetX and
     * targetY with the given action; paint() moves it in mode 1.
     */
    public final void startFlash(Sprite sprite, int targetX, int targetY, int action, int direction) {
        flashActive = true;
        flashOverlay = sprite;
        flashTargetX = targetX;
        flashTargetY = targetY;
        flashSpeed = 0;
        flashDir = direction;
        flashOverlay.setActionIndex(action);
        if (flashDir == 0) {
            flashX = targetX;
            flashY = 0;
            return;
        }
        if (flashDir == 1) {
            flashX = targetX;
            flashY = ScreenCanvas.canvasHeight;
            return;
        }
        if (flashDir == 2) {
            flashY = targetY;
            flashX = 0;
            return;
        }
        if (flashDir == 3) {
            flashY = targetY;
            flashX = ScreenCanvas.canvasWidth;
        }
    }

    /**
     * The next mode 1 update() transforms the focus hero.
     */
    public final void setFlashFlag(boolean b) {
        flashFlag = b;
    }
}
