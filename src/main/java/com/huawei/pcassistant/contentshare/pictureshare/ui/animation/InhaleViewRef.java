/*
 * Holds an InhaleView so InhaleAnimation can reach its fields through the InhaleViewCallback it
 * receives.
 */
package com.huawei.pcassistant.contentshare.pictureshare.ui.animation;

/**
 * InhaleView callback.
 */
public final class InhaleViewRef implements InhaleView.InhaleViewCallback {
    public final InhaleView view;

    public InhaleViewRef(final InhaleView view) {
        this.view = view;
    }
}
