/*
 * Plain holder for the base dialog layout's views. BaseDialogView.createView assigns every field,
 * and all of them are null before that call.
 */
package app.handoff4;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

public final class DialogViews
{
    public TextView titleView;
    public TextView subtitleView;
    public Button leftButton;
    public Button middleButton;
    public Button rightButton;
    public Group progressGroup;
    public Group buttonGroup;
    public TextView connectingView;
    public ImageView deviceIcon;
    public View earView;
}
