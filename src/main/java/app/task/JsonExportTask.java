package app.task;

import app.core.IndexType;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Saves the chosen fields of the documents found to a JSON file, one document a line.
 */
public abstract class JsonExportTask extends ScrollExportTask {
    private final IndexType type;

    protected JsonExportTask(IndexType type, String path, String query, ArrayList<String> fields) {
        super(type.getIndex(), type.buildSourcePath(query, fields), path);
        this.type = type;
    }

    @Override
    public String getName() {
        return "Export of the documents of '" + type.getName() + "' as JSON";
    }

    @Override
    protected void writeHit(Writer writer, JsonObject hit) throws IOException {
        // Unlike a dump, only _source is written, one document a line, without _id.
        writer.write(hit.get("_source").toString());
        writer.write('\n');
    }
}
