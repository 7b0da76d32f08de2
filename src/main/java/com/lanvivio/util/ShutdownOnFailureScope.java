/*
 * Each fork submits a wrapper that runs the task and records its outcome in a Subtask; the first
 * throwable wins a compare-and-set and cancels every known future, and no other task's outcome is
 * recorded after that. Callers fork, then join, then throwIfFailed, inside try-with-resources so
 * close runs last. Subtask fields are written before its volatile state, so a reader that sees
 * SUCCESS or FAILED also sees the value or exception.
 */
package com.lanvivio.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

/**
 * Forks tasks on their own threads and cancels those still running once any of them fails: the
 * JDK 21 preview {@code StructuredTaskScope.ShutdownOnFailure}, which later JDKs removed, on a
 * plain thread-per-task executor. Closing the scope cancels what is left and waits for it.
 */
public final class ShutdownOnFailureScope implements AutoCloseable {
    private final ExecutorService executor;
    private final List<Future<?>> futures = new ArrayList<>();
    private final AtomicReference<@Nullable Throwable> firstFailure = new AtomicReference<>();

    public ShutdownOnFailureScope() {
        // One virtual thread per task by default.
        this(Thread.ofVirtual().factory());
    }

    public ShutdownOnFailureScope(String name, ThreadFactory threadFactory) {
        this(threadFactory);
    }

    private ShutdownOnFailureScope(ThreadFactory threadFactory) {
        this.executor = Executors.newThreadPerTaskExecutor(threadFactory);
    }

    public synchronized <T> Subtask<T> fork(Callable<? extends T> task) {
        Subtask<T> subtask = new Subtask<>();
        // The wrapper catches every throwable and returns null, so it never throws and its future
        // ends normally or by cancellation.
        futures.add(executor.submit(() -> {
            T value;
            try {
                value = task.call();
            } catch (Throwable e) {
                // only the first failure counts; tasks ending after it stay UNAVAILABLE
                if (firstFailure.compareAndSet(null, e)) {
                    subtask.complete(null, e);
                    // Interrupts tasks whose futures are already in the list; a fork made after
                    // this still starts, but its outcome is never recorded.
                    cancelAll();
                }
                return null;
            }
            // A task ending after the first failure leaves its subtask UNAVAILABLE even when it
            // succeeded, so get throws for it.
            if (firstFailure.get() == null) {
                subtask.complete(value, null);
            }
            return null;
        }));
        return subtask;
    }

    /** Waits until every task has finished or been cancelled. */
    public ShutdownOnFailureScope join() throws InterruptedException {
        // Iterates a copy, so tasks forked while join runs are not waited for.
        for (Future<?> future : snapshot()) {
            try {
                future.get();
            } catch (CancellationException | ExecutionException ignored) {
                // a cancelled task stays UNAVAILABLE; a failure is recorded by its subtask
            }
        }
        return this;
    }

    /** Throws the first failure, wrapped, if any task failed. */
    public void throwIfFailed() throws ExecutionException {
        Throwable failure = firstFailure.get();
        if (failure != null) {
            // The original throwable becomes the cause, e.g. a task throwing IOException yields an
            // ExecutionException whose cause is that IOException.
            throw new ExecutionException(failure);
        }
    }

    /**
     * Synchronized with fork so the copy is never taken while an add is in progress.
     */
    private synchronized List<Future<?>> snapshot() {
        return List.copyOf(futures);
    }

    private void cancelAll() {
        snapshot().forEach(future -> future.cancel(true));
    }

    @Override
    public void close() {
        // Cancelling first means executor.close, which waits for every task to end, waits only for
        // interrupted tasks to stop instead of letting them run to completion.
        cancelAll();
        executor.close();
    }

    /** A forked task's outcome. */
    public static final class Subtask<T> {
        public enum State { UNAVAILABLE, SUCCESS, FAILED }

        private volatile State state = State.UNAVAILABLE;
        private @Nullable T result;
        private @Nullable Throwable exception;

        private void complete(@Nullable T value, @Nullable Throwable failure) {
            this.result = value;
            this.exception = failure;
            // state is written last; being volatile, it publishes result and exception to readers
            // that check state first, as get and exception do.
            this.state = failure == null ? State.SUCCESS : State.FAILED;
        }

        public State state() {
            return state;
        }

        @SuppressWarnings("NullAway")
        public T get() {
            // UNAVAILABLE covers tasks not yet finished, cancelled ones, and ones that finished
            // after the first failure.
            if (state != State.SUCCESS) {
                throw new IllegalStateException("Subtask not completed successfully: " + state);
            }
            return result;
        }

        @SuppressWarnings("NullAway")
        public Throwable exception() {
            if (state != State.FAILED) {
                throw new IllegalStateException("Subtask not failed: " + state);
            }
            return exception;
        }
    }
}
