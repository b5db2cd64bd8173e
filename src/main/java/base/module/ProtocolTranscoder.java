package base.module;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Makes protocols and carries them over one socket's streams as Java objects.
 */
public class ProtocolTranscoder {
    private final ObjectOutputStream out;
    private final ObjectInputStream in;

    public ProtocolTranscoder(InputStream in, OutputStream out) throws IOException {
        this.out = new ObjectOutputStream(out);
        this.out.flush();
        this.in = new ObjectInputStream(in);
    }

    public Protocol newProtocol(String name) {
        return new Protocol(name);
    }

    public synchronized void write(Protocol protocol) throws IOException {
        out.writeObject(protocol);
        out.flush();
        // Protocols are kept and changed after sending, so every write sends them anew.
        out.reset();
    }

    public Protocol read() throws IOException, ClassNotFoundException {
        return (Protocol) in.readObject();
    }
}
