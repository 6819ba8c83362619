/*
 * Checks location forwards, NEEDS_ADDRESSING_MODE replies and retries of failed requests. The
 * retry behaviour comes from the RequestRetriesCount and RequestRetriesDelay ORB properties. A
 * TRANSIENT failure, a dropped connection and an unreachable port are each made to happen, and the
 * test checks whether the call succeeds within the retry count. Elapsed time is used to show that
 * the delay, in milliseconds, was waited between attempts.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.IOR;

import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

import example.Client;
import peer.Peer;

/** Forwarded, readdressed and retried calls. */
public class ForwardRetryTest {
    // answers requests addressed by object key with NEEDS_ADDRESSING_MODE
    private static final Peer PROFILE_ADDR = Peers.start("com.sun.corba.ee.giop.ORBTargetAddressing", "1");

    @Test
    public void forwardIsFollowedInPlaceAndKept() throws Exception {
        ObjectImpl forward = Peers.ref(Peers.orb(), Peers.MAIN, "forward");
        assertEquals("one", Peers.invoke(forward, "echo", "one").read_string());
        IOR echo = new IOR(Peers.MAIN.iors.getProperty("echo"));
        // After the first call, the delegate's located IOR is the echo object the forward pointed
        // to, and the second call is checked to reach it as well.
        assertTrue(((ClientDelegate) forward._get_delegate()).locatedIOR().isEquivalent(echo));
        assertEquals("two", Peers.invoke(forward, "echo", "two").read_string());
    }

    @Test
    public void addressingModeReplyRebuildsTheRequest() throws Exception {
        ObjectImpl target = Peers.ref(Peers.orb(), PROFILE_ADDR, "echo");
        try {
            // The first attempt meets the addressing mode reply and is handed back as a
            // RemarshalException. The retry then succeeds with the disposition the connection now
            // holds.
            Peers.invoke(target, "echo", "x");
            fail();
        } catch (RemarshalException expected) {
            // rebuilt with the connection's new addressing disposition
        }
        assertEquals("x", Peers.invoke(target, "echo", "x").read_string());
    }

    @Test
    public void locateRequestGoesFirst() throws Exception {
        ORB orb = Peers.orb("com.ibm.CORBA.LocateRequest", "true");
        // A locate request sent first takes the addressing mode reply, so the call needs no
        // remarshal.
        assertEquals("the locate request met the addressing mode reply, not the call",
                "x", Peers.invoke(Peers.ref(orb, PROFILE_ADDR, "echo"), "echo", "x").read_string());
        assertEquals("y", Client.echo(Peers.ref(orb, Peers.MAIN, "forward"), "y"));
    }

    @Test
    public void transientIsRetriedWithinTheBudget() throws Exception {
        ObjectImpl echo = Peers.ref(Peers.orb("com.ibm.CORBA.RequestRetriesCount", "2",
                "com.ibm.CORBA.RequestRetriesDelay", "100"), Peers.MAIN, "echo");
        // The peer fails the next two requests. With two retries, the third attempt succeeds after
        // two 100 ms delays, hence at least 200 ms.
        Peers.call(echo, "failNext", 2);
        long start = System.nanoTime();
        assertEquals("x", Peers.invoke(echo, "echo", "x").read_string());
        assertTrue(System.nanoTime() - start >= 200_000_000L);
        // Three failures use up the first attempt and both retries. The last check uses an ORB
        // without retry settings, where a single failure already reaches the caller.
        Peers.call(echo, "failNext", 3);
        assertTransient(echo);
        Peers.call(echo, "failNext", 1);
        assertTransient(Peers.ref(Peers.orb(), Peers.MAIN, "echo"));
    }

    private static void assertTransient(ObjectImpl echo) throws Exception {
        try {
            Client.echo(echo, "x");
            fail();
        } catch (TRANSIENT e) {
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
        }
    }

    @Test
    public void closedConnectionIsRedrivenInPlace() throws Exception {
        ORB orb = Peers.orb("com.ibm.CORBA.RequestRetriesCount", "1");
        // The relay closes the first connection. The one allowed retry opens a new connection,
        // which the relay pipes to the peer.
        ObjectImpl echo = (ObjectImpl) orb.string_to_object(Peers.dropsFirstConnection("echo"));
        assertEquals("the reply on a new connection", "x", Peers.invoke(echo, "echo", "x").read_string());
    }

    @Test
    public void unreachableTargetFailsAfterTheDelayedRetries() throws Exception {
        ORB orb = Peers.orb("com.ibm.CORBA.RequestRetriesCount", "2", "com.ibm.CORBA.RequestRetriesDelay", "100");
        ObjectImpl target = (ObjectImpl) orb.string_to_object(Peers.unreachable("echo"));
        long start = System.nanoTime();
        try {
            Client.echo(target, "x");
            fail();
        } catch (TRANSIENT e) {
            assertEquals(1229127175, e.minor);
            assertTrue(e.getCause() instanceof COMM_FAILURE);
        }
        // With RequestRetriesDelay 100, four delays make at least 400 ms.
        assertTrue("two delays for the located IOR, two for the initial one", System.nanoTime() - start >= 400_000_000L);
    }
}
