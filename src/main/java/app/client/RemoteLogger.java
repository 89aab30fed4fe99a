/*
 * Sends diagnostics over UDP to a fixed collector host and mirrors lines into an optional JavaFX
 * text area. A single shared instance comes from getInstance, and appendLine and clearArea do
 * nothing until setArea has supplied an area. Structured events go out as JSON datagrams.
 * Exceptions are formatted as syslog-style text lines and sent to a different port. A failed event
 * send is itself reported through logException.
 */
package app.client;

import app.core.LogHeader;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javafx.scene.control.TextArea;

public final class RemoteLogger {

    private static final int SEVERITY_EMERG = 0;
    private static final int SEVERITY_ALERT = 1;
    private static final int SEVERITY_CRIT = 2;
    private static final int SEVERITY_ERR = 3;
    private static final int SEVERITY_WARNING = 4;
    private static final int SEVERITY_NOTICE = 5;
    private static final int SEVERITY_INFO = 6;
    private static final int SEVERITY_DEBUG = 7;

    /**
     * Facility codes are shifted left by three bits so the low three bits stay free for a
     * severity, letting sendSyslog combine the two with a bitwise OR.
     */
    private static final int FACILITY_KERNEL = 0;
    private static final int FACILITY_USER = 1 << 3;
    private static final int FACILITY_MAIL = 2 << 3;
    private static final int FACILITY_DAEMON = 3 << 3;
    private static final int FACILITY_AUTH = 4 << 3;
    private static final int FACILITY_SYSLOG = 5 << 3;
    private static final int FACILITY_LPR = 6 << 3;
    private static final int FACILITY_NEWS = 7 << 3;
    private static final int FACILITY_UUCP = 8 << 3;
    private static final int FACILITY_CRON = 9 << 3;
    private static final int FACILITY_AUTHPRIV = 10 << 3;
    private static final int FACILITY_FTP = 11 << 3;
    private static final int FACILITY_LOCAL0 = 16 << 3;
    private static final int FACILITY_LOCAL1 = 17 << 3;
    private static final int FACILITY_LOCAL2 = 18 << 3;
    private static final int FACILITY_LOCAL3 = 19 << 3;
    private static final int FACILITY_LOCAL4 = 20 << 3;
    private static final int FACILITY_LOCAL5 = 21 << 3;
    private static final int FACILITY_LOCAL6 = 22 << 3;
    private static final int FACILITY_LOCAL7 = 23 << 3;

    private static final String LOGSTASH_HOST = "log-collector.example";
    private static final int SYSLOG_PORT = 514;
    private static final int LOGSTASH_PORT = 5040;
    private static final String UNKNOWN_VALUE = "unknown";

    /**
     * Optional UI sink for appendLine; while it is null, appending and clearing are skipped.
     */
    private TextArea area;

    private static volatile RemoteLogger instance;

    private RemoteLogger() {
    }

    public static RemoteLogger getInstance() {
        if (instance == null) {
            instance = new RemoteLogger();
        }
        return instance;
    }

    public void setArea(TextArea area) {
        this.area = area;
    }

    public void clearArea(TextArea area) {
        if (null != this.area) {
            this.area.clear();
        }
    }

    public void appendLine(String line) {
        if (null != area) {
            area.appendText(line);
            area.appendText("\n");
        }
    }

    /**
     * Sends the stack trace, prefixed with the running JVM version, as a user-facility error. A
     * send failure is swallowed, and the finally block prints the trace to standard error either
     * way.
     */
    public void logException(String logSource, String program, Throwable error) {
        try {
            StringWriter writer = new StringWriter();
            error.printStackTrace(new PrintWriter(writer));
            sendSyslog(logSource, program, FACILITY_USER, SEVERITY_ERR,
                    "JVM " + System.getProperty("java.version") + " " + writer);
        } catch (IOException e) {
            // ignore
        } finally {
            error.printStackTrace();
        }
    }

    /**
     * Each call opens and closes its own socket. A host lookup or send failure is not rethrown but
     * reported through logException, using the header's source and program.
     */
    public void sendEvent(LogHeader header) {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = new Gson().toJson(header).getBytes(StandardCharsets.UTF_8);
            DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(LOGSTASH_HOST), LOGSTASH_PORT);
            socket.send(packet);
        } catch (IOException e) {
            logException(header.getLogSource(), header.getProgram(), e);
        }
    }

    /**
     * Builds one UTF-8 line of the form <PRI>timestamp host tag: message and sends it as a single
     * datagram. For example, FACILITY_USER (8) | SEVERITY_ERR (3) gives priority 11, so the line
     * starts with <11>.
     */
    private void sendSyslog(String logSource, String program, int facility, int severity, String message) throws IOException {
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
             Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
            writer.write('<');
            writer.write(Integer.toString(facility | severity));
            writer.write('>');
            // Locale.US keeps the month abbreviation in English whatever the default locale is; a
            // new formatter is built on each call.
            writer.write(new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).format(new Date()));
            writer.write(' ');

            // hostname
            if (null != logSource) {
                // A null source or program is written as UNKNOWN_VALUE, so the host and tag fields
                // are never left empty.
                writer.write(logSource);
            } else {
                writer.write(UNKNOWN_VALUE);
            }

            writer.write(' ');
            // tag
            if (null != program) {
                writer.write(program);
            } else {
                writer.write(UNKNOWN_VALUE);
            }
            writer.write(": ");
            writer.write(message);

            // Flushing pushes the writer's buffered characters into the byte stream; without it,
            // toByteArray could miss the end of the message.
            writer.flush();

            try (DatagramSocket socket = new DatagramSocket()) {
                byte[] data = stream.toByteArray();
                DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(LOGSTASH_HOST), SYSLOG_PORT);
                socket.send(packet);
            }
        }
    }
}
