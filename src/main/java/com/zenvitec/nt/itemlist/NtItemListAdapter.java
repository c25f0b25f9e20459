/*
 * Abstract adapter that keeps an ordered item list and reports adds, inserts, removals and moves
 * to a weakly held listener. Its views are NtItemListItemContainer objects that inflate their
 * contents lazily: load reads the item at the container's position from this adapter's list, then
 * calls back into holderInitialize, updateLabel and setThumbnail. Thumbnails come from the
 * subclass's getThumbnail; a null result runs _updateThumbnail as a background task through
 * CmTaskManager, and a non-null one goes straight to _setThumbnail. Every mutator takes a
 * notifyListener flag so that compound operations such as move can suppress their inner events.
 */
package com.zenvitec.nt.itemlist;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

abstract class NtItemListAdapter<T>
{
    /**
     * Backing list, passed by reference to NtItemListItemContainer.load, which reads the element
     * at the container's position from it.
     */
    private ArrayList<T> m_items = new ArrayList<T>();

    protected int m_baseIndex = 0;

    /**
     * Held weakly, so the adapter does not keep the listener alive. It is null when no listener is
     * set, so each notification checks both the reference and its referent.
     */
    private WeakReference<NtItemListListener> m_listener = null;

    /**
     * Positions passed to these callbacks are indexes into the item list. The adapter ignores the
     * boolean results.
     */
    interface NtItemListListener {
        public boolean itemAdded(int position);
        public boolean itemInserted(int position);
        public boolean itemAddedAll(int position);
        public boolean itemMoved(int src, int dst);
        public boolean itemRemoved(int position);
        public void onScrollViewScrollChanged(int l, int t, int oldl, int oldt);
        public void onScrollViewSizeChanged(int w, int h, int oldw, int oldh);
    }

    public NtItemListAdapter(final Context context)
    {
    }

    /**
     * Drops the listener first, so emptying the list sends no removal events.
     */
    public void destroy()
    {
        removeItemListener();
        m_items.clear();
    }

    public void setItemListener(NtItemListListener listener)
    {
        m_listener = new WeakReference<NtItemListListener>(listener);
    }

    public void removeItemListener()
    {
        if(m_listener != null) {
            m_listener.clear();
        }
        m_listener = null;
    }

    protected void initBaseIndex(final int baseIndex) {
        m_baseIndex = baseIndex;
    }

    /**
     * Returns 1 for any controller, including null, unless a subclass overrides it.
     */
    protected int getBaseIndex(final NtNoteController noteController)
    {
        return 1;
    }

    /**
     * Returns an empty container bound to the position; its contents are inflated later by load,
     * for example through toItemLoaded.
     */
    public NtItemListItemContainer getItemView(final int position, final ViewGroup parent)
    {
        return new NtItemListItemContainer(parent.getContext(), position);
    }

    abstract protected Blob getThumbnail(final T item);
    abstract protected void _setThumbnail(final NtItemListItemContainer.Holder<T> holder, final Blob thumb);
    abstract protected void _updateThumbnail(final T item);

    public abstract void updateLabel(final NtItemListItemContainer container);

    /**
     * Returns false when the container is already loaded or its position is past the end of the
     * list. On success, holderInitialize runs again on the same holder that load already passed to
     * it.
     */
    boolean toItemLoaded(final NtItemListItemContainer item) {
        if(!item.load(this, m_items)) {
            return false;
        }
        holderInitialize(item.getHolder());
        return true;
    }

    public void holderInitialize(final NtItemListItemContainer.Holder<T> holder)
    {
    }

    public T getItem(final int position)
    {
        return m_items.get(position);
    }

    public int getCount()
    {
        return m_items.size();
    }

    /**
     * Matches with equals and returns -1 when the item is absent.
     */
    public int getPosition(T item)
    {
        return m_items.indexOf(item);
    }

    /**
     * A purged container is reloaded by a background task that immediately posts load back to the
     * UI thread; load calls setThumbnail(holder) itself. A loaded container has its existing
     * holder updated directly.
     */
    public void setThumbnail(final NtItemListItemContainer container)
    {
        if(container == null) {
            return;
        }
        if(container.isPurged()) {
            final CmTaskManager cm = CmTaskManager.getInstance();
            // Captured because inside the anonymous Runnables `this` refers to the Runnable.
            final NtItemListAdapter<T> adapter = this;
            cm.requestRunOnBackground(new Runnable() {
                public void run() {
                    cm.safeRunOnUIThread(new Runnable() {
                        public void run() {
                            container.load(adapter, m_items);
                        }
                    });
                }
            });
            return;
        }
        setThumbnail(container.<T>getHolder());
    }

    public void setThumbnail(final NtItemListItemContainer.Holder<T> holder)
    {
        if(holder == null) {
            return;
        }
        // The holder is non-null past the guard above, so this always calls getThumbnail.
        Blob thumb = (holder != null) ? getThumbnail(holder.item) : null;
        setThumbnail(holder, thumb);

    }

    /**
     * A null thumb means none is ready yet. The item is handed to _updateThumbnail on a background
     * thread and the holder is left unchanged here; a non-null thumb is applied synchronously.
     */
    public void setThumbnail(final NtItemListItemContainer.Holder<T> holder, final Blob thumb)
    {
        if(thumb == null) {
            CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
                public void run() {
                    _updateThumbnail(holder.item);
                }
            });
        } else {
            _setThumbnail(holder, thumb);
        }
    }

    /**
     * Uses the editor page's display metrics rather than a context of its own. For example, 10 dp
     * at density 2.0 gives 20 px, and the int cast truncates any fraction.
     */
    protected int dpToPx(final int dp) {
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                NtEditorWindowController.getInstance().getEditorPage().getResources().getDisplayMetrics());
        return px;
    }

    public void add(final T object, final boolean notifyListener)
    {
        // Read before the add, this is the new element's index; with 3 items it is 3.
        int position = m_items.size();
        m_items.add(object);
        if(m_listener != null && notifyListener) {
            NtItemListListener listener = m_listener.get();
            if(listener != null) {
                listener.itemAdded(position);
            }
        }
    }

    public void addAll(final Collection<? extends T> collection, final boolean notifyListener)
    {
        // Only the index of the first added element is reported, not the count. An empty
        // collection still notifies, with position equal to the size.
        int position = m_items.size();
        m_items.addAll(collection);
        if(m_listener != null && notifyListener) {
            NtItemListListener listener = m_listener.get();
            if(listener != null) {
                listener.itemAddedAll(position);
            }
        }
    }

    public void insert(final T object, final int index, final boolean notifyListener)
    {
        // The index must be in 0..size, or ArrayList throws IndexOutOfBoundsException.
        m_items.add(index, object);
        if(m_listener != null && notifyListener) {
            NtItemListListener listener = m_listener.get();
            if(listener != null) {
                listener.itemInserted(index);
            }
        }
    }

    public void remove(final T object, final boolean notifyListener)
    {
        // Removes the first equal element. If the object is absent, indexOf gives -1 and
        // remove(-1) throws. The int argument selects the remove-by-index overload.
        int position = m_items.indexOf(object);
        m_items.remove(position);
        if(m_listener != null && notifyListener) {
            NtItemListListener listener = m_listener.get();
            if(listener != null) {
                listener.itemRemoved(position);
            }
        }
    }

    /**
     * dst is an index into the list after src has been taken out. For example, [A,B,C] with
     * move(0,2) gives [B,C] and then [B,C,A]. The inner calls pass false, so only one itemMoved
     * fires. Removal goes through indexOf, so if an equal item sits before src, that earlier one
     * is removed instead.
     */
    public void move(final int src, final int dst, final boolean notifyListener) {
        T object = m_items.get(src);
        this.remove(object, false);
        this.insert(object, dst, false);

        if(m_listener != null && notifyListener) {
            NtItemListListener listener = m_listener.get();
            if(listener != null) {
                listener.itemMoved(src, dst);
            }
        }
    }
}
