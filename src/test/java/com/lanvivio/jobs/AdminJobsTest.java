/*
 * Exercises the admin endpoints of the shared server from RunningServer.get(). The licence test
 * reloads with no licence file present and then makes 30 ordinary calls that must all succeed. The
 * purge test inserts bg_job rows straight into the per-process e2e database, runs a dry run and
 * then a real purge, and checks which rows remain. The last test covers request validation: 400
 * for missing, unparseable, too-recent or unknown input, and 412 for statuses that are not final.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.RunningServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

/** Licence reload and purge of finished background jobs, through the started program. */
class AdminJobsTest {

    @Test
    void licenceReloadWithAnEmptyDirectoryReportsNotFoundAndTheServerRunsUncapped() throws Exception {
        var server = RunningServer.get();
        var reload = server.call("POST", "/v1/admin/license:reload", "");
        assertEquals(200, reload.status(), reload.body());
        assertEquals("RELOAD_LICENSE_STATUS_NOT_FOUND", reload.json().get("status").asText());
        assertTrue(reload.json().get("message").asText().contains("license.lic"));
        assertTrue(reload.json().get("activeLicense").isNull());
        // Thirty calls in a row must all answer 200, so no request cap applies while no licence is
        // loaded.
        for (int i = 0; i < 30; i++) {
            assertEquals(200, server.call("GET", "/v1/api-keys", null).status());
        }
    }

    @Test
    void purgeRemovesOnlyOldFinishedJobs() throws Exception {
        var server = RunningServer.get();
        try (Connection db = DriverManager.getConnection(System.getenv("LANVIVIO_TEST_DB_URL")
                .replaceFirst("/[^/?]+(\\?|$)", "/lanvivio_e2e_" + ProcessHandle.current().pid() + "$1"))) {
            long succeeded = oldJob(db, "succeeded");
            long failed = oldJob(db, "failed");
            long pending = oldJob(db, "pending");
            // An attempt row for the succeeded job lets the real purge report at least one purged
            // attempt.
            db.createStatement().execute("INSERT INTO lanvivio.bg_job_attempt (job_id, worker_id) VALUES (" + succeeded + ", 'w')");
            // The cutoff lies two hours back, and the seeded jobs were last updated two days back,
            // so all three are older than it.
            String cutoff = Instant.now().minus(2, ChronoUnit.HOURS).toString();

            var dryRun = server.call("POST", "/v1/admin/background-jobs:purge",
                    "{\"olderThan\":\"" + cutoff + "\",\"dryRun\":true}");
            assertEquals(200, dryRun.status(), dryRun.body());
            // The counts are lower bounds because the shared database may hold other old finished
            // jobs.
            assertTrue(dryRun.json().get("jobsPurged").asLong() >= 2);
            assertTrue(dryRun.json().get("dryRun").asBoolean());
            // A dry run only counts; the succeeded job must still be there.
            assertTrue(exists(db, succeeded));

            var purge = server.call("POST", "/v1/admin/background-jobs:purge",
                    "{\"olderThan\":\"" + cutoff + "\",\"statuses\":[\"succeeded\",\"BACKGROUND_JOB_FAILED\"]}");
            assertEquals(200, purge.status(), purge.body());
            assertTrue(purge.json().get("jobsPurged").asLong() >= 2);
            assertTrue(purge.json().get("attemptsPurged").asLong() >= 1);
            assertFalse(exists(db, succeeded));
            assertFalse(exists(db, failed));
            // The pending job is just as old but is not in the listed statuses, so it survives.
            assertTrue(exists(db, pending));
        }
    }

    @Test
    void purgeRefusesBadCutoffsAndNonTerminalStatuses() throws Exception {
        var server = RunningServer.get();
        String old = Instant.now().minus(2, ChronoUnit.HOURS).toString();
        assertEquals(400, server.call("POST", "/v1/admin/background-jobs:purge", "{}").status());
        assertEquals(400, server.call("POST", "/v1/admin/background-jobs:purge", "{bad").status());
        assertEquals(400, server.call("POST", "/v1/admin/background-jobs:purge", "{\"olderThan\":\"yesterday\"}").status());
        // A cutoff ten minutes back is refused while two hours back is accepted, so the minimum
        // age lies somewhere between the two.
        assertEquals(400, server.call("POST", "/v1/admin/background-jobs:purge",
                "{\"olderThan\":\"" + Instant.now().minus(10, ChronoUnit.MINUTES) + "\"}").status());
        assertEquals(400, server.call("POST", "/v1/admin/background-jobs:purge",
                "{\"olderThan\":\"" + old + "\",\"statuses\":[\"done\"]}").status());
        // running is a known status that is not final, so it gets 412; the unknown name done gets
        // 400.
        assertEquals(412, server.call("POST", "/v1/admin/background-jobs:purge",
                "{\"olderThan\":\"" + old + "\",\"statuses\":[\"running\"]}").status());
    }

    /** A job last touched two days ago; run_at lies ahead so the runner leaves a pending one alone. */
    private static long oldJob(Connection db, String status) throws Exception {
        // RETURNING id hands back the generated key, which is read from the first row.
        var insert = db.prepareStatement("INSERT INTO lanvivio.bg_job (job_type, payload, status, max_attempts, run_at,"
                + " updated_at) VALUES ('purge-test', '{}', ?, 1, now() + interval '1 day', now() - interval '2 days') RETURNING id");
        insert.setString(1, status);
        var rows = insert.executeQuery();
        rows.next();
        return rows.getLong(1);
    }

    private static boolean exists(Connection db, long id) throws Exception {
        var query = db.prepareStatement("SELECT 1 FROM lanvivio.bg_job WHERE id = ?");
        query.setLong(1, id);
        return query.executeQuery().next();
    }
}
