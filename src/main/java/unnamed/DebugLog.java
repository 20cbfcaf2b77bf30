/*
 * Prints each debug message to standard output behind a fixed prefix.
 */
package unnamed;

public final class DebugLog {
  
  private DebugLog() {}
  
  public static final void log(String message) {
    System.out.println("Debug:" + message);
  }
}
