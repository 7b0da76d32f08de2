/*
 * Pins down how StatusOr carries either a value or a failure Status, and how Status codes
 * translate to HTTP and gRPC codes.
 */
package com.lanvivio.common.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class StatusOrTest {

    @Test
    void failureCarriesStatusAndRefusesValue() {
        // An SQLException becomes INTERNAL, keeping the exception's message and the exception
        // itself as the cause.
        var sqlError = new SQLException("connection refused");
        StatusOr<String> failed = StatusOr.ofException(sqlError);
        assertTrue(failed.isNotOk());
        assertEquals(StatusCode.INTERNAL, failed.getStatus().getCode());
        assertEquals("connection refused", failed.getStatus().getMessage());
        assertSame(sqlError, failed.getStatus().getCause());
        // A failed result refuses getValue with IllegalStateException, answers getOrDefault with
        // the fallback, and map keeps the INTERNAL code.
        assertThrows(IllegalStateException.class, failed::getValue);
        assertEquals("fallback", failed.getOrDefault("fallback"));
        assertEquals(StatusCode.INTERNAL, failed.map(String::length).getStatus().getCode());
    }

    @Test
    void valueMapsAndReportsOk() {
        StatusOr<String> ok = StatusOr.ofValue("abc");
        assertTrue(ok.getStatus().isOk());
        // On success map applies the function, so "abc" becomes 3.
        assertEquals(3, ok.map(String::length).getValue());
    }

    @Test
    void statusCodesMapToHttpAndGrpc() {
        assertEquals(404, Status.notFound("x").getHttpCode());
        assertEquals(204, Status.noContent("empty").getHttpCode());
        // NO_CONTENT is an error for Status, but OK on the gRPC wire
        assertTrue(Status.noContent("empty").isError());
        assertEquals(io.grpc.Status.Code.OK, Status.noContent("empty").toGrpcStatus().getCode());
        // RESOURCE_EXHAUSTED does not count as a client-side error.
        assertFalse(Status.of(StatusCode.RESOURCE_EXHAUSTED, "slow down").isClientSideError());
    }
}
