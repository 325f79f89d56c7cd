package com.ValraDex.Surah_Yasin;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

/**
 * Hands a list row's tap and long press to the screen with the row's position. A long press
 * opens the row's context menu, whose chosen item reaches the screen's onContextItemSelected.
 */
public class SelectionHandler implements View.OnClickListener, View.OnCreateContextMenuListener {

    /** Same as PlaylistAdapter.ItemClickListener. */
    public interface ItemSelectListener extends PlaylistAdapter.ItemClickListener { }

    /** Same as PlaylistAdapter.ContextMenuListener. */
    public interface ContextMenuListener extends PlaylistAdapter.ContextMenuListener { }

    private final RecyclerView.ViewHolder holder;
    private final PlaylistAdapter.ItemClickListener clickListener;
    private final PlaylistAdapter.ContextMenuListener menuListener;

    public SelectionHandler(RecyclerView.ViewHolder holder,
                            PlaylistAdapter.ItemClickListener clickListener,
                            PlaylistAdapter.ContextMenuListener menuListener) {
        this.holder = holder;
        this.clickListener = clickListener;
        this.menuListener = menuListener;

        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onItemClicked(holder.getAdapterPosition());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuListener != null) {
            menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
        }
    }
}
