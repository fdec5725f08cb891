import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource archive: a zip file whose entries are stored uncompressed, as the build packs each
 * folder of src/main/pak. Only the local headers are read. Entry names are looked up with or
 * without the leading '/'.
 */
public class PakArchive {
    private byte[] data;
    private String[] names;
    private int[] offsets;
    private int[] lengths;
    private int count;

    /**
     * Reads the whole archive. resource names a class-path resource, the only source this game
     * uses. A missing archive is empty.
     */
    public PakArchive(String path, boolean resource) {
        names = new String[64];
        offsets = new int[64];
        lengths = new int[64];
        try {
            InputStream input = getClass().getResourceAsStream(path);
            int available = 0;
            data = new byte[4096];
            int read;
            while ((read = input.read(data, available, data.length - available)) > 0) {
                available += read;
                if (available == data.length) {
                    byte[] grown = new byte[data.length * 2];
                    System.arraycopy(data, 0, grown, 0, available);
                    data = grown;
                }
            }
            input.close();
            int pos = 0;
            // Local file header: signature PK\3\4, then sizes at +18 and +22, name length at +26,
            // extra length at +28, name at +30; the stored data follows the extra field.
            while (pos + 30 <= available && readInt(pos) == 0x04034b50) {
                int length = readInt(pos + 18);
                int nameLength = readShort(pos + 26);
                int extraLength = readShort(pos + 28);
                if (count == names.length) {
                    names = grow(names);
                    offsets = grow(offsets);
                    lengths = grow(lengths);
                }
                names[count] = new String(data, pos + 30, nameLength, "UTF-8");
                offsets[count] = pos + 30 + nameLength + extraLength;
                lengths[count] = length;
                count++;
                pos = offsets[count - 1] + length;
            }
        } catch (Exception e) {
            GameCanvas.logException(e);
        }
    }

    private int readShort(int pos) {
        return data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
    }

    private int readInt(int pos) {
        return readShort(pos) | readShort(pos + 2) << 16;
    }

    private static String[] grow(String[] array) {
        String[] grown = new String[array.length * 2];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    private static int[] grow(int[] array) {
        int[] grown = new int[array.length * 2];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    /**
     * Returns the entry's index, or -1 when the archive lacks it.
     */
    public int indexOf(String name) {
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        for (int i = 0; i < count; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a copy of the entry, or null when absent.
     */
    public byte[] readBytes(String name) {
        int index = indexOf(name);
        if (index < 0) {
            return null;
        }
        byte[] bytes = new byte[lengths[index]];
        System.arraycopy(data, offsets[index], bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Decodes the entry as UTF-8; an absent entry reads as empty text.
     */
    public String readText(String name) {
        int index = indexOf(name);
        if (index < 0) {
            return "";
        }
        try {
            return new String(data, offsets[index], lengths[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null when the entry is absent or not an image.
     */
    public Image loadImage(String name) {
        int index = indexOf(name);
        if (index < 0) {
            return null;
        }
        try {
            return Image.createImage(data, offsets[index], lengths[index]);
        } catch (Exception e) {
            return null;
        }
    }
}
