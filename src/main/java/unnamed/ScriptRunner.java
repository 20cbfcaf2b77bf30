package unnamed;

import java.util.Vector;

/**
 * Keeps a stack of caller and callee script pairs so that returnScript can resume the caller.
 */
public final class ScriptRunner implements CommandHandler {

    public static Vector scripts;
    public ScriptRunner() {
        scripts = new Vector();
    }
    public final void handleCommand(ScriptContext ovs, String command) {

        /* loadMapScript command. */
        if (command.equals("loadMapScript")) {
            String name = ovs.getScriptPath();
            ovs.suspended = false;
            ScriptPair pair = new ScriptPair();
            pair.leftScript = ovs;
            pair.rightScript =
                 Painter.loadScript(name, pair);
            scripts.addElement(pair);
            pair.rightScript.run("main");
            return;
        }

        if (command.equals("toScript")) {
            String scriptName = ovs.getScriptPath();
            ovs.suspended = false;
            ScriptPair pair = new ScriptPair();
            pair.leftScript = ovs;
            pair.rightScript =
                    Painter.loadScript(scriptName, pair);
            scripts.addElement(pair);
            pair.rightScript.run("main");
            return;
        }

        if (!command.equals("returnScript")) {
            return;
        }
        ScriptPair pair;
        int size = scripts.size();

        // A returnScript with an empty stack does nothing.
        if (size < 1) {
            pair = null;
        } else {
            pair = (ScriptPair) scripts.elementAt(size - 1);
            scripts.removeElementAt(size - 1);
        }
        if (pair != null) {
            // Pops the most recent call and sets suspended on the calling script.
            pair.leftScript.suspended = true;
        }
        return;

    }
}
