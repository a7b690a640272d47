// Stand-in for the finance base-data module's debug switch (kd.fi.bd): the system property
// fi.debugtrace.
package kd.fi.bd.util;

public class DebugTrace {

    public static boolean enable() {
        return Boolean.getBoolean("fi.debugtrace");
    }
}
