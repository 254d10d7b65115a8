/*
 * Keeps scanned pens as maps with "name" and "address" keys in arrival order, skipping any address
 * already listed, and shows each one as a single text row with the name above the address. The
 * selected position is held in the adapter. A tap stores it, redraws every row so only that row is
 * marked selected, and hands the row's map to the listener. clearDevice empties the list and
 * resets the selection to none (-1).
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the pens found by a scan, each address once, with its name and address; a tap selects the
 * pen and passes it to the listener.
 */
public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(HashMap<String, String> device);
    }

    private LayoutInflater inflater;
    private OnItemClickListener listener;
    private List<HashMap<String, String>> data = new ArrayList<>();
    /**
     * Index of the highlighted row, or -1 for none; onBindViewHolder compares each bound position
     * against it.
     */
    private int selected = -1;

    public SearchAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addDevice(HashMap<String, String> device) {
        addDevice(device, null);
    }

    /**
     * A device already listed under the same address is not added again.
     */
    public void addDevice(HashMap<String, String> device, byte[] scanRecord) {
        // Linear scan by address, so a pen reported many times during one scan stays one row: a
        // second report for an address already in data returns before the add.
        for (HashMap<String, String> item : data) {
            if (item.get("address").equals(device.get("address"))) {
                return;
            }
        }
        data.add(device);
        notifyDataSetChanged();
    }

    public void clearDevice() {
        data.clear();
        selected = -1;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(inflater.inflate(R.layout.item_search, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        HashMap<String, String> item = data.get(i);
        // The item layout's inflated root is used directly as the TextView, so item_search has to
        // be a single TextView.
        TextView name = (TextView) viewHolder.itemView;
        name.setText(item.get("name") + "\n" + item.get("address"));
        name.setSelected(i == selected);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is -1 (NO_POSITION) while the list is changing, and a stale index can
            // pass the end after clearDevice; both cases are ignored.
            int pos = getAdapterPosition();
            if (pos < 0 || pos >= getItemCount()) {
                return;
            }
            selected = pos;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onItemClick(data.get(pos));
            }
        }
    }
}
