// Stand-in for androidx.lifecycle ViewModelStoreOwner (lifecycle-viewmodel AAR, not in lifecycle-common): a holder of a ViewModelStore.
package androidx.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
