// Stand-in for the host library's serializable spec type; it is the same thing as json.JsonWritable.
package serialization;

public interface JsonSerializable extends json.JsonWritable {
}
