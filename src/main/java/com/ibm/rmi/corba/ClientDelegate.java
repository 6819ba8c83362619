/*
 * Acts as the client-side delegate behind a CORBA object reference: it holds the reference's
 * initial IOR and the IOR requests are actually sent to, builds outgoing requests and drives their
 * invocation. A stub gets a ClientRequest from request or createRequest, writes its arguments into
 * it, then calls invoke. Invoke sends the request, runs the client interceptors, reads the reply's
 * service contexts, and decides whether the reply is final or the call must go to a new target
 * IOR. A new target is either resent in place or handled by throwing RemarshalException, with the
 * request parked in threadCache for the next createRequest on the same thread. When the ORB
 * supplies a WLM plugin that accepts the IOR, the plugin picks targets and handles failures, and
 * the current target lives in PI current; otherwise locatedIOR, a locate request and a fixed retry
 * count and delay are used.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * One instance serves one object reference. Unmarshal must run before setOrb, because setOrb sets
 * up the WLM plugin and locate requests only when an IOR is already present.
 */
public class ClientDelegate extends ClientSubcontract implements com.ibm.CORBA.iiop.ClientSubcontract {
    /**
     * Fully qualified class name, passed as the class argument of every trace call.
     */
    private static final String CLASS = ClientDelegate.class.getName();

    /**
     * ORB given by setOrb; every ORB setting, the ClientGIOP and the interceptor manager are read
     * from it.
     */
    protected ORB orb;
    /**
     * Initial IOR; only unmarshal assigns it, and marshal, hash, is_equivalent, toString and the
     * retry paths all use this one rather than the located target.
     */
    protected IOR ior;
    /**
     * Target for requests when no WLM plugin is active; location forwards and locate replace it,
     * and unmarshal resets it to the initial IOR.
     */
    protected IOR locatedIOR;

    /**
     * Tracks the MARSHAL minor 0 retry in the stub-facing invoke: 0 means not tried, 1 means one
     * remarshal was requested, 2 means no further retry. Nothing in the class sets it back to 0,
     * so this retry happens at most once per delegate.
     */
    private int suidRetry;

    /**
     * Non-null only after setOrb got a plugin whose initialize accepted the initial IOR. Whether
     * it is null selects between the WLM and plain paths in invoke, locatedIOR and createRequest.
     */
    private WLMPlugin WLMClient = null;
    /**
     * Set in the same step that keeps WLMClient, so it is non-null whenever WLMClient is; getIOR
     * and setIOR on it hold the current WLM target for this delegate.
     */
    private CurrentImpl piCurrent;
    /**
     * When true, the next plain request creation sends a locate request first; invoke also
     * remarshals rather than resending while it is true.
     */
    private boolean needLocateRequest = false;
    /**
     * Becomes true when a locate showed the located IOR equivalent to the target it was asked
     * about; while true, setOrb and the retry paths do not turn locate requests back on.
     */
    private boolean isDirect = false;

    // instance variables for is_a cache
    private static Vector isACache = new Vector();
    /**
     * Positions in isACache of repository ids the server answered true for on this delegate; only
     * the first numTrues entries are in use and the array grows on demand.
     */
    private int[] isATrues = new int[10];
    private int numTrues = 0;
    /**
     * Same as isATrues but for ids the server answered false for, with numFalses entries in use.
     */
    private int[] isAFalses = new int[10];
    private int numFalses = 0;
    /**
     * Locked while appending to isATrues and numTrues; syncObjectFalse plays the same role for the
     * false list.
     */
    private Object syncObjectTrue = new Object();
    private Object syncObjectFalse = new Object();

    /**
     * When non-null, createRequest stamps the marshal start time and the stub-facing invoke
     * reports the elapsed marshalling time to it.
     */
    private PMIPlugin pmiServer;

    // requests to be remarshalled, keyed by the calling thread
    private Hashtable threadCache = new Hashtable(1);

    // Variables used in the client delegate for the retry logic.
    private int requestRetriesCount = 0;

    /**
     * Delay in milliseconds before a retry; the count and delay are both read from the ORB by
     * setRetries, and a count of 0 means no retries.
     */
    private int requestRetriesDelay = 0;

    // state constants for _createRequest_WLM
    private static final int REQUEST = 0;

    /**
     * States of _createRequest_WLM: REQUEST goes to END on success and to HANDLE_EXCEPTION on a
     * SystemException; HANDLE_EXCEPTION goes back to REQUEST when the plugin gives a new target
     * and to END when it gives none.
     */
    private static final int HANDLE_EXCEPTION = 1;

    private static final int END = 2;

    // cause of the last failed request creation, attached to the TRANSIENT
    // thrown by createRequest
    private Throwable initial_Cause = null;

    @Override
    public IOR marshal() {
        // Returns the initial IOR, not the current target, so two delegates compare equal by their
        // initial references even after forwards.
        return ior;
    } //end marshal

    @Override
    public void unmarshal(IOR anIOR) {
        ior = anIOR;
        // Starting the located target at the initial IOR means the first request goes to it until
        // a forward or locate says otherwise.
        locatedIOR = ior;
        // Clearing isDirect lets the next setOrb, and the retry paths, turn locate requests on for
        // the new IOR.
        isDirect = false;
        if (Trc.enabled()) {
            Trc.warn(
                "ior and locatedIOR=",
                anIOR == null ? null : anIOR.stringify(),
                anIOR,
                CLASS,
                "unmarshal:281");
        }
    } //end unmarshal

    /**
     * Same value as marshal.
     */
    public IOR getInitialIOR() {
        return ior;
    }

    @Override
    public final IOR locatedIOR() {
        IOR result = null;
        // With WLM active, the plugin's current target in PI current takes precedence; the located
        // IOR is the fallback when PI current holds none or WLM is off.
        if (null != WLMClient) {
            result = piCurrent.getIOR(this);
            if (Trc.enabled()) {
                Trc.warn("<piCurrent.getIOR", result, CLASS, "locatedIOR:308");
            }
        }

        if (result == null) {
            // no WLM target, use the located IOR
            result = locatedIOR;
        }

        return result;
    } //end locatedIOR

    @Override
    public void setOrb(com.ibm.CORBA.iiop.ORB theOrb) {
        orb = theOrb;
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin(Trc.FINEST, CLASS, "setOrb (ORB):333");
        }
        // With no IOR yet, only the PMI plugin and retry settings are taken, and WLM and locate
        // requests stay off.
        if (ior != null) {
            // The plugin is fetched at most once; a later setOrb keeps the plugin already in
            // place.
            if (WLMClient == null) {
                WLMClient = orb.getWLMPlugin();
                if (WLMClient != null) {
                    if (Trc.enabled(Trc.FINE)) {
                        Trc.info(Trc.FINER, ">WLMClient.initialize", CLASS, "setOrb (ORB):346");
                    }
                    // PI current is obtained only when the plugin accepts this IOR, which keeps
                    // piCurrent set whenever WLMClient is set.
                    if (WLMClient.initialize(this, ior)) {
                        piCurrent = ((InterceptorManager) orb.getInterceptorManager()).getPICurrent();
                    }
                    else {
                        // the plugin declined this reference; run without WLM
                        WLMClient = null;
                    }
                    if (Trc.enabled(Trc.FINE)) {
                        Trc.info(
                            Trc.FINER,
                            "<WLMClient.initialize",
                            piCurrent,
                            CLASS,
                            "setOrb (ORB):356");
                    }
                }
            }
            else {
                if (Trc.enabled(Trc.FINE)) {
                    Trc.info(
                        Trc.FINER,
                        "WLMClient already initialized",
                        CLASS,
                        "setOrb (ORB):366");
                }
            } //endif WLMClient
            // Locate requests are switched on only if a previous locate has not already shown this
            // IOR to be direct.
            if (!isDirect) {
                needLocateRequest = orb.getLocateRequest();
            }
        } //endif ior != null
        // Both the PMI plugin and the retry settings are read again on every setOrb, so a changed
        // ORB changes them too.
        pmiServer = orb.getPMIServer();
        setRetries();
        if (Trc.enabled(Trc.FINE)) {
            Trc.complete(Trc.FINEST, CLASS, "setOrb (ORB):382");
        }
    } //end setOrb

    // Set the retry count and retry delay for the request invocation.
    private final void setRetries() {
        // A count of N allows up to N retries after the first attempt, both in invoke and in
        // _createRequest.
        requestRetriesCount = orb.getRequestRetriesCount();
        requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    /**
     * Invokes the request. Location forwards, addressing-mode replies and retryable system
     * exceptions lead to a new target IOR; the request is then either sent again directly or
     * remarshalled by throwing RemarshalException.
     **/
    @Override
    public ClientResponse invoke(ClientRequest requestObject) throws RemarshalException {
        // Holds whatever the send threw on this pass, so the interceptors can see it before it is
        // rethrown.
        Throwable exceptionFromInvocation = null;
        ClientResponse response = null;

        ClientRequestImpl clientReqImpl = (ClientRequestImpl) requestObject;

        // At the end of a pass, null means the response is final and is returned; non-null means
        // the call goes again to that IOR.
        IOR targetIOR = null;
        // Set only on an addressing-mode reply and never cleared inside the loop, so once set,
        // every later redirect in this call remarshals.
        boolean exceptionNoted = false;

        if (Trc.enabled(Trc.FINE)) {
            Trc.begin(Trc.FINE, CLASS, "invoke:416");
        }

        // Each pass sends the request once. The loop ends by return or throw, and repeats only
        // after reInvoke has pointed the same request object at a new target.
        while (true) {
            targetIOR = null;
            exceptionFromInvocation = null;
            try {

                try {
                    // Any throwable from either call, including one raised by
                    // throwCachedException, is captured rather than propagated so the interceptors
                    // run on it.
                    clientReqImpl.throwCachedException();
                    response = requestObject.invoke();
                }
                catch (Throwable t) {
                    exceptionFromInvocation = t;
                    Trc.ffdc("Caught Throwable_1" + t, CLASS, "invoke:429");
                    // ThreadDeath is rethrown at once and skips the interceptors; the same rule is
                    // applied wherever a Throwable is caught below.
                    if (t instanceof ThreadDeath) {
                        throw (ThreadDeath) t;
                    }
                }

                // Returns normally only when neither the send nor an interceptor produced an
                // exception to rethrow. A ForwardRequest or SystemException it throws goes to the
                // catches below; any other runtime exception leaves invoke.
                intercept(requestObject, response, exceptionFromInvocation);

                // A one-way call has no reply to examine: the WLM plugin is told the call finished
                // at its current target, and null is returned.
                if (requestObject.isOneWay()) {
                    if (WLMClient != null) {
                        IOR current = piCurrent.getIOR(this);

                        if (Trc.enabled(Trc.FINE)) {
                            Trc.info(
                                Trc.FINER,
                                ">WLMClient.postInvoke",
                                current,
                                CLASS,
                                "invoke:440");
                        }

                        WLMClient.postInvoke(this, current);
                    }

                    if (Trc.enabled(Trc.FINE)) {
                        Trc.complete(Trc.FINE, "one-way", CLASS, "invoke:444");
                    }
                    return null;
                }

                consumeServiceContexts(response);

                // Only without the channel framework: the connection is marked once a reply shows
                // the request reached its target, meaning no forward, no addressing-mode request,
                // no system exception unless COMPLETED_YES, and a non-bootstrap initial IOR.
                if (!orb.useChannelFramework())
                {
                    try {
                        Connection connection =
                            ((IIOPInputStream) response).getConnection();

                        if (connection != null
                            && !connection.isPostInitialRequestContexts()
                            && !response.isLocationForward()
                            && !((ClientResponseReader) response).isNeedsAddressingMode()
                            && (!response.isSystemException() || response.getSystemException().completed == CompletionStatus.COMPLETED_YES)
                            && !ior.isBootstrap())

                        {
                            connection.setPostInitialRequestContexts();
                        }
                    }
                    catch (Throwable ignoredException) {
                        // A failure while checking or marking the connection is only traced; the
                        // reply is still handled.
                        Trc.ffdc("Caught Throwable_2" + ignoredException, CLASS, "invoke:471");
                        if (ignoredException instanceof ThreadDeath) {
                            throw (ThreadDeath) ignoredException;
                        }
                    }
                }

                // A forwarded IOR is stored in PI current under WLM, or in locatedIOR otherwise,
                // so later requests from this delegate also go there.
                if (response.isLocationForward()) {
                    targetIOR = response.getForwardedIOR();
                    if (Trc.enabled(Trc.FINE)) {
                        Trc.info(
                            Trc.FINER,
                            "isLocationForward to",
                            targetIOR == null ? null : targetIOR.stringify(),
                            targetIOR,
                            CLASS,
                            "invoke:482");
                    }
                    if (WLMClient != null) {
                        if (Trc.enabled(Trc.FINE)) {
                            Trc.info(
                                Trc.FINER,
                                ">piCurrent.setIOR",
                                CLASS,
                                "invoke:485");
                        }
                        piCurrent.setIOR(this, targetIOR);
                    }
                    else {
                        locatedIOR = targetIOR;
                    }
                }
                else if (((ClientResponseReader) response).isNeedsAddressingMode()) {
                    ((IIOPInputStream) response).getConnection()
                        .setAddressingDisposition(
                            ((ClientResponseReader) response).getAddressingDisposition());
                    // The new addressing disposition was set on the connection, and the same
                    // located target is used again; this flag forces a remarshal so the request is
                    // rebuilt with it.
                    exceptionNoted = true;
                    targetIOR = locatedIOR();
                    if (Trc.enabled(Trc.FINE)) {
                        Trc.info(Trc.FINER, "isNeedsAddressingMode", targetIOR, CLASS, "invoke:499");
                    }
                }
                else if (response.isSystemException()) {

                    SystemException sex = response.getSystemException();
                    if (Trc.enabled(Trc.FINE)) {
                        Trc.info(Trc.FINER, "isSystemException", sex.toString(), CLASS, "invoke:503");
                    }

                    // Without WLM, a reply system exception is retried only while the retry count
                    // is below the limit and the exception is retryable. With a limit of 2,
                    // retries happen at counts 0 and 1, and the third failure is returned to the
                    // caller.
                    if (WLMClient == null) {
                        // retry up to requestRetriesCount
                        if (requestObject.getRetryCount() < requestRetriesCount
                            && exceptionIsRetryable(sex)) {
                            requestObject.incRetryCount();
                            // retry against the original IOR
                            targetIOR = ior;

                            // Turning locate requests back on makes the retry locate the initial
                            // IOR again, unless it is known to be direct; this also sends the
                            // retry down the remarshal path.
                            if (ior != null && !isDirect) {
                                needLocateRequest = orb.getLocateRequest();
                            }

                            if (requestRetriesDelay > 0) {
                                // Sleep for a delay value before redriving
                                // request.
                                if (Trc.enabled()) {
                                    Trc.warn(
                                        "Sleeping: Delay(" + requestRetriesDelay + ")",
                                        CLASS,
                                        "invoke:546");
                                }
                                // The delay blocks the calling thread before the request is
                                // redriven.
                                _CDSleep(this.requestRetriesDelay);
                            } // IF requestRetriesDelay

                        } // IF requestRetriesCount
                    }
                    else {
                        // Under WLM, the plugin decides on a new target. If it throws or returns
                        // null, the reply is returned as it is, and these two returns skip
                        // postInvoke.
                        IOR previous = piCurrent.getIOR(this);

                        if (Trc.enabled(Trc.FINE)) {
                            Trc.info(
                                Trc.FINER,
                                ">WLMClient.handleRemoteException",
                                previous,
                                CLASS,
                                "invoke:508");
                        }
                        try {
                            targetIOR = WLMClient.handleRemoteException(this, previous, sex);
                        } catch (Exception e) {
                            if (Trc.enabled(Trc.FINE)) {
                                Trc.warn(e, CLASS, "invoke:514");
                                Trc.complete(Trc.FINE, CLASS, "invoke:515");
                            }
                            return response;
                        }

                        if (Trc.enabled()) {
                            Trc.warn(
                                "<WLMClient.handleRemoteException",
                                targetIOR == null ? null : targetIOR.stringify(),
                                targetIOR,
                                CLASS,
                                "invoke:521");
                        }

                        if (targetIOR == null) {
                            if (Trc.enabled(Trc.FINE)) {
                                Trc.complete(Trc.FINE, CLASS, "invoke:524");
                            }
                            return response;
                        }

                        if (Trc.enabled()) {
                            Trc.warn(">piCurrent.setIOR", targetIOR, CLASS, "invoke:528");
                        }
                        // Storing the new target in PI current lets a remarshalled request,
                        // created with isRetry set, go to the target the plugin chose.
                        piCurrent.setIOR(this, targetIOR);
                    }
                }
            }
            catch (ForwardRequest fr) {
                if (Trc.enabled()) {
                    Trc.warn(fr.toString(), CLASS, "invoke:556");
                }
                // A ForwardRequest raised by an interceptor redirects only this call; unlike a
                // reply forward, it updates neither PI current nor locatedIOR.
                targetIOR = orb.objectToIOR(fr.forward);
                if (Trc.enabled()) {
                    Trc.warn(
                        "ForwardRequest to",
                        targetIOR == null ? null : targetIOR.stringify(),
                        targetIOR,
                        CLASS,
                        "invoke:560");
                }
            }
            catch (SystemException sex) {
                if (Trc.enabled()) {
                    Trc.warn(sex, CLASS, "invoke:564");
                }
                // A thrown SystemException is retried only for COMM_FAILURE with minor
                // Connection.CLOSED while under the retry limit; it goes to the initial IOR with
                // no delay and with or without WLM.
                if (requestObject.getRetryCount() < requestRetriesCount
                    && sex instanceof COMM_FAILURE
                    && (((COMM_FAILURE) sex).minor == Connection.CLOSED)) {
                    requestObject.incRetryCount();
                    // retry against the original IOR
                    targetIOR = ior;
                }
                else {
                    // Without WLM, any other thrown system exception leaves invoke unchanged.
                    if (WLMClient == null) {
                        throw sex;
                    }
                    else {
                        IOR current = piCurrent.getIOR(this);
                        if (Trc.enabled()) {
                            Trc.warn(
                                ">WLMClient.handleRemoteException",
                                current,
                                CLASS,
                                "invoke:575");
                        }
                        // Unlike the reply path, an exception from the plugin here is not caught,
                        // and a null target rethrows the original exception.
                        targetIOR = WLMClient.handleRemoteException(this, current, sex);
                        if (Trc.enabled()) {
                            Trc.warn(
                                "<WLMClient.handleRemoteException",
                                targetIOR == null ? null : targetIOR.stringify(),
                                targetIOR,
                                CLASS,
                                "invoke:580");
                        }
                        if (targetIOR == null) {
                            throw sex;
                        }
                        piCurrent.setIOR(this, targetIOR);
                    } //endif WLMClient
                }
            }

            // Only a final response, whether normal, user exception or non-retried system
            // exception, reaches the postInvoke call and the return.
            if (targetIOR == null) {
                // no new target: the response is final

                if (WLMClient != null) {
                    // The plugin is told which target the call ended on, as held in PI current.
                    IOR previous = piCurrent.getIOR(this);
                    if (Trc.enabled(Trc.FINE)) {
                        Trc.info(Trc.FINER, ">WLMClient.postInvoke", previous, CLASS, "invoke:630");
                    }
                    WLMClient.postInvoke(this, previous);
                }

                if (Trc.enabled(Trc.FINE)) {
                    Trc.complete(Trc.FINE, CLASS, "invoke:636");
                }

                return response;

            }
            else {
                // the request cannot be resent as it is; let the stub remarshal it
                if (needLocateRequest
                    || exceptionNoted
                    || !clientReqImpl.isMarshalComplete()
                    || (clientReqImpl.isFragmentable() && clientReqImpl.isFirstFragSent()))
                {
                    // A pending locate, a changed addressing mode, unfinished marshalling or an
                    // already sent first fragment all hand the retry to a new request. The target
                    // and the request go into threadCache for the next createRequest on this
                    // thread, and RemarshalException makes the stub start the call again.
                    requestObject.setRetryIOR(targetIOR);
                    threadCache.put(Thread.currentThread(), requestObject);
                    throw new RemarshalException();
                }
                else {
                    // Perform the redrive directly and avoid remarshal
                    requestObject.reInvoke(targetIOR);
                }
            }
        }
    }

    /**
     * Stub-facing invoke: the output stream is the ClientRequest made by request. Its result is
     * null for one-way, an InputStream for a normal reply, ApplicationException for a user
     * exception, RemarshalException for a forward or old repository id retry, and the
     * SystemException itself otherwise.
     */
    @Override
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream output) throws ApplicationException,
                                                                             RemarshalException {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin2(
                Trc.FINE,
                self == null ? null : self.getClass(),
                output == null ? null : output.getClass(),
                CLASS,
                "invoke:670");
        }
        ClientRequest requestObject = (ClientRequest) output;
        ClientResponse response = invoke(requestObject);

        if (pmiServer != null) {
            // Elapsed time since createRequest stamped the start; for example, a start of 1000 and
            // a current time of 1045 report 45 milliseconds.
            pmiServer.postRequestMarshalling(System.currentTimeMillis() - requestObject.getMarshalStartTime());
        }

        if (requestObject.isOneWay()) {
            if (Trc.enabled(Trc.FINE)) {
                Trc.complete(Trc.FINE, "one-way", CLASS, "invoke:686");
            }

            // Now that the stream is not required by user code anymore, return
            // it
            // to the buffer manager/client request pool
            ((ClientRequestImpl) output).releaseBuffer();

            // The request buffer is released on the one-way and normal return paths only; the
            // exception paths leave it alone.
            return null;
        }

        if (response.isSystemException()) {
            SystemException ex = response.getSystemException();
            Trc.ffdc("Received SystemException " + ex, CLASS, "invoke:696");
            // UnknownExceptionInfo service context
            ServiceContext sc = response.getServiceContext(UnknownExceptionInfo.value);
            // When the server sent an UnknownExceptionInfo context, its data is read as an
            // encapsulation holding the server's throwable, using the reply's connection and GIOP
            // version.
            if (sc != null) {
                // the server sent the original exception; rebuild it and
                // throw an UnknownException.

                byte[] data = sc.getContextData();

                // Stays null if the connection cannot be obtained, and the data is then read
                // without one.
                Connection connection = null;
                try {
                    connection = ((IIOPInputStream) response).getConnection();
                }
                catch (Throwable e) {
                    Trc.ffdc("Caught Throwable " + e, CLASS, "invoke:708");
                    if (e instanceof ThreadDeath) {
                        throw (ThreadDeath) e;
                    }
                    // no connection; try reading anyway
                }

                CDRInputStream _in = com.ibm.CORBA.iiop.ORB.createCDRInputStream(
                    (com.ibm.CORBA.iiop.ORB) orb,
                    data,
                    data.length,
                    connection);
                ((com.ibm.rmi.iiop.CDRInputStream) _in).setGIOPVersion(
                    response.getGIOPMajor(),
                    response.getGIOPMinor(),
                    true);
                // The first octet of the encapsulation gives its byte order and must be consumed
                // before the value is read.
                _in.consumeEndian();

                Throwable e = null;

                try {
                    // The value read is the server's throwable; the system exception's message,
                    // when non-empty, replaces its detail message.
                    e = (Throwable) _in.read_value();

                    if (e != null) {
                        Trc.ffdc("Throwable from UnknownExceptionInfo " + e, CLASS, "invoke:729");
                    }

                    // reset detail message to that sent over the wire in
                    // the SystemException
                    String reason = ex.getMessage();

                    if (reason != null && reason.length() > 0) {
                        setDetailMessage(e, reason);
                    }
                }
                catch (ThreadDeath td) {
                    Trc.ffdc("Caught ThreadDeath " + td, CLASS, "invoke:742");
                    throw td;
                }
                catch (Throwable ie) {
                    // the exception could not be read; throw the original
                    // system exception
                    Trc.ffdc("Caught Throwable " + ie, CLASS, "invoke:746");
                    // If the throwable cannot be read, the original system exception is thrown
                    // instead.
                    throw ex;
                }

                // The rebuilt throwable reaches the stub wrapped in UnknownException; it is null
                // if read_value returned null.
                throw new UnknownException(e);
            } // sc != null
            // MARSHAL minor 0: retry once with old repository ids if the
            // partner version calls for it
            else if ((ex instanceof MARSHAL)
                && (ex.minor == 0)
                && (suidRetry < 2)) {
                // For MARSHAL minor 0, suidRetry goes from 0 to 1 with a remarshal only when
                // PartnerVersionUtil says the partner needs old repository ids. A second such
                // MARSHAL finds suidRetry at 1, sets it to 2 and throws.
                PartnerVersion connection = null;
                try {
                    connection = ((IIOPInputStream) response).getConnection();
                }
                catch (Exception ignoredException) {
                    Trc.ffdc(ignoredException, CLASS, "invoke:767");
                    // Failing to get the connection rules out this retry for the delegate.
                    suidRetry = 2; // don't retry with this connection
                }
                if (connection != null) {
                    if (suidRetry == 0) {
                        if (PartnerVersionUtil.useOldRepID(
                            connection.getPartnerMajor(),
                            connection.getPartnerMinor())) {
                            suidRetry = 1; // tried once
                            throw new RemarshalException();
                        }
                    }
                    suidRetry = 2;
                }
            }
            // All other system exceptions, and MARSHAL once suidRetry reached 2, are thrown as
            // they are.
            throw ex;
        }

        if (response.isUserException()) {
            // The user exception id and the reply stream go to the stub, which reads the exception
            // from the stream.
            throw new ApplicationException(response.peekUserExceptionId(), (InputStream) response);
        }

        // A forward reaches here only when the reply's forwarded IOR was null, since invoke
        // otherwise redirects the call itself; the stub restarts the call.
        if (response.isLocationForward()) {
            // restart the call
            throw new RemarshalException();
        }

        if (Trc.enabled(Trc.FINE)) {
            Trc.complete(Trc.FINE, CLASS, "invoke:793");
        }

        // Now that the stream is not required by user code anymore, return it
        // to the buffer manager/client request pool
        ((ClientRequestImpl) output).releaseBuffer();

        // The reply itself is returned as the stream the stub reads results from.
        return (InputStream) response;
    } //end invoke

    /**
     * Changes the detail message string of the given Throwable.
     * 
     * @param targetThrowable
     * @param newMessage
     */
    private void setDetailMessage(final Throwable targetThrowable, final String newMessage) {
        // The privileged block covers the reflective access. Any failure, such as a missing field
        // or denied access, is only traced and leaves the message unchanged.
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                try {
                    Field detailMessage = Throwable.class.getDeclaredField("detailMessage");
                    boolean originalFieldAccess = detailMessage.isAccessible();
                    detailMessage.setAccessible(true);
                    detailMessage.set(targetThrowable, newMessage);
                    // The field's accessible flag is put back to what it was before the write.
                    detailMessage.setAccessible(originalFieldAccess);
                }
                catch (Exception ignored) {
                    Trc.ffdc("Caught Exception " + ignored, CLASS, "setDetailMessage:816");
                }
                return null;
            }
        });
    }

    /**
     * Iterate through the client request interceptors for this request, then rethrow any pending
     * exception.
     */
    private void intercept(ClientRequest request, ClientResponse response, Throwable exception)
                                                                                               throws ForwardRequest {
        // The manager reports whether any client interceptors are registered; without them no
        // request info is built.
        com.ibm.CORBA.iiop.InterceptorManager mgr = orb.getInterceptorManager();

        // With no interceptors, RuntimeExceptions (which include SystemException) and
        // ForwardRequest are rethrown as they are, and any other throwable becomes UNKNOWN with
        // COMPLETED_MAYBE.
        if (!mgr.haveClientInterceptors()) {
            // no interceptors: only rethrow the pending exception

            if (exception != null) {

                if (exception instanceof RuntimeException) {

                    throw (RuntimeException) exception;

                }
                else if (exception instanceof ForwardRequest) {

                    throw (ForwardRequest) exception;

                }

                Trc.ffdc(exception.toString() + exception, CLASS, "intercept:904");
                throw new UNKNOWN(
                    "Unexpected exception found while "
                        + "rethrowing pending exception after "
                        + "processing client-side response interceptor: "
                        + exception.getMessage(),
                    1229127331,
                    CompletionStatus.COMPLETED_MAYBE);
            }
            return;
        }

        // The request info kept on the request is handed the reply so the interceptors can read
        // it.
        ClientRequestInfoImpl ri = ((ClientRequestImpl) request).getClientRequestInfo();

        ri.setReply(response);

        // thrownException picks the interception point; exception is what gets rethrown at the
        // end. They differ when the exception came only from the reply, which is not rethrown
        // here.
        Throwable thrownException = exception;

        // The interceptors run once, and again each time one of them throws, with the new
        // throwable as input. Example: receive_reply throws TRANSIENT, the next pass runs the
        // exception point with TRANSIENT, it completes, and TRANSIENT is rethrown.
        do {
            // If thrownException not set, and it's available on the response,
            // set it
            if (thrownException == null && response != null) {
                // A system or user exception carried by the reply selects the exception point but
                // leaves exception null, so invoke still examines the reply itself.
                if (response.isSystemException()) {
                    thrownException = response.getSystemException();
                }
                else if (response.isUserException()) {
                    thrownException = response.getUserException();
                }
            }

            try {
                // Invoke the client side interceptors with the appropriate path.
                if (thrownException == null) {
                    // A location forward reply and a one-way request both take the
                    // iterateReceiveOther path; for a reply forward the forward object is set to
                    // null.
                    if (response != null && response.isLocationForward()) {

                        ri.setLocationForward(null);
                        ((InterceptorManager) mgr).iterateReceiveOther(ri);

                    }
                    else if (request.isOneWay()) {

                        // the request was a one-way
                        ((InterceptorManager) mgr).iterateReceiveOther(ri);

                    }
                    else {

                        ((InterceptorManager) mgr).iterateReceiveReply(ri);

                    }
                }
                else if (thrownException instanceof ForwardRequest) {

                    // A thrown ForwardRequest gives its forward object to the interceptors before
                    // iterateReceiveOther.
                    ri.setLocationForward(((ForwardRequest) thrownException).forward);
                    ((InterceptorManager) mgr).iterateReceiveOther(ri);
                }
                else {

                    ri.setException(thrownException);
                    ((InterceptorManager) mgr).iterateReceiveException(ri);
                }

                break;

            }
            catch (Throwable throwable) {

                // A SystemException raised by an interceptor keeps the completion status of the
                // system exception it replaces, or COMPLETED_YES if it replaces a user exception.
                if (thrownException != null && throwable instanceof SystemException) {

                    if (thrownException instanceof SystemException) {
                        ((SystemException) throwable).completed = ((SystemException) thrownException).completed;
                    }
                    else if (thrownException instanceof UserException) {
                        ((SystemException) throwable).completed = CompletionStatus.COMPLETED_YES;
                    }
                }

                // run the interceptors again with the new exception
                thrownException = throwable;
                exception = throwable;
            }
        } while (true);

        // The final rethrow uses the same rules as the no-interceptor case.
        if (exception != null) {
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            else if (exception instanceof ForwardRequest) {
                throw (ForwardRequest) exception;
            }

            Trc.ffdc(exception.toString() + exception, CLASS, "intercept:904");
            throw new UNKNOWN(
                "Unexpected exception found while "
                    + "rethrowing pending exception after "
                    + "processing client-side response interceptor: "
                    + exception.getMessage(),
                1229127331,
                CompletionStatus.COMPLETED_MAYBE);
        }
    } //end intercept

    /**
     * Reads the service contexts of the response and records the code base and partner version
     * on the connection.
     */
    public final void consumeServiceContexts(ClientResponse resp) {
        // With the channel framework and a connection, nothing is read here; with no connection,
        // the contexts are parsed but nothing is stored.
        ServiceContext[] scList = resp.getServiceContextList();
        Connection conn = ((IIOPInputStream) resp).getConnection();
        if (conn != null && orb.useChannelFramework()) {
            return;
        }
        for (int i = 0; i < scList.length; i++) {
            switch (scList[i].getId()) {
                // The code base context data is stored as raw bytes on the connection.
                case SendingContextRunTime.value:
                    byte[] data = scList[i].getContextData();
                    // register code base
                    if (conn != null)
                        conn.setCodeBaseRefByteArray(data);
                    break;
                case 1229081874: // partner ORB version
                    // The data is an encapsulation: a byte order flag, a ushort bytes-per-char,
                    // then a ulong that PartnerVersionUtil splits into major and minor.
                    data = scList[i].getContextData();
                    CDRInputStream datain = orb.newInputStream(data, data.length);
                    // grab endianness flag ...
                    datain.consumeEndian();
                    short bytesPerChar = datain.read_ushort();
                    int version = datain.read_ulong();
                    short major = PartnerVersionUtil.unpackMajor(version);
                    short minor = PartnerVersionUtil.unpackMinor(version);
                    if (conn != null) {
                        // A packed version of 0 is recorded as the PartnerVersionUtil.getORB11
                        // major with minor 0.
                        if (version == 0)
                        {
                            conn.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0, bytesPerChar);
                        }
                        else {
                            conn.setPartnerVersion(major, minor, bytesPerChar);
                        }
                    }
                    break;
                default: // don't care
                    break;
            }
        }
    } // end consumeServiceContexts

    /**
     * @see com.ibm.CORBA.iiop.ClientSubcontract#createRequest(org.omg.CORBA.Object, java.lang.String, boolean)
     */
    @Override
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operationName,
                                        boolean responseExpected) {
        // A null Request means no dynamic request object is tied to this one.
        return createRequest(self, operationName, responseExpected, null);
    }

    /**
     * Overloaded createRequest to accept the target IOR and retry flag.
     */
    private ClientRequest createRequest(org.omg.CORBA.Object self, IOR targetIOR,
                                         String operationName, boolean responseExpected,
                                         Request clientRequestObject, boolean isRetry) {
        // Creation failures become a null return. initial_Cause keeps the cause of a TRANSIENT, if
        // it has one, or the exception itself for other exception types, and the latest failure
        // replaces any earlier one.
        ClientRequest req = null;

        try {
            // The WLM path is chosen whenever the plugin is active; isRetry matters only there.
            if (WLMClient != null) {
                req =
                    _createRequest_WLM(
                        self,
                        targetIOR,
                        operationName,
                        responseExpected,
                        clientRequestObject,
                        isRetry);
            }
            else {
                req =
                    _createRequest(self, targetIOR, operationName, responseExpected, clientRequestObject);
            }
        }
        catch (Exception sme) {
            if (Trc.enabled()) {
                Trc.warn(sme.toString(), " for ", targetIOR, CLASS, "createRequest:1029");
            }
            if (sme instanceof TRANSIENT) {
                Throwable cause = sme.getCause();
                if (cause != null) {
                    initial_Cause = cause;
                }
            }
            else {
                initial_Cause = sme;
            }
            // req stays null; the caller retries and then throws TRANSIENT
        }

        return req;
    }

    @Override
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operationName,
                                        boolean responseExpected, Request clientRequestObject) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin2(
                Trc.FINE,
                self == null ? null : self.getClass(),
                operationName,
                CLASS,
                "createRequest:1076");
        }

        // Defaults for a new call: retry count 0, the current located target, and no retry.
        int retryCount = 0;
        IOR locatedIOR = this.locatedIOR;
        boolean isRetry = false;

        // a request remarshalled by invoke leaves its retry count and target
        // IOR here
        ClientRequest retryRequest = (ClientRequest) threadCache.remove(Thread.currentThread());
        // A request parked by invoke on this thread passes on its retry count and retry target.
        // The remove makes sure it is used only once, and isRetry tells the WLM path to keep the
        // target already in PI current.
        if (retryRequest != null) {
            retryCount = retryRequest.getRetryCount();
            locatedIOR = retryRequest.getRetryIOR();
            isRetry = true;
        }
        ClientRequest clientReq =
            createRequest(
                self,
                locatedIOR,
                operationName,
                responseExpected,
                clientRequestObject,
                isRetry);
        // If the located or retry target fails, the initial IOR is tried once more with the same
        // flags.
        if (clientReq == null) {
            if (Trc.enabled(Trc.FINE)) {
                Trc.info(Trc.FINE, "retry with ior ", ior, CLASS, "createRequest:1101");
            }
            clientReq =
                createRequest(self, ior, operationName, responseExpected, clientRequestObject, isRetry);
        }

        // neither the located nor the initial IOR gave a request
        if (clientReq == null) {
            // Both attempts gave no request: TRANSIENT with COMPLETED_NO, with the last recorded
            // failure as its cause when one is set.
            TRANSIENT e =
                new TRANSIENT(
                    "initial and forwarded IOR inaccessible",
                    1229127175,
                    CompletionStatus.COMPLETED_NO);
            if (initial_Cause != null) {
                e.initCause(initial_Cause);
            }
            throw e;
        }

        // Carrying the count keeps retry limits across remarshals. With a limit of 3 and a carried
        // count of 1, invoke allows retries at counts 1 and 2, so two more.
        clientReq.setRetryCount(retryCount);

        if (pmiServer != null) {
            // The start time is stamped only when a PMI plugin is present, which is also the only
            // case in which invoke reads it.
            clientReq.setMarshalStartTime(System.currentTimeMillis());
        }

        if (Trc.enabled(Trc.FINE)) {
            Trc.complete(Trc.FINE, CLASS, "createRequest:1127");
        }

        return clientReq;
    } //end createRequest

    /**
     * Both releaseReply overloads are empty; the request buffer is released by invoke instead.
     */
    @Override
    public final void releaseReply(ClientResponse protocolResponse, String operation,
                                    Exception ex) throws WrongTransaction, SystemException {
    } // end releaseReply

    /**
     * @see org.omg.CORBA.portable.Delegate#releaseReply(org.omg.CORBA.Object, org.omg.CORBA.portable.InputStream)
     */
    @Override
    public void releaseReply(org.omg.CORBA.Object self, InputStream output) {
    } // end releaseReply

    // ************************ Stub Interfaces *************************//

    /**
     * @see org.omg.CORBA.portable.Delegate#is_equivalent(org.omg.CORBA.Object, org.omg.CORBA.Object)
     */
    @Override
    public final boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object obj) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin2(
                Trc.FINEST,
                self == null ? null : self.getClass(),
                obj == null ? null : obj.getClass(),
                CLASS,
                "is_equivalent:1179");
        }
        // A null object is never equivalent.
        if (obj == null) {
            if (Trc.enabled(Trc.FINE)) {
                Trc.complete(Trc.FINEST, "false", CLASS, "is_equivalent:1183");
            }
            return false;
        }
        // unwrap dynamic stubs to reach the delegate
        ObjectImpl implobj;
        // A DynamicStub wraps the real stub, so its delegate is the one compared.
        if (obj instanceof DynamicStub) {
            implobj = ((DynamicStub) obj).getStub();
        }
        else {
            implobj = (ObjectImpl) obj;
        }
        ClientSubcontract otherdel = (ClientSubcontract) implobj._get_delegate();
        // The same delegate is equivalent without comparing IORs. Another ClientDelegate is
        // compared by the initial IORs, since marshal returns the initial one, and any other
        // delegate type is not equivalent.
        if (otherdel == this) {
            if (Trc.enabled(Trc.FINE)) {
                Trc.complete(Trc.FINEST, "true", CLASS, "is_equivalent:1196");
            }
            return true;
        }
        else if (otherdel instanceof ClientDelegate) {
            boolean isEquiv = ior.isEquivalent(otherdel.marshal());
            if (Trc.enabled(Trc.FINE)) {
                Trc.complete(Trc.FINEST, String.valueOf(isEquiv), CLASS, "is_equivalent:1207");
            }
            return isEquiv;
        }

        if (Trc.enabled(Trc.FINE)) {
            Trc.complete(Trc.FINEST, "false", CLASS, "is_equivalent:1201");
        }
        return false;
    } //end is_equivalent

    /**
     * @see org.omg.CORBA.portable.Delegate#hash(org.omg.CORBA.Object, int)
     */
    @Override
    public final int hash(org.omg.CORBA.Object self, int max) {
        // Hashes the stringified initial IOR into 0..max. Example: max 9 and hashCode -23 give 23
        // % 10 = 3; a negative max is treated as 0, which makes the result 0.
        int hashCode = ior.stringify().hashCode();

        if (max < 0) {
            max = 0;
        }
        if (hashCode < 0) {
            hashCode = -hashCode;
        }

        return hashCode % (max + 1);
    } //end hash

    /**
     * @see org.omg.CORBA.portable.Delegate#duplicate(org.omg.CORBA.Object)
     */
    @Override
    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        // duplicate returns the same reference and release does nothing, so no reference counting
        // is kept here.
        return self;
    } //end duplicate

    /**
     * @see org.omg.CORBA.portable.Delegate#release(org.omg.CORBA.Object)
     */
    @Override
    public final void release(org.omg.CORBA.Object self) {} //end release

    // ************************ Dynamic Request Interfaces *************************//

    /**
     * Dynamic request invocation methods
     * 
     * @see org.omg.CORBA.portable.Delegate#create_request(org.omg.CORBA.Object, org.omg.CORBA.Context,
     *      java.lang.String, org.omg.CORBA.NVList, org.omg.CORBA.NamedValue)
     */
    @Override
    public final Request create_request(org.omg.CORBA.Object self, Context ctx,
                                         String operation, NVList arg_list, NamedValue result) {
        // The dynamic request gets no exception list or context list.
        return new RequestImpl(orb, self, ctx, operation, arg_list, result, null, null);
    }

    /**
     * @see org.omg.CORBA.portable.Delegate#request(org.omg.CORBA.Object, java.lang.String)
     */
    @Override
    public Request request(org.omg.CORBA.Object self, String operation) {

        if (Trc.enabled(Trc.FINE)) {
            Trc.begin2(Trc.FINE, self == null ? null : self.getClass(), operation, CLASS, "request:1296");
        }

        if (Trc.enabled(Trc.FINE)) {
            Trc.complete(Trc.FINE, CLASS, "request:1298");
        }

        // Only the target and operation are set; the context, argument list and result are left
        // null.
        return new RequestImpl(orb, self, null, operation, null, null, null, null);
    }

    /**
     * @see org.omg.CORBA.portable.Delegate#orb(org.omg.CORBA.Object)
     */
    @Override
    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        // Returns the ORB given to setOrb, or null before setOrb runs.
        return orb;
    }

    // ************************ Extra Dynamic Request Interfaces *************************//

    /**
     * @see org.omg.CORBA.portable.Delegate#create_request(org.omg.CORBA.Object,
     *      org.omg.CORBA.Context, java.lang.String, org.omg.CORBA.NVList, org.omg.CORBA.NamedValue,
     *      org.omg.CORBA.ExceptionList, org.omg.CORBA.ContextList)
     */
    @Override
    public final Request create_request(org.omg.CORBA.Object self, Context ctx,
                                         String operation, NVList arg_list, NamedValue result,
                                         ExceptionList exclist, ContextList ctxlist) {

        // All seven arguments go straight to the RequestImpl.
        return new RequestImpl(orb, self, ctx, operation, arg_list, result, exclist, ctxlist);
    }

    /**
     * @see org.omg.CORBA.portable.Delegate#get_interface_def(org.omg.CORBA.Object)
     */
    @Override
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin1(Trc.FINEST, self == null ? null : self.getClass(), CLASS, "get_interface_def:1353");
        }

        // Sends the _interface operation to the current target.
        ClientRequest _request = createRequest(self, "_interface", false);

        try {
            ClientResponse resp = invoke(_request);

            // A system exception in the reply is thrown to the caller.
            if (resp.isSystemException()) {
                throw resp.getSystemException();
            }

            if (Trc.enabled(Trc.FINE)) {
                Trc.complete(Trc.FINEST, CLASS, "get_interface_def:1365");
            }
            // The reply body holds an object reference for the interface definition.
            return resp.read_Object();
        }
        catch (RemarshalException r) {
            if (Trc.enabled()) {
                Trc.warn(r.toString(), CLASS, "get_interface_def:1370");
            }
            // On remarshal the whole call starts again, and its createRequest picks up the request
            // invoke parked in threadCache.
            return get_interface_def(self);
        }
    } // end get_interface_def

    /**
     * Local check with no server contact: the id matches if it equals the initial IOR's type id or
     * any id the stub reports through _ids.
     */
    protected final boolean is_a_byRepid(org.omg.CORBA.Object self, String repositoryId) {
        ObjectImpl obimpl = (ObjectImpl) self;
        String[] s = obimpl._ids();

        if (repositoryId.equals(ior.getTypeId())) {
            return true;
        }

        for (int i = 0; i < s.length; i++) {
            if (repositoryId.equals(s[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * @see org.omg.CORBA.portable.Delegate#is_a(org.omg.CORBA.Object, java.lang.String)
     */
    @Override
    public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin2(Trc.FINEST, repositoryId, self == null ? null : self.getClass(), CLASS, "is_a:1407");
        }

        // check the type id of the IOR and the ObjectImpl ids before asking
        // the server

        if (is_a_byRepid(self, repositoryId)) {
            if (Trc.enabled(Trc.FINE)) {
                Trc.complete(Trc.FINEST, "true", CLASS, "is_a:1413");
            }
            return true;
        }

        // The server is asked only when the local check fails.
        boolean retBool = is_a_byServer(self, repositoryId);
        if (Trc.enabled(Trc.FINE)) {
            Trc.complete(Trc.FINEST, String.valueOf(retBool), CLASS, "is_a:1419");
        }
        return retBool;
    } //end is_a

    protected final boolean is_a_byServer(org.omg.CORBA.Object self, String s) {
        ClientRequest _request;

        // first check cache.
        int destStringIndex = isACache.indexOf(s);
        // The id's position in the shared isACache is looked up, then this delegate's true and
        // false lists are scanned. An id in isACache but in neither list, for example one added by
        // another delegate, falls through to a server query.
        if (destStringIndex > -1) {
            // dest string is in Cache.
            for (int i = 0; i < numTrues; i++) {
                if (destStringIndex == isATrues[i]) {
                    if (Trc.enabled(Trc.FINE)) {
                        Trc.info(Trc.FINEST, "cached true", CLASS, "is_a_byServer:1437");
                    }
                    // dest string found in trues.
                    return true;
                }
            }
            for (int i = 0; i < numFalses; i++) {
                if (destStringIndex == isAFalses[i]) {
                    // dest string found in falses
                    if (Trc.enabled(Trc.FINE)) {
                        Trc.info(Trc.FINEST, "cached false", CLASS, "is_a_byServer:1444");
                    }
                    return false;
                }
            }
        }

        // The _is_a request carries the repository id as its only argument.
        _request = createRequest(self, "_is_a", false);

        _request.write_string(s);

        try {
            ClientResponse resp = invoke(_request);

            if (resp.isSystemException()) {
                throw resp.getSystemException();
            }

            boolean answer = resp.read_boolean();
            // The server's answer is recorded under the id's existing position, or under a new
            // one.
            addDestStringToCache(s, answer, destStringIndex);

            return answer;
        }
        catch (RemarshalException r) {
            if (Trc.enabled()) {
                Trc.warn(r.toString(), CLASS, "is_a_byServer:1469");
            }
            // On remarshal the call restarts through is_a, local check included.
            return is_a(self, s);
        }
    } //end is_a_byServer

    private void addDestStringToCache(String s, boolean answer, int destStringIndex) {
        // A position of -1 means the id is not in isACache yet; it is appended, and its position
        // is the new last index, for example 3 when the size becomes 4.
        if (destStringIndex == -1) {
            // add to isACache
            isACache.addElement(s);
            destStringIndex = isACache.size() - 1;
        }
        if (answer) {
            synchronized (syncObjectTrue) {
                // resize if needed.
                if (numTrues == isATrues.length) {
                    // Growth follows n * 3 / 2 + 1, so a full list of 10 grows to 16, then to 25.
                    int[] isANew = new int[numTrues * 3 / 2 + 1];
                    // copy isATrues to isANew
                    System.arraycopy(isATrues, 0, isANew, 0, isATrues.length);
                    isATrues = isANew;
                }
                // addIt.
                isATrues[numTrues++] = destStringIndex;
            }
        }
        else // false
        {
            synchronized (syncObjectFalse) {
                // resize if needed.

                if (numFalses == isAFalses.length) {
                    // Same growth rule as the true list.
                    int[] isANew = new int[numFalses * 3 / 2 + 1];
                    // copy isAFalses to isANew
                    System.arraycopy(isAFalses, 0, isANew, 0, isAFalses.length);
                    isAFalses = isANew;
                }
                // addIt.
                isAFalses[numFalses++] = destStringIndex;
            }

        }
    }

    /**
     * @see org.omg.CORBA.portable.Delegate#non_existent(org.omg.CORBA.Object)
     */
    @Override
    public boolean non_existent(org.omg.CORBA.Object self) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin1(Trc.FINEST, self == null ? null : self.getClass(), CLASS, "non_existent:1525");
        }

        ClientRequest _request;
        ClientResponse resp;
        SystemException sex;

        try {
            // Sends _non_existent to the current target.
            _request = createRequest(self, "_non_existent", false);
            resp = invoke(_request);

            if (resp.isSystemException()) {
                sex = resp.getSystemException();
                // OBJECT_NOT_EXIST or OBJ_ADAPTER, in the reply or thrown by createRequest or
                // invoke, counts as the object not existing; any other system exception is traced
                // and thrown.
                if (sex instanceof OBJECT_NOT_EXIST) {
                    if (Trc.enabled(Trc.FINE)) {
                        Trc.info(Trc.FINER, sex.toString(), CLASS, "non_existent:1536");
                    }
                    return true;
                }
                if (sex instanceof OBJ_ADAPTER) {
                    if (Trc.enabled(Trc.FINE)) {
                        Trc.info(Trc.FINER, sex.toString(), CLASS, "non_existent:1542");
                    }
                    return true;
                }
                Trc.ffdc(sex, CLASS, "non_existent:1546");
                throw sex;
            }

            // Otherwise the server's boolean answer is returned.
            boolean val = resp.read_boolean();
            if (Trc.enabled(Trc.FINE)) {
                Trc.complete(Trc.FINEST, String.valueOf(val), CLASS, "non_existent:1552");
            }
            return val;
        }
        catch (RemarshalException r) {
            if (Trc.enabled()) {
                Trc.warn(r.toString(), CLASS, "non_existent:1557");
            }
            // On remarshal the call restarts, and the parked request is picked up by the new
            // createRequest.
            boolean rval = non_existent(self);
            if (Trc.enabled(Trc.FINE)) {
                Trc.complete(Trc.FINEST, String.valueOf(rval), CLASS, "non_existent:1561");
            }
            return rval;
        }
        catch (SystemException systemEx) {
            if (systemEx instanceof OBJECT_NOT_EXIST) {
                if (Trc.enabled(Trc.FINE)) {
                    Trc.info(Trc.FINER, systemEx.toString(), CLASS, "non_existent:1568");
                }
                return true;
            }
            if (systemEx instanceof OBJ_ADAPTER) {
                if (Trc.enabled(Trc.FINE)) {
                    Trc.info(Trc.FINER, systemEx.toString(), CLASS, "non_existent:1574");
                }
                return true;
            }
            Trc.ffdc(systemEx, CLASS, "non_existent:1578");
            throw systemEx;
        }
    } // end non_existent

    // ******************* Java ORB Delegate Interface Methods *******************//

    /**
     * @see org.omg.CORBA.portable.Delegate#request(org.omg.CORBA.Object, java.lang.String, boolean)
     */
    @Override
    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin2(Trc.FINEST, operation, self == null ? null : self.getClass(), CLASS, "request:1613");
        }

        if (Trc.enabled(Trc.FINE)) {
            Trc.complete(Trc.FINEST, CLASS, "request:1615");
        }
        // The ClientRequest doubles as the output stream the stub writes its arguments into before
        // passing it back to the stub-facing invoke.
        return (OutputStream) createRequest(self, operation, !responseExpected);
    } //end request

    /**
     * @see org.omg.CORBA.portable.Delegate#is_local(org.omg.CORBA.Object)
     */
    @Override
    public boolean is_local(org.omg.CORBA.Object self) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin1(
                Trc.FINEST,
                self == null ? null : self.getClass(),
                CLASS,
                "is_local:1636");
        }

        if (Trc.enabled(Trc.FINE)) {
            Trc.complete(Trc.FINEST, "false", CLASS, "is_local:1638");
        }
        // Always false, so stubs always take the remote call path through request and invoke.
        return false;
    } //end is_local

    @Override
    public boolean isClientCallback() {
        // Always false for this delegate.
        return false;
    }

    @Override
    public final String get_codebase(org.omg.CORBA.Object obj) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin1(Trc.FINEST, obj == null ? null : obj.getClass(), CLASS, "get_codebase:1664");
        }

        String retVal = null;

        // The code base comes from the initial IOR and is null when none is set.
        if (ior != null) {
            retVal = ior.getCodebase();
        }

        if (Trc.enabled(Trc.FINE)) {
            Trc.complete(Trc.FINEST, retVal, CLASS, "get_codebase:1672");
        }
        return retVal;
    } //end get_codebase

    @Override
    public final String toString() {
        // Gives the stringified initial IOR, or null before unmarshal.
        if (ior != null) {
            return ior.stringify();
        }
        return null;
    } //end toString

    // ******************* Internal ClientDelegate Methods *******************//

    /**
     * Contact the server to see if the IOR we have now is really where the server wants us to be.
     */
    private final synchronized IOR locate(ClientGIOP clientGIOP, IOR pTargetIOR) {
        // The flag is tested inside the lock, so a thread that waited here while another located
        // finds it false and gets its target back unchanged.
        if (needLocateRequest) {
            // isDirect becomes true when the server's answer equals the target, which stops later
            // code from turning locate requests back on.
            isDirect = false;
            locatedIOR = clientGIOP.locate(pTargetIOR, this);
            isDirect = pTargetIOR.isEquivalent(locatedIOR);
            // Later requests skip locating until a retry or setOrb sets the flag again.
            needLocateRequest = false;

            return locatedIOR;
        }
        else {
            return pTargetIOR;
        }
    }

    /**
     * Creates the request without WLM, retrying retryable failures up to requestRetriesCount
     * times.
     */
    private final ClientRequest _createRequest(org.omg.CORBA.Object self, IOR pTargetIOR,
                                                String operation, boolean responseExpected,
                                                Request clientRequestObject) {
        // The loop allows requestRetriesCount + 1 attempts. With a count of 2, failures at i = 0
        // and 1 are retried if retryable, and a failure at i = 2 is thrown.
        ClientGIOP clientGIOP = orb.getClientGIOP();

        for (int i = 0; i <= requestRetriesCount; i++) {
            try {
                // Locating happens before each attempt while the flag is set, and the located IOR
                // becomes this attempt's target.
                if (needLocateRequest) {
                    pTargetIOR = locate(clientGIOP, pTargetIOR);
                }
                return clientGIOP.createRequest(
                    pTargetIOR,
                    operation,
                    responseExpected,
                    self,
                    this,
                    clientRequestObject);
            }
            catch (RuntimeException sex) {
                // The retry processing
                if (i < requestRetriesCount && exceptionIsRetryable(sex)) {
                    if (Trc.enabled()) {
                        Trc.warn(sex.toString(), CLASS, "_createRequest:1727");
                    }
                    // After a retryable failure, locating is turned back on unless the target is
                    // known to be direct.
                    needLocateRequest = (isDirect == false) && orb.getLocateRequest();
                    // Sleep for a delay value before retrying
                    if (requestRetriesDelay > 0) {
                        if (Trc.enabled()) {
                            Trc.warn(
                                "Sleeping: Delay(" + requestRetriesDelay + ")",
                                CLASS,
                                "_createRequest:1732");
                        }
                        _CDSleep(this.requestRetriesDelay);
                    } // IF requestRetriesDelay
                }
                else {
                    // A non-retryable failure, or the last attempt's failure, is traced and
                    // thrown; the createRequest wrapper turns it into a null return.
                    Trc.ffdc(sex, CLASS, "_createRequest:1740");
                    throw sex;
                }
            }

        } // FOR loop for MAX retries.
        // Reached only when requestRetriesCount is negative, because then the loop body never
        // runs; for any other count the last pass returns or throws.
        INTERNAL intExc = new INTERNAL("Reached unreachable code: requestRetriesCount=" + requestRetriesCount);
        Trc.ffdc(intExc, CLASS, "_createRequest:1750");
        throw intExc;
    } // end _createRequest

    /**
     * Creates the request with WLM. The target is taken from the plugin; failures are handed to
     * the plugin, which may return a new target to try.
     * 
     * @param operation The name of the method to be invoked.
     * @param responseExpected passed on to the ClientGIOP
     * @return the ClientRequest, or null if the plugin gave no new target
     */
    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object self, IOR pTargetIOR,
                                                    String operation, boolean responseExpected,
                                                    Request clientRequestObject, boolean isRetry) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin2(
                Trc.FINEST,
                "operation=",
                operation,
                "targetIOR=",
                pTargetIOR.stringify(),
                CLASS,
                "_createRequest_WLM:1762");
        }

        SystemException sex = null;
        ClientRequest creq = null;
        ClientGIOP clientGIOP = orb.getClientGIOP();

        // Obtains the IOR from PICurrent.
        IOR target = piCurrent.getIOR(this);

        // get the next target from the plugin unless this is a retry
        if (!isRetry) {
            // A new call asks the plugin for the next target, starting from PI current's target,
            // or from locatedIOR when PI current has none, and stores the answer, which may be
            // null, in PI current. A retry keeps the target invoke stored there.
            if (target != null) {
                target = WLMClient.getNextTarget(this, target);
            }
            else {
                target = WLMClient.getNextTarget(this, locatedIOR);
            }
            piCurrent.setIOR(this, target);
        }

        // no target from the plugin: use the given IOR
        if (target == null)
            target = pTargetIOR;

        // The state machine always starts by trying to create the request.
        int nextState = REQUEST;

        while (nextState != END) {
            // failedIOR holds the target this pass started with, so the plugin is told which IOR
            // failed.
            int state = nextState;
            // The target of this pass is kept so the plugin is told which IOR failed, even after
            // target is overwritten.
            IOR failedIOR = target;

            try {
                switch (state) {
                    case REQUEST: {
                        // Success clears any earlier exception and ends the loop.
                        creq =
                            clientGIOP.createRequest(
                                target,
                                operation,
                                responseExpected,
                                self,
                                this,
                                clientRequestObject);
                        sex = null;
                        nextState = END;
                        continue;
                    }

                    case HANDLE_EXCEPTION: {
                        // stays null if the plugin throws, which ends the loop
                        target = null;
                        // The plugin gets the target that failed and its exception; a null answer
                        // ends the loop, and the stored exception is then thrown.
                        target =
                            WLMClient.handleRemoteException(this, failedIOR, sex);

                        if (target == null) {
                            nextState = END;
                            continue;
                        }

                        // A new target may be located before it is tried, and locatedIOR is
                        // updated along with PI current.
                        needLocateRequest = !isDirect && orb.getLocateRequest();
                        if (needLocateRequest) {
                            locatedIOR = locate(clientGIOP, target);
                            target = locatedIOR;
                        }
                        piCurrent.setIOR(this, target);
                        nextState = REQUEST;
                        continue;
                    }

                    default: {
                        continue;
                    }
                } // switch
            }
            catch (SystemException s) {
                // If the plugin itself threw, target is still null, so the loop ends and this
                // exception is thrown. A failure in locate or in request creation goes back to
                // HANDLE_EXCEPTION.
                sex = s;
                if (state == HANDLE_EXCEPTION && target == null) {
                    nextState = END;
                    continue;
                }

                nextState = HANDLE_EXCEPTION;
            }
        } // while

        // Only SystemExceptions are caught above, so any other runtime exception has already left
        // the method; here the last SystemException is thrown when no request was made.
        if (creq == null && sex != null) {
            throw sex;
        }

        if (Trc.enabled(Trc.FINE)) {
            Trc.complete(Trc.FINEST, "operation=", operation, CLASS, "_createRequest_WLM:1834");
        }

        return creq;
    } // end _createRequest_WLM

    /* Sleeps for the given delay; an interrupt only ends the sleep early */
    private void _CDSleep(int pDelay) {
        try {
            // pDelay is in milliseconds; an interrupt is traced and the method returns early.
            Thread.sleep(pDelay);
        }
        catch (InterruptedException ie) {
            if (Trc.enabled()) {
                Trc.warn("Interrupted Sleep", ie.toString(), CLASS, "_CDSleep:1852");
            }
        }
    }

    /*
     * Internal routine to check if a received exception is retryable.
     */
    private static boolean exceptionIsRetryable(RuntimeException pException) {
        // Only COMM_FAILURE, TRANSIENT and NO_RESOURCES with COMPLETED_NO are retryable, so a
        // retry cannot run the operation twice; for example, COMM_FAILURE with COMPLETED_MAYBE is
        // not retried.
        return (pException instanceof SystemException)
            && ((SystemException) pException).completed == CompletionStatus.COMPLETED_NO
            && ((pException instanceof COMM_FAILURE) || (pException instanceof TRANSIENT) || (pException instanceof NO_RESOURCES));
    }
} //end ClientDelegate
