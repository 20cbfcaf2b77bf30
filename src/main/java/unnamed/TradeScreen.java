/*
 * Runs a shop screen with a buy view (state 30), a sell view (state 40), a menu state (10) and a
 * save-loading overlay; paint, update, handleInput and invoke all branch on the shared state
 * field. When buying, handleInput rebuilds itemList from the id arrays of the selected tab. The
 * ListMenu reports a pick back through invoke, which stores pendingId and pendingIndex and raises
 * stage. A yes/no box then charges Hero.gold and adds to the hero's bags. buildSellList gathers
 * sellable items into three parallel arrays, switches to state 40 and builds the list; a confirmed
 * sale removes the item, pays out and rebuilds the list, and leaving goes through listener with
 * actionId.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * Implements TimedCallback so the ListMenu instances it creates, which get this object through
 * setListener, can report picks and back presses into invoke(action, index, itemId).
 */
public final class TradeScreen extends SceneNode implements TimedCallback {

  /**
   * Selects the behaviour of every method: 30 is buying, 40 is selling, and 10 hands painting and
   * input to menu. States 1, 2, 4, 5 and 9 draw nothing here and ignore input, and 3 only reacts
   * to key 524288 by moving to state 2.
   */
  public int state = 0;
  public ListMenu menu;
  /**
   * List shown for the current buy tab or for the sell view; null means no list, which paint skips
   * and which stage 1 of buying treats as nothing to pick.
   */
  private ListMenu itemList;
  /**
   * Step within a state. In state 30, 0 picks a tab, 1 moves in the list and 2 shows the yes/no
   * box. In state 40, 0 moves in the list and 1 shows the yes/no box.
   */
  private byte stage;
  /**
   * Tab index, kept in 0..4 when mode is 0 and in 0..3 otherwise by the wrap-around in
   * handleInput.
   */
  private byte selectedTab;
  /**
   * Cursor in the confirm box: 0 carries out the trade and 1 cancels it; both answers return to
   * the list and reset it to 0.
   */
  private byte choice;
  /**
   * Id and row captured by invoke when a list entry is picked and read when the trade is
   * confirmed; pendingIndex indexes kinds and entryRefs in the sell view.
   */
  private int pendingId;
  private int pendingIndex;
  /**
   * Quantity used by mode 1 purchases and by every sale. It is static and only read in this class;
   * mode 0 purchases ignore it and use 1.
   */
  public static int amount;
  /**
   * Record slot passed to SaveManager.loadRecord on each update tick while a save is loading.
   */
  public int loadSlot;
  /**
   * 0 selects the five-tab shop of shopItemIds and armorIds, bought one at a time; any other value
   * selects the four-tab shop of physicIds, potionIds, weaponIds and materialIds, bought by
   * amount.
   */
  public int mode;
  /**
   * Animated sprite drawn over the selected tab in state 30, advanced once per paint call.
   */
  public Sprite preview;
  /**
   * Stock lists read when a buy tab is built; all start as empty arrays, so a list that was never
   * set gives an empty tab instead of a null access.
   */
  public int[] physicIds;
  public int[] potionIds;
  public int[] weaponIds;
  public int[] materialIds;
  public int[] shopItemIds;
  public int[] armorIds;
  /**
   * Parallel sell arrays filled by buildSellList, one slot per row. kinds holds 4 for equipment, 1
   * for weapons, 2 for medicines and 3 for materials. entryIds holds the record or key id used for
   * names and prices. entryRefs holds the bag id used by getItem and getTier, or the same key
   * again for shared items.
   */
  private int[] kinds;
  private int[] entryIds;
  private int[] entryRefs;

  public TradeScreen() {
    preview = null;
    physicIds = new int[0];
    potionIds = new int[0];
    weaponIds = new int[0];
    materialIds = new int[0];
    shopItemIds = new int[0];
    armorIds = new int[0];
    kinds = new int[0];
    entryIds = new int[0];
    entryRefs = new int[0];
    state = 0;
  }

  /**
   * Queues this frame's drawing for the current state; the loading overlay is drawn first and,
   * unless paused, is the whole frame.
   */
  public final void paint(Graphics g) {
    if(BeginMidlet.loadingSave) {
      g.setClip(0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight);
      g.setColor(0x000000);
      DrawQueue.queueRect((byte) 1, 0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight, true, 0, 0, 2000);
      DrawQueue.queueText("载入中", ScreenCanvas.canvasWidth / 2, ScreenCanvas.canvasHeight / 2, 17, 0xFFFFFF, 2000);
      // While paused the state's own screen is still queued behind the overlay.
      if(!ScreenCanvas.paused) {
        return;
      }
    }
    switch(state) {
    case 1:
      return;

    case 2:
      return;

    case 3:
      return;

    case 4:
      return;

    case 9:
      return;

    case 10:
      menu.paint();
      return;

    case 30: {
      if(this.preview != null) {
        this.preview.advance();
      }
      // The panel has a fixed size of 220 by 219 and is centred. On a 240 by 320 canvas that gives
      // panelX 10 and panelY 50, and the lower info box at cx 30, cy 196 (50 + 219 - 55 - 18).
      int panelW = 220;
      int panelH = 219;
      int panelX = (ScreenCanvas.canvasWidth - panelW) / 2;
      int panelY = (ScreenCanvas.canvasHeight - panelH) / 2;
      int cx = panelX + 20;
      int cy = panelY + panelH - 55 - 18;
      int cellX = cx;
      int cellY = panelY + 10;
      drawPanel(panelX, panelY, panelW, panelH, cx, cy, 180, 55);
      // Sheet 305 holds the five tab icons side by side in equal cells; a 150-pixel sheet gives
      // cellW 30, and icon i is cut from x = 30 * i.
      int sheetTotalW = DrawQueue.getImageWidth(305);
      int cellW = sheetTotalW / 5;
      int iconH = DrawQueue.getImageHeight(305);
      if(this.mode == 0) {
        // Tabs sit 36 pixels apart. The selected tab gets the highlight frame and the preview
        // sprite, queued before its icon.
        for(int i = 0; i < 5; i++) {
          if(i == this.selectedTab) {
            DrawQueue.config4.draw(cellX + 3 + this.selectedTab * 36, cellY + 4, 28, 28);
            if(this.preview != null) {
              this.preview.draw(cellX + 1 + this.selectedTab * 36 + 16, cellY + 1 + 32, 2000);
            }
          }
          DrawQueue.queueSheetSprite(305, cellX + 6 + i * 36, cellY + 8, i * cellW, 0, cellW, iconH, 0x14, 0, 2000);
        }
      } else {
        // Mode 1 draws four separate sprites instead of sheet cells. The fourth is clipped to the
        // highlight cell when its tab is selected, and the clip is cleared right after it.
        for(int i = 0; i < 4; i++) {
          if(i == 0) {
            DrawQueue.queueTransformedSprite(252, cellX + 6 + i * 36, cellY + 8, 0x14, 0, 2000);
          } else if(i == 1) {
            DrawQueue.queueTransformedSprite(319, cellX + 6 + i * 36, cellY + 8, 0x14, 0, 2000);
          } else if(i == 2) {
            DrawQueue.queueTransformedSprite(257, cellX + 6 + i * 36, cellY + 8, 0x14, 0, 2000);
          } else if(i == 3) {
            if(this.selectedTab == 3) {
              DrawQueue.setClipRect(cellX + 3 + this.selectedTab * 36, cellY + 4, 28, 28);
            }
            DrawQueue.queueTransformedSprite(276, cellX + 6 + i * 36, cellY + 8, 0x14, 0, 2000);
            DrawQueue.clearClipRect();
          }

          // Here the highlight and preview are queued after the icon of the same cell.
          if(i == this.selectedTab) {
            DrawQueue.config4.draw(cellX + 3 + this.selectedTab * 36, cellY + 4, 28, 28);
            if(this.preview != null) {
              this.preview.draw(cellX + 1 + this.selectedTab * 36 + 16, cellY + 1 + 32, 2000);
            }
          }
        }
      }
      if(this.itemList != null) {
        this.itemList.paint();
      }

      // The confirm box is placed at a third of the canvas, minus a small offset; on 240 by 320
      // that is 73, 100.
      int boxX = ScreenCanvas.canvasWidth / 3 - 7;
      int boxY = ScreenCanvas.canvasHeight / 3 - 6;
      if(this.stage == 2) {
        DrawQueue.queueRect((byte) 1, boxX, boxY, 102, 64, true, 0x14, 0x236387, 2000);
        DrawQueue.config5.draw(boxX, boxY - 2, 106, 68);
        if(this.mode == 0) {
          // choice moves the highlight 53 pixels right, from the left answer at boxX + 6 to the
          // right one at boxX + 59.
          DrawQueue.queueRect((byte) 1, boxX + 6 + 53 * this.choice, boxY + 64 - 24, 41, 20, true, 0x14, 0xEA9D03, 2000);
          DrawQueue.queueText("确认买入", boxX + 53, boxY + 5, 17, 0x83EDFD, 2000);
          DrawQueue.queueText("是", boxX + 26, boxY + 64 - 24, 17, 0x83EDFD, 2000);
          DrawQueue.queueText("否", boxX + 78, boxY + 64 - 24, 17, 0x83EDFD, 2000);
        } else {
          DrawQueue.queueRect((byte) 1, boxX + 6 + 53 * this.choice, boxY + 64 - 24, 30, 20, true, 0x14, 0xEA9D03, 2000);
          DrawQueue.queueText("确认买入", boxX + 53, boxY + 5, 17, 0x83EDFD, 2000);
          DrawQueue.queueText("是", boxX + 26, boxY + 64 - 24, 17, 0x83EDFD, 2000);
          DrawQueue.queueText("否", boxX + 78, boxY + 64 - 24, 17, 0x83EDFD, 2000);
        }
      }
      return;
    }

    case 40: {
      int panelW = 220;
      int panelH = 219;
      int panelX = (ScreenCanvas.canvasWidth - panelW) / 2;
      int panelY = (ScreenCanvas.canvasHeight - panelH) / 2;
      int cx = panelX + 20;
      int cy = panelY + panelH - 55 - 18;
      drawPanel(panelX, panelY, panelW, panelH, cx, cy, 180, 55);
      if(this.itemList != null) {
        this.itemList.paint();
      }
      int boxX = ScreenCanvas.canvasWidth / 3 - 7;
      int boxY = ScreenCanvas.canvasHeight / 3 - 6;
      // Selling uses stage 1 for the box, and its highlight bar is queued only when mode is 0.
      if(this.stage == 1) {
        DrawQueue.queueRect((byte) 1, boxX, boxY, 106, 64, true, 0x14, 0x236387, 2000);
        DrawQueue.config5.draw(boxX, boxY - 2, 106, 68);
        if(this.mode == 0) {
          DrawQueue.queueRect((byte) 1, boxX + 6 + 53 * this.choice, boxY + 64 - 24, 41, 20, true, 0x14, 0xEA9D03, 2000);
        }
        DrawQueue.queueText("确认卖出", boxX + 53, boxY + 5, 17, 0x83EDFD, 2000);
        DrawQueue.queueText("是", boxX + 26, boxY + 64 - 24, 17, 0x83EDFD, 2000);
        DrawQueue.queueText("否", boxX + 79, boxY + 64 - 24, 17, 0x83EDFD, 2000);
      }
      break;
    }

    default:
      break;
    }
  }

  /**
   * Runs once per tick: while a save is loading and not paused it keeps asking for the record,
   * then reacts to the outcome reported in BeginMidlet.loadResult.
   */
  public final void update() {
    if(BeginMidlet.loadingSave && !ScreenCanvas.paused) {
      // Called again on every tick until loadingSave is cleared or the game is paused.
      SaveManager.loadRecord(loadSlot);
      return;
    }
    // loadResult 2 and 1 each invoke the listener once and then reset to 0, so each message shows
    // only once.
    if(BeginMidlet.loadResult == 2) {
      listener.invoke(actionId, 0, 0);
      BeginMidlet.loadResult = 0;
      BeginMidlet.showMessage("\u8bfb\u6863\u6210\u529f", 0, 500);
    }
    if(BeginMidlet.loadResult == 1) {
      BeginMidlet.loadResult = 0;
      BeginMidlet.loadingSave = false;
      listener.invoke(actionId, 0, 0);
      BeginMidlet.showMessage("\u6ca1\u6709\u5b58\u6863", 0, 500);
    }
  }

  /**
   * Routes keys by state; no keys are read while a save is loading unless the game is paused.
   */
  public final void handleInput() {
    if(BeginMidlet.loadingSave && !ScreenCanvas.paused) {
      return;
    }
    int current = state;
    if(current == 1) {
      return;
    }
    if(current == 2) {
      return;
    }
    if(current == 3) {
      if(KeyState.isPressed(524288)) {
        state = 2;
        return;
      }
    } else if(current == 4) {
      return;
    }
    if(current == 5) {
      return;
    }
    if(current == 9) {
      return;
    }
    if(current == 10) {
      menu.handleInput();
      return;
    }
    if(current == 30) {
      if(this.stage == 0) {
        // Labelled block, so that an empty mode 1 tab can break out and skip all list setup.
        buildList: {
          if(this.mode == 0) {
            // Key 131136 hands input to the list, 32800 and 65664 step the tab, and 524288 resets
            // the tab, drops the list and invokes the listener. The keys are checked in that
            // order, and only the first one found is acted on.
            if(KeyState.isPressed(131136)) {
              this.stage = 1;
            } else if(KeyState.isPressed(32800)) {
              // selectedTab is a byte and wraps within 0..4 for the five tabs in mode 0. Mode 1
              // wraps within 0..3.
              this.selectedTab--;
              if(this.selectedTab < 0) {
                this.selectedTab = 4;
              }
            } else if(KeyState.isPressed(65664)) {
              this.selectedTab++;
              if(this.selectedTab > 4) {
                this.selectedTab = 0;
              }
            } else if(KeyState.isPressed(524288)) {
              this.selectedTab = 0;
              this.itemList = null;
              this.listener.invoke(this.actionId, 0, 0);
            }
            // The list is rebuilt on every input tick while stage is 0, so tab changes show up
            // immediately.
            // As in mode 1, a tab without items shows no list.
            this.itemList = null;
            // Tab 0 shows shopItemIds as weapon entries with cell style 1, described at level 1.
            if(this.selectedTab == 0) {
              if(this.shopItemIds.length != 0) {
                String[] itemName = new String[this.shopItemIds.length];
                String[] itemDescription = new String[this.shopItemIds.length];
                int[] cellStyles = new int[this.shopItemIds.length];
                for(int i = 0; i < itemName.length; i++) {
                  itemName[i] = WeaponInfo.getName(this.shopItemIds[i]);
                  itemDescription[i] = WeaponInfo.describe(this.shopItemIds[i], 1);
                  cellStyles[i] = 1;
                }
                int panelW = 220;
                int panelH = 219;
                int panelX = (ScreenCanvas.canvasWidth - panelW) / 2;
                int panelY = (ScreenCanvas.canvasHeight - panelH) / 2;
                int cx = panelX + 20;
                // The list area starts 45 below the panel top and is 180 by 98, with the info box
                // 7 pixels under it and the scroll bar 10 pixels inside the right edge.
                int cy = panelY + 45;
                // itemList was set to null just above, so a new ListMenu is created on every
                // rebuild.
                if(this.itemList == null) {
                  this.itemList = new ListMenu();
                  this.itemList.setListener(this);
                }
                this.itemList.setOverlayRenderer(DrawQueue.config4);
                this.itemList.scrollMode = 2;
                this.itemList.infoLines = itemDescription;
                this.itemList.setInfo(cx + 5, cy + 98 + 7, 170, 40, 0x1F526D);
                this.itemList.setScrollBar(cx + 180 - 10, cy + 3, 6, 90, 0x209AA9, 0x197783);
                this.itemList.clearItems();
                this.itemList.setHighlightSelection(false);
                this.itemList.layoutMode = 1;
                this.itemList.cellStyles = cellStyles;
                this.itemList.setLayout(10, 10, 4, 10, 20, true);
                ItemSlotView.setPalette(0xEB9B06, 0x85ECFB, 0);
                this.itemList.setItems(this.shopItemIds, itemName, cx, cy, 180, 98, 17);
              }
            } else {
              // Tabs 1..4 show equipment of type 3..6
              int filter = this.selectedTab - 1;
              // If armorIds is empty the list stays null. Otherwise each id whose parseGrade
              // equals filter + 3 is appended in its original order, e.g. tab 2 keeps grade 4.
              if(this.armorIds.length != 0) {
                int[] matches = new int[0];
                for(int i = 0; i < this.armorIds.length; i++) {
                  if(filter == 0) {
                    if(EquipItem.parseGrade(this.armorIds[i]) == 3) {
                      matches = UiUtil.appendInt(matches, this.armorIds[i]);
                    }
                  } else if(filter == 1) {
                    if(EquipItem.parseGrade(this.armorIds[i]) == 4) {
                      matches = UiUtil.appendInt(matches, this.armorIds[i]);
                    }
                  } else if(filter == 2) {
                    if(EquipItem.parseGrade(this.armorIds[i]) == 5) {
                      matches = UiUtil.appendInt(matches, this.armorIds[i]);
                    }
                  } else if(filter == 3 && EquipItem.parseGrade(this.armorIds[i]) == 6) {
                    matches = UiUtil.appendInt(matches, this.armorIds[i]);
                  }
                }
                String[] itemName = new String[matches.length];
                String[] itemDescription = new String[matches.length];
                int[] cellStyles = new int[matches.length];
                for(int i = 0; i < itemName.length; i++) {
                  itemName[i] = EquipItem.getItemName(matches[i]);
                  itemDescription[i] = EquipItem.describe(matches[i], 1);
                  // Cell style 4 marks equipment rows, here and in the sell list.
                  cellStyles[i] = 4;
                }
                int panelW = 220;
                int panelH = 219;
                int panelX = (ScreenCanvas.canvasWidth - panelW) / 2;
                int panelY = (ScreenCanvas.canvasHeight - panelH) / 2;
                int cx = panelX + 20;
                int cy = panelY + 45;
                if(this.itemList == null) {
                  this.itemList = new ListMenu();
                  this.itemList.setListener(this);
                }
                this.itemList.setOverlayRenderer(DrawQueue.config4);
                this.itemList.scrollMode = 2;
                this.itemList.setHighlightSelection(false);
                this.itemList.infoLines = itemDescription;
                this.itemList.setInfo(cx + 5, cy + 98 + 7, 170, 40, 0x1F526D);
                this.itemList.setScrollBar(cx + 180 - 10, cy + 3, 6, 90, 0x209AA9, 0x197783);
                this.itemList.clearItems();
                this.itemList.layoutMode = 1;
                this.itemList.cellStyles = cellStyles;
                this.itemList.setLayout(10, 10, 4, 10, 20, true);
                ItemSlotView.setPalette(0xEB9B06, 0x85ECFB, 0);
                // When no item matches the filter, the list is dropped, so the tab shows none.
                if(matches.length != 0) {
                  this.itemList.setItems(matches, itemName, cx, cy, 180, 98, 17);
                } else {
                  this.itemList = null;
                }
              }
            }
          } else {
            if(KeyState.isPressed(131136)) {
              this.stage = 1;
            } else if(KeyState.isPressed(32800)) {
              this.selectedTab--;
              if(this.selectedTab < 0) {
                this.selectedTab = 3;
              }
            } else if(KeyState.isPressed(65664)) {
              this.selectedTab++;
              if(this.selectedTab > 3) {
                this.selectedTab = 0;
              }
            } else if(KeyState.isPressed(524288)) {
              this.selectedTab = 0;
              this.itemList = null;
              this.listener.invoke(this.actionId, 0, 0);
            }
            // A tab without items shows no list, so the previous tab's items are not bought at
            // this tab's prices.
            this.itemList = null;
            // ids starts empty so that the weapon tab can append only priced entries. names and
            // the other arrays stay null only on paths that break out before setup.
            int[] ids = new int[0];
            String[] names = null;
            String[] descriptions = null;
            int[] amounts = null;
            int[] cellStyles = null;
            if(this.selectedTab == 0) {
              if(this.physicIds.length == 0) {
                // An empty source array skips all list setup below, so the tab shows no list.
                break buildList;
              }
              ids = this.physicIds;
              names = new String[ids.length];
              descriptions = new String[ids.length];
              cellStyles = new int[ids.length];
              amounts = new int[ids.length];
              for(int i = 0; i < names.length; i++) {
                names[i] = PhysicRecord.getName(ids[i]);
                descriptions[i] = PhysicRecord.getDescription(ids[i]);
                cellStyles[i] = 2;
                // amounts becomes maxAmounts, so each buy entry offers a quantity of up to 9,
                // while the sell list offers what is held.
                amounts[i] = 9;
              }
            } else if(this.selectedTab == 1) {
              if(this.potionIds.length == 0) {
                break buildList;
              }
              ids = this.potionIds;
              names = new String[ids.length];
              descriptions = new String[ids.length];
              cellStyles = new int[ids.length];
              amounts = new int[ids.length];
              for(int i = 0; i < names.length; i++) {
                names[i] = MaterialLookup.getMaterialName(ids[i]);
                descriptions[i] = MaterialLookup.getMaterialDescription(ids[i]);
                cellStyles[i] = 3;
                amounts[i] = 9;
              }
            } else if(this.selectedTab == 2) {
              if(this.weaponIds.length == 0) {
                break buildList;
              }
              // Only weapons whose price is not -1 are kept; if none are, ids stays empty and a
              // list with no rows is still built.
              for(int i = 0; i < this.weaponIds.length; i++) {
                if(PhysicRecord.getPrice(this.weaponIds[i]) != -1) {
                  ids = UiUtil.appendInt(ids, this.weaponIds[i]);
                }
              }
              names = new String[ids.length];
              descriptions = new String[ids.length];
              cellStyles = new int[ids.length];
              amounts = new int[ids.length];
              for(int i = 0; i < names.length; i++) {
                names[i] = PhysicRecord.getName(ids[i]);
                descriptions[i] = PhysicRecord.getDescription(ids[i]);
                cellStyles[i] = 2;
                amounts[i] = 9;
              }
            } else if(this.selectedTab == 3) {
              if(this.materialIds.length == 0) {
                break buildList;
              }
              ids = this.materialIds;
              names = new String[ids.length];
              descriptions = new String[ids.length];
              cellStyles = new int[ids.length];
              amounts = new int[ids.length];
              for(int i = 0; i < names.length; i++) {
                names[i] = MaterialLookup.getMaterialName(ids[i]);
                descriptions[i] = MaterialLookup.getMaterialDescription(ids[i]);
                cellStyles[i] = 3;
                amounts[i] = 9;
              }
            }
            int panelW = 220;
            int panelH = 219;
            int panelX = (ScreenCanvas.canvasWidth - panelW) / 2;
            int panelY = (ScreenCanvas.canvasHeight - panelH) / 2;
            int cx = panelX + 20;
            int cy = panelY + 45;
            if(this.itemList == null) {
              this.itemList = new ListMenu();
              this.itemList.setListener(this);
            }
            this.itemList.setOverlayRenderer(DrawQueue.config4);
            this.itemList.scrollMode = 2;
            this.itemList.infoLines = descriptions;
            this.itemList.setInfo(cx + 5, cy + 98 + 7, 170, 40, 0x1F526D);
            this.itemList.setScrollBar(cx + 180 - 10, cy + 3, 6, 90, 0x209AA9, 0x197783);
            this.itemList.clearItems();
            this.itemList.setHighlightSelection(false);
            this.itemList.layoutMode = 2;
            // globalMode 30 and layoutMode 2 are set only for the amount-based shop; mode 0 uses
            // layoutMode 1 and leaves globalMode unchanged.
            ListMenu.globalMode = 30;
            this.itemList.maxAmounts = amounts;
            this.itemList.cellStyles = cellStyles;
            this.itemList.setLayout(10, 10, 4, 10, 20, true);
            ItemSlotView.setPalette(0xEB9B06, 0x85ECFB, 0);
            this.itemList.setItems(ids, names, cx, cy, 180, 98, 17);
          }
        }
        // While tabs are being chosen the list shows no selection highlight.
        if(this.itemList != null) {
          this.itemList.setHighlightSelection(false);
        }
      } else if(this.stage == 1) {
        // The list reads the keys itself and reports a pick or a back press through invoke, which
        // moves stage to 2 or 0.
        if(this.itemList != null) {
          this.itemList.setHighlightSelection(true);
          this.itemList.handleInput();
        }
        // With no list (an empty tab) there is nothing to choose, so the tabs take the keys again.
        if(this.itemList == null) {
          this.stage = 0;
        }
      } else if(this.stage == 2) {
        // Key 131136 acts on the box: choice 0 buys pendingId and choice 1 only closes. Either way
        // it returns without reading the other keys.
        if(KeyState.isPressed(131136)) {
          if(this.choice == 0) {
            int id = this.pendingId;
            String name = "";
            // The local amount shadows the static field; mode 0 then forces it to 1.
            int amount = TradeScreen.amount;
            if(this.mode == 0) {
              amount = 1;
              if(this.selectedTab == 0) {
                // In mode 0, tab 0 costs WeaponInfo.getSellPrice and tabs 1 to 4 cost
                // EquipItem.getPrice. When gold is short, a message and optional tips show, the
                // box closes back to stage 1 and nothing changes hands.
                int needGold = WeaponInfo.getSellPrice(id);
                name = WeaponInfo.getName(id);
                if(Hero.gold < needGold) {
                  BeginMidlet.showMessage("\u91d1\u94b1\u4e0d\u591f", 0, 500);
                  if(BeginMidlet.tipsEnabled) {
                    BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                  }
                  this.stage = 1;
                  this.choice = 0;
                  return;
                }
                // A fresh WeaponInfo is loaded from the id, and one copy is added to the bag
                // before the gold is taken.
                WeaponInfo item = new WeaponInfo();
                item.load(id);
                Hero.weaponBag.add(item, 1);
                Hero.gold -= WeaponInfo.getSellPrice(id);
              } else if(this.selectedTab == 1) {
                int needGold = EquipItem.getPrice(id);
                name = EquipItem.getItemName(id);
                if(Hero.gold < needGold) {
                  BeginMidlet.showMessage("\u91d1\u94b1\u4e0d\u591f", 0, 500);
                  if(BeginMidlet.tipsEnabled) {
                    BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                  }
                  this.stage = 1;
                  this.choice = 0;
                  return;
                }
                // Equipment tabs add a freshly loaded EquipItem to equipBag and subtract the same
                // price that was checked.
                EquipItem e = new EquipItem();
                e.load(id);
                Hero.equipBag.add(e, 1);
                Hero.gold -= EquipItem.getPrice(id);
              } else if(this.selectedTab == 2) {
                int needGold = EquipItem.getPrice(id);
                name = EquipItem.getItemName(id);
                if(Hero.gold < needGold) {
                  BeginMidlet.showMessage("\u91d1\u94b1\u4e0d\u591f", 0, 500);
                  if(BeginMidlet.tipsEnabled) {
                    BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                  }
                  this.stage = 1;
                  this.choice = 0;
                  return;
                }
                EquipItem e = new EquipItem();
                e.load(id);
                Hero.equipBag.add(e, 1);
                Hero.gold -= EquipItem.getPrice(id);
              } else if(this.selectedTab == 3) {
                int needGold = EquipItem.getPrice(id);
                name = EquipItem.getItemName(id);
                if(Hero.gold < needGold) {
                  BeginMidlet.showMessage("\u91d1\u94b1\u4e0d\u591f", 0, 500);
                  if(BeginMidlet.tipsEnabled) {
                    BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                  }
                  this.stage = 1;
                  this.choice = 0;
                  return;
                }
                EquipItem e = new EquipItem();
                e.load(id);
                Hero.equipBag.add(e, 1);
                Hero.gold -= EquipItem.getPrice(id);
              } else if(this.selectedTab == 4) {
                int needGold = EquipItem.getPrice(id);
                name = EquipItem.getItemName(id);
                if(Hero.gold < needGold) {
                  BeginMidlet.showMessage("\u91d1\u94b1\u4e0d\u591f", 0, 500);
                  if(BeginMidlet.tipsEnabled) {
                    BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                  }
                  this.stage = 1;
                  this.choice = 0;
                  return;
                }
                EquipItem e = new EquipItem();
                e.load(id);
                Hero.equipBag.add(e, 1);
                Hero.gold -= EquipItem.getPrice(id);
              }
            } else {
              if(this.selectedTab == 0) {
                // The cost is the unit price times amount: a price of 12 with amount 3 needs 36
                // gold and leaves 64 of 100. Tabs 0 and 2 use PhysicRecord.getPrice and go into
                // sharedMedicines; tabs 1 and 3 use getMaterialDurability as the price and go into
                // sharedItems.
                int needGold = PhysicRecord.getPrice(id);
                name = PhysicRecord.getName(id);
                if(Hero.gold < needGold * amount) {
                  BeginMidlet.showMessage("\u91d1\u94b1\u4e0d\u591f", 0, 500);
                  if(BeginMidlet.tipsEnabled) {
                    BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                  }
                  this.stage = 1;
                  this.choice = 0;
                  return;
                }
                Hero.sharedMedicines.put(id, amount);
                Hero.gold -= PhysicRecord.getPrice(id) * amount;
              } else if(this.selectedTab == 1) {
                int needGold = MaterialLookup.getMaterialDurability(id);
                name = MaterialLookup.getMaterialName(id);
                if(Hero.gold < needGold * amount) {
                  BeginMidlet.showMessage("\u91d1\u94b1\u4e0d\u591f", 0, 500);
                  if(BeginMidlet.tipsEnabled) {
                    BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                  }
                  this.stage = 1;
                  this.choice = 0;
                  return;
                }
                Hero.sharedItems.put(id, amount);
                Hero.gold -= MaterialLookup.getMaterialDurability(id) * amount;
              } else if(this.selectedTab == 2) {
                int needGold = PhysicRecord.getPrice(id);
                name = PhysicRecord.getName(id);
                if(Hero.gold < needGold * amount) {
                  BeginMidlet.showMessage("\u91d1\u94b1\u4e0d\u591f", 0, 500);
                  if(BeginMidlet.tipsEnabled) {
                    BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                  }
                  this.stage = 1;
                  this.choice = 0;
                  return;
                }
                Hero.sharedMedicines.put(id, amount);
                Hero.gold -= PhysicRecord.getPrice(id) * amount;
              } else if(this.selectedTab == 3) {
                int needGold = MaterialLookup.getMaterialDurability(id);
                name = MaterialLookup.getMaterialName(id);
                if(Hero.gold < needGold * amount) {
                  BeginMidlet.showMessage("\u91d1\u94b1\u4e0d\u591f", 0, 500);
                  if(BeginMidlet.tipsEnabled) {
                    BeginMidlet.getInstance().showTips("/gamess/message.s", 2);
                  }
                  this.stage = 1;
                  this.choice = 0;
                  return;
                }
                Hero.sharedItems.put(id, amount);
                Hero.gold -= MaterialLookup.getMaterialDurability(id) * amount;
              }
            }
            // The message joins the bought name and amount, and the box then closes back to the
            // list with the cursor reset.
            BeginMidlet.showMessage("\u8d2d\u5165" + name + " x" + amount, 0, 500);
            this.stage = 1;
            this.choice = 0;
          } else if(this.choice == 1) {
            this.stage = 1;
            this.choice = 0;
          }
          return;
        }
        // Keys 32800 and 65664 both toggle choice between 0 and 1, and 524288 cancels back to the
        // list.
        if(KeyState.isPressed(32800)) {
          this.choice--;
          if(this.choice < 0) {
            this.choice = 1;
          }
        } else if(KeyState.isPressed(65664)) {
          this.choice++;
          if(this.choice > 1) {
            this.choice = 0;
          }
        } else if(KeyState.isPressed(524288)) {
          this.choice = 0;
          this.stage = 1;
        }
      }
      return;
    }
    if(current == 40) {
      if(this.stage == 0) {
        // In stage 0 every key goes to the sell list when one exists; the list's pick and back
        // reach invoke.
        if(this.itemList != null) {
          this.itemList.setHighlightSelection(true);
          this.itemList.handleInput();
          return;
        }
      } else if(this.stage == 1) {
        if(KeyState.isPressed(131136)) {
          if(this.choice == 0) {
            int id = this.pendingId;
            int index = this.pendingIndex;
            // The payout is needGold / 2 * amount, with the integer division done first: a price
            // of 15 sold 3 times gives 7 * 3 = 21 gold.
            int needGold = 0;
            // pendingIndex selects the row in the parallel sell arrays, so those arrays must still
            // match the list that reported it.
            int kind = this.kinds[index];
            int amount = TradeScreen.amount;
            // Bag items are removed through their bag id in entryRefs; shared medicines and
            // materials are removed by key.
            if(kind == 4) {
              needGold = EquipItem.getPrice(id);
              Hero.equipBag.removeRecord(Hero.equipBag.getItem(this.entryRefs[index]), amount);
            } else if(kind == 1) {
              needGold = WeaponInfo.getSellPrice(id);
              Hero.weaponBag.removeRecord(Hero.weaponBag.getItem(this.entryRefs[index]), amount);
            } else if(kind == 2) {
              needGold = PhysicRecord.getPrice(id);
              Hero.sharedMedicines.remove(id, amount);
            } else if(kind == 3) {
              needGold = MaterialLookup.getMaterialDurability(id);
              Hero.sharedItems.remove(id, amount);
            }
            // Items sell for half their price, as the list and the descriptions show it
            Hero.gold += needGold / 2 * amount;
            BeginMidlet.showMessage("\u6210\u529f\u5356\u51fa", 0, 500);
            // Rebuilding refreshes the rows and the held counts; if nothing sellable remains it
            // invokes the listener instead, and stage is still reset to 0.
            this.buildSellList();
            this.stage = 0;
            return;
          }
          if(this.choice == 1) {
            this.stage = 0;
            this.choice = 0;
          }
          return;
        }
        // As when buying, keys 32800 and 65664 toggle choice, and 524288 closes the box without
        // selling.
        if(KeyState.isPressed(32800)) {
          this.choice--;
          if(this.choice < 0) {
            this.choice = 1;
          }
          return;
        }
        if(KeyState.isPressed(65664)) {
          this.choice++;
          if(this.choice > 1) {
            this.choice = 0;
          }
          return;
        }
        if(KeyState.isPressed(524288)) {
          this.choice = 0;
          this.stage = 0;
        }
      }
    }
  }

  /**
   * Callback from the lists and the menu: action is the reported key code, index the row and
   * itemId the id of that row; states other than 10, 30 and 40 ignore it.
   */
  public final void invoke(int action, int index, int itemId) {
    int current = state;
    if(current == 1) {
      return;
    }
    if(current == 2) {
      return;
    }
    if(current == 3) {
      return;
    }
    if(current == 4) {
      return;
    }
    if(current == 5) {
      return;
    }
    if(current == 9) {
      return;
    }
    if(current == 10) {
      // Only a 131136 report for item 200 is handled: rows 0 and 1 are passed to the listener as
      // that index, and row 2 requests exit.
      if(action == 131136 && itemId == 200) {
        if(index == 0) {
          listener.invoke(actionId, 0, 0);
        } else if(index == 1) {
          listener.invoke(actionId, 1, 0);
        } else if(index == 2) {
          ScreenCanvas.requestExit();
        }
      }
      return;
    }
    if(current == 30) {
      // A pick while the buy list is active opens the confirm box and stores the row; 524288 from
      // the list returns to tab selection.
      if(action == 131136) {
        if(stage == 1) {
          stage = 2;
          pendingId = itemId;
          pendingIndex = index;
        }
      } else if(action == 524288) {
        if(stage == 1) {
          stage = 0;
        }
      }
      return;
    }
    if(current == 40) {
      // A pick in the sell list opens the confirm box. A 524288 report in stage 0 invokes the
      // listener, and in stage 1 it closes the box; the stage checks are sequential, but the first
      // does not change stage.
      if(action == 131136) {
        if(stage == 0) {
          stage = 1;
          pendingId = itemId;
          pendingIndex = index;
        }
      } else if(action == 524288) {
        if(stage == 0) {
          listener.invoke(actionId, 0, 0);
        }
        if(stage == 1) {
          stage = 0;
        }
      }
    }
  }

  /**
   * Returns true as soon as any party member qualifies. kind 0 checks WeaponInfo rules and kind 1
   * checks EquipItem rules; any other kind, or an empty party, gives false.
   */
  public static boolean meetsRequirement(int itemId, int kind) {
    Hero[] players = BeginMidlet.getParty();
    if(kind == 0) {
      for(int i = 0; i < players.length; i++) {
        // The hero's kind taken modulo 101 must equal the weapon's restriction. The level may be
        // up to 10 below the requirement, so a level 5 hero passes a level 15 item.
        if(players[i].getId() % 101 == WeaponInfo.getRestriction(itemId) && players[i].getLevel() + 10 >= WeaponInfo.getRequiredLevel(
            itemId)) {
          return true;
        }
      }
    } else if(kind == 1) {
      for(int i = 0; i < players.length; i++) {
        int type;
        // A restriction of 0 checks only level. Restrictions 1 to 3 need a hero kind of exactly
        // 101 to 103, and restriction 4 accepts any kind except 101.
        if((type = EquipItem.getRestriction(itemId)) == 0) {
          if(players[i].getLevel() + 10 >= EquipItem.getLevelOrNone(itemId)) {
            return true;
          }
        } else if(type == 1) {
          if(players[i].getId() == 101 && players[i].getLevel() + 10 >= EquipItem.getLevelOrNone(
              itemId)) {
            return true;
          }
        } else if(type == 2) {
          if(players[i].getId() == 102 && players[i].getLevel() + 10 >= EquipItem.getLevelOrNone(
              itemId)) {
            return true;
          }
        } else if(type == 3) {
          if(players[i].getId() == 103 && players[i].getLevel() + 10 >= EquipItem.getLevelOrNone(
              itemId)) {
            return true;
          }
        } else if(type == 4) {
          if(players[i].getId() != 101 && players[i].getLevel() + 10 >= EquipItem.getLevelOrNone(
              itemId)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Draws the shared backdrop at fixed sizes: the inner 208 by 207 layer offset by 6, the 220 by
   * 219 frame and the 180 by 55 info box at cx, cy. It then draws sprites 282 and 324 near the
   * bottom centre and prints Hero.gold to their right.
   */
  private static void drawPanel(int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
    DrawQueue.config2.draw(x + 6, y + 6, 208, 207);
    DrawQueue.config1.draw(x, y, 220, 219);
    DrawQueue.config4.draw(cx, cy, 180, 55);
    DrawQueue.queueWholeSprite(282, x - 40 + 110, y + 219 - 4, 20);
    DrawQueue.queueSprite(324, x - 40 + 110 + 12, y + 219 - 4 + 5, 0, 63, 29, 13, 20);
    UiUtil.drawNumberAligned(Hero.gold, x - 40 + 110 + 15 + 29, y + 219 - 4 + 7, 0);
  }

  /**
   * Scans equipment, weapons, medicines and materials in that order, appending each sellable item
   * to the three parallel arrays. If none are found it hands control to the listener; otherwise it
   * switches to state 40 and builds a new list.
   */
  public final void buildSellList() {
    entryIds = new int[0];
    kinds = new int[0];
    entryRefs = new int[0];
    ItemTable table = Hero.equipBag;
    int[] ids = table.ids;
    for(int i = 0; i < ids.length; i++) {
      boolean canSell = true;
      // Items equipped by an actor cannot be sold
      for(int j = 0; j < BoxRegistry.actorCount(); j++) {
        // Actors whose getGuarding is true are skipped here. Only equipment slots 1 onward are
        // compared, and slot 0 is compared against weapons below.
        if(!BoxRegistry.getActor(j).getGuarding()) {
          for(int k = 1; k < BoxRegistry.getActor(j).getEquipment().length; k++) {
            if(BoxRegistry.getActor(j).getEquipment()[k] != null && ids[i] == BoxRegistry.getActor(j)
                .getEquipment()[k].getId()) {
              canSell = false;
            }
          }
        }
      }
      // Equipment whose enhance level is 1 or 3 is never listed.
      if(EquipItem.getEnhanceLevel(Hero.equipBag.getRecordId(ids[i])) == 1 || EquipItem.getEnhanceLevel(Hero.equipBag.getRecordId(ids[i])) == 3) {
        canSell = false;
      }
      if(canSell) {
        entryIds = UiUtil.appendInt(entryIds, Hero.equipBag.getRecordId(ids[i]));
        kinds = UiUtil.appendInt(kinds, 4);
        entryRefs = UiUtil.appendInt(entryRefs, ids[i]);
      }
    }
    table = Hero.weaponBag;
    ids = table.ids;
    for(int i = 0; i < ids.length; i++) {
      boolean canSell = true;
      for(int j = 0; j < BoxRegistry.actorCount(); j++) {
        // A weapon held in any actor's slot 0 is kept back, whether or not that actor is guarding.
        if(BoxRegistry.getActor(j).getEquipment()[0] != null && ids[i] == BoxRegistry.getActor(j)
            .getEquipment()[0].getId()) {
          canSell = false;
        }
      }
      // Weapons whose getSlot value is 1 or 3 are never listed.
      if(WeaponInfo.getSlot(Hero.weaponBag.getRecordId(ids[i])) == 1 || WeaponInfo.getSlot(Hero.weaponBag.getRecordId(ids[i])) == 3) {
        canSell = false;
      }
      if(canSell) {
        entryIds = UiUtil.appendInt(entryIds, Hero.weaponBag.getRecordId(ids[i]));
        kinds = UiUtil.appendInt(kinds, 1);
        entryRefs = UiUtil.appendInt(entryRefs, ids[i]);
      }
    }
    KeyedValueList values = Hero.sharedMedicines;
    ids = values.keys;
    for(int i = 0; i < ids.length; i++) {
      // Medicines are listed only when their price is not -1, and materials only when
      // getMaterialDurability is not -1.
      if(PhysicRecord.getPrice(ids[i]) != -1) {
        entryIds = UiUtil.appendInt(entryIds, ids[i]);
        kinds = UiUtil.appendInt(kinds, 2);
        entryRefs = UiUtil.appendInt(entryRefs, ids[i]);
      }
    }
    values = Hero.sharedItems;
    ids = values.keys;
    for(int i = 0; i < ids.length; i++) {
      if(MaterialLookup.getMaterialDurability(ids[i]) != -1) {
        entryIds = UiUtil.appendInt(entryIds, ids[i]);
        kinds = UiUtil.appendInt(kinds, 3);
        entryRefs = UiUtil.appendInt(entryRefs, ids[i]);
      }
    }
    // With nothing to sell, the listener is invoked and state stays as it was, so state 40 is
    // never entered.
    if(entryIds.length == 0) {
      listener.invoke(actionId, 0, 0);
      return;
    }
    state = 40;
    int panelW = 220;
    int panelH = 219;
    int panelX = (ScreenCanvas.canvasWidth - panelW) / 2;
    int panelY = (ScreenCanvas.canvasHeight - panelH) / 2;
    int cx = panelX + 20;
    // The sell list sits higher (cy = panelY + 15) and is 127 tall, using the room that the tab
    // row takes when buying.
    int cy = panelY + 15;
    String[] names = new String[this.entryIds.length];
    String[] descriptions = new String[this.entryIds.length];
    int[] cellStyles = new int[this.entryIds.length];
    int[] amounts = new int[this.entryIds.length];
    for(int i = 0; i < this.entryIds.length; i++) {
      // Bag entries are described with that copy's tier and allow one per sale; shared entries
      // allow up to the held count.
      if(this.kinds[i] == 4) {
        names[i] = EquipItem.getItemName(this.entryIds[i]);
        descriptions[i] = EquipItem.describe(this.entryIds[i], Hero.equipBag.getTier(this.entryRefs[i]));
        cellStyles[i] = 4;
        amounts[i] = 1;
      } else if(this.kinds[i] == 1) {
        names[i] = WeaponInfo.getName(this.entryIds[i]);
        descriptions[i] = WeaponInfo.describe(this.entryIds[i], Hero.getWeaponBag().getTier(this.entryRefs[i]));
        cellStyles[i] = 1;
        amounts[i] = 1;
      } else if(this.kinds[i] == 2) {
        names[i] = PhysicRecord.getName(this.entryIds[i]);
        descriptions[i] = PhysicRecord.getDescription(this.entryIds[i]);
        cellStyles[i] = 2;
        amounts[i] = Hero.sharedMedicines.getValue(this.entryIds[i]);
      } else if(this.kinds[i] == 3) {
        names[i] = MaterialLookup.getMaterialName(this.entryIds[i]);
        descriptions[i] = MaterialLookup.getMaterialDescription(this.entryIds[i]);
        cellStyles[i] = 3;
        amounts[i] = Hero.sharedItems.getValue(this.entryIds[i]);
      }
    }
    // A new ListMenu replaces the previous one on every rebuild, including after each sale.
    this.itemList = new ListMenu();
    this.itemList.setListener(this);
    this.itemList.setOverlayRenderer(DrawQueue.config4);
    this.itemList.scrollMode = 2;
    this.itemList.infoLines = descriptions;
    this.itemList.setInfo(cx + 5, cy + 127 + 8, 170, 40, 0x1F526D);
    this.itemList.setScrollBar(cx + 180 - 10, cy + 3, 6, 120, 0x209AA9, 0x197783);
    this.itemList.clearItems();
    this.itemList.cellStyles = cellStyles;
    this.itemList.layoutMode = 2;
    ListMenu.globalMode = 40;
    this.itemList.maxAmounts = amounts;
    this.itemList.setHighlightSelection(false);
    this.itemList.setLayout(10, 10, 4, 10, 20, true);
    ItemSlotView.setPalette(0xEB9B06, 0x85ECFB, 0);
    this.itemList.setItems(this.entryIds, names, cx, cy, 180, 127, 17);
  }

}
