package app.task;

import app.core.Index;

import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Dumps an index to a JSON file, one search hit a line, after a line with the index schema when asked for;
 * zipped, the file holds one entry with the same JSON.
 */
public abstract class DumpIndex extends ScrollExportTask {
    private final Index index;
    private final boolean withSchema;
    private final boolean zipped;

    protected DumpIndex(Index index, String path, boolean withSchema, boolean zipped) {
        super(index, index.scrollPath(), path);
        this.index = index;
        this.withSchema = withSchema;
        this.zipped = zipped;
    }

    @Override
    public String getName() {
        return "Dump of the index '" + index.getName() + "'";
    }

    @Override
    protected OutputStream open(String path) throws IOException {
        if (!zipped) {
            return super.open(path);
        }
        // Zipped output holds one entry named after the index. Closing the writer closes the zip
        // stream and writes its directory.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path));
        zip.putNextEntry(new ZipEntry(index.getName() + ".json"));
        return zip;
    }

    @Override
    protected void writeHead(Writer writer) throws IOException {
        // The schema line comes first, so a restore can read it before the hits.
        if (withSchema) {
            writer.write(index.getSettingsText());
            writer.write('\n');
        }
    }

    @Override
    protected void writeHit(Writer writer, JsonObject hit) throws IOException {
        // The whole hit is written, with _id and _source, as one line.
        writer.write(hit.toString());
        writer.write('\n');
    }
}
