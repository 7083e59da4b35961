// Stand-in for the host library's value registry: it tells which values it accepts.
package core;

public interface Registry {
    boolean accepts(Object value);
}
