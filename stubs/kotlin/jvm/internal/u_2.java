// Stand-in for a shrunk Kotlin runtime class (kotlin.jvm.internal.Ref.ObjectRef): a mutable holder a lambda writes into.
package kotlin.jvm.internal;

public final class u_2 {
    public Object element;
}
