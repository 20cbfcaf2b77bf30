package unnamed;

/**
 * Holds a calling script and the script it opened (loadMapScript, toScript). It ignores any
 * command sent to it.
 */
public final class ScriptPair implements CommandHandler
{
    public ScriptContext caller;
    public ScriptContext callee;
    
    public final void handleCommand(final ScriptContext ctx, final String command) {
    }
}
