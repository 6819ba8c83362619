/*
 * Checks the client interceptor points by registering Recorder through an ORBInitializerClass
 * property. Recorder adds itself in pre_init and writes each point it sees, with the operation or
 * exception id and the reply status, into SEEN. The deny and forwardTo flags make it raise
 * NO_PERMISSION or a ForwardRequest. Reply status values follow PortableInterceptor: 0 successful,
 * 1 system exception, 2 user exception, 3 location forward.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

import example.Client;
import peer.Peer;

/** Client request interceptors registered by an ORBInitializer property. */
public class InterceptorTest {
    /**
     * These fields are static because the ORB builds its own Recorder by reflection, and the test
     * can reach that instance only through statics.
     */
    private static final List<String> SEEN = new CopyOnWriteArrayList<>();
    private static volatile boolean deny;
    private static volatile org.omg.CORBA.Object forwardTo;

    /**
     * Only the key matters; its suffix is Recorder's binary name, which Class.forName accepts, and
     * the empty value is ignored.
     */
    private final ORB orb = Peers.orb("org.omg.PortableInterceptor.ORBInitializerClass." + Recorder.class.getName(), "");
    private final ObjectImpl echo = Peers.ref(orb, Peers.MAIN, "echo");

    @Before
    public void clear() {
        SEEN.clear();
        deny = false;
        // Each test starts with an empty record, deny off and echo as the forward target.
        forwardTo = echo;
    }

    @Test
    public void requestAndReplyAreSeen() throws Exception {
        assertEquals("hi", Client.echo(echo, "hi"));
        assertEquals(List.of("send_request echo", "receive_reply echo 0"), SEEN);
    }

    @Test
    public void userExceptionIsSeenByItsId() throws Exception {
        try {
            Peers.call(echo, "fail", "why");
            fail();
        } catch (org.omg.CORBA.portable.ApplicationException expected) {
            // as without interceptors
        }
        // A user exception shows up with its repository id and status 2.
        assertEquals(List.of("send_request fail", "receive_exception " + Peer.FAILURE_ID + " 2"), SEEN);
    }

    @Test
    public void systemExceptionRaisedByAnInterceptorReachesTheCaller() throws Exception {
        deny = true;
        try {
            Peers.call(echo, "fail", "why");
            fail();
        } catch (NO_PERMISSION e) {
            assertEquals("the user exception meant the operation ran", CompletionStatus.COMPLETED_YES, e.completed);
        }
        // The NO_PERMISSION raised by Recorder is passed back through receive_exception with
        // status 1. Since its id isn't the failure id, Recorder doesn't raise again.
        assertEquals("receive_exception IDL:omg.org/CORBA/NO_PERMISSION:1.0 1", SEEN.get(SEEN.size() - 1));
    }

    @Test
    public void forwardRequestRaisedByAnInterceptorIsFollowed() throws Exception {
        assertEquals("there", Client.echo(Peers.ref(orb, Peers.MAIN, "gone"), "there"));
        // The gone object's OBJECT_NOT_EXIST makes Recorder forward to echo, and receive_other
        // sees status 3. There is only one send_request entry, so the resent call shows up only
        // through its reply.
        assertEquals(List.of("send_request echo", "receive_exception IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0 1",
                "receive_other echo 3", "receive_reply echo 0"), SEEN);
    }

    /**
     * This class has to be public with an accessible no-argument constructor, because
     * InterceptorManager creates it by name.
     */
    public static final class Recorder extends LocalObject implements ORBInitializer, ClientRequestInterceptor {
        @Override
        public void pre_init(ORBInitInfo info) {
            try {
                // The interface declares DuplicateName, so it is rethrown unchecked here.
                info.add_client_request_interceptor(this);
            } catch (DuplicateName e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void post_init(ORBInitInfo info) {
        }

        @Override
        public void send_request(ClientRequestInfo ri) {
            SEEN.add("send_request " + ri.operation());
        }

        @Override
        public void receive_reply(ClientRequestInfo ri) {
            SEEN.add("receive_reply " + ri.operation() + " " + ri.reply_status());
        }

        @Override
        public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
            String id = ri.received_exception_id();
            SEEN.add("receive_exception " + id + " " + ri.reply_status());
            // The check against the failure id keeps the NO_PERMISSION seen again from being
            // raised a second time.
            if (deny && id.equals(Peer.FAILURE_ID)) {
                throw new NO_PERMISSION();
            }
            // contains matches any OBJECT_NOT_EXIST repository id.
            if (id.contains("OBJECT_NOT_EXIST")) {
                throw new ForwardRequest(forwardTo);
            }
        }

        @Override
        public void receive_other(ClientRequestInfo ri) {
            SEEN.add("receive_other " + ri.operation() + " " + ri.reply_status());
        }

        @Override
        public void send_poll(ClientRequestInfo ri) {
        }

        @Override
        public String name() {
            return "recorder";
        }

        @Override
        public void destroy() {
        }
    }
}
