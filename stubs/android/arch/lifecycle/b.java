// Stand-in for the support library's obfuscated lifecycle base (Lifecycle), which no served package
// holds under this name; only what android.support.v4.a.y uses.
package android.arch.lifecycle;

public abstract class b {
    /** Lifecycle states, in order. */
    public enum b_2 { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }
}
