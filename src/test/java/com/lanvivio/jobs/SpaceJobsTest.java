/*
 * Walks the space REST resource through one scenario on the running server. Three spaces sharing a
 * unique team label are created, then paged by name, matched by a case-insensitive name glob,
 * read, updated with merged labels and partly deleted. The unique tag keeps the list and glob
 * results confined to this run's spaces, and a null label value is checked to be refused.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.RunningServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Spaces through the started program. */
class SpaceJobsTest {

    @Test
    void createListGetUpdateDeleteSpace() throws Exception {
        var server = RunningServer.get();
        String embedderId = Knowledge.embedder(server);
        String tag = Knowledge.unique("team");
        List<String> ids = new ArrayList<>();
        for (String name : List.of("alpha", "beta", "gamma")) {
            var created = Knowledge.createSpace(server, tag + "-" + name, embedderId,
                    "{\"team\":\"" + tag + "\"}");
            assertEquals(201, created.status(), created.body());
            // Each created space reports a default chunking config with a recursive entry.
            assertTrue(created.json().get("defaultChunkingConfig").has("recursive"), created.body());
            ids.add(created.json().get("spaceId").asText());
        }

        // Sorting ascending by name with two per page puts alpha and beta on the first page. Gamma
        // comes alone on the second page, which is reached through the first page's nextToken.
        var firstPage = server.call("GET", "/v1/spaces?label.team=" + tag + "&maxResults=2&sortBy=name"
                + "&sortOrder=ASCENDING", null);
        assertEquals(200, firstPage.status(), firstPage.body());
        assertEquals(2, firstPage.json().get("spaces").size());
        assertEquals(tag + "-alpha", firstPage.json().get("spaces").get(0).get("name").asText());
        var secondPage = server.call("GET", "/v1/spaces?label.team=" + tag + "&maxResults=2&sortBy=name"
                + "&sortOrder=ASCENDING&nextToken=" + firstPage.json().get("nextToken").asText(), null);
        assertEquals(1, secondPage.json().get("spaces").size(), secondPage.body());
        assertEquals(tag + "-gamma", secondPage.json().get("spaces").get(0).get("name").asText());
        // The last page carries no textual nextToken, which is how a caller knows paging has
        // ended.
        assertFalse(secondPage.json().path("nextToken").isTextual(), secondPage.body());
        // The name glob ignores case.
        var byGlob = server.call("GET", "/v1/spaces?nameFilter=" + tag.toUpperCase() + "-B*", null);
        // Only tag-beta matches, since the alpha and gamma names do not start with B after the
        // tag.
        assertEquals(1, byGlob.json().get("spaces").size(), byGlob.body());

        var nullLabel = Knowledge.createSpace(server, tag + "-null", embedderId, "{\"team\":null}");
        // A null label value is refused with 400.
        assertEquals(400, nullLabel.status(), nullLabel.body());

        // The first id is alpha, the space seen first on page one.
        String id = ids.getFirst();
        var got = server.call("GET", "/v1/spaces/" + id, null);
        assertEquals(200, got.status(), got.body());
        assertEquals(embedderId, got.json().get("spaceEmbedders").get(0).get("embedderId").asText());

        var updated = server.call("PUT", "/v1/spaces/" + id,
                "{\"name\":\"" + tag + "-renamed\",\"publicRead\":true,\"mergeLabels\":{\"tier\":\"gold\"}}");
        assertEquals(200, updated.status(), updated.body());
        assertEquals(tag + "-renamed", updated.json().get("name").asText());
        assertTrue(updated.json().get("publicRead").asBoolean());
        assertEquals("gold", updated.json().get("labels").get("tier").asText());
        // mergeLabels adds tier and keeps the existing team label, unlike replaceLabels on
        // rerankers, which drops earlier labels.
        assertEquals(tag, updated.json().get("labels").get("team").asText());

        assertEquals(204, server.call("DELETE", "/v1/spaces/" + id, null).status());
        // Only alpha, now renamed, is deleted; the beta and gamma spaces stay on the server.
        assertEquals(404, server.call("GET", "/v1/spaces/" + id, null).status());
    }
}
