package base;

import base.hyperlist.HyperListContent;
import base.module.Protocol;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Runs the stand-in chat server as README starts it, on a free port, for one test class.
 */
public class StandIn implements AutoCloseable {
    public final int port;
    private final Process process;

    public StandIn() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        String classes = new java.io.File(GroupChat.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        process = new ProcessBuilder("java", "-cp", classes, "stubs/ChatServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("stand-in chat server")) {
            throw new IOException("stand-in did not start: " + line);
        }
        Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
    }

    /** A client connected to this stand-in, joined to the channel, once its window is open. */
    public GroupChat join(String nick, String channel) throws Exception {
        GroupChat chat = new GroupChat("localhost", port, nick);
        chat.join(channel);
        waitFor(() -> chat.getGroupFrame(channel) != null);
        return chat;
    }

    /** Waits up to ten seconds until the condition, checked on the event thread, holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            boolean[] holds = new boolean[1];
            Exception[] failure = new Exception[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    holds[0] = condition.call();
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            if (holds[0]) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /** The text a panel shows, without its markup. */
    public static String text(TextPanel panel) {
        StringBuilder text = new StringBuilder();
        synchronized (panel.lines) {
            for (TextPanel.Line line : panel.lines) {
                for (TextPanel.Piece piece : line.pieces) {
                    text.append(piece.text == null ? "" : piece.text);
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    /** The nick's row of the list painted into an image, as its pixels (call on the event thread). */
    public static int[] row(HyperListContent list, String nick) {
        return row(list, nick, 0);
    }

    /** As {@link #row(HyperListContent, String)}, the row that many rows below the nick's. */
    public static int[] row(HyperListContent list, String nick, int below) {
        return pixels(list, list.getRelativeYPos(nick) + below * HyperListContent.LINE_HEIGHT, HyperListContent.LINE_HEIGHT);
    }

    /** The list painted into an image, the pixels of the band from top that high (call on the event thread). */
    public static int[] pixels(HyperListContent list, int top, int height) {
        BufferedImage image = new BufferedImage(Math.max(200, list.getWidth()), 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        list.paint(g);
        g.dispose();
        return image.getRGB(0, top, image.getWidth(), height, null, 0, image.getWidth());
    }

    /** Hands the client a NICKEFFECT as the stand-in sends it: the channel's whole map of one key. */
    public static void nickEffect(GroupChat chat, String channel, String key, Map<String, String> markings) throws Exception {
        Protocol p = new Protocol("NICKEFFECT");
        p.setString("CHANNEL_NAME", channel);
        p.setString("KEY", key);
        p.set("MARKINGS", new Hashtable<>(markings));
        SwingUtilities.invokeAndWait(() -> chat.receive(p));
    }

    @Override
    public void close() {
        process.destroy();
    }
}
