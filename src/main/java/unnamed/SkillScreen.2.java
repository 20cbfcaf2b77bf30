package unnamed;

import basic.BeginMidlet;

public final class SkillScreen extends SceneNode implements TimedCallback{
	public int state = 0;
	public int mode = 0;
	public Hero[] items;
	
	private ListMenu detailPanel;
	private ListMenu confirmBox;
	private int animTimer;
	
	public FrameSkin actionMenu;
	public DataTable2 scrollBar;
	private DataTable2 cancelButton;
	public DataTable2 actionMenu2;
	public DataTable2 confirmMenu;
	
	/** Chance of success in percent. */
	private int successRate;
	
	/**
	 * The third tab shows the stock of material 15, capped at 10. The capped value is also kept in
	 * amount.
	 */
	private String[] tabNames = {"装备","玉石","仙露" + (amount = (Hero.sharedItems.getValue(15) > 10 ? 10
                : Hero.sharedItems.getValue(15)))};
	private int craftType;
	private int[] craftSelection = new int[]{0, 1, 2};
	private int pendingCount;
	private int[] itemCounts = new int[0];
	
	private int lastKeyCode = -1;
	private boolean detailVisible;
	private boolean dirty;
	private boolean yesSelected;
	private boolean exitRequested;
	private boolean archiveLoaded;
	private int extraCost;
	public int panelX;
	public int panelY;
	public int panelWidth;
	public int panelHeight;
	private int formulaId;
	private boolean detailShown;
	private boolean blockInput;
	public int bodyWidth;
	public int bodyHeight;
	
	private Hero player;
	private String[] hintLines;
	private int frameCounter;
	/**
	 * Timestamp (ms) captured when crafting starts.
	 */
	private long startTime;
	
	private void updateProgress(int roll) {
		int boxHeight = Painter.getImageHeight(307);
		if (roll == 0) {
			extraCost = 0;
		} else {
			if (roll >= 40) {
				// Shift binds looser than minus, so this is (50 - roll) * 2; with boxHeight 100
				// and roll 45, extraCost = 100 - 10 = 90. Below 40 the gap counts once plus 20:
				// roll 30 gives 100 - 20 - 20 = 60.
				extraCost = boxHeight - (50 - roll << 1);
			} else {
				extraCost = boxHeight - (50 - roll) - 20;
			}
			if (extraCost < 0) {
				extraCost = 0;
			}
		}
		int fairy = roll << 1;
		int bonus = 0;
		int defendIndex = 0;
		// The third tab label is rewritten to show the current roll.
		tabNames[2] = "仙露" + roll;
		if (!(tabNames[0]).equals("装备")) {
			if (craftType == 4) {
				defendIndex = Hero.firstRecord.getItemKind(craftSelection[0]);
			} else {
				for (int i = 0; i < items.length; i++) {
					defendIndex = Hero.secondRecord.getItemKind(craftSelection[0]);
				}
			}
			// The bonus applies only when the first tab is not labelled "装备". Each kind step costs
			// 4 points, and the result is clamped to 0..50: kind 3 gives 58, capped to 50; kind 10
			// gives 30.
			bonus = 70 - (defendIndex << 2);
		}
		if (bonus >= 50) {
			bonus = 50;
		}
		if (bonus <= 0) {
			bonus = 0;
		}
		// The rate is roll * 2 plus the bonus; roll 10 with bonus 50 gives 70.
		successRate = fairy + bonus;
		
		// This flag overrides the computed rate.
		if (SmsSendScreen.alwaysSucceed) {
			successRate = 100;
		}
	}
	
	private void loadTabItems(int index) {
		int x = panelX + 12;
		int y = panelY + 56;
		int paneW = Painter.getImageWidth(296);
		int width = 75;
		int height = 180;
		
		String[] itemsName = null;
		int[] itemsId = new int[0];
		String[] desc = null;
		if (index == 0) {
			pendingCount = 0;
			int[] weaponIds = new int[0];
			int[] weapons = Hero.secondRecord.ids;
			for (int i = 0; i < weapons.length; i++) {
				int maxRefine = WeaponInfo.getMaxRefine(
						Hero.secondRecord.getItem(weapons[i]).getTypeId());
				if (maxRefine != 0) {
					weaponIds =
							ArrayUtil.appendInt(weaponIds, weapons[i]);
				}
			}
			itemsName = new String[weaponIds.length];
			itemCounts = new int[weaponIds.length];
			desc = new String[weaponIds.length];
			for (int i = 0; i < itemsName.length; i++) {
				int weaponLevel = Hero.secondRecord.getItemKind(weaponIds[i]);
				if (weaponLevel > 0) {
					itemsName[i] = "+" + weaponLevel + " " +
							Hero.secondRecord.getItemName(weaponIds[i]);
				} else {
					itemsName[i] =
							Hero.secondRecord.getItemName(weaponIds[i]);
				}
				WeaponInfo weapon =
						(WeaponInfo) Hero.secondRecord.getItem(weaponIds[i]);
				desc[i] = WeaponInfo.describe(weapon.getTypeId(), weapon.getLevel());
				itemCounts[i] = 1;
			}
			int[] armorIds = new int[0];
			int[] armors = Hero.firstRecord.ids;
			for (int i = 0; i < armors.length; i++) {
				int maxRefine =
						ScoreKeys.getMaxRefine(Hero.firstRecord.getItem(armors[i]).getTypeId());
				if (maxRefine != 0) {
					armorIds = ArrayUtil.appendInt(armorIds, armors[i]);
				}
			}
			String[] itemsName2 = new String[armorIds.length];
			int[] itemCount2 = new int[armorIds.length];
			String[] desc2 = new String[armorIds.length];
			for (int i = 0; i < itemsName2.length; i++) {
				int armorLevel =
						Hero.firstRecord.getItemKind(armorIds[i]);
				if (armorLevel > 0) {
					itemsName2[i] = "+" + armorLevel + " " +
							Hero.firstRecord.getItemName(armorIds[i]);
				} else {
					itemsName2[i] =
							Hero.firstRecord.getItemName(armorIds[i]);
				}
				ScoreKeys armor =
						(ScoreKeys) Hero.firstRecord.getItem(armorIds[i]);
				desc2[i] = ScoreKeys.describe(armor.getTypeId(), armor.getLevel());
				// Armour entries count 4 while weapons count 1; the two are told apart by this
				// value.
				itemCount2[i] = 4;
			}
			// Weapons come first and armour second in all four arrays, so id, name, description
			// and count stay aligned by index.
			itemsId = ArrayUtil.concatIntArrays(weaponIds, armorIds);
			itemsName = ArrayUtil.concatStringArrays(
					itemsName, itemsName2);
			desc = ArrayUtil.concatStringArrays(desc, desc2);
			itemCounts = ArrayUtil.concatIntArrays(itemCounts,
					itemCount2);
			// The panel is created once and reused, so each call clears its old items first.
			if (detailPanel == null) {
				detailPanel = new ListMenu();
				detailPanel.setListener(this);
			}
			detailVisible = true;
			detailPanel.scrollMode = 0;
			detailPanel.clearItems();
			detailPanel.infoLines = desc;
			detailPanel.setInfo(panelX + panelWidth - paneW - 8,
					panelY + panelHeight - 79,
					paneW - 12, 60, 2052717);
			detailPanel.setLayout(10, 10, 1, 1, 20, false);
			detailPanel.infoText = "选择需要炼化的武器";
			ItemSlotView.setPalette(15440646, 3570063, 0);
		} else if (index == 1) {
			pendingCount = 1;
			int[] keys = Hero.sharedItems.keys;
			for (int i = 0; i < keys.length; i++) {
				// When the first tab is "装备", hardness 0 and 1 are both listed. Otherwise
				// craftType 4 lists hardness 1 and craftType 1 lists hardness 0; any other
				// craftType lists nothing.
				if (!((tabNames[0]).equals("装备"))) {
					if (craftType == 4) {
						if (MaterialLookup.getMaterialHardness(keys[i]) ==
								1) {
							itemsId =
									ArrayUtil.appendInt(itemsId, keys[i]);
						}
					} else if (craftType == 1) {
						if (MaterialLookup.getMaterialHardness(keys[i]) ==
								0) {
							itemsId =
									ArrayUtil.appendInt(itemsId, keys[i]);
						}
					}
					
				} else {
					if (MaterialLookup.getMaterialHardness(keys[i]) < 2) {
						itemsId = ArrayUtil.appendInt(itemsId, keys[i]);
					}
				}
				
			}
			itemsName = new String[itemsId.length];
			desc = new String[itemsId.length];
			for (int i = 0; i < itemsName.length; i++) {
				itemsName[i] = MaterialLookup.getMaterialName(itemsId[i]);
				desc[i] = MaterialLookup.getMaterialDescription(itemsId[i]);
			}
			if (detailPanel == null) {
				detailPanel = new ListMenu();
				detailPanel.setListener(this);
			}
			detailVisible = true;
			detailPanel.clearItems();
			detailPanel.infoLines = desc;
			detailPanel.setInfo(panelX + panelWidth - paneW - 8,
					panelY + panelHeight - 79,
					paneW - 12, 60, 2052717);
			detailPanel.infoText = "选择需要炼化的玉石";
			detailPanel.setLayout(10, 10, 1, 1, 20, false);
			ItemSlotView.setPalette(15440646, 8776955, 0);
		}
		// With no matching items the panel is hidden and setItems is skipped. Any index other than
		// 0 or 1 always ends here.
		if (itemsId.length != 0) {
			detailPanel.setItems(itemsId, itemsName, x, y, width, height, 17);
		} else {
			detailVisible = false;
		}
	}
	
	private void startCrafting() {
		String formula = PhysicRecord.getRecipe(formulaId);
		// A recipe is a comma list of "idxcount" pairs. Every pair must contain an 'x', or ids[1]
		// throws.
		String[] shopParam = ArrayUtil.splitByChar(formula, ',');
		// Every ingredient is checked before anything is removed, so a failed check consumes
		// nothing.
		for (int i = 0; i < shopParam.length; i++) {
			int[] ids = ArrayUtil.parseIntArray(
					ArrayUtil.splitByChar(shopParam[i], 'x'));
			int id = ids[0];
			int count = ids[1];
			if (!Hero.sharedItems.containsKey(id)) {
				BeginMidlet.showMessage("烹饪失败,没有" +
						MaterialLookup.getMaterialName(id), 50, 50);
				return;
			}
			int value = Hero.sharedItems.getValue(id);
			if (value < count) {
				BeginMidlet.showMessage("烹饪失败," + MaterialLookup.getMaterialName(id) +
						"不够" + count, 50, 50);
				return;
			}
		}
		for (int i = 0; i < shopParam.length; i++) {
			int[] ids = ArrayUtil.parseIntArray(
					ArrayUtil.splitByChar(shopParam[i], 'x'));
			int id = ids[0];
			int count = ids[1];
			Hero.sharedItems.remove(id, count);
		}
		// This runs only after all ingredients are removed; mode 3 then shows the hint lines.
		Hero.sharedSkills.add(formulaId, 1);
		startTime = System.currentTimeMillis();
		hintLines = new String[3];
		hintLines[0] = "烹饪中...";
		hintLines[1] = "烹饪成功";
		hintLines[2] = "获得了" + PhysicRecord.getName(formulaId);
		frameCounter = 0;
		mode = 3;
	}
	
	private void showChoiceDialog(String[] values) {
		if (values == null) {
			return;
		}
		// Item ids are the list positions 0..n-1, so the listener receives the chosen index.
		int[] a = new int[values.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = i;
		}
		// The dialog is narrowed by three times (panelX + 30) and centred. With canvas width 240
		// and panelX 10, width is 120 and x is 60. Height fits the rows plus two extra lines.
		int paneW = (panelX + 30) * 3;
		int width = ScreenCanvas.canvasWidth - paneW;
		int height = (2 + values.length) * ScreenCanvas.fontHeight;
		int x = (ScreenCanvas.canvasWidth - width) / 2;
		int y = (ScreenCanvas.canvasHeight - height) / 2;
		if (confirmBox == null) {
			confirmBox = new ListMenu();
			confirmBox.setListener(this);
		}
		confirmBox.setOverlayRenderer(Painter.config2);
		confirmBox.extraRenderer = Painter.config4;
		confirmBox.clearItems();
		confirmBox.setLayout(10, 10, 10, 15, 20, true);
		ItemSlotView.setPalette(15440646, 8776955, 0);
		confirmBox.setItems(a, values, x, y, width, height, 17);
	}
	
	private void drawConfirmDialog(int type) {
		// The dialog is three quarters of the body width and two thirds of its height, centred on
		// the canvas.
		int width = bodyWidth * 3 / 4;
		int height = (bodyHeight << 1) / 3;
		int x = (ScreenCanvas.canvasWidth - width) / 2;
		int y = (ScreenCanvas.canvasHeight - height) / 2;
		if (Painter.config2 != null) {
			Painter.config2.draw(x, y, width, height);
		}
		if (Painter.config4 != null) {
			Painter.config4.draw(x, y, width, height);
		}
		int offset = y + 15;
		String str = PhysicRecord.getRecipe(type);
		String[] strs = ArrayUtil.splitByChar(str, ',');
		String name = "是否制作" + PhysicRecord.getName(type);
		Painter.queueText(name, ScreenCanvas.canvasWidth / 2, offset,
				17, 8776955, 2000);
		for (int i = 0; i < strs.length; i++) {
			int itemid = Integer.parseInt(
					ArrayUtil.splitByChar(strs[i], 'x')[0]);
			int nums = Integer.parseInt(
					ArrayUtil.splitByChar(strs[i], 'x')[1]);
			offset += 20;
			String matreName = MaterialLookup.getMaterialName(itemid);
			matreName += "需要" + nums + "个";
			// Stock equal to the required count counts as enough.
			if (Hero.sharedItems.getValue(itemid) >= nums) {
				matreName += "     已有";
			} else {
				matreName += "     不够";
			}
			Painter.queueText(matreName, ScreenCanvas.canvasWidth / 2, offset,
					17, 8776955, 2000);
		}
		int yesColor = 8776955;
		int noColor = 8776955;
		// The selected choice gets the filled box and colour 0. "Yes" sits at the left edge and
		// "No" at the right edge.
		if (yesSelected) {
			yesColor = 0;
			Painter.queueRect((byte) 1, x + 5,
					y + height - 33, 30, 28, true,
					20, 15440646, 2000);
		} else {
			noColor = 0;
			Painter.queueRect((byte) 1,
					width - 35 + x,
					y + height - 33, 30, 28, true, 20,
					15440646, 2000);
		}
		
		Painter.queueText("是", x + 10 + 2, y + height -
				(33 - ScreenCanvas.fontHeight) / 2,
				36, yesColor, 2000);
		Painter.queueText("否", width - 23 + x, y + height -
				(33 - ScreenCanvas.fontHeight) / 2,
				36, noColor, 2000);
	}
	
	private void drawTitledFrame(String title) {
		if (Painter.config2 != null) {
			Painter.config2.draw(panelX + 10, panelY + 10,
					panelWidth - 20, panelHeight - 20);
		}
		if (Painter.config4 != null) {
			Painter.config4.draw(panelX + 10, panelY + 10,
					panelWidth - 20, panelHeight - 20);
		}
		if (title != null) {
			ArrayUtil.drawTitledBubble(title, panelX + panelWidth / 2, panelY + 14, panelWidth - 28,
					panelHeight - 28, 17, 8776955);
		}
	}
	
	
	public final void update() {
		// A pending archive load takes precedence over the exit request.
		if (archiveLoaded) {
			SaveManager.loadRecord(lastKeyCode);
		} else {
			if (exitRequested) {
				state = 0;
				animTimer = 0;
				// The flag is cleared and the menus dropped before the listener runs, so the exit
				// happens once and the listener sees the reset screen.
				exitRequested = false;
				Battle.overlayOpen = false;
				Battle.overlayBusy = false;
				scrollBar = null;
				cancelButton = null;
				actionMenu2 = null;
				confirmMenu = null;
				listener.invoke(actionId, 0, 0);
			}
		}
	}
}
