/*
 * Launches the game in MicroEmulator's headless device on the first call and keeps the MIDlet's
 * class loader for every later call. start fills an EmulatorContext with J2SE input, display and
 * fonts and passes it to Common, then polls until MIDletBridge reports the MIDlet. run goes
 * through start, so any test may call it first.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.DisplayComponent;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game once per test JVM in MicroEmulator's headless device, with an in-memory record
 * store, and runs a test's steps inside the MIDlet's class loader (where the game's resources and
 * classes live). The steps are the public static no-argument methods of a class under src/test.
 */
public final class GameHost {

    /**
     * Null until the first start finishes; once set, every later start returns it without
     * launching again.
     */
    private static ClassLoader loader;

    private GameHost() {
    }

    public static synchronized ClassLoader start() throws Exception {
        if (loader != null) {
            return loader;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so they come from
                // the game's own classpath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        List<String> params = new ArrayList<String>();
        // The in-memory record store option comes first, then the MIDlet class to launch.
        params.add("--rms");
        params.add("memory");
        params.add("basic.BeginMidlet");
        common.initParams(params, new DeviceEntry("Large device", null,
                "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Polls up to 200 times at 50 ms, about ten seconds in all, for initMIDlet to publish the
        // MIDlet.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return loader;
    }

    /** Runs steps.method() as loaded by the MIDlet's class loader. */
    public static void run(Class steps, String method) throws Throwable {
        // Looked up by name through the MIDlet's loader, so the steps link against the game
        // classes that loader resolves.
        Class inGame = start().loadClass(steps.getName());
        // getMethod finds only a public no-argument method, and invoke(null) requires it to be
        // static.
        Method m = inGame.getMethod(method);
        try {
            m.invoke(null);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the step's own assertion failure or exception
            // reaches JUnit.
            throw e.getCause();
        }
    }
}
