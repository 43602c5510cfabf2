// Stand-in for the support library's obfuscated SimpleArrayMap, which no served package holds under
// this name; a plain map does its work.
package android.support.v4.f;

import java.util.HashMap;

public class k<K, V> extends HashMap<K, V> {
}
