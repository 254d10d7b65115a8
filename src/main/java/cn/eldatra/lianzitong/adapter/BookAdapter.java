/*
 * Shows a list of book covers in a RecyclerView and reports taps on a row to a listener. refresh
 * replaces the whole list. Each bind shows the book's cached bitmap; if there is none, it picks a
 * cover URL for the device's density and loads it with Glide. The loaded bitmap is stored on the
 * book object and the row is notified again, so the second bind finds the image and skips the
 * load.
 */
package cn.eldatra.lianzitong.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.eldatra.lianzitong.R;
import cn.eldatra.lianzitong.request.ReqBookInfo;
import cn.eldatra.lianzitong.ui.App;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnItemClickListener listener;
    private List<ReqBookInfo.BookInfo> data = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept so that a finished cover load can check whether the list is in the middle of a layout
     * pass before notifying.
     */
    private RecyclerView mRecyclerView;

    public BookAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.mRecyclerView = recyclerView;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_book, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ReqBookInfo.BookInfo book = data.get(position);
        ViewHolder viewholder = (ViewHolder) holder;
        // A recycled row is cleared while its cover is still loading.
        viewholder.book.setImageBitmap(book.img);
        // Only books with no cached bitmap start a load, so rebinding a position after its load
        // does not fetch again.
        if (book.img == null) {
            SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    book.img = bitmap;
                    // RecyclerView throws if it is notified of a change during a layout pass, so
                    // in that case the notify is posted to run afterwards.
                    if (mRecyclerView.isComputingLayout()) { // 列表的计算和布局
                        mRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(position);
                            }
                        });
                    } else {
                        notifyItemChanged(position);
                    }
                }
            };

            String imgurl = null;
            // Cover image variant chosen by screen density and device type
            String format = "large-mdpi";
            // Phones and tablets get different variants. For example, a phone at 480 dpi gets
            // "xxh" and a tablet at 480 gets "large-xxhdpi". A tablet below 320 dpi keeps the
            // "large-mdpi" default.
            int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
            if (densityDpi >= 640) {
                format = App.getInstance().isTablet() ? "large-xxxhdpi" : "xxxh";
            } else if (densityDpi >= 480) {
                format = App.getInstance().isTablet() ? "large-xxhdpi" : "xxh";
            } else if (densityDpi >= 320) {
                format = App.getInstance().isTablet() ? "large-xhdpi" : "xh";
            } else if (densityDpi >= 240) {
                if (!App.getInstance().isTablet()) format = "xh";
            } else if (!App.getInstance().isTablet()) {
                format = "xxxh";
            }
            // Takes the url of the first entry in the "android" list whose "format" equals the
            // chosen variant. With no match, imgurl stays null and is replaced by an empty string
            // before loading.
            for (Map<String, String> m : book.bookFrontUrlMap.get("android")) {
                if (m.get("format").equals(format)) {
                    imgurl = m.get("url");
                    break;
                }
            }
            if (imgurl == null) imgurl = "";
            // The application context ties the request to the app's lifecycle rather than a
            // screen's. The result goes to the target above, not straight into the ImageView.
            Glide.with(context.getApplicationContext()).asBitmap().load(imgurl).into(target);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView book;
        private ConstraintLayout item;

        private ViewHolder(View itemView) {
            super(itemView);
            book = itemView.findViewById(R.id.iv_book);
            item = itemView.findViewById(R.id.ll_book);
            item.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener == null) return;
            // While a row is being laid out or removed, its position is NO_POSITION (-1), so
            // positions outside the list are ignored instead of indexing data.
            int position = getAdapterPosition();
            if (position < 0 || position >= getItemCount()) return;
            listener.onItemClick(data.get(position));
        }
    }

    /**
     * Replaces the whole list and redraws every row. l must not be null, because addAll throws on
     * null.
     */
    public void refresh(List<ReqBookInfo.BookInfo> l) {
        data.clear();
        data.addAll(l);
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(ReqBookInfo.BookInfo b);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
