// Stand-in for the host library's JSON-writable type: a model object that writes itself as JSON.
package json;

import org.json.JSONObject;

public interface JsonWritable {
    JSONObject toJson();
}
