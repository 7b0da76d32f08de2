/*
 * Admin drain reply with the resulting state, the quiesce outcome and a message.
 */
package com.lanvivio.rest.dto;

public record AdminDrainResponse(
    String state,
    boolean quiesced,
    String message
) {}
