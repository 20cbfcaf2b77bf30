/*
 * Lets one script call another and return. loadMapScript and toScript both read a script name,
 * pause the calling context and load the named script through DrawQueue.loadMedia. Each pushes the
 * caller–callee pair on a shared stack, then runs the callee's main function. returnScript pops
 * the newest pair, resumes its caller, and stops and releases the callee; any other command is
 * ignored.
 */
package unnamed;

import java.util.Vector;

public final class ScriptRunner implements CommandHandler {

    /**
     * Static stack of pending calls. Each new ScriptRunner replaces it with an empty one.
     */
    public static Vector scripts;
    public ScriptRunner() {
        scripts = new Vector();
    }
    public final void handleCommand(ScriptContext ctx, String command) {

        /* loadMapScript command. */
        if (command.equals("loadMapScript")) {
            String name = ctx.readString();
            ctx.running = false;
            ScriptPair pair = new ScriptPair();
            pair.caller = ctx;
            pair.callee =
                 DrawQueue.loadMedia(name, pair);
            scripts.addElement(pair);
            pair.callee.callFunctionByName("main");
            return;
        }

        if (command.equals("toScript")) {
            String scriptName = ctx.readString();
            ctx.running = false;
            ScriptPair pair = new ScriptPair();
            pair.caller = ctx;
            pair.callee =
                    DrawQueue.loadMedia(scriptName, pair);
            scripts.addElement(pair);
            pair.callee.callFunctionByName("main");
            return;
        }

        if (!command.equals("returnScript")) {
            return;
        }
        ScriptPair pair;
        int size = scripts.size();

        // With no pending call, returnScript does nothing.
        if (size < 1) {
            pair = null;
        } else {
            pair = (ScriptPair) scripts.elementAt(size - 1);
            scripts.removeElementAt(size - 1);
        }
        if (pair != null) {
            // Pops the most recent call, resumes the calling script and releases the called one.
            pair.caller.running = true;
            pair.callee.running = false;
            ScriptRuntime.releaseFrame(pair.callee, true);
        }
        return;

    }
}
