package com.prireto.sc3.threading;

/**
 * Provides the ability to have a thread wait for another thread to make a signal.
 */
public class WaitNotifier {
    public final Object lock = new Object();
    public boolean signaled = false;

    public void notifySignal() {
        synchronized (lock) {
            signaled = true;
            lock.notify();
        }
    }

    public void awaitSignal() {
        synchronized (lock) {
            while (!signaled) {
                try {
                    lock.wait();
                } catch (InterruptedException ignore) {

                }
            }
            signaled = false;
        }
    }

}
