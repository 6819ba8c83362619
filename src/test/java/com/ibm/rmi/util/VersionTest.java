/*
 * Tests Version: the one-line banner its main prints, the versions traced during ORB.init,
 * checkVersions refusing a JDK older than 1.4, and its comparisons against the running JDK.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;

public class VersionTest {
    @Test
    public void versionProgramPrintsOneLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("IBM Java ORB build orb70ifx-20150219.00 (IX90162) version 1700.0" + System.lineSeparator(),
                printed.toString());
    }

    @Test
    public void orbInitLogsVersions() {
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setErr(new PrintStream(trace, true));
        try {
            Properties props = new Properties();
            props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
            props.setProperty("com.ibm.CORBA.Debug", "1");
            ORB.init(new String[0], props);
        } finally {
            // Turned off again because the Debug setting switched tracing on, so later tests do
            // not keep tracing.
            com.ibm.CORBA.ras.Trc.setLevel("false");
            System.setErr(err);
        }
        assertTrue(trace.toString().contains(Version.FULL));
        assertTrue(trace.toString().contains("SDK major= " + Runtime.version().feature()));
    }

    /** An ORB whose major is at least ORB14 refuses a JDK below 1.4. */
    @Test
    public void checkVersionsRefusesAnOldJdk() throws Exception {
        String running = System.getProperty("java.version");
        // With a null parent, only the bootstrap loader stands behind the new loader, so the
        // locations of both Version and the org.omg classes have to be listed.
        URL[] classes = {Version.class.getProtectionDomain().getCodeSource().getLocation(),
            INITIALIZE.class.getProtectionDomain().getCodeSource().getLocation()};
        System.setProperty("java.version", "1.3.1");
        // The isolated loader defines and initializes its own Version, so that class sees the
        // faked java.version instead of the class already loaded here.
        try (URLClassLoader loader = new URLClassLoader(classes, null)) {
            Class.forName(Version.class.getName(), true, loader).getMethod("checkVersions").invoke(null);
            fail();
        } catch (InvocationTargetException e) {
            // The exception's class comes from the other loader, so it is matched by name and its
            // minor is read by reflection; instanceof or a cast to this loader's INITIALIZE would
            // fail.
            assertEquals(INITIALIZE.class.getName(), e.getCause().getClass().getName());
            assertEquals(0x4942F505, e.getCause().getClass().getField("minor").getInt(e.getCause()));
            assertTrue(e.getCause().getMessage().contains("Cannot use ORB '" + Version.BUILD + "' with JDK '1.3.1'"));
        } finally {
            System.setProperty("java.version", running);
        }
        Version.checkVersions();
    }

    @Test
    public void sdkVersionComparesWithTheRunningJdk() {
        Runtime.Version v = Runtime.version();
        int major = v.feature();
        int minor = v.interim();
        int revision = v.update();
        // Both comparisons are strict: on a running 17.0.2, lowerThan(17,0,3) and
        // higherThan(17,0,1) hold, while 17.0.2 is neither lower nor higher than itself.
        assertTrue(Version.sdkVersionLowerThan(major, minor, revision + 1));
        assertTrue(Version.sdkVersionLowerThan(major + 1, 0, 0));
        assertFalse(Version.sdkVersionLowerThan(major, minor, revision));
        assertFalse(Version.sdkVersionHigherThan(major, minor, revision));
        // When update is 0 this passes revision -1, which must still count as lower than the
        // running version.
        assertTrue(Version.sdkVersionHigherThan(major, minor, revision - 1));
        assertTrue(Version.sdkVersionHigherThan(1, 4, 0));
        assertFalse(Version.sdkVersionHigherThan(major, minor + 1, 0));
    }
}
