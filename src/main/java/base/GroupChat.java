package base;

import base.event.EventObservers;
import base.module.FontCache;
import base.module.Protocol;
import base.module.ProtocolTranscoder;
import base.module.Server;
import unnamed.TimeUtils;

import javax.swing.SwingUtilities;
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The chat client: the connection to the chat server, the channel windows, and the images,
 * sounds and fonts the features use.
 * <p>
 * Start: {@code java -cp target/classes base.GroupChat NICK CHANNEL}. The server's address comes
 * from the settings {@code chat.host} (default localhost) and {@code chat.port} (default 4711).
 * Sounds come from the folder {@code chat.sounds} (default sounds/), fonts from {@code chat.fonts}
 * (default fonts/); a missing sound is silent and a missing font falls back to a logical font.
 */
@SuppressWarnings("removal")
public class GroupChat implements Server {
    public static final int DEFAULT_PORT = 4711;
    public static final PropertyChangeSupport propertySupport = new PropertyChangeSupport(GroupChat.class);

    private final String nick;
    private final Socket socket;
    private final ProtocolTranscoder transcoder;
    private final EventObservers eventObservers = new EventObservers();
    private final Map<String, GroupFrame> frames = new LinkedHashMap<>();
    private final Map<String, KImage> images = new HashMap<>();
    private final Map<String, AudioClip> sounds = new HashMap<>();
    private final Map<String, FontCache> fonts = new HashMap<>();
    private final Map<String, AppletCommandObserver> appletCommandObservers = new HashMap<>();
    private GroupFrame activeGroupFrame;

    public GroupChat(String host, int port, String nick) throws IOException {
        this.nick = nick;
        this.socket = new Socket(host, port);
        this.transcoder = new ProtocolTranscoder(socket.getInputStream(), socket.getOutputStream());
        Thread reader = new Thread(this::readLoop, "chat-reader");
        reader.start();
        propertySupport.firePropertyChange("CONNECTED", false, true);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java -cp target/classes base.GroupChat NICK CHANNEL");
            System.exit(2);
        }
        String host = System.getProperty("chat.host", "localhost");
        int port = Integer.getInteger("chat.port", DEFAULT_PORT);
        new GroupChat(host, port, args[0]).join(args[1]);
    }

    public static void debug(Throwable t) {
        t.printStackTrace();
    }

    /** The window the component lies in, or its outermost container. */
    public static Container getTopParent(Component component) {
        Container top = component instanceof Container ? (Container) component : component.getParent();
        while (top != null && !(top instanceof Window) && top.getParent() != null) {
            top = top.getParent();
        }
        return top;
    }

    public String getNick() {
        return nick;
    }

    // ---- connection ----

    private void readLoop() {
        try {
            while (true) {
                Protocol protocol = transcoder.read();
                SwingUtilities.invokeLater(() -> receive(protocol));
            }
        } catch (IOException | ClassNotFoundException e) {
            SwingUtilities.invokeLater(this::connectionLost);
        }
    }

    private void connectionLost() {
        for (GroupFrame frame : frames.values()) {
            frame.ta.print("°R°_Verbindung verloren_");
        }
        propertySupport.firePropertyChange("CONNECTED", true, false);
    }

    /** Hands a protocol from the server to its observers, then to the channel it names. */
    void receive(Protocol p) {
        if (eventObservers.fire(p.getName(), p)) {
            return;
        }
        GroupFrame frame = frames.get(p.getString("CHANNEL_NAME"));
        switch (p.getName()) {
            case "JOINED":
                if (frame == null) {
                    frame = new GroupFrame(this, p.getString("CHANNEL_NAME"));
                    frames.put(frame.getChannelName(), frame);
                    activeGroupFrame = frame;
                    frame.setVisible(true);
                    propertySupport.firePropertyChange("JOIN_GROUP", null, frame);
                }
                break;
            case "MEMBERS":
                if (frame != null) {
                    frame.hyperList.inhalt.setItems(new Vector<String>(p.getArray("NICKS")));
                }
                break;
            case "LINE":
                if (frame != null) {
                    frame.ta.print(p.getString("TEXT"));
                }
                break;
            case "FEATURE":
                if (frame != null) {
                    startFeature(frame, p.getString("NAME"), (Hashtable) p.getObject("PARAMS"));
                }
                break;
            case "FEATURE_UPDATE":
                if (frame != null) {
                    updateFeature(frame, p.getString("NAME"), (Hashtable) p.getObject("PARAMS"));
                }
                break;
            default:
                break;
        }
    }

    /** Makes the feature of that name with its constructor's arguments; null for a name it does not know. */
    private TimeUtils newFeature(GroupFrame frame, String name, Hashtable params) {
        switch (name) {
            default:
                return null;
        }
    }

    /** Starts the feature of that name in the channel's text panel. */
    void startFeature(GroupFrame frame, String name, Hashtable params) {
        TimeUtils feature = newFeature(frame, name, params);
        if (feature != null) {
            frame.ta.addFeature(feature);
        }
    }

    /** Hands new parameters to the running feature of that name; starts it when none runs. */
    void updateFeature(GroupFrame frame, String name, Hashtable params) {
        TimeUtils running = frame.ta.getFeature(name);
        if (running == null) {
            startFeature(frame, name, params);
            return;
        }
        switch (name) {
            default:
                break;
        }
    }

    @Override
    public ProtocolTranscoder getProtocolTranscoder() {
        return transcoder;
    }

    @Override
    public void put(Protocol protocol) {
        try {
            transcoder.write(protocol);
        } catch (IOException e) {
            debug(e);
        }
    }

    public void join(String channelName) {
        Protocol join = transcoder.newProtocol("JOIN");
        join.setString("NICK", nick);
        join.setString("CHANNEL_NAME", channelName);
        put(join);
    }

    /** Closes the channel's window and leaves the channel; the last window closes the connection. */
    public void leave(GroupFrame frame) {
        Protocol leave = transcoder.newProtocol("LEAVE");
        leave.setString("CHANNEL_NAME", frame.getChannelName());
        put(leave);
        frames.remove(frame.getChannelName());
        if (activeGroupFrame == frame) {
            activeGroupFrame = frames.isEmpty() ? null : frames.values().iterator().next();
        }
        frame.dispose();
        propertySupport.firePropertyChange("LEAVE_GROUP", frame, null);
        if (frames.isEmpty()) {
            try {
                socket.close();
            } catch (IOException e) {
                debug(e);
            }
        }
    }

    /** Sends a line typed in a channel. */
    public void send(String channelName, String text) {
        Protocol msg = transcoder.newProtocol("MSG");
        msg.setString("CHANNEL_NAME", channelName);
        msg.setString("TEXT", text);
        put(msg);
    }

    /**
     * Runs a command as if clicked in the text panel: client-side commands and registered applet
     * commands here, all others go to the server in the window's channel.
     */
    public void visitMe(Object source, Window window, TextPanel panel, String command, boolean unused) {
        if (command.startsWith("/doubleaction ")) {
            for (String part : command.substring(14).split("\\\\\\|")) {
                visitMe(source, window, panel, part.trim(), unused);
            }
            return;
        }
        String name = command.startsWith("/") ? command.substring(1).split(" ", 2)[0] : "";
        String argString = command.length() > name.length() + 2 ? command.substring(name.length() + 2) : "";
        String[] args = argString.split(" ", 2);
        if (name.equals("playsound")) {
            play(argString);
            return;
        }
        AppletCommandObserver observer = appletCommandObservers.get(name);
        Frame frame = window instanceof Frame ? (Frame) window : null;
        if (observer != null && observer.handle(name, argString, args[0], frame, args.length > 1 ? args[1] : "")) {
            return;
        }
        GroupFrame target = window instanceof GroupFrame ? (GroupFrame) window : activeGroupFrame;
        if (target != null) {
            target.sendMsg(command, false, true);
        }
    }

    public void addAppletCommandObserver(String command, AppletCommandObserver observer) {
        appletCommandObservers.put(command, observer);
    }

    public void removeAppletCommandObserver(String command, AppletCommandObserver observer) {
        appletCommandObservers.remove(command, observer);
    }

    @Override
    public GroupFrame getActiveGroupFrame() {
        return activeGroupFrame;
    }

    void setActiveGroupFrame(GroupFrame frame) {
        activeGroupFrame = frame;
    }

    public GroupFrame getGroupFrame(String channelName) {
        return frames.get(channelName);
    }

    @Override
    public EventObservers getEventObservers() {
        return eventObservers;
    }

    // ---- images, sounds, fonts ----

    @Override
    public synchronized KImage getImageFromCacheOrInitAsyncLoading(String path, ImageObserver observer) {
        KImage image = images.computeIfAbsent(path, KImage::load);
        if (observer != null) {
            image.prepare(observer);
        }
        return image;
    }

    @Override
    public KImage getImage(String path) {
        return getImageFromCacheOrInitAsyncLoading(path, null);
    }

    @Override
    public synchronized AudioClip getSound(String path) {
        return sounds.computeIfAbsent(path, this::loadSound);
    }

    @Override
    public AudioClip getDiscreteSound(String path) {
        return loadSound(path);
    }

    private AudioClip loadSound(String path) {
        String name = path.replaceFirst("\\.\\.\\.[^/]*(\\.[^.]+)$", "$1");
        File file = new File(System.getProperty("chat.sounds", "sounds"), name);
        try {
            if (file.isFile()) {
                return Applet.newAudioClip(file.toURI().toURL());
            }
        } catch (MalformedURLException e) {
            debug(e);
        }
        return new AudioClip() {
            public void play() {
            }

            public void loop() {
            }

            public void stop() {
            }
        };
    }

    @Override
    public void play(String path) {
        getSound(path).play();
    }

    public void stopSound(String path) {
        getSound(path).stop();
    }

    @Override
    public Font getFont(String pathOrFamily, boolean bold, boolean italic, int size) {
        return fontCache(pathOrFamily).getFont(bold, italic, size);
    }

    @Override
    public Font getFont(String pathOrFamily, boolean bold, boolean italic, int size, FontLoadObserver observer) {
        return getFont(pathOrFamily, bold, italic, size);
    }

    private synchronized FontCache fontCache(String pathOrFamily) {
        return fonts.computeIfAbsent(pathOrFamily, key -> {
            File file = new File(System.getProperty("chat.fonts", "fonts"), key.replaceFirst("^fonts/", ""));
            try {
                if (file.isFile()) {
                    return new FontCache(Font.createFont(Font.TRUETYPE_FONT, file));
                }
            } catch (Exception e) {
                debug(e);
            }
            return new FontCache(new Font(key.contains("/") ? Font.SANS_SERIF : key, Font.PLAIN, 12));
        });
    }
}
