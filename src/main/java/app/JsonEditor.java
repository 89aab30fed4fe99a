package app;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.scene.control.TextArea;

/**
 * Text area for a JSON object, which tells whether its text is one.
 */
public final class JsonEditor extends TextArea {

    /**
     * HTML escaping is off, so characters such as < and = stay as typed.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Starts false and is updated on every text change. An empty text or a JSON array counts as
     * invalid.
     */
    private final ReadOnlyBooleanWrapper valid = new ReadOnlyBooleanWrapper(false);

    public JsonEditor() {
        textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                valid.set(JsonParser.parseString(newValue).isJsonObject());
            } catch (JsonParseException e) {
                valid.set(false);
            }
        });
    }

    /**
     * Whether the text is a JSON object.
     *
     * @return the validity property
     */
    public ReadOnlyBooleanProperty validProperty() {
        return valid.getReadOnlyProperty();
    }

    /**
     * Parses the text.
     *
     * @return the JSON object
     */
    public JsonObject getJson() {
        // Throws for text that is not a JSON object, so check validProperty first.
        return JsonParser.parseString(getText()).getAsJsonObject();
    }

    /**
     * Shows a JSON object, pretty-printed.
     *
     * @param json the JSON object
     */
    public void setJson(JsonObject json) {
        setText(gson.toJson(json));
    }
}
