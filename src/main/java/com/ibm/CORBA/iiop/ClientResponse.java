package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;

/** A reply; its body is read from it as from a CDR stream. */
public interface ClientResponse {
    /**
     * When true, getForwardedIOR gives the reference to send the call to instead.
     */
    boolean isLocationForward();

    IOR getForwardedIOR();

    boolean isSystemException();

    SystemException getSystemException();

    boolean isUserException();

    String peekUserExceptionId();

    UserException getUserException();

    ServiceContext getServiceContext(int id);

    ServiceContext[] getServiceContextList();

    int getGIOPMajor();

    int getGIOPMinor();

    boolean read_boolean();

    org.omg.CORBA.Object read_Object();
}
