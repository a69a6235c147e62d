/*
 * Adds JSON output to an Android float point: subclasses keep PointF's x and y, and toJson writes
 * them under keys "x" and "y".
 */
package app.geometry;

import android.graphics.PointF;

import app.json.JsonConvertible;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonPoint extends PointF implements JsonConvertible {
  public JsonPoint(float x, float y) {
    super(x, y);
  }

  @NotNull
  @Override
  public JSONObject toJson() throws JSONException {
    final var object = new JSONObject();
    object.put("x", Float.valueOf(x));
    object.put("y", Float.valueOf(y));
    return object;
  }
}
