// Stand-in for the host library's marker of template model types.
package json;

public interface JsonTemplate {
}
