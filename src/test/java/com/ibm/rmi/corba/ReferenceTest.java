/*
 * Exercises references built by string_to_object against the shared peer: plain and fragmented
 * static calls, one-way calls, the built-in object operations, caching of _is_a answers, the
 * exceptions for bad or unreachable IORs, and trace output. JUnit makes a new instance for each
 * test method, so the orb and echo fields give each test a fresh ORB and a fresh reference to the
 * peer's echo object.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.ras.Trc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

import example.Client;
import peer.Peer;

/** References made by string_to_object, and the calls they answer. */
public class ReferenceTest {
    private final ORB orb = Peers.orb();
    private final ObjectImpl echo = Peers.ref(orb, Peers.MAIN, "echo");

    @Test
    public void referenceAnswersStaticCalls() throws Exception {
        assertTrue(echo._get_delegate() instanceof ClientDelegate);
        assertEquals("hello", Client.echo(echo, "hello"));
        assertEquals("world", Client.echo(echo, "world"));
        String big = "x".repeat(100_000);
        assertEquals("a reply the peer sends in fragments", big, Client.echo(echo, big));
    }

    @Test
    public void referenceIsItsIOR() {
        String ior = Peers.MAIN.iors.getProperty("echo");
        // Compared ignoring case because the stringified IOR is hex, whose letters may come out in
        // either case from the two ORBs.
        assertTrue(ior.equalsIgnoreCase(orb.object_to_string(echo)));
        ObjectImpl again = (ObjectImpl) orb.string_to_object(ior);
        assertTrue(echo._is_equivalent(again));
        // The forward object has its own IOR, so it is not equivalent to echo even though its
        // requests end at echo.
        assertFalse(echo._is_equivalent(Peers.ref(orb, Peers.MAIN, "forward")));
        assertEquals(echo._hash(1000), again._hash(1000));
        assertSame(echo, echo._duplicate());
        assertFalse(echo._is_local());
        assertSame(orb, echo._orb());
    }

    @Test
    public void oneWayGivesNoReply() throws Exception {
        // Passing false asks for no reply, so the only sign that the request arrived is the note
        // the peer keeps.
        OutputStream out = echo._request("note", false);
        out.write_string("one-way");
        assertNull(echo._invoke(out));
        assertTrue(Peers.noted("one-way"));
    }

    @Test
    public void isANonExistentAndInterfaceDef() {
        assertTrue(echo._is_a(Peer.ECHO_ID));
        assertTrue(echo._is_a("IDL:omg.org/CORBA/Object:1.0"));
        assertFalse(echo._is_a("IDL:peer/Other:1.0"));
        assertFalse(echo._non_existent());
        // gone has a reference but no servant behind it, so the peer reports it as non-existent.
        assertTrue(Peers.ref(orb, Peers.MAIN, "gone")._non_existent());
        assertTrue(echo._get_interface_def() instanceof ObjectImpl);
    }

    @Test
    public void isAAnswersAreCached() {
        Peer peer = Peers.start();
        ObjectImpl target = Peers.ref(orb, peer, "echo");
        assertFalse(target._is_a("IDL:peer/Cached:1.0"));
        peer.orb.destroy();
        // The peer is destroyed, yet the same question still gets false, so the first (negative)
        // answer was kept and no message was sent.
        assertFalse(target._is_a("IDL:peer/Cached:1.0"));
        try {
            // An id not asked before must go to the peer, and the closed connection makes it fail
            // with COMM_FAILURE.
            target._is_a("IDL:peer/Uncached:1.0");
            fail();
        } catch (COMM_FAILURE e) {
            assertEquals("a cached connection found closed", 1229124368, e.minor);
        }
    }

    @Test
    public void unreachablePeerGivesTransientWithCause() throws Exception {
        ObjectImpl target = (ObjectImpl) orb.string_to_object(Peers.unreachable("echo"));
        try {
            Client.echo(target, "x");
            fail();
        } catch (TRANSIENT e) {
            assertEquals(1229127175, e.minor);
            assertEquals("initial and forwarded IOR inaccessible", e.getMessage());
            assertTrue(e.getCause() instanceof COMM_FAILURE);
            // COMPLETED_NO because the request never reached the peer.
            assertEquals(CompletionStatus.COMPLETED_NO, ((COMM_FAILURE) e.getCause()).completed);
        }
    }

    @Test
    public void malformedIORIsRefused() {
        for (String ior : new String[] {"IOR:zz", "IOR:000", "IOR:0000", "corbaloc::127.0.0.1/x", "IOR:00ffffffff"}) {
            try {
                orb.string_to_object(ior);
                // Any SystemException subclass counts; the test does not pin a particular one.
                fail(ior);
            } catch (SystemException expected) {
                // refused
            }
        }
    }

    @Test
    public void traceGoesToStandardError() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Autoflush makes trace lines reach the buffer as they are written. The finally block
        // restores the real stream even if an assertion fails.
        System.setErr(new PrintStream(trace, true));
        try {
            ORB traced = Peers.orb("com.ibm.CORBA.Debug", "true");
            Client.echo(Peers.ref(traced, Peers.MAIN, "echo"), "traced");
            assertTrue(trace.toString().contains("BEGIN com.ibm.rmi.corba.ClientDelegate.createRequest:1076"));
            // Switches tracing off through the static Trc rather than through the traced ORB. The
            // next call, on the field's own ORB, must then write nothing.
            Trc.setLevel("false");
            trace.reset();
            Client.echo(echo, "quiet");
            assertEquals("", trace.toString());
        } finally {
            System.setErr(err);
        }
    }
}
