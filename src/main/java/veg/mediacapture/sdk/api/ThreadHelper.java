package veg.mediacapture.sdk.api;

/**
 * A restartable worker thread: runt() is the body and loops while is_started(); stop() asks it
 * to end and waits for it.
 */
public abstract class ThreadHelper {
    private volatile boolean started = false;
    private Thread thread = null;

    public abstract void runt();

    public synchronized void start() {
        if (started)
            return;
        // Set before the thread starts, so a second start() returns; runt() loops while it holds.
        started = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runt();
            }
        }, getClass().getSimpleName());
        thread.start();
    }

    public void stop(int timeout_ms) {
        Thread t;
        synchronized (this) {
            started = false;
            // Clearing thread under the lock makes a second stop() a no-op.
            t = thread;
            thread = null;
        }
        // From runt()'s own thread, join would wait on itself.
        if (t == null || t == Thread.currentThread())
            return;
        t.interrupt();
        try {
            // Returns after timeout_ms even if runt() is still running.
            t.join(timeout_ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean is_started() {
        return started;
    }

    /**
     * Sleeps without throwing; stop() ends the sleep early through an interrupt.
     */
    public void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
