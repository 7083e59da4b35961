/*
 * Holds shared codec instances as static finals. They are created once when the class initializes,
 * and every caller then reuses the same objects.
 */
package app.model;

import lambdas.IndexedCallable;
import lambdas.IndexedFunction;
import lambdas.IndexedLambda;

/**
 * Each field's numeric suffix matches its constructor argument; for example, stringCodec17 is
 * built with 17. The same number can appear under different types, as 22 does for three fields, so
 * keep the suffix and the argument in step when editing.
 */
public abstract class CodecRegistry {
    public static final IndexedCallable intCodec16 = new IndexedCallable(16);
    public static final IndexedLambda stringCodec17 = new IndexedLambda(17);
    public static final IndexedFunction doubleCodec17 = new IndexedFunction(17);
    public static final IndexedCallable intCodec18 = new IndexedCallable(18);
    public static final IndexedLambda stringCodec19 = new IndexedLambda(19);
    public static final IndexedFunction doubleCodec19 = new IndexedFunction(19);
    public static final IndexedCallable intCodec21 = new IndexedCallable(21);
    public static final IndexedLambda stringCodec22 = new IndexedLambda(22);
    public static final IndexedFunction doubleCodec22 = new IndexedFunction(22);
    public static final IndexedCallable intCodec22 = new IndexedCallable(22);
    public static final IndexedCallable intCodec28 = new IndexedCallable(28);
    /**
     * The Switch codecs follow the same naming rule, and codecG16, codecH17 and codecI18 reuse 16,
     * 17 and 18 from the indexed fields above, each with a different type.
     */
    public static final SwitchLambda codecA0 = new SwitchLambda(0);
    public static final SwitchFunction codecB13 = new SwitchFunction(13);
    public static final SwitchLambda codecC14 = new SwitchLambda(14);
    public static final SwitchFunction codecD20 = new SwitchFunction(20);
    public static final SwitchCallable codecE10 = new SwitchCallable(10);
    public static final SwitchHandler codecF15 = new SwitchHandler(15);
    public static final SwitchOperation codecG16 = new SwitchOperation(16);
    public static final SwitchHandler codecH17 = new SwitchHandler(17);
    public static final SwitchOperation codecI18 = new SwitchOperation(18);
}
