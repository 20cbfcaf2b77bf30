package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import basic.BeginMidlet;

/** The MIDlet starts in the emulator and its own frame loop runs the splash to the music prompt. */
public class AppStartTest {

    @Test
    public void splashRunsToMusicPrompt() throws Throwable {
        // GameHost calls steps by name, so it must stay public static.
        GameHost.run(AppStartTest.class, "steps");
    }

    public static void steps() throws Exception {
        assertTrue(BeginMidlet.splashScreen instanceof OptionScene);
        // This polls for up to 100 x 50 ms, about five seconds. The assert below reports a splash
        // that never reached state 3.
        for (int i = 0; i < 100 && OptionScene.state != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, OptionScene.state);
        assertTrue(ScreenCanvas.isTopScreen(BeginMidlet.splashScreen));
    }
}
