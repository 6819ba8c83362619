// Example client, run against the peer: what an application does with this ORB.
package example;

import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

public class Client {
    /** Arguments: the peer's IOR file, then the strings to echo. */
    public static void main(String[] args) throws Exception {
        Properties iors = new Properties();
        try (Reader in = new FileReader(args[0])) {
            iors.load(in);
        }
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        ORB orb = ORB.init(args, props);
        ObjectImpl echo = (ObjectImpl) orb.string_to_object(iors.getProperty("echo"));
        for (String s : Arrays.copyOfRange(args, 1, args.length)) {
            System.out.println("echo: " + echo(echo, s));
        }
        System.out.println("_is_a IDL:peer/Echo:1.0: " + echo._is_a("IDL:peer/Echo:1.0"));
        System.out.println("_is_a IDL:peer/Other:1.0: " + echo._is_a("IDL:peer/Other:1.0"));
        System.out.println("_non_existent: " + echo._non_existent());
        System.out.println("_get_interface_def is a reference: " + (echo._get_interface_def() instanceof ObjectImpl));
        ObjectImpl again = (ObjectImpl) orb.string_to_object(iors.getProperty("echo"));
        System.out.println("same IOR twice: _is_equivalent " + echo._is_equivalent(again)
                + ", _hash alike " + (echo._hash(Integer.MAX_VALUE) == again._hash(Integer.MAX_VALUE)));
    }

    /** A static call, as a stub makes it. */
    public static String echo(ObjectImpl target, String s) throws ApplicationException {
        // Retries on RemarshalException as generated stubs do, but lets an ApplicationException
        // from a user-exception reply leave unchanged, where an idlj-generated stub would read its
        // id and throw a typed exception.
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = target._request("echo", true);
                out.write_string(s);
                in = target._invoke(out);
                return in.read_string();
            } catch (RemarshalException e) {
                // marshal again
            } finally {
                target._releaseReply(in);
            }
        }
    }
}
