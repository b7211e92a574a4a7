package mx.gob.tallelix.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import mx.gob.tallelix.model.json.MessageAlert;

/**
 * Reads an alert as {"data":{"body","title","ocean","metereology","publishedDate","routine"}},
 * with publishedDate in ISO 8601.
 */
public class ParseJson {

    /**
     * Returns null when the text is not such JSON.
     */
    public static MessageAlert jsonToMessageAlert(String json) {
        try {
            return new Gson().fromJson(json, MessageAlert.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
