/*
 * Wraps a gRPC response observer for memory retrieval and turns each call into one or more
 * RetrieveMemoryEvent messages: status notices, result-set begin and end boundaries, retrieved
 * chunks and memory definitions. Every send sets a shared emitted flag before handing the event to
 * onNext, so callers can ask afterwards whether anything reached the stream. It never completes or
 * fails the stream; that stays with the caller, as does pairing each beginResultSet with an
 * endResultSet for the same id.
 */
package com.lanvivio;

import com.lanvivio.db.util.UuidUtil;
import com.google.common.base.Strings;

import lanvivio.v1.Common;
import lanvivio.v1.Common.LanviVioStatusCode;
import lanvivio.v1.MemoryOuterClass.Memory;
import lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent;
import lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.ChunkReference;

import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

public class StreamHelper {
    private final StreamObserver<RetrieveMemoryEvent> responseObserver;
    /**
     * Only ever moves from false to true; the atomic type makes a write on one thread visible to a
     * read on another.
     */
    private final AtomicBoolean hasEmittedEvents = new AtomicBoolean(false);

    public StreamHelper(StreamObserver<RetrieveMemoryEvent> responseObserver) {
        this.responseObserver = responseObserver;
    }

    /**
     * Sends one status event per warning, all with the same code; with no warnings nothing is sent
     * and the flag stays as it was.
     */
    public void sendStatus(final LanviVioStatusCode code, String... warnings) {
        for (var warning : warnings) {
            Common.LanviVioStatus.Builder statusBuilder = Common.LanviVioStatus.newBuilder()
                    .setCode(code)
                    .setMessage(warning);
            RetrieveMemoryEvent warningEvent = RetrieveMemoryEvent.newBuilder()
                    .setStatus(statusBuilder.build())
                    .build();
            // The flag is set before onNext, so it reads true even if sending then throws.
            markEmitted();
            responseObserver.onNext(warningEvent);
            Logger.warn("Retrieval warning [{}]: {}", code.name(), warning);
        }
    }

    /**
     * Sends exactly one status event, copying every entry of details into the status.
     */
    public void sendStatus(final LanviVioStatusCode code, final String message, final Map<String, String> details) {
        Common.LanviVioStatus.Builder statusBuilder = Common.LanviVioStatus.newBuilder()
                .setCode(code)
                .setMessage(message);
        statusBuilder.putAllDetails(details);
        RetrieveMemoryEvent warningEvent = RetrieveMemoryEvent.newBuilder()
                .setStatus(statusBuilder.build())
                .build();
        markEmitted();
        responseObserver.onNext(warningEvent);
        Logger.warn("Retrieval warning [{}]: {}", code.name(), message);
    }

    public void beginResultSet(final UUID resultSetUuid, final String stageName, final Integer expectedItems) {
        final RetrieveMemoryEvent.ResultSetBoundary.Builder builder = RetrieveMemoryEvent.ResultSetBoundary.newBuilder()
                .setResultSetId(UuidUtil.toProtoBytes(resultSetUuid))
                .setKind(RetrieveMemoryEvent.ResultSetBoundary.Kind.BEGIN);
        // Null or empty stage names leave the field unset rather than sending an empty string.
        if (!Strings.isNullOrEmpty(stageName)) {
            builder.setStageName(stageName);
        }
        // A null expectedItems leaves the field unset; only a non-null value is unboxed.
        if (expectedItems != null) {
            builder.setExpectedItems(expectedItems);
        }
        markEmitted();
        responseObserver.onNext(RetrieveMemoryEvent.newBuilder()
                .setResultSetBoundary(builder.build())
                .build());
    }

    /**
     * The END boundary carries only the id and kind, with no stage name or item count.
     */
    public void endResultSet(final UUID resultSetUuid) {
        markEmitted();
        responseObserver.onNext(RetrieveMemoryEvent.newBuilder()
                .setResultSetBoundary(RetrieveMemoryEvent.ResultSetBoundary.newBuilder()
                        .setResultSetId(UuidUtil.toProtoBytes(resultSetUuid))
                        .setKind(RetrieveMemoryEvent.ResultSetBoundary.Kind.END)
                        .build())
                .build());
    }

    public void sendChunk(final ChunkReference chunkRef) {
        RetrieveMemoryEvent chunkEvent = RetrieveMemoryEvent.newBuilder()
                .setRetrievedItem(
                        RetrieveMemoryEvent.RetrievedItem.newBuilder()
                                .setChunk(chunkRef)
                                .build())
                .build();
        markEmitted();
        responseObserver.onNext(chunkEvent);
    }

    public void sendMemoryDefinition(final Memory memory) {
        RetrieveMemoryEvent memoryEvent = RetrieveMemoryEvent.newBuilder()
                .setMemoryDefinition(memory)
                .build();
        markEmitted();
        responseObserver.onNext(memoryEvent);
    }

    public boolean hasEmittedEvents() {
        return hasEmittedEvents.get();
    }

    private void markEmitted() {
        hasEmittedEvents.set(true);
    }
}
