package unnamed;

/**
 * Sprite that appears after a random delay and can be driven by script commands.
 */
public final class SpriteEntity extends SkillEffect implements CommandHandler {

  public ScriptContext dataStream;

  public int elapsed;

  public String name;

  private boolean activated = false;

  public int flags;

  public boolean hidden2;

  public short spriteFrame;

  public int layerOffset;

  public String label;

  public SpriteEntity() {
    this.hidden2 = false;
    this.layer = 6;
    this.name = "";
  }

  // from SkillEffect
  public final void update() {
    // Each frame rolls 0..99 and activates once elapsed exceeds the roll, so elapsed 100 or more
    // activates on the first check and 0 never does.
    if (!this.activated) {
      int random = UiUtil.randomBelow(100);
      boolean uninit = this.elapsed > random;
      if (uninit) {
        this.activated = true;
      }
    }
    // A hidden sprite stays activated but its animation does not advance.
    if (this.activated && !this.hidden2) {
      super.update();
    }
  }

  // from SkillEffect
  public final void draw(int screenX, int screenY) {
    if (this.activated) {

      // Hidden sprites draw one fixed frame instead of the current action.
      if (this.hidden2) {
        DrawQueue.queueSpriteScaled(this.spriteFrame, screenX, screenY, 33, 0,
            screenY);
      } else {
        // deactivate once the current action has played through
        if (this.action != null && this.action.isFinished()) {
          this.activated = false;
        }
        super.draw(screenX, screenY);
      }
    }
  }

  /**
   * Commands are dropped while no script context is attached.
   */
  public final void sendCommand(String commandName) {
    if (this.dataStream != null) {
      this.dataStream.callFunctionByName(commandName);
    }
  }

  // from CommandHandler
  public final void handleCommand(ScriptContext dataStream, String commandName) {
    // Reads variant before name; the stream order must match this.
    if (commandName.equals("initKSpriteX")) {
      this.effectVariant = dataStream.readString();
      this.effectName = dataStream.readString();
      this.setAction(DrawQueue.getData(this.effectName, this.effectVariant));
      // Reapplies the stored index to the newly loaded action, then rewinds it to frame 0.
      this.setActionIndex(this.actionIndex);
      this.reset();
    } else if (commandName.equals("setPrior")) {
      int priority = dataStream.readInt();
      this.priority = priority;
    }
  }

  public final void reset() {
    if (this.action != null) {
      this.action.setFrame(0);
    }
  }
}
