/*
 * A bare AWTEvent whose id sits just above AWT's reserved range, clear of AWT's own event ids.
 */
package VelreZa;

import java.awt.AWTEvent;

/**
 * An event that carries nothing; posting it lets the dispatch thread run.
 */
class NullEvent extends AWTEvent {

    public NullEvent() {
        super(NullEvent.class, AWTEvent.RESERVED_ID_MAX + 1);
    }
}
