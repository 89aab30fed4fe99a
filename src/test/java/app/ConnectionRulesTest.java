/*
 * Unit tests, with no window, for the rules behind connections. They cover splitting and
 * rebuilding proxy URIs, comparing version strings part by part, and building index, document,
 * mapping and search paths for major server versions 5 to 8. They also check how paging, sorting
 * and the query text appear in a search path. Each check builds a Cluster with only a version set
 * and reads paths from it.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.Cluster;
import app.core.Index;
import app.core.IndexType;
import app.core.UriParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConnectionRulesTest {

    @Test
    void uriParserSplitsSchemeHostAndPort() {
        UriParser proxy = new UriParser("SSH://Tunnel.Example:2222/path");
        assertEquals(List.of("ssh", "tunnel.example", 2222), List.of(proxy.getScheme(), proxy.getHost(), proxy.getPort()));
        proxy.setHost("127.0.0.1");
        proxy.setPort(40000);
        assertEquals("ssh://127.0.0.1:40000", proxy.toString());
        // A missing port, text without a scheme and null each end in IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new UriParser("http://host-without-port").getPort());
        assertThrows(IllegalArgumentException.class, () -> new UriParser("no uri").getScheme());
        assertThrows(IllegalArgumentException.class, () -> new UriParser(null).getHost());
    }

    @Test
    void newerVersionIsComparedPartByPart() {
        assertTrue(Dialogs.isNewerVersion("1.0.0", "2.0.0"));
        // Parts are compared as numbers, so 10 beats 9 even though "1.10.0" sorts before "1.9.0"
        // as text.
        assertTrue(Dialogs.isNewerVersion("1.9.0", "1.10.0"));
        // An extra nonzero part makes a version newer: 1.0.1 is newer than 1.0.
        assertTrue(Dialogs.isNewerVersion("1.0", "1.0.1"));
        assertFalse(Dialogs.isNewerVersion("1.0.0", "1.0.0"));
        assertFalse(Dialogs.isNewerVersion("1.10.0", "1.9.9"));
    }

    @Test
    void pathsFollowTheServerVersion() {
        // Version 6 keeps the type in the mapping path; version 7 adds include_type_name to the
        // index path and maps per index; version 8 drops the type from document and search paths.
        assertEquals(List.of("/books", "/books/_doc/1", "/books/_doc/_mapping", "/books/_doc/_search?size=10&from=0"), paths("6.8.23"));
        assertEquals(List.of("/books?include_type_name=true", "/books/_doc/1", "/books/_mapping", "/books/_doc/_search?size=10&from=0"), paths("7.17.25"));
        assertEquals(List.of("/books", "/books/1", "/books/_mapping", "/books/_search?size=10&from=0"), paths("8.15.0"));
        Cluster old = new Cluster();
        old.setVersion("5.6.16");
        // For version 5, the mapping template uses the type string and sets dynamic to strict.
        assertEquals("{\"dynamic\":\"strict\",\"properties\":{\"field\":{\"type\":\"string\"}}}", new IndexType(new Index(old, "books"), "book").getMappingText());
    }

    @Test
    void searchPathCarriesPagingSortAndQuery() {
        Cluster cluster = new Cluster();
        cluster.setVersion("7.17.25");
        IndexType type = new IndexType(new Index(cluster, "notes"), "_doc");
        // Paging gives size=10&from=20, the sort gives pages:desc, and the query is URL-encoded,
        // with the colon as %3A, quotes as %22 and the space as +.
        assertEquals("/notes/_doc/_search?size=10&from=20&sort=pages:desc&q=title%3A%22a+b%22",
                type.buildSearchPath("title:\"a b\"", 20, 10, "pages", "DESCENDING"));
        // An empty query adds no q parameter, while the sort still appears.
        assertEquals("/notes/_doc/_search?size=10&from=0&sort=title:asc", type.buildSearchPath("", 0, 10, "title", "ASCENDING"));
        // A null query and a null sort order leave out both q and sort, even though a sort field
        // is named.
        assertEquals("/notes/_doc/_search?size=10&from=0", type.buildSearchPath(null, 0, 10, "title", null));
    }

    private static List<String> paths(String version) {
        Cluster cluster = new Cluster();
        cluster.setVersion(version);
        Index index = new Index(cluster, "books");
        IndexType type = new IndexType(index, "_doc");
        // Index.getTypePath and Cluster.typeUrl must give the same path for every version.
        assertEquals(cluster.typeUrl("books"), index.getTypePath());
        return List.of(index.getTypePath(), cluster.documentPath("books", "_doc", "1"), type.mappingPath(),
                type.buildSearchPath(null, 0, 10, null, null));
    }
}
