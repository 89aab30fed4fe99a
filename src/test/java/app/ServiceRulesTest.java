/*
 * Checks ElasticClient.fetchStats against canned server answers, and LicenseCheckTask results for
 * an empty key and a refused key. A local HTTP server returns the fixed answer, and it is stopped
 * in a finally block.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.client.ElasticClient;
import app.core.Cluster;
import app.core.ClusterStats;
import app.core.License;
import app.task.LicenseCheckTask;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceRulesTest {

    @Test
    void statsReadTheOptionalSectionsWhenTheServerSendsThem() throws Exception {
        // Missing indices and nodes sections leave the document, heap and disk figures at 0.
        assertEquals(List.of("red", 0L, 0L, 0L), stats("{\"status\": \"red\"}"));
        // Expected values: docCount is docs.count 7 (deleted is ignored), heap used is 512, and
        // disk used is total 1000 minus free 400 = 600.
        assertEquals(List.of("green", 7L, 512L, 600L), stats("{\"status\": \"green\", \"indices\": {\"docs\": {\"count\": 7, \"deleted\": 1}, "
                + "\"store\": {\"size_in_bytes\": 2048}}, \"nodes\": {\"jvm\": {\"mem\": {\"heap_max_in_bytes\": 1024, \"heap_used_in_bytes\": 512}}, "
                + "\"fs\": {\"total_in_bytes\": 1000, \"free_in_bytes\": 400}}}"));
    }

    @Test
    void anEmptyKeyIsUnlicensedAndTheLicenseServiceRefusesAKey() throws Exception {
        License unlicensed = check("");
        assertEquals("Unlicensed copy", unlicensed.getText());
        assertFalse(unlicensed.isAccepted());
        License refused = check("KEY-123");
        assertEquals("License key is not valid", refused.getText());
        assertFalse(refused.isAccepted());
    }

    private static List<Object> stats(String answer) throws Exception {
        HttpServer server = Fx.answering(answer, new ArrayList<>());
        try {
            ClusterStats stats = ElasticClient.fetchStats(new Cluster("http://localhost:" + server.getAddress().getPort()));
            // Only status, document count, heap used and disk used are compared.
            return List.of(stats.status, stats.docCount, stats.heapUsedBytes, stats.fsUsedBytes);
        } finally {
            server.stop(0);
        }
    }

    private static License check(String key) throws Exception {
        // Runs the check with the application version and returns the License it produces.
        return Fx.finish(new LicenseCheckTask(key, Dialogs.APP_VERSION) { });
    }
}
