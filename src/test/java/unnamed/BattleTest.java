package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * Whole fights through BattleCanvas, started as the map starts them (Battle.triggerEncounter),
 * with the real tables: a won fight with its rewards, a flight, a defeat.
 */
public class BattleTest {

    private static final int FIRE = 131136;
    private static final int LEFT = 32800;
    private static final int RIGHT = 65664;
    private static final int BACK = 524288;

    @Test
    public void winGivesRewardsAndReturnsToMap() throws Throwable {
        GameHost.run(BattleTest.class, "win");
    }

    @Test
    public void fleeIsRefusedWhereForbiddenAndOtherwiseRolled() throws Throwable {
        GameHost.run(BattleTest.class, "flee");
    }

    @Test
    public void lossShowsDefeatThenTheOfferThenTheResult() throws Throwable {
        GameHost.run(BattleTest.class, "loss");
    }

    @Test
    public void twinMonstersEachKeepTheirOwnTurns() throws Throwable {
        GameHost.run(BattleTest.class, "twins");
    }

    @Test
    public void turnLimitWithTimeoutActionOneEscapes() throws Throwable {
        GameHost.run(BattleTest.class, "timeout");
    }

    @Test
    public void transformPlaysTheNewFormsFinishAction() throws Throwable {
        GameHost.run(BattleTest.class, "transform");
    }

    /** A won fight: a skill on one monster (MP cost), monsters act, then rewards and the map. */
    public static void win() throws Exception {
        // The boss row drops its armour at 100%.
        Battle.enemyFirst = 3;
        // Battle's statics persist between tests in one host, so each test sets the enemy rows it
        // needs.
        Battle.enemyLast = 3;
        // A quest counting this role's kills and fights.
        Battle.targetTypeA = 3;
        Battle.killsLeftA = 5;
        Battle.battlesLeft = 2;
        Hero hero = startFight();
        RoleSprite[] monsters = fight().monsters;
        int exp = 0;
        int gold = 0;
        for (int i = 0; i < monsters.length; i++) {
            exp += monsters[i].exp;
            gold += monsters[i].gold;
        }
        assertTrue("the role table gives exp and gold", exp > 0 && gold > 0);
        int expBefore = Hero.expPool;
        int goldBefore = Hero.gold;
        int armourBefore = Hero.equipBag.ids.length;

        // A magic defence item's buff (10) on the hero, here for one turn, is taken off after it.
        int magicDefence = hero.getSpeed();
        hero.addSpeed(20);
        hero.addBuff(10, 1, 20);

        // 技能 -> the form's first skill (破空斩: one monster, 5 MP at level 1) -> the first monster.
        int mp = hero.getCurMp();
        int hp = monsters[0].getCurHp();
        Play.press(FIRE);
        assertTrue(bool("popupVisible"));
        Play.press(FIRE);
        assertTrue(bool("targetSelect"));
        Play.press(FIRE);
        Play.frames(3);
        // Exactly 5 MP, the skill's cost at level 1.
        assertEquals(mp - 5, hero.getCurMp());
        assertTrue("hit or dodged", monsters[0].getCurHp() < hp || monsters[0].evaded);

        // The monsters take turns between the hero's: within three more of them one strikes.
        // 重复 (where the wheel now opens) and the target repeat the skill.
        waitForWheel();
        assertEquals(magicDefence, hero.getSpeed());
        int heroHp = hero.getCurHp();
        // This is cleared so a dodge from the earlier turn does not end the loop below.
        hero.evaded = false;
        // At most three more hero turns, stopping as soon as a monster has hit or been dodged.
        for (int i = 0; i < 3 && hero.getCurHp() == heroHp && !hero.evaded; i++) {
            assertEquals(1, field("menuIndex"));
            Play.press(FIRE);
            Play.press(FIRE);
            waitForWheel();
        }
        assertTrue("a monster acted", hero.getCurHp() < heroHp || hero.evaded);

        // Repeat finishes the weakened monsters one by one.
        for (int i = 0; i < monsters.length; i++) {
            // At 1 HP any landed hit kills, so repeating the skill ends the fight.
            monsters[i].setCurHp(1);
        }
        repeatUntilResult();
        // One exp line and one drop line per monster, then the gold.
        String[] lines = (String[]) field("resultLines");
        // The lines are all exp lines first, then all drop lines, then the single gold line.
        assertEquals(2 * monsters.length + 1, lines.length);
        for (int i = 0; i < monsters.length; i++) {
            assertEquals("获得经验 : " + monsters[i].exp, lines[i]);
            assertEquals("获得了" + EquipItem.getItemName(4), lines[monsters.length + i]);
        }
        assertEquals("获得金钱 : " + gold, lines[lines.length - 1]);
        assertEquals(expBefore + exp, Hero.expPool);
        assertEquals(goldBefore + gold, Hero.gold);
        assertEquals(armourBefore + monsters.length, Hero.equipBag.ids.length);

        leaveResult();
        // The kill count drops by one per monster and the fight count by one per fight. Both quest
        // statics are cleared afterwards so later tests are not affected.
        assertEquals(5 - monsters.length, Battle.killsLeftA);
        assertEquals(1, Battle.battlesLeft);
        Battle.targetTypeA = 0;
        Battle.killsLeftA = 0;
    }

    /** 逃跑: refused when the fight forbids it; otherwise by the hero's escape chance. */
    public static void flee() throws Exception {
        Battle.enemyFirst = 1;
        Battle.enemyLast = 1;
        startFight();
        fight().setEscapable(false);
        chooseFlee();
        Play.frame();
        assertEquals("不能逃跑", read(Play.top(), "text"));
        // No roll: the hero's turn ends and the box waits for a key.
        for (int i = 0; i < 30 && fight().heroes[0].getFrameIndex() == 8; i++) {
            Play.frame();
        }
        assertEquals(0, fight().heroes[0].getFrameIndex());
        assertFalse(fight().heroes[0].hasEscaped());
        closeMessage();

        // A failed roll (30% with the hero's escape chance of 70) leaves the fight going on.
        fight().setEscapable(true);
        // The seeded Random makes the sequence of rolls the same every run, and up to 20 tries are
        // allowed.
        for (int i = 0; i < 20; i++) {
            chooseFlee();
            waitFor(new int[] {12});
            String line = ((String[]) field("resultLines"))[0];
            if (line.equals("逃跑成功")) {
                assertFalse(fight().isSettled());
                leaveResult();
                return;
            }
            assertEquals("逃跑失败", line);
            // The fight's states are timed by the wall clock (stateTimestamp, see loss), not by
            // frames, so real time must pass.
            Thread.sleep(1100);
            waitForWheel();
        }
        throw new AssertionError("never fled");
    }

    /** Every hero down: 战斗失败, the message.s offer (declined), then the result and the map. */
    public static void loss() throws Exception {
        Battle.enemyFirst = 1;
        Battle.enemyLast = 1;
        Hero hero = startFight();
        assertTrue(BeginMidlet.tipsEnabled);
        // Here fleeing is refused, which only ends the hero's turn; a monster's blow fells the hero.
        fight().setEscapable(false);
        hero.setCurHp(1);
        // Up to 3000 frames. Message boxes are closed except during the flee pose, and every open
        // wheel is answered with a refused flee, so only the monsters land blows.
        for (int i = 0; i < 3000 && !(Play.top() instanceof SmsSendScreen); i++) {
            Play.frame();
            if (Play.top() instanceof MessageBox && fight().heroes[0].getFrameIndex() != 8) {
                closeMessage();
            }
            if (isWheelOpen()) {
                chooseFlee();
            }
        }
        assertTrue("the revive offer", Play.top() instanceof SmsSendScreen);
        // State 19 holds while the offer is on screen.
        assertEquals(19, state());
        assertEquals("战斗失败", ((String[]) field("resultLines"))[0]);
        assertFalse(fight().isSettled());
        // The player reads the offer for a while before declining it.
        Field since = BattleCanvas.class.getDeclaredField("stateTimestamp");
        since.setAccessible(true);
        // The state start is moved back four seconds so BACK is accepted without waiting in real
        // time.
        since.setLong(fight(), System.currentTimeMillis() - 4000);
        for (int i = 0; i < 50 && Play.top() instanceof SmsSendScreen; i++) {
            Play.press(BACK);
        }
        assertSame(BeginMidlet.battleCanvas, Play.top());
        Play.frames(3);
        assertFalse(SmsSendScreen.alive);
        assertEquals(12, state());
        assertFalse("the result box stays for its time", bool("exiting"));
        leaveResult();
        hero.setCurHp(hero.getMaxHp());
    }

    /**
     * Two monsters of one role: the one whose turn it is moves on by its own base value once, and
     * its twin's wait drops like every other actor's.
     */
    public static void twins() throws Exception {
        Battle.enemyFirst = 1;
        Battle.enemyLast = 1;
        Hero hero = startFight();
        RoleSprite[] monsters = fight().monsters;
        assertTrue(monsters.length >= 2);
        int wait = hero.turnValue;
        try {
            // With the wheel closed the next turn is picked: the first wolf's, the shortest wait.
            Field animating = BattleCanvas.class.getDeclaredField("animating");
            animating.setAccessible(true);
            animating.setBoolean(fight(), false);
            // The waits are chosen so monster 0 (1) is the shortest.
            hero.setTurnValue(1000);
            monsters[0].setTurnValue(1);
            monsters[1].setTurnValue(50);
            Method next = BattleCanvas.class.getDeclaredMethod("nextTurn");
            next.setAccessible(true);
            next.invoke(fight());
            // The actor keeps its 1 and adds its base value, while the others each lose 1: 49 and
            // 999.
            assertEquals(1 + monsters[0].baseTurnValue, monsters[0].turnValue);
            assertEquals(49, monsters[1].turnValue);
            assertEquals(999, hero.turnValue);
        } finally {
            // The hero is shared by the later tests, so its wait is restored.
            hero.setTurnValue(wait);
        }
    }

    /** A hero whose turn limit runs out with timeoutAction 1 escapes as a won roll would. */
    public static void timeout() throws Exception {
        Battle.enemyFirst = 1;
        Battle.enemyLast = 1;
        Hero hero = startFight();
        // The limit runs out at the hero's next turn, after the monsters have acted.
        hero.turnLimit = 1;
        // The refused flee below ends the turn without a roll; the limit then runs out and
        // timeoutAction 1 escapes.
        hero.timeoutAction = 1;
        try {
            fight().setEscapable(false);
            chooseFlee();
            for (int i = 0; i < 30 && fight().heroes[0].getFrameIndex() == 8; i++) {
                Play.frame();
            }
            closeMessage();
            waitFor(new int[] {12});
            assertEquals("逃跑成功", ((String[]) field("resultLines"))[0]);
            assertTrue(hero.hasEscaped());
            leaveResult();
        } finally {
            // Both are reset because the hero object stays in the party for the other tests.
            hero.timeoutAction = 0;
            hero.setEscaped(false);
        }
    }

    /** 变身 (slot 3): the hero plays the new form's finish action (frame 11), then stands again. */
    public static void transform() throws Exception {
        Battle.enemyFirst = 1;
        Battle.enemyLast = 1;
        Hero hero = startFight();
        int variant = hero.getVariant();
        try {
            while (((Integer) field("menuIndex")).intValue() < 3) {
                // The wheel needs about six frames to turn one slot before the next key.
                Play.press(RIGHT);
                Play.frames(6);
            }
            Play.press(FIRE);
            // The finish action starts on the key press and is still playing one frame later.
            assertEquals(11, hero.getFrameIndex());
            Play.frame();
            assertEquals(11, hero.getFrameIndex());
            byte[] finish = (byte[]) read(hero, "finishSeq");
            assertEquals(finish[0], hero.actorSprite.getActionIndex());
            for (int i = 0; i < 60 && hero.getFrameIndex() == 11; i++) {
                Play.frame();
            }
            assertEquals(0, hero.getFrameIndex());

            // In the new form a skill above its cost entries costs the last entry (横扫千军: 14).
            waitForWheel();
            int[] levels = (int[]) hero.getSkills().extras.clone();
            try {
                for (int i = 0; i < levels.length; i++) {
                    // Every skill level is set to 9, past the cost entries, so the last entry
                    // applies.
                    hero.getSkills().extras[i] = 9;
                }
                int mp = hero.getCurMp();
                while (((Integer) field("menuIndex")).intValue() > 0) {
                    Play.press(LEFT);
                    Play.frames(6);
                }
                Play.press(FIRE);
                Play.press(FIRE);
                Play.press(FIRE);
                waitFor(new int[] {1, 12});
                assertEquals(6, hero.lastSkillId);
                assertEquals(mp - 14, hero.getCurMp());
            } finally {
                hero.getSkills().extras = levels;
            }
        } finally {
            // The variant is restored and the sequences reloaded so later tests see the starting
            // form.
            hero.setVariant(variant);
            hero.loadSpriteSequences();
        }
    }

    // ---- helpers ----

    /** A fight with the map's monsters, weakened: the hero's skill, then its repeats, win it. */
    static void winFight() throws Exception {
        startFight();
        RoleSprite[] monsters = fight().monsters;
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].setCurHp(1);
        }
        Play.press(FIRE);
        Play.press(FIRE);
        Play.press(FIRE);
        waitFor(new int[] {1, 12});
        repeatUntilResult();
        assertTrue(fight().isSettled());
        leaveResult();
    }

    /** 重复 (where the wheel opens after a skill) and its target, until the result box. */
    private static void repeatUntilResult() throws Exception {
        // At most 20 repeats, one monster per repeat.
        for (int i = 0; i < 20 && state() != 12; i++) {
            assertEquals(1, field("menuIndex"));
            Play.press(FIRE);
            Play.press(FIRE);
            waitFor(new int[] {1, 12});
        }
        assertEquals(12, state());
    }

    /** The map with the party on it, then the encounter as the map starts it, run to the wheel. */
    private static Hero startFight() throws Exception {
        Play.hold();
        // With no party yet a new game is started. Otherwise the map is put back as the only
        // screen.
        if (BeginMidlet.getParty().length == 0) {
            BeginMidlet.getInstance().handleCommand(null, "newGame");
        } else {
            ScreenCanvas.clearScreens();
            ScreenCanvas.pushScreen(BeginMidlet.battle);
        }
        Hero hero = BeginMidlet.getParty()[0];
        hero.setCurHp(hero.getMaxHp());
        hero.setCurMp(hero.getMaxMp());
        // Seeded rolls keep each fight the same from run to run.
        Field random = UiUtil.class.getDeclaredField("random");
        random.setAccessible(true);
        // Seed 6 gives the same rolls in every run.
        random.set(null, new Random(6));
        // A fight an earlier failure left open does not hold this one back.
        Battle.reset();
        Battle.triggerEncounter();
        assertSame(BeginMidlet.battleCanvas, Play.top());
        assertTrue(Battle.inBattle);
        // Loading gets up to 25 frames before the assert fails.
        for (int i = 0; i < 25 && BattleCanvas.loading; i++) {
            Play.frame();
        }
        assertFalse(BattleCanvas.loading);
        assertEquals(hero, fight().heroes[0]);
        assertTrue(fight().monsters.length > 0);
        waitForWheel();
        return hero;
    }

    private static BattleCanvas fight() {
        return BeginMidlet.battleCanvas;
    }

    /** Runs frames until the command wheel stands open for a hero. */
    private static void waitForWheel() throws Exception {
        // 600 frames; the failure message reports the state the fight is stuck in.
        for (int i = 0; i < 600; i++) {
            if (isWheelOpen()) {
                return;
            }
            Play.frame();
        }
        throw new AssertionError("no wheel, state " + state());
    }

    /** Runs frames until the fight is in one of states (1 standing for the open wheel). */
    private static void waitFor(int[] states) throws Exception {
        for (int i = 0; i < 600; i++) {
            for (int j = 0; j < states.length; j++) {
                // The value 1 stands for the open wheel rather than for state 1.
                if (states[j] == 1 ? isWheelOpen() : state() == states[j]) {
                    return;
                }
            }
            Play.frame();
        }
        throw new AssertionError("stuck in state " + state());
    }

    /** The wheel has grown and stopped turning, waiting for a hero's command. */
    private static boolean isWheelOpen() throws Exception {
        // The wheel counts as open only when it is shown and not spinning, scrollDir is -1, a hero
        // has focus, no target is being picked and the fight is the top screen.
        return bool("animating") && !bool("wheelSpinning") && field("scrollDir").equals(-1)
                && field("focusHero") != null && !bool("targetSelect") && Play.top() == fight();
    }

    /** A key closes the message box over the fight. */
    private static void closeMessage() throws Exception {
        for (int i = 0; i < 5 && Play.top() instanceof MessageBox; i++) {
            Play.press(FIRE);
        }
        assertSame(fight(), Play.top());
    }

    /** Turns the wheel to 逃跑 (slot 2) and picks it. */
    private static void chooseFlee() throws Exception {
        waitForWheel();
        while (((Integer) field("menuIndex")).intValue() < 2) {
            Play.press(RIGHT);
            Play.frames(6);
        }
        assertEquals("逃跑", ((FloatingLabel[]) field("wheelItems"))[2].text);
        Play.press(FIRE);
        assertEquals(8, fight().heroes[0].getFrameIndex());
    }

    /** Closes the result box with the confirm key and follows the fight back to the map. */
    private static void leaveResult() throws Exception {
        assertEquals(12, state());
        // Presses are 600 ms apart because the result box stays for its time before a key closes
        // it.
        for (int i = 0; i < 20 && !bool("exiting"); i++) {
            Thread.sleep(600);
            Play.press(FIRE);
        }
        assertTrue(bool("exiting"));
        Play.frames(3);
        assertSame(BeginMidlet.battle, Play.top());
        assertFalse(Battle.inBattle);
        // loading is set again on the way out; startFight waits for it to clear.
        assertTrue(BattleCanvas.loading);
    }

    private static int state() throws Exception {
        return ((Integer) field("state")).intValue();
    }

    private static boolean bool(String name) throws Exception {
        return ((Boolean) field(name)).booleanValue();
    }

    private static Object field(String name) throws Exception {
        return read(fight(), name);
    }

    private static Object read(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
