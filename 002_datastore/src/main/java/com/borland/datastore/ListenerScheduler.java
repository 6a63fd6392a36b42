package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

/**
 * Class used to manage interval scheduling of listener wake ups.
 */
class ListenerScheduler extends Thread {
  private volatile TimedListenerList head;

  /**
   * A null scheduler has no listeners, so the result is null.
   */
  static WakeableListener findListener (ListenerScheduler scheduler, WakeableListener listener)
      throws DataSetException {
    TimedListenerList elem;

    if (scheduler != null)
      for (elem = scheduler.head; elem != null; elem = elem.next)
        if (elem.listener.findListener(listener))
          return elem.listener;
    return null;
  }

  /**
   * Remove a Listener from the Listener List
   *
   * @param listener the Listener to be removed
   * @return the scheduler, or null when no listener is left
   */
  static ListenerScheduler removeListener (ListenerScheduler scheduler,
                                           WakeableListener listener) {
    // When the last listener goes, null is returned and the run loop stops once it sees the empty
    // list.
    if (scheduler != null) {
      scheduler.head = TimedListenerList.removeListener (scheduler.head, listener);
      if (scheduler.head == null)
        scheduler = null;
    }
    return scheduler;
  }

  /**
   * Add a Listener to the Listener List with a timeout.
   *
   * @param listener the Listener to be notified
   * @param milli the time in number of milliseconds
   * @return the scheduler, created and started if none was given
   */
  static ListenerScheduler addListener (ListenerScheduler scheduler,
                                        WakeableListener listener, long milli) {
    boolean running = true;

    // A new scheduler is started only after its first listener is added, so run never begins with
    // an empty list.
    if (scheduler == null) {
      scheduler = new ListenerScheduler (false);
      running = false;
    }

    scheduler.head = TimedListenerList.addListener (scheduler.head, new TimedListenerList (listener, milli));
    // Don't start the thread if its already running
    if (!running)
      scheduler.start();
    return scheduler;
  }

  /**
   * Sleeps for the wait time reported by the listener list
   * until the list is empty.
   */
  public void run () {
    // Errors from the wait or the sleep are dropped; a zero wait time loops again at once.
    while (head != null) {
      TimedListenerList list = head;
      if (list == null)
        break;
      try {
        long value = list.getWaitTime();
        if (value != 0)
          Thread.sleep (value);
      } catch (Throwable t) {
      }
    }
  }

  /**
   * The thread is always named "Daemon", but the daemon flag comes from the argument.
   */
  ListenerScheduler (boolean deamon) {
    super("Daemon");
    setDaemon (deamon);
  }
}
