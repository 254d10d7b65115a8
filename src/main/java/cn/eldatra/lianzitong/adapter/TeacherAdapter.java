/*
 * Keeps a growing list of users returned by user queries, showing each user's name in an
 * item_teacher row. Each successful query result goes to the top of the list, and nothing is ever
 * removed. The click listener is fixed in the constructor and receives the UserInfo of the tapped
 * row.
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
import cn.eldatra.lianzitong.request.ReqUserQuery;

import java.util.ArrayList;
import java.util.List;

public class TeacherAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;

    public interface OnItemClickListener {
        void onItemClick(ReqUserQuery.UserInfo item);
    }

    private OnItemClickListener listener;

    private List<ReqUserQuery.UserInfo> data;

    public TeacherAdapter(Context context, OnItemClickListener listener) {
        inflater = LayoutInflater.from(context);
        data = new ArrayList<>();
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(inflater.inflate(R.layout.item_teacher, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        ReqUserQuery.UserInfo item = data.get(i);
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.name.setText(item.user_name);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Unlike the other adapters' refresh, this one never clears the list. It adds a row only when
     * the response has a user_info and return_code is "success"; any other response is ignored
     * without notice. The same user can appear twice if queried twice, because nothing checks for
     * duplicates.
     */
    public void refresh(ReqUserQuery.Data item) {
        if (item.user_info != null && "success".equals(item.return_code)) {
            if (data.size() == 0) {
                data.add(item.user_info);
            } else {
                // Inserting at index 0 puts the newest result first, so after querying A and then
                // B the list reads B, A.
                data.add(0, item.user_info);
            }
            notifyDataSetChanged();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView name;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The inflated root view itself is cast, so item_teacher's root element must be a
            // TextView, or this cast throws ClassCastException.
            name = (TextView) itemView;
            name.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            if (pos < 0 || pos >= getItemCount()) {
                return;
            }
            // The listener comes from the constructor and may be null, in which case taps do
            // nothing.
            if (listener != null) {
                listener.onItemClick(data.get(pos));
            }
        }
    }
}
