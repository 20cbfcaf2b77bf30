/*
 * Drives a map enemy as a state machine that advances on each update. In state 0 it chooses a
 * move: a chase step toward a nearby player, or a 16-unit wander step within 96 of home. In state
 * 1 it walks toward that target and triggers an encounter when it touches the player. In state 2
 * it stays hidden, counts down, and then returns home. The static enabled and paused flags stop
 * this logic for every instance, while the base animation still updates. Scripts configure the
 * sprite through handleCommand and are notified through the listener or a touch script.
 */
package unnamed;

public final class EnemySprite extends SkillEffect implements CommandHandler {
	private int id;
	/**
	 * When this is false or paused is true, update still advances the animation through
	 * super.update but skips all movement.
	 */
	public static boolean enabled = true;
	public static boolean paused = false;
	private ScriptContext listener;
	public int state;
	/**
	 * Step sizes per update, read by state 1. setSpeed resets them before each move (6 for
	 * chasing, 4 for wandering).
	 */
	private int moveSpeedX = 1000;
	private int moveSpeedY = 1000;
	private int homeX;
	private int homeY;
	/**
	 * Counts updates while in state 2. During that time draw hides the sprite.
	 */
	private int waitTimer;
	private int targetX;
	private int targetY;
	/**
	 * Loaded on the first touch and reused afterwards, with this sprite as its command handler.
	 */
	private ScriptContext touchScript;
	private String touchScriptName;

	private void setSpeed(int speedX, int speedY) {
		moveSpeedX = speedX;
		moveSpeedY = speedY;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final void setHome(int x, int y) {
		homeX = x;
		homeY = y;
	}

	public EnemySprite() {
		layer = 5;
	}

	/**
	 * An inactive, finished or loading sprite neither animates nor moves.
	 */
	public final void update() {
		if (!animating || action == null || finished || Battle.loading)
			return;
		super.update();
		if (!enabled)
			return;
		if (paused)
			return;
		switch (state) {
		case 0: {
			if (Battle.stageActive == 0 || Battle.player == null)
				return;
			// The detection box is the hit box widened by 32 on each side and extended 32 above
			// and 32 below. A chase starts only while the player's state is 0.
			PlayerSprite player = Battle.player;
			// chase the player when it comes within an enlarged area around this sprite
			if (UiUtil.rectsIntersect(posX - (hitWidth + 64) / 2, posY - (hitHeight + 32), hitWidth + 64, hitHeight + 64,
					player.posX - player.hitWidth / 2, player.posY - player.hitHeight, player.hitWidth, player.hitHeight)
					&& Battle.player.state == 0) {
				// Each axis moves at most 12 toward the player, and the vertical direction
				// overrides the horizontal one. For example, a player at larger x and larger y
				// gives positive dx and dy and direction 4.
				int dx = 0;
				int dy = 0;
				int chaseDir = 0;
				if (posX < Battle.player.posX) {
					dx += Math.min(Battle.player.posX - posX, 12);
					chaseDir = 7;
				} else if (posX > Battle.player.posX) {
					dx -= Math.min(posX - Battle.player.posX, 12);
					chaseDir = 5;
				}
				if (posY < Battle.player.posY) {
					dy += Math.min(Battle.player.posY - posY, 12);
					chaseDir = 4;
				} else if (posY > Battle.player.posY) {
					dy -= Math.min(posY - Battle.player.posY, 12);
					chaseDir = 6;
				}
				// If the chase step is not walkable, the sprite stays in state 0, and the break
				// skips wandering for this update.
				if (Battle.isWalkable(posX + dx, posY + dy)) {
					setActionIndex(chaseDir);
					setSpeed(6, 6);
					setTarget(posX + dx, posY + dy);
					state = 1;
				}
				break;
			}
			// otherwise wander one step, staying near home
			int dir = UiUtil.randomRange(4, 7);
			int nextX = 0;
			int nextY = 0;
			// Directions 4..7 use the same codes as chasing: 4 increases y, 5 decreases x, 6
			// decreases y and 7 increases x.
			switch (dir) {
			case 4:
				nextX = posX;
				nextY = posY + 16;
				break;
			case 5:
				nextX = posX - 16;
				nextY = posY;
				break;
			case 6:
				nextX = posX;
				nextY = posY - 16;
				break;
			case 7:
				nextX = posX + 16;
				nextY = posY;
				break;
			default:
				DebugLog.log(new StringBuffer().append("enemy judgelogic dir wrong:").append(dir).toString());
				break;
			}
			// A step is taken only if it is walkable and both coordinates stay within 96 of home.
			// Otherwise the sprite idles and rolls again on the next update.
			if (Battle.isWalkable(nextX, nextY) && nextX <= homeX + 96 && nextX >= homeX - 96
					&& nextY <= homeY + 96 && nextY >= homeY - 96) {
				setActionIndex(dir);
				setSpeed(4, 4);
				setTarget(nextX, nextY);
				state = 1;
			}
			return;
		}
		case 1: {
			if (Battle.stageActive == 0 || Battle.player == null)
				return;
			// Each axis moves by its speed, clamped so it never passes the target. Arrival returns
			// the sprite to state 0 in the same update.
			if (posX < targetX)
				posX = Math.min(posX + moveSpeedX, targetX);
			else if (posX > targetX)
				posX = Math.max(posX - moveSpeedX, targetX);
			if (posY < targetY)
				posY = Math.min(targetY, posY + moveSpeedY);
			else if (posY > targetY)
				posY = Math.max(targetY, posY - moveSpeedY);
			if (posX == targetX && posY == targetY)
				state = 0;
			PlayerSprite player;
			// Contact uses the plain hit boxes and the player's state 0. Switching to state 2
			// keeps it from firing again until the wait ends.
			if (UiUtil.rectsIntersect(posX - hitWidth / 2, posY - hitHeight, hitWidth, hitHeight, (player = Battle.player).posX - player.hitWidth / 2,
					player.posY - player.hitHeight, player.hitWidth, player.hitHeight) && Battle.player.state == 0) {
				Battle.triggerEncounter();
				waitTimer = 800;
				state = 2;
				// With no touch script name, the listener's "touch" function is called. Otherwise
				// the named script is loaded once and its "main" function is run.
				if (touchScriptName == null)
					sendEvent("touch");
				else {
					if (touchScript == null)
						touchScript = DrawQueue.loadMedia(touchScriptName, this);
					touchScript.callFunctionByName("main");
				}
			}
			break;
		}
		case 2: {
			waitTimer--;
			if (waitTimer < 1) {
				state = 0;
				// After 800 updates the sprite goes back to state 0 at its home position.
				setOffset(homeX, homeY);
			}
			break;
		}
		default:
			break;
		}
	}

	private void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	public final void setListener(ScriptContext listener) {
		this.listener = listener;
	}

	public final void sendEvent(String event) {
		if (listener != null)
			listener.callFunctionByName(event);
	}

	public final void draw(int viewX, int viewY) {
		if (state == 2 || finished || Battle.loading)
			return;
		super.draw(viewX, viewY);
	}

	/**
	 * getId returns id, and addToMap registers the sprite with Battle. initKSpriteX reads the
	 * variant and then the name, in that order. setTouchKsox sets the touch script name, and any
	 * other command is ignored.
	 */
	public final void handleCommand(ScriptContext context, String command) {
		if (command.equals("getId")) {
			context.setResult(id);
			return;
		}
		if (command.equals("addToMap")) {
			Battle.addSprite(this);
			return;
		}
		if (command.equals("initKSpriteX")) {
			effectVariant = context.readString();
			effectName = context.readString();
			Sprite data;
			// The sprite for the special key is loaded once into Battle.specialSprite, and each
			// enemy receives its own Sprite built from it.
			if (Battle.specialSpriteKey.equals(effectName)) {
				if (Battle.specialSprite == null)
					Battle.specialSprite = DrawQueue.getSprite(effectName, effectVariant);
				data = new Sprite(Battle.specialSprite);
			} else
				data = DrawQueue.getSprite(effectName, effectVariant);
			setAction(data);
			return;
		}
		if (command.equals("setTouchKsox"))
			touchScriptName = context.readString();
	}
}
