package unnamed;

/**
 * Sprite that appears after a random delay and can be driven by script commands.
 */
public final class SpriteEntity extends SkillEffect implements CommandHandler {

  public ScriptContext script;

  public int appearChance;

  public String name;

  private boolean activated = false;

  public int flags;

  public boolean stillImage;

  public short stillImageId;

  public int layerOffset;

  public String label;

  public SpriteEntity() {
    this.stillImage = false;
    this.layer = 6;
    this.name = "";
  }

  // from SkillEffect
  public final void update() {
    // Each frame rolls 0..99 and activates once appearChance exceeds the roll, so appearChance 100
    // or more activates on the first check and 0 never does.
    if (!this.activated) {
      int random = UiUtil.randomBelow(100);
      if (this.appearChance > random) {
        this.activated = true;
      }
    }
    // A still image stays activated but its animation does not advance.
    if (this.activated && !this.stillImage) {
      super.update();
    }
  }

  // from SkillEffect
  public final void draw(int screenX, int screenY) {
    if (this.activated) {

      // A still image is drawn in place of the current action.
      if (this.stillImage) {
        DrawQueue.queueTransformedSprite(this.stillImageId, screenX, screenY, 33, 0,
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
    if (this.script != null) {
      this.script.callFunctionByName(commandName);
    }
  }

  // from CommandHandler
  public final void handleCommand(ScriptContext context, String commandName) {
    // Reads variant before name; the stream order must match this.
    if (commandName.equals("initKSpriteX")) {
      this.effectVariant = context.readString();
      this.effectName = context.readString();
      this.setAction(DrawQueue.getSprite(this.effectName, this.effectVariant));
      // Reapplies the stored index to the newly loaded action, then rewinds it to frame 0.
      this.setActionIndex(this.actionIndex);
      this.reset();
    } else if (commandName.equals("setPrior")) {
      int priority = context.readInt();
      this.priority = priority;
    }
  }

  public final void reset() {
    if (this.action != null) {
      this.action.setFrame(0);
    }
  }
}
