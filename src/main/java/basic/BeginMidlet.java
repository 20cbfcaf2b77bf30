package basic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Battle;
import unnamed.BattleCanvas;
import unnamed.BoxRegistry;
import unnamed.CommandHandler;
import unnamed.DrawQueue;
import unnamed.GameFlow;
import unnamed.Hero;
import unnamed.ItemTable;
import unnamed.KeyState;
import unnamed.KeyedValueList;
import unnamed.LoadingScene;
import unnamed.MenuScreen;
import unnamed.MessageBox;
import unnamed.OptionScene;
import unnamed.SaveManager;
import unnamed.SceneNode;
import unnamed.SkillScreen;
import unnamed.SmsSendScreen;
import unnamed.ScreenCanvas;
import unnamed.ScriptContext;
import unnamed.ScriptRunner;
import unnamed.ScriptRuntime;
import unnamed.TaskManager;
import unnamed.TimedCallback;
import unnamed.UiUtil;
import unnamed.WorldMap;

/**
 * The MIDlet: sets up the shared state, owns the scenes that are not created elsewhere, and
 * switches between them when one finishes (invoke). Everything the rest of the game reaches is
 * static.
 */
public final class BeginMidlet extends MIDlet implements TimedCallback, CommandHandler {

    /** Action ids of the scenes this class listens to. */
    private static final int SPLASH = 1;
    private static final int MENU = 2;
    private static final int MESSAGE = 3;
    private static final int PAUSE = 4;
    private static final int SMS = 5;

    public static BeginMidlet instance;

    /** Read by the canvas thread's frame loop while it waits, so each change must reach it. */
    public static volatile boolean suspended = false;
    public static volatile boolean exiting = false;

    public static SceneNode splashScreen;
    public static SceneNode loadingScreen;
    public static SceneNode pauseScreen;
    public static MenuScreen menuScreen;
    public static SceneNode mapScene;
    public static Battle battle;
    public static BattleCanvas battleCanvas;
    public static WorldMap worldMap;

    /** Battle load counter, stepped by BattleCanvas; 0 starts a new load. */
    public static int loadStep;
    public static int mapImageId;
    /** Outcome of a save load: 1 no save, 2 loaded, 0 idle. */
    public static int loadResult;
    /** True while a save load runs. */
    public static boolean loadingSave;
    public static int gameTicks;
    public static boolean startupDone;
    public static boolean hasSaveSlot;
    public static TaskManager taskManager;
    public static GameFlow progress = new GameFlow();
    public static String helpText = "";

    /** Whether running out of money or experience opens the paid offers of message.s. */
    public static boolean tipsEnabled = true;
    public static String chargeCode = "";
    public static int chargeAmount;

    private static ScreenCanvas canvas;
    private static MessageBox messageBox;
    private static SmsSendScreen smsScreen;

    public static BeginMidlet getInstance() {
        return instance;
    }

    /** Later calls, after a pause, only show the canvas again. */
    protected void startApp() {
        // instance is set only further down, so a non-null value means setup already ran; running
        // it again would build a second canvas and start a second frame thread.
        if (instance != null) {
            canvas.showNotify();
            return;
        }
        instance = this;
        ScriptRuntime runtime = ScriptRuntime.getInstance();
        taskManager = new TaskManager();
        runtime.register(taskManager, "task");
        runtime.register(new BoxRegistry(), "box");
        runtime.register(new ScriptRunner(), "script");
        runtime.register(this, "game");
        DrawQueue.init();
        Hero.sharedMedicines = new KeyedValueList();
        Hero.sharedItems = new KeyedValueList();
        Hero.sharedPlayer = new KeyedValueList();
        Hero.equipBag = new ItemTable();
        Hero.weaponBag = new ItemTable();
        SaveManager.loadSlotData();
        SaveManager.loadMessages();
        messageBox = new MessageBox();
        messageBox.面板 = DrawQueue.config1;
        messageBox.setListener(this);
        messageBox.setActionId(MESSAGE);
        // A separate box with its own action id, so closing it resumes the paused screens instead
        // of only removing it.
        MessageBox pauseBox = new MessageBox();
        pauseBox.面板 = DrawQueue.config1;
        pauseBox.setListener(this);
        pauseBox.setActionId(PAUSE);
        pauseScreen = pauseBox;

        worldMap = new WorldMap();
        battleCanvas = new BattleCanvas();
        battle = new Battle();
        mapScene = battle;
        loadingScreen = new LoadingScene();
        canvas = new ScreenCanvas();
        OptionScene splash = new OptionScene();
        // state, text, x, y and timer are static, so these set every OptionScene at once; the
        // colours and mapPath belong to this instance.
        OptionScene.state = 1;
        OptionScene.text = "logo";
        OptionScene.x = ScreenCanvas.canvasWidth / 2;
        OptionScene.y = ScreenCanvas.canvasHeight / 2;
        OptionScene.timer = 25;
        splash.colorR = 255;
        splash.colorG = 255;
        splash.colorB = 255;
        splash.mapPath = "/music/title.mid";
        splash.setListener(this);
        splash.setActionId(SPLASH);
        splashScreen = splash;
        // The splash is on the stack before the display shows the canvas and the frame thread
        // starts.
        ScreenCanvas.pushScreen(splash);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    /** A paused MIDlet's canvas is hidden: the game waits behind the pause scene. */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        ScreenCanvas.requestExit();
        ScreenCanvas.stopMusic(true);
    }

    /** Called by the frame loop once it has stopped. */
    public void exitApp() {
        // notifyDestroyed does not call destroyApp, so the exit path runs it here first.
        destroyApp(true);
        notifyDestroyed();
    }

    /** Runs once a frame, before the scenes. */
    public static void updateFrame() {
        // Keys are sampled before scripts run, so a script sees this frame's keys.
        KeyState.update();
        ScriptRuntime.execute();
        gameTicks++;
    }

    /** The canvas was hidden: only the pause scene is drawn and fed keys until it is left. */
    public static void onPause() {
        ScreenCanvas.pauseAllScreens();
        ((MessageBox) pauseScreen).show("暂停", 0, 0);
        pauseScreen.active = true;
        ScreenCanvas.pushScreen(pauseScreen);
    }

    /** The scene that runs the game: the map. */
    public static SceneNode currentScene() {
        return mapScene;
    }

    /** The party as the battle and the shop see it. */
    public static Hero[] getParty() {
        // A new array on every call; with no actors it is empty.
        Hero[] party = new Hero[BoxRegistry.actorCount()];
        for (int i = 0; i < party.length; i++) {
            party[i] = BoxRegistry.getActor(i);
        }
        return party;
    }

    /** A message box over the current scene; a key or the timer closes it. */
    public static void showMessage(String text, int durationSec, int delayMs) {
        messageBox.show(text, durationSec, delayMs);
        ScreenCanvas.pushScreen(messageBox);
    }

    /** Clears what a loaded game brings back, before a load fills it. */
    public static void resetGameState() {
        // The fresh manager replaces the old one under the same name "task", so scripts reach only
        // the new one.
        taskManager = new TaskManager();
        ScriptRuntime.getInstance().register(taskManager, "task");
    }

    public void returnToMenu() {
        // menuScreen is created only when the splash finishes, so this must not run before then.
        ScreenCanvas.clearScreens();
        menuScreen.initMenu();
        ScreenCanvas.pushScreen(menuScreen);
    }

    /** Opens /gamess/message.s at entry n with this MIDlet as its host. */
    public void showTips(String path, int entry) {
        ScriptContext script = DrawQueue.loadMedia(path, this);
        // With no script loaded (null) no entry is run.
        if (script != null) {
            script.enterFunction(entry);
        }
    }

    public static void smsFinished() {
        SaveManager.saveMessages();
    }

    public void invoke(int actionId, int arg1, int arg2) {
        if (actionId == SPLASH) {
            // The splash reports finishing twice: the first call, while state is still 1, only
            // moves it to 3 and leaves the splash up; the next one replaces it with the title
            // menu.
            if (OptionScene.state == 1) {
                OptionScene.state = 3;
            } else {
                ScreenCanvas.removeScreen(splashScreen);
                menuScreen = new MenuScreen();
                menuScreen.initMenu();
                menuScreen.setListener(this);
                menuScreen.setActionId(MENU);
                ScreenCanvas.pushScreen(menuScreen);
            }
        } else if (actionId == MENU) {
            // A finished load from the title's save slots (arg2 1) goes on to the loaded map.
            if (arg2 == 1) {
                showMap();
            }
        } else if (actionId == MESSAGE) {
            ScreenCanvas.removeScreen(messageBox);
        } else if (actionId == SMS) {
            ScreenCanvas.removeScreen(smsScreen);
        } else if (actionId == PAUSE) {
            ScreenCanvas.removeScreen(pauseScreen);
            ScreenCanvas.resumeAllScreens();
            // Battle.update does nothing while this flag is set, so the map stays still until the
            // pause box is closed.
            ScreenCanvas.paused = false;
            ScriptRuntime.resume();
            // A saved volume of 0 leaves the current volume as it is.
            if (ScreenCanvas.savedVolume != 0) {
                ScreenCanvas.setVolume(ScreenCanvas.savedVolume);
            }
        }
    }

    /**
     * Commands of /gamess/message.s (addHelp, showNote) and, under the prefix "game", of the title
     * script (newGame).
     */
    public void handleCommand(ScriptContext context, String command) {
        if (command.equals("addHelp")) {
            String text = context.readString();
            int entry = context.readInt();
            // Both arrays start empty on the first addHelp; each call appends one entry to each,
            // so they stay the same length and index i of one pairs with index i of the other.
            if (SkillScreen.helpTexts == null) {
                SkillScreen.helpTexts = new String[0];
                SkillScreen.expTable = new int[0];
            }
            SkillScreen.helpTexts = UiUtil.concatStringArrays(SkillScreen.helpTexts, new String[] {text});
            SkillScreen.expTable = UiUtil.appendInt(SkillScreen.expTable, entry);
        } else if (command.equals("showNote")) {
            int type = context.readInt();
            String note = context.readString();
            // Created on the first showNote and reused after, so the listener and action id are
            // set once.
            if (smsScreen == null) {
                smsScreen = new SmsSendScreen();
                smsScreen.setListener(this);
                smsScreen.setActionId(SMS);
            }
            SmsSendScreen.setPendingNote(note);
            smsScreen.setType(type);
            ScreenCanvas.pushScreen(smsScreen);
            smsScreen.showScreen("main");
        } else if (command.equals("newGame")) {
            startNewGame();
        }
    }

    /** Puts the party, fresh from the title's initGame, on the first map. */
    private static void startNewGame() {
        Hero hero = new Hero();
        hero.loadHeroStats(101);
        hero.initialize();
        hero.advanceFrames(1);
        hero.learnSkill(4);
        hero.learnSkill(6);
        BoxRegistry.addActor(hero);
        battle.newGame();
        showMap();
    }

    /** The title gives way to the map. */
    private static void showMap() {
        // Every screen, title and menu included, is dropped, so the map is the only scene left.
        ScreenCanvas.clearScreens();
        ScreenCanvas.pushScreen(battle);
    }
}
