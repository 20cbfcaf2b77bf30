package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import basic.BeginMidlet;

/**
 * The field-map scene, not the fight (that is BattleCanvas): the player walking on a TileMap among
 * the map's NPCs, sprites and enemies, with the camera, walkability and encounters, and the static
 * state the save keeps. Map scripts reach the other screens through its commands, registered under
 * the prefix "map" (map_talk, map_choose, map_shop, map_sell, map_worldMap, map_fight,
 * map_changeMap, map_openBox, map_addMoney, map_addExp, map_addItem, map_addRecipe, map_setEnemy,
 * map_setHunt, map_getHunt).
 */
public final class Battle extends SceneNode implements CommandHandler, TimedCallback {
    /** The map a new game starts on (a map is named by its file: map1 is /maps/map1.m). */
    public static final String FIRST_MAP = "map1";
    /** The player's start cell on it. */
    public static final int FIRST_X = 7;
    public static final int FIRST_Y = 9;

    public static PlayerSprite player;
    public static TileMap currentMap;
    public static String mapName = "";
    public static String bgmName = "";
    /** Image name of the fight backdrop (BeginMidlet.mapImageId). */
    public static String bgName = "bg/battle";
    public static String heroName = "";
    public static String tileSet = "";
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;

    // Scalars the save keeps.
    public static boolean inBattle;
    public static int shakeTicks;
    public static int turnCount;
    public static int battleCount;
    public static int roundCount;
    public static boolean bannerShown;
    public static int delayCount;
    public static int mode;
    public static int lastMode;
    public static boolean showHud;
    public static boolean skipIntro;
    public static int speedA;
    public static int speedB;
    public static int speedC;
    public static int speedD;
    public static int soundId;
    public static int effectX;
    public static int effectY;
    public static int phase;
    public static boolean ready;

    // Enemies and encounters.
    /** True while a map is being replaced: enemies neither move nor draw. */
    public static boolean loading;
    /** 0 while a screen covers the map or a map change runs: enemies stand still. */
    public static int stageActive;
    public static String specialSpriteKey = "";
    public static Sprite specialSprite;
    public static boolean spawnEnemies = true;
    /** Role ids (role.db) of the monsters an enemy of this map brings into a fight. */
    public static int enemyFirst = 1;
    public static int enemyLast = 1;
    public static Image skillImage;
    public static String skillImageName;
    public static String skillSpriteFile;
    public static String defaultEffectName;
    public static String defaultEffectVariant;

    // NPCs.
    /** Set while a scripted walk holds the player. */
    public static boolean blocking;
    /** The NPC the player last spoke to. */
    public static SkillEffect talkTarget;

    // Quest counters: kills of role ids targetType* still needed, and fights still needed.
    public static int targetTypeA;
    public static int targetTypeB;
    public static int targetTypeC;
    public static int killsLeftA;
    public static int killsLeftB;
    public static int killsLeftC;
    public static int battlesLeft;

    public static boolean overlayOpen;
    public static boolean overlayBusy;
    /** Set with battleReady to start a fight with this map's enemies once no screen is open. */
    public static boolean battleStarted;
    public static boolean battleReady;
    public static boolean battleHidden;
    public static boolean battleLocked;
    public static boolean repeatActive;
    public static boolean hideFrame;

    /** Everything updated and drawn on the map, player included, sorted by y in update. */
    private static Vector sprites = new Vector();

    /** Action ids of the screens this scene opens. */
    private static final int DIALOG = 1;
    private static final int CHOICE = 2;
    private static final int SHOP = 3;
    private static final int WORLD = 4;
    private static final int FIGHT = 5;
    private static final int MENU = 6;
    private static final int LOADING = 7;

    /** Pixels walked per frame; walk actions by facing (0 up, 1 down, 2 left, 3 right). */
    private static final int STEP = 4;
    private static final int[] WALK = {6, 4, 5, 7};

    /** The screen a command opened over the map, and the script waiting for it to close. */
    private SceneNode overlay;
    private ScriptContext held;
    /** 1 while fading out before a map change, 3 while it loads, 2 while fading in after it. */
    private int fadeStep;
    private String nextMap;
    private int nextX;
    private int nextY;

    public Battle() {
        ScriptRuntime.getInstance().register(this, "map");
    }

    /** Starts a new game: the player with its sprite on the first map. */
    public final void newGame() {
        reset();
        PlayerSprite sprite = new PlayerSprite();
        sprite.setAction(DrawQueue.getSprite(PlayerSprite.spritePath, PlayerSprite.imagePath));
        sprite.spriteName = PlayerSprite.spritePath;
        sprite.imageName = PlayerSprite.imagePath;
        setPlayer(sprite);
        enterMap(FIRST_MAP, FIRST_X, FIRST_Y);
    }

    /** Loads the map at once (all WorldMap steps) with the player standing on the given cell. */
    public static void enterMap(String name, int tileX, int tileY) {
        // Cell centre across and the cell's bottom edge as the feet; << binds looser than +, so
        // the y is (tileY + 1) << 4. Cell 7, 9 gives 120, 160.
        setPlayerPosition((tileX << 4) + 8, tileY + 1 << 4);
        // Runs steps 0 to 5 in one call, where changeMap spreads the load over the loading scene.
        for (int step = 0; step < 6; step++) {
            BeginMidlet.worldMap.setMap(name, step);
        }
    }

    /** Fades out, loads the map with the player on the given cell, and fades in. */
    public final void changeMap(String name, int tileX, int tileY) {
        // A change asked for while one runs is dropped, not queued.
        if (this.fadeStep != 0) {
            return;
        }
        closeOverlay();
        this.nextMap = name;
        this.nextX = tileX;
        this.nextY = tileY;
        this.fadeStep = 1;
        // Enemies and the player stand still while the fade and load run.
        stageActive = 0;
        if (player != null) {
            player.state = 1;
        }
        ScreenCanvas.releaseFadeBuffer();
        ScreenCanvas.fadeIn = true;
        ScreenCanvas.startFade();
    }

    public static void setPlayer(NpcSprite sprite) {
        // The old player leaves the list so only one player is drawn and updated.
        if (player != null) {
            sprites.removeElement(player);
        }
        // The sprite must be a PlayerSprite; any other NpcSprite fails this cast.
        player = (PlayerSprite) sprite;
        addSprite(player);
    }

    public static void setPlayerPosition(int x, int y) {
        if (player != null) {
            player.setOffset(x, y);
        }
    }

    /** Centres the camera on the player, kept inside the map. */
    public static void resetView() {
        if (currentMap == null) {
            return;
        }
        // The camera takes back the view position the map settled on, so a player near an edge is
        // not centred.
        currentMap.setViewSize(ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight);
        if (player != null) {
            cameraX = player.posX - ScreenCanvas.canvasWidth / 2;
            cameraY = player.posY - ScreenCanvas.canvasHeight / 2;
        }
        currentMap.setViewPosition(cameraX, cameraY);
        cameraX = currentMap.viewX;
        cameraY = currentMap.viewY;
    }

    public static void setMode(int newMode) {
        lastMode = mode;
        mode = newMode;
    }

    /** Clears the encounter state, after a fight and before leaving to the title. */
    public static void reset() {
        inBattle = false;
        battleStarted = false;
        battleReady = false;
        battleHidden = false;
        EnemySprite.enabled = true;
    }

    /** Drops the map's sprites and their scripts; the player stays. */
    public static void initBattle() {
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Object sprite = sprites.elementAt(i);
            if (sprite instanceof NpcSprite && sprite != player) {
                ScriptRuntime.releaseFrame(((NpcSprite) sprite).talkScript, true);
            } else if (sprite instanceof SpriteEntity) {
                ScriptRuntime.releaseFrame(((SpriteEntity) sprite).script, true);
            }
        }
        sprites.removeAllElements();
        talkTarget = null;
        blocking = false;
        stageActive = 1;
        if (player != null) {
            // The player goes back in after the clear, so it stays the only sprite left.
            addSprite(player);
        }
    }

    /** Gives a loaded player its sprite. */
    public static void loadAssets() {
        // Only a player without a sprite gets one, so a second call does not replace it.
        if (player != null && player.action == null) {
            player.setAction(DrawQueue.getSprite(PlayerSprite.spritePath, PlayerSprite.imagePath));
        }
    }

    /** Battle's block of the record: the quest counters. */
    public static void saveState(RecordFile file) throws IOException {
        // Seven ints in this order; loadState reads them back in the same order, so a change to
        // one must go into the other.
        file.writeInt(targetTypeA);
        file.writeInt(targetTypeB);
        file.writeInt(targetTypeC);
        file.writeInt(killsLeftA);
        file.writeInt(killsLeftB);
        file.writeInt(killsLeftC);
        file.writeInt(battlesLeft);
    }

    public static void loadState(RecordFile file) throws IOException {
        targetTypeA = file.readInt();
        targetTypeB = file.readInt();
        targetTypeC = file.readInt();
        killsLeftA = file.readInt();
        killsLeftB = file.readInt();
        killsLeftC = file.readInt();
        battlesLeft = file.readInt();
    }

    /** The point x, y (a sprite's feet) lies on the map and on no solid tile of either layer. */
    public static boolean isWalkable(int x, int y) {
        TileMap map = currentMap;
        // The test below looks at the tile under y - 1, so y runs from 1 to mapHeightPx inclusive
        // and x from 0 to mapWidthPx - 1; y 16 falls in tile row 0.
        if (map == null || x < 0 || y < 1 || x >= map.mapWidthPx || y > map.mapHeightPx) {
            return false;
        }
        for (int i = 0; i < map.getLayerCount(); i++) {
            if (map.getLayer(i) != null) {
                TileSprite tile = map.getTile(i, x >> 4, y - 1 >> 4);
                if (tile != null && tile.solid) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The feet of sprite and player overlap; a sprite set to no collision never collides. */
    public static boolean collides(SkillEffect sprite, PlayerSprite player) {
        // The hit box is centred on posX and reaches hitHeight up from the feet at posY: posX 100,
        // posY 160, 16 by 8 gives x 92 to 108, y 152 to 160.
        return player != null && sprite != player && !sprite.noCollision
                && UiUtil.rectsIntersect(sprite.posX - sprite.hitWidth / 2, sprite.posY - sprite.hitHeight, sprite.hitWidth,
                        sprite.hitHeight, player.posX - player.hitWidth / 2, player.posY - player.hitHeight, player.hitWidth,
                        player.hitHeight);
    }

    /** Adds a sprite to the map once; NPCs, enemies, effects and map sprites alike. */
    public static void addSprite(SkillEffect sprite) {
        if (!sprites.contains(sprite)) {
            sprites.addElement(sprite);
        }
    }

    public static void removeSprite(SkillEffect sprite) {
        sprites.removeElement(sprite);
    }

    public static boolean hasEnemies() {
        for (int i = sprites.size() - 1; i >= 0; i--) {
            if (sprites.elementAt(i) instanceof EnemySprite) {
                return true;
            }
        }
        return false;
    }

    /** An enemy touched the player: a fight with this map's monsters. */
    public static void triggerEncounter() {
        // inBattle, set by startFight, keeps a second fight from starting while one runs.
        if (!inBattle && BeginMidlet.battle != null) {
            BeginMidlet.battle.startFight(0, 3, enemyFirst, enemyLast, 0, true, null);
        }
    }

    /**
     * Moves an NPC (or the player) through the map. A step onto a solid tile, or one that makes
     * the player and an NPC overlap, is not made.
     */
    public final void moveSprite(NpcSprite sprite, int dx, int dy) {
        int x = sprite.posX + dx;
        int y = sprite.posY + dy;
        // Both bottom corners of the hit box are tested: with hitWidth 16 and x 100 that is
        // columns 92 and 107.
        int half = sprite.hitWidth / 2;
        if (!isWalkable(x - half, y) || !isWalkable(x + half - 1, y)) {
            return;
        }
        int oldX = sprite.posX;
        int oldY = sprite.posY;
        // The move is made before the overlap test because collides reads posX and posY, and is
        // undone if they overlap.
        sprite.setOffset(x, y);
        boolean blocked = false;
        if (sprite == player) {
            // Only NpcSprite entries block the player; an NPC is stopped by the player alone,
            // never by another NPC.
            for (int i = sprites.size() - 1; i >= 0; i--) {
                Object other = sprites.elementAt(i);
                if (other instanceof NpcSprite && collides((NpcSprite) other, player)) {
                    blocked = true;
                }
            }
        } else {
            blocked = collides(sprite, player);
        }
        if (blocked) {
            sprite.setOffset(oldX, oldY);
        }
    }

    /** A map object read by TileMap (step 3). */
    public final void addObject(int kind, int variant, int x, int y, String name, int value) {
        EntitySpawner.spawn(kind, variant, x, y, name, value);
    }

    public final void update() {
        if (ScreenCanvas.paused) {
            return;
        }
        // fadeStep runs 1, 3, 2, 0: step 1 waits here for the fade-out, step 3 waits for
        // LoadingScene to call invoke, step 2 waits for the fade-in, and 0 frees the player.
        if (this.fadeStep == 1 && !ScreenCanvas.fading) {
            // Faded out: the loading scene runs the map's load steps, then invoke fades back in.
            setPlayerPosition((this.nextX << 4) + 8, this.nextY + 1 << 4);
            this.fadeStep = 3;
            LoadingScene loading = (LoadingScene) BeginMidlet.loadingScreen;
            loading.setListener(this);
            loading.setActionId(LOADING);
            loading.start(this.nextMap);
        } else if (this.fadeStep == 2 && !ScreenCanvas.fading) {
            this.fadeStep = 0;
            if (player != null) {
                player.state = 0;
            }
        }
        // Whatever covers the map (a dialog, a menu, a message, the fight) holds its enemies.
        boolean onTop = ScreenCanvas.isTopScreen(this);
        // Both flags are cleared before the fight starts, so a pending encounter fires once, and
        // only when the map is the top screen.
        if (battleStarted && battleReady && onTop) {
            battleStarted = false;
            battleReady = false;
            triggerEncounter();
        }
        stageActive = onTop && this.fadeStep == 0 ? 1 : 0;
        // The copy lets an update add or remove sprites without upsetting this loop; sprites added
        // now first update next frame.
        SkillEffect[] list = new SkillEffect[sprites.size()];
        sprites.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            list[i].update();
        }
        // The camera moves after the sprites so it follows this frame's position.
        resetView();
        // Sprites lower on the map are drawn later, over those above them.
        for (int i = 1; i < sprites.size(); i++) {
            SkillEffect sprite = (SkillEffect) sprites.elementAt(i);
            int j = i;
            while (j > 0 && ((SkillEffect) sprites.elementAt(j - 1)).posY > sprite.posY) {
                j--;
            }
            if (j != i) {
                sprites.removeElementAt(i);
                sprites.insertElementAt(sprite, j);
            }
        }
    }

    public final void paint(Graphics g) {
        if (currentMap == null || loading) {
            return;
        }
        currentMap.draw(g);
        for (int i = 0; i < sprites.size(); i++) {
            SkillEffect sprite = (SkillEffect) sprites.elementAt(i);
            sprite.draw(sprite.posX - cameraX, sprite.posY - cameraY);
        }
    }

    /** Walks with the arrows (or 2/8/4/6), talks with fire, opens the game menu with the left soft key. */
    public final void handleInput() {
        // A screen pushed during this frame's update is already above the map.
        if (player == null || !ScreenCanvas.isTopScreen(this) || this.fadeStep != 0 || blocking) {
            return;
        }
        // One action per frame: the menu key wins over fire, and fire over walking.
        if (KeyState.isPressed(262144)) {
            openMenu();
            return;
        }
        if (KeyState.isPressed(131136)) {
            talk();
            return;
        }
        int face;
        int dx = 0;
        int dy = 0;
        // Only one direction per frame; when several are held, up wins, then down, left, right.
        if (KeyState.isHeld(8200)) {
            face = 0;
            dy = -STEP;
        } else if (KeyState.isHeld(16896)) {
            face = 1;
            dy = STEP;
        } else if (KeyState.isHeld(32800)) {
            face = 2;
            dx = -STEP;
        } else if (KeyState.isHeld(65664)) {
            face = 3;
            dx = STEP;
        } else {
            player.resetState();
            return;
        }
        // Walking clears the talk target, so a later talk command without a target centres its
        // dialog.
        talkTarget = null;
        player.facing = (byte) face;
        player.setActionIndex(WALK[face]);
        moveSprite(player, dx, dy);
    }

    /** Runs the "talk" function of the NPC in front of the player. */
    private void talk() {
        // The probe point is one cell (16 px) ahead; any facing other than 0, 1 or 2 counts as
        // right. An NPC within 11 px on both axes answers, the last in the list first.
        int x = player.posX;
        int y = player.posY;
        switch (player.facing) {
            case 0:
                y -= 16;
                break;
            case 1:
                y += 16;
                break;
            case 2:
                x -= 16;
                break;
            default:
                x += 16;
                break;
        }
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Object sprite = sprites.elementAt(i);
            if (sprite instanceof NpcSprite && sprite != player) {
                NpcSprite npc = (NpcSprite) sprite;
                if (npc.canTalk && Math.abs(npc.posX - x) < 12 && Math.abs(npc.posY - y) < 12) {
                    talkTarget = npc;
                    // Only walking figures (8 actions) turn to the player.
                    if (npc.action != null && npc.action.getActionCount() > 7) {
                        npc.faceDirection(player.actionIndex);
                    }
                    npc.sendToTalkScript("talk");
                    return;
                }
            }
        }
    }

    /** The game menu; this is the one place that creates SkillScreen. */
    public final void openMenu() {
        SkillScreen menu = new SkillScreen();
        menu.party = BeginMidlet.getParty();
        if (menu.party.length > 0) {
            menu.hero = menu.party[0];
        }
        menu.labels = new String[] {"人物", "技能", "商城", "物品", "祭炼", "系统", "返回"};
        menu.panelSkin = DrawQueue.config1;
        menu.rowSkin = DrawQueue.config3;
        menu.panelX = 0;
        menu.panelY = 30;
        menu.panelWidth = ScreenCanvas.canvasWidth;
        menu.panelHeight = ScreenCanvas.canvasHeight - 50;
        menu.bodyWidth = ScreenCanvas.canvasWidth;
        menu.bodyHeight = ScreenCanvas.canvasHeight;
        menu.cursorSprite = DrawQueue.getSprite("/syspic/xh.sprite", "/syspic/xh.png");
        menu.levelUpSprite = DrawQueue.getSprite("/ui/lz.sprite", "/ui/lz.png");
        menu.confirmMenu = DrawQueue.getSprite("/ui/dlo.sprite", "/ui/dlo.png");
        menu.state = 1;
        menu.selectedSlot = -1;
        menu.tabBarFocused = true;
        menu.setListener(this);
        menu.setActionId(MENU);
        overlayOpen = true;
        open(menu, null);
    }

    private void startFight(int fightMode, int formation, int first, int last, int rare, boolean escapable,
            ScriptContext ctx) {
        if (BeginMidlet.battleCanvas == null) {
            BeginMidlet.battleCanvas = new BattleCanvas();
        }
        BattleCanvas fight = BeginMidlet.battleCanvas;
        inBattle = true;
        BeginMidlet.mapImageId = DrawQueue.findIndex(bgName);
        fight.setMode(fightMode);
        fight.setBattleParams(formation, first, last, rare);
        fight.setEscapable(escapable);
        // Together with loadStep 0 this makes BattleCanvas start its load from the beginning.
        BattleCanvas.loading = true;
        BeginMidlet.loadStep = 0;
        fight.setListener(this);
        fight.setActionId(FIGHT);
        ScreenCanvas.playMusic("/music/battle.mid", -1);
        open(fight, ctx);
        // The map is hidden and idle during the fight; invoke (FIGHT) turns it back on.
        this.visible = false;
        this.active = false;
    }

    /** Shows a screen over the map; a script waiting for it is held until it closes. */
    private void open(SceneNode screen, ScriptContext ctx) {
        // Only one overlay at a time: the one before is removed and its held script resumes.
        closeOverlay();
        this.overlay = screen;
        this.held = ctx;
        if (ctx != null) {
            // The script stops until closeOverlay sets running again.
            ctx.running = false;
        }
        if (player != null) {
            player.state = 1;
        }
        ScreenCanvas.pushScreen(screen);
    }

    private void closeOverlay() {
        if (this.overlay != null) {
            ScreenCanvas.removeScreen(this.overlay);
            this.overlay = null;
        }
        if (this.held != null) {
            this.held.running = true;
            this.held = null;
        }
        if (player != null) {
            player.state = 0;
        }
    }

    /** A screen this scene opened has finished. */
    public final void invoke(int actionId, int arg1, int arg2) {
        // Returns before closeOverlay, so the player stays held (state 1) until the fade-in ends
        // in update.
        if (actionId == LOADING) {
            this.fadeStep = 2;
            ScreenCanvas.releaseFadeBuffer();
            ScreenCanvas.fadeIn = false;
            ScreenCanvas.startFade();
            return;
        }
        if (actionId == FIGHT) {
            reset();
            ScreenCanvas.playMusic(bgmName, -1);
            this.visible = true;
            this.active = true;
        } else if (actionId == MENU) {
            overlayOpen = false;
        } else if (actionId == CHOICE && this.held != null) {
            this.held.setResult(arg2);
        }
        closeOverlay();
    }

    /**
     * Map commands (prefix "map"), with their arguments in the order they are read (a script
     * pushes them in reverse, the last one first): talk(text); choose(N, labelN .. label1) ->
     * index; shop(mode, "ids", "ids") (mode 0: weapons, armour; 1: medicine, materials); sell();
     * worldMap(entryScript, stage, and for the wheel (1) and the prize box (2) the prizes, see
     * setPrizes); fight(formation, firstRole, lastRole, rare, mode, escapable); changeMap(map,
     * tileX, tileY); openBox(index); addMoney(amount); addExp(amount); addItem(type, id, count)
     * (the types of setPrizes); addRecipe(skillId); setEnemy(backdrop, firstRole, lastRole);
     * setHunt(slot, role, count): a quest's kills of a role, in slot 0, 1 or 2 of the quest
     * counters; getHunt(slot) -> kills still needed. The commands that open a screen hold the
     * script until it closes.
     */
    public final void handleCommand(ScriptContext ctx, String cmd) {
        if (cmd.equals("talk")) {
            DialogText dialog = new DialogText();
            int x = talkTarget != null ? talkTarget.posX - cameraX : ScreenCanvas.canvasWidth / 2;
            dialog.setMode(0);
            dialog.setPointerX(x);
            // The dialog sits a fifth of the height plus 25 above the bottom: a 320 px canvas
            // gives y 231.
            dialog.setBounds(x, ScreenCanvas.canvasHeight - ScreenCanvas.canvasHeight / 5 - 25, 0, 0);
            dialog.setText(ctx.readString());
            dialog.setListener(this);
            dialog.setActionId(DIALOG);
            dialog.start(true);
            open(dialog, ctx);
        } else if (cmd.equals("choose")) {
            // Labels are read into the last index first, so the first label read ends up at index
            // N-1; the chosen index comes back through invoke (CHOICE).
            String[] labels = new String[ctx.readInt()];
            for (int i = labels.length - 1; i >= 0; i--) {
                labels[i] = ctx.readString();
            }
            SelectMenu menu = new SelectMenu();
            int height = DrawQueue.getImageHeight(290) + 4;
            // Centred, 120 px wide, each row image 290's height plus 4: three rows of 20 on 240 by
            // 320 put the origin at 60, 130.
            menu.setOrigin((ScreenCanvas.canvasWidth - 120) / 2, (ScreenCanvas.canvasHeight - labels.length * height) / 2);
            menu.setItemSize(120, height);
            menu.setItems(labels);
            menu.pauseTicks = 1;
            menu.setListener(this);
            menu.setActionId(CHOICE);
            open(menu, ctx);
        } else if (cmd.equals("shop")) {
            TradeScreen shop = new TradeScreen();
            shop.mode = ctx.readInt();
            // Both id strings are read in every mode; mode 0 fills weapons and armour, any other
            // mode medicine and materials.
            int[] first = parseIds(ctx.readString());
            int[] second = parseIds(ctx.readString());
            if (shop.mode == 0) {
                shop.shopItemIds = first;
                shop.armorIds = second;
            } else {
                shop.physicIds = first;
                shop.potionIds = second;
            }
            shop.state = 30;
            shop.setListener(this);
            shop.setActionId(SHOP);
            open(shop, ctx);
        } else if (cmd.equals("sell")) {
            TradeScreen shop = new TradeScreen();
            shop.setListener(this);
            shop.setActionId(SHOP);
            open(shop, ctx);
            shop.buildSellList();
        } else if (cmd.equals("worldMap")) {
            WorldMapScene world = new WorldMapScene();
            WorldMapScene.entryName = ctx.readString();
            world.stage = ctx.readInt();
            // Only stages 1 and 2 read a prize string; any other stage reads two arguments only.
            if (world.stage == 1 || world.stage == 2) {
                setPrizes(world, ctx.readString());
            }
            if (world.stage == 1) {
                world.initSectors();
            } else if (world.stage == 2) {
                // The 3x3 box of cells (image 253, two rows) slides in from above the screen.
                world.boxPanel = DrawQueue.config1;
                // Cells are image 253's width across and half its height down, three of each plus
                // 30. With a 40 by 80 image on a 240 by 320 canvas the box is 150 by 150 at 45,
                // 85, and scrollOffset starts at -235, just above the top edge.
                world.boxWidth = DrawQueue.getImageWidth(253) * 3 + 30;
                world.boxHeight = DrawQueue.getImageHeight(253) / 2 * 3 + 30;
                world.boxX = (ScreenCanvas.canvasWidth - world.boxWidth) / 2;
                world.boxY = (ScreenCanvas.canvasHeight - world.boxHeight) / 2;
                world.scrollOffset = -world.boxY - world.boxHeight;
            }
            world.setListener(this);
            world.setActionId(WORLD);
            open(world, ctx);
        } else if (cmd.equals("fight")) {
            int formation = ctx.readInt();
            int first = ctx.readInt();
            int last = ctx.readInt();
            int rare = ctx.readInt();
            int fightMode = ctx.readInt();
            // The mode is read fifth but passed first; escapable is the last read. The script
            // stays held until the fight ends.
            startFight(fightMode, formation, first, last, rare, ctx.readBoolean(), ctx);
        } else if (cmd.equals("changeMap")) {
            String name = ctx.readString();
            int x = ctx.readInt();
            changeMap(name, x, ctx.readInt());
        } else if (cmd.equals("openBox")) {
            BoxRegistry.openBox(ctx.readInt());
        } else if (cmd.equals("addMoney")) {
            Hero.gold += ctx.readInt();
        } else if (cmd.equals("addExp")) {
            Hero.expPool += ctx.readInt();
        } else if (cmd.equals("addItem")) {
            byte type = (byte) ctx.readInt();
            int id = ctx.readInt();
            WorldMapScene.grantReward(type, id, ctx.readInt());
        } else if (cmd.equals("addRecipe")) {
            Hero.addSkillId(ctx.readInt());
        } else if (cmd.equals("setEnemy")) {
            bgName = ctx.readString();
            enemyFirst = ctx.readInt();
            enemyLast = ctx.readInt();
        } else if (cmd.equals("setHunt")) {
            int slot = ctx.readInt();
            int role = ctx.readInt();
            int count = ctx.readInt();
            if (slot == 0) {
                targetTypeA = role;
                killsLeftA = count;
            } else if (slot == 1) {
                targetTypeB = role;
                killsLeftB = count;
            } else {
                targetTypeC = role;
                killsLeftC = count;
            }
        } else if (cmd.equals("getHunt")) {
            int slot = ctx.readInt();
            ctx.setResult(slot == 0 ? killsLeftA : slot == 1 ? killsLeftB : killsLeftC);
        }
    }

    /**
     * The nine prizes of the wheel (its labels) and the prize box: "name,type,id,count;..." with
     * the types WorldMapScene grants (0 armour, 1 weapon, 2 material, 3 medicine, 4 silver,
     * 5 money).
     */
    private static void setPrizes(WorldMapScene world, String text) {
        String[] prizes = UiUtil.splitByChar(text, ';');
        // Prizes past the size of prizeLabels are ignored, and with fewer the rest keep their
        // values; each prize needs four comma fields.
        for (int i = 0; i < prizes.length && i < world.prizeLabels.length; i++) {
            String[] prize = UiUtil.splitByChar(prizes[i], ',');
            // The first field serves as both the label and the reward name.
            world.prizeLabels[i] = prize[0];
            world.rewardNames[i] = prize[0];
            world.rewardTypes[i] = (byte) Integer.parseInt(prize[1]);
            world.rewardSubtypes[i] = Integer.parseInt(prize[2]);
            world.rewardCounts[i] = Integer.parseInt(prize[3]);
        }
    }

    /** "3,5" gives {3, 5}; an empty text none. */
    private static int[] parseIds(String text) {
        if (text.length() == 0) {
            return new int[0];
        }
        return UiUtil.parseIntArray(UiUtil.splitByChar(text, ','));
    }
}
