import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into the directory given as the only argument (the build's
 * class output), in the byte layouts the loaders in Game read. Everything is a table here; the art
 * is placeholder boxes in solid colours. The level files /m /l /i /b /a are not written yet.
 */
public class ResourceGenerator {

    /** Coordinate count per shape part type, as Game.animTable. */
    static final int[] PART_SIZES = {0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 9,
            6, 4, 4, 9, 6, 11, 4, 5, 4, 9};
    /** Glyph start columns of the small font strip, as Game.charAdvance. */
    static final int[] SMALL_ADVANCE = {0, 4, 8, 12, 16, 20, 24, 29, 33, 36, 40, 44, 48, 53, 58, 63, 67, 72, 76, 81,
            86, 91, 96, 101, 106, 111, 115, 119, 121, 125, 129, 132, 136, 140, 144, 148, 152, 156, 160, 161, 162, 165,
            168, 171, 172, 174, 175, 176, 180, 180, 182, 184, 189, 196, 203, 208, 212};
    /** Glyph start columns of the big font strip, as Game.charAdvanceNarrow. */
    static final int[] BIG_ADVANCE = {0, 7, 14, 21, 28, 34, 40, 47, 53, 59, 65, 71, 77, 85, 91, 97, 103, 110, 116, 122,
            128, 135, 142, 151, 157, 164, 170, 176, 181, 187, 193, 199, 205, 211, 217, 223, 229, 235, 241, 248};

    /** Number of slots in Game.images; /o sets it once, and the level images of /i use 0..13. */
    static final int IMAGE_SLOTS = 16;
    /** Number of sprite sets; /b must use the same count, because it re-creates the arrays. */
    static final int SPRITE_SLOTS = 16;
    /** Image and sprite set of the UI emblem (14 and up are dropped while a level plays). */
    static final int UI_EMBLEM = 14;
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
        "PRESS 5 TO GO ON",                                        // 60: in-play prompt
        "ARROWS MOVE CURSOR", "5 SENDS THE SQUAD", "0 GRABS  9 7 FIRE", "RIGHT SOFT KEY PAUSES",
        "A SQUAD ACTION GAME", "", "", "", "", "", "", "", "", "", "", "", "",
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

    /**
     * Actor templates of /c: flags, kind, variant (sprite set), 4 bounds, then 16 params. Variants
     * 0..5 name the sprite sets the level files will hold.
     */
    static final int[][] TEMPLATES = {
        // 0: root objective; params [2]/[4] ammo, [6] -1 = no chain, [7] objective text, [8] -1 = root,
        // [10]/[11] texts after a win/loss
        {0, 10, 0, 0, 0, 0, 0, 0, 0, 5, 0, 3, 0, -1, t("REACH THE EXIT"), -1, 0, t("WELL DONE"), t("TRY AGAIN"),
            t("REACH THE EXIT"), 0, 0, 0},
        // 1: squad member (Follower)
        {0x1000 | 0x200, 2, 0, -6, -12, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 2: enemy (Creature)
        {0x100 | 0x400 | 0x200, 0, 1, -6, -12, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 3: effect sprite (kind 13)
        {0, 13, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 4: cursor (kind 15)
        {0x200, 15, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 5: hover unit (kind 8)
        {0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 6: command wheel (kind 23)
        {0, 23, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 7: current player (kind 18)
        {0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 8: pool actor, slot params[1] = 0 (kind 14)
        {0, 14, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 9: HUD icons (kind 24)
        {0, 24, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 10: UI emblem drawn by shape part 14
        {0, 1, UI_EMBLEM, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };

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
        dir.mkdirs();
        write(dir, "t", texts());
        write(dir, "n", sections());
        write(dir, "o", uiGraphics());
        write(dir, "u", fonts());
        write(dir, "c", levelTable());
        write(dir, "s", sounds());
        for (Object[] p : NAMED_PNGS) {
            write(dir, (String) p[0], png(box((Integer) p[1], (Integer) p[2], (Integer) p[3])));
        }
    }

    static void write(File dir, String name, byte[] data) throws IOException {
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
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void shorts(int... values) throws IOException {
            for (int v : values) {
                writeShort(v);
            }
        }

        /** Little-endian int and short, for the WAV header. */
        void leInt(int v) throws IOException {
            writeInt(Integer.reverseBytes(v));
        }

        void leShort(int v) throws IOException {
            writeShort(Short.reverseBytes((short) v));
        }
    }

    // ---- /t: text sets ------------------------------------------------------------------------

    static byte[] texts() throws IOException {
        String[][] sets = {SET0, SET1, SET2};
        Out o = new Out();
        o.writeShort(sets.length);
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
                b[i] = (byte) (26 + c - '0');
            } else if (c == '.') {
                b[i] = 45;
            } else if (c == ' ') {
                b[i] = 63;
            } else if (c == '\n') {
                b[i] = -2;
            } else {
                throw new IllegalArgumentException("no glyph for '" + c + "' in " + s);
            }
        }
        return b;
    }

    /** Id of a text of set 1. */
    static int t(String s) {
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
        };
        // Item 4 must be the sound item.
        int[][][] menus = {
            {{0, 64, 52, 14, 17}, {1, t("CONTINUE"), 1}, {1, t("HELP"), 2}, {1, t("MAIN MENU"), 3},
                {1, t("EXIT GAME"), 4}, {1, t("SOUND ON"), 5}},
        };
        int[][][] lists = {
            {{19, 0}, {3, 0, 0, 128, 160}},
            // 1: pre-play menu, with the objective text of statCounters[12]
            {BG, BIG, text(t("READY"), 64, 10, 17), SMALL, {34, 0, 64, 30, 17, 12}, softKeys(-1, t("OK"))},
            // 2: loading bar
            {BG, BIG, text(t("LOADING"), 64, 60, 17), {19, 1}, {18, 0, 14, 80, 100, 6}},
            // 3: failed or complete: the title in statCounters[14], the text in statCounters[12]
            {BG, BIG, {34, 0, 64, 50, 17, 14}, SMALL, {34, 0, 64, 70, 17, 12}, softKeys(-1, t("OK"))},
            // 4: pause menu
            {BG, BIG, text(t("PAUSED"), 64, 10, 17), SMALL, {34, 0, 64, 30, 17, 12}, softKeys(-1, t("OK"))},
            // 5: help
            helpPage(),
        };
        int[][] scenes = {
            {1, 0, 2, 1},       // 0: pre-play menu
            {2, -1, 1, 0},      // 1: loading
            {3, -1, 0, 3},      // 2: level failed
            {3, -1, 0, 3},      // 3: level complete
            {4, 0, 2, 1},       // 4: pause menu
            {5, -1, 3, 0},      // 5: help
        };
        return section(colours, triggers, actions, menus, lists, scenes, 0, 0, new int[0][]);
    }

    /** One /n section body, in loadLevel's order. */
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
            o.shorts(m[0]);
            o.writeShort(m.length - 1);
            for (int i = 1; i < m.length; i++) {
                o.shorts(m[i][0], m[i][1], m[i][2], 0);
            }
        }
        o.writeShort(lists.length);
        for (int[][] list : lists) {
            o.writeShort(list.length);
            for (int[] part : list) {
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
        o.writeByte(6);
        o.writeByte(template);
        o.writeByte(0);
        o.shorts(x, y);
    }

    // ---- /o: UI images and UI sprites ----------------------------------------------------------

    static byte[] uiGraphics() throws IOException {
        Out o = new Out();
        o.writeShort(IMAGE_SLOTS);
        imageChunk(o, UI_EMBLEM, png(box(24, 24, 0xFF8000)));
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
        int end = 2 * (pngs.length + 1);
        for (byte[] p : pngs) {
            end += p.length;
            o.writeShort(end);
        }
        for (byte[] p : pngs) {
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
        IndexColorModel model = new IndexColorModel(1, 2, c, c, c, new byte[] {0, (byte) 0xFF});
        BufferedImage img = new BufferedImage(width, 4 * rowHeight, BufferedImage.TYPE_BYTE_BINARY, model);
        for (int row = 0; row < 4; row++) {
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
        int n = 400;
        Out o = new Out();
        o.writeBytes("RIFF");
        o.leInt(36 + n);
        o.writeBytes("WAVEfmt ");
        o.leInt(16);
        o.leShort(1);
        o.leShort(1);
        o.leInt(8000);
        o.leInt(8000);
        o.leShort(1);
        o.leShort(8);
        o.writeBytes("data");
        o.leInt(n);
        for (int i = 0; i < n; i++) {
            o.writeByte((i / half) % 2 == 0 ? 0xA0 : 0x60);
        }
        return o.bytes();
    }

    /** Type 0 MIDI file, 96 ticks a beat, each note an eighth. */
    static byte[] midi(int[] notes) throws IOException {
        Out track = new Out();
        track.write(new byte[] {0, (byte) 0xC0, 0});
        for (int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 0x60, 48, (byte) 0x80, (byte) note, 0});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        byte[] events = track.bytes();
        Out o = new Out();
        o.writeBytes("MThd");
        o.writeInt(6);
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
