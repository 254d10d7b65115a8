/*
 * Backs a RecyclerView list of templates. Each item_template row shows the form name, the
 * model_not_def text and a count line. refresh replaces the rows and loadMore appends them, and
 * both redraw the whole list. The rows take no clicks.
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
import cn.eldatra.lianzitong.request.ReqTemplateList;

import java.util.ArrayList;
import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Owned list that refresh and loadMore copy elements into.
     */
    private List<ReqTemplateList.TemplateBean> data;

    public TemplateAdapter(Context context) {
        this.context = context;
        data = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(inflater.inflate(R.layout.item_template, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int i) {
        ReqTemplateList.TemplateBean item = data.get(i);
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.name.setText(item.form_name);
        holder.item.setText(item.model_not_def);
        // model_not_null_count and model_is_null_count are passed in that order, so the
        // placeholders in template_count must expect them in the same order.
        holder.count.setText(context.getString(R.string.template_count, item.model_not_null_count,
                item.model_is_null_count));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void refresh(List<ReqTemplateList.TemplateBean> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void loadMore(List<ReqTemplateList.TemplateBean> items) {
        data.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The holder registers no click handler, so taps on template rows have no effect.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView item;
        private TextView count;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            item = itemView.findViewById(R.id.item);
            count = itemView.findViewById(R.id.count);
        }
    }
}
