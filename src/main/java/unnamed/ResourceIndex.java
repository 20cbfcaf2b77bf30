package unnamed;

/**
 * The image index: image id i is names[i], loaded as kinds[i] says (DrawQueue.getImageCached).
 * Every entry here is kind 1, a plain PNG at "/" + name + ".png"; DrawQueue.findIndex also finds
 * an entry by its last path segment, so "浩泽" finds "head/浩泽". Ids the code uses only by number
 * share blank placeholders named by size ("img/b40x20" is 40x20, "img/blank" 16x16); the
 * placeholder files are written by tools/ArtGen.java.
 * paths, pngHeader and pngTrailer serve the pack kinds 4 and 5 (blocks stored without the PNG
 * signature and IEND chunk); no pack file is shipped, so paths is empty.
 */
public interface ResourceIndex {

    /**
     * The position in this array is the image id, and much code uses ids only by number, so never
     * insert or remove an entry in the middle. One extra entry before 159 would move the shadow
     * under battlers and NPCs onto another file. Add new images at the end, after id 366; the list
     * holds 367 names. To give an id its own art, change its string in place so every id stays
     * where it is. Placeholder names repeat on purpose, and several ids then point at the same
     * file.
     */
    String[] names = {
        // 0-15: 1, 6, 15 item-slot icons; 10, 13, 14 the monster models RoleSprite treats specially
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "role/蛇妖", "img/blank",
        "img/blank", "role/魔尊", "role/千年树妖", "img/blank",
        // 16 wheel hub, 19-30 wheel icons, 31-32 wheel frames, 33-59 battle HUD (BattleCanvas)
        "img/b40x40", "img/blank", "img/blank", "img/b24x24", "img/b24x24", "img/b24x24",
        "img/b24x24", "img/b24x24", "img/b24x24", "img/b24x24", "img/b24x24", "img/b24x24",
        "img/b24x24", "img/b24x24", "img/b24x24", "img/b24x24", "img/b24x24", "img/b24x24",
        "img/b24x24", "img/blank", "img/blank", "img/b30x30", "img/blank", "img/b20x10",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/b27x140",
        "img/blank", "img/blank",
        // 60-65 battle backdrops (BeginMidlet.mapImageId; 62 is drawn twice), 66 buff strip, 67
        "bg/battle", "bg/battle", "bg/battle", "bg/battle", "bg/battle", "bg/battle",
        "img/b65x13", "img/blank",
        // 68-223: only 159 is used (the shadow under battlers and NPCs)
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        // 224 title, 228 skip label, 247 danger corner, 251-253 world-map cells, 260-261 arrows
        "img/b200x100", "img/blank", "img/blank", "img/blank", "img/b40x16", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/b40x40",
        "img/blank", "img/blank", "img/blank", "img/b40x34", "img/b24x24", "img/b40x68",
        "img/blank", "img/blank", "img/blank", "img/b24x24", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/blank", "img/blank",
        // 264-267 skin image (/k1.ini-/k5.ini), preloaded by DrawQueue.init with 291
        "ui/skin", "ui/skin", "ui/skin", "ui/skin",
        // 268-277: 270 cleared by clearSlot, 274 battle, 276 trade tab
        "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank",
        "img/blank", "img/blank", "img/b24x24", "img/blank",
        // 278-283 HP/MP gauge and buttons, 284-286 equipment frames, 287-289 stat icons
        "img/b4x6", "img/b8x10", "img/b8x10", "img/b4x6", "img/b40x20", "img/b20x20",
        "img/b32x48", "img/b32x48", "img/b32x48", "img/blank", "img/blank", "img/b20x20",
        // 290-292 tab panels (UiUtil.drawPanel), 295-300 menu pieces and character images
        "img/b40x20", "img/b40x20", "img/b40x20", "img/blank", "img/blank", "img/blank",
        "img/b100x150", "img/blank", "img/b32x48", "img/b32x48", "img/b32x48",
        // 301-316 scroll, volume, toggles, notes, list, bars (SkillScreen, ListMenu, TradeScreen)
        "img/b4x6", "img/b10x80", "img/b40x16", "img/b40x16", "img/b140x28", "img/b40x40",
        "img/b30x30", "img/b40x16", "img/b32x64", "img/blank", "img/b20x10", "img/b100x48",
        "img/b40x16", "img/b30x30", "img/b40x16", "img/b24x24",
        // 317-327: 319 trade tab, 320-321 markers, 322-327 strips of equal cells
        "img/blank", "img/blank", "img/b24x24", "img/b10x80", "img/b10x80", "img/b102x39",
        "img/b192x12", "img/b29x108", "img/b24x128", "img/b20x72", "img/b75x15",
        // 328-330 heroes (zhujue.db c12: model ids, heads), 331-333 monsters (role.db c19)
        "head/浩泽", "head/紫尘", "head/楚玥", "role/野狼", "role/山贼", "role/小妖",
        // 334-335 logo (OptionScene.text) and title background (mainmenu.s), then sprite images
        "syspic/logo", "syspic/menubg", "syspic/menu", "syspic/xh", "touming/yt", "ui/dlo",
        "ui/lz", "fightU/JD", "fightU/backK", "fightU/hand", "fightUI/jn1", "fightUI/jn2",
        "fightUI/jn3", "fightUI/jn4", "fightUI/jn5", "fightUI/jn6", "fightUI/jn7",
        "fightUI/jn8", "fightUI/jn9", "fightUI/jn10", "fightUI/jn11", "fightUI/jn12",
        "fightUI/jn13", "fightUI/jn14", "fightUI/jn16", "fightUI/die", "fightUI/zhujue",
        "fightUI/zhujue1", "fightUI/zhujue2", "fightUI/ying", "fightUI/guai", "npcpic1/zhujue1",
        "sprite/npc",
    };

    /**
     * kinds[i] says how names[i] is loaded, so both arrays must stay the same length and order. 12
     * rows of 30 plus 7 gives 367 kinds, one per name. Every value is 1, a plain PNG, so an image
     * added at the end of names needs one more 1 at the same position here.
     */
    byte[] kinds = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1,
    };

    /**
     * Only the pack kinds 4 and 5 use these paths, and every kind above is 1, so this stays empty.
     * Entries of those kinds are stored without the PNG signature and IEND chunk, which pngHeader
     * and pngTrailer supply.
     */
    String[] paths = {};

    /** PNG signature. */
    byte[] pngHeader = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

    /** Empty IEND chunk: length 0, type, CRC. */
    byte[] pngTrailer = {0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
}
