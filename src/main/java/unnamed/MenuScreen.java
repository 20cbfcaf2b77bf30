/*
 * Runs the title menu as a state machine. The state picks what paint queues and which keys
 * handleInput reacts to, while update either advances the menu sprite or, while loadingSave is
 * set, steps the loading of a save slot. A menu script, loaded lazily from scriptPath, drives the
 * screen through handleCommand by supplying menu words, texts and state changes, and the screen
 * calls back into it by label through loadScript. Choices leave through the inherited listener,
 * and the screen reads and writes static state of SaveManager, ScreenCanvas and Hero. handleInput
 * in state 1 needs menuWords, which only the script's initMenuWord command sets.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends SceneNode implements CommandHandler
{
    /**
     * 1 is the main menu, 2 the save-slot list, 3 the volume page, 4 the help text and 5 the
     * script's text; 6, 7 and 8 are further full-screen pages. 0, set by the resets, matches no
     * case, so nothing is drawn and no key is handled. Scripts see this value minus one.
     */
    private int state;
    private String text;
    /**
     * Reset to 0 by setText; in state 5 key mask 8200 raises it by one, but only while it is below
     * zero.
     */
    private int scrollPos;
    private boolean textLoaded;
    /**
     * During a move it shows frame cursorIndex, and once that frame finishes it rests on
     * cursorNext, which is always twice selectedIndex.
     */
    private Sprite menuSprite;
    /**
     * Created on first need from DrawQueue.config4, by initMenu or by the slot and volume pages,
     * and recoloured before each use.
     */
    private FrameSkin brush;
    /**
     * Filled by the script's initMenuWord command; its length bounds selectedIndex and the sprite
     * frame arithmetic.
     */
    private String[] menuWords;
    /**
     * Set by setMenuBg; while it is null, state 1 fills the screen instead of drawing a background
     * image.
     */
    private String menuBgPath;
    /**
     * Kept within 0 to menuWords.length - 1 by wrapping at both ends; sent to the listener on
     * confirm and returned to the script by getSelect.
     */
    private int selectedIndex;
    /**
     * Created lazily by loadScript and dropped by initMenu and both resets, so the next loadScript
     * reloads the script from scriptPath.
     */
    private ScriptContext scriptRunner;
    /**
     * Static, so it applies to every instance; loadScript falls back to the default menu script
     * while it is still null.
     */
    private static String scriptPath;
    private String smsNumber;
    private String smsContent;
    /**
     * margin, contentWidth and contentTop are recomputed by setupLayout and by the slot and volume
     * pages; contentWidth is the canvas width less two margins, e.g. 240 - 20 = 220.
     */
    private int margin;
    private int contentWidth;
    private int contentTop;
    /**
     * False until the title has fully slid in; until then handleInput ignores every key in every
     * state.
     */
    private boolean introDone = false;
    /**
     * Height in pixels of the revealed title strip. It starts at -60 and gains 20 a frame, so the
     * first 20 pixels show on the fourth paint of state 1.
     */
    private int slideIn;
    /**
     * Save slot highlighted and loaded from state 2, kept in 0 to lastSlot by wrapping.
     */
    private int slotIndex;
    private int blinkFrame = 0;
    /**
     * xhSprite leads a group of one to three figures; leftHeadSprite and rightHeadSprite are extra
     * sprites made from it, and they are set to null when the group is smaller.
     */
    private Sprite xhSprite;
    private Sprite leftHeadSprite;
    private Sprite rightHeadSprite;
    private Sprite cloudSprite;
    private Sprite cloudShadowSprite;
    /**
     * shadowX and cloudX drift in opposite directions by 3 pixels a frame and wrap independently.
     */
    private int shadowX;
    private int cloudX;
    /**
     * Phases 0 and 1 set up a new group at the right or left edge and move on to 2 or 3. Phases 2
     * and 3 move the group left or right by 4 and up by 2 each frame until it leaves the screen,
     * then hand over to the other setup phase.
     */
    private int animPhase;
    private int spriteX;
    private int spriteY;
    /**
     * cursorIndex is the menu sprite frame played while moving; cursorNext is the frame to settle
     * on after it finishes.
     */
    private int cursorIndex;
    private int cursorNext;
    /**
     * Set when a non-empty slot is confirmed in state 2. While it is set, update loads the save,
     * paint shows only progress and input is ignored.
     */
    private boolean loadingSave;
    /**
     * Highest slot index with a non-empty role name, or -1 when every name is empty. Empty slots
     * below it stay in the cycle but cannot be confirmed.
     */
    private int lastSlot;
    /**
     * Static level from 0 to 3 shown on the volume page; levels 0 to 2 map to volume level * 30
     * and level 3 maps to 100.
     */
    public static int volumeLevel;
    private String helpText;

    static
    {
        Font.getFont(0, 1, 0);
    }

    /**
     * Creates the script runner through loadScript and calls its init label before initMenu has
     * run.
     */
    public MenuScreen()
    {
        loadScript("init");
    }

    /**
     * Returns to the main menu with the first item selected and the title slide restarted. It
     * drops the script runner, loads the menu sprite and brush only once, and recomputes lastSlot.
     */
    public final void initMenu() {
        this.selectedIndex = 0;
        this.setState(1);
        this.introDone = false;
        this.slideIn = -60;
        this.scriptRunner = null;
        if (this.menuSprite == null) {
            this.menuSprite = DrawQueue.getSprite("/syspic/menu.sprite", "/syspic/menu.png");
            this.menuSprite.setFrame(0);
        }
        if (this.brush == null) {
            this.brush = new FrameSkin(DrawQueue.config4);
        }
        this.lastSlot = -1;
        // Scans every slot and keeps the last non-empty one; names "a", "" and "b" give lastSlot
        // 2.
        int i = 0;
        while (i < SaveManager.roleNames.length) {
            if (!SaveManager.roleNames[i].equals("")) {
                this.lastSlot = i;
            }
            ++i;
        }
    }

    public static void setScriptPath(final String path) {
        MenuScreen.scriptPath = path;
    }

    /**
     * While a save is loading, drawing only shows the loading bar. loadingSave stays true until
     * drawLoading returns false.
     */
    public final void paint(final Graphics graphics) {
        if (this.loadingSave) {
            this.loadingSave = UiUtil.drawLoading(SaveManager.loadStage, 0);
            return;
        }
        switch (this.state) {
            case 7:
                graphics.setClip(0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight);
                graphics.setColor(0);
                DrawQueue.queueRect((byte)1, 0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight, true, 0, 0, 2000);
                graphics.setColor(-1);
                final int textY = ScreenCanvas.canvasHeight / 2 - 25;
                DrawQueue.queueText("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", ScreenCanvas.canvasWidth / 2, textY, 33, -1, 2000);
                DrawQueue.queueText("\u5c3d\u5728\u6e38\u620f\u9891\u9053", ScreenCanvas.canvasWidth / 2, textY + ScreenCanvas.fontHeight, 33, -1, 2000);
                DrawQueue.queueText("wap.games.example", ScreenCanvas.canvasWidth / 2, textY + ScreenCanvas.fontHeight + ScreenCanvas.fontHeight, 33, -1, 2000);
                DrawQueue.queueText("\u786e\u8ba4", 2, ScreenCanvas.canvasHeight - ScreenCanvas.fontHeight, 20, -1, 2000);
                // The right-hand label starts two wide characters in from the right edge.
                DrawQueue.queueText("\u9000\u51fa", ScreenCanvas.canvasWidth - (ScreenCanvas.wideCharWidth << 1), ScreenCanvas.canvasHeight - ScreenCanvas.fontHeight, 20, -1, 2000);
                return;
            case 8:
                DrawQueue.queueRect((byte)1, 0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight, true, 0, 0, 2000);
                graphics.setColor(16777215);
                return;
            case 6:
                // setupLayout also draws the config2 frame across the screen before the texts are
                // queued.
                this.setupLayout();
                graphics.setColor(16777215);
                DrawQueue.queueText("\u662f\u5426\u786e\u8ba4\u9000\u51fa", ScreenCanvas.canvasWidth / 2, ScreenCanvas.canvasHeight / 2, 17, 16777215, 2000);
                DrawQueue.queueText("\u662f", 2, ScreenCanvas.canvasHeight - ScreenCanvas.fontHeight - 2, 0, 16777215, 2000);
                DrawQueue.queueText("\u5426", ScreenCanvas.canvasWidth - ScreenCanvas.wideCharWidth - 2, ScreenCanvas.canvasHeight - ScreenCanvas.fontHeight - 2, 0, 16777215, 2000);
                return;
            case 1:
                if (this.menuBgPath != null) {
                    DrawQueue.queueWholeSprite(DrawQueue.findIndex(this.menuBgPath), 0, 0, 0);
                }
                else {
                    graphics.setColor(0);
                    DrawQueue.queueRect((byte)1, 0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight, true, 0, 0, 2000);
                }
                // Cloud sprites are loaded, and their start positions set, only on the first
                // state-1 paint after creation or resetAll.
                if (this.cloudSprite == null) {
                    this.cloudSprite = DrawQueue.getSprite("/touming/yt.sprite", "/touming/yt.png");
                    this.cloudSprite.setFrame(0);
                    if (this.cloudShadowSprite == null) {
                        (this.cloudShadowSprite = new Sprite(this.cloudSprite)).setFrame(1);
                    }
                    this.shadowX = -50;
                    this.cloudX = ScreenCanvas.canvasWidth + 50;
                }
                // Example on a 240-pixel canvas: cloudX starts at 290 and, losing 3 a frame,
                // passes -100 after 131 frames, then jumps back to 290.
                this.cloudX -= 3;
                this.shadowX += 3;
                if (this.cloudX < -100) {
                    this.cloudX = ScreenCanvas.canvasWidth + 50;
                }
                if (this.shadowX > ScreenCanvas.canvasWidth + 100) {
                    this.shadowX = -50;
                }
                this.cloudSprite.advance();
                this.cloudShadowSprite.advance();
                this.cloudSprite.draw(this.cloudX, 30, 2000);
                this.cloudShadowSprite.draw(this.shadowX, ScreenCanvas.canvasHeight + 20, 2000);
                if (this.xhSprite == null) {
                    this.xhSprite = DrawQueue.getSprite("/syspic/xh.sprite", "/syspic/xh.png");
                }
                // Phase 0 sets up a leftward pass. randomRange(1, 3) picks the group: 1 keeps only
                // xhSprite, 2 adds leftHeadSprite, and any other value adds both, all on frame 0.
                if (this.animPhase == 0) {
                    final int figures = UiUtil.randomRange(1, 3);
                    if (figures == 1) {
                        this.xhSprite.setFrame(0);
                        this.leftHeadSprite = null;
                        this.rightHeadSprite = null;
                    }
                    else if (figures == 2) {
                        if (this.leftHeadSprite == null) {
                            this.leftHeadSprite = new Sprite(this.xhSprite);
                        }
                        this.xhSprite.setFrame(0);
                        this.leftHeadSprite.setFrame(0);
                        this.leftHeadSprite.setMode(1);
                        this.rightHeadSprite = null;
                    }
                    else {
                        if (this.leftHeadSprite == null) {
                            this.leftHeadSprite = new Sprite(this.xhSprite);
                        }
                        if (this.rightHeadSprite == null) {
                            this.rightHeadSprite = new Sprite(this.xhSprite);
                        }
                        this.xhSprite.setFrame(0);
                        this.leftHeadSprite.setFrame(0);
                        this.leftHeadSprite.setMode(1);
                        this.rightHeadSprite.setFrame(0);
                    }
                    // The group starts at the right edge, five sixths of the way down; on a
                    // 320-pixel canvas spriteY is 266.
                    this.spriteX = ScreenCanvas.canvasWidth;
                    this.spriteY = ScreenCanvas.canvasHeight * 5 / 6;
                    this.animPhase = 2;
                }
                else if (this.animPhase == 1) {
                    // Phase 1 sets up the rightward pass the same way, but uses frame 1 and starts
                    // at x 0.
                    final int figures = UiUtil.randomRange(1, 3);
                    if (figures == 1) {
                        this.xhSprite.setFrame(1);
                        this.leftHeadSprite = null;
                        this.rightHeadSprite = null;
                    }
                    else if (figures == 2) {
                        if (this.leftHeadSprite == null) {
                            this.leftHeadSprite = new Sprite(this.xhSprite);
                        }
                        this.rightHeadSprite = null;
                        this.xhSprite.setFrame(1);
                        this.leftHeadSprite.setFrame(1);
                        this.leftHeadSprite.setMode(1);
                    }
                    else {
                        if (this.leftHeadSprite == null) {
                            this.leftHeadSprite = new Sprite(this.xhSprite);
                        }
                        if (this.rightHeadSprite == null) {
                            this.rightHeadSprite = new Sprite(this.xhSprite);
                        }
                        this.xhSprite.setFrame(1);
                        this.leftHeadSprite.setFrame(1);
                        this.leftHeadSprite.setMode(1);
                        this.rightHeadSprite.setFrame(1);
                    }
                    this.spriteX = 0;
                    this.spriteY = ScreenCanvas.canvasHeight * 5 / 6;
                    this.animPhase = 3;
                }
                // Tested after the setup branches, so a new group moves and draws on the same
                // paint. A leftward pass from a 240-pixel edge ends after 86 frames, once x drops
                // below -100.
                if (this.animPhase == 2) {
                    this.spriteX -= 4;
                    this.spriteY -= 2;
                    if (this.spriteX < -100) {
                        this.animPhase = 1;
                    }
                    if (this.xhSprite != null) {
                        this.xhSprite.advance();
                        this.xhSprite.draw(this.spriteX, this.spriteY, 2000);
                    }
                    if (this.leftHeadSprite != null) {
                        this.leftHeadSprite.advance();
                        // Companions sit 20 and 80 pixels behind the leader's direction of travel
                        // and 50 pixels lower; phase 3 uses the opposite offsets.
                        this.leftHeadSprite.draw(this.spriteX + 20, this.spriteY + 50, 2000);
                    }
                    if (this.rightHeadSprite != null) {
                        this.rightHeadSprite.advance();
                        this.rightHeadSprite.draw(this.spriteX + 80, this.spriteY + 50, 2000);
                    }
                }
                else if (this.animPhase == 3) {
                    this.spriteX += 4;
                    this.spriteY -= 2;
                    // The rightward pass ends at a fixed x of 340 rather than at the canvas width.
                    if (this.spriteX > 340) {
                        this.animPhase = 0;
                    }
                    if (this.xhSprite != null) {
                        this.xhSprite.advance();
                        this.xhSprite.draw(this.spriteX, this.spriteY, 2000);
                    }
                    if (this.leftHeadSprite != null) {
                        this.leftHeadSprite.advance();
                        this.leftHeadSprite.draw(this.spriteX - 20, this.spriteY + 50, 2000);
                    }
                    if (this.rightHeadSprite != null) {
                        this.rightHeadSprite.advance();
                        this.rightHeadSprite.draw(this.spriteX - 80, this.spriteY + 50, 2000);
                    }
                }
                // Image 224 is centred on the canvas and drawn 10 pixels higher.
                final int imageWidth = DrawQueue.getImageWidth(224);
                final int titleX = (ScreenCanvas.canvasWidth - imageWidth) / 2;
                final int imageHeight = DrawQueue.getImageHeight(224);
                final int titleY = (ScreenCanvas.canvasHeight - imageHeight) / 2;
                if (this.introDone) {
                    DrawQueue.queueWholeSprite(224, titleX, titleY - 10, 20);
                    if (this.menuSprite != null) {
                        // Eight copies of one image made by createColorImage, each an eighth of
                        // the canvas wide and 20 pixels high, tile a band 34 pixels above the
                        // bottom. On a 250-pixel canvas each copy is 31 wide, so 2 pixels on the
                        // right stay uncovered. The image is built again on every paint.
                        final Image colorImage = UiUtil.createColorImage(ScreenCanvas.canvasWidth / 8, 20, 0, 153);
                        for (int i = 0; i < 8; ++i) {
                            DrawQueue.queueImageAtDepth(colorImage, i * colorImage.getWidth(), ScreenCanvas.canvasHeight - 34, 20, 0, 2000);
                        }
                        this.menuSprite.draw(ScreenCanvas.canvasWidth / 2, ScreenCanvas.canvasHeight - 14, 2000);
                        // After the move frames finish, the sprite rests on cursorNext until the
                        // next key.
                        if (this.menuSprite.isFinished()) {
                            this.menuSprite.setFrame(this.cursorNext);
                        }
                        // blinkFrame steps 0, 1, 2 and back to 0, one step a frame, and the
                        // arrows move out by that many pixels.
                        if (this.blinkFrame == 0) {
                            this.blinkFrame = 1;
                        } else if (this.blinkFrame == 1) {
                            this.blinkFrame = 2;
                        } else if (this.blinkFrame == 2) {
                            this.blinkFrame = 0;
                        }
                        // Image 260 is queued at both sides, the right copy with transform 2, and
                        // each copy moves outward by blinkFrame pixels.
                        DrawQueue.queueWholeSprite(260, 17 - this.blinkFrame, ScreenCanvas.canvasHeight - 32, 0);
                        DrawQueue.queueTransformedSprite(260, ScreenCanvas.canvasWidth - 36 + this.blinkFrame, ScreenCanvas.canvasHeight - 32, 20, 2, 2000);
                        return;
                    }
                    break;
                }
                else {
                    // reveal the title image a strip at a time
                    this.slideIn += 20;
                    if (this.slideIn > 0) {
                        // The clip grows by 20 pixels a paint; for a 100-pixel image, slideIn
                        // reaches 100 on the eighth paint, which sets introDone.
                        DrawQueue.setClipRect(titleX, titleY - 10, imageWidth, this.slideIn);
                        DrawQueue.queueWholeSprite(224, titleX, titleY - 10, 20);
                        if (this.slideIn >= imageHeight) {
                            this.introDone = true;
                            DrawQueue.clearClipRect();
                            return;
                        }
                        break;
                    }
                    break;
                }
            case 2:
                DrawQueue.queueWholeSprite(296, (ScreenCanvas.canvasWidth - DrawQueue.getImageWidth(296)) / 2, (ScreenCanvas.canvasHeight - DrawQueue.getImageHeight(296)) / 2, 20);
                final int canvasWidth = ScreenCanvas.canvasWidth;
                final int canvasHeight = ScreenCanvas.canvasHeight;
                this.margin = 10;
                this.contentWidth = canvasWidth - 2 * this.margin;
                this.contentTop = canvasHeight * 3 / 4 + 10;
                // Example on a 240 by 320 canvas: cardHeight 68, cardWidth 108, cardsTop (320 -
                // 216) / 2 + 4 = 56 and cardX 66. Card height follows the canvas width and card
                // width follows the canvas height.
                final int cardHeight = canvasWidth / 4 + 8;
                final int cardsTop = (ScreenCanvas.canvasHeight - (cardHeight + 4) * 3) / 2 + 4;
                final int cardWidth = canvasHeight / 3 + 2;
                final int cardX = (ScreenCanvas.canvasWidth - cardWidth) / 2;
                for (int j = 0; j < 3; ++j) {
                    // Empty slots draw nothing but keep their place, so each card stays on its
                    // slot's row.
                    if (!SaveManager.roleNames[j].equals("")) {
                        DrawQueue.queueRoundRect(0, cardX, cardsTop + (cardHeight + 4) * j, cardWidth, cardHeight, 4, 4, true, 20, 1325132, 2000);
                        // Only the highlighted slot gets the brush frame over its card.
                        if (j == this.slotIndex) {
                            if (this.brush == null) {
                                this.brush = new FrameSkin(DrawQueue.config4);
                            }
                            this.brush.setColor(5424589);
                            this.brush.draw(cardX, cardsTop + (cardHeight + 4) * j, cardWidth, cardHeight);
                        }
                        UiUtil.drawNumber(SaveManager.roleStatus[j], cardX + 10, cardsTop + (cardHeight + 4) * j + 5, 1);
                        DrawQueue.queueSheetSprite(327, cardX + 25, cardsTop + (cardHeight + 4) * j, 30, 0, 15, 15, 20, 0, 2000);
                        DrawQueue.queueText(SaveManager.roleNames[j], cardX + 5, cardsTop + (cardHeight + 4) * j + 15, 0, 0, 2000);
                        // -1 marks an empty entry. Otherwise the value from Hero.getSkillCost is
                        // used as a sprite id, and the three entries are drawn 20 pixels apart.
                        if (SaveManager.slotOne[j] != -1) {
                            DrawQueue.queueTransformedSprite(Hero.getSkillCost(SaveManager.slotOne[j]), cardX + 5, cardsTop + (cardHeight + 4) * j + 35, 20, 0, 2000);
                        }
                        if (SaveManager.slotTwo[j] != -1) {
                            DrawQueue.queueTransformedSprite(Hero.getSkillCost(SaveManager.slotTwo[j]), cardX + 5 + 20, cardsTop + (cardHeight + 4) * j + 35, 20, 0, 2000);
                        }
                        if (SaveManager.slotThree[j] != -1) {
                            DrawQueue.queueTransformedSprite(Hero.getSkillCost(SaveManager.slotThree[j]), cardX + 5 + 40, cardsTop + (cardHeight + 4) * j + 35, 20, 0, 2000);
                        }
                    }
                }
                return;
            case 3:
                this.margin = 10;
                this.contentTop = ScreenCanvas.canvasHeight * 3 / 4 + 10;
                this.contentWidth = ScreenCanvas.canvasWidth - 2 * this.margin;
                final int centreX = this.margin + this.contentWidth / 2;
                final int boxTop = (ScreenCanvas.canvasHeight - 65) / 2;
                final int halfWidth = 50;
                final int boxHeight = 65;
                final int boxLeft = centreX - halfWidth;
                // aboveTop + boxHeight equals boxTop, so the frame starts at the vertically
                // centred box top and runs 20 pixels past the 65-pixel box height.
                final int aboveTop = boxTop - boxHeight;
                if (this.brush == null) {
                    this.brush = new FrameSkin(DrawQueue.config4);
                }
                this.brush.setColor(2118508);
                this.brush.draw(boxLeft - 4, aboveTop + boxHeight, halfWidth * 2 + 8, boxHeight + 20);
                DrawQueue.queueTransformedSprite(260, boxLeft + 2, aboveTop + boxHeight + boxHeight - 15, 20, 0, 2000);
                DrawQueue.queueTransformedSprite(260, boxLeft + halfWidth * 2 - 15, aboveTop + boxHeight + boxHeight - 15, 20, 2, 2000);
                final int unitHeight = DrawQueue.getImageHeight(301);
                DrawQueue.queueText("\u5173", boxLeft + 2 + 16, aboveTop + boxHeight + boxHeight - 15, 20, 9267975, 2000);
                for (int k = 0; k < 3; ++k) {
                    // Because + binds tighter than <<, bar k sits (4 + 2k) * 8 pixels in from the
                    // box edge, that is 32, 48 and 64, and is unitHeight * (k + 1) + 4 high.
                    DrawQueue.queueRoundRect(0, boxLeft + 2 + (4 + (k << 1) << 3), aboveTop + boxHeight + boxHeight - 15 + DrawQueue.getImageHeight(260), 8, unitHeight * (k + 1) + 4, 2, 2, false, 36, 8977663, 2000);
                    DrawQueue.queueRoundRect(0, boxLeft + 2 + (4 + (k << 1) << 3) + 1, aboveTop + boxHeight + boxHeight - 15 + DrawQueue.getImageHeight(260) - 1, 6, unitHeight * (k + 1) + 2, 2, 2, false, 36, 7502150, 2000);
                    // Bar k is filled with k + 1 stacked units once volume / 30 reaches k + 1;
                    // volume 60 fills bars 0 and 1, and volume 100 fills all three.
                    if (ScreenCanvas.volume != 0 && ScreenCanvas.volume / 30 >= k + 1) {
                        for (int l = 0; l <= k; ++l) {
                            DrawQueue.queueWholeSprite(301, boxLeft + 2 + (4 + (k << 1) << 3) + 3, aboveTop + boxHeight + boxHeight - 15 + DrawQueue.getImageHeight(260) - 2 - DrawQueue.getImageHeight(301) * l, 36);
                        }
                    }
                }
                return;
            case 4:
                this.setupLayout();
                if (this.helpText != null) {
                    UiUtil.drawScrollingText(this.helpText, 20, 15, 200, ScreenCanvas.canvasHeight - 15, 0, 16777215);
                }
                DrawQueue.queueText("\u8fd4\u56de", ScreenCanvas.canvasWidth - 39, ScreenCanvas.canvasHeight - 28, 20, 16777215, 2000);
                return;
            case 5:
                this.setupLayout();
                if (this.text != null) {
                    UiUtil.drawScrollingText(this.text, 10, 10, 220, ScreenCanvas.canvasHeight - 20, 0, 16777215);
                }
                DrawQueue.queueText("\u8fd4\u56de", ScreenCanvas.canvasWidth - 39, ScreenCanvas.canvasHeight - 28, 20, 16777215, 2000);
                return;
            default:
        }
    }
    
    /**
     * Recomputes the shared layout fields and draws the config2 frame over the whole canvas; pages
     * 4, 5 and 6 call it before queuing their text.
     */
    private void setupLayout() {
        this.margin = 10;
        this.contentWidth = ScreenCanvas.canvasWidth - 2 * this.margin;
        this.contentTop = ScreenCanvas.canvasHeight * 3 / 4 + 10;
        DrawQueue.config2.draw(0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight);
    }
    
    /**
     * While loadingSave is set, each tick advances the loading of the chosen save slot instead of
     * animating the menu.
     */
    public final void update() {
        if (this.loadingSave) {
            SaveManager.loadRecord(this.slotIndex);
            // Past stage 20 the save is loaded, and the listener takes over with the loaded game.
            if (SaveManager.loadStage > 20) {
                this.loadingSave = false;
                this.listener.invoke(this.actionId, 1, 1);
            }
            return;
        }
        // Outside loading, the menu sprite steps its animation, and paint watches for the end of
        // that animation to switch to cursorNext.
        if (this.menuSprite != null) {
            this.menuSprite.advance();
        }
    }
    
    public final void handleInput() {
        if (!this.introDone) {
            return;
        }
        if (this.loadingSave) {
            return;
        }
        switch (this.state) {
            case 1: {
                // Key mask 65664 moves to the next item, wrapping to 0. With four words, item 2
                // plays frame 3 and then rests on 4; wrapping to item 0 plays frame 13, which
                // exceeds 2 * 3, so it rests on 0.
                if (KeyState.isPressed(65664)) {
                    if (this.selectedIndex < this.menuWords.length - 1) {
                        ++this.selectedIndex;
                    }
                    else {
                        this.selectedIndex = 0;
                    }
                    if (this.selectedIndex == 0) {
                        this.cursorIndex = 13;
                    }
                    else {
                        this.cursorIndex = (this.selectedIndex << 1) - 1;
                    }
                    if (this.cursorIndex > 2 * (this.menuWords.length - 1)) {
                        this.cursorNext = 0;
                    }
                    else {
                        this.cursorNext = this.cursorIndex + 1;
                    }
                    if (this.menuSprite != null) {
                        this.menuSprite.setFrame(this.cursorIndex);
                        return;
                    }
                }
                else if (KeyState.isPressed(32800)) {
                    // Key mask 32800 moves back, wrapping to the last item. Item s plays frame 2s
                    // + 1 (frame 1 for item 0) and rests on 2s; for example, item 2 plays 5 and
                    // then rests on 4.
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                    else {
                        this.selectedIndex = this.menuWords.length - 1;
                    }
                    if (this.selectedIndex == 0) {
                        this.cursorIndex = 1;
                    }
                    else {
                        this.cursorIndex = (this.selectedIndex << 1) + 1;
                    }
                    if (this.cursorIndex < 0) {
                        this.cursorIndex = 0;
                    }
                    this.cursorNext = this.cursorIndex - 1;
                    if (this.cursorNext < 0) {
                        this.cursorNext = 2 * (this.menuWords.length - 1) + 1;
                    }
                    if (this.menuSprite != null) {
                        this.menuSprite.setFrame(this.cursorIndex);
                        return;
                    }
                }
                else if (KeyState.isPressed(131136)) {
                    // Key mask 131136 confirms. Item 1 with no saved slot only shows a message for
                    // 500 and stays put, and item 0 runs resetAll first. The listener then gets
                    // the item and the script's main label runs, on a reloaded script when the
                    // runner was dropped.
                    if (this.selectedIndex == 1 && this.lastSlot == -1) {
                        BeginMidlet.showMessage("\u6ca1\u6709\u5b58\u6863", 0, 500);
                        return;
                    }
                    if (this.selectedIndex == 0) {
                        this.resetAll();
                    }
                    this.listener.invoke(this.actionId, this.selectedIndex, 0);
                    this.loadScript("main");
                    return;
                }
                break;
            }
            case 2: {
                if (KeyState.isPressed(131136)) {
                    // Confirming an empty slot does nothing. Otherwise loading restarts from stage
                    // 0 with music stopped and image slots cleared, and update carries the load on
                    // from there.
                    if (SaveManager.roleNames[this.slotIndex].equals("")) {
                        this.loadingSave = false;
                        return;
                    }
                    SaveManager.loadStage = 0;
                    this.loadingSave = true;
                    ScreenCanvas.stopMusic(true);
                    DrawQueue.resetImageSlots();
                    return;
                }
                else if (KeyState.isPressed(16896)) {
                    // Masks 16896 and 8200 step through slots 0 to lastSlot with wrap-around, and
                    // 524288 returns to the main menu.
                    this.slotIndex++;
                    if (this.slotIndex > this.lastSlot) {
                        this.slotIndex = 0;
                    }
                }
                else if (KeyState.isPressed(8200)) {
                    this.slotIndex--;
                    if (this.slotIndex < 0) {
                        this.slotIndex = this.lastSlot;
                    }
                }
                else if (KeyState.isPressed(524288)) {
                    this.setState(1);
                    return;
                }
                return;
            }
            case 3: {
                if (KeyState.isPressed(131136)) {
                    if (volumeLevel == 3) {
                        break;
                    }
                    return;
                }
                if (KeyState.isPressed(65664)) {
                    // Masks 65664 and 32800 raise or lower the level within 0 to 3 and apply it at
                    // once: level 2 sets 60 and level 3 sets 100.
                    if (++volumeLevel > 3) {
                        volumeLevel = 3;
                    }
                    if (volumeLevel == 3) {
                        ScreenCanvas.setVolume(100);
                    }
                    else {
                        ScreenCanvas.setVolume(volumeLevel * 30);
                    }
                }
                else if (KeyState.isPressed(32800)) {
                    if (--volumeLevel < 0) {
                        volumeLevel = 0;
                    }
                    if (volumeLevel == 3) {
                        ScreenCanvas.setVolume(100);
                    }
                    else {
                        ScreenCanvas.setVolume(volumeLevel * 30);
                    }
                }
                else if (KeyState.isPressed(524288)) {
                    this.setState(1);
                    return;
                }
                return;
            }
            case 4: {
                if (KeyState.isPressed(524288)) {
                    this.setState(1);
                }
                return;
            }
            case 5: {
                if (KeyState.isPressed(524288)) {
                    // Writes state directly, which matches setState here because only state 3 has
                    // extra work; scrolling is still checked in the same call.
                    this.state = 1;
                }
                if (this.scrollPos < 0 && KeyState.isPressed(8200)) {
                    ++this.scrollPos;
                    return;
                }
                break;
            }
            case 6: {
                // Mask 262144 requests exit and 524288 returns to the main menu; both keys are
                // checked on each call.
                if (KeyState.isPressed(262144)) {
                    ScreenCanvas.requestExit();
                }
                if (KeyState.isPressed(524288)) {
                    this.setState(1);
                    return;
                }
                break;
            }
            case 7: {
                // Here 262144 runs the script's main label and 524288 requests exit.
                if (KeyState.isPressed(262144)) {
                    this.loadScript("main");
                }
                if (KeyState.isPressed(524288)) {
                    ScreenCanvas.requestExit();
                    return;
                }
                break;
            }
            case 8: {
                // Uses the same keys as state 6.
                if (KeyState.isPressed(262144)) {
                    ScreenCanvas.requestExit();
                }
                if (KeyState.isPressed(524288)) {
                    this.setState(1);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Creates the script runner on first use, from scriptPath or the default menu script, with
     * this screen as its command handler, and then calls the named label.
     */
    private void loadScript(final String label) {
        if (this.scriptRunner == null) {
            if (MenuScreen.scriptPath == null) {
                MenuScreen.scriptPath = "/gamess/mainmenu.s";
            }
            this.scriptRunner = DrawQueue.loadMedia(MenuScreen.scriptPath, this);
        }
        this.scriptRunner.callFunctionByName(label);
    }
    
    public final void handleCommand(final ScriptContext scriptContext, final String command) {
        if (command.equals("setText")) {
            this.text = scriptContext.readString();
            // Six integers follow the text and are read without being kept; the text is then shown
            // from the top in state 5.
            scriptContext.readInt();
            scriptContext.readInt();
            scriptContext.readInt();
            scriptContext.readInt();
            scriptContext.readInt();
            scriptContext.readInt();
            this.textLoaded = false;
            this.scrollPos = 0;
            this.state = 5;
        }
        else if (command.equals("setMoreMenu")) {
            // Pops a value and reads a string, then drops both.
            scriptContext.popValue();
            scriptContext.readString();
        }
        else if (command.equals("setHelp")) {
            this.helpText = scriptContext.readString();
            // The game menu's system tab shows the same help.
            BeginMidlet.helpText = this.helpText;
            this.state = 4;
        }
        else if (command.equals("initSystemMenu")) {
            // accepted without effect
        }
        else if (command.equals("setMenuBg")) {
            this.menuBgPath = scriptContext.readString();
        }
        else if (command.equals("setOptionSpx")) {
            // accepted without effect
        }
        else if (command.equals("getSelect")) {
            scriptContext.setResult(this.selectedIndex);
        }
        else if (command.equals("getOptionAction")) {
            // accepted without effect
        }
        else if (command.equals("initGame")) {
            // Clears shared items and medicines, resets game-wide state in the listed classes,
            // then increments SaveManager.roleSlot.
            Hero.sharedMedicines.clear();
            Hero.sharedItems.clear();
            // A game left for the title keeps no equipment, money or tasks into the new one.
            Hero.equipBag.clear();
            Hero.weaponBag.clear();
            Hero.gold = 0;
            Hero.expPool = 0;
            BeginMidlet.resetGameState();
            TaskManager.mainTask = "";
            Battle.reset();
            BoxRegistry.clearActors();
            BoxRegistry.resetBoxes();
            SaveManager.roleSlot++;
        }
        else if (command.equals("clearMenu")) {
            this.resetToMain();
        }
        else if (command.equals("setState")) {
            final int scriptState = scriptContext.readInt();
            // Script state numbers are one less than this screen's. Script 6 would mean state 7,
            // so it opens a fixed link and exits instead. Other values go through setState, which
            // means script 2 also syncs the volume level.
            if (scriptState + 1 == 7) {
                openLink("http://g2.portal.example/game/wap");
                return;
            }
            this.setState(scriptState + 1);
        }
        else if (command.equals("getState")) {
            scriptContext.setResult(this.state - 1);
        }
        else if (command.equals("initMenuWord")) {
            // Reads a count, then that many strings stored from the last index down, so the first
            // string read lands at the end of the array. A count of 0 gives an empty menu.
            this.menuWords = new String[scriptContext.readInt()];
            for (int length = this.menuWords.length, i = length - 1; i >= 0; --i) {
                this.menuWords[i] = scriptContext.readString();
            }
        }
        else if (command.equals("sendSMS")) {
            // Marks the script context as running and keeps the number and content in fields.
            scriptContext.running = true;
            this.smsNumber = scriptContext.readString();
            this.smsContent = scriptContext.readString();
        }
        else if (command.equals("more")) {
            // Pops a value, then reads a URL and hands it to openLink, which exits.
            scriptContext.popValue();
            openLink(scriptContext.readString());
        }
    }
    
    /**
     * Entering the volume screen puts the highlight at volume/30.
     */
    public final void setState(final int state) {
        this.state = state;
        if (this.state == 3) {
            // Integer division: volume 100 gives 3, 60 gives 2 and 50 gives 1.
            volumeLevel = ScreenCanvas.volume / 30;
        }
    }
    
    /**
     * Cancels any load, drops the script runner and sets state 0, which no paint or input case
     * handles, until setState or initMenu picks a page.
     */
    public final void resetToMain() {
        loadingSave = false;
        SaveManager.loadStage = 0;
        scriptRunner = null;
        state = 0;
    }

    /**
     * Does what resetToMain does and also drops every menu sprite, so initMenu and the next
     * state-1 paint load them again.
     */
    public final void resetAll() {
        loadingSave = false;
        SaveManager.loadStage = 0;
        scriptRunner = null;
        state = 0;
        xhSprite = null;
        leftHeadSprite = null;
        rightHeadSprite = null;
        cloudSprite = null;
        cloudShadowSprite = null;
        menuSprite = null;
    }
    
    /**
     * Stores the URL on ScreenCanvas with hasPendingUrl set, then asks it to exit.
     */
    private static void openLink(final String pendingUrl) {
        ScreenCanvas.pendingUrl = pendingUrl;
        ScreenCanvas.hasPendingUrl = true;
        ScreenCanvas.requestExit();
    }
}
