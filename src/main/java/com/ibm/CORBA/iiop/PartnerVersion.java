package com.ibm.CORBA.iiop;

/** The ORB version that the other end of a connection announced. */
public interface PartnerVersion {
    /**
     * The major and minor parts of the announced version.
     */
    short getPartnerMajor();

    short getPartnerMinor();
}
