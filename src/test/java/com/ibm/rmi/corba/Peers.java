package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

import peer.Peer;

/** Peers started once for all tests, and clients made as an application makes them. */
final class Peers {
    /**
     * Started when the class loads. If it fails, the IllegalStateException fails class
     * initialization, and every test using Peers errors.
     */
    static final Peer MAIN = start();

    private Peers() {}

    static Peer start(String... settings) {
        try {
            return new Peer(properties(settings));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The peer's IOR for the object, its port changed to one where nothing listens. */
    static String unreachable(String name) throws IOException {
        int port;
        // Port 0 gets a free port, and closing it leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        return withPort(MAIN.iors.getProperty(name), port);
    }

    /** The peer's IOR for the object, through a port that closes its first connection and relays the others. */
    static String dropsFirstConnection(String name) throws IOException {
        String ior = MAIN.iors.getProperty(name);
        int peerPort = new IOR(ior).getPort();
        // The relay is never closed. Its daemon threads let the JVM exit.
        ServerSocket relay = new ServerSocket(0);
        daemon(() -> {
            try {
                // The first connection is accepted and closed at once; the ones after it are
                // relayed both ways, one thread per direction.
                relay.accept().close();
                while (true) {
                    Socket client = relay.accept();
                    Socket peer = new Socket("127.0.0.1", peerPort);
                    daemon(() -> pipe(client, peer));
                    daemon(() -> pipe(peer, client));
                }
            } catch (IOException e) {
                // the tests are over
            }
        });
        return withPort(ior, relay.getLocalPort());
    }

    private static String withPort(String ior, int port) {
        // the IIOP profile's host, 127.0.0.1, then its port
        return ior.replaceFirst("(?i)(3132372e302e302e3100)....", "$1" + String.format("%04x", port));
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // one side closed
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** Whether the peer received the one-way note within a few seconds. */
    static boolean noted(String note) throws InterruptedException {
        // Checks every 20 ms, for 5000 ms at most.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (MAIN.notes.contains(note)) {
                return true;
            }
        }
        return false;
    }

    static Properties properties(String... settings) {
        Properties props = new Properties();
        // Settings come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            props.setProperty(settings[i], settings[i + 1]);
        }
        return props;
    }

    static ORB orb(String... settings) {
        Properties props = properties(settings);
        // Set after the settings, so it always wins.
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        return ORB.init(new String[0], props);
    }

    static ObjectImpl ref(ORB orb, Peer peer, String name) {
        return (ObjectImpl) orb.string_to_object(peer.iors.getProperty(name));
    }

    /** A call as a stub makes it, marshalling again after each RemarshalException. */
    static InputStream call(ObjectImpl target, String op, Object... args) throws ApplicationException {
        // Loops until a reply or an ApplicationException; only RemarshalException makes it try
        // again.
        while (true) {
            try {
                return invoke(target, op, args);
            } catch (RemarshalException e) {
                // again
            }
        }
    }

    static InputStream invoke(ObjectImpl target, String op, Object... args) throws ApplicationException, RemarshalException {
        // True asks for a reply.
        OutputStream out = target._request(op, true);
        for (Object arg : args) {
            if (arg instanceof String) {
                out.write_string((String) arg);
            } else {
                // Any argument that isn't a String must be an Integer, written as a CORBA long;
                // anything else throws ClassCastException.
                out.write_long((Integer) arg);
            }
        }
        return target._invoke(out);
    }
}
