/*
 * Computes battle outcomes and writes them directly onto Battler objects: HP through addCurHp and
 * setHpChange, buffs, evade flags and hurt frames. applyAttack resolves a basic hit,
 * applySkillToTargets runs the user's first skill over an array of targets, and
 * applyElementalAttack applies a hero's pending item effect and then clears it. Each crit roll
 * overwrites the shared static BattleCanvas.criticalHit, so it only reflects the most recent roll.
 * Skill damage flows from calcElementBonus into calcSkillValue and then calcBaseDamage. Buff 7
 * acts as a reflect shield that turns a kind 2 attacker's hit back on itself.
 */
package unnamed;

public final class BattleFormulas {
	BattleFormulas() {
	}

	/**
	 * Base damage is the attacker's evade minus the defender's hit. For example, evade 40 against
	 * hit 25 gives 15, and a crit raises that to 15 + 15/2 = 22.
	 */
	public static void applyAttack(Battler attacker, Battler defender) {
		int damage;
		// A zero or negative difference is replaced by a random value from randomRange(5, 9), so a
		// landed hit is never zero before any dodge.
		if ((damage = attacker.getEvade() - defender.getHit()) <= 0)
			damage = UiUtil.randomRange(5, 9);
		// getAttack serves as the crit chance in percent: a 0..100 roll below it adds half the
		// damage, using integer division.
		if (UiUtil.randomRange(0, 100) < attacker.getAttack()) {
			BattleCanvas.criticalHit = true;
			damage += damage / 2;
		} else
			BattleCanvas.criticalHit = false;
		// Only a kind 2 attacker against a kind 1 defender checks buff 7 and rolls the defender's
		// dodge. Every other pairing applies the damage directly, with no dodge roll.
		if (attacker.kind == 2 && defender.kind == 1) {
			// Buff 7 is used up by a single hit: the buff and the hit-effect sprite are removed,
			// the full damage lands on the attacker, and the early return leaves the defender
			// untouched.
			if (defender.findBuffTurns(7) != 0) {
				defender.removeBuff(7);
				defender.setHitEffect(null);
				attacker.addCurHp(-damage);
				attacker.setHpChange(-damage);
				if (attacker.getHpChange() != 0) {
					attacker.setFrameWeights(attacker.getHpChange());
					attacker.pendingFlag = 0;
				}
				// An attacker with model 10 is knocked out by its own reflected hit instead of
				// playing the hurt sequence.
				if (attacker.getModelId() == 10)
					attacker.pendingHit = true;
				else {
					attacker.waitTicks = 8;
					attacker.setFrameIndex(3);
				}
				return;
			}
			// The defender's getCritical is used as its dodge chance. A roll below it zeroes the
			// damage and sets evaded, and the zero change is still recorded.
			if (defender.getCritical() > UiUtil.randomBelow(100)) {
				damage = 0;
				defender.evaded = true;
			}
			defender.addCurHp(-damage);
			defender.setHpChange(-damage);
		} else {
			defender.addCurHp(-damage);
			defender.setHpChange(-damage);
		}
		// Frame 3 is set on the defender in every path that does not return early, including a
		// dodged hit.
		defender.setFrameIndex(3);
	}

	/**
	 * Applies the user's first skill to every non-null target. Each comma-separated token of
	 * skill.effectTags is run in order, and a token's suffix picks the effect.
	 */
	public static void applySkillToTargets(Battler user, Battler[] targets) {
		// Only the first skill is used. Its tokens are split once and reused for every target.
		SkillTable skill = user.getFirstSkill();
		String effectTokens[] = UiUtil.splitByChar(skill.effectTags, ',');
		int index = 0;
		while (index < targets.length) {
			if (targets[index] != null) {
				// elementBonus is a percent multiplier. It is recomputed for each target because
				// it depends on that target's element.
				int elementBonus = calcElementBonus(skill.effectIds, targets[index].getElement());
				// Heroes take the value string from computeLevelValue for their skill level, while
				// others use the table's baseValue. A trailing '%' selects the percent path in
				// calcSkillValue.
				String levelValue = skill.baseValue;
				if (user.kind == 1)
					levelValue = SkillTable.computeLevelValue(skill.skillId, ((Hero) user).getSkills()
							.getExtra(skill.skillId));
				int side = skill.side;
				// A hero acting on a kind 2 target loses its own buff 7 before the skill resolves.
				if (user.kind == 1 && targets[index].kind == 2 && user.findBuffTurns(7) != 0) {
					user.decrementBuff(7, -1);
					user.removeBuff(7);
				}
				// A side of 0 uses the evade stat, a nonzero side uses spirit. Only sides 0
				// and 1 receive the attack or magic bonus; (a*5+b*5)/5 works out to a+b.
				int atkVal = side != 0 ? user.spirit : user.getEvade();
				if (side == 0 && user.weaponAttack != 0)
					atkVal = (atkVal * 5 + user.weaponAttack * 5) / 5;
				else if (side == 1 && user.weaponMagic != 0)
					atkVal = (atkVal * 5 + user.weaponMagic * 5) / 5;
				int[] effectIds = skill.effectIds;
				// Each effect id's class (id mod 5) scales atkVal by the matching bonus percent,
				// and the scalings compound. For example, 100 with lightBonus 20 and then
				// fireBonus 10 gives 120 and then 132. Class 4 adds nothing.
				for (int k = 0; k < effectIds.length; k++) {
					int cls = effectIds[k] % 5;
					if (cls == 0)
						atkVal += atkVal * user.lightBonus / 100;
					else if (cls == 1)
						atkVal += atkVal * user.darkBonus / 100;
					else if (cls == 2)
						atkVal += atkVal * user.waterBonus / 100;
					else if (cls == 3)
						atkVal += atkVal * user.fireBonus / 100;
				}
				int defVal = 0;
				// For heroes, the variant chooses which target stat defends. The matching ignore
				// flag drops defence to zero.
				if (user.kind == 1)
					if (((Hero) user).getVariant() == 0)
						defVal = user.ignoreDefense ? 0 : targets[index].getHit();
					else
						defVal = user.ignoreMagic ? 0 : targets[index].getDefense();
				// For a kind 2 user, its evade and the target's defence replace everything
				// computed above, including the weapon and element boosts.
				if (user.kind == 2) {
					atkVal = user.getEvade();
					defVal = targets[index].getDefense();
				}
				// Tokens run in order against the same target, and each one matches at most one
				// suffix branch. If splitAtDigit returns a null first part, the remaining tokens
				// for this target are skipped.
				for (int t = 0; t < effectTokens.length; t++) {
					String flags[];
					if ((flags = UiUtil.splitAtDigit(effectTokens[t]))[0] == null)
						break;
					if (flags[0].endsWith("sx")) {
						calcSkillValue(elementBonus, levelValue, side, atkVal, defVal);
						int selfCost = 0;
						// A value such as "20%" charges 20% of the user's max HP, e.g. 500 * 20 /
						// 100 = 100; otherwise the number is taken as is. The same amount is added
						// to the damage and paid by the user.
						if (levelValue.endsWith("%"))
							selfCost = user.getMaxHp() * Integer.parseInt(levelValue.substring(0, -1 + levelValue.length()))
									/ 100;
						else
							selfCost = Integer.parseInt(levelValue);
						// The weapon attack is added again on top of atkVal, then defence is
						// subtracted and selfCost is added. For example, atkVal 80, weaponAttack
						// 10, defVal 30 and selfCost 100 give 160.
						int damage = (atkVal + user.weaponAttack) - defVal + selfCost;
						if (targets[index].getCritical() > UiUtil.randomBelow(100)) {
							damage = 0;
							targets[index].evaded = true;
						}
						if (damage <= 0)
							damage = UiUtil.randomRange(5, 9);
						targets[index].setHpChange(-damage);
						targets[index].addCurHp(-damage);
						// The user pays selfCost whether or not the target dodged. A zero or
						// negative cost is replaced by 5..9.
						if (selfCost <= 0)
							selfCost = UiUtil.randomRange(5, 9);
						user.setHpChange(-selfCost);
						user.addCurHp(-selfCost);
						targets[index].setFrameIndex(3);
					} else if (flags[0].endsWith("g")) {
						// This is the standard damaging token: the crit uses the user's attack,
						// the minimum of 5..9 is applied, and then the target's dodge can zero the
						// result.
						int damage = calcSkillValue(elementBonus, levelValue, side, atkVal, defVal);
						if (UiUtil.randomRange(0, 100) < user.getAttack()) {
							BattleCanvas.criticalHit = true;
							damage += damage / 2;
						} else
							BattleCanvas.criticalHit = false;
						if (damage <= 0)
							damage = UiUtil.randomRange(5, 9);
						if (targets[index].getCritical() > UiUtil.randomBelow(100)) {
							damage = 0;
							targets[index].evaded = true;
						}
						if (user.kind == 2) {
							// Same reflection rule as in applyAttack: a type 2 user hitting a
							// target with buff 7 takes the damage itself. Here waitTicks is 5
							// instead of 8.
							if (targets[index].findBuffTurns(7) != 0) {
								targets[index].decrementBuff(7, -1);
								targets[index].removeBuff(7);
								user.setHpChange(-damage);
								user.addCurHp(-damage);
								if (user.getHpChange() != 0) {
									user.setFrameWeights(user.getHpChange());
									user.pendingFlag = 0;
								}
								if (user.getModelId() == 10)
									user.pendingHit = true;
								else {
									user.waitTicks = 5;
									user.setFrameIndex(3);
								}
							} else {
								targets[index].setHpChange(-damage);
								targets[index].addCurHp(-damage);
								targets[index].setFrameIndex(3);
							}
						} else {
							targets[index].setHpChange(-damage);
							targets[index].addCurHp(-damage);
							targets[index].setFrameIndex(3);
						}
					} else if (flags[0].endsWith("xy")) {
						// Unlike the "g" token, a dodge here skips the damage entirely instead of
						// recording zero, and the status roll happens only on a hit.
						int damage = calcSkillValue(elementBonus, levelValue, side, atkVal, defVal);
						if (UiUtil.randomRange(0, 100) < user.getAttack()) {
							BattleCanvas.criticalHit = true;
							damage += damage / 2;
						} else
							BattleCanvas.criticalHit = false;
						if (damage <= 0)
							damage = UiUtil.randomRange(5, 9);
						if (targets[index].getCritical() > UiUtil.randomBelow(100))
							targets[index].evaded = true;
						else {
							targets[index].setHpChange(-damage);
							targets[index].addCurHp(-damage);
							int turns = skill.buffTurns;
							// Only targets with speed below 85 can be affected, with a 29% chance
							// (roll 1..29 of 1..100). The baseTurnValue and turnValue changes are applied only when
							// buff 1 is not already present; the buff itself is always refreshed.
							if (targets[index].getSpeed() < 85) {
								int roll = UiUtil.randomRange(1, 100);
								if (roll < 30) {
									if (targets[index].findBuffTurns(1) == 0) {
										targets[index].addBaseTurnValue(100);
										targets[index].addTurnValue(targets[index].baseTurnValue);
										targets[index].statusState = 4;
									}
									targets[index].addBuff(1, turns, 4);
								}
							}
						}
						targets[index].setFrameIndex(3);
					} else if (flags[0].endsWith("xx")) {
						// Drain: the final damage, including zero after a dodge, is also added to
						// the user's HP, and animId 28 is set on the user.
						int damage = calcSkillValue(elementBonus, levelValue, side, atkVal, defVal);
						if (damage <= 0)
							damage = UiUtil.randomRange(5, 9);
						if (targets[index].getCritical() > UiUtil.randomBelow(100)) {
							damage = 0;
							targets[index].evaded = true;
						}
						targets[index].setHpChange(-damage);
						targets[index].addCurHp(-damage);
						user.animId = 28;
						user.setHpChange(damage);
						user.addCurHp(damage);
						targets[index].setFrameIndex(3);
					} else if (flags[0].endsWith("sf")) {
						// Speed debuff: amount is either a percent of the target's hit stat or a
						// flat number. For example, "20%" with hit 50 gives 10, which is taken off
						// both speed and speedBonus on a 29% roll.
						int damage = calcSkillValue(elementBonus, levelValue, side, atkVal, defVal);
						if (UiUtil.randomRange(0, 100) < user.getAttack()) {
							BattleCanvas.criticalHit = true;
							damage += damage / 2;
						} else
							BattleCanvas.criticalHit = false;
						if (damage <= 0)
							damage = UiUtil.randomRange(5, 9);
						if (targets[index].getCritical() > UiUtil.randomBelow(100))
							targets[index].evaded = true;
						else {
							targets[index].setHpChange(-damage);
							targets[index].addCurHp(-damage);
							int turns = skill.buffTurns;
							String buffText;
							int amount;
							if ((buffText = skill.amountText).endsWith("%"))
								amount = Integer.parseInt(buffText.substring(0, -1 + buffText.length()))
										* targets[index].getHit() / 100;
							else
								amount = Integer.parseInt(buffText);
							targets[index].setFrameIndex(3);
							int roll = UiUtil.randomRange(1, 100);
							if (roll < 30) {
								// Any existing buff 5 amount is returned to speed and speedBonus
								// before the new buff replaces it, so only one reduction is in
								// force at a time.
								if (targets[index].findBuffTurns(5) > 0) {
									targets[index].addSpeedBonus(targets[index].findBuffValue(5));
									targets[index].addSpeed(targets[index].findBuffValue(5));
									targets[index].removeBuff(5);
								}
								targets[index].addBuff(5, turns, amount);
								targets[index].addSpeedBonus(-amount);
								targets[index].addSpeed(-amount);
							}
						}
					} else if (flags[0].endsWith("hl")) {
						// Same damage path as "g", but with no buff 7 reflection for kind 2 users.
						int damage = calcSkillValue(elementBonus, levelValue, side, atkVal, defVal);
						if (UiUtil.randomRange(0, 100) < user.getAttack()) {
							BattleCanvas.criticalHit = true;
							damage += damage / 2;
						} else
							BattleCanvas.criticalHit = false;
						if (damage <= 0)
							damage = UiUtil.randomRange(5, 9);
						if (targets[index].getCritical() > UiUtil.randomBelow(100)) {
							damage = 0;
							targets[index].evaded = true;
						}
						targets[index].setHpChange(-damage);
						targets[index].addCurHp(-damage);
						targets[index].setFrameIndex(3);
					} else if (flags[0].endsWith("jx")) {
						// Heals by the same formula as damage, with no crit or dodge roll, and
						// sets no hurt frame.
						int heal = calcSkillValue(elementBonus, levelValue, side, atkVal, defVal);
						if (heal <= 0)
							heal = UiUtil.randomRange(5, 9);
						targets[index].setHpChange(heal);
						targets[index].addCurHp(heal);
					} else if (flags[0].endsWith("fh")) {
						// Acts only on a target showing frame 7. That target is reset to frame 0
						// and gains 30% of its curMp as HP; for example, curMp 50 gives 15. Heroes
						// reload their sprite sequences first.
						if (targets[index].getFrameIndex() == 7) {
							if (targets[index].kind == 1)
								((Hero) targets[index]).loadSpriteSequences();
							targets[index].setFrameIndex(0);
							targets[index].setHpChange(targets[index].curMp * 3 / 10);
							targets[index].addCurHp(targets[index].curMp * 3 / 10);
						}
					} else if (flags[0].endsWith("jf")) {
						// Raises speedBonus by amount under buff 3. Any previous buff 3 amount is
						// taken back first so the bonus does not stack. A percent amount is taken
						// from the target's hit stat.
						int turns = skill.buffTurns;
						String buffText;
						int amount;
						if ((buffText = skill.amountText).endsWith("%"))
							amount = Integer.parseInt(buffText.substring(0, -1 + buffText.length()))
									* targets[index].getHit() / 100;
						else
							amount = Integer.parseInt(buffText);
						if (targets[index].findBuffTurns(3) > 0) {
							targets[index].addSpeedBonus(-targets[index].findBuffValue(3));
							targets[index].removeBuff(3);
						}
						targets[index].addBuff(3, turns, amount);
						targets[index].addSpeedBonus(amount);
					} else if (flags[0].endsWith("jy"))
						targets[index].clearBuffs();
					else if (flags[0].endsWith("cz")) {
						// On a roll of 1..29 after a landed hit, amount is added to baseTurnValue
						// under buff 8, and turnValue is then increased by the new baseTurnValue.
						int damage = calcSkillValue(elementBonus, levelValue, side, atkVal, defVal);
						if (UiUtil.randomRange(0, 100) < user.getAttack()) {
							BattleCanvas.criticalHit = true;
							damage += damage / 2;
						} else
							BattleCanvas.criticalHit = false;
						if (damage <= 0)
							damage = UiUtil.randomRange(5, 9);
						if (targets[index].getCritical() > UiUtil.randomBelow(100))
							targets[index].evaded = true;
						else {
							targets[index].setHpChange(-damage);
							targets[index].addCurHp(-damage);
							int turns = skill.buffTurns;
							String buffText;
							int amount;
							if ((buffText = skill.amountText).endsWith("%"))
								amount = Integer.parseInt(buffText.substring(0, -1 + buffText.length()))
										* targets[index].getHit() / 100;
							else
								amount = Integer.parseInt(buffText);
							if (UiUtil.randomRange(1, 100) < 30) {
								// A previous buff 8 amount is reverted before the new one is
								// added, so the baseTurnValue gain does not stack.
								if (targets[index].findBuffTurns(8) > 0) {
									targets[index].addBaseTurnValue(-targets[index].findBuffValue(8));
									targets[index].addTurnValue(targets[index].baseTurnValue);
									targets[index].removeBuff(8);
								}
								targets[index].addBuff(8, turns, amount);
								targets[index].addBaseTurnValue(amount);
								targets[index].addTurnValue(targets[index].baseTurnValue);
							}
						}
						targets[index].setFrameIndex(3);
					} else if (flags[0].endsWith("cj"))
						; // no effect
					else if (flags[0].endsWith("ft")) {
						// Grants buff 7 for one turn, using the computed value (which can crit) as
						// its amount, and attaches the jn10 sprite as the hit effect. This is the
						// buff that applyAttack and the "g" token consume.
						int amount = calcSkillValue(elementBonus, levelValue, side, atkVal, defVal);
						if (UiUtil.randomRange(0, 100) < user.getAttack())
							amount += amount / 2;
						targets[index].addBuff(7, 1, amount);
						targets[index].setHitEffect(DrawQueue.getSprite("/fightUI/jn10.sprite", "/fightUI/jn10.png"));
					}
				}
			}
			index++;
		}
	}

	/**
	 * Scales the attack-minus-defence difference by a factor in units of 1/10000. For example,
	 * (120 - 20) * 15000 / 10000 = 150.
	 */
	private static int calcBaseDamage(int attack, int defense, int scale) {
		return (attack - defense) * scale / 10000;
	}

	/**
	 * With a percent value, the scale is bonus times percent, so bonus 150 with "120%" gives
	 * 18000, which is 1.8 times the difference. A flat value replaces attack with the number
	 * itself and scales by bonus percent; for example, "200" against defence 50 with bonus 100
	 * gives 150.
	 */
	private static int calcSkillValue(int bonus, String valStr, int side, int attack, int defense) {
		return valStr.endsWith("%") ? calcBaseDamage(attack, defense,
				bonus * Integer.parseInt(valStr.substring(0, -1 + valStr.length()))) : calcBaseDamage(
				Integer.parseInt(valStr), defense, bonus * 100);
	}

	/**
	 * Each effect id's class (id mod 5) adds 150 against one target element, 50 against another,
	 * and nothing otherwise. For example, a single class 0 id against element 1 gives 150, and
	 * against element 3 gives 50.
	 */
	public static int calcElementBonus(int[] effectIds, int targetElem) {
		int total = 0;
		for (int k = 0; k < effectIds.length; k++) {
			int elem;
			if ((elem = effectIds[k] % 5) == 0) {
				if (targetElem == 1)
					total += 150;
				else if (targetElem == 3)
					total += 50;
			} else if (elem == 1) {
				if (targetElem == 2)
					total += 150;
				else if (targetElem == 0)
					total += 50;
			} else if (elem == 2) {
				if (targetElem == 3)
					total += 150;
				else if (targetElem == 1)
					total += 50;
			} else if (elem == 3)
				if (targetElem == 0)
					total += 150;
				else if (targetElem == 2)
					total += 50;
		}
		// The sum is mapped to a percent: 0 becomes neutral 100, 100 becomes 50, 200 becomes 150,
		// and any other sum, such as 150 or 300, is returned unchanged.
		if (total == 0)
			total = 100;
		else if (total == 100)
			total = 50;
		else if (total == 200)
			total = 150;
		return total;
	}

	/**
	 * Item types 7..10 map to element classes 0..3 and hit each non-null target that is not on
	 * frame 7. Any other type changes nothing, but the effects are still cleared at the end.
	 */
	public static void applyElementalAttack(Hero hero, Battler[] targets) {
		PhysicRecord effect;
		int skillKind = PhysicRecord.getType((effect = hero.peekEffect()).getItemId());
		// A one-element array is reused so that calcElementBonus sees exactly one class per case.
		int[] elements = new int[1];
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] != null) {
				switch (skillKind) {
				case 7:
					if (targets[i].getFrameIndex() != 7) {
						elements[0] = 0;
						int bonus = calcElementBonus(elements, targets[i].getElement());
						String formula;
						int damage = 0;
						// A percent value is taken from the target's current HP, and the element
						// bonus then applies. For example, "25%" of 400 is 100, and 100 * 150 /
						// 100 = 150.
						if ((formula = PhysicRecord.getEffectValue(effect.getItemId())).endsWith("%"))
							damage = targets[i].getCurHp()
									* Integer.parseInt(formula.substring(0, -1 + formula.length())) / 100;
						else
							damage = Integer.parseInt(formula);
						damage = damage * bonus / 100;
						targets[i].setHpChange(-damage);
						targets[i].addCurHp(-damage);
						targets[i].waitTicks = 8;
						targets[i].setFrameIndex(3);
					}
					break;
				case 8:
					// Same as case 7, but with element class 1.
					if (targets[i].getFrameIndex() != 7) {
						elements[0] = 1;
						int bonus = calcElementBonus(elements, targets[i].getElement());
						String formula;
						int damage = 0;
						if ((formula = PhysicRecord.getEffectValue(effect.getItemId())).endsWith("%"))
							damage = targets[i].getCurHp()
									* Integer.parseInt(formula.substring(0, -1 + formula.length())) / 100;
						else
							damage = Integer.parseInt(formula);
						damage = damage * bonus / 100;
						targets[i].setHpChange(-damage);
						targets[i].addCurHp(-damage);
						targets[i].waitTicks = 8;
						targets[i].setFrameIndex(3);
					}
					break;
				case 9:
					// Same as case 7, but with element class 2.
					if (targets[i].getFrameIndex() != 7) {
						elements[0] = 2;
						int bonus = calcElementBonus(elements, targets[i].getElement());
						String formula;
						int damage = 0;
						if ((formula = PhysicRecord.getEffectValue(effect.getItemId())).endsWith("%"))
							damage = targets[i].getCurHp()
									* Integer.parseInt(formula.substring(0, -1 + formula.length())) / 100;
						else
							damage = Integer.parseInt(formula);
						damage = damage * bonus / 100;
						targets[i].setHpChange(-damage);
						targets[i].addCurHp(-damage);
						targets[i].waitTicks = 8;
						targets[i].setFrameIndex(3);
					}
					break;
				case 10:
					// Same as case 7, but with element class 3.
					if (targets[i].getFrameIndex() != 7) {
						elements[0] = 3;
						int bonus = calcElementBonus(elements, targets[i].getElement());
						String formula;
						int damage = 0;
						if ((formula = PhysicRecord.getEffectValue(effect.getItemId())).endsWith("%"))
							damage = targets[i].getCurHp()
									* Integer.parseInt(formula.substring(0, -1 + formula.length())) / 100;
						else
							damage = Integer.parseInt(formula);
						damage = damage * bonus / 100;
						targets[i].setHpChange(-damage);
						targets[i].addCurHp(-damage);
						targets[i].waitTicks = 8;
						targets[i].setFrameIndex(3);
					}
				}
			}
		}
		// Runs after all targets are processed, so every target sees the same effect.
		hero.clearEffects();
	}
}
