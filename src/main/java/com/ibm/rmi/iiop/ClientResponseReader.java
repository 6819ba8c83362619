/*
 * Parses a reply message, whose fragments Connection has already joined, into its status and
 * service contexts, and leaves the read position at the start of the body. The constructor tells a
 * LocateReply from a Reply by the message type in byte 7, and maps locate statuses to reply
 * statuses so callers test a single status. The body readers (getForwardedIOR,
 * getAddressingDisposition, peekUserExceptionId, getSystemException) all read from the current
 * position, and each suits only the status it belongs to. The three that consume input keep their
 * result, so a repeat call does not read again.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.UserException;
import org.omg.IOP.ExceptionDetailMessage;

/** A GIOP 1.2 Reply or LocateReply; the stream stands at the start of its body. */
public class ClientResponseReader extends CDRInputStream implements ClientResponse, IIOPInputStream {
    public static final int NO_EXCEPTION = 0;
    public static final int USER_EXCEPTION = 1;
    public static final int SYSTEM_EXCEPTION = 2;
    public static final int LOCATION_FORWARD = 3;
    public static final int LOCATION_FORWARD_PERM = 4;
    public static final int NEEDS_ADDRESSING_MODE = 5;
    /**
     * Not a GIOP reply status; it stands for a locate reply that found no object.
     */
    public static final int UNKNOWN_OBJECT = -1;

    // the reply status for each locate status
    private static final int[] LOCATE_STATUS = {UNKNOWN_OBJECT, NO_EXCEPTION, LOCATION_FORWARD,
        LOCATION_FORWARD_PERM, SYSTEM_EXCEPTION, NEEDS_ADDRESSING_MODE};

    private final Connection connection;
    private final int status;
    /**
     * Stays empty for a locate reply, so service context lookups there find nothing.
     */
    private ServiceContext[] contexts = {};
    private SystemException systemException;
    private IOR forwardedIOR;
    /**
     * -1 marks the disposition as not read yet.
     */
    private short addressingDisposition = -1;

    public ClientResponseReader(ORB orb, Connection connection, byte[] message) {
        super(orb, message, message.length);
        this.connection = connection;
        readMessageHeader();
        // The request id, which Connection.send has already matched, so it is skipped.
        read_ulong();
        if (message[7] == 4) {
            // a locate reply's body follows unaligned
            status = LOCATE_STATUS[read_ulong()];
        } else {
            status = read_ulong();
            contexts = new ServiceContext[read_ulong()];
            for (int i = 0; i < contexts.length; i++) {
                contexts[i] = new ServiceContext(read_ulong(), read_octets());
            }
            // The body of a Reply starts on an 8-byte boundary after the service contexts.
            alignBody();
        }
    }

    public int getReplyStatus() {
        return status;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public int getGIOPMajor() {
        // Bytes 4 and 5 of the header hold the GIOP version.
        return buf[4];
    }

    @Override
    public int getGIOPMinor() {
        return buf[5];
    }

    @Override
    public ServiceContext getServiceContext(int id) {
        for (ServiceContext sc : contexts) {
            if (sc.getId() == id) {
                return sc;
            }
        }
        return null;
    }

    @Override
    public ServiceContext[] getServiceContextList() {
        return contexts;
    }

    @Override
    public boolean isLocationForward() {
        return status == LOCATION_FORWARD || status == LOCATION_FORWARD_PERM;
    }

    @Override
    public IOR getForwardedIOR() {
        if (forwardedIOR == null) {
            // Read from the body on the first call and then kept, since the position has moved
            // past it afterwards.
            forwardedIOR = new IOR(this);
        }
        return forwardedIOR;
    }

    public boolean isNeedsAddressingMode() {
        return status == NEEDS_ADDRESSING_MODE;
    }

    public short getAddressingDisposition() {
        if (addressingDisposition < 0) {
            // The body of a NEEDS_ADDRESSING_MODE reply holds the disposition as a short.
            addressingDisposition = read_short();
        }
        return addressingDisposition;
    }

    @Override
    public boolean isUserException() {
        return status == USER_EXCEPTION;
    }

    @Override
    public String peekUserExceptionId() {
        // The position is restored after reading, so the exception body can still be read from its
        // repository id.
        int start = pos;
        String id = read_string();
        pos = start;
        return id;
    }

    /** The user exception, whose type this reader can't know; peekUserExceptionId names it. */
    @Override
    public UserException getUserException() {
        return new UnknownUserException();
    }

    @Override
    public boolean isSystemException() {
        return status == SYSTEM_EXCEPTION;
    }

    /** The org.omg.CORBA exception that the repository id names, else UNKNOWN. */
    @Override
    public SystemException getSystemException() {
        if (systemException == null && isSystemException()) {
            String id = read_string();
            int minor = read_ulong();
            CompletionStatus completed = CompletionStatus.from_int(read_ulong());
            String detail = null;
            ServiceContext sc = getServiceContext(ExceptionDetailMessage.value);
            if (sc != null) {
                // The context data is an encapsulation: its first octet gives the byte order,
                // which consumeEndian takes, then comes a wstring decoded for this reply's GIOP
                // version.
                CDRInputStream in = new CDRInputStream(orb, sc.getContextData(), sc.getContextData().length);
                in.setGIOPVersion(getGIOPMajor(), getGIOPMinor(), true);
                in.consumeEndian();
                detail = in.read_wstring();
            }
            try {
                // For "IDL:omg.org/CORBA/BAD_PARAM:1.0", the text between the last '/' and the
                // last ':' is BAD_PARAM, giving org.omg.CORBA.BAD_PARAM. An id without ':' makes
                // substring throw, and a class that is missing, is not a SystemException or lacks
                // this constructor also fails; each of these cases ends in UNKNOWN.
                String name = "org.omg.CORBA." + id.substring(id.lastIndexOf('/') + 1, id.lastIndexOf(':'));
                systemException = (SystemException) Class.forName(name)
                        .getConstructor(String.class, int.class, CompletionStatus.class)
                        .newInstance(detail, minor, completed);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // UNKNOWN carries the id and detail in its message, so the reported kind stays
                // visible.
                systemException = new UNKNOWN(id + (detail == null ? "" : ": " + detail), minor, completed);
            }
        }
        return systemException;
    }
}
