/*
 * One-method callback with no arguments or result, so any state tick needs lives in the
 * implementing object.
 */
package unnamed;

/**
 * Target of a TickTask: tick() runs every 700 ms on the timer thread.
 */
public interface Tickable {
    void tick();
}
