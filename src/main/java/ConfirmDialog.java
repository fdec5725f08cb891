/**
 * Purchase by SMS.
 */
public class ConfirmDialog {
    public static void init() {
    }

    public static boolean confirm(int count, String done) {
        return false;
    }
}
