package unnamed;

import basic.BeginMidlet;

// Item, equipment and skill menu state and its input handling.
public final class SkillScreen extends SceneNode implements TimedCallback {
   public int mode = 0;
   public int menuState = 0;
   public Hero[] party;
   public Hero currentHero;
   private ListMenu listMenu;
   private ListMenu subMenu;
   private int rowLimit;
   private int savedRowLimit;
   public FrameSkin mainSkin;
   public FrameSkin subSkin;
   public Sprite sprite;
   private int dewCount;
   private int successRate;
   private int auxValue;
   /**
    * Field initializers run in declaration order, so this overwrites dewCount as a side effect. At
    * construction it becomes the owned count of item 15, capped at 10: 25 owned gives dewCount 10
    * and the label "仙露10"; 4 owned gives "仙露4".
    */
   private String[] refineLabels = {"装备", "玉石",
         "仙露" + (dewCount = Hero.sharedItems.getCount(15) > 10 ? 10 : Hero.sharedItems.getCount(15))};
   private int refineKind;
   private int[] refineSelection = {0, 1, 2};
   private boolean toggled = false;
   private boolean held;
   private int refineSlot;
   private int[] itemKinds = new int[0];
   private int[] equipKinds = new int[0];
   public int selectedTab = -1;
   private boolean ready;
   public boolean shown;
   private boolean battleItemUsed;
   private int[] extraIds;
   private String[] options;
   private int actionTab;
   private int selectedId;
   private int selectedRow;
   private String[] itemOptions;
   private boolean showingDetail;
   private boolean upgradeRequested;
   private String detailText;
   public static String[] sharedTexts;
   public int panelHeight;
   private Hero targetHero;
   private boolean effectActive;
   private int effectTimer;
   private long effectStart;

   // Handles a key event for the current mode and menu state.
   public final void invoke(int key, int command, int index) {
      // The meaning of index and command depends on mode and state. In list states index is the
      // record id and command the row; in dialog states one of them is the chosen option or party
      // member.
      switch(this.mode) {
         case 1:
            // back
            if(key == 524288) {
               if(this.menuState == 2) {
                  this.menuState = 1;
                  return;
               }
               if(this.menuState == 3) {
                  this.menuState = 2;
                  return;
               }
               break;
            }
            // confirm
            if(key == 131136) {
               if(this.menuState == 2) {
                  this.menuState = 3;
                  this.actionTab = this.selectedTab;
                  this.selectedId = index;
                  int equipped = 0;
                  // Tab n maps to equipment[n - 1], so tab 1 is the weapon slot. The item counts
                  // as equipped only when its id matches the id of the record in that slot.
                  if(this.currentHero != null && this.currentHero.equipment[this.selectedTab - 1] != null && index == this.currentHero.equipment[this.selectedTab - 1].getId()) {
                     equipped = 1;
                  }

                  if(equipped != 0) {
                     if(this.actionTab == 1) {
                        // Discard is offered only when the record has a sell price other than -1
                        // and a tier other than 2. Refine is offered only when its refine value is
                        // nonzero. Unequip or equip is always listed first.
                        if(WeaponInfo.getSellPrice(Hero.secondRecord.getRecordId(index)) != -1 && WeaponInfo.getTier(Hero.secondRecord.getRecordId(index)) != 2) {
                           if(WeaponInfo.getMaxRefine(Hero.secondRecord.getRecordId(index)) == 0) {
                              this.options = new String[] {"卸下", "丢弃", "详情"};
                           } else {
                              this.options = new String[] {"卸下", "祭炼", "丢弃", "详情"};
                           }
                        } else if(WeaponInfo.getMaxRefine(Hero.secondRecord.getRecordId(index)) == 0) {
                           this.options = new String[] {"卸下", "详情"};
                        } else {
                           this.options = new String[] {"卸下", "祭炼", "详情"};
                        }
                     } else if(EquipItem.getPrice(Hero.firstRecord.getRecordId(index)) != -1 && EquipItem.getEnhanceTier(Hero.firstRecord.getRecordId(index)) != 2) {
                        if(EquipItem.getRefineCount(Hero.firstRecord.getRecordId(index)) == 0) {
                           this.options = new String[] {"卸下", "丢弃", "详情"};
                        } else {
                           this.options = new String[] {"卸下", "祭炼", "丢弃", "详情"};
                        }
                     } else if(EquipItem.getRefineCount(Hero.firstRecord.getRecordId(index)) == 0) {
                        this.options = new String[] {"卸下", "详情"};
                     } else {
                        this.options = new String[] {"卸下", "祭炼", "详情"};
                     }
                  } else if(this.actionTab == 1) {
                     if(WeaponInfo.getSellPrice(Hero.secondRecord.getRecordId(index)) != -1 && WeaponInfo.getTier(Hero.secondRecord.getRecordId(index)) != 2) {
                        if(WeaponInfo.getMaxRefine(Hero.secondRecord.getRecordId(index)) == 0) {
                           this.options = new String[] {"装上", "丢弃", "详情"};
                        } else {
                           this.options = new String[] {"装上", "祭炼", "丢弃", "详情"};
                        }
                     } else if(WeaponInfo.getMaxRefine(Hero.secondRecord.getRecordId(index)) == 0) {
                        this.options = new String[] {"装上", "详情"};
                     } else {
                        this.options = new String[] {"装上", "祭炼", "详情"};
                     }
                  } else if(EquipItem.getPrice(Hero.firstRecord.getRecordId(index)) != -1 && EquipItem.getEnhanceTier(Hero.firstRecord.getRecordId(index)) != 2) {
                     if(EquipItem.getRefineCount(Hero.firstRecord.getRecordId(index)) == 0) {
                        this.options = new String[] {"装上", "丢弃", "详情"};
                     } else {
                        this.options = new String[] {"装上", "祭炼", "丢弃", "详情"};
                     }
                  } else if(EquipItem.getRefineCount(Hero.firstRecord.getRecordId(index)) == 0) {
                     this.options = new String[] {"装上", "详情"};
                  } else {
                     this.options = new String[] {"装上", "祭炼", "详情"};
                  }

                  this.showChoiceDialog(this.options);
                  return;
               }
               if(this.menuState == 3) {
                  // Actions are dispatched on the label text. Any label changed in the arrays
                  // above must also be changed in these comparisons, or the choice will silently
                  // do nothing.
                  if(this.options[index].equals("卸下")) {
                     if(this.actionTab == 1) {
                        // Unequipping uses the hero's slot content, not selectedId, so the record
                        // actually worn is the one removed.
                        this.currentHero.unequipWeapon((WeaponInfo) this.currentHero.equipment[this.actionTab - 1]);
                     } else {
                        this.currentHero.unequipArmor((EquipItem) this.currentHero.equipment[this.actionTab - 1]);
                     }
                     this.menuState = 1;
                     return;
                  }
                  if(this.options[index].equals("装上")) {
                     if(this.actionTab == 1) {
                        // On a level failure the state stays 3, so the option dialog remains open.
                        if(this.currentHero.getLevel() < WeaponInfo.getRequiredLevel(Hero.secondRecord.getRecordId(this.selectedId))) {
                           BeginMidlet.showMessage("人物等级不够", 0, 500);
                           return;
                        }
                        this.currentHero.equipWeapon((WeaponInfo) Hero.secondRecord.getRecord(this.selectedId));
                     } else {
                        if(this.currentHero.getLevel() < EquipItem.getLevelOrNone(Hero.firstRecord.getRecordId(this.selectedId))) {
                           BeginMidlet.showMessage("人物等级不够", 0, 500);
                           return;
                        }
                        this.currentHero.equipArmor((EquipItem) Hero.firstRecord.getRecord(this.selectedId));
                     }
                     this.menuState = 1;
                     return;
                  }
                  if(this.options[index].equals("祭炼")) {
                     if(this.actionTab == 1) {
                        // Switching to mode 5 always starts on the slot row with the selected
                        // record preloaded into slot 0 and a row limit of 4. savedRowLimit keeps
                        // that value.
                        this.mode = 5;
                        this.menuState = 0;
                        this.refineSelection[0] = this.selectedId;
                        this.refineLabels[0] = Hero.secondRecord.getRecordName(this.selectedId);
                        int refineLevel = Hero.secondRecord.getRecordLevel(this.refineSelection[0]);
                        // success rate falls with the item's level, kept within 1..50
                        if(GameSettings.guaranteedRefine) {
                           this.successRate = 100;
                        } else {
                           // Refine success rate is 70 minus four times the record level, clamped
                           // to 1..50, or 100 when refining is guaranteed. Levels 0 to 5 all give
                           // 50; level 10 gives 30; level 18 gives -2, raised to 1.
                           this.successRate = 70 - (refineLevel << 2);
                           if(this.successRate >= 50) {
                              this.successRate = 50;
                           }

                           if(this.successRate <= 1) {
                              this.successRate = 1;
                           }
                        }

                        // The dew needed here is (100 - successRate) / 5. A rate of 50 needs 10, a
                        // rate of 1 needs 19 and a rate of 100 needs 0.
                        this.dewCount = (100 - this.successRate) / 5;
                        // dewCount ends as the smaller of the dew needed and the owned count of
                        // item 15, and the label shows that smaller value. Needing 10 while owning
                        // 3 gives dewCount 3 and "仙露3".
                        this.refineLabels[2] = "仙露" + (this.dewCount = Hero.sharedItems.getCount(15) > this.dewCount ? this.dewCount : Hero.sharedItems.getCount(15));
                        this.refineKind = 1;
                        this.selectedTab = 0;
                        this.rowLimit = 4;
                        this.savedRowLimit = this.rowLimit;
                        return;
                     }
                     // Tab 5 is refused for refining before any refine state is set up.
                     if(this.actionTab == 5) {
                        BeginMidlet.showMessage("饰品不能祭炼", 50, 50);
                        return;
                     }
                     this.mode = 5;
                     this.menuState = 0;
                     this.refineSelection[0] = this.selectedId;
                     this.refineLabels[0] = Hero.firstRecord.getRecordName(this.selectedId);
                     int refineLevel = Hero.firstRecord.getRecordLevel(this.refineSelection[0]);
                     if(GameSettings.guaranteedRefine) {
                        this.successRate = 100;
                     } else {
                        this.successRate = 70 - (refineLevel << 2);
                        if(this.successRate >= 50) {
                           this.successRate = 50;
                        }

                        if(this.successRate <= 1) {
                           this.successRate = 1;
                        }
                     }

                     // The dew needed on this path is (100 - successRate) / 2. A rate of 50 needs
                     // 25, a rate of 30 needs 35 and a rate of 1 needs 49.
                     this.dewCount = (100 - this.successRate) / 2;
                     this.refineLabels[2] = "仙露" + (this.dewCount = Hero.sharedItems.getCount(15) > this.dewCount ? this.dewCount : Hero.sharedItems.getCount(15));
                     this.refineKind = 4;
                     this.selectedTab = 0;
                     this.rowLimit = 4;
                     this.savedRowLimit = this.rowLimit;
                     return;
                  }
                  if(this.options[index].equals("丢弃")) {
                     if(this.actionTab == 1) {
                        // The list starts with "卸下" only when the selected record is the hero's
                        // equipped one. Discarding it therefore unequips it first, so the hero
                        // never keeps a record that has been removed.
                        if(this.options[0].equals("卸下")) {
                           this.currentHero.unequipWeapon((WeaponInfo) Hero.secondRecord.getRecord(this.selectedId));
                        }
                        Hero.secondRecord.removeRecord(Hero.secondRecord.getRecord(this.selectedId), 1);
                     } else {
                        if(this.options[0].equals("卸下")) {
                           this.currentHero.unequipArmor((EquipItem) Hero.firstRecord.getRecord(this.selectedId));
                        }
                        Hero.firstRecord.removeRecord(Hero.firstRecord.getRecord(this.selectedId), 1);
                     }
                     this.menuState = 1;
                     return;
                  }
                  if(this.options[index].equals("详情")) {
                     if(this.actionTab == 1) {
                        this.buildWeaponText(this.selectedId);
                     } else {
                        this.buildArmorText(this.selectedId);
                     }
                     this.menuState = 4;
                     return;
                  }
               }
               break;
            }
            // In the list state, the two other key codes recompute the stat comparison for the
            // highlighted entry instead of opening a dialog.
            if((key != 8200 && key != 16896) || this.menuState != 2) {
               break;
            }
            this.computeStatDeltas(index);
            return;

         case 2:
            if(key == 524288) {
               if(this.menuState == 2) {
                  this.menuState = 1;
                  return;
               }
               if(this.menuState == 3) {
                  this.menuState = 2;
                  return;
               }
               break;
            }
            if(key == 131136) {
               if(this.menuState == 2) {
                  // In this state command carries the option index, while in mode 4 the option
                  // index arrives in index.
                  if(this.options[command].equals("使用")) {
                     // A skill is usable from the menu only when column 8 reads "jx". A column 9
                     // value of 2 asks for a single target; any other value heals every party
                     // member at once.
                     if(SkillTable.getColumn8Text(this.selectedId).equals("jx")) {
                        if(SkillTable.getColumn9Int(this.selectedId) == 2) {
                           this.menuState = 3;
                           // The options are replaced by party names. The next confirm in state 3
                           // then goes to applyHealing with the chosen member.
                           this.options = new String[this.party.length];
                           for(int i = 0; i < this.party.length; i++) {
                              this.options[i] = this.party[i].getName();
                           }

                           this.showChoiceDialog(this.options);
                           return;
                        }
                        this.menuState = 3;
                        for(int i = 0; i < this.party.length; i++) {
                           this.applyHealing(i);
                        }
                        return;
                     }
                     BeginMidlet.showMessage("没有加血的功能,不能使用", 0, 500);
                     return;
                  }
                  if(this.options[command].equals("升级")) {
                     this.menuState = 3;
                     // Only a flag is set here; the upgrade itself is handled where
                     // upgradeRequested is read.
                     this.upgradeRequested = true;
                     return;
                  }
                  if(this.options[command].equals("详情")) {
                     this.menuState = 3;
                     int skillId = this.selectedId;
                     this.showingDetail = true;
                     // The level is looked up before the -1 check, so the hero's skill table must
                     // accept -1.
                     int level = this.currentHero.skills.parseColumn4Int(skillId);
                     String text;
                     if(skillId == -1) {
                        text = "";
                     } else {
                        // A skill the hero has not learned reads as level 0 and is shown as level
                        // 1, so level - 1 is always a valid index below.
                        if(level == 0) {
                           level = 1;
                        }

                        String prefix = "";
                        String skillName = SkillTable.getName(skillId);
                        int[] expTable;
                        // A skill whose experience table has a single entry has no levels, so only
                        // its plain description is shown.
                        if((expTable = SkillTable.getColumn7Ints(skillId)).length == 1) {
                           text = SkillTable.getColumn14Text(skillId);
                        } else {
                           // A description holding '|' is split so that the computed level value
                           // is placed between the first two parts. Parts after the second are
                           // dropped.
                           String[] descParts = UiUtil.splitByChar(SkillTable.getColumn14Text(skillId), '|');
                           String[] costs;
                           String detail;
                           if((costs = SkillTable.getColumn11Parts(skillId)).length > 1) {
                              String cost;
                              // The cost for a level is clamped to the last entry. With three
                              // costs, level 5 uses costs[2], and level 2 uses costs[1].
                              if(level - 1 > costs.length - 1) {
                                 cost = costs[costs.length - 1];
                              } else {
                                 cost = costs[level - 1];
                              }

                              if(descParts.length == 1) {
                                 // Lines are joined with the literal two-character "/n", not a
                                 // newline character.
                                 detail = prefix
                                       + skillName
                                       + " 当前等级"
                                       + level
                                       + "/n消耗" + cost + "灵气/n"
                                       + SkillTable.getColumn14Text(skillId);
                              } else {
                                 detail = prefix
                                       + skillName
                                       + " 当前等级"
                                       + level
                                       + "/n消耗" + cost + "灵气/n"
                                       + descParts[0]
                                       + SkillTable.computeLevelValue(skillId, level)
                                       + descParts[1];
                              }
                           } else if(descParts.length == 1) {
                              detail = prefix
                                    + skillName
                                    + " 当前等级"
                                    + level
                                    + "/n消耗" + costs[0] + "灵气/n"
                                    + SkillTable.getColumn14Text(skillId);
                           } else {
                              detail = prefix
                                    + skillName
                                    + " 当前等级"
                                    + level
                                    + "/n消耗" + costs[0] + "灵气/n"
                                    + descParts[0]
                                    + SkillTable.computeLevelValue(skillId, level)
                                    + descParts[1];
                           }

                           if(expTable.length > 1) {
                              // At the last level the text appends the follow-up skill at level 1
                              // when one exists, or else this skill's next level. The experience
                              // shown is the last entry of expTable.
                              if(level == expTable.length) {
                                 // at the last level the next entry is the follow-up skill, if any
                                 int nextSkillId;
                                 // This is the same method name as the level lookup above, but it
                                 // is called on SkillTable, not on the hero's skills. Here it
                                 // gives the follow-up skill id, with -1 meaning there is none.
                                 if((nextSkillId = SkillTable.parseColumn4Int(skillId)) != -1) {
                                    String nextName = SkillTable.getName(nextSkillId);
                                    String[] nextDescParts = UiUtil.splitByChar(SkillTable.getColumn14Text(nextSkillId), '|');
                                    if(costs.length > 1) {
                                       String nextCost;
                                       int requiredExp;
                                       if(level - 1 > costs.length - 1) {
                                          nextCost = costs[costs.length - 1];
                                          requiredExp = expTable[level - 1];
                                       } else {
                                          nextCost = costs[level - 1];
                                          requiredExp = expTable[level - 1];
                                       }

                                       if(nextDescParts.length == 1) {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + 1
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + costs[0] + "灵气/n"
                                                + SkillTable.getColumn14Text(nextSkillId);
                                       } else {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + 1
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + nextCost + "灵气/n"
                                                + nextDescParts[0]
                                                + SkillTable.computeLevelValue(nextSkillId, 1)
                                                + nextDescParts[1];
                                       }
                                    } else {
                                       int requiredExp;
                                       if(level - 1 > expTable.length - 1) {
                                          requiredExp = expTable[expTable.length - 1];
                                       } else {
                                          requiredExp = expTable[level - 1];
                                       }

                                       if(nextDescParts.length == 1) {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + 1
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + costs[0] + "灵气/n"
                                                + SkillTable.getColumn14Text(nextSkillId);
                                       } else {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + 1
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + costs[0] + "灵气/n"
                                                + nextDescParts[0]
                                                + SkillTable.computeLevelValue(nextSkillId, 1)
                                                + nextDescParts[1];
                                       }
                                    }
                                 } else {
                                    String nextName = skillName;
                                    if(costs.length > 1) {
                                       String nextCost;
                                       int requiredExp;
                                       if(level - 1 > costs.length - 1) {
                                          nextCost = costs[costs.length - 1];
                                          requiredExp = expTable[level - 1];
                                       } else {
                                          nextCost = costs[level - 1];
                                          requiredExp = expTable[level - 1];
                                       }

                                       if(descParts.length == 1) {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + (level + 1)
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + nextCost + "灵气/n"
                                                + SkillTable.getColumn14Text(skillId);
                                       } else {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + (level + 1)
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + nextCost + "灵气/n"
                                                + descParts[0]
                                                + SkillTable.computeLevelValue(skillId, level + 1)
                                                + descParts[1];
                                       }
                                    } else {
                                       int requiredExp = expTable[level - 1];
                                       if(descParts.length == 1) {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + (level + 1)
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + costs[0] + "灵气/n"
                                                + SkillTable.getColumn14Text(skillId);
                                       } else {
                                          detail = detail
                                                + "/n /n "
                                                + nextName + " 下一等级"
                                                + (level + 1)
                                                + "/n升级需要经验" + requiredExp
                                                + "/n消耗" + costs[0] + "灵气/n"
                                                + descParts[0]
                                                + SkillTable.computeLevelValue(skillId, level + 1)
                                                + descParts[1];
                                       }
                                    }
                                 }
                              } else if(level != expTable.length + 1 && level < expTable.length) {
                                 String nextName = skillName;
                                 if(costs.length > 1) {
                                    String nextCost;
                                    int requiredExp;
                                    if(level - 1 > costs.length - 1) {
                                       nextCost = costs[costs.length - 1];
                                       requiredExp = expTable[level - 1];
                                    } else {
                                       nextCost = costs[level - 1];
                                       requiredExp = expTable[level - 1];
                                    }

                                    if(descParts.length == 1) {
                                       detail = detail
                                             + "/n /n "
                                             + nextName + " 下一等级"
                                             + (level + 1)
                                             + "/n升级需要经验" + requiredExp
                                             + "/n消耗" + nextCost + "灵气/n"
                                             + SkillTable.getColumn14Text(skillId);
                                    } else {
                                       detail = detail
                                             + "/n /n "
                                             + nextName + " 下一等级"
                                             + (level + 1)
                                             + "/n升级需要经验" + requiredExp
                                             + "/n消耗" + nextCost + "灵气/n"
                                             + descParts[0]
                                             + SkillTable.computeLevelValue(skillId, level + 1)
                                             + descParts[1];
                                    }
                                 } else {
                                    int requiredExp = expTable[level - 1];
                                    if(descParts.length == 1) {
                                       detail = detail
                                             + "/n /n "
                                             + nextName + " 下一等级"
                                             + (level + 1)
                                             + "/n升级需要经验" + requiredExp
                                             + "/n消耗" + costs[0] + "灵气/n"
                                             + SkillTable.getColumn14Text(skillId);
                                    } else {
                                       detail = detail
                                             + "/n /n "
                                             + nextName + " 下一等级"
                                             + (level + 1)
                                             + "/n升级需要经验" + requiredExp
                                             + "/n消耗" + costs[0] + "灵气/n"
                                             + descParts[0]
                                             + SkillTable.computeLevelValue(skillId, level + 1)
                                             + descParts[1];
                                    }
                                 }
                              }
                           }
                           text = detail;
                        }
                     }

                     // The text is kept for display while showingDetail is set. Back from state 3
                     // in mode 4 clears both.
                     this.detailText = text;
                     return;
                  }
                  break;
               }
               // showingDetail blocks this path while a detail text is open. Otherwise index is
               // the party member picked from the name list built above.
               if(this.menuState == 3 && !this.showingDetail) {
                  this.applyHealing(index);
                  return;
               }
            }
            break;

         case 3:
            // Mode 3 ignores all input.
            return;

         case 4:
            // These are separate ifs, not else-ifs, but each step lowers the state. A single back
            // press therefore moves exactly one level: 1 to 0, 2 to 1, or 3 to 2.
            if(key == 524288) {
               if(this.menuState == 1) {
                  this.menuState = 0;
               }

               if(this.menuState == 2) {
                  this.menuState = 1;
               }

               // Leaving state 3 also clears the detail flag and text. Without this, a later
               // state-3 confirm would still be treated as a detail view and skip applying the
               // item.
               if(this.menuState == 3) {
                  this.menuState = 2;
                  this.showingDetail = false;
                  this.detailText = null;
                  return;
               }
               break;
            }
            if(key == 131136) {
               if(this.menuState == 1) {
                  this.menuState = 2;
                  this.actionTab = this.selectedTab;
                  this.selectedId = index;
                  this.selectedRow = command;
                  if(this.actionTab == 0) {
                     // itemKinds and equipKinds are indexed by list row (command), not by record
                     // id, so they must stay parallel to the displayed rows.
                     if(this.itemKinds[this.selectedRow] == 3) {
                        // Materials with price -1 cannot be discarded, so no dialog opens and the
                        // state returns to 1.
                        if(MaterialTable.getPrice(this.selectedId) == -1) {
                           this.menuState = 1;
                           return;
                        }

                        this.itemOptions = new String[] {"丢弃"};
                     } else if(this.itemKinds[this.selectedRow] == 2) {
                        int kind;
                        // Items of kind 3 or higher, other than kind 11, can only be discarded.
                        if((kind = PhysicRecord.getKind(this.selectedId)) >= 3 && kind != 11) {
                           this.itemOptions = new String[] {"丢弃"};
                        } else {
                           this.itemOptions = new String[] {"使用", "丢弃"};
                        }
                     }
                  } else if(this.actionTab == 1) {
                     if(this.equipKinds[this.selectedRow] == 4) {
                        if(EquipItem.getPrice(Hero.firstRecord.getRecordId(this.selectedId)) != -1 && EquipItem.getEnhanceTier(Hero.firstRecord.getRecordId(this.selectedId)) != 2) {
                           if(EquipItem.getRefineCount(Hero.firstRecord.getRecordId(this.selectedId)) == 0) {
                              this.itemOptions = new String[] {"装上", "丢弃", "详情"};
                           } else {
                              this.itemOptions = new String[] {"装上", "祭炼", "丢弃", "详情"};
                           }
                        } else if(EquipItem.getRefineCount(Hero.firstRecord.getRecordId(this.selectedId)) == 0) {
                           this.itemOptions = new String[] {"装上", "详情"};
                        } else {
                           this.itemOptions = new String[] {"装上", "祭炼", "详情"};
                        }
                     } else if(this.equipKinds[this.selectedRow] == 1) {
                        if(WeaponInfo.getSellPrice(Hero.secondRecord.getRecordId(this.selectedId)) != -1 && WeaponInfo.getTier(Hero.secondRecord.getRecordId(this.selectedId)) != 2) {
                           if(WeaponInfo.getMaxRefine(Hero.secondRecord.getRecordId(this.selectedId)) == 0) {
                              this.itemOptions = new String[] {"装上", "丢弃", "详情"};
                           } else {
                              this.itemOptions = new String[] {"装上", "祭炼", "丢弃", "详情"};
                           }
                        } else if(WeaponInfo.getMaxRefine(Hero.secondRecord.getRecordId(this.selectedId)) == 0) {
                           this.itemOptions = new String[] {"装上", "详情"};
                        } else {
                           this.itemOptions = new String[] {"装上", "祭炼", "详情"};
                        }
                     }
                  }

                  // Tab 2 opens no dialog. It stays in state 2, and the next confirm runs the
                  // cooking branch below.
                  if(this.actionTab != 2) {
                     this.showChoiceDialog(this.itemOptions);
                     return;
                  }
                  break;
               }
               if(this.menuState == 2) {
                  if(this.actionTab == 0) {
                     if(this.itemOptions[index].equals("使用")) {
                        if(this.itemKinds[this.selectedRow] == 2) {
                           // A kind 11 item starts a battle only when enemies are present;
                           // otherwise a message is shown and nothing changes.
                           if(PhysicRecord.getKind(this.selectedId) == 11) {
                              if(Battle.hasEnemies()) {
                                 Battle.battleStarted = true;
                                 Battle.battleReady = true;
                                 EnemySprite.enabled = false;
                                 Battle.battleHidden = false;
                                 this.battleItemUsed = true;
                                 return;
                              }
                              BeginMidlet.showMessage("当前没有怪，不能使用", 0, 500);
                              return;
                           }
                           String[] names = new String[this.party.length];
                           for(int i = 0; i < this.party.length; i++) {
                              // The target list shows each member's slot description rather than
                              // the plain name used elsewhere.
                              names[i] = this.party[i].loadDescription(this.party[i].getSlotIndex());
                           }

                           this.showChoiceDialog(names);
                           this.menuState = 3;
                           return;
                        }
                        break;
                     }
                     if(this.itemOptions[index].equals("丢弃")) {
                        if(this.itemKinds[this.selectedRow] == 2) {
                           // Kind 2 entries live in Hero.sharedSkills and kind 3 entries in
                           // Hero.sharedItems. Each discard removes one unit.
                           Hero.sharedSkills.removeSkill(this.selectedId, 1);
                           this.menuState = 0;
                           return;
                        }
                        if(this.itemKinds[this.selectedRow] == 3) {
                           Hero.sharedItems.removeItems(this.selectedId, 1);
                           this.menuState = 0;
                           return;
                        }
                     }
                     break;
                  }
                  if(this.actionTab == 1) {
                     if(this.itemOptions[index].equals("装上")) {
                        String[] names = new String[this.party.length];
                        for(int i = 0; i < this.party.length; i++) {
                           names[i] = this.party[i].getName();
                        }

                        this.showChoiceDialog(names);
                        this.menuState = 3;
                        return;
                     }
                     if(this.itemOptions[index].equals("祭炼")) {
                        if(this.equipKinds[this.selectedRow] == 1) {
                           this.mode = 5;
                           this.menuState = 0;
                           this.refineSelection[0] = this.selectedId;
                           this.refineLabels[0] = Hero.secondRecord.getRecordName(this.selectedId);
                           int refineLevel = Hero.secondRecord.getRecordLevel(this.refineSelection[0]);
                           if(GameSettings.guaranteedRefine) {
                              this.successRate = 100;
                           } else {
                              this.successRate = 70 - (refineLevel << 2);
                              if(this.successRate >= 50) {
                                 this.successRate = 50;
                              }

                              if(this.successRate <= 1) {
                                 this.successRate = 1;
                              }
                           }

                           this.dewCount = (100 - this.successRate) / 2;
                           this.refineLabels[2] = "仙露" + (this.dewCount = Hero.sharedItems.getCount(15) > this.dewCount ? this.dewCount : Hero.sharedItems.getCount(15));
                           this.refineKind = 1;
                           this.selectedTab = 0;
                           this.rowLimit = 4;
                           this.savedRowLimit = this.rowLimit;
                           return;
                        }
                        // Grade 6 records are refused for refining here, matching the tab 5
                        // refusal in mode 1.
                        if(EquipItem.parseGrade(Hero.firstRecord.getRecordId(this.selectedId)) == 6) {
                           BeginMidlet.showMessage("饰品不能祭炼", 50, 50);
                           return;
                        }
                        this.mode = 5;
                        this.menuState = 0;
                        this.refineSelection[0] = this.selectedId;
                        this.refineLabels[0] = Hero.firstRecord.getRecordName(this.selectedId);
                        int refineLevel = Hero.firstRecord.getRecordLevel(this.refineSelection[0]);
                        if(GameSettings.guaranteedRefine) {
                           this.successRate = 100;
                        } else {
                           this.successRate = 70 - (refineLevel << 2);
                           if(this.successRate >= 50) {
                              this.successRate = 50;
                           }

                           if(this.successRate <= 1) {
                              this.successRate = 1;
                           }
                        }

                        this.dewCount = (100 - this.successRate) / 2;
                        this.refineLabels[2] = "仙露" + (this.dewCount = Hero.sharedItems.getCount(15) > this.dewCount ? this.dewCount : Hero.sharedItems.getCount(15));
                        this.refineKind = 4;
                        this.selectedTab = 0;
                        this.rowLimit = 4;
                        this.savedRowLimit = this.rowLimit;
                        return;
                     }
                     if(this.itemOptions[index].equals("丢弃")) {
                        if(this.actionTab == 1) {
                           if(this.equipKinds[this.selectedRow] == 4) {
                              // A shared record is unequipped from every party member before one
                              // copy is removed, so no member is left holding it.
                              if(this.party != null) {
                                 for(int i = 0; i < this.party.length; i++) {
                                    this.party[i].unequipArmor((EquipItem) Hero.firstRecord.getRecord(this.selectedId));
                                 }
                              }

                              Hero.firstRecord.removeRecord(Hero.firstRecord.getRecord(this.selectedId), 1);
                           } else {
                              if(this.party != null) {
                                 for(int i = 0; i < this.party.length; i++) {
                                    this.party[i].unequipWeapon((WeaponInfo) Hero.secondRecord.getRecord(this.selectedId));
                                 }
                              }

                              Hero.secondRecord.removeRecord(Hero.secondRecord.getRecord(this.selectedId), 1);
                           }
                           this.menuState = 0;
                           return;
                        }
                        break;
                     }
                     if(this.itemOptions[index].equals("详情")) {
                        this.menuState = 3;
                        if(this.equipKinds[this.selectedRow] == 4) {
                           this.buildArmorText(this.selectedId);
                           return;
                        }
                        this.buildWeaponText(this.selectedId);
                        return;
                     }
                     break;
                  }
                  if(this.actionTab == 2) {
                     // recipe is a comma separated list of "materialxcount" entries
                     String[] parts = UiUtil.splitByChar(PhysicRecord.getRecipe(this.selectedId), ',');
                     int[] ids = new int[parts.length];
                     int[] counts = new int[parts.length];

                     for(int i = 0; i < parts.length; i++) {
                        // Each entry splits on 'x' into an id and a count. "3x2,7x1" gives ids {3,
                        // 7} and counts {2, 1}. Entries with fewer than two numbers fail on
                        // pair[1].
                        int[] pair = UiUtil.parseIntArray(UiUtil.splitByChar(parts[i], 'x'));
                        ids[i] = pair[0];
                        counts[i] = pair[1];
                        if(!Hero.sharedItems.hasItem(ids[i])) {
                           BeginMidlet.showMessage("烹饪失败,没有" + MaterialTable.getMaterialName(ids[i]), 50, 50);
                           return;
                        }

                        if(Hero.sharedItems.getCount(ids[i]) < counts[i]) {
                           BeginMidlet.showMessage("烹饪失败," + MaterialTable.getMaterialName(ids[i])
                                 + "不够" + counts[i], 50, 50);
                           return;
                        }
                     }

                     // Materials are removed only after every entry has passed both checks. A
                     // recipe that fails part way therefore consumes nothing.
                     for(int i = 0; i < parts.length; i++) {
                        Hero.sharedItems.removeItems(ids[i], counts[i]);
                     }

                     // One cooked item is added and the state stays 2, so the same recipe can be
                     // confirmed again.
                     Hero.sharedSkills.addSkill(this.selectedId, 1);
                     BeginMidlet.showMessage("烹饪成功", 50, 50);
                     return;
                  }
                  break;
               }
               if(this.menuState == 3 && !this.showingDetail) {
                  if(this.actionTab == 0) {
                     // Using an item starts a 10-step effect on the chosen member. Timing and
                     // drawing are driven from effectTimer, targetHero and effectActive.
                     this.effectTimer = 10;
                     this.party[index].applyItem(this.selectedId);
                     this.targetHero = this.party[index];
                     this.effectActive = true;
                     this.menuState = 4;
                     return;
                  }

                  if(this.actionTab == 1) {
                     if(this.equipKinds[this.selectedRow] == 4) {
                        if(this.party[index].getLevel() < EquipItem.getLevelOrNone(Hero.firstRecord.getRecordId(this.selectedId))) {
                           BeginMidlet.showMessage(this.party[index].getName() + "等级不够"
                                 + EquipItem.getLevelOrNone(Hero.firstRecord.getRecordId(this.selectedId)) + "级", 50, 50);
                           return;
                        }

                        this.party[index].equipArmor((EquipItem) Hero.firstRecord.getRecord(this.selectedId));
                     } else if(this.equipKinds[this.selectedRow] == 2) {
                        // Kind 2 entries on the equipment tab are consumed without touching the
                        // chosen member.
                        Hero.sharedSkills.removeSkill(this.selectedId, 1);
                     } else {
                        if(this.party[index].getLevel() < WeaponInfo.getRequiredLevel(Hero.secondRecord.getRecordId(this.selectedId))) {
                           BeginMidlet.showMessage(this.party[index].getName() + "等级不够"
                                 + WeaponInfo.getRequiredLevel(Hero.secondRecord.getRecordId(this.selectedId)) + "级", 50, 50);
                           return;
                        }

                        this.party[index].equipWeapon((WeaponInfo) Hero.secondRecord.getRecord(this.selectedId));
                     }

                     // After equipping, the state returns to 0, so the tab list is rebuilt from
                     // the top.
                     this.menuState = 0;
                     return;
                  }
               }
            }
            break;

         case 5:
            if(key == 131136) {
               if(this.menuState == 0) {
                  // Confirm on the item or material slot opens its picker. Confirm on slot 2 does
                  // nothing in this handler.
                  if(this.refineSlot < 2) {
                     this.menuState = 1;
                     return;
                  }
                  break;
               }
               if(this.menuState == 1) {
                  if(this.refineSlot == 0) {
                     // Row kind 1 is a weapon read from secondRecord, with refineKind 1. Any other
                     // kind is read from firstRecord, with refineKind 4.
                     if(this.equipKinds[command] == 1) {
                        this.refineLabels[0] = Hero.secondRecord.getRecordName(index);
                        int refineLevel = Hero.secondRecord.getRecordLevel(index);
                        if(GameSettings.guaranteedRefine) {
                           this.successRate = 100;
                        } else {
                           this.successRate = 70 - (refineLevel << 2);
                           if(this.successRate >= 50) {
                              this.successRate = 50;
                           }

                           if(this.successRate <= 1) {
                              this.successRate = 1;
                           }
                        }

                        this.dewCount = (100 - this.successRate) / 2;
                        this.refineLabels[2] = "仙露" + (this.dewCount = Hero.sharedItems.getCount(15) > this.dewCount ? this.dewCount : Hero.sharedItems.getCount(15));
                        this.refineKind = 1;
                     } else {
                        this.refineLabels[0] = Hero.firstRecord.getRecordName(index);
                        int refineLevel = Hero.firstRecord.getRecordLevel(index);
                        if(GameSettings.guaranteedRefine) {
                           this.successRate = 100;
                        } else {
                           this.successRate = 70 - (refineLevel << 2);
                           if(this.successRate >= 50) {
                              this.successRate = 50;
                           }

                           if(this.successRate <= 1) {
                              this.successRate = 1;
                           }
                        }

                        this.dewCount = (100 - this.successRate) / 2;
                        this.refineLabels[2] = "仙露" + (this.dewCount = Hero.sharedItems.getCount(15) > this.dewCount ? this.dewCount : Hero.sharedItems.getCount(15));
                        this.refineKind = 4;
                     }

                     // refineSelection holds the record index in slot 0 and the material index in
                     // slot 1. The labels array holds their names in the same positions.
                     this.refineSelection[0] = index;
                  } else if(this.refineSlot == 1) {
                     this.refineLabels[1] = MaterialTable.getMaterialName(index);
                     this.refineSelection[1] = index;
                  }

                  this.menuState = 0;
                  return;
               }
               break;
            }
            // Back only closes the picker; back on the slot row is not handled here.
            if(key == 524288 && this.menuState == 1) {
               this.menuState = 0;
            }
            break;

         default:
            break;
      }
   }
}
