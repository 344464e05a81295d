/*
 * Shows ImgText items as icon-and-label rows inflated from item_img_text and passes taps to an
 * optional listener. The adapter keeps the caller's list object itself, so after changing that
 * list the caller must call the usual notify methods.
 */
package com.velretix.contacts.base.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velretix.contacts.R;
import com.velretix.contacts.base.bean.ImgText;

import java.util.List;

/**
 * Icon-over-label grid items; a tap reports the item's position.
 */
public class ImgTextAdapter extends RecyclerView.Adapter<ImgTextAdapter.Holder> {
    private final List<ImgText> list;
    /**
     * Stays null until setOnItemClickListener is called, and taps are ignored until then.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public ImgTextAdapter(List<ImgText> list) {
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_img_text, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ImgText item = list.get(position);
        // getImg is used as a drawable resource id.
        holder.iv.setImageResource(item.getImg());
        holder.tv.setText(item.getText());
        holder.itemView.setOnClickListener(v -> {
            // The position is read from the holder when the tap happens, not captured at bind
            // time, so it stays right after items move without a rebind. It can be NO_POSITION
            // (-1) while the row is being removed.
            if (listener != null) listener.onItemClick(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView iv;
        final TextView tv;

        Holder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            tv = itemView.findViewById(R.id.tv);
        }
    }
}
