package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * The title menu as the splash leaves it, run by the real /gamess/mainmenu.s: its seven entries,
 * continue without a save, the volume levels, exit, "more games" and a new game.
 */
public class MenuTest {

    /**
     * Key masks as KeyState records them. Play.press holds each one for a single frame.
     */
    static final int RIGHT = 65664;
    static final int LEFT = 32800;
    static final int FIRE = 131136;
    static final int SOFT = 262144;
    static final int BACK = 524288;

    @Test
    public void entriesDoWhatTheScriptSays() throws Throwable {
        GameHost.run(MenuTest.class, "entrySteps");
    }

    @Test
    public void newGameStartsCleanOnTheMap() throws Throwable {
        GameHost.run(MenuTest.class, "newGameSteps");
    }

    /** Presses the keys in turn; the frame after each lets the script run what it started. */
    static void keys(int[] masks) throws Exception {
        for (int i = 0; i < masks.length; i++) {
            Play.press(masks[i]);
            Play.frame();
        }
    }

    /** The splash's music prompt answered yes; the MIDlet then shows a new title menu. */
    static MenuScreen openMenu() throws Exception {
        // Stops the canvas loop so that only the frames run here step the game.
        Play.hold();
        ScreenCanvas.clearScreens();
        OptionScene.state = 3;
        ScreenCanvas.pushScreen(BeginMidlet.splashScreen);
        Play.press(SOFT);
        // With no screen in between, a yes on the music prompt goes straight to the title menu.
        assertSame(BeginMidlet.menuScreen, Play.top());
        // "init" runs, then the title slides in before keys are taken.
        Play.frames(30);
        return BeginMidlet.menuScreen;
    }

    /**
     * Reads the menu's private state. As the steps below show, it is 1 on the title, 3 on the
     * volume levels and 6 on the exit question.
     */
    static int state(MenuScreen menu) throws Exception {
        Field f = MenuScreen.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(menu);
    }

    /** Entries 0..6 as the script's init lists them, confirmed one by one. */
    public static void entrySteps() throws Exception {
        // The save names are copied before they are blanked in place, so that continue finds no
        // save. The copy is written back at the end because other tests read the same array.
        String[] saves = (String[]) SaveManager.roleNames.clone();
        for (int i = 0; i < saves.length; i++) {
            SaveManager.roleNames[i] = "";
        }
        MenuScreen menu = openMenu();
        assertEquals(1, state(menu));
        // The script's help text is also the one the game menu's system tab shows.
        assertTrue(BeginMidlet.helpText.startsWith("方向键选择"));

        // 1 continue: no save, so a message and the title stays.
        keys(new int[] {RIGHT, FIRE});
        assertTrue(Play.top() instanceof MessageBox);
        Field text = MessageBox.class.getDeclaredField("text");
        text.setAccessible(true);
        assertEquals("没有存档", text.get(Play.top()));
        Thread.sleep(600);
        keys(new int[] {FIRE});
        assertSame(menu, Play.top());
        assertEquals(1, state(menu));

        // 2 sound: the prompt's yes left volume 100 (level 3); left/right step 0, 30, 60, 100.
        keys(new int[] {RIGHT, FIRE});
        assertEquals(3, state(menu));
        // Levels are 0, 30, 60 and 100. One left from 100 gives 60, and two more reach 0.
        keys(new int[] {LEFT});
        assertEquals(60, ScreenCanvas.volume);
        keys(new int[] {LEFT, LEFT});
        assertFalse("level 0 stops the music", ScreenCanvas.musicPending);
        // Left at level 0 stays at 0, so the right after it gives 30, not 60.
        keys(new int[] {LEFT, RIGHT});
        assertEquals(30, ScreenCanvas.volume);
        // Three rights from 30 give 60, then 100. The third stays at 100.
        keys(new int[] {RIGHT, RIGHT, RIGHT});
        assertEquals(100, ScreenCanvas.volume);
        keys(new int[] {BACK});
        assertEquals(1, state(menu));

        // 5 exit: asks, and the left soft key ends the MIDlet.
        keys(new int[] {RIGHT, RIGHT, RIGHT, FIRE});
        assertEquals(6, state(menu));
        keys(new int[] {SOFT});
        assertTrue(BeginMidlet.exiting);
        // Cleared so the steps after this don't see the MIDlet ending. suspended goes back to what
        // Play.hold left.
        BeginMidlet.exiting = false;
        BeginMidlet.suspended = true;

        // 6 more games, the last of seven entries: left from the first wraps to it.
        keys(new int[] {BACK, LEFT, LEFT, LEFT, LEFT, LEFT});
        keys(new int[] {LEFT, FIRE});
        assertTrue(ScreenCanvas.hasPendingUrl);
        assertEquals("http://localhost/more", ScreenCanvas.pendingUrl);
        assertTrue(BeginMidlet.exiting);
        BeginMidlet.exiting = false;
        BeginMidlet.suspended = true;
        // The pending link and the save names are put back so that later tests start as they would
        // without this one.
        ScreenCanvas.hasPendingUrl = false;
        ScreenCanvas.pendingUrl = "";
        System.arraycopy(saves, 0, SaveManager.roleNames, 0, saves.length);
    }

    /** Back at the title from a game, new game drops that game's money and items for the map. */
    public static void newGameSteps() throws Exception {
        openMenu();
        // A sword, experience and silver left over from a game. New game must drop all of them.
        WeaponInfo sword = new WeaponInfo();
        sword.load(1);
        Hero.weaponBag.add(sword, 1);
        Hero.expPool = 100;
        Hero.gold = 100;
        BeginMidlet.getInstance().returnToMenu();
        // As in openMenu, the title slides in before it takes keys. Fire is then on entry 0, new
        // game.
        Play.frames(30);
        keys(new int[] {FIRE});
        assertSame(BeginMidlet.battle, Play.top());
        assertEquals(1, BeginMidlet.getParty().length);
        assertEquals(0, Hero.weaponBag.ids.length);
        assertEquals(0, Hero.expPool + Hero.gold);
    }
}
