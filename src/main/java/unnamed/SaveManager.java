/*
 * Writes and restores the game's save slots and a few side stores through RecordFile. saveRecord
 * writes a whole slot in one call: scene, player and map fields into the "record" store, then the
 * party and bags into the same store through saveWorldState, then gold, shared items and tasks
 * into a separate "res" store, and finally the three-slot summary in "rmsN". loadRecord reads the
 * same data back over many calls driven by loadStage. It keeps recordStore open from the stage
 * that reads the header to the stage that reads the party. Every reader must take fields in
 * exactly the order and types its writer produced them.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;

public final class SaveManager {
   /**
    * Shared by saveRecord and saveWorldState. It is also shared by stages 3 and 12 of loadRecord,
    * which read the header and the party block from one open store in different calls.
    */
   private static RecordFile recordStore;
   /**
    * Joined with roleSlot and the actor id to name saveRoleState's store; for example roleSlot 1
    * and id 205 give "role" + 1 + 5 = "role15".
    */
   private static String rolePrefix = "role";
   /**
    * Written into the record header by saveRecord and read back at stage 3 of loadRecord.
    */
   public static int roleSlot = 0;
   /**
    * Prefix of each slot's second store, so slot 2's gold, shared items and tasks go to "res2".
    */
   private static String mapPrefix = "res";
   public static int loadStage = 0;
   /**
    * Summary for the slot list, indexed by slot 0 to 2. It holds the name and first actor's level
    * per slot, and slotOne, slotTwo and slotThree hold the kind ids of actors 0, 1 and 2, with -1
    * for none. saveSlotData persists it and loadSlotData restores it.
    */
   public static String[] roleNames = new String[]{"", "", ""};
   public static int[] roleStatus = new int[]{-1, -1, -1};
   public static int[] slotOne = new int[]{-1, -1, -1};
   public static int[] slotTwo = new int[]{-1, -1, -1};
   public static int[] slotThree = new int[]{-1, -1, -1};

   /**
    * slot must be 0, 1 or 2, because it indexes the length-3 summary arrays. Those arrays are only
    * touched after the record and res stores have already been rewritten.
    */
   public static void saveRecord(int slot) {
      recordStore = new RecordFile();
      // The old store is deleted before opening, so the slot holds only what this call writes.
      RecordFile.deleteStore("record" + slot);
      recordStore.open("record" + slot, 6);
      // The slot list names a save after the party's first hero.
      Battle.heroName = BoxRegistry.getActor(0).name;

      try {
         // This write order is the file format. Stage 3 of loadRecord reads the same fields in the
         // same order and types, so any added, removed or reordered write needs the matching
         // change there.
         recordStore.writeBoolean(ScreenCanvas.musicPending);
         recordStore.writeString(ScreenCanvas.musicPath);
         recordStore.writeByte(ScreenCanvas.volume);
         recordStore.writeByte(ScreenCanvas.loopCount);
         recordStore.writeBoolean(Battle.inBattle);
         recordStore.writeString(Battle.mapName);
         recordStore.writeString(Battle.bgmName);
         recordStore.writeString(Battle.bgName);
         recordStore.writeInt(Battle.cameraX);
         recordStore.writeInt(Battle.cameraY);
         recordStore.writeInt(Battle.cameraZ);
         recordStore.writeString(Battle.heroName);
         recordStore.writeString(PlayerSprite.spritePath);
         recordStore.writeString(PlayerSprite.imagePath);
         recordStore.writeInt(Battle.player.posX);
         recordStore.writeInt(Battle.player.posY);
         recordStore.writeInt(Battle.player.exp);
         recordStore.writeInt(Battle.player.gold);
         recordStore.writeInt(Battle.shakeTicks);
         recordStore.writeInt(Battle.turnCount);
         recordStore.writeInt(Battle.battleCount);
         recordStore.writeInt(Battle.roundCount);
         recordStore.writeInt(BeginMidlet.worldMap.scrollX);
         recordStore.writeInt(BeginMidlet.worldMap.scrollY);
         recordStore.writeInt(BeginMidlet.worldMap.zoom);
         recordStore.writeBoolean(BeginMidlet.worldMap.hasAnim);
         // Battle and the world map write their own blocks into the middle of the header;
         // loadRecord calls their loadState at the same point.
         Battle.saveState(recordStore);
         BeginMidlet.worldMap.saveState(recordStore);
         recordStore.writeBoolean(Battle.bannerShown);
         recordStore.writeInt(Battle.delayCount);
         recordStore.writeInt(Battle.mode);
         recordStore.writeString(Battle.tileSet);
         recordStore.writeBoolean(Battle.showHud);
         recordStore.writeInt(roleSlot);
         recordStore.writeBoolean(Battle.skipIntro);
         recordStore.writeBoolean(BeginMidlet.worldMap.showGrid);
         recordStore.writeInt(BeginMidlet.worldMap.gridSize);
         recordStore.writeInt(BeginMidlet.worldMap.tileCount);
         recordStore.writeBoolean(BeginMidlet.worldMap.tileFlag);
         recordStore.writeBoolean(BeginMidlet.worldMap.fogEnabled);
         recordStore.writeBoolean(BeginMidlet.worldMap.nightMode);
         recordStore.writeBoolean(BeginMidlet.worldMap.rainEnabled);
         recordStore.writeBoolean(BeginMidlet.worldMap.snowEnabled);
         recordStore.writeInt(BeginMidlet.gameTicks);
         recordStore.writeInt(Battle.speedA);
         recordStore.writeInt(Battle.speedB);
         recordStore.writeInt(Battle.speedC);
         recordStore.writeInt(Battle.speedD);
         recordStore.writeInt(Battle.soundId);
         recordStore.writeInt(Battle.effectX);
         recordStore.writeInt(Battle.effectY);
         recordStore.writeBoolean(BeginMidlet.startupDone);
      } catch (Exception e) {
         // Even after a failed write, the party block, the close and the res store below still
         // run.
         DebugLog.log("saveMap wrong");
         e.printStackTrace();
      }

      // Appended to the same open store after the header, so it must come before close; loadRecord
      // reads it back only at stage 12.
      saveWorldState();
      recordStore.close();
      // Runs after the record store is closed and uses its own store, mapPrefix + slot.
      saveMapData(slot);
      roleNames[slot] = Battle.heroName;
      // The summary keeps the first actor's level, plus each of actors 0 to 2's kind id (getId),
      // but only for actors that are not guarding. A -1 marks an empty entry, and actors past
      // index 2 are ignored.
      roleStatus[slot] = BoxRegistry.getActor(0).getLevel();
      int count = BoxRegistry.actorCount();
      // Clearing to -1 first removes an older save's party entries for this slot. For example,
      // with four actors where actor 1 is guarding, slotOne and slotThree get the kind ids of
      // actors 0 and 2, slotTwo stays -1, and actor 3 matches no index.
      slotOne[slot] = -1;
      slotTwo[slot] = -1;
      slotThree[slot] = -1;

      for (int i = 0; i < count; i++) {
         if (!BoxRegistry.getActor(i).getGuarding()) {
            if (i == 0) {
               slotOne[slot] = BoxRegistry.getActor(0).getId();
            } else if (i == 1) {
               slotTwo[slot] = BoxRegistry.getActor(1).getId();
            } else if (i == 2) {
               slotThree[slot] = BoxRegistry.getActor(2).getId();
            }
         }
      }

      saveSlotData();
   }

   /**
    * Stores the SmsSendScreen counters and flags plus the progress score in "rmsMess";
    * loadMessages reads them back in this order. Exceptions are ignored, and close runs only when
    * every write succeeded.
    */
   public static void saveMessages() {
      RecordFile f = new RecordFile();
      RecordFile.deleteStore("rmsMess");
      f.open("rmsMess", 6);

      try {
         f.writeInt(SmsSendScreen.sentCount);
         f.writeBoolean(SmsSendScreen.bought);
         f.writeInt(BeginMidlet.progress.score);
         f.writeBoolean(SmsSendScreen.alive);
         f.writeBoolean(SmsSendScreen.lq);
         f.writeInt(SmsSendScreen.moneyBy);
         f.writeInt(SmsSendScreen.execBy);
         f.close();
      } catch (Exception e) {
      }
   }

   /**
    * When "rmsMess" does not open, every field keeps its current value; a read that fails part way
    * leaves the earlier fields already replaced.
    */
   public static void loadMessages() {
      RecordFile f = new RecordFile();
      boolean opened;
      if (opened = f.open("rmsMess", 1)) {
         try {
            SmsSendScreen.sentCount = f.readInt();
            SmsSendScreen.bought = f.readBoolean();
            BeginMidlet.progress.score = f.readInt();
            SmsSendScreen.alive = f.readBoolean();
            SmsSendScreen.lq = f.readBoolean();
            SmsSendScreen.moneyBy = f.readInt();
            SmsSendScreen.execBy = f.readInt();
            f.close();
         } catch (Exception e) {
         }
      }
   }

   // Restores a save slot in stages, one stage per call.
   public static void loadRecord(int slot) {
      // Starting from loadStage 0, calls 1 to 3 only advance it and call 4 reads the header. Calls
      // 6 to 9 and 11 run map steps 1 to 5, call 13 reads the party and res store, call 17 starts
      // music, and call 21 finishes, so a full load takes 21 calls.
      if (loadStage == 3) {
         // If the slot has no record, the method returns without touching loadStage, so the caller
         // keeps retrying stage 3 unless loadResult 1 makes it stop.
         recordStore = new RecordFile();
         if (!recordStore.open("record" + slot, 1)) {
            DebugLog.log("没有存档");
            BeginMidlet.loadResult = 1;
            BeginMidlet.loadingSave = false;
            return;
         }

         try {
            // The running game is reset before any field is read, so a failed open above leaves it
            // untouched, while a failed read below leaves it reset and partly filled.
            BeginMidlet.resetGameState();
            ScreenCanvas.releaseFadeBuffer();
            ScreenCanvas.musicPending = recordStore.readBoolean();
            ScreenCanvas.musicPath = recordStore.readString();
            ScreenCanvas.volume = recordStore.readByte();
            ScreenCanvas.loopCount = recordStore.readByte();
            Battle.inBattle = recordStore.readBoolean();
            Battle.mapName = recordStore.readString();
            Battle.bgmName = recordStore.readString();
            Battle.bgName = recordStore.readString();
            Battle.cameraX = recordStore.readInt();
            Battle.cameraY = recordStore.readInt();
            Battle.cameraZ = recordStore.readInt();
            Battle.resetView();
            // Step 0 of the map load; steps 1 to 5 follow at stages 5, 6, 7, 8 and 10, one per
            // call.
            BeginMidlet.worldMap.setMap(Battle.mapName, 0);
            Battle.heroName = recordStore.readString();
            PlayerSprite.spritePath = recordStore.readString();
            PlayerSprite.imagePath = recordStore.readString();
            // The player sprite is rebuilt from the saved sprite and image paths rather than read
            // from the store as a whole.
            PlayerSprite player = new PlayerSprite();
            player.setAction(DrawQueue.getSprite(PlayerSprite.spritePath, PlayerSprite.imagePath));
            player.spriteName = PlayerSprite.spritePath;
            player.imageName = PlayerSprite.imagePath;
            Battle.setPlayer(player);
            // Java evaluates arguments left to right, so X is read before Y, matching the write
            // order in saveRecord.
            Battle.setPlayerPosition(recordStore.readInt(), recordStore.readInt());
            Battle.player.setExp(recordStore.readInt());
            Battle.player.setGold(recordStore.readInt());
            Battle.shakeTicks = recordStore.readInt();
            Battle.turnCount = recordStore.readInt();
            Battle.battleCount = recordStore.readInt();
            Battle.roundCount = recordStore.readInt();
            Battle.phase = 1;
            BeginMidlet.worldMap.scrollX = recordStore.readInt();
            BeginMidlet.worldMap.scrollY = recordStore.readInt();
            BeginMidlet.worldMap.zoom = recordStore.readInt();
            BeginMidlet.worldMap.hasAnim = recordStore.readBoolean();
            // A saved animation restarts from state 1 with animDone cleared.
            if (BeginMidlet.worldMap.hasAnim) {
               BeginMidlet.worldMap.animState = 1;
               BeginMidlet.worldMap.animDone = false;
            }

            Battle.loadState(recordStore);
            BeginMidlet.worldMap.loadState(recordStore);
            // Battle.phase and setPlayer are applied again after initBattle, loadAssets and
            // setMode, so these are the values left in place whatever those calls set.
            Battle.initBattle();
            Battle.loadAssets();
            Battle.ready = true;
            Battle.setMode(1);
            Battle.phase = 1;
            Battle.setPlayer(player);
            Battle.bannerShown = recordStore.readBoolean();
            Battle.delayCount = recordStore.readInt();
            // The saved mode is assigned directly after setMode(1), replacing it, and lastMode is
            // matched to it.
            Battle.mode = recordStore.readInt();
            Battle.tileSet = recordStore.readString();
            Battle.lastMode = Battle.mode;
            Battle.showHud = recordStore.readBoolean();
            roleSlot = recordStore.readInt();
            Battle.skipIntro = recordStore.readBoolean();
            BeginMidlet.worldMap.showGrid = recordStore.readBoolean();
            BeginMidlet.worldMap.gridSize = recordStore.readInt();
            BeginMidlet.worldMap.tileCount = recordStore.readInt();
            BeginMidlet.worldMap.tileFlag = recordStore.readBoolean();
            BeginMidlet.worldMap.fogEnabled = recordStore.readBoolean();
            BeginMidlet.worldMap.nightMode = recordStore.readBoolean();
            BeginMidlet.worldMap.rainEnabled = recordStore.readBoolean();
            BeginMidlet.worldMap.snowEnabled = recordStore.readBoolean();
            BeginMidlet.gameTicks = recordStore.readInt();
            Battle.speedA = recordStore.readInt();
            Battle.speedB = recordStore.readInt();
            Battle.speedC = recordStore.readInt();
            Battle.speedD = recordStore.readInt();
            Battle.soundId = recordStore.readInt();
            Battle.effectX = recordStore.readInt();
            Battle.effectY = recordStore.readInt();
            BeginMidlet.startupDone = recordStore.readBoolean();
         } catch (Exception e) {
            // A failed read is logged and loadStage still advances, so later stages run on
            // whatever was read.
            DebugLog.log("loadMap wrong");
            e.printStackTrace();
         }

         // The store stays open; stage 12 continues reading the party block from where this stage
         // stopped.
         loadStage++;
         return;
      } else if (loadStage == 5) {
         BeginMidlet.worldMap.setMap(Battle.mapName, 1);
      } else if (loadStage == 6) {
         BeginMidlet.worldMap.setMap(Battle.mapName, 2);
      } else if (loadStage == 7) {
         BeginMidlet.worldMap.setMap(Battle.mapName, 3);
      } else if (loadStage == 8) {
         BeginMidlet.worldMap.setMap(Battle.mapName, 4);
      } else if (loadStage == 10) {
         BeginMidlet.worldMap.setMap(Battle.mapName, 5);
      } else if (loadStage == 12) {
         // Reads the party and bags from the record store, then closes it and reads the res store
         // for the same slot.
         loadWorldState();
         recordStore.close();
         loadMapData(slot);
         loadStage++;
         BeginMidlet.loadResult = 2;
         return;
      } else if (loadStage == 16) {
         // A saved volume of 0 stops music; any other value plays the saved musicPath again.
         if (ScreenCanvas.volume == 0) {
            ScreenCanvas.stopMusic(true);
         } else {
            ScreenCanvas.playMusic(ScreenCanvas.musicPath, -1);
         }

         loadStage++;
         return;
      } else if (loadStage == 20) {
         BeginMidlet.loadingSave = false;
         BeginMidlet.loadResult = 0;
         EnemySprite.enabled = true;
         BeginMidlet.currentScene().update();
         // Moving past 20 makes later calls idle, so the scene update above runs once.
         loadStage++;
         return;
      }

      // Stages not handled above, including 0 to 2, 4 and those past 20, only advance the counter.
      loadStage++;
   }

   /**
    * Writes "rmsN" as the hasSaveSlot flag, then the three names, then all three roleStatus
    * values, then slotOne, slotTwo and slotThree in turn, each array written whole before the
    * next. loadSlotData reads in the same order.
    */
   public static void saveSlotData() {
      RecordFile f = new RecordFile();
      RecordFile.deleteStore("rmsN");
      f.open("rmsN", 6);

      try {
         f.writeBoolean(BeginMidlet.hasSaveSlot);

         for (int i = 0; i < roleNames.length; i++) {
            f.writeString(roleNames[i]);
         }

         for (int i = 0; i < roleStatus.length; i++) {
            f.writeInt(roleStatus[i]);
         }

         for (int i = 0; i < slotOne.length; i++) {
            f.writeInt(slotOne[i]);
         }

         for (int i = 0; i < slotTwo.length; i++) {
            f.writeInt(slotTwo[i]);
         }

         for (int i = 0; i < slotThree.length; i++) {
            f.writeInt(slotThree[i]);
         }

         f.close();
      } catch (Exception e) {
      }
   }

   /**
    * Does nothing when the id has no actor. Otherwise it stores only the actor's level, under a
    * name built from roleSlot and id % 100, so ids that agree mod 100 use the same store.
    */
   public static void saveRoleState(int id) {
      int idx = BoxRegistry.findActorIndex(id);
      if (idx != -1) {
         RecordFile f = new RecordFile();
         String storeName = rolePrefix + roleSlot + id % 100;
         RecordFile.deleteStore(storeName);
         f.open(storeName, 6);

         try {
            f.writeInt(BoxRegistry.getActor(idx).getLevel());
            f.close();
         } catch (IOException e) {
         }
      }
   }

   /**
    * When "rmsN" does not exist, the summary keeps its defaults of empty names and -1 entries.
    */
   public static void loadSlotData() {
      RecordFile f = new RecordFile();
      if (f.open("rmsN", 1)) {
         try {
            BeginMidlet.hasSaveSlot = f.readBoolean();

            for (int i = 0; i < roleNames.length; i++) {
               roleNames[i] = f.readString();
            }

            for (int i = 0; i < roleStatus.length; i++) {
               roleStatus[i] = f.readInt();
            }

            for (int i = 0; i < slotOne.length; i++) {
               slotOne[i] = f.readInt();
            }

            for (int i = 0; i < slotTwo.length; i++) {
               slotTwo[i] = f.readInt();
            }

            for (int i = 0; i < slotThree.length; i++) {
               slotThree[i] = f.readInt();
            }

            f.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Layout: gold, counterB and expPool come first. Medicines and shared items follow, each as a
    * count and then key, value pairs. Then mainTask, then pending and finished tasks, each as a
    * count and then detail text, id and name per task.
    */
   private static void saveMapData(int slot) {
      RecordFile f = new RecordFile();
      String storeName = mapPrefix + slot;
      RecordFile.deleteStore(storeName);
      f.open(storeName, 6);

      try {
         f.writeInt(Hero.gold);
         f.writeInt(Hero.counterB);
         f.writeInt(Hero.expPool);
         // keys.length is used as the entry count for both keys and values, so the two arrays are
         // read at the same indexes.
         int l = Hero.sharedMedicines.keys.length;
         f.writeInt(l);

         for (int i = 0; i < l; i++) {
            f.writeInt(Hero.sharedMedicines.keys[i]);
            f.writeInt(Hero.sharedMedicines.values[i]);
         }

         l = Hero.sharedItems.keys.length;
         f.writeInt(l);

         for (int i = 0; i < l; i++) {
            f.writeInt(Hero.sharedItems.keys[i]);
            f.writeInt(Hero.sharedItems.values[i]);
         }

         f.writeString(TaskManager.mainTask);
         l = BeginMidlet.taskManager.getPendingTasks().length;
         f.writeInt(l);

         for (int i = 0; i < l; i++) {
            f.writeString(BeginMidlet.taskManager.getPendingTasks()[i].detailText);
            f.writeInt(BeginMidlet.taskManager.getPendingTasks()[i].taskId);
            f.writeString(BeginMidlet.taskManager.getPendingTasks()[i].displayName);
         }

         l = BeginMidlet.taskManager.getFinishedTasks().length;
         f.writeInt(l);

         for (int i = 0; i < l; i++) {
            f.writeString(BeginMidlet.taskManager.getFinishedTasks()[i].detailText);
            f.writeInt(BeginMidlet.taskManager.getFinishedTasks()[i].taskId);
            f.writeString(BeginMidlet.taskManager.getFinishedTasks()[i].displayName);
         }

         f.close();
      } catch (IOException e) {
      }
   }

   /**
    * If the store is missing, a message is printed and Hero and the tasks stay as they were.
    */
   private static void loadMapData(int slot) {
      RecordFile f = new RecordFile();
      if (f.open(mapPrefix + slot, 1)) {
         try {
            // The maps are cleared before reading, so the loaded pairs replace the current ones
            // rather than join them.
            Hero.sharedMedicines.clear();
            Hero.sharedItems.clear();
            Hero.gold = f.readInt();
            Hero.counterB = f.readInt();
            Hero.expPool = f.readInt();

            int l = f.readInt();
            for (int i = 0; i < l; i++) {
               // Arguments evaluate left to right, so the key is read before its value, matching
               // the write order.
               Hero.sharedMedicines.put(f.readInt(), f.readInt());
            }

            l = f.readInt();
            for (int i = 0; i < l; i++) {
               Hero.sharedItems.put(f.readInt(), f.readInt());
            }

            TaskManager.mainTask = f.readString();

            l = f.readInt();
            for (int i = 0; i < l; i++) {
               // Fields come back in the saved order of detail, id and name, and are then assigned
               // to a new TaskInfo.
               String detail = f.readString();
               int id = f.readInt();
               String name = f.readString();
               TaskInfo t = new TaskInfo();
               t.taskId = id;
               t.displayName = name;
               t.detailText = detail;
               BeginMidlet.taskManager.addUnfinished(t);
            }

            l = f.readInt();
            for (int i = 0; i < l; i++) {
               String detail = f.readString();
               int id = f.readInt();
               String name = f.readString();
               TaskInfo t = new TaskInfo();
               t.taskId = id;
               t.displayName = name;
               t.detailText = detail;
               BeginMidlet.taskManager.addFinished(t);
            }

            f.close();
         } catch (IOException e) {
         }
      } else {
         System.out.println("读取失败");
      }
   }

   /**
    * Per actor, each equipment slot is either -1 or the slot index followed by item id, kind id,
    * tier, skill count and skills. Then come sixteen stat ints, the guard flag, and skill triples.
    * The weapon bag, equip bag and skill id list follow, each prefixed by its count.
    */
   private static void saveWorldState() {
      try {
         int rc = BoxRegistry.actors.size();
         recordStore.writeInt(rc);

         for (int r = 0; r < rc; r++) {
            Hero hero = BoxRegistry.getActor(r);

            for (int i = 0; i < hero.getEquipment().length; i++) {
               if (hero.getEquipment()[i] != null) {
                  // The slot index takes the place of a present flag; the reader only tests it
                  // against -1.
                  recordStore.writeInt(i);
                  recordStore.writeInt(hero.getEquipment()[i].getItemId());
                  recordStore.writeInt(hero.getEquipment()[i].getId());
                  recordStore.writeInt(hero.getEquipment()[i].getTier());
                  int l = hero.getEquipment()[i].getSkills().length;
                  recordStore.writeInt(l);

                  for (int g = 0; g < l; g++) {
                     recordStore.writeInt(hero.getEquipment()[i].getSkills()[g]);
                  }
               } else {
                  recordStore.writeInt(-1);
               }
            }

            recordStore.writeInt(hero.getVariant());
            recordStore.writeInt(hero.getId());
            recordStore.writeInt(hero.getLevel());
            recordStore.writeInt(hero.getCurHp());
            recordStore.writeInt(hero.getMaxHp());
            recordStore.writeInt(hero.getCurMp());
            recordStore.writeInt(hero.getMaxMp());
            recordStore.writeInt(hero.getAttack());
            recordStore.writeInt(hero.getEvade());
            recordStore.writeInt(hero.getHit());
            recordStore.writeInt(hero.chargeLevel);
            recordStore.writeInt(hero.getSpeed());
            recordStore.writeInt(hero.getCritical());
            recordStore.writeInt(hero.getResist());
            recordStore.writeInt(hero.slotIndex);
            recordStore.writeInt(hero.rowIndex);
            recordStore.writeBoolean(hero.getGuarding());
            int l = hero.getSkills().keys.length;
            recordStore.writeInt(l);

            for (int i = 0; i < l; i++) {
               recordStore.writeInt(hero.getSkills().keys[i]);
               recordStore.writeInt(hero.getSkills().values[i]);
               recordStore.writeInt(hero.getSkills().extras[i]);
            }
         }

         int c = Hero.getWeaponBag().ids.length;
         recordStore.writeInt(c);

         for (int l = 0; l < c; l++) {
            recordStore.writeInt(Hero.getWeaponBag().getRecordId(l));
            // The count is looked up by the entry's id, while record id, tier and item are looked
            // up by position l.
            recordStore.writeInt(Hero.getWeaponBag().getCount(Hero.getWeaponBag().ids[l]));
            recordStore.writeInt(Hero.getWeaponBag().getTier(l));
            int j = Hero.getWeaponBag().getItem(l).getSkills().length;
            recordStore.writeInt(j);

            for (int k = 0; k < j; k++) {
               recordStore.writeInt(Hero.getWeaponBag().getItem(l).getSkills()[k]);
            }
         }

         c = Hero.getEquipBag().ids.length;
         recordStore.writeInt(c);

         for (int l = 0; l < c; l++) {
            recordStore.writeInt(Hero.getEquipBag().getRecordId(l));
            recordStore.writeInt(Hero.getEquipBag().getCount(Hero.getEquipBag().ids[l]));
            recordStore.writeInt(Hero.getEquipBag().getTier(l));
            int j = Hero.getEquipBag().getItem(l).getSkills().length;
            recordStore.writeInt(j);

            for (int k = 0; k < j; k++) {
               recordStore.writeInt(Hero.getEquipBag().getItem(l).getSkills()[k]);
            }
         }

         c = Hero.getSkillIds().length;
         recordStore.writeInt(c);

         for (int l = 0; l < c; l++) {
            recordStore.writeInt(Hero.getSkillIds()[l]);
         }
      } catch (IOException e) {
      }
   }

   /**
    * Rebuilds the party from scratch. Actors, weapon bag and equip bag are cleared, then each
    * actor is created as a new Hero and added in saved order.
    */
   private static void loadWorldState() {
      try {
         BoxRegistry.clearActors();
         int rc = recordStore.readInt();
         Hero.weaponBag.clear();
         Hero.equipBag.clear();

         for (int r = 0; r < rc; r++) {
            Hero hero = new Hero();

            // The loop length comes from a new Hero's equipment array, so it must match the length
            // saveWorldState iterated, or every later read shifts.
            for (int i = 0; i < hero.getEquipment().length; i++) {
               int id = recordStore.readInt();
               // Slot 0 always becomes a WeaponInfo and every other slot an EquipItem; the value
               // written from getId is restored through setKind.
               if (i == 0) {
                  if (id != -1) {
                     WeaponInfo w = new WeaponInfo();
                     int itemId = recordStore.readInt();
                     w.load(itemId);
                     w.setItemId(itemId);
                     w.setKind(recordStore.readInt());
                     w.setTier(recordStore.readInt());
                     int l = recordStore.readInt();

                     for (int j = 0; j < l; j++) {
                        w.addSkill(recordStore.readInt());
                     }

                     hero.getEquipment()[0] = w;
                  }
               } else if (id != -1) {
                  EquipItem e = new EquipItem();
                  int itemId = recordStore.readInt();
                  e.setItemId(itemId);
                  e.load(itemId);
                  e.setKind(recordStore.readInt());
                  e.setTier(recordStore.readInt());
                  int l = recordStore.readInt();

                  for (int j = 0; j < l; j++) {
                     e.addSkill(recordStore.readInt());
                  }

                  hero.getEquipment()[i] = e;
               }
            }

            hero.setVariant(recordStore.readInt());
            int stateId = recordStore.readInt();
            hero.setStateId(stateId);
            // The saved id serves as both the state id and the key for loadHeroStats; the saved
            // level is then passed to advanceFrames.
            hero.loadHeroStats(stateId);
            // As a new game's hero: the images the fight draws it with.
            hero.initialize();
            hero.advanceFrames(recordStore.readInt());
            // Current HP and MP are held in locals and set only after the max values and the
            // weapon are in place, so the saved values win whatever setMaxHp or equipWeapon did to
            // them.
            int curHp = recordStore.readInt();
            hero.setMaxHp(recordStore.readInt());
            int curMp = recordStore.readInt();
            hero.setMaxMp(recordStore.readInt());
            hero.attackPower = recordStore.readInt();
            hero.setEvade(recordStore.readInt());
            hero.setHit(recordStore.readInt());
            hero.chargeLevel = recordStore.readInt();
            hero.setSpeed(recordStore.readInt());
            hero.setCritical(recordStore.readInt());
            hero.setResist(recordStore.readInt());
            hero.slotIndex = recordStore.readInt();
            hero.rowIndex = recordStore.readInt();
            hero.setGuarding(recordStore.readBoolean());
            // The weapon's attack values are kept on the hero, where equipWeapon puts them, so the
            // saved weapon is put on again now that the hero's kind is known.
            WeaponInfo weapon = (WeaponInfo)hero.getEquipment()[0];
            if (weapon != null) {
               hero.getEquipment()[0] = null;
               hero.equipWeapon(weapon);
            }
            hero.setCurHp(curHp);
            hero.setCurMp(curMp);
            int l = recordStore.readInt();

            for (int i = 0; i < l; i++) {
               int key = recordStore.readInt();
               hero.getSkills().put(key, recordStore.readInt());
               // The stored extra value is passed minus one, so a saved 3 goes in as 2.
               hero.getSkills().addExtra(key, recordStore.readInt() - 1);
            }

            // The party index is the actor's list index, not a saved value.
            hero.setPartyIndex(r);
            BoxRegistry.addActor(hero);
         }

         int c = recordStore.readInt();

         for (int l = 0; l < c; l++) {
            WeaponInfo weapon = new WeaponInfo();
            // The saved record id is passed to load, and the count is held aside until add
            // receives it with the item.
            weapon.load(recordStore.readInt());
            int count = recordStore.readInt();
            weapon.setTier(recordStore.readInt());
            int l1 = recordStore.readInt();

            for (int i = 0; i < l1; i++) {
               weapon.addSkill(recordStore.readInt());
            }

            Hero.getWeaponBag().add(weapon, count);
         }

         c = recordStore.readInt();

         for (int l = 0; l < c; l++) {
            EquipItem item = new EquipItem();
            item.load(recordStore.readInt());
            int count = recordStore.readInt();
            item.setTier(recordStore.readInt());
            int l1 = recordStore.readInt();

            for (int i = 0; i < l1; i++) {
               item.addSkill(recordStore.readInt());
            }

            Hero.getEquipBag().add(item, count);
         }

         c = recordStore.readInt();

         for (int l = 0; l < c; l++) {
            Hero.addSkillId(recordStore.readInt());
         }
      } catch (IOException e) {
      }
   }
}
