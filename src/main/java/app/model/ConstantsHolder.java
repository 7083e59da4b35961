/*
 * Shares one underscore token and two specs, both built with 29, as static finals that are created
 * when the class initializes.
 */
package app.model;

import fields.Token;
import lambdas.IndexedCallable;
import lambdas.IndexedFunction;

public abstract class ConstantsHolder {
    public static final Token separator = new Token("_");
    public static final IndexedFunction intSpec = new IndexedFunction(29);
    public static final IndexedCallable longSpec = new IndexedCallable(29);
}
