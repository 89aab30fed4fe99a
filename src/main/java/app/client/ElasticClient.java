/*
 * Wraps the Elasticsearch REST API in static calls that read cluster state and stats, edit
 * indices, mappings, aliases and documents, and reroute shards. Nearly every call goes through
 * executeRequest, or request as its bodyless form, and bulkDelete sends its bulk body itself. Each
 * call builds a fresh HTTP client from the Cluster's timeout, TLS, login and proxy settings and
 * closes it afterwards. Writes are judged by searching the response text for markers such as
 * "acknowledged" or "errors", and many end with a refresh POST. Behaviour turns on the cluster
 * major version: 5 and up for allocation, 7 and up for hit totals, 8 and up for typeless mappings
 * and bulk lines.
 */
package app.client;

import app.core.Alias;
import app.core.Cluster;
import app.core.ClusterStats;
import app.core.Column;
import app.core.HttpMethod;
import app.core.Index;
import app.core.IndexType;
import app.core.Progress;
import app.core.Request;
import app.core.Table;
import app.core.UriParser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public final class ElasticClient {

	/**
	 * Generic message given to SearchException alongside the raw server response, which carries
	 * the actual details.
	 */
	private static final String errorMessage = "An error occurred, see details";
	/**
	 * Ceiling shared by both retry hooks in createHttpClient; since executionCount starts at 1, a
	 * value of 2 allows two retries, three attempts in all.
	 */
	private static final long retryLimit = 2L;
	/**
	 * Built lazily on the first createHttpClient call and reused by every later client; it is
	 * installed only when the cluster asks to trust self-signed certificates.
	 */
	private static TrustManager[] trustAllManagers = null;
	private static final Gson gson = new Gson();
	/**
	 * Captures IndexSchema as a reflective Type for the fromJson/toJson round-trips that normalise
	 * schema text.
	 */
	private static final Type schemaType = new TypeToken<IndexSchema>() {}.getType();

	/**
	 * ElasticSearch Schema
	 */
	public class IndexSchema {

		/**
		 * The settings object, narrowed by the nested classes below to its index member.
		 */
		@Expose
		public Settings settings;

		/**
		 * Mapping types or properties kept as a generic nested map, so any mapping shape survives
		 * the round-trip without a fixed model.
		 */
		@Expose
		public Map<String, ?> mappings;

		/**
		 * ES Index Mapping setting
		 */
		class Settings {

			/**
			 * Only the index member of settings is modelled, so other settings keys are dropped
			 * whenever text is round-tripped through this type.
			 */
			@Expose
			public IndexSettings index;

			/**
			 * ES Index Mapping index setting
			 */
			class IndexSettings {

				/**
				 * Analyzers, filters and tokenizers as a free-form map; updateAnalysis reads this
				 * same settings.index.analysis path from settings text.
				 */
				@Expose
				public Map<String, ?> analysis;

				/**
				 * Held as text so that both quoted and numeric shard counts in the JSON can be
				 * read.
				 */
				@Expose
				public String number_of_shards;

				/**
				 * Held as text for the same reason as the shard count.
				 */
				@Expose
				public String number_of_replicas;

			}

		}

	}

	/**
	 * Parse supplied JSON to schema object
	 * @return instance of schema
	 */
	public static IndexSchema parseSchema(String json) throws SearchException {

		// Gson yields null instead of throwing when the input holds no JSON value, so this check
		// turns that case into a SearchException carrying the input; malformed text throws
		// JsonSyntaxException from here unchecked.
		IndexSchema schema = gson.fromJson(json, schemaType);
		if (null == schema) {
			throw new SearchException("Incorrect ElasticSearch schema", json);
		}
		return schema;

	}

	/**
	 * Checks whether supplied JSON is Index with Mappings
	 * @return true if object looks like ES schema
	 */
	public static boolean isValidSchema(String json) {

		// Null or empty text fails at once, before the parser is reached.
		if (null == json || json.isEmpty()) {
			return false;
		}
		try {
			// getAsJsonObject throws IllegalStateException when the top level is an array or
			// primitive, so non-object JSON falls to the catch and yields false.
			JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
			// Only the presence of both top-level keys is tested, not their contents. Example:
			// {"settings":{},"mappings":{}} passes, {"mappings":{}} does not.
			if (!obj.has("settings") || !obj.has("mappings")) {
				return false;
			}
		} catch (JsonSyntaxException | IllegalStateException ex) {
			return false;
		}
		return true;

	}

	/**
	 * Check if has valid properties
	 */
	public static boolean hasValidProperties(String json) {

		if (null == json || json.isEmpty()) {
			return false;
		}
		try {
			// Same parse as isValidSchema, but the expected shape is a bare mapping body with a
			// top-level "properties" object.
			JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
			if (!obj.has("properties")) {
				return false;
			}
			// The loop only forces conversions: getAsJsonObject throws IllegalStateException if
			// "properties" or any field definition is not an object, and the catch turns that into
			// false. Example: {"properties":{"title":{"type":"text"}}} passes,
			// {"properties":{"title":"text"}} fails.
			obj.get("properties").getAsJsonObject().entrySet().forEach((property) -> {
				property.getKey();
				property.getValue().getAsJsonObject();
			});
		} catch (JsonSyntaxException | IllegalStateException ex) {
			return false;
		}
		return true;

	}

	/**
	 * Checks whether the cluster answers with 401 Unauthorized.
	 * @param cluster object of ES cluster
	 * @return true if unauthorized
	 */
	public static boolean isUnauthorized(Cluster cluster) throws SearchException {

		// HEAD requests come back from executeRequest as the status code in text form, so the
		// result is compared with the string "401".
		return request(HttpMethod.HEAD, cluster.rootPath(), cluster).equals("401");

	}

	/**
	 * Collect version & indices info
	 * @param cluster object of ES cluster
	 * @return cluster object
	 */
	public static Cluster fetchClusterInfo(Cluster cluster) throws SearchException {

		// The root endpoint is read first; its version.number sets the cluster version that every
		// later version check in this class depends on.
		String response = request(HttpMethod.GET, cluster.rootPath(), cluster);
		try {
			JsonObject rootObj = JsonParser.parseString(response).getAsJsonObject();
			// Missing keys are checked explicitly because get returns null rather than throwing;
			// values of the wrong type are caught below as IllegalStateException.
			if (null == rootObj.get("version") || null == rootObj.get("version").getAsJsonObject().get("number")) {
				throw new SearchException("Unexpected response from the server '" + cluster.getName() + "', see details", response);
			}
			cluster.setVersion(rootObj.get("version").getAsJsonObject().get("number").getAsString());
		} catch (JsonSyntaxException | IllegalStateException ex) {
			throw new SearchException("Unexpected response from the server '" + cluster.getName() + "', see details", response);
		}
		// Second call reads cluster state; both cluster_name and master_node must be present
		// before the node and index models are rebuilt.
		response = request(HttpMethod.GET, cluster.clusterStatePath(), cluster);
		JsonObject clusterObj;
		try {
			clusterObj = JsonParser.parseString(response).getAsJsonObject();
			if (null == clusterObj.get("cluster_name") || null == clusterObj.get("master_node")) {
				throw new SearchException("Unexpected response from the server '" + cluster.getName() + "', see details", response);
			}
			cluster.setLabel(clusterObj.get("cluster_name").getAsString());
		} catch (JsonSyntaxException | IllegalStateException ex) {
			throw new SearchException("Unexpected response from the server '" + cluster.getName() + "', see details", response);
		}
		String masterNodeId = clusterObj.get("master_node").getAsString();
		// Node tables are cleared and rebuilt from scratch, so nodes that have left the cluster
		// disappear from the model on each fetch.
		cluster.clearTables();
		// routing_nodes.nodes is keyed by node id, each value an array of shard records; the
		// readable name is looked up under the top-level nodes object with the same id, and the
		// table is flagged as master when that id equals master_node.
		for (Map.Entry<String, JsonElement> entry : clusterObj.get("routing_nodes").getAsJsonObject().get("nodes").getAsJsonObject().entrySet()) {
			String nodeName = clusterObj.get("nodes").getAsJsonObject().get(entry.getKey()).getAsJsonObject().get("name").getAsString();
			Table node = new Table(nodeName, masterNodeId.equals(entry.getKey()));
			// Each shard record becomes a Column built from its index, primary, state and shard
			// fields, attached to the node the shard is routed to.
			entry.getValue().getAsJsonArray().forEach((shard) -> {
				node.addColumn(new Column(
					node,
					shard.getAsJsonObject().get("index").getAsString(),
					shard.getAsJsonObject().get("primary").getAsBoolean(),
					shard.getAsJsonObject().get("state").getAsString(),
					shard.getAsJsonObject().get("shard").getAsInt()
				));
			});
			cluster.addTable(node);
		}
		// Indices are rebuilt after the tables, from metadata.indices keyed by index name.
		cluster.clearIndices();
		clusterObj.get("metadata").getAsJsonObject().get("indices").getAsJsonObject().entrySet().forEach((index) -> {
			// Round-tripping through IndexSchema keeps only settings and mappings, so the Index
			// receives a normalised schema instead of the full metadata entry.
			JsonObject indexSettings = JsonParser.parseString(
				gson.toJson(gson.fromJson(index.getValue(), schemaType), schemaType)
			).getAsJsonObject();
			Index indexObj = new Index(cluster, index.getKey(), indexSettings);
			// Aliases are read from the raw metadata entry because the normalised settings no
			// longer contain them.
			index.getValue().getAsJsonObject().get("aliases").getAsJsonArray().forEach((alias) -> {
				indexObj.addAlias(new Alias(indexObj, alias.getAsString()));
			});
			// Each key under mappings becomes an IndexType holding that key's mapping body.
			indexSettings.get("mappings").getAsJsonObject().entrySet().forEach((type) -> {
				String name = type.getKey();
				JsonObject mappings = type.getValue().getAsJsonObject();
				indexObj.addType(new IndexType(indexObj, name, mappings));
			});
			cluster.addIndex(indexObj);
		});
		return cluster;

	}

	/**
	 * Collects cluster stats
	 * @return object with local data
	 */
	public static ClusterStats fetchStats(Cluster cluster) throws SearchException {

		// Stats that are absent from the response keep ClusterStats' defaults, since each group
		// below is filled only when its parent object exists.
		ClusterStats stats = new ClusterStats();
		String statsAsText = request(HttpMethod.GET, cluster.clusterStatsPath(), cluster);
		JsonObject statsObj = JsonParser.parseString(statsAsText).getAsJsonObject();
		// Only status is required; without it the response is treated as unparseable and the
		// cluster version is named in the message.
		if (
			null == statsObj ||
			null == statsObj.get("status")
		) {
			throw new SearchException("Can not parse stats. ES " + cluster.getVersion(), statsAsText);
		}
		stats.status = statsObj.get("status").getAsString();
		// Document counts and store size are filled together under this one guard on indices.docs.
		if (
			null != statsObj.get("indices") &&
			null != statsObj.get("indices").getAsJsonObject().get("docs")
		) {
			stats.docCount = statsObj.get("indices").getAsJsonObject().get("docs").getAsJsonObject().get("count").getAsLong();
			stats.deletedCount = statsObj.get("indices").getAsJsonObject().get("docs").getAsJsonObject().get("deleted").getAsLong();
			stats.storeSizeBytes = statsObj.get("indices").getAsJsonObject().get("store").getAsJsonObject().get("size_in_bytes").getAsLong();
		}
		// Heap figures are read only when nodes.jvm.mem is present.
		if (
			null != statsObj.get("nodes") &&
			null != statsObj.get("nodes").getAsJsonObject().get("jvm") &&
			null != statsObj.get("nodes").getAsJsonObject().get("jvm").getAsJsonObject().get("mem")
		) {
			stats.heapMaxBytes = statsObj.get("nodes").getAsJsonObject().get("jvm").getAsJsonObject().get("mem").getAsJsonObject().get("heap_max_in_bytes").getAsLong();
			stats.heapUsedBytes = statsObj.get("nodes").getAsJsonObject().get("jvm").getAsJsonObject().get("mem").getAsJsonObject().get("heap_used_in_bytes").getAsLong();
		}
		if (
			null != statsObj.get("nodes") &&
			null != statsObj.get("nodes").getAsJsonObject().get("fs")
		) {
			stats.fsTotalBytes = statsObj.get("nodes").getAsJsonObject().get("fs").getAsJsonObject().get("total_in_bytes").getAsLong();
			// Used space is derived as total minus free. Example: total 500 and free 120 bytes
			// give fsUsedBytes 380.
			stats.fsUsedBytes = stats.fsTotalBytes - statsObj.get("nodes").getAsJsonObject().get("fs").getAsJsonObject().get("free_in_bytes").getAsLong();
		}
		return stats;

	}

	/**
	 * Creates new index as copy of supplied index with new name and target schema
	 * @param index object of existing ES index
	 * @param indexName name for new index
	 * @param targetSchema target schema
	 * @return supplied index object
	 */
	public static Index rebuildIndex(Index index, String indexName, String targetSchema) throws SearchException {

		// get field names and types
		JsonObject schemaObj = JsonParser.parseString(
			gson.toJson(gson.fromJson(targetSchema, schemaType), schemaType)
		).getAsJsonObject();
		// Names are collected already wrapped in quotes so they can be joined straight into JSON
		// arrays. Example: mappings {"doc":{"properties":{"a":{},"b":{}}}} give typeNames
		// ["\"doc\""] and srcFields ["\"a\"","\"b\""], joined as "a","b".
		ArrayList<String> srcFields = new ArrayList<>(), typeNames = new ArrayList<>();
		schemaObj.get("mappings").getAsJsonObject().entrySet().forEach((type) -> {
			typeNames.add("\"" + type.getKey() + "\"");
			// Each mapping entry must hold a properties object; fields from all types go into one
			// shared list.
			type.getValue().getAsJsonObject().get("properties").getAsJsonObject().entrySet().forEach((source) -> {
				srcFields.add("\"" + source.getKey() + "\"");
			});
		});
		// create index with target schema
		request(HttpMethod.DELETE, index.getCluster().indexPath(indexName), index.getCluster());
		// Clusters at major version 8 or above get the schema with mapping types folded away by
		// flattenMappingTypes; older clusters get it as given.
		String response = executeRequest(
			HttpMethod.PUT,
			index.getCluster().typeUrl(indexName),
			(index.getCluster().getMajorVersion() >= 8) ? flattenMappingTypes(targetSchema) : targetSchema,
			index.getCluster()
		);
		if (response.contains("\"errors\":true")) {
			throw new SearchException(errorMessage, response);
		}
		// refresh old index
		request(HttpMethod.POST, index.refreshPath(), index.getCluster());
		// reindex
		response = executeRequest(HttpMethod.POST, index.getCluster().reindexPath(),
			(index.getCluster().getMajorVersion() >= 8) ? (
				"{" +
					"\"source\": {" +
						"\"index\": \"" + index.getName() + "\", " +
						"\"_source\": [" + String.join(",", srcFields) + "]" +
					"}, " +
					"\"dest\": {" +
						"\"index\": \""+indexName+"\"" +
					"}" +
				"}"
			) : (
				"{" +
					"\"source\": {" +
						"\"index\": \"" + index.getName() + "\", " +
						"\"_source\": [" + String.join(",", srcFields) + "], " +
						"\"type\": [" + String.join(",", typeNames) + "]" +
					"}, " +
					"\"dest\": {" +
						"\"index\": \""+indexName+"\"" +
					"}" +
				"}"
			),
			index.getCluster()
		);
		if (response.contains("\"errors\":true")) {
			throw new SearchException(errorMessage, response);
		}
		// The source index object is returned, not a model of the newly built index.
		return index;

	}

	/**
	 * Moves mapping type to index properties
	 * @param sourceSchema source schema
	 * @return prepared schema
	 */
	public static String flattenMappingTypes(String sourceSchema) {

		// Normalising through IndexSchema drops everything but settings and mappings before the
		// mappings are reshaped.
		JsonObject schemaObj = JsonParser.parseString(
			gson.toJson(gson.fromJson(sourceSchema, schemaType), schemaType)
		).getAsJsonObject();
		// Each mapping key other than "properties" is treated as a type name: its properties
		// object is lifted to mappings.properties and the type key removed. Example:
		// {"mappings":{"doc":{"properties":{"a":{}}}}} becomes
		// {"mappings":{"properties":{"a":{}}}}, while a schema whose only mapping key is
		// properties passes unchanged.
		schemaObj.get("mappings").getAsJsonObject().entrySet().forEach((type) -> {
			String name = type.getKey();
			if (!name.equals("properties")) {
				schemaObj.get("mappings").getAsJsonObject().add("properties", schemaObj.get("mappings").getAsJsonObject().get(name).getAsJsonObject().get("properties"));
				schemaObj.get("mappings").getAsJsonObject().remove(name);
			}
		});
		return schemaObj.toString();

	}

	/**
	 * This method searches documents in index
	 * @param type instance of index type structure
	 * @param query search conditions
	 * @param page numeric page - 0..n
	 * @param maxCount max count of documents
	 * @param order order by field
	 * @param direction ordering direction
	 * @return search progress & result requests
	 */
	public static Progress searchDocuments(
		IndexType type,
		String query,
		long page,
		long maxCount,
		String order,
		String direction
	) throws SearchException {

		// The offset is page times page size. Example: page 2 with maxCount 50 asks for from 100
		// and size 50.
		String response = request(
			HttpMethod.GET,
			type.buildSearchPath(query, page * maxCount, maxCount, order, direction),
			type.getIndex().getCluster()
		);
		// Any "error" key anywhere in the response text counts as a failure.
		if (response.contains("\"error\"")) {
			throw new SearchException(errorMessage, response);
		}
		JsonObject responseObj = JsonParser.parseString(response).getAsJsonObject();
		Progress progress = new Progress(maxCount);
		// Without a hits.hits array the Progress is returned with no requests and no total set.
		if (responseObj.has("hits") && responseObj.get("hits").getAsJsonObject().has("hits")) {
			// From version 7, hits.total is an object whose value holds the count; earlier
			// versions give a plain number.
			if (type.getIndex().getCluster().getMajorVersion() >= 7) {
				progress.setTotalHits(responseObj.get("hits").getAsJsonObject().get("total").getAsJsonObject().get("value").getAsLong());
			} else {
				progress.setTotalHits(responseObj.get("hits").getAsJsonObject().get("total").getAsLong());
			}
			// Each hit becomes a Request carrying its id and source, linked to the type that was
			// searched.
			responseObj.get("hits").getAsJsonObject().get("hits").getAsJsonArray().forEach((hit) -> {
				progress.addRequest(new Request(
					type,
					hit.getAsJsonObject().get("_id").getAsString(),
					hit.getAsJsonObject().get("_source").getAsJsonObject()
				));
			});
		}
		return progress;

	}

	/**
	 * Add new document to index
	 * @param request instance of document
	 */
	public static void indexDocument(Request request) throws SearchException {

		// Posted to the type path, whereas updateDocument PUTs to the document path.
		String response = executeRequest(
			HttpMethod.POST,
			request.typePath(),
			request.bodyJson(),
			request.getType().getIndex().getCluster()
		);
		if (response.contains("\"error\"")) {
			throw new SearchException(errorMessage, response);
		}
		// The refresh makes the write visible to the next search; it runs only when the response
		// held no error.
		request(HttpMethod.POST, request.getType().refreshPath(), request.getType().getIndex().getCluster());

	}

	/**
	 * Update document
	 * @param request instance of document
	 */
	public static void updateDocument(Request request) throws SearchException {

		// PUT sends the whole body to the document path, with the same error check and refresh as
		// indexDocument.
		String response = executeRequest(
			HttpMethod.PUT,
			request.documentPath(),
			request.bodyJson(),
			request.getType().getIndex().getCluster()
		);
		if (response.contains("\"error\"")) {
			throw new SearchException(errorMessage, response);
		}
		request(HttpMethod.POST, request.getType().refreshPath(), request.getType().getIndex().getCluster());

	}

	/**
	 * Delete document from index
	 * @param request instance of document
	 */
	public static void deleteDocument(Request request) throws SearchException {

		// Deletion carries no body, so the bodyless request helper is used.
		String response = request(
			HttpMethod.DELETE,
			request.resourcePath(),
			request.getType().getIndex().getCluster()
		);
		if (response.contains("\"error\"")) {
			throw new SearchException(errorMessage, response);
		}
		request(HttpMethod.POST, request.getType().refreshPath(), request.getType().getIndex().getCluster());

	}

	/**
	 * Performs delete of documents in bulk mode
	 * @param type instance of index type structure
	 * @param collection array of request instances
	 * @return deletion result
	 */
	public static long bulkDelete(IndexType type, ArrayList<Request> collection) throws SearchException {

		// Counts the delete lines built, not deletions confirmed by the server. Example: three
		// requests return 3 even if some ids no longer exist.
		long result = 0L;
		// Uses its own client and request instead of executeRequest so the HTTP status can be
		// checked before the body is read.
		try (CloseableHttpClient client = createHttpClient(type.getIndex().getCluster())) {
			StringBuilder body = new StringBuilder();
			for (Request request : collection) {
				// From version 8 each line carries only _id; earlier versions also need _type,
				// taken from each request's own type.
				if (type.getIndex().getCluster().getMajorVersion() >= 8) {
					// Every action sits on its own line, with a newline after the last one as
					// well, as the bulk format requires.
					body.append("{\"delete\": {\"_id\": \"").append(request.getId()).append("\"}}").append("\n");
				} else {
					body.append("{\"delete\": {\"_type\": \"").append(request.getType().getName()).append("\", \"_id\": \"").append(request.getId()).append("\"}}").append("\n");
				}
				result++;
			}
			HttpPut httpRequest = new HttpPut(type.getIndex().getCluster().getHost() + type.getIndex().getCluster().bulkPath(type.getIndex().getName()));
			httpRequest.addHeader("Content-Type", "application/json");
			httpRequest.setEntity(new StringEntity(body.toString(), "UTF-8"));
			CloseableHttpResponse response = client.execute(httpRequest);
			// Status 400 or higher becomes an IOException, which the catch turns into a
			// SearchException carrying the reason phrase.
			if (response.getStatusLine().getStatusCode() >= 400) {
				throw new IOException(
					"Server response: " + response.getStatusLine().getReasonPhrase()
				);
			}
			String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Partial failures come back with a success status and "errors":true, so the body is
			// checked as well.
			if (responseString.contains("\"errors\":true")) {
				throw new SearchException(errorMessage, responseString);
			}
		} catch (IOException ex) {
			throw new SearchException(ex.getMessage());
		}
		// The refresh runs only once the try has completed without throwing, so a failed bulk call
		// is never followed by a refresh.
		request(HttpMethod.POST, type.refreshPath(), type.getIndex().getCluster());
		return result;

	}

	/**
	 * Indexes documents in bulk mode
	 * @param cluster instance of cluster
	 * @param indexName name of target index
	 * @param body an action line and a document line for each document
	 */
	public static void bulkIndex(Cluster cluster, String indexName, String body) throws SearchException {

		// The body must already hold newline-delimited action and document pairs; nothing is added
		// to it here.
		String response = executeRequest(HttpMethod.PUT, cluster.bulkPath(indexName), body, cluster);
		// Success requires the literal "errors":false marker; any other response, including one
		// without that key, is treated as a failure.
		if (!response.contains("\"errors\":false")) {
			throw new SearchException(errorMessage, response);
		}

	}

	/**
	 * Creates mapping of index
	 * @param type instance of type object
	 */
	public static void createMapping(IndexType type) throws SearchException {

		// The mapping text is sent as given; only an "acknowledged" marker counts as success, and
		// a refresh follows.
		String response = executeRequest(
			HttpMethod.PUT,
			type.mappingPath(),
			type.getMappingText(),
			type.getIndex().getCluster()
		);
		if (!response.contains("acknowledged")) {
			throw new SearchException(errorMessage, response);
		}
		request(HttpMethod.POST, type.refreshPath(), type.getIndex().getCluster());

	}

	/**
	 * Update mapping of index
	 * @param type instance of type object
	 */
	public static void updateMapping(IndexType type) throws SearchException {

		// Same flow as createMapping, but sent to the type's mappingUrl.
		String response = executeRequest(
			HttpMethod.PUT,
			type.mappingUrl(),
			type.getMappingText(),
			type.getIndex().getCluster()
		);
		if (!response.contains("acknowledged")) {
			throw new SearchException(errorMessage, response);
		}
		request(HttpMethod.POST, type.refreshPath(), type.getIndex().getCluster());

	}

	/**
	 * Create index with supplied settings
	 * @param index new index object
	 */
	public static void createIndex(Index index) throws SearchException {

		// As in rebuildIndex, clusters at version 8 and up receive the settings text with mapping
		// types flattened.
		String response = executeRequest(
			HttpMethod.PUT,
			index.getTypePath(),
			(index.getCluster().getMajorVersion() >= 8) ? flattenMappingTypes(index.getSettingsText()) : index.getSettingsText(),
			index.getCluster()
		);
		if (!response.contains("acknowledged")) {
			throw new SearchException(errorMessage, response);
		}
		request(HttpMethod.POST, index.refreshPath(), index.getCluster());

	}

	/**
	 * Set new amount of replicas
	 * @param index instance of index
	 * @param count amount of replicas
	 */
	public static void setReplicas(Index index, int count) throws SearchException {

		// The count is written into the JSON as a bare number, e.g. 2 gives {"index" :
		// {"number_of_replicas" : 2}}; no refresh follows.
		String response = executeRequest(
			HttpMethod.PUT,
			index.settingsPath(),
			"{\"index\" : {\"number_of_replicas\" : " + count + "}}",
			index.getCluster()
		);
		if (!response.contains("acknowledged")) {
			throw new SearchException(errorMessage, response);
		}

	}

	/**
	 * Update analysis filters & analyzers
	 * @param index instance of index
	 */
	public static void updateAnalysis(Index index) throws SearchException {

		JsonObject schemaObj = JsonParser.parseString(
			index.getSettingsText()
		).getAsJsonObject();
		// Without settings.index.analysis there is nothing to send, so the method returns without
		// closing or touching the index.
		if (
			!schemaObj.has("settings") ||
			!schemaObj.get("settings").getAsJsonObject().has("index") ||
			!schemaObj.get("settings").getAsJsonObject().get("index").getAsJsonObject().has("analysis")
		) {
			return;
		}
		String analysis = schemaObj.get("settings").getAsJsonObject().get("index").getAsJsonObject().get("analysis").toString();
		// Analysis settings can be changed only on a closed index, so the index is closed before
		// the PUT.
		request(HttpMethod.POST, index.closePath(), index.getCluster());
		String response;
		try {
			response = executeRequest(
				HttpMethod.PUT,
				index.settingsPath(),
				"{\"analysis\":" + analysis + "}",
				index.getCluster()
			);
		} finally {
			// Reopening in finally brings the index back even when the PUT throws; the
			// acknowledgement check runs only after the reopen.
			request(HttpMethod.POST, index.openPath(), index.getCluster());
		}
		if (!response.contains("acknowledged")) {
			throw new SearchException(errorMessage, response);
		}
		request(HttpMethod.POST, index.refreshPath(), index.getCluster());

	}

	/**
	 * Delete index from cluster
	 * @param index object of deleted index
	 */
	public static void deleteIndex(Index index) throws SearchException {

		// The index is deleted at its own path, and only an "acknowledged" marker counts as
		// success.
		String response = request(HttpMethod.DELETE, index.getPath(), index.getCluster());
		if (!response.contains("acknowledged")) {
			throw new SearchException(errorMessage, response);
		}
		request(HttpMethod.POST, index.refreshPath(), index.getCluster());

	}

	/**
	 * Check whether index available
	 * @param cluster instance of cluster
	 * @return availability info
	 */
	public static boolean indexExists(Cluster cluster, String name) throws SearchException {

		// Only status 200 counts as present; 404 or any other code, including 401, gives false.
		return request(HttpMethod.HEAD, cluster.indexPath(name), cluster).equals("200");

	}

	/**
	 * Add alias for index
	 * @param alias object of new alias
	 */
	public static void addAlias(Alias alias) throws SearchException {

		// A single add action sent to the aliases endpoint.
		String response = executeRequest(HttpMethod.POST, alias.getIndex().getCluster().aliasesPath(),
			"{" +
				"\"actions\":[" +
					"{" +
						"\"add\": {" +
							"\"index\": \"" + alias.getIndex().getName() + "\", " +
							"\"alias\": \"" + alias.getName() + "\"" +
						"}" +
					"}" +
				"]" +
				"}",
			alias.getIndex().getCluster()
		);
		if (!response.contains("acknowledged")) {
			throw new SearchException(errorMessage, response);
		}

	}

	/**
	 * Remove alias from index
	 * @param alias object of existing alias
	 */
	public static void removeAlias(Alias alias) throws SearchException {

		// A single remove action sent to the aliases endpoint.
		String response = executeRequest(HttpMethod.POST, alias.getIndex().getCluster().aliasesPath(),
			"{" +
				"\"actions\":[" +
					"{" +
						"\"remove\": {" +
							"\"index\": \"" + alias.getIndex().getName() + "\", " +
							"\"alias\": \"" + alias.getName() + "\"" +
						"}" +
					"}" +
				"]" +
				"}",
			alias.getIndex().getCluster()
		);
		if (!response.contains("acknowledged")) {
			throw new SearchException(errorMessage, response);
		}

	}

	/**
	 * Rename existing alias
	 * @param alias object of existing alias
	 * @param name new alias name
	 */
	public static void moveAlias(Alias alias, String name) throws SearchException {

		// The remove and add actions go in one actions array, so the old name is dropped and the
		// new one added in a single request.
		String response = executeRequest(HttpMethod.POST, alias.getIndex().getCluster().aliasesPath(),
			"{" +
				"\"actions\":[" +
					"{" +
						"\"remove\": {" +
							"\"index\": \"" + alias.getIndex().getName() + "\", " +
							"\"alias\": \"" + alias.getName() + "\"" +
						"}" +
					"}, " +
					"{" +
						"\"add\": {" +
							"\"index\": \"" + alias.getIndex().getName() + "\", " +
							"\"alias\": \"" + name + "\"" +
						"}" +
					"}" +
				"]" +
			"}", alias.getIndex().getCluster()
		);
		if (!response.contains("acknowledged")) {
			throw new SearchException(errorMessage, response);
		}

	}

	/**
	 * Move shard to target node
	 * @param cluster instance of cluster
	 * @param shard source shard
	 * @param target target node
	 */
	public static void moveShard(Cluster cluster, Column shard, Table target) throws SearchException {

		// A single move command; the source node is the name of the table that the shard column
		// belongs to.
		String response = executeRequest(HttpMethod.POST, cluster.clusterReroutePath(),
			"{" +
				"\"commands\": [" +
					"{" +
						"\"move\": {" +
							"\"index\": \"" + shard.getName() + "\", " +
							"\"shard\": " +  shard.getPosition() + ", " +
							"\"from_node\": \"" + shard.getTable().getName() + "\", " +
							"\"to_node\": \"" + target.getName() + "\"" +
						"}" +
					"}" +
				"]" +
			"}", cluster
		);
		if (!response.contains("acknowledged")) {
			throw new SearchException(errorMessage, response);
		}

	}

	/**
	 * Cancel shard allocation
	 * @param cluster instance of cluster
	 * @param shard operated shard
	 * @param node operated node
	 */
	public static void cancelShard(Cluster cluster, Column shard, Table node) throws SearchException {

		// A single cancel command for the shard on the given node.
		String response = executeRequest(HttpMethod.POST, cluster.clusterReroutePath(),
			"{" +
				"\"commands\": [" +
					"{" +
						"\"cancel\": {" +
							"\"index\": \"" + shard.getName() + "\", " +
							"\"shard\": " +  shard.getPosition() + ", " +
							"\"node\": \"" + node.getName() + "\"" +
						"}" +
					"}" +
				"]" +
			"}", cluster
		);
		if (!response.contains("acknowledged")) {
			throw new SearchException(errorMessage, response);
		}

	}

	/**
	 * Allocate free shard on node
	 * @param cluster instance of cluster
	 * @param shard operated shard
	 * @param node operated node
	 */
	public static void allocateShard(Cluster cluster, Column shard, Table node) throws SearchException {

		// Version 5 and later use the allocate_replica command; older clusters use allocate.
		String response = executeRequest(HttpMethod.POST, cluster.clusterReroutePath(),
			"{" +
				"\"commands\": [" +
					"{" +
						"\"" + (cluster.getMajorVersion() >= 5 ? "allocate_replica" : "allocate") + "\": {" +
							"\"index\": \"" + shard.getName() + "\", " +
							"\"shard\": " +  shard.getPosition() + ", " +
							"\"node\": \"" + node.getName() + "\"" +
						"}" +
					"}" +
				"]" +
			"}", cluster
		);
		if (!response.contains("acknowledged")) {
			throw new SearchException(errorMessage, response);
		}

	}

	/**
	 * Simple wrapper above HTTP request method
	 * @param method http method
	 * @param path url path with params
	 * @return response code or response body
	 */
	public static String request(HttpMethod method, String path, Cluster cluster) throws SearchException {

		// Delegates with a null body, so no entity is attached.
		return executeRequest(method, path, null, cluster);

	}

	/**
	 * Send request to ElasticSearch cluster
	 * @param method http method
	 * @param path url path with params
	 * @param body optional body
	 * @return response code or response body
	 */
	public static String executeRequest(HttpMethod method, String path, String body, Cluster cluster) throws SearchException {

		// A new client is built for each call and closed when the try exits, so no connection
		// state carries across calls.
		try (CloseableHttpClient client = createHttpClient(cluster)) {
			// only for HEAD method return response code instead of document
			if (method == HttpMethod.HEAD) {
				// The code comes back as text, e.g. "200" or "401", which isUnauthorized and
				// indexExists compare against.
				return String.valueOf(client.execute(new HttpHead(cluster.getHost() + path)).getStatusLine().getStatusCode());
			}
			HttpRequestBase httpRequest;
			switch (method) {
				case GET: httpRequest = new GetRequest(cluster.getHost() + path); break;
				case PUT: httpRequest = new HttpPut(cluster.getHost() + path); break;
				case POST: httpRequest = new HttpPost(cluster.getHost() + path); break;
				case DELETE: httpRequest = new DeleteRequest(cluster.getHost() + path); break;
				// Any HttpMethod value other than the four handled above is rejected.
				default: throw new SearchException("Unsupported REST method: " + method);
			}
			// A body is attached only when one is given; the cast needs the built request type to
			// accept an entity.
			if (null != body) {
				((HttpEntityEnclosingRequest)httpRequest).setEntity(new StringEntity(body, "UTF-8"));
			}
			httpRequest.addHeader("Content-Type", "application/json");
			// The body is returned whatever the status code, so callers detect failure by scanning
			// the text.
			return EntityUtils.toString(client.execute(httpRequest).getEntity(), "UTF-8");
		} catch (IllegalArgumentException ex) {
			throw new SearchException("Incorrect Http request: " + ex.getMessage());
		} catch (IOException ex) {
			// I/O failures, including those raised while building the client, keep only their
			// message.
			throw new SearchException(ex.getMessage());
		}

	}

	/**
	 * Creates HTTP client
	 * @return configured client
	 */
	public static CloseableHttpClient createHttpClient(Cluster cluster) throws IOException {

		// create Trust-All manager
		if (null == trustAllManagers) {
			trustAllManagers = new TrustManager[] {new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() { return null; }
				public void checkClientTrusted(X509Certificate[] certs, String authType) {}
				public void checkServerTrusted(X509Certificate[] certs, String authType) {}
			}};
		}
		// configure client
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(1000 * cluster.getTimeout()).build();
		HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(requestConfig);
		// configure SSL
		if (cluster.getTrustSelfSigned()) {
			try {
				// The manager array is installed only for clusters that enable trusting
				// self-signed certificates; others keep the builder's default TLS setup.
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, trustAllManagers, new java.security.SecureRandom());
				builder.setSSLContext(sslContext);
			} catch (NoSuchAlgorithmException | KeyManagementException ex) {
				// Wrapped so that callers see a single IOException type.
				throw new IOException(ex.getMessage());
			}
		}
		// direct auth
		CredentialsProvider provider = new BasicCredentialsProvider();
		if (!cluster.getLoginUser().isEmpty()) {
			provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(cluster.getLoginUser(), cluster.getLoginPassword()));
			builder.setDefaultCredentialsProvider(provider);
		}
		// proxy access
		if (!cluster.getProxy().isEmpty()) {
			// The proxy address is parsed to pick the scheme; for http, a proxy host is set with
			// its own credentials scoped to that host and port.
			UriParser parser = new UriParser(cluster.getProxy());
			switch (parser.getScheme()) {
				case "http":
					provider.setCredentials(new AuthScope(parser.getHost(), parser.getPort()), new UsernamePasswordCredentials(cluster.getUser(), cluster.getPassword()));
					builder.setProxy(new HttpHost(parser.getHost(), parser.getPort(), parser.getScheme()))
							.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy())
							.setDefaultCredentialsProvider(provider);
					break;
				// For an ssh proxy the client gets no proxy host; cluster.connect is called
				// instead, and its SearchException is rethrown as an IOException.
				case "ssh":
					try {
						cluster.connect();
					} catch (SearchException ex) {
						throw new IOException(ex.getMessage());
					}
					break;
				default:
					// Any other proxy scheme fails the client build.
					throw new IOException("Unsupported Proxy protocol " + parser.getScheme());
			}
		}
		// Any I/O failure is retried while executionCount is at most retryLimit, so up to two
		// retries follow the first failure.
		builder.setRetryHandler((exception, executionCount, context) -> {
			return executionCount <= retryLimit;
		});
		builder.setServiceUnavailableRetryStrategy(new ServiceUnavailableRetryStrategy() {
			@Override
			public boolean retryRequest(HttpResponse response, int executionCount, HttpContext context) {
				// Server errors of 500 and up are retried under the same limit; 4xx responses are
				// returned unchanged.
				return executionCount <= retryLimit && response.getStatusLine().getStatusCode() >= 500;
			}
			@Override
			public long getRetryInterval() {
				// Half the cluster timeout passes between retries, in milliseconds. Example:
				// timeout 10 gives 5000 ms.
				return 1000L * cluster.getTimeout() / 2L;
			}
		});
		return builder.build();

	}

}
