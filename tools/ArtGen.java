import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder art the game ships: blank PNGs (fully transparent, or one flat colour),
 * the .sprite files, the skins /k1.ini../k5.ini and blank MIDI tracks, all under
 * src/main/resources. No real art: every image is empty, only its size follows the layout.
 * The image ids and names are listed in src/main/java/unnamed/ResourceIndex.java; this program
 * checks at the end that each name there has its PNG.
 *
 * Run from the project root: java tools/ArtGen.java
 */
public class ArtGen {

    static final String OUT = "src/main/resources";

    public static void main(String[] args) throws IOException {
        // Shared placeholders for the ids the code uses only by number ("img/bWxH" = W x H).
        int[][] sizes = {{16, 16}, {24, 24}, {40, 40}, {30, 30}, {40, 16}, {4, 6}, {8, 10}, {20, 10},
                {40, 20}, {20, 20}, {32, 48}, {100, 150}, {40, 68}, {40, 34}, {10, 80}, {32, 64},
                {100, 48}, {140, 28}, {102, 39}, {192, 12}, {29, 108}, {24, 128}, {20, 72},
                {75, 15}, {27, 140}, {65, 13}, {200, 100}};
        png("img/blank", 16, 16, 0);
        for (int[] s : sizes) {
            // The 16x16 size is already written as img/blank, so no img/b16x16 is written.
            if (s[0] != 16 || s[1] != 16) {
                png("img/b" + s[0] + "x" + s[1], s[0], s[1], 0);
            }
        }

        // Named images: battle backdrop, title background, logo, skin, hero and monster icons.
        png("bg/battle", 240, 320, 0xFF203028);
        png("syspic/menubg", 240, 320, 0xFF101830);
        png("syspic/logo", 120, 60, 0);
        png("ui/skin", 72, 72, 0xFFC8B070);
        for (String n : new String[] {"浩泽", "紫尘", "楚玥"}) {
            png("head/" + n, 24, 24, 0);
        }
        for (String n : new String[] {"蛇妖", "魔尊", "千年树妖", "野狼", "山贼", "小妖"}) {
            png("role/" + n, 24, 24, 0);
        }

        // Sprites: heroes in battle, feet at the draw point; 16 actions (Hero uses up to 14).
        String hero = frame(48, 64) + "anchor -24 -64\nsize 64 0\n" + actions(16, 3, 0, 2);
        for (String n : new String[] {"zhujue", "zhujue1", "zhujue2"}) {
            sprite("/fightUI/" + n, hero);
            // The j sprite uses the same text and the same cell layout.
            sprite("/fightUI/" + n + "j", hero);
            png("fightUI/" + n, 48 * 4, 64 * 4, 0);
        }
        // Hero effect tracks: dao.sprite is drawn from zhujue2.png, so it keeps the same cells.
        sprite("/fightUI/dao", frame(48, 64) + "anchor -24 -64\n" + actions(8, 3, 0, 2));
        sprite("/fightUI/ying", frame(48, 64) + "anchor -24 -64\n" + actions(8, 3, 0, 2));
        png("fightUI/ying", 48 * 4, 64 * 2, 0);
        // Monsters (role.db c11/c12 = /fightUI/guai, /fightUI/guai.png): role.db c18 and the
        // fixed lists in RoleSprite use actions 0-4.
        sprite("/fightUI/guai", frame(64, 64) + "anchor -32 -64\n" + actions(8, 3, 0, 2));
        // The 8 actions, one cell each, fill the 4x2 grid.
        png("fightUI/guai", 64 * 4, 64 * 2, 0);
        sprite("/fightUI/die", frame(48, 48) + actions(2, 3, 0, 4));
        // There are 2 actions of 4 frames each, with one cell per action.
        png("fightUI/die", 48 * 2, 48, 0);
        // Skill effects jn1..jn14 and jn16 (BattleCanvas sets actions 0-4); they play once.
        for (int i = 1; i <= 16; i++) {
            // No jn15 sprite or png is written.
            if (i != 15) {
                sprite("/fightUI/jn" + i, frame(64, 64) + actions(8, 2, 0, 3));
                png("fightUI/jn" + i, 64 * 4, 64 * 2, 0);
            }
        }
        // Battle HUD: turn marker, command backdrop (actions 0/1), pointing hand; all loop.
        sprite("/fightU/JD", frame(16, 16) + actions(2, 4, 1, 2));
        png("fightU/JD", 16 * 2, 16, 0);
        sprite("/fightU/backK", frame(48, 48) + actions(2, 4, 1, 2));
        png("fightU/backK", 48 * 2, 48, 0);
        sprite("/fightU/hand", frame(16, 16) + actions(2, 4, 1, 2));
        png("fightU/hand", 16 * 2, 16, 0);

        // Title: menu words (one cell per action 0-7), flying figures (setFrame 0/1 in action 0),
        // clouds (setFrame 0/1, slow).
        sprite("/syspic/menu", frame(80, 20) + actions(8, 1, 0, 1));
        png("syspic/menu", 80 * 2, 20 * 4, 0);
        // Action 0 shows cells 0 and 1, and action 1 shows cells 2 and 3, the 2x2 grid of the png.
        sprite("/syspic/xh", frame(40, 40) + "action 4 1 0 1\naction 4 1 2 3\n");
        png("syspic/xh", 40 * 2, 40 * 2, 0);
        sprite("/touming/yt", frame(100, 40) + "action 1000 1 0 1\n");
        png("touming/yt", 100, 40 * 2, 0);
        // Dialog inline icons: "#n" picks cell n (setFrame), held still.
        sprite("/ui/dlo", frame(16, 16) + "action 1000 0 0 1 2 3 4 5 6 7 8 9\n");
        png("ui/dlo", 16 * 5, 16 * 2, 0);
        // Refine animation: action 1 plays once, then SkillScreen drops it.
        sprite("/ui/lz", frame(48, 48) + "action 4 1 0\naction 3 0 0 1 2 3\n");
        png("ui/lz", 48 * 4, 48, 0);

        // Field map walkers: 0-3 stand and 4-7 walk (NpcSprite), 8-11 spare; feet at the point.
        String walker = frame(24, 32) + "anchor -12 -32\n" + actions(4, 1, 1, 1) + walk();
        sprite("/npcpic1/zhujue1", walker);
        png("npcpic1/zhujue1", 24 * 4, 32 * 3, 0xFFD04030);
        sprite("/sprite/npc", walker);
        png("sprite/npc", 24 * 4, 32 * 3, 0xFF3060C0);

        // Skins: a 12x12 image cut into 4x4 corners, edges and centre.
        for (int k = 1; k <= 5; k++) {
            skin("/k" + k + ".ini", k == 2 ? 1 : 0);
        }

        // Music: one silent bar each.
        for (String n : new String[] {"title", "map", "battle"}) {
            write("/music/" + n + ".mid", midi());
        }

        check();
    }

    static String frame(int w, int h) {
        return "frame " + w + " " + h + "\n";
    }

    /** count actions; action k shows cell k for frames frames. */
    static String actions(int count, int delay, int loop, int frames) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < count; k++) {
            sb.append("action ").append(delay).append(' ').append(loop);
            for (int f = 0; f < frames; f++) {
                sb.append(' ').append(k);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Walk actions 4-7 alternate cell k with cell k+4; 8-11 repeat them. */
    static String walk() {
        StringBuilder sb = new StringBuilder();
        for (int k = 4; k < 12; k++) {
            // c is 4..7 for k 4..7 and again for k 8..11, so actions 5 and 9 both alternate cells
            // 5 and 9.
            int c = 4 + k % 4;
            sb.append("action 4 1 ").append(c).append(' ').append(c + 4).append('\n');
        }
        return sb.toString();
    }

    static void sprite(String base, String body) throws IOException {
        write(base + ".sprite", ("# placeholder sprite written by tools/ArtGen.java\n" + body)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The 72 px side is an 8 px edge, a 56 px middle and another 8 px edge, so the far pieces
     * start at 64.
     */
    static void skin(String path, int ground) throws IOException {
        // x, y, width, height of each piece in the 72x72 skin image: 8 px corners and edges.
        String[][] pieces = {
            {"LEFT_TOP_ANGLE", "0", "0", "8", "8"}, {"RIGHT_TOP_ANGLE", "64", "0", "8", "8"},
            {"LEFT_DOWN_ANGLE", "0", "64", "8", "8"}, {"RIGHT_DOWN_ANGLE", "64", "64", "8", "8"},
            {"LEFT_BORDER", "0", "8", "8", "56"}, {"TOP_BORDER", "8", "0", "56", "8"},
            {"DOWN_BORDER", "8", "64", "56", "8"}, {"RIGHT_BORDER", "64", "8", "8", "56"},
            {"GROUND", "8", "8", "56", "56"}};
        StringBuilder sb = new StringBuilder("# placeholder skin written by tools/ArtGen.java\nImage=ui/skin\n");
        for (String[] p : pieces) {
            sb.append(p[0]).append("_X=").append(p[1]).append('\n');
            sb.append(p[0]).append("_Y=").append(p[2]).append('\n');
            sb.append(p[0]).append("_WIDTH=").append(p[3]).append('\n');
            sb.append(p[0]).append("_HEIGHT=").append(p[4]).append('\n');
        }
        sb.append("ISGROUND=").append(ground).append('\n');
        write(path, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Format 0, one track, 96 ticks a beat: tempo, then end of track after 4 beats. */
    static byte[] midi() {
        // The MTrk length 12 counts the event bytes that follow it, so adding or removing an event
        // must change it.
        int[] b = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                   'M', 'T', 'r', 'k', 0, 0, 0, 12,
                   0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20,
                   0x83, 0x00, 0xFF, 0x2F, 0};
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            // Values above 127 wrap to negative bytes with the same bit pattern.
            out[i] = (byte) b[i];
        }
        return out;
    }

    static void png(String name, int w, int h, int argb) throws IOException {
        // TYPE_INT_ARGB keeps alpha, so argb 0 gives fully transparent pixels.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        // PNG names carry no leading slash, so it is added here because write joins OUT and the
        // path directly.
        write("/" + name + ".png", bytes.toByteArray());
    }

    static void write(String path, byte[] data) throws IOException {
        File f = new File(OUT + path);
        // The folders are created first, and Files.write replaces an existing file.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** Every name in ResourceIndex.names must have its PNG. */
    static void check() throws IOException {
        String src = new String(Files.readAllBytes(new File("src/main/java/unnamed/ResourceIndex.java").toPath()),
                StandardCharsets.UTF_8);
        // Without "names = {", indexOf gives -1 and substring throws. A missing PNG is only
        // printed, and the run still succeeds.
        int start = src.indexOf("names = {");
        String list = src.substring(start, src.indexOf("};", start));
        // Every quoted string between the brace and "};" counts as a name.
        Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(list);
        int count = 0;
        while (m.find()) {
            count++;
            if (!new File(OUT + "/" + m.group(1) + ".png").exists()) {
                System.out.println("missing png for ResourceIndex name " + m.group(1));
            }
        }
        System.out.println("checked " + count + " ResourceIndex names");
    }
}
