import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * An animation and box table, read from a .crd file (big-endian):
 * <pre>
 * hit box       4 bytes: x, y, w, h of the body box that collides with the map and others
 * parts         1 byte count, then per part w, h (unsigned): the sizes of hit part ids 1..count
 * frames        2 bytes count, then per frame:
 *               srcX, srcY (2 bytes each), w, h (unsigned) of the cell in the image;
 *               transform (as GameCanvas.drawClippedFrame); offX, offY from the figure's position;
 *               hurt box x, y, w, h; hits (1 when the frame attacks); attack box x, y, w, h;
 *               part count, then per part id, x, y; push (0, or the direction the frame moves
 *               the figure: 1 down, 2 left, 3 up, 4 right); phase (the special phase, 0 if none)
 * actions       1 byte count, then per action and per direction 1 to 4: a length byte and that
 *               many frame numbers (unsigned bytes)
 * </pre>
 * Offsets and boxes are signed bytes, relative to the figure's position.
 */
public class CrdTable {
    int hitOffX;
    int hitOffY;
    int hitW;
    int hitH;
    int[] partW;
    int[] partH;
    int[] srcX;
    int[] srcY;
    int[] frameW;
    int[] frameH;
    int[] transform;
    byte[] frameOffX;
    byte[] frameOffY;
    byte[] hurtX;
    byte[] hurtY;
    int[] hurtW;
    int[] hurtH;
    boolean[] frameAttacks;
    byte[] attackX;
    byte[] attackY;
    byte[] attackW;
    byte[] attackH;
    int[] hitPartCount;
    int[][] hitPartIds;
    byte[][] hitPartX;
    byte[][] hitPartY;
    int[] push;
    int[] phase;
    /** actions[action][direction - 1] lists the frames. */
    int[][][] actions;

    public CrdTable(byte[] data) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            hitOffX = input.readByte();
            hitOffY = input.readByte();
            hitW = input.readByte();
            hitH = input.readByte();
            int parts = input.readByte();
            partW = new int[parts];
            partH = new int[parts];
            for (int i = 0; i < parts; i++) {
                partW[i] = input.readUnsignedByte();
                partH[i] = input.readUnsignedByte();
            }
            int frames = input.readShort();
            srcX = new int[frames];
            srcY = new int[frames];
            frameW = new int[frames];
            frameH = new int[frames];
            transform = new int[frames];
            frameOffX = new byte[frames];
            frameOffY = new byte[frames];
            hurtX = new byte[frames];
            hurtY = new byte[frames];
            hurtW = new int[frames];
            hurtH = new int[frames];
            frameAttacks = new boolean[frames];
            attackX = new byte[frames];
            attackY = new byte[frames];
            attackW = new byte[frames];
            attackH = new byte[frames];
            hitPartCount = new int[frames];
            hitPartIds = new int[frames][];
            hitPartX = new byte[frames][];
            hitPartY = new byte[frames][];
            push = new int[frames];
            phase = new int[frames];
            for (int i = 0; i < frames; i++) {
                srcX[i] = input.readShort();
                srcY[i] = input.readShort();
                frameW[i] = input.readUnsignedByte();
                frameH[i] = input.readUnsignedByte();
                transform[i] = input.readByte();
                frameOffX[i] = input.readByte();
                frameOffY[i] = input.readByte();
                hurtX[i] = input.readByte();
                hurtY[i] = input.readByte();
                hurtW[i] = input.readByte();
                hurtH[i] = input.readByte();
                frameAttacks[i] = input.readByte() == 1;
                attackX[i] = input.readByte();
                attackY[i] = input.readByte();
                attackW[i] = input.readByte();
                attackH[i] = input.readByte();
                hitPartCount[i] = input.readByte();
                hitPartIds[i] = new int[hitPartCount[i]];
                hitPartX[i] = new byte[hitPartCount[i]];
                hitPartY[i] = new byte[hitPartCount[i]];
                for (int j = 0; j < hitPartCount[i]; j++) {
                    hitPartIds[i][j] = input.readByte();
                    hitPartX[i][j] = input.readByte();
                    hitPartY[i][j] = input.readByte();
                }
                push[i] = input.readByte();
                phase[i] = input.readByte();
            }
            actions = new int[input.readByte()][4][];
            for (int action = 0; action < actions.length; action++) {
                for (int direction = 0; direction < 4; direction++) {
                    actions[action][direction] = new int[input.readUnsignedByte()];
                    for (int i = 0; i < actions[action][direction].length; i++) {
                        actions[action][direction][i] = input.readUnsignedByte();
                    }
                }
            }
            input.close();
        } catch (Exception e) {
            GameCanvas.logException(e);
        }
    }
}
