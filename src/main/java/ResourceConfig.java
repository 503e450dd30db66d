/*
 * Loads startup settings from a packed resource. The file is read whole, a 4-byte header is
 * skipped, and the rest is LZSS-decompressed into a UTF string. That string is split into counted
 * fields, and selected fields are copied into public static settings. premium is derived from the
 * feature-flag field and read by other screens, such as the shop button in FallingGoldScreen, so
 * loadConfig must run before any of these statics are read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceConfig {
    public static String[] imagePaths = new String[2];
    public static String[] imageNames = new String[2];
    public static String[] soundPaths = new String[2];
    public static int loadCount = 0;
    public static String serverUrl;
    public static String sessionKey;
    public static String mapMenuKeys;
    public static String featureFlags;
    public static boolean premium;

    /**
     * Fields are read by fixed index up to 18, so the resource must supply at least 19 fields.
     */
    public static void loadConfig() {
        String[] fields = parseConfigFields(readCompressedUtf(new StringBuffer(String.valueOf(Run.resPath)).append("/logo_128_2.io").toString()));
        imagePaths[0] = fields[0];
        imageNames[0] = fields[1];
        imagePaths[1] = fields[2];
        imageNames[1] = fields[3];

        try {
            Integer.parseInt(fields[4]);
        } catch (Exception ignored) {
        }

        soundPaths[0] = fields[5];
        soundPaths[1] = fields[6];
        fields[8].compareTo("true");
        fields[9].compareTo("true");
        fields[10].compareTo("true");
        serverUrl = fields[13];
        sessionKey = fields[14];
        fields[15].compareTo("true");

        try {
            Integer.parseInt(fields[16]);
        } catch (Exception ignored) {
        }

        mapMenuKeys = fields[17];
        featureFlags = fields[18];
        // premium is true when ",02" appears anywhere or the string starts with "02"; for example
        // "01,02" and "02" qualify, but "0102" does not.
        if (featureFlags.indexOf(",02") < 0 && !featureFlags.startsWith("02")) {
            premium = false;
        } else {
            premium = true;
        }

    }

    /**
     * Any exception is printed and yields null.
     */
    private static String readCompressedUtf(String path) {
        try {
            InputStream in = "".getClass().getResourceAsStream(path);

            // The resource is read once to find its length, then again into a buffer of that size.
            int length;
            for(length = 0; in.read() != -1; ++length) {
            }

            in.close();
            byte[] data = new byte[length];
            new DataInputStream(in = "".getClass().getResourceAsStream(path)).readFully(data);
            in.close();
            ByteArrayInputStream compressed = new ByteArrayInputStream(data);
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            // Skip the 4-byte header before the compressed data.
            byte[] header = new byte[4];
            compressed.read(header, 0, header.length);
            decompressLzss(compressed, plain, 0);
            data = plain.toByteArray();
            compressed.close();
            plain.close();
            ByteArrayInputStream utfBytes = new ByteArrayInputStream(data);
            DataInputStream utfIn = new DataInputStream(utfBytes);
            // readUTF expects a two-byte length prefix before the modified UTF-8 bytes, so the
            // decompressed data must begin with one.
            String text = utfIn.readUTF();
            utfIn.close();
            utfBytes.close();
            return text;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Format: "<count>#" followed by fields, each terminated by a backslash-n sequence.
    private static String[] parseConfigFields(String text) {
        // 35 is '#', 92 is a backslash and 110 is 'n'. The first field starts right after '#', and
        // each later field starts two characters past the previous backslash, skipping its n. For
        // the text 2#ab\ncd\n, written with literal backslashes, the fields are ab and cd.
        int pos = text.indexOf(35);
        int count = Integer.parseInt(text.substring(0, pos));
        String[] fields = new String[count];

        for(int index = 0; index < count; ++index) {
            int start;
            if (index == 0) {
                start = pos + 1;
            } else {
                start = pos + 1 + 1;
            }

            pos = text.indexOf(92, start);
            // A field is stored only when its backslash is followed by n; otherwise its slot stays
            // null.
            if (text.charAt(pos + 1) == 110) {
                fields[index] = text.substring(start, pos);
            }
        }

        return fields;
    }

    // LZSS decoder with a 4096-byte ring buffer; returns the number of bytes written or -1 if none.
    private static int decompressLzss(ByteArrayInputStream in, ByteArrayOutputStream out, int mode) {
        int state = 0;
        int copyIndex = 0;
        int copyLength = 0;
        int readByte = 0;
        int copyOffset = 0;
        byte[] ringBuffer = new byte[4113];
        int flags = 0;
        int written = 0;
        // Writing into the ring starts at 4078, which is 18 bytes before its end.
        int ringPos = 4078;

        int value;
        while(true) {
            // Copy phase: each copied byte is also appended to the ring, so a reference may
            // overlap the bytes it is producing.
            if (state == 2 && copyIndex <= copyLength) {
                value = ringBuffer[copyIndex + copyOffset & 4095];
                ringBuffer[ringPos++] = (byte)value;
                out.write((byte)value);
                ringPos &= 4095;
                ++copyIndex;
                ++written;
                continue;
            }

            // Each flag byte is loaded with 0xff00 above it, and every shift drops one flag bit.
            // Once the bit-256 marker is gone, eight flags have been used and a new flag byte is
            // read.
            if (((flags >>>= 1) & 256) == 0) {
                if ((readByte = in.read()) == -1) {
                    break;
                }

                flags = readByte | '\uff00';
            }

            // A set flag bit means one literal byte, which is written to the output and to the
            // ring.
            if ((flags & 1) == 1) {
                if ((readByte = in.read()) == -1) {
                    break;
                }

                ringBuffer[ringPos++] = (byte)readByte;
                ringPos &= 4095;
                out.write((byte)readByte);
                ++written;
                state = 1;
            } else {
                if ((readByte = in.read()) == -1) {
                    break;
                }

                if ((value = in.read()) == -1) {
                    break;
                }

                // A clear flag bit means a two-byte reference. The 12-bit ring offset comes from
                // the first byte plus the upper nibble of the second, and the length from the
                // lower nibble plus 2. Because the copy runs while copyIndex <= copyLength, it
                // copies one byte more than that; bytes 0x10 and 0x35 give offset 0x310 and 8
                // copied bytes.
                copyOffset = readByte | (value & 240) << 4;
                copyLength = (value & 15) + 2;
                copyIndex = 0;
                state = 2;
            }
        }

        if (written == 0) {
            return -1;
        } else {
            return written;
        }
    }
}
