/*
 * MapGen: writes the field maps and their tileset into src/main/resources. Plain Java, run from
 * the project root:   java tools/MapGen.java
 *
 *   /maps/map1.m, /maps/map2.m   the maps (TileMap), named map1 and map2 by the map scripts
 *   /tilesets/main.tile          the tileset (TileImage, text), /tilesets/main.png its tiles
 *
 * .m format (TileMap.load; numbers little-endian, strings as a big-endian u16 byte length and
 * UTF-16BE characters):
 *   u16 tilesX, u16 tilesY; u16 n, n tileset names; two layers, each u8 present then
 *   u16 tileWidth, u16 tileHeight, u16 cols, u16 rows, cols*rows u16 cells (bits 0-8 tile+1,
 *   9-11 flip, 12-15 tileset+1, 0 = empty); u16 n objects, each u8 kind, u8 variant, u16 x,
 *   u16 y (pixels, the cell's top-left), string name, i32 value; u16 n items (MenuItem, none).
 * Objects: kind 1 an NPC whose script is name (run "main" on load, "talk" when spoken to), kind
 * 44 an enemy with script name. The scripts are tools/scripts/map_*.txt (ScriptAsm).
 *
 * The tiles are flat colour placeholders, 16x16, numbered row by row:
 *   0 grass, 1 path, 2 wall, 3 water, 4 tree, 5 floor, 6 flowers, 7 roof; 2, 3, 4 and 7 are solid.
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class MapGen {

    static final String ROOT = "src/main/resources";
    static final int GRASS = 0, PATH = 1, WALL = 2, WATER = 3, TREE = 4, FLOOR = 5, FLOWERS = 6, ROOF = 7;
    /**
     * Colour of tile t is COLOURS[t], in the order of the constants above. tileset() lays out
     * every entry, and the 64x32 image holds only 8 tiles, so a ninth colour needs a larger image.
     */
    static final int[] COLOURS = {0x4A8C3A, 0xC8B070, 0x707070, 0x3060C0, 0x205A20, 0x9A7040, 0x78B060, 0x903030};

    public static void main(String[] args) throws IOException {
        tileset();
        map1();
        map2();
    }

    static void tileset() throws IOException {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int t = 0; t < COLOURS.length; t++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    // Tile t goes in column t % 4 and row t / 4. For example, FLOWERS (6) fills x
                    // 32..47 and y 16..31.
                    image.setRGB(t % 4 * 16 + x, t / 4 * 16 + y, COLOURS[t]);
                }
            }
        }
        new File(ROOT + "/tilesets").mkdirs();
        ImageIO.write(image, "png", new File(ROOT + "/tilesets/main.png"));
        // The solid list must match WALL, WATER, TREE and ROOF, and "tile 16 16" must match the
        // tile size written by save().
        write("/tilesets/main.tile", ("# TileImage: tile grid of the png, solid = tiles that block walking\n"
                + "image /tilesets/main.png\ntile 16 16\nsolid 2 3 4 7\n").getBytes("UTF-8"));
    }

    /** The village: a house with the shop, a pond, and NPCs; a door east leads to map2. */
    static void map1() throws IOException {
        Map m = new Map(20, 24);
        // Later fills overwrite earlier ones, so grass goes first and the border follows.
        m.fill(0, 0, 20, 24, GRASS);
        m.border(WALL);
        // The path runs down rows 1..22, inside the wall rows 0 and 23.
        m.fill(7, 1, 1, 22, PATH);
        // This path row ends at x 18, beside the east wall, where the map_door1 NPC stands.
        m.fill(8, 12, 11, 1, PATH);
        m.fill(2, 2, 5, 2, ROOF);
        m.fill(2, 4, 5, 1, WALL);
        m.fill(12, 14, 5, 4, WATER);
        m.fill(2, 18, 3, 3, FLOOR);
        m.fill(10, 3, 3, 2, FLOWERS);
        // Trees sit on the upper layer, so the ground under them stays grass.
        m.upper(3, 9, TREE);
        m.upper(15, 7, TREE);
        m.upper(10, 19, TREE);
        m.npc(9, 7, "/gamess/map_talk.s");
        m.npc(4, 5, "/gamess/map_shop.s");
        m.npc(2, 20, "/gamess/map_chest.s");
        m.npc(12, 9, "/gamess/map_quest.s");
        m.npc(15, 4, "/gamess/map_world.s");
        m.npc(18, 12, "/gamess/map_door1.s");
        m.npc(5, 12, "/gamess/map_fortune.s");
        m.save("/maps/map1.m");
    }

    /** The field: trees and enemies; a door west leads back to map1. */
    static void map2() throws IOException {
        Map m = new Map(24, 24);
        m.fill(0, 0, 24, 24, GRASS);
        m.border(WALL);
        m.fill(1, 10, 12, 1, PATH);
        m.fill(16, 3, 4, 3, WATER);
        m.fill(3, 15, 4, 4, FLOWERS);
        for (int i = 0; i < 6; i++) {
            // The last tree pair lands at (18, 7) and (19, 19), both inside the wall at 23.
            m.upper(8 + i * 2, 5 + i % 3, TREE);
            m.upper(4 + i * 3, 18 + i % 2, TREE);
        }
        m.npc(1, 10, "/gamess/map_door2.s");
        m.enemy(12, 8, "/gamess/map_enemy.s");
        m.enemy(15, 14, "/gamess/map_enemy.s");
        m.save("/maps/map2.m");
    }

    static void write(String path, byte[] data) throws IOException {
        File file = new File(ROOT + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        System.out.println("wrote " + file);
    }

    /**
     * Both layers are row-major, with cell (x, y) at y * cols + x. Upper cells stay 0, which means
     * empty, unless set.
     */
    static class Map {
        final int cols, rows;
        final int[] ground, upper;
        /**
         * Objects are buffered because save() writes their count before them.
         */
        final ByteArrayOutputStream objects = new ByteArrayOutputStream();
        int objectCount;

        Map(int cols, int rows) {
            this.cols = cols;
            this.rows = rows;
            ground = new int[cols * rows];
            upper = new int[cols * rows];
        }

        /** Cell value of tile t of tileset 0, unflipped. */
        static int cell(int t) {
            // Bits 12-15 hold tileset + 1, so 1 << 12 means tileset 0. Bits 0-8 hold t + 1, which
            // keeps 0 free for empty. WATER (3) becomes 0x1004. t must stay below 511.
            return 1 << 12 | (t + 1);
        }

        /**
         * Writes the ground layer only. Callers keep x + w <= cols and y + h <= rows.
         */
        void fill(int x, int y, int w, int h, int t) {
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    ground[j * cols + i] = cell(t);
                }
            }
        }

        void border(int t) {
            fill(0, 0, cols, 1, t);
            fill(0, rows - 1, cols, 1, t);
            fill(0, 0, 1, rows, t);
            fill(cols - 1, 0, 1, rows, t);
        }

        /** A tile on the upper layer, drawn over the ground. */
        void upper(int x, int y, int t) {
            upper[y * cols + x] = cell(t);
        }

        void npc(int x, int y, String script) {
            object(1, x, y, script);
        }

        void enemy(int x, int y, String script) {
            object(44, x, y, script);
        }

        void object(int kind, int x, int y, String name) {
            objects.write(kind);
            objects.write(0);
            // Cells become pixel positions: cell (18, 12) becomes (288, 192). Cells above 4095 do
            // not fit in a u16.
            u16(objects, x * 16);
            u16(objects, y * 16);
            string(objects, name);
            i32(objects, 0);
            objectCount++;
        }

        void save(String path) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            u16(out, cols);
            u16(out, rows);
            u16(out, 1);
            // The only tileset, so cell tileset field 1 refers to it.
            string(out, "main.tile");
            for (int[] layer : new int[][] {ground, upper}) {
                out.write(1);
                u16(out, 16);
                u16(out, 16);
                u16(out, cols);
                u16(out, rows);
                for (int c : layer) {
                    u16(out, c);
                }
            }
            u16(out, objectCount);
            out.write(objects.toByteArray());
            // The count of menu items, which is zero.
            u16(out, 0);
            write(path, out.toByteArray());
        }
    }

    /**
     * Little-endian: 0x1004 is written as 04 10.
     */
    static void u16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write(v >> 8 & 0xFF);
    }

    static void i32(ByteArrayOutputStream out, int v) {
        u16(out, v & 0xFFFF);
        u16(out, v >>> 16);
    }

    /**
     * Unlike u16, this writes the length big-endian and as a byte count. "main.tile" is written as
     * 00 12, then 18 bytes of UTF-16BE.
     */
    static void string(ByteArrayOutputStream out, String s) {
        out.write(s.length() * 2 >> 8 & 0xFF);
        out.write(s.length() * 2 & 0xFF);
        for (char c : s.toCharArray()) {
            out.write(c >> 8);
            out.write(c & 0xFF);
        }
    }
}
