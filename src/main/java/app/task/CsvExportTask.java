/*
 * Exports search hits as CSV. The constructor asks the IndexType for a search path limited to the
 * query and the fields, and ScrollExportTask pages through the results. The field names are
 * written once as the header, then each hit gives one line in the same field order, so the columns
 * match the header.
 */
package app.task;

import app.core.IndexType;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.stream.Collectors;

/**
 * Saves the chosen fields of the documents found to a CSV file, with a header line of the field names.
 */
public abstract class CsvExportTask extends ScrollExportTask {
    private final IndexType type;
    private final ArrayList<String> fields;

    protected CsvExportTask(IndexType type, String path, String query, ArrayList<String> fields) {
        super(type.getIndex(), type.buildSourcePath(query, fields), path);
        this.type = type;
        this.fields = fields;
    }

    @Override
    public String getName() {
        return "Export of the documents of '" + type.getName() + "' as CSV";
    }

    @Override
    protected void writeHead(Writer writer) throws IOException {
        writer.write(fields.stream().map(CsvExportTask::quote).collect(Collectors.joining(",")));
        writer.write('\n');
    }

    @Override
    protected void writeHit(Writer writer, JsonObject hit) throws IOException {
        JsonObject source = hit.get("_source").getAsJsonObject();
        // A field missing from the source or holding JSON null becomes an empty cell. Primitives
        // are written by value, and objects and arrays as their JSON text, each quoted when
        // needed.
        writer.write(fields.stream().map(field -> {
            JsonElement value = source.get(field);
            if (null == value || value.isJsonNull()) {
                return "";
            }
            return quote(value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }).collect(Collectors.joining(",")));
        writer.write('\n');
    }

    /**
     * Quotes a value holding a comma, a quote or a line break, doubling its quotes.
     */
    private static String quote(String value) {
        // For example, the value a,b is written as "a,b", while 42 stays 42.
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
