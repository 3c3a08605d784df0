/*
 * Stand-in for the SMS and telephony gateway: nothing leaves this machine; every SMS and call is
 * kept in memory, printed, and appended to a log file when one is set (-Dstub.sms=FILE).
 */
package stubs.server;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Gateway - records SMS and calls instead of sending them. */
public class Gateway {

    public final List<String> sent = new ArrayList<>();
    private final String file;

    public Gateway(String file) {
        this.file = file;
    }

    public void sms(String from, String to, String text) {
        record("SMS from " + from + " to " + to + ": " + text);
    }

    public void call(String from, String to) {
        record("CALL from " + from + " to " + to);
    }

    private synchronized void record(String line) {
        line = new Date() + " " + line;
        sent.add(line);
        MessengerServer.log("[gateway] " + line);
        if (file != null) {
            try (FileWriter w = new FileWriter(file, true)) {
                w.write(line + "\n");
            } catch (IOException e) {
                MessengerServer.log("[gateway] log file: " + e);
            }
        }
    }
}
