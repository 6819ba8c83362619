package com.ibm.CORBA.iiop;

/** The ORB's portable interceptors; com.ibm.rmi.pi.InterceptorManager holds them. */
public interface InterceptorManager {
    /**
     * True when a client interceptor is registered.
     */
    boolean haveClientInterceptors();
}
