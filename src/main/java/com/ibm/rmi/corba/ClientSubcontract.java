package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

/** The delegate behind an object reference. */
public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate {
    /** The reference's IOR. */
    public abstract IOR marshal();
}
