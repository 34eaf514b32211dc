/*
 * Puts one click listener and one long-click listener on each row view of a RecyclerView as the
 * row is attached, and forwards events to the item listeners set here. The shared listeners look
 * up the row's holder when the event happens, so a recycled view reports its current adapter
 * position.
 */
package app.article.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.FAHAD780.anime.news.R;

/**
 * Taps and long presses on a RecyclerView's rows, reported with the row's adapter position. One
 * instance per RecyclerView, kept in its tag: addTo returns it again. Rows of a negative view
 * type (the leading row, ad slots) hold no item and report nothing.
 */
public class ItemClickSupport {
    public interface OnItemClickListener { void onItemClicked(RecyclerView recyclerView, int position, View v); }
    public interface OnItemLongClickListener { boolean onItemLongClicked(RecyclerView recyclerView, int position, View v); }

    private RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClick = v -> {
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
        // A row with no adapter position, such as one being removed, is skipped too.
        if (onItemClickListener != null && holder.getItemViewType() >= 0 && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            onItemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
        }
    };

    private final View.OnLongClickListener onLongClick = v -> {
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
        if (onItemLongClickListener != null && holder.getItemViewType() >= 0 && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            return onItemLongClickListener.onItemLongClicked(recyclerView, holder.getAdapterPosition(), v);
        }
        // Returning false when nothing is reported leaves the long press unconsumed.
        return false;
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Stored in the tag before the listener is added, so addTo finds this instance and never
        // registers a second set of listeners.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(onClick);
                view.setOnLongClickListener(onLongClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    /**
     * Returns this so the setters can be chained; passing null stops reports of that kind.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
