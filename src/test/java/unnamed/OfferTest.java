package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * The paid offers of /gamess/message.s, opened over the map: the note, "点播" (left soft) through
 * the billing stand-in, and back; each offer the game menu lists (and the revive) grants its text.
 */
public class OfferTest {

    static final int SOFT = 262144;
    static final int BACK = 524288;

    @Test
    public void unpaidOfferGrantsNothing() throws Throwable {
        GameHost.run(OfferTest.class, "unpaidOfferGrantsNothingSteps");
    }

    @Test
    public void paidOffersGrantWhatTheySay() throws Throwable {
        GameHost.run(OfferTest.class, "paidOffersGrantWhatTheySaySteps");
    }

    static Object field(Object screen, String name) throws Exception {
        Field f = SmsSendScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** The screen of offer entry n with its note, as running short of silver (2) opens it. */
    static SmsSendScreen openOffer(int entry) throws Exception {
        Play.hold();
        ScreenCanvas.clearScreens();
        ScreenCanvas.pushScreen(BeginMidlet.battle);
        // Opens the offer the way the map does, with the script file and its entry. The frames let
        // the script build the note.
        BeginMidlet.getInstance().showTips("/gamess/message.s", entry);
        Play.frames(3);
        assertTrue(Play.top() instanceof SmsSendScreen);
        SmsSendScreen offer = (SmsSendScreen) Play.top();
        // State 1 is the note. leave() comes back to it as well.
        assertEquals(Integer.valueOf(1), field(offer, "state"));
        return offer;
    }

    /** Back from the result shows the note again; back from the note returns to the map. */
    static void leave(SmsSendScreen offer) throws Exception {
        Play.press(BACK);
        Play.frames(2);
        assertEquals(Integer.valueOf(1), field(offer, "state"));
        Play.press(BACK);
        Play.frame();
        assertSame(BeginMidlet.battle, Play.top());
    }

    public static void unpaidOfferGrantsNothingSteps() throws Exception {
        SmsSendScreen offer = openOffer(2);
        // The note on screen is prefix followed by noteText.
        assertEquals("购买银两：立即获得银两。资费2元。", (String) field(offer, "prefix") + field(offer, "noteText"));
        int silver = Hero.gold;
        // Sent count and recorded code are taken before the press. An unpaid send must change
        // neither.
        int sent = SmsSendScreen.sentCount;
        String recorded = SmsGateway.recordedCode;
        Play.press(SOFT);
        Play.frames(3);
        assertEquals("发送失败", field(offer, "noteTitle"));
        assertEquals(silver, Hero.gold);
        // assertSame: the recorded code is not replaced at all, not even by an equal string.
        assertSame(recorded, SmsGateway.recordedCode);
        // Reloading the saved flags shows that no higher sent count was written.
        SaveManager.loadMessages();
        assertEquals(sent, SmsSendScreen.sentCount);
        leave(offer);
    }

    /** Buys offer entry n with the stand-in set to paid, then leaves its screen. */
    static void buy(int entry) throws Exception {
        SmsSendScreen offer = openOffer(entry);
        // Paid only around the presses. finally turns it off again even if a press throws, so
        // later offers are not paid by accident.
        SmsGateway.setPaid(true);
        try {
            Play.press(SOFT);
            Play.frames(3);
            // A second press on the result charges nothing more.
            Play.press(SOFT);
            Play.frames(3);
        } finally {
            SmsGateway.setPaid(false);
        }
        assertEquals("购买成功", field(offer, "noteTitle"));
        // The code recorded is "0" plus the entry, for example entry 2 gives "02".
        assertEquals("0" + entry, SmsGateway.recordedCode);
        leave(offer);
    }

    /**
     * Only with the stand-in set to paid: each offer of the game menu's tabs and the revive grants
     * what its note says, once, and the flags are saved.
     */
    public static void paidOffersGrantWhatTheySaySteps() throws Exception {
        // Counts are taken first, since earlier tests may already have bought or changed them.
        int sent = SmsSendScreen.sentCount;
        int silver = Hero.gold;
        int exp = Hero.expPool;
        int weapons = Hero.weaponBag.ids.length;
        int armour = Hero.equipBag.ids.length;
        int fire = Hero.sharedMedicines.getValue(5);
        int wind = Hero.sharedMedicines.getValue(8);
        buy(2);
        assertEquals(silver + 5000, Hero.gold);
        buy(3);
        assertEquals(exp + 1000, Hero.expPool);
        buy(4);
        buy(5);
        // Entries 4 and 5 together add one weapon and four pieces of armour.
        assertEquals(weapons + 1, Hero.weaponBag.ids.length);
        assertEquals(armour + 4, Hero.equipBag.ids.length);
        buy(6);
        buy(7);
        assertEquals(fire + 3, Hero.sharedMedicines.getValue(5));
        assertEquals(wind + 3, Hero.sharedMedicines.getValue(8));
        buy(8);
        // Cleared in memory so that loadMessages has to bring them back from the save. Seven buys
        // (entries 2 to 8) mean sent + 7.
        SmsSendScreen.sentCount = 0;
        SmsSendScreen.moneyBy = 1;
        SmsSendScreen.lq = false;
        SmsSendScreen.alive = false;
        SaveManager.loadMessages();
        assertEquals(sent + 7, SmsSendScreen.sentCount);
        assertEquals(2, SmsSendScreen.moneyBy);
        assertEquals(2, SmsSendScreen.execBy);
        assertTrue(SmsSendScreen.lq);
        assertTrue(SmsSendScreen.alive);
        // Cleared and saved again so the stored flags don't carry into later tests.
        SmsSendScreen.moneyBy = 1;
        SmsSendScreen.execBy = 1;
        SmsSendScreen.lq = false;
        SmsSendScreen.alive = false;
        SaveManager.saveMessages();
    }
}
