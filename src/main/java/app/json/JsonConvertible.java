/*
 * Declares the contract for types that render themselves as a JSON object.
 */
package app.json;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConvertible {
  @NotNull JSONObject toJson() throws JSONException;
}
