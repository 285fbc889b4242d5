/*
 * Stand-in for the mail server the feedback mail goes to (meta-data "ac_fb_smtp"): a small SMTP
 * server on 127.0.0.1 (plain SMTP, RFC 5321 subset: EHLO/HELO, MAIL, RCPT, DATA, RSET, NOOP, QUIT)
 * that stores every message it accepts with its envelope.
 */
package co.mellevel.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SmtpServer {
    public static final int PORT = 18025;

    private static ServerSocket serverSocket;
    private static final List<Mail> mails = Collections.synchronizedList(new ArrayList<Mail>());

    /**
     * One accepted message: envelope sender, recipients and the data as sent (dot-unstuffed).
     */
    public static class Mail {
        public final String from;
        public final List<String> to;
        public final String data;

        Mail(String from, List<String> to, String data) {
            this.from = from;
            this.to = to;
            this.data = data;
        }
    }

    /**
     * A started server holds no mail yet.
     */
    public static synchronized void start() throws IOException {
        if (serverSocket != null) {
            return;
        }
        mails.clear();
        final ServerSocket socket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket = socket;
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "smtp-session").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "smtp-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public static synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
    }

    public static List<Mail> getMails() {
        return new ArrayList<>(mails);
    }

    private static void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            OutputStream out = client.getOutputStream();
            reply(out, "220 127.0.0.1 SMTP stand-in ready");
            String from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String verb = line.length() < 4 ? line.toUpperCase(Locale.US) : line.substring(0, 4).toUpperCase(Locale.US);
                if (verb.equals("EHLO") || verb.equals("HELO")) {
                    from = null;
                    to.clear();
                    // Only 8BITMIME is announced, and AUTH, STARTTLS and any other extension
                    // command fall to the 502 branch, so a client that requires authentication or
                    // TLS cannot send through this stub.
                    reply(out, verb.equals("EHLO") ? "250-127.0.0.1\r\n250 8BITMIME" : "250 127.0.0.1");
                } else if (verb.equals("MAIL") && line.toUpperCase(Locale.US).startsWith("MAIL FROM:")) {
                    from = address(line.substring(10));
                    to.clear();
                    reply(out, "250 OK");
                } else if (verb.equals("RCPT") && line.toUpperCase(Locale.US).startsWith("RCPT TO:")) {
                    if (from == null) {
                        reply(out, "503 MAIL first");
                    } else {
                        to.add(address(line.substring(8)));
                        reply(out, "250 OK");
                    }
                } else if (verb.equals("DATA")) {
                    if (to.isEmpty()) {
                        reply(out, "503 RCPT first");
                        continue;
                    }
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder data = new StringBuilder();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                    }
                    mails.add(new Mail(from, new ArrayList<>(to), data.toString()));
                    from = null;
                    to.clear();
                    reply(out, "250 OK queued");
                } else if (verb.equals("RSET")) {
                    from = null;
                    to.clear();
                    reply(out, "250 OK");
                } else if (verb.equals("NOOP")) {
                    reply(out, "250 OK");
                } else if (verb.equals("QUIT")) {
                    reply(out, "221 Bye");
                    break;
                } else {
                    reply(out, "502 Command not implemented");
                }
            }
        } catch (IOException ignored) {
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String address(String arg) {
        String trimmed = arg.trim();
        int end = trimmed.indexOf('>');
        return trimmed.startsWith("<") && end > 0 ? trimmed.substring(1, end) : trimmed.split(" ")[0];
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes("UTF-8"));
        out.flush();
    }
}
