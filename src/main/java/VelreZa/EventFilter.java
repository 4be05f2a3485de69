/*
 * Hands every event unchanged to EventQueue's own dispatch and adds no behaviour of its own.
 */
package VelreZa;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * The event queue that EventPump pushes on the system queue, so that the parsing thread can
 * dispatch the events waiting in it.
 */
class EventFilter extends EventQueue {

    @Override
    public void dispatchEvent(AWTEvent event) {
        super.dispatchEvent(event);
    }
}
