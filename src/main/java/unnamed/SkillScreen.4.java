package unnamed;

import basic.BeginMidlet;

/**
 * Refining screen. updateRefine runs once per frame and both advances the refine state and queues
 * its drawing. mode 0 browses the tabs, mode 1 picks a row, and mode 2 shows the confirm dialog or
 * the result animation.
 */
public final class SkillScreen extends SceneNode implements TimedCallback {

   public int state = 0;
   public int mode = 0;
   public Hero[] items;
   private ListMenu detailPanel;
   public FrameSkin confirmButton;
   public FrameSkin actionMenu;
   public DataTable2 scrollBar;
   private DataTable2 cancelButton;
   public DataTable2 confirmMenu;
   private int amount;
   private boolean awaitingConfirm = false;
   private int prevState;
   /**
    * Assigning amount here caps the potions committed to one refine at 10, and the third tab label
    * shows that capped count. The field initializers run in order, so amount is set before later
    * code reads it.
    */
   private String[] tabNames = {"装备", "玉石",
         "仙露" + (amount = Hero.sharedItems.getValue(15) > 10 ? 10 : Hero.sharedItems.getValue(15))};

   private int craftType;
   private int[] craftSelection = new int[]{0, 1, 2};
   private boolean isCrafting = false;
   private boolean crafted;
   public int selectedSlot = -1;
   private int hoverRow = -2;
   private int lastKeyCode = -1;
   private boolean detailVisible;
   private int delay = 0;
   private boolean dirty;
   private boolean yesSelected;
   private int upgradeCost;
   private byte arrowPhase;
   private byte arrowTimer;
   private int extraCost;
   public int panelX;
   public int panelY;
   public int panelWidth;
   public static byte colorTheme;
   private String description;
   public int bodyWidth;
   public int bodyHeight;
   private Hero player;
   private long startTime;

   /**
    * Draws the four left-hand tabs and, to their right, the page for the selected tab.
    */
   private void paintSlots() {
      int listX = this.panelX + this.panelWidth / 2 - 15;
      int listY = this.panelY + 20;
      int rowHeight = this.bodyHeight / 5 + 1;
      int rowWidth = this.bodyWidth / 3 + this.bodyWidth / 10 + 4;
      int slotHeight = Painter.getImageHeight(290);
      int iconWidth = Painter.getImageWidth(325);
      // The icon strip holds 8 frames. Frames 0-3 are the normal look and frames 4-7 the selected
      // look of the same tab.
      int iconHeight = Painter.getImageHeight(325) / 8;

      for(int slot = 0; slot < 4; ++slot) {
         int frame;
         int tabImage;
         if(slot == this.selectedSlot) {
            if(this.mode == 0) {
               tabImage = 290;
            } else {
               tabImage = 292;
            }

            frame = slot + 4;
         } else {
            tabImage = 291;
            frame = slot;
         }

         ArrayUtil.drawPanel(tabImage, this.panelX + 10, this.panelY + 15 + slot * (slotHeight + 2), 74, 8);
         Painter.queueSprite(325, this.panelX + 10 + 37, this.panelY + 15 + slot * (slotHeight + 2) + slotHeight / 2, 0, iconHeight * frame, iconWidth, iconHeight, 3);
      }

      // A selectedSlot of -1 (nothing selected) shows the same role list as slot 0.
      if(this.selectedSlot <= 0) {
         for(int row = 0; row < 3; ++row) {
            if(this.mode == 1) {
               // On this page the highlight replaces the row background. On slot 1 the highlight
               // is drawn over the background instead.
               if(row == this.lastKeyCode) {
                  this.actionMenu.setColor(5424589);
                  this.actionMenu.draw(listX, listY + (rowHeight + 5) * row, rowWidth, rowHeight);
               } else {
                  Painter.queueRoundRect(0, listX, listY + (rowHeight + 5) * row, rowWidth, rowHeight, 4, 4, true, 20, 2118508, 2000);
               }
            } else {
               Painter.queueRoundRect(0, listX, listY + (rowHeight + 5) * row, rowWidth, rowHeight, 4, 4, true, 20, 2118508, 2000);
            }

            // An empty name marks an unused role row, so only its background is drawn. roleNames
            // entries must be non-null.
            if(!SaveManager.roleNames[row].equals("")) {
               ArrayUtil.drawDigitString(SaveManager.roleStatus[row], listX + 10, listY + 5 + (rowHeight + 5) * row, 1);
               Painter.queueSheetSprite(327, listX + 25, listY + (rowHeight + 5) * row + 5, 30, 0, 15, 15, 20, 0, 2000);
               Painter.queueText(SaveManager.roleNames[row], listX + 5, listY + (rowHeight + 5) * row + 17, 0, 0, 2000);
               // -1 marks an empty skill slot. The three slots sit 20 px apart.
               if(SaveManager.slotOne[row] != -1) {
                  Painter.queueSpriteScaled(Hero.getSkillCost(SaveManager.slotOne[row]), listX + 15, listY + (rowHeight + 5) * row + 34, 20, 0, 2000);
               }

               if(SaveManager.slotTwo[row] != -1) {
                  Painter.queueSpriteScaled(Hero.getSkillCost(SaveManager.slotTwo[row]), listX + 15 + 20, listY + (rowHeight + 5) * row + 34, 20, 0, 2000);
               }

               if(SaveManager.slotThree[row] != -1) {
                  Painter.queueSpriteScaled(Hero.getSkillCost(SaveManager.slotThree[row]), listX + 15 + 40, listY + (rowHeight + 5) * row + 34, 20, 0, 2000);
               }
            }
         }
      } else if(this.selectedSlot == 1) {
         for(int row = 0; row < 3; ++row) {
            Painter.queueRoundRect(0, listX, listY + (rowHeight + 5) * row, rowWidth, rowHeight, 4, 4, true, 20, 2118508, 2000);
            if(this.mode == 1 && row == this.lastKeyCode) {
               this.actionMenu.setColor(5424589);
               this.actionMenu.draw(listX, listY + (rowHeight + 5) * row, rowWidth, rowHeight);
            }

            if(!SaveManager.roleNames[row].equals("")) {
               ArrayUtil.drawDigitString(SaveManager.roleStatus[row], listX + 10, listY + (rowHeight + 5) * row + 5, 1);
               Painter.queueSheetSprite(327, listX + 25, listY + (rowHeight + 5) * row + 5, 30, 0, 15, 15, 20, 0, 2000);
               Painter.queueText(SaveManager.roleNames[row], listX + 5, listY + (rowHeight + 5) * row + 17, 0, 0, 2000);
               if(SaveManager.slotOne[row] != -1) {
                  Painter.queueSpriteScaled(Hero.getSkillCost(SaveManager.slotOne[row]), listX + 15, listY + (rowHeight + 5) * row + 34, 20, 0, 2000);
               }

               if(SaveManager.slotTwo[row] != -1) {
                  Painter.queueSpriteScaled(Hero.getSkillCost(SaveManager.slotTwo[row]), listX + 15 + 20, listY + (rowHeight + 5) * row + 34, 20, 0, 2000);
               }

               if(SaveManager.slotThree[row] != -1) {
                  Painter.queueSpriteScaled(Hero.getSkillCost(SaveManager.slotThree[row]), listX + 15 + 40, listY + (rowHeight + 5) * row + 34, 20, 0, 2000);
               }
            }
         }
      } else if(this.selectedSlot == 2) {
         int boxX = listX;
         int boxY = listY;
         int boxWidth = this.bodyWidth / 3 + this.bodyWidth / 10 - 4;
         int boxHeight = this.bodyHeight / 2 + this.bodyHeight / 10 - 2;
         Painter.queueRoundRect(0, boxX, boxY, boxWidth, boxHeight, 4, 4, true, 20, 2118508, 2000);
         ArrayUtil.drawBubbleText(BeginMidlet.helpText, boxX + 10, boxY + 5, boxWidth - 10, boxHeight - 20, 20, 5424589);
      } else if(this.selectedSlot == 3) {
         this.actionMenu.setColor(2118508);
         this.actionMenu.draw(listX - 4, listY + rowHeight, rowWidth + 8, rowHeight + 20);
         Painter.queueSpriteScaled(260, listX + 2, listY + rowHeight + rowHeight - 15, 20, 0, 2000);
         Painter.queueSpriteScaled(260, listX + rowWidth - 15, listY + rowHeight + rowHeight - 15, 20, 2, 2000);
         // The width is split into tenths. The bars sit at 4, 6 and 8 steps, and "关" sits at 2.
         int step = (rowWidth - 15) / 10;
         int barUnit = Painter.getImageHeight(301);
         Painter.queueText("关", listX + 2 + step * 2, listY + rowHeight + rowHeight - 15, 20, 9267975, 2000);

         // three volume bars of growing height, filled according to the current volume
         for(int bar = 0; bar < 3; ++bar) {
            Painter.queueRoundRect(0, listX + 2 + (4 + (bar << 1)) * step, listY + rowHeight + rowHeight - 15 + Painter.getImageHeight(260), 8, barUnit * (bar + 1) + 4, 2, 2, false, 36, 8977663, 2000);
            Painter.queueRoundRect(0, listX + 2 + (4 + (bar << 1)) * step + 1, listY + rowHeight + rowHeight - 15 + Painter.getImageHeight(260) - 1, 6, barUnit * (bar + 1) + 2, 2, 2, false, 36, 7502150, 2000);
            // Every 30 volume fills one more bar. For example, volume 75 gives 75 / 30 = 2, so
            // bars 0 and 1 are filled, and bar n stacks n + 1 units.
            if(ScreenCanvas.volume != 0 && ScreenCanvas.volume / 30 >= bar + 1) {
               for(int level = 0; level <= bar; ++level) {
                  Painter.queueSpriteCentered(301, listX + 2 + (4 + (bar << 1)) * step + 3, listY + rowHeight + rowHeight - 15 + Painter.getImageHeight(260) - 2 - Painter.getImageHeight(301) * level, 36);
               }
            }
         }
      }

   }

   /**
    * Per-frame update and paint of the refine page. It also carries out the roll once the tab
    * slide-out finishes.
    */
   private void updateRefine() {
      if(this.confirmMenu != null) {
         this.confirmMenu.update();
      }

      int left = this.panelX + 6;
      int top = this.panelY + ScreenCanvas.canvasHeight / 10 - 2;
      int columnWidth = this.bodyWidth / 3 - 2;
      int badgeWidth = Painter.getImageWidth(296);
      int furnaceWidth = Painter.getImageWidth(306);
      int furnaceHeight = Painter.getImageHeight(306);
      int fillHeight = Painter.getImageHeight(307);
      int arrowGap = this.bodyHeight / 3 - 6;
      int lowArrowOffset = this.bodyHeight / 2 + 10;
      int potionOffset = this.bodyHeight / 2 + this.bodyHeight / 10 - 2;
      if(this.mode == 2 && this.cancelButton != null) {
         this.cancelButton.update();
      }

      // arrows bob up and down while a row is being picked
      if(this.mode == 1) {
         // arrowTimer counts 0, 1, 2, 3. At 3 the division yields 1, so the phase flips every
         // fourth frame and the arrows move by 2 px.
         if(this.arrowTimer++ / 3 == 1) {
            if(this.arrowPhase == 0) {
               this.arrowPhase = 2;
            } else {
               this.arrowPhase = 0;
            }

            this.arrowTimer = 0;
         }
      } else {
         this.arrowPhase = 0;
      }

      int iconWidth = Painter.getImageWidth(324);
      int iconHeight = Painter.getImageHeight(324) / 6;
      if(this.selectedSlot == 1) {
         Painter.queueSprite(324, left + columnWidth / 2, top, 0, iconHeight + 2, iconWidth, iconHeight + 1, 3);
         Painter.queueSpriteScaled(261, left + columnWidth / 2, top + 15 - this.arrowPhase, 3, 1, 2000);
         Painter.queueSpriteCentered(261, left + columnWidth / 2, top + (arrowGap << 1) + this.arrowPhase, 3);
      } else if(this.selectedSlot == 2) {
         Painter.queueSprite(324, left + columnWidth / 2, top, 0, 0, iconWidth, iconHeight + 1, 3);
         Painter.queueSpriteScaled(261, left + columnWidth / 2, top + 20 - this.arrowPhase, 3, 1, 2000);
         Painter.queueSpriteCentered(261, left + columnWidth / 2, top + lowArrowOffset + this.arrowPhase, 3);
         if(this.extraCost != 0) {
            // The clip is raised by extraCost pixels, so that much of the fill image shows inside
            // the furnace.
            Painter.setClipRect(left + columnWidth / 2 - furnaceWidth / 2 + 3, top + arrowGap + furnaceHeight / 2 - 2 - this.extraCost, 72, fillHeight);
            Painter.queueSpriteCentered(307, left + columnWidth / 2 - furnaceWidth / 2 + 3, top + arrowGap + furnaceHeight / 2 - 2, 36);
            Painter.clearClipRect();
         }

         Painter.queueSpriteCentered(306, left + columnWidth / 2, top + arrowGap, 3);
         Painter.queueSprite(324, left + 3, top + potionOffset - 3, 0, iconHeight + 2, iconWidth, iconHeight, 20);
         Painter.queueRoundRect(0, left + 5 + 30, top + potionOffset - 3, 42, 20, 6, 6, true, 20, 2384521, 2000);
         Painter.queueRoundRect(0, left + 5 + 30, top + potionOffset - 6, 42, 20, 6, 6, false, 20, 9043199, 2000);
         // Shows the potions left after the committed amount is set aside.
         ArrayUtil.drawNumberAligned(Hero.sharedItems.getValue(15) - this.amount, left + 5 + 40, top + potionOffset, 0);
      } else {
         Painter.queueSprite(324, left + columnWidth / 2, top, 0, (iconHeight + 1) << 1, iconWidth, iconHeight, 3);
         Painter.queueSpriteScaled(261, left + columnWidth / 2, top + 15 - this.arrowPhase, 3, 1, 2000);
         Painter.queueSpriteCentered(261, left + columnWidth / 2, top + (arrowGap << 1) + this.arrowPhase, 3);
      }

      if(this.mode == 0) {
         // hoverRow caches the last tab whose items were loaded, so loadTabItems runs only when
         // the selection changes. Outside mode 0 it becomes -2, a value selectedSlot never takes,
         // which forces a reload on return.
         if(this.hoverRow != this.selectedSlot) {
            this.hoverRow = this.selectedSlot;
            if(this.selectedSlot <= 0) {
               this.loadTabItems(0);
            }

            if(this.selectedSlot == 1) {
               this.loadTabItems(1);
            }
         }
      } else {
         this.hoverRow = -2;
      }

      Painter.queueSpriteCentered(308, this.panelX + this.panelWidth - badgeWidth - 12, top - 15, 20);
      int textOffset = (Painter.getImageHeight(290) + 1 - ScreenCanvas.fontHeight) / 2;
      // After a refine starts, delay grows by 2 per frame. The tabs slide right by 10 * delay px,
      // and the roll fires on the sixth frame, when delay reaches 12.
      if(this.crafted) {
         this.delay += 2;
      }

      if(this.delay > 10) {
         this.crafted = false;
         // Clamping delay at 10 keeps the tabs parked 100 px to the right and stops the roll from
         // firing again.
         this.delay = 10;
         colorTheme = 2;
         // Potions are taken up front. A failed roll gives them back, so they are only spent on
         // success.
         Hero.sharedItems.subtract(15, this.amount);
         int potionBonus = this.amount * 5;
         int level = 0;
         // This animation is drawn in mode 2. The reset happens once isFinished reports true.
         this.cancelButton = Painter.getData("/ui/lz.sprite", "/ui/lz.png");
         this.cancelButton.setAction(1);
         if(this.craftType == 4) {
            level = Hero.firstRecord.getLevel(this.craftSelection[0]);
         } else {
            for(int index = 0; index < this.items.length; ++index) {
               level = Hero.secondRecord.getLevel(this.craftSelection[0]);
            }
         }

         // success chance: potions add 5 each, the item level lowers the base (kept between 1 and 50)
         int levelBonus;
         // The base chance is 70 - 4 * level, kept between 1 and 50. Level 3 gives 58, capped to
         // 50. Level 10 gives 30. Level 18 gives -2, raised to 1.
         if((levelBonus = 70 - (level << 2)) >= 50) {
            levelBonus = 50;
         }

         if(levelBonus <= 1) {
            levelBonus = 1;
         }

         // prevState holds the success chance in percent and is also what the badge shows. For
         // example, level 10 with 4 potions gives 30 + 20 = 50. The normal maximum is 50 + 50 =
         // 100.
         this.prevState = potionBonus + levelBonus;
         if(SmsSendScreen.unlocked) {
            this.prevState = 100;
         }

         if(ArrayUtil.randomBelow(100) <= this.prevState) {
            // On success the item gains one level, and craftSelection[1] is recorded as its value.
            // One of that shared item is used up.
            if(this.craftType == 4) {
               Hero.firstRecord.add(this.craftSelection[0], 1);
               Hero.firstRecord.setValue(this.craftSelection[0], this.craftSelection[1]);
               Hero.sharedItems.subtract(this.craftSelection[1], 1);
               if(this.items != null) {
                  // Any hero wearing the refined item is given the updated record. The item's slot
                  // type minus 2 indexes the equipment array.
                  for(int index = 0; index < this.items.length; ++index) {
                     int slotType = ScoreKeys.getSlotType(Hero.firstRecord.getValue(this.craftSelection[0]));
                     if(this.items[index].getEquipment()[slotType - 2] != null && this.items[index].getEquipment()[slotType - 2].getId() == this.craftSelection[0]) {
                        this.items[index].setEquipment((ScoreKeys)Hero.firstRecord.getItem(this.craftSelection[0]));
                        break;
                     }
                  }
               }
            } else {
               Hero.secondRecord.add(this.craftSelection[0], 1);
               Hero.secondRecord.setValue(this.craftSelection[0], this.craftSelection[1]);
               Hero.sharedItems.subtract(this.craftSelection[1], 1);
               if(this.items != null) {
                  for(int index = 0; index < this.items.length; ++index) {
                     // For this record the item sits in equipment slot 0.
                     if(this.items[index].getEquipment()[0] != null && this.items[index].getEquipment()[0].getId() == this.craftSelection[0]) {
                        this.items[index].setWeapon((WeaponInfo)Hero.secondRecord.getItem(this.craftSelection[0]));
                        break;
                     }
                  }
               }
            }

            this.isCrafting = true;
         } else {
            this.isCrafting = false;
            Hero.sharedItems.add(15, this.amount);
         }
      }

      // The tabs are offset by 10 * delay, so they slide out while the refine runs. They snap back
      // when delay returns to 0 in the reset.
      for(int tab = 0; tab < 3; ++tab) {
         if(this.mode == 0 && tab == this.selectedSlot) {
            ArrayUtil.drawPanel(290, this.panelX + this.panelWidth - 69 - 14 + 10 * this.delay, top + 15 + tab * 27, 69, 8);
            Painter.queueText(this.tabNames[tab], this.panelX + this.panelWidth - 69 - 14 + 34 + 10 * this.delay, top + 15 + tab * 27 + textOffset, 17, 257, 2000);
         } else {
            ArrayUtil.drawPanel(291, this.panelX + this.panelWidth - 69 - 14 + 10 * this.delay, top + 15 + tab * 27, 69, 8);
            Painter.queueText(this.tabNames[tab], this.panelX + this.panelWidth - 69 - 14 + 34 + 10 * this.delay, top + 15 + tab * 27 + textOffset, 17, 8646139, 2000);
         }
      }

      // confirmMenu is switched to action 1 only while browsing with slot 3 selected.
      if(this.mode == 0 && this.selectedSlot == 3) {
         if(this.confirmMenu != null) {
            this.confirmMenu.setAction(1);
         }
      } else if(this.confirmMenu != null) {
         this.confirmMenu.setAction(0);
      }

      if(this.confirmMenu != null) {
         this.confirmMenu.draw(this.panelX + this.panelWidth - 47, top + 137, 2000);
      }

      if(this.selectedSlot != 2 && this.detailPanel != null) {
         // Rows can be highlighted only in mode 1. In modes 0 and 2 the panel shows a hint for the
         // current tab instead.
         if(this.mode != 0 && this.mode != 2) {
            this.detailPanel.setHighlightSelection(true);
            this.detailPanel.infoText = null;
            ItemSlotView.textColor = 8776955;
         } else {
            this.detailPanel.setHighlightSelection(false);
            ItemSlotView.textColor = 6723993;
            if(this.selectedSlot == 0) {
               this.detailPanel.infoText = "选择需要炼化的武器";
            } else if(this.selectedSlot == 1) {
               this.detailPanel.infoText = "选择需要炼化的玉石";
            }
         }

         if(this.detailVisible) {
            this.detailPanel.paint();
         }
      }

      if(this.mode == 2) {
         if(this.awaitingConfirm) {
            int dialogWidth = this.bodyWidth * 3 / 4;
            int dialogHeight = this.bodyHeight / 2;
            int dialogX = (ScreenCanvas.canvasWidth - dialogWidth) / 2;
            int dialogY = (ScreenCanvas.canvasHeight - dialogHeight) / 2;
            if(Painter.config2 != null) {
               Painter.config2.draw(dialogX, dialogY, dialogWidth, dialogHeight);
            }

            if(Painter.config4 != null) {
               Painter.config4.draw(dialogX, dialogY, dialogWidth, dialogHeight);
            }

            int textY = dialogY + 15;
            String question = "是否炼器";
            int level = 0;
            if(this.craftType == 4) {
               level = Hero.firstRecord.getLevel(this.craftSelection[0]);
               question = question + Hero.firstRecord.getName(this.craftSelection[0]);
            } else if(this.craftType == 1) {
               level = Hero.secondRecord.getLevel(this.craftSelection[0]);
               question = question + Hero.secondRecord.getName(this.craftSelection[0]);
            }

            // Level 0 is priced as level 1.
            if(level == 0) {
               level = 1;
            }

            // Cost is 5 * level² + 100. Level 1 gives 105, and level 4 gives 180.
            this.upgradeCost = level * level * 5 + 100;
            String costText = "升级需要银两" + this.upgradeCost;
            Painter.queueText(costText, ScreenCanvas.canvasWidth / 2, textY, 17, 8776955, 2000);
            textY += 28;
            Painter.queueText(question, ScreenCanvas.canvasWidth / 2, textY, 17, 8776955, 2000);
            int yesColor = 8776955;
            int noColor = 8776955;
            // "是" sits at the left edge of the dialog and "否" at the right. The marked choice gets
            // a filled box and black text.
            if(this.yesSelected) {
               yesColor = 0;
               Painter.queueRect((byte)1, dialogX + 5, dialogY + dialogHeight - 33, 30, 28, true, 20, 15440646, 2000);
            } else {
               noColor = 0;
               Painter.queueRect((byte)1, dialogWidth - 35 + dialogX, dialogY + dialogHeight - 33, 30, 28, true, 20, 15440646, 2000);
            }

            Painter.queueText("是", dialogX + 10 + 2, dialogY + dialogHeight - (33 - ScreenCanvas.fontHeight) / 2, 36, yesColor, 2000);
            Painter.queueText("否", dialogWidth - 23 + dialogX, dialogY + dialogHeight - (33 - ScreenCanvas.fontHeight) / 2, 36, noColor, 2000);
         } else if(this.cancelButton != null) {
            this.cancelButton.draw(this.panelX + this.panelWidth - badgeWidth - 12 + Painter.getImageWidth(308) / 2, top - 15 + Painter.getImageHeight(308), 2000);
            // When the animation ends, the result tip is shown and every refine field is reset for
            // the next attempt.
            if(this.cancelButton.isFinished()) {
               this.cancelButton = null;
               if(this.isCrafting) {
                  BeginMidlet.showTip("祭炼成功", 50, 50);
               } else {
                  BeginMidlet.showTip("祭炼失败", 50, 50);
               }

               // animation done: reset the screen for the next refinement
               this.mode = 0;
               // The tab label and amount are recomputed from the potion stock left after this
               // refine, again capped at 10.
               this.tabNames = new String[]{"装备", "玉石", "仙露" + (this.amount = Hero.sharedItems.getValue(15) > 10 ? 10 : Hero.sharedItems.getValue(15))};
               this.craftType = 0;
               this.craftSelection = new int[]{0, 1, 2};
               this.isCrafting = false;
               // The badge goes back to 0, or 100 when SmsSendScreen.unlocked is set, matching the
               // rate a roll would use.
               if(SmsSendScreen.unlocked) {
                  this.prevState = 100;
               } else {
                  this.prevState = 0;
               }

               colorTheme = 2;
               this.delay = 0;
               this.selectedSlot = 0;
            }
         }
      }

      int rateIconWidth = Painter.getImageWidth(326);
      int rateIconHeight = Painter.getImageHeight(326) / 6;
      int percentWidth = Painter.getImageWidth(327) / 5;
      int percentHeight = Painter.getImageHeight(327);
      Painter.queueSprite(326, this.panelX + this.panelWidth - badgeWidth - 7, top - 10, 0, rateIconHeight << 1, rateIconWidth, rateIconHeight, 20);
      Painter.queueRoundRect(0, this.panelX + this.panelWidth - badgeWidth - 9 + rateIconWidth, top - 13, 24, 20, 6, 6, true, 20, 2384521, 2000);
      Painter.queueRoundRect(0, this.panelX + this.panelWidth - badgeWidth - 9 + rateIconWidth, top - 13, 24, 20, 6, 6, false, 20, 9043199, 2000);
      ArrayUtil.drawNumberAligned(this.prevState, this.panelX + this.panelWidth - badgeWidth - 13 + rateIconWidth + 8, top - 13 + 5, 0);
      // Frame 4 of the five-frame strip is drawn after the rate number.
      Painter.queueSprite(327, this.panelX + this.panelWidth - badgeWidth - 13 + rateIconWidth + 28, top - 10, percentWidth << 2, 0, percentWidth, percentHeight, 20);
   }

}
