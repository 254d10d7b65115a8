/*
 * Shows a list of words as text rows in a RecyclerView and passes the tapped word to a listener.
 * refresh replaces the whole list, and each bind only sets the row's text from the word at that
 * position.
 */
package cn.eldatra.lianzitong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.request.GetBookWord;

import java.util.ArrayList;
import java.util.List;

public class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnItemClickListener listener;
    private List<GetBookWord.Word> data = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;

    public PageAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_word, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final GetBookWord.Word word = data.get(position);
        ViewHolder viewholder = (ViewHolder) holder;
        viewholder.word.setText(word.word);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView word;

        private ViewHolder(View itemView) {
            super(itemView);
            word = itemView.findViewById(R.id.tv_word);
            // The listener is set on the text view itself, so only taps on the text report the
            // word.
            word.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener == null) return;
            // A row being laid out or removed reports NO_POSITION (-1). Taps on such rows, and any
            // position past the current list, are dropped.
            int position = getAdapterPosition();
            if (position < 0 || position >= getItemCount()) return;
            listener.onItemClick(data.get(position));
        }
    }

    /**
     * Unlike the book list, this accepts a null list and leaves the adapter empty.
     */
    public void refresh(List<GetBookWord.Word> l) {
        data.clear();
        if (l != null)
            data.addAll(l);
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(GetBookWord.Word b);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
