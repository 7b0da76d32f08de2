/*
 * Holds the server state in one atomic reference next to a list of listeners. Both transition
 * methods change the state atomically and then notify every listener in registration order,
 * logging first and isolating each listener's runtime failures.
 */
package com.lanvivio.lifecycle;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.tinylog.Logger;

/**
 * Thread-safe server state machine: STARTING, then READY, DRAINING and QUIESCED.
 *
 * <p>Listeners are notified synchronously on the thread that makes a transition. A listener may
 * itself make a further transition; its listeners are then notified from inside the first
 * notification.
 */
public final class ServerLifecycle {

  /** Server states, in their usual order. */
  public enum State {
    STARTING,
    READY,
    DRAINING,
    QUIESCED
  }

  /** Receives every state change. */
  @FunctionalInterface
  public interface Listener {
    void onTransition(State previous, State current);
  }

  private final AtomicReference<State> state = new AtomicReference<>(State.STARTING);
  /**
   * Notification iterates a snapshot, so a listener may add or remove listeners, itself included,
   * without disturbing the current loop.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();

  public State getState() {
    return state.get();
  }

  /**
   * Moves forward to the given state and notifies the listeners. States only move forward: a
   * request for the current or an earlier state changes nothing and notifies nobody.
   */
  public void transitionTo(State next) {
    Objects.requireNonNull(next, "next");
    // getAndUpdate may rerun the lambda under contention, so it has no side effects; order follows
    // declaration. From READY, a request for DRAINING returns READY and notifies; if another
    // thread already reached QUIESCED, it returns QUIESCED and nobody is notified.
    State previous = state.getAndUpdate(current -> next.compareTo(current) > 0 ? next : current);
    if (next.compareTo(previous) > 0) {
      notifyListeners(previous, next);
    }
  }

  /**
   * Moves from {@code expected} to {@code next} only if the current state is {@code expected}; of
   * several concurrent callers, exactly one succeeds.
   *
   * @return true when this call made the transition
   */
  public boolean transitionIf(State expected, State next) {
    Objects.requireNonNull(next, "next");
    // Unlike transitionTo, no ordering is checked here; identity comparison works because enum
    // constants are singletons.
    if (!state.compareAndSet(expected, next)) {
      return false;
    }
    // An expected state equal to next succeeds without notifying anyone.
    if (expected != next) {
      notifyListeners(expected, next);
    }
    return true;
  }

  /**
   * Registers a listener for later transitions.
   *
   * @return a handle whose {@code close()} removes the listener
   */
  public AutoCloseable addListener(Listener listener) {
    Objects.requireNonNull(listener, "listener");
    listeners.add(listener);
    return () -> listeners.remove(listener);
  }

  private void notifyListeners(State previous, State current) {
    Logger.info("Server lifecycle: {} -> {}", previous, current);
    for (Listener listener : listeners) {
      try {
        listener.onTransition(previous, current);
      } catch (RuntimeException e) {
        Logger.error(e, "Lifecycle listener failed on {} -> {}", previous, current);
      }
    }
  }
}
