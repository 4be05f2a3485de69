/*
 * Holds the per-component pumping switch read during parsing, plus a counter bumped after each
 * event dispatched from the parsing thread.
 */
package VelreZa;

/**
 * How a component keeps AWT events flowing while it parses (see EventPump).
 */
class ParseOptions {
    // 0: pump through an event filter on the dispatch thread; 1: dispatch from the parsing thread
    private static final int THREAD_MODE = 0;
    /**
     * Pumping is on unless setEventPumping turns it off.
     */
    private boolean eventPumping = true;
    /**
     * Final and false, so isPumpForced always returns false.
     */
    private final boolean pumpForced = false;
    private int dispatchCount;

    static int getThreadMode() {
        return THREAD_MODE;
    }

    public boolean isEventPumping() {
        return eventPumping;
    }

    public void setEventPumping(boolean eventPumping) {
        this.eventPumping = eventPumping;
    }

    public boolean isPumpForced() {
        return pumpForced;
    }

    /**
     * Counts the events dispatched from the parsing thread.
     */
    public void afterEventDispatch() {
        dispatchCount++;
    }
}
