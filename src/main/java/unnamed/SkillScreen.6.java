package unnamed;

import basic.BeginMidlet;

public final class SkillScreen extends SceneNode implements TimedCallback
{

	public int state = 0, mode = 0;
	public Hero[] items;
	public Hero hero;
	private ListMenu confirmBox;

	public FrameSkin actionMenu;
	public Sprite scrollBar, confirmMenu;
	private boolean awaitingConfirm = false;
	private int[] equippedSkills = new int[0];

	public int selectedSlot = -1;
	private int focusRow;
	private int delay = 0;
	private boolean yesSelected;
	private int upgradeCost;
	public boolean detailOpen;
	public int panelX, panelY, panelWidth, panelHeight;

	private int[] slotCounts;
	private int[] slotItemIds;
	private int formulaId;
	private int pageIndex;

	private boolean detailShown;
	private boolean blockInput;
	private String description;
	public static int[] expTable;
	public int bodyWidth;
	public int bodyHeight;

	private void drawMemberSlots() {

		final int frameWidth = DrawQueue.getImageWidth(284);
		final int frameHeight = DrawQueue.getImageHeight(284);
		final int rightColWidth = DrawQueue.getImageWidth(296);
		final int barHeight = DrawQueue.getImageHeight(314);
		final int barWidth = DrawQueue.getImageWidth(314);
		final int iconHeight = DrawQueue.getImageHeight(322);
		DrawQueue.getImageWidth(322);
		// Three rows share the panel height minus a 20 px margin; a panelHeight of 200 gives
		// rowHeight 60.
		final int rowHeight = (this.panelHeight - 20) / 3;
		final int panelRightX = this.panelX + this.panelWidth - 15
				- rightColWidth - frameWidth;
		// Centres the member frame vertically inside the first row, plus a 10 px top margin.
		int panelTopY = this.panelY + (rowHeight - frameHeight) / 2 + 10;

		// highlight the selected member (mode 0) or the focused row (other modes)
		for (int row = 0; row < 3; row++) {
			if (this.mode >= 0) {
				int highlightRow = -1;
				if (this.mode == 0) {
					if (row == this.selectedSlot) {
						highlightRow = this.selectedSlot;
					}
				} else if (row == this.focusRow) {
					highlightRow = this.focusRow;
				}

				if (highlightRow >= 0) {
					DrawQueue.queueSpriteCentered(313, panelRightX + 15, panelTopY + highlightRow * rowHeight + 2, 20);
					DrawQueue.queueSpriteCentered(313, panelRightX + 15, panelTopY + highlightRow * rowHeight + 2 + DrawQueue.getImageHeight(313), 20);
				}
			}
		}

		if (this.items.length >= 1) {
			int frameImage;
			int iconColumn;
			// Kind picks both the frame image and the 17 px wide column of icon strip 322; a
			// column of 2 gives a source x of 34.
			if (this.items[0].getKind() == 101) {
				frameImage = 285;
				iconColumn = 1;
			} else if (this.items[0].getKind() == 102) {
				frameImage = 286;
				iconColumn = 0;
			} else {
				frameImage = 284;
				iconColumn = 2;
			}

			DrawQueue.queueSpriteCentered(frameImage, panelRightX, panelTopY, 20);
			DrawQueue.queueSpriteCentered(314, this.panelX + 10, panelTopY, 20);
			DrawQueue.queueSpriteScaled(314, this.panelX + 10, panelTopY + barHeight, 20, 1, 2000);
			DrawQueue.queueSpriteCentered(315, this.panelX + 10, panelTopY + (barHeight << 1) - 14, 20);
			DrawQueue.queueSprite(322, this.panelX + 10 + (barWidth - 17) / 2, panelTopY + (frameHeight - iconHeight) / 2, iconColumn * 17, 0, 17, iconHeight, 20);
			int variant;
			// Variant 0 uses the left 15x15 cell of sprite 327, and any other variant uses the
			// right cell.
			if ((variant = this.items[0].getVariant()) == 0) {
				DrawQueue.queueSprite(327, this.panelX + 15, panelTopY, 0, 0, 15, 15, 20);
			} else {
				DrawQueue.queueSprite(327, this.panelX + 15, panelTopY, 15, 0, 15, 15, 20);
			}
		}

		if (this.items.length >= 2) {
			int frameImage;
			int iconColumn;
			if (this.items[1].getKind() == 101) {
				frameImage = 285;
				iconColumn = 1;
			} else if (this.items[1].getKind() == 102) {
				frameImage = 286;
				iconColumn = 0;
			} else {
				frameImage = 284;
				iconColumn = 2;
			}

			DrawQueue.queueSpriteCentered(frameImage, panelRightX, panelTopY + rowHeight, 20);
			DrawQueue.queueSpriteCentered(314, this.panelX + 10, panelTopY + rowHeight, 20);
			DrawQueue.queueSpriteScaled(314, this.panelX + 10, panelTopY + rowHeight + barHeight, 20, 1, 2000);
			DrawQueue.queueSpriteCentered(315, this.panelX + 10, panelTopY + rowHeight + (barHeight << 1) - 14, 20);
			DrawQueue.queueSprite(322, this.panelX + 10 + (barWidth - 17) / 2, panelTopY + rowHeight + (frameHeight - iconHeight) / 2, iconColumn * 17, 0, 17, iconHeight, 20);
			int variant;
			if ((variant = this.items[1].getVariant()) == 0) {
				DrawQueue.queueSprite(327, this.panelX + 15, panelTopY + rowHeight, 0, 0, 15, 15, 20);
			} else {
				DrawQueue.queueSprite(327, this.panelX + 15, panelTopY + rowHeight, 15, 0, 15, 15, 20);
			}
		}

		if (this.items.length >= 3) {
			int frameImage;
			int iconColumn;
			if (this.items[2].getKind() == 101) {
				frameImage = 285;
				iconColumn = 1;
			} else if (this.items[2].getKind() == 102) {
				frameImage = 286;
				iconColumn = 0;
			} else {
				frameImage = 284;
				iconColumn = 2;
			}

			DrawQueue.queueSpriteCentered(frameImage, panelRightX, panelTopY + (rowHeight << 1), 20);
			DrawQueue.queueSpriteCentered(314, this.panelX + 10, panelTopY + (rowHeight << 1), 20);
			DrawQueue.queueSpriteScaled(314, this.panelX + 10, panelTopY + (rowHeight << 1) + barHeight, 20, 1, 2000);
			DrawQueue.queueSpriteCentered(315, this.panelX + 10, panelTopY + (rowHeight << 1) + (barHeight << 1) - 14, 20);
			DrawQueue.queueSprite(322, this.panelX + 10 + (barWidth - 17) / 2, panelTopY + (rowHeight << 1) + (frameHeight - iconHeight) / 2, iconColumn * 17, 0, 17, iconHeight, 20);
			int variant;
			if ((variant = this.items[2].getVariant()) == 0) {
				DrawQueue.queueSprite(327, this.panelX + 15, panelTopY + (rowHeight << 1), 0, 0, 15, 15, 20);
			} else {
				DrawQueue.queueSprite(327, this.panelX + 15, panelTopY + (rowHeight << 1), 15, 0, 15, 15, 20);
			}
		}

		final int infoX = this.panelX + this.panelWidth - rightColWidth - 10;
		final int infoY = this.panelY + 20;

		DrawQueue.queueSpriteCentered(260, infoX, infoY + 3, 20);
		DrawQueue.queueSpriteScaled(260, infoX + 50, infoY + 3, 20, 2, 2000);
		// Falls back to the first member, so items must hold at least one entry here even though
		// the row drawing above checks the length.
		if (hero == null || detailOpen) {
			hero = items[0];
		}
		int heroVariant;
		if ((heroVariant = hero.getVariant()) == 0) {
			DrawQueue.queueSpriteCentered(303, infoX + 31, infoY + 3, 3);
		} else {
			DrawQueue.queueSpriteCentered(304, infoX + 31, infoY + 3, 3);
		}
		// Six slots with -1 for empty, so a skill list longer than six entries would overrun these
		// arrays.
		int[] skillIds = { -1, -1, -1, -1, -1, -1 };
		int[] skillLevels = { -1, -1, -1, -1, -1, -1 };
		if (hero.getVariant() == 0) {
			for (int i = 0; i < hero.listPassiveSkills().length; ++i) {
				skillIds[i] = hero.listPassiveSkills()[i];
				skillLevels[i] = hero.getSkills().getSkillLevel(hero.listPassiveSkills()[i]);
			}
		} else {
			for (int i = 0; i < hero.listActiveSkills().length; ++i) {
				skillIds[i] = hero.listActiveSkills()[i];
				skillLevels[i] = hero.getSkills().getSkillLevel(hero.listActiveSkills()[i]);
			}
		}
		for (int i = 0; i < 3; i++) {
			if (this.mode == 1 && this.selectedSlot == i) {
				UiUtil.drawPanel(290, infoX, infoY + 20 + i * 30, 112, 8);
			} else {
				UiUtil.drawPanel(291, infoX, infoY + 20 + i * 30, 112, 8);
			}
		}

		String descriptionText = "无";
		if (this.mode == 0) {
			descriptionText = "选择角色";
		}
		// Rows 0 to 2 are skill labels and row 3 is the form switch, so only the first four slots
		// are read.
		for (int i = 0; i < 4; i++) {
			String label = null;
			if (skillIds[i] == -1) {
				label = "无";
			} else {
				label = SkillTable.getName(skillIds[i]) + "(" + skillLevels[i] + ")";
			}
			if (this.mode == 1 && this.selectedSlot == i) {
				// the fourth row is the form switch, not a skill
				if (i == 3) {
					if (hero.getVariant() == 1) {
						descriptionText = "吐纳运功转化为武能形态。";
					} else {
						descriptionText = "吐纳运功转化为玄术形态。";
					}
				} else {
					// Stores the focused skill for the upgrade dialog further down in this same
					// pass, which reads formulaId. This must happen before that block runs.
					this.formulaId = skillIds[this.selectedSlot];
					DrawQueue.queueText(label, infoX + 56, infoY + 20 + i * 30
							+ (28 - ScreenCanvas.fontHeight) / 2, 17, 257, 2000);
					if (skillIds[i] != -1) {
						descriptionText = SkillTable.buildDescription(this.formulaId, skillLevels[this.selectedSlot]);
					} else {
						descriptionText = "无";
					}
				}
			} else if (i != 3) {
				DrawQueue.queueText(label, infoX + 56, infoY + 20 + i * 30
						+ (28 - ScreenCanvas.fontHeight) / 2, 17, 8646139, 2000);
			}
		}

		final int formIconWidth = DrawQueue.getImageWidth(326);
		final int formIconOffsetY = ScreenCanvas.canvasHeight / 3 + 9;
		// Sprite 326 holds six stacked frames. Variant 0 uses frame 1 when selected and frame 5
		// when not; other variants use frame 0 and frame 4.
		final int formIconFrameHeight = DrawQueue.getImageHeight(326) / 6;
		if (heroVariant == 0) {
			if (this.mode == 1 && this.selectedSlot == 3) {
				DrawQueue.queueSprite(326, this.panelX + this.panelWidth - 14, infoY + formIconOffsetY, 0, formIconFrameHeight, formIconWidth, formIconFrameHeight, 24);
			} else {
				DrawQueue.queueSprite(326, this.panelX + this.panelWidth - 14, infoY + formIconOffsetY, 0, formIconFrameHeight * 5, formIconWidth, formIconFrameHeight, 24);
			}
		} else if (this.mode == 1 && this.selectedSlot == 3) {
			DrawQueue.queueSprite(326, this.panelX + this.panelWidth - 14, infoY + formIconOffsetY, 0, 0, formIconWidth, formIconFrameHeight, 24);
		} else {
			DrawQueue.queueSprite(326, this.panelX + this.panelWidth - 14, infoY + formIconOffsetY, 0, formIconFrameHeight << 2, formIconWidth, formIconFrameHeight, 24);
		}

		final int boxX = infoX + 2;
		final int boxY = infoY + ScreenCanvas.canvasHeight / 4 + ScreenCanvas.canvasHeight / 6;
		final int boxWidth = rightColWidth - 10;
		final int boxHeight = this.panelY + this.panelHeight - infoY - ScreenCanvas.canvasHeight / 2 + 7;

		DrawQueue.queueRect(
				(byte) 1,
				boxX,
				boxY,
				boxWidth,
				boxHeight,
				true,
				0,
				2052717,
				2000
				);

		if (!detailShown) {
			UiUtil.drawTitledBubble(descriptionText, boxX + 4, boxY, boxWidth, boxHeight, 20, 5424589);
		}

		if (this.mode == 0 && this.selectedSlot != -1 && this.scrollBar != null) {
			this.scrollBar.drawAt(panelRightX + 10 + DrawQueue.getImageWidth(313) - 12, panelTopY + this.selectedSlot * rowHeight + 2 + 8 + DrawQueue.getImageHeight(313) * 3 / 2, 2000);
			if (this.scrollBar.isAnimating()) {
				this.scrollBar.scrollTo(0);
			}
		}

		// In modes 2 and 3 the detail frame takes precedence and returns early, so the upgrade
		// dialog and confirmBox are not drawn while it is shown.
		if (this.mode == 2 || this.mode == 3) {
			if (this.detailShown) {
				this.drawTitledFrame(this.description);
				return;
			}
			if (this.blockInput) {
				// skill upgrade confirmation dialog
				final int skillId = this.formulaId;
				// The dialog is three quarters of the body width and half its height, centred on
				// the canvas.
				int dialogWidth = this.bodyWidth * 3 / 4;
				int dialogHeight = this.bodyHeight / 2;
				int dialogX = (ScreenCanvas.canvasWidth - dialogWidth) / 2;
				int dialogY = (ScreenCanvas.canvasHeight - dialogHeight) / 2;
				if (DrawQueue.config2 != null) {
					DrawQueue.config2.draw(dialogX, dialogY, dialogWidth, dialogHeight);
				}
				if (DrawQueue.config4 != null) {
					DrawQueue.config4.draw(dialogX, dialogY, dialogWidth, dialogHeight);
				}

				int textY = dialogY + 15;
				int skillLevel = this.hero.skills.getSkillLevel(skillId);

				// Table entry level-1 holds the cost of the next upgrade, so a level past the last
				// entry means the skill is maxed. For example, with 3 entries, level 4 shows the
				// limit message and returns to mode 1.
				if (skillLevel >= SkillTable.getColumn7Ints(skillId).length + 1) {
					BeginMidlet.showMessage("升级已到极限", 50, 50);
					this.yesSelected = false;
					this.blockInput = false;
					this.mode = 1;
				} else if (skillLevel == 0) {
					this.yesSelected = false;
					this.blockInput = false;
					this.mode = 1;
				} else {
					final int[] expRequirements = SkillTable.getColumn7Ints(skillId);
					// A table of exactly one zero marks a skill that cannot be upgraded, which
					// falls through to the message below.
					if (expRequirements.length != 1 || expRequirements[0] != 0) {
						// Keeps skillLevel - 1 a valid index into the table.
						if (skillLevel > expRequirements.length) {
							skillLevel = expRequirements.length;
						}
						int requiredExp = expRequirements[skillLevel - 1];
						String expText = "升级需要经验" + requiredExp;
						DrawQueue.queueText(expText, ScreenCanvas.canvasWidth / 2, textY, 17, 8776955, 2000);
						textY += 28;
						// Integer division truncates, so an experience of 100 costs 60 silver and
						// an experience of 7 costs 4 (21 / 5).
						this.upgradeCost = requiredExp * 3 / 5;
						String silverText = "升级需要银两" + this.upgradeCost;
						DrawQueue.queueText(silverText, ScreenCanvas.canvasWidth / 2, textY, 17, 8776955, 2000);
						String confirmText = "是否升级" + SkillTable.getName(skillId);
						textY += 28;
						DrawQueue.queueText(confirmText, ScreenCanvas.canvasWidth / 2, textY, 17, 8776955, 2000);
						int yesColor = 8776955;
						int noColor = 8776955;
						// The highlight box sits under "是" at the left edge or under "否" at the
						// right edge; the highlighted word is drawn in colour 0.
						if (this.yesSelected) {
							yesColor = 0;
							DrawQueue.queueRect((byte) 1, dialogX + 5, dialogY + dialogHeight - 33, 30, 28, true, 20, 15440646, 2000);
						} else {
							noColor = 0;
							DrawQueue.queueRect((byte) 1, dialogWidth - 35 + dialogX, dialogY + dialogHeight - 33, 30, 28, true, 20, 15440646, 2000);
						}

						DrawQueue.queueText("是", dialogX + 10 + 2, dialogY + dialogHeight - (33 - ScreenCanvas.fontHeight) / 2, 36, yesColor, 2000);
						DrawQueue.queueText("否", dialogWidth - 23 + dialogX, dialogY + dialogHeight - (33 - ScreenCanvas.fontHeight) / 2, 36, noColor, 2000);
						return;
					}
					BeginMidlet.showMessage("技能没有升级的功能", 50, 50);
					this.yesSelected = false;
					this.blockInput = false;
					this.mode = 1;
				}
			} else if (this.confirmBox != null) {
				this.confirmBox.draw();
			}
		}
	}

	/**
	 * Fills slotCounts with the candidate item's stats and slotItemIds with comparison markers. A
	 * marker of 0 means the candidate is higher, 1 means lower, and -1 means equal or not
	 * compared. slotCounts must already hold six entries.
	 */
	private void computeStatDeltas(int index) {
		this.slotItemIds = new int[] { -1, -1, -1, -1, -1,
				-1 };
		// Slot 1 compares against equipment[0] using secondRecord. Every other slot uses
		// firstRecord and equipment[selectedSlot - 1], so selectedSlot must be at least 1 there.
		if (this.selectedSlot == 1) {
			this.slotCounts[0] = WeaponInfo.getAttack(Hero.secondRecord.getIdAt(index));
			this.slotCounts[1] = 0;
			this.slotCounts[2] = WeaponInfo.getMagicAttack(Hero.secondRecord.getIdAt(index));
			this.slotCounts[3] = 0;
			this.slotCounts[4] = 0;
			this.slotCounts[5] = 0;
			if (this.hero != null) {
				// With nothing equipped, every relevant stat is marked 0, the same marker used for
				// a higher value.
				if (this.hero.equipment[0] == null) {
					this.slotItemIds[0] = 0;
					this.slotItemIds[2] = 0;
					return;
				}
				if (this.slotCounts[0] > WeaponInfo.getAttack(this.hero.equipment[0].getItemId())) {
					this.slotItemIds[0] = 0;
				} else if (this.slotCounts[0] < WeaponInfo.getAttack(this.hero.equipment[0].getItemId())) {
					this.slotItemIds[0] = 1;
				}
				if (this.slotCounts[2] > WeaponInfo.getMagicAttack(this.hero.equipment[0].getItemId())) {
					this.slotItemIds[2] = 0;
					return;
				} else if (this.slotCounts[2] < WeaponInfo.getMagicAttack(this.hero.equipment[0].getItemId())) {
					this.slotItemIds[2] = 1;
					return;
				}

			}

		} else {
			this.slotCounts[0] = 0;
			this.slotCounts[1] = EquipItem.getDefense(Hero.firstRecord.getIdAt(index));
			this.slotCounts[2] = 0;
			this.slotCounts[3] = EquipItem.getImmortalDefense(Hero.firstRecord.getIdAt(index));
			this.slotCounts[4] = EquipItem.getAgility(Hero.firstRecord.getIdAt(index));
			this.slotCounts[5] = EquipItem.getStepSpeed(Hero.firstRecord.getIdAt(index));
			if (this.hero != null) {
				if (this.hero.equipment[this.selectedSlot - 1] == null) {
					this.slotItemIds[1] = 0;
					this.slotItemIds[3] = 0;
					this.slotItemIds[4] = 0;
					slotItemIds[5] = 0;
					return;
				}
				if (this.slotCounts[1] > EquipItem.getDefense(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.slotItemIds[1] = 0;
				} else if (this.slotCounts[1] < EquipItem.getDefense(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.slotItemIds[1] = 1;
				}
				if (this.slotCounts[3] > EquipItem.getImmortalDefense(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.slotItemIds[3] = 0;
				} else if (this.slotCounts[3] < EquipItem.getImmortalDefense(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.slotItemIds[3] = 1;
				}
				if (this.slotCounts[4] > EquipItem.getAgility(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.slotItemIds[4] = 0;
				} else if (this.slotCounts[4] < EquipItem.getAgility(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.slotItemIds[4] = 1;
				}
				if (this.slotCounts[5] > EquipItem.getStepSpeed(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.slotItemIds[5] = 0;
					return;
				}
				if (this.slotCounts[5] < EquipItem.getStepSpeed(this.hero.equipment[this.selectedSlot - 1].getItemId())) {
					this.slotItemIds[5] = 1;
				}
			}
		}
	}


	private void drawStatPanel() {
		int leftX = this.panelX + this.panelWidth - this.bodyWidth / 2 - 10;
		// The clip rect is cleared only once delay has counted down to 0, one step per call.
		if (this.delay > 0) {
			--this.delay;
		} else {
			DrawQueue.clearClipRect();
		}
		int titleY = this.panelY + this.panelHeight - this.bodyHeight / 3 + 2;
		int infoWidth = this.bodyWidth / 2 - 6;
		int titleHeight = this.bodyHeight / 16 - 2;
		int statY = this.panelY + this.panelHeight - this.bodyHeight / 4 - 6;
		int statHeight = this.bodyHeight / 4 - 10;

		DrawQueue.config3.setColor(14737632);
		DrawQueue.config3.draw(leftX, titleY, infoWidth, titleHeight);

		DrawQueue.config3.setColor(2118508);
		DrawQueue.config3.draw(leftX, statY, infoWidth, statHeight);

		DrawQueue.queueSpriteCentered(295, leftX + this.bodyHeight / 4 - 2, titleY + 4, 20);
		// Only modes 1 and 2 show the stat numbers and arrows.
		if (this.mode != 1 && this.mode != 2) {
			return;
		}
		// Overwrites the candidate values from computeStatDeltas with the hero's own stats. The
		// arrows still come from slotItemIds.
		this.slotCounts[0] = this.hero.getBaseAttack() + this.hero.bonusAttack;
		this.slotCounts[1] = this.hero.getDefense();
		this.slotCounts[2] = this.hero.baseMagic + this.hero.bonusMagic;
		this.slotCounts[3] = this.hero.getImmortalDefense();
		this.slotCounts[4] = this.hero.getAgility();
		this.slotCounts[5] = this.hero.getResist();
		int iconX = leftX + 4;
		int rowY = this.panelY + this.panelHeight - this.bodyHeight / 4 - 3;
		int columnWidth = this.bodyWidth / 4 - 3;
		int rowStep = this.bodyHeight / 16 + 3;
		// Three rows of two columns. Left icons use cell 9 + 2i of strip 323 and right icons use
		// cell 10 + 2i, so row 2 uses cells 13 and 14.
		for (int i = 0; i < 3; i += 1) {
			DrawQueue.queueSpriteCentered(289, iconX, rowY + i * rowStep, 20);
			DrawQueue.queueSprite(323, iconX + 4, rowY + i * rowStep + 3, 12 * (9 + (i << 1)), 0, 12, 12, 20);
			DrawQueue.queueSpriteCentered(287, iconX + 22, rowY + i * rowStep + 1, 20);
			DrawQueue.queueSpriteCentered(289, iconX + columnWidth - 2, rowY + i * rowStep, 20);
			DrawQueue.queueSprite(323, iconX + columnWidth + 2, rowY + i * rowStep + 3, 12 * (10 + (i << 1)), 0, 12, 12, 20);
			DrawQueue.queueSpriteCentered(287, iconX + columnWidth + 20, rowY + i * rowStep + 1, 20);
		}

		// slotCounts index i is drawn in row i / 2 and in the left column when i is even, the
		// right column when odd.
		UiUtil.drawNumberAligned(this.slotCounts[0], iconX + 24, rowY + 4, 0);
		UiUtil.drawNumberAligned(this.slotCounts[1], iconX + columnWidth + 24, rowY + 4, 0);
		UiUtil.drawNumberAligned(this.slotCounts[2], iconX + 24, rowY + rowStep + 4, 0);
		UiUtil.drawNumberAligned(this.slotCounts[3], iconX + columnWidth + 24, rowY + rowStep + 4, 0);
		UiUtil.drawNumberAligned(this.slotCounts[4], iconX + 24, rowY + rowStep * 2 + 4, 0);
		UiUtil.drawNumberAligned(this.slotCounts[5], iconX + columnWidth + 24, rowY + rowStep * 2 + 4, 0);

		// up/down arrows showing how the candidate item compares to the equipped one
		if (this.selectedSlot != 6) {
			for (int i = 0; i < this.slotCounts.length; i += 1) {
				// Even indices go in the left column and odd indices in the right. i * rowStep / 2
				// puts odd indices half a step lower, and the larger subtraction pulls them back
				// up. Source y 0 in sprite 288 is the marker-0 arrow and y 13 is the marker-1
				// arrow.
				if (this.slotItemIds[i] == 0) {
					if (i % 2 == 0) {
						DrawQueue.queueSpriteFlagged(288, iconX + 15, rowY + 3 + i * rowStep / 2 - 3, 0, 0, 11, 13, 20, 0, 2000);
					} else {
						DrawQueue.queueSpriteFlagged(288, iconX + columnWidth + 13, rowY + 3 + i * rowStep / 2 - 13, 0, 0, 11, 13, 20, 0, 2000);
					}
				} else if (this.slotItemIds[i] == 1) {
					if (i % 2 == 0) {
						DrawQueue.queueSpriteFlagged(288, iconX + 15, rowY + 3 + i * rowStep / 2 - 3, 0, 13, 11, 13, 20, 0, 2000);
					} else {
						DrawQueue.queueSpriteFlagged(288, iconX + columnWidth + 13, rowY + 3 + i * rowStep / 2 - 13, 0, 13, 11, 13, 20, 0, 2000);
					}
				}
			}
		}
	}

}
