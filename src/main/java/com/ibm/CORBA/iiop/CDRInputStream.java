package com.ibm.CORBA.iiop;

/**
 * The CDR reader the ORB's callers see; com.ibm.rmi.iiop.CDRInputStream implements it.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
    /** Reads the byte order octet that begins an encapsulation and reads on in that order. */
    public abstract void consumeEndian();
}
