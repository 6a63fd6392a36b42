/*
 * Singly linked list of listeners, each woken at its own interval in milliseconds. getWaitTime
 * walks the list from this node, wakes each listener whose wake time has passed, schedules its
 * next wake and returns the wait until the earliest one. addListener pushes a node at the head
 * unless its listener is already present, and removeListener unlinks the first matching node and
 * returns the new head.
 */
package com.borland.datastore;

import java.util.EventListener;

class TimedListenerList {

  TimedListenerList next;
  private long interval;
  private long wakeTime;
  WakeableListener listener;

  private void setNext(TimedListenerList value) {
    this.next = value;
  }

  TimedListenerList getNext() {
    return this.next;
  }

  public final EventListener getListener() {
    return listener;
  }

  final long getWaitTime() {
    TimedListenerList current = this;
    long min = 0;
    long minInterval = 0;
    while (current != null) {
      long time = System.currentTimeMillis();
      // A new node's wakeTime of 0 is already past, so it wakes on the first call.
      if (current.wakeTime < time) {
        current.wakeTime = time + current.interval;
        current.listener.wakeUp();
      }
      if (min == 0 ||  (current.wakeTime < min)) {
        minInterval = current.interval;
        min = current.wakeTime;
      }
      current = current.next;
    }
    long ret = min - System.currentTimeMillis();
    // Waits under 100 ms become the earliest node's interval, or 100 when that is negative.
    // Example: earliest due in 40 ms with interval 500 gives 500.
    if (ret < 100) {
      ret = (minInterval < 0) ? 100 : minInterval;
    }
    return ret;
  }

  public TimedListenerList find(EventListener o) {
    TimedListenerList current = this;
    while (current != null) {
      if (current.getListener() == o) {
        return current;
      }
      current = current.getNext();
    }
    return null;
  }

  static final TimedListenerList removeListener(TimedListenerList list,
      EventListener eventListener) {
    TimedListenerList listen = list;
    TimedListenerList ret = list;
    while (listen != null) {
      if (listen.getListener() == eventListener) {
        ret.setNext(listen.getNext());
        if (listen == list) {
          list = listen.getNext();
        }
        break;
      }
      ret = listen;
      listen = listen.getNext();
    }
    return list;

  }

  static final TimedListenerList addListener(TimedListenerList list,
      TimedListenerList listener) {
    if (list == null || list.find(listener.listener) == null) {
      listener.next = list;
      list = listener;
    }
    return list;
  }

  TimedListenerList(WakeableListener listener, long interval) {
    this.listener = listener;
    this.interval = interval;
  }

}
