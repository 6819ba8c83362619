package com.ibm.CORBA.iiop;

import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.RemarshalException;

/** The ORB-side calls of an object reference's delegate. */
public interface ClientSubcontract {
    IOR marshal();

    void unmarshal(IOR ior);

    IOR locatedIOR();

    void setOrb(ORB orb);

    /**
     * RemarshalException means the request must be written again, for the target the delegate has
     * set.
     */
    ClientResponse invoke(ClientRequest request) throws RemarshalException;

    /** oneWay is true for a call that waits for no reply. */
    ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean oneWay);

    /**
     * Same as above, and also given the DII Request being sent.
     */
    ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean oneWay, Request request);

    void releaseReply(ClientResponse response, String operation, Exception ex) throws WrongTransaction, SystemException;

    boolean isClientCallback();
}
