package VelreZa;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;

/**
 * Keeps AWT events flowing while parsing runs. All state is static and shared by every caller, and
 * mode is read once when the class loads.
 */
class EventPump {
    public static EventQueue queue = null;
    public static Thread dispatchThread = null;
    public static int mode = ParseOptions.getThreadMode();

    private static final AWTEvent idleEvent = new NullEvent();

    public static void pumpEvents(ParseOptions options) {
        // Setup runs on any call that finds no queue. Outside mode 1, if no filter gets pushed,
        // every later call repeats this setup.
        if (queue == null) {
            EventQueue systemQueue = null;

            // we push our own queue on the system queue instead of
            // taking over the standard one.
            try {
                systemQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            } catch (Throwable ignored) {}

            if (systemQueue == null) {
                // With no system event queue, pumping is switched off in the options.
                options.setEventPumping(false);
            } else {
                // in mode 1, we will just work off the system
                // event queue and dispatch events right from the parsing thread.
                if (mode == 1) {
                    // we will only pick up events
                    queue = systemQueue;
                } else {
                    if (EventQueue.isDispatchThread())
                        dispatchThread = Thread.currentThread();

                    // The filter is pushed only when pumping is forced or the call is on the event
                    // dispatch thread.
                    if (options.isPumpForced() || dispatchThread != null ||
                            EventQueue.isDispatchThread()) {
                        queue = new EventFilter();
                        systemQueue.push(queue);
                    }
                }
            }
        } else if (mode == 1) {
            // if there is an event in the queue, get it and process it
            if (queue.peekEvent() != null) {
                // At most one event is dispatched per call. Its failures are swallowed, and
                // afterEventDispatch runs regardless.
                try {
                    // dispatch the event on the current thread
                    AWTEvent event = queue.getNextEvent();
                    Object source = event.getSource();

                    if (source instanceof Component) {
                        ((Component)source).dispatchEvent(event);
                    } else if (source instanceof MenuComponent) {
                        ((MenuComponent)source).dispatchEvent(event);
                    }
                } catch (Throwable ignored) {
                } finally {
                    options.afterEventDispatch();
                }
            }
        }

        // otherwise flush the pending events, or post an idle event
        // into the event queue and let the dispatch thread read it
        else if (dispatchThread != null || EventQueue.isDispatchThread()) {
            // On the dispatch thread all pending events are drained; when none are pending, an
            // idle event is posted instead.
            try {
                // if there are still events in queue, keep dispatching
                if (queue.peekEvent() != null) {
                    // keep clearing until out of events
                    while (queue.peekEvent() != null) {
                        ((EventFilter)queue).dispatchEvent(queue.getNextEvent());
                    }
                } else {
                    queue.postEvent(idleEvent); // yield to dispatch queue
                }
            } catch (Throwable ignored) {}
        }
    }

}
