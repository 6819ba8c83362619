/*
 * Builds the client ORB's list of portable-interceptor client request interceptors and runs them
 * at each interception point. initialize gathers ORBInitializer class names from property keys and
 * creates each initializer by reflection. It then runs every pre_init and after that every
 * post_init, all against one InitInfo, whose add_client_request_interceptor appends to this
 * manager's list. send_request walks that list in registration order, and the three receive points
 * walk it in reverse. An exception thrown by an interceptor ends its loop and goes to the caller.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The ORB's client request interceptors, registered by the ORBInitializers that
 * org.omg.PortableInterceptor.ORBInitializerClass.&lt;class&gt; properties name.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {
    private static final String CLASS = InterceptorManager.class.getName();
    private static final String INITIALIZER = "org.omg.PortableInterceptor.ORBInitializerClass.";

    /**
     * Registration order is kept: sending runs A then B, and receiving runs B then A. Nothing here
     * rejects duplicates, so an interceptor added twice runs twice.
     */
    private final List<ClientRequestInterceptor> clientInterceptors = new ArrayList<>();
    private final CurrentImpl piCurrent = new CurrentImpl();

    /** Runs pre_init, then post_init, of each initializer named in the properties or system properties. */
    public void initialize(String[] args, Properties properties) {
        // The TreeSet merges a name given in both sources and sorts the names, so initializers run
        // in class-name order whatever the property order. For example, x.B and x.A run as x.A,
        // then x.B.
        TreeSet<String> names = new TreeSet<>();
        for (Properties p : new Properties[] {System.getProperties(), properties}) {
            for (String name : p.stringPropertyNames()) {
                if (name.startsWith(INITIALIZER)) {
                    // Only the key's suffix is used and the property value is ignored:
                    // "org.omg.PortableInterceptor.ORBInitializerClass.x.Rec" gives "x.Rec".
                    names.add(name.substring(INITIALIZER.length()));
                }
            }
        }
        List<ORBInitializer> initializers = new ArrayList<>();
        for (String name : names) {
            try {
                // The class needs an accessible no-argument constructor. A class that isn't an
                // ORBInitializer fails the cast, and both that failure and any reflective failure,
                // including a throwing constructor, land in the catch below.
                initializers.add((ORBInitializer) Class.forName(name, true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                // an initializer that can't be made is passed over
                Trc.ffdc(e, CLASS, "initialize");
            }
        }
        // The same InitInfo is passed to every initializer in both phases.
        InitInfo info = new InitInfo(args);
        // Every pre_init finishes before any post_init starts. An exception thrown by an
        // initializer isn't caught here and leaves initialize.
        initializers.forEach(i -> i.pre_init(info));
        initializers.forEach(i -> i.post_init(info));
    }

    public CurrentImpl getPICurrent() {
        return piCurrent;
    }

    @Override
    public boolean haveClientInterceptors() {
        // An empty list reports false.
        return !clientInterceptors.isEmpty();
    }

    /**
     * If an interceptor throws ForwardRequest or a system exception, the loop stops, so the
     * interceptors after it never see send_request.
     */
    public void send_request(ClientRequestInfo ri) throws ForwardRequest {
        for (ClientRequestInterceptor i : clientInterceptors) {
            i.send_request(ri);
        }
    }

    /**
     * The reverse walk makes the first-registered interceptor see the reply last, which mirrors
     * send_request.
     */
    public void iterateReceiveReply(ClientRequestInfo ri) {
        for (int i = clientInterceptors.size() - 1; i >= 0; i--) {
            clientInterceptors.get(i).receive_reply(ri);
        }
    }

    /**
     * A ForwardRequest from one interceptor stops the loop before the interceptors registered
     * earlier than it are reached.
     */
    public void iterateReceiveException(ClientRequestInfo ri) throws ForwardRequest {
        for (int i = clientInterceptors.size() - 1; i >= 0; i--) {
            clientInterceptors.get(i).receive_exception(ri);
        }
    }

    public void iterateReceiveOther(ClientRequestInfo ri) throws ForwardRequest {
        for (int i = clientInterceptors.size() - 1; i >= 0; i--) {
            clientInterceptors.get(i).receive_other(ri);
        }
    }

    /** What the initializers see of the ORB being started: its arguments and the client interceptors. */
    private final class InitInfo extends LocalObject implements ORBInitInfo {
        private final String[] args;

        InitInfo(String[] args) {
            this.args = args;
        }

        @Override
        public String[] arguments() {
            // This is the array given to initialize, not a copy.
            return args;
        }

        @Override
        public String orb_id() {
            return "";
        }

        @Override
        public void add_client_request_interceptor(ClientRequestInterceptor interceptor) {
            // This writes straight into the enclosing manager's list, so later registrations run
            // after earlier ones on send.
            clientInterceptors.add(interceptor);
        }

        @Override
        public CodecFactory codec_factory() {
            // Each operation that isn't supported throws NO_IMPLEMENT. An initializer that calls
            // one makes initialize fail, because nothing catches it there.
            throw new NO_IMPLEMENT("codec_factory");
        }

        @Override
        public void register_initial_reference(String id, org.omg.CORBA.Object obj) {
            throw new NO_IMPLEMENT("register_initial_reference");
        }

        @Override
        public org.omg.CORBA.Object resolve_initial_references(String id) {
            throw new NO_IMPLEMENT("resolve_initial_references");
        }

        @Override
        public void add_server_request_interceptor(ServerRequestInterceptor interceptor) {
            throw new NO_IMPLEMENT("a client ORB has no server interceptors");
        }

        @Override
        public void add_ior_interceptor(IORInterceptor interceptor) {
            throw new NO_IMPLEMENT("add_ior_interceptor");
        }

        @Override
        public int allocate_slot_id() {
            throw new NO_IMPLEMENT("allocate_slot_id");
        }

        @Override
        public void register_policy_factory(int type, PolicyFactory factory) {
            throw new NO_IMPLEMENT("register_policy_factory");
        }
    }
}
