package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * The paid offer of /gamess/message.s entry 2 (silver short), opened over the map: its note, "点播"
 * (left soft) through the billing stand-in, and back.
 */
public class OfferTest {

    static final int SOFT = 262144;
    static final int BACK = 524288;

    @Test
    public void unpaidOfferGrantsNothing() throws Throwable {
        GameHost.run(OfferTest.class, "unpaidOfferGrantsNothingSteps");
    }

    @Test
    public void paidOfferRunsEndAndSavesIt() throws Throwable {
        GameHost.run(OfferTest.class, "paidOfferRunsEndAndSavesItSteps");
    }

    static Object field(Object screen, String name) throws Exception {
        Field f = SmsSendScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** The offer's screen with its note, as running short of silver opens it. */
    static SmsSendScreen openOffer() throws Exception {
        Play.hold();
        ScreenCanvas.clearScreens();
        ScreenCanvas.pushScreen(BeginMidlet.battle);
        BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
        Play.frames(3);
        assertTrue(Play.top() instanceof SmsSendScreen);
        SmsSendScreen offer = (SmsSendScreen) Play.top();
        assertEquals(Integer.valueOf(1), field(offer, "state"));
        assertEquals("购买银两：立即获得银两。资费2元。", (String) field(offer, "prefix") + field(offer, "noteText"));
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
        SmsSendScreen offer = openOffer();
        int silver = Hero.counterA;
        int sent = SmsSendScreen.sentCount;
        String recorded = SmsGateway.recordedCode;
        Play.press(SOFT);
        Play.frames(3);
        assertEquals("发送失败", field(offer, "noteTitle"));
        assertEquals(silver, Hero.counterA);
        assertSame(recorded, SmsGateway.recordedCode);
        SaveManager.loadMessages();
        assertEquals(sent, SmsSendScreen.sentCount);
        leave(offer);
    }

    /** Only with the stand-in set to paid: the note's "end" grants the silver, once, and it is saved. */
    public static void paidOfferRunsEndAndSavesItSteps() throws Exception {
        SmsSendScreen offer = openOffer();
        int silver = Hero.counterA;
        int sent = SmsSendScreen.sentCount;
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
        assertEquals("02", SmsGateway.recordedCode);
        assertEquals(silver + 5000, Hero.counterA);
        SmsSendScreen.sentCount = 0;
        SaveManager.loadMessages();
        assertEquals(sent + 1, SmsSendScreen.sentCount);
        leave(offer);
    }
}
