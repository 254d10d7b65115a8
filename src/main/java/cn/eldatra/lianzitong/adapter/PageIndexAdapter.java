/*
 * Shows a list of page labels in a RecyclerView, gives focus to the row of the current page, and
 * reports the page on which a finger is lifted. refresh stores the current index before redrawing,
 * so every bind compares against the new value. Touches are observed without being consumed.
 */
package cn.eldatra.lianzitong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.request.GetBookWord;

import java.util.ArrayList;
import java.util.List;

public class PageIndexAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnItemClickListener listener;
    private List<GetBookWord.Page> data = new ArrayList<>();
    /**
     * Position of the page whose row takes focus when bound; it is set only by refresh.
     */
    private int pageIndex;
    private Context context;
    private LayoutInflater inflater;

    public PageIndexAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_page_index, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder viewholder = (ViewHolder) holder;
        // The label is the page_index string with the page's pageText as its format argument.
        viewholder.index.setText(String.format(context.getString(R.string.page_index), data.get(position).pageText));
        if (position == pageIndex) {
            // Focus is requested on every bind of this position, so scrolling the row back into
            // view focuses it again.
            holder.itemView.requestFocus();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        private TextView index;

        private ViewHolder(View itemView) {
            super(itemView);
            index = itemView.findViewById(R.id.tv_index);
            index.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    int position = getAdapterPosition();
                    // A row being rebound has no position yet.
                    if (listener != null && position != RecyclerView.NO_POSITION)
                        listener.onItemClick(data.get(position), position);
                    break;

                default:
                    break;
            }
            return false;
        }
    }

    public void refresh(List<GetBookWord.Page> l, int index) {
        // The index is stored before the data so that the binds triggered below see it. A null
        // list empties the adapter.
        pageIndex = index;
        data.clear();
        if (l != null)
            data.addAll(l);
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(GetBookWord.Page page, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
