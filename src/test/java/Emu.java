import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import javax.xml.parsers.DocumentBuilderFactory;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.w3c.dom.Node;

/** Runs the real MIDlet in MicroEmulator's headless runner, in this JVM, and plays it like a person. */
public class Emu {

    /** Key codes of MicroEmulator's device (digits are '0'..'9', as on the phone). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static final int WIDTH = 128, HEIGHT = 160;

    /**
     * Set before Headless.main so a second call returns at once, even while the first is still
     * starting.
     */
    private static boolean started;

    /**
     * Starts GloftRSL on a 128x160 device, once per JVM, with the jar manifest's properties from pom.xml.
     * Options go to MicroEmulator before the MIDlet, e.g. "--rms", "file" to keep RMS under user.home.
     */
    public static synchronized void start(String... options) throws Exception {
        // One MIDlet per JVM: later calls return here and their options are ignored.
        if (started) {
            return;
        }
        started = true;
        String[] args = {"--resizableDevice", "" + WIDTH, "" + HEIGHT, "--appclassloader", "system",
                "--propertiesjad", jad()};
        // copyOf pads with nulls: the options fill the gap and the MIDlet class name goes last.
        String[] all = Arrays.copyOf(args, args.length + options.length + 1);
        System.arraycopy(options, 0, all, args.length, options.length);
        all[all.length - 1] = "GloftRSL";
        Headless.main(all);
    }

    /** Writes the pom's manifest entries (MIDlet-*, URL-*) as a JAD that MicroEmulator reads by class name. */
    private static String jad() throws Exception {
        File f = new File("target/test.jad");
        Node n = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("pom.xml"))
                .getElementsByTagName("manifestEntries").item(0).getFirstChild();
        try (PrintWriter w = new PrintWriter(f, "UTF-8")) {
            for (; n != null; n = n.getNextSibling()) {
                // Skips whitespace text and comments between the entries.
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    w.println(n.getNodeName() + ": " + n.getTextContent());
                }
            }
        }
        return f.getPath();
    }

    /** Waits until cond holds, checking every 10 ms; fails the test after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            // Checked after the condition, so a condition that already holds returns even with a
            // timeout of 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        waitFor(what, 10000, cond);
    }

    /** The Display of the running MIDlet, as the device's input method reaches it. */
    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Key down, as the device sends it: queued to the current Displayable's keyPressed. */
    public static void press(int key) {
        display().keyPressed(key);
    }

    /** Key up; dropped once the MIDlet is gone (a key that exits is still released). */
    public static void release(int key) {
        // getMIDletAccess is null once the MIDlet has closed.
        DisplayAccess d = MIDletBridge.getMIDletAccess() == null ? null : display();
        if (d != null) {
            d.keyReleased(key);
        }
    }

    /** Press, hold for about two game ticks, release. */
    public static void tap(int key) throws InterruptedException {
        press(key);
        // 170 ms down and 170 ms up: 340 ms per tap, and two taps of one key stay apart.
        Thread.sleep(170);
        release(key);
        Thread.sleep(170);
    }

    /** The last frame painted, as 0xAARRGGBB pixels, row by row (WIDTH x HEIGHT); null before the first paint. */
    public static int[] screen() {
        Image img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (img == null) {
            return null;
        }
        int[] px = new int[WIDTH * HEIGHT];
        // A scan length of WIDTH lays rows end to end, so pixel (x, y) is at y * WIDTH + x.
        img.getRGB(px, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        return px;
    }

    public static int pixel(int x, int y) {
        // Drops alpha, so callers compare against 0xRRGGBB; call only after a frame has been
        // painted.
        return screen()[y * WIDTH + x] & 0xffffff;
    }
}
