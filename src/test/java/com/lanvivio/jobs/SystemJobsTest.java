package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.RunningServer;

import org.junit.jupiter.api.Test;

/** J1 bootstrap and J16 server info, through the started program. */
class SystemJobsTest {

    @Test
    void bootstrapGivesOneKeyThenRefuses() throws Exception {
        var server = RunningServer.get();
        assertTrue(server.apiKey.length() > 20);
        assertEquals(409, server.call("POST", "/v1/users:initialize", null, "").status());
        assertEquals(401, server.call("GET", "/v1/users/me", null, null).status());
        assertEquals(200, server.call("GET", "/v1/users/me", null).status());
    }
}
