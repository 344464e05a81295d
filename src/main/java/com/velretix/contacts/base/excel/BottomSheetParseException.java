/*
 * Bottom-sheet dialog that shows a title and a message above a three-column grid of three
 * icon-and-label options. When the no-argument constructor is used, the title and message fall
 * back to a fixed parse-error notice. The other constructor keeps its text in the arguments, so a
 * sheet recreated after rotation shows it again. The text is applied once, when the view is built. A tap on a
 * grid item is passed by its position to an optional listener set through setBottomSheetListener.
 */
package com.velretix.contacts.base.excel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.velretix.contacts.R;
import com.velretix.contacts.base.adapter.ImgTextAdapter;
import com.velretix.contacts.base.bean.ImgText;
import com.velretix.contacts.base.utils.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetParseException extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Rebuilt in onCreateView and cleared first, so recreating the view does not add the three
     * options a second time.
     */
    private List<ImgText> list = new ArrayList<>();
    private ImgTextAdapter adapter;
    private View view;
    private TextView tv_title, tv_content;
    /**
     * Defaults kept when the no-argument constructor is used.
     */
    private String title = "温馨提示", content = "格式有误，请联系微信客服解决";
    private BottomSheetListener mListener;

    public BottomSheetParseException() {

    }

    /**
     * Both values must be set before the view is created, because onCreateView reads them only at
     * that point. They go in the arguments, which outlive a recreation.
     */
    public BottomSheetParseException(String title, String content) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        setArguments(args);
    }


    /**
     * Closes the sheet for any view this listener is attached to.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.bottom_sheet_parse_exception, container, false);
        tv_title = view.findViewById(R.id.tv_title);
        tv_content = view.findViewById(R.id.tv_content);
        if (getArguments() != null) {
            title = getArguments().getString("title");
            content = getArguments().getString("content");
        }
        tv_title.setText(title);
        tv_content.setText(content);

        list.clear();
        // Positions reported to the listener follow this insertion order: 0, 1, then 2.
        list.add(new ImgText(R.drawable.file_24, "获取模板"));
        list.add(new ImgText(R.drawable.play_24, "视频教程"));
        list.add(new ImgText(R.drawable.tab_person_24, "联系客服"));
        RecyclerView mRecyclerView = view.findViewById(R.id.recyclerView);
        adapter = new ImgTextAdapter(list);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(16));
        mRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ImgTextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The listener is optional, so item clicks do nothing until one is set.
                if (mListener != null) mListener.onOptionClicked(position);
            }
        });
        return view;
    }

    public interface BottomSheetListener {
        void onOptionClicked(int position);
    }

    public void setBottomSheetListener(BottomSheetListener listener) {
        this.mListener = listener;
    }
}
