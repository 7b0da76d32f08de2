package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Non-fatal notice emitted during a ping session.
 *
 * <p>Notices are advisory messages from the server, such as a clamped probe count.</p>
 */
@OpenApiDescription("Non-fatal notice emitted during a ping session")
@OpenApiName("PingNotice")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ping.PingNotice.class)
public record PingNotice(
    @OpenApiDescription("Machine-readable notice identifier")
    @OpenApiExample("COUNT_CLAMPED")
    @OpenApiRequired
    String code,

    @OpenApiDescription("Human-readable notice message")
    @OpenApiExample("Probe count reduced to maximum allowed value")
    @OpenApiRequired
    String message,

    @OpenApiDescription("Additional contextual details")
    @OpenApiExample("{\"requested\":\"100\",\"applied\":\"20\"}")
    @OpenApiObjectValidation(maxProperties = "20")
    @OpenApiNullable
    @Nullable Map<String,String> details
) {}
