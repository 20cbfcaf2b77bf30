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
	public static void spawn(int mode, int frameIdx, int pixelX, int pixelY, java.lang.String dataFile, int entityId) {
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
                SpriteEntity a4 = new SpriteEntity();
                if (dataFile.endsWith(".s")) {
                    a4.label = dataFile;
                    ScriptContext stream = DrawQueue.loadMedia(a4.label, a4);
                    a4.script = stream;
                    // Kept in a static so the script started next can read it; an arithmetic shift
                    // keeps the sign of the top byte.
                    EntitySpawner.lastSpawnedMode = entityId >> 24;
                    a4.sendCommand("main");
                    a4.setActionIndex(frameIdx);
                } else if (dataFile.indexOf(",") > 0) {
                    java.lang.String[] saParam = UiUtil.splitByChar(dataFile, ',');
                    a4.setAction(DrawQueue.getSprite(saParam[0] + ".sprite", saParam[1]));
                    a4.setActionIndex(frameIdx);
                    // These sprite paths draw 20 layers higher; the check is an empty-then-else.
                    if (!(saParam[0].equals("/npcpic/czfz1") || saParam[0].equals("/npcpic/czfz2") || saParam[0].equals("/npcpic/czfz3") || saParam[0].equals("/npcpic/czfz4") || saParam[0].equals("/npcpic/fz") || saParam[0].equals("/npcpic/dg") || saParam[0].equals("/npcpic/xf"))) {
					} else {
                        a4.layerOffset = 20;
                    }
                } else if (dataFile.endsWith(".png")) {
                    a4.stillImageId = DrawQueue.findIndex(dataFile);
                    a4.stillImage = true;
                }
                a4.name = dataFile;
                a4.flags = entityId;
                a4.appearChance = 100;
                a4.setOffset(pixelX, pixelY);
                a4.reset();
                Battle.addSprite(a4);
                break;
            }
            case 4: {
                // The shared skill image is loaded once and reused by later spawns.
                if (Battle.skillImage == null) {
                    Battle.skillImage = DrawQueue.getImageByName(Battle.skillImageName);
                }
                int elem = entityId;
                int tileX = pixelX / 16;
                int tileY = pixelY / 16;
                PresetSkillEffect nNpc = new PresetSkillEffect();
                nNpc.setOffset((tileX << 4) + 8, tileY + 1 << 4);
                nNpc.setAction(DrawQueue.getSprite(Battle.skillSpriteFile, Battle.skillImageName));
                nNpc.level = elem;
                Battle.addSprite(nNpc);
                break;
            }
            case 44: {
                if (Battle.spawnEnemies) {
                    int tileX = pixelX / 16;
                    int tileY = pixelY / 16;
                    EnemySprite nNpc = new EnemySprite();
                    nNpc.setId(2000);
                    nNpc.setOffset((tileX << 4) + 8, tileY + 1 << 4);
                    // Home is the snapped position set on the line above.
                    nNpc.setHome(nNpc.posX, nNpc.posY);
                    nNpc.setListener(DrawQueue.loadMedia(dataFile, nNpc));
                    nNpc.sendEvent("main");
                    Battle.addSprite(nNpc);
                }
                break;
            }
        }
    }
}
