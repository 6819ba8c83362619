// The remote server for runs and tests: a small program on GlassFish's ORB (another vendor's,
// from Maven Central) that serves test objects on 127.0.0.1 and writes their IORs to a file.
package peer;

import com.sun.corba.ee.impl.protocol.ServerRequestDispatcherImpl;
import com.sun.corba.ee.spi.misc.ORBConstants;
import com.sun.corba.ee.spi.oa.ObjectAdapter;
import com.sun.corba.ee.spi.orb.DataCollector;
import com.sun.corba.ee.spi.orb.ORBConfigurator;
import com.sun.corba.ee.spi.protocol.MessageMediator;

import java.io.FileWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * Objects: "echo" (operations echo, note (one-way), notes, fail (user exception), crash (a Java
 * exception, sent as UnknownExceptionInfo; "unreadable" gives one the client can't rebuild),
 * raise (a system exception by name and minor), failNext (TRANSIENT for the next n echoes)),
 * "forward" (every request forwarded to echo) and "gone" (no servant).
 * Properties: peer.partnerVersion (hex) makes replies carry a partner-version service context;
 * GlassFish's own, such as com.sun.corba.ee.giop.ORBTargetAddressing, are handed on.
 */
public class Peer {
    public static final String ECHO_ID = "IDL:peer/Echo:1.0";
    public static final String FAILURE_ID = "IDL:peer/Failure:1.0";
    private static final int PARTNER_VERSION = 1229081874;

    public final ORB orb;
    public final Properties iors = new Properties();
    public final List<String> notes = new CopyOnWriteArrayList<>();
    private int transients;

    public Peer(Properties settings) throws Exception {
        System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        props.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        props.setProperty("com.sun.corba.ee.ORBUserConfigurators." + Configurator.class.getName(), "");
        props.putAll(settings);
        String version = settings.getProperty("peer.partnerVersion");
        if (version != null) {
            props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + Announcer.class.getName(), "");
        }
        orb = ORB.init(version == null ? new String[0] : new String[] {version}, props);
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        org.omg.CORBA.Object echo = root.servant_to_reference(new Echo());
        POA forwarding = root.create_POA("forward", root.the_POAManager(), new Policy[] {
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
            root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN)});
        forwarding.set_servant_manager(new Forwarder(echo));
        iors.setProperty("echo", orb.object_to_string(echo));
        iors.setProperty("gone", orb.object_to_string(root.create_reference(ECHO_ID)));
        iors.setProperty("forward", orb.object_to_string(forwarding.create_reference_with_id(new byte[] {1}, ECHO_ID)));
    }

    /** Starts the peer, writes its IORs to the file (peer.ior by default) and serves until stopped. */
    public static void main(String[] args) throws Exception {
        Peer peer = new Peer(System.getProperties());
        try (Writer out = new FileWriter(args.length > 0 ? args[0] : "peer.ior")) {
            peer.iors.store(out, "peer IORs");
        }
        System.out.println("peer serving; IORs in " + (args.length > 0 ? args[0] : "peer.ior"));
        peer.orb.run();
    }

    private final class Echo extends Servant implements InvokeHandler {
        @Override
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] {ECHO_ID};
        }

        /**
         * Unlike the library's Servant, whose _get_interface_def asks its delegate for an
         * interface definition, this returns the servant's own reference, so a client asking for
         * the interface gets the echo object back.
         */
        @Override
        public org.omg.CORBA.Object _get_interface_def() {
            return _this_object();
        }

        @Override
        public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
            OutputStream out;
            switch (op) {
                case "echo":
                    synchronized (Peer.this) {
                        if (transients > 0) {
                            transients--;
                            throw new TRANSIENT("asked to fail", 0, CompletionStatus.COMPLETED_NO);
                        }
                    }
                    String s = in.read_string();
                    out = handler.createReply();
                    out.write_string(s);
                    return out;
                case "note":
                    notes.add(in.read_string());
                    return handler.createReply();
                case "notes":
                    out = handler.createReply();
                    out.write_long(notes.size());
                    return out;
                case "fail":
                    out = handler.createExceptionReply();
                    out.write_string(FAILURE_ID);
                    out.write_string(in.read_string());
                    return out;
                case "crash":
                    String message = in.read_string();
                    throw new UnknownException("unreadable".equals(message) ? new Unreadable() : new IllegalStateException(message));
                case "raise":
                    String name = in.read_string();
                    int minor = in.read_long();
                    try {
                        throw (SystemException) Class.forName("org.omg.CORBA." + name)
                                .getConstructor(String.class, int.class, CompletionStatus.class)
                                .newInstance("raised", minor, CompletionStatus.COMPLETED_NO);
                    } catch (ReflectiveOperationException e) {
                        throw new BAD_OPERATION(e.toString());
                    }
                case "failNext":
                    synchronized (Peer.this) {
                        transients = in.read_long();
                    }
                    return handler.createReply();
                default:
                    throw new BAD_OPERATION(op);
            }
        }
    }

    /** GlassFish answers _interface itself, with NO_IMPLEMENT: this dispatcher asks the servant. */
    public static final class Configurator implements ORBConfigurator {
        @Override
        public void configure(DataCollector collector, com.sun.corba.ee.spi.orb.ORB orb) {
            orb.getRequestDispatcherRegistry().registerServerRequestDispatcher(new ServerRequestDispatcherImpl(orb) {
                @Override
                protected MessageMediator dispatchToServant(Object servant, MessageMediator request, byte[] id, ObjectAdapter oa) {
                    if (!"_interface".equals(request.getOperationName()) || !(servant instanceof Servant)) {
                        return super.dispatchToServant(servant, request, id, oa);
                    }
                    MessageMediator reply = request.getProtocolHandler().createResponse(request, null);
                    reply.getOutputObject().write_Object(((Servant) servant)._get_interface_def());
                    return reply;
                }
            }, ORBConstants.TRANSIENT_SCID);
        }
    }

    /** A Java exception that the client can't rebuild. */
    static final class Unreadable extends RuntimeException {
        private void readObject(java.io.ObjectInputStream in) throws java.io.IOException {
            throw new java.io.InvalidObjectException("unreadable");
        }
    }

    private static final class Forwarder extends LocalObject implements ServantLocator {
        private final org.omg.CORBA.Object target;

        Forwarder(org.omg.CORBA.Object target) {
            this.target = target;
        }

        @Override
        public Servant preinvoke(byte[] oid, POA adapter, String operation, CookieHolder cookie) throws ForwardRequest {
            throw new ForwardRequest(target);
        }

        @Override
        public void postinvoke(byte[] oid, POA adapter, String operation, Object cookie, Servant servant) {
        }
    }

    /** Adds a partner-version service context, the version given as the ORB's argument, to every reply. */
    public static final class Announcer extends LocalObject implements ORBInitializer, ServerRequestInterceptor {
        private ServiceContext context;

        @Override
        public void pre_init(ORBInitInfo info) {
        }

        @Override
        public void post_init(ORBInitInfo info) {
            int version = Integer.parseUnsignedInt(info.arguments()[0], 16);
            context = new ServiceContext(PARTNER_VERSION, ByteBuffer.allocate(8).putShort(2, (short) 1).putInt(4, version).array());
            try {
                info.add_server_request_interceptor(this);
            } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void send_reply(ServerRequestInfo ri) {
            ri.add_reply_service_context(context, true);
        }

        @Override
        public void send_exception(ServerRequestInfo ri) {
            ri.add_reply_service_context(context, true);
        }

        @Override
        public void send_other(ServerRequestInfo ri) {
        }

        @Override
        public void receive_request_service_contexts(ServerRequestInfo ri) {
        }

        @Override
        public void receive_request(ServerRequestInfo ri) {
        }

        @Override
        public String name() {
            return "partner-version";
        }

        @Override
        public void destroy() {
        }
    }
}
