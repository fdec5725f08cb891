/**
 * An animation and box table.
 */
public class CrdTable {
    public CrdTable(byte[] data) {
    }
}
