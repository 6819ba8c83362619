package com.ibm.CORBA.iiop;

/** An outgoing request; its arguments are written to it as to a CDR stream. */
public interface ClientRequest {
    ClientResponse invoke();

    /**
     * Sends the request again, this time to the given target.
     */
    void reInvoke(IOR target);

    boolean isOneWay();

    int getRetryCount();

    void setRetryCount(int count);

    void incRetryCount();

    IOR getRetryIOR();

    void setRetryIOR(IOR target);

    long getMarshalStartTime();

    void setMarshalStartTime(long time);

    void write_string(String value);
}
