// Stand-in for the performance-monitoring plugin of the application server that hosts an ORB
// (that server is not to be had): it records the elapsed times it is given.
package plugins;

import com.ibm.CORBA.iiop.PMIPlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordingPMI implements PMIPlugin {
    public final List<Long> elapsed = new CopyOnWriteArrayList<>();

    @Override
    public void postRequestMarshalling(long ms) {
        elapsed.add(ms);
    }
}
