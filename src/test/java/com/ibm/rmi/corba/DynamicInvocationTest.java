/*
 * Exercises the dynamic invocation interface against the main peer's echo object. Requests are
 * built either by adding arguments to _request or by passing a ready NVList and result to
 * _create_request. They are then sent synchronously, deferred or one-way. Replies that carry user
 * or system exceptions are checked to end up in the request's environment instead of being thrown.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ObjectImpl;

import peer.Peer;

/** Requests made by the dynamic invocation interface. */
public class DynamicInvocationTest {
    private final ORB orb = Peers.orb();
    private final ObjectImpl echo = Peers.ref(orb, Peers.MAIN, "echo");

    /**
     * The string return type must be set before invoke, or the reply's result couldn't be
     * extracted as a string.
     */
    private Request echoRequest(String s) {
        Request r = echo._request("echo");
        r.add_in_arg().insert_string(s);
        r.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        return r;
    }

    @Test
    public void requestReturnsTheResult() {
        for (String s : new String[] {"hi", "there"}) {
            Request r = echoRequest(s);
            r.invoke();
            // A null exception in the environment means a normal reply.
            assertNull(r.env().exception());
            assertEquals(s, r.return_value().extract_string());
        }
    }

    @Test
    public void createdRequestFillsTheResult() {
        Any arg = orb.create_any();
        arg.insert_string("made");
        NVList args = orb.create_list(1);
        args.add_value("s", arg, ARG_IN.value);
        NamedValue result = orb.create_named_value("", orb.create_any(), ARG_OUT.value);
        // The result Any is typed before invoke so the reply is decoded into it, and the test
        // reads it back from this NamedValue, not from a Request.
        result.value().type(orb.get_primitive_tc(TCKind.tk_string));
        echo._create_request(null, "echo", args, result).invoke();
        assertEquals("made", result.value().extract_string());
    }

    @Test
    public void deferredRequestIsAnsweredLater() throws Exception {
        Request r = echoRequest("later");
        r.send_deferred();
        // get_response waits for the reply, so poll_response must already report true.
        r.get_response();
        assertTrue(r.poll_response());
        assertEquals("later", r.return_value().extract_string());
    }

    @Test
    public void exceptionsAreLeftInTheEnvironment() throws Exception {
        ExceptionList listed = orb.create_exception_list();
        // Listing the peer's failure type lets the reply be read into an UnknownUserException
        // whose Any keeps that type's repository id.
        listed.add(orb.create_exception_tc(Peer.FAILURE_ID, "Failure",
                new StructMember[] {new StructMember("reason", orb.get_primitive_tc(TCKind.tk_string), null)}));
        Request r = echo._create_request(null, "fail", orb.create_list(0), null, listed, null);
        r.add_in_arg().insert_string("why");
        r.invoke();
        Any failure = ((UnknownUserException) r.env().exception()).except;
        assertEquals(Peer.FAILURE_ID, failure.type().id());
        Request raise = echo._request("raise");
        // Arguments for the peer's raise operation: the system exception's name, then its minor
        // code, 7 here, which must come back in the exception taken from the environment.
        raise.add_in_arg().insert_string("BAD_PARAM");
        raise.add_in_arg().insert_long(7);
        raise.invoke();
        assertEquals(7, ((BAD_PARAM) raise.env().exception()).minor);
    }

    @Test
    public void oneWayRequestReturnsAtOnce() throws Exception {
        Request r = echo._request("note");
        r.add_in_arg().insert_string("dynamic one-way");
        r.send_oneway();
        // send_oneway gets no reply, so arrival is checked by polling the peer's notes for up to
        // five seconds.
        assertTrue(Peers.noted("dynamic one-way"));
    }
}
