package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * Workload management: picks the target of each call among the members of a cluster. The class
 * named by the setting com.ibm.CORBA.WLMPlugin is made once by the ORB.
 */
public interface WLMPlugin {
    /** Returns false when the plugin does not manage this reference. */
    boolean initialize(ClientSubcontract delegate, IOR ior);

    /**
     * Returns the target for the next call, given the one used before.
     */
    IOR getNextTarget(ClientSubcontract delegate, IOR previous);

    /** Returns the target to try instead of the failed one, or null when none is left. */
    IOR handleRemoteException(ClientSubcontract delegate, IOR failed, SystemException ex);

    void postInvoke(ClientSubcontract delegate, IOR target);
}
