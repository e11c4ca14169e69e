/*
 * Static wrappers over android.os.Trace. Every begin must be matched by an end on the same thread,
 * and sections nest.
 */
package tracing;

import android.os.Trace;

/** Opens and closes a trace section around a component's creation. */
final class ComponentTrace {

    private ComponentTrace() {
    }

    static void begin(String name) {
        Trace.beginSection(name);
    }

    static void end() {
        Trace.endSection();
    }
}
