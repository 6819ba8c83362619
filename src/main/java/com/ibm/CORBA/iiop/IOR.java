/*
 * Parses a stringified or CDR-encoded IOR into its type id and two parallel lists of profile tags
 * and raw profile bytes. From the first IIOP profile it extracts the host, port, object key and
 * any Java code base component. Profiles are kept as raw octets, so write and stringify emit them
 * exactly as they were read rather than re-encoding the parsed fields. When no IIOP profile is
 * present, iiop stays -1 and the host, port, key and code base keep their initial values.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDROutputStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TAG_JAVA_CODEBASE;

/** An interoperable object reference: its type id and profiles, and what its IIOP profile says. */
public class IOR {
    private String typeId;
    private final List<Integer> tags = new ArrayList<>();
    private final List<byte[]> profiles = new ArrayList<>();
    /**
     * Index in tags and profiles of the first IIOP profile, or -1 until one is read; writeProfile
     * indexes profiles with it.
     */
    private int iiop = -1;
    private String host;
    private int port;
    /**
     * Empty until an IIOP profile is read, so isEquivalent and isBootstrap compare against an
     * empty key for a reference without one.
     */
    private byte[] objectKey = {};
    private String codebase;

    /** Parses a stringified IOR ("IOR:" and the hex digits of its encapsulation). */
    public IOR(String ior) {
        byte[] data;
        try {
            // The prefix is matched case-insensitively. A missing prefix is thrown as
            // IllegalArgumentException so that the catch below turns it into BAD_PARAM, together
            // with parseHex's own failures such as an odd digit count or a non-hex character.
            if (!ior.regionMatches(true, 0, "IOR:", 0, 4)) {
                throw new IllegalArgumentException("no IOR: prefix");
            }
            data = HexFormat.of().parseHex(ior, 4, ior.length());
        } catch (IllegalArgumentException e) {
            throw new BAD_PARAM("not a stringified IOR: " + e.getMessage(), 0, CompletionStatus.COMPLETED_NO);
        }
        // The hex decodes to a CDR encapsulation whose first octet gives the byte order, so
        // consumeEndian must read it before the IOR body.
        com.ibm.rmi.iiop.CDRInputStream in = new com.ibm.rmi.iiop.CDRInputStream(null, data, data.length);
        in.consumeEndian();
        read(in);
    }

    /** Reads a CDR-encoded IOR. */
    public IOR(com.ibm.rmi.iiop.CDRInputStream in) {
        read(in);
    }

    private void read(com.ibm.rmi.iiop.CDRInputStream in) {
        typeId = in.read_string();
        // The profile count is read once into n; each profile is a tag followed by its octet
        // sequence, and both are kept so that write can reproduce them.
        for (int n = in.read_ulong(), i = 0; i < n; i++) {
            tags.add(in.read_ulong());
            profiles.add(in.read_octets());
            // Only the first IIOP profile is parsed; later IIOP profiles are stored but never
            // reflected in the host, port, key or code base.
            if (tags.get(i) == TAG_INTERNET_IOP.value && iiop < 0) {
                iiop = i;
                readProfile(profiles.get(i));
            }
        }
    }

    /**
     * Each profile body is its own encapsulation, so it gets a fresh stream whose alignment counts
     * from the profile's first byte.
     */
    private void readProfile(byte[] data) {
        com.ibm.rmi.iiop.CDRInputStream in = new com.ibm.rmi.iiop.CDRInputStream(null, data, data.length);
        in.consumeEndian();
        // The major version octet is read and dropped; only the minor version decides whether
        // tagged components follow.
        in.read_octet();
        byte minor = in.read_octet();
        host = in.read_string();
        // Masking keeps ports above 32767 positive: a raw short of -1 becomes 65535.
        port = in.read_ushort() & 0xffff;
        objectKey = in.read_octets();
        // Minor version 0 profiles end after the object key, while later minors carry a count of
        // tagged components. A later code base component overwrites an earlier one.
        for (int n = minor > 0 ? in.read_ulong() : 0; n > 0; n--) {
            int tag = in.read_ulong();
            byte[] component = in.read_octets();
            if (tag == TAG_JAVA_CODEBASE.value) {
                // The code base component is itself an encapsulation holding one string.
                com.ibm.rmi.iiop.CDRInputStream c = new com.ibm.rmi.iiop.CDRInputStream(null, component, component.length);
                c.consumeEndian();
                codebase = c.read_string();
            }
        }
    }

    /**
     * Writes the type id and every profile as it was read, without a leading byte order octet;
     * stringify adds that octet.
     */
    public void write(CDROutputStream out) {
        out.write_string(typeId);
        out.write_ulong(tags.size());
        for (int i = 0; i < tags.size(); i++) {
            out.write_ulong(tags.get(i));
            out.write_octets(profiles.get(i));
        }
    }

    /** Writes the IIOP profile as a TaggedProfile. */
    public void writeProfile(CDROutputStream out) {
        // Requires an IIOP profile: with iiop at -1, profiles.get throws
        // IndexOutOfBoundsException.
        out.write_ulong(TAG_INTERNET_IOP.value);
        out.write_octets(profiles.get(iiop));
    }

    public String stringify() {
        CDROutputStream out = new CDROutputStream(null);
        // A leading false octet is the encapsulation's byte order flag, which the IOR(String)
        // constructor reads back through consumeEndian as big-endian.
        out.write_boolean(false);
        write(out);
        return "IOR:" + HexFormat.of().formatHex(out.toByteArray());
    }

    /** True for the same host, port and object key. */
    public boolean isEquivalent(IOR other) {
        // The type id and any other profiles are ignored. Two references without IIOP profiles
        // (null host, port 0, empty key) count as equivalent.
        return other != null && port == other.port && Objects.equals(host, other.host)
                && Arrays.equals(objectKey, other.objectKey);
    }

    /** True for the nil reference: no profiles. */
    public boolean isNull() {
        return tags.isEmpty();
    }

    /** True for a reference to an ORB's bootstrap service, whose object key is INIT. */
    public boolean isBootstrap() {
        // Compares bytes exactly, so the key must be the four ISO-8859-1 bytes of INIT with no
        // terminator.
        return Arrays.equals(objectKey, "INIT".getBytes(StandardCharsets.ISO_8859_1));
    }

    public String getTypeId() {
        return typeId;
    }

    /** The Java code base component of the IIOP profile, or null. */
    public String getCodebase() {
        return codebase;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public byte[] getObjectKey() {
        // Returns the internal array, not a copy; changing it changes the results of isEquivalent
        // and isBootstrap.
        return objectKey;
    }

    public int getProfileIndex() {
        return iiop;
    }
}
