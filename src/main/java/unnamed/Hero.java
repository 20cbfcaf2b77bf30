/*
 * Represents one party hero in battle, together with the gold, experience, bags and skill-id list
 * that all heroes share through static fields. loadHeroStats reads the hero's row from the lazily
 * loaded table by stateId (101 to 103) and then calls loadSpriteSequences, which chooses sprite
 * files and one-entry action tables by stateId and variant. Each tick, onUpdate runs a state
 * machine on getFrameIndex(), stepping the private frameIndex through those tables with stepPhase
 * as the per-state phase; onDraw then runs the drift and move timers and queues the sprites. Equip
 * and unequip methods add and later subtract the same item values, and initialize or reset must
 * run before the effect-queue methods.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

/**
 * Reads and writes many fields inherited from Battler directly, such as curHp, stateId,
 * actorSprite, skillEffect and stepPhase, so these methods share that state with the base class.
 */
public final class Hero extends Battler
{
	/**
	 * 0 selects the first sprite set in loadSpriteSequences and any other value selects the
	 * second. toggleVariant flips it between 0 and 1, and onDraw uses it to choose the aura frame.
	 */
	public int variant;						// 造型
	/**
	 * placeNameLabel reads this flag on the kindThree actor in BoxRegistry to choose the slot-2
	 * layout.
	 */
	private boolean guarding = false;			// 防御状态
	/**
	 * Created by initialize and reset and set to null by release. addEffect, peekEffect and
	 * clearEffects need one of the first two to have run.
	 */
	private Vector effectList;					// 效果队列

	/**
	 * Static, so every Hero instance reads and writes the same value.
	 */
	public static int gold;					// 金钱
	public static int counterB;					// 计数器B
	public static int counter = 0;				// 全局计数

	/**
	 * The three hero kinds that stateId is compared against throughout. equipWeapon maps them to
	 * 0, 1 and 2 with stateId % 101.
	 */
	private static int kindOne = 101;			// 角色类型1
	private static int kindTwo = 102;			// 角色类型2
	private static int kindThree = 103;			// 角色类型3

	/**
	 * useItem removes one unit of the used item from this shared bag.
	 */
	public static KeyedValueList sharedMedicines;		// 共享道具栏（使用道具时从中扣除）
	public static KeyedValueList sharedItems;
	public static KeyedValueList sharedPlayer;
	/**
	 * Keys are skill ids. learnSkill and forgetSkill put or remove a count of 1, and
	 * listPassiveSkills and listActiveSkills split the keys by side.
	 */
	public KeyedValueList skills;			// 技能

	public static ItemTable equipBag;				// 装备背包
	public static ItemTable weaponBag;				// 武器背包
	/**
	 * Shared experience pool. addExp caps it at 999999; addExpUnclamped does not.
	 */
	public static int expPool;						// 经验

	/**
	 * Slot 0 holds the weapon (equipWeapon, getEquipmentNames). Slots 1 to 4 hold armor at index
	 * grade - 2.
	 */
	public ItemBase[] equipment;		// 装备栏

	// 素材路径
	public String spritePath = "/fightUI/zhujue.sprite";				// 角色数据路径
	/**
	 * initialize copies this into baseName, and onDraw draws baseName as a whole image when there
	 * is no actorSprite.
	 */
	public String imagePath = "/fightUI/zhujue.png";				// 角色图像路径

	/**
	 * Each body sequence lists sprite action indices that onUpdate plays in order, indexed by
	 * frameIndex. loadSpriteSequences gives each one exactly one entry, and release replaces them
	 * with empty arrays.
	 */
	private byte[] stanceSeq;				// 站立序列
	private byte[] attackSeq;				// 攻击序列
	private byte[] dashSeq;				// 冲刺序列
	private byte[] jumpSeq;				// 跳跃序列
	public byte[] castSeq;				// 蓄力序列
	private byte[] guardSeq;				// 防御序列
	/**
	 * Body actions for combo state 10, indexed by frameIndex. loadSpriteSequences does not set it,
	 * so it stays empty unless assigned from outside.
	 */
	public byte[] castFrames = new byte[0];				// 连击序列
	private byte[] hitSeq;				// 受击序列
	private byte[] deathSeq;				// 死亡序列
	public byte[] idleSeq;				// 待机序列
	private byte[] walkSeq;				// 移动序列
	private byte[] specialSeq;				// 特殊技能序列
	private byte[] backSeq;				// 后退/逃跑序列
	private byte[] finishSeq;				// 终结技序列

	// 特效动作序列
	private byte[] standSeq;
	/**
	 * Entry 0 is the effect's resting action: resetToIdle and the end of combo state 10 return the
	 * effect to it.
	 */
	private byte[] effectSeq;
	private byte[] auxSeqA;
	private byte[] auxSeqB;
	private byte[] auxSeqC;
	private byte[] auxSeqD;
	/**
	 * Effect actions for combo state 10, indexed by comboIndex and paced by hitTimer.
	 */
	public byte[] comboEffectSeq = new byte[0];		// 连击时特效
	private byte[] auxSeqE;
	private byte[] auxSeqF;
	private byte[] auxSeqG;

	/**
	 * Static and shared, but the constructor resets it to empty each time a Hero is built.
	 */
	private static int[] allSkillIds = new int[0];

	// 帧控制
	private int frameIndex;					// 当前帧索引

	// 组合攻击相关
	private int comboIndex;					// 当前连击序号

	// 战斗状态标记
	private boolean comboActive;					// 是否组合攻击中
	/**
	 * onDraw draws the overhead mark only while this is true. toggleVariant clears it.
	 */
	private boolean auraVisible;					// 显示头顶标记

	// 数据库引用
	public static ResourceTable gameDb;

	// 主角属性
	public String description;				// 描述
	/**
	 * loadHeroStats sets this to 4.
	 */
	public int lastSlot;					// 最后一个装备栏
	/**
	 * Loaded from column 9 of the hero table and exposed only through setResist and getResist.
	 */
	private int critical;					// 暴击（getResist/setResist）
	private int partyIndex;							// 队伍中的序号
	/**
	 * useItem captures savedHp and savedMp before any check, so they are updated even when the
	 * item is refused.
	 */
	public int savedHp;						// 使用道具前的气血
	public int savedMp;						// 使用道具前的灵气
	public int chargeLevel;					// 存档数据
	public int slotIndex;					// 存档数据
	public int rowIndex;					// 存档数据
	/**
	 * placeNameLabel sets this to 46, 47 or 48, depending on the hero kind.
	 */
	public int positionTag;					// 头像图像索引

	// 技能动作
	public int hitTimer;					// 特效等待计时
	/**
	 * onDraw counts stepDelay down to 0, then adds deltaX and deltaY to the effect offset for
	 * stepCount ticks.
	 */
	public int stepCount;					// 特效漂移步数
	public int stepDelay;					// 特效漂移前的等待
	private int deltaX;						// 每步漂移X
	private int deltaY;						// 每步漂移Y
	public int moveAction;					// 移动动作
	private int moveMode;					// 移动方式
	private int moveSpeedX;					// 移动速度X
	private int moveSpeedY;					// 移动速度Y
	public int shapeId;						// 外形
	public int bodySize;					// 身体大小
	public int[] stats;						// 属性
	public byte lastAction = -1;			// 上次指令（-1 无）
	public byte lastParam;					// 上次指令参数
	public byte lastSkillId;				// 上次技能

	/**
	 * Every hero starts with five empty equipment slots, an empty skill queue and an empty skill
	 * bag. Stats, sprites and the effect list come later from loadHeroStats and initialize.
	 */
	public Hero()
	{
		//构造函数，创建一个空的装备栏
		this.equipment = new ItemBase[5];
		this.skillQueue = new Vector();
		//创建技能
		this.skills = new KeyedValueList();
		// The skill bag is tagged with type 5, and every hero starts as kind 1.
		this.skills.type = 5;
		// Because allSkillIds is static, building any Hero empties the list that addSkillId
		// collected for all heroes.
		allSkillIds = new int[0];
		this.kind = 1;
	}

	/**
	 * 设置防御状态
	 */
	public final void setGuarding(boolean guarding) {
		this.guarding = guarding;
	}

	/**
	 * 获取防御状态
	 */
	public final boolean getGuarding() {
		return this.guarding;
	}

	/**
	 * 设置造型
	 */
	public final void setVariant(int variant) {
		this.variant = variant;
	}

	/**
	 * 获取造型
	 */
	public final int getVariant() {
		return this.variant;
	}

	/**
	 * 添加ID到列表（已存在则忽略）
	 */
	public static void addSkillId(int skillId)
	{
		// Guards against the static list having been set to null, so the scan below always has an
		// array.
		if (allSkillIds == null) {
			allSkillIds = new int[0];
		}
		// A linear scan keeps the list free of duplicates. With {3, 7}, adding 7 returns unchanged
		// and adding 9 gives {3, 7, 9}.
		int count = allSkillIds.length;
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				if (skillId == allSkillIds[i]) {
					return;
				}
			}
		}
		allSkillIds = UiUtil.appendInt(allSkillIds, skillId);
	}

	/**
	 * 获取ID列表
	 */
	public static int[] getSkillIds() {
		// Returns the static field itself, so changes a caller makes to the array show up for
		// every user.
		return allSkillIds;
	}

	/**
	 * 加载所有精灵动作序列
	 */
	public final void loadSpriteSequences() {
		// Dispatches on stateId. Any value other than the three kinds leaves sprites and sequences
		// untouched. The kindOne branch sets neither skillEffect nor the effect sequences;
		// onUpdate indexes those sequences only when skillEffect is non-null.
		if (this.stateId == kindOne) {
			if (this.variant == 0) {
				this.spritePath = "/fightUI/zhujue.sprite";
				this.imagePath = "/fightUI/zhujue.png";
				loadSprite(this.spritePath, this.imagePath);
				this.stanceSeq = new byte[]{0};
				this.attackSeq = new byte[]{1};
				this.dashSeq = new byte[]{1};
				this.jumpSeq = new byte[]{1};
				this.castSeq = new byte[]{5};
				this.guardSeq = new byte[]{3};
				this.hitSeq = new byte[]{2};
				this.deathSeq = new byte[]{5};
				this.idleSeq = new byte[]{6};
				this.walkSeq = new byte[]{4};
				this.backSeq = new byte[]{6};
				this.specialSeq = new byte[]{8};
				this.finishSeq = new byte[]{9};
			} else {
				// A non-zero variant loads a different sprite file over the same image, and
				// several action indices differ from variant 0.
				this.spritePath = "/fightUI/zhujuej.sprite";
				this.imagePath = "/fightUI/zhujue.png";
				loadSprite(this.spritePath, this.imagePath);
				this.stanceSeq = new byte[]{0};
				this.attackSeq = new byte[]{1};
				this.dashSeq = new byte[]{1};
				this.jumpSeq = new byte[]{1};
				this.castSeq = new byte[]{5};
				this.guardSeq = new byte[]{3};
				this.hitSeq = new byte[]{2};
				this.deathSeq = new byte[]{6};
				this.idleSeq = new byte[]{5};
				this.walkSeq = new byte[]{4};
				this.backSeq = new byte[]{5};
				this.specialSeq = new byte[]{9};
				this.finishSeq = new byte[]{7};
			}
		}
		else if (this.stateId == kindTwo) {
			if (this.variant == 0) {
				this.spritePath = "/fightUI/zhujue2.sprite";
				this.imagePath = "/fightUI/zhujue2.png";
				// Variant 0 of kindTwo adds a second sprite drawn from the same image and starts
				// it at action 0. The other variant sets skillEffect to null, so no effect is
				// animated or drawn.
				this.skillEffect = DrawQueue.getSprite("/fightUI/dao.sprite", "/fightUI/zhujue2.png");
				this.skillEffect.setActionIndex(0);
				loadSprite(this.spritePath, this.imagePath);
				this.stanceSeq = new byte[]{0};
				this.attackSeq = new byte[]{1};
				this.dashSeq = new byte[]{1};
				this.jumpSeq = new byte[]{1};
				this.castSeq = new byte[]{6};
				this.guardSeq = new byte[]{3};
				this.hitSeq = new byte[]{2};
				this.deathSeq = new byte[]{5};
				this.idleSeq = new byte[]{5};
				this.walkSeq = new byte[]{4};
				this.backSeq = new byte[]{6};
				this.specialSeq = new byte[]{8};
				this.finishSeq = new byte[]{9};
			} else {
				this.spritePath = "/fightUI/zhujue2j.sprite";
				this.imagePath = "/fightUI/zhujue2.png";
				loadSprite(this.spritePath, this.imagePath);
				this.skillEffect = null;
				this.stanceSeq = new byte[]{0};
				this.attackSeq = new byte[]{1};
				this.dashSeq = new byte[]{1};
				this.jumpSeq = new byte[]{1};
				this.castSeq = new byte[]{6};
				this.guardSeq = new byte[]{3};
				this.hitSeq = new byte[]{2};
				this.deathSeq = new byte[]{6};
				this.idleSeq = new byte[]{5};
				this.walkSeq = new byte[]{4};
				this.backSeq = new byte[]{6};
				this.specialSeq = new byte[]{9};
				this.finishSeq = new byte[]{7};
			}

			// 配置特效动作
			this.standSeq = new byte[]{0};
			this.effectSeq = new byte[]{0};
			this.auxSeqA = new byte[]{0};
			this.auxSeqB = new byte[]{0};
			this.auxSeqC = new byte[]{5};
			this.auxSeqD = new byte[]{1};
			(new byte[1])[0] = 1;
			this.auxSeqE = new byte[]{6};
			this.auxSeqF = new byte[]{5};
			(new byte[1])[0] = 4;
			this.auxSeqG = new byte[]{0};
		}
		else if (this.stateId == kindThree) {
			if (this.variant == 0) {
				this.spritePath = "/fightUI/zhujue1.sprite";
				this.imagePath = "/fightUI/zhujue1.png";
				// Both kindThree variants load the same effect sprite and start it at action 1.
				this.skillEffect = DrawQueue.getSprite("/fightUI/ying.sprite", "/fightUI/ying.png");
				this.skillEffect.setActionIndex(1);
				loadSprite(this.spritePath, this.imagePath);
				this.stanceSeq = new byte[]{0};
				this.attackSeq = new byte[]{1};
				this.dashSeq = new byte[]{0};
				this.jumpSeq = new byte[]{1};
				this.castSeq = new byte[]{5};
				this.guardSeq = new byte[]{3};
				this.hitSeq = new byte[]{2};
				this.deathSeq = new byte[]{5};
				this.idleSeq = new byte[]{6};
				this.walkSeq = new byte[]{4};
				this.backSeq = new byte[]{6};
				this.specialSeq = new byte[]{7};
				this.finishSeq = new byte[]{1};
			} else {
				this.spritePath = "/fightUI/zhujue1j.sprite";
				this.imagePath = "/fightUI/zhujue1.png";
				this.skillEffect = DrawQueue.getSprite("/fightUI/ying.sprite", "/fightUI/ying.png");
				this.skillEffect.setActionIndex(1);
				loadSprite(this.spritePath, this.imagePath);
				this.stanceSeq = new byte[]{0};
				this.attackSeq = new byte[]{1};
				this.dashSeq = new byte[]{0};
				this.jumpSeq = new byte[]{1};
				this.castSeq = new byte[]{5};
				this.guardSeq = new byte[]{3};
				this.hitSeq = new byte[]{2};
				this.deathSeq = new byte[]{5};
				this.idleSeq = new byte[]{6};
				this.walkSeq = new byte[]{4};
				this.backSeq = new byte[]{6};
				this.specialSeq = new byte[]{7};
				this.finishSeq = new byte[]{1};
			}

			// 配置特效动作
			this.standSeq = new byte[]{0};
			this.effectSeq = new byte[]{1};
			this.auxSeqA = new byte[]{0};
			this.auxSeqB = new byte[]{1};
			this.auxSeqC = new byte[]{4};
			this.auxSeqD = new byte[]{2};
			(new byte[1])[0] = 2;
			this.auxSeqE = new byte[]{5};
			this.auxSeqF = new byte[]{1};
			(new byte[1])[0] = 3;
			(new byte[1])[0] = 4;
			this.auxSeqG = new byte[]{6};
		}
	}

	/**
	 * Replaces actorSprite on each call. State 11 relies on this when it reloads the sequences.
	 */
	private void loadSprite(String spriteFile, String imageFile) {
		this.actorSprite = DrawQueue.getSprite(spriteFile, imageFile);
	}

	public final void setPartyIndex(int value) {
		this.partyIndex = value;
	}

	/**
	 * 获取所有被动技能ID列表
	 */
	public final int[] listPassiveSkills() {
		// Keeps the keys whose SkillTable.getSideIndex is 0, in key order. listActiveSkills keeps
		// side 1, so keys with any other side appear in neither list. An empty bag gives an empty
		// array.
		int[] result = new int[0];
		KeyedValueList bag;
		int[] keys = (bag = this.skills).keys;

		for (int i = 0; i < keys.length; ++i) {
			if (SkillTable.getSideIndex(keys[i]) == 0) {
				result = UiUtil.appendInt(result, keys[i]);
			}
		}

		return result;
	}

	/**
	 * 获取所有主动技能ID列表
	 */
	public final int[] listActiveSkills() {
		int[] result = new int[0];
		KeyedValueList bag;
		int[] keys = (bag = this.skills).keys;

		for (int i = 0; i < keys.length; ++i) {
			if (SkillTable.getSideIndex(keys[i]) == 1) {
				result = UiUtil.appendInt(result, keys[i]);
			}
		}

		return result;
	}

	/**
	 * 从数据库加载主角描述信息
	 */
	public final String loadDescription(int id) {
		// Reads column 1 of the row keyed by id. If there is no such row, lookupDb returns null
		// and description becomes null.
		this.description = lookupDb(String.valueOf(id), 1);
		return this.description;
	}

	/**
	 * 加载主角属性
	 */
	public final void loadHeroStats(int stateId) {
		// stateId is stored first because loadSpriteSequences, called at the end, dispatches on
		// it. Each numeric column goes through Integer.parseInt, so a key with no row (lookupDb
		// returns null) throws NumberFormatException.
		this.stateId = stateId;
		String stateIdStr = String.valueOf(stateId);
		this.lastSlot = 4;
		this.description = lookupDb(stateIdStr, 1); // 第1列：描述
		// Current and maximum values come from the same column, so a freshly loaded hero starts
		// with full HP and MP.
		this.curHp = Integer.parseInt(lookupDb(String.valueOf(stateId), 6)); // 第6列：初始HP
		this.maxHp = this.curHp;
		this.curMp = Integer.parseInt(lookupDb(String.valueOf(stateId), 7)); // 第7列：初始MP
		this.maxMp = this.curMp;
		this.agility = Integer.parseInt(lookupDb(String.valueOf(stateId), 4));
		this.spirit = Integer.parseInt(lookupDb(String.valueOf(stateId), 3));
		this.defense = Integer.parseInt(lookupDb(String.valueOf(stateId), 5));
		this.attackPower = Integer.parseInt(lookupDb(String.valueOf(stateId), 2));
		this.hitRate = Integer.parseInt(lookupDb(String.valueOf(stateId), 10));
		this.critical = Integer.parseInt(lookupDb(String.valueOf(stateId), 9));
		// turnValue and baseTurnValue are fixed at 40 for every kind. They are not read from the table.
		this.turnValue = 40;
		this.baseTurnValue = 40;
		this.velocity = Integer.parseInt(lookupDb(String.valueOf(stateId), 11));
		this.name = lookupDb(stateIdStr, 12); // 第12列：名字
		this.loadSpriteSequences();
		UiUtil.init();
	}

	public final void setResist(int value) {
		this.critical = value;
	}

	public final int getResist() {
		return this.critical;
	}

	/**
	 * Sets positionTag from the kind, then places the hero by party slot relative to baseY. A slot
	 * other than 1, 2 or 3 leaves the position unchanged.
	 */
	public final void placeNameLabel(int slot) {
		if (this.stateId == kindTwo) {
			this.positionTag = 48;
		} else if (this.stateId == kindOne) {
			this.positionTag = 46;
		} else if (this.stateId == kindThree) {
			this.positionTag = 47;
		}

		// With canvasHeight 320, baseY is 160 - 16 - 4 = 140, so slot 1 places the hero at (40,
		// 180).
		int baseY = ScreenCanvas.canvasHeight / 2 - ScreenCanvas.canvasHeight / 20 - 4;
		if (slot == 1) {
			this.setPosition(40, baseY + 40);
		} else if (slot == 2) {
			// findActorIndex returns -1 when no kindThree actor is registered. Otherwise that
			// actor's guarding flag chooses between the two slot-2 layouts.
			if (BoxRegistry.findActorIndex(kindThree) != -1) {
				if (BoxRegistry.getActor(BoxRegistry.findActorIndex(kindThree)).guarding) {
					if (this.stateId == kindOne) {
						this.setPosition(50, baseY + 20);
					} else {
						this.setPosition(40, baseY + 40 + 20);
					}
				} else if (this.stateId == kindThree) {
					this.setPosition(60, baseY + 20);
				} else {
					this.setPosition(50, baseY + 40 + 20);
				}
			} else if (this.stateId == kindOne) {
				this.setPosition(50, baseY + 20);
			} else {
				this.setPosition(40, baseY + 40 + 20);
			}
		} else if (slot == 3) {
			// In slot 3, kindThree goes to (60, baseY), kindOne to (50, baseY + 50) and kindTwo to
			// (40, baseY + 90).
			if (this.stateId == kindThree) {
				this.setPosition(60, baseY);
			} else if (this.stateId == kindOne) {
				this.setPosition(50, baseY + 40 + 10);
			} else if (this.stateId == kindTwo) {
				this.setPosition(40, baseY + 40 + 40 + 10);
			}
		}
	}

	/**
	 * 按数据库第12列查找资源索引
	 */
	public static int getSkillCost(int id) {
		// Column 12 is the same field that loadHeroStats stores as name. The result is the
		// DrawQueue index found for that string.
		return DrawQueue.findIndex(lookupDb(String.valueOf(id), 12));
	}

	/**
	 * 初始化主角
	 */
	public final void initialize() {
		// Reloads the sequences for the current stateId and variant, sets the model from column 12
		// and keeps imagePath as the fallback image. It then builds fresh queues and starts hidden
		// in state 0.
		this.loadSpriteSequences();
		this.setModel(lookupDb(String.valueOf(this.stateId), 12));
		this.baseName = this.imagePath;
		this.skillQueue = new Vector();
		this.effectList = new Vector();
		this.pathSteps = new int[0];
		this.clearBuffs();
		this.setFrameIndex(0);
		this.setVisible(false);
		// A hero brought in with 0 HP or less is raised to 1 HP.
		if (this.getCurHp() <= 0) {
			this.setCurHp(1);
		}

	}

	/**
	 * 重置主角
	 */
	public final void reset() {
		// Clears the same per-battle state as initialize, but leaves sprites, visibility and HP
		// alone.
		this.skillQueue = new Vector();
		this.effectList = new Vector();
		this.pathSteps = new int[0];
		this.clearBuffs();
		this.setFrameIndex(0);
	}

	/**
	 * 设置状态ID
	 */
	public final void setStateId(int stateId) {
		this.stateId = stateId;
	}

	/**
	 * Runs once per tick. Most states follow one pattern: with stepPhase 0, set the body and
	 * effect actions from seq[frameIndex] and set stepPhase to 1. When the body finishes, reset
	 * stepPhase to 0 and advance frameIndex. Past the end, return to state 0 through resetToIdle.
	 * With castSeq {5}, state 1 plays action 5 once, and frameIndex then reaches 1, which is not
	 * below the length of 1, so the hero goes back to state 0.
	 */
	public final void onUpdate() {
		// 更新精灵动画
		if (this.actorSprite != null) {
			this.actorSprite.advance();
		}

		if (this.skillEffect != null) {
			this.skillEffect.advance();
		}

		// 更新modifierTimer计时器
		if (this.modifierTimer > 0) {
			--this.modifierTimer;
		}

		// 根据帧索引更新动画状态
		switch (this.getFrameIndex()) {
			// The resting state plays attackSeq[frameIndex] and restarts it whenever it finishes,
			// so it loops until another state is set.
			case 0: {
				if (this.stepPhase == 0) {
					this.stepPhase = 1;
					if (this.actorSprite != null) {
						this.actorSprite.setActionIndex(this.attackSeq[this.frameIndex]);
					}

					if (this.skillEffect != null) {
						this.skillEffect.setActionIndex(this.effectSeq[this.frameIndex]);
					}
				}

				if (this.actorSprite != null && this.actorSprite.isFinished()) {
					this.actorSprite.setActionIndex(this.attackSeq[this.frameIndex]);
				}

				if (this.skillEffect != null && this.skillEffect.isFinished()) {
					this.skillEffect.setActionIndex(this.effectSeq[this.frameIndex]);
				}
				break;
			}
			// Plays castSeq on the body and auxSeqC on the effect once, then returns to state 0.
			case 1: {
				if (this.stepPhase == 0) {
					this.stepPhase = 1;
					if (this.actorSprite != null) {
						this.actorSprite.setActionIndex(this.castSeq[this.frameIndex]);
					}

					if (this.skillEffect != null) {
						this.skillEffect.setActionIndex(this.auxSeqC[this.frameIndex]);
					}
				}

				if (this.actorSprite.isFinished()) {
					this.stepPhase = 0;
					++this.frameIndex;
					if (this.frameIndex >= this.castSeq.length) {
						this.setFrameIndex(0);
						this.resetToIdle(0);
						this.frameIndex = 0;
					}
				}
				break;
			}
			// Plays idleSeq with auxSeqF once, then returns to state 0.
			case 2: {
				if (this.stepPhase == 0) {
					this.stepPhase = 1;
					if (this.actorSprite != null) {
						this.actorSprite.setActionIndex(this.idleSeq[this.frameIndex]);
					}

					if (this.skillEffect != null) {
						this.skillEffect.setActionIndex(this.auxSeqF[this.frameIndex]);
					}
				}

				if (this.actorSprite.isFinished()) {
					this.stepPhase = 0;
					++this.frameIndex;
					if (this.frameIndex >= this.idleSeq.length) {
						this.setFrameIndex(0);
						this.resetToIdle(0);
						this.frameIndex = 0;
					}
				}
				break;
			}
			// If shifted is set, the state is cancelled at once to state 0. Otherwise guardSeq and
			// auxSeqD play with a wait of waitTicks between actions.
			case 3: {
				if (this.shifted) {
					this.setFrameIndex(0);
					this.frameIndex = 0;
					this.waitTicks = 0;
				}

				if (!this.shifted) {
					if (this.waitTicks > 0) {
						--this.waitTicks;
						if (this.waitTicks > 0) {
							break;
						}
					}

					if (this.waitTicks == 0) {
						if (this.actorSprite != null) {
							this.actorSprite.setActionIndex(this.guardSeq[this.frameIndex]);
						}

						if (this.skillEffect != null) {
							this.skillEffect.setActionIndex(this.auxSeqD[this.frameIndex]);
						}
					}

					// After each finished action the state waits 2 ticks before the next action.
					// With a one-entry guardSeq, the end is reached at once, so the wait is
					// cleared and the hero goes to state 0, or to state 7 when curHp is 0 or less.
					if (this.actorSprite.isFinished()) {
						++this.frameIndex;
						this.stepPhase = 9;
						this.waitTicks = 2;
						if (this.frameIndex >= this.guardSeq.length) {
							if (this.curHp <= 0) {
								this.setFrameIndex(7);
							} else {
								this.setFrameIndex(0);
							}

							this.frameIndex = 0;
							this.waitTicks = 0;
						}
					}
				}
				break;
			}
			// Plays specialSeq. On entry, kindTwo drops its effect sprite instead of animating it.
			// At the end frameIndex wraps to 0 and stepPhase is 0, so the action replays; only a
			// caller changing the state leaves state 4.
			case 4: {
				if (this.stepPhase == 0) {
					this.stepPhase = 1;
					if (this.actorSprite != null) {
						this.actorSprite.setActionIndex(this.specialSeq[this.frameIndex]);
					}

					if (this.skillEffect != null) {
						if (this.stateId == kindTwo) {
							this.skillEffect = null;
						} else {
							this.skillEffect.setActionIndex(this.auxSeqG[this.frameIndex]);
						}
					}
				}

				if (this.actorSprite.isFinished()) {
					this.stepPhase = 0;
					++this.frameIndex;
					if (this.frameIndex >= this.specialSeq.length) {
						this.frameIndex = 0;
					}
				}
				break;
			}
			// Moves the hero toward (rangeX, rangeY). With a one-entry dashSeq no body action is
			// set on entry: the current action stays, and the stepPhase counter below drives the
			// movement.
			case 5: {
				if (this.stepPhase == 0) {
					this.stepPhase = 1;
					if (this.actorSprite != null) {
						if (this.dashSeq.length != 1) {
							if (this.frameIndex > 0) {
								// For a multi-frame dash, each frame after the first moves by an
								// equal share of the total offset. With 4 frames and rangeX 90,
								// frames 1 to 3 each move 30, so the total is 90.
								this.moveBy(this.rangeX / (this.dashSeq.length - 1), this.rangeY / (this.dashSeq.length - 1));
							}

							this.actorSprite.setActionIndex(this.dashSeq[this.frameIndex]);
						}

						if (this.skillEffect != null) {
							this.skillEffect.setActionIndex(this.auxSeqA[this.frameIndex]);
						}
					}
				}

				if (this.dashSeq.length == 1) {
					// For a single-frame dash, stepPhase is 1 after entry, and the post-increment
					// passes the test at 1, 2 and 3. That gives exactly three moves. With rangeX
					// 90 and rangeY 45, the hero moves 30 three times on x and 15 three times on
					// y.
					if (this.stepPhase++ < 4) {
						this.moveBy(this.rangeX / 3, this.rangeY / 3);
					}
				}

				// advance() runs here a second time in the same tick (it also ran at the top), and
				// its boolean result ends the dash frame.
				if (this.actorSprite.advance()) {
					++this.frameIndex;
					this.stepPhase = 0;
					if (this.frameIndex >= this.dashSeq.length) {
						this.setFrameIndex(0);
						this.resetToIdle(0);
						this.frameIndex = 0;
					}
				}
				break;
			}
			// Mirrors state 5 and moves the hero back by the same range.
			case 6: {
				if (this.stepPhase == 0) {
					this.stepPhase = 1;
					if (this.actorSprite != null) {
						if (this.jumpSeq.length != 1 && this.frameIndex > 0) {
							this.moveBy(-this.rangeX / (this.jumpSeq.length - 1), -this.rangeY / (this.jumpSeq.length - 1));
						}

						this.actorSprite.setActionIndex(this.jumpSeq[this.frameIndex]);
					}

					if (this.skillEffect != null) {
						this.skillEffect.setActionIndex(this.auxSeqB[this.frameIndex]);
					}
				}

				if (this.jumpSeq.length == 1) {
					// This mirrors the dash in reverse. Three moves of -rangeX/3 and -rangeY/3
					// bring the hero back along the dash path.
					if (this.stepPhase++ < 4) {
						// Java division truncates toward zero, so with rangeX 100 the dash moves
						// 33 three times (99) and this moves -33 three times, ending exactly where
						// the dash began.
						this.moveBy(-this.rangeX / 3, -this.rangeY / 3);
					}
				}

				if (this.actorSprite.advance()) {
					++this.frameIndex;
					this.stepPhase = 0;
					// Each finished return frame also calls resetModifiers, but only while an
					// effect sprite exists.
					if (this.skillEffect != null) {
						this.resetModifiers();
					}

					if (this.frameIndex >= this.jumpSeq.length) {
						this.setFrameIndex(0);
						this.resetToIdle(0);
						this.frameIndex = 0;
					}
				}
				break;
			}
			// Loops walkSeq[0] and advances the body once more each tick. State 3 sends the hero
			// here at 0 HP. The effect sprite is dropped the first time the action is switched,
			// and onDraw skips sprite 159 in this state.
			case 7: {
				if (this.actorSprite.getActionIndex() != this.walkSeq[0]) {
					if (this.skillEffect != null) {
						this.skillEffect = null;
					}

					this.actorSprite.setActionIndex(this.walkSeq[0]);
				}

				this.actorSprite.advance();
				break;
			}
			// A pure wait. Entered with stepPhase 0, it counts up to 16 over 16 ticks, then
			// returns to state 0 with stepPhase cleared.
			case 8: {
				++this.stepPhase;
				if (this.stepPhase > 15) {
					this.setFrameIndex(0);
					this.stepPhase = 0;
				}
				break;
			}
			// Combo state. Nothing happens until setComboActive(true). The body track steps
			// through castFrames by frameIndex. The effect track steps through comboEffectSeq by
			// comboIndex, starting each action when hitTimer reaches 0 and moving to the next as
			// soon as one finishes.
			case 10: {
				if (this.comboActive) {
					if (this.stepPhase == 0) {
						this.stepPhase = 1;
						if (this.castFrames.length != 0) {
							this.actorSprite.setActionIndex(this.castFrames[this.frameIndex]);
						}
					}

					if (this.actorSprite.isFinished()) {
						++this.frameIndex;
						this.stepPhase = 0;
						if (this.frameIndex >= this.castFrames.length) {
							this.actorSprite.setActionIndex(this.attackSeq[0]);
							this.frameIndex = 0;
							this.stepPhase = 20;
						}
					}

					// 特效等待计时未结束时本帧不再处理
					if (this.hitTimer > 0) {
						--this.hitTimer;
						break;
					}

					if (this.hitTimer == 0) {
						this.hitTimer = -1;
						if (this.skillEffect != null && this.comboEffectSeq.length != 0) {
							this.skillEffect.setActionIndex(this.comboEffectSeq[this.comboIndex]);
						}
					}

					if (this.skillEffect != null) {
						if (this.skillEffect.isFinished()) {
							++this.comboIndex;
							this.hitTimer = 0;
							if (this.comboIndex >= this.comboEffectSeq.length) {
								this.skillEffect.setActionIndex(this.effectSeq[0]);
								this.hitTimer = -20;
								this.comboIndex = 0;
							}
						}
					} else {
						this.hitTimer = -20;
					}

					// Combo mode ends only when both tracks are done. The body sets stepPhase to
					// 20 after the last castFrames action. The effect sets hitTimer to -20 after its
					// last comboEffectSeq action, or at once when there is no skillEffect.
					if (this.stepPhase == 20 && this.hitTimer == -20) {
						this.setFrameIndex(0);
						this.stepPhase = 0;
						this.hitTimer = 0;
						this.resetModifiers();
						this.comboActive = false;
					}
				}
				break;
			}
			// Plays finishSeq once, then returns to state 0.
			case 11: {
				if (this.stepPhase == 0) {
					this.stepPhase = 1;
					// Sequences are reloaded for the current stateId and variant before the finish
					// action is chosen, so the action plays on the sprite loadSprite put in place.
					this.loadSpriteSequences();
					if (this.actorSprite != null) {
						this.actorSprite.setActionIndex(this.finishSeq[this.frameIndex]);
					}
				}

				if (this.actorSprite.isFinished()) {
					this.stepPhase = 0;
					++this.frameIndex;
					if (this.frameIndex >= this.finishSeq.length) {
						this.setFrameIndex(0);
						this.resetToIdle(0);
						this.frameIndex = 0;
					}
				}
				break;
			}
			// Plays deathSeq with auxSeqE once, then returns to state 0 like the other one-shot
			// states.
			case 12: {
				if (this.stepPhase == 0) {
					this.stepPhase = 1;
					if (this.actorSprite != null) {
						this.actorSprite.setActionIndex(this.deathSeq[this.frameIndex]);
					}

					if (this.skillEffect != null) {
						this.skillEffect.setActionIndex(this.auxSeqE[this.frameIndex]);
					}
				}

				if (this.actorSprite.isFinished()) {
					this.stepPhase = 0;
					++this.frameIndex;
					if (this.frameIndex >= this.deathSeq.length) {
						this.setFrameIndex(0);
						this.resetToIdle(0);
						this.frameIndex = 0;
					}
				}
				break;
			}
			// Plays stanceSeq with standSeq once, then returns to state 0.
			case 13: {
				if (this.stepPhase == 0) {
					this.stepPhase = 1;
					if (this.actorSprite != null) {
						this.actorSprite.setActionIndex(this.stanceSeq[this.frameIndex]);
					}

					if (this.skillEffect != null) {
						this.skillEffect.setActionIndex(this.standSeq[this.frameIndex]);
					}
				}

				if (this.actorSprite.isFinished()) {
					this.stepPhase = 0;
					++this.frameIndex;
					if (this.frameIndex >= this.stanceSeq.length) {
						this.setFrameIndex(0);
						this.resetToIdle(0);
						this.frameIndex = 0;
					}
				}
			}
		}

	}

	/**
	 * 重置到待机动作的辅助方法
	 */
	private void resetToIdle(int unused) {
		// The argument is ignored. This puts the body on attackSeq[0] and the effect on
		// effectSeq[0], which is what state 0 then loops, so attackSeq must hold at least one
		// entry.
		this.actorSprite.setActionIndex(this.attackSeq[0]);
		if (this.skillEffect != null) {
			this.skillEffect.setActionIndex(this.effectSeq[0]);
		}

	}

	/**
	 * 设置组合攻击激活状态
	 */
	public final void setComboActive(boolean active) {
		// State 10 stays idle until this is true, and clears it when both the body and effect
		// tracks have finished.
		this.comboActive = active;
	}

	/**
	 * 设置特效每步漂移量
	 */
	public final void setStep(int x, int y) {
		// onDraw adds these amounts to offsetX and offsetY once per drift step.
		this.deltaX = x;
		this.deltaY = y;
	}

	/**
	 * 设置移动方式
	 */
	public final void setMoveMode(int mode) {
		this.moveMode = mode;
	}

	/**
	 * 设置移动速度
	 */
	public final void setMoveSpeed(int x, int y) {
		this.moveSpeedX = x;
		this.moveSpeedY = y;
	}

	/**
	 * 设置外形
	 */
	public final void setShape(int shape) {
		this.shapeId = shape;
	}

	/**
	 * 设置头顶标记显示
	 */
	public final void setAuraVisible(boolean visible) {
		this.auraVisible = visible;
	}

	/**
	 * 每帧绘制主角
	 */
	public final void onDraw() {
		// Each timer counts down once per call. A timer that reaches exactly 0 fires once and is
		// set to -1, so it does not repeat; values below 0 are left alone.
		if (this.moveTimer > 0) {
			--this.moveTimer;
		}

		if (this.biasTimer > 0) {
			--this.biasTimer;
		}

		if (this.stepDelay > 0) {
			--this.stepDelay;
		}

		// With moveTimer 3, the third call brings it to 0, and the hero is moved by (rangeX,
		// rangeY) once.
		if (this.moveTimer == 0) {
			this.moveTimer = -1;
			this.moveBy(this.rangeX, this.rangeY);
		}

		if (this.biasTimer == 0) {
			this.biasTimer = -1;
			this.addBias(this.scaleX, this.scaleY);
		}

		if (this.stepDelay == 0 && this.hitTimer <= 0) {
			// The post-decrement means stepCount values of n give n drift steps. Drift is held back
			// while hitTimer is positive.
			if (this.stepCount-- > 0) {
				this.offsetX += this.deltaX;
				this.offsetY += this.deltaY;
			}
		}

		// When shifted is set, the whole figure is drawn 30 pixels to the left, because shakeX is
		// added to every x below.
		if (this.shifted) {
			this.shakeX = -30;
		} else {
			this.shakeX = 0;
		}

		if (this.actorSprite != null) {
			if (this.skillEffect != null) {
				// The effect is drawn at the hero position plus the drift offset. The body passes
				// 1000 as the last argument for kindThree and 2000 for the other kinds.
				this.skillEffect.draw(this.baseX + this.moveX + this.shakeX + this.offsetX, this.baseY + this.moveY + this.offsetY, 2000);
			}

			if (this.stateId == kindThree) {
				this.actorSprite.draw(this.baseX + this.moveX + this.shakeX, this.baseY + this.moveY, 1000);
			} else {
				this.actorSprite.draw(this.baseX + this.moveX + this.shakeX, this.baseY + this.moveY, 2000);
			}

			// Sprite 159 is queued at the hero position in every state except 7.
			if (this.getFrameIndex() != 7) {
				DrawQueue.queueTransformedSprite(159, this.baseX + this.moveX + this.shakeX, this.baseY + this.moveY, 3, 0, 10);
			}
		} else if (this.baseName != null) {
			short imageIndex = DrawQueue.findIndex(this.baseName);
			DrawQueue.queueWholeSprite(imageIndex, this.baseX + this.moveX + this.shakeX, this.baseY + this.moveY, 33);
		}

		// 绘制飘出的伤害数字
		if (this.waitTicks <= 0) {
			this.updateEffects();
		}

		// Buff icons are skipped when the battle mode is 1.
		if (this.actorSprite != null && BeginMidlet.battleCanvas.getMode() != 1) {
			this.drawBuffIcons(this.baseX + this.moveX + this.shakeX, this.baseY + this.moveY - this.actorSprite.getHeight() - 10);
		}

		// The mark is shifted left by 10 for kindTwo and by 4 for kindThree. Variant 0 passes 0 as
		// the fourth argument and other variants pass 15, for the same image 327.
		if (this.auraVisible) {
			int shift = 0;
			if (this.stateId == kindTwo) {
				shift = -10;
			} else if (this.stateId == kindThree) {
				shift = -4;
			}

			if (this.variant == 0) {
				DrawQueue.queueSprite(327, this.baseX + this.moveX + this.shakeX + shift, this.baseY + this.moveY - this.actorSprite.getHeight() - 10, 0, 0, 15, 15, 20);
			} else {
				DrawQueue.queueSprite(327, this.baseX + this.moveX + this.shakeX + shift, this.baseY + this.moveY - this.actorSprite.getHeight() - 10, 15, 0, 15, 15, 20);
			}
		}

	}

	/**
	 * 升级直到达到目标等级
	 */
	public final void advanceFrames(int targetLevel) {
		// Calls levelUp once for each level from the current one to targetLevel; a target at or
		// below the current level does nothing. Because levelUp stops raising level at 80, going
		// from level 78 to a target of 82 runs four times: level ends at 80 and stats grow four
		// times.
		for (int lv = this.level; lv < targetLevel; ++lv) {
			this.levelUp();
		}

	}

	/**
	 * 增减经验，带上限
	 */
	public static void addExp(int amount) {
		expPool += amount;
		// Only the upper bound of 999999 is enforced. A large negative amount can take expPool below
		// zero.
		if (expPool > 999999) {
			expPool = 999999;
		}
	}

	/**
	 * There is no cap here, so expPool can pass 999999 through this path.
	 */
	public static void addExpUnclamped(int amount) {
		expPool += amount;
	}

	/**
	 * 角色升级，按角色类型成长属性并回满HP/MP
	 */
	public final void levelUp() {
		// Growth uses the new level and getId() rather than stateId. An id that matches none of
		// the three kinds gets no HP or MP growth but still gets the shared stat growth. For
		// kindOne going from 9 to 10: maxHp +14 (9 + 4 + 1), maxMp +6, spirit +12, agility +5,
		// attackPower +12, defense +5.
		if (this.level < 80) {
			++this.level;
		}

		if (this.getId() == kindOne) {
			this.maxHp += 9 + (this.level / 5 << 1) + this.level / 6;
			this.maxMp += 4 + this.level / 10 + this.level / 6;
		} else if (this.getId() == kindTwo) {
			this.maxHp += 8 + (this.level / 7 << 1) + this.level / 6;
			this.maxMp += 5 + this.level / 8 + this.level / 4;
		} else if (this.getId() == kindThree) {
			this.maxHp += 7 + (this.level / 9 << 1) + this.level / 7;
			this.maxMp += 6 + this.level / 7 + this.level / 4;
		}

		this.curHp = this.maxHp;
		this.curMp = this.maxMp;
		this.spirit += 8 + (this.level / 10 << 1) + this.level / 4;
		this.agility += 4 + this.level / 10;
		this.attackPower += 8 + (this.level / 10 << 1) + this.level / 4;
		this.defense += 4 + this.level / 10;
	}

	/**
	 * 获取装备栏中所有装备的名字列表，格式"+等级 名字"
	 */
	public final String[] getEquipmentNames() {
		// Gives one string per slot: "无" for an empty slot, otherwise the name with a "+tier "
		// prefix when tier is above 0. Slot 0 takes its name from WeaponInfo and the other slots
		// from EquipItem, so a tier-2 weapon reads "+2 " plus its name.
		String[] names = new String[this.equipment.length];

		for (int i = 0; i < names.length; ++i) {
			String prefix = "";
			String label;
			if (this.equipment[i] == null) {
				label = "无";
			} else {
				int tier;
				if ((tier = this.equipment[i].getTier()) > 0) {
					prefix = "+" + tier + " ";
				}

				if (i == 0) {
					label = prefix + WeaponInfo.getName(this.equipment[i].getItemId());
				} else {
					label = prefix + EquipItem.getItemName(this.equipment[i].getItemId());
				}
			}

			names[i] = label;
		}

		return names;
	}

	/**
	 * 获取装备栏
	 */
	public final ItemBase[] getEquipment() {
		// Returns the array itself, so writes through it skip the stat changes that the equip and
		// unequip methods make.
		return this.equipment;
	}

	/**
	 * 获取武器背包
	 */
	public static ItemTable getWeaponBag() {
		return weaponBag;
	}

	/**
	 * 获取装备背包
	 */
	public static ItemTable getEquipBag() {
		return equipBag;
	}

	/**
	 * 获取技能列表
	 */
	public final KeyedValueList getSkills() {
		return this.skills;
	}

	/**
	 * 装备防具到对应部位
	 * 检查职业限制后装备，更新HP/MP及各项加成
	 */
	public final void equipArmor(EquipItem item) {
		// parseGrade selects the slot grade-2. Slot 0 holds the weapon, so with the five-slot
		// equipment array grades 3..6 are the valid range.
		int grade = EquipItem.parseGrade(item.getItemId());
		// A grade outside 3 to 6 passes this check but changes nothing and shows no message.
		if (canEquip(item.getItemId())) {
			// oldHp and oldMp are taken before the old item is removed. curHp is raised to the new
			// maximum only if it was already at or above it. At 100 of 100 HP, swapping a +50 item
			// for a +20 item gives maxHp 70, and because 100 is at least 70, curHp becomes 70.
			// Adding a +20 item at 100 of 100 gives maxHp 120 and leaves curHp at 100.
			int oldHp = this.curHp;
			int oldMp = this.curMp;
			if (grade >= 3 && grade <= 6) {
				// 如果该部位已有装备，先卸下
				if (this.equipment[grade - 2] != null) {
					this.unequipArmor((EquipItem)this.equipment[grade - 2]);
				}

				this.equipment[grade - 2] = item;
				if (item != null) {
					this.maxHp += item.hp;
					if (oldHp >= this.maxHp) {
						this.curHp = this.maxHp;
					}

					this.maxMp += item.spirit;
					if (oldMp >= this.maxMp) {
						this.curMp = this.maxMp;
					}

					// Each item field goes to the adder shown here. unequipArmor subtracts exactly
					// the same pairs, so the two lists must stay in step.
					this.addSpeedBonus(item.defense);
					this.addSpeed(item.immortalDefense);
					this.addAttack(item.critical);
					this.addCritical(item.agility);
					this.addResist(item.stepSpeed);

					// 处理附加属性
					if (item.getSkills().length > 0) {
						int count = item.getSkills().length;
						int[] extras = item.getSkills();

						for (int i = 0; i < count; ++i) {
							int hardness = MaterialLookup.getMaterialHardness(extras[i]);
							if (hardness == 1) {
								int attr = MaterialLookup.getKind(extras[i]);
								if (attr == 1) {
									this.addAttack(MaterialLookup.getMaterialAmount(extras[i]));
								} else if (attr == 2) {
									this.addMaxHp(MaterialLookup.getMaterialAmount(extras[i]));
								} else if (attr == 3) {
									this.addMaxMp(MaterialLookup.getMaterialAmount(extras[i]));
								} else if (attr == 4) {
									this.addSpeedBonus(MaterialLookup.getMaterialAmount(extras[i]));
								} else if (attr == 5) {
									this.addSpeed(MaterialLookup.getMaterialAmount(extras[i]));
								}
							}
						}
					}
				}

			}
		} else {
			BeginMidlet.showMessage("主角类型不匹配", 0, 500);
		}
	}

	/**
	 * 装备武器
	 * 检查职业限制后装备，更新精炼数值和附加属性
	 */
	public final void equipWeapon(WeaponInfo weapon) {
		// The weapon's restriction must equal stateId % 101. For kindTwo, 102 % 101 = 1, so only
		// restriction-1 weapons pass.
		int restriction = WeaponInfo.getRestriction(weapon.getItemId());
		if (restriction != this.stateId % 101) {
			BeginMidlet.showMessage("主角类型不匹配", 0, 500);
		} else {
			if (restriction != -1) {
				if (this.equipment[0] != null) {
					this.unequipWeapon((WeaponInfo)this.equipment[0]);
				}

				this.equipment[0] = weapon;
				// The weapon is reloaded from its id before its values are read. weaponAttack and
				// weaponMagic are replaced, not added to.
				weapon.load(weapon.getItemId());
				this.weaponAttack = weapon.getAttack();
				this.weaponMagic = weapon.getMagicAttack();
				if (weapon.getSkills().length > 0) {
					int count = weapon.getSkills().length;
					int[] extras = weapon.getSkills();

					for (int i = 0; i < count; ++i) {
						// Only hardness-0 materials affect weapons. Kinds 1 to 4 add to the four
						// element bonuses, kind 5 adds to both attack values, and kinds 6 and 7
						// set the ignore flags.
						int hardness = MaterialLookup.getMaterialHardness(extras[i]);
						if (hardness == 0) {
							int attr = MaterialLookup.getKind(extras[i]);
							if (attr != 0) {
								if (attr == 1) {
									this.addLightBonus(MaterialLookup.getMaterialAmount(extras[i]));
								} else if (attr == 2) {
									this.addDarkBonus(MaterialLookup.getMaterialAmount(extras[i]));
								} else if (attr == 3) {
									this.addWaterBonus(MaterialLookup.getMaterialAmount(extras[i]));
								} else if (attr == 4) {
									this.addFireBonus(MaterialLookup.getMaterialAmount(extras[i]));
								} else if (attr == 5) {
									this.weaponAttack += MaterialLookup.getMaterialAmount(extras[i]);
									this.weaponMagic += MaterialLookup.getMaterialAmount(extras[i]);
								} else if (attr == 6) {
									this.ignoreDefense = true;
								} else if (attr == 7) {
									this.ignoreMagic = true;
								}
							}
						}
					}
				}

			}
		}
	}

	/**
	 * The element bonuses are plain running totals. unequipWeapon sets them back to zero by
	 * subtracting their current values.
	 */
	public final void addLightBonus(int delta) {
		this.lightBonus += delta;
	}

	public final void addDarkBonus(int delta) {
		this.darkBonus += delta;
	}

	public final void addWaterBonus(int delta) {
		this.waterBonus += delta;
	}

	public final void addFireBonus(int delta) {
		this.fireBonus += delta;
	}

	/**
	 * 卸下防具
	 * 移除对应部位装备，还原HP/MP及各项加成
	 */
	public final void unequipArmor(EquipItem item) {
		// The slot comes from grade - 2, and nothing happens unless that slot holds an item with
		// the same id. The values subtracted are those of the item passed in, and curHp and curMp
		// are clamped down to the new maximums.
		int grade = EquipItem.parseGrade(item.getItemId());
		if (this.equipment[grade - 2] != null) {
			if (item.getItemId() == this.equipment[grade - 2].getItemId()) {
				this.maxHp -= item.hp;
				if (this.curHp > this.maxHp) {
					this.curHp = this.maxHp;
				}

				this.maxMp -= item.spirit;
				if (this.curMp > this.maxMp) {
					this.curMp = this.maxMp;
				}

				this.addSpeedBonus(-item.defense);
				this.addSpeed(-item.immortalDefense);
				this.addAttack(-item.critical);
				this.addCritical(-item.agility);
				this.addResist(-item.stepSpeed);
				this.equipment[grade - 2] = null;

				// 移除附加属性
				if (item.getSkills().length > 0) {
					int count = item.getSkills().length;
					int[] extras = item.getSkills();

					for (int i = 0; i < count; ++i) {
						// Only extras with hardness 1 were applied by equipArmor.
						if (MaterialLookup.getMaterialHardness(extras[i]) != 1) {
							continue;
						}
						int attr = MaterialLookup.getKind(extras[i]);
						if (attr == 1) {
							this.addAttack(-MaterialLookup.getMaterialAmount(extras[i]));
						} else if (attr == 2) {
							this.addMaxHp(-MaterialLookup.getMaterialAmount(extras[i]));
						} else if (attr == 3) {
							this.addMaxMp(-MaterialLookup.getMaterialAmount(extras[i]));
						} else if (attr == 4) {
							this.addSpeedBonus(-MaterialLookup.getMaterialAmount(extras[i]));
						} else if (attr == 5) {
							this.addSpeed(-MaterialLookup.getMaterialAmount(extras[i]));
						}
					}
				}

			}
		}
	}

	/**
	 * 卸下武器
	 * 还原精炼数值和附加属性
	 */
	public final void unequipWeapon(WeaponInfo weapon) {
		// Acts only when slot 0 holds a weapon with the same id. The weapon is reloaded so its
		// extras list matches its id before the bonuses are undone.
		if (this.equipment[0] != null) {
			if (this.equipment[0].getItemId() == weapon.getItemId()) {
				weapon.load(weapon.getItemId());
				this.weaponAttack = 0;
				this.weaponMagic = 0;
				this.equipment[0] = null;
				if (weapon.getSkills().length > 0) {
					int count = weapon.getSkills().length;
					int[] extras = weapon.getSkills();

					for (int i = 0; i < count; ++i) {
						int hardness = MaterialLookup.getMaterialHardness(extras[i]);
						if (hardness == 0) {
							int attr = MaterialLookup.getKind(extras[i]);
							if (attr != 0) {
								if (attr == 1) {
									// Each of these removes the whole accumulated weapon bonus of
									// that kind, not just this extra's amount. attr 5 needs no undo
									// here because weaponAttack and weaponMagic were already
									// zeroed.
									this.addLightBonus(-this.lightBonus);
								} else if (attr == 2) {
									this.addDarkBonus(-this.darkBonus);
								} else if (attr == 3) {
									this.addWaterBonus(-this.waterBonus);
								} else if (attr == 4) {
									this.addFireBonus(-this.fireBonus);
								} else if (attr != 5) {
									if (attr == 6) {
										this.ignoreDefense = false;
									} else if (attr == 7) {
										this.ignoreMagic = false;
									}
								}
							}
						}
					}
				}

			}
		}
	}

	/**
	 * 添加效果到队列
	 */
	public final void addEffect(int id) {
		// Builds a PhysicRecord from the id and appends it at the tail. effectList must already
		// exist, so initialize or reset must have run.
		PhysicRecord entry = new PhysicRecord();
		entry.load(id);
		this.effectList.addElement(entry);
	}

	/**
	 * 获取队列头部效果
	 */
	public final PhysicRecord peekEffect() {
		// Returns the head without removing it. On an empty list, Vector.elementAt(0) throws
		// ArrayIndexOutOfBoundsException.
		return (PhysicRecord)this.effectList.elementAt(0);
	}

	/**
	 * 清空效果队列
	 */
	public final void clearEffects() {
		if (this.effectList.size() > 0) {
			this.effectList.removeAllElements();
		}
	}

	/**
	 * 释放所有资源
	 */
	public final void release() {
		// Sets skillQueue and effectList to null and empties every sequence. initialize or reset
		// must run before this hero is used again.
		this.skillQueue.removeAllElements();
		this.effectList.removeAllElements();
		this.skillQueue = null;
		this.effectList = null;
		this.pathSteps = new int[0];
		this.clearBuffs();
		this.setHpChange(0);
		this.baseName = null;
		this.actorSprite = null;
		this.skillEffect = null;
		this.effectQueue = new int[0];
		this.stanceSeq = new byte[0];
		this.attackSeq = new byte[0];
		this.dashSeq = new byte[0];
		this.jumpSeq = new byte[0];
		this.castSeq = new byte[0];
		this.guardSeq = new byte[0];
		this.castFrames = new byte[0];
		this.hitSeq = new byte[0];
		this.deathSeq = new byte[0];
		this.idleSeq = new byte[0];
		this.walkSeq = new byte[0];
		this.specialSeq = new byte[0];
		this.backSeq = new byte[0];
		this.finishSeq = new byte[0];
		this.standSeq = new byte[0];
		this.effectSeq = new byte[0];
		this.auxSeqA = new byte[0];
		this.auxSeqB = new byte[0];
		this.auxSeqC = new byte[0];
		this.auxSeqD = new byte[0];
		this.comboEffectSeq = new byte[0];
		this.auxSeqE = new byte[0];
		this.auxSeqF = new byte[0];
		this.auxSeqG = new byte[0];
		this.resetBars();
	}

	/**
	 * 从主角数据库中查找指定字段值
	 */
	private static String lookupDb(String key, int column) {
		// 懒加载数据库
		if (gameDb == null) {
			// The table is loaded on first use into the static gameDb and shared by all heroes. If
			// loading throws, the stack trace is printed and gameDb stays null.
			try {
				gameDb = ResourceTable.load("/gamedb/zhujue.db");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String[] row;
		// Returns the given column of the row whose key matches, or null when no row has that key.
		if ((row = gameDb.getRowByKey(key)) != null) {
			return row[column];
		} else {
			return null;
		}
	}

	/**
	 * 切换造型
	 * 0 -> 1, 1 -> 0
	 */
	public final void toggleVariant() {
		// Any non-zero variant becomes 0. The sprites do not change until loadSpriteSequences runs
		// again, for example on initialize or on entering state 11.
		if (this.variant == 0) {
			this.variant = 1;
		} else {
			this.variant = 0;
		}

		this.auraVisible = false;
	}

	/**
	 * 遗忘技能
	 */
	public final void forgetSkill(int skillId) {
		// Only a skill whose type code equals this hero's stateId is removed. Others are ignored
		// without a message, and learnSkill applies the same check before adding.
		if (SkillTable.getSkillTypeCode(skillId) == this.stateId) {
			this.skills.remove(skillId, 1);
		}

	}

	/**
	 * 学会技能
	 */
	public final void learnSkill(int skillId) {
		if (SkillTable.getSkillTypeCode(skillId) == this.stateId) {
			this.skills.put(skillId, 1);
		}

	}

	/**
	 * 使用道具
	 * 解析恢复数值（带%为按上限百分比），按类型恢复HP/MP
	 */
	public final void useItem(int itemId) {
		// The effect value is split at '%' characters, and only the first piece is used as the
		// amount. "30%" gives "30" with percent set; "150" gives "150" as a flat amount.
		int effectType = PhysicRecord.getType(itemId);
		String formula = PhysicRecord.getEffectValue(itemId);
		Vector parts = new Vector();
		int start = 0;
		int length = formula.length();
		this.savedHp = this.curHp;
		this.savedMp = this.curMp;
		boolean percent = false;

		int i;
		for (i = 0; i < length; ++i) {
			if (formula.charAt(i) == '%') {
				percent = true;
				if (i - start >= 1) {
					parts.addElement(formula.substring(start, i));
				}

				start = i + 1;
			} else if (i == length - 1) {
				parts.addElement(formula.substring(start, length));
			}
		}

		String[] values = new String[parts.size()];

		for (i = 0; i < values.length; ++i) {
			values[i] = (String)parts.elementAt(i);
		}

		int amount = Integer.parseInt(values[0]);
		if (effectType == 0) {
			// HP恢复
			if (this.curHp == this.maxHp) {
				// If HP is already full, the method returns here and the item is not used up.
				BeginMidlet.showMessage("气血已满", 50, 50);
				return;
			}

			if (percent) {
				// A percent amount is taken from the maximum: 30% of maxHp 250 adds 30 * 250 / 100
				// = 75, and the result is then capped at maxHp.
				this.curHp += amount * this.maxHp / 100;
			} else {
				this.curHp += amount;
			}

			if (this.curHp > this.maxHp) {
				this.curHp = this.maxHp;
			}
		} else if (effectType == 1) {
			// HP+MP双恢复
			if (this.curHp == this.maxHp && this.curMp == this.maxMp) {
				BeginMidlet.showMessage("没有使用的必要", 50, 500);
				return;
			}

			if (percent) {
				this.curHp += amount * this.maxHp / 100;
				this.curMp += amount * this.maxMp / 100;
			} else {
				this.curHp += amount;
				this.curMp += amount;
			}

			if (this.curHp > this.maxHp) {
				this.curHp = this.maxHp;
			}

			if (this.curMp > this.maxMp) {
				this.curMp = this.maxMp;
			}
		} else if (effectType == 2) {
			// MP恢复
			if (this.curMp == this.maxMp) {
				BeginMidlet.showMessage("灵气已满", 50, 500);
				return;
			}

			if (percent) {
				this.curMp += amount * this.maxMp / 100;
			} else {
				this.curMp += amount;
			}

			if (this.curMp > this.maxMp) {
				this.curMp = this.maxMp;
			}
		}

		// The item is removed only on paths that did not return early. An effectType other than 0,
		// 1 or 2 changes nothing but still uses up one unit.
		sharedMedicines.remove(itemId, 1);
	}

	/**
	 * 从另一个角色复制动作序列
	 */
	public final void copyFrom(Hero other) {
		// Copies the array references for eleven body sequences, so both heroes share the same
		// arrays. specialSeq, finishSeq, the effect sequences and the sprites are not copied.
		this.stanceSeq = other.stanceSeq;
		this.attackSeq = other.attackSeq;
		this.dashSeq = other.dashSeq;
		this.jumpSeq = other.jumpSeq;
		this.castSeq = other.castSeq;
		this.guardSeq = other.guardSeq;
		this.hitSeq = other.hitSeq;
		this.deathSeq = other.deathSeq;
		this.idleSeq = other.idleSeq;
		this.walkSeq = other.walkSeq;
		this.backSeq = other.backSeq;
	}

	/**
	 * 判断主角是否可装备指定物品
	 */
	public final boolean canEquip(int itemId) {
		// Restriction 0 allows any hero. Restrictions 1, 2 and 3 allow only kindOne, kindTwo and
		// kindThree in turn, and restriction 4 allows every stateId except kindOne. Any other
		// restriction value returns false.
		int restriction;
		if ((restriction = EquipItem.getRestriction(itemId)) == 0) {
			return true;
		} else if (restriction == 1) {
			if (this.stateId == kindOne) {
				return true;
			}
		} else if (restriction == 2) {
			if (this.stateId == kindTwo) {
				return true;
			}
		} else if (restriction == 3) {
			if (this.stateId == kindThree) {
				return true;
			}
		} else if (restriction == 4 && this.stateId != kindOne) {
			return true;
		}

		return false;
	}
}
