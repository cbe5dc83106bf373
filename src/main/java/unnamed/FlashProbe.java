/*
 * Runs a startup handshake between two threads over this object's monitor. probe blocks until
 * awaitState sets ready, then fixes the deadline and wakes the waiter. It then does the test
 * write, removes the test store, and stores 0 or 2 if nothing was decided yet. awaitState waits
 * first for the deadline to exist and then until it passes or a state arrives, so awaitState must
 * be called for the probe ever to write.
 */
package unnamed;

/**
 * Times one test write of 1000 bytes to a Session, so the cache can tell whether flash storage is
 * usable. probe runs on a thread of its own; awaitState waits for the outcome up to a deadline.
 * state: -1 pending, 0 worked, 1 too slow, 2 failed.
 */
public final class FlashProbe implements Runnable {
    /**
     * The Session that receives the ":test" store and its removal.
     */
    public Session backend;
    /**
     * Set only by awaitState; the timed write does not start before someone waits.
     */
    private boolean ready;
    /**
     * Stays -1 until probe leaves its first synchronized block.
     */
    private long deadline;
    public long timeout;
    public int state;

    public FlashProbe(Session target, long timeout) {
        deadline = -1;
        state = -1;
        backend = target;
        this.timeout = timeout;
    }

    public void run() {
        probe();
    }

    // Waits until a caller is ready, then times a test write.
    public void probe() {
        synchronized (this) {
            try {
                while (!ready) wait();
                // This uses the state set by the constructor, where deadline -1 means none yet. Here
                // it becomes the deadline for the test write, now plus timeout.
                deadline = System.currentTimeMillis() + timeout;
            } catch (InterruptedException error) {
                state = 2;
                return;
            } finally {
                // This also runs on interrupt, so awaitState wakes and sees state 2 with deadline
                // still -1.
                notifyAll();
            }
        }
        boolean working = false;
        try {
            long before = System.currentTimeMillis();
            // 1000 zero bytes; only the time to store them matters.
            byte[] testData = new byte[1000];
            backend.replaceStore(testData, ":test");
            if (Debug.isEnabled()) Debug.log("rw",
              System.currentTimeMillis() - before,
              "sz", testData.length, "tt", 1);
            working = true;
        } catch (Throwable error) {
            // Pass.
        }
        synchronized (this) {
            // A result is stored only while still pending, so an outcome already set by awaitState
            // is kept.
            if (state == -1) {
                state = (working ? 0 : 2);
                notifyAll();
            }
        }
        // The test store is removed whether or not the write succeeded.
        backend.removeStore(":test");
    }

    public synchronized int awaitState() {
        // Once a state is set, later calls return it at once without waiting.
        if (state == -1) try {
            ready = true;
            notifyAll();
            while (deadline < 0 && state == -1) wait();
            // The probe failed before setting a deadline, so its state is returned as it is.
            if (deadline < 0) return state;
            long pause;
            while ((pause = deadline
              - System.currentTimeMillis()) > 0
              && state == -1) wait(pause);
            // If the deadline passes while the state is still pending, the state becomes 1. Waking
            // more than timeout/2 after the deadline forces state 2.
            if (-pause < timeout / 2) {
                if (state == -1) state = 1;
            } else state = 2;
        } catch (InterruptedException error) {
            state = 2;
        }
        return state;
    }
}
