package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * The script engine as the game drives it: a .s file loaded through DrawQueue.loadMedia with a
 * host, a function started by name, and the frame loop's ScriptRuntime.execute() running it
 * (script sources: tools/scripts/enginetest.txt and enginelib.txt).
 */
public class ScriptTest {

    private static final String SCRIPT = "/gamess/enginetest.s";

    /** Host of the test script: logs the commands it gets with the arguments it pops. */
    static final class Host implements CommandHandler {
        final StringBuffer log = new StringBuffer();

        public void handleCommand(ScriptContext ctx, String cmd) {
            if (cmd.equals("args")) {
                // The string is read before the int because the script pushed the int first and
                // the last pushed comes off first.
                String text = ctx.readString();
                log.append("args " + text + " " + ctx.readInt() + "; ");
            } else if (cmd.equals("answer")) {
                // Result 1 is what makes the script take the jump to "taken".
                ctx.setResult(1);
                log.append("answer; ");
            } else if (cmd.equals("mark")) {
                log.append("mark " + ctx.readInt() + "; ");
            } else if (cmd.equals("hold")) {
                // With running cleared, frames leave the script where it is until something sets
                // running again, as in holdsForHost.
                ctx.running = false;
                log.append("hold; ");
            } else {
                // Every other command, such as "done", is logged by name only.
                log.append(cmd + "; ");
            }
        }
    }

    @Test
    public void frameLoopRunsFunction() throws Throwable {
        GameHost.run(ScriptTest.class, "runsFunction");
    }

    @Test
    public void missingScriptOrFunctionIsReported() throws Throwable {
        GameHost.run(ScriptTest.class, "reportsMissing");
    }

    @Test
    public void hostHoldsScriptUntilReleased() throws Throwable {
        GameHost.run(ScriptTest.class, "holdsForHost");
    }

    @Test
    public void callLoadsAFreedScript() throws Throwable {
        GameHost.run(ScriptTest.class, "callsFreedScript");
    }

    @Test
    public void finishOfATaskNotPending() throws Throwable {
        GameHost.run(ScriptTest.class, "finishesUnknownTask");
    }

    public static void runsFunction() throws Exception {
        Play.hold();
        Host host = new Host();
        ScriptContext script = DrawQueue.loadMedia(SCRIPT, host);
        script.callFunctionByName("main");
        // callFunctionByName only starts the function. Nothing runs until a frame.
        assertEquals("", host.log.toString());

        // Arguments come off last pushed first; task_addTask reaches the MIDlet's TaskManager;
        // the host's answer 1 takes the jump to "taken", which marks 1 and then waits.
        Play.frame();
        String upToWait = "args seven 7; answer; mark 1; ";
        assertEquals(upToWait, host.log.toString());
        assertEquals("Test task", pendingTaskName(5));
        // The script is waiting, so a frame right away adds nothing.
        Play.frame();
        assertEquals(upToWait, host.log.toString());
        // The sleep outlasts the wait. The two frames then run on to "done".
        Thread.sleep(400);
        Play.frames(2);
        assertEquals(upToWait + "done; ", host.log.toString());

        // A finished frame runs the function again from its start, as the title menu's "main"
        // does on every confirm.
        script.callFunctionByName("main");
        Play.frame();
        assertEquals(upToWait + "done; " + upToWait, host.log.toString());

        // Releases the frame and drops the task it added, so other tests see neither.
        ScriptRuntime.releaseFrame(script, true);
        BeginMidlet.taskManager.clearTasks();
    }

    public static void reportsMissing() throws Exception {
        Play.hold();
        Host host = new Host();
        // The game's console output goes to MicroEmulator's log (classes of the emulator's own
        // loader, reached through the object that stands for System.out in the game).
        final StringBuffer console = new StringBuffer();
        ClassLoader emulator = System.out.getClass().getClassLoader();
        Class logger = emulator.loadClass("org.microemu.log.Logger");
        Class appenderType = emulator.loadClass("org.microemu.log.LoggerAppender");
        Object appender = Proxy.newProxyInstance(emulator, new Class[] {appenderType},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        // equals answers by identity, so that removeAppender matches this proxy.
                        if (method.getName().equals("equals")) {
                            return Boolean.valueOf(proxy == args[0]);
                        }
                        if (method.getName().equals("append")) {
                            // Each event's message is read by reflection, since its class comes
                            // from the emulator's loader.
                            console.append(args[0].getClass().getMethod("getMessage").invoke(args[0]));
                        }
                        return null;
                    }
                });
        ScriptContext missing;
        ScriptContext truncated;
        ScriptContext script;
        // Added just before the loads and removed in finally, so it never keeps logging into later
        // tests.
        logger.getMethod("addAppender", appenderType).invoke(null, appender);
        try {
            missing = DrawQueue.loadMedia("/gamess/nosuch.s", host);
            missing.callFunctionByName("main");
            // An empty file: the script's first read already fails.
            truncated = DrawQueue.loadMedia("/gamess/truncated.s", host);
            truncated.callFunctionByName("main");
            script = DrawQueue.loadMedia(SCRIPT, host);
            script.callFunctionByName("nosuch");
            Play.frames(2);
        } finally {
            logger.getMethod("removeAppender", appenderType).invoke(null, appender);
        }
        String log = console.toString();
        // The log is given as the assertion message, so a failure shows what was logged.
        assertTrue(log, log.contains("/gamess/nosuch.s没有找到"));
        assertTrue(log, log.contains("脚本没有这个方法nosuch"));
        // None of the failed loads or calls reached the host.
        assertEquals("", host.log.toString());

        // The frame loop went on, and the frame still runs the functions its script has.
        script.callFunctionByName("talk");
        Play.frame();
        assertEquals("hold; ", host.log.toString());

        // Frames are released for the not-found and empty scripts too.
        ScriptRuntime.releaseFrame(missing, true);
        ScriptRuntime.releaseFrame(truncated, true);
        ScriptRuntime.releaseFrame(script, true);
    }

    /**
     * A call into another script that this one loaded, freed since then by the release of its
     * last frame: the call loads it again and runs the function.
     */
    public static void callsFreedScript() throws Exception {
        Play.hold();
        Host host = new Host();
        ScriptContext script = DrawQueue.loadMedia(SCRIPT, host);
        // Loading the library and releasing its only frame frees it, so findScript gives -1.
        ScriptRuntime.releaseFrame(DrawQueue.loadMedia("/gamess/enginelib.s", host), true);
        assertEquals(-1, ScriptRuntime.findScript("gamess/enginelib"));
        script.callFunctionByName("callOut");
        Play.frame();
        // "mark 2" comes from the library's function, so the call must have loaded it again.
        assertEquals("mark 2; ", host.log.toString());
        ScriptRuntime.releaseFrame(script, true);
    }

    /** Finishing a task that is not pending leaves both task lists as they were. */
    public static void finishesUnknownTask() throws Exception {
        Play.hold();
        ScriptContext script = DrawQueue.loadMedia(SCRIPT, new Host());
        // Both lists are recorded first. "finish" names a task that is not pending.
        String tasks = BeginMidlet.taskManager.describeTasks();
        int finished = BeginMidlet.taskManager.getFinishedTasks().length;
        script.callFunctionByName("finish");
        Play.frame();
        assertEquals(tasks, BeginMidlet.taskManager.describeTasks());
        assertEquals(finished, BeginMidlet.taskManager.getFinishedTasks().length);
        ScriptRuntime.releaseFrame(script, true);
    }

    /** The map's talk, choose, shop and fight commands hold their script this way. */
    public static void holdsForHost() throws Exception {
        Play.hold();
        Host host = new Host();
        ScriptContext script = DrawQueue.loadMedia(SCRIPT, host);
        script.callFunctionByName("talk");
        // Three frames show the hold lasts: no "done" appears while running is false.
        Play.frames(3);
        assertEquals("hold; ", host.log.toString());
        // Setting running again releases the hold, and the next frame runs on to "done".
        script.running = true;
        Play.frame();
        assertEquals("hold; done; ", host.log.toString());
        ScriptRuntime.releaseFrame(script, true);
    }

    private static String pendingTaskName(int id) {
        TaskInfo[] tasks = BeginMidlet.taskManager.getPendingTasks();
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i].taskId == id) {
                return tasks[i].displayName;
            }
        }
        return null;
    }
}
