/*
 * Owns one socket to a server and carries GIOP 1.2 messages over it. A request is built in a
 * stream from header and writeTarget, then handed to send. send appends the body, sets the size
 * and writes the bytes; when a reply is wanted, it reads messages until the reply with the same
 * request id arrives. An I/O failure in send drops the connection from ClientGIOP, closes the
 * socket and becomes a COMM_FAILURE with minor CLOSED. The remaining fields hold state that other
 * classes set on the connection, such as the addressing disposition used by writeTarget.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.ORB;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/** A GIOP 1.2 connection to one host and port. */
public class Connection implements PartnerVersion {
    /** A connection found closed; the delegate retries a call that fails with it. */
    public static final int CLOSED = 1229124368;

    /**
     * GIOP message types, compared with byte 7 of a received header.
     */
    private static final int REPLY = 1;
    private static final int LOCATE_REPLY = 4;
    private static final int CLOSE_CONNECTION = 5;
    private static final int MESSAGE_ERROR = 6;

    private final ORB orb;
    private final ClientGIOP clientGIOP;
    /**
     * Used to name the connection in failure messages and returned by getKey.
     */
    private final String key;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private int nextRequestId;
    /**
     * 0 until set, so targets are sent by object key at first.
     */
    private short addressingDisposition;
    private boolean postInitialRequestContexts;
    private byte[] codeBaseRef;
    private short partnerMajor;
    private short partnerMinor;

    public Connection(ORB orb, ClientGIOP clientGIOP, String key, String host, int port) {
        this.orb = orb;
        this.clientGIOP = clientGIOP;
        this.key = key;
        try {
            socket = new Socket(host, port);
            // Turns off Nagle's algorithm, so a small request goes out at once instead of waiting
            // for more data.
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
        } catch (IOException e) {
            // No request has been sent yet, hence COMPLETED_NO.
            throw (COMM_FAILURE) new COMM_FAILURE("cannot connect to " + key + ": " + e, 0,
                    CompletionStatus.COMPLETED_NO).initCause(e);
        }
    }

    public String getKey() {
        return key;
    }

    public synchronized int nextRequestId() {
        // Synchronized so that requests sharing the connection get distinct ids; ids start at 0.
        return nextRequestId++;
    }

    /** A message of the given type, up to its request id; its size is set when it is sent. */
    public CDROutputStream header(int type, int requestId) {
        CDROutputStream message = new CDROutputStream(orb);
        // Magic, version 1.2, flags 0 (big-endian, not fragmented) and the message type fill bytes
        // 0 to 7.
        message.write_octet_array(new byte[] {'G', 'I', 'O', 'P', 1, 2, 0, (byte) type}, 0, 8);
        // A size placeholder at offset 8, patched in send. The request id then lands at offset 12,
        // already aligned.
        message.write_ulong(0);
        message.write_ulong(requestId);
        return message;
    }

    /** The TargetAddress of a request, as this connection's addressing disposition asks. */
    public void writeTarget(CDROutputStream message, IOR target) {
        message.write_short(addressingDisposition);
        // 0 sends the object key, 1 a single profile, and any other value the whole IOR after the
        // index of the profile in use.
        if (addressingDisposition == 0) {
            message.write_octets(target.getObjectKey());
        } else if (addressingDisposition == 1) {
            target.writeProfile(message);
        } else {
            message.write_ulong(target.getProfileIndex());
            target.write(message);
        }
    }

    /**
     * Sends the message with the body and, when a reply is expected, returns the reply (or
     * locate reply) to the request, its fragments joined.
     */
    public synchronized byte[] send(CDROutputStream message, byte[] body, int requestId, boolean reply) {
        // An empty body adds no padding, so the message ends with its header.
        if (body.length > 0) {
            message.alignBody();
            message.write_octet_array(body, 0, body.length);
        }
        byte[] m = message.toByteArray();
        // The size counts everything after the 12-byte header: a 48-byte message gets 36. The
        // buffer from wrap is big-endian, matching flags 0.
        ByteBuffer.wrap(m).putInt(8, m.length - 12);
        try {
            out.write(m);
            out.flush();
        } catch (IOException e) {
            // The request could not be written, so it is reported as not completed.
            throw closed(e, CompletionStatus.COMPLETED_NO);
        }
        try {
            // send holds the connection's lock while it waits, so another thread's send on this
            // connection blocks until this reply is read. Messages of other types, and replies
            // with other ids, are read and dropped.
            while (reply) {
                byte[] r = readMessage();
                if (r[7] == CLOSE_CONNECTION || r[7] == MESSAGE_ERROR) {
                    throw new EOFException("closed by the server");
                }
                if ((r[7] == REPLY || r[7] == LOCATE_REPLY) && order(r).getInt(12) == requestId) {
                    return r;
                }
            }
            // Reached only for a request that expects no reply; nothing is read then.
            return null;
        } catch (IOException e) {
            // The request may already have been processed, hence COMPLETED_MAYBE.
            throw closed(e, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    private static ByteBuffer order(byte[] message) {
        // Bit 0 of the flags byte gives the sender's byte order, which is used to read its size
        // and request id.
        return ByteBuffer.wrap(message).order((message[6] & 1) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    /** A message and the fragments that follow it. */
    private byte[] readMessage() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] header = new byte[12];
        // Flag bit 1 means more fragments follow, so reading continues until a message arrives
        // without it.
        do {
            in.readFully(header);
            // The body length is the size field at offset 8, read in this message's own byte
            // order.
            byte[] body = new byte[order(header).getInt(8)];
            in.readFully(body);
            // The first message keeps its header, whose size field then counts only its own body;
            // ClientResponseReader uses the array length instead.
            if (message.size() == 0) {
                message.write(header);
                message.write(body);
            } else {
                // a fragment: its request id, then the next part of the body
                message.write(body, 4, body.length - 4);
            }
        } while ((header[6] & 2) != 0);
        return message.toByteArray();
    }

    private COMM_FAILURE closed(IOException e, CompletionStatus status) {
        // The connection is removed from ClientGIOP before its socket is closed. The exception is
        // returned rather than thrown, so callers write throw closed(...).
        clientGIOP.remove(this);
        try {
            socket.close();
        } catch (IOException ignored) {
            // closed already
        }
        return (COMM_FAILURE) new COMM_FAILURE("connection to " + key + " closed: " + e, CLOSED, status).initCause(e);
    }

    public synchronized void setAddressingDisposition(short disposition) {
        addressingDisposition = disposition;
    }

    public boolean isPostInitialRequestContexts() {
        return postInitialRequestContexts;
    }

    public void setPostInitialRequestContexts() {
        postInitialRequestContexts = true;
    }

    public byte[] getCodeBaseRefByteArray() {
        return codeBaseRef;
    }

    public void setCodeBaseRefByteArray(byte[] codeBaseRef) {
        this.codeBaseRef = codeBaseRef;
    }

    public void setPartnerVersion(short major, short minor, short bytesPerChar) {
        partnerMajor = major;
        partnerMinor = minor;
    }

    @Override
    public short getPartnerMajor() {
        return partnerMajor;
    }

    @Override
    public short getPartnerMinor() {
        return partnerMinor;
    }
}
