/*
 * Gives portable interceptors a view of one ClientRequestImpl and, once setReply is called, of its
 * ClientResponse. Request-side queries read the request, and request service contexts are edited
 * in the request's own list, which invoke writes out. Reply-side queries derive their answers from
 * three pieces of state set by the caller: the reply, a forward target and an exception.
 * reply_status ranks these: an exception first, then a forward, otherwise success.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.ClientRequestImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/** What client request interceptors see of a request and its reply. */
public class ClientRequestInfoImpl extends LocalObject implements ClientRequestInfo {
    private final ORB orb;
    private final ClientRequestImpl request;
    private final org.omg.CORBA.Object target;
    /**
     * Set by setReply; null before a reply arrives.
     */
    private ClientResponse reply;
    private org.omg.CORBA.Object forward;
    private Throwable exception;

    public ClientRequestInfoImpl(ORB orb, ClientRequestImpl request, org.omg.CORBA.Object target) {
        this.orb = orb;
        this.request = request;
        this.target = target;
    }

    public void setReply(ClientResponse reply) {
        this.reply = reply;
        // Clears what an earlier reply left, so a retried request does not report a stale forward
        // or exception.
        forward = null;
        exception = null;
    }

    /** A forward replaces an exception received before it. */
    public void setLocationForward(org.omg.CORBA.Object forward) {
        this.forward = forward;
        exception = null;
    }

    public void setException(Throwable exception) {
        // Leaves forward in place, but reply_status checks the exception first.
        this.exception = exception;
    }

    @Override
    public int request_id() {
        return request.getRequestId();
    }

    @Override
    public String operation() {
        return request.getOperation();
    }

    @Override
    public boolean response_expected() {
        return !request.isOneWay();
    }

    @Override
    public short reply_status() {
        // Any Throwable that is not a SystemException counts as a user exception.
        if (exception instanceof SystemException) {
            return SYSTEM_EXCEPTION.value;
        }
        if (exception != null) {
            return USER_EXCEPTION.value;
        }
        // forward_reference may read the forwarded IOR from the reply body.
        return forward_reference() != null ? LOCATION_FORWARD.value : SUCCESSFUL.value;
    }

    @Override
    public org.omg.CORBA.Object forward_reference() {
        if (forward == null && reply != null && reply.isLocationForward()) {
            // Read and converted on first use, then kept; a forward set by setLocationForward
            // takes precedence.
            forward = orb.toObject(reply.getForwardedIOR());
        }
        return forward;
    }

    @Override
    public String received_exception_id() {
        if (exception instanceof SystemException) {
            // Built from the class name: BAD_PARAM gives IDL:omg.org/CORBA/BAD_PARAM:1.0.
            return "IDL:omg.org/CORBA/" + exception.getClass().getSimpleName() + ":1.0";
        }
        if (reply != null && reply.isUserException()) {
            // Peeked, so the reply body stays unread.
            return reply.peekUserExceptionId();
        }
        // Reached when no SystemException is set and the reply is missing or carries no user
        // exception; minor 14.
        throw new BAD_INV_ORDER("no exception received", 14, CompletionStatus.COMPLETED_NO);
    }

    @Override
    public org.omg.IOP.ServiceContext get_reply_service_context(int id) {
        // Without a reply, any id fails in found with BAD_PARAM.
        return found(reply == null ? null : reply.getServiceContext(id), id);
    }

    @Override
    public org.omg.IOP.ServiceContext get_request_service_context(int id) {
        return found(find(id), id);
    }

    @Override
    public void add_request_service_context(org.omg.IOP.ServiceContext sc, boolean replace) {
        ServiceContext old = find(sc.context_id);
        if (old != null && !replace) {
            // Minor 15 when the id is already taken and replace is false.
            throw new BAD_INV_ORDER("service context " + sc.context_id + " is set", 15, CompletionStatus.COMPLETED_NO);
        }
        // remove(null) changes nothing when the id is new. A replaced context moves to the end of
        // the list, so invoke writes it last.
        request.getServiceContexts().remove(old);
        request.getServiceContexts().add(new ServiceContext(sc.context_id, sc.context_data));
    }

    private ServiceContext find(int id) {
        // Returns the first context with a matching id.
        for (ServiceContext sc : request.getServiceContexts()) {
            if (sc.getId() == id) {
                return sc;
            }
        }
        return null;
    }

    private static org.omg.IOP.ServiceContext found(ServiceContext sc, int id) {
        if (sc == null) {
            // Both service context lookups report an absent context this way, with minor 26.
            throw new BAD_PARAM("no service context " + id, 26, CompletionStatus.COMPLETED_NO);
        }
        // A new IOP ServiceContext wraps the found data under the requested id.
        return new org.omg.IOP.ServiceContext(id, sc.getContextData());
    }

    @Override
    public org.omg.CORBA.Object target() {
        return target;
    }

    @Override
    public org.omg.CORBA.Object effective_target() {
        // The request's current target, which reInvoke replaces; target returns the object given
        // at construction.
        return orb.toObject(request.getTarget());
    }

    @Override
    public Parameter[] arguments() {
        throw new NO_IMPLEMENT("arguments");
    }

    @Override
    public TypeCode[] exceptions() {
        throw new NO_IMPLEMENT("exceptions");
    }

    @Override
    public String[] contexts() {
        throw new NO_IMPLEMENT("contexts");
    }

    @Override
    public String[] operation_context() {
        throw new NO_IMPLEMENT("operation_context");
    }

    @Override
    public Any result() {
        throw new NO_IMPLEMENT("result");
    }

    @Override
    public short sync_scope() {
        throw new NO_IMPLEMENT("sync_scope");
    }

    @Override
    public Any get_slot(int id) {
        throw new NO_IMPLEMENT("get_slot");
    }

    @Override
    public TaggedProfile effective_profile() {
        throw new NO_IMPLEMENT("effective_profile");
    }

    @Override
    public Any received_exception() {
        throw new NO_IMPLEMENT("received_exception");
    }

    @Override
    public TaggedComponent get_effective_component(int id) {
        throw new NO_IMPLEMENT("get_effective_component");
    }

    @Override
    public TaggedComponent[] get_effective_components(int id) {
        throw new NO_IMPLEMENT("get_effective_components");
    }

    @Override
    public Policy get_request_policy(int type) {
        throw new NO_IMPLEMENT("get_request_policy");
    }
}
