// Stand-in for androidx.constraintlayout.core.Cache (not served as a jar here): the solver's shared pools, handed to widgets when their solver variables are reset.
package androidx.constraintlayout.core;

public class Cache {
}
