package unnamed;

import basic.BeginMidlet;

public final class SkillScreen extends SceneNode implements TimedCallback
{
    public int mode = 0;
    public Hero[] items;
    private boolean dirty;

    private boolean yesSelected;

    private int actionMode;
    // 是否顯示詳細說明
    private boolean detailShown;
    private String description;
    public int bodyWidth;
    private String[] hintLines;
    private int frameCounter;
    private long startTime;

    /**
     * Builds the armor detail text into description and sets detailShown; "/n" marks each line
     * break in the built text.
     */
    private void buildArmorText(int index) {
        detailShown = true;
        int refineTimes = Hero.armorRecord().getRefineCount(index);
        int itemIdValue = Hero.armorRecord().getItemId(index);
        int[] attrs = Hero.armorRecord().getEntry(index).getAttributes();
        int refines = refineTimes;
        int itemId = itemIdValue;
        String prefix = "";

        String head;
        // Refine counts of 0 and 1 show the bare name; "+N" appears only from 2 upward.
        if (refines <= 1) {
            head = new StringBuffer().append(prefix).append(ScoreKeys.getName(itemId)).append("/n ").toString();
        } else {
            head = new StringBuffer().append(prefix).append(ScoreKeys.getName(itemId)).append("+").append(refines).append("/n ")
                    .toString();
        }
        String levelText = new StringBuffer().append(head).append("等级需求").append(ScoreKeys.getLevelRequirement(itemId)).append("/n ")
                .toString();
        int restriction;
        // Restriction codes 0 to 4 each add a wearer line; any other code adds nothing.
        if ((restriction = ScoreKeys.getWearerRestriction(itemId)) == 0) {
            levelText = new StringBuffer().append(levelText).append("(全部)/n ").toString();
        } else if (restriction == 1) {
            levelText = new StringBuffer().append(levelText).append("(限浩泽)/n ").toString();
        } else if (restriction == 2) {
            levelText = new StringBuffer().append(levelText).append("(限紫尘)/n ").toString();
        } else if (restriction == 3) {
            levelText = new StringBuffer().append(levelText).append("(限楚玥)/n ").toString();
        } else if (restriction == 4) {
            levelText = new StringBuffer().append(levelText).append("(限女性)/n ").toString();
        }
        int sellPrice;
        String sellText;
        // A price of -1 marks the item as unsellable; otherwise the sell price is half the list
        // price, rounded down (75 sells for 37).
        if ((sellPrice = ScoreKeys.getPrice(itemId)) != -1) {
            sellText = new StringBuffer().append(levelText).append("卖出价格").append(sellPrice / 2).append("/n ").toString();
        } else {
            sellText = new StringBuffer().append(levelText).append("不能卖出/n ").toString();
        }
        String hpText = new StringBuffer().append(sellText).append("气血").append(ScoreKeys.getHp(itemId)).append(" 灵气")
                .append(ScoreKeys.getSpirit(itemId)).append("/n ").toString();
        String defText = new StringBuffer().append(hpText).append("仙抗").append(ScoreKeys.getImmortalResist(itemId)).append(" 防御")
                .append(ScoreKeys.getDefense(itemId)).append("/n ").toString();
        String statText = new StringBuffer().append(defText).append("身法").append(ScoreKeys.getAgility(itemId)).append(" 步法")
                .append(ScoreKeys.getFootwork(itemId)).append("/n ").toString();
        if (ScoreKeys.getCritical(itemId) != 0) {
            statText = new StringBuffer().append(statText).append("暴击").append(ScoreKeys.getCritical(itemId)).append("/n ").toString();
        }
        String reqText = new StringBuffer().append(statText).append("祭炼次数").append(refines).append("/")
                .append(ScoreKeys.getMaxRefine(itemId)).toString();
        String result;
        // The bonus header appears only when the item has at least one refine attribute.
        if (attrs.length > 0) {
            String bonusText = new StringBuffer().append(reqText).append("/n祭炼属性/n").toString();

            int hpBonus = 0;
            int spiritBonus = 0;
            int defenseBonus = 0;
            int immortalBonus = 0;
            int criticalBonus = 0;

            // 只累計防具類(1)的祭炼詞條
            if (attrs != null) {
                for (int k = 0; k < attrs.length; k++) {
                    // Only entries whose slot is 1 count here; kinds 1 to 5 map to critical, HP,
                    // spirit, defense and immortal resist, and other kinds are ignored.
                    if (MaterialLookup.getSlot(attrs[k]) == 1) {
                        if (MaterialLookup.getKind(attrs[k]) == 1)
                            criticalBonus += MaterialLookup.getValue(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 2)
                            hpBonus += MaterialLookup.getValue(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 3)
                            spiritBonus += MaterialLookup.getValue(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 4)
                            defenseBonus += MaterialLookup.getValue(attrs[k]);
                        else if (MaterialLookup.getKind(attrs[k]) == 5)
                            immortalBonus += MaterialLookup.getValue(attrs[k]);
                    }
                }
            }

            // HP and spirit share one line, as do defense and immortal resist; a zero total is
            // left out entirely.
            if (hpBonus != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(hpBonus).append("气血  ").toString();
            }
            if (spiritBonus != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(spiritBonus).append("灵气/n ").toString();
            }
            if (defenseBonus != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(defenseBonus).append("防御  ").toString();
            }
            if (immortalBonus != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(immortalBonus).append("仙抗/n ").toString();
            }
            if (criticalBonus != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(criticalBonus).append("暴击").toString();
            }
            result = bonusText;
        } else {
            result = reqText;
        }
        description = result;
    }

    /**
     * Builds the weapon detail text into description and sets detailShown, in the same layout as
     * the armor text.
     */
    private void buildWeaponText(int index) {
        detailShown = true;
        int refineTimes = Hero.weaponRecord().getRefineCount(index);
        int itemIdValue = Hero.weaponRecord().getItemId(index);
        int[] attrs = Hero.secondRecord.getEntry(index).getAttributes();
        int refines = refineTimes;
        int itemId = itemIdValue;
        String prefix = "";

        String head;
        if (refines <= 1) {
            head = new StringBuffer().append(prefix).append(WeaponInfo.getName(itemId)).append("/n ").toString();
        } else {
            head = new StringBuffer().append(prefix).append(WeaponInfo.getName(itemId)).append("+").append(refines).append("/n ")
                    .toString();
        }
        String levelText = new StringBuffer().append(head).append("等级需求").append(WeaponInfo.getLevelRequirement(itemId)).append("/n ")
                .toString();
        int restriction;
        // Weapon restriction codes start at 0 for a named wielder and have no "all" value, unlike
        // armor codes; codes above 2 add nothing.
        if ((restriction = WeaponInfo.getWielderRestriction(itemId)) == 0) {
            levelText = new StringBuffer().append(levelText).append("(限浩泽)/n ").toString();
        } else if (restriction == 1) {
            levelText = new StringBuffer().append(levelText).append("(限紫尘)/n ").toString();
        } else if (restriction == 2) {
            levelText = new StringBuffer().append(levelText).append("(限楚玥)/n ").toString();
        }
        int sellPrice;
        String sellText;
        if ((sellPrice = WeaponInfo.getPrice(itemId)) != -1) {
            sellText = new StringBuffer().append(levelText).append("卖出价格").append(sellPrice / 2).append("/n ").toString();
        } else {
            sellText = new StringBuffer().append(levelText).append("不能卖出/n ").toString();
        }
        String statText = new StringBuffer().append(sellText).append("攻击力").append(WeaponInfo.getAttack(itemId))
                .append("/n仙术攻击力").append(WeaponInfo.getSpellAttack(itemId)).append("/n ").toString();
        String refineText = new StringBuffer().append(statText).append("祭炼次数").append(refines).append("/")
                .append(WeaponInfo.getMaxRefine(itemId)).toString();
        String result;
        if (attrs.length > 0) {
            String bonusText = new StringBuffer().append(refineText).append("/n祭炼属性/n ").toString();

            int light = 0;
            int dark = 0;
            int water = 0;
            int fire = 0;
            int attack = 0;
            int ignoreDefense = 0;
            int ignoreMagic = 0;

            // 只累計武器類(0)的祭炼詞條
            if (attrs != null) {
                for (int index2 = 0; index2 < attrs.length; index2++) {
                    // Only entries whose slot is 0 count here; kinds 1 to 7 are summed into the
                    // seven totals, and other kinds are ignored.
                    if (MaterialLookup.getSlot(attrs[index2]) == 0) {
                        if (MaterialLookup.getKind(attrs[index2]) == 1)
                            light += MaterialLookup.getValue(attrs[index2]);
                        else if (MaterialLookup.getKind(attrs[index2]) == 2)
                            dark += MaterialLookup.getValue(attrs[index2]);
                        else if (MaterialLookup.getKind(attrs[index2]) == 3)
                            water += MaterialLookup.getValue(attrs[index2]);
                        else if (MaterialLookup.getKind(attrs[index2]) == 4)
                            fire += MaterialLookup.getValue(attrs[index2]);
                        else if (MaterialLookup.getKind(attrs[index2]) == 5)
                            attack += MaterialLookup.getValue(attrs[index2]);
                        else if (MaterialLookup.getKind(attrs[index2]) == 6)
                            ignoreDefense += MaterialLookup.getValue(attrs[index2]);
                        else if (MaterialLookup.getKind(attrs[index2]) == 7)
                            ignoreMagic += MaterialLookup.getValue(attrs[index2]);
                    }
                }
            }

            if (attack != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(attack).append("攻击力  ").toString();
            }
            if (light != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(light).append("%光属性伤害/n ")
                        .toString();
            }
            if (dark != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(dark).append("%暗属性伤害/n ")
                        .toString();
            }
            if (water != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(water).append("%水属性伤害/n ")
                        .toString();
            }
            if (fire != 0) {
                bonusText = new StringBuffer().append(bonusText).append("+").append(fire).append("%火属性伤害/n ")
                        .toString();
            }
            // The two ignore effects are shown as flags only, so their summed value never appears
            // in the text.
            if (ignoreDefense != 0) {
                bonusText = new StringBuffer().append(bonusText).append("无视防御力/n ").toString();
            }
            if (ignoreMagic != 0) {
                bonusText = new StringBuffer().append(bonusText).append("无视仙术抵抗/n ").toString();
            }
            result = bonusText;
        } else {
            result = refineText;
        }
        description = result;
    }

    private void applyHealing(int index) {
        String type = SkillTable.getEffectType(actionMode);
        String raw;
        String[] parts;
        // Only the text before the first '%' is parsed, so "30%" heals 30; a non-numeric prefix
        // throws NumberFormatException.
        int healValue = Integer.parseInt((parts = UiUtil.splitByChar(raw = SkillTable.getEffectValue(actionMode), '%'))[0]);

        // Only the "jx" effect type restores HP, but the heal message below is shown for every
        // type.
        if (type.equals("jx")) {
            items[index].restoreHp(healValue);
        }
        BeginMidlet.showMessage(new StringBuffer().append(items[index].getName()).append("加血").append(healValue).toString(), 0,
                500);
    }

    private void drawScrollingLines() {
        // 每秒捲動一行
        if (System.currentTimeMillis() - startTime > 1000L) {
            ++frameCounter;
            startTime = System.currentTimeMillis();
        }
        int nextFrame;
        // Once every line has had its second, the hint closes: the screen returns to mode 1 and
        // hintLines is cleared, so the next call must not happen until new hints are set.
        if ((nextFrame = frameCounter + 1) > hintLines.length) {
            mode = 1;
            frameCounter = 0;
            hintLines = null;
            yesSelected = false;
            return;
        }

        // The box fits 12 wide characters plus 7 px padding on each side; with wideCharWidth 12 it
        // is 12*12+14 = 158 px wide, centred horizontally.
        int boxX = ScreenCanvas.canvasWidth / 2 - ScreenCanvas.wideCharWidth * 12 / 2 - 7;
        int boxW = ScreenCanvas.wideCharWidth * 12 + 14;
        // One text row (fontHeight + 1) plus 7 px padding top and bottom.
        int boxH = ScreenCanvas.fontHeight + 1 + 14;
        int boxY = ScreenCanvas.canvasHeight / 2 - boxH / 2;

        DrawQueue.config2.draw(boxX, boxY, boxW, boxH);
        DrawQueue.config4.draw(boxX, boxY, boxW, boxH);

        // The range frameCounter..nextFrame holds exactly one index, so only the current hint line
        // is drawn, at the box's top row.
        for (int line = frameCounter; line < nextFrame; ++line) {
            // Anchor 17 is the MIDP Graphics HCENTER|TOP combination, so each line is centred on
            // the screen midline; 16777215 is 0xFFFFFF, white.
            DrawQueue.queueText(hintLines[line], ScreenCanvas.canvasWidth / 2, boxY + 7 + (ScreenCanvas.fontHeight + 1) * (line - frameCounter), 17, 16777215, 2000);
        }
    }

}
