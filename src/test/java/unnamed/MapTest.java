package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import basic.BeginMidlet;

public class MapTest {
    static final int UP = 8200, DOWN = 16896, LEFT = 32800, RIGHT = 65664, FIRE = 131136, SOFT = 262144;

    @Test
    public void explore() throws Throwable {
        GameHost.run(MapTest.class, "exploreSteps");
    }

    static void hold(int mask, int n) throws Exception {
        KeyState.keyMask |= mask;
        KeyState.pendingKeys |= mask;
        Play.frames(n);
        KeyState.keyMask &= ~mask;
        Play.frame();
    }

    static void p(String s) {
        System.out.println("EXP " + s + " player=" + Battle.player.posX + "," + Battle.player.posY + " cam=" + Battle.cameraX + "," + Battle.cameraY + " top=" + top());
    }

    static String top() {
        try { return Play.top().getClass().getName(); } catch (Exception e) { return "?"; }
    }

    public static void exploreSteps() throws Exception {
        Play.hold();
        ScreenCanvas.clearScreens();
        OptionScene.state = 3;
        ScreenCanvas.pushScreen(BeginMidlet.splashScreen);
        Play.press(SOFT);
        Play.frames(30);
        Play.press(FIRE);
        Play.frame();
        assertSame(BeginMidlet.battle, Play.top());
        p("start map=" + Battle.mapName + " w=" + Battle.currentMap.mapWidthPx + " h=" + Battle.currentMap.mapHeightPx + " alpha=" + Battle.player.alpha + " scale=" + Battle.player.scale);
        hold(DOWN, 10);
        p("down10");
        hold(DOWN, 30);
        p("down30");
        hold(UP, 60);
        p("up60");
        hold(LEFT, 30);
        p("left30");
        hold(RIGHT, 60);
        p("right60");
        // villager
        Battle.setPlayerPosition(132, 128);
        Play.press(RIGHT);
        p("face villager");
        Play.press(FIRE);
        p("fire");
        for (int i = 0; i < 20; i++) { Play.frame(); }
        p("after 20");
        for (int i = 0; i < 20 && !(Play.top() instanceof SelectMenu); i++) { Play.press(i % 2 == 0 ? FIRE : 0); p("loop"); }
        Play.frames(2);
        Play.press(DOWN);
        Play.press(FIRE);
        Play.frames(3);
        p("after choice");
        for (int i = 0; i < 20 && Play.top() != BeginMidlet.battle; i++) { Play.press(i % 2 == 0 ? FIRE : 0); p("loop2"); }
        // chest
        int money = Hero.counterA;
        Battle.setPlayerPosition(40, 316);
        Play.press(DOWN);
        p("face chest");
        Play.press(FIRE);
        Play.frames(3);
        p("chest money " + (Hero.counterA - money) + " open=" + BoxRegistry.boxOpened[1]);
        for (int i = 0; i < 20 && Play.top() != BeginMidlet.battle; i++) { Play.press(i % 2 == 0 ? FIRE : 0); }
        Play.press(FIRE);
        Play.frames(3);
        p("chest again money " + (Hero.counterA - money));
        for (int i = 0; i < 20 && Play.top() != BeginMidlet.battle; i++) { Play.press(i % 2 == 0 ? FIRE : 0); }
        // quest
        Battle.setPlayerPosition(180, 160);
        Play.press(RIGHT);
        p("face quest");
        Play.press(FIRE);
        Play.frames(3);
        for (int i = 0; i < 20 && Play.top() != BeginMidlet.battle; i++) { Play.press(i % 2 == 0 ? FIRE : 0); }
        Play.frames(3);
        p("quest main=" + TaskManager.mainTask + " tasks=" + BeginMidlet.taskManager.describeTasks());
        Play.press(FIRE);
        Play.frames(3);
        for (int i = 0; i < 20 && Play.top() != BeginMidlet.battle; i++) { Play.press(i % 2 == 0 ? FIRE : 0); }
        Play.frames(3);
        p("quest2 money " + (Hero.counterA - money) + " tasks=" + BeginMidlet.taskManager.describeTasks());
        // door
        Battle.setPlayerPosition(276, 208);
        Play.press(RIGHT);
        p("face door");
        Play.press(FIRE);
        for (int i = 0; i < 60; i++) { Play.frame(); if (i % 10 == 0) p("door " + i + " map=" + Battle.mapName + " fading=" + ScreenCanvas.fading); }
        p("after door map=" + Battle.mapName);
        Battle.setPlayerPosition(180, 144);
        for (int i = 0; i < 300 && Play.top() == BeginMidlet.battle; i++) { Play.frame(); }
        p("stageActive=" + Battle.stageActive);
        p("enemy? inBattle=" + Battle.inBattle + " loading=" + BattleCanvas.loading);
    }
}
