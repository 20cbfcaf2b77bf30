package unnamed;

public final class EntitySpawner {

	public static int lastSpawnedMode = 0;
	 
	/**
	 * Spawns a new entity/sprite based on the given mode and parameters.
	 * @param mode the spawn mode
	 *             <ul>
	 *             <li>1 - script-driven NPC</li>
	 *             <li>4 - skill effect placed on a tile</li>
	 *             <li>6 - SpriteEntity (script, sprite sheet or image)</li>
	 *             <li>44 - enemy sprite, only when Battle.spawnEnemies is set</li>
	 *             </ul>
	 * @param frameIdx action index passed to the SpriteEntity
	 * @param pixelX pixel X coordinate
	 * @param pixelY pixel Y coordinate
	 * @param dataFile data file to load (script, sprite or image name)
	 * @param entityId entity id; its top byte is kept in lastSpawnedMode for scripts
	 */
	public static void spawn(int mode, int frameIdx, int pixelX, int pixelY, String dataFile, int entityId) {
        switch (mode) {
            case 1: {
                int tileX = pixelX / 16;
                int tileY = pixelY / 16;
                NpcSprite nNpc = new NpcSprite();
                nNpc.setNpcId(1000);
                nNpc.scriptName = dataFile;
                // Shift binds looser than +, so this is (tileY + 1) << 4.
                nNpc.setOffset((tileX << 4) + 8, tileY + 1 << 4);
                System.out.println("nNpc.scriptName ====" + nNpc.scriptName);
                // The NPC is not added to Battle here, unlike the other modes.
                nNpc.setTalkScript(DrawQueue.loadMedia(nNpc.scriptName, nNpc));
                nNpc.sendToTalkScript("main");
                break;
            }
            case 6: {
                SpriteEntity entity = new SpriteEntity();
                if (dataFile.endsWith(".s")) {
                    entity.label = dataFile;
                    entity.script = DrawQueue.loadMedia(entity.label, entity);
                    // Kept in a static so the script started next can read it; an arithmetic shift
                    // keeps the sign of the top byte.
                    EntitySpawner.lastSpawnedMode = entityId >> 24;
                    entity.sendCommand("main");
                    entity.setActionIndex(frameIdx);
                } else if (dataFile.indexOf(",") > 0) {
                    String[] saParam = UiUtil.splitByChar(dataFile, ',');
                    entity.setAction(DrawQueue.getSprite(saParam[0] + ".sprite", saParam[1]));
                    entity.setActionIndex(frameIdx);
                    // These sprite paths draw 20 layers higher; the check is an empty-then-else.
                    if (!(saParam[0].equals("/npcpic/czfz1") || saParam[0].equals("/npcpic/czfz2") || saParam[0].equals("/npcpic/czfz3") || saParam[0].equals("/npcpic/czfz4") || saParam[0].equals("/npcpic/fz") || saParam[0].equals("/npcpic/dg") || saParam[0].equals("/npcpic/xf"))) {
					} else {
                        entity.layerOffset = 20;
                    }
                } else if (dataFile.endsWith(".png")) {
                    entity.stillImageId = DrawQueue.findIndex(dataFile);
                    entity.stillImage = true;
                }
                entity.name = dataFile;
                entity.flags = entityId;
                entity.appearChance = 100;
                entity.setOffset(pixelX, pixelY);
                entity.reset();
                Battle.addSprite(entity);
                break;
            }
            case 4: {
                // The shared skill image is loaded once and reused by later spawns.
                if (Battle.skillImage == null) {
                    Battle.skillImage = DrawQueue.getImageByName(Battle.skillImageName);
                }
                int tileX = pixelX / 16;
                int tileY = pixelY / 16;
                PresetSkillEffect effect = new PresetSkillEffect();
                effect.setOffset((tileX << 4) + 8, tileY + 1 << 4);
                effect.setAction(DrawQueue.getSprite(Battle.skillSpriteFile, Battle.skillImageName));
                effect.level = entityId;
                Battle.addSprite(effect);
                break;
            }
            case 44: {
                if (Battle.spawnEnemies) {
                    int tileX = pixelX / 16;
                    int tileY = pixelY / 16;
                    EnemySprite enemy = new EnemySprite();
                    enemy.setId(2000);
                    enemy.setOffset((tileX << 4) + 8, tileY + 1 << 4);
                    // Home is the snapped position set on the line above.
                    enemy.setHome(enemy.posX, enemy.posY);
                    enemy.setListener(DrawQueue.loadMedia(dataFile, enemy));
                    enemy.sendEvent("main");
                    Battle.addSprite(enemy);
                }
                break;
            }
        }
    }
}
