package unnamed;

/**
 * Holds two script contexts. It ignores any command sent to it.
 */
public final class ScriptPair implements CommandHandler
{
    public ScriptContext leftScript;
    public ScriptContext rightScript;
    
    public final void handleCommand(final ScriptContext scriptContext, final String s) {
    }
}
