// Stand-in for the support library's obfuscated LifecycleOwner, which no served package holds under
// this name; only what android.support.v4.a.y uses.
package android.arch.lifecycle;

public interface c {
    b a();
}
