/*
 * Keeps one Connection per host:port key, created on first use, and makes client requests and GIOP
 * LocateRequests over those connections. locate writes a LocateRequest header and the target to
 * the target's connection and sends it with an empty body. It then interprets the reply, starting
 * over after adopting any addressing disposition the server asks for.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;

/** The ORB's GIOP client: one connection per host and port. */
public class ClientGIOP {
    /**
     * GIOP message type of a LocateRequest.
     */
    private static final int LOCATE_REQUEST = 3;

    private final ORB orb;
    /**
     * Keyed by host and port joined with a colon; guarded by this object's lock through the two
     * synchronized methods.
     */
    private final Map<String, Connection> connections = new HashMap<>();

    public ClientGIOP(ORB orb) {
        this.orb = orb;
    }

    public synchronized Connection getConnection(IOR target) {
        // computeIfAbsent runs under the lock, so concurrent callers for the same address share a
        // single Connection.
        return connections.computeIfAbsent(target.getHost() + ":" + target.getPort(),
                key -> new Connection(orb, this, key, target.getHost(), target.getPort()));
    }

    public synchronized void remove(Connection connection) {
        // The two-argument remove drops the entry only while it still maps to this very
        // connection, so a newer connection under the same key survives.
        connections.remove(connection.getKey(), connection);
    }

    /** oneWay is true for a call that waits for no reply. */
    public ClientRequest createRequest(IOR target, String operation, boolean oneWay, org.omg.CORBA.Object self,
                                       ClientDelegate delegate, Request request) {
        // delegate and request are not used; the request is built only from the target, the
        // operation, the one-way flag and self.
        return new ClientRequestImpl(orb, target, operation, oneWay, self);
    }

    /** Asks the server where the target is: the target itself, or the IOR it forwards to. */
    public IOR locate(IOR target, ClientDelegate delegate) {
        Connection connection = getConnection(target);
        int requestId = connection.nextRequestId();
        CDROutputStream message = connection.header(LOCATE_REQUEST, requestId);
        connection.writeTarget(message, target);
        ClientResponseReader reply =
                new ClientResponseReader(orb, connection, connection.send(message, new byte[0], requestId, true));
        // A NEEDS_ADDRESSING_MODE reply makes the connection adopt the disposition the server
        // named, and the whole locate then repeats with a new request id. This recurses for as
        // long as the server keeps answering that way.
        if (reply.isNeedsAddressingMode()) {
            connection.setAddressingDisposition(reply.getAddressingDisposition());
            return locate(target, delegate);
        }
        if (reply.isSystemException()) {
            throw reply.getSystemException();
        }
        if (reply.isLocationForward()) {
            return reply.getForwardedIOR();
        }
        // Any other status besides UNKNOWN_OBJECT, such as the object being here, returns the
        // original target.
        if (reply.getReplyStatus() == ClientResponseReader.UNKNOWN_OBJECT) {
            throw new OBJECT_NOT_EXIST("unknown to " + connection.getKey());
        }
        return target;
    }
}
