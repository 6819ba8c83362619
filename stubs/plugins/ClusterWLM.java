// Stand-in for the workload-management plugin of the application server that hosts an ORB (that
// server is not to be had): the cluster is the stringified IORs in the system property
// wlm.cluster, separated by spaces.
package plugins;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.WLMPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.SystemException;

public class ClusterWLM implements WLMPlugin {
    public final AtomicInteger postInvokes = new AtomicInteger();
    private final List<IOR> members = new ArrayList<>();
    // the members tried for the calling thread's current call
    private final ThreadLocal<Set<String>> tried = ThreadLocal.withInitial(HashSet::new);
    private int next;

    public ClusterWLM() {
        for (String ior : System.getProperty("wlm.cluster", "").split("\\s+")) {
            if (!ior.isEmpty()) {
                members.add(new IOR(ior));
            }
        }
    }

    @Override
    public boolean initialize(ClientSubcontract delegate, IOR ior) {
        return members.stream().anyMatch(ior::isEquivalent);
    }

    @Override
    public synchronized IOR getNextTarget(ClientSubcontract delegate, IOR previous) {
        IOR target = members.get(next++ % members.size());
        tried.get().clear();
        tried.get().add(target.stringify());
        return target;
    }

    @Override
    public IOR handleRemoteException(ClientSubcontract delegate, IOR failed, SystemException ex) {
        tried.get().add(failed.stringify());
        for (IOR member : members) {
            if (tried.get().add(member.stringify())) {
                return member;
            }
        }
        return null;
    }

    @Override
    public void postInvoke(ClientSubcontract delegate, IOR target) {
        postInvokes.incrementAndGet();
    }
}
