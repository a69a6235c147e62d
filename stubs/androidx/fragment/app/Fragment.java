package androidx.fragment.app;

/**
 * Stand-in for the androidx fragment (not served here): the type only, for the screens that the
 * recording library tracks by name.
 */
public class Fragment {
}
