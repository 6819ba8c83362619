// Stand-in for the channel framework's version class, a product that can't be had here: it
// carries the version string only.
package com.ibm.ws.channel.framework;

public final class Version {
    public static final String versionString = "none (stand-in; the ORB uses its own transport)";

    private Version() {}
}
