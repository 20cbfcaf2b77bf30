/*
 * Runs one scene in four modes picked by stage, and every SceneNode entry point branches on it:
 * update advances animation, paint queues drawing and handleInput reacts to keys. Stage 0 lays a
 * ring of map names around the screen centre and runs an entry script, with handleCommand
 * answering the script's map-name and map-id requests. Stage 1 reuses the ring for nine prize
 * labels that initSectors builds and update cycles. Stage 2 slides a 3 by 3 box in, sweeps and
 * then randomly hops a highlight, and finally slows it to a stop and pays out through grantReward.
 * Stage 3 draws task text, and each mode hands control back through listener.invoke.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * Scene with several modes chosen by {@code stage}: world map selection (0),
 * treasure wheel (1), prize box grid (2) and task overview (3).
 */
public final class WorldMapScene extends SceneNode implements CommandHandler {

  /**
   * Counts frames of the stopping run in spin phase 2, from 0 up to 21; the highlight moves at
   * counts 5, 12 and 20.
   */
  private byte spinStep;

  /**
   * Loaded once per instance, so each scene answers its own script's getMapID.
   */
  private ScriptContext entryScript;

  private String[] sectorNames = {
    "七星阵", "无极门", "比武台", "恶人谷", "万寿山", "魔殿", "龙宫", "仙界"
  };

  public int stage;

  private int selectedIndex;

  public boolean spinning;

  public boolean ready;

  /**
   * Shared timer: in stage 1 the ring advances when it is a multiple of 3, during the box sweep it
   * must stay positive, and once spinning it counts down to closing the scene.
   */
  public int frameTimer;

  public short[] angles;

  public int sectorCount;

  public FloatingLabel[] sectors;

  public int radius;

  public int centerX;

  public int centerY;

  public String[] prizeLabels =
      new String[] {
        "盒1", "盒2", "盒3", "盒4", "盒5", "盒6", "盒7", "盒8", "盒9"
      };

  public String[] rewardNames = new String[9];

  public byte[] rewardTypes = new byte[9];

  public int[] rewardCounts = new int[9];

  public int[] rewardSubtypes = new int[9];

  public int[] slotIcons = new int[9];

  public int boxX;

  public int boxY;

  public int boxWidth;

  public int boxHeight;

  public FrameSkin boxPanel;

  public int selectedSlot = -1;

  /**
   * Vertical shift of the box; a negative start draws it higher and update adds 25 per frame until
   * it reaches 0, so -100 takes four frames.
   */
  public int scrollOffset;

  /**
   * 0 sweeps the highlight slot by slot, 1 hops it randomly, 2 runs the slowing stop that input
   * starts.
   */
  public byte spinPhase;

  /**
   * Counts down from 5 and moves the highlight when it reaches 3, so the highlight moves every
   * second frame.
   */
  public int stepCounter;

  /**
   * Slot that the random hop must not land on twice in a row.
   */
  private int lastSlot;

  public Sprite hintEffect;

  public Sprite resultEffect;

  /**
   * Returned to the script by getMapID; set from the ring selection or by the script's setMapID.
   */
  private int mapId;

  /**
   * Media name loaded as the entry script; it is static, so one value serves every instance.
   */
  public static String entryName;

  public static int keyDelay;

  public WorldMapScene() {}

  public final void handleInput() {
    if (this.stage == 0) {
      if (KeyState.isPressed(131136)) {
        // Set before "main" runs so that a getMapID call from that script reads the chosen index.
        this.mapId = this.selectedIndex;
        // Loaded here as well in case confirm arrives before update has loaded the script.
        if (entryScript == null) {
          entryScript = DrawQueue.loadMedia(entryName, this);
        }
        entryScript.callFunctionByName("main");
        // The script travels at the next frame; the ring closes now.
        this.listener.invoke(this.actionId, 0, 0);

      } else if (KeyState.isPressed(524288)) {
        this.listener.invoke(this.actionId, 0, 0);

      } else if (KeyState.isPressed(32800)) {
        // Wraps around the ring: with eight names, index 7 steps to 0, and below, 0 steps back to
        // 7.
        this.selectedIndex++;
        if (this.selectedIndex > this.sectors.length - 1) {
          this.selectedIndex = 0;
        }

      } else if (KeyState.isPressed(65664)) {
        this.selectedIndex--;
        if (this.selectedIndex < 0) {
          this.selectedIndex = this.sectors.length - 1;
        }
      } else if (KeyState.isPressed(16896)) {
        // polled but ignored
      } else {
        if (KeyState.isPressed(8200)) {
          // polled but ignored
        }
      }

      // Reapplied every frame, because update rebuilds the ring with only sector 0 highlighted.
      this.updateSelection();

    } else if (this.stage == 1) {
      // Confirm stops the automatic cycling and announces the sector that was highlighted; only
      // the first confirm grants it.
      if (this.ready && KeyState.isPressed(131136)) {
        this.mapId = this.selectedIndex;
        this.ready = false;
        String msg =
            new StringBuffer()
                .append("恭喜你得到")
                .append(this.sectors[this.selectedIndex].text)
                .toString();
        BeginMidlet.showMessage(msg, 0, 500);
        // The reward arrays hold nine slots, matching the nine prize labels, so the sector index
        // picks the reward.
        this.grantReward(this.selectedIndex);

      } else if (KeyState.isPressed(524288)) {
        this.listener.invoke(this.actionId, 0, 0);
      }

    } else if (this.stage == 2) {
      // Keys count only once the sweep has reached a slot and while no stop is already running.
      if (this.selectedSlot != -1 && this.spinPhase != 2) {

        if (KeyState.isPressed(131136)) {
          // Starts the stopping run; update then moves the highlight three more slots before
          // paying out.
          this.spinPhase = 2;
          this.spinStep = 0;

        } else if (KeyState.isPressed(524288)) {
          this.listener.invoke(this.actionId, 0, 0);
        }
      }

    } else if (this.stage == 3) {
      if (KeyState.isHeld(16896)) {
        // Holding either key shifts the shared scroll index by 4 on each frame it is held.
        UiUtil.scrollIndex += 4;
        keyDelay = 2;
        Battle.repeatActive = true;

      } else if (KeyState.isHeld(8200)) {
        UiUtil.scrollIndex -= 4;
        keyDelay = 2;
        Battle.repeatActive = true;

      } else if (KeyState.isPressed(2)) {
        // Both exit keys clear Battle.repeatActive, which the held scroll keys set, before
        // closing.
        Battle.repeatActive = false;
        this.listener.invoke(this.actionId, 0, 0);

      } else if (KeyState.isPressed(524288)) {
        Battle.repeatActive = false;
        this.listener.invoke(this.actionId, 0, 0);
      }
    }
  }

  /**
   * Assumes sectorCount matches sectors.length, since both are set together whenever the ring is
   * built.
   */
  private void updateSelection() {
    for (int i = 0; i < this.sectorCount; i++) {
      this.sectors[i].highlighted = false;
    }
    this.sectors[this.selectedIndex].highlighted = true;
  }

  // from SceneNode
  public final void update() {
    if (this.stage == 0) {
      // The entry script's "init" names the maps before the ring is first drawn.
      if (entryScript == null) {
        // Runs once per instance; the script's init can call getAllMapName, replacing sectorNames
        // before the ring is laid out below.
        entryScript = DrawQueue.loadMedia(entryName, this);
        entryScript.callFunctionByName("init");
      }
      // The ring is rebuilt on each stage-0 update, so names the script supplies later appear on
      // the next frame.
      if (this.sectorNames != null) {
        this.radius = ScreenCanvas.canvasWidth / 3;
        this.centerX = ScreenCanvas.canvasWidth / 2;
        this.centerY = ScreenCanvas.canvasHeight / 2;
        this.sectorCount = this.sectorNames.length;
        this.angles = new short[this.sectorCount];
        this.sectors = new FloatingLabel[this.sectorCount];
        for (int i = 0; i < this.sectorCount; i += 1) {
          this.sectors[i] = new FloatingLabel();
          this.sectors[i].text = this.sectorNames[i];

          // Even spacing in whole degrees: eight names give 360/8 = 45, so the angles are 0, 45,
          // ..., 315.
          this.angles[i] = (short) (i * (360 / this.sectorCount));

          // The angle becomes thousandths of a full turn (45 degrees gives 125); multiplying by
          // radius before dividing by 1000 keeps precision in integer arithmetic.
          int sin = this.radius * UiUtil.sinApprox(1000 * this.angles[i] / 360);
          sin /= 1000;

          int cos = this.radius * UiUtil.cosApprox(1000 * this.angles[i] / 360);
          cos /= 1000;

          this.sectors[i].setPosition(this.centerX - sin, this.centerY - cos);

          this.sectors[i].highlighted = false;
        }
        this.sectors[0].highlighted = true;
      }

      return;
    }
    if (this.stage == 1) {
      if (this.ready) {
        if (this.frameTimer % 3 == 0) {
          this.frameTimer = 0;
          this.selectedIndex++;
          if (this.selectedIndex > this.sectors.length - 1) {
            this.selectedIndex = 0;
          }
          this.updateSelection();
        }
      }

    } else if (this.stage == 2) {
      if (this.spinning) {
        // Post-decrement: starting from 20, the check fails while the value is 20 down to 0, so
        // the scene closes on the 22nd update after spinning starts.
        if (this.frameTimer-- < 0) {
          this.hintEffect = null;
          this.resultEffect = null;
          this.listener.invoke(this.actionId, 0, 0);
        }

      } else if (this.spinPhase == 0) {
        // slide the box in before the highlight starts moving
        if (this.scrollOffset < 0) {
          this.scrollOffset += 25;
          // Keeps the highlight off and rearms both timers while the box moves, so the sweep
          // starts from slot 0 once it settles.
          this.selectedSlot = -1;
          this.frameTimer = 5;
          this.stepCounter = 5;
          return;
        }
        this.scrollOffset = 0;
        if (!this.spinning) {
          if (this.frameTimer > 0) {
            this.stepCounter--;
            // From 5 the counter reaches 3 after two frames, so the slot advances every second
            // frame.
            if (this.stepCounter % 3 == 0) {
              this.stepCounter = 5;
              this.selectedSlot++;
            }
            // Reaching the last slot (8) ends the sweep, and lastSlot starts the random phase from
            // there.
            if (this.selectedSlot == 8) {
              this.spinPhase = 1;
              this.frameTimer = 5;
              this.stepCounter = 5;
              this.lastSlot = this.selectedSlot;
              return;
            }
          }
        }

      } else if (this.spinPhase == 1) {
        if (this.frameTimer > 0) {
          this.stepCounter--;
          if (this.stepCounter % 3 == 0) {
            this.stepCounter = 5;
            // Picks a slot every second frame; a draw equal to lastSlot moves to the next slot,
            // wrapping 8 to 0, and only that bumped slot is recorded as lastSlot.
            this.selectedSlot = UiUtil.randomRange(0, 8);

            if (this.lastSlot == this.selectedSlot) {
              this.selectedSlot++;
              if (this.selectedSlot > 8) {
                this.selectedSlot = 0;
              }
              this.lastSlot = this.selectedSlot;
              return;
            }
          }
        }

      } else if (this.spinPhase == 2) {
        if (this.spinStep < 21) {
          this.spinStep++;
          // The gaps of 5, 7 and 8 frames slow the highlight; for example, from slot 7 it passes 8
          // and 0 and stops on 1.
          if (this.spinStep == 5) {
            this.selectedSlot++;
            if (this.selectedSlot > 8) {
              this.selectedSlot = 0;
            }
          }
          if (this.spinStep == 12) {
            this.selectedSlot++;
            if (this.selectedSlot > 8) {
              this.selectedSlot = 0;
            }
          }
          if (this.spinStep == 20) {
            this.selectedSlot++;
            if (this.selectedSlot > 8) {
              this.selectedSlot = 0;
            }
            // spinning makes later updates take the countdown branch and lets paint show the
            // result panel.
            this.spinning = true;
            this.frameTimer = 20;

            // grant the reward in the final slot
            this.grantReward(this.selectedSlot);
          }
        }
      }
    }
  }

  /** Gives the party the reward of one slot of the reward arrays (the wheel's sector, the box's cell). */
  private void grantReward(int slot) {
    // One index selects the type, subtype and count of the same slot.
    grantReward(this.rewardTypes[slot], this.rewardSubtypes[slot], this.rewardCounts[slot]);
  }

  /** Gives the party rewardCount of item rewardSubtype of a reward type (also the map's addItem). */
  static void grantReward(byte rewardType, int rewardSubtype, int rewardCount) {
    // Types 0 to 5 pick equipment, weapon, sharedItems, sharedMedicines, gold or expPool; any
    // other type grants nothing.
    if (rewardType == 0) {
      EquipItem equipInst = new EquipItem();
      equipInst.load(rewardSubtype);
      Hero.equipBag.add(equipInst, rewardCount);

    } else if (rewardType == 1) {
      WeaponInfo weaponInfo = new WeaponInfo();
      weaponInfo.load(rewardSubtype);
      Hero.weaponBag.add(weaponInfo, rewardCount);

    } else if (rewardType == 2) {
      Hero.sharedItems.put(rewardSubtype, rewardCount);

    } else if (rewardType == 3) {
      Hero.sharedMedicines.put(rewardSubtype, rewardCount);

    } else if (rewardType == 4) {
      // Gold and experience add the count directly; the subtype is not used for these types.
      Hero.gold += rewardCount;

    } else if (rewardType == 5) {
      Hero.expPool += rewardCount;
    }
  }

  /**
   * Enters stage 1 when called; setting ready here also lets update cycle the ring and lets input
   * accept one confirm.
   */
  public final void initSectors() {
    // Stage 1 setup; prizeLabels holds 9 entries, so 9 labels at 40-degree steps.
    if (this.prizeLabels == null) {
      return;
    }
    this.ready = true;

    this.radius = ScreenCanvas.canvasWidth / 3;
    this.centerX = ScreenCanvas.canvasWidth / 2;
    this.centerY = ScreenCanvas.canvasHeight / 2;
    this.sectorCount = this.prizeLabels.length;
    this.angles = new short[this.sectorCount];
    this.sectors = new FloatingLabel[this.sectorCount];
    for (int i = 0; i < this.sectorCount; i += 1) {
      this.sectors[i] = new FloatingLabel();
      this.sectors[i].text = this.prizeLabels[i];

      // Nine labels are spaced 360/9 = 40 degrees apart; the second one's angle gives 1000*40/360
      // = 111 thousandths of a turn.
      this.angles[i] = (short) (i * (360 / this.sectorCount));

      int sin = this.radius * UiUtil.sinApprox(1000 * this.angles[i] / 360);
      sin /= 1000;

      int cos = this.radius * UiUtil.cosApprox(1000 * this.angles[i] / 360);
      cos /= 1000;

      this.sectors[i].setPosition(this.centerX - sin, this.centerY - cos);

      this.sectors[i].highlighted = false;
    }
    this.sectors[0].highlighted = true;
  }

  // from SceneNode
  public final void paint(Graphics g) {
    if (this.stage == 0) {
      FrameSkin.drawFrame(0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight);
      if (this.sectorNames != null) {
        DrawQueue.queueRoundRect(
            0,
            ScreenCanvas.canvasWidth / 2 - 30,
            10,
            60,
            30,
            4,
            4,
            true,
            20,
            14911573,
            2000);
        DrawQueue.queueText(
            "大地图",
            ScreenCanvas.canvasWidth / 2,
            25 - ScreenCanvas.fontHeight / 2,
            17,
            16644339,
            2000);
        // Loops over sectorNames, so the ring arrays must have been built from the same names
        // before drawing.
        for (int i = 0; i < this.sectorNames.length; i++) {
          if (this.sectors != null) {
            this.sectors[i].drawLabel(
                this.sectors[i].posX,
                this.sectors[i].posY,
                40,
                25,
                15905905,
                14911573,
                16644339);
          }
        }
      }
      return;
    }
    if (this.stage == 1) {
      DrawQueue.queueRoundRect(
          0,
          ScreenCanvas.canvasWidth / 2 - 30,
          10,
          60,
          30,
          4,
          4,
          true,
          20,
          14911573,
          2000);
      DrawQueue.queueText(
          "宝箱",
          ScreenCanvas.canvasWidth / 2,
          25 - ScreenCanvas.fontHeight / 2,
          17,
          16644339,
          2000);
      for (int i = 0; i < this.prizeLabels.length; i++) {
        if (this.sectors != null) {
          this.sectors[i].drawLabel(
              this.sectors[i].posX,
              this.sectors[i].posY,
              40,
              25,
              15905905,
              14911573,
              16644339);
        }
      }
    }
    if (this.stage == 2) {
      DrawQueue.config2.setColor(2118762);
      DrawQueue.config2.draw(
          this.boxX + 7, this.boxY + 7 + this.scrollOffset, this.boxWidth - 14, this.boxHeight - 14);
      this.boxPanel.draw(this.boxX, this.boxY + this.scrollOffset, this.boxWidth, this.boxHeight);
      // Each cell uses the top half of image 253 as its background, so a cell is that image's full
      // width and half its height.
      int cellWidth = DrawQueue.getImageWidth(253);
      int cellHeight = DrawQueue.getImageHeight(253) / 2;
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) {
          // Slot i*3+j sits at row i and column j; slot 5 is row 1, column 2.
          DrawQueue.queueSheetSprite(
              253,
              this.boxX + 15 + j * cellWidth,
              this.boxY + 15 + i * cellHeight + this.scrollOffset,
              0,
              0,
              cellWidth,
              cellHeight,
              20,
              0,
              2000);
          DrawQueue.queueWholeSprite(
              this.slotIcons[i * 3 + j],
              this.boxX + 15 + j * cellWidth + cellWidth / 2,
              this.boxY + 15 + i * cellHeight + this.scrollOffset + 17,
              3);
          if (this.selectedSlot != i * 3 + j) {
            // overlay on slots that are not highlighted
            DrawQueue.queueWholeSprite(
                251,
                this.boxX + 15 + j * cellWidth,
                this.boxY + 15 + i * cellHeight + this.scrollOffset,
                20);
          }
        }
      }
      // The hint plays only once the box has settled at scrollOffset 0.
      if (this.scrollOffset == 0 && this.hintEffect != null) {
        this.hintEffect.reset();
        this.hintEffect.draw(this.boxX + this.boxWidth / 2, this.boxY + 10, 2000);
        if (this.hintEffect.isFinished()) {
          this.hintEffect.setLoop(1);
        }
      }
      if (this.spinning) {
        if (this.resultEffect != null) {
          this.resultEffect.reset();
          // x is the middle of the slot's column and y is 17 pixels above the row's bottom; slot 5
          // gives 2.5 cell widths across and two cell heights down. scrollOffset is 0 by now, so
          // it is left out.
          this.resultEffect.draw(
              this.boxX + 15 + (this.selectedSlot % 3 + 1) * cellWidth - cellWidth / 2,
              this.boxY + 15 + (this.selectedSlot / 3 + 1) * cellHeight - 17,
              2000);
          if (this.resultEffect.isFinished()) {
            this.resultEffect = null;
          }
        }
        // Places the result panel low on screen: a 320-high canvas gives 240 - 32 + 5 = 213, and a
        // 240-wide canvas gives a width of 135 at x 52.
        int panelY =
            ScreenCanvas.canvasHeight * 3 / 4 - ScreenCanvas.canvasHeight / 10 + 5;
        int panelWidth = ScreenCanvas.canvasWidth / 2 + 15;
        int panelX = (ScreenCanvas.canvasWidth - panelWidth) / 2;
        UiUtil.drawPanel(291, panelX, panelY, panelWidth, 8);
        DrawQueue.queueText(
            new StringBuffer()
                .append("获得了")
                .append(this.rewardNames[this.selectedSlot])
                .append("x")
                .append(this.rewardCounts[this.selectedSlot])
                .toString(),
            panelX + panelWidth / 2,
            panelY + (DrawQueue.getImageHeight(291) - ScreenCanvas.fontHeight) / 2,
            17,
            9496058,
            2000);
      }
      return;
    }
    if (this.stage == 3) {
      // Centres a 220 by 240 frame: on a 240 by 320 canvas frameX is 10 and frameY is 40, the main
      // box starts at y 55, and the side box starts at 135, which is 70 plus a 10-pixel gap lower.
      int frameX = (ScreenCanvas.canvasWidth - 220) / 2;
      int frameY = (ScreenCanvas.canvasHeight - 240) / 2;
      int innerX = frameX + 15;
      int mainY = frameY + 15;
      int sideY = mainY + 70 + 10;
      if (!Battle.hideFrame) {
        DrawQueue.config2.draw(frameX + 6, frameY + 6, 208, 228);
        DrawQueue.config1.draw(frameX, frameY, 220, 240);
      }
      DrawQueue.config4.draw(innerX, mainY, 190, 70);
      DrawQueue.config4.draw(innerX, sideY, 190, 125);
      DrawQueue.queueText(
          "主线任务",
          ScreenCanvas.canvasWidth / 2,
          mainY + (24 - ScreenCanvas.fontHeight) / 2,
          17,
          8776955,
          2000);
      if (TaskManager.mainTask != null) {
        UiUtil.drawScrollingText(TaskManager.mainTask, innerX + 8, mainY + 20, 180, 40, 20, 16777215);
      }
      DrawQueue.queueText(
          "支线任务",
          ScreenCanvas.canvasWidth / 2,
          sideY + (24 - ScreenCanvas.fontHeight) / 2,
          17,
          8776955,
          2000);
      UiUtil.drawScrollingText(
          BeginMidlet.taskManager.describeTasks(), innerX + 15, sideY + 25, 165, 95, 20, 8776955);
    }
  }

  // from CommandHandler
  public final void handleCommand(ScriptContext ctx, String commandName) {
    if (commandName.equals("getAllMapName")) {
      // Comma-separated names from the script replace the ring names, and update lays out the new
      // list on its next stage-0 call.
      this.sectorNames = UiUtil.splitByChar(ctx.readString(), ',');
    } else if (commandName.equals("setMapID")) {
      this.mapId = ctx.readInt();
    }
    // Checked separately from the chain above; it answers with whichever index stage 0 or setMapID
    // stored last.
    if (commandName.equals("getMapID")) {
      ctx.setResult(this.mapId);
    }
  }
}
