/*
 * Unit checks of static ElasticClient helpers: schema and mapping validation, flattening of typed
 * mappings, and the shard allocation command body chosen by server version. A local HTTP server
 * that records request bodies captures the allocation commands.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.client.ElasticClient;
import app.core.Cluster;
import app.core.Column;
import app.core.Table;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SchemaRulesTest {

    @Test
    void schemasAndMappingPropertiesAreRecognised() {
        // A schema must be a JSON object holding both settings and mappings. A missing key, an
        // array, truncated text and an empty string are all rejected.
        assertTrue(ElasticClient.isValidSchema("{\"settings\": {}, \"mappings\": {}}"));
        assertFalse(ElasticClient.isValidSchema("{\"settings\": {}}"));
        assertFalse(ElasticClient.isValidSchema("[{\"settings\": {}, \"mappings\": {}}]"));
        assertFalse(ElasticClient.isValidSchema("{\"settings\": "));
        assertFalse(ElasticClient.isValidSchema(""));
        assertTrue(ElasticClient.hasValidProperties("{\"properties\": {\"title\": {\"type\": \"text\"}}}"));
        // Every property must map to an object, a body without properties is rejected, and null
        // yields false.
        assertFalse(ElasticClient.hasValidProperties("{\"properties\": {\"title\": \"text\"}}"));
        assertFalse(ElasticClient.hasValidProperties("{\"dynamic\": \"strict\"}"));
        assertFalse(ElasticClient.hasValidProperties(null));
    }

    @Test
    void flattenMappingTypesMovesTheTypePropertiesUp() {
        // The _doc level is removed and the output is compact JSON; an already flat mapping only
        // loses its whitespace.
        assertEquals("{\"settings\":{\"index\":{\"number_of_shards\":\"1\"}},\"mappings\":{\"properties\":{\"title\":{\"type\":\"text\"}}}}",
                ElasticClient.flattenMappingTypes("{\"settings\": {\"index\": {\"number_of_shards\": \"1\"}}, "
                        + "\"mappings\": {\"_doc\": {\"properties\": {\"title\": {\"type\": \"text\"}}}}}"));
        assertEquals("{\"mappings\":{\"properties\":{\"title\":{\"type\":\"text\"}}}}",
                ElasticClient.flattenMappingTypes("{\"mappings\": {\"properties\": {\"title\": {\"type\": \"text\"}}}}"));
    }

    @Test
    void replicaAllocationCommandFollowsTheServerVersion() throws Exception {
        List<String> bodies = new ArrayList<>();
        // Request bodies are collected in arrival order, so they line up with the versions in the
        // loop.
        HttpServer server = Fx.answering("{\"acknowledged\": true}", bodies);
        try {
            Table node = new Table("node-2", false);
            // Server 2.4.6 gets an "allocate" command and 7.17.25 gets "allocate_replica", each
            // with the same index, shard 3 and node-2.
            for (String version : List.of("2.4.6", "7.17.25")) {
                // A fresh Cluster per version, so no version is carried over between the two
                // calls.
                Cluster cluster = new Cluster("http://localhost:" + server.getAddress().getPort());
                cluster.setVersion(version);
                ElasticClient.allocateShard(cluster, new Column(node, "books", false, "STARTED", 3), node);
            }
        } finally {
            server.stop(0);
        }
        assertEquals(List.of("{\"commands\": [{\"allocate\": {\"index\": \"books\", \"shard\": 3, \"node\": \"node-2\"}}]}",
                "{\"commands\": [{\"allocate_replica\": {\"index\": \"books\", \"shard\": 3, \"node\": \"node-2\"}}]}"), bodies);
    }
}
