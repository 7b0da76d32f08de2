/*
 * Drives the API-key lifecycle over REST on the shared server. The create reply returns the raw
 * key alongside its metadata. The four-argument call form sends that key as the caller, while the
 * three-argument form uses the server's own credentials. Status and label updates take effect at
 * once, and deleting a key revokes it. Further tests cover client-chosen ids, kept expiry, body
 * validation and unknown ids.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.RunningServer;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** API keys over REST, and the rules it rests on (401 without a key: CatalogueJobsTest). */
class ApiKeyJobsTest {

    @Test
    void createdKeyWorksUntilDeactivatedAndIsGoneOnceDeleted() throws Exception {
        var server = RunningServer.get();
        var created = server.call("POST", "/v1/api-keys", "{\"labels\":{\"purpose\":\"ci\"}}");
        assertEquals(201, created.status(), created.body());
        String id = created.json().at("/apiKey/apiKeyId").asText();
        String key = created.json().get("rawApiKey").asText();
        // The raw key must begin with the stored keyPrefix.
        assertTrue(key.startsWith(created.json().at("/apiKey/keyPrefix").asText()));

        // The new key authenticates and lists its user's keys, the caller's own included.
        var listed = server.call("GET", "/v1/api-keys", key, null);
        assertEquals(200, listed.status(), listed.body());
        assertTrue(listed.body().contains(id));

        var updated = server.call("PUT", "/v1/api-keys/" + id,
                "{\"mergeLabels\":{\"team\":\"ops\"},\"status\":\"inactive\"}");
        assertEquals(200, updated.status(), updated.body());
        assertEquals("INACTIVE", updated.json().get("status").asText());
        assertEquals("ci", updated.json().at("/labels/purpose").asText());
        assertEquals("ops", updated.json().at("/labels/team").asText());
        // An inactive key no longer authenticates.
        assertEquals(401, server.call("GET", "/v1/api-keys", key, null).status());

        // An empty replaceLabels map clears every label, whereas mergeLabels only adds to them.
        var reactivated = server.call("PUT", "/v1/api-keys/" + id, "{\"replaceLabels\":{},\"status\":\"ACTIVE\"}");
        assertEquals(200, reactivated.status(), reactivated.body());
        assertTrue(reactivated.json().get("labels").isEmpty());
        assertEquals(200, server.call("GET", "/v1/api-keys", key, null).status());

        assertEquals(204, server.call("DELETE", "/v1/api-keys/" + id, null).status());
        assertEquals(401, server.call("GET", "/v1/api-keys", key, null).status());
        // A second delete of the same id finds nothing.
        assertEquals(404, server.call("DELETE", "/v1/api-keys/" + id, null).status());
    }

    @Test
    void clientChosenIdIsTakenOnceAndExpiryIsKept() throws Exception {
        var server = RunningServer.get();
        String id = UUID.randomUUID().toString();
        // The expiry is one hour ahead in epoch milliseconds; the 1000 used in invalidBodiesAre400
        // lies in the past and is refused.
        long expiresAt = System.currentTimeMillis() + 3_600_000;
        String body = "{\"apiKeyId\":\"" + id + "\",\"expiresAt\":" + expiresAt + "}";
        var created = server.call("POST", "/v1/api-keys", body);
        assertEquals(201, created.status(), created.body());
        assertEquals(id, created.json().at("/apiKey/apiKeyId").asText());
        assertEquals(expiresAt, created.json().at("/apiKey/expiresAt").asLong());
        // Reusing the same client-chosen id conflicts.
        assertEquals(409, server.call("POST", "/v1/api-keys", body).status());
        assertEquals(204, server.call("DELETE", "/v1/api-keys/" + id, null).status());
    }

    @Test
    void invalidBodiesAre400() throws Exception {
        var server = RunningServer.get();
        String id = UUID.randomUUID().toString();
        assertEquals(400, server.call("POST", "/v1/api-keys", "{not json").status());
        // The id here was never created, yet the reply is 400 rather than 404, so the body is
        // validated before the key is looked up.
        assertEquals(400, server.call("PUT", "/v1/api-keys/" + id, "{\"status\":\"PAUSED\"}").status());
        assertEquals(400, server.call("PUT", "/v1/api-keys/" + id,
                "{\"replaceLabels\":{\"a\":\"b\"},\"mergeLabels\":{\"c\":\"d\"}}").status());
        assertEquals(400, server.call("DELETE", "/v1/api-keys/not-a-uuid", null).status());
        assertEquals(400, server.call("POST", "/v1/api-keys", "{\"expiresAt\":1000}").status());
    }

    @Test
    void unknownKeyIdOrRouteIs404() throws Exception {
        var server = RunningServer.get();
        // A valid body with an unknown id gives 404.
        assertEquals(404, server.call("PUT", "/v1/api-keys/" + UUID.randomUUID(), "{\"status\":\"ACTIVE\"}").status());
        assertEquals(404, server.call("GET", "/v1/no-such-resource", null).status());
    }
}
