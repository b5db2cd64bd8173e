/*
 * Stand-in for the chat server. The real host cannot be had; this small server does its part for
 * the client over a loopback socket: channels, member lists, chat lines and the commands listed
 * in README. It computes every answer from what it receives and what it keeps.
 *
 * Run: java -cp target/classes stubs/ChatServer.java [port]   (default port 4711)
 */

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
import java.util.Vector;

public class ChatServer {
    static final Map<String, Room> rooms = new LinkedHashMap<>();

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
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4711;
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
                    client.send(line(room, "°R°Der Nick " + TextUtil.escape(client.nick) + " ist schon im Channel."));
                    return;
                }
                room.members.add(client);
                client.send(protocol("JOINED", room));
                sendMembers(room);
                break;
            case "LEAVE":
                leave(client, room);
                break;
            case "MSG":
                if (room != null && room.members.contains(client)) {
                    String text = p.getString("TEXT");
                    if (text.startsWith("/")) {
                        command(client, room, text);
                    } else {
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
        if (!featureParams(client, room, name, params, update)) {
            client.send(line(room, "°R°Unbekanntes Feature: " + TextUtil.escape(name)));
            return;
        }
        Protocol p = protocol(update ? "FEATURE_UPDATE" : "FEATURE", room);
        p.setString("NAME", name);
        p.set("PARAMS", params);
        room.broadcast(p);
    }

    /**
     * Adds the parameters the server owns for the feature and notes how long it runs.
     *
     * @param update true when the feature runs in the channel already
     * @return false for a feature it does not know
     */
    static boolean featureParams(Client client, Room room, String name, Hashtable<String, String> params, boolean update) {
        switch (name) {
            default:
                return false;
        }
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
        }
    }
}
