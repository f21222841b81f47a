/*
 * Base class for factories that create and bind RecyclerView rows for an OrmRecyclerAdapter.
 * bindViewHolder gives each bound row click and long-click handlers that post
 * RecyclerItemOnClickEvent or RecyclerItemOnLongClickEvent on this factory's own EventBus. It can
 * also add extra bottom margin under the last row. Separately, the factory keeps a list of
 * ViewFactoryObserver callbacks. notifyOnClicked and notifyOnLongClicked deliver to these through
 * a Handler. Subclasses implement createViewHolder and call super.bindViewHolder before filling
 * their own views.
 */
package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.database.Observable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.EventBus;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;

import java.util.Iterator;

public abstract class RecyclerViewFactory<T> extends BaseViewFactory {
    /**
     * Each factory instance has its own Guava EventBus. Subscribers register through getEventBus,
     * and the click lambdas post to it on the UI thread that handles the click.
     */
    private final EventBus eventBus = new EventBus();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the factory. That
     * thread must have a Looper, and observer callbacks run on it.
     */
    private final Handler handler = new Handler();
    private final ViewFactoryObservable<T> observable = new ViewFactoryObservable<>();
    /**
     * Measured in dp and converted to pixels only at bind time. The default is 96 dp.
     */
    private int bottomMargin = 96;
    private boolean bottomMarginEnabled = false;

    protected RecyclerViewFactory() {
    }

    /**
     * Changes the margin only when the view's layout params support margins, and leaves other
     * views untouched. requestLayout is needed so the new margin is applied.
     */
    private static void setBottomMargin(View view, int bottomMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, bottomMargin);
            view.requestLayout();
        }
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * android.database.Observable throws if the observer is null or already registered.
     */
    public void registerObserver(final ViewFactoryObserver<T> observer) {
        observable.registerObserver(observer);
    }

    public void unregisterObserver(final ViewFactoryObserver<T> observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * Scans the registered observers linearly, comparing with equals.
     */
    public boolean hasObserver(ViewFactoryObserver<T> observer) {
        for (ViewFactoryObserver<T> viewFactoryObserver : observable) {
            if (observer.equals(viewFactoryObserver)) return true;
        }
        return false;
    }

    public void notifyOnClicked(final T object, final View view, final int position) {
        notifyObservers(observer -> observer.onClick(object, view, position));
    }

    public void notifyOnLongClicked(final T object, final View view, final int position) {
        notifyObservers(observer -> observer.onLongClick(object, view, position));
    }

    /**
     * Delivery is posted to the handler, so observers run later rather than inside the caller. The
     * observer list is read when the posted task runs. A null listener is ignored.
     */
    protected void notifyObservers(onObserverListener<T> listener) {
        if (listener != null) {
            handler.post(() -> {
                for (ViewFactoryObserver<T> observer : observable) {
                    listener.onObserver(observer);
                }
            });
        }
    }

    /**
     * Reads the cardColumnCount integer resource, so the value can differ by resource qualifiers.
     */
    public int getSpanCount() {
        return getResources().getInteger(R.integer.cardColumnCount);
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public boolean isBottomMarginEnabled() {
        return bottomMarginEnabled;
    }

    public void setBottomMarginEnabled(boolean bottomMarginEnabled) {
        this.bottomMarginEnabled = bottomMarginEnabled;
    }

    public abstract RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, ViewGroup parent, int viewType);

    public void bindViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, T item, RecyclerView.ViewHolder viewHolder, int position) {
        // A null item clears any listeners left by the holder's previous item, so a tap posts
        // nothing. It also resets the margin a recycled last row may carry.
        if (item == null) {
            viewHolder.itemView.setOnClickListener(null);
            viewHolder.itemView.setOnLongClickListener(null);
            if (bottomMarginEnabled) {
                setBottomMargin(viewHolder.itemView, 0);
            }
            return;
        }

        if (bottomMarginEnabled) {
            // Only the last adapter position gets the margin. For example, with 10 items, position
            // 9 gets 96 dp, which is 192 px at density 2.0. Every other position is reset to 0 so
            // a recycled last-row view loses its extra space.
            if (position == adapter.getItemCount() - 1) {
                setBottomMargin(viewHolder.itemView, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMargin, getResources().getDisplayMetrics()));
            } else {
                setBottomMargin(viewHolder.itemView, 0);
            }
        }
        viewHolder.itemView.setOnClickListener(v -> {
            // The position is checked at click time. NO_POSITION, which happens when the row has
            // been removed or is pending an update, posts nothing. The event carries the current
            // position, while the item is the one captured at bind.
            if (viewHolder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                eventBus.post(new RecyclerViewFactory.RecyclerItemOnClickEvent<>(context, item, viewHolder, viewHolder.getBindingAdapterPosition()));
            }
        });

        viewHolder.itemView.setOnLongClickListener(v -> {
            if (viewHolder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                eventBus.post(new RecyclerViewFactory.RecyclerItemOnLongClickEvent<>(context, item, viewHolder, viewHolder.getBindingAdapterPosition()));
                // The long click is consumed only when an event was posted. Otherwise the false
                // return lets it propagate.
                return true;
            }
            return false;
        });
    }

    @Override
    public <K> K copy() {
        // Carries the bottom-margin settings onto the copy built by the base class.
        RecyclerViewFactory<T> factory = super.copy();
        factory.bottomMargin = this.bottomMargin;
        factory.bottomMarginEnabled = this.bottomMarginEnabled;
        return (K) factory;
    }

    /**
     * Every item uses view type 0 unless a subclass overrides this to return more types.
     */
    public int getItemViewType(T item) {
        return 0;
    }

    /**
     * Both callbacks are empty by default, so an observer overrides only the ones it needs.
     */
    public abstract static class ViewFactoryObserver<K> {
        public void onClick(K item, View view, int position) {
        }

        public void onLongClick(K item, View view, int position) {
        }
    }

    public interface onObserverListener<T> {
        void onObserver(ViewFactoryObserver<T> listener);
    }

    public static class RecyclerItemOnClickEvent<T> {
        Context context;
        T object;
        RecyclerView.ViewHolder viewHolder;
        int position;

        public RecyclerItemOnClickEvent(Context context, T object, RecyclerView.ViewHolder viewHolder, int position) {
            this.context = context;
            this.object = object;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        public Context getContext() {
            return context;
        }

        public T getObject() {
            return object;
        }

        public RecyclerView.ViewHolder getViewHolder() {
            return viewHolder;
        }

        public int getPosition() {
            return position;
        }
    }

    public static class RecyclerItemOnLongClickEvent<T> {
        Context context;
        T object;
        RecyclerView.ViewHolder viewHolder;
        int position;

        public RecyclerItemOnLongClickEvent(Context context, T object, RecyclerView.ViewHolder viewHolder, int position) {
            this.context = context;
            this.object = object;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        public Context getContext() {
            return context;
        }

        public T getObject() {
            return object;
        }

        public RecyclerView.ViewHolder getViewHolder() {
            return viewHolder;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Gives iteration and an emptiness check over Observable's protected mObservers list.
     */
    static class ViewFactoryObservable<K> extends Observable<ViewFactoryObserver<K>> implements Iterable<ViewFactoryObserver<K>> {
        public boolean hasObservers() {
            return !mObservers.isEmpty();
        }

        @Override
        public Iterator<ViewFactoryObserver<K>> iterator() {
            return mObservers.iterator();
        }
    }
}
