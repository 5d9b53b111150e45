/*
 * Stand-in for androidx.fragment.app.Fragment: androidx is served only as AARs, which Maven puts
 * on no compile class path. It hands on to the platform's own Fragment.
 */
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {
}
