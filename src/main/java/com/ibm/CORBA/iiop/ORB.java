package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/** The ORB class that applications name in org.omg.CORBA.ORBClass. */
public class ORB extends com.ibm.rmi.corba.ORB {
    /** A reader of length bytes of data, as received on the connection (which may be null). */
    public static CDRInputStream createCDRInputStream(ORB orb, byte[] data, int length, Connection connection) {
        // The reader starts at the array's first byte, so alignment counts from there.
        return new com.ibm.rmi.iiop.CDRInputStream(orb, data, length);
    }
}
