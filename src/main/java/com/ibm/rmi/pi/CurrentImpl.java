package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;

import java.util.Map;
import java.util.WeakHashMap;

/** The target IOR that workload management picked for each delegate, per thread. */
public class CurrentImpl {
    /**
     * Each thread has its own map, so an IOR set on one thread is never seen by another; weak keys
     * let a delegate's entry go once the delegate is otherwise unreachable.
     */
    private final ThreadLocal<Map<Object, IOR>> targets = ThreadLocal.withInitial(WeakHashMap::new);

    /**
     * Null when this thread has set no IOR for the delegate.
     */
    public IOR getIOR(Object delegate) {
        return targets.get().get(delegate);
    }

    public void setIOR(Object delegate, IOR ior) {
        targets.get().put(delegate, ior);
    }
}
