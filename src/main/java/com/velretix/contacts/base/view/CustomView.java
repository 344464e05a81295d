/*
 * Shows one of four status panels (loading, empty, missing permission, no network) inside a
 * container inflated from status_view_layout, and rebuilds that container's content on each
 * setViewType call. Every constructor inflates the container first and then calls setViewType,
 * because setViewType clears and refills that container. Text and icon fields are read only while
 * a panel is built, so changing them affects the next setViewType call, not the panel already
 * shown. Taps on the empty panel, the permission button or the retry button all go to one
 * listener, which gets the type the panel was built for.
 */
package com.velretix.contacts.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.velretix.contacts.R;

public class CustomView extends LinearLayout {


    /**
     * Gets the type of the panel whose action was tapped; with no listener set, taps do nothing.
     */
    public interface OnStatusClickListener {
        void onActionClick(ViewType viewType);
    }

    public enum ViewType {
        LOADING,
        EMPTY_VIEW,
        NO_PERMISSION_VIEW,
        NO_NETWORK_VIEW
    }

    public CustomView(Context context) {
        super(context);
        initStatusView(context);
        setViewType(viewType);
    }

    private void initStatusView(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's children to this view and returns
        // this view, so status_view is then found among those new children.
        View statusView = inflater.inflate(R.layout.status_view_layout, this, true);

        statusContainer = statusView.findViewById(R.id.status_view);
    }

    private OnStatusClickListener clickListener;

    public void setCustomViewClickListener(OnStatusClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private LinearLayout statusContainer;
    /**
     * Default used by the context-only and text constructors; the XML constructors start with
     * LOADING instead.
     */
    private ViewType viewType = ViewType.EMPTY_VIEW;
    private String emptyText = "空空如也";
    private String permissionText = "还没获取权限";
    /**
     * Icon for the empty panel; only the three-argument constructor replaces it.
     */
    private int iconResId = R.drawable.ic_empty_inbox_24;

    public void setPermissionText(String permissionText) {
        this.permissionText = permissionText;
    }

    public void setViewType(ViewType viewType) {

        this.viewType = viewType;
        // Cleared first so panels never stack; the findViewById calls below then reach only the
        // newly inflated panel's ids.
        statusContainer.removeAllViews();

        switch (viewType) {
            case LOADING:
                // View.inflate with a parent attaches the inflated panel into statusContainer.
                inflate(getContext(), R.layout.loading_layout, statusContainer);
                break;
            case EMPTY_VIEW:
                inflate(getContext(), R.layout.empty_layout, statusContainer);
                // These lookups only work after the inflate above, because the ids live in that
                // panel's layout.
                final TextView emptyTextView = findViewById(R.id.empty_text);
                final ImageView iv = findViewById(R.id.iv);
                iv.setImageResource(iconResId);
                emptyTextView.setText(emptyText);
                LinearLayout ll_empty = findViewById(R.id.ll_empty);
                ll_empty.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            // Passes the method parameter captured by this listener, which is the
                            // type this panel was built for, not a later value of the field.
                            clickListener.onActionClick(viewType);
                        }
                    }
                });

                break;
            case NO_PERMISSION_VIEW:
                inflate(getContext(), R.layout.no_permission_layout, statusContainer);
                TextView tv = findViewById(R.id.permission_text);
                tv.setText(permissionText);
                MaterialButton bt_open = findViewById(R.id.bt_open);
                bt_open.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onActionClick(viewType);
                        }
                    }
                });
                break;
            case NO_NETWORK_VIEW:
                inflate(getContext(), R.layout.no_network_layout, statusContainer);
                Button retryBtn = findViewById(R.id.retry_button);
                retryBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onActionClick(viewType);
                        }
                    }
                });
                break;

        }
    }

    /**
     * Sets the empty text after initStatusView but before setViewType, so the first EMPTY_VIEW
     * panel already shows it.
     */
    public CustomView(Context context, String emptyText) {
        super(context);
        initStatusView(context);
        this.emptyText = emptyText;
        setViewType(viewType);
    }

    public CustomView(Context context, int resId, String emptyText) {
        super(context);
        initStatusView(context);
        this.emptyText = emptyText;
        this.iconResId = resId;
        setViewType(viewType);
    }

    /**
     * Used when inflated from XML; it starts in LOADING, and attrs are passed only to
     * LinearLayout.
     */
    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStatusView(context);
        setViewType(ViewType.LOADING);
    }

    public CustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStatusView(context);
        setViewType(ViewType.LOADING);
    }

}
