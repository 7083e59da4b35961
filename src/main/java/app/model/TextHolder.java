/*
 * Interface with a single getter that returns the holder's text.
 */
package app.model;

public interface TextHolder {
    String getText();
}
