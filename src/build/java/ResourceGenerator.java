import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into the directory given as the only argument (the build's
 * class output), in the byte layouts the loaders in Game read. Everything is a table here; the art
 * is placeholder boxes in solid colours.
 */
public class ResourceGenerator {

    /** Coordinate count per shape part type, as Game.partSizes. */
    static final int[] PART_SIZES = {0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 9,
            6, 4, 4, 9, 6, 11, 4, 5, 4, 9};
    /** Glyph start columns of the small font strip, as Game.smallFontAdvance. */
    static final int[] SMALL_ADVANCE = {0, 4, 8, 12, 16, 20, 24, 29, 33, 36, 40, 44, 48, 53, 58, 63, 67, 72, 76, 81,
            86, 91, 96, 101, 106, 111, 115, 119, 121, 125, 129, 132, 136, 140, 144, 148, 152, 156, 160, 161, 162, 165,
            168, 171, 172, 174, 175, 176, 180, 180, 182, 184, 189, 196, 203, 208, 212};
    /** Glyph start columns of the big font strip, as Game.largeFontAdvance. */
    static final int[] BIG_ADVANCE = {0, 7, 14, 21, 28, 34, 40, 47, 53, 59, 65, 71, 77, 85, 91, 97, 103, 110, 116, 122,
            128, 135, 142, 151, 157, 164, 170, 176, 181, 187, 193, 199, 205, 211, 217, 223, 229, 235, 241, 248};

    /** Number of slots in Game.images; /o sets it once, and the level images of /i use 0..13. */
    static final int IMAGE_SLOTS = 16;
    /** Number of sprite sets; /b must use the same count, because it re-creates the arrays. */
    static final int SPRITE_SLOTS = 16;
    /** Image and sprite set of the UI emblem (14 and up are dropped while a level plays). */
    static final int UI_EMBLEM = 14;
    /**
     * One bit per image or sprite slot: 1 << 14 = 0x4000, the emblem's slot alone.
     */
    static final int UI_MASK = 1 << UI_EMBLEM;

    /** Text set 0: the More Games pages, ids 1024..1043. */
    static final String[] SET0 = {
        "A PUZZLE GAME WITH NEW LEVELS EVERY WEEK", "RACE ACROSS THE CITY IN A FAST CAR",
        "PLAY THE BIG MATCH WITH YOUR TEAM", "NEW GAMES", "PUZZLE", "RACING", "SPORTS", "MORE",
        "TOP GAMES", "CARDS", "CHESS", "GOLF", "MORE", "VISIT OUR SITE", "FOR MORE GAMES", "GET MORE GAMES",
        "FROM YOUR", "OPERATOR", "PRESS 5 TO GET IT", "PRESS 5 TO VISIT",
    };

    /** Text set 1: the main set; ids 6, 7, 15-21, 25-44, 58, 60 and 78 are fixed by the code. */
    static final String[] SET1 = {
        "PLAY", "MORE GAMES", "HELP", "ABOUT", "RESET", "EXIT",
        "SOUND ON", "SOUND OFF",                                   // 6, 7: sound item label
        "YES", "NO", "ENABLE SOUND", "SELECT LEVEL", "BACK", "OK", "PAUSED",
        "MISSION FAILED", "MISSION COMPLETE",                      // 15, 16: result titles
        "CONTINUE",
        "NO WAY THERE", "MAN DOWN", "TAKE THAT", "GOT ONE",        // 18-21: speech bubbles
        "MAIN MENU", "EXIT GAME", "LOADING",
        "DART PACK",                                               // 25: item banners from here
        "RESULTS",
        "FLARE PACK", "DOOR OPEN", "GATE OPEN", "KEY FOUND",
        "FLARES", "DARTS",                                         // 31, 32: plurals of 40, 41
        "TASK DONE", "TASK DONE", "TASK DONE",
        "IT IS LOCKED",                                            // 36: bubble
        "CHEAT ON", "ITEM FOUND", "ITEM FOUND", "FLARE", "DART",
        "PRESS 5",                                                 // 42: dialog top bar
        "MORE FLARES", "MORE DARTS",
        "TIME", "SQUAD", "SCORE", "NEW RECORD", "ALL LEVELS DONE", "WELL DONE", "RESET PROGRESS",
        "ARE YOU SURE", "RSL", "PRESS 5 TO START", "READY", "BEST SCORES", "TRY AGAIN",
        "REACH THE EXIT",                                          // 58: default objective
        "LEAD YOUR SQUAD",
        "5 FIRES  3 LETS GO",                                      // 60: prompt while carrying
        "ARROWS MOVE CURSOR", "5 SENDS THE SQUAD", "0 GRABS  9 7 FIRE", "RIGHT SOFT KEY PAUSES",
        "A SQUAD ACTION GAME", "RETRY", "MENU", "", "", "", "", "", "", "", "", "", "",
        "YOUR SQUAD IS LOST",                                      // 78: lost with no squad
    };

    /** Text set 2: the alternate set; entries 1..2 are level names, entry 19 the version. */
    static final String[] SET2 = {
        "", "THE YARD", "THE DEPOT", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "VERSION X.X.X",                                           // X.X.X gets the digits
    };

    /** Help page lines, shown from the main menu and from the pause menu. */
    static final String[] HELP = {"LEAD YOUR SQUAD", "ARROWS MOVE CURSOR", "5 SENDS THE SQUAD", "0 GRABS  9 7 FIRE",
            "RIGHT SOFT KEY PAUSES"};

    /** Level sprite sets (0..13; /b holds them), all drawn from level image 0, the palette. */
    static final int S_SQUAD = 0, S_ENEMY = 1, S_EFFECT = 2, S_CURSOR = 3, S_WHEEL = 4, S_HUD = 5, S_DART = 6,
            S_BODY = 7, S_OBJECT = 8, S_CART = 9, S_FLARE = 10;
    /** Anims of the object set, chosen by params[0] (the starting state); an opened door shows the next one. */
    static final int LOOK_DOOR = 11, LOOK_SWITCH = 1, LOOK_EXIT = 2, LOOK_GOAL = 3, LOOK_POST = 4, LOOK_COVER = 5,
            LOOK_LOOKOUT = 6, LOOK_LAMP = 7, LOOK_TORCH = 8, LOOK_BEACON = 9, LOOK_DOOR_ACROSS = 13;

    /**
     * Actor templates of /c: flags, kind, variant (sprite set), 4 bounds, then 16 params. Flag 8
     * puts an actor in play when the level starts (a Follower then joins the squad), 0x200 shows
     * it, 0x400 lets the cursor pick it, 0x10 unlocks it.
     */
    static final int[][] TEMPLATES = {
        // 0: objective (kind 1, handed to Game.levelObjectives when staged); params [2]/[4] ammo, [5] -1 = no
        // cutscene, [6] first sprite of its chain, [7] objective text, [8] -1 = root, [10]/[11] texts
        // after a win/loss
        {0, 1, 0, 0, 0, 0, 0, 0, 0, 5, 0, 3, -1, -1, t("REACH THE EXIT"), -1, 0, t("WELL DONE"), t("TRY AGAIN"),
            t("REACH THE EXIT"), 0, 0, 0},
        // 1: squad member (Follower), joins the squad at the start
        {0x1000 | 0x200 | 8, 2, S_SQUAD, -4, -12, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 2: enemy (Creature)
        {0x100 | 0x400 | 0x200 | 8, 0, S_ENEMY, -4, -12, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 3: effect sprite (kind 13)
        {0, 13, S_EFFECT, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 4: cursor (kind 15)
        {0x200, 15, S_CURSOR, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 5: hover unit (kind 8): squad members' bodies are spawned from it
        {0, 8, S_BODY, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 6: command wheel (kind 23)
        {0, 23, S_WHEEL, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 7: current player (kind 18)
        {0, 18, S_SQUAD, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 8: missile of ammo kind 0, slot params[1] = 0 (kind 14): a lethal blast
        {0, 14, S_DART, -2, -2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 9: HUD icons (kind 24)
        {0, 24, S_HUD, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 10: UI emblem drawn by shape part 14
        {0, 1, UI_EMBLEM, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 11: missile of ammo kind 1, slot 1: a harmless flare that alerts
        template(0, 14, S_FLARE, new int[] {-2, -2, 2, 2}, 1, 1),
        // 12: door (type 3), locked until flag 0x10; the leader holds it from facing [7]
        template(0x400 | 0x200, 3, S_OBJECT, new int[] {-2, -24, 13, 7}, 0, LOOK_DOOR, 6, -1, 7, 6),
        // 13: switch (type 5): a 60-tick hold; [12] is the sprite it unlocks
        template(0x400 | 0x200, 5, S_OBJECT, new int[] {-6, -12, 5, 0}, 0, LOOK_SWITCH, 6, -1, 7, 4, 12, -1),
        // 14: exit (type 19), the leader stands on it
        template(0x400 | 0x200, 19, S_OBJECT, new int[] {-8, -12, 7, 3}, 0, LOOK_EXIT, 6, -1),
        // 15: goal (type 20)
        template(0x400 | 0x200, 20, S_OBJECT, new int[] {-8, -12, 7, 3}, 0, LOOK_GOAL, 6, -1),
        // 16: post (type 7), unlocked; refused with event [12] (-1: event 36) while locked
        template(0x400 | 0x200 | 0x10, 7, S_OBJECT, new int[] {-6, -16, 5, 0}, 0, LOOK_POST, 7, 4, 12, -1),
        // 17: cover (type 12): the squad spreads along it, [3] pixels off on the side [2] faces
        template(0x400 | 0x200, 12, S_OBJECT, new int[] {-24, -8, 23, 0}, 0, LOOK_COVER, 2, 0, 3, 16, 4, 1),
        // 18: lookout (type 17)
        template(0x400 | 0x200, 17, S_OBJECT, new int[] {-6, -12, 5, 0}, 0, LOOK_LOOKOUT),
        // 19: lamp (type 25), aimed at from afar
        template(0x400 | 0x200, 25, S_OBJECT, new int[] {-6, -14, 5, 0}, 0, LOOK_LAMP),
        // 20: torch (type 6)
        template(0x200 | 8, 6, S_OBJECT, new int[] {-3, -10, 2, 0}, 0, LOOK_TORCH),
        // 21: beacon (type 10)
        template(0x200 | 8, 10, S_OBJECT, new int[] {-3, -10, 2, 0}, 0, LOOK_BEACON),
        // 22: area trigger (type 21), bounds given per actor
        template(0x10, 21, S_OBJECT, new int[] {-16, -16, 15, 15}),
        // 23: event trigger (type 11): events 5, 1, 3, 2, 9, 4 once the leader steps in; [5] cutscene,
        // [6] sprites the camera visits, [13] item banner, [14] ammo in it; 0x20: a track moves it
        template(0x10 | 0x20, 11, S_OBJECT, new int[] {-16, -16, 15, 15}, 5, -1, 6, -1),
        // 24: cutscene sequencer (type 22)
        template(0, 22, S_OBJECT, new int[] {0, 0, 0, 0}),
        // 25: cart (type 16), carried and fired from; [8] its health
        template(0x400 | 0x200 | 8, 16, S_CART, new int[] {-8, -12, 7, 0}, 8, 60),
        // 26: post (type 7) that stays locked: it refuses with event 36
        template(0x400 | 0x200, 7, S_OBJECT, new int[] {-6, -16, 5, 0}, 0, LOOK_POST, 7, 4, 12, -1),
    };

    /** A template: flags, kind, sprite set, bounds, then params given as (index, value) pairs. */
    static int[] template(int flags, int kind, int variant, int[] bounds, int... params) {
        // 3 header values, 4 bounds and 16 params: every template row has 23 values, the same as
        // the literal rows above.
        int[] t = new int[23];
        t[0] = flags;
        t[1] = kind;
        t[2] = variant;
        System.arraycopy(bounds, 0, t, 3, 4);
        for (int i = 0; i < params.length; i += 2) {
            // Params start at slot 7, after flags, kind, variant and the four bounds, so index i
            // lands at 7 + i. An index past 15 overruns the 23 slots. An odd number of values
            // throws on the missing value of the last pair.
            t[7 + params[i]] = params[i + 1];
        }
        return t;
    }

    /** Level record ids of /c, looked up in /m and /a; level i uses LEVEL_IDS[i]. */
    static final int[] LEVEL_IDS = {1, 2};

    /** The PNGs loaded by name for the More Games pages: name, width, height, colour. */
    static final Object[][] NAMED_PNGS = {
        {"logo.png", 100, 16, 0x3060C0}, {"w4.png", 7, 11, 0xC0C0C0}, {"w6.png", 7, 11, 0xC0C0C0},
        {"r4.png", 7, 11, 0xFFFFFF}, {"R6.png", 7, 11, 0xFFFFFF}, {"action.png", 84, 40, 0xC04040},
        {"ok.png", 14, 9, 0x40A040}, {"back.png", 14, 9, 0xA04040}, {"a1.png", 100, 80, 0x4080C0},
        {"a2.png", 100, 80, 0x40C080}, {"a3.png", 100, 80, 0xC08040}, {"NYN.png", 16, 16, 0x8040C0},
        {"PHDQ.png", 16, 16, 0x40C0C0}, {"NBCO.png", 16, 16, 0xC0C040}, {"more.png", 16, 16, 0x808080},
        {"RF06.png", 16, 16, 0xC04080}, {"AS44.png", 16, 16, 0x4040C0}, {"BRAR.png", 16, 16, 0x80C040},
        {"new.png", 16, 9, 0xFF2020},
    };

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        // args[0] must be given. mkdirs reports a failure only through its result, so a directory
        // that cannot be made shows up at the first write.
        dir.mkdirs();
        write(dir, "t", texts());
        write(dir, "n", sections());
        write(dir, "o", uiGraphics());
        write(dir, "u", fonts());
        write(dir, "c", levelTable());
        write(dir, "m", maps());
        write(dir, "l", tileset());
        write(dir, "i", levelImages());
        write(dir, "b", levelSprites());
        write(dir, "a", levelLogic());
        write(dir, "s", sounds());
        for (Object[] p : NAMED_PNGS) {
            // The names are used as given, case included.
            write(dir, (String) p[0], png(box((Integer) p[1], (Integer) p[2], (Integer) p[3])));
        }
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        // Any existing file of that name is overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    /** Big-endian writer, as DataInputStream reads it back. */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            // out is the ByteArrayOutputStream passed to the constructor.
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void shorts(int... values) throws IOException {
            for (int v : values) {
                writeShort(v);
            }
        }

        /** Little-endian int and short, for the WAV header. */
        void leInt(int v) throws IOException {
            // DataOutputStream writes big-endian, so reversing first yields little-endian. 8000
            // (0x1F40) comes out as 40 1F 00 00.
            writeInt(Integer.reverseBytes(v));
        }

        void leShort(int v) throws IOException {
            // Only the low 16 bits are kept, so they are reversed as a short before writeShort.
            writeShort(Short.reverseBytes((short) v));
        }
    }

    // ---- /t: text sets ------------------------------------------------------------------------

    static byte[] texts() throws IOException {
        String[][] sets = {SET0, SET1, SET2};
        Out o = new Out();
        o.writeShort(sets.length);
        // All set bodies are built first because the header needs each body's byte length before
        // any body is written.
        byte[][] data = new byte[sets.length][];
        for (int i = 0; i < sets.length; i++) {
            data[i] = textSet(sets[i]);
            o.shorts(data[i].length, sets[i].length);
        }
        for (byte[] d : data) {
            o.write(d);
        }
        return o.bytes();
    }

    /** Every entry ends with 0xFF; the loader rebuilds the offsets from those. */
    static byte[] textSet(String[] entries) throws IOException {
        Out o = new Out();
        for (String s : entries) {
            o.write(glyphs(s));
            // 0xFF never comes out of glyphs(), so it can end an entry. An empty string becomes a
            // lone 0xFF.
            o.write(0xFF);
        }
        return o.bytes();
    }

    /** Font bytes: A-Z are 0-25, digits 26-35, '.' is 45, space 63, a newline 0xFE. */
    static byte[] glyphs(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                b[i] = (byte) (c - 'A');
            } else if (c >= '0' && c <= '9') {
                // '0'..'9' map to 26..35, right after Z.
                b[i] = (byte) (26 + c - '0');
            } else if (c == '.') {
                b[i] = 45;
            } else if (c == ' ') {
                b[i] = 63;
            } else if (c == '\n') {
                // -2 is the byte 0xFE.
                b[i] = -2;
            } else {
                throw new IllegalArgumentException("no glyph for '" + c + "' in " + s);
            }
        }
        return b;
    }

    /** Id of a text of set 1. */
    static int t(String s) {
        // indexOf gives the first match, so repeated texts such as "TASK DONE" (33..35) or ""
        // always resolve to the lowest id. This runs from the TEMPLATES initializer, and static
        // fields initialize in textual order, so SET1 must stay declared above TEMPLATES or this
        // line throws.
        int i = Arrays.asList(SET1).indexOf(s);
        if (i < 0) {
            throw new IllegalArgumentException("not in set 1: " + s);
        }
        return i;
    }

    // ---- /n: menu sections ----------------------------------------------------------------------

    static final int[] BG = {15, 0};            // shape list 0 of every section: the black screen
    static final int[] BIG = {22, 0x00};        // big font, row 0
    static final int[] SMALL = {22, 0x10};      // small font, row 0

    /** Text part [id, x, y, anchor]; anchor 17 centres on x, 20 is left, 24 right. */
    static int[] text(int id, int x, int y, int anchor) {
        return new int[] {9, id, x, y, anchor};
    }

    /** Soft key labels; -1 leaves a side empty. */
    static int[] softKeys(int left, int right) {
        return new int[] {17, left, right};
    }

    /** The help page; the back key's command differs per section. */
    static int[][] helpPage() {
        // BG, BIG, the title and SMALL, then one part per help line, then the soft keys. Five
        // lines give 10 parts.
        int[][] parts = new int[HELP.length + 5][];
        parts[0] = BG;
        parts[1] = BIG;
        parts[2] = text(t("HELP"), 64, 10, 17);
        parts[3] = SMALL;
        for (int i = 0; i < HELP.length; i++) {
            parts[4 + i] = text(t(HELP[i]), 64, 34 + 14 * i, 17);
        }
        parts[parts.length - 1] = softKeys(t("BACK"), -1);
        return parts;
    }

    static byte[] sections() throws IOException {
        // The order here numbers the sections: 0 menu, 1 boot, 2 play, 3 common. Every body is
        // prefixed by its byte length.
        byte[][] bodies = {menuSection(), bootSection(), playSection(), commonSection()};
        Out o = new Out();
        for (byte[] b : bodies) {
            o.writeShort(b.length);
            o.write(b);
        }
        return o.bytes();
    }

    /** Section 0: sound question, title, main menu and its pages, level select, results. */
    static byte[] menuSection() throws IOException {
        int[] colours = {0x000000, 0x203060};
        int[][] triggers = {
            {1, 0x60200},   // T0: fire, 5 or right soft key
            {1, 0x10000},   // T1: left soft key
            {0, 0},         // T2: next tick
            {3, 0},         // T3: sets the sound item's label
        };
        int[][] actions = {
            {14, 2},        // A0: sound on if item 0, then the title
            {1, 4},         // A1: main menu
            {1, 9},         // A2: level select
            {1, 5},         // A3: More Games
            {2, 0},         // A4: sound on/off
            {1, 6},         // A5: help
            {1, 7},         // A6: about
            {1, 14},        // A7: reset confirmation
            {0, 7},         // A8: exit
            {4, 0},         // A9: start level 0
            {4, 1},         // A10: start level 1
            {15, 0},        // A11: reset progress
            {0, 3},         // A12: new record check
            {0, 1},         // A13: next level or the ending
        };
        int[][][] menus = {
            // main menu rows from y 50, 14 apart: MORE GAMES is the row beside Game's "new" badge (111, 68)
            {{0, 64, 50, 14, 17}, {1, t("PLAY"), 2}, {1, t("MORE GAMES"), 3}, {1, t("SOUND ON"), 4},
                {1, t("HELP"), 5}, {1, t("ABOUT"), 6}, {1, t("RESET"), 7}, {1, t("EXIT"), 8}},
            {{0, 64, 76, 14, 17}, {1, t("YES"), 0}, {1, t("NO"), 0}},
            {{0, 64, 40, 14, 17}, {1, 1025, 9}, {1, 1026, 10}},
            {{1, 64, 76, 14, 17}, {1, t("YES"), 11}, {1, t("NO"), 1}},
        };
        int[][][] lists = {
            {{19, 0}, {3, 0, 0, 128, 160}},
            // 1: sound question
            {BG, BIG, text(t("ENABLE SOUND"), 64, 50, 17), softKeys(-1, t("OK"))},
            // 2: title, with the emblem actor playing animation 0
            {BG, {19, 1}, {3, 0, 70, 128, 24}, {14, 64, 40, 0, 0, 0}, BIG, text(t("RSL"), 64, 78, 17), SMALL,
                text(t("PRESS 5 TO START"), 64, 124, 17)},
            // 3: main menu
            {BG, {19, 1}, {3, 0, 0, 128, 28}, BIG, text(t("RSL"), 64, 10, 17), softKeys(-1, t("OK"))},
            // 4: help
            helpPage(),
            // 5: about, with the version of text set 2 entry 19
            {BG, BIG, text(t("ABOUT"), 64, 10, 17), {14, 64, 50, 0, 1, 0}, SMALL,
                text(t("A SQUAD ACTION GAME"), 64, 80, 17), text(1024 + 19, 64, 94, 17), softKeys(t("BACK"), -1)},
            // 6: level select, with the best score table
            {BG, BIG, text(t("SELECT LEVEL"), 64, 10, 17), softKeys(t("BACK"), t("OK")), SMALL,
                text(t("BEST SCORES"), 64, 100, 17), {36, 0, 0, 10, 0, 0, 16, 114, 96, 0}},
            // 7: results of a won level: seconds, squad left, score
            {BG, BIG, text(t("RESULTS"), 64, 14, 17), SMALL, text(t("TIME"), 16, 50, 20), {24, 1, 112, 50, 24},
                text(t("SQUAD"), 16, 64, 20), {24, 7, 112, 64, 24}, text(t("SCORE"), 16, 78, 20),
                {24, 9, 112, 78, 24}, softKeys(-1, t("OK"))},
            // 8: new best score
            {BG, BIG, text(t("NEW RECORD"), 64, 50, 17), {24, 9, 64, 70, 17}, SMALL, softKeys(-1, t("OK"))},
            // 9: every level done
            {BG, BIG, text(t("ALL LEVELS DONE"), 64, 50, 17), SMALL, text(t("WELL DONE"), 64, 70, 17),
                softKeys(-1, t("OK"))},
            // 10: reset confirmation
            {BG, BIG, text(t("RESET PROGRESS"), 64, 30, 17), SMALL, text(t("ARE YOU SURE"), 64, 50, 17),
                softKeys(t("BACK"), t("OK"))},
        };
        // Scene per screen: shape list, menu (-1 none), then (trigger, action) pairs.
        int[][] scenes = {
            {1, 1},             // 0: sound question
            {0, -1, 2, 1},      // 1: unused
            {2, -1, 0, 1},      // 2: title
            {0, -1, 2, 1},      // 3: unused
            {3, 0, 3, 1},       // 4: main menu
            {0, -1},            // 5: More Games, drawn and driven by the code
            {4, -1, 1, 1},      // 6: help
            {5, -1, 1, 1},      // 7: about
            {0, -1, 2, 1},      // 8: unused
            {6, 2, 1, 1},       // 9: level select
            {7, -1, 0, 12},     // 10: results
            {0, -1, 2, 1},      // 11: unused
            {8, -1, 0, 13},     // 12: new record
            {9, -1, 0, 1},      // 13: all levels done
            {10, 3, 1, 1},      // 14: reset confirmation
        };
        // The emblem actor, template 10, at the origin. The title and about pages play its anims 0
        // and 1.
        int[][] actors = {{10, 0, 0}};
        return section(colours, triggers, actions, menus, lists, scenes, UI_MASK, UI_MASK, actors);
    }

    /** Section 1: the first screen; no fonts exist yet, so it draws no text. */
    static byte[] bootSection() throws IOException {
        return section(new int[] {0x000000}, new int[][] {{0, 5}}, new int[][] {{6, 3}}, new int[0][][],
                new int[][][] {{{19, 0}, {3, 0, 0, 128, 160}}}, new int[][] {{0, -1, 0, 0}}, 0, 0, new int[0][]);
    }

    /** Section 3: loads set 1, the fonts and the UI graphics, then goes to section 0. */
    static byte[] commonSection() throws IOException {
        return section(new int[] {0x000000}, new int[][] {{0, 0}}, new int[][] {{6, 0}}, new int[0][][],
                new int[][][] {{{19, 0}, {3, 0, 0, 128, 160}}}, new int[][] {{0, -1, 0, 0}}, UI_MASK, UI_MASK,
                new int[0][]);
    }

    /** Section 2: loading screen, pre-play and pause menu, level failed and complete pages. */
    static byte[] playSection() throws IOException {
        int[] colours = {0x000000, 0x30A030};
        int[][] triggers = {
            {1, 0x60200},   // T0: fire, 5 or right soft key
            {2, 0},         // T1: loading done
            {3, 0},         // T2: sets the sound item's label
            {1, 0x10000},   // T3: left soft key
        };
        int[][] actions = {
            {1, 0},         // A0: pre-play menu
            {0, 0},         // A1: play
            {1, 5},         // A2: help
            {0, 5},         // A3: back to the main menu
            {0, 7},         // A4: exit
            {2, 0},         // A5: sound on/off
            {0, 6},         // A6: retry from the checkpoint
        };
        // Item 4 must be the sound item.
        int[][][] menus = {
            {{0, 64, 52, 14, 17}, {1, t("CONTINUE"), 1}, {1, t("HELP"), 2}, {1, t("MAIN MENU"), 3},
                {1, t("EXIT GAME"), 4}, {1, t("SOUND ON"), 5}},
        };
        int[][][] lists = {
            {{19, 0}, {3, 0, 0, 128, 160}},
            // 1: pre-play menu, with the objective text of statCounters[12] and the level in a box below it
            {BG, BIG, text(t("READY"), 64, 10, 17), SMALL, {34, 0, 64, 30, 17, 12}, {28, 14, 120, 100, 28},
                softKeys(-1, t("OK"))},
            // 2: loading bar
            {BG, BIG, text(t("LOADING"), 64, 60, 17), {19, 1}, {18, 0, 14, 80, 100, 6}},
            // 3: complete: the title in statCounters[14], the text in statCounters[12]
            {BG, BIG, {34, 0, 64, 50, 17, 14}, SMALL, {34, 0, 64, 70, 17, 12}, softKeys(-1, t("OK"))},
            // 4: pause menu
            {BG, BIG, text(t("PAUSED"), 64, 10, 17), SMALL, {34, 0, 64, 30, 17, 12}, softKeys(-1, t("OK"))},
            // 5: help
            helpPage(),
            // 6: failed: as 3, with retry
            {BG, BIG, {34, 0, 64, 50, 17, 14}, SMALL, {34, 0, 64, 70, 17, 12}, softKeys(t("MENU"), t("RETRY"))},
        };
        int[][] scenes = {
            {1, 0, 2, 1},       // 0: pre-play menu
            {2, -1, 1, 0},      // 1: loading
            {6, -1, 0, 6, 3, 3}, // 2: level failed
            {3, -1, 0, 3},      // 3: level complete
            {4, 0, 2, 1},       // 4: pause menu
            {5, -1, 3, 0},      // 5: help
        };
        return section(colours, triggers, actions, menus, lists, scenes, 0, 0, new int[0][]);
    }

    /** One /n section body, in loadMenuSet's order. */
    static byte[] section(int[] colours, int[][] triggers, int[][] actions, int[][][] menus, int[][][] lists,
            int[][] scenes, int imageMask, int spriteMask, int[][] actors) throws IOException {
        Out o = new Out();
        o.writeShort(0);
        o.writeShort(colours.length);
        for (int c : colours) {
            o.writeInt(c);
        }
        o.writeShort(triggers.length);
        for (int[] tr : triggers) {
            o.writeShort(tr[0]);
            o.writeInt(tr[1]);
        }
        o.writeShort(actions.length);
        for (int[] a : actions) {
            o.shorts(a[0], a[1]);
        }
        o.writeShort(menus.length);
        for (int[][] m : menus) {
            // The menu header is written as is, five shorts: the literal rows give kind, x, first
            // y, row spacing and anchor.
            o.shorts(m[0]);
            o.writeShort(m.length - 1);
            for (int i = 1; i < m.length; i++) {
                // A menu item is (kind, text, action) plus a zero short.
                o.shorts(m[i][0], m[i][1], m[i][2], 0);
            }
        }
        o.writeShort(lists.length);
        for (int[][] list : lists) {
            o.writeShort(list.length);
            for (int[] part : list) {
                // Each part must carry exactly the coordinate count of its type. Text parts are
                // type 9 with 4, soft keys type 17 with 2, and BG and font parts 1 each. A type
                // past the table throws here too.
                if (part.length != 1 + PART_SIZES[part[0]]) {
                    throw new IllegalArgumentException("part type " + part[0] + " takes " + PART_SIZES[part[0]]);
                }
                o.writeByte(part[0]);
                for (int i = 1; i < part.length; i++) {
                    o.writeShort(part[i]);
                }
            }
        }
        o.writeShort(scenes.length);
        for (int[] s : scenes) {
            // Scene header: shape list, menu, then the number of (trigger, action) pairs. Each
            // index follows as one byte. The level failed scene {6, -1, 0, 6, 3, 3} has 2 pairs.
            o.shorts(s[0], s[1], (s.length - 2) / 2);
            for (int i = 2; i < s.length; i++) {
                o.writeByte(s[i]);
            }
        }
        o.writeInt(imageMask);
        o.writeInt(spriteMask);
        o.writeShort(actors.length);
        for (int[] a : actors) {
            actor(o, a[0], a[1], a[2]);
        }
        return o.bytes();
    }

    /** Actor record with everything from its template: length 6, template, no inline fields, x, y. */
    static void actor(Out o, int template, int x, int y) throws IOException {
        // 6 is the byte count after this one: template, header, x and y. Placed.write gives the
        // same 2 + 4 when there are no bounds or overrides.
        o.writeByte(6);
        o.writeByte(template);
        o.writeByte(0);
        o.shorts(x, y);
    }

    // ---- /o: UI images and UI sprites ----------------------------------------------------------

    static byte[] uiGraphics() throws IOException {
        Out o = new Out();
        o.writeShort(IMAGE_SLOTS);
        // The emblem goes into image slot 14, the slot UI_MASK selects.
        imageChunk(o, UI_EMBLEM, png(box(24, 24, 0xFF8000)));
        // The byte -1 ends the chunk list.
        o.writeByte(-1);
        o.writeShort(SPRITE_SLOTS);
        // The emblem: two boxes centred on the actor; animation 0 pulses, animation 1 stands still.
        spriteChunk(o, UI_EMBLEM, UI_EMBLEM,
                new int[][] {{0, 0, 24, 24}, {0, 0, 16, 16}},
                new int[][][] {{{0, -12, -12, 0}}, {{1, -8, -8, 0}}},
                new int[][] {{0, 6, 1, 6}, {0, 1}});
        o.writeByte(-1);
        return o.bytes();
    }

    static void imageChunk(Out o, int index, byte[] png) throws IOException {
        o.writeByte(index);
        o.writeByte(0);
        o.writeShort(png.length);
        o.write(png);
    }

    /**
     * Sprite set chunk: the image it draws from, modules {x, y, w, h} in that image, frames as
     * lists of parts {module, dx, dy, flags (bit 0 mirrors)}, animations as (frame, ticks) pairs.
     */
    static void spriteChunk(Out o, int index, int image, int[][] modules, int[][][] frames, int[][] anims)
            throws IOException {
        Out b = new Out();
        b.writeShort(image);
        b.writeByte(modules.length);
        for (int[] m : modules) {
            for (int v : m) {
                b.writeByte(v);
            }
        }
        b.writeByte(frames.length);
        for (int[][] f : frames) {
            b.writeByte(f.length);
        }
        for (int[][] f : frames) {
            for (int[] part : f) {
                for (int v : part) {
                    b.writeByte(v);
                }
            }
        }
        b.writeByte(anims.length);
        for (int[] a : anims) {
            b.writeByte(a.length);
        }
        for (int[] a : anims) {
            for (int v : a) {
                b.writeByte(v);
            }
        }
        byte[] body = b.bytes();
        o.writeByte(index);
        o.writeShort(body.length);
        o.write(body);
    }

    // ---- /u: fonts and the menu highlight ------------------------------------------------------

    static byte[] fonts() throws IOException {
        byte[][] pngs = {
            png(fontStrip(212, 5, SMALL_ADVANCE, 0, 0)),
            png(fontStrip(255, 9, BIG_ADVANCE, 1, 1)),
            png(box(40, 12, 0x2050A0)),
        };
        Out o = new Out();
        o.writeShort(pngs.length);
        // The header is the count short plus one end-offset short per PNG, so offsets count from
        // the file start. With three PNGs the data starts at 8, and a first PNG of 500 bytes ends
        // at 508.
        int end = 2 * (pngs.length + 1);
        for (byte[] p : pngs) {
            end += p.length;
            o.writeShort(end);
        }
        for (byte[] p : pngs) {
            // This is a reference comparison, so only the third PNG, the menu highlight, is exempt
            // from the 1000-byte limit on the two font strips.
            if (p != pngs[2] && p.length > 1000) {
                throw new IllegalStateException("font PNG over 1000 bytes");
            }
            o.write(p);
        }
        return o.bytes();
    }

    /**
     * Four rows of glyph boxes in one colour on transparent, each glyph cell from its advance
     * table. The big font has no spacing of its own, so its boxes leave the last column and the
     * top and bottom rows clear.
     */
    static BufferedImage fontStrip(int width, int rowHeight, int[] advance, int gapX, int gapY) {
        byte[] c = {0, (byte) 0xFF};
        // A 1-bit palette: index 0 is transparent and index 1 is opaque white. setRGB with opaque
        // white picks index 1, and everything unset stays transparent.
        IndexColorModel model = new IndexColorModel(1, 2, c, c, c, new byte[] {0, (byte) 0xFF});
        // Four glyph rows: 20 pixels high for the small font, 36 for the big one.
        BufferedImage img = new BufferedImage(width, 4 * rowHeight, BufferedImage.TYPE_BYTE_BINARY, model);
        for (int row = 0; row < 4; row++) {
            // Glyph g spans advance[g] up to advance[g + 1]. Stopping at length - 2 leaves the
            // cell between the last two entries blank.
            for (int g = 0; g < advance.length - 2; g++) {
                for (int x = advance[g]; x < advance[g + 1] - gapX; x++) {
                    for (int y = row * rowHeight + gapY; y < (row + 1) * rowHeight - gapY; y++) {
                        img.setRGB(x, y, 0xFFFFFFFF);
                    }
                }
            }
        }
        return img;
    }

    // ---- /c: level table and actor templates ---------------------------------------------------

    static byte[] levelTable() throws IOException {
        Out o = new Out();
        o.writeShort(LEVEL_IDS.length);
        o.shorts(LEVEL_IDS);
        o.writeByte(TEMPLATES.length);
        for (int[] t : TEMPLATES) {
            o.writeByte(t.length);
            o.shorts(t);
        }
        return o.bytes();
    }

    // ---- Levels: /m /l /i /b /a ----------------------------------------------------------------

    static final int CELL = 16;

    /** Level image 0: blocks of one colour, 16x16, eight to a row; sprite modules cut boxes from them. */
    static final int[] PALETTE = {
        0xFFFFFF, 0x000000, 0x3070E0, 0xA0C8FF, 0xD03030, 0x801818, 0xFFE040, 0x40C040,
        0x206020, 0x40D0D0, 0xFF9020, 0xA050D0, 0x808080, 0x404040, 0x8B5A2B, 0x012C46,
        0x60A0FF, 0x30E030, 0xE03030, 0x202020, 0xC0C0C0, 0xFF80C0, 0x5A3A1A, 0x2050A0,
    };
    static final int WHITE = 0, BLACK = 1, BLUE = 2, LIGHT_BLUE = 3, RED = 4, DARK_RED = 5, YELLOW = 6, GREEN = 7,
            DARK_GREEN = 8, CYAN = 9, ORANGE = 10, PURPLE = 11, GRAY = 12, DARK_GRAY = 13, BROWN = 14,
            HUD_BG = 15, HUD_BLUE = 16, HUD_GREEN = 17, HUD_RED = 18, SHADOW = 19, LIGHT_GRAY = 20, PINK = 21,
            DARK_BROWN = 22, NAVY = 23;
    /** HUD_BG is the footer colour Game fills the strip with (76870), so HUD frames can clear with it. */
    static final int FOOTER = 76870;

    /** Unit steps of the 8 directions, as Actor.dirX/dirY. */
    static final int[] DIR_X = {0, 1, 1, 1, 0, -1, -1, -1};
    static final int[] DIR_Y = {-1, -1, 0, 1, 1, 1, 0, -1};

    /** One sprite set being built: modules are boxes cut from the palette, frames lists of boxes. */
    static final class SpriteSet {
        final List<int[]> modules = new ArrayList<>();
        final List<int[][]> frames = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();

        /** A frame of boxes {colour, dx, dy, w, h}; boxes over 16 pixels are cut in pieces. */
        int frame(int[]... boxes) {
            List<int[]> parts = new ArrayList<>();
            for (int[] b : boxes) {
                for (int y = 0; y < b[4]; y += CELL) {
                    for (int x = 0; x < b[3]; x += CELL) {
                        // A module is cut from the colour's 16x16 palette block, at column colour
                        // % 8 and row colour / 8, and is at most one block wide and high so it
                        // never reaches a neighbouring colour. HUD_BG (15) maps to (112, 16). A
                        // 48x8 box becomes three 16x8 pieces at dx 0, 16 and 32, all sharing one
                        // module.
                        int[] m = {b[0] % 8 * CELL, b[0] / 8 * CELL, Math.min(CELL, b[3] - x), Math.min(CELL, b[4] - y)};
                        int i = 0;
                        // Modules are shared by linear search, so equal pieces across frames cost
                        // one module entry. The count is written as a byte.
                        while (i < modules.size() && !Arrays.equals(modules.get(i), m)) {
                            i++;
                        }
                        if (i == modules.size()) {
                            modules.add(m);
                        }
                        parts.add(new int[] {i, b[1] + x, b[2] + y, 0});
                    }
                }
            }
            frames.add(parts.toArray(new int[0][]));
            return frames.size() - 1;
        }

        /** Anim a as (frame, ticks) pairs; anims skipped before it stay empty. */
        void anim(int a, int... frameTicks) {
            while (anims.size() <= a) {
                anims.add(new int[0]);
            }
            anims.set(a, frameTicks);
        }

        void write(Out o, int index) throws IOException {
            // Every count and every anim length below is written as a single byte, so a value over
            // 255 would wrap silently instead of failing here.
            int most = Math.max(modules.size(), Math.max(frames.size(), anims.size()));
            for (int[] a : anims) {
                most = Math.max(most, a.length);
            }
            if (most > 255) {
                throw new IllegalStateException("sprite set " + index + " has a count over 255");
            }
            spriteChunk(o, index, 0, modules.toArray(new int[0][]), frames.toArray(new int[0][][]),
                    anims.toArray(new int[0][]));
        }
    }

    static int[] box(int colour, int dx, int dy, int w, int h) {
        return new int[] {colour, dx, dy, w, h};
    }

    /**
     * A walker (squad member or enemy): a body box with a marker on the side it faces. Anims come in
     * blocks of five directions (up to down, the left side is mirrored): 0 idle, 5 walk, 15 action,
     * 20 dodge, 25 fire, 30 grab, 35 hold; 40 dying (anim 552) and 42 corpse (554).
     */
    static SpriteSet walker(int body, int marker, int action, int dodge, int fire, int grab, int hold, int dead) {
        SpriteSet s = new SpriteSet();
        int[] poses = {body, action, dodge, fire, grab, hold};
        int[] firstAnim = {0, 15, 20, 25, 30, 35};
        int[] ticks = {1, 4, 4, 4, 6, 8};
        for (int p = 0; p < poses.length; p++) {
            for (int d = 0; d <= 4; d++) {
                // The marker sits 2 pixels to the side and 3 up or down toward the facing.
                // Direction 2 (right) puts it at (1, -8), and direction 0 (up) at (-1, -11). Only
                // directions 0..4 get frames, since the left side is mirrored.
                int f = s.frame(box(poses[p], -3, -12, 7, 11), box(marker, DIR_X[d] * 2 - 1, -8 + DIR_Y[d] * 3, 3, 3));
                s.anim(firstAnim[p] + d, f, ticks[p]);
                if (p == 0) {
                    int step = s.frame(box(body, -3, -13, 7, 11), box(marker, DIR_X[d] * 2 - 1, -9 + DIR_Y[d] * 3, 3, 3));
                    // The walk alternates the standing frame and a frame one pixel higher, 3 ticks
                    // each.
                    s.anim(5 + d, f, 3, step, 3);
                    // Anims 10..14 reuse the standing frame.
                    s.anim(10 + d, f, 1);
                }
            }
        }
        int fall1 = s.frame(box(dead, -3, -9, 7, 8));
        int fall2 = s.frame(box(dead, -4, -5, 9, 5));
        int corpse = s.frame(box(dead, -5, -3, 11, 3));
        s.anim(40, fall1, 4, fall2, 4, corpse, 4);
        // 40 and 41 both play the fall, ending on the corpse frame.
        s.anim(41, fall1, 4, fall2, 4, corpse, 4);
        for (int a = 42; a <= 44; a++) {
            s.anim(a, corpse, 1);
        }
        return s;
    }

    /** Squad members' bodies (hover unit, kind 8): a shadow under the feet in every anim. */
    static SpriteSet bodies() {
        SpriteSet s = new SpriteSet();
        int f = s.frame(box(SHADOW, -4, -1, 9, 2));
        // Every anim index a walker uses (0..44) gets the same shadow, so the body set has an
        // entry for each one.
        for (int a = 0; a <= 44; a++) {
            s.anim(a, f, 1);
        }
        return s;
    }

    /** Cursor poses 0..15 (a cross, coloured by what an order there would do; 1 is a refusal X). */
    static SpriteSet cursor() {
        int[] colours = {WHITE, RED, WHITE, YELLOW, YELLOW, ORANGE, CYAN, GREEN, WHITE, GREEN, GREEN, ORANGE,
            GREEN, CYAN, CYAN, YELLOW};
        SpriteSet s = new SpriteSet();
        for (int a = 0; a < colours.length; a++) {
            int c = colours[a];
            int f;
            if (a == 1) {
                f = s.frame(box(c, -4, -4, 2, 2), box(c, 2, -4, 2, 2), box(c, -2, -2, 4, 4), box(c, -4, 2, 2, 2),
                        box(c, 2, 2, 2, 2));
            } else if (a == 9 || a == 11) {
                // the marker left at the spot ordered to
                f = s.frame(box(c, -5, -5, 3, 3), box(c, 2, -5, 3, 3), box(c, -5, 2, 3, 3), box(c, 2, 2, 3, 3));
            } else {
                f = s.frame(box(c, -1, -6, 2, 4), box(c, -1, 2, 2, 4), box(c, -6, -1, 4, 2), box(c, 2, -1, 4, 2));
            }
            s.anim(a, f, 1);
        }
        return s;
    }

    /**
     * Command wheel (kind 23), drawn centred on the view. Anims are its states: 0, 5 and 9 wait
     * for a choice (5 has no right arm, 9 no left arm), the others light the arm chosen there.
     */
    static SpriteSet wheel() {
        int[][] arms = {{-6, -26}, {14, -6}, {-6, 14}, {-26, -6}};     // up, right, down, left
        // The arm lit in each anim: 0 up, 1 right, 2 down, 3 left, -1 none.
        int[] lit = {-1, 0, 3, 1, 2, -1, 0, 3, 2, -1, 0, 1, 2};
        SpriteSet s = new SpriteSet();
        for (int a = 0; a < lit.length; a++) {
            // Anims 5..8 lose the right arm and 9..12 the left one. The missing arm is drawn
            // black.
            int missing = a >= 9 ? 3 : a >= 5 ? 1 : -1;
            int[][] boxes = new int[5][];
            boxes[0] = box(DARK_GRAY, -6, -6, 12, 12);
            for (int i = 0; i < 4; i++) {
                int colour = i == lit[a] ? YELLOW : i == missing ? BLACK : GRAY;
                boxes[1 + i] = box(colour, arms[i][0], arms[i][1], 12, 12);
            }
            s.anim(a, s.frame(boxes), 1);
        }
        return s;
    }

    /**
     * HUD icons (kind 24). Game draws them at (111, 0) in the 128x20 footer (slots, health, ammo,
     * carried object), at (112, 2) on screen (anim 12) and at (94, 50) (item icons 13..19). The
     * footer is not cleared between draws, so every counter frame first paints its area in the
     * footer colour. Frame k of a counter anim shows the value k (each frame lasts one tick).
     */
    static SpriteSet hud() {
        SpriteSet s = new SpriteSet();
        // -111 cancels the draw origin at x 111, so the boxes below use footer coordinates.
        int x0 = -111;
        for (int slot = 0; slot < 3; slot++) {
            // The slots sit at footer x 2, 24 and 46.
            int x = x0 + 2 + 22 * slot;
            s.anim(slot, s.frame(box(HUD_BG, x, 3, 8, 14), box(HUD_BLUE, x, 4, 8, 12), box(WHITE, x + 2, 5, 4, 3)), 1);
            s.anim(3 + slot, s.frame(box(HUD_BG, x, 3, 20, 14), box(DARK_GRAY, x, 4, 8, 12), box(HUD_RED, x + 3, 4, 2, 12)), 1);
            // Counter frame k shows fill[k] pixels, from 10 at k 0 down to 2 at k 3.
            int[] fill = {10, 7, 4, 2};
            int[] colours = {HUD_GREEN, HUD_GREEN, YELLOW, HUD_RED};
            int[] frames = new int[8];
            for (int k = 0; k < 4; k++) {
                frames[2 * k] = s.frame(box(HUD_BG, x + 10, 5, 10, 10), box(colours[k], x + 10, 7, fill[k], 6));
                frames[2 * k + 1] = 1;
            }
            s.anim(6 + slot, frames);
        }
        // 9: the footer's fixed marks: the ammo kinds' icons
        s.anim(9, s.frame(box(WHITE, x0 + 70, 6, 2, 8), box(YELLOW, x0 + 98, 6, 3, 8)), 1);
        int[] pips = {WHITE, YELLOW};
        for (int kind = 0; kind < 2; kind++) {
            // Kind 0's pips start at footer x 74 and kind 1's at 102. Nine pips at 2-pixel steps
            // fill 17 of the 20 cleared pixels.
            int x = x0 + 74 + 28 * kind;
            int[] frames = new int[20];
            for (int k = 0; k < 10; k++) {
                // The clearing box plus k pips. Frame 0 only clears.
                int[][] boxes = new int[1 + k][];
                boxes[0] = box(HUD_BG, x, 4, 20, 12);
                for (int i = 0; i < k; i++) {
                    boxes[1 + i] = box(pips[kind], x + 2 * i, 6, 1, 8);
                }
                frames[2 * k] = s.frame(boxes);
                frames[2 * k + 1] = 1;
            }
            s.anim(10 + kind, frames);
        }
        s.anim(12, s.frame(box(ORANGE, 0, 0, 8, 8)), 1);
        // The -1 entries skip anims 17 and 18. Anim 18 is set below as the footer line.
        int[] items = {YELLOW, GRAY, WHITE, CYAN, -1, -1, GREEN};
        for (int i = 0; i < items.length; i++) {
            if (items[i] >= 0) {
                s.anim(13 + i, s.frame(box(BLACK, 5, 17, 11, 11), box(items[i], 6, 18, 9, 9)), 1);
            }
        }
        // 18: the footer background, a line along its top
        s.anim(18, s.frame(box(NAVY, x0, 0, 128, 1)), 1);
        int x = x0 + 2;
        s.anim(20, s.frame(box(HUD_BG, x, 3, 8, 14), box(ORANGE, x, 4, 8, 12)), 1);
        s.anim(21, s.frame(box(HUD_BG, x, 3, 8, 14), box(DARK_GRAY, x, 4, 8, 12), box(HUD_RED, x + 3, 4, 2, 12)), 1);
        int[] frames = new int[26];
        // Frames 0..11 shrink the bar by 2 pixels each, from 24 down to 2 (k 5 gives 14). Frame 12
        // only clears.
        for (int k = 0; k <= 12; k++) {
            frames[2 * k] = k < 12 ? s.frame(box(HUD_BG, x + 10, 5, 26, 10), box(HUD_GREEN, x + 10, 7, 24 - 2 * k, 6))
                    : s.frame(box(HUD_BG, x + 10, 5, 26, 10));
            frames[2 * k + 1] = 1;
        }
        s.anim(22, frames);
        return s;
    }

    /** Effect sprite (kind 13): anim 0 is the spark of a hit. */
    static SpriteSet effects() {
        SpriteSet s = new SpriteSet();
        int a = s.frame(box(WHITE, -3, -3, 6, 6));
        int b = s.frame(box(YELLOW, -2, -2, 4, 4));
        int c = s.frame(box(RED, -1, -1, 2, 2));
        for (int i = 0; i < 4; i++) {
            s.anim(i, a, 2, b, 2, c, 2);
        }
        return s;
    }

    /** A missile (kind 14): anims 0..4 in flight, 5 the burst. */
    static SpriteSet missile(int colour, int burst1, int burst2) {
        SpriteSet s = new SpriteSet();
        int f = s.frame(box(colour, -1, -1, 3, 3));
        for (int d = 0; d < 5; d++) {
            s.anim(d, f, 1);
        }
        // Three burst frames growing from 8 to 16 to 24 pixels, centred, 2 ticks each.
        s.anim(5, s.frame(box(burst1, -4, -4, 8, 8)), 2, s.frame(box(burst2, -8, -8, 16, 16)), 2,
                s.frame(box(burst1, -12, -12, 24, 24)), 2);
        return s;
    }

    /** Level objects; each one's look is its anim, chosen by params[0] (see the LOOK_ constants). */
    static SpriteSet objects() {
        SpriteSet s = new SpriteSet();
        // The closed door. An opened door shows LOOK_DOOR + 1, so that anim index must stay free
        // for it.
        s.anim(LOOK_DOOR, s.frame(box(BROWN, -2, -24, 16, 32), box(DARK_BROWN, 5, -22, 2, 28)), 1);
        s.anim(LOOK_DOOR + 1, s.frame(box(BROWN, -2, -24, 16, 3), box(BROWN, -2, 5, 16, 3)), 1);
        s.anim(LOOK_SWITCH, s.frame(box(DARK_GRAY, -5, -3, 10, 3), box(YELLOW, -1, -12, 2, 9), box(RED, -2, -13, 4, 3)), 1);
        for (int look = LOOK_EXIT; look <= LOOK_GOAL; look++) {
            int c = look == LOOK_EXIT ? GREEN : CYAN;
            s.anim(look, s.frame(box(c, -8, -12, 16, 2), box(c, -8, 1, 16, 2), box(c, -8, -12, 2, 15),
                    box(c, 6, -12, 2, 15)), 1);
        }
        s.anim(LOOK_POST, s.frame(box(PURPLE, -5, -16, 10, 16), box(WHITE, -2, -14, 4, 4)), 1);
        s.anim(LOOK_COVER, s.frame(box(GRAY, -24, -8, 48, 8), box(LIGHT_GRAY, -24, -8, 48, 2)), 1);
        s.anim(LOOK_LOOKOUT, s.frame(box(LIGHT_GRAY, -1, -10, 2, 10), box(WHITE, -4, -13, 8, 4)), 1);
        s.anim(LOOK_LAMP, s.frame(box(DARK_GRAY, -1, -10, 2, 10), box(ORANGE, -4, -14, 8, 5)), 1);
        s.anim(LOOK_TORCH, s.frame(box(DARK_BROWN, -1, -6, 2, 6), box(YELLOW, -2, -10, 4, 4)), 3,
                s.frame(box(DARK_BROWN, -1, -6, 2, 6), box(ORANGE, -2, -9, 4, 3)), 3);
        s.anim(LOOK_BEACON, s.frame(box(CYAN, -3, -10, 6, 6)), 4, s.frame(box(NAVY, -3, -10, 6, 6)), 4);
        // The door that lies across a gap. Its opened look is LOOK_DOOR_ACROSS + 1.
        s.anim(LOOK_DOOR_ACROSS, s.frame(box(BROWN, -16, -8, 32, 16), box(DARK_BROWN, -14, -1, 28, 2)), 1);
        s.anim(LOOK_DOOR_ACROSS + 1, s.frame(box(BROWN, -16, -8, 3, 16), box(BROWN, 13, -8, 3, 16)), 1);
        return s;
    }

    /** The cart (type 16): anims 0..11 face the 12 directions (30 degrees apart), 15 fires. */
    static SpriteSet cart() {
        SpriteSet s = new SpriteSet();
        int first = -1;
        for (int d = 0; d < 12; d++) {
            // The marker rides a circle of radius 7, clockwise from up. Direction 0 gives (0, -7),
            // and direction 3 gives (7, 0).
            int mx = (int) Math.round(Math.sin(Math.PI * d / 6) * 7);
            int my = (int) Math.round(-Math.cos(Math.PI * d / 6) * 7);
            int f = s.frame(box(NAVY, -7, -10, 14, 10), box(LIGHT_GRAY, mx - 1, my - 6, 3, 3));
            s.anim(d, f, 1);
            if (d == 0) {
                first = f;
            }
        }
        // Anims 12..14 repeat facing 0, so that 15 (fire) follows a run of filled anims.
        for (int a = 12; a < 15; a++) {
            s.anim(a, first, 1);
        }
        s.anim(15, s.frame(box(NAVY, -7, -10, 14, 10), box(YELLOW, -3, -16, 6, 6)), 4);
        return s;
    }

    /** The sprite sets of /b, by index. */
    static SpriteSet[] levelSets() {
        // One entry per index up to S_FLARE. A null entry would throw when written.
        SpriteSet[] sets = new SpriteSet[S_FLARE + 1];
        sets[S_SQUAD] = walker(BLUE, LIGHT_BLUE, WHITE, YELLOW, ORANGE, PURPLE, GREEN, DARK_GRAY);
        sets[S_ENEMY] = walker(RED, BLACK, PINK, YELLOW, ORANGE, PURPLE, DARK_RED, DARK_RED);
        sets[S_EFFECT] = effects();
        sets[S_CURSOR] = cursor();
        sets[S_WHEEL] = wheel();
        sets[S_HUD] = hud();
        sets[S_DART] = missile(WHITE, ORANGE, RED);
        sets[S_BODY] = bodies();
        sets[S_OBJECT] = objects();
        sets[S_CART] = cart();
        sets[S_FLARE] = missile(YELLOW, YELLOW, WHITE);
        return sets;
    }

    /** An actor placed in a level: template, position, inline bounds (or null), param overrides. */
    static final class Placed {
        final int template, x, y;
        final int[] params;
        int[] bounds;

        Placed(int template, int x, int y, int[] params) {
            this.template = template;
            this.x = x;
            this.y = y;
            this.params = params;
        }

        Placed bounds(int left, int top, int right, int bottom) {
            bounds = new int[] {left, top, right, bottom};
            return this;
        }

        /** Its /a or /b record: length, template, header bits, [bounds], x, y, overrides. */
        void write(Out o) throws IOException {
            // This is the byte count after the length byte: template and header (2), inline bounds
            // (8), x and y (4), then one short per (index, value) pair. Two ints give two bytes,
            // so params.length is already the override byte count. The depot door, with bounds and
            // three pairs, gives 2 + 8 + 4 + 6 = 20.
            int len = 2 + (bounds != null ? 8 : 0) + 4 + params.length;
            o.writeByte(len);
            o.writeByte(template);
            // Header bit 0x20 marks that inline bounds follow.
            o.writeByte(bounds != null ? 0x20 : 0);
            if (bounds != null) {
                o.shorts(bounds);
            }
            o.shorts(x, y);
            for (int i = 0; i < params.length; i += 2) {
                int v = params[i + 1];
                // Each override packs into one short: bit 15 is the sign, bits 11-14 the param
                // index, and bits 0-10 the magnitude. So indexes must be 0..15 and magnitudes
                // under 2048, or the fields run into each other. For example, the switch's pair
                // (6, 5) becomes 6 << 11 | 5 = 0x3005, and a value of -1 at index 5 would become
                // 0x8000 | 0x2800 | 1 = 0xA801.
                o.writeShort((v < 0 ? 0x8000 : 0) | params[i] << 11 | Math.abs(v));
            }
        }
    }

    /** Template t at (x, y) with params given as (index, value) pairs. */
    static Placed at(int t, int x, int y, int... params) {
        return new Placed(t, x, y, params);
    }

    /** Template numbers used by the levels. */
    static final int T_OBJECTIVE = 0, T_SQUAD = 1, T_ENEMY = 2, T_DOOR = 12, T_SWITCH = 13, T_EXIT = 14, T_GOAL = 15,
            T_POST = 16, T_COVER = 17, T_LOOKOUT = 18, T_LAMP = 19, T_TORCH = 20, T_BEACON = 21, T_AREA = 22,
            T_TRIGGER = 23, T_SEQUENCER = 24, T_CART = 25, T_LOCKED_POST = 26;

    /**
     * One level: its map ('#' wall, '.' floor, ',' floor in shadow), its regions (cell rectangles
     * of open floor, overlapping where they meet), the edges between them (a waypoint in the
     * overlap and the two regions), and its actors. Actor 0 is the objective; its params[6] starts
     * the chain of sprites to finish, each naming the next in params[6].
     */
    static final class Level {
        int id;
        String[] map;
        int[][] regions;
        int[][] edges;
        Placed[] actors;
        /** Cutscene 0 (one track per actor: index, then time, x, y, flags); null: the sequencer's. */
        short[][] cutscene;
    }

    /**
     * Level 1, "the yard": three rooms side by side. Hold the switch in the first room to unlock
     * the door between the second and third, open it, and reach the exit beyond. The enemy there
     * faces the top wall (creatures start facing up), so the squad can come on it from behind.
     * A dart pack lies across the first room; the gap into the second plays a cutscene, after
     * which ([8] 1) the level keeps a checkpoint.
     */
    static Level yard() {
        Level l = new Level();
        l.id = LEVEL_IDS[0];
        l.map = new String[] {
            "########################",
            "#.......#.......#......#",
            "#.......#.......#......#",
            "#.......#..............#",
            "#.......#..............#",
            "#.......#.......#......#",
            "#.......#.......#......#",
            "#...............#......#",
            "#...............#......#",
            "#.......#.......#......#",
            "#.......#.......#,,....#",
            "#.......#.......#,,....#",
            "#.......#.......#......#",
            "#.......#.......#......#",
            "#.......#.......#......#",
            "########################",
        };
        // Region 1 is the two-row gap through the wall at column 8, and region 3 is the gap at
        // column 16. Each overlaps the rooms on both sides by one column.
        l.regions = new int[][] {{1, 1, 7, 14}, {6, 7, 10, 8}, {9, 1, 15, 14}, {14, 3, 18, 4}, {17, 1, 22, 14}};
        // Waypoints are pixels inside the overlap of the two regions. (112, 128) is cell (7, 8),
        // which lies in region 0's columns 1..7 and in the gap region 1 (columns 6..10, rows
        // 7..8).
        l.edges = new int[][] {{112, 128, 0, 1}, {160, 128, 1, 2}, {240, 64, 2, 3}, {288, 64, 3, 4}};
        // the chain: actor 4 (switch, unlocks 5) -> 5 (door) -> 6 (exit)
        l.actors = new Placed[] {
            at(T_OBJECTIVE, 0, 0, 6, 4),
            at(T_SQUAD, 72, 200), at(T_SQUAD, 88, 200), at(T_SQUAD, 104, 200),
            at(T_SWITCH, 100, 40, 6, 5, 12, 5),
            at(T_DOOR, 258, 72, 6, 6),
            at(T_EXIT, 344, 216),
            at(T_ENEMY, 320, 40),
            at(T_POST, 216, 208),
            at(T_COVER, 200, 120),
            at(T_LOOKOUT, 24, 40),
            at(T_LAMP, 300, 120),
            at(T_TORCH, 20, 24),
            at(T_BEACON, 232, 24),
            at(T_AREA, 184, 64),
            at(T_TRIGGER, 136, 128, 5, 0, 8, 1),
            at(T_SEQUENCER, 0, 0),
            at(T_CART, 184, 184),
            at(T_GOAL, 40, 120),
            at(T_TRIGGER, 72, 64, 13, 25, 14, 2).bounds(-56, -16, 55, 15),
        };
        // Cutscene 0, started by the trigger in the gap (15): the view (on the trigger) pans to the
        // locked door and to the enemy, who turns round; the trigger then leaves for a wall corner.
        short unseen = (short) 0x8000;
        // Tracks name actors by their index in l.actors: 15 is the trigger in the gap, 7 the
        // enemy, 16 the sequencer. The enemy's flags go 0, 4, 0 over ticks 48..56, and that is the
        // turn. (short) 0x8000 is -32768 and is written as the bytes 80 00.
        l.cutscene = new short[][] {
            {15, 0, 136, 128, unseen, 20, 258, 72, unseen, 32, 258, 72, unseen, 44, 320, 56, unseen,
                60, 320, 56, unseen, 61, 0, 0, unseen},
            {7, 0, 320, 40, 0, 48, 320, 40, 4, 56, 320, 40, 0},
            {16, 0, 0, 0, unseen, 60, 0, 0, unseen},
        };
        return l;
    }

    /**
     * Level 2, "the depot": three floors stacked. Step through the gap out of the bottom room
     * (the view visits the tasks ahead), hold the switch in the middle one to unlock the door
     * above, open it, and reach the goal.
     */
    static Level depot() {
        Level l = new Level();
        l.id = LEVEL_IDS[1];
        l.map = new String[] {
            "####################",
            "#..................#",
            "#..................#",
            "#..............,,..#",
            "#..............,,..#",
            "#..................#",
            "#..................#",
            "##########..########",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "###..###############",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "####################",
        };
        l.regions = new int[][] {{1, 14, 18, 20}, {3, 12, 4, 14}, {1, 8, 18, 12}, {10, 6, 11, 8}, {1, 1, 18, 6}};
        // (64, 232) sits in row 14, shared by the bottom room and the gap in columns 3..4. (176,
        // 136) sits in row 8, shared by the middle room and the gap in columns 10..11.
        l.edges = new int[][] {{64, 232, 0, 1}, {64, 200, 1, 2}, {176, 136, 2, 3}, {176, 104, 3, 4}};
        // the chain: actor 1 (trigger) -> 5 (switch, unlocks 6) -> 6 (door) -> 7 (goal)
        l.actors = new Placed[] {
            at(T_OBJECTIVE, 0, 0, 6, 1),
            at(T_TRIGGER, 64, 216, 6, 5).bounds(-16, -8, 15, 8),
            at(T_SQUAD, 80, 300), at(T_SQUAD, 96, 300), at(T_SQUAD, 112, 300),
            at(T_SWITCH, 280, 150, 6, 6, 12, 6),
            at(T_DOOR, 176, 120, 0, LOOK_DOOR_ACROSS, 6, 7, 7, 4).bounds(-16, -8, 15, 7),
            at(T_GOAL, 40, 40),
            at(T_ENEMY, 40, 150),
            at(T_LOCKED_POST, 240, 300),
            at(T_COVER, 200, 256),
            at(T_LOOKOUT, 24, 240),
            at(T_LAMP, 120, 180),
            at(T_TORCH, 300, 232),
            at(T_BEACON, 24, 136),
            at(T_AREA, 150, 180),
            at(T_SEQUENCER, 0, 0),
            at(T_CART, 160, 300),
            at(T_EXIT, 150, 30),
        };
        return l;
    }

    static Level[] levels() {
        return new Level[] {yard(), depot()};
    }

    static byte[] record(int id, byte[] body) throws IOException {
        Out o = new Out();
        // The level id is written as one byte, and the body length as a short.
        o.writeByte(id);
        o.writeShort(body.length);
        o.write(body);
        return o.bytes();
    }

    /** /m: per level its image and sprite masks, size, cell size, tiles and tile flags. */
    static byte[] maps() throws IOException {
        Out o = new Out();
        for (Level l : levels()) {
            // The width comes from row 0, so every map row must be that long, or the tile and flag
            // byte counts no longer match w * h.
            int w = l.map[0].length();
            int h = l.map.length;
            Out b = new Out();
            // Image mask bit 0: level image 0, the palette.
            b.writeInt(1);
            // One bit per sprite set 0..S_FLARE: (1 << 11) - 1 = 0x7FF. Adding a set past S_FLARE
            // widens this mask by itself.
            b.writeInt((1 << (S_FLARE + 1)) - 1);
            b.shorts(w, h, CELL, 0);
            for (String row : l.map) {
                for (char c : row.toCharArray()) {
                    // Tile codes follow the tileset's cells: 0 floor, 1 wall, 2 floor in shadow.
                    b.writeByte(c == '#' ? 1 : c == ',' ? 2 : 0);
                }
            }
            b.writeByte(0);
            // 7: a wall for walking and for sight; 32: shadow (drawn black, squad members keep out)
            for (String row : l.map) {
                for (char c : row.toCharArray()) {
                    b.writeByte(c == '#' ? 7 : c == ',' ? 32 : 0);
                }
            }
            b.writeByte(0);
            b.writeByte(0);
            b.writeUTF("");
            o.write(record(l.id, b.bytes()));
        }
        return o.bytes();
    }

    /** /l: one tileset (levels 0-2 use entry 0): floor, wall, floor in shadow. */
    static byte[] tileset() throws IOException {
        // Three cells side by side, in the order of the tile codes written in maps().
        BufferedImage img = new BufferedImage(3 * CELL, CELL, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < CELL; y++) {
            for (int x = 0; x < CELL; x++) {
                img.setRGB(x, y, x == 0 || y == 0 ? 0x3E4C3C : 0x4A5A48);
                img.setRGB(CELL + x, y, y < 3 ? 0x9A7A5A : 0x7A5A3A);
                img.setRGB(2 * CELL + x, y, 0x303A30);
            }
        }
        byte[] p = png(img);
        Out o = new Out();
        o.writeShort(1);
        o.writeShort(4 + p.length);
        o.write(p);
        return o.bytes();
    }

    /** /i: level image 0, the palette every level sprite set draws from. */
    static byte[] levelImages() throws IOException {
        // Eight blocks to a row, rounded up: 24 colours give 3 rows, 48 pixels.
        BufferedImage img = new BufferedImage(8 * CELL, (PALETTE.length + 7) / 8 * CELL, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < PALETTE.length; i++) {
            for (int y = 0; y < CELL; y++) {
                for (int x = 0; x < CELL; x++) {
                    img.setRGB(i % 8 * CELL + x, i / 8 * CELL + y, PALETTE[i]);
                }
            }
        }
        Out o = new Out();
        o.writeShort(0);
        imageChunk(o, 0, png(img));
        o.writeByte(-1);
        return o.bytes();
    }

    /**
     * /b: the level sprite sets (the count must be the one /o gives), then the fixed actors: effect
     * sprite, cursor, hover unit, command wheel, current player, the two missiles, HUD icons.
     */
    static byte[] levelSprites() throws IOException {
        // Game fills the footer with 76870, which is 0x012C46, the colour in PALETTE[15]. HUD
        // frames clear their area with HUD_BG, so if the two drift apart the counters leave
        // visible boxes.
        if (PALETTE[HUD_BG] != FOOTER) {
            throw new IllegalStateException("HUD_BG must be the footer colour");
        }
        Out o = new Out();
        // The slot count is written even though only sets 0..10 follow. Chunks carry their own
        // index, and the byte -1 ends them.
        o.writeShort(SPRITE_SLOTS);
        SpriteSet[] sets = levelSets();
        for (int i = 0; i < sets.length; i++) {
            sets[i].write(o, i);
        }
        o.writeByte(-1);
        // Templates in the order the method comment names the fixed actors: effect, cursor, hover
        // unit, wheel, current player, dart missile, flare missile, HUD.
        int[] fixed = {3, 4, 5, 6, 7, 8, 11, 9};
        o.writeShort(fixed.length);
        for (int t : fixed) {
            at(t, 0, 0).write(o);
        }
        return o.bytes();
    }

    /**
     * /a: per level its actors, regions (with the number of edges touching each), edges, no routes
     * or script, one cutscene (the level's own, or the sequencer's track alone: hidden from tick 0
     * to 24), and text set 2.
     */
    static byte[] levelLogic() throws IOException {
        Out o = new Out();
        for (Level l : levels()) {
            Out b = new Out();
            b.writeShort(l.actors.length);
            for (Placed p : l.actors) {
                p.write(b);
            }
            b.writeShort(l.regions.length);
            for (int r = 0; r < l.regions.length; r++) {
                int slots = 0;
                for (int[] e : l.edges) {
                    // A region's slot count is the number of edge ends that touch it. An edge with
                    // the same region at both ends counts twice.
                    slots += (e[2] == r ? 1 : 0) + (e[3] == r ? 1 : 0);
                }
                int[] c = l.regions[r];
                b.writeByte(slots);
                // Regions are inclusive cell rectangles turned into inclusive pixel bounds. The
                // yard's {1, 1, 7, 14} becomes 16, 16, 127, 239.
                b.shorts(c[0] * CELL, c[1] * CELL, c[2] * CELL + CELL - 1, c[3] * CELL + CELL - 1);
            }
            b.writeShort(l.edges.length);
            for (int[] e : l.edges) {
                b.writeByte(0);
                b.shorts(e[0], e[1]);
                b.writeByte(e[2]);
                b.writeByte(e[3]);
            }
            // Zero routes, zero script, and a third zero count.
            b.writeShort(0);
            b.writeShort(0);
            b.writeShort(0);
            int sequencer = 0;
            // Every level must place a T_SEQUENCER actor. Without one this runs past the end of
            // the array. Its index is also the actor number of the default cutscene track.
            while (l.actors[sequencer].template != T_SEQUENCER) {
                sequencer++;
            }
            short[][] tracks = l.cutscene != null ? l.cutscene
                    : new short[][] {{(short) sequencer, 0, 0, 0, (short) 0x8000, 24, 0, 0, (short) 0x8000}};
            b.writeByte(1);
            b.writeByte(tracks.length);
            for (short[] track : tracks) {
                // The track's length in bytes, two per short. The yard's first track has 25
                // shorts, so 50. A track must stay at 127 shorts or fewer to fit the byte.
                b.writeByte(2 * track.length);
                for (short v : track) {
                    b.writeShort(v);
                }
            }
            // Text set 2, as listed in the method comment.
            b.writeByte(2);
            o.write(record(l.id, b.bytes()));
        }
        return o.bytes();
    }

    // ---- /s: sounds -----------------------------------------------------------------------------

    /** Ids 0-4 are WAV clicks (square-wave half periods in samples), 5 and up MIDI note lists. */
    static final int[] CLICKS = {4, 6, 8, 10, 12};
    static final int[][] TUNES = {
        {72, 76, 79},                       // 5: item banner
        {79, 76},                           // 6: task done
        {60},                               // 7
        {67, 72},                           // 8: key found
        {60, 64, 67, 72, 67, 64, 60, 55},   // 9: title and menus
        {67, 63, 60},                       // 10: level lost
        {60, 64, 67, 72},                   // 11: level won
        {64, 67},                           // 12: pre-play menu
        {57, 60, 64, 60, 57, 60, 64, 67},   // 13: level 0
        {55, 59, 62, 59, 55, 59, 62, 65},   // 14: level 1
    };

    static byte[] sounds() throws IOException {
        Out o = new Out();
        // 5 clicks and 10 tunes: 15 sounds, with ids in the order written.
        o.writeByte(CLICKS.length + TUNES.length);
        for (int half : CLICKS) {
            byte[] w = wav(half);
            o.writeShort(w.length);
            o.write(w);
        }
        for (int[] notes : TUNES) {
            byte[] m = midi(notes);
            o.writeShort(m.length);
            o.write(m);
        }
        return o.bytes();
    }

    /** 50 ms of square wave, 8 kHz, 8-bit mono PCM. */
    static byte[] wav(int half) throws IOException {
        // 400 samples at 8000 Hz last 50 ms.
        int n = 400;
        Out o = new Out();
        o.writeBytes("RIFF");
        // The RIFF size excludes its first 8 bytes: the 44-byte header minus 8, plus 400 data
        // bytes, gives 436.
        o.leInt(36 + n);
        o.writeBytes("WAVEfmt ");
        o.leInt(16);
        o.leShort(1);
        o.leShort(1);
        o.leInt(8000);
        // Byte rate: 8000 samples, one channel, one byte each.
        o.leInt(8000);
        o.leShort(1);
        o.leShort(8);
        o.writeBytes("data");
        o.leInt(n);
        for (int i = 0; i < n; i++) {
            // half is the number of samples per level, so half 4 gives an 8-sample period, 1000
            // Hz. The two levels sit either side of 0x80, the centre of unsigned 8-bit PCM.
            o.writeByte((i / half) % 2 == 0 ? 0xA0 : 0x60);
        }
        return o.bytes();
    }

    /** Type 0 MIDI file, 96 ticks a beat, each note an eighth. */
    static byte[] midi(int[] notes) throws IOException {
        Out track = new Out();
        // At delta 0, program change to program 0.
        track.write(new byte[] {0, (byte) 0xC0, 0});
        for (int note : notes) {
            // Note on at velocity 0x60, then note off 48 ticks later, half of 96, an eighth. The
            // next note follows at delta 0.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 0x60, 48, (byte) 0x80, (byte) note, 0});
        }
        // The end of track meta event.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        byte[] events = track.bytes();
        Out o = new Out();
        o.writeBytes("MThd");
        o.writeInt(6);
        // Format 0, one track, 96 ticks per beat.
        o.shorts(0, 1, 96);
        o.writeBytes("MTrk");
        o.writeInt(events.length);
        o.write(events);
        return o.bytes();
    }

    // ---- PNG -------------------------------------------------------------------------------------

    static BufferedImage box(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
