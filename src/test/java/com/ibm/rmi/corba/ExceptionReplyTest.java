/*
 * Checks how the client turns exception replies into Java exceptions. A user exception becomes an
 * ApplicationException, a Java exception becomes an UnknownException or, when it can't be read,
 * UNKNOWN, and a system exception arrives as raised. A MARSHAL reply from a partner treated as old
 * is turned into one RemarshalException. Two extra peers announce different partner versions, and
 * the version and code base that the reply service contexts set on the connection are read back.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.iiop.Connection;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;

import peer.Peer;

/** Exception replies, and the reply service contexts that the connection keeps. */
public class ExceptionReplyTest {
    // partners that announce version 0 (an ORB11) and 0x1700.3
    private static final Peer ZERO = Peers.start("peer.partnerVersion", "0");
    /**
     * The value's high 16 bits, 0x1700, are the major and its low 16 bits, 3, the minor, as the
     * asserts in replyContextsReachTheConnection expect.
     */
    private static final Peer CURRENT = Peers.start("peer.partnerVersion", "17000003");

    private final ORB orb = Peers.orb();
    private final ObjectImpl echo = Peers.ref(orb, Peers.MAIN, "echo");

    @Test
    public void userExceptionGivesApplicationException() throws Exception {
        try {
            Peers.call(echo, "fail", "why");
            fail();
        } catch (ApplicationException e) {
            assertEquals(Peer.FAILURE_ID, e.getId());
            // The stream starts at the repository id, with the exception's reason member after it.
            InputStream in = e.getInputStream();
            assertEquals(Peer.FAILURE_ID, in.read_string());
            assertEquals("why", in.read_string());
        }
    }

    @Test
    public void javaExceptionComesBackAsUnknownException() throws Exception {
        try {
            Peers.call(echo, "crash", "boom");
            fail();
        } catch (UnknownException e) {
            assertTrue(e.originalEx instanceof IllegalStateException);
            assertEquals("boom", e.originalEx.getMessage());
        }
        try {
            Peers.call(echo, "crash", "unreadable");
            fail();
        } catch (UNKNOWN e) {
            // When the Java exception can't be read, the reply gives the plain UNKNOWN system
            // exception, not an UnknownException.
            assertEquals("the system exception, when the Java one can't be read", CompletionStatus.COMPLETED_MAYBE, e.completed);
        }
    }

    @Test
    public void systemExceptionArrivesAsRaised() throws Exception {
        try {
            Peers.call(echo, "raise", "BAD_PARAM", 42);
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(42, e.minor);
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
            assertTrue("the exception detail message", e.getMessage().contains("raised"));
        }
    }

    @Test
    public void marshalFromAnOldPartnerIsRemarshalledOnce() throws Exception {
        ObjectImpl old = Peers.ref(orb, ZERO, "echo");
        try {
            // invoke is used here instead of call, since call would swallow the RemarshalException
            // and try again.
            Peers.invoke(old, "raise", "MARSHAL", 0);
            fail();
        } catch (RemarshalException expected) {
            // once, with old repository ids
        }
        // Retrying the old partner, as well as calling the current partner and the main peer,
        // gives the MARSHAL itself, so the remarshal happens just once.
        for (ObjectImpl target : new ObjectImpl[] {old, Peers.ref(orb, CURRENT, "echo"), echo}) {
            try {
                Peers.invoke(target, "raise", "MARSHAL", 0);
                fail();
            } catch (MARSHAL e) {
                assertEquals(0, e.minor);
            }
        }
    }

    @Test
    public void replyContextsReachTheConnection() throws Exception {
        // A partner announcing version 0 is recorded as major 0x1100 with minor 0, which is older
        // than ORB14 and so uses the old repository ids.
        assertEquals(0x1100, replyConnection(ZERO).getPartnerMajor());
        assertEquals(0, replyConnection(ZERO).getPartnerMinor());
        assertNotNull("the peer's code base", replyConnection(ZERO).getCodeBaseRefByteArray());
        assertEquals(0x1700, replyConnection(CURRENT).getPartnerMajor());
        assertEquals(3, replyConnection(CURRENT).getPartnerMinor());
    }

    private Connection replyConnection(Peer peer) throws Exception {
        ObjectImpl target = Peers.ref(orb, peer, "echo");
        // One completed call makes sure a reply, and its service contexts, has reached the
        // connection before it is read.
        Peers.call(target, "notes");
        // The connection is looked up in the client GIOP by the IOR the delegate marshals, which
        // is the one the call used.
        return ((com.ibm.rmi.corba.ORB) orb).getClientGIOP().getConnection(((ClientDelegate) target._get_delegate()).marshal());
    }
}
