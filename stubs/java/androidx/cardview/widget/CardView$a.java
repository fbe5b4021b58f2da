// Stand-in for androidx.cardview CardView's delegate (the shrunk inner class CardView$a): holds the card's background drawable (a) and its view (this$0).
package androidx.cardview.widget;

import android.graphics.drawable.Drawable;

public class CardView$a {
    /** The card background drawable. */
    public Drawable a;
    /** The card this delegate belongs to. */
    public final CardView this$0;

    public CardView$a(CardView cardView) {
        this.this$0 = cardView;
    }

    /** Whether the card keeps its content clear of the rounded corners. */
    public boolean a() {
        return this$0.getPreventCornerOverlap();
    }

    /** Sets the shadow padding around the card's content. */
    public void b(int left, int top, int right, int bottom) {
        this$0.setPadding(left, top, right, bottom);
    }
}
