/*
 * Records each insert and removal it hears, appending the event and its kind at the same index of
 * two Vectors, so tests can read both while events arrive from another thread.
 */
package com.dralalia.oc;

import java.util.List;
import java.util.Vector;

/** Keeps each JibEvent it hears, with its kind. */
class RecordingListener implements JibListener {
    final List<JibEvent> events = new Vector<JibEvent>();
    final List<String> kinds = new Vector<String>();

    public void iButtonInserted(JibEvent event) {
        events.add(event);
        kinds.add("inserted");
    }

    public void iButtonRemoved(JibEvent event) {
        events.add(event);
        kinds.add("removed");
    }
}
