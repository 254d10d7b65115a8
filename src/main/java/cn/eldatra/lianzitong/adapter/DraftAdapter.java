/*
 * Backs a RecyclerView list of drafts, where each row from item_draft shows a draft's unit_nick
 * and create_time. Callers replace every row with refresh or append a page with loadMore, and both
 * redraw the whole list. A tap on a row goes through the ViewHolder's click handler to the
 * listener set by setOnItemClickListener, which receives the bean at the tapped position.
 */
package cn.eldatra.lianzitong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.request.ReqDraftList;

import java.util.ArrayList;
import java.util.List;

public class DraftAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    /**
     * Owned by the adapter: refresh and loadMore copy the given elements into this list, so later
     * changes to the caller's list do not show until it is passed in again.
     */
    private List<ReqDraftList.DraftBean> data;
    private OnItemClickListener listener;

    public DraftAdapter(Context context) {
        data = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(inflater.inflate(R.layout.item_draft, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int i) {
        ReqDraftList.DraftBean item = data.get(i);
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.unit.setText(item.unit_nick);
        holder.time.setText(item.create_time);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void refresh(List<ReqDraftList.DraftBean> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void loadMore(List<ReqDraftList.DraftBean> items) {
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(ReqDraftList.DraftBean item);
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView unit;
        private TextView time;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            unit = itemView.findViewById(R.id.unit);
            time = itemView.findViewById(R.id.time);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored until setOnItemClickListener has been called with a non-null
            // listener.
            if (listener == null) {
                return;
            }
            int pos = getAdapterPosition();
            // getAdapterPosition is negative while a row is being removed or a data change is
            // still waiting for layout. The upper bound covers a tap that arrives after refresh
            // has shrunk the list, which would otherwise make data.get throw.
            if (pos < 0 || pos >= getItemCount()) {
                return;
            }
            listener.onItemClick(data.get(pos));
        }
    }
}
