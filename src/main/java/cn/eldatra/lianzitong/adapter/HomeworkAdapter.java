/*
 * Backs a RecyclerView list of homework entries. Each item_homework row shows the form and unit, a
 * status label, a person's name and the creation time. The type given to the constructor decides
 * which person's name fills the user field. Pages arrive through refresh, which replaces the rows,
 * or loadMore, which appends them. A row tap reaches the listener through the ViewHolder's click
 * handler, which checks the position first.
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
import cn.eldatra.lianzitong.request.ReqHomeworkList;

import java.util.ArrayList;
import java.util.List;

public class HomeworkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These constants are private, so callers pass the raw ints. With 1 the rows show
     * teacher_user_name, with 2 they show user_name, and any other value leaves the user field
     * blank.
     */
    private static final int TYPE_TEACHER = 1; //老师
    private static final int TYPE_USER = 2; //用户

    private Context context;
    private int type;
    private LayoutInflater inflater;
    private List<ReqHomeworkList.HomeworkBean> data;
    private OnItemClickListener listener;

    public HomeworkAdapter(Context context, int type) {
        this.type = type;
        this.context = context;
        data = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(inflater.inflate(R.layout.item_homework, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int i) {
        ReqHomeworkList.HomeworkBean item = data.get(i);
        ViewHolder holder = (ViewHolder) viewHolder;
        // homework_unit receives form_name and unit_nick as its two format arguments, in that
        // order.
        holder.unit.setText(context.getString(R.string.homework_unit, item.form_name, item.unit_nick));
        // Status codes "1" to "4" map to the four homework_status strings, and any other code
        // shows nothing. A null status would throw a NullPointerException here, because switching
        // on a String calls its methods.
        switch (item.status) {
            case "1":
                holder.status.setText(R.string.homework_status1);
                break;
            case "2":
                holder.status.setText(R.string.homework_status2);
                break;
            case "3":
                holder.status.setText(R.string.homework_status3);
                break;
            case "4":
                holder.status.setText(R.string.homework_status4);
                break;
            default:
                // Rows are recycled, so the blank text clears any label left over from the row
                // that last used this holder.
                holder.status.setText("");
                break;
        }
        switch (type) {
            case TYPE_TEACHER:
                holder.user.setText(item.teacher_user_name);
                break;
            case TYPE_USER:
                holder.user.setText(item.user_name);
                break;
            default:
                holder.user.setText("");
                break;
        }
        holder.time.setText(item.create_time);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The incoming list replaces every existing row; passing an empty list clears the screen.
     */
    public void refresh(List<ReqHomeworkList.HomeworkBean> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void loadMore(List<ReqHomeworkList.HomeworkBean> items) {
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(ReqHomeworkList.HomeworkBean item);
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView unit;
        private TextView status;
        private TextView user;
        private TextView time;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            unit = itemView.findViewById(R.id.unit);
            status = itemView.findViewById(R.id.status);
            user = itemView.findViewById(R.id.user);
            time = itemView.findViewById(R.id.time);
        }

        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }
            int pos = getAdapterPosition();
            // The position may be NO_POSITION (negative) during removal, or stale after refresh
            // has shrunk the list, so both bounds are checked before data.get.
            if (pos < 0 || pos >= getItemCount()) {
                return;
            }
            listener.onItemClick(data.get(pos));
        }
    }
}
