// Stand-in for the host library's marker of specs made of expression properties.
package serialization;

public interface PropertyHolder {
}
