package com.ibm.CORBA.ras;

/**
 * Trace and first-failure data, written to standard error. The setting com.ibm.CORBA.Debug
 * (ORB.init's properties, else the system property) is true for all detail, or a level:
 * 1 (FINE) to 3 (FINEST); unset or false is off. The last two arguments of each call name the
 * class and the location, the others make up the message.
 */
public final class Trc {
    public static final int FINE = 1;
    public static final int FINER = 2;
    public static final int FINEST = 3;

    /**
     * Volatile, so a level set from one ORB's settings is seen by every thread. 0 means off.
     */
    private static volatile int level = 0;

    static {
        // Read from the system property when the class loads; an ORB's settings may change it
        // later.
        setLevel(System.getProperty("com.ibm.CORBA.Debug"));
    }

    private Trc() {}

    public static void setLevel(String setting) {
        // Null leaves the level as it is.
        if (setting != null) {
            // "true" in any case means FINEST. Other non-digit text such as "yes" or "-1" turns
            // tracing off. Digits above 3 act like FINEST.
            level = "true".equalsIgnoreCase(setting) ? FINEST
                    : setting.matches("\\d+") ? Integer.parseInt(setting) : 0;
        }
    }

    public static boolean enabled() {
        return level > 0;
    }

    public static boolean enabled(int detail) {
        return level >= detail;
    }

    public static void begin(int detail, Object... args) {
        write(detail, "BEGIN", args);
    }

    public static void begin1(int detail, Object... args) {
        write(detail, "BEGIN", args);
    }

    public static void begin2(int detail, Object... args) {
        write(detail, "BEGIN", args);
    }

    public static void complete(int detail, Object... args) {
        write(detail, "END", args);
    }

    public static void info(int detail, Object... args) {
        write(detail, "INFO", args);
    }

    public static void warn(Object... args) {
        write(FINE, "WARN", args);
    }

    public static void ffdc(Object... args) {
        write(FINE, "FFDC", args);
        // The stack trace is printed only while any tracing is on, and only for a Throwable passed
        // first.
        if (enabled() && args[0] instanceof Throwable) {
            ((Throwable) args[0]).printStackTrace();
        }
    }

    public static String str(long value) {
        return String.valueOf(value);
    }

    private static void write(int detail, String kind, Object[] args) {
        if (level < detail) {
            return;
        }
        int n = args.length;
        // Needs at least two arguments, class and location. For example, info(FINE, "x", "Cls",
        // "m") prints "INFO Cls.m x".
        StringBuilder line = new StringBuilder(kind).append(' ').append(args[n - 2]).append('.').append(args[n - 1]);
        for (int i = 0; i < n - 2; i++) {
            line.append(' ').append(args[i]);
        }
        System.err.println(line);
    }
}
