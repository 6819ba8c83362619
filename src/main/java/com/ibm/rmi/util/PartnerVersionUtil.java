package com.ibm.rmi.util;

/**
 * ORB versions as partners announce them: major in the high 16 bits of the packed value, minor
 * in the low 16 bits.
 */
public final class PartnerVersionUtil {
    /**
     * 5888 is 0x1700.
     */
    public static final short ORB_MAJOR = 5888;
    public static final short ORB_MINOR = 0;

    private static final short ORB11 = 0x1100;
    private static final short ORB14 = 0x1400;

    private PartnerVersionUtil() {}

    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    public static short getORB11() {
        return ORB11;
    }

    /**
     * Only the major is compared, and the minor is ignored. A packed major of 0x8000 or more comes
     * out negative as a short, so it counts as older.
     */
    public static boolean isORB14OrGreater(short major, short minor) {
        return major >= ORB14;
    }

    /** A partner that announced a version older than ORB14 expects the old repository ids. */
    public static boolean useOldRepID(short major, short minor) {
        // A major of 0 stands for no version announced, and gives false.
        return major > 0 && major < ORB14;
    }

    /**
     * For example, 0x17000003 gives 0x1700.
     */
    public static short unpackMajor(int version) {
        return (short) (version >>> 16);
    }

    /**
     * The cast keeps the low 16 bits: 0x17000003 gives 3.
     */
    public static short unpackMinor(int version) {
        return (short) version;
    }
}
