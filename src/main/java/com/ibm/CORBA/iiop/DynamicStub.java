package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/** A dynamic proxy's view of the stub behind it. */
public interface DynamicStub {
    /**
     * The stub whose delegate carries the proxy's calls.
     */
    ObjectImpl getStub();
}
