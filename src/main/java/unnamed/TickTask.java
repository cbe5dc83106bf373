package unnamed;

import java.util.TimerTask;

/**
 * Timer task that ticks the command handler.
 */
public final class TickTask extends TimerTask {

    /** Command handler to tick. */
    private final Tickable target;

    /** Parent screen. */
    public final BaseScreen screen;

    /**
     * Create the task and schedule it every 700 ms.
     *
     * @param target Command handler.
     * @param screen Parent screen.
     */
    public TickTask(Tickable target, BaseScreen screen) {
        this.target = target;
        this.screen = screen;
        // Scheduling in the constructor starts ticking immediately: first after 700 ms, then every
        // 700 ms. A TimerTask can be scheduled only once, so each instance serves one run.
        RmsCache.getListener().timer().schedule(this, 700, 700);
    }

    /** Handle scheduled ticks. */
    public final void run() {
        target.tick();
    }
}
