/*
 * Stand-in for the chat server. The real host cannot be had; this small server does its part for
 * the client over a loopback socket: channels, member lists, chat lines and the commands listed
 * in README. It computes every answer from what it receives and what it keeps.
 *
 * Run: java -cp target/classes stubs/ChatServer.java [port]   (default port 4711)
 */

import base.GroupChat;
import base.module.Protocol;
import base.module.ProtocolTranscoder;
import unnamed.TextUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ChatServer {
    static final Map<String, Room> rooms = new LinkedHashMap<>();

    /**
     * The nick-list effects /nickeffect knows, each with the value a nick gets when the command
     * names none (README lists what the values mean).
     */
    static final Map<String, String> NICK_EFFECTS = new LinkedHashMap<>();

    static {
        for (String key : new String[] {"nickbunny", "snownick", "fairylights", "goldennick", "greynick", "hanami",
                "pileofshitnick", "frozennick", "nickkiss", "musicnick", "channelclown", "rainbowprefix",
                "colorchangenick", "starnick"}) {
            NICK_EFFECTS.put(key, "1");
        }
        NICK_EFFECTS.put("crownnick", "1");
        NICK_EFFECTS.put("vknick", "1");
        NICK_EFFECTS.put("ivy", "0:1");
        // $SENDER stands for the nick of who gave the command, $CHANNEL for the channel's name
        for (String key : new String[] {"butterflyheartnick", "butterflynick", "lovenick"}) {
            NICK_EFFECTS.put(key, "$SENDER");
        }
        NICK_EFFECTS.put("nickdancing", "x:$SENDER");
        NICK_EFFECTS.put("nickalien", "$CHANNEL");
        NICK_EFFECTS.put("nickbiglove", "back");
        NICK_EFFECTS.put("rosenick", "255,0,0");
        NICK_EFFECTS.put("showbiznick", "light");
        NICK_EFFECTS.put("smileynick", "smileys/smile.gif");
        for (String key : new String[] {"nickhearty", "nickneon", "rainbowwaves", "starsovernick", "nicklisttowel",
                "beaunicorn", "nicksplash", "nickmirror"}) {
            NICK_EFFECTS.put(key, "1");
        }
    }

    /** One connected client. */
    static class Client {
        final Socket socket;
        final ProtocolTranscoder transcoder;
        String nick;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.transcoder = new ProtocolTranscoder(socket.getInputStream(), socket.getOutputStream());
        }

        void send(Protocol p) {
            try {
                transcoder.write(p);
            } catch (IOException e) {
                // the reader thread notices the closed socket and removes the client
            }
        }
    }

    /** One channel and its members, in the order they joined. */
    static class Room {
        final String name;
        final List<Client> members = new ArrayList<>();
        /** The end (epoch ms) of each feature that runs in the channel and takes updates. */
        final Map<String, Long> running = new HashMap<>();
        /** What is left of a feature's counter in the channel (beers, cups), or the flakes fallen. */
        final Map<String, Integer> counts = new HashMap<>();
        /** The nick-list effects set in the channel: per key, each nick's value. */
        final Map<String, Map<String, String>> nickEffects = new LinkedHashMap<>();
        /** The chat lines typed in the channel: when (epoch ms) and how many characters. */
        final List<long[]> activity = new ArrayList<>();
        /** The running coconut game's ids, each with its collector's nick ("" while it falls). */
        final Map<Integer, String> coconuts = new LinkedHashMap<>();
        /** The background items per kind (0 stars, 1 hearts, 2 post-its), oldest first. */
        final List<List<Protocol>> stars = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

        Room(String name) {
            this.name = name;
        }

        Client member(String nick) {
            for (Client member : members) {
                if (member.nick.equals(nick)) {
                    return member;
                }
            }
            return null;
        }

        boolean isRunning(String feature) {
            return running.getOrDefault(feature, 0L) > System.currentTimeMillis();
        }

        void broadcast(Protocol p) {
            for (Client member : members) {
                member.send(p);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : GroupChat.DEFAULT_PORT;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("stand-in chat server on " + server.getLocalSocketAddress());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        Client client = null;
        try {
            client = new Client(socket);
            while (true) {
                Protocol p = client.transcoder.read();
                synchronized (rooms) {
                    handle(client, p);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // connection closed
        } finally {
            synchronized (rooms) {
                for (Room room : new ArrayList<>(rooms.values())) {
                    leave(client, room);
                }
            }
        }
    }

    static Protocol protocol(String name, Room room) {
        Protocol p = new Protocol(name);
        p.setString("CHANNEL_NAME", room.name);
        return p;
    }

    static void handle(Client client, Protocol p) {
        Room room = rooms.get(p.getString("CHANNEL_NAME"));
        switch (p.getName()) {
            case "JOIN":
                client.nick = p.getString("NICK");
                room = rooms.computeIfAbsent(p.getString("CHANNEL_NAME"), Room::new);
                if (room.member(client.nick) != null) {
                    Protocol refused = protocol("JOIN_REFUSED", room);
                    refused.setString("TEXT", "Der Nick " + client.nick + " ist schon im Channel.");
                    client.send(refused);
                    return;
                }
                room.members.add(client);
                client.send(protocol("JOINED", room));
                sendMembers(room);
                for (String key : room.nickEffects.keySet()) {
                    client.send(nickEffects(room, key));
                }
                for (int type = 0; type < STAR_CAPS.length; type++) {
                    client.send(starList(room, type));
                }
                break;
            case "LEAVE":
                leave(client, room);
                break;
            case "COCONUT_COLLECT":
                if (room != null && room.members.contains(client)) {
                    collectCoconuts(client, room, p.getArray("COCONUT_ID"));
                }
                break;
            case "SF_CONVERTER_END":
                convertEnd(client, p);
                break;
            case "SF_CONVERTER_DOPAYOUT":
                convertPayout(client);
                break;
            case "MSG":
                if (room != null && room.members.contains(client)) {
                    String text = p.getString("TEXT");
                    if (text.startsWith("/")) {
                        command(client, room, text);
                    } else {
                        room.activity.add(new long[] {System.currentTimeMillis(), text.length()});
                        room.broadcast(line(room, "°B°_" + TextUtil.escape(client.nick) + ":_°K° " + TextUtil.escape(text)));
                    }
                }
                break;
            default:
                break;
        }
    }

    /** A command typed in a channel, or sent by the client's own code. */
    static void command(Client client, Room room, String text) {
        String[] words = text.split(" ", 2);
        String args = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "/feature":
                feature(client, room, args);
                break;
            case "/bier":
                drink(client, room, args, "BeerCase", "nrBeers", "ein Bier");
                break;
            case "/kaffeepause":
                drink(client, room, args, "CoffeeBreak", "nrCups", "einen Kaffee");
                break;
            case "/nickeffect":
                nickEffect(client, room, args);
                break;
            case "/w":
                whereIs(client, room, args);
                break;
            case "/star":
                addStar(client, room, 0, args);
                break;
            case "/heart":
                addStar(client, room, 1, args);
                break;
            case "/postit":
                addStar(client, room, 2, args);
                break;
            case "/ww":
                client.send(line(room, starsOf(room, args)));
                break;
            case "/convert":
                convert(client, room, args);
                break;
            case "/h":
                client.send(line(room, help(client, args)));
                break;
            case "/code":
                client.send(line(room, code(client, args)));
                break;
            default:
                client.send(line(room, "°R°Unbekannter Befehl: " + TextUtil.escape(words[0])));
                break;
        }
    }

    /**
     * /feature NAME [key=value ...]: starts the feature in the channel with the parameters given
     * and the ones the server owns; while one that can take updates runs, it is updated instead.
     */
    static void feature(Client client, Room room, String args) {
        String[] words = args.split(" +");
        String name = words[0];
        Hashtable<String, String> params = new Hashtable<>();
        for (int i = 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq > 0) {
                params.put(words[i].substring(0, eq), words[i].substring(eq + 1));
            }
        }
        boolean update = room.isRunning(name);
        if (update && (name.equals("Coconut") || name.equals("Wallstreet"))) {
            // these take no updates
            client.send(line(room, "°R°" + TextUtil.escape(name) + " läuft schon."));
            return;
        }
        if (!featureParams(client, room, name, params, update)) {
            client.send(line(room, "°R°Unbekanntes Feature: " + TextUtil.escape(name)));
            return;
        }
        Protocol p = protocol(update ? "FEATURE_UPDATE" : "FEATURE", room);
        p.setString("NAME", name);
        p.set("PARAMS", params);
        room.broadcast(p);
        if (!update && name.equals("LetItSnow")) {
            // a new snow starts with its first snowfall
            feature(client, room, args);
        }
    }

    /**
     * Adds the parameters the server owns for the feature and notes how long it runs.
     *
     * @param update true when the feature runs in the channel already
     * @return false for a feature it does not know
     */
    static boolean featureParams(Client client, Room room, String name, Hashtable<String, String> params, boolean update) {
        switch (name) {
            case "Pyro":
            case "BedOfRoses":
            case "WitchFlight":
            case "Confetti":
                return true;
            case "petWalk":
                params.putIfAbsent("type", "DOG");
                params.put("timeleft", "30000");
                return true;
            case "BeerCase":
                if (!update) {
                    room.running.put(name, System.currentTimeMillis() + 90000);
                    room.counts.put(name, 20);
                }
                params.put("endtime", String.valueOf(room.running.get(name)));
                params.put("nrBeers", String.valueOf(room.counts.get(name)));
                return true;
            case "CoffeeBreak":
                if (!update) {
                    startCoffeeBreak(room);
                }
                params.putAll(coffeeState(room, !update || isBrewing(room)));
                return true;
            case "LetItSnow":
                if (!update) {
                    room.running.put(name, System.currentTimeMillis() + 60000);
                    // no flake has fallen yet
                    params.put("nr", "0");
                } else {
                    // a snowfall: this many more flakes fall
                    params.putIfAbsent("nr", "20");
                }
                params.put("timeleft", String.valueOf(room.running.get(name) - System.currentTimeMillis()));
                return true;
            case "Polonaise":
                if (!update) {
                    // the starter leads; the nicks given as name0, name1 ... dance behind
                    params.put("namestarter", client.nick);
                    params.put("picstarter", picture(client.nick));
                    int n = 0;
                    while (params.containsKey("name" + n)) {
                        params.put("pic" + n, picture(params.get("name" + n)));
                        n++;
                    }
                    // 30 s walk and 4 s more per dancer, as the client times it
                    room.running.put(name, System.currentTimeMillis() + 30000 + 4000L * (n + 1));
                } else {
                    // whoever sends it while the polonaise runs joins at its end
                    params.put("namejoin", client.nick);
                    params.put("picjoin", picture(client.nick));
                    room.running.put(name, room.running.get(name) + 4000);
                }
                return true;
            case "SlapPic": {
                // the slapped one's picture, shown at the line that tells of the slap
                String nick = params.containsKey("nick") ? params.get("nick") : client.nick;
                params.putIfAbsent("pic", picture(nick));
                room.broadcast(line(room, "°B°_" + TextUtil.escape(client.nick) + "_ ohrfeigt _" + TextUtil.escape(nick) + "_!"));
                return true;
            }
            case "Bubble":
                params.put("starter", client.nick);
                return true;
            case "StarrySky":
                params.putIfAbsent("text", client.nick);
                params.put("CHANNEL_NAME", room.name);
                return true;
            case "Stonehenge":
                params.putIfAbsent("txt1", client.nick);
                return true;
            case "Surfer":
                params.putIfAbsent("txt", client.nick);
                return true;
            case "NickKiss": {
                // the kiss stays on the nick as its nick-list effect once the feature has played
                String nick = params.containsKey("nick") ? params.get("nick") : client.nick;
                params.put("nick", nick);
                Map<String, String> kissed = room.nickEffects.computeIfAbsent("nickkiss", k -> new LinkedHashMap<>());
                if (room.member(nick) != null) {
                    kissed.put(nick, NICK_EFFECTS.get("nickkiss"));
                }
                room.broadcast(nickEffects(room, "nickkiss"));
                return true;
            }
            case "Shamrock":
                params.putIfAbsent("line", client.nick);
                return true;
            case "Fireflies":
                params.putIfAbsent("nick", client.nick);
                return true;
            case "Coconut":
                startCoconut(room, params);
                return true;
            case "Wallstreet":
                startWallstreet(room, params);
                return true;
            default:
                return false;
        }
    }

    static int intParam(Hashtable<String, String> params, String key, int def) {
        try {
            return params.containsKey(key) ? Integer.parseInt(params.get(key)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * A coconut game: the server picks the seed and makes the coconut ids from it as the client
     * does; the first to collect an id scores, and the score is told after the game.
     */
    static void startCoconut(Room room, Hashtable<String, String> params) {
        int seed = new Random().nextInt(1000000);
        int duration = Math.max(5000, intParam(params, "durationMS", 30000));
        int count = Math.max(1, intParam(params, "numCoconuts", 10));
        int difficulty = Math.max(2, intParam(params, "difficulty", 300));
        params.put("seed", String.valueOf(seed));
        params.put("durationMS", String.valueOf(duration));
        params.put("numCoconuts", String.valueOf(count));
        params.put("difficulty", String.valueOf(difficulty));
        room.coconuts.clear();
        Random ids = new Random(seed + 42);
        do {
            room.coconuts.put(Math.abs(ids.nextInt()), "");
        } while (room.coconuts.size() < count);
        long end = System.currentTimeMillis() + duration;
        room.running.put("Coconut", end);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (rooms) {
                    if (room.running.getOrDefault("Coconut", 0L) == end) {
                        room.running.remove("Coconut");
                        Map<String, Integer> scores = new LinkedHashMap<>();
                        for (String nick : room.coconuts.values()) {
                            if (!nick.isEmpty()) {
                                scores.merge(nick, 1, Integer::sum);
                            }
                        }
                        StringBuilder text = new StringBuilder("°B°Kokosnuss-Spiel vorbei: ");
                        for (Map.Entry<String, Integer> score : scores.entrySet()) {
                            text.append(TextUtil.escape(score.getKey())).append(' ').append(score.getValue()).append("  ");
                        }
                        room.broadcast(line(room, scores.isEmpty() ? text + "niemand hat eine gefangen." : text.toString().trim()));
                        room.broadcast(protocol("COCONUT_END", room));
                        room.coconuts.clear();
                    }
                }
            }
        }, duration + 3000);
    }

    /** COCONUT_COLLECT: each id of the running game that nobody collected yet scores for the sender. */
    static void collectCoconuts(Client client, Room room, Vector ids) {
        for (Object id : ids) {
            if ("".equals(room.coconuts.get(id))) {
                room.coconuts.put((Integer) id, client.nick);
            }
        }
    }

    /**
     * Wallstreet: every 3 s the three graphs get the channel's lines and characters of the last
     * minute and its members (scaled to pixels, the labels tell the counts); WS_KILL at the end.
     */
    static void startWallstreet(Room room, Hashtable<String, String> params) {
        long end = System.currentTimeMillis() + Math.max(5000, intParam(params, "durationMS", 60000));
        room.running.put("Wallstreet", end);
        params.put("channel", room.name);
        List<double[]> history = new ArrayList<>();
        history.add(wallstreetValues(room));
        for (int i = 0; i < 3; i++) {
            params.put("start" + (i + 1), wallstreetLabel(history.get(0), i));
            params.put("startx" + (i + 1), String.valueOf((int) history.get(0)[i]));
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (rooms) {
                    if (room.running.getOrDefault("Wallstreet", 0L) != end) {
                        cancel();
                    } else if (System.currentTimeMillis() >= end) {
                        room.running.remove("Wallstreet");
                        room.broadcast(protocol("WS_KILL", room));
                        cancel();
                    } else {
                        history.add(wallstreetValues(room));
                        if (history.size() > 40) {
                            history.remove(0);
                        }
                        Protocol p = protocol("WS_VALUES", room);
                        for (int i = 0; i < 3; i++) {
                            Protocol graph = new Protocol("WS");
                            for (double[] values : history) {
                                graph.addToArray("DOUBLEVALUE", values[i]);
                            }
                            graph.setString("LABEL", wallstreetLabel(history.get(history.size() - 1), i));
                            p.addToArray("WS", graph);
                        }
                        room.broadcast(p);
                    }
                }
            }
        }, 3000, 3000);
    }

    /** Lines of the last minute x4, members x10, characters of the last minute / 5. */
    static double[] wallstreetValues(Room room) {
        long since = System.currentTimeMillis() - 60000;
        room.activity.removeIf(entry -> entry[0] < since);
        long chars = 0;
        for (long[] entry : room.activity) {
            chars += entry[1];
        }
        return new double[] {room.activity.size() * 4.0, room.members.size() * 10.0, chars / 5.0};
    }

    static String wallstreetLabel(double[] values, int graph) {
        return graph == 0 ? (int) values[0] / 4 + " Zeilen" : graph == 1 ? (int) values[1] / 10 + " im Channel" : (int) values[2] * 5 + " Zeichen";
    }

    /** The coffee brews as long as the client's machine does, then the cups are served. */
    static final long BREW_MILLIS = 26000, SERVE_MILLIS = 90000;
    static final Timer timer = new Timer("stand-in timer", true);

    /** Fills the machine with ten cups; once brewed, every window's machine serves them. */
    static void startCoffeeBreak(Room room) {
        long end = System.currentTimeMillis() + BREW_MILLIS + SERVE_MILLIS;
        room.running.put("CoffeeBreak", end);
        room.counts.put("CoffeeBreak", 10);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (rooms) {
                    if (room.running.getOrDefault("CoffeeBreak", 0L) == end) {
                        featureUpdate(room, "CoffeeBreak", coffeeState(room, false));
                    }
                }
            }
        }, BREW_MILLIS);
    }

    static boolean isBrewing(Room room) {
        return System.currentTimeMillis() < room.running.get("CoffeeBreak") - SERVE_MILLIS;
    }

    static Hashtable<String, String> coffeeState(Room room, boolean brewing) {
        Hashtable<String, String> state = new Hashtable<>();
        state.put("type", brewing ? "machineStart" : "machineClick");
        state.put("endtime", String.valueOf(room.running.get("CoffeeBreak")));
        state.put("nrCups", String.valueOf(room.counts.get("CoffeeBreak")));
        return state;
    }

    /**
     * /bier +drink and /kaffeepause +drink, sent by a click on the beer crate or the coffee
     * machine: takes one from the running feature's counter and updates it in every window.
     */
    static void drink(Client client, Room room, String args, String feature, String key, String what) {
        if (!args.equals("+drink")) {
            client.send(line(room, "°R°Aufruf: " + (feature.equals("BeerCase") ? "/bier" : "/kaffeepause") + " +drink"));
            return;
        }
        int left = room.counts.getOrDefault(feature, 0);
        if (!room.isRunning(feature) || left <= 0) {
            client.send(line(room, "°R°Hier gibt es gerade nichts zu trinken."));
            return;
        }
        if (feature.equals("CoffeeBreak") && isBrewing(room)) {
            client.send(line(room, "°R°Der Kaffee ist noch nicht fertig."));
            return;
        }
        room.counts.put(feature, left - 1);
        Hashtable<String, String> params = new Hashtable<>();
        params.put(key, String.valueOf(left - 1));
        params.put("endtime", String.valueOf(room.running.get(feature)));
        if (left == 1 && feature.equals("CoffeeBreak")) {
            // the machine goes away once it is empty
            room.running.remove(feature);
        }
        featureUpdate(room, feature, params);
        room.broadcast(line(room, "°B°" + TextUtil.escape(client.nick) + " nimmt sich " + what + "."));
    }

    static void featureUpdate(Room room, String name, Hashtable<String, String> params) {
        Protocol p = protocol("FEATURE_UPDATE", room);
        p.setString("NAME", name);
        p.set("PARAMS", params);
        room.broadcast(p);
    }

    /**
     * /nickeffect KEY NICK [VALUE]: gives NICK the nick-list effect KEY with the value (or the
     * key's default), /nickeffect KEY NICK off takes it away; everyone in the channel gets the
     * key's new map. A nick that is not in the channel is refused.
     */
    static void nickEffect(Client client, Room room, String args) {
        String[] words = args.split(" +");
        if (words.length < 2 || !NICK_EFFECTS.containsKey(words[0])) {
            client.send(line(room, "°R°Aufruf: /nickeffect KEY NICK [WERT|off], KEY: " + TextUtil.escape(String.join(" ", NICK_EFFECTS.keySet()))));
            return;
        }
        String key = words[0];
        String nick = words[1];
        if (room.member(nick) == null) {
            client.send(line(room, "°R°" + TextUtil.escape(nick) + " ist nicht im Channel."));
            return;
        }
        Map<String, String> nicks = room.nickEffects.computeIfAbsent(key, k -> new LinkedHashMap<>());
        if (words.length > 2 && words[2].equals("off")) {
            nicks.remove(nick);
        } else {
            nicks.put(nick, words.length > 2 ? words[2] : NICK_EFFECTS.get(key).replace("$SENDER", client.nick).replace("$CHANNEL", room.name));
        }
        room.broadcast(nickEffects(room, key));
    }

    /** The channel's map of one nick-list effect: nick -> value. */
    static Protocol nickEffects(Room room, String key) {
        Protocol p = protocol("NICKEFFECT", room);
        p.setString("KEY", key);
        p.set("MARKINGS", new Hashtable<>(room.nickEffects.get(key)));
        return p;
    }

    /** How many background items of each kind (0 stars, 1 hearts, 2 post-its) a channel keeps. */
    static final int[] STAR_CAPS = {5, 2, 2};

    /**
     * /star NICK, /heart NICK, /postit TEXT: a background item of that kind from the sender. Past
     * the kind's cap the oldest goes (STAR_REMOVE) before the new one comes (STAR_ADD).
     */
    static void addStar(Client client, Room room, int type, String args) {
        // a post-it shows its text's lines between the #s
        if (args.isEmpty() || type == 2 && args.replace("#", "").isBlank()) {
            client.send(line(room, "°R°Bitte " + (type == 2 ? "einen Text" : "einen Nick") + " angeben."));
            return;
        }
        Protocol star = new Protocol("STAR");
        star.setString("LABEL", type == 0 ? photo(args, 124) : type == 1 ? photo(client.nick, 60) + ":" + photo(args, 60) : photo(client.nick, 96));
        star.setString("TEXT", client.nick);
        star.setString("CONTENT", args);
        List<Protocol> list = room.stars.get(type);
        if (list.size() >= STAR_CAPS[type]) {
            room.broadcast(starMessage("STAR_REMOVE", room, type, list.remove(0)));
        }
        list.add(star);
        room.broadcast(starMessage("STAR_ADD", room, type, star));
    }

    /**
     * The markup of a nick's photo, size pixels square, to head an item's pop-up (a blank box
     * while no pictures exist).
     */
    static String photo(String nick, int size) {
        return "°>photos/" + TextUtil.escape(nick.replace(':', '_')) + "...w_" + size + ".h_" + size + ".jpg<°";
    }

    static Protocol starMessage(String name, Room room, int type, Protocol star) {
        Protocol p = protocol(name, room);
        p.setByte("STAR_TYPE", type);
        p.set("STAR", star);
        return p;
    }

    /** The whole list of one kind, for a client that joins. */
    static Protocol starList(Room room, int type) {
        Protocol p = protocol("STARS", room);
        p.setByte("STAR_TYPE", type);
        p.set("STAR", new Vector<>(room.stars.get(type)));
        return p;
    }

    /** /ww NICK: what the channel's background holds for the nick. */
    static String starsOf(Room room, String nick) {
        int[] counts = new int[STAR_CAPS.length];
        for (int type = 0; type < counts.length; type++) {
            for (Protocol star : room.stars.get(type)) {
                if (nick.equals(star.getString(type == 2 ? "TEXT" : "CONTENT"))) {
                    counts[type]++;
                }
            }
        }
        return "°B°_" + TextUtil.escape(nick) + "_°K° " + (room.member(nick) != null ? "ist" : "ist nicht") + " in "
                + TextUtil.escape(room.name) + ": " + counts[0] + " Sterne, " + counts[1] + " Herzen, " + counts[2] + " Post-its";
    }

    /** The path under pics/ of a user's picture, the file {@link #photo} shows (a blank box while it is missing). */
    static String picture(String nick) {
        return "photos/" + nick.replace(':', '_') + ".jpg";
    }

    /** /w NICK: tells the asker in which channels NICK is online, or that NICK is not. */
    static void whereIs(Client client, Room room, String nick) {
        List<String> channels = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (r.member(nick) != null) {
                channels.add(r.name);
            }
        }
        client.send(line(room, channels.isEmpty() ? "°R°" + TextUtil.escape(nick) + " ist nicht online."
                : "°B°" + TextUtil.escape(nick) + " ist online in " + TextUtil.escape(String.join(", ", channels)) + "."));
    }

    // ---- the converter ----

    /** One kind of thing the converter takes or pays: its category, short id, name, image and worth in Diamantsplitter per unit (Knuddel: per 10 units). */
    static class Ware {
        final String category;
        final short id;
        final String name;
        final String image;
        final int worth;

        Ware(String category, int id, String name, String image, int worth) {
            this.category = category;
            this.id = (short) id;
            this.name = name;
            this.image = image;
            this.worth = worth;
        }
    }

    static final Ware[] WARES = {
            new Ware("Smiley", 1, "Grinser", "features/converter/smileys/grinser.gif", 40),
            new Ware("Smiley", 2, "Zwinkerer", "features/converter/smileys/zwinkerer.gif", 60),
            new Ware("Smiley", 3, "Sonnenbrille", "features/converter/smileys/sonnenbrille.gif", 120),
            new Ware("Diamantsplitter", 1, "Diamantsplitter", "features/converter/diamantsplitter.gif", 1),
            new Ware("Knuddel", 1, "Knuddel", "features/converter/knuddel.gif", 1),
            new Ware("Asche", 1, "Asche", "features/converter/asche.gif", 0)};
    static final int CONVERTER_PRICE = 100;

    /** What a user owns: a count per ware, and the converter features. */
    static class Holdings {
        final Map<Ware, Integer> counts = new LinkedHashMap<>();
        int features = 1;

        Holdings() {
            counts.put(WARES[0], 3);
            counts.put(WARES[1], 2);
            counts.put(WARES[2], 1);
            counts.put(WARES[3], 250);
            counts.put(WARES[4], 500);
        }

        int count(Ware ware) {
            return counts.getOrDefault(ware, 0);
        }
    }

    /** A converter a user has opened: how it may be paid, where it was opened, the payout not yet credited. */
    static class ConverterSession {
        boolean featureAllowed;
        boolean diamondAllowed;
        Room room;
        Map<Ware, Integer> payout;
    }

    static final Map<String, Holdings> holdings = new HashMap<>();
    /** The open converter of each nick, kept over a new connection ("Neu verbinden"), as its holdings are. */
    static final Map<String, ConverterSession> converters = new HashMap<>();

    static Holdings holdingsOf(Client client) {
        return holdings.computeIfAbsent(client.nick, nick -> new Holdings());
    }

    static Ware ware(String category, int id) {
        for (Ware ware : WARES) {
            if (ware.category.equals(category) && ware.id == id) {
                return ware;
            }
        }
        return null;
    }

    /**
     * /convert [feature|diamond]: opens the converter with the user's holdings. Without an
     * argument the start type offers what the user can pay with (0 both, 1 Diamantsplitter); with
     * one it starts paid that way (2 feature, 3 Diamantsplitter).
     */
    static void convert(Client client, Room room, String mode) {
        Holdings own = holdingsOf(client);
        boolean feature = own.features > 0 && !mode.equals("diamond");
        boolean diamond = own.count(WARES[3]) >= CONVERTER_PRICE && !mode.equals("feature");
        int startType = mode.equals("feature") ? 2 : mode.equals("diamond") ? 3 : feature && diamond ? 0 : diamond ? 1 : 2;
        if (!feature && !diamond) {
            client.send(line(room, "°R°Für den Konverter brauchst du ein Konverter-Feature oder " + CONVERTER_PRICE + " Diamantsplitter."));
            return;
        }
        Protocol open = protocol("SF_CONVERTER_OPEN", room);
        open.setByte("SFCONVERTER_STARTTYPE", startType);
        Map<String, Protocol> lists = new LinkedHashMap<>();
        for (Map.Entry<Ware, Integer> entry : own.counts.entrySet()) {
            if (entry.getValue() > 0) {
                Protocol list = lists.computeIfAbsent(entry.getKey().category, ChatServer::convertibleList);
                list.addToArray("SF_CONVERTIBLE", convertible(entry.getKey(), entry.getValue()));
            }
        }
        if (lists.isEmpty()) {
            client.send(line(room, "°R°Du besitzt nichts, was der Konverter umwandeln kann."));
            return;
        }
        for (Protocol list : lists.values()) {
            open.addToArray("SF_CONVERTIBLE_LIST", list);
        }
        ConverterSession session = new ConverterSession();
        session.featureAllowed = feature;
        session.diamondAllowed = diamond;
        session.room = room;
        converters.put(client.nick, session);
        client.send(open);
    }

    static Protocol convertibleList(String category) {
        Protocol list = new Protocol("SF_CONVERTIBLE_LIST");
        Protocol type = new Protocol("SF_CONVERTIBLE_TYPE");
        type.setString("NAME", category);
        list.set("SF_CONVERTIBLE_TYPE", type);
        return list;
    }

    static Protocol convertible(Ware ware, int count) {
        Protocol item = new Protocol("SF_CONVERTIBLE");
        item.setShort("SHORT_ID", ware.id);
        item.setString("NAME", ware.name);
        item.setInt("COUNT", count);
        item.setString("IMAGE", ware.image);
        return item;
    }

    /** A refused converter request: the text goes to the converter window. */
    static void refuse(Client client, String text) {
        Protocol message = new Protocol("SF_CONVERTER_MESSAGE");
        message.setString("TEXT", text);
        client.send(message);
    }

    /**
     * SF_CONVERTER_END: checks the selection against the holdings and the four values (temperature
     * 0..9, ingredient 1..4, direction 1..3, the machine's number), takes the selection and the
     * price, and answers with the payout computed from them; it is credited on
     * SF_CONVERTER_DOPAYOUT.
     */
    static void convertEnd(Client client, Protocol p) {
        ConverterSession session = converters.get(client.nick);
        Holdings own = holdingsOf(client);
        if (session == null || session.payout != null) {
            refuse(client, "Der Konverter ist nicht bereit. Öffne ihn neu mit /convert.");
            return;
        }
        boolean useFeature = p.getBoolean("SF_CONVERTER_USEFEATURE");
        if (useFeature ? !session.featureAllowed || own.features <= 0 : !session.diamondAllowed || own.count(WARES[3]) < CONVERTER_PRICE) {
            refuse(client, useFeature ? "Du hast kein Konverter-Feature." : "Du hast keine " + CONVERTER_PRICE + " Diamantsplitter für den Konverter.");
            return;
        }
        Vector values = p.getArray("COUNT");
        int[] settings = new int[4];
        for (int i = 0; i < 4 && i < values.size(); i++) {
            settings[i] = ((Number) values.get(i)).intValue();
        }
        if (values.size() != 4 || settings[0] < 0 || settings[0] > 9 || settings[1] < 1 || settings[1] > 4 || settings[2] < 1 || settings[2] > 3 || settings[3] < 0) {
            refuse(client, "Die Einstellungen des Konverters sind ungültig.");
            return;
        }
        Map<Ware, Integer> selection = new LinkedHashMap<>();
        for (Object o : p.getArray("SF_CONVERTIBLE_LIST")) {
            Protocol list = (Protocol) o;
            String category = list.get("SF_CONVERTIBLE_TYPE").getString("NAME");
            for (Object i : list.getArray("SF_CONVERTIBLE")) {
                Protocol item = (Protocol) i;
                Ware ware = ware(category, item.getShort("SHORT_ID"));
                if (item.getInt("COUNT") < 0 || item.getInt("COUNT") > 0 && ware == null) {
                    refuse(client, "Das kannst du nicht umwandeln: " + TextUtil.escape(item.getString("NAME")));
                    return;
                }
                if (item.getInt("COUNT") > 0) {
                    selection.merge(ware, item.getInt("COUNT"), Integer::sum);
                }
            }
        }
        if (selection.isEmpty()) {
            refuse(client, "Du hast nichts zum Umwandeln gewählt.");
            return;
        }
        for (Map.Entry<Ware, Integer> entry : selection.entrySet()) {
            int kept = !useFeature && entry.getKey() == WARES[3] ? CONVERTER_PRICE : 0;
            if (entry.getValue() > own.count(entry.getKey()) - kept) {
                refuse(client, "So viele " + entry.getKey().name + " hast du nicht (du hast " + own.count(entry.getKey()) + ").");
                return;
            }
        }
        int worth = 0;
        for (Map.Entry<Ware, Integer> entry : selection.entrySet()) {
            Ware ware = entry.getKey();
            own.counts.put(ware, own.count(ware) - entry.getValue());
            worth += ware == WARES[4] ? entry.getValue() / 10 : entry.getValue() * ware.worth;
        }
        if (useFeature) {
            own.features--;
        } else {
            own.counts.put(WARES[3], own.count(WARES[3]) - CONVERTER_PRICE);
        }
        session.payout = payout(worth, settings[0], settings[1], settings[2], settings[3]);
        Protocol result = new Protocol("SF_CONVERTER_RESULT");
        boolean moreDiamonds = own.count(WARES[3]) + session.payout.getOrDefault(WARES[3], 0) >= CONVERTER_PRICE;
        result.setByte("SFCONVERTER_ENDTYPE", own.features > 0 ? (moreDiamonds ? 0 : 2) : moreDiamonds ? 1 : 3);
        for (Map.Entry<Ware, Integer> entry : session.payout.entrySet()) {
            Protocol list = convertibleList(entry.getKey().category);
            list.addToArray("SF_CONVERTIBLE", convertible(entry.getKey(), entry.getValue()));
            result.addToArray("SF_CONVERTIBLE_LIST", list);
        }
        client.send(result);
    }

    /**
     * The payout for a selection worth that many Diamantsplitter: the machine's number with the
     * settings gives a luck of 0..9; below 1 (below 4 at temperature 8 or 9) all turns to ashes.
     * Else the worth times 80 % + 5 % per degree + 3 % per point of luck is paid by direction: 1 in
     * Diamantsplitter, 2 half in Knuddel, 3 a Smiley chosen by the ingredient as far as the worth
     * reaches and the rest in Diamantsplitter.
     */
    static Map<Ware, Integer> payout(int worth, int temperature, int ingredient, int direction, int number) {
        Map<Ware, Integer> payout = new LinkedHashMap<>();
        int luck = Math.floorMod(number + 7 * temperature + 13 * ingredient + 17 * direction + 31 * worth, 10);
        if (luck < (temperature >= 8 ? 4 : 1)) {
            payout.put(WARES[5], 1);
            return payout;
        }
        int total = Math.max(1, worth * (80 + 5 * temperature + 3 * luck) / 100);
        if (direction == 3) {
            Ware smiley = WARES[(ingredient - 1) % 3];
            if (total / smiley.worth > 0) {
                payout.put(smiley, total / smiley.worth);
                total %= smiley.worth;
            }
        } else if (direction == 2 && total > 1) {
            payout.put(WARES[4], total / 2 * 10);
            total -= total / 2;
        }
        if (total > 0) {
            payout.put(WARES[3], total);
        }
        return payout;
    }

    /** SF_CONVERTER_DOPAYOUT: credits the payout of the user's last conversion and ends the session. */
    static void convertPayout(Client client) {
        ConverterSession session = converters.remove(client.nick);
        if (session == null || session.payout == null) {
            return;
        }
        Holdings own = holdingsOf(client);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Ware, Integer> entry : session.payout.entrySet()) {
            if (entry.getKey() != WARES[5]) {
                own.counts.merge(entry.getKey(), entry.getValue(), Integer::sum);
                text.append(text.length() == 0 ? "" : ", ").append(entry.getKey() == WARES[4] ? String.valueOf(entry.getValue() / 100.0) : String.valueOf(entry.getValue()))
                        .append(" ").append(entry.getKey().name);
            }
        }
        if (session.room.members.contains(client)) {
            client.send(line(session.room, text.length() == 0 ? "°A°Der Konverter hat nur Asche erzeugt."
                    : "°G°Der Konverter hat dir gutgeschrieben: " + text + "."));
        }
    }

    /** /h TOPIC: a line of help, made from the user's state where the topic concerns it. */
    static String help(Client client, String topic) {
        if (topic.equals("converter")) {
            Holdings own = holdingsOf(client);
            return "°B°_Konverter:_°K° Wähle deine Besitztümer, stelle Temperatur, Zutat und Richtung ein und ziehe den Hebel. "
                    + "Ein Lauf kostet ein Konverter-Feature oder " + CONVERTER_PRICE + " Diamantsplitter; du hast " + own.features
                    + " Feature(s) und " + own.count(WARES[3]) + " Diamantsplitter.";
        }
        return "°R°Keine Hilfe zu " + TextUtil.escape(topic) + ".";
    }

    /** /code sid~sfConverter:?:ID or ...:serie:+LOidID: a line about the item with that short id among the user's holdings. */
    static String code(Client client, String code) {
        int colon = code.lastIndexOf(':');
        String id = colon < 0 ? "" : code.substring(colon + 1).replaceFirst("^\\+LOid", "");
        Holdings own = holdingsOf(client);
        for (Ware ware : WARES) {
            if (String.valueOf(ware.id).equals(id) && own.count(ware) > 0 && !ware.category.equals("Diamantsplitter")
                    && !ware.category.equals("Knuddel")) {
                return "°B°_" + ware.name + ":_°K° " + ware.category + ", " + ware.worth + " Diamantsplitter wert; du besitzt "
                        + own.count(ware) + ".";
            }
        }
        return "°R°Unbekannter Code: " + TextUtil.escape(code);
    }

    static Protocol line(Room room, String markup) {
        Protocol line = protocol("LINE", room);
        line.setString("TEXT", markup);
        return line;
    }

    static void sendMembers(Room room) {
        Protocol members = protocol("MEMBERS", room);
        Vector<String> nicks = new Vector<>();
        for (Client member : room.members) {
            nicks.add(member.nick);
        }
        members.set("NICKS", nicks);
        room.broadcast(members);
    }

    static void leave(Client client, Room room) {
        if (room != null && room.members.remove(client)) {
            sendMembers(room);
            for (String key : room.nickEffects.keySet()) {
                if (room.nickEffects.get(key).remove(client.nick) != null) {
                    room.broadcast(nickEffects(room, key));
                }
            }
        }
    }
}
