package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the phone operator's payment SDK (a billing service that charges for the game's
 * paid offers). It is not that SDK and is served by no registry: it never charges, sends nothing,
 * and every charge answers unpaid. Only a test's own call to setPaid(true) makes it answer paid.
 */
public final class SmsGateway {
    private static boolean paid = false;
    /** The last code passed to record, for tests. */
    public static String recordedCode;

    /** For tests only. */
    public static void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    /** Answers whether the charge was paid: false, unless a test called setPaid(true). */
    public static boolean send(MIDlet midlet, Canvas canvas, String text, String a, String b, String code, String c, int amount) {
        return paid;
    }

    public static void record(String code, int value) {
        recordedCode = code;
    }
}
