/*
 * Builds one GIOP 1.2 Request. The arguments are marshalled into this object's own buffer,
 * inherited from CDROutputStream, while invoke writes the request header into a separate stream
 * taken from the Connection and lets Connection.send join the two. Construction calls reInvoke to
 * choose the connection and request id, then runs the client interceptors' send_request, which may
 * add service contexts through ClientRequestInfoImpl. An exception thrown there is kept until
 * throwCachedException. Retry count, retry IOR and marshal start time are only stored here for
 * callers.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;

import java.util.ArrayList;
import java.util.List;

/** A GIOP 1.2 request: its arguments are written to it, then invoke sends it. */
public class ClientRequestImpl extends CDROutputStream implements ClientRequest {
    /**
     * GIOP message type of a Request.
     */
    private static final int REQUEST = 0;

    private final String operation;
    private final boolean oneWay;
    /**
     * Filled by interceptors before invoke and written out in list order.
     */
    private final List<ServiceContext> serviceContexts = new ArrayList<>();
    private IOR target;
    private Connection connection;
    private int requestId;
    private int retryCount;
    private IOR retryIOR;
    private long marshalStartTime;
    private boolean marshalComplete;
    private Throwable cachedException;
    private ClientRequestInfoImpl info;

    /** Opens or reuses the connection to the target, then runs the client interceptors' send_request. */
    public ClientRequestImpl(ORB orb, IOR target, String operation, boolean oneWay, org.omg.CORBA.Object self) {
        super(orb);
        this.operation = operation;
        this.oneWay = oneWay;
        // Runs before the interceptors so that request_id and the target are already set when they
        // ask.
        reInvoke(target);
        InterceptorManager interceptors = (InterceptorManager) orb.getInterceptorManager();
        if (interceptors.haveClientInterceptors()) {
            info = new ClientRequestInfoImpl(orb, this, self);
            try {
                interceptors.send_request(info);
            } catch (Throwable t) {
                // thrown by throwCachedException, so that the reply interceptors see it
                cachedException = t;
            }
        }
    }

    @Override
    public ClientResponse invoke() {
        // Set first, so the flag is true even if sending fails.
        marshalComplete = true;
        CDROutputStream message = connection.header(REQUEST, requestId);
        // Response flags: 3 asks for a reply and 0 for none. Three reserved zero octets follow.
        message.write_octet((byte) (oneWay ? 0 : 3));
        message.write_octet_array(new byte[3], 0, 3);
        connection.writeTarget(message, target);
        message.write_string(operation);
        message.write_ulong(serviceContexts.size());
        for (ServiceContext sc : serviceContexts) {
            message.write_ulong(sc.getId());
            message.write_octets(sc.getContextData());
        }
        // The arguments go as the body, which send aligns to 8. For a one-way request send reads
        // nothing and returns null, so invoke returns null.
        byte[] reply = connection.send(message, toByteArray(), requestId, !oneWay);
        return reply == null ? null : new ClientResponseReader(orb, connection, reply);
    }

    /** Sends the marshalled arguments to another target, as a new request, on the next invoke. */
    @Override
    public void reInvoke(IOR newTarget) {
        target = newTarget;
        // The marshalled arguments and service contexts stay in this buffer and list; only the
        // connection and id change. The next invoke therefore sends the same body under a new id.
        connection = orb.getClientGIOP().getConnection(newTarget);
        requestId = connection.nextRequestId();
    }

    public void throwCachedException() throws Throwable {
        Throwable t = cachedException;
        // Cleared before throwing, so a second call throws nothing.
        cachedException = null;
        if (t != null) {
            throw t;
        }
    }

    public ClientRequestInfoImpl getClientRequestInfo() {
        return info;
    }

    public List<ServiceContext> getServiceContexts() {
        return serviceContexts;
    }

    public void releaseBuffer() {
        // After this the buffer is empty, and an invoke would send a request with no body.
        reset();
    }

    public boolean isMarshalComplete() {
        return marshalComplete;
    }

    /** Requests go out whole, never in fragments. */
    public boolean isFragmentable() {
        return false;
    }

    public boolean isFirstFragSent() {
        return false;
    }

    public String getOperation() {
        return operation;
    }

    public int getRequestId() {
        return requestId;
    }

    public IOR getTarget() {
        return target;
    }

    @Override
    public boolean isOneWay() {
        return oneWay;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void setRetryCount(int count) {
        retryCount = count;
    }

    @Override
    public void incRetryCount() {
        retryCount++;
    }

    @Override
    public IOR getRetryIOR() {
        return retryIOR;
    }

    @Override
    public void setRetryIOR(IOR ior) {
        retryIOR = ior;
    }

    @Override
    public long getMarshalStartTime() {
        return marshalStartTime;
    }

    @Override
    public void setMarshalStartTime(long time) {
        marshalStartTime = time;
    }
}
