package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for screens that are painted, updated and fed key input.
 */
public abstract class SceneNode {
  /**
   * Value passed back to the listener as the first argument when the scene ends.
   */
  public int actionId;

  public boolean visible = true;

  public boolean active = true;

  /** Receives the action id when the scene finishes. */
  public TimedCallback listener;

  public boolean acceptsInput = true;

  /**
   * Drawing only; state changes belong in update so painting can repeat without side effects.
   */
  public abstract void paint(Graphics g);

  public abstract void update();

  public abstract void handleInput();

  public void setActionId(int actionId) {
    this.actionId = actionId;
  }

  public void setListener(TimedCallback listener) {
    this.listener = listener;
  }
}
