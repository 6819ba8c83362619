/*
 * Builds the ORB and SDK version strings once, when the class loads, and uses them for trace
 * output, compatibility checks and the command-line printout. Static fields are set in text order,
 * so BUILD must come before FULL and FULL before MAIN, and sdkVersion must be read before the
 * static block parses it. The SDK's java.version is split into numeric parts that the comparison
 * methods use. checkVersions turns an ORB/SDK mismatch into a CORBA INITIALIZE exception.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * This class publicizes the base ORB version.
 */
public class Version {
    
    /**
     * Class name passed as the source argument to every Trc call here.
     */
    private static final String CLASS = Version.class.getName();
    
    public static final String PROJECT_NAME = "IBM Java ORB";

    // Only displays the ORB build level.
    public static final String BUILD                = getBuildId();
    
    // A fuller string that includes the vendor name.
    public static final String FULL                 = PROJECT_NAME + " build " + BUILD;
                                                  
    public static final String CFW_VERSION          = "IBM CFW level " + com.ibm.ws.channel.framework.Version.versionString;
    // CORBA Version - X.Y
    // where X is the major version of the ORB (in hex) and Y is the minor version
    public static final String PARTNER_VERSION      = Integer.toHexString(getVersionMajor()) + "." + getVersionMinor();
    public static final String MAIN                 = FULL + " version " + PARTNER_VERSION;    
    

    // SDK full version and version, read from the system properties
    private static final String sdkFullVersion =
        (String)
        AccessController.doPrivileged
        (new PrivilegedAction() {
                public Object run() {
                    String fullversion = System.getProperty("java.fullversion");
                    // Yields null when the property is absent; otherwise each line break, with or
                    // without a carriage return, becomes Utility.LINE_SEP.
                    return (fullversion == null)
                        ? null
                        : fullversion.replaceAll("\r?\n", Utility.LINE_SEP);
                }
            });

    private static final String sdkVersion =
        (String)
        AccessController.doPrivileged
        (new PrivilegedAction() {
                public Object run() {
                    return System.getProperty("java.version");
                }
            });

    // Numeric components parsed from java.version
    private static final int sdkMajor;
    private static final int sdkMinor;
    private static final int sdkRev;
    private static final long sdkRel;

    static {
        // Runs at class load, so a parse failure is thrown out of static initialization and stops
        // the class from loading.
        long[] comp = parseSDKComponents(sdkVersion);
        sdkMajor = (int)comp[0];
        sdkMinor = (int)comp[1];
        sdkRev = (int)comp[2];
        sdkRel = comp[3];
    }

    private static long[] parseSDKComponents(String sdkVersion) {
        // Takes up to four digit runs split by any non-digits and ignores the rest, so "1.8.0_292"
        // gives [1,8,0,292] and "11" gives [11,0,0,0]; a string that does not start with a digit
        // fails to match.
        Matcher m =
                Pattern.compile("(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*").matcher(sdkVersion);
        if (m.matches())
            return new long[]{
                Integer.parseInt(m.group(1)),
                (m.group(2) == null) ? 0 : Integer.parseInt(m.group(2)),
                (m.group(3) == null) ? 0 : Integer.parseInt(m.group(3)),
                (m.group(4) == null) ? 0 : Long.parseLong(m.group(4))
            };
        else
            throw new IllegalStateException("Unable to parse java.version: '" + sdkVersion + "' - "
                    + "expected format: '" + "major[.minor[.revision[.release]]]" + "'");
    }
    
    private static String getBuildId() {
      // Runtime builds are labeled "orbdev-userlvl-<timestamp>", merged builds
      // are named "orb<drop>ifx-<year><month><day>.<index>".

      String defaultBuild = "orb626ifx-20150219.00 (IX90162)";
      String runtimePrefix = "orbdev-userlvl";
      String buildLevel = "";

      // The default build is a literal, so the ORB major value alone chooses the branch; a runtime
      // build name or a major other than 5888 keeps the name unchanged.
      if (defaultBuild.startsWith(runtimePrefix) || PartnerVersionUtil.ORB_MAJOR != 5888) {
          buildLevel = defaultBuild;
      } else if (defaultBuild.startsWith("orb626ifx")) {
          // Removes the 10-character "orb626ifx-" prefix and puts "orb70ifx-" in its place,
          // keeping the rest, including the parenthesized suffix.
          buildLevel = "orb70ifx-" + defaultBuild.substring(10, defaultBuild.length());
      } else {
          // Keeps only the last 11 characters of the default name after the new prefix.
          buildLevel = "orb70-" + defaultBuild.substring(defaultBuild.length()-11, defaultBuild.length());
      }

      return buildLevel;
    }
            
    public static String asString() {
       return FULL;
    }   
    
    /**
     * Build level
     */
    public static String getBuildLevel() {
        return BUILD;
    }  
    
    /**
     * ORB's major Version
     */
    public static short getVersionMajor() {
        return PartnerVersionUtil.getORB_MAJOR();
    }
    
    /**
     * ORB's minor Version
     */
    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }

    public static boolean sdkVersionLowerThan(int major, int minor, int revision) {
        // Compares major, then minor, then revision; the release part is ignored. For SDK 1.8.0
        // and (1,4,0), the majors are equal and 8 is not below 4, so the result is false.
        return (sdkMajor < major)
                || ((sdkMajor == major)
                && ((sdkMinor < minor)
                || ((sdkMinor == minor)
                && (sdkRev < revision))));
    }

    public static boolean sdkVersionHigherThan(int major, int minor, int revision) {
        // Mirror of sdkVersionLowerThan with strict greater-than; equal versions return false from
        // both methods.
        return (sdkMajor > major)
                || ((sdkMajor == major)
                && ((sdkMinor > minor)
                || ((sdkMinor == minor)
                && (sdkRev > revision))));
    }

    public static void logVersions() {
        // Checked first so that no trace strings are built when tracing is off.
        if (Trc.enabled()) {
            Trc.info(Trc.FINE, FULL, CLASS, "logVersions:199");
            Trc.info(Trc.FINE, CFW_VERSION, CLASS, "logVersions:201");
            Trc.info(Trc.FINE, sdkFullVersion, CLASS, "logVersions:203");
            Trc.info(Trc.FINE,
                    "SDK major=", Trc.str(sdkMajor),
                    ", minor=", Trc.str(sdkMinor),
                    ", revision=", Trc.str(sdkRev),
                    ", release=", Trc.str(sdkRel),
                    CLASS, "logVersions:207");
        }
    }
    
    public static void checkVersions() {
        short ORBmajor = PartnerVersionUtil.getORB_MAJOR();
        short ORBminor = PartnerVersionUtil.getORB_MINOR(); 
        
        try {
            // Built ahead of the checks so both failure branches report the same text.
            final String DETECTED_MSG = "Cannot use ORB '" 
                    + BUILD + "' with JDK '"  + sdkVersion + "'";

            // An ORB at 1.4 or later needs an SDK of at least 1.4.0, while an older ORB needs an
            // SDK below 1.4.0; either mismatch is printed to standard error and then thrown.
            if (PartnerVersionUtil.isORB14OrGreater(ORBmajor, ORBminor)) {
                if (Version.sdkVersionLowerThan(1, 4, 0)) {
                    System.err.println(DETECTED_MSG);
                    throw new IllegalStateException(DETECTED_MSG);
                }
            } else if (!Version.sdkVersionLowerThan(1, 4, 0)) {
                System.err.println(DETECTED_MSG);
                throw new IllegalStateException(DETECTED_MSG);
            }
        } catch (IllegalStateException e) {
            Trc.ffdc(e, CLASS, "checkVersions:238");
            // Records the failure through Trc.ffdc first, then rethrows it as a CORBA INITIALIZE
            // with COMPLETED_NO, so callers see a CORBA system exception rather than
            // IllegalStateException.
            throw new INITIALIZE(e.toString(), 
                    0x4942F505, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Print the full version identifier of the base ORB.
     */
    public static void main(String[] params) {
        // Prints the vendor name, the build and the hex-major.minor version on one line.
        System.out.println(MAIN);
    }
}
