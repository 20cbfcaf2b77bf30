/*
 * Callback that receives an action id and two integer arguments.
 */
package unnamed;

public interface TimedCallback {
    void invoke(int actionId, int arg1, int arg2);
}
