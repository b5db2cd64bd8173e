/*
 * Connects to the chat server, reads its protocols on a background thread and hands each to the
 * Swing event thread, where receive offers it first to the registered event observers and then
 * routes it by name to the channel window it names. Channel windows are kept by channel name in
 * join order: the first JOINED for a channel creates the window and makes it active, and leave
 * drops it and closes the socket once none remain. FEATURE and NICKEFFECT messages build effects
 * and nick-list painters by name, and later messages feed them new parameters. Joins, leaves,
 * typed lines and commands all leave through put; visitMe handles a few commands on the client and
 * sends the rest to the server. Images, sounds and fonts are cached by path on first request, and
 * a missing sound or font file falls back to a silent clip or a logical font.
 */
package base;

import base.event.EventObservers;
import base.hyperlist.HyperListContent;
import base.module.FontCache;
import base.module.Protocol;
import base.module.ProtocolTranscoder;
import base.module.Server;
import base.smileyfeatures.NickAlienPainter;
import unnamed.BedOfRosesEffect;
import unnamed.BeerCase;
import unnamed.BunnyEarsNickPainter;
import unnamed.ButterflyEffectPainter;
import unnamed.ButterflyIconPainter;
import unnamed.ChannelStarSprite;
import unnamed.CloudNickPainter;
import unnamed.CoconutGameSprite;
import unnamed.CoffeeBreakSprite;
import unnamed.ConfettiEffect;
import unnamed.CrownNickPainter;
import unnamed.DancingNickPainter;
import unnamed.FairyLightsNickPainter;
import unnamed.FireflyEffect;
import unnamed.FireworksEffect;
import unnamed.GenderNickPainter;
import unnamed.GoldNickEffectPainter;
import unnamed.GreyNickPainter;
import unnamed.HanamiFlowerPainter;
import unnamed.HaufenNickPainter;
import unnamed.HeartNickPainter;
import unnamed.HeartyNickPainter;
import unnamed.IceFadeNickPainter;
import unnamed.IvyStatePainter;
import unnamed.KissNickPainter;
import unnamed.LetItSnowSprite;
import unnamed.LoveNickPainter;
import unnamed.MusicAnalyzerPainter;
import unnamed.NeonPainter;
import unnamed.NickHatPainter;
import unnamed.NickKissSprite;
import unnamed.PetWalk;
import unnamed.Platform;
import unnamed.Polonaise;
import unnamed.RainbowNickIconPainter;
import unnamed.RainbowNickPainter;
import unnamed.RainbowWaveNickPainter;
import unnamed.RoseNickPainter;
import unnamed.ShamrockEffect;
import unnamed.ShowbizLightNickPainter;
import unnamed.SlapPicSprite;
import unnamed.SmileyConverterWindow;
import unnamed.SmileyTableNickPainter;
import unnamed.SoapBubbleSprite;
import unnamed.StarBracketNickPainter;
import unnamed.StarrySkySprite;
import unnamed.StarsOverNickPainter;
import unnamed.StonehengeSprite;
import unnamed.SurferSprite;
import unnamed.TimeUtils;
import unnamed.TowelPainter;
import unnamed.UnicornNickPainter;
import unnamed.WallstreetFeature;
import unnamed.WaterbombPainter;
import unnamed.WitchFlightFeature;
import unnamed.WobblePainter;

import javax.swing.SwingUtilities;
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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
    /**
     * Port that main uses when the chat.port system property is not set.
     */
    public static final int DEFAULT_PORT = 4711;
    /**
     * Static and keyed on the class, so it is shared by every instance; listeners get CONNECTED
     * (true on connect, false on loss), JOIN_GROUP with the new window as new value, and
     * LEAVE_GROUP with the closed window as old value.
     */
    public static final PropertyChangeSupport propertySupport = new PropertyChangeSupport(GroupChat.class);

    private final String nick;
    private final String host;
    private final int port;
    /**
     * Replaced on each successful connect; reconnect checks isClosed on it to decide whether to
     * open a new connection.
     */
    private Socket socket;
    /**
     * Reader and writer of the current socket; put and the join, leave and send builders depend on
     * it, so they need connect to have run.
     */
    private ProtocolTranscoder transcoder;
    private final EventObservers eventObservers = new EventObservers();
    /**
     * Open channel windows by channel name; the LinkedHashMap keeps join order, which leave uses
     * to pick the next active window.
     */
    private final Map<String, GroupFrame> frames = new LinkedHashMap<>();
    /**
     * Images by path, filled on first request by getImageFromCacheOrInitAsyncLoading.
     */
    private final Map<String, KImage> images = new HashMap<>();
    private final Map<String, AudioClip> sounds = new HashMap<>();
    private final Map<String, FontCache> fonts = new HashMap<>();
    /**
     * Client commands by name without the slash, consulted by visitMe before a command goes to the
     * server; a later add under the same name replaces the earlier observer.
     */
    private final Map<String, AppletCommandObserver> appletCommandObservers = new HashMap<>();
    /**
     * Window that commands go to when they come from a non-channel window; set on each new join,
     * moved on leave, null when no window is open.
     */
    private GroupFrame activeGroupFrame;
    /** The open converter window, or null. */
    SmileyConverterWindow sfConverter;
    /** The channel the converter was opened from, which "Neu verbinden" joins again. */
    private String sfConverterChannel;
    /** The timer names (key, channel, nick) of the nicks whose nickalien effect went and that still fade out. */
    private final Set<String> fadingOut = new HashSet<>();

    /**
     * Connects at once, so a failing host or port throws here and no instance results.
     */
    public GroupChat(String host, int port, String nick) throws IOException {
        this.nick = nick;
        this.host = host;
        this.port = port;
        connect();
    }

    private void connect() throws IOException {
        // Socket and transcoder are built into locals and only then stored, so a failure while
        // getting the streams leaves the previous fields unchanged.
        Socket connection = new Socket(host, port);
        ProtocolTranscoder in = new ProtocolTranscoder(connection.getInputStream(), connection.getOutputStream());
        socket = connection;
        transcoder = in;
        // The reader thread gets this connection and transcoder as arguments, so after a reconnect
        // an older thread closes only its own socket when it ends.
        new Thread(() -> readLoop(connection, in), "chat-reader").start();
        // Old value false and new value true; PropertyChangeSupport fires only when they differ,
        // so listeners see every connect.
        propertySupport.firePropertyChange("CONNECTED", false, true);
    }

    public static void main(String[] args) throws IOException {
        // Nick and channel are both required; without them the process exits with status 2 before
        // any connection is tried.
        if (args.length < 2) {
            System.err.println("usage: java -cp target/classes base.GroupChat NICK CHANNEL");
            System.exit(2);
        }
        String host = System.getProperty("chat.host", "localhost");
        // Integer.getInteger returns the default as well when the property is set but is not a
        // number.
        int port = Integer.getInteger("chat.port", DEFAULT_PORT);
        // The constructor connects; join only sends JOIN, and the window appears when the server's
        // JOINED comes back through receive.
        new GroupChat(host, port, args[0]).join(args[1]);
    }

    public static void debug(Throwable t) {
        t.printStackTrace();
    }

    /** The window the component lies in, or its outermost container. */
    public static Container getTopParent(Component component) {
        // A component that is not a container starts from its parent, so a component outside any
        // container gives null.
        Container top = component instanceof Container ? (Container) component : component.getParent();
        // Climbs until it reaches a Window or a container with no parent; for example, a button in
        // a panel in a frame yields the frame.
        while (top != null && !(top instanceof Window) && top.getParent() != null) {
            top = top.getParent();
        }
        return top;
    }

    public String getNick() {
        return nick;
    }

    // ---- connection ----

    private void readLoop(Socket connection, ProtocolTranscoder in) {
        // The read blocks on the socket; the loop ends only when read throws.
        try {
            while (true) {
                Protocol protocol = in.read();
                // Each protocol is passed to the Swing event thread, so receive and the windows it
                // touches run there, in arrival order.
                SwingUtilities.invokeLater(() -> receive(protocol));
            }
        } catch (IOException | ClassNotFoundException e) {
            // closed, so that "Neu verbinden" connects again
            close(connection);
            // The loss notice is queued like incoming protocols, so it comes after any protocols
            // already waiting.
            SwingUtilities.invokeLater(this::connectionLost);
        }
    }

    private void connectionLost() {
        // Prints the same notice into each open channel window.
        for (GroupFrame frame : frames.values()) {
            frame.ta.print("°R°_Verbindung verloren_");
        }
        // Old value true and new value false, so listeners receive it as a change.
        propertySupport.firePropertyChange("CONNECTED", true, false);
    }

    /**
     * A failure to close is only printed; callers carry on as if the socket were closed.
     */
    private static void close(Socket connection) {
        try {
            connection.close();
        } catch (IOException e) {
            debug(e);
        }
    }

    /** "Neu verbinden": connects again when the connection is down and joins the converter's channel again. */
    private void reconnect() {
        try {
            // A closed socket means the read loop has ended; an open one is kept, and only the
            // join is sent again.
            if (socket.isClosed()) {
                connect();
            }
            join(sfConverterChannel);
        } catch (IOException e) {
            debug(e);
        }
    }

    /** Hands a protocol from the server to its observers, then to the channel it names. */
    void receive(Protocol p) {
        // An observer that reports the event as handled stops it here, before any window sees it.
        if (eventObservers.fire(p.getName(), p)) {
            return;
        }
        // Looked up before the switch; it is null when no window for that channel is open, which
        // most cases below check before acting.
        GroupFrame frame = frames.get(p.getString("CHANNEL_NAME"));
        switch (p.getName()) {
            case "JOINED":
                // A repeated JOINED for a channel whose window is already open does nothing.
                if (frame == null) {
                    frame = new GroupFrame(this, p.getString("CHANNEL_NAME"));
                    frames.put(frame.getChannelName(), frame);
                    // The new window becomes active and gets a fresh background star sprite before
                    // it is shown; then JOIN_GROUP listeners receive it as the new value.
                    activeGroupFrame = frame;
                    channelStars(frame, true);
                    frame.setVisible(true);
                    propertySupport.firePropertyChange("JOIN_GROUP", null, frame);
                }
                break;
            case "MEMBERS":
                if (frame != null) {
                    // Replaces the whole nick list with the server's array.
                    frame.hyperList.inhalt.setItems(new Vector<String>(p.getArray("NICKS")));
                }
                break;
            case "JOIN_REFUSED":
                // no window to show it in
                System.err.println(p.getString("TEXT"));
                // A refusal while no window is open leaves nothing to keep the connection for;
                // closing it ends the read loop.
                if (frames.isEmpty()) {
                    close(socket);
                }
                break;
            case "LINE":
                if (frame != null) {
                    frame.ta.print(p.getString("TEXT"));
                }
                break;
            case "FEATURE":
                if (frame != null) {
                    // PARAMS becomes the feature's parameter table; an unknown name builds
                    // nothing.
                    startFeature(frame, p.getString("NAME"), (Hashtable) p.getObject("PARAMS"));
                }
                break;
            case "FEATURE_UPDATE":
                if (frame != null) {
                    updateFeature(frame, p.getString("NAME"), (Hashtable) p.getObject("PARAMS"));
                }
                break;
            case "COCONUT_END":
                // the game is over: it gets the "close" action that ends it
                if (frame != null && frame.ta.getFeature("Coconut") != null) {
                    ((CoconutGameSprite) frame.ta.getFeature("Coconut")).actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "close"));
                }
                break;
            case "SF_CONVERTER_OPEN":
                // A second open closes the earlier converter window first, so only the newest one
                // stays referenced.
                if (sfConverter != null) {
                    sfConverter.close();
                }
                sfConverter = new SmileyConverterWindow(this, p);
                // Kept so that reconnect can join this channel again.
                sfConverterChannel = p.getString("CHANNEL_NAME");
                break;
            case "SF_CONVERTER_RESULT":
                // Results and messages are dropped while no converter is open.
                if (sfConverter != null) {
                    sfConverter.startProcessing(p);
                }
                break;
            case "SF_CONVERTER_MESSAGE":
                if (sfConverter != null) {
                    sfConverter.showMessage(p);
                }
                break;
            case "NICKEFFECT":
                if (frame != null) {
                    // MARKINGS is the effect's full nick-to-value map for the channel, which
                    // replaces the previous one.
                    setNickEffect(frame, p.getString("KEY"), (Map<String, String>) p.getObject("MARKINGS"));
                }
                break;
            case "STARS":
                if (frame != null) {
                    // With false, channelStars only makes a sprite when none is running, for
                    // example after one has ended; rebuildStars then gets the star type and the
                    // table built from the protocol.
                    channelStars(frame, false).rebuildStars(p.getByte("STAR_TYPE"), ChannelStarSprite.toStarTable(p));
                }
                break;
            case "STAR_ADD":
                if (frame != null) {
                    // The STAR sub-protocol is passed both as the FROMNICK/TONICK table and as
                    // itself.
                    channelStars(frame, false).applyStarUpdate(p.getByte("STAR_TYPE"), starTable(p.get("STAR")), p.get("STAR"));
                }
                break;
            case "STAR_REMOVE":
                if (frame != null) {
                    // Uses the same nick table as an add, built from the STAR sub-protocol.
                    channelStars(frame, false).restoreStars(starTable(p.get("STAR")), p.getByte("STAR_TYPE"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Makes the nick-list painter of that key for the channel's list,
     * with its constructor's arguments; null for a key it does not know.
     */
    private SpecialHyperlistEntryPainterNG newPainter(GroupFrame frame, String key) {
        HyperList list = frame.hyperList;
        // Keys match exactly and are case-sensitive; for example, "snownick" gives a
        // CloudNickPainter, and an unlisted key gives null, which setNickEffect treats as nothing
        // to do.
        switch (key) {
            case "nickbunny":
                return new BunnyEarsNickPainter(this, list);
            case "snownick":
                return new CloudNickPainter(this, list);
            case "crownnick":
                return new CrownNickPainter(this, list);
            case "fairylights":
                return new FairyLightsNickPainter(this, list);
            case "vknick":
                return new GenderNickPainter(this, list);
            case "goldennick":
                return new GoldNickEffectPainter(this, list);
            case "greynick":
                return new GreyNickPainter(this, list);
            case "hanami":
                return new HanamiFlowerPainter(this, list);
            case "pileofshitnick":
                return new HaufenNickPainter(this, list);
            case "frozennick":
                return new IceFadeNickPainter(this, list);
            case "ivy":
                return new IvyStatePainter(this, list);
            case "nickkiss":
                return new KissNickPainter(this, list);
            case "musicnick":
                return new MusicAnalyzerPainter(this, list);
            case "channelclown":
                return new NickHatPainter(this, list);
            case "rainbowprefix":
                return new RainbowNickIconPainter(this, list);
            case "colorchangenick":
                return new RainbowNickPainter(this, list);
            case "starnick":
                return new StarBracketNickPainter(this, list);
            case "butterflyheartnick":
                return new ButterflyEffectPainter(this, list);
            case "butterflynick":
                return new ButterflyIconPainter(this, list);
            case "nickdancing":
                return new DancingNickPainter(this, list);
            case "nickbiglove":
                return new HeartNickPainter(this, list);
            case "nickhearty":
                return new HeartyNickPainter(this, list);
            case "lovenick":
                return new LoveNickPainter(this, list);
            case "nickneon":
                return new NeonPainter(this, list);
            case "nickalien":
                return new NickAlienPainter(this, list);
            case "rainbowwaves":
                return new RainbowWaveNickPainter(this, list);
            case "rosenick":
                return new RoseNickPainter(this, list);
            case "showbiznick":
                return new ShowbizLightNickPainter(this, list);
            case "smileynick":
                return new SmileyTableNickPainter(this, list);
            case "starsovernick":
                return new StarsOverNickPainter(this, list);
            case "nicklisttowel":
                return new TowelPainter(this, list);
            case "beaunicorn":
                return new UnicornNickPainter(this, list);
            case "nicksplash":
                return new WaterbombPainter(this, list);
            case "nickmirror":
                // This painter is the one built without the list.
                return new WobblePainter(this);
            default:
                return null;
        }
    }

    /**
     * The server's map (nick -> value) of one effect in the channel: the painter of that key gets
     * it through setNicks (built on first use) and is told of each nick that came, changed or went.
     */
    void setNickEffect(GroupFrame frame, String key, Map<String, String> markings) {
        HyperListContent list = frame.hyperList.inhalt;
        // A painter is built on first use of a key and registered with the list, so later calls
        // reuse it and keep its state.
        SpecialHyperlistEntryPainterNG painter = list.getPainter(key);
        if (painter == null) {
            painter = newPainter(frame, key);
            if (painter == null) {
                return;
            }
            list.addPainter(key, painter);
        }
        Map<String, String> current = list.getMarkings(key);
        // The old values are copied before the map is cleared and refilled, so the changes can be
        // found afterwards.
        Map<String, String> old = new HashMap<>(current);
        current.clear();
        current.putAll(markings);
        painter.setNicks(current);
        // Union of old and new nicks; for example, old {a=1, b=1} and new {b=2, c=1} call the
        // change hook for a (went, value null), b (changed) and c (came).
        Set<String> nicks = new HashSet<>(old.keySet());
        nicks.addAll(current.keySet());
        for (String nick : nicks) {
            // A nick that is still fading out is passed again even when its value is unchanged, so
            // a nickalien nick given back during its fade is made visible and its timer cancelled.
            if (!Objects.equals(old.get(nick), current.get(nick)) || fadingOut.contains(fadeName(frame, key, nick))) {
                nickEffectChanged(frame, key, painter, nick, current.get(nick), old.get(nick));
            }
        }
        // A single repaint after all hooks have run.
        list.repaint();
    }

    /** The name of the timer, and of the entry in fadingOut, of a nick that fades out in the channel. */
    private static String fadeName(GroupFrame frame, String key, String nick) {
        // Key, channel and nick joined by spaces, for example "nickalien lobby anna", so the same
        // nick fades separately per channel and per effect.
        return key + " " + frame.getChannelName() + " " + nick;
    }

    /**
     * The painter's own configuration calls for a nick whose effect came or changed (value) or
     * went (value null), by key.
     */
    private void nickEffectChanged(GroupFrame frame, String key, SpecialHyperlistEntryPainterNG painter, String nick, String value, String oldValue) {
        // Only the keys listed here have a hook; smileynick removes the nick's smiley on every
        // change, whether the nick came, changed or went.
        switch (key) {
            case "snownick":
                if (value == null) {
                    ((CloudNickPainter) painter).forgetStartTime(nick);
                }
                break;
            case "nickdancing":
                // value "x:target": the nick dances towards the target; two nicks that target
                // each other dance as a pair
                if (value == null) {
                    ((DancingNickPainter) painter).removeNick(nick);
                } else {
                    ((DancingNickPainter) painter).setNickText(nick, value);
                    ((DancingNickPainter) painter).pairNicks(nick, value.substring(value.indexOf(':') + 1));
                }
                break;
            case "nickalien":
                // a nick whose effect went stays in the map, with its channel, while the painter
                // fades it out over its second; then it is plain. Given again, it fades in.
                String fade = fadeName(frame, key, nick);
                // The list's map for this key; the nick is put back into it so that it stays
                // painted while fading.
                Map<String, String> markings = frame.hyperList.inhalt.getMarkings(key);
                if (value == null) {
                    markings.put(nick, oldValue);
                    // Set.add returns false when a fade for this nick is already running, so a
                    // repeated loss starts no second timer.
                    if (fadingOut.add(fade)) {
                        ((NickAlienPainter) painter).setInvisibleNick(nick);
                        // After 1000 ms the nick leaves both the set and the map and the list
                        // repaints; the timer's name lets the branch below cancel it.
                        Platform.scheduleNamed(1000, fade, () -> {
                            fadingOut.remove(fade);
                            markings.remove(nick);
                            frame.hyperList.inhalt.repaint();
                        });
                    }
                } else {
                    // Given back while fading: the pending removal is cancelled, so the nick stays
                    // in the map.
                    fadingOut.remove(fade);
                    Platform.cancelTimer(fade);
                    ((NickAlienPainter) painter).setVisibleNick(nick);
                }
                break;
            case "nickbiglove":
                // value "front": the hearts fly in front of the nick, else behind it
                if (value != null) {
                    ((HeartNickPainter) painter).setDrawAfterText(nick, value.equals("front"));
                }
                break;
            case "smileynick":
                ((SmileyTableNickPainter) painter).removeSmiley(nick);
                break;
            default:
                break;
        }
    }

    /**
     * The channel's background sprite (stars, hearts, post-its) with the window as its pop-up
     * host; made on join, fresh, and again when one that ended gets items.
     */
    private ChannelStarSprite channelStars(GroupFrame frame, boolean fresh) {
        // The sprite is stored in the text panel under its NAME, so each channel window has one;
        // fresh matters only when a new sprite is made, and only the JOINED branch passes true.
        ChannelStarSprite stars = (ChannelStarSprite) frame.ta.getFeature(ChannelStarSprite.NAME);
        if (stars == null) {
            Hashtable<String, String> params = new Hashtable<>();
            params.put("CHANNEL_NAME", frame.getChannelName());
            stars = new ChannelStarSprite(this, params, frame.ta, frame, frame, fresh);
            frame.ta.addFeature(stars);
        }
        return stars;
    }

    /** A background item's nicks as the star sprite looks them up: FROMNICK its TEXT, TONICK its CONTENT. */
    private static Hashtable<String, String> starTable(Protocol star) {
        // Maps TEXT to FROMNICK and CONTENT to TONICK, as the star sprite reads them.
        Hashtable<String, String> table = new Hashtable<>();
        table.put("FROMNICK", star.getString("TEXT"));
        table.put("TONICK", star.getString("CONTENT"));
        return table;
    }

    /** Makes the feature of that name with its constructor's arguments; null for a name it does not know. */
    private TimeUtils newFeature(GroupFrame frame, String name, Hashtable params) {
        // Each feature takes its own argument order; Confetti, StarrySky and NickKiss get no text
        // panel.
        switch (name) {
            case "Pyro":
                return new FireworksEffect(this, params, frame.ta, frame);
            case "BedOfRoses":
                return new BedOfRosesEffect(this, params, frame.ta, frame);
            case "BeerCase":
                return new BeerCase(this, params, frame.ta, frame);
            case "CoffeeBreak":
                return new CoffeeBreakSprite(this, params, frame.ta, frame);
            case "LetItSnow":
                return new LetItSnowSprite(this, params, frame.ta, frame);
            case "WitchFlight":
                return new WitchFlightFeature(this, params, frame.ta, frame);
            case "Confetti":
                return new ConfettiEffect(this, params);
            case "petWalk":
                return new PetWalk(this, params, frame.ta, frame);
            case "Polonaise":
                return new Polonaise(this, params, frame.ta, frame);
            case "SlapPic":
                return new SlapPicSprite(frame, this, frame.ta, params);
            case "Bubble":
                return new SoapBubbleSprite(this, params, frame.ta, frame);
            case "StarrySky":
                return new StarrySkySprite(this, params, frame);
            case "Stonehenge":
                return new StonehengeSprite(this, params, frame.ta, frame);
            case "Surfer":
                return new SurferSprite(this, params, frame.ta, frame);
            case "NickKiss":
                // Puts the nick list into the caller's table, which startFeature checks to add
                // this sprite to the list instead of the text panel.
                params.put("HyperList", frame.hyperList);
                return new NickKissSprite(this, params);
            case "Wallstreet":
                return new WallstreetFeature(this, frame.ta, params);
            case "Shamrock":
                // Only the named string parameter is passed, not the table.
                return new ShamrockEffect(frame, this, frame.ta, (String) params.get("line"));
            case "Fireflies":
                return new FireflyEffect(frame, this, frame.ta, (String) params.get("nick"));
            case "Coconut":
                // All four values are parsed from strings; a missing or non-numeric one throws
                // NumberFormatException out of receive.
                return new CoconutGameSprite(frame, this, frame.ta, Integer.parseInt((String) params.get("seed")),
                        Integer.parseInt((String) params.get("durationMS")), Integer.parseInt((String) params.get("numCoconuts")),
                        Integer.parseInt((String) params.get("difficulty")));
            default:
                return null;
        }
    }

    /** Starts the feature of that name in the channel's text panel, or over its nick list (NickKiss). */
    void startFeature(GroupFrame frame, String name, Hashtable params) {
        TimeUtils feature = newFeature(frame, name, params);
        // Identity check against this window's list; NickKiss puts it into params, and any feature
        // without it goes to the text panel.
        if (feature != null && params.get("HyperList") == frame.hyperList) {
            frame.hyperList.inhalt.addFeature(feature);
        } else if (feature != null) {
            frame.ta.addFeature(feature);
        }
    }

    /** Hands new parameters to the running feature of that name; starts it when none runs. */
    void updateFeature(GroupFrame frame, String name, Hashtable params) {
        // Looks the feature up by name among the text panel's features; with none there, the
        // update starts one with these parameters.
        TimeUtils running = frame.ta.getFeature(name);
        if (running == null) {
            startFeature(frame, name, params);
            return;
        }
        // A running feature whose name is not listed ignores the update.
        switch (name) {
            case "Polonaise":
                ((Polonaise) running).addPassenger(params);
                break;
            case "BeerCase":
                ((BeerCase) running).updateBeerCount(params);
                break;
            case "CoffeeBreak":
                // the coffee is ready: the machine serves; later updates bring the cups left
                if ("machineClick".equals(params.get("type"))) {
                    ((CoffeeBreakSprite) running).onMachineClicked(params);
                } else {
                    ((CoffeeBreakSprite) running).applyState(params);
                }
                break;
            case "LetItSnow":
                ((LetItSnowSprite) running).spawnFlakes(params);
                break;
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
        // A write failure is only printed, and the caller is not told.
        try {
            transcoder.write(protocol);
        } catch (IOException e) {
            debug(e);
        }
    }

    public void join(String channelName) {
        // The window comes later with the server's JOINED, or the server answers with
        // JOIN_REFUSED.
        Protocol join = transcoder.newProtocol("JOIN");
        join.setString("NICK", nick);
        join.setString("CHANNEL_NAME", channelName);
        put(join);
    }

    /** Closes the channel's window and leaves the channel; the last window closes the connection. */
    public void leave(GroupFrame frame) {
        // LEAVE is sent before the window goes, while the socket is still open.
        Protocol leave = transcoder.newProtocol("LEAVE");
        leave.setString("CHANNEL_NAME", frame.getChannelName());
        put(leave);
        frames.remove(frame.getChannelName());
        if (activeGroupFrame == frame) {
            // Falls back to the earliest-joined window still open, by the map's insertion order.
            activeGroupFrame = frames.isEmpty() ? null : frames.values().iterator().next();
        }
        frame.dispose();
        propertySupport.firePropertyChange("LEAVE_GROUP", frame, null);
        // Closing the socket ends the read loop, whose loss handling then fires CONNECTED as false
        // to listeners.
        if (frames.isEmpty()) {
            close(socket);
        }
    }

    /** Sends a line typed in a channel. */
    public void send(String channelName, String text) {
        // Sends channel and text as typed; commands from visitMe go through the window's sendMsg
        // instead.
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
            // a link's markup has turned the "\|" between the commands into "|" already
            for (String part : command.substring(14).split("\\\\?\\|")) {
                visitMe(source, window, panel, part.trim(), unused);
            }
            return;
        }
        // The name is the first word after the slash; text without a slash gets an empty name and
        // falls through to the server.
        String name = command.startsWith("/") ? command.substring(1).split(" ", 2)[0] : "";
        // Skips the slash, the name and one space: "/playsound ding.wav" gives argString
        // "ding.wav", while "/playsound" alone gives an empty one.
        String argString = command.length() > name.length() + 2 ? command.substring(name.length() + 2) : "";
        // args[0] is the first word and args[1] the rest, when there is a rest.
        String[] args = argString.split(" ", 2);
        if (name.equals("reconnect")) {
            reconnect();
            return;
        }
        if (name.equals("playsound")) {
            play(argString);
            return;
        }
        if (name.equals("tp-showgrp") && panel != null) {
            // The argument must be a whole number; any other text throws NumberFormatException.
            panel.showDisplayGroup(Integer.parseInt(argString.trim()));
            return;
        }
        AppletCommandObserver observer = appletCommandObservers.get(name);
        Frame frame = window instanceof Frame ? (Frame) window : null;
        // An observer that returns false lets the command go on to the server.
        if (observer != null && observer.handle(name, argString, args[0], frame, args.length > 1 ? args[1] : "")) {
            return;
        }
        // The channel window the command came from, or else the active window; with neither,
        // nothing is sent.
        GroupFrame target = window instanceof GroupFrame ? (GroupFrame) window : activeGroupFrame;
        if (target != null) {
            target.sendMsg(command, false, true);
        }
    }

    /** Forgets the converter window, which has closed. */
    public void removeSFConverter() {
        // After this, converter results and messages are dropped until another converter opens.
        sfConverter = null;
    }

    public void addAppletCommandObserver(String command, AppletCommandObserver observer) {
        appletCommandObservers.put(command, observer);
    }

    public void removeAppletCommandObserver(String command, AppletCommandObserver observer) {
        // The two-argument remove drops the entry only while it still maps to this observer, so
        // removing one that was replaced keeps the newer observer.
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

    /**
     * The current map (nick -> value) of the nick-list effect of that key in the active channel;
     * empty when the effect is on no nick there.
     */
    public Map<String, String> getNicklistMarkings(String key) {
        // When no window is active or the list has no map for the key, a new empty map is returned
        // and not stored, so writes to it change nothing.
        Map<String, String> markings = activeGroupFrame == null ? null : activeGroupFrame.hyperList.inhalt.getMarkings(key);
        return markings == null ? new HashMap<String, String>() : markings;
    }

    @Override
    public EventObservers getEventObservers() {
        return eventObservers;
    }

    // ---- images, sounds, fonts ----

    @Override
    public synchronized KImage getImageFromCacheOrInitAsyncLoading(String path, ImageObserver observer) {
        // KImage.load runs once per path under this object's lock, and later calls share the
        // cached image.
        KImage image = images.computeIfAbsent(path, KImage::load);
        if (observer != null) {
            // With an observer, prepare is called on every request, not only the first.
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
        // loadSound does not return null, so a missing file is cached as a silent clip and is not
        // looked up again.
        return sounds.computeIfAbsent(path, this::loadSound);
    }

    @Override
    public AudioClip getDiscreteSound(String path) {
        // Builds a new clip on each call and bypasses the cache, so each caller gets its own clip
        // object.
        return loadSound(path);
    }

    private AudioClip loadSound(String path) {
        // Removes a "..." and everything after it up to the extension: "a/bell...x.wav" becomes
        // "a/bell.wav".
        String name = path.replaceFirst("\\.\\.\\.[^/]*(\\.[^.]+)$", "$1");
        // Resolved under the chat.sounds folder, which by default is relative to the working
        // directory.
        File file = new File(System.getProperty("chat.sounds", "sounds"), name);
        try {
            // Only an existing regular file loads; anything else, including a bad URL, gets a clip
            // whose methods do nothing.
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
        // Goes through the cache, so a repeated path plays the same clip object.
        getSound(path).play();
    }

    public void stopSound(String path) {
        // Stops the cached clip of that path; clips from getDiscreteSound are not reached this
        // way.
        getSound(path).stop();
    }

    @Override
    public Font getFont(String pathOrFamily, boolean bold, boolean italic, int size) {
        return fontCache(pathOrFamily).getFont(bold, italic, size);
    }

    @Override
    public Font getFont(String pathOrFamily, boolean bold, boolean italic, int size, FontLoadObserver observer) {
        // The observer gets no call; the font comes from the cache at once, or is made then.
        return getFont(pathOrFamily, bold, italic, size);
    }

    private synchronized FontCache fontCache(String pathOrFamily) {
        return fonts.computeIfAbsent(pathOrFamily, key -> {
            // A leading "fonts/" is dropped and the rest is resolved under chat.fonts; for
            // example, "fonts/x.ttf" reads fonts/x.ttf by default.
            File file = new File(System.getProperty("chat.fonts", "fonts"), key.replaceFirst("^fonts/", ""));
            try {
                if (file.isFile()) {
                    // Read as TrueType; any failure is printed and falls through to the logical
                    // font.
                    return new FontCache(Font.createFont(Font.TRUETYPE_FONT, file));
                }
            } catch (Exception e) {
                debug(e);
            }
            // A key containing a slash is taken as a path and falls back to sans serif, plain,
            // size 12; any other key is used as a family name, and the result is cached either
            // way.
            return new FontCache(new Font(key.contains("/") ? Font.SANS_SERIF : key, Font.PLAIN, 12));
        });
    }
}
