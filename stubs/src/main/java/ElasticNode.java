import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.reindex.ReindexPlugin;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Launcher of a real Elasticsearch 7.17.25 node (the server from Maven Central) on 127.0.0.1:9200.
 * With the argument 2, a second node of the same cluster answers on 9201, so that shards can move between nodes.
 */
public final class ElasticNode extends Node {

    private ElasticNode(Settings settings, String name) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> name),
                List.of(Netty4Plugin.class, ReindexPlugin.class), true);
    }

    public static void main(String[] args) throws Exception {
        int nodes = args.length > 0 ? Integer.parseInt(args[0]) : 1;
        for (int i = 0; i < nodes; i++) {
            String name = "node-" + (i + 1);
            Settings settings = Settings.builder()
                    .put("path.home", Files.createTempDirectory("elasticsearch").toString())
                    .put("cluster.name", "stubs")
                    .put("node.name", name)
                    .put("http.type", "netty4")
                    .put("transport.type", "netty4")
                    .put("network.host", "127.0.0.1")
                    .put("http.port", 9200 + i)
                    .put("transport.port", 9300 + i)
                    .putList("discovery.seed_hosts", "127.0.0.1:9300")
                    .putList("cluster.initial_master_nodes", "node-1")
                    .build();
            new ElasticNode(settings, name).start();
        }
        // the nodes run in their own threads: keep the main thread alive
        Thread.currentThread().join();
    }
}
