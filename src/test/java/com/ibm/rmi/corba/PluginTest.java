/*
 * Checks that ORB settings naming a workload-management or performance-monitoring class make the
 * ORB call that plugin on each request. The WLM tests build a cluster from the wlm.cluster
 * property and aim a reference at its dead member. The PMI test counts the times handed to
 * RecordingPMI.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ObjectImpl;

import example.Client;
import plugins.ClusterWLM;
import plugins.RecordingPMI;

/** The workload-management and performance-monitoring plugins that settings name. */
public class PluginTest {
    /**
     * Runs after each test so that an ORB made later in the run does not load a stale cluster
     * list.
     */
    @After
    public void clearCluster() {
        System.clearProperty("wlm.cluster");
    }

    private static ObjectImpl clusterMember(String cluster, String member) {
        // Set before the ORB is made, because ClusterWLM reads the list in its constructor.
        System.setProperty("wlm.cluster", cluster);
        ORB orb = Peers.orb("com.ibm.CORBA.WLMPlugin", ClusterWLM.class.getName());
        return (ObjectImpl) orb.string_to_object(member);
    }

    @Test
    public void workloadManagementFailsOverToALiveMember() throws Exception {
        String dead = Peers.unreachable("echo");
        ObjectImpl target = clusterMember(dead + " " + Peers.MAIN.iors.getProperty("echo"), dead);
        assertEquals("a", Client.echo(target, "a"));
        assertEquals("b", Client.echo(target, "b"));
        // Written in full because the imported ORB is the org.omg one, and this package's ORB
        // class is the one giving getWLMPlugin.
        ClusterWLM wlm = (ClusterWLM) ((com.ibm.rmi.corba.ORB) target._orb()).getWLMPlugin();
        // Two means one postInvoke per call: the failed try on the dead member adds none.
        assertEquals(2, wlm.postInvokes.get());
    }

    @Test
    public void workloadManagementWithNoMemberLeftGivesTheFailure() throws Exception {
        String dead = Peers.unreachable("echo");
        ObjectImpl target = clusterMember(dead + " " + Peers.unreachable("forward"), dead);
        try {
            Client.echo(target, "x");
            fail();
        } catch (TRANSIENT e) {
            assertTrue(e.getCause() instanceof COMM_FAILURE);
        }
    }

    @Test
    public void performanceMonitoringRecordsEachCall() throws Exception {
        ORB orb = Peers.orb("com.ibm.CORBA.PMIPlugin", RecordingPMI.class.getName());
        ObjectImpl echo = Peers.ref(orb, Peers.MAIN, "echo");
        Client.echo(echo, "a");
        Client.echo(echo, "b");
        assertEquals(2, ((RecordingPMI) ((com.ibm.rmi.corba.ORB) orb).getPMIServer()).elapsed.size());
    }
}
