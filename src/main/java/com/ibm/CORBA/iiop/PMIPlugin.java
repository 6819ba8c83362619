package com.ibm.CORBA.iiop;

/** Performance monitoring; the class named by the setting com.ibm.CORBA.PMIPlugin is made once by the ORB. */
public interface PMIPlugin {
    /** The time in ms from the creation of a request to its reply. */
    void postRequestMarshalling(long elapsed);
}
