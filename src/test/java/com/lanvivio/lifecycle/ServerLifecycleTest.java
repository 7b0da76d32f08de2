/*
 * Checks ServerLifecycle's listener and transition rules in one scenario. One listener moves
 * DRAINING on to QUIESCED, and a recording listener's handle is later closed. A guarded transition
 * fails from STARTING and succeeds from READY, and later backward or repeated moves leave the
 * state at QUIESCED.
 */
package com.lanvivio.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServerLifecycleTest {

  @Test
  void drainingListenerCanQuiesceAndStatesOnlyMoveForward() throws Exception {
    ServerLifecycle lifecycle = new ServerLifecycle();
    List<String> seen = new ArrayList<>();
    lifecycle.addListener(
        (previous, current) -> {
          if (current == ServerLifecycle.State.DRAINING) {
            lifecycle.transitionTo(ServerLifecycle.State.QUIESCED);
          }
        });
    // The handle returned by addListener unregisters the recorder when it is closed.
    AutoCloseable handle = lifecycle.addListener((previous, current) -> seen.add(previous + ">" + current));

    // From the initial STARTING state the guarded move is refused and fires no listener, so seen
    // begins with STARTING>READY.
    assertFalse(lifecycle.transitionIf(ServerLifecycle.State.READY, ServerLifecycle.State.DRAINING));
    lifecycle.transitionTo(ServerLifecycle.State.READY);
    assertTrue(lifecycle.transitionIf(ServerLifecycle.State.READY, ServerLifecycle.State.DRAINING));
    assertEquals(ServerLifecycle.State.QUIESCED, lifecycle.getState());

    // The shutdown hook's DRAINING after an admin drain changes nothing.
    lifecycle.transitionTo(ServerLifecycle.State.DRAINING);
    handle.close();
    lifecycle.transitionTo(ServerLifecycle.State.READY);
    // READY after QUIESCED is ignored, and neither this nor the repeated DRAINING adds to seen.
    assertEquals(ServerLifecycle.State.QUIESCED, lifecycle.getState());
    // The nested QUIESCED notification reaches this listener before the DRAINING one does.
    assertEquals(List.of("STARTING>READY", "DRAINING>QUIESCED", "READY>DRAINING"), seen);
  }
}
