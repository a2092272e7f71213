// Stand-in for the AWS services the app calls (not AWS): an HTTPS server on 127.0.0.1 that speaks the AWS
// JSON protocol of the Android SDK (the operation is named by the X-Amz-Target header) for
//   DynamoDB: DescribeTable, PutItem, BatchWriteItem (put requests) - items are kept per table, and a table
//             the stand-in was not told about (createTable) gives ResourceNotFoundException; as DynamoDB, a
//             request with an attribute value that does not hold exactly one typed value (e.g. {"S": null}
//             sent as {}) gives ValidationException and stores nothing; refusePuts makes PutItem fail;
//   Cognito Identity: GetId and GetCredentialsForIdentity (made-up temporary credentials).
// stubs/regions.xml points the SDK's ap-southeast-1 endpoints here; the TLS key is the one stubs/make-cert.sh
// writes (target/standin.jks), which the JVM also trusts. Nothing is checked of the request signatures.
package standins;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AwsStandIn {
    private static final String DYNAMO = "DynamoDB_20120810.";
    private static final String COGNITO = "AWSCognitoIdentityService.";

    private final HttpsServer server;
    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private final Set<String> identities = Collections.synchronizedSet(new java.util.HashSet<>());
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private int refusedPuts;

    /** An AWS error reply: HTTP status, the __type and the message. */
    private static final class AwsError extends Exception {
        final int status;
        final String type;

        AwsError(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the key in keyStore. */
    public AwsStandIn(int port, Path keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance(keyStore.toFile(), password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "aws-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes a DynamoDB table known (empty); does nothing if it is known already. */
    public synchronized void createTable(String name) {
        tables.computeIfAbsent(name, n -> new ArrayList<>());
    }

    /** Refuses the next count PutItem requests with a ValidationException, as DynamoDB refuses an item it finds invalid. */
    public synchronized void refusePuts(int count) {
        refusedPuts = count;
    }

    public synchronized Set<String> tableNames() {
        return new java.util.LinkedHashSet<>(tables.keySet());
    }

    /**
     * The items stored in a table (null for an unknown table), oldest first; each item maps an attribute
     * name to its value as text (S and N values as they are, BOOL as true/false, NULL as null, others as JSON).
     */
    public synchronized List<Map<String, String>> items(String table) {
        List<JsonObject> stored = tables.get(table);
        if (stored == null) return null;
        List<Map<String, String>> out = new ArrayList<>();
        for (JsonObject item : stored) {
            Map<String, String> plain = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> attribute : item.entrySet()) {
                plain.put(attribute.getKey(), plainValue(attribute.getValue()));
            }
            out.add(plain);
        }
        return out;
    }

    /** The X-Amz-Target of every request so far, in order. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    private static String plainValue(JsonElement attributeValue) {
        if (!attributeValue.isJsonObject() || attributeValue.getAsJsonObject().size() != 1) return attributeValue.toString();
        Map.Entry<String, JsonElement> typed = attributeValue.getAsJsonObject().entrySet().iterator().next();
        if (typed.getKey().equals("NULL")) return null;
        return typed.getValue().isJsonPrimitive() ? typed.getValue().getAsString() : typed.getValue().toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        calls.add(target);
        boolean dynamo = target.startsWith(DYNAMO);
        String contentType = dynamo ? "application/x-amz-json-1.0" : "application/x-amz-json-1.1";
        int status = 200;
        JsonObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request;
            try {
                request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new AwsError(400, "SerializationException", "request body is not a JSON object");
            }
            try {
                reply = operation(target, request);
            } catch (RuntimeException e) {
                throw new AwsError(400, "ValidationException", "malformed request: " + e);
            }
        } catch (AwsError e) {
            status = e.status;
            reply = new JsonObject();
            reply.addProperty("__type", (dynamo ? "com.amazonaws.dynamodb.v20120810#" : "") + e.type);
            reply.addProperty("message", e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.getResponseHeaders().set("x-amz-crc32", Long.toString(crc.getValue()));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject operation(String target, JsonObject request) throws AwsError {
        switch (target) {
            case DYNAMO + "DescribeTable": return describeTable(text(request, "TableName"));
            case DYNAMO + "PutItem": return putItem(text(request, "TableName"), object(request, "Item"));
            case DYNAMO + "BatchWriteItem": return batchWriteItem(object(request, "RequestItems"));
            case COGNITO + "GetId": return getId(text(request, "IdentityPoolId"));
            case COGNITO + "GetCredentialsForIdentity": return getCredentials(text(request, "IdentityId"));
            default: throw new AwsError(400, "UnknownOperationException", "unknown operation " + target);
        }
    }

    private synchronized JsonObject describeTable(String name) throws AwsError {
        List<JsonObject> items = table(name);
        JsonObject description = new JsonObject();
        description.addProperty("TableName", name);
        description.addProperty("TableStatus", "ACTIVE");
        // ItemCount is exact here; DynamoDB refreshes it only about every six hours.
        description.addProperty("ItemCount", items.size());
        JsonObject reply = new JsonObject();
        reply.add("Table", description);
        return reply;
    }

    private synchronized JsonObject putItem(String name, JsonObject item) throws AwsError {
        List<JsonObject> items = table(name);
        if (refusedPuts > 0) {
            refusedPuts--;
            throw new AwsError(400, "ValidationException", "One or more parameter values were invalid: the item is refused");
        }
        // Unlike DynamoDB, which replaces an item with the same primary key, this appends every
        // put, so a repeated item is stored twice.
        items.add(checked(item));
        return new JsonObject();
    }

    private synchronized JsonObject batchWriteItem(JsonObject requestItems) throws AwsError {
        for (String name : requestItems.keySet()) table(name);
        for (JsonElement writes : requestItems.asMap().values()) {
            for (JsonElement write : writes.getAsJsonArray()) {
                JsonObject put = write.getAsJsonObject().getAsJsonObject("PutRequest");
                if (put != null) checked(object(put, "Item"));
            }
        }
        for (Map.Entry<String, JsonElement> perTable : requestItems.entrySet()) {
            for (JsonElement write : perTable.getValue().getAsJsonArray()) {
                JsonObject put = write.getAsJsonObject().getAsJsonObject("PutRequest");
                // Delete requests are skipped here, where DynamoDB would delete, and no limit of
                // 25 requests per batch is enforced.
                if (put != null) table(perTable.getKey()).add(object(put, "Item"));
            }
        }
        JsonObject reply = new JsonObject();
        // Always empty here; DynamoDB may hand back part of a batch in UnprocessedItems when
        // throttled.
        reply.add("UnprocessedItems", new JsonObject());
        return reply;
    }

    private JsonObject getId(String identityPoolId) {
        String region = identityPoolId.contains(":") ? identityPoolId.substring(0, identityPoolId.indexOf(':')) : "ap-southeast-1";
        String identityId = region + ":" + UUID.randomUUID();
        identities.add(identityId);
        JsonObject reply = new JsonObject();
        reply.addProperty("IdentityId", identityId);
        return reply;
    }

    private JsonObject getCredentials(String identityId) throws AwsError {
        if (!identities.contains(identityId)) {
            throw new AwsError(400, "ResourceNotFoundException", "Identity '" + identityId + "' not found.");
        }
        JsonObject credentials = new JsonObject();
        credentials.addProperty("AccessKeyId", "ASIA" + random(16));
        credentials.addProperty("SecretKey", random(40));
        credentials.addProperty("SessionToken", random(64));
        credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
        JsonObject reply = new JsonObject();
        reply.addProperty("IdentityId", identityId);
        reply.add("Credentials", credentials);
        return reply;
    }

    private List<JsonObject> table(String name) throws AwsError {
        List<JsonObject> items = tables.get(name);
        if (items == null) {
            throw new AwsError(400, "ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
        }
        return items;
    }

    /** The item, if each of its attribute values holds exactly one typed value. */
    private static JsonObject checked(JsonObject item) throws AwsError {
        for (JsonElement value : item.asMap().values()) {
            if (!value.isJsonObject() || value.getAsJsonObject().size() != 1) {
                throw new AwsError(400, "ValidationException", "Supplied AttributeValue is empty, must contain exactly one of the supported datatypes");
            }
        }
        return item;
    }

    private static String text(JsonObject request, String field) throws AwsError {
        JsonElement value = request.get(field);
        if (value == null || !value.isJsonPrimitive()) throw new AwsError(400, "ValidationException", field + " is required");
        return value.getAsString();
    }

    private static JsonObject object(JsonObject request, String field) throws AwsError {
        JsonElement value = request.get(field);
        if (value == null || !value.isJsonObject()) throw new AwsError(400, "ValidationException", field + " is required");
        return value.getAsJsonObject();
    }

    private static String random(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) s.append(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        return s.substring(0, length);
    }
}
