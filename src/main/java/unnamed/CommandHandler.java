package unnamed;

/**
 * Receives named commands from a script. The handler reads arguments from and writes results to
 * the same context.
 */
public interface CommandHandler {
    /**
     * Handles a script command.
     *
     * @param ctx the ScriptContext that sent the command
     * @param cmd the command name
     */
    void handleCommand(ScriptContext ctx, String cmd);
}
