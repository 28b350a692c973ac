/*
 * Lets threads block until another thread calls open: await waits with no limit, while
 * awaitWithTimeout waits once for at most the given time and reports whether the latch is open.
 * The flag stays set until close is called.
 */
package net.evsavo.env.license;

/**
 * Implements a gate / latch object.
 *
 */
public class OpenLatch {
    private final Object lock = new Object();
    private volatile boolean open = false;
    
    public OpenLatch(final boolean open) {
       this.open = open;
    }

    public void await() throws InterruptedException {
        synchronized (lock) {
            while(!open) {
                lock.wait();                
            }
        }
    }
    
    public boolean awaitWithTimeout(long milliseconds) throws InterruptedException {
      synchronized (lock) {
        if (open) return true;
        
        lock.wait(milliseconds);
        return open;
      }
  }

    public void open() {
        synchronized (lock) {
            open = true;
            lock.notifyAll();
        }
    }
    
    public void close() {
    	open = false;
    }
}
