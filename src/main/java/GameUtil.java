/*
 * Static helpers for the game: PNG loading, splitting and joining strings, key-code mapping, bit
 * tests, a pooled random source, strip-based image and number drawing, and record-store
 * persistence. The three persistence methods lock one shared monitor, which getLock hands out.
 * saveStrings writes on its own thread, while loadStrings and resetStore run on the caller's
 * thread. resetStore lays out the four records that loadStrings reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
    /**
     * Seeded from the clock, so each run gives a different sequence; only nextRandom draws from
     * it.
     */
    private static Random random = new Random(System.currentTimeMillis());
    private static int[] randomPool = new int[255];
    /**
     * Starting at 255 passes the refill test, so the first nextRandom call fills the pool before
     * reading it.
     */
    private static int poolIndex = 255;
    /**
     * Monitor held by every record-store method here, including the background writer in
     * saveStrings.
     */
    private static Object storeLock = new Object();

    /**
     * When the resource can't be read, the missing path is logged and null is returned, so callers
     * must allow for a null image.
     */
    public static Image loadImage(String name) {
        Image image = null;

        try {
            image = Image.createImage(Run.resPath + "/" + name
                    + ".png");
        } catch (IOException e) {
            System.out.println("res:" + Run.resPath
                    + "/" + name + ".png do not exist!!!");
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Delimiters are matched one character at a time, so only a one-character delimiter splits
     * anything; a longer one yields a single element holding s. Empty fields are kept: "a,b,,c"
     * with "," counts 3 delimiters and returns a, b, an empty string and c.
     */
    public static String[] splitString(String s, String delimiter) {
        int count = 0;

        for (int i = 0; i <= s.length() - 1; ++i) {
            if (s.substring(i, i + 1).equals(delimiter)) {
                ++count;
            }
        }

        String[] result = new String[count + 1];

        for (int i = 0; i <= count - 1; ++i) {
            result[i] = s.substring(0, s.indexOf(delimiter));
            s = s.substring(s.indexOf(delimiter) + 1);
        }

        result[result.length - 1] = s;
        return result;
    }

    /**
     * Needs at least one element, since the last one is appended outside the loop: [3, 7, 9] with
     * "," gives "3,7,9".
     */
    public static String joinInts(int[] arr, String delimiter) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i <= arr.length - 2; ++i) {
            sb.append(arr[i]);
            sb.append(delimiter);
        }

        sb.append(arr[arr.length - 1]);
        return sb.toString();
    }

    /**
     * Elements are appended in their string form; an empty vector gives an empty string.
     */
    public static String joinVector(Vector vec, String delimiter) {
        if (vec.size() <= 0) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i <= vec.size() - 2; ++i) {
                sb.append(vec.elementAt(i));
                sb.append(delimiter);
            }

            sb.append(vec.elementAt(vec.size() - 1));
            return sb.toString();
        }
    }

    /**
     * Maps a key code to a small index: the negative codes -1 down to -7 give 0 to 6, KEY_NUM0 to
     * KEY_NUM9 give 7 to 16, KEY_STAR gives 17 and KEY_POUND 18; any other code gives -1.
     */
    public static int keyToDigit(int keyCode) {
        int digit = -1;

        switch (keyCode) {
            case -7:
                digit = 6;
                break;
            case -6:
                digit = 5;
                break;
            case -5:
                digit = 4;
                break;
            case -4:
                digit = 3;
                break;
            case -3:
                digit = 2;
                break;
            case -2:
                digit = 1;
                break;
            case -1:
                digit = 0;
                break;
            case Canvas.KEY_POUND:
                digit = 18;
                break;
            case Canvas.KEY_STAR:
                digit = 17;
                break;
            case Canvas.KEY_NUM0:
                digit = 7;
                break;
            case Canvas.KEY_NUM1:
                digit = 8;
                break;
            case Canvas.KEY_NUM2:
                digit = 9;
                break;
            case Canvas.KEY_NUM3:
                digit = 10;
                break;
            case Canvas.KEY_NUM4:
                digit = 11;
                break;
            case Canvas.KEY_NUM5:
                digit = 12;
                break;
            case Canvas.KEY_NUM6:
                digit = 13;
                break;
            case Canvas.KEY_NUM7:
                digit = 14;
                break;
            case Canvas.KEY_NUM8:
                digit = 15;
                break;
            case Canvas.KEY_NUM9:
                digit = 16;
        }

        return digit;
    }

    /**
     * The shift binds tighter than the mask, so this reads bit pos of flags: flags 32 with pos 5
     * gives true.
     */
    public static boolean isBitSet(int flags, int pos) {
        if (flags == 0) {
            return false;
        } else {
            return (flags >> pos & 1) == 1;
        }
    }

    /**
     * Each value is a random int's absolute value modulo 1000, taken from a 255-entry pool. The
     * index runs 0 to 254, and a call that finds it at 254 or more refills the pool and restarts
     * at 0, so each fill serves 255 calls.
     */
    public static int nextRandom() {
        if (poolIndex >= 254) {
            poolIndex = 0;

            for (int i = 0; i <= randomPool.length - 1; ++i) {
                randomPool[i] = Math.abs(random.nextInt()) % 1000;
            }
        } else {
            ++poolIndex;
        }

        return randomPool[poolIndex];
    }

    /**
     * Frames sit side by side in img, each width pixels wide; clipping to the cell and shifting
     * the image left by index frames shows one frame. With index 3, width 10 and x 50 the image is
     * drawn at 20, and its columns 30 to 39 appear at 50 to 59. The clip is then reset at the
     * origin with the earlier clip's size.
     */
    public static void drawImageClipped(Graphics g, Image img, byte index, int x, int y, int width, int height) {
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        g.drawImage(img, x - index * width, y, 0);
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Draws value right-aligned so its last digit ends at x, each digit picking its frame from
     * img: 472 with width 8 and x 100 puts digits at 76, 84 and 92. value must not be negative,
     * since parsing the minus sign throws.
     */
    public static void drawNumber(Graphics g, Image img, int value, int x, int y, int width, int height) {
        int length = new StringBuffer().append(value).toString().length();

        for (byte i = 0; i < length; ++i) {
            drawImageClipped(g, img, (byte) Integer.parseInt(new StringBuffer().append(new StringBuffer().append(value).toString().charAt(i)).toString()),
                    x - (length - i) * width, y, width, height);
        }
    }

    /**
     * Writes the strings back to back as UTF entries into one record on a new thread, so the call
     * returns before the write and failures are only printed. setRecord needs recordID to exist
     * already, as the four records made by resetStore do.
     */
    public static void saveStrings(String[] records, final String recordName, final int recordID) {
        new Thread() {
            private final String[] strings;
            private final String storeName;
            private final int recordId;

            {
                this.strings = records;
                this.storeName = recordName;
                this.recordId = recordID;
            }

            public final void run() {
                synchronized (GameUtil.getLock()) {
                    RecordStore rs = null;
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);

                        for (int i = 0; i <= this.strings.length - 1; ++i) {
                            dos.writeUTF(this.strings[i]);
                        }

                        byte[] buffer = baos.toByteArray();
                        rs = RecordStore.openRecordStore(this.storeName, true);
                        rs.setRecord(this.recordId, buffer, 0, buffer.length);
                        rs.closeRecordStore();
                        baos.close();
                        dos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            rs.closeRecordStore();
                        } catch (Exception ignored) {
                        }
                    }
                }

                System.gc();
                this.interrupt();
            }
        }.start();
    }

    /**
     * Reads records 1 to 4 of the ZCLFT store, decoding UTF strings until each record's bytes run
     * out, since no count is stored. Any failure, including a missing record, returns null instead
     * of partial data.
     */
    public static String[][] loadStrings() {
        synchronized (storeLock) {
            Vector[] data = new Vector[4];
            RecordStore rs = null;

            try {
                rs = RecordStore.openRecordStore("ZCLFT", true);

                for (int i = 0; i <= 3; ++i) {
                    data[i] = new Vector();
                    byte[] buffer = rs.getRecord(i + 1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                    DataInputStream dis = new DataInputStream(bais);

                    while (dis.available() > 0) {
                        data[i].addElement(dis.readUTF());
                    }

                    dis.close();
                    bais.close();
                }

                rs.closeRecordStore();
            } catch (Exception e) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
                return null;
            }

            System.gc();
            String[][] result = new String[4][];

            for (int i = 0; i <= 3; ++i) {
                result[i] = new String[data[i].size()];

                for (int ix = 0; ix <= result[i].length - 1; ++ix) {
                    result[i][ix] = data[i].elementAt(ix).toString();
                }
            }

            return result;
        }
    }

    /**
     * Deletes the store, ignoring an error if it is absent, then recreates it with four empty
     * records, which a new store numbers 1 to 4, the ids loadStrings reads. Any other failure ends
     * in Run.quit.
     */
    public static void resetStore() {
        synchronized (storeLock) {
            try {
                try {
                    RecordStore.deleteRecordStore("ZCLFT");
                } catch (Exception ignored) {
                }

                RecordStore rs;
                (rs = RecordStore.openRecordStore("ZCLFT", true)).addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                rs.closeRecordStore();
            } catch (Exception e) {
                Run.quit();
            }
        }
    }

    public static Object getLock() {
        return storeLock;
    }
}
