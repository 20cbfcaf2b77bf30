package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * The emulator pausing the MIDlet hides its canvas: the game waits behind the pause box, and once
 * started again a key resumes it with its volume.
 */
public class PauseTest {

    @Test
    public void hideShowAndResume() throws Throwable {
        GameHost.run(PauseTest.class, "steps");
    }

    public static void steps() throws Exception {
        Play.hold();
        // A plain screen under the pause box, used to see it made inactive and then active again.
        SceneNode below = new MessageBox();
        ScreenCanvas.clearScreens();
        ScreenCanvas.pushScreen(below);
        ScreenCanvas.playMusic("/music/map.mid", -1);
        ScreenCanvas.setVolume(60);

        // The volume set just before is what pausing keeps in savedVolume.
        call("pauseApp");
        assertTrue(ScreenCanvas.paused);
        assertEquals(60, ScreenCanvas.savedVolume);
        assertFalse(ScreenCanvas.musicPending);
        assertSame(BeginMidlet.pauseScreen, Play.top());
        assertFalse(below.active);

        call("startApp");
        assertFalse(BeginMidlet.suspended);
        // startApp clears suspended. hold stops the loop again so that only these frames run.
        Play.hold();
        Play.frame();
        assertTrue(ScreenCanvas.paused);
        Thread.sleep(5);
        // The fire key mask. While paused, only the pause box takes it.
        Play.press(131136);
        assertFalse(ScreenCanvas.paused);
        assertEquals(60, ScreenCanvas.volume);
        assertTrue(ScreenCanvas.musicPending);
        assertSame(below, Play.top());
        assertTrue(below.active);
        // Volume 0 so the music doesn't carry into later tests.
        ScreenCanvas.setVolume(0);
    }

    /** What the emulator does when its window is iconified (pauseApp) and shown again (startApp). */
    private static void call(String lifecycle) throws Exception {
        // Looked up on MIDlet, where pauseApp and startApp are declared protected. invoke still
        // runs BeginMidlet's overrides.
        Method m = MIDlet.class.getDeclaredMethod(lifecycle);
        m.setAccessible(true);
        m.invoke(BeginMidlet.instance);
    }
}
