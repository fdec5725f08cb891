/*
 * Sells in-game purchases by text message. init must run first, since confirm uses the display,
 * commands and listener it creates. confirm swaps in a form and parks the calling thread on the
 * shared dialog's monitor until commandAction records the chosen command and wakes it. It then
 * sends the messages and restores the saved game screen, behind a short alert on success.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Purchases, paid by SMS. The player confirms on a screen of its own; the messages then go out
 * through the handset's messaging API. The game screen returns either way.
 */
public class ConfirmDialog implements CommandListener {
    static final String ADDRESS = "sms://10669588";
    static final String ORDER = "SGII";
    static ConfirmDialog dialog;
    static Display display;
    static Command yes;
    static Command no;
    /**
     * Set by commandAction on the UI thread and read by confirm once woken; null means no answer
     * yet.
     */
    Command answer;

    public static void init() {
        dialog = new ConfirmDialog();
        display = Display.getDisplay(AppShell.browser);
        yes = new Command("\u786e\u5b9a", Command.OK, 1);
        no = new Command("\u8fd4\u56de", Command.BACK, 1);
    }

    /**
     * Asks, then sends count messages. Only when every one is sent does it show done and return
     * true. It blocks the calling game thread until the player answers.
     */
    public static boolean confirm(int count, String done) {
        // Saved before the form replaces it, so either outcome can put the game screen back.
        Displayable game = display.getCurrent();
        Form form = new Form("\u786e\u8ba4\u8d2d\u4e70");
        form.append("\u672c\u6b21\u9700\u53d1\u9001" + count + "\u6761\u77ed\u4fe1\uff0c\u6bcf\u67611.5\u5143\uff0c\u662f\u5426\u786e\u8ba4\uff1f");
        form.addCommand(yes);
        form.addCommand(no);
        form.setCommandListener(dialog);
        synchronized (dialog) {
            // Cleared under the lock before the form shows, so an answer left from an earlier
            // purchase cannot end this wait at once.
            dialog.answer = null;
            display.setCurrent(form);
            // Looping guards against a wake-up with no answer; an interrupt leaves answer null,
            // which counts as a refusal.
            while (dialog.answer == null) {
                try {
                    dialog.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // The && means a refusal sends nothing; paid needs both yes and every message sent.
        boolean paid = dialog.answer == yes && send(count);
        if (paid) {
            Alert alert = new Alert(null, done, null, AlertType.INFO);
            alert.setTimeout(1500);
            display.setCurrent(alert, game);
        } else {
            display.setCurrent(game);
        }
        return paid;
    }

    /**
     * Opens a fresh connection per message and closes it even when sending fails. Any exception
     * ends the loop with false, yet messages already sent stay sent: with count 3 and a failure on
     * the second, one went out.
     */
    private static boolean send(int count) {
        try {
            for (int i = 0; i < count; i++) {
                MessageConnection connection = (MessageConnection) Connector.open(ADDRESS);
                try {
                    TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText(ORDER);
                    connection.send(message);
                } finally {
                    connection.close();
                }
            }
            return true;
        } catch (Exception e) {
            GameCanvas.logException(e);
            return false;
        }
    }

    /**
     * Runs on the UI thread; notifyAll under the same monitor wakes the wait in confirm.
     */
    public void commandAction(Command command, Displayable displayable) {
        synchronized (this) {
            answer = command;
            notifyAll();
        }
    }
}
